/*
 * Runs the screen for creating a broadcast: the user enters a name, can pick and crop a picture,
 * then chooses member phone numbers in a contact chooser. After members return, the broadcast is
 * saved locally under a temporary UUID. When the device is online, a background request asks the
 * server for the real broadcast and swaps it in for the temporary one. The image travels as a file
 * in the app's private "imageDir" directory. The broadcast name is read from the edit box just
 * before the chooser opens and used when its result arrives.
 */
package com.brarobex;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.dao.AnasSQLiteHelper;
import com.dao.BroadcastMembersDAO;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.model.BroadcastMember;
import com.model.CachedContactsBean;
import com.util.AppStatus;
import com.util.ApplicationStatics;
import com.util.MyApp;
import com.util.ProfileImageUtil;
import com.util.serverconnections.group.SendBroadcastRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class CreateBroadcast extends AppCompatActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell the
	 * picker, crop, delete and member-chooser results apart.
	 */
	private static final int PICK_FROM_CAMERA = 1;

	/**
	 * 2 for the crop action
	 */
	private static final int CROP_FROM_CAMERA = 2;

	/**
	 * 3 for the pick from file.
	 */
	private static final int PICK_FROM_FILE = 3;
	private static final int DELETE_IMAGE_PROFILE = 4;
	private static final int BROADCAST_MEMBERS_SELECTED = 5;

	/**
	 * The cropped picture is written under this name in selectedImagePath, then read back both to
	 * show it and to store it with the broadcast.
	 */
	private static final String profileImagename = "broadcastImage.bmp";
	public static final String originalPprofileImagename = "originalbroadcastImage.bmp";

	private File selectedImagePath;
	/**
	 * Static, so the picked URI stays set between the pick result and the later crop result, even
	 * across activity instances.
	 */
	private static Uri mImageCaptureUri;

	private ImageView mImageView;

	/**
	 * Values for the chatRoomType argument of AddChatRoomForBroadcast; AddBroadcastToDatabase
	 * passes the literals 2 and 1, which equal CREATING_BROADCAST and FAILED_TO_CREATE_BROADCAST.
	 */
	public static final int BROADCAST_CREATED = 0;
	public static final int FAILED_TO_CREATE_BROADCAST = 1;
	public static final int CREATING_BROADCAST = 2;

	private String imageDir = "imageDir";

	/**
	 * Set by SetBroadcastName when the chooser is launched, and read only when the chooser's
	 * result comes back.
	 */
	String broadcastName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_broadcast);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();

			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// finally change the color
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		// getDir creates the private directory if it does not exist yet, so later file reads and
		// writes have a place to go.
		selectedImagePath = new ContextWrapper(getApplicationContext()).getDir(imageDir, Context.MODE_PRIVATE);
		mImageView = (ImageView) findViewById(R.id.imageBroadcastButton1);
		// Removes any picture left from an earlier session, so each new broadcast starts with the
		// default broadcast avatar.
		ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.broadcast_avatar_92);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		View customView = getLayoutInflater().inflate(R.layout.actionbar_create_broadcast_title, null);
		getSupportActionBar().setCustomView(customView);

		// This accept image sits in the custom action bar view set above; tapping it runs the same
		// name check as the menu items.
		ImageView action_accept = (ImageView) findViewById(R.id.action_accept_image);
		action_accept.setOnClickListener(new AcceptClickListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("CreateBroadcast", "Option Selected");

		// The home button closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		// With an empty name a toast is shown and the item is passed on to the default handling
		// without opening the chooser.
		if (!IsValidProfileName()) {
			return super.onOptionsItemSelected(item);
		}
		if (item.getItemId() == R.id.action_accept_next || item.getItemId() == R.id.action_accept_next1) {
			launchContactDialog();
		}

		return super.onOptionsItemSelected(item);

	}

	public void selectBroadcastImage(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result of any kind is ignored, leaving the current image and state
		// unchanged.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {

			case PICK_FROM_CAMERA :
				if (data == null) {
					return;
				}
				// Kept in the static field so the CROP_FROM_CAMERA case can delete the captured
				// file once the crop is done.
				mImageCaptureUri = data.getData();
				doCrop(mImageCaptureUri);
				break;
			case CROP_FROM_CAMERA :
				// Reads the file that the crop step saved under profileImagename and shows it at
				// 96 by 96.
				byte[] byteArray = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);
				ProfileImageUtil.setIcon(this, mImageView, byteArray, 96, 96, 2, 0);
				// This reads the static mImageCaptureUri set by the earlier pick step, then
				// deletes the captured source file once the crop is loaded. A picked picture that
				// did not come from the camera is the user's own and is kept.
				if (mImageCaptureUri != null) {
					File f = new File(mImageCaptureUri.getPath());
					if (f.exists())
						f.delete();
				}
				break;
			case PICK_FROM_FILE :
				if (data == null) {
					return;
				}

				// A file pick starts the crop at once; the URI is then cleared unless the extra
				// FromCamera is true, so a gallery file survives the deletion in the crop case.
				mImageCaptureUri = data.getData();

				if (mImageCaptureUri != null) {
					doCrop(mImageCaptureUri);
					if (!data.getBooleanExtra("FromCamera", false))
						mImageCaptureUri = null;
				} else {
					// No URI in the result means no picture: the saved image is removed and the
					// no-avatar drawable shown.
					ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.noavatar92);

				}
				break;
			case DELETE_IMAGE_PROFILE :
				ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.noavatar92);
				break;
			case BROADCAST_MEMBERS_SELECTED :
				// The chooser returns member phone numbers; the broadcast is saved and the screen
				// closes in the same step.
				ArrayList<String> selectedContacts = data.getStringArrayListExtra("SELECTED_CONTACTS");
				AddBroadcastToDatabase(this, selectedContacts);
				finish();

		}
	}

	void AddBroadcastToDatabase(Context ctx, ArrayList<String> selectedContactsPhoneNumbers) {
		// Whatever image the crop last saved is loaded here and stored with the broadcast, both
		// locally and in the server request.
		byte[] imageData = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);

		// If there is internet connection send create broadcast request to server.
		if (((MyApp) getApplicationContext()).isOnline(this)) {
			// Online, the temporary record gets the "creating" message (2) and its id is handed to
			// the request so it can be replaced; offline it gets the "creation failed" message (1)
			// and stays marked as needing a later send.
			String oldBroadcastId = CreatePendingBroadcast(ctx, broadcastName, selectedContactsPhoneNumbers, imageData, 2);
			SendCreateBroadcastRequestAsync(ctx, broadcastName, selectedContactsPhoneNumbers, imageData, oldBroadcastId);
		} else// if there is no internet connection add the broadcast to the local database with not sent status
			CreatePendingBroadcast(ctx, broadcastName, selectedContactsPhoneNumbers, imageData, 1);
	}

	static String CreatePendingBroadcast(Context ctx, String broadcastName_, ArrayList<String> selectedContactsPhoneNumbers, byte[] imageData,
			int chatRoomType) {
		// Create a temporary Id.
		String broadcastId = UUID.randomUUID().toString();
		AnasSQLiteHelper anasSql = AnasSQLiteHelper.getAnasSql(ctx);
		AddBroadcast(ctx, broadcastId, broadcastName_, imageData, true);
		AddBroadcastMembers(ctx, anasSql, broadcastId, selectedContactsPhoneNumbers);
		// Current time in the default time zone as year-month-day hours:minutes:seconds, with a
		// 24-hour clock.
		String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(new Date().getTime()));
		AddChatRoomForBroadcast(ctx, broadcastId, chatRoomType, datetime);
		return broadcastId;
	}

	/**
	 * Creates broadcast on the server then add to the local database.
	 */
	public static void SendCreateBroadcastRequestAsync(Context ctx, String broadcastName_, ArrayList<String> selectedContactsPhoneNumbers,
			byte[] imageData, String _oldBroadcastId) {
		// THREAD_POOL_EXECUTOR lets this request run in parallel instead of waiting in AsyncTask's
		// default serial queue.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return SendCreateBroadcastRequest(ctx, broadcastName_, selectedContactsPhoneNumbers, imageData, _oldBroadcastId);
			}

			protected void onPostExecute(String result) {

				// Runs on the UI thread and refreshes the contact list whatever the result,
				// including null or the old id.
				AppStatus.RefreshCOntacListActivity(ctx);
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Creates broadcast on the server then add to the local database.
	 */
	public static String SendCreateBroadcastRequest(Context ctx, String broadcastName_, ArrayList<String> selectedContactsPhoneNumbers,
			byte[] imageData, String _oldBroadcastId) {

		AnasSQLiteHelper anasSql = AnasSQLiteHelper.getAnasSql(ctx);
		// If the name cannot be converted, null is returned before any server call or database
		// change, and the temporary record stays.
		broadcastName_ = ApplicationStatics.getUTF8(broadcastName_);

		if (broadcastName_ == null) {
			return null;
		}
		// Hold the notification lock while creating the broadcast.
		synchronized (((MyApp) ctx.getApplicationContext()).getNotificationLock()) {

			CachedContactsBean existingRoom = null;

			// Look up the temporary broadcast; the new broadcast will replace it.
			if (_oldBroadcastId != null) {
				existingRoom = CachedContactsDAO.getContactInfo(ctx, _oldBroadcastId);
			}

			// The server is only asked when no temporary record is found or it reports
			// failedToCreate; otherwise the old id is returned with nothing sent.
			if (existingRoom == null || existingRoom.failedToCreate()) {
				String newBroadcastId = new SendBroadcastRequest(ctx).createBroadcast(broadcastName_, selectedContactsPhoneNumbers);
				// "ERROR", compared ignoring case, marks a failed request; the temporary record is
				// then kept and its id returned.
				if (!newBroadcastId.equalsIgnoreCase("ERROR")) {
					AddBroadcast(ctx, newBroadcastId, broadcastName_, imageData, false);
					AddBroadcastMembers(ctx, anasSql, newBroadcastId, selectedContactsPhoneNumbers);
					String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(new Date().getTime()));
					AddChatRoomForBroadcast(ctx, newBroadcastId, 0, datetime);

					// Delete the temp broadcast and its contents.
					if (_oldBroadcastId != null) {
						CachedContactsDAO.deleteCachedContact(_oldBroadcastId, anasSql);
						BroadcastMembersDAO.deleteBroadcastMembers(_oldBroadcastId, ctx);
						ChatRoomInformationDAO.deleteChatRoom(_oldBroadcastId, ctx);
					}

					return newBroadcastId;
				} else {
					return _oldBroadcastId;
				}
			} else {
				return _oldBroadcastId;
			}
		}
	}

	/**
	 * Adds the chat room for the broadcast with a message matching its creation state.
	 * @param ctx
	 * @param broadcastId
	 * @param chatRoomType
	 * @param datetime
	 */
	public static void AddChatRoomForBroadcast(Context ctx, String broadcastId, int chatRoomType, String datetime) {
		// A type other than 0, 1 or 2 adds no chat room; datetime is used only for the created
		// case.
		switch (chatRoomType) {
			case BROADCAST_CREATED :
				ChatRoomDAO.addChatRoom(CreateGroup.getchatRoomBean(ctx, broadcastId, ctx.getResources().getString(R.string.broadcast_created)), ctx, 2,
						false, datetime);
			break;
			case FAILED_TO_CREATE_BROADCAST :
				ChatRoomInformationDAO.AddChatRoomForId(ctx, broadcastId, ctx.getResources().getString(R.string.broadcast_creation_failed));
				break;
			case CREATING_BROADCAST :
				ChatRoomInformationDAO.AddChatRoomForId(ctx, broadcastId, ctx.getResources().getString(R.string.creating));
				break;
		}
	}

	/**
	 * Add broadcast to the local database.
	 * @param ctx
	 * @param broadcastId
	 * @param broadcastName_
	 * @param imageData
	 * @param sendRequiredLater
	 */
	public static void AddBroadcast(Context ctx, String broadcastId, String broadcastName_, byte[] imageData, boolean sendRequiredLater) {
		// Add the broadcast.
		CachedContactsDAO.AddNewContact(ctx,// context
				broadcastId, // Broadcast Id
				broadcastName_, // Broadcast name
				imageData, // Image data
				"0", // Suspendes Status
				"", // Last offline time
				"", // original Thumbnail Image
				sendRequiredLater, 2, 2, "", "");
	}

	void DeleteBroadcastImage() {
		File originalImageToDelete = new File(selectedImagePath, profileImagename);
		originalImageToDelete.delete();
	}

	/**
	 * Adds broadcast members to the local database.
	 * @param ctx
	 * @param anasSql
	 * @param broadcastId
	 * @param selectedContactsPhoneNumbers
	 */
	public static void AddBroadcastMembers(Context ctx, AnasSQLiteHelper anasSql, String broadcastId, ArrayList<String> selectedContactsPhoneNumbers) {
		// For each member id add a row to the database.
		BroadcastMember newMember = new BroadcastMember();
		// One BroadcastMember is reused and overwritten for each phone number before each add; an
		// empty list adds no rows.
		for (String member : selectedContactsPhoneNumbers) {
			newMember.setMemberPhoneNumber(member);
			newMember.setBroadcastId(broadcastId);
			BroadcastMembersDAO.addBroadcastMember(newMember, ctx);
		}
	}

	private class AcceptClickListener implements View.OnClickListener {

		public AcceptClickListener() {
		}

		/**
		 * Same check and launch as the action_accept_next menu items, so both ways into the
		 * chooser behave alike.
		 */
		public void onClick(View v) {
			if (!IsValidProfileName()) {
				return;
			}
			launchContactDialog();
		}
	}

	private boolean IsValidProfileName() {
		// Concatenating with "" turns the text into a String before trimming; for example "  News
		// " becomes "News" and passes, while "   " becomes "" and fails.
		String profileNameString = ("" + ((TextView) findViewById(R.id.profileNameEditText)).getText()).trim();
		if (profileNameString.length() == 0) {
			Toast.makeText(this, this.getResources().getString(R.string.BROADCAST_NAME_NOT_EMPTY), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Saves broadcast name to broadcastName variable.
	 */
	void SetBroadcastName() {
		// Trimmed the same way as in IsValidProfileName, so the stored name is the one that was
		// checked.
		broadcastName = ("" + ((TextView) findViewById(R.id.profileNameEditText)).getText()).trim();
	}

	/**
	 * Launched contact dialog for broadcast member selection.
	 */
	public void launchContactDialog() {
		SetBroadcastName();
		Intent launchNextActivity;
		launchNextActivity = new Intent(this, ChooseContactsUsingCheckBoxActivity.class);
		// Set the minimum number of contacts to select to 1
		launchNextActivity.putExtra("minimumNumberOfSelectedContact", 1);
		launchNextActivity.putExtra("maximumNumberOfSelectedContacts", 1000000);
		startActivityForResult(launchNextActivity, BROADCAST_MEMBERS_SELECTED);
	}

	private void doCrop(Uri mImageCaptureUri) {
		// The crop is asked for 56 by 56 output saved under profileImagename; when
		// ProfileImageUtil returns no intent, nothing starts and no crop result follows.
		Intent picIntent = ProfileImageUtil.doCrop(this, mImageCaptureUri, CROP_FROM_CAMERA, imageDir, profileImagename,
				originalPprofileImagename, 56, 56);
		if (picIntent != null)
			startActivityForResult(picIntent, CROP_FROM_CAMERA);
	}
}
