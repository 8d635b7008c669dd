package com.misatix.android.lovenotes;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class XMPPTransfer  {

    /**
     * The account name, and the prefix of every SYNC1 value, come from the app name with "+"
     * replaced by "plus". Changing this orphans raw contacts that were written under the old name.
     */
    private final static String appname = App.getContext().getResources().getString(R.string.app_name).replace("+", "plus");

    private String mMyPhonenumber;

    private static int getRawContactIdFromSystemContacts(String phonenumber) {

        Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // querying contact data store
        Cursor phonesCursor = App.getContext().getContentResolver().query(
                uriPhone, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                null, null,
                ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");
        // Returns 0 when nothing matches or the cursor is null. This method does not check the
        // contacts permission.
        int rawContactId = 0;
        if (phonesCursor != null) {
            while (phonesCursor.moveToNext()) {
                String phone_number = phonesCursor.getString(0);

                if (XMPPTransfer.PhonenumbersMatch(phonenumber, phone_number)) {

                    rawContactId = Integer.parseInt(phonesCursor.getString(1));
                    break;
                }
            }

            phonesCursor.close();
        }

        return rawContactId;
    }

    private static List<Integer> getRawContactIdsFromSystemContacts(List<String> phonenumbers) {

        // The result always has the same size as the input, with 0 for unmatched numbers. It is
        // returned that way even when the contacts permission is denied.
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
                    // Each requested number is filled by the first matching phone row only. A zero
                    // means "not found yet", so a real raw contact id of 0 could not be told apart
                    // from a miss.
                    if (rawContactIds.get(i) == 0 &&
                        XMPPTransfer.PhonenumbersMatch(phonenumbers.get(i), phone_number)) {

                        rawContactIds.set(i, Integer.parseInt(phonesCursor.getString(1)));
                        // A phone row is assigned to at most one requested number. The same number
                        // requested twice only fills the first slot.
                        break;
                    }
                }
            }

            phonesCursor.close();
        }

        return rawContactIds;
    }

    @SuppressLint("NewApi")
    private static String getDisplayNameFromSystemContacts(String phonenumber, int rawContactId) {

        // Nothing to look up. Empty string means no name.
        if ((phonenumber == null || phonenumber.length() == 0) &&
            rawContactId == 0)
            return "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return "";

        // A raw contact id of 0 means it is unknown, so resolve it from the number.
        if (rawContactId == 0)
            rawContactId = getRawContactIdFromSystemContacts(phonenumber);

        String name = "";
        if (rawContactId != 0) {

            Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            String phoneSelection;
            String []projection;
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
                    // On pre-Honeycomb only one column is projected, so index 1 must not be read
                    // there.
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

            // Last fallback: the display name through the Data table for the same raw contact. The
            // result may still be null.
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

    private static String getOrgPhonenumberFromSystemContacts(String phonenumber, int rawContactId) {

        // Unlike the email lookup, an empty or null number is still passed to the matcher here.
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

    @SuppressLint("InlinedApi")
    public static String getEmailFromSystemContacts(String phonenumber, int rawContactId) {

        // An id lookup is only tried for a non-empty number. Otherwise the result stays "".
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

    private int getLoveNotesRawContactIdForPhonenumber(String phonenumber) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return 0;

        // Account lookups assume exactly one account, made from appname and the account type; rows
        // from other accounts are ignored by the URI filter.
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
                // SYNC1 is written as the app name, a space, then the phone number, so the text
                // after the first space is the number. The app name has "+" replaced, but any
                // space inside it would split too early. A row with a null SYNC1 throws a
                // NullPointerException here.
                String phonenumberSync = sync1.substring(sync1.indexOf(" ") + 1);
                if (phonenumberSync != null &&
                    PhonenumbersMatch(phonenumberSync, phonenumber)) {
                    String deleted = c.getString(2);
                    // Rows flagged for deletion but not yet removed by sync are skipped. Only
                    // DELETED "0" counts.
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
                // Same SYNC1 split as in the single-number lookup: the text after the first space
                // is the phone number. A null SYNC1 throws before the null check below runs.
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

    @SuppressLint("InlinedApi")
    private boolean saveUserDataInDB(XMPPContact c) {

        boolean no_error = true;

        // The custom data row is inserted only once per raw contact. If it already exists, even
        // with a different number, it is kept as is.
        if (c.rawContactID != 0) {
            try {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, c.regPhonenumber);

                // first check if misatix-Contact-DataRow already exists
                String phonenumber = getData1PhonenumberForRawid(c.rawContactID);
                // insert a new one if it doesn't yet exist

                if (phonenumber.length() == 0) {

                    // Set before the insert, so the resulting change notification is treated as
                    // self-made.
                    App.XMPPGlobals.mContactsSelfChanged = true;

                    values.put(ContactsContract.Data.RAW_CONTACT_ID, c.rawContactID);
                    values.put(ContactsContract.Data.MIMETYPE, App.getContext().getResources().getString(R.string.misatixContactMimeType));

                    Uri dataUri = App.getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            } catch(Exception e) {
                Log.d("XMPPTransfer", "saveUserDataInDB: failed");
            }

        }

        // The result reflects only the app database write, not the contacts provider insert.
        if (XMPPTransfer.addXMPPContactToDB(c) <= 0)
            no_error = false;

        return no_error;
    }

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
                // When several custom rows exist, the last one read wins.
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

        Log.d("XMPPTransfer", "createBothermeSyncAccount: mMyPhonenumber=" + mMyPhonenumber);

        boolean accountCreated = false;
        boolean accountAlreadyCreated = false;

        Account account = new Account(appname, App.getContext().getResources().getString(R.string.loveAccountType));
        AccountManager am = AccountManager.get(App.getContext());
        Account accounts[] = am.getAccountsByType(App.getContext().getResources().getString(R.string.loveAccountType));
        // Only one account of this type is created. A result of true also covers an account that
        // existed before.
        if (accounts.length == 0) {
            try {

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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return false;

        Log.d("XMPPTransfer", "createAndJoinBothermeSystemContact: phonenumber=" + phonenumber);
        writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact1: phonenumber=" + phonenumber);

        if (contactrawid == 0)
            contactrawid = getRawContactIdFromSystemContacts(phonenumber);
        if (contactrawid == 0) {
            writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: getRawContactIdFromSystemContacts == 0");
            return false;
        }

        // make sure no old misatix contact is stored
        String oldphonenumber = getData1PhonenumberForRawid(contactrawid);
        // When the raw contact already carries a stored number for a different person, the old
        // LoveNotes raw contact is removed first. This happens only when no system contact still
        // has that old number, so an existing person keeps their profile.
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

        // The caller passes OK when a LoveNotes raw contact already exists. Cleanup of stale data
        // above still runs, but no duplicate is created.
        if (OK) {
            writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: getLoveNotesRawContactIdForPhonenumber != 0");
            return false;
        }

        String displayName = getDisplayNameFromSystemContacts(phonenumber, contactrawid);
        String origPhonenumber = getOrgPhonenumberFromSystemContacts(phonenumber, contactrawid);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String accountname = appname;
        String accounttype = App.getContext().getResources().getString(R.string.loveAccountType);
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
        // Back reference 0 takes the id of the raw contact inserted by the first operation in this
        // same batch, so operation order matters.
        nameBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        nameBuilder.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameBuilder.withValue(StructuredName.DISPLAY_NAME, displayName);
        ops.add(nameBuilder.build());
        // set Bothersome contact type
        ContentProviderOperation.Builder phoneBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // Same back reference to operation 0. Keep the raw contact insert first in the list.
        phoneBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        String mimetype = App.getContext().getResources().getString(R.string.loveProfileMimeType);
        phoneBuilder.withValue(ContactsContract.Data.MIMETYPE, mimetype);
        phoneBuilder.withValue(ContactsContract.Data.DATA1, user);
        // Prefer the number as stored in the system contact; fall back to the given number when
        // none is found.
        if (origPhonenumber == null || origPhonenumber.isEmpty())
            phoneBuilder.withValue(ContactsContract.Data.DATA2, phonenumber);
        else
            phoneBuilder.withValue(ContactsContract.Data.DATA2, origPhonenumber);
        ops.add(phoneBuilder.build());
        ContentProviderResult[] results = null;
        // The flag is set before the batch runs, so the contacts change this batch triggers can be
        // recognised as self-made.
        App.XMPPGlobals.mContactsSelfChanged = true;
        try {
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
                // The first result is the raw contact insert; its URI ends in the new id, e.g.
                // ".../raw_contacts/123" gives 123. Any parse failure leaves the id at 0, and the
                // lookup below is used instead.
                String path = results[0].uri.getPath();
                nameRawContactId = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            } catch (Exception e) {
            }
        }
        // Fallback when the batch failed or its URI could not be parsed. It finds the raw contact
        // through its SYNC1 number, and still gives 0 if the account is missing or the permission
        // is denied.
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
                        // The row is only used when its data _ID equals the raw contact id. When
                        // they differ, no aggregation exception is written.
                        if ((int) entityCursor.getLong(0) != nameRawContactId)
                            continue;
                        ContentProviderOperation.Builder builder;
                        // Once you insert a type = AggregationExceptions.TYPE_KEEP_TOGETHER entry
                        // the android contacts application will treat those two ids as the same contact!
                        int type = AggregationExceptions.TYPE_KEEP_TOGETHER;
                        // KEEP_TOGETHER makes the contacts aggregator merge the system raw contact
                        // and the new raw contact into one visible contact.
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
        Log.d("XMPPTransfer", "deleteBothermeSystemContact: phonenumber=" + phonenumber);

        int loveNotesRawContactId = getLoveNotesRawContactIdForPhonenumber(phonenumber);
        // The number may have changed. Look up the LoveNotes contact through the number stored on
        // the system raw contact, but only if no system contact still uses that old number.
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
            // Deleting the raw contact removes its data rows and its aggregation with the system
            // contact.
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

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void WritePhonenumbersSentToPrefs() {

        // putStringSet needs Honeycomb. Older devices do not persist this list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            Set<String> phonenumbers = App.XMPPGlobals.getPhonenumbersSent();

            SharedPreferences prefs = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Service.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();

            // The live global set is passed to the editor without holding its lock. Callers rely
            // on apply writing asynchronously.
            ed.putStringSet("XMPPPhonenumbersSent", phonenumbers);

            ed.apply();
        }
    }

    private void AddPhonenumberToPhonenumbersSentList(String phonenumber) {

        if (phonenumber != null && !phonenumber.equals("")) {
            Set<String> phonenumbers = App.XMPPGlobals.getPhonenumbersSent();
            // The set is shared with other threads, so every change locks on the set itself.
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

    private void ClearPhonenumbersSentList()  {

        Set<String> phonenumbers = App.XMPPGlobals.getPhonenumbersSent();
        synchronized(phonenumbers) {
            phonenumbers.clear();
        }
    }
}
