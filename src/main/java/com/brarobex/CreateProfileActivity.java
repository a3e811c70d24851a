/*
 * Runs the screen where a user names their profile, optionally picks and crops a picture, and
 * registers the profile with the server. onCreate shows the stored name and picture and wires the
 * action bar accept button. selectProfileImage starts a chooser, and onActivityResult routes its
 * result to a crop step; when the crop returns, the saved picture is reloaded and the temporary
 * source is deleted. Accepting validates the name, then saveProfile creates the default profile in
 * slot 0 on a background thread. If no second profile exists yet, CreateSecondProfile then creates
 * one in slot 1, and both paths end in the contacts list.
 */
package com.brarobex;

import anas.chat.client.ChatWebServiceClient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.model.CachedContactsBean;
import com.velverex.PrivacySetting;
import com.velverex.profile.ProfilePresistanceStore;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.CreateProfileRequest;

import java.io.File;

public class CreateProfileActivity extends AppCompatActivity {

    /**
     * Path of the local copy made from a picked image on API 24 and up, built from
     * MessageParser.getSentPath(4) plus getFilename(4); the CROP_FROM_CAMERA branch reads it again
     * to delete that copy.
     */
    private String imagefilePathSDK_23;
    ProgressDialog connectToServerProgressDialog = null;
    ProfilePresistanceStore profPersistanceStore;
    public static final String profileImagename1 = "profileImage2.bmp";
    public static final String originalProfileImagename1 = "originalProfileImage2.bmp";
    /**
     * Name of the private app directory opened with getDir; selectedImagePath points at it, and
     * doCrop passes the same name so the crop output lands where the image is later read.
     */
    public static String imageDir="imageDir1";
    public static final String tmpProfileImagename = "tmpProfileImage1.bmp";
    public static final String tmpOriginalProfileImagename = "tmpOriginalProfileImage1.bmp";
    /**
     * File under imageDir that holds the current profile picture; it is read in onCreate, after a
     * crop, and when saving, and it is deleted when the image is removed.
     */
    public static final String profileImagename = "profileImage1.bmp";
    public static final String originalProfileImagename = "originalProfileImage1.bmp";
    /**
     * This field has the same name as its type; addMyContactToCachedContact, saveProfile and
     * launchMainViewDialog declare a local of the same name that shadows it, while onCreate and
     * CreateSecondProfile use this field.
     */
    PresistanceStore PresistanceStore;
    private CheckBox cbCreateShortCut;
    SharedPresistanceStore sharedPresistanceStore;
    /**
     * Holds the second-profile request, then is replaced by the server reply in
     * CreateSecondProfile's background task, so it is null after a failed call.
     */
    ChatWebServiceClient.UserProfileInfo profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);

        // setStatusBarColor exists only from API 21, so the status bar is coloured only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        PresistanceStore = new PresistanceStore(this);
        sharedPresistanceStore = new SharedPresistanceStore(this);
        profPersistanceStore = new ProfilePresistanceStore(this);
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the directory if it is missing; with MODE_PRIVATE only this app can reach
        // it.
        selectedImagePath = cw.getDir(imageDir, Context.MODE_PRIVATE);
        mImageView = (ImageView) this.findViewById(R.id.imageButton1);
        cbCreateShortCut = (CheckBox)findViewById(R.id.cbCreateShortCut);
        // Shows any picture saved by an earlier crop, scaled to 96 by 96.
        byte[] profileImageBuffer = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);
        ProfileImageUtil.setIcon(this, mImageView, profileImageBuffer, 96, 96, 0, 0);
        TextView profileNameEditText = (TextView) findViewById(R.id.profileNameEditText);
        ProfilePresistanceStore persistanceStore = new ProfilePresistanceStore(this);
        // The name field starts with whatever slot 0 already holds, so returning to this screen
        // keeps the earlier entry.
        profileNameEditText.setText(persistanceStore.getProfileName(0));
        // Action bar visual design
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Add our custom view to the action bar
        LayoutInflater inflator = (LayoutInflater)this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarCreateProfileTitle = inflator.inflate(R.layout.actionbar_create_profile_title, null);
        getSupportActionBar().setCustomView(actionBarCreateProfileTitle);
        ImageView acceptImageView = (ImageView) findViewById(R.id.action_accept_image);
        AcceptClickListener acceptClickListener = new AcceptClickListener(this);
        // The accept button is the only route to saveProfile; its listener checks the name first.
        acceptImageView.setOnClickListener(acceptClickListener);
        // in create profile activity the user can not use landscape mode
        // the user can use only portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Records this layout as the current screen; launchMainViewDialog later switches it to the
        // contacts layout.
        PresistanceStore.setMenueId(R.layout.activity_create_profile);
    }

    /**
     * Inserts the local user as a cached contact of class 0, using the name and international
     * number from PresistanceStore. It must run after saveProfile has stored the name there, and
     * both result paths call it before opening the contacts list.
     */
    public void addMyContactToCachedContact() {
        PresistanceStore PresistanceStore = new PresistanceStore(this);
        CachedContactsBean cur = new CachedContactsBean();
        cur.setProfileName(PresistanceStore.getProfileName());
        cur.setNormalizedPhoneNumber(PresistanceStore.getInternationalPhoneNumber());
        cur.setContactClass(0);
        AnasSQLiteHelper anasSql = AnasSQLiteHelper.getAnasSql(this);
        CachedContactsDAO.addCachedContact(cur, anasSql);
    }

    /**
     * Tells the chooser whether a picture already exists; its answer comes back to
     * onActivityResult under PICK_FROM_FILE.
     */
    public void selectProfileImage(View view) {
        Intent intent = new Intent(this, ChooseAppToGetImageDialog.class);
        intent.putExtra("HAS_IMAGE", ProfileImageUtil.hasProfileImage(selectedImagePath, profileImagename));
        startActivityForResult(intent, PICK_FROM_FILE);
    }

    /**
     * Static, so the Uri outlives this activity instance within the process; the pre-API-24 crop
     * branch reads it to find the camera photo to delete.
     */
    private static Uri mImageCaptureUri;
    private ImageView mImageView;
    private static final int PICK_FROM_CAMERA = 1;
    /**
     * Also passed to ProfileImageUtil.doCrop and setIcon.
     */
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    private static final int DELETE_IMAGE_PROFILE = 4;
    private File selectedImagePath;
    /**
     * True when the image being cropped is a camera photo that should be deleted once the crop
     * returns; it is set for camera picks and, below API 24, from the chooser's FromCamera extra.
     */
    private boolean deleteCropSource;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Any cancelled or failed result is ignored, so a cancelled crop leaves the previous
        // picture and any temporary copy in place.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case PICK_FROM_CAMERA:
                // A camera photo is cropped straight from its Uri and marked for deletion after
                // the crop.
                mImageCaptureUri = returnedIntent.getData();
                deleteCropSource = true;
                doCrop(mImageCaptureUri);
                break;

            case PICK_FROM_FILE:
                // return from file upload
                mImageCaptureUri = returnedIntent.getData();

                // A null Uri from the chooser means the user chose to remove the picture, so the
                // stored file is deleted and the default avatar is shown.
                if (mImageCaptureUri != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // SDK >= 24
                        imagefilePathSDK_23 = MessageParser.getSentPath(4) + MessageParser.getFilename(4);
                        // From API 24 on, the content Uri is first copied to a local file, and the
                        // crop works on that file's Uri.
                        ProfileImageUtil.getFileUriFromContentUriForImage(this, mImageCaptureUri, imagefilePathSDK_23);

                        // Remove taken picture
                        if (returnedIntent.getBooleanExtra("FromCamera", false)) {
                            // Once copied, the camera's own photo is removed from its content
                            // provider; only the local copy is needed.
                            this.getContentResolver().delete(mImageCaptureUri, null, null);
                        }
                        // Crop the local copy of the image
                        doCrop(Uri.fromFile(new File(imagefilePathSDK_23)));
                    } else {
                        // SDK < 24
                        deleteCropSource = returnedIntent.getBooleanExtra("FromCamera", false);
                        // Below API 24 the picked Uri is cropped directly, and deleteCropSource
                        // records whether it must be deleted afterwards.
                        doCrop(mImageCaptureUri);
                    }
                } else {
                    ProfileImageUtil.deleteProfileImage(selectedImagePath,
                            profileImagename,mImageView,
                            R.drawable.noavatar92);
                }
                break;

            case CROP_FROM_CAMERA:
                byte[] profileImageBuffer = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);
                // The crop wrote its output to profileImagename in selectedImagePath, so reloading
                // from there shows the new picture.
                ProfileImageUtil.setIcon(this, mImageView, profileImageBuffer, 96, 96, CROP_FROM_CAMERA, 0);

                // Delete the temporary source image of the crop
                File f = null;
                // The file to delete depends on the same SDK split as PICK_FROM_FILE: the local
                // copy from API 24 on, otherwise the path of the original Uri when it was a camera
                // photo. Both fields come from the earlier pick; if that pick did not run in this
                // process, nothing is deleted.
                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    if (imagefilePathSDK_23 != null)
                        f = new File(imagefilePathSDK_23);
                } else if (deleteCropSource) {
                    f = new File(mImageCaptureUri.getPath());
                }
                if (f != null && f.exists()) {
                    f.delete();
                }
                break;
            // Resets the picture to the default avatar, the same as the null-Uri case of
            // PICK_FROM_FILE.
            case DELETE_IMAGE_PROFILE:
                ProfileImageUtil.deleteProfileImage(selectedImagePath,
                        profileImagename,mImageView,
                        R.drawable.noavatar92);
                break;
            default:
                break;
        }
    }

    // return true if the profile name is not empty after trimming
    private boolean IsValidProfileName() {
        TextView UserNameView = (TextView) findViewById(R.id.profileNameEditText);
        String UserName = "" + UserNameView.getText();
        // For example, a name of three spaces trims to length 0, which shows the toast and blocks
        // saving.
        UserName = UserName.trim();
        if (UserName.length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.PROFILE_NAME_NOT_EMPTY), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Gates the accept button: an empty trimmed name stops here with a toast, and any other name
     * goes on to saveProfile.
     */
    private class AcceptClickListener implements View.OnClickListener {
        Context context;

        public AcceptClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            if (!IsValidProfileName()) {
                return;
            }
            saveProfile();
        }
    }

    /**
     * The trimmed name is captured once on the UI thread, so the background task never reads the
     * view. It runs only when the name is valid.
     */
    private void saveProfile() {
        final PresistanceStore PresistanceStore = new PresistanceStore(this);
        final SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(this);
        final ProfilePresistanceStore profilePresistanceStore = new ProfilePresistanceStore(this);
        final String profileName = ("" + ((TextView) findViewById(R.id.profileNameEditText)).getText()).trim();
        // The dialog appears before the connectivity check, so the offline branch has to dismiss
        // it before showing its alert.
        final ProgressDialog waitServerProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.please_wait), true);
        MyApp app = (MyApp) this.getApplicationContext();
        // When offline, no request is sent; the user sees an alert and stays on this screen to try
        // again.
        if (!app.isOnline(this)) {
            if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                waitServerProgressDialog.dismiss();
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.can_not_complete_initialization);
            alert.setCancelable(false);
            alert.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alert.show();
            return;
        }

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                ChatWebServiceClient.UserProfileInfo profileInfo = new ChatWebServiceClient.UserProfileInfo();
                // Only the value sent to the server is passed through getUTF8; the stores below
                // keep the plain trimmed name.
                profileInfo.setName(ApplicationStatics.getUTF8(profileName));
                // Id -1, setNewProfile and setSetAsDefault(true) mark this as the new default
                // profile; the second profile is sent with setSetAsDefault(false).
                profileInfo.setId(-1L);
                profileInfo.setNewProfile();
                profileInfo.setSetAsDefault(true);

                profileInfo.setPhoneNumber(PresistanceStore.getInternationalPhoneNumber());
                profileInfo.setStatus(getString(R.string.default_status));
                // Privacy defaults are parsed from PrivacySetting strings; Integer.parseInt throws
                // NumberFormatException if any of them is not numeric.
                profileInfo.setStatusPermission(Integer.parseInt(PrivacySetting.ANAS_FRINED));
                profileInfo.setLastSeenEnabled((byte) Integer.parseInt(PrivacySetting.NO_ONE));
                profileInfo.setPicturePermission(Integer.parseInt(PrivacySetting.ANAS_FRINED));
                byte[] profileImageBuffer = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);

                // The picture token and server URL already held for slot 0 are sent along with
                // whatever image is stored under profileImagename.
                profileInfo.setPictureToken(profilePresistanceStore.getProfilePicToken(0));
                profileInfo.setPictureUri(profilePresistanceStore.getProfileServerUrl(0));
                profileInfo = CreateProfileRequest.CreateProfile(profileInfo, profileImageBuffer,
                        sharedPresistanceStore.getSessionId(), PresistanceStore.getInternationalPhoneNumber(), CreateProfileActivity.this, true);

                if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                    waitServerProgressDialog.dismiss();
                }

                // A null reply becomes ERROR before anything is stored, so a failed call leaves
                // the local stores unchanged.
                if (profileInfo == null) {
                    return "ERROR";
                }

                // The name goes both into PresistanceStore, where addMyContactToCachedContact
                // reads it, and into slot 0; the id is stored as -1 whatever the server returns.
                PresistanceStore.setProfileName(profileName);
                profilePresistanceStore.setProfileStatus(getString(R.string.default_status), 0);
                profilePresistanceStore.setProfileName(profileName, 0);
                profilePresistanceStore.setProfileId(-1L, 0);
                // Picture fields are overwritten only when the reply carries them, so null fields
                // keep the older stored values.
                if (profileInfo.getPictureToken() != null) {
                    profilePresistanceStore.setProfilePicToken(profileInfo.getPictureToken(), 0);
                }
                if (profileInfo.getPictureUri() != null) {
                    profilePresistanceStore.setProfileServerUrl(profileInfo.getPictureUri(), 0);
                }
                if (profileInfo.getPictureVersion() != null) {
                    profilePresistanceStore.setProfilePicVersion(profileInfo.getPictureVersion(), 0);
                }

                return "OK";
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread, so it can show dialogs and start the next step.
                if (result.equalsIgnoreCase("ERROR")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(CreateProfileActivity.this);
                    alert.setMessage(R.string.can_not_complete_initialization);
                    alert.setCancelable(false);
                    alert.setPositiveButton(CreateProfileActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    alert.show();
                } else {
                    // If both profiles already exist, the screen goes straight to the contacts
                    // list; otherwise a second profile with the same name is created first, and
                    // that path also ends in the contacts list.
                    if (profilePresistanceStore.isHasTwoProfile()) {
                        addMyContactToCachedContact();
                        launchMainViewDialog();
                    } else {
                        CreateSecondProfile(profileName);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Broadcasts the launcher's install-shortcut action so that MainActivity gets an icon named
     * after the app; the duplicate extra is false.
     */
    public void createShortCut() {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
        Intent.ShortcutIconResource shortCutIcon=Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_app);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,shortCutIcon);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), MainActivity.class));

        shortcutIntent.addCategory("android.intent.category.LAUNCHER");
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        sendBroadcast(shortcutIntent);
    }


    public void launchMainViewDialog() {
        // A shortcut is added only if the checkbox was ticked at the moment of leaving.
        if (cbCreateShortCut.isChecked()) {
            this.createShortCut();

        }
        PresistanceStore PresistanceStore = new PresistanceStore(this);
        PresistanceStore.setMenueId(R.layout.activity_main_contacts);
        MainActivity.launchContactsList(this);
        // finish removes this screen, so back from the contacts list does not return here.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items appear.
        return true;
    }

    /**
     * ProfileImageUtil builds a crop intent that writes into imageDir under profileImagename, with
     * 3584 as both size arguments and originalProfileImagename as a further file name. A null
     * intent means no crop runs and the picture stays unchanged.
     */
    private void doCrop(Uri inputUri) {
        Intent intent = ProfileImageUtil.doCrop(this, inputUri, CROP_FROM_CAMERA, imageDir,
                profileImagename, originalProfileImagename, 3584, 3584);
        if (intent != null) {
            startActivityForResult(intent, CROP_FROM_CAMERA);
        }
    }

    /**
     * Creates the slot 1 profile with the same name, the default status and the same privacy
     * defaults. It is not the default profile and carries no picture.
     */
    private void CreateSecondProfile(String name) {
        profile = new ChatWebServiceClient.UserProfileInfo();
        profile.setStatus(getString(R.string.default_status));

        profile.setName(name);
        profile.setSetAsDefault(false);
        profile.setNewProfile();
        profile.setPhoneNumber(PresistanceStore.getInternationalPhoneNumber());
        profile.setStatusPermission(Integer.parseInt(PrivacySetting.ANAS_FRINED));
        profile.setLastSeenEnabled((byte) Integer.parseInt(PrivacySetting.NO_ONE));
        profile.setPicturePermission(Integer.parseInt(PrivacySetting.ANAS_FRINED));

        // The dialog is kept in a field so that onPostExecute can dismiss it and clear the
        // reference.
        connectToServerProgressDialog = ProgressDialog.show(CreateProfileActivity.this,
                CreateProfileActivity.this.getResources().getString(R.string.please_wait),
                CreateProfileActivity.this.getResources().getString(R.string.connecting),
                true);

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {

                // A null picture buffer is passed, so no image is uploaded for this profile.
                profile = CreateProfileRequest.CreateProfile(profile, null, sharedPresistanceStore.getSessionId(),
                        PresistanceStore.getInternationalPhoneNumber(), CreateProfileActivity.this, true);

                if (profile == null) {
                    return "ERROR";
                }
                profPersistanceStore.setProfileName(profile.getName(), 1);
                // The id is stored only when the server returns one; the name and picture fields
                // below go into slot 1.
                if (profile.getId() != null)
                    profPersistanceStore.setProfileId(profile.getId(), 1);

                if (profile.getPictureToken() != null) {
                    profPersistanceStore.setProfilePicToken(profile.getPictureToken(), 1);
                }
                if (profile.getPictureUri() != null) {
                    profPersistanceStore.setProfileServerUrl(profile.getPictureUri(), 1);
                }
                if (profile.getPictureVersion() != null) {
                    profPersistanceStore.setProfilePicVersion(profile.getPictureVersion(), 1);
                }
                return "OK";
            }

            @Override
            protected void onPostExecute(String result) {
                // On failure hasTwoProfile is not set, so a later save from this screen would try
                // to create the second profile again.
                if (result.equalsIgnoreCase("ERROR")) {
                    Toast.makeText(CreateProfileActivity.this, CreateProfileActivity.this.getResources().getString(R.string.failed_to_create_profile), Toast.LENGTH_SHORT).show();
                } else {
                    ProfilePresistanceStore profilePresistanceStore = new ProfilePresistanceStore(CreateProfileActivity.this);
                    profilePresistanceStore.hasTwoProfile(true);

                }
                if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing()) {
                    connectToServerProgressDialog.dismiss();
                    connectToServerProgressDialog = null;
                }
                // Whether it succeeds or fails, the user is added as a cached contact and the
                // contacts list opens.
                addMyContactToCachedContact();
                launchMainViewDialog();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
}
