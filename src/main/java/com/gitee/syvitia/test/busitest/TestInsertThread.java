/*
 * A thread that inserts 10,000 TtestEntity rows into one table through a shared service, then
 * prints how long it took. The caller sets num, tableName and service before start.
 */
package com.gitee.syvitia.test.busitest;

import com.gitee.syvitia.server.service.LongDbService;

import java.util.Date;

public class TestInsertThread extends Thread {

    private Integer num;
    private String tableName;
    private LongDbService service;

    @Override
    public void run() {
        long time1 = System.currentTimeMillis();
        System.out.println(num + "线程开始啦！！！！");
        for (int i = 0; i < 10000; i++) {
            TtestEntity object = new TtestEntity();
            // num must be set before start, or unboxing it throws. Each thread takes its own
            // block of ids: thread 1 gives 1 to 10000, thread 2 gives 10001 to 20000.
            Integer id = (num - 1) * 10000 + i + 1;
            object.setId(id.toString());
            object.setCode("zhangsan" + id);
            // The name and age repeat the id, so row 10001 has code "zhangsan10001", name "10001"
            // and age 10001.
            object.setName(id.toString());
            object.setAge(id);
            object.setCreateDate(new Date());
            try {
                // A failed insert is printed and the loop goes on, so the thread always tries all
                // 10,000 rows.
                service.insert(object, tableName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long time2 = System.currentTimeMillis();
        // The elapsed milliseconds are turned into seconds as a float.
        float seconds = (float) (time2 - time1) / 1000;
        System.out.println(num + "线程操作完成, 总耗时：" + Float.toString(seconds) + " 秒.");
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
