package com.misatix.android.lovenotes;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;
import java.io.DataInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {

	/**
	 * Imports phone and email entries from the system contacts into the contacts table on a
	 * background thread, then removes or detaches rows whose number or email is no longer present.
	 * If syncAfterInsertion is set, a contact sync follows when unsent numbers exist.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static void insertAllSystemContactsInXMPPContactsDB(final boolean syncAfterInsertion) {
		// without permission to read the system contacts nothing can be imported
		if(Build.VERSION.SDK_INT >= 23 && App.getContext().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Reset the picker animation so it does not keep showing a sync that will never run.
			if(App.getCurrentActivity().startsWith("ContactPicker")) {
				ContactPickerActivity.syncAnimMode = 0;
				if(ContactPickerActivity.contactPickerIsActive) ContactPickerActivity.updateAnimOnly();
			}
			return;
		}
		
		// Counts running import threads. It is decremented once the work under the lock has
		// finished.
		App.mSystemContactThreadCount++;
		
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// Serializes the import with other work that holds the XMPP thread lock,
						// so the table is not rewritten concurrently.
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
										// The start time is recorded only when the phone query
										// returned rows.
										App.mLastSystemContactFindStart = System.currentTimeMillis();
										There_Were_Contacts = true;
									}
			
									while (cur.moveToNext()) {
										String Nr = cur.getString(0);
										
										// Numbers shorter than 5 characters are skipped, both raw
										// and after normalization. For example, "112" never
										// becomes a contact.
										if(Nr == null || Nr.length() < 5) continue;
										String normNr = NormalizePhonenumber(Nr);
										if(normNr.length() < 5) continue;
										
										// Only the first row per normalized number is kept. Rows
										// are sorted by NUMBER, so that row's name, photo and raw
										// ID win.
										if(normPhonenumbersFromSystemContacts.contains(normNr)) continue;
										normPhonenumbersFromSystemContacts.add(normNr);
			
										String Name = cur.getString(1);
										String PhotoUri = cur.getString(2);
										String PhotoThumbnailUri = cur.getString(3);
										int rawContactID = Integer.parseInt(cur.getString(4));
										
										// The email linked to this phone row is remembered, so the
										// email pass below does not add the same person a second
										// time.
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
										// Keeps the timestamp from the first query if it already
										// saw rows before the exception.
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
										
										// Photo columns are stored empty, which
										// addXMPPContactToDBCore treats as "not set".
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
										
										// Emails already taken from a phone row, or seen earlier
										// in this pass, are skipped.
										if(emailsFromSystemContacts.contains(email)) continue;
										emailsFromSystemContacts.add(email);
			
										String Name = cur2.getString(1);
										String PhotoUri = cur2.getString(2);
										String PhotoThumbnailUri = cur2.getString(3);
										int rawContactID = Integer.parseInt(cur2.getString(4));
			
										// Email rows may lack DATA4. The name is then looked up by
										// raw contact ID.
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
										emailsFromSystemContacts.add(NormalizePhonenumber(email));
			
										String Name = cur2.getString(1);
										int rawContactID = Integer.parseInt(cur2.getString(2));
			
										if(Name == null) Name = getDisplayNameFromSystemContacts(null, rawContactID);
			
										contactsListFromSystemContacts.add(new XMPPContact("", "", "", Name, null, "", "", false, "", "", email, false, rawContactID));
									}
									cur2.close();
								}
							}
			
							// There_Were_Contacts is set only by the phone queries. With no phone
							// rows nothing is written or deleted, and email-only entries are not
							// inserted either.
							if (There_Were_Contacts == true) {
			
								SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
			
								for (XMPPContact contact : contactsListFromSystemContacts) {
			
									XMPPTransfer.addXMPPContactToDBCore(db, contact);
								}
			
								// Set only after all system entries have been written.
								App.SystemContactsInsertedInXMPPContactsDB = true;
			
								List<XMPPContact> contactsListFromDB = getAllContactsFromDB(0);
			
								// contacts no longer in the system contacts are deleted, or detached from
								// the system contact (rawContactID 0) if they have a full userid
								for(int i = 0; i < contactsListFromDB.size(); i++) {
									
									XMPPContact contact = contactsListFromDB.get(i);
									
									// A userid shorter than 32 characters means the row exists
									// only because of the system contacts. It is deleted once
									// neither its number nor its email is still there.
									if(contact.userid.length() < 32) {
										if(!normPhonenumbersFromSystemContacts.contains(contact.normPhonenumber)
										&& !(contact.email != null && emailsFromSystemContacts.contains(contact.email))) {
											deleteXMPPContactFromDB(contact.userid);
										}
									}
									else if(contact.userid.length() == 32) {
										// Rows with a full 32-character userid are never deleted
										// here. They are only unlinked from the system contact by
										// setting rawContactID to 0.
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
						
						// Mode 2 lets the picker reload its list from the table.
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
			
						// A sync runs only when numbers in the table have not been sent yet.
						// Otherwise the picker animation is stopped here.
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



	/**
	 * Convenience wrapper that opens the writable contacts database.
	 */
	public static long addXMPPContactToDB(XMPPContact mXMPPContact) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();

		return addXMPPContactToDBCore(db, mXMPPContact);
	}



	// updates an existing entry matched by userid, phone number or email, inserts a new one otherwise
	public static long addXMPPContactToDBCore(SQLiteDatabase db, XMPPContact mXMPPContact) {

		// Only non-empty fields go into the update, so a partial contact never clears columns that
		// are already stored.
		ContentValues values = new ContentValues();

		// JIDs are stored joined by ':'
		String jids = "";
		// Concatenation stops at the first null or empty JID, and later entries are dropped. For
		// example, {"a","b",null,"c"} gives "a:b".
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

		// The block flag is written only for contacts with a full 32-character userid.
		if(mXMPPContact.userid != null && mXMPPContact.userid.length() == 32) values.put("block", mXMPPContact.blocked);
		
		if(mXMPPContact.isGroup > 0) values.put("isGroup", mXMPPContact.isGroup);
		
		// A rawContactID of 0 means "not linked" and is not written on update, so an existing link
		// survives.
		if(mXMPPContact.rawContactID != 0) values.put("rawContactID", mXMPPContact.rawContactID);

		
		// Until the insert, dbID holds the number of rows an update changed, not a row ID. The
		// caller gets either that count or the new row ID.
		long dbID = 0;
		
		if (mXMPPContact.userid != null && mXMPPContact.userid.length() > 0)
		{
			// Matching is tried in a fixed order: userid, normalized number, registered number,
			// email. The first key that changes any row ends the search, and every row matching
			// that key is updated.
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
				// Email is used as the key only when there is no normalized number, so a phone
				// contact is never merged into another row by a shared email.
				if(mXMPPContact.normPhonenumber == null || mXMPPContact.normPhonenumber.length() == 0) {
					dbID = db.update("contacts", values, "email = ?", new String[] { mXMPPContact.email });
				}
			}
		}
		
		// A new row stores every field, empty ones included, unlike the update path.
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


			// SQLiteDatabase.insert returns -1 when the insert fails.
			dbID = db.insert("contacts", null, values);
		}
		
		return dbID;
	}
	
	
	
	public static long updateXMPPContactInDBbyPhonenumber(String normPhonenumber, String text, int command) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		ContentValues values = new ContentValues();

		// The command selects the column. With an unknown command the values stay empty, and
		// SQLiteDatabase.update rejects empty values with an IllegalArgumentException.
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
	
	
	


	/**
	 * Overload for array values. Command 6 joins the JIDs with ':' into the jid column.
	 */
	public static long updateXMPPContactInDBbyPhonenumber(String normPhonenumber, String[] text, int command) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// JID list, joined by ':'
		if (command == 6) {
			
			String jids = "";
			for (int i = 0; i < text.length; i++) {
				// Joining stops at the first null or empty entry, the same rule as in
				// addXMPPContactToDBCore.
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
	


	/**
	 * Command codes: 15 accessPW, 16 encryptPW, 9 profileImage, 2 name, 3 phonenumber. Any other
	 * code leaves the values empty.
	 */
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
	
	/**
	 * Command 20 sets rawContactID (0 unlinks the system contact), and 19 sets isGroup.
	 */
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
		// The server is told in a separate thread. The local block flag is written right away,
		// whether the request succeeds or not.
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
						// Failures are only logged. The local flag keeps the new value.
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
	
	

	/**
	 * Deletes every row with this userid. The return value is the number of rows removed.
	 */
	public static long deleteXMPPContactFromDB(String userid) {

		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();

		return db.delete("contacts", "userid = ?", new String[] { userid });
	}



	/**
	 * Columns are matched by name, so any projection of the contacts table works. Columns that are
	 * absent keep the defaults of XMPPContact.
	 */
	private static XMPPContact CreateContactFromCursor(Cursor cur) {
		
		XMPPContact mXMPPContact = new XMPPContact();

		for (int colPos = 0; colPos < cur.getColumnCount(); colPos++) {

			String columnName = cur.getColumnName(colPos);

			if (columnName.equals("userid")) {
				String userid = cur.getString(colPos);
				// A null or empty userid keeps the default set by the constructor.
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
					// Reverses the ':' join used when storing. The jids array must have room for
					// every part.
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
				// Only the value 1 counts as blocked. Any other stored value, including null read
				// as 0, means not blocked.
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
}
