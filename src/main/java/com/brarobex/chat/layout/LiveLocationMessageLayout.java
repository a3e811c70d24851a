/*
 * Renders a chat message that shares a live location, for both sent and received bubbles, from a
 * JSON message text holding "location" as "longitude,latitude" plus interval, running, key,
 * subdomain and comment, and a separate local-info JSON holding the last server query time. The
 * constructor parses both into fields, and the render methods build the map preview, the "Live
 * until" label and the tap actions from those fields. Receiving a message also asks the server for
 * the newest position at most once per five minutes, then stores the answer in the chat database
 * and re-renders. The sender's play button cancels the share and marks the message stopped.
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
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.MyLiveLocationActivity;
import com.brarobex.ReceivedLiveLocationActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.model.CachedContactsBean;
import com.util.ApplicationStatics;
import com.util.ImagesCache.ImageLoader;
import com.util.PresistanceStore;
import com.util.serverconnections.liveLocation.CancelSharedLocation;
import com.util.serverconnections.liveLocation.QuerySharedLocation;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class LiveLocationMessageLayout extends ChatMessageLayout {
	/**
	 * Minimum gap between two server queries for the same message; checkIfShouldUpdateInfo only
	 * allows a query once more than this many whole minutes have passed.
	 */
	private static final long QUERY_TIMER_MINS = 5;

	public static final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs

	/**
	 * Share duration in minutes, read from "interval"; 15 stays in place only when the message
	 * text has no readable interval.
	 */
	private int selectedInterval = 15;
	/**
	 * 1 while the share is live, 0 once it has ended or been cancelled; checkIfRunning and
	 * queryInfo both branch on it.
	 */
	private int running = 1;
	/**
	 * key and subdomain are sent unchanged to the query and cancel requests; lastQueryRequest is a
	 * "yyyy-MM-dd HH:mm:ss" timestamp kept in the local message information.
	 */
	private String subdomain, key, lastQueryRequest;
	private String comment;
	private double latitude, longitude;
	private String originalLocalInfo;

	public LiveLocationMessageLayout(View view, Context context, int messageType, int vertical, boolean isGroup,
			ChatFragment parentFragment, ChatParentArrayAdapter parentArrayAdapter, boolean chatWithGroup,
			boolean isGeneralChatLayout) {
		super(view, context, messageType, vertical, isGroup, parentFragment, parentArrayAdapter, chatWithGroup,
				isGeneralChatLayout);
		// Both parsers swallow their own exceptions, so a bad message text leaves the fields at
		// their defaults (coordinates 0, interval 15, running 1) rather than failing construction.
		setLocation();
		setLocalInfo();
	}

	public LiveLocationMessageLayout() {
	}

	/**
	 * Reads the coordinates from the "location" field, stored longitude first: "30.5,10.2" gives
	 * longitude 30.5 and latitude 10.2.
	 */
	private void setLocation() {
		try {
			String location = chatRoomBean.getMessageText();
			JSONObject object1 = new JSONObject(location);
			String locationBody = object1.optString("location");
			String locatione[] = locationBody.split(",");
			latitude = Double.valueOf(locatione[1]);// with my database the
													// first value is longitude
			longitude = Double.valueOf(locatione[0]);
			originalLocalInfo = chatRoomBean.getMessageText();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getInt throws when a field is missing or not a number, so fields set after that point keep
	 * their earlier values; a missing "interval" also skips comment, running, subdomain and
	 * lastQuery.
	 */
	private void setLocalInfo() {
		try {
			String messageText = chatRoomBean.getMessageText();
			JSONObject object = new JSONObject(messageText);
			key = object.optString("key");
			if (key != null && !key.isEmpty()) {
				// request is mine.. should update
			}
			this.selectedInterval = object.getInt("interval");
			this.comment = object.optString("comment");
			this.running = object.getInt("running");
			subdomain = object.optString("subdomain");
			// The last query time lives in a separate local-info JSON, not in the message text
			// shared with the other side.
			lastQueryRequest = new JSONObject(chatRoomBean.getLocalMessageInformation()).optString("lastQuery");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the end-time label and shows the play button and separator only while the share is
	 * live, judged from the stored running flag and the message time plus the interval.
	 */
	private void checkIfRunning() {
		try {
			if (running == 1) // may not be running, check current time and
								// message date
			{
				if (selectedInterval < 7884000) // if less then should use time
												// calculations
				{
					Date messageDate = chatRoomBean.getMessageDate();
					// The int interval is multiplied by a long, so the product is computed in
					// long; 15 minutes on a 10:00 message gives an end of 10:15.
					Date endDate = new Date(messageDate.getTime() + (selectedInterval * ONE_MINUTE_IN_MILLIS));
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm, MM/dd/yyyy");
					String dateString = simpleDateFormat.format(endDate);
					Date currentDate = new Date();
					if (currentDate.getTime() < endDate.getTime()) {
						// still running
						holder.received_messageDate.setText("Live until " + dateString);
						holder.playButton.setVisibility(View.VISIBLE);
						holder.separator.setVisibility(View.VISIBLE);
					} else {
						holder.received_messageDate.setText(context.getString(R.string.live_location_ended));
						holder.playButton.setVisibility(View.GONE);
						holder.separator.setVisibility(View.GONE);
					}
				} else {
					// At or above this interval no end time is computed, and the button and
					// separator keep whatever visibility they already have.
					holder.received_messageDate.setText("Live until you stop it");
				}

			} else {
				holder.received_messageDate.setText(context.getString(R.string.live_location_ended));
				holder.playButton.setVisibility(View.GONE);
				holder.separator.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openReceivedView() {
		CachedContactsBean contactsBean = CachedContactsDAO.getContactInfoNullNotFound(context,
				chatRoomBean.getMessageFrom());
		// Prefers the saved contact name and falls back to the sender's profile name when the
		// contact is not cached.
		String displayName = contactsBean == null ? chatRoomBean.getFromProfileName() : contactsBean.getDisplayName();
		Intent intent = new Intent(context, ReceivedLiveLocationActivity.class);
		intent.putExtra("displayName", displayName);
		intent.putExtra("MsgID", chatRoomBean.getMessageID());
		// The end date is passed as the label text currently shown, so the opened screen sees the
		// same "Live until" or ended wording.
		intent.putExtra("endDate", holder.received_messageDate.getText().toString());
		context.startActivity(intent);
	}

	private void openMyView() {
		Intent intent = new Intent(context, MyLiveLocationActivity.class);
		intent.putExtra("MsgID", chatRoomBean.getMessageID());
		intent.putExtra("endDate", holder.received_messageDate.getText().toString());
		context.startActivity(intent);
	}

	/**
	 * Returns the whole minutes from storedDate to currentDate, truncated toward zero, or 0 when
	 * either string fails to parse, which then counts as "too soon" for a new query.
	 */
	private long differnceInMins(String storedDate, String currentDate) {
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		// converting to date format
		Date date1;
		try {
			date1 = format.parse(storedDate);

			Date currentDate1 = format.parse(currentDate);

			long difference = currentDate1.getTime() - date1.getTime();
			long diffMinutes = difference / (60 * 1000);
			return diffMinutes;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * Rebuilds the local info from the current fields and writes it both to the bean and to the
	 * database, so the new query time survives the view being rebound.
	 */
	private void updateQueryTimer(String currentDate) {
		lastQueryRequest = currentDate;
		String localInfo = convertLocalInfoToJsonString();
		chatRoomBean.setLocalMessageInformation(localInfo);
		ChatRoomDAO.updateLocalMessageInformation(chatRoomBean.getMessageID(), localInfo, context);
	}

	/**
	 * The timer is stamped before the request is sent, so a failed request still waits out the
	 * full gap. Example: last query 10:00:00, now 10:05:59 gives 5 and no query; at 10:06:00 it
	 * gives 6 and a query.
	 */
	private boolean checkIfShouldUpdateInfo() {
		Date currentDate = new Date();
		String currentDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);
		if (lastQueryRequest == null || lastQueryRequest.isEmpty()) {
			updateQueryTimer(currentDateString);
			return true;
		}

		long m = differnceInMins(lastQueryRequest, currentDateString);
		if (m > QUERY_TIMER_MINS) {
			updateQueryTimer(currentDateString);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set while a query is in flight and cleared in the callback's finally block, so a rebind of
	 * this same layout does not send a second request.
	 */
	private boolean locked = false;

	private void queryInfo(final int messageType, final int vertical, final int groupPosition) {
		QuerySharedLocation querySharedLocation = new QuerySharedLocation(context);
		querySharedLocation.setDelegate(new QuerySharedLocation.CallBackDelegate() {
			@Override
			public void PostExecute(String response) {
				// proceed
				try {
					JSONObject jsonObject = new JSONObject(response);
					boolean stillActive = jsonObject.getBoolean("stillActive");
					// An inactive share is written back into the message text as running 0, so
					// later renders hide the play button without asking the server.
					if (!stillActive) {
						// could be expired or cancelled by user
						running = 0;
						String messageText = chatRoomBean.getMessageText();
						JSONObject object = new JSONObject(messageText);
						object.remove("running");
						object.put("running", 0);
						chatRoomBean.setMessageText(object.toString());
						ChatRoomDAO.updateMessageText(chatRoomBean, context);
					} else {
						String lng = jsonObject.getString("lng");
						String lat = jsonObject.getString("lat");
						// Kept in the same longitude-first order that setLocation parses.
						String latLng = lng + "," + lat;

						// current chatroom bean is not updated
						chatRoomBean = ChatRoomDAO.getChatByMessageId(chatRoomBean.getMessageID(), context);

						String messageText = chatRoomBean.getMessageText();
						JSONObject object = new JSONObject(messageText);
						object.remove("location");
						object.put("location", latLng);
						ChatRoomDAO.updateChatText(chatRoomBean.getMessageID(), object.toString(), context);
						chatRoomBean.setMessageText(object.toString());
						longitude = Double.valueOf(lng);
						latitude = Double.valueOf(lat);
					}
					// Only received messages are redrawn here; the redraw skips queryInfo, so the
					// callback cannot trigger another query.
					if (messageType == 1) {
						RecieveMessageLayoutNoQueryInfo(vertical, groupPosition);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					locked = false;
				}
			}
		});

		// Queries only a live share, only after the timer gap, and only when no query is already
		// pending.
		if (running == 1) {
			if (checkIfShouldUpdateInfo()) {
				if (!locked) {
					locked = true;
					// should query
					querySharedLocation.querySharedLocation(subdomain, key);
				}
			}
		}
	}

	@Override
	public void RecieveMessageLayout(int vertical, int groupPosition) {
		// get most updated location from server
		queryInfo(1, vertical, groupPosition);
		// Draws at once from the stored data; when the server answers, the callback draws again
		// with the newer position or the ended state.
		RecieveMessageLayoutNoQueryInfo(vertical, groupPosition);
	}

	public void RecieveMessageLayoutNoQueryInfo(int vertical, int groupPosition) {
		String senderID = new PresistanceStore(context).getInternationalPhoneNumber();
		// The bubble style comes from comparing the sender with the user's own phone number,
		// ignoring case, so a message the user sent is still drawn as outgoing.
		if (chatRoomBean.getMessageFrom().equalsIgnoreCase(senderID)) {
			holder.locationWrapper.setBackgroundResource(R.drawable.msg_out);
		} else {
			holder.locationWrapper.setBackgroundResource(R.drawable.msg_in);
		}
		holder.position = vertical;
		SetChatDate(holder, vertical, chatRoomBean.getMessageDate());
		holder.statusMedia.setVisibility(View.GONE);
		holder.messageDate.setText(ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true));
		holder.commentMessage.setText(comment);
		checkIfRunning();

		if (isGroup) {
			if (groupNameModel != null) {
				// In groups the group member's display name is used when it is not empty, else the
				// sender's profile name.
				if (groupNameModel.getDisplayName().length() > 0)
					holder.senderName.setText(groupNameModel.getDisplayName());
				else
					holder.senderName.setText(chatRoomBean.getFromProfileName());
				holder.senderName.setTextColor(groupNameModel.getColor());
			} else {
				holder.senderName.setText(chatRoomBean.getFromProfileName());
			}
			holder.senderName.setVisibility(View.VISIBLE);

		} else {
			holder.senderName.setVisibility(View.GONE);
		}

		final String locationJson = convertLocationToJsonString();
		if (locationJson != null) {
			// The map preview is keyed by a JSON of latitude, longitude and message ID built from
			// the current fields.
			ImageLoader.getInstance(context).DisplayImage(null, locationJson, holder.mapView, 2);
		}

		// Taps and long presses are wired only in the normal chat view; the general chat layout
		// shows a header instead.
		if (!isGeneralChatLayout) {
			holder.mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openReceivedView();
				}
			});

			holder.playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openReceivedView();
				}
			});

			holder.mapView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Passes the outer view, not the clicked map view, to the shared long-press
					// handling.
					LiveLocationMessageLayout.super.onLongClick(view);
					return true;
				}
			});
		}

		if (chatRoomBean.getMessageFrom().equalsIgnoreCase(senderID)) {
			((LinearLayout) holder.locationWrapper.getParent()).setGravity(Gravity.RIGHT);
		} else {
			((LinearLayout) holder.locationWrapper.getParent()).setGravity(Gravity.LEFT);
		}

		if (chatRoomBean.getMessageStar() == 1) {
			holder.starImage.setVisibility(View.VISIBLE);
		} else {
			holder.starImage.setVisibility(View.INVISIBLE);
		}

		if (isGeneralChatLayout) {
			SetMessageHeader(groupPosition);
		}
	}

	/**
	 * Returns null if building the JSON fails, and callers then skip loading the map image.
	 */
	private String convertLocationToJsonString() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
			jsonObject.put("messageId", chatRoomBean.getMessageID());
			return jsonObject.toString();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Writes every parsed field plus the last query time, so the stored local info can be read
	 * back by setLocalInfo.
	 */
	private String convertLocalInfoToJsonString() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("comment", comment);
			jsonObject.put("running", running);
			jsonObject.put("interval", selectedInterval);
			jsonObject.put("key", key);
			jsonObject.put("subdomain", subdomain);
			jsonObject.put("lastQuery", lastQueryRequest);
			return jsonObject.toString();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Draws a message the user sent; unlike the received path it never queries the server, and its
	 * play button stops the share instead of opening the viewer.
	 */
	@Override
	public void SendMessageLayout(final int vertical, final int groupPosition) {
		holder.position = vertical;
		SetChatDate(holder, vertical, chatRoomBean.getMessageDate());
		holder.senderName.setVisibility(View.GONE);
		holder.statusMedia.setVisibility(View.VISIBLE);
		holder.messageDate.setText(ApplicationStatics.getGUIDate(chatRoomBean.getMessageDate(), true));
		holder.commentMessage.setText(comment);
		checkIfRunning();

		final String locationJson = convertLocationToJsonString();
		if (locationJson != null) {
			ImageLoader.getInstance(context).DisplayImage(null, locationJson, holder.mapView, 2);
		}
		if (!isGeneralChatLayout) {
			holder.mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMyView();
				}
			});

			holder.mapView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					LiveLocationMessageLayout.super.onLongClick(view);
					return true;
				}
			});

			holder.playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// stop sharing
					CancelSharedLocation cancelSharedLocation = new CancelSharedLocation(context);
					cancelSharedLocation.setDelegate(new CancelSharedLocation.CallBackDelegate() {
						@Override
						public void PostExecute(boolean success) {
							// On success the stopped state is saved in the message text and the
							// layout is redrawn, and checkIfRunning then hides the button and
							// shows the ended label.
							if (success) {
								// mark not running
								running = 0;
								try {
									running = 0;
									String messageText = chatRoomBean.getMessageText();
									JSONObject object = new JSONObject(messageText);
									object.remove("running");
									object.put("running", 0);
									chatRoomBean.setMessageText(object.toString());
									ChatRoomDAO.updateMessageText(chatRoomBean, context);
									SendMessageLayout(vertical, groupPosition);
								} catch (Exception exc) {

								}
							} else {
								// On failure the message stays marked as running and only a short
								// error toast is shown.
								Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
					cancelSharedLocation.cancelSharedLocation(subdomain, key, true);
				}
			});
		}

		checkStatus(chatRoomBean, holder.statusMedia, false);
		((LinearLayout) holder.locationWrapper.getParent()).setGravity(Gravity.RIGHT);
		if (chatRoomBean.getMessageStar() == 1) {
			holder.starImage.setVisibility(View.VISIBLE);
		} else {
			holder.starImage.setVisibility(View.INVISIBLE);
		}

		if (isGeneralChatLayout) {
			SetMessageHeader(groupPosition);
		}

	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup parent, ViewHolder holder, int messageType, int position,
			boolean isGeneralChatLayout) {
		View view;
		// Message type 0 inflates the sent layout; any other type inflates the received one.
		if (messageType == 0)
			view = inflater.inflate(R.layout.send_live_location_layout, parent, false);
		else
			view = inflater.inflate(R.layout.receive_live_location_layout, parent, false);

		InitializeEssentialItems(view, holder);

		holder.mainWrapper = (LinearLayout) view.findViewById(R.id.mainWrapper);
		holder.senderName = (TextView) view.findViewById(R.id.senderName);
		holder.locationWrapper = (RelativeLayout) view.findViewById(R.id.locationWrapper);
		holder.received_messageDate = (TextView) view.findViewById(R.id.end_date_text_view);
		holder.messageDate = (TextView) view.findViewById(R.id.messageDates);
		holder.starImage = (ImageView) view.findViewById(R.id.starImage);
		holder.layoutStatus = (LinearLayout) view.findViewById(R.id.layout_status);
		holder.playButton = (Button) view.findViewById(R.id.actionBtn);
		holder.locationFrame = (FrameLayout) view.findViewById(R.id.location_frame);
		holder.separator = view.findViewById(R.id.separator);
		holder.mapView = (ImageView) view.findViewById(R.id.map_view);
		holder.statusMedia = (ImageView) view.findViewById(R.id.media_status_image);
		holder.position = position;
		holder.commentMessage = (TextView) view.findViewById(R.id.comment_text_view);
		// The filled holder is stored as the view tag so later binds can reuse the looked-up
		// views.
		view.setTag(holder);
		return view;
	}

	@Override
	public void showReplyLayout() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mainView = inflater.inflate(R.layout.item_reply_container_location, null);
		TextView messageText = (TextView) mainView.findViewById(R.id.item_reply_tv_text);
		messageText.setText("Live Location");
		ImageView imageView = (ImageView) mainView.findViewById(R.id.item_reply_iv_img);
		try {
			// the message text is JSON, the coordinates are in its location field
			String location = new JSONObject(chatRoomBean.getMessageText()).optString("location");
			String locatione[] = location.split(",");
			double latitudereply = Double.valueOf(locatione[1]);
			double longitudereply = Double.valueOf(locatione[0]);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("latitude", latitudereply);
			jsonObject.put("longitude", longitudereply);
			jsonObject.put("messageId", chatRoomBean.getMessageID());

			ImageLoader.getInstance(context).DisplayImage(null, jsonObject.toString(), imageView, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Full width and content height so the preview spans the reply bar above the input.
		mainView.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		chatActivity.showReplyMessage(mainView, chatRoomBean);
	}

	@Override
	public void ItemClicked(long id, int position) {
	}

}
