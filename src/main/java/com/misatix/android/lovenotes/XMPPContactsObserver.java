/*
 * Watches the system contacts for changes the app did not make itself and starts a re-import into
 * the XMPP contacts database. The constructor registers the observer when READ_CONTACTS is granted
 * on API 26 or later, and always below 26. onChange swallows one change flagged as self-made,
 * ignores changes within 250 ms of the last recorded one, records the time and calls tryUpdate.
 * tryUpdate imports only when no contact thread is running and the last external change is not
 * older than the last contact search start.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

public class XMPPContactsObserver extends ContentObserver
{
	/**
	 * Debounce window in milliseconds: after changes at 1000 and 1100, the second is ignored
	 * because 100 < 250.
	 */
	private static long threshold_time = 250;

	   public XMPPContactsObserver()
	   {
		   // A null handler means onChange is not posted to any particular thread's looper.
		   super(null);
		   Log.d("XMPPContactsObserver" , "new XMPPContactsObserver");
		   if ((Build.VERSION.SDK_INT >= 26 && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < 26)
		   {
			   App.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, this); 
		   }
	   }
		
		public static void tryUpdate()
		{
			if (App.mSystemContactThreadCount < 1 && App.mLastExternSystemContactChange >= App.mLastSystemContactFindStart)
			{
				// When the contact picker is showing, it is switched into its sync animation
				// before the import starts.
				if (App.getCurrentActivity().startsWith("ContactPicker"))
				{
					ContactPickerActivity.syncAnimMode = 1;
					if (ContactPickerActivity.contactPickerIsActive)
					{
						ContactPickerActivity.updateAnimOnly();
					}
				}
		        XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(true);
			}
		}
		
	   @Override
	   public void onChange(boolean selfChange)
	   {
	      super.onChange(selfChange);
	      if (App.XMPPGlobals.mContactsSelfChanged)
	      {
	    	  // The flag covers exactly one notification and is cleared as it is used.
	    	  App.XMPPGlobals.mContactsSelfChanged = false;
	    	  return;
	      }
	      long now = System.currentTimeMillis();
	      if ((now - App.mLastExternSystemContactChange) >= threshold_time)
	      {
	    	  App.mLastExternSystemContactChange = now; 
	    	  tryUpdate();
	      }
	   }
	}
