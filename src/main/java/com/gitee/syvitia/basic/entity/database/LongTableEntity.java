/*
 * Holds the content of a table index file: the database and table names, the table's relative path
 * and a row count for each data file, plus two values set at run time. The getters marked with
 * fastjson's JSONField(serialize = false) keep the root directory and the long id out of JSON
 * output, so only the other four properties are written to the index.
 */
package com.gitee.syvitia.basic.entity.database;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据表实体对象，即表格索引文件（表名.table）的内容
 */
public class LongTableEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    // 数据库名称
    private String dataBaseName;

    // 表名称
    private String tableName;

    // 表相对数据库根目录的路径，例如："/cnlongdb/tableHouse/t_user"
    private String filePath;

    // 数据文件名 -> 写入的行数；数据文件名-delete -> 负的删除行数
    private ConcurrentHashMap<String, Integer> dataFileRowCountMap = new ConcurrentHashMap<>();

    // 数据库根目录（不写入表格索引文件）
    private String dataBaseRootDirectory;

    // 行数据的龙id（按行数据解析时使用，不写入表格索引文件）
    private String longId;

    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns the live map held by this entity, so callers that add counts change the entity
     * directly. The map starts empty rather than null.
     */
    public ConcurrentHashMap<String, Integer> getDataFileRowCountMap() {
        return dataFileRowCountMap;
    }

    /**
     * Replaces the whole map; passing null makes getDataFileRowCountMap return null afterwards.
     */
    public void setDataFileRowCountMap(ConcurrentHashMap<String, Integer> dataFileRowCountMap) {
        this.dataFileRowCountMap = dataFileRowCountMap;
    }

    @JSONField(serialize = false)
    public String getDataBaseRootDirectory() {
        return dataBaseRootDirectory;
    }

    public void setDataBaseRootDirectory(String dataBaseRootDirectory) {
        this.dataBaseRootDirectory = dataBaseRootDirectory;
    }

    @JSONField(serialize = false)
    public String getLongId() {
        return longId;
    }

    public void setLongId(String longId) {
        this.longId = longId;
    }
}
