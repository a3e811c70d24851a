/*
 * Reads and writes broadcast_members rows, each pairing a broadcast guid with one member phone
 * number. Every method gets the shared AnasSQLiteHelper and opens the database through it, so the
 * schema is created or upgraded on first use. getAllBroadcastMembersCursor is the common query:
 * getAllMembersPhoneNumbers and getAllMembers walk its rows into lists and close it. Callers of
 * the two public cursor methods receive an open cursor and must close it themselves. The delete
 * methods remove either one member or a whole broadcast's membership.
 */
package com.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.model.BroadcastMember;
import com.util.PresistanceStore;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BroadcastMembersDAO {

    /**
     * Projection used only by getBroadcastMember; the list-returning methods select every column
     * instead.
     */
    private static final String[] COLUMNS = {  AnasSQLiteHelper._ID ,  AnasSQLiteHelper.BROADCAST_ID , AnasSQLiteHelper.MEMBER_PHONE_NUMBER , AnasSQLiteHelper.GROUP_MEMBER_TYPE};

    /**
     * Stores only guid and phone number, and _id comes from AUTOINCREMENT. Because the guid and
     * phone pair is UNIQUE, adding the same member twice makes insert return -1. That result is
     * not checked, so the second call has no effect.
     */
    public static void addBroadcastMember(BroadcastMember broadcastMember, Context context) {
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(  AnasSQLiteHelper.BROADCAST_ID, broadcastMember.getBroadcastId() ); // broadcast Id
        values.put(  AnasSQLiteHelper.MEMBER_PHONE_NUMBER, broadcastMember.getMemberPhoneNumber() ); // member phone number

        db.insert( AnasSQLiteHelper.BROADCAST_MEMBERS_TABLE, // table
                null, // nullColumnHack
                values);
    }

    /**
     * Maps only the first row the query yields, so a broadcast with several members returns one of
     * them; with no ORDER BY, which one is not fixed by this query.
     */
    public static BroadcastMember getBroadcastMember(String broadcastId, Context context) {
        SQLiteDatabase db =  AnasSQLiteHelper.getAnasSql(context).getReadableDatabase();
        Cursor cursor =
                db.query( AnasSQLiteHelper.BROADCAST_MEMBERS_TABLE, // table
                        COLUMNS, // column names
                        " guid = ?", // selections
                        new String[]{broadcastId}, // selections args
                        null, // group by
                        null, // having
                        null, // order by
                        null); // limit
        // With no matching row moveToFirst returns false, and null is returned because the cursor
        // has no current row.
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }

        BroadcastMember broadcastMember = new BroadcastMember();
        broadcastMember.setId(cursor.getInt(cursor.getColumnIndex(AnasSQLiteHelper._ID)));
        broadcastMember.setBroadcastId(cursor.getString(cursor.getColumnIndex(AnasSQLiteHelper.BROADCAST_ID)));
        broadcastMember.setMemberPhoneNumber(cursor.getString(cursor.getColumnIndex(AnasSQLiteHelper.MEMBER_PHONE_NUMBER)));

        return broadcastMember;
    }


    /**
     * Returns an empty list when the cursor is null or the broadcast has no members; members 111
     * and 222 give a two-element list in cursor order.
     */
    public static ArrayList<String> getAllMembersPhoneNumbers(Context applicationContext, String selectedGuid) {

        ArrayList<String> membersArrayList = new ArrayList<>();

        Cursor membersCursor = getAllBroadcastMembersCursor (applicationContext, selectedGuid);

        if (membersCursor != null) {
            if (membersCursor.moveToFirst()) {
                do {
                    membersArrayList.add(membersCursor.getString(membersCursor
                            .getColumnIndex(AnasSQLiteHelper.MEMBER_PHONE_NUMBER)));
                } while (membersCursor.moveToNext());
            }
            membersCursor.close();
        }

        return membersArrayList;

    }

    /**
     * Maps each row to a new BroadcastMember carrying id, guid and phone number; an empty
     * broadcast yields an empty list.
     */
    public static List<BroadcastMember> getAllMembers(Context applicationContext, String selectedGuid) {
        List<BroadcastMember> broadcastMembers = new LinkedList<BroadcastMember>();

        Cursor cursor = getAllBroadcastMembersCursor (applicationContext, selectedGuid);
        // The cursor is closed in this method once it has been read.
        if (cursor.moveToFirst()) { // Move to first row
            do {
                BroadcastMember broadcastMember = new BroadcastMember();
                broadcastMember.setId(cursor.getInt(cursor.getColumnIndex(AnasSQLiteHelper._ID)));
                broadcastMember.setBroadcastId(cursor.getString(cursor.getColumnIndex(AnasSQLiteHelper.BROADCAST_ID)));
                broadcastMember.setMemberPhoneNumber(cursor.getString(cursor.getColumnIndex(AnasSQLiteHelper.MEMBER_PHONE_NUMBER)));
                broadcastMembers.add(broadcastMember);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return broadcastMembers;

    }

    /**
     * Returns an open cursor over every column of the broadcast's rows, and the caller owns it.
     * String.valueOf turns a null guid into the text null, so the bound argument is never null and
     * only matches a guid stored as that text.
     */
    public static Cursor getAllBroadcastMembersCursor(Context applicationContext, String selectedGuid){
        String query = "SELECT  * FROM " +
                 AnasSQLiteHelper.BROADCAST_MEMBERS_TABLE + " Where " +
                 AnasSQLiteHelper.BROADCAST_ID + " = ?";
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(applicationContext).getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(selectedGuid)});
        return cursor ;
    }



    /**
     * Same query as getAllBroadcastMembersCursor, but it skips the row whose phone equals
     * getInternationalPhoneNumber's result. The arguments bind in placeholder order, phone first
     * and then guid. The comparison is exact text, so a member stored in another number format is
     * not excluded.
     */
    public static Cursor getAllBroadcastMembersCursorExceptMe(Context applicationContext, String selectedGuid){
        PresistanceStore presistanceStore = new PresistanceStore(applicationContext);
        String query = "SELECT  * FROM " +
                AnasSQLiteHelper.BROADCAST_MEMBERS_TABLE + " Where " +
                AnasSQLiteHelper.MEMBER_PHONE_NUMBER + " <> ? AND " +
                AnasSQLiteHelper.BROADCAST_ID + " = ?";
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(applicationContext).getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {
                String.valueOf(presistanceStore.getInternationalPhoneNumber()), String.valueOf(selectedGuid)});
        return cursor ;
    }




    /**
     * Matches the single member row by its id; returns the number of rows changed.
     */
    public static int updateBroadcastMember(BroadcastMember broadcastMember, Context context) {
        // 1. get reference to writable DB
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();

        // Both columns are overwritten, so a null getter result stores NULL; the new guid and
        // phone pair must not already exist on another row, because of the UNIQUE constraint.
        ContentValues values = new ContentValues();
        values.put(  AnasSQLiteHelper.BROADCAST_ID, broadcastMember.getBroadcastId() ); // broadcast Id
        values.put(  AnasSQLiteHelper.MEMBER_PHONE_NUMBER, broadcastMember.getMemberPhoneNumber() ); // member phone number


        // 3. updating row
        int i = db.update( AnasSQLiteHelper.BROADCAST_MEMBERS_TABLE, //table
                values, // column/value
                AnasSQLiteHelper._ID + " = ?", // selections
                new String[] { String.valueOf(broadcastMember.getId()) }); //selection args

        // 0 when no row has the member's id.
        return i;

    }

    /**
     * Removes every member of the broadcast; a guid with no rows deletes nothing.
     */
    public static void deleteBroadcastMembers( String selectedGuid,Context context) {
        SQLiteDatabase db =  AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        db.delete( AnasSQLiteHelper.BROADCAST_MEMBERS_TABLE,
                " guid = ?",
                new String[] {selectedGuid});
    }

    /**
     * Deletes at most one row, since the guid and phone pair is unique; the phone must match the
     * stored text exactly.
     */
    public static void deleteMember( String selectedGuid, String memberPhoneNumber, Context context) {
        SQLiteDatabase db =  AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        db.delete( AnasSQLiteHelper.BROADCAST_MEMBERS_TABLE,
                " guid = ? AND contact_phone_number = ?",
                new String[] {selectedGuid , memberPhoneNumber});
    }


}
