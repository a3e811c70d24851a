/*
 * Fetches group details from the server through GetGroupInformation and stores them locally. It
 * parses one group object or an array of them and upserts every listed member into
 * GroupMembersDAO. It then creates the cached group contact and its chat-room entry, or updates
 * the name and picture of a group that is already cached. Results are the strings "OK" or "ERROR".
 * The calledFromSync flag is instance state set by the batch entry point and read later when a new
 * group's chat room is created, so one instance carries it between calls.
 */
package com.brarobex.chat;

import anas.chat.client.ChatClient;
import anas.chat.client.ChatWebServiceClient;

import android.content.Context;

import com.As7ab.R;
import com.brarobex.CreateGroup;
import com.brarobex.publicgroup.CreatePublicGroup;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.GroupMembersDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.model.GroupMember;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.PresistanceStore;
import com.util.serverconnections.group.GetGroupInformation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing several necessary methods needed to deal with groups
 */

public class GroupUtils {

    static final String TAG = "GroupUtils";
    Context context = null;
    /**
     * Set only by getGroupsInformation and read in UpdateChatRoomMessage. getGroupInformation
     * leaves it unchanged, so a single-group fetch uses the value from the last batch call, or
     * false if there was none.
     */
    boolean calledFromSync = false;

    public GroupUtils(Context cx) {
        super();
        context = cx;
    }

    /**
     * Single-group entry point: a null server result gives "ERROR", otherwise the returned object
     * is stored via processGroupInformationRequest and that method's "OK"/"ERROR" is passed back.
     */
    public String getGroupInformation(String groupId) {
        GetGroupInformation ggi = new GetGroupInformation(context);
        Object obj = ggi.getGroupInformation(groupId);
        if (obj == null) {
            return "ERROR";
        } else {
            // Assumes a non-null result is a JSONObject; any other type would fail the cast here.
            String ret = processGroupInformationRequest((JSONObject) obj);
            return ret;
        }
    }

    /**
     * Batch entry point: records whether the caller is the sync process, fetches all ids in one
     * request and hands the raw result to processGroupsInformationRequest.
     */
    public String getGroupsInformation(ArrayList<String> groupsIds, boolean calledFromSyncProcess) {
        calledFromSync = calledFromSyncProcess;
        GetGroupInformation ggi = new GetGroupInformation(context);
        String ret = "ERROR";
        Object groupsJson = ggi.getGroupsInformation(groupsIds );
        ret = processGroupsInformationRequest(groupsJson);
        return ret;
    }

    /**
     * Parses obj.toString() as a JSON object and processes its "groupsInformation" value, which
     * may be one group object or an array of them. A value of any other type is processed as
     * nothing yet still yields "OK".
     */
    public String processGroupsInformationRequest(Object obj) {
        String ret = "ERROR";
        if (obj == null) {
            return ret;
        }
        JSONObject result;
        try {
            result = new JSONObject(obj.toString());
            // get() throws JSONException when the key is missing, which turns the whole call into
            // "ERROR".
            Object gi = result.get("groupsInformation");
            if (gi instanceof JSONObject) {
                processGroupInformationRequest((JSONObject) gi);
            } else if (gi instanceof JSONArray) {
                JSONArray groupsInfo = (JSONArray) gi;
                for (int i = 0; i < groupsInfo.length(); i++) {
                    // Each group's own "OK"/"ERROR" is ignored, because
                    // processGroupInformationRequest catches its own JSONException. One bad group
                    // therefore does not stop the rest or change the overall result.
                    processGroupInformationRequest(groupsInfo.getJSONObject(i));
                }
            }

            ret = "OK";

        } catch (JSONException e) {
            e.printStackTrace();
            ret = "ERROR";
        }
        return ret;
    }

    /**
     * Reads one group's fields, applying defaults for nulls, and upserts its members. It then
     * calls UpdateChatRoomMessage with whether the local user was found, and returns "OK", or
     * "ERROR" if a required key is missing.
     */
    public String processGroupInformationRequest(JSONObject gi) {
        String ret = "ERROR";
        JSONObject groupInfo;
        try {
            groupInfo = gi;
            // groupId, contacts and each member's contact, owner and status are required. If any
            // is missing, a JSONException ends processing with "ERROR", and members already
            // written stay written.
            String groupId = groupInfo.getString("groupId");
            String groupName = "";
            if (!groupInfo.isNull("groupName"))
                groupName = groupInfo.getString("groupName");
            String partnerId = "";
            if (!groupInfo.isNull("partnerId"))
                partnerId = groupInfo.getString("partnerId");
            String createdOn = "";
            if (!groupInfo.isNull("createdOn"))
                createdOn = groupInfo.getString("createdOn");

            String pictureToken = "";
            String pictureUri = "";
            String pictureVersion = "";
            // The three picture fields are read in order and any failure is swallowed. If
            // pictureUri is missing, pictureToken keeps its value while pictureUri and
            // pictureVersion stay "".
            try{
                pictureToken = groupInfo.getString("pictureToken");
                pictureUri = groupInfo.getString("pictureUri");
                pictureVersion = groupInfo.getString("pictureVersion");
            }
            catch (Exception e)
            {

            }
            String groupType = "0";
            if (!groupInfo.isNull("groupType"))
                groupType = groupInfo.getString("groupType");
            long numberOfGroupMembers = 0;
            if (!groupInfo.isNull("numberOfGroupMembers"))
                numberOfGroupMembers = groupInfo.getLong("numberOfGroupMembers");
            String memberSendMessage = "0";
            String memberMessageSentTomember = "0";
            String memberApproval = "0";
            if (!groupInfo.isNull("memberSendMessage"))
                memberSendMessage = groupInfo.getString("memberSendMessage");
            if (!groupInfo.isNull("memberMessageSentTomember"))
                memberMessageSentTomember = groupInfo.getString("memberMessageSentTomember");
            if (!groupInfo.isNull("memberApproval"))
                memberApproval = groupInfo.getString("memberApproval");
            // With every optional key absent, this is built from groupType "0", the three member
            // flags "0" and a member count of 0. LastNotificationId "0" is then added.
            String localInformation = CreatePublicGroup.setLocalInformation(groupType,
                    memberSendMessage, memberMessageSentTomember, memberApproval, numberOfGroupMembers);
            String NotificationId = "0";
            localInformation = MessageParser.addFieldToMessageInfo(localInformation, "LastNotificationId", NotificationId);
            // Keeps a null from addFieldToMessageInfo from reaching the database layer; an empty
            // string is stored instead.
            if (localInformation == null) {
                localInformation = "";
            }
            boolean found = false;
            // The "contacts" value may be a single member object or an array; any other type adds
            // no members and leaves found false.
            Object groupMembers = groupInfo.get("contacts");
            PresistanceStore store = new PresistanceStore(context);
            // A lone member object counts as found when that member is the local user.
            if (groupMembers instanceof JSONObject) {
                JSONObject member = (JSONObject) groupMembers;

                String groupMember = member.getString("contact");
                int owner = member.getInt("owner");
                int status = member.getInt("status");
                GroupMember gm = new GroupMember(groupId, groupMember, owner, status);
                boolean member_self=false;
                if(groupMember.equalsIgnoreCase(store.getInternationalPhoneNumber()))
                    member_self=true;
                // Insert-or-update keyed by group id and member, so re-fetching a group refreshes
                // owner and status rather than duplicating rows.
                if (GroupMembersDAO.getGroupMember(groupId, groupMember, context) == null) {
                    GroupMembersDAO.addGroupMember(gm, context);
                } else {
                    GroupMembersDAO.updateGroupMember(gm, context);
                }
                if(owner==1)
                    found=member_self;
                else
                    found=member_self;

            } else if (groupMembers instanceof JSONArray) {
                JSONArray members = (JSONArray) groupMembers;
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    String groupMember = member.getString("contact");
                    int owner = member.getInt("owner");
                    int status = member.getInt("status");
                    GroupMember gm = new GroupMember(groupId, groupMember, owner, status);
                    if (GroupMembersDAO.getGroupMember(groupId, groupMember, context) == null) {
                        GroupMembersDAO.addGroupMember(gm, context);

                    } else {
                        GroupMembersDAO.updateGroupMember(gm, context);
                    }
                    // In the array form, found becomes true only when the local user's number
                    // matches, ignoring case, a member whose owner flag is 1. A non-owner local
                    // user leaves it false.
                    if (groupMember.equalsIgnoreCase(store.getInternationalPhoneNumber()) && owner == 1) {
                        found = true;
                    }
                }
            }
            UpdateChatRoomMessage(context, groupId, groupName, createdOn, pictureToken, pictureUri, pictureVersion, found, localInformation, groupType, partnerId);
            ret = "OK";
        } catch (JSONException e) {
            e.printStackTrace();
            ret = "ERROR";
        }
        return ret;
    }

    /**
     * No cached contact for the group id means a new group. It is created with its picture
     * downloaded, and a chat-room entry is added, chosen by exists and calledFromSync. A cached
     * group only gets its display name refreshed, plus the picture when the server's
     * pictureVersion differs from the stored one.
     */
    void UpdateChatRoomMessage(Context context,String contactId,String displayName,String createdOn,
                               String pictureToken,
                               String pictureUri,String pictureVersion,
                               boolean exists,String localInformation,String groupType,String partnerId)
    {
        // A null bean means this group id has never been stored locally.
        CachedContactsBean cb = CachedContactsDAO.getContactInfoNullNotFound(context, contactId);
        if (cb == null) {
            byte[] picture=DownloadPicture(pictureToken,pictureUri);
            // groupType "1" stores the group with contact class 3; every other value, including
            // the default "0", uses class 1.
            if(groupType.equalsIgnoreCase("1")) {
                CreateGroup.AddGroup(context, contactId, displayName, picture,pictureVersion,
                        pictureUri,pictureToken, false, localInformation, 3, partnerId);
            }
            else {
                CreateGroup.AddGroup(context, contactId, displayName, picture,pictureVersion,
                        pictureUri,pictureToken, false, localInformation, 1, partnerId);
            }
            // When the local user was not found as owner, a normal fetch adds the group's chat
            // room directly. A sync fetch instead records a "group joined" message. When found is
            // true, a "group created" message is recorded.
            if (!exists) {
                if(!calledFromSync) {
                    CreateGroup.AddChatRoomForGroup(context, contactId, createdOn, 3);
                }
                else{
                    ChatRoomBean chatRoomBean = CreateGroup.getchatRoomBean(
                            context, contactId, context.getResources().getString(R.string.group_joined));
                    ChatRoomInformationDAO.addUpdateChatRoom(ChatRoomInformationDAO
                            .getchatRoomInformationBean(chatRoomBean,
                                    createdOn), 2, context);
                }

            } else {
                ChatRoomBean chatRoomBean = CreateGroup.getchatRoomBean(
                        context, contactId, context.getResources().getString(R.string.group_created));
                ChatRoomInformationDAO.addUpdateChatRoom(ChatRoomInformationDAO
                        .getchatRoomInformationBean(chatRoomBean,
                                createdOn), 2, context);
            }
        } else {
            //Now check for Updated Picture;

            if (!cb.getPictureVersion().equalsIgnoreCase(pictureVersion)) {
                // The picture is downloaded again only because the version string changed; the
                // comparison ignores case.
                byte[] picture = DownloadPicture(pictureToken, pictureUri);
                AnasSQLiteHelper sql = AnasSQLiteHelper.getAnasSql(context);
                // A null picture with a non-empty token means the download failed, so only the
                // name is updated and the old image and version are kept. With an empty token, the
                // null picture and new version are written.
                if (picture == null && pictureToken.length() > 0)
                    CachedContactsDAO.updateDisplayName(contactId, displayName, sql);
                else
                    CachedContactsDAO.updateDisplayNameAndImage(contactId, displayName, picture, pictureVersion, sql);
            }
            else
            {
                // Same picture version: only the display name can have changed, so only it is
                // written.
                AnasSQLiteHelper sql=AnasSQLiteHelper.getAnasSql(context);
                CachedContactsDAO.updateDisplayName(contactId,displayName,sql);
            }
        }
    }


    /**
     * Returns null for an empty token or any download failure; callers store that null as the
     * picture, except when refreshing a known group's picture fails, where the update is skipped.
     */
    byte[] DownloadPicture(String pictureToken,String pictureUri)
    {
        byte[] picture=null;
        if(pictureToken.length()>0)
        {
            try {
                PresistanceStore probj = new PresistanceStore(context);
                // Registers the application's trusted hosts with ChatClient before each download.
                // The download is made with the local user's international phone number.
                ChatClient.setTrustedHosts(ApplicationStatics.trustedHosts);
                picture=ChatWebServiceClient.UserProfileInfoWithPicture.downloadPicture(context,
                        pictureUri,pictureToken,probj.getInternationalPhoneNumber());

            }
            catch (Exception e)
            {

            }
        }
        return  picture;
    }

}
