/*
 * Request from an outside system that carries a target table name and a list of rows, each row a
 * map from field name to value. The list starts empty, so a request with no rows gives an empty
 * list rather than null unless setDataList is given null.
 */
package com.gitee.syvitia.basic.entity.datasync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 第三方系统推送数据的请求
 */
public class CnLongDataSyncRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    // 写入的表名
    private String tableName;

    // 行数据列表：字段名 -> 值
    private List<Map<String, Object>> dataList = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }
}
