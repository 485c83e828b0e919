/*
 * Client side of one node request: when the channel opens it sends the prepared message, collects
 * every answer chunk, and parses the collected bytes as a JSON object into the caller's map only
 * when the server closes the connection. The latch is counted down in that close callback. The
 * thread waiting on it then sees the map filled either with the node's own keys or with a fail
 * code and a reason.
 */
package com.gitee.syvitia.server.connect.nettymission.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gitee.syvitia.basic.enums.sysnc.LongdbDataSyncEnms;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 节点客户端处理：连接后发送请求，收集应答直到服务端关闭连接
 */
public class NettyClientHandler extends ChannelInboundHandlerAdapter {

    private String message;
    private Map<String, String> returnMap;
    private CountDownLatch doneSignal;

    // 收到的应答字节
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();

    public NettyClientHandler(String message, Map<String, String> returnMap, CountDownLatch doneSignal) {
        this.message = message;
        this.returnMap = returnMap;
        this.doneSignal = doneSignal;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ctx.writeAndFlush(message);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        try {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            // Answers can arrive in several reads, so the bytes are appended here and parsed only
            // once the channel closes.
            answer.write(bytes, 0, bytes.length);
        } finally {
            buf.release();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        try {
            JSONObject answerObject = JSON.parseObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
            for (String key : answerObject.keySet()) {
                returnMap.put(key, answerObject.getString(key));
            }
        } catch (Exception e) {
            // If the bytes do not form a JSON object, the caller still gets a fail code and the
            // parse error text instead of an empty map.
            returnMap.put(LongdbDataSyncEnms.returnCode.name(), LongdbDataSyncEnms.fail.name());
            returnMap.put(LongdbDataSyncEnms.returnObject.name(), "节点应答有误：" + e.getMessage());
        } finally {
            doneSignal.countDown();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closing leads to channelInactive, which parses whatever arrived and still counts the
        // latch down.
        ctx.close();
    }
}
