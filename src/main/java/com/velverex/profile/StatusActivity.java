/*
 * Shows one profile's status and lets the user change it. The profile number comes from the
 * "profileId" extra, and the screen closes if no extras arrive. A new status arrives in one of two
 * ways: from ChangeNameActivity, started with request code 6 and the current text in "groupName",
 * or from the text of a tapped list row. Both paths end in saveProfile, which sends the status
 * with the stored server id in a background task, saves it locally on success and updates the
 * label. finish always reports RESULT_OK to the caller.
 */
package com.velverex.profile;

import anas.chat.client.ChatWebServiceClient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.chat.ChangeNameActivity;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.CreateProfileRequest;

public class StatusActivity extends AppCompatActivity implements OnItemClickListener
{
	private ListView listView;
	private TextView textStatus;
	private ProgressBar progressLoading;
	private ImageView imgEditStatus;

	/**
	 * Holds the profile number used as the key suffix in ProfilePresistanceStore; the server id is
	 * looked up from it.
	 */
	private int profileId;
	ProfilePresistanceStore profilePresistanceStore;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.status_layout);

		// setStatusBarColor and these window flags need API 21 or later.
		if (Build.VERSION.SDK_INT >= 21) {
			final Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		profilePresistanceStore=new ProfilePresistanceStore(this);
		textStatus=(TextView)findViewById(R.id.textStatus);
		progressLoading=(ProgressBar)findViewById(R.id.progressBar);
		imgEditStatus=(ImageView)findViewById(R.id.editStatus);
		imgEditStatus.setVisibility(View.VISIBLE);
		progressLoading.setVisibility(View.INVISIBLE);

		imgEditStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChangeProfilesStatus();
			}
		});
		listView = (ListView)findViewById(R.id.status_list);
		listView.setOnItemClickListener(this);

		// getInt returns 0 when extras exist but lack "profileId", so the first profile is shown.
		if (getIntent().getExtras()!= null) {
			profileId = getIntent().getExtras().getInt("profileId");
			textStatus.setText(profilePresistanceStore.getProfileStatus(profileId));
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(StatusActivity.this, R.color.BlueCustom)));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else {
			finish();
		}
	}

	public void ChangeProfilesStatus()
	{
		Intent intent = new Intent(StatusActivity.this,ChangeNameActivity.class);
		// The current status goes in as "groupName"; the edited text comes back under the same
		// key.
		intent.putExtra("groupName",profilePresistanceStore.getProfileStatus(profileId));
		// Request code 6 is matched in onActivityResult.
		startActivityForResult(intent,6);
	}


	@Override
	public void finish()
	{
		// Setting the result before super.finish means every exit, including the early one in
		// onCreate, reports RESULT_OK.
		setResult(RESULT_OK);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled edit leaves the store and the label unchanged.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode ==6) {

			if (data.getExtras() != null) {
				String username =data.getExtras().getString("groupName");
				// Saved locally before the server request, so the store holds the new text even if
				// saveProfile then fails; the label only changes on success.
				profilePresistanceStore.setProfileStatus(username,profileId);
				saveProfile(username);

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void saveProfile(final String newStatus)
	{
		final PresistanceStore presistanceStore=new PresistanceStore(this);
		final SharedPresistanceStore sharedPresistanceStore=new SharedPresistanceStore(this);
		// A fresh store instance shadows the field; both read and write the same preferences file.
		final ProfilePresistanceStore profilePresistanceStore=new ProfilePresistanceStore(this);
		// The modal, indeterminate dialog stays up until onPostExecute dismisses it.
		final ProgressDialog waitServerProgressDialog= ProgressDialog.show(StatusActivity.this, getResources().getString(R.string.please_wait),
				getResources().getString(R.string.please_wait), true);


		AsyncTask<Void ,Void, String> createProfileRequest = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... voids)
			{
				ChatWebServiceClient.UserProfileInfo userInfo = new ChatWebServiceClient.UserProfileInfo();
				// If no id was stored this sends DEFAULT_PROFILE_ID, -1.
				userInfo.setId(profilePresistanceStore.getProfileId(profileId));
				userInfo.setStatus(newStatus);
				ChatWebServiceClient.UserProfileInfo profileInfo = CreateProfileRequest.CreateProfile(userInfo, null, sharedPresistanceStore.getSessionId(),
						presistanceStore.getInternationalPhoneNumber(),StatusActivity.this,false);
				// Any null result from CreateProfile counts as a failure.
				if (profileInfo == null)
				{
					return "ERROR";
				}

				// Written from the background thread only after the server accepted the status.
				profilePresistanceStore.setProfileStatus(newStatus,profileId);
				return "OK";
			}

			@Override
			protected void onPostExecute(String result)
			{
				if(waitServerProgressDialog != null && waitServerProgressDialog.isShowing()){
					waitServerProgressDialog.dismiss();
				}
				// doInBackground returns only "ERROR" or "OK", so any other value shows the new
				// status.
				if(result.equalsIgnoreCase("ERROR")){
					Toast.makeText(StatusActivity.this, getResources().getString(R.string.failed_to_update_status),Toast.LENGTH_SHORT).show();
				}
				else {
					textStatus.setText(newStatus);
				}

			}
		};
		// The thread pool executor lets this run alongside other AsyncTasks instead of queuing
		// behind them on the serial executor.
		createProfileRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}



	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
	{
		// Each row view is cast to TextView, and its visible text becomes the status sent to the
		// server.
		TextView txtStatus = (TextView) v;
		final String newStatus = txtStatus.getText().toString();
		saveProfile(newStatus);

	}
}
