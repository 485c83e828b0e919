/*
 * openTransaction runs the business work and returns its result.
 */
package com.gitee.syvitia.server.transaction.actuator;

public interface LongdbMultipleTransaction<T> {
    //业务方法
    T openTransaction();
}
