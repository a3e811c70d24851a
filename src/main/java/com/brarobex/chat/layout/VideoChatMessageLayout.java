/*
 * Binds video chat messages by delegating row inflation and binding to ImageLayoutHelper, then
 * optionally hides the media date and status. initView builds the row through the helper, and the
 * bind methods pass this instance on as the click listener owner. A tap either opens the message's
 * caption web address in a browser or plays the video in VideoPlayerActivity. showReplyLayout
 * builds a reply preview with a video thumbnail.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.brarobex.chat.attachment.Video.VideoPlayerActivity;
import com.util.MessageParser;

public class VideoChatMessageLayout extends ChatMessageLayout {

    /**
     * Passed to ImageLayoutHelper on every bind; the (int, int) constructor sets it.
     */
    int mediaSubType = 0;
    /**
     * When false, the bind methods hide the media status icon after the helper runs.
     */
    protected boolean isStatusVisible = true;
    /**
     * When false, the bind methods hide the media date after the helper runs.
     */
    protected boolean isDateVisible = true;

    public VideoChatMessageLayout(int i, int j) {
        layoutType = i;
        mediaSubType = j;
    }

    public VideoChatMessageLayout(View view, Context context, int i, int j, boolean isGroup,
                                  ChatFragment chatActivity, ChatParentArrayAdapter chatParentArrayAdapter, boolean publicGroup, boolean isGeneralChatLayout) {
        super(view, context, i, j, isGroup, chatActivity, chatParentArrayAdapter, publicGroup, isGeneralChatLayout);
    }

    public VideoChatMessageLayout() {

    }

    @Override
    public void ItemClicked(long id, int pos) {

        if ((MessageParser.isMediaDownloadedFromMessageInfo(chatRoomBean
                .getLocalMessageInformation()) && layoutType == 1)
                || layoutType == 0) {
            String webAddress = MessageParser.getField(chatRoomBean
                    .getLocalMessageInformation(), "captionHttp");
            // A caption of 7 characters or fewer, such as "abc.com", is not opened as a link, and
            // the tap falls through to video playback.
            if (webAddress != null && webAddress.length() > 7) {
                try {
                    if (!webAddress.startsWith("https://")
                            && !webAddress.startsWith("http://")) {
                        webAddress = "http://" + webAddress;
                    }
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse(webAddress));
                    context.startActivity(intent2);
                } catch (Exception e) {
                    // A failed startActivity, such as when no app handles the address, is only
                    // logged.
                    e.printStackTrace();
                }

                return;
            } else {

                String mediaPath = MessageParser.getFileNameFromMessageInfo(chatRoomBean
                        .getLocalMessageInformation());
                // With no file name in the message info there is nothing to play, so the tap is
                // ignored.
                if (mediaPath == null) {
                    return;
                }
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("videoPath", mediaPath);
                intent.putExtra("playVideo", "Y");
                context.startActivity(intent);
            }
        }

    }

    @Override
    public void RecieveMessageLayout(int position, int previousDateCheckPosition) {

        if (view != null) {
            if (!isGeneralChatLayout)
                view.setOnClickListener(this);
        }

        SetChatDate(holder, position, chatRoomBean.getMessageDate());

        ImageLayoutHelper imageLayoutHelper = new ImageLayoutHelper();
        imageLayoutHelper.SetRecieveMessageLayout(chatRoomBean, holder, context, this, 1,
                isGroup, groupNameModel, position, previousDateCheckPosition,
                isPublicGroup, mediaSubType, isGeneralChatLayout);

        // These checks run after the helper, so a false flag hides the view last. A true flag
        // leaves visibility as the helper set it.
        if (!isDateVisible) {
            holder.mediaMessageDate.setVisibility(View.GONE);
        }

        if (!isStatusVisible) {
            holder.statusMedia.setVisibility(View.GONE);
        }

    }

    public void setStatusVisible(boolean isStatusVisible) {
        this.isStatusVisible = isStatusVisible;
    }

    public void setDateVisible(boolean isDateVisible) {
        this.isDateVisible = isDateVisible;
    }

    @Override
    public void SendMessageLayout(int position, int previousDateCheckPosition) {

        if (view != null) {
            if (!isGeneralChatLayout)
                view.setOnClickListener(this);
        }

        SetChatDate(holder, position, chatRoomBean.getMessageDate());

        ImageLayoutHelper imageLayoutHelper = new ImageLayoutHelper();
        imageLayoutHelper.SetSendMessageLayout(chatRoomBean, holder, context, this, 1,
                position, previousDateCheckPosition, isPublicGroup, mediaSubType, isGeneralChatLayout);

        if (!isDateVisible) {
            holder.mediaMessageDate.setVisibility(View.GONE);
        }

        if (!isStatusVisible) {
            holder.statusMedia.setVisibility(View.GONE);
        }
    }

    @Override
    public View initView(LayoutInflater vi, ViewGroup parent, ViewHolder currentVH, int layoutType, int position, boolean clickListenerRequired) {

        currentVH.position = position;
        View view = new ImageLayoutHelper().setLayout(vi, parent, currentVH, layoutType,
                clickListenerRequired);

        InitializeEssentialItems(view, currentVH);

        return view;
    }

    @Override
    public void showReplyLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View replyContainer = layoutInflater.inflate(R.layout.item_reply_container_video, null);

        TextView textView = (TextView) replyContainer.findViewById(R.id.item_reply_tv_text);
        textView.setText("Video");

        ImageView imageView = (ImageView) replyContainer.findViewById(R.id.item_reply_iv_img);
        String path = MessageParser.getUploadedFilePath(chatRoomBean.getLocalMessageInformation());
        // The thumbnail is decoded on the calling thread, and a null bitmap leaves the image
        // empty.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);

        imageView.setImageBitmap(thumb);

        replyContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        chatActivity.showReplyMessage(replyContainer, chatRoomBean);
    }

}
