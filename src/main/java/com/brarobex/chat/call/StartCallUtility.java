/*
 * Starts a voice or video call from a chat screen, either as a free call through a reserved
 * conference room or as an outgoing call to a phone number. For free calls, StartCall asks the
 * server to reserve a room; when the reply arrives, it fills in the participants, builds a SIP URI
 * from the reply's roomId and sipServer, and passes that URI to StartCallImmedialy. Outgoing calls
 * build the URI from the phone number straight away. MakeNewCall marks the chat fragment as being
 * in call setup and then does one of two things: if the SIP service is bound, it sends the call
 * through ProcessEnquedCall; if not, it keeps the callee in the callee field. RegisterSipBroadCast
 * listens for SIP responses, and each registration takes the next higher priority.
 */
package com.brarobex.chat.call;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.As7ab.R;
import com.EvtaLia.SipBroadcastReceiver;
import com.EvtaLia.SipService;
import com.EvtaLia.SipServiceConnection;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ParentChatActivity;
import com.model.CachedContactsBean;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.ReserveConferenceRoom;
import com.util.serverconnections.SendStartVoipCall;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartCallUtility {

	public SipServiceConnection sipServiceConnection;
	private CachedContactsBean contactToChatWith;
	private String callee;
	private boolean isGroup;
	/**
	 * StartCall handles only these two call types; with any other callType it does nothing past
	 * the online check.
	 */
	public static final int CALL_TYPE_FREE = 1;
	public static final int CALL_TYPE_OUT = 2;
	private int callType;
	private ParentChatActivity chatActivity;
	private ChatFragment chatFragment;
	private String roomId;
	/**
	 * Set by the constructor and overwritten on every StartCall; it is passed to the call layout
	 * and into the SIP intent.
	 */
	private int videoCall = 0;
	/**
	 * Static, so it is shared by every instance; each RegisterSipBroadCast replaces it, and
	 * getCallActivity returns the latest one.
	 */
	static CallActivity callActivity;

	int DELAYED_CALL_TIMEOUT = 15000;
	/**
	 * While this is true, StartCallImmedialy skips MakeNewCall; StartCall resets it to false each
	 * time.
	 */
	boolean callStartedFromTimer = false;
	/**
	 * Only assigned for free calls; for outgoing calls it stays null.
	 */
	private ParentChatActivity mChatActivity;

	public int getVideoCall() {
		return videoCall;
	}

	public void setChatFragment(ChatFragment chatFragment) {
		this.chatFragment = chatFragment;
	}

	public String getCallee() {
		return callee;
	}

	/**
	 * The layout returned by showCallLayout; the reservation callback reads it later to add
	 * participants and to reach its activity.
	 */
	CallingFragment callingFragment;

	/**
	 * The connection receives this utility as well as the activity.
	 */
	public StartCallUtility(ChatFragment chatFragment, ParentChatActivity chatActivity, CachedContactsBean contactToChatWith, int callType, int videoCall) {
		this.videoCall = videoCall;
		this.chatActivity = chatActivity;
		this.chatFragment = chatFragment;
		this.contactToChatWith = contactToChatWith;
		this.callType = callType;
		sipServiceConnection = new SipServiceConnection(chatActivity, this);
		if(callType == CALL_TYPE_FREE){
			mChatActivity =  chatActivity;
		}
	}

	public void StartCall(boolean isGroup, final int videoCall) {
		this.videoCall =videoCall;
		// Online check comes first; when offline, only the connection error dialog is shown.
		if (((MyApp) chatActivity.getApplicationContext()).isOnline(chatActivity)) {
			this.isGroup = isGroup;
			callStartedFromTimer = false;
			if (callType == CALL_TYPE_FREE) {
					callingFragment = chatFragment.showCallLayout(callType, videoCall);
				// A fresh id is stored as the app's active call id and sent with the reservation;
				// the callback compares the two to detect that a newer call has replaced this one.
				String uuid = UUID.randomUUID().toString();
				((MyApp) chatActivity.getApplicationContext()).setActiveCallId(uuid);
				final ReserveConferenceRoom reserveConferenceRoome = new ReserveConferenceRoom(chatActivity);
				reserveConferenceRoome.setDelegate(new ReserveConferenceRoom.ReserveConferenceRoomDelegate() {

					@Override
					public void PostExecute(String result, String callingActiviyId) {
						String activeCallId = ((MyApp) chatActivity.getApplicationContext()).getActiveCallId();
						// The result is abandoned on a null reply, on a reply ending in "Error",
						// or when the active call id no longer matches. The call UI is torn down
						// and the ids cleared only if the fragment is still in calling state and a
						// calling fragment exists.
						if (result == null || result.endsWith("Error") || activeCallId != reserveConferenceRoome.getCallId()) {
							if (chatFragment.getCallingState() && chatActivity.getCallingFragment() != null) {
								chatFragment.UpdateChatUIAfterhangup(false);
								chatActivity.flipFragment(0, videoCall);
								chatActivity.removeCallingFragment();
								((MyApp) chatActivity.getApplicationContext()).setActiveCallId("");
								MyApp.setConferenceRoomId("");


							}
						} else {
							// Participants are added before the call is placed.
							getParticipantsFromReserve(result, callingFragment);

							// The callee activity is reached by casting the calling fragment's
							// activity to ChatActivity; if the fragment or its activity is gone,
							// no call is placed.
							if (callingFragment != null)
								if ((ChatActivity) callingFragment.getActivity() != null)
									try {
										// This is null if the reply lacks roomId or sipServer.
										String callee = createCalleeFromReserve(result);
										StartCallImmedialy(callee, videoCall);
										// roomId was assigned inside createCalleeFromReserve just
										// above.
										MyApp.setConferenceRoomId(roomId);

										// Only in one-to-one chats, the other party is notified
										// through SendStartVoipCall with the room id, the
										// contact's number and the video flag; the result is
										// ignored.
										if (!(((ChatActivity)callingFragment.getActivity()).getChatFragment().getChatHelper().isGroup())) {
											SendStartVoipCall sendStartVoipCall = new SendStartVoipCall(((ChatActivity)callingFragment.getActivity()));
											sendStartVoipCall.setDelegate(new SendStartVoipCall.SendStartVoipCallDelegate() {
												@Override
												public void PostExecute(boolean result) {
												}
											});
											sendStartVoipCall.SendStartvoipCallequest(((ChatActivity)callingFragment.getActivity()).getChatFragment().getActivity(), MyApp.getConferenceRoomId(), ((ChatActivity)callingFragment.getActivity()).contactToChatWith.getNormalizedPhoneNumber(), videoCall);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
						}
					}
				});

				// isGroup is sent as 1 or 0, together with the call id generated above.
				reserveConferenceRoome
						.ReserveConferenceRoomequest(chatActivity, contactToChatWith.getNormalizedPhoneNumber(), isGroup ? 1 : 0, uuid);
				// While the reservation is pending, the call status flag is set and the tone
				// player is restarted with tone 6.
				new SharedPresistanceStore(chatActivity).setCallStatusFormSipService(true);
				((MyApp) chatActivity.getApplicationContext()).getTonePlayer().stop();
				((MyApp) chatActivity.getApplicationContext()).getTonePlayer().startPlay(6);
			} else if (callType == CALL_TYPE_OUT) {
				callingFragment = chatFragment.showCallLayout(callType, videoCall);
				// Outgoing calls skip the reservation and dial at once.
				String callee = createCallOutCallee(contactToChatWith.getNormalizedPhoneNumber());
				StartCallImmedialy(callee, videoCall);
				((MyApp) chatActivity.getApplicationContext()).getTonePlayer().stop();
			}
		} else {
			((MyApp) chatActivity.getApplicationContext()).displayDialogConnectionError(chatActivity, chatActivity.getResources().getString(R.string.connection_error));
		}
	}

	/**
	 * The "participants" value may be a JSON array or a single value; each entry is added together
	 * with the user's own international number. Example: {"participants":["a","b"]} makes two
	 * addParticipant calls. A missing or null key adds nothing, and parse errors are only printed.
	 */
	private void getParticipantsFromReserve(String result, CallingFragment fragment) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (!jsonObject.isNull("participants")) {
				Object participantsObject = jsonObject.get("participants");
				if (participantsObject instanceof JSONArray) {
					JSONArray participants = (JSONArray) participantsObject;
					for (int i = 0; i < participants.length(); i++) {
						fragment.addParticipant(participants.getString(i), new PresistanceStore(chatActivity).getInternationalPhoneNumber());
					}
				} else {
					fragment.addParticipant(participantsObject.toString(), new PresistanceStore(chatActivity).getInternationalPhoneNumber());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: {"roomId":"r1","sipServer":"host1"} gives "sip:r1@host1" and stores r1 in the field
	 * and in the chat fragment. If sipServer is missing, roomId is already updated but the method
	 * returns null.
	 */
	private String createCalleeFromReserve(String result) {
		String callee = null;
		try {
			JSONObject jsonObject = new JSONObject(result);
			roomId = jsonObject.getString("roomId");
			chatFragment.setConferenceRoomId(roomId);
			String sipServer = jsonObject.getString("sipServer");
			callee = "sip:" + roomId + "@" + sipServer;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return callee;
	}

	/**
	 * A leading '+' is dropped: "+4412" becomes "sip:4412", while "4412" stays "sip:4412".
	 * phoneNumber must be non-empty, since charAt(0) throws on an empty string.
	 */
	private String createCallOutCallee(String phoneNumber) {
		PresistanceStore presistanceStore = new PresistanceStore(chatActivity);
		presistanceStore.getSipOpeartorDomain();
		String callee = null;
		if (phoneNumber.charAt(0) == '+') {
			callee = "sip:" + phoneNumber.substring(1, phoneNumber.length());
		} else {
			callee = "sip:" + phoneNumber;
		}
		return callee;
	}

	public void SetCallee(String callee) {
		this.callee = callee;
	}

	/**
	 * The online state is checked again because this can run later, from the reservation callback;
	 * when offline, the error is shown and the tone stopped.
	 */
	public void StartCallImmedialy(String callee, int videoCall) {
		if (((MyApp) chatActivity.getApplicationContext()).isOnline(chatActivity)) {
			if (!callStartedFromTimer) {
				MakeNewCall(callee, videoCall);
			}
		} else {
			((MyApp) chatActivity.getApplicationContext()).displayDialogConnectionError(chatActivity, chatActivity.getResources().getString(R.string.connection_error));
			((MyApp) chatActivity.getApplicationContext()).getTonePlayer().stop();
		}
	}

	/**
	 * If the service is not bound yet, the callee is only stored; callInSetupPhase stays true so
	 * that a later ProcessEnquedCall can still send it.
	 */
	public void MakeNewCall(String callee, int videoCall) {
		chatFragment.callInSetupPhase = true;
		chatFragment.callSaved = false;
		if (sipServiceConnection.getService() != null) {
			ProcessEnquedCall(callee, videoCall);
		} else {
			this.callee = callee;
		}

	}

	/**
	 * Sends at most once per setup: the flag is cleared before sending, so a second call does
	 * nothing. A RemoteException tears the call UI down and shows the connection error; the flag
	 * stays cleared.
	 */
	public void ProcessEnquedCall(String callee, int videoCall) {
		if (chatFragment.callInSetupPhase) {
			try {
				chatFragment.callInSetupPhase = false;
				// The message carries the intent as its obj: command type 0, the RECALL flag, the
				// video flag, the callee URI and the transport.
				Message msg = Message.obtain(null, 0);
				Intent data = new Intent(chatActivity.getBaseContext(), SipService.class);
				data.putExtra("SIP_COMMAND_TYPE", 0);
				data.putExtra("RECALL", true);
				data.putExtra("videoCall", videoCall);
				Log.i("Chat Activity", "Make Call from chat activity to " + callee);
				data.putExtra("CALLEE_URL", callee);
				// Transport 1 for free calls, 0 for outgoing calls.
				if (callType == CALL_TYPE_FREE) {
					data.putExtra("TRANSPORT_PROTOCOL", 1);
				} else {
					data.putExtra("TRANSPORT_PROTOCOL", 0);
				}
				msg.obj = data;
				sipServiceConnection.getService().send(msg);
			} catch (RemoteException e) {
				Log.e("Chat Activity", "Make Call failed", e);
				((MyApp) chatActivity.getApplicationContext()).getTonePlayer().stop();
				// The call UI is torn down only if a calling fragment is present; the dialog is
				// shown either way.
				if (chatActivity.getCallingFragment() != null) {
					chatFragment.UpdateChatUIAfterhangup(false);
					chatActivity.flipFragment(0, videoCall);
					chatActivity.removeCallingFragment();
				}
				((MyApp) chatActivity.getApplicationContext()).displayDialogConnectionError(chatActivity, chatActivity.getResources().getString(R.string.connection_error));
			}
		}

	}

	public static CallActivity getCallActivity() {
		return callActivity;
	}

	public SipBroadcastReceiver sipBroadcastReceiver;

	/**
	 * Each call creates a new CallActivity and receiver. The receiver is registered with the app's
	 * current counter, and the counter is then raised by one. Example: counter 5 registers at
	 * priority 5 and leaves 6 for the next one.
	 */
	public void RegisterSipBroadCast() {
		 callActivity = new CallActivity(chatActivity,chatActivity,null);
		sipBroadcastReceiver = new SipBroadcastReceiver(callActivity);
		// Subscribe for sip response broadcast
		IntentFilter sipIntentRes = new IntentFilter("SIP_RESPONSE");
		int priority = ((MyApp) chatActivity.getApplicationContext()).getSipBroadcastPriorityReceiver();
		sipIntentRes.setPriority(priority);
		((MyApp) chatActivity.getApplicationContext()).setSipBroadcastPriorityReceiver(priority + 1);
		chatActivity.registerReceiver(sipBroadcastReceiver, sipIntentRes);
	}

	public void CancelTimer() {

	}

}
