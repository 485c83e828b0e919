/*
 * Manages a database's folder layout under the connection's root directory and the in-memory table
 * objects. Table objects are cached by name and loaded lazily from each table's JSON index file,
 * so callers share one instance per name. The cache entry is dropped once the index file is gone.
 * Index files are written either at once under a lock on the table object or later by
 * LongDbEngine, which calls back into updateTableConfigFileContent for an immediate write.
 */
package com.gitee.syvitia.server.operator.create;

import com.alibaba.fastjson.JSON;
import com.gitee.syvitia.basic.entity.database.LongDataBaseEntity;
import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.server.connect.LongDbConnect;
import com.gitee.syvitia.server.engine.LongDbEngine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建执行器：数据库、数据表与表格索引
 */
public class CreateOperator {

    private final Logger logger = LoggerFactory.getLogger(CreateOperator.class);

    private LongDbConnect connect;

    // 表格对象缓存：表名 -> 表格实体（每张表在内存中只有一个）
    private final ConcurrentHashMap<String, LongTableEntity> tableMap = new ConcurrentHashMap<>();

    public CreateOperator(LongDbConnect connect) {
        logger.debug("[中国龙cnlongdb]初始化[创建执行器]...");
        this.connect = connect;
    }

    /**
     * 创建数据库（已存在时不做改变）
     *
     * @param dataBaseName 数据库名称
     * @return 数据库实体对象
     */
    public LongDataBaseEntity createDataBase(String dataBaseName) {
        if (StringUtils.isBlank(dataBaseName)) {
            return null;
        }
        // mkdirs creates the database folder and its tableHouse together and leaves existing
        // folders as they are.
        new File(connect.getDataBaseRootDirectory() + File.separator + dataBaseName + File.separator + "tableHouse").mkdirs();
        return getLongDataBaseEntity(dataBaseName);
    }

    /**
     * 获取数据库实体对象，数据库目录不存在时返回null
     *
     * @param dataBaseName 数据库名称
     */
    public LongDataBaseEntity getLongDataBaseEntity(String dataBaseName) {
        if (StringUtils.isBlank(dataBaseName) || !new File(connect.getDataBaseRootDirectory() + File.separator + dataBaseName).exists()) {
            return null;
        }
        LongDataBaseEntity dataBase = new LongDataBaseEntity();
        dataBase.setDataBaseName(dataBaseName);
        dataBase.setFilePath(File.separator + dataBaseName);
        return dataBase;
    }

    /**
     * 创建数据表，已存在时返回已有的表格对象
     *
     * @param tableName 表名
     */
    public synchronized LongTableEntity createTable(String tableName) {
        LongTableEntity table = getLongTableByName(tableName);
        // A blank name reaches here with table already null, so null is returned.
        if (null != table || StringUtils.isBlank(tableName)) {
            return table;
        }
        table = new LongTableEntity();
        table.setDataBaseName(connect.getDataBaseName());
        table.setTableName(tableName);
        table.setFilePath(getTableFilePath(tableName));
        // Creating dataHouse also creates the table folder, which the index write below needs;
        // without it that write would return as if the table had been deleted.
        new File(connect.getDataBaseRootDirectory() + table.getFilePath() + File.separator + "dataHouse").mkdirs();
        tableMap.put(tableName, table);
        updateTableConfigFileContent(table, true);
        return table;
    }

    /**
     * 通过表名获取表格对象，第一次从表格索引文件加载；表名为空或索引文件不存在时返回null
     *
     * @param tableName 表名
     */
    public LongTableEntity getLongTableByName(String tableName) {
        if (StringUtils.isBlank(tableName)) {
            return null;
        }
        // The index file is checked on every call, so a table removed on disk is also forgotten in
        // memory.
        File file = getTableConfigFile(connect.getDataBaseRootDirectory() + getTableFilePath(tableName), tableName);
        if (!file.exists()) {
            tableMap.remove(tableName);
            return null;
        }
        // computeIfAbsent reads the file only when the name is not cached; a read failure is
        // rethrown unchecked and nothing is cached.
        return tableMap.computeIfAbsent(tableName, name -> {
            try {
                return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), LongTableEntity.class);
            } catch (IOException e) {
                throw new RuntimeException("读取表格索引异常：" + e.getMessage(), e);
            }
        });
    }

    /**
     * 更新表格索引文件
     *
     * @param table         表格对象
     * @param isynchronized true：立即写入；false：交给LongDbEngine稍后写入
     */
    public void updateTableConfigFileContent(LongTableEntity table, boolean isynchronized) {
        if (!isynchronized) {
            LongDbEngine.addTable(connect, table);
            return;
        }
        File tableFile = new File(connect.getDataBaseRootDirectory() + table.getFilePath());
        // Locking the table keeps the serialized JSON from interleaving with row writes, which
        // hold the same lock.
        synchronized (table) {
            // 表目录已不存在（已删除）时不再写入
            if (!tableFile.exists()) {
                return;
            }
            try {
                Files.write(getTableConfigFile(tableFile.getPath(), table.getTableName()).toPath(),
                        JSON.toJSONString(table).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException("写入表格索引异常：" + e.getMessage(), e);
            }
        }
    }

    /**
     * 表相对根目录的路径：/数据库名/tableHouse/表名
     */
    private String getTableFilePath(String tableName) {
        // For database demo and table user this gives /demo/tableHouse/user with a slash
        // separator, and the index file is then that folder's user.table.
        return File.separator + connect.getDataBaseName() + File.separator + "tableHouse" + File.separator + tableName;
    }

    /**
     * 表格索引文件：表目录/表名.table
     */
    private File getTableConfigFile(String tablePath, String tableName) {
        return new File(tablePath + File.separator + tableName + ".table");
    }
}
