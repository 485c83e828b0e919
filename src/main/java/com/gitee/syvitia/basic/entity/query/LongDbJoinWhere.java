/*
 * Fluent builder for one join between a main table and a join table. join creates the builder, on
 * adds matching conditions, and adds filters on the join table, and alias renames join-table
 * fields. Each call returns the same instance, so calls chain, and all three collections start
 * empty rather than null.
 */
package com.gitee.syvitia.basic.entity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联表查询条件
 */
public class LongDbJoinWhere implements Serializable {

    private static final long serialVersionUID = 1L;

    // 主表名
    private String whereTableName;

    // join表名
    private String joinTableName;

    // 联表条件
    private List<LongDbWhere> onWhereList = new ArrayList<>();

    // join表的过滤条件
    private List<LongDbWhere> andWhereList = new ArrayList<>();

    // join表字段别名：原字段 -> 别名
    private Map<String, String> aliasMap = new HashMap<>();

    /**
     * 创建联表条件
     * @param whereTableName 主表名
     * @param joinTableName join表名
     */
    public static LongDbJoinWhere join(String whereTableName, String joinTableName) {
        LongDbJoinWhere joinWhere = new LongDbJoinWhere();
        joinWhere.setWhereTableName(whereTableName);
        joinWhere.setJoinTableName(joinTableName);
        return joinWhere;
    }

    /**
     * 联表条件
     */
    public LongDbJoinWhere on(LongDbWhere where) {
        where.setJoin(true);
        // Before storing the condition, on sets its join flag on the caller's own object, so a
        // LongDbWhere reused elsewhere still reports join as true.
        this.onWhereList.add(where);
        return this;
    }

    /**
     * join表的过滤条件
     */
    public LongDbJoinWhere and(LongDbWhere where) {
        // Conditions passed to and keep whatever join flag they already had; only on sets it.
        this.andWhereList.add(where);
        return this;
    }

    /**
     * 别名，按 原字段,别名,原字段,别名... 成对给出
     */
    public LongDbJoinWhere alias(String[] aliasAry) {
        // Reads the array two elements at a time and drops a trailing odd element. For example
        // {"id","uid","name"} maps id to uid and ignores name. A repeated original field keeps its
        // last alias, and a null array throws NullPointerException.
        for (int i = 0; i + 1 < aliasAry.length; i += 2) {
            this.aliasMap.put(aliasAry[i], aliasAry[i + 1]);
        }
        return this;
    }

    public String getWhereTableName() {
        return whereTableName;
    }

    public void setWhereTableName(String whereTableName) {
        this.whereTableName = whereTableName;
    }

    public String getJoinTableName() {
        return joinTableName;
    }

    public void setJoinTableName(String joinTableName) {
        this.joinTableName = joinTableName;
    }

    public List<LongDbWhere> getOnWhereList() {
        return onWhereList;
    }

    public void setOnWhereList(List<LongDbWhere> onWhereList) {
        this.onWhereList = onWhereList;
    }

    public List<LongDbWhere> getAndWhereList() {
        return andWhereList;
    }

    public void setAndWhereList(List<LongDbWhere> andWhereList) {
        this.andWhereList = andWhereList;
    }

    public Map<String, String> getAliasMap() {
        return aliasMap;
    }

    public void setAliasMap(Map<String, String> aliasMap) {
        this.aliasMap = aliasMap;
    }
}
