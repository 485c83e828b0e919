/*
 * Carries one row to insert as a table name plus an already built row string. The no-argument
 * constructor leaves both fields null, and the two-argument constructor fills them in one step.
 * Whether the string includes the long id depends on where the entity is used.
 */
package com.gitee.syvitia.basic.entity.insert;

import java.io.Serializable;

/**
 * 插入的行数据实体
 */
public class InsertDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    // 表名
    private String tableName;

    // 行数据字符串（事务中暂存时不含龙id，同步到从库时含龙id）
    private String dataContent;

    public InsertDataEntity() {
    }

    public InsertDataEntity(String tableName, String dataContent) {
        this.tableName = tableName;
        this.dataContent = dataContent;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDataContent() {
        return dataContent;
    }

    public void setDataContent(String dataContent) {
        this.dataContent = dataContent;
    }
}
