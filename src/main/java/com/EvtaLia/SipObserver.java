/*
 * Keeps the process-wide pjsua2 endpoint, transport settings and account list in static fields.
 * Loading the class loads the native libraries. init then creates the endpoint, reads the saved
 * JSON config or picks a port, sets logging, creates UDP, TCP and TLS transports, ranks codecs,
 * sets the H264 encoder format, creates the saved accounts and starts the library. Account and
 * call callbacks reach the notify methods, which post Messages to SipService.handler with what 1
 * for an incoming call, 2 for call state and 3 for registration. init must run before other
 * methods use ep, and deinit destroys it.
 */
package com.EvtaLia;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaFormatVideo;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.VidCodecParam;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class SipObserver 
{	
	/**
	 * Filled only by loadConfig from the saved file's accounts array. init creates an account for
	 * each entry.
	 */
	private static ArrayList<SipAccountConfig> accCfgs;
	private static String appDir;
	private static final int LOG_LEVEL = 40; 
	private static final String configName = "pjsua2.json";
	private static final int SIP_PORT = 65081;
	private static MyLogWriter logWriter;
	public static boolean initSipLib = false;
	public static AccountConfig accCfg = null;
	public static ArrayList<SipAccount> accList;
	public static sipEndpoint ep;
	private static EpConfig epConfig;
	/**
	 * Shared by all three transports. init moves it to a TLS port only while creating TLS, then
	 * restores the saved port.
	 */
	private static TransportConfig sipTpConfig = new TransportConfig();
	public static int  transportId;
	static Context context;
	

	static {
	    // A failure to load openh264 is only printed and loading continues. A failure to load
	    // pjsua2 propagates and leaves the class unusable.
	    try {
	        System.loadLibrary( "openh264" );
	    } catch (UnsatisfiedLinkError e) {
	        System.out.println("UnsatisfiedLinkError: " + e.getMessage());
	        System.out.println("This could be safely ignored if you " +
	                           "don't need video.");
	    }
	    System.loadLibrary( "pjsua2" );
	    System.out.println("Library loaded");
	}

	SipObserver() {}

	/**
	 * Returns -1 as soon as library creation, library init, any of the three transports or the
	 * codec ranking fails, and earlier steps are not undone. A libStart failure is only printed
	 * and still returns 0. The directory argument holds the config file and the copied CA file.
	 */
	public static int init(String SipTransportPara, Context contextPara)
	{
		File f;

		context = contextPara;
		appDir = SipTransportPara;

		// accCfgs and epConfig must exist before loadConfig below, which fills both.
		ep = new sipEndpoint();
		accList = new ArrayList<SipAccount>();
		accCfgs = new ArrayList<SipAccountConfig>();
		epConfig = new EpConfig();

		try 
		{
			ep.libCreate();
		} catch (Exception e) 
		{
			return -1;
		}

		String config_file_name = appDir + "/" + configName;
		f = new File(config_file_name);
		if (f.exists())
			loadConfig(config_file_name);
		else
		{
			// nextInt(100) gives 0 to 99, so the port falls in 65081 to 65180; for example, 42
			// gives 65123. With a saved config, loadConfig supplies the port instead.
			int randomPort = new Random().nextInt(100);
			sipTpConfig.setPort(SIP_PORT + randomPort);
		}

		// Override log level setting

		epConfig.getLogConfig().setLevel(LOG_LEVEL);
		epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
		
		LogConfig log_cfg = epConfig.getLogConfig();

		logWriter = new MyLogWriter();
		log_cfg.setWriter(logWriter);
		// Clears the CR and newline decoration bits, since MyLogWriter prints each message with
		// println, which adds its own line end.
		log_cfg.setDecor(
				log_cfg.getDecor() &
				~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | 
						pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
		
		log_cfg.setLevel(999);
		log_cfg.setConsoleLevel(999);
		
		// Set user agent
		epConfig.getUaConfig().setUserAgent("Pjsua2 Android " + ep.libVersion().getFull());

		// Initialize endpoint
		try 
		{
			ep.libInit(epConfig);
		} catch (Exception e) 
		{
			return -1;
		}

		// Create transports.
		try 
		{
			// UDP and TCP are both created from sipTpConfig, so they use the same port number.
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
					sipTpConfig);
		} 
		catch (Exception e) 
		{
			System.out.println(e);
			return -1;
		}
		try 
		{
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP,
					sipTpConfig);
		} 
		catch (Exception e) 
		{
			System.out.println(e);
			return -1;
		}
		
		long keepPort = sipTpConfig.getPort();
		
		try 
		{
			// Get a random port and assign to TLS
			int randomPort = new Random().nextInt(100);
			// TLS gets 5070 plus 0 to 99 plus 1, which is 5071 to 5170; for example, 42 gives
			// 5113.
			sipTpConfig.setPort(5070 + randomPort +1);
			
			// Server certificates are checked against a CA file copied from a classpath resource
			// into the app directory. If copying fails, the null file makes getAbsolutePath throw,
			// and init returns -1.
			sipTpConfig.getTlsConfig().setVerifyServer(true);
			File ca_file = createFileFromInputStream(SipObserver.class.getResourceAsStream("/ca.anastechnologies.com.pem.cer"), appDir +"/ca.anastechnologies.com.pem");
			System.out.println(" >>>>>>>>>>>>>>>>>>>>> " + ca_file.getAbsolutePath());
			sipTpConfig.getTlsConfig().setCaListFile(ca_file.getAbsolutePath());
			System.out.println(" >>>>>>>>>>>>>>>>>>>>> " + sipTpConfig.getTlsConfig().getCaListFile());
			transportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS,
					sipTpConfig);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			System.out.println(e);
			return -1;
		}
		sipTpConfig.setPort(keepPort);
		
		// Set Codecs Priorities
		try
		{
			// H264 is placed first among video codecs. iLBC, speex/16, GSM/8 and G722 are ranked
			// 254, 253, 250 and 249 among audio codecs.
			ep.codecSetPriority("iLBC", PJMEDIA_CODEC_PRIO_SECOND_HIGHEST);
			ep.videoCodecSetPriority("H264", PJMEDIA_CODEC_PRIO_HIGHEST);
			ep.codecSetPriority("speex/16", PJMEDIA_CODEC_PRIO_THIRD_HIGHEST);
			ep.codecSetPriority("GSM/8", PJMEDIA_CODEC_PRIO_SIXTH_HIGHEST);
			ep.codecSetPriority("G722", PJMEDIA_CODEC_PRIO_SEVENTH_HIGHEST);
		}
		catch (Exception e)
		{
			return -1;
		}

		SetVideoEncoderParameters();
		
		// Each saved account is set to send outgoing video and show incoming video automatically
		// before it is created, and addAcc drops any account that fails.
		for (int i = 0; (i < accCfgs.size()); i++) 
		{
			SipAccountConfig SipAccCfg = accCfgs.get(i);
			SipAccCfg.accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
			SipAccCfg.accCfg.getVideoConfig().setAutoShowIncoming(true);
			addAcc(SipAccCfg.accCfg);				
		}

		// Start
		try 
		{
			ep.libStart();
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * In pjmedia a larger value means more preferred, 255 is the top, and 0 disables the codec.
	 */
	static final short PJMEDIA_CODEC_PRIO_DISABLED	= 0;
	static final short PJMEDIA_CODEC_PRIO_FIVETH_HIGHEST = 251;
	static final short PJMEDIA_CODEC_PRIO_SIXTH_HIGHEST = 250;
	static final short PJMEDIA_CODEC_PRIO_SEVENTH_HIGHEST = 249;
	static final short PJMEDIA_CODEC_PRIO_FOURTH_HIGHEST = 252;
	static final short PJMEDIA_CODEC_PRIO_THIRD_HIGHEST = 253;
	static final short PJMEDIA_CODEC_PRIO_SECOND_HIGHEST = 254;
	static final short PJMEDIA_CODEC_PRIO_HIGHEST = 255;
	
	public static void SetVideoEncoderParameters()
	{
		try
		{
			// Reads the current H264 parameters, changes the encoder format and writes them back,
			// and errors are only printed.
			VidCodecParam codecParam = ep.getVideoCodecParam("H264");
			MediaFormatVideo videoFormat = codecParam.getEncFmt();
			// The frame rate is FpsNum/FpsDenum, here 5/1 = 5 frames per second, and 512000 caps
			// the bitrate at 512 kbit/s.
			videoFormat.setFpsNum(5);
			videoFormat.setFpsDenum(1);
			videoFormat.setHeight(352);
			videoFormat.setWidth(288);
			videoFormat.setMaxBps(512000);
			codecParam.setEncFmt(videoFormat);
			ep.setVideoCodecParam("H264", codecParam);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stream into the named file in 1024-byte chunks and closes both streams even on
	 * error. It returns the file, or null after an IOException.
	 */
	private static File createFileFromInputStream(InputStream inputStream, String caFileName) {

		try{
			File f = new File(caFileName);
			try {
				OutputStream outputStream = new FileOutputStream(f);
				try {
					byte buffer[] = new byte[1024];
					int length = 0;
					while((length=inputStream.read(buffer)) >0){
						outputStream.write(buffer,0,length);
					}
				} finally {
					outputStream.close();
				}
			} finally {
				inputStream.close();
			}
			return f;
		}catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only accounts whose native creation succeeds enter accList. On failure the wrapper is
	 * deleted and null is returned.
	 */
	public static SipAccount addAcc(AccountConfig accCfg) 
	{
		SipAccount acc = new SipAccount(accCfg);
		try 
		{
			acc.create(accCfg);
		} 
		catch (Exception e) 
		{
			acc.delete();
			return null;
		}
		
		accList.add(acc);
		
		return acc;
	}

	public static void delAcc(SipAccount acc) 
	{
		accList.remove(acc);
	}

	/**
	 * Reads, in order, the endpoint config, the "SipTransport" container and each entry of the
	 * "accounts" array. An exception stops reading at that point but keeps what was already read,
	 * and the native document is released either way.
	 */
	private static void loadConfig(String filename) {
		JsonDocument json = new JsonDocument();

		try 
		{
			// Load file
			json.loadFile(filename);

			ContainerNode rootContainerNode = json.getRootContainer();

			// Read endpoint config
			epConfig.readObject(rootContainerNode);

			// Read SipTransport config
			ContainerNode txContainerNode = rootContainerNode.readContainer("SipTransport");
			sipTpConfig.readObject(txContainerNode);

			// Read accounts config
			accCfgs.clear();
			ContainerNode accsContainerNode = rootContainerNode.readArray("accounts");
			while (accsContainerNode.hasUnread()) 
			{
				SipAccountConfig acc_cfg = new SipAccountConfig();
				acc_cfg.readObject(accsContainerNode);
				accCfgs.add(acc_cfg);
			}
		} 
		catch (Exception e) 
		{
			System.out.println(e);
		}

		// Release the native document now
		json.delete();
	}

	public static void deinit() 
	{
		String config_file_name = appDir + "/" + configName;

		Runtime.getRuntime().gc();

		try 
		{
			// The library is destroyed before the endpoint wrapper is deleted, and a destroy
			// failure is ignored. Afterwards ep is null, so init must run again before further
			// use.
			ep.libDestroy();
		} catch (Exception e) 
		{
		}
		ep.delete();
		
		ep = null;
	}

	public static void notifyIncomingCall(SipCall call) 
	{
		// what 1 carries the SipCall as the message object.
		Message m = Message.obtain(SipService.handler, 1, call);
		m.sendToTarget();
	}

	public static void notifyRegState(pjsip_status_code code, String reason, int expiration, OnRegStateParam prm) 
	{
		String msg_str = "";
		if (expiration == 0)
			msg_str += "Unregistration";
		else
			msg_str += "Registration";
		// Dividing by 100 gives the status class, so 200 yields 2, which is success, and 401
		// yields 4, which is failure. Success stores the current time in milliseconds and marks
		// SipService registered.
		if (code.swigValue() / 100 == 2) 
		{
			msg_str += " successful@" + prm.getRdata().getSrcAddress();
					
			SipService.timeOflastRegisteration = new Date().getTime();
			SipService.isRegistered = true;
		}
		else 
		{
			msg_str += " failed: " + reason;
			try
			{
				if(SipService.account!=null)
				{
					if(code==pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT)
					{
						Log.i("Sip Service", "Delete Account and recreate it due to timeout");
					}
				}
				
			}
			catch (Exception e) { }
		}
		Log.i("Sip Service","Registeration: " + msg_str + " Code:" + code);
		// what 3 carries the built text, for example "Registration successful@" followed by the
		// response's source address.
		Message m = Message.obtain(SipService.handler, 3, msg_str);
		m.sendToTarget();
	}

	public static void notifyCallState(SipCall call) 
	{
		if (SipService.currentCall == null || call.getId() != SipService.currentCall.getId()) 
		{
			// Either there is no current call (probably because the call
			// has just been terminated), or call ID mismatch
			return;
		}
		Log.i("Sip Service","Notify call state");
		CallInfo ci = null;
		try 
		{
			ci = call.getInfo();
		} catch (Exception e) {}
		
		// what 2 carries the CallInfo, which is null when getInfo failed, and in that case
		// currentCall stays set.
		Message m = Message.obtain(SipService.handler, 2, ci);
		m.sendToTarget();

		if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
		{
			Log.i("Sip Service", "Set current call to null");
			// Clearing currentCall makes later events for this call return early at the id check
			// above.
			SipService.currentCall = null;
		}
	}

}
