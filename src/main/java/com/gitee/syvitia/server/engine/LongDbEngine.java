/*
 * Deferred writing of table index files: changed table objects are registered together with their
 * connection. One daemon thread per connection wakes every 200 ms and writes the tables registered
 * for that connection. Registration and writing share a concurrent map, so a table added while a
 * pass runs is written by that pass or the next one.
 */
package com.gitee.syvitia.server.engine;

import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.server.connect.LongDbConnect;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记忆索引增删改监听：把内存中改变了的表格对象稍后写入表格索引文件
 */
public class LongDbEngine {

    private static final Logger logger = LoggerFactory.getLogger(LongDbEngine.class);

    // 写入间隔毫秒数
    private static final long MONITOR_INTERVAL = 200;

    // 待写入的表格对象 -> 所属连接
    private static final ConcurrentHashMap<LongTableEntity, LongDbConnect> tableMap = new ConcurrentHashMap<>();

    // 已启动监听的连接
    private static final Set<LongDbConnect> connectSet = ConcurrentHashMap.newKeySet();

    /**
     * 启动连接的监听线程，每个连接只启动一次，连接为空时不做任何事
     */
    public static void startEngineMonitor(LongDbConnect connect) {
        // Set.add returns false for a connection already present, so repeated calls start no
        // second thread.
        if (null == connect || !connectSet.add(connect)) {
            return;
        }
        Thread monitor = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(MONITOR_INTERVAL);
                    writeTableConfig(connect);
                } catch (Exception e) {
                    // Errors are logged and the loop goes on, so one failed write does not stop
                    // later writes.
                    logger.error("写入表格索引异常：{}", e.getMessage());
                }
            }
        }, "longdb-engine-" + connect.getDataBasePort());
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * 登记改变了的表格对象
     */
    public static void addTable(LongDbConnect connect, LongTableEntity table) {
        tableMap.put(table, connect);
    }

    /**
     * 写入连接下所有待写入的表格对象
     */
    private static void writeTableConfig(LongDbConnect connect) {
        for (Map.Entry<LongTableEntity, LongDbConnect> entry : tableMap.entrySet()) {
            // The two-argument remove succeeds only while the entry still maps to this connection,
            // so each registration is written once. A table registered again afterwards waits for
            // a later pass.
            if (entry.getValue() == connect && tableMap.remove(entry.getKey(), connect)) {
                connect.getCreateOperator().updateTableConfigFileContent(entry.getKey(), true);
            }
        }
    }
}
