/*
 * Fetches broadcast details from the server and writes them into local storage.
 * getBroadcastsInformation hands the raw response to processGroupsInformationRequest, which
 * accepts the broadcastsInformation value as one object or an array and passes each entry to
 * processBroadcastInformationRequest. That method stores every listed contact as a
 * BroadcastMember. UpdateChatRoomMessage then creates the broadcast and its chat room entry only
 * when the id is not already cached. Results are the strings OK or ERROR.
 */
package com.brarobex.chat;

import android.content.Context;

import com.As7ab.R;
import com.brarobex.CreateBroadcast;
import com.brarobex.CreateGroup;
import com.dao.BroadcastMembersDAO;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomInformationDAO;
import com.model.BroadcastMember;
import com.util.PresistanceStore;
import com.util.serverconnections.group.GetBroadcastInformation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastUtils {
	static final String TAG = GroupUtils.class.getSimpleName();
	Context context;
	public BroadcastUtils(Context context) {
		this.context = context;
	}
	
	
	
	public String getBroadcastsInformation(ArrayList<String> broadcastIds) {
		GetBroadcastInformation cloudConnection = new GetBroadcastInformation(context);
		Object response = cloudConnection.getBroadcastsInformation(broadcastIds);

		String result = processGroupsInformationRequest(response);
		
		return result;
	}
	
	
	
	/**
	 * A null response gives ERROR, and a value that is neither object nor array is skipped yet
	 * still returns OK. The strings returned per entry are ignored, so a failing entry neither
	 * stops later entries nor changes the OK result.
	 */
	public String processGroupsInformationRequest(Object response) {
		if(response == null)
			return "ERROR";

		try {
			JSONObject broadcastsInformation= new JSONObject(response.toString());
			Object broadcastInfo;

			broadcastInfo = broadcastsInformation.get("broadcastsInformation");
			if(broadcastInfo instanceof JSONObject){
				JSONObject broadcastInformationObject = broadcastsInformation.getJSONObject("broadcastsInformation");
				processBroadcastInformationRequest(broadcastInformationObject);
			} else if(broadcastInfo instanceof JSONArray){
				JSONArray broadcastsInformationArray = broadcastsInformation.getJSONArray("broadcastsInformation");

				for(int j = 0;j < broadcastsInformationArray.length();j++){
					JSONObject broadcastInformationObject = broadcastsInformationArray.getJSONObject(j);
					processBroadcastInformationRequest(broadcastInformationObject);
					
				}
			}
			
			return "OK";
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "ERROR";
	}
	
	/**
	 * groupId is required: a missing key throws and yields ERROR before anything is stored.
	 * groupName and createdOn default to empty strings when absent or JSON null.
	 */
	public String processBroadcastInformationRequest(JSONObject jsonObject) {
		String groupId,name,createdOn;
		
		try {
			groupId = jsonObject.getString("groupId");
			name = "";
			if(!jsonObject.isNull("groupName")){
				name = jsonObject.getString("groupName");
			}
			createdOn = "";
			if(!jsonObject.isNull("createdOn")){
				createdOn = jsonObject.getString("createdOn");
			}
			Object contactInfo = jsonObject.get("contacts");
			new PresistanceStore(context);

			// contacts may be one object with a contact field or an array of plain values. Each
			// array element is stored by its toString form, so ["111","222"] adds two members
			// under the same groupId.
			if(contactInfo instanceof JSONObject){
				JSONObject contactJsonObject = (JSONObject) contactInfo;
				BroadcastMember groupMember = new BroadcastMember(groupId, contactJsonObject.getString("contact"));
				BroadcastMembersDAO.addBroadcastMember(groupMember, context);
			}
			
			else if(contactInfo instanceof JSONArray){
				JSONArray contactJsonArray = (JSONArray) contactInfo;
				for(int j=0;j<contactJsonArray.length();j++){
					
					String contact = contactJsonArray.get(j).toString();

					BroadcastMember groupMember = new BroadcastMember(groupId, contact);
					BroadcastMembersDAO.addBroadcastMember(groupMember, context);
					
				}

			}

			// Reached only after every member is added; a JSONException while reading contacts
			// skips this step and returns ERROR.
			UpdateChatRoomMessage(context, groupId,name,createdOn);

		} catch (JSONException e) {
			e.printStackTrace();
			return "ERROR";
		}

		return "OK";
	}

	/**
	 * A cached contact for the id leaves everything unchanged. Otherwise the broadcast is added,
	 * and a chat room row carrying the broadcast-created message and the server's createdOn value
	 * is written.
	 */
	void UpdateChatRoomMessage(Context context, String contactId, String subject, String dateCreated){
		if (CachedContactsDAO.getContactInfoNullNotFound(context, contactId)==null) // broadcast not known locally yet
		{
			CreateBroadcast.AddBroadcast(context, contactId, subject, null, false);
			
			ChatRoomInformationDAO.addUpdateChatRoom(ChatRoomInformationDAO.getchatRoomInformationBean(CreateGroup.getchatRoomBean(context,contactId, context.getResources().getString(
					R.string.broadcast_created)),dateCreated),	2, context);
		}
	
	}


}
