package com.brarobex.pushservice;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Builds the push channel: TLS as a client to the given host, whose certificate must name it,
 * then one UTF-8 line per message in both directions, then AnasPushClientHandler, which passes
 * connect, message, error and disconnect to the listener.
 */
public class AnasPushClientInitializer extends ChannelInitializer<SocketChannel> {
	private static final int MAX_LINE_LENGTH = 8192;

	private final SSLContext sslContext;
	private final PushServerClientListener listener;
	private final String host;
	private final int port;

	public AnasPushClientInitializer(SSLContext sslContext, PushServerClientListener listener, String host, int port) {
		this.sslContext = sslContext;
		this.listener = listener;
		this.host = host;
		this.port = port;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();

		SSLEngine engine = sslContext.createSSLEngine(host, port);
		engine.setUseClientMode(true);
		SslHandler sslHandler = new SslHandler(engine);
		// The trust manager checks only who signed the certificate; the platform's host name check,
		// as for the app's HTTPS requests, closes the channel when the certificate does not name
		// the host.
		sslHandler.handshakeFuture().addListener(new GenericFutureListener<Future<Channel>>() {
			@Override
			public void operationComplete(Future<Channel> handshake) {
				if (handshake.isSuccess() && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, engine.getSession())) {
					ch.close();
				}
			}
		});
		pipeline.addLast("ssl", sslHandler);

		// Messages are written with a trailing "\n"; the decoder splits on "\n" or "\r\n".
		pipeline.addLast("framer", new LineBasedFrameDecoder(MAX_LINE_LENGTH));
		pipeline.addLast("decoder", new StringDecoder(CharsetUtil.UTF_8));
		pipeline.addLast("encoder", new StringEncoder(CharsetUtil.UTF_8));

		pipeline.addLast("handler", new AnasPushClientHandler(listener));
	}
}
