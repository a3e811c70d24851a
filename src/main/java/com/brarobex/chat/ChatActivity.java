/*
 * Hosts a single ChatFragment for one contact and wires it to call handling. onCreate resets the
 * app-wide read-message state in MyApp, then prepareChatActivity reads the intent extras through
 * GetExtra, looks up the contact, and either adds a new ChatFragment or reconfigures the one
 * restored by the fragment manager. A StartCallUtility is built at most once, with 2 when call_out
 * is "Y" and 1 otherwise. onResume registers its SIP broadcast receiver and binds its service, and
 * onPause undoes both. onNewIntent swaps the intent and reruns setup on the existing fragment,
 * while back, key and activity-result events are forwarded to the fragment in the container.
 */
package com.brarobex.chat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;

import com.As7ab.R;
import com.Mediamanager.AudioPlayer;
import com.brarobex.chat.call.CallingFragment;
import com.brarobex.chat.call.StartCallUtility;
import com.dao.CachedContactsDAO;
import com.util.MyApp;
import com.views.NativeLoader;

public class ChatActivity extends ParentChatActivity implements
		FragmentManager.OnBackStackChangedListener {

	/**
	 * Public, static and mutable, so it is shared by every instance;
	 * ScreenSlidePagerAdapter.getCount returns it.
	 */
	public static int NUM_PAGES = 1;

	/**
	 * The pager widget.
	 */
	public ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	public PagerAdapter mPagerAdapter;
	/**
	 * Filled by GetExtra from the intent; null whenever the extras lack the key.
	 */
	String startedByStarredMessages = null;

	private String contactPhoneNumber;
	String sipServer = null;
	String startedFromService = null;
	String callOut = null;

	/**
	 * onBackPressed sends TYPE_BACK through this; a ChatFragment answer of true lets the activity
	 * close.
	 */
	public interface OnActivityAction {

		static final int TYPE_BACK = 1;

		boolean OnAction(int actionType);

	}

	/**
	 * Kept so prepareChatActivity can tell a fresh start (null) from a recreation.
	 */
	private Bundle savedInstanceState;
	String startFromFreeCall = null;
	boolean isFirstTime = false;
	/**
	 * -1 is also GetExtra's default when the intent has no start_message_id.
	 */
	int startMessageId = -1;

	private boolean isFromShare;

	private Fragment currentFragment;

	/**
	 * Read with getInt, so it is 0 when the extra is absent; with no extras at all it keeps its
	 * previous value.
	 */
	int videoCall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ChatActivity", "onCreate");
		setContentView(R.layout.reward_call_fragment);

		// Must be stored before prepareChatActivity, which branches on it.
		this.savedInstanceState = savedInstanceState;

		((MyApp) getApplicationContext()).setCurrentActivity(this);
		isFirstTime = true;

		// Cleared on every creation so read tracking starts empty for this chat.
		MyApp.readMessageMap.clear();
		MyApp.unreadMsgShownMsgId = "";
		MyApp.unreadMsgShown = false;

		prepareChatActivity();

	}

	private void prepareChatActivity() {
		// GetExtra must run first: it sets every flag field copied into args below. It returns ""
		// when there are no extras and null when only the phone number key is missing.
		contactPhoneNumber = GetExtra();
		contactToChatWith = CachedContactsDAO.getContactInfo(this,
				contactPhoneNumber);

		Bundle args = new Bundle();

		args.putInt("page", 0);

		args.putString("start_by_in_call", startedByIncomingcall);
		args.putString("start_by_starred_messages", startedByStarredMessages);
		args.putInt("start_message_id", startMessageId);
		args.putString("SIP_SERVER", sipServer);
		args.putString("CONFERENCE_ROOM", MyApp.getConferenceRoomId());
		args.putInt("videoCall", videoCall);
		args.putString("started_from_service", startedFromService);

		args.putString("started_from_call", startFromFreeCall);
		args.putString("call_out", callOut);
		args.putBoolean("from_share", isFromShare);

		// Fresh start: a new fragment gets its start flags through arguments. Recreation: the
		// restored fragment is reconfigured directly.
		if (savedInstanceState == null) {
			Log.i("ChatActivity", "savedInstanceState == null");

			ChatActivity.this.chatFragment = new ChatFragment();
			this.chatFragment.setArguments(args);

			// With no contact found, no utility is built here; onResume then builds one with 1 and
			// a null contact.
			if (mStartCallUtility == null)
				if (contactToChatWith != null && callOut != null
						&& callOut.equalsIgnoreCase("Y"))
					mStartCallUtility = new StartCallUtility(
							ChatActivity.this.chatFragment, this,
							contactToChatWith, 2,
							videoCall);
				else if (contactToChatWith != null)
					mStartCallUtility = new StartCallUtility(
							ChatActivity.this.chatFragment, this,
							contactToChatWith, 1,
							videoCall);

			// The tag must match the findFragmentByTag lookup used on recreation.
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, ChatActivity.this.chatFragment,
							"ChatFragment").commit();
		} else {
			Log.i("ChatActivity", "savedInstanceState not equal null");

			this.chatFragment = (ChatFragment) getSupportFragmentManager()
					.findFragmentByTag("ChatFragment");

			if (mStartCallUtility == null)
				if (contactToChatWith != null && callOut != null
						&& callOut.equalsIgnoreCase("Y"))
					mStartCallUtility = new StartCallUtility(
							ChatActivity.this.chatFragment, this,
							contactToChatWith, 2,
							videoCall);
				else if (contactToChatWith != null)
					mStartCallUtility = new StartCallUtility(
							ChatActivity.this.chatFragment, this,
							contactToChatWith, 1,
							videoCall);

			NativeLoader.initNativeLibs(this);

			// Cleared before PrepareChatActivity, so a recreated activity passes null for these
			// start modes; sipServer and startMessageId are left as read.
			startedByIncomingcall = null;
			startedByStarredMessages = null;
			startFromFreeCall = null;
			callOut = null;

			this.chatFragment.setVideoCall(videoCall);
			this.chatFragment.PrepareChatActivity(this.chatFragment.rootView,
					startedByIncomingcall, startFromFreeCall, callOut,
					sipServer, MyApp.getConferenceRoomId(),
					startedByStarredMessages, null, startMessageId);

			// Uses the framework fragment manager, the same one onBackStackChanged watches.
			mShowingBack = getFragmentManager().getBackStackEntryCount() > 0;
		}

		// Registered on both paths, so the flag tracks later back stack changes.
		getFragmentManager().addOnBackStackChangedListener(this);
	}

	/**
	 * Reuses the existing chatFragment instead of adding one, and ends with PrepareChatList. An
	 * existing utility is kept, so it still refers to the contact it was built with. A new utility
	 * is built even when the contact lookup returns null.
	 */
	private void prepareChatActivityFromNewIntent() {
		contactPhoneNumber = GetExtra();
		contactToChatWith = CachedContactsDAO.getContactInfo(this,
				contactPhoneNumber);

		Bundle args = new Bundle();

		args.putInt("page", 0);

		args.putString("start_by_in_call", startedByIncomingcall);
		args.putString("start_by_starred_messages", startedByStarredMessages);
		args.putInt("start_message_id", startMessageId);
		args.putString("SIP_SERVER", sipServer);
		args.putString("CONFERENCE_ROOM", MyApp.getConferenceRoomId());
		args.putString("started_from_service", startedFromService);

		args.putString("started_from_call", startFromFreeCall);
		args.putBoolean("from_share", isFromShare);

		if (mStartCallUtility == null)
			if (callOut != null && callOut.equalsIgnoreCase("Y"))
				mStartCallUtility = new StartCallUtility(chatFragment, this,
						contactToChatWith, 2, videoCall);
			else
				mStartCallUtility = new StartCallUtility(chatFragment, this,
						contactToChatWith, 1, videoCall);

		chatFragment.setVideoCall(videoCall);
		chatFragment.PrepareChatActivity(chatFragment.rootView,
				startedByIncomingcall, startFromFreeCall, callOut, sipServer,
				MyApp.getConferenceRoomId(), startedByStarredMessages, null,
				startMessageId);

		chatFragment.PrepareChatList();

	}

	@Override
	public void onBackStackChanged() {
		mShowingBack = getFragmentManager().getBackStackEntryCount() > 0;
		// When the back stack changes, invalidate the options menu (action
		// bar).
		invalidateOptionsMenu();
	}

	/**
	 * A simple pager adapter that serves the chat fragment as its only page.
	 */
	public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {

			switch (position) {
			case 0:

				Bundle args = new Bundle();

				args.putInt("page", position);

				args.putString("start_by_in_call", startedByIncomingcall);
				args.putString("started_from_service", startedFromService);
				args.putString("call_out", callOut);
				args.putString("started_from_call", startFromFreeCall);
				args.putString("SIP_SERVER", sipServer);
				args.putString("CONFERENCE_ROOM",
						MyApp.getConferenceRoomId());
				args.putInt("videoCall", videoCall);
				args.putBoolean("from_share", isFromShare);

				chatFragment.setArguments(args);

				return chatFragment;

			case 1:

				return null;

			default:

				return ChatActivity.this.chatFragment;
			}

		}

	}

	/**
	 * Assumes the first support fragment is a ChatFragment; the event still reaches the default
	 * handling afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		((ChatFragment) this.getSupportFragmentManager().getFragments().get(0))
				.OnKeyDown(keyCode);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * setIntent comes first because GetExtra reads getIntent().
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.i("ChatActivity", "onNewIntent");
		setIntent(intent);
		prepareChatActivityFromNewIntent();
		super.onNewIntent(intent);
	}

	/**
	 * Copies the extras into fields and returns the contact number. For example, an intent with
	 * call_out "Y" sets callOut to "Y", which makes the StartCallUtility constructors receive 2.
	 * The else branch leaves startMessageId and videoCall unchanged.
	 */
	String GetExtra() {
		String phoneno = "";
		Bundle b = getIntent().getExtras();
		if (b != null) {
			phoneno = b.getString("contactPhoneNumber");
			startFromFreeCall = b.getString("started_from_call");
			callOut = b.getString("call_out");
			startedByIncomingcall = b.getString("startedByIncomingcall");
			startedByStarredMessages = b.getString("start_by_starred_messages");
			startMessageId = b.getInt("start_message_id", -1);
			sipServer = b.getString("SIP_SERVER");
			MyApp.setConferenceRoomId(b.getString("CONFERENCE_ROOM"));
			startedFromService = b.getString("startedFromService");
			isFromShare = b.getBoolean("isFromShare");

			// Removing these means a later GetExtra on the same intent sees null for them.
			// contactPhoneNumber, call_out, CONFERENCE_ROOM, start_message_id, isFromShare and
			// videoCall stay on the intent.
			getIntent().removeExtra("started_from_call");
			getIntent().removeExtra("start_by_starred_messages");
			getIntent().removeExtra("startedByIncomingcall");
			getIntent().removeExtra("SIP_SERVER");
			getIntent().removeExtra("startedFromService");
			getIntent().removeExtra("startedByIncomingcall");
			videoCall = b.getInt("videoCall");

		} else {
			startFromFreeCall = null;
			callOut = null;
			startedByIncomingcall = null;
			startedByStarredMessages = null;
			sipServer = null;
			MyApp.setConferenceRoomId("");
			startedFromService = null;
			isFromShare = false;
		}
		return phoneno;
	}

	/**
	 * Registration and binding happen on every resume and pair with the teardown in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Log.i("ChatActivity", "onResume");

		if (mStartCallUtility == null)

			mStartCallUtility = new StartCallUtility(ChatActivity.this.chatFragment, this,
					contactToChatWith, 1, videoCall);

		mStartCallUtility.RegisterSipBroadCast();

		mStartCallUtility.sipServiceConnection.doBindService();

	}

	@Override
	public void onPause() {
		super.onPause();

		// Teardown runs only while the container holds a ChatFragment; otherwise the receiver
		// stays registered and the service stays bound.
		if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment) {

			/* Unregister the listener when the application is paused */
			ChatFragment currentfragment = (ChatFragment) getSupportFragmentManager()
					.findFragmentById(R.id.container);

			currentfragment.mSensorManager
					.unregisterListener((ChatFragment) getSupportFragmentManager()
							.findFragmentById(R.id.container));

			// The receiver is unregistered only if it exists, because unregistering an unknown
			// receiver throws.
			if (mStartCallUtility != null) {

				mStartCallUtility.sipServiceConnection.doUnbindService();

				if (mStartCallUtility.sipBroadcastReceiver != null)
					unregisterReceiver(mStartCallUtility.sipBroadcastReceiver);
			}

			AudioPlayer.getInstance().Release();
		}
	}

	/**
	 * A CallingFragment in the framework container consumes back entirely. Only when that
	 * container is empty and the support container holds a ChatFragment does the fragment decide
	 * whether the activity may close.
	 */
	@Override
	public void onBackPressed() {
		Fragment currentFragment = getFragmentManager().findFragmentById(
				R.id.container);

		if (currentFragment instanceof CallingFragment) {
			((CallingFragment) currentFragment)
					.OnAction(OnActivityAction.TYPE_BACK);
		}
		// allow pass-back-event
		if (currentFragment == null
				&& getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment

		) {

			boolean canBeKilled = ((ChatFragment) this
					.getSupportFragmentManager().getFragments().get(0))
					.OnAction(OnActivityAction.TYPE_BACK);

			if (canBeKilled)
				super.onBackPressed();
		}
	}

	/**
	 * Forwards every result to the support fragment in the container; that fragment must exist, or
	 * the call fails on null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.container);

		fragment.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Returns the SIP server from the last extras read, or null if none was given.
	 */
	public String getSipServer() {
		return sipServer;
	}
}
