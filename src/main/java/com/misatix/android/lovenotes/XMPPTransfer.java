package com.misatix.android.lovenotes;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;

/**
 * Coordinates the XMPP client work: static entry points build a configured instance and run its
 * transfer thread, and static helpers read and write the app's plain and encrypted preferences and
 * close the shared connection.
 */
public class XMPPTransfer {
    private static List<String> mNewProfileImages;
    private static AlertDialog mobDatAlert;
    /**
     * A "+" in the app name becomes "plus", so the resulting name has no plus sign.
     */
    private static final String appname = App.getContext().getResources().getString(R.string.app_name)
            .replace("+", "plus");
    private static String XMPP_CONTACTS_DB_CREATE = "create table contacts (rowid integer primary key autoincrement, userid text,phonenumber text,orgPhonenumber text,normPhonenumber text,name text, jid text, os text, country text, profileImage text, block short not null, photoURI text, photoThumbnailURI text, email text, accessPW text, encryptPW text, rawContactID integer not null, isGroup short not null);";
    private static String XMPP_CHATGROUP_USERS_CREATE = "create table chatgroup_users (groupid text, userid text,lasttime integer not null, state integer);";
    private static String XMPP_NOTES_DB_CREATE = "create table unreceived_notes (jid text not null,phonenumber text not null,msgIdent text not null, msgBody text not null, noteIdent text not null, lastRosterStatus integer not null, sendRetries integer not null);";
    private static String XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE = "create table received_msgs_ids (id text not null,time integer not null);";
    private static String XMPP_USER_PWS_DB_CREATE = "create table user_pws (userid text,pw text);";
    private static String XMPP_NOTES_STATS_DB_CREATE = "create table notes_stats (time integer not null,count integer not null,type integer not null);";
    private static byte[] mSharedPreferencesEncKey = null;
    private static byte[] mSharedPreferencesSalt = null;
    static boolean enableWriteToLogFile = false;
    static boolean enableWriteMsgStatToLogFile = false;
    static boolean enableWriteNetworkErrToLogFile = false;
    static String mLogfilename = null;
    static final String[] notesPackageNames = {"com.misatix.android.bothermenotes", "com.misatix.android.lovenotes",
            "com.misatix.android.lovenotesx", "com.misatix.android.selfiecheckr",
            "com.misatix.android.bothermenotesadfree", "com.misatix.android.lovenotesadfree",
            "com.misatix.android.lovenotesadfreex", "com.misatix.android.selfiecheckradfree",
            "com.misatix.android.bothermenotesus", "com.misatix.android.lovenotesus",
            "com.misatix.android.selfiecheckrus", "com.misatix.android.bothermenotesadfreeus",
            "com.misatix.android.lovenotesadfreeus", "com.misatix.android.selfiecheckradfreeus",
            "com.misatix.android.get2clouds"};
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
    private String mMyPhonenumber;
    private boolean mSendVerifyMsg;
    private String mPhonenumberToVerify = "";
    private boolean mSendNote;
    private DataAdapter.LoveNoteInfo mNoteToSend;
    private String mSendToMsg = "";
    private String[] mSendToUserIDs;
    private String mAuthCode = "";
    private boolean mSendXMPPMsg;
    private boolean mSyncContactsAndGetJids;
    private boolean mCreateXmppConnection;
    private boolean mSilent;
    private boolean mShowSyncReadyToast;
    private boolean mEncryptNotes;
    private String mSendToXmppJid = "";
    private String mNoteIdent = "";
    private String mSendToGroupID = null;
    private XMPPPhonenumber mXMPPPhonenumberClass = null;

    /**
     * Starts with every task flag off; callers switch on only the tasks they want before calling
     * XMPPTransferThread().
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
     * Opens the connection without syncing contacts or sending anything.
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
     * Does nothing unless the user has allowed sending contacts and, on API 23 and above,
     * READ_CONTACTS has been granted.
     */
    public static void SyncContactsAndStartXmpp(boolean doFullSync) {
        XMPPTransfer.writeToLogFile("XMPPTransfer SyncContactsAndStartXmpp()\n");

        if (!PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("userAllowedSendingContacts", false))
            return;

        if (android.os.Build.VERSION.SDK_INT >= 23 && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;

        // A full sync always proceeds, even while another sync runs; an incremental sync is
        // skipped if one is already running.
        if (!doFullSync && App.XMPPGlobals.mSyncContactsIsRunning)
            return;

        // The running flag is set here on the caller's thread, before the worker starts, so a
        // second incremental call made right after this one is already refused.
        App.XMPPGlobals.mSyncContactsIsRunning = true;

        XMPPTransfer mXMPPTransferInstance = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
        mXMPPTransferInstance.mSendVerifyMsg = false;
        mXMPPTransferInstance.mSendNote = false;
        mXMPPTransferInstance.mSyncContactsAndGetJids = true;
        mXMPPTransferInstance.mCreateXmppConnection = true;

        // Clearing the list of numbers already sent makes the sync resend every contact number
        // instead of only new ones.
        if (doFullSync)
            mXMPPTransferInstance.ClearPhonenumbersSentList();

        mXMPPTransferInstance.XMPPTransferThread();
    }

    /**
     * Same as SyncContactsAndStartXmpp, but it does not open the connection and it does not check
     * READ_CONTACTS.
     */
    public static void SyncContacts(boolean doFullSync, boolean silent) {
        XMPPTransfer.writeToLogFile("XMPPTransfer SyncContacts()\n");

        if (!PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("userAllowedSendingContacts", false)) {
            // When sending contacts is not allowed, the contact picker still has to stop its sync
            // animation, or it would keep spinning with no sync behind it.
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
        // A connection is not opened here; the sync runs over whatever connection already exists.
        mXMPPTransferInstance.mCreateXmppConnection = false;

        if (doFullSync) {
            if (!silent)
                mXMPPTransferInstance.mShowSyncReadyToast = true;

            mXMPPTransferInstance.ClearPhonenumbersSentList();
        }

        mXMPPTransferInstance.XMPPTransferThread();
    }

    /**
     * Runs on its own thread because sendPhonenumbersToNosAndGetJids does network work; the
     * instance is silent.
     */
    public static void SendMyPhonenumberToNosAndGetJid(final String myPhonenumber) {
        XMPPTransfer.writeToLogFile("XMPPTransfer SendMyPhonenumberToNosAndGetJid()\n");

        new Thread(new Runnable() {
            @Override
            public void run() {
                XMPPTransfer mXMPPTransferInstance = new XMPPTransfer(myPhonenumber, true);
                mXMPPTransferInstance.sendPhonenumbersToNosAndGetJids(true);
                // The success toast is shown after the call returns, whatever that call's outcome
                // was.
                XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.registrationOK));
            }
        }, "SendPNGetJid").start();
    }

    // In-memory cache of the decrypted preference values
    private static String getSharedPrefValueFromMem(String keyName) {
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
     * A key with no cache slot is ignored.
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
     * Removes the key from both the encrypted and the plain store, and clears its cache slot, so
     * later reads find no stale value.
     */
    public static void removeSharedPreference(String keyName) {
        App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", Context.MODE_PRIVATE).edit().remove(keyName).apply();
        App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE).edit().remove(keyName).apply();
        putSharedPrefValueToMem(keyName, null);
    }

    public static String getSharedPreferencesString(String keyName) {
        return getSharedPreferencesString(keyName, true);
    }

    /**
     * With encrypt true the value comes from the memory cache, or else is decrypted from the
     * encrypted store; with encrypt false it comes straight from the plain store. A missing key
     * gives "" in both cases.
     */
    public static String getSharedPreferencesString(String keyName, boolean encrypt) {
        String ret = null;

        if (encrypt) {
            String mem = getSharedPrefValueFromMem(keyName);
            // A cached "" counts as a hit, so a key once found missing or undecryptable keeps
            // returning "" until it is written again.
            if (mem != null) ret = mem;
            if (ret == null) {
                ret = "";

                String input = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", Context.MODE_PRIVATE).getString(keyName, "");

                if (!input.equals("")) {
                    byte[] message = Base64.decode(input, 0);
                    byte[] decryptedMessage = null;

                    synchronized (App.XMPPGlobals.getSharedPrefsKeyLock()) {
                        try {
                            // The salt is stored in the first 16 bytes of the encrypted value
                            if (mSharedPreferencesEncKey == null || mSharedPreferencesSalt == null) {
                                // The key and salt are derived once per process and reused for
                                // every key. The salt taken from the first value read must
                                // therefore match the salt used to encrypt all other stored
                                // values.
                                mSharedPreferencesSalt = Arrays.copyOfRange(message, 0, 16);
                                // Key derivation is kept inside the lock, so two threads cannot
                                // derive the shared key and salt at the same time.
                                mSharedPreferencesEncKey = generateKey("SHARED_PREFS_PASSPHRASE_PLACEHOLDER", mSharedPreferencesSalt);
                            }
                            decryptedMessage = decodeBuffer(mSharedPreferencesEncKey, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (decryptedMessage != null) {
                        // If decryption throws, the exception is only printed and the result stays
                        // "".
                        ret = new String(decryptedMessage);
                    }
                }
                // The result is cached even when it is "", which avoids repeating the decode on
                // every read.
                putSharedPrefValueToMem(keyName, ret);
            }
            return ret;
        }
        SharedPreferences settings = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
        return settings.getString(keyName, "");
    }

    public static void putSharedPreferencesString(String keyName, String value) {
        putSharedPreferencesString(keyName, value, true);
    }

    /**
     * The memory cache is updated before encryption, so reads in this process see the new value
     * even if encryption fails.
     */
    public static void putSharedPreferencesString(String keyName, String value, boolean encrypt) {
        if (encrypt) {
            String ret = "";

            putSharedPrefValueToMem(keyName, value);

            byte[] encryptedMessage = null;

            synchronized (App.XMPPGlobals.getSharedPrefsKeyLock()) {
                try {
                    if (mSharedPreferencesEncKey == null || mSharedPreferencesSalt == null) {
                        // A fresh random 16-byte salt is made only when no read or write has set
                        // the key yet. Every value written after that uses this same salt.
                        mSharedPreferencesSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                        mSharedPreferencesEncKey = generateKey("SHARED_PREFS_PASSPHRASE_PLACEHOLDER", mSharedPreferencesSalt);
                    }
                    encryptedMessage = encodeBuffer(mSharedPreferencesEncKey, mSharedPreferencesSalt, value.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (encryptedMessage != null) {
                ret = Base64.encodeToString(encryptedMessage, 0);
            }

            // If encryption failed, an empty string is stored. A later read in a new process then
            // yields "".
            App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", Context.MODE_PRIVATE).edit().putString(keyName, ret).apply();
        } else {
            App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE).edit().putString(keyName, value).apply();
        }
    }

    public static void putSharedPreferencesBoolean(String keyName, boolean value) {
        putSharedPreferencesBoolean(keyName, value, true);
    }

    /**
     * Encrypted booleans are stored as the strings "true" or "false"; plain ones use the native
     * boolean type. The two forms live in different stores.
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
     * Anything other than "true" (ignoring case), including a missing key, reads as false.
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
     * Encrypted longs are stored as decimal strings, for example 42 becomes "42".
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
     * A missing or unparsable value gives 0; a parse failure is only logged.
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
     * Detaches the listener, announces offline presence, disconnects, then always clears the
     * global connection and its configuration, even when there was no connection.
     */
    public static void CloseConnection() {
        Log.d("XMPPTransfer", "CloseConnection");
        writeToLogFile("XMPPTransfer CloseConnection\n");

        AbstractXMPPConnection conn = App.XMPPGlobals.getXMPPConnection();

        if (conn != null) {
            StanzaListener listen = App.XMPPGlobals.getXMPPStanzaListener();
            if (listen != null) {
                // The listener is removed before disconnecting, so no incoming stanza reaches it
                // during shutdown.
                conn.removeSyncStanzaListener(listen);
                App.XMPPGlobals.setXMPPStanzaListener(null);
            }

            if (conn.isConnected()) {
                writeToLogFile("XMPPTransfer CloseConnection -> Set status to offline\n");
                // An unavailable presence is sent before disconnect() so contacts see the user as
                // offline.
                Presence presenceOffline = new Presence(Presence.Type.unavailable);
                try {
                    conn.sendStanza(presenceOffline);
                    conn.disconnect();
                } catch (Exception e) {
                    writeToLogFile("XMPPTransfer: " + e + "\n");
                }
            }
        }
        // This runs even if sending or disconnecting threw, so the next start always builds a new
        // connection.
        App.XMPPGlobals.setXMPPConnection(null);
        App.XMPPGlobals.setXMPPConnectionConfiguration(null);
    }
}
