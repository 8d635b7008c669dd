package com.misatix.android.lovenotes;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import javax.net.ssl.HttpsURLConnection;

/**
 * Builds the POST body for the contact sync request, sends it under the global server lock and
 * applies the answer lines to the stored account data, the contact database and the system
 * contacts.
 */
public class XMPPTransfer
{
	private boolean mSendVerifyMsg;
	private boolean mShowSyncReadyToast;
	private String mPhonenumberToVerify = "";
	private String mAuthCode = "";
	private String mSendToXmppJid = "";
	private String mMyPhonenumber;
	private XMPPPhonenumber mXMPPPhonenumberClass = null;
	private boolean mSilent;
	private static List<String> mNewProfileImages;
	private static long mSentNotesLastWeek = 0;
	private static long mSentNotesTotal = 0;
	private static long mReceivedNotesLastWeek = 0;
	private static long mReceivedNotesTotal = 0;
	private static long mRegisteredContacts = 0;
	
	/************************************************************************
	*	private sendPhonenumbersToNosAndGetJids_core()
	*		- Send phonenumbers list to NOS for each contact, using a POST-request (every number on its own line.)
	*		- Read answer lines from server line-by-line.
	*		- avoid concurrent sync-operations
	*	Parameter: sendOnlyMySimPhonenumber: 	true: send phonenumber of working sim only
	************************************************************************/
	private boolean sendPhonenumbersToNosAndGetJids_core(boolean sendOnlyMySimPhonenumber)
	{
		boolean rc;

		if (App.getCurrentActivity().startsWith("ContactPicker"))
		{
			ContactPickerActivity.syncAnimMode = 2;
			if (ContactPickerActivity.contactPickerIsActive)
			{
				ContactPickerActivity.updateFromExtern();
			}
		}
		
		List<String> contactsNormalizedPhonenumber = new ArrayList<>();
		List<String> phonenumberAddedPrefix = new ArrayList<>();

		// phpPostData holds all information sent to the PHP-server
		String phpPostData;
		List<XMPPContact> oldRegContacts = null;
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
			// Sending is skipped only if every contact number was already sent and the SIM number
			// is the same as the last one used.
			if (!AreNotSentPhonenumbersInContacts() && mMyPhonenumber.equals(getSharedPreferencesString("LastUsedXMPPNr")))
			{
				return true;
			}
			
			// prefix of my phonenumber will be used for phonenumbers that don't have a prefix
			String myPhonenumberPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(mMyPhonenumber);
			
			// phpPostData starts with number of my sim
			if (mMyPhonenumber.equals(""))
			{
				phpPostData = "---\n";
			}
			else
			{
				String oldXmppPhonenr = getSharedPreferencesString("XmppPhoneNrOld");
				if (!oldXmppPhonenr.equals(""))
				{
					removeSharedPreference("XmppPhoneNrOld");
				}
				String tmp = "";
				// When the SIM number has changed, the previous one goes first, comma-separated,
				// so the server can link both. The preference is removed once it has been read.
				if ((!oldXmppPhonenr.equals("")) && (!oldXmppPhonenr.equals(mMyPhonenumber)))
				{
					tmp = oldXmppPhonenr + ",";
				}
				phpPostData = tmp + mMyPhonenumber + "\n";
			}
			
			// add support phonenumber unless it is already contained
			final String supportPhonenumber = "55512345678901234\n";
			if (!phpPostData.contains("55512345678901234"))
			{
				phpPostData += supportPhonenumber;
			}
			
			// harvest phonenumbers from contacts
			oldRegContacts = getAllContactsFromDB(0);
			for (int i=0; i<oldRegContacts.size(); i++)
			{
				XMPPContact tmpxmpp = oldRegContacts.get(i);
				// Registered contacts are counted from the database only while the counter is
				// zero. It is reset to zero and recounted from the server answer further down.
				if (mRegisteredContacts == 0)
				{
					if ((tmpxmpp.regPhonenumber != null) && (!tmpxmpp.regPhonenumber.isEmpty()))
					{
						mRegisteredContacts++;
					}
				}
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
		// Only the network exchange runs under the lock. The building of the body before it and
		// the parsing after it are not serialized.
		synchronized (App.XMPPGlobals.getNosltdLock())
		{
			URL webUrl;
			try
			{
				String androidId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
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
				// Reading stops at the first empty line, so anything after a blank line in the
				// response is ignored.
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
				if (!mSilent)
				{
					ShowNetworkError(e);
				}
				Log.d("XMPPTransfer", "sendPhonenumbersToNosAndGetJids: " + e);
				writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: network err -> return false\n");
				// On a network failure the sent list is cleared, so that every number is sent
				// again on the next sync.
				ClearPhonenumbersSentList();
				
				return false;
			}
		}

		// calculate update-timestamp and write sent "normalised phonenumbers" to shared preferences
		if (!mSendVerifyMsg && !sendOnlyMySimPhonenumber)
		{
			// The timestamp and the sent list are saved only after a successful exchange of a full
			// contact sync.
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
		final List<String> listOfNosphonenrsWithContactId = getPhonenumbersWithLoveNotesRawContactId(currentRegContacts);
		final List<Integer> listOfNosphonenrsRawContactId = getRawContactIdsFromSystemContacts(currentRegContacts);

		// process the answer
		scanner = new Scanner(serverAnswer);
		while (scanner.hasNextLine())
		{
			final String line = scanner.nextLine();
			lineNumber++;
			// Line 1 is the reply about my own number only when a number was sent for me, either
			// my SIM number or the number to verify. With "---" it is treated like every other
			// line, as a contact.
			if (lineNumber == 1 && (!mMyPhonenumber.equals("") || mSendVerifyMsg))
			{
				// first line: <phonenumber:xmppID:password:uid>
				if (line.startsWith("not_registered"))
				{
					App.XMPPGlobals.setMyXmppJid("");
					App.XMPPGlobals.setMyXmppPW("");
					App.XMPPGlobals.setMyXmppUserid("");
					XMPPPhonenumber.DeletePhonenumber(false);
				}
				else
				{
					// If the temporary account cannot be created, the auth code dialog is closed
					// and parsing of the answer stops.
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
							// The fourth field is the confirmation code for verification requests
							// and the user id otherwise. The optional fifth field is the profile
							// image name.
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
								if ((rndNumber != null) && (!rndNumber.equals("noimage")))
								{
									long rawRndnr = 0;
									// The number is taken from the segment after the first "_" in
									// the name before the first ".", so "x_1234.jpg" gives 1234. A
									// non-numeric segment makes parseLong throw.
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
									// Only a local image with a strictly higher number than the
									// server copy is uploaded. If there is no local file, an empty
									// file or an older number, the server image is fetched
									// instead.
									if ((profileImage != null) && (itsLength != 0) && (itsRndNr >= rawRndnr))
									{
										if ((itsRndNr > 0) && (itsRndNr > rawRndnr))
										{
											profileImageIsNewer = true;
										}
									}
									else
									{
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
									if (itsLength > 0)
									{
										// A single read is assumed to fill the whole buffer. If
										// the read fails, the zero-filled buffer is still sent.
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
								if (mSendVerifyMsg)
								{
									mAuthCode = confirmationCode;
									mXMPPPhonenumberClass.SetAuthCode(confirmationCode);
								}
								
								if (!mSendVerifyMsg)
								{
									putSharedPreferencesString("MyXmppJid1", xmppID);
								}
							}
						}
						else
						{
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
						String[] tempArray = xmppID.split("#");
						if ((tempArray.length > 0) && (tempArray[0] != null) && !tempArray[0].isEmpty())
						{
							xmppIDWithoutResource = tempArray[0];		// if split didnt work -> keep original value
						}
						
						if (!mSendVerifyMsg)
						{
							// profile image currently stored for this contact
							profileImageFileName = getStringFromContactDBbyUserid(userid, 9);
	
							// write Botherme contact to system contacts if a raw contact exists
							int myRawContactId = listOfNosphonenrsRawContactId.get(currentRegContacts.indexOf(phonenumber));
							if (myRawContactId != 0)
							{
								writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids#"+lineNumber+": createAndJoinBothermeSystemContact("+phonenumber+")\n");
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
									if (PhonenumbersMatch(xmppContact.normPhonenumber, phonenumber))
									{
										// The jid array is cleared only on the first answer line
										// for a phone number. Later lines for the same number fill
										// the free slots, so several jids per number are collected
										// without keeping stale ones.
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
											// A jid that starts with the resource-free id replaces
											// the old entry in place. Otherwise the first empty
											// slot takes it, and if all five slots are taken the
											// jid is dropped.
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
										// The updated contact is stored back at the same index, so
										// the loop position and the list size stay unchanged.
										oldRegContacts.remove(i);
										oldRegContacts.add(i, xmppContact);
										mRegisteredContacts++;
										saveUserDataInDB(xmppContact);
										break;
									}
								}
							}
							
							// do we need to update the profileImage for this jid? (this is the case if the image-file name has changed)
							if ((profileImage != null) && (!profileImage.equals("noimage")))
							{
								// Compares the stored file name, minus its last three characters,
								// with the start of the server name. For "a_12.jpg" only "a_12."
								// is checked, so a change of extension alone does not trigger a
								// download.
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
					if (pos != -1)
					{
						String phonenumberToDelete = line.substring(0, pos);
						// Only numbers starting with "00" or "555" are handled as unregistered.
						// Any other not_registered line is ignored.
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
								// When the stored value in field 1 is exactly 32 characters long,
								// it is replaced by the current time in milliseconds followed by
								// field 20.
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
			getMyJidsFromServer(mMyPhonenumber);
		}

		// ********************** exit function ********************

		writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: return\n");
		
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
}
