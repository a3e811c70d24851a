/*
 * Builds and fills chat list rows that show an image or video message. setLayout inflates one of
 * four row layouts, chosen by message direction and by whether the chat is a public group, caches
 * the child views in a ViewHolder and stores that holder as the row's tag. SetSendMessageLayout
 * and SetRecieveMessageLayout then bind a ChatRoomBean to the holder: each first resets the row
 * through InitailizeViewItem, then fills the caption through SetCaption, then shows upload or
 * download indicators that match the message status. Progress bar limits and values come from the
 * static maps in ChatMessageLayout, keyed by message ID. A viewMode of 10 replaces the chat bubble
 * with a flat colour and a fixed 250 by 230 dp size.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.model.ChatRoomBean;
import com.util.ApplicationStatics;
import com.util.ImagesCache.ImageLoader;
import com.util.MessageParser;
import com.util.PresistanceStore;
import com.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, so every method works only on the holder, bean and views passed in.
 */
public class ImageLayoutHelper {
    public ImageLayoutHelper()
    {

    }

    /**
     * A messageType of 0 selects an outgoing layout and any other value selects an incoming one.
     * The holder must not be null; any id that the chosen layout lacks leaves its holder field
     * null, because findViewById returns null.
     */
    public View setLayout(LayoutInflater inflater, ViewGroup parent, ViewHolder holder, int messageType, boolean isPublicMessage) {
        int res = 0;

        View v = null;

        if (!isPublicMessage) {
            if (messageType == 0) {
                res = R.layout.send_image_layout;

                v = inflater.inflate(res, parent, false);

            } else {
                res = R.layout.receive_image_layout;
                v = inflater.inflate(res, parent, false);
            }
        } else {
            if (messageType == 0) {
                res = R.layout.send__public_group_image_layout;

                v = inflater.inflate(res, parent, false);
            } else {
                res = R.layout.receive_public_group_image_layout;
                v = inflater.inflate(res, parent, false);
            }
        }

        holder.mediaWrapper = (RelativeLayout) v.findViewById(R.id.mediaWrapper);
        holder.mainWrapper = (LinearLayout) v.findViewById(R.id.mainWrapper);
        holder.mediaMessage = (ImageView) v.findViewById(R.id.media_message);
        holder.message = (TextView) v.findViewById(R.id.message);
        holder.senderName = (TextView) v.findViewById(R.id.senderName);
        holder.mediaMessageDate = (TextView) v.findViewById(R.id.media_message_date);
        holder.mediaMessageProgress = (ProgressBar) v.findViewById(R.id.media_progress);
        holder.mediaIndicationContainer = (FrameLayout) v.findViewById(R.id.media_indication_container);
        holder.mediaMessageFailed = (TextView) v.findViewById(R.id.media_message_failed);
        holder.mediaMessageFailedDownload = (TextView) v.findViewById(R.id.media_message_failed_download);
        holder.mediaMessageFailedCompletely = (TextView) v.findViewById(R.id.media_message_failed_completely);
        holder.commentMessage = (TextView) v.findViewById(R.id.comments);
        holder.starImage = (ImageView) v.findViewById(R.id.starImage);
        holder.statusMedia = (ImageView) v.findViewById(R.id.media_status_image);
        holder.imgCancel = (ImageView) v.findViewById(R.id.media_delete);
        holder.videoPlay = (ImageView) v.findViewById(R.id.video_play);
        holder.videoDuration = (TextView) v.findViewById(R.id.video_duration);
        // Clearing the flag lets the receive binder attach a download listener again for this new
        // view.
        holder.clickListenerIsSet=false;



        // The tag lets a recycled row return this holder instead of looking up every child again.
        v.setTag(holder);
        return v;

    }

    /**
     * Reads the caption from the "cp" field of the message JSON. If the text is not JSON or has no
     * "cp", the JSONException is swallowed and the caption view keeps the visibility it had
     * before, which is GONE after InitailizeViewItem.
     */
    public void SetCaption(ChatRoomBean mb, ViewHolder holder) {
        try {
            JSONObject jsonObject = new JSONObject(mb.getMessageText());
            String txt = jsonObject.get("cp").toString().trim();
            holder.message.setVisibility(View.INVISIBLE);
            // After trim the text cannot be null, so only the length check matters here; an empty
            // caption hides the view.
            if (txt != null && txt.length() > 0) {
                holder.message.setVisibility(View.VISIBLE);
                if (txt.length() > 7) {
                    int indexHttp = txt.indexOf("http://");
                    if (indexHttp == -1)
                        indexHttp = txt.indexOf("https://");
                    if (indexHttp >= 0) {
                        String url = "";
                        int last = 0;
                        if (indexHttp == 0) {
                            last = txt.indexOf(" ", indexHttp);
                            if (last < 0)
                                last = txt.length();
                            url = txt.substring(indexHttp, last);
                            indexHttp = txt.length();
                        } else {
                            int spaceIndex = txt.indexOf(" ", indexHttp);
                            if (spaceIndex < 0)
                                spaceIndex = txt.length();
                            url = txt.substring(indexHttp, spaceIndex);
                        }
                        // keep only the text around the link and remember the link separately
                        if (indexHttp > 0 && indexHttp >= last) {
                            txt = txt.substring(last, indexHttp);
                            // The link is merged into the bean's local message info under
                            // "captionHttp". The send and receive binders read that field to show
                            // a play overlay, so SetCaption must run before they do.
                            String messageObjectInformation = mb.getLocalMessageInformation();
                            messageObjectInformation = MessageParser.addFieldToMessageInfo(messageObjectInformation, "captionHttp", url);
                            mb.setLocalMessageInformation(messageObjectInformation);
                        }
                    }
                }

                // Linkify.ALL makes any web links, email addresses or phone numbers left in the
                // text clickable.
                holder.message.setAutoLinkMask(Linkify.ALL);
                holder.message.setText(txt);

            } else {
                holder.message.setVisibility(View.GONE);
            }


        } catch (JSONException e) {

        }
    }

    /**
     * Binds an outgoing media message. InitailizeViewItem runs first so that no indicator left
     * over from a recycled row stays visible.
     */
    public void SetSendMessageLayout(ChatRoomBean mb, ViewHolder holder, Context context, ChatMessageLayout baseView, int mediaType, int position, int id, boolean isGroup, int viewMode, boolean displayMessageHeader) {
        InitailizeViewItem(mb, holder, isGroup, viewMode);
        if (viewMode == 10) {
            holder.wrapperUnReadMessages.setVisibility(View.GONE);
            holder.mediaWrapper.setBackgroundResource(0);
            int color = holder.mediaWrapper.getResources().getColor(R.color.GreenMediaReplyBackground);
            holder.mediaWrapper.setBackgroundColor(color);
            holder.mediaWrapper.setPadding(0, 1, 0, 1);
            holder.mainWrapper.setPadding(0, 0, 0, 0);

            // Converts dp to pixels with rounding. At density 2.0, 250 dp gives (int)500.5 = 500
            // px and 230 dp gives 460 px.
            final float scale = context.getResources().getDisplayMetrics().density;
            int widthPixels = (int) ((250 * scale) + 0.5f);
            int heightPixels = (int) ((230 * scale) + 0.5f);

            // The cast needs the wrapper's parent to be a LinearLayout. The same params object is
            // then given to both mainWrapper and mediaWrapper.
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) holder.mediaWrapper.getLayoutParams();

            layoutParams.width=widthPixels;
            layoutParams.height=heightPixels;
            holder.mediaWrapper.setLayoutParams(layoutParams);
            holder.mainWrapper.setLayoutParams(layoutParams);



        }

        holder.position = position;
        holder.id = id;
        // The path of the uploaded file is used as the thumbnail. If it is null, no image load is
        // started.
        String thumbnailName = MessageParser.getUploadedFilePath(mb.getLocalMessageInformation());
        baseView.view.setTag(holder);
        // Must run before the "captionHttp" read below, because SetCaption is what stores that
        // field.
        SetCaption(mb, holder);
        holder.senderName.setVisibility(View.GONE);
        (new ClickListener()).setUploadClickListener(context, holder, mb);
        (new ClickListener()).ShowMediaIndication(context, holder, mb, mediaType);
        if (thumbnailName != null)
            ImageLoader.getInstance(context).DisplayImage(null, thumbnailName, holder.mediaMessage, mediaType);
        // The text for the duration label was already set by assignMetaDataToImage.
        if (mb.getMediaType() == 2) {
            holder.videoDuration.setVisibility(View.VISIBLE);
        } else
            holder.videoDuration.setVisibility(View.GONE);

        if (isGroup) {
            String url = MessageParser.getField(mb.getLocalMessageInformation(), "captionHttp");
            if (url != null && url.length() > 7) { //the caption holds a link
                holder.videoPlay.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setBackground(null);
            }
        }

        // The status icon is made visible here, after InitailizeViewItem hid it, and checkStatus
        // then sets its image for the bean's state.
        holder.statusMedia.setVisibility(View.VISIBLE);
        baseView.checkStatus(mb, holder.statusMedia,false);
        // Outgoing rows use the msg_out bubble and are aligned right through the gravity of the
        // wrapper's parent.
        if(viewMode!=10)
            holder.mediaWrapper.setBackgroundResource(R.drawable.msg_out);
        else
            holder.mediaWrapper.setBackgroundResource(0);
        ((LinearLayout) holder.mediaWrapper.getParent()).setGravity(Gravity.RIGHT);
        // Without a stored maximum for this message the bar becomes indeterminate. Its progress
        // comes from the second map, or 0 if there is no entry.
        if (ChatMessageLayout.audioVideoMaxHandlerMap.get(mb.getMessageID()) != null) {
            holder.mediaMessageProgress.setMax(ChatMessageLayout.audioVideoMaxHandlerMap.get(mb.getMessageID()));
            holder.mediaMessageProgress.setIndeterminate(false);
        } else {
            holder.mediaMessageProgress.setMax(0);
            holder.mediaMessageProgress.setIndeterminate(true);
        }
        if (ChatMessageLayout.audioVideoProgressHandlerMap.get(mb.getMessageID()) != null) {
            holder.mediaMessageProgress.setProgress(ChatMessageLayout.audioVideoProgressHandlerMap.get(mb.getMessageID()));
        } else {
            holder.mediaMessageProgress.setProgress(0);
        }
        // INVISIBLE rather than GONE keeps the star's space, so the row layout does not shift.
        if (mb.getMessageStar() == 1)
            holder.starImage.setVisibility(View.VISIBLE);
        else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }

        // Only when asked does the base view draw the header for this row id.
        if (displayMessageHeader) {
            baseView.SetMessageHeader(id);
        }
    }

    /**
     * Binds an incoming message, or one of the user's own messages in a group. When the holder is
     * reused for a different id, the listener flag is cleared so that a download listener is
     * attached again.
     */
    public void SetRecieveMessageLayout(ChatRoomBean mb, ViewHolder holder, Context context, ChatMessageLayout baseView, int mediaType, boolean isGroupChat, ChatParentArrayAdapter.GroupNameModel model, int position, int id, boolean publicGroupRecieve, int viewMode, boolean displayMessageHeader) {
        InitailizeViewItem(mb, holder, publicGroupRecieve, viewMode);
        holder.position = position;
        if (holder.id != id)
            holder.clickListenerIsSet = false;
        holder.id = id;
        baseView.view.setTag(holder);
        SetCaption(mb, holder);
        Log.i("SetRecieveMessageLayout",mb.getMessageText());
        // A sender equal to the stored phone number, ignoring case, gets the outgoing bubble, and
        // right gravity further down.
        if(mb.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
            holder.mediaWrapper.setBackgroundResource(R.drawable.msg_out);
        }else{
            holder.mediaWrapper.setBackgroundResource(R.drawable.msg_in);
        }
        // In viewMode 10 the bubble is replaced by a flat colour: green for the user's own
        // messages and white for all others.
        if(viewMode==10) {
            holder.wrapperUnReadMessages.setVisibility(View.GONE);
            holder.mediaWrapper.setBackgroundResource(0);
            int color;
            if (mb.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
                color= holder.mediaWrapper.getResources().getColor(R.color.GreenMediaReplyBackground);
                holder.mediaWrapper.setBackgroundColor(color);


            }else{
                color=holder.mediaWrapper.getResources().getColor(R.color.White);
                holder.mediaWrapper.setBackgroundColor(color);

            }
            holder.mediaWrapper.setPadding(0, 1, 0, 1);
            holder.mainWrapper.setPadding(0, 0, 0, 0);
            final float scale = context.getResources().getDisplayMetrics().density;
            int widthPixels = (int) ((250 * scale) + 0.5f);
            int heightPixels = (int) ((230 * scale) + 0.5f);


            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) holder.mediaWrapper.getLayoutParams();
            layoutParams.width=widthPixels;
            layoutParams.height=heightPixels;
            holder.mediaWrapper.setLayoutParams(layoutParams);
            holder.mainWrapper.setLayoutParams(layoutParams);


        }

        // Sender label: the model's display name if it is not empty. Otherwise it is "You" when
        // the sender matches "+" plus the stored number, or the sender's profile name if not. A
        // colour is applied only when a model is given.
        if (isGroupChat) {
            // setting the message owner
            if (model != null) {
                if (model.getDisplayName().length() > 0)
                    holder.senderName.setText(model.getDisplayName());
                else {
                    if (mb.getMessageFrom().equalsIgnoreCase("+" + new PresistanceStore(context).getInternationalPhoneNumber()))
                        holder.senderName.setText("You");
                    else
                        holder.senderName.setText(mb.getFromProfileName());

                }
                holder.senderName.setTextColor(model.getColor());
            } else {
                if (mb.getMessageFrom().equalsIgnoreCase("+" + new PresistanceStore(context).getInternationalPhoneNumber()))
                    holder.senderName.setText("You");
                else
                    holder.senderName.setText(mb.getFromProfileName());
            }
            holder.senderName.setVisibility(View.VISIBLE);
        } else
            holder.senderName.setVisibility(View.GONE);
        // Status 109 with no thumbnail downloaded shows a framed label with the size text and a
        // listener that starts the download. Rows from public groups skip this branch.
        if (publicGroupRecieve == false && mb.getMessageStatus() == 109 && !MessageParser.isThumbNailDownloadedFromMessageInfo(mb.getLocalMessageInformation())) { //if the file wasn't downloaded, set download click listener to the image, to let the user click to download thumbnail
            holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
            holder.mediaIndicationContainer.setBackground(context.getResources().getDrawable(R.drawable.toast_frame));
            holder.mediaMessageFailedDownload.setVisibility(View.VISIBLE);
            (new ClickListener()).setDownloadClickListener(context, holder, mb);
        } else {
            // When the full media is already downloaded it is shown directly, and a media type of
            // 1 also gets the play overlay.
            if (
                    MessageParser.isMediaDownloadedFromMessageInfo(mb.getLocalMessageInformation())) {

                String fileName = MessageParser.getFileNameFromMessageInfo(mb.getLocalMessageInformation());

                if (fileName != null)
                    ImageLoader.getInstance(context).DisplayImage(null, fileName, holder.mediaMessage, mediaType);
                if (mediaType == 1) {
                    holder.videoPlay.setVisibility(View.VISIBLE);
                    holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                    holder.mediaIndicationContainer.setBackground(null);
                }

            } else if (MessageParser.isThumbNailDownloadedFromMessageInfo(mb.getLocalMessageInformation()) && !(mb.getMessageStatus() == 108 && holder.clickListenerIsSet)) {
                holder.clickListenerIsSet=true;
                (new ClickListener()).setDownloadClickListener(context, holder, mb);
                holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setBackground(context.getResources().getDrawable(R.drawable.toast_frame));
                holder.mediaMessageFailedDownload.setVisibility(View.VISIBLE);
                String fileName = MessageParser.getThumbNailFileNameFromMessageInfo(mb.getLocalMessageInformation());

                if (fileName != null)
                    ImageLoader.getInstance(context).DisplayImage(null, fileName, holder.mediaMessage, 0);

            }
            // Status 108 shows the progress bar and the cancel icon and hides the download label.
            // A missing entry in either map gives a value of 0, and unlike the send path the
            // indeterminate mode is not changed here.
            if (mb.getMessageStatus() == 108) {
                holder.mediaMessageProgress.setVisibility(View.VISIBLE);
                if (ChatMessageLayout.audioVideoMaxHandlerMap.get(mb.getMessageID()) != null)
                    holder.mediaMessageProgress.setMax(ChatMessageLayout.audioVideoMaxHandlerMap.get(mb.getMessageID()));
                else
                    holder.mediaMessageProgress.setMax(0);
                if (ChatMessageLayout.audioVideoProgressHandlerMap.get(mb.getMessageID()) != null) {
                    holder.mediaMessageProgress.setProgress(ChatMessageLayout.audioVideoProgressHandlerMap.get(mb.getMessageID()));
                } else
                    holder.mediaMessageProgress.setProgress(0);
                holder.imgCancel.setVisibility(View.VISIBLE);
                holder.mediaMessageFailedDownload.setVisibility(View.GONE);
                holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                holder.mediaIndicationContainer.setBackground(null);
            }
            // In public groups, a caption link stored by SetCaption shows the play overlay without
            // a frame.
            if (publicGroupRecieve == true) {
                    String url = MessageParser.getField(mb.getLocalMessageInformation(), "captionHttp");
                    if (url != null && url.length() > 7) { //the caption holds a link
                        holder.mediaIndicationContainer.setVisibility(View.VISIBLE);
                        holder.mediaIndicationContainer.setBackground(null);
                        holder.videoPlay.setVisibility(View.VISIBLE);
                    }

            }
        }
        // Only media type 2 shows the duration label.
        if (mb.getMediaType() == 2) {
            holder.videoDuration.setVisibility(View.VISIBLE);
        } else
            holder.videoDuration.setVisibility(View.GONE);

        if(mb.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())){
            ((LinearLayout) holder.mediaWrapper.getParent()).setGravity(Gravity.RIGHT);
        }
        else{
            ((LinearLayout) holder.mediaWrapper.getParent()).setGravity(Gravity.LEFT);
        }
        if (mb.getMessageStar() == 1)
            holder.starImage.setVisibility(View.VISIBLE);
        else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }


        // The header is requested from the base view only when displayMessageHeader is true.
        if (displayMessageHeader) {
            baseView.SetMessageHeader(id);
        }
        if (displayMessageHeader) {
            baseView.SetMessageHeader(id);
        }

    }

    /**
     * Resets every indicator that the two binders may turn on, so that a recycled row starts from
     * one known state. The bubble defaults to msg_in, or to no background in viewMode 10, and the
     * date is shown through getGUIDate.
     */
    public static void InitailizeViewItem(ChatRoomBean mb, ViewHolder holder, boolean publicGroupRecieve, int viewMode) {
        holder.mediaWrapper.setVisibility(View.VISIBLE);
        holder.mediaMessageDate.setText(ApplicationStatics.getGUIDate(mb.getMessageDate(), true));
        holder.message.setVisibility(View.GONE);
        holder.statusMedia.setVisibility(View.INVISIBLE);
        if (viewMode != 10)
            holder.mediaWrapper.setBackgroundResource(R.drawable.msg_in);
        else
            holder.mediaWrapper.setBackgroundResource(0);

        holder.mediaMessageProgress.setVisibility(View.GONE);
        holder.mediaMessageFailed.setVisibility(View.GONE);
        holder.mediaMessageFailedDownload.setVisibility(View.GONE);
        holder.mediaMessageFailedCompletely.setVisibility(View.GONE);
        holder.imgCancel.setVisibility(View.GONE);
        holder.videoPlay.setVisibility(View.GONE);
        holder.mediaIndicationContainer.setVisibility(View.GONE);
        // Runs last so that it can fill the duration and size texts on the reset views.
        assignMetaDataToImage(holder, mb, viewMode);

    }

    /**
     * In viewMode 10 the message text wraps the real message as "currentMsg", which holds a "type"
     * and a "msg" string; that string is parsed again and its type overrides the bean's media
     * type. Any JSONException is only printed, and the labels keep their previous text.
     */
    private static void assignMetaDataToImage(ViewHolder holder, ChatRoomBean mb, int viewMode) {
        int duration, mediaType;
        JSONObject mediaMessageObject, messageObject;
        String durationString;
        try {
            Log.i("assignMetaDataToImage",mb.getMessageText());
            mediaType=mb.getMediaType();
            if (viewMode == 10) {
                messageObject = new JSONObject(mb.getMessageText());
                mediaMessageObject = messageObject.getJSONObject("currentMsg");
                messageObject = new JSONObject(mediaMessageObject.getString("msg"));
                mediaType = mediaMessageObject.getInt("type");
            }
            else{
                messageObject=new JSONObject(mb.getMessageText());
            }
            if (mediaType == 2) {
                // The estimated duration is divided by 1000 using integer division before
                // formatting, so 65400 becomes 65.
                duration = messageObject.getInt("estimatedDuration") / 1000;
                durationString = Utilities.GetDurationString(duration);

                holder.videoDuration.setText(durationString);
                // The formatted size becomes the text of the download label. Type 4 reads the size
                // under MessageParser.IMAGE_SIZE, and any other type leaves both labels unchanged.
                String sizeString = Utilities.bytesToSize(messageObject.getLong("estimatedSize"));
                holder.mediaMessageFailedDownload.setText(sizeString);
            } else if (mediaType == 4) {
                String sizeString = Utilities.bytesToSize(messageObject.getLong(MessageParser.IMAGE_SIZE));
                holder.mediaMessageFailedDownload.setText(sizeString);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
