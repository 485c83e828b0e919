/*
 * Holds one query task for one data file: the query, the file, an optional row cap, the request
 * and thread ids that tie the task to its run, and the rows it collects. objectList has only a
 * getter and starts empty, so results are added in place to the returned list and the list itself
 * cannot be replaced.
 */
package com.gitee.syvitia.basic.entity.query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 单个数据文件的查询任务
 */
public class QueryThreadEntity {

    // 同一次查询的所有任务共用的请求id
    private String requestId;

    // 任务自己的线程id
    private String currThreadId;

    // 查询条件
    private LongDbQuery query;

    // 查询的数据文件
    private File file;

    // 最多查询的条数，为空时不限
    private Integer totalCount;

    // 本任务查询到的行数据
    private List<String> objectList = new ArrayList<>();

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getCurrThreadId() {
        return currThreadId;
    }

    public void setCurrThreadId(String currThreadId) {
        this.currThreadId = currThreadId;
    }

    public LongDbQuery getQuery() {
        return query;
    }

    public void setQuery(LongDbQuery query) {
        this.query = query;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public List<String> getObjectList() {
        return objectList;
    }
}
