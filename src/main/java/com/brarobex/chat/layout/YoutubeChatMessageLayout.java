/*
 * Renders a chat bubble that shows a YouTube link, loads a thumbnail for it, and opens the link in
 * a browsable VIEW intent when the thumbnail is tapped. Subtype 10 reads the link from a nested
 * JSON field (currentMsg.msg) and draws a flat square 250dp bubble. Otherwise the message text
 * itself is the link, and group chats get a fixed-size bubble. initView must fill the holder
 * before either bind method runs, since both write only to holder views.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.util.ApplicationStatics;
import com.util.ImagesCache.ImageLoader;
import com.util.PresistanceStore;

import org.json.JSONObject;

public class YoutubeChatMessageLayout extends ChatMessageLayout {

    /**
     * Context kept for display-density lookups; both non-empty constructors set it.
     */
    Context context1;
    /**
     * A value of 10 selects the nested-JSON link and the square bubble; in this class only the
     * three-argument constructor assigns it, so otherwise it stays 0.
     */
    int mediaSubType;

    public YoutubeChatMessageLayout(View v, Context context, int layoutType, int mediaType, boolean isGroupChat, ChatFragment chatFragment
            , ChatParentArrayAdapter parentArrayAdapter, boolean isGeneralChatInformation, boolean isNewMessage) {
        super(v, context, layoutType, mediaType, isGroupChat, chatFragment, parentArrayAdapter, isGeneralChatInformation, isNewMessage);
        context1 = context;
    }

    public YoutubeChatMessageLayout() {
    }

    /**
     * Assigns only layoutType, mediaSubType and context1; no view or chat objects are set here.
     */
    public YoutubeChatMessageLayout(Context context, int layoutType, int mediaSubType) {
        this.layoutType = layoutType;
        this.mediaSubType = mediaSubType;
        context1 = context;
    }

    /**
     * A layoutType of 0 inflates the send layout and any other value inflates the receive layout.
     */
    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, ViewHolder holder, int layoutType, int position, boolean showSender) {
        View view;
        if (layoutType == 0) {
            view = inflater.inflate(
                    R.layout.send_chat_youtube_layout, parent,
                    false);
        } else {
            view = inflater.inflate(
                    R.layout.receive_chat_youtube_layout, parent,
                    false);
        }
        InitializeEssentialItems(view, holder);
        holder.senderName = (TextView) view.findViewById(R.id.senderName);
        holder.mediaWrapper = (RelativeLayout) view.findViewById(R.id.wrapper);
        holder.mainWrapper = (LinearLayout) view.findViewById(R.id.mainWrapper);
        holder.statusImage = (ImageView) view.findViewById(R.id.statusImage);
        holder.messageDate = (TextView) view
                .findViewById(R.id.messageDates);
        holder.starImage = (ImageView) view.findViewById(R.id.starImage);
        holder.videoThumb = (ImageView) view.findViewById(R.id.video_thumb);
        holder.message = (TextView) view.findViewById(R.id.link);
        // Linkify.ALL makes web URLs, email addresses and phone numbers in the link text
        // clickable.
        holder.message.setAutoLinkMask(Linkify.ALL);
        holder.position = position;
        view.setTag(holder);
        return view;
    }

    @Override
    public void RecieveMessageLayout(int position, int headerPosition) {

        holder.position = position;
        // An own-number match, compared case-insensitively, picks the outgoing bubble even on the
        // receive path.
        if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
            holder.mediaWrapper.setBackgroundResource(R.drawable.msg_out);
        } else {
            holder.mediaWrapper.setBackgroundResource(R.drawable.msg_in);
        }
        SetChatDate(holder, position, chatRoomBean.getMessageDate());
        // Subtype 10 hides the unread marker and replaces the bubble drawable with a flat colour.
        // It sizes a 250dp square: at density 2.0, 250*2.0+0.5 = 500.5, which truncates to 500 px.
        // The +0.5 makes the int cast round to the nearest pixel.
        if (mediaSubType == 10) {
            holder.wrapperUnReadMessages.setVisibility(View.GONE);
            // Clearing the drawable first makes the plain colour below the only background.
            holder.mediaWrapper.setBackgroundResource(0);
            if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
                holder.mediaWrapper.setBackgroundColor(holder.mediaWrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
            } else {
                holder.mediaWrapper.setBackgroundColor(holder.mediaWrapper.getResources().getColor(R.color.White));
            }
            holder.mediaWrapper.setPadding(0, 1, 0, 1);
            holder.mainWrapper.setPadding(0, 0, 0, 0);
            int dip = 250;
            float scale = context1.getResources().getDisplayMetrics().density;
            dip = (int) (dip * scale + 0.5f);
            // The cast requires the wrapper's parent to be a LinearLayout; any other parent throws
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mediaWrapper.getLayoutParams();
            params.width = dip;
            params.height = dip;
            holder.mediaWrapper.setLayoutParams(params);
        } else if (isGroup) {
            int width = 270, height = 275;
            float scale = context1.getResources().getDisplayMetrics().density;
            width = (int) (width * scale + 0.5f);
            height = (int) (height * scale + 0.5f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mediaWrapper.getLayoutParams();
            params.width = width;
            params.height = height;
            holder.mediaWrapper.setLayoutParams(params);
        }
        String messageDate = ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true);
        holder.messageDate.setText(messageDate);
        if (isGroup) {
            if (groupNameModel != null) {
                holder.senderName.setText(groupNameModel.getDisplayName());
                holder.senderName.setTextColor(groupNameModel.getColor());
            } else {
                holder.senderName.setText(chatRoomBean.getFromProfileName());
            }
            holder.senderName.setVisibility(View.VISIBLE);
        } else {
            holder.senderName.setVisibility(View.GONE);
        }
        holder.statusImage.setVisibility(View.GONE);
        // If the subtype-10 JSON lacks currentMsg.msg, media stays empty, so the link text is
        // blank and a tap parses an empty URI.
        String media = "";
        try {
            if (mediaSubType == 10) {
                JSONObject jsonObject = new JSONObject(chatRoomBean.getMessageText());
                JSONObject currentMsg = jsonObject.getJSONObject("currentMsg");
                media = currentMsg.getString("msg");
            } else {
                media = chatRoomBean.getMessageText();
            }
        } catch (Exception e) {

        }

        holder.message.setText(media);
        // Resets to the template drawable first so a reused view does not keep a previous
        // thumbnail.
        holder.videoThumb.setImageDrawable(context.getResources().getDrawable(
                R.drawable.image_layout_template));
        // Copied to a final local so the anonymous click listener can capture it.
        final String msgText = media;
        ImageLoader.getInstance(context).DisplayImage(null, chatRoomBean.getMessageText(), holder.videoThumb, 3);
        // The thumbnail opens the link only in a normal chat, not in the general chat layout.
        if (!isGeneralChatLayout) {
            holder.videoThumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(msgText));
                    chatActivity.startActivity(intent);
                }
            });
        }
        if (chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
            ((LinearLayout) holder.mediaWrapper.getParent()).setGravity(Gravity.RIGHT);
        } else {
            ((LinearLayout) holder.mediaWrapper.getParent()).setGravity(Gravity.LEFT);
        }
        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }
        if (this.isGeneralChatLayout) {
            SetMessageHeader(headerPosition);
        }
    }

    /**
     * Mirrors the receive binding, with these differences: the colour is always green, the bubble
     * is always right-aligned, the group height is 255dp instead of 275, and the status icon is
     * set through checkStatus.
     */
    @Override
    public void SendMessageLayout(int position, int headerPosition) {
        holder.position = position;
        SetChatDate(holder, position, chatRoomBean.getMessageDate());


        if (mediaSubType == 10) {
            holder.wrapperUnReadMessages.setVisibility(View.GONE);
            holder.mediaWrapper.setBackgroundResource(0);
            holder.mediaWrapper.setBackgroundColor(holder.mediaWrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
            holder.mediaWrapper.setPadding(0, 1, 0, 1);
            holder.mainWrapper.setPadding(0, 0, 0, 0);
            int dip = 250;
            float scale = context1.getResources().getDisplayMetrics().density;
            dip = (int) (dip * scale + 0.5f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mediaWrapper.getLayoutParams();
            params.width = dip;
            params.height = dip;
            holder.mediaWrapper.setLayoutParams(params);
        } else if (isGroup) {
            int width = 270, height = 255;
            float scale = context1.getResources().getDisplayMetrics().density;
            width = (int) (width * scale + 0.5f);
            height = (int) (height * scale + 0.5f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mediaWrapper.getLayoutParams();
            params.width = width;
            params.height = height;
            holder.mediaWrapper.setLayoutParams(params);
        }
        String media = "";
        try {
            if (mediaSubType == 10) {
                JSONObject jsonObject = new JSONObject(chatRoomBean.getMessageText());
                JSONObject currentMsg = jsonObject.getJSONObject("currentMsg");
                media = currentMsg.getString("msg");
            } else {
                media = chatRoomBean.getMessageText();
            }
        } catch (Exception e) {

        }
        holder.message.setText(media);
        String messageDate = ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true);
        holder.messageDate.setText(messageDate);
        holder.videoThumb.setImageDrawable(context.getResources().getDrawable(
                R.drawable.image_layout_template));
        final String msgText = media;
        // Here the thumbnail is loaded from the extracted link, so for subtype 10 the loader gets
        // the URL rather than the whole JSON.
        ImageLoader.getInstance(context).DisplayImage(null, media, holder.videoThumb, 3);
        if (!isGeneralChatLayout) {
            holder.videoThumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(msgText));
                    chatActivity.startActivity(intent);
                }
            });
        }
        checkStatus(chatRoomBean, holder.statusImage, false);
        ((LinearLayout) holder.mediaWrapper.getParent()).setGravity(Gravity.RIGHT);
        if (chatRoomBean.getMessageStar() == 1) {
            holder.starImage.setVisibility(View.VISIBLE);
        } else {
            holder.starImage.setVisibility(View.INVISIBLE);
        }
        if (this.isGeneralChatLayout) {
            SetMessageHeader(headerPosition);
        }
    }

    /**
     * Uses the text reply layout with a "YouTube: " prefix; if the subtype-10 JSON cannot be read,
     * the raw message text is shown instead.
     */
    @Override
    public void showReplyLayout() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.item_reply_container_text,
                null);
        TextView txtMessageReply = (TextView) itemView
                .findViewById(R.id.item_reply_tv_text);
        // For subtype 10 the preview shows the link from currentMsg.msg, not the whole JSON.
        String media = chatRoomBean.getMessageText();
        if (mediaSubType == 10) {
            try {
                media = new JSONObject(media).getJSONObject("currentMsg").getString("msg");
            } catch (Exception e) {

            }
        }
        txtMessageReply.setText("YouTube: " + media);
        chatActivity.showReplyMessage(itemView, chatRoomBean);
    }

    /**
     * Item clicks do nothing here; the link opens only through the thumbnail listener.
     */
    @Override
    public void ItemClicked(long id, int position) {

    }
}
