/*
 * Keeps a local cached-contacts table in step with the device address book and with the server's
 * contact directory. Sync first runs getContactsChanges, which normalizes each address-book number
 * to E.164 and compares it with the cache, filling the static addedContacts map and the static
 * deletion candidates. contactSync then sends both sets to the server, removes deleted numbers
 * locally and passes the server's changed contacts to updateContactsRecord, which rewrites cache
 * rows and starts a background task for group, broadcast and picture refreshes. The maps are
 * static, so all instances share them, and contactSync needs an earlier scan to have set the
 * deletion candidates.
 */
package com.controller;

import anas.chat.client.ChatWebServiceClient;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.brarobex.chat.BroadcastUtils;
import com.brarobex.chat.GroupUtils;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomInformationDAO;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.model.CachedContactsBean;
import com.model.ContactProfileModel;
import com.model.NotificationsReturnType;
import com.velverex.SettingsActivity;
import com.dalvetec.GenericAccountService;
import com.util.AnasServer;
import com.util.ApplicationStatics;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.ServerErrorConstant;
import com.util.serverconnections.SyncRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This Class will handle 3 things
 * 1)Monitor contacts changes on Phone against cached contacts table in internal DB.
 * 2)Circle synching contacts changes from cached contacts on phone against contacts records on server
 * 		Synching mean getting changes that has been made on contacts records on server
 * 3)Get Pictures for contacts on server that have changes picture directory versions
 */
public class ContactsSyncController {
	/**
	 * Cached contacts, keyed by E.164 number, that were not found in the address book during the
	 * last scan; getContactsChanges and detectContactsChanges replace it, and contactSync copies
	 * it into deletedContacts.
	 */
	static HashMap<String, CachedContactsBean> allDeletedCachedContacs ;
	// All contacts array that is fetched from internal DB that will be serialized and send to server for sync
	static HashMap<String, CachedContactsBean> allCachedContacs;
	/**
	 * Contacts to report to the server as new, keyed by normalized number; cleared at the start of
	 * each scan and after a completed contactSync, and replaced by the whole cache on a full sync.
	 */
	static HashMap<String, CachedContactsBean> addedContacts= new HashMap<String, CachedContactsBean>();
	/**
	 * The deletion set for the current request, copied from allDeletedCachedContacs so that the
	 * request and the local delete work on the same snapshot.
	 */
	static HashMap<String, CachedContactsBean> deletedContacts= new HashMap<String, CachedContactsBean>();
	/**
	 * Picture downloads queued by updateContactsRecord; each call copies and clears it before
	 * starting its background task.
	 */
	ArrayList<ContactProfileModel> contactsToUpdate=new ArrayList<ContactProfileModel>();
	/**
	 * The last list of changed contacts returned by the server in contactSync; null after an error
	 * response.
	 */
	static ArrayList<CachedContactsBean> updatedContacts= new ArrayList<CachedContactsBean>();
	/**
	 * True only after the last request got errorCode 0; contactSync and
	 * updateContactsWithServerContacts read it to tell a server error from an empty answer.
	 */
	boolean SnycRequestCompleted;

	Context context;
	/**
	 * Set when the scan or a sync changes anything; Sync resets it first and returns 1 when it
	 * ends up true.
	 */
	boolean  isDirectoryChanged=false;
	boolean allPicturesDownloaded=false;
	
	PhoneNumberUtil phoneUtil= PhoneNumberUtil.getInstance();

	AnasServer anasServerInstance= new AnasServer();
	
	boolean moreContacts=false;
	PresistanceStore presistanceStore;;
	/**
	 * Makes LoadCashedContacs read the database once per instance; because allCachedContacs is
	 * static, each new instance reloads and replaces the shared map.
	 */
	boolean isLoadedCachedContacs;
	/**
	 * Record limit sent as a string with every sync request.
	 */
	static final int maxNumberOfrecordsServerSends=10000;
	
	
	
	
	public ContactsSyncController(Context context){
		this.context=context;
		
		this.presistanceStore= new PresistanceStore(context);
		
		isLoadedCachedContacs=false;
	}

	/**
	 * Returns a negative value when the server request fails, 1 when something changed and 0
	 * otherwise. The scan has to come first because it fills addedContacts and the deletion
	 * candidates that contactSync reads. Example: a new address-book number sets
	 * isDirectoryChanged during the scan, so a successful run returns 1, while a failed request
	 * still returns -1.
	 */
	public synchronized int Sync(){
		isDirectoryChanged=false;
		getContactsChanges();
		int syncResult= contactSync();
		if(syncResult<0)
			return syncResult;
		if(isDirectoryChanged)
		return 1;
		return 0;
	}
	
	public int contactSync(){


		// allDeletedCachedContacs is copied without a null check, so a scan must have run before
		// the first call.
		deletedContacts= new HashMap<String, CachedContactsBean>(allDeletedCachedContacs);
		// With nothing added or deleted and no enforced sync, the server is not contacted and the
		// method reports success.
		if(deletedContacts.size()==0 && addedContacts.size()==0
				&&presistanceStore.getEnforceSync() == PresistanceStore.NO_SYNC){

			Log.i("ContactsSyncController", "Contacts are completely synced or has not been asked to sync");
			return 0;
		}

		// A full sync replaces the added set with a copy of the whole cache, so every cached
		// number is sent as added.
		if(presistanceStore.getEnforceSync() == PresistanceStore.FULL_SYNC){
			addedContacts= new HashMap<String, CachedContactsBean>(allCachedContacs);
		}
		// The enforce flag is cleared before the request is sent, so a failed request does not
		// repeat the forced sync on the next call unless the flag is set again.
		presistanceStore.setEnforceSync(PresistanceStore.NO_SYNC);

        updatedContacts = Sync(addedContacts, deletedContacts,maxNumberOfrecordsServerSends, true);

		// The directory counts as changed when the server returned changes or when anything was
		// sent, even if the request then turns out to have failed.
		if(updatedContacts!=null&&updatedContacts.size()>0)
		{
			isDirectoryChanged=true;
		}
		else if(addedContacts!=null&&addedContacts.size()>0)
		{
			isDirectoryChanged=true;
		}
		else if(deletedContacts!=null&&deletedContacts.size()>0)
		{
			isDirectoryChanged=true;
		}

		// A failed request returns before any local delete or update; contacts added during the
		// scan keep a false sync status in the table, so the next scan puts them into
		// addedContacts again.
		if(!SnycRequestCompleted  ){ // Server error
			return -1;
		}


		Log.i("ContactsSyncController","deleted deletedContacts "+deletedContacts.size());

		// Local deletion happens only after the server has accepted the request.
		deleteContactsFromCachedTable(deletedContacts);
		// update cached contacts table from Server Contacts records
		if(updatedContacts==null)
			return -1;

		// updateContactsRecord returns true on every path, so once the rows are written the local
		// directory version becomes the version the server reported in this response.
		if(updateContactsRecord(updatedContacts, AnasSQLiteHelper.getAnasSql(context)))
			presistanceStore.setServerDirectoryVersion(presistanceStore.getServerServerDirectoryVersion());

		// Both sets are reset only after a completed request, so the next pass starts from empty
		// added and deleted sets.
		addedContacts= new HashMap<String, CachedContactsBean>();
		deletedContacts= new HashMap<String, CachedContactsBean>();
		int value=0;


		if(!updatedContacts.isEmpty())
		{
			if(moreContacts)
				value=updateContactsWithServerContacts(updatedContacts,presistanceStore.getServerServerDirectoryVersion(),moreContacts, AnasSQLiteHelper.getAnasSql(context));
		}

		if(value==-1)
		{
			//Error has occurred
		}
		else
		{
			// Runs unless the paging step returned -1; addRemoveContactsFromList reads the stored
			// sync status to decide whether a known contact is sent again as added.
			CachedContactsDAO.updateAllSyncStatuc(true, AnasSQLiteHelper.getAnasSql(context));
		}

		if(moreContacts)
		{

			// Each recursive call repeats the whole request cycle, including a fresh copy of
			// allDeletedCachedContacts.
			contactSync();
		}



		return 0;
	}

	
	/**
	 * Sends the added and deleted sets and returns the contacts the server reports as changed. It
	 * returns null on an error response, and an empty list when the server sends no
	 * updatedContacts. reloginonexception allows one retry after a session error; every retry
	 * passes false, so there is at most one such retry per call. A directory version mismatch is
	 * resent once from version -1.
	 */
	public ArrayList<CachedContactsBean> Sync(HashMap<String, CachedContactsBean> addedContacts,HashMap<String, CachedContactsBean> deletedContacts, int numberofRecords,boolean reloginonexception){

		 
		// The stored more-contacts flag is cleared at the start of every request, including each
		// retry.
		presistanceStore.setMoreContacts(false);	
		 ArrayList<CachedContactsBean> updatedContacts =null;;
		 
		 JSONArray addedContactsJson = null;
		 JSONArray deletedContactsJson = null;
			try {
				 // Both sets go through the same serializer, so group and broadcast entries are
				 // left out of added and deleted alike.
				 addedContactsJson = convertContactsToJson(this.context, addedContacts);
				 deletedContactsJson = convertContactsToJson(this.context, deletedContacts);
				 Log.i("AnasServer",addedContactsJson.toString());
	
			}  catch (JSONException e) {
				e.printStackTrace();
			}
		 
		Log.i("ContactSynController", "addedContactsJson "+addedContactsJson.toString());
		Log.i("ContactSynController", "deletedContactsJson "+deletedContactsJson.toString());
		
		try{
			
		SyncRequest Request = new SyncRequest(context);
		
		// Reset before sending so that any return without a success answer leaves the request
		// marked as failed; a nested retry sets it again on its own.
		SnycRequestCompleted=false;
 

	    // A response equal to ERROR, in any letter case, is treated as a failed request and mapped
	    // to null.
	    String response = Request.SendSyncRequest(addedContactsJson, deletedContactsJson, String.valueOf(numberofRecords));
	   
	    if(response.equalsIgnoreCase("ERROR")){
	    	Log.i("ContactSynController", "Received Ivalid response from server in Sync Request");
	    SnycRequestCompleted=false;
			return null;
	    }

	    JSONObject dj =new JSONObject(response);
		// errorCode is compared as text, so a numeric 0 and the string "0" both count as success.
		String error =dj.get("errorCode").toString();
		
		if(!error.equalsIgnoreCase("0"))
		{
			Log.i("ContactSynController", "Received Error from server in Sync Request");

			
			// The retry happens only when the login answer has errorCode 0; a failed login falls
			// through to the version check and then to a null result.
			if(error.equalsIgnoreCase(ServerErrorConstant.invalidSession ) && reloginonexception){
			//Perhaps the sessionid was expired. Relogin 
				Log.i("ContactSynController", "Received Invalid Session Id from server in Sync Request");
				LoginWithChatServer login= new LoginWithChatServer(context);
				
				
				String loginReturn= login.Login(SettingsActivity.getPin(context));				
				JSONObject Returndj;

					Returndj = new JSONObject(loginReturn);
				
				if(Returndj.get("errorCode").toString().equalsIgnoreCase("0")){
					Log.i("ContactSynController", "Login and resending Sync request");
					updatedContacts=this.Sync(addedContacts,deletedContacts,numberofRecords, false);
					
					return updatedContacts;
					
				}
			}
			// A version mismatch resets the local directory version to -1 and resends the request,
			// so the server can answer from a reset state; a mismatch at -1 is not resent again.
			if(error.equalsIgnoreCase(ServerErrorConstant.contactDirectoryVersionNotInSync) && presistanceStore.getServerDirectoryVersion() != -1L){
				
				presistanceStore.setServerDirectoryVersion(-1L);
				updatedContacts=this.Sync(addedContacts,deletedContacts,numberofRecords, false);
				
				
				return updatedContacts;

			}
			 SnycRequestCompleted=false;
		return null;
		}
		else{
			
			 // The server's directory version is stored apart from the local one; contactSync and
			 // the paging loop copy it over only after the rows are written.
			 SnycRequestCompleted=true;
			JSONObject returnValue= (JSONObject) dj.get("returnValue");
			presistanceStore.setServerServerDirectoryVersion(Long.valueOf((returnValue.get("serverDirectoryVersion").toString())));
			// hasMore is read but not applied to moreContacts
			Boolean.valueOf(returnValue.get("hasMore").toString());
			
			
			// updatedContacts can arrive either as an array or as a single object; both forms are
			// turned into a list.
			if(!returnValue.isNull("updatedContacts"))
			{
				Object updatedContactsJAS=returnValue.get("updatedContacts");
			
				Log.i("SyncReturnResult ","updatedContacts "+updatedContactsJAS);
			if(updatedContactsJAS instanceof JSONArray)
				{
					
					updatedContacts= convertJsonToContacts((JSONArray)updatedContactsJAS);
					
					Log.i("SyncReturnResult ","updatedContacts size "+updatedContacts.size());
			}
			
			else { // this is a json object and not JSonArray
				
				updatedContacts= new ArrayList<CachedContactsBean>();
				CachedContactsBean con=convertJsonObjectToContact((JSONObject)updatedContactsJAS);
				
				updatedContacts.add(con);
				
				Log.i("SyncReturnResult"," JSON object updatedContacts size "+ updatedContacts.size());
			}
	
			}
			
			else {
			
					updatedContacts= new ArrayList<CachedContactsBean>();
					updatedContacts.clear();
					Log.i("SyncReturnResult"," Empty  result from server"+ updatedContacts.size());
				}
		}
		
	} 
	
	
	catch(JSONException e){
		// A malformed success body ends here and returns whatever list had been built, which is
		// null if parsing failed before the list was set; contactSync then returns -1 at its null
		// check.
		e.printStackTrace();
	}
		
	return updatedContacts;
	}

	
	/**
	 * Converts the elements in order; a JSONException stops the loop, and the contacts converted
	 * so far are returned.
	 */
	private static ArrayList<CachedContactsBean> convertJsonToContacts(
			JSONArray updatedContactsJAS) {
		ArrayList<CachedContactsBean> updatedContactsList= new ArrayList<CachedContactsBean>();
		
		Log.i("updatedContactsList", updatedContactsJAS.toString());
		try {
			CachedContactsBean con;
			for(int i=0; i<updatedContactsJAS.length();i++){
				con= new CachedContactsBean();
				con=convertJsonObjectToContact((JSONObject)updatedContactsJAS.get(i));
				updatedContactsList.add(con);
				}
		  
		}catch (JSONException e) {
		e.printStackTrace();
		} 
		
		return updatedContactsList;
	}


	/**
	 * Copies only keys that are present and not null, so absent fields keep the bean's defaults;
	 * the server key phoneNumber becomes the normalized number, and a missing contactProfileId
	 * becomes -1. A value of the wrong type, such as text in blockStatus, throws JSONException to
	 * the caller.
	 */
	public static CachedContactsBean convertJsonObjectToContact(JSONObject updatedContactsJAS) throws JSONException {

		CachedContactsBean con=new CachedContactsBean();
		if(!updatedContactsJAS.isNull("blockStatus"))
			con.setBlockStatus(updatedContactsJAS.getBoolean("blockStatus"));
			if(!updatedContactsJAS.isNull("contactClass"))
			con.setContactClass(updatedContactsJAS.getInt("contactClass"));

			if(!updatedContactsJAS.isNull("contactType"))
			con.setContactType(updatedContactsJAS.getInt("contactType"));

			if(!updatedContactsJAS.isNull("phoneNumber"))
			con.setNormalizedPhoneNumber(updatedContactsJAS.getString("phoneNumber"));

			if(!updatedContactsJAS.isNull("sipSuffix"))
			con.setSipSuffix(updatedContactsJAS.getString("sipSuffix"));


			if(!updatedContactsJAS.isNull("sipSubDomain"))
			con.setSipSubDomain(updatedContactsJAS.getString("sipSubDomain"));

			if(!updatedContactsJAS.isNull("chatSubDomain"))
			con.setChatSubDomain(updatedContactsJAS.getString("chatSubDomain"));

			if(!updatedContactsJAS.isNull("pictureUrl"))
			con.setPictureUrl(updatedContactsJAS.getString("pictureUrl"));

			if(!updatedContactsJAS.isNull("profileName"))
			     con.setProfileName(updatedContactsJAS.getString("profileName"));

			if(!updatedContactsJAS.isNull("status"))
			con.setStatus(updatedContactsJAS.getString("status"));


			if(!updatedContactsJAS.isNull("pictureToken"))
			con.setPictureToken(updatedContactsJAS.getString("pictureToken"));
			
			if(!updatedContactsJAS.isNull("pictureVersion"))
				con.setPictureVersion(updatedContactsJAS.getString("pictureVersion"));
			
			if(!updatedContactsJAS.isNull("contactProfileId"))
				con.setProfileId(updatedContactsJAS.getInt("contactProfileId"));
			else
				con.setProfileId(-1);
			// Pisture is ignored for now
		return con;
	}
	
	
	/**
	 * Builds one object per contact of class 0 or CLASS_SYSTEM, holding its normalized number and,
	 * once setup is complete, its profileId; an empty map yields an empty array. The order follows
	 * the HashMap and is not fixed.
	 */
	private static JSONArray convertContactsToJson(Context context,HashMap<String, CachedContactsBean> addedContacts)
			throws JSONException {
		Log.i("Contact Sync Controller", "convertContactsToJson");
	
		JSONArray addedContactsJason= new JSONArray();
		JSONObject curContact=null;
		
		for (CachedContactsBean curCachedContact :addedContacts.values())
		{
		    curContact = new JSONObject();
		    if(curCachedContact.getContactClass()!=0 && curCachedContact.getContactClass()!= CachedContactsBean.CLASS_SYSTEM)
		    	continue; // group and broadcast are not send for sync, since they have special sync mechanism
			curContact.put("phoneNumber", curCachedContact.getNormalizedPhoneNumber());
			PresistanceStore presistanceStore = new PresistanceStore(context);
			if (presistanceStore.isSetupComplete())
				curContact.put("profileId",curCachedContact.getProfileId());
			addedContactsJason.put(curContact);
		    
		}
		
		return addedContactsJason;
	}
	
	/**
	 * The user's own international number is removed after loading, so it never becomes a deletion
	 * candidate.
	 */
	private void LoadCashedContacs(){
		 if(isLoadedCachedContacs )
			 return;
		 
		 allCachedContacs= CachedContactsDAO.getallUserContactsHashMap(AnasSQLiteHelper.getAnasSql(context));
		 allCachedContacs.remove(presistanceStore.getInternationalPhoneNumber());
		 
		 isLoadedCachedContacs=true;
		 
	}

	/**
	 * Tells whether a sync is needed without touching addedContacts: it returns true at the first
	 * parsable address-book number missing from the cache, or after the walk if any cached number
	 * was not seen. Unparsable numbers are skipped. It does replace allDeletedCachedContacs, which
	 * contactSync later copies.
	 */
	public boolean  detectContactsChanges() {
		// load phone contacts;
		Cursor phones = loadContactsFromPhone();
		//Load cashed contsts;
		LoadCashedContacs();
		Log.i("detectContactsChanges"," "+allCachedContacs.size());
		allDeletedCachedContacs= new HashMap<String, CachedContactsBean>(allCachedContacs);
		String curPhoneNumber;

		while (!(phones.isAfterLast())) {
			// detect removed contacts
		curPhoneNumber= phones.getString(phones.getColumnIndex(Phone.NUMBER));
		Phonenumber.PhoneNumber numberProto = ContactsSyncController.parsePhone(curPhoneNumber,phoneUtil,presistanceStore);
		if (numberProto ==null) {
			phones.moveToNext();
			continue;
		}
		curPhoneNumber = phoneUtil.format(numberProto,PhoneNumberFormat.E164);
			if(allCachedContacs.containsKey(curPhoneNumber)){
				allDeletedCachedContacs.remove(curPhoneNumber);
		}else {
			// The cursor is closed on this early return as well.
			phones.close();
			return true;
		}
			
			
			  phones.moveToNext();
		}
		
		phones.close();
		if(!allDeletedCachedContacs.isEmpty())
			return true;
		return false;
	}
	
	
	/**
	 * Returns the cursor on its first row, sorted by display name ascending; callers walk it with
	 * isAfterLast and must close it. On an empty result isAfterLast is already true, so the
	 * callers' loops do not run.
	 */
	private Cursor loadContactsFromPhone(){
		Uri uri = Phone.CONTENT_URI;
		String[] projection = new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone._ID};
		String sortOrder = Phone.DISPLAY_NAME + " ASC";
		 Cursor phones = context.getContentResolver().query(uri, projection, null, null, sortOrder);
		  phones.moveToFirst();
		  return phones;
	}
	/**
	 * Rebuilds addedContacts and the deletion candidates from scratch: every cached number starts
	 * as a candidate, and addRemoveContactsFromList removes each one it finds in the address book,
	 * adds new numbers and updates changed display names.
	 */
	public void getContactsChanges() {

		 Log.i("ContactsSyncController","getContactsChanges() called "); 

		
		 
		 Cursor phones = loadContactsFromPhone();
		 
		 LoadCashedContacs();
		 addedContacts.clear();
		 
		 allDeletedCachedContacs= new HashMap<String, CachedContactsBean>(allCachedContacs);
		 
		 String myPhoneNumber = presistanceStore.getPhoneNumber();
		 
			Phonenumber.PhoneNumber numberProto = ContactsSyncController.parsePhone(myPhoneNumber ,phoneUtil,presistanceStore);
			// If the user's own number cannot be parsed, nothing is deleted this round, so an
			// unknown own number cannot make every contact look removed. The cursor is closed
			// on this path.
			if (numberProto ==null) { // Invalid number
				Log.i("getContactsChanges","Not able to get phone number for phone:"+myPhoneNumber);
				phones.close();

				allDeletedCachedContacs=new HashMap<String, CachedContactsBean>();
				return;
			}
			myPhoneNumber = phoneUtil.format(numberProto,PhoneNumberFormat.E164);
 		
		// The index counts every row, skipped ones included, and becomes the default picture id of
		// a newly added contact; for example, the fourth row gives 3.
		int PhoneNumberIndex =0;
		 while (!(phones.isAfterLast())) {
		    	addRemoveContactsFromList(phones, myPhoneNumber, PhoneNumberIndex);
		    	PhoneNumberIndex ++;
		    	phones.moveToNext();
		}  
		 
		 
		  
		  phones.close();
		  
		// Print contacts in Logc
		  Log.i("getContactsChanges","addedContacts "+addedContacts.size());
		  Log.i("ContactsSyncController ", "allDeletedCachedContacs left to delete "+allDeletedCachedContacs.size());
		
		  // Candidates whose key no longer parses are dropped, so a cached number that cannot be
		  // parsed is never deleted.
		  RemoveInvalidPhoneNumber(allDeletedCachedContacs);
		  
		  Log.i("ContactsSyncController ", "allCachedContacs  "+allCachedContacs.size());		 
	}
	
	/**
	 * Removes entries through the key iterator, which lets the map change during the walk without
	 * a ConcurrentModificationException.
	 */
	private void RemoveInvalidPhoneNumber(HashMap<String, CachedContactsBean> contacts) {
		//Remove all invalid numbers from deleted Contacts
		if(contacts.isEmpty())
			return;
		
		String key;
		for (Iterator<String> i = contacts.keySet().iterator(); i.hasNext();) {
			key = i.next();
			if(!isValidPhoneNumber(key))
				i.remove();
		}

				
		
	}
	
	/**
	 * Valid here means only that parsePhone produced a number for the stored country code.
	 */
	boolean isValidPhoneNumber( String key){
		Phonenumber.PhoneNumber parsedNumber = parsePhone(key, phoneUtil, presistanceStore);
		
		if (parsedNumber == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Handles one cursor row; rows that do not parse or that hold the user's own number are
	 * ignored. Example: if one number is on two rows, the first row adds it to the cache and
	 * addedContacts; the second finds it cached, compares its display name, and sends it as added
	 * again only while its stored row is unsynced.
	 */
	private void addRemoveContactsFromList(Cursor phones, String myPhoneNumber, int PhoneNumberIndex) {
		
		String curPhoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
		Phonenumber.PhoneNumber numberProto = ContactsSyncController.parsePhone(curPhoneNumber,phoneUtil,presistanceStore);
		if (numberProto ==null)
			return;
		curPhoneNumber = phoneUtil.format(numberProto,PhoneNumberFormat.E164);
		
		// detect removed contacts
		// if Number is my own Number then ignore
		if(myPhoneNumber.equals(curPhoneNumber)) 
				return;
		
		CachedContactsBean curCachedContact = getContactBeanFromCursor(phones);

		if(curCachedContact == null)
			return;
		
				
        
		// The second check also excludes the stored international number, which LoadCashedContacs
		// took out of the cache.
		if(!allCachedContacs.containsKey(curPhoneNumber) && !curPhoneNumber.equalsIgnoreCase(presistanceStore.getInternationalPhoneNumber()) ){
			// Contact has to be added to the server
			Log.i("addnewcontact", " "+curPhoneNumber);
			
	        // Raw id -1 marks a contact that updateContactsRecord will pass to
	        // addAccountToContact.
	        curCachedContact.setRawID(-1);
	        
	        addedContacts.put(curCachedContact.getNormalizedPhoneNumber(), curCachedContact);
			// The row is written to the table right away with sync status false, before the server
			// has seen it.
			curCachedContact.setDefaultPictureID(PhoneNumberIndex);
			//Add new record for a newly created contact to the local cached contacts DB table
			CachedContactsDAO.addCachedContact(curCachedContact, AnasSQLiteHelper.getAnasSql(context));
			isDirectoryChanged=true;
        	// Once cached, a later row with the same number takes the else branch instead of being
        	// added twice.
        	allCachedContacs.put(curPhoneNumber, curCachedContact);
        	isDirectoryChanged=true;

		}
		else {
        		// A null here means the number equals the stored international number and is not
        		// cached; such a row changes nothing.
        		if(allCachedContacs.get(curPhoneNumber) != null){
        			if( !allCachedContacs.get(curPhoneNumber).getDisplayName().equals(curCachedContact.getDisplayName())){
        				Log.i("Update Display name","Update Display name "+curPhoneNumber);
        					//make  necessary changes
        				allCachedContacs.get(curPhoneNumber).setDisplayName(curCachedContact.getDisplayName());
        					//Change chat list display name if necessary
        				CachedContactsDAO.updateDisplayName(curCachedContact.getNormalizedPhoneNumber(), curCachedContact.getDisplayName(),AnasSQLiteHelper.getAnasSql(context));
        				isDirectoryChanged=true;
        				}
        			// need to check here if he contact is has been added but not synced yet. in that case the contact associated pair should be added again to addedContacts arraylist.
        			CachedContactsBean rc = CachedContactsDAO.getCachedContactByNormailizedPhone(curPhoneNumber, AnasSQLiteHelper.getAnasSql(context));
        			if(rc != null && ! rc.isSyncStatus())
        			{
        				Log.i("addnewcontact", " "+curPhoneNumber);
        				addedContacts.put(curCachedContact.getNormalizedPhoneNumber(), allCachedContacs.get(curCachedContact.getNormalizedPhoneNumber()));
        				
        			}
        		// Finding the number in the address book removes it from the deletion candidates.
        		allDeletedCachedContacs.remove(curPhoneNumber);
        	}
		} 
		
	}
	
	/**
	 * Returns null when the number does not parse; otherwise a bean with both the raw and the
	 * E.164 number, the display name and row id, and defaults for the rest, including sync status
	 * false and raw id 0.
	 */
	private CachedContactsBean getContactBeanFromCursor(Cursor phones) {
		CachedContactsBean contact = new CachedContactsBean();
		
		String curPhoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
		String curDisplayName = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
		int curContactID = phones.getInt(phones.getColumnIndex(Phone._ID));
		
		
        Phonenumber.PhoneNumber numberProto = ContactsSyncController.parsePhone(curPhoneNumber,phoneUtil,presistanceStore);
        if (numberProto ==null)
			return null;
                
		contact.setNormalizedPhoneNumber(phoneUtil.format(numberProto,PhoneNumberFormat.E164));
		contact.setDisplayName(curDisplayName);
		contact.setPhoneNumber(curPhoneNumber);
		contact.setContactID(curContactID);	

		contact.setBlockStatus(false);
		contact.setContactType(0);
		contact.setContactClass(0);
		contact.setSyncStatus(false);
		contact.setRawID(0);
		// All other fields which do not have default values should be set here
		
		return contact;
	}
	

	
	
	
	/**
	 * Returns null instead of throwing when parsing fails; callers treat null as an unparsable
	 * number.
	 */
	public static Phonenumber.PhoneNumber parsePhone(String curPhoneNumber,PhoneNumberUtil phoneUtil, PresistanceStore presistanceStore) {
		Phonenumber.PhoneNumber numberProtoTemp=null;
		 //Add country code to the phone number
		// If curPhoneNumber includes country code then this line will not affect this number.
        // If curPhoneNumber contains a country code already then the parser will not even look at countryCodeString;
        try {
			numberProtoTemp= phoneUtil.parse(curPhoneNumber, presistanceStore.getCountryCode());
				
		} catch (NumberParseException e1) {
			e1.printStackTrace();
		}

		return numberProtoTemp;
	}
	
	/**
	 * For each deleted number, the contact leaves the in-memory cache and its stored type is
	 * changed; the table row is deleted only when no chat room exists for that number, so contacts
	 * with a chat keep their row.
	 */
	private void deleteContactsFromCachedTable(HashMap<String, CachedContactsBean> deletedContacts2) {
		Iterator<CachedContactsBean> contacts= deletedContacts2.values().iterator();
		CachedContactsBean tempo;
		while( contacts.hasNext()){
			tempo=contacts.next();
			allCachedContacs.remove(tempo.getNormalizedPhoneNumber());
			CachedContactsDAO.updateContactType(tempo.getNormalizedPhoneNumber(), 3, -1, AnasSQLiteHelper.getAnasSql(context));
		
			if(ChatRoomInformationDAO.getChatByRoomId(tempo.getNormalizedPhoneNumber(),context)==null)
			CachedContactsDAO.deleteCachedContact(tempo.getNormalizedPhoneNumber(),AnasSQLiteHelper.getAnasSql(context));
		}
	}

	
	/**
	 * Repeats the request while moreContacts is true; the loop itself never changes it. Returns -1
	 * on a server error or a null list and 0 once the local directory version equals the one the
	 * server last reported; otherwise it writes the rows and copies the server version over before
	 * asking again. Example: local 5, server 7, so the rows are written and local becomes 7; an
	 * answer then reporting 7 ends the loop.
	 */
	private int updateContactsWithServerContacts(ArrayList<CachedContactsBean> updatedContacts,long serverDirectoryVersion,boolean moreContacts,AnasSQLiteHelper anasSql) {
		ArrayList<CachedContactsBean> updatedContactsTemp;
		
		while(moreContacts){
			updatedContactsTemp= new ArrayList<CachedContactsBean>();
			updatedContactsTemp= Sync(addedContacts, deletedContacts,maxNumberOfrecordsServerSends, true);
		
			if(!SnycRequestCompleted ) // Server error
			{
				return -1;
			}

			if(updatedContactsTemp==null)
			return -1;
			
			if(presistanceStore.getServerDirectoryVersion()==presistanceStore.getServerServerDirectoryVersion())
			{
				return 0;
			}
			else { // update contacts
				
				if(updateContactsRecord(updatedContactsTemp,anasSql))
					presistanceStore.setServerDirectoryVersion(presistanceStore.getServerServerDirectoryVersion());
			}
		} 
			return 0;
	}
	
	/**
	 * Matches the server's changed contacts against the in-memory cache. Numbers not cached as
	 * class 0 contacts are not written: group and broadcast ids are collected, and uncached
	 * ordinary numbers go to the server helper's delete call. Class 0 contacts are merged and
	 * written back, with picture downloads queued. The refreshes and downloads run on a background
	 * task, which may finish after this method returns true.
	 */
	private boolean updateContactsRecord(ArrayList<CachedContactsBean> updatedContacts,AnasSQLiteHelper anasSql) {
		
		 final ArrayList<String> groupIds = new ArrayList<String>();
		 final ArrayList<String> broadcastIds = new ArrayList<String>();
		 CachedContactsBean curCon,selectedContact;
		 
		 Log.i("SyncController", "updateContactsRecord updatedContacts size "+updatedContacts.size());

		 for(Iterator<CachedContactsBean> it=updatedContacts.iterator();it.hasNext();){
				curCon=it.next();
				selectedContact=allCachedContacs.get(curCon.getNormalizedPhoneNumber());
				
				if(selectedContact==null || selectedContact.getContactClass()!=0)
				{
					
					//fetch profiles for groups and broadcasts , they don't have dedicated profiles on server, but to cache the images locally
					
					if(!( curCon.getContactClass()==1||
							curCon.getContactClass()== 3||
							curCon.getContactClass()== 2||
							curCon.getContactClass()== CachedContactsBean.CLASS_SYSTEM))
						if(selectedContact==null)
							anasServerInstance.deleteContactFromServer(curCon);
					
					// Ids of class 1 or 3 go to the group refresh and class 2 to the broadcast
					// refresh; any other class is only skipped.
					if (curCon.getContactClass()==1||
							curCon.getContactClass()== 3)
						// sync group information, actually of the group is new, sync will pick the latest version when called from chat list. this is in case of this just being a refresh
					{
						groupIds.add(curCon.getNormalizedPhoneNumber());
						
					}
					
					else if(curCon.getContactClass()== 2)
					{
						broadcastIds.add(curCon.getNormalizedPhoneNumber());
					}
						
					continue;
				}
				Log.i("SyncControlelr", "updateContactsRecord phoneNumber "+curCon.getNormalizedPhoneNumber());

				
				// Only contact type 2 with both url and token can carry a picture; a download is
				// queued when either version is missing or they differ ignoring case. Example:
				// server version "4" against cached "3" queues a download, while "4" against "4"
				// sets the picture to null.
				if(curCon.getContactType()==2 && curCon.getPictureUrl()!=null && curCon.getPictureToken()!=null)
				{
					
					if(curCon.getPictureVersion()==null || selectedContact.getPictureVersion()==null || !curCon.getPictureVersion().equalsIgnoreCase(selectedContact.getPictureVersion()))
					{
						ContactProfileModel t = new ContactProfileModel(presistanceStore.getInternationalPhoneNumber(), null, curCon.getNormalizedPhoneNumber(), curCon.getPictureUrl(), curCon.getPictureToken());
						contactsToUpdate.add(t);

					}
					else
					{
						curCon.setPicture(null);
					}
					}
				
				else // Contacts without pictures must have empty Url and Token
				{
					// Every other contact is written with an empty picture, url and token.
					curCon.setPicture(new byte[0]);
					curCon.setPictureUrl("");
					curCon.setPictureToken("");
				}
			
			// The written row is marked synced, so a later scan does not resend it as added.
			curCon.setSyncStatus(true);
			// we don't want to overwrite the original rowid from phone contact list
			curCon.setContactUniqueID(selectedContact.getContactUniqueID());

			// Only contacts added during a scan carry raw id -1 and are passed on for an account
			// link.
			if(selectedContact.getRawID() == -1){
				curCon.setRawID(this.addAccountToContact(selectedContact));
			}
			
			// The status text is kept only for contact type 2 and blanked for every other type.
			if(curCon.getContactType() != 2)
				curCon.setStatus("");
			
			CachedContactsDAO.updateCachedContact(curCon, anasSql);
			Log.i("selectedContact", selectedContact.getNormalizedPhoneNumber());
			}
		 

		
		 
		 // The queue is copied into a final list for the task and then cleared, so a later call
		 // does not download the same pictures again.
		 final ArrayList<ContactProfileModel> picturesToDownload = new ArrayList<ContactProfileModel>(contactsToUpdate);
		 contactsToUpdate.clear();

		 // Runs on the shared thread pool, so it can run alongside other AsyncTasks instead of
		 // waiting in the serial queue.
		 new AsyncTask<Void, Void, String>() {


			@Override
			protected String doInBackground(Void... params) {
				if(groupIds.size()>0)
				{
					GroupUtils obj = new GroupUtils(context);
					obj.getGroupsInformation(groupIds, true);
				}
				if(broadcastIds.size()>0)
				{
					BroadcastUtils obj= new BroadcastUtils(context);
					obj.getBroadcastsInformation(broadcastIds);
				}

				// Each task downloads its own copy of the queued pictures; contactsToUpdate is
				// cleared when the copy is taken. A failed download is skipped and leaves the stored
				// image as it was.
				for(Iterator<ContactProfileModel> it=picturesToDownload.iterator();it.hasNext();){
					ContactProfileModel con=it.next();
					try{
						ChatWebServiceClient.setTrustedHosts(ApplicationStatics.trustedHosts);
						byte[] image = (ChatWebServiceClient.UserProfileInfoWithPicture.downloadPicture(context, con.getUrl() , con.getToken(), con.getContactPhoneNumber()));
						CachedContactsDAO.updateContactImage(context, con.getContactPhoneNumber(), image);
					}catch (Exception e) {
					}
					}
				
				return "OK";
			}
			
			 @Override
			 protected void onPostExecute(String msg)
			 {
						// Runs on the main thread after the downloads; the current activity is
						// told to reload the chat list from the database only when it is a
						// DrawerLayoutContainer.
						FragmentActivity fa = ((MyApp)context.getApplicationContext()).getCurrentActivity();
				       	if(fa instanceof DrawerLayoutContainer)
				       	{
				       		NotificationsReturnType notiType = new NotificationsReturnType();
				       		notiType.setChatListUpdate(true);
				       		((DrawerLayoutContainer)fa).UpdateActivityFromDatabase(notiType);
				       	}
			 }
			
}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		
		 return true;
	}

	/**
	 * Calls GetAccount and returns -1 in every case, so the caller's raw id stays -1 and this runs
	 * again on the contact's next update.
	 */
	private int addAccountToContact(CachedContactsBean contact) {
		
		GenericAccountService acSer = new GenericAccountService();
		acSer.GetAccount(context);
		
		return -1;
	}

	
}
