/*
 * Reads JSON push messages from the push server and turns them into chat status updates, call-room
 * changes, notifications and incoming-call screens. ProcessMessageCommand parses the text and
 * passes chat and call commands to processCommand. processCommand either starts the notification
 * service or sends participant and offline events to the CallingFragment of the current
 * ChatActivity. notificationVoipCallOperation handles hangup, busy, start and make by comparing
 * the message's conferenceRoomId with the room claimed in MyApp. The static sipServer is shared
 * state: any call operation that carries it sets it, and startIncomingCall later uses it.
 */
package com.brarobex.pushservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.call.CallingFragment;
import com.brarobex.chat.call.IncomingCallActivity;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.controller.NotificationsProcess;
import com.controller.TelephonyReceiver;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.model.ChatRoomBean;
import com.util.MyApp;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.SendBusyVoipCall;
import com.util.serverconnections.SendStartVoipCall;
import com.util.serverconnections.liveLocation.UpdateSharedLocation;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushCommandProcess {
	public static final int COMMAND_TYPE_REGISTER = 1;
	/**
	 * Has the same value 1 as COMMAND_TYPE_REGISTER, so a ct of 1 is dispatched through the chat
	 * and call case.
	 */
	public static final int COMMAND_TYPE_CHAT = 1;
	public static final int COMMAND_TYPE_CALL = 2;
	public static final int COMMAND_TYPE_KEEP_ALIVE = 3;
	/**
	 * Last SIP server received in a call operation, kept across messages until a start call hands
	 * it to the incoming-call screen; it stays null until one arrives.
	 */
	static String sipServer;

	
	/**
	 * Only ct values 1 and 2 reach processCommand; keep-alive (3) and any other value fall through
	 * the switch. A missing ct does nothing, and malformed JSON is only logged. phoneNumber
	 * becomes processCommand's registrationId.
	 */
	public static void ProcessMessageCommand(String message,Context context, String phoneNumber)
	{
		Log.i("ProcessMessageCommand", message);
		try {
			JSONObject json = new JSONObject(message);
			
			if(!json.isNull("ct"))
			{
				int commandType = json.getInt("ct");
				switch(commandType)
				{
				case COMMAND_TYPE_CHAT:
				case COMMAND_TYPE_CALL:
					processCommand( json,context,phoneNumber);
					break;
				}
				
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Once sts is present, in, act and frm are required; if any is missing, the JSONException is
	 * caught and nothing is shown. pn is optional and stays null when absent. The status is shown
	 * on the UI thread, and only when a ChatActivity is in front.
	 */
	public static void ProcessOnlineStatus(String message,Context context, String phoneNumber)
	{
		Log.i("ProcessMessageCommand", message);
		try {
			JSONObject json = new JSONObject(message);
			boolean actualStatsu;
			boolean serverStatus;
			
			if(!json.isNull("sts"))
			{
				String statsu = json.getString("sts");
				serverStatus = json.getBoolean("in");
				actualStatsu = json.getBoolean("act");
				String from = json.getString("frm");
				String pn =null;
				if(json.has("pn"))
					 pn = json.getString("pn");
				if((from!=null)&&(statsu!=null))
				{
					final String statusOnline =statsu;
					final String pn1=pn;
					final FragmentActivity currentActivity =
							 ((MyApp) context.getApplicationContext()).getCurrentActivity();
					final String frm=from;
					 if (currentActivity instanceof  ChatActivity)
					 {
							currentActivity.runOnUiThread(new Runnable() {
								public void run() {
						    	 // Takes the first fragment in the manager's list as the
						    	 // ChatFragment, with an unchecked cast.
						    	 ChatFragment content=((ChatFragment)(currentActivity.getSupportFragmentManager().getFragments().get(0)));
						    	 content.ShowStatusOnLine(statusOnline,serverStatus,actualStatsu,frm,pn1);
								}
						    	 });
					 }
				}
	    		
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * pl holds either newNotification (any case) or a JSON string whose keys are tested in order,
	 * so only the first present key is handled. The joined and left events run on the calling
	 * thread; the offline event is posted to the UI thread.
	 */
	private static void processCommand(JSONObject json,final Context context,final String registrationId) throws JSONException
	{
		String payload=null;
		payload = json.getString("pl");
		if(payload.equalsIgnoreCase("newNotification"))
		{
			if (context == null)
				Log.i("context","null");
			new StartNotificationService(context);
		}
		else
		{
			
			JSONObject callPayload = new JSONObject(payload);
			
			if(!callPayload.isNull("ns2.ParticipantJoined"))
			{
				// The event is used only if a ChatActivity with a CallingFragment is in front;
				// otherwise it is dropped.
				String participant = callPayload.getJSONObject("ns2.ParticipantJoined").getString("participant");
				Log.i("processCallMessage",participant);
				FragmentActivity currentActivity =
						 ((MyApp) context.getApplicationContext()).getCurrentActivity();
				if (currentActivity instanceof  ChatActivity)
				{
					CallingFragment callingFragment=((ChatActivity)currentActivity).getCallingFragment();
					if (callingFragment !=null)
					{
						callingFragment.addParticipant(participant,registrationId);
					}
				}
			}
			else if(!callPayload.isNull("ns2.ParticipantLeft"))
			{
				String participant = callPayload.getJSONObject("ns2.ParticipantLeft").getString("participant");
				Log.i("processCallMessage",participant);
				FragmentActivity currentActivity =
						 ((MyApp) context.getApplicationContext()).getCurrentActivity();
				
				if (currentActivity instanceof  ChatActivity)
				{
					CallingFragment callingFragment=((ChatActivity)currentActivity).getCallingFragment();
					if (callingFragment !=null)
					{
						callingFragment.removeParticipant(participant);
					}
				}
					
				
			}
			else if(!callPayload.isNull("ns2.VoipCallOperation"))
			{
				new StartNotificationService(context);
			}
			else if(!callPayload.isNull("ns2.OffLineClient"))
			{
				JSONObject offLineClient = callPayload.getJSONObject("ns2.OffLineClient");
				// The conferenceId is only logged; the fragment is told about the offline client
				// by phone number.
				String participant = offLineClient.getString("conferenceId");
				final String phoneNumber = offLineClient.getString("phoneNumber");
				
				Log.i("processCallMessage",participant);
				FragmentActivity currentActivity =
						 ((MyApp) context.getApplicationContext()).getCurrentActivity();
				
				if (currentActivity instanceof  ChatActivity)
				{
					 final CallingFragment  callingFragment=((ChatActivity)currentActivity).getCallingFragment();
					if (callingFragment !=null)
					{
						((ChatActivity)currentActivity).runOnUiThread(new Runnable() {
							public void run() {
								callingFragment.offlineClient(context,phoneNumber);
							}
					    	 });
					}
				}
					
				
			}
			
		}
		
	}
	/**
	 * Looks up the live-location room by key and, if its stored local message information has
	 * running equal to 1, sends one location update to its subdomain. An unknown key returns
	 * quietly, and the callback ignores the outcome.
	 */
	public static void sendLiveLocation(Context context, String key)
	{
		try {
			ChatRoomBean chatRoomBean=ChatRoomDAO.getLiveLocationByKey(key,context);
			if (chatRoomBean ==null)
				return;
			
			JSONObject message = new JSONObject(chatRoomBean.getLocalMessageInformation());
			int isRuning = message.getInt("running");
			if (isRuning ==1)
			{
				UpdateSharedLocation impl = new UpdateSharedLocation(context);
				impl.setDelegate(new UpdateSharedLocation.CallBackDelegate() {
					
					@Override
					public void PostExecute(boolean sucess) {
					}
				});
				impl.updateSharedLocation(message.getString("subdomain"),key);		
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	 /**
	  * singleCallInfo is the room MyApp currently claims. Hangup and make act on a matching room,
	  * while start acts only on a different or unclaimed one. For example, with room A claimed, a
	  * repeated start for A is ignored and a start for B may ring.
	  */
	 public static void notificationVoipCallOperation(JSONObject json,Context context,String registrationId,boolean isRunning,int lastKeepAlive,JSONArray jsonArray) throws JSONException {
		 final Context currentConectext= context;
		 
		 String operation = json.getString("operation");
		 String caller = json.getString("caller");
		 String callee = (!json.isNull("callee")) ? json.getString("callee") : null;

		final FragmentActivity currentActivity =((MyApp) context.getApplicationContext()).getCurrentActivity();
		
		final  String  conferenceRoomId = json.getString("conferenceRoomId");		
		String singleCallInfo = MyApp.getConferenceRoomId();
		
		// The shared sipServer is overwritten only when the field is present, so an earlier value
		// survives otherwise.
		if( !json.isNull("sipServer"))
			 sipServer = json.getString("sipServer");		
			
		if(operation.equalsIgnoreCase("hangup"))
		{

			if (currentActivity instanceof  ChatActivity)
			{
				// While a chat is in front, a hangup for any room other than the claimed one is
				// ignored.
				if((singleCallInfo!=null)&&(singleCallInfo.equalsIgnoreCase(conferenceRoomId)))
				{
					ChatActivity chatActivity = (ChatActivity)currentActivity;
						final CallingFragment  callingFragment=chatActivity.getCallingFragment();
						
						if (callingFragment !=null)
						{
						    chatActivity.runOnUiThread(new Runnable() {
								public void run() 
						    	{
									// The caller is removed first, and the call is torn down only
									// when no participants remain, counting the main one. For
									// example, a three-way call losing one member keeps a count
									// above zero and returns early.
									callingFragment.removeContact(caller,(ChatActivity)currentActivity);					
							
									int numberOfParticipants=callingFragment.getNumberOfParticipantsWithMain();
								
									if(numberOfParticipants >0)
									{return;}
									
									SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(currentConectext);
									sharedPresistanceStore.setCallStatusFormSipService(false);
									Intent intent= new Intent();
									intent.setAction(IncomingCallActivity.HANGUP_BROADCAST);
									currentConectext.sendBroadcast(intent);
									
									// The claimed room is re-read on the UI thread; resetting it
									// to an empty string before Hangup stops later messages for
									// this room from matching.
									String conferenceId = MyApp.getConferenceRoomId();
									if(conferenceRoomId.equalsIgnoreCase(conferenceId))
									{
										MyApp.setConferenceRoomId("");
										callingFragment.Hangup(false,true,currentConectext,caller);
									}
								}
							});
							
						
						}
						
						else
						{
						// Without a calling fragment, the SIP call flag is still cleared and the
						// hangup broadcast still sent.
						SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context);
						sharedPresistanceStore.setCallStatusFormSipService(false);
						 
						 Intent intent= new Intent();
						 intent.setAction(IncomingCallActivity.HANGUP_BROADCAST);
						 context.sendBroadcast(intent);
						}
				}	 
			}
			 else if ((currentActivity instanceof  IncomingCallActivity)&&(singleCallInfo!=null)&&(singleCallInfo.equalsIgnoreCase(conferenceRoomId)))
			{
				((IncomingCallActivity)currentActivity).CallHangedUp(new Intent(),currentActivity);
			}
		 } 
		 if(operation.equalsIgnoreCase("busy")) 
			{
			 // && binds tighter than ||, so this reads as: no room claimed or the claimed room
			 // matches, and a ChatActivity in front.
			 if(((singleCallInfo==null)||(singleCallInfo!=null)&&(singleCallInfo.equalsIgnoreCase(conferenceRoomId))) && (currentActivity instanceof  ChatActivity))
			 {
				((MyApp) context.getApplicationContext()).getTonePlayer().stop();
				((MyApp) context.getApplicationContext()).getTonePlayer().startPlay(2);
			 }
			}
		 
		 if(operation.equalsIgnoreCase("start") )
		{
			int callType = json.getInt("callType");
			
			if((singleCallInfo==null)||(singleCallInfo!=null)&&(!singleCallInfo.equalsIgnoreCase(conferenceRoomId)))
			{
				// lastState is the state of the regular phone line. When it is idle, the call
				// rings at once if isRunning is true, or after ValidateAndStartCall if not. A busy
				// line answers busy and shows a missed call.
				if ((TelephonyReceiver.lastState==TelephonyManager.CALL_STATE_IDLE))
				{
						// The room is claimed in StartCall only when the incoming call is shown.
						if(isRunning)
						{ 
							StartCall(context, conferenceRoomId, caller, callee, registrationId, callType);
						}
						else
						{
							ValidateAndStartCall(context, conferenceRoomId, caller,
									callee, registrationId, callType, lastKeepAlive, jsonArray);
						}
				}
				else
				{
					// phone is busy with a GSM call
					SendBusyVoipCall(context, conferenceRoomId, caller);
					NotificationsProcess.displayMissedCallNotification(context,
							CachedContactsDAO.getCachedContactByNormailizedPhone(caller,AnasSQLiteHelper.getAnasSql(context)));
				}
			}
		}
		 // Acts only if the front ChatActivity is already in the calling state and the room equals
		 // the one MyApp claims when re-read below.
		 if(operation.equalsIgnoreCase("make")&&((singleCallInfo==null)||(singleCallInfo!=null)&&(singleCallInfo.equalsIgnoreCase(conferenceRoomId))))
		{
			if (currentActivity instanceof  ChatActivity)
			{
				ChatActivity chatActivity = (ChatActivity)currentActivity;
				ChatFragment content=chatActivity.getChatFragment();
				 
				boolean callingState = false;
				if(content != null){
				     callingState=content.getCallingState();
				}
				if (callingState)
				{
					final CallingFragment  callingFragment=chatActivity.getCallingFragment();
					if (callingFragment !=null)
					{
						String conferenceId = MyApp.getConferenceRoomId();
						
						if(conferenceRoomId.equalsIgnoreCase(conferenceId))
						{
							chatActivity.runOnUiThread(new Runnable() {
								public void run() {
									// The timer and key frame start on the UI thread, while
									// setParticipantOn and CallStarted run on the calling thread.
									callingFragment.callTimerAndSendKeyFrame((Activity)currentActivity);
								}
								});
						
							if(callee!=null)
							{
								callingFragment.setParticipantOn(callee,chatActivity);
							}
							if(content!=null)
							content.CallStarted();
						}
					}
				}
			}
		}
	}

	 static void SendBusyVoipCall(Context context,String conferenceRoomId, String caller)
	 {
		 SendBusyVoipCall impl = new SendBusyVoipCall(context);
			impl.setDelegate(new SendStartVoipCall.SendStartVoipCallDelegate() {

				@Override
				public void PostExecute(boolean sucess) {
				}
			});
		impl.SendBusyVoipCallequest(context, conferenceRoomId, caller);
			
	}
	
	/**
	 * Scans queued messages for a hangup of the same room, parsing each body's
	 * ns2.VoipCallOperation. Entries that fail to parse are logged and skipped. Returns false at
	 * the first matching hangup, and true for a null or empty array. For example, entries [start
	 * A, hangup A] with room A give false.
	 */
	static boolean NoHangupAfterStartVoip(String conferenceRoomId,JSONArray jsonArray)
	{
		if (jsonArray == null)
			return true;
		for(int index=0; index < jsonArray.length(); index++) {
			try {
				JSONObject jsonObject =jsonArray.getJSONObject(index);
				
				JSONObject body = new JSONObject(jsonObject.getString("body"));
				JSONObject callPayload = new JSONObject(body.getString("ns2.VoipCallOperation"));
				String operation = callPayload.getString("operation");
				String conferenceRoomId2 = callPayload.getString("conferenceRoomId");
				
				if(operation.equalsIgnoreCase("hangup"))
				{
					if(conferenceRoomId.equalsIgnoreCase(conferenceRoomId2))
					{
						return false;
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	private static void ValidateAndStartCall(Context context, String conferenceRoomId,
			String caller, String callee, String registrationId,
			int callType, int lastKeepAlive,JSONArray jsonArray) {
		 //ValidateCall
		Log.i("Push Service","Validate Call");
		 // The call rings only if lastKeepAlive is below 30 and no hangup for the room is queued.
		 // For example, lastKeepAlive 45 instead records the caller in missedCalls with 1.
		 if (( lastKeepAlive <30)&&(NoHangupAfterStartVoip(conferenceRoomId,jsonArray)))
		 {
			 StartCall( context, conferenceRoomId, caller, callee, registrationId, callType);	
			 Log.i("Push Service","Validate Call: Valid Call");
		 }
		 else
		 {
			 Log.i("Push Service","**** Validate Call: InValid Call*****");
				NotificationsProcess.missedCalls.put(caller, 1);
		 }
			 
		 
	}

	private static void StartCall(Context context, String conferenceRoomId,
			String caller, String callee, String registrationId, int callType) {
		Log.i("Push Service","Received Start Call Command");
		// Rings only when the callee equals this device's registration id, ignoring case;
		// otherwise it only logs.
		if(callee.equalsIgnoreCase(registrationId))
		{
			boolean callingState = false;
			FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
			if (currentActivity instanceof ChatActivity)
			{
				ChatFragment content = ((ChatActivity) currentActivity).getChatFragment();
				if (content!=null)
					callingState= content.getCallingState();
				
			}
			Log.i("processCallMessage", "" + callingState);
			// incoming Call
			if (!callingState)
			{	
				Log.i("processCallMessage", "startIncomingCall");
				// The room is claimed before the screen opens, so later hangup, busy and make
				// messages for it match singleCallInfo.
				MyApp.setConferenceRoomId(conferenceRoomId);
				PushCommandProcess.startIncomingCall(context, caller, sipServer, conferenceRoomId, callType);
			}
			// reject call
			else
			{
				PushCommandProcess.SendBusyVoipCall(context, conferenceRoomId, caller);
				NotificationsProcess.displayMissedCallNotification(context,
						CachedContactsDAO.getCachedContactByNormailizedPhone(caller,AnasSQLiteHelper.getAnasSql(context)));
			}
		}
		else
			Log.i("Push Service","Received Start Call Command: Invalid Phone Number:"+registrationId+":"+callee);
	}
	 /**
	  * The parameter named callee receives the caller, and isVideoCall carries callType.
	  * FLAG_ACTIVITY_NEW_TASK is needed because context may be a service rather than an activity.
	  * In the foreground the incoming-call screen opens directly; otherwise DrawerLayoutContainer
	  * gets the same extras. Each launch gets a fresh random RequestId.
	  */
	 private static void startIncomingCall(Context context,String callee,String sipServer,String conferenceRoom,int isVideoCall)
	 {
		 String requestId = UUID.randomUUID().toString();
		 Intent intent = new Intent();
		 intent.putExtra("RequestId",requestId);
		 intent.putExtra("CALLEE_URL",callee);
		 intent.putExtra("SIP_SERVER",sipServer);
		 intent.putExtra("CONFERENCE_ROOM",conferenceRoom);
		 intent.putExtra("START_FROM_SERVICE","Y");
		 intent.addCategory( Intent.CATEGORY_LAUNCHER );
		 intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		 intent.putExtra("videoCall", isVideoCall);
		   // start your activity here
		 if(MyApp.isMyAppRunningInForground(context,false))
			 intent.setClass(context,IncomingCallActivity.class);
		 else
		 {
			 intent.setClass(context,DrawerLayoutContainer.class);
		 }
		 context.startActivity(intent); 
			 
	 }

}
