/*
 * Lets the user name a new public channel, optionally attach a cropped image, pick an organization
 * and set member flags, then registers the group with the server and records it locally. The Done
 * item checks the name and connectivity, copies checkbox states into the static flag strings and
 * resolves the partner id. It then calls sendRequestPublicGroup, which loads the stored image
 * bytes and passes them to SendCreatePublicGroupRequestAsync. That method runs the static
 * SendCreatePublicGroupRequest off the main thread behind a progress dialog and finishes the
 * screen afterwards. Image picking runs through onActivityResult: pick, copy to a file on API 24+,
 * crop, display.
 */
package com.brarobex.publicgroup;

import anas.chat.client.ChatWebServiceClient;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.ChooseAppToGetImageDialog;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.brarobex.contacts.ContactsListFragment;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.GroupMembersDAO;
import com.dao.OrganizationDao;
import com.model.ChatRoomBean;
import com.model.GroupMember;
import com.model.OrganizationBean;
import com.util.AppStatus;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.CreateProfileRequest;
import com.util.serverconnections.group.SendPublicGroupRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CreatePublicGroup extends AppCompatActivity {

    /**
     * Limits that launchContactDialog passes to the contact chooser as intent extras.
     */
    public static final int maximumNumberOfSelectedContacts = 250;
    public static final int minimumNumberOfSelectedContacts = 1;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult;
     * selectGroupImage sends PICK_FROM_FILE and doCrop sends CROP_FROM_CAMERA.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    private static final int DELETE_IMAGE_PROFILE = 4;
    private static final int GROUP_MEMBERS_SELECTED = 5;
    /**
     * File names inside the private image directory; profileImagename is the cropped image that
     * CROP_FROM_CAMERA displays and sendRequestPublicGroup reads as bytes.
     */
    public static final String originalProfileImagename = "originalGroupImage.bmp";
    public static final String profileImagename = "groupImage.bmp";
    /**
     * Status codes chosen by callers of AddChatRoomForGroup to decide which chat-room entry is
     * written.
     */
    public static final int GROUP_CREATED = 0;
    public static final int FAILED_TO_CREATE_GROUP = 1;
    public static final int CREATING_GROUP = 2;
    public static final int JOINED_GROUP = 3;
    /**
     * Static "0"/"1" flags so the static SendCreatePublicGroupRequest can read them;
     * onOptionsItemSelected sets each from its checkbox, and being static they are shared by every
     * instance of this screen.
     */
    static String memberApproval = "0";
    static String memberMessageSentTomember = "0";
    static String memberSendMessage = "0";
    CheckBox memberSendMessageChkBox;
    CheckBox memberMessageSentTomemberChkBox;
    CheckBox memberApprovalChkBox;
    EditText profileNameEt;
    TextView profileNameEditText;
    /**
     * The group name field read by sendRequestPublicGroup; it is the same view id that
     * initComponent binds to profileNameEditText and that IsValidProfileName checks.
     */
    EditText nameTextView;
    /**
     * Holds the app-private directory returned by getDir, not a single file; both image file names
     * are resolved inside it.
     */
    private File selectedImagePath;
    private ImageView mImageView;
    private Spinner organziationsSpinner;
    List<OrganizationBean> organizations;
    private String imageDir = "imageDir";
    /**
     * Static Uri of the last picked image; before API 24 the crop step deletes the file at its
     * path.
     */
    private static Uri mImageCaptureUri;
    /**
     * Organization id sent as partnerId; stays "" when no organizations are stored.
     */
    private String selectedPartnerId = "";
    /**
     * Path of the local copy made from a content Uri on API 24+, cropped and then deleted in
     * CROP_FROM_CAMERA.
     */
    private String imagefilePathSDK_23;

    /**
     * Builds the form, hides dependent controls and decides whether the organization picker is
     * needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            imagefilePathSDK_23 = savedInstanceState.getString("imagefilePathSDK_23");
        setContentView(R.layout.activity_create_public_group);

        // setStatusBarColor exists only from API 21, so the status bar is tinted on Lollipop and
        // later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }

        initComponent();

        nameTextView = (EditText) findViewById(R.id.profileNameEditTextPublic);
        memberMessageSentTomemberChkBox.setVisibility(View.INVISIBLE);
        // Keeps the message-to-member checkbox tied to the send-message checkbox: unchecking
        // send-message also unchecks and hides it, so its flag cannot be set on its own.
        memberSendMessageChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (memberSendMessageChkBox.isChecked())
                    memberMessageSentTomemberChkBox.setVisibility(View.VISIBLE);
                else {
                    memberMessageSentTomemberChkBox.setChecked(false);
                    memberMessageSentTomemberChkBox.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Both send-message checkboxes start hidden; of the three, only the approval checkbox
        // stays visible after this method.
        memberSendMessageChkBox.setVisibility(View.INVISIBLE);
        memberMessageSentTomemberChkBox.setVisibility(View.INVISIBLE);
        memberMessageSentTomemberChkBox.setVisibility(View.INVISIBLE);
        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        // getDir returns the app-private directory of this name, creating it if it does not exist.
        selectedImagePath = cw.getDir(imageDir, Context.MODE_PRIVATE);
        mImageView = (ImageView) findViewById(R.id.imageGroupoButtonPublic);
        ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.channel_avatar_92);

        organziationsSpinner = (Spinner) findViewById(R.id.organizationsSpinner);

        // One organization gives its id directly and hides the picker; several fill the spinner;
        // none hides the picker and leaves selectedPartnerId as "". Example: a list of two ids
        // shows a spinner, a list of one hides it.
        organizations = OrganizationDao.getAllOrganizations(AnasSQLiteHelper.getAnasSql(this));
        if (organizations.size() > 1)
            addOrganizationsToSpinner(organizations, organziationsSpinner);
        else {
            organziationsSpinner.setVisibility(View.GONE);
            TextView organizationTxtView = (TextView) findViewById(com.As7ab.R.id.OrganizationId);
            organizationTxtView.setVisibility(View.GONE);
            if (organizations.size() == 1)
                this.selectedPartnerId = organizations.get(0).getOrganizationId();
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Channel");

    }

    /**
     * Binds the checkboxes and the name view; must run before onCreate touches the checkboxes.
     */
    private void initComponent() {
        profileNameEditText = (TextView) findViewById(R.id.profileNameEditTextPublic);
        memberSendMessageChkBox = (CheckBox) findViewById(R.id.checkBoxActive);
        memberMessageSentTomemberChkBox = (CheckBox) findViewById(R.id.checkBoxPassive);
        memberApprovalChkBox = (CheckBox) findViewById(R.id.CheckBoxApproval);

    }

    /**
     * The spinner lists organization ids as plain strings, so onOptionsItemSelected can read
     * getSelectedItem back as the partner id.
     */
    private void addOrganizationsToSpinner(List<OrganizationBean> organizations, Spinner mSpinner) {
        List<String> spinnerArray = new ArrayList<String>();
        for (OrganizationBean o : organizations) {
            spinnerArray.add(o.getOrganizationId());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagefilePathSDK_23", imagefilePathSDK_23);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.create_public_group, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("CreatePublicGroup", "Option Selected");

        // Home is handled before validation, so the user can leave even when the name is blank.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        // A blank name stops every other item, Done included, after IsValidProfileName shows its
        // toast.
        if (!IsValidProfileName()) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.Done) {
            boolean isOnline = ((MyApp) getApplicationContext()).isOnline(CreatePublicGroup.this);

            if (isOnline) {
                // Each flag is set from its checkbox: "1" when checked, "0" otherwise.
                memberSendMessage = memberSendMessageChkBox.isChecked() ? "1" : "0";
                memberMessageSentTomember = memberMessageSentTomemberChkBox.isChecked() ? "1" : "0";

                memberApproval = memberApprovalChkBox.isChecked() ? "1" : "0";
                // The partner id is worked out again at submit time: one organization gives its
                // id, several give the spinner selection, none gives "".
                if (this.organizations != null && this.organizations.size() != 0) {
                    if (this.organizations.size() == 1)
                        this.selectedPartnerId = this.organizations.get(0).getOrganizationId();
                    else
                        this.selectedPartnerId = String.valueOf(this.organziationsSpinner.getSelectedItem());
                } else
                    this.selectedPartnerId = "";
                sendRequestPublicGroup();

            } else {
                // Offline: only a toast is shown and the screen stays open for a retry.
                Toast.makeText(CreatePublicGroup.this, getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the image chooser, telling it through HAS_IMAGE whether a stored group image already
     * exists; the result comes back as PICK_FROM_FILE.
     */
    public void selectGroupImage(View view) {
        Intent intent = new Intent(this, ChooseAppToGetImageDialog.class);
        intent.putExtra("HAS_IMAGE",ProfileImageUtil.hasProfileImage(selectedImagePath, profileImagename));
        startActivityForResult(intent, PICK_FROM_FILE);
    }

    private void doCrop(final Uri uri) {
        // Asks for a 56x56 crop written to the image directory; a null intent means no crop
        // activity is started and the image stays unchanged.
        Intent intent = ProfileImageUtil.doCrop(CreatePublicGroup.this, uri, CROP_FROM_CAMERA, imageDir, profileImagename, originalProfileImagename, 56, 56);
        if (intent != null)
            startActivityForResult(intent, CROP_FROM_CAMERA);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled or failed results are ignored, so the current image stays as it is.
        if (resultCode != RESULT_OK)
            return;
        byte[] profileImage = null;
        File f = null;
        switch (requestCode) {
            case PICK_FROM_CAMERA:
                if (data == null)
                    return;
                mImageCaptureUri = data.getData();
                doCrop(mImageCaptureUri);
                break;
            // The crop has written profileImagename; it is loaded and shown at 96x96, then the
            // source file is deleted: the API 24+ copy, or the path of mImageCaptureUri on older
            // versions unless it was the user's own picture.
            case CROP_FROM_CAMERA:

                profileImage = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);
                ProfileImageUtil.setIcon(this, mImageView, profileImage, 96, 96, 1, 0);

                //delete the profile image obtained from camera
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    f = new File(imagefilePathSDK_23);
                else if (mImageCaptureUri != null)
                    f = new File(mImageCaptureUri.getPath());

                if (f != null && f.exists())
                    f.delete();
                break;

            // On API 24+ the content Uri is copied to a file under the sent-media path and a file
            // Uri is cropped instead. If the chooser set FromCamera, the original content entry is
            // deleted. A null Uri clears the stored image and shows the default avatar.
            case PICK_FROM_FILE:
                if (data == null)
                    return;

                mImageCaptureUri = data.getData();
                if (mImageCaptureUri != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        String imagename=MessageParser.getFilename(4);
                        String outputdir= MessageParser.getSentPath(4);
                        this.imagefilePathSDK_23 = outputdir + imagename;
                        ProfileImageUtil.getFileUriFromContentUriForImage(this, mImageCaptureUri, this.imagefilePathSDK_23);
                        boolean deletedFromCamera=data.getBooleanExtra("FromCamera",false);
                        if(deletedFromCamera)
                            getContentResolver().delete(mImageCaptureUri,null,null);
                        Uri photoUri=Uri.fromFile(new File(this.imagefilePathSDK_23));
                        doCrop(photoUri);
                    }
                    else {
                        doCrop(mImageCaptureUri);
                        if (!data.getBooleanExtra("FromCamera", false))
                            mImageCaptureUri = null;
                    }
                }
                else
                    ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.noavatar92);
                break;
            case DELETE_IMAGE_PROFILE:
                ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.noavatar92);
                break;
        }

    }


    /**
     * Switches the main pager to the chat tab when it exists, shows a non-cancellable wait dialog
     * and runs the request on the thread pool. On the main thread it then refreshes contacts on
     * success or shows a connection toast on "ERROR", and always finishes this screen.
     */
    public void SendCreatePublicGroupRequestAsync(final Context context, final String groupName, final String description, final ArrayList<String> selectedContactsPhoneNumbers, final byte[] imageData, final String oldGroupId, final String partnerId) {

        if (ContactsListFragment.viewPager != null)
            ContactsListFragment.viewPager.setCurrentItem(DrawerLayoutContainer.TAB_CHAT_POSITION);
        final ProgressDialog waitServerProgressDialog = ProgressDialog.show(CreatePublicGroup.this, CreatePublicGroup.this.getResources().getString(R.string.please_wait), CreatePublicGroup.this.getResources().getString(R.string.please_wait), true);

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return SendCreatePublicGroupRequest(context, groupName, description, selectedContactsPhoneNumbers, imageData, oldGroupId, partnerId);
            }

            @Override
            protected void onPostExecute(String groupId) {
                if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                    waitServerProgressDialog.dismiss();
                }
                if (!groupId.equalsIgnoreCase("ERROR")) {
                    AppStatus.RefreshCOntacListActivity(context);
                } else
                    Toast.makeText(context, context.getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                CreatePublicGroup.this.finish();
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates the group on the server and, if it succeeds, stores it locally: profile photo,
     * cached contact, owner, members and a "group created" chat entry. Returns the server group
     * id, "ERROR" on server failure, or null when the UTF-8 conversion of the name gives null.
     */
    public static String SendCreatePublicGroupRequest(Context context, String groupName, String description, ArrayList<String> selectedContactsPhoneNumbers, byte[] imageData, String oldGroupId, String partnerId) {
        ChatWebServiceClient.UserProfileInfo userProfileInfo;
        String groupId;
        String messageInfo;
        AnasSQLiteHelper anasSQLiteHelper = AnasSQLiteHelper.getAnasSql(context);
        groupName = ApplicationStatics.getUTF8(groupName);
        description = ApplicationStatics.getUTF8(description);
        if (groupName == null)
            return null;
        // The server call and all local writes run while holding the application-wide lock from
        // getNotificationLock, so other code synchronizing on it waits until the group is fully
        // recorded.
        Object locker = ((MyApp) context.getApplicationContext()).getNotificationLock();
        synchronized (locker) {
            groupId = new SendPublicGroupRequest(context).createPublicGroup(groupName, description, selectedContactsPhoneNumbers, memberSendMessage, memberMessageSentTomember, memberApproval, partnerId);

            if (!groupId.equalsIgnoreCase("ERROR")) {
                //create group profile photo
                userProfileInfo = CreateGroupProfilePhoto(groupId, groupName, imageData, context, true);
                // Local info records group type "1" and a member count of 0.
                messageInfo = setLocalInformation("1", memberSendMessage, memberMessageSentTomember, memberApproval, 0);
                if (messageInfo == null)
                    messageInfo = "";
                // Without profile photo info the group is stored with picture version "0" and an
                // empty picture uri and token.
                if (userProfileInfo != null)
                    AddGroup(context, groupId, groupName, imageData, String.valueOf(userProfileInfo.getPictureVersion()), userProfileInfo.getPictureUri(), userProfileInfo.getPictureToken(), false, messageInfo, partnerId);
                else
                    AddGroup(context, groupId, groupName, imageData, "0", "", "", false, messageInfo, partnerId);
                PresistanceStore presistanceStore = new PresistanceStore(context);
                AddGroupOwner(context, anasSQLiteHelper, groupId, presistanceStore.getInternationalPhoneNumber());
                AddGroupMembers(context, anasSQLiteHelper, groupId, selectedContactsPhoneNumbers);
                // The chat-room entry date is local time in the form year-month-day
                // hour:minute:second.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateInString = formatter.format(new Date().getTime());
                AddChatRoomForGroup(context, groupId, dateInString, CreatePublicGroup.GROUP_CREATED);
                // Any non-null oldGroupId, including the "" passed by sendRequestPublicGroup,
                // removes the cached contact, members and chat room stored under that id.
                if (oldGroupId != null) {
                    CachedContactsDAO.deleteCachedContact(oldGroupId, anasSQLiteHelper);
                    GroupMembersDAO.deleteGroupMembers(oldGroupId, context);
                    ChatRoomInformationDAO.deleteChatRoom(oldGroupId, context);
                }
            } else {
                groupId = "ERROR";
            }

        }
        return groupId;
    }

    /**
     * Builds the message-info string by starting from "" and adding the four string fields, then
     * the long member count, through MessageParser. Example: ("1", "0", "1", "0", 0) adds
     * groupType=1, memberSendMessage=0, memberMessageSentTomember=1, memberApproval=0 and
     * numberOfGroupMembers=0 in that order.
     */
    public static String setLocalInformation(String groupType, String memberSendMessage, String memberMessageSentTomember, String memberApproval, long numberOfGroupMembers) {
        //set group Information locally
        String localInfo = "";
        String[] fieldsName = new String[]{"groupType", "memberSendMessage", "memberMessageSentTomember", "memberApproval"};
        String[] fieldsValue = new String[]{groupType, memberSendMessage, memberMessageSentTomember, memberApproval};
        localInfo = MessageParser.addFieldsToMessageInfo(localInfo, fieldsName, fieldsValue);
        String[] longFieldName = new String[]{"numberOfGroupMembers"};
        long[] longFieldValue = new long[]{numberOfGroupMembers};
        localInfo = MessageParser.addFieldsToMessageInfoL(localInfo, longFieldName, longFieldValue);
        return localInfo;

    }

    /**
     * Stores the group as a cached contact, passing the fixed values 3 and 2 along with the
     * caller's picture details and organization id.
     */
    public static void AddGroup(Context context, String groupId, String groupName, byte[] imageData
            , String pictureVersion, String pictureLocation, String pictureToken, boolean deleteAllGroupMembers
            , String messageInfo, String organizationId) {
        CachedContactsDAO.AddNewContact(context, groupId, groupName
                , imageData, pictureVersion, pictureLocation, pictureToken, deleteAllGroupMembers
                , 3, 2, messageInfo
                , organizationId);
    }

    /**
     * Registers a new profile for the group: id -1, profile type 1, picture version 1, the given
     * name, and the phoneNumber argument set as its phone number (this class passes the group id).
     * It authenticates with the stored session id and the owner's phone number. A null result is
     * handled by the caller.
     */
    public static ChatWebServiceClient.UserProfileInfo CreateGroupProfilePhoto(String phoneNumber, String groupName, byte[] imageData, Context context, boolean considerDownloadQuality) {
        ChatWebServiceClient.UserProfileInfo userProfileInfo = null;
        String webServiceToken;
        PresistanceStore presistanceStore = new PresistanceStore(context);
        SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context);
        ChatWebServiceClient.UserProfileInfo newUserProfileInfo = new ChatWebServiceClient.UserProfileInfo();
        newUserProfileInfo.setName(groupName);
        newUserProfileInfo.setId(-1L);
        newUserProfileInfo.setProfileType(1L);
        newUserProfileInfo.setNewProfile();
        newUserProfileInfo.setPhoneNumber(phoneNumber);
        newUserProfileInfo.setPictureVersion((long)1);
        webServiceToken = sharedPresistanceStore.getSessionId();
        userProfileInfo = CreateProfileRequest.CreateProfile(newUserProfileInfo,imageData,webServiceToken, presistanceStore.getInternationalPhoneNumber(),context,considerDownloadQuality);
        return userProfileInfo;
    }


    /**
     * Stores the creator as a member of type 1, unlike the type 0 used for ordinary members in
     * AddGroupMembers.
     */
    static void AddGroupOwner(
            Context context,
            AnasSQLiteHelper anasSQLiteHelper,
            String groupId,
            String owner) {
        GroupMember groupMember = new GroupMember();
        groupMember.setMemberPhoneNumber(owner);
        groupMember.setMemberType(1);
        groupMember.setGroupId(groupId);
        GroupMembersDAO.addGroupMember(groupMember, context);

    }

    /**
     * Adds each phone number as a type 0 member with status 0; one GroupMember object is refilled
     * on every pass. An empty list adds nothing, as with the empty list passed by
     * sendRequestPublicGroup.
     */
    public static void AddGroupMembers(
            Context context,
            AnasSQLiteHelper anasSQLiteHelper,
            String groupId,
            ArrayList<String> selectedContacts) {

        GroupMember groupMember = new GroupMember();
        for (int i = 0; i < selectedContacts.size(); i++) {
            groupMember.setMemberPhoneNumber(selectedContacts.get(i));
            groupMember.setMemberType(0);
            groupMember.setGroupId(groupId);
            groupMember.setStatus(0);
            GroupMembersDAO.addGroupMember(groupMember, context);

        }
    }

    /**
     * GROUP_CREATED and JOINED_GROUP insert a chat-room message dated dateInString; CREATING_GROUP
     * and FAILED_TO_CREATE_GROUP only set status text through ChatRoomInformationDAO and ignore
     * the date. Any other status writes nothing.
     */
    public static void AddChatRoomForGroup(Context context, String groupId, String dateInString, int groupStatus) {

        switch (groupStatus) {
            case GROUP_CREATED:

                String message = context.getResources().getString(R.string.group_created);
                ChatRoomBean chatRoomBean = getchatRoomBean(context, groupId, message);
                ChatRoomDAO.addChatRoom(chatRoomBean, context, 2, false, dateInString);
                break;

            case CREATING_GROUP:

                ChatRoomInformationDAO.AddChatRoomForId(context, groupId, context.getResources().getString(R.string.creating));
                break;
            case FAILED_TO_CREATE_GROUP:

                ChatRoomInformationDAO.AddChatRoomForId(context, groupId, context.getResources().getString(R.string.group_creation_failed));
                break;
            case JOINED_GROUP:
                // Reuses message and chatRoomBean declared in the GROUP_CREATED case, which share
                // the switch's scope.
                message = context.getResources().getString(R.string.group_joined);
                chatRoomBean = getchatRoomBean(context, groupId, message);
                ChatRoomDAO.addChatRoom(chatRoomBean, context, 2, false, dateInString);
                break;
        }
    }

    /**
     * Builds a message with a random UUID id, an empty sender, the group id as both room and
     * recipient, and the fixed values 1000 and 2 for media type and status.
     */
    public static ChatRoomBean getchatRoomBean(Context context, String groupId, String message) {
        ChatRoomBean chatRoomBean;

        chatRoomBean = new ChatRoomBean();
        chatRoomBean.setMediaType(1000);
        // Both the outer and inner Date give the current time.
        chatRoomBean.setMessageDate(new Date(new Date().getTime()));
        chatRoomBean.setMessageFrom("");
        chatRoomBean.setMessageID(UUID.randomUUID().toString());
        chatRoomBean.setMessageStatus(2);

        chatRoomBean.setMessageText(message);
        chatRoomBean.setMessageTo(groupId);
        chatRoomBean.setRoomID(groupId);

        return chatRoomBean;
    }

    //Validation
    private boolean IsValidProfileName() {
        // Prefixing "" turns the CharSequence into a String; trimming means "  " gives length 0
        // and is rejected with a toast.
        String groupName = "" + ((TextView) findViewById(R.id.profileNameEditTextPublic)).getText();
        groupName = groupName.trim();
        if (groupName.length() == 0) {
            Toast.makeText(CreatePublicGroup.this, getResources().getString(R.string.GROUP_NAME_NOT_EMPTY), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Opens the contact chooser bounded by the minimum and maximum selection counts; its result
     * returns under GROUP_MEMBERS_SELECTED.
     */
    public void launchContactDialog() {
        Intent intent = new Intent(CreatePublicGroup.this, ChooseContactsUsingCheckBoxActivity.class);
        intent.putExtra("minimumNumberOfSelectedContact", minimumNumberOfSelectedContacts);
        intent.putExtra("maximumNumberOfSelectedContacts", maximumNumberOfSelectedContacts);
        startActivityForResult(intent, GROUP_MEMBERS_SELECTED);
    }

    /**
     * Collects the trimmed name, the stored image bytes and the resolved partner id, and sends
     * them with the fixed description "Public Group", an empty member list and "" as oldGroupId,
     * using the application context.
     */
    public void sendRequestPublicGroup() {
        ArrayList<String> selectedContactsPhoneNumbers = new ArrayList<String>();
        Context context = getApplicationContext();
        byte[] imageData = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);
        SendCreatePublicGroupRequestAsync(context
                , ("" + nameTextView.getText()).trim()
                , "Public Group"
                , selectedContactsPhoneNumbers
                , imageData, "", this.selectedPartnerId);
    }

}
