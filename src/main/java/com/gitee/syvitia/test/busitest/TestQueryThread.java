/*
 * Runs one timed query on its own thread: run() builds a TtestEntity query with no conditions for
 * tableName, sends it through the service and prints the number of rows found and the elapsed
 * seconds, tagged with num. num, tableName and service must be set before start(), since run()
 * reads them once.
 */
package com.gitee.syvitia.test.busitest;

import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.server.service.LongDbService;

import java.util.List;

public class TestQueryThread extends Thread {

    private Integer num;
    private String tableName;
    private LongDbService service;

    @Override
    public void run() {
        long time1 = System.currentTimeMillis();
        System.out.println(num + "查询线程开始啦！！！！");
        LongDbQuery query = new LongDbQuery();
        query.setClassz(TtestEntity.class);
        query.setTableName(tableName);
        try {
            List<TtestEntity> list = service.find(query);
            // Elapsed milliseconds divided by 1000 as a float, e.g. 1234 ms becomes 1.234 seconds;
            // the time also covers building the query.
            float seconds = (float) (System.currentTimeMillis() - time1) / 1000;
            System.out.println(num + "线程查询完成, 查询到：" + list.size() + " 条, 总耗时：" + Float.toString(seconds) + " 秒.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public LongDbService getService() {
        return service;
    }

    public void setService(LongDbService service) {
        this.service = service;
    }
}
