package com.misatix.android.lovenotes;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XMPPTransfer {
    private static long mSentNotesLastWeek = 0;
    private static long mSentNotesTotal = 0;
    private static long mReceivedNotesLastWeek = 0;
    private static long mReceivedNotesTotal = 0;

    static List<XMPPContact> getAllContactsFromDB(int waitMSec) {
        // Wait a while for the system contacts to be inserted
        int retries = 10;
        // Waiting happens only when waitMSec is non-zero; the count check lets the loop sleep at
        // most 11 times of 200 ms, about 2.2 s, and then read whatever is there.
        while ((waitMSec != 0) && (!App.SystemContactsInsertedInXMPPContactsDB)) {
            // The post-decrement tests the old value, so the loop breaks on the pass where retries
            // has already fallen below zero.
            if (retries-- < 0) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; the loop just goes on to the next retry.
                e.printStackTrace();
            }
        }

        SQLiteDatabase sqliteDatabase = App.getContactsDatabaseHelper().getReadableDatabase();

        List<XMPPContact> contacts = new ArrayList<>();
        XMPPContact contact;

        String sql = "SELECT * FROM contacts";
        // waitMSec is also used as the row limit, so a call with 50 waits and then returns at most
        // 50 contacts. Zero means no wait and no limit.
        if (waitMSec != 0) {
            sql += " LIMIT " + waitMSec;
        }
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);
        // An empty table skips the loop and returns an empty list, never null.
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
                        // Only the first column called userid is checked, then the column scan
                        // stops.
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

            // A contact counts as registered only when its userid is exactly 32 characters long;
            // empty, null or shorter ids are left out.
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
        // getAllRegisteredContactsFromDB never returns null, so the null branch only guards
        // against that changing.
        return (allRegisteredContacts == null) ? 0 : allRegisteredContacts.size();
    }

    /**
     * Looks up one contact by the kind of identifier given in identType and returns null for a
     * null or empty identifier or an unreadable database.
     */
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

            // The number is normalized before the query, so the normPhonenumber column is compared
            // with a normalized value.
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
            // The jid is matched as a substring, so any stored jid list that contains queryIdent
            // anywhere will match.
            selectionArgs = new String[] {"%" + queryIdent + "%"};
        }

        XMPPContact contact = null;
        Cursor cursor = sqliteDatabase.rawQuery(sql, selectionArgs);
        if (cursor.moveToFirst()) {
            // If several rows match, each one replaces the last, and the contact from the final
            // row is returned.
            do {
                contact = CreateContactFromCursor(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Only normalized-number lookups fall back to the phonenumber column, and only when the
        // first query found nothing; that column is also compared with the normalized number.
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

        // The lookup goes through identType 6, so the jid is matched as a substring of the stored
        // jids.
        XMPPContact contact = getXMPPContactFromDB(jid, 6);
        if (contact != null) {
            // dataType picks the field to return; any code not listed here gives null, as does a
            // contact that is not found.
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

        // The lookup goes through identType 5, so a contact can also be found by the phonenumber
        // column when normPhonenumber has no match.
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
                // Only the first of the contact's jids is returned.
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
                // dataType 16 reads the encryption password; an old stored value wins over the
                // contact field and is moved over on first read.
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

    /**
     * Returns five strings built from the contact's jids, or null for a null userid, an unknown
     * contact or another dataType.
     */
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
                    // split drops trailing empty parts, so a jid with nothing after '#' gives one
                    // part, and an input that is just "#" gives none.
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
                    // A jid without '#', or with nothing after it, gives null for its ping date.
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
                // isGroup is stored as a number; any positive value counts as a group.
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
            else if (dataType == 17) {
                // Returns the largest ping date found after '#' over the five jids, with 0 when
                // none has one. For "a#120" and "b#95" the result is 120.
                int maxLastPingDate = 0;
                for (int i = 0; i < 5; i++) {
                    String orgjid = contact.jids[i];
                    String[] splitted = orgjid.split("#");
                    if (splitted.length > 1) {
                        if ((splitted[1] != null) && (!splitted[1].isEmpty())) {
                            // Integer.parseInt throws NumberFormatException if the text after '#'
                            // is not a whole int.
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

        // A stored profile image is preferred: its file name is resolved inside the lovenotes
        // folder on the chosen sdcard.
        String dbValue = getStringFromContactDBbyUserid(userid, 9);
        if ((dbValue != null) && (dbValue.length() > 0)) {
            String lovenotesFolderPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
            String previewFile = lovenotesFolderPath+File.separator + dbValue;
            return Uri.fromFile(new File(previewFile));
        }

        // Without a profile image, the contact's photo thumbnail URI is used as is; an empty value
        // still passes this check and is parsed.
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

            // Version 1 tables lack lastRosterStatus; it is added with default 0 so that existing
            // rows keep their values.
            if ((oldVersion == 1) && (newVersion >= 2)) {
                db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN lastRosterStatus INTEGER DEFAULT 0");
            }
        }
    }

    public static long XMPPDBAddMessageToSend(XMPPMessageToSend messageToSend) {

        // Every call builds its own helper and closes it before returning, so no connection stays
        // open between calls.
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
        // Rows are appended to the shared global list while its lock is held, and that same list
        // is returned. Entries already in it are kept.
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
                            // The numeric columns are read as text and parsed, so a NULL value in
                            // them would make parseInt throw.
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

        // msgIdent is the key of the row, so it is used to find the row and is not among the
        // updated values; the count of changed rows is returned, 0 when none matched.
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

        // Every row with this msgIdent is removed; no match is not an error.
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

            // Any schema change drops the table, so all stored note statistics are lost on
            // upgrade.
            db.execSQL("DROP TABLE IF EXISTS notes_stats");
            onCreate(db);
        }
    }

    /**
     * Stores one sent or received note with a running count one above the largest count stored for
     * that type, and removes rows of that type older than seven days.
     */
    private static long AddNoteStatToDB(long messageTime, int messageType) {

        XMPPNotesStatsDatabaseHelper mXMPPNotesStatsDatabaseHelper = new XMPPNotesStatsDatabaseHelper(App.getContext());

        SQLiteDatabase db = mXMPPNotesStatsDatabaseHelper.getWritableDatabase();

        String sql = "SELECT * FROM notes_stats";
        // messageType is an int, so it is concatenated into the query as a number inside quotes.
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

                // The week in milliseconds is 7 * 24 * 60 * 60 * 1000 = 604,800,000, which still
                // fits in an int.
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
        // Old rows are removed, but the largest count was taken before their removal, so the
        // running total still goes up. With counts 3 and 4 stored, the new row gets 5.
        values.put("count", maxCount + 1);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("notes_stats", null, values);
        db.close();
        mXMPPNotesStatsDatabaseHelper.close();

        return newRowId;
    }

    /**
     * Puts the number of notes from the last seven days and the highest running count of each type
     * into the static fields. Each row stands for one note, so the weekly figure counts rows, not
     * count values.
     */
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

        // The static fields are written only after the whole table has been read.
        mSentNotesLastWeek = sentNotesLastWeek;
        mSentNotesTotal = sentNotesMax;
        mReceivedNotesLastWeek = receivedNotesLastWeek;
        mReceivedNotesTotal = receivedNotesMax;

        sqliteDatabase.close();
        mXMPPNotesStatsDatabaseHelper.close();
    }

}
