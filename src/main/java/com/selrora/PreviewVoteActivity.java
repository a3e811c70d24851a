/*
 * Activity that previews a new vote and then creates it. It reads the title, state, start date, a
 * close offset in days, the type and the option strings from intent extras. It lists the options
 * through VotingPreviewApdater and shows the close date as today plus that offset. The create
 * button sends everything through CreateNewVoting with a fresh random message id. On a reply it
 * reads votingId and utcDate, saves a chat-room entry of media type 9 whose local info is JSON
 * holding votingId and title, and finishes. If the reply cannot be handled, a toast appears and
 * the screen stays open.
 */
package com.selrora;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.dao.ChatRoomDAO;
import com.model.ChatRoomBean;
import com.model.Voting;
import com.util.ApplicationStatics;
import com.util.PresistanceStore;
import com.util.serverconnections.group.CreateNewVoting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class PreviewVoteActivity extends AppCompatActivity {

	private int state;
	private TextView nameTxt;
	private TextView startDateTxt;
	private TextView endDateTxt;
	private TextView statusTxt;
	private ProgressDialog connectToServerProgressDialog = null;

	private String name;
	private ArrayList<String> options;
	/**
	 * This is a number of days from today, not a date, as the Calendar.add call in init shows.
	 */
	private int endDate;
	private int type;
	private String startDate;
	private String groupId, phoneNumber;
	private ListView lst;
	private Button createVoteBttn;
	private VotingPreviewApdater adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voting_preview);
		init();
	}

	void init() {
		// The launching intent must carry extras, because getExtras() is dereferenced directly.
		// Missing int extras read as 0.
		phoneNumber = getIntent().getExtras().getString("phoneNumber");
		groupId = getIntent().getExtras().getString("groupId");
		name = getIntent().getExtras().getString("name");
		state = getIntent().getExtras().getInt("state");
		startDate = getIntent().getExtras().getString("startDate");
		endDate = getIntent().getExtras().getInt("endDate");
		type = getIntent().getExtras().getInt("type");
		options = getIntent().getExtras().getStringArrayList("options");

		lst = (ListView) findViewById(R.id.lst);
		adapter = new VotingPreviewApdater(this, options);
		lst.setAdapter(adapter);

		endDateTxt = (TextView) findViewById(R.id.endDateTxt);
		nameTxt = (TextView) findViewById(R.id.nameTxt);
		startDateTxt = (TextView) findViewById(R.id.startDateTxt);
		statusTxt = (TextView) findViewById(R.id.statusTxt);
		createVoteBttn = (Button) findViewById(R.id.createVoteBttn);

		nameTxt.setText(name);
		statusTxt.setText(getString(R.string.voting_state) + " " + Voting.getStateString(this, state));
		startDateTxt.setText(getString(R.string.voting_startDate) + " " + startDate);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance(); // creates calendar
		// Adds endDate days to the current date. An endDate of 7 gives the day one week from now,
		// and Calendar carries the result across month and year ends.
		cal.add(Calendar.DAY_OF_MONTH, endDate);

		endDateTxt.setText(getString(R.string.voting_closeDate) + " " + dateFormat.format(cal.getTime()));

		createVoteBttn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createVote();

			}
		});
		// Window.setStatusBarColor exists only from API 21, so older devices keep the default
		// status bar.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(getString(R.string.create_voting));
	}

	void createVote() {
		// Result code 1 is set as soon as creation is attempted, before the server replies.
		setResult(1);
		connectToServerProgressDialog = ProgressDialog
				.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.connecting), true);

		// The message id is created once and captured by the callback. The same id is sent to the
		// server and stored locally, which ties the two records together.
		final String messageId =  UUID.randomUUID().toString() ;
		
		CreateNewVoting getVotingGroup = new CreateNewVoting(this);
		getVotingGroup.setDelegate(new CreateNewVoting.CreateNewVotingDelegate() {

			@Override
			public void PostExecute(String connectReturnMessage) {
				try {
					// The dialog is dismissed before parsing, so it closes even when parsing
					// throws.
					if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {
						connectToServerProgressDialog.dismiss();
						connectToServerProgressDialog = null;
					}
					JSONObject returnMessageJsonObject = new JSONObject(connectReturnMessage);



					long votingId = returnMessageJsonObject.getLong("votingId");
					// The server's utcDate string becomes the message's UTC date.
					Date messageUTCDate=new Date(ApplicationStatics.convertStringToDate(returnMessageJsonObject.getString("utcDate")).getTime());
					JSONObject returnVal = new JSONObject();
					returnVal.put("votingId", votingId);
					returnVal.put("title", name);
					
					// groupId is passed as both the room and the recipient. The JSON built above
					// is stored as the local message information.
					addVotingDB(9, "Voting",returnVal.toString() ,groupId, messageUTCDate, messageId);
					// The activity finishes only after the entry is stored. Every failure path
					// stays on this screen.
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					// A missing votingId or utcDate key or a malformed reply ends up here.
					Toast.makeText(PreviewVoteActivity.this, "Could not create the voting, please try again", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The delegate is registered above before this request starts, so the reply reaches
		// PostExecute. endDate is sent as the day offset, not as a formatted date.
		getVotingGroup.getVotingGroup(this,name,"",type,endDate,groupId,  options , messageId);

	}
	/**
	 * Builds a chat-room record for the new vote, sent from the stored international phone number
	 * to the group. The type parameter hides the field of the same name.
	 */
	private void addVotingDB( int type  , String chatMessageString, String chatLocalInfo,  String newFriendId , Date utcDate,String messageId) {
		PresistanceStore persistanceStore = new PresistanceStore(this);
		final ChatRoomBean newChatBean = new ChatRoomBean();
		
		
		newChatBean.setRoomID(newFriendId);
		newChatBean.setMessageFrom(persistanceStore.getInternationalPhoneNumber());
		newChatBean.setFromProfileName("");
		newChatBean.setMessageTo(newFriendId);
		newChatBean.setMediaType(type);
		newChatBean.setMessageText(chatMessageString);
		newChatBean.setLocalMessageInformation(chatLocalInfo);
		// The local device time is the message date, while the server's time goes into the UTC
		// date.
		newChatBean.setMessageDate(new Date(new java.util.Date().getTime()));
		newChatBean.setMessageUTCDate(utcDate);
		newChatBean.setMessageID(messageId);
		newChatBean.setDestType(1);
		newChatBean.setMessageStatus(1);
		ChatRoomDAO.addChatRoom(newChatBean,this, 0, false,null);


	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {

		// The up button closes the screen without creating anything.
		case android.R.id.home:
			finish();
			return true;

		default:
			// Returning false leaves the item unconsumed.
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}
}
