package com.misatix.android.lovenotes;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Unregisters the phone number: the contacts are told and removed from the roster, then the
 * number is deleted on this device.
 */
public class XMPPUnregisterPhonenumberPref extends DialogPreference
{
   public XMPPUnregisterPhonenumberPref(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setDialogMessage(XMPPPhonenumber.ReadPhonenumber());
   }

   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
       super.onDialogClosed(positiveResult);
       if (!positiveResult)
           return;
       new Thread(new Runnable() {
           public void run() {
               if (App.XMPPGlobals.getXMPPConnection() != null) {
                   XMPPTransfer.sendDeregMsgToAllContacts("", false);
                   XMPPTransfer.removeUsersFromRoster();
               }
               XMPPPhonenumber.DeletePhonenumber(false);
           }
       }, "Unregister").start();
   }
}
