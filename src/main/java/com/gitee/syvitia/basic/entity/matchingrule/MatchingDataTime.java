/*
 * Date matching rule that names either a database or a single table, together with a time
 * partition pattern such as yyyyMM. LongdbConfigHandler reads the same three keys straight from
 * the rule JSON and passes them to LongDbConnect.setDateTimeMatching. There a non-blank
 * relationDataBase takes precedence over relationTableName.
 */
package com.gitee.syvitia.basic.entity.matchingrule;

import java.io.Serializable;

/**
 * 日期匹配规则：新数据文件按时间切分存放
 */
public class MatchingDataTime implements Serializable {

    private static final long serialVersionUID = 1L;

    // 关联的数据库名称（对库下所有表生效）
    private String relationDataBase;

    // 关联的表名称
    private String relationTableName;

    // 时间切分格式，例如："yyyyMM"
    private String timePartition;

    public String getRelationDataBase() {
        return relationDataBase;
    }

    public void setRelationDataBase(String relationDataBase) {
        this.relationDataBase = relationDataBase;
    }

    public String getRelationTableName() {
        return relationTableName;
    }

    public void setRelationTableName(String relationTableName) {
        this.relationTableName = relationTableName;
    }

    public String getTimePartition() {
        return timePartition;
    }

    public void setTimePartition(String timePartition) {
        this.timePartition = timePartition;
    }
}
