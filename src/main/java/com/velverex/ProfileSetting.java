/*
 * Shows the user's one or two chat profiles as swipeable tabs and lets each profile's picture,
 * name, status and privacy choices be changed. The activity builds a static pager adapter whose
 * page count comes from the profile store's two-profile flag, and each page is a ProfileFragment
 * for index 0 or 1. A fragment reads its name, status and picture from the profile store and the
 * app's private image folder. Its edits go to the server through CreateProfileRequest on
 * background tasks. Only after a non-null reply does it write the result back to the store and the
 * screen. Creating a second profile sets the two-profile flag and refreshes the adapter, so a
 * second tab appears.
 */
package com.velverex;

import anas.chat.client.ChatWebServiceClient.UserProfileInfo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.ChooseAppToGetImageDialog;
import com.brarobex.CreateProfileActivity;
import com.brarobex.chat.ChangeNameActivity;
import com.model.CachedContactsBean;
import com.velverex.profile.AssignProfileToContact;
import com.velverex.profile.ProfilePresistanceStore;
import com.velverex.profile.StatusActivity;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.CreateProfileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Hosts the profile tabs and also keeps a user status in the default shared preferences, edited
 * through a small dialog.
 */
@SuppressWarnings("deprecation")
public class  ProfileSetting extends AppCompatActivity implements View.OnClickListener

{

	Button EditProfileImageBTN, EditProfileStatusBTN;
	/**
	 * Set nowhere in the activity itself; the fragment keeps its own flag with the same name.
	 */
	private boolean hasImage = false;

	/**
	 * Default shared-preference key for the saved profile picture string written by
	 * SetProfileImagePrefernce.
	 */
	private final String KEY_PREF_PROFILE_IMAGE = "profile_image";
	/**
	 * Default shared-preference key for the status text that the status dialog reads and writes.
	 */
	private final String KEY_PREF_PROFILE_STATUS = "user_status";
	private CachedContactsBean currentUserBean;

	private static final int PICK_FROM_FILE = 3;

	/**
	 * Request code for ChangeNameActivity; the fragment's onActivityResult matches it as case 0.
	 */
	public static final int CHANGE_PROFILE_NAME = 0;

	/**
	 * Request code for StatusActivity; when it returns OK, the fragment reloads the status text
	 * from the store.
	 */
	public static final int CHANGE_PROFILE_STATUS = 6;

	/**
	 * Action code passed to createOrUpdateProfile so that, after the server accepts the change,
	 * the new last-seen choice is saved locally.
	 */
	public static final int PRIVACY_PROFILE_LASTSEEN = 10;

	/**
	 * Action code for the picture-visibility choice, handled the same way as the last-seen one.
	 */
	public static final int PRIVACY_PROFILE_PHOTO = 11;

	/**
	 * Action code for the status-visibility choice.
	 */
	public static final int PRIVACY_PROFILE_STATUS = 12;


    /**
     * Action code for a name change; on success it also updates the name shown on the page.
     */
    public static final int PROFILE_NAME_UPDATE = 13;


	// This is the Adapter being used to display the page's content.
	static AppSectionsPagerAdapter mAppSectionsPagerAdapter;

	// The {@link ViewPager} that will display the object collection.
	ViewPager mViewPager;



	/**
	 * Sets up the window, the action bar and the pager, then shows the demo dialog unless the
	 * profile store records it as skipped.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)

	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.profile_settings_activity);
		// The status-bar color can only be set from Lollipop on; the translucent flag is cleared
		// so the colored bar is actually drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		// Locks the screen to portrait, so rotation does not recreate the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Show the Up button in the action bar.

		setupActionBar ();
		// Create the adapter that will return a fragment for each profile.
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter (getSupportFragmentManager (),this);

		// Set up the ViewPager, attaching the adapter and setting up a listener
		// for when the
		// user swipes between sections.
		mViewPager = (ViewPager) findViewById (R.id.pager);
        // The tab layout takes its tab count and titles from the adapter once setupWithViewPager
        // runs below.
        TabLayout tabLayout = (TabLayout) findViewById (R.id.tab_layout);
		mViewPager.setAdapter (mAppSectionsPagerAdapter);
		mViewPager
				.addOnPageChangeListener (new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected (int position) {
						mViewPager.setCurrentItem (position);
					}
				});

		// Add a tab for each profile

            tabLayout.setupWithViewPager(mViewPager);


        // The demo dialog opens only while the store says it has not been skipped.
        if( !new ProfilePresistanceStore(this).isDemoDialogSkiped()) {

            new ProfileDemoDialog(this);

        }
	}

	/**
	 * Clears the static adapter only if it still belongs to this activity, so a newer instance
	 * that already replaced it keeps its own adapter.
	 */
	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();
		if (mAppSectionsPagerAdapter != null && mAppSectionsPagerAdapter.context == this)
			mAppSectionsPagerAdapter = null;
	}

	/**
	 * The Up button in the action bar simply closes this screen; other items pass on to the
	 * default handling and to the fragments.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)

	{
		switch (item.getItemId ()) {
			case android.R.id.home:
				finish ();
				return true;
		}
		return super.onOptionsItemSelected (item);
	}


	@TargetApi (Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar ()

	{
		// The action-bar calls below run only from Honeycomb on; older devices keep the default
		// bar.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
			getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));

			// Show the Up button in the action bar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			getSupportActionBar().setTitle(R.string.pref_header_Profile);
		}
	}

	/**
	 * Saves the picture string under the profile_image key; commit writes it synchronously before
	 * returning.
	 */
	private void SetProfileImagePrefernce (String image)

	{

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences (this);
		SharedPreferences.Editor editor = sharedPreferences.edit ();
		editor.putString (KEY_PREF_PROFILE_IMAGE, image);
		editor.commit ();

	}

	/**
	 * Saves the status text under the user_status key with a synchronous commit.
	 */
	private void SetProfileUserStatusPrefernce (String userstaus)

	{

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences (this);
		SharedPreferences.Editor editor = sharedPreferences.edit ();
		editor.putString (KEY_PREF_PROFILE_STATUS, userstaus);
		editor.commit ();

	}

	/**
	 * Request code for the gallery pick started from the activity's edit-image button.
	 */
	private final int RESULT_LOAD_IMAGE = 100;

	/**
	 * Builds a dialog with an edit field prefilled with the saved status, or empty if none is
	 * saved. OK closes the dialog and then saves the field's text; Cancel only closes it.
	 */
	private void DisplayDialogForEditStatus ()

	{

		final Dialog ChangeUserStatusDialog = new Dialog (ProfileSetting.this);

		ChangeUserStatusDialog.setContentView (R.layout.dialog_change_user_status);
		ChangeUserStatusDialog.setTitle (ProfileSetting.this.getString (R.string.ChangeStatus));

		final EditText UserStatusET = (EditText) ChangeUserStatusDialog
				.findViewById (R.id.ProfileSettingUserStatusET);

		Button OkBTN = (Button) ChangeUserStatusDialog
				.findViewById (R.id.OkDialogChangeUserStatusBTN);

		Button CancelBTN = (Button) ChangeUserStatusDialog
				.findViewById (R.id.CancelDialogChangeUserStatusBTN);

		// Reads the current status so the user edits the existing text instead of starting from
		// blank.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences (this);
		String userStatus = sharedPreferences.getString (KEY_PREF_PROFILE_STATUS,
				"");
		UserStatusET.setText (userStatus);

		OkBTN.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v)
			{
				ChangeUserStatusDialog.dismiss();
				SetProfileUserStatusPrefernce (UserStatusET.getText ().toString ());
			}
		});

		CancelBTN.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick (View arg0)
			{
				ChangeUserStatusDialog.dismiss ();

			}
		});

		ChangeUserStatusDialog.show ();

	}

	/**
	 * Routes the activity's two edit buttons: the image button opens the system image picker, and
	 * the status button opens the status dialog.
	 */
	@Override
	public void onClick (View v)
	{
		switch (v.getId ()) {
			case R.id.ProfileSettingEditImageBTN:

				Intent intent = new Intent (Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult (intent, RESULT_LOAD_IMAGE);

				break;

			case R.id.ProfileSettingEditStatusBTN:

				DisplayDialogForEditStatus ();
				break;
		}

	}

	/**
	 * Copies one file to another inside the app's private profile-image folder, using names
	 * relative to that folder. For example, tmpProfileImage1.bmp becomes profileImage1.bmp. Any
	 * failure is printed and swallowed, so callers get no sign that the copy did not happen.
	 */
	static public void Copy (String oldPath, String newPath, Context context)

	{
		try {
			File dir = new ContextWrapper(context).getDir (CreateProfileActivity.imageDir,
					Context.MODE_PRIVATE);

			File currentFile = new File (dir, oldPath);
			File backupFile = new File (dir, newPath);
			FileInputStream in = null;
			FileOutputStream out = null;
			try {

				in = new FileInputStream (currentFile);
				out = new FileOutputStream (backupFile);

				// The file is copied in 1024-byte chunks; a 2500-byte file takes reads of 1024,
				// 1024 and 452 bytes, then read returns -1 and the loop stops.
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read (buffer)) > 0) {
					out.write (buffer, 0, read);
				}

			}
			catch (Exception e) {
				e.printStackTrace ();

			}
			finally {

				// Both streams are closed separately, after null checks, so that a failure while
				// opening one still lets the other be closed; errors while closing are ignored.
				try {
					if (in != null)
						in.close ();
					if (out != null)
						out.close ();

				}
				catch (Exception e) {

				}

			}

		}
		catch (Exception e) {
			e.printStackTrace ();
		}

	}

    /**
	 * A fragment showing one profile and its settings.
	 */
	public static class ProfileFragment extends Fragment implements View.OnClickListener {
		/**
		 * The fragment argument holding the profile index.
		 */
		public static final String ARG_PROFILE = "profile";
		/**
		 * Shows the profile's status; onActivityResult refreshes it after StatusActivity returns.
		 */
		TextView ProfileStatusTV;
		private ImageButton editProfileName;
		private ImageButton editStatus;
		private PresistanceStore presistanceStore;
		private SharedPresistanceStore sharedPresistanceStore;
		private String imageDir;
		ProgressDialog connectToServerProgressDialog = null;
		/**
		 * Index of this page's profile, 0 for the default profile and 1 for the second one, taken
		 * from the fragment arguments.
		 */
		private int profileId ;
		ImageView profileImage;
		private TextView textContactName ;
		/**
		 * The app's private image folder; every load, delete and crop target for this profile's
		 * pictures is resolved inside it.
		 */
		private File selectedImagePath;
		/**
		 * Name of the stored profile picture for this index; the original-size copy uses the name
		 * in the next field.
		 */
		private String profileImagename;
		private String originalProfileImagename;
		private ProfilePresistanceStore profPersistanceStore;
		private ProgressBar progressbar;
		private Menu menu;
		Dialog dialog;
		/**
		 * A single bean reused for every name and privacy change on this page, so values set by
		 * earlier changes stay on it when later ones are sent.
		 */
		private UserProfileInfo profile ;
		boolean hasImage = false;
		private static final int CROP_FROM_CAMERA = 2;
		/**
		 * On API 23 and up, path of the local copy made from the picked image, so it can be
		 * cropped from a file and deleted afterwards.
		 */
		private String imagefilePathSDK_23;
		private static final int PICK_FROM_FILE = 3;
		private static final int PICK_FROM_CAMERA = 1;
		/**
		 * Static, so the last picked or captured URI is shared by both profile pages and kept for
		 * as long as the class is loaded.
		 */
		private static Uri mImageCaptureUri;

		/**
		 * Needs the ARG_PROFILE argument set by the pager adapter; init loads this profile's data
		 * into the inflated view before it is returned.
		 */
		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
		{


			presistanceStore = new PresistanceStore (getActivity ());
			sharedPresistanceStore = new SharedPresistanceStore (getActivity ());
			View v = inflater.inflate (R.layout.create_update_profile, container, false);
			Bundle args = getArguments ();
			profile = new UserProfileInfo();
			profileId = args.getInt(ARG_PROFILE);
			init (v,profileId);
			setHasOptionsMenu(true);
			getActivity().invalidateOptionsMenu();
			// Starts with an empty dialog so the field is never null; showDialog replaces it with
			// the privacy chooser it builds.
			dialog = new Dialog(getActivity ());
			return v;
		}

		/**
		 * Opens the image-source chooser, telling it whether a picture is shown now; the result
		 * comes back to onActivityResult as PICK_FROM_FILE.
		 */
		public void DisplayProfileImage ()

		{

            Intent intent = new Intent( getActivity (), ChooseAppToGetImageDialog.class);
            intent.putExtra( "HAS_IMAGE", hasImage );
            startActivityForResult( intent, PICK_FROM_FILE );
		}


		/**
		 * With one profile, the assign-contacts item is removed and only add-profile stays. With
		 * two profiles, add-profile is removed, and the default page (index 0) also loses
		 * assign-contacts, so only the second page offers it.
		 */
		@Override
		public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.profile_settings_add, menu);
			this.menu = menu;
			if(!profPersistanceStore.isHasTwoProfile()) {
				if(menu != null)
					menu.removeItem(R.id.action_add_assign_profile);
			}
			else if(menu != null){
				menu.removeItem(R.id.action_add_profile);
				if(profileId == 0)
					menu.removeItem(R.id.action_add_assign_profile);
			}
			super.onCreateOptionsMenu(menu, inflater);
		}

		/**
		 * Each privacy item opens the chooser with the choice stored for this profile index
		 * preselected, and tags it with the matching action code.
		 */
		@Override
		public boolean onOptionsItemSelected (MenuItem item)
		{
			switch (item.getItemId ()) {
				case R.id.action_add_profile:
					createProfileWithName ();
					break;
                case R.id.action_add_assign_profile:
                    launchBlockedContactDialog ();
                    break;
                case R.id.menuLastSeen:
                    showDialog (R.id.menuLastSeen,profPersistanceStore.getLastSeen(profileId),PRIVACY_PROFILE_LASTSEEN);
                    break;

                case R.id.menuProfileTitle:
					showDialog (R.id.menuProfileTitle,profPersistanceStore.getProfilePhoto(profileId),
							PRIVACY_PROFILE_PHOTO);

                    break;
				case R.id.menuStatus:
                    showDialog (R.id.menuStatus,profPersistanceStore.getPrivacyStatus(profileId),PRIVACY_PROFILE_STATUS);

                    break;

			}

			return super.onOptionsItemSelected (item);

		}

		/**
		 * Asks for a name in a plain edit field and passes the typed text, even if empty, to
		 * CreateProfile.
		 */
		private void createProfileWithName ()
		{
			final EditText etProfileName = new EditText (getActivity ());
			new AlertDialog.Builder (getActivity ()).setTitle (getString (R.string.profile_name))
					.setView (etProfileName)
					.setPositiveButton (getString (R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick (DialogInterface dialog, int whichButton)
								{
									CreateProfile (etProfileName.getText ().toString ());
								}
							})
					.setNegativeButton (getString (R.string.Cancel), new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int whichButton)
						{
							dialog.dismiss ();
						}
					}).show ();
		}

        /**
         * Shows the privacy titles as a single-choice list with the stored index checked. The
         * index picked is both what is sent to the server and what is saved, so the array order
         * must match the stored values. The menu must already be created, since the title comes
         * from the menu item.
         */
        private void showDialog (final int title,int key,final int parts) {
            final String [] itemsValues = getResources().getStringArray( R.array.pref_privacy_titles);
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(menu.findItem(title).getTitle());
            b.setSingleChoiceItems (itemsValues, key,
                    new DialogInterface.OnClickListener()

                                           {
						public void onClick(DialogInterface dialogInterface, int which)
                                               {
                                                   // Each branch gets the server id for this profile
                                                   // index, puts the picked index into the matching
                                                   // field of the shared bean, and sends it with the
                                                   // action code that tells createOrUpdateProfile which
                                                   // store field to update.
                                                   if(parts == PRIVACY_PROFILE_LASTSEEN) {
                                                       profile.setId(profPersistanceStore
                                                               .getProfileId(profileId));
														profile.setLastSeenEnabled((byte) which);
                                                       createOrUpdateProfile(profile, getActivity(), presistanceStore, profPersistanceStore,profileId, null,
                                                               PRIVACY_PROFILE_LASTSEEN);
                                                   }else if(parts == PRIVACY_PROFILE_PHOTO) {
                                                       profile.setId(profPersistanceStore
                                                               .getProfileId(profileId));
                                                       profile.setPicturePermission(which);
                                                       createOrUpdateProfile(profile, getActivity(), presistanceStore, profPersistanceStore,profileId, null,
                                                               PRIVACY_PROFILE_PHOTO);
                                                   }

                                                else if(parts == PRIVACY_PROFILE_STATUS) {
														profile.setId(profPersistanceStore
																.getProfileId(profileId));
														profile.setStatusPermission(which);
														createOrUpdateProfile(profile, getActivity(), presistanceStore, profPersistanceStore,profileId, null,
																PRIVACY_PROFILE_STATUS);
                                                    }

                                                // Works because the field was set to this same
                                                // dialog below before it was shown, so picking an
                                                // item closes the chooser.
                                                if (dialog.isShowing())
                                               dialog.dismiss();


						}});

            dialog = b.create();
            dialog.show();
        }

			/**
			 * Opens the contact picker for assigning contacts to a profile, with a selection range
			 * of 0 to 1000000 contacts and the BlockedQuery flag set.
			 */
			public void launchBlockedContactDialog () {

                Intent blockedContactDialogIntent = new Intent( getActivity (),
                        AssignProfileToContact.class );

                blockedContactDialogIntent.putExtra( "minimumNuFmberOfSelectedContact",
                        0 );
                blockedContactDialogIntent.putExtra( "BlockedQuery", true );

                blockedContactDialogIntent.putExtra( "maximumNumberOfSelectedContacts",
                        1000000 );
                startActivity( blockedContactDialogIntent );
         }

        /**
         * Cancelled or failed results are ignored. The image path runs PICK_FROM_FILE, then
         * CROP_FROM_CAMERA, then updateProfileImage, while name and status results update the
         * store or the view directly.
         */
        @Override
        public void onActivityResult( int requestCode, int resultCode, Intent data )
        {
            Bundle extras2;
            if ( resultCode != RESULT_OK ) return;

            switch ( requestCode ){
                case 0:// Profile name changed
                    // The new name comes back under the same groupName key that ChangeProfileName
                    // sent; it is converted with getUTF8 before being sent to the server.
                    if ( ( extras2 = data.getExtras() ) != null ) {
                        profile.setId(profPersistanceStore.getProfileId(profileId));
                        String profileName = ApplicationStatics.getUTF8(extras2.getString( "groupName" ));
                        profile.setName(profileName);
                        createOrUpdateProfile(profile, getActivity(), presistanceStore, profPersistanceStore,profileId, null,
                                PROFILE_NAME_UPDATE);

                    }
                    break;

                case PICK_FROM_CAMERA:
                    mImageCaptureUri = data.getData();
                    doCrop(mImageCaptureUri);

                    break;

                case CROP_FROM_CAMERA:

                    // The crop step wrote the cropped image as tmpProfileImage1.bmp in the image
                    // folder; a null result makes updateProfileImage stop at once.
                    byte[] photo = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, "tmpProfileImage1.bmp");

                    File tmpFile = null;
                    // From API 23 on, the picked image was copied to a file path first, so that
                    // copy is the one deleted; on older versions the picked URI's path is used,
                    // unless it was the user's own picture. A copy made before the screen was
                    // recreated is not known here and stays.
                    if ( Build.VERSION.SDK_INT >= 23 ) {
                        if (imagefilePathSDK_23 != null)
                            tmpFile = new File(imagefilePathSDK_23);
                    } else if (mImageCaptureUri != null)
                        tmpFile = new File( mImageCaptureUri.getPath() );
					if (tmpFile != null && tmpFile.exists())
						tmpFile.delete();

                    updateProfileImage(photo,getActivity());
                    break;

                case PICK_FROM_FILE:
                    // An OK result with no URI is handled by the delete branch below, which
                    // removes the current picture.
                    mImageCaptureUri = data.getData();
                    if( mImageCaptureUri != null ) {

                        if (Build.VERSION.SDK_INT >= 23) {

                            // On API 23 and up, the picked content is first copied to a file under
                            // the path from MessageParser, then the crop is started on that file's
                            // URI.
                            String path = MessageParser.getSentPath(4);
                            String filename = MessageParser.getFilename(4);

                            imagefilePathSDK_23 = path + filename;

                            ProfileImageUtil.getFileUriFromContentUriForImage(getActivity(), mImageCaptureUri, imagefilePathSDK_23);

                            // When the chooser reports a camera shot, the camera entry is deleted
                            // from the content provider once it has been copied.
                            if (data.getBooleanExtra("FromCamera", false)) // delete image
                                getActivity().getContentResolver().delete(mImageCaptureUri, null, null);

                            doCrop( Uri.fromFile(new File(imagefilePathSDK_23)));
                        } else {
                            doCrop(mImageCaptureUri);
                            // Before API 23, the URI is kept only for camera shots, so the
                            // crop-result branch deletes the camera file but never a picture that
                            // was picked from the gallery.
                            if (!data.getBooleanExtra("FromCamera", false))
                                mImageCaptureUri = null;
                        }
                        break;
                    }
                    // Reached only when no URI came back, which clears the picture on the server
                    // and locally.
                    DeleteProfileImage (null,getActivity());
                    break;
                case ProfileSetting.CHANGE_PROFILE_STATUS:
					ProfileStatusTV.setText(profPersistanceStore.getProfileStatus(profileId));

					break;


            }

        }

        /**
         * Passes this page's profile index so the status screen edits the right profile; the
         * result returns as CHANGE_PROFILE_STATUS.
         */
        public void LaunchStatusActivity ()

		{

			Intent intent = new Intent (getActivity (), StatusActivity.class);
			intent.putExtra ("profileId", profileId);
			startActivityForResult (intent, ProfileSetting.CHANGE_PROFILE_STATUS);

		}

        /**
         * Sends the current name under groupName and waits for the edited name under the same key.
         */
        public void ChangeProfileName ()

        {

            Intent intent = new Intent( getActivity (), ChangeNameActivity.class );
			intent.putExtra ("groupName", profPersistanceStore.getProfileName(profileId));
            startActivityForResult( intent, ProfileSetting.CHANGE_PROFILE_NAME );

        }

		/**
		 * Any non-zero id uses the second profile's file names; both branches use the same folder.
		 * The view lookups and listeners must be set before initPrefernceData, which fills them
		 * in.
		 */
		public void init (View v, int profileID)
		{
			if (profileID == 0) {//default profile
				imageDir = CreateProfileActivity.imageDir;
				profileImagename = "profileImage1.bmp";
				originalProfileImagename = "originalProfileImage1.bmp";
			}
			else {
				imageDir = CreateProfileActivity.imageDir;
				profileImagename = "profileImage2.bmp";
				originalProfileImagename = "originalProfileImage2.bmp";
			}

			profPersistanceStore = new ProfilePresistanceStore (getActivity ());

			selectedImagePath = new ContextWrapper (getActivity ().getApplicationContext ()).getDir (imageDir,
					Context.MODE_PRIVATE);

			profileImage = (ImageView) v.findViewById (R.id.profileImage1);
			ProfileStatusTV = (TextView) v.findViewById (R.id.profileStatus1);
			textContactName = (TextView) v.findViewById (R.id.textContactName1);
			editProfileName = (ImageButton) v.findViewById (R.id.editProfileName);
			editProfileName.setOnClickListener (this);
			editStatus = (ImageButton) v.findViewById (R.id.editStatus);
			editStatus.setOnClickListener (this);
			profileImage.setOnClickListener(this);
			progressbar = (ProgressBar) v.findViewById (R.id.progressbar);
			progressbar.setVisibility (View.GONE);
			initPrefernceData (profileID);
		}

		/**
		 * Prefers the original-size picture and falls back to the smaller one; hasImage records
		 * whether either exists, and this is what DisplayProfileImage passes on.
		 */
		private void initPrefernceData (int profileId)

		{

			byte[] photo = ProfileImageUtil.loadImageFromStorageAsByteArray (selectedImagePath,
					originalProfileImagename);
			if (photo == null)
				photo = ProfileImageUtil.loadImageFromStorageAsByteArray (selectedImagePath,
						profileImagename);

			if (photo != null)
				hasImage = true;
			else
				hasImage = false;

			// The cast requires the picture view to sit inside a RelativeLayout in
			// create_update_profile.
			android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) profileImage
					.getLayoutParams();

			// Make the profile image square, as tall as the screen is wide
			DisplayMetrics outMetrics = new DisplayMetrics ();
			getActivity ().getWindowManager ().getDefaultDisplay ().getMetrics (outMetrics);
			float widthLcd = outMetrics.widthPixels;
			// On a 1080-pixel-wide screen the picture becomes 1080 pixels tall, filling the full
			// width as a square.
			params.height = (int) widthLcd;
			profileImage.setLayoutParams (params);
			profileImage.requestLayout ();

			SetProfileImage (photo,getActivity());
			textContactName.setText (profPersistanceStore.getProfileName(profileId));
			ProfileStatusTV.setText (profPersistanceStore.getProfileStatus(profileId));
		}


		/**
		 * Asks ProfileImageUtil for a crop intent that writes the two temporary bitmaps into the
		 * image folder; when it returns null, no crop starts and the image flow ends here.
		 */
		private void doCrop (Uri mImageCaptureUri)
		{

			Intent intent1 = ProfileImageUtil.doCrop (getActivity (),
					mImageCaptureUri, CROP_FROM_CAMERA, imageDir,
					"tmpProfileImage1.bmp", "tmpOriginalProfileImage1.bmp",56,56);

			if (intent1 != null)
				startActivityForResult (intent1, CROP_FROM_CAMERA);

		}

		/**
		 * Uploads a cropped picture in the background. The old picture is first cleared on the
		 * server and locally, then the new bytes are sent with the stored picture URL and token,
		 * if both are non-empty. After a non-null reply, the temporary files are copied onto this
		 * profile's file names and the new picture is shown.
		 */
		private void updateProfileImage (final byte[] photo,final Context context)
		{
			progressbar.setVisibility (View.VISIBLE);
			if (photo == null) {
				progressbar.setVisibility(View.GONE);
				return;
			}

			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground (Void... arg0)

				{

					// This synchronous request also deletes both local image files and clears the
					// stored token and URL before the upload is built.
					SendDeleteProfileRequest(null);
					UserProfileInfo userBean =  new UserProfileInfo();
					userBean.setId(profPersistanceStore.getProfileId(profileId));

					String serverUrl = profPersistanceStore.getProfileServerUrl(profileId);
					String pictureToken = profPersistanceStore.getProfilePicToken(profileId);

					if(pictureToken == null || pictureToken.length() == 0 || serverUrl == null ||serverUrl.length() == 0){
						userBean.setPictureUri(null);
						userBean.setPictureToken( null );
					}

					else{
						userBean.setPictureUri(serverUrl);
						userBean.setPictureToken(pictureToken);
					}
					userBean.setName(ApplicationStatics.getUTF8(profPersistanceStore.getProfileName(profileId)));
					userBean.setId(profPersistanceStore.getProfileId(profileId));

					UserProfileInfo returnedbBean = CreateProfileRequest.CreateProfile (userBean, photo,
							sharedPresistanceStore.getSessionId (),
							presistanceStore.getInternationalPhoneNumber (), getActivity(),false);

					if (returnedbBean == null)
						return "ERROR";
					else {
					    // Only the fields the server returned are stored, so a field that comes
					    // back null leaves the stored value unchanged.
					    if( returnedbBean.getId() != null )
                            profPersistanceStore.setProfileId(returnedbBean.getId(), profileId);

						if(returnedbBean.getPictureToken() != null)
							profPersistanceStore.setProfilePicToken(returnedbBean.getPictureToken(), profileId);
						if(returnedbBean.getPictureUri()!=null)
							profPersistanceStore.setProfileServerUrl(returnedbBean.getPictureUri(), profileId);
						if(returnedbBean.getPictureVersion() != null)
							profPersistanceStore.setProfilePicVersion(returnedbBean.getPictureVersion(), profileId);



					}

					return "OK";
				}

				@Override
				protected void onPostExecute (String result)
				{

					// The failure toast is skipped when the fragment is no longer attached, since
					// getActivity would be null then.
					if (result.equalsIgnoreCase ("ERROR") ){
                        if(getActivity() != null)
						Toast.makeText (getActivity(),
								getResources().getString (R.string.failed_to_update_profile_image), Toast.LENGTH_SHORT)
								.show ();

					}else {
						// The temporary crop outputs become this profile's stored files, so the
						// next initPrefernceData loads the new picture.
						Copy ("tmpOriginalProfileImage1.bmp",
								originalProfileImagename,context);

						Copy ("tmpProfileImage1.bmp",
								profileImagename,context);
		                  hasImage = true;

						byte[] photo = ProfileImageUtil
								.loadImageFromStorageAsByteArray(selectedImagePath,
										originalProfileImagename);

						SetProfileImage (photo,context);

					}
					if(getActivity() != null && progressbar!=null)
					progressbar.setVisibility (View.GONE);

				}
			};

			asyncTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);

		}
		/**
		 * Runs on a background thread (both callers use doInBackground) and sends the profile with
		 * an empty picture URI and token. A null reply returns ERROR and changes nothing locally.
		 * Otherwise both local image files are deleted and the stored token and URL are cleared.
		 */
		private String SendDeleteProfileRequest(byte[] photo){

			UserProfileInfo userBean =  new UserProfileInfo();
			userBean.setId(profPersistanceStore.getProfileId(profileId));
			userBean.setPictureUri("");
			userBean.setPictureToken("");
			userBean.setName(profPersistanceStore.getProfileName(profileId));
			userBean.setId(profPersistanceStore.getProfileId(profileId));
			UserProfileInfo returnedbBean =  CreateProfileRequest.CreateProfile(
					userBean, photo,
					sharedPresistanceStore.getSessionId(),
					presistanceStore.getInternationalPhoneNumber(),
					getActivity(),false);
			if(returnedbBean == null)
				return "ERROR";

			ProfileImageUtil.deleteProfileImage (selectedImagePath,profileImagename);
			ProfileImageUtil.deleteProfileImage (selectedImagePath,originalProfileImagename);
			profPersistanceStore.setProfilePicToken(null, profileId);
			profPersistanceStore.setProfileServerUrl(null, profileId);
			hasImage=false;
			return "OK";
		}

		/**
		 * Clears the picture off the main thread; on success the placeholder is shown, and the
		 * progress bar is hidden in both cases.
		 */
		private void DeleteProfileImage (final byte[] photo, Context context)
		{
			progressbar.setVisibility(View.VISIBLE);
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground (Void... arg0)

				{
					return  SendDeleteProfileRequest(photo);

				}

				@Override
				protected void onPostExecute (String result)
				{
					if (result.equalsIgnoreCase ("ERROR")) {
						if (getActivity() != null)
							Toast.makeText (getActivity(),
									getResources().getString (R.string.failed_to_update_profile_image), Toast.LENGTH_SHORT)
									.show ();
					} else {
					profileImage.setImageResource(R.drawable.user_placeholder);
					profileImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
							R.drawable.user_placeholder));
					}

					progressbar.setVisibility (View.GONE);

				}
			};

			asyncTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);

		}
		/**
		 * Null bytes show the placeholder drawable; otherwise ProfileImageUtil draws the bytes
		 * into the view with the given size values.
		 */
		void SetProfileImage (byte[] photo, Context context)

		{

			if (photo != null)
				ProfileImageUtil.setIcon (getActivity(), profileImage, photo, 96,
						96, 0, 0);
			else
				profileImage.setImageDrawable (getResources().getDrawable(R.drawable.user_placeholder));

		}

        /**
         * Builds a new, non-default profile with the default status, the user's phone number and
         * preset privacy values from PrivacySetting, then sends it to the server with a blocking
         * progress dialog shown.
         */
        private void CreateProfile (final String profileName)

        {
			final UserProfileInfo newProfile =  new UserProfileInfo();
			newProfile.setStatus(getString(R.string.default_status));
			newProfile.setName(profileName);
			newProfile.setSetAsDefault( false );
			newProfile.setNewProfile();
			newProfile.setPhoneNumber(presistanceStore.getInternationalPhoneNumber());
			newProfile.setStatusPermission(Integer.parseInt(PrivacySetting.ANAS_FRINED));
			newProfile.setLastSeenEnabled((byte) Integer.parseInt( PrivacySetting.NO_ONE ));
			newProfile.setPicturePermission(Integer.parseInt(PrivacySetting.ANAS_FRINED));


            connectToServerProgressDialog = ProgressDialog.show (getActivity(),
                    getResources().getString(R.string.please_wait), getResources().getString(R.string.connecting), true);
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground (Void... arg0)

                {
					// The returned bean is kept locally; a null reply means the profile was not
					// created.
					UserProfileInfo profile = CreateProfileRequest.CreateProfile (newProfile, null,
                            sharedPresistanceStore.getSessionId(),
                            presistanceStore.getInternationalPhoneNumber(), getActivity(),true);

                    // A null reply leaves the store untouched. Otherwise the results are written
                    // under index 1, so a new profile always becomes the second profile.
                    if(profile == null)
                        return "ERROR";
					profPersistanceStore.setProfileName(profile.getName(), 1);
                    if(profile.getId()!=null)
					profPersistanceStore.setProfileId(profile.getId(), 1);//setting id by default for profile 1
					Log.i("********************", profile.getId()+" "+profileId);
					if(profile.getPictureToken()!=null)
					profPersistanceStore.setProfilePicToken(profile.getPictureToken(),1);
					if(profile.getPictureUri()!=null)
					profPersistanceStore.setProfileServerUrl(profile.getPictureUri(),1);
					if(profile.getPictureVersion()!=null)
					profPersistanceStore.setProfilePicVersion(profile.getPictureVersion(),1);
                    return "OK";
                }

                @Override
                protected void onPostExecute (String result) {

                    // On success the two-profile flag is set and the static adapter refreshed,
                    // which makes getCount return 2 and adds the second tab.
                    if (result.equalsIgnoreCase("ERROR"))
                        Toast.makeText(getActivity(), getResources().getString(R.string.failed_to_create_profile), Toast.LENGTH_SHORT).show();
                    else{
						ProfilePresistanceStore profilePresistanceStore = new ProfilePresistanceStore(getActivity());
						profilePresistanceStore.hasTwoProfile(true);

						if (mAppSectionsPagerAdapter != null)
							mAppSectionsPagerAdapter.notifyDataSetChanged();
					}

                    // The dialog is dismissed and set to null in both outcomes, so a later call
                    // starts with a fresh dialog.
                    if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {
                        connectToServerProgressDialog.dismiss();
                        connectToServerProgressDialog = null;
                    }

                }
            };

            asyncTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);

        }

        /**
         * Sends the given bean to the server while showing a progress dialog. If the reply is
         * non-null and the page's shared bean has an id, only the store field named by action is
         * updated. For a name update, the name view is then refreshed.
         */
        public void createOrUpdateProfile (final UserProfileInfo profile, final Context context,
                                           final PresistanceStore presistanceStore,final ProfilePresistanceStore profPersistanceStore,final int profileId,final byte[] image,final int action)

        {
            connectToServerProgressDialog = ProgressDialog.show (context,
                    context.getResources().getString(R.string.please_wait), context.getResources().getString(R.string.connecting), true);
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground (Void... arg0)

                {

					if (CreateProfileRequest.CreateProfile (profile, image,
							sharedPresistanceStore.getSessionId(),
							presistanceStore.getInternationalPhoneNumber(), context,false) == null)
						return "ERROR";



					else {
                        // This checks the fragment's own bean, not the parameter; every shown
                        // caller passes that same bean, after giving it an id.
                        if( ProfileFragment.this.profile.getId() != null ){
                            // update profile
                            switch (action){
                                case PROFILE_NAME_UPDATE:
                                    profPersistanceStore.setProfileName(profile
                                        .getName(),profileId);
                                    break;
                                case PRIVACY_PROFILE_LASTSEEN:
                                    profPersistanceStore.setLastSeen(
											ProfileFragment.this.profile.getLastSeenEnabled(), profileId);
                                    break;
                                case PRIVACY_PROFILE_STATUS:
                                    profPersistanceStore.setPrivacyStatus(
											ProfileFragment.this.profile.getStatusPermission(), profileId);
                                    break;
                                case PRIVACY_PROFILE_PHOTO:
                                    profPersistanceStore.setProfilePhoto(
											ProfileFragment.this.profile.getPicturePermission(), profileId);
									break;
                            }

                        }


                    }
                    return "OK";
                }

                @Override
                protected void onPostExecute (String result) {

                    // Errors show a toast and leave the store unchanged; the progress dialog is
                    // closed either way.
                    if (result.equalsIgnoreCase("ERROR"))
                        Toast.makeText(getActivity(), getResources().getString(R.string.failed_to_update_profile), Toast.LENGTH_SHORT).show();
					else{
						if(action == PROFILE_NAME_UPDATE)
                        textContactName.setText(profile.getName());
					}
                    if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {
                        connectToServerProgressDialog.dismiss();
                        connectToServerProgressDialog = null;
                    }

                }
            };

            asyncTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);

        }



		/**
		 * Routes the page's name, picture and status controls, which init connects to this
		 * listener.
		 */
		@Override
		public void onClick (View view)

		{

			switch (view.getId()) {
				case R.id.editProfileName:
					ChangeProfileName ();
					break;
				case R.id.profileImage1:
					DisplayProfileImage ();
					break;
				case R.id.editStatus:
					LaunchStatusActivity ();
					break;
			}
		}

	}

	/**
	 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment
	 * representing an object in the collection.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The activity that owns the adapter; onDestroy compares against it, and getCount and
		 * getPageTitle read through it.
		 */
		Context context;

		public AppSectionsPagerAdapter (FragmentManager fragmentManager, Context context) {
			super(fragmentManager);
			this.context = context;
		}

		/**
		 * Reads the two-profile flag each time it is called, so notifyDataSetChanged after
		 * CreateProfile is enough to show the second page.
		 */
		@Override
		public int getCount ()
		{

			ProfilePresistanceStore profilePresistanceStore = new ProfilePresistanceStore(context);
			if(profilePresistanceStore.isHasTwoProfile())//check prefernce and decide to show tabs;
				return 2;
			else
				return 1;
		}

		/**
		 * Position 0 is titled as the default profile; any other position gets the second title.
		 */
		@Override
		public CharSequence getPageTitle(int position)
		{
            return   ( position == 0 )? context.getResources().getString (R.string.DEFAULT_PROFILE)
                    : context.getResources().getString( R.string.CLOSE_FRIEND );

		}

		/**
		 * The page position becomes the fragment's profile index, so page 0 always shows the
		 * default profile and page 1 the second one.
		 */
		@Override
		public Fragment getItem(int i) {
 			   Fragment fragment = new ProfileFragment();
			   Bundle args = new Bundle();
			   args.putInt(ProfileFragment.ARG_PROFILE, i);
			   fragment.setArguments(args);
			   return fragment;

		}
	}

}
