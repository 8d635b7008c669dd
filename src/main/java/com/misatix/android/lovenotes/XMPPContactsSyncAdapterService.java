/*
 * Hosts a single sync adapter for the system sync framework and hands its binder to every bind.
 * The adapter is created lazily once and kept in a static field, so all binds share it.
 * AbstractThreadedSyncAdapter calls onPerformSync on its own background thread, and each sync logs
 * and then runs XMPPTransfer.SyncContacts(true, true).
 */
package com.misatix.android.lovenotes;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class XMPPContactsSyncAdapterService extends Service
{

    private static SyncAdapterImpl sSyncAdapter = null;

    @Override
    public IBinder onBind(Intent intent)
    {
    	return getSyncAdapter().getSyncAdapterBinder();
    }
    
    private SyncAdapterImpl getSyncAdapter()
    {
    	// Lazy creation keeps a single adapter for the whole process, whatever number of times the
    	// service is bound.
    	if (sSyncAdapter == null)
    	{
    		sSyncAdapter = new SyncAdapterImpl(this);
    	}
    	return sSyncAdapter;
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter
    {
        private Context mContext;

        public SyncAdapterImpl(Context context)
        {
            // The true argument is autoInitialize: the framework may treat the adapter as syncable
            // without an explicit initialization step.
            super(context, true);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
        {
            try
            {
                // A cancelled operation is caught and dropped, so the sync simply ends without
                // reporting an error.
                XMPPContactsSyncAdapterService.performSync(mContext, account, extras, authority, provider, syncResult);
            }
            catch (OperationCanceledException e)
            {
            }
        }
    }

    private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException
    {
    	Log.d("XMPPContactsSyncAdapter", "performSync: XMPPTransfer.SyncContacts");
		XMPPTransfer.writeToLogFile("XMPPContactsSyncAdapter performSync: XMPPTransfer.SyncContacts\n");
		XMPPTransfer.SyncContacts(true, true);
    }
}
