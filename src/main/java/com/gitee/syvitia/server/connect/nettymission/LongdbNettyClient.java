/*
 * Sends one JSON message to a Netty server and waits for a result map. The static entry points tag
 * the payload with a data sync type. unifiedHandSendNettyMessage then serializes it, appends the
 * frame delimiter the server splits on, and hands it to a SendNettyRequest task on a fresh thread
 * pool, blocking on a one-count latch. Constructing a LongdbNettyClient opens the connection
 * itself and gives the handler the message, the shared result map and the latch.
 */
package com.gitee.syvitia.server.connect.nettymission;

import com.alibaba.fastjson.JSON;
import com.gitee.syvitia.basic.entity.datasync.CnLongDataSyncRequest;
import com.gitee.syvitia.basic.enums.sysnc.LongdbDataSyncEnms;
import com.gitee.syvitia.server.connect.nettymission.handler.NettyClientHandler;
import com.gitee.syvitia.server.connect.nettymission.operator.SendNettyRequest;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 中国龙数据库 Netty 客户端
 */
public class LongdbNettyClient {

    private String serverIp;
    private int serverPort;
    private String message;
    private Map<String, String> returnMap;
    private CountDownLatch doneSignal;

    public LongdbNettyClient(String serverIp, int serverPort, String message, Map<String, String> returnMap,
                             CountDownLatch doneSignal) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.message = message;
        this.returnMap = returnMap;
        this.doneSignal = doneSignal;
        // start() runs inside the constructor and blocks until the channel closes, so creating a
        // client carries out the whole exchange before the constructor returns.
        this.start();
    }

    private void start() {
        // 客户端事件处理线程池group
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            // 客户端启动类
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .remoteAddress(new InetSocketAddress(serverIp, serverPort)) // 远程服务器地址和端口
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            // 编码器
                            ch.pipeline().addLast(new StringEncoder(Charset.forName("utf-8")));
                            // 自定义的ChannelHandler
                            ch.pipeline().addLast(new NettyClientHandler(message, returnMap, doneSignal));
                            // Outbound writes travel from the pipeline tail toward the head.
                            // Writes issued on the channel pass through this encoder and then
                            // StringEncoder, while writes the handler issues on its own context
                            // skip this encoder and reach only StringEncoder.
                            ch.pipeline().addLast(new ByteArrayEncoder());
                        }
                    });
            // 连接到远程节点，阻塞等待直到连接完成
            ChannelFuture cf = b.connect().sync();
            // 阻塞，直到Channel关闭
            cf.channel().closeFuture().sync();
        } catch (Exception e) {
            // Any connect or I/O failure is rethrown unchecked; if the shutdown in finally also
            // fails, that second exception replaces this one.
            throw new RuntimeException(e);
        } finally {
            try {
                if (null != group)
                    group.shutdownGracefully().sync();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * 以中国龙数据库同步类型发送消息
     * @param serverIp 服务器IP
     * @param serverPort 服务器端口号
     * @param dataMap 数据信息
     * @return 执行状态
     */
    public static Map<String, String> sendNettyMessageByLongdb(String serverIp, int serverPort, Map<String, Object> dataMap) {
        // Writes into the caller's map, so the map must be mutable, and the caller sees the added
        // key afterward.
        dataMap.put(LongdbDataSyncEnms.dataSyncType.name(), "syvitia");
        return unifiedHandSendNettyMessage(serverIp, serverPort, dataMap);
    }

    /**
     * 以第三方系统同步类型发送消息
     * @param serverIp 服务器IP
     * @param serverPort 服务器端口号
     * @param dataSync 数据信息
     * @return 执行状态
     */
    public static Map<String, String> sendNettyMessageByThirdSystem(String serverIp, Integer serverPort,
                                                                    CnLongDataSyncRequest dataSync) {
        Map<String, Object> requestMap = new HashMap<>();
        // The Integer port is auto-unboxed when passed on to the int parameter, so a null
        // serverPort throws NullPointerException.
        requestMap.put(LongdbDataSyncEnms.dataSyncType.name(), LongdbDataSyncEnms.thirdSystem.name());
        requestMap.put(LongdbDataSyncEnms.dataSyncContent.name(), dataSync);
        return unifiedHandSendNettyMessage(serverIp, serverPort, requestMap);
    }

    /**
     * 统一数据信息处理
     * @param serverIp 服务器IP
     * @param serverPort 服务器端口号
     * @param dataMap 数据信息
     * @return 执行状态
     */
    private static Map<String, String> unifiedHandSendNettyMessage(String serverIp, int serverPort, Map<String, Object> dataMap) {
        Map<String, String> returnMap = new HashMap<>();
        // The delimiter is the enum constant's name, the same text LongdbNettyServer splits frames
        // on, so both sides must keep using that constant.
        String message = JSON.toJSONString(dataMap) + LongdbDataSyncEnms.cnlongNettySplitUnpooled.name();
        ExecutorService executor = Executors.newCachedThreadPool();
        CountDownLatch doneSignal = new CountDownLatch(1);
        executor.submit(new SendNettyRequest(serverIp, serverPort, message, returnMap, doneSignal));
        try {
            // Waits with no timeout until the latch handed to SendNettyRequest reaches zero. The
            // latch also makes the task's writes to returnMap visible to this thread once await
            // returns.
            doneSignal.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // shutdown stops the pool from accepting more work but does not interrupt a task that
            // is still running.
            executor.shutdown();
        }
        return returnMap;
    }

}
