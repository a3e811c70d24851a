/*
 * Connects Netty channel events to a PushServerClientListener. Channel activation becomes
 * onConnect, channel inactivation becomes onDisconnect, and each received String becomes
 * onMessage. A caught exception goes to onError, after which the channel is closed. Every callback
 * is skipped when no listener was given.
 */
package com.brarobex.pushservice;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class AnasPushClientHandler extends SimpleChannelInboundHandler<String> {
	 
	private PushServerClientListener listener;
 
	public AnasPushClientHandler(PushServerClientListener listener) {
		this.listener = listener;
	}
 
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
		if (this.listener != null)
			this.listener.onError(ctx, e);


		// Closing here leads to channelInactive, so the listener also receives onDisconnect after
		// onError.
		ctx.close();
	}
 
	@Override
	protected void messageReceived(ChannelHandlerContext ctx, String msg)
			throws Exception {
		if (this.listener != null)
			this.listener.onMessage(ctx, msg);
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		super.userEventTriggered(ctx, evt);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// The superclass runs first, then the listener is told the connection is up.
		super.channelActive(ctx);
		if (this.listener != null)
			this.listener.onConnect(ctx);

	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		super.channelWritabilityChanged(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		if (this.listener != null)
			this.listener.onDisconnect(ctx);
	}
}
