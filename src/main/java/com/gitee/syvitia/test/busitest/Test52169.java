/*
 * Inserts three sample rows into t_user or t_user_order on a server built from the longdbConfig2
 * configuration. main only prints the elapsed time.
 */
package com.gitee.syvitia.test.busitest;

import com.gitee.syvitia.LongDbServer;
import com.gitee.syvitia.basic.utils.RandomUtil;
import com.gitee.syvitia.test.busitest.tablematching.UserEntity;
import com.gitee.syvitia.test.busitest.tablematching.UserOrderEntity;

public class Test52169 {
    private static final String dataBaseRootDirectory="/home/dbuser/ocean/syvitia/52169";
    private static final String dataBaseName="test_database";
    private static final String dataBaseIp="127.0.0.1";
    private static final int dataBasePort=52169;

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

                // For i = 1 the code is "101", the phone is "101185", the address is "101185addr"
                // and the email is "5646565101". Each value builds on the one set before it.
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
                // Order i points at user code 100 + i, so it matches the user inserted with that
                // code. The order code and pay type are random.
                userOrder.setUserCode((100+i)+"");
                userOrder.setOrderCode(RandomUtil.getCharAndNumr(12));
                userOrder.setAmount(100 + i);
                userOrder.setPayType(RandomUtil.getRandomNumber(5));
                longDbServer.insert(userOrder,tableName);
            }
        }
    }
}
