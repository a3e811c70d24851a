/*
 * Drives the action bar for a one-to-one chat. setActionbarTitle shows the contact's name and
 * photo and starts setlastSeen, which fetches the contact from the server in the background,
 * refreshes the cached contact and formats its last-seen time. On success the custom view is
 * replaced by a second layout with a last-seen line, and showOnlineStatus builds that layout with
 * caller-given text. Both replacements copy the photo from the current custom view and use the
 * static ChatArrayAdapter.chatActivity, so the first title and an adapter must exist. The
 * group-only hooks do nothing here.
 */
package com.brarobex.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.controller.NotificationsProcess;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.util.ApplicationStatics;
import com.util.serverconnections.GetContact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChatHelper implements ChatHelperInterface {


    @Override
    public void ActionBarListener(ChatFragment chatActivity) {
        chatActivity.parentActivity.hideAttachment();
        Intent i = new Intent(chatActivity.getActivity(),
                ContactInfoActivity.class);
        i.putExtra("contactPhoneNumber",
                chatActivity.parentActivity.contactToChatWith
                        .getNormalizedPhoneNumber());
        chatActivity.startActivity(i);
    }

    @Override
    public void setActionbarTitle(final ChatFragment chatActivity, boolean starting, Context context, Drawable conDrawable) {
        LayoutInflater lf = chatActivity.getActivity()
                .getLayoutInflater();
        View customNav = lf.inflate(R.layout.actionbar_chat_title, null);
        TextView title = (TextView) customNav.findViewById(R.id.action_title);
        title.setText(chatActivity.parentActivity.contactToChatWith
                .getDisplayName());
        ImageView contactImage = (ImageView) customNav.findViewById(R.id.contact_chat_photo);
        contactImage.setImageDrawable(conDrawable);
        customNav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routed through chatActivity.chatHelper, so whichever helper the fragment holds
                // handles the tap.
                chatActivity.chatHelper.ActionBarListener(chatActivity);
            }

        });

        ActionBar actionBar = ((AppCompatActivity) chatActivity
                .getActivity()).getSupportActionBar();
        actionBar.setCustomView(customNav);
        setlastSeen(chatActivity, starting, context);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(chatActivity.getActivity(), R.color.BlueCustom)));
    }

    @Override
    public void setlastSeen(final ChatFragment chatFragment, boolean starting, final Context context) {
        AsyncTask<Void, Void, String> getLastSeenThread = new AsyncTask<Void, Void, String>() {


            @Override
            protected String doInBackground(Void... params) {
                // Holds the raw server reply until it is replaced by the formatted time or by
                // Error.
                String returnString = "";
                returnString = new GetContact(chatFragment.getActivity()).getContact(chatFragment.parentActivity.contactToChatWith
                        .getNormalizedPhoneNumber());
                CachedContactsBean ccb = CachedContactsDAO.getCachedContactByNormailizedPhone(chatFragment.parentActivity.contactToChatWith
                        .getNormalizedPhoneNumber(), AnasSQLiteHelper.getAnasSql(chatFragment.getActivity()));
                // The cached contact is refreshed from the reply only when a cached row exists for
                // that number.
                if (ccb != null) {
                    NotificationsProcess.UpdateContact(chatFragment.parentActivity.contactToChatWith.getNormalizedPhoneNumber(), ccb, true, context, returnString);
                }
                try {
                    String lastSeenString = null;
                    JSONObject jo = new JSONObject(returnString);
                    if (!jo.isNull("lastSeenDate")) {
                        Date lastSeenDate = ApplicationStatics
                                .convertStringToDate(jo.getString("lastSeenDate"));
                        TimeZone tz = TimeZone.getDefault();
                        // Adds the device time zone's offset at the current instant; in a zone
                        // three hours ahead, 10:00 becomes 13:00.
                        lastSeenDate = new Date(lastSeenDate.getTime()
                                + tz.getOffset((new Date()).getTime()));
                        Date currentDate = new Date();
                        String currentDay = (String) DateFormat.format("dd",
                                currentDate);
                        String currentMonth = (String) DateFormat.format("MM",
                                currentDate);
                        String currentYear = (String) DateFormat.format("yyyy",
                                currentDate);

                        String lastSeenDay = (String) DateFormat.format("dd",
                                lastSeenDate);
                        String lastSeenMonth = (String) DateFormat.format("MM",
                                lastSeenDate);
                        String lastSeenYear = (String) DateFormat.format("yyyy",
                                lastSeenDate);

                        // A last-seen on the same calendar day as now shows only hours and
                        // minutes, such as 09:05. Any other day adds month and day, so 22:05 on an
                        // earlier day shows as 22:05 followed by MM-dd. Day, month and year are
                        // compared as formatted strings.
                        if (currentDay.equalsIgnoreCase(lastSeenDay) && currentMonth.equalsIgnoreCase(lastSeenMonth)
                                && currentYear.equalsIgnoreCase(lastSeenYear)) {

                            SimpleDateFormat sfd = new SimpleDateFormat("HH:mm");
                            lastSeenString = sfd.format(lastSeenDate);
                            lastSeenString = "" + lastSeenString;
                        } else {
                            int day1 = Integer.parseInt(currentDay);
                            int day2 = Integer.parseInt(lastSeenDay);
                            SimpleDateFormat sfd = new SimpleDateFormat("HH:mm, MM-dd");
                            lastSeenString = sfd.format(lastSeenDate);
                        }

                    }
                    // A reply without lastSeenDate leaves the string null, so it becomes the same
                    // Error value as a parse failure.
                    if (lastSeenString == null) {
                        lastSeenString = "Error";
                    }
                    returnString = lastSeenString;
                } catch (Exception e) {
                    returnString = "Error";
                    e.printStackTrace();
                }

                return returnString;
            }

            protected void onPostExecute(String result) {
                // Error or a detached fragment leaves the action bar unchanged, so the first title
                // stays on screen.
                if (result != null && !result.equalsIgnoreCase("Error") && chatFragment != null && chatFragment.getActivity() != null) {

                    // Reuses the drawable already shown instead of loading the photo again.
                    ImageView contactImage = ((ImageView) ((AppCompatActivity) chatFragment
                            .getActivity()).getSupportActionBar()
                            .getCustomView().findViewById(R.id.contact_chat_photo));
                    Drawable conDrawable = contactImage.getDrawable();

                    LayoutInflater lf = ChatArrayAdapter.chatActivity.getActivity()
                            .getLayoutInflater();
                    View customNav = lf.inflate(R.layout.actionbar_chat_title1, null);
                    // The new view's tap handler uses the static ChatArrayAdapter.chatActivity,
                    // the fragment of the most recently constructed adapter.
                    customNav.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ChatHelper.this.ActionBarListener(ChatArrayAdapter.chatActivity);
                        }

                    });
                    TextView title = (TextView) customNav
                            .findViewById(R.id.action_title);
                    ImageView contactPicture = (ImageView) customNav
                            .findViewById(R.id.contact_chat_photo);
                    contactPicture.setImageDrawable(conDrawable);
                    title.setText(chatFragment.parentActivity.contactToChatWith
                            .getDisplayName());
                    TextView actionbar_last_seen = ((TextView) customNav.findViewById(R.id.actionbar_last_seen));
                    // Shows the localized last-seen label, a space, then the formatted time.
                    actionbar_last_seen.setText(chatFragment.getResources().getString(R.string.last_seen) + " " + result);
                    ((AppCompatActivity) chatFragment.getActivity())
                            .getSupportActionBar().setCustomView(customNav);
                }
            }
        };
        getLastSeenThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void showOnlineStatus(final ChatFragment chatActivity, String showIsOnline, Drawable conDrawable) {
        ImageView contactImage = ((ImageView) ((AppCompatActivity) chatActivity
                .getActivity()).getSupportActionBar()
                .getCustomView().findViewById(R.id.contact_chat_photo));

        conDrawable = contactImage.getDrawable();
        LayoutInflater lf = ChatArrayAdapter.chatActivity.getActivity().getLayoutInflater();
        View customNav = lf.inflate(R.layout.actionbar_chat_title1,
                null);
        customNav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatHelper.this.ActionBarListener(ChatArrayAdapter.chatActivity);
            }

        });
        TextView title = (TextView) customNav.findViewById(R.id.action_title);
        ImageView contactPicture = (ImageView) customNav
                .findViewById(R.id.contact_chat_photo);
        contactPicture.setImageDrawable(conDrawable);
        title.setText(chatActivity.parentActivity.contactToChatWith
                .getDisplayName());
        TextView actionbar_last_seen = ((TextView) customNav.findViewById(R.id.actionbar_last_seen));
        actionbar_last_seen.setText(showIsOnline);
        ((AppCompatActivity) chatActivity
                .getActivity()).getSupportActionBar().setCustomView(customNav);

    }

    @Override
    public void ProcessResultFrommGroupInfo(ChatFragment chatActivity, Intent data, String contactId) {

    }

    @Override
    public int getChatMenu() {
        // Returns the menu resource used for one-to-one chats.
        return R.menu.chat_actionbar_menu;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public void SendBroadcastMessages(Context context, ChatRoomBean chatroom, CachedContactsBean myContact) {

    }
}
