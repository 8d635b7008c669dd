package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.impl.JidCreate;

public class XMPPTransfer {
    static boolean enableWriteMsgStatToLogFile = false;

    private DataAdapter.LoveNoteInfo mNoteToSend;
    private String mSendToUserIDs[];
    private boolean mSendVerifyMsg;
    private boolean mSendNote;
    private boolean mSendXMPPMsg;
    private boolean mSyncContactsAndGetJids;
    private boolean mCreateXmppConnection;
    private String mPhonenumberToVerify = "";
    private String mSendToMsg = "";
    private String mNoteIdent = "";
    private boolean mEncryptNotes;
    private String mSendToGroupID = null;
    private XMPPPhonenumber mXMPPPhonenumberClass = null;

    public class GroupMember {
        String userid;
        int state;
        long lastTime;
        boolean checked;
        String name;
        int type;
    }

    //
    // device de-registration related
    //

    public static void removeUsersFromRoster() {
        XMPPConnection connection = App.XMPPGlobals.getXMPPConnection();
        try {
            // An unsubscribe presence with no recipient is sent before the per-contact ones;
            // failures are only printed so the per-contact loop still runs.
            connection.sendStanza(new Presence(Presence.Type.unsubscribe));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        String myJidStr = App.XMPPGlobals.getMyXmppJid();
        List<XMPPTransfer.XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
        for (int a = 0; a < contacts.size(); a++) {
            XMPPTransfer.XMPPContact contact = contacts.get(a);
            if (contact.isGroup == 0 && contact.jids != null && contact.jids.length > 0) {
                // stops at the first empty jid entry
                for (int b = 0; b < contact.jids.length && contact.jids[b] != null && !contact.jids[b].isEmpty(); b++) {
                    String jid = contact.jids[b];
                    // Stored jid entries may carry extra data after '#'; only the part before it
                    // is the address.
                    String[] parts = jid.split("#");
                    if (parts.length > 0 && parts[0] != null && !parts[0].isEmpty())
                        jid = parts[0];
                    // Never sends an unsubscribe or dereg message to this device's own jid.
                    if (!jid.equals(myJidStr)) {
                        if (!jid.endsWith("@xmpp.example"))
                            jid += "@xmpp.example";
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
                            // The dereg body is a keyword line followed by tag lines; names pass
                            // through removeForbiddenChars so they cannot add tags.
                            msgStr = "dereg\n<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                            msgStr += "\n<os>android</os>";
                            String name = getSharedPreferencesString("MyXmppName");
                            // Falls back to the plain user name when no XMPP name is stored.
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
                        if (!jid.endsWith("@xmpp.example"))
                            jid += "@xmpp.example";
                        try {
                            writeMsgStatToLogFile("sendDeregMsgToAllContactssend to: " + jid + "\n");
                            Message msg = new Message(JidCreate.from(jid), Message.Type.normal);
                            String msgStr;
                            msgStr = "dereg\n<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                            // Unlike removeUsersFromRoster, this dereg message carries the number
                            // the contact was registered with, and no roster unsubscribe is sent.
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
        // userList is "groupid:user1:user2...", so the loop starts at index 1 and parts[0] is
        // always the group id.
        String[] parts = userList.split(":");
        SQLiteDatabase database = App.getContactsDatabaseHelper().getWritableDatabase();
        long ts = System.currentTimeMillis();
        for (int i = 1; i < parts.length; i++) {
            ContentValues args = new ContentValues();
            args.put("lasttime", ts);
            // Removing a user leaves the stored state of an existing row as it is and only updates
            // lasttime; a new row gets state 0.
            if (addUserToGroup)
                args.put("state", 1);
            long result = database.update("chatgroup_users", args, "groupid = ? AND userid = ?", new String[]{parts[0], parts[i]});
            // Update first and insert only when no row matched, so each group and user pair stays
            // a single row.
            if (result == 0) {
                args.put("groupid", parts[0]);
                args.put("userid", parts[i]);
                args.put("lasttime", ts);
                args.put("state", addUserToGroup ? 1 : 0);
                database.insert("chatgroup_users", null, args);
            }
        }
    }

    public GroupMember[] getChatGroupUsers(String grID) {
        List<GroupMember> users = new ArrayList<>();
        SQLiteDatabase database = App.getContactsDatabaseHelper().getWritableDatabase();
        Cursor c = database.rawQuery("SELECT userid,state,lasttime FROM chatgroup_users WHERE groupid = ?", new String[]{String.valueOf(grID)});
        if (c.moveToFirst()) {
            do {
                String userid = c.getString(0);
                // Rows whose userid is not exactly 32 characters long are skipped.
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

    public void SendGroupNote(DataAdapter.LoveNoteInfo mySEL1, String grID, String[] uIDs) {
        // With no user list the note goes to the group id as a single recipient.
        if (uIDs == null || uIDs.length == 0) {
            mySEL1.setMsgGroup(grID);
            mSendToGroupID = grID;
            writeMsgStatToLogFile("SendGroupNote: grpID=" + grID);
            SendNote(mySEL1, grID);
            return;
        }
        List<String> uIDList = new ArrayList<>();
        // The same "groupid:uid..." form is stored as the note's group and passed to
        // updateChatGroupUsers.
        String sUIDs = grID; // group id followed by the recipients, separated by ':'
        for (String uID: uIDs) {
            // The own user id is never sent to and is removed from the group table.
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
        // If only the own user was listed, nothing is sent, but the note's group field is still
        // set.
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

    public void SendNote(DataAdapter.LoveNoteInfo mySEL1, String[] uIDs) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        String myPN = XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
        mySEL1.setMsgFrom(myPN);

        DataAdapter mDataAdapter = new DataAdapter();
        mDataAdapter.open(false);
        // The sender number is saved to the note before the send thread starts.
        mDataAdapter.updateLoveNote(mySEL1);
        mDataAdapter.close();

        mNoteToSend = mySEL1;

        mSendVerifyMsg = false;
        mSendNote = true;
        mSendXMPPMsg = false;
        mSyncContactsAndGetJids = false;
        mCreateXmppConnection = true;
        mSendToUserIDs = uIDs;

        // Encryption is on unless the user turned it off.
        mEncryptNotes = sharedPref.getBoolean("encryptNotes", true);

        // uIDs must hold at least one entry; uIDs[0] is read here.
        String logString = "XMPPTransfer.SendNote: from#=" + myPN + ", to#=" + uIDs[0];
        logString += ", grp=" + mySEL1.getMsgGroup();
        logString += ", from=" + App.XMPPGlobals.getMyXmppUserid() + "\n";
        XMPPTransfer.writeToLogFile(logString);

        // All mode flags must be set before this call, which reads them to decide what to send.
        XMPPTransferThread();

        // The send is counted and tracked after the transfer thread is started, not after
        // delivery.
        XMPPTransfer.AddNoteStatToDB(System.currentTimeMillis(), 0);
        Tracker t = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("XMMPTransfer");
        // Label flags: S for a sheet type, T for text, D for a drawing, P for a photo.
        t.send(new HitBuilders.EventBuilder().setAction("sendDirectNote").setCategory("myEventCategory").setLabel((mySEL1.getSheetType()>=0 ? "S" : "")+(mySEL1.getText().length()>0 ? "T" : "")+(mySEL1.hasDrawing() ? "D" : "")+(mySEL1.hasPhoto() ? "P" : "")).build());

    }

    public void SendGroupXMPPMsg(String grID, String[] uIDs, String msg, String name, String imageReqID) {
        // The id list is built only when stats logging is enabled.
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

    public void SendXMPPMsg(String jid, String msg, String noteIdent) {
        writeMsgStatToLogFile("SendXMPPMsg: to jid=" + jid + ", msg=" + msg);
        mSendVerifyMsg = false;
        mSendNote = false;
        mSendXMPPMsg = true;
        mSyncContactsAndGetJids = false;
        mCreateXmppConnection = true;
        // The recipient is looked up by bare id, so the jid must use the same domain suffix
        // stripped here.
        String uid = getStringFromContactDBbyJid(jid.replace("@xmpp.example", ""), 1);
        List<String> uIDList = new ArrayList<>();
        uIDList.add(uid);
        mSendToUserIDs = uIDList.toArray(new String[uIDList.size()]);
        mSendToMsg = msg;
        mNoteIdent = noteIdent;
        XMPPTransferThread();
    }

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
        if (phonenumber == null || phonenumber.equals("") || phonenumberPrefix == null || phonenumberPrefix.equals(""))
            return false;
        phonenumber = NormalizePhonenumber(phonenumber);
        phonenumberPrefix = NormalizePhonenumber(phonenumberPrefix);
        return phonenumber.startsWith(NormalizePhonenumber(phonenumberPrefix));
    }

    public static String RemovePrefixFromPhonenumber(String phonenumber, String phonenumberPrefix) {
        if (phonenumber == null || phonenumber.equals("") || phonenumberPrefix == null || phonenumberPrefix.equals(""))
            return phonenumber;
        String normalizedPhonenumber = NormalizePhonenumber(phonenumber);
        phonenumberPrefix = NormalizePhonenumber(phonenumberPrefix);
        if (normalizedPhonenumber.startsWith(phonenumberPrefix)) {
            // replaceFirst treats the prefix as a regex, but after normalizing it holds only
            // digits, so it removes exactly the leading prefix.
            return normalizedPhonenumber.replaceFirst(phonenumberPrefix, "");
        }
        return phonenumber;
    }

    public static String AddPrefixToPhonenumber(String phonenumber, String phonenumberPrefix) {
        if (phonenumber == null || phonenumber.equals("") || phonenumber.length() < 5)
            return null;
        phonenumber = NormalizePhonenumber(phonenumber);
        // Numbers already starting with "00" are international; 555 numbers of seven or more
        // digits are local and are returned without a prefix.
        if (phonenumber.startsWith("00") || (phonenumber.startsWith("555") && phonenumber.length() >= 7))
            return phonenumber; // don't add prefix to "local" numbers
        if (phonenumberPrefix == null || phonenumberPrefix.equals(""))
            return phonenumber;
        phonenumberPrefix = NormalizePhonenumber(phonenumberPrefix);
        // A leading trunk 0 is replaced by the prefix, so "0301234567" with prefix "+49" becomes
        // "0049301234567"; numbers without a 0 need eight or more digits to get the prefix,
        // shorter ones return null.
        if (phonenumber.startsWith("0")) {
            phonenumber = phonenumberPrefix + phonenumber.substring(1);
        }
        else if (phonenumber.length() >= 8) {
            phonenumber = phonenumberPrefix + phonenumber;
        }
        else return null;
        return phonenumber;
    }

    public static String NormalizePhonenumber(String phonenumber) {
        if (phonenumber == null)
            return "";
        // Keeps digits and '+', turns a leading '+' into "00", then drops any other '+', so "+49
        // (30) 123" becomes "004930123".
        phonenumber = phonenumber.replaceAll("[^\\d+]", "");
        if (phonenumber.startsWith("+")) {
            phonenumber = "00" + phonenumber.substring(1);
        }
        phonenumber = phonenumber.replaceAll("[^\\d]", "");
        return phonenumber;
    }

    public static String removeForbiddenChars(String str) {
        // Strips characters that would break the tag-like message body or its quoting.
        return str.replaceAll("[<>\"\\\\']", "");
    }

    @SuppressLint("NewApi")
    public static boolean NormalizedPhonenumbersMatch(String phonenumber1, String phonenumber2) {
        if (phonenumber1 == null || phonenumber2 == null)
            return false;
        boolean phoneNrMatch = NormalizedPhonenumbersMatch2(phonenumber1, phonenumber2);
        // The retry runs only when the direct compare failed, at least one number lacks a leading
        // 0, and neither is a 555 number, which must never match a normal number.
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
                    // The second compare runs only if a prefix was really added to at least one
                    // number, to avoid repeating the first compare.
                    if (!phonenumber1.equals(phonenumber1b) || !phonenumber2.equals(phonenumber2b)) {
                        phoneNrMatch = NormalizedPhonenumbersMatch2(phonenumber1b, phonenumber2b);
                    }
                }
                // Last fallback: with eight or more digits each, one number ending with the other
                // counts as a match, for example "301234567" and "00493012345" do not but
                // "0049301234567" and "301234567" do.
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
        int c = (len1 < len2) ? len1 : len2;
        // Fewer than five digits in either number never counts as a match, so short codes cannot
        // match the end of a full number.
        if (c < 5)
            return false;
        // compare the digits from the end
        for (int a = 1; a <= c; a++) {
            int i1 = len1 - a;
            char c1 = phonenumber1.charAt(i1);
            int i2 = len2 - a;
            char c2 = phonenumber2.charAt(i2);
            if (c1 != c2) {
                // A mismatch within the last seven digits always fails; only a deeper mismatch
                // gets the leading-zero allowance below.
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
        // The loop only returns true on a mismatch handled above, so two numbers that agree on
        // every digit of the shorter one but differ in length, such as "1234567" and "491234567",
        // do not match here; NormalizedPhonenumbersMatch tries again with a prefix and by suffix.
        return false;
    }

    public static boolean PhonenumbersMatch(String phonenumber1, String phonenumber2) {
        if (phonenumber1 == null || phonenumber2 == null || phonenumber1.equals("") || phonenumber2.equals(""))
            return false;

        phonenumber1 = NormalizePhonenumber(phonenumber1);
        phonenumber2 = NormalizePhonenumber(phonenumber2);

        return NormalizedPhonenumbersMatch(phonenumber1, phonenumber2);
    }
}
