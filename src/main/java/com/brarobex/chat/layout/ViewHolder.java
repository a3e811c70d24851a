/*
 * Holds references to the views of one chat row, filled by a layout's initView and read by its
 * bind methods, so each bind reuses the lookups instead of searching the view tree again. A single
 * class covers text, media, audio, contact, location, file, vote and link-preview rows, so any one
 * row fills only some fields and the rest stay null.
 */
package com.brarobex.chat.layout;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {

    public TextView messageDate;
    public TextView senderName;
    public TextView commentMessage, fromTo, chatRoomMessageDate,
            chatRoomUnReadMessages;
    public View separator;
    public LinearLayout wrapper;
    public LinearLayout mainWrapper;
    public ImageView statusImage, starImage;
    public int id;
    /**
     * The row position passed to initView when the view was built.
     */
    public int position;
    public ImageView mediaMessage;
    public TextView mediaMessageFailed;
    public TextView mediaMessageFailedDownload;
    public TextView mediaMessageFailedCompletely;
    public ProgressBar mediaMessageProgress;
    public TextView mediaMessageDate;
    public TextView receivedMessageDate;

    public TextView videoDuration;
    public ImageView videoPlay, profileImage;
    public ImageView senderImage;
    public ImageView videoThumb;
    public FrameLayout mediaIndicationContainer;
    public FrameLayout audioFrame;

    public LinearLayout audioLinear, contactLinear;
    public LinearLayout mainContactWrapper, mainLocationWrapper, mainYouTubeWrapper, mainFileWrapper;
    public FrameLayout contactFrame, locationFrame;
    public LinearLayout audioLayout, contactLayout, oldMsgLayout, currentMsgLayout;
    public RelativeLayout mediaWrapper, contactWrapper, locationWrapper, voteWrapper;
    public ImageView file_frame, upload_image;
    public LinearLayout fileWrapper;
    public Button btnContactName, btnMessage, title;
    public ImageView imgCancel;
    public Button btnViewContact, mapBtnView, playButton;
    public ImageView btnPlayPause, mapView, voteBtn;
    public ImageView mediaStatusImage;
    public LinearLayout wrapperChatDate;
    public LinearLayout wrapperUnReadMessages;
    public TextView message;
    public TextView audioTimeField1;
    public LinearLayout layoutStatus;
    public LinearLayout audioWrapper;
    ImageView avatarImageView;
    public ImageView statusMedia;
    public TextView received_messageDate;
    public ProgressBar seekbar, seekbar1, receivedSeekbar;
    public LinearLayout received_layoutStatus;
    public LinearLayout receivedLayoutStatus;
    public ImageView audioPlayImage;
    public ImageView received_statusMedia;
    public RelativeLayout messageHeader;
    public TextView urlDescription, urlDomain;
    public ImageView urlImage;
    /**
     * Link-preview containers: the text bind hides both first and passes both to the image loader
     * for a web-address message.
     */
    public LinearLayout urlLayout, urlLayout2;
    /**
     * Package-private flag that starts false for each new holder.
     */
    boolean clickListenerIsSet = false;

}
