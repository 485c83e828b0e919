/*
 * Replicates a write done on the master to every slave node configured for the connection. For
 * each slave rule it builds a request map in which the actuator key names the method and
 * dataSyncContent holds the argument. This is the shape NettyDataOperator dispatches on, and the
 * map is sent to the slave's address.
 */
package com.gitee.syvitia.server.datasync;

import com.gitee.syvitia.basic.entity.matchingrule.MatchingReadWrite;
import com.gitee.syvitia.basic.enums.sysnc.LongdbDataSyncEnms;
import com.gitee.syvitia.server.config.LongdbConfigHandler;
import com.gitee.syvitia.server.connect.LongDbConnect;
import com.gitee.syvitia.server.connect.nettymission.LongdbNettyClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主从数据同步：把主库的每次写入发给从库执行
 */
public class LongdbMasterSalveDataSync {

    private static final Logger logger = LoggerFactory.getLogger(LongdbMasterSalveDataSync.class);

    /**
     * 依次发给连接的每个从库；失败只记录日志，本地写入已完成
     *
     * @param actuator insertActuator 或 removeActuator
     * @param method   从库执行的同名方法
     * @param param    方法的参数
     */
    public static void masterSlaveSyncData(LongDbConnect connect, String actuator, String method, Object param) {
        for (MatchingReadWrite matching : LongdbConfigHandler.getMatchingRuleListByConnect(connect, "slaveLongdbConnect")) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put(actuator, method);
            dataMap.put(LongdbDataSyncEnms.dataSyncContent.name(), param);
            Map<String, String> returnMap = LongdbNettyClient.sendNettyMessageByLongdb(matching.getDataBaseIp(), matching.getDataBasePort(), dataMap);
            // Slaves are handled one after another. A non-success answer, including a missing
            // returnCode, is only logged, so the master's write stays in place and the remaining
            // slaves are still tried.
            if (!LongdbDataSyncEnms.success.name().equals(returnMap.get(LongdbDataSyncEnms.returnCode.name()))) {
                logger.error("主从数据同步失败[{}:{}]：{}", matching.getDataBaseIp(), matching.getDataBasePort(),
                        returnMap.get(LongdbDataSyncEnms.returnObject.name()));
            }
        }
    }
}
