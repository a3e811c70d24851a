/*
 * Renders a chat bubble for a shared contact, whose text holds a name and a phone separated by a
 * comma, either plain or, when mediaSubType is 10, wrapped in JSON under currentMsg.msg. initView
 * inflates the send or receive layout and fills the ViewHolder. RecieveMessageLayout or
 * SendMessageLayout then extracts the text and calls InitializeContactInfo to set name, phone,
 * normalizedPhone and contactToChatWith. They also size the bubble and wire buttons that open the
 * contact, open a chat with it, or call DrawerSettingsUtils.LaunchTellFriend. The click listeners
 * read those shared fields when tapped, not when created, and showReplyLayout builds the preview
 * shown when replying to this message.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.brarobex.chat.attachment.ViewContactActivity;
import com.controller.ContactsSyncController;
import com.dao.CachedContactsDAO;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.model.CachedContactsBean;
import com.velverex.DrawerSettingsUtils;
import com.util.ApplicationStatics;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;

import org.json.JSONObject;

public class ContactChatMessageLayout extends ChatMessageLayout {
    /**
     * First two comma-separated tokens of the message text; phone stays as typed and is passed to
     * ViewContactActivity under the "phones" extra.
     */
    String name, phone;
    /**
     * Set only by the three-argument constructor; the value 10 selects the JSON reply format in
     * both bind methods and in showReplyLayout.
     */
    int mediaSubType;
    /**
     * Kept apart from the inherited context and used for the display density when converting dp
     * sizes to pixels.
     */
    Context context1;
    /**
     * Cached contact found for normalizedPhone, or null if none; contact type 2 makes the Message
     * button open a chat instead of LaunchTellFriend.
     */
    CachedContactsBean contactToChatWith = null;
    /**
     * E.164 form of the phone (plus sign, country code, digits, no separators); used as the cache
     * key and as the contactPhoneNumber extra for ChatActivity.
     */
    String normalizedPhone;
 /**
  * Used by the factory only to reach initView; no holder or chat data is bound on this instance.
  */
 public ContactChatMessageLayout(){
	 
 }
 
 
	/**
	 * Stores layout type, sub-type and context without calling the view-binding superclass
	 * constructor.
	 */
	public ContactChatMessageLayout(Context cxt, int layoutType, int mediaSubType) {

		this.layoutType = layoutType;
		this.mediaSubType = mediaSubType;
		this.context1 = cxt;
	}


	/**
	 * Binding constructor used by the factory; the base class takes the view and chat state, and
	 * the context is also kept in context1.
	 */
	public ContactChatMessageLayout(View v, Context context, int position,
			int layoutType, boolean isGroup, ChatFragment chatActivity,
			ChatParentArrayAdapter chatParentArrayAdapter,
			boolean _isGeneralChatLayout,
			boolean updateReadMessages) {
		super(v, context,position,layoutType,isGroup,chatActivity,chatParentArrayAdapter,_isGeneralChatLayout,
				updateReadMessages);
		this.context1 = context;
	}


	// Message text is "name,phone"; resolves the phone against the cached contacts
	void InitializeContactInfo(String finalMessageText)
	{

		// Both helpers are handed to ContactsSyncController.parsePhone to parse the raw phone
		// token.
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		PresistanceStore persistant= new PresistanceStore(context);
		// A text with no comma leaves tokens with one element, so there is no phone and the
		// contact is shown by name only; a name that itself contains a comma shifts the phone
		// into the wrong token.
		String [] tokens=finalMessageText.split(",");
		this.name=tokens[0];
		
		// An empty string rather than null, so the click listeners always pass a "phones" extra.
		this.phone=tokens.length > 1 ? tokens[1] : "";
		// This return and the null-parse return below skip the cache lookup, so the Message button
		// keeps its inflated label.
		if (tokens.length < 2)
			return;
        
		Phonenumber.PhoneNumber phoneNumber = ContactsSyncController.parsePhone(tokens[1], phoneUtil, persistant);
		 if (phoneNumber == null)
        	 return ;
		 normalizedPhone= phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		 contactToChatWith = CachedContactsDAO.getContactInfoNullNotFound(context, normalizedPhone);
		 if(contactToChatWith!=null)
		 {
			 // Type 2 is the case the Message click handler treats as chattable; only then is the
			 // label set here.
			 if(contactToChatWith.getContactType()==2)
			 {
				 if(holder.btnMessage!=null)
				 holder.btnMessage.setText("Message");
			 }
		 }
		
		
	}

	@Override
	public void RecieveMessageLayout(int p, int position) {

		// Position and date header are set before any content so the row's date grouping is known.
		holder.position = p;
		SetChatDate(holder, p, chatRoomBean.getMessageDate());

		// Default white bubble for received messages; the reply branch below replaces it.
		holder.contactWrapper.setBackgroundResource(R.drawable.white_bubble);
		// Starts empty so a failed JSON parse still reaches InitializeContactInfo, where an empty
		// string has no second token and shows no contact.
		String finalMessageText="";
			try
			{
		
				// reply messages carry the contact inside "currentMsg"
				if (mediaSubType == 10) {
					holder.wrapperUnReadMessages.setVisibility(View.GONE);
					JSONObject json = new JSONObject(chatRoomBean.getMessageText());
					json=json.getJSONObject("currentMsg");
					finalMessageText=json.getString("msg");
				
				}
				else
					finalMessageText=chatRoomBean.getMessageText();
			}
			catch(Exception e)
			{
				
			}
			
		InitializeContactInfo(finalMessageText);
		// Right-aligns when the sender equals the stored international number of the current user,
		// compared case-insensitively, otherwise left.
		if (this.chatRoomBean.getMessageFrom().equalsIgnoreCase(
				new PresistanceStore(context).getInternationalPhoneNumber()))
			((LinearLayout)holder.contactWrapper.getParent()).setGravity(Gravity.RIGHT);
		else
			((LinearLayout)holder.contactWrapper.getParent()).setGravity(Gravity.LEFT);
		if (mediaSubType == 10) {
			// Clearing the drawable first lets the solid colour set next replace the bubble image.
			holder.contactWrapper.setBackgroundResource(0);
			if (this.chatRoomBean.getMessageFrom().equalsIgnoreCase(
					new PresistanceStore(context)
							.getInternationalPhoneNumber()))
				holder.contactWrapper.setBackgroundColor(holder.contactWrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
			else
				holder.contactWrapper.setBackgroundColor(holder.contactWrapper.getResources().getColor(R.color.White));
			holder.contactWrapper.setPadding(0, 1, 0, 1);

			holder.mainWrapper.setPadding(0, 0, 0, 0);
			// Pixels are dp times density plus 0.5, truncated to round to nearest; e.g. at density
			// 1.5, 125 dp gives (int)(187.5 + 0.5) = 188 px.
			float scale = context1.getResources().getDisplayMetrics().density;
			// convert the DP into pixel

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.contactWrapper
					.getLayoutParams();
			
			int pixel = (int) (240 * scale + 0.5f);
			 params.width = pixel;
			pixel = (int) (125 * scale + 0.5f);
			params.height = pixel;
			
		
			holder.contactWrapper.setLayoutParams(params);

		}
		else if(this.isGroup)
		{
			// Non-reply group messages get 270 x 165 dp with the same rounding.
			float scale = context1.getResources().getDisplayMetrics().density;
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.contactWrapper
					.getLayoutParams();
			// set the width of the contact
			
			
			int pixel = (int) (270 * scale + 0.5f);
			 params.width = pixel;
			 pixel = (int) (165 * scale + 0.5f);
			params.height = pixel;
			
			holder.contactWrapper.setLayoutParams(params);
		}
		
		if(isGroup)
		{
		// Label is the group display name when non-empty, else the message's profile name; a
		// colour is applied only when groupNameModel exists.
		if (groupNameModel != null) {
			
			if (groupNameModel.getDisplayName().length() > 0)
				holder.senderName.setText(groupNameModel
						.getDisplayName());
			else
				holder.senderName.setText(chatRoomBean
						.getFromProfileName());
			holder.senderName.setTextColor(groupNameModel
					.getColor());
		} else
			holder.senderName.setText(chatRoomBean
					.getFromProfileName());
		holder.senderName.setVisibility(View.VISIBLE);
		}
		else
			holder.senderName.setVisibility(View.GONE);

		
		// Received bubbles never show a delivery status icon.
		holder.statusMedia.setVisibility(View.GONE);

		holder.messageDate.setText(ApplicationStatics.getGUIDate(
				chatRoomBean.getMessageDate(), true));
		holder.messageDate.setGravity(Gravity.LEFT);
		holder.btnContactName.setText(name);
		// The name button and the View button open ViewContactActivity with identical extras.
		holder.btnContactName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						ViewContactActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("phones", phone);
				context.startActivity(intent);
			}

		});

		holder.btnViewContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						ViewContactActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("phones", phone);
				context.startActivity(intent);
			}

		});

		// The choice is made at tap time from contactToChatWith as left by the latest lookup for
		// this instance.
		holder.btnMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (contactToChatWith != null
						&& contactToChatWith.getContactType() == 2) {
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("contactPhoneNumber", normalizedPhone);
					context.startActivity(intent);
				} else {
					DrawerSettingsUtils.LaunchTellFriend(context);
				}
			}
		});

		holder.btnViewContact.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Forwards to the base class with the row view rather than the pressed button, so
				// message-level long-press handling runs; returning true consumes the event.
				ContactChatMessageLayout.super.onLongClick(view);
				return true;
			}
		});

		holder.btnContactName.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ContactChatMessageLayout.super.onLongClick(view);
				return true;
			}
		});

		holder.btnMessage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ContactChatMessageLayout.super.onLongClick(view);
				return true;
			}
		});

		// Looks the contact up again by normalizedPhone; the avatar is set only when found,
		// otherwise the image view is left unchanged.
		contactToChatWith = CachedContactsDAO.getContactInfoNullNotFound(
				context, normalizedPhone);
		if (contactToChatWith != null) {
			ProfileImageUtil.setIcon(context, holder.avatarImageView,
					contactToChatWith.getPicture(), 56, 56,
					contactToChatWith.getContactClass(),
					contactToChatWith.getDefaultPictureID());
		}
		if (this.chatRoomBean.getMessageFrom().equalsIgnoreCase(
				new PresistanceStore(context).getInternationalPhoneNumber()))
			((LinearLayout)holder.contactWrapper.getParent()).setGravity(Gravity.RIGHT);
		else
			((LinearLayout)holder.contactWrapper.getParent()).setGravity(Gravity.LEFT);
		
		// Starred only when getMessageStar() is 1; INVISIBLE keeps the icon's space so the layout
		// doesn't shift.
		if(chatRoomBean.getMessageStar()==1)
		{
			holder.starImage.setVisibility(View.VISIBLE);
		}
		else
		  holder.starImage.setVisibility(View.INVISIBLE);
		// Header is added only in the general chat layout.
		if (isGeneralChatLayout)
			SetMessageHeader(position);
	}

	@Override
	public void SendMessageLayout(int p, int position) {
           
        
		
		// Same extraction as in RecieveMessageLayout: on a JSON failure the empty text yields no
		// contact.
		String finalMessageText="";
		try
		{
	
			// reply messages carry the contact inside "currentMsg"
			if (mediaSubType == 10) {
				holder.wrapperUnReadMessages.setVisibility(View.GONE);
				JSONObject json = new JSONObject(chatRoomBean.getMessageText());
				json=json.getJSONObject("currentMsg");
				finalMessageText=json.getString("msg");
			
			}
			else
				finalMessageText=chatRoomBean.getMessageText();
		}
		catch(Exception e)
		{
			
		}
		
		
		

		InitializeContactInfo(finalMessageText);
		// Sent replies always use the green reply colour and 250 x 125 dp, wider than the 240 dp
		// of received replies.
		if (mediaSubType == 10) {
			holder.contactWrapper.setBackgroundResource(0);
			holder.contactWrapper.setBackgroundColor(holder.contactWrapper.getResources().getColor(R.color.GreenMediaReplyBackground));
			holder.contactWrapper.setPadding(0, 1, 0, 1);

			holder.mainWrapper.setPadding(0, 0, 0, 0);
			float scale = context1.getResources().getDisplayMetrics().density;
			// convert the DP into pixel

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.contactWrapper
					.getLayoutParams();
			// set the width of the contact
			
			int pixel = (int) (250 * scale + 0.5f);
			 params.width = pixel;
			pixel = (int) (125 * scale + 0.5f);
			params.height = pixel;
			
			holder.contactWrapper.setLayoutParams(params);
		}
		else if(this.isGroup)
		{
			// Sent non-reply group messages get 270 x 135 dp, shorter than the received 165 dp
			// because no sender name is shown.
			float scale = context1.getResources().getDisplayMetrics().density;
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.contactWrapper
					.getLayoutParams();
			// set the width of the contact
			
			

			int pixel = (int) (270 * scale + 0.5f);
			 params.width = pixel;
			 pixel = (int) (135 * scale + 0.5f);
			params.height = pixel;
		
			holder.contactWrapper.setLayoutParams(params);
		}
		
		
		holder.position = p;
		SetChatDate(holder, p, chatRoomBean.getMessageDate());
		// Own messages hide the sender name and show the status icon that checkStatus fills below.
		holder.senderName.setVisibility(View.GONE);
		holder.statusMedia.setVisibility(View.VISIBLE);
		holder.messageDate.setText(ApplicationStatics.getGUIDate(
				chatRoomBean.getMessageDate(), true));

		holder.btnContactName.setText(name);
		holder.btnContactName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						ViewContactActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("phones", phone);
				context.startActivity(intent);
			}

		});

		holder.btnViewContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						ViewContactActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("phones", phone);
				context.startActivity(intent);
			}

		});

		holder.btnMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (contactToChatWith != null
						&& contactToChatWith.getContactType() == 2) {
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("contactPhoneNumber", normalizedPhone);
					context.startActivity(intent);
				} else {
					DrawerSettingsUtils.LaunchTellFriend(context);
				}
			}
		});

		holder.btnViewContact.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ContactChatMessageLayout.super.onLongClick(view);
				return true;
			}
		});

		holder.btnContactName.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ContactChatMessageLayout.super.onLongClick(view);
				return true;
			}
		});

		holder.btnMessage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ContactChatMessageLayout.super.onLongClick(view);
				return true;
			}
		});

		contactToChatWith = CachedContactsDAO.getContactInfoNullNotFound(
				context, normalizedPhone);

		if (contactToChatWith != null) {
			ProfileImageUtil.setIcon(context, holder.avatarImageView,
					contactToChatWith.getPicture(), 56, 56,
					contactToChatWith.getContactClass(),
					contactToChatWith.getDefaultPictureID());

		}
		// Sent bubbles are always right-aligned, with no check against the current user's number.
		checkStatus(chatRoomBean, holder.statusMedia, false);
		((LinearLayout)holder.contactWrapper.getParent()).setGravity(Gravity.RIGHT);
		
		
		if(chatRoomBean.getMessageStar()==1)
		{
			holder.starImage.setVisibility(View.VISIBLE);
		}
		else
		  holder.starImage.setVisibility(View.INVISIBLE);
		if (isGeneralChatLayout)
			SetMessageHeader(position);
	}

	@Override
	public void ItemClicked(long id,int value) {
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup parent,
			ViewHolder vh, int layoutType, int poistion, boolean isGroup) {
		View v=null;
		// Layout type 0 is the send layout as chosen by the factory; any other value inflates the
		// receive layout.
		if(layoutType==0)
		     v = inflater.inflate(R.layout.send_chat_contact_layout, parent, false);
		else
			 v = inflater.inflate(R.layout.receive_chat_contact_layout, parent, false);
		
		// The base class fills the shared holder fields before the contact-specific views are
		// looked up.
		InitializeEssentialItems(v, vh);
		vh.contactLayout = (LinearLayout) v
				.findViewById(R.id.location_layout);
		vh.contactWrapper= (RelativeLayout) v.findViewById(R.id.contactWrapper);
		vh.mainWrapper= (LinearLayout)v.findViewById(R.id.mainWrapper);
		vh.senderName= (TextView)v.findViewById(R.id.senderName);
		vh.messageDate = (TextView) v.findViewById(R.id.messageDates);
		vh.layoutStatus = (LinearLayout) v
				.findViewById(R.id.layout_status);
		vh.contactFrame = (FrameLayout) v
				.findViewById(R.id.contact_frame);
		vh.starImage = (ImageView) v
				.findViewById(R.id.starImage);
		vh.btnViewContact = (Button) v.findViewById(R.id.btn_view);
		
		
		vh.btnContactName= (Button)v.findViewById(R.id.btn_contact_name);
		vh.statusMedia = (ImageView) v
				.findViewById(R.id.media_status_image);

		vh.position = poistion;
		vh.btnMessage = (Button) v.findViewById(R.id.btn_message);
		vh.avatarImageView = (ImageView) v.findViewById(R.id.avatar_image);


		// The holder is stored as the tag so later binds of a recycled row can fetch it without
		// repeating the lookups.
		v.setTag(vh);
		return v;

	}


	@Override
	public void showReplyLayout() {
		// Inflated without a parent; showReplyMessage receives the container and places it.
		LayoutInflater m_inf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contactscontainer = m_inf.inflate(
				R.layout.item_reply_container_contact,
				null);

		TextView userNametv = (TextView) contactscontainer
				.findViewById(R.id.item_reply_tv_text);

		// Reply-format messages carry the contact text inside "currentMsg"; the name is the text up
		// to its first comma.
		String replayToNonDecrypted = chatRoomBean.getMessageText();
		if (mediaSubType == 10) {
			try {
				replayToNonDecrypted = new JSONObject(replayToNonDecrypted)
						.getJSONObject("currentMsg").getString("msg");
			} catch (Exception e) {
			}
		}

		// If the JSON parse failed the raw text is split instead; e.g. "Alice,+15551234567" shows
		// "Contact: Alice", and text with no comma shows whole.
		String[] result = replayToNonDecrypted.split(",");

		userNametv.setText("Contact: " + result[0]);

		chatActivity.showReplyMessage(contactscontainer,
				chatRoomBean);

	}
	
	
}
