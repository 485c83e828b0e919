/*
 * Stores a connection that may be null; the constructor does nothing else.
 */
package com.gitee.syvitia.plugin;

import com.gitee.syvitia.server.connect.LongDbConnect;

/**
 * 插件管理器
 */
public class LongdbPluginManager {

    // 连接对象，可能为空
    private LongDbConnect connect;

    public LongdbPluginManager(LongDbConnect connect) {
        this.connect = connect;
    }
}
