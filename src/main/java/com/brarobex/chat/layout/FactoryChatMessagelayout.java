/*
 * Maps a message's media type code to the ChatMessageLayout subclass that handles it, in two
 * steps. InitView inflates a fresh row through a throwaway instance's initView, and
 * getChatMessageLayout builds the instance that binds a message to a view. Both first compute send
 * (0) or receive (1) with getMessageLayoutType from the same sender, user number and star status,
 * so the inflated layout and the binding side agree. Codes 0, 12 and 13 share the text layout, and
 * unlisted codes fall back to SystemMessageLayout.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;

public class FactoryChatMessagelayout {
	// 0 = send layout, 1 = receive layout
	static int getMessageLayoutType( String currentUserPhoneNumber,
			String messageFrom,int starStatus) {
		if(messageFrom.equalsIgnoreCase(currentUserPhoneNumber) &&
				starStatus!=1)
		   return 0;
		else
		   return 1;
		
	}
	/**
	 * Every case passes the same arguments except the default SystemMessageLayout, which takes no
	 * updateReadMessages.
	 */
	public static ChatMessageLayout getChatMessageLayout(View v, Context context,int position, final int mediaType, String messageFrom,
			String currentUserPhoneNumber, boolean isGroup, ChatFragment chatActivity2, ChatParentArrayAdapter adapter,boolean _isGeneralChatLayout,
			int starStatus,boolean updateReadMessages) {
		int chatLayoutType=getMessageLayoutType(currentUserPhoneNumber, messageFrom,starStatus);
		
		
		// Codes mapped here: 1 audio, 2 video, 3 location, 4 photo, 5 contact, 6 file, 8 YouTube,
		// 9 voting, 10 reply, 11 live location.
		switch (mediaType) {
		case 1:
			return  new AudioChatMessageLayout(v, context,position,chatLayoutType, isGroup, chatActivity2, adapter,_isGeneralChatLayout,updateReadMessages);
		case 4:
			return new PhotoChatMessageLayout(v, context,position,chatLayoutType, isGroup, chatActivity2, adapter,_isGeneralChatLayout,updateReadMessages);
		case 3:
			return new LocationChatMessageLayout(v, context,position, chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout, updateReadMessages);
			
		case 5:
			return new ContactChatMessageLayout(v, context,position, chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout, updateReadMessages);
		case 10:
			return new ReplyChatMessageLayout(v, context,position, chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout,updateReadMessages);
		case 2:
			return new VideoChatMessageLayout(v, context, position,chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout, updateReadMessages);
		case 6:
			return new FileChatMessageLayout(v, context, position,chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout, updateReadMessages);
			
		
	
	// Codes 0, 12 and 13 fall through to the same text layout.
	case 0:
		case 12:
		
		case 13:	
			return new TextChatMessageLayout(v, context,position,chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout,updateReadMessages);
	
			
		case 8:
			return new YoutubeChatMessageLayout(v, context,position, chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout, updateReadMessages);
		case 9:
			 return new VotingChatMessageLayout(v, context,position, chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout, updateReadMessages);
		case 11:
		   return new LiveLocationMessageLayout(v, context,position, chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout, updateReadMessages);	
			
		// Any unlisted code, such as 7 or 1000, gets a SystemMessageLayout.
		default:
			return new SystemMessageLayout(v, context,position, chatLayoutType,isGroup, chatActivity2, adapter,_isGeneralChatLayout);
		}

	}

	/***
	 * Initialize view instances based on mediaType.
	 */
	public static View InitView(int mediaType,
			LayoutInflater inflater, ViewGroup parent, String senderFrom,
			String currentUserPhoneNumber, int position, boolean isGroup,int starStatus) {
		
		int chatLayoutType=getMessageLayoutType(currentUserPhoneNumber, senderFrom,starStatus);
		View view = null;
		// Built with the no-argument constructors, so it holds no chat data and is used only for
		// its initView; each case passes a new ViewHolder.
		ChatMessageLayout chatFragment = null;
		switch (mediaType) {
		case 1:
			chatFragment= new AudioChatMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
			
		case 11:
			   chatFragment= new LiveLocationMessageLayout();
				view=chatFragment.initView(inflater, parent,
						new ViewHolder(), chatLayoutType, position, isGroup);
				break;	
		case 2:
			chatFragment= new VideoChatMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
			
		case 5:
			chatFragment= new ContactChatMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
		case 3:
			chatFragment= new LocationChatMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
			
			case 10:
				chatFragment= new ReplyChatMessageLayout();
				view=chatFragment.initView(inflater, parent,
						new ViewHolder(), chatLayoutType, position, isGroup);
				break;	
		case 6:
			chatFragment= new FileChatMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
		case 4:
			chatFragment= new PhotoChatMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
	
			// Codes 12, 0 and 13 fall through to the text layout, matching getChatMessageLayout.
			case 12:
						
			case 0:
			
				case 13:
					chatFragment= new TextChatMessageLayout();
					view=chatFragment.initView(inflater, parent, new ViewHolder(), chatLayoutType, position, isGroup);
					break;
		case 8:
			chatFragment= new YoutubeChatMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
		case 9:
			chatFragment= new VotingChatMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
		// Same outcome as the default branch; listed explicitly for code 1000.
		case 1000:
			chatFragment= new SystemMessageLayout();
			view=chatFragment.initView(inflater, parent,
					new ViewHolder(), chatLayoutType, position, isGroup);
			break;
			
		default:
			   chatFragment= new SystemMessageLayout();
				view=chatFragment.initView(inflater, parent,
						new ViewHolder(), chatLayoutType, position, isGroup);
				break;	
		}
		// Non-null for every code, since each case and the default assign the inflated view.
		return view;
	}


}
