/*
 * Shows a system message as a single text line. Both bind methods do the same three steps: they
 * store the position, set the chat date, and copy the message text into the messageDate view.
 * initView inflates one layout for every view type. Clicks and reply previews do nothing.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;

public class SystemMessageLayout extends ChatMessageLayout {

	public SystemMessageLayout(final View view, Context context, int layoutType, int mediaSubType, boolean isGroup, ChatFragment chatActivity, ChatParentArrayAdapter adapter, boolean isPublicGroup) {
		// A system message is always built with false for the broadcast flag.
		super(view, context,layoutType,mediaSubType,isGroup,chatActivity,adapter,isPublicGroup,false);
	}

	public SystemMessageLayout() {
	}

	@Override
	public void RecieveMessageLayout(int position,int viewType) {
		holder.position=position;
		SetChatDate(holder, position, chatRoomBean.getMessageDate());
		systemLayout();
	}

	@Override
	public void SendMessageLayout(int position,int viewType) {
		holder.position=position;
		SetChatDate(holder, position, chatRoomBean.getMessageDate());
		systemLayout();
	}

	@Override
	public void showReplyLayout() {

	}

	public void Displaylayout() {
		systemLayout();
	}

	public void systemLayout() {

		// The message text itself, not a date, goes into the messageDates view.
		holder.messageDate.setText(chatRoomBean.getMessageText());

	}

	@Override
	public void ItemClicked(long groupMessageID, int position) {

	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup parent,
			ViewHolder holder, int viewType, final int position,
			boolean isRecycled) {
		View retval ;
		// The viewType is ignored, so sent and received system messages share one layout.
		retval=inflater.inflate(R.layout.send_system_layout,parent, false);
		holder.wrapperChatDate = (LinearLayout) retval
				.findViewById(R.id.wrapperChatDate);
		holder.chatRoomMessageDate = (TextView) retval
				.findViewById(R.id.chatroomMessageDates);
		holder.wrapper = (LinearLayout) retval
				.findViewById(R.id.wrapper);
		holder.messageDate = (TextView) retval.findViewById(R.id.messageDates);
		InitializeEssentialItems(retval, holder);
		retval.setTag(holder);
		return retval;

	}



}
