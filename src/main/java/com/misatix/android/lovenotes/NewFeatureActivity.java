/*
 * Runs the app's startup as a chain of stages. Each stage hands off to the next once its check
 * passes, or once a dialog, permission request or external activity returns. onCreate checks an
 * update deadline. continueStartup installs a crash logger, uploads an earlier crash log on a
 * background thread and asks for contacts permissions. continueStartup0 asks other apps for their
 * shared settings, and continueStartup1 shows the privacy and license agreement. continueStartup2
 * adds a launcher shortcut and asks for overlay permission, and continueStartup3 starts the
 * notification service, then shows the new-feature screen or leaves through startMain. mStage,
 * mStageToRestore and alert let onPause and onResume rebuild the current stage's dialog, while
 * mOpenRequests counts the replies onActivityResult must collect before startup continues.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class NewFeatureActivity extends Activity
{
	/**
	 * Stage reached so far. It is 1 while the agreement is pending, 3 once the overlay request or
	 * continueStartup3 is reached, and 99 after startMain.
	 */
	private int mStage = 0;
	/**
	 * Stage that onResume replays after onPause dismissed a dialog. Only 1 and 3 are acted on, and
	 * onResume resets it to 0 each time.
	 */
	private int mStageToRestore = 0;
	/**
	 * Set by onResume before it reshows the agreement dialog, so the next Back press on that
	 * dialog is absorbed instead of finishing the activity.
	 */
	private boolean mIgnoreNextKeyBack = false;
	/**
	 * Set when another app's reply for the enabled setting carries data. It is read in
	 * onActivityResult once the last reply is in.
	 */
	private boolean mEnabledByOther = false;
	/**
	 * Set when another app's reply for the started setting carries data. Like mEnabledByOther, it
	 * is reset at the start of each round of requests.
	 */
	private boolean mStartedByOther = false;
	/**
	 * Replies from requestMisaTixSharedPreferences still awaited. onActivityResult decrements it
	 * for every result with request code 3127, and acts only when it reaches 0.
	 */
	private int mOpenRequests = 0;
	/**
	 * True only after onOKButtonClick. It decides whether the disable-in-other-apps alert is shown
	 * when the last reply arrives.
	 */
	private boolean mSharedPrefsUserTriggered = false;

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("NewFeatureActivity", "onCreate()");

		// Sends a screen-view hit to the analytics tracker before any startup stage runs.
		Tracker tracker = App.getTracker(App.TrackerName.APP_TRACKER);
		tracker.setScreenName("NewFeature.OnCreate");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		long ts = System.currentTimeMillis() / 1000;
		// Days left until an update becomes mandatory.
		final long CDR = 1602950784L;
		// Converts seconds to whole days, truncating. For example, a deadline 302400 s away gives
		// 302400 / 86400 = 3.5, which becomes 3. Any time past the deadline gives 0.
		int daysToCDR = (ts > CDR) ? 0 : (int)((CDR - ts) / 24 / 60 / 60);
		// Within a week of the deadline, the update dialog is shown and startup waits for the
		// user's choice. Otherwise startup goes straight on.
		if(daysToCDR < 7)
		{
			// Copied into a final local so the dialog listeners below can read it.
			final int fDays = daysToCDR;
			AlertDialog.Builder builder = new AlertDialog.Builder(NewFeatureActivity.this);
			builder.setTitle(R.string.app_name)
				.setMessage(R.string.requestUpdate)
				.setOnKeyListener(new AlertDialog.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						// Back closes the activity only once the deadline has passed. Before that
						// it returns false and the dialog's default handling applies.
						if(keyCode == KeyEvent.KEYCODE_BACK && fDays <= 0)
						{
							finish();
							return true;
						}
						else
							return false;
					}
				})
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@SuppressLint("InlinedApi")					
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.misatix.android.lovenotes"));
						// FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12, so older versions
						// get just the other two flags.
						if(Build.VERSION.SDK_INT >= 12)
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						else
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// If no app handles the market scheme, startActivity throws and the same
						// listing is opened as a web page instead.
						try
						{
							startActivity(intent);
						}
						catch(Exception ex)
						{
							startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.misatix.android.lovenotes")));
						}
						// The activity finishes after the store opens, so startup does not
						// continue once the user chooses to update.
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Declining after the deadline closes the activity; declining before it
						// resumes startup with the original bundle.
						if(fDays <= 0)
							finish();
						else
							NewFeatureActivity.this.continueStartup(savedInstanceState);
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
			continueStartup(savedInstanceState);
	}

	/**
	 * Installs the crash logger, starts the crash-report upload, then checks contacts permissions.
	 * continueStartup0 runs either directly here or later from onRequestPermissionsResult.
	 */
	void continueStartup(final Bundle savedInstanceState)
	{
		long now = System.currentTimeMillis();
		// A missing log file reports lastModified 0, so the handler is installed. The flag stays
		// false only when the log was written under 30 s ago or the check throws.
		boolean installCrashHandler = false;
		try
		{
			// Skip the crash logger if a crash was logged within the last 30 seconds.
			installCrashHandler = (now > getFileStreamPath("crashlog.txt").lastModified() + 30000);
		}
		catch(Throwable t)
		{
		}
		if(installCrashHandler)
			Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler()
				{
					@Override
					public void uncaughtException(Thread thread, Throwable ex)
					{
						try
						{
							// The header uses the time captured when continueStartup ran, not the
							// time of the crash.
							String s = new Date(now).toString() + "\n";
							s = s + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE +
								"(" + Build.VERSION.SDK_INT + "), " + getString(R.string.app_name) + " 0.9.966(966)\n";
							// MODE_APPEND keeps earlier crashes in the file, and each entry ends
							// with a separator line.
							FileOutputStream fos = openFileOutput("crashlog.txt", MODE_APPEND);
							PrintStream ps = new PrintStream(fos, true);
							ps.write(s.getBytes());
							ex.printStackTrace(ps);
							ps.write("\n=================\n".getBytes());
							ps.close();
							fos.close();
							// The process exits only after the log is written. If writing throws,
							// the error is just logged and the process is not exited here.
							System.exit(0);
						}
						catch(Throwable t)
						{
							Log.d("NewFeatureActivity", "" + t);
						}
					}
				}
			);
		// Runs on its own thread named crash_report, so the network round trip does not hold up
		// the startup steps that follow.
		new Thread(
			new Runnable()
			{
				public void run()
				{
					try
					{
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewFeatureActivity.this);
						long lastCrashReportTime = prefs.getLong("lastCrashReportTime", 0);
						long currentTime = System.currentTimeMillis();
						// Uploads at most once per 20 minutes (20 * 60 * 1000 = 1,200,000 ms).
						// With no stored time the default 0 lets the first upload through.
						if(currentTime >= lastCrashReportTime + 20 * 60 * 1000)
						{
							// Send the crash log to the server and delete it.
							FileInputStream fis = openFileInput("crashlog.txt");
							// Reads the whole log into memory in 1 KB chunks. If no log exists,
							// openFileInput throws and the catch below ends the thread quietly.
							BufferedInputStream bis = new BufferedInputStream(fis);
							byte[] buf = new byte[1024];
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							for(;;)
							{
								int numBytes = bis.read(buf);
								if(numBytes == -1)
									break;
								baos.write(buf, 0, numBytes);
							}
							bis.close();
							final String text = baos.toString("UTF-8");
							String httpUserName = "YOUR_USERNAME";
							String httpUserPassword = "YOUR_PASSWORD";
							String httpUserInfo = httpUserName + ":" + httpUserPassword;
							final URL url = new URL("https://crashreports.example/xmpp/crash_report.php");
							HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
							urlConnection.setAllowUserInteraction(false);
							urlConnection.setInstanceFollowRedirects(true);
							urlConnection.setDoInput(true);
							urlConnection.setDoOutput(true);
							urlConnection.setUseCaches(false);
							urlConnection.setRequestMethod("POST");
							urlConnection.setRequestProperty("Connection", "Keep-Alive");
							urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							// Builds the Basic authorization value. trim removes the line break
							// that Base64.DEFAULT appends, which would otherwise end up inside the
							// header.
							String httpUserInfoBase64 = "Basic " + Base64.encodeToString(httpUserInfo.getBytes(), Base64.DEFAULT).trim();
							urlConnection.setRequestProperty("Authorization", httpUserInfoBase64);
							DataOutputStream str = new DataOutputStream(urlConnection.getOutputStream());
							// The log text is sent as the raw request body.
							str.write(text.getBytes());
							str.close();
							// Read and discard the response.
							DataInputStream stream = new DataInputStream(urlConnection.getInputStream());
							String buffer = "";
							while((buffer = stream.readLine()) != null)
							{
							}
							stream.close();
							// The timestamp is saved and the file deleted only after the response
							// was read. Any earlier exception leaves the log in place for a later
							// attempt.
							prefs.edit().putLong("lastCrashReportTime", currentTime).apply();
							deleteFile("crashlog.txt");
						}
					}
					catch(Exception ex)
					{
						// Every failure, including a missing log file, is ignored.
						ex = null;
					}
				}
			}, "crash_report"
		).start();
		String permission;
		permission = Build.VERSION.SDK_INT < 23 ? "android.permission.READ_CONTACTS"
			: "android.permission.WRITE_CONTACTS";
		// From API 25 both contacts permissions are checked. SDK_INT is then at least 23, so
		// permission always holds WRITE_CONTACTS in this branch.
		if(Build.VERSION.SDK_INT >= 25)
		{
			// Request code 15158912 is matched in onRequestPermissionsResult, which continues
			// startup whatever the user granted.
			if(
				(checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) ||
				(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			)
				requestPermissions(
					new String[]{"android.permission.READ_CONTACTS", permission}, 
					15158912);
			else
				continueStartup0(savedInstanceState);
		}
		else if(Build.VERSION.SDK_INT >= 23)
		{
			// API 23 and 24 check only READ_CONTACTS. Below API 23 no runtime request is made.
			if(checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 15158912); 
			else
				continueStartup0(savedInstanceState);
		}
		else
			continueStartup0(savedInstanceState);
	}

	/**
	 * Copies system contacts into the XMPP contacts store, then asks other apps for their shared
	 * settings. If nothing is requested it moves straight to continueStartup1; otherwise
	 * onActivityResult continues once every reply has arrived.
	 */
	void continueStartup0(final Bundle savedInstanceState)
	{
		// The observer is created once and kept in a global, so later startups reuse it.
		if(App.XMPPGlobals.mXMPPContactsObserver == null)
			App.XMPPGlobals.mXMPPContactsObserver = new XMPPContactsObserver();
		XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(false);
		// Clears the flags so replies from an earlier round do not carry over.
		mEnabledByOther = mStartedByOther = false;
		mSharedPrefsUserTriggered = false;
		int numOpenRequests = 0;
		String xmppPhoneNr = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
		String xmppPhoneNrPW = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW");
		int numOpenRequests1 = ((xmppPhoneNr == null) || (xmppPhoneNr.length() == 0)) ? 1 : 0;
		int numOpenRequests2 = ((xmppPhoneNrPW == null) || (xmppPhoneNrPW.length() == 0)) ? 1 : 0;
		// Adds 2 for the enabled and started settings, plus 1 each for a missing phone number and
		// a missing password. For example, a stored number with an empty password gives 2 + 0 + 1
		// = 3.
		numOpenRequests += 2 + numOpenRequests1 + numOpenRequests2;
		// The int returned for the first request scales the count. A result of 0 means no replies
		// are awaited; a result of 1 with the example above means three.
		int numUserDroppings = (XMPPTransfer.requestMisaTixSharedPreferences(NewFeatureActivity.this, "NOSAPPSXMPPEnabled", false)) * numOpenRequests;
		mOpenRequests = numUserDroppings;
		if(mOpenRequests == 0)
		{
			// With no replies awaited, this app communicates directly and moves on to the
			// agreement stage.
			App.mUseDirectCommunication = true;
			continueStartup1(savedInstanceState);
		}
		else
		{
			// The remaining requests match the counted ones: the started setting always, and the
			// phone number and password only when missing here.
			XMPPTransfer.requestMisaTixSharedPreferences(NewFeatureActivity.this, "NOSAPPSXMPPStarted", false);
			if(numOpenRequests1 > 0)
				XMPPTransfer.requestMisaTixSharedPreferences(NewFeatureActivity.this, "NOSAPPSXMPPPhonenumber", false);
			if(numOpenRequests2 > 0)
				XMPPTransfer.requestMisaTixSharedPreferences(NewFeatureActivity.this, "NOSAPPSXMPPFakenumPW", false);
		}
	}

	/**
	 * Shows the combined privacy and license text until the user has agreed at or after both
	 * currentLicenseDate and currentPolicyDate. Stage 1 lets onResume show it again after a pause.
	 */
	void continueStartup1(final Bundle savedInstanceState)
	{
		mStage = 1;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewFeatureActivity.this);
		long currentLicenseDate = prefs.getLong("currentLicenseDate", 0);
		// On first run a fixed license date is stored, so later comparisons have a baseline.
		if(currentLicenseDate == 0)
		{
			currentLicenseDate = 1587139583L;
			prefs.edit().putLong("currentLicenseDate", currentLicenseDate).apply();
		}
		boolean userAllowedSendingContacts = prefs.getBoolean("userAllowedSendingContacts", false);
		long agreementTime = prefs.getLong("agreementTime", 0);

		// Save agreement time.
		if(userAllowedSendingContacts && (agreementTime == 0))
		{
			// Accepted before the agreement time was recorded.
			agreementTime = currentLicenseDate;
			prefs.edit().putLong("agreementTime", agreementTime).apply();
		}
		long currentPolicyDate = prefs.getLong("currentPolicyDate", 0);
		// The dialog is skipped only for a nonzero agreement time that is not older than either
		// date. An absent currentPolicyDate counts as 0.
		if(agreementTime > 0 && agreementTime >= currentLicenseDate && agreementTime >= currentPolicyDate) 
			continueStartup2(savedInstanceState);
		else
		{
			// Manually build path to file based on language.
			Locale curLocale = getResources().getConfiguration().locale;
            String lang = null;
			// toLanguageTag needs API 21 and gives tags such as "en-US". Older versions use only
			// the language, such as "en", so the file suffix differs.
			if(Build.VERSION.SDK_INT >= 21)
				lang = curLocale.toLanguageTag();
			else
				lang = curLocale.getLanguage();
			String html = "";
			try
			{
				int numBytes;
				byte[] buf = new byte[8192];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = null;
				// Privacy
				String fileNameIn = getFilesDir().getAbsolutePath() + "/privacy.html." + lang;
				// A localized copy in the app's files directory takes precedence over the bundled
				// raw resource.
				File fileIn = new File(fileNameIn);
				if(fileIn.exists())
					is = new BufferedInputStream(new FileInputStream(fileIn));
				else
					is = getResources().openRawResource(R.raw.privacy);
				for(;;)
				{
					// The privacy text is read first into the shared buffer, and the license is
					// then appended to it.
					numBytes = is.read(buf);
					if(numBytes == -1)
						break;
					baos.write(buf, 0, numBytes);
				}
				is = null;
				// License
				fileNameIn = getFilesDir().getAbsolutePath() + "/license.html." + lang;
				// The license lookup follows the same rule as the privacy file, so either part can
				// be localized on its own.
				fileIn = new File(fileNameIn);
				if(fileIn.exists())
					is = new BufferedInputStream(new FileInputStream(fileIn));
				else
					is = getResources().openRawResource(R.raw.license);
				for(;;)
				{
					numBytes = is.read(buf);
					if(numBytes == -1)
						break;
					baos.write(buf, 0, numBytes);
				}
				html = baos.toString("UTF-8");
				// Removes the closing and opening tags where the two documents meet, for both the
				// plain and the rtl variant, so they render as one body.
				html = html.replace("</body></html><html><body>", "");
				html = html.replace("</body></html><html dir=\"rtl\"><body>", "");
			}
			catch(Exception txtEx)
			{
				// If reading fails, the dialog shows empty text but still asks for a decision.
				html = "";
			}

			// The dialog is not cancelable, so Back reaches only the key listener below.
			final AlertDialog.Builder builder = new AlertDialog.Builder(NewFeatureActivity.this)
				.setTitle(R.string.app_name)				
				.setMessage(Html.fromHtml(html))
				.setCancelable(false)
				.setOnKeyListener(new AlertDialog.OnKeyListener()
				{
					@Override
					public boolean onKey(final DialogInterface alert, int keyCode, final KeyEvent event)
					{
						boolean ret = false;
						if(keyCode == KeyEvent.KEYCODE_BACK)
						{
							// After onResume reshows the dialog, the first Back is absorbed. Later
							// presses finish the activity. Returning true keeps the dialog from
							// handling the key itself.
							if(mIgnoreNextKeyBack)
								mIgnoreNextKeyBack = false;
							else
								finish();
							ret = true;
						}
						return ret;
					}
				});
			builder.setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener()
			{
		       // Refusing replaces the agreement with a notice whose OK finishes the activity. The
		       // notice is stored in alert so onPause and onSaveInstanceState can dismiss it.
		       public void onClick(final DialogInterface dialog, int id)
		       {
		    	   alert.dismiss();
		   			final AlertDialog.Builder builder2 = new AlertDialog.Builder(NewFeatureActivity.this)
		   				.setMessage(Html.fromHtml(getString(R.string.privacyDisclaimer2)))
		   				.setCancelable(false)
		   				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
		   				{
		   					@Override
		   					public void onClick(DialogInterface dialog, int which)
		   					{
		   						finish();
		   					}
		   				});
		   			runOnUiThread(new Runnable()
		   			{
		   				@Override
		   				public void run()
		   				{
		   					AlertDialog alert2 = builder2.create();
		   					alert = alert2;
		   					alert.show();
		   				}
		   			});
		       }
			});
			builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener()
			{
		       public void onClick(DialogInterface dialog, int which)
		       {
					// Only the consent flag is stored here. agreementTime is left unchanged, so a
					// zero value is set to currentLicenseDate on the next run of continueStartup1.
					prefs.edit().putBoolean("userAllowedSendingContacts", true).apply();
					long longLicenseVersionDate = prefs.getLong("currentLicenseDate", 0);
					long longCurrentPolicyDate = prefs.getLong("currentPolicyDate", 0);
					int cmpPolicyDate = (longCurrentPolicyDate < longLicenseVersionDate) ? -1 :
						((longCurrentPolicyDate == longLicenseVersionDate) ? 0 : 1);
					long agreementTime = prefs.getLong("agreementTime", 0);
					alert.dismiss();
					continueStartup2(savedInstanceState);
		       }
			});
			// When this is called on the UI thread, runOnUiThread runs the task at once, so the
			// 999 ms sleep holds that thread before the dialog appears.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(999);
					}
					catch(InterruptedException ex)
					{
						ex = null;
					}
					try
					{
						AlertDialog alert2 = builder.create();
						alert = alert2;
						// Links inside the HTML become clickable only through LinkMovementMethod,
						// and the message view can be found only after show() has built it.
						alert.show();
						((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
					}
					catch(Exception ex)
					{
						ex = null;
					}
				}
			});
		}	
	}

	/**
	 * Requests a home-screen shortcut once, then on API 23 and above asks for overlay permission
	 * if it is missing. continueStartup3 follows either directly or from onActivityResult.
	 */
	void continueStartup2(Bundle savedInstanceState)
	{
		final String KEY_SHORTCUT_CREATED = "shortcut2Created";
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewFeatureActivity.this);
		{
			boolean shortcutCreated = prefs.getBoolean(KEY_SHORTCUT_CREATED, false);
			if(!shortcutCreated)
			try
			{
				// Uses the launcher's shortcut broadcast. The "duplicate" extra set to false asks
				// the launcher not to add a second copy.
				String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
				Intent intent = new Intent(getApplicationContext(), NewFeatureActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setPackage(getPackageName());
				Intent installIntent = new Intent();
				installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
				installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(getApplicationContext(),
						R.drawable.lnotestack));
				installIntent.putExtra("duplicate", false);
				installIntent.setAction(ACTION_INSTALL_SHORTCUT);
				getApplicationContext().sendBroadcast(installIntent);
				// Remember it, otherwise a shortcut is created on every start.
				prefs.edit().putBoolean(KEY_SHORTCUT_CREATED, true).apply();
			}
			catch(Exception e)
			{
				// The flag stays unset on failure, so the shortcut is attempted again on the next
				// start.
				Log.d("NewFeatureActivity", "onCreate(): " + e);
			}
		}
		// Ask for permission to draw over other apps.
		if((Build.VERSION.SDK_INT >= 23) && (!Settings.canDrawOverlays(NewFeatureActivity.this)))
		{
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.setData(Uri.parse("package:" + getPackageName()));
			// Request code 12394861 is handled in onActivityResult, which calls continueStartup3
			// whatever the user chose on the settings screen.
			startActivityForResult(intent, 12394861);
			mStage = 3;
		}
		else
			continueStartup3(savedInstanceState);
	}

	/**
	 * Asks the notification service to re-register its receivers, then decides between the
	 * new-feature screen and startMain.
	 */
	void continueStartup3(Bundle savedInstanceState)
	{
		mStage = 3;
		try
		{
			Intent serviceIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null,
				NewFeatureActivity.this, NotificationService.class);
			serviceIntent.putExtra("EXTRA_REREGISTER_RECEIVERS", true);
			// A failure to start the service is ignored, and startup continues.
			startService(serviceIntent);
		}
		catch(Exception ex)
		{
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewFeatureActivity.this);
		int lastPromoVersion = prefs.getInt("lastPromoVersion", 0);
		// Without consent nothing more happens here, and no content view is set.
		if(!prefs.getBoolean("userAllowedSendingContacts", false))
			return;
		int versionNumber = 0;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
			versionNumber = pInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		// Skips the screen when this version was already shown and no dialog was saved as showing;
		// a null bundle counts as not shown. For example, lastPromoVersion 966, versionCode 966
		// and a null bundle lead to startMain.
		if((lastPromoVersion >= versionNumber) && ((savedInstanceState == null) || !savedInstanceState.getBoolean("alertShown", true)))
			startMain();
		else
		{
			// Storing the version means the screen appears once per version code. Its button leads
			// on to onOKButtonClick.
			prefs.edit().putInt("lastPromoVersion", versionNumber).apply();
			setContentView(R.layout.newfeature);
			long ts = System.currentTimeMillis() / 1000;
		}
	}

	/**
	 * Continues with continueStartup0 whatever the grant results were. A null bundle is passed
	 * because the original one is not kept.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int e75 = 15158912;
		if(requestCode == e75)
			continueStartup0(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("NewFeatureActivity", "onActivityResult(" + requestCode + ")");
		// Code 3127 carries replies to requestMisaTixSharedPreferences. Every reply counts down
		// mOpenRequests, whether or not it carries data.
		if(requestCode == 3127)
		{
			mOpenRequests--;
			if(resultCode == Activity.RESULT_OK)
			{
				if(data != null)
				{
					Uri uri = data.getData();
					InputStream is = null;
					try
					{
						is = App.getContext().getContentResolver().openInputStream(uri);
						byte[] buf = new byte[16384];
						// Reads at most one buffer of 16384 bytes. An empty or unopenable stream
						// leaves the flags and settings untouched.
						if((is != null) && (is.read(buf) > 0)) 
						{
							String xmppPhoneNr = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
							String xmppPhoneNrPW = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW");
							// A missing REQUESTED_FILE extra makes getStringExtra return null, so
							// equals throws and the outer catch drops the reply.
							if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPEnabled"))
								mEnabledByOther = true;
							else if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPStarted"))
								mStartedByOther = true;
							else if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPPhonenumber")
								&& ((xmppPhoneNr == null) || (xmppPhoneNr.length() == 0)))
							{
								// The first 16 bytes and the shared key string go to generateKey.
								// decodeBuffer then receives the whole buffer, header included.
								byte[] bufHdr = Arrays.copyOfRange(buf, 0, 16);
								byte[] key = XMPPTransfer.generateKey("YOUR_SHARED_KEY", bufHdr);
								byte[] bufStr = null;
								try
								{
									bufStr = XMPPTransfer.decodeBuffer(key, buf);
								}
								catch(Exception e)
								{
								}
								String value = "";
								try
								{
									if(bufStr != null)
									{
										for(byte b: bufStr)
											value += (char)b;
										if(!value.equals(""))
										{
											// Keeps only the text before the first '#'. For
											// example, "12345#x" becomes "12345", and text without
											// '#' is kept whole.
											int index = value.indexOf('#');
											if(index != -1)
												value = value.substring(0, index);
										}
									}
									// In this branch REQUESTED_FILE is the phone-number request,
									// so the value is stored as XmppPhoneNr.
									if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPPhonenumber"))
										XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", value);
									else if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPFakenumPW")) 
										XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", value);
								}
								catch(Exception e)
								{
								}
							}
							else if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPFakenumPW")
								&& ((xmppPhoneNrPW == null) || (xmppPhoneNrPW.length() == 0)))
							{
								// Decodes the password reply the same way as the phone number, and
								// stores it only when no password is held here.
								byte[] bufHdr = Arrays.copyOfRange(buf, 0, 16);
								byte[] key = XMPPTransfer.generateKey("YOUR_SHARED_KEY", bufHdr);
								byte[] bufStr = null;
								try
								{
									bufStr = XMPPTransfer.decodeBuffer(key, buf);
								}
								catch(Exception e)
								{
								}
								String value = "";
								try
								{
									if(bufStr != null)
									{
										for(byte b: bufStr)
											value += (char)b;
										if(!value.equals(""))
										{
											int index = value.indexOf('#');
											if(index != -1)
												value = value.substring(0, index);
										}
									}
									if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPPhonenumber"))
										XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", value);
									else if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPFakenumPW")) 
										XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", value);
								}
								catch(Exception e)
								{
								}
							}
						}
					}
					catch(Exception e)
					{
					}
					finally
					{
						if(is != null)
						{
							try
							{
								is.close();
							}
							catch(IOException e)
							{
							}
						}
					}
				}
			}
			// After the last reply: if another app is installed and reported enabled or started,
			// direct communication is turned off. Otherwise this app clears the disabled marker
			// and takes over.
			if(mOpenRequests == 0)
			{
				if(XMPPTransfer.otherNOSNotesAppIsInstalled() && (mEnabledByOther || mStartedByOther))
				{
					App.mUseDirectCommunication = false;
					if(mSharedPrefsUserTriggered)
						XMPPAlertActivity.ShowAlert(getString(R.string.disableXMPPinOtherApps));
				}
				else
				{
					XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
					App.mUseDirectCommunication = true;
					boolean startXmpp = false;
					// XMPP is started when a phone number exists but no connection is up, or when
					// the phone-number send timestamp is old.
					if(!XMPPPhonenumber.ReadPhonenumber().isEmpty() &&
						!App.XMPPGlobals.xmppIsConnected())
						startXmpp = true;
					if(XMPPTransfer.phonenumbersSentTimestampIsOld())
						startXmpp = true;
					if(startXmpp)
					{
						Log.d("NewFeatureActivity", "onCreate(): XMPPTransfer.SyncContactsAndStartXmpp");
						XMPPTransfer.writeToLogFile("NewFeatureActivity onCreate() -> SyncContactsAndStartXmpp\n");
						boolean showConnecting = false;
						XMPPTransfer.SyncContactsAndStartXmpp(showConnecting);
					}
				}
				// Either way, startup then moves on to the agreement stage.
				continueStartup1(null);
			}
		}
		else if(requestCode == 12394861)
		{
			final Bundle bundle = null;
			// Returning from the overlay settings screen continues startup whether or not
			// permission was granted.
			continueStartup3(bundle);
		}
	}
	
	/**
	 * Finishes and opens the note manager on API levels above 8. On older versions it checks
	 * direct communication and other apps again before choosing a screen.
	 */
	private void startMain()
	{
		mStage = 99;
		finish();
		if(Build.VERSION.SDK_INT > 8)
			startActivity(new Intent(NewFeatureActivity.this, NoteManagerActivity.class));
		else
		{
			if(App.mUseDirectCommunication)
			{
				finish();
				startActivity(new Intent(NewFeatureActivity.this, ChatPickerActivity.class));
			}
			else
			{
				if(mOpenRequests == 0)
				{
					mEnabledByOther = mStartedByOther = false;
					// Repeats the request round from continueStartup0, counting 2 replies per unit
					// returned.
					mOpenRequests = 2 * (XMPPTransfer.requestMisaTixSharedPreferences(NewFeatureActivity.this, "NOSAPPSXMPPEnabled", false));
					XMPPTransfer.requestMisaTixSharedPreferences(NewFeatureActivity.this, "NOSAPPSXMPPStarted", false);
					if(mOpenRequests == 0)
					{
						finish();
						startActivity(new Intent(NewFeatureActivity.this, ChatPickerActivity.class));
						return;
					}
				}
				// Tells the user to disable the feature in the other apps. Both OK and dismissing
				// the dialog finish the activity.
				new AlertDialog.Builder(NewFeatureActivity.this)
					.setMessage(getString(R.string.disableXMPPinOtherApps))
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							finish();
						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					})
					.create().show();
			}
		}
	}

	/**
	 * Dismisses any dialog held in alert and remembers the stage, so onResume can rebuild it. With
	 * no dialog, nothing is remembered.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			if(alert != null)
			{
				alert.dismiss();
				alert = null;
				mStageToRestore = mStage;
			}
		}
		catch(Exception ex)
		{
			ex = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Bundle bundle = null;
		// Stage 1 reruns the agreement check, which moves on by itself if consent was recorded in
		// the meantime.
		if(mStageToRestore == 1)
		{
			mIgnoreNextKeyBack = true;
			continueStartup1(bundle);
		}
		else if(mStageToRestore == 3)
			continueStartup3(bundle);
		mStageToRestore = 0;
	}

	/**
	 * Records that the user led to startMain before leaving the screen, so the
	 * disable-in-other-apps alert can be shown later.
	 */
	public void onOKButtonClick(View view)
	{
		Log.d("NewFeatureActivity", "onOKButtonClick()");
		mSharedPrefsUserTriggered = true;
		startMain();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
    	switch(keyCode)
		{
			// Back leaves through startMain first, then the default handling runs.
			case KeyEvent.KEYCODE_BACK:
				startMain();
				ret = super.onKeyDown(keyCode, event);
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}
	
	/**
	 * Reuses the settings menu and removes the entries that do not apply on this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d("NewFeatureActivity", "onCreateOptionsMenu()");
		MenuInflater inflater = getMenuInflater();
		int i = menu.size();
		inflater.inflate(R.menu.settings, menu);
		menu.removeItem(R.id.menu_newNote);
		menu.removeItem(R.id.menu_1800flowers);
		menu.removeItem(R.id.menu_setWallPaper);
		menu.removeItem(R.id.menu_upload);
		menu.removeItem(R.id.menu_export);
		menu.removeItem(R.id.menu_import);
		menu.removeItem(R.id.menu_shareApp);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean connected = (ni != null && ni.isConnected()); 
		boolean roaming = connected && ni.isRoaming();
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int selectedItemId = item.getItemId();
		Log.d("NewFeatureActivity", "onOptionsItemSelected()");
		// Website and privacy policy both open WebViewerActivity, the latter with
		// EXTRA_SHOW_PRIVACY_POLICY set. Settings opens with request code 1903, which matches
		// neither branch of onActivityResult.
		if(selectedItemId == R.id.menu_nosapp_website)
		{
			Intent intent = new Intent(NewFeatureActivity.this, WebViewerActivity.class);
			NewFeatureActivity.this.startActivity(intent);
			return true;
		}
		else if(selectedItemId == R.id.menu_privacy_policy)
		{
			Intent intent = new Intent(NewFeatureActivity.this, WebViewerActivity.class);
			intent.putExtra("EXTRA_SHOW_PRIVACY_POLICY", true);
			NewFeatureActivity.this.startActivity(intent);
			return true;
		}
		else if(selectedItemId == R.id.menu_settings)
		{
			startActivityForResult(new Intent(NewFeatureActivity.this, SettingsActivity.class), 1903);
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saves whether a dialog exists. continueStartup3 reads this key and shows the new-feature
		// screen again after recreation instead of calling startMain.
		savedInstanceState.putBoolean("alertShown", alert != null);
		try
		{
			if((alert != null) && alert.isShowing())
			{
				alert.dismiss();
				alert = null;
			}
		}
		catch(Exception ex)
		{
			ex = null;
		}
	}

	/**
	 * Dialog shown by the agreement stage. It is replaced when the refusal notice appears, and
	 * cleared by onPause and onSaveInstanceState.
	 */
	AlertDialog alert;
}
