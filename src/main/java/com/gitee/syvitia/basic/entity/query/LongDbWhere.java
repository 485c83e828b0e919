/*
 * Fluent condition on one field. where creates it with a main-table field and, for joins, a
 * join-table field. is, eq, in and between each set type to the name of the matching
 * LongDbWhereType and store the values. Each method returns this, so a later call replaces the
 * type set by an earlier one on the same object, and the or-conditions and tableMatching flag are
 * reachable only through plain setters.
 */
package com.gitee.syvitia.basic.entity.query;

import com.gitee.syvitia.basic.enums.where.LongDbWhereType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 查询条件
 */
public class LongDbWhere implements Serializable {

    private static final long serialVersionUID = 1L;

    // 条件字段（联表时为主表字段）
    private String whereKey;

    // 联表字段（联表时为join表字段）
    private String joinKey;

    // 条件类型，见LongDbWhereType
    private String type;

    // 条件值（between的起始值，in的值列表）
    private Object startValue;

    // between的结束值
    private Object endValue;

    // between比较的类型：Date、Integer
    private Class<?> cls;

    // 是否联表条件
    private boolean join;

    // 是否分表字段（条件值为数据文件所在的分区目录）
    private boolean tableMatching;

    // 或条件
    private List<LongDbWhere> orWheres = new ArrayList<>();

    /**
     * 创建条件
     * @param key 字段
     * @return 条件
     */
    public static LongDbWhere where(String key) {
        // The single-key form uses one name for both the main-table field and the join-table
        // field, so where("id") equals where("id", "id").
        return where(key, key);
    }

    /**
     * 创建联表条件
     * @param whereKey 主表字段
     * @param joinKey join表字段
     * @return 条件
     */
    public static LongDbWhere where(String whereKey, String joinKey) {
        LongDbWhere where = new LongDbWhere();
        where.setWhereKey(whereKey);
        where.setJoinKey(joinKey);
        return where;
    }

    /**
     * 等于
     */
    public LongDbWhere is(Object value) {
        // is replaces startValue outright, including a list left there by an earlier in call.
        this.type = LongDbWhereType.is.name();
        this.startValue = value;
        return this;
    }

    /**
     * 联表等于，值取自主表的行数据
     */
    public LongDbWhere eq() {
        // eq stores no value, so startValue and endValue keep whatever they held before.
        this.type = LongDbWhereType.eq.name();
        return this;
    }

    /**
     * 包含，值或集合的每个元素加入值列表
     */
    public LongDbWhere in(Object value) {
        this.type = LongDbWhereType.in.name();
        // A new list is created only when startValue is not already a list, so repeated in calls
        // add up. For example in(1) followed by in(Arrays.asList(2, 3)) leaves [1, 2, 3], and a
        // non-list value left by is is thrown away.
        if (!(this.startValue instanceof List)) {
            this.startValue = new ArrayList<>();
        }
        List<Object> valueList = (List<Object>) this.startValue;
        // A collection is added element by element. Any other value, including null or an array,
        // is added as a single element.
        if (value instanceof Collection) {
            valueList.addAll((Collection<?>) value);
        } else {
            valueList.add(value);
        }
        return this;
    }

    /**
     * 区间，包含两端
     */
    public LongDbWhere between(Object start, Object end, Class<?> cls) {
        // between sets startValue, endValue and cls together, replacing any list that an earlier
        // in call left in startValue.
        this.type = LongDbWhereType.between.name();
        this.startValue = start;
        this.endValue = end;
        this.cls = cls;
        return this;
    }

    public String getWhereKey() {
        return whereKey;
    }

    public void setWhereKey(String whereKey) {
        this.whereKey = whereKey;
    }

    public String getJoinKey() {
        return joinKey;
    }

    public void setJoinKey(String joinKey) {
        this.joinKey = joinKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getStartValue() {
        return startValue;
    }

    public void setStartValue(Object startValue) {
        this.startValue = startValue;
    }

    public Object getEndValue() {
        return endValue;
    }

    public void setEndValue(Object endValue) {
        this.endValue = endValue;
    }

    public Class<?> getCls() {
        return cls;
    }

    public void setCls(Class<?> cls) {
        this.cls = cls;
    }

    public boolean isJoin() {
        return join;
    }

    public void setJoin(boolean join) {
        this.join = join;
    }

    public boolean isTableMatching() {
        return tableMatching;
    }

    public void setTableMatching(boolean tableMatching) {
        this.tableMatching = tableMatching;
    }

    public List<LongDbWhere> getOrWheres() {
        return orWheres;
    }

    public void setOrWheres(List<LongDbWhere> orWheres) {
        this.orWheres = orWheres;
    }
}
