package com.brarobex.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.As7ab.R;
import com.brarobex.chat.call.StartCallUtility;
import com.dao.CachedContactsDAO;
import com.util.MyApp;

/**
 * Shows messages from every chat in one list: the starred messages ("start_by_starred_messages")
 * or the result of a search over all chats ("start_by_search_all"). It hosts one ChatFragment in
 * that mode under the tag "ChatFragment"; "contactPhoneNumber" carries the label shown for it.
 */
public class GeneralChatActivity extends ParentChatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reward_call_fragment);

		MyApp.readMessageMap.clear();
		MyApp.unreadMsgShownMsgId = "";
		MyApp.unreadMsgShown = false;

		String contactPhoneNumber = getIntent().getStringExtra("contactPhoneNumber");
		contactToChatWith = CachedContactsDAO.getContactInfo(this, contactPhoneNumber);

		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putInt(ChatFragment.ARG_PAGE, 0);
			args.putString(ChatFragment.START_BY_STARRED_MESSAGES,
					getIntent().getStringExtra(ChatFragment.START_BY_STARRED_MESSAGES));
			args.putString(ChatFragment.START_BY_SEARCH_ALL,
					getIntent().getStringExtra(ChatFragment.START_BY_SEARCH_ALL));
			chatFragment = new ChatFragment();
			chatFragment.setArguments(args);
			mStartCallUtility = new StartCallUtility(chatFragment, this, contactToChatWith, 1, 0);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, chatFragment, "ChatFragment").commit();
		} else {
			chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("ChatFragment");
			mStartCallUtility = new StartCallUtility(chatFragment, this, contactToChatWith, 1, 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (chatFragment != null && chatFragment.mSensorManager != null)
			chatFragment.mSensorManager.unregisterListener(chatFragment);
	}

	@Override
	public void onBackPressed() {
		if (chatFragment == null || chatFragment.OnAction(ChatActivity.OnActivityAction.TYPE_BACK))
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are delivered to the chat fragment in the container, as in ChatActivity.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}
}
