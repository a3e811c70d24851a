/*
 * Renders a shared location as a map thumbnail inside a chat bubble. Both bind methods first call
 * setLocation to parse the coordinates from the message text into the latitude and longitude
 * fields. They then size and colour the bubble and pass a JSON of the coordinates and message id
 * to ImageLoader for the map image. Outside the general chat layout, they also make a tap open a
 * geo: URI and route a long press to the base class. initView inflates the send or receive layout
 * and fills the holder that the bind methods later use. showReplyLayout parses the coordinates
 * again into locals to build a reply preview.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

import java.util.Locale;

import org.json.JSONObject;

public class LocationChatMessageLayout extends ChatMessageLayout {
	Uri data;
	/**
	 * Selects both parsing and sizing: 10 means the coordinates sit inside JSON under
	 * currentMsg.msg and the bubble gets a fixed size and flat background; any other value means
	 * plain comma text.
	 */
	int mediaSubType;
	/**
	 * Source of the display density used for the dp to pixel sizing; only the two argument-taking
	 * constructors set it.
	 */
	Context layoutContext;
	/**
	 * Rewritten by setLocation on every bind and read by the tap listener only when the tap
	 * happens, so a tap uses whatever the latest bind of this instance parsed.
	 */
	double latitude, longitude;
	public int oneTimeOnly = 0;

	public LocationChatMessageLayout() {
	}

	public LocationChatMessageLayout(Context context, int layoutType,
			int mediaSubType) {
		super();
		this.layoutType = layoutType;
		this.mediaSubType = mediaSubType;
		this.layoutContext = context;
	}

	public LocationChatMessageLayout(final View view, Context context,
			int layoutType, int mediaSubType, boolean isGroup,
			ChatFragment chatActivity, ChatParentArrayAdapter adapter,
			boolean isPublicGroup, boolean isBroadcast) {
		super(view, context, layoutType, mediaSubType, isGroup, chatActivity,
				adapter, isPublicGroup, isBroadcast);
		this.layoutContext = context;
	}

	/**
	 * Parses "longitude,latitude" text into the fields, so the first value is longitude and the
	 * second latitude. On a short or non-numeric string the exception is printed and the
	 * coordinates are reset to zero, so a recycled layout does not show the prior message's map.
	 */
	public void setLocation() {
		try {
			// longitude, latitude
			String[] split;
			// For sub type 10 the message text is a JSON object whose currentMsg.msg string holds
			// the same comma separated pair.
			if (mediaSubType == 10) {
				String location = chatRoomBean.getMessageText();
				JSONObject jsonobject = new JSONObject(location);
				JSONObject messageObj = jsonobject
						.getJSONObject("currentMsg");
				split = messageObj.getString("msg").split(",");
			} else {
				split = chatRoomBean.getMessageText().split(",");
			}
			// Example: "12.5,30.1" splits to ["12.5","30.1"], giving longitude 12.5 and latitude
			// 30.1.
			latitude = Double.valueOf(split[1]);
			longitude = Double.valueOf(split[0]);
		} catch (Exception ex) {
			latitude = 0;
			longitude = 0;
			ex.printStackTrace();
		}
	}

	@Override
	public void RecieveMessageLayout(int position, int viewType) {
		holder.position = position;
		setLocation();
		SetChatDate(holder, position, chatRoomBean.getMessageDate());
		// The sender is compared case-insensitively with the stored own international number to
		// choose the outgoing or incoming bubble; the same test later picks the sub type 10 colour
		// and the alignment.
		PresistanceStore store = new PresistanceStore(context);
		if (chatRoomBean.getMessageFrom().equalsIgnoreCase(
				store.getInternationalPhoneNumber())) {
			holder.locationWrapper.setBackgroundResource(R.drawable.msg_out);
		} else {
			holder.locationWrapper.setBackgroundResource(R.drawable.msg_in);
		}
		// Received messages hide the delivery status icon, while SendMessageLayout shows it.
		holder.statusMedia.setVisibility(View.GONE);
		holder.messageDate.setText(ApplicationStatics.getGUIDate(
				chatRoomBean.getMessageDate(), true));
		if (mediaSubType == 10) {
			holder.wrapperUnReadMessages.setVisibility(View.GONE);
			// The bubble drawable chosen above is cleared first so that the flat colour set next
			// replaces it.
			holder.locationWrapper.setBackgroundResource(0);
			if (chatRoomBean.getMessageFrom().equalsIgnoreCase(
					store.getInternationalPhoneNumber())) {
				holder.locationWrapper.setBackgroundColor(holder.locationWrapper
						.getResources().getColor(
								R.color.GreenMediaReplyBackground));
			} else {
				holder.locationWrapper.setBackgroundColor(holder.locationWrapper
						.getResources().getColor(R.color.White));
			}
			holder.locationWrapper.setPadding(0, 1, 0, 1);
			holder.mainWrapper.setPadding(0, 0, 0, 0);
			// Sizes are given in dp and rounded to pixels with +0.5f; at density 2.0 the width is
			// (int)(250*2+0.5) = 500 px and the height 400 px. The cast requires the wrapper's
			// parent to be a LinearLayout.
			final float scale = layoutContext.getResources()
					.getDisplayMetrics().density;
			LinearLayout.LayoutParams relativeParam = (LinearLayout.LayoutParams) holder.locationWrapper
					.getLayoutParams();
			relativeParam.width = (int) (250 * scale + 0.5f);
			relativeParam.height = (int) (200 * scale + 0.5f);
			holder.locationWrapper.setLayoutParams(relativeParam);
		}

		else if (isGroup) {
			// Group messages that are not sub type 10 get a wider 270 dp box, 540 px at density
			// 2.0, with the same 200 dp height.
			final float scale = layoutContext.getResources()
					.getDisplayMetrics().density;
			LinearLayout.LayoutParams relativeParam = (LinearLayout.LayoutParams) holder.locationWrapper
					.getLayoutParams();
			relativeParam.width = (int) (270 * scale + 0.5f);
			relativeParam.height = (int) (200 * scale + 0.5f);
			holder.locationWrapper.setLayoutParams(relativeParam);
		}

		// Only group chats show a sender name, preferring a non-empty display name from
		// groupNameModel over the profile name; the name colour changes only when a model is
		// present.
		if (isGroup) {

			if (groupNameModel != null) {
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

		} else {
			holder.senderName.setVisibility(View.GONE);
		}

		// The coordinate JSON serves as the image loader's source; it is null when building the
		// JSON fails.
		ImageLoader.getInstance(context).DisplayImage(null,
				convertLocationToJsonString(), holder.mapView,
				2);
		// The tap and long-press listeners are attached only outside the general chat layout; the
		// general layout instead gets a header from SetMessageHeader at the end.
		if (!isGeneralChatLayout) {
			holder.mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Locale.ENGLISH keeps '.' as the decimal separator. %f prints six decimals,
					// so latitude 30.1 and longitude 12.5 give
					// "geo:30.100000,12.500000?q=30.100000,12.500000".
					String url = String
							.format(Locale.ENGLISH,
									"geo:%f,%f?q=%f,%f",
									latitude,
									longitude,
									latitude,
									longitude);
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(url));
					context.startActivity(intent);
				}
			});

			holder.mapView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Passes the layout's view field, not the tapped map, to the base long-click
					// handler; returning true consumes the event so no tap follows.
					LocationChatMessageLayout.super.onLongClick(view);
					return true;
				}
			});
		}

		PresistanceStore store_new = new PresistanceStore(context);

		// Own messages are right aligned and others left; the wrapper's parent must be a
		// LinearLayout for the cast.
		if (chatRoomBean.getMessageFrom().equalsIgnoreCase(
				store_new.getInternationalPhoneNumber())) {

			((LinearLayout) holder.locationWrapper.getParent())
					.setGravity(Gravity.RIGHT);
		} else {

			((LinearLayout) holder.locationWrapper.getParent())
					.setGravity(Gravity.LEFT);
		}

		// The star appears only when the flag equals 1; INVISIBLE keeps its space so the layout
		// does not shift.
		if (chatRoomBean.getMessageStar() == 1)
			holder.starImage.setVisibility(View.VISIBLE);
		else
			holder.starImage.setVisibility(View.INVISIBLE);
		if (isGeneralChatLayout){
			SetMessageHeader(viewType);
		}
	}

	/**
	 * Builds {"latitude":..,"longitude":..,"messageId":..} from the fields. Any Throwable leads to
	 * null, for example JSONObject.put rejecting a NaN coordinate that parsing "NaN" would
	 * produce.
	 */
	String convertLocationToJsonString() {
		String geolocation = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("latitude", latitude);
			jsonObj.put("longitude", longitude);
			jsonObj.put("messageId", chatRoomBean.getMessageID());
			return jsonObj.toString();
		} catch (Throwable x) {
		}
		return geolocation;
	}

	@Override
	public void SendMessageLayout(int position, int viewType) {
		setLocation();
		holder.position = position;
		SetChatDate(holder, position, chatRoomBean.getMessageDate());
		if (mediaSubType == 10) {
			holder.wrapperUnReadMessages.setVisibility(View.GONE);
			holder.locationWrapper.setBackgroundResource(0);
			holder.locationWrapper.setBackgroundColor(holder.locationWrapper
					.getResources().getColor(R.color.GreenMediaReplyBackground));
			holder.locationWrapper.setPadding(0, 1, 0, 1);
			holder.mainWrapper.setPadding(0, 0, 0, 0);
			final float scale = layoutContext.getResources()
					.getDisplayMetrics().density;
			LinearLayout.LayoutParams relativeParam = (LinearLayout.LayoutParams) holder.locationWrapper
					.getLayoutParams();
			relativeParam.width = (int) (250 * scale + 0.5f);
			relativeParam.height = (int) (195 * scale + 0.5f);
			holder.locationWrapper.setLayoutParams(relativeParam);
		} else if (isGroup) {
			// For sent group messages only the width changes to 270 dp; the height stays as the
			// inflated layout sets it.
			final float scale = layoutContext.getResources()
					.getDisplayMetrics().density;
			int pixels = (int) (270 * scale + 0.5f);
			LinearLayout.LayoutParams relativeParam = (LinearLayout.LayoutParams) holder.locationWrapper
					.getLayoutParams();
			relativeParam.width = pixels;
			holder.locationWrapper.setLayoutParams(relativeParam);
		}

		holder.senderName.setVisibility(View.GONE);

		holder.statusMedia.setVisibility(View.VISIBLE);
		holder.messageDate.setText(ApplicationStatics.getGUIDate(
				chatRoomBean.getMessageDate(), true));
		ImageLoader.getInstance(context).DisplayImage(null,
				convertLocationToJsonString(), holder.mapView,
				2);
		if (!isGeneralChatLayout) {
			holder.mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = String
							.format(Locale.ENGLISH,
									"geo:%f,%f?q=%f,%f",
									latitude,
									longitude,
									latitude,
									longitude);
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(url));
					context.startActivity(intent);
				}
			});

			holder.mapView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					LocationChatMessageLayout.super.onLongClick(view);
					return true;
				}
			});
		}

		checkStatus(chatRoomBean, holder.statusMedia, false);
		((LinearLayout) holder.locationWrapper.getParent())
				.setGravity(Gravity.RIGHT);

		if (chatRoomBean.getMessageStar() == 1)
			holder.starImage.setVisibility(View.VISIBLE);
		else
			holder.starImage.setVisibility(View.INVISIBLE);

		if (isGeneralChatLayout){
			SetMessageHeader(viewType);
		}
	}

	@Override
	public void ItemClicked(long groupMessageID, int position) {
	}

	/**
	 * viewType 0 inflates the send layout and every other value the receive layout; the holder is
	 * stored as the view's tag so the bind methods can reach its fields.
	 */
	@Override
	public View initView(LayoutInflater inflater, ViewGroup parent,
			ViewHolder holder, int viewType, final int position,
			boolean isRecycled) {
		View retval;
		if (viewType == 0) {
			retval = inflater.inflate(R.layout.send_chat_location_layout,
					parent, false);
		} else {
			retval = inflater.inflate(R.layout.receive_chat_location_layout,
					parent, false);
		}

		InitializeEssentialItems(retval, holder);
		holder.senderName = (TextView) retval.findViewById(R.id.senderName);
		holder.locationWrapper = (RelativeLayout) retval
				.findViewById(R.id.locationWrapper);
		holder.mainWrapper = (LinearLayout) retval
				.findViewById(R.id.mainWrapper);
		holder.messageDate = (TextView) retval.findViewById(R.id.messageDates);
		holder.layoutStatus = (LinearLayout) retval
				.findViewById(R.id.layout_status);
		holder.starImage = (ImageView) retval.findViewById(R.id.starImage);
		holder.locationFrame = (FrameLayout) retval
				.findViewById(R.id.location_frame);
		holder.mapView = (ImageView) retval.findViewById(R.id.map_view);
		holder.statusMedia = (ImageView) retval
				.findViewById(R.id.media_status_image);

		holder.position = position;
		retval.setTag(holder);

		return retval;
	}

	@Override
	public void showReplyLayout() {
		// Works on local coordinates, so building a preview never changes the fields the bubble's
		// tap listener reads.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View replyItemLayout = inflater.inflate(
				R.layout.item_reply_container_location, null);
		TextView text = (TextView) replyItemLayout
				.findViewById(R.id.item_reply_tv_text);
		text.setText("Location");
		ImageView imageView = (ImageView) replyItemLayout
				.findViewById(R.id.item_reply_iv_img);
		try {
			double latitude = 0.0, longitude = 0.0;
			// longitude, latitude
			String[] split;
			// Sub type 10 wraps the coordinates in JSON under currentMsg.msg; others are plain
			// "longitude,latitude" text.
			if (mediaSubType == 10) {
				JSONObject jsonobject = new JSONObject(chatRoomBean.getMessageText());
				split = jsonobject.getJSONObject("currentMsg").getString("msg")
						.split(",");
			} else {
				split = chatRoomBean.getMessageText().split(",");
			}
			// On a short or unparsable pair the exception skips the map load, but the preview is
			// still shown with only the "Location" text.
			latitude = Double.valueOf(split[1]);
			longitude = Double.valueOf(split[0]);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("latitude", latitude);
			jsonObj.put("longitude", longitude);
			jsonObj.put("messageId", chatRoomBean.getMessageID());
			ImageLoader.getInstance(context).DisplayImage(null,
					jsonObj.toString(), imageView, 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The view is inflated without a parent, so it needs explicit layout params before it is
		// handed to the fragment.
		replyItemLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		chatActivity.showReplyMessage(replyItemLayout,
				chatRoomBean);
	}
}
