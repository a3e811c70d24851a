/*
 * Runs first-time account setup against the chat server and then imports contacts and profiles,
 * moving the user on to the next screen. Start either hands off to database restore or goes on to
 * database init, a ContactsSyncController and server login. The login result picks the next
 * activity or shows a failure dialog. ImportContacts later runs a contact sync in the background,
 * fetches the user's profiles into ProfilePresistanceStore, downloads their pictures and opens
 * CreateProfileActivity. Every step uses the stored _context and casts it to Activity, so it must
 * be an Activity, and one progress dialog field is shared by both background tasks.
 */
package com.brarobex;

import anas.chat.client.ChatWebServiceClient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.As7ab.R;
import com.controller.ContactsSyncController;
import com.controller.InitDb;
import com.dao.AnasSQLiteHelper;
import com.velverex.RestoreInformationActivity;
import com.velverex.SettingsActivity;
import com.velverex.profile.ProfilePresistanceStore;
import com.dalvetec.GenericAccountService;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.GetMyProfiles;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.ServerErrorConstant;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class SetupAccountWithChatServer {
	/**
	 * Shown by LoginToChatServer and SyncContactsInBackground and dismissed in their
	 * onPostExecute.
	 */
	ProgressDialog waitServerProgressDialog = null;
	/**
	 * Set by Start, contactsSync and ImportContacts(Context); ImportContacts() and every UI step
	 * need it already set.
	 */
	private Context _context;

	public void Start(Context context) 
	{
		this._context = context;
		// The backup helper must be initialised before backupExists is asked.
		DailyBackupIntent.initDBBackup(context);
		boolean canRestore = DailyBackupIntent.backupExists();
     	if(canRestore)
     	{
     		// With a backup present, the restore screen takes over and the calling activity
     		// finishes, so no login or sync runs here.
     		Intent i = new Intent(_context, RestoreDatabaseActivity.class);			
			_context.startActivity(i);
			((Activity) _context).finish();
     	}
     	else
     	{
     		StartWithoutRestore(context);
     	}
	}
	
	public void StartWithoutRestore(Context context) 
	{
		InitializeDatabase(context);
		contactsSync(context);
	}

	void InitializeDatabase(Context context)
	{
		int curVersion = AnasSQLiteHelper.getDatabaseVersion(this._context);
		Log.i("Database Version", "" + curVersion);
		// Builds InitDb with the current database version read from the given context, then lets
		// it create the schema.
		InitDb initDb = new InitDb(AnasSQLiteHelper.getDatabaseVersion(context));
		initDb.createClass(context);
	}

	public void contactsSync(Context context) 
	{
		this._context = context;
		// The controller is built and then dropped; login follows straight away.
		new ContactsSyncController(_context);
		LoginToChatServer();
	}
	
	//************************* ChatServer Code **********************************
	
	@SuppressLint("NewApi")
	void LoginToChatServer()
	{
		this.waitServerProgressDialog=ProgressDialog.show(_context,_context.getResources().getString(R.string.please_wait), _context.getResources().getString(R.string.setup_account), true);
		new AsyncTask<Void, Void, String>() 
		{
	
	          @Override
	          protected String doInBackground(Void... params) 
	          {
	        	  LoginWithChatServer loginServer = new LoginWithChatServer(_context);
	           	  // Runs off the UI thread; the login call is passed the stored PIN and returns a
	           	  // JSON string that onPostExecute parses.
	           	  return loginServer.Login(SettingsActivity.getPin(_context));
	          }
	
	          @Override
	          protected void onPostExecute(String errorCode) 
	          {
	        	  // The sync account is added before the error code is read, so it is created
	        	  // whatever the login outcome.
	        	  addAccount(_context);
	        	  Log.i("PushService","SetUpAccount");
	        	  PresistanceStore presistanceStore = new PresistanceStore(_context);
	        	  Log.i("PushService",presistanceStore.getPushServerDomain());
	        	  if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) 
	        	  {
			          waitServerProgressDialog.dismiss();
			          waitServerProgressDialog = null;
			      }
	        	  try
	        	  {
					JSONObject jobj = new JSONObject(errorCode);
					String errorCodeString = jobj.get("errorCode").toString();
					// Error code "0" is success; isPinNeeded on the raw response then picks
					// restore information when a PIN is needed, or two-step registration
					// otherwise.
					if (errorCodeString.equalsIgnoreCase("0")) 
					{
						if(!LoginWithChatServer.isPinNeeded(errorCode))
						{
							Intent i = new Intent(_context, RegistrationTwoStepVerificationActivity.class);			
							_context.startActivity(i);
							((Activity) _context).finish();	
						}
						else
						{							
							Intent i = new Intent(_context, RestoreInformationActivity.class);			
							_context.startActivity(i);
							((Activity) _context).finish();
						}
					}
					else if(errorCodeString.equalsIgnoreCase(ServerErrorConstant.OLD_CLIENT_VERSION))
					{
						MainActivity.LaunchObseleteVersion(_context);
						((Activity) _context).finish();
					}
					else
					{
						DisplaySetupFailureDialog();
					}
					
	        	  }
	        	  catch (Exception e) 
	        	  {
				    		DisplaySetupFailureDialog();
				    		e.printStackTrace();
				  }
			      
	          }
	     }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
	}
	
	
	/**
	 * Skips the confirmation dialog and syncs right away with the given context.
	 */
	public  void ImportContacts(Context context)
    {
		this._context=context; 
    	SyncContactsInBackground();	    
	    
    }		
	
		public void ImportContacts()
		{	
			
			PresistanceStore presistanceStore = new PresistanceStore(_context);
			// A push domain longer than one character together with a non-zero port starts the
			// push service; otherwise only contact info is set.
			if (presistanceStore.getPushServerDomain().length()>1 && presistanceStore.getPushServerPort()!=0) 
	  	    {
				MainActivity.startPushService(_context);
			}else {
				MainActivity.setContactsInfo(_context);
			}
			
			    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			    builder.setMessage(_context.getResources().getString(R.string.import_contacts)); 
			    builder.setCancelable(false);
			    builder.setTitle(_context.getResources().getString(R.string.import_contacts_title));
			    builder.setNegativeButton(_context.getResources().getString(R.string.cancel), 
				new DialogInterface.OnClickListener() 
				        {
				        	public void onClick(DialogInterface dialog, int which) 
				        	{
				                // Cancel the dialog
				                dialog.cancel();
				                ((Activity) _context).finish();
				            }
				        }
			        );
			    builder.setPositiveButton(_context.getResources().getString(R.string.ok),
			        new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int which) 
			            {
			                SyncContactsInBackground();
			            }
			        }
			    );
			    builder.show();

		}
		
		@SuppressLint("NewApi")
		private void SyncContactsInBackground()
		{
			this.waitServerProgressDialog=ProgressDialog.show(_context,_context.getResources().getString(R.string.please_wait), _context.getResources().getString(R.string.sync), true);
			new AsyncTask<Void, Void, String>() 
			{
		
		          @Override
		          protected String doInBackground(Void... params) 
		          {
		        	  
		        	  ContactsSyncController sync = new ContactsSyncController(_context);
		              // A negative code marks failure; zero or more goes on to fetch profiles and
		              // is passed on as its decimal string.
		              int resultCode = sync.Sync();
		              
		              //getMyProfiles
		              if(resultCode>=0)
		              {
		            	  GetMyProfiles(_context);
		            	  return String.valueOf(resultCode);
		              }
		              else
		              {
		            	  // This "Error" string is the sentinel onPostExecute tests for.
		            	  return "Error";
		              }
		          }
		
	          @Override
	          protected void onPostExecute(String result) 
	          {
	        	  if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) 
	        	  {
			          waitServerProgressDialog.dismiss();
			      }
	        	  int curVersion=AnasSQLiteHelper.getDatabaseVersion(_context);
				  Log.i("Database Version", ""+curVersion);
	        	  if(!result.equalsIgnoreCase("Error"))
	              {             
	        		  // Success moves on to profile creation; the dialog field is not reset to
	        		  // null here.
	        		  LaunchProfile();
	              }            
	              else
	              {
	            	  DisplaySetupFailureDialog();
	              }
			      
	          }
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	
		
		
		/**
		 * Fetches the profile JSON, whose "profiles" value is either an array or a single object,
		 * and stores each one. Any failure, whether a bad response, a missing key or a cast error,
		 * is swallowed, and the method returns true in every case, so callers cannot detect a
		 * failed fetch.
		 */
		boolean GetMyProfiles(Context context)
		{
			GetMyProfiles getMyProfiles = new GetMyProfiles(this._context);
			String jsonString = getMyProfiles.getMyProfiles();
			try
			{
				JSONObject profilesObj = new JSONObject(jsonString);
				Object profileObject = profilesObj.get("profiles");
				if(profileObject instanceof JSONArray)
				{
					JSONArray profiles = (JSONArray)profileObject;
					SetProfilesInPresistanceStore(profiles, context);
					Log.i("GetMyProfiles ","More than one profile ");
				}
				else
				{
					JSONObject profile = (JSONObject)profileObject;
					SetProfileInPresistanceStore(profile, context);
					Log.i("GetMyProfiles"," One Profile ");
					
				}
			}
			catch(Exception ex)
			{
				
			}
			return true;
		}
		
		private void SetProfilesInPresistanceStore(JSONArray profiles, Context context)
		{
			Log.i("SetProfilesInPresistanceStore", profiles.toString());

			JSONObject profile;
			
			try
			{
				// At most the first two entries are stored, one per image slot; with three
				// profiles only indices 0 and 1 are written. The catch sits outside the loop, so a
				// bad first entry also skips the second.
				for (int i = 0; (i < profiles.length()) && ( i<2 ); ++i) 
				{	
					profile = (JSONObject) profiles.get(i);
					SetProfileInPresistanceStore(profile, context);		
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		private void SetProfileInPresistanceStore(JSONObject profile , Context context) throws JSONException
		{
			
			Log.i("SetProfileInPresistanceStore", profile.toString());

			ProfilePresistanceStore presistanceStore=new ProfilePresistanceStore(context);
					// A profile with no id is ignored completely.
					if(!profile.isNull("id"))
					{			
						long profileId = profile.getLong("id");
						int imageNumber=0; //default is main profile 
						// Id -1 marks the main profile and goes to slot 0; any other id goes to
						// slot 1 and records that a second profile exists. Two helper profiles
						// would both write slot 1.
						if(profileId==-1)
						{
							imageNumber=0; //main profile 
						}
						else
						{	
							imageNumber=1; //Helper profile
							presistanceStore.hasTwoProfile(true); 		
						}
						presistanceStore.setProfileId(profileId, imageNumber);
						// Missing permissions default to 1.
						int profilePhoto = (profile.isNull("picturePermission"))?1: profile.getInt("picturePermission");
						presistanceStore.setProfilePhoto(profilePhoto, imageNumber);
						int privacyStatus = (profile.isNull("statusPermission"))?1: profile.getInt("statusPermission");
						presistanceStore.setPrivacyStatus(privacyStatus, imageNumber);
						// Missing lastSeenEnabled gives 2; otherwise 0 stays 0, 2 stays 2 and any
						// other value becomes 1, so 5 is stored as 1.
						byte lastSeenStatus = (profile.isNull("lastSeenEnabled"))? 2: profile.getInt("lastSeenEnabled") == 0 ? (byte) 0:
															profile.getInt("lastSeenEnabled") == 2? (byte) 2:(byte)1;
						
						presistanceStore.setLastSeen(lastSeenStatus, imageNumber);						
						String profileName = (profile.isNull("name"))? "" : profile.getString("name");
						presistanceStore.setProfileName(profileName, imageNumber);
						String profileStatus = (profile.isNull("status"))? "" : profile.getString("status");
						presistanceStore.setProfileStatus(profileStatus, imageNumber);
						// Missing picture URL and token are stored as null rather than empty,
						// which is what the download check below tests.
						String profileServerUrl = (profile.isNull("pictureUri"))? null: profile.getString("pictureUri");
						presistanceStore.setProfileServerUrl(profileServerUrl, imageNumber);
						String profilePicToken = (profile.isNull("pictureToken"))? null: profile.getString("pictureToken");
						presistanceStore.setProfilePicToken(profilePicToken, imageNumber);
						long profilePicVersion = (profile.isNull("pictureVersion"))? 0 : profile.getLong("pictureVersion");
						presistanceStore.setProfilePicVersion(profilePicVersion, imageNumber);
						
						try
						{
							if(profileServerUrl!=null && profilePicToken!=null)
							{
								// The picture is fetched only when both URL and token exist, using
								// the stored international phone number.
								byte[] pictureBytes = ChatWebServiceClient.UserProfileInfoWithPicture.downloadPicture(context,
										profileServerUrl, profilePicToken, new PresistanceStore(context).getInternationalPhoneNumber());
								ContextWrapper cw = new ContextWrapper(context);
								File directory = cw.getDir(CreateProfileActivity.imageDir, Context.MODE_PRIVATE);
							
								// Slot 0 writes profileImage1.bmp and slot 1 writes
								// profileImage2.bmp in the app's private image directory.
								if(imageNumber==0)
								{
									ProfileImageUtil.saveImageToStorage(pictureBytes, directory,"profileImage1.bmp");
								}
								else
								{
									ProfileImageUtil.saveImageToStorage(pictureBytes, directory,"profileImage2.bmp");
								}
								
							}
						}
						catch(Exception ex)
						{
							
						}
				}		
		}
		
//********************* UI Related Code ********************************************************	
	
	void LaunchProfile()
	{
		Intent CreateProfile = new Intent(_context, CreateProfileActivity.class);
		// CLEAR_TASK together with NEW_TASK makes CreateProfileActivity the root of a fresh task,
		// so Back cannot return to setup.
		CreateProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		_context.startActivity(CreateProfile);
		((Activity) _context).finish();
	}
	
	public static void addAccount(Context context)
    {
        AccountManager accountManager = (AccountManager) AccountManager.get(context);
        Account account = new GenericAccountService().GetAccount(context);
        // The account is added with a fixed password string and no user data.
        accountManager.addAccountExplicitly(account, "Password", null);
        
        // Contacts sync is enabled for the account: marked syncable, any pending sync cancelled,
        // then automatic sync turned on.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
    }
	
	private void DisplaySetupFailureDialog() 
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	    builder.setMessage(_context.getResources().getString(R.string.setup_failed)); 
	    // Not cancellable; its one button only closes the dialog and leaves the activity open.
	    builder.setCancelable(false);
	    builder.setTitle(_context.getResources().getString(R.string.setup_title));
	    builder.setNegativeButton(_context.getResources().getString(R.string.cancel), 
		new DialogInterface.OnClickListener() 
		        {
		        	public void onClick(DialogInterface dialog, int which) 
		        	{
		                // Cancel the dialog
		                dialog.cancel();
		               
		            }
		        }
	        );
	    builder.show();
	}
	
	//************************* End UI Related Code ********************************************************	
}
