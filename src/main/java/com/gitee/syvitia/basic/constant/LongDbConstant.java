package com.gitee.syvitia.basic.constant;

/**
 * 常量
 */
public class LongDbConstant {

    // 节点之间一个数据包的最大字节数
    public static final int cnlongNettyDataPackageLength = 100 * 1024 * 1024;

    // 一个数据文件最多存放的行数
    public static final int dataFileMaxRowCount = 100000;
}
