/*
 * Runs the database's TCP listener on its own thread. run() binds every local address on the
 * connection's port and splits incoming bytes into frames on the same delimiter the client
 * appends. Each frame goes to a NettyServerHandler, which shares the one NettyDataOperator passed
 * to the constructor. The thread stays inside run() until the server channel closes, then shuts
 * both event loop groups down.
 */
package com.gitee.syvitia.server.connect.nettymission;

import com.gitee.syvitia.basic.constant.LongDbConstant;
import com.gitee.syvitia.basic.enums.sysnc.LongdbDataSyncEnms;
import com.gitee.syvitia.server.connect.LongDbConnect;
import com.gitee.syvitia.server.connect.nettymission.handler.NettyServerHandler;
import com.gitee.syvitia.server.connect.nettymission.operator.NettyDataOperator;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中国龙数据库 Netty 服务器
 */
public class LongdbNettyServer extends Thread {

    private final Logger logger = LoggerFactory.getLogger(LongdbNettyServer.class);

    private LongDbConnect connect;
    /**
     * Passed as SO_BACKLOG: the length of the queue holding connections the operating system has
     * accepted but the boss group has not yet taken.
     */
    private int backlogSize = 2048;
    private NettyDataOperator dataOperator;

    public LongdbNettyServer(LongDbConnect connect, NettyDataOperator dataOperator) {
        this.connect = connect;
        this.dataOperator = dataOperator;
    }

    @Override
    public void run() {
        // 事件循环线程池
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        try {
            //  ServerBootstrap是Netty用来启动nio服务端的辅助启动类
            ServerBootstrap sb = new ServerBootstrap();

            // 初始化服务端可连接队列，未能及时处理的客户端连接请求放在队列中等待处理
            sb.option(ChannelOption.SO_BACKLOG, backlogSize);
            // 绑定线程池，指定使用的channel
            sb.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).localAddress(this.connect.getDataBasePort())
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            // A new delimiter buffer is made for each channel. With the decoder's
                            // default settings the delimiter is stripped from each frame, and a
                            // frame longer than cnlongNettyDataPackageLength bytes fails with
                            // TooLongFrameException.
                            ByteBuf buf = Unpooled.copiedBuffer(LongdbDataSyncEnms.cnlongNettySplitUnpooled.name(), Charset.forName("utf-8"));
                            DelimiterBasedFrameDecoder decoder = new DelimiterBasedFrameDecoder(LongDbConstant.cnlongNettyDataPackageLength, buf);
                            ch.pipeline().addLast(decoder);
                            // 字符串编码器
                            ch.pipeline().addLast(new StringEncoder(Charset.forName("utf-8")));
                            // 自定义的ChannelHandler
                            ch.pipeline().addLast(new NettyServerHandler(dataOperator));
                            // No string decoder precedes the handler, so it receives each frame as
                            // a ByteBuf. The two handlers added after it act only on outbound
                            // writes that start at the pipeline tail.
                            ch.pipeline().addLast(new ByteArrayEncoder());
                            ch.pipeline().addLast(new ChunkedWriteHandler());
                        }
                    });
            // localAddress was given only a port, so bind uses the wildcard address and the port
            // read from the connection at this moment.
            ChannelFuture cf = sb.bind().sync(); // 绑定端口并等待完成
            logger.debug("CnLongdb数据库服务已启动，服务正在监听：{}", cf.channel().localAddress());
            // 阻塞，直到服务器通道关闭
            cf.channel().closeFuture().sync();
        } catch (Exception e) {
            // Thrown on this server thread, so the LongDbConnect constructor that started it never
            // sees the failure.
            throw new RuntimeException(e);
        } finally {
            try {
                if (null != bossGroup) {
                    bossGroup.shutdownGracefully().sync(); // 释放线程池资源
                    workerGroup.shutdownGracefully().sync();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
