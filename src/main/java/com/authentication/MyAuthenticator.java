/*
 * Acts as the account authenticator: its addAccount names a new account after the international
 * phone number held in PresistanceStore and echoes the requested type back, without a network call
 * or a login screen. The other callbacks return fixed results. The static resyncAccount is
 * separate from the authenticator callbacks and turns automatic contacts sync off and on again for
 * an existing account.
 */
package com.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.util.PresistanceStore;

/**
 * The authenticator creates the account for the app's account type and answers auth token requests.
 */
public class MyAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;
    private String TAG = "UGotMessageAuthenticator";
	/**
	 * Created once per authenticator in the constructor and read by addAccount.
	 */
	private PresistanceStore PresistanceStore;

    public MyAuthenticator(Context context) {
        super(context);
        mContext = context;
        PresistanceStore =  new PresistanceStore(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {

        Log.d("Sami", TAG + "> addAccount");

        final Bundle bundle = new Bundle();

        // The account name is whatever phone number the store holds at the moment of the call, so
        // setup must have saved it before an account is added.
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, PresistanceStore.getInternationalPhoneNumber());
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);

        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {

        Log.d("Sami", TAG + "> getAuthToken");

        // The bundle is returned empty: it holds no token and no error key.
        final Bundle result = new Bundle();

        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
		// The two known token types get fixed labels; any other type is echoed with a suffix, so
		// "sync" becomes "sync (Label)".
		if ("Full access".equals(authTokenType))
			return "Full access to a SampleApp account";
		else if ("Read only".equals(authTokenType))
			return "Read only access to an U Got Message account";
		else
			return authTokenType + " (Label)";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Reports false for every feature list, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
    
    public static void resyncAccount(Context context) {
    	
		boolean SyncAutomatically = true;
    	AccountManager accountManager = AccountManager.get(context);
    	
        // Only the first account of this type is touched; with no account nothing happens.
        Account[] accounts = accountManager.getAccountsByType("com.As7ab");
        if (accounts.length > 0) {
        	SyncAutomatically = ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY);
        	// Accounts with automatic sync already off are left off.
        	if (SyncAutomatically == true)
        	{
        		//reset the settings
        		ContentResolver.setSyncAutomatically(accounts[0], ContactsContract.AUTHORITY, false);
        		// Turning the setting off and then on again resets it while leaving it enabled.
        		ContentResolver.setSyncAutomatically(accounts[0], ContactsContract.AUTHORITY, true);
        	}
        }

    }
}
