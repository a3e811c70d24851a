/*
 * Shows the details screen for one contact, found in the local cache by the phone number passed as
 * the "contactPhoneNumber" intent extra: picture, status, number, last-seen time, mute and
 * custom-tone settings, block state, and the groups shared with that contact. onCreate wires every
 * view and listener, then initComponents fills the group header and starts setlastSeen, which
 * fetches the last-seen date on a background thread and writes it to the UI in onPostExecute. Mute
 * changes go through ChatMenu, whose delegate re-reads the stored ContactNotification row to set
 * the switch; block changes go through BlockContact, whose delegate updates the button label. The
 * inner GroupsWithContact cursor adapter lists the shared groups and opens a chat with a tapped
 * group.
 */
package com.brarobex.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.contacts.ChatMenu;
import com.brarobex.contacts.ContactDialog;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ContactNotificationDAO;
import com.model.CachedContactsBean;
import com.model.ContactNotification;
import com.velverex.CustomNotificationsSetting;
import com.util.ApplicationStatics;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.Utilities;
import com.util.serverconnections.BlockContact;
import com.util.serverconnections.GetContact;
import com.views.ScaleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ContactInfoActivity extends AppCompatActivity {
    public static final String profileImagename = "contactImage.bmp";
    private ListView groupWithContactList;
    private ScaleImageView contactImage;
    TextView groupWithContactName;
    TextView groupsWithContactCount;
    TextView contactPhoneNumberTextView;
    /**
     * Height bounds handed to Utilities.setListViewHeightBasedOnChildren for the groups list; that
     * call takes the max before the min.
     */
    int listViewMinHeight= 0;
    int listViewMaxHeight= 800;
    String contactPhoneNumber;
    String contactId;
    CachedContactsBean cachedContact;
    Button blockButton;
    Activity activity;
    /**
     * Kept as a field so the ChatMenu delegate, created before this listener is assigned, can
     * reattach it after setting the switch silently; the delegate reads the field at call time, so
     * it sees the later assignment.
     */
    CompoundButton.OnCheckedChangeListener muteChangeListener;

    CachedContactsBean contactInfo;
    RelativeLayout customNotificationLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collapsing_toolbar_contact_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        // A missing extras bundle makes this line throw, so every caller must pass the number.
        contactPhoneNumber = (String) getIntent().getExtras().get("contactPhoneNumber");
        contactInfo = CachedContactsDAO.getContactInfo(this, contactPhoneNumber);
        // The normalized number from the cache is the id used for both block and unblock requests.
        contactId  = contactInfo.getNormalizedPhoneNumber();

        groupWithContactList = (ListView) findViewById(R.id.contacts_in_group_list);
        // A second lookup of the same number; this bean supplies the title, block state, ChatMenu
        // arguments and chat or call targets, while contactInfo supplies the picture, status and
        // displayed number.
        cachedContact = CachedContactsDAO.getCachedContactByNormailizedPhone(contactPhoneNumber, AnasSQLiteHelper.getAnasSql(this));
        getSupportActionBar().setTitle(cachedContact.getDisplayName());

        ContactNotification contactNotification = ContactNotificationDAO.getContactNotificationByContactId(cachedContact.getNormalizedPhoneNumber(), AnasSQLiteHelper.getAnasSql(this));
        final SwitchCompat muteSwitch = (SwitchCompat)findViewById(R.id.mute_notification_switch);
        // The switch is on exactly when a ContactNotification row is stored for this contact.
        if(contactNotification == null )
            muteSwitch.setChecked(false);
        else
            muteSwitch.setChecked(true);



        customNotificationLayout = (RelativeLayout)findViewById(R.id.custom_notification_layout);
        customNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomNotification();
            }
        });

        // Also rerun in onResume, so the subtitle reflects changes made in the settings screen
        // started from here.
        showCustomNotificationSubTitle();

        blockButton = (Button) findViewById(R.id.btn_block);
        // The label set here is what the click handler later compares against to choose between
        // block and unblock.
        updateBlockButtonText(cachedContact.isBlocked());

        // The block flag goes to ChatMenu as 1 for blocked and 0 otherwise.
        final ChatMenu chatMenu = new ChatMenu(ContactInfoActivity.this, cachedContact.getNormalizedPhoneNumber(), cachedContact.getContactClass(), cachedContact.getContactType(), cachedContact.isBlocked() ? 1 : 0,
                cachedContact.getDisplayName());

        activity = this;
        // Only muteNotification does work here; the other callbacks are empty, so ChatMenu actions
        // routed through them change nothing on this screen.
        chatMenu.setDelegate(new ChatMenu.ChatMenuDelegate() {
            @Override
            public void Block(boolean checkChat) {

            }

            @Override
            public void ClearConversation() {

            }

            @Override
            public void DeleteConversation() {

            }

            @Override
            public void Search() {

            }

            @Override
            public void resetStarAll() {

            }

            @Override
            public void muteNotification() {
                // Re-reads the stored row rather than trusting the switch, then sets the switch
                // with the listener detached so this programmatic change does not fire
                // muteChangeListener and call ChatMenu again.
                ContactNotification contactNotification = ContactNotificationDAO.getContactNotificationByContactId(cachedContact.getNormalizedPhoneNumber(), AnasSQLiteHelper.getAnasSql(activity));
                if(contactNotification == null){
                    muteSwitch.setOnCheckedChangeListener(null);
                    muteSwitch.setChecked(false);
                    muteSwitch.setOnCheckedChangeListener(muteChangeListener);

                } else {
                    muteSwitch.setOnCheckedChangeListener(null);
                    muteSwitch.setChecked(true);
                    muteSwitch.setOnCheckedChangeListener(muteChangeListener);
                }
            }
        });

        muteChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The user's toggle is undone here, leaving the switch to be set from the stored
                // row by the delegate's muteNotification; without detaching first, setChecked
                // would re-enter this listener and loop.
                muteSwitch.setOnCheckedChangeListener(null); //remove the listener before programmatically set its state

                muteSwitch.setChecked(!b);
                muteSwitch.setOnCheckedChangeListener(this); //restore the listener

                chatMenu.muteNotification();
            }
        };
        muteSwitch.setOnCheckedChangeListener(muteChangeListener);

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses the action from the current label, so the label must stay in step with
                // the block state through updateBlockButtonText.
                if(blockButton.getText().equals(getString(R.string.Unblock))){
                    unBlockContact();
                }else{
                    blockContact();
                }

            }
        });

        // Chat with the contact who is shown in this activity
        Button chatFreind = (Button)findViewById(R.id.chat_friend);
        // chatFriend closes this screen only when the chat opens, so its blocked alert stays shown.
        chatFreind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatFriend();
            }
        });

        Button callFreind = (Button)findViewById(R.id.call_friend);
        callFreind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument 0 asks ChatActivity for a non-video call; the video button
                // below passes 1.
                callFriend(cachedContact, ContactInfoActivity.this, 0);
            }
        });

        Button videoFreind = (Button)findViewById(R.id.video_call_friend);
        videoFreind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFriend(cachedContact, ContactInfoActivity.this, 1);
            }
        });

        contactImage = (ScaleImageView)findViewById(R.id.contactInfoProfileImageView);
        Bitmap bmp1;
        // set the image if it exist
        if(contactInfo.getPicture() != null && contactInfo.getPicture().length > 1) {
            hasProfilePicture = true;
            // A 56 by 56 icon for the header; FullScreenImage decodes the full bytes separately.
            bmp1 = ProfileImageUtil.getIcon(this, contactInfo.getPicture(), 56, 56, contactInfo.getContactClass(),0);

            contactImage.setImageBitmap(bmp1);
        }

        contactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              showImage();
            }
        });

        TextView statusTextView = (TextView)findViewById(R.id.textViewStatus);
        if(contactInfo.getStatus() != null){
            statusTextView.setText(contactInfo.getStatus());
        }

        // The list is sized from its rows right after the adapter is set, and initComponents then
        // reads the same adapter's count.
        groupWithContactList.setAdapter(new GroupsWithContact(this, CachedContactsDAO.getGroupsWithContact(this,
                contactPhoneNumber)));
        Utilities.setListViewHeightBasedOnChildren(groupWithContactList,listViewMaxHeight,listViewMinHeight );
        // Must run after the adapter is set, because it reads the row count to show or hide the
        // groups section.
        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCustomNotificationSubTitle();
    }

    void showCustomNotificationSubTitle(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The key joins a fixed prefix with the raw extra, e.g. number 123 gives
        // "custom_conversation_tone123"; a missing key reads as false.
        boolean hasCostumNotification = sharedPreferences.getBoolean("custom_conversation_tone" + contactPhoneNumber, false);
        TextView customNotificationSubTitle = (TextView)findViewById(R.id.custom_notification_subtitle);
        if(hasCostumNotification){
            customNotificationSubTitle.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the subtitle's space, so the row height does not change when it is
            // toggled.
            customNotificationSubTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The label written here is compared with R.string.Unblock by the block button's click
     * handler; the bean's block state, which chat and call read, follows it.
     */
    void updateBlockButtonText(boolean blocked){
        cachedContact.setBlockStatus(blocked);
        if(blocked){
            blockButton.setText(getString(R.string.Unblock));

        }else{
            blockButton.setText(getString(R.string.block));

        }
    }

     void blockContact() {
        // Blocking asks for confirmation first; unblocking below sends its request at once.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(activity.getResources().getString(R.string.block_body_alert_dialg) + " " + contactInfo.getDisplayName() + "?");
        alert.setNegativeButton(activity.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                BlockContact blockContact = new BlockContact(activity);
                blockContact.setDelegate(new BlockContact.BlockContactDelegate() {
                    @Override
                    public void PostExecute(boolean success) {
                        if(success) {
                            updateBlockButtonText(true);
                        }

                    }
                });
                // true requests a block; unBlockContact passes false for an unblock, both for
                // contactId.
                blockContact.SendBlockrequest(true, activity,  contactId);
            }
        });
        alert.show();

    }

     void unBlockContact() {
        BlockContact blockContact = new BlockContact(activity);
        blockContact.setDelegate(new BlockContact.BlockContactDelegate() {
            @Override
            public void PostExecute(boolean success) {
                if(success)
                    updateBlockButtonText(false);

            }
        });

        blockContact.SendBlockrequest(false, activity, contactId);
    }

    /**
     * A blocked contact gets the ContactDialog alert instead of a chat; the check reads the bean
     * loaded in onCreate.
     */
    private void chatFriend() {
        if(!cachedContact.isBlocked()) {
            Intent it = new Intent(this, ChatActivity.class);
            it.putExtra("contactPhoneNumber", cachedContact.getNormalizedPhoneNumber());
            startActivity(it);
            finish();
        }else {
            ContactDialog.DisplayAlertBlockUser(getResources().getString(R.string.can_not_send_message)+" " + cachedContact.getDisplayName(), cachedContact, this);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, marking each selection as handled without calling the
        // superclass.
        return true;

    }
    /**
     * Set in onCreate only when the picture array is longer than one byte.
     */
    boolean hasProfilePicture = false;
    private void showImage() {
        if(hasProfilePicture) {
                new FullScreenImage(this, contactInfo).Show();

            } else {
                Toast.makeText(this, getResources().getString(R.string.NO_PROFILE_PHOTO), Toast.LENGTH_SHORT).show();
            }

    }
    /**
     * Builds a comma-joined member line that always starts with the localized "You" and skips the
     * member whose number matches the stored own international number; e.g. members A, B and self
     * give "You,A,B" once the trailing comma is cut.
     */
    private void setMembersNames(TextView textMember, ArrayList<CachedContactsBean> cachedContacts){
        StringBuffer sb = new StringBuffer();
        sb.append(getResources().getString(R.string.You) + ",");
        PresistanceStore presistanceStore;
        for(CachedContactsBean cachedContactBean: cachedContacts) {
            presistanceStore = new PresistanceStore(this);
            if(!cachedContactBean.getNormalizedPhoneNumber().equalsIgnoreCase(presistanceStore.getInternationalPhoneNumber())) {
                sb.append(cachedContactBean.getDisplayName() + ",");
            }
        }
        // Single line with an end ellipsis keeps long member lists to one row.
        textMember.setEllipsize(TextUtils.TruncateAt.END);
        textMember.setSingleLine();
        if (sb.length() > 0) {
            // Drops the trailing comma left by the last append.
            textMember.setText(sb.substring(0, sb.length() - 1));
        }else{
            textMember.setText("");
        }

    }

    private void initComponents(){
        RelativeLayout groupLayout = (RelativeLayout) findViewById(R.id.contact_groups_layout);
        // With no shared groups the whole section is hidden and the header fields stay unset.
        if(groupWithContactList.getAdapter().getCount()> 0 ){
            groupLayout.setVisibility(View.VISIBLE);

            groupWithContactName = (TextView)findViewById(R.id.groupWithContactName);
            // append, not setText, so the name follows whatever text the layout already holds in
            // that view.
            groupWithContactName.append(contactInfo.getDisplayName());

            groupsWithContactCount = (TextView)findViewById(R.id.groupsWithContactCount);
            groupsWithContactCount.setText(String.valueOf(groupWithContactList.getAdapter().getCount()));
        }else {
            groupLayout.setVisibility(View.GONE);
        }

        contactPhoneNumberTextView = (TextView)findViewById(R.id.contactPhoneNumber);
        contactPhoneNumberTextView.setText(contactInfo.getNormalizedPhoneNumber());
        // Lets the groups list scroll inside its scrolling parent: DOWN stops the parent from
        // taking the gesture, UP gives it back.
        groupWithContactList.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The list handles every event itself, and returning true marks each one consumed.
                return true;
            }
        });

        /*
        load the last seen date and convert it to local time
         */
        setlastSeen();
    }

    public void setlastSeen() {

        // The network call and parsing run off the main thread; onPostExecute writes to the view
        // on the main thread.
        AsyncTask<Void, Void, String> lastSeenAsync = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                GetContact getContact1 = new GetContact(ContactInfoActivity.this);
                String json = getContact1.getContact(contactInfo.getNormalizedPhoneNumber());
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    Date destdate = ApplicationStatics.convertStringToDate(jsonObject.getString("lastSeenDate"));
                    // Adds the device zone's current offset to the fetched date; e.g. 10:00 with a
                    // +3 hour offset becomes 13:00, formatted as "13:00," followed by the month,
                    // day and year.
                    destdate = new Date(destdate.getTime() + TimeZone.getDefault().getOffset(new Date().getTime()));
                    DateFormat df= new SimpleDateFormat("HH:mm,MM-dd-yyyy");
                    String timeString = df.format(destdate);
                    if(timeString != null)
                        return timeString;
                    else
                        return "Error";
                } catch (Exception e) {
                    // Any failure, such as a malformed reply, a missing lastSeenDate key or an
                    // unparsable date, yields "Error".
                    return "Error";
                }

            }

            @Override
            protected void onPostExecute(String result){
                TextView textView = (TextView)findViewById(R.id.textLastSeen);
                // "Error" or null clears the last-seen line instead of showing a partial label.
                if(result == null || result.equalsIgnoreCase("Error"))
                    textView.setText("");
                else
                textView.setText(getResources().getString(R.string.last_seen)+": "+result);

            }
        };
        // The thread pool executor lets this run alongside other AsyncTasks instead of queuing
        // behind them on the serial default.
        lastSeenAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Checks in order: a blocked contact gets the blocked alert, an offline device gets the
     * connection error dialog, and only otherwise does ChatActivity start with started_from_call
     * "Y" and the videoCall flag, and this screen closes.
     */
    public void callFriend(CachedContactsBean contact, Context context, int videoCall){
        if(!contact.isBlocked()) {
            if(((MyApp) context.getApplicationContext()).isOnline(context) ) {
                Intent it = new Intent(context, ChatActivity.class);
                it.putExtra("contactPhoneNumber", contact.getNormalizedPhoneNumber());
                it.putExtra("started_from_call", "Y");
                it.putExtra("videoCall", videoCall);
                context.startActivity(it);
                finish();
            } else {
                ((MyApp) context.getApplicationContext()).displayDialogConnectionError(context, context.getResources().getString(R.string.connection_error));
            }

        }else {
            ContactDialog.DisplayAlertBlockUser(context.getResources().getString(R.string.can_not_make_call) + " " + contact.getDisplayName(), contact, context);
        }

    }



    /**
     * Opens the tone settings for this single contact, with isGroup false marking it as a person
     * rather than a group.
     */
    void showCustomNotification(){
        Intent intent = new Intent(this, CustomNotificationsSetting.class);
        intent.putExtra("contactPhoneNumber", cachedContact.getNormalizedPhoneNumber());
        intent.putExtra("isGroup", false);
        startActivity(intent);
    }

    /*
    adapter listing the groups that this contact is a member of
     */
    public class GroupsWithContact extends CursorAdapter{
        private LayoutInflater mInflater;
        public GroupsWithContact(Context context, Cursor c) {
            super(context, c);
            // Inflater created once and reused for every newView call.
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on newView having tagged the view with a ViewHolder; a reused view keeps the
            // holder from its first inflation.
            final ViewHolder holder = (ViewHolder) view.getTag();

            holder.textViewGroupName.setVisibility(View.VISIBLE);
            // Runs a member query for each bound row to build its member line.
            Cursor cur = CachedContactsDAO.getGroupMemberByGroupId(context, cursor.getString(cursor.getColumnIndex("group_id")));
            ArrayList<CachedContactsBean> cContacts = CachedContactsDAO.getallContactsFromCursor(cur);

            setMembersNames(holder.textViewGroupMember, cContacts);

            holder.textViewGroupName.setText(cursor.getString(cursor.getColumnIndex("display_name")));
            // Stored on the holder so the click listener, recreated at each bind, opens the group
            // from the latest bind.
            holder.normalizedPhoneNumber = cursor.getString(cursor.getColumnIndex("normalized_phone_number"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(ContactInfoActivity.this, ChatActivity.class);
                    it.putExtra("contactPhoneNumber", holder.normalizedPhoneNumber);
                    startActivity(it);
                }
            });

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.contact_info_group_row, parent, false);
            Log.i("New View", "******************");
            // Rows whose failed_to_Create value is positive get a gray name and the failure icon;
            // others keep the layout's defaults.
            if(cursor.getInt(cursor.getColumnIndex("failed_to_Create")) > 0) {
                createFailedHolder(cursor, v);
            } else {
                createHolder(cursor, v);
            }

            return v;
        }

        // Failed and normal rows are styled once in newView, so each kind is recycled only for
        // its own kind.
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Cursor cursor = (Cursor) getItem(position);
            return cursor.getInt(cursor.getColumnIndex("failed_to_Create")) > 0 ? 1 : 0;
        }
        /**
         * Row views cached by newView and read back in bindView.
         */
        public class ViewHolder {
            TextView textViewGroupName;
            TextView textViewGroupMember;
            ImageView icon;
            String normalizedPhoneNumber;
        }
        private void createFailedHolder(Cursor cursor, View v) {
            ViewHolder holder = new ViewHolder();
            holder.textViewGroupName = (TextView) v.findViewById(R.id.textViewGroupName);
            holder.textViewGroupName.setTextColor(getResources().getColor(R.color.gray));
            holder.textViewGroupMember = (TextView) v.findViewById(R.id.textViewGroupMember);
            holder.icon = (ImageView) v.findViewById(R.id.groupProfileImage);
            holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.fail_image));
            v.setTag(holder);
        }
        private void createHolder(Cursor cursor, View v) {
            ViewHolder holder = new ViewHolder();
            holder.textViewGroupName = (TextView) v.findViewById(R.id.textViewGroupName);

            holder.textViewGroupMember = (TextView) v.findViewById(R.id.textViewGroupMember);
            holder.icon = (ImageView) v.findViewById(R.id.groupProfileImage);
            v.setTag(holder);
        }

    }
}
