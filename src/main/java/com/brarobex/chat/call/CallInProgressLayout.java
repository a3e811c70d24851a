/*
 * Inflates the in-call control view and wires its hangup, speaker and microphone buttons to the
 * system AudioManager and the SIP service. The speaker and mic states live in two boolean fields
 * that each tap flips and then pushes to AudioManager, and resetView returns both to off. Hangup
 * sends a command message through the chat fragment's SIP service connection, then tears down the
 * calling UI and clears the stored call identifiers.
 */
package com.brarobex.chat.call;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.As7ab.R;
import com.EvtaLia.SipService;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.util.MyApp;

/**
 * In-call controls layout: hangup, speaker and microphone buttons
 */
public class CallInProgressLayout {
    /**
     * True means the microphone is muted, because this value is passed straight to
     * setMicrophoneMute; the green mic icon shows the muted state.
     */
    boolean isMicOn;
    boolean isSpeakerOn;
    ChatFragment chatActivity;
    ImageView speakerActionButton;
    ImageView micActionButton;
    private View mView;

    /**
     * The fragment must already be attached to an activity, since getActivity supplies the
     * inflater and AudioManager. Building the speaker and mic listeners here also forces
     * speakerphone off and the mic unmuted at once.
     */
    public CallInProgressLayout(ChatFragment chatActivity) {
        this.chatActivity = chatActivity;
        LayoutInflater mInflater = LayoutInflater.from(chatActivity.getActivity());
        mView = mInflater.inflate(R.layout.call_in_progress_layout, null);

        ImageView hangupActionButton = (ImageView) mView.findViewById(R.id.action_hangup);
        hangupActionButton.setOnClickListener(new HangupClickListener());

        speakerActionButton = (ImageView) mView.findViewById(R.id.action_speaker);
        speakerActionButton.setOnClickListener(new SpeakerClickListener());

        micActionButton = (ImageView) mView.findViewById(R.id.action_microphone);
        micActionButton.setOnClickListener(new MicClickListener());
    }

    public View getView() {
        return mView;
    }

    /**
     * Sets both flags back to false, applies them to AudioManager (speaker off, mic unmuted) and
     * restores the default icons, so the next first tap turns the feature on.
     */
    public void resetView() {
        isMicOn = false;
        ((AudioManager) chatActivity.getActivity().getApplication().getSystemService(chatActivity.getActivity().getApplication().AUDIO_SERVICE)).setMicrophoneMute(isMicOn);
        isSpeakerOn = false;
        ((AudioManager) chatActivity.getActivity().getApplication().getSystemService(chatActivity.getActivity().getApplication().AUDIO_SERVICE)).setSpeakerphoneOn(isSpeakerOn);

        micActionButton.setImageResource(R.drawable.buttons_mic);
        speakerActionButton.setImageResource(R.drawable.buttons_speaker);
    }

    /**
     * setChatFinish is passed on to UpdateChatUIAfterhangup; the hangup button always passes true.
     */
    public void Hangup(boolean setChatFinish) {
        try {
            Log.i("Chat Dialog", "Hangup call");
            Intent send = new Intent(chatActivity.getActivity().getBaseContext(), SipService.class);
            // 1 is the hangup command type
            send.putExtra("SIP_COMMAND_TYPE", 1);
            // The message uses what 1, and its obj carries the Intent so the service can read
            // SIP_COMMAND_TYPE from it.
            Message msg = Message.obtain(null, 1);
            msg.obj = send;

            // If the service is not bound, the command is only logged and dropped, but the UI
            // teardown below still runs.
            if (chatActivity.getStartCallUtility().sipServiceConnection.getService() != null)
                chatActivity.getStartCallUtility().sipServiceConnection.getService().send(msg);
            else
                Log.i("ServiceConnection", "Sip Service Disconnected, we can not find the connection");

        } catch (RemoteException e) {
            Log.e("Chat Dialog", "Failed to send hangup command to Sip Service", e);
        }
        // Runs whether the send succeeded, was skipped or threw a RemoteException, because the
        // catch only logs the error.
        chatActivity.UpdateChatUIAfterhangup(setChatFinish);
        ((ChatActivity) chatActivity.getActivity()).flipFragment(0, 0);
        ((ChatActivity) chatActivity.getActivity()).removeCallingFragment();
        ((MyApp) chatActivity.getActivity().getApplicationContext()).setActiveCallId("");
        // Together with the line above, both the active call id and the static conference room id
        // are reset to empty strings.
        MyApp.setConferenceRoomId("");
    }
    private class HangupClickListener implements View.OnClickListener {

        public HangupClickListener() {
        }

        @Override
        public void onClick(View view) {
            Hangup(true);
        }
    }

    private class SpeakerClickListener implements View.OnClickListener {
        public SpeakerClickListener() {
            isSpeakerOn = false;
            ((AudioManager) chatActivity.getActivity().getApplication().getSystemService(chatActivity.getActivity().getApplication().AUDIO_SERVICE)).setSpeakerphoneOn(isSpeakerOn);
        }

        @Override
        public void onClick(View view) {
            // Starting from false, the first tap turns the speakerphone on and shows the green
            // icon; the second turns it off again.
            isSpeakerOn = !isSpeakerOn;
            if (!isSpeakerOn) {
                Log.i("Chat Dialog", "Set Speaker to Off");
                speakerActionButton.setImageResource(R.drawable.buttons_speaker);
            } else {
                Log.i("Chat Dialog", "Set Speaker to ON");
                speakerActionButton.setImageResource(R.drawable.buttons_speaker_green);
            }
            ((AudioManager) chatActivity.getActivity().getApplication().getSystemService(chatActivity.getActivity().getApplication().AUDIO_SERVICE)).setSpeakerphoneOn(isSpeakerOn);
        }
    }

    private class MicClickListener implements View.OnClickListener {
        public MicClickListener() {
            isMicOn = false;
            ((AudioManager) chatActivity.getActivity().getApplication().getSystemService(chatActivity.getActivity().getApplication().AUDIO_SERVICE)).setMicrophoneMute(isMicOn);
        }

        @Override
        public void onClick(View view) {
            // Starting from false, the first tap mutes the microphone and shows the green icon;
            // the next tap unmutes it.
            isMicOn = !isMicOn;
            if (!isMicOn) {
                Log.i("Chat Dialog", "Set Speaker to ON");
                micActionButton.setImageResource(R.drawable.buttons_mic);
            } else {
                Log.i("Chat Dialog", "Set Speaker to Off");
                micActionButton.setImageResource(R.drawable.buttons_mic_green);
            }
            ((AudioManager) chatActivity.getActivity().getApplication().getSystemService(chatActivity.getActivity().getApplication().AUDIO_SERVICE)).setMicrophoneMute(isMicOn);
        }
    }
}
