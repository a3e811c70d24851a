/*
 * Supplies the chat list's cursor through the support LoaderManager and swaps each finished cursor
 * into the given CursorAdapter. Loader id -1 creates a CursorLoader whose background query is
 * either the parent activity's chat room query or a query passed in by the caller. Any other id
 * yields no loader.
 */
package com.brarobex.chat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;

import com.dao.AnasSQLiteHelper;

public class ChatCursorLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private CursorAdapter chatAdapter;
    private ParentChatActivity parentChatActivity;
    String contactId;
    String groupType = "0";
    /**
     * True runs parentChatActivity.getChatRoomQuery(); false runs the query field instead.
     */
    boolean notStarredMessages = true;
    String query = null;
    public ChatCursorLoader(final ParentChatActivity parentChatActivity, final String contactId,final CursorAdapter chatAdapter,String groupType, boolean notStarredMessages, String query) {

        this.parentChatActivity = parentChatActivity;
        this.contactId = contactId;
        this.chatAdapter = chatAdapter;
        this.groupType = groupType;
        this.notStarredMessages = notStarredMessages;
        this.query = query;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loader_id, Bundle bndl) {
        Log.i("ChatActivity",
                "onCreateLoader for loader_id " + loader_id);
        switch (loader_id) {

            case -1:

                return RetrieveContactsInformation(bndl, notStarredMessages,query);

            default:
                // An invalid id was passed in
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor from a failed query is not swapped in, so the adapter keeps showing its
        // previous rows.
        if (chatAdapter != null && cursor != null) {
            chatAdapter.swapCursor(cursor);
        } else {
            Log.v("ChatCursorAdapter", "OnLoadFinished: mAdapter is null");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /*
         * Clears out the adapter's reference to the Cursor. This prevents memory leaks.
         */
        if(chatAdapter !=null) {
            // swapCursor does not close the old cursor; the loader owns and closes the cursors it
            // delivered.
            chatAdapter.swapCursor(null);
        } else {
            Log.v("ChatCursorAdapter", "OnLoadFinished: mAdapter is null");
        }
    }

    private Loader<Cursor> RetrieveContactsInformation(final Bundle bundle, final boolean notStarredMessages, final String queryIn) {
      return new CursorLoader(parentChatActivity) {

            public Cursor loadInBackground() {
                AnasSQLiteHelper.getDatabaseVersion(parentChatActivity);
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(
                            getContext()).getReadableDatabase();
                    // Locks on the database object so queries through this shared instance run one
                    // at a time; any exception is printed and a null cursor is returned.
                    synchronized (db) {
                        cursor = db.rawQuery(notStarredMessages?parentChatActivity.getChatRoomQuery():queryIn, null);
                        // getCount makes SQLite run the lazily executed query now, on the loader's
                        // background thread, rather than later on the main thread.
                        Log.i("*******************",""+cursor.getCount());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return cursor;
            }
        };
    }
}
