/*
 * Inserts three sample rows into t_user or t_user_order on a server built from the longdbConfig2
 * configuration. main only prints the elapsed time.
 */
package com.gitee.syvitia.test.busitest;

import com.gitee.syvitia.LongDbServer;
import com.gitee.syvitia.basic.utils.RandomUtil;
import com.gitee.syvitia.test.busitest.tablematching.UserEntity;
import com.gitee.syvitia.test.busitest.tablematching.UserOrderEntity;

public class Test52170 {

    public static LongDbServer longDbServer =
            new LongDbServer("longdbConfig2");


    public static void main(String[] args) throws Exception {
        long time1 = System.currentTimeMillis();

        System.out.println("主线程执行完成！-XX:+PrintGCDetails，操作总耗时：" + Float.toString((float) (System.currentTimeMillis() - time1) / 1000) + " 秒. ");
    }


    /**
     * Any table name other than these two inserts nothing.
     */
    private static void bathInsertData(String tableName) throws Exception {
        if(tableName.equals("t_user")){
            for (int i = 1; i <=3; i++) {
                UserEntity user = new UserEntity();

                // For i = 3 the code is "103", the phone is "103185", the address is "103185addr"
                // and the email is "5646565103".
                user.setCode((100+i)+"");
                user.setName("张三");
                user.setPhone(user.getCode() + "185");
                user.setAddr(user.getPhone() + "addr");
                user.setEmail("5646565" + user.getCode());
                longDbServer.insert(user,tableName);
            }
        } else if(tableName.equals("t_user_order")){
            for (int i = 1; i <=3; i++) {
                UserOrderEntity userOrder = new UserOrderEntity();
                // Order i points at user code 100 + i. The order code and pay type are random, and
                // the amount runs from 101 to 103.
                userOrder.setUserCode((100+i)+"");
                userOrder.setOrderCode(RandomUtil.getCharAndNumr(12));
                userOrder.setAmount(100 + i);
                userOrder.setPayType(RandomUtil.getRandomNumber(5));
                longDbServer.insert(userOrder,tableName);
            }
        }
    }
}
