package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

/**
 * Gives background code a way to reach the UI. Toasts are posted to the main looper, while alerts
 * and password prompts start this activity with extras; MSG_TYPE picks the branch in onCreate and
 * ALERT_MSG carries the text. AskForEncPW blocks its calling thread until a button in the dialog
 * shown by ShowEncPWDialog clears mEncPWDialogOpen, then returns the entered text, which is empty
 * on cancel. The static fields are the state shared between the waiting thread and the activity
 * instance.
 */
public class XMPPAlertActivity extends Activity
{
	public static void ShowToast(final String msg)
	{
		// Network-failure toasts are dropped while the app is not in the foreground; every other
		// message is shown regardless.
		if ((! isForeground()) &&  (msg.equals(App.getContext().getResources().getString(R.string.no_network)) || msg.equals(App.getContext().getResources().getString(R.string.network_problem_retry))))
		{
			return;
		}
		// Posting to the main looper lets this be called from any thread.
		Handler mH=new Handler(App.getContext().getMainLooper());
    	mH.post(new Runnable()
	    {
	        @Override
	        public void run()
	        {
    			Toast toast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
    			toast.show();
	        }
	    });
	}

	public static void ShowAlert(String msg)
	{
		Intent intent = new Intent(App.getContext(), XMPPAlertActivity.class);
		// A message starting with the verification-code string also clears the existing task, so
		// the alert replaces the task's other activities.
		if (msg.startsWith(App.getContext().getString(R.string.verificationCode)))
		{
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
        // The flag is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ALERT_MSG", msg);
        intent.putExtra("MSG_TYPE", "ALERT");
        intent.putExtra("OPEN_SETTINGS", false);
        intent.putExtra("DEFAULTPHONENUMBER", "");
        App.getContext().startActivity(intent);
	}

	public static void ShowAlertAndOpenPhoneNumberSettings(String msg)
	{
		Intent intent = new Intent(App.getContext(), XMPPAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ALERT_MSG", msg);
        intent.putExtra("MSG_TYPE", "ALERT");
        intent.putExtra("OPEN_SETTINGS", true);
        intent.putExtra("DEFAULTPHONENUMBER", "");
        App.getContext().startActivity(intent);
	}

	
	/**
	 * Must be called off the main thread. The dialog is created on the main thread in onCreate, so
	 * blocking that thread here would keep the flag set forever.
	 */
	static public String AskForEncPW(boolean showWrongPasswordRetry, String contactName)
	{
		Intent intent = new Intent(App.getContext(), XMPPAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SHOWWRONGPASSWORDRETRY", showWrongPasswordRetry);
        intent.putExtra("MSG_TYPE", "ASKFORENCPW");
        intent.putExtra("ALERT_MSG", contactName);
    	// Reset before the launch so a previous password is never returned. The flag is raised
    	// before startActivity so the wait loop cannot see it false too early.
    	mEncPW = "";
    	mEncPWDialogOpen = true;
        App.getContext().startActivity(intent);
        
        // wait for dialog
        while (mEncPWDialogOpen)
        {
			try
			{
				// Polls once a second; an interrupt is only printed and the wait goes on.
				Thread.sleep(1000);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
        }
        return mEncPW;
	}
	
	private static AlertDialog	encPWAlert;
	private static String 	mEncPW = "";
	/**
	 * Volatile because the UI thread clears it while another thread polls it.
	 */
	private static volatile boolean 	mEncPWDialogOpen = false;
	/**
	 * Keeps the typed text so a recreated dialog is refilled with it. Either button clears it.
	 */
	private static String   encPWFromUser;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String msg = intent.getStringExtra("ALERT_MSG");
		String msgType = intent.getStringExtra("MSG_TYPE");
		final boolean openPhoneNumberSettings = intent.getBooleanExtra("OPEN_SETTINGS", false);
		final String defaultPhonenumber = intent.getStringExtra("DEFAULTPHONENUMBER");
		// Without a message type nothing is shown.
		if (msgType == null || msgType.equals(""))
		{
			return;
		}
		if (msgType.equals("ALERT"))
		{
			if (msg == null || msg.equals(""))
			{
				return;
			}
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle(R.string.app_name);
		    alert.setIcon(R.drawable.love_note_icon);
		    alert.setMessage(msg);
		    alert.setCancelable(false);
		    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	// OK either opens phone number entry or, when a non-empty default number was
		        	// passed, stores it. ShowAlert always passes an empty number, so neither step
		        	// runs for it.
		        	if (openPhoneNumberSettings)
		        	{
		        		XMPPPhonenumber.EnterPhonenumber(false);
		        	}
		        	else if (!defaultPhonenumber.equals(""))
		        	{
		        		App.XMPPGlobals.setDefaultPhonenumber(defaultPhonenumber);
		        	}
		            finish();
		        }
		    });
		    AlertDialog alertToShow = alert.create();
	        alertToShow.show();
		}
		else if (msgType.equals("TOAST"))
		{
			if (msg == null || msg.equals(""))
			{
				return;
			}
			final Toast toast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
			toast.show();
			// Shows the toast again on each tick, about once a second for 3 seconds, and once more
			// at the end before the activity finishes.
			new CountDownTimer(3000, 1000)
			{ 
			    @Override
			    public void onTick(long millisUntilFinished)
			    {
			    	toast.show();
			    }
			    @Override
			    public void onFinish()
			    {
	    			toast.show();
	    			finish();
			    }
			}.start();
		}
		else if (msgType.equals("ASKFORENCPW"))
		{
	    	ShowEncPWDialog(intent.getBooleanExtra("SHOWWRONGPASSWORDRETRY", false), msg);
		}
	}
	

	@SuppressWarnings("deprecation")
	public static boolean isForeground() 
    {
	  String PackageName = App.getContext().getPackageName();
	  
	  ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
	  // Fills in this process's importance. Only IMPORTANCE_FOREGROUND counts as foreground.
	  ActivityManager.getMyMemoryState(appProcessInfo);
      return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
	
    /**
     * The title is the contact name, and the message says either that the password was wrong or
     * that a note arrived. OK is enabled only for input of at least 6 characters.
     */
    public void ShowEncPWDialog(boolean showWrongPasswordRetry, String contactName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(contactName);
        builder.setIcon(R.drawable.love_note_icon);
        builder.setCancelable(false);
        if (showWrongPasswordRetry)
        {
        	builder.setMessage((App.getContext().getResources().getString(R.string.wrongPasswordRetry)));
        }
        else
        {
        	builder.setMessage((App.getContext().getResources().getString(R.string.note_received)));
        }
        final EditText input = new EditText(this);
        if (encPWFromUser != null)
        {
        	input.setText(encPWFromUser);
        }
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);
        builder.setPositiveButton(App.getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
        {
        	@Override
            public void onClick(DialogInterface dialog, int which)
            {
            	mEncPW = input.getText().toString();
            	encPWFromUser = null;
            	encPWAlert = null;
            	mEncPWDialogOpen = false;
                finish();
            }
        });
        builder.setNegativeButton(App.getContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	encPWFromUser = null;
            	encPWAlert = null;
            	mEncPW = "";
            	mEncPWDialogOpen = false;
                finish();
            }
        });
        encPWAlert = builder.create();
        // Buttons exist only once the dialog is shown, so the initial enabled state is set here; a
        // refilled text of 3 characters leaves OK disabled.
        encPWAlert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
        		encPWFromUser = input.getText().toString();
        		if (encPWFromUser.length() >= 6)
        		{
        			encPWAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        		}
        		else
        		{
        			encPWAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        		}
            }
        });
        input.addTextChangedListener(new TextWatcher() 
        {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
        		// Each edit is also saved to encPWFromUser so the text survives recreation, and
        		// the 6-character rule is applied again.
        		encPWFromUser = input.getText().toString();
        		if (encPWFromUser.length() >= 6)
        		{
        			encPWAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        		}
        		else
        		{
        			encPWAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        		}
			}
		});
        encPWAlert.show();
    }
}
