/*
 * Runs the on-screen side of a voice or video call for a chat. It inflates a voice or video layout
 * chosen by videoCall, wires the mic, speaker, hang-up and add-call buttons, and shows a running
 * duration once the call connects. It keeps a gallery of extra conference members in participants
 * and allParticipantView, while mianInCall tracks whether the chat's main contact still counts as
 * in the call. For video calls it builds two SurfaceViews in code, one for the local camera
 * preview and one for remote video, and hands their surfaces to the PJSUA2 call held in
 * SipService.currentCall. The host must be a ChatActivity, and SetArguments must run before
 * onCreateView because the layout and surface setup depend on videoCall.
 */
package com.brarobex.chat.call;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.EvtaLia.SipObserver;
import com.EvtaLia.SipService;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.model.CachedContactsBean;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.SendHangupVoipCall;
import com.util.serverconnections.SendStartVoipCall;
import com.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.pjsip.pjsua2.AccountVideoConfig;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_orient;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_vid_strm_op;

public class CallingFragment extends Fragment implements View.OnClickListener,View.OnTouchListener, ChatActivity.OnActivityAction, SurfaceHolder.Callback{

	/**
	 * Request code passed to startActivityForResult in AddContactToCall and matched again in
	 * onActivityResult.
	 */
	static final int PICK_CALL_CONTACTS = 5;
	//main thread handler; message 999 refreshes the video preview and the remote video window
	public static Handler _handler;
	/**
	 * Holds one tile per extra participant, built by insertPhoto; the same tiles are indexed by
	 * phone number in allParticipantView so they can be recoloured or removed.
	 */
	LinearLayout myGallery;
	//in call Conference ui
	public static final int maximumNumberOfCallMembers = 6;
	private TextView duration;
	private TextView groupName;
	/**
	 * Extra conference members only; the main contact is never stored here but counted through
	 * mianInCall. Entries can be null because addParticipant appends the database lookup
	 * unchecked, so loops here skip null entries.
	 */
	public ArrayList<CachedContactsBean> participants = new ArrayList<CachedContactsBean>();
	//mic
	private TextView btnMic;
	/**
	 * Passed straight to AudioManager.setMicrophoneMute, so true means the microphone is muted.
	 */
	boolean isMicOn;
	//speaker
	private TextView btnSpeaker;
	/**
	 * Passed straight to AudioManager.setSpeakerphoneOn on a plain call; a video call forces the
	 * speakerphone on regardless.
	 */
	boolean isSpeakerOn;
	/**
	 * Cleared in onPause, so initData starts the call timer only the first time the view is built,
	 * not when it is rebuilt after a pause.
	 */
	boolean isFirstTime = true;
	/**
	 * 1 while the main contact counts as in the call, 0 after removeMainContact; addParticipant
	 * sets it back to 1. It is the offset for the id array in AddContactToCall and the extra count
	 * in getNumberOfParticipantsWithMain.
	 */
	int mianInCall = 1;
	//add contact
	private ImageView addCall;
	//hang up
	private ImageView dropCall;
	/**
	 * 1 selects the video layout, the two surfaces and the camera-switch behaviour of the speaker
	 * button; 0 selects the plain call layout.
	 */
	public int videoCall = 0;
	/**
	 * Camera state toggled by the speaker button on video calls; switchCamera receives the value
	 * before it is flipped.
	 */
	boolean isFront = true;
	//Header
	ImageView contactProfileImage;
	//
	private TextView tvChat;
	View rootView;

	// Handling VideoCall
	FrameLayout callControls;
	/**
	 * Local camera preview; starts as the small draggable view using params1 and swaps sizes with
	 * surfaceInVideo on tap.
	 */
	public SurfaceView surfacePreview;//for camera
	RelativeLayout relativeParentSurface;
	SurfaceView surfaceInVideo;//for remote
	boolean isMoving = false;//to differentiate between move and click if isMoving = false then this is call else is move
	/**
	 * Surface callback of surfacePreview; starts or stops the call's VideoPreview on that surface.
	 */
	VideoPreviewHandler previewHandler;
	/**
	 * Small 203×250 box pinned top-right; whichever surface is currently the mini view gets it.
	 */
	RelativeLayout.LayoutParams params1;
	/**
	 * Full-screen box sized from the display metrics; whichever surface currently fills the screen
	 * gets it.
	 */
	RelativeLayout.LayoutParams params2;
	//drag offsets of the movable surface
	float dX;
	float dY;
	/**
	 * Shared by updateVideoWindow and switchCamera, so the media index and capture device set
	 * during a camera switch are reused by later START_TRANSMIT and SEND_KEYFRAME calls.
	 */
	CallVidSetStreamParam streamParam = new CallVidSetStreamParam();
	/**
	 * Keyed by normalized phone number; lets onResume and addParticipant skip contacts that
	 * already have a tile, and lets setParticipantOn and removeParticipant find a tile.
	 */
	HashMap<String, View> allParticipantView;
	// Handling timer
	CountDownTimer countDownTimer;
	boolean holdOn;

	Button redialCall;
	Button freeMessage;

	/**
	 * Posted on customHandler by notifyCallFragment after a delay; hides and re-shows each surface
	 * in turn.
	 */
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			surfaceInVideo.setVisibility(View.GONE);
			surfaceInVideo.setVisibility(View.VISIBLE);
			surfacePreview.setVisibility(View.GONE);
			surfacePreview.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Recreated on every notifyCallFragment call after its pending runnable is removed, so only
	 * the latest scheduled refresh runs.
	 */
	Handler customHandler;

	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public CallingFragment(){}

	/**
	 * Must be called before the view is created, since onCreateView and initComponents choose the
	 * layout and surfaces from videoCall.
	 */
	public void SetArguments(CachedContactsBean contact , int callType ,ChatFragment chatFragment , int videoCall){
		this.videoCall = videoCall;
	}

	/**
	 * Builds the view in a fixed order: inflate, find views, video handlers, header data, restore
	 * mic and speaker state, then push that state to AudioManager and refresh the button icons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setStatusBarColor and the system bar flags exist from API 21 only.
		if (Build.VERSION.SDK_INT >= 21) { //for change the color of status Bar
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.Black));
		}
		
		if(videoCall == 1) {
			/***** This layout for video Call */
			rootView = inflater.inflate(R.layout.layout_videocall, container, false);
		} else {
			/***** This layout for normal in Call Case */
			rootView = inflater.inflate(R.layout.layout_call, container, false);
		}

		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
		// initComponents builds a MicClickListener whose constructor resets isMicOn to false, so
		// the current value is saved here and put back afterwards.
		boolean micMuted = isMicOn;
		initComponents(rootView);
		isMicOn = micMuted;

		/**** Enter this block if this is video call  ****/
		if(videoCall == 1){
			// Initial capture device carried by streamParam into the first START_TRANSMIT;
			// switchCamera replaces it when the camera is switched.
			streamParam.setCapDev(-2);
			/// for  video call we set speaker as camera switcher
			btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_switch_off), null, null);
			previewHandler = new VideoPreviewHandler();
			surfacePreview.getHolder().addCallback(previewHandler);
			// Static so code holding only the class can reach the current video fragment; it is
			// replaced each time a video view is created, and message 999 comes from
			// sendUpdateVideoWindowMessage.
			_handler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					Log.i("messageSip", "messageSip"+msg.what);
					switch (msg.what) {
						case 999:
							previewHandler.updateVideoPreview(surfacePreview.getHolder());
							updateVideoWindow(true);
							break;
					}
					super.handleMessage(msg);
				}
			};
			//receive the surface callbacks of the remote video
			surfaceInVideo.getHolder().addCallback(this);
		}

		// Restoring runs after initComponents and initData, so the saved mic and speaker values
		// override the defaults set by the listener constructors.
		initData();
		onRestoreInstanceStae(savedInstanceState);
		AudioManager audioManager = (AudioManager) getActivity().getApplication().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMicrophoneMute(isMicOn);
		audioManager.setSpeakerphoneOn(isSpeakerOn);
		// On a video call validateSpeaker turns the speakerphone on, overriding the
		// setSpeakerphoneOn call just above.
		validateSpeaker();
		validateMic();
		return rootView;
	}

	/*
 * Handling Rotation
 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Also called directly by updateVideoWindow. Whatever the display rotation, the capture
		// orientation applied to the default capture device is always 270 degrees.
		super.onConfigurationChanged(newConfig);
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		{
			// The rotation is only printed; it does not change the orientation applied below.
			int rot = wm.getDefaultDisplay().getRotation();

			System.out.println("Device orientation changed: "+rot);

			pjmedia_orient pj_rot = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;

			// Returns early while the SIP endpoint or account does not exist yet, which avoids a
			// NullPointerException in the calls below.
			if (SipObserver.ep == null || SipService.account == null){
				return;
			}

			// Errors are printed and swallowed, so a failed orientation change never interrupts
			// rotation handling.
			try {
				int captureDev = SipService.account.cfg.getVideoConfig().getDefaultCaptureDevice();
				SipObserver.ep.vidDevManager().setCaptureOrient(captureDev, pj_rot, true);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Each size or format change of the remote surface reattaches it to the call's video
		// window and restarts transmission.
		updateVideoWindow(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Lets the SurfaceView run its own drawing again after the surface is recreated.
		surfaceInVideo.setWillNotDraw(false);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Attaches the remote video to surfaceInVideo and restarts the video transmission
	 */
	private void updateVideoWindow(boolean isFront){
		// The outer catch only prints; the inner catch below also shows failures of the PJSUA2
		// calls as a Toast.
		try {
			// Needs a call with both a video window and a preview; when the call has already ended
			// before a queued refresh runs, this returns quietly.
			if(SipService.currentCall == null || SipService.currentCall.vidWin == null || SipService.currentCall.vidPrev == null){
				Log.d("currentCall", "currentCall null");
				return;
			}
			// Re-applies the fixed capture orientation every time the window is attached.
			onConfigurationChanged(getResources().getConfiguration());
			VideoWindowHandle vidWH = new VideoWindowHandle();
			// With false the method returns before touching the call; every caller in this class
			// passes true.
			if(!isFront) {
				vidWH.getHandle().setWindow(null);
				return;
			}
			Surface surf = surfaceInVideo.getHolder().getSurface();

			// The remote video renders into the current Surface of surfaceInVideo, which changes
			// whenever the surface is recreated.
			vidWH.getHandle().setWindow(surf);
			try {
				SipService.currentCall.vidWin.setWindow(vidWH);
				// START_TRANSMIT resumes sending local video, and SEND_KEYFRAME asks for a full
				// frame to be sent so the far side can decode right away.
				SipService.currentCall.vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT, streamParam);
				SipService.currentCall.vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_SEND_KEYFRAME, streamParam);
				pjmedia_orient pj_rot = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;
				if (SipObserver.ep == null){
					return;
				}
				if (SipService.account == null){
					return;
				}

				try {
					int captureDev = SipService.account.cfg.getVideoConfig().getDefaultCaptureDevice();
					SipObserver.ep.vidDevManager().setCaptureOrient(captureDev, pj_rot, true);
				} catch (Exception e) {
					System.out.println(e);
				}
			} catch (Exception error) {
				Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
				System.out.println(error);
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onPause() {
		// Marks that the fragment has been paused once, which stops initData from restarting the
		// call timer later.
		isFirstTime =false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Drops pending 999 messages and swaps in a plain Handler, so a later
		// sendUpdateVideoWindowMessage neither reaches this destroyed fragment's views nor hits a
		// null _handler.
		if (videoCall == 1 && _handler != null) {
			_handler.removeCallbacksAndMessages(null);
			_handler = new Handler();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Reads the "mic" and "speaker" keys written by onSaveInstanceState; with a null bundle the
	 * current values stay.
	 */
	private void onRestoreInstanceStae(Bundle savedInstanceState) {
		if(savedInstanceState!=null){
			isMicOn = savedInstanceState.getBoolean("mic");
			isSpeakerOn = savedInstanceState.getBoolean("speaker");
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys must match those read in onRestoreInstanceStae.
		savedInstanceState.putBoolean("mic", isMicOn);
		savedInstanceState.putBoolean("speaker", isSpeakerOn);
	}
	
	
	/**
	 * Finds and wires every view. On a video call it also creates and layers the two surfaces. At
	 * the end it writes the account's video config back with the current capture device as both
	 * capture and render default, so SipService.account must already exist.
	 */
	@SuppressLint("ResourceType") private void initComponents(View rootView) {
		allParticipantView = new HashMap<String , View> ();

		// callControls is only looked up on plain calls, so it stays null on video calls.
		if(this.videoCall == 0) { // if call not video call make the call_control to be visible
			callControls = (FrameLayout) rootView.findViewById(R.id.call_controls);
			callControls.setVisibility(View.VISIBLE);
		} else { // video call: add the two surfaces

			/************* Handling Surface View Start****************/

			//Create dynamic two SurfaceViews
			relativeParentSurface = (RelativeLayout) rootView.findViewById(R.id.parentSurface);

			// Screen size in pixels gives the size of the full-screen surface box.
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;
			// Fixed pixel size that does not scale with screen density.
			int surfaceWidthPreview = 203, surfaceHeightPreview = 250;
			params1 = new RelativeLayout.LayoutParams(surfaceWidthPreview, surfaceHeightPreview);
			//put this small surface on top of right corner
			params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params1.leftMargin = 0;
			params1.topMargin = 0;

			params2 = new RelativeLayout.LayoutParams(width, height);
			params2.leftMargin = 0;
			params2.topMargin = 0;

			surfaceInVideo = new SurfaceView(getActivity());
			// onTouch compares against these two ids to tell the preview from the remote surface.
			surfaceInVideo.setId(1998);
			surfaceInVideo.setLayoutParams(params2);

			surfacePreview = new SurfaceView(getActivity());
			surfacePreview.setId(1999);
			surfacePreview.setLayoutParams(params1);
			surfacePreview.setOnTouchListener(this);

			// Added remote first, then preview, so the preview is drawn above the full-screen
			// remote view.
			relativeParentSurface.addView(surfaceInVideo);
			relativeParentSurface.addView(surfacePreview);

			surfaceInVideo.setWillNotDraw(false);
			surfacePreview.setWillNotDraw(false);

			// setZOrderOnTop on the preview, and only media overlay on the remote, keeps the small
			// camera view layered above the remote video.
			surfaceInVideo.setZOrderMediaOverlay(true);
			surfaceInVideo.setZOrderOnTop(false);

			surfacePreview.setZOrderMediaOverlay(true);
			surfacePreview.setZOrderOnTop(true);

			// Tapping a surface swaps which one fills the screen.
			surfacePreview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					surfacePreviewFull();
				}
			});

			surfaceInVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					surfaceInFull();
				}
			});



		}

		// All Participant in Gallery view
		myGallery = (LinearLayout) rootView.findViewById(R.id.mygallery);

		// Call duration
		duration = (TextView) rootView.findViewById(R.id.duration);
		// Participant Name
		groupName =(TextView) rootView.findViewById(R.id.groupName);
		//Profile Image
		contactProfileImage = (ImageView)rootView.findViewById(R.id.contact_profile_img);

		// The header layout depends on whether the chat is a group, taken from the host activity's
		// chat fragment.
		ChatActivity chatActivity = (ChatActivity)getActivity();
		if(chatActivity.getChatFragment().chatHelper.isGroup()){//if is a group

			//add manual margin to group name to avoid overlipping
			RelativeLayout.LayoutParams contactProfileImg2Params = (RelativeLayout.LayoutParams) contactProfileImage.getLayoutParams();
			// In a group the picture moves to the left and the name sits beside it, instead of
			// being centred below.
			contactProfileImg2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			RelativeLayout.LayoutParams groupNameParmas = (RelativeLayout.LayoutParams) groupName.getLayoutParams();
			// removeRule exists from API 17; older versions clear a rule by adding it with anchor
			// 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				groupNameParmas.removeRule(RelativeLayout.BELOW);
				groupNameParmas.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			} else {
				groupNameParmas.addRule(RelativeLayout.BELOW, 0);
				groupNameParmas.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			}
			// The margins are raw pixel values.
			groupNameParmas.addRule(RelativeLayout.RIGHT_OF, R.id.contact_profile_img);
			groupNameParmas.leftMargin = 30;
			groupNameParmas.topMargin = 65;

		} else{
			// Long-press on the main contact's picture opens the call menu with mainContact set to
			// true.
			ContactLongClickMenueHandler longClickMenu = new ContactLongClickMenueHandler(getActivity(), chatActivity.contactToChatWith.getNormalizedPhoneNumber(), true);
			contactProfileImage.setOnLongClickListener(longClickMenu);
		}


		// Speaker
		btnSpeaker = (TextView)rootView.findViewById(R.id.img_speaker);
		// The constructor pushes the current isSpeakerOn to AudioManager right away.
		btnSpeaker.setOnClickListener(new SpeakerClickListener());
		// Mic
		btnMic =  (TextView)rootView.findViewById(R.id.img_mic);
		// The constructor resets isMicOn to false and unmutes the microphone, which is why
		// onCreateView saves and restores isMicOn around initComponents.
		btnMic.setOnClickListener(new MicClickListener());
		// Invite to Chat
		tvChat = (TextView) rootView.findViewById(R.id.tv_chat);
		// Switches back to the chat view while the call keeps running.
		tvChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatActivity) (getActivity())).flipFragment(0,videoCall);
			}
		});
		// Drop Call
		dropCall = (ImageView)rootView.findViewById(R.id.drop_call);
		// The hang-up button always ends the whole call, even with extra participants.
		dropCall.setOnClickListener(new HangupClickListener());

		//Add Call
		addCall = (ImageView)rootView.findViewById(R.id.add_call);
		// Stays hidden until setParticipantOn sees the main contact connect.
		addCall.setVisibility(View.GONE);
		//use the current capture device for both capture and render
		AccountVideoConfig vidConfig = SipService.account.cfg.getVideoConfig();
		int captureDev = SipService.account.cfg.getVideoConfig().getDefaultCaptureDevice();
		vidConfig.setDefaultCaptureDevice(captureDev);
		vidConfig.setDefaultRenderDevice(captureDev);
		SipService.account.cfg.setVideoConfig(vidConfig);
	}
	
	@Override
	public void onResume() {
		// Adds tiles for participants that have none yet, which covers those added by
		// addParticipant while the fragment was not visible.
		if(participants != null){
			if(participants.size()>0){
				for (CachedContactsBean cachedContactsBean : participants) {
					if(cachedContactsBean != null && allParticipantView != null && !allParticipantView.containsKey(cachedContactsBean.getNormalizedPhoneNumber())){
						myGallery.addView(insertPhoto(cachedContactsBean));
					}
				}
			}
		}
		super.onResume();
	}

	
	/**
	 * method to fill data in users' informations area
	 */
	private void initData() {
		// Fills the header and, on the first build only, starts the call timer for incoming calls
		// and for group chats.
		ChatActivity chatActivity = (ChatActivity)getActivity();
		//init picture
		if(chatActivity.contactToChatWith.getPicture()!=null&&
				chatActivity.contactToChatWith.getPicture().length>1)
			contactProfileImage.setImageBitmap(ProfileImageUtil.loadImageFromByteArray(chatActivity.contactToChatWith.getPicture()));

		ChatFragment chatFragment = ((ChatActivity) getActivity()).getChatFragment();
		// When both the incoming-call and group conditions hold, callTimer runs twice; the second
		// run cancels the first countdown, so only one keeps updating the duration.
		if(isFirstTime){
			//incoming or group call
			if(chatFragment.startedByIncomingcall !=null){
				callTimer(getActivity());
			}
		}
		
		if(isFirstTime){
			if(chatFragment.getChatHelper().isGroup()){
				callTimer(getActivity());
			}
		}

		groupName.setText(chatActivity.contactToChatWith.getDisplayName());
	}


	/**
	 * Builds a gallery tile with a rounded 100×100 picture and the name under it, and registers it
	 * in allParticipantView. Only the bitmap step checks for null; the rest dereferences contact,
	 * so callers pass non-null contacts.
	 */
	View insertPhoto(CachedContactsBean contact){
		//load the bitmap from contact
		Bitmap bitmap;
		if (contact != null){
			// Picture decoded at about 220×220; a null result falls back to the avatar_56
			// drawable.
			bitmap = ProfileImageUtil.loadImageFromByteArray(contact.getPicture(), 220, 220);
		} else {
			bitmap = null;
		}
		// default image
		Bitmap profileImageBitmap = bitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.avatar_56) : bitmap;

		// The application context is used for the tile views, not the activity.
		LinearLayout layout = new LinearLayout(getActivity().getApplicationContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(10,0,10,0);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);

		RoundedImageView imageView = new RoundedImageView(getActivity().getApplicationContext());


		imageView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(profileImageBitmap);
		// Long-press on a tile opens the same call menu, with mainContact set to false.
		imageView.setOnLongClickListener(new ContactLongClickMenueHandler(getActivity(), contact.getNormalizedPhoneNumber(), false));

		layout.addView(imageView);

		// The name is child index 1 of the tile, which setParticipantOn relies on to recolour it.
		TextView textView = new TextView(getActivity().getApplicationContext());
		textView.setText(contact.getDisplayName());
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(15);
		textView.setTypeface(null, Typeface.BOLD);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 20, 0, 0);
		textView.setLayoutParams(layoutParams);
		textView.setTextColor(getResources().getColor(R.color.white));
		// Long names are cut to one line with an ellipsis at the end.
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setLines(1);

		layout.addView(textView);

		// Registered here so duplicate checks, recolouring and removal can find the tile by phone
		// number.
		allParticipantView.put(contact.getNormalizedPhoneNumber(), layout);
		return layout;
	}


	/**
	 * Decodes the file twice: first only bounds, then the real bitmap with a sample size that
	 * shrinks it toward the requested size.
	 */
	public  Bitmap decodeSampledBitmapFromUri(String path,int reqWidth, int reqHeight) {


		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile returns no bitmap but fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	
	
	/**
	 * The sample size is the rounded ratio of the smaller side to its requested size. Example: a
	 * 4000×3000 image with request 200×200 is wider than tall, so round(3000/200) = 15; a 100×80
	 * image needs no shrinking and stays at 1.
	 */
	public  int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            inSampleSize = Math.round((float) height / reqHeight);
	        } else {
	            inSampleSize = Math.round((float) width / reqWidth);
	        }
	    }
	    return inSampleSize;
	}


	@Override
	public void onClick(View v) {
		v.getId();
	}


	/**
	 * Only acts on video calls; a newer call cancels the earlier pending refresh and restarts the
	 * delay.
	 */
	void notifyCallFragment(int milis) {
		if(videoCall == 1){
			if (customHandler != null){
				customHandler.removeCallbacks(updateTimerThread);
			}
			customHandler = new Handler();
			customHandler.postDelayed(updateTimerThread, milis);
		}
	}


	/**
	 * Posts message 999 so the preview and remote window refresh runs on the thread _handler was
	 * created on; _handler must be non-null, which holds once any video view was created.
	 */
	void sendUpdateVideoWindowMessage() {
		android.os.Message msg = android.os.Message.obtain();
		msg.what = 999;
		_handler.sendMessage(msg);
	}

	/**
	 * Starts the duration counter and, on video calls, schedules a surface refresh 3000 ms later.
	 */
	public void callTimerAndSendKeyFrame (Activity baseActivity ){
		callTimer(baseActivity);
		notifyCallFragment(3000);
	}


	/** Timer**/
	public void callTimer (Activity baseActivity ) {
		// Once extra participants exist the counter is not restarted, so a member joining a
		// conference keeps the running duration.
		if(participants != null){
			if(participants.size()>0){
				return;//to avoid restart timer if there are more than one participant
			}
		}

		((MyApp) baseActivity.getApplicationContext()).getTonePlayer().stop();

		// On video calls the preview and remote window are reattached when the call connects.
		if (videoCall == 1){
			sendUpdateVideoWindowMessage();
		}

		// The counter starts only when StartCallUtility has a call activity; its timeout thread is
		// removed first because the call is now connected.
		if (StartCallUtility.getCallActivity() != null) {
			StartCallUtility.getCallActivity().RemoveTimeoutThread();// we close it when the call is conected
			// Built on the UI thread so the ticks arrive there and can update the duration view.
			baseActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					// A 24-hour countdown ticking every second, used as a stopwatch: elapsed time
					// is the total minus the time left.
					countDownTimer = new CountDownTimer(86400000, 1000) {
						public void onTick(long millisUntilFinished) {

							// Example: millisUntilFinished 86,276,000 gives 124,000 ms, i.e. 124
							// s, so hours 0, minutes 2, seconds 4, shown as 00:02:04.
							long seconds = 86400000 - millisUntilFinished;
							seconds = seconds / 1000;

							long hours = seconds / (60 * 60);
							// Total minutes first; the modulo below keeps only the part under an
							// hour.
							long minutes = seconds / (60);

							seconds = seconds % 60;
							minutes = minutes % 60;

							duration.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
						}

						// After 24 hours the display stops changing.
						public void onFinish() {

						}
					};
					countDownTimer.start();
				}
			});
		}
	}



	/**
	 * Switches the running call's capture device: true selects device 2, false device 1. The same
	 * device is stored as the account's capture and render default, and the call's preview object
	 * is replaced for it. Errors are printed only.
	 */
	void switchCamera(boolean front) {
		try {

			if (SipService.currentCall == null){
				return;
			}

			int captureDev = SipService.account.cfg.getVideoConfig().getDefaultCaptureDevice();
			/* Get current video media index and device ID */
			CallMediaInfoVector mis = SipService.currentCall.getInfo().getMedia();
			// Stays -1 if the call has no video media; with several video media the last one's
			// index wins.
			long vidIdx = -1;

			for (int i=0 ; i<mis.size() ; i++) {
				if (mis.get(i).getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO) {
					vidIdx =mis.get(i).getIndex();
				}
			}
			/* Switch capture device */
			streamParam.setMedIdx((int) vidIdx);
			if (front){
				captureDev = 2;
			} else {
				captureDev = 1;
			}
			// Storing the device in the account config lets later reads of
			// getDefaultCaptureDevice, as in the orientation code, see the new camera.
			streamParam.setCapDev(captureDev);
			AccountVideoConfig vidConfig = SipService.account.cfg.getVideoConfig();
			vidConfig.setDefaultCaptureDevice(captureDev);
			vidConfig.setDefaultRenderDevice(captureDev);
			SipService.account.cfg.setVideoConfig(vidConfig);

			if (SipService.currentCall != null){
				// CHANGE_CAP_DEV switches the camera of the live stream; the new VideoPreview is
				// bound to that device so updateVideoPreview shows the right camera.
				SipService.currentCall.vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV, streamParam);
				SipService.currentCall.vidPrev = new VideoPreview(streamParam.getCapDev());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}




	/**
	 * method to show the speaker state on a plain call; a video call always uses the speaker
	 */
	private void validateSpeaker() {
		// On a plain call only the icon changes here; on a video call the button shows camera
		// state, so only the speakerphone is forced on.
		if(this.videoCall == 0) {
			if(!isSpeakerOn){
				Log.i("Chat Dialog", "Set Speaker to Off");
				btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.call_speaker_off), null, null);
			}else{
				Log.i("Chat Dialog", "Set Speaker to ON");
				btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.call_speaker_on), null, null);
			}
		} else {
			AudioManager m_amAudioManager;
			m_amAudioManager = (AudioManager) getActivity().getApplication().getSystemService(Context.AUDIO_SERVICE);

			m_amAudioManager.setSpeakerphoneOn(true);
		}


	}


	/**
	 * method to show the mic state
	 */
	private void validateMic() {
		//drawable of Mic button dependent on "isMicOn" variable
		if(!isMicOn){
			Log.i("Chat Dialog", "Set Speaker to ON");
			btnMic.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.call_mic_off), null, null);

		}else{
			Log.i("Chat Dialog", "Set Speaker to Off");
			btnMic.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.call_mic_on), null, null);
		}
	}
	
	
	
	/**
	 * performs the functionalities of hanging up
	 */
	public void Hangup(boolean updateUIOfcallFragment , boolean finshCallForCallFragment , Context context  , String contactId) {
		// With extra participants only the given contact is removed, and nothing happens if
		// contactId is null; otherwise the whole call ends.
		if(getNumberOfParticipants() > 0){
			if(contactId != null){
				removeParticipant(contactId);
			}
		} else {
			HangupImmediately(updateUIOfcallFragment, finshCallForCallFragment, context);
		}
	}


	/**
	 * Does nothing unless the app's current activity is a ChatActivity. Sends a hang-up command to
	 * SipService through the chat fragment's service connection, stops the counter, updates the
	 * chat UI and, if asked, leaves the call screen and clears the active call and conference room
	 * ids.
	 */
	public void HangupImmediately(boolean updateUIOfcallFragment , boolean finshCallForCallFragment , Context context) {
		MyApp app = ((MyApp) context.getApplicationContext());
		FragmentActivity activity = app.getCurrentActivity();
		if(activity instanceof ChatActivity){
			try {
				// A video call on the other camera is switched back with switchCamera(false)
				// before hanging up.
				if(!isFront){
					switchCamera(isFront);
				}
				Log.i("Chat Dialog", "Hangup call");
				Intent intent = new Intent(context, SipService.class);
				intent.putExtra("SIP_COMMAND_TYPE", 1);
				// The intent is carried as msg.obj with message what 1 and extra SIP_COMMAND_TYPE
				// 1.
				final Message msg = Message.obtain(null, 1);
				msg.obj = intent;
				ChatFragment chatFragment = ((ChatActivity) activity).getChatFragment();
				// If the service is not bound the command is only logged, but the local UI
				// teardown below still runs.
				if (chatFragment.getStartCallUtility().sipServiceConnection.getService()!= null){
					chatFragment.getStartCallUtility().sipServiceConnection.getService().send(msg);
				} else {
					Log.i("ServiceConnection", "Sip Service Disconnected, we can not find the connection");
				}
			} catch (RemoteException e) {
			}
			if(countDownTimer!= null){
				countDownTimer.cancel();
			}

			ChatFragment chatFragment = ((ChatActivity) activity).getChatFragment();
			if(chatFragment!=null){
				chatFragment.UpdateChatUIAfterhangup(updateUIOfcallFragment);
				// participants is cleared only when a chat fragment exists.
				participants.clear();
			}
			// Flips back to the chat, removes this fragment and clears both ids with an empty
			// string.
			if(finshCallForCallFragment){
				//leave the call Ui
				((ChatActivity)activity).flipFragment(0,videoCall);
				((ChatActivity)activity).removeCallingFragment();
				((MyApp) ((ChatActivity)activity).getApplicationContext()).setActiveCallId("");
				MyApp.setConferenceRoomId("");
			}
		}
	}



	/**
	 * use to make in call conference used to add more than call to the current call
	 */
	private void AddContactToCall() {
		// Opens the contact picker with everyone already in the call preselected. Example:
		// mianInCall 1 and two participants give an array of 3 with the main contact at index 0
		// and participants at 1 and 2, and a picker limit of 6 − 2 = 4.
		if(participants == null)
			participants = new ArrayList<CachedContactsBean>();
		if(participants.size() < maximumNumberOfCallMembers) {
			String selectedContactsId[] = new String[participants.size()+mianInCall];

			/***add all participants id***/
			if(mianInCall==1){
				ChatActivity activity = (ChatActivity) getActivity();
				selectedContactsId[0] =activity.getContactToChatWith().getNormalizedPhoneNumber();
			}

			int i;
			for (i = 0; i < participants.size(); i++) {
				selectedContactsId[mianInCall + i]  = participants.get(i).getNormalizedPhoneNumber();
			}

			Bundle bundle = new Bundle();
			bundle.putStringArray("selectedContactsId", selectedContactsId);

			Intent selectContactsActivity = new Intent(getActivity(), ChooseContactsUsingCheckBoxActivity.class);
			selectContactsActivity.putExtra("minimumNumberOfSelectedContact", 0);//0 to avoid raising the dialog
			selectContactsActivity.putExtra("maximumNumberOfSelectedContacts", maximumNumberOfCallMembers - i); //this means you can add from zero to x additional contact
			selectContactsActivity.putExtras(bundle);
			startActivityForResult(selectContactsActivity, PICK_CALL_CONTACTS);
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.MAXIMUM_CONTACTS_SHOULD_BE_SELECTED)
							+ " " + String.valueOf(maximumNumberOfCallMembers) + " " + getResources().getString(R.string.Contacts),
					Toast.LENGTH_LONG).show();
		}

	}


	/** Result comes from Contact List **/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored.
		if(resultCode != Activity.RESULT_OK){
			return;
		}
		switch(requestCode) {

			case PICK_CALL_CONTACTS:
				if(data != null){
					// Each picked number is looked up in the cached contacts; numbers not found
					// there are skipped.
					ArrayList<String> allids = data.getStringArrayListExtra("SELECTED_CONTACTS");
					for (int i = 0; i < allids.size(); i++) {
						CachedContactsBean contact = CachedContactsDAO.getCachedContactByNormailizedPhone(allids.get(i), AnasSQLiteHelper.getAnasSql(this.getActivity()));
						if(contact != null){

							// The user's own international number is passed so addParticipant
							// ignores it if it was picked.
							PresistanceStore ps = new PresistanceStore(getActivity());
							addParticipant(allids.get(i), ps.getInternationalPhoneNumber());

							final int finalI = i;
							if(allids!=null){
								// Each invitation needs a connection; when offline a Toast is
								// shown for that contact instead.
								if (((MyApp)getActivity().getApplicationContext()).isOnline(getActivity())){
									SendStartVoipCall sendStartVoipCall = new SendStartVoipCall(getActivity());
									// The delegate ignores whether the invitation was sent.
									sendStartVoipCall.setDelegate(new SendStartVoipCall.SendStartVoipCallDelegate() {
										@Override
										public void PostExecute(boolean invitationIsSendSuccessfully) {



										}
									});
									sendStartVoipCall.SendStartvoipCallequest(getActivity()
											, MyApp.getConferenceRoomId(), allids.get(finalI), videoCall);
								} else {
									Toast.makeText(getActivity(), getResources().getString(R.string.title_no_connection), Toast.LENGTH_LONG).show();
								}

							}

						}
					}
				}
				break;
		}
	}



	/**
	 * Action 1 is handled as back; all actions return true.
	 */
	@Override
	public boolean OnAction(int actionId) {
		if(actionId == 1){
			return onBackPressed();
		}
		return true;
	}
	
	
	
	
	/**
	 * Back only flips to the chat view; the call and this fragment stay alive.
	 */
	private boolean onBackPressed() {
		((ChatActivity)getActivity()).flipFragment(0, videoCall);
		return true;
	}



	/**
	 * return the inflated view
	 * @return
	 */
	public View getRootView(){return rootView;}


	/********************************************************************/
	/************************ InCall Conference Methods *****************/
	public void addParticipant(String phoneId , String mainPhoneNumber) {
		// Checks in order: the user's own number, a number that already has a tile, then the main
		// contact, which only restores the header and sets mianInCall back to 1 without touching
		// participants.
		if(phoneId.equalsIgnoreCase(mainPhoneNumber) ){
			return;
		}
		if(allParticipantView.containsKey(phoneId)){
			return;
		}
		if (((ChatActivity) (getActivity())) != null) {
			if(((ChatActivity) (getActivity())).contactToChatWith != null) {
				if (phoneId.equalsIgnoreCase(((ChatActivity) (getActivity())).contactToChatWith.getNormalizedPhoneNumber())) {
					mianInCall = 1;
					contactProfileImage.setVisibility(View.VISIBLE);
					if (groupName != null) {
						groupName.setVisibility(View.VISIBLE);
						groupName.setTextColor(this.getActivity().getResources().getColor(R.color.White));
					}
					return;
				}
			}
		}

		// A null lookup is still appended, so it counts in getNumberOfParticipants but never gets
		// a tile.
		final CachedContactsBean cachedContact = CachedContactsDAO.getCachedContactByNormailizedPhone(phoneId,
                AnasSQLiteHelper.getAnasSql(this.getActivity()));

		if(participants == null){
			participants = new ArrayList<CachedContactsBean>();
		}
		participants.add(cachedContact);

		// While hidden no tile is built; onResume adds it later.
		if(isVisible()){
			// Tile creation is posted to the UI thread so this method can be called from any
			// thread.
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(cachedContact != null){
						View profileImageRelativeLayout = insertPhoto(cachedContact);
						myGallery.addView(profileImageRelativeLayout);
					}
				}
			});
		}

	}
	
	
	
	/**
	 * Colours a connected contact's name green. For the main contact it also wires and shows the
	 * add-call button, so adding people is possible only once the main contact is connected.
	 */
	public void setParticipantOn(final String contactId , final ChatActivity chatActivity){
		//while in handler and in background thread
		chatActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(contactId.equalsIgnoreCase(chatActivity.contactToChatWith.getNormalizedPhoneNumber())){
					groupName.setTextColor(chatActivity.getResources().getColor(R.color.Green));
					addCall.setOnClickListener(new AddCallClickListener());
					addCall.setVisibility(View.VISIBLE);
					return;
				}
				if(participants == null){
					return;
				}

				// The tile from insertPhoto holds the picture at child 0 and the name at child 1.
				LinearLayout linearLayoutWithTwoViews = (LinearLayout) allParticipantView.get(contactId);
				if(linearLayoutWithTwoViews != null){
					TextView nameTextView = (TextView) linearLayoutWithTwoViews.getChildAt(1);
					if(nameTextView != null){
						nameTextView.setTextColor(chatActivity.getResources().getColor(R.color.Green));
					}
				}
			}
		});
	}

	
	
	
	/**
	 * Sets mianInCall to 0 even when contactId is not the main contact. Returns the main contact's
	 * number when it matches, otherwise null, and hides the header picture and name on a match.
	 */
	public String removeMainContact (final String contactId){
		mianInCall = 0;
		String contactIdAfterMainRemove = null;
		if (((ChatActivity) (getActivity())) != null) {
			if(((ChatActivity) (getActivity())).contactToChatWith != null) {
				if (contactId.equalsIgnoreCase(((ChatActivity) (getActivity())).contactToChatWith.getNormalizedPhoneNumber())) {
					this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							contactProfileImage.setVisibility(View.INVISIBLE);
							if (groupName != null) {
								groupName.setVisibility(View.INVISIBLE);
							}
						}
					});
					contactIdAfterMainRemove = ((ChatActivity) (getActivity())).contactToChatWith.getNormalizedPhoneNumber();
					return contactIdAfterMainRemove;
				}
			}
		}
		return contactIdAfterMainRemove;
	}


	
	/**
	 * remove contact from participant list
	 * @param contactPhoneId
	 */
	public void removeParticipant(final String contactPhoneId) {
		// Removes only the first entry whose number matches, ignoring case; a null list is
		// replaced with an empty one.
		if(participants == null){
			participants = new ArrayList<CachedContactsBean>();
		} else {
			//get object that equals to object with phone id
			for (CachedContactsBean cachedContactsBean : participants) {
				if(cachedContactsBean != null && cachedContactsBean.getNormalizedPhoneNumber().equalsIgnoreCase(contactPhoneId)){
					participants.remove(cachedContactsBean);
					// Leaving the loop right after remove avoids the
					// ConcurrentModificationException the for-each iterator throws on the next
					// step.
					break;
				}
			}
		}
		// The tile is removed from allParticipantView even while the fragment is hidden, and
		// onResume does not re-add it.
		if(getActivity() != null && allParticipantView != null){
			// The tile lookup and removal run on the UI thread; an unknown number changes nothing.
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View contactView = allParticipantView.get(contactPhoneId);
					if(contactView != null){
						myGallery.removeView(contactView);
						allParticipantView.remove(contactPhoneId);
					}
				}
			});

		}
	}

	
	
	/**
	 * remove a contact from the call, either the main contact or a participant
	 * @param contactId
	 * @param activity
	 */
	public void removeContact(String contactId , ChatActivity activity) {
		// Decides between the main contact and a participant by comparing with the chat's contact,
		// ignoring case.
		if(contactId == null || activity == null){
			return;
		}
		if(contactId.equalsIgnoreCase(activity.contactToChatWith.getNormalizedPhoneNumber())){
			removeMainContact(contactId);
			return;
		}
		removeParticipant(contactId);
	}
	
	
	
	
	public int getNumberOfParticipants(){
		if(participants != null){
			return participants.size();
		}
		return 0;
	}
	
	
	/**
	 * Example: two participants with the main contact still in gives 3.
	 */
	public int getNumberOfParticipantsWithMain(){
		//+1 to add main contact we are talking with
		if(participants != null){
			return participants.size() + mianInCall;
		}
		return mianInCall;
	}


	/**
	 * With participants left, only the offline one is dropped. Otherwise the call ends with the
	 * hang-up flags set to true, and a dialog offers to redial; callControls exists only on plain
	 * calls, hence the videoCall check.
	 */
	public void offlineClient(Context context, String contactId) {
		if(participants!= null && participants.size() !=0){
			removeParticipant(contactId);
			Toast.makeText(context, context.getResources().getString(R.string.participant_offline), Toast.LENGTH_LONG).show();
			return;
		}

		if(videoCall == 0) {
			callControls.setVisibility(View.GONE);
		}
		Hangup(true, true,
                context,
                contactId);
		displayDialog(context, "No Answer , " + ((ChatActivity) (getActivity())).contactToChatWith.getDisplayName() + " Maybe offline");
	}

	/**
	 * method to display Error Dialog
	 * @param messageId
	 */
	public void displayDialog(Context context, String messageId) {
		// messageId is shown as the dialog text itself, not looked up as a resource.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// set dialog message
		alertDialogBuilder.setMessage(messageId);
		alertDialogBuilder.setCancelable(true);
		final ChatActivity chatActivity = (ChatActivity)getActivity();
		// Redial reopens the chat for the main contact through redialContact.
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.redial), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				redialContact(context,  chatActivity.contactToChatWith);
			}
		});

		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.regular_call),
												new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						Intent callIntent = new Intent(Intent.ACTION_CALL).setData(
								Uri.parse("tel:" + chatActivity.contactToChatWith.getNormalizedPhoneNumber()));
					}
				});


		alertDialogBuilder.show();
	}

	/**
	 * Blocked contacts get a Toast and no call; when offline a connection error dialog is shown;
	 * otherwise ChatActivity is started with the contact's number and started_from_call set to
	 * "Y".
	 */
	private void redialContact(Context context, CachedContactsBean contact) {
		if (!contact.isBlocked()) {
			if (((MyApp) (context.getApplicationContext())).isOnline(context)){
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("contactPhoneNumber", contact.getNormalizedPhoneNumber());
				intent.putExtra("started_from_call", "Y");
				context.startActivity(intent);
			} else {
				((MyApp)context.getApplicationContext()).displayDialogConnectionError(context,
								context.getResources().getString(R.string.connection_error));
			}
		} else {
			String errorMessage = context.getResources().getString(R.string.can_not_make_call) + " " +
					(contact.getDisplayName());
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Returns a new list, so callers cannot change participants through it; the main contact is
	 * appended last while mianInCall is 1.
	 */
	public ArrayList<CachedContactsBean> getParticipants() {
		ArrayList<CachedContactsBean> cachedContacts = new ArrayList<>(participants);
		if(mianInCall == 1) {
			if(getActivity()!=null && ((ChatActivity) (getActivity())).contactToChatWith!=null)
				cachedContacts.add(((ChatActivity) (getActivity())).contactToChatWith);
		}
		return cachedContacts;
	}



	/**
	 * Keeps the caller's list itself, so later adds and removes here change that list too.
	 */
	public void setParticipants(ArrayList<CachedContactsBean> participants) {
		this.participants = participants;
	}



	public boolean isFirstTime() {
		return isFirstTime;
	}



	/************************************************/
	/*************** Mic Button Listener ************/
	/************************************************/

	private class MicClickListener implements View.OnClickListener {
		/**
		 * Each new listener unmutes the microphone and resets isMicOn to false.
		 */
		public  MicClickListener(){
			isMicOn = false;
			AudioManager m_amAudioManager;
			m_amAudioManager = (AudioManager) getActivity().getApplication().getSystemService(Context.AUDIO_SERVICE);
			m_amAudioManager.setMicrophoneMute(isMicOn);
		}
		@Override
		public void onClick(View v) {
			//Switch the boolean val
			isMicOn = !isMicOn;
			//depend on the new boolean val; adjust the drawables of ImageView
			validateMic();
			AudioManager m_amAudioManager;
			m_amAudioManager = (AudioManager) getActivity().getApplication().getSystemService(Context.AUDIO_SERVICE);
			m_amAudioManager.setMicrophoneMute(isMicOn);
		}

	}

	/************************************************/
	/*************** Speaker Button Listener ********/
	/************************************************/
	private class SpeakerClickListener implements View.OnClickListener {

		/**
		 * Pushes the current isSpeakerOn to AudioManager when the listener is built.
		 */
		public SpeakerClickListener(){

			AudioManager m_amAudioManager;
			m_amAudioManager = (AudioManager) getActivity().getApplication().getSystemService(Context.AUDIO_SERVICE);
			m_amAudioManager.setSpeakerphoneOn(isSpeakerOn);
		}
		@Override
		public void onClick(View v) {
			// On a plain call this toggles the speakerphone; on a video call the same button
			// switches cameras, and only while a call exists.
			if(videoCall == 0) {
				/////Case Plain Call
				//Switch the boolean val
				isSpeakerOn = !isSpeakerOn;
				//depend on the new boolean val; adjust the drawables of ImageView
				validateSpeaker();
				AudioManager m_amAudioManager;
				m_amAudioManager = (AudioManager) getActivity().getApplication().getSystemService(Context.AUDIO_SERVICE);
				m_amAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				/// video call: switch between front and back camera
				if(SipService.currentCall != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// switchCamera gets the old isFront before it is flipped;
							// camera_switch_on is shown while isFront is false.
							switchCamera(isFront);
							if (isFront) {
								isFront = false;
								btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_switch_on), null, null);
							} else {
								isFront = true;
								btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_switch_off), null, null);
							}
						}
					});
				}
			}

		}

	}

	
	/************************************/
	/********* Hangup Button Listener ****/
	/************************************/
	private class  HangupClickListener implements View.OnClickListener{

		public  HangupClickListener(){

		}
		@Override
		public void onClick(View v) {
			HangupImmediately(true, true, CallingFragment.this.getActivity());
		}
	}
	
	
	
	
	/**************************************/
	/********* Add Call Button Listener ****/
	/**************************************/
	private class AddCallClickListener implements View.OnClickListener {

		public AddCallClickListener(){}


		@Override
		public void onClick(View v) {
			AddContactToCall();
		}

	}

	/**
	 * Long-press menu for a contact shown in the call; mainContact tells whether it targets the
	 * chat's contact or a gallery participant.
	 */
	public class ContactLongClickMenueHandler implements View.OnLongClickListener{
		String contactId;
		Activity activity;
		boolean mainContact;

		ContactLongClickMenueHandler(Activity activity , String contactId , boolean mainContact){
			this.contactId = contactId;
			this.activity = activity;
			this.mainContact = mainContact;
		}

		@Override
		public boolean onLongClick(View v){
			// A new PopupMenu is built from call_contact_press_menu on every long-press.
			PopupMenu popupMenu = new PopupMenu(getActivity(), v);
			MenuInflater inflater = popupMenu.getMenuInflater();
			inflater.inflate(R.menu.call_contact_press_menu, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					String contactId;
					// The main contact's number is read from the activity at click time instead of
					// the stored contactId.
					if(mainContact){
						contactId = ((ChatActivity) (getActivity())).contactToChatWith.getNormalizedPhoneNumber();
					} else{
						contactId = ContactLongClickMenueHandler.this.contactId;
					}

					// If only one person is left the whole call ends; otherwise the server is
					// asked to drop this contact, with a warning that it may not take effect.
					if(getNumberOfParticipantsWithMain() == 1){
						HangupImmediately(true, true, getActivity());
					} else if(contactId != null){
						SendHangupVoipCall sendHangupVoipCall = new SendHangupVoipCall(getActivity());
						sendHangupVoipCall.SendHangupvoipCallequest(getActivity(), MyApp.getConferenceRoomId(),
								new PresistanceStore(getActivity()).getInternationalPhoneNumber(), contactId);
						Toast.makeText(activity, activity.getResources().getString(R.string.warning_contact_may_not_be_disconnected), Toast.LENGTH_LONG).show();
					}

					// Locks the menu listener object; local removal runs in both branches, even
					// after a full hang-up.
					synchronized (this){
						if(mainContact){
							removeMainContact(contactId);
						} else {
							removeParticipant(contactId);
						}


					}

					return true;
				}
			});
			popupMenu.show();
			return true;
		}




	}






	/************************************/
	/********* Video Call Touch *********/
	/************************************/

	@SuppressLint("ResourceType")
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// On ACTION_DOWN the offset between the view and the finger is stored, and ACTION_MOVE
		// places the view at finger plus offset so it does not jump. Example: view x 500, finger
		// at 560 gives dX −60; moving the finger to 400 puts the view at x 340.
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isMoving = false;
				dX = view.getX() - event.getRawX();
				dY = view.getY() - event.getRawY();
				// Returning false on down and move lets the view also handle those events.
				return false;
			case MotionEvent.ACTION_UP:
				//that means it is click not move
				if(!isMoving){
					// With no movement since ACTION_DOWN the touch counts as a tap and swaps the
					// surfaces, chosen by the ids set in initComponents.
					if(view.getId() == 1999){
						//click in camera
						surfacePreviewFull();
					} else if(view.getId() == 1998) {
						//click in remote
						surfaceInFull();
					}
				}
				isMoving = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				isMoving = true;
				// Duration 0 moves the view at once, following the finger.
				view.animate()
						.x(event.getRawX() + dX)
						.y(event.getRawY() + dY)
						.setDuration(0)
						.start();
				return false;
			default:
				return true;
		}
	}

	/**
	 * Callback of surfacePreview; starts the call's preview on the surface when it changes and
	 * stops it when the surface is destroyed.
	 */
	class VideoPreviewHandler implements SurfaceHolder.Callback
	{

		/**
		 * true makes updateVideoPreview start the preview; false makes it stop the preview
		 * instead.
		 */
		public boolean videoPreviewActive = true;

		public void updateVideoPreview(SurfaceHolder sh){
			//when sip service destroy call while activity still active
			if(SipService.currentCall == null || SipService.currentCall.vidWin == null || SipService.currentCall.vidPrev == null){
				return;
			}

			if (this.videoPreviewActive) {
				VideoWindowHandle vidWH = new VideoWindowHandle();
				// The preview is rendered into the holder's current Surface through a
				// VideoPreviewOpParam.
				vidWH.getHandle().setWindow(sh.getSurface());
				VideoPreviewOpParam vidPrevParam = new VideoPreviewOpParam();
				vidPrevParam.setWindow(vidWH);
				try {
					SipService.currentCall.vidPrev.start(vidPrevParam);

				} catch (Exception error) {
					// Start failures are shown as a Toast and printed.
					Toast.makeText(getActivity(), ""+error.toString(), Toast.LENGTH_LONG).show();
					System.out.println(error);
				}
			} else {

				try {
					SipService.currentCall.vidPrev.stop();
				} catch (Exception error) {
					System.out.println(error);
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Each new surface size restarts the preview on that surface.
			updateVideoPreview(holder);
		}



		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfacePreview.setWillNotDraw(false);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The preview must stop once its surface is gone; any exception, including none when
			// no call exists, is printed only.
			try {
				SipService.currentCall.vidPrev.stop();
			} catch (Exception error) {
				System.out.println(error);
			}
		}
	}


	/**
	 * set surfaceInVideo as full screen and surfacePreview as mini screen
	 */
	void surfaceInFull(){
		// Removes both surfaces, gives the remote one the full-screen params and the preview the
		// mini params, sets the layering, then adds them back with the preview last so it sits on
		// top.
		relativeParentSurface.removeAllViews();
		// Moves the surface back to the top-left, undoing any earlier drag.
		surfaceInVideo.animate().x(0).y(0).setDuration(0);
		surfaceInVideo.setLayoutParams(params2);
		surfacePreview.setLayoutParams(params1);

		surfaceInVideo.setZOrderOnTop(false);
		surfaceInVideo.setZOrderMediaOverlay(false);
		surfacePreview.setZOrderMediaOverlay(true);
		surfacePreview.setZOrderOnTop(true);

		surfacePreview.bringToFront();
		relativeParentSurface.bringChildToFront(surfacePreview);
		// Only the mini surface can be dragged.
		surfacePreview.setOnTouchListener(this);
		surfaceInVideo.setOnTouchListener(null);
		relativeParentSurface.addView(surfaceInVideo);
		relativeParentSurface.addView(surfacePreview);

		// The remote view is reattached after the layout swap.
		updateVideoWindow(true);

		relativeParentSurface.invalidate();
	}

	/**
	 * set surfacePreview as full screen and surfaceInVideo as mini screen
	 */
	void surfacePreviewFull(){
		// Mirror of surfaceInFull with the roles reversed: the preview fills the screen and the
		// remote view becomes the draggable mini view.
		relativeParentSurface.removeAllViews();
		surfacePreview.animate().x(0).y(0).setDuration(0);
		surfacePreview.setLayoutParams(params2);
		surfaceInVideo.setLayoutParams(params1);

		surfacePreview.setZOrderOnTop(false);
		surfacePreview.setZOrderMediaOverlay(false);
		surfaceInVideo.setZOrderMediaOverlay(true);
		surfaceInVideo.setZOrderOnTop(true);

		surfaceInVideo.bringToFront();
		relativeParentSurface.bringChildToFront(surfaceInVideo);

		surfaceInVideo.setOnTouchListener(this);
		surfacePreview.setOnTouchListener(null);


		relativeParentSurface.addView(surfacePreview);
		relativeParentSurface.addView(surfaceInVideo);

		updateVideoWindow(true);

		// The preview is also restarted on its resized surface, which surfaceInFull does not do.
		previewHandler.updateVideoPreview(surfacePreview.getHolder());

		relativeParentSurface.invalidate();

	}


}
