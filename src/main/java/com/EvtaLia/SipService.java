/*
 * An Android service that runs a pjsua2 SIP stack: it builds the library and one account, places,
 * answers, rejects and hangs up calls, and reports call progress to the app through "SIP_RESPONSE"
 * broadcasts. Commands are Intents carrying an integer "SIP_COMMAND_TYPE"; they are posted
 * internally or sent by bound clients through a Messenger, and ServiceHandler runs them one at a
 * time in ProcessCommand on a background HandlerThread. Messages sent to the static handler, which
 * command 10 creates on that same thread, reach handleMessage(Message) and drive the UI
 * broadcasts. Only one call is tracked, in the static currentCall: a new outgoing call is refused
 * and an incoming one gets a busy reply while it is set, and HangupCall clears it. An outgoing
 * call may schedule a hang-up-and-redial three seconds later, which any call-state update cancels.
 */
package com.EvtaLia;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.brarobex.chat.call.IncomingCallActivity;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.util.MyApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_vid_strm_op;

@SuppressWarnings("deprecation")
public class SipService extends Service implements Handler.Callback {
	/**
	 * Compared with the "videoCall" extra: only 1 adds a video stream in MakeCall, and any other
	 * value places an audio-only call.
	 */
	final int VIDEO_CALL = 1;
	final int AUDIO_CALL = 0;
	/**
	 * Added to epoch-millisecond timestamps, so it works as a 1000 ms minimum gap between the end
	 * of one call and the start of the next.
	 */
	static final int DELAY_BETWEEN_CALLS_IN_SEC = 1000;

	public static HashMap<Integer, SipCall> ActiveCalls = new HashMap<Integer, SipCall>();
	/**
	 * Created by command 10 on the service thread with this service as its callback, so its
	 * messages are handled by handleMessage(Message) on the same thread as ProcessCommand.
	 */
	public static Handler handler;
	/**
	 * The single call the service tracks; MakeCall and an accepted incoming call set it, and
	 * HangupCall clears it.
	 */
	public static SipCall currentCall = null;
	public static SipAccount account = null;
	public static SipAccount conferenceAccount = null;
	/**
	 * Counts redial runs of updateTimerThread; hangup and every call-state update reset it to 0.
	 */
	static int updateTimerThreadFlag = 0;
	/**
	 * Registration expiry in seconds: 86400 is 24 hours.
	 */
	static int REGISTERATION_PERIOD = 86400;
	static long timeOflastRegisteration;
	/**
	 * Target of the automatic redial, stored only when MakeCall is asked to recall.
	 */
	static String buddy_uri;
	int callType;
	public static int releaseCounter;
	/**
	 * Built while the service object is constructed, so it posts to that thread's looper rather
	 * than to the service thread.
	 */
	private Handler recallCustomHandler = new Handler();
	static boolean registerStatus = false;
	static boolean accountAddedToSipLib = false;
	public static boolean isRegistered = false;
	public static PowerManager.WakeLock wl;
	PowerManager pm;

	NetworkReceiver networkReceiver;
	/**
	 * Handed to bound clients in onBind; their messages go to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public void onCreate() {
		// This is for handler thread
		// Handler thread is just used for messages
		Log.i("SIp Service", "Create The Service");
		// Commands run on this background thread so SIP setup and call control stay off the main
		// thread; each Intent becomes a message with what 1000, processed in arrival order.
		HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		mServiceLooper = handlerThread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		// send message to create the SIP lib and register

		Intent intent = new Intent();
		// Command 10 creates the handler, the library and the account; being queued first, it runs
		// before any command that arrives later.
		intent.putExtra("SIP_COMMAND_TYPE", 10);

		Message msg = Message.obtain(this.mServiceHandler, 1000, intent);
		mServiceHandler.sendMessage(msg);

		// Keep Time of the last registeration
		timeOflastRegisteration = new Date().getTime();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("SIp Service", "Is Starting");

		// Tell the UI that the service has been (re)started
		Intent intentResponse = new Intent("SIP_RESPONSE");
		// The start Intent itself is not processed here; only this notice is sent, and
		// START_STICKY asks the system to recreate the service if it is killed.
		intentResponse.putExtra("SIP_COMMAND_TYPE", 5);
		intentResponse.setPackage(getPackageName());
		sendBroadcast(intentResponse);
		return START_STICKY;
	}

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * Runs on recallCustomHandler's thread and only enqueues work: because both messages go to the
	 * same looper, the hangup is always processed before the redial.
	 */
	private Runnable updateTimerThread = new Runnable() {
		@Override
		public void run() {

			// 1- Hang up the current call

			Intent intentHangup = new Intent();
			intentHangup.putExtra("SIP_COMMAND_TYPE", 1);

			Message msg1 = Message.obtain(mServiceHandler, 1000, intentHangup);
			mServiceHandler.sendMessage(msg1);

			// 2- Recall
			Intent intentMake2 = new Intent();
			intentMake2.putExtra("SIP_COMMAND_TYPE", 0);
			intentMake2.putExtra("CALLEE_URL", buddy_uri);
			// Starting from 0 the flag becomes 1 and the redial asks to recall again; starting
			// from 1 it becomes 2, the redial is sent without recall and the flag returns to 0.
			updateTimerThreadFlag++;
			if (updateTimerThreadFlag > 1) {
				intentMake2.putExtra("RECALL", false);
				updateTimerThreadFlag = 0;
			} else {
				intentMake2.putExtra("RECALL", true); // recall for one time only
			}

			Message msg2 = Message.obtain(mServiceHandler, 1000, intentMake2);
			mServiceHandler.sendMessage(msg2);
		}
	};

	/**
	 * Runs only on the service thread through ServiceHandler. Commands 2, 4, 5 and 9 only log, and
	 * a missing command type reads as -1 and falls to the default branch.
	 */
	private void ProcessCommand(Intent intent) {
		String dialedSipUri;
		boolean recall;
		int SIPCommand;
		int videoCall;

		// A null Intent or one with no extras carries no command type, so nothing is done.
		if (intent == null) {
			Log.i("SIp Service", "Null Intent received");
			return;
		}
		if (intent.getExtras() == null) {
			Log.i("SIp Service", "Null Extra received");
			return;
		}
		SIPCommand = intent.getIntExtra("SIP_COMMAND_TYPE", -1);

		// -----------------------------------------
		switch (SIPCommand) {
		case 0: // make call
			dialedSipUri = intent.getStringExtra("CALLEE_URL");
			recall = intent.getBooleanExtra("RECALL", false);
			videoCall = intent.getIntExtra("videoCall", 0);
			Log.i("SIp Service", "Make call to:" + dialedSipUri);
			long currentTime = new Date().getTime();
			// Example: if the last call ended at 5000 ms and now is 5400 ms, 6000 exceeds 5400 and
			// the thread sleeps 600 ms before dialling; the whole command queue waits meanwhile.
			if (MyApp.getTimeOflastVoipCall()
					+ DELAY_BETWEEN_CALLS_IN_SEC> currentTime) {
				// wait until the delay since the last call has passed
				try {
					Thread.sleep(MyApp.getTimeOflastVoipCall()
							+ DELAY_BETWEEN_CALLS_IN_SEC - currentTime);
				} catch (Exception ex) {
				}
			}
			this.callType = videoCall;
			MakeCall(dialedSipUri, recall, videoCall);
			break;
		case 1: // end call
			Log.i("SIp Service", "Hangup call to:");
			// The pending redial is cancelled before hanging up, so a user hangup does not get
			// followed by an automatic call.
			updateTimerThreadFlag = 0;
			recallCustomHandler.removeCallbacks(updateTimerThread);
			HangupCall(SipService.currentCall);
			break;
		case 2: // mute
			Log.i("SIp Service", "Mute:");
			break;
		case 4: // hold
			Log.i("SIp Service", "Hold:");
			break;
		case 6: // register
			Log.i("SIp Service", "Register");
			// Tears down the library before building it and registering again.
			SipObserver.deinit();
			InitSipLib();
			Register(this);
			break;
		case 10: // create SIP lib
			// Creating the handler here binds it to this background looper, so SIP-side messages
			// and commands never run at the same time.
			handler = new Handler(this);
			InitSipLib();
			Register(this);
			break;
		case 7: // answer call
			Log.i("SIp Service", "Answer call to:");
			answerCall();
			break;
		case 8: // reject call
			Log.i("SIp Service", "Reject call from:");
			rejectCall();
			break;
		case 9: // renew registeration
			Log.i("SIp Service", "Renew Registeration");
			break;
		case 11: // renew registeration immediately
			Log.i("SIp Service", "Renew SIP_COMMAND_RENEW_SIP_REGISTERATION_IMMEDIATELY");
			try {
				Log.i("SIP Service", "Renew SIP registeration");
				if (account != null) {
					Log.i("SipService", "Renew registeration");
					// Re-registers the existing account at once; if no account exists yet nothing
					// happens, and any exception is dropped.
					account.setRegistration(true);
				}

			} catch (Exception ex) {
			}

			break;
		case 5: // add participoant
			Log.i("Sip Service", "Add Participoant");
			break;
		default:
			Log.i("Sip Service", "*** invlid command");
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {

		return mMessenger.getBinder();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Sip Service", "Destroy Service");
		try {
			// Exceptions are ignored, so destruction continues even if the library or transport
			// was never set up.
			SipObserver.ep.transportClose(SipObserver.transportId);
		} catch (Exception ex) {
		}

		if (networkReceiver != null)
			unregisterReceiver(networkReceiver);
		// Drops any pending redial and then stops the service thread; commands still queued on it
		// are not run.
		recallCustomHandler.removeCallbacks(updateTimerThread);
		if (mServiceLooper != null)
			mServiceLooper.quit();
	}

	/**
	 * Returns 0 on success and -1 on failure, and records the outcome in SipObserver.initSipLib.
	 */
	private int InitSipLib() {
		Log.i("Sip Service", "Init Sip Lib");
		if (SipObserver.init(getFilesDir().getAbsolutePath(), this) != 0) {

			Log.i("Sip Service", "Initialization failed");
			SipObserver.initSipLib = false;
			return -1;
		}
		Log.i("Sip Service", "Initialization Succeeded");
		SipObserver.initSipLib = true;
		return 0;

	}

	/**
	 * Builds a full account configuration only when no account exists; otherwise it reuses the
	 * first account and reapplies only the SRTP settings.
	 */
	public static void Register(Context context) {

		Log.i("Sip Service", "Start Register");
		if (SipObserver.accList.size() == 0) {
			
			Log.i("Sip Service", "Add SIP Account");
			SipObserver.accCfg = new AccountConfig();

			String UsrnameFake = "fakeuser";
			String PasswordFake = "password";

			Log.i("Sip Service", "user Name" + UsrnameFake);
			SipObserver.accCfg.setIdUri("sip:1" + UsrnameFake
					+ "@sip.example");
			SipObserver.accCfg.getRegConfig().setRegistrarUri(
					"sip:sip.example;transport=tls");
			SipObserver.accCfg.getRegConfig().setTimeoutSec(
					REGISTERATION_PERIOD);
			// Retry interval 24 * 60 * 60 = 86400 seconds.
			SipObserver.accCfg.getRegConfig().setRetryIntervalSec(24 * 60 * 60);

			AuthCredInfoVector creds = SipObserver.accCfg
					.getSipConfig().getAuthCreds();
			// Cleared first so repeated setup does not pile up credentials.
			creds.clear();
			Log.i("User name", UsrnameFake);
			Log.i("Sip Suffix", "fakeuser");
			Log.i("Password", PasswordFake);
			Log.i("Sip Domain", "sip domain");

			// All four NAT rewrite options are set to 0.
			SipObserver.accCfg.getNatConfig().setContactRewriteUse(0); // enable/disable
			SipObserver.accCfg.getNatConfig().setSdpNatRewriteUse(0); // enable/disable
			SipObserver.accCfg.getNatConfig().setViaRewriteUse(0); // enable/disable
			SipObserver.accCfg.getNatConfig().setContactUseSrcPort(0); // enable/disable

			// A random instance id and a registration id from 0 to 999 are generated for SIP
			// outbound on each new configuration.
			String formatStringuuid = UUID.randomUUID().toString();
			SipObserver.accCfg.getNatConfig().setSipOutboundInstanceId(
					formatStringuuid);
			Random r = new Random();
			int randomNumber = r.nextInt(1000);
			SipObserver.accCfg.getNatConfig().setSipOutboundRegId(
					String.valueOf(randomNumber));

			Log.i("Sip Service", "Get Credential");
			// Realm "*" lets the credential answer a challenge from any realm; data type 0 means
			// the last argument is a plain-text password.
			AuthCredInfo AuthCredInfoObj = new AuthCredInfo("Digest", "*",
					UsrnameFake, 0, "SIP_PASSWORD_PLACEHOLDER");
			creds.add(AuthCredInfoObj);
			AuthCredInfoObj.delete();

			accountAddedToSipLib = true;
			SipObserver.accCfg.getSipConfig().getProxies().clear();

			// ICE is off, so media uses the addresses given in the SDP without candidate checks.
			SipObserver.accCfg.getNatConfig().setIceEnabled(false);

			// Secure SIP
			SipObserver.accCfg.getMediaConfig().setSrtpSecureSignaling(1);
			// Media must be SRTP-encrypted, and secure signaling level 1 ties SRTP to a secure
			// signaling transport, matching the TLS registrar above.
			SipObserver.accCfg.getMediaConfig().setSrtpUse(
					pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);

			SipObserver.accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
			SipObserver.accCfg.getVideoConfig().setAutoShowIncoming(true);

			// Session timer expiry and minimum are both 4 * 60 * 60 = 14400 seconds.
			SipObserver.accCfg.getCallConfig().setTimerSessExpiresSec(4 * 60
					* 60);
			SipObserver.accCfg.getCallConfig().setTimerMinSESec(
					4 * 60 * 60);
			// First keyframe interval for outgoing video, 3000 ms.
			SipObserver.accCfg.getVideoConfig()
					.setStartKeyframeInterval(3000);

			account = SipObserver.addAcc(SipObserver.accCfg);

		} else {
			accountAddedToSipLib = true;
			Log.i("Sip Service", "Accounts are more than 0");
			account = SipObserver.accList.get(0);
			SipObserver.accCfg = account.cfg;
			SipObserver.accCfg.getMediaConfig().setSrtpSecureSignaling(1);
			SipObserver.accCfg.getMediaConfig().setSrtpUse(
					pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
		}
	}
	

	/**
	 * Refuses to start while currentCall is set and sends a disconnect broadcast with no URI
	 * instead, so the UI can reset.
	 */
	public void MakeCall(String buddy_uri, boolean recall, int audioVideo) {
		Log.i("Sip Service", "Make new call");

		if (SipService.currentCall != null ) {
				Log.i("Sip Service", "Current call is not null");
				SendDisconnectToUI(null);
				return;
		}

		// Call id -1 marks a new outgoing call that has no stack id yet.
		SipCall call = new SipCall(account, -1);
		CallOpParam prm = new CallOpParam();
		CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
		
		if (audioVideo == VIDEO_CALL) {
			opt.setVideoCount(1);
			SipObserver.SetVideoEncoderParameters();
		} else
			opt.setVideoCount(0);

		try {

			account.cfg.getMediaConfig().setSrtpSecureSignaling(1);
			account.cfg.getMediaConfig().setSrtpUse(
					pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
			// The TLS transport is forced on the dialled URI: "sip:100@host" becomes
			// "sip:100@host;transport=tls".
			call.makeCall(buddy_uri+";transport=tls", prm);

			if (recall == true) {
				SipService.buddy_uri = buddy_uri;
				// The redial fires after 3000 ms only if no call-state update arrives first, since
				// updateCallState removes it.
				recallCustomHandler.postDelayed(updateTimerThread, 3000);
			}

			Log.i("Sip Service", "Make new call to: " +buddy_uri);

		} catch (Exception ex) {
			// On failure both native objects are freed and currentCall stays unchanged.
			Log.i("Sip Service", "Call failed");
			call.delete();
			prm.delete();
			return;
		}

		// the call itself is kept by reference, only the param is deleted
		prm.delete();

		if (currentCall != null)
			currentCall.delete();
		currentCall = call;
	}

	/**
	 * Records the hangup time so the next MakeCall waits the minimum gap. hangupAllCalls ends
	 * every call in the endpoint before the given call gets a 603 Decline; if call is null,
	 * call.hangup throws and the catch absorbs it. currentCall is cleared in every case.
	 */
	void HangupCall(final SipCall call) {
		Log.i("Sip Service", "Hangup");
		MyApp.setTimeOflastVoipCall(new Date().getTime());
		CallOpParam prm = new CallOpParam();

			try {
				prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
				SipObserver.ep.hangupAllCalls();
				call.hangup(prm);	
				Log.i("Sip Service", "Disconnect Media");
			} catch (Exception ei) {
				try {
					Log.i("Sip Service", "Failed to hangup 1");
				} catch (Exception eNow) {
					Log.i("Sip Service", "Failed to hangup 2");
				}
			}
			
		prm.delete();		
		SipService.currentCall = null;
	}

	/**
	 * Constructed with the service, so it runs on that thread's looper; it only forwards, and
	 * ProcessCommand reads the command from the Intent in msg.obj, not from msg.what.
	 */
	class IncomingHandler extends Handler {
		
		
		@Override
		public void handleMessage(Message msg) {
			Log.i("SIp Service", "handleMessage 2");

			switch (msg.what) {
			case 0: // make call
			case 1: // end call
			case 7: // answer call
			case 8: // reject call
			case 9: // renew registeration
			case 11: // renew registeration immediately
				Log.i("SIp Service", "Received SIP Command");

				// put the process command in the handeler thread to make this
				// thread free
				Message msgMake = Message.obtain(mServiceHandler, 1000, msg.obj);
				mServiceHandler.sendMessage(msgMake);

				break;

			default:
				// Other codes, such as 6 or 10, are not forwarded, so clients cannot trigger
				// registration or library setup this way.
				super.handleMessage(msg);
			}
		}
	}

	public final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.i("SIp Service", "handleMessage");
			// Exceptions are dropped so one failing command does not break the looper for the
			// commands queued after it.
			synchronized (this) {

				try {
					Log.i("SIp Service", "Call process comand from thread");
					ProcessCommand((Intent) msg.obj);
				} catch (Exception ex) {
				}

			}

		}

	}

	/**
	 * Message codes handled by handleMessage(Message); REG_STATE and KILL_SERVICE only log, and
	 * BUDDY_STATE has no branch.
	 */
	public class MSG_TYPE {
		public static final int INCOMING_CALL = 1;
		public static final int CALL_STATE = 2;
		public static final int REG_STATE = 3;
		public static final int BUDDY_STATE = 4;
		public static final int KILL_SERVICE = 5;
	}

	
	@Override
	public boolean handleMessage(Message msg) {
		Log.i("Sip Service","********************* Received Message ******************");
		if (msg.what == MSG_TYPE.CALL_STATE) {
			updateCallState((CallInfo) msg.obj);
			Log.i("Sip Service", "Received Call STATE message");
		} 
		else if (msg.what == MSG_TYPE.REG_STATE) {
			Log.i("Sip Service", "Received Rgeistration STATE message");
		}
		else if (msg.what == MSG_TYPE.KILL_SERVICE) {
			Log.i("Sip Service", "Kill Service");
			Log.i("SipBroadcastReceiver","SIP_RESPONSE_KILL_SERVICE");
		} 
		else if (msg.what == MSG_TYPE.INCOMING_CALL) {
				Log.i("Sip Service", "Handler: Incoming call");

				SipCall call = (SipCall) msg.obj;
				CallOpParam prm = new CallOpParam();
				// Only one call at a time: a second incoming call is told the UI with command type
				// 6 and rejected with 486 Busy Here.
				if (currentCall != null) {
					// already in a call, answer the new one with busy
					Log.i("Sip Service",
							"Handler: current call != null and received another call");
					Intent intent2 = new Intent("SIP_RESPONSE");
					intent2.putExtra("SIP_COMMAND_TYPE", 6);
					intent2.setPackage(getPackageName());
					sendBroadcast(intent2);
					prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
					try {
						call.hangup(prm);
					} catch (Exception ex) {
					}
					call.delete();
					prm.delete();
					return true;
				}
				// A 180 Ringing provisional answer tells the caller the phone is ringing;
				// currentCall is set first so later answer and reject commands act on this call.
				prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
				try {
					currentCall = call;
					call.answer(prm);

					Intent intent2 = new Intent("SIP_RESPONSE");
					intent2.putExtra("SIP_COMMAND_TYPE", 1);
					intent2.setPackage(getPackageName());
					intent2.putExtra("CALLEE_URL", call.getInfo()
							.getRemoteUri());

					// Ordered broadcast: the receiver given here runs last and reads the result
					// extras that earlier receivers may have set.
					sendOrderedBroadcast(intent2,
									null,
									new BroadcastReceiver() {
										@SuppressLint("NewApi")
										@Override
										public void onReceive(Context context,
												Intent intent) {
											Bundle results = getResultExtras(true);

											String foorResult = results
													.getString(
															"EXTRA_SIP",
															"nil");
											Log.i("SIP Service",
													"Final Result Receiver = "
															+ results
																	.getString(
																			"EXTRA_SIP",
																			"nil"));
											// If call intent not handled, then
											// open our activity
											if (foorResult
													.equalsIgnoreCase("nil")) {
												Log.i("SIP Service",
														"Display Incoming call dialog");
												String uuid = UUID
														.randomUUID()
														.toString();
												Log.i("SIp Srevice", "RequestId ="+uuid);
												Intent incomingCallIntent = new Intent();
												incomingCallIntent.putExtra("RequestId",
														uuid);
												// The caller shown is the contact id cut from the
												// remote URI, which may be null if the URI has no
												// ":" or "_".
												incomingCallIntent.putExtra(
														"CALLEE_URL",
														getContactId(intent
																.getStringExtra("CALLEE_URL")));
												incomingCallIntent.putExtra(
														"START_FROM_SERVICE",
														"Y");
												incomingCallIntent.addCategory(Intent.CATEGORY_LAUNCHER);
												// NEW_TASK is needed to start an activity from a
												// non-activity context such as this receiver.
												incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												// In the foreground the incoming-call screen opens
												// directly; otherwise DrawerLayoutContainer is
												// started.
												if (MyApp
														.isMyAppRunningInForground(context,
																false)) {
													// If my app running in
													// forground, open the
													// incoming call Acitivty
													incomingCallIntent.setClass(context,
															IncomingCallActivity.class);
												} else {
													// else start the
													// launcher
													incomingCallIntent.setClass(context,
															DrawerLayoutContainer.class);
												}
												startActivity(incomingCallIntent);

											}
										}

									}, null, -1, null, null);

				} catch (Exception exx) {
				}

				prm.delete();
			}
		else {
			return false;
		}
			return true;
		

	}
	/**
	 * Returns the text between the first ":" and the first "_": "sip:1234_x@host" gives "1234",
	 * "sip:_x" gives an empty string, and a URI with no ":", no "_", or "_" before ":" gives null.
	 */
	public static String getContactId(String contactUri) {
		if (contactUri == null) {
			Log.i("Sip Service:getContactId", "return Null");
			return null;
		}
		int startPos = 0;
		int indexPrefix = contactUri.indexOf(":");
		startPos = indexPrefix + 1;
		int indexSuffix = contactUri.indexOf("_");
		if (startPos > 0 && indexSuffix != -1 && startPos <= indexSuffix) {
			String contactId = contactUri.substring(startPos, indexSuffix);
			Log.i("Sip Service:getContactId", contactId);
			return contactId;
		}
		return null;
	}

	private void updateCallState(CallInfo ci) {
		// Every state update cancels a pending redial, so the redial fires only if the call stays
		// silent for the full 3 seconds.
		updateTimerThreadFlag = 0;
		recallCustomHandler.removeCallbacks(updateTimerThread);

		if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC)
			Log.i("Sip Service", "UpDate Call State: Call Accepted");
		// Compares SWIG ordinals, so states before CONFIRMED (calling, incoming, early,
		// connecting) take this branch.
		if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
				.swigValue()) {
			// The incoming side only logs here; the outgoing side tells the UI the call is ringing
			// with command type 4.
			if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
				Log.i("Sip Service",
						"UpDate Call State: Incoming call ..... accept/reject");
			} else {
					// outgoing call still ringing
					Intent intent2 = new Intent(
							"SIP_RESPONSE");
					ci.getStateText();
					Log.i("Sip Service",
							"UpDate Call State: Call in calling state(ring tone and waiting to be answered)");
					intent2.putExtra("SIP_COMMAND_TYPE", 4);
					intent2.setPackage(getPackageName());
					sendOrderedBroadcast(intent2,null,new BroadcastReceiver() {
						@SuppressLint("NewApi")
						@Override
						public void onReceive(Context context, Intent intent) {
							Bundle results = getResultExtras(true);
							Log.i("SIP Service",
									"Final Result Receiver = "
											+ results.getString(
													"EXTRA_SIP", "nil"));
						}

					}, null, -1, null, null);
			}

		} else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
				.swigValue()) {
			String lastStateText;
			// For video calls, outgoing video transmission starts once the call reaches CONFIRMED
			// or a later state; failures are printed and ignored.
			if ( callType == VIDEO_CALL) {
				try{
					if(currentCall!=null)
					currentCall.vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT,
							new CallVidSetStreamParam());
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			lastStateText = ci.getStateText();
			// CONFIRMED sends command type 2 with the remote URI so the UI can show the connected
			// call.
			if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
				Log.i("Sip Service",
						"UpDate Call State: Call can be hanged up");
				Intent intent2 = new Intent("SIP_RESPONSE");
				intent2.putExtra("SIP_COMMAND_TYPE", 2);
				intent2.setPackage(getPackageName());
				intent2.putExtra("CALLEE_URL", ci.getRemoteUri());
				sendOrderedBroadcast(intent2, null,
						new BroadcastReceiver() {
							@SuppressLint("NewApi")
							@Override
							public void onReceive(Context context,
									Intent intent) {
								Bundle results = getResultExtras(true);
								String foorResult = results.getString(
										"EXTRA_SIP", "null");
								Log.i("SIP Service",
										"Final Result Receiver = "
												+ results.getString(
														"EXTRA_SIP",
														"null"));
								if (foorResult.equalsIgnoreCase("null")) {
									return;
								}
							}

						}, null, -1, null, null);

			} else {
				// A disconnect records the time for the minimum-gap check in ProcessCommand and
				// tells the UI with command type 3.
				if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
					MyApp.setTimeOflastVoipCall(new Date().getTime());
					Log.i("Sip Service, UpDate Call State: Call state Disconnected",
							"Call disconnected: " + ci.getLastReason()
									+ " Code:" + ci.getLastStatusCode());
					SendDisconnectToUI(ci);

				}

			}
		}
	}

	/**
	 * With a null CallInfo the broadcast carries no CALLEE_URL; MakeCall uses that form when it
	 * refuses a second call.
	 */
	private void SendDisconnectToUI(CallInfo ci) {
		Intent intent2 = new Intent("SIP_RESPONSE");
		intent2.putExtra("SIP_COMMAND_TYPE", 3);
		intent2.setPackage(getPackageName());
		if (ci != null)
			intent2.putExtra("CALLEE_URL", ci.getRemoteUri());

		sendOrderedBroadcast(intent2,null,new BroadcastReceiver() {
			@SuppressLint("NewApi")
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle results = getResultExtras(true);
				Log.i("SIP Service", "Final Result Receiver = "
						+ results.getString("EXTRA_SIP", "nil"));
			}

		}, null, -1, null, null);
	}

	/**
	 * Accepts currentCall with 200 OK; if no call is current, the call throws and the exception is
	 * printed.
	 */
	private void answerCall() {
		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

		try {
			currentCall.answer(prm);
		} catch (Exception e) {
			System.out.println(e);
		}
		prm.delete();
	}

	/**
	 * Declines currentCall with 603 Decline; a missing call is handled the same way as in
	 * answerCall.
	 */
	public void rejectCall() {
		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
		try {
			currentCall.hangup(prm);
		} catch (Exception e) {
			System.out.println(e);
		}
		prm.delete();
	}

	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent networkIntent) {
			Log.i("SIP Service", "Network Connection Changed");
		}
	}

	public static boolean isConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// True only when an active network exists and is both available and connected.
		return (((ni != null) && ni.isAvailable()) && (ni.isConnected()));
	}
}
