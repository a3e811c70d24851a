package com.dalvetec;

import android.accounts.Account;
import android.content.Context;

import com.util.PresistanceStore;

/**
 * The app's own account, under which contacts are synced. Its type is the one the authenticator
 * (com.authentication) serves and its name is the user's international phone number, the same
 * name MyAuthenticator.addAccount gives.
 */
public class GenericAccountService {
	private static final String ACCOUNT_TYPE = "com.As7ab";

	public Account GetAccount(Context context) {
		String accountName = new PresistanceStore(context).getInternationalPhoneNumber();
		return new Account(accountName, ACCOUNT_TYPE);
	}
}
