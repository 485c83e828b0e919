package com.gitee.syvitia.server.transaction.actuator;

/**
 * 单库事务接口执行
 * @param <T>
 */
public interface LongdbSingleTransaction<T> {

    //业务方法
    T openTransaction();
}
