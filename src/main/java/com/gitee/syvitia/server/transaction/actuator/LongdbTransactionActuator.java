/*
 * Runs a callback as a transaction: it starts the transaction, runs the callback and commits. On
 * any exception it rolls back and rethrows the exception wrapped in a RuntimeException.
 */
package com.gitee.syvitia.server.transaction.actuator;

import com.gitee.syvitia.server.transaction.LongdbTransactionManager;

/**
 * 执行事务
 */
public class LongdbTransactionActuator {

    public static <T> T  transactionManager(LongdbSingleTransaction<T> longdbTransaction) {
        T value = null;
        //开启事务
        String transactionName = LongdbTransactionManager.startTransaction(true);
        try {
            //业务处理方法
            value = longdbTransaction.openTransaction();
            //提交事务
            LongdbTransactionManager.commitTransaction(transactionName);
        } catch (Exception e) {
            LongdbTransactionManager.rollbackTransaction(transactionName);
            throw new RuntimeException(e);
        } finally {
            //关闭事务
            LongdbTransactionManager.startTransaction(false);
        }
        return value;
    }
}
