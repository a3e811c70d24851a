/*
 * Keeps one TLS connection to a push server through Netty, registers over it, sends keep-alive
 * messages and reconnects after a disconnect. connectAndWait installs a PushServerClientListener
 * and then calls start, which blocks the calling thread until the channel closes. The listener's
 * onConnect stores the channel context, starts the keep-alive timer and runs registration on
 * timerObject. onDisconnect cancels both timers and schedules another start after a random delay.
 * Requests become synchronous by writing a line and waiting on the responses queue, which
 * onMessage fills only while awaitingResponse is set. clientContext, both timers and
 * DisabelDisconnect are static, so every instance shares them.
 */
package com.brarobex.pushservice;

import android.content.Context;
import android.util.Log;

import com.AnasX509TrustManager;
import com.util.ApplicationStatics;
import com.util.PushPresistanceStore;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.ConnectException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnasPushClient {
	/**
	 * Only the starting value of reconnectTime; onConnect and onDisconnect replace it with a
	 * random value.
	 */
	private static final int INITIAL_RECONNECT_TIME_OUT = 120000;
    /**
     * Upper and lower bounds passed to ApplicationStatics.randInt for the reconnect delay, which
     * Timer.schedule reads as milliseconds.
     */
    private static final int MAX_RECONNECT_TIME_OUT = 60000;
    private static final int MIN_RECONNECT_TIME_OUT = 0;
 	/**
 	 * Given to Netty as the limit for a single connect attempt.
 	 */
 	private static final int CONNECT_TIMEOUT_MILLIS = 300000; // 5 Minutes
	/**
	 * How long sendSynchronousRequest waits for a reply before returning null.
	 */
	private static final int DEFAULT_RESPONSE_TIMEOUT = 45000;
	private static final int RCV_BUFFER = 2048;
	private static final int SND_BUFFER = 2048;
	/**
	 * Period of the repeating keep-alive write started in onConnect.
	 */
	public static final int KEEP_ALIVE_PERIOD = 90000; // One and Half minutes
	/**
	 * The "res" value in a registration reply that marks failure; any other value is handled as
	 * success.
	 */
	private static final int REGISTRATION_FAILED = -1;
 
	private static final int MAX_WAIT_EXPONENTIAL = (1 << 10);
	private static final int WAIT_EXPONENTIAL_BASE = 2;
 
	
	private PushServerClientListener listener;
	private String senderId;
	private String registerationId;
	private String sessionId;
	private String serverHost;
	private int serverPort;
	private MessageListener messageListener;
	private int responseTimeout = DEFAULT_RESPONSE_TIMEOUT;
	private int reconnectTime = INITIAL_RECONNECT_TIME_OUT;
	private Context context;

	private static Timer timerObject = new Timer();
	private static Timer keepAliveTimer = new Timer();
	/**
	 * While true, onDisconnect returns before scheduling a reconnect. onConnect sets it back to
	 * false.
	 */
	private static boolean DisabelDisconnect = false;
	public void DisableDisconnect ()
	{
		DisabelDisconnect = true;
	}
 
	/**
	 * Context of the open channel, or null when there is none. sendRegistration and SendKeepAlive
	 * write through it.
	 */
	private static ChannelHandlerContext clientContext;
	/**
	 * Set when the sender or registration id changes, and again just before registration. It is
	 * cleared only once a registration reply arrives.
	 */
	private boolean needsRegistration = false;
	/**
	 * connected holds one of these three states. connectAndWait checks and sets it under locker so
	 * that only one caller begins connecting.
	 */
	private int DISCONNECTED = 0;
	private int CONNECTED = 1;
	private int TRY_TO_CONNECT = 2;
	private int connected = 0;
	private final Object locker = new Object();

	/**
	 * Lines received while a synchronous request waits; sendSynchronousRequest clears it before
	 * each write.
	 */
	private final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
	/**
	 * volatile so the Netty thread running onMessage sees the flag set by the thread waiting in
	 * sendSynchronousRequest.
	 */
	private volatile boolean awaitingResponse = false;
 
	/**
	 * Builds a TLS context, connects through a Netty Bootstrap that uses
	 * AnasPushClientInitializer, and blocks until the channel closes. Returns true only when the
	 * connection was never made and no reconnect has been scheduled, which tells the caller to
	 * call onDisconnect itself. Returns false after a normal close or after the ConnectException
	 * path has already called onDisconnect.
	 */
	private boolean start(String host, int port) throws Exception {

        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers =  {new AnasX509TrustManager()};
        // The only trust manager supplied is AnasX509TrustManager; key managers and the random
        // source are left as null.
        sslContext.init(null, trustManagers, null);
        boolean needsRestart = true;
        
         
        // A new event loop is created for each attempt and shut down in finally, so repeated
        // reconnects do not accumulate threads.
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
        	Log.i("PushService", "Create New Connectoin");
            Bootstrap b = new Bootstrap();
            b.group(workerGroup)
             .channel(NioSocketChannel.class)
             .handler(new AnasPushClientInitializer(sslContext, listener, host, port));
            
            b.option(ChannelOption.SO_REUSEADDR, true);
            b.option(ChannelOption.SO_RCVBUF, RCV_BUFFER);
            b.option(ChannelOption.SO_SNDBUF, SND_BUFFER);
            b.option(ChannelOption.SO_KEEPALIVE, true);
    		b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS,CONNECT_TIMEOUT_MILLIS);

            

            // Start the connection attempt.
            ChannelFuture f = b.connect(host, port).sync();
 
            // Reached only after the connection is made. A later close is reported through the
            // handler's channelInactive, so start must not ask for another restart.
            needsRestart = false;
            
            // Wait until the connection is closed.
            f.channel().closeFuture().sync();
            
            
        } catch (Exception e) {
 
        	e.printStackTrace();
        	// Only a ConnectException with a listener set is handed to onDisconnect here. Other
        	// failures before the connection is made leave needsRestart true for the caller.
        	if (e instanceof ConnectException)
        	{
        		if (this.listener != null)
        		{
        			Log.i("PushService", "Calling onDisconnect from Exception handling");
        			this.listener.onDisconnect(null);
        			// the listener schedules the reconnect itself
        			needsRestart = false;
        		}
        	}
            
		} finally {

			// Shut down the event loop to terminate all threads.
            workerGroup.shutdownGracefully();
        	// Resets the state so that a later connectAndWait is not refused as already
        	// connecting.
        	connected = DISCONNECTED;
 
		}
        
        return needsRestart;
	}
 
	/**
	 * Returns at once if a connection exists or is being made. Otherwise it blocks the calling
	 * thread for the whole life of the connection.
	 */
	public void connectAndWait(boolean getNotification) {
			Log.i("PushService", "ConnectAndWait");
		synchronized (locker){
			if ((connected == TRY_TO_CONNECT || connected == CONNECTED))
			{
				Log.i("PushService", "Connection alread Exist or We are trying to connect");
				return;
			}
			connected = TRY_TO_CONNECT;
		}

		final boolean sendGetNotification = getNotification;
		final AnasPushClient owner = this;
		System.out.println(Thread.currentThread().getId() + "start connectAndWait");
		try {
			setListener(new PushServerClientListener() {
				 
				@Override
				public void onMessage(ChannelHandlerContext ctx, String message) {
					System.out.println(Thread.currentThread().getId()  + "Message received");
					// Lines that arrive while no request is waiting go only to messageListener.
					if (awaitingResponse)
						responses.offer(message);
					if (messageListener != null)
						messageListener.onMessage(owner, message);
				}
				
				@Override
				public void onError(ChannelHandlerContext ctx, Throwable cause) {
					System.out.println(Thread.currentThread().getId()  + "Client Error: " + cause.getMessage());
					cause.printStackTrace();
					clientContext = null;
					if (messageListener != null)
						messageListener.onError(owner, cause);
				}
				
				@Override
				public void onDisconnect(ChannelHandlerContext ctx) {
					System.out.println(Thread.currentThread().getId()  + "Client disconnected");
					disconnect();
					clientContext = null;
					connected = DISCONNECTED;
					if (messageListener != null)
						messageListener.onDisconnect(owner);
					// A cancelled Timer cannot schedule again, which is why a new Timer is created
					// below.
					timerObject.cancel();
					keepAliveTimer.cancel();
 					if (DisabelDisconnect) return;
					
					// Random delay between MIN_RECONNECT_TIME_OUT and MAX_RECONNECT_TIME_OUT
					// milliseconds.
					reconnectTime = ApplicationStatics.randInt(MIN_RECONNECT_TIME_OUT, MAX_RECONNECT_TIME_OUT);
					System.out.println(Thread.currentThread().getId()  + "Retrying to reconnect in " + reconnectTime + " seconds");
					timerObject = new Timer();
					timerObject.schedule(
							new TimerTask() {

						@Override
						public void run() {

                            try {
								Log.i("PushService", "Call start() from OnDisconnect()");
							    // The retry runs start on the timer thread and blocks it while
							    // connected. When start reports a failure that needs a restart,
							    // onDisconnect runs again and schedules the next attempt.
							    if (start(serverHost, serverPort))
							    	onDisconnect(null);
                            } catch (Exception e) {
								e.printStackTrace();
							}
						
						}
					}, reconnectTime);					
	
				}
				
				@Override
				public void onConnect(ChannelHandlerContext ctx) {

					Log.i("PushService", "onConnect");
					connected = CONNECTED;

					// we need to send SID and RID if exist for first connection
					DisabelDisconnect = false;
					System.out.println(Thread.currentThread().getId()  + "Client connected");
					clientContext = ctx;

					// Cancels any pending reconnect task and creates a fresh timer for the
					// registration task below.
					timerObject.cancel();
					timerObject = new Timer();
					// Drops lines left over from an earlier connection so they cannot be taken as
					// the registration reply.
					responses.clear();

					reconnectTime = ApplicationStatics.randInt(MIN_RECONNECT_TIME_OUT, MAX_RECONNECT_TIME_OUT);

					if (keepAliveTimer != null) {
						keepAliveTimer.cancel();
					}
					keepAliveTimer = new Timer();
					// Keep-alive starts at once and repeats every KEEP_ALIVE_PERIOD. init binds
					// the task to this connection's context, so each task writes only to its own
					// channel and skips the write once that channel is closed.
					keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
						private ChannelHandlerContext ctx;

						TimerTask init(ChannelHandlerContext ctx_) {
							ctx = ctx_;
							return this;
						}

						@Override
						public void run() {

							Log.i("PushService", "Send KeepAlive");

							if (ctx != null) {
								if (ctx.channel().isOpen())
									ctx.writeAndFlush("{\"ct\":3}" + "\n");
							}

						}
					}.init(ctx), 0, KEEP_ALIVE_PERIOD);

					// Registration runs on the timer thread because it blocks for up to
					// responseTimeout, while onConnect runs on the Netty thread that must stay
					// free to deliver the reply to onMessage.
					timerObject.schedule(
							new TimerTask() {
					 
					@Override
						public void run() {
							needsRegistration = true;
							String respone = sendRegistration(clientContext, senderId, registerationId, sessionId, new PushPresistanceStore(context).getPushAuth());
							if (respone != null) {
								try {
									JSONObject respJson = new JSONObject(respone);
									Log.i("respJson", "res: " + respJson.optInt("res"));
									// A stored "auth" value from a successful reply is sent with
									// the next registration. If "res" is missing, getInt throws
									// and the catch below prints the error.
									if (respJson.getInt("res") != REGISTRATION_FAILED) {


										Log.i("PushService", "REGISTRATION_SUCCESS");
										if (!respJson.isNull("auth")) {
											new PushPresistanceStore(context).setPushAuth(respJson.getString("auth"));
										}

									} else if (respJson.getInt("res") == REGISTRATION_FAILED) {
										Log.i("PushService", "REGISTRATION_FAILED");
										new PushPresistanceStore(getContext()).getSetupCompleted();

									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if (sendGetNotification)
							{
							}
						}
					}, 0);

					
					if (messageListener != null)
						messageListener.onConnect(owner);
				}
			});
			// true means the first connect attempt failed with no reconnect scheduled, so
			// onDisconnect is called to start the retry cycle.
			if (start(serverHost, serverPort))
				listener.onDisconnect(null);
			System.out.println(Thread.currentThread().getId()  + "finish connectAndWait");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the ct, sid, rid, seid and auth fields as one JSON line. Returns null when
	 * registration is not needed, when ctx is null, or when no reply arrives in time.
	 * needsRegistration stays true unless a reply arrives.
	 */
	private String sendRegistration(ChannelHandlerContext ctx, String senderId, String registrationId, String sessionId, String auth) {
		String response = null;
		if (needsRegistration) {
			org.json.simple.JSONObject jsonMessage = new org.json.simple.JSONObject();
			jsonMessage.put("ct", 1);
			jsonMessage.put("sid", senderId);
			jsonMessage.put("rid", registrationId);
			jsonMessage.put("seid", sessionId);
			jsonMessage.put("auth", auth);
			if (ctx != null) {
				response = sendSynchronousRequest(jsonMessage.toJSONString(), ctx);
			}
			if (response != null) {
				System.out.println(Thread.currentThread().getId() + "__needsRegistration NO");
				needsRegistration = false;
			}
		}
		return response;
	}
    
	/**
	 * Clears the queue, sets awaitingResponse, writes the line, and then returns the first line
	 * received within responseTimeout. Nothing matches the reply to the request, so any incoming
	 * line in that window is returned. The result is null on timeout, on interrupt, or when ctx is
	 * null.
	 */
	public String sendSynchronousRequest(String msg, ChannelHandlerContext ctx) {
		String response = null; 
		if (ctx != null) {
		    
			try {
				System.out.println(Thread.currentThread().getId() + "Sending resquest");
				
				responses.clear();
				awaitingResponse = true;
		    	ctx.writeAndFlush(msg+"\n");
				 
				response = responses.poll(responseTimeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				
			}
			awaitingResponse = false;
		}
		
		return response;
		
	}

	/**
	 * Closing the channel triggers the handler's channelInactive and from there onDisconnect.
	 */
	public void disconnect() {
		this.connected = DISCONNECTED;

		if (clientContext != null) {
			Log.i("PushClient", "Disconnect and Close");
			clientContext.close();
		}
	}
 
	private void setListener(PushServerClientListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns one of the three state ints, not a boolean.
	 */
	public int isConnected()
	{
		return this.connected;
	}

	public void setConnected(int connectedOrDisconnectd)
	{
		this.connected = connectedOrDisconnectd;
	}

	public String getSenderId() {
		return senderId;
	}
 
	/**
	 * Changing the sender or registration id marks registration as needed; setSessionId does not.
	 */
	public void setSenderId(String senderId) {
		this.senderId = senderId;
		this.needsRegistration = true;
	}
 
	public String getRegisterationId() {
		return registerationId;
	}
 
	public void setRegisterationId(String registerationId) {
		this.registerationId = registerationId;
		this.needsRegistration = true;
	}
 
	public String getSessionId() {
		return sessionId;
	}
 
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
 
	public String getServerHost() {
		return serverHost;
	}
 
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
 
	public int getServerPort() {
		return serverPort;
	}
 
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
 
	public MessageListener getMessageListener() {
		return messageListener;
	}
 
	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}
 
	public int getResponseTimeout() {
		return responseTimeout;
	}
 
	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}
 
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


	/**
	 * After this call, InitializeTimer must run before timerObject can schedule again.
	 */
	void CancleTimer()
	{
		timerObject.cancel();
	}

	void InitializeTimer()
	{
		timerObject = new Timer();
	}

	public void SendKeepAlive( )
	{
		// Writes only while the channel is open and the state is CONNECTED, and otherwise sends
		// nothing.
		if (clientContext != null && clientContext.channel().isOpen() && this.connected == CONNECTED) {
			clientContext.writeAndFlush("{\"ct\":3}" + "\n");
		}

	}
}
