/*
 * Shows a photo message by handing both send and receive binding to ImageLayoutHelper after it
 * sets the click listener and the chat date. The isDateVisible and isStatusVisible flags are
 * checked after the helper runs, so a setter call before binding hides the date or the status
 * icon. A click opens the caption as a web URL when one exists. Otherwise it opens ChatImageViewer
 * for the room at the clicked position. The reply preview shows a 100 by 100 thumbnail of the
 * uploaded file.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatImageViewer;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.util.MessageParser;

public class PhotoChatMessageLayout extends ChatMessageLayout {
	/**
	 * Passed unchanged to ImageLayoutHelper in both bind methods.
	 */
	int mediaSubType = 0;
	/**
	 * Both flags default to true and only take effect at the next bind.
	 */
	protected boolean isDateVisible = true;
	protected boolean isStatusVisible = true;



	public PhotoChatMessageLayout(int layoutType,
			int mediaSubType) {
		super();
		this.layoutType = layoutType;
		this.mediaSubType = mediaSubType;
	}

	public PhotoChatMessageLayout() {

	}

	public PhotoChatMessageLayout(final View root, Context context,
			int layoutType, int mediaSubType,
			boolean isGroup, ChatFragment activity, ChatParentArrayAdapter adapter, boolean isPublicGroup, boolean isBroadcast) {
		super(root, context, layoutType, mediaSubType, isGroup, activity, adapter, isPublicGroup, isBroadcast);



	}


	@Override
	public void ItemClicked(long groupMessageID, int position) {
		Log.i("PhotoChatMessageLayout", "PhotoChatMessageLayoutItemClicked");
		String filePath = chatRoomBean.getLocalMessageInformation();

		// The captionHttp field is read from the message's local information string.
		String caption = MessageParser.getField(filePath,"captionHttp");

		if (caption != null && caption.length() > 7) {

			try {

                    if (!caption.startsWith("https://")
                            && !caption.startsWith("http://")) {
                        caption = "http://" + caption;
                    }


                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                openUrlIntent.setData(Uri.parse(caption));
                context.startActivity(openUrlIntent);
                // Returning here skips the image viewer. If startActivity throws, for example when
                // no app handles the URL, the catch falls through to the viewer instead.
                return;

            } catch (Exception ex) {
                ex.printStackTrace();
            }

		}

		// For any layoutType other than 0, the viewer opens only once the message info records the
		// media as downloaded.
		if (layoutType != 0
				&& !MessageParser.isMediaDownloadedFromMessageInfo(filePath))
			return;

		Intent intent = new Intent(context, ChatImageViewer.class);
		intent.putExtra("room_id", chatRoomBean.getRoomID());
		intent.putExtra("position", position);
		context.startActivity(intent);

	}

	@Override
	public void RecieveMessageLayout(int position, int viewType) {
		// The click listener is the layout itself and is attached only outside the general chat
		// layout.
		if (view != null && !isGeneralChatLayout) {
			view.setOnClickListener(this);
		}
		SetChatDate(holder, position, chatRoomBean.getMessageDate());
		// The receive path also passes group state and the name model, which SendMessageLayout
		// omits.
		new ImageLayoutHelper().SetRecieveMessageLayout(chatRoomBean, holder,
				context, this, 0, isGroup, groupNameModel, position, viewType,
				isPublicGroup, mediaSubType, isGeneralChatLayout);
		if(!isDateVisible){
			holder.mediaMessageDate.setVisibility(View.GONE);
		}
		if(!isStatusVisible){
			holder.statusMedia.setVisibility(View.GONE);
		}
	}

	@Override
	public void SendMessageLayout(int position, int viewType) {
		if (view != null && !isGeneralChatLayout) {
			view.setOnClickListener(this);
		}
		SetChatDate(holder, position, chatRoomBean.getMessageDate());
		new ImageLayoutHelper().SetSendMessageLayout(chatRoomBean, holder,
				context, this, 0, position, viewType, isPublicGroup,
				mediaSubType, isGeneralChatLayout);
		if(!isDateVisible){
			holder.mediaMessageDate.setVisibility(View.GONE);
		}
		if(!isStatusVisible){
			holder.statusMedia.setVisibility(View.GONE);
		}
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup parent,
			ViewHolder holder, int viewType, final int position,
			boolean isRecycled) {
		// Position is stored before the helper inflates the view.
		holder.position=position;
		View retval = new ImageLayoutHelper().setLayout(inflater, parent,
				holder, viewType, isRecycled);

		InitializeEssentialItems(retval, holder);
		return retval;
	}

	@Override
	public void showReplyLayout() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View replyItemLayout = inflater.inflate(
				R.layout.item_reply_container_photo, null);
		TextView text = (TextView) replyItemLayout
				.findViewById(R.id.item_reply_tv_text);
		text.setText("Photo");

		ImageView imageView = (ImageView) replyItemLayout
				.findViewById(R.id.item_reply_iv_img);
		// The thumbnail comes from resizeBitmap, using the uploaded file path and 100 by 100
		// bounds.
		imageView.setImageBitmap(resizeBitmap(MessageParser
				.getUploadedFilePath(chatRoomBean.getLocalMessageInformation()),
				100, 100));
		replyItemLayout
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		chatActivity.showReplyMessage(replyItemLayout,
				chatRoomBean);
	}
	public void setDateVisible(boolean isDateVisible) {
		this.isDateVisible = isDateVisible;
	}

	public void setStatusVisible(boolean isStatusVisible) {
		this.isStatusVisible = isStatusVisible;
	}
}
