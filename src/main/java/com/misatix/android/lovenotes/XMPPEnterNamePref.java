/*
 * Preference dialog for the user's display name, stored under "MyXmppName", with "MyName" as the
 * fallback source. The summary shows the stored name, or a prompt when both keys are empty. On
 * opening, the dialog is filled from text saved across recreation, else from the preferences, and
 * OK is enabled only when the trimmed text is non-empty. On OK the name is saved after
 * removeForbiddenChars.
 */
package com.misatix.android.lovenotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class XMPPEnterNamePref extends DialogPreference 
{
	private EditText mEnterNameEditText;
	private String mEnteredName = "";
	
   public XMPPEnterNamePref(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setDialogTitle(R.string.enterName);
      setDialogLayoutResource(R.layout.enter_name_pref);
   }
   
   @Override
   public CharSequence getSummary()
   {
       // Prefers "MyXmppName" and falls back to "MyName". When both are empty, the prompt string
       // is returned.
       String s = XMPPTransfer.getSharedPreferencesString("MyXmppName");
       if (s.equals(""))
       {
           s = XMPPTransfer.getSharedPreferencesString("MyName");
       }
       if (!s.equals(""))
       {
           return s;
       }
       return App.getContext().getResources().getString(R.string.enterNameSummary);
   }

   @Override
   protected void showDialog(Bundle state)
   {
	  // super creates the dialog and runs onBindDialogView, so the edit field and buttons exist
	  // only after this call.
	  super.showDialog(state);
      // Text restored from instance state wins once and is then cleared, so the next opening reads
      // the preferences again. After filling, OK is enabled only if the trimmed text is non-empty.
      if (!mEnteredName.equals(""))
      {
    	  mEnterNameEditText.setText(mEnteredName);
    	  mEnteredName = "";
      }
      else
      {
	      String s = XMPPTransfer.getSharedPreferencesString("MyXmppName");
	      if (!s.equals(""))
	      {
	    	  mEnterNameEditText.setText(s);
	      }
	      else
	      {
	          s = XMPPTransfer.getSharedPreferencesString("MyName");
	          if (!s.equals(""))
	          {
	        	  mEnterNameEditText.setText(s);
	          }
	      }
      }
      ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(mEnterNameEditText.getText().toString().trim().length() > 0);
   }

   @Override
   protected void onBindDialogView(View v)
   {
      super.onBindDialogView(v);
      TextView t = (TextView)v.findViewById(R.id.tv_enterName);
      t.setText(R.string.pleaseEnterName);
      mEnterNameEditText = (EditText) v.findViewById(R.id.et_enterName);
      // Keeps OK in step with the input: "  " trims to length 0 and disables it.
      mEnterNameEditText.addTextChangedListener(new TextWatcher() 
      {
		@Override
		public void afterTextChanged(Editable s)
		{
			((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
		}
      });
   }
  
   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
       super.onDialogClosed(positiveResult);
       if (positiveResult)
       {
		  // Only a positive close saves; cancelling leaves the stored name unchanged.
		  XMPPTransfer.putSharedPreferencesString("MyXmppName", XMPPTransfer.removeForbiddenChars(mEnterNameEditText.getText().toString()));
       }
   }

   @Override
   public Parcelable onSaveInstanceState()
   {
	   Bundle bundle = new Bundle();
	   bundle.putParcelable("instanceState", super.onSaveInstanceState());
	   String s = XMPPTransfer.getSharedPreferencesString("MyXmppName");
	   // The typed text is saved only when it differs from the stored name. Otherwise "" is saved,
	   // and showDialog falls back to the preferences.
	   if (mEnterNameEditText != null && !mEnterNameEditText.getText().toString().equals(s))
	   {
		   bundle.putString("enteredName", mEnterNameEditText.getText().toString());
	   }
	   else
	   {
		   bundle.putString("enteredName", "");
	   }
	      
	   return bundle;
   }
   
   @Override
   public void onRestoreInstanceState(Parcelable state)
   {
	   // Anything that is not a Bundle produced by onSaveInstanceState goes straight to the
	   // superclass.
	   if (state == null || !(state instanceof Bundle) || ((Bundle)state) == null)
	   {
		   super.onRestoreInstanceState(state);
		   return;
	   }
	   Bundle bundle = (Bundle)state;
	   // Picked up by the next showDialog, which prefers it over the stored name.
	   mEnteredName = bundle.getString("enteredName");
	   super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
   }
}
