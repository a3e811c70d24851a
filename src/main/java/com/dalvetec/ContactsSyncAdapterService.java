/*
 * Connects the system sync framework to the app's contact sync. onBind hands out the binder of one
 * adapter created on first bind and held statically; its onPerformSync runs performSync and, when
 * that returns 1, has the owning service broadcast a "Refresh" intent. performSync skips the sync
 * until setup is stored as complete, waits 10 seconds while a login is pending, then hands the
 * work to ContactsSyncController. The static helpers delete raw contacts as a sync adapter, either
 * one row by id or every row of the app's account, and share the statically held content resolver
 * that whichever path runs first sets.
 */
package com.dalvetec;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.controller.ContactsSyncController;
import com.util.PresistanceStore;

public class ContactsSyncAdapterService extends Service {

	public static final int MSG_REGISTER_CLIENT = 1;

	private static String TAG = "ContactsSyncAdapter";

	/** Raw contact sync columns used in the projection. */
	private static String UsernameColumn = "sync1";
	private static String PhotoUrlColumn = "sync2";
	private static String PhotoTimestampColumn = "sync3";

	/**
	 * Set by every adapter constructor, and by DeleteAllAnasContact when still null, so the
	 * helpers work even before any bind.
	 */
	private static ContentResolver mContentResolver = null;

	/**
	 * Held statically so each bind in the process returns the binder of the same adapter.
	 */
	private static SyncAdapterImpl sSyncAdapter = null;

	/**
	 * Broadcasts that a contacts sync has completed.
	 */
	public void sendSyncCompleteToActivity()
	{
		Log.i("Contact Sync Controller", "Send Sync Completed");
		sendBroadcast(new Intent("Refresh"));
	}

	/**
	 * Returns the binder of the sync adapter.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		ret = getSyncAdapter().getSyncAdapterBinder();
		Log.i(TAG, "Service OnBind");
		return ret;
	}

	/**
	 * onBind runs on the main thread, so this unsynchronized check still creates only one adapter
	 * per process.
	 */
	private SyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null)
			sSyncAdapter = new SyncAdapterImpl(this, this);
		return sSyncAdapter;
	}

	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		/**
		 * These are static, so each constructor call overwrites them for every instance;
		 * broadcasts go through the last service passed in.
		 */
		static Context mContext;
		static ContactsSyncAdapterService contactsSyncAdapterService = null;
		public SyncAdapterImpl(ContactsSyncAdapterService contactsSyncAdapterService, Context context) {
			// true asks the framework to auto-initialize the adapter; parallel syncs keep their
			// default.
			super(context, true);
			mContext = context;
			SyncAdapterImpl.contactsSyncAdapterService = contactsSyncAdapterService;
			mContentResolver = context.getContentResolver();
		}

		public SyncAdapterImpl(ContactsSyncAdapterService contactsSyncAdapterService,Context context,
				boolean autoInitialize) {
			super(context, autoInitialize);
			mContext = context;
			SyncAdapterImpl.contactsSyncAdapterService = contactsSyncAdapterService;
			mContentResolver = context.getContentResolver();
		}

		public SyncAdapterImpl(ContactsSyncAdapterService contactsSyncAdapterService,Context context,
				boolean autoInitialize, boolean allowParallelSyncs) {
			super(context, autoInitialize, allowParallelSyncs);
			mContext = context;
			SyncAdapterImpl.contactsSyncAdapterService = contactsSyncAdapterService;
			mContentResolver = context.getContentResolver();
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			Log.i("On PerformSync", "OnPerform Sync on Account " + account.name);
			try {
				// Only a result of 1 broadcasts the refresh; 0 from the setup check, or any other
				// controller result, ends the sync silently.
				if(ContactsSyncAdapterService.performSync(mContext, account, extras,
						authority, provider, syncResult) == 1)
				{
					contactsSyncAdapterService.sendSyncCompleteToActivity();
				}
			} catch (OperationCanceledException e) {
			}
		}
	}

	public static int addContact(Account account, String name, String phone,
			Context context) {
		return 0;
	}

	static public void deleteContact(Context context, long rawContactId) {

		Uri rawContactUri = ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, rawContactId);

		// With CALLER_IS_SYNCADAPTER set to true the contacts provider removes the row outright
		// instead of only flagging it deleted for a later sync.
		rawContactUri = rawContactUri
				.buildUpon()
				.appendQueryParameter(
						android.provider.ContactsContract.CALLER_IS_SYNCADAPTER,
						"true").build();

		ContentResolver resolver = context.getContentResolver();

		// A client is acquired for each single delete and released right after.
		ContentProviderClient client = resolver
				.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);

		try {
			client.delete(rawContactUri, null, null);
		} catch (RemoteException e) {

			e.printStackTrace();
		}

		client.release();

	}

	public static void DeleteAllAnasContact(Context context) {

		// The name and type of this account limit the query to raw contacts the app's account
		// owns.
		Account account = (new GenericAccountService()).GetAccount(context);
		if (mContentResolver == null)
			mContentResolver = context.getContentResolver();

		Uri rawContactUri = RawContacts.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
				.build();

		// Only column 0, the row _ID, is read below.
		Cursor c1 = mContentResolver.query(rawContactUri, new String[] {
				BaseColumns._ID, UsernameColumn, PhotoUrlColumn,
				PhotoTimestampColumn }, null, null, null);
		// Each row becomes its own deleteContact call; a null cursor deletes nothing.
		while (c1 != null && c1.moveToNext()) {
			deleteContact(context, c1.getLong(0));
		}
		if (c1 != null)
			c1.close();
	}

	/**
	 * Returns 0 when setup is incomplete, otherwise whatever ContactsSyncController.Sync returns.
	 */
	private static int performSync(Context context, Account account,
			Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) throws OperationCanceledException {
		int ret = 0;
		PresistanceStore storePref = new PresistanceStore(context);
		if (!storePref.isSetupComplete()) {
			Log.i("ContactsSyncAdapterService",
					"Canceled sync as setup is not completed yet:"
							+ account.name);
			return 0;
		}
		Log.i("PerformSync Service", "Perform Sync on Account " + account.name);
		// Give a pending login some time before syncing
		if(storePref.getLoginStatus() == PresistanceStore.LOG_IN_PENDING)
		{
			try 
			{
				// Runs on the sync thread, so the 10 second wait blocks only this sync; an
				// interrupt cancels the sync.
				Thread.sleep(10000);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interrupt into the cancellation
				// that onPerformSync catches.
				Thread.currentThread().interrupt();
				throw new OperationCanceledException();
			}
		}
		// A new controller is built for each sync run.
		ContactsSyncController sync = new ContactsSyncController(context);
		ret=sync.Sync();
		return ret;
	}
}
