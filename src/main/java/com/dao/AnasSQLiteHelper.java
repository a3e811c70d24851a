/*
 * Defines the on-device SQLite schema and hands out one shared helper that opens it. The tables
 * hold cached contacts, the user profile, recent entries, chat rooms and their summary rows,
 * replay messages, group and broadcast membership, message status, per-contact notification flags,
 * key-value settings and organizations. Callers go through getAnasSql, which reads the schema
 * version from a string resource and builds the helper once. The platform then runs onCreate on a
 * fresh file, or onUpgrade when the stored version is lower than the requested one. DAO classes
 * use the String constants for table and column names, but the CREATE statements spell the same
 * names out literally, so both must be changed together.
 */
package com.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.As7ab.R;

/**
 * we use an SQLite database to store information, thus we define an AnasSQLiteHelper
 * <p>
 * which defines the table and column names and creates the database schema
 */
public class AnasSQLiteHelper extends SQLiteOpenHelper {
    /**
     * File name passed to SQLiteOpenHelper; changing it makes the helper open a different, empty
     * database instead of renaming the existing one.
     */
    public static final String DATABASE_NAME = "anasDB";

    /**
     * Holds the helper built on the first getAnasSql call; later calls reuse it whatever Context
     * they pass.
     */
    private static AnasSQLiteHelper anasSQL;

    // Anas table name
    public static final String CACHED_CONTACTS_TABLE = "cachedcontacts";
    /**
     * Each table constant must equal the name written literally in its CREATE statement below,
     * because the statements do not reference these constants.
     */
    public static final String USER_PROFILE_TABLE = "userprofile";
    public static final String RECENT_TABLE = "recent_table";
    public static final String CHAT_ROOM_TABLE = "chatroom";
    public static final String CHAT_ROOM_INFORMATION_TABLE = "chatroom_information";
    public static final String REPLAY_MESSAGE_TABLE = "replaymessage";
    public static final String GROUP_MEMBERS_TABLE = "group_members";
    public static final String BROADCAST_MEMBERS_TABLE = "broadcast_members";
    public static final String MESSAGE_STATUS_TABLE = "message_status_table";
    public static final String CONTACT_NOTIFICATION_TABLE = "contact_notification_table";
    public static final String SETTINGS_TABLE = "settings_table";
    public static final String CONTACT_TYPES_TABLE = "contact_types";
    public static final String ORGANIZATION_TABLE = "organization_table";


    // Common column names
    public static final String _ID = "_id";
    /**
     * Several tables share column constants; STATUS, for example, names a column in
     * cachedcontacts, userprofile, recent_table and group_members, with declared types ranging
     * from VARCHAR to INTEGER and TINYINT.
     */
    public static final String PHONE_NUMBER = "phone_number";
    /**
     * Carries the UNIQUE constraint of cachedcontacts, so a second row with the same normalized
     * number is rejected by SQLite.
     */
    public static final String NORMALIZED_PHONE_NUMBER = "normalized_phone_number";
    public static final String SIP_SUFFIX = "sip_suffix";
    public static final String SIP_SUB_DOMAIN = "sip_sub_domain";
    public static final String CHAT_SUB_DOMAIN = "chat_sub_domain";
    public static final String RAW_ID = "rawid";
    public static final String CONTACT_ID = "contactid";
    public static final String CONTACT_VERSION = "contact_version";
    public static final String PICTURE = "picture";
    public static final String PIC_URL = "pic_url";
    public static final String PIC_DOWNLOADED = "pic_downloaded";
    public static final String DEFAULT_PICTURE_ID = "default_picture_id";
    public static final String PROFILE_NAME = "profile_name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String PIC_TOKEN = "pic_token";
    public static final String PIC_VERSION = "pic_version";
    public static final String STATUS = "status";
    public static final String CONTACT_TYPE = "contact_type";
    public static final String CONTACT_CLASS = "contact_class";
    public static final String FAVORITE = "favorite";
    public static final String BLOCK_STATUS = "block_status";
    public static final String LAST_SEEN_DATE = "last_seen";
    public static final String FAILED_TO_CREATE = "failed_to_Create";
    public static final String SYNC_STATUS = "sync_status";
    public static final String USER_PROFILE_ID = "user_profile_id";
    public static final String ACRHIVED = "archived";
    public static final String PARTNER_ID = "partner_id";
    public static final String SHOW_LAST_SEEN = "show_last_seen";
    public static final String LOCAL_INFORMATION = "local_information";


    // profile table
    public static final String USER_PROFILE_NAME = "name";
    /**
     * profile_id is VARCHAR(25) in userprofile but INTEGER DEFAULT 0 in cachedcontacts, so the
     * same constant meets text affinity in one table and integer affinity in the other.
     */
    public static final String PROFILE_ID = "profile_id";
    public static final String PROFILE_PIC = "profile_pic";


    // recent table
    public static final String RECENT_DATE = "recent_date";
    public static final String TYPE = "type";
    public static final String CONTACT_PHONE = "contact_phone";
    public static final String DURATION = "duration";

    //CHAT table
    public static final String ROOM_ID = "room_id";
    /**
     * message_id is UNIQUE in chatroom, so a message id appears there at most once;
     * chatroom_information instead keeps one row per room_id.
     */
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_FROM = "message_from";
    public static final String MESSAGE_FROM_PROFILE_NAME = "message_from_profile_name";
    public static final String MEDIA_TYPE = "media_type";
    public static final String MESSAGE_TEXT = "message_text";
    public static final String UNSEND_MESSAGE = "unsend_message";
    public static final String MESSAGE_DATE = "message_date";
    public static final String MESSAGE_UTC_DATE = "message_utc_date";
    public static final String DEST_TYPE = "dest_type";
    public static final String MESSAGE_STATUS = "message_status";
    public static final String MESSAGE_LAYOUT_DIRECTION = "message_layout_direction";
    public static final String MESSAGE_STAR = "message_star";
    public static final String MESSAGE_UNREAD_SHOWN = "message_unread_Shown";
    public static final String LOCAL_MESSAGE_INFORMATION = "local_message_information";

    //CHAT Information
    public static final String LAST_MESSAGE_DATE = "last_message_date";
    public static final String LAST_MESSAGE_TEXT = "last_message_text";
    /**
     * Declared VARCHAR(8), so the count is stored with text affinity and sorting on it compares
     * strings, e.g. '10' sorts before '9'.
     */
    public static final String NUMBER_UNREAD_MESSAGES = "number_unread_messages";
    public static final String CREATION_DATE = "creation_date";


    /**
     * Column of replaymessage; that table has no uniqueness constraint, so the same message_id and
     * replay_message_id pair can be stored repeatedly.
     */
    public static final String REPLAY_MESSAGE_ID = "replay_message_id";

    //Group values
    public static final String MEMBER_PHONE_NUMBER = "contact_phone_number";
    public static final String CONTACT_TYPE_NAME = "contact_type_name";
    /**
     * Integer codes stored in contact_type columns; no table constraint limits the stored value to
     * this set.
     */
    public static final int CONTACT_TYPE_NOT_ANAS_SUBSCRIBER = 0;
    public static final int CONTACT_TYPE_ANAS_SUBSCRIBER = 1;
    public static final int CONTACT_TYPE_ANAS_FRIEND = 2;
    public static final int CONTACT_TYPE_FAVORITE = 3;
    /**
     * Has the same value 3 as CONTACT_TYPE_FAVORITE, so a stored 3 matches a comparison against
     * either constant.
     */
    public static final int CONTACT_TYPE_ANAS_CONTACT = 3;
    public static final int CONTACT_TYPE_CHANNEL = 4;
    /**
     * GROUP_MEMBER_TYPE, BROADCAST_MEMBER_TYPE and CONTACT_TYPE all resolve to the one column name
     * contact_type.
     */
    public static final String GROUP_MEMBER_TYPE = "contact_type";
    /**
     * group_id together with contact_phone_number is UNIQUE in group_members, allowing one row per
     * member per group.
     */
    public static final String GROUP_ID = "group_id";
    public static final String HAS_CONTACTS = "has_contacts";

    // Broadcast table names
    public static final String BROADCAST_MEMBER_TYPE = "contact_type";
    /**
     * Broadcast ids live in a column literally named guid, and the broadcast DAO writes guid
     * directly in its selection strings, so this value and those strings must stay equal.
     */
    public static final String BROADCAST_ID = "guid";
    /**
     * Resolves to the same _id column as _ID.
     */
    public static final String CONTACT_TYPE_IDENTIFIER = "_id";

    // Messages status table names
    public static final String MESSAGE_STATUS_ID = "message_id";
    public static final String MESSAGE_STATUS_FROM = "message_from";
    public static final String MESSAGE_STATUS_DATE = "message_date";
    public static final String MESSAGE_STATUS_STATUS = "message_status";

    // contact notifications
    public static final String CONTACT_NOTIFICATION_ID = "contact_id";
    public static final String CONTACT_NOTIFICATION_MUTE_DATE = "mute_date"; // mute end date
    public static final String CONTACT_NOTIFICATION_START_DATE = "start_date";
    public static final String CONTACT_NOTIFICATION_SHOW = "show_notifications"; // true/false

    // settings
    public static final String SETTING_KEY = "setting_key";
    public static final String SETTING_VALUE = "setting_value";

    //organization
    public static final String ORGANIZATION_ID = "organization_ID";
    public static final String REGISTRATION_CODE = "registration_code";


    /**
     * SQLite does not enforce the VARCHAR lengths and stores longer text as given; DATE columns
     * get NUMERIC affinity, and the picture column holds raw BLOB bytes.
     */
    public static final String CREATE_USER_TABLE =
            "CREATE TABLE cachedcontacts ( _id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number VARCHAR(256), normalized_phone_number VARCHAR(256), sip_suffix VARCHAR(256), sip_sub_domain VARCHAR(256), chat_sub_domain VARCHAR(256), rawid INTEGER ,contactid INTEGER ," +
                    "contact_version INTEGER ,picture BLOB , pic_url VARCHAR(256) , pic_downloaded TINYINT , default_picture_id INTEGER , profile_name VARCHAR(80) , display_name VARCHAR(80) , pic_token VARCHAR(255) , pic_version VARCHAR(80) ," +
                    " status VARCHAR(256) , contact_type INTEGER ,contact_class INTEGER , favorite TINYINT , last_seen DATE , failed_to_Create TINYINT , sync_status TINYINT , profile_id  INTEGER DEFAULT 0 , block_status TINYINT  , partner_id VARCHAR(255) , local_information VARCHAR(16000)  ,  UNIQUE (normalized_phone_number))";


    /**
     * contact_types has no uniqueness constraint beyond _id, so duplicate names can be inserted.
     */
    public static String CREATE_CONTACT_TYPES =
            "CREATE TABLE contact_types ( _id INTEGER PRIMARY KEY AUTOINCREMENT, contact_type_name VARCHAR(255) ,  contact_type INTEGER , has_contacts INTEGER)";

    public static final String CREATE_USER_PROFILE_TABLE =
            "CREATE TABLE userprofile ( _id INTEGER PRIMARY KEY AUTOINCREMENT , profile_id VARCHAR(25) , show_last_seen TINYINT ,name VARCHAR(80) , profile_pic BLOB , status VARCHAR(255) )";


    public static String CREATE_RECENT_TABLE =
            "CREATE TABLE recent_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT , recent_date DATE , type INTEGER , contact_phone VARCHAR(25) , status INTEGER , duration INTEGER  )";


    /**
     * chatroom may hold many rows per room_id, while chatroom_information is unique on room_id,
     * giving one summary row per room.
     */
    public static final String CREATE_CHAT_ROOM_TABLE =
            "CREATE TABLE chatroom ( _id INTEGER PRIMARY KEY AUTOINCREMENT , room_id  VARCHAR(255) , message_id  VARCHAR(256) , message_from VARCHAR(25) , message_from_profile_name VARCHAR(512) , media_type INTEGER , message_text  VARCHAR(4096) , local_message_information  VARCHAR(4096) , message_date DATE, message_utc_date DATE, dest_type  INTEGER, message_status INTEGER, message_layout_direction INTEGER, message_star INTEGER, message_unread_Shown INTEGER,    UNIQUE (message_id))";

    public static final String CREATE_CHAT_ROOM_INFORMATION_TABLE =
            "CREATE TABLE chatroom_information ( _id INTEGER PRIMARY KEY AUTOINCREMENT , room_id  VARCHAR(256) , message_id  VARCHAR(256) , message_from VARCHAR(25) , message_from_profile_name VARCHAR(512) , media_type INTEGER , last_message_text  VARCHAR(4096) , last_message_date DATE , number_unread_messages  VARCHAR(8) , archived INTEGER , creation_date DATE , message_status INTEGER ,local_information VARCHAR(16000) ,UNIQUE (room_id))";


    /**
     * message_date is VARCHAR here but DATE in chatroom, so the same kind of value has text
     * affinity in this table.
     */
    public static final String CREATE_REPLAY_MESSAGE_TABLE =
            "CREATE TABLE replaymessage ( _id INTEGER PRIMARY KEY AUTOINCREMENT , message_id VARCHAR(255) , replay_message_id VARCHAR(255) , media_type INTEGER , message_text VARCHAR(4096) , message_date VARCHAR(255)  , message_status INTEGER  )";

    /**
     * The UNIQUE pair means a phone number can belong to a group only once.
     */
    public static final String CREATE_GROUP_MEMBERS_TABLE =

            "CREATE TABLE group_members ( _id INTEGER PRIMARY KEY AUTOINCREMENT , group_id VARCHAR(255) , contact_phone_number  VARCHAR(25) , status TINYINT , contact_type INTEGER ,  UNIQUE (group_id , contact_phone_number))";


    /**
     * The UNIQUE pair means a phone number can belong to a broadcast only once.
     */
    public static final String CREATE_BROADCAST_MEMBERS_TABLE =

            "CREATE TABLE broadcast_members ( _id INTEGER PRIMARY KEY AUTOINCREMENT , guid VARCHAR(255) , contact_phone_number  VARCHAR(25) ,  UNIQUE (guid , contact_phone_number))";


    public static String CREATE_MESSAGE_STATUS_TABLE =
            "CREATE TABLE message_status_table ( message_id VARCHAR(255) , message_from VARCHAR(255) , message_date VARCHAR(255) , message_status INTEGER , PRIMARY KEY  ( message_id, message_from )  )";

    public static String CREATE_CONTACT_NOTIFICATION_TABLE =
            "CREATE TABLE contact_notification_table ( contact_id VARCHAR(255) PRIMARY KEY, start_date VARCHAR(255) , mute_date VARCHAR(255) , show_notifications INTEGER   )";


    public static String CREATE_SETTINGS_TABLE =
            "CREATE TABLE settings_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT , setting_key VARCHAR(512) , setting_value VARCHAR(255) , UNIQUE (setting_key) )";

    public static String CREATE_ORGANIZATION_TABLE =
            "CREATE TABLE organization_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT , organization_ID VARCHAR(255) , registration_code VARCHAR(255),   UNIQUE (organization_ID))";

    /**
     * dataBaseVersion must be 1 or more, since SQLiteOpenHelper rejects lower values with
     * IllegalArgumentException; no file is opened until a database is first requested.
     */
    public AnasSQLiteHelper(Context context, int dataBaseVersion) {
        super(context, DATABASE_NAME, null, dataBaseVersion);
    }

    /**
     * Runs once, when the database file does not exist yet, inside the open transaction, so an
     * exception from any statement aborts the open without leaving a partial schema. No table
     * declares foreign keys, so the order of these statements does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(CREATE_USER_TABLE);
        sqLiteDatabase.execSQL(CREATE_CONTACT_TYPES);
        sqLiteDatabase.execSQL(CREATE_USER_PROFILE_TABLE);
        sqLiteDatabase.execSQL(CREATE_CHAT_ROOM_TABLE);
        sqLiteDatabase.execSQL(CREATE_CHAT_ROOM_INFORMATION_TABLE);
        sqLiteDatabase.execSQL(CREATE_REPLAY_MESSAGE_TABLE);
        sqLiteDatabase.execSQL(CREATE_RECENT_TABLE);
        sqLiteDatabase.execSQL(CREATE_GROUP_MEMBERS_TABLE);
        sqLiteDatabase.execSQL(CREATE_BROADCAST_MEMBERS_TABLE);
        sqLiteDatabase.execSQL(CREATE_MESSAGE_STATUS_TABLE);
        sqLiteDatabase.execSQL(CREATE_CONTACT_NOTIFICATION_TABLE);
        sqLiteDatabase.execSQL(CREATE_SETTINGS_TABLE);
        sqLiteDatabase.execSQL(CREATE_ORGANIZATION_TABLE);
    }

    /**
     * Called when the stored version is lower than the one from getDatabaseVersion; oldVersion is
     * not passed on, so AlterTables works from newVersion alone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // this method is called when database upgrade is required
        Log.i("Drop", "Drop db");

        SQLiteUpdateSchema.AlterTables(sqLiteDatabase, newVersion);

    }

    public static int getDatabaseVersion(Context context) {
        // Used when the resource is missing or not an integer. For example, DATABASE_VERSION "12"
        // yields 12, while "12a" makes Integer.valueOf throw NumberFormatException and leaves
        // 1000000.
        int dbVersion = 1000000;
        try {
            String dbVersionString = context.getResources().getString(R.string.DATABASE_VERSION);
            dbVersion = Integer.valueOf(dbVersionString);
        } catch (Exception exp) {
            Log.i("Failed", "Failed to read database version");
            exp.printStackTrace();
        }
        return dbVersion;
    }

    public static AnasSQLiteHelper getAnasSql(Context context) {
        // The version is read on every call but used only the first time, when the helper is
        // built.
        int dbVersion = getDatabaseVersion(context);
        if (anasSQL == null) {
            anasSQL = new AnasSQLiteHelper(context, dbVersion);
        }
        return anasSQL;
    }


}
