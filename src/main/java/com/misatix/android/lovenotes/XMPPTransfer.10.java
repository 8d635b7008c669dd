package com.misatix.android.lovenotes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import java.util.Collection;
import java.util.List;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class XMPPTransfer
{
	private String mMyPhonenumber;
	private String mPhonenumberToVerify = "";
    private boolean mSendNote;
    private boolean mSendVerifyMsg;
    private boolean mSendXMPPMsg;
    private String [] mSendToUserIDs;
    
    private boolean mSyncContactsAndGetJids;
	private boolean mCreateXmppConnection;
	private boolean mSilent;
	
	private void SendMessagesToSendToJid(String from)
	{
		List<XMPPMessageToSend> mXMPPMessagesToSend;
		// Only the reference to the shared list is taken under the lock; the loop below walks the
		// list without holding it.
		synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock)
		{
			mXMPPMessagesToSend = App.XMPPGlobals.mXMPPMessagesToSend;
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
					// Send states 2 and 3 are left as they are; any other state is set to 1 once
					// the stanza is handed to the connection.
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
		// The adapter is closed once after the loop, even when no message was sent.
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
				// Everything below runs under the global XMPP thread lock, so only one transfer
				// thread at a time checks, creates or uses the shared connection.
				synchronized(App.XMPPGlobals.getXMPPThreadLock())
				{
					// A missing network only shows a toast; the run continues and may fail later
					// at connect.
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
					
					// Every early return clears mSyncContactsIsRunning so another sync can start;
					// the returns after connect or login fail do not clear it.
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
					// When the number differs from the one last used for XMPP, the sent-numbers
					// list is cleared and an existing connection is closed so it is rebuilt for
					// the new number.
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
					
					// The number is normalized only after the comparison above, so that comparison
					// uses the raw value.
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
							// If the server call stored a different non-empty number, that number
							// becomes ours and the numbers are sent a second time with it.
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
							// Stored only after the exchange succeeded, so a failed run compares
							// against the old number next time.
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
					// Login needs both jid and password; without them no connection is attempted.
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
						// A connection that dropped or lost authentication is closed and discarded
						// so a fresh one is built below.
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
			        	// The configuration is built once and cached globally; a failure here is
			        	// ignored and leaves it null.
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
										.setSendPresence(true)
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
							return;
						}

						// Login follows connect; the connect failure above returns before login is
						// tried.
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
								// The phone number is deleted only when registration is older than
								// 90 days (60*60*24*90 = 7776000 s) and the server rejected PLAIN
								// authentication; other failures just show a retry toast.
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
			    			return;
				        }
						writeMisaTixSharedPreferences("NOSAPPSXMPPStarted");
						writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
			        	
			        	// Subscribe to all registered contacts and tell them we are online
						Roster roster = Roster.getInstanceFor(xmppConnection);
						// Incoming subscription requests are accepted automatically.
						roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
						List<XMPPContact> activeContacts = getAllRegisteredContactsFromDB();
						for(int i = 0; i < activeContacts.size(); i++)
						{
							XMPPContact activeContact = activeContacts.get(i);
							// Groups and contacts without jids get no subscription or online
							// message.
							if(activeContact.isGroup != 0 || activeContact.jids == null || activeContact.jids.length <= 0)
							{
								continue;
							}
							
							for(int j = 0; j < activeContact.jids.length; j++)
							{
								// An empty or null entry ends the scan of this contact's jids, so
								// later entries are skipped.
								if(activeContact.jids[j] == null || activeContact.jids[j].isEmpty())
									break;
								String jid = activeContact.jids[j];
								// For "abc#xyz" this keeps "abc"; a jid without '#' stays as it
								// is.
								String[] allJids = jid.split("#"); // keep only the part before the first '#'
								if(allJids.length > 0 && allJids[0] != null && !allJids[0].isEmpty())
								{
									jid = allJids[0];
								}
								// No subscription or online message is sent to our own jid.
								if(jid.equals(myXmppJid))
									continue;
								
								// append the server domain if it is missing
								if(!jid.endsWith("@xmpp-server.example"))
									jid = jid + "@xmpp-server.example";
								
								// A failed subscribe still lets the online message below be tried.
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
										// MyXmppName takes precedence; MyName is the fallback when
										// it is empty.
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
											// If the package lookup fails, version code 0 is sent.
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
						
						try
						{
							// Available presence is sent after all subscriptions, once per newly
							// built connection.
							Presence presence = new Presence(Presence.Type.available);
							xmppConnection.sendStanza(presence);
						}
						catch (Exception ex)
				        {
							ex.printStackTrace();
				        }
						
						roster.addRosterListener(new RosterListener()
						{
					        public void entriesAdded(Collection<Jid> addresses) {}
					        public void entriesDeleted(Collection<Jid> addresses) {}
					        public void entriesUpdated(Collection<Jid> addresses) {}
					        public void presenceChanged(Presence presence)
					        {
					        	// When a contact comes online its queued messages are retried; an
					        	// unsubscribe triggers a contact resync.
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

					    // The message handler is not started for verification runs.
					    if(mSendVerifyMsg == false)
						{
							startMessageHandler(xmppConnection);
						}
					    
					    // Cleared only on the success path; the connect and login failure returns
					    // leave it set.
					    App.XMPPGlobals.setCurrentlyEstablishXMPPConnection(false);
					}
			
		        	// Runs for an already live connection as well as for a newly built one.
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
}
