/*
 * Edits the self-made number's password directly in the "XmppPhoneNrPW" preference through
 * XMPPTransfer, not through the preference's own storage.
 */
package com.misatix.android.lovenotes;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Shows and changes the password of a self-made "555" number; another device takes the number
 * over with it.
 */
public class XMPPPhonenumberPWPref extends EditTextPreference
{
   public XMPPPhonenumberPWPref(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      // Not persistent, so the framework writes no key of its own; the summary and the dialog text
      // both read the stored password.
      setPersistent(false);
      getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
   }

   @Override
   public CharSequence getSummary()
   {
       return XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW");
   }

   @Override
   public String getText()
   {
       return XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW");
   }

   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
       super.onDialogClosed(positiveResult);
       String pw = getEditText().getText().toString().trim();
       // Cancel or a blank entry leaves the stored password as it was. notifyChanged refreshes the
       // summary shown.
       if (positiveResult && pw.length() > 0)
       {
           XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", pw);
           notifyChanged();
       }
   }
}
