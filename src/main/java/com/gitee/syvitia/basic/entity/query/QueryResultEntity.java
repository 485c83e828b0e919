/*
 * Shared running count of rows found, kept in an AtomicLong so that concurrent adds are atomic; a
 * negative number lowers the count.
 */
package com.gitee.syvitia.basic.entity.query;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 所有查询任务共用的查询结果计数
 */
public class QueryResultEntity {

    // 已查询到的条数
    private final AtomicLong currQueryCount = new AtomicLong();

    public long getCurrQueryCount() {
        return currQueryCount.get();
    }

    public void addCurrQueryCount(int number) {
        currQueryCount.addAndGet(number);
    }
}
