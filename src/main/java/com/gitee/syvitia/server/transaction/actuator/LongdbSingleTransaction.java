package com.gitee.syvitia.server.transaction.actuator;

/**
 * 单库事务接口执行
 * @param <LongdbTransaction>
 */
public interface LongdbSingleTransaction<LongdbTransaction> {

    //业务方法
    LongdbTransaction openTransaction();
}
