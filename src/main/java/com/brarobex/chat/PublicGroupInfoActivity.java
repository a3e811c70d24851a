/*
 * Shows one public group's details and lets its owner change them: the screen reads the groupId
 * extra, loads the group's cached contact and chat room records, and fills the collapsing header,
 * mute switch, custom notification row, group image and member list. Members come from the server
 * in pages of up to 500. getPublicGroupMembers hands the JSON reply to parseGroupResult and
 * processGroupInformationObject, which append to the static gruopMemberArray that MembersAdapter
 * reads. Owner actions (adding members, renaming, changing the picture) start other screens for a
 * result; onActivityResult then sends the change on a background AsyncTask. The flags changePic,
 * changeContact, deleteGroup and changeGroupname build up during the visit and are handed back to
 * the caller by finish.
 */
package com.brarobex.chat;

import anas.chat.client.ChatWebServiceClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.As7ab.R;
import com.brarobex.ChooseAppToGetImageDialog;
import com.brarobex.CreateProfileActivity;
import com.brarobex.contacts.ChatMenu;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.brarobex.contacts.PublicGroupChatInfoContactDialog;
import com.brarobex.publicgroup.PublicGroupModel;
import com.controller.NotificationsProcess;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.ContactNotificationDAO;
import com.dao.GroupMembersDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomInformationBean;
import com.model.ContactNotification;
import com.model.GroupMember;
import com.velverex.CustomNotificationsSetting;
import com.velverex.profile.ProfilePresistanceStore;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.SharedPresistanceStore;
import com.util.Utilities;
import com.util.serverconnections.CreateProfileRequest;
import com.util.serverconnections.group.AddGroupContact;
import com.util.serverconnections.group.DeleteBroadcastRequest;
import com.util.serverconnections.group.DeleteGroupContactRequest;
import com.util.serverconnections.group.GetPublicGroupMembers;
import com.views.CollapsingToolbarSubtitleHeader;
import com.views.ScaleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one public group. It also listens to the app bar offset so it can swap between the
 * expanded header and the toolbar header as the bar collapses.
 */
public class PublicGroupInfoActivity extends AppCompatActivity

        implements AppBarLayout.OnOffsetChangedListener
{
    /**
     * Member list shared by the activity and every MembersAdapter it creates. onCreate recreates
     * it, AddGroupMember and AddGroupmembersToAdapter append to it, and the adapters hold this
     * same list object rather than a copy.
     */
    public static ArrayList<GroupMember> gruopMemberArray;

    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_header_view)
    CollapsingToolbarSubtitleHeader toolbarHeaderView;
    @BindView(R.id.float_header_view)
    CollapsingToolbarSubtitleHeader floatHeaderView;
    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbarLayout;
    @BindView(R.id.editGroupName)
    ImageButton editGroupNameButton ;

    @BindView(R.id.editGroupNameToolbar)
    ImageButton editGroupNameToolbarButton ;


    /**
     * Starts false, so the first offset with the bar not fully collapsed hides the toolbar header;
     * it then flips on each crossing of the fully collapsed point.
     */
    private boolean isHideToolbarView = false;
    /**
     * Request codes for startActivityForResult. Each one is routed to its own case in
     * onActivityResult.
     */
    private static final int CROP_FROM_CAMERA = 2;

    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 3;
    private static final int DELETE_IMAGE_PROFILE = 4;
    private static final int CHANGE_GROUP_NAME = 5;
    private static final int PICK_GROUP_CONTACTS = 6;

    /**
     * Height bounds in pixels passed to Utilities.setListViewHeightBasedOnChildren after each
     * member fetch.
     */
    int listViewMinHeight = 0;
    int listViewMaxHeight = 800;
    RelativeLayout customNotificationLayout;

    private View header;
    /**
     * Static, so it is still set when a later CROP_FROM_CAMERA result arrives. That case deletes
     * the file at this URI's path after the cropped image has been read.
     */
    private static Uri mImageCaptureUri;
    private ScaleImageView mImageView;
    /**
     * File name inside selectedImagePath that the crop step writes and that CROP_FROM_CAMERA reads
     * back.
     */
    private static final String profileImagename="groupImage.bmp";
    ListView contactsListView ;
    TextView  numberOfContactsInGroupTv ;
    private MembersAdapter myAdapter;
    /**
     * Paging cursor sent as the starting id of each member request. The scroll listener requests
     * the next page only when this is positive and differs from lastMemberIdSent, so one cursor
     * value is never fetched twice by scrolling.
     */
    public static long lastGroupMemberId = 0;
    private static long lastMemberIdSent = 0;
    CachedContactsBean groupBean;
    ChatRoomInformationBean chatRoomInfoBean;
    String groupId;
    private File selectedImagePath ;
    /**
     * Set in onCreate from the member type of the user's own membership row; it gates renaming,
     * adding members and the image actions.
     */
    private boolean IAmOwner = false;
    /**
     * These four flags are only ever set to true here and are returned to the caller by finish.
     */
    private boolean changePic = false;
    private boolean changeContact = false;
    private boolean deleteGroup = false;
    private boolean changeGroupname = false;
    private String imageDir="imageDir";
    CompoundButton.OnCheckedChangeListener muteChangeListener;
    /**
     * Page size sent with every member request.
     */
    final int maxRow = 500;
    /**
     * Single model instance overwritten by each parsed reply; only its member count is shown on
     * screen.
     */
    PublicGroupModel publicGroupModel = new PublicGroupModel();
    /**
     * Decides what tapping the image does: with no image the owner picks one, with an image the
     * picture is shown full screen.
     */
    private boolean hasImage = false;
    ProgressDialog connectToServerProgressDialog = null;
    int contactClass;
    /**
     * Stays empty unless the group's contact class is 1 or 2, in which case onCreate fills in a
     * localized "Created" line.
     */
    String creationDate = "";

    /**
     * Builds the whole screen from local records first and then starts the first member fetch. The
     * order matters: gruopMemberArray, the adapter and the header row must exist before
     * getPublicGroupMembers returns, and the owner check must run before the leave/delete button
     * is wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collapsing_toolbar_group_info);

        ButterKnife.bind(this);

        // A single space keeps the collapsing layout's own title blank; the two header views show
        // the name instead.
        collapsingToolbarLayout.setTitle(" ");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without this listener onOffsetChanged never runs and the toolbar header never switches
        // visibility.
        appBarLayout.addOnOffsetChangedListener(this);

        // The status bar colour calls below exist only from Lollipop on; older devices keep the
        // theme's status bar.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final PresistanceStore store = new PresistanceStore(this);

        // Without extras groupId stays null and the lookups below run with a null id.
        if (getIntent().getExtras() != null)
        {
            groupId = (String) this.getIntent().getExtras().get("groupId");
        }

        // A fresh list for each creation, so members left over from a previously opened group do
        // not show before the first fetch.
        gruopMemberArray = new ArrayList<GroupMember>();
        contactsListView = (ListView) findViewById(R.id.contacts_in_group_list);

        // The header is bound here before the creation date is known, then bound again below for
        // contact classes 1 and 2.
        groupBean = CachedContactsDAO.getContactInfo(this, groupId);
        chatRoomInfoBean = ChatRoomInformationDAO.getChatByRoomId(groupId,this);
        toolbarHeaderView.bindTo(groupBean.getDisplayName(),creationDate);
        floatHeaderView.bindTo(groupBean.getDisplayName(),creationDate);
        // mute switch
        ContactNotification temp = ContactNotificationDAO.getContactNotificationByContactId(groupId,
                AnasSQLiteHelper.getAnasSql(this));
        final SwitchCompat muteSwitch = (SwitchCompat) findViewById(R.id.mute_notification_switch);

        // The switch shows checked exactly when a ContactNotification row exists for this group.
        if(temp == null){
            muteSwitch.setChecked(false);

        }else{
            muteSwitch.setChecked(true);
        }

        //custom_notification_layout
        customNotificationLayout = (RelativeLayout) findViewById(R.id.custom_notification_layout);
        customNotificationLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showCustomNotification();
            }
        });
        showCustomNotificationSubTitle();
        // Blocked state is passed as 1 or 0. Of the delegate callbacks below, only
        // muteNotification does any work on this screen.
        final ChatMenu chatMenu = new ChatMenu(this,
                groupId, groupBean.getContactClass(),
                groupBean.getContactType(),
                groupBean.isBlocked() ? 1 : 0,groupBean.getDisplayName());

        final PublicGroupInfoActivity activity = this;
        chatMenu.setDelegate(new ChatMenu.ChatMenuDelegate() {
            @Override
            public void resetStarAll() {

            }

            @Override
            public void DeleteConversation() {
            }

            @Override
            public void ClearConversation() {
            }

            @Override
            public void Block(boolean flag) {
            }

            // Called after the menu has changed the mute state. It reads the stored row again and
            // sets the switch with its listener detached, so setChecked does not trigger another
            // toggle through muteChangeListener.
            @Override
            public void muteNotification() {

                ContactNotification temp = ContactNotificationDAO.getContactNotificationByContactId(groupId,
                        AnasSQLiteHelper.getAnasSql(activity));
                if(temp == null){
                    muteSwitch.setOnCheckedChangeListener(null);
                    muteSwitch.setChecked(false);
                    muteSwitch.setOnCheckedChangeListener(muteChangeListener);
                }else{
                    muteSwitch.setOnCheckedChangeListener(null);
                    muteSwitch.setChecked(true);
                    muteSwitch.setOnCheckedChangeListener(muteChangeListener);
                }
            }

            @Override
            public void Search() {
            }

        });

        // Reverts the user's toggle at once, detaching the listener so the revert does not call
        // back into itself, and then lets chatMenu change the mute state. The switch reaches its
        // final state only through the muteNotification callback above. That callback reads this
        // field when it runs, so assigning it after the delegate is created still works.
        muteChangeListener =
                new CompoundButton.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                        muteSwitch.setOnCheckedChangeListener(null);
                        muteSwitch.setChecked(!isChecked);
                        muteSwitch.setOnCheckedChangeListener(this);
                        chatMenu.muteNotification();
                    }
                };
        muteSwitch.setOnCheckedChangeListener(muteChangeListener);


        mImageView = (ScaleImageView) findViewById(R.id.groupProfileImage);
        mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DisplayGroupImage(v);
            }
        });

        // hasImage becomes true whenever picture bytes exist, even if decoding them yields no
        // bitmap and the view keeps its default image.
        if(this.groupBean !=null && this.groupBean.getPicture() != null && this.groupBean.getPicture().length >0) {
            Bitmap bitmap = ProfileImageUtil.loadImageFromByteArray(this.groupBean.getPicture());
            if (bitmap != null)
                mImageView.setImageBitmap(bitmap);
            hasImage = true;
        }

        // For classes 1 and 2 chatRoomInfoBean must exist, because its creation date is read
        // without a null check. The date is formatted as hour:minute followed by month/day/year.
        if (groupBean.getContactClass() == 1 || groupBean.getContactClass()==2)
        {
            Date createDate = new Date(chatRoomInfoBean.getCreationDate().getTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm, MM/dd/yyyy");
            String dateFormated = dateFormat.format(createDate);
            creationDate =  getResources().getString(R.string.Created) + " " + dateFormated;
            toolbarHeaderView.bindTo(groupBean.getDisplayName(),creationDate);
            floatHeaderView.bindTo(groupBean.getDisplayName(),creationDate);
        }

        numberOfContactsInGroupTv = (TextView) findViewById(R.id.number_contacts_in_group_list);
        // Finds the user's own membership row by their international phone number. A null result
        // means the user is not listed as a member locally.
        GroupMember member = GroupMembersDAO.getGroupMember(groupId, store.getInternationalPhoneNumber(), this);

        if (member != null && member.getMemberType() == 1)// group owner
        {
            IAmOwner = true;
            // The owner gets a header row in the list that opens the contact picker to add
            // members.
            header = (View) getLayoutInflater().inflate(R.layout.group_info_footer, null);
            header.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    launchChooseContactsWithData();
                }
            });
            contactsListView.addHeaderView(header);
        }
        else
        {
            IAmOwner = false;
            editGroupNameButton.setVisibility(View.GONE);
            editGroupNameToolbarButton.setVisibility(View.GONE);
        }

        // The adapter is given the same list object that the fetch callbacks fill.
        myAdapter = new MembersAdapter(this, R.layout.contact_row_group_info, gruopMemberArray, IAmOwner , groupId);


        contactsListView.setAdapter(myAdapter);
        contactsListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState)
            {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
            {
                // Requests the next page when the last row is visible and the list has scrolled
                // past its first row. For example, firstVisibleItem 5 with 10 visible rows and 15
                // in total triggers a request, while the same counts with firstVisibleItem 0 do
                // not.
                if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount == totalItemCount)
                {
                    if (lastGroupMemberId != lastMemberIdSent && lastGroupMemberId > 0)
                    {
                        lastMemberIdSent = lastGroupMemberId;
                        getPublicGroupMembers(false);
                    }
                }
            }
        });

        // App-private directory "imageDir" where the cropped group image is stored and read back.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        selectedImagePath = cw.getDir(imageDir, Context.MODE_PRIVATE);


        Button btnLeaveGroup = (Button) findViewById(R.id.btn_delete_group);
        // A member whose status is not 2 can leave the group. Anyone else (no membership row, or
        // status 2) gets a button that deletes the group locally, and the add-members header is
        // removed.
        if (member != null && member.getStatus() != 2)
        {
            btnLeaveGroup.setText(getResources().getString(R.string.exit_group));
            btnLeaveGroup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                	//Exit Group
                    exitGroup(groupBean.getDisplayName());
                }
            });
        }
        else
        {
            contactsListView.removeHeaderView(header);
            //Delete Group
            btnLeaveGroup.setText(getResources().getString(R.string.delete_group));
            btnLeaveGroup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    displayDialogDeleteGroup(getResources().getString(R.string.delete) +" \"" + groupBean.getDisplayName() + "\" " + getResources().getString(R.string.group));
                }
            });
        }

        // First page request. It starts from whatever value the static lastGroupMemberId currently
        // holds.
        getPublicGroupMembers(false);
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Refreshed on every resume because the custom notification screen may have changed the
        // stored preference.
        showCustomNotificationSubTitle();
    }
    /**
     * Reads the default-preferences flag "custom_conversation_tone" plus groupId. INVISIBLE rather
     * than GONE keeps the row's layout unchanged when the subtitle is hidden.
     */
    void showCustomNotificationSubTitle(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasCustomNotification = sp.getBoolean("custom_conversation_tone"+groupId, false);
        TextView customNotificationSubtitle = (TextView) findViewById(R.id.custom_notification_subtitle);
        if(hasCustomNotification){
            customNotificationSubtitle.setVisibility(View.VISIBLE);
        }else{
            customNotificationSubtitle.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i)
    {
        // The fraction of the bar collapsed. With a range of 300, an offset of -300 gives 1 and
        // shows the toolbar header, and -150 gives 0.5 and hides it. The isHideToolbarView checks
        // make each change happen once per crossing. A range of 0 gives NaN, which fails both
        // tests, so nothing changes.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(i) / (float) maxScroll;

        if (percentage == 1f && isHideToolbarView)
        {
            {
                toolbarHeaderView.setVisibility(View.VISIBLE);
                isHideToolbarView = !isHideToolbarView;

                if (IAmOwner)

                {
                    editGroupNameToolbarButton.setVisibility(View.VISIBLE);
                }

            }

        }
        else if (percentage < 1f && !isHideToolbarView)
        {
            {
                toolbarHeaderView.setVisibility(View.GONE);
                isHideToolbarView = !isHideToolbarView;

                if (IAmOwner)

                {
                    editGroupNameToolbarButton.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Adapter over the static member list. The super constructor is given no items, so getCount
     * and getItem read the data field instead of ArrayAdapter's own storage. Row clicks are
     * handled by per-row ListMemberClickListener objects.
     */
    public static class MembersAdapter extends ArrayAdapter<GroupMember> implements View.OnClickListener
    {

        private ArrayList<GroupMember> data;
        /**
         * Taken from the context each adapter instance is created with.
         */
        private LayoutInflater inflater = null;
        /**
         * Scratch field reused on every getView call for the member being bound.
         */
        GroupMember    tempValues = null;
        int            position   = 0;
        boolean IAmOwner;
        String groupId;
        private int res;
        private Context context;

        public MembersAdapter(Context context, int textViewResourceId, ArrayList<GroupMember> objects, boolean iAmOwner, String groupId)
        {
            super(context, textViewResourceId);
           data = objects;
           IAmOwner = iAmOwner;
           this.groupId =groupId;
           this.context = context;
           this.res = textViewResourceId;

            // Cache the LayoutInflater to avoid asking for a new one each time.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Swaps the backing list reference and redraws. Passing the same list object again simply
         * refreshes the rows.
         */
        public void setGroupsList(ArrayList<GroupMember> contactsList)
        {
        	this.data = contactsList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return data.size();
        }

        @Override
        public GroupMember getItem(int i)
        {
            return data.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The row id is the position, so ids are not stable when the list changes.
            return i;
        }

        /**
         * The ViewHolder class.
         */
        public class ViewHolder
        {
            TextView  textViewName;
            TextView  textViewStatus;
            TextView  textViewGroupOwner;
            // Reference to the image for the cell.
            ImageView icon;

        }

        /**
         * Uses the view-holder pattern: new rows are inflated and tagged with a holder, and
         * recycled rows reuse it. The user's own row shows "You", their stored profile status and
         * image. Other rows show the cached contact's name and status when one exists, otherwise
         * the server profile name or an "UnKnown Contact" placeholder.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup viewgroup)
        {
            View vi = convertView;
            ViewHolder holder;

            if (convertView == null)
            {
                // Inflate the view for each item.
                vi = inflater.inflate(res, null);

                holder = new ViewHolder();
                holder.textViewName = (TextView) vi.findViewById(R.id.textViewName);
                holder.textViewGroupOwner = (TextView) vi.findViewById(R.id.textViewGroupOwner);
                holder.textViewStatus = (TextView) vi.findViewById(R.id.textViewStatus);
                holder.icon = (ImageView) vi.findViewById(R.id.contactProfileImageView);
                holder.textViewName.setVisibility(View.VISIBLE);
                holder.textViewGroupOwner.setVisibility(View.GONE);
                vi.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) vi.getTag();
            }

            // Rows are bound only while the list has items, so with an empty list a recycled row
            // keeps its old content.
            if (data.size() > 0)
            {
                tempValues = null;
                tempValues = (GroupMember) data.get(pos);

                String normalizedPhoneNumber = tempValues.getMemberPhoneNumber();
                String profileName = tempValues.getProfileName();
                holder.textViewGroupOwner.setVisibility(View.GONE);
                holder.textViewStatus.setText("");

                // One database lookup per bound row. The icon set just below is replaced later if
                // this row is the user's own.
                CachedContactsBean bean = CachedContactsDAO.getCachedContactByNormailizedPhone(normalizedPhoneNumber, AnasSQLiteHelper.getAnasSql(context));

                if (bean != null)
                {
                    ProfileImageUtil.setIcon(context, holder.icon, bean.getPicture(),56,56,0,bean.getDefaultPictureID());
                }
                else
                {
                    ProfileImageUtil.setIcon(context, holder.icon, null,56,56,0,0);
                }

                // Compared case-insensitively with the user's own number. The own row gets no
                // click listener, so tapping yourself does nothing.
                if (normalizedPhoneNumber.equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber()))
                {
                    vi.setOnClickListener(null);

                    profileName = context.getResources().getString(R.string.You);
                    holder.textViewName.setText(profileName);
                    ProfilePresistanceStore profileStore = new ProfilePresistanceStore(context);
                    // The status comes from ProfilePresistanceStore, keyed by the cached bean's
                    // profile id.
                    if (bean != null)
                        holder.textViewStatus.setText(profileStore.getProfileStatus(bean.getProfileId()));

                    // show the user's own stored profile image
                    ContextWrapper cw = new ContextWrapper(context);
                    File saveImagePath = cw.getDir(CreateProfileActivity.imageDir, Context.MODE_PRIVATE);
                    // A fixed file name inside CreateProfileActivity's image directory. The icon
                    // loaded from it replaces any icon set from the cached bean above.
                    String imageName =  "profileImage1.bmp";
                    byte[] imageByteArray = ProfileImageUtil.loadImageFromStorageAsByteArray(saveImagePath,imageName) ;
                    ProfileImageUtil.setIcon(context,holder.icon,imageByteArray,56,56,0,0);


                    if (tempValues.getMemberType() == 1)
                    {
                        holder.textViewGroupOwner.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (bean != null)
                    {
                        profileName = bean.getDisplayName();
                        holder.textViewStatus.setText(bean.getStatus());
                    }
                    else if (profileName == null || profileName.equals(normalizedPhoneNumber))
                    {
                        profileName = "UnKnown Contact";
                    }
                    holder.textViewName.setText(profileName);

                    boolean isOwner = false;
                    if (tempValues.getMemberType() == 1)
                    {
                        holder.textViewGroupOwner.setVisibility(View.VISIBLE);
                        isOwner = true;
                    }

                    // With a cached bean the listener receives the display name in its
                    // phone-number slot and null as the name, since it uses the bean itself.
                    // Without one it receives the number and the server profile name and builds a
                    // bean from them on click.
                    if (bean != null)
                    {
                        vi.setOnClickListener(new ListMemberClickListener(context,IAmOwner, groupId, bean, isOwner, profileName,null));
                    }
                    else
                    {
                        vi.setOnClickListener(new ListMemberClickListener(context,IAmOwner, groupId, bean, isOwner, normalizedPhoneNumber,profileName));
                    }
                }
            }
            return vi;
        }

        @Override
        public void onClick(View v)
        {
            Log.i("CustomAdapter", "=====Row button clicked=====");
        }

        /**
         * Holds everything a row click needs, so the dialog can be opened without looking the
         * member up again.
         */
        private class ListMemberClickListener implements View.OnClickListener
        {
            CachedContactsBean cachedContactbean;
            boolean isOwner;
            boolean IAmOwner;
            String groupId;
            String normalizedPhoneNumber;
            String profileName;
            Context context;


            public ListMemberClickListener(Context contex,boolean iAmOwner, String groupId, CachedContactsBean cachedContactbean, boolean IsOwner, String nNumber,String pName)
            {
                this.cachedContactbean = cachedContactbean;
                this.isOwner = IsOwner;
                IAmOwner = iAmOwner;
                this.profileName = pName;
                this.groupId = groupId;
                normalizedPhoneNumber = nNumber;
                this.context = contex;
            }

            @Override
            public void onClick(View v)
            {

                // Contact type 2 on the cached bean is passed on to the dialog as coming from a
                // public group.
                boolean fromPublicGroup = false;
                if(cachedContactbean != null && cachedContactbean.getContactType() == 2)
                    fromPublicGroup = true;

                // Members missing from the local cache get a temporary bean carrying just their
                // number and name. The field is reassigned, so later clicks reuse that bean.
                if(cachedContactbean == null)
                {
                    cachedContactbean = new CachedContactsBean();
                    cachedContactbean.setNormalizedPhoneNumber(normalizedPhoneNumber);
                    cachedContactbean.setDisplayName(profileName);
                }

                // The dialog opens only for numbers other than the user's own; 1 is passed as its
                // mode argument.
                if(!cachedContactbean.getNormalizedPhoneNumber()
                        .equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber()))
                    new PublicGroupChatInfoContactDialog((Activity) context,cachedContactbean,isOwner,IAmOwner,groupId,1,fromPublicGroup);

            }

        }
    }

    /**
     * Sends one page request starting at lastGroupMemberId for up to maxRow members. With
     * justUpdateCount true, the reply still appends members to gruopMemberArray but the adapter is
     * not handed the list again; only the list height and the member count are refreshed.
     */
    public void getPublicGroupMembers(final boolean justUpdateCount)
    {
        GetPublicGroupMembers memberInPublicGroupRequest = new GetPublicGroupMembers(this);
        memberInPublicGroupRequest.setDelegate(new GetPublicGroupMembers.PublicGroupMembersDelegate()
        {
            @Override
            public void PostExecute(String result)
            {
                // A null, empty or "ERROR" reply is ignored: the list and count stay as they were.
                if (result != null && !result.equalsIgnoreCase("ERROR") && result.length() > 0)
                {

                    Log.i("PublicGroupInfoActivity", result);

                    parseGroupResult(result);
                    if(!justUpdateCount) {
                        myAdapter.setGroupsList(gruopMemberArray);
                        contactsListView.invalidate();
                    }

                    // Sizes the list to its rows, within listViewMinHeight and listViewMaxHeight,
                    // because its height is fixed by this call rather than by scrolling.
                    Utilities.setListViewHeightBasedOnChildren( contactsListView,listViewMaxHeight,listViewMinHeight);

                    numberOfContactsInGroupTv.setText(String.valueOf(publicGroupModel.getNumberOfGroupMembers()));
                   

                }
            }
        });

        memberInPublicGroupRequest.GetPublicGroupMembersRequest(groupId,lastGroupMemberId,maxRow);

    }

    /**
     * Malformed JSON is logged and dropped, so the list simply does not change.
     */
    public void parseGroupResult(String result)
    {
        if (result != null)
        {
            try
            {
                JSONObject obj = new JSONObject(result);
                processGroupInformationObject(obj);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * groupId, groupName and contacts are required. Each optional field is reset to "" or 0 before
     * being read, so a value from an earlier reply never carries over. If a required key is
     * missing the method returns null, but any members already added stay in the list. The local
     * groupId shadows the field and is stored only in the model.
     */
    PublicGroupModel processGroupInformationObject(JSONObject obj)
    {
        try
        {
            String groupId = obj.getString("groupId");
            publicGroupModel.setGroupId(groupId);

            String groupName = obj.getString("groupName");

            publicGroupModel.setGroupName(groupName);

            publicGroupModel.setPictureUrl("");
            if(!obj.isNull("pictureUri"))
            {
                String pictureUri = obj.getString("pictureUri");
                publicGroupModel.setPictureUrl(pictureUri);
            }

            publicGroupModel.setOwnerAuthenticated("");
            if(!obj.isNull("ownerAuthenticated"))
            {
                String ownerAuthenticated = obj.getString("ownerAuthenticated");
                publicGroupModel.setOwnerAuthenticated(ownerAuthenticated);
            }

            publicGroupModel.setOwnerName("");
            if(!obj.isNull("ownerName"))
            {
                String ownerName = obj.getString("ownerName");
                publicGroupModel.setOwnerName(ownerName);
            }

            publicGroupModel.setDescription("");
            if(!obj.isNull("description"))
            {
                String description = obj.getString("description");
                publicGroupModel.setDescription(description);
            }

            publicGroupModel.setNumberOfGroupMembers(0L);
            if(!obj.isNull("numberOfGroupMembers"))
            {
                long numberOfGroupMembers = obj.getLong("numberOfGroupMembers");
                publicGroupModel.setNumberOfGroupMembers(numberOfGroupMembers);
            }

            // The server may send contacts as a single object or as an array; any other type adds
            // no members.
            Object object = obj.get("contacts");
            if(object instanceof JSONObject)
            {
                AddGroupMember((JSONObject)object);
            }
            else if(object instanceof JSONArray)
            {
                JSONArray array = (JSONArray) object;
                for (int i = 0; i < array.length(); i++)
                {
                    AddGroupMember(array.getJSONObject(i));
                }
            }           
            return publicGroupModel;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Linear scan by exact phone number. Each page of up to 500 members can therefore cost on the
     * order of 500 × list-size comparisons.
     */
    private boolean checkIfMemberExists(String normalizedPhoneNumber){
        for(int i =0; i<gruopMemberArray.size(); i++){
            if(gruopMemberArray.get(i).getMemberPhoneNumber().equals(normalizedPhoneNumber)){
                return true;
            }
        }
        return false;
    }

    /**
     * Owner 1 maps to member type 1 and any other value to 0. A member whose number is already
     * listed is skipped, and a member missing a key is logged and skipped without affecting the
     * rest of the page.
     */
    private void AddGroupMember(JSONObject jsonObject)
    {
        GroupMember bean = new GroupMember();
        try
        {
            bean.setMemberPhoneNumber(jsonObject.getString("contact"));
            bean.setProfileName(jsonObject.getString("profileName"));
            int owner = jsonObject.getInt("owner");
            if (owner == 1)
            {
                bean.setMemberType(1);
            }
            else
            {
                bean.setMemberType(0);
            }
            if(!checkIfMemberExists(bean.getMemberPhoneNumber())) {
                gruopMemberArray.add(bean);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so the user must pick delete or
     * cancel.
     */
    public void displayDialogDeleteGroup(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DeleteGroupAndFinish();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /*
     * Exit Group
     * */

    private void exitGroup(String contacts)
    {

        DeleteGroupContactRequest deleteGroupContact = new DeleteGroupContactRequest(this);
        deleteGroupContact.setDelegate(new DeleteGroupContactRequest.DeleteGroupContactDelegate()
        {
            @Override
            public void PostExecute(boolean flag)
            {
                if (flag)
                {
                    Button btnLeaveGroup = (Button) findViewById(R.id.btn_delete_group);
                    btnLeaveGroup.setText(getResources().getString(R.string.delete_group));
                    btnLeaveGroup.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            displayDialogDeleteGroup(getResources().getString(R.string.delete) + " \"" + groupBean.getDisplayName() + "\" " + getResources().getString(R.string.group));
                        }
                    });
                }

            }
        });

        deleteGroupContact.DeleteContact(this,groupId,new PresistanceStore(this).getInternationalPhoneNumber(),contacts);
    }

    /**
     * Local deletion only: no server request is made. The deleteGroup flag goes back to the caller
     * through finish.
     */
    private void DeleteGroupAndFinish()
    {
        deleteGroupFromDatabase(groupId, this);

        deleteGroup = true;
        finish();
    }

    /**
     * Finishes the screen with deleteGroup set only after the server reports success; a failure
     * leaves the screen open with no message.
     */
    void DeleteBroadcastFromServer(String normalizePhoneNumber)
    {
        DeleteBroadcastRequest delete = new DeleteBroadcastRequest(this);
        delete.setDelegate(new DeleteBroadcastRequest.DeleteBroadcastDelegate()
        {
            @Override
            public void PostExecute(boolean success)
            {
                if (success)
                {
                    deleteGroup = true;
                    finish();
                }
            }
        });
        delete.DeleteBroadcast(this, normalizePhoneNumber, groupId);
    }


    /**
     * Removes the group's rows from members, chat room info, chat rooms and cached contacts. It is
     * static so it can be called without an instance of this screen.
     */
    public static void deleteGroupFromDatabase(String groupId, Context context)
    {
        //delete from group memebers table
        GroupMembersDAO.deleteGroupMembers(groupId, context);
        //delete from chat room info
        ChatRoomInformationDAO.deleteChatRoom(groupId, context);
        //delete from chat room table
        ChatRoomDAO.deleteChatRoom(groupId, context);
        //delete from contacts table
        CachedContactsDAO.deleteCachedContact(groupId, AnasSQLiteHelper.getAnasSql(context));
    }


    /**
     * Only the owner can open the rename screen. Its reply is handled in the CHANGE_GROUP_NAME
     * case.
     */
    public void ChangeGroupName(View view)
    {
        if(this.IAmOwner)
        {
            Intent colorIntent = new Intent(this, ChangeNameActivity.class);
            colorIntent.putExtra("groupName", groupBean.getDisplayName());
            startActivityForResult(colorIntent, CHANGE_GROUP_NAME);
        }
    }
    /**
     * Every exit path, including the home button and the delete flows, returns RESULT_OK with all
     * four change flags so the caller can refresh what changed.
     */
    @Override
    public void finish()
    {
        Intent returnIntent = new Intent();

        returnIntent.putExtra("change_pic",changePic);
        returnIntent.putExtra("change_contacts",changeContact);
        returnIntent.putExtra("delete_group",deleteGroup);
        returnIntent.putExtra("change_group_name",changeGroupname);

        setResult(Activity.RESULT_OK,returnIntent);
        super.finish();
    }

    /**
     * The owner with no image picks one; the owner with an image sees the full-screen screen. Both
     * use the PICK_FROM_FILE request code, so either result lands in that case. Non-owners only
     * view the image, or get a toast when there is none.
     */
    public void DisplayGroupImage(View view)
    {
    	if (this.IAmOwner)
        {
            if (!hasImage)
            {
                Intent intent = new Intent(this, ChooseAppToGetImageDialog.class);
                intent.putExtra("HAS_IMAGE", hasImage);
                startActivityForResult(intent, PICK_FROM_FILE);
            }
            else
            {
                Intent intent = new Intent(this, GroupImageFullscreen.class);
                intent.putExtra("groupId", groupId);
                startActivityForResult(intent, PICK_FROM_FILE);
            }
        }
        else
        {
            if (!hasImage)
            {
                Toast.makeText(this, "No Image is uploaded", Toast.LENGTH_SHORT).show();
            }
            else
            {
                FullScreenImage  fullImage = new FullScreenImage(this,this.groupBean);
                fullImage.Show();
            }
        }
    }

    /**
     * Any result other than RESULT_OK, including a cancelled picker or crop, is dropped before the
     * switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != RESULT_OK)
        {
            return;
        }

        switch(requestCode)
        {
        case PICK_GROUP_CONTACTS:
            {
                if (data != null)
                {
                    ArrayList<String> selectedCntacts = data.getStringArrayListExtra("SELECTED_CONTACTS");
                    if (selectedCntacts != null)
                    {
                        // The add request is sent only when online. changeContact is set before
                        // the server replies, so the caller is told about a change even if adding
                        // fails.
                        if (((MyApp) getApplicationContext()).isOnline(this))
                        {
                            changeContact = true;
                            sendAddGroupBroadcastContactsRequest(this, groupId, selectedCntacts);
                        }
                        else
                        {
                            Toast.makeText(this, getResources().getString(R.string.title_no_connection), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        break;
        case CROP_FROM_CAMERA:
        {
            // Reads the crop output from the private image directory and uploads it, then removes
            // the temporary file at the picked URI's path.
            byte[] imageByteArray = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath,profileImagename) ;
            updateGroupInfo(imageByteArray,false);
            // delete tmpImage
            if (mImageCaptureUri != null)
            {
                final File f = new File(mImageCaptureUri.getPath());
                if (f.exists())
                {
                    f.delete();
                }
            }
            break;
        }

        case PICK_FROM_FILE:
        {

            mImageCaptureUri = data.getData();
            // no image returned: remove the group picture
            if (mImageCaptureUri == null)
            {
            	// This case uses the group placeholder drawable, while DELETE_IMAGE_PROFILE uses
            	// noavatar92. hasImage is cleared here at once, without waiting for the upload
            	// result.
            	ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.ic_stat_group);
                updateGroupInfo(null,false);
                hasImage=false;
                ProfileImageUtil.setIcon(this,mImageView,null,56,56,1,0);
                return;
            }
            
            // From Marshmallow on, the content URI is first copied to a plain file path and the
            // crop works on that file. A photo that came from the camera has its content entry
            // deleted once copied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // 4 is the image content type
                String imageSentPath = MessageParser.getSentPath(4) + MessageParser.getFilename(4);
                ProfileImageUtil.getFileUriFromContentUriForImage(this, mImageCaptureUri, imageSentPath);

                if(data.getBooleanExtra("FromCamera",false))
                {
                    getContentResolver().delete(mImageCaptureUri, null, null);
                }

                mImageCaptureUri = Uri.fromFile(new File(imageSentPath));
                doCrop(mImageCaptureUri);
                break;
            }

            doCrop(mImageCaptureUri);
            // The user's own picture is not a temporary file and stays.
            if (!data.getBooleanExtra("FromCamera", false))
                mImageCaptureUri = null;
            break;
        }

        case PICK_FROM_CAMERA:
        {

            // Goes straight to cropping the returned URI, with no copy step.
            Log.i("GroupInfo", "PICK_FROM_CAMERA");

            mImageCaptureUri = data.getData();

            doCrop(mImageCaptureUri);

            break;
        }
        // Same order as the removal in PICK_FROM_FILE: the upload call runs first, and only
        // afterwards is hasImage cleared.
        case DELETE_IMAGE_PROFILE:
        {
            ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.noavatar92);
            updateGroupInfo(null,false);
            ProfileImageUtil.setIcon(this,mImageView,null,56,56,1,0);
            hasImage=false;
            break;
        }
        
        case CHANGE_GROUP_NAME:
            {
                // Only a name that differs from the current one is uploaded. The bean is updated
                // first because updateGroupInfo reads the name from it.
                if(data.getExtras()!=null&&!data.getExtras().getString("groupName").equals(this.groupBean.getDisplayName()))
                {
                    this.groupBean.setDisplayName(data.getExtras().getString("groupName"));
                    byte[] currentPicture = CachedContactsDAO.getContactInfo(this, groupId).getPicture();
                    updateGroupInfo(null,true);
                    ProfileImageUtil.setIcon(this,mImageView,currentPicture,56,56,1,0);
                    changeGroupname = true;

                }
                break;
            }

        }
    }
    /**
     * Shows a blocking progress dialog and calls addContacts off the main thread. A non-null
     * response appends the chosen contacts locally, binds a new adapter and then re-fetches only
     * the member count. A null response shows a failure toast and leaves the list unchanged.
     */
    public void sendAddGroupBroadcastContactsRequest(final Context context,final String groupId,final ArrayList<String> selectedContacts)
    {
        connectToServerProgressDialog = ProgressDialog.show(context, // context
                context.getResources().getString(R.string.please_wait), // title
                context.getResources().getString(R.string.connecting), // message
                true); // indeterminate

        new AsyncTask<Void, Void, Object>()
        {
            protected Object doInBackground(Void... params) 
            {
                AddGroupContact addGroupConact = new AddGroupContact(context);
                return addGroupConact.addContacts(groupId, selectedContacts);
            }

            protected void onPostExecute(final Object response)
            {
                if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing())
                {
                    connectToServerProgressDialog.dismiss();
                    connectToServerProgressDialog = null;
                }
                if(response != null)
                {
                    AddGroupmembersToAdapter(selectedContacts,context);
                    myAdapter = new MembersAdapter(PublicGroupInfoActivity.this, R.layout.contact_row_group_info, gruopMemberArray, IAmOwner , groupId);
                    contactsListView.setAdapter(myAdapter);
                    //must get here the no of participants
                    getPublicGroupMembers(true);

                }
                else
                {
                    Toast.makeText(context,getResources().getString(R.string.failed_to_add_group_members),Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only contacts found in the local cache are added, with the default member type and no
     * duplicate check. The server count fetched afterwards may therefore differ from the rows
     * shown.
     */
    void AddGroupmembersToAdapter(ArrayList<String> selectedContacts, Context context)
    {
        for(String normalizedPhoneNumber : selectedContacts)
        {
            CachedContactsBean bean = CachedContactsDAO.getCachedContactByNormailizedPhone(normalizedPhoneNumber,AnasSQLiteHelper.getAnasSql(context));
            if(bean!=null)
            {
                GroupMember groupMember = new GroupMember();
                groupMember.setMemberPhoneNumber(bean.getNormalizedPhoneNumber());
                groupMember.setProfileName(bean.getDisplayName());
                gruopMemberArray.add(groupMember);
            }
        }
    }
    /**
     * Always sends the group name together with imageBytes (null clears the picture, except on a
     * rename: a new name without picture fields keeps the server's picture).
     * updateNameOnly only decides which local record changes: the name alone, plus a "name
     * changed" chat entry, or the name and image together. changePic and hasImage are set only
     * after an image update succeeds.
     */
    private void updateGroupInfo(final byte[] imageBytes,final boolean updateNameOnly)
    {
        connectToServerProgressDialog = ProgressDialog.show(this, // context
                getResources().getString(R.string.please_wait), // title
                getResources().getString(R.string.connecting), // message
                true); // indeterminate

        new AsyncTask<Void, Void, String>()
        {
            protected String doInBackground(Void... params)
            {

                // A null profile from the server counts as failure, so nothing is written locally
                // and onPostExecute shows the matching toast.
                if (UpdateGroupProfilePhoto(groupId, groupBean.getDisplayName(), imageBytes, PublicGroupInfoActivity.this,false) != null)
                {
                    if(!updateNameOnly) {
                        CachedContactsDAO.updateDisplayNameAndImage(groupId, groupBean.getDisplayName(), imageBytes, null, AnasSQLiteHelper.getAnasSql(PublicGroupInfoActivity.this));
                    }
                    else
                    {
                        CachedContactsDAO.updateDisplayName(groupId, groupBean.getDisplayName(), AnasSQLiteHelper.getAnasSql(PublicGroupInfoActivity.this));

                        ChatRoomDAO.addChatRoom(NotificationsProcess.getchatRoomBeanContactMessage(PublicGroupInfoActivity.this,groupId,getResources().getString(R.string.group_name_changed) + " " + groupBean.getDisplayName()),PublicGroupInfoActivity.this,2,false,null);
                    }

                    return "success";
                }
                else
                {
                    return "ERROR";
                }
            }

            protected void onPostExecute(final String response)
            {
                if (connectToServerProgressDialog != null && connectToServerProgressDialog.isShowing())
                {
                    connectToServerProgressDialog.dismiss();
                    connectToServerProgressDialog = null;
                }

                if (response.equalsIgnoreCase("ERROR"))
                {
                    if(!updateNameOnly) {
                        Toast.makeText(PublicGroupInfoActivity.this, getResources().getString(R.string.FAILED_TO_UPDATE_GROUP_PHOTO), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(PublicGroupInfoActivity.this, getResources().getString(R.string.FAILED_TO_UPDATE_GROUP_NAME), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    if(!updateNameOnly)
                    {
                        ProfileImageUtil.setIcon(PublicGroupInfoActivity.this, mImageView, imageBytes, 56, 56, 1, 0);
                        changePic = true;
                        hasImage = imageBytes != null;
                    }
                    else
                    {
                        toolbarHeaderView.bindTo(groupBean.getDisplayName(),creationDate);
                        floatHeaderView.bindTo(groupBean.getDisplayName(),creationDate);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sends the group as a profile: its name, id -1, profile type 1, the groupId in the
     * phone-number field and picture version 1. The request carries the session id and the user's
     * own number, and the server's profile, or null on failure, is returned as is.
     */
    public static ChatWebServiceClient.UserProfileInfo UpdateGroupProfilePhoto(String groupId,String groupName,byte[] imageBytes,Context context,boolean firstTime)
    {
        PresistanceStore activityPreferences = new PresistanceStore(context);
        SharedPresistanceStore sprofile = new SharedPresistanceStore(context);

        ChatWebServiceClient.UserProfileInfo publicGroup = new ChatWebServiceClient.UserProfileInfo();
        publicGroup.setName(groupName);
        publicGroup.setId(-1l);
        publicGroup.setProfileType(1L);
        publicGroup.setPhoneNumber(groupId);
        publicGroup.setPictureVersion(1L);

        ChatWebServiceClient.UserProfileInfo response = CreateProfileRequest.CreateProfile(publicGroup, imageBytes, sprofile.getSessionId(), activityPreferences.getInternationalPhoneNumber(),context,firstTime);
        
        if (response == null)
        {
            return response;
        }
        else
        {
           return response;
        }
    }

    /**
     * Pre-selects the current members' numbers and limits new picks so the total stays under
     * 1,000,000. For example, 120 members allow up to 999,880 more selections.
     */
    private void launchChooseContactsWithData()
    {
        String[] contacts = new String[gruopMemberArray.size()];
        int i = 0;
        for (; i < gruopMemberArray.size(); i++)
        {
            contacts[i] = gruopMemberArray.get(i).getMemberPhoneNumber();
        }

        if (i < 1000000)
        {
            Bundle bundle = new Bundle();
            bundle.putStringArray("selectedContactsId", contacts);

            Intent intent = new Intent(this, ChooseContactsUsingCheckBoxActivity.class);
            intent.putExtra("minimumNumberOfSelectedContact", 0);
            intent.putExtra("maximumNumberOfSelectedContacts", 1000000 - i);
            intent.putExtras(bundle);
            startActivityForResult(intent, PICK_GROUP_CONTACTS);

        }
        else if (i >= 1000000)
        {
            Toast.makeText(this, getResources().getString(R.string.MAXIMUM_CONTACTS_SHOULD_BE_SELECTED) + " " + String.valueOf(1000000) + " " + getResources().getString(R.string.Contacts), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public so other code can redraw after a member change. It marks contacts as changed, binds a
     * fresh adapter over the same list and re-fetches only the member count.
     */
    public void NotifyChange()
    {
        myAdapter.notifyDataSetChanged();
        changeContact = true;
        contactsListView.setAdapter(new MembersAdapter(PublicGroupInfoActivity.this, R.layout.contact_row_group_info, gruopMemberArray, IAmOwner, groupId));
        contactsListView.invalidate();

        //must get here the no of participants
        getPublicGroupMembers(true);

    }

    /**
     * ProfileImageUtil builds the crop intent with the private image directory, the output and
     * original file names and a 56 by 56 size. When it returns null no crop starts and the picked
     * image is not used.
     */
    private void doCrop(Uri mImageCaptureUri)
    {
       Intent intent = ProfileImageUtil.doCrop(this,mImageCaptureUri,CROP_FROM_CAMERA,imageDir,profileImagename,"originalGroupImage.bmp",56,56);

        if(intent!=null)
        {
          startActivityForResult(intent, CROP_FROM_CAMERA);
        }

    }

    public ListView getContactsListView()
    {
        return contactsListView;
    }

    public void setContactsListView(ListView contactsListView)
    {
        this.contactsListView = contactsListView;
    }
    /**
     * Every menu item is consumed. Home goes through finish so the change flags still reach the
     * caller.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            this.finish();

        return true;
    }
    /**
     * Opens the notification settings with the groupId as the contact number and isGroup set. No
     * result is awaited; onResume refreshes the subtitle when the user returns.
     */
    void showCustomNotification(){
        Intent intent = new Intent(this,CustomNotificationsSetting.class);
        intent.putExtra("contactPhoneNumber",groupId);
        intent.putExtra("isGroup",true);
        this.startActivity(intent);
    }
}
