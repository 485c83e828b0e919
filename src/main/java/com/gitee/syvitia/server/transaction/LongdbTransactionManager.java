/*
 * Names a transaction by renaming the current thread. A commit writes out the pending inserts and
 * the update/delete entries that ConcurrentDataMap holds under that name. A rollback discards
 * those entries without writing them.
 */
package com.gitee.syvitia.server.transaction;

import com.gitee.syvitia.basic.constant.ConcurrentDataMap;
import com.gitee.syvitia.basic.entity.insert.InsertDataEntity;
import com.gitee.syvitia.basic.entity.update.UpdateDateEntity;
import com.gitee.syvitia.basic.utils.RandomUtil;
import com.gitee.syvitia.server.connect.LongDbConnect;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模拟单库事务管理器
 */
public class LongdbTransactionManager {

    /**
     * This field is shared by every caller. It must be set through setConnect before any commit
     * that has pending data, because commit writes through it.
     */
    private static LongDbConnect connect;

    /**
     * 开始启动事务
     *
     * @param isTranscationFlag
     */
    public static String startTransaction(boolean isTranscationFlag) {
        // The name is a random value from RandomUtil.getRandomNumber(24). When the flag is set,
        // "-transaction" is appended to it.
        String transactionName = RandomUtil.getRandomNumber(24);
        if (isTranscationFlag) transactionName += "-transaction";
        // The current thread takes this name. The name is also returned, to serve as the key for
        // commit and rollback.
        Thread.currentThread().setName(transactionName);
        return transactionName;
    }

    /**
     * Pending inserts are written before pending updates and deletes. If either step throws, only
     * that step's pending entry is removed before rethrowing. After a successful commit, both
     * entries are removed.
     */
    public static void commitTransaction(String transactionName) throws Exception {
        //1、执行插入数据操作
        ConcurrentHashMap<String, InsertDataEntity> inserDataMap = ConcurrentDataMap.tempInsertDataMap.get(transactionName);
        try {
            if (null != inserDataMap && inserDataMap.size() > 0) {
                connect.getInsertOperator().batchInsertDataWriteTable(inserDataMap);
            }
        } catch (Exception e) {
            ConcurrentDataMap.tempInsertDataMap.remove(transactionName);
            throw e;
        }
        //2、执行更新或删除操作
        List<UpdateDateEntity> updDelDataList = ConcurrentDataMap.tempUpdDelDataMap.get(transactionName);
        try {
            if (CollectionUtils.isNotEmpty(updDelDataList)) {
                for (UpdateDateEntity updDelData : updDelDataList) {
                    //执行操作
                    connect.getRemoveOperator().updateTableFileLineData(updDelData);
                }
            }
        } catch (Exception e) {
            ConcurrentDataMap.tempUpdDelDataMap.remove(transactionName);
            throw e;
        }
        //3、提交完成，清除暂存数据
        ConcurrentDataMap.tempInsertDataMap.remove(transactionName);
        ConcurrentDataMap.tempUpdDelDataMap.remove(transactionName);
    }

    public static void rollbackTransaction(String transactionName) {
        // Removing a name that has no pending entries leaves both maps unchanged.
        ConcurrentDataMap.tempInsertDataMap.remove(transactionName);
        ConcurrentDataMap.tempUpdDelDataMap.remove(transactionName);
    }

    public static void setConnect(LongDbConnect connect) {
        LongdbTransactionManager.connect = connect;
    }

}
