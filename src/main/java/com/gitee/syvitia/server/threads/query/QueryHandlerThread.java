/*
 * Scans one data file line by line in its own thread and tests each line against a query. Matching
 * lines are appended to the query entity's object list, and each match is tallied in the result
 * entity passed in. A plain query with a total count stops early once the tally reaches that
 * count. The caller waits on the latch, which is counted down on every outcome, including a
 * failure to open or read the file.
 */
package com.gitee.syvitia.server.threads.query;

import com.gitee.syvitia.basic.entity.query.QueryResultEntity;
import com.gitee.syvitia.basic.entity.query.QueryThreadEntity;
import com.gitee.syvitia.server.connect.LongDbConnect;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 并发查询处理
 **/
public class QueryHandlerThread extends Thread {


    private static final Logger logger = LoggerFactory.getLogger(QueryHandlerThread.class);

    private QueryThreadEntity queryData;

    //查询完成后计数减一
    private CountDownLatch doneSignal;

    private LongDbConnect connect;

    private QueryResultEntity queryResult;

    public QueryHandlerThread(QueryThreadEntity queryData, CountDownLatch doneSignal,
                              LongDbConnect connect, QueryResultEntity queryResult) {
        this.queryData = queryData;
        this.doneSignal = doneSignal;
        this.connect = connect;
        this.queryResult = queryResult;
    }

    @Override
    public void run() {
        BufferedReader bufReader = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(queryData.getFile()));
            //每次读取缓存设置30m
            bufReader = new BufferedReader(new InputStreamReader(bis, "utf-8"), 30 * 1024 * 1024);
            String content = null;
            //True进行查询未完成,false情况：1、读取文件完成，并且查询到了,2、读取完成了未查询到指定条数；3、文件未读取完成但查询完成
            while ((content = bufReader.readLine()) != null) {
                //是否排序查询或者完成统计功能
                if (!queryData.getQuery().isSortQuery() && !queryData.getQuery().isQueryCount() && null != queryData.getTotalCount()) {
                    if (queryResult.getCurrQueryCount() >= queryData.getTotalCount()) break;
                }

                boolean result = connect.getQueryOperator().getWhereString(queryData.getQuery(), content);
                if (!result) {
                    content = null;
                    continue;
                }

                // The tally grows by one for each match in both modes, so in count mode the tally
                // is the answer.
                queryResult.addCurrQueryCount(1);
                //统计操作的话就不用执行添加了
                if (!queryData.getQuery().isQueryCount()) {
                    queryData.getObjectList().add(content);
                } else {
                    content = null;
                }
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so lines collected before the failure stay in
            // the list.
            logger.error(e.getMessage(), e);
        } finally {
            // Counting down in finally releases the waiting caller even when opening or reading
            // fails. The streams are closed after that.
            doneSignal.countDown();
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    bufReader = null;
                }
            }
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    bis = null;
                }
            }
        }
    }
}
