/*
 * Runs one chat screen inside a ParentChatActivity. onCreate reads the launch arguments, then
 * onCreateView calls PrepareChatActivity, which picks ChatHelper, GroupChatHelper or
 * StarredMessagesChatHelper, before PrepareChatList, which needs that helper to title the action
 * bar and then wires every view, listener and Handler. Typed text, held-button audio, picked or
 * captured media, locations, contacts and files all end in sendChatMessage. It writes a
 * ChatRoomBean through ChatRoomDAO, restarts the activity's chat cursor loader and pushes pending
 * messages on a background AsyncTask. While replyContainer is visible, each sender instead wraps
 * its payload with the quoted replyMessageBean under oldMsg and currentMsg, sends it as media type
 * 10 and then leaves reply mode. Call state lives in callingState, callStarted and callSaved,
 * which the call entry points set and the two hangup paths reset, while a Handler loop reports
 * typing and online status between onResume and onPause.
 */
package com.brarobex.chat;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.Mediamanager.AudioRecording;
import com.brarobex.CropFullscreenImageActivity;
import com.brarobex.Permissions;
import com.brarobex.chat.attachment.SendContactActivity;
import com.brarobex.chat.attachment.Video.UI.AndroidUtilities;
import com.brarobex.chat.attachment.Video.UI.ApplicationLoader;
import com.brarobex.chat.attachment.Video.VideoEditorActivity;
import com.brarobex.chat.call.CallInProgressLayout;
import com.brarobex.chat.call.CallingFragment;
import com.brarobex.chat.call.StartCallUtility;
import com.brarobex.chat.layout.AudioChatMessageLayout;
import com.brarobex.chatdrawer.CustomDrawerAdapter;
import com.brarobex.chatdrawer.DrawerItem;
import com.brarobex.contacts.ChatMenu;
import com.brarobex.contacts.ChatsList;
import com.brarobex.contacts.ChooseContactsActivity;
import com.controller.NotificationsProcess;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.ContactNotificationDAO;
import com.dao.GroupMembersDAO;
import com.dao.RecentTableDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.model.ContactNotification;
import com.model.GroupMember;
import com.model.NotificationsReturnType;
import com.velverex.SettingsActivity;
import com.velverex.WallpaperActivity;
import com.dalvetec.PendingMessages;
import com.util.ApplicationStatics;
import com.util.ImagesCache.ImageLoader;
import com.util.ImagesCache.PauseOnScrollListener;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.SharedPresistanceStore;
import com.util.Utilities;
import com.util.serverconnections.BlockContact;
import com.util.serverconnections.SendHangupAll;
import com.util.serverconnections.SendHangupVoipCall;
import com.util.serverconnections.SetOnlineStatus;
import com.views.Emoji;
import com.views.EmojiView;
import com.views.SizeNotifierRelativeLayout;
import com.selrora.GetVotingActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the footer and call buttons, as the proximity
 * SensorEventListener registered in onResume, and as the activity's OnActivityAction target, so
 * the activity's back action is routed to onBackPressed.
 */
public class ChatFragment extends Fragment implements OnClickListener,
		SensorEventListener, ChatActivity.OnActivityAction {
	/**
	 * Argument key for the page index stored in mPageNumber; a missing value reads as 0.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * Argument keys read once in onCreate. A non-null START_BY_IN_CALL string makes
	 * PrepareChatActivity join the call named by the SIP_SERVER and CONFERENCE_ROOM arguments. The
	 * starred and search-all keys switch the screen to a read-only message view with its own query
	 * and menu.
	 */
	public static final String START_BY_IN_CALL = "start_by_in_call";
	public static final String START_MESSAGE_ID = "start_message_id";
	public static final String START_BY_STARRED_MESSAGES = "start_by_starred_messages";
	public static final String START_BY_SEARCH_ALL = "start_by_search_all";
	/**
	 * When true, onCreate and onCreateView take images, text or a video from the activity intent
	 * and send them to every contact listed in SELECTED_CONTACTS; onActivityResult clears the flag
	 * after handling a result.
	 */
	public static final String IS_FROM_SHARE = "from_share";
	public static String Full_SCREEN_TAG = "FULL_SCREEN_TAG";

	/**
	 * Request codes matched in onActivityResult's switch; several of them are started through
	 * getActivity().startActivityForResult rather than through the fragment's own method.
	 */
	public static final int  EDIT_VIDEO = 2;
	public static final int PICK_CONTACT_REQUEST = 3;
	public static final int PICK_FROM_FILE = 4;
	public static final int CROP_FROM_CAMERA = 5;
	public static final int PICK_FROM_CAMERA = 6;
	public static final int PICK_AUDIO = 7;
	public static final int PICK_VIDEO = 8;

	/**
	 * Used by pickContactRequest when it forwards a picked contact to SendContactActivity; the
	 * result becomes a type 5 contact message, or a contact reply in reply mode.
	 */
	private static final int PICK_CONTACT_RESPONSE = 12;

	/**
	 * CHOOSE_CONTACT_WITH_DATA adds the chosen contact to the drawer and places a call,
	 * CHAT_INFO_CALL_RESULT simply calls freeCall, and RESULT_FROM_GROUP_INFO is handed to the
	 * chat helper.
	 */
	public static final int CHOOSE_CONTACT_WITH_DATA = 10;
	public static final int CHAT_INFO_CALL_RESULT = 14;
	public static final int RESULT_FROM_GROUP_INFO = 100;
	public static final String CALL_OUT = "call_out";
	public static final String STARTED_FROM_CALL = "started_from_call";
	public static final String STARTED_FROM_SERVICE = "started_from_service";
	final String regularGroup = "0";
	final String publicGroup = "1";

	public static final int PICK_LOCATION_REQUEST = 11;
	public static final int PICK_CONTACT_TO_FORWARD_MESSAGE = 13;
	public static final int PICK_FILE = 15;

	/**
	 * Chosen in PrepareChatActivity from the launch mode and the contact class, and null until
	 * then, so PrepareChatList and every sender must run after it. Its isGroup result also decides
	 * whether hangups are written to the recent-calls table.
	 */
	public ChatHelperInterface chatHelper;

	public Menu menu;
	
	private ListView chatList;
	/**
	 * True while getNotifications or getPrevPublicGroupNotifications is running. The
	 * older-messages button ignores taps while it is set, so a second fetch cannot start before
	 * the first has returned.
	 */
	boolean lockRequest = false;


	private EditText chatMessageEditor;
	/**
	 * Set by the global layout listener when the visible frame shrinks by more than 100 dp, and by
	 * taps on the editor. showEmojiPopup adds bottom padding for the popup only when this is
	 * false.
	 */
	private boolean keyboardVisible;
	private PopupWindow emojiPopup;
	private SizeNotifierRelativeLayout sizeNotifierRelativeLayout;
	private EmojiView emojiView;

	public View rootView;

	ImageView emojiButton;
	ImageView sendActionButton;
	ImageView sendActionAudioButton;
	private ImageView attachmentImageView;
	public ParentChatActivity parentActivity;
	
	ImageView dropDownButton;
	ImageView prevMessageButton;
	/**
	 * Set whenever the footer is hidden for a read-only or restricted chat, so the attachment
	 * button stays inert even if it is still tapped.
	 */
	boolean doNotShowAttachmentButton = false;

	LinearLayout footerConfirmCall;
	RelativeLayout chatFooterLayout, chatFooterLayout2View;
	LinearLayout callContainerLayout;
	CallInProgressLayout callInProgressLayout;
	View callingLayout;

	/**
	 * True from showCallLayout or showCallLayoutFromIncomingCall until a hangup path resets it.
	 * While set, home and back show HANGUP_FIRST instead of leaving, and the call menu item shows
	 * its active icon.
	 */
	private boolean callingState;
	/**
	 * Epoch milliseconds at which the current call began. It is set for incoming calls in
	 * PrepareChatActivity and by CallStarted, and the hangups subtract it from the current time to
	 * get the duration stored in recent calls.
	 */
	long callTime;
	private ChatArrayAdapter chatAdapter;
	private LinearLayout parentLayout;

	TextView callingText;

	ImageView cancelConfirmCall;
	private int mPageNumber;
	
	/**
	 * Launch-mode strings copied from the arguments. Most checks only test null versus non-null;
	 * callOut equal to Y, in any case, makes both hangup paths finish the activity.
	 */
	public String startedByIncomingcall = null;
	public String startedByStarredMessages = null;
	public String startedBySearchAll = null;
	/**
	 * Row id of the message to open at; -1, the argument default, opens the list at its last row
	 * instead.
	 */
	int startMessageId=-1;
	ImageView callActionButton;
	/**
	 * SIP host and conference room given by the launcher. showCallLayoutFromIncomingCall joins
	 * sip:<room>@<host>, and both hangup paths set conferenceRoom back to null.
	 */
	String sipServer = null;
	String conferenceRoom = null;
	/**
	 * Returns true for any chat the helper does not treat as a group. For groups it returns false
	 * when the user has no membership row or that row has status 2, which stops call() and hides
	 * the older-messages button.
	 */
	boolean isGroupMember() {
		if (chatHelper.isGroup()) {
			GroupMember groupMember = GroupMembersDAO.getGroupMember(
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					new PresistanceStore(getActivity()).getInternationalPhoneNumber(),getActivity());
			if (groupMember == null || groupMember.getStatus() == 2) {
				return false;
			} 
		}
		return true;
	}

	String startedFromService = null;
	String startFromFreeCall = null;
	public String callOut = null;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	CustomDrawerAdapter adapter;

	List<DrawerItem> dataList;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	/**
	 * True while a quoted message is shown; the scroll listeners then keep the jump-to-bottom
	 * button from reappearing over the reply preview.
	 */
	boolean replyIsShown = false;



	/**
	 * False for class 0 chats and true otherwise, as chosen in PrepareChatActivity. It is passed
	 * as the last flag of every online-status request, and ShowStatusOnLine uses it to filter
	 * typing events.
	 */
	boolean isOnlineStatusForGroup = false;

	static boolean isSpeakerOn;
	static boolean isActionCallClick;

	protected SensorManager mSensorManager;
	protected Sensor mSensor;
	PowerManager.WakeLock wakeLock;
	/**
	 * URIs of images waiting to be cropped. onCreate replaces the list with the shared images,
	 * PICK_FROM_FILE resets it to the single picked image, and PICK_FROM_CAMERA reads it.
	 */
	public ArrayList<Uri> mImageCaptureUri = new ArrayList<Uri>();
	/**
	 * Numbers of the share targets, read from SELECTED_CONTACTS in onCreateView. The share loops
	 * for text, photos and video iterate over it, so it must be non-null whenever isFromShare is
	 * set.
	 */
	public ArrayList<String> selectesShareContactsIds = null;
	final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Remembers that the proximity sensor blacked out the call screen, so a far reading restores
	 * the layout even after the call state has already been cleared.
	 */
	boolean screenBlacked = false;
	/**
	 * Raw cursor from SetChatAdapter that backs chatAdapter.
	 */
	Cursor mCursor;
	/**
	 * True while the editor holds any text. It picks between the send and audio buttons in
	 * changeSendButtonAction and gates the non-reply branch of SendAction.
	 */
	boolean isOnTypingState = false;

	public ChatFragment() {
	}




	/**
	 * Reply mode is defined purely by the reply container's visibility, the same test every sender
	 * uses to choose its reply path.
	 */
	public boolean inReplyMode()
	{
		return (replyContainer.getVisibility() == View.VISIBLE);
	}

	public boolean getCallingState() {
		return callingState;
	}

	public CallInProgressLayout getCallInProgressLayout() {
		return callInProgressLayout;
	}

	public void setConferenceRoomId(String id) {
		conferenceRoom = id;
	}

	public String getConferenceRoomId() {
		return conferenceRoom;
	}

	public int getPageNumber() {
		return mPageNumber;
	}



	public String getStartedByIncomingcall() {
		return startedByIncomingcall;
	}

	/**
	 * Typing-status state shared by the TextWatcher and onlineStatusThread.
	 * lastOnlineStatusActivity means a typing status was sent and not yet followed by online;
	 * onlineStatusTyping means more keystrokes arrived since then. The loop period is 5000 ms.
	 */
	boolean lastOnlineStatusActivity = false;
	boolean onlineStatusTyping=false;
	int onlineStatusPeriod=5000;
	/**
	 * Resolves the sender's name before showing a status: the chat partner's display name when
	 * peerNumber is this chat's number, otherwise the cached contact's name, otherwise the
	 * supplied doName or an empty string. Typing events show as "First is <status>", or as the
	 * bare status when there is no name; anything else restores the normal title.
	 */
	public void ShowStatusOnLine(String remote_status, boolean isTyping,
			boolean isGroup, String peerNumber, String doName) {

		if (getContactToChatWith().getNormalizedPhoneNumber()
				.equalsIgnoreCase(peerNumber)) {
			doName = getContactToChatWith().getDisplayName();
		} else {
			CachedContactsBean contactBean = CachedContactsDAO
					.getContactInfoNullNotFound(parentActivity, peerNumber);
			if (contactBean != null) {
				doName = contactBean.getDisplayName();
			} else {
				if (doName == null) {
					doName = "";
				}
			}
		}
		// Reached only when a looked-up display name is itself null; in that case nothing is
		// shown.
		if (doName == null) {			
			return;
		}

		// In a one-to-one chat any typing event shows. In a group chat only events flagged isGroup
		// show; a non-group typing event in a group chat falls to the else branch and just redraws
		// the title.
		if (isTyping && (!isOnlineStatusForGroup || isGroup)) {
			if (doName.length() > 0) {
				String firstName = ChatsList.getFirstToken(doName);
				chatHelper.showOnlineStatus(this, firstName + " is "
						+ remote_status, icon);
			} else {
				chatHelper.showOnlineStatus(this, remote_status, icon);
			}
		} else {
			chatHelper.setActionbarTitle(this, callingState, getActivity()
					.getApplicationContext(), icon);
		}
	}

	private String contactSipSuffix = "";

	private String contactSipSubDomain = "";

	public boolean callInSetupPhase = false;


	public boolean callStarted = false;
	public boolean callSaved = true;

	int numberOfCalls = 0;
	int maxNumberOfConsecutiveCall = 5;
	

	/**  * Utility method to create a circle bitmap  * */
	public static Bitmap createCircleBitmap(Bitmap bitmap) {
		// Draws an opaque circle of radius width/2 at the centre, then draws the bitmap with
		// SRC_IN so only its pixels inside the circle survive and the corners turn transparent.
		// For a 48x48 icon the circle is centred at (24,24) with radius 24.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// Starts from a fully transparent canvas so everything outside the circle stays clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getWidth() / 2, paint);
		// SRC_IN keeps source pixels only where the destination, here the circle, is already
		// opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Circular contact picture built in PrepareChatList and passed to every chat helper call that
	 * redraws the action-bar title.
	 */
	Drawable icon;
	private boolean isFromShare;

	/**
	 * Reads every launch argument into fields before any view exists; onCreateView and
	 * PrepareChatActivity depend on these values.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From API 21 the window draws its own status bar in the action-bar colour instead of a
		// translucent one.
		if (Build.VERSION.SDK_INT >= 21) {
			getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getActivity().getWindow().setStatusBarColor(
					getResources().getColor(R.color.BlueActionBar));
		}

		// getArguments() must be non-null. Absent int keys read as 0, except START_MESSAGE_ID,
		// whose default is -1.
		mPageNumber = getArguments().getInt(ARG_PAGE);
		startedByIncomingcall = getArguments().getString(START_BY_IN_CALL);
		startedByStarredMessages = getArguments().getString(
				START_BY_STARRED_MESSAGES);
		startedBySearchAll = getArguments().getString(START_BY_SEARCH_ALL);
		startMessageId = getArguments().getInt(START_MESSAGE_ID,-1);
		sipServer = getArguments().getString("SIP_SERVER");
		conferenceRoom = getArguments().getString("CONFERENCE_ROOM");
		videoCall = getArguments().getInt("videoCall");
		startedFromService = getArguments().getString(STARTED_FROM_SERVICE);
		startFromFreeCall = getArguments().getString(STARTED_FROM_CALL);
		callOut = getArguments().getString(CALL_OUT);
		isFromShare = getArguments().getBoolean(IS_FROM_SHARE);
		// A share replaces the capture list with the images that the activity intent carries under
		// imageCaptureUri_.
		if (isFromShare) {
			mImageCaptureUri = getActivity().getIntent().getExtras()
					.getParcelableArrayList("imageCaptureUri_");
		}

	}


	public ChatHelperInterface getChatHelper() {
		return chatHelper;
	}
	
	
	/**
	 * Builds the screen, restores the saved draft and, for a share launch, sends the shared
	 * content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.chat_layout,
				container, false);
		// The host must be a ParentChatActivity; contactToChatWith, mStartCallUtility and the
		// attachment layouts are read from it throughout this fragment.
		parentActivity = (ParentChatActivity) getActivity();
		ParentChatActivity activity = (ParentChatActivity) getActivity();
		((MyApp) getActivity().getApplicationContext())
				.setCurrentActivity(activity);
		// Clears the shared call-status flag. PrepareChatActivity sets it back to true when this
		// screen opens for a call, and onResume compares it with callSaved to detect calls that
		// ended while paused.
		new SharedPresistanceStore(getActivity())
				.setCallStatusFormSipService(false);
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		// Proximity sensor used by onSensorChanged; it is registered in onResume and unregistered
		// in onPause.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		replyContainer = (RelativeLayout) rootView
				.findViewById(R.id.reply_container);
		ImageView ivRemoveReplyContainer = (ImageView) rootView
				.findViewById(R.id.reply_iv_delete);
		
		
		
		// Leaving reply mode also removes the preview view that showReplyMessage inserted at index
		// 0 of the container.
		ivRemoveReplyContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				deleteReplyMessage();
				replyContainer.removeViewAt(0);

			}
		});

		attachmentImageView = (ImageView) rootView
				.findViewById(R.id.button_attachment_action);
		// Opens or closes the attachment panel unless the footer was disabled for this chat.
		attachmentImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!doNotShowAttachmentButton)
					showAttachmentLayout();

			}
		});
		chatMessageEditor = (EditText) rootView.findViewById(R.id.etMessage);
		
		// Order matters here. PrepareChatActivity creates chatHelper, PrepareChatList then uses it
		// and finds prevMessageButton, and getNotifications needs that button.
		PrepareChatActivity(rootView, startedByIncomingcall, startFromFreeCall,
				callOut,sipServer,conferenceRoom, startedByStarredMessages, startedBySearchAll,startMessageId);
		PrepareChatList();
		getNotifications();
		
		
		// Normal chats restore the draft that UpdateUnsednText saved under UNSEND_MESSAGE, with
		// emoji codes rendered as images at size 12. getUnsendMessage yields null when there is no
		// draft, which leaves the editor empty.
		if (startedByStarredMessages == null && startedBySearchAll == null) {
			String ChatRoomInformation = ChatRoomInformationDAO.
					getLocalInformation(getActivity(), parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			
			String unsendedMessaged =getUnsendMessage(ChatRoomInformation);
			if (unsendedMessaged != null) {
				Emoji.replaceEmoji(unsendedMessaged, chatMessageEditor.getPaint().getFontMetricsInt(), 12);
				CharSequence smiledText = Emoji.replaceEmoji(unsendedMessaged, chatMessageEditor.getPaint().getFontMetricsInt(), 12);
				chatMessageEditor.setText(smiledText);

			} 
		}
		
		setHasOptionsMenu(true);
		 rootView = rootView;
		// Registers this fragment with the activity's call utility so that call events can reach
		// it.
		activity.mStartCallUtility.setChatFragment(ChatFragment.this);
		int databaseVersion = AnasSQLiteHelper
				.getDatabaseVersion(getActivity());
		AnasSQLiteHelper anasSQLiteHelper = new AnasSQLiteHelper(getActivity(),
				databaseVersion);
		
		// Share flow. Images go to the crop screen and are sent on CROP_FROM_CAMERA, text is sent
		// immediately, and a video goes to the editor and is sent on EDIT_VIDEO.
		if (getActivity().getIntent().getExtras()!=null && isFromShare) {
			ArrayList<Uri> listOfImages = getActivity().getIntent().getExtras()
					.getParcelableArrayList("imageCaptureUri_");
			selectesShareContactsIds = getActivity().getIntent()
					.getStringArrayListExtra("SELECTED_CONTACTS");
			String sharedText = getActivity().getIntent().getExtras()
					.getString("sharedText");
			Uri sharedVideo = (Uri) getActivity().getIntent().getExtras()
					.getParcelable("selectedVideo");

			if (listOfImages != null && listOfImages.size() > 0) {
				doCrop(((ParentChatActivity) getActivity()).contactToChatWith
						.getDisplayName(), listOfImages,
						MessageParser.getSentPath(4));
			}

			if (sharedText != null) {
				for (int i = 0; i < selectesShareContactsIds.size(); i++) {
					CachedContactsBean toContactBeen = CachedContactsDAO
							.getCachedContactByNormailizedPhone(
									selectesShareContactsIds.get(i),
									anasSQLiteHelper);
					// Silent check with both alert flags false: blocked contacts and groups the
					// user cannot post to are skipped without a dialog.
					if (ValidateBlockedUserAndGroupStatus(toContactBeen, false,
							false)) {
						String messageText = ApplicationStatics.getUTF8(sharedText);
						String localInfo = "";
						// Media and status type 0 makes sendChatMessage store status 0 and send
						// through the chat helper at once; the destination type comes from each
						// target contact.
						sendChatMessage(0,
								0,
								messageText, localInfo,
								selectesShareContactsIds.get(i),
								getDestType(toContactBeen));
					}
				}
			}
			if (sharedVideo != null) {
				LaunchVideoEditor(ProfileImageUtil.getPathFromURI(getActivity(),
						sharedVideo, MediaStore.Images.Media.DATA));
			}
		}
		
		return rootView;
	}

	
	/**
	 * Last measured keyboard height, kept so the layout listener can tell when the keyboard is
	 * shrinking.
	 */
	int previousHeightDiffrence = 0;
	/**
	 * Runs on every layout pass, where heightDifference is the root height minus the visible
	 * frame's bottom. With a 1920 px root and a visible bottom at 1100 the difference is 820.
	 * Above dp(100) the keyboard counts as shown, and keyboardHeight becomes 820 minus dp(35), the
	 * height later given to the emoji popup.
	 */
	private void checkKeyboardHeight(final View parentLayout) {
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);
						int heightDifference = parentLayout.getRootView()
								.getHeight() - r.bottom;
						// A drop of more than 50 px since the previous pass means the keyboard is
						// closing, so the emoji popup is closed as well.
						if (previousHeightDiffrence - heightDifference > 50) {
							hideEmojiPopup();
						}
						previousHeightDiffrence = heightDifference;
						if (heightDifference > AndroidUtilities
								.dp(100)) {
							keyboardVisible = true;
							keyboardHeight = heightDifference
									- AndroidUtilities.dp(35);
						} else {

							keyboardVisible = false;
						}
					}
				});
	}

	/**
	 * Enters reply mode by storing the quoted bean for the reply senders and inserting its preview
	 * view first in the container. When the container already holds more than one child, the
	 * previous preview is removed first, so at most one quote is shown.
	 */
	public void showReplyMessage(View v, ChatRoomBean messageBean) {
		dropDownButton.setVisibility(View.INVISIBLE);
		replyMessageBean = messageBean;
		replyContainer.setVisibility(View.VISIBLE);
		if (replyContainer.getChildCount() > 1) {
			replyContainer.removeViewAt(0);
		}
		replyContainer.addView(v, 0);
		replyIsShown = true;

	}


	/**
	 * Linear scan of the adapter for the row whose message ID matches. No match leaves the
	 * selection alone, and any exception, such as one from a null ID, is only logged.
	 */
	public void scrollToMsg(String id) {
		try {
			Log.i("scrollToMsg", id);
			int size = chatAdapter.getCount();
			for (int i = 0; i < size; i++) {
				if (chatAdapter.getItemBean(i).getMessageID().equals(id)) {
					chatList.setSelection(i);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends reply mode after refreshing the list and asking for a position past the last row,
	 * aiming at the bottom. Every reply sender calls this even when building its message failed,
	 * so replyMessageBean is null afterwards.
	 */
	public void deleteReplyMessage() {
		chatAdapter.notifyDataSetChanged();
		RestartLoader(-1);
		chatList.setSelection(chatList.getCount()+1);

		replyContainer.setVisibility(View.GONE);
		replyMessageBean = null;
		replyIsShown = false;
	}
	/**
	 * 0 for audio calls and 1 for video calls. startFreeCall and startFreeVideoCall set it when
	 * idle, and onCreateOptionsMenu uses it to decide which call icon reflects callingState.
	 */
	private int videoCall=0;
	public void setVideoCall(int mode)
	{
		videoCall= mode;
	}
	/**
	 * Stores the launch arguments, locks portrait orientation, installs a main-looper Handler on
	 * ApplicationLoader and picks the chat helper. It then reports the user online in this chat
	 * and, for call launches, starts or joins the call and marks it as not yet recorded.
	 */
	@SuppressWarnings("deprecation")
	protected void PrepareChatActivity(View v, String startedByIncomingcall,
			String startFromFreeCall, String callOut,String sipServer,String conferenceRoom, String startedByStarredMessages,
			String startedBySearchAll,int startMessageId) {

		ParentChatActivity activity = (ParentChatActivity) getActivity();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.sipServer = sipServer;
		this.conferenceRoom = conferenceRoom;
		this.startedByIncomingcall = startedByIncomingcall;
		this.startedByStarredMessages = startedByStarredMessages;
		this.startedBySearchAll = startedBySearchAll;


		this.startFromFreeCall = startFromFreeCall;
		this.callOut = callOut;
		ApplicationLoader.applicationHandler = new Handler(getActivity()
				.getMainLooper());
		// Starred and search-all views both use StarredMessagesChatHelper and send no online
		// status.
		if (startedByStarredMessages != null) {
			chatHelper = new StarredMessagesChatHelper();

		}
		else if (startedBySearchAll != null) {
			chatHelper = new StarredMessagesChatHelper();

		} else {

			// Contact class 0 gets ChatHelper and a one-to-one online status; every other class
			// gets GroupChatHelper with the group flag set.
			if (((ParentChatActivity) getActivity()).contactToChatWith
					.getContactClass() == 0) {
				// single
				isOnlineStatusForGroup = false;
				chatHelper = new ChatHelper();
				new SetOnlineStatus(getActivity()).SendSetOnlineStatus(
						"online",false,getContactToChatWith().getNormalizedPhoneNumber(),true,false);

			} else {
				isOnlineStatusForGroup=true;
				chatHelper = new GroupChatHelper();
				new SetOnlineStatus(getActivity()).SendSetOnlineStatus(
						"online",false,getContactToChatWith().getNormalizedPhoneNumber(),true,true);
			}

		}

		Log.i("localInformation", "localInformation"
				+ ((ParentChatActivity) getActivity()).contactToChatWith
						.getLocalInformation());

		// A free-call launch places the call right away with the helper's group flag and the
		// current videoCall mode.
		if (startFromFreeCall != null
				&& activity.contactToChatWith != null) {
			activity.mStartCallUtility.StartCall(chatHelper.isGroup(),videoCall);
		}

		// && binds tighter than ||, so this reads as incoming call OR (free call AND a contact).
		// The SIP flag is set together with callSaved false so that onResume does not treat the
		// fresh call as already ended.
		if (startedByIncomingcall != null
				|| startFromFreeCall != null
				&& ((ParentChatActivity) getActivity()).contactToChatWith != null) {
			callStarted = true;
			callSaved = false;
			new SharedPresistanceStore(getActivity())
					.setCallStatusFormSipService(true);
		}

		// Incoming calls start timing now, clear the editor and join the conference in call mode
		// 1.
		if (startedByIncomingcall != null) {
			Log.i("ChatFragment", "startedByIncomingcall != null");
			callTime = new Date().getTime();
			chatMessageEditor.setText("");

			showCallLayoutFromIncomingCall(1,
					videoCall);
		}

	}

	/**
	 * Stops the status loop and the proximity listener while the screen is hidden; onResume
	 * restarts both.
	 */
	@Override
	public void onPause() {
		super.onPause();
		onlineStatusHandler.removeCallbacks(onlineStatusThread);
		mSensorManager.unregisterListener(this);
	}

	/**
	 * On every resume: reloads the chat, catches calls that ended while paused, updates the send
	 * button and call icon, and rebuilds the menu. It also restarts the status loop and reapplies
	 * the footer rule.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i("ChatFragment", "Resume");
		ParentChatActivity activity = (ParentChatActivity) getActivity();
		activity.hideAttachment();
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		RestartLoader(-1);
		// A false SIP flag while callSaved is still false means the call ended while this fragment
		// was not watching, so the UI is reset and the call recorded without notifying the server.
		if (new SharedPresistanceStore(getActivity())
				.getCallStatusFormSipService() == false && callSaved == false) {
			UpdateChatUIAfterhangup(false);
		}
		changeSendButtonAction();
		if (menu != null && menu.findItem(R.id.action_call) != null) {
			Log.i("ChatFragment", "call button");
			// While idle with no calling fragment, the call item returns to its normal icon:
			// call_button for class 0 and group_audio otherwise.
			if (callingState != true
					&& activity.getCallingFragment() == null) {
				Log.i("ChatFragment", "call button off");
				if (parentActivity.contactToChatWith.getContactClass() == 0)
					menu.findItem(R.id.action_call).setIcon(
							getResources().getDrawable(R.drawable.call_button));
				else
					menu.findItem(R.id.action_call).setIcon(
							getResources().getDrawable(R.drawable.group_audio));
			} else {
				if (activity.getCallingFragment() != null) {
					Log.i("ChatFragment", "chatActivity.getCallingFragment()!=null");
				}
			}
		}
		getActivity().invalidateOptionsMenu();

		RestartLoader(-1);
		// Starts the status loop; each run reposts itself until onPause removes it.
		onlineStatusHandler.postDelayed(onlineStatusThread, onlineStatusPeriod);
		// Non-class-0 chats lose the footer in read-only views or when validation fails. Class 0
		// chats keep it even when blocked; for them the block dialog appears on send instead.
		if ((startedByStarredMessages != null
				|| startedBySearchAll != null
				|| !ValidateBlockedUserAndGroupStatus(
						parentActivity.contactToChatWith, false, false)) && parentActivity.contactToChatWith.getContactClass() != 0) {

			chatFooterLayout.setVisibility(View.GONE);
			doNotShowAttachmentButton = true;
		}

	}

	/**
	 * Target size passed to saveAttachedImageToStorage for every photo before it is sent.
	 */
	static final int imageWidth = 1280;
	static final int imageHeight = 960;
	private boolean recordingAudio;
	private View recordPanel;
	private TextView recordTimeText;
	/**
	 * How far left, in pixels, the finger must slide past the button to cancel a recording; it is
	 * recomputed from the panel width when a drag is anchored.
	 */
	private float distCanMove = AndroidUtilities.dp(80);
	private View slideText;
	/**
	 * Finger x where the slide-to-cancel drag was anchored, or -1 when no drag is anchored.
	 */
	private float startedDraggingX = -1;

	/**
	 * Screen-dim wake lock held while recording audio so the screen stays on. It is released when
	 * recording stops and in onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	private String lastTimeString = null;

	/**
	 * Hold-to-record handler for the audio button. A press starts a recording and a ten-minute
	 * timer, a release sends it if it lasted at least three timer ticks, and sliding left beyond
	 * distCanMove discards it. The file name lives in parentActivity.audioFfileName, and nulling
	 * it after each outcome stops the timer's onFinish from sending the same file again.
	 */
	public class audioOnTouchListener implements OnTouchListener {

		/**
		 * Ten-minute cap of 600000 ms, ticking once per second.
		 */
		final long TOTAL_TIMER = 1000 * 60 * 10;
		final long TIMER_STEP = 1000;

		/**
		 * Counts timer ticks since the press; fewer than three means the recording is deleted
		 * instead of sent.
		 */
		int exceededMinimumTime = 0;
		Context context;
		CountDownTimer countDownTimer;

		audioOnTouchListener(final Context context) {
			super();

			this.context = context;
			countDownTimer = new CountDownTimer(TOTAL_TIMER, TIMER_STEP) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Shows elapsed rather than remaining time. With 535000 ms left, the elapsed
					// 65000 ms is formatted as 01:05.
					String str = new SimpleDateFormat("mm:ss", Locale.US)
							.format(new Date(TOTAL_TIMER - millisUntilFinished));
					recordTimeText.setText(str);
					exceededMinimumTime++;
				}

				// Runs when the ten-minute cap is reached while the button is still held. It
				// reports online, stops the recording, sends it (or deletes a too-short file) and
				// restores the footer.
				@Override
				public void onFinish() {
					new SetOnlineStatus(context).SendSetOnlineStatus("online",false,getContactToChatWith().getNormalizedPhoneNumber(),true,isOnlineStatusForGroup);
					if (parentActivity.audioFfileName != null) {
						AudioRecording.getInstance().stopRecording(true,
								context);

						if (exceededMinimumTime >= 3) {
							SendAudioChat(parentActivity.audioFfileName, null);
							exceededMinimumTime = 0;
						} else {
							new File(parentActivity.audioFfileName).delete();
						}
						recordingAudio = false;
						updateAudioRecordIntefrace();
						parentActivity.audioFfileName = null;
					}
				}
			};
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// A blocked contact gets the block dialog, and a chat the user cannot post to is
			// refused silently; returning false makes the button ignore the gesture.
			if (!ValidateBlockedUserAndGroupStatus(
					parentActivity.contactToChatWith, false, true))
				return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				recordingAudio = true;
				exceededMinimumTime = 0;
				startedDraggingX = -1;
				// A new file under the sent-audio folder for type 1. The path is shared through
				// the activity so that the timer, release and cancel paths all see the same file.
				parentActivity.audioFfileName = MessageParser
						.getSentPath(1)
						+ MessageParser.getFilename(1);

				int rc = AudioRecording.getInstance().startRecording(
						parentActivity.audioFfileName, parentActivity);
				// A non-zero result means recording did not start, so the panel is not shown and
				// the timer does not run.
				if (rc != 0)
					return false;
				updateAudioRecordIntefrace();
				// Stops the parent from intercepting the gesture so horizontal MOVE events keep
				// arriving for slide-to-cancel.
				sendActionAudioButton.getParent()
						.requestDisallowInterceptTouchEvent(true);

				countDownTimer.start();
				// Tells the peer a voice note is being recorded; online status is sent again when
				// the recording is sent or the timer ends.
				new SetOnlineStatus(context).SendSetOnlineStatus("recording audio...",true,getContactToChatWith().getNormalizedPhoneNumber(),true,isOnlineStatusForGroup);


			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Release or cancel: the recording is stopped, the panel hidden, and the file then
				// sent or deleted depending on the tick count.
				startedDraggingX = -1;

				AudioRecording.getInstance().stopRecording(true, context);
				recordingAudio = false;
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				updateAudioRecordIntefrace();
				if (parentActivity.audioFfileName != null) {

					if (exceededMinimumTime >= 3) {
						new SetOnlineStatus(context).SendSetOnlineStatus("online",false,getContactToChatWith().getNormalizedPhoneNumber(),true,isOnlineStatusForGroup);
						SendAudioChat(parentActivity.audioFfileName, null);
						exceededMinimumTime = 0;
					} else {
						new File(parentActivity.audioFfileName).delete();
					}

				}
				// Cleared so that a later onFinish finds no file to send.
				parentActivity.audioFfileName = null;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				if (recordingAudio) {
					float x = event.getX();
					// x is relative to the button, so a value below -distCanMove means the finger
					// slid far enough left. The recording is then stopped, its file deleted and
					// the panel hidden.
					if (x < -distCanMove) {
						AudioRecording.getInstance()
								.stopRecording(false, context);
						File file = new File(parentActivity.audioFfileName);
						if (file.exists()) {
							file.delete();
						}
						parentActivity.audioFfileName = null;
						recordingAudio = false;
						if (countDownTimer != null) {
							countDownTimer.cancel();
						}

						updateAudioRecordIntefrace();
					}
					// The sliding hint uses View getX and setAlpha, so it only animates above API
					// 13.
					if (Build.VERSION.SDK_INT > 13) {

						// Converts the touch to the parent's coordinates by adding the button's
						// own x.
						x = x + sendActionAudioButton.getX();
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText
								.getLayoutParams();
						if (startedDraggingX != -1) {
							// dist is negative when sliding left. The hint follows the finger and
							// fades as 1 + dist/distCanMove, clamped to 0..1. With distCanMove at
							// 160 px and dist at -80, the hint sits 80 px left of its rest margin
							// at alpha 0.5; at dist -200 the alpha clamps to 0.
							float dist = (x - startedDraggingX);
							params.leftMargin = AndroidUtilities
									.dp(30)
									+ (int) dist;
							slideText.setLayoutParams(params);
							float alpha = 1.0f + dist / distCanMove;
							if (alpha > 1) {
								alpha = 1;
							} else if (alpha < 0) {
								alpha = 0;
							}
							slideText.setAlpha(alpha);

						}
						// The drag is anchored once the finger reaches the hint's right edge plus
						// 30 dp.
						if (x <= slideText.getX() + slideText.getWidth()
								+ AndroidUtilities.dp(30)) {
							if (startedDraggingX == -1) {

								startedDraggingX = x;
								// Half the free panel width after the hint and 48 dp, capped at 80
								// dp. A 720 px panel with a 300 px hint at density 2 gives
								// (720-300-96)/2 = 162, capped to 160; a non-positive result also
								// falls back to 80 dp.
								distCanMove = (recordPanel.getMeasuredWidth()
										- slideText.getMeasuredWidth() - AndroidUtilities
										.dp(48)) / 2.0f;

								if (distCanMove <= 0) {

									distCanMove = AndroidUtilities.dp(80);

								} else if (distCanMove > AndroidUtilities.dp(80)) {

									distCanMove = AndroidUtilities.dp(80);

								}

							}
						}
						// Moving back right of the rest margin snaps the hint back, restores full
						// alpha and drops the anchor so that a new drag can start.
						if (params.leftMargin > AndroidUtilities.dp(30)) {
							params.leftMargin = AndroidUtilities.dp(30);
							slideText.setLayoutParams(params);
							slideText.setAlpha(1);
							startedDraggingX = -1;

						}
					}
				}

			}
			// Passes the event on so the button's own pressed state updates, and returns true to
			// keep receiving the gesture.
			view.onTouchEvent(event);
			return true;
		}

	}

	/**
	 * Switches the footer between recording and idle. Starting holds a dim wake lock, locks
	 * orientation, resets the timer label and slides the record panel in from the right edge.
	 * Stopping releases the lock, unlocks orientation and slides the panel out; the attachment
	 * button and footer come back only when that animation ends, or at once on API 13 and below.
	 */
	private void updateAudioRecordIntefrace() {
		if (recordingAudio) {
			try {
				if (mWakeLock == null) {
					PowerManager pm = (PowerManager) ApplicationLoader.applicationContext
							.getSystemService(Context.POWER_SERVICE);
					mWakeLock = pm.newWakeLock(
							PowerManager.SCREEN_DIM_WAKE_LOCK
									| PowerManager.ON_AFTER_RELEASE,
							"audio record lock");
					mWakeLock.acquire();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			AndroidUtilities.lockOrientation(getActivity());

			recordPanel.setVisibility(View.VISIBLE);
			attachmentImageView.setVisibility(View.GONE);
			chatFooterLayout2View.setVisibility(View.GONE);
			recordTimeText.setText("00:00");
			lastTimeString = null;
			if (Build.VERSION.SDK_INT > 13) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText
						.getLayoutParams();
				params.leftMargin = AndroidUtilities.dp(30);
				slideText.setLayoutParams(params);
				slideText.setAlpha(1.0f);

				// Placed one screen width to the right, then animated to translation 0 over 300 ms
				// so that it slides in.
				recordPanel.setX(AndroidUtilities.displaySize.x);
				recordPanel.animate()
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationEnd(Animator animation) {
								recordPanel.setX(0.0f);

							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationStart(Animator animation) {
							}
						}).setDuration(300).translationX(0.0f).start();
			}
		} else {
			// Release errors are ignored.
			if (mWakeLock != null) {
				try {
					mWakeLock.release();
					mWakeLock = null;
				} catch (Exception e) {
				}
			}
			AndroidUtilities.unlockOrientation(getActivity());

			if (Build.VERSION.SDK_INT > 13) {
				recordPanel.animate()
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationEnd(Animator animation) {
								FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText
										.getLayoutParams();
								params.leftMargin = AndroidUtilities.dp(30);
								slideText.setLayoutParams(params);
								slideText.setAlpha(1.0f);

								recordPanel.setVisibility(View.GONE);
								attachmentImageView.setVisibility(View.VISIBLE);
								chatFooterLayout2View.setVisibility(View.VISIBLE);

							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationStart(Animator animation) {
							}
						}).setDuration(300)
						.translationX(AndroidUtilities.displaySize.x).start();
			} else {
				recordPanel.setVisibility(View.GONE);
				attachmentImageView.setVisibility(View.VISIBLE);
				chatFooterLayout2View.setVisibility(View.VISIBLE);

			}

		}
	}

	/**
	 * Created at the end of PrepareChatList. onResume posts to it, so PrepareChatList must have
	 * run first.
	 */
	Handler onlineStatusHandler;

	/**
	 * Status heartbeat run every onlineStatusPeriod ms. A keystroke after idle sends typing... at
	 * once and later keystrokes only set onlineStatusTyping; each run resends typing if keys
	 * arrived since the previous run, otherwise sends online once if typing was last reported. For
	 * example, typing at 0 s and 3 s reports typing at 0 s and 5 s, then online at 10 s.
	 */
	private Runnable onlineStatusThread = new Runnable() {
		public void run() {
			
			if(onlineStatusTyping)
			{
				SetOnlineStatus setOnlineStatus = new SetOnlineStatus(getActivity());
				setOnlineStatus.SendSetOnlineStatus("typing",true, getContactToChatWith().getNormalizedPhoneNumber(),true,isOnlineStatusForGroup);
				lastOnlineStatusActivity =true;
				onlineStatusTyping=false;
			}else
			{
				if(lastOnlineStatusActivity)
				{
					SetOnlineStatus setOnlineStatus = new SetOnlineStatus(getActivity());
					setOnlineStatus.SendSetOnlineStatus("online",false, getContactToChatWith().getNormalizedPhoneNumber(),true,isOnlineStatusForGroup);
				}
				lastOnlineStatusActivity = false;
			}
			onlineStatusHandler.postDelayed(onlineStatusThread,
					onlineStatusPeriod);

		}
	};

	/**
	 * Database _id of the current search hit, or -1; the search arrows step from it.
	 */
	int lastId = -1;
	EditText searchEditText;

	
	
	String searchText = "";
	boolean searchAction = false;
	private RelativeLayout replyContainer;
	ImageView upImage;
	ImageView downImage;

	/**
	 * List position of the current search hit, restored when search mode is closed.
	 */
	int lastPosition = -1;


	/**
	 * A ContactNotification row for this chat means notifications are muted, so the item offers
	 * unmute. The inflated menu must contain muteNotification.
	 */
	private void showContactNotificationTitle() {
		ContactNotification contactNotification = ContactNotificationDAO
				.getContactNotificationByContactId(parentActivity
						.getContactToChatWith().getNormalizedPhoneNumber(),
						AnasSQLiteHelper.getAnasSql(getActivity()));
		MenuItem muteItem = menu.findItem(R.id.muteNotification);
		if (contactNotification == null) {
			muteItem.setTitle(getString(R.string.mute_notification));
		} else {
			muteItem.setTitle(getString(R.string.un_mute_notification));
		}
	}

	/**
	 * Keeps the menu for later icon and title changes. This fragment adds no items while
	 * searching, so the custom search bar stands alone. Normal chats get a menu by contact class,
	 * while starred and search-all views get their own menus.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		 
		Log.i("onCreateOptionsMenu", "onCreateOptionsMenu");
		if (searchAction) {
			return;
		}

		if (startedByStarredMessages == null && startedBySearchAll == null) {

			// The !SYSTEM_NAME! chat gets no menu items from this fragment.
			if (  parentActivity.contactToChatWith.getNormalizedPhoneNumber()
							.equalsIgnoreCase(
									"!SYSTEM_NAME!")) {
				
			} else {
				switch (parentActivity.contactToChatWith.getContactClass()) {
				// Item 0 of the one-to-one menu is the block toggle; DisplayAlertBlockUser renames
				// that same item after an unblock.
				case 0:
					getActivity().getMenuInflater().inflate(
							chatHelper.getChatMenu(), menu);
					
					CachedContactsBean cachedContactToChatWith = CachedContactsDAO
							.getCachedContactByNormailizedPhone(
									parentActivity.contactToChatWith
											.getNormalizedPhoneNumber(),
									AnasSQLiteHelper
											.getAnasSql(getActivity()));
					
					if (cachedContactToChatWith != null) {
						if (cachedContactToChatWith.isBlocked()) {
							menu.getItem(0).setTitle(
									getResources().getString(R.string.Unblock));

						} else {
							menu.getItem(0).setTitle(
									getResources().getString(R.string.block));

						}
					}
					showContactNotificationTitle();
					break;
				case 1:
				// Class 3 uses the broadcast menu and class 1 the group menu. Both add voting to
				// the attachment panel, and the call item is disabled when the user may not post
				// to the group.
				case 3:
					if (parentActivity.contactToChatWith.getContactClass() == 3)
						getActivity().getMenuInflater().inflate(
								R.menu.chat_actionbar_broadcast_menu, menu);
					else {
						getActivity().getMenuInflater().inflate(
								R.menu.chat_actionbar_group_menu, menu);
					}
					parentActivity.attachmentLayout.insertVotingInView();
					showContactNotificationTitle();
					
					if (!ValidateBlockedUserAndGroupStatus(
							parentActivity.contactToChatWith, false, false)) {
						menu.findItem(R.id.action_call).setEnabled(false);
					}
					break;
				case 2:
					getActivity().getMenuInflater().inflate(
							R.menu.chat_actionbar_broadcast_menu, menu);
					showContactNotificationTitle();
					break;
				}
			}
			// In audio mode the call item shows its on icon while callingState is set; class 0
			// uses the call_button pair and other classes use the group_audio pair.
			if (menu != null && menu.findItem(R.id.action_call) != null) {
				if (videoCall == 0) {
					if (getCallingState() == true) {
						Log.i("ChatFragment", "call_button_on");
						if (parentActivity.contactToChatWith
								.getContactClass() == 0)
							menu.findItem(R.id.action_call).setIcon(
									getResources().getDrawable(
											R.drawable.call_button_on));
						else
							menu.findItem(R.id.action_call).setIcon(
									getResources().getDrawable(
											R.drawable.group_audio_on));
					} else {
						if (parentActivity.contactToChatWith
								.getContactClass() == 0)
							menu.findItem(R.id.action_call).setIcon(
									getResources().getDrawable(
											R.drawable.call_button));
						else
							menu.findItem(R.id.action_call).setIcon(
									getResources().getDrawable(
											R.drawable.group_audio));
					}
				}

			}
			// In video mode the video item turns green while callingState is set.
			if (menu != null && menu.findItem(R.id.action_video_call) != null) {
				if (videoCall == 1) {
					if (getCallingState() == true) {
						Log.i("ChatFragment", "ic_videocam_green_30dp");
						menu.findItem(R.id.action_video_call).setIcon(
								getResources().getDrawable(
										R.drawable.ic_videocam_green_30dp));
					} else {
						menu.findItem(R.id.action_video_call).setIcon(
								getResources().getDrawable(
										R.drawable.ic_videocam_white_30dp));
					}
				}

			}
		} else if (startedByStarredMessages != null) {
			getActivity().getMenuInflater().inflate(
					R.menu.chat_actionbar_starredmessages_menu, menu);
		} else {
			getActivity().getMenuInflater().inflate(
					R.menu.chat_actionbar_searchall_menu, menu);
		}

	}

	/**
	 * Home is refused during a call, closes search mode when searching a single chat, and
	 * otherwise finishes the activity. The call items return false after starting the call.
	 * Unknown items are handed to ChatMenu, whose callbacks reload the list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.i("onOptionsItemSelected", "ID " + item.getItemId());
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			if (callingState == true) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.HANGUP_FIRST),
						Toast.LENGTH_SHORT).show();
				return true;
			}
			if (searchAction == true && startedBySearchAll == null) {
				chatHelper.setActionbarTitle(this, callingState,
						getActivity().getApplicationContext(), icon);
				searchAction = false;
				searchText = "";
				// Saved before the reset so the list can return to the last hit after the menu and
				// footer are rebuilt.
				int position = lastPosition;
				lastId = -1;
				lastPosition = -1;
				getActivity().invalidateOptionsMenu();

				chatFooterLayout.setVisibility(View.VISIBLE);

				// Reapplies the footer rule used in onResume: read-only views or failed validation
				// hide the footer for non-class-0 chats.
				if (startedByStarredMessages != null
						|| startedBySearchAll != null
						|| !ValidateBlockedUserAndGroupStatus(
								parentActivity.contactToChatWith, false, false))
					if (parentActivity.contactToChatWith.getContactClass() != 0) {
						chatFooterLayout.setVisibility(View.GONE);
						doNotShowAttachmentButton = true;
					}
				AndroidUtilities.hideKeyboard(chatMessageEditor);
				chatList.setSelection(position);

			} else
				getActivity().finish(); 
			return true;
		case R.id.action_call:
			parentActivity.hideAttachment();				
			freeCall();			
			return false;
		case R.id.action_video_call:
			parentActivity.hideAttachment();				
			freeVideoCall();			
			return false;
		case R.id.wallPaper:
			Intent intent = new Intent(getActivity(), WallpaperActivity.class);
			getActivity().startActivityForResult(intent, 500);
			break;
		default:
			// ChatMenu gets the chat's number, class and type, and its block state as 1 or 0.
			ChatMenu mMenu = new ChatMenu(getActivity(), parentActivity.contactToChatWith.getNormalizedPhoneNumber(), parentActivity.contactToChatWith.getContactClass()
					, parentActivity.contactToChatWith.getContactType(),parentActivity.contactToChatWith.isBlocked()?1: 0
					, parentActivity.contactToChatWith.getDisplayName());
			mMenu.setDelegate(new ChatMenu.ChatMenuDelegate() {

				@Override
				public void DeleteConversation() {
					RestartLoader(-1);
          			getActivity().finish();
				}

				@Override
				public void Search() {
					RestartLoader(-1);
          			getActivity().finish();
					
				}

				@Override
				public void ClearConversation() {
					RestartLoader(-1);
					// Clearing the conversation also empties the app-wide read-message map.
					MyApp.readMessageMap.clear();

				}

				@Override
				public void Block(boolean block) {
					RestartLoader(-1);
					parentActivity.contactToChatWith.setBlockStatus(block);
				}

				@Override
				public void muteNotification() {
					
					getActivity().invalidateOptionsMenu();
					RestartLoader(-1);
				}
				
				@Override
				public void resetStarAll() {
					getActivity().invalidateOptionsMenu();
					RestartLoader(-1);
				}
			});
			mMenu.ProcessMenuItemClicked(item);			
		}

		return false;
	}

	/**
	 * Opens the voting screen for this group and flags the user as admin when their member type is
	 * 1. A membership row must exist, since getMemberType is read from it.
	 */
	public void openVotingScreen() {
		GroupMember groupMember = GroupMembersDAO
				.getGroupMember(
						parentActivity.contactToChatWith
								.getNormalizedPhoneNumber(),
						new PresistanceStore(getActivity())
								.getInternationalPhoneNumber(),getActivity());
		PresistanceStore presistanceStore = new PresistanceStore(getActivity());
		Intent getVotingActivityIntent = new Intent(getActivity(),
				GetVotingActivity.class);
		getVotingActivityIntent.putExtra("groupId", parentActivity
				.contactToChatWith.getNormalizedPhoneNumber());
		getVotingActivityIntent.putExtra("phoneNumber", presistanceStore
				.getInternationalPhoneNumber());
		getVotingActivityIntent
				.putExtra(
						"isAdmin",
						groupMember.getMemberType() == 1);
		getActivity().startActivity(getVotingActivityIntent);

	}

	/**
	 * Proceeds only when the audio permission check returns 0; any other result returns -1 without
	 * calling.
	 */
	public int freeCall() {
		Permissions permissions = new Permissions(parentActivity);
		int CheckPermissionResult = permissions
				.CheckAudioRecordingPermissions(Permissions.AUDIO_CALL_PERMISSION);
		if (CheckPermissionResult == 0)
			return startFreeCall();
		else
			return -1;


	}

	/**
	 * When idle, resets to audio mode before calling. During a call it keeps the current mode, so
	 * call() just reopens the existing call screen. Always returns 0.
	 */
	public int startFreeCall() {
		ParentChatActivity activity = (ParentChatActivity) getActivity();
		// not in a call
		if (callingState != true && activity.getCallingFragment() == null)
		{	videoCall=0;
			call(videoCall);

		} else {

			call(videoCall);

		}

		return 0;
	}
	/**
	 * Works like freeCall but checks audio and video permissions, and switches to video mode when
	 * idle.
	 */
	public int freeVideoCall() {
		Permissions permissions = new Permissions(parentActivity);
		int CheckPermissionResult = permissions
				.CheckAudioVideoCallPermissions(Permissions.VIDEO_CALL_PERMISSION);
		if (CheckPermissionResult == 0)
			return startFreeVideoCall();
		else
			return -1;


	}

	public int startFreeVideoCall() {
		ParentChatActivity activity = (ParentChatActivity) getActivity();
		// not in a call
		if (callingState != true && activity.getCallingFragment() == null)
		{	videoCall=1;
			call(videoCall);

		} else {

			call(videoCall);

		}

		return 0;
	}
	
	/**
	 * Non-members cannot call. When idle, a call is placed unless the contact is blocked, in which
	 * case the unblock dialog appears instead. During a call the call screen is shown again in
	 * mode 1.
	 */
	void call(final int videoCall) {
		if(!isGroupMember())
			return;
		if (callingState != true)// not in a call
		{
			if (parentActivity.contactToChatWith.isBlocked() == false) {
				((ParentChatActivity) getActivity()).mStartCallUtility
						.StartCall(chatHelper.isGroup(),videoCall); 
			} else {
				DisplayAlertBlockUser(
						getActivity(),
						getResources().getString(
								R.string.can_not_make_call)
								+ " "
								+ parentActivity.contactToChatWith
										.getDisplayName());
			}
		} else {
			showCallLayout(1,videoCall);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}


	
	
	/**
	 * The last drawer item is the add footer, so only the items before it are passed as already
	 * selected; three contacts plus the footer give an array of three. The picker is limited to
	 * class 0 contacts.
	 */
	private void launchChooseContactsWithData() {
		String[] initiallySelectedContactsWithImage = new String[dataList.size() - 1];
		for (int i = 0; i < dataList.size() - 1; i++) {
			initiallySelectedContactsWithImage[i] = dataList.get(i).getId();
		}
		Bundle supportBundle = new Bundle();
		supportBundle.putStringArray("selectedContactsId",
				initiallySelectedContactsWithImage);
		Intent intent = new Intent(getActivity(), ChooseContactsActivity.class);
		supportBundle.putString("anasFriendQuery", " AND contact_class = 0");
		intent.putExtras(supportBundle);
		startActivityForResult(intent, CHOOSE_CONTACT_WITH_DATA);
	}

	

	/**
	 * Only RESULT_OK results are handled, so a cancelled picker changes nothing. Each case ends by
	 * clearing isFromShare, except the cases that return early.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getActivity();

		if (resultCode != Activity.RESULT_OK) {

			return;
		}
		int databaseVersion = AnasSQLiteHelper
				.getDatabaseVersion(getActivity());
		AnasSQLiteHelper anasSQLiteHelper = new AnasSQLiteHelper(getActivity(),
				databaseVersion);

		switch (requestCode) {
		// Wallpaper choice. The returned data string is stored and then read back by SetWallpaper,
		// which expects JSON with path_type and image_path.
		case 500:

			if (data.getExtras() != null) {

				String wallPaper = data.getExtras().getString("data");
				SettingsActivity.SetWallpaperPath(getActivity(), wallPaper);
				SetWallpaper(sizeNotifierRelativeLayout, chatList);
			}

			break;
		case EDIT_VIDEO:
			if (data == null)
				return;
			// Shared videos go to every valid share target; otherwise the video goes to the
			// current chat.
			if (isFromShare) {
				for (int i = 0; i < selectesShareContactsIds.size(); i++) {
					CachedContactsBean toContactBeen = CachedContactsDAO
							.getCachedContactByNormailizedPhone(selectesShareContactsIds.get(i),
									anasSQLiteHelper);
					if (ValidateBlockedUserAndGroupStatus(toContactBeen, false,
							false)) {
						SendVideoChatMessageToContacts(data, selectesShareContactsIds.get(i));
					}
				}
			} else {
				SendVideoChatMessageToContacts(data, parentActivity.contactToChatWith
						.getNormalizedPhoneNumber());
			}
			break;
		// The picked contact is passed to SendContactActivity, whose result arrives as
		// PICK_CONTACT_RESPONSE.
		case PICK_CONTACT_REQUEST:

			if (data == null)
				return;
			pickContactRequest(data);
			break;
		case PICK_FROM_FILE:

			if (data == null)
				return;
			Uri uriVideo;
			if (data.getData() != null) {

				// Routed by the URI text. A URI containing images goes to crop, otherwise one
				// containing video goes to the editor, and other URIs are ignored. A URI
				// containing both words is treated as an image.
				if (data.getData().toString().contains("images")) {
					mImageCaptureUri.clear();
					mImageCaptureUri.add(data.getData());
					doCrop(parentActivity.contactToChatWith.getDisplayName(),
							mImageCaptureUri,
							MessageParser.getSentPath(4));
				} else if (data.getData().toString().contains("video")) {

					if (data == null)
						return;
					uriVideo = data.getData();
					if (uriVideo == null)
						return;
					String path = ProfileImageUtil.getPathFromURI(getActivity(),
							uriVideo, MediaStore.Images.Media.DATA);
					LaunchVideoEditor(path);

				}
			}

			break;
		// Result of doCrop: every cropped image becomes a photo message, sent to each valid share
		// target or to this chat.
		case CROP_FROM_CAMERA:
			if (data == null)
				return;
			if (isFromShare) {
				for (int i = 0; i < selectesShareContactsIds.size(); i++) {
					CachedContactsBean toContactBeen = CachedContactsDAO
							.getCachedContactByNormailizedPhone(
									selectesShareContactsIds.get(i),
									anasSQLiteHelper);
					if (ValidateBlockedUserAndGroupStatus(toContactBeen, false,
							false)) {
						SendPhotoChatMessageToContacts(data, selectesShareContactsIds.get(i));
					}
				}
			} else {
				SendPhotoChatMessageToContacts(data, parentActivity.contactToChatWith
						.getNormalizedPhoneNumber());
			}
			isFromShare = false;
			break;
		case PICK_FROM_CAMERA:
			if (data != null && data.getData() != null) {
				// A captured video goes to the editor; otherwise the captured images in
				// mImageCaptureUri are cropped.
				if (data.getData().toString().contains("video")) {
					Uri uri = data.getData();
					if (uri == null)
						return;
					String path = ProfileImageUtil.getPathFromURI(getActivity(),
							uri, MediaStore.Images.Media.DATA);
					LaunchVideoEditor(path);

					break;
				}
			}
			// From API 24, each captured content URI is copied into a new file under the
			// sent-images folder and deleted from its provider, and the crop screen gets file
			// URIs. Older versions pass the captured URIs directly.
			if (Build.VERSION.SDK_INT >= 24) {
				ArrayList<Uri> listOfImagesURIs = new ArrayList<Uri>();
				for (int i = 0; i < mImageCaptureUri.size(); i++) {
					String filepath = MessageParser
							.getSentPath(4)
							+ MessageParser.getFilename(4);
					ProfileImageUtil.getFileUriFromContentUriForImage(
							getActivity(), mImageCaptureUri.get(i),
							filepath);
					Uri uri = Uri.fromFile(new File(filepath));
					listOfImagesURIs.add(uri);

					getActivity().getContentResolver().delete(
							mImageCaptureUri.get(i), null, null);
				}

				doCrop(parentActivity.contactToChatWith.getDisplayName(),
						listOfImagesURIs,
						MessageParser.getSentPath(4));
			} else
				doCrop(parentActivity.contactToChatWith.getDisplayName(),
						mImageCaptureUri,
						MessageParser.getSentPath(4));
			break;
		case PICK_LOCATION_REQUEST:
			if (data == null)
				return;
			// A location arrives as [latitude, longitude] and is sent as "lat,lng" with type 3, or
			// as a location reply in reply mode.
			String[] locationValue = data.getStringArrayExtra("location");
			if (locationValue != null) {
				Toast.makeText(getActivity(),
						"Location " + locationValue[0] + " , "
								+ locationValue[1], Toast.LENGTH_SHORT).show();
				if (replyContainer.getVisibility() == View.VISIBLE) {
					sendReplyLocationMessage(String.valueOf(locationValue[0])
							+ "," + String.valueOf(locationValue[1]),
							parentActivity.contactToChatWith
									.getNormalizedPhoneNumber());
					return;
				} else {
					sendChatMessage(
							3,
							3,
							String.valueOf(locationValue[0]) + ","
									+ String.valueOf(locationValue[1]), null,
							parentActivity.contactToChatWith
									.getNormalizedPhoneNumber(),
							getDestType(parentActivity.contactToChatWith));
				}
			} else {

				// Live location: the location is added to the returned localInfo JSON and sent as
				// type 11. Any failure, such as a missing liveLocation array or unparsable
				// localInfo, falls back to an empty JSON object.
				String[] liveLocationValue = data
						.getStringArrayExtra("liveLocation");
				JSONObject localMessageJsonInfo;
				String localInfo = data.getStringExtra("localInfo");
				try {
					localMessageJsonInfo = new JSONObject(localInfo);
					localMessageJsonInfo.put("location", String
							.valueOf(liveLocationValue[0])
							+ ","
							+ String.valueOf(liveLocationValue[1]));
				} catch (Exception e) {
					localMessageJsonInfo = new JSONObject();
				}

				if (replyContainer.getVisibility() == View.VISIBLE) {
					sendReplyLiveLocationMessage(
							String.valueOf(localMessageJsonInfo.toString()),
							localInfo,
							parentActivity.contactToChatWith
									.getNormalizedPhoneNumber());
					return;
				} else {
					sendChatMessage(11,
							11,
							localMessageJsonInfo.toString(), localInfo,
							parentActivity.contactToChatWith
									.getNormalizedPhoneNumber(),
							getDestType(parentActivity.contactToChatWith));
				}
			}

			break;
		// The picked contact is shown in a toast and sent as "name,phone" with type 5, or as a
		// contact reply.
		case PICK_CONTACT_RESPONSE:
			if (data == null)
				return;
			Toast.makeText(
					getActivity(),
					"contact " + data.getStringExtra("name") + " , "
							+ data.getStringExtra("phone"), Toast.LENGTH_SHORT)
					.show();
			if (replyContainer.getVisibility() == View.VISIBLE) {
				sendReplyContactMessage(data.getStringExtra("name") + ","
						+ data.getStringExtra("phone"),
						parentActivity.contactToChatWith
								.getNormalizedPhoneNumber());
				return;
			} else {
				sendChatMessage(5,
						5, data.getStringExtra("name") + ","
								+ data.getStringExtra("phone"), null,
						parentActivity.contactToChatWith
								.getNormalizedPhoneNumber(),
						getDestType(parentActivity.contactToChatWith));
			}

			break;
		case PICK_FILE:

			if (data == null)
				return;
			Uri uri = data.getData();

			Log.i("media_file", "media_file" + uri);
			if (uri != null) {
				String path = getPath(getActivity(), uri);
				Log.i("media_file", "media_file" + path);
				if (path == null)
					break;
				
				String name = path.substring(path.lastIndexOf("/") + 1);

				String message = getResources().getString(R.string.send) + " "
						+ name + " " + getResources().getString(R.string.to)
						+ " "
						+ parentActivity.contactToChatWith.getDisplayName();
				DisplayAlertFileSend(getActivity(), message, path, uri);

			}
			break;
		case PICK_AUDIO:
			if (data == null)
				return;

			// Passing the picked URI tells SendAudioChat not to look one up from the path.
			uri = data.getData();
			if (uri != null) {
				String path = ProfileImageUtil.getPathFromURI(getActivity(),
						uri, MediaStore.Images.Media.DATA);
				SendAudioChat(path, uri);
			}

			break;
		case PICK_VIDEO:

			if (data == null)
				return;
			uriVideo = data.getData();
			if (uriVideo == null)
				return;
			String path = ProfileImageUtil.getPathFromURI(getActivity(),
					uriVideo, MediaStore.Images.Media.DATA);
			LaunchVideoEditor(path);

			break;
		case RESULT_FROM_GROUP_INFO:
			chatHelper.ProcessResultFrommGroupInfo(this, data,
					parentActivity.contactToChatWith
							.getNormalizedPhoneNumber());

			break;
		case CHOOSE_CONTACT_WITH_DATA:

			if (data == null)
				return;

			// The chosen contact is inserted just before the footer item and then a call is
			// placed; the number must match a cached contact.
			String phoneNumber = data.getStringExtra("PHONE_NUMBER");
			if (phoneNumber != null && !phoneNumber.isEmpty()) {
				Log.i("Acvitity Result", phoneNumber);
				CachedContactsBean cachedContactsBean = CachedContactsDAO
						.getCachedContactByNormailizedPhone(phoneNumber,
								anasSQLiteHelper);
				dataList.add(dataList.size() - 1, new DrawerItem(
						cachedContactsBean.getDisplayName(),
						R.drawable.noavatar80, phoneNumber));
				adapter.notifyDataSetChanged();
				CachedContactsBean toContactBeen = CachedContactsDAO
						.getContactInfo(getActivity(), phoneNumber);
				String sipNumber = "sip:"
						+ toContactBeen.getNormalizedPhoneNumber() + "_"
						+ toContactBeen.getSipSuffix() + "@"
						+ toContactBeen.getSipSubDomain();
				((ParentChatActivity) getActivity()).mStartCallUtility
						.StartCall(chatHelper.isGroup(),videoCall);
			} else
				return;
			break;

		case CHAT_INFO_CALL_RESULT:
			freeCall();
			break;
		case PICK_CONTACT_TO_FORWARD_MESSAGE:
			// Forwarding. For each selected contact that exists and passes silent validation,
			// every entry of forwardedMsgExtra's msg array (type, textMsg, localInfo) is resent
			// with its own type. A JSON error stops only that contact's messages. With exactly one
			// target, that chat is opened afterwards. data must be non-null here.
			ArrayList<String> selectesShareContactsIds = data
					.getStringArrayListExtra("SELECTED_CONTACTS");
			if (selectesShareContactsIds == null)
				return;
			for (int i = 0; i < selectesShareContactsIds.size(); i++) {
				String phoneNumber1 = selectesShareContactsIds.get(i);
				CachedContactsBean toContactBeen = CachedContactsDAO
						.getCachedContactByNormailizedPhone(phoneNumber1,
								anasSQLiteHelper);				
				
				if (toContactBeen != null && ValidateBlockedUserAndGroupStatus(
						toContactBeen, false, false) && toContactBeen != null) {
					String msgsJsonString = data
							.getStringExtra("forwardedMsgExtra");
					JSONObject msgsObject = null;
					try {
						msgsObject = new JSONObject(msgsJsonString);
						JSONArray msgList = msgsObject.getJSONArray("msg");

						for (int j = 0; j < msgList.length(); j++) {
							JSONObject msg = msgList.getJSONObject(j);
							sendChatMessage(msg.getInt("type"),
									msg.getInt("type"),
									msg.getString("textMsg"),
									msg.getString("localInfo"), phoneNumber1,
									getDestType(toContactBeen));
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					if (selectesShareContactsIds.size() == 1) {
						if (phoneNumber1 == null || phoneNumber1.isEmpty())
							return;

						Intent intentToOpenChatActivity = new Intent(
								getActivity(), ChatActivity.class);
						intentToOpenChatActivity.putExtra("contactPhoneNumber",
								phoneNumber1);
						getActivity()
								.startActivity(intentToOpenChatActivity);

					}
				}
			}

		}
		isFromShare = false;
	}


	/**
	 * Builds the video's public metadata and local file info from the editor result and sends them
	 * as type 2, or as a video reply in reply mode. Either info missing sends nothing.
	 */
	public void SendVideoChatMessageToContacts(Intent data, String contactPhoneNumber) {
		JSONObject videoInfo = getVideoInfo(data);
		JSONObject localVideoInfo = getLocalVideoInfo(data);
		if (videoInfo == null || localVideoInfo == null)
			return;

		Log.i("FILE path", videoInfo.toString());

		if (replyContainer.getVisibility() == View.VISIBLE) {
			sendReplyVideoMessage(videoInfo.toString(),
					localVideoInfo.toString(), contactPhoneNumber
							);
			return;
		} else {
			sendChatMessage(2,
					2, videoInfo.toString(),
					localVideoInfo.toString(), contactPhoneNumber,
					getDestType(parentActivity.contactToChatWith));
		}
	}
	
	
	/**
	 * For each image, saves a resized and rotated copy under the sent-images folder, then sends
	 * type 4 with the copy's size and any non-empty caption; the local info keeps the processed
	 * and original paths. The URI, caption and rotation lists must be parallel. In reply mode only
	 * the first image is sent, as a reply, and the method returns; a JSON error stops the
	 * remaining images.
	 */
	public void SendPhotoChatMessageToContacts(Intent data, String contactPhoneNumber) {
		
		ArrayList<String> listOfImagesURIs = data
				.getStringArrayListExtra("imagesUri");
		ArrayList<String> listOfImagesCaption = data
				.getStringArrayListExtra("imagesCaption");
		ArrayList<Integer> listOfImagesDegree = data
				.getIntegerArrayListExtra("imagesRoationDegree");
		for (int i = 0; i < listOfImagesURIs.size(); i++) {
			Uri uri = Uri.parse(listOfImagesURIs.get(i));
			File directory = new File(MessageParser
					.getSentPath(4));
			String filename = MessageParser
					.getFilename(4);
			ProfileImageUtil
					.saveAttachedImageToStorage(
							getActivity(), uri, imageWidth, imageHeight,
							directory, filename, listOfImagesDegree.get(i).intValue());

			new File(ProfileImageUtil.getPathFromURI(getActivity(),
					uri, MediaStore.Images.Media.DATA));

		

			JSONObject imageInfo = new JSONObject();
			JSONObject localImageInfo = new JSONObject();
			try {
				localImageInfo.put(MessageParser.PROCESSED_FILE_NAME,
						MessageParser
								.getSentPath(4)
								+ filename);

				long originalSize = ProfileImageUtil.getFileSize(MessageParser
						.getSentPath(4)
						+ filename);

				Uri originalUri = Uri.parse(listOfImagesURIs.get(i));
			
						String originalName = ProfileImageUtil.getPathFromURI(
								getActivity(), originalUri,
								MediaStore.Images.Media.DATA);
						localImageInfo.put(MessageParser.ORIGINAL_URI, originalName);								

				imageInfo.put(MessageParser.IMAGE_SIZE, originalSize);
				if (listOfImagesCaption.get(i).length() > 0) {

					imageInfo.put(MessageParser.CAPTION,
							listOfImagesCaption.get(i));
					localImageInfo.put(MessageParser.CAPTION,
							listOfImagesCaption.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			if( replyContainer.getVisibility() == View.VISIBLE )
			{
				sendReplyPhotoMessage(imageInfo.toString(),
						localImageInfo.toString(),contactPhoneNumber );
				return;
			}else
			{
			sendChatMessage(4,
					4, imageInfo.toString(),
					localImageInfo.toString(), contactPhoneNumber,
					getDestType(parentActivity.contactToChatWith));
			}
		}
	}

	/**
	 * Resolves a picked URI to a file path, or null. On API 19+ document URIs,
	 * primary:Download/a.pdf becomes <external storage>/Download/a.pdf, other volumes give null, a
	 * download id is looked up under public_downloads, and image:42 queries the image table for
	 * _id 42. Plain content URIs read the _data column, except the photos app's provider, whose
	 * last path segment is returned; file URIs return their path.
	 */
	public static String getPath(Context context, Uri uri) {

		final boolean needToCheckUri = Build.VERSION.SDK_INT >= 19;
		Uri contentUri = null;
		if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
			if (isExternalStorageDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/"
							+ split[1];
				}
			} else if (isDownloadsDocument(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				return getDataColumn(context, ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"),
						Long.valueOf(id)), null, null);
			} else if (isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("image".equals(type)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				return getDataColumn(context, contentUri, "_id=?",
						new String[] { split[1] });
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			if (isGooglePhotosUri(uri)) {
				return uri.getLastPathSegment();
			}
			return getDataColumn(context, uri, null, null);
		}

		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Reads the _data column of the first matching row, or null when there is none; the cursor is
	 * closed on every path.
	 */
	public static String getDataColumn(Context context, Uri uri,
			String selection, String[] selectionArgs) {

		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };
		try {
			cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(index);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * @param uri
	 *            The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri
				.getAuthority());
	}

	/**
	 * @param uri
	 *            The Uri to check.
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri
				.getAuthority());
	}

	/**
	 * @param uri
	 *            The Uri to check.
	 * @return Whether the Uri authority is MediaProvider.
	 */
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri
	 *            The Uri to check.
	 * @return Whether the Uri authority is Google Photos.
	 */
	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri
				.getAuthority());
	}

	/**
	 * Sends a file as type 6 with its size, lower-cased extension and base name; an empty or
	 * missing file shows sharing_failed instead. /sdcard/Docs/report.v2.PDF gives extension pdf
	 * and name report.v2. A path with no dot makes the name substring throw, which is caught and
	 * sends nothing.
	 */
	void SendFileChat(String path, Uri uri) {
		JSONObject mediaInfo = new JSONObject();
		JSONObject localMessageInfo = new JSONObject();
		try {
			long originalSize = ProfileImageUtil.getFileSize(path);
			if (originalSize == 0) {
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.sharing_failed),
						Toast.LENGTH_SHORT).show();
				return;
			}
			int dotPosition = path.lastIndexOf('.') + 1;
			int slashPosition = path.lastIndexOf('/') + 1;
			String fileExtension = path.substring(dotPosition).toLowerCase();
			String fileName = path.substring(slashPosition, dotPosition - 1);

			mediaInfo.put("estimatedSize", originalSize);
			mediaInfo.put("fileExtension", fileExtension);
			mediaInfo.put("filename", fileName);

			Log.i("media_file", "media_file" + originalSize);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			localMessageInfo.put(MessageParser.PROCESSED_FILE_NAME,
					path);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		if (replyContainer.getVisibility() == View.VISIBLE) {
			sendReplyFileMessage(mediaInfo.toString(),
					localMessageInfo.toString());
			return;
		}
		sendChatMessage(6,
				6, mediaInfo.toString(),
				localMessageInfo.toString(),
				parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
				getDestType(parentActivity.contactToChatWith));
	}
	/**
	 * Sends a recording or a picked audio file as type 1 with its size, base name and lower-cased
	 * extension, so /a/b/clip.MP3 gives clip and mp3. Any failure while reading the path is logged
	 * and nothing is sent.
	 */
	void SendAudioChat(String path, Uri uri) {
		JSONObject mediaInfo;
		try {
			long originalSize;
			// Recordings arrive without a URI, so one is looked up from the file path first.
			if (uri == null) {
				ProfileImageUtil.getAudioUriFromFilePath(getActivity(),
						path);
			}
			originalSize = ProfileImageUtil.getFileSize(path);
			int position1 = path.lastIndexOf('.');
			int position2 = path.lastIndexOf('/');
			String filename = path.substring(position2 + 1, position1);
			String typeName = path.substring(position1 + 1);
			typeName = typeName.toLowerCase();

			mediaInfo = new JSONObject();
			mediaInfo.put("estimatedSize", originalSize);
			mediaInfo.put("filename", filename);
			mediaInfo.put("fileExtension", typeName);
			Log.i("media_file", "media_file" + originalSize);

		} catch (Exception e) {
			e.printStackTrace();

			return;
		}
		JSONObject localMessageInfo = new JSONObject();
		try {
			localMessageInfo.put(MessageParser.PROCESSED_FILE_NAME, path);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Log.i("FILE path", path);
		Log.i("media_file", "media_file" + path);
		if (replyContainer.getVisibility() == View.VISIBLE) {
			sendReplyAudioMessage(mediaInfo.toString(),
					localMessageInfo.toString(), parentActivity.contactToChatWith
					.getNormalizedPhoneNumber());
			return;
		}
		sendChatMessage(1,
				1, mediaInfo.toString(),
				localMessageInfo.toString(), parentActivity.contactToChatWith
						.getNormalizedPhoneNumber(),
				getDestType(parentActivity.contactToChatWith));
	}

	/**
	 * Public video metadata taken from the editor result, with missing extras becoming 0. The
	 * intent must carry extras.
	 */
	private JSONObject getVideoInfo(Intent data) {
		JSONObject videoInfo = new JSONObject();

		try {
			videoInfo.put("estimatedDuration",
					data.getLongExtra("estimatedDuration", 0));
			videoInfo.put("estimatedSize",
					data.getExtras().getLong("estimatedSize", 0));

			videoInfo.put("startTime",
					data.getExtras().getLong("startTime", 0));
			videoInfo.put("endTime", data.getExtras().getLong("endTime", 0));

			videoInfo.put("resultWidth",
					data.getExtras().getInt("resultWidth", 0));
			videoInfo.put("resultHeight",
					data.getExtras().getInt("resultHeight", 0));

			videoInfo.put("rotationValue",
					data.getExtras().getInt("rotationValue", 0));

			videoInfo.put("originalWidth",
					data.getExtras().getInt("originalWidth", 0));
			videoInfo.put("originalHeight",
					data.getExtras().getInt("originalHeight", 0));

			videoInfo.put("bitrate", data.getExtras().getInt("bitrate", 0));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return videoInfo;
	}

	/**
	 * Local video info. When the editor reports noVideoEditing, the original file is sent as it
	 * is; otherwise the processed file gets a newly generated name under the sent-video folder.
	 */
	private JSONObject getLocalVideoInfo(Intent data) {
		JSONObject localVideoInfo = new JSONObject();
		try {

			boolean noVideoEditing = data.getBooleanExtra("noVideoEditing",
					false);
			String filename = MessageParser
					.getFilename(2);
			localVideoInfo.put(MessageParser.ORIGINAL_PATH,
					data.getStringExtra("videoPath"));
			if (noVideoEditing)
				localVideoInfo.put(MessageParser.PROCESSED_FILE_NAME,
						data.getStringExtra("videoPath"));
			else
				localVideoInfo.put(MessageParser.PROCESSED_FILE_NAME,
						MessageParser
								.getSentPath(2)
								+ filename);

			localVideoInfo.put("startTime",
					data.getLongExtra("startTime", 0));
			localVideoInfo.put("endTime", data.getLongExtra("endTime", 0));

			localVideoInfo.put("resultWidth",
					data.getIntExtra("resultWidth", 0));
			localVideoInfo.put("resultHeight",
					data.getIntExtra("resultHeight", 0));

			localVideoInfo.put("rotationValue",
					data.getIntExtra("rotationValue", 0));

			localVideoInfo.put("originalWidth",
					data.getIntExtra("originalWidth", 0));
			localVideoInfo.put("originalHeight",
					data.getIntExtra("originalHeight", 0));

			localVideoInfo.put("bitrate", data.getIntExtra("bitrate", 0));
			if (noVideoEditing)
				localVideoInfo.put("noVideoEditing", noVideoEditing);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return localVideoInfo;
	}

	/**
	 * Opens the video editor on the given path; its result comes back with request code
	 * EDIT_VIDEO.
	 */
	private void LaunchVideoEditor(String path) {

		Intent intent = new Intent(getActivity(), VideoEditorActivity.class);
		intent.putExtra("videoPath", path);
		getActivity().startActivityForResult(intent, EDIT_VIDEO);
	}

	/**
	 * Opens the crop screen with the images, the target folder and the chat name; its result comes
	 * back as CROP_FROM_CAMERA.
	 */
	private void doCrop(String contactClick, ArrayList<Uri> mImageCaptureUri,
			String imageDirectory) {
		Intent intent = new Intent(getActivity(),
				CropFullscreenImageActivity.class);

		intent.putExtra("imageDir", imageDirectory);
		intent.putExtra("contactName", contactClick);

		intent.putParcelableArrayListExtra("imageCaptureUri_", mImageCaptureUri);
		getActivity().startActivityForResult(intent, CROP_FROM_CAMERA);

	}

	/**
	 * The whole picker result is passed on as contact_data.
	 */
	private void pickContactRequest( Intent data) {
		Intent intent = new Intent(getActivity(), SendContactActivity.class);
		intent.putExtra("contact_data", data);
		getActivity().startActivityForResult(intent, PICK_CONTACT_RESPONSE);

	}

	public void displayContactLimitDialog(String error) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());
		dialogBuilder.setMessage(error);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(
				getResources().getString(R.string.dismiss),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();

					}
				});

		dialogBuilder.show();
	}

	/**
	 * Watches the editor. Any text sets typing state and shows the send button; the first
	 * keystroke after idle reports typing at once and restarts the status loop so its next run is
	 * a full period away. A newline typed in while the enter-to-send setting is on sends the
	 * message, and every change saves the draft.
	 */
	private void enableFooterView() {
		final Context context = getActivity();
		chatMessageEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.length() > 0) {
					isOnTypingState = true;
					if(!lastOnlineStatusActivity)
					{
						onlineStatusHandler.removeCallbacks(onlineStatusThread);
						onlineStatusHandler.postDelayed(onlineStatusThread, onlineStatusPeriod);
						SetOnlineStatus setOnlineStatus = new SetOnlineStatus(getActivity());
						setOnlineStatus.SendSetOnlineStatus("typing...",true, getContactToChatWith().getNormalizedPhoneNumber(),true,isOnlineStatusForGroup);
						lastOnlineStatusActivity =true;
						onlineStatusTyping=false;
					}else
					{
						onlineStatusTyping=true;
					}
					// Only text from the change's start onwards is checked, so a newline earlier
					// in the message does not trigger another send.
					if (s.toString().substring(start).contains("\n") && SettingsActivity.isEnterKeyOn(context))
						SendAction();
					changeSendButtonAction();
				} else {
					isOnTypingState = false;
					changeSendButtonAction();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Saves the draft after every edit so it survives leaving the screen.
				UpdateUnsednText();
			}
		});
	}

	/**
	 * Finds and wires every view: title and round icon, notification cancel, call views, footer
	 * rules, attachment panel, buttons, custom action bar, wallpaper, adapter and scroll position,
	 * list and editor listeners, keyboard watcher, audio recorder and both Handlers. chatHelper
	 * must already be set.
	 */
	@SuppressWarnings("deprecation")
	public void PrepareChatList() {

		this.parentActivity = (ParentChatActivity) getActivity();
		sizeNotifierRelativeLayout = (SizeNotifierRelativeLayout) rootView
				.findViewById(R.id.chats_layout);
		chatMessageEditor.requestFocus();
		AndroidUtilities.hideKeyboard(chatMessageEditor);
			
		chatMessageEditor.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				keyboardVisible = true;
				hideEmojiPopup();

			}
		});
		this.getActivity().setTitle(
				this.parentActivity.contactToChatWith.getDisplayName());

		byte[] imageString = this
				.parentActivity.contactToChatWith.getPicture();
		int contactClass = this
				.parentActivity.contactToChatWith.getContactClass();

		Bitmap bitmap = ProfileImageUtil.getIcon(getActivity(), imageString,
				48,
				48, contactClass,
				0);
		icon = new BitmapDrawable(getResources(),
				ChatFragment.createCircleBitmap(bitmap));
		// The contact's unique ID doubles as its notification id, so opening the chat cancels its
		// notification; the ID must be numeric for parseInt.
		int notificationId = Integer.parseInt(parentActivity.contactToChatWith
				.getContactUniqueID());
		NotificationManager notificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);

		parentActivity.attachmentContainerLayout = (RelativeLayout) rootView
				.findViewById(R.id.attachment_container);
		LayoutInflater viewLayoutInflater = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		callContainerLayout = (LinearLayout) rootView
				.findViewById(R.id.call_container);
		footerConfirmCall = (LinearLayout) rootView
				.findViewById(R.id.footer_confirm_call);
		callingLayout = viewLayoutInflater.inflate(R.layout.calling_layout,
				null);

		callActionButton = (ImageView) rootView
				.findViewById(R.id.free_call_action_button);
		callInProgressLayout = new CallInProgressLayout(this);

		chatFooterLayout = (RelativeLayout) rootView
				.findViewById(R.id.chatFooterLayout);
		chatFooterLayout2View = (RelativeLayout) rootView
				.findViewById(R.id.chatFooterLayout2);
		// In class 3 chats, a memberSendMessage value of 0 together with member type 0 hides the
		// footer and the attachment button.
		if (parentActivity.contactToChatWith.getContactClass() == 3) {
			boolean canSendMessage = false;
			GroupMember groupMember = GroupMembersDAO
					.getGroupMember(
							parentActivity.contactToChatWith
									.getNormalizedPhoneNumber(),
							new PresistanceStore(getActivity())
									.getInternationalPhoneNumber(),getActivity());
			String localInfo = parentActivity.contactToChatWith
					.getLocalInformation();
			String  memberSendMessage = MessageParser.getField(
					localInfo,
					"memberSendMessage");
			if (memberSendMessage != null) {
				canSendMessage = memberSendMessage.equalsIgnoreCase("0")?true:false;
			}
			if( canSendMessage && groupMember != null && groupMember.getMemberType() == 0 )
			{
				chatFooterLayout.setVisibility(View.GONE);
				doNotShowAttachmentButton = true;
			}
		}
		if ((startedByStarredMessages != null
				|| startedBySearchAll != null
				|| !ValidateBlockedUserAndGroupStatus(
						parentActivity.contactToChatWith, false, false)) && parentActivity.contactToChatWith.getContactClass() != 0) {

			chatFooterLayout.setVisibility(View.GONE);
			doNotShowAttachmentButton = true;
		}

		cancelConfirmCall = (ImageView) rootView
				.findViewById(R.id.cancel_confirm_call);
		parentActivity.attachmentLayout = new AttachmentLayout(parentActivity,
				this);

		if (parentActivity.contactToChatWith.getContactClass() == 3
				|| parentActivity.contactToChatWith.getContactClass() == 1) {
			parentActivity.attachmentLayout.insertVotingInView();
		}

		sendActionButton = (ImageView) rootView
				.findViewById(R.id.button_send_action);
		// The screen starts with the audio button showing; changeSendButtonAction swaps the two
		// buttons once text appears.
		sendActionButton.setVisibility(View.INVISIBLE);
		sendActionAudioButton = (ImageView) rootView
				.findViewById(R.id.button_send_audio);
		sendActionButton.setOnClickListener(this);
		dropDownButton = (ImageView) rootView.findViewById(R.id.button_drop_down);
		
		dropDownButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				chatList.setSelection(chatAdapter.getCount()-1);
			}
		});
		
		prevMessageButton = (ImageView) rootView.findViewById(R.id.button_up);
		prevMessageButton.setVisibility(View.INVISIBLE);
		prevMessageButton.bringToFront();
		prevMessageButton.setOnClickListener(this);
		cancelConfirmCall.setOnClickListener(this);
		callActionButton.setOnClickListener(this);
			

		// Replaces the default title with the helper's custom view; the zero insets and padding
		// let that view span the whole toolbar.
		android.support.v7.app.ActionBar aBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		aBar.setDisplayShowHomeEnabled(false);
		// Disable the default and enable the custom
		aBar.setDisplayShowCustomEnabled(true);
		aBar.setDisplayShowTitleEnabled(false);
		aBar.setDisplayHomeAsUpEnabled(true);

	    		
		chatHelper.setActionbarTitle(this, callingState, getActivity()
				.getApplicationContext(), icon);

		Toolbar parent = (Toolbar) aBar.getCustomView().getParent();
		parent.setPadding(0, 0, 0, 0);
		parent.setContentInsetsAbsolute(0, 0);
		parent.setContentInsetStartWithNavigation(0);
		parentLayout = (LinearLayout) rootView
				.findViewById(R.id.chat_content_layout);

		chatList = (ListView) rootView.findViewById(R.id.chat_list);

		SetWallpaper(sizeNotifierRelativeLayout, chatList);
		// Shows the jump-to-bottom button when 20 or more rows lie from the first visible row to
		// the end (total 100 with first 70 gives 30), unless a reply is shown. The older-messages
		// button shows at row 0 for members who can fetch history, and hides from row 20 down or
		// when history cannot be fetched.
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (totalItemCount - firstVisibleItem >= 20){
					if(!replyIsShown)
						dropDownButton.setVisibility(View.VISIBLE);
				}
				else{
					dropDownButton.setVisibility(View.GONE);
				}
				if (firstVisibleItem < 20 && CanRetrieveOldMessage(parentActivity.contactToChatWith)) {
					if(firstVisibleItem == 0 && isGroupMember())
						prevMessageButton.setVisibility(View.VISIBLE);
				}
				else {
					prevMessageButton.setVisibility(View.GONE);
					
				}				
			}
		};
		PauseOnScrollListener listener = new PauseOnScrollListener(
				ImageLoader.getInstance(getActivity()), false, false, onScrollListener);
		chatList.setOnScrollListener(listener);
		// Opens at the last row, or at the position of startMessageId when one was given.
		SetChatAdapter();
		if(startMessageId < 0)
			chatList.setSelection(chatAdapter.getCount() - 1);
		else
		{
			chatList.setSelection(getPosition(startMessageId) );
			RestartLoader(-1);
		}
		// Touching the list closes the emoji and attachment panels; returning false keeps normal
		// scrolling.
		chatList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideEmojiPopup();
				if (isAttachmentVisible())
					parentActivity.hideAttachment();
				return false;
			}
		});

		emojiButton = (ImageView) rootView.findViewById(R.id.buttonSmily);
		emojiButton.setOnClickListener(this);
		final int sdkVersion = android.os.Build.VERSION.SDK_INT;

		if (startedBySearchAll != null) {
			ShowSearchActionBar();
		}

		// With the keyboard hidden, back closes the emoji popup instead of leaving. Both key down
		// and key up are consumed, and the popup closes on key up.
		chatMessageEditor.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if (i == KeyEvent.KEYCODE_BACK && !keyboardVisible
						&& emojiPopup != null && emojiPopup.isShowing()) {
					if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
						showEmojiPopup(false);
					}
					return true;
				}
				return false;
			}
		});
	
		// NORMAL transcript mode scrolls on new rows only when the last row is already visible, so
		// tapping the editor stops forced scrolling.
		chatMessageEditor.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				return false;
			}
		});
		
		checkKeyboardHeight(parentLayout);
		enableFooterView();

		recordPanel = rootView.findViewById(R.id.record_panel);

		recordTimeText = (TextView) rootView
				.findViewById(R.id.recording_time_text);
		slideText = rootView.findViewById(R.id.slideText);

		TextView textView = (TextView) rootView
				.findViewById(R.id.slideToCancelTextView);
		textView.setText(getResources().getString(R.string.SlideToCancel));
		sendActionAudioButton.setOnTouchListener(new audioOnTouchListener(
				getActivity()));
		// Same button rules as the listener above, plus a check once scrolling settles at the top.
		chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
			int currentFirstVisibleItem;
			int currentVisibleItemCount;
			int currentTotalItemCount;
			int currentScrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.currentScrollState = scrollState;
				this.isScrollCompleted();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
				this.currentTotalItemCount = totalItemCount;
				if (totalItemCount - firstVisibleItem >= 20){
					if(!replyIsShown)
						dropDownButton.setVisibility(View.VISIBLE);
				}
				else{
					dropDownButton.setVisibility(View.GONE);
				}
					
				if (firstVisibleItem < 20 && CanRetrieveOldMessage(parentActivity.contactToChatWith)) {
					if(firstVisibleItem == 0 && isGroupMember())
						prevMessageButton.setVisibility(View.VISIBLE);
				}
				else {
						prevMessageButton.setVisibility(View.GONE);
					
				}
			}

			// When scrolling stops with row 0 first, the older-messages button shows for class 1
			// or 3 chats not yet exhausted, provided history is retrievable, a LastNotificationId
			// is stored and the user is a member. In every other case it is hidden.
			private void isScrollCompleted() {
				if (this.currentVisibleItemCount >= 0
						&& this.currentScrollState == SCROLL_STATE_IDLE) {

					if (this.currentFirstVisibleItem == 0) {

						if ((parentActivity.contactToChatWith.getContactClass() == 3
								|| parentActivity.contactToChatWith.getContactClass() == 1) && !getLastMsg) {
							if (!CanRetrieveOldMessage(parentActivity.contactToChatWith))
							{
								prevMessageButton.setVisibility(View.INVISIBLE);
								return;
							}
							if (MessageParser.getField(parentActivity.contactToChatWith
									.getLocalInformation(),
									"LastNotificationId") != null) {
								if (isGroupMember())
									prevMessageButton.setVisibility(View.VISIBLE);
							} else {
								prevMessageButton.setVisibility(View.INVISIBLE);
							}

						} else {
							prevMessageButton.setVisibility(View.INVISIBLE);
						}
					} else {
						prevMessageButton.setVisibility(View.INVISIBLE);
					}

				}
			}
		});

		// Runs updateTimerThread once, 100 ms after setup, to set the older-messages button for
		// the first screen.
		customHandler = new Handler();
		customHandler.postDelayed(updateTimerThread, 100);
		onlineStatusHandler = new Handler();

	}
	

	/**
	 * One-off version of the top-of-list rule: for class 1 or 3 at row 0, the button shows only
	 * when history is retrievable, LastNotificationId exists and the user is a member.
	 */
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if ((parentActivity.contactToChatWith.getContactClass() == 3
							|| parentActivity.contactToChatWith.getContactClass() == 1)&& 
						chatList.getFirstVisiblePosition() == 0 )
					{
							if (!CanRetrieveOldMessage(parentActivity.contactToChatWith))
							{						
								prevMessageButton.setVisibility(View.INVISIBLE);
								return;
							}
									
							if (MessageParser.getField(parentActivity.contactToChatWith
									.getLocalInformation(),
									"LastNotificationId") !=null) {
								if (isGroupMember())
									prevMessageButton.setVisibility(View.VISIBLE);
							}else {
								prevMessageButton.setVisibility(View.INVISIBLE);
							}
					} else {
						prevMessageButton.setVisibility(View.INVISIBLE);
					}
				}				

			});			
		}								
	};

	Handler customHandler;
	public CachedContactsBean getContactToChatWith() {
		return parentActivity.contactToChatWith;
	}

	/**
	 * Applies the stored wallpaper JSON. path_type path loads image_path from storage, and
	 * resource treats image_path as a drawable id; malformed JSON is logged and the background
	 * kept. A cache colour hint of 0 keeps the list transparent over the wallpaper.
	 */
	private void SetWallpaper(
			SizeNotifierRelativeLayout sizeNotifierRelativeLayout,
			ListView chatList) {
		String wallPaper = SettingsActivity.GetWallpaperPath(getActivity());
		chatList.setCacheColorHint(0);
		if(wallPaper != null)
		{
			JSONObject json;
			try {
				json = new JSONObject(wallPaper);
				String pathType = json.getString("path_type");
				String imagePath = json.getString("image_path");
				if (pathType.equalsIgnoreCase("path")) {
					Bitmap bitmap = ProfileImageUtil.loadImageFromStorage(null,imagePath);
					sizeNotifierRelativeLayout.setBackgroundImage(new BitmapDrawable(getResources(), bitmap));
				} else if (pathType.equalsIgnoreCase("resource")) {
					Drawable drawable = getResources().getDrawable(Integer.parseInt(imagePath));
					sizeNotifierRelativeLayout.setBackgroundImage(drawable);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void selectImage() {

	}

	/**
	 * Rebuilds the list. It picks the normal, search-all or starred query, runs it directly on the
	 * database and wraps the cursor in a ChatArrayAdapter. It then gives the activity a
	 * ChatCursorLoader for later reloads, of type 1 for classes 1 and 3 and 0 otherwise.
	 */
	public void SetChatAdapter() {
		int databaseVersion = AnasSQLiteHelper
				.getDatabaseVersion(getActivity());
		mCursor = null;
		SQLiteDatabase db = new AnasSQLiteHelper(getActivity(), databaseVersion)
				.getReadableDatabase(); // bad practice
		String query = "";
	 

		if (startedByStarredMessages == null && startedBySearchAll == null) {			
			query = parentActivity.getChatRoomQuery();
		} else {
			if (startedBySearchAll != null) {
				query = parentActivity.getSearchAllMessagesChatRoomQuery(searchText);
				
				// Search and starred views set the contact class to 3 in memory, so later class
				// checks such as isBroadCast and the footer rule treat them like class 3.
				parentActivity.contactToChatWith.setContactClass(3);
			} else {
				query = parentActivity.getStaredMessagesChatRoomQuery();
				parentActivity.contactToChatWith.setContactClass(3);
			}

		}
		mCursor = db.rawQuery(query, null);
		  final boolean isBroadCast = parentActivity.contactToChatWith.getContactClass() ==
		    3 || parentActivity.contactToChatWith.getContactClass() ==
		    1;
		chatAdapter = new ChatArrayAdapter(getActivity(), mCursor, this,
				parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
				chatHelper.isGroup(), isBroadCast,startedBySearchAll != null || startedByStarredMessages != null);
		chatList.setAdapter(chatAdapter);
		
		String type = parentActivity.contactToChatWith.getContactClass() ==
			    3 || parentActivity.contactToChatWith.getContactClass() ==
			    1 ? "1" : "0";
		parentActivity.setChatCursorLoader(new ChatCursorLoader(
				(ParentChatActivity) getActivity(), parentActivity.contactToChatWith.getNormalizedPhoneNumber(), chatAdapter, type,
				startedByStarredMessages == null && startedBySearchAll == null, query));
		
		if (!(parentActivity.contactToChatWith.getContactClass() == 3 || parentActivity.contactToChatWith
				.getContactClass() == 1)|| !getPreviousMsg) {
			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			chatList.setSelection(0);			
			chatList.setStackFromBottom(false);
		} else {
			chatList.setSelection(0);
			chatList.setStackFromBottom(false);
			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
	
		RestartLoader(-1);
	}

	/**
	 * Dispatches the shared buttons registered with this fragment.
	 */
	@Override
	public void onClick(View view) {
		Log.i("View", "" + view.getId());
		switch (view.getId()) {
		case R.id.free_call_action_button:			
			((ParentChatActivity) getActivity()).mStartCallUtility.StartCall(chatHelper.isGroup(),videoCall);
			break;
		case R.id.cancel_confirm_call:
			chatFooterLayout.setVisibility(View.VISIBLE);
			footerConfirmCall.setVisibility(View.GONE);
			break;
		case R.id.button_send_action:
			SendAction();
			break;
		case R.id.buttonSmily:
			if (emojiPopup == null) {
				showEmojiPopup(true);
			} else {
				showEmojiPopup(!emojiPopup.isShowing());
			}
			break;
		// Fetches older group messages unless a fetch is already running. Disabling transcript
		// mode keeps the list from jumping to the bottom as the older rows arrive.
		case R.id.button_up:
			MyApp.unreadMsgShown = true;
			
			if(!lockRequest)
			{
				getPreviousMsg = true;
				chatList.setStackFromBottom(false);
				chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
				getPrevPublicGroupNotifications();
			}
			break;
		}
	}

	/**
	 * Blank input returns an empty string. Otherwise only leading and trailing newlines are
	 * removed and spaces are kept, so two newlines, then "  hi ", then a newline becomes "  hi ".
	 */
	public static String getTrimmedString(String string) {
		String end = string.trim();
		if (end.length() == 0) {
			return end;
		}
		while (string.startsWith("\n")) {
			string = string.substring(1);
		}
		while (string.endsWith("\n")) {
			string = string.substring(0, string.length() - 1);
		}

		return string;
	}

	/**
	 * Shows the block message with an Unblock button. On success the server request renames menu
	 * item 0 to block and clears the contact's block flag, which assumes the one-to-one menu is
	 * inflated.
	 */
	void DisplayAlertBlockUser(final Context context, String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(error);

		builder.setNegativeButton(
				getResources().getString(R.string.action_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton(
				getResources().getString(R.string.Unblock),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BlockContact blockContactrequestTask = new BlockContact(
								context);
						blockContactrequestTask
								.setDelegate(new BlockContact.BlockContactDelegate() {
									@Override
									public void PostExecute(
											boolean returnedValue) {
										if (returnedValue) {
											MenuItem item = menu.getItem(0);
											item.setTitle(getResources()
													.getString(R.string.block));
											parentActivity.contactToChatWith
													.setBlockStatus(false);
										}
									}
								});
						blockContactrequestTask.SendBlockrequest(false,
								context, parentActivity.contactToChatWith
										.getNormalizedPhoneNumber());
						dialog.cancel();
					}
				});
		builder.show();
	}
	
	/**
	 * Confirmation before sending a picked file; only the send button calls SendFileChat.
	 */
	void DisplayAlertFileSend(final Context context, String error, final String path, final Uri mUri) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(error);

		builder.setNegativeButton(
				getResources().getString(R.string.action_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton(
				getResources().getString(R.string.action_send),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SendFileChat(path, mUri);
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * History can be fetched only for class 1 or 3 chats that were created and where the user has
	 * a membership row of any status.
	 */
	boolean CanRetrieveOldMessage(CachedContactsBean contactToChatWith) {
		if (contactToChatWith.getContactClass() != 1
				&& contactToChatWith.getContactClass() != 3) {
			return false;
		}

		if(contactToChatWith.failedToCreate())
			return false;
		
		GroupMember groupMember = GroupMembersDAO
				.getGroupMember(
						contactToChatWith
								.getNormalizedPhoneNumber(),
						new PresistanceStore(getActivity())
								.getInternationalPhoneNumber(),getActivity());
		return groupMember != null;
	}
	/**
	 * Returns false when the contact is blocked, showing the block dialog if showBlockMessage is
	 * set. For class 1 or 3 it also returns false when the group failed to create, when a class 1
	 * membership is missing or has status 2, or when a class 3 membership is missing, showing the
	 * exit dialog if showMessage is set. Everything else passes.
	 */
	boolean ValidateBlockedUserAndGroupStatus(CachedContactsBean contactToChatWith,boolean showMessage,boolean showBlockMessage) {
		if (contactToChatWith.isBlocked()) {
			if (showBlockMessage) {
				DisplayAlertBlockUser(getActivity(),
						getResources().getString(R.string.can_not_send_message)+ " "+
								contactToChatWith.getDisplayName());
			}
			return false;
		} else if (contactToChatWith
				.getContactClass() == 1
				|| contactToChatWith.getContactClass() == 3) {

			if(contactToChatWith.failedToCreate() )
			{
				
				if(showMessage)
				{
					DisplayAlertExitGroup();
				} 
				return false;
			}
						
			boolean canSendMessage = false;
			GroupMember groupMember = GroupMembersDAO
					.getGroupMember(
							contactToChatWith
									.getNormalizedPhoneNumber(),
							new PresistanceStore(getActivity())
									.getInternationalPhoneNumber(),getActivity());


			String localInfo = contactToChatWith.getLocalInformation();
			String groupType = null;
			if (localInfo != null) {
				groupType = MessageParser.getField(localInfo,
						"groupType");
			}
			String memberSendMessage = MessageParser.getField(localInfo,
					"memberSendMessage");
			if (memberSendMessage != null) {
				canSendMessage = memberSendMessage.equalsIgnoreCase("0")?true:false;
			}
			// Grouping follows && before ||: (class 1 and no usable membership) or (class 3 and no
			// membership).
			if (( contactToChatWith.getContactClass() == 1) &&
					(groupMember==null ||groupMember.getStatus() == 2)
					|| (contactToChatWith.getContactClass() == 3) && groupMember==null ) {

				if (showMessage) {
					DisplayAlertExitGroup();
				} 
				return false;
			} 
		}
		return true;
	}

	void DisplayAlertExitGroup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(
				R.string.can_not_send_message_to_group));

		builder.setPositiveButton(
				getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Send button or Enter. In reply mode it sends a text reply. Otherwise, with text present and
	 * the chat valid, it sends the trimmed text as type 0; whitespace-only text is cleared without
	 * sending.
	 */
	void SendAction() {
		if( replyContainer.getVisibility() == View.VISIBLE )
		{
			sendReplyTextMessage();
			chatMessageEditor.setText("");
			return;
		}
		
		Context context = getActivity();

		if (isOnTypingState) {

			if (!ValidateBlockedUserAndGroupStatus(
					parentActivity.contactToChatWith, false, true))
				return;
			String messageText = chatMessageEditor.getText().toString();
			messageText = getTrimmedString(messageText);
			if (messageText.length() > 0) {
				
				messageText = ApplicationStatics.getUTF8(messageText);
				String localInfo = "";
				if (chatMessageEditor.getText().length() > 0) {
					int destType = getDestType(parentActivity.contactToChatWith);
					sendChatMessage(0, 0, messageText,
							localInfo, parentActivity.contactToChatWith.getNormalizedPhoneNumber(), destType);
				}
			}
			chatMessageEditor.setText("");
		}
	}
	
	/**
	 * File reply. The local info gains the full row fields with status 111, and the payload is the
	 * media info plus oldMsg (the quoted message) and currentMsg (this file). It is sent with
	 * media type 10 and status type 6, and reply mode ends even when building fails.
	 */
	void sendReplyFileMessage(String mediaInfo,String localMessageInfo)
	{
		try{
			PresistanceStore presistanceStore = new PresistanceStore(getActivity());
			Date messageDate = new Date(new Date().getTime());
			// UTC is local time minus the zone offset; in a UTC+3 zone, 10800000 ms are
			// subtracted.
			Date messageUTCDate = new Date(new Date().getTime()- TimeZone.getDefault().getOffset(new Date().getTime()));
			JSONObject localMessageJsonInfo = new JSONObject(localMessageInfo);
			localMessageJsonInfo.put("RoomId", parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			localMessageJsonInfo.put("MessageId", replyMessageBean.getMessageID());
			localMessageJsonInfo.put("MessageFrom", presistanceStore.getInternationalPhoneNumber());
			localMessageJsonInfo.put("FromProfileName", "");
			localMessageJsonInfo.put("MessageTo", parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			localMessageJsonInfo.put("MediaType", 6);
			localMessageJsonInfo.put("MessageText", mediaInfo);
			localMessageJsonInfo.put("MessageStatus", 111);
			localMessageJsonInfo.put("DestType", getDestType(parentActivity.contactToChatWith));
			localMessageJsonInfo.put("MessageUTCDate",
					ApplicationStatics.convertDateToGUIString(messageUTCDate));
			localMessageJsonInfo.put("LocalMessageInformation", localMessageInfo);
			localMessageJsonInfo.put("MessageDate",
					ApplicationStatics.convertDateToGUIString(messageDate));
			
			JSONObject msg = new JSONObject(mediaInfo);
			JSONObject currentMsg = new JSONObject();
			currentMsg.put("msg", mediaInfo );
			currentMsg.put("localInfo", localMessageInfo);
			currentMsg.put("msgID", replyMessageBean.getMessageID());
			currentMsg.put("from", presistanceStore.getInternationalPhoneNumber());
			currentMsg.put("type", 6);
			msg.put("oldMsg", getReplyJSONObject());
			msg.put("currentMsg", currentMsg);
			sendChatMessage(10,6, msg.toString(),
					localMessageJsonInfo.toString(),
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					getDestType(parentActivity.contactToChatWith));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteReplyMessage();
	
	}
	
	/**
	 * Snapshot of the quoted message placed under oldMsg. replyMessageBean must be set, and any
	 * failure returns null.
	 */
	private JSONObject getReplyJSONObject()
	{
		
		try{
			JSONObject replyJsonObject = new JSONObject();
			
			replyJsonObject.put("msg",replyMessageBean.getMessageText());
			replyJsonObject.put("msgID",replyMessageBean.getMessageID());
			replyJsonObject.put("type", replyMessageBean.getMediaType());
			replyJsonObject.put("from", replyMessageBean.getMessageFrom());
			replyJsonObject.put("localInfo",replyMessageBean.getLocalMessageInformation());
			return replyJsonObject;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Video reply, built like the file reply with media type 2.
	 */
	void sendReplyVideoMessage(String mediaInfo,String localVideoInfo,String destPhone ) {
		try{
			PresistanceStore presistanceStore = new PresistanceStore(getActivity());
			Date messageDate = new Date(new Date().getTime());
			Date messageUTCDate = new Date(new Date().getTime()- TimeZone.getDefault().getOffset(new Date().getTime()));
			JSONObject localMessageJsonInfo = new JSONObject(localVideoInfo);
			localMessageJsonInfo.put("RoomId", parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			localMessageJsonInfo.put("MessageId", replyMessageBean.getMessageID());
			localMessageJsonInfo.put("MessageFrom", presistanceStore.getInternationalPhoneNumber());
			localMessageJsonInfo.put("FromProfileName", "");
			localMessageJsonInfo.put("MessageTo", parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			localMessageJsonInfo.put("MediaType", 2);
			localMessageJsonInfo.put("MessageText", mediaInfo);
			localMessageJsonInfo.put("MessageStatus", 111);		
			localMessageJsonInfo.put("DestType", getDestType(parentActivity.contactToChatWith));
			localMessageJsonInfo.put("MessageUTCDate",
					ApplicationStatics.convertDateToGUIString(messageUTCDate));
			localMessageJsonInfo.put("LocalMessageInformation", localVideoInfo);
			localMessageJsonInfo.put("MessageDate",
					ApplicationStatics.convertDateToGUIString(messageDate));
			
			JSONObject msg = new JSONObject(mediaInfo);
			JSONObject currentMsg = new JSONObject();
			currentMsg.put("msg", mediaInfo );
			
			currentMsg.put("localInfo", localVideoInfo);
			currentMsg.put("msgID", replyMessageBean.getMessageID());
			currentMsg.put("type", 2);
			currentMsg.put("from", presistanceStore.getInternationalPhoneNumber());
			
			msg.put("oldMsg", getReplyJSONObject());
			msg.put("currentMsg", currentMsg);
			sendChatMessage(10,2, msg.toString(),
					localMessageJsonInfo.toString(),
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					getDestType(parentActivity.contactToChatWith));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteReplyMessage();
	}

	/**
	 * Photo reply, built like the file reply with media type 4; status type 4 stores status 111.
	 */
	void sendReplyPhotoMessage(String mediaInfo,String localImageInfo,String destPhone ) {
		try{
			PresistanceStore presistanceStore = new PresistanceStore(getActivity());
			Date messageDate = new Date(new Date().getTime());
			Date messageUTCDate = new Date(new Date().getTime()- TimeZone.getDefault().getOffset(new Date().getTime()));
			JSONObject localMessageJsonInfo = new JSONObject(localImageInfo);
			localMessageJsonInfo.put("RoomId", parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			localMessageJsonInfo.put("MessageId", replyMessageBean.getMessageID());
			localMessageJsonInfo.put("MessageFrom", presistanceStore.getInternationalPhoneNumber());
			localMessageJsonInfo.put("FromProfileName", "");
			localMessageJsonInfo.put("MessageTo", parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			localMessageJsonInfo.put("MediaType", 4);
			localMessageJsonInfo.put("MessageText", mediaInfo);
			localMessageJsonInfo.put("MessageStatus", 111);		
			localMessageJsonInfo.put("DestType", getDestType(parentActivity.contactToChatWith));
			localMessageJsonInfo.put("MessageUTCDate",
					ApplicationStatics.convertDateToGUIString(messageUTCDate));
			localMessageJsonInfo.put("LocalMessageInformation", localImageInfo);
			localMessageJsonInfo.put("MessageDate",
					ApplicationStatics.convertDateToGUIString(messageDate));
			
			JSONObject msg = new JSONObject(mediaInfo);
			JSONObject currentMsg = new JSONObject();
			currentMsg.put("msg", mediaInfo );
			currentMsg.put("from", presistanceStore.getInternationalPhoneNumber());
			currentMsg.put("localInfo", localImageInfo);
			currentMsg.put("msgID", replyMessageBean.getMessageID());
			currentMsg.put("type", 4);
			
			msg.put("oldMsg", getReplyJSONObject());
			msg.put("currentMsg", currentMsg);
			
			sendChatMessage(10,4, msg.toString(),
					localMessageJsonInfo.toString(),
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					getDestType(parentActivity.contactToChatWith));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteReplyMessage();
	}

	/**
	 * Audio reply, built like the file reply with media type 1.
	 */
	void sendReplyAudioMessage(String mediaInfo,String localVideoInfo,String destPhone ) {
		try{
			PresistanceStore presistanceStore = new PresistanceStore(getActivity());
			Date messageDate = new Date(new Date().getTime());
			Date messageUTCDate = new Date(new Date().getTime()
					- TimeZone.getDefault().getOffset(new Date().getTime()));
			JSONObject localMessageJsonInfo = new JSONObject(localVideoInfo);
			localMessageJsonInfo.put("RoomId", parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			localMessageJsonInfo.put("MessageId", replyMessageBean.getMessageID());
			localMessageJsonInfo.put("MessageFrom", presistanceStore.getInternationalPhoneNumber());
			localMessageJsonInfo.put("FromProfileName", "");
			localMessageJsonInfo.put("MessageTo", parentActivity.contactToChatWith.getNormalizedPhoneNumber());
			localMessageJsonInfo.put("MediaType", 1);
			localMessageJsonInfo.put("MessageText", mediaInfo);
			localMessageJsonInfo.put("MessageStatus", 111);		
			localMessageJsonInfo.put("DestType", getDestType(parentActivity.contactToChatWith));
			localMessageJsonInfo.put("MessageUTCDate",
					ApplicationStatics.convertDateToGUIString(messageUTCDate));
			localMessageJsonInfo.put("LocalMessageInformation", localVideoInfo);
			localMessageJsonInfo.put("MessageDate",
					ApplicationStatics.convertDateToGUIString(messageDate));
			
			JSONObject msg = new JSONObject(mediaInfo);
			JSONObject currentMsg = new JSONObject();
			currentMsg.put("msg", mediaInfo );
			
			currentMsg.put("localInfo", localVideoInfo);
			currentMsg.put("msgID", replyMessageBean.getMessageID());
			currentMsg.put("type", 1);
			currentMsg.put("from", presistanceStore.getInternationalPhoneNumber());
			
			msg.put("oldMsg", getReplyJSONObject());
			msg.put("currentMsg", currentMsg);
			
			sendChatMessage(10,1, msg.toString(),
					localMessageJsonInfo.toString(),
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					getDestType(parentActivity.contactToChatWith));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteReplyMessage();
	}

	/**
	 * Location reply. The payload holds only oldMsg and currentMsg with the "lat,lng" text; status
	 * type 3 stores status 0 and sends through the helper at once.
	 */
	void sendReplyLocationMessage( String mediaInfo,String destPhone ) {
		try{
			JSONObject msg = new JSONObject();
			PresistanceStore presistanceStore = new PresistanceStore(getActivity());
			
			JSONObject currentMsg = new JSONObject();
			currentMsg.put("msg", mediaInfo );
			currentMsg.put("msgID", replyMessageBean.getMessageID());
			currentMsg.put("type", 3);
			currentMsg.put("from", presistanceStore.getInternationalPhoneNumber());
			currentMsg.put("localInfo","");
			
			msg.put("oldMsg", getReplyJSONObject());
			msg.put("currentMsg", currentMsg);
			
			sendChatMessage(10,3, msg.toString(),
					"",
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					getDestType(parentActivity.contactToChatWith));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteReplyMessage();
	}

	/**
	 * Live location reply: the location JSON itself gets oldMsg and currentMsg added, and the
	 * status type is 11.
	 */
	void sendReplyLiveLocationMessage( String mediaInfo,String localInfo,String destPhone) {
		try{
			JSONObject msg = new JSONObject(mediaInfo);
			PresistanceStore presistanceStore = new PresistanceStore(getActivity());
			
			JSONObject currentMsg = new JSONObject();
			currentMsg.put("msg", mediaInfo );
			currentMsg.put("msgID", replyMessageBean.getMessageID());
			currentMsg.put("type", 11);
			currentMsg.put("from", presistanceStore.getInternationalPhoneNumber());
			currentMsg.put("localInfo",localInfo);
			
			msg.put("oldMsg", getReplyJSONObject());
			msg.put("currentMsg", currentMsg);
			
			sendChatMessage(10, 11, msg.toString(),
					"",
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					getDestType(parentActivity.contactToChatWith));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteReplyMessage();
	}
	
	/**
	 * Contact reply carrying "name,phone", with status type 5.
	 */
	void sendReplyContactMessage( String mediaInfo,String destPhone ) {
		try{
			JSONObject msg = new JSONObject();
			PresistanceStore presistanceStore = new PresistanceStore(getActivity());
			
			JSONObject currentMsg = new JSONObject();
			currentMsg.put("msg", mediaInfo );
			currentMsg.put("msgID", replyMessageBean.getMessageID());
			currentMsg.put("type", 5);
			currentMsg.put("from", presistanceStore.getInternationalPhoneNumber());
			currentMsg.put("localInfo","");
			
			msg.put("oldMsg", getReplyJSONObject());
			msg.put("currentMsg", currentMsg);
			
			sendChatMessage(10, 5, msg.toString(),
					"",
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					getDestType(parentActivity.contactToChatWith));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteReplyMessage();
		
	}
	
	/**
	 * Text reply. The inner type is 8 for a video-link text and 0 otherwise, while the outer media
	 * type is 10 with status type 0. Empty text sends nothing but still leaves reply mode.
	 */
	void sendReplyTextMessage() {
		try{
			PresistanceStore presistanceStore = new PresistanceStore(getActivity());		
			String messageText = chatMessageEditor.getText().toString();
			messageText = getTrimmedString(messageText);
			if (messageText.length() > 0) {
				messageText = ApplicationStatics.getUTF8(messageText);
				chatMessageEditor.setText("");
				JSONObject msg = new JSONObject();
				JSONObject currentMsg = new JSONObject();
				currentMsg.put("msg", messageText );
				currentMsg.put("msgID", replyMessageBean.getMessageID());
				if (isYoutube(messageText)) {
					currentMsg.put("type", 8);
				} else
					currentMsg.put("type", 0);
				currentMsg.put("from", presistanceStore.getInternationalPhoneNumber());
				currentMsg.put("localInfo","");
			
				msg.put("oldMsg", getReplyJSONObject());
				msg.put("currentMsg", currentMsg);
			
				sendChatMessage(10,0, msg.toString(),
					"",
					parentActivity.contactToChatWith.getNormalizedPhoneNumber(),
					getDestType(parentActivity.contactToChatWith));
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteReplyMessage();

	}
	

	/**
	 * Stops automatic scrolling to new rows.
	 */
	public void DisableListViewScrolling() {
		chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

	}

	/**
	 * Both branches select the position just after the last row and restore always-scroll mode.
	 */
	public void EnableListViewScrolling() {
		if (!(parentActivity.contactToChatWith.getContactClass() == 3 || parentActivity.contactToChatWith
				.getContactClass() == 1)|| !getPreviousMsg) {
			chatList.setSelection(chatList.getCount());
			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		} else {
			chatList.setSelection(chatList.getCount());
			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}

	}


	/**
	 * Toggles the attachment panel after validating the chat, showing the block dialog when
	 * needed. For classes 1 and 3 the voting option is removed in reply mode and inserted
	 * otherwise.
	 */
	private void showAttachmentLayout() {
		if (!ValidateBlockedUserAndGroupStatus(
				parentActivity.contactToChatWith, false, true))
			return;

		if (parentActivity.attachmentContainerLayout.getVisibility()
				 == View.VISIBLE) {
			
			parentActivity.attachmentContainerLayout
					.setVisibility(View.INVISIBLE);
			parentActivity.attachmentContainerLayout.removeView(parentActivity.attachmentLayout
					.getView());
		} else {

			if (parentActivity.contactToChatWith.getContactClass() == 1
					|| parentActivity.contactToChatWith.getContactClass() == 3) {
				if( inReplyMode() )
				{
					parentActivity.attachmentLayout.removeVotingInView();
				}else {
					parentActivity.attachmentLayout.insertVotingInView();
				}
			}

			parentActivity.attachmentContainerLayout.setVisibility(View.VISIBLE);
			parentActivity.attachmentContainerLayout
					.addView(parentActivity.attachmentLayout.getView());

		}
	}

	private boolean isAttachmentVisible() {
		return parentActivity.attachmentContainerLayout
				.getVisibility() == View.VISIBLE;
	}

	/**
	 * Marks the chat as calling, closes the emoji popup and the keyboard, and asks the activity to
	 * show the call fragment in the given mode.
	 */
	public CallingFragment showCallLayout(int callMode,int VideoCall) {
		Log.i("ChatFragment", "showCallLayout");
		if (emojiPopup != null && emojiPopup.isShowing()) {
			hideEmojiPopup();
		}
		callingState = true;
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(chatMessageEditor.getWindowToken(),
				0);
		return ((ParentChatActivity) getActivity()).flipFragment(callMode,VideoCall);
	}

	/**
	 * Joins sip:<conferenceRoom>@<sipServer> at once, then shows the call fragment.
	 */
	public CallingFragment showCallLayoutFromIncomingCall(int callMode,int videoCall) {
		Log.i("ChatFragment", "showCallLayoutFromIncomingCall");
		if (emojiPopup != null && emojiPopup.isShowing()) {
			hideEmojiPopup();
		}
		callingState = true;
		String sipNumber = "sip:"
				+ this.conferenceRoom + "@"
				+ sipServer;
		((ParentChatActivity) getActivity()).getStartCallUtility().StartCallImmedialy(sipNumber,videoCall);
		return ((ParentChatActivity) getActivity()).flipFragment(callMode,videoCall);
	}

	/**
	 * Hangup notice. It is ignored when the activity is gone, there is no call fragment, or
	 * participants remain. Otherwise a non-group call is recorded once, as type 4 when started by
	 * an incoming call and 3 otherwise, with duration now minus callTime; a call started at
	 * 10:00:00 and ended at 10:02:30 gives 150000 ms. The UI reset runs on the UI thread, and
	 * callOut Y finishes the activity.
	 */
	public void CallHangedUp(Intent intent) {
		if (getActivity() == null)
			return;
		if (((ParentChatActivity) getActivity())
				.getCallingFragment() == null)
			return;
		if (((ParentChatActivity) getActivity())
				.getCallingFragment()
				.getNumberOfParticipants() > 0)
			return;
		((MyApp) getActivity().getApplicationContext())
				.setActiveCallId("");
		if (callSaved == false && !chatHelper.isGroup()) {
			callSaved = true;
			Date dtNow = new Date();
			long callDuration = dtNow.getTime() - callTime;
			if (startedByIncomingcall != null) {
				RecentTableDAO.AddCallToRecent(
						getActivity(),
						parentActivity.contactToChatWith
								.getNormalizedPhoneNumber(),
						4, callDuration);
			} else {
				RecentTableDAO.AddCallToRecent(
						getActivity(),
						parentActivity.contactToChatWith
								.getNormalizedPhoneNumber(),
						3, callDuration);
			}
		}
		callStarted = false;
		callInSetupPhase = false;

		conferenceRoom=null;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.i("Chat Activity", "Hangup");

				chatFooterLayout.setVisibility(View.VISIBLE);
				footerConfirmCall.setVisibility(View.GONE);
				chatMessageEditor.requestFocus();
				callInProgressLayout.resetView();
				callingState = false;
				startedByIncomingcall = null;
				startFromFreeCall = null;
				callContainerLayout
						.removeView(callInProgressLayout.getView());
				changeSendButtonAction();
				((MyApp) getActivity().getApplicationContext())
						.getTonePlayer().stop();
				if(callOut != null  )
				{if (callOut.equalsIgnoreCase("Y"))
					getActivity().finish();
				}
				callOut=null;
			}
		});
	}

	public void EnableCalling(Intent intent) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.i("Chat Activity", "EnableCalling");
			}
		});
	}

	/**
	 * Full call teardown. It records an unsaved non-group call, clears the SIP flag and resets the
	 * footer and call views. When notifyServer is set and a conference is active, outgoing
	 * one-to-one calls with a call fragment hang up all participants and other calls hang up the
	 * contact. Finally it cancels the call timer and clears the launch strings.
	 */
	public void UpdateChatUIAfterhangup(boolean notifyServer) {
		Log.i("ChatFragment", "UpdateChatUIAfterhangup");
		CallingFragment callingFragment = ((ParentChatActivity) getActivity())
				.getCallingFragment();
		((MyApp) ((ParentChatActivity) getActivity())
				.getApplicationContext()).setActiveCallId("");
		((MyApp) getActivity().getApplicationContext()).getTonePlayer().stop();
		if (callSaved == false && !chatHelper.isGroup()) {
			callSaved = true;
			new SharedPresistanceStore(getActivity())
					.setCallStatusFormSipService(false);
			Date dtNow = new Date();
			long callDuration = dtNow.getTime() - callTime;
			if (startedByIncomingcall != null) {
				RecentTableDAO.AddCallToRecent(
						getActivity(),
						parentActivity.contactToChatWith
								.getNormalizedPhoneNumber(),
						4, callDuration);
			} else {
				RecentTableDAO
						.AddCallToRecent(
								getActivity(),
								parentActivity.contactToChatWith
										.getNormalizedPhoneNumber(),
								3, callDuration);
			}
		}
		chatFooterLayout.setVisibility(View.VISIBLE);
		footerConfirmCall.setVisibility(View.GONE);
		callingState = false;
		callInProgressLayout.resetView();
		callContainerLayout.removeView(callInProgressLayout.getView());
		changeSendButtonAction();
		callInSetupPhase = false;
		if (notifyServer && MyApp
				.getConferenceRoomId() != null) {

			if (getStartedByIncomingcall()==null&& ((ParentChatActivity) getActivity()).contactToChatWith.getContactClass() == 0) {
				if(callingFragment!=null)
				{
					ArrayList<CachedContactsBean> participants =((ParentChatActivity) getActivity()).getCallingFragment().getParticipants();
					ArrayList<String> participatsNormalizedNumberArrays = new ArrayList<String>();
					if(participants != null && participants.size() > 0)
					{
						for (CachedContactsBean cachedContactsBean : participants) {
							participatsNormalizedNumberArrays.add(cachedContactsBean.getNormalizedPhoneNumber());
						}
					}
					new SendHangupAll(getActivity())
					.SendHangupvoipCallequest(
							getActivity(),conferenceRoom,
							new PresistanceStore(getActivity())
									.getInternationalPhoneNumber(),participatsNormalizedNumberArrays);
				}

			} else {
				new SendHangupVoipCall(getActivity()).SendHangupvoipCallequest(
						getActivity(),conferenceRoom,
						new PresistanceStore(getActivity())
								.getInternationalPhoneNumber(),
						((ParentChatActivity) getActivity()).contactToChatWith
								.getNormalizedPhoneNumber());
				
			}

		}
		if (((ParentChatActivity) getActivity()).mStartCallUtility != null) {
			((ParentChatActivity) getActivity()).mStartCallUtility.CancelTimer();
		}
		((MyApp) getActivity().getApplicationContext())
				.setActiveCallId("");
		callStarted = false;
		startedByIncomingcall = null;
		startFromFreeCall = null;
		if(callOut != null  )
		{if (callOut.equalsIgnoreCase("Y"))
			getActivity().finish();
		}
		callOut=null;
		conferenceRoom= null;
	}

	/**
	 * Starts timing the call for the duration stored in recent calls.
	 */
	public void CallStarted() {
		callStarted = true;
		Date dtNow = new Date();
		callTime = dtNow.getTime();
	}

	/**
	 * Last keyboard height seen by checkKeyboardHeight; it stays zero until then, and
	 * showEmojiPopup falls back to the stored defaults.
	 */
	private int keyboardHeight = 0;

	private int keyboardHeightLand = 0;

	/**
	 * Set once older messages have been requested. getLastMsg becomes true when the server reports
	 * none remain, which stops the top-of-list checks from showing the button.
	 */
	private boolean getPreviousMsg = false;

	private boolean getLastMsg = false;

	private boolean isYoutube(String textMsg)
	{
		String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(textMsg);
	
		return (matcher.matches());
	}

	/**
	 * Classes 1 and 3 are sent with destination type 1, all other classes with 0.
	 */
	public int getDestType(CachedContactsBean contact) {
		return contact.getContactClass() == 1
				|| contact.getContactClass() == 3 ? 1 : 0;
	}

	/**
	 * Showing creates the popup once, sizes it to the stored keyboard height for the orientation
	 * (defaults 200 dp portrait, 230 dp landscape) and to the screen width, and shows it at the
	 * bottom. If the keyboard is hidden, the layout gets bottom padding equal to the popup height.
	 * Hiding restores the icon, dismisses the popup and clears the padding on a later pass.
	 */
	private void showEmojiPopup(boolean show) {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {

			if (emojiPopup == null) {
				createEmojiPopup();
			}
			int currentHeight;
			WindowManager wm = (WindowManager) getActivity()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int rotation = display.getRotation();
			if (keyboardHeight <= 0) {
				keyboardHeight = getActivity().getSharedPreferences("emoji",
						0).getInt("kbd_height", AndroidUtilities.dp(200));
			}
			if (keyboardHeightLand <= 0) {
				keyboardHeightLand = getActivity().getSharedPreferences("emoji",
						0).getInt("kbd_height_land3", AndroidUtilities.dp(230));
			}
			if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
				currentHeight = keyboardHeightLand;
			} else {
				currentHeight = keyboardHeight;
			}
			emojiPopup.setHeight(View.MeasureSpec.makeMeasureSpec(
					currentHeight, View.MeasureSpec.EXACTLY));
			if(sizeNotifierRelativeLayout!=null)
				emojiPopup.setWidth(View.MeasureSpec.makeMeasureSpec(
						AndroidUtilities.displaySize.x, View.MeasureSpec.EXACTLY));
			emojiPopup.showAtLocation(getActivity().getWindow().getDecorView(),
					Gravity.BOTTOM | Gravity.LEFT, 0, 0);

			if (!keyboardVisible) {
				if(sizeNotifierRelativeLayout!=null){
					sizeNotifierRelativeLayout
						.setPadding(0, 0, 0, currentHeight);
				emojiButton.setImageResource(R.drawable.ic_msg_panel_hide);}
				return;
			}
			else
				emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
		} else {
			if(emojiButton!=null)
			emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
			if(emojiPopup!=null)
				emojiPopup.dismiss();
			if (sizeNotifierRelativeLayout != null) {

				sizeNotifierRelativeLayout.post(new Runnable() {
					@Override
					public void run() {
						if (sizeNotifierRelativeLayout != null) {
							sizeNotifierRelativeLayout.setPadding(0, 0, 0, 0);
						}
					}
				});
			}
		}
	}

	/**
	 * Also closes the attachment panel, even when no popup is showing.
	 */
	public void hideEmojiPopup() {
		if (emojiPopup != null && emojiPopup.isShowing()) {
			showEmojiPopup(false);
		}
		parentActivity.hideAttachment();
	}

	/**
	 * Backspace sends a DEL key to the editor. A picked emoji is inserted at the cursor (position
	 * 0 when there is none) as a 20 dp image, and the cursor is moved past it.
	 */
	private void createEmojiPopup() {

		emojiView = new EmojiView(getActivity());
		emojiView.setListener(new EmojiView.Listener() {
			@Override
			public void onBackspace() {
				chatMessageEditor.dispatchKeyEvent(new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}

			@Override
			public void onEmojiSelected(String symbol) {
				int i = chatMessageEditor.getSelectionEnd();
				if (i < 0) {
					i = 0;
				}
				try {
					CharSequence localCharSequence = Emoji.replaceEmoji(
							symbol, chatMessageEditor.getPaint()
									.getFontMetricsInt(), AndroidUtilities
									.dp(20));
					chatMessageEditor.setText(chatMessageEditor.getText()
							.insert(i, localCharSequence));
					int j = i + localCharSequence.length();
					chatMessageEditor.setSelection(j, j);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		emojiPopup = new PopupWindow(emojiView);


		emojiView.invalidateViews();
	}

	/**
	 * Stores and sends one message. Status types 0, 8, 3, 11 and 5 store status 0 and go through
	 * the chat helper at once; all other types store 111. The row is then inserted, the list
	 * reloaded and scrolled to the bottom, and pending messages pushed in the background.
	 */
	public void sendChatMessage(final int mediaType,
			final int messageStatusType, 
			String messageText, final String localInfo,
			String destPhonenumber,final int destType) {
		int chatRoomMediaType = mediaType;
		// links to videos are stored with their own media type, replies keep the reply type
		if(isYoutube(messageText) && 10 != chatRoomMediaType)
			chatRoomMediaType = 8;
		Context context = this.getActivity();

		PresistanceStore presistanceStore = new PresistanceStore(context);
		ChatRoomBean chatRoomBean = new ChatRoomBean();
		chatRoomBean.setRoomID(destPhonenumber);
		chatRoomBean.setMessageFrom(presistanceStore
				.getInternationalPhoneNumber());
		chatRoomBean.setFromProfileName("");
		chatRoomBean.setMessageTo(destPhonenumber);
		chatRoomBean.setMediaType(chatRoomMediaType);
		chatRoomBean.setMessageText(messageText);
		chatRoomBean.setLocalMessageInformation(localInfo);
		chatRoomBean.setMessageLayoutDirection(0);
		chatRoomBean.setMessageDate(new Date(new Date().getTime()));
		ChatRoomBean lastChatRoomBean = ChatRoomDAO
				.getLastChatRoomMessage(
						chatRoomBean.getRoomID(),getActivity());
		// The UTC date is one ms after the room's last message so a new message always sorts after
		// it; a last message at 12:00:00.000 gives 12:00:00.001 whatever the clock says. An empty
		// room uses the current UTC time.
		if (lastChatRoomBean != null)
			chatRoomBean.setMessageUTCDate(new Date(lastChatRoomBean
					.getMessageUTCDate().getTime() + 1));
		else
			chatRoomBean.setMessageUTCDate(new Date(new Date().getTime()
					- TimeZone.getDefault().getOffset(new Date().getTime())));

		// Each message gets a random UUID as its ID.
		chatRoomBean.setMessageID(UUID.randomUUID().toString());

		chatRoomBean.setDestType(destType);
		if(messageStatusType == 0
				|| messageStatusType == 8
				|| messageStatusType == 3
				|| messageStatusType == 11
				|| messageStatusType == 5
				)
			chatRoomBean.setMessageStatus(0);
		else
			chatRoomBean.setMessageStatus(111);
		if (messageStatusType == 0
				|| messageStatusType == 8
				|| messageStatusType == 3
				|| messageStatusType == 11
				|| messageStatusType == 5
				) {
			chatHelper.SendBroadcastMessages(getActivity(), chatRoomBean,
					this.parentActivity.contactToChatWith);
		}
		addChatMessageToDatabase(chatRoomBean,false);
		chatAdapter.notifyDataSetChanged();
		RestartLoaderAndScrollToBottom(-1,true);
		chatList.setSelection(chatList.getCount()+1);
		sendChatPendingMessageRequest(context,
				parentActivity.getChatCursorLoader(), true);
	}

	/**
	 * Inserts the row through ChatRoomDAO and returns the DAO's result.
	 */
	public long addChatMessageToDatabase(ChatRoomBean chatRoomBean,boolean done ) {
		return ChatRoomDAO.addChatRoom(chatRoomBean, getActivity(),
				0,done,null);
	}

	private void updateChateMessageStatus(ChatRoomBean chatRoomBean) {
		ChatRoomDAO.updateMessageStatus(chatRoomBean, getActivity());
	}

	/**
	 * Shows the send button while text is present and the audio button otherwise.
	 */
	protected void changeSendButtonAction() {
		if (isOnTypingState) {
			sendActionButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_action_send_now));
			
			
			sendActionButton.setVisibility(View.VISIBLE);
			sendActionAudioButton.setVisibility(View.INVISIBLE);

		} else {
			sendActionButton.setVisibility(View.INVISIBLE);			
			sendActionAudioButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Quoted message for reply mode; showReplyMessage sets it and deleteReplyMessage clears it.
	 */
	private ChatRoomBean replyMessageBean;


	/**
	 * Clears the launch state, releases a held wake lock and saves the draft. It then sets the app
	 * badge to the unread count, resets the playing-audio id and sends a final online status with
	 * the fourth flag false.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		startedByIncomingcall = null;
		startFromFreeCall = null;
		callOut = null;
		if (mWakeLock != null) {
			try {
				mWakeLock.release();
				mWakeLock = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		UpdateUnsednText();
		int undreadUnsendMessage = ChatRoomInformationDAO.getAllUndreadMessages(getActivity());
		Utilities.setBadge(getActivity(), undreadUnsendMessage);
		AudioChatMessageLayout.currentMediaId = "";
		new SetOnlineStatus(getActivity()).SendSetOnlineStatus("online",false,getContactToChatWith().getNormalizedPhoneNumber(),false,isOnlineStatusForGroup);
	}
	/**
	 * Stores the editor text as UNSEND_MESSAGE in the room's local info; empty text stores an
	 * empty draft.
	 */
	void UpdateUnsednText()
	{
		if( chatMessageEditor!=null)
		{
		String msgBody = chatMessageEditor.getText().toString();
		if (msgBody == null)
			msgBody = "";
		String chatRoomInfo = ChatRoomInformationDAO.getLocalInformation(getActivity(), parentActivity.contactToChatWith.getNormalizedPhoneNumber());
		String newinfo =MessageParser.addFieldToMessageInfo(chatRoomInfo,"UNSEND_MESSAGE" , msgBody);
		ChatRoomInformationDAO.updateLocalInformation(parentActivity.contactToChatWith.getNormalizedPhoneNumber(), newinfo, getActivity());
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns false to keep the screen when the attachment panel was open (it is closed) or a call
	 * is active. Otherwise it sets RESULT_OK with isFromChatActivity and allows leaving.
	 */
	private boolean onBackPressed() {
		if (isAttachmentVisible()) {
			parentActivity.hideAttachment();
			return false;
		}
		if (callingState) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.HANGUP_FIRST),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (startedByIncomingcall != null
				&& startedByIncomingcall.equalsIgnoreCase("Y")) {
			Intent goToCallThisContact = new Intent();
			goToCallThisContact.putExtra("isFromChatActivity", true);

			getActivity().setResult(Activity.RESULT_OK, goToCallThisContact);
		}
		else {
			Intent goToCallThisContact = new Intent();
			goToCallThisContact.putExtra("isFromChatActivity", true);

			getActivity().setResult(Activity.RESULT_OK, goToCallThisContact);
		}

		return true;

	}

	// Proximity sensor: blacks out the call screen while the phone is held to the ear
	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading of 0 during a call counts as near: the call layout is hidden behind its black
		// layout and the action bar is hidden. Any other reading, during a call or after a
		// blackout, shows the call layout again.
		if ((callStarted == true || callingState == true)
				&& event.values[0] == 0.0) {
			screenBlacked = true;
			CallingFragment callingFragmentNew = (CallingFragment) getActivity()
					.getFragmentManager().findFragmentById(R.id.container);
			if (callingFragmentNew != null) {
				LinearLayout mainLayout = (LinearLayout) callingFragmentNew
						.getRootView().findViewById(R.id.main_call_layout);
				mainLayout.setVisibility(View.INVISIBLE);
				RelativeLayout mainLayoutBlack = (RelativeLayout) callingFragmentNew
						.getRootView().findViewById(R.id.mainLayoutBlack);
				mainLayoutBlack.setVisibility(View.VISIBLE);
				 ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
				Log.e("onSensorChanged", "NEAR");
			}
			Log.e("onSensorChanged", "NEAR");
		} else {
			if ((callStarted == true || callingState == true) || screenBlacked) {
				screenBlacked = false;

				Log.e("onSensorChanged", "FAR");
				CallingFragment callingFragmentNew = (CallingFragment) getActivity()
						.getFragmentManager().findFragmentById(R.id.container);
				if (callingFragmentNew != null) {
					LinearLayout mainLayout = (LinearLayout) callingFragmentNew
							.getRootView().findViewById(R.id.main_call_layout);
					mainLayout.setVisibility(View.VISIBLE);
					RelativeLayout mainLayoutBlack = (RelativeLayout) callingFragmentNew
							.getRootView().findViewById(R.id.mainLayoutBlack);
					mainLayoutBlack.setVisibility(View.INVISIBLE);

				}
			}

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	/**
	 * Returns the saved draft, or null for null or invalid JSON or a missing key.
	 */
	public String getUnsendMessage(String localInformation) 
	{
		try {
			JSONObject localInfoObject = new JSONObject(localInformation);
			Object s = localInfoObject.get("UNSEND_MESSAGE");
			return s.toString();
		} catch (Throwable e) {
			return null;
		}
	}
	/**
	 * Action 1 is back; every other action is allowed.
	 */
	@Override
	public boolean OnAction(int actionType) {
		switch (actionType) {
		case 1:
			return onBackPressed();
		}

		return true;
	}

	/**
	 * Tapping the drawer footer opens the contact picker while the list, footer included, holds at
	 * most MAX_CONTACTS_IN_CHAT items; otherwise it shows the limit dialog.
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i("DrawerItemClickListener", "id " + position);
			if (dataList.get(position).isFooter()) {
				if (dataList.size() <= ApplicationStatics.MAX_CONTACTS_IN_CHAT) {
					launchChooseContactsWithData();
				} else {
					displayContactLimitDialog(getResources().getString(
							R.string.max_contact_error));
				}
			}

		}
	}

	public boolean getSearchAction() {
		return searchAction	;
	}
	public int getSearchId() {
		return lastId	;
	}
	
	public int getSearchPosition() {
		return lastPosition	;
	}

	/**
	 * Search mode. It replaces the action bar with a search field, rebuilds the menu, hides the
	 * footer and starts from the adapter's last id. The search key searches, and the down and up
	 * arrows step to the next or previous hit and select its row. Search-all reruns its query
	 * instead and hides the arrows; the keyboard opens after 200 ms.
	 */
	public void ShowSearchActionBar() {

		searchAction = true;
		LayoutInflater inflanter = getActivity().getLayoutInflater();
		final View view = inflanter.inflate(R.layout.actionbar_chat_search,
				null);
		ActionBar supportActionArray = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		supportActionArray.setCustomView(view);
		supportActionArray.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.BlueCustom)));

		getActivity().invalidateOptionsMenu();
		if (chatFooterLayout != null) {
			chatFooterLayout.setVisibility(View.GONE);
		}
		lastId = chatAdapter.getLastId();

		searchEditText = (EditText) view.findViewById(R.id.searchEditText);
		upImage = (ImageView) view.findViewById(R.id.search_up);
		downImage = (ImageView) view.findViewById(R.id.search_down);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				searchText = searchEditText.getText().toString();
				// Only the search IME action runs a search, and a query containing an apostrophe
				// is ignored.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						&& !searchText.contains("'")) {
					ProgressDialog waitServerProgressDialog = null;
					waitServerProgressDialog = ProgressDialog.show(
							(getActivity()),
							getActivity().getResources().getString(
									R.string.please_wait),
							getActivity().getResources().getString(
									R.string.please_wait), true);
					// Search-all rebuilds the adapter, whose query is built from searchText.
					if (startedBySearchAll != null) {
						chatList.setSelection(lastPosition);
						RestartLoader(-1);
						SetChatAdapter();
					} else {
						lastId = ChatRoomDAO
								.getChatMessagesContainhSearchString(
										parentActivity
												.getContactToChatWith()
												.getNormalizedPhoneNumber(),
										searchText, AnasSQLiteHelper
												.getAnasSql(getActivity()),
										lastId, true);
						// Found ids are mapped to list positions; a hit that is not in the current
						// list leaves the selection unchanged.
						if (lastId >= 0) {
							lastPosition = getPosition(lastId);
							if (lastPosition >= 0) {
								chatList.setSelection(lastPosition);
								RestartLoader(-1);
							}
						}
					}
					if (waitServerProgressDialog != null
							&& waitServerProgressDialog.isShowing()) {
						waitServerProgressDialog.dismiss();
					}

					return true;
				}
				return false;
			}
		});

		if (startedBySearchAll != null) {
			upImage.setVisibility(View.GONE);
			downImage.setVisibility(View.GONE);
		} else {
			downImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ProgressDialog waitServerProgressDialog = null;
					waitServerProgressDialog = ProgressDialog
							.show((getActivity()), getActivity().getResources()
									.getString(R.string.please_wait),
									getActivity().getResources().getString(
											R.string.please_wait), true);
					searchText = searchEditText.getText().toString();
					lastId = ChatRoomDAO.getChatMessagesContainhSearchString(
							parentActivity.getContactToChatWith()
									.getNormalizedPhoneNumber(), searchText,
							AnasSQLiteHelper.getAnasSql(getActivity()),
							lastId, true);
					if (lastId >= 0) {
						lastPosition = getPosition(lastId);
						if (lastPosition >= 0) {
							chatList.setSelection(lastPosition);
							RestartLoader(-1);
						}
					}
					if (waitServerProgressDialog != null
							&& waitServerProgressDialog.isShowing()) {

						waitServerProgressDialog.dismiss();
					}
				}
			});
			upImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ProgressDialog waitServerProgressDialog = null;
					waitServerProgressDialog = ProgressDialog
							.show((getActivity()), getActivity().getResources()
									.getString(R.string.please_wait),
									getActivity().getResources().getString(
											R.string.please_wait), true);
					searchText = searchEditText.getText().toString();
					lastId = ChatRoomDAO.getChatMessagesContainhSearchString(
							parentActivity.getContactToChatWith()
									.getNormalizedPhoneNumber(), searchText,
							AnasSQLiteHelper.getAnasSql(getActivity()),
							lastId, false);
					if (lastId >= 0) {
						lastPosition = getPosition(lastId);
						if (lastPosition >= 0) {
							chatList.setSelection(lastPosition);
							RestartLoader(-1);
						}
					}
					if (waitServerProgressDialog != null
							&& waitServerProgressDialog.isShowing()) {

						waitServerProgressDialog.dismiss();
					}
				}
			});
		}
		searchEditText.requestFocus();
		searchEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard= (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				keyboard.showSoftInput(searchEditText.findFocus(),
						0);
			}
		}, 200);
	}

	/**
	 * Walks the chat room query until a row's _id matches and returns its zero-based index, or -1
	 * when none matches. Its cost grows with the number of rows.
	 */
	int getPosition(long messageId) {

		int position = 0;
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(getActivity()).getReadableDatabase();
		Cursor cursor = db.rawQuery(parentActivity.getChatRoomQuery(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				if (cursor.getInt(cursor
						.getColumnIndex("_id")) == messageId) {

					cursor.close();
					return position;
				}
				
				position++;
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return -1;
	}

	/**
	 * Sends pending messages off the UI thread, then reloads the list if the fragment is still
	 * attached and flags the chat list for an update.
	 */
	public void sendChatPendingMessageRequest(final Context context,
			ChatCursorLoader chatCursorLoader, final boolean scrollToBottom) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... voids) {
				PendingMessages.SendPendingMessages(context);
				return "0";
			}

			@Override
			protected void onPostExecute(String result) {
				if (getActivity() != null)
					RestartLoaderAndScrollToBottom(-1,scrollToBottom);
				new NotificationsReturnType().setChatListUpdate(true);
				MyApp myApp = (MyApp) context.getApplicationContext();
				myApp.getCurrentActivity();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public void RestartLoader(int id) {
		RestartLoaderAndScrollToBottom(id,false);
	}

	/**
	 * On the UI thread: sets the transcript mode, restarts the loader when one exists and is not
	 * reset or creates it otherwise, and reloads contactToChatWith from the cache so block and
	 * class changes show. The fragment must be attached.
	 */
	public void RestartLoaderAndScrollToBottom(final int id,final boolean scrollToBottom) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(scrollToBottom)
						chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					else
						chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					Loader<Object> chatCursorLoader = (Loader<Object>) getActivity()
							.getSupportLoaderManager().getLoader(
							id);
					if (chatCursorLoader != null
							&& !chatCursorLoader.isReset())
						getActivity().getSupportLoaderManager().restartLoader(
								id, null, parentActivity.getChatCursorLoader());
					else
						getActivity().getSupportLoaderManager().initLoader(id,
								null, parentActivity.getChatCursorLoader());
					parentActivity.contactToChatWith = CachedContactsDAO
							.getContactInfo(parentActivity,
									parentActivity.contactToChatWith
											.getNormalizedPhoneNumber());
				}
			});
	}

	public StartCallUtility getStartCallUtility() {
		return ((ParentChatActivity) getActivity()).mStartCallUtility;
	}

	/**
	 * For class 1 or 3 chats, sets the older-messages button from LastNotificationId: nonzero
	 * hides it, and zero shows it for members. A missing or non-numeric value throws and is
	 * ignored, leaving the button as it is. lockRequest is cleared on every path.
	 */
	synchronized void getNotifications() {
		lockRequest = true;
		if (parentActivity.contactToChatWith
				.getContactClass() == 1
				|| parentActivity.contactToChatWith.getContactClass() == 3) {
			try {
				if (!CanRetrieveOldMessage(parentActivity.contactToChatWith))
				{						
					prevMessageButton.setVisibility(View.INVISIBLE);
					lockRequest = false;
					return;
				}
				int lastNtificationId = Integer.valueOf(MessageParser.getField(parentActivity.contactToChatWith.getLocalInformation(),
								"LastNotificationId"));

				if (lastNtificationId != 0) {
					lockRequest = false;
					prevMessageButton.setVisibility(View.INVISIBLE);
				} else {
					if(isGroupMember())
						prevMessageButton.setVisibility(View.VISIBLE);
					lockRequest = false;
				}
			} catch (Exception e) {
			}
			
		}
		lockRequest = false;
	}

	
	/**
	 * Shows a transparent progress dialog and, off the UI thread, asks for group messages older
	 * than minLastNotificationId, using Integer.MAX_VALUE when that value is missing or
	 * unparsable. A noMore result sets getLastMsg and hides the button, and any other result shows
	 * it for members. lockRequest is cleared inside the background task.
	 */
	synchronized void getPrevPublicGroupNotifications() {
		lockRequest = true;
		prevMessageButton.setVisibility(View.GONE);
		final ProgressDialog waitServerProgressDialogFinal = new ProgressDialog(getActivity());
		waitServerProgressDialogFinal.getWindow()
				.setBackgroundDrawable(new ColorDrawable(0));
		waitServerProgressDialogFinal.setIndeterminate(true);
		waitServerProgressDialogFinal.setCancelable(true);
		waitServerProgressDialogFinal.show();
		waitServerProgressDialogFinal
				.setContentView(R.layout.transparent_progress_dialog);
		waitServerProgressDialogFinal.show();
		final AsyncTask<Void, Void, String> createBroadCastAsync = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				if (parentActivity.contactToChatWith
						.getContactClass() == 1
						|| parentActivity.contactToChatWith
								.getContactClass() == 3) {

					String lastPublicGroupLastNoficationId = "";
					int newMIN = Integer.MAX_VALUE;

					try {
						lastPublicGroupLastNoficationId = MessageParser.getField(
								parentActivity.contactToChatWith
										.getLocalInformation(),
										"minLastNotificationId");
						if (lastPublicGroupLastNoficationId != null) {
							
							newMIN = Integer.valueOf(lastPublicGroupLastNoficationId);


						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					boolean hasMore=false;
					hasMore = NotificationsProcess.GetPublicGroupMessagesSync(
							parentActivity,
							parentActivity.contactToChatWith
									.getNormalizedPhoneNumber(), newMIN, "1");
					result = hasMore? "hasMore":"noMore";
				}
				lockRequest = false;
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				if (waitServerProgressDialogFinal != null
						&& waitServerProgressDialogFinal.isShowing()) {
					waitServerProgressDialogFinal.dismiss();
				}
					if(result.equals("noMore"))
					{
						getLastMsg = true;
						prevMessageButton.setVisibility(View.GONE);												
						
					}
					else if (isGroupMember())
					{
						prevMessageButton.setVisibility(View.VISIBLE);
					}
					
				
			}
		};
		createBroadCastAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

	}

	/**
	 * A key press forwarded by the activity closes the emoji popup.
	 */
	public void OnKeyDown(int keyCode) {
		if (emojiPopup != null && emojiPopup.isShowing()) {
			hideEmojiPopup();
		}
	}



	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}


}
