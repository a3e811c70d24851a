/*
 * Lets the user name a new group, optionally pick and crop a group picture, choose an organization
 * and then pick members, after which the group is stored locally and, when online, sent to the
 * server. onCreate builds the screen and organization list; the accept icon or menu item checks
 * the name and opens the contact chooser; onActivityResult routes image picking, cropping and the
 * member result by request code. AddGroupToDatabase first stores a pending group under a random
 * UUID, then SendCreateGroupRequestAsync asks the server for the real id on a pool thread. On
 * success the contact, members and chat room are rewritten under that id and the rows under the
 * UUID are deleted.
 */
package com.brarobex;

import anas.chat.client.ChatWebServiceClient;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.brarobex.contacts.ContactsListFragment;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.GroupMembersDAO;
import com.dao.OrganizationDao;
import com.model.CachedContactsBean;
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
import com.util.serverconnections.group.SendGroupRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CreateGroup extends AppCompatActivity{

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; each must
     * stay distinct so every result reaches the right case.
     */
    private static final int DELETE_IMAGE_PROFILE = 4;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    private static final int PICK_FROM_CAMERA = 1;
    private static final int GROUP_MEMBERS_SELECTED = 5;

    /**
     * Sent as extras to ChooseContactsUsingCheckBoxActivity as the allowed range of selected
     * members.
     */
    public static final int maximumNumberOfSelectedContacts= 1000000;
    public static final int minimumNumberOfSelectedContacts= 1;

    /**
     * Creation states read by AddChatRoomForGroup: CREATING_GROUP and FAILED_TO_CREATE_GROUP write
     * a chat-room information entry, while GROUP_CREATED and JOINED_GROUP add a chat-room message.
     */
    public static final int GROUP_CREATED= 0;
    public static final int FAILED_TO_CREATE_GROUP= 1;
    public static final int CREATING_GROUP= 2;
    public static final int JOINED_GROUP= 3;

    /**
     * File names inside the private image directory; the crop output goes to profileImagename,
     * which AddGroupToDatabase later reads back as bytes.
     */
    public static final String profileImagename = "groupImage.bmp";
    public static final String originalProfileImagename = "originalGroupImage.bmp";

    private ImageView mImageView;
    private String imageDir="imageDir";
    private File selectedImagePath;
    /**
     * Static, so it outlives this activity instance; it holds the URI from the last pick so the
     * crop step can delete the source on older APIs.
     */
    private static Uri mImageCaptureUri;
    /**
     * On API 23 and up, path of the file copied from the picked content URI; it is saved in
     * onSaveInstanceState and restored in onCreate, so the crop result can still delete the copy
     * after the activity is recreated.
     */
    private String imagefilePathSDK_23;
    /**
     * Trimmed name set by SetGroupName just before the contact chooser opens; AddGroupToDatabase
     * uses it when the members come back.
     */
    String groupName;
	List<OrganizationBean> organizations;
    /**
     * Organization id stored with the group; stays empty when there are no organizations and is
     * chosen again on every accept click.
     */
    private String selectedPartnerId="";
    private Spinner organziationsSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any result is delivered, so the CROP_FROM_CAMERA case sees the path even
        // if the activity was recreated while the crop app ran.
        if (savedInstanceState != null)
            imagefilePathSDK_23 = savedInstanceState.getString("imagefilePathSDK_23");
        setContentView(R.layout.activity_create_group);
		if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);       
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}

        // private app directory that holds the group image
        selectedImagePath= new ContextWrapper(getApplicationContext())
                .getDir(imageDir, Context.MODE_PRIVATE);

		mImageView = (ImageView) findViewById(R.id.imageGrouoButton1);
        // Done on every create, with the group icon as the drawable for the view.
        ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.ic_stat_group);
		organziationsSpinner = (Spinner) findViewById(R.id.organizationsSpinner);
        organizations = OrganizationDao.getAllOrganizations(AnasSQLiteHelper.getAnasSql(this));
		// Two or more organizations show the spinner; exactly one hides it and uses that id
		// directly; none hides both spinner and label and leaves selectedPartnerId empty.
		if (organizations.size()>1) {
			addOrganizationsToSpinner(organizations,organziationsSpinner );
		} else {
	    	organziationsSpinner.setVisibility(View.GONE);
	        TextView OrganizationId = (TextView) findViewById(R.id.OrganizationId);
	        OrganizationId.setVisibility(View.GONE);
	        if (organizations.size()==1) {
	        	selectedPartnerId = organizations.get(0).getOrganizationId();
	        }
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = getLayoutInflater();
        View v = inflator.inflate(R.layout.actionbar_create_group_title, null);
        getSupportActionBar().setCustomView(v);

        ((ImageView) findViewById(R.id.action_accept_image)).setOnClickListener(new AcceptClickListener());
    }

   
	/**
	 * Spinner items are the organization ids themselves, in list order, so getSelectedItem later
	 * yields the id string that is stored with the group.
	 */
	private void addOrganizationsToSpinner(
			List<OrganizationBean> organizations, Spinner Spinner) {
        List<String> spinnerArray =  new ArrayList<String>();
        for (OrganizationBean org : organizations) {
            spinnerArray.add(org.getOrganizationId());    
		}

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner.setAdapter(adapter);
	}


    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        Log.i("CreateGroup","Option Selected");
    	// The home arrow closes without any name check; the accept items need a non-empty name
    	// first, and in every case the superclass result is returned.
    	switch (item.getItemId()) {
        case android.R.id.home: // Press Back Icon
            finish();
            return true;
	    }
    	
    	if (!IsValidProfileName()) {
        	return super.onOptionsItemSelected( item ); 
    	}

		 switch (item.getItemId()) {
         case R.id.action_accept_next:
         case R.id.action_accept_next1:
        	 launchContactDialog();
             break;
		 }

    	return super.onOptionsItemSelected( item ); 
    }    

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
            final Intent data) {

        // Cancelled or failed results are ignored for every request code, leaving the image and
        // state as they were.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
        case PICK_FROM_FILE:
            // The chooser can return OK with no intent; nothing is done then.
            if(data==null) return;
            
            mImageCaptureUri = data.getData();

            if (mImageCaptureUri != null) {
                // On API 23 and up the content URI is copied to a file under the sent-media path
                // and the crop runs on that file, whose path is kept for deletion after cropping.
                // When the picture came from the camera (FromCamera extra) its content entry is
                // deleted, since only the copy is used.
                if (Build.VERSION.SDK_INT >= 23) {

                    String filePath = MessageParser.getSentPath(4) + MessageParser.getFilename(4);
                    imagefilePathSDK_23 = filePath;

                    ProfileImageUtil.getFileUriFromContentUriForImage(this, mImageCaptureUri, filePath);

                    if (data.getBooleanExtra("FromCamera", false)) {
                        ContentResolver contentResolver = getContentResolver();
                        contentResolver.delete(mImageCaptureUri, null, null);
                    }
                    doCrop(Uri.fromFile(new File(filePath)));
                }
                else {
                    // Older APIs crop the URI directly; clearing it for non-camera picks stops the
                    // crop step from deleting a file that was already on the device.
                    doCrop(mImageCaptureUri);
                    if (!data.getBooleanExtra("FromCamera", false))
                        mImageCaptureUri = null;
                }
            }
            else {
                // An OK result without a URI resets the picture with the noavatar92 placeholder.
                ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.noavatar92);
            }

            break;


        case CROP_FROM_CAMERA:

            // The crop intent was built with profileImagename as its output, so the result is read
            // back from there and shown at 96 by 96.
            byte[] imageByteArray = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);
            ProfileImageUtil.setIcon(this, mImageView, imageByteArray, 96, 96, 1, 0);

            File f = null;
            String path = null;

            // The temporary source image is deleted after cropping. The SDK 23 check here matches
            // the check used when the copy was made, so the copy is deleted.
            if (Build.VERSION.SDK_INT >= 23) {
                path = imagefilePathSDK_23;
                f = new File(path);
            }
            else {
                // On older APIs this uses the static URI, which is still set from the pick step
                // because it is static, unless the picked picture is the user's own.
                if (mImageCaptureUri != null) {
                    path = mImageCaptureUri.getPath();
                    f = new File(path);
                }
            }

            if (f != null && f.exists()) {
                f.delete();
            }


            break;

        case GROUP_MEMBERS_SELECTED:
        	
        	// The chosen numbers are saved as the group and the activity closes right away; the
        	// server request started inside continues on the executor with this activity as its
        	// context.
        	ArrayList<String> selectedContacts = data.getStringArrayListExtra("SELECTED_CONTACTS");
        	AddGroupToDatabase(this,selectedContacts);
        	finish();
            break;

        case DELETE_IMAGE_PROFILE:
            ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.noavatar92);
            break;

        // Camera results are cropped straight from the returned URI, without the API 23 copy made
        // for picked files.
        case PICK_FROM_CAMERA:

            if(data==null) return;

            mImageCaptureUri = data.getData();

            doCrop(mImageCaptureUri);

            break;
        }

    }
    /**
     * Online, the group is stored as pending with CREATING_GROUP, the list is refreshed so it
     * shows at once, and the request is sent with the UUID as the old id so success can replace
     * those rows. Offline, it is stored with FAILED_TO_CREATE_GROUP and no request is sent.
     */
    void AddGroupToDatabase(Context context, ArrayList<String> selectedContacts)
    {
        // Get the group icon which is saved on a local file to bitmap and store it as byte array for save on DB
        byte[] groupImageByteData = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);

        if (((MyApp) getApplicationContext()).isOnline(this)) {
            final String GroupId = CreatePendingGroup(context, groupName, selectedContacts, groupImageByteData, CREATING_GROUP,"",selectedPartnerId);
            AppStatus.RefreshCOntacListActivity(context);
            SendCreateGroupRequestAsync(context, groupName, selectedContacts, groupImageByteData,GroupId,selectedPartnerId);
        } else {
            CreatePendingGroup(context, groupName, selectedContacts, groupImageByteData, FAILED_TO_CREATE_GROUP,"",selectedPartnerId);
        }
    }

    public static String CreatePendingGroup(Context context, String _groupName, ArrayList<String> selectedContactsPhoneNumbers,byte[] groupImage, int groupCreationStatus,String _oldGroupId,String partnerId)
    {
        // A random UUID serves as the local id until the server returns the real one.
        String groupId = UUID.randomUUID().toString();

        AnasSQLiteHelper helper=AnasSQLiteHelper.getAnasSql( context);

        // Stored as pending with picture version "0", empty picture URI and token, and group type
        // 1.
        AddGroup(context, groupId, _groupName, groupImage, "0", "", "", true, _oldGroupId, 1,partnerId);
        AddGroupMembers(context, helper, groupId, selectedContactsPhoneNumbers);

        // 24-hour pattern in the device time zone; the boxed epoch milliseconds are accepted by
        // format as a Number.
        String lastMessageData = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                .format(new Long((new Date()).getTime()));
        AddChatRoomForGroup(context, groupId, lastMessageData, groupCreationStatus);

        return groupId;
    }

    /**
     * Switches the pager to the chat tab when it exists, then runs the blocking request on
     * THREAD_POOL_EXECUTOR so it does not wait behind other AsyncTasks. onPostExecute refreshes
     * the contact list on the UI thread whatever id came back, including null.
     */
    public static void SendCreateGroupRequestAsync(final Context context,final String _groupName, final ArrayList<String> selectedContactsPhoneNumbers,final byte[] groupImage,final String _oldGroupId,final String selectedPartnerId)
    {
        if(ContactsListFragment.viewPager!=null)
        ContactsListFragment.viewPager.setCurrentItem(DrawerLayoutContainer.TAB_CHAT_POSITION);
        new AsyncTask< Void, Void,String >(){
            @Override
            protected String doInBackground( Void... params ) {
                String newGroupId= SendCreateGroupRequest(context, _groupName, selectedContactsPhoneNumbers, groupImage, _oldGroupId,selectedPartnerId);
                return newGroupId;
            }

            @Override
            protected void onPostExecute( String newGroupId ) {
                AppStatus.RefreshCOntacListActivity(context);
                return;
            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) new Void[] {} );
    }

    /**
     * Blocking network call, so it is run off the UI thread by SendCreateGroupRequestAsync.
     * Returns null when getUTF8 gives null, the server id on success, and otherwise the old id.
     * The lookup, request and rewrite all run while holding the lock from getNotificationLock, so
     * other code taking that lock cannot interleave with them.
     */
    public static String SendCreateGroupRequest (Context context, String _groupName, ArrayList<String> selectedContactsPhoneNumbers,byte[] groupImage,String _oldGroupId,String partnerId) {
        final String GroupId;

        AnasSQLiteHelper helper;

        String groupName;
        CachedContactsBean cachedGroup = null;

        helper = AnasSQLiteHelper.getAnasSql( context);

        groupName = ApplicationStatics.getUTF8(_groupName);

        if (groupName == null)
            return null;

        synchronized (((MyApp) context.getApplicationContext()).getNotificationLock()) {
            if (_oldGroupId != null)
                cachedGroup = CachedContactsDAO.getContactInfo(context, _oldGroupId);

            // The request is sent only when no cached entry exists for the old id or that entry
            // reports failedToCreate(); otherwise nothing changes and the old id is returned.
            if (cachedGroup == null || cachedGroup.failedToCreate() == true) {
                SendGroupRequest groupRequest = new SendGroupRequest(
                        context);
                GroupId = groupRequest.createGroup(groupName, selectedContactsPhoneNumbers,partnerId);
                // The server signals failure with the text "ERROR", compared ignoring case; then
                // no local rows change and the old id is returned.
                if (!GroupId.equalsIgnoreCase("ERROR")) {

                    ChatWebServiceClient.UserProfileInfo profileRsult;

                    // When the photo upload returns null the group is still stored, with version
                    // "0" and an empty picture URI and token.
                    profileRsult = CreateGroupProfilePhoto(GroupId,
                            groupName, groupImage, context, true);

                    if (profileRsult != null)
                        AddGroup(context, GroupId, groupName, groupImage,
                                String.valueOf(profileRsult.getPictureVersion()),
                                profileRsult.getPictureUri(),
                                profileRsult.getPictureToken(),
                                false,"",1,partnerId);
                    else
                        AddGroup(context, GroupId, groupName, groupImage,
                                "0", "", "",false,"",1,partnerId);

                    // The local user's international number becomes the owner row (member type 1),
                    // separate from the selected members (type 0).
                    final String userId = (new PresistanceStore(context))
                            .getInternationalPhoneNumber();


                    AddGroupOwner(context, helper, GroupId, userId);
                    AddGroupMembers(context, helper, GroupId,
                            selectedContactsPhoneNumbers);

                    String lastMessageData = (new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss")).format(new Long(
                            (new Date()).getTime()));

                    AddChatRoomForGroup(context, GroupId, lastMessageData,
                            GROUP_CREATED);

                    // The rows under the pending id are removed only after the new ones are
                    // written, so the new rows exist before the old ones go.
                    if (_oldGroupId != null)
                    {
                        CachedContactsDAO.deleteCachedContact(_oldGroupId,
                                helper);
                        GroupMembersDAO.deleteGroupMembers(_oldGroupId,context);
                        ChatRoomInformationDAO.deleteChatRoom(_oldGroupId,context);

                    }
                    return GroupId;
                }
                return _oldGroupId;
            }
            else
                return _oldGroupId;
        }

    }

    /**
     * Builds a new profile with id -1, profile type 1, picture version 1 and the group id in the
     * phone number field, then sends it with the session id and the user's number. Returns the
     * server's profile, or null when CreateProfile returns null.
     */
    public static ChatWebServiceClient.UserProfileInfo CreateGroupProfilePhoto (String groupId, String groupName , byte[] bitmapdata, Context context, boolean canceable)
    {
        PresistanceStore presistanceStore = new PresistanceStore(context);
        SharedPresistanceStore  preferenceStore = new SharedPresistanceStore(context);

        ChatWebServiceClient.UserProfileInfo profileInfo = new ChatWebServiceClient.UserProfileInfo();
        profileInfo.setName(groupName);
        profileInfo.setId(-1L);
        profileInfo.setProfileType(1L);
        profileInfo.setNewProfile();
        profileInfo.setPhoneNumber(groupId);
        profileInfo.setPictureVersion(1L);

        ChatWebServiceClient.UserProfileInfo profileResult = CreateProfileRequest.CreateProfile(profileInfo, bitmapdata, preferenceStore.getSessionId(), presistanceStore.getInternationalPhoneNumber(), context, canceable);

        if (profileResult != null) {
            return  profileResult;
        }

        return profileResult;
    }

    /**
     * Builds an in-chat notice: media type 1000, status 2, empty sender, a fresh random message
     * id, and the group id as both room and recipient, dated now.
     */
    public static ChatRoomBean getchatRoomBean (Context context, String GroupId, String Message)
    {
        ChatRoomBean chatRoomBean = new ChatRoomBean();

        chatRoomBean.setMediaType(1000);
        chatRoomBean.setMessageDate(new Date(new java.util.Date().getTime()));
        chatRoomBean.setMessageFrom("");
        chatRoomBean.setMessageID(UUID.randomUUID().toString());
        chatRoomBean.setMessageStatus(2);
        chatRoomBean.setMessageText(Message);
        chatRoomBean.setMessageTo(GroupId);
        chatRoomBean.setRoomID(GroupId);

        return chatRoomBean;
    }

    /**
     * Any status other than the four constants writes nothing.
     */
    public static void AddChatRoomForGroup(Context context, String groupId, String lastMessageDate, int groupCreationStatus)
    {
        switch (groupCreationStatus) {
        case GROUP_CREATED:
            String messageText=context.getResources().getString(R.string.group_created);
            ChatRoomBean chatRoomBean = getchatRoomBean(context, groupId, messageText);
            ChatRoomDAO.addChatRoom(chatRoomBean, context, 2, false, lastMessageDate);
            break;
        case FAILED_TO_CREATE_GROUP:
            messageText=context.getResources().getString(R.string.group_creation_failed);
            ChatRoomInformationDAO.AddChatRoomForId(context,groupId,messageText);
            break;
        case JOINED_GROUP:
            messageText=context.getResources().getString(R.string.group_joined);
            chatRoomBean = getchatRoomBean(context,groupId,messageText);
            ChatRoomDAO.addChatRoom(chatRoomBean, context, 2, false, lastMessageDate);
            break;
        case CREATING_GROUP:
            messageText=context.getResources().getString(R.string.creating);
            ChatRoomInformationDAO.AddChatRoomForId(context,groupId,messageText);
            break;
        }
    }

    /**
     * Same mapping as the Context version, but every write goes through the given open database.
     */
    public static void AddChatRoomForGroup(SQLiteDatabase db, Context context, String groupId, String lastMessageDate, int groupCreationStatus)
    {
        switch (groupCreationStatus) {
            case GROUP_CREATED:
                String messageText=context.getResources().getString(R.string.group_created);
                ChatRoomBean chatRoomBean = getchatRoomBean(context, groupId, messageText);
                ChatRoomDAO.addChatRoom(db,chatRoomBean, context, 2, false, lastMessageDate);
                break;
            case FAILED_TO_CREATE_GROUP:
                messageText=context.getResources().getString(R.string.group_creation_failed);
                ChatRoomInformationDAO.AddChatRoomForId(db,context,groupId,messageText);
                break;
            case JOINED_GROUP:
                messageText=context.getResources().getString(R.string.group_joined);
                chatRoomBean = getchatRoomBean(context,groupId,messageText);
                ChatRoomDAO.addChatRoom(db,chatRoomBean, context, 2, false, lastMessageDate);
                break;
            case CREATING_GROUP:
                messageText=context.getResources().getString(R.string.creating);
                ChatRoomInformationDAO.AddChatRoomForId(db,context,groupId,messageText);
                break;
        }
    }

    /**
     * Thin wrapper that stores the group as a cached contact, passing the fixed value 2 alongside
     * the group type.
     */
    public static void AddGroup(Context context,String groupId, String groupName,byte[] groupImage, String pictureVersion, String pictureUri, String pictureToken, boolean groupPending,String _oldGroupId,int groupType,String partnerId)
    {

        CachedContactsDAO.AddNewContact(context, groupId, groupName,groupImage,pictureVersion,pictureUri, pictureToken, groupPending,groupType,2,_oldGroupId,partnerId);
    }

    /**
     * Removes the picture file directly; the boolean from delete is ignored, so a missing file is
     * not reported.
     */
    void DeleteGroupImage()
    {
        File f= new File(selectedImagePath,profileImagename);
        f.delete();
    }

    /**
     * One GroupMember object is refilled and passed for each number; each row gets type 0 and
     * status 0. An empty list adds nothing, and duplicate numbers are added as given.
     */
    public static void AddGroupMembers(Context context,AnasSQLiteHelper helper, String groupId, ArrayList<String> membersPhoneNumbers)
    {
        GroupMember groupMember = new GroupMember();
        for (int i = 0; i < membersPhoneNumbers.size(); i++) {
             groupMember.setMemberPhoneNumber(membersPhoneNumbers.get(i));
             groupMember.setMemberType(0);
             groupMember.setGroupId(groupId);
             groupMember.setStatus(0);
             GroupMembersDAO.addGroupMember(groupMember,context);
        }
    }

    /**
     * The owner row gets type 1; its status is not set here, so it keeps the GroupMember default.
     */
    static void AddGroupOwner(Context context, AnasSQLiteHelper helepr,String groupId, String ownerPhoneNumber)
    {
        GroupMember groupMember = new GroupMember();
        groupMember.setMemberPhoneNumber(ownerPhoneNumber);
        groupMember.setMemberType(1);
        groupMember.setGroupId(groupId);
        GroupMembersDAO.addGroupMember(groupMember,context);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagefilePathSDK_23", imagefilePathSDK_23);
    }

    /**
     * Returns true without inflating a menu, so this activity adds no items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Prefixing "" turns the text into a String; a name of only spaces trims to length 0 and is
     * rejected with a toast.
     */
    private boolean IsValidProfileName(){
    	String ProfileName = ""+((TextView) findViewById(R.id.profileNameEditText)).getText();
    	ProfileName = ProfileName.trim();
    	if (ProfileName.length()==0) {
    		Toast.makeText(this,getResources().getString(R.string.GROUP_NAME_NOT_EMPTY),Toast.LENGTH_SHORT).show();
        	return false;
    	}
    	return true;
    }
    
    /**
     * Uses the same trim as IsValidProfileName, so the stored name matches the one that passed the
     * check.
     */
    void SetGroupName(){
    	String ProfileName = ""+((TextView) findViewById(R.id.profileNameEditText)).getText();
    	ProfileName = ProfileName.trim();
        groupName = ProfileName;
    }

   /**
    * SetGroupName runs first so groupName is set before the member result arrives in
    * onActivityResult.
    */
   public void launchContactDialog() {
        SetGroupName();
        Intent intent = new Intent(CreateGroup.this,ChooseContactsUsingCheckBoxActivity.class);

        intent.putExtra("minimumNumberOfSelectedContact",minimumNumberOfSelectedContacts);
        intent.putExtra("maximumNumberOfSelectedContacts",maximumNumberOfSelectedContacts);

        startActivityForResult(intent, GROUP_MEMBERS_SELECTED);
   }

    /**
     * Uses request code PICK_FROM_FILE, so a camera shot taken through this chooser also arrives
     * in that case, flagged by FromCamera; HAS_IMAGE tells the chooser whether a picture already
     * exists.
     */
    public void selectGroupImage(View v){

        Intent intent = new Intent(this, ChooseAppToGetImageDialog.class);
        intent.putExtra("HAS_IMAGE",ProfileImageUtil.hasProfileImage(selectedImagePath,profileImagename));

        startActivityForResult(intent, PICK_FROM_FILE);
    }

    /**
     * The crop output is 56 by 56 into profileImagename; when ProfileImageUtil returns no intent,
     * no crop is started and the image stays as it was.
     */
    private void doCrop(Uri mImageCaptureUri) {
        Intent intent = ProfileImageUtil.doCrop(this, mImageCaptureUri, CROP_FROM_CAMERA, imageDir, profileImagename, originalProfileImagename, 56, 56);

        if (intent != null)
            startActivityForResult(intent, CROP_FROM_CAMERA);
    }

    /**
     * Picks the partner id at click time with the same rule as onCreate, reading the spinner only
     * when there are two or more organizations, then opens the contact chooser.
     */
    private class AcceptClickListener implements View.OnClickListener {
        public AcceptClickListener(){}

        @Override
        public void onClick(View v) {
            // user profile name validation
            if (!IsValidProfileName()) {
                return;
            }

            if (organizations==null || organizations.size()==0) {
                selectedPartnerId="";
            } else if (organizations.size()==1) {
                selectedPartnerId=organizations.get(0).getOrganizationId();
            } else {
                selectedPartnerId= String.valueOf(organziationsSpinner.getSelectedItem());
            }
            launchContactDialog();
        }
    }
}
