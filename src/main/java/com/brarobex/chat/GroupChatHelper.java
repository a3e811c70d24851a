package com.brarobex.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.BroadcastMembersDAO;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.GroupMembersDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.util.MessageParser;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Chat behaviour for groups (class 1), broadcasts (class 2) and public groups (class 3): the action
 * bar shows the group name with its members, a tap opens the group info screen, and a broadcast
 * message is copied into the chat of every broadcast member.
 */
public class GroupChatHelper implements ChatHelperInterface {

    /** The members of a group or broadcast, as StarredMessagesChatHelper maps them. */
    public static HashMap<String, CachedContactsBean> getContactsinGroup(Context context, int contactClass, String normalizedPhoneNumber) {
        return StarredMessagesChatHelper.getContactsinGroup(context, contactClass, normalizedPhoneNumber);
    }

    /**
     * Only broadcasts (class 2) fan out: each member gets a copy of the message, with its own id,
     * in the one-to-one chat with that member, which the pending-message sender then delivers.
     */
    @Override
    public void SendBroadcastMessages(Context context, ChatRoomBean crb, CachedContactsBean broadcast) {
        if (broadcast == null || broadcast.getContactClass() != 2)
            return;
        ArrayList<String> members = BroadcastMembersDAO.getAllMembersPhoneNumbers(context, broadcast.getNormalizedPhoneNumber());
        for (String member : members) {
            ChatRoomBean copy = new ChatRoomBean();
            copy.setRoomID(member);
            copy.setMessageTo(member);
            copy.setMessageFrom(crb.getMessageFrom());
            copy.setFromProfileName(crb.getFromProfileName());
            copy.setMediaType(crb.getMediaType());
            copy.setMessageText(crb.getMessageText());
            copy.setLocalMessageInformation(crb.getLocalMessageInformation());
            copy.setMessageLayoutDirection(0);
            copy.setMessageDate(crb.getMessageDate());
            copy.setMessageUTCDate(crb.getMessageUTCDate());
            copy.setMessageID(UUID.randomUUID().toString());
            copy.setDestType(0);
            copy.setMessageStatus(crb.getMessageStatus());
            ChatRoomDAO.addChatRoom(copy, context, ChatRoomInformationDAO.DO_NOT_CHANGE_NUMBER_UNREAD_MESSAGES, false, null);
        }
    }

    /**
     * Shows the group name and picture, and under them the members' names.
     */
    @Override
    public void setActionbarTitle(final ChatFragment chatFragment, boolean starting, Context context, Drawable conDrawable) {
        LayoutInflater inflater = chatFragment.getActivity().getLayoutInflater();
        View customNav = inflater.inflate(R.layout.actionbar_group_title, null);
        TextView title = (TextView) customNav.findViewById(R.id.action_title);
        title.setText(chatFragment.parentActivity.contactToChatWith.getDisplayName());
        ImageView contactImage = (ImageView) customNav.findViewById(R.id.contact_chat_photo);
        contactImage.setImageDrawable(conDrawable);
        customNav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chatFragment.chatHelper.ActionBarListener(chatFragment);
            }

        });

        ActionBar actionBar = ((AppCompatActivity) chatFragment.getActivity()).getSupportActionBar();
        actionBar.setCustomView(customNav);
        setlastSeen(chatFragment, starting, context);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(chatFragment.getActivity(), R.color.BlueCustom)));
    }

    /**
     * A group has no last-seen time: the line under the title lists the members instead, the user
     * as "You".
     */
    @Override
    public void setlastSeen(ChatFragment chatFragment, boolean starting, Context context) {
        CachedContactsBean group = chatFragment.parentActivity.contactToChatWith;
        String ownNumber = new PresistanceStore(chatFragment.getActivity()).getInternationalPhoneNumber();
        HashMap<String, CachedContactsBean> members = getContactsinGroup(chatFragment.getActivity(),
                group.getContactClass(), group.getNormalizedPhoneNumber());
        StringBuilder names = new StringBuilder();
        for (CachedContactsBean member : members.values()) {
            String name;
            if (member.getNormalizedPhoneNumber() != null && member.getNormalizedPhoneNumber().equalsIgnoreCase(ownNumber))
                name = chatFragment.getResources().getString(R.string.You);
            else if (member.getDisplayName() != null && member.getDisplayName().length() > 0)
                name = member.getDisplayName();
            else
                name = member.getNormalizedPhoneNumber();
            if (names.length() > 0)
                names.append(", ");
            names.append(name);
        }
        showMembersLine(chatFragment, names.toString());
    }

    /**
     * The status (such as who is typing) takes the place of the member names.
     */
    @Override
    public void showOnlineStatus(ChatFragment chatFragment, String onlineStatus, Drawable conDrawable) {
        showMembersLine(chatFragment, onlineStatus);
    }

    private void showMembersLine(ChatFragment chatFragment, String text) {
        View customNav = ((AppCompatActivity) chatFragment.getActivity()).getSupportActionBar().getCustomView();
        if (customNav == null)
            return;
        TextView membersName = (TextView) customNav.findViewById(R.id.actionbar_members_name);
        if (membersName != null)
            membersName.setText(text);
    }

    /**
     * The group info screen returns what it changed. A deleted or left group closes the chat; a new
     * name, picture or member list is shown again in the action bar.
     */
    @Override
    public void ProcessResultFrommGroupInfo(ChatFragment chatFragment, Intent data, String groupId) {
        if (data == null || chatFragment.getActivity() == null)
            return;
        if (data.getBooleanExtra("delete_group", false)) {
            chatFragment.getActivity().finish();
            return;
        }
        if (data.getBooleanExtra("change_group_name", false) || data.getBooleanExtra("change_pic", false)
                || data.getBooleanExtra("change_contacts", false)) {
            CachedContactsBean group = CachedContactsDAO.getContactInfo(chatFragment.getActivity(), groupId);
            chatFragment.parentActivity.contactToChatWith = group;
            chatFragment.icon = new BitmapDrawable(chatFragment.getResources(), ChatFragment.createCircleBitmap(
                    ProfileImageUtil.getIcon(chatFragment.getActivity(), group.getPicture(), 48, 48, group.getContactClass(), 0)));
            setActionbarTitle(chatFragment, chatFragment.getCallingState(), chatFragment.getActivity().getApplicationContext(),
                    chatFragment.icon);
        }
    }

    /**
     * Opens the group info screen: the public group one for public groups, the regular one (in
     * broadcast mode for class 2) otherwise. Its result comes back as RESULT_FROM_GROUP_INFO.
     */
    @Override
    public void ActionBarListener(ChatFragment chatFragment) {
        chatFragment.parentActivity.hideAttachment();
        CachedContactsBean group = chatFragment.parentActivity.contactToChatWith;
        String groupType = MessageParser.getField(group.getLocalInformation(), "groupType");
        Intent i;
        if (group.getContactClass() == 3 || (groupType != null && groupType.equalsIgnoreCase("1")))
            i = new Intent(chatFragment.getActivity(), PublicGroupInfoActivity.class);
        else
            i = new Intent(chatFragment.getActivity(), GroupInfoActivity.class);
        i.putExtra("groupId", group.getNormalizedPhoneNumber());
        i.putExtra("contactClass", group.getContactClass());
        if (group.getContactClass() == 2)
            i.putExtra("BROADCAST", true);
        chatFragment.getActivity().startActivityForResult(i, ChatFragment.RESULT_FROM_GROUP_INFO);
    }

    @Override
    public int getChatMenu() {
        return R.menu.chat_actionbar_group_menu;
    }

    @Override
    public boolean isGroup() {
        return true;
    }
}
