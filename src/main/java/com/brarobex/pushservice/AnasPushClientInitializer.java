package com.brarobex.pushservice;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.CharsetUtil;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Builds the push channel: TLS as a client, then one UTF-8 line per message in both directions,
 * then AnasPushClientHandler, which passes connect, message, error and disconnect to the listener.
 */
public class AnasPushClientInitializer extends ChannelInitializer<SocketChannel> {
	private static final int MAX_LINE_LENGTH = 8192;

	private final SSLContext sslContext;
	private final PushServerClientListener listener;

	public AnasPushClientInitializer(SSLContext sslContext, PushServerClientListener listener) {
		this.sslContext = sslContext;
		this.listener = listener;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();

		SSLEngine engine = sslContext.createSSLEngine();
		engine.setUseClientMode(true);
		pipeline.addLast("ssl", new SslHandler(engine));

		// Messages are written with a trailing "\n"; the decoder splits on "\n" or "\r\n".
		pipeline.addLast("framer", new LineBasedFrameDecoder(MAX_LINE_LENGTH));
		pipeline.addLast("decoder", new StringDecoder(CharsetUtil.UTF_8));
		pipeline.addLast("encoder", new StringEncoder(CharsetUtil.UTF_8));

		pipeline.addLast("handler", new AnasPushClientHandler(listener));
	}
}
