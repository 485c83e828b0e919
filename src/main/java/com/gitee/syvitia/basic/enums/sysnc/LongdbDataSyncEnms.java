/*
 * Names for sync messages between nodes: type and content keys, executor names, reply fields and
 * outcomes, and the packet separator.
 */
package com.gitee.syvitia.basic.enums.sysnc;

/**
 * 节点之间数据同步的名称
 */
public enum LongdbDataSyncEnms {
    // 同步类型：syvitia（节点之间）、thirdSystem（第三方系统）
    dataSyncType,
    thirdSystem,
    // 同步内容
    dataSyncContent,
    // 执行器
    queryActuator,
    insertActuator,
    removeActuator,
    // 应答
    returnCode,
    returnObject,
    success,
    fail,
    // 数据包分隔符
    cnlongNettySplitUnpooled
}
