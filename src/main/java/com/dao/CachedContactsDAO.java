/*
 * Reads and writes rows of the cachedcontacts SQLite table, moving each row to and from a
 * CachedContactsBean. Writers build ContentValues from a bean or from single arguments, then
 * insert or update. Most updates match rows by normalized_phone_number; a few match by _id or use
 * no selection at all. Readers run raw SELECTs filtered on contact_class, contact_type, favorite,
 * sync_status, block_status, failed_to_Create or profile_id, and copy each cursor row into a new
 * bean, reading flags back with "> 0" and last_seen as text parsed by ApplicationStatics. Methods
 * that return a Cursor leave closing it to the caller, while the list, map and count methods close
 * their own cursors, except getallContactsFromCursor, which leaves the cursor it is given open.
 */
package com.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.As7ab.R;
import com.model.CachedContactsBean;
import com.velverex.profile.ProfilePresistanceStore;
import com.util.ApplicationStatics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static methods and two static fields, so it keeps no per-object state; every method
 * asks the helper for a database on each call instead of keeping a reference.
 */
public class CachedContactsDAO {

	/**
	 * Log tag used by addCachedContact; the other methods log under literal tags such as "Cach
	 * Size".
	 */
	private static String TAG = "CachedContactsDAO";
	
	/**
	 * Column names of the cachedcontacts table. The list includes profile_id, which
	 * AddContactToDatabase never fills but UpdateContactRecord, updateCachedContactProfile and
	 * several readers do.
	 */
	public static final String[] COLUMNS = {
		"_id",
		"phone_number",
		"normalized_phone_number",
		"sip_suffix",
		"sip_sub_domain",
		"chat_sub_domain",
		"rawid",
		"contactid",
		"contact_version",
		"picture",
		"pic_url",
		"pic_downloaded", 
		"profile_name",
		"default_picture_id",
		"display_name",
		"status",
		"contact_type",
		"contact_class",
		"favorite",
		"failed_to_Create",
		"sync_status",
		"last_seen",
		"pic_url",
		"block_status",
		"pic_token",
		"pic_version",
		"profile_id",
		"partner_id",
		"local_information"
	};
	
	
	/**
	 * Inserts the bean through AddContactToDatabase on the writable database. The row id that
	 * comes back is dropped, so the info log line is written even when the insert reports failure
	 * with -1.
	 */
	public static void addCachedContact(CachedContactsBean Contact, AnasSQLiteHelper db) {
		
		
		AddContactToDatabase(db.getWritableDatabase(), Contact);

		Log.i(TAG, "Contact added with Number " + Contact.getNormalizedPhoneNumber() );
	}
	
	/**
	 * Copies every bean field except profile_id into ContentValues and inserts one new row, with
	 * no check for an existing row with the same normalized number. It returns the new row id, or
	 * -1, the value SQLiteDatabase.insert gives on error. Boolean flags are written as 1 or 0 so
	 * that the readers' "> 0" tests and the queries' "= 1" tests both work.
	 */
	public static long AddContactToDatabase(SQLiteDatabase db, CachedContactsBean Contact) {
		
		ContentValues values = new ContentValues();
		values.put("phone_number", Contact.getPhoneNumber());
		values.put("normalized_phone_number", Contact.getNormalizedPhoneNumber());
		values.put("sip_suffix", Contact.getSipSuffix());
		values.put("sip_sub_domain", Contact.getSipSubDomain());
		values.put("chat_sub_domain", Contact.getChatSubDomain());
		values.put("rawid", Contact.getRawID());
		values.put("contactid", Contact.getContactID());
		values.put("contact_version", Contact.getContactVersion());
		values.put("default_picture_id", Contact.getDefaultPictureID());
		values.put("picture", Contact.getPicture());
		values.put("pic_url", Contact.getPictureUrl());
		values.put("pic_token", Contact.getPictureToken());
		values.put("pic_version", Contact.getPictureVersion());
		values.put("pic_downloaded", (Contact.isPicDownloaded() ? 1 : 0));
		values.put("profile_name", Contact.getProfileName());
		values.put("local_information", Contact.getLocalInformation());
		values.put("partner_id", Contact.getPartnerId());
		values.put("display_name", Contact.getDisplayName());
		values.put("status", Contact.getStatus());
		values.put("contact_type", Contact.getContactType());
		values.put("contact_class", Contact.getContactClass());
		values.put("favorite", (Contact.isFavorite() ? 1 : 0));
		values.put("failed_to_Create", (Contact.failedToCreate() ? 1 : 0));
		values.put("sync_status", (Contact.isSyncStatus() ? 1 : 0));
		// last_seen is stored as text made by ApplicationStatics.getDateString, and the readers
		// turn it back with convertStringToDate, so the two must agree on one format for the date
		// to round-trip.
		values.put("last_seen", ApplicationStatics.getDateString(Contact.getLastSeen()));
		values.put("block_status", (Contact.isBlocked() ? 1 : 0));
		
		return db.insert("cachedcontacts", // table
				null, //nullColumnHack
				values); // key/value -> keys = column names/ values = column values
	}
	
	
	/**
	 * Writes only the bean's sync flag, as 1 or 0, to the rows whose normalized_phone_number
	 * equals the bean's number. It returns the count of rows changed, which is 0 when no row has
	 * that number. String.valueOf turns a null number into the text "null", which is then compared
	 * as an ordinary string.
	 */
	public static int updateSyncStatuc(CachedContactsBean Contact, AnasSQLiteHelper db) {

		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("sync_status", (Contact.isSyncStatus() ? 1 : 0));
		
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "normalized_phone_number = ?", // selections
				 new String[] { String.valueOf(Contact.getNormalizedPhoneNumber()) }); //selection args

		return i;
	}
	
	/**
	 * Sets sync_status to the given flag on every row, because both the selection and its
	 * arguments are null. For example, passing false makes getNumberOfUnSyncedContacts return the
	 * whole row count afterwards. It returns the number of rows updated.
	 */
	public static int updateAllSyncStatuc(boolean SyncStatuc, AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("sync_status", (SyncStatuc ? 1 : 0));
		 
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 null, // selections
				 null); //selection args
		
		return i;
	}
	
	/**
	 * Sets profile_id to -1 on every row. getContactCursorFromSecondProfile only matches rows
	 * whose profile_id equals the stored profile id, so after this call that query returns nothing
	 * unless that stored id is itself -1.
	 */
	public static int updateAllToDefaultProfile(AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("profile_id", -1);
		 
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 null, // selections
				 null); //selection args
		
		return i;
	}
	
	/**
	 * Writes -1 into rawid on every row. UpdateContactRecord writes rawid only when the bean's
	 * value is non-zero, so a later full update with a bean whose raw id is 0 leaves this -1 in
	 * place.
	 */
	public static int resetRowId(AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("rawid", -1);
		 
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 null, // selections
				 null); //selection args
		
		return i;
	}
	
	/**
	 * Sets failed_to_Create for the rows with one normalized number. getAllpendingGroupcursor and
	 * getAllpendingBroadcastcursor select rows where this column equals 1, so true adds a row of
	 * class 1, 2 or 3 to those lists and false removes it. The Boolean is handed to ContentValues
	 * as is, not turned into 1 or 0 by a ternary as elsewhere.
	 */
	public static int updateFailedToCreate(String NormalizedPhoneNumber, boolean FailedToCreateValue, AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("failed_to_Create", FailedToCreateValue); 
		
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "normalized_phone_number = ?", // selections
				 new String[] { NormalizedPhoneNumber }); //selection args

		return i;
	}

	
	/**
	 * Replaces the picture blob, URL, token and version of the row whose _id equals the bean's
	 * unique id. Unlike most updates here it matches by _id, so the bean must carry the id read
	 * from the table, for example by getCachedContactByNormailizedPhone; a phone number alone is
	 * not enough.
	 */
	public static int updateCachedContactPic(CachedContactsBean Contact, AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("pic_url", Contact.getPictureUrl());
		values.put("picture", Contact.getPicture());
		values.put("pic_token", Contact.getPictureToken());
		values.put("pic_version", Contact.getPictureVersion());
		
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "_id = ?", // selections
				 new String[] { String.valueOf(Contact.getContactUniqueID()) }); //selection args

		return i;
	}
	
	
	/**
	 * Returns the first row that matches the normalized number as a filled bean, or null when
	 * nothing matches. profile_id is copied here, while last_seen is not. The cursor is closed on
	 * both the found and the not-found path.
	 */
	public static CachedContactsBean getCachedContactByNormailizedPhone(String NormailizedPhone, AnasSQLiteHelper db){

		CachedContactsBean contact = null;
		db.getReadableDatabase();
	 
		Cursor cursor = 
				getContactCursorFromPhone(db, NormailizedPhone);
	 
		// moveToFirst is false for an empty result, which leaves contact null. If several rows
		// share the number, only the first one in cursor order is read.
		if (cursor != null && cursor.moveToFirst()) {
			contact = new CachedContactsBean();
			contact.setContactUniqueID(cursor.getString(cursor.getColumnIndex("_id")));
			contact.setNormalizedPhoneNumber(cursor.getString(cursor.getColumnIndex("normalized_phone_number")));
			contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
			contact.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
			contact.setPartnerId(cursor.getString(cursor.getColumnIndex("partner_id")));
			contact.setSipSuffix(cursor.getString(cursor.getColumnIndex("sip_suffix")));
			contact.setSipSubDomain(cursor.getString(cursor.getColumnIndex("sip_sub_domain")));
			contact.setChatSubDomain(cursor.getString(cursor.getColumnIndex("chat_sub_domain")));
			contact.setRawID(cursor.getInt(cursor.getColumnIndex("rawid")));
			contact.setContactID(cursor.getInt(cursor.getColumnIndex("contactid")));
			contact.setContactVersion(cursor.getInt(cursor.getColumnIndex("contact_version")));
			contact.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
			contact.setPictureUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
			contact.setPictureToken(cursor.getString(cursor.getColumnIndex("pic_token")));
			contact.setPictureVersion(cursor.getString(cursor.getColumnIndex("pic_version")));
			contact.setPicDownloaded(cursor.getInt(cursor.getColumnIndex("pic_downloaded")) > 0);
			contact.setDefaultPictureID(cursor.getInt(cursor.getColumnIndex("default_picture_id")));
			contact.setProfileName(cursor.getString(cursor.getColumnIndex("profile_name")));
			contact.setProfileId(cursor.getInt(cursor.getColumnIndex("profile_id")));
			contact.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
			contact.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			contact.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
			contact.setContactClass(cursor.getInt(cursor.getColumnIndex("contact_class")));
			contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) > 0);
			contact.setFailedToCreate(cursor.getInt(cursor.getColumnIndex("failed_to_Create")) > 0);
			contact.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")) > 0);
			contact.setBlockStatus(cursor.getInt(cursor.getColumnIndex("block_status")) > 0);
		}
		if (cursor != null)
			cursor.close();

		return contact;
	}	
	
	/**
	 * Collects the rows with contact_class 0 and contact_type 2 whose profile_id equals the value
	 * that getContactCursorFromSecondProfile puts into its query. last_seen and profile_id are not
	 * copied into the beans, so those fields stay unset. No match gives an empty list, not null.
	 */
	public static ArrayList<CachedContactsBean> getCachedContactBySecondProfile(Context context,AnasSQLiteHelper db){

		ArrayList<CachedContactsBean> contact = new ArrayList<CachedContactsBean>();
		db.getReadableDatabase();
	 
		Cursor cursor = getContactCursorFromSecondProfile(db,context);
		if (cursor.moveToFirst()) {
			do {
				CachedContactsBean contactInfo = new CachedContactsBean();
				contactInfo.setContactUniqueID(cursor.getString(cursor.getColumnIndex("_id")));
				contactInfo.setNormalizedPhoneNumber(cursor.getString(cursor.getColumnIndex("normalized_phone_number")));
				contactInfo.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
				contactInfo.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
				contactInfo.setPartnerId(cursor.getString(cursor.getColumnIndex("partner_id")));
				contactInfo.setSipSuffix(cursor.getString(cursor.getColumnIndex("sip_suffix")));
				contactInfo.setSipSubDomain(cursor.getString(cursor.getColumnIndex("sip_sub_domain")));
				contactInfo.setChatSubDomain(cursor.getString(cursor.getColumnIndex("chat_sub_domain")));
				contactInfo.setRawID(cursor.getInt(cursor.getColumnIndex("rawid")));
				contactInfo.setContactID(cursor.getInt(cursor.getColumnIndex("contactid")));
				contactInfo.setContactVersion(cursor.getInt(cursor.getColumnIndex("contact_version")));
				contactInfo.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
				contactInfo.setPictureUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
				contactInfo.setPictureToken(cursor.getString(cursor.getColumnIndex("pic_token")));
				contactInfo.setPictureVersion(cursor.getString(cursor.getColumnIndex("pic_version")));
				contactInfo.setPicDownloaded(cursor.getInt(cursor.getColumnIndex("pic_downloaded")) > 0);
				contactInfo.setDefaultPictureID(cursor.getInt(cursor.getColumnIndex("default_picture_id")));
				contactInfo.setProfileName(cursor.getString(cursor.getColumnIndex("profile_name")));
				contactInfo.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
				contactInfo.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				contactInfo.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
				contactInfo.setContactClass(cursor.getInt(cursor.getColumnIndex("contact_class")));
				contactInfo.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) > 0);
				contactInfo.setFailedToCreate(cursor.getInt(cursor.getColumnIndex("failed_to_Create")) > 0);
				contactInfo.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")) > 0);
				contactInfo.setBlockStatus(cursor.getInt(cursor.getColumnIndex("block_status")) > 0);
				contact.add(contactInfo);
	        } while (cursor.moveToNext());
		}
		if (cursor!= null)
			cursor.close();

		return contact;
	}	
	
	
	/**
	 * Builds a comma-separated list of single-quoted normalized_phone_number values for rows of
	 * contact_class 1, 2 or 3, in the form an SQL IN list takes. No such rows gives an empty
	 * string. The class test inside the loop repeats the query's own filter, so every row the
	 * cursor returns is included.
	 */
	public static String getAllGroupsBroadcasts(Context context) {
		String groupsIds = "";
		AnasSQLiteHelper db = AnasSQLiteHelper.getAnasSql(context);
		Cursor cursor = getAllNoneUserCachedContactsBeans(db);
		if (cursor.moveToFirst()) {
			do {
				int contactClass = cursor.getInt(cursor.getColumnIndex("contact_class"));
				if (contactClass== 1 || contactClass==3 || contactClass==2) {
					String groupID = cursor.getString(cursor.getColumnIndex("normalized_phone_number"));
					// The first id has no leading comma, and each later one is prefixed with ",".
					// For example, rows 111 then 222 give "'111'" and then "'111','222'".
					if (groupsIds.length()>0){
						groupsIds = groupsIds + ","+"'"+groupID+"'";
					}else{
						groupsIds = "'"+groupID+"'";
					}
				}
	        } while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return groupsIds; 
	}
	
	/**
	 * Returns the normalized numbers of the rows from getAllUserCachedContactsBeans as map keys,
	 * each mapped to the constant "0", so only key lookups carry meaning. A number that appears in
	 * several rows becomes a single entry.
	 */
	public static HashMap<String,String> getallUserNormalizedPhoneNumberHashMap(AnasSQLiteHelper db){

		
		HashMap<String, String> contacts = new HashMap<String,String>();
	 
		Cursor cursor = getAllUserCachedContactsBeans(db);
		
		Log.i("Cach Size", ""+cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				
								
				contacts.put(cursor.getString(cursor.getColumnIndex("normalized_phone_number")), "0");
				
	        } while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return contacts;
	}	

	/**
	 * Maps each normalized number to a fully copied bean, including profile_id and last_seen. It
	 * keeps only contact_class 0, although getAllUserCachedContactsBeans also returns CLASS_SYSTEM
	 * rows. When two rows share a number, the later row replaces the earlier one in the map.
	 */
	public static HashMap<String,CachedContactsBean> getallUserContactsHashMap(AnasSQLiteHelper db){

		
		HashMap<String,CachedContactsBean> contacts = new HashMap<String,CachedContactsBean>();
	 
		Cursor cursor = getAllUserCachedContactsBeans(db);
		
		Log.i("Cach Size", ""+cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				CachedContactsBean Contact = new CachedContactsBean();
				
				// The class is read first so that the remaining columns are copied only for rows
				// that pass the 0 test; a row that fails still allocates a bean, which is then
				// dropped.
				Contact.setContactClass(cursor.getInt(cursor.getColumnIndex("contact_class")));
				
				if (Contact.getContactClass() == 0){
					Contact.setContactUniqueID(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
					Contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
					Contact.setNormalizedPhoneNumber(cursor.getString(cursor.getColumnIndex("normalized_phone_number")));
					Contact.setSipSuffix(cursor.getString(cursor.getColumnIndex("sip_suffix")));
					Contact.setSipSubDomain(cursor.getString(cursor.getColumnIndex("sip_sub_domain")));
					Contact.setChatSubDomain(cursor.getString(cursor.getColumnIndex("chat_sub_domain")));
					Contact.setRawID(cursor.getInt(cursor.getColumnIndex("rawid")));
					Contact.setContactID(cursor.getInt(cursor.getColumnIndex("contactid")));
					Contact.setContactVersion(cursor.getInt(cursor.getColumnIndex("contact_version")));
					Contact.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
					Contact.setPictureUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
					Contact.setPictureToken(cursor.getString(cursor.getColumnIndex("pic_token")));
					Contact.setPictureVersion(cursor.getString(cursor.getColumnIndex("pic_version")));
					Contact.setDefaultPictureID(cursor.getInt(cursor.getColumnIndex("default_picture_id")));
					Contact.setPicDownloaded(cursor.getInt(cursor.getColumnIndex("pic_downloaded")) > 0);
					Contact.setProfileName(cursor.getString(cursor.getColumnIndex("profile_name")));
					Contact.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
					Contact.setStatus(cursor.getString(cursor.getColumnIndex("status")));
					Contact.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
					Contact.setContactClass(cursor.getInt(cursor.getColumnIndex("contact_class")));
					Contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) > 0);
					Contact.setFailedToCreate(cursor.getInt(cursor.getColumnIndex("failed_to_Create")) > 0);
					Contact.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")) > 0);
					Contact.setProfileId(cursor.getInt(cursor.getColumnIndex("profile_id")));
					Contact.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
					Contact.setPartnerId(cursor.getString(cursor.getColumnIndex("partner_id")));
					Contact.setLastSeen(ApplicationStatics.convertStringToDate(cursor.getString(cursor.getColumnIndex("last_seen"))));
					Contact.setBlockStatus(cursor.getInt(cursor.getColumnIndex("block_status")) > 0);
					
					contacts.put(Contact.getNormalizedPhoneNumber(), Contact);
				}
	        } while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return contacts;
	}	
	
	/**
	 * Returns the normalized numbers of rows with contact_class 0, contact_type 2 and block_status
	 * 1, as keys mapped to "0". A containsKey call on the result therefore tells whether a number
	 * is stored with block_status 1.
	 */
	public static HashMap<String,String> getallBloackedContacts(AnasSQLiteHelper db){
		
		HashMap<String, String> contacts = new HashMap<String,String>();
	 
		Cursor cursor = getAllBlockedContactsCursor(db);
		
		Log.i("Cach Size", ""+cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				contacts.put(cursor.getString(cursor.getColumnIndex("normalized_phone_number")), "0");
	        } while (cursor.moveToNext());
		}
		if (cursor!= null)
			cursor.close();

		return contacts;
	}	
	
	
	/**
	 * Copies every row from getAllUserCachedContactsBeans, that is contact_type other than 3 and
	 * contact_class 0 or CLASS_SYSTEM, into a LinkedList in cursor order. contact_version and
	 * profile_id are not copied, so those bean fields stay unset.
	 */
	public static List<CachedContactsBean> getallContacts(AnasSQLiteHelper db){
		List<CachedContactsBean> contacts = new LinkedList<CachedContactsBean>();
	 
		Cursor cursor = 
				getAllUserCachedContactsBeans(db);
		
		Log.i("Cach Size", ""+cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				CachedContactsBean contact = new CachedContactsBean();
				contact.setContactUniqueID(cursor.getString(cursor.getColumnIndex("_id")));
				contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
				contact.setNormalizedPhoneNumber(cursor.getString(cursor.getColumnIndex("normalized_phone_number")));
				contact.setSipSuffix(cursor.getString(cursor.getColumnIndex("sip_suffix")));
				contact.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
				contact.setPartnerId(cursor.getString(cursor.getColumnIndex("partner_id")));
				contact.setSipSubDomain(cursor.getString(cursor.getColumnIndex("sip_sub_domain")));
				contact.setChatSubDomain(cursor.getString(cursor.getColumnIndex("chat_sub_domain")));
				contact.setRawID(cursor.getInt(cursor.getColumnIndex("rawid")));
				contact.setContactID(cursor.getInt(cursor.getColumnIndex("contactid")));
				contact.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
				contact.setPictureUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
				contact.setPictureToken(cursor.getString(cursor.getColumnIndex("pic_token")));
				contact.setPictureVersion(cursor.getString(cursor.getColumnIndex("pic_version")));
				contact.setPicDownloaded(cursor.getInt(cursor.getColumnIndex("pic_downloaded")) > 0);
				contact.setDefaultPictureID(cursor.getInt(cursor.getColumnIndex("default_picture_id")));
				contact.setProfileName(cursor.getString(cursor.getColumnIndex("profile_name")));
				contact.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
				contact.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				contact.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
				contact.setContactClass(cursor.getInt(cursor.getColumnIndex("contact_class")));
				contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) > 0);
				contact.setFailedToCreate(cursor.getInt(cursor.getColumnIndex("failed_to_Create")) > 0);
				contact.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")) > 0);
				contact.setLastSeen(ApplicationStatics.convertStringToDate(cursor.getString(cursor.getColumnIndex("last_seen"))));
				contact.setBlockStatus(cursor.getInt(cursor.getColumnIndex("block_status")) > 0);
				
				contacts.add(contact);
								
	        } while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return contacts;
	}	
	
	
	/**
	 * Loads rows of contact_class 1 or 3 whose failed_to_Create is 1, building each bean through
	 * AddToContactsList. The helper is looked up from the Context rather than passed in. No match
	 * gives an empty list.
	 */
	public static List<CachedContactsBean> getallPendingGroup(Context context){
		List<CachedContactsBean> contacts = new LinkedList<CachedContactsBean>();
	 
		AnasSQLiteHelper db = AnasSQLiteHelper.getAnasSql(context);
		Cursor cursor = getAllpendingGroupcursor(db);
		
		Log.i("Cach Size", ""+cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				AddToContactsList(contacts, cursor);
				
	        } while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return contacts;
	}	
	
	/**
	 * Same as getallPendingGroup, but for rows of contact_class 2 whose failed_to_Create is 1.
	 */
	public static List<CachedContactsBean> getallPendingBroadcast(Context context){
		List<CachedContactsBean> contacts = new LinkedList<CachedContactsBean>();
	 
		AnasSQLiteHelper db = AnasSQLiteHelper.getAnasSql(context);
		Cursor cursor = getAllpendingBroadcastcursor(db);
		
		Log.i("Cach Size", ""+cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				AddToContactsList(contacts, cursor);
									
	        } while (cursor.moveToNext());
		}
		if (cursor!= null)
			cursor.close();

		return contacts;
	}
	
	/**
	 * Appends one bean built from the cursor's current row. The caller positions the cursor and
	 * advances it. contact_version and profile_id are not read.
	 */
	static void AddToContactsList(List<CachedContactsBean> contacts, Cursor cursor){
		
		CachedContactsBean contact = new CachedContactsBean();
		contact.setContactUniqueID(cursor.getString(cursor.getColumnIndex("_id")));
		contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
		contact.setNormalizedPhoneNumber(cursor.getString(cursor.getColumnIndex("normalized_phone_number")));
		contact.setSipSuffix(cursor.getString(cursor.getColumnIndex("sip_suffix")));
		contact.setSipSubDomain(cursor.getString(cursor.getColumnIndex("sip_sub_domain")));
		contact.setChatSubDomain(cursor.getString(cursor.getColumnIndex("chat_sub_domain")));
		contact.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
		contact.setPartnerId(cursor.getString(cursor.getColumnIndex("partner_id")));
		contact.setRawID(cursor.getInt(cursor.getColumnIndex("rawid")));
		contact.setContactID(cursor.getInt(cursor.getColumnIndex("contactid")));
		contact.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
		contact.setPictureUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
		contact.setPictureToken(cursor.getString(cursor.getColumnIndex("pic_token")));
		contact.setPictureVersion(cursor.getString(cursor.getColumnIndex("pic_version")));
		contact.setPicDownloaded(cursor.getInt(cursor.getColumnIndex("pic_downloaded")) > 0);
		contact.setDefaultPictureID(cursor.getInt(cursor.getColumnIndex("default_picture_id")));
		contact.setProfileName(cursor.getString(cursor.getColumnIndex("profile_name")));
		contact.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
		contact.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		contact.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
		contact.setContactClass(cursor.getInt(cursor.getColumnIndex("contact_class")));
		contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) > 0);
		contact.setFailedToCreate(cursor.getInt(cursor.getColumnIndex("failed_to_Create")) > 0);
		contact.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")) > 0);
		contact.setLastSeen(ApplicationStatics.convertStringToDate(cursor.getString(cursor.getColumnIndex("last_seen"))));
		contact.setBlockStatus(cursor.getInt(cursor.getColumnIndex("block_status")) > 0);
		
		contacts.add(contact);
	}
	
	/**
	 * Returns an open cursor over every row of the table, unfiltered, and the caller must close
	 * it. It reads through the writable database, as the other query methods here do.
	 */
	public static Cursor getAllCachedContactsBeans(AnasSQLiteHelper db) {

		String query = "SELECT  * FROM cachedcontacts";

		SQLiteDatabase cachedcontactsdb=db.getWritableDatabase();
		return cachedcontactsdb.rawQuery(query, null);
	}
	
	/**
	 * Selects rows whose contact_type is not 3 and whose contact_class is 0 or CLASS_SYSTEM.
	 * getDefaultContactToChatwith gives its beans contact_type 3, the type this filter excludes.
	 * In SQL a NULL contact_type also fails the "<>" test, so such rows are left out as well.
	 */
	public static Cursor getAllUserCachedContactsBeans(AnasSQLiteHelper db) {

		String query ="SELECT  * FROM cachedcontacts"
				+ " where contact_type <> 3"
				+ " AND (contact_class = 0 OR contact_class = " +CachedContactsBean.CLASS_SYSTEM+")";

		SQLiteDatabase cachedcontactsdb=db.getWritableDatabase();
		return cachedcontactsdb.rawQuery(query, null);
	}
	
	/**
	 * Selects contact_class 1, 2 or 3, which combines the classes that getAllpendingGroupcursor (1
	 * and 3) and getAllpendingBroadcastcursor (2) select, without their failed_to_Create
	 * condition.
	 */
	public static Cursor getAllNoneUserCachedContactsBeans(AnasSQLiteHelper db) {

		String query = "SELECT  * FROM cachedcontacts"
				+ " where contact_class = 1"
				+ " OR contact_class = 3"
				+ " OR contact_class = 2";

		SQLiteDatabase cachedcontactsdb=db.getWritableDatabase();
		return cachedcontactsdb.rawQuery(query, null);
	}
	
	/**
	 * Selects the same contact_type 2 and contact_class 0 pair as
	 * getAnasFriendCachedContactsBeans, narrowed to block_status 1.
	 */
	public static Cursor getAllBlockedContactsCursor(AnasSQLiteHelper db) {

		String query = "SELECT  * FROM cachedcontacts"
				+ " where contact_class = 0"
				+ " AND block_status = 1 AND contact_type = 2";

		SQLiteDatabase cachedcontactsdb=db.getWritableDatabase();
		return cachedcontactsdb.rawQuery(query, null);
	}
	
	/**
	 * Selects rows of class 1 or 3 still marked 1 in failed_to_Create, the flag that
	 * updateFailedToCreate sets and clears.
	 */
	public static Cursor getAllpendingGroupcursor(AnasSQLiteHelper db) {

		String query = "SELECT  * FROM cachedcontacts"
				+ " where (contact_class = 1 OR contact_class = 3)"
				+ " AND failed_to_Create = 1";

		SQLiteDatabase cachedcontactsdb=db.getWritableDatabase();
		return cachedcontactsdb.rawQuery(query, null);
	}
	
	/**
	 * Selects rows of class 2 still marked 1 in failed_to_Create.
	 */
	public static Cursor getAllpendingBroadcastcursor(AnasSQLiteHelper db) {

		String query = "SELECT  * FROM cachedcontacts"
				+ " where contact_class = 2"
				+ " AND failed_to_Create = 1";
		

		SQLiteDatabase cachedcontactsdb=db.getWritableDatabase();
		return cachedcontactsdb.rawQuery(query, null);
	}
	
	// number of favorite friends  only in cached contacts
	public static int getNumberOfFavoriteContacts(AnasSQLiteHelper db) {
		
		// The count comes from getCount on a SELECT * cursor, which is closed here so the caller
		// receives only the number.
		Cursor Contactscursor = getFavoriteCachedContactsBeans(db);
		int count = Contactscursor.getCount();
		Log.i("Cach Size", ""+count);
		Contactscursor.close();
		return count;
	}
	
	/**
	 * Matches favorite = 1. AddContactToDatabase and UpdateContactRecord write favorite as 1 or 0,
	 * while updateCachedContactFavorite passes a Boolean.
	 */
	public static Cursor getFavoriteCachedContactsBeans(AnasSQLiteHelper db) {

		String query = "SELECT  * FROM cachedcontacts"
						+ " where favorite = 1";

		return db.getWritableDatabase().rawQuery(query, null);
	}
	
	// counts the unsynced contacts in cached contacts
	public static int getNumberOfUnSyncedContacts(AnasSQLiteHelper db) {
		
		// Counts rows whose sync_status is 0. For example, right after updateAllSyncStatuc(false,
		// db) this equals the number of rows in the table.
		Cursor Contactscursor = getUnSyncedCachedContactsBeans(db);
		int count = Contactscursor.getCount();
		Log.i("Cach Size", ""+count);
		Contactscursor.close();
		return count;
	}
	
	public static Cursor getUnSyncedCachedContactsBeans(AnasSQLiteHelper db) {

		String query = "SELECT  * FROM cachedcontacts"
						+ " where sync_status = 0";

		SQLiteDatabase cachedcontactsdb=db.getWritableDatabase();
		return cachedcontactsdb.rawQuery(query, null);
	}
	
	// number of app user contacts of the user class only
	public static int getNumberOfAnasFriendContacts(Context context) {
		
		// Looks up the helper from the Context, unlike the two counting methods above, which take
		// it as a parameter. The cursor is closed before the count is returned.
		Cursor Contactscursor = getAnasFriendCachedContactsBeans(AnasSQLiteHelper.getAnasSql(context));
		int count = Contactscursor.getCount();
		Log.i("Cach Size", ""+count);
		Contactscursor.close();
		return count;
	}
	
	/**
	 * Selects contact_type 2 with contact_class 0, the same pair that getAllBlockedContactsCursor
	 * narrows with block_status 1 and getContactCursorFromSecondProfile narrows with profile_id.
	 */
	public static Cursor getAnasFriendCachedContactsBeans(AnasSQLiteHelper db) {

		String query = "SELECT  * FROM cachedcontacts" 
					+ " where contact_type = 2"
					+ " AND contact_class = 0";
		
		return db.getWritableDatabase().rawQuery(query, null);
	}
	
	/*This method retrieve one contact record using normalized number */
	public static Cursor getContactCursorFromPhone(AnasSQLiteHelper db,String normalizedPhoneNumber) {
		
		// The number is passed as a bound "?" argument, so it is compared as a value and needs no
		// quoting. The caller must close the returned cursor.
		String query = "SELECT  * FROM cachedcontacts" 
						+ " WHERE normalized_phone_number = ?";
		
		return db.getWritableDatabase().rawQuery(query, new String[] { String.valueOf(normalizedPhoneNumber) });
	}
	
	/**
	 * The profile id from ProfilePresistanceStore is joined into the SQL text instead of being
	 * bound. The result is compared as whatever getProfileId(1) returns when it is turned into a
	 * string.
	 */
	public static Cursor getContactCursorFromSecondProfile(AnasSQLiteHelper db,Context context) {
		
		String query = "SELECT  * FROM cachedcontacts" 
				+ " WHERE contact_class = 0 AND contact_type = 2 AND profile_id = "+ 
						new ProfilePresistanceStore(context).getProfileId(1);
		
		return db.getWritableDatabase().rawQuery(query, null);
	}
	
	/**
	 * Joins cachedcontacts to group_members on the contact's normalized number for one group_id,
	 * sorted by display_name without regard to case (COLLATE NOCASE). A member with no
	 * cachedcontacts row is dropped by the inner join. The cursor is returned open, already
	 * counted once for the log, and the caller closes it.
	 */
	public static Cursor getGroupMemberByGroupId(Context context, String groupId) {
		
		SQLiteDatabase db= AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
		String query = "SELECT * FROM cachedcontacts cc , "
				+"group_members gm WHERE "
				+"gm.group_id = ? AND "
				+"cc.normalized_phone_number = gm.contact_phone_number"
				+ " ORDER BY display_name COLLATE NOCASE ASC" ;
		
	
		Log.i("getGroupMemberByGroupId", query);
		
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(groupId) });
		Log.i("cursor", c.getCount()+"");
		
		return c;
	}
	
	/**
	 * Same join as getGroupMemberByGroupId, but against broadcast_members, keyed by guid; the
	 * alias gm is kept for that table. Members are sorted by display_name without regard to case,
	 * and the caller closes the cursor.
	 */
	public static Cursor getBroadcastMemberByBroadcastId(Context context, String BroadCastID) {
		
		SQLiteDatabase db= AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
		String query = "SELECT * FROM cachedcontacts cc , "
				+"broadcast_members gm WHERE "
				+"gm.guid = ? AND "
				+"cc.normalized_phone_number = gm.contact_phone_number"
				+ " ORDER BY display_name COLLATE NOCASE ASC" ;
		
	
		Log.i("getBroadcastMemberByBroadcastId", query);
		
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(BroadCastID) });
		Log.i("cursor", c.getCount()+"");
		
		return c;
	}
	
	/**
	 * Looks up the other way round: it takes the group_members rows for one member number and
	 * joins each to the cachedcontacts row whose normalized_phone_number equals the group_id. That
	 * is the row that stands for the group itself, the same value getAllGroupsBroadcasts collects.
	 * The cursor is returned open.
	 */
	public static Cursor getGroupsWithContact(Context context, String ContactNumber) {
		
		SQLiteDatabase db= AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
		String query = "SELECT * FROM group_members gm , "
				+"cachedcontacts cc WHERE "
				+"gm.contact_phone_number = ? "
				+"AND cc.normalized_phone_number=gm.group_id";
		
	
		Log.i("getGroupMemberByGroupId", query);
		
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(ContactNumber) });
		
		return c;
	}
	
	// Updates the class of a single cached contact
	public static int updateCachedContactClass(CachedContactsBean Contact, AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// _id is set to the same value the WHERE clause matches on, so the row keeps its id and
		// only contact_class really changes. A null id becomes the text "null" through
		// String.valueOf.
		values.put("_id", Contact.getContactUniqueID());
		values.put("contact_class", Contact.getContactClass());
		 
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "_id = ?", // selections
				 new String[] { String.valueOf(Contact.getContactUniqueID()) }); //selection args

		return i;
	}
	
	public static int updateCachedContactFavorite(String NormalizedPhoneNumber, boolean favoriteValue, AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// The Boolean goes into ContentValues directly, while getFavoriteCachedContactsBeans later
		// tests favorite = 1.
		values.put("favorite", favoriteValue); 
		
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "normalized_phone_number = ?", // selections
				 new String[] { NormalizedPhoneNumber }); //selection args

		return i;
	}
	
	/**
	 * Writes the ProfileName argument into display_name, not into profile_name, for every row with
	 * the number, and returns the count of rows changed.
	 */
	public static int updateDisplayName(String NormalizedPhoneNumber, String ProfileName, AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("display_name", ProfileName); 
		
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "normalized_phone_number = ?", // selections
				 new String[] { NormalizedPhoneNumber }); //selection args

		return i;
	}

	/**
	 * The picture is written on every call, so a null Picture clears the stored blob. pic_version
	 * is written only when version is non-null, so null keeps the stored version. display_name is
	 * always replaced.
	 */
	public static int updateDisplayNameAndImage(String NormalizedPhoneNumber, String ProfileName,byte[] Picture,String version, AnasSQLiteHelper db) {
		SQLiteDatabase dbn = db.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("picture", Picture);
		if(version!=null){
			values.put("pic_version", version);
		}
		values.put("display_name", ProfileName);

		int i = dbn.update("cachedcontacts", //table
				values, // column/value
				"normalized_phone_number = ?", // selections
				new String[] { NormalizedPhoneNumber }); //selection args

		return i;
	}
	
	/**
	 * contact_type and rawid are changed together in one update for the number. Because
	 * getAllUserCachedContactsBeans excludes type 3, setting Type to 3 removes the row from the
	 * user lists.
	 */
	public static int updateContactType(String NormalizedPhoneNumber, int Type, int RawId, AnasSQLiteHelper db) {

		SQLiteDatabase dbn = db.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("contact_type", Type);
		values.put("rawid", RawId);

		int i = dbn.update("cachedcontacts", //table
				values, // column/value
				"normalized_phone_number = ?", // selections
				new String[] { NormalizedPhoneNumber }); //selection args

		return i;
	}
	
	// Updating single cached contact with new block status
	public static int updateBlockStatus(String NormalizedPhoneNumber, int blockStatus, Context context) {
		
		// The value is written exactly as given. getAllBlockedContactsCursor counts a row only
		// when it is 1, while bean readers use "> 0". So 2 reads as blocked in a bean but is
		// missing from getallBloackedContacts.
		SQLiteDatabase dbn = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("block_status", blockStatus);
		 
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "normalized_phone_number = ?", // selections
				 new String[] { NormalizedPhoneNumber }); //selection args

		return i;
	}
	
	/**
	 * Replaces local_information for every row with the number; a null argument stores NULL.
	 */
	public static int updateLocalInformation(String NormalizedPhoneNumber, String LocalInformation, Context context) {
		SQLiteDatabase dbn = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("local_information", LocalInformation);
		 
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "normalized_phone_number = ?", // selections
				 new String[] { NormalizedPhoneNumber }); //selection args

		return i;
	}
	
	/**
	 * Sets block_status to 0 on every row, which empties getallBloackedContacts, and returns the
	 * number of rows changed.
	 */
	public static int unBlockAllContacts(Context context) {
		
		SQLiteDatabase dbn = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("block_status", 0);
		 
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 null, // selections
				 null); //selection args

		return i;
	}
	
	// Update a single contact by its normalized phone number
	public static int updateCachedContact(CachedContactsBean Contact, AnasSQLiteHelper db) {
		
		// Delegates to UpdateContactRecord, which decides field by field what to write.
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		Log.i("CachedContactDAO", "updateCachedContact "+Contact.toString());
		
		// Despite its name, rowId holds the count of updated rows returned by UpdateContactRecord,
		// not a row id.
		int rowId = UpdateContactRecord(dbn, Contact);
		
		return rowId;
	}
	
	/**
	 * Writes the sync flag and profile_id together for the bean's normalized number, leaving every
	 * other column as it is.
	 */
	public static int updateCachedContactProfile(CachedContactsBean Contact, AnasSQLiteHelper db) {
		SQLiteDatabase dbn = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("sync_status", (Contact.isSyncStatus() ? 1 : 0));
		values.put("profile_id", Contact.getProfileId());
		
		int i = dbn.update("cachedcontacts", //table
				 values, // column/value
				 "normalized_phone_number = ?", // selections
				 new String[] { Contact.getNormalizedPhoneNumber() }); //selection args

		return i;
	}
	
	/**
	 * Updates by normalized number, writing some fields only when set. Text fields are written
	 * only when non-empty. contactid, contact_version and rawid are written only when non-zero,
	 * and contact_type and contact_class only when non-negative, so a bean that leaves them unset
	 * keeps the stored values. The flags, last_seen, profile_id, local_information and partner_id
	 * are written on every call, so a bean filled from only part of a row resets them. It returns
	 * the number of rows updated, 0 when none match.
	 */
	public static int UpdateContactRecord(SQLiteDatabase db, CachedContactsBean Contact)
    {
    	ContentValues values = new ContentValues();

    	// The match is by normalized number, so a set id is written onto whatever row has that
    	// number.
    	if (!TextUtils.isEmpty(Contact.getContactUniqueID())) {
    		values.put("_id", Contact.getContactUniqueID());
    	}
    	if (!TextUtils.isEmpty(Contact.getPhoneNumber())) {
    		values.put("phone_number", Contact.getPhoneNumber());
    	}
    	// The number is both written and used as the key, so for a matching row it is rewritten
    	// with the same value.
    	if (!TextUtils.isEmpty(Contact.getNormalizedPhoneNumber())) {
    		values.put("normalized_phone_number", Contact.getNormalizedPhoneNumber());
    	}
    	if (!TextUtils.isEmpty(Contact.getSipSuffix())) {
    		values.put("sip_suffix", Contact.getSipSuffix());
    	}
    	if (!TextUtils.isEmpty(Contact.getSipSubDomain())) {
    		values.put("sip_sub_domain", Contact.getSipSubDomain());
    	}
    	if (!TextUtils.isEmpty(Contact.getChatSubDomain())) {
    		values.put("chat_sub_domain", Contact.getChatSubDomain());
    	}
    	if (Contact.getContactID() != 0) {
    		values.put("contactid", Contact.getContactID());
    	}
    	if (Contact.getContactVersion() != 0) {
    		values.put("contact_version", Contact.getContactVersion());
    	}
    	if (Contact.getRawID() != 0) {
    		values.put("rawid", Contact.getRawID());
    	}
		
    	// Handles the picture in three cases. If the URL and token are both non-empty and a
    	// picture is present, the picture is written. If the URL or token is null or empty and
    	// there is no picture, the column is set to an empty string. In every other case it is
    	// left alone; for example, url "u", token "t" and a null picture keep the stored blob.
    	if (Contact.getPictureUrl() != null && Contact.getPictureToken() != null && !Contact.getPictureUrl().isEmpty() && !Contact.getPictureToken().isEmpty() && Contact.getPicture() != null) {
			values.put("picture", Contact.getPicture());
		}
		else if ((Contact.getPictureUrl() == null || Contact.getPictureToken() == null || Contact.getPictureUrl().isEmpty() || Contact.getPictureToken().isEmpty())
				&& Contact.getPicture() == null) {
			values.put("picture", "");
		}
		// The picture fields are skipped only when null, so an empty string is still written,
		// unlike the text fields above, which also skip empty values.
		if (Contact.getPictureUrl() != null) {
			values.put("pic_url", Contact.getPictureUrl());
		}
		if (Contact.getPictureToken() != null) {
			values.put("pic_token", Contact.getPictureToken());
		}
		if (Contact.getPictureVersion() != null) {
			values.put("pic_version", Contact.getPictureVersion());
		}
		// pic_downloaded is written on every call, so a bean that was never told about its picture
		// clears the stored flag.
		values.put("pic_downloaded", (Contact.isPicDownloaded() ? 1 : 0));
		if (!TextUtils.isEmpty(Contact.getProfileName())) {
			values.put("profile_name", Contact.getProfileName());
		}
		// The test reads getActualDisplayName, but the value written comes from getDisplayName.
		if(!TextUtils.isEmpty(Contact.getActualDisplayName())){
			values.put("display_name", Contact.getDisplayName());
		}
		if (!TextUtils.isEmpty(Contact.getStatus())) {
			values.put("status", Contact.getStatus());
		}
		// Type 0 is written, while a negative value such as -1 keeps the stored type.
		// contact_class below follows the same rule.
		if (Contact.getContactType() >= 0) {
			values.put("contact_type", Contact.getContactType());
		}
		if (Contact.getContactClass() >= 0) {
			values.put("contact_class", Contact.getContactClass());
		}
		// The block from here on runs on every call, whatever the bean holds, so these columns
		// always take the bean's values.
		values.put("favorite", (Contact.isFavorite() ? 1 : 0));
		values.put("failed_to_Create", (Contact.failedToCreate() ? 1 : 0));
		values.put("sync_status", (Contact.isSyncStatus() ? 1 : 0));
		values.put("last_seen", ApplicationStatics.getDateString(Contact.getLastSeen()));
		values.put("block_status", (Contact.isBlocked() ? 1 : 0));
		values.put("profile_id", Contact.getProfileId());
		values.put("local_information", Contact.getLocalInformation());
		values.put("partner_id", Contact.getPartnerId());
    	
    	return db.update("cachedcontacts", //table
				 values, // column/value
				 "normalized_phone_number = ?", // selections
				 new String[] { Contact.getNormalizedPhoneNumber() }); //selection args
    	
    }
	
	/**
	 * Deletes every row with this normalized number, whatever its class. Only cachedcontacts is
	 * touched, so group_members and broadcast_members rows that name the number stay.
	 */
	public static void deleteCachedContact(String normalizedPhoneNumber, AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
         
		dbn.delete("cachedcontacts", //table name
	    		"normalized_phone_number = ?",  // selections
	    		new String[] { normalizedPhoneNumber }); //selections args
			
		Log.i("Delete Cached Contact",normalizedPhoneNumber);
		
	}
	
	/**
	 * Empties the whole cachedcontacts table, because the selection is null.
	 */
	public static void deleteAllCachedContacts(AnasSQLiteHelper db) {
		
		SQLiteDatabase dbn = db.getWritableDatabase();
         
		dbn.delete("cachedcontacts", //table name
	    		null,  // selections
	    		null); //selections args
			
		Log.i("CachedContacts","Delete All Cached Contacts");
		
	}
	
	/**
	 * Builds a WHERE clause from name and value pairs joined with AND. Element 0 of each pair is
	 * the column and element 1 is the text placed after "=", unquoted. For example,
	 * {"favorite","1"} and {"contact_class","0"} give "SELECT  * FROM cachedcontacts WHERE
	 * favorite=1 AND contact_class=0". No pairs gives the whole table, a string value must carry
	 * its own quotes, and an array shorter than two throws ArrayIndexOutOfBoundsException.
	 */
	public static Cursor getCursorContactsWithFilter(AnasSQLiteHelper db, String[]... filters){

					
		String query = "SELECT  * FROM cachedcontacts";
		
		if(filters.length>0){
			query+=" WHERE ";
		}
 
		for(int k=0;k<filters.length;k++){
			query+=filters[k][0]+"="+filters[k][1];
			
			// AND goes only between pairs: with three filters it is added after the first and the
			// second, never after the last.
			if(k<filters.length-1)
				query += " AND ";
		}	
		return db.getWritableDatabase().rawQuery(query, null);
	}
	
	/**
	 * Builds the same query as getCursorContactsWithFilter, converts the rows with
	 * getallContactsFromCursor and closes the cursor here.
	 */
	public static ArrayList<CachedContactsBean> getContactsWithFilter(AnasSQLiteHelper db, String[]... filters){

		
		ArrayList<CachedContactsBean> contacts;
		
		String query = "SELECT  * FROM cachedcontacts";
		
		if(filters.length>0){
			query+=" WHERE ";
		}
 
		for(int k=0;k<filters.length;k++){
			query+=filters[k][0]+"="+filters[k][1];
			
			if(k<filters.length-1)
				query += " AND ";
		}	
		Cursor cursor = 
		db.getWritableDatabase().rawQuery(query, null);
	 
		contacts = getallContactsFromCursor(cursor);
		
		cursor.close();

		return contacts;
	}
	
	
	/**
	 * Always starts from the first row, whatever the cursor's position, and leaves the cursor past
	 * the last row and open. profile_id and contact_version are not copied, and local_information
	 * is set twice from the same column.
	 */
	public static ArrayList<CachedContactsBean> getallContactsFromCursor(Cursor cursor){
		ArrayList<CachedContactsBean> contacts = new ArrayList<CachedContactsBean>();

		Log.i("Cach Size", ""+cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				CachedContactsBean contact = new CachedContactsBean();
				contact.setContactUniqueID(cursor.getString(cursor.getColumnIndex("_id")));
				contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
				contact.setNormalizedPhoneNumber(cursor.getString(cursor.getColumnIndex("normalized_phone_number")));
				contact.setSipSuffix(cursor.getString(cursor.getColumnIndex("sip_suffix")));
				contact.setSipSubDomain(cursor.getString(cursor.getColumnIndex("sip_sub_domain")));
				contact.setChatSubDomain(cursor.getString(cursor.getColumnIndex("chat_sub_domain")));
				contact.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
				contact.setPartnerId(cursor.getString(cursor.getColumnIndex("partner_id")));
				contact.setRawID(cursor.getInt(cursor.getColumnIndex("rawid")));
				contact.setContactID(cursor.getInt(cursor.getColumnIndex("contactid")));
				contact.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
				contact.setPictureUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
				contact.setPictureToken(cursor.getString(cursor.getColumnIndex("pic_token")));
				contact.setPictureVersion(cursor.getString(cursor.getColumnIndex("pic_version")));
				contact.setPicDownloaded(cursor.getInt(cursor.getColumnIndex("pic_downloaded")) > 0);
				contact.setDefaultPictureID(cursor.getInt(cursor.getColumnIndex("default_picture_id")));
				contact.setProfileName(cursor.getString(cursor.getColumnIndex("profile_name")));
				contact.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
				contact.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
				contact.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				contact.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
				contact.setContactClass(cursor.getInt(cursor.getColumnIndex("contact_class")));
				contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) > 0);
				contact.setFailedToCreate(cursor.getInt(cursor.getColumnIndex("failed_to_Create")) > 0);
				contact.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")) > 0);
				contact.setLastSeen(ApplicationStatics.convertStringToDate(cursor.getString(cursor.getColumnIndex("last_seen"))));
				contact.setBlockStatus(cursor.getInt(cursor.getColumnIndex("block_status")) > 0);
				
				contacts.add(contact);
								
	        } while (cursor.moveToNext());
		}

		return contacts;
	}
	

	/**
	 * Reads only the cursor's current row without moving it, so the caller must position it first.
	 * Only part of the bean is filled: the sip fields, raw and contact ids, contact_class, the
	 * sync and failed flags and last_seen are left unset.
	 */
	public static CachedContactsBean contactCursorToBean(Cursor cursor){
		CachedContactsBean contact = new CachedContactsBean();
		contact.setProfileName(cursor.getString(cursor.getColumnIndex("profile_name")));
		contact.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
		contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
		contact.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
		contact.setPartnerId(cursor.getString(cursor.getColumnIndex("partner_id")));
		contact.setNormalizedPhoneNumber(cursor.getString(cursor.getColumnIndex("normalized_phone_number")));
		contact.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
		contact.setPictureUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
		contact.setPictureToken(cursor.getString(cursor.getColumnIndex("pic_token")));
		contact.setPictureVersion(cursor.getString(cursor.getColumnIndex("pic_version")));
		contact.setPicDownloaded(cursor.getInt(cursor.getColumnIndex("pic_downloaded")) > 0);
		contact.setDefaultPictureID(cursor.getInt(cursor.getColumnIndex("default_picture_id")));
		contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) > 0);
		contact.setContactType((cursor.getInt(cursor.getColumnIndex("contact_type"))));
		contact.setContactUniqueID(cursor.getString(cursor.getColumnIndex("_id")));
		contact.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		contact.setBlockStatus(cursor.getInt(cursor.getColumnIndex("block_status")) > 0);
		contact.setProfileId(cursor.getInt(cursor.getColumnIndex("profile_id")));
		contact.setLocalInformation(cursor.getString(cursor.getColumnIndex("local_information")));
		
		return contact;
	}
	
	/**
	 * Never returns null. A null or empty number, or one with no row, falls back to
	 * getDefaultContactToChatwith. For example, an unknown "555" yields a bean with display name
	 * "555" and contact_type 3.
	 */
	public static CachedContactsBean getContactInfo(final Context context, String number) {
		
		CachedContactsBean contactsBean = null;
		if(number!=null && !number.isEmpty()){
			contactsBean = CachedContactsDAO.getCachedContactByNormailizedPhone(number, AnasSQLiteHelper.getAnasSql(context));
		}
		
		if (contactsBean == null) {
			contactsBean = getDefaultContactToChatwith(number);
		}
		return contactsBean;
	}
	
	/**
	 * Does the same lookup as getContactInfo but returns null for a null or empty number or when
	 * no row matches, so a caller can tell a stored contact from an unknown number.
	 */
	public static CachedContactsBean getContactInfoNullNotFound(final Context context, String number){
		CachedContactsBean contactsBean = null;
		if(number!=null && !number.isEmpty()){
			contactsBean = CachedContactsDAO.getCachedContactByNormailizedPhone(number, AnasSQLiteHelper.getAnasSql(context));
		}		
		return contactsBean;
	}
	/**
	 * Builds a bean that is not saved, for a number with no row. The number fills the profile
	 * name, display name, phone number and normalized number, and contact_type is 3, which
	 * getAllUserCachedContactsBeans excludes. The unique id is the fixed text "00000". A null
	 * number, which getContactInfo can pass, leaves those four fields null.
	 */
	public static CachedContactsBean getDefaultContactToChatwith(String number) {
		CachedContactsBean contactsBean = new CachedContactsBean();
		contactsBean.setProfileName(number);
		contactsBean.setDisplayName(number);
		contactsBean.setContactType(3);
		contactsBean.setBlockStatus(false);
		contactsBean.setPicture(null);

		contactsBean.setPicDownloaded(false);
		contactsBean.setPictureToken(null);
		contactsBean.setPictureUrl(null);
		contactsBean.setPictureVersion("0");
		contactsBean.setSyncStatus(true);
		contactsBean.setPhoneNumber(number);
		contactsBean.setLocalInformation("");
		contactsBean.setNormalizedPhoneNumber(number);
		contactsBean.setFavorite(false);
		contactsBean.setSipSubDomain("");
		contactsBean.setContactUniqueID("00000");
		contactsBean.setSipSuffix("");
		return contactsBean;
	}
	
	/**
	 * Inserts a new row on each call, building the bean with SetCachechBeanWithData and inserting
	 * it through addCachedContact. For a number that already has a row, use UpdateContactRecord or
	 * the single-column updates.
	 */
	public static void AddNewContact(Context context, String NormalizedNumber,
			String DisplayName,byte[] Picture,String PictureVersion,String PictureUrl, String PictureToken,
			boolean FailedToCreate, int ContactClass,int ContactType,String LocalInformation, String PartnerId){
		CachedContactsDAO.addCachedContact(SetCachechBeanWithData(context, NormalizedNumber, DisplayName, Picture, PictureVersion, PictureUrl,PictureToken,
				FailedToCreate, ContactClass, ContactType,LocalInformation,PartnerId),
				AnasSQLiteHelper.getAnasSql(context));
	
	}
	/**
	 * Fills a bean for insertion: raw id 0, not blocked, not favorite, last seen now, picture
	 * downloaded, synced, and profile name equal to the display name. A null picture is replaced
	 * by an empty array, so an empty blob is stored rather than NULL. The empty local information
	 * set first is overwritten by the parameter. phone_number is never set, so it is inserted as
	 * null.
	 */
	private static CachedContactsBean SetCachechBeanWithData(Context context,String NormalizedNumber,
			String DisplayName,byte[] Picture,String PictureVersion,String PictureUrl, String PictureToken,
			boolean FailedToCreate, int ContactClass,int ContactType,String LocalInformation,String PartnerId){
		CachedContactsBean contactbean = new CachedContactsBean();
		contactbean.setNormalizedPhoneNumber(NormalizedNumber);
		contactbean.setRawID(0);
		contactbean.setBlockStatus(false);
		contactbean.setChatSubDomain("");
		contactbean.setContactClass(ContactClass);
		contactbean.setContactType(ContactType);
		contactbean.setDisplayName(DisplayName);
		
		contactbean.setFailedToCreate(FailedToCreate);
		contactbean.setFavorite(false);
		contactbean.setLastSeen(new Date());
		contactbean.setPhoneType("");
		contactbean.setLocalInformation("");
		contactbean.setPicDownloaded(true);
		
		contactbean.setPictureVersion(PictureVersion);
		contactbean.setPictureUrl(PictureUrl);
		contactbean.setPictureToken(PictureToken);
		contactbean.setLocalInformation(LocalInformation);
		contactbean.setPartnerId(PartnerId);
		if(Picture != null){
			contactbean.setPicture(Picture);	
		}
		else{
			contactbean.setPicture(new byte[0]);
		}
		contactbean.setProfileName(DisplayName);
		contactbean.setSipSubDomain("");
		contactbean.setSipSuffix("");
		// The default status comes from the app's string resources, so a Context whose
		// getResources works is required here.
		contactbean.setStatus(context.getResources().getString(R.string.default_status));
		contactbean.setSyncStatus(true);
		
		return contactbean;
	}
	
	/**
	 * Changes only the picture column of the rows with this number. The bean built here just holds
	 * the values and is never inserted.
	 */
	public static void updateContactImage(Context context,String NormalizedNumber,byte[] Picture){
		CachedContactsBean contactbean = new CachedContactsBean();
		contactbean.setNormalizedPhoneNumber(NormalizedNumber);
		if(Picture != null){
			contactbean.setPicture(Picture);	
		}
		else{
			contactbean.setPicture(new byte[0]);
		}
		
		SQLiteDatabase dbn = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// A null picture becomes an empty array just above, and an empty array is never put here,
		// so no update is run then. Only a non-empty picture changes the row.
		if(contactbean.getPicture()!=null && contactbean.getPicture().length>0){
			values.put("picture", contactbean.getPicture());
		}
		
		if (values.size() > 0) {
			dbn.update("cachedcontacts", //table
					 values, // column/value
					 "normalized_phone_number = ?", // selections
					 new String[] { String.valueOf(contactbean.getNormalizedPhoneNumber()) }); //selection args
		}
	}

}
