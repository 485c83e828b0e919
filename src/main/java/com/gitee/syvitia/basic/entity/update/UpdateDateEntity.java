/*
 * Describes one changed row: the stored row string including its long id, the table the row
 * belongs to, and whether the change is a removal. removeOrUpdate is a primitive boolean that
 * defaults to false, so an entity whose flag is never set reads as an update.
 */
package com.gitee.syvitia.basic.entity.update;

import java.io.Serializable;

/**
 * 修改、删除的行数据实体
 */
public class UpdateDateEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    // 表文件单行数据字符串（含龙id）
    private String dataContent;

    // 表名
    private String tableName;

    // true-删除操作  false-更新数据
    private boolean removeOrUpdate;

    public String getDataContent() {
        return dataContent;
    }

    public void setDataContent(String dataContent) {
        this.dataContent = dataContent;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isRemoveOrUpdate() {
        return removeOrUpdate;
    }

    public void setRemoveOrUpdate(boolean removeOrUpdate) {
        this.removeOrUpdate = removeOrUpdate;
    }
}
