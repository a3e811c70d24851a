package com.brarobex.chat.layout;

import anas.chat.client.ProgressHandler;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.CreateProfileActivity;
import com.brarobex.chat.ActionbarMisc;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatArrayAdapter;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Base class for one chat row. It binds a ChatRoomBean to a recycled view, handles clicks and long
 * clicks, and drives the shared multi-select action mode. Subclasses supply the sent and received
 * layouts.
 */
public abstract class ChatMessageLayout implements View.OnClickListener, View.OnLongClickListener {

	public Date prevMessageDate = null;
	public int prevMessageUnReadStatus;
	public static Map<String, ProgressHandler> progressHandlerMap =Collections.synchronizedMap(new HashMap<String, ProgressHandler>());
	public static Map<String,Integer> audioVideoMaxHandlerMap =Collections.synchronizedMap(new HashMap<String, Integer>());
	public static Map<String,Integer> audioVideoRetryHandlerMap =Collections.synchronizedMap(new HashMap<String, Integer>());
	public static Map<String, Integer> audioVideoProgressHandlerMap =Collections.synchronizedMap(new HashMap<String, Integer>());

	public static Map<String,ImageView> ImageViewMessageMap =Collections.synchronizedMap(new WeakHashMap<String, ImageView>());
	boolean unreadMessage = false;
	boolean isGroup = false;
	boolean isPublicGroup = false;
    boolean isGeneralChatLayout = false;
	public static boolean ReadNotificationThreadIsRunning=false;
	protected  ChatParentArrayAdapter.GroupNameModel groupNameModel =null;
	public static Map<String, String> canelVideoEncodingMessageMap =Collections.synchronizedMap(new WeakHashMap<String, String>());
	Context context;
	View view;
	int layoutType;
	public ChatFragment chatActivity;
	private ChatParentArrayAdapter chatArrayAdapter;

	ViewHolder holder;

	protected ChatRoomBean chatRoomBean;

	public ChatMessageLayout() {
		unreadMessage = false;
	}

	/**
	 * The view's tag must already hold a ViewHolder, since it is cast here and again on every
	 * click.
	 */
	ChatMessageLayout(View v, Context ctx, int pos, int layoutType, boolean isGroup,ChatFragment chatActivity,ChatParentArrayAdapter chatArrayAdapter, boolean isPublicGroup, boolean isGeneralChatLayout) {
		this.context = ctx;
		view = v;
		this.isPublicGroup=isPublicGroup;
		this.isGroup = isGroup;
        this.isGeneralChatLayout = isGeneralChatLayout;
		this.layoutType = layoutType;
		this.chatActivity = chatActivity;
		this.chatArrayAdapter = chatArrayAdapter;
		chatRoomBean = new ChatRoomBean();
		setChatBean(pos);
		if (v != null) {
			holder = (ViewHolder) v.getTag();

			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			unreadMessage = false;
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setChatRoomBean(ChatRoomBean bean) {
		chatRoomBean = bean;
	}

	public void ItemlongClicked() {
	}

	public abstract void ItemClicked(long l, int pos);

	/**
	 * The previous bean's date is read only for positions above 0. Position 0 keeps whatever
	 * prevMessageDate already held, and SetChatDate shows a header there regardless.
	 */
	public void setChatBean(int pos) {
		chatRoomBean = chatArrayAdapter.getItemBean(pos);
		if(pos>0)
		prevMessageDate = chatArrayAdapter.getItemBean(pos - 1).getMessageDate();

		PresistanceStore ps = new PresistanceStore(context);
		// Overwrites messageTo with the local user's number, so every bean bound by this layout is
		// addressed to this device.
		chatRoomBean.setMessageTo(ps.getInternationalPhoneNumber());
		if (isGroup) {
			// Group rows look up their display model by the sender key. The lookup gives null when
			// the sender is not in groupsInChat.
			groupNameModel = ChatArrayAdapter.groupsInChat.get(chatRoomBean.getMessageFrom());
		}
	}

	public int getLayoutType() {
		return layoutType;
	}

	public ChatRoomBean getChatBean() {
		return chatRoomBean;
	}

	public abstract View initView(LayoutInflater inflater, ViewGroup parent, ViewHolder holder, int chatroomMessageId, int pos, boolean isGroup);

	/**
	 * Layout type 0 means a sent message. Any other value is rendered as received.
	 */
	public void Displaylayout(int chatroomMessageId, int pos) {
		if (layoutType == 0) {
			SendMessageLayout(chatroomMessageId, pos);
		} else {
			// Recieved Message
			RecieveMessageLayout(chatroomMessageId, pos);
		}

	}

	public abstract void SendMessageLayout(int chatroomMessageId, int pos);

	public abstract void RecieveMessageLayout(int chatroomMessageId, int pos);

	void SetChatDate(ViewHolder holder, int pos, Date date) {

		holder.wrapperChatDate.setVisibility(View.GONE);
		holder.position = pos;
		// A date header is shown on the first row, or when this message falls on a different
		// readable day than the previous one. Comparing the formatted strings means two times on
		// the same day never produce a header.
		if ((prevMessageDate != null && !ApplicationStatics.convertDateToReadableString(prevMessageDate).equalsIgnoreCase(ApplicationStatics.convertDateToReadableString(date))) || pos == 0) {
			holder.wrapperChatDate.setVisibility(View.VISIBLE);
			holder.wrapperChatDate.setGravity(Gravity.CENTER);
			holder.chatRoomMessageDate.setText(ApplicationStatics.convertDateToReadableString(date));
		}
		SetUnReadMessages(holder, pos, date);

	}

	void InitializeEssentialItems(View view, ViewHolder holder) {

		holder.wrapperChatDate = (LinearLayout) view.findViewById(R.id.wrapperChatDate);
		holder.chatRoomMessageDate = (TextView) view.findViewById(R.id.chatroomMessageDates);
		holder.chatRoomUnReadMessages = (TextView) view.findViewById(R.id.chatroomUnReadMessages);
		holder.wrapperUnReadMessages = (LinearLayout) view.findViewById(R.id.wrapperChatUnReadMessages);
		holder.messageHeader=(RelativeLayout)view.findViewById(R.id.message_header);
		holder.fromTo=(TextView)view.findViewById(R.id.fromTo);
		holder.senderImage=(ImageView)view.findViewById(R.id.contactProfileImageView);
	}

	void SetUnReadMessages(final ViewHolder holder, int pos, Date date) {
		holder.wrapperUnReadMessages.setVisibility(View.GONE);

		// The unread banner appears on at most one row. It is shown only if no banner is shown yet
		// or this is the row already holding it, the bean's unread-shown flag is 1, and the
		// read-map value is not 8 unless this is the first row. The banner's message id is
		// recorded so a rebound row keeps it.
		if (MyApp.readMessageMap.get(getChatBean().getMessageID()) != null && (MyApp.unreadMsgShown==false || MyApp.unreadMsgShownMsgId.equalsIgnoreCase(getChatBean().getMessageID())) && getChatBean().getMessageUnreadShown() == 1 && (MyApp.readMessageMap.get(getChatBean().getMessageID()) != 8 || pos == 0)) {
			MyApp.unreadMsgShown=true;
			MyApp.unreadMsgShownMsgId=getChatBean().getMessageID();
			holder.wrapperUnReadMessages.setVisibility(View.VISIBLE);
			holder.wrapperUnReadMessages.setGravity(Gravity.CENTER);
			holder.chatRoomUnReadMessages.setText("           UNREAD MESSAGES         ");
		}

	}

	void checkStatus(ChatRoomBean chatBean, ImageView imageView, boolean isSend) {
		// Statuses 0 and 110, as well as any unknown value, show the waiting icon. Status 3 uses
		// the white double tick on sent rows and the blue one on received rows.
		if (chatBean.getMessageStatus() == 0 || chatBean.getMessageStatus() == 110) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_waiting));
		} else if (chatBean.getMessageStatus() == 1) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_done));
		} else if (chatBean.getMessageStatus() == 3) {
			if(isSend)
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_done_all_white));
			else
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_done_all_blue));
		}

		else if(chatBean.getMessageStatus() == 6) {
            if (isPublicGroup)
            {
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_done_all));

            }
            else if (!isPublicGroup)
            {
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stat_done_all));
            }

        }
		else {

			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_waiting));
		   }
	}

	@Override
	public void onClick(View v) {
		ViewHolder holder = (ViewHolder) v.getTag();
		int pos = holder.position;
		int id = holder.id;
		if(chatActivity!=null){
			chatActivity.DisableListViewScrolling();
		}
		// While no action mode is open, a tap opens the item. Once selection has started, a tap
		// toggles that row's selection instead.
		if (mActionMode == null) {
			ItemClicked(pos, id);
		} else {
			onListItemSelect(pos);
		}
	}

	public void setHolder(ViewHolder holder) {
		this.holder = holder;
	}

	public void setView(View view) {
		this.view = view;
	}

	public ViewHolder getHolder() {
		return holder;

	}

	public void toggleSelection(int position) {
		// A position that is not in the array reads as false, so toggling an unselected row
		// selects it.
		selectView(position, !chatArrayAdapter.getmSelectedItemsIds().get(position));
	}

	public void removeSelection() {
		chatArrayAdapter.setmSelectedItemsIds(new SparseBooleanArray());
		chatArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Deselected positions are deleted rather than stored as false, so the size of the array stays
	 * equal to the selected count.
	 */
	public void selectView(int position, boolean value) {
		if (value)
			chatArrayAdapter.getmSelectedItemsIds().put(position, value);
		else
			chatArrayAdapter.getmSelectedItemsIds().delete(position);

		chatArrayAdapter.notifyDataSetChanged();
	}

	public static ActionMode mActionMode;

	public int getSelectedCount() {

		return chatArrayAdapter.getmSelectedItemsIds().size();

	}

	public SparseBooleanArray getSelectedIds() {
		return chatArrayAdapter.getmSelectedItemsIds();
	}

	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_main, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
			case R.id.menu_copy:
				ActionbarMisc.ActionMessagecopy(chatActivity.getActivity(), chatArrayAdapter);
				mode.finish();
				return true;
			case R.id.menu_delete:

				ActionbarMisc.DeleteChatMessage(mode,chatActivity,chatArrayAdapter);

				return true;

			case R.id.menu_forward:

				ActionbarMisc.ForwardChatMessage(chatActivity.getActivity(),chatArrayAdapter,context);
				mode.finish();

				return true;

			case R.id.menu_info:

				// Info is visible only for a single selection, so key 0 is the one selected
				// message.
				ChatRoomBean chatSelectedBean = chatArrayAdapter.getItemBean(chatArrayAdapter.getmSelectedItemsIds().keyAt(0));

				ActionbarMisc.launchMessageInfoActivity(chatActivity.getActivity(), chatSelectedBean.getMessageID(), ((ViewHolder) view.getTag()).id);
				mode.finish();
				return true;

			case R.id.menu_reply:
				showReplyLayout();
				mode.finish();
				return true;

			case R.id.menu_share:

				ActionbarMisc.ShareMedia(chatActivity.getActivity(),chatArrayAdapter,context);
				mode.finish();
				return true;

			case R.id.menu_star:

				ActionbarMisc.StarChatMessages(chatActivity.getActivity(),chatArrayAdapter);


				// Flips the star state after starring so the icon shows the opposite action next
				// time. The loader is then restarted to reload the starred state.
				if(chatArrayAdapter.isStarOn()){
					chatArrayAdapter.setStarOn(false);

					mActionMode.getMenu().findItem(R.id.menu_star).setIcon(
							context.getResources().getDrawable(R.drawable.ic_star_white_crossed));


				}

				else{
					chatArrayAdapter.setStarOn(true);
					mActionMode.getMenu().findItem(R.id.menu_star).setIcon(
							context.getResources().getDrawable(R.drawable.ic_star_white));


				}
				chatActivity.RestartLoader(-1);

				mode.finish();
				return true;

			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			removeSelection();
			mActionMode = null;
		}
	}

	/**
	 * The view must already be measured, because the bitmap takes its measured size. Note that
	 * this call also clears the view's background resource.
	 */
	static public Bitmap getBitmapFromView(View view) {
		view.setBackgroundResource(0);
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		returnedBitmap.setHasAlpha(true);
		returnedBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(returnedBitmap);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		view.draw(canvas);
		return returnedBitmap;
	}

	// Toggles the item and updates the action mode menu for the current selection
	private void onListItemSelect(int position) {

		ChatRoomBean currentBean = chatArrayAdapter.getItemBean(position);
		// Resets the adapter flags before the loop rebuilds them. Without this, a flag set by a
		// message that has since been deselected would linger.
		chatArrayAdapter.setStarOn(false);
		chatArrayAdapter.setMediaDelete(false);
		chatArrayAdapter.setLayoutDirection(0);
		chatArrayAdapter.setIsMessageDownloaded(true);
			// Only beans with a media type below 1000 can be selected. For any other bean, a click
			// or long click in selection mode leaves both the selection and the action mode
			// untouched.
			if (currentBean.getMediaType() < 1000) {

			toggleSelection(position);

			chatArrayAdapter.setIsMediaSelected(false);
			boolean singleMessageSelected = false;

			int mediaTypeValue = 0;

			// Walks every selected position, newest key first, and folds each bean into
			// adapter-wide flags: media selected, message downloaded, layout direction, media
			// delete and star. These flags were reset just above, so each pass recomputes them
			// from the current selection alone.
			for (int i = chatArrayAdapter.getmSelectedItemsIds().size() - 1; i >= 0; i--) {
				if (chatArrayAdapter.getmSelectedItemsIds().valueAt(i)) {
					ChatRoomBean bean = chatArrayAdapter.getItemBean(chatArrayAdapter.getmSelectedItemsIds().keyAt(i));

					if (currentBean.getMessageStatus() > 100 || (bean.getMessageLayoutDirection() == 1 && !MessageParser.isMediaDownloadedFromMessageInfo(chatRoomBean.getLocalMessageInformation())) || currentBean.getMediaType() == 9) {
						chatArrayAdapter.setIsMessageDownloaded(false);
					}

					mediaTypeValue = bean.getMediaType();
					if (bean.getMediaType() == 10) {

						try {
							// Type 10 beans carry a JSON body whose "currentMsg" object holds the
							// real message type. That inner type replaces the outer one for the
							// menu decisions below. If the text does not parse, the outer media
							// type is kept.
							JSONObject infoMessageRoot = new JSONObject(chatRoomBean.getMessageText());
							JSONObject currentMsgObject = infoMessageRoot.getJSONObject("currentMsg");

							int messageType = currentMsgObject.getInt("type");
							mediaTypeValue = messageType;
						} catch (Exception e) {

						}

					}
					// Types 0, 12, 13 and 8 count as non-media here. Any other type marks the
					// selection as containing media, which later hides Copy and can make Share
					// visible.
					if (!(mediaTypeValue == 0 || mediaTypeValue == 12 || mediaTypeValue == 13 || mediaTypeValue == 8)) {
						chatArrayAdapter.setIsMediaSelected(true);
					}

					if (mediaTypeValue == 2 || mediaTypeValue != 4) {
						singleMessageSelected = true;
					}

					if (bean.getMessageLayoutDirection() == 1) {
						chatArrayAdapter.setLayoutDirection(bean.getMessageLayoutDirection());

					}
					if (bean.getMediaType() == 12) {
						chatArrayAdapter.setMediaDelete(true);
					}

					// Star is set on when at least one selected message is unstarred. Once any
					// bean sets it to true, it stays true for the rest of the loop.
					if (bean.getMessageStar() == 0) {
						chatArrayAdapter.setStarOn(true);
					}
				}
			}

			// The action mode lives exactly as long as something is selected. It opens on the
			// first selected item and is finished when the count drops to zero.
			boolean start_actionMode = (getSelectedCount() > 0) ? true : false;

			if (start_actionMode && mActionMode == null) {
				// The action mode is static, so it is shared by every row layout. Whichever row
				// opens it, all rows route clicks into selection through it.
				mActionMode = chatActivity.getActivity().startActionMode(new ActionModeCallback());

			} else if (!start_actionMode && mActionMode != null) {
				mActionMode.finish();
				chatArrayAdapter.setIsMessageDownloaded(false);
				chatArrayAdapter.setIsMediaSelected(false);
			}
			if (mActionMode != null)
				mActionMode.setTitle(String.valueOf(getSelectedCount()));

			if(mActionMode!=null && !chatArrayAdapter.isStarOn()) {


				mActionMode.getMenu().findItem(R.id.menu_star).setIcon(context.getResources().getDrawable(R.drawable.ic_star_white_crossed));
			}
			else if(mActionMode!=null) {

				mActionMode.getMenu().findItem(R.id.menu_star).setIcon(context.getResources().getDrawable(R.drawable.ic_star_white));
			}




			if (chatArrayAdapter.getmSelectedItemsIds().size() > 0 && mActionMode != null) {

				if (chatArrayAdapter.getIsMediaSelected()) {
					mActionMode.getMenu().findItem(R.id.menu_copy).setVisible(false);
				} else
					mActionMode.getMenu().findItem(R.id.menu_copy).setVisible(true);

				// Share is offered only for exactly one downloaded media message. With two or more
				// selected, or an undownloaded item, Share is hidden. Forward stays visible unless
				// undownloaded media is in the selection.
				if ((chatArrayAdapter.getmSelectedItemsIds().size() > 1 || singleMessageSelected || !chatArrayAdapter.getIsMessageDownloaded()) && mActionMode != null) {
					mActionMode.getMenu().findItem(R.id.menu_share).setVisible(false);

					if (!chatArrayAdapter.getIsMessageDownloaded() && chatArrayAdapter.getIsMediaSelected()) {
						mActionMode.getMenu().findItem(R.id.menu_forward).setVisible(false);
					} else
						mActionMode.getMenu().findItem(R.id.menu_forward).setVisible(true);

				} else {
					if (chatArrayAdapter.getIsMediaSelected() && mActionMode != null) {
						mActionMode.getMenu().findItem(R.id.menu_share).setVisible(true);
					} else
						mActionMode.getMenu().findItem(R.id.menu_share).setVisible(false);

					if (mActionMode != null)
						mActionMode.getMenu().findItem(R.id.menu_forward).setVisible(true);

				}

				// Info and Reply apply to a single message only. With one item selected, Info
				// shows only when that message was sent from this device's own phone number.
				if (chatArrayAdapter.getmSelectedItemsIds().size() > 1 && mActionMode != null) {
					mActionMode.getMenu().findItem(R.id.menu_info).setVisible(false);

					mActionMode.getMenu().findItem(R.id.menu_reply).setVisible(false);
				} else {
					if (mActionMode != null) {
						mActionMode.getMenu().findItem(R.id.menu_reply).setVisible(true);
					}
					ChatRoomBean chatTempBean = chatArrayAdapter.getItemBean(chatArrayAdapter.getmSelectedItemsIds().keyAt(0));

					PresistanceStore ps = new PresistanceStore(context);
					String phone = ps.getInternationalPhoneNumber();
					if (chatTempBean.getMessageFrom().equals(phone) && mActionMode != null) {
						mActionMode.getMenu().findItem(R.id.menu_info).setVisible(true);
					} else if (mActionMode != null) {
						mActionMode.getMenu().findItem(R.id.menu_info).setVisible(false);

					}
				}
				// A chat opened from starred messages or from the search results never offers
				// Reply.
				if (chatActivity.startedByStarredMessages != null || chatActivity.startedBySearchAll != null) {
					mActionMode.getMenu().findItem(R.id.menu_reply).setVisible(false);
				}
			}

			// A selection that holds a type 12 bean hides every action except Delete. This
			// override runs last, so it wins over the visibility set above.
			if (chatArrayAdapter.isMediaDelete()) {
				if (mActionMode != null) {

					mActionMode.getMenu().findItem(R.id.menu_reply).setVisible(false);
					mActionMode.getMenu().findItem(R.id.menu_info).setVisible(false);
					mActionMode.getMenu().findItem(R.id.menu_share).setVisible(false);
					mActionMode.getMenu().findItem(R.id.menu_forward).setVisible(false);
					mActionMode.getMenu().findItem(R.id.menu_copy).setVisible(false);
					mActionMode.getMenu().findItem(R.id.menu_star).setVisible(false);
				}
			}
			if (mActionMode != null) {
				// Makes the action mode re-run onPrepareActionMode so the changed title and menu
				// items are applied.
				mActionMode.invalidate();
			}

		}

	}

	@Override
	public boolean onLongClick(View v) {
		// Creates the selection array on first use, so that onListItemSelect can read from it.
		if (chatArrayAdapter.getmSelectedItemsIds() == null)
			chatArrayAdapter.setmSelectedItemsIds(new SparseBooleanArray());
		chatActivity.DisableListViewScrolling();

		ViewHolder holder = (ViewHolder) v.getTag();
		int pos = holder.position;
		onListItemSelect(pos);

		// Returning true consumes the long press, so no click follows it.
		return true;
	}


	public Bitmap resizeBitmap(String photoPath, int targetW, int targetH) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// The first decode reads only the image bounds without allocating pixels. The sample size
		// is then taken from the smaller ratio. For example, a 2000x1000 photo with a 500x500
		// target gives min(4, 2) = 2, which decodes at 1000x500.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = 1;
		if (targetW > 0 || targetH > 0) {
			scaleFactor = Math.min(photoW / targetW, photoH / targetH);
		}

		// Decode the image file with the computed sample size
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		return BitmapFactory.decodeFile(photoPath, bmOptions);
	}

	public abstract void showReplyLayout();

	/**
	 * Fills the header for a message shown outside its own chat, as "sender -> recipient". Names
	 * come from cached contacts first and fall back to the profile name. Tapping the row opens the
	 * room at this message's id.
	 */
	public void SetMessageHeader(final int id) {

		ImageView imageViewContactProfile = holder.senderImage;
		holder.messageHeader.setVisibility(View.VISIBLE);
		byte[] profileImageByteArray=null;
		String fromName="You";

		if(!chatRoomBean.getMessageFrom().equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())){

			CachedContactsBean cachedPhone = CachedContactsDAO.getCachedContactByNormailizedPhone(chatRoomBean.getMessageFrom(),AnasSQLiteHelper.getAnasSql(context));
		    if(cachedPhone!=null)
			 fromName = cachedPhone.getDisplayName();
			else
				fromName  =chatRoomBean.getFromProfileName();

			if(cachedPhone!=null) {

				profileImageByteArray = cachedPhone.getPicture();

				// A picture array of length 1 or less is treated as having no picture, and the
				// image view is left unchanged.
				if (profileImageByteArray!=null && profileImageByteArray.length>1) {

					Bitmap b = ProfileImageUtil.getIconNoDefault(context, profileImageByteArray, 20, 20, 0, 0);
					if (b != null) {
						imageViewContactProfile.setImageBitmap(b);
					}
				}
			}
		}
		else
		{
			ContextWrapper cw = new ContextWrapper(context.getApplicationContext());

			profileImageByteArray=ProfileImageUtil.loadImageFromStorageAsByteArray(cw.getDir(CreateProfileActivity.imageDir, Context.MODE_PRIVATE),"profileImage1.bmp");
			if (profileImageByteArray!=null) {

				Bitmap b = ProfileImageUtil.getIconNoDefault(context, profileImageByteArray, 20, 20, 0, 0);
				if (b != null) {
					imageViewContactProfile.setImageBitmap(b);
				}
			}
		}
		String fromToText="";
		if(chatRoomBean.getMessageLayoutDirection()!=1) {
			CachedContactsBean cachedPhoneTo = CachedContactsDAO.getCachedContactByNormailizedPhone(chatRoomBean.getRoomID(),AnasSQLiteHelper.getAnasSql(context));
			if(cachedPhoneTo!=null)
				 fromToText = fromName + " -> " + cachedPhoneTo.getDisplayName();
		     else
				fromToText = fromName + " -> " + chatRoomBean.getFromProfileName();
		}
		else{

			CachedContactsBean cachedPhoneTo = CachedContactsDAO.getCachedContactByNormailizedPhone(chatRoomBean.getRoomID(),AnasSQLiteHelper.getAnasSql(context));
			// For received messages, the room contact's name is used only if its contact class is
			// nonzero. Otherwise the recipient shows as "You".
			if(cachedPhoneTo!=null && cachedPhoneTo.getContactClass()!=0)
				fromToText = fromName + " -> " +cachedPhoneTo.getDisplayName() ;
			else
				fromToText = fromName + " -> " +"You" ;

		}

		holder.fromTo.setText(fromToText);

		holder.mainWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the application context, so the intent does not depend on this row's
				// context still being alive.
				Intent i = new Intent(MyApp.applicationContext, ChatActivity.class);
				i.putExtra("contactPhoneNumber", chatRoomBean.getRoomID());
				i.putExtra("start_message_id", id);
				MyApp.applicationContext.startActivity(i);
			}
		});

	}

}
