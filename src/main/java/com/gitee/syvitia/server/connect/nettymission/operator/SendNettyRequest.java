/*
 * Runnable that makes one request to a node through LongdbNettyClient, sharing the caller's answer
 * map and latch with the client handler. If building the client throws, it writes a fail code with
 * the node address and the error into the map. It then counts the latch down, so a waiting caller
 * is released even when no connection was made.
 */
package com.gitee.syvitia.server.connect.nettymission.operator;

import com.gitee.syvitia.basic.enums.sysnc.LongdbDataSyncEnms;
import com.gitee.syvitia.server.connect.nettymission.LongdbNettyClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 发送一个节点请求；连接失败时应答fail，不让调用方一直等待
 */
public class SendNettyRequest implements Runnable {

    private String serverIp;
    private int serverPort;
    private String message;
    private Map<String, String> returnMap;
    private CountDownLatch doneSignal;

    public SendNettyRequest(String serverIp, int serverPort, String message, Map<String, String> returnMap,
                            CountDownLatch doneSignal) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.message = message;
        this.returnMap = returnMap;
        this.doneSignal = doneSignal;
    }

    @Override
    public void run() {
        try {
            new LongdbNettyClient(serverIp, serverPort, message, returnMap, doneSignal);
        } catch (Exception e) {
            // Counting down only while the latch is above zero keeps this path from releasing it a
            // second time after the handler already did.
            if (doneSignal.getCount() > 0) {
                returnMap.put(LongdbDataSyncEnms.returnCode.name(), LongdbDataSyncEnms.fail.name());
                returnMap.put(LongdbDataSyncEnms.returnObject.name(), "节点" + serverIp + ":" + serverPort + "请求失败：" + e.getMessage());
                doneSignal.countDown();
            }
        }
    }
}
