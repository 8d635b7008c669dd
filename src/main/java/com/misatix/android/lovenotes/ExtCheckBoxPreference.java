/*
 * Shows a confirmation dialog when a view is long-clicked and, if the user confirms, removes the
 * stored profile image. It deletes the local file named by the "ProfileImage" preference under the
 * "lovenotes" folder and clears that preference. It then asks the server to drop the image on a
 * separate thread, restores the default icon and unchecks this preference.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class ExtCheckBoxPreference extends CheckBoxPreference implements View.OnLongClickListener
{
	/**
	 * Kept from construction because the dialog builder needs a Context.
	 */
	Context mContext;
	
   	public ExtCheckBoxPreference(Context context, AttributeSet attrs)
   	{
   		super(context, attrs);
   		mContext = context;
   	}

   	@SuppressLint({ "NewApi", "NewApi" })
    @Override
   	public boolean onLongClick(View v) 
   	{
           AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

           alert.setTitle(R.string.delete);
           alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
           {
			@Override
			@SuppressLint({ "NewApi", "NewApi" })
			public void onClick(DialogInterface dialog, int whichButton) 
               {
				// The image path is this root plus the stored file name.
				String root = DataAdapter.getBestSdcard()+File.separator+"lovenotes";
				String profileName = XMPPTransfer.getSharedPreferencesString("ProfileImage");
				// With no stored name the file step is skipped, but the server removal and UI
				// reset below still run.
				if (profileName.length() > 0)
				{
					String imagePath = root+File.separator+profileName;
           			File file = new File(imagePath);
           			if (file.exists())
           			{
           				// For an existing file the preference is cleared only when it was really
           				// deleted, so a failed delete keeps the name for a later retry.
           				if (file.delete())
           					XMPPTransfer.putSharedPreferencesString("ProfileImage", "");
           			}
           			else
           				XMPPTransfer.putSharedPreferencesString("ProfileImage", "");
				}

				// remove the image from the server
				new Thread( new Runnable() 
				{
					// Runs on its own thread so the dialog callback returns without waiting for
					// the server call.
					@Override
					public void run()
					{
						XMPPTransfer.sendMyProfileImageToNOS(null);
					}
        		}).start();
				
				// setIcon on a Preference needs API level 11, so older devices keep their current
				// icon.
				if (Build.VERSION.SDK_INT >= 11) 
				{
					ExtCheckBoxPreference.this.setIcon(R.drawable.user_profile);
				}
				ExtCheckBoxPreference.this.setChecked(false);
            }
            
           	});

           // The negative button has no listener, so "no" only closes the dialog.
           alert.setNegativeButton(android.R.string.no, null);
           alert.create().show();
           
           // Returning true consumes the long click, so no normal click follows it.
           return true; 
	}
	
}
