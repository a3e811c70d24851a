/*
 * Models one pjsua2 call that enters SipService.ActiveCalls on creation and leaves it on
 * disconnect. State changes go first to SipObserver, and then a disconnected call frees its native
 * object. Media changes link active audio between the sound devices and the call, and create video
 * window and preview objects.
 */
package com.EvtaLia;

import android.util.Log;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCall extends Call {
	
	public static int CONNECTED = 1;
	public static int DISCONNECTED = 0;
	/**
	 * Static, so one value is shared by every SipCall, and onCallMediaState skips all media setup
	 * while it equals DISCONNECTED.
	 */
	public static int status = CONNECTED;
	
	public VideoPreview vidPrev;
	public VideoWindow vidWin;
	int activeCallsIndex;

	SipCall(SipAccount acc, int call_id) 
	{
		super(acc, call_id);
		// The key is the first unused key from the map size upward at construction. onCallState
		// removes the entry under this same key on disconnect.
		activeCallsIndex = SipService.ActiveCalls.size();
		while (SipService.ActiveCalls.get(activeCallsIndex) != null) activeCallsIndex++;
		SipService.ActiveCalls.put(activeCallsIndex, this);
	}

	@Override
	public void onCallState(OnCallStateParam prm) 
	{
		Log.i("Call","************************        Call State changed  *****************");
		// Notifying before delete() matters because notifyCallState calls getInfo() on this call,
		// which needs the native object still present.
		SipObserver.notifyCallState(this);
		try 
		{
			CallInfo ci = getInfo();
			if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) 
			{
				Log.i("Call","************************        Call Disconnected  *****************");
				// If getInfo or delete throws, the exception is swallowed and the ActiveCalls
				// entry stays in place.
				delete();
				SipService.ActiveCalls.remove(Integer.valueOf(activeCallsIndex));
			}
		} catch (Exception e) 
		{
		}
	}

	@Override
	public void onCallMediaState(OnCallMediaStateParam prm) 
	{
		Log.i("Call","******************** Call Medisa State changed   *************************");
		CallInfo ci;
		try 
		{
			ci = getInfo();
		} 
		catch (Exception e) 
		{
			return;
		}
		if(status==DISCONNECTED)
		{
			Log.i("Call", "Call Medisa State Disconnected");
			return;
		}
		CallMediaInfoVector cmiv = ci.getMedia();

		for (int i = 0; i < cmiv.size(); i++) 
		{
			CallMediaInfo cmi = cmiv.get(i);
			// Audio is connected both when active and when the remote side holds it. Each media
			// index is checked on its own.
			if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
					&& (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) 
			{
				Media m = getMedia(i);
				AudioMedia am = AudioMedia.typecastFromMedia(m);

				// connect ports
				try 
				{
					Log.i("Call", "Connect Call Media");
					// Creates two one-way links, microphone capture into the call and the call
					// into the speaker. adjustRxLevel(5) then scales received audio fivefold,
					// where 1 leaves it unchanged.
					SipObserver.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
					am.startTransmit(SipObserver.ep.audDevManager().getPlaybackDevMedia());
					am.adjustRxLevel(5);
				} catch (Exception e) {
					Log.e("Call", "Connect Call Media failed", e);
				}
			} 
			else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) 
			{
				// The incoming window id comes from the media info. The H264 encoder settings are
				// reapplied after the preview is made, and any failure is only printed.
				vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
				try 
				{
					vidPrev = new VideoPreview(cmi.getVideoCapDev());
					SipObserver.SetVideoEncoderParameters();
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
}
