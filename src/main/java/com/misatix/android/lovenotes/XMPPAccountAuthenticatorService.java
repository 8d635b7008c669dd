/*
 * Registers the app's account type with the Android account framework, which binds this service
 * and reaches the authenticator through its binder. Adding an account does not create one here: it
 * hands back an intent for XMPPAddAccountActivity. Every other operation throws
 * UnsupportedOperationException, returns null or reports that no feature is present.
 */
package com.misatix.android.lovenotes;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the app's account type; adding an account opens XMPPAddAccountActivity.
 */
public class XMPPAccountAuthenticatorService extends Service
{
	/**
	 * Created on the first bind and reused after that, so every later bind returns the same
	 * binder.
	 */
	private Authenticator mAuthenticator;

	@Override
	public IBinder onBind(Intent intent)
	{
		if (mAuthenticator == null)
			mAuthenticator = new Authenticator(this);
		return mAuthenticator.getIBinder();
	}

	static class Authenticator extends AbstractAccountAuthenticator
	{
		private final Context mContext;

		Authenticator(Context context)
		{
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
		{
			// The response travels inside the intent so the activity can report the outcome to the
			// account framework. Returning a bundle under KEY_INTENT tells the framework to launch
			// that activity.
			Intent intent = new Intent(mContext, XMPPAddAccountActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			Bundle result = new Bundle();
			// No feature is ever reported as present, whatever list was asked for.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
