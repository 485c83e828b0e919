/*
 * Server side of a node request: each read is decoded as UTF-8 text and handed to
 * NettyDataOperator. The JSON answer is written back, and the channel is closed once the write
 * finishes. That close is the signal the client waits for before parsing its answer.
 */
package com.gitee.syvitia.server.connect.nettymission.handler;

import com.gitee.syvitia.server.connect.nettymission.operator.NettyDataOperator;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点服务端处理：读取一个请求，交给数据操作器，写回应答后关闭连接
 */
public class NettyServerHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(NettyServerHandler.class);

    // 数据操作器
    private NettyDataOperator dataOperator;

    public NettyServerHandler(NettyDataOperator dataOperator) {
        this.dataOperator = dataOperator;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        String request;
        try {
            request = buf.toString(StandardCharsets.UTF_8);
        } finally {
            // The buffer is released before the operator runs, since only the decoded text is
            // needed.
            buf.release();
        }
        String answer = dataOperator.operator(request);
        // CLOSE runs after the write completes, so the whole answer is flushed before the client
        // sees the connection end.
        ctx.writeAndFlush(answer).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("节点请求处理异常：{}", cause.getMessage());
        ctx.close();
    }
}
