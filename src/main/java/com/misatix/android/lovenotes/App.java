/*
 * Application subclass that prepares process-wide state at start-up and hosts static helpers used
 * across the app. onCreate sets the static context, installs a crash handler that writes a
 * stack-trace report, and loads saved phone numbers and XMPP identity into XMPPGlobals. It then
 * moves a set of preference values from the flag-false store to the flag-true store, starts a
 * background sender thread and renames a legacy profile image. XMPPGlobals keeps the XMPP
 * connection, identity, locks and in-memory send queues as static state, and its sender thread
 * keeps draining delayed notes and retrying queued messages while the connection is authenticated.
 * The other static helpers decode scaled bitmaps, cache analytics trackers and classify the
 * device's mobile country code.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Static members can be reached before onCreate runs, but every helper that goes through
 * getContext needs onCreate to have set mContext first.
 */
public class App extends Application {
    public static OWAnalytics owAnalytics = new OWAnalytics();

    // Global shared Random object.
    public static Random mRnd = new Random();

    /**
     * Name of the current activity, written by setCurrentActivity and read by getCurrentActivity;
     * it starts as an empty string.
     */
    private static String mActivity = "";

    public static Uri mCameraTempUri = null;

    /**
     * When false, the sender thread treats no XMPP connection as existing, so each of its rounds
     * only waits.
     */
    public static boolean mUseDirectCommunication = true;

    /**
     * Set to the Application instance in onCreate and null before that, so getContext,
     * getContactsDatabaseHelper and getTracker depend on onCreate having run.
     */
    private static Context mContext;
    /**
     * Created lazily by getContactsDatabaseHelper and then reused for the life of the process.
     */
    private static XMPPTransfer.XMPPContactsDatabaseHelper mXMPPContactsDatabaseHelper = null;
    private static boolean mChatViewActivityStarted = false;

    // Used in GoogleAnalytics.
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
    }
    /**
     * Holds one Tracker per enum value, each created on its first request in getTracker.
     */
    private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public static boolean SystemContactsInsertedInXMPPContactsDB = false;
    public static int mSystemContactThreadCount = 0;
    public static long mLastSystemContactFindStart = 0;
    public static long mLastExternSystemContactChange = 0;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void onCreate() {
        super.onCreate();
        // This must come first, because the preference, log and database helpers called below
        // reach the context through getContext.
        mContext = this;
        // The handler's constructor captures whatever handler was the default before this call, so
        // a crash is first written to a report and then handed on to that earlier handler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());

        // Load the AsyncTask class early.
        try {
            // Touches AsyncTask so its class is loaded here, on the main thread where onCreate
            // runs, before any background code uses it; any failure is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        XMPPTransfer.getSharedPreferencesString("firebaseToken");

        String strVersion = "";
        try {
            // If the package lookup fails, strVersion stays empty and the log line shows an empty
            // version.
            strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        XMPPTransfer.writeToLogFile("----- App: onCreate(): version=" + strVersion + "-----" + "\n");
        XMPPTransfer.writeToLogFile("android version: " + android.os.Build.VERSION.RELEASE
                + ", brand: " + android.os.Build.BRAND
                + ", manufacturer: " + android.os.Build.MANUFACTURER
                + ", model: " + android.os.Build.MODEL + "\n");

        SharedPreferences sharedPrefs = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
        // getStringSet exists only from API 11, so on older devices the sent-number set starts out
        // empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Set<String> temp = sharedPrefs.getStringSet("XMPPPhonenumbersSent", null);
            if (temp != null) {
                for (String value : temp) {
                    // Null and empty entries are skipped, so the in-memory set only receives real
                    // values.
                    if (value != null && !value.equals("")) {
                        XMPPGlobals.getPhonenumbersSent().add(value);
                    }
                }
            }
        }

        // Fills the five JIDs, the password and the userid from the flag-true store. None of those
        // keys is part of the migration below, so reading them before it still gives their final
        // values.
        XMPPGlobals.initMyXmppGlobals();

        // Move values stored with the flag false to the storage with the flag true
        // and clear the old entries.
        String myXmppName = XMPPTransfer.getSharedPreferencesString("MyXmppName", false);
        // Each block copies a value only when it is non-empty, true or non-zero, and then resets
        // the flag-false entry to "", false or 0. A later start therefore finds nothing to copy
        // and never overwrites the flag-true value. For example, MyName "abc" in the flag-false
        // store becomes "abc" under flag true and "" under flag false; on the next start the empty
        // string fails the length check.
        if (myXmppName != null && myXmppName.length() > 0) {
            XMPPTransfer.putSharedPreferencesString("MyXmppName", myXmppName, true);
            XMPPTransfer.putSharedPreferencesString("MyXmppName", "", false);
        }
        String myName = XMPPTransfer.getSharedPreferencesString("MyName", false);
        if (myName != null && myName.length() > 0) {
            XMPPTransfer.putSharedPreferencesString("MyName", myName, true);
            XMPPTransfer.putSharedPreferencesString("MyName", "", false);
        }
        String myEmail = XMPPTransfer.getSharedPreferencesString("MyEmail", false);
        if (myEmail != null && myEmail.length() > 0) {
            XMPPTransfer.putSharedPreferencesString("MyEmail", myEmail, true);
            XMPPTransfer.putSharedPreferencesString("MyEmail", "", false);
        }
        String xmppPhoneNrOld = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrOld", false);
        if (xmppPhoneNrOld != null && xmppPhoneNrOld.length() > 0) {
            XMPPTransfer.putSharedPreferencesString("XmppPhoneNrOld", xmppPhoneNrOld, true);
            XMPPTransfer.putSharedPreferencesString("XmppPhoneNrOld", "", false);
        }
        String SMSVerPhoneNr = XMPPTransfer.getSharedPreferencesString("SMSVerPhoneNr", false);
        if (SMSVerPhoneNr != null && SMSVerPhoneNr.length() > 0) {
            XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", SMSVerPhoneNr, true);
            XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", "", false);
        }
        String xmppPhoneNrPW = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW", false);
        if (xmppPhoneNrPW != null && xmppPhoneNrPW.length() > 0) {
            XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", xmppPhoneNrPW, true);
            XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", "", false);
        }
        String xmppAuthorizationPW = XMPPTransfer.getSharedPreferencesString("XmppAuthorizationPW", false);
        if (xmppAuthorizationPW != null && xmppAuthorizationPW.length() > 0) {
            XMPPTransfer.putSharedPreferencesString("XmppAuthorizationPW", xmppAuthorizationPW, true);
            XMPPTransfer.putSharedPreferencesString("XmppAuthorizationPW", "", false);
        }
        // Booleans move only when true; a stored false is left where it is and nothing is written
        // to the flag-true store.
        boolean xmppMyPhonenumberHasBeenSent = XMPPTransfer.getSharedPreferencesBoolean("XMPPMyPhonenumberHasBeenSent", false);
        if (xmppMyPhonenumberHasBeenSent) {
            XMPPTransfer.putSharedPreferencesBoolean("XMPPMyPhonenumberHasBeenSent", xmppMyPhonenumberHasBeenSent, true);
            XMPPTransfer.putSharedPreferencesBoolean("XMPPMyPhonenumberHasBeenSent", false, false);
        }
        boolean xmppMyEmptyPhonenumberHasBeenSent = XMPPTransfer.getSharedPreferencesBoolean("XMPPMyEmptyPhonenumberHasBeenSent", false);
        if (xmppMyEmptyPhonenumberHasBeenSent) {
            XMPPTransfer.putSharedPreferencesBoolean("XMPPMyEmptyPhonenumberHasBeenSent", xmppMyEmptyPhonenumberHasBeenSent, true);
            XMPPTransfer.putSharedPreferencesBoolean("XMPPMyEmptyPhonenumberHasBeenSent", false, false);
        }
        boolean autoInvited = XMPPTransfer.getSharedPreferencesBoolean("AutoInvited", false);
        if (autoInvited) {
            XMPPTransfer.putSharedPreferencesBoolean("AutoInvited", autoInvited, true);
            XMPPTransfer.putSharedPreferencesBoolean("AutoInvited", false, false);
        }
        boolean xmppPhoneEnterDlgShown = XMPPTransfer.getSharedPreferencesBoolean("XmppPhoneEnterDlgShown", false);
        if (xmppPhoneEnterDlgShown) {
            XMPPTransfer.putSharedPreferencesBoolean("XmppPhoneEnterDlgShown", xmppPhoneEnterDlgShown, true);
            XMPPTransfer.putSharedPreferencesBoolean("XmppPhoneEnterDlgShown", false, false);
        }
        // The counter moves only when non-zero, and 0 is written back to the flag-false store
        // afterwards.
        long numSaveButtonClick = XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick", false);
        if (numSaveButtonClick != 0) {
            XMPPTransfer.putSharedPreferencesLong("NumSaveButtonClick", numSaveButtonClick, true);
            XMPPTransfer.putSharedPreferencesLong("NumSaveButtonClick", 0, false);
        }

        // Starts the endless background sender thread. It reads preferences and the XMPPGlobals
        // queues, so it is started only after the identity and the migrated values are in place.
        XMPPGlobals.SendUnreceivedMessages();

        // Rename an existing me.jpg to a profile image name with a timestamp.
        String sdCard = DataAdapter.getBestSdcard();
        // A profile image named me.jpg in the lovenotes folder under the storage root from
        // getBestSdcard is renamed to me_<seconds>.jpg; for example, a clock of 5000 ms gives
        // me_5.jpg.
        String oldProfileImagePath = sdCard + File.separator + "lovenotes" + File.separator + "me.jpg";
        File file = new File(oldProfileImagePath);
        if (file.exists()) {
            long secs = System.currentTimeMillis() / 1000;
            String profileImage = "me_" + secs + ".jpg";
            String profileImagePath = sdCard + File.separator + "lovenotes" + File.separator + profileImage;
            File fileNewProfileImage = new File(profileImagePath);
            // The ProfileImage preference changes only when the rename succeeds. On failure me.jpg
            // stays in place and the rename is tried again on the next start.
            if (file.renameTo(fileNewProfileImage)) {
                XMPPTransfer.putSharedPreferencesString("ProfileImage", profileImage);
            }
        }
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Builds the helper with the application context on the first call and returns that same
     * instance afterwards; it needs onCreate to have set mContext.
     */
    public static XMPPTransfer.XMPPContactsDatabaseHelper getContactsDatabaseHelper() {
        XMPPTransfer.XMPPContactsDatabaseHelper databaseHelper = null;
        if (mXMPPContactsDatabaseHelper == null) {
            mXMPPContactsDatabaseHelper = new XMPPTransfer.XMPPContactsDatabaseHelper(mContext);
        }
        databaseHelper = mXMPPContactsDatabaseHelper;
        return databaseHelper;
    }

    public static boolean getChatViewActivityStarted() {
        return mChatViewActivityStarted;
    }

    /**
     * This is a plain static flag with no locking, so readers see whatever the last caller set.
     */
    public static void setChatViewActivityStarted(boolean started) {
        mChatViewActivityStarted = started;
    }

    public static long getRnd() {
        // nextInt(89999) yields 0 to 89998, so the result ranges from 10000 to 99998 and always
        // has five digits.
        return mRnd.nextInt(89999) + 10000;
    }
    public static void setCurrentActivity(String activity) {
        mActivity = activity;
    }
    public static String getCurrentActivity() {
        return mActivity;
    }

    /**
     * From API 11 on, AsyncTask.execute runs tasks one after another on a serial executor; passing
     * THREAD_POOL_EXECUTOR lets tasks started here run in parallel. Before API 11, execute already
     * used a pool.
     */
    @SuppressLint("NewApi")
    public static void startAsyncTask(AsyncTask<Void,Long,Boolean> asyncTask) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            asyncTask.execute();
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with a
     * power-of-two sample size. The method returns null when the file cannot be opened or its size
     * cannot be read.
     */
    public static Bitmap decodeFile(String filename, int preferredSize) {
        Bitmap b = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decodeStream allocates no pixels and only fills
        // outWidth and outHeight.
        opts.inJustDecodeBounds = true;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(filename);
            BitmapFactory.decodeStream(fi, null, opts);
        } catch (Throwable e) {
            Log.d("App", "decodeFile(): " + e);
        } finally {
            if (fi != null) {
                // close stream in all cases
                try {
                    fi.close();
                } catch (IOException ignored) {
                }
            }
        }

        // If the bounds pass failed, outWidth is not positive, the second decode is never
        // attempted and b stays null.
        if (opts.outWidth > 0) {
            // Largest power of two that keeps both sides at least preferredSize.
            int akku = 1;
            // Worked example for a 4000x3000 image with preferredSize 500: akku goes 1 to 2 (2000
            // and 1500 are at least 500), then 2 to 4 (1000 and 750). At akku 4, 4000/4/2 is 500
            // but 3000/4/2 is 375, so the loop stops and the bitmap is about 1000x750. Integer
            // division rounds each check down.
            while (opts.outWidth / akku / 2 >= preferredSize && opts.outHeight / akku / 2 >= preferredSize)
                akku = akku * 2;

            FileInputStream fii = null;
            try {
                // A fresh Options object clears inJustDecodeBounds so this pass returns pixels.
                // The file is reopened because the first stream was consumed and closed.
                opts = new BitmapFactory.Options();
                opts.inSampleSize = akku;
                fii = new FileInputStream(filename);
                b = BitmapFactory.decodeStream(fii, null, opts);
            } catch (Throwable e) {
                Log.d("App", "decodeFile()2: " + e);
            } finally {
                if (fii != null) {
                    // close stream in all cases
                    try {
                        fii.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return b;
    }

    /**
     * Each enum value gets its own Tracker, but both are built from the same R.xml.global_tracker
     * configuration with advertising-id collection turned on. Later calls return the cached
     * instance.
     */
    public static Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            Tracker tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, tracker);
        }

        return mTrackers.get(trackerId);
    }

    /**
     * Checks three sources in order: the resource configuration's mobile country code, then the
     * network (tower) operator, then the SIM operator. It stops at the first match. Codes 310 to
     * 316 return an empty string, 222 returns "it", 234 and 235 return "gb", and 262 returns "de".
     * Null means no source matched.
     */
    public static String eitherSimOrTowerIsInUSorUKorITorDE() {
        String countryCode = null;

        // Configuration.mcc is 0 when no country code is known, which matches none of the tested
        // values, so the telephony checks then decide.
        int tmpCountryCode = App.getContext().getResources().getConfiguration().mcc;
        if ((tmpCountryCode >= 310 && tmpCountryCode <= 316)) {
            countryCode = "";
        } else if (tmpCountryCode == 222) {
            countryCode = "it";
        } else if (tmpCountryCode == 234) {
            countryCode = "gb";
        } else if (tmpCountryCode == 235) {
            countryCode = "gb";
        } else if (tmpCountryCode == 262) {
            countryCode = "de";
        }

        TelephonyManager telMgr = (TelephonyManager)App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony lookups run only when the configuration value gave no match and the
        // service is available.
        if (countryCode == null && telMgr != null) {
            // Tower
            String networkOperatorTower = telMgr.getNetworkOperator();
            // Requires at least three characters and skips values starting with "nul", such as the
            // text "null". For example, "26201" is cut to "262" and yields "de".
            if (networkOperatorTower != null && networkOperatorTower.length() >= 3 && !networkOperatorTower.startsWith("nul")) {
                try {
                    // Use only the first three digits (mobile country code) of the networkOperator.
                    networkOperatorTower = networkOperatorTower.substring(0, 3);
                    int mccTower = Integer.parseInt(networkOperatorTower);
                    if ((mccTower >= 310 && mccTower <= 316)) {
                        countryCode = "";
                    } else if (mccTower == 222) {
                        countryCode = "it";
                    } else if (mccTower == 234) {
                        countryCode = "gb";
                    } else if (mccTower == 235) {
                        countryCode = "gb";
                    } else if (mccTower == 262) {
                        countryCode = "de";
                    }
                } catch (Exception e) {
                    // A non-numeric prefix makes parseInt throw; the result stays null, so the SIM
                    // check below still runs.
                    countryCode = null;
                }
            }

            // Sim
            String networkOperatorSim = telMgr.getSimOperator();
            // The SIM operator is consulted only when the tower gave no match.
            if (countryCode == null && networkOperatorSim != null && networkOperatorSim.length() >= 3 && !networkOperatorSim.startsWith("nul")) {
                try {
                    // Use only the first three digits (mobile country code) of the networkOperator.
                    networkOperatorSim = networkOperatorSim.substring(0, 3);
                    int mccSim = Integer.parseInt(networkOperatorSim);
                    if ((mccSim >= 310 && mccSim <= 316)) {
                        countryCode = "";
                    } else if (mccSim == 222) {
                        countryCode = "it";
                    } else if (mccSim == 234) {
                        countryCode = "gb";
                    } else if (mccSim == 235) {
                        countryCode = "gb";
                    } else if (mccSim == 262) {
                        countryCode = "de";
                    }
                } catch (Exception e) {
                    countryCode = null;
                }
            }
        }

        return countryCode;
    }

    /**
     * Uses the same three sources as the method above but only answers whether any of them is 310
     * to 316 or 302. The SIM check runs even after a tower match; it can only set true, so an
     * earlier true is kept.
     */
    public static boolean eitherSimOrTowerIsInUSorCanada() {
        boolean retVal = false;

        int tmpCountryCode = App.getContext().getResources().getConfiguration().mcc;
        if ((tmpCountryCode >= 310 && tmpCountryCode <= 316) ||
            tmpCountryCode == 302) {
            retVal = true;
        }

        TelephonyManager telMgr = (TelephonyManager)App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (!retVal && telMgr != null) {
            // Tower
            String networkOperatorTower = telMgr.getNetworkOperator();
            if (networkOperatorTower != null && networkOperatorTower.length() >= 3 && !networkOperatorTower.startsWith("nul")) {
                try {
                    // Use only the first three digits (mobile country code) of the networkOperator.
                    networkOperatorTower = networkOperatorTower.substring(0, 3);
                    int mccTower = Integer.parseInt(networkOperatorTower);
                    if ((mccTower >= 310 && mccTower <= 316) ||
                        mccTower == 302) {
                        retVal = true;
                    }
                } catch (Exception e) {
                    // retVal is already false in this branch, so a parse failure leaves the result
                    // unchanged.
                    retVal = false;
                }
            }

            // Sim
            String networkOperatorSim = telMgr.getSimOperator();
            if (networkOperatorSim != null && networkOperatorSim.length() >= 3 && !networkOperatorSim.startsWith("nul")) {
                try {
                    // Use only the first three digits (mobile country code) of the networkOperator.
                    networkOperatorSim = networkOperatorSim.substring(0, 3);
                    int mccSim = Integer.parseInt(networkOperatorSim);
                    if ((mccSim >= 310 && mccSim <= 316) ||
                        mccSim == 302) {
                        retVal = true;
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        return retVal;
    }

    /**
     * Static holder for XMPP session state, identity, locks and message queues shared between the
     * sender thread and code elsewhere. The setters for identity values also persist them through
     * XMPPTransfer.
     */
    public static class XMPPGlobals {
        private static String mPhonenumberForSettingsSummary = "";
        private static String mDefaultPhonenumber = "";
        private static String mDefaultPhonenumber2 = "";
        private static String mEnteredPrefix = "";
        private static String mLine1Number = "";
        private static String mMeProfileNumber = "";
        /**
         * Filled in onCreate from the XMPPPhonenumbersSent preference set. getPhonenumbersSent
         * hands this set out directly, so callers change it in place.
         */
        private static Set<String> mPhonenumbersSent = new HashSet<String>();
        /**
         * Holds five entries after resetMyJids; slot 0 is the primary JID returned by
         * getMyXmppJid.
         */
        private static String[] mMyXmppJids;
        private static String mMyXmppPW = "";
        private static String mMyXmppUserid = "";
        private static XMPPTCPConnection mXmppConnection = null;
        private static XMPPTCPConnectionConfiguration mXmppConnectionConfig = null;
        private static StanzaListener mStanzaListener = null;
        public static boolean mPhonenumberVerificationViaSMSIsRunning = false;
        /**
         * The lock objects are exposed through getters so code elsewhere can synchronize on the
         * same instance; they guard nothing by themselves.
         */
        private static Object mXmppThreadLock = new Object();
        /**
         * The sender thread holds this lock while it takes the list reference, updates a queued
         * message in the database, or removes one.
         */
        public static Object mXMPPMessagesToSendLock = new Object();
        /**
         * When set, queued messages are sent without waiting for a presence change and without
         * counting retries, and the 30-second idle wait ends early. The flag is cleared after each
         * full pass made while connected.
         */
        public static boolean sendUnsentMessagesNow = false;
        private static Object mWriteToLogFileLock = new Object();
        private static Object mNosltdLock = new Object();
        private static Object mSharedPrefsKeyLock = new Object();
        private static Object mSendPhonenumbersLock = new Object();

        /**
         * Queue of outgoing messages that the sender thread walks each round; an entry leaves only
         * after its tenth counted attempt.
         */
        public static List<XMPPTransfer.XMPPMessageToSend> mXMPPMessagesToSend = new ArrayList<XMPPTransfer.XMPPMessageToSend>();
        /**
         * Note ids that the sender thread takes from the head, one at a time, while the connection
         * is authenticated.
         */
        public static List<Long> mXMPPDelayedNotesToSend = new ArrayList<Long>();

        private static long mNoteToSend = 0;
        private static String mSendToUserid = "";
        private static AlertDialog mAskUserForAuthcodeDlg = null;

        static {
            // Runs when XMPPGlobals is first used, so mMyXmppJids is never null when
            // initMyXmppGlobals writes into it.
            resetMyJids();
        }
        public static void resetMyJids() {
            // Replaces the array with a new five-slot array of empty strings. Arrays obtained
            // earlier from getMyXmppJids keep their old contents.
            mMyXmppJids = new String[5];
            for (int i=0; i<mMyXmppJids.length;i++) {
                mMyXmppJids[i] = "";
            }
        }

        public static String getPhonenumberForSettingsSummary() {
            return mPhonenumberForSettingsSummary;
        }
        public static void setPhonenumberForSettingsSummary(String phonenumberForSettingsSummary) {
            mPhonenumberForSettingsSummary = phonenumberForSettingsSummary;
        }

        public static String getDefaultPhonenumber() {
            return mDefaultPhonenumber;
        }
        public static void setDefaultPhonenumber(String defaultPhonenumber) {
            mDefaultPhonenumber = defaultPhonenumber;
        }

        public static String getDefaultPhonenumber2() {
            return mDefaultPhonenumber2;
        }
        public static void setDefaultPhonenumber2(String defaultPhonenumber2) {
            mDefaultPhonenumber2 = defaultPhonenumber2;
        }

        public static String getEnteredPrefix() {
            return mEnteredPrefix;
        }
        public static void setEnteredPrefix(String enteredPrefix) {
            mEnteredPrefix = enteredPrefix;
        }

        public static String getLine1Number() {
            return mLine1Number;
        }
        public static void setLine1Number(String line1Number) {
            mLine1Number = line1Number;
        }

        public static String getMeProfileNumber() {
            return mMeProfileNumber;
        }
        public static void setMeProfileNumber(String meProfileNumber) {
            mMeProfileNumber = meProfileNumber;
        }

        public static long getNoteToSend() {
            return mNoteToSend;
        }
        public static void setNoteToSend(long id) {
            mNoteToSend = id;
        }

        public static String getSendToUserid() {
            return mSendToUserid;
        }
        public static void setSendToUserid(String userid) {
            mSendToUserid = userid;
        }

        public static Set<String> getPhonenumbersSent() {
            return mPhonenumbersSent;
        }

        public static Object getXMPPThreadLock() { return mXmppThreadLock; }

        public static Object getNosltdLock() { return mNosltdLock; }
        public static Object getWriteToLogFileLock() { return mWriteToLogFileLock; }
        public static Object getSharedPrefsKeyLock() { return mSharedPrefsKeyLock; }
        public static Object getSendPhonenumbersLock() { return mSendPhonenumbersLock; }

        public static XMPPTCPConnection getXMPPConnection() {
            return mXmppConnection;
        }
        public static void setXMPPConnection(XMPPTCPConnection xmppConnection) {
            mXmppConnection = xmppConnection;
        }

        public static boolean xmppIsConnected() {
            // False when no connection is set; a connection that is connected but not
            // authenticated also counts as not connected.
            boolean isConnected = mXmppConnection != null && mXmppConnection.isConnected() && mXmppConnection.isAuthenticated();
            return isConnected;
        }

        public static XMPPTCPConnectionConfiguration getXMPPConnectionConfiguration() {
            return mXmppConnectionConfig;
        }
        public static void setXMPPConnectionConfiguration(XMPPTCPConnectionConfiguration xmppConnectionConfig) {
            mXmppConnectionConfig = xmppConnectionConfig;
        }

        public static StanzaListener getXMPPStanzaListener() {
            return mStanzaListener;
        }
        public static void setXMPPStanzaListener(StanzaListener stanzaListener) {
            mStanzaListener = stanzaListener;
        }

        /**
         * Returns the live array, so writes to it change the stored JIDs without persisting them.
         */
        public static String[] getMyXmppJids() {
            return mMyXmppJids;
        }
        public static void setMyXmppJids(String[] myXmppJids) {
            // Persists the first five entries as MyXmppJid1 to MyXmppJid5 and then keeps the
            // caller's array itself, so the array must hold at least five entries.
            for (int i=0; i<5;i++) {
                XMPPTransfer.putSharedPreferencesString("MyXmppJid" + (i+1), myXmppJids[i]);
            }
            mMyXmppJids = myXmppJids;
        }
        public static String getMyXmppJid() {
            return mMyXmppJids[0];
        }
        public static void setMyXmppJid(String myXmppJid) {
            // Changes slot 0 in place and persists it under MyXmppJid1 with the flag true, the
            // same key and flag that initMyXmppGlobals reads back.
            mMyXmppJids[0] = myXmppJid;
            XMPPTransfer.putSharedPreferencesString("MyXmppJid1", mMyXmppJids[0], true);
        }

        public static String getMyXmppPW() {
            return mMyXmppPW;
        }
        public static void setMyXmppPW(String myXmppPW) {
            mMyXmppPW = myXmppPW;
            XMPPTransfer.putSharedPreferencesString("myXmppPW",mMyXmppPW, true);
        }

        public static String getMyXmppUserid() {
            return mMyXmppUserid;
        }
        public static void setMyXmppUserid(String myXmppUserid) {
            mMyXmppUserid = myXmppUserid;
            XMPPTransfer.putSharedPreferencesString("myXmppUserid",mMyXmppUserid, true);
        }

        /**
         * Reads the five JIDs, the password and the userid from the flag-true store; onCreate
         * calls it once at start-up.
         */
        public static void initMyXmppGlobals() {
            for (int i=0; i<5;i++) {
                mMyXmppJids[i] = XMPPTransfer.getSharedPreferencesString("MyXmppJid" + (i+1), true);
            }
            mMyXmppPW = XMPPTransfer.getSharedPreferencesString("myXmppPW", true);
            mMyXmppUserid = XMPPTransfer.getSharedPreferencesString("myXmppUserid", true);
        }

        public static AlertDialog getAskUserForAuthcodeDlg() {
            return mAskUserForAuthcodeDlg;
        }
        public static void setAskUserForAuthcodeDlg(AlertDialog askUserForAuthcodeDlg) {
            mAskUserForAuthcodeDlg = askUserForAuthcodeDlg;
        }

        public static XMPPContactsObserver mXMPPContactsObserver = null;
        /**
         * Set from outside through setCurrentlyEstablishXMPPConnection. The sender thread reads it
         * so it does not start a second connection attempt while one is in progress.
         */
        private static boolean mCurrentlyEstablishXMPPConnection = false;

        public static boolean mContactsSelfChanged = false;
        public static boolean mSyncContactsIsRunning = false;

        public static String mPrefMyXmppName = null;
        public static String mPrefMyName = null;
        public static String mPrefMyEmail = null;
        public static String mPrefXmppPhoneNrOld = null;
        public static String mPrefSMSVerPhoneNr = null;
        public static String mPrefXmppPhoneNrPW = null;
        public static String mPrefXmppAuthorizationPW = null;
        public static String mPrefAutoInvited = null;
        public static String mPrefXmppPhoneEnterDlgShown = null;
        public static String mPrefNumSaveButtonClick = null;
        public static String mPrefMyXmppJid1 = null;
        public static String mPrefMyXmppJid2 = null;
        public static String mPrefMyXmppJid3 = null;
        public static String mPrefMyXmppJid4 = null;
        public static String mPrefMyXmppJid5 = null;
        public static String mPrefXmppPhoneNr = null;
        public static String mPrefMyXmppPW = null;
        public static String mPrefMyXmppUserid = null;
        public static String mPrefProfileImage = null;
        public static String mPrefLastUsedXMPPNr = null;
        public static String mPrefpnsSentTimestamp = null;

        public static void setCurrentlyEstablishXMPPConnection(boolean currentlyEstablishXMPPConnection) {
            mCurrentlyEstablishXMPPConnection = currentlyEstablishXMPPConnection;
        }

        /**
         * Restarts SMS verification only when none is running, no phone number is stored and
         * SMSVerPhoneNr still holds a number from an earlier verification. That saved number is
         * passed along with whether the SIM is absent and whether it starts with "555".
         */
        public static void restartPhonenumberVerificationViaSMS(Context context) {
            boolean start = false;
            if (!mPhonenumberVerificationViaSMSIsRunning) {
                String nr = XMPPPhonenumber.ReadPhonenumber();
                if (nr.equals("")) {
                    String SMSVerPhoneNr = XMPPTransfer.getSharedPreferencesString("SMSVerPhoneNr");
                    if (!SMSVerPhoneNr.equals("")) {
                        start = true;
                    }
                    if (start) {
                        XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(context);
                        String phonenumber = SMSVerPhoneNr;
                        xmppPhonenumber.StartPhonenumberverification(phonenumber, XMPPPhonenumber.IsSimAbsent(), phonenumber.startsWith("555"), true);
                    }
                }
            }
        }

        /**
         * Starts one thread named AppSendUnrec that never returns. After the initial database call
         * it loops forever; each round reconnects if needed, sends delayed notes and queued
         * messages while authenticated, and then waits up to 30 seconds.
         */
        private static void SendUnreceivedMessages() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    XMPPTransfer.XMPPGetAllMessagesToSendFromDB();
                    while(true) {
                        // Send xmpp msgs from XMPPMessagesToSend database permanently stored.
                        boolean aXMPPConnectionExists = App.mUseDirectCommunication &&
                                !XMPPTransfer.getSharedPreferencesString("XmppPhoneNr").equals("");
                        // A connection is used only when direct communication is on and an
                        // XmppPhoneNr is stored; otherwise xmppConnection stays null and the round
                        // only waits.
                        AbstractXMPPConnection xmppConnection = null;
                        if (App.mUseDirectCommunication && aXMPPConnectionExists) {
                            xmppConnection = XMPPGlobals.getXMPPConnection();
                        }
                        // A stale connection triggers SyncContactsAndStartXmpp when the network is
                        // up and no connection attempt is already running. xmppConnection is then
                        // cleared so nothing is sent this round, and the new connection is picked
                        // up next round.
                        if (xmppConnection != null &&
                                (!xmppConnection.isConnected() ||
                                !xmppConnection.isAuthenticated())) {
                            XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: xmppConnection interrupted\n");
                            boolean networkConnected = false;
                            ConnectivityManager connectivityManager = (ConnectivityManager)App.getContext().
                                    getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (connectivityManager != null) {
                                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                if (networkInfo != null && networkInfo.isConnected()) {
                                    XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: network ok\n");
                                    networkConnected = true;
                                }
                            }
                            if (networkConnected && !XMPPGlobals.mCurrentlyEstablishXMPPConnection) {
                                XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: SyncContactsAndStartXmpp\n");
                                XMPPTransfer.SyncContactsAndStartXmpp(false);
                                xmppConnection = null;
                            } else {
                                XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: no network\n");
                            }
                        }
                        if (xmppConnection != null &&
                                xmppConnection.isConnected() &&
                                xmppConnection.isAuthenticated()) {
                            DataAdapter dataAdapter = new DataAdapter();
                            // Drains delayed notes from the head. The head is removed even when
                            // its note no longer exists, so a missing id cannot block the queue.
                            while (XMPPGlobals.mXMPPDelayedNotesToSend.size() > 0) {
                                dataAdapter.open(false);
                                // The database is opened and closed once per note, around the
                                // state change and the send.
                                DataAdapter.LoveNoteInfo loveNote = dataAdapter.fetchLoveNote(XMPPGlobals.mXMPPDelayedNotesToSend.get(0).longValue());
                                if (loveNote != null) {
                                    // Mark the note as being sent.
                                    loveNote.setSendState(4);
                                    dataAdapter.updateLoveNote(loveNote);
                                    XMPPTransfer xmppTransfer = new XMPPTransfer(
                                            XMPPPhonenumber.ReadPhonenumber(), false
                                    );
                                    Log.d("App", "SendUnreceivedMessages(): send delayed note");
                                    XMPPTransfer.writeToLogFile("App SendUnreceivedMessages(): send delayed note to " +
                                            loveNote.getMsgGroup() + "\n");
                                    // The receiver userid is the first 32 characters of the
                                    // message group, so the group string must be at least 32
                                    // characters long.
                                    String receiverUserid = loveNote.getMsgGroup().substring(0, 32);
                                    // 19: column index of the is-group flag
                                    if (XMPPTransfer.getBoolFromContactDBbyUserid(receiverUserid, 19)) {
                                        // Group receivers get the note addressed to every member
                                        // userid from getChatGroupUsers; all other receivers get a
                                        // direct send.
                                        XMPPTransfer.GroupMember groupusers[] = xmppTransfer.getChatGroupUsers(receiverUserid);
                                        ArrayList<String> listGroupusers = new ArrayList<String>();
                                        for (XMPPTransfer.GroupMember groupMember : groupusers) {
                                            listGroupusers.add(groupMember.userid);
                                        }
                                        xmppTransfer.SendGroupNote(loveNote, receiverUserid, listGroupusers.toArray(new String[listGroupusers.size()]));
                                    } else {
                                        xmppTransfer.SendNote(loveNote, receiverUserid);
                                    }
                                }
                                dataAdapter.close();
                                XMPPGlobals.mXMPPDelayedNotesToSend.remove(0);
                            }
                            List<XMPPTransfer.XMPPMessageToSend> xmppMessagesToSend = null;
                            int index = 0;
                            // Only the list reference is taken under the lock; the loop below
                            // reads and indexes the list outside it.
                            synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
                                xmppMessagesToSend = XMPPGlobals.mXMPPMessagesToSend;
                            }
                            for (; xmppMessagesToSend != null && index < xmppMessagesToSend.size(); index++) {
                                XMPPTransfer.XMPPMessageToSend xmppMessageToSend = xmppMessagesToSend.get(index);
                                long now = System.currentTimeMillis();
                                // Each message is considered at most once per 10 seconds after its
                                // last send. lastSendTime only moves forward when the matching
                                // note was found.
                                if (xmppMessageToSend.lastSendTime + 10000 <= now) {
                                    Roster roster = Roster.getInstanceFor(xmppConnection);
                                    Collection<RosterEntry> entries = roster.getEntries();
                                    Presence.Type availableType = Presence.Type.error;
                                    // The first roster entry whose user contains the message JID
                                    // decides the presence; with no match, availableType stays
                                    // error.
                                    for (RosterEntry entry : entries) {
                                        Presence pres = roster.getPresence(entry.getJid());
                                        if (entry.getUser().contains(xmppMessageToSend.jid)) {
                                            availableType = pres.getType();
                                            break;
                                        }
                                    }
                                    // Unless sending is forced, a message goes out only when the
                                    // contact is available and the previous round recorded it as
                                    // unavailable (status 2). Trace: in round 1 the contact is
                                    // offline, so status becomes 2 and the message is skipped. In
                                    // round 2 the contact is online with status 2, so the message
                                    // is sent and status becomes 1. In round 3 the contact is
                                    // still online with status 1, so the message is skipped. An
                                    // unknown presence stores 0.
                                    if ((availableType != Presence.Type.available || xmppMessageToSend.lastRosterStatus != 2) &&
                                            !XMPPGlobals.sendUnsentMessagesNow) {
                                        if (availableType == Presence.Type.available) {
                                            xmppMessageToSend.lastRosterStatus = 1;
                                        } else if (availableType != Presence.Type.unavailable) {
                                            xmppMessageToSend.lastRosterStatus = 0;
                                        } else {
                                            xmppMessageToSend.lastRosterStatus = 2;
                                        }
                                        synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
                                            XMPPTransfer.XMPPUpdateMessageToSendInDB(xmppMessageToSend);
                                        }
                                        continue;
                                    }

                                    // Status 1 after a send means the next unforced send waits for
                                    // the contact to go unavailable and come back.
                                    xmppMessageToSend.lastRosterStatus = 1;
                                    synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
                                        XMPPTransfer.XMPPUpdateMessageToSendInDB(xmppMessageToSend);
                                    }
                                    XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: send msg, sendRetries=" + xmppMessageToSend.sendRetries
                                            + ", msgIdent=" + xmppMessageToSend.msgIdent
                                            + ", noteIdent=" + xmppMessageToSend.noteIdent
                                            + ", to=" + xmppMessageToSend.jid + "\n");

                                    dataAdapter.open(false);
                                    // Looks the note up by its ident, quoted into the where clause
                                    // with sqlEscapeString.
                                    DataAdapter.LoveNoteInfo loveNote = dataAdapter.fetchLoveNote("ident = " + DatabaseUtils.sqlEscapeString(String.valueOf(xmppMessageToSend.noteIdent)));
                                    // Remembers the count so the catch block can tell whether the
                                    // try already counted this attempt and avoid counting it
                                    // twice.
                                    int retriesBefore = xmppMessageToSend.sendRetries;
                                    try {
                                        // Builds a normal-type stanza to the queued JID carrying
                                        // the stored body. A JID that JidCreate.from rejects
                                        // throws here and is counted as a failed attempt below.
                                        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
                                                JidCreate.from(xmppMessageToSend.jid),
                                                org.jivesoftware.smack.packet.Message.Type.normal);
                                        message.setBody(xmppMessageToSend.msgBody);
                                        xmppConnection.sendStanza(message);
                                        // Forced sends are not counted as retries. The database
                                        // copy is updated only below ten; at ten the entry is
                                        // deleted further down instead.
                                        if (!XMPPGlobals.sendUnsentMessagesNow) {
                                            xmppMessageToSend.sendRetries++;
                                            if (xmppMessageToSend.sendRetries < 10) {
                                                synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
                                                    XMPPTransfer.XMPPUpdateMessageToSendInDB(xmppMessageToSend);
                                                }
                                            }
                                        }
                                        if (loveNote != null) {
                                            xmppMessageToSend.lastSendTime = System.currentTimeMillis();
                                            // State 1 is written only after sendStanza returned
                                            // without throwing.
                                            loveNote.setSendState(1);
                                            dataAdapter.updateLoveNote(loveNote);
                                        }
                                        dataAdapter.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        dataAdapter.close();
                                        // A failed send counts as a retry as well.
                                        if (!XMPPGlobals.sendUnsentMessagesNow && xmppMessageToSend.sendRetries == retriesBefore) {
                                            xmppMessageToSend.sendRetries++;
                                            if (xmppMessageToSend.sendRetries < 10) {
                                                synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
                                                    XMPPTransfer.XMPPUpdateMessageToSendInDB(xmppMessageToSend);
                                                }
                                            }
                                        }
                                    }

                                    try {
                                        // Pauses one second between messages.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // After the tenth counted attempt, a note still in state 4
                                    // moves to state 5, and the message is removed from both the
                                    // list and the database. Notes in any other state are left as
                                    // they are.
                                    if (xmppMessageToSend.sendRetries == 10) {
                                        XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: remove msg, sendRetries=" + xmppMessageToSend.sendRetries
                                                + ", msgIdent=" + xmppMessageToSend.msgIdent
                                                + ", noteIdent=" + xmppMessageToSend.noteIdent + "\n");
                                        // remove message from send list
                                        dataAdapter.open(false);
                                        loveNote = dataAdapter.fetchLoveNote("ident = " + DatabaseUtils.sqlEscapeString(String.valueOf(xmppMessageToSend.noteIdent)));
                                        if (loveNote != null && loveNote.getSendState() == 4) {
                                            loveNote.setSendState(5);
                                            dataAdapter.updateLoveNote(loveNote);
                                        }
                                        dataAdapter.close();
                                        synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
                                            xmppMessagesToSend.remove(index);
                                            XMPPTransfer.XMPPDeleteMessageToSendFromDB(xmppMessageToSend);
                                            // Stepping index back keeps the loop from skipping the
                                            // element that moved into the removed slot.
                                            index--;
                                        }
                                    }
                                }
                            } // for (; xmppMessagesToSend != null && index < xmppMessagesToSend.size(); index++) {
                            // The flag is cleared only after a pass made while connected. If the
                            // connection is down, the flag stays set and the wait below ends at
                            // once every round until such a pass happens.
                            XMPPGlobals.sendUnsentMessagesNow = false;
                        } // if (xmppConnection != null &&

                        int sleepSecs = 0;
                        // Waits up to thirty one-second steps. Setting sendUnsentMessagesNow or
                        // interrupting the thread starts the next round early.
                        while (sleepSecs < 30) {
                            try {
                                if (!XMPPGlobals.sendUnsentMessagesNow) {
                                    Thread.sleep(1000);
                                    sleepSecs++;
                                } else {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }

                }
            }, "AppSendUnrec").start();
        }
    }

    /**
     * Error handler.
     */
    public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * The handler that was the process default when this one was constructed; it may be null.
         */
        private Thread.UncaughtExceptionHandler defaultUEH;

        public TopExceptionHandler() {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }
        /**
         * Builds a plain-text report with a millisecond timestamp in US locale, the exception text
         * and stack, and the direct cause with its stack. Only one level of cause is included.
         */
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            StackTraceElement[] arr = e.getStackTrace();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            String report = sdf.format(new Date(System.currentTimeMillis())) + ": uncaught exception\n\n";
            report += e.toString() + "\n\n";
            report += "--------- Stack trace ---------\n";
            for (StackTraceElement anArr : arr) {
                report += "    " + anArr.toString() + "\n";
            }
            report += "-------------------------------\n\n";

            // Append the cause and its stack trace.
            report += "--------- Cause ---------\n";
            Throwable cause = e.getCause();
            if (cause != null) {
                report += cause.toString() + "\n\n";
                arr = cause.getStackTrace();
                for (StackTraceElement anArr : arr) {
                    report += "    " + anArr.toString() + "\n";
                }
            }
            report += "-------------------------------\n\n";

            // Write the report to the lovenotes directory on the sdcard.
            try {
                // Writes into the lovenotes folder under the same storage root that onCreate uses
                // for the profile image.
                String filePath = DataAdapter.getBestSdcard() +
                        File.separator + "lovenotes" + File.separator + "last_uncaught_exception_stacktrace.txt";
                // The file is overwritten, so only the latest crash report is kept. An IOException
                // is ignored, so the earlier default handler still receives the exception and the
                // usual crash handling continues.
                FileOutputStream trace = new FileOutputStream(filePath);
                trace.write(report.getBytes());
                trace.close();
            } catch (IOException ioe) {
            }

            // Pass on to the default handler, where there was one.
            if (defaultUEH != null)
                defaultUEH.uncaughtException(t, e);
        }
    }

}
