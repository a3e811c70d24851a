/*
 * Shows who a message reached, plus the message itself. onCreate reads msgId, loads the
 * per-contact status rows, splits them into delivered and read groups and turns them into header
 * and contact rows for MessageInfoAdapter. loadMessage then fetches the message and renders it
 * above the list with a layout chosen by media type. A reply (type 10) is first unwrapped, and its
 * inner type, text and local info overwrite the fetched bean's fields. Dates on the current or
 * previous day are shortened to Today or Yesterday with the time.
 */
package com.brarobex.messageInfo;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.As7ab.R;
import com.brarobex.chat.layout.AudioChatMessageLayout;
import com.brarobex.chat.layout.ChatMessageLayout;
import com.brarobex.chat.layout.ContactChatMessageLayout;
import com.brarobex.chat.layout.FileChatMessageLayout;
import com.brarobex.chat.layout.LiveLocationMessageLayout;
import com.brarobex.chat.layout.LocationChatMessageLayout;
import com.brarobex.chat.layout.PhotoChatMessageLayout;
import com.brarobex.chat.layout.TextChatMessageLayout;
import com.brarobex.chat.layout.VideoChatMessageLayout;
import com.brarobex.chat.layout.ViewHolder;
import com.brarobex.chat.layout.VotingChatMessageLayout;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.MessageStatusDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.model.MessageStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MessageInfoActivity extends AppCompatActivity{
    /**
     * Set in onCreate and read again by loadMessage, which is therefore only called after it is
     * assigned.
     */
    private String msgID;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_info);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.message_info_title);

        // Without extras nothing is queried, and the screen shows only the action bar and an empty
        // list.
        if (getIntent()!=null&&getIntent().getExtras()!=null){

            msgID = getIntent().getExtras().getString("msgId");
            List<MessageStatus> messageStatusList = MessageStatusDAO.getMessageStatusByMesaageId(msgID, AnasSQLiteHelper.getAnasSql(this));
            List<MessageStatus> readBy = new ArrayList<MessageStatus>();
            List<MessageStatus> deliveredTo = new ArrayList<MessageStatus>();
            // status 1 = delivered, 2 = read
            for (int i = 0; i < messageStatusList.size(); i++) {
                // Rows whose status is neither 1 nor 2 land in neither group and are not shown.
                if (messageStatusList.get(i).getMessageStatus() == 1)
                    deliveredTo.add(messageStatusList.get(i));
                else if(messageStatusList.get(i).getMessageStatus() == 2)
                    readBy.add(messageStatusList.get(i));
            }

            List<Item> items = new ArrayList<Item>();
            // The delivered header also appears when both groups are empty, so an empty result
            // still shows one header. E.g. 0 delivered and 0 read gives only "DELIVERED TO", while
            // 0 delivered and 2 read gives only "READ BY" and two rows.
            if (deliveredTo.size()>0||(deliveredTo.size()==0&&readBy.size()==0))
                items.add(new Header("DELIVERED TO"));
            for (int i = 0; i < deliveredTo.size(); i++) {
                // The status row's number is resolved through the contact cache, and the returned
                // bean is dereferenced directly. The display name is used when set, otherwise the
                // profile name.
                CachedContactsBean cachedContactsBean = CachedContactsDAO.getContactInfo(MessageInfoActivity.this,deliveredTo.get(i).getMessageFrom());
                String date = formatToYesterdayOrToday(deliveredTo.get(i).getMessageDate());
                if(cachedContactsBean.getDisplayName()!=null) {
                    items.add(new ListItem(MessageInfoActivity.this, cachedContactsBean.getDisplayName(), date, cachedContactsBean.getPicture(), cachedContactsBean.getContactClass()));
                }
                else{
                    items.add(new ListItem(MessageInfoActivity.this, cachedContactsBean.getProfileName(), date, cachedContactsBean.getPicture(), cachedContactsBean.getContactClass()));
                }
            }
            // The read group and its header come only after all delivered rows, and only when
            // there is at least one read entry.
            if (readBy.size()>0)
                items.add(new Header("READ BY"));
            for (int i = 0; i < readBy.size(); i++) {
                CachedContactsBean cachedContactsBean = CachedContactsDAO.getContactInfo(MessageInfoActivity.this,readBy.get(i).getMessageFrom());
                String date = formatToYesterdayOrToday(readBy.get(i).getMessageDate());
                if(cachedContactsBean.getDisplayName()!=null) {
                    items.add(new ListItem(MessageInfoActivity.this, cachedContactsBean.getDisplayName(), date, cachedContactsBean.getPicture(), cachedContactsBean.getContactClass()));
                }
                else{
                    items.add(new ListItem(MessageInfoActivity.this, cachedContactsBean.getProfileName(), date, cachedContactsBean.getPicture(), cachedContactsBean.getContactClass()));
                }
            }
            MessageInfoAdapter adapter = new MessageInfoAdapter(MessageInfoActivity.this,items);
            final ListView lstMessageInfo =(ListView) findViewById(R.id.message_info_lst);

            lstMessageInfo.setAdapter(adapter);

            // Runs after the list adapter is set and reuses msgID to fetch the message itself.
            loadMessage();
        }

    }
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and compares year and day-of-year with now and with one day
     * earlier. If now is 09:00 and the input is from the previous day at 23:15, the result is
     * "Yesterday, 23:15". Older dates return the input unchanged, and unparsable or null input
     * returns an empty string.
     */
    public String formatToYesterdayOrToday(String date) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = sdf.parse(date);

            Calendar messageCalendar = Calendar.getInstance();
            messageCalendar.setTime(date1);

            Calendar today = Calendar.getInstance();

            // Calendar.add rolls across month and year boundaries, so the first day of a year
            // still matches the last day of the previous year.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            DateFormat timeFormatter = new SimpleDateFormat("HH:mm");

            if (messageCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && messageCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                return "Today, " + timeFormatter.format(date1);
            } else if (messageCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                    && messageCalendar.get(Calendar.DAY_OF_YEAR) == yesterday
                    .get(Calendar.DAY_OF_YEAR)) {
                return "Yesterday, " + timeFormatter.format(date1);
            } else {
                return date;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }
    // media type 10 marks a reply message
    ChatMessageLayout getMessageLayout(ChatRoomBean chatRoomBean){
        // Every type other than 10 goes straight to getNormalMessageLayout.
        if (chatRoomBean.getMediaType() == 10){
            return  getReplyMessageLayout(chatRoomBean);
        }else
            return  getNormalMessageLayout(chatRoomBean);
    }
    /**
     * Returns a new layout object per call. Types 0 text, 1 audio, 2 video, 3 location, 11 live
     * location, 4 photo, 5 contact, 6 file and 9 voting are mapped; any other value, including a
     * reply whose inner type is 10, returns null and nothing is drawn.
     */
    ChatMessageLayout getNormalMessageLayout(ChatRoomBean chatRoomBean){
        if (chatRoomBean.getMediaType() == 0) {
            return new TextChatMessageLayout();
        } else if (chatRoomBean.getMediaType() == 1) {
            return new AudioChatMessageLayout();
        } else if (chatRoomBean.getMediaType() == 2) {
            return new VideoChatMessageLayout();
        } else if (chatRoomBean.getMediaType() == 3) {
            return new LocationChatMessageLayout();
        }
        else if (chatRoomBean.getMediaType() == 11) {
            return new LiveLocationMessageLayout();
        }
        else if (chatRoomBean.getMediaType() == 4) {
            return new PhotoChatMessageLayout();
        } else if (chatRoomBean.getMediaType() == 5) {
            return new ContactChatMessageLayout();
        } else if (chatRoomBean.getMediaType() == 6) {
            return new FileChatMessageLayout();
        }
        else if (chatRoomBean.getMediaType() == 9) {
            return new VotingChatMessageLayout();
        }

        else return null ;
    }
    /**
     * The bean's text must be JSON whose "currentMsg" object holds "msg", "type" and "localInfo".
     * These overwrite the bean's text, media type and local info before the layout is chosen from
     * the new type, e.g. {"currentMsg":{"msg":"hi","type":0,"localInfo":"x"}} yields a text layout
     * showing "hi". Any JSON error returns null, and fields already overwritten before the failing
     * read stay changed.
     */
    ChatMessageLayout getReplyMessageLayout(ChatRoomBean chatRoomBean){
        JSONObject jsonObject ;
        ChatMessageLayout involveLayout = null ;
        try {
            jsonObject = new JSONObject(chatRoomBean.getMessageText());
            JSONObject replyObject = jsonObject.getJSONObject("currentMsg");
            String message = replyObject.getString("msg");
            chatRoomBean.setMediaType(replyObject.getInt("type"));
            chatRoomBean.setLocalMessageInformation(replyObject.getString("localInfo"));
            chatRoomBean.setMessageText(replyObject.getString("msg"));
            involveLayout = getNormalMessageLayout(chatRoomBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return involveLayout ;
    }

    /**
     * The bean goes through getMessageLayout, which may rewrite reply fields, before
     * setChatRoomBean, so the layout receives the unwrapped message. The holder is read back from
     * the inflated view's tag, so the view returned by initView must carry a ViewHolder tag.
     */
    private void loadMessage(){
        ChatRoomBean chatRoomBean = ChatRoomDAO.getChatByMessageId(msgID,this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout parentLinearLayout = (LinearLayout) findViewById(R.id.parentLayout);
        ChatMessageLayout mMessageDrawerOject = getMessageLayout(chatRoomBean);
        if(mMessageDrawerOject != null){
            mMessageDrawerOject.setChatRoomBean(chatRoomBean);
            View view = mMessageDrawerOject.initView(inflater ,parentLinearLayout, new ViewHolder(),0, 0,false);
            mMessageDrawerOject.setContext(this);
            mMessageDrawerOject.setView(view);
            mMessageDrawerOject.setHolder((ViewHolder) view.getTag());
            // getInt on a missing "msgViewId" extra yields 0.
            mMessageDrawerOject.SendMessageLayout(0 , getIntent().getExtras().getInt("msgViewId"));
                LinearLayout.LayoutParams mParametar = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Full width with right and vertically centred gravity, plus 10 pixel margins
                // above and below, before adding under the list's parent layout.
                mParametar.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;

                mParametar.setMargins(0, 10, 0, 10);
                parentLinearLayout.addView(view, mParametar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled; any other item returns false without reaching the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return false;
    }
}
