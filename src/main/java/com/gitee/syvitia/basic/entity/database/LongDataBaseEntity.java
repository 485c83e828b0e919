/*
 * Serializable holder for a database's name and its path relative to the root directory. Both
 * fields are plain properties with no checks or defaults, so they stay null until set.
 */
package com.gitee.syvitia.basic.entity.database;

import java.io.Serializable;

/**
 * 数据库实体对象
 */
public class LongDataBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    // 数据库名称
    private String dataBaseName;

    // 数据库相对根目录的路径，例如："/cnlongdb"
    private String filePath;

    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
