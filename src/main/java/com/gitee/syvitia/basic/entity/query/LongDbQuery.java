/*
 * Mutable description of one query. It holds the target class or table, paging, a start/end index
 * window, whether rows become objects or stay strings, a count-only mode, a date range string,
 * where conditions keyed by field, join conditions and sort fields. addLongDbWhere and joinWhere
 * return this, so calls chain. An untouched query asks for page 1 with Integer.MAX_VALUE rows,
 * converts rows to objects and is not a count query, while total, start and queryTotalCount stay
 * null until set.
 */
package com.gitee.syvitia.basic.entity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 封装的复杂查询对象
 */
public class LongDbQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    // 数据类
    private Class<?> classz;

    // 表名，为空时取类名
    private String tableName;

    // 是否分页
    private boolean needPage = true;

    // 页码
    private Integer pageNo = 1;

    // 每页条数
    private Integer pageSize = Integer.MAX_VALUE;

    // 查询的结束下标（不含）
    private Integer total;

    // 查询的起始下标
    private Integer start;

    // 是否把行数据转成数据类对象，false时返回行数据字符串
    private boolean transObject = true;

    // 是否count查询
    private boolean queryCount = false;

    // 符合条件的总数量
    private Long queryTotalCount;

    // 时间范围，例如："2020-01-15;2021-05-01&2021-07-01;2022-09-01"
    private String yearMothDayArys;

    // where条件：字段 -> 条件
    public LinkedHashMap<String, LongDbWhere> longWhereMap = new LinkedHashMap<>();

    // 联表条件
    private List<LongDbJoinWhere> joinWhereList = new ArrayList<>();

    // 排序字段，"field"为升序，"field desc"为降序
    private List<String> sortList = new ArrayList<>();

    /**
     * 添加where条件
     */
    public LongDbQuery addLongDbWhere(LongDbWhere where) {
        // Conditions are keyed by whereKey in a LinkedHashMap, so insertion order is kept. A
        // second condition on the same field replaces the first and keeps its old position, and a
        // condition with a null whereKey is stored under the null key.
        this.longWhereMap.put(where.getWhereKey(), where);
        return this;
    }

    /**
     * 添加联表条件
     */
    public LongDbQuery joinWhere(LongDbJoinWhere joinWhere) {
        this.joinWhereList.add(joinWhere);
        return this;
    }

    /**
     * 是否排序查询
     */
    public boolean isSortQuery() {
        // Returns true as soon as sortList has any entry. If setSortList was given null, this
        // throws NullPointerException.
        return !this.sortList.isEmpty();
    }

    public Class<?> getClassz() {
        return classz;
    }

    public void setClassz(Class<?> classz) {
        this.classz = classz;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isNeedPage() {
        return needPage;
    }

    public void setNeedPage(boolean needPage) {
        this.needPage = needPage;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public boolean isTransObject() {
        return transObject;
    }

    public void setTransObject(boolean transObject) {
        this.transObject = transObject;
    }

    public boolean isQueryCount() {
        return queryCount;
    }

    public void setQueryCount(boolean queryCount) {
        this.queryCount = queryCount;
    }

    public Long getQueryTotalCount() {
        return queryTotalCount;
    }

    public void setQueryTotalCount(Long queryTotalCount) {
        this.queryTotalCount = queryTotalCount;
    }

    public String getYearMothDayArys() {
        return yearMothDayArys;
    }

    public void setYearMothDayArys(String yearMothDayArys) {
        this.yearMothDayArys = yearMothDayArys;
    }

    /**
     * longWhereMap is also public, so code can reach the same live map either directly or through
     * this getter.
     */
    public LinkedHashMap<String, LongDbWhere> getLongWhereMap() {
        return longWhereMap;
    }

    public void setLongWhereMap(LinkedHashMap<String, LongDbWhere> longWhereMap) {
        this.longWhereMap = longWhereMap;
    }

    public List<LongDbJoinWhere> getJoinWhereList() {
        return joinWhereList;
    }

    public void setJoinWhereList(List<LongDbJoinWhere> joinWhereList) {
        this.joinWhereList = joinWhereList;
    }

    public List<String> getSortList() {
        return sortList;
    }

    public void setSortList(List<String> sortList) {
        this.sortList = sortList;
    }
}
