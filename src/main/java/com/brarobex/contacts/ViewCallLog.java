/*
 * Shows one contact's call history. onCreate reads a phone number and a status filter from the
 * launching intent and looks up the cached contact for that number. It then fills the header
 * views, sets the title and loads the matching recent-log rows into a list through an inner
 * adapter. That contact is the shared state read by initComponent, the title and both button
 * handlers, so it must be loaded before initComponent runs. Both buttons open the chat screen for
 * the contact, or show a block alert instead when the contact is blocked; the call path also
 * checks connectivity and flags the intent as started from a call.
 */
package com.brarobex.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.RecentTableDAO;
import com.model.CachedContactsBean;
import com.model.RecentTableBean;
import com.util.ApplicationStatics;
import com.util.MyApp;
import com.util.ProfileImageUtil;

import java.util.ArrayList;

/**
 * Registered as the click listener for both buttons in initComponent, so onClick receives taps
 * from each of them.
 */
public class ViewCallLog extends AppCompatActivity implements View.OnClickListener{
    Button freeCallButton;
    private Button freeChatButton;
    /**
     * Set once in onCreate from the normalized-number lookup and dereferenced without null checks
     * everywhere after.
     */
    CachedContactsBean cachedContact;
    String contactPhoneNumber;
    ImageView profilePhotoView ;
    TextView viewPhoneNumber ;
    ListView callLogRecent;
    private LogCustomAdapter adapter;
    TextView TilteCallButtom ;
    ArrayList<RecentTableBean> recentList ;
    /**
     * Filter value handed unchanged to RecentTableDAO.getLogsWithFilter along with the phone
     * number; read with getInt, so a missing extra gives 0.
     */
    int status ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_view);
        // setStatusBarColor needs API 21. The system-bar background flag is added and the
        // translucent-status flag cleared so that the colour actually shows.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // getExtras() is dereferenced directly, so the launching intent must carry extras; this
        // number is used as the normalized key for the contact lookup.
        contactPhoneNumber = getIntent().getExtras().getString("contactPhoneNumber");
        status = getIntent().getExtras().getInt("status");
        setContentView(com.As7ab.R.layout.call_log_view);
        // Must run before initComponent, which reads the contact's picture and number, and before
        // the title is set from its display name.
        cachedContact = CachedContactsDAO.getCachedContactByNormailizedPhone(contactPhoneNumber, AnasSQLiteHelper.getAnasSql(this));
        initComponent() ;
        getSupportActionBar().setTitle(cachedContact.getDisplayName());
        // The log is queried once here, so the list reflects the table as it was when the screen
        // opened.
        recentList = RecentTableDAO.getLogsWithFilter(ViewCallLog.this ,contactPhoneNumber, status);
        adapter = new LogCustomAdapter(ViewCallLog.this,recentList, getResources());
        callLogRecent.setAdapter(adapter);
        }

    @Override
    public void onClick(View v) {
        // The ids match the two buttons wired in initComponent; any other view id falls through
        // and does nothing.
        switch (v.getId()){
            case R.id.chat_friend:
                chatFriend();
                break;
            case R.id.call_friend:
                callFriend(cachedContact,ViewCallLog.this);
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Closes the screen for the Up arrow enabled in onCreate, then still delegates to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the header views and wires both buttons to this activity; requires cachedContact to be
     * set already. When the picture bytes do not decode to a bitmap, the image view keeps the
     * layout's own image.
     */
    public void initComponent(){
        freeCallButton = (Button) findViewById(R.id.call_friend);

        freeCallButton.setOnClickListener(this);
        freeChatButton = (Button) findViewById(R.id.chat_friend);
        freeChatButton.setOnClickListener(this);
        profilePhotoView = (ImageView) findViewById(R.id.contact_profile_img) ;
        Bitmap hashImage = ProfileImageUtil.loadImageFromByteArray(cachedContact.getPicture());
        if (hashImage != null){
            profilePhotoView.setImageBitmap(hashImage);
        }
        // The cast requires the image view's parent to be a LinearLayout. Each call adds 10 pixels
        // to the current height, e.g. 100 becomes 110.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) profilePhotoView.getLayoutParams();
        params.height =params.height + 10 ;
        profilePhotoView.setLayoutParams(params);
        viewPhoneNumber = (TextView) findViewById(R.id.contact_phoneNumber) ;
        viewPhoneNumber.setText(cachedContact.getNormalizedPhoneNumber());
        TilteCallButtom = (TextView)findViewById(R.id.title_call) ;
        callLogRecent = (ListView)findViewById(R.id.contact_list_call_log);
    }

    /**
     * One row per RecentTableBean. getCount reads the list's size, so the list passed in must not
     * be null. getItem and getItemId both return the position itself rather than the bean.
     */
    private class LogCustomAdapter extends BaseAdapter {
        ArrayList<RecentTableBean> recentBeans;
        Activity activity  ;
        LayoutInflater inflater;
        Resources res ;

        public LogCustomAdapter(Activity a, ArrayList<RecentTableBean> d ,Resources res){
            this.activity = a;
            this.recentBeans = d ;
            this.res = res ;
            inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return recentBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when no recycled view is offered, and its three text
            // views are cached in the tag; recycled rows reuse those views and get the date,
            // status text and icon set again.
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.recent_log_list_item, null);
                mHolder = new ViewHolder();
                mHolder.tvLogDate = (TextView) convertView.findViewById(R.id.tvLogDate);
                mHolder.tvLogDuration = (TextView) convertView.findViewById(R.id.tvLogDuration);
                mHolder.tvLogStatus = (TextView) convertView.findViewById(R.id.tvLogStatus);
                mHolder.defaultStatusColors = mHolder.tvLogStatus.getTextColors();
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mHolder.tvLogDate.setText(ApplicationStatics.getDateString(recentBeans.get(position).getRecentDate()));
            // Gap in pixels between the status icon on the left and the status text.
            mHolder.tvLogStatus.setCompoundDrawablePadding(10);
            mHolder.tvLogStatus.setTextColor(mHolder.defaultStatusColors);

            // 1 rejected, 2 missed, 3 outgoing, 4 received
            switch (recentBeans.get(position).getStatus()) {
                case 1:
                    // Rejected and missed calls never show a duration, so the field is blanked in
                    // case this row was recycled from a call that had one.
                    mHolder.tvLogDuration.setText("");
                    mHolder.tvLogStatus.setText(res.getString(R.string.rejected));
                    mHolder.tvLogStatus.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.rject_call), null, null, null);
                    break;
                case 2:
                    mHolder.tvLogDuration.setText("");
                    mHolder.tvLogStatus.setText(res.getString(R.string.missed));
                    mHolder.tvLogStatus.setTextColor(res.getColor(R.color.red));
                    mHolder.tvLogStatus.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.missed_call), null, null, null);
                    break;
                case 3:
                    // Durations are in milliseconds, as passed to formatMiliSeconds; anything
                    // under one second shows the canceled text. E.g. 850 shows canceled, while
                    // 65000 is formatted.
                    if (recentBeans.get(position).getDuration() < 1000)
                        mHolder.tvLogDuration.setText(R.string.canceled);
                    else
                        mHolder.tvLogDuration.setText(ApplicationStatics.formatMiliSeconds(recentBeans.get(position).getDuration()));
                    mHolder.tvLogStatus.setText(res.getString(R.string.outgoing));
                    mHolder.tvLogStatus.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.received_message), null, null, null);
                    break;
                case 4:
                    // Same one-second threshold as for outgoing calls.
                    if (recentBeans.get(position).getDuration() < 1000)
                        mHolder.tvLogDuration.setText(R.string.canceled);
                    else
                        mHolder.tvLogDuration.setText(ApplicationStatics.formatMiliSeconds(recentBeans.get(position).getDuration()));
                    mHolder.tvLogStatus.setText(res.getString(R.string.received));
                    mHolder.tvLogStatus.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.incoming_call), null, null, null);
                    break;
            }
            return convertView;
        }

        /**
         * Stored as the row's tag so the findViewById lookups run once per inflated row instead of
         * on every bind.
         */
        private class ViewHolder {
            public TextView tvLogDate;
            public TextView tvLogDuration;
            public TextView tvLogStatus;
            public ColorStateList defaultStatusColors;
        }
    }

    /**
     * A blocked contact gets an alert naming them instead of the chat screen; otherwise
     * ChatActivity opens keyed by the contact's normalized number.
     */
    private void chatFriend() {
        if (cachedContact.isBlocked()) {
            ContactDialog.DisplayAlertBlockUser(getResources().getString(R.string.can_not_send_message) + " " +  cachedContact.getDisplayName() , cachedContact, ViewCallLog.this);
        }
        else {
            Intent firendChat = new Intent(ViewCallLog.this, ChatActivity.class);
            firendChat.putExtra("contactPhoneNumber",  cachedContact.getNormalizedPhoneNumber());
            ViewCallLog.this.startActivity(firendChat);
        }
    }

    /**
     * Takes the contact and context as parameters instead of using the fields. A call is started
     * by opening ChatActivity with started_from_call set to "Y". Blocked contacts get an alert
     * instead, and an offline state reported by the application's isOnline shows a
     * connection-error dialog. Casting getApplicationContext requires the application class to be
     * MyApp.
     */
    public void callFriend(CachedContactsBean bean ,Context context) {
        if (bean.isBlocked()) {
            ContactDialog.DisplayAlertBlockUser(context.getResources().getString(R.string.can_not_make_call) + " " +  bean.getDisplayName() , bean, context);
        }
        else {
            if (((MyApp) context.getApplicationContext()).isOnline(context)) {

                Intent firendChat = new Intent(context, ChatActivity.class);
                firendChat.putExtra("contactPhoneNumber", bean.getNormalizedPhoneNumber());
                firendChat.putExtra("started_from_call", "Y");
                context.startActivity(firendChat);
                Toast.makeText(this, "calling using as7about", Toast.LENGTH_SHORT).show();

            } else {
                ((MyApp) context.getApplicationContext()).displayDialogConnectionError(context, context.getResources().getString(R.string.connection_error));
            }
        }
    }


    }
