/*
 * Runs the app's XMPP messaging. It posts contact numbers to a backend over HTTPS to learn which
 * contacts are registered and what their jids are, and keeps that in local SQLite tables. It also
 * opens a Smack TCP connection and sends and parses notes, short messages, group updates and
 * verification codes. Static entry points and instance Send methods set mode flags; then
 * XMPPTransferThread's worker, under a global lock, may sync numbers, connect, log in, subscribe,
 * install the listener and call sendMessage. The connection, own jids, the sent-numbers set and
 * pending messages live in App.XMPPGlobals. Payloads are deflated, then AES-CTR encrypted as a
 * 16-byte salt, a 16-byte IV and the ciphertext.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;


public class XMPPTransfer {
    /**
     * Profile image names reported by the server that differ from the stored ones.
     * sendPhonenumbersToNosAndGetJids replaces it with a fresh list before each sync, the sync
     * fills it, and the images are fetched once the send lock is released. Being static, one list
     * serves every instance.
     */
    private static List<String> mNewProfileImages;
    /**
     * Kept static so the wifi button's click handler, created inside AskForMobileDataConnection
     * before the dialog exists, can dismiss the dialog once it is shown.
     */
    private static AlertDialog mobDatAlert;
    /**
     * App name with '+' written as "plus". It is the sync account name and the prefix of each app
     * raw contact's SYNC1 value, which reads "<appname> <number>" and is split at its first space
     * when read back.
     */
    private static final String appname = App.getContext().getResources().getString(R.string.app_name)
            .replace("+", "plus");
    /**
     * Schema of the contacts table. The jid column holds up to five jids joined by ':', each
     * possibly carrying a '#' suffix. A userid of exactly 32 characters marks a contact registered
     * on the server; local-only rows get an id built from a timestamp and a number.
     */
    private static String XMPP_CONTACTS_DB_CREATE = "create table contacts (rowid integer primary key autoincrement, userid text,phonenumber text,orgPhonenumber text,normPhonenumber text,name text, jid text, os text, country text, profileImage text, block short not null, photoURI text, photoThumbnailURI text, email text, accessPW text, encryptPW text, rawContactID integer not null, isGroup short not null);";
    /**
     * One row per group and member. state is 1 for members added through updateChatGroupUsers with
     * addUserToGroup and 0 for members inserted otherwise; lasttime is the millisecond time of the
     * last refresh.
     */
    private static String XMPP_CHATGROUP_USERS_CREATE = "create table chatgroup_users (groupid text, userid text,lasttime integer not null, state integer);";
    /**
     * Note deliveries sent but not yet confirmed, one row per target jid, keyed by msgIdent. A row
     * is removed when an arrival, seen or rated receipt for its note comes back from that jid.
     */
    private static String XMPP_NOTES_DB_CREATE = "create table unreceived_notes (jid text not null,phonenumber text not null,msgIdent text not null, msgBody text not null, noteIdent text not null, lastRosterStatus integer not null, sendRetries integer not null);";
    /**
     * Ids of received note messages with the receive time in seconds. IsReceivedMsgIdAlreadyInDB
     * uses them to drop duplicate deliveries for fourteen days.
     */
    private static String XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE = "create table received_msgs_ids (id text not null,time integer not null);";
    private static String XMPP_USER_PWS_DB_CREATE = "create table user_pws (userid text,pw text);";
    /**
     * Sent (type 0) and received (type 1) note events. count holds a running total per type that
     * outlives the pruning of rows older than a week.
     */
    private static String XMPP_NOTES_STATS_DB_CREATE = "create table notes_stats (time integer not null,count integer not null,type integer not null);";
    /**
     * Key derived once per process by the first encrypted preference read or write, then reused
     * for all later ones. Every encrypted value is expected to carry the same 16-byte salt, cached
     * next to it. Both fields are set under the shared-prefs key lock.
     */
    private static byte[] mSharedPreferencesEncKey = null;
    private static byte[] mSharedPreferencesSalt = null;
    /**
     * Log switches. writeToLogFile writes only when enableWriteToLogFile is set or the caller
     * forces it; the other two flags force writes for their own message kinds.
     */
    static boolean enableWriteToLogFile = false;
    static boolean enableWriteMsgStatToLogFile = false;
    static boolean enableWriteNetworkErrToLogFile = false;
    /**
     * Fixed on the first write. The msgstat name wins over the neterr name, which wins over the
     * plain name, so flags changed later keep writing into the file chosen first.
     */
    static String mLogfilename = null;
    /**
     * Package names of related apps, probed by requestMisaTixSharedPreferences and
     * otherNOSNotesAppIsInstalled.
     */
    static final String[] notesPackageNames = {"com.misatix.android.bothermenotes", "com.misatix.android.lovenotes",
            "com.misatix.android.lovenotesx", "com.misatix.android.selfiecheckr",
            "com.misatix.android.bothermenotesadfree", "com.misatix.android.lovenotesadfree",
            "com.misatix.android.lovenotesadfreex", "com.misatix.android.selfiecheckradfree",
            "com.misatix.android.bothermenotesus", "com.misatix.android.lovenotesus",
            "com.misatix.android.selfiecheckrus", "com.misatix.android.bothermenotesadfreeus",
            "com.misatix.android.lovenotesadfreeus", "com.misatix.android.selfiecheckradfreeus",
            "com.misatix.android.get2clouds"};
    /**
     * Statistics reported as the stats query parameter of a sync. calcNoteStats fills the four
     * note counters right before each request; mRegisteredContacts is reset and recounted while
     * the server answer is processed.
     */
    private static long mSentNotesLastWeek = 0L;
    private static long mSentNotesTotal = 0L;
    private static long mReceivedNotesLastWeek = 0L;
    private static long mReceivedNotesTotal = 0L;
    private static long mRegisteredContacts = 0L;

    private final int mNosServerPort = 5222;
    private final String mGetXmppIdsUrl = "https://www.messaging-backend.example/xmpp/get_xmpp_ids.php";
    private final String mGetMyJidsUrl = "https://www.messaging-backend.example/xmpp/get_my_xmpp_ids.php";
    private final String mCreateTempXmppAccountUrl = "https://www.messaging-backend.example/xmpp/create_temp_xmpp_account.php";
    private final String mNoteMediaUrl = "https://www.messaging-backend.example/xmpp/note_media.php";
    private final String mSendPushNotificationUrl = "https://www.messaging-backend.example/xmpp/send_push_notification.php";
    /**
     * Own number. XMPPTransferThread normalizes it to digits before the sync. It may replace it
     * with the number stored under XmppPhoneNr when that value changes during a sync.
     */
    private String mMyPhonenumber;
    /**
     * Mode flags read by XMPPTransferThread and sendMessage. sendMessage checks verification
     * first, then short messages, then notes, so only the first flag that is set gets sent.
     */
    private boolean mSendVerifyMsg;
    /** Phonenumber sent along with the verification message */
    private String mPhonenumberToVerify = "";
    private boolean mSendNote;
    /**
     * The note being sent. sendMessage changes its recipient, times, state and sender on this
     * object and writes it back through DataAdapter, so the caller's object changes as well.
     */
    private DataAdapter.LoveNoteInfo mNoteToSend;
    /** Send a short message */
    private String mSendToMsg = "";
    /**
     * Recipient userids: group members for group notes, or a single userid resolved from a jid for
     * short messages.
     */
    private String[] mSendToUserIDs;
    /** Auth code that is sent with the verification message */
    private String mAuthCode = "";
    private boolean mSendXMPPMsg;
    /**
     * Posts contact numbers and applies the answer before any connection work.
     */
    private boolean mSyncContactsAndGetJids;
    /**
     * When false, the worker returns right after the number sync without touching the XMPP
     * connection.
     */
    private boolean mCreateXmppConnection;
    /**
     * Suppresses network toasts, alerts and the note-sent toast. It is also passed on to the
     * instance that sends arrival receipts for received notes.
     */
    private boolean mSilent;
    /**
     * Set only for full, non-silent SyncContacts runs; the core shows the sync-completed toast
     * when it is set.
     */
    private boolean mShowSyncReadyToast;
    /**
     * SendNote reads it from the default preference "encryptNotes" (default true). When set, notes
     * and their media are encrypted with the contact's or group's stored password if there is one,
     * and with the default key otherwise.
     */
    private boolean mEncryptNotes;
    /** Receiver jid of the verification message */
    private String mSendToXmppJid = "";
    /** Note ident appended to a short message */
    private String mNoteIdent = "";
    /**
     * When set, the note key comes from the group's stored password, and the body gets grpid,
     * grpicon and grpname tags.
     */
    private String mSendToGroupID = null;
    /**
     * Receives the confirmation code from the verification answer through SetAuthCode.
     */
    private XMPPPhonenumber mXMPPPhonenumberClass = null;

    /**
     * Every mode flag starts false. Callers set the ones they need and then call
     * XMPPTransferThread, so one instance describes one transfer.
     */
    public XMPPTransfer(String myPhonenumber, boolean silent) {
        Log.d("XMPPTransfer", "new XMPPTransfer");
        mMyPhonenumber = myPhonenumber;
        mSendVerifyMsg = false;
        mSendNote = false;
        mSendXMPPMsg = false;
        mSyncContactsAndGetJids = false;
        mCreateXmppConnection = false;
        mSilent = silent;
        mEncryptNotes = false;
    }

    /**
     * Connection only, with no sync and no sending. The worker connects, logs in and installs the
     * listener if no authenticated connection exists yet.
     */
    public static void StartXmpp() {
        XMPPTransfer.writeToLogFile("XMPPTransfer StartXmpp()\n");

        XMPPTransfer mXMPPTransferInstance = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
        mXMPPTransferInstance.mSendVerifyMsg = false;
        mXMPPTransferInstance.mSendNote = false;
        mXMPPTransferInstance.mSyncContactsAndGetJids = false;
        mXMPPTransferInstance.mCreateXmppConnection = true;
        mXMPPTransferInstance.XMPPTransferThread();
    }

    /**
     * Nothing happens without the user's consent flag or, from API 23, the contacts permission. A
     * normal sync is skipped while another is marked running. A full sync ignores that mark and
     * clears the sent-numbers set, so every number is posted again and the connection is then
     * brought up.
     */
    public static void SyncContactsAndStartXmpp(boolean doFullSync) {
        XMPPTransfer.writeToLogFile("XMPPTransfer SyncContactsAndStartXmpp()\n");

        if (!PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("userAllowedSendingContacts", false))
            return;

        // The runtime check only applies from API 23, where contact access is granted at run time
        // rather than at install.
        if (android.os.Build.VERSION.SDK_INT >= 23 && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;

        if (!doFullSync && App.XMPPGlobals.mSyncContactsIsRunning)
            return;

        // Set before the worker starts; every return path of the worker clears it again.
        App.XMPPGlobals.mSyncContactsIsRunning = true;

        XMPPTransfer mXMPPTransferInstance = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
        mXMPPTransferInstance.mSendVerifyMsg = false;
        mXMPPTransferInstance.mSendNote = false;
        mXMPPTransferInstance.mSyncContactsAndGetJids = true;
        mXMPPTransferInstance.mCreateXmppConnection = true;

        // Clearing the set makes AreNotSentPhonenumbersInContacts report new numbers, so the
        // worker posts the whole list instead of skipping the request.
        if (doFullSync)
            mXMPPTransferInstance.ClearPhonenumbersSentList();

        mXMPPTransferInstance.XMPPTransferThread();
    }

    /**
     * Like SyncContactsAndStartXmpp, but without connecting, so the worker returns right after the
     * number sync. Without consent it only stops the contact picker's sync animation. A full,
     * non-silent run shows a toast once the sync completes.
     */
    public static void SyncContacts(boolean doFullSync, boolean silent) {
        XMPPTransfer.writeToLogFile("XMPPTransfer SyncContacts()\n");

        if (!PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("userAllowedSendingContacts", false)) {
            // Only the picker's animation state is touched, and only while the picker is the
            // current activity.
            if (App.getCurrentActivity().startsWith("ContactPicker")) {
                ContactPickerActivity.syncAnimMode = 0;
                if (ContactPickerActivity.contactPickerIsActive)
                    ContactPickerActivity.updateFromExtern();
            }
            return;
        }

        if (!doFullSync && App.XMPPGlobals.mSyncContactsIsRunning)
            return;

        App.XMPPGlobals.mSyncContactsIsRunning = true;

        XMPPTransfer mXMPPTransferInstance = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), silent);
        mXMPPTransferInstance.mSendVerifyMsg = false;
        mXMPPTransferInstance.mSendNote = false;
        mXMPPTransferInstance.mSyncContactsAndGetJids = true;
        mXMPPTransferInstance.mCreateXmppConnection = false;

        if (doFullSync) {
            if (!silent)
                mXMPPTransferInstance.mShowSyncReadyToast = true;

            mXMPPTransferInstance.ClearPhonenumbersSentList();
        }

        mXMPPTransferInstance.XMPPTransferThread();
    }

    /**
     * Posts only the own number on a separate thread. That path, taken with
     * sendOnlyMySimPhonenumber true, bypasses the send lock and skips downloading other contacts'
     * profile images.
     */
    public static void SendMyPhonenumberToNosAndGetJid(final String myPhonenumber) {
        XMPPTransfer.writeToLogFile("XMPPTransfer SendMyPhonenumberToNosAndGetJid()\n");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Silent, so a failed request shows no network toast; success is reported only
                // through the toast below.
                XMPPTransfer mXMPPTransferInstance = new XMPPTransfer(myPhonenumber, true);
                // The success toast is shown only when the call succeeded.
                if (mXMPPTransferInstance.sendPhonenumbersToNosAndGetJids(true))
                    XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.registrationOK));
            }
        }, "SendPNGetJid").start();
    }

    // In-memory cache of the decrypted preference values
    private static String getSharedPrefValueFromMem(String keyName) {
        // Maps each known key to its cached field in App.XMPPGlobals. A key missing from this list
        // returns null, so its value is decrypted from disk on every read and never cached.
        String mem = null;

        if (keyName.equals("MyXmppJid1")) mem = App.XMPPGlobals.mPrefMyXmppJid1;
        else if (keyName.equals("MyXmppJid2")) mem = App.XMPPGlobals.mPrefMyXmppJid2;
        else if (keyName.equals("MyXmppJid3")) mem = App.XMPPGlobals.mPrefMyXmppJid3;
        else if (keyName.equals("MyXmppJid4")) mem = App.XMPPGlobals.mPrefMyXmppJid4;
        else if (keyName.equals("MyXmppJid5")) mem = App.XMPPGlobals.mPrefMyXmppJid5;
        else if (keyName.equals("XmppPhoneNr")) mem = App.XMPPGlobals.mPrefXmppPhoneNr;
        else if (keyName.equals("myXmppPW")) mem = App.XMPPGlobals.mPrefMyXmppPW;
        else if (keyName.equals("myXmppUserid")) mem = App.XMPPGlobals.mPrefMyXmppUserid;
        else if (keyName.equals("MyXmppName")) mem = App.XMPPGlobals.mPrefMyXmppName;
        else if (keyName.equals("MyName")) mem = App.XMPPGlobals.mPrefMyName;
        else if (keyName.equals("MyEmail")) mem = App.XMPPGlobals.mPrefMyEmail;
        else if (keyName.equals("XmppPhoneNrOld")) mem = App.XMPPGlobals.mPrefXmppPhoneNrOld;
        else if (keyName.equals("SMSVerPhoneNr")) mem = App.XMPPGlobals.mPrefSMSVerPhoneNr;
        else if (keyName.equals("XmppPhoneNrPW")) mem = App.XMPPGlobals.mPrefXmppPhoneNrPW;
        else if (keyName.equals("XmppAuthorizationPW")) mem = App.XMPPGlobals.mPrefXmppAuthorizationPW;
        else if (keyName.equals("AutoInvited")) mem = App.XMPPGlobals.mPrefAutoInvited;
        else if (keyName.equals("XmppPhoneEnterDlgShown")) mem = App.XMPPGlobals.mPrefXmppPhoneEnterDlgShown;
        else if (keyName.equals("NumSaveButtonClick")) mem = App.XMPPGlobals.mPrefNumSaveButtonClick;
        else if (keyName.equals("ProfileImage")) mem = App.XMPPGlobals.mPrefProfileImage;
        else if (keyName.equals("LastUsedXMPPNr")) mem = App.XMPPGlobals.mPrefLastUsedXMPPNr;
        else if (keyName.equals("pnsSentTimestamp")) mem = App.XMPPGlobals.mPrefpnsSentTimestamp;

        return mem;
    }

    /**
     * Counterpart of getSharedPrefValueFromMem. Keys missing from the list are ignored, and
     * storing null makes the next read go to disk again.
     */
    private static void putSharedPrefValueToMem(String keyName, String value) {
        if (keyName.equals("MyXmppJid1")) App.XMPPGlobals.mPrefMyXmppJid1 = value;
        else if (keyName.equals("MyXmppJid2")) App.XMPPGlobals.mPrefMyXmppJid2 = value;
        else if (keyName.equals("MyXmppJid3")) App.XMPPGlobals.mPrefMyXmppJid3 = value;
        else if (keyName.equals("MyXmppJid4")) App.XMPPGlobals.mPrefMyXmppJid4 = value;
        else if (keyName.equals("MyXmppJid5")) App.XMPPGlobals.mPrefMyXmppJid5 = value;
        else if (keyName.equals("XmppPhoneNr")) App.XMPPGlobals.mPrefXmppPhoneNr = value;
        else if (keyName.equals("myXmppPW")) App.XMPPGlobals.mPrefMyXmppPW = value;
        else if (keyName.equals("myXmppUserid")) App.XMPPGlobals.mPrefMyXmppUserid = value;
        else if (keyName.equals("MyXmppName")) App.XMPPGlobals.mPrefMyXmppName = value;
        else if (keyName.equals("MyName")) App.XMPPGlobals.mPrefMyName = value;
        else if (keyName.equals("MyEmail")) App.XMPPGlobals.mPrefMyEmail = value;
        else if (keyName.equals("XmppPhoneNrOld")) App.XMPPGlobals.mPrefXmppPhoneNrOld = value;
        else if (keyName.equals("SMSVerPhoneNr")) App.XMPPGlobals.mPrefSMSVerPhoneNr = value;
        else if (keyName.equals("XmppPhoneNrPW")) App.XMPPGlobals.mPrefXmppPhoneNrPW = value;
        else if (keyName.equals("XmppAuthorizationPW")) App.XMPPGlobals.mPrefXmppAuthorizationPW = value;
        else if (keyName.equals("AutoInvited")) App.XMPPGlobals.mPrefAutoInvited = value;
        else if (keyName.equals("XmppPhoneEnterDlgShown")) App.XMPPGlobals.mPrefXmppPhoneEnterDlgShown = value;
        else if (keyName.equals("NumSaveButtonClick")) App.XMPPGlobals.mPrefNumSaveButtonClick = value;
        else if (keyName.equals("ProfileImage")) App.XMPPGlobals.mPrefProfileImage = value;
        else if (keyName.equals("LastUsedXMPPNr")) App.XMPPGlobals.mPrefLastUsedXMPPNr = value;
        else if (keyName.equals("pnsSentTimestamp")) App.XMPPGlobals.mPrefpnsSentTimestamp = value;
    }

    /**
     * Removes the key from both the encrypted and the plain preference files and resets the cached
     * value, so both getter modes see it as missing.
     */
    public static void removeSharedPreference(String keyName) {
        App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", Context.MODE_PRIVATE).edit().remove(keyName).apply();
        App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE).edit().remove(keyName).apply();
        putSharedPrefValueToMem(keyName, null);
    }

    /**
     * Encrypted read by default.
     */
    public static String getSharedPreferencesString(String keyName) {
        return getSharedPreferencesString(keyName, true);
    }

    /**
     * Encrypted path: a cached value is returned as is. Otherwise the Base64 value is decoded, its
     * first 16 bytes give the salt, the key is derived once if none is cached, and the rest is
     * decrypted; the result is cached. The plain path reads the unencrypted file, with "" as the
     * default.
     */
    public static String getSharedPreferencesString(String keyName, boolean encrypt) {
        String ret = null;

        if (encrypt) {
            String mem = getSharedPrefValueFromMem(keyName);
            if (mem != null) ret = mem;
            if (ret == null) {
                // Starting from "" means a missing key and a failed decryption give the same empty
                // result.
                ret = "";

                String input = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", Context.MODE_PRIVATE).getString(keyName, "");

                if (!input.equals("")) {
                    byte[] message = Base64.decode(input, 0);
                    byte[] decryptedMessage = null;

                    // Holding the lock keeps key derivation and use together, against a concurrent
                    // writer that may be choosing the salt for the first time.
                    synchronized (App.XMPPGlobals.getSharedPrefsKeyLock()) {
                        try {
                            // The salt is stored in the first 16 bytes of the encrypted value
                            if (mSharedPreferencesEncKey == null || mSharedPreferencesSalt == null) {
                                mSharedPreferencesSalt = Arrays.copyOfRange(message, 0, 16);
                                mSharedPreferencesEncKey = generateKey("SHARED_PREFS_PASSPHRASE_PLACEHOLDER", mSharedPreferencesSalt);
                            }
                            // decodeBuffer skips the salt, takes bytes 16 to 31 as the IV and
                            // decrypts the rest. A value of n payload bytes is therefore stored as
                            // 32 + n bytes.
                            decryptedMessage = decodeBuffer(mSharedPreferencesEncKey, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (decryptedMessage != null) {
                        ret = new String(decryptedMessage);
                    }
                }
                // The value is cached even when decryption failed, so a broken value reads as ""
                // until it is rewritten or removed.
                putSharedPrefValueToMem(keyName, ret);
            }
            return ret;
        }
        SharedPreferences settings = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
        return settings.getString(keyName, "");
    }

    /**
     * Returns the first 16 bytes of the first stored non-empty value that decodes to at least 16
     * bytes, or null when none does. Values written by putSharedPreferencesString share one salt,
     * so any of them gives the same answer.
     */
    private static byte[] getStoredSharedPrefsSalt() {
        for (Object stored : App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", Context.MODE_PRIVATE).getAll().values()) {
            if (stored instanceof String && !((String) stored).equals("")) {
                try {
                    byte[] message = Base64.decode((String) stored, 0);
                    // Shorter values can't hold a salt and are passed over; undecodable Base64 is
                    // caught and skipped.
                    if (message.length >= 16)
                        return Arrays.copyOfRange(message, 0, 16);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void putSharedPreferencesString(String keyName, String value) {
        putSharedPreferencesString(keyName, value, true);
    }

    /**
     * Encrypted write: the cache is updated first, then the value's bytes are encrypted and stored
     * as Base64 of salt, IV and ciphertext. "true" takes 16 + 16 + 4 = 36 bytes, 48 Base64
     * characters. If encryption fails, the key is written with "" while the cache keeps the new
     * value, so the value lasts only until the process ends.
     */
    public static void putSharedPreferencesString(String keyName, String value, boolean encrypt) {
        if (encrypt) {
            String ret = "";

            putSharedPrefValueToMem(keyName, value);

            byte[] encryptedMessage = null;

            synchronized (App.XMPPGlobals.getSharedPrefsKeyLock()) {
                try {
                    // Reusing a stored salt keeps every existing value decryptable with the one
                    // cached key. A fresh random salt is drawn only when no value is stored yet.
                    if (mSharedPreferencesEncKey == null || mSharedPreferencesSalt == null) {
                        // When no read or write has set the key yet, the salt of an already stored
                        // value is reused, and a fresh random 16-byte salt is made only when none
                        // is stored. Every value written after that uses this same salt.
                        mSharedPreferencesSalt = getStoredSharedPrefsSalt();
                        if (mSharedPreferencesSalt == null)
                            mSharedPreferencesSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                        mSharedPreferencesEncKey = generateKey("SHARED_PREFS_PASSPHRASE_PLACEHOLDER", mSharedPreferencesSalt);
                    }
                    // The salt is passed as the header that encodeBuffer puts in front of the IV,
                    // which is how later reads recover it.
                    encryptedMessage = encodeBuffer(mSharedPreferencesEncKey, mSharedPreferencesSalt, value.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (encryptedMessage != null) {
                ret = Base64.encodeToString(encryptedMessage, 0);
            }

            // apply writes asynchronously; the cache already holds the value, so an immediate read
            // sees it.
            App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", Context.MODE_PRIVATE).edit().putString(keyName, ret).apply();
        } else {
            App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE).edit().putString(keyName, value).apply();
        }
    }

    public static void putSharedPreferencesBoolean(String keyName, boolean value) {
        putSharedPreferencesBoolean(keyName, value, true);
    }

    /**
     * Encrypted booleans are stored as the strings "true" and "false", plain ones as native
     * booleans, so a key written in one mode can't be read in the other.
     */
    public static void putSharedPreferencesBoolean(String keyName, boolean value, boolean encrypt) {
        if (encrypt) {
            String v = String.valueOf(value);
            putSharedPreferencesString(keyName, v, true);
        } else {
            App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE).edit().putBoolean(keyName, value).apply();
        }
    }

    public static boolean getSharedPreferencesBoolean(String keyName) {
        return getSharedPreferencesBoolean(keyName, true);
    }

    /**
     * A missing key reads as false, and so does any stored string other than "true", ignoring
     * case.
     */
    public static boolean getSharedPreferencesBoolean(String keyName, boolean encrypt) {
        if (encrypt) {
            boolean ret = false;
            String input = getSharedPreferencesString(keyName, true);
            if (!input.equals("")) {
                ret = Boolean.parseBoolean(input);
            }
            return ret;
        }
        SharedPreferences settings = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
        return (settings.getBoolean(keyName, false));
    }

    public static void putSharedPreferencesLong(String keyName, long value) {
        putSharedPreferencesLong(keyName, value, true);
    }

    /**
     * Encrypted longs are stored as decimal strings and parsed on read.
     */
    public static void putSharedPreferencesLong(String keyName, long value, boolean encrypt) {
        if (encrypt) {
            String v = String.valueOf(value);
            putSharedPreferencesString(keyName, v, true);
        } else {
            App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE).edit().putLong(keyName, value).apply();
        }
    }

    public static long getSharedPreferencesLong(String keyName) {
        return getSharedPreferencesLong(keyName, true);
    }

    /**
     * Missing or unparsable values read as 0; the parse error is only logged.
     */
    public static long getSharedPreferencesLong(String keyName, boolean encrypt) {
        if (encrypt) {
            long ret = 0;
            String input = getSharedPreferencesString(keyName, true);
            if (!input.equals("")) {
                try {
                    ret = Long.parseLong(input);
                } catch (Exception e) {
                    Log.d("XMPPTransfer", "getSharedPreferencesLong: " + e);
                }
            }
            return ret;
        }
        SharedPreferences settings = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
        return (settings.getLong(keyName, 0));
    }

    /**
     * Removes the stanza listener first so no further messages are processed. If still connected,
     * it sends an unavailable presence and disconnects. The connection and its configuration are
     * cleared in every case, so the next worker run builds both anew.
     */
    public static void CloseConnection() {
        Log.d("XMPPTransfer", "CloseConnection");
        writeToLogFile("XMPPTransfer CloseConnection\n");

        AbstractXMPPConnection conn = App.XMPPGlobals.getXMPPConnection();

        // With no connection only the globals are cleared.
        if (conn != null) {
            StanzaListener listen = App.XMPPGlobals.getXMPPStanzaListener();
            if (listen != null) {
                conn.removeSyncStanzaListener(listen);
                App.XMPPGlobals.setXMPPStanzaListener(null);
            }

            if (conn.isConnected()) {
                writeToLogFile("XMPPTransfer CloseConnection -> Set status to offline\n");
                Presence presenceOffline = new Presence(Presence.Type.unavailable);
                try {
                    conn.sendStanza(presenceOffline);
                    conn.disconnect();
                } catch (Exception e) {
                    writeToLogFile("XMPPTransfer: " + e + "\n");
                }
            }
        }
        App.XMPPGlobals.setXMPPConnection(null);
        App.XMPPGlobals.setXMPPConnectionConfiguration(null);
    }

    //
    // device de-registration related
    //

    public static void removeUsersFromRoster() {
        // Sends an unsubscribe presence with no recipient. Then, for every stored jid of every
        // registered non-group contact, it sends an unsubscribe presence and a "dereg" message
        // carrying own userid, os, name, version code and number. Jids are cut at '#' and get the
        // server domain appended when missing; the own jid is skipped. An error on one jid doesn't
        // stop the others.
        XMPPConnection connection = App.XMPPGlobals.getXMPPConnection();
        try {
            connection.sendStanza(new Presence(Presence.Type.unsubscribe));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        String myJidStr = App.XMPPGlobals.getMyXmppJid();
        List<XMPPTransfer.XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
        for (int a = 0; a < contacts.size(); a++) {
            XMPPTransfer.XMPPContact contact = contacts.get(a);
            // Group rows and contacts without jids are skipped; the inner loop ends at the first
            // empty slot.
            if (contact.isGroup == 0 && contact.jids != null && contact.jids.length > 0) {
                // stops at the first empty jid entry
                for (int b = 0; b < contact.jids.length && contact.jids[b] != null && !contact.jids[b].isEmpty(); b++) {
                    String jid = contact.jids[b];
                    // Cutting at '#' drops the suffix stored after the jid. A jid that starts with
                    // '#' has an empty first part and is kept whole.
                    String[] parts = jid.split("#");
                    if (parts.length > 0 && parts[0] != null && !parts[0].isEmpty())
                        jid = parts[0];
                    if (!jid.equals(myJidStr)) {
                        if (!jid.endsWith("@xmpp-server.example"))
                            jid += "@xmpp-server.example";
                        final Stanza packet = new Presence(Presence.Type.unsubscribe);
                        try {
                            packet.setTo(JidCreate.from(jid));
                            if (connection != null) {
                                try {
                                    connection.sendStanza(packet);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Message msg = new Message(JidCreate.from(jid), Message.Type.normal);
                            String msgStr;
                            msgStr = "dereg\n<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                            msgStr += "\n<os>android</os>";
                            // The name falls back from MyXmppName to MyName and loses the
                            // characters removeForbiddenChars strips, so it can't break the
                            // receiver's tag parsing.
                            String name = getSharedPreferencesString("MyXmppName");
                            if (name.equals(""))
                                name = getSharedPreferencesString("MyName");
                            if (name != null && name.length() > 0)
                                msgStr += "\n<name>" + removeForbiddenChars(name) + "</name>";
                            String packageName = App.getContext().getPackageName();
                            int versionCode = 0;
                            try {
                                versionCode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // A missing package info leaves the version code at 0.
                            msgStr += "\n<vcode>" + versionCode + "</vcode>";
                            msgStr += "\n<phone>" + XMPPPhonenumber.ReadPhonenumber() + "</phone>";
                            msg.setBody(msgStr);
                            if (connection != null)
                                connection.sendStanza(msg);
                        } catch (Exception e) {
                            writeToLogFile("XMPPTransfer: " + e + "\n");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a short "dereg" message to every stored jid of every registered non-group contact. It
     * carries own userid and the contact's registered number in a recnr tag, with the same jid
     * normalization as removeUsersFromRoster.
     */
    public static void sendDeregMsgToAllContacts(String inviteMsg, boolean addInviteMsgToDeviceCalender) {
        writeMsgStatToLogFile("sendDeregMsgToAllContacts\n");
        XMPPConnection connection = App.XMPPGlobals.getXMPPConnection();
        String myJidStr = App.XMPPGlobals.getMyXmppJid();
        List<XMPPTransfer.XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
        for (int a = 0; a < contacts.size(); a++) {
            XMPPTransfer.XMPPContact contact = contacts.get(a);
            if (contact.isGroup == 0 && contact.jids != null && contact.jids.length > 0) {
                // stops at the first empty jid entry
                for (int b = 0; b < contact.jids.length && contact.jids[b] != null && !contact.jids[b].isEmpty(); b++) {
                    String jid = contact.jids[b];
                    String[] parts = jid.split("#");
                    if (parts.length > 0 && parts[0] != null && !parts[0].isEmpty())
                        jid = parts[0];
                    if (!jid.equals(myJidStr)) {
                        if (!jid.endsWith("@xmpp-server.example"))
                            jid += "@xmpp-server.example";
                        try {
                            writeMsgStatToLogFile("sendDeregMsgToAllContactssend to: " + jid + "\n");
                            Message msg = new Message(JidCreate.from(jid), Message.Type.normal);
                            String msgStr;
                            msgStr = "dereg\n<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                            msgStr += "\n<recnr>" + contact.regPhonenumber + "</recnr>";
                            msg.setBody(msgStr);
                            if (connection != null)
                                connection.sendStanza(msg);
                        } catch (Exception e) {
                            writeToLogFile("XMPPTransfer: " + e + "\n");
                        }
                    }
                }
            }
        }
    }

    //
    // group update related
    //

    public void updateChatGroupUsers(String userList, boolean addUserToGroup) {
        // userList has the form "group:user1:user2". The first part is the group id and each later
        // part a member. Every member's lasttime is refreshed, and state becomes 1 when adding. A
        // member without a row gets one, with state 1 when adding and 0 otherwise. Example:
        // "G:A:B" with addUserToGroup false refreshes or creates rows (G,A) and (G,B) without
        // changing any existing state.
        String[] parts = userList.split(":");
        SQLiteDatabase database = App.getContactsDatabaseHelper().getWritableDatabase();
        long ts = System.currentTimeMillis();
        // Index 0 is the group id, so members start at 1; a string without ':' changes nothing.
        for (int i = 1; i < parts.length; i++) {
            ContentValues args = new ContentValues();
            args.put("lasttime", ts);
            if (addUserToGroup)
                args.put("state", 1);
            // update returns the number of rows changed, so 0 means this pair is new and must be
            // inserted.
            long result = database.update("chatgroup_users", args, "groupid = ? AND userid = ?", new String[]{parts[0], parts[i]});
            if (result == 0) {
                args.put("groupid", parts[0]);
                args.put("userid", parts[i]);
                args.put("lasttime", ts);
                args.put("state", addUserToGroup ? 1 : 0);
                database.insert("chatgroup_users", null, args);
            }
        }
    }

    /**
     * Returns the members of a group. Rows whose userid is not 32 characters long are skipped, so
     * only registered users come back; name and type stay unset.
     */
    public GroupMember[] getChatGroupUsers(String grID) {
        List<GroupMember> users = new ArrayList<>();
        SQLiteDatabase database = App.getContactsDatabaseHelper().getWritableDatabase();
        Cursor c = database.rawQuery("SELECT userid,state,lasttime FROM chatgroup_users WHERE groupid = ?", new String[]{String.valueOf(grID)});
        if (c.moveToFirst()) {
            do {
                String userid = c.getString(0);
                // 32 characters is the length of a registered userid throughout the contacts
                // table.
                if (userid != null && userid.length() == 32) {
                    GroupMember gm = new GroupMember();
                    gm.userid = userid;
                    gm.state = c.getInt(1);
                    gm.lastTime = c.getLong(2);
                    gm.checked = false;
                    users.add(gm);
                }
            } while (c.moveToNext());
        }
        c.close();
        return users.toArray(new GroupMember[users.size()]);
    }

    /**
     * True when at least one row was deleted.
     */
    public static boolean deleteChatGroupUsers(String grID) {
        SQLiteDatabase database = App.getContactsDatabaseHelper().getWritableDatabase();
        long result = database.delete("chatgroup_users", "groupid = ?", new String[]{grID});
        return (result > 0);
    }

    public static boolean deleteChatGroupUser(String grID, String userID) {
        SQLiteDatabase database = App.getContactsDatabaseHelper().getWritableDatabase();
        long result = database.delete("chatgroup_users", "groupid = ? AND userid = ?", new String[]{grID, userID});
        return (result > 0);
    }

    /**
     * Without a member list, the note goes to the group id itself and the group string is just
     * that id. Otherwise the own userid is dropped from the list and from the group table, and the
     * group string becomes "group:member1:member2". Unknown members are added to the table and the
     * note goes to the remaining members. If only the own userid was given, the group string is
     * set but nothing is sent.
     */
    public void SendGroupNote(DataAdapter.LoveNoteInfo mySEL1, String grID, String[] uIDs) {
        if (uIDs == null || uIDs.length == 0) {
            mySEL1.setMsgGroup(grID);
            mSendToGroupID = grID;
            writeMsgStatToLogFile("SendGroupNote: grpID=" + grID);
            SendNote(mySEL1, grID);
            return;
        }
        List<String> uIDList = new ArrayList<>();
        String sUIDs = grID; // group id followed by the recipients, separated by ':'
        for (String uID: uIDs) {
            // The sender doesn't send itself a copy through this list, and it leaves the group
            // table.
            if (uID.equals(App.XMPPGlobals.getMyXmppUserid())) {
                deleteChatGroupUser(grID, uID);
            }
            else {
                uIDList.add(uID);
                sUIDs += ":" + uID;
            }
        }
        writeMsgStatToLogFile("SendGroupNote: grpID=" + grID + ", recipientList=" + sUIDs);
        mySEL1.setMsgGroup(sUIDs);
        if (!uIDList.isEmpty()) {
            // add recipients to chatgroup table if unknown
            updateChatGroupUsers(sUIDs, true);
            mSendToGroupID = grID;
            SendNote(mySEL1, uIDList.toArray(new String[uIDList.size()]));
        }
    }

    public void SendNote(DataAdapter.LoveNoteInfo mySEL1, String uID) {
        List<String> uIDList = new ArrayList<>();
        uIDList.add(uID);
        writeMsgStatToLogFile("SendNote: uID=" + uID);
        SendNote(mySEL1, uIDList.toArray(new String[uIDList.size()]));
    }

    /**
     * Stamps the own number as sender, saves the note, sets note mode and starts the worker, which
     * this call doesn't wait for. The sent statistic and the analytics event are recorded when the
     * worker starts, not when delivery succeeds.
     */
    public void SendNote(DataAdapter.LoveNoteInfo mySEL1, String[] uIDs) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        String myPN = XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
        mySEL1.setMsgFrom(myPN);

        DataAdapter mDataAdapter = new DataAdapter();
        mDataAdapter.open(false);
        mDataAdapter.updateLoveNote(mySEL1);
        mDataAdapter.close();

        mNoteToSend = mySEL1;

        mSendVerifyMsg = false;
        mSendNote = true;
        mSendXMPPMsg = false;
        mSyncContactsAndGetJids = false;
        mCreateXmppConnection = true;
        mSendToUserIDs = uIDs;

        // Read at send time, so a change to the setting applies from the next note on.
        mEncryptNotes = sharedPref.getBoolean("encryptNotes", true);

        String logString = "XMPPTransfer.SendNote: from#=" + myPN + ", to#=" + uIDs[0];
        logString += ", grp=" + mySEL1.getMsgGroup();
        logString += ", from=" + App.XMPPGlobals.getMyXmppUserid() + "\n";
        XMPPTransfer.writeToLogFile(logString);

        XMPPTransferThread();

        XMPPTransfer.AddNoteStatToDB(System.currentTimeMillis(), 0);
        Tracker t = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("XMMPTransfer");
        // The label lists the note's parts: S for a sheet type of 0 or more, T for text, D for a
        // drawing, P for a photo. A sheet note with text and a photo gives "STP".
        t.send(new HitBuilders.EventBuilder().setAction("sendDirectNote").setCategory("myEventCategory").setLabel((mySEL1.getSheetType()>=0 ? "S" : "")+(mySEL1.getText().length()>0 ? "T" : "")+(mySEL1.hasDrawing() ? "D" : "")+(mySEL1.hasPhoto() ? "P" : "")).build());

    }

    /**
     * The body is built here: the message in grpmsg tags, then grpid and the optional grpname and
     * grpicon. sendMessage recognizes the grpmsg tag and sends the body without the xmppmsg
     * wrapper and noteid tag. The message and name lose the characters removeForbiddenChars
     * strips.
     */
    public void SendGroupXMPPMsg(String grID, String[] uIDs, String msg, String name, String imageReqID) {
        if (enableWriteMsgStatToLogFile) {
            String uIDStr = "";
            for (String uID: uIDs) {
                uIDStr += ":" + uID;
            }
            writeMsgStatToLogFile("SendGroupXMPPMsg: grpID=" + grID + ", uIDs=" + uIDStr + ", msg=" + msg + ", name=" + name + ", icon=" + imageReqID);
        }
        msg = "<grpmsg>" + XMPPTransfer.removeForbiddenChars(msg) + "</grpmsg>";
        msg += "<grpid>" + grID + "</grpid>";
        if (name != null)
            msg += "<grpname>" + removeForbiddenChars(name) + "</grpname>";
        if (imageReqID != null)
            msg += "<grpicon>" + imageReqID + "</grpicon>";
        mSendVerifyMsg = false;
        mSendNote = false;
        mSendXMPPMsg = true;
        mSyncContactsAndGetJids = false;
        mCreateXmppConnection = true;
        mSendToUserIDs = uIDs;
        mSendToMsg = msg;
        mSendToGroupID = grID;
        mNoteIdent = null;
        XMPPTransferThread();
    }

    /**
     * Resolves the jid, without the server domain, to a userid through a substring search of the
     * jid column. If no contact matches, the list holds null; sendMessage then finds no jids for
     * it, and only the own other devices receive the message.
     */
    public void SendXMPPMsg(String jid, String msg, String noteIdent) {
        writeMsgStatToLogFile("SendXMPPMsg: to jid=" + jid + ", msg=" + msg);
        mSendVerifyMsg = false;
        mSendNote = false;
        mSendXMPPMsg = true;
        mSyncContactsAndGetJids = false;
        mCreateXmppConnection = true;
        String uid = getStringFromContactDBbyJid(jid.replace("@xmpp-server.example", ""), 1);
        List<String> uIDList = new ArrayList<>();
        uIDList.add(uid);
        mSendToUserIDs = uIDList.toArray(new String[uIDList.size()]);
        mSendToMsg = msg;
        mNoteIdent = noteIdent;
        XMPPTransferThread();
    }

    /**
     * Verification mode. The worker posts the number to the temporary-account request and receives
     * the target jid and confirmation code. It then connects without installing the message
     * listener and sends the code to that jid.
     */
    public void SendVerifyXMPPMsg(String phonenumber, XMPPPhonenumber phonenumberClass) {
        Log.d("XMPPTransfer", "SendVerifyXMPPMsg");
        mSendVerifyMsg = true;
        mSendNote = false;
        mSendXMPPMsg = false;
        mSyncContactsAndGetJids = false;
        mCreateXmppConnection = true;
        mPhonenumberToVerify = phonenumber;
        mXMPPPhonenumberClass = phonenumberClass;
        XMPPTransferThread();
    }

    //
    // phonenumber related functions
    //

    public static boolean PhonenumberIncludesPrefix(String phonenumber, String phonenumberPrefix) {
        // Both sides are normalized first, so "+49 30" is found in "0049 30 1234".
        if (phonenumber == null || phonenumber.equals("") || phonenumberPrefix == null || phonenumberPrefix.equals(""))
            return false;
        phonenumber = NormalizePhonenumber(phonenumber);
        phonenumberPrefix = NormalizePhonenumber(phonenumberPrefix);
        return phonenumber.startsWith(NormalizePhonenumber(phonenumberPrefix));
    }

    /**
     * Returns the normalized number without the prefix when it starts with it, and otherwise the
     * input unchanged. Example: "+49 151 234567" with prefix "+49" normalizes to "0049151234567",
     * starts with "0049" and returns "151234567". The normalized prefix is all digits, so
     * replaceFirst's regular expression matches it literally.
     */
    public static String RemovePrefixFromPhonenumber(String phonenumber, String phonenumberPrefix) {
        if (phonenumber == null || phonenumber.equals("") || phonenumberPrefix == null || phonenumberPrefix.equals(""))
            return phonenumber;
        String normalizedPhonenumber = NormalizePhonenumber(phonenumber);
        phonenumberPrefix = NormalizePhonenumber(phonenumberPrefix);
        if (normalizedPhonenumber.startsWith(phonenumberPrefix)) {
            return normalizedPhonenumber.replaceFirst(phonenumberPrefix, "");
        }
        return phonenumber;
    }

    /**
     * Returns the number in international form, or null when none can be made. Raw input under
     * five characters gives null. Numbers starting with "00", and "555" numbers of seven or more
     * digits, come back as they are, and so does any number when no prefix is given. A leading 0
     * is replaced by the prefix; a number of eight or more digits without one gets the prefix in
     * front; anything shorter gives null. Example: "0151 2345678" with "+49" becomes
     * "00491512345678".
     */
    public static String AddPrefixToPhonenumber(String phonenumber, String phonenumberPrefix) {
        if (phonenumber == null || phonenumber.equals("") || phonenumber.length() < 5)
            return null;
        phonenumber = NormalizePhonenumber(phonenumber);
        // "00" numbers are already international and "555" numbers are kept local, so neither gets
        // a prefix.
        if (phonenumber.startsWith("00") || (phonenumber.startsWith("555") && phonenumber.length() >= 7))
            return phonenumber; // don't add prefix to "local" numbers
        if (phonenumberPrefix == null || phonenumberPrefix.equals(""))
            return phonenumber;
        phonenumberPrefix = NormalizePhonenumber(phonenumberPrefix);
        if (phonenumber.startsWith("0")) {
            phonenumber = phonenumberPrefix + phonenumber.substring(1);
        }
        else if (phonenumber.length() >= 8) {
            phonenumber = phonenumberPrefix + phonenumber;
        }
        else return null;
        return phonenumber;
    }

    /**
     * Keeps digits and '+', turns a leading '+' into "00" and drops any other '+'. Example: "+49
     * (151) 23-45" becomes "00491512345". Null gives "", so callers can compare without null
     * checks.
     */
    public static String NormalizePhonenumber(String phonenumber) {
        if (phonenumber == null)
            return "";
        phonenumber = phonenumber.replaceAll("[^\\d+]", "");
        if (phonenumber.startsWith("+")) {
            phonenumber = "00" + phonenumber.substring(1);
        }
        phonenumber = phonenumber.replaceAll("[^\\d]", "");
        return phonenumber;
    }

    /**
     * Strips <, >, double quote, backslash and single quote, so names and texts can't open or
     * close the tags that the receiver finds with indexOf.
     */
    public static String removeForbiddenChars(String str) {
        return str.replaceAll("[<>\"\\\\']", "");
    }

    /**
     * Expects normalized numbers. When the direct comparison fails, and unless both start with 0
     * or either starts with "555", numbers of seven or more digits are retried with a country
     * prefix in front of those lacking a leading 0. The prefix comes from the entered prefix, else
     * from the number in the owner's profile, else the full locale, else the language. As a last
     * step, numbers of eight or more digits match when one ends with the other.
     */
    @SuppressLint("NewApi")
    public static boolean NormalizedPhonenumbersMatch(String phonenumber1, String phonenumber2) {
        if (phonenumber1 == null || phonenumber2 == null)
            return false;
        boolean phoneNrMatch = NormalizedPhonenumbersMatch2(phonenumber1, phonenumber2);
        // Two numbers with a leading 0 are both national, and "555" numbers never take a prefix,
        // so both cases skip the retry.
        if (!phoneNrMatch && !(phonenumber1.startsWith("0") && phonenumber2.startsWith("0"))
                && !phonenumber1.startsWith("555") && !phonenumber2.startsWith("555")) {
            if (phonenumber1.length() >= 7 && phonenumber2.length() >= 7) {
                // numbers differ: retry with the country prefix added to numbers without leading 0
                String prefix = App.XMPPGlobals.getEnteredPrefix();
                if (prefix == null || prefix.equals("")) {
                    String phonenumber = XMPPPhonenumber.ReadPhonenumberFromMeProfile();
                    if (phonenumber != null && !phonenumber.equals("")) {
                        prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
                    }
                }
                if (prefix == null || prefix.equals("")) {
                    Locale locale = App.getContext().getResources().getConfiguration().locale;
                    // The full locale is compared first, ignoring case; only if that finds nothing
                    // is the language's start tried.
                    for (int a = 0; a < XMPPPhonenumber.countryLanguages.length; a++)
                        if (locale.toString().equalsIgnoreCase(XMPPPhonenumber.countryLanguages[a])) {
                            prefix = XMPPPhonenumber.countryPredials[a];
                            break;
                        }
                    if (prefix == null || prefix.equals("")) {
                        for (int a = 0; a < XMPPPhonenumber.countryLanguages.length; a++)
                            if (locale.getLanguage().startsWith(XMPPPhonenumber.countryLanguages[a])) {
                                prefix = XMPPPhonenumber.countryPredials[a];
                                break;
                            }
                    }
                }
                if (prefix != null && !prefix.equals("")) {
                    prefix = NormalizePhonenumber(prefix);
                    String phonenumber1b = phonenumber1;
                    String phonenumber2b = phonenumber2;
                    if (!phonenumber1.startsWith("0"))
                        phonenumber1b = prefix + phonenumber1;
                    if (!phonenumber2.startsWith("0"))
                        phonenumber2b = prefix + phonenumber2;
                    // The retry runs only when at least one number changed, since identical inputs
                    // were already compared.
                    if (!phonenumber1.equals(phonenumber1b) || !phonenumber2.equals(phonenumber2b)) {
                        phoneNrMatch = NormalizedPhonenumbersMatch2(phonenumber1b, phonenumber2b);
                    }
                }
                // Example: with no prefix found, "1512345678" and "00491512345678" still match
                // here because the longer ends with the shorter.
                if (!phoneNrMatch && phonenumber1.length() >= 8 && phonenumber2.length() >= 8) {
                    if (phonenumber1.endsWith(phonenumber2)
                            || phonenumber2.endsWith(phonenumber1)) {
                        phoneNrMatch = true;
                    }
                }
            }
        }
        return phoneNrMatch;
    }

    /**
     * Equal strings match, and a "555" number never matches one without that start. Otherwise
     * digits are compared from the end over the shorter length, which must be at least 5. A
     * difference within the last seven digits means no match. Further left, a difference is
     * forgiven only where the shorter number's remaining leading digits are zeros. A number that
     * is a pure suffix of the other, with no differing digit, reaches the final false.
     */
    public static boolean NormalizedPhonenumbersMatch2(String phonenumber1, String phonenumber2) {
        if (phonenumber1.equals(phonenumber2))
            return true;
        // normal numbers should really never match local numbers - meaning starting with 555
        if ((phonenumber1.startsWith("555") && !phonenumber2.startsWith("555"))
                || (phonenumber2.startsWith("555") && !phonenumber1.startsWith("555"))) {
            return false;
        }
        int len1 = phonenumber1.length();
        int len2 = phonenumber2.length();
        // With fewer than five digits on the shorter side there is too little to compare.
        int c = (len1 < len2) ? len1 : len2;
        if (c < 5)
            return false;
        // compare the digits from the end
        for (int a = 1; a <= c; a++) {
            int i1 = len1 - a;
            char c1 = phonenumber1.charAt(i1);
            int i2 = len2 - a;
            char c2 = phonenumber2.charAt(i2);
            // Example: "01511234567" against "491511234567". The last ten digits agree; the
            // eleventh from the end is '0' against '9', past the seventh, and the shorter number's
            // first index is reached, so they match.
            if (c1 != c2) {
                if (a > 7) {
                    // add missing 0 of int prefix
                    if (c1 == '0' && len1 < len2) {
                        if (i1 <= 0) {
                            // phonenumber2 includes one more digit at start (as all before were equal)
                            return true;
                        }
                        for (int b = i1; b >= 0; b--) {
                            if (phonenumber1.charAt(b) != '0')
                                return false;
                            if (b == 0 && phonenumber2.charAt(0) == '0')
                                return true;
                        }
                    }
                    if (c2 == '0' && len2 < len1) {
                        if (i2 <= 0) {
                            // phonenumber1 includes one more digit at start (as all before were equal)
                            return true;
                        }
                        for (int b = i2; b >= 0; b--) {
                            if (phonenumber2.charAt(b) != '0')
                                return false;
                            if (b == 0 && phonenumber1.charAt(0) == '0')
                                return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Null or empty input never matches; both sides are normalized before
     * NormalizedPhonenumbersMatch.
     */
    public static boolean PhonenumbersMatch(String phonenumber1, String phonenumber2) {
        if (phonenumber1 == null || phonenumber2 == null || phonenumber1.equals("") || phonenumber2.equals(""))
            return false;

        phonenumber1 = NormalizePhonenumber(phonenumber1);
        phonenumber2 = NormalizePhonenumber(phonenumber2);

        return NormalizedPhonenumbersMatch(phonenumber1, phonenumber2);
    }

    /**
     * Scans every phone row of the system contacts in number order. Returns the raw contact id of
     * the first matching row, or 0 when nothing matches or the query gives no cursor.
     */
    private static int getRawContactIdFromSystemContacts(String phonenumber) {

        Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // querying contact data store
        Cursor phonesCursor = App.getContext().getContentResolver().query(
                uriPhone, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                null, null,
                ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");
        int rawContactId = 0;
        if (phonesCursor != null) {
            while (phonesCursor.moveToNext()) {
                String phone_number = phonesCursor.getString(0);

                if (XMPPTransfer.PhonenumbersMatch(phonenumber, phone_number)) {

                    // The raw contact id column is read as text and parsed.
                    rawContactId = Integer.parseInt(phonesCursor.getString(1));
                    break;
                }
            }

            phonesCursor.close();
        }

        return rawContactId;
    }

    /**
     * Batch form of getRawContactIdFromSystemContacts. One pass over all phone rows fills a list
     * parallel to the input, with 0 meaning unmatched. Each row fills at most the first
     * still-empty slot it matches, so duplicate input numbers take different rows. Without the
     * contacts permission all slots stay 0.
     */
    private static List<Integer> getRawContactIdsFromSystemContacts(List<String> phonenumbers) {

        List<Integer> rawContactIds = new ArrayList<>(phonenumbers.size());
        while (rawContactIds.size() < phonenumbers.size())
            rawContactIds.add(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return rawContactIds;

        Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // querying contact data store
        Cursor phonesCursor = App.getContext().getContentResolver().query(
                uriPhone, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                null, null,
                ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");
        if (phonesCursor != null) {
            while (phonesCursor.moveToNext()) {
                String phone_number = phonesCursor.getString(0);

                for (int i = 0; i < phonenumbers.size(); i++) {
                    // A slot that is already filled keeps its first match.
                    if (rawContactIds.get(i) == 0 &&
                        XMPPTransfer.PhonenumbersMatch(phonenumbers.get(i), phone_number)) {

                        rawContactIds.set(i, Integer.parseInt(phonesCursor.getString(1)));
                        break;
                    }
                }
            }

            phonesCursor.close();
        }

        return rawContactIds;
    }

    /**
     * Returns "" when there is nothing to look up or no permission; a raw contact id of 0 is
     * resolved from the number. The name is then taken from the first non-empty of: the phone
     * row's primary display name, its display name, the raw contact's primary display name, and
     * any data row of the raw contact. The last lookup can leave null.
     */
    @SuppressLint("NewApi")
    private static String getDisplayNameFromSystemContacts(String phonenumber, int rawContactId) {

        if ((phonenumber == null || phonenumber.length() == 0) &&
            rawContactId == 0)
            return "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return "";

        if (rawContactId == 0)
            rawContactId = getRawContactIdFromSystemContacts(phonenumber);

        String name = "";
        if (rawContactId != 0) {

            Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            String phoneSelection;
            String []projection;
            // DISPLAY_NAME_PRIMARY exists from API 11; older versions only offer DISPLAY_NAME.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
                phoneSelection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID+"=?";
            } else {
                projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
                phoneSelection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID+"=?";
            }

            String[] phoneSelectionArgs = {
                    String.valueOf(rawContactId)
            };
            String phoneSortOrder = ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC";
            // querying contact data store
            Cursor phonesCursor = App.getContext().getContentResolver().query(
                    uriPhone, projection, phoneSelection, phoneSelectionArgs, phoneSortOrder);
            if (phonesCursor != null) {
                if (phonesCursor.moveToNext()) {
                    name = phonesCursor.getString(0);
                    if (name == null || (name.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
                        name = phonesCursor.getString(1);
                    }
                }
                phonesCursor.close();
            }

            // Second fallback: the raw contact's own primary display name.
            if (name == null || name.equals("")) {
                // query time
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);

                projection = new String[] {ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY};
                String sortOrder = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";

                Cursor c = App.getContext().getContentResolver().query(contactUri,
                        projection, null, null, sortOrder);

                if (c != null) {
                    if (c.moveToNext()) {
                        name = c.getString(0);
                    }

                    // clean up cursor
                    c.close();
                }
            }

            // Last fallback: a data row of the raw contact, through the Data table.
            if (name == null || name.equals("")) {
                // query time
                Uri p_uri = ContactsContract.Data.CONTENT_URI;

                // querying contact data store
                projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME_PRIMARY};

                // selection clause
                phoneSelection = ContactsContract.Data.RAW_CONTACT_ID+"=?";

                // selection arguments
                phoneSelectionArgs = new String[] {
                        String.valueOf(rawContactId)
                };

                // sort order
                phoneSortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

                Cursor c = App.getContext().getContentResolver().query(p_uri,
                        projection, phoneSelection, phoneSelectionArgs, phoneSortOrder);

                if (c != null) {
                    if (c.moveToNext()) {
                        name = c.getString(0);
                    }

                    // clean up cursor
                    c.close();
                }
            }
        }

        return name;
    }

    /**
     * Returns the raw contact's first number as stored in the system contact, resolving the id
     * from the number when 0 is given; "" when nothing is found.
     */
    private static String getOrgPhonenumberFromSystemContacts(String phonenumber, int rawContactId) {

        if (rawContactId == 0)
            rawContactId = getRawContactIdFromSystemContacts(phonenumber);

        String orgPhonenumber = "";
        if (rawContactId != 0) {

            Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            String []projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };

            String phoneSelection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID+"=?";
            String[] phoneSelectionArgs = {
        String.valueOf(rawContactId)
            };
            String phoneSortOrder = ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC";
            // querying contact data store
            Cursor phonesCursor = App.getContext().getContentResolver().query(
                    uriPhone, projection, phoneSelection, phoneSelectionArgs, phoneSortOrder);
            if (phonesCursor != null) {

                if (phonesCursor.moveToNext()) {
                    orgPhonenumber = phonesCursor.getString(0);
                }
                phonesCursor.close();
            }
        }
        return orgPhonenumber;
    }

    /**
     * Returns the raw contact's first email address, resolving the id from the number only when a
     * number is given; "" when none is found.
     */
    @SuppressLint("InlinedApi")
    public static String getEmailFromSystemContacts(String phonenumber, int rawContactId) {

        if (rawContactId == 0 &&
            phonenumber != null &&
            phonenumber.length() > 0)
            rawContactId = getRawContactIdFromSystemContacts(phonenumber);

        String email = "";
        if (rawContactId != 0) {

            Uri uriEmail = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

            String []projection = new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS };

            String emailSelection = ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID+"=?";
            String[] emailSelectionArgs = {
                    String.valueOf(rawContactId)
            };

            // querying contact data store
            Cursor emailsCursor = App.getContext().getContentResolver().query(
                    uriEmail, projection, emailSelection, emailSelectionArgs, null);
            if (emailsCursor != null) {

                if (emailsCursor.moveToNext()) {
                    email = emailsCursor.getString(0);
                }
                emailsCursor.close();
            }
        }
        return email;
    }

    /**
     * Finds the app's own raw contact for a number. Without the contacts permission or the app
     * account it returns 0. Each raw contact of the account keeps "<appname> <number>" in SYNC1;
     * the part after the first space is compared with PhonenumbersMatch, and the first match not
     * marked deleted is returned.
     */
    private int getLoveNotesRawContactIdForPhonenumber(String phonenumber) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return 0;

        Account account = new Account(appname, App.getContext().getResources().getString(R.string.loveAccountType));
        AccountManager am = AccountManager.get(App.getContext());
        Account accounts[] = am.getAccountsByType(App.getContext().getResources().getString(R.string.loveAccountType));
        if (accounts.length == 0)
            return 0;

        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        String []projection = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.DELETED};
	
	Cursor c = App.getContext().getContentResolver().query(rawContactUri, projection, null, null, null);
        if (c != null) {

            int rid = 0;
            while (c.moveToNext()) {
                String sync1 = c.getString(1);
                // indexOf gives -1 when there is no space, and -1 + 1 is 0, so the whole SYNC1
                // value is compared in that case.
                String phonenumberSync = sync1.substring(sync1.indexOf(" ") + 1);
                if (phonenumberSync != null &&
                    PhonenumbersMatch(phonenumberSync, phonenumber)) {
                    String deleted = c.getString(2);
                    // Raw contacts flagged as deleted, but not yet removed, carry a DELETED value
                    // other than "0" and are passed over.
                    if (deleted != null && deleted.equals("0")) {
                        rid = (int) c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID));
                        break;
                    }
                }
            }

            c.close();

            return rid;
        }
        return 0;
    }

    /**
     * Returns the input numbers that already have an undeleted raw contact of the app account,
     * parsing SYNC1 as getLoveNotesRawContactIdForPhonenumber does. Each raw contact contributes
     * at most one number. Without permission or account the list comes back empty.
     */
    List<String> getPhonenumbersWithLoveNotesRawContactId(List<String> phonenumbers) {

        List<String> invitedPhonenumbers = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return invitedPhonenumbers;

        Account account = new Account(appname, App.getContext().getResources().getString(R.string.loveAccountType));
        AccountManager am = AccountManager.get(App.getContext());
        Account accounts[] = am.getAccountsByType(App.getContext().getResources().getString(R.string.loveAccountType));
        if (accounts.length == 0)
            return invitedPhonenumbers;

        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        String []projection = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.DELETED};
        Cursor c = App.getContext().getContentResolver().query(rawContactUri, projection, null, null, null);
        if (c != null) {

            while (c.moveToNext()) {
                String sync1 = c.getString(1);
                String phonenumberSync = sync1.substring(sync1.indexOf(" ") + 1);
                if (phonenumberSync != null) {
                    for (String phonenumberx : phonenumbers) {
                        if (PhonenumbersMatch(phonenumberSync, phonenumberx)) {
                            String deleted = c.getString(2);
                            if (deleted != null && deleted.equals("0")) {
                                long rid = c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID));
                                invitedPhonenumbers.add(phonenumberx);
                                break;
                            }
                        }
                    }
                }
            }

            c.close();

            return invitedPhonenumbers;
        }
        return invitedPhonenumbers;
    }

    /**
     * When the contact is linked to a system raw contact that has no data row of the app's contact
     * mime type, one holding the registered number is inserted; failures there are only logged.
     * The contact is then upserted into the contacts table, and false comes back only when that
     * write returned 0 or less.
     */
    @SuppressLint("InlinedApi")
    private boolean saveUserDataInDB(XMPPContact c) {

        boolean no_error = true;

        if (c.rawContactID != 0) {
            try {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, c.regPhonenumber);

                // first check if misatix-Contact-DataRow already exists
                String phonenumber = getData1PhonenumberForRawid(c.rawContactID);
                // insert a new one if it doesn't yet exist

                if (phonenumber.length() == 0) {

                    App.XMPPGlobals.mContactsSelfChanged = true;

                    values.put(ContactsContract.Data.RAW_CONTACT_ID, c.rawContactID);
                    values.put(ContactsContract.Data.MIMETYPE, App.getContext().getResources().getString(R.string.misatixContactMimeType));

                    Uri dataUri = App.getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            } catch(Exception e) {
                Log.d("XMPPTransfer", "saveUserDataInDB: failed");
            }

        }

        if (XMPPTransfer.addXMPPContactToDB(c) <= 0)
            no_error = false;

        return no_error;
    }

    /**
     * Returns the number stored in the raw contact's row of the app's contact mime type. With
     * several rows the last one read wins; "" means none exists.
     */
    private static String getData1PhonenumberForRawid(int rawid) {

        String data1 = "";
        if (rawid != 0) {
            Cursor c = App.getContext().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=? AND " +
                            ContactsContract.Data.MIMETYPE + "='" + App.getContext().getResources().getString(R.string.misatixContactMimeType) + "'",
                    new String[]{String.valueOf(rawid)}, null);

            if (c != null) {
                while (c.moveToNext()) {
                    data1 = c.getString(0);
                }

                c.close();
            }
        }

        return data1;
    }

    /**
     * creates a Bothersome Sync Account
     */
    private boolean createBothermeSyncAccount() {

        // Creates the app's sync account when no account of its type exists. Returns true when one
        // exists or was just created; a failure is logged and gives false.
        Log.d("XMPPTransfer", "createBothermeSyncAccount: mMyPhonenumber=" + mMyPhonenumber);

        boolean accountCreated = false;
        boolean accountAlreadyCreated = false;

        Account account = new Account(appname, App.getContext().getResources().getString(R.string.loveAccountType));
        AccountManager am = AccountManager.get(App.getContext());
        Account accounts[] = am.getAccountsByType(App.getContext().getResources().getString(R.string.loveAccountType));
        if (accounts.length == 0) {
            try {

                // Adds the account with an empty password and no user data.
                accountCreated = am.addAccountExplicitly(account, "", null);

            } catch (Exception e) {
                writeToLogFile("XMPPTransfer: createBothermeSyncAccount: addAccountExplicitly: " + e);
                Log.e("XMPPTransfer", "addAccountExplicitly " + e);
                e.printStackTrace();
            }
        } else {
            accountAlreadyCreated = true;
        }

        writeToLogFile("XMPPTransfer: createBothermeSyncAccount: accountCreated=" + accountCreated + ", accountAlreadyCreated=" + accountAlreadyCreated);

        boolean created = (accountCreated || accountAlreadyCreated);
        return (created);
    }

    /**
     * Adds a new contact to the android contact list
     * and joins it with the given system raw contact
     */
    @SuppressLint("NewApi")
    private boolean createAndJoinBothermeSystemContact(String phonenumber, int contactrawid, boolean OK) {

        // Links a system contact to a raw contact of the app account. An OK argument means the app
        // raw contact already exists: only the cleanup runs and false comes back. Otherwise one
        // batch inserts the raw contact with "<appname> <number>" in SYNC1, a structured name
        // copied from the system contact and a profile row. A second batch then joins the new raw
        // contact to the system one with an aggregation exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return false;

        Log.d("XMPPTransfer", "createAndJoinBothermeSystemContact: phonenumber=" + phonenumber);
        writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact1: phonenumber=" + phonenumber);

        // Without a system raw contact there is nothing to join to, so the method stops.
        if (contactrawid == 0)
            contactrawid = getRawContactIdFromSystemContacts(phonenumber);
        if (contactrawid == 0) {
            writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: getRawContactIdFromSystemContacts == 0");
            return false;
        }

        // make sure no old misatix contact is stored
        String oldphonenumber = getData1PhonenumberForRawid(contactrawid);
        // A mismatch means the app row was written for a different number. When the system raw
        // contact has no app row, the old number is "", nothing matches it, and the delete below
        // finds nothing.
        if (!PhonenumbersMatch(oldphonenumber, phonenumber)) {

            // RawContact doesn't match phonenumber anymore
            // remove the LoveNotes profile from it before reusing it

            // only delete loveNotes contact if oldphonenumber
            // is not a Android systemcontact
            if (getRawContactIdFromSystemContacts(oldphonenumber) == 0) {
                try {
                    deleteBothermeSystemContact(oldphonenumber, contactrawid);
                } catch (Exception e) {
                }
            }
        }

        // With OK set, only the cleanup above runs.
        if (OK) {
            writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: getLoveNotesRawContactIdForPhonenumber != 0");
            return false;
        }

        String displayName = getDisplayNameFromSystemContacts(phonenumber, contactrawid);
        String origPhonenumber = getOrgPhonenumberFromSystemContacts(phonenumber, contactrawid);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String accountname = appname;
        String accounttype = App.getContext().getResources().getString(R.string.loveAccountType);
        // SYNC1 and DATA1 both hold this "<appname> <number>" string, which the lookups split at
        // its first space.
        String user = appname + " " + phonenumber;
        Log.d("XMPPTransfer", "addContact: name=" + displayName + " username=" + user);
        // nameRawContactId after InsertOperation is not known yet
        ContentProviderOperation.Builder rawnameBuilder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        rawnameBuilder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountname);
        rawnameBuilder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounttype);
        rawnameBuilder.withValue(ContactsContract.RawContacts.SYNC1, user);
        ops.add(rawnameBuilder.build());
        // nameRawContactId after InsertOperation from above is known
        ContentProviderOperation.Builder nameBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // Back reference 0 points at the raw contact inserted by this batch's first operation, so
        // the name and profile rows land on it.
        nameBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        nameBuilder.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameBuilder.withValue(StructuredName.DISPLAY_NAME, displayName);
        ops.add(nameBuilder.build());
        // set Bothersome contact type
        ContentProviderOperation.Builder phoneBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        phoneBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        String mimetype = App.getContext().getResources().getString(R.string.loveProfileMimeType);
        phoneBuilder.withValue(ContactsContract.Data.MIMETYPE, mimetype);
        phoneBuilder.withValue(ContactsContract.Data.DATA1, user);
        // DATA2 keeps the number as written in the system contact, falling back to the number
        // passed in.
        if (origPhonenumber == null || origPhonenumber.isEmpty())
            phoneBuilder.withValue(ContactsContract.Data.DATA2, phonenumber);
        else
            phoneBuilder.withValue(ContactsContract.Data.DATA2, origPhonenumber);
        ops.add(phoneBuilder.build());
        ContentProviderResult[] results = null;
        App.XMPPGlobals.mContactsSelfChanged = true;
        try {
            // If the first batch fails, results stays null and the new raw contact's id is looked
            // up through the account instead.
            results = App.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: applyBatch1" + e);
            Log.e("XMPPTransfer", "addContact " + e);
            e.printStackTrace();
        }
        // memorize rawContactId for LoveProfile AggregationException below
        int nameRawContactId = 0;
        if (results != null) {
            try {
                // The new raw contact id is the last path segment of the first result's URI.
                String path = results[0].uri.getPath();
                nameRawContactId = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            } catch (Exception e) {
            }
        }
        // The fallback finds the raw contact by its SYNC1 number; it gives 0 without permission or
        // account.
        if (nameRawContactId == 0)
            nameRawContactId = getLoveNotesRawContactIdForPhonenumber(phonenumber);
        // From here on we merge the new BotContact
        // with the contactrawid
        ops.clear();
        Uri entityUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, nameRawContactId);
        Uri dataUri = Uri.withAppendedPath(entityUri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
        Cursor entityCursor = App.getContext().getContentResolver().query(
                dataUri,
                new String[]{
                        ContactsContract.RawContacts.Entity._ID,
                        ContactsContract.RawContacts.Entity.MIMETYPE
                },
                null, null, null);
        if (entityCursor != null) {
            try {
                while (entityCursor.moveToNext()) {
                    if (entityCursor.getString(1).equals(mimetype)) {
                        if ((int) entityCursor.getLong(0) != nameRawContactId)
                            continue;
                        ContentProviderOperation.Builder builder;
                        // Once you insert a type = AggregationExceptions.TYPE_KEEP_TOGETHER entry
                        // the android contacts application will treat those two ids as the same contact!
                        int type = AggregationExceptions.TYPE_KEEP_TOGETHER;
                        // Aggregation exceptions are set by updating the table with the pair of
                        // raw contact ids and the rule type.
                        builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                        builder.withValue(AggregationExceptions.TYPE, type);
                        builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, contactrawid);
                        builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, nameRawContactId);
                        ops.add(builder.build());
                    }
                }
            } finally {
                entityCursor.close();
            }
        }
        if (ops.size() > 0) {
            App.XMPPGlobals.mContactsSelfChanged = true;
            try {
                results = App.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e1) {
                writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: applyBatch2" + e1);
                Log.e("XMPPTransfer", "addContact " + e1);
                e1.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Deletes the LoveNotes raw contact for a phonenumber
     */
    private boolean deleteBothermeSystemContact(String phonenumber, int contactrawid) {
        // Deletes the app raw contact for the number. When none is found that way, it tries the
        // number held in the system raw contact's app row, but only if that old number has left
        // the system contacts. Returns true only after the delete batch ran without an exception.
        Log.d("XMPPTransfer", "deleteBothermeSystemContact: phonenumber=" + phonenumber);

        int loveNotesRawContactId = getLoveNotesRawContactIdForPhonenumber(phonenumber);
        if (loveNotesRawContactId == 0) {
            String oldphonenumber = getData1PhonenumberForRawid(contactrawid);
            if (!oldphonenumber.equals("")) {
                // Find the corresponding LoveNotes Account from the stored phonenumber
                if (getRawContactIdFromSystemContacts(oldphonenumber) == 0)
                    loveNotesRawContactId = getLoveNotesRawContactIdForPhonenumber(oldphonenumber);
            }
        }
        if (loveNotesRawContactId != 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            String[] args = new String[]{String.valueOf(loveNotesRawContactId)};
            ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.RawContacts._ID + "=?", args).build());
            App.XMPPGlobals.mContactsSelfChanged = true;
            try {
                App.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                return true;
            } catch (Exception e) {
                Log.e("XMPPTransfer", "deleteBothermeSystemContact " + e);
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Persists the shared sent-numbers set under XMPPPhonenumbersSent in the plain preferences
     * file. Below API 11 nothing is written.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void WritePhonenumbersSentToPrefs() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            Set<String> phonenumbers = App.XMPPGlobals.getPhonenumbersSent();

            SharedPreferences prefs = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Service.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();

            ed.putStringSet("XMPPPhonenumbersSent", phonenumbers);

            ed.apply();
        }
    }

    /**
     * Empty and null numbers are ignored; all access to the shared set synchronizes on the set
     * itself.
     */
    private void AddPhonenumberToPhonenumbersSentList(String phonenumber) {

        if (phonenumber != null && !phonenumber.equals("")) {
            Set<String> phonenumbers = App.XMPPGlobals.getPhonenumbersSent();
            synchronized (phonenumbers) {
                phonenumbers.add(phonenumber);
            }
        }
    }

    public static void RemovePhonenumberFromPhonenumbersSentList(String phonenumber) {

        if (phonenumber != null && !phonenumber.equals("")) {
            Set<String> phonenumbers = App.XMPPGlobals.getPhonenumbersSent();
            synchronized (phonenumbers) {
                phonenumbers.remove(phonenumber);
            }
        }
    }

    /**
     * Clearing makes the next sync post every number again, because
     * AreNotSentPhonenumbersInContacts then reports new ones.
     */
    private void ClearPhonenumbersSentList()  {

        Set<String> phonenumbers = App.XMPPGlobals.getPhonenumbersSent();
        synchronized(phonenumbers) {
            phonenumbers.clear();
        }
    }

    /**
     * A chat group member as read by getChatGroupUsers; checked is a selection flag that starts
     * false. This is an inner, non-static class, so creating one needs an XMPPTransfer instance.
     */
    public class GroupMember {
        String userid;
        String name;
        long lastTime;
        int type;
        int state;
        boolean checked;
    }

    /**
     * Decides whether a sync has numbers to post. A missing permission or an empty sent set count
     * as new. Otherwise, any system number with more than four digits after normalization that is
     * missing from the set counts. Failing that, so does any stored contact whose orgPhonenumber
     * has more than four characters and is missing from the set.
     */
    @SuppressLint("NewApi")
    public static boolean AreNotSentPhonenumbersInContacts() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        boolean areNew = false;
        Set<String> sent_phonenumbers = App.XMPPGlobals.getPhonenumbersSent();
        // An empty set counts as new, so the first sync after a clear always posts.
        if (sent_phonenumbers == null || sent_phonenumbers.size() == 0)
            return true;

        Cursor c = App.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");
        if (c != null) {
            synchronized (sent_phonenumbers) {
                while (c.moveToNext()) {
                    String phonenumber = NormalizePhonenumber(c.getString(0));
                    // Numbers of four digits or fewer after normalization are ignored.
                    if (phonenumber.length() > 4 && !sent_phonenumbers.contains(phonenumber)) {
                        areNew = true;
                        break;
                    }
                }
            }
            c.close();
        }
        if (!areNew) {  //also compare with contacts in App DB if contacts from phone don't show new contacts
            List<XMPPTransfer.XMPPContact> XMPPContacts = getAllContactsFromDB(0);
            if (XMPPContacts != null) {
                for (int i = 0; i < XMPPContacts.size(); i++) {
                    XMPPTransfer.XMPPContact xc = XMPPContacts.get(i);
                    if (xc.orgPhonenumber.length() > 4 && !sent_phonenumbers.contains(xc.orgPhonenumber)) {
                        areNew = true;
                        break;
                    }
                }
            }
        }
        return areNew;
    }

    /**
     * Both helpers force the write when their own flag is set, whether or not enableWriteToLogFile
     * is set.
     */
    public static void writeNetworkErrToLogFile(String s) {
        if (enableWriteNetworkErrToLogFile)
            writeToLogFile(s, true);
    }

    public static void writeMsgStatToLogFile(String s) {
        if (enableWriteMsgStatToLogFile)
            writeToLogFile(s, true);
    }

    public static void writeToLogFile(String s) {
        writeToLogFile(s, false);
    }

    /**
     * Appends one line to the log file, stamped with date, time and thread id. The file goes on
     * the internal card, else the external one; with neither path known the line is dropped.
     * Writes are serialized by the log lock, and the file is opened in append mode for each line.
     */
    @SuppressLint("SimpleDateFormat")
    public static void writeToLogFile(String sentence, boolean force_logging) {
        if (!enableWriteToLogFile && !force_logging) return;

        // The file name is chosen once per process, by whichever flags are set at the first write.
        if (XMPPTransfer.mLogfilename == null) {
            if (enableWriteMsgStatToLogFile)
                XMPPTransfer.mLogfilename = "log_msgstat_" + App.getContext().getResources().getString(R.string.app_name) + ".txt";
            else if (enableWriteNetworkErrToLogFile)
                XMPPTransfer.mLogfilename = "log_neterr_" + App.getContext().getResources().getString(R.string.app_name) + ".txt";
            else XMPPTransfer.mLogfilename = "log_" + App.getContext().getResources().getString(R.string.app_name) + ".txt";
        }

        synchronized (App.XMPPGlobals.getWriteToLogFileLock()) {
            String sdCard = null;
            if (DataAdapter.internalSdcard != null)
                sdCard = DataAdapter.internalSdcard;
            else if (DataAdapter.externalSdcard != null)
                sdCard = DataAdapter.externalSdcard;
            else return;

            File sdCardDir = new File(sdCard);
            if (!sdCardDir.isDirectory()) {
                sdCardDir.mkdir();
            }

            long tid = Thread.currentThread().getId();
            String s = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date(System.currentTimeMillis())) +
                    ": " + tid + ": " + sentence;
            if (!s.endsWith("\n")) {
                s += "\n";
            }
            // A trailing newline is added when missing. Only a text ending in a blank line is
            // collapsed, and then every double newline in it becomes single.
            if (s.endsWith("\n\n"))
                s = s.replace("\n\n", "\n");

            try {
                FileWriter log_filewriter = new FileWriter(new File(sdCardDir, mLogfilename), true);
                log_filewriter.write(s);
                log_filewriter.close();
            } catch (IOException e) {
                Log.e("writeToLogFile", "File write failed: " + e.toString());
            }
        }
    }

    /**
     * Starts the SharedPrefActivity of each installed related package that exposes content
     * providers, asking for the named file with request code 3127. Returns how many starts were
     * attempted.
     */
    public static int requestMisaTixSharedPreferences(Activity activity, String filename, boolean ask_own_app_first) {
        int num_calls = 0;
        String thisPkgname = App.getContext().getPackageName();
        List<String> filterApps = new ArrayList<>();
        List<PackageInfo> packages = App.getContext().getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        for (PackageInfo pi : packages) {
            if (pi != null && pi.providers != null)
                filterApps.add(pi.packageName);
        }

        for (int i = 0; i < notesPackageNames.length; i++) {
            // With ask_own_app_first false the own package is left out; with it true every
            // installed related package is asked, the own one included.
            if (filterApps.contains(notesPackageNames[i]) && ((ask_own_app_first && notesPackageNames[i].equals(thisPkgname)) || !notesPackageNames[i].equals(thisPkgname))) {
                final String path = App.getContext().getFilesDir().getPath() + File.separator + filename;
                if (!ask_own_app_first)
                    path.replace(thisPkgname, notesPackageNames[i]);
                try {
                    Intent intent = new Intent();
                    intent.setClassName(notesPackageNames[i], notesPackageNames[i] + ".SharedPrefActivity");
                    intent.putExtra("REQUESTED_FILE", filename);
                    ++num_calls;
                    // The count rises before the start, so a start that throws still counts.
                    activity.startActivityForResult(intent, 3127);
                } catch (Exception e) {
                    Log.d("XMPPTransfer", "readMisaTixSharedPreferences: " + e);
                }
            }
        }
        return num_calls;
    }

    /**
     * True when the named file exists in the own files directory and holds at least one byte; at
     * most 32 bytes are read.
     */
    public static boolean readMisaTixSharedPreferences(String filename) {
        boolean ok = false;
        FileInputStream cis = null;
        byte[] bytes = new byte[32];
        final String path = App.getContext().getFilesDir().getPath() + File.separator + filename;

        try {
            cis = new FileInputStream(path);
            if (cis.read(bytes) > 0)
                ok = true;
        } catch (IOException e) {
        } finally {
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                }
            }
        }
        return ok;
    }

    /**
     * Creates or truncates the named file and writes a single byte, which
     * readMisaTixSharedPreferences then reports as present.
     */
    public static void writeMisaTixSharedPreferences(String filename) {
        FileOutputStream fos = null;
        byte[] bytes = {1};

        try {
            fos = App.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(bytes);
        } catch (IOException e) {
            Log.d("XMPPTransfer", "writeMisaTixSharedPreferences: " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Removes the marker file; a missing file is not an error.
     */
    public static void deleteMisaTixSharedPreferences(String filename) {
        File file = new File(App.getContext().getFilesDir().getPath() + File.separator + filename);
        file.delete();
    }

    /**
     * Writes the string, followed by '#' and the current time in milliseconds, encrypted with a
     * fresh salt, as salt, IV and ciphertext into the named private file. If encryption fails the
     * file has still been opened, so it ends up truncated and empty. An empty file name does
     * nothing.
     */
    @SuppressLint("TrulyRandom")
    public static void writeMisaTixSharedData(String filename, String strToWrite) {
        if (filename.equals(""))
            return;
        FileOutputStream fos = null;
        try {
            fos = App.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
            strToWrite += "#" + System.currentTimeMillis();
            byte[] enc_bytes = null;
            try {
                byte[] buffer = null;
                final String profantiy = "YOUR_SHARED_KEY";
                byte[] salt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                byte[] key = generateKey(profantiy, salt);
                buffer = strToWrite.getBytes();
                enc_bytes = encodeBuffer(key, salt, buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (enc_bytes != null)
                fos.write(enc_bytes);
        } catch (IOException e) {
            Log.d("XMPPTransfer", "writeMisaTixSharedData: " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * True when a running process name contains one of the related package prefixes and is not
     * exactly the own package name. False when the activity manager or its process list is
     * unavailable.
     */
    public static boolean otherNOSNotesAppIsRunning() {
        String thisPkgname = App.getContext().getPackageName();
        ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : procInfos) {
            String procname = info.processName;
            if (procname.contains("com.misatix.android.bothermenotes") || procname.contains("com.misatix.android.lovenotes") ||
                    procname.contains("com.misatix.android.selfiecheckr") || procname.contains("com.misatix.android.get2clouds")) {
                if (!procname.equals(thisPkgname))
                    return true;
            }
        }
        return false;
    }

    /**
     * getResourcesForApplication throws NameNotFoundException for packages that are not installed,
     * so the first related package that doesn't throw counts as installed.
     */
    public static boolean otherNOSNotesAppIsInstalled() {
        String thisPkgname = App.getContext().getPackageName();
        PackageManager pkgmgr = App.getContext().getPackageManager();
        if (pkgmgr == null) return false;
        boolean detected = false;
        for (int i = 0; i < notesPackageNames.length; i++) {
            if (!notesPackageNames[i].equals(thisPkgname)) {
                try {
                    pkgmgr.getResourcesForApplication(notesPackageNames[i]);
                    detected = true;
                    Log.d("XMPPTransfer", "Other app installed: " + notesPackageNames[i]);
                    break;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return detected;
    }

    /**
     * Uploads a group image, deflated and encrypted with a fresh salt, and reads the response
     * without using it. It then sends an "iconChanged" group message naming "<groupid>.enc" to all
     * stored members. Members are not told when the group's isGroup value has its 4 bit set. If
     * encryption fails nothing is uploaded; with no image the request goes out without a body.
     */
    @SuppressLint("TrulyRandom")
    public static void sendGroupImageToNOS(ByteBuffer mImage_BB, String groupid) {
        try {
            URL url = new URL("https://images.example/xmpp/group_images.php?type=put&gid=" + groupid);
            final String up = "USERNAME:PASSWORD";
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(up.getBytes(), Base64.DEFAULT).trim());

            if (mImage_BB != null && mImage_BB.capacity() > 0) {
                ByteBuffer out_image_BB = null;
                // Compression runs before encryption, since ciphertext doesn't compress.
                byte[] comp_data = compress(mImage_BB.array());

                byte[] enc_bytes = null;
                try {
                    final String profantiy = "YOUR_SHARED_KEY";
                    byte[] salt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                    byte[] key = generateKey(profantiy, salt);
                    enc_bytes = encodeBuffer(key, salt, comp_data);
                    out_image_BB = ByteBuffer.wrap(enc_bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                DataOutputStream oos = new DataOutputStream(conn.getOutputStream());
                oos.write(out_image_BB.array(), 0, out_image_BB.capacity());
                oos.flush();
                oos.close();
            }

            DataInputStream ois = new DataInputStream(conn.getInputStream());
            String input;
            StringBuilder serverRequest = new StringBuilder();
            while ((input = ois.readLine()) != null) {
                serverRequest.append(input);
            }
            ois.close();

            // isGroup is read as a bit field here; its 4 bit alone decides whether members are
            // messaged.
            if ((getIntFromContactDBbyUserid(groupid, 19) & 4) == 0) {
                XMPPTransfer xmppTransfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
                GroupMember[] groupmembers = xmppTransfer.getChatGroupUsers(groupid);
                ArrayList<String> strgroupmembers = new ArrayList<>();
                for (GroupMember member : groupmembers)
                    strgroupmembers.add(member.userid);
                String mychatname = getStringFromContactDBbyUserid(groupid, 2);
                String filename = groupid + ".enc";
                xmppTransfer.SendGroupXMPPMsg(groupid, strgroupmembers.toArray(new String[strgroupmembers.size()]),
                        "iconChanged", mychatname, filename);
            }
        } catch (IOException e) {
            Log.d("XMPPTransfer", "sendGroupImageToNOS: " + e);
            writeNetworkErrToLogFile("XMPPTransfer sendGroupImageToNOS: network err: " + e);
        }
    }

    /**
     * The argument is the icon file name from a grpicon tag, such as "<groupid>.enc". The download
     * starts with the 16-byte salt from which the key is derived. The decrypted, inflated data is
     * saved as "<groupid>.jpg" in the lovenotes folder, and the group row's image is set to it.
     * Non-200 answers and network errors leave everything unchanged.
     */
    private void loadGroupImageFromNOS(String groupid) {
        try {
            URL url = new URL("https://images.example/xmpp/group_images.php?type=get&fn=" + groupid);
            final String up = "USERNAME:PASSWORD";
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(up.getBytes(), Base64.DEFAULT).trim());
            conn.connect();
            int HttpResult = conn.getResponseCode();
            if (HttpResult != HttpURLConnection.HTTP_OK)
                return;

            InputStream input = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(input, 8192);
            ByteArrayOutputStream baf = new ByteArrayOutputStream(8192);
            byte[] fileData = new byte[8192];
            int count = 0;

            while ((count = bis.read(fileData)) != -1) {
                baf.write(fileData, 0, count);
            }
            fileData = baf.toByteArray();
            if (fileData == null) return;

            // the first 16 bytes of the download hold the salt
            byte[] salt = Arrays.copyOfRange(fileData, 0, 16);
            try {
                final String profantiy = "YOUR_SHARED_KEY";
                byte[] key = generateKey(profantiy, salt);
                byte[] enc_bytes = decodeBuffer(key, fileData);
                fileData = decompress(enc_bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileData == null) return;

            String avatarImgFile = groupid.replace(".enc", ".jpg");
            File imgDir = new File(DataAdapter.getBestSdcard() + File.separator + "lovenotes");
            File imgFile = new File(imgDir, avatarImgFile);
            // A name with path parts such as "../" would resolve outside the folder and is
            // rejected here.
            if (!imgFile.getCanonicalPath().startsWith(imgDir.getCanonicalPath() + File.separator)) {
                Log.d("XMPPTransfer", "loadGroupImageFromNOS: invalid group id");
                return;
            }
            FileOutputStream fileout = new FileOutputStream(imgFile);
            try {
                fileout.write(fileData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileout.close();
            // Removing the four characters of ".jpg" gives the group's userid: for "G.enc" the
            // file is "G.jpg" and row G is updated.
            updateXMPPContactInDBbyUserid(avatarImgFile.substring(0, avatarImgFile.length() - 4),
                    avatarImgFile, 9);
        } catch (IOException e) {
            Log.d("XMPPTransfer", "loadGroupImageFromNOS: " + e);
            writeNetworkErrToLogFile("XMPPTransfer loadGroupImageFromNOS: " + e);
        }
    }

    public static boolean phonenumbersSentTimestampIsOld(){
        long now = Calendar.getInstance().getTimeInMillis();
        long pnsSentTimestamp = 0;
        try {
            pnsSentTimestamp = getSharedPreferencesLong("pnsSentTimestamp");
        } catch(NumberFormatException nfe){
            Log.d("XMPPTransfer", "" + nfe);
        }
        return true;
    }

    /**
     * Uploads the own profile image deflated and encrypted. The server answers with a number. When
     * it is positive, the current profile file is renamed to "me_<number>.jpg" and the
     * ProfileImage preference follows, so the name carries the version that later syncs compare.
     * Nothing is sent without an image or a stored own number.
     */
    @SuppressLint("TrulyRandom")
	public static void sendMyProfileImageToNOS(ByteBuffer imgByteBuff){
        if(imgByteBuff == null || imgByteBuff.capacity() == 0) return;
        String phonenumber = XMPPPhonenumber.ReadPhonenumber();
        if(phonenumber == null || phonenumber.equals("")) return;
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                    "https://www.media-server.example/xmpp/profile_images.php?type=put&uid=" + App.XMPPGlobals.getMyXmppUserid() + "&pn=" + phonenumber + "&enc=1").openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String auth = "LoveNotesXMPP:SERVER_PASSWORD";
            String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
            urlConnection.setRequestProperty("Authorization", "Basic " + base64);

	        // The whole image is deflated first, so less data is encrypted and uploaded.
	        byte[] compressedImageBuffer = compress(imgByteBuff.array());
	        
            try {
                byte[] salt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
            	byte[] key = generateKey("ENCRYPTION_PASSWORD", salt);
            	byte[] encData = encodeBuffer(key, salt, compressedImageBuffer);
            	imgByteBuff = ByteBuffer.wrap( encData );
            	
            } catch(Exception e){
            	e.printStackTrace();
            	return;
            }
            
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(imgByteBuff.array(), 0, imgByteBuff.capacity());
            dos.flush();
            dos.close();
            DataInputStream inStream = new DataInputStream(urlConnection.getInputStream());

            StringBuilder buf = new StringBuilder();
            String inputLine = "";
            while((inputLine = inStream.readLine()) != null) buf.append(inputLine);
            inStream.close();

            long rId = Long.parseLong(buf.toString());
            if(rId > 0){
                String old_imgFn = XMPPTransfer.getSharedPreferencesString("ProfileImage");
                String sDirPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
                String oldFullImgPath = sDirPath + File.separator + old_imgFn;
                File f = new File(oldFullImgPath);
                if(f.exists()){
                    String newImgFn = "me_" + rId + ".jpg";
                    String newFullImgPath = sDirPath + File.separator + newImgFn;
                    // The preference changes only if the rename succeeded, so it keeps naming a
                    // file that exists.
                    if(f.renameTo(new File(newFullImgPath))){
                        XMPPTransfer.putSharedPreferencesString("ProfileImage", newImgFn);
                    }
                }
            }
        } catch (IOException ex) {
            Log.d("XMPPTransfer", "sendMyProfileImageToNOS: " + ex);
            XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer sendMyProfileImageToNOS: network err: " + ex);
        }
    }
	
    /**
     * Downloads each named profile image; names ending in ".enc" are decrypted and inflated first.
     * The own image is saved as "me_" plus the part after "_" of the server name; others keep
     * their server name with ".enc" turned into ".jpg". Writes that would leave the lovenotes
     * folder are skipped. The part before the first "_" names the owner: 32 characters update the
     * contact by userid, anything else by number.
     */
    private void loadNewProfileImagesFromNOS(List<String> fileNames, boolean mine){
        for(int k=0; k<fileNames.size(); k++){
            try {
                String fn = fileNames.get(k);
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                        "https://www.media-server.example/xmpp/profile_images.php?type=get&fn=" + fn + "&enc=1").openConnection();
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestMethod("GET");
                String auth = "LoveNotesXMPP:SERVER_PASSWORD";
                String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
                urlConnection.setRequestProperty("Authorization", "Basic " + base64);

                urlConnection.connect();
                if (urlConnection.getResponseCode() == 200) {

                    InputStream is = urlConnection.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is, 8192);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                    byte[] buff = new byte[8192];
                    int ch;
                    while ( ( ch = bis.read(buff) ) != -1) baos.write(buff, 0, ch);
                    bis.close();
                    byte[] buf = baos.toByteArray();
                    boolean ret = true;
                    FileOutputStream fos = null;
                    // Empty downloads are skipped without touching the folder or the database.
                    if(buf == null || buf.length == 0) continue;
                    if(fn.endsWith(".enc")){
                        // the first 16 bytes of an encrypted image hold its salt
	                    byte[] salt = Arrays.copyOfRange(buf, 0, 16);
	            		try {
	            			byte[] key = generateKey("ENCRYPTION_PASSWORD", salt);
	            			byte[] decData = decodeBuffer(key, buf);
	            			buf = decompress(decData);
	            			
	            		} catch(Exception e){
	            			e.printStackTrace();
	            		}
                    }
                    String sDirPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
                    File dir = new File(sDirPath);
                    if (!dir.exists()) dir.mkdir();

                    String newFn = "";
                    String myProfileImgFullPath = "";
                    if(mine){
                        String[] arFn = fn.split("_");
                        // Example: the own server name "u_1700.enc" gives "me_1700.enc". A name
                        // without exactly one "_" gets "me_<seconds>.jpg" instead.
                        if(arFn.length == 2 && arFn[1] != null && arFn[1].length() > 0) newFn = "me_" + arFn[1];
                        else newFn = "me_" + (System.currentTimeMillis()/1000) + ".jpg";
                        myProfileImgFullPath = sDirPath + File.separator + newFn;
                    } else {
                        // Example: "G_17.enc" is saved as "G_17.jpg" and belongs to "G".
                        if(fn.endsWith(".enc")) fn = fn.replace(".enc", ".jpg");
                        myProfileImgFullPath = sDirPath + File.separator + fn;
                    }
                    File outFile = new File(myProfileImgFullPath);
                    if(!isInsideDir(dir, outFile)) continue;
                    fos = new FileOutputStream(outFile);
                    try {
	                    fos.write(buf);
	                } catch (Exception e){
	                	ret = false;
	                	e.printStackTrace();
	                }
                    fos.close();
                    String[] arFn = fn.split("_");
                    String fnKey = null;
                    if(arFn.length > 0 && arFn[0] != null && arFn[0].length() > 0) fnKey = arFn[0];
                    if(ret){
                        String old_newFn = null;
                        if(mine){
                            old_newFn = XMPPTransfer.getSharedPreferencesString("ProfileImage");
                            XMPPTransfer.putSharedPreferencesString("ProfileImage", newFn);
                        } else {
                            old_newFn = XMPPTransfer.getStringFromContactDBbyUserid(fnKey, 9);
                            newFn = fn;
                        }
                        // The replaced file is deleted only when its name differs from the new one
                        // and it lies inside the folder.
                        if(old_newFn != null && old_newFn.length() > 0 && !old_newFn.equals(newFn)){
                            String oldFullImgPath = sDirPath + File.separator + old_newFn;
                            File f = new File(oldFullImgPath);
                            if(f.exists() && isInsideDir(dir, f)) f.delete();
                        }
	                	fn = newFn;
	                }
                    if(fnKey != null){
                        if(fnKey.length() == 32) XMPPTransfer.updateXMPPContactInDBbyUserid(fnKey, fn, 9);
                        else XMPPTransfer.updateXMPPContactInDBbyPhonenumber(fnKey, fn, 9);
                    }
                }
            } catch (IOException ex) {
                Log.d("XMPPTransfer", "loadNewProfileImagesFromNOS: " + ex);
                XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer loadNewProfileImagesFromNOS: " + ex);
            }
        }
    }
	
    /**
     * Compares canonical paths with a trailing separator, so ".." segments are resolved first and
     * a sibling folder whose name only starts the same way is rejected.
     */
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }

    /**
     * Posts the first mediaBuffLen bytes of the buffer under the media id, with the device id, own
     * number and media type; callers use 1 for image data and 2 for audio. The response is only
     * logged; network errors show a toast unless silent.
     */
    @SuppressLint("TrulyRandom")
	private void sendMediaBufferToNOS(ByteBuffer mediaBuff, int mediaBuffLen, String mediaID, int mediaType){
        Log.d("XMPPTransfer", String.format("sendMediaBufferToNOS: mediaID=%s, mediaType=%d", mediaID, mediaType));
        try {
            String deviceId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                    "https://www.media-server.example/xmpp/note_media.php?type=put&id=" + mediaID + "&devid=" + deviceId
                            + "&pn=" + this.mMyPhonenumber + "&mtype=" + mediaType).openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String auth = "LoveNotesXMPP:SERVER_PASSWORD";
            String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
            urlConnection.setRequestProperty("Authorization", "Basic " + base64);

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(mediaBuff.array(), 0, mediaBuffLen);
            dos.flush();
            dos.close();
            DataInputStream inStream = new DataInputStream(urlConnection.getInputStream());

            StringBuilder buf = new StringBuilder();
            String inputLine = "";
            while((inputLine = inStream.readLine()) != null) buf.append(inputLine);
            inStream.close();
            Log.d("XMPPTransfer", String.format("sendMediaBufferToNOS: inputLine=%s", buf.toString()));
        } catch (IOException ex) {
            if(!mSilent) ShowNetworkError(ex);
            Log.d("XMPPTransfer", "sendMediaBufferToNOS: " + ex);
            XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer sendMediaBufferToNOS: network err: " + ex);
        }
    }
	
    /**
     * Fetches a media buffer by id and type. Returns null for any answer other than 200 and on
     * network errors, and otherwise the whole body wrapped in a buffer.
     */
    private ByteBuffer loadMediaBufferFromNOS(String mediaID, int mediaType){
        Log.d("XMPPTransfer", String.format("loadMediaBufferFromNOS: mediaID=%s, mediaType=%d", mediaID, mediaType));
        ByteBuffer result = null;
        try {
            String deviceId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                    "https://www.media-server.example/xmpp/note_media.php?type=get&id=" + mediaID + "&devid=" + deviceId
                            + "&pn=" + this.mMyPhonenumber + "&mtype=" + mediaType).openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            String auth = "LoveNotesXMPP:SERVER_PASSWORD";
            String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
            urlConnection.setRequestProperty("Authorization", "Basic " + base64);

            urlConnection.connect();
            if (urlConnection.getResponseCode() == 200) {
                InputStream is = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8192);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                byte[] buff = new byte[8192];
                int ch;
                while ( ( ch = bis.read(buff) ) != -1) baos.write(buff, 0, ch);
                bis.close();
                byte[] data = baos.toByteArray();
                result = ByteBuffer.wrap(data);
                return result;
            }
        } catch (IOException ex) {
            if(!mSilent) ShowNetworkError(ex);
            Log.d("XMPPTransfer", "loadMediaBufferFromNOS: " + ex);
            XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer loadMediaBufferFromNOS: " + ex);
        }
        return result;
    }

	/**
	 * Posts the own number and keeps up to five own jids from the answer, which is read up to its
	 * first empty line. Each line holding ':' contributes its part before the first ':', in order,
	 * and slots left over stay "". A network error returns false and leaves the stored jids
	 * unchanged.
	 */
	private boolean getMyJidsFromServer(String inData){
        Log.d("XMPPTransfer", "getMyJidsFromServer");
        XMPPTransfer.writeToLogFile("XMPPTransfer: getMyJidsFromServer\n");
        String outData = null;
        
        XMPPTransfer.writeToLogFile("XMPPTransfer: getMyJidsFromServer: send myPhonenumber to nos\n");
        synchronized(App.XMPPGlobals.getNosltdLock()){
            try {
                String android_id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                        "https://www.media-server.example/xmpp/get_my_xmpp_ids.php?deviceid=" + android_id).openConnection();
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestMethod("POST");
                String auth = "LoveNotesXMPP:SERVER_PASSWORD";
                String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
                urlConnection.setRequestProperty("Authorization", "Basic " + base64);
                OutputStreamWriter oStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                oStreamWriter.write(inData + "\n");
                oStreamWriter.flush();
                oStreamWriter.close();
                InputStreamReader iStreamReader = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader buffReader = new BufferedReader(iStreamReader, 8192);
                StringBuilder strBuilder = new StringBuilder();
                String line;
                while( (line = buffReader.readLine()) != null ){
                    if(line.length() <= 0) break;
                    strBuilder.append(line + "\n");
                }
                outData = strBuilder.toString();
                XMPPTransfer.writeToLogFile("XMPPTransfer: getMyJidsFromServer: received answer\n");
                iStreamReader.close();
                buffReader.close();
            } catch (IOException ex) {
                if(!mSilent) ShowNetworkError(ex);
                Log.d("XMPPTransfer", "getMyJidsFromServer: " + ex);
                XMPPTransfer.writeToLogFile("XMPPTransfer: getMyJidsFromServer: network err -> return false\n");
                return false;
            }
        }
        String[] xmppJidsA = new String[5];
        Arrays.fill(xmppJidsA, "");
        Scanner scan = new Scanner(outData);
        int count = 0;
        // Lines without ':' are skipped, and reading stops after five jids.
        while (scan.hasNextLine() && count < 5) {
            String line = scan.nextLine();
            if (line.isEmpty()) continue;
            int pos = line.indexOf(':');
            if (pos == -1) continue;
            xmppJidsA[count] = line.substring(0, pos);
            count++;
        }
        scan.close();
        App.XMPPGlobals.setMyXmppJids(xmppJidsA);
        return true;
    }
	
	/************************************************************************
	*	private sendPhonenumbersToNosAndGetJids_core()
	*		- Send phonenumbers list to NOS for each contact, using a POST-request (every number on its own line.)
	*		- Read answer lines from server line-by-line.
	*		- avoid concurrent sync-operations
	*	Parameter: sendOnlyMySimPhonenumber: 	true: send phonenumber of working sim only
	************************************************************************/
	private boolean sendPhonenumbersToNosAndGetJids_core(boolean sendOnlyMySimPhonenumber)
	{
		// Returns false only for an empty verification number or a failed request. The answer is
		// read twice: once to collect all contact numbers for two bulk system lookups, then once
		// to update the own account and every matched contact.
		boolean rc;

		// While the sync runs, the contact picker shows animation mode 2; mode 0 is set again at
		// the normal end.
		if (App.getCurrentActivity().startsWith("ContactPicker"))
		{
			ContactPickerActivity.syncAnimMode = 2;
			if (ContactPickerActivity.contactPickerIsActive)
			{
				ContactPickerActivity.updateFromExtern();
			}
		}
		
		// Parallel lists: entry i of each holds a contact's normalized number and the prefixed
		// form that was posted. not_registered lines carry the posted form, and these lists map
		// them back.
		List<String> contactsNormalizedPhonenumber = new ArrayList<>();
		List<String> phonenumberAddedPrefix = new ArrayList<>();

		// phpPostData holds all information sent to the PHP-server
		String phpPostData;
		List<XMPPContact> oldRegContacts = null;
		// Three request bodies: verification posts "create_temp_account" plus the number; a full
		// sync posts the own-number slot, the support number and every contact number; the
		// own-number-only mode posts just the own number.
		if (mSendVerifyMsg)
		{
			if (mPhonenumberToVerify.equals(""))
			{
				return false;
			}
			phpPostData = "create_temp_account" + mPhonenumberToVerify + "\n";
		}
		else if (!sendOnlyMySimPhonenumber)
		{
			if (phonenumbersSentTimestampIsOld())
			{
				// reset sent phonenumbers if last sending is old
				ClearPhonenumbersSentList();
			}
			// With nothing new to post and the same own number as last time, the request is
			// skipped and the sync counts as successful.
			if (!AreNotSentPhonenumbersInContacts() && mMyPhonenumber.equals(getSharedPreferencesString("LastUsedXMPPNr")))
			{
				return true;
			}
			
			// prefix of my phonenumber will be used for phonenumbers that don't have a prefix
			String myPhonenumberPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(mMyPhonenumber);
			
			// phpPostData starts with number of my sim
			if (mMyPhonenumber.equals(""))
			{
				// The first posted line is the own-number slot, filled with "---" when the own
				// number is unknown. The answer's first line is then treated as a contact line.
				phpPostData = "---\n";
			}
			else
			{
				// A number replaced earlier is sent once as "old,new" in the own-number slot and
				// then removed from the preferences, so later syncs send only the new one.
				String oldXmppPhonenr = getSharedPreferencesString("XmppPhoneNrOld");
				if (!oldXmppPhonenr.equals(""))
				{
					removeSharedPreference("XmppPhoneNrOld");
				}
				String tmp = "";
				if ((!oldXmppPhonenr.equals("")) && (!oldXmppPhonenr.equals(mMyPhonenumber)))
				{
					tmp = oldXmppPhonenr + ",";
				}
				phpPostData = tmp + mMyPhonenumber + "\n";
			}
			
			// add support phonenumber unless it is already contained
			final String supportPhonenumber = "55512345678901234\n";
			// The support contact's number is appended once unless already present.
			if (!phpPostData.contains("55512345678901234"))
			{
				phpPostData += supportPhonenumber;
			}
			
			// harvest phonenumbers from contacts
			oldRegContacts = getAllContactsFromDB(0);
			// Every stored contact's normalized number becomes part of the posted list, and the
			// same contacts are matched against the answer later.
			for (int i=0; i<oldRegContacts.size(); i++)
			{
				XMPPContact tmpxmpp = oldRegContacts.get(i);
				if (mRegisteredContacts == 0)
				{
					if ((tmpxmpp.regPhonenumber != null) && (!tmpxmpp.regPhonenumber.isEmpty()))
					{
						mRegisteredContacts++;
					}
				}
				// Numbers shorter than five digits are skipped. Each remaining one is added to the
				// sent set, given the own country prefix and appended unless that prefixed form
				// already stands between two newlines.
				if (tmpxmpp.normPhonenumber != null && tmpxmpp.normPhonenumber.length() >= 5)
				{
					// update list of phonenumbers which were sent to Nos
					AddPhonenumberToPhonenumbersSentList(tmpxmpp.normPhonenumber);					
					// take phonenumbers in db and add prefix for nos-db
					final String phonenumberToSend = AddPrefixToPhonenumber(tmpxmpp.normPhonenumber, myPhonenumberPrefix);
					// write phonenumber from contacts to list
					if ((phonenumberToSend != null) && !phonenumberToSend.equals("") && !phpPostData.contains("\n" + phonenumberToSend + "\n"))
					{
						contactsNormalizedPhonenumber.add(tmpxmpp.normPhonenumber);
						phonenumberAddedPrefix.add(phonenumberToSend);
						phpPostData = phpPostData + phonenumberToSend + "\n";
					}
				}
			}				
		}
		else
		{
			// send only my own phonenumber
			phpPostData = mMyPhonenumber + "\n";
		}
		writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: send phonenumbers to nos\n");
		
		// ************** Send phpPostData to NOS-server and get answer **************

		// one lock prevents concurrent requests to the server
		String serverAnswer = "";
		// The same lock guards getMyJidsFromServer and updateMsgGroupUsersInContactsDB, so only
		// one request to this backend runs at a time.
		synchronized (App.XMPPGlobals.getNosltdLock())
		{
			URL webUrl;
			try
			{
				String androidId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				// The verification request carries only the device id and phone info. The normal
				// request adds the version code, the note statistics, the stored device token and
				// the phone info.
				if (mSendVerifyMsg)
				{
					// verification request does not need version code, stats and token
					webUrl = new URL("https://www.backend.example/xmpp/create_temp_xmpp_account.php?action=create&deviceid=" + androidId + "&info=" + XMPPPhonenumber.GetPhoneInfoString());
				}
				else
				{
					String packageName = App.getContext().getPackageName();
					int myVersionCode = 0;
					try
					{
						myVersionCode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
					} catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}
					// get statistics and convert into URI string
					calcNoteStats();
					// Example: 3 notes sent and 2 received this week, totals of 40 and 35, and one
					// registered contact give "sw3_so40_rw2_ro35_bc1".
					String stats = "sw"+mSentNotesLastWeek+"_so"+mSentNotesTotal+"_rw"+mReceivedNotesLastWeek+"_ro"+mReceivedNotesTotal+"_bc"+mRegisteredContacts;
					// get Firebase token
					String newToken = getSharedPreferencesString("firebaseToken");
					
					webUrl = new URL("https://www.backend.example/xmpp/get_xmpp_ids.php?deviceid=" + androidId + "&vc=" + myVersionCode + "&stats=" + stats + "&devicetoken=" + newToken + "&info=" + XMPPPhonenumber.GetPhoneInfoString());
				}
				
				final HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) webUrl.openConnection();
				httpsUrlConnection.setAllowUserInteraction(false);
				httpsUrlConnection.setInstanceFollowRedirects(true);
				httpsUrlConnection.setDoOutput(true);
				httpsUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpsUrlConnection.setRequestMethod("POST");
				String userpassword = "XMPP_USER:XMPP_PASSWORD";
				String encodedAuthorization = new String(Base64.encodeToString(userpassword.getBytes(), Base64.DEFAULT).trim());
				httpsUrlConnection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
				
				OutputStreamWriter streamWriter = new OutputStreamWriter(httpsUrlConnection.getOutputStream());
				streamWriter.write(phpPostData);
				streamWriter.flush();
				streamWriter.close();
				InputStreamReader streamReader = new InputStreamReader(httpsUrlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(streamReader, 8192);
				
				String line;
				// Lines are read until the first empty one or the end; only non-empty lines are
				// kept.
				while ((line = reader.readLine()) != null)
				{
					if (line.length() > 0)
					{
						serverAnswer = serverAnswer + line + "\n";
					}
					else
					{
						break;
					}
				}
				
				writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: received answer\n");
				
				streamReader.close();
				reader.close();
				
			} catch (IOException e)
			{
				// A failed request clears the sent set so the next sync posts everything again,
				// and the sync reports failure.
				if (!mSilent)
				{
					ShowNetworkError(e);
				}
				Log.d("XMPPTransfer", "sendPhonenumbersToNosAndGetJids: " + e);
				writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: network err -> return false\n");
				ClearPhonenumbersSentList();
				
				return false;
			}
		}

		// calculate update-timestamp and write sent "normalised phonenumbers" to shared preferences
		if (!mSendVerifyMsg && !sendOnlyMySimPhonenumber)
		{
			// Only a full sync stamps pnsSentTimestamp and persists the sent set. After a login is
			// refused, the worker compares that stamp with the current time.
			putSharedPreferencesLong("pnsSentTimestamp", System.currentTimeMillis());
			WritePhonenumbersSentToPrefs();
		}

		// ************** Process answer **************

		String phonenumber;
		String xmppID;
		String passwort;
		String userid;
		String os;
		String rndNumber;
		String profileImageFileName;
		List<String> currentRegContacts = new ArrayList<>();
		String lastNrAddedToContacts = "";
		String confirmationCode = "";
		int lineNumber = 0;
		XMPPContact xmppContact;
		
		// First pass: the number field of every line with at least three ':' fields is collected.
		// This includes a complete own-account line. All raw contact ids are then looked up in two
		// bulk queries rather than once per line.
		Scanner scanner = new Scanner(serverAnswer);
		mRegisteredContacts = 0;
		
		// collect the phonenumbers of all registered contacts in serverAnswer
		while (scanner.hasNextLine())
		{
			String line = scanner.nextLine();
			if (line.contains(":"))
			{
				String parts[] = line.split(":");
				if (parts.length >= 3)
				{
					currentRegContacts.add(parts[0]);
				}
			}
		}
		// Both lists follow the order of currentRegContacts; listOfNosphonenrsWithContactId holds
		// the numbers that already have an app raw contact.
		final List<String> listOfNosphonenrsWithContactId = getPhonenumbersWithLoveNotesRawContactId(currentRegContacts);
		final List<Integer> listOfNosphonenrsRawContactId = getRawContactIdsFromSystemContacts(currentRegContacts);

		// process the answer
		scanner = new Scanner(serverAnswer);
		while (scanner.hasNextLine())
		{
			final String line = scanner.nextLine();
			lineNumber++;
			// The first line describes the own account when the own number is known or a
			// verification is running.
			if (lineNumber == 1 && (!mMyPhonenumber.equals("") || mSendVerifyMsg))
			{
				// first line: <phonenumber:xmppID:password:uid>
				if (line.startsWith("not_registered"))
				{
					// The server no longer knows this device: own jid, password and userid are
					// cleared and XMPPPhonenumber.DeletePhonenumber is called.
					App.XMPPGlobals.setMyXmppJid("");
					App.XMPPGlobals.setMyXmppPW("");
					App.XMPPGlobals.setMyXmppUserid("");
					XMPPPhonenumber.DeletePhonenumber(false);
				}
				else
				{
					// The temporary account can't be created. The code prompt is dismissed, an
					// alert explains why, and the rest of the answer is ignored.
					if (mSendVerifyMsg && line.startsWith("cant_create_temp_account"))
					{
						AlertDialog askUserForAuthcodeDlg = App.XMPPGlobals.getAskUserForAuthcodeDlg();
						if (askUserForAuthcodeDlg != null)
						{
							try
							{
								askUserForAuthcodeDlg.dismiss();
							}
							catch (Exception dummy)
							{
								
							}
							App.XMPPGlobals.setAskUserForAuthcodeDlg(null);
						}
						if(line.contains("not_registered"))
						{
							XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.cant_create_temp_account));
						}
						else
						{
							XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.wont_create_temp_account));
						}
						break;
					}
					else
					{
						if (line.contains(":"))
						{
							String[] parts = line.split(":");
							// Own-account line: number, jid, password, then the confirmation code
							// in verification mode or the userid otherwise, and optionally the
							// server's name for the own profile image, "noimage" when it has none.
							if (parts.length >= 4)
							{
								phonenumber = parts[0];
								xmppID = parts[1];
								passwort = parts[2];
								if (mSendVerifyMsg)
								{
									confirmationCode = parts[3];
									userid = null;
									rndNumber = null;
								}
								else
								{
									userid = parts[3];
									rndNumber = (parts.length >= 5) ? parts[4] : null;
									confirmationCode = null;
								}
								
								writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: myphonenumber="+phonenumber+", myjid="+xmppID+", myuserid="+userid+"\n");
								
								App.XMPPGlobals.setMyXmppJid(xmppID);
								App.XMPPGlobals.setMyXmppPW(passwort);
								App.XMPPGlobals.setMyXmppUserid(userid);
	
								// send profile image of this user to the backend server if it is new
	
								boolean profileImageIsNewer = false;
								// Profile image names carry a version after "_" in their base
								// name; the server name "u_1700.enc" gives 1700. A local image
								// that is missing, empty or older is replaced by the server's; a
								// strictly newer local one is uploaded; equal versions do nothing.
								// Without a server image, any local one is uploaded.
								if ((rndNumber != null) && (!rndNumber.equals("noimage")))
								{
									long rawRndnr = 0;
									String[] parts2 = rndNumber.split("\\.");
									if (parts2.length > 0)
									{
										if ((parts2[0] != null) && (parts2[0].length() > 0))
										{
											parts2 = parts2[0].split("_");
											if ((parts2.length > 1) && (parts2[1] != null) && (parts2[1].length() > 0))
											{
												rawRndnr = Long.parseLong(parts2[1]);
											}
										}
									}
									String outputDir = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
									String myProfileImageFileName = getSharedPreferencesString("ProfileImage");
									long itsRndNr = 0;
									File profileImage = null;
									if (myProfileImageFileName.length() > 0)
									{
										parts2 = myProfileImageFileName.split("\\.");
										if (parts2.length > 0)
										{
											if ((parts2[0] != null) && (parts2[0].length() > 0))
											{
												parts2 = parts2[0].split("_");
												if ((parts2.length > 1) && (parts2[1] != null) && (parts2[1].length() > 0))
												{
													itsRndNr = Long.parseLong(parts2[1]);
												}
											}
										}
										String filename = outputDir + File.separator + myProfileImageFileName;
										profileImage = new File(filename);
									}
									int itsLength = 0;
									if (profileImage != null)
									{
										itsLength = (int) profileImage.length();
									}
									if ((profileImage != null) && (itsLength != 0) && (itsRndNr >= rawRndnr))
									{
										if ((itsRndNr > 0) && (itsRndNr > rawRndnr))
										{
											profileImageIsNewer = true;
										}
									}
									else
									{
										// The server image is newer, or the local file is missing
										// or empty, so it is downloaded as the own image.
										List<String> zeroList = new ArrayList<>();
										zeroList.add(rndNumber);
										loadNewProfileImagesFromNOS(zeroList, true);
									}
								}
								else
								{
									// the server has no image of mine -> send it
									profileImageIsNewer = true;
								}
								if (profileImageIsNewer)
								{
									String outputDir = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
									String myProfileImageFileName = getSharedPreferencesString("ProfileImage");
									File profileImage = null;
									if (myProfileImageFileName.length() > 0)
									{
										String filename = outputDir + File.separator + myProfileImageFileName;
										profileImage = new File(filename);
									}
									int itsLength = 0;
									if (profileImage != null)
									{
										itsLength = (int) profileImage.length();
									}
									// The whole file is read into memory and handed to
									// sendMyProfileImageToNOS, which deflates, encrypts and
									// uploads it.
									if (itsLength > 0)
									{
										byte[] imageAsBytes = new byte[itsLength];
										try
										{
											BufferedInputStream buf = new BufferedInputStream(new FileInputStream(profileImage));
											buf.read(imageAsBytes, 0, imageAsBytes.length);
											buf.close();
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}
										if (imageAsBytes.length > 0)
										{
											ByteBuffer payloadBuf = ByteBuffer.wrap(imageAsBytes);
											if (payloadBuf.capacity() > 0)
											{
												sendMyProfileImageToNOS(payloadBuf);
											}
										}
									}
								}
								// The code is kept for the verification message sent after login,
								// and handed to the phone number object.
								if (mSendVerifyMsg)
								{
									mAuthCode = confirmationCode;
									mXMPPPhonenumberClass.SetAuthCode(confirmationCode);
								}
								
								// Only a normal sync stores the jid; a verification answer belongs
								// to a temporary account.
								if (!mSendVerifyMsg)
								{
									putSharedPreferencesString("MyXmppJid1", xmppID);
								}
							}
						}
						else
						{
							// A line without ':' that mentions "unregistered" also clears the own
							// account and number.
							if (line.contains("unregistered"))
							{
								App.XMPPGlobals.setMyXmppJid("");
								App.XMPPGlobals.setMyXmppPW("");
								App.XMPPGlobals.setMyXmppUserid("");
								XMPPPhonenumber.DeletePhonenumber(false);
							}
						}
					}
				}
			}
			else
			{
				// other lines: contacts registered on the server
				if (line.contains(":"))
				{
					// Contact line: number, jid, userid, then optionally os, a field not read
					// here, "blocked" and the server's profile image name.
					String[] parts = line.split(":");
					if (parts.length >= 3)
					{
						phonenumber = parts[0];
						xmppID = parts[1];
						userid = parts[2];
						os = (parts.length > 3) ? parts[3] : null;
						
						String blockedValue = (parts.length > 5) ? parts[5] : null;
						String profileImage = (parts.length > 6) ? parts[6] : null;
						
						// strip the part after '#' from the jid
						String xmppIDWithoutResource = xmppID;
						// The bare jid is used to find an existing slot, while the full jid,
						// suffix included, is what gets stored.
						String[] tempArray = xmppID.split("#");
						if ((tempArray.length > 0) && (tempArray[0] != null) && !tempArray[0].isEmpty())
						{
							xmppIDWithoutResource = tempArray[0];		// if split didnt work -> keep original value
						}
						
						// In a normal sync the line updates contacts; in verification mode it only
						// names the account the code is sent to.
						if (!mSendVerifyMsg)
						{
							// profile image currently stored for this contact
							profileImageFileName = getStringFromContactDBbyUserid(userid, 9);
	
							// write Botherme contact to system contacts if a raw contact exists
							int myRawContactId = listOfNosphonenrsRawContactId.get(currentRegContacts.indexOf(phonenumber));
							if (myRawContactId != 0)
							{
								writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids#"+lineNumber+": createAndJoinBothermeSystemContact("+phonenumber+")\n");
								// hasUserid means an app raw contact already exists, so
								// createAndJoinBothermeSystemContact only runs its cleanup. Adding
								// the number afterwards keeps a second line for the same number,
								// another device, from creating a second raw contact.
								boolean hasUserid = listOfNosphonenrsWithContactId.contains(phonenumber);
								createAndJoinBothermeSystemContact(phonenumber, myRawContactId, hasUserid);
								if (!hasUserid)
								{
									listOfNosphonenrsWithContactId.add(phonenumber);
								}
							}
																				
							// look if the server answer matches any of the phonenumbers from our contacts
							boolean blocked = ((blockedValue != null) && blockedValue.equals("blocked"));
							if (oldRegContacts != null)
							{
								for (int i = 0; i < oldRegContacts.size(); i++)
								{
									xmppContact = oldRegContacts.get(i);
									// For each line, only the first stored contact with a matching
									// number is updated.
									if (PhonenumbersMatch(xmppContact.normPhonenumber, phonenumber))
									{
										// Jid slots are cleared only when a new number begins.
										// Consecutive lines for one number, one per device,
										// therefore fill successive slots instead of wiping each
										// other.
										if (!lastNrAddedToContacts.equals(phonenumber))
										{
											lastNrAddedToContacts = phonenumber;
											if (xmppContact.jids != null)
											{
												Arrays.fill(xmppContact.jids, "");			// clear all jids contained in xmppContact
											}
										}
										
										// now check if xmppContact.jids already contains our received xmppIDWithoutResource;
										// find the jid that matches our xmppIDWithoutResource or add it in an empty slot of xmppContact.jids
										if (xmppContact.jids != null)
										{
											// A slot that starts with the bare jid is replaced by
											// the full jid; otherwise the jid goes into the first
											// empty slot. With all five slots taken, the jid is
											// dropped.
											for (int j = 0; j < xmppContact.jids.length; j++)
											{
												if ((xmppContact.jids[j] != null) && xmppContact.jids[j].startsWith(xmppIDWithoutResource))
												{
													// this jid is already in list of jids of xmppContact - replace it in case it's different
													if (!xmppContact.jids[j].equals(xmppID))
													{
														xmppContact.jids[j] = xmppID;
													}
													break;
												}
												if ((xmppContact.jids[j] == null) || (xmppContact.jids[j].length() == 0)) //the jid is not in list -> add jid to xmppContact.jids on position of empty entry
												{
													xmppContact.jids[j] = xmppID;
													break;
												}
											}
										}
										else
										{
											xmppContact.jids = new String[5];
											Arrays.fill(xmppContact.jids, "");
											xmppContact.jids[0] = xmppID;
										}
										// and now write all information about this contact back to database
										xmppContact.userid = userid;
										xmppContact.os = os;
										xmppContact.regPhonenumber = phonenumber;
										// A contact without a stored orgPhonenumber keeps the
										// normalized server number in that field.
										if ((xmppContact.orgPhonenumber == null) || (xmppContact.orgPhonenumber.length() == 0))
										{
											xmppContact.orgPhonenumber = NormalizePhonenumber(phonenumber);
										}
										xmppContact.profileImage = profileImageFileName;
										xmppContact.blocked = blocked;
										if (!xmppContact.regPhonenumber.equals(""))
										{
											if (xmppContact.regPhonenumber.equals("55512345678901234"))		// overwrite support contact name
											{
												xmppContact.name = "App Support";
											}
										}
										oldRegContacts.remove(i);
										oldRegContacts.add(i, xmppContact);
										// Counts the contacts matched in this answer; the total is
										// sent as bc in the next sync's statistics.
										mRegisteredContacts++;
										saveUserDataInDB(xmppContact);
										break;
									}
								}
							}
							
							// do we need to update the profileImage for this jid? (this is the case if the image-file name has changed)
							if ((profileImage != null) && (!profileImage.equals("noimage")))
							{
								// The stored name minus its last three characters is compared with
								// the start of the server name, so only the extension may differ.
								// Example: stored "u_17.jpg" against server "u_17.enc" compares
								// "u_17." and needs no download, while "u_18.enc" is queued.
								boolean updateProfileImage = ((profileImageFileName == null) || (profileImageFileName.length() == 0) || (!profileImageFileName.regionMatches(0, profileImage, 0, profileImageFileName.length() - 3)));
								if (updateProfileImage)
								{
									if (!mNewProfileImages.contains(profileImage))
									{
										mNewProfileImages.add(profileImage);
									}
								}
							}
						}
						else
						{
							// answer is for xmpp verification only
							mSendToXmppJid = xmppIDWithoutResource;
						}
					}
				}
				else
				{
					// not_registered line
					int pos = line.indexOf("not_registered");
					// Line form "<number>not_registered". Only numbers in posted form, starting
					// with "00" or "555", are handled. The first matching stored contact with a
					// registered number loses that number and its app raw contact, and the contact
					// behind the posted number loses all its jids.
					if (pos != -1)
					{
						String phonenumberToDelete = line.substring(0, pos);
						if (phonenumberToDelete.startsWith("00") || phonenumberToDelete.startsWith("555"))
						{
							writeToLogFile("not_registered " + phonenumberToDelete);
							if (oldRegContacts != null)
							{
								for (int i = 0; i < oldRegContacts.size(); i++)
								{
									xmppContact = oldRegContacts.get(i);
									if ((xmppContact.regPhonenumber != null) && !xmppContact.regPhonenumber.equals("") && PhonenumbersMatch(xmppContact.normPhonenumber, phonenumberToDelete))
									{
										// delete Botherme system contact of this contact, if it exists
										deleteBothermeSystemContact(phonenumberToDelete, xmppContact.rawContactID);
										// cleanup contact database entry for this xmpp id
										updateXMPPContactInDBbyPhonenumber(xmppContact.normPhonenumber, "", 3);
										break;
									}
								}
							}
							// cleanup contact database entries for this xmpp id
							int pos2 = phonenumberAddedPrefix.indexOf(phonenumberToDelete);
							if (pos2 != -1)
							{
								String normPhonenumber = contactsNormalizedPhonenumber.get(pos2);
								String emptyJidList[] = new String[5];
								Arrays.fill(emptyJidList, "");
								updateXMPPContactInDBbyPhonenumber(normPhonenumber, emptyJidList, 6);
								String tmpStr = getStringFromContactDBbyPhonenumber(normPhonenumber, 1);
								// A registered 32-character userid is replaced by the current time
								// followed by the raw contact id, a local-only id, so the contact
								// no longer counts as registered. Time 1700000000000 and raw id 42
								// give "170000000000042".
								if ((tmpStr != null) && (tmpStr.length() == 32))
								{
									updateXMPPContactInDBbyPhonenumber(normPhonenumber, System.currentTimeMillis() + getStringFromContactDBbyPhonenumber(normPhonenumber, 20), 1);
								}
							}
						}
					}
				}
			}
		}
		scanner.close();
		
		// get all available jids from the server for my phonenumber
		if (!mMyPhonenumber.equals("") && !sendOnlyMySimPhonenumber)
		{
			// After a full sync the own jid list is refreshed; a failure there doesn't fail the
			// sync.
			getMyJidsFromServer(mMyPhonenumber);
		}

		// ********************** exit function ********************

		writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: return\n");
		
		// Only full, non-silent SyncContacts runs set this flag.
		if (mShowSyncReadyToast)
		{
			XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.syncCompleted));
		}
		
		if (App.getCurrentActivity().startsWith("ContactPicker"))
		{
			ContactPickerActivity.syncAnimMode = 0;
			if (ContactPickerActivity.contactPickerIsActive)
			{
				ContactPickerActivity.updateFromExtern();
			}
		}
		rc = true;
		
		return rc;
	}

    /**
     * Starts a fresh list of profile images to fetch. The own-number-only mode runs without the
     * send lock and fetches no images. Full and verification syncs hold the lock for request and
     * answer, and the queued images are downloaded only after it is released.
     */
    private boolean sendPhonenumbersToNosAndGetJids(boolean forceUpdatePhoneNumbers) {
        Log.d("XMPPTransfer", "sendPhonenumbersToNosAndGetJids");
        writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids\n");

        mNewProfileImages = new ArrayList<String>();

        boolean ret;
        if(forceUpdatePhoneNumbers)
            ret = sendPhonenumbersToNosAndGetJids_core(forceUpdatePhoneNumbers);
        else {
            synchronized(App.XMPPGlobals.getSendPhonenumbersLock()) {
                ret = sendPhonenumbersToNosAndGetJids_core(forceUpdatePhoneNumbers);
            }

            if(mNewProfileImages.size() > 0) {
                loadNewProfileImagesFromNOS(mNewProfileImages, false);
                mNewProfileImages.clear();
            }
        }

        return ret;
    }

    /**
     * The value is split on ':' and every entry after the first is a user id. Those whose first
     * stored jid is empty are posted one per line; when none are, nothing is requested. Users
     * still without a jid afterwards are removed from the group named by the first entry.
     */
    private void updateMsgGroupUsersInContactsDB(String value) {
        String[] group_members = value.split(":");

        String postdata = "";
        for(int i=1; i<group_members.length; i++) {
            String nickname = getStringFromContactDBbyUserid(group_members[i], 6);
            if(nickname == null || nickname.length() == 0)
                postdata += (group_members[i] + "\n");
        }

        if(postdata.length() == 0)
            return;

        String retval = "";
        synchronized(App.XMPPGlobals.getNosltdLock()) {
            try {
                Context context = App.getContext();
                String android_id = Settings.Secure.getString(context.getContentResolver(),
                                                              Settings.Secure.ANDROID_ID);

                URL url = new URL("https://www.messaging-backend.example/xmpp/get_just_jids.php?deviceid=" +
                                  android_id);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                String authstring = "XMPP_USER:XMPP_PASSWORD";
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authstring.getBytes(),Base64.DEFAULT).trim());

                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                osw.write(postdata);
                osw.flush();
                osw.close();

                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader buff = new BufferedReader(in, 8192);
                String line;
                do {
                    line = buff.readLine();
                    if(line == null || line.length() <= 0)
                        break;
                    retval += (line + "\n");
                } while(true);
                in.close();
                buff.close();
            }
            catch(IOException e) {
                Log.d("XMPPTransfer", "updateMsgGroupUsersInContactsDB: " + e);
                return;
            }
        }

        // Each response line is JID:KEY; the keys of one JID are collected and saved with it
        Scanner s = new Scanner(retval);
        XMPPContact contact;
        String prev_jid = "";
        String[] keys = new String[5];
        int pos = 0;
        while(s.hasNextLine()) {
            String nextData = s.nextLine();
            if(!nextData.contains(":"))
                continue;
            // The first field is saved as the row's userid and the 32-character prefixes of the
            // second field as its jid slots, up to five. The row is saved after each line, so it
            // grows while lines for the same first field follow; a new first field starts with
            // empty slots.
            String[] vals = nextData.split(":");
            if(vals.length < 2)
                continue;
            String jid = vals[0];
            String key = vals[1];
            if(!prev_jid.equals(jid)) {
                Arrays.fill(keys, "");
                prev_jid = jid;
                pos = 0;
            }
            if(key.length() < 32 || pos >= keys.length)
                continue;
            String key_hash = key.substring(0, 32);
            keys[pos++] = key_hash;
            contact = new XMPPContact("",
                                      "",
                                      jid,
                                      "",
                                      keys,
                                      "",
                                      "",
                                      false,
                                      "",
                                      "",
                                      "",
                                      false,
                                      0);
            saveUserDataInDB(contact);
        }
        s.close();

        for(int i=1; i<group_members.length; i++) {
            String nickname = getStringFromContactDBbyUserid(group_members[i], 6);
            if(nickname == null || nickname.length() == 0)
                deleteChatGroupUser(group_members[0], group_members[i]);
        }
    }

    /**
     * Chooses between the two toasts. A message containing "Unable to resolve host" means no
     * network at once. Otherwise the active network decides, and a missing connectivity service
     * counts as a network being present.
     */
    public static void ShowNetworkError(IOException e) {
        Log.d("XMPPTransfer", "ShowNetworkError(): " + e);
        // 1: no network, 0: network present but request failed
        int iret = 1;
        if(e == null || e.getMessage() == null || !e.getMessage().contains("Unable to resolve host")) {
            ConnectivityManager cmanager = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cmanager != null) {
                NetworkInfo ninfo = cmanager.getActiveNetworkInfo();
                if(ninfo != null) {
                    iret = ninfo.isConnected() ? 0 : 1;
                }
                else
                    iret = 1;
            }
            else
                iret = 0;
        }
        if(iret != 0) {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.no_network));
        }
        else {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
        }
    }

    /**
     * Deflates the whole input with default settings. Returns null only if closing the output
     * stream fails.
     */
    private static byte[] compress(byte[] input) {
        Deflater deflater = new Deflater();
        deflater.setInput(input);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];

        deflater.finish();
        while(!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        deflater.end();
        try {
            outputStream.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }

        byte[] output = outputStream.toByteArray();

        Log.d("XMPPTransfer", "compress: Original: " + input.length + ", Compressed: " + output.length);
        return output;
    }

    /**
     * Inflates one complete deflate stream. A wrong password shows up here: AES-CTR decrypts any
     * bytes without error, and the resulting garbage either raises DataFormatException or stops
     * needing more input, both of which give null.
     */
    private byte[] decompress(byte[] input) {
        Inflater inflater = new Inflater();
        inflater.setInput(input);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];

        // A truncated input, on which inflate returns 0 and needs more input, or a stream that is
        // not valid deflate data returns null.
        while(!inflater.finished()) {
            int count = 0;
            try {
                count = inflater.inflate(buffer);
            }
            catch(DataFormatException e) {
                e.printStackTrace();
                return null;
            }
            if(count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                inflater.end();
                return null;
            }
            outputStream.write(buffer, 0, count);
        }
        inflater.end();

        try {
            outputStream.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] output = outputStream.toByteArray();

        Log.d("XMPPTransfer", "decompress: Original: " + input.length + ", Decompressed: " + output.length);
        return output;
    }

    /**
     * Installs the listener for normal messages and dispatches each body on its start. "online"
     * and "dereg" update contact state. Otherwise, unless the msgid was seen before,
     * "temp_auth_code" shows a verification code, xmppmsg carries delivery receipts, grpmsg
     * carries group changes, and anything else is a note. It is registered as a synchronous
     * listener, so Smack calls it in the order stanzas arrive.
     */
    private void startMessageHandler(final XMPPTCPConnection xmppConnection) {

        StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
        StanzaListener stanzaListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                Message message = (Message) stanza;
                if (message.getType() == Message.Type.normal) {
                    String body = message.getBody();
                    if (body == null)
                        return;

                    // The resource after '/' is cut, leaving the bare jid used for lookups and
                    // replies.
                    String from = message.getFrom().asUnescapedString();
                    if (from != null && from.contains("/"))
                        from = from.substring(0, from.indexOf("/"));
                    Log.d("XMPPTransfer", String.format(": MessageFilter(normal): %s: %s", from, body));
                    writeMsgStatToLogFile("XMPPTransfer: MessageFilter(normal): from: " + from + ", body: " + body);

                    String userid = "";
                    int useridStartPos = body.indexOf("<userid>");
                    int useridEndPos = body.indexOf("</userid>");
                    // Messages from a userid whose contact row has the block flag set are dropped.
                    if (useridStartPos != -1 && useridEndPos != -1) {
                        userid = body.substring(useridStartPos + 8, useridEndPos);
                        if (getBoolFromContactDBbyUserid(userid, 10)) // contact was deleted
                            return;
                    }

                    String phonenumber = "";
                    int phonenumberStartPos = body.indexOf("<phone>");
                    int phonenumberEndPos = body.indexOf("</phone>");
                    if (phonenumberStartPos != -1 && phonenumberEndPos != -1)
                        phonenumber = body.substring(phonenumberStartPos + 7, phonenumberEndPos);

                    String vCode = "";
                    int vCodeStartPos = body.indexOf("<vcode>");
                    int vCodeEndPos = body.indexOf("</vcode>");
                    if (vCodeStartPos != -1 && vCodeEndPos != -1)
                        vCode = body.substring(vCodeStartPos + 7, vCodeEndPos);

                    // A name from the system contacts wins over the name the sender put in the
                    // message.
                    String displayName = getDisplayNameFromSystemContacts(phonenumber, 0);
                    if (displayName == null || displayName.length() == 0) {
                        int nameStartPos = body.indexOf("<name>");
                        int nameEndPos = body.indexOf("</name>");
                        if (nameStartPos != -1 && nameEndPos != -1)
                            displayName = body.substring(nameStartPos + 6, nameEndPos);
                    }

                    String deviceOS = "";
                    int osStartPos = body.indexOf("<os>");
                    int osEndPos = body.indexOf("</os>");
                    if (osStartPos != -1 && osEndPos != -1)
                        deviceOS = body.substring(osStartPos + 4, osEndPos);

                    // An online sender with a number, but no contact row or a null registered
                    // number, gets a placeholder contact whose first jid is the sender's local
                    // part plus "#" and its version code. Pending notes for that jid are then
                    // resent.
                    if (body.startsWith("online")) {
                        if (!userid.equals("") && getStringFromContactDBbyUserid(userid, 3) == null && !phonenumber.equals("")) {
                            // create dummy profile:
                            String[] xjids = new String[5];
                            Arrays.fill(xjids, "");
                            xjids[0] = from.replace("@xmpp-server.example", "") + "#" + vCode;
                           XMPPContact xc = new XMPPContact(NormalizePhonenumber(phonenumber), phonenumber, userid,
                                                             displayName, xjids, deviceOS, "", false,
                                                             "", "", "", false, 0);
                            saveUserDataInDB(xc);
                        }
                        SendMessagesToSendToJid(from);
                    }
                    else if (body.startsWith("dereg")) {
                        // Removes the sender's jid from the contact's five slots by shifting later
                        // slots left: slots a, b, c with sender b become a, c. When no slot is
                        // left, the contact's app raw contact is deleted.
                        if (!userid.equals("")) {
                            int type = getIntFromContactDBbyUserid(userid, 20);
                            if (phonenumber.length() == 0)
                                phonenumber = getStringFromContactDBbyUserid(userid, 3);
                            String[] xjids = getStringsFromContactDBbyUserid(userid, 6);
                            if (xjids == null)
                                return;
                            boolean removeJid = false;
                            int i;
                            for (i = 0; i < 4; i++) {
                                if (from.startsWith(xjids[i]))
                                    removeJid = true;
                                if (removeJid)
                                    xjids[i] = xjids[i+1];
                            }
                            xjids[4] = "";
                            updateXMPPContactInDBbyPhonenumber(phonenumber, xjids, 6);
                            if (xjids[0].length() == 0) { // after deleting 'from', xjids is empty (contact has no other devices)
                                deleteBothermeSystemContact(phonenumber, type);
                            }
                        }
                    }
                    else {
                        // Only note bodies are checked. Looking up a msgid also records it, so a
                        // second delivery of the same note within fourteen days is ignored.
                        boolean isAlreadyReceived = false;
                        if (!body.startsWith("<xmppmsg>") && !body.startsWith("<grpmsg>")) {
                            String msgId = "";
                            int msgIdStartPos = body.indexOf("<msgid>");
                            int msgIdEndPos = body.indexOf("</msgid>");
                            if (msgIdStartPos != -1 && msgIdEndPos != -1) {
                                msgId = body.substring(msgIdStartPos + 7, msgIdEndPos);
                                isAlreadyReceived = IsReceivedMsgIdAlreadyInDB(msgId);
                            }
                        }
                        if (!isAlreadyReceived) {
                            String grpName = null;
                            String grpIcon = null;
                            String grpId = null;

                            int grpNameStartPos = body.indexOf("<grpname>");
                            int grpNameEndPos = body.indexOf("</grpname>");
                            if (grpNameStartPos != -1 && grpNameEndPos != -1)
                                grpName = body.substring(grpNameStartPos + 9, grpNameEndPos);

                            int grpIconStartPos = body.indexOf("<grpicon>");
                            int grpIconEndPos = body.indexOf("</grpicon>");
                            if (grpIconStartPos != -1 && grpIconEndPos != -1)
                                grpIcon = body.substring(grpIconStartPos + 9, grpIconEndPos);

                            int grpIdStartPos = body.indexOf("<grpid>");
                            int grpIdEndPos = body.indexOf("</grpid>");
                            if (grpIdStartPos != -1 && grpIdEndPos != -1)
                                grpId = body.substring(grpIdStartPos + 7, grpIdEndPos);

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

                            // The chat counts as open if it is active or was left less than 6000
                            // ms ago.
                            boolean chatViewWasActiveWhenNoteArrived = false;
                            if (App.getChatViewActivityStarted()) {
                                long laTime = System.currentTimeMillis() - ChatViewActivity.lastActiveTime;
                                chatViewWasActiveWhenNoteArrived = ChatViewActivity.isActive || laTime < 6000;
                                Log.d("XMPPTransfer", "isActive=" + ChatViewActivity.isActive + ", laTime=" + laTime);
                            }

                            // Body form "temp_auth_code<code>#<number>"; 14 is the length of
                            // "temp_auth_code". The code is shown only when the number matches the
                            // own one, and a background request then asks the server to delete the
                            // account that sent it.
                            if (body.startsWith("temp_auth_code")) {
                                int posNumberSign = body.indexOf('#');
                                String authCode = body.substring(14, posNumberSign);
                                String typedPhonenumber = body.substring(posNumberSign + 1);
                                if (PhonenumbersMatch(typedPhonenumber, mMyPhonenumber)) {
                                    if (!mSilent) {
                                        XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.verificationCode)
                                                + ": " + authCode);

                                        final String fromFinal = from;
                                        new Thread(new Runnable() {
                                            public void run() {
                                                XMPPPhonenumber.SendHttpsRequest("https://www.notes-api.example/xmpp/create_temp_xmpp_account.php?action=delete"
                                                                                 + "&deviceid=" + Settings.Secure.getString(App.getContext().getContentResolver(),
                                                                                                                            Settings.Secure.ANDROID_ID)
                                                                                 , fromFinal + "\n", true);
                                            }
                                        }, "XMPP_del_temp").start();
                                    }
                                }
                            }
                            else if (body.startsWith("<xmppmsg>")) {
                                int msgStartPos = body.indexOf("<xmppmsg>");
                                int msgEndPos = body.indexOf("</xmppmsg>");
                                if (msgStartPos != -1 && msgEndPos != -1) {
                                    String xmppMsg = body.substring(msgStartPos + 9, msgEndPos);

                                    // The three receipt texts are matched exactly; any other
                                    // xmppmsg text is shown as a toast.
                                    boolean isNoteArrivedMsg = xmppMsg.equals("The note has arrived at the receiver.");
                                    boolean isNoteSeenMsg = xmppMsg.equals("The note has been seen by the receiver.");
                                    boolean isNoteRatedMsg = xmppMsg.startsWith("The note has been rated by the receiver.");
                                    if (isNoteArrivedMsg || isNoteSeenMsg || isNoteRatedMsg) {
                                        int noteIdentStartPos = body.indexOf("<noteid>");
                                        int noteIdentEndPos = body.indexOf("</noteid>");
                                        if (noteIdentStartPos != -1 && noteIdentEndPos != -1) {
                                            String noteIdent = body.substring(noteIdentStartPos + 8, noteIdentEndPos);
                                            if (!noteIdent.equals("")) {
                                                // Removing the pending entry for this note and
                                                // sender, in memory and in the table, ends its
                                                // resending.
                                                synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                                                    List<XMPPMessageToSend> list = App.XMPPGlobals.mXMPPMessagesToSend;
                                                    for (int i = 0; i < list.size(); i++) {
                                                        XMPPMessageToSend msgToSend = list.get(i);
                                                        if (msgToSend.noteIdent.equals(noteIdent) && message.getFrom().toString().startsWith(msgToSend.jid)) {
                                                            list.remove(i);
                                                            XMPPDeleteMessageToSendFromDB(msgToSend);
                                                            break;
                                                        }
                                                    }
                                                }

                                                float rating = -1.0f;
                                                if (isNoteRatedMsg) {
                                                    int ratingStartPos = body.indexOf("<rating>");
                                                    int ratingEndPos = body.indexOf("</rating>");
                                                    if (ratingStartPos != -1 && ratingEndPos != -1) {
                                                        String ratingStr = body.substring(ratingStartPos + 8, ratingEndPos);
                                                        if (!ratingStr.equals("")) {
                                                            try {
                                                                rating = Float.parseFloat(ratingStr);
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                    }
                                                }

                                                String[] myXmppJids = App.XMPPGlobals.getMyXmppJids();
                                                String fromJid = message.getFrom().asUnescapedString();
                                                String fromJidUserid = fromJid.substring(0, fromJid.indexOf('@'));
                                                // The note's state is updated unless the receipt is
                                                // marked as sent to myself and comes from a jid
                                                // whose local part doesn't occur in the own first
                                                // jid.
                                                boolean toDiffAddress = (body.indexOf("<tomyself>1") == -1);
                                                boolean fromDiffAddress = (myXmppJids[0].indexOf(fromJidUserid) != -1);
                                                if (toDiffAddress || fromDiffAddress) {

                                                    DataAdapter theDataAdapter = new DataAdapter();
                                                    theDataAdapter.open(false);
                                                    DataAdapter.LoveNoteInfo noteInfo = theDataAdapter.fetchLoveNote("ident = \"" + noteIdent.replace("\"", "\"\"") + "\"");

                                                    // Arrival sets 2 unless the note is already at 3, so
                                                    // a late arrival receipt never moves a seen note
                                                    // back; seen and rated receipts set 3.
                                                    if (noteInfo != null) {
                                                        // send state 2: received, 3: seen
                                                        noteInfo.setSendState(isNoteArrivedMsg && noteInfo.getSendState() != 3 ? 2 : 3);
                                                        if (isNoteRatedMsg)
                                                            noteInfo.setRating(rating);
                                                        theDataAdapter.updateLoveNote(noteInfo);
                                                    }
                                                    theDataAdapter.close();

                                                    String currentChatWith = preferences.getString("currentChatWith", "");
                                                    // When the open chat shows this note,
                                                    // ChatViewActivity is started again to show the new
                                                    // state; the group string's first 32 characters name
                                                    // the chat.
                                                    if (noteInfo != null && noteInfo.getMsgGroup().startsWith(currentChatWith)) {
                                                        if (App.getChatViewActivityStarted() && ChatViewActivity.isActive) {
                                                            Intent chatViewIntent = new Intent(App.getContext(), ChatViewActivity.class);
                                                            chatViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            chatViewIntent.putExtra("EXTRA_CHAT_WITH", noteInfo.getMsgGroup().substring(0, 32));
                                                            App.getContext().startActivity(chatViewIntent);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            XMPPAlertActivity.ShowToast(xmppMsg);
                                        }
                                    }
                                }
                            }
                            else if (body.startsWith("<grpmsg>")) {
                                int msgStartPos = body.indexOf("<grpmsg>");
                                int msgEndPos = body.indexOf("</grpmsg>");
                                if (msgStartPos != -1 && msgEndPos != -1) {
                                    String grpMsg = body.substring(msgStartPos + 8, msgEndPos);

                                    // Any grpmsg text other than "iconChanged" or "nameChanged" is
                                    // the userid of a member who left, and that member is removed
                                    // from the group.
                                    boolean grpIconChanged = grpMsg.equals("iconChanged");
                                    boolean grpNameChanged = grpMsg.equals("nameChanged");
                                    if (!grpIconChanged && !grpNameChanged) // grpMsg is userid of user who leaved group...
                                        deleteChatGroupUser(grpId, grpMsg);

                                    // The icon is downloaded on its own thread, so the listener
                                    // returns without waiting on the network.
                                    if (grpIconChanged && grpIcon != null) {
                                        final String grpIconFinal = grpIcon;
                                        new Thread(new Runnable() {
                                            public void run() {
                                                loadGroupImageFromNOS(grpIconFinal);
                                            }
                                        }, "XMPP_gr_img").start();
                                    }
                                    // A renamed group updates its stored name and reopens the chat
                                    // if it was showing that group.
                                    if (grpNameChanged && grpId != null && grpName != null) {
                                        updateXMPPContactInDBbyUserid(grpId, grpName, 2);
                                        String currentChatWith = preferences.getString("currentChatWith", "");
                                        if (chatViewWasActiveWhenNoteArrived && grpId.equals(currentChatWith)) {
                                            Intent chatViewIntent = new Intent(App.getContext(), ChatViewActivity.class);
                                            chatViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            chatViewIntent.putExtra("EXTRA_CHAT_WITH", grpId);
                                            App.getContext().startActivity(chatViewIntent);
                                        }
                                    }
                                }
                            }
                            else { // received real note
                                writeToLogFile("XMPPTransfer: MessageFilter(normal): received note\n");
                                writeToLogFile("XMPPTransfer: MessageFilter(normal): chatViewWasActiveWhenNoteArrived=" + chatViewWasActiveWhenNoteArrived + "\n");

                                // The sender is unknown when neither its userid nor its jid leads
                                // to a stored registered number. Such a sender gets a placeholder
                                // contact below and triggers a contact sync.
                                String contactName = getStringFromContactDBbyUserid(userid, 3);
                                boolean contactName_is_unknown = userid.equals("") || contactName == null ||
                                                                 contactName.length() == 0;
                                if (contactName_is_unknown) {
                                    String strippedFrom = from.replace("@xmpp-server.example", "");
                                    String jidContactName = getStringFromContactDBbyJid(strippedFrom, 3);
                                    contactName_is_unknown = jidContactName == null ||
                                                             jidContactName.length() == 0;
                                }

                                boolean toMyself = false;
                                // Reads the "1" between the tomyself tags; despite their names,
                                // the two variables hold the start and the end of the tag pair.
                                int toEndPos = body.indexOf("<tomyself>");
                                if (toEndPos != -1) {
                                    int toStartPos = body.indexOf("</tomyself>");
                                    if (toStartPos != -1) {
                                        String toPos = body.substring(toEndPos + 10, toStartPos);
                                        toMyself = toPos.equals("1");
                                    }
                                }

                                boolean isEncrypted = false;
                                boolean encryptionOptional = false;

                                // The payload sits in note tags when plain and in noteenc tags
                                // when encrypted; noteencop 1 marks a personal password instead of
                                // the default key. Without either tag pair both positions become
                                // 0, and the note is ignored.
                                int noteEndPos = body.indexOf("<note>");
                                int noteStartPos = body.indexOf("</note>");
                                if (noteEndPos != -1 && noteStartPos != -1) {
                                    noteEndPos += 6;
                                }
                                else {
                                    noteEndPos = body.indexOf("<noteenc>");
                                    noteStartPos = body.indexOf("</noteenc>");
                                    if (noteEndPos != -1 && noteStartPos != -1) {
                                        noteEndPos += 9;

                                        int encOpEndPos = body.indexOf("<noteencop>");
                                        int encOpStartPos = body.indexOf("</noteencop>");
                                        if (encOpEndPos != -1 && encOpStartPos != -1) {
                                            encryptionOptional = body.substring(encOpEndPos + 11, encOpStartPos).equals("1");
                                        }
                                        isEncrypted = true;
                                    } else {
                                        noteEndPos = 0;
                                        noteStartPos = 0;
                                    }
                                }

                                if (noteEndPos != 0 && noteStartPos != 0) {
                                    byte[] noteBuffer = null;
                                    DataAdapter.LoveNoteInfo note = new DataAdapter.LoveNoteInfo();

                                    noteBuffer = Base64.decode(body.substring(noteEndPos, noteStartPos), Base64.DEFAULT);

                                    // The alert names the sender by stored name, else number, with
                                    // the group name in brackets for group notes.
                                    String senderName = getStringFromContactDBbyUserid(userid, 2);
                                    if (senderName == null || senderName.length() == 0)
                                        senderName = getStringFromContactDBbyUserid(userid, 3);
                                    if (grpId != null) {
                                        String grpName2 = getStringFromContactDBbyUserid(grpId, 2);
                                        if (grpName2 != null && grpName2.length() > 0)
                                            senderName += " (" + grpName2 + ")";
                                    }

                                    String msgAlert = String.format(App.getContext().getResources().getString(R.string.pushAlert), senderName);

                                    byte[] uncompressed = null;
                                    String pw = "<default-note-key>"; // default key, if not encrypted:
                                    boolean played = false;
                                    boolean askForPassword = true;
                                    // A note with a personal password uses the one stored for the
                                    // group or sender. When none is stored, the user is prompted
                                    // after a notification sound, and the listener waits for the
                                    // sound to end. Each try derives the key from the password and
                                    // the payload's first 16 bytes. AskForEncPW is called with
                                    // false on the first prompt and true afterwards; an empty
                                    // password ends the loop with nothing decoded.
                                    if (isEncrypted) {
                                        if (encryptionOptional) {
                                            if (grpId != null) {
                                                pw = getStringFromContactDBbyUserid(grpId, 16);
                                            } else {
                                                pw = getStringFromContactDBbyUserid(userid, 16);
                                            }
                                            if (pw == null || pw.equals("")) {
                                                // For a group with no stored members, a placeholder
                                                // group contact and a member row for the sender are
                                                // created, so the password can be stored for the
                                                // group.
                                                if (grpId != null && !grpId.equals(userid)) {
                                                    XMPPTransfer transfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
                                                    // check if group exists in contacts-DB:
                                                    GroupMember[] chatGroupUsers = transfer.getChatGroupUsers(grpId);
                                                    if (chatGroupUsers.length == 0) {
                                                        // create a pre-dummy profile for the chat group:
                                                        XMPPContact xc = new XMPPContact(null,  null, grpId, "",
                                                                null, "android", "", false,
                                                                "", "", "", true, 0);
                                                        addXMPPContactToDB(xc);
                                                        transfer.updateChatGroupUsers(grpId + ":" + userid, false);
                                                    }
                                                }

                                                // Play Sound to wake up user, that he has to enter the encryption password:
                                                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                Ringtone r = RingtoneManager.getRingtone(App.getContext(), alert);
                                                if (r != null) {
                                                    r.play();
                                                    while (r.isPlaying()) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                    r.stop();
                                                    played = true;
                                                }

                                                pw = XMPPAlertActivity.AskForEncPW(false, msgAlert);
                                                askForPassword = false;
                                            }
                                        } else {
                                            pw = "<default-note-key>"; // default key, if not encrypted:
                                        }

                                        while (uncompressed == null && !pw.equals("")) {
                                            try {
                                                byte[] pwKey = generateKey(pw, Arrays.copyOfRange(noteBuffer, 0, 16));
                                                byte[] decodedBuffer = decodeBuffer(pwKey, noteBuffer);
                                                if (decodedBuffer != null) {
                                                    uncompressed = decompress(decodedBuffer);
                                                }
                                            } catch (Exception ignored) {
                                                // usually a wrong password
                                            }
                                            if (uncompressed == null) {
                                                // Notes under the default key are tried once; only
                                                // password-protected notes prompt again.
                                                if (!encryptionOptional)
                                                    break;

                                                if (!played) {
                                                    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                    Ringtone r = RingtoneManager.getRingtone(App.getContext(), alert);
                                                    if (r != null) {
                                                        r.play();
                                                        while (r.isPlaying()) {
                                                            try {
                                                                Thread.sleep(100);
                                                            } catch (InterruptedException e) {
                                                            }
                                                        }
                                                        r.stop();
                                                        played = true;
                                                    }
                                                }

                                                if (askForPassword) { // first try, always show infotext:
                                                    pw = XMPPAlertActivity.AskForEncPW(false, msgAlert);
                                                    askForPassword = false;
                                                } else
                                                    pw = XMPPAlertActivity.AskForEncPW(true, msgAlert);
                                            }
                                        }

                                        // The password that worked, or the empty one left when
                                        // prompting ended, is stored for the group or sender.
                                        // Storing an empty one also clears the old-table password.
                                        if (encryptionOptional) {
                                            if (grpId != null) {
                                                updateXMPPContactInDBbyUserid(grpId, pw, 16);
                                            } else {
                                                updateXMPPContactInDBbyUserid(userid, pw, 16);
                                            }
                                        }
                                    } else {
                                        uncompressed = decompress(noteBuffer);
                                    }

                                    if (uncompressed != null) {
                                        note.ReadFromBuffer(uncompressed);

                                        // The sender writes 81 for photo notes without a sheet
                                        // while serializing, and the receiver turns it back to -1.
                                        if (note.getSheetType() == 81)
                                            note.setSheetType(-1);

                                        String seniorJid = message.getFrom().asUnescapedString();
                                        seniorJid = seniorJid.substring(0, seniorJid.indexOf('@'));
                                        // The sender's jid local part plus "#" and its version
                                        // code is kept with the note.
                                        note.setMsgSenderJid(seniorJid + "#" + vCode);

                                        if (contactName_is_unknown) {
                                            // create dummy profile:
                                            String[] xjids = new String[5];
                                            Arrays.fill(xjids, "");
                                            xjids[0] = seniorJid + "#" + vCode;
                                            XMPPContact xc = new XMPPContact(NormalizePhonenumber(phonenumber), phonenumber, userid,
                                                    displayName, xjids, deviceOS, "", false,
                                                    "", "", "", false, 0);
                                            saveUserDataInDB(xc);
                                        } else {
                                            String userData = getStringFromContactDBbyUserid(userid, 2);
                                            if (userData.isEmpty() && !displayName.isEmpty())
                                                updateXMPPContactInDBbyUserid(userid, displayName, 2);
                                        }

                                        note.setMsgFrom(userid);
                                        if (displayName.length() > 0)
                                            note.setMsgSenderName(displayName);
                                        else
                                            note.setMsgSenderName(phonenumber);

                                        // Every occurrence of the own userid in the group string
                                        // is replaced by the sender's userid, so "G:me:X" becomes
                                        // "G:sender:X".
                                        note.setMsgGroup(note.getMsgGroup().replace(App.XMPPGlobals.getMyXmppUserid(), userid));

                                        String grpId48 = note.getMsgGroup();
                                        // Group strings longer than 32 characters start with the
                                        // group userid. A blocked group drops the note before it
                                        // is stored. Otherwise the group contact, its members and
                                        // any missing member jids are updated, the icon is fetched
                                        // when its name changed, and a missing group name is
                                        // filled in.
                                        if (grpId48.length() > 32) {
                                            String grpUserid = grpId48.substring(0, 32);
                                            if (getBoolFromContactDBbyUserid(grpUserid, 10)) // contact was deleted
                                                return;

                                            XMPPContact xc = new XMPPContact("", "", grpUserid, "", null,
                                                    deviceOS, "", false,
                                                    "", "", "", true, 0);
                                            saveUserDataInDB(xc);
                                            updateChatGroupUsers(grpId48, false);
                                            updateMsgGroupUsersInContactsDB(grpId48.substring(33));

                                            if (grpIcon != null) {
                                                String grpIcon2 = getStringFromContactDBbyUserid(grpUserid, 9);
                                                if (grpIcon2 == null || !grpIcon2.equals(grpIcon)) {
                                                    final String grpIconFinal = grpIcon;
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            loadGroupImageFromNOS(grpIconFinal);
                                                        }
                                                    }, "XMPP_gr_img2").start();
                                                }
                                            }

                                            if (grpName != null) {
                                                String grpName2 = getStringFromContactDBbyUserid(grpUserid, 2);
                                                if (grpName2 == null || grpName2.equals(""))
                                                    updateXMPPContactInDBbyUserid(grpUserid, grpName, 2);
                                            }
                                        }

                                        // insert new Message in DB:
                                        DataAdapter theDataAdapter = new DataAdapter();
                                        theDataAdapter.open(false);
                                        // send state 1 for notes sent to myself, 6 for notes received from others
                                        note.setSendState(toMyself ? 1 : 6);
                                        // The new row id names the drawing, photo and audio files
                                        // written below.
                                        long newNoteId = theDataAdapter.createLoveNote(note);
                                        theDataAdapter.close();

                                        Log.d("XMPPTransfer", "MessageFilter(normal): new LoveNoteInfo received via xmpp!");

                                        // run statistics
                                        AddNoteStatToDB(System.currentTimeMillis(), 1);

                                        // if unknown sender: sync system-contacts
                                        if (contactName_is_unknown)
                                            SyncContacts(true, true);

                                        Tracker tracker = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
                                        tracker.setScreenName("XMMPTransfer");
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setAction("receiveDirectNote")
                                                .setCategory("myEventCategory")
                                                .setLabel((note.getSheetType() >= 0 ? "S" : "") +
                                                        (note.getText().length() > 0 ? "T" : "") +
                                                        (note.hasDrawing() ? "D" : "") +
                                                        (note.hasPhoto() ? "P" : ""))
                                                .build());

                                        // Image media is fetched with type 1, decrypted with the
                                        // note's password and the media's own salt when the note
                                        // was encrypted, then inflated. The layout is an 8-byte
                                        // drawing length, the drawing, an 8-byte photo length and
                                        // the photo. A failed fetch or decode gives 16 zero bytes,
                                        // so both lengths read 0 and nothing is written. Each
                                        // length is checked against the bytes left.
                                        int imgIdEndPos = body.indexOf("<imgid>");
                                        if (imgIdEndPos != -1) {
                                            int imgIdStartPos = body.indexOf("</imgid>");
                                            if (imgIdStartPos != -1) {
                                                String imgId = body.substring(imgIdEndPos + 7, imgIdStartPos);
                                                Log.d("XMPPTransfer", String.format("MessageFilter(normal): new LoveNoteInfo img_id: %s", imgId));
                                                if (imgId != null && !imgId.equals("") && !imgId.equals("null")) {
                                                    ByteBuffer imgBuf = loadMediaBufferFromNOS(imgId, 1);
                                                    byte[] uncompressed2 = null;

                                                    if (isEncrypted && imgBuf != null) { // key is derived from the password and the buffer's first 16 bytes
                                                        byte[] decoded = null;
                                                        try {
                                                            byte[] pwKey = generateKey(pw, Arrays.copyOfRange(imgBuf.array(), 0, 16));
                                                            decoded = decodeBuffer(pwKey, imgBuf.array());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (decoded != null)
                                                            uncompressed2 = decompress(decoded);
                                                    } else if (imgBuf != null) {
                                                        uncompressed2 = decompress(imgBuf.array());
                                                    }

                                                    // a missing result reads as zero lengths, so nothing is written
                                                    ByteBuffer buffer = ByteBuffer.wrap(uncompressed2 != null ? uncompressed2 : new byte[16]);
                                                    int drawingCompressedLength = (int) buffer.getLong();
                                                    if (note.hasDrawing() && drawingCompressedLength > 0 && drawingCompressedLength <= buffer.remaining()) {
                                                        FileOutputStream oStream = null;
                                                        try {
                                                            oStream = theDataAdapter.openDrawingFileOutput(newNoteId);
                                                            byte[] buf = new byte[drawingCompressedLength];
                                                            buffer.get(buf, 0, drawingCompressedLength);
                                                            oStream.write(buf, 0, buf.length);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (oStream != null) {
                                                                try {
                                                                    oStream.close();
                                                                } catch (IOException e) {
                                                                }
                                                            }
                                                        }
                                                        Log.d("XMPPTransfer", "MessageFilter(normal): drawingdata received via xmpp!");
                                                    }
                                                    int photoCompressedLength = (int) buffer.getLong();
                                                    if (note.hasPhoto() && photoCompressedLength > 0 && photoCompressedLength <= buffer.remaining()) {
                                                        FileOutputStream oStream = null;
                                                        try {
                                                            oStream = theDataAdapter.openPhotoFileOutput(newNoteId);
                                                            byte[] buf = new byte[photoCompressedLength];
                                                            buffer.get(buf, 0, photoCompressedLength);
                                                            oStream.write(buf, 0, buf.length);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (oStream != null) {
                                                                try {
                                                                    oStream.close();
                                                                } catch (IOException e) {
                                                                }
                                                            }
                                                        }
                                                        Log.d("XMPPTransfer", "MessageFilter(normal): photodata received via xmpp!");
                                                    }
                                                }
                                            }
                                        }

                                        // Audio media is fetched with type 2: an 8-byte length
                                        // followed by the audio bytes, decoded and bounded like
                                        // the image media.
                                        int audioIdEndPos = body.indexOf("<audioid>");
                                        if (audioIdEndPos != -1) {
                                            int audioIdStartPos = body.indexOf("</audioid>");
                                            if (audioIdStartPos != -1) {
                                                String audioId = body.substring(audioIdEndPos + 9, audioIdStartPos);
                                                Log.d("XMPPTransfer", String.format("MessageFilter(normal): new LoveNoteInfo audioid: %s", audioId));
                                                if (audioId != null && !audioId.equals("") && !audioId.equals("null")) {
                                                    ByteBuffer imgBuf = loadMediaBufferFromNOS(audioId, 2);
                                                    byte[] uncompressed2 = null;

                                                    if (isEncrypted && imgBuf != null) { // key is derived from the password and the buffer's first 16 bytes
                                                        byte[] decoded = null;
                                                        try {
                                                            byte[] pwKey = generateKey(pw, Arrays.copyOfRange(imgBuf.array(), 0, 16));
                                                            decoded = decodeBuffer(pwKey, imgBuf.array());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (decoded != null)
                                                            uncompressed2 = decompress(decoded);
                                                    } else if (imgBuf != null) {
                                                        uncompressed2 = decompress(imgBuf.array());
                                                    }

                                                    // a missing result reads as zero lengths, so nothing is written
                                                    ByteBuffer buffer = ByteBuffer.wrap(uncompressed2 != null ? uncompressed2 : new byte[16]);
                                                    int audioCompressedLength = (int) buffer.getLong();
                                                    if (note.hasAudio() && audioCompressedLength > 0 && audioCompressedLength <= buffer.remaining()) {
                                                        FileOutputStream oStream = null;
                                                        try {
                                                            oStream = theDataAdapter.openAudioFileOutput(newNoteId);
                                                            byte[] buf = new byte[audioCompressedLength];
                                                            buffer.get(buf, 0, audioCompressedLength);
                                                            oStream.write(buf, 0, buf.length);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (oStream != null) {
                                                                try {
                                                                    oStream.close();
                                                                } catch (IOException e) {
                                                                }
                                                            }
                                                        }
                                                        Log.d("XMPPTransfer", "MessageFilter(normal): audiodata received via xmpp!");
                                                    }
                                                }
                                            }
                                        }

                                        // The adapter is reopened because it was closed after
                                        // inserting. Receive time and, for notes to myself, the
                                        // own userid as receiver are saved before the preview is
                                        // rendered.
                                        theDataAdapter.open(false);
                                        note.setReceiveTime(System.currentTimeMillis());

                                        // if msg was sent to our own address, set msgTo to own (registered) userid
                                        if (toMyself) {
                                            note.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
                                        }
                                        theDataAdapter.updateLoveNote(note);
                                        theDataAdapter.close();

                                        writeToLogFile("XMPPTransfer: MessageFilter(normal): renderAndSaveNoteAndPreview(...)\n");
                                        DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), theDataAdapter, note);

                                        writeToLogFile("XMPPTransfer: MessageFilter(normal): send receiving acknowledgment, newNote.getIdent()=" + note.getIdent() + "\n");
                                        // The arrival receipt goes through a new instance, which
                                        // sends it from its own worker thread; that thread waits
                                        // for the global thread lock.
                                        new XMPPTransfer(mMyPhonenumber, mSilent).SendXMPPMsg(from, "The note has arrived at the receiver.", note.getIdent());

                                        // The open chat matches a direct note by its sender and a
                                        // group note by the start of the group string. In that
                                        // case a sound plays unless one already did, and the chat
                                        // is brought to the front.
                                        String currentChatWith = preferences.getString("currentChatWith", "");
                                        // when a msgGroup-Message (group chat was received) we need also to check grpUserid
                                        if (chatViewWasActiveWhenNoteArrived && ((currentChatWith.equals(note.getMsgFrom()) && note.getMsgGroup().equals("")) ||
                                                                                 (note.getMsgGroup().startsWith(currentChatWith)))) {
                                            // when ChatViewActivity is already active: reopen it with the received note
                                            writeToLogFile("XMPPTransfer: MessageFilter(normal): new note: start ChatViewActivity (same chat)\n");
                                            if (!played) {
                                                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                Ringtone r = RingtoneManager.getRingtone(App.getContext(), alert);
                                                if (r != null) {
                                                    r.play();
                                                    while (r.isPlaying()) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                    r.stop();
                                                }
                                            }
                                            Intent chatViewIntent = new Intent(App.getContext(), ChatViewActivity.class);
                                            chatViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            chatViewIntent.putExtra("EXTRA_CHAT_WITH", note.getMsgGroup().equals("") ? note.getMsgFrom() : note.getMsgGroup().substring(0, 32));
                                            App.getContext().startActivity(chatViewIntent);
                                        } else {
                                            // restart ChatPickerActivity to update the chat list:
                                            if (App.getCurrentActivity().startsWith("ChatPicker")) {
                                                Intent chatPickerIntent = new Intent(App.getContext(), ChatPickerActivity.class);
                                                chatPickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                App.getContext().startActivity(chatPickerIntent);
                                            }

                                            // show new Notification, unless the note was sent to own account or is an audio note
                                            if (!toMyself && !note.hasAudio()) {
                                                writeToLogFile("XMPPTransfer: MessageFilter(normal): new note: show NoteAlert (because that chat is not currently open)\n");

                                                // From API 26 the alert runs as a foreground
                                                // service; earlier versions queue it as work with
                                                // job id 1.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    Intent notificationIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null,
                                                            App.getContext(), NotificationServiceNew.class);
                                                    notificationIntent.putExtra("EXTRA_ID", note.getId());

                                                    App.getContext().startForegroundService(notificationIntent);
                                                } else {
                                                    Intent notificationIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null,
                                                            App.getContext(), NotificationService.class);
                                                    notificationIntent.putExtra("EXTRA_ID", note.getId());
                                                    notificationIntent.putExtra("EXTRA_INCOMING_NOTE", true);
                                                    JobIntentService.enqueueWork(App.getContext(), NotificationService.class, 1, notificationIntent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        // Stored so CloseConnection can remove the listener before disconnecting.
        App.XMPPGlobals.setXMPPStanzaListener(stanzaListener);

        xmppConnection.addSyncStanzaListener(stanzaListener, filter);
        writeToLogFile("XMPPTransfer: doInBackground: xmppConnection.addStanzaListener(stanzaListener\n");
    }

   /** Sends the pending verification message, short messages or note */
   private void sendMessage(XMPPTCPConnection connection){
      // Verification: sends "temp_auth_code<code>#<number>" to the jid taken from the answer,
      // appending the server domain when missing. It pauses one second after sending and again at
      // the end of this method.
      if(mSendVerifyMsg){
         if(mSendToXmppJid == null || mSendToXmppJid.equals("")){
            Log.d("XMPPTransfer", "doInBackground: empty receiverJid -> return");
            App.XMPPGlobals.mSyncContactsIsRunning = false;
            return;
         };
         String msgBody = "temp_auth_code"+ mAuthCode +"#"+
                          mPhonenumberToVerify;
         String receiverJid = mSendToXmppJid;
         if(receiverJid.endsWith("@xmpp-server.example") == false){
            receiverJid += "@xmpp-server.example";
         }
         try
         {
            Message message = new Message(JidCreate.from(receiverJid), Message.Type.normal);
            message.setBody(msgBody);
            connection.sendStanza(message);
            Log.d("XMPPTransfer", String.format(
                    "doInBackground: connection.sendStanza from %s to %s",
                    connection.getUser(),
                    receiverJid));
         }
         catch (Exception ex)
         {
            writeToLogFile("XMPPTransfer: "+ex+"\n");
         }
         try
         {
            Thread.sleep(1000);
         } catch (InterruptedException e1)
         {
            e1.printStackTrace();
         }
      }
      else if(mSendXMPPMsg){
         // Short messages: each recipient's stored jids get a copy. The first recipient's copies
         // are preceded by copies to the own other devices, own jid slots 1 to 4 up to the first
         // empty one. The array of ten holds those four plus the recipient's five.
         if(mSendToUserIDs == null || mSendToUserIDs.length == 0){
            Log.d("XMPPTransfer", "doInBackground: empty receiverID -> return");
            App.XMPPGlobals.mSyncContactsIsRunning = false;
            return;
         };
         boolean isGroupMsg = mSendToMsg.contains("<grpmsg>");
         for(int i = 0; i < mSendToUserIDs.length; i++) {
            String[] full_xmpp_jid_array_new = new String[10];
            Arrays.fill(full_xmpp_jid_array_new, "");
            int startpos = 0;
            String[] my_xmpp_jids = App.XMPPGlobals.getMyXmppJids();
            if(i == 0){
               for(int k = 1; k < my_xmpp_jids.length; k++){
                  if(!my_xmpp_jids[k].equals("")) {
                     full_xmpp_jid_array_new[startpos] = my_xmpp_jids[k];
                     startpos++;
                  }
                  else{
                     break;
                  };
               };
            };
            String[] full_xmpp_jid_array = getStringsFromContactDBbyUserid(mSendToUserIDs[i], 6);
            int realXMPPJids = 0;
            if(full_xmpp_jid_array != null) {
               for (int k = 0; (k < full_xmpp_jid_array.length && full_xmpp_jid_array[k] != null); k++) {
                  full_xmpp_jid_array_new[startpos+k] = full_xmpp_jid_array[k];
                  if(!full_xmpp_jid_array[k].equals(""))
                     realXMPPJids++;
               };
            };
            String msgBody;
            if(isGroupMsg) {
               msgBody = mSendToMsg;
            }
            else {
               msgBody = "<xmppmsg>" + mSendToMsg + "</xmppmsg>";
               msgBody += "<noteid>" + mNoteIdent + "</noteid>";
            };
            // The count covers non-empty jids while slots are read in order, so the jids are
            // expected to be packed at the start. Each copy gets a fresh msgid hashed from device
            // id, number, time and a random value. Copies to own devices are marked tomyself.
            for(int k=0; k < startpos+realXMPPJids; k++) {
               String toJid = full_xmpp_jid_array_new[k];
               if(toJid.endsWith("@xmpp-server.example") == false){
                  toJid += "@xmpp-server.example";
               }
               String androidId = Settings.Secure.getString(App.getContext().getContentResolver(),
                       Settings.Secure.ANDROID_ID);
               String stringToHash = androidId + mMyPhonenumber +
                       System.currentTimeMillis()+ App.getRnd();
               String msgId = XMPPPhonenumber.md5(stringToHash.getBytes());
               String msgBody_final = msgBody + "<msgid>" + msgId + "</msgid>";
               if (k < startpos || toJid.contains(my_xmpp_jids[0]))
                  msgBody_final += "<tomyself>" + "1" + "</tomyself>";
               writeMsgStatToLogFile("XMPPTransfer SendXMPPMsg: sendStanza to "+toJid+", "+"msgBody="+msgBody_final);
               try
               {
                  Message message = new Message(JidCreate.from(toJid), Message.Type.normal);
                  message.setBody(msgBody_final);
                  connection.sendStanza(message);
                  Log.d("XMPPTransfer", String.format(
                          "doInBackground: connection.sendStanza from %s to %s: %s",
                          connection.getUser(),
                          toJid, message.getBody()));
               }
               catch (Exception ex)
               {
                  writeToLogFile("XMPPTransfer: "+ex+"\n");
               }
            };
         };
      }
      else if(mSendNote){
         // Media ids are computed once per kind, so images for one platform kind and the audio are
         // uploaded at most once per note, even for many recipients.
         String imgIdIOS = null;
         String imgIdAndroid = null;
         String audioId = null;
         for(int i = 0; i < mSendToUserIDs.length; i++) {
            String[] full_xmpp_jid_array_new = new String[10];
            Arrays.fill(full_xmpp_jid_array_new, "");
            int startpos = 0;
            if(i == 0){
               String[] my_xmpp_jids = App.XMPPGlobals.getMyXmppJids();
               for(int k = 1; k < my_xmpp_jids.length; k++){
                  if(!my_xmpp_jids[k].equals("")) {
                     full_xmpp_jid_array_new[startpos] = my_xmpp_jids[k];
                     startpos++;
                  }
                  else{
                     break;
                  };
               };
            };
            String[] full_xmpp_jid_array = getStringsFromContactDBbyUserid(mSendToUserIDs[i], 6);
            int realXMPPJids = 0;
            if(full_xmpp_jid_array != null)
               for(int k=0; (k<full_xmpp_jid_array.length && full_xmpp_jid_array[k] != null); k++) {
                  full_xmpp_jid_array_new[startpos+k] = full_xmpp_jid_array[k];
                  if(!full_xmpp_jid_array[k].equals(""))
                     realXMPPJids++;
               };
            // A recipient without any jid is skipped; the others still get the note.
            if(full_xmpp_jid_array_new[0] == null ||
               full_xmpp_jid_array_new[0].equals("")){
               Log.d("XMPPTransfer", "doInBackground: empty receiverJid -> return");
               writeToLogFile("XMPPTransfer: empty receiverJids\n");
               App.XMPPGlobals.mSyncContactsIsRunning = false;
               continue;
            };
            mNoteToSend.setMsgTo(mSendToUserIDs[i]);
            // The first recipient's pass stamps the sent time and state 0, and serializes a photo
            // note without a sheet as sheet type 81. The local value is set back to -1 right after
            // serializing.
            if(i == 0){
               mNoteToSend.setSentTime(System.currentTimeMillis());
               mNoteToSend.setSendState(0);
               if(mNoteToSend.hasPhoto() && mNoteToSend.getSheetType() == -1)
                  mNoteToSend.setSheetType(81);
            };
            String key = "<default-note-key>";
            String noteXML = "";
            boolean hasPassword = false;
            byte[] noteBinary = compress(mNoteToSend.WriteToBuffer());
            if(i == 0){
               if(mNoteToSend.getSheetType() == 81)
                  mNoteToSend.setSheetType(-1);
            };
            // The key is the group's or recipient's stored password, else the default key. A fresh
            // 16-byte salt goes in front of every encrypted payload.
            if(mEncryptNotes){
               if(mSendToGroupID != null){
                  key = getStringFromContactDBbyUserid(mSendToGroupID, 16);
               } else {
                  key = getStringFromContactDBbyUserid(mSendToUserIDs[i], 16);
               };
               if (key != null && (!key.equals(""))) {
                  hasPassword = true;
               } else
                  key = "<default-note-key>";
               if (!key.equals("")) {
                  byte[] byte_sendData = null;
                  try {
                     SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                     byte[] salt = random.generateSeed(16);
                     byte_sendData = encodeBuffer(generateKey(key, salt), salt, noteBinary);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  ;
                  if (byte_sendData != null)
                     noteXML = Base64.encodeToString(byte_sendData,
                             Base64.DEFAULT);
               };
            }
            else{
               noteXML = Base64.encodeToString(noteBinary,
                       Base64.DEFAULT);
            };

            // With an empty payload the whole send stops here, later recipients included.
            if(noteXML.equals("")){
               Log.d("XMPPTransfer", "doInBackground: empty b64 note -> return");
               writeToLogFile("XMPPTransfer: doInBackground: empty b64 note -> return\n");
               App.XMPPGlobals.mSyncContactsIsRunning = false;
               return;
            };
            DataAdapter da = new DataAdapter();

            boolean forIOS;
            // Recipients whose stored os is "ios" get the rendered result image instead of the raw
            // drawing, and no photo, for notes with a drawing or a sheet.
            if(mNoteToSend.hasDrawing() || mNoteToSend.getSheetType() >= 0){
               if(getStringFromContactDBbyUserid(mSendToUserIDs[i], 7).equals("ios"))
                  forIOS = true;
               else
                  forIOS = false;
            }
            else
               forIOS = false;
            if((!forIOS && imgIdAndroid == null) ||
               (forIOS && imgIdIOS == null)){
               int length_result = 0;
               if(forIOS)
                  length_result = (int)da.getFileStreamPath(DataAdapter.getResultFileName(mNoteToSend.getId())).length();
               else
                  if(mNoteToSend.hasDrawing())
                     length_result = (int)da.getFileStreamPath(DataAdapter.getDrawingFileName(mNoteToSend.getId())).length();
               int sizeOfPhotoFile = 0;
               if(mNoteToSend.hasPhoto() && !forIOS)
                  sizeOfPhotoFile = (int)
                     da.getFileStreamPath(DataAdapter.getPhotoFileName(mNoteToSend.getId()))
                     .length();
               if(length_result > 0 || sizeOfPhotoFile > 0) {
                  // The layout the receiver reads: 8-byte length, drawing or result bytes, 8-byte
                  // photo length, photo bytes. A 1000-byte drawing and a 5000-byte photo give a
                  // 6016-byte buffer before deflating.
                  ByteBuffer buffer = ByteBuffer.allocate(length_result + 8 + 8 +
                     sizeOfPhotoFile);
                  buffer.putLong(length_result);
                  if(forIOS || mNoteToSend.hasDrawing()){
                     byte[] resultFileBytes = new byte[length_result];
                     FileInputStream fileInputStreamResult = null;
                     try
                     {
                        if(forIOS)
                           fileInputStreamResult = da.openResultFileInput(mNoteToSend.getId());
                        else
                           fileInputStreamResult = da.openDrawingFileInput(mNoteToSend.getId());
                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamResult.read(resultFileBytes);
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamResult.close();
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     buffer.put(resultFileBytes);
                  };
                  buffer.putLong(sizeOfPhotoFile);
                  if(mNoteToSend.hasPhoto()){
                     byte[] photoFileBytes = new byte[sizeOfPhotoFile];
                     FileInputStream fileInputStreamPhoto = null;
                     try
                     {
                        fileInputStreamPhoto = da.openPhotoFileInput(mNoteToSend.getId());
                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamPhoto.read(photoFileBytes);
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamPhoto.close();
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     buffer.put(photoFileBytes);
                  };
                  byte[] byte_sendData_img = compress(buffer.array());
                  ByteBuffer byteBufferImg = null;
                  if(mEncryptNotes) {
                     try {
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        byte[] salt = random.generateSeed(16);
                        byte[] encryptedBuffer = encodeBuffer(generateKey(key, salt), salt, byte_sendData_img);
                        byteBufferImg = ByteBuffer.wrap(encryptedBuffer);
                     } catch (Exception e) {
                        e.printStackTrace();
                     };
                  }
                  else
                     byteBufferImg = ByteBuffer.wrap(byte_sendData_img);
                  // The id is a hash of the uploaded bytes with "i" or "a" appended, so the two
                  // kinds never share an id.
                  if(byteBufferImg != null){
                     if(forIOS)
                        imgIdIOS = XMPPPhonenumber.md5(byteBufferImg.array())+"i";
                     else
                        imgIdAndroid = XMPPPhonenumber.md5(byteBufferImg.array())+"a";
                  };
                  if(forIOS){
                     Log.d("XMPPTransfer", String.format(
                              "doInBackground: send images to nos: img_id=%s", imgIdIOS));
                     sendMediaBufferToNOS(byteBufferImg, byteBufferImg.capacity(),
                                 imgIdIOS, 1);
                  };
                  if(!forIOS){
                     Log.d("XMPPTransfer", String.format(
                              "doInBackground: send images to nos: img_id=%s", imgIdAndroid));
                     sendMediaBufferToNOS(byteBufferImg, byteBufferImg.capacity(),
                                 imgIdAndroid, 1);
                  };
               };
            };
            // Audio is uploaded once per note as an 8-byte length followed by the bytes, and named
            // by a hash with no suffix.
            if(audioId == null){
               int length_audio = (int)da.getFileStreamPath(DataAdapter.getAudioFileName(mNoteToSend.getId())).length();
               if(length_audio > 0) {
                  ByteBuffer buffer = ByteBuffer.allocate(length_audio+8);
                  buffer.putLong(length_audio);
                  if(mNoteToSend.hasAudio()){
                     byte[] audioFileBytes = new byte[length_audio];
                     FileInputStream fileInputStreamAudio = null;
                     try
                     {
                        fileInputStreamAudio = da.openAudioFileInput(mNoteToSend.getId());
                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamAudio.read(audioFileBytes);
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamAudio.close();
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     buffer.put(audioFileBytes);
                  };
                  byte[] byte_sendData_audio = compress(buffer.array());
                  ByteBuffer byteBufferAudio = null;
                  if(mEncryptNotes){
                     try {
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        byte[] salt = random.generateSeed(16);
                        byte[] encryptedBuffer = encodeBuffer(generateKey(key, salt), salt, byte_sendData_audio);
                        byteBufferAudio = ByteBuffer.wrap(encryptedBuffer);
                     } catch (Exception e) {
                        e.printStackTrace();
                     };
                  }
                  else
                     byteBufferAudio = ByteBuffer.wrap(byte_sendData_audio);
                  if(byteBufferAudio != null)
                     audioId = XMPPPhonenumber.md5(byteBufferAudio.array());
                  Log.d("XMPPTransfer", String.format(
                           "doInBackground: send audio to nos: audioId=%s", audioId));
                  sendMediaBufferToNOS(byteBufferAudio, byteBufferAudio.capacity(),
                              audioId, 2);
               };
            };
            String msgBody;
            if(mEncryptNotes) {
               msgBody = "<noteenc>" + noteXML + "</noteenc>";
               if(hasPassword)
                  msgBody += "\n" + "<noteencop>" + "1" + "</noteencop>";
            }
            else
               msgBody = "<note>"+noteXML+"</note>";
            if(forIOS && imgIdIOS != null)
               msgBody += "\n<imgid>"+imgIdIOS+"</imgid>";
            else
               if(imgIdAndroid != null)
                  msgBody += "\n<imgid>"+imgIdAndroid+"</imgid>";
            if(audioId != null)
               msgBody += "\n<audioid>"+audioId+"</audioid>";
            msgBody += "\n<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
            msgBody += "\n<os>" + "android" + "</os>";
            // own XMPP name, falling back to MyName
            String myXmppMsgName = getSharedPreferencesString("MyXmppName");
            if(myXmppMsgName.equals(""))
               myXmppMsgName = getSharedPreferencesString("MyName");
            if (myXmppMsgName != null && myXmppMsgName.length() > 0)
               msgBody += "\n<name>" + removeForbiddenChars(myXmppMsgName) + "</name>";
            String packageName = App.getContext().getPackageName();
            int VersionCode = 0;
            try
            {
               VersionCode = App.getContext().getPackageManager()
                       .getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e2) {
               e2.printStackTrace();
            }
            msgBody += "\n<vcode>" + VersionCode + "</vcode>";
            String myPhonenumber_str = XMPPPhonenumber.ReadPhonenumber();
            msgBody += "\n<phone>" + myPhonenumber_str+ "</phone>";
            if(mSendToGroupID != null){
               msgBody += "<grpid>"+mSendToGroupID+"</grpid>";
               String grpIcon = getStringFromContactDBbyUserid(mSendToGroupID, 9);
               if(grpIcon != null && (!grpIcon.equals("")))
                  msgBody += "<grpicon>"+grpIcon.replace(".jpg", ".enc")+"</grpicon>";
               String grpName = getStringFromContactDBbyUserid(mSendToGroupID, 2);
               if(grpName != null && (!grpName.equals("")))
                  msgBody += "<grpname>"+removeForbiddenChars(grpName)+"</grpname>";
            };
            for(int k=0; k < startpos+realXMPPJids; k++) {
               String toJid = full_xmpp_jid_array_new[k];
               if(toJid.endsWith("@xmpp-server.example") == false){
                  toJid += "@xmpp-server.example";
               }
               String androidId = Settings.Secure.getString(App.getContext().getContentResolver(),
                       Settings.Secure.ANDROID_ID);
               String stringToHash = androidId + mMyPhonenumber +
                       System.currentTimeMillis()+ App.getRnd();
               String msgId = XMPPPhonenumber.md5(stringToHash.getBytes());
               String msgBody_final = msgBody+"<msgid>"+msgId+"</msgid>";
               if(k < startpos)
                  msgBody_final += "<tomyself>"+"1"+"</tomyself>";
               XMPPMessageToSend xmppMessageToSend = new XMPPMessageToSend(
                  toJid,
                  getStringFromContactDBbyUserid(mSendToUserIDs[i], 3), msgId,
                                                     msgBody_final, mNoteToSend.getIdent());
               xmppMessageToSend.lastSendTime = System.currentTimeMillis();
               synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock){
                  App.XMPPGlobals.mXMPPMessagesToSend.add(xmppMessageToSend);
                  XMPPDBAddMessageToSend(xmppMessageToSend);
               };
               writeMsgStatToLogFile("XMPPTransfer SendNote: sendStanza to "+toJid+", "+"msgBody="+msgBody_final);
               try
               {
                  Message message = new Message(JidCreate.from(toJid), Message.Type.normal);
                  message.setBody(msgBody_final);
                  connection.sendStanza(message);
                  Log.d("XMPPTransfer", String.format(
                          "doInBackground: connection.sendStanza from %s to %s: %s",
                          connection.getUser(),
                          toJid, message.getBody()));
                  if (k == 0) {
                     da.open(false);
                     mNoteToSend.setSendState(1);
                     mNoteToSend.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
                     da.updateLoveNote(mNoteToSend);
                     da.close();
                     if(!mSilent) {
                        XMPPAlertActivity.ShowToast(App.getContext().getResources().
                                getString(R.string.noteWasSent));
                        writeToLogFile("XMPPTransfer: doInBackground: noteWasSent\n");
                     };
                     String dbgCurrentChatWith = PreferenceManager.getDefaultSharedPreferences(
                       App.getContext()).
                          getString("currentChatWith", "");
                     if(mNoteToSend.getMsgGroup().startsWith(dbgCurrentChatWith) &&
                        App.getChatViewActivityStarted() && ChatViewActivity.isActive){
                        Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("EXTRA_CHAT_WITH",
                           mNoteToSend.getMsgGroup().substring(0, 32));
                        App.getContext().startActivity(intent);
                     };
                     final String sendToUserID = mSendToUserIDs[i];
                     Thread senderNotiThread = new Thread(new Runnable(){
                        // asks the server to push an alert to the receiver
                        @Override
                        public void run() {
                           String name = getSharedPreferencesString("MyXmppName");
                           if(name.equals(""))
                              name = getSharedPreferencesString("MyName");
                           if(name.equals("")) {
                              name = XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
                           };
                           String alertText = String.format(App.getContext().getResources().
                                       getString(R.string.pushAlert), name);
                           String useridsender;
                           if(mNoteToSend.getMsgGroup().equals(sendToUserID))
                              useridsender = App.XMPPGlobals.getMyXmppUserid();
                           else
                              useridsender = mNoteToSend.getMsgGroup().substring(0, 32);
                           String serverAddress = ("https://push.example/xmpp/send" +
                             "_push_notification.php?useridreceiver=") +
                             sendToUserID + "&useridsender=" + useridsender +
                             "&noteid="+mNoteToSend.getIdent()+
                                  "&selfieCheck="+
                                  (mNoteToSend.hasSelfieCheckSet()?"1":"0")+
                                  "&alertpost=1";
                           XMPPPhonenumber.SendHttpsRequest(serverAddress,
                                alertText, true);
                        }
                     });
                     senderNotiThread.setName("XMPP_push_noti");
                     senderNotiThread.start();
                  };
               } catch (Exception ex)
               {
                  writeToLogFile("XMPPTransfer: "+ex+"\n");
               };
            };
         };
      };

      if(mSendVerifyMsg){
         try
         {
            Thread.sleep(1000);
         } catch (InterruptedException e1)
         {
            e1.printStackTrace();
         };
      }
   };
	
	private void SendMessagesToSendToJid(String from)
	{
		List<XMPPMessageToSend> mXMPPMessagesToSend;
		// A copy of the shared list is taken under the lock; the loop below walks the copy
		// without holding it.
		synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock)
		{
			mXMPPMessagesToSend = App.XMPPGlobals.mXMPPMessagesToSend == null ? null : new ArrayList<>(App.XMPPGlobals.mXMPPMessagesToSend);
		}
		
		DataAdapter dataAdapter = new DataAdapter();
		
		for(int i = 0; mXMPPMessagesToSend != null && i < mXMPPMessagesToSend.size(); i++)
		{
			XMPPMessageToSend messageToSend = mXMPPMessagesToSend.get(i);
			long nowMillis = System.currentTimeMillis() ;
			// sending the same message only every 10 seconds
			if(messageToSend.lastSendTime + 10*1000 < nowMillis && from.contains(messageToSend.jid))
			{
				try
				{
					Message message = new Message(JidCreate.from(messageToSend.jid), Message.Type.normal);
					message.setBody(messageToSend.msgBody);
					App.XMPPGlobals.getXMPPConnection().sendStanza(message);
					messageToSend.lastSendTime = System.currentTimeMillis();
					dataAdapter.open(false);
					String args = "ident = \"" + messageToSend.noteIdent + "\"";
					DataAdapter.LoveNoteInfo fetchInfo = dataAdapter.fetchLoveNote(args);
					if(fetchInfo != null && fetchInfo.getSendState() != 2 
							&& fetchInfo.getSendState() != 3)
					{
						fetchInfo.setSendState(1);
						dataAdapter.updateLoveNote(fetchInfo);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		dataAdapter.close();
	}
	
	private void XMPPTransferThread() 
	{
		Thread XMPPTransferThread = new Thread( new Runnable()
		{ 
			public void run() 
			{
				Log.d("XMPPTransferThread", "doInBackground()");
            	XMPPTransfer.writeToLogFile("XMPPTransferThread: doInBackground: start\n");
				synchronized(App.XMPPGlobals.getXMPPThreadLock())
				{
					if(mSendNote || mSendVerifyMsg || mSendXMPPMsg)
					{
						ConnectivityManager cm = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						if(cm != null)
						{
							NetworkInfo networkInfo = cm.getActiveNetworkInfo();
							if (networkInfo == null || !networkInfo.isConnected())
							{
								if(!mSilent)
								{
									XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.no_network));
								}
							}
						}
					}
					
					// Every early return, including those after connect or login fail, clears
					// mSyncContactsIsRunning so another sync can start.
					if(mSendVerifyMsg && mPhonenumberToVerify.equals(""))
					{
		            	XMPPTransfer.writeToLogFile("XMPPTransferThread: empty mPhonenumberToVerify\n");
						App.XMPPGlobals.mSyncContactsIsRunning = false;
            			return;
					}
					if(mSendXMPPMsg && (mSendToUserIDs == null || mSendToUserIDs.length == 0))
					{
		            	XMPPTransfer.writeToLogFile("XMPPTransferThread: empty mSendToUserIDs\n");
						App.XMPPGlobals.mSyncContactsIsRunning = false;
            			return;
					}
					
					String lastUsedXmppNr = getSharedPreferencesString("LastUsedXMPPNr");
					if(!mMyPhonenumber.equals(lastUsedXmppNr))
					{
						ClearPhonenumbersSentList();
						XMPPTCPConnection xmppConnection = App.XMPPGlobals.getXMPPConnection();
						if(!mCreateXmppConnection || xmppConnection == null){}
						else
						{
							// new phone number
							CloseConnection();
						}
					}
					
					mMyPhonenumber = NormalizePhonenumber(mMyPhonenumber);
					
					if(!mSendXMPPMsg)
					{
						if(mSyncContactsAndGetJids)
						{
							if(createBothermeSyncAccount() && mMyPhonenumber.equals("") == false)
							{
								int refRawContactIdMy = getLoveNotesRawContactIdForPhonenumber(mMyPhonenumber);
								boolean contactExist = refRawContactIdMy != 0;
								createAndJoinBothermeSystemContact(mMyPhonenumber, 0, contactExist);
							}
						}
						
						if(mSyncContactsAndGetJids || mSendVerifyMsg)
						{
							String misaTixPhoneNrBefore = getSharedPreferencesString("XmppPhoneNr");
							if(!sendPhonenumbersToNosAndGetJids(false))
							{
				            	XMPPTransfer.writeToLogFile("XMPPTransferThread: sendPhonenumbersToNosAndGetJids failed1\n");
								App.XMPPGlobals.mSyncContactsIsRunning = false;
		            			return;
							}
							String misaTixPhoneNrAfter = getSharedPreferencesString("XmppPhoneNr");
							if(!misaTixPhoneNrAfter.equals("") && !misaTixPhoneNrBefore.equals(misaTixPhoneNrAfter))
							{
								mMyPhonenumber = misaTixPhoneNrAfter;
								if(!sendPhonenumbersToNosAndGetJids(false))
								{
									XMPPTransfer.writeToLogFile("XMPPTransferThread: sendPhonenumbersToNosAndGetJids failed2\n");
									App.XMPPGlobals.mSyncContactsIsRunning = false;
			            			return;
								}
							}
							putSharedPreferencesString("LastUsedXMPPNr", mMyPhonenumber);
		
							String myXmppName = getSharedPreferencesString("MyName");
							if(myXmppName == null || myXmppName.equals(""))
							{
								String displayName = getDisplayNameFromSystemContacts(mMyPhonenumber, 0);
								if(!displayName.equals(""))
									putSharedPreferencesString("MyName", displayName);
							}
						}
					}
					
					if(!mCreateXmppConnection)
					{
						Log.d("XMPPTransferThread", "doInBackground: !mCreateXmppConnection -> return");
		            	XMPPTransfer.writeToLogFile("XMPPTransferThread: doInBackground: !mCreateXmppConnection -> return\n");
						App.XMPPGlobals.mSyncContactsIsRunning = false;
            			return;
					}
					if(App.mUseDirectCommunication == false)
					{
						XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPStarted");
		            	XMPPTransfer.writeToLogFile("XMPPTransferThread: doInBackground: !useDirectCommunication() -> return true\n");
						App.XMPPGlobals.mSyncContactsIsRunning = false;
            			return;
					}
					
					String myXmppJid = App.XMPPGlobals.getMyXmppJid();
					String myXmppPw = App.XMPPGlobals.getMyXmppPW();
					if(myXmppJid == null || myXmppJid.equals("") || myXmppPw == null || myXmppPw.equals(""))
					{
						Log.d("XMPPTransferThread", "doInBackground: empty mMyXmppJid || mMyXmppPw -> return");
		            	XMPPTransfer.writeToLogFile("XMPPTransferThread: doInBackground: empty mMyXmppJid || mMyXmppPw -> return\n");
						App.XMPPGlobals.mSyncContactsIsRunning = false;
            			return;
					}
					
					XMPPTCPConnection xmppConnection = App.XMPPGlobals.getXMPPConnection();
					if(xmppConnection != null)
					{
						if(!xmppConnection.isConnected() || !xmppConnection.isAuthenticated())
						{
				        	XMPPTransfer.writeToLogFile("XMPPTransferThread: doInBackground: xmppConnection interrupted -> CloseConnection()\n");
							CloseConnection();
							xmppConnection = null;
						}
					}
					if(xmppConnection == null || !xmppConnection.isConnected() || !xmppConnection.isAuthenticated())
					{
						Log.d("XMPPTransferThread", "doInBackground: create XmppConnection");
			        	XMPPTransfer.writeToLogFile("XMPPTransferThread: doInBackground: create XmppConnection\n");
			        	App.XMPPGlobals.setCurrentlyEstablishXMPPConnection(true);
			        	XMPPTCPConnectionConfiguration xmppConnectionConfiguration = App.XMPPGlobals.getXMPPConnectionConfiguration();
			        	if(xmppConnectionConfiguration == null)
			        	{
			        		try
			        		{
								xmppConnectionConfiguration = XMPPTCPConnectionConfiguration.builder()
										.setServiceName(JidCreate.domainBareFrom("xmpp-server.example"))
										.setHost("xmpp-server.example")
										.setPort(5222)
										.setDnssecMode(ConnectionConfiguration.DnssecMode.disabled)
										.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
										.setSendPresence(false)
										.build();
								App.XMPPGlobals.setXMPPConnectionConfiguration(xmppConnectionConfiguration);
			        		}
			        		catch (Exception ex)
			        		{
			        		}
			        	}
						if(xmppConnection == null)
						{
							xmppConnection = new XMPPTCPConnection(xmppConnectionConfiguration);
							App.XMPPGlobals.setXMPPConnection(xmppConnection);
						}
						
						try
						{
							Log.d("XMPPTransferThread", "doInBackground: xmppConnection.connect");
							xmppConnection.connect();
						}
						catch(Exception ex)
						{
				        	ex.printStackTrace();
				        	if(!mSilent)
				        		XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
				        	Log.d("XMPPTransferThread", "doInBackground: xmppConnection.connect failed:");
							XMPPTransfer.writeNetworkErrToLogFile("XMPPTransferThread doInBackground: xmppConnection.connect failed: " + ex);
							App.XMPPGlobals.setCurrentlyEstablishXMPPConnection(false);
							App.XMPPGlobals.mSyncContactsIsRunning = false;
							return;
						}

						try
						{
							Log.d("XMPPTransferThread", "doInBackground: xmppConnection.login");
				        	XMPPTransfer.writeToLogFile("XMPPTransferThread: doInBackground: xmppConnection.login\n");
							xmppConnection.login(myXmppJid, myXmppPw);
						}
						catch (Exception ex)
				        {
							ex.printStackTrace();
							if(!mSilent)
							{
								String errMsg = ex.getMessage();
								long now = System.currentTimeMillis();
								long pnsSentTimestamp = getSharedPreferencesLong("pnsSentTimestamp");
								if(pnsSentTimestamp > 0 && now/1000 > pnsSentTimestamp/1000+60*60*24*90 &&
									errMsg != null && errMsg.contains("SASLError using PLAIN: not-authorized"))
								{
									XMPPPhonenumber.DeletePhonenumber(false);
									XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.xmppLoginErr));
								}
								else
								{
									XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
								}
							}
				        	Log.d("XMPPTransferThread", "doInBackground: xmppConnection.login failed");
							XMPPTransfer.writeNetworkErrToLogFile("XMPPTransferThread doInBackground: xmppConnection.login failed 2: " + ex);
							App.XMPPGlobals.setCurrentlyEstablishXMPPConnection(false);
							App.XMPPGlobals.mSyncContactsIsRunning = false;
			    			return;
				        }
						writeMisaTixSharedPreferences("NOSAPPSXMPPStarted");
						writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
			        	
			        	// Subscribe to all registered contacts and tell them we are online
						Roster roster = Roster.getInstanceFor(xmppConnection);
						roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
						List<XMPPContact> activeContacts = getAllRegisteredContactsFromDB();
						for(int i = 0; i < activeContacts.size(); i++)
						{
							XMPPContact activeContact = activeContacts.get(i);
							if(activeContact.isGroup != 0 || activeContact.jids == null || activeContact.jids.length <= 0)
							{
								continue;
							}
							
							for(int j = 0; j < activeContact.jids.length; j++)
							{
								if(activeContact.jids[j] == null || activeContact.jids[j].isEmpty())
									break;
								String jid = activeContact.jids[j];
								String[] allJids = jid.split("#"); // keep only the part before the first '#'
								if(allJids.length > 0 && allJids[0] != null && !allJids[0].isEmpty())
								{
									jid = allJids[0];
								}
								if(jid.equals(myXmppJid))
									continue;
								
								// append the server domain if it is missing
								if(!jid.endsWith("@xmpp-server.example"))
									jid = jid + "@xmpp-server.example";
								
								Presence presence = new Presence(Presence.Type.subscribe);
								try 
								{
									presence.setTo(JidCreate.from(jid));
									xmppConnection.sendStanza(presence);
								} 
								catch (Exception e) 
								{
									e.printStackTrace();
								}
								
								if(xmppConnection != null)
								{
									try 
									{
										// create a new message
										Message message = new Message(JidCreate.from(jid), Message.Type.normal);
										// create a message body that the other party can understand
										String msgBody = "online";
										msgBody = msgBody + "\n<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
										msgBody = msgBody + "\n<os>android</os>";
										String myXmppName = getSharedPreferencesString("MyXmppName");
										if(myXmppName.equals(""))
											myXmppName = getSharedPreferencesString("MyName");
										if(myXmppName != null && myXmppName.length() > 0)
										{
											msgBody = msgBody + "\n<name>" + removeForbiddenChars(myXmppName) + "</name>";
										}
										int versionCode = 0;
										String packageName = App.getContext().getPackageName();
										try 
										{
											versionCode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
										} 
										catch (PackageManager.NameNotFoundException e) 
										{
											e.printStackTrace();
										}
										msgBody = msgBody + "\n<vcode>" + versionCode + "</vcode>";
										msgBody = msgBody + "\n<phone>" + XMPPPhonenumber.ReadPhonenumber() + "</phone>";
						
										message.setBody(msgBody);
										xmppConnection.sendStanza(message);
									} 
									catch (Exception e) 
									{
					                	XMPPTransfer.writeToLogFile("XMPPTransferThread: " + e + "\n");
									}
								}
							}
						}
						
						roster.addRosterListener(new RosterListener()
						{
					        public void entriesAdded(Collection<Jid> addresses) {}
					        public void entriesDeleted(Collection<Jid> addresses) {}
					        public void entriesUpdated(Collection<Jid> addresses) {}
					        public void presenceChanged(Presence presence)
					        {
					        	if(presence.getType() == Presence.Type.available)
					        	{
					        		String from = presence.getFrom().asUnescapedString();
					        		SendMessagesToSendToJid(from);
					        	}
					        	else if(presence.getType() == Presence.Type.unsubscribe)
					        	{
									SyncContacts(false, true);
					        	}
					        }
					    });

					    if(mSendVerifyMsg == false)
						{
							startMessageHandler(xmppConnection);
						}
						try
						{
							// Available presence is sent after all subscriptions and the message
							// handler, once per newly built connection: the server hands over the
							// messages it stored offline as soon as it sees it.
							Presence presence = new Presence(Presence.Type.available);
							xmppConnection.sendStanza(presence);
						}
						catch (Exception ex)
				        {
							ex.printStackTrace();
				        }
					    
					    // Cleared here on the success path; the connect and login failure returns
					    // clear it as well.
					    App.XMPPGlobals.setCurrentlyEstablishXMPPConnection(false);
					}
			
		        	if(mSendNote || mSendVerifyMsg || mSendXMPPMsg)
					{
		        		sendMessage(xmppConnection);
					}
		        	
					Log.d("XMPPTransferThread", "doInBackground: normal return");
	            	XMPPTransfer.writeToLogFile("XMPPTransferThread: doInBackground: normal return\n");
					App.XMPPGlobals.mSyncContactsIsRunning = false;
				}
			}
		}, "XMPPTransfer");
		XMPPTransferThread.start();
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public static void insertAllSystemContactsInXMPPContactsDB(final boolean syncAfterInsertion) {
		// without permission to read the system contacts nothing can be imported
		if(Build.VERSION.SDK_INT >= 23 && App.getContext().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			if(App.getCurrentActivity().startsWith("ContactPicker")) {
				ContactPickerActivity.syncAnimMode = 0;
				if(ContactPickerActivity.contactPickerIsActive) ContactPickerActivity.updateAnimOnly();
			}
			return;
		}
		
		App.mSystemContactThreadCount++;
		
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						synchronized (App.XMPPGlobals.getXMPPThreadLock()) {
			
							// read out all phone contacts from system
							String[] PROJ_PHONE = { ContactsContract.CommonDataKinds.Phone.NUMBER,
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
									ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID };
							
							Cursor cur = null;
							HashSet<String> normPhonenumbersFromSystemContacts = new HashSet();
							HashSet<String> emailsFromSystemContacts = new HashSet();
							List<XMPPContact> contactsListFromSystemContacts = new ArrayList();
							boolean There_Were_Contacts = false;
							try {
								Uri TEL_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
								cur = App.getContext().getContentResolver().query(TEL_CONTENT_URI, PROJ_PHONE, null, null, ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");
			
								if (cur != null) {
									if (cur.getCount() > 0) {
										App.mLastSystemContactFindStart = System.currentTimeMillis();
										There_Were_Contacts = true;
									}
			
									while (cur.moveToNext()) {
										String Nr = cur.getString(0);
										
										if(Nr == null || Nr.length() < 5) continue;
										String normNr = NormalizePhonenumber(Nr);
										if(normNr.length() < 5) continue;
										
										if(normPhonenumbersFromSystemContacts.contains(normNr)) continue;
										normPhonenumbersFromSystemContacts.add(normNr);
			
										String Name = cur.getString(1);
										String PhotoUri = cur.getString(2);
										String PhotoThumbnailUri = cur.getString(3);
										int rawContactID = Integer.parseInt(cur.getString(4));
										
										String email = getEmailFromSystemContacts(Nr, rawContactID);
			
										if(email != null && email.length() >= 5) emailsFromSystemContacts.add(email);
										
										contactsListFromSystemContacts.add(new XMPPContact(Nr, "", "", Name, null, "", "", false, PhotoUri, PhotoThumbnailUri, email, false, rawContactID));
									}
									cur.close();
								}
							} catch (IllegalArgumentException e) {
								// retry without the photo columns
								String[] PROJ_PHONE2 = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID };
			
								Uri TEL_CONTENT_URI2 = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
								cur = App.getContext().getContentResolver().query(TEL_CONTENT_URI2, PROJ_PHONE2, null, null, ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");
			
								if (cur != null) {
									if (cur.getCount() > 0) {
										if (There_Were_Contacts == false) {
											App.mLastSystemContactFindStart = System.currentTimeMillis();
										}
										There_Were_Contacts = true;
									}
			
									while (cur.moveToNext()) {
										String Nr = cur.getString(0);
										
										if(Nr == null || Nr.length() < 5) continue;
										String normNr = NormalizePhonenumber(Nr);
										if(normNr.length() < 5) continue;
										
										if(normPhonenumbersFromSystemContacts.contains(normNr)) continue;
										normPhonenumbersFromSystemContacts.add(normNr);
										
										String Name = cur.getString(1);
										int rawContactID = Integer.parseInt(cur.getString(2));
										
										String email = getEmailFromSystemContacts(Nr, rawContactID);	
										if(email != null && email.length() >= 5) emailsFromSystemContacts.add(email);
										
										contactsListFromSystemContacts.add(new XMPPContact(Nr, "", "", Name, null, "", "", false, "", "", email, false, rawContactID));
									}
									cur.close();
								}
							}
							
							// read out all email contacts from system
							Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
							String[] PROJ_EMAIL = { ContactsContract.CommonDataKinds.Email.DATA1,
									ContactsContract.CommonDataKinds.Email.DATA4, ContactsContract.CommonDataKinds.Email.PHOTO_URI,
									ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID };
			
							Cursor cur2 = null;
							try {
								cur2 = App.getContext().getContentResolver().query(EMAIL_CONTENT_URI, PROJ_EMAIL, null, null, ContactsContract.CommonDataKinds.Email.DATA1 + " COLLATE LOCALIZED ASC");
								if (cur2 != null) {
									while (cur2.moveToNext()) {
										String email = cur2.getString(0);
										
										if(email == null || email.length() < 5) continue;
										
										if(emailsFromSystemContacts.contains(email)) continue;
										emailsFromSystemContacts.add(email);
			
										String Name = cur2.getString(1);
										String PhotoUri = cur2.getString(2);
										String PhotoThumbnailUri = cur2.getString(3);
										int rawContactID = Integer.parseInt(cur2.getString(4));
			
										if(Name == null) Name = getDisplayNameFromSystemContacts(null, rawContactID);
			
										contactsListFromSystemContacts.add(new XMPPContact("", "", "", Name, null, "", "", false, PhotoUri, PhotoThumbnailUri, email, false, rawContactID));
									}
									cur2.close();
								}
							} catch (IllegalArgumentException e) {
								// retry without the photo columns
								String[] PROJ_EMAIL2 = { ContactsContract.CommonDataKinds.Email.DATA1, ContactsContract.CommonDataKinds.Email.DATA4, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID };
								cur2 = App.getContext().getContentResolver().query(EMAIL_CONTENT_URI, PROJ_EMAIL2, null, null, null);
								if (cur2 != null) {
									while (cur2.moveToNext()) {
										String email = cur2.getString(0);
										
										if(email == null || email.length() < 5) continue;
										
										if(emailsFromSystemContacts.contains(email)) continue;
										emailsFromSystemContacts.add(email);
			
										String Name = cur2.getString(1);
										int rawContactID = Integer.parseInt(cur2.getString(2));
			
										if(Name == null) Name = getDisplayNameFromSystemContacts(null, rawContactID);
			
										contactsListFromSystemContacts.add(new XMPPContact("", "", "", Name, null, "", "", false, "", "", email, false, rawContactID));
									}
									cur2.close();
								}
							}
			
							if (There_Were_Contacts == true) {
			
								SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
			
								for (XMPPContact contact : contactsListFromSystemContacts) {
			
									XMPPTransfer.addXMPPContactToDBCore(db, contact);
								}
			
								App.SystemContactsInsertedInXMPPContactsDB = true;
			
								List<XMPPContact> contactsListFromDB = getAllContactsFromDB(0);
			
								// contacts no longer in the system contacts are deleted, or detached from
								// the system contact (rawContactID 0) if they have a full userid
								for(int i = 0; i < contactsListFromDB.size(); i++) {
									
									XMPPContact contact = contactsListFromDB.get(i);
									
									if(contact.userid.length() < 32) {
										if(!normPhonenumbersFromSystemContacts.contains(contact.normPhonenumber)
										&& !(contact.email != null && emailsFromSystemContacts.contains(contact.email))) {
											deleteXMPPContactFromDB(contact.userid);
										}
									}
									else if(contact.userid.length() == 32) {
										if(normPhonenumbersFromSystemContacts.contains(contact.normPhonenumber)) continue;
										
										if(contact.rawContactID != 0) {
											contact.rawContactID = 0;
											XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userid, 0, 20);
										}
									}
								}
							}
						}
			
						App.mSystemContactThreadCount--;
						
						if(App.getCurrentActivity().startsWith("ContactPicker")) {
							ContactPickerActivity.syncAnimMode = 2;
							if(ContactPickerActivity.contactPickerIsActive) ContactPickerActivity.updateFromExtern();
						}
						
						if(!syncAfterInsertion) {
							if(App.getCurrentActivity().startsWith("ContactPicker")) {
								ContactPickerActivity.syncAnimMode = 0;
								if(ContactPickerActivity.contactPickerIsActive) ContactPickerActivity.updateAnimOnly();
							}
							return;
						}
			
						if(XMPPTransfer.AreNotSentPhonenumbersInContacts()) {
							Log.d("XMPPTransfer", "onChange(): XMPPTransfer.SyncContacts");
							XMPPTransfer.writeToLogFile("XMPPTransfer onChange() -> XMPPTransfer.SyncContacts\n");
							XMPPTransfer.SyncContacts(false, true);
						}
						else {
							if(App.getCurrentActivity().startsWith("ContactPicker")) {
								ContactPickerActivity.syncAnimMode = 0;
								if(ContactPickerActivity.contactPickerIsActive) ContactPickerActivity.updateAnimOnly();
							}
						}
					}
			}, "InsAllSCont").start();
	}



	public static long addXMPPContactToDB(XMPPContact mXMPPContact) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();

		return addXMPPContactToDBCore(db, mXMPPContact);
	}



	// updates an existing entry matched by userid, phone number or email, inserts a new one otherwise
	public static long addXMPPContactToDBCore(SQLiteDatabase db, XMPPContact mXMPPContact) {

		ContentValues values = new ContentValues();

		// JIDs are stored joined by ':'
		String jids = "";
		for (int i = 0; mXMPPContact.jids != null && i < mXMPPContact.jids.length; i++) {
			if (mXMPPContact.jids[i] == null || mXMPPContact.jids[i].equals(""))	break;

			if (jids.equals("")) {
				jids = jids + mXMPPContact.jids[i];
			} else {
				jids = jids + ":" + mXMPPContact.jids[i];
			}
		}
		if (!jids.equals("")) values.put("jid", jids);

		if (mXMPPContact.regPhonenumber != null && !mXMPPContact.regPhonenumber.equals(""))
			values.put("phonenumber", mXMPPContact.regPhonenumber);

		if (mXMPPContact.orgPhonenumber != null && !mXMPPContact.orgPhonenumber.equals(""))
			values.put("orgPhonenumber", mXMPPContact.orgPhonenumber);

		if (mXMPPContact.normPhonenumber != null && !mXMPPContact.normPhonenumber.equals(""))
			values.put("normPhonenumber", mXMPPContact.normPhonenumber);

		if (mXMPPContact.userid != null && !mXMPPContact.userid.equals(""))
			values.put("userid", mXMPPContact.userid);

		if (mXMPPContact.name != null && !mXMPPContact.name.equals(""))
			values.put("name", mXMPPContact.name);

		if (mXMPPContact.photoURI != null && !mXMPPContact.photoURI.equals(""))
			values.put("photoURI", mXMPPContact.photoURI);

		if (mXMPPContact.photoThumbnailURI != null && !mXMPPContact.photoThumbnailURI.equals(""))
			values.put("photoThumbnailURI", mXMPPContact.photoThumbnailURI);

		if (mXMPPContact.os != null && !mXMPPContact.os.equals(""))
			values.put("os", mXMPPContact.os);

		if (mXMPPContact.profileImage != null && !mXMPPContact.profileImage.equals(""))
			values.put("profileImage", mXMPPContact.profileImage);

		if (mXMPPContact.email != null && !mXMPPContact.email.equals(""))
			values.put("email", mXMPPContact.email);

		if (mXMPPContact.accessPW != null && !mXMPPContact.accessPW.equals(""))
			values.put("accessPW", mXMPPContact.accessPW);

		if (mXMPPContact.encryptPW != null && !mXMPPContact.encryptPW.equals(""))
			values.put("encryptPW", mXMPPContact.encryptPW);

		if(mXMPPContact.userid != null && mXMPPContact.userid.length() == 32) values.put("block", mXMPPContact.blocked);
		
		if(mXMPPContact.isGroup > 0) values.put("isGroup", mXMPPContact.isGroup);
		
		if(mXMPPContact.rawContactID != 0) values.put("rawContactID", mXMPPContact.rawContactID);

		
		long dbID = 0;
		
		if (mXMPPContact.userid != null && mXMPPContact.userid.length() > 0)
		{
			dbID = db.update("contacts", values, "userid = ?", new String[] { mXMPPContact.userid });
		}
		
		if (dbID == 0) {
			if (mXMPPContact.normPhonenumber != null && mXMPPContact.normPhonenumber.length() > 0) {
				dbID = db.update("contacts", values, "normPhonenumber = ?", new String[] { mXMPPContact.normPhonenumber });
			}
		}
		
		if (dbID == 0) {
			if (mXMPPContact.regPhonenumber != null && mXMPPContact.regPhonenumber.length() > 0) {
				dbID = db.update("contacts", values, "phonenumber = ?", new String[] { mXMPPContact.regPhonenumber });
			}
		}
		
		// match by email only for contacts without a normalized phone number
		if (dbID == 0) {
			if (mXMPPContact.email != null && mXMPPContact.email.length() > 0) {
				if(mXMPPContact.normPhonenumber == null || mXMPPContact.normPhonenumber.length() == 0) {
					dbID = db.update("contacts", values, "email = ?", new String[] { mXMPPContact.email });
				}
			}
		}
		
		if (dbID == 0) {

			values.put("jid", jids);

			values.put("phonenumber", mXMPPContact.regPhonenumber);
			values.put("orgPhonenumber", mXMPPContact.orgPhonenumber);
			values.put("normPhonenumber", mXMPPContact.normPhonenumber);
			values.put("userid", mXMPPContact.userid);
			values.put("name", mXMPPContact.name);
			values.put("photoURI", mXMPPContact.photoURI);
			values.put("photoThumbnailURI", mXMPPContact.photoThumbnailURI);
			values.put("os", mXMPPContact.os);
			values.put("profileImage", mXMPPContact.profileImage);
			values.put("email", mXMPPContact.email);
			values.put("accessPW", mXMPPContact.accessPW);
			values.put("encryptPW", mXMPPContact.encryptPW);
			values.put("block", mXMPPContact.blocked);
			values.put("isGroup", mXMPPContact.isGroup);
			values.put("rawContactID", mXMPPContact.rawContactID);


			dbID = db.insert("contacts", null, values);
		}
		
		return dbID;
	}
	
	
	
	public static long updateXMPPContactInDBbyPhonenumber(String normPhonenumber, String text, int command) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		ContentValues values = new ContentValues();

		if (command == 1) {
			values.put("userid", text);
		}
		else if (command == 9) {
			values.put("profileImage", text);
		}
		else if (command == 3) {
			values.put("phonenumber", text);
		}

		return db.update("contacts", values, "normPhonenumber = ?", new String[] { normPhonenumber });
	}
	
	
	


	public static long updateXMPPContactInDBbyPhonenumber(String normPhonenumber, String[] text, int command) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// JID list, joined by ':'
		if (command == 6) {
			
			String jids = "";
			for (int i = 0; i < text.length; i++) {
				if (text[i] == null || text[i].equals("")) break;
				
				if (jids.equals("")) {
					jids = jids + text[i];
				} else {
					jids = jids + ":" + text[i];
				}
			}
			values.put("jid", jids);
		}

		return db.update("contacts", values, "normPhonenumber = ?", new String[] { normPhonenumber });
	}
	


	public static long updateXMPPContactInDBbyUserid(String userid, String text, int command) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		if (command == 15) {
			values.put("accessPW", text);
		} else if (command == 16) {
			values.put("encryptPW", text);
		} else if (command == 9) {
			values.put("profileImage", text);
		} else if (command == 2) {
			values.put("name", text);
		} else if (command == 3) {
			values.put("phonenumber", text);
		}

		long returncode = 0;
		returncode = db.update("contacts", values, "userid = ?", new String[] { userid });
		// a cleared encryptPW also removes the stored old password
		if(command == 16 && (text == null || text.length() == 0)) {
			XMPPTransfer.XMPPDBDeleteUserPW_Old(userid);
		}
		return returncode;
	}
	
	public static long updateXMPPContactInDBbyUserid(String userid, int value, int command) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		if (command == 20) {
			values.put("rawContactID", value);
		} else if (command == 19) {
			values.put("isGroup", value);
		}

		return db.update("contacts", values, "userid = ?", new String[] { userid });
	}


	
	
	public static long updateXMPPContactInDBbyUserid(final String userid, boolean value, int command) {
	
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
	
		ContentValues values = new ContentValues();
		if (command == 10) {
			
			// report the (un)blocking to the server in the background
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URL url = new URL(
								"https://www.xmpp-service.example/xmpp/block_user.php?"
										+ "blocking_user=" + App.XMPPGlobals.getMyXmppUserid()
										+ "&blocked_user=" + userid
										+ (value ? "&block=1" : ""));
						HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
						urlConnection.setAllowUserInteraction(false);
			            urlConnection.setInstanceFollowRedirects(true);
			            urlConnection.setDoOutput(true);
			            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			            urlConnection.setRequestMethod("POST");
			            String authInfo = "XMPP_USER:XMPP_PASSWORD";
						String encodeauthInfo = Base64.encodeToString(authInfo.getBytes(), Base64.DEFAULT);
						urlConnection.setRequestProperty("Authorization", "Basic " + encodeauthInfo.trim());
						DataInputStream stream = new DataInputStream(urlConnection.getInputStream());
						// the response is read but not evaluated
						while (stream.readLine() != null) {}
		                stream.close();
					} catch (Exception e) {
						Log.d("XMPPTransfer", "(un)block fail");
					}
				}
			}, "block_user").start();

			values.put("block", value);
		}
		else if (command == 19) {
			values.put("isGroup", value);
		}

		return db.update("contacts", values, "userid = ?", new String[] { userid });
	}
	
	

	public static long deleteXMPPContactFromDB(String userid) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();

		return db.delete("contacts", "userid = ?", new String[] { userid });
	}



	private static XMPPContact CreateContactFromCursor(Cursor cur) {
		
		XMPPContact mXMPPContact = new XMPPContact();

		for (int colPos = 0; colPos < cur.getColumnCount(); colPos++) {

			String columnName = cur.getColumnName(colPos);

			if (columnName.equals("userid")) {
				String userid = cur.getString(colPos);
				if(userid != null && userid.length() > 0) mXMPPContact.userid = userid;
			} 
			else if (columnName.equals("phonenumber")) {
				mXMPPContact.regPhonenumber = cur.getString(colPos);
			} else if (columnName.equals("orgPhonenumber")) {
				mXMPPContact.orgPhonenumber = cur.getString(colPos);
			} else if (columnName.equals("normPhonenumber")) {
				mXMPPContact.normPhonenumber = cur.getString(colPos);
			} else if (columnName.equals("name")) {
				mXMPPContact.name = cur.getString(colPos);
			} else if (columnName.equals("jid")) {
				String jids = cur.getString(colPos);

				if (jids != null) {
					String[] splitJIDs = jids.split(":");

					for (int i = 0; i < splitJIDs.length; i++) {
						if (splitJIDs[i] == null) break;
						mXMPPContact.jids[i] = splitJIDs[i];
					}
				}
			} else if (columnName.equals("photoURI")) {
				mXMPPContact.photoURI = cur.getString(colPos);
			} else if (columnName.equals("photoThumbnailURI")) {
				mXMPPContact.photoThumbnailURI = cur.getString(colPos);
			} else if (columnName.equals("os")) {
				mXMPPContact.os = cur.getString(colPos);
			} else if (columnName.equals("profileImage")) {
				mXMPPContact.profileImage = cur.getString(colPos);
			} else if (columnName.equals("block")) {
				mXMPPContact.blocked = (cur.getShort(colPos) == 1 ? true : false);
			} else if (columnName.equals("email")) {
				mXMPPContact.email = cur.getString(colPos);
			} else if (columnName.equals("accessPW")) {
				mXMPPContact.accessPW = cur.getString(colPos);
			} else if (columnName.equals("encryptPW")) {
				mXMPPContact.encryptPW = cur.getString(colPos);
			} else if (columnName.equals("isGroup")) {
				mXMPPContact.isGroup = cur.getShort(colPos);
			} else if (columnName.equals("rawContactID")) {
				mXMPPContact.rawContactID = cur.getInt(colPos);
			}

		}
		return mXMPPContact;
	}

    static List<XMPPContact> getAllContactsFromDB(int waitMSec) {
        // Wait a while for the system contacts to be inserted
        int retries = 10;
        while ((waitMSec != 0) && (!App.SystemContactsInsertedInXMPPContactsDB)) {
            if (retries-- < 0) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        SQLiteDatabase sqliteDatabase = App.getContactsDatabaseHelper().getReadableDatabase();

        List<XMPPContact> contacts = new ArrayList<>();
        XMPPContact contact;

        String sql = "SELECT * FROM contacts";
        if (waitMSec != 0) {
            sql += " LIMIT " + waitMSec;
        }
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                contact = CreateContactFromCursor(cursor);
                contacts.add(contact);

                // Contacts without a userid are passed to addXMPPContactToDB
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    if (columnName.equals("userid")) {
                        String userid = cursor.getString(i);
                        if ((userid == null) || (userid.length() == 0)) {
                            addXMPPContactToDB(contact);
                        }
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return contacts;
    }

    public static List<XMPPContact> getAllRegisteredContactsFromDB() {

        List<XMPPContact> contacts = new ArrayList<>();
        XMPPContact contact;

        SQLiteOpenHelper xmppContactsDatabaseHelper = App.getContactsDatabaseHelper();

        try {
            SQLiteDatabase sqliteDatabase = xmppContactsDatabaseHelper.getReadableDatabase();

            String sql = "SELECT * FROM contacts WHERE LENGTH(userid) = 32";
            Cursor cursor = sqliteDatabase.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                do {
                    contact = CreateContactFromCursor(cursor);
                    contacts.add(contact);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (SQLiteException ignored) {}

        return contacts;
    }

    public static int getNumberOfRegisteredContacts() {
        List<XMPPContact> allRegisteredContacts = getAllRegisteredContactsFromDB();
        return (allRegisteredContacts == null) ? 0 : allRegisteredContacts.size();
    }

    public static XMPPContact getXMPPContactFromDB(String queryIdent, int identType) {

        if ((queryIdent == null) || (queryIdent.length() == 0)) {
            return null;
        }

        SQLiteOpenHelper xmppContactsDatabaseHelper = App.getContactsDatabaseHelper();

        SQLiteDatabase sqliteDatabase;
        try {
            sqliteDatabase = xmppContactsDatabaseHelper.getReadableDatabase();
        } catch (Exception e) {
            return null;
        }

        // identType: 5 = normalized phonenumber, 4 = original phonenumber, 1 = userid, 6 = jid
        String sql = null;
        String[] selectionArgs = null;
        if (identType == 5) {

            String normedNumber = NormalizePhonenumber(queryIdent);

            sql = "SELECT * FROM contacts WHERE normPhonenumber = ?";
            selectionArgs = new String[] {String.valueOf(normedNumber)};
        } else if (identType == 4) {
            sql = "SELECT * FROM contacts WHERE orgPhonenumber = ?";
            selectionArgs = new String[] {queryIdent};
        } else if (identType == 1) {
            sql = "SELECT * FROM contacts WHERE userid = ?";
            selectionArgs = new String[] {queryIdent};
        } else if (identType == 6) {
            sql = "SELECT * FROM contacts WHERE jid LIKE ?";
            selectionArgs = new String[] {"%" + queryIdent + "%"};
        }

        XMPPContact contact = null;
        Cursor cursor = sqliteDatabase.rawQuery(sql, selectionArgs);
        if (cursor.moveToFirst()) {
            do {
                contact = CreateContactFromCursor(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

        if ((contact == null) && (identType == 5)) {
            // try the phonenumber column
            sql = "SELECT * FROM contacts WHERE phonenumber = ?";
            cursor = sqliteDatabase.rawQuery(sql, new String[] {String.valueOf(NormalizePhonenumber(queryIdent))});
            if (cursor.moveToFirst()) {
                do {
                    contact = CreateContactFromCursor(cursor);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return contact;
    }

    public static String getStringFromContactDBbyJid(String jid, int dataType) {

        String returnString = null;
        if (jid == null) {
            return returnString;
        }

        XMPPContact contact = getXMPPContactFromDB(jid, 6);
        if (contact != null) {
            if (dataType == 2) {
                returnString = contact.name;
            } else if (dataType == 1) {
                returnString = contact.userid;
            } else if (dataType == 3) {
                returnString = contact.regPhonenumber;
            } else if (dataType == 4) {
                returnString = contact.orgPhonenumber;
            } else if (dataType == 5) {
                returnString = contact.normPhonenumber;
            }
        }

        return returnString;
    }

    public static String getStringFromContactDBbyPhonenumber(String phonenumber, int dataType) {

        String returnString = null;
        if (phonenumber == null) {
            return returnString;
        }

        XMPPContact contact = getXMPPContactFromDB(phonenumber, 5);
        if (contact != null) {
            if (dataType == 2) {
                returnString = contact.name;
            } else if (dataType == 1) {
                returnString = contact.userid;
            } else if (dataType == 3) {
                returnString = contact.regPhonenumber;
            } else if (dataType == 4) {
                returnString = contact.orgPhonenumber;
            } else if (dataType == 5) {
                returnString = contact.normPhonenumber;
            } else if (dataType == 6) {
                returnString = contact.jids[0];
            } else if (dataType == 7) {
                returnString = contact.os;
            } else if (dataType == 9) {
                returnString = contact.profileImage;
            } else if (dataType == 11) {
                returnString = contact.photoURI;
            } else if (dataType == 12) {
                returnString = contact.photoThumbnailURI;
            } else if (dataType == 13) {
                returnString = contact.email;
            } else if (dataType == 15) {
                returnString = contact.accessPW;
            } else if (dataType == 20) {
                returnString = String.valueOf(contact.rawContactID);
            }
        }

        return returnString;
    }

    public static String getStringFromContactDBbyUserid(String userid, int dataType) {

        String returnString = null;
        if (userid == null) {
            return returnString;
        }

        XMPPContact contact = getXMPPContactFromDB(userid, 1);
        if (contact != null) {
            if (dataType == 2) {
                returnString = contact.name;
            } else if (dataType == 3) {
                returnString = contact.regPhonenumber;
            } else if (dataType == 4) {
                returnString = contact.orgPhonenumber;
            } else if (dataType == 5) {
                returnString = contact.normPhonenumber;
            } else if (dataType == 7) {
                returnString = contact.os;
            } else if (dataType == 6) {
                returnString = contact.jids[0];
            } else if (dataType == 9) {
                returnString = contact.profileImage;
            } else if (dataType == 11) {
                returnString = contact.photoURI;
            } else if (dataType == 12) {
                returnString = contact.photoThumbnailURI;
            } else if (dataType == 13) {
                returnString = contact.email;
            } else if (dataType == 15) {
                returnString = contact.accessPW;
            } else if (dataType == 16) {
                // Check for the old method
                String encryptPW = XMPPGetUserPWFromDB_Old(userid);
                if ((encryptPW != null) && (encryptPW.length() > 0)) {
                    // move it to the new method
                    XMPPDBUpdateUserPW_Old(userid, "");
                    updateXMPPContactInDBbyUserid(userid, encryptPW, 16);
                    returnString = encryptPW;
                } else {
                    returnString = contact.encryptPW;
                }
            }
        }

        return returnString;
    }

    public static String[] getStringsFromContactDBbyUserid(String userid, int dataType) {

        if (userid == null) {
            return null;
        }

        XMPPContact contact = getXMPPContactFromDB(userid, 1);
        if (contact != null) {
            if (dataType == 6) {
                // Make server independent 'direct' jids
                String jids[] = new String[5];
                for (int i = 0; i < 5; i++) {
                    String orgjid = contact.jids[i];
                    String[] splitted = orgjid.split("#");
                    if ((splitted.length > 0) && (splitted[0] != null) && (!splitted[0].isEmpty()))
                        jids[i] = splitted[0];
                    else
                        jids[i] = orgjid;
                }
                return jids;
            }
            else if (dataType == 18) {
                // Get last ping date for the 'direct' jids
                String jids[] = new String[5];
                for (int i = 0; i < 5; i++) {
                    String orgjid = contact.jids[i];
                    String[] splitted = orgjid.split("#");
                    if (splitted.length > 1)
                        jids[i] = splitted[1];
                    else
                        jids[i] = null;
                }
                return jids;
            }
        }
        return null;
    }

    public static boolean getBoolFromContactDBbyUserid(String userid, int dataType) {

        boolean returnVal = false;
        if (userid == null) {
            return returnVal;
        }

        XMPPContact contact = getXMPPContactFromDB(userid, 1);
        if (contact != null) {
            if (dataType == 10) {
                returnVal = contact.blocked;
            } else if (dataType == 19) {
                if (contact.isGroup > 0)
                    returnVal = true;
            }
        }

        return returnVal;
    }

    public static int getIntFromContactDBbyUserid(String userid, int dataType) {

        if (userid == null) {
            return 0;
        }

        XMPPContact contact = getXMPPContactFromDB(userid, 1);
        if (contact != null) {

            if (dataType == 19) {
                return contact.isGroup;
            }
            else if (dataType == 20) {
                return contact.rawContactID;
            }
            else if (dataType == 17) {
                int maxLastPingDate = 0;
                for (int i = 0; i < 5; i++) {
                    String orgjid = contact.jids[i];
                    String[] splitted = orgjid.split("#");
                    if (splitted.length > 1) {
                        if ((splitted[1] != null) && (!splitted[1].isEmpty())) {
                            int lastPingDate = Integer.parseInt(splitted[1]);
                            if (lastPingDate > maxLastPingDate) {
                                maxLastPingDate = lastPingDate;
                            }
                        }
                    }
                }
                return maxLastPingDate;
            }
        }

        return 0;
    }

    public static Uri getContactImageURIbyUserid(String userid) {

        String dbValue = getStringFromContactDBbyUserid(userid, 9);
        if ((dbValue != null) && (dbValue.length() > 0)) {
            String lovenotesFolderPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
            String previewFile = lovenotesFolderPath+File.separator + dbValue;
            return Uri.fromFile(new File(previewFile));
        }

        dbValue = getStringFromContactDBbyUserid(userid, 12);
        if (dbValue != null) {
            return Uri.parse(dbValue);
        }

        return null;

    }

    private static class XMPPMessagesToSendDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "xmpp_notes.db";
        private static final int DATABASE_VERSION = 2;

        XMPPMessagesToSendDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(XMPP_NOTES_DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if ((oldVersion == 1) && (newVersion >= 2)) {
                db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN lastRosterStatus INTEGER DEFAULT 0");
            }
        }
    }

    public static long XMPPDBAddMessageToSend(XMPPMessageToSend messageToSend) {

        XMPPMessagesToSendDatabaseHelper messagesToSendDatabaseHelper = new XMPPMessagesToSendDatabaseHelper(App.getContext());

        SQLiteDatabase db = messagesToSendDatabaseHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("jid", messageToSend.jid);
        values.put("phonenumber", messageToSend.phonenumber);
        values.put("msgIdent", messageToSend.msgIdent);
        values.put("msgBody", messageToSend.msgBody);
        values.put("noteIdent", messageToSend.noteIdent);
        values.put("lastRosterStatus", messageToSend.lastRosterStatus);
        values.put("sendRetries", messageToSend.sendRetries);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("unreceived_notes", null, values);
        db.close();
        messagesToSendDatabaseHelper.close();

        return newRowId;
    }

    public static List<XMPPMessageToSend> XMPPGetAllMessagesToSendFromDB() {

        XMPPMessagesToSendDatabaseHelper messagesToSendDatabaseHelper = new XMPPMessagesToSendDatabaseHelper(App.getContext());

        SQLiteDatabase sqliteDatabase = messagesToSendDatabaseHelper.getReadableDatabase();

        List<XMPPMessageToSend> allMsgsToSend;
        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {

            allMsgsToSend = App.XMPPGlobals.mXMPPMessagesToSend;

            String sql = "SELECT * FROM unreceived_notes";
            Cursor cursor = sqliteDatabase.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    String jid = null;
                    String phonenumber = null;
                    String msgIdent = null;
                    String msgBody = null;
                    String noteIdent = null;
                    int lastRosterStatus = 0;
                    int sendRetries = 0;

                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);

                        if (columnName.equals("jid")) {
                            jid = cursor.getString(i);
                        } else if (columnName.equals("phonenumber")) {
                            phonenumber = cursor.getString(i);
                        } else if (columnName.equals("msgIdent")) {
                            msgIdent = cursor.getString(i);
                        } else if (columnName.equals("msgBody")) {
                            msgBody = cursor.getString(i);
                        } else if (columnName.equals("noteIdent")) {
                            noteIdent = cursor.getString(i);
                        } else if (columnName.equals("lastRosterStatus")) {
                            lastRosterStatus = Integer.parseInt(cursor.getString(i));
                        } else if (columnName.equals("sendRetries")) {
                            sendRetries = Integer.parseInt(cursor.getString(i));
                        }
                    }
                    XMPPMessageToSend messageToSend = new XMPPMessageToSend(jid, phonenumber, msgIdent, msgBody, noteIdent, lastRosterStatus, sendRetries);
                    allMsgsToSend.add(messageToSend);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        sqliteDatabase.close();
        messagesToSendDatabaseHelper.close();

        return allMsgsToSend;
    }

    public static int XMPPUpdateMessageToSendInDB(XMPPMessageToSend messageToSend) {

        XMPPMessagesToSendDatabaseHelper messagesToSendDatabaseHelper = new XMPPMessagesToSendDatabaseHelper(App.getContext());

        SQLiteDatabase db = messagesToSendDatabaseHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("jid", messageToSend.jid);
        values.put("phonenumber", messageToSend.phonenumber);
        values.put("msgBody", messageToSend.msgBody);
        values.put("noteIdent", messageToSend.noteIdent);
        values.put("lastRosterStatus", messageToSend.lastRosterStatus);
        values.put("sendRetries", messageToSend.sendRetries);

        int count = db.update("unreceived_notes",
                values,
                "msgIdent = ?",
                new String[] {messageToSend.msgIdent} );
        db.close();
        messagesToSendDatabaseHelper.close();

        return count;
    }

    public static void XMPPDeleteMessageToSendFromDB(XMPPMessageToSend messageToSend) {

        XMPPMessagesToSendDatabaseHelper messagesToSendDatabaseHelper = new XMPPMessagesToSendDatabaseHelper(App.getContext());

        SQLiteDatabase db = messagesToSendDatabaseHelper.getWritableDatabase();

        db.delete("unreceived_notes",
                "msgIdent = ?",
                new String[] {messageToSend.msgIdent} );
        db.close();
        messagesToSendDatabaseHelper.close();
    }

    private static class XMPPNotesStatsDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "xmpp_notes_stats.db";
        private static final int DATABASE_VERSION = 1;

        XMPPNotesStatsDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(XMPP_NOTES_STATS_DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS notes_stats");
            onCreate(db);
        }
    }

    private static long AddNoteStatToDB(long messageTime, int messageType) {

        XMPPNotesStatsDatabaseHelper mXMPPNotesStatsDatabaseHelper = new XMPPNotesStatsDatabaseHelper(App.getContext());

        SQLiteDatabase db = mXMPPNotesStatsDatabaseHelper.getWritableDatabase();

        String sql = "SELECT * FROM notes_stats";
        sql += " WHERE type = '" + messageType + "'";

        long maxCount = 0;
        long now = System.currentTimeMillis();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                long time = 0;
                long count = 0;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    if (columnName.equals("time")) {
                        time = Long.parseLong(cursor.getString(i));
                    }
                    else if (columnName.equals("count")) {
                        count = Long.parseLong(cursor.getString(i));
                    }
                }

                if (count > maxCount)
                    maxCount = count;

                if (time < (now - (7 * 24 * 60 * 60 * 1000))) {
                    // remove old data
                    // Define 'where' part of query.
                    String selection = "time = ?";
                    // Specify arguments in placeholder order.
                    String[] selectionArgs = {cursor.getString(0)};
                    // Issue SQL statement.
                    db.delete("notes_stats", selection, selectionArgs);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("time", messageTime);
        values.put("type", messageType);
        values.put("count", maxCount + 1);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("notes_stats", null, values);
        db.close();
        mXMPPNotesStatsDatabaseHelper.close();

        return newRowId;
    }

    private static void calcNoteStats() {

        XMPPNotesStatsDatabaseHelper mXMPPNotesStatsDatabaseHelper = new XMPPNotesStatsDatabaseHelper(App.getContext());

        SQLiteDatabase sqliteDatabase = mXMPPNotesStatsDatabaseHelper.getReadableDatabase();

        long sentNotesLastWeek = 0;
        long sentNotesMax = 0;
        long receivedNotesLastWeek = 0;
        long receivedNotesMax = 0;

        long now = System.currentTimeMillis();
        String sql = "SELECT * FROM notes_stats";
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                long time = 0;
                long count = 0;
                int type = 0;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    if (columnName.equals("time")) {
                        time = Long.parseLong(cursor.getString(i));
                    }
                    else if (columnName.equals("count")) {
                        count = Long.parseLong(cursor.getString(i));
                    }
                    else if (columnName.equals("type")) {
                        type = Integer.parseInt(cursor.getString(i));
                    }
                }

                // type 0 = sent, 1 = received
                if ((type == 0)) {
                    if (count > sentNotesMax)
                        sentNotesMax = count;
                    if (time > (now - (7 * 24 * 60 * 60 * 1000))) {
                        sentNotesLastWeek += 1;
                    }
                }
                else if ((type == 1)) {
                    if (count > receivedNotesMax)
                        receivedNotesMax = count;
                    if (time > (now - (7 * 24 * 60 * 60 * 1000)))
                        receivedNotesLastWeek += 1;
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        mSentNotesLastWeek = sentNotesLastWeek;
        mSentNotesTotal = sentNotesMax;
        mReceivedNotesLastWeek = receivedNotesLastWeek;
        mReceivedNotesTotal = receivedNotesMax;

        sqliteDatabase.close();
        mXMPPNotesStatsDatabaseHelper.close();
    }

	/**
	 * Database helper class for accessing contacts in SQLite DB
	 */
	public static class XMPPContactsDatabaseHelper extends SQLiteOpenHelper{

		XMPPContactsDatabaseHelper(Context context) {
			super(context, "xmpp_contacts.db", null, 11);
		}

		public void onCreate(SQLiteDatabase db){
			db.execSQL(XMPP_CONTACTS_DB_CREATE);
			db.execSQL(XMPP_CHATGROUP_USERS_CREATE);
			
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion == 1 && newVersion >= 2)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN os TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN country TEXT");
			}
			if(oldVersion <= 2 && newVersion >= 3)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN profileImage TEXT");
			}
			if(oldVersion <= 3 && newVersion >= 4)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN block SHORT DEFAULT 0");
			}			
			if(oldVersion <= 4 && newVersion >= 5)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN email TEXT");
			}
			if(oldVersion <= 5 && newVersion >= 6)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN orgPhonenumber TEXT");
			}			
			if(oldVersion <= 6 && newVersion >= 7)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN normPhonenumber TEXT");
			}						
			if(oldVersion <= 7 && newVersion >= 8)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN system SHORT DEFAULT 0");
			}
			if(oldVersion <= 8 && newVersion >= 9)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN accessPW TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN encryptPW TEXT");
			}
			if(oldVersion <= 9 && newVersion >= 10)
			{
				db.execSQL(XMPP_CHATGROUP_USERS_CREATE);
			}			
			if(oldVersion <= 9 && newVersion >= 10)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN isGroup SHORT DEFAULT 0");
			}
			if(oldVersion <= 10 && newVersion >= 11)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN rawContactID INTEGER DEFAULT 0");
			}
		}

	}

	private static class XMPPReceivedMsgIdsDBHelper extends SQLiteOpenHelper{

		XMPPReceivedMsgIdsDBHelper(Context context) {
			super(context, "xmpp_rec_msgs.db", null, 1);
		}

		public void onCreate(SQLiteDatabase db){
			db.execSQL(XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS received_msgs_ids");
			onCreate(db);
		}
	}

	private static boolean IsReceivedMsgIdAlreadyInDB(String msgId) {
		SQLiteOpenHelper dbHelper = new XMPPReceivedMsgIdsDBHelper(App.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM received_msgs_ids WHERE id = ?", new String[]{ String.valueOf(msgId) });
		boolean ret = cursor.moveToFirst();
		cursor.close();
		long time_in_milliseconds = System.currentTimeMillis();
		long time_in_seconds = time_in_milliseconds/1000;
		// drop ids older than 14 days
		db.delete("received_msgs_ids", "time < ?", new String[]{ "" + (time_in_seconds - 1209600L)});
		if(!ret)
		{
			ContentValues values = new ContentValues();
			values.put("time", time_in_seconds);
			values.put("id", msgId);
			db.insert("received_msgs_ids", null, values);
		}
		db.close();
		dbHelper.close();
		return ret;
	}	

	//Generating of the key from the encryption key password
	public static byte[] generateKey(String password, byte[] salt) throws Exception 
	{ 
		SecretKeyFactory mSFay = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1"); 
		// 1600 iterations, 256 bit key
		KeySpec mKSpe = new PBEKeySpec(password.toCharArray(), salt, 1600, 256); 
		SecretKey kS = mSFay.generateSecret(mKSpe);
		byte[] key = kS.getEncoded(); 
		return key; 
	} 

	public static byte[] decodeBuffer(byte[] decKey, byte[] encodedBuffer) throws Exception {
			byte[] ret = null;
			//Prepare the decipher of the information to be decrypted with a certain key and algorithm
			SecretKey mKSpe = new SecretKeySpec(decKey, "AES");
			Cipher mChiDe = Cipher.getInstance("AES/CTR/NoPadding");
			byte[] iv = Arrays.copyOfRange(encodedBuffer,16,32);
			mChiDe.init(Cipher.DECRYPT_MODE, mKSpe, new IvParameterSpec(iv));
			//Make the decryption of the message
			ret = mChiDe.doFinal(Arrays.copyOfRange(encodedBuffer,32,encodedBuffer.length));
			Log.d("XMPPTransfer", "decodeBuffer: Original: " + encodedBuffer.length + ", Decrypted: " + (ret == null ? "(null)" : ret.length));
			return ret;
	}	

	//Encrypts the buffer with AES/CTR and prepends the given header and the IV
	public static byte[] encodeBuffer(byte[] encKey, byte[] TobeCodedData, byte[] originalBuffer) throws Exception {
			byte[] ret = null;
			SecretKey mKSpe = new SecretKeySpec(encKey, "AES");
			Cipher mChiEn = Cipher.getInstance("AES/CTR/NoPadding");
		
			byte[] iv = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
			mChiEn.init(Cipher.ENCRYPT_MODE, mKSpe, new IvParameterSpec(iv));
			iv = mChiEn.getIV();
			Log.d("XMPPTransfer", "iv.length="+iv.length);
		
			byte[] tmp  = mChiEn.doFinal(originalBuffer);
			ret = new byte[TobeCodedData.length + iv.length + tmp.length];
			System.arraycopy(TobeCodedData, 0, ret, 0, TobeCodedData.length);
			System.arraycopy(iv, 0, ret, TobeCodedData.length, iv.length);
			System.arraycopy(tmp, 0, ret, TobeCodedData.length+iv.length, tmp.length);
			Log.d("XMPPTransfer", "encodeBuffer: Original: " + originalBuffer.length 
								+ ", Encrypted: " + ret.length);
			return ret;
	}

	// Switches mobile data on or off through hidden system APIs
	private static boolean turnOnMobileDataConnection(boolean enable, Context context) {
		try {
			if(Build.VERSION.SDK_INT == 8)
			{
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				Method getITelephony = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
				getITelephony.setAccessible(true);
				Object iTelephony = getITelephony.invoke(telephonyManager);
				Class<?> iTelephonyClass = Class.forName(iTelephony.getClass().getName());
				Method dataConnectivitySwitch;
				if(enable)
					dataConnectivitySwitch = iTelephonyClass.getDeclaredMethod("enableDataConnectivity");
				else
					dataConnectivitySwitch = iTelephonyClass.getDeclaredMethod("disableDataConnectivity");
				dataConnectivitySwitch.setAccessible(true);
				dataConnectivitySwitch.invoke(iTelephony);
			}
			else
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Field serviceField = Class.forName(connectivityManager.getClass().getName()).getDeclaredField("mService");
				serviceField.setAccessible(true);
				Object connectivityService = serviceField.get(connectivityManager);
				Method setMobileDataEnabled = Class.forName(connectivityService.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", boolean.class);
				setMobileDataEnabled.setAccessible(true);
				setMobileDataEnabled.invoke(connectivityService, enable);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("XMPPTransfer", "error turning on/off data");
			return false;
		}
	}

	// Shows a dialog offering to switch on mobile data or wifi when there is no connection
	public static boolean AskForMobileDataConnection(final Context context, boolean alwaysAsk) {
		boolean ret = false;
		if(!alwaysAsk && !PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("turnOnMobileDataConnection", true))
			return false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null)
		{
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetworkInfo == null || !activeNetworkInfo.isConnected())
			{
				boolean mobileDataEnabled;
				try {
					Method getMobileDataEnabled = Class.forName(connectivityManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
					getMobileDataEnabled.setAccessible(true);
					mobileDataEnabled = (Boolean) getMobileDataEnabled.invoke(connectivityManager);
				} catch (Exception e) {
					e.printStackTrace();
					mobileDataEnabled = false;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name);
				builder.setIcon(R.drawable.love_note_icon);
				builder.setCancelable(false);
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(1);
				layout.setGravity(1);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
				layout.setLayoutParams(params);
				TextView text = new TextView(context);
				text.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				text.setText(App.getContext().getResources().getString(R.string.turnOnMobileDataConnection));
				text.setPadding(15, 15, 15, 15);
				layout.addView(text);
				Button wifiButton = new Button(context);
				wifiButton.setText("wifi");
				wifiButton.setPadding(20, 5, 20, 5);
				wifiButton.setLayoutParams(params);
				wifiButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent;
						if(((WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getWifiState() == 3)
							intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
						else
							intent = new Intent("android.settings.WIFI_SETTINGS");
						intent.setFlags(268435456);
						try {
							XMPPTransfer.mobDatAlert.dismiss();
						} catch (Exception e) {
							// dialog may already be gone
						}
						App.getContext().startActivity(intent);
					}
				});
				layout.addView(wifiButton);
				if(!alwaysAsk)
				{
					CheckBox dontAskAgain = new CheckBox(context);
					dontAskAgain.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					dontAskAgain.setText(App.getContext().getResources().getString(R.string.dontAskAgain));
					if(Build.VERSION.SDK_INT >= 17)
						dontAskAgain.setPadding(15, 15, 15, 15);
					else
						dontAskAgain.setPadding(dontAskAgain.getPaddingLeft() + 8, 15, 15, 15);
					dontAskAgain.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
							if(((CheckBox) view).isChecked())
								prefs.edit().putBoolean("turnOnMobileDataConnection", false).apply();
							else
								prefs.edit().putBoolean("turnOnMobileDataConnection", true).apply();
						}
					});
					layout.addView(dontAskAgain);
				}
				builder.setView(layout);
				if(!mobileDataEnabled)
				{
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							XMPPTransfer.turnOnMobileDataConnection(true, context);
						}
					});
					ret = true;
				}
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				mobDatAlert = builder.create();
				mobDatAlert.show();
			}
		}
		return ret;
	}

//Old Stuff from prev Versions
	public static int XMPPDBDeleteUserPW_Old(String userid) {
		SQLiteOpenHelper dbHelper = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int ret = db.delete("user_pws", "userid = ?", new String[]{ userid});
		db.close();
		dbHelper.close();
		return ret;
	}	

	public static long XMPPDBUpdateUserPW_Old(String userid, String userpw) {
		SQLiteOpenHelper dbHelper = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("pw", userpw);	
		long ret = db.update("user_pws", values, "userid = ?", new String[]{ userid});
		if(ret == 0)
		{
			values.put("userid", userid);
			ret = db.insert("user_pws", null, values);
		}
		db.close();
		dbHelper.close();
		return ret;
	}

	public static String XMPPGetUserPWFromDB_Old(String userid) {
		String ret = "";
		SQLiteOpenHelper dbHelper = new XMPPUserPWsDatabaseHelper(App.getContext());	
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM user_pws WHERE userid = ?", new String[]{ String.valueOf(userid) });
		if (c != null) {
			if (c.moveToFirst()) {
				do {                                	        
					for(int Idx = 0; Idx < c.getColumnCount();Idx++)
					{
						if(c.getColumnName(Idx).equals("pw"))
							ret = c.getString(Idx);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		db.close();
		dbHelper.close();
		return ret;
	}

//old_stuff from prev versions
	private static class XMPPUserPWsDatabaseHelper extends SQLiteOpenHelper{

		XMPPUserPWsDatabaseHelper(Context context) {
			super(context, "xmpp_user_pws.db", null, 1);
		}

		public void onCreate(SQLiteDatabase db){
			db.execSQL(XMPP_USER_PWS_DB_CREATE);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS user_pws");
			onCreate(db);
		}
	}
	public static class XMPPContact {

	    String userid;
	    String regPhonenumber;
	    String normPhonenumber = "";
	    String orgPhonenumber = "";
	    String name;
	    String[] jids = new String[5];
	    String os;
	    String photoURI = "";
	    String photoThumbnailURI = "";
	    String email = "";
	    String profileImage;
	    String accessPW = "";
	    String encryptPW = "";
	    boolean blocked;
		int isGroup;
		int rawContactID;
		public XMPPContact (String orgPhonenumber, String regPhonenumber, String userid,
                     String name, String[] jids, String os, String profileImage,
                     boolean blocked, String photoURI, String photoThumbnailURI, String email, boolean isGroup, int rawContactID)
		{
	    	if(orgPhonenumber!= null)
	    		this.orgPhonenumber = orgPhonenumber;
	    	if(normPhonenumber!= null)
	    		this.normPhonenumber = NormalizePhonenumber(orgPhonenumber);
	    	if(regPhonenumber != null)
	    		this.regPhonenumber = regPhonenumber; 
	    	if(userid == null || userid.length() <= 0)
	    	{
				if(rawContactID > 0)
					this.userid = System.currentTimeMillis() + "" + rawContactID;
				else
					this.userid = System.currentTimeMillis() + "" + App.getRnd();
	    	}
	    	else 
	    		this.userid = userid;
	    	if(name != null)
	    		this.name = name;
	    	if(os != null)
	    		this.os = os;
	    	if(profileImage != null)
	    		this.profileImage = profileImage;
	    	this.blocked = blocked;
	    	if(jids != null)
	    		System.arraycopy(jids, 0, this.jids, 0, 5);
	    	if(photoURI != null)
	    		this.photoURI = photoURI;
			if(photoThumbnailURI != null)
				this.photoThumbnailURI = photoThumbnailURI;
	    	if(email != null)
	    		this.email = email;
			this.isGroup = isGroup ? 1 : 0;
			this.rawContactID = rawContactID;
		}		
	    public XMPPContact() {
			userid = System.currentTimeMillis() + "" + App.getRnd();
			regPhonenumber = "";
			orgPhonenumber = "";
			normPhonenumber = "";
			name = "";
			Arrays.fill(jids, "");
			os = "";
			profileImage = "";
			photoURI = "";
			photoThumbnailURI = "";
			email = "";
			accessPW = "";
			encryptPW = "";
			blocked = false;
			rawContactID = 0;
		}		
	}
		public static class XMPPMessageToSend {
		String jid;
		String phonenumber;
		String msgIdent;
		String msgBody;
		String noteIdent;
		int lastRosterStatus;
		long lastSendTime;
		int sendRetries;
		public XMPPMessageToSend(String jid, String phonenumber, String msgIdent, String msgBody, String noteIdent)
		{
			this.jid = jid;
			this.phonenumber = phonenumber;
			this.msgIdent = msgIdent;
			this.msgBody = msgBody;
			this.noteIdent = noteIdent;	
			this.lastRosterStatus = 0;
			this.sendRetries = 0;
			this.lastSendTime = 0;
		}
		public XMPPMessageToSend(String jid, String phonenumber, String msgIdent, String msgBody, String noteIdent, int lastRosterStatus, int sendRetries)
		{
			this.jid = jid;
			this.phonenumber = phonenumber;
			this.msgIdent = msgIdent;
			this.msgBody = msgBody;
			this.noteIdent = noteIdent;
			this.lastRosterStatus = lastRosterStatus;
			this.sendRetries = sendRetries;
			this.lastSendTime = 0;
		}		
	}
}
