/*
 * Runs when the system asks the app to add its account. It creates an account named after the app,
 * using the app's account type and an empty password, but only when no account of that type exists
 * yet. The name and type are sent back through the authenticator response only if an account was
 * actually added. The activity shows nothing and finishes at once.
 */
package com.misatix.android.lovenotes;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.os.Bundle;

public class XMPPAddAccountActivity extends AccountAuthenticatorActivity
{
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		
		Account xmppAccount = new Account(App.getContext().getResources().getString(R.string.app_name), App.getContext().getResources().getString(R.string.loveAccountType));
		boolean addedAccount = false;
		AccountManager accountManager = AccountManager.get(App.getContext());
		// Keeps at most one account of this type. A repeat request adds nothing and sends no
		// response.
		if (accountManager.getAccountsByType(App.getContext().getResources().getString(R.string.loveAccountType)).length == 0)
		{
    		addedAccount = accountManager.addAccountExplicitly(xmppAccount, "", null);
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null && addedAccount)
		{
            AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            Bundle res = new Bundle();
            res.putString(AccountManager.KEY_ACCOUNT_NAME, xmppAccount.name);
            res.putString(AccountManager.KEY_ACCOUNT_TYPE, xmppAccount.type);
            response.onResult(res);
		}
		finish();
	}
}
