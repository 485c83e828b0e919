/*
 * Runs a paged query on t_user against a server built from the longdbConfig2 configuration and
 * prints the elapsed time. Another helper starts ten insert threads and one query thread together.
 * None of those threads is joined, so inserts and the query run at the same time.
 */
package com.gitee.syvitia.test.busitest;

import com.alibaba.fastjson.JSON;
import com.gitee.syvitia.LongDbServer;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;

import java.util.List;

public class Test52168 {

    public static LongDbServer longDbServer =
            new LongDbServer("longdbConfig2");


    public static void main(String[] args) throws Exception {
        long time1 = System.currentTimeMillis();

        String tableName = "t_user";
        queryOperator(tableName);

        System.out.println("主线程执行完成！-XX:+PrintGCDetails，操作总耗时：" + Float.toString((float) (System.currentTimeMillis() - time1) / 1000) + " 秒. ");
    }

    private static void queryOperator(String tableName) throws Exception {
        LongDbQuery query = new LongDbQuery();
        query.setClassz(TtestEntity.class);
        query.setTableName(tableName);
        query.setPageNo(1);
        query.setPageSize(20);
        // The result holds at most one page of 20 rows. The total count comes from the query
        // object after find returns.
        List<TtestEntity> list = longDbServer.find(query);
        System.out.println(list.size() + "........................查询总数量：" + query.getQueryTotalCount());
        for (int i = 0; i < list.size(); i++) {
            if (i < 10) {
                System.out.println(JSON.toJSONString(list.get(i)));
            }
        }
    }

    /**
     * Each insert thread writes 10,000 rows into its own id block. Because the method returns once
     * every thread has started, the query thread may see any number of those rows.
     */
    private static void bathInsertData(String tableName) throws Exception {
        int threadNumber = 10;
        for (int i = 0; i < threadNumber; i++) {
            TestInsertThread one = new TestInsertThread();
            one.setTableName(tableName);
            one.setService(longDbServer);
            one.setNum(i + 1);
            one.start();
        }

        //并发查询测试
        int threadQuery = 1;
        for (int i = 0; i < threadQuery; i++) {
            TestQueryThread one = new TestQueryThread();
            one.setTableName(tableName);
            one.setService(longDbServer);
            one.setNum(i + 1);
            one.start();
        }
    }
}
