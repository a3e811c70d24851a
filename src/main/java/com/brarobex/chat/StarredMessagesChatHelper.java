/*
 * Chat-helper implementation used for the starred-messages view. It replaces the action bar with a
 * fixed "Starred Messages" title on a blue background, with the photo and member names hidden, and
 * supplies the starred-messages menu. The send, last-seen, online-status, group-info-result and
 * action-bar-listener hooks do nothing, and isGroup reports true. Two static helpers resolve the
 * phone numbers of a group or broadcast list into cached contact beans.
 */
package com.brarobex.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.BroadcastMembersDAO;
import com.dao.CachedContactsDAO;
import com.dao.GroupMembersDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that Determines Chat behavior, Decides what has to be shown in chatroom activity accordingly e.g. messages, actionbar ...
 */

public class StarredMessagesChatHelper implements ChatHelperInterface{

    public final static int ACTION_BAR_IMAGE_HEIGH = 48;
    public final static int ACTION_BAR_IMAGE_WIDTH = 48;


    /**
     * Maps each member number to its cached contact. A number with no cached record gets a new
     * bean holding only that normalized number. Duplicate numbers collapse into one map entry.
     */
    public static HashMap<String, CachedContactsBean> getContactsinGroup(Context context, int contactClass, String normalizedPhoneNumber) {
        HashMap<String, CachedContactsBean> hmMembers = new HashMap<String, CachedContactsBean>();
        AnasSQLiteHelper.getDatabaseVersion(context);
        CachedContactsBean cachedContactInfoByUserName = null;
        ArrayList<String> alMembers = getGroupPhoneNumbers(context, contactClass, normalizedPhoneNumber);
        for (String strPhone : alMembers) {
            cachedContactInfoByUserName = CachedContactsDAO.getCachedContactByNormailizedPhone(strPhone, AnasSQLiteHelper.getAnasSql(context));
            if (cachedContactInfoByUserName == null) {
                cachedContactInfoByUserName = new CachedContactsBean();
                cachedContactInfoByUserName.setNormalizedPhoneNumber(strPhone);


            }
            hmMembers.put(strPhone, cachedContactInfoByUserName);
        }
        return hmMembers;
    }

    /**
     * Contact classes 1 and 3 read group members and class 2 reads broadcast members. Any other
     * class yields an empty list, so getContactsinGroup returns an empty map.
     */
    public static ArrayList<String> getGroupPhoneNumbers(Context context, int contactClass, String normalizedPhoneNumber) {
        if (contactClass == 1 || contactClass == 3)
            return GroupMembersDAO.getAllMembersPhoneNumbers(context,normalizedPhoneNumber);
        else if (contactClass == 2)
            return BroadcastMembersDAO.getAllMembersPhoneNumbers(context, normalizedPhoneNumber);
        else
            return new ArrayList<String>();
    }

    @Override
    public void SendBroadcastMessages(Context context, ChatRoomBean room,
                                      CachedContactsBean contactToChatWith) {

    }

    @Override
    public void setActionbarTitle(ChatFragment chatFragment,boolean mLoggingInBack,Context context,Drawable errordefaultpicture) {
        HashMap<String, CachedContactsBean> hmGroupMeambers = getContactsinGroup(chatFragment.getActivity(),
                        chatFragment.parentActivity.contactToChatWith.getContactClass(), chatFragment.parentActivity.contactToChatWith.getNormalizedPhoneNumber());
            LayoutInflater inflater = chatFragment.getActivity().getLayoutInflater();
            // Inflated without a parent because the view is handed to the action bar as its custom
            // view below.
            View rootView = inflater.inflate(R.layout.actionbar_group_title, null);
            ActionBar actionbar;
            String action_bar_text = "Starred Messages";
            TextView actionBarTitle = (TextView) rootView.findViewById(R.id.action_title);
            actionBarTitle.setText(action_bar_text);
            ImageView contactChatPhoto = (ImageView) rootView.findViewById(R.id.contact_chat_photo);
            contactChatPhoto.setVisibility(View.GONE);
            float sizeInSP = 16;
            // The title is set to 16 sp explicitly rather than left at the layout's size.
            actionBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,sizeInSP);
            TextView actionBarMemberName = (TextView) rootView.findViewById(R.id.actionbar_members_name);
            actionBarMemberName.setVisibility(View.GONE);
            // Assumes the fragment's activity is an AppCompatActivity with a support action bar;
            // the cast and setCustomView depend on that.
            actionbar = ((AppCompatActivity) chatFragment.getActivity()).getSupportActionBar();
            actionbar.setCustomView(rootView);
            actionbar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(chatFragment.getActivity(), R.color.BlueCustom)));
    }

    @Override
    public void setlastSeen(ChatFragment chatFragment,boolean OnlineVisibility,Context context) {
    }

    @Override
    public void showOnlineStatus(ChatFragment chatFragment, String onlineStatus, Drawable errordefaultpicture) {
    }

    @Override
    public int getChatMenu() {
        return R.menu.chat_actionbar_starredmessages_menu;

    }

    @Override
    public boolean isGroup() {
        // Always true for this helper, whatever kind of contact is open.
        return true;

    }

    @Override
    public void ProcessResultFrommGroupInfo(ChatFragment chatFragment,
                                            Intent data, String editGroupName) {

    }

    @Override
    public void ActionBarListener(ChatFragment chatFragment) {

    }

}
