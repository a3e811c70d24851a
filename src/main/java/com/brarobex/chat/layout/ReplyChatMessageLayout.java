/*
 * Renders one chat row for a reply message, whose text is a JSON object holding an "oldMsg" part
 * (the message being quoted) and a "currentMsg" part (the reply itself). SendMessageLayout and
 * RecieveMessageLayout parse that JSON, build a fresh per-type chat layout for the current part
 * and place it in holder.currentMsgLayout, and build a small preview of the quoted part in
 * holder.oldMsgLayout. A quoted message that is itself a reply is unwrapped one level so that its
 * current part is previewed. Received photo and video previews download a thumbnail on a
 * background task and record progress in the static imageCached map. initView must fill the holder
 * before either layout method runs, and showReplyLayout builds a compact preview of the current
 * part for the chat fragment's reply bar.
 */
package com.brarobex.chat.layout;

import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ChatParentArrayAdapter;
import com.brarobex.chat.attachment.Video.UI.AndroidUtilities;
import com.brarobex.chat.attachment.ViewContactActivity;
import com.controller.ContactsSyncController;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.velverex.SettingsActivity;
import com.util.ApplicationStatics;
import com.util.ImagesCache.ImageLoader;
import com.util.MessageParser;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.MultimediaRequests;
import com.views.Emoji;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The fields used throughout (context, holder, chatRoomBean, chatActivity, isGroup,
 * isGeneralChatLayout, groupNameModel) and helpers such as resizeBitmap, SetChatDate, checkStatus
 * and SetMessageHeader are not declared here, so they come from ChatMessageLayout or its
 * ancestors.
 */
public class ReplyChatMessageLayout extends ChatMessageLayout {

	/**
	 * Keyed by a quoted photo or video message's text. The value "" is written before a thumbnail
	 * download starts, and it is replaced by the local message information string once the
	 * download reports 0. Because the map is static, every instance and every row shares it for
	 * the life of the process. Lookups only test for null, so a key that is already present never
	 * starts a second download. A value that stays "" means no preview is added.
	 */
	public static HashMap<String, String> imageCached = new HashMap<String, String>();
	public static HashMap<String, View> fileUploaded = new HashMap<String, View>();

	public ReplyChatMessageLayout(View row, Context context, int direction,
			int rowViewType, boolean isGroup, ChatFragment chatActivity,
			ChatParentArrayAdapter chatAdapter, boolean newMessagesSeperator,
			boolean isGeneralChatLayout) {
		// Passes every argument straight to ChatMessageLayout, which stores the row, direction,
		// flags, fragment and adapter that the layout methods below read.
		super(row, context, direction, rowViewType, isGroup, chatActivity,
				chatAdapter, newMessagesSeperator, isGeneralChatLayout);
	}

	public ReplyChatMessageLayout() {
		super();
	}

	// ***************************************** Send Old View
	// **************************************//

	// used in adding "text" layout of a nested reply message,
	// the text is cut to 100 characters
	private TextView sendReceiveTextView(String messageText) {
		// Text preview used only when the quoted message is itself a reply whose current part is
		// text. Unlike sendReceiveOldTextView, it keeps the font size chosen in SettingsActivity
		// and does not force 14sp.
		TextView oldMessageTextView = new TextView(context);
		oldMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				SettingsActivity.getFontSize(context));
		// Density converts the dp sizes below to pixels. At density 2.0 the left padding is 10px
		// and the width is (int)(240*2+0.5) = 480px. At density 1.5 the width is (int)360.5 =
		// 360px. The right padding is a raw 1px at any density.
		final float scale = (chatActivity.getActivity().getResources()
				.getDisplayMetrics().density);
		oldMessageTextView.setPadding((int) (5 * scale), 0, 1, 0);
		oldMessageTextView.setWidth((int) (240 * scale + 0.5f));
		// The 100-character cut counts UTF-16 chars but does not split a surrogate pair, as in
		// TextChatMessageLayout's reply preview.
		String previewText = messageText.length() > 100 ? messageText
				.substring(0, Character.isHighSurrogate(messageText.charAt(99)) ? 99 : 100) : messageText;
		// Emoji.replaceEmoji receives the TextView's own font metrics and the setting's font size
		// in pixels (via AndroidUtilities.dp), so the emoji drawn in the preview line up with the
		// text around them.
		oldMessageTextView.setText(Emoji.replaceEmoji(previewText,
				oldMessageTextView.getPaint().getFontMetricsInt(),
				AndroidUtilities.dp(SettingsActivity.getFontSize(context))));
		return oldMessageTextView;
	}

	// used in adding "text" old message layout,
	// the text is cut to 100 characters
	private TextView sendReceiveOldTextView(String messageText) {
		// Text preview for a quoted text message (type 0) in both layout paths. The result is
		// added straight to oldMsgLayout and is never null.
		TextView oldMessageTextView = new TextView(context);
		oldMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				SettingsActivity.getFontSize(context));
		final float scale = (chatActivity.getActivity().getResources()
				.getDisplayMetrics().density);
		oldMessageTextView.setPadding((int) (5 * scale), 0, 1, 0);
		oldMessageTextView.setWidth((int) (240 * scale + 0.5f));
		// This second setTextSize replaces the size set above, so the preview text is always 14sp.
		// The emoji size passed to replaceEmoji below still follows the user's font-size setting.
		oldMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// A 150-char message is cut to its first 100 chars. If index 99 holds the first half of a
		// surrogate pair, the cut is made at 99 instead, so a 4-byte emoji never leaves half a
		// pair behind. Messages of 100 chars or fewer pass through whole.
		String previewText = messageText.length() > 100 ? messageText
				.substring(0, Character.isHighSurrogate(messageText.charAt(99)) ? 99 : 100) : messageText;
		oldMessageTextView.setText(Emoji.replaceEmoji(previewText,
				oldMessageTextView.getPaint().getFontMetricsInt(),
				AndroidUtilities.dp(SettingsActivity.getFontSize(context))));
		return oldMessageTextView;
	}

	// used in adding "vote" old message layout
	private View sendReceiveOldVoteView(String messageText) {
		// Builds the preview for a quoted vote. Callers pass the vote's title, which they read
		// from the quoted message's localInfo JSON. Any exception from inflation or from the view
		// lookups is printed and turns into a null return.
		View replyOldMessage = null;
		try {

			// initialize the reply old message layout
			LayoutInflater inflater = (LayoutInflater)

			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated with a null parent, so its root attributes take effect only
			// once the caller adds the view to oldMsgLayout.
			replyOldMessage = inflater.inflate(R.layout.item_reply_old_vote,
					null);

			// grap the text view of the old message from the reply old message
			// layout
			TextView oldMessageTextView = (TextView) replyOldMessage
					.findViewById(R.id.item_reply_tv_text);

			// set up the message text
			oldMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					SettingsActivity.getFontSize(context));

			final float scale = (chatActivity.getActivity().getResources()
					.getDisplayMetrics().density);
			oldMessageTextView.setPadding((int) (5 * scale), 0, 1, 0);
			oldMessageTextView.setWidth((int) (240 * scale + 0.5f));
			// As in sendReceiveOldTextView, the 14sp size overrides the setting's size. The title
			// is shown whole, with no 100-character cut.
			oldMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			oldMessageTextView.setText(Emoji.replaceEmoji(messageText,
					oldMessageTextView.getPaint().getFontMetricsInt(),
					AndroidUtilities
							.dp(SettingsActivity.getFontSize(context))));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return replyOldMessage;
	}

	private View sendReceiveOldLocationView(double latitude, double longitude,
			String oldMessageId) {
		View replyOldMessage = null;
		try {

			// The latitude, longitude and quoted message id are packed into one JSON string that
			// ImageLoader receives as its source. showReplyLayout builds the same three keys for
			// its location preview. Two messages at the same coordinates still yield different
			// strings because their message ids differ.
			JSONObject locationInfo = new JSONObject();
			locationInfo.put("latitude", latitude);
			locationInfo.put("longitude", longitude);
			locationInfo.put("messageId", oldMessageId);
			// initialize the reply old message layout
			LayoutInflater inflater = (LayoutInflater)

			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			replyOldMessage = inflater.inflate(
					R.layout.item_reply_old_location, null);

			// grap the image view of the old message from the reply old message
			// layout
			ImageView oldMessageImageView = (ImageView) replyOldMessage
					.findViewById(R.id.item_reply_iv_img);
			// The first argument is null and the last is mode 2; this class uses the same call
			// shape for every map preview. The image appears whenever ImageLoader finishes, after
			// this method has returned the view.
			ImageLoader.getInstance(context).DisplayImage(null,
					locationInfo.toString(), oldMessageImageView, 2);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return replyOldMessage;
	}

	private View sendReceiveOldLiveLocationView(double latitude,
			double longitude, String oldMessageId) {
		View replyOldMessage = null;
		try {

			// Same flow as sendReceiveOldLocationView. Only the inflated layout,
			// item_reply_old_live_location, differs. Both the plain and the nested type 11
			// branches use it.
			JSONObject locationInfo = new JSONObject();
			locationInfo.put("latitude", latitude);
			locationInfo.put("longitude", longitude);
			locationInfo.put("messageId", oldMessageId);
			// initialize the reply old message layout
			LayoutInflater inflater = (LayoutInflater)

			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			replyOldMessage = inflater.inflate(
					R.layout.item_reply_old_live_location, null);

			// grap the image view of the old message from the reply old message
			// layout
			ImageView oldMessageImageView = (ImageView) replyOldMessage
					.findViewById(R.id.item_reply_iv_img);
			ImageLoader.getInstance(context).DisplayImage(null,
					locationInfo.toString(), oldMessageImageView, 2);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return replyOldMessage;
	}
	
	private View sendReceiveCurrentYouTubeView(final String messageText) {
		// Builds a YouTube preview with a thumbnail loaded from the message text, which is treated
		// as the video URL.
		View replyOldMessage = null;
		try {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			replyOldMessage = inflater.inflate(R.layout.item_reply_current_youtube,
					null);
			ImageView youtubeImage = (ImageView) replyOldMessage
					.findViewById(R.id.item_reply_iv_img);
			// ImageLoader runs in mode 3 here, the same mode sendReceiveOldYouTubeView uses, with
			// the URL string as its source.
			ImageLoader.getInstance(context).DisplayImage(null, messageText,
					youtubeImage, 3);
			// As with every listener in this class, taps are wired only outside the general chat
			// layout. There the row is display-only and SetMessageHeader is applied instead.
			if (!isGeneralChatLayout) {
				youtubeImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// An ACTION_VIEW intent with CATEGORY_BROWSABLE and the parsed URL lets
						// Android pick a browser or an app that claims the link. It is started
						// through the fragment, not the raw context.
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						browserIntent.setData(Uri.parse(messageText));
						chatActivity.startActivity(browserIntent);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return replyOldMessage;
	}
	
	
	private View sendReceiveOldYouTubeView(String messageText) {
		// YouTube preview for a quoted type 8 message. It uses the same thumbnail loading as the
		// current-message variant but has no click handler, so a tap falls through to
		// oldMsgLayout's scroll listener. Any exception is printed and returns null.
		View replyOldMessage = null;
		try {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			replyOldMessage = inflater.inflate(R.layout.item_reply_old_youtube,
					null);
			ImageView youtubeImage = (ImageView) replyOldMessage
					.findViewById(R.id.item_reply_iv_img);
			ImageLoader.getInstance(context).DisplayImage(null, messageText,
					youtubeImage, 3);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return replyOldMessage;
	}

	private View sendReceiveCurrentContactView(final String name,
			final String phone) {
		// get international phone number
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

		// parsePhone is given the stored settings (PresistanceStore), presumably so numbers
		// without a country code can be read. A null result means the phone can't be parsed, and
		// the method returns null before inflating anything.
		Phonenumber.PhoneNumber phoneNumber = ContactsSyncController
				.parsePhone(phone, phoneNumberUtil, new PresistanceStore(
						context));
		if (phoneNumber == null) {
			return null;
		}

		// get international phone number
		String internationalPhone = phoneNumberUtil.format(phoneNumber,
				PhoneNumberFormat.E164);

		// The null result is handled below: a contact missing from the cache keeps the layout's
		// default avatar.
		CachedContactsBean cachedContact = CachedContactsDAO
				.getContactInfoNullNotFound(context, internationalPhone);

		// initialize the reply old message layout
		LayoutInflater inflater = (LayoutInflater)

		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View replyOldMessage = inflater.inflate(
				R.layout.item_reply_current_contact, null);
		// grap the image view of the old message from the reply old message
		// layout
		ImageView oldMessageImageView = (ImageView) replyOldMessage
				.findViewById(R.id.avatar_image);

		// The avatar is replaced only when the cached picture is non-null and non-empty. The
		// contact class and default picture id are passed along with the bytes.
		if (cachedContact != null && cachedContact.getPicture() != null
				&& cachedContact.getPicture().length > 0) {
			ProfileImageUtil.setIcon(context, oldMessageImageView,
					cachedContact.getPicture(), 56, 56,
					cachedContact.getContactClass(),
					cachedContact.getDefaultPictureID());
		}

		Button contactButton = (Button) replyOldMessage
				.findViewById(R.id.btn_contact_name);
		// The button shows the name from the message itself, not the cached display name.
		contactButton.setText(name);

		if (!isGeneralChatLayout) {
			contactButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The extras carry the raw phone string from the message, not the E.164 form
					// computed above.
					Intent intent = new Intent(context,
							ViewContactActivity.class);
					intent.putExtra("name", name);
					intent.putExtra("phones", phone);
					context.startActivity(intent);

				}
			});
		}

		return replyOldMessage;

	}

	private View sendReceiveOldContactView(final String name,
			final String phone) {

		// check that the phone number can be parsed
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

		// The parse here serves only as a gate. An unparseable phone returns null, and every
		// caller tests for null before adding the view, so such a quoted contact leaves the
		// preview empty.
		Phonenumber.PhoneNumber phoneNumber = ContactsSyncController
				.parsePhone(phone, phoneNumberUtil, new PresistanceStore(
						context));
		if (phoneNumber == null) {
			return null;
		}

		// initialize the reply old message layout
		LayoutInflater inflater = (LayoutInflater)

		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View replyOldMessage = inflater.inflate(R.layout.item_reply_old_contact,
				null);

		// grap the text view of the old message from the reply old message
		// layout
		TextView oldMessageTextView = (TextView) replyOldMessage
				.findViewById(R.id.item_reply_tv_text);
		// The label is "Contact: " plus the name. The phone is not shown, only passed to
		// ViewContactActivity on tap.
		oldMessageTextView.setText("Contact: " + name);

		if (!isGeneralChatLayout) {
			// The whole preview is clickable. A child with its own click listener takes the tap,
			// so tapping this preview opens the contact instead of scrolling to the quoted
			// message.
			replyOldMessage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context,
							ViewContactActivity.class);
					intent.putExtra("name", name);
					intent.putExtra("phones", phone);
					context.startActivity(intent);

				}
			});
		}
		return replyOldMessage;

	}

	
	
	// used in adding "Audio" old message layout
	private View sendReceiveOldAudioView(String messageText) {
		// initialize the reply old message layout
		LayoutInflater inflater = (LayoutInflater)

		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Builds the preview for a quoted audio message (type 1). The message text must be JSON
		// with a numeric "estimatedSize" in bytes. A non-JSON text or a missing key throws,
		// prints, and returns null, which callers skip.
		View replyOldMessage = inflater.inflate(R.layout.item_reply_old_audio,
				null);
		// grap the text view of the old message from the reply old message
		// layout
		TextView oldMessageTextView = (TextView) replyOldMessage
				.findViewById(R.id.item_reply_tv_text);
		try {
			JSONObject messageDescriber = new JSONObject(messageText);
			long estimatedSize = messageDescriber.getLong("estimatedSize");
			// Integer division truncates at each step. 3,500,000 bytes gives 3417 Kb, which is at
			// least 1024, so the label is 3417/1024 = 3 and the text is "Audio (3 Mb)". 500,000
			// bytes gives 488 and the text "Audio (488 Kb)". Anything under 1024 bytes shows "0
			// Kb".
			estimatedSize = estimatedSize / 1024;
			String estimatedSizeText = estimatedSize >= 1024 ? (estimatedSize
					/ 1024) + " Mb" : estimatedSize + " Kb";
			messageText = "Audio (" + estimatedSizeText + ")";
			oldMessageTextView.setText(messageText);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return replyOldMessage;
	}

	// used in adding "file" old message layout
	private View sendReceiveOldFileView(String messageText) {
		// initialize the reply old message layout
		LayoutInflater inflater = (LayoutInflater)

		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// File counterpart of sendReceiveOldAudioView, for quoted type 6 messages. It reads the
		// same "estimatedSize" JSON and converts it the same way, e.g. 2,097,152 bytes becomes
		// 2048 Kb and then "File (2 Mb)". Parse failures return null.
		View replyOldMessage = inflater.inflate(R.layout.item_reply_old_file,
				null);
		// grape the text view of the old message from the reply old message
		// layout
		TextView oldMessageTextView = (TextView) replyOldMessage
				.findViewById(R.id.item_reply_tv_text);
		try {
			JSONObject messageDescriber = new JSONObject(messageText);
			long estimatedSize = messageDescriber.getLong("estimatedSize");
			estimatedSize = estimatedSize / 1024;
			String estimatedSizeText = estimatedSize >= 1024 ? (estimatedSize
					/ 1024) + " Mb" : estimatedSize + " Kb";
			messageText = "File (" + estimatedSizeText + ")";
			oldMessageTextView.setText(messageText);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return replyOldMessage;
	}



	// used in adding "Photo" old message layout
	
	private void receiveOldPhotoView(final String msg, final String from,
			final String localInfo) {
		// initialize the reply old message layout

		final ChatRoomBean chatRoomBean = new ChatRoomBean();
		// Received photos are previewed from a thumbnail that must first be downloaded. This
		// throwaway bean carries the quoted message's text, sender and local info into
		// MultimediaRequests.DownloadThumbNail. Media type and status are fixed values that
		// receiveOldVideoView also uses. The method returns nothing and adds the view to
		// holder.oldMsgLayout itself, and only once a thumbnail is available.
		chatRoomBean.setMediaType(4);
		chatRoomBean.setMessageStatus(5);
		chatRoomBean.setMessageText(msg);
		chatRoomBean.setMessageFrom(from);
		chatRoomBean.setLocalMessageInformation(localInfo);

		final LayoutInflater inflater = (LayoutInflater)

		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View replyOldMessage = inflater.inflate(
				R.layout.item_reply_old_photo, null);

		// grap the image view of the old message from the reply old message
		// layout
		final ImageView oldMessageImageView = (ImageView) replyOldMessage
				.findViewById(R.id.item_reply_iv_img);

		// The first render for a given message text marks the key with "" before starting the
		// task. When the list rebinds rows during the download, later calls then take the else
		// branch and add nothing, instead of starting the download again.
		if (imageCached.get(chatRoomBean.getMessageText()) == null) {
			imageCached.put(chatRoomBean.getMessageText(), "");
			// THREAD_POOL_EXECUTOR lets several thumbnail downloads run in parallel. AsyncTask's
			// default executor would run them one after another.
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {

						// The quoted msg is parsed as JSON here, so a non-JSON msg fails inside
						// the try and yields "". Only a return value of 0 is later treated as
						// success.
						int ImageLocalInfo = MultimediaRequests
								.DownloadThumbNail(context, chatRoomBean,
										new JSONObject(msg));

						Log.i("ImageLocalInfo", "ImageLocalInfo"
								+ ImageLocalInfo);

						return String.valueOf(ImageLocalInfo);
					} catch (Exception e) {
						e.printStackTrace();
						return "";
					}
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// After a 0 result, the bean's local information is read again and becomes
					// both the cached value and the source of the thumbnail file name. The image
					// is scaled through resizeBitmap with 100 by 100 as its size arguments.
					if (result.equalsIgnoreCase("0")) {
						imageCached.put(chatRoomBean.getMessageText(),
								chatRoomBean.getLocalMessageInformation());
						String imagePath = MessageParser
								.getThumbNailFileNameFromMessageInfo(chatRoomBean
										.getLocalMessageInformation());

						oldMessageImageView
								.setImageBitmap(resizeBitmap(imagePath, 100,

								100));
						// holder is the field's value when the task finishes, not when it started,
						// and its old children are cleared so only this preview remains.
						holder.oldMsgLayout.removeAllViews();
						holder.oldMsgLayout.addView(replyOldMessage);
					}

				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// The key exists, so a download has already run or is still running. An empty value
			// (pending, or a result other than 0) adds nothing, and the preview area stays empty
			// after the clear done in RecieveMessageLayout.
			String bitMapPath = imageCached.get(chatRoomBean.getMessageText());
			if (!bitMapPath.equals("")) {
				String imagePath = MessageParser
						.getThumbNailFileNameFromMessageInfo(bitMapPath);

				oldMessageImageView.setImageBitmap(resizeBitmap(imagePath, 100,

				100));
				holder.oldMsgLayout.removeAllViews();
				holder.oldMsgLayout.addView(replyOldMessage);
			}

		}

	}
	
	private View sendOldPhotoView(final String localInfo) {
		// Outgoing photos need no download. The image is read from the uploaded file path stored
		// in localInfo and scaled with the same 100, 100 arguments used for received thumbnails.
		// The view is returned for the caller to add.
		String imagePath = MessageParser.getUploadedFilePath(localInfo);

		final LayoutInflater inflater = (LayoutInflater)

		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View replyOldMessage = inflater.inflate(
				R.layout.item_reply_old_photo, null);

		// grap the image view of the old message from the resource message
		// layout
		final ImageView oldMessageImageView = (ImageView) replyOldMessage
				.findViewById(R.id.item_reply_iv_img);
		oldMessageImageView.setImageBitmap(resizeBitmap(imagePath, 100,

		100));
		
		return replyOldMessage;

	}

	private View sendOldVideoView(final String localInfo) {
		// Video counterpart of sendOldPhotoView. The frame is taken from the local video file with
		// ThumbnailUtils at MINI_KIND. When no thumbnail can be made, createVideoThumbnail returns
		// null and the image view is left empty.
		String imagePath = MessageParser.getUploadedFilePath(localInfo);

		final LayoutInflater inflater = (LayoutInflater)

		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View replyOldMessage = inflater.inflate(
				R.layout.item_reply_old_video, null);
		final ImageView oldMessageImageView = (ImageView) replyOldMessage
				.findViewById(R.id.item_reply_iv_img);
		oldMessageImageView.setImageBitmap(ThumbnailUtils
				.createVideoThumbnail(imagePath,

				MediaStore.Images.Thumbnails.MINI_KIND));
		return replyOldMessage;
	}

	private void receiveOldVideoView(final String msg, final String from,
			final String localInfo) {

		final ChatRoomBean chatRoomBean = new ChatRoomBean();
		// Same download flow as receiveOldPhotoView, with the same fixed media type and status on
		// the bean. Only the inflated layout, item_reply_old_video, differs. Photos and videos
		// share imageCached, keyed by message text.
		chatRoomBean.setMediaType(4);
		chatRoomBean.setMessageStatus(5);
		chatRoomBean.setMessageText(msg);
		chatRoomBean.setMessageFrom(from);
		chatRoomBean.setLocalMessageInformation(localInfo);

		final LayoutInflater inflater = (LayoutInflater)

		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View replyOldMessage = inflater.inflate(
				R.layout.item_reply_old_video, null);
		final ImageView oldMessageImageView = (ImageView) replyOldMessage
				.findViewById(R.id.item_reply_iv_img);

		if (imageCached.get(chatRoomBean.getMessageText()) == null) {
			imageCached.put(chatRoomBean.getMessageText(), "");

			new AsyncTask<String, String, String>() {

				@Override
				protected String doInBackground(String... params) {

					try {
						int thumpnailLocalInfo = MultimediaRequests
								.DownloadThumbNail(context, chatRoomBean,
										new JSONObject(msg));

						Log.i("ImageLocalInfo", "ImageLocalInfo"
								+ thumpnailLocalInfo);
						return String.valueOf(thumpnailLocalInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The exception path falls through to this return, so a failed parse or
					// download ends as "", which onPostExecute ignores.
					return "";
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result.equalsIgnoreCase("0")) {

						// Writes the same static map that receiveOldPhotoView reads, so a message
						// text cached by either method is seen by both.
						ReplyChatMessageLayout.imageCached.put(
								chatRoomBean.getMessageText(),
								chatRoomBean.getLocalMessageInformation());

						String imagePath = MessageParser
								.getThumbNailFileNameFromMessageInfo(chatRoomBean
										.getLocalMessageInformation());
						oldMessageImageView
								.setImageBitmap(resizeBitmap(imagePath, 100,

								100));
						holder.oldMsgLayout.removeAllViews();
						holder.oldMsgLayout.addView(replyOldMessage);

					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			String bitMapPath = imageCached.get(chatRoomBean.getMessageText());
			if (!bitMapPath.equals("")) {
				String imagePath = MessageParser
						.getThumbNailFileNameFromMessageInfo(bitMapPath);

				oldMessageImageView.setImageBitmap(resizeBitmap(imagePath, 100,

				100));
				holder.oldMsgLayout.removeAllViews();
				holder.oldMsgLayout.addView(replyOldMessage);
			}

		}

	}

	// ***************************************** Send current View
	// **************************************//
	private void sendCurrentAudioView(final ChatRoomBean chatroomBean, int pos) {

		// Each current-part builder creates a new per-type layout and passes it the whole reply
		// bean. initView fills a new ViewHolder and tags the view with it. Context, view and
		// holder are then installed before SendMessageLayout runs, the same holder-first order
		// this class's own layout methods rely on. Finally the row date is hidden and the result
		// replaces whatever currentMsgLayout held.
		AudioChatMessageLayout audioChatMessageLayout = new AudioChatMessageLayout(
				context, 0, 10);// Send

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		audioChatMessageLayout.setChatRoomBean(chatroomBean);
		View view = audioChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 0, 0, false);
		audioChatMessageLayout.setContext(context);
		audioChatMessageLayout.setView(view);
		audioChatMessageLayout.setHolder((ViewHolder) view.getTag());
		audioChatMessageLayout.SendMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		// Clearing before adding keeps exactly one current-message view when the same row is bound
		// again.
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	private void sendCurrentLocationView(final ChatRoomBean chatroomBean,
			int pos) {

		// Location version of the send-side builder. A direction argument of 0 and a call to
		// SendMessageLayout mark the nested view as outgoing.
		LocationChatMessageLayout locationChatMessageLayout = new LocationChatMessageLayout(
				context, 0, 10);// Send

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		locationChatMessageLayout.setChatRoomBean(chatroomBean);
		View view = locationChatMessageLayout.initView(layoutInflater,

		holder.currentMsgLayout, new ViewHolder(), 0, 0, false);
		locationChatMessageLayout.setContext(context);
		locationChatMessageLayout.setView(view);
		locationChatMessageLayout.setHolder((ViewHolder) view.getTag());
		locationChatMessageLayout.SendMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	private void sendCurrentTextView(final ChatRoomBean chatroomBean, int pos) {

		// Text version of the send-side builder. The nested TextChatMessageLayout draws the
		// reply's current text with its own outgoing styling.
		TextChatMessageLayout textChatMessageLayout = new TextChatMessageLayout(
				context, 0, 10);// Send

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		textChatMessageLayout.setChatRoomBean(chatroomBean);
		View view = textChatMessageLayout.initView(layoutInflater,

		holder.currentMsgLayout, new ViewHolder(), 0, 0, false);
		textChatMessageLayout.setContext(context);
		textChatMessageLayout.setView(view);
		textChatMessageLayout.setHolder((ViewHolder) view.getTag());
		textChatMessageLayout.SendMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	private void sendCurrentContactView(final ChatRoomBean chatroomBean,

	int pos) {

		// Contact version of the send-side builder. It uses the same construct, initView,
		// install-holder, SendMessageLayout sequence.
		ContactChatMessageLayout contactChatMessageLayout = new ContactChatMessageLayout(
				context, 0, 10);// Send

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		contactChatMessageLayout.setChatRoomBean(chatroomBean);
		View view = contactChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 0, 0, false);
		contactChatMessageLayout.setContext(context);
		contactChatMessageLayout.setView(view);
		contactChatMessageLayout.setHolder((ViewHolder) view.getTag());
		contactChatMessageLayout.SendMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}
	
	private void sendCurrentYouTubeView(final ChatRoomBean chatroomBean, int pos) {

		// YouTube version of the send-side builder, reached when the current part's type is 8.
		YoutubeChatMessageLayout youtubeChatMessageLayout = new YoutubeChatMessageLayout(
				context, 0, 10);// Send

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		youtubeChatMessageLayout.setChatRoomBean(chatroomBean);
		View view = youtubeChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 0, 0, false);
		youtubeChatMessageLayout.setContext(context);
		youtubeChatMessageLayout.setView(view);
		youtubeChatMessageLayout.setHolder((ViewHolder) view.getTag());
		youtubeChatMessageLayout.SendMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);
	}
	

	private void sendCurrentFileView(final ChatRoomBean chatroomBean, int pos) {

		// File version of the send-side builder, reached when the current part's type is 6.
		FileChatMessageLayout fileChatMessageLayout = new FileChatMessageLayout(
				context, 0, 10);// Send

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		fileChatMessageLayout.setChatRoomBean(chatroomBean);
		View view = fileChatMessageLayout.initView(layoutInflater,

		holder.currentMsgLayout, new ViewHolder(), 0, 0, false);
		fileChatMessageLayout.setContext(context);
		fileChatMessageLayout.setView(view);
		fileChatMessageLayout.setHolder((ViewHolder) view.getTag());
		fileChatMessageLayout.SendMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	private void sendCurrentPhotoView(final ChatRoomBean chatroomBean, int pos) {

		// Photo and video layouts are built without a context argument, so the setContext call
		// after initView is what supplies one before SendMessageLayout runs.
		PhotoChatMessageLayout photoChatMessageLayout = new PhotoChatMessageLayout(
				0, 10);// Send

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		photoChatMessageLayout.setChatRoomBean(chatroomBean);
		View view = photoChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 0, 0, false);
		photoChatMessageLayout.setContext(context);
		photoChatMessageLayout.setView(view);
		photoChatMessageLayout.setHolder((ViewHolder) view.getTag());
		photoChatMessageLayout.SendMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	private void sendCurrentVideoView(final ChatRoomBean chatroomBean, int pos) {

		// Video version of the send-side builder. Like the photo one it gets its context only
		// through setContext.
		VideoChatMessageLayout videoChatMessageLayout = new VideoChatMessageLayout(
				0, 10);// Send

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		videoChatMessageLayout.setChatRoomBean(chatroomBean);
		View view = videoChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 0, 0, false);
		videoChatMessageLayout.setContext(context);
		videoChatMessageLayout.setView(view);
		videoChatMessageLayout.setHolder((ViewHolder) view.getTag());
		videoChatMessageLayout.SendMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	// ***************************************** Receive current View
	// **************************************//
	private void receiveCurrentAudioView(final ChatRoomBean chatRoomBean,
			final String msg, final String from, final String localInfo,
			int pos) {

		// Receive-side builders differ from the send side only in passing 1 instead of 0 to the
		// constructor and to initView, and in calling RecieveMessageLayout. They take the same
		// reply bean and forward pos.
		AudioChatMessageLayout audioChatMessageLayout = new AudioChatMessageLayout(
				context, 1, 10);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		audioChatMessageLayout.setChatRoomBean(chatRoomBean);
		View view = audioChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 1, 0, false);
		audioChatMessageLayout.setContext(context);
		audioChatMessageLayout.setView(view);
		audioChatMessageLayout.setHolder((ViewHolder) view.getTag());
		audioChatMessageLayout.RecieveMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	private void receiveCurrentFileView(final ChatRoomBean chatRoomBean,
			final String msg, final String from, final String localInfo,
			int pos) {

		// File version of the receive-side builder.
		FileChatMessageLayout fileChatMessageLayout = new FileChatMessageLayout(
				context, 1, 10);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		fileChatMessageLayout.setChatRoomBean(chatRoomBean);
		View view = fileChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 1, 0, false);
		fileChatMessageLayout.setContext(context);
		fileChatMessageLayout.setView(view);
		fileChatMessageLayout.setHolder((ViewHolder) view.getTag());
		fileChatMessageLayout.RecieveMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);
	}

	private void receiveCurrentLocationView(final ChatRoomBean chatRoomBean,

	final String msg, final String from, final String localInfo, int pos) {

		// Location version of the receive-side builder.
		LocationChatMessageLayout locationChatMessageLayout = new LocationChatMessageLayout(
				context, 1, 10);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		locationChatMessageLayout.setChatRoomBean(chatRoomBean);
		View view = locationChatMessageLayout.initView(layoutInflater,

		holder.currentMsgLayout, new ViewHolder(), 1, 0, false);
		locationChatMessageLayout.setContext(context);
		locationChatMessageLayout.setView(view);
		locationChatMessageLayout.setHolder((ViewHolder) view.getTag());
		locationChatMessageLayout.RecieveMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);
	}

	private void receiveCurrentTextView(final ChatRoomBean chatRoomBean,

	final String msg, final String from, final String localInfo, int pos) {

		// Text version of the receive-side builder. The local is named v, but the steps match the
		// other builders.
		TextChatMessageLayout textChatMessageLayout = new TextChatMessageLayout(
				context, 1, 10);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		textChatMessageLayout.setChatRoomBean(chatRoomBean);
		View v = textChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 1, 0, false);
		textChatMessageLayout.setContext(context);
		textChatMessageLayout.setView(v);
		textChatMessageLayout.setHolder((ViewHolder) v.getTag());
		textChatMessageLayout.RecieveMessageLayout(0, pos);
		((ViewHolder) v.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(v);
	}

	private void receiveCurrentContactView(final ChatRoomBean chatRoomBean,
			final String msg, final String from, final String localInfo, int pos) {

		// Contact version of the receive-side builder.
		ContactChatMessageLayout contactChatMessageLayout = new ContactChatMessageLayout(
				context, 1, 10);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		contactChatMessageLayout.setChatRoomBean(chatRoomBean);
		View view = contactChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 1, 0, false);
		contactChatMessageLayout.setContext(context);
		contactChatMessageLayout.setView(view);
		contactChatMessageLayout.setHolder((ViewHolder) view.getTag());
		contactChatMessageLayout.RecieveMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	private void receiveCurrentYouTubeView(final ChatRoomBean chatRoomBean,
			final String msg, final String from, final String localInfo, int pos) {

		// YouTube version of the receive-side builder. The local variable shares its class's name,
		// so within this method the calls below go to the instance.
		YoutubeChatMessageLayout YoutubeChatMessageLayout = new YoutubeChatMessageLayout(
				context, 1, 10);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		YoutubeChatMessageLayout.setChatRoomBean(chatRoomBean);
		View view = YoutubeChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 1, 0, false);
		YoutubeChatMessageLayout.setContext(context);
		YoutubeChatMessageLayout.setView(view);
		YoutubeChatMessageLayout.setHolder((ViewHolder) view.getTag());
		YoutubeChatMessageLayout.RecieveMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}
	
	private void receiveCurrentPhotoView(final ChatRoomBean chatRoomBean,
			final String msg, final String from, final String localInfo, int pos) {

		// Photo version of the receive-side builder. As on the send side, its context comes only
		// from setContext.
		PhotoChatMessageLayout photoChatMessageLayout = new PhotoChatMessageLayout(
				1, 10);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		photoChatMessageLayout.setChatRoomBean(chatRoomBean);
		View view = photoChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 1, 0, false);
		photoChatMessageLayout.setContext(context);
		photoChatMessageLayout.setView(view);
		photoChatMessageLayout.setHolder((ViewHolder) view.getTag());
		photoChatMessageLayout.RecieveMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	private void receiveCurrentVideoView(final ChatRoomBean chatRoomBean,
			final String msg, final String from, final String localInfo, int pos) {

		// Video version of the receive-side builder.
		VideoChatMessageLayout videoChatMessageLayout = new VideoChatMessageLayout(
				1, 10);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		videoChatMessageLayout.setChatRoomBean(chatRoomBean);
		View view = videoChatMessageLayout.initView(layoutInflater,
				holder.currentMsgLayout, new ViewHolder(), 1, 0, false);
		videoChatMessageLayout.setContext(context);
		videoChatMessageLayout.setView(view);
		videoChatMessageLayout.setHolder((ViewHolder) view.getTag());
		videoChatMessageLayout.RecieveMessageLayout(0, pos);
		((ViewHolder) view.getTag()).wrapperChatDate.setVisibility(View.GONE);
		holder.currentMsgLayout.removeAllViews();
		holder.currentMsgLayout.addView(view);

	}

	// ******************************************* main Layout functions
	// ****************************************************//

	// message types: 0 text, 1 audio, 2 video, 3 location, 4 photo,
	// 5 contact, 6 file, 8 youtube, 9 vote, 10 reply, 11 live location
	@Override
	public void RecieveMessageLayout(int position, int pos) {

		// Everything inside this try, from the date through the click listener, is abandoned on
		// the first exception: malformed JSON, a missing key, or a bad number. The catch only
		// prints it, so the sender name, bubble and gravity below are still applied to the row.
		try {
			holder.position = position;
			SetChatDate(holder, position, chatRoomBean.getMessageDate());

			// Both containers are emptied first because rows are reused. Without this, a recycled
			// row would keep the previews of the message it showed before, and the async photo and
			// video paths would stack views.
			holder.currentMsgLayout.removeAllViews();
			holder.oldMsgLayout.removeAllViews();

			// The keys read are oldMsg.type, msg, from, localInfo and msgID, and currentMsg.type,
			// msg, from and localInfo. getJSONObject and getString throw when a key is absent.
			JSONObject msgObject = new JSONObject(chatRoomBean.getMessageText());

			final JSONObject oldMsgJSON = msgObject.getJSONObject("oldMsg");
			JSONObject currentMsgJSON = msgObject.getJSONObject("currentMsg");

			int oldMsgType = oldMsgJSON.getInt("type");
			int currentMsgType = currentMsgJSON.getInt("type");

			// Only current types 0, 5, 3, 1, 6, 4, 2 and 8 are drawn. Any other type leaves
			// currentMsgLayout empty while the quoted preview is still built.
			if (currentMsgType == 0) {
				receiveCurrentTextView(chatRoomBean,
						currentMsgJSON.getString("msg"),
						currentMsgJSON.getString("from"),
						currentMsgJSON.getString("localInfo"), pos);
			} else if (currentMsgType == 5) {
				receiveCurrentContactView(chatRoomBean,
						currentMsgJSON.getString("msg"),
						currentMsgJSON.getString("from"),
						currentMsgJSON.getString("localInfo"), pos);
			} else if (currentMsgType == 3) {

				receiveCurrentLocationView(chatRoomBean,
						currentMsgJSON.getString("msg"),
						currentMsgJSON.getString("from"),
						currentMsgJSON.getString("localInfo"), pos);
			} else if (currentMsgType == 1) {
				receiveCurrentAudioView(chatRoomBean,
						currentMsgJSON.getString("msg"),
						currentMsgJSON.getString("from"),
						currentMsgJSON.getString("localInfo"), pos);
			} else if (currentMsgType == 6) {
				receiveCurrentFileView(chatRoomBean,
						currentMsgJSON.getString("msg"),
						currentMsgJSON.getString("from"),
						currentMsgJSON.getString("localInfo"), pos);
			} else if (currentMsgType == 4) {
				receiveCurrentPhotoView(chatRoomBean,
						currentMsgJSON.getString("msg"),
						currentMsgJSON.getString("from"),
						currentMsgJSON.getString("localInfo"), pos);
			} else if (currentMsgType == 2) {
				receiveCurrentVideoView(chatRoomBean,
						currentMsgJSON.getString("msg"),
						currentMsgJSON.getString("from"),
						currentMsgJSON.getString("localInfo"), pos);
			}
			else if (currentMsgType == 8) {
				receiveCurrentYouTubeView(chatRoomBean,
						currentMsgJSON.getString("msg"),
						currentMsgJSON.getString("from"),
						currentMsgJSON.getString("localInfo"), pos);
			}

			// check whether the replied message from me or from others
			if (chatRoomBean
					.getMessageFrom()
					.equalsIgnoreCase(
							new PresistanceStore(context)
									.getInternationalPhoneNumber()) == true)
				holder.oldMsgLayout
						.setBackgroundColor(holder.oldMsgLayout.getResources()
								.getColor(R.color.GreenMediaReplyBackground1));
			else
				holder.oldMsgLayout.setBackgroundColor(holder.oldMsgLayout
						.getResources().getColor(R.color.WhiteGhost));
			// check what kind of message type for the old message
			String oldMsgId = "";
			// The green background is chosen above when the reply's sender equals the stored own
			// international number, and white otherwise. oldMsgId stays "" except in the
			// nested-reply branch, which decides where a tap scrolls.
			if (oldMsgType == 0) {
				View sendReplyText = sendReceiveOldTextView(oldMsgJSON
						.getString("msg"));
				holder.oldMsgLayout.addView(sendReplyText);
			} else if (oldMsgType == 3) {
				// Location text is "longitude,latitude": index 0 is longitude and index 1 is
				// latitude. So "10.5,20.25" gives longitude 10.5 and latitude 20.25. A text
				// without a comma or with a non-number part throws and ends the try.
				String[] locationInfo = oldMsgJSON.getString("msg").split(",");
				double latitude = Double.valueOf(locationInfo[1]);
				double longitude = Double.valueOf(locationInfo[0]);
				View sendReplyLocation = sendReceiveOldLocationView(latitude,
						longitude, oldMsgJSON.getString("msgID"));
				holder.oldMsgLayout.addView(sendReplyLocation);
			}
			else if (oldMsgType == 11) {
				String[] locationInfo = oldMsgJSON.getString("msg").split(",");
				double latitude = Double.valueOf(locationInfo[1]);
				double longitude = Double.valueOf(locationInfo[0]);
				View sendReplyLocation = sendReceiveOldLiveLocationView(latitude,
						longitude, oldMsgJSON.getString("msgID"));
				holder.oldMsgLayout.addView(sendReplyLocation);
			} else if (oldMsgType == 5) {
				// Contact text is "name,phone". For example "Sam,0123" yields name "Sam" and phone
				// "0123". The text is split twice, once for each field.
				String contactName = oldMsgJSON.getString("msg").split(",")[0];

				String contactPhone = oldMsgJSON.getString("msg").split(",")[1];
				View sendReplyContact = sendReceiveOldContactView(contactName,
						contactPhone);
				if (sendReplyContact != null)
					holder.oldMsgLayout.addView(sendReplyContact);
			} else if (oldMsgType == 4) {
				// Received photos and videos go through the thumbnail download path and add their
				// view to oldMsgLayout themselves when ready, so nothing is added here.
				receiveOldPhotoView(oldMsgJSON.getString("msg"),
						oldMsgJSON.getString("from"),
						oldMsgJSON.getString("localInfo"));
			} else if (oldMsgType == 2) {
				receiveOldVideoView(oldMsgJSON.getString("msg"),
						oldMsgJSON.getString("from"),
						oldMsgJSON.getString("localInfo"));
			} else if (oldMsgType == 1) {
				View oldMessage = sendReceiveOldAudioView(oldMsgJSON
						.getString("msg"));
				if (oldMessage != null)
					holder.oldMsgLayout.addView(oldMessage);
			} else if (oldMsgType == 6) {
				View oldMessage = sendReceiveOldFileView(oldMsgJSON
						.getString("msg"));
				if (oldMessage != null)
					holder.oldMsgLayout.addView(oldMessage);
			} else if (oldMsgType == 9) {
				// A quoted vote shows the "title" from the JSON in its localInfo, not its msg
				// text.
				JSONObject localMessageInfo = new JSONObject(
						oldMsgJSON.getString("localInfo"));
				View oldMessage = sendReceiveOldVoteView(localMessageInfo
						.getString("title"));
				holder.oldMsgLayout.addView(oldMessage);
			} else if (oldMsgType == 10) {
				// Type 10 means the quoted message is itself a reply. Its msg holds the full reply
				// JSON, and its currentMsg is previewed. Android's JSONObject.getString turns a
				// nested object into its JSON text, so re-parsing works whether currentMsg was
				// stored as an object or a string.
				JSONObject currentMessage = new JSONObject(
						oldMsgJSON.getString("msg"));
				JSONObject currentAsOldMessage = new JSONObject(
						currentMessage.getString("currentMsg"));
				int oldMsgTypeInReplyMessage = currentAsOldMessage
						.getInt("type");
				// The nested types handled on this receive path are 0, 3, 11, 5, 1, 6 and 9.
				// Nested text uses sendReceiveTextView, which keeps the user's font size.
				if (oldMsgTypeInReplyMessage == 0) {
					View sendReplyText = sendReceiveTextView(currentAsOldMessage
							.getString("msg"));
					holder.oldMsgLayout.addView(sendReplyText);
				} else if (oldMsgTypeInReplyMessage == 3) {
					String[] locationInfo = currentAsOldMessage.getString(
							"msg").split(",");
					double latitude = Double.valueOf(locationInfo[1]);
					double longitude = Double.valueOf(locationInfo[0]);
					View sendReplyLocation = sendReceiveOldLocationView(
							latitude, longitude,
							currentAsOldMessage.getString("msgID"));
					holder.oldMsgLayout.addView(sendReplyLocation);
				}
				else if (oldMsgTypeInReplyMessage == 11) {
					String[] locationInfo = currentAsOldMessage.getString(
							"msg").split(",");
					double latitude = Double.valueOf(locationInfo[1]);
					double longitude = Double.valueOf(locationInfo[0]);
					View sendReplyLocation = sendReceiveOldLiveLocationView(
							latitude, longitude,
							currentAsOldMessage.getString("msgID"));
					holder.oldMsgLayout.addView(sendReplyLocation);
				} else if (oldMsgTypeInReplyMessage == 5) {
					String contactName = currentAsOldMessage.getString("msg")
							.split(",")[0];

					String contactPhone = currentAsOldMessage.getString("msg")
							.split(",")[1];
					View sendReplyContact = sendReceiveOldContactView(
							contactName, contactPhone);
					if (sendReplyContact != null)
						holder.oldMsgLayout.addView(sendReplyContact);
				} else if (oldMsgTypeInReplyMessage == 1) {
					View oldMessage = sendReceiveOldAudioView(currentAsOldMessage
							.getString("msg"));
					if (oldMessage != null)
						holder.oldMsgLayout.addView(oldMessage);
				} else if (oldMsgTypeInReplyMessage == 6) {
					View oldMessage = sendReceiveOldFileView(currentAsOldMessage
							.getString("msg"));
					if (oldMessage != null)
						holder.oldMsgLayout.addView(oldMessage);
				} else if (oldMsgTypeInReplyMessage == 9) {
					JSONObject localMessageInfo = new JSONObject(
							currentAsOldMessage.getString("localInfo"));
					View oldMessage = sendReceiveOldVoteView(localMessageInfo
							.getString("title"));
					holder.oldMsgLayout.addView(oldMessage);
				}
				// For a nested reply the tap target is the nested current message's msgID, which
				// must be present. For every other type oldMsgId stays "" and the listener falls
				// back to oldMsgJSON's msgID.
				oldMsgId = currentAsOldMessage.getString("msgID");
			}
			else if (oldMsgType == 8) {
				View sendReplyYouTube = sendReceiveOldYouTubeView(oldMsgJSON
						.getString("msg"));
				holder.oldMsgLayout.addView(sendReplyYouTube);
			}

			// add onclick to reply message
			// on click it scrolls to the old message in the conversation
			// check wether we are in General chat or not
			if (!isGeneralChatLayout) {
				// Copied into a final local so the anonymous listener can capture it.
				final String replyTmpId = oldMsgId;
				holder.oldMsgLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							
							// oldMsgJSON.getString("msgID") is evaluated only at tap time. If it
							// throws, the inner catch prints it and nothing scrolls.
							if(!replyTmpId.equals("")){
								chatActivity.scrollToMsg(replyTmpId);
							}else{
								chatActivity.scrollToMsg(oldMsgJSON
										.getString("msgID"));
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Group rows show a sender name. It is the cached contact's display name, looked up by the
		// sender's normalized phone, or the profile name carried in the message. When
		// groupNameModel is set, its colour tints both the name and the background of
		// oldMsgLayout's parent.
		if (isGroup) {
			CachedContactsBean cachedContactsBean = CachedContactsDAO
					.getCachedContactByNormailizedPhone(
							chatRoomBean.getMessageFrom(), AnasSQLiteHelper.getAnasSql(context));
			if (groupNameModel != null) {
				if (cachedContactsBean != null)
					holder.senderName.setText(cachedContactsBean
							.getDisplayName());
				else
					holder.senderName
							.setText(chatRoomBean.getFromProfileName());

				holder.senderName.setTextColor(groupNameModel.getColor());
				((LinearLayout) (holder.oldMsgLayout.getParent()))
						.setBackgroundColor(groupNameModel.getColor());
			} else {
				if (cachedContactsBean != null)
					holder.senderName.setText(cachedContactsBean
							.getDisplayName());
				else
					holder.senderName
							.setText(chatRoomBean.getFromProfileName());
			}
			holder.senderName.setVisibility(View.VISIBLE);
		} else
			holder.senderName.setVisibility(View.GONE);

		// The row's own date and status icon are hidden. The bubble direction then follows the
		// same own-number comparison used for the quoted-preview colour: own messages get msg_out
		// aligned right, others msg_in aligned left.
		holder.messageDate.setVisibility(View.GONE);
		holder.statusImage.setVisibility(View.GONE);

		if (chatRoomBean.getMessageFrom().equalsIgnoreCase(
				new PresistanceStore(context).getInternationalPhoneNumber()) == true) {
			holder.wrapper.setBackgroundResource(R.drawable.msg_out);
			((LinearLayout) holder.wrapper.getParent())
					.setGravity(Gravity.RIGHT);
		} else {
			holder.wrapper.setBackgroundResource(R.drawable.msg_in);
			((LinearLayout) holder.wrapper.getParent())
					.setGravity(Gravity.LEFT);
		}

		((LinearLayout) holder.messageDate.getParent())
				.setGravity(Gravity.LEFT);
		// Only in the general chat layout does the row get a header via SetMessageHeader, where
		// the tap listeners above are also skipped.
		if (isGeneralChatLayout)
			SetMessageHeader(pos);

	}

	@Override
	public void SendMessageLayout(int position, int pos) {
		// Send-side twin of RecieveMessageLayout, with the same clear, parse and dispatch steps
		// and the same catch-and-continue behaviour. The differences are that the current part
		// goes to the send builders, the quoted preview is always green, and photos and videos
		// come from local files with no download.
		try {
			holder.position = position;
			SetChatDate(holder, position, chatRoomBean.getMessageDate());

			holder.currentMsgLayout.removeAllViews();
			holder.oldMsgLayout.removeAllViews();

			JSONObject msgObject = new JSONObject(chatRoomBean.getMessageText());

			final JSONObject oldMsgJSON = msgObject.getJSONObject("oldMsg");
			JSONObject currentMsgJSON = msgObject.getJSONObject("currentMsg");
			// Logs the whole current-message JSON on every bind of an outgoing reply row.
			Log.i("currentMsgJSON", "currentMsgJSON" + currentMsgJSON.toString());
			int oldMsgType = oldMsgJSON.getInt("type");
			int currentMsgType = currentMsgJSON.getInt("type");

			// Send builders need only the bean and pos, so currentMsg's msg, from and localInfo
			// are not read on this path.
			if (currentMsgType == 0) {
				sendCurrentTextView(chatRoomBean, pos);
			} else if (currentMsgType == 5) {
				sendCurrentContactView(chatRoomBean, pos);
			} else if (currentMsgType == 3) {
				sendCurrentLocationView(chatRoomBean, pos);
			} else if (currentMsgType == 1) {
				sendCurrentAudioView(chatRoomBean, pos);
			} else if (currentMsgType == 6) {
				sendCurrentFileView(chatRoomBean, pos);
			} else if (currentMsgType == 4) {
				sendCurrentPhotoView(chatRoomBean, pos);
			} else if (currentMsgType == 2) {
				sendCurrentVideoView(chatRoomBean, pos);
			}
			else if (currentMsgType == 8) {
				sendCurrentYouTubeView(chatRoomBean, pos);
			}

			// Every reply in this path was sent by the current user, so the quoted preview always
			// uses the green own-message background.
			holder.oldMsgLayout.setBackgroundColor(holder.oldMsgLayout
					.getResources().getColor(R.color.GreenMediaReplyBackground1));

			String oldMsgId = "";
			if (oldMsgType == 0) {
				View sendReplyText = sendReceiveOldTextView(oldMsgJSON
						.getString("msg"));
				holder.oldMsgLayout.addView(sendReplyText);
			} else if (oldMsgType == 3) {
				// Same "longitude,latitude" order as in RecieveMessageLayout: index 1 is read as
				// latitude.
				String[] locationInfo = oldMsgJSON.getString("msg").split(",");
				double latitude = Double.valueOf(locationInfo[1]);
				double longitude = Double.valueOf(locationInfo[0]);
				View sendReplyLocation = sendReceiveOldLocationView(latitude,
						longitude, oldMsgJSON.getString("msgID"));
				holder.oldMsgLayout.addView(sendReplyLocation);
			} 
			else if (oldMsgType == 11) {
				String[] locationInfo = oldMsgJSON.getString("msg").split(",");
				double latitude = Double.valueOf(locationInfo[1]);
				double longitude = Double.valueOf(locationInfo[0]);
				View sendReplyLocation = sendReceiveOldLiveLocationView(latitude,
						longitude, oldMsgJSON.getString("msgID"));
				holder.oldMsgLayout.addView(sendReplyLocation);
			} else if (oldMsgType == 5) {
				String contactName = oldMsgJSON.getString("msg").split(",")[0];

				String contactPhone = oldMsgJSON.getString("msg").split(",")[1];
				View sendReplyContact = sendReceiveOldContactView(contactName,
						contactPhone);
				if (sendReplyContact != null)
					holder.oldMsgLayout.addView(sendReplyContact);
			} else if (oldMsgType == 4) {
				// Outgoing replies preview a quoted photo or video from the local uploaded file
				// path in localInfo, synchronously, and add the returned view right away.
				View sendReplyPhoto = sendOldPhotoView(oldMsgJSON
						.getString("localInfo"));
				holder.oldMsgLayout.addView(sendReplyPhoto);
			} else if (oldMsgType == 2) {
				View sendReplyVideo = sendOldVideoView(oldMsgJSON
						.getString("localInfo"));
				holder.oldMsgLayout.addView(sendReplyVideo);
			} else if (oldMsgType == 1) {
				View oldMessage = sendReceiveOldAudioView(oldMsgJSON
						.getString("msg"));
				if (oldMessage != null)
					holder.oldMsgLayout.addView(oldMessage);
			} else if (oldMsgType == 6) {
				View oldMessage = sendReceiveOldFileView(oldMsgJSON
						.getString("msg"));

				if (oldMessage != null)
					holder.oldMsgLayout.addView(oldMessage);
			} else if (oldMsgType == 9) {
				JSONObject localMessageInfo = new JSONObject(
						oldMsgJSON.getString("localInfo"));
				View oldMessage = sendReceiveOldVoteView(localMessageInfo
						.getString("title"));
				holder.oldMsgLayout.addView(oldMessage);
			} else if (oldMsgType == 10) {
				// Nested reply unwrapping as in RecieveMessageLayout. This send path also handles
				// nested photo (4) and video (2) through the local-file builders.
				JSONObject currentMessage = new JSONObject(
						oldMsgJSON.getString("msg"));
				JSONObject currentAsOldMessage = new JSONObject(
						currentMessage.getString("currentMsg"));
				int oldMsgTypeInReplyMessage = currentAsOldMessage
						.getInt("type");
				if (oldMsgTypeInReplyMessage == 0) {
					View sendReplyText = sendReceiveTextView(currentAsOldMessage
							.getString("msg"));
					holder.oldMsgLayout.addView(sendReplyText);
				} else if (oldMsgTypeInReplyMessage == 3) {
					String[] locationInfo = currentAsOldMessage.getString(
							"msg").split(",");
					double latitude = Double.valueOf(locationInfo[1]);
					double longitude = Double.valueOf(locationInfo[0]);
					View sendReplyLocation = sendReceiveOldLocationView(
							latitude, longitude,
							currentAsOldMessage.getString("msgID"));
					holder.oldMsgLayout.addView(sendReplyLocation);
				} else if (oldMsgTypeInReplyMessage == 11) {
					String[] locationInfo = currentAsOldMessage.getString(
							"msg").split(",");
					double latitude = Double.valueOf(locationInfo[1]);
					double longitude = Double.valueOf(locationInfo[0]);
					View sendReplyLocation = sendReceiveOldLiveLocationView(
							latitude, longitude,
							currentAsOldMessage.getString("msgID"));
					holder.oldMsgLayout.addView(sendReplyLocation);
				} else if (oldMsgTypeInReplyMessage == 5) {
					String contactName = currentAsOldMessage.getString("msg")
							.split(",")[0];

					String contactPhone = currentAsOldMessage.getString("msg")
							.split(",")[1];
					View sendReplyContact = sendReceiveOldContactView(
							contactName, contactPhone);
					if (sendReplyContact != null)
						holder.oldMsgLayout.addView(sendReplyContact);
				} else if (oldMsgTypeInReplyMessage == 4) {
					View sendReplyPhoto = sendOldPhotoView(currentAsOldMessage
							.getString("localInfo"));
					holder.oldMsgLayout.addView(sendReplyPhoto);
				} else if (oldMsgTypeInReplyMessage == 2) {
					View sendReplyVideo = sendOldVideoView(currentAsOldMessage
							.getString("localInfo"));
					holder.oldMsgLayout.addView(sendReplyVideo);
				} else if (oldMsgTypeInReplyMessage == 1) {
					View oldMessage = sendReceiveOldAudioView(currentAsOldMessage
							.getString("msg"));
					if (oldMessage != null)
						holder.oldMsgLayout.addView(oldMessage);
				} else if (oldMsgTypeInReplyMessage == 6) {
					View oldMessage = sendReceiveOldFileView(currentAsOldMessage
							.getString("msg"));
					if (oldMessage != null)
						holder.oldMsgLayout.addView(oldMessage);
				} else if (oldMsgTypeInReplyMessage == 9) {
					JSONObject localMessageInfo = new JSONObject(
							currentAsOldMessage.getString("localInfo"));
					View oldMessage = sendReceiveOldVoteView(localMessageInfo
							.getString("title"));
					holder.oldMsgLayout.addView(oldMessage);
				}
				// Same tap-target rule as the receive path: the nested current message's msgID, or
				// "" so the listener falls back to the quoted message's own msgID.
				oldMsgId = currentAsOldMessage.getString("msgID");
			}
			else if (oldMsgType == 8) {
				View sendReplyYouTube = sendReceiveOldYouTubeView(oldMsgJSON
						.getString("msg"));
				holder.oldMsgLayout.addView(sendReplyYouTube);
			}

			// add onclick to reply message
			// on click it scrolls to the old message in the conversation
			// check wether we are in General chat or not
			if (!isGeneralChatLayout) {
				// Copied into a final local for capture by the listener below, which behaves as in
				// RecieveMessageLayout.
				final String replyTmpId = oldMsgId;
				holder.oldMsgLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						try {

							if(!replyTmpId.equals("")){
								chatActivity.scrollToMsg(replyTmpId);
							}else{
								chatActivity.scrollToMsg(oldMsgJSON
										.getString("msgID"));
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outgoing rows never show a sender name. The date and status icon are hidden as on the
		// receive side.
		holder.senderName.setVisibility(View.GONE);
		holder.messageDate.setVisibility(View.GONE);
		holder.statusImage.setVisibility(View.GONE);

		holder.wrapper.setBackgroundResource(R.drawable.msg_out);
		// statusImage is hidden just before checkStatus is called with it, so whatever checkStatus
		// does to that view is what remains.
		checkStatus(chatRoomBean, holder.statusImage, false);
		((LinearLayout) holder.wrapper.getParent()).setGravity(Gravity.RIGHT);

		((LinearLayout) holder.messageDate.getParent())
				.setGravity(Gravity.RIGHT);
		if (isGeneralChatLayout)
			SetMessageHeader(pos);

	}

	public static ChatRoomBean getLocalChatRoomBean(
			ChatRoomBean selectedChatroomBean) {

		// Rebuilds a ChatRoomBean from the JSON stored in another bean's local message
		// information. It reads MessageId, RoomId, MediaType, MessageText, MessageTo,
		// FromProfileName, MessageFrom, MessageStatus, DestType, LocalMessageInformation,
		// MessageUTCDate and MessageDate. Any missing key, wrong type or failed date conversion is
		// printed and returns null, never a half-filled bean.
		ChatRoomBean localChatRoomBean = new ChatRoomBean();
		try {
			JSONObject localMessageJSON = new JSONObject(
					selectedChatroomBean.getLocalMessageInformation());
			localChatRoomBean
					.setMessageID(localMessageJSON.getString("MessageId"));
			localChatRoomBean.setRoomID(localMessageJSON.getString("RoomId"));
			localChatRoomBean.setMediaType(localMessageJSON.getInt("MediaType"));
			localChatRoomBean.setMessageText(localMessageJSON
					.getString("MessageText"));
			localChatRoomBean
					.setMessageTo(localMessageJSON.getString("MessageTo"));
			localChatRoomBean
					.setFromProfileName(localMessageJSON
							.getString("FromProfileName"));
			localChatRoomBean.setMessageFrom(localMessageJSON
					.getString("MessageFrom"));
			localChatRoomBean.setMessageStatus(localMessageJSON
					.getInt("MessageStatus"));
			localChatRoomBean.setDestType(localMessageJSON.getInt("DestType"));
			localChatRoomBean
					.setLocalMessageInformation(localMessageJSON
							.getString("LocalMessageInformation"));
			// Each date string goes through ApplicationStatics.convertStringToDate, and a new Date
			// is built from its epoch milliseconds. A null result from the conversion throws here
			// and leads to the null return.
			localChatRoomBean
					.setMessageUTCDate(new Date(ApplicationStatics
							.convertStringToDate(
									localMessageJSON.getString("MessageUTCDate"))
							.getTime()));
			localChatRoomBean.setMessageDate(new Date(ApplicationStatics
					.convertStringToDate(localMessageJSON.getString("MessageDate"))
					.getTime()));

			return localChatRoomBean;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public View initView(LayoutInflater layoutInflater, ViewGroup parent,
			ViewHolder holder, int direction, int rowViewType, boolean isGroup) {
		// Inflating with the parent and attachToRoot false applies the parent's layout params
		// without adding the row, which the list adds itself.
		View row = layoutInflater.inflate(R.layout.item_reply, parent, false);

		holder.wrapper = (LinearLayout) row.findViewById(R.id.wrapper);

		// InitializeEssentialItems fills the holder fields shared with other row types. The
		// reply-specific containers and controls are looked up after it.
		InitializeEssentialItems(row, holder);

		holder.mainWrapper = (LinearLayout) row.findViewById(R.id.mainWrapper);
		// replyMsgLayout is the container every quoted-message preview is added to, and
		// currentMsgLayout receives the nested per-type view. Both are cleared at the start of
		// each layout call.
		holder.oldMsgLayout = (LinearLayout) row
				.findViewById(R.id.replyMsgLayout);
		holder.currentMsgLayout = (LinearLayout) row
				.findViewById(R.id.currentMsgLayout);
		holder.starImage = (ImageView) row.findViewById(R.id.starImage);
		holder.messageDate = (TextView) row.findViewById(R.id.messageDates);
		holder.senderName = (TextView) row.findViewById(R.id.senderName);
		holder.statusImage = (ImageView) row.findViewById(R.id.statusImage);
		// position starts as the row view type and is overwritten with the real position by
		// SendMessageLayout or RecieveMessageLayout.
		holder.position = rowViewType;
		// The tag is how the send and receive builders recover the filled holder from the returned
		// view.
		row.setTag(holder);
		return row;
	}

	/**
	 * Does nothing for reply rows. Their taps are handled by the scroll listener set on
	 * oldMsgLayout in the layout methods.
	 */
	@Override
	public void ItemClicked(long messageId, int pos) {

	}

	@Override
	public void showReplyLayout() {
		// Builds the compact preview shown when the user replies to this reply row, from the row's
		// current part. Types 0, 5, 3, 1, 6, 4 and 2 get a view. For any other type replyMessage
		// stays null and null is passed on. Any exception outside the inner tries is printed and
		// nothing is shown.
		try {
			JSONObject msgObject = new JSONObject(
					chatRoomBean.getMessageText());
			JSONObject currentMessageJSON = msgObject
					.getJSONObject("currentMsg");
			int type = currentMessageJSON.getInt("type");
			LayoutInflater inflater = (LayoutInflater)

			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View replyMessage = null;
			if (type == 0) {
				// Text uses the message's full text, without the 100-character cut applied to
				// quoted previews.
				replyMessage = inflater.inflate(
						R.layout.item_reply_container_text, null);
				((TextView) replyMessage.findViewById(R.id.item_reply_tv_text))
						.setText(currentMessageJSON.getString("msg"));
			} else if (type == 5) {
				// Same "name,phone" format as the quoted contact preview. Only the name part is
				// shown.
				replyMessage = inflater.inflate(
						R.layout.item_reply_container_contact, null);
				((TextView) replyMessage.findViewById(R.id.item_reply_tv_text))
						.setText("Contact: "
								+ currentMessageJSON.getString("msg").split(
										",")[0]);
			} else if (type == 3) {
				replyMessage = inflater.inflate(
						R.layout.item_reply_container_location, null);
				((TextView) replyMessage.findViewById(R.id.item_reply_tv_text))
						.setText("Location");
				// The map preview uses the same latitude, longitude and messageId JSON as
				// sendReceiveOldLocationView. Its own try keeps the "Location" label when the
				// coordinates can't be parsed.
				ImageView substituteLiveLocation = ((ImageView) replyMessage
						.findViewById(R.id.item_reply_iv_img));
				
				// load the map preview of the location
				try {
					String[] locationInfo = currentMessageJSON.getString("msg")
							.split(",");
					double latitude = Double.valueOf(locationInfo[1]);
					double longitude = Double.valueOf(locationInfo[0]);
					JSONObject locationInfoJson = new JSONObject();
					locationInfoJson.put("latitude", latitude);
					locationInfoJson.put("longitude", longitude);
					locationInfoJson.put("messageId",
							currentMessageJSON.getString("msgID"));
					ImageLoader.getInstance(context).DisplayImage(null,
							locationInfoJson.toString(),
							substituteLiveLocation, 2);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Image-bearing previews take the full width with wrapped height.
				replyMessage.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else if (type == 1) {
				replyMessage = inflater.inflate(
						R.layout.item_reply_container_audio, null);
				TextView oldMessageTextView = (TextView) replyMessage
						.findViewById(R.id.item_reply_tv_text);
				try {
					JSONObject messageDescriber = new JSONObject(
							currentMessageJSON.getString("msg"));
					long estimatedSize = messageDescriber
							.getLong("estimatedSize");
					// Same truncating conversion as the quoted previews. For example 5,242,880
					// bytes becomes 5120 Kb and then "Audio (5 Mb)". A bad describer leaves the
					// inflated label text in place.
					estimatedSize = estimatedSize / 1024;
					String estimatedSizeText = estimatedSize >= 1024 ? (estimatedSize / 1024)
							+ " Mb"
							: estimatedSize + " Kb";
					String messageText = "Audio (" + estimatedSizeText + ")";
					oldMessageTextView.setText(messageText);
				} catch (Exception e) {

					e.printStackTrace();
				}
			} else if (type == 6) {
				replyMessage = inflater.inflate(
						R.layout.item_reply_container_file, null);
				TextView oldMessageTextView = (TextView) replyMessage
						.findViewById(R.id.item_reply_tv_text);
				try {
					JSONObject messageDescriber = new JSONObject(
							currentMessageJSON.getString("msg"));
					long estimatedSize = messageDescriber
							.getLong("estimatedSize");
					// File label built the same way, e.g. 10,240 bytes becomes 10 and "File (10
					// Kb)".
					estimatedSize = estimatedSize / 1024;
					String estimatedSizeText = estimatedSize >= 1024 ? (estimatedSize / 1024)
							+ " Mb"
							: estimatedSize + " Kb";
					String messageText = "File (" + estimatedSizeText + ")";
					oldMessageTextView.setText(messageText);
				} catch (Exception e) {

					e.printStackTrace();
				}
			} else if (type == 4) {
				// The photo is read from the uploaded file path in localInfo and scaled with 100,
				// 100, as in sendOldPhotoView.
				replyMessage = inflater.inflate(
						R.layout.item_reply_container_photo, null);

				((TextView) replyMessage.findViewById(R.id.item_reply_tv_text))
						.setText("Photo");

				((ImageView) replyMessage.findViewById(R.id.item_reply_iv_img))
						.setImageBitmap(resizeBitmap(MessageParser
								.getUploadedFilePath(currentMessageJSON
										.getString("localInfo")), 100,

						100));
				replyMessage.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else if (type == 2) {

				// Uses MICRO_KIND, a smaller thumbnail than the MINI_KIND used in
				// sendOldVideoView.
				replyMessage = inflater.inflate(
						R.layout.item_reply_container_video, null);
				((TextView) replyMessage.findViewById(R.id.item_reply_tv_text))
						.setText("Video");
				((ImageView) replyMessage.findViewById(R.id.item_reply_iv_img))
						.setImageBitmap(ThumbnailUtils
								.createVideoThumbnail(

								MessageParser.getUploadedFilePath(currentMessageJSON
										.getString("localInfo")),
										MediaStore.Images.Thumbnails.MICRO_KIND));

				replyMessage.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// This local bean shadows the field. It carries the current part's text, sender, local
			// info and type, together with this row's message id, read through this.chatRoomBean,
			// so that a new reply quotes this reply row.
			ChatRoomBean chatRoomBean = new ChatRoomBean();
			chatRoomBean.setMessageText(currentMessageJSON.getString("msg"));
			chatRoomBean
					.setMessageID(this.chatRoomBean.getMessageID());
			chatRoomBean.setMessageFrom(currentMessageJSON.getString("from"));
			chatRoomBean
					.setLocalMessageInformation(currentMessageJSON
							.getString("localInfo"));
			chatRoomBean.setMediaType(currentMessageJSON.getInt("type"));

			// The fragment receives both the built preview, which may be null, and the bean
			// describing the message being replied to.
			chatActivity.showReplyMessage(replyMessage, chatRoomBean);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
