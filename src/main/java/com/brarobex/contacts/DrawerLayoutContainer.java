/*
 * Runs the app's main screen: a navigation drawer with a profile header and a list of rows, next
 * to a container that gets the contacts fragment on first creation. On each create and resume it
 * copies the intent extras into fields. It then decides whether to forward the user to the
 * incoming-call screen or to a chat, comparing request ids with those saved in PresistanceStore so
 * that a repeated id does not reopen the screen. While resumed it holds a SIP broadcast receiver
 * and a bound SIP service connection, and onPause releases both. UpdateActivityFromDatabase lets
 * callers make the pager tabs reload their loaders after a database change.
 */
package com.brarobex.contacts;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.EvtaLia.SipBroadcastReceiver;
import com.EvtaLia.SipServiceConnection;
import com.brarobex.CreateBroadcast;
import com.brarobex.CreateGroup;
import com.brarobex.CreateProfileActivity;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.GeneralChatActivity;
import com.brarobex.chat.call.CallActivity;
import com.brarobex.chat.call.IncomingCallActivity;
import com.brarobex.publicgroup.SearchPublicGroup;
import com.dao.CachedContactsDAO;
import com.model.CachedContactsBean;
import com.model.NotificationsReturnType;
import com.velverex.DrawerSettingsUtils;
import com.velverex.ProfileSetting;
import com.velverex.profile.ProfilePresistanceStore;
import com.velverex.profile.StatusActivity;
import com.util.AnasFragmentActivity;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.views.NativeLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Lifecycle order matters here: onCreate builds the drawer and runs the first launch check,
 * onPostCreate syncs the toggle, and onResume registers the SIP receiver and binds the service
 * before running the launch checks again with the current intent.
 */
public class DrawerLayoutContainer extends AnasFragmentActivity {


    /**
     * Drawer widgets created in onCreate; mDrawerToggle links the drawer's open and close state to
     * the action bar home button.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both titles start as the activity title; mTitle follows setTitle and is shown while the
     * drawer is closed, mDrawerTitle while it is open.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mDrawerItmes;

    /**
     * Tab indexes in the pager owned by ContactsListFragment, matching the indexes
     * UpdateActivityFromDatabase passes to findFragmentByPosition.
     */
    public static int TAB_CHAT_POSITION = 0;
    public static int TAB_RECENT_POSITION = 2;
    public static int TAB_CONTACTS_POSITION = 3;

    ImageView profileImage;

    /**
     * Launch state copied from the intent extras by GetExtra; clearAttributes resets most of these
     * fields to empty strings or null.
     */
    String requestId;
    String startFromService;
    String calleeUrl;
    String conferenceRoomId;
    String startChatActivity;
    String contactPhoneNumber;
    String requestNotificationId;
    private String sharedText;
    private boolean isSearchResultView = false;
    private Uri selectedVideo;
    private SipBroadcastReceiver sipBroadcastReceiver;

    private ArrayList<Parcelable> selectedUris;
    int videoCall;
    String requestChatId;

    /**
     * Each registration takes the priority currently stored in MyApp and then stores that value
     * plus one, so a later registration listens at a higher priority than an earlier one. For
     * example, a stored value of 5 gives this filter priority 5 and leaves 6 for the next caller.
     * With ordered broadcasts, Android delivers to higher-priority receivers first.
     */
    void RegisterSipBroadCast() {

        /*We need to create the broadcast receiver now*/
        CallActivity callActivity = new CallActivity(
                this, null,
                null);

        // The receiver forwards SIP responses to a CallActivity built only around this context;
        // its other two arguments are null.
        sipBroadcastReceiver = new SipBroadcastReceiver(callActivity);
        IntentFilter intentFilter = new IntentFilter("SIP_RESPONSE");
        int priority;
        priority = ((MyApp) getApplicationContext()).getSipBroadcastPriorityReceiver();
        intentFilter.setPriority(priority);
        priority++;
        ((MyApp) getApplicationContext()).setSipBroadcastPriorityReceiver(priority);
        this.registerReceiver(sipBroadcastReceiver, intentFilter);
    }


    SipServiceConnection sipServiceConnection;

    FragmentActivity myActivity = this;

    /**
     * Registers the receiver and binds the SIP service here so that the work in onPause mirrors it
     * exactly. The profile image and name are reloaded because ProfileSetting may have changed
     * them while this screen was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("ContactsListActivity", "resumed");
        RegisterSipBroadCast();

        sipServiceConnection = new SipServiceConnection(this, null);
        sipServiceConnection.doBindService();

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir(CreateProfileActivity.imageDir, Context.MODE_PRIVATE);
        byte[] data = ProfileImageUtil.loadImageFromStorageAsByteArray(directory, "profileImage1.bmp");
        ProfileImageUtil.setIcon(this, profileImage, data, 96, 96, 0, 0);


        // Reads the extras again, because onNewIntent may have replaced the intent since onCreate.
        // The incoming call takes priority, and a chat opens only when no call screen was started.
        GetExtra(isFromChatActivity);
        if (!CheckifIncomingCallNeedtoStart()) {
            CheckIfChatActivityneedToStart();
        }


        TextView profileName = (TextView) findViewById(R.id.profileName);
        ProfilePresistanceStore presistance = new ProfilePresistanceStore(this);
        profileName.setText(presistance.getProfileName(0));

    }

    /**
     * Only stores the new intent; the next onResume reads its extras through GetExtra and acts on
     * them.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.i("ContactsListActivity", "onNewIntent");
        setIntent(intent);

    }

    /**
     * Undoes the work done in onResume. The receiver field is set to null after unregistering, so
     * a later pause with no matching resume does not unregister it twice.
     */
    @Override
    public void onPause() {
        Log.i("ContactsListActivity", "Paused");
        super.onPause();
        sipServiceConnection.doUnbindService();
        if (sipBroadcastReceiver != null) {
            this.unregisterReceiver(sipBroadcastReceiver);
        }
        sipBroadcastReceiver = null;

    }


    @Override
    public void onStop() {
        Log.i("ContactsListActivity", "Stopped");
        super.onStop();
    }

    private boolean isFromShare = false;

    /**
     * When the flag is true or the intent has no extras, the fields are reset instead of read.
     * Fields missing from a non-null bundle become null, or 0 and false for the int and boolean.
     * sipServer, contactPhoneNumber, sharedText, selectedVideo, requestChatId and videoCall are
     * not reset by clearAttributes, so they keep earlier values in those cases.
     */
    void GetExtra(boolean isFromChatActivity ) {

        Bundle extras = getIntent().getExtras();

        Log.i("ContactsListActivity", "GetExtra");
        if (isFromChatActivity ==true) {
            clearAttributes();
            return;
        }
        if (extras != null) {

            requestId = extras.getString("RequestId");
            Log.i("ContactsListActivity", "RequestId =" + requestId);
            startFromService = extras.getString("START_FROM_SERVICE");
            calleeUrl = extras.getString("CALLEE_URL");
            conferenceRoomId = extras.getString("CONFERENCE_ROOM");
            videoCall = extras.getInt("videoCall");
            sipServer = extras.getString("SIP_SERVER");
            startChatActivity = extras.getString("StartChatActivity");
            contactPhoneNumber = extras.getString("contactPhoneNumber");
            requestNotificationId = extras.getString("RequestNotificationId");
            selectedUris = extras.getParcelableArrayList("imageCaptureUri_");
            sharedText = extras.getString("sharedText");
            selectedVideo = (Uri) extras.getParcelable("selectedVideo");
            isFromShare = extras.getBoolean("isFromShare");
            requestChatId = extras.getString("RequestChatId");

        } else {
            clearAttributes();

        }

    }

    /**
     * Resets the fields that the launch checks test. Empty strings never equal "Y", so neither
     * check starts a screen after this.
     */
    private void clearAttributes() {
        requestId = "";
        startFromService = "";
        calleeUrl = "";
        conferenceRoomId = "";
        startChatActivity = "";
        requestNotificationId = "";
        selectedUris = null;
        isFromShare = false;
    }

    /**
     * Sets up the window, the drawer and the profile header, shows the contacts fragment, and then
     * sends the user on to a call or chat if the intent asks for one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Locks the screen to portrait. The action bar elevation is set to 0 so it joins the tab
        // strip below it without a shadow.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.drawer_layout);
        getSupportActionBar().setElevation(0);


        // On API 21 and later, the status bar can be coloured only if the window draws the system
        // bar backgrounds and the translucent-status flag is cleared.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));

        }


        NativeLoader.initNativeLibs(this);


        if (Build.VERSION.SDK_INT >= 14)
            getSupportActionBar().setIcon(android.R.color.transparent);

        // Both titles start from the activity title, so opening the drawer changes nothing visible
        // until setTitle changes mTitle.
        mTitle = mDrawerTitle = getTitle();
        mDrawerItmes = this.getResources().getStringArray(R.array.drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // The header is added before setAdapter; older ListView versions reject headers added
        // after the adapter. The header takes list position 0, which moves every adapter row down
        // by one.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.drawer_header, mDrawerList, false);
        mDrawerList.addHeaderView(header);


        // The profile image and name views live inside the header, so findViewById finds them once
        // the header is attached to the list.
        profileImage = (ImageView) findViewById(R.id.profileImage);

        profileImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DrawerLayoutContainer.this, ProfileSetting.class));
            }
        });

        // Loads profileImage1.bmp from the app's private image directory and shows it at 96 by 96;
        // onResume repeats this.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir(CreateProfileActivity.imageDir, Context.MODE_PRIVATE);
        byte[] data = ProfileImageUtil.loadImageFromStorageAsByteArray(directory, "profileImage1.bmp");
        ProfileImageUtil.setIcon(this, profileImage, data, 96, 96, 0, 0);


        // The phone number is set only here, but onResume refreshes the profile name as well.
        TextView userNumber = (TextView) findViewById(R.id.userNumber);
        PresistanceStore presistance = new PresistanceStore(this);
        userNumber.setText(presistance.getInternationalPhoneNumber());

        TextView profileName = (TextView) findViewById(R.id.profileName);
        ProfilePresistanceStore presistance1 = new ProfilePresistanceStore(this);
        profileName.setText(presistance1.getProfileName(0));


        // set a custom shadow that overlays the main content when the drawer
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // set up the drawer's list view with items and click listener
        mDrawerList.setAdapter(new DrawerListAdapter(this, mDrawerItmes));
        // The row clicks go through DrawerItemClickListener, which ignores the header and passes
        // the list position to navigateTo.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The action bar gets its colour and the white drawer icon, and the home button is enabled
        // so onOptionsItemSelected can pass its taps to the toggle.
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));

        // enable ActionBar app icon to behave as action to toggle nav
        // drawer
        getSupportActionBar().setHomeButtonEnabled(true);
        /*change the hamburger drawer icon image */
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer_white_30dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close /* "close drawer" description for accessibility */
        ) {
            // Restores the screen title when the drawer closes; invalidateOptionsMenu rebuilds the
            // options menu for the new state.
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            // Shows the drawer title while the drawer is open.
            public void onDrawerOpened(View drawerView) {

                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Adds the contacts fragment only on a fresh start; after recreation the fragment manager
        // restores the earlier fragment itself.
        if (savedInstanceState == null) {
            navigateTo(0);
        }

        // Runs one launch check, chosen by the extras: the call check if START_FROM_SERVICE is "Y"
        // and a callee is present, else the chat check if StartChatActivity is "Y" and a phone
        // number is present. onResume runs these checks again, and the saved request ids stop a
        // second launch.
        GetExtra(isFromChatActivity);
        if (startFromService != null && startFromService.equalsIgnoreCase("Y") && calleeUrl != null) {
            CheckifIncomingCallNeedtoStart();
        } else if (startChatActivity != null && startChatActivity.equalsIgnoreCase("Y") && contactPhoneNumber != null) {
            CheckIfChatActivityneedToStart();
        } else {
            Log.i("ContactsListActivity", "Not Started from service");
        }
    }

    private boolean isFromChatActivity;
    String sipServer;

    /**
     * Returns true only if it started ChatActivity. The contact must be in the cache and not
     * blocked, and StartChatActivity must be "Y". A notification id that differs from the saved
     * one is saved and opens a normal chat. Otherwise a share intent whose chat id differs from
     * the saved one is saved and opens a share chat. For example, if the saved id is "42", an
     * extra of "42" does nothing, while "43" is saved and launches the chat.
     */
    boolean CheckIfChatActivityneedToStart() {
        if (contactPhoneNumber == null) {
            return false;
        }

        CachedContactsBean contactFullInfo = CachedContactsDAO
                .getContactInfoNullNotFound(this, contactPhoneNumber);
        if (contactFullInfo == null) {

            return false;
        }

        if (!contactFullInfo.isBlocked()
                && startChatActivity != null
                && startChatActivity.equalsIgnoreCase("Y")) {
            Log.i("ContactsListActivity", "Start from Chhat Activity");

            PresistanceStore sharedPresistanceStore = new PresistanceStore(
                    this);

            Log.i("ContactsListActivity", "RequestNotificationId =" + requestNotificationId);
            Log.i("ContactsListActivity", "PresistanceStore Request Notification Id =" + sharedPresistanceStore.getRequestNotificationId());
            if (requestNotificationId != null &&
                    !requestNotificationId.equalsIgnoreCase(sharedPresistanceStore.getRequestNotificationId())) {
                Log.i("ContactsListActivity", "RequestId is fresh request");
                sharedPresistanceStore.setRequestNotificationId(requestNotificationId);
                StartChatActivity();
                return true;
            }
            if (isFromShare && !requestChatId.equalsIgnoreCase(sharedPresistanceStore.getRequestChatId())) {
                sharedPresistanceStore.setRequestChatId(requestChatId);
                StartChatActivityFromShare();
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the same chat intent as StartChatActivity but also passes on the SELECTED_CONTACTS
     * list from the current intent. The images, text and video are attached only when present.
     */
    @SuppressWarnings("unchecked")
    void StartChatActivityFromShare() {
        Intent intent = new Intent();
        intent
                .putExtra("contactPhoneNumber", contactPhoneNumber);

        ArrayList<String> selectedPhoneNumbers = getIntent().getStringArrayListExtra("SELECTED_CONTACTS");
        intent.putStringArrayListExtra("SELECTED_CONTACTS",selectedPhoneNumbers);

        intent.setClass(this, ChatActivity.class);

        if (selectedUris != null)

        {
            intent.putParcelableArrayListExtra("imageCaptureUri_", selectedUris);

        }
        if (sharedText != null) {
            intent.putExtra("sharedText", sharedText);
        }
        if (selectedVideo != null) {
            intent.putExtra("selectedVideo", selectedVideo);
        }
        intent.putExtra("isFromShare", isFromShare);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens ChatActivity for contactPhoneNumber, passing on any shared images, text or video and
     * the share flag, with request code 1.
     */
    void StartChatActivity() {

        Intent intent = new Intent();
        intent
                .putExtra("contactPhoneNumber", contactPhoneNumber);

        intent.setClass(this, ChatActivity.class);

        if (selectedUris != null) {
            intent.putParcelableArrayListExtra("imageCaptureUri_", selectedUris);
        }
        if (sharedText != null) {
            intent.putExtra("sharedText", sharedText);
        }
        if (selectedVideo != null) {
            intent.putExtra("selectedVideo", selectedVideo);
        }
        intent.putExtra("isFromShare", isFromShare);
        startActivityForResult(intent, 1);
    }

    /**
     * Returns true only if it started the incoming-call screen. The callee must be in the contact
     * cache and START_FROM_SERVICE must be "Y". The screen opens only when requestId differs,
     * ignoring case, from the id saved by the previous launch, and the new id is saved first so a
     * later resume with the same intent returns false.
     */
    boolean CheckifIncomingCallNeedtoStart() {


        Log.i("ContactsListActivity", "CheckifIncomingCallNeedtoStart");

        if (calleeUrl == null) {
            Log.i("ContactsListActivity", "CheckifIncomingCallNeedtoStart: Contact is null");
            return false;

        }
        CachedContactsBean contactFullInfo = CachedContactsDAO
                .getContactInfoNullNotFound(this, calleeUrl);

        if (contactFullInfo != null&&
                startFromService != null &&
                startFromService.equalsIgnoreCase("Y")) {
            Log.i("ContactsListActivity", "Start from service");

            PresistanceStore sharedPresistanceStore = new PresistanceStore(
                    this);

            Log.i("ContactsListActivity", "RequestId =" + requestId);
            Log.i("ContactsListActivity", "PresistanceStore RequestId =" + sharedPresistanceStore.getIncomingCallRequestId());
            if (!requestId.equalsIgnoreCase(sharedPresistanceStore.getIncomingCallRequestId())) {
                Log.i("ContactsListActivity", "RequestId is fresh request");
                sharedPresistanceStore.setIncomingCallRequestId(requestId);
                StartIncomingCallActivity();
                return true;
            }


        } else {
            Log.i("ContactsListActivity", "CheckifIncomingCallNeedtoStart: Contact is unknown or startfrom service is not set correctly");
            if (contactFullInfo == null)

            {
                Log.i("ContactsListActivity", "CheckifIncomingCallNeedtoStart: Contact is unknown " + calleeUrl);
            }
        }
        return false;
    }

    /**
     * Passes the call details from the extras to IncomingCallActivity, with request code 0.
     * START_FROM_SERVICE is always sent as "Y".
     */
    void StartIncomingCallActivity() {

        Intent intent = new Intent();
        intent.putExtra("CALLEE_URL", calleeUrl);
        intent.putExtra("CONFERENCE_ROOM", conferenceRoomId);
        intent.putExtra("SIP_SERVER", sipServer);
        intent.putExtra("START_FROM_SERVICE", "Y");
        intent.putExtra("videoCall", videoCall);
        intent.setClass(this, IncomingCallActivity.class);
        startActivityForResult(intent, 0);

    }

    /**
     * The toggle consumes taps on the home icon to open or close the drawer; any other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Lets the toggle update its indicator after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Handles a drawer item selection: shows the contacts fragment or
     * launches the chosen screen, then closes the drawer
     */
    private void navigateTo(int position) {
        // List position 0 is the header, so clicks arrive here from 1 upward; position N is
        // adapter row N-1. Case 0 is used only by onCreate, to put ContactsListFragment under TAG.
        // Every other case starts another screen or a background contact sync, and all cases close
        // the drawer afterwards.
        switch (position) {
            case 0:
                FragmentManager fragmentManager;

                fragmentManager = getSupportFragmentManager();

                android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.contacts_container, ContactsListFragment.newInstance(), TAG);
                fragmentTransaction.commit();
                break;

            case 1:
                Intent intent = new Intent(DrawerLayoutContainer.this, CreateGroup.class);
                startActivity(intent);
                break;

            case 2:
                intent = new Intent(DrawerLayoutContainer.this, SearchPublicGroup.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(DrawerLayoutContainer.this, CreateBroadcast.class);
                startActivity(intent);
                break;
            case 4:
                ((MyApp) getApplicationContext()).SyncContactsInBackground(DrawerLayoutContainer.this);
                Toast.makeText(DrawerLayoutContainer.this,
                        "Refresh", Toast.LENGTH_LONG).show();
                break;
            case 5:
                intent = new Intent(DrawerLayoutContainer.this, GeneralChatActivity.class);
                intent.putExtra("contactPhoneNumber", "Starred Messages");
                intent.putExtra("start_by_starred_messages", "1");
                startActivity(intent);
                break;

            case 6:
                intent = new Intent(DrawerLayoutContainer.this, GeneralChatActivity.class);
                intent.putExtra("start_by_search_all", "1");
                intent.putExtra("contactPhoneNumber", "Search Messages");
                startActivity(intent);
                break;
            case 7:
                DrawerSettingsUtils.LaunchSettingsActivity(DrawerLayoutContainer.this);
                break;

            case 8:
                DrawerSettingsUtils.LaunchTellFriend(DrawerLayoutContainer.this);
                break;


        }

        mDrawerLayout.closeDrawer(mDrawerList);
    }


    /**
     * Opens StatusActivity with a profileId of -1.
     */
    public void LaunchStatusActivity() {
        Intent intent = new Intent(this, StatusActivity.class);
        intent.putExtra("profileId", -1);
        startActivity(intent);
    }

    public DrawerLayoutContainer() {
        super();
    }

    /**
     * Saves the title as well as showing it, so the drawer's close handler brings back this title
     * and not the first one.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * The click listener for ListView in the navigation drawer
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Position 0 is the header view, which is not a navigation row.
            if (position != 0) {
                navigateTo(position);
            }
        }
    }

    private static final String TAG = "DrawerLayoutContainer";

    /**
     * FragmentPagerAdapter tags each fragment it adds as "android:switcher:" + pager id + ":" +
     * item id. For a pager with id 123 and item id 2, this looks up "android:switcher:123:2". It
     * relies on ContactsListFragment's static adapter and pager being set. The result is null if
     * that tab's fragment has not been created yet.
     */
    public Fragment findFragmentByPosition(int position) {
        FragmentPagerAdapter fragmentPagerAdapter = ContactsListFragment.mAdapter;
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + ContactsListFragment.viewPager.getId() + ":"
                        + fragmentPagerAdapter.getItemId(position));

    }

    /**
     * Reloads the affected tab lists after a database change
     **/
    public void UpdateActivityFromDatabase(NotificationsReturnType newMessageReturnType) {
        // Each flag reloads only the tabs that show that data. A tab whose fragment is missing, or
        // of another type, fails the instanceof check and is skipped.
        if (newMessageReturnType.isChatListUpdate()) {
            Fragment fragment = findFragmentByPosition(0);
            if (fragment instanceof ChatsList) {
                ((ChatsList) fragment).RestartLoader(-1);
            }
            fragment = findFragmentByPosition(1);
            if (fragment instanceof PublicGroupList) {
                ((PublicGroupList) fragment).RestartLoader(-1);
            }
        }
        if (newMessageReturnType.isContactListUpdate()) {
            Fragment fragment = findFragmentByPosition(3);
            if (fragment instanceof MySimpleCursorTreeActivity) {
                ((MySimpleCursorTreeActivity) fragment).RestartLoader(-1);

            }
        }
        if (newMessageReturnType.isRecentListUpdate()) {
            Fragment fragment = findFragmentByPosition(2);
            if (fragment instanceof Recents) {
                ((Recents) fragment).RestartLoader(-1);
            }

        }

    }

    /*Drawer List Adapter*/
    private class DrawerListAdapter extends BaseAdapter {

        /**
         * The icon fields are not assigned here; getView uses a local mIcon1 instead.
         */
        private LayoutInflater mInflater;
        private String[] itemsList;
        private Bitmap mIcon1;
        private Bitmap mIcon2;


        /**
         * Keeps a reference to the title array, so the row count and labels follow that array.
         */
        public DrawerListAdapter(Context context, String[] items) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            itemsList = items;

        }

        /**
         * The number of items in the list is determined by the number of
         * drawer item titles.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            // The count excludes the header; ListView adds the header on its own.
            return itemsList.length;
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficient to get at the data.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Every row is enabled, so every row can be clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;


        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // A row is inflated once; its text and icon are set for each position it shows.
            if (convertView == null) {
                // The platform's single-text-line layout is inflated only when there is no view to
                // reuse; a recycled view keeps its old icon and colour until the switch below
                // replaces them.
                convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            }


                TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

                textView.setText(itemsList[position]);


                // Sets a 40-pixel gap, in raw pixels, between each row's icon and its label.
                textView.setCompoundDrawablePadding(40);


                // Adapter row i opens navigateTo(i + 1). Rows 0 to 2 crop their icon bitmaps into
                // circles with ChatFragment.createCircleBitmap, while the later rows use their
                // drawables as they are.
                switch (position) {
                    case 0:
                        Bitmap mIcon1 = ((BitmapDrawable) DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.ic_stat_group_40)).getBitmap();
                        textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),
                                ChatFragment.createCircleBitmap(mIcon1)), null, null, null);
                        textView.setTextColor(DrawerLayoutContainer.this.getResources().getColor(
                                R.color.BlueActionBar));
                        break;

                    case 1:
                        mIcon1 = ((BitmapDrawable) DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.channel)).getBitmap();
                        textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),
                                ChatFragment.createCircleBitmap(mIcon1)), null, null, null);
                        textView.setTextColor(DrawerLayoutContainer.this.getResources().getColor(
                                R.color.BlueActionBar));
                        break;


                    case 2:
                        mIcon1 = ((BitmapDrawable) DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.broadcast32)).getBitmap();
                        textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),
                                ChatFragment.createCircleBitmap(mIcon1)), null, null, null);
                        textView.setTextColor(DrawerLayoutContainer.this.getResources().getColor(
                                R.color.BlueActionBar));
                        break;

                    case 3:
                        textView.setCompoundDrawablesWithIntrinsicBounds(DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.ic_refresh), null, null, null);
                        textView.setTextColor(DrawerLayoutContainer.this.getResources().getColor(
                                R.color.BlueActionBar));
                        break;


                    case 4:
                        textView.setCompoundDrawablesWithIntrinsicBounds(DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.ic_star_blue_drawer), null, null, null);
                        textView.setTextColor(DrawerLayoutContainer.this.getResources().getColor(
                                R.color.BlueActionBar));
                        break;
                    case 5:
                        textView.setCompoundDrawablesWithIntrinsicBounds(DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.ic_search_messages), null, null, null);
                        textView.setTextColor(DrawerLayoutContainer.this.getResources().getColor(
                                R.color.BlueActionBar));
                        break;

                    case 6:
                        textView.setCompoundDrawablesWithIntrinsicBounds(DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.ic_settings), null, null, null);
                        textView.setTextColor(DrawerLayoutContainer.this.getResources().getColor(
                                R.color.BlueActionBar));
                        break;

                    case 7:
                        textView.setCompoundDrawablesWithIntrinsicBounds(DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.ic_invite_drawer), null, null, null);
                        textView.setTextColor(DrawerLayoutContainer.this.getResources().getColor(
                                R.color.BlueActionBar));
                        break;


                    // This row sets only an icon and no text colour, so it shows the colour the
                    // view already had.
                    case 8:
                        textView.setCompoundDrawablesWithIntrinsicBounds(DrawerLayoutContainer.this.getResources().getDrawable(
                                R.drawable.ic_out_phone), null, null, null);
                        break;
                }


            return convertView;
        }
    }
}
