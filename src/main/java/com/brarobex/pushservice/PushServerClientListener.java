package com.brarobex.pushservice;

import io.netty.channel.ChannelHandlerContext;

/**
 * @brief Listener Interface for user defined callback functions
 */
public interface PushServerClientListener {
	//! Gets called on new server messages
    public void onMessage(ChannelHandlerContext ctx, String message);
    //! Gets called when connect is established
    public void onConnect(ChannelHandlerContext ctx);
    //! Gets called when connection is disconnected
    public void onDisconnect(ChannelHandlerContext ctx);
    //! Gets called on networking errors
    public void onError(ChannelHandlerContext ctx, Throwable e);
}
