/*
 * Binds a chat list row for an audio message, either sent or received, and drives playback through
 * the shared AudioPlayer instance. The two layout methods pick which controls show from the
 * message status and whether the file is already stored locally, and restore transfer progress
 * from static maps in ChatMessageLayout keyed by message ID. Clicks on the controls either start
 * or cancel a download or upload on a background task, store the new status and restart the chat
 * fragment's loader, or toggle playback. Static fields record the message that is playing and the
 * row views that show its time and progress. A Handler runnable refreshes those views every 100
 * ms, and playAudio stops the previous row's updater before it starts its own.
 */
package com.brarobex.chat.layout;

import anas.chat.client.ProgressHandler;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.As7ab.R;
import com.Mediamanager.AudioPlayer;
import com.brarobex.CreateProfileActivity;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatArrayAdapter;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.model.CachedContactsBean;
import com.dalvetec.PendingMessages;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.Utilities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioChatMessageLayout extends ChatMessageLayout {
    /**
     * Both visibility flags are applied at the end of each layout method, after the normal
     * visibility choices, so false always hides the view for the next bind.
     */
    protected boolean isDateVisible = true;
    protected boolean isStatusVisible = true;
    /**
     * Shared by every row: true while the message in currentMediaId is playing. Layout methods use
     * this pair to tell whether the row being bound is the one playing.
     */
    public static boolean isPlay;
    /**
     * Uri of the file last prepared for playback; Play hands it to AudioPlayer.Create.
     */
    public static Uri data;
    /**
     * Play or pause icon of the row bound to the playing message; playPauseAction resets it to the
     * play icon before pointing it at a new row.
     */
    public static ImageView tv;
    /**
     * Elapsed time text of the playing row. Layout methods set it to null when they rebind a row
     * to a message that is not playing, and UpdateSongTime then skips its update.
     */
    public static TextView tv1;
    /**
     * Progress bar of the playing row, scaled in whole seconds and written by playAudio,
     * UpdateSongTime and setIsPlay.
     */
    public static ProgressBar progress1;
    public static Button playButton;
    /**
     * Empty until playAudio first stores a message ID, so no row counts as playing before that.
     */
    public static String currentMediaId = "";

    public AudioChatMessageLayout() {

    }

    /**
     * This constructor only stores the type values and context; there is no view or holder yet, so
     * it cannot bind a row by itself.
     */
    public AudioChatMessageLayout(Context context, int layoutType, int mediaSubType) {
        this.layoutType = layoutType;
        this.mediaSubType = mediaSubType;
        this.context1 = context;


    }

    public AudioChatMessageLayout(View view, Context context, int layoutType, int mediaSubType, boolean isInner, ChatFragment chatFragment, ChatParentArrayAdapter mParentArrayAdapter, boolean isGroup, boolean generalChatLayout) {
        super(view, context, layoutType, mediaSubType, isInner, chatFragment, mParentArrayAdapter, isGroup, generalChatLayout);
        // The mediaSubType argument is passed to the superclass, but this class's own field is set
        // to 0. The reply-specific branches below then apply only when the field is set some other
        // way, for example by the three-argument constructor.
        this.mediaSubType = 0;
        this.context1 = context;
    }

    int mediaSubType;
    Context context1;
    boolean cancelEnabled;

    /**
     * Returns the clip length in whole seconds, truncated; for example 83500 ms gives 83. Any
     * failure returns 0: an unreadable file, a null path, or a missing duration that makes
     * parseLong throw. The retriever is released in every case.
     */
    long getFileLengthInSeconds(String filePath) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Log.v("time", time);
            long timeInmillisec = Long.parseLong(time);
            return timeInmillisec / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    void refreshRequest() {

        // Restores the transfer bar from the shared maps, defaulting to 0 when no entry exists.
        // For example, with no max entry, setMax(0) shows an empty bar.
        if (ChatMessageLayout.audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()) != null) {
            holder.seekbar.setMax(ChatMessageLayout.audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()));

        } else {
            holder.seekbar.setMax(0);
        }
        if (ChatMessageLayout.audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()) != null) {
            holder.seekbar.setProgress(ChatMessageLayout.audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()));

        } else {
            holder.seekbar.setProgress(0);
        }
    }

    @Override
    public void RecieveMessageLayout(int position, int previousPosition) {
        // Stored on the holder so a recycled row view records which list position it currently
        // shows.
        this.holder.position = position;
        SetChatDate(holder, position, chatRoomBean.getMessageDate());

        boolean isChecked = false;

        // Only the row whose message ID matches currentMediaId while isPlay is true counts as
        // playing; every other row gets a fresh idle state below.
        if (isPlay && currentMediaId.equals(chatRoomBean.getMessageID())) {
            isChecked = true;
        }

        if (!isChecked)
            refreshRequest();
        // Looked up again from the row view, so seekbar1 matches the view currently being bound.
        holder.seekbar1 = (ProgressBar) view.findViewById(R.id.audio_seek1);
        // A message whose sender equals the stored own phone number (compared ignoring case) is
        // drawn as outgoing, even in the receive layout.
        if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber()))
            holder.audioWrapper.setBackgroundResource(R.drawable.msg_out);
        else
            holder.audioWrapper.setBackgroundResource(R.drawable.msg_in);

        // sub type 10 is a reply message
        if (mediaSubType == 10) {
            holder.wrapperUnReadMessages.setVisibility(View.GONE);
            holder.audioWrapper.setBackgroundResource(0);
            if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber()))
                holder.audioWrapper.setBackgroundColor(holder.audioWrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
            else
                holder.audioWrapper.setBackgroundColor(holder.audioWrapper.getResources().getColor(R.color.White));
            // Replies drop the bubble drawable for a flat color and trim padding so the row fits
            // inside the reply container.
            holder.audioWrapper.setPadding(0, 1, 0, 1);
            holder.mainWrapper.setPadding(0, 0, 0, 0);
            float px = 250;
            float px2 = 70;
            float density = this.context1.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.audioWrapper.getLayoutParams();
            // Converts dp to pixels and rounds: at density 2.0, 250 * 2 + 0.5 = 500.5 truncates to
            // 500 px wide, and 70 * 2 + 0.5 gives 140 px high.
            params.width = (int) (px * density + 0.5f);
            params.height = (int) (px2 * density + 0.5f);
            holder.audioWrapper.setLayoutParams(params);

        } else if (isGroup) {
            // Group rows get a larger fixed box, 270 x 85 dp; at density 1.5 this is 405.5 -> 405
            // px by 128 px.
            float px = 270;
            float px2 = 85;
            float density = this.context1.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.audioWrapper.getLayoutParams();
            params.width = (int) (px * density + 0.5f);
            params.height = (int) (px2 * density + 0.5f);
            holder.audioWrapper.setLayoutParams(params);
        }
        holder.statusMedia.setVisibility(View.GONE);
        holder.messageDate.setText(ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true));
        holder.messageDate.setGravity(Gravity.LEFT);
        if (isGroup) {
            if (groupNameModel != null) {
                // An empty display name falls back to the profile name from the message itself;
                // the color is still taken from groupNameModel.
                if (groupNameModel.getDisplayName().length() > 0) {
                    holder.senderName.setText(groupNameModel.getDisplayName());

                } else {
                    holder.senderName.setText(chatRoomBean.getFromProfileName());
                }
                holder.senderName.setTextColor(groupNameModel.getColor());
            } else {
                holder.senderName.setText(chatRoomBean.getFromProfileName());

            }
            holder.senderName.setVisibility(View.VISIBLE);
        } else
            holder.senderName.setVisibility(View.INVISIBLE);

        // Every transfer and playback control is hidden first, so the branches below only have to
        // switch on what the current state needs.
        holder.upload_image.setVisibility(View.GONE);
        holder.seekbar.setVisibility(View.GONE);
        holder.imgCancel.setVisibility(View.GONE);
        holder.audioPlayImage.setVisibility(View.GONE);
        // Three states follow: the file is not stored and the status is not 108 (show the download
        // button); the status is 108 (show cancel and transfer progress); otherwise the file is
        // ready (show the play button).
        if (!MessageParser.isMediaDownloadedFromMessageInfo(chatRoomBean.getLocalMessageInformation()) && chatRoomBean.getMessageStatus() != 108) {
            try {
                holder.upload_image.setVisibility(View.VISIBLE);
                JSONObject msgObj = null;
                // A reply keeps the quoted message as a JSON string under currentMsg.msg, so it is
                // parsed twice to reach the inner object. A parse failure is logged and the
                // download button stays visible.
                if (mediaSubType == 10) {
                    msgObj = new JSONObject(chatRoomBean.getMessageText());
                    JSONObject msgObjza = msgObj.getJSONObject("currentMsg");
                    msgObj = new JSONObject(msgObjza.getString("msg"));
                } else
                    msgObj = new JSONObject(chatRoomBean.getMessageText());

                long size = msgObj.getLong("estimatedSize");
                Utilities.bytesToSize(size);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.seekbar.setVisibility(View.GONE);

        } else if (chatRoomBean.getMessageStatus() == 108) {
            holder.imgCancel.setVisibility(View.VISIBLE);
            holder.seekbar.setVisibility(View.VISIBLE);
            // Marks this row as having a transfer that can be cancelled; the imgCancel listener
            // below calls CancelDownload.
            cancelEnabled = true;
            if (ChatMessageLayout.audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()) != null) {
                holder.seekbar.setMax(ChatMessageLayout.audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID()));

            } else {
                holder.seekbar.setMax(0);
            }
            if (ChatMessageLayout.audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()) != null) {
                holder.seekbar.setProgress(ChatMessageLayout.audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID()));

            } else {
                holder.seekbar.setProgress(0);
            }
        } else {

            // A finished file shows a full transfer bar: progress 100 of max 100.
            holder.seekbar.setIndeterminate(false);
            holder.audioPlayImage.setVisibility(View.VISIBLE);
            holder.seekbar.setMax(100);
            holder.seekbar.setProgress(100);


        }

        // An idle row with a known file shows the clip length. The playing row is rebound to the
        // static view references, because list recycling may hand it a different view than the one
        // playback started on.
        if (MessageParser.getFileNameFromMessageInfo(chatRoomBean.getLocalMessageInformation()) != null && !isChecked) {
            SetAudioTimeField1();
            holder.audioPlayImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_play_arrow));
            holder.seekbar1.setProgress(0);
            // Clearing tv1 stops UpdateSongTime from writing the playing message's time into a row
            // that now shows another message.
            tv1 = null;
        } else if (isChecked) {
            tv1 = holder.audioTimeField1;
            tv = holder.audioPlayImage;
            progress1 = holder.seekbar1;
            holder.audioPlayImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_pause));
            // GetCurrentPosition is in milliseconds and the bar is in seconds. For example, 83500
            // ms sets progress 83 out of a max equal to the clip length in seconds.
            startTime = AudioPlayer.getInstance().GetCurrentPosition();
            if (startTime >= 0) {
                audioFileDuration = getFileLengthInSeconds(MessageParser.getFileNameFromMessageInfo(chatRoomBean.getLocalMessageInformation()));
                progress1.setMax((int) audioFileDuration);
                progress1.setIndeterminate(false);
                tv1.setText(ApplicationStatics.getGUIAudioDate(new Date((long) startTime)));
                progress1.setProgress((int) startTime / 1000);
            }
        } else {

            holder.audioPlayImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_play_arrow));
            holder.seekbar1.setProgress(0);
            holder.audioTimeField1.setText("00:00");
            tv1 = null;
        }

        // Listeners are attached only outside the general chat layout, so rows listed there show
        // state but do not react to these buttons.
        if (!isGeneralChatLayout) {
            holder.audioPlayImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A stored file toggles playback. Otherwise the same button starts the
                    // download, just like upload_image.
                    if (MessageParser.isMediaDownloadedFromMessageInfo(chatRoomBean.getLocalMessageInformation())) {
                        playPauseAction();
                        Play();

                    } else {
                        PlayButtonAction();
                    }

                }
            });
            holder.upload_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayButtonAction();

                }
            });

            holder.imgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CancelDownload();

                }
            });
        }
        // Aligns the bubble inside its parent row; this cast requires the wrapper's parent to be a
        // LinearLayout.
        if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
            LinearLayout par = (LinearLayout) holder.audioWrapper.getParent();
            par.setGravity(Gravity.RIGHT);
        } else {
            LinearLayout par = (LinearLayout) holder.audioWrapper.getParent();
            par.setGravity(Gravity.LEFT);
        }
        setTitleRecive(mediaSubType);
        if (!isDateVisible) {
            holder.messageDate.setVisibility(View.GONE);
        }
        if (!isStatusVisible) {
            holder.statusMedia.setVisibility(View.GONE);
        }
        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }
        // Only the general chat layout gets the grouping header, which is computed against the
        // previous position.
        if (isGeneralChatLayout) {
            SetMessageHeader(previousPosition);
        }
        SetProfilePhoto();
    }

    /**
     * Reads the duration again from the file and writes it as mm:ss, or hh:mm:ss when it reaches
     * an hour. For example, 3725 s gives hours 1, remainder 125, minutes 2, seconds 5, so
     * "01:02:05". 83 s gives "01:23", and an unreadable file (0 s) gives "00:00".
     */
    void SetAudioTimeField1() {

        audioFileDuration = (getFileLengthInSeconds(MessageParser.getFileNameFromMessageInfo(chatRoomBean.getLocalMessageInformation())));

        long totalSecs = (audioFileDuration);
        int hours = (int) totalSecs / 3600;
        int remainder = (int) totalSecs - hours * 3600;
        int minutes = remainder / 60;
        int seconds = remainder - minutes * 60;
        String hoursString;
        if (hours < 10) {
            hoursString = "0" + String.valueOf(hours);
        } else {
            hoursString = String.valueOf(hours);
        }
        String minutesString;
        if (minutes < 10) {
            minutesString = "0" + String.valueOf(minutes);
        } else {
            minutesString = String.valueOf(minutes);
        }
        String secondsString;
        if (seconds < 10) {
            secondsString = "0" + String.valueOf(seconds);
        } else {
            secondsString = String.valueOf(seconds);
        }
        String format;
        if (hours > 0) {
            format = hoursString + ":" + minutesString + ":" + secondsString;
        } else {
            format = minutesString + ":" + secondsString;
        }
        holder.audioTimeField1.setText(format);
    }

    /**
     * Runs from the cancel icon of a received message. It drops the retry marker, cancels and
     * unregisters any running transfer handler, stores status 109 together with the text, and
     * makes the chat list reload.
     */
    void CancelDownload() {

        ChatMessageLayout.audioVideoRetryHandlerMap.remove(chatRoomBean.getMessageID());
        ProgressHandler progressHandler = ChatMessageLayout.progressHandlerMap.get(chatRoomBean.getMessageID());
        if (progressHandler != null) {
            progressHandler.cancel();
            ChatMessageLayout.progressHandlerMap.remove(chatRoomBean.getMessageID());

        }
        try {
            JSONObject info = null;

            if (mediaSubType == 10) {
                info = new JSONObject(chatRoomBean.getMessageText());
                JSONObject msgObjza = info.getJSONObject("currentMsg");
                info = new JSONObject(msgObjza.getString("msg"));
            } else
                info = new JSONObject(chatRoomBean.getMessageText());
            long size = info.getLong("estimatedSize");
            Utilities.bytesToSize(size);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        chatRoomBean.setMessageStatus(109);
        ChatRoomDAO.updateMessageStatusAndText(chatRoomBean, context);

        // The reload happens only when the app's current activity is a ChatActivity. Its first
        // fragment in the fragment manager is assumed to be the ChatFragment, and the cast fails
        // otherwise.
        FragmentActivity activity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
        if (activity instanceof ChatActivity) {
            ChatFragment chatFragment = (ChatFragment) activity.getSupportFragmentManager().getFragments().get(0);
            chatFragment.RestartLoader(-1);
        }
    }

    void PlayButtonAction() {

        // Status 112 ignores the tap entirely.
        if (chatRoomBean.getMessageStatus() == 112) {
            return;
        }
        boolean isDownloaded = MessageParser.isMediaDownloadedFromMessageInfo(chatRoomBean.getLocalMessageInformation());

        if (!isDownloaded) {
            // Before requesting a download, scrolling is disabled and a retry marker of 1 is
            // stored under this message ID.
            cancelEnabled = true;
            ChatArrayAdapter.chatActivity.DisableListViewScrolling();
            ChatMessageLayout.audioVideoRetryHandlerMap.put(chatRoomBean.getMessageID(), 1);
        } else {
            playPauseAction();
            Play();
            return;
        }
        ProgressHandler progressHandler = ChatMessageLayout.progressHandlerMap.get(chatRoomBean.getMessageID());
        // A registered progress handler means a transfer for this message is already set up, so no
        // second request is sent.
        if (progressHandler != null) {
            return;
        }

        AsyncTask<Void, Void, String> getChatRoom = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The download request is made off the UI thread; its int result is turned into a
                // string for onPostExecute.
                int check = PendingMessages.SendDownloadRequestByChatRoom(chatRoomBean, context, false);
                return String.valueOf(check);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Only a result of "0" binds the player views to this row and reloads the list;
                // any other result leaves the row as it is.
                if (s.equalsIgnoreCase("0")) {
                    playPauseAction();
                    FragmentActivity activity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
                    if (activity instanceof ChatActivity) {
                        ChatFragment chatFragment = (ChatFragment) activity.getSupportFragmentManager().getFragments().get(0);
                        chatFragment.RestartLoader(-1);
                    }
                }
            }

        };
        getChatRoom.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Must run before Play, as every caller here does: it resets the previous row's icon, then
     * points tv, tv1 and progress1 at this row's views for playAudio and UpdateSongTime.
     */
    public void playPauseAction() {
        if (tv != null) {
            tv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_play_arrow));
        }
        if (layoutType == 0) {
            tv1 = holder.audioTimeField1;
            tv = holder.audioPlayImage;
            progress1 = holder.seekbar1;


        } else {
            tv1 = holder.audioTimeField1;
            tv = holder.audioPlayImage;
            progress1 = holder.seekbar1;
        }
    }

    /**
     * Requires progress1 to be set, that is, playPauseAction must have run at least once;
     * otherwise this call fails on a null reference.
     */
    public void setIsPlay(boolean val) {
        isPlay = val;


        progress1.setProgress(0);
        progress1.setMax(0);
        myHandler.removeCallbacks(UpdateSongTime);
    }

    /**
     * Toggles playback for this row. Switching to another message clears isPlay first, so a tap on
     * a new row always starts playing rather than pausing.
     */
    void Play() {

        boolean isChecked = false;
        if (!currentMediaId.equalsIgnoreCase(chatRoomBean.getMessageID())) {
            isPlay = false;
        }

        if (isPlay && currentMediaId.equalsIgnoreCase(chatRoomBean.getMessageID())) {
            isChecked = true;
        }

        if (!isChecked) {
            // Layout type 0 (the send layout) uses the stored file path as is. The other type only
            // refreshes data and the duration when a path exists.
            if (layoutType == 0) {
                data = ProfileImageUtil.getAudioUriFromFilePath(context, MessageParser.getFileNameFromMessageInfo(chatRoomBean.getLocalMessageInformation()));
                audioFileDuration = getFileLengthInSeconds(MessageParser.getFileNameFromMessageInfo(chatRoomBean.getLocalMessageInformation()));
            } else {
                String path = MessageParser.getFileNameFromMessageInfo(chatRoomBean.getLocalMessageInformation());
                if (path != null) {
                    data = ProfileImageUtil.getAudioUriFromFilePath(context, path);
                    audioFileDuration = getFileLengthInSeconds(path);
                }
            }
            // The player is rebuilt only when the message changes or no MediaPlayer exists, so
            // resuming the same message continues from its paused position.
            if (!currentMediaId.equalsIgnoreCase(chatRoomBean.getMessageID()) || AudioPlayer.getMediaPlayer() == null) {
                AudioPlayer.getInstance().Release();
                AudioPlayer.getInstance().Create(context, data, this);
            }
            // Set before playAudio because changeAudioImageStatus inside it reads isPlay to pick
            // the pause icon.
            isPlay = true;
            playAudio();
        } else {
            // Cleared before pauseAudio so its icon refresh sees the message as not playing and
            // shows the play icon.
            isPlay = false;

            pauseAudio();
        }
    }


    /**
     * The cancel icon of a sent message calls this: it drops the retry marker, cancels any running
     * transfer handler, stores status 110 (status only, not text), and reloads the list like
     * CancelDownload.
     */
    void CancelUpload() {

        ChatMessageLayout.audioVideoRetryHandlerMap.remove(chatRoomBean.getMessageID());
        ProgressHandler progressHandler = ChatMessageLayout.progressHandlerMap.get(chatRoomBean.getMessageID());
        if (progressHandler != null) {
            progressHandler.cancel();
            ChatMessageLayout.progressHandlerMap.remove(chatRoomBean.getMessageID());

        }

        chatRoomBean.setMessageStatus(110);
        ChatRoomDAO.updateMessageStatus(chatRoomBean, context);

        FragmentActivity activity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
        if (activity instanceof ChatActivity) {
            ChatFragment chatFragment = (ChatFragment) activity.getSupportFragmentManager().getFragments().get(0);
            chatFragment.RestartLoader(-1);
        }
    }

    void UploadMedia() {


        // Status 112 ignores the tap. Only status 110, the value CancelUpload writes, starts a new
        // upload; any other status plays the file instead.
        if (chatRoomBean.getMessageStatus() == 112) {
            return;
        }
        if (chatRoomBean.getMessageStatus() == 110) {
            cancelEnabled = true;
            ChatArrayAdapter.chatActivity.DisableListViewScrolling();
            ChatMessageLayout.audioVideoRetryHandlerMap.put(chatRoomBean.getMessageID(), 1);
        } else {
            playPauseAction();
            Play();
            return;
        }
        ProgressHandler progressHandler = ChatMessageLayout.progressHandlerMap.get(chatRoomBean.getMessageID());
        if (progressHandler != null) {
            return;
        }

        AsyncTask<Void, Void, String> getChatRoom = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // cancelEnabled is changed here on the background thread, once the upload request
                // call returns.
                int check = PendingMessages.SendUploadRequestByChatRoom(chatRoomBean, context, false);
                cancelEnabled = false;
                return String.valueOf(check);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // For uploads, a result of "1" triggers the list reload, unlike the "0" checked
                // after downloads.
                if (s.equalsIgnoreCase("1")) {
                    FragmentActivity activity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
                    if (activity instanceof ChatActivity) {
                        ChatFragment chatFragment = (ChatFragment) activity.getSupportFragmentManager().getFragments().get(0);
                        chatFragment.RestartLoader(-1);
                    }
                }
            }

        };
        getChatRoom.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Click handler for the sent row's play button, keeping the required playPauseAction-then-Play
     * order.
     */
    void PlayMessage() {
        playPauseAction();
        Play();
    }

    @Override
    public void SendMessageLayout(int position, int previousPosition) {
        this.holder.position = position;
        SetChatDate(holder, position, chatRoomBean.getMessageDate());

        boolean isChecked = false;

        if (isPlay && currentMediaId.equalsIgnoreCase(chatRoomBean.getMessageID())) {
            isChecked = true;
        }
        // The playing row keeps its live bars; every other row reloads stored transfer progress.
        if (!isChecked)
            refreshRequest();

        // The sent reply box is 250 x 60 dp, 10 dp shorter than the received one, and it always
        // uses the outgoing reply color.
        if (mediaSubType == 10) {
            holder.wrapperUnReadMessages.setVisibility(View.GONE);
            holder.audioWrapper.setBackgroundResource(0);
            holder.audioWrapper.setBackgroundColor(holder.audioWrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
            holder.audioWrapper.setPadding(0, 1, 0, 1);
            holder.mainWrapper.setPadding(0, 0, 0, 0);
            float px = 250;
            float px2 = 60;
            float density = this.context1.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.audioWrapper.getLayoutParams();
            params.width = (int) (px * density + 0.5f);
            params.height = (int) (px2 * density + 0.5f);
            holder.audioWrapper.setLayoutParams(params);

        }
        holder.senderName.setVisibility(View.GONE);
        holder.upload_image.setVisibility(View.GONE);
        holder.imgCancel.setVisibility(View.VISIBLE);
        holder.seekbar.setVisibility(View.GONE);


        // Status 111 or 106 shows transfer progress with cancel, 110 shows the upload button, 112
        // shows progress and cancel, and any other status shows the play control.
        if (chatRoomBean.getMessageStatus() == 111 ||
                chatRoomBean.getMessageStatus() == 106) {
            holder.seekbar.setVisibility(View.VISIBLE);
            holder.imgCancel.setVisibility(View.VISIBLE);
            holder.upload_image.setVisibility(View.GONE);
            holder.audioPlayImage.setVisibility(View.GONE);
            ChatMessageLayout.audioVideoMaxHandlerMap.get(chatRoomBean.getMessageID());
            ChatMessageLayout.audioVideoProgressHandlerMap.get(chatRoomBean.getMessageID());

            cancelEnabled = true;
        } else {
            cancelEnabled = false;
            if (chatRoomBean.getMessageStatus() == 110) {
                holder.upload_image.setVisibility(View.VISIBLE);
                holder.seekbar.setVisibility(View.GONE);
                holder.imgCancel.setVisibility(View.GONE);
                holder.audioPlayImage.setVisibility(View.GONE);
            } else if (chatRoomBean.getMessageStatus() == 112) {
                holder.seekbar.setVisibility(View.VISIBLE);
                holder.imgCancel.setVisibility(View.VISIBLE);

            } else {
                // Picks play or pause from the shared playback state before the play button is
                // made visible.
                changeAudioImageStatus();
                holder.upload_image.setVisibility(View.GONE);
                holder.imgCancel.setVisibility(View.GONE);
                holder.seekbar.setVisibility(View.GONE);
                holder.audioPlayImage.setVisibility(View.VISIBLE);
                if (!isChecked)
                    holder.seekbar1.setIndeterminate(false);
                holder.seekbar.setVisibility(View.GONE);
            }

        }
        holder.statusMedia.setVisibility(View.VISIBLE);
        // A date that fails to format is logged and leaves the earlier text in place, so the rest
        // of the bind still runs.
        try {
            holder.messageDate.setText(ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MessageParser.getFileNameFromMessageInfo(chatRoomBean.getLocalMessageInformation()) != null && !isChecked) {
            SetAudioTimeField1();
            holder.audioPlayImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_play_arrow));
            holder.seekbar1.setProgress(0);
            tv1 = null;
        } else if (isChecked) {
            tv1 = holder.audioTimeField1;
            tv = holder.audioPlayImage;
            progress1 = holder.seekbar1;
            holder.audioPlayImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_pause));
            startTime = AudioPlayer.getInstance().GetCurrentPosition();
            if (startTime >= 0) {
                audioFileDuration = getFileLengthInSeconds(MessageParser.getFileNameFromMessageInfo(chatRoomBean.getLocalMessageInformation()));
                progress1.setMax((int) audioFileDuration);
                progress1.setIndeterminate(false);
                tv1.setText(ApplicationStatics.getGUIAudioDate(new Date((long) startTime)));
                progress1.setProgress((int) startTime / 1000);
            }
        } else {
            holder.audioPlayImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_play_arrow));
            holder.seekbar1.setProgress(0);
            holder.audioTimeField1.setText("00:00");
            tv1 = null;
        }
        if (!isGeneralChatLayout) {
            holder.audioPlayImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayMessage();

                }
            });
            holder.upload_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadMedia();

                }
            });

            holder.imgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CancelUpload();

                }
            });
        }
        // Sets the delivery status icon for this message; the status flag below can still hide it.
        checkStatus(chatRoomBean, holder.statusMedia, false);
        LinearLayout par = (LinearLayout) holder.audioWrapper.getParent();
        // Sent messages are always placed on the right, whatever the sender field holds.
        par.setGravity(Gravity.RIGHT);
        setTitleSent();
        if (!isDateVisible) {
            holder.messageDate.setVisibility(View.GONE);
        }
        if (!isStatusVisible) {
            holder.statusMedia.setVisibility(View.GONE);
        }
        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }

        if (isGeneralChatLayout) {
            SetMessageHeader(previousPosition);
        }
        setMyProfilePhoto();
    }

    /**
     * Parses the message JSON, unwrapping the nested currentMsg.msg string for replies, and reads
     * its filename. Any exception, such as a missing key, is logged and the method returns
     * normally.
     */
    void setTitleRecive(int mediaSubType) {
        try {
            JSONObject jsonObjectRecive = null;
            if (mediaSubType == 10) {
                jsonObjectRecive = new JSONObject(chatRoomBean.getMessageText());
                JSONObject msgObjza;
                msgObjza = jsonObjectRecive.getJSONObject("currentMsg");
                jsonObjectRecive = new JSONObject(msgObjza.getString("msg"));
            } else {
                jsonObjectRecive = new JSONObject(chatRoomBean.getMessageText());
            }

            Log.i("getMessageText", "getMessageText" + jsonObjectRecive.toString());

            jsonObjectRecive.getString("filename");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setTitleSent() {
        String fileName = "";
        try {

            // Sent rows read the processed file name from the local message information JSON, not
            // from the message text.
            JSONObject jsonObjectSent = new JSONObject(chatRoomBean.getLocalMessageInformation());
            fileName = jsonObjectSent.getString(MessageParser.PROCESSED_FILE_NAME);

            int start = fileName.lastIndexOf('.');
            int begin = fileName.lastIndexOf('/');
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the pause icon only when this row's message is the one marked as playing; every other
     * row shows play.
     */
    public void changeAudioImageStatus() {
        boolean isChecked = false;


        if (isPlay && currentMediaId.equalsIgnoreCase(chatRoomBean.getMessageID())) {
            isChecked = true;
        }


        if (!isChecked) {
            holder.audioPlayImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_play_arrow));
            chatRoomBean.getMessageStatus();
        } else {
            holder.audioPlayImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_pause));
            chatRoomBean.getMessageStatus();
        }
    }


    /**
     * Each row instance owns its Handler, created on the thread that builds the row. The two
     * static fields remember the Handler and Runnable of the last row that started playing, so the
     * next start can stop them.
     */
    private Handler myHandler = new Handler();
    private static Handler activeHandler;
    private static Runnable activeSongTime;
    long audioFileDuration = 0;
    public int oneTimeOnly = 0;
    /**
     * Playback position in milliseconds as returned by AudioPlayer, kept as a double and cast
     * where used.
     */
    private double startTime = 0;
    private double finalTime = 0;


    /**
     * Pauses the shared player and stops this row's updater. The icon it sets depends on isPlay,
     * so callers clear isPlay first.
     */
    public void pauseAudio() {
        changeAudioImageStatus();

        AudioPlayer.getInstance().Pause();
        myHandler.removeCallbacks(UpdateSongTime);
    }


    private void playAudio() {

        // Stored first so changeAudioImageStatus and later binds recognise this row as the playing
        // one.
        currentMediaId = chatRoomBean.getMessageID();


        changeAudioImageStatus();
        holder.seekbar1.setMax((int) audioFileDuration);
        holder.seekbar1.setIndeterminate(false);
        holder.seekbar1.setProgress(0);
        startTime = 0;
        // A zero duration (unreadable file) leaves the start at 0; otherwise the current player
        // position is used, which resumes a paused clip.
        if (audioFileDuration > 0) {

            startTime = AudioPlayer.getInstance().GetCurrentPosition();
        }
        AudioPlayer.getInstance().Start();
        // Both this row's updater and any other row's previously active updater are removed before
        // the new one is recorded, so the rows do not keep competing tickers.
        myHandler.removeCallbacks(UpdateSongTime);
        if (activeHandler != null) {
            activeHandler.removeCallbacks(activeSongTime);
        }
        activeHandler = myHandler;
        activeSongTime = UpdateSongTime;

        // tv1 and progress1 must already point at this row (set by playPauseAction); the first
        // timed update follows 100 ms later.
        tv1.setText(ApplicationStatics.getGUIAudioDate(new Date((long) startTime)));
        progress1.setProgress((int) startTime);
        myHandler.postDelayed(UpdateSongTime, 100);

    }


    // Refreshes the elapsed time and progress of the playing audio every 100 ms
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {

            // Runs on the row's Handler and always reschedules itself; only removeCallbacks in
            // pauseAudio, setIsPlay or another row's playAudio ends the loop.
            startTime = AudioPlayer.getInstance().GetCurrentPosition();
            // A negative position or a null tv1 (this row was rebound to another message) skips
            // the view update but keeps the loop going.
            if (startTime >= 0 && tv1 != null) {

                tv1.setText(ApplicationStatics.getGUIAudioDate(new Date((long) startTime)));
                // Casts to int before dividing, so 83500.0 ms gives 83500 / 1000 = 83 seconds,
                // matching a bar whose max is the duration in seconds.
                progress1.setProgress((int) startTime / 1000);
            }

            myHandler.postDelayed(this, 100);
        }
    };

    void SetProfilePhoto() {


        // Another sender's picture comes from the cached contact matched by normalized phone. A
        // missing contact, a null picture or one of a single byte leaves the current image
        // unchanged.
        if (!this.chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
            CachedContactsBean cachedContactsBean = CachedContactsDAO.getCachedContactByNormailizedPhone(this.chatRoomBean.getMessageFrom(), AnasSQLiteHelper.getAnasSql(context));
            if (cachedContactsBean != null) {
                byte[] profileByte = cachedContactsBean.getPicture();

                if (profileByte != null && profileByte.length > 1) {

                    Bitmap picBitmap = ProfileImageUtil.getIconNoDefault(this.context, profileByte, 20, 20, 0, 0);
                    if (picBitmap != null) {
                        this.holder.profileImage.setImageBitmap(picBitmap);
                    }
                }
            }
        } else {
            setMyProfilePhoto();
        }
    }

    void setMyProfilePhoto() {
        // The own picture is loaded from the file "profileImage1.bmp" in the app-private directory
        // named by CreateProfileActivity.imageDir.
        byte[] profileByte = ProfileImageUtil.loadImageFromStorageAsByteArray(new ContextWrapper(context.getApplicationContext()).getDir(CreateProfileActivity.imageDir, Context.MODE_PRIVATE), "profileImage1.bmp");

        if (profileByte != null) {
            Bitmap picBitmap = ProfileImageUtil.getIconNoDefault(this.context, profileByte, 20, 20, 0, 0);
            if (picBitmap != null)
                this.holder.profileImage.setImageBitmap(picBitmap);

        }
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, ViewHolder holder, int layoutType, int position, boolean isOuterLayout) {
        View rowView;
        // Layout type 0 inflates the send layout and any other value inflates the receive layout;
        // both must define every ID looked up below.
        if (layoutType == 0)
            rowView = inflater.inflate(R.layout.send_audio_layout, parent, false);
        else
            rowView = inflater.inflate(R.layout.receive_audio_layout, parent, false);
        InitializeEssentialItems(rowView, holder);
        holder.audioPlayImage = (ImageView) rowView.findViewById(R.id.audioPlayImage);
        holder.audioTimeField1 = (TextView) rowView.findViewById(R.id.audioTimeField1);
        holder.seekbar = (ProgressBar) rowView.findViewById(R.id.audio_seek);
        holder.seekbar1 = (ProgressBar) rowView.findViewById(R.id.audio_seek1);
        holder.imgCancel = (ImageView) rowView.findViewById(R.id.media_delete);
        holder.messageDate = (TextView) rowView.findViewById(R.id.messageDates);
        holder.audioWrapper = (LinearLayout) rowView.findViewById(R.id.audioWrapper);
        holder.starImage = (ImageView) rowView.findViewById(R.id.starImage);
        holder.mainWrapper = (LinearLayout) rowView.findViewById(R.id.mainWrapper);
        holder.profileImage = (ImageView) rowView.findViewById(R.id.profileImage);

        holder.audioLinear = (LinearLayout) rowView.findViewById(R.id.audio_linear);
        holder.layoutStatus = (LinearLayout) rowView.findViewById(R.id.layout_status);
        holder.audioLinear = (LinearLayout) rowView.findViewById(R.id.audio_linear);
        holder.audioFrame = (FrameLayout) rowView.findViewById(R.id.audio_frame);
        holder.upload_image = (ImageView) rowView.findViewById(R.id.upload_image);
        holder.senderName = (TextView) rowView.findViewById(R.id.senderName);
        holder.statusMedia = (ImageView) rowView.findViewById(R.id.media_status_image);
        holder.position = position;
        // The holder is stored as the row's tag so a recycled view can reuse these lookups.
        rowView.setTag(holder);

        return rowView;
    }

    @Override
    public void showReplyLayout() {
        // Builds the preview shown while composing a reply to this audio message and passes it to
        // the chat activity.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View replyMessageLayout = inflater.inflate(R.layout.item_reply_container_audio, null);

        TextView txtText = (TextView) replyMessageLayout.findViewById(R.id.item_reply_tv_text);

        String txt = chatRoomBean.getMessageText();
        try {

            JSONObject jsonObject = new JSONObject(txt);
            long size = jsonObject.getLong("estimatedSize");

            // Integer division truncates at each step. For example, 3,500,000 bytes gives 3417 Kb,
            // which is at least 1024, so it shows 3 Mb. 500,000 bytes gives 488 Kb.
            size =size/1024;
            String sizeString;
            if(size>=1024)
            {
                size=size/1024;
                sizeString=size+" Mb";
            }else
            {
                sizeString=size+ " Kb";
            }
            txtText.setText("Audio ("+sizeString+")");
        } catch (Exception e) {
            e.printStackTrace();
        }

        chatActivity.showReplyMessage(replyMessageLayout, chatRoomBean);


    }

    /**
     * Audio rows react only through the listeners bound in the layout methods; item clicks do
     * nothing here.
     */
    @Override
    public void ItemClicked(long chatId, int headerType) {

    }


    /**
     * Takes effect on the next layout call, which hides the date after everything else has been
     * set.
     */
    public void setDateVisible(boolean dateVisible) {
        isDateVisible = dateVisible;
    }

    public void setStatusVisible(boolean statusVisible) {
        isStatusVisible = statusVisible;
    }
}
