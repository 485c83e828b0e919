/*
 * Holds manual exercises for a LongDbServer. main runs a paged query and a count on t_user, then
 * prints the elapsed time. The other methods try a join query, range filtering on strings, sorting
 * 600,000 objects or strings, multithreaded inserts and a rough memory reading.
 */
package com.gitee.syvitia.test.busitest;

import com.alibaba.fastjson.JSON;
import com.gitee.syvitia.LongDbServer;
import com.gitee.syvitia.basic.entity.database.LongTableEntity;
import com.gitee.syvitia.basic.entity.query.LongDbJoinWhere;
import com.gitee.syvitia.basic.entity.query.LongDbQuery;
import com.gitee.syvitia.basic.entity.query.LongDbWhere;
import com.gitee.syvitia.basic.utils.ListSortUtils;
import com.gitee.syvitia.test.busitest.tablematching.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LongDbTest {

    /**
     * The server is built once, when the class loads, from the configuration name given.
     */
    public static LongDbServer longDbServer =
            new LongDbServer("cnlongdbconfig");

    public static void main(String[] args) throws Exception {
        long time1 = System.currentTimeMillis();
        String tableName = "t_user";
        queryOperator(tableName);

        // Elapsed milliseconds are divided by 1000 as a float, so 2500 ms prints as "2.5 秒".
        System.out.println("主线程执行完成！-XX:+PrintGCDetails，操作总耗时：" + Float.toString((float) (System.currentTimeMillis() - time1) / 1000) + " 秒. ");
    }


    private static void joinQueryOperator() throws Exception {
        LongDbQuery query = new LongDbQuery();
        query.setClassz(UserEntity.class);
        query.setTableName("t_test_user");
        query.setPageNo(1);
        query.setPageSize(100);
        query.addLongDbWhere(LongDbWhere.where("id").is("123"));
        // The join links t_test_user.id to t_test_user_detail.code and filters the detail table by
        // name and by an Integer age from 100 to 200. The alias array is given as pairs.
        query.joinWhere(LongDbJoinWhere.join("t_test_user", "t_test_user_detail")
                .on(LongDbWhere.where("id", "code").eq())
                .and(LongDbWhere.where("name").is("zhangsant_test_user_detail"))
                .and(LongDbWhere.where("age").between(100, 200, Integer.class))
                .alias(new String[]{"code", "userDetailCode", "name", "userDetailName"}));

        List<UserEntity> list = longDbServer.find(query);
        System.out.println("查询的数量是：" + list.size() + "........................");

        // Only the first ten results are printed, whatever the list size.
        for (int i = 0; i < list.size(); i++) {
            if (i < 10) {
                System.out.println(JSON.toJSONString(list.get(i)));
            }
        }
    }

    private static void fileOrder() {
        boolean filterStatus=false;
        Object value="200";
        String startValue="100";
        String endValue="200";
        // The range test compares strings, not numbers. Here "100" ≤ "200" ≤ "200" holds, so true
        // is printed. "1000" would also pass, because "200".compareTo("1000") compares '2' with
        // '1' and is positive.
        if( startValue.toString().compareTo(value.toString()) <= 0 &&
                endValue.toString().compareTo(value.toString()) >= 0){
            filterStatus=true;
        }

        System.out.println(filterStatus+"................");
    }

    private static void orderList() {
        orderStr();
    }


    /**
     * The list gets three blocks of 200,000 entities: i from 0 to 199,999, from 800,000 to 999,999
     * and from 500,000 to 699,999. Each block is in order, but the blocks are not.
     */
    private static void orderObj() {
        List<LongTableEntity> list = new ArrayList<LongTableEntity>();
        for (int i = 0; i < 200000; i++) {
            list.add(JSON.parseObject("{\"dataBaseName\":\"test_database\",\"tableName\":\"zhangsan10" + i + "\"}", LongTableEntity.class));
        }

        for (int i = 800000; i < 1000000; i++) {
            list.add(JSON.parseObject("{\"dataBaseName\":\"test_database\",\"tableName\":\"zhangsan10" + i + "\"}", LongTableEntity.class));
        }

        for (int i = 500000; i < 700000; i++) {
            list.add(JSON.parseObject("{\"dataBaseName\":\"test_database\",\"tableName\":\"zhangsan10" + i + "\"}", LongTableEntity.class));
        }

        long time1 = System.currentTimeMillis();
        Collections.sort(list, new Comparator<LongTableEntity>() {
            public int compare(LongTableEntity a, LongTableEntity b) {
                try {
                    return ListSortUtils.compareObject("tableName", true, a, b);
                } catch (Exception e) {
                    // When the comparison throws, the stack trace is printed and the pair counts
                    // as equal (0).
                    e.printStackTrace();
                }
                return 0;
            }
        });

        System.out.println("排序操作总耗时：" + Float.toString((float) (System.currentTimeMillis() - time1) / 1000) + " 秒. ");
        System.out.println("总数据大小：" + list.size() + "...........................");
        for (int i = 0; i < list.size(); i++) {
            if (i < 10) {
                LongTableEntity table = list.get(i);
                System.out.println(JSON.toJSONString(table));
            }
        }
    }


    private static void orderStr() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 200000; i++) {
            list.add("code\":\"zhangsan10" + i + "\"&\"name\":\"10" + i + "\"&\"_createDate\":\"1543501574931\"&\"id\":\"10" + i + "\"");
        }
        for (int i = 800000; i < 1000000; i++) {
            list.add("code\":\"zhangsan10" + i + "\"&\"name\":\"10" + i + "\"&\"_createDate\":\"1543501574931\"&\"id\":\"10" + i + "\"");
        }
        for (int i = 500000; i < 700000; i++) {
            list.add("code\":\"zhangsan10" + i + "\"&\"name\":\"10" + i + "\"&\"_createDate\":\"1543501574931\"&\"id\":\"10" + i + "\"");
        }
        long time1 = System.currentTimeMillis();
        //按name字段值倒序排序
        final String key = "name";
        final String keyStart = key + "\":\"";
        final String valueEnd = "\"&\"";
        Collections.sort(list, new Comparator<String>() {
            public int compare(String a, String b) {

                // This cut works only for a key that has another field after it. For the last
                // field, id, indexOf(valueEnd) returns -1 and substring throws.
                String aFromValue = a.substring(a.indexOf(keyStart) + keyStart.length());
                String str1 = aFromValue.substring(0, aFromValue.indexOf(valueEnd));

                String bFromValue = b.substring(b.indexOf(keyStart) + keyStart.length());
                String str2 = bFromValue.substring(0, bFromValue.indexOf(valueEnd));

                // Comparing b with a gives descending order. The order is by string, so "109"
                // sorts ahead of "1010".
                return str2.compareTo(str1);
            }
        });

        System.out.println("排序操作总耗时：" + Float.toString((float) (System.currentTimeMillis() - time1) / 1000) + " 秒. ");
        System.out.println("总数据大小：" + list.size() + "...........................");
        for (int i = 0; i < list.size(); i++) {
            if (i < 10) {
                String string = list.get(i);
                System.out.println(string);
            }
        }
    }

    /**
     * Starts ten insert threads numbered 1 to 10 on the shared server and returns without waiting
     * for them. The numbers give each thread its own id block.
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
    }

    private static void queryOperator(String tableName) throws Exception {
        LongDbQuery query = new LongDbQuery();
        query.setClassz(TtestEntity.class);
        query.setTableName(tableName);
        query.setPageNo(1);
        query.setPageSize(20);
        // Asks for page 1 with 20 rows per page, mapped to TtestEntity. The total count is read
        // back from the query after find returns.
        List<TtestEntity> list = longDbServer.find(query);
        System.out.println(list.size() + "........................查询总数量：" + query.getQueryTotalCount());
        for (int i = 0; i < list.size(); i++) {
            if (i < 10) {
                System.out.println(JSON.toJSONString(list.get(i)));
            }
        }

        // The same query object is reused to count every matching row, not just one page.
        long totalCount = longDbServer.count(query);
        System.out.println("查询符合条件的总数量是：" + totalCount);
    }

    private static void readyMerrarySize() {
        long start = 0;
        long end = 0;
        // No objects are created between the two readings. The printed figure is the change in
        // free memory across the second collection, divided by 1000 rather than 1024.
        System.gc();
        start = Runtime.getRuntime().freeMemory();
        System.gc();

        end = Runtime.getRuntime().freeMemory();
        System.out.println("对象内存:" + (start - end) / 1000.00 + " KB");
    }
}
