/*
 * Shows a list of chats: up to four fixed action rows, followed by one row per chat group read
 * from the note database. Each chat row carries a name, a preview of the last message and images.
 * fillDrawer rebuilds the rows and returns whether the optional activation row leads them, and the
 * click handlers use that flag as an offset when mapping positions to actions. Contact picks come
 * back through onActivityResult by request code and open a chat, start a selfie check or invite
 * the contact. Chats with a stored PIN are gated by a four-digit prompt, and onChatAccess sets,
 * changes or clears that PIN.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * List screen whose rows come from groupTitles; the fixed rows trigger actions, while chat rows
 * open or manage a chat.
 */
public class ChatPickerActivity extends ListActivity  {
	
	public static Handler myHandler = new Handler();
	
	/**
	 * Set while handling request code 3127 results when the matching marker file returned content;
	 * both flags are reset before each activation attempt.
	 */
	private boolean mEnabledByOther = false, mStartedByOther = false;
	/**
	 * Count of request code 3127 results still expected; when it reaches zero, activation either
	 * proceeds or is refused.
	 */
	private int mOpenRequests = 0;
	/**
	 * Shows the share-app menu and gets any activity result whose request code has no branch in
	 * onActivityResult.
	 */
	private SharingManager shareMan;
	int maxNotesToShow = 20;
	View mMoreView = null;
	/**
	 * Stored before a possible camera permission request, so onSelfieCheckNew can still read it
	 * after onRequestPermissionsResult runs.
	 */
	String useridForNewSelfie;
	/**
	 * Counts onResume visits without a registered phone number; the first three prompt the user,
	 * and later ones finish the activity.
	 */
	int registerANumberCounter = 0;
	/**
	 * True when list position 0 is the activation row; every position test then shifts the fixed
	 * rows by one.
	 */
	boolean mDrawerHasActivateItem = false;
	ListView mDrawerList;
	/**
	 * Backing list of the adapter; its index equals the ListView position, so handlers read rows
	 * with groupTitles.get(position).
	 */
	ArrayList<ChatGroup> groupTitles = new ArrayList<ChatGroup>();
	/**
	 * Checked in onResume, which shows a one-time "saved" toast and then clears the flag.
	 */
	public static boolean showSavedMessageAfterNoteCopy = false;

	/**
	 * Clears and refills groupTitles, attaches a new ChatGroupAdapter and returns whether the
	 * activation row was added. Row order is activation (optional), new message, new selfie check,
	 * my notes, then one row per group. With the activation row, the first chat is at position 4;
	 * without it, the first chat is at position 3.
	 */
	public static boolean fillDrawer(Context context, ListView mDrawerList, ArrayList<ChatGroup> groupTitles) {
		groupTitles.clear();
		
		String phonenumber = XMPPPhonenumber.ReadPhonenumber();
    	// The activation row is added when direct communication is off or no phone number is
    	// stored.
    	boolean bActivateItem = App.mUseDirectCommunication == false || phonenumber.equals("");
    	if(bActivateItem) groupTitles.add(new ChatGroup(App.getContext().getResources().getString(R.string.clickHere), null, null, "", null, false, false, false));
    	groupTitles.add(new ChatGroup(App.getContext().getResources().getString(R.string.newMessage), null, null, "", null, false, false, false));
    	groupTitles.add(new ChatGroup(App.getContext().getResources().getString(R.string.newSelfieCheck), null, null, "", null, false, false, false));
		groupTitles.add(new ChatGroup(App.getContext().getResources().getString(R.string.myNotes), null, null, "", null, false, false, false));

		DataAdapter mDBH = new DataAdapter();
		mDBH.open(true);
		
		// The first column of each group row is the userid; rows with a null userid produce no
		// list entry.
		Cursor groups = mDBH.fetchAllGroups();
		for(groups.moveToFirst(); groups.isAfterLast() == false; groups.moveToNext()) {
			String userid = groups.getString(0);
			if(userid != null) {
				// The name is looked up by the part of the userid before the first colon; for
				// example, "abc:1" is looked up as "abc". The living-group flag uses the full
				// userid.
				String sOtherName = XMPPTransfer.getStringFromContactDBbyUserid(userid.split(":")[0], 2);
				boolean isLivingGroup = XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19);
				if(sOtherName == null || sOtherName.equals("")) {
					// A nameless living group gets the livingGroup string with "X" appended.
					if(isLivingGroup)
						sOtherName = App.getContext().getString(R.string.livingGroup)+"X";
					else {
						// Otherwise, notes sorted by sentTime are walked from the last row
						// backward. The name becomes the sender name of the first note with a
						// non-empty sender whose msgGroup starts with this userid. If no note
						// matches, the name stays null or empty.
						Cursor cursor = mDBH.fetchAllLoveNotes(null, "sentTime");
						if(cursor != null) {
							if (cursor.moveToLast()) {
								// The loop ends on break or when moveToPrevious has stepped before
								// the first row.
								while (cursor.isBeforeFirst() == false) {
									DataAdapter.LoveNoteInfo note = DataAdapter.createLoveNoteInfoFromCursor(cursor);
									if((note != null) && (note.getMsgSenderName() != null) && (note.getMsgSenderName().equals("") == false) &&
											(note.getMsgGroup() != null) && (note.getMsgGroup().startsWith(userid))) {
										//is MessageSender
										sOtherName = note.getMsgSenderName();
										break;
									} else {
										cursor.moveToPrevious(); 
									}
								}
							}
							cursor.close();
						}
					}
				}
				Uri uriContactImage = XMPPTransfer.getContactImageURIbyUserid(userid);
				// Default preview image is the text-note drawable; the last-note checks below may
				// replace it.
				Uri uriLastImage = Uri.parse("android.resource://com.misatix.android.lovenotes/"+R.drawable.txt_note);
				
				// Index 15 is treated as the chat PIN throughout this class. When it is set, no
				// last note is read, so a locked chat shows no text or image preview.
				String pin = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
				String lastText = null;
				DataAdapter.LoveNoteInfo lastNote = null;
				if((pin == null) || (pin.length() == 0)) {
					// The LIKE pattern userid + "%" matches every group that starts with the
					// userid. sqlEscapeString quotes the pattern so quotes in the id cannot break
					// the statement. Only notes with a receive or send time are counted, and
					// moveToLast picks the final row in cursor order.
					Cursor cursor = mDBH.fetchAllLoveNotesWhere("msgGroup LIKE " + DatabaseUtils.sqlEscapeString(userid + "%") + " AND (receiveTime>0 OR sentTime>0)");
					if(cursor.moveToLast()) {
						lastNote = DataAdapter.createLoveNoteInfoFromCursor(cursor);
						lastText = lastNote.getText();
						
						// A received note with a selfie check shows the photo_0010 drawable.
						// Otherwise, a note with a sheet type other than -1, or a received note
						// with a photo, shows its preview file from the app's file storage.
						if((lastNote.getReceiveTime() != 0) && lastNote.hasSelfieCheckSet()) {
							uriLastImage = Uri.parse("android.resource://com.misatix.android.lovenotes/"+R.drawable.photo_0010);
						} else {
							if((lastNote.getSheetType()!=-1) || ((lastNote.getReceiveTime()>0) && lastNote.hasPhoto())) {
								uriLastImage = Uri.fromFile(mDBH.getFileStreamPath(DataAdapter.getPreviewFileName(lastNote.getId())));
							}
						}
					}
					cursor.close();
				}
				
				// An exact msgGroup match with sendState 6 is used here. A fresh cursor is
				// positioned before the first row, so isAfterLast is false only when at least one
				// such row exists.
				Cursor notes = mDBH.fetchAllLoveNotesWhere("msgGroup = " + DatabaseUtils.sqlEscapeString(userid) + " AND sendState = 6");
				boolean hasUnsentMessages =  (notes.isAfterLast()==false);
				notes.close();
				
				boolean partnerBlocked = XMPPTransfer.getBoolFromContactDBbyUserid(userid, 10);
				
				// Precedence for the preview text is as follows. A set PIN gives an empty string.
				// A text containing both get2Clouds and <br><br> gives a fixed label. A missing
				// last note gives an empty string. Otherwise, emoji markup is replaced.
				String displayText;
				if((pin != null) && (pin.length() != 0))
					displayText = "";
				else if((lastText!=null) && (lastText.contains("get2Clouds")) && (lastText.contains("<br><br>")))
					displayText = "FILE TRANSFER NOTIFICATION";
				else if(lastNote == null)
					displayText = "";
				else {
					// Each [emo_...] token becomes U+263A, so "hi [emo_smile]" turns into "hi ☺".
					// Each entry of mEmoColonStrings is then applied as a regular expression with
					// the same replacement.
					displayText = lastText.replaceAll("\\[emo_\\w*\\]", String.valueOf(Character.toChars(0x263A)));
					for (String emo : EmojiSupport.mEmoColonStrings) {
						displayText = displayText.replaceAll(emo, String.valueOf(Character.toChars(0x263A)));
					}
				}
				
				groupTitles.add(new ChatGroup(sOtherName, userid, uriLastImage, displayText, uriContactImage, hasUnsentMessages, partnerBlocked, isLivingGroup));
			}
		}
		groups.close();
		
		// A new adapter and the list colours are set on every call, so each refill fully replaces
		// the previous rows.
		mDrawerList.setAdapter(new ChatGroupAdapter(context, android.R.layout.simple_spinner_item , groupTitles, true));
		mDrawerList.setBackgroundColor(0xFF111111);
		mDrawerList.setDivider(new ColorDrawable(0xFF666666));
		mDrawerList.setDividerHeight(1);
		
		// The database is closed only after every cursor opened from it has been closed.
		mDBH.close();
		
		return bActivateItem;
	}
	
	/**
	 * Starts ContactPickerActivity for a result. The requestCode selects the onActivityResult
	 * branch: 1904 is a new chat and 1785 is a selfie check.
	 */
	void pickContact(int requestCode, boolean bMultiSelect) {
		Intent intent = new Intent(ChatPickerActivity.this, ContactPickerActivity.class);
		intent.putExtra("allow_groups", bMultiSelect);
		startActivityForResult(intent, requestCode);
	}
	
	

	/**
	 * Deletes every note whose msgGroup starts with userid, walking from the newest sentTime
	 * backward, and cancels each note's notification. Only when every delete succeeds does it
	 * clear currentChatWith and switch to NoteManagerActivity.
	 */
	void deleteChat(String userid) {
		DataAdapter mDBH = new DataAdapter();
		mDBH.open(true);
		Cursor cursor = mDBH.fetchAllLoveNotes(null, "sentTime");
		boolean success = true;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(cursor != null) {
			if (cursor.moveToLast()) {
				while (cursor.isBeforeFirst() == false) {
					DataAdapter.LoveNoteInfo note = DataAdapter.createLoveNoteInfoFromCursor(cursor);
					// A null userid matches no note. The prefix test means userid "ab" also
					// matches a group "ab:1".
					if((note != null) && (userid != null) && (note.getMsgGroup() != null) && (note.getMsgGroup().startsWith(userid))) {
						success &= DataAdapter.DeleteNote(note.getId());
						// The cast applies to getId() before the fixed offset is added, so the
						// notification id is the int value of the note id plus that offset.
						notificationManager.cancel( (int) note.getId() + 13372344);
					}
					cursor.moveToPrevious();
				}
			}
			cursor.close();
		}
		mDBH.close();
		if(success) {
			Intent intent = new Intent(ChatPickerActivity.this, NoteManagerActivity.class);
	        PreferenceManager.getDefaultSharedPreferences(ChatPickerActivity.this).edit().putString("currentChatWith", null).apply();
			ChatPickerActivity.this.finish();
			ChatPickerActivity.this.startActivity(intent);
		}
		// The stored PIN is cleared whether or not the deletes succeeded.
		XMPPTransfer.updateXMPPContactInDBbyUserid(userid, "", 15);
	}
    
    
    /**
     * Marks direct communication as enabled; asks for the phone number
     * if none is registered, otherwise restarts the app
     */
    void EnableDirectCommunication() {
    	// The enabled marker is written and the disabled marker removed before either path below
    	// runs.
    	XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
		XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");


    	// With no number stored, the user is asked for one. Otherwise, the launch activity is
    	// restarted.
    	if(XMPPPhonenumber.ReadPhonenumber().equals("")) {
    		XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
    	}
    	else {
    		//relaunch home screen
    		Intent restartApp = getBaseContext().getPackageManager()
    								.getLaunchIntentForPackage(getBaseContext().getPackageName());
    		restartApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(restartApp);
    		// Ends the process right after the launch intent is sent, so values held in static
    		// fields do not carry over.
    		System.exit(0);
    	}
    }
    
	/**
	 * Installs the long-click and click handlers before the first fillDrawer call, whose return
	 * value every position test depends on.
	 */
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d("ChatPickerActivity", "onCreate()");
        
        try {
			// Loads the two activity classes in advance; any Throwable is swallowed, so a failure
			// here never stops onCreate.
			Class.forName("com.misatix.android.lovenotes.ContactPickerActivity");
		} catch (Throwable t) {
		}
        try {
			Class.forName("com.misatix.android.lovenotes.NoteManagerActivity");
		} catch (Throwable t) {
		}
        
        shareMan = new SharingManager(this);
        
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChatPickerActivity.this);
        
    	// The ListActivity's own ListView serves as the chat list that fillDrawer fills.
    	mDrawerList = getListView();
    	mDrawerList.setLongClickable(true);
    	mDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
				// Chat entries (after the three fixed entries and the activation entry, if shown)
				// get a delete/block menu, the new-message entry a new-message menu. Menu ids are
				// matched in the click listeners below.
				int clickHere = (mDrawerHasActivateItem?1:0);
				// With clickHere = 1, chat rows start at pos 4 (greater than 3); with clickHere =
				// 0, they start at pos 3 (greater than 2).
				if(pos>2+clickHere) {
					IconContextMenu menu = new IconContextMenu(ChatPickerActivity.this);
					menu.addItem(R.string.delete, R.drawable.delete, 2376001 );
					// pos indexes groupTitles directly because the adapter was built from that
					// list in the same order.
					final ChatGroup chatGroup = groupTitles.get(pos);
					// Only one of block or unblock is offered, chosen from the row's current
					// partnerBlocked flag.
					if(chatGroup.partnerBlocked) menu.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2376003 );
					else menu.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2376002 );
					if(chatGroup.isGroup == false) {
						// Single-user chats whose contact record is missing, or has rawContactID
						// 0, are offered an add-to-contacts item.
						XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(chatGroup.partnerId, 1);
						if((contact == null) || (contact.rawContactID==0)) {
							menu.addItem(R.string.addToContacts, R.drawable.invite_contacts, 2376004 );
						}
					}
					menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

						public void onClick(int menuId) {
							if(menuId == 2376001) {
								// Deleting a chat requires confirmation in a yes/no dialog before
								// deleteChat runs.
								new AlertDialog.Builder(ChatPickerActivity.this)
									.setTitle(R.string.app_name)
									.setMessage(R.string.delete_chat)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface, int which) {
												deleteChat(chatGroup.partnerId);
											}
									})
									.setNegativeButton(android.R.string.no, null)
									.create()
									.show();
							} else if(menuId == 2376002) {
								// The in-memory flag is updated first, then index 10 is written.
								// fillDrawer then rebuilds every row, reading the flag back from
								// the database.
								chatGroup.partnerBlocked = true;
								XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, true, 10);
								mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
							} else if(menuId == 2376003) {
								chatGroup.partnerBlocked = false;
								XMPPTransfer.updateXMPPContactInDBbyUserid(groupTitles.get(pos).partnerId, false, 10);
								mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
							} else if(menuId == 2376004) {
								// Opens the system insert-or-edit contact screen, prefilled with
								// the number from index 3 and the row's display name. Request code
								// 63926 has no branch in onActivityResult, so its result goes to
								// shareMan.
								Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
								String tel = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 3);
								intent.putExtra(ContactsContract.Intents.Insert.PHONE, tel);
								intent.putExtra(ContactsContract.Intents.Insert.NAME, chatGroup.displayName);
										
								intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
								ChatPickerActivity.this.startActivityForResult(intent, 63926);
							}							
						}
					});
					menu.createMenu(groupTitles.get(pos).displayName, 0).show();
					return true;
				} else if(pos == clickHere) {
					IconContextMenu menu = new IconContextMenu(ChatPickerActivity.this);
					menu.addItem(R.string.existingUser, R.drawable.send_direct_l, 2378001 );
					menu.addItem(R.string.newGroup, R.drawable.send_multi, 2378002 );
					menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
						
						public void onClick(int menuId) {
							if(menuId == 2378001) {
								// Same picker call as the plain click on this row; the result
								// arrives as request code 1904.
								pickContact(1904, true);
							}
							else if(menuId == 2378002) {
								// Proposes the next number after the stored counter: a stored 2
								// gives the default name livingGroup3.
								final int livingGroupCounter = prefs.getInt("livingGroupCounter", 0) + 1;
								
								final EditText input = new EditText(ChatPickerActivity.this);
								input.setMaxLines(1);
								input.setText(getString(R.string.livingGroup)+livingGroupCounter);
								input.setLayoutParams(new LinearLayout.LayoutParams(
													                LinearLayout.LayoutParams.MATCH_PARENT,
													                LinearLayout.LayoutParams.MATCH_PARENT));
								final AlertDialog dialog = new AlertDialog.Builder(ChatPickerActivity.this)
									.setTitle(getString(R.string.enterGroupName))
									.setNegativeButton(android.R.string.no, null)
									.setView(input)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  // Forbidden characters are removed and the name is cut
										  // to at most 64 characters.
										  String groupName = XMPPTransfer.removeForbiddenChars(input.getText().toString());
										  if(groupName.length() > 64) groupName = groupName.substring(0, 64);
										  Random rand = new Random();
										  // The group id is the md5 of the own phone number, the
										  // current milliseconds and a random value from 0 to
										  // 99999. These are concatenated as a string and then
										  // converted to bytes.
										  String groupId = XMPPPhonenumber.md5((XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() + rand.nextInt(100000)).getBytes() );
										  XMPPTransfer.XMPPContact contact = new XMPPTransfer.XMPPContact(null, null, groupId, groupName, null, "android", "", false, "", "", "", true, 0);
										  XMPPTransfer.addXMPPContactToDB(contact);
										  
										  // The counter advances only if the accepted name still
										  // starts with the livingGroup string, so a renamed group
										  // leaves the counter unchanged.
										  if(groupName.startsWith(getString(R.string.livingGroup))) {
											  prefs.edit().putInt("livingGroupCounter", livingGroupCounter).apply();
										  }
										  
										  // Stored before GroupMemberActivity starts, because the
										  // 1906 result branch reads currentChatWith to open the
										  // chat.
										  prefs.edit().putString("currentChatWith", groupId).apply();

										  Intent groupMemberIntent = new Intent(ChatPickerActivity.this, GroupMemberActivity.class);
										  groupMemberIntent.putExtra("groupId", groupId);
										  groupMemberIntent.putExtra("selectMembers", false);
										  try {
											  // Any exception from dismissing is ignored, so
											  // GroupMemberActivity still starts.
											  dialog.dismiss();
										  } catch(Exception e) {
											  //NOP
										  }
										  startActivityForResult(groupMemberIntent, 1906);
									}
									}).create();
								// Keeps OK enabled only while the trimmed name is non-empty. The
								// watcher runs only on edits, and the prefilled default name is
								// non-empty.
								input.addTextChangedListener(new TextWatcher() {              
									    public void afterTextChanged(Editable s) {
									    	String textInput = s.toString().trim();
									    	boolean b = (textInput.length() > 0); 
									    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(b); 
									    }
	
									    public void beforeTextChanged(CharSequence s, int start,
									    int count, int after) {
	
									    }
	
									    public void onTextChanged(CharSequence s, int start,
									    int before, int count) {
									    }
	
								    });
								dialog.show();
							}
						}
					});
					menu.createMenu(App.getContext().getResources().getString(R.string.newMessage), 0).show();
					return true;
				}
				return false;
			}
		});
    	// With the activation row: position 0 activates, 1 is new message, 2 is selfie check, 3 is
    	// my notes, and later positions are chats. Without it, every position shifts down by one.
    	mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	XMPPPhonenumber.ReadPhonenumber();
            	int clickHere = (mDrawerHasActivateItem?1:0);
            	if(position==0 && clickHere==1) {
        			// Both flags are reset so that only results from this attempt can block
        			// activation.
        			mEnabledByOther = false;
					mStartedByOther = false;
					
					// mOpenRequests is set to twice the value returned for the enabled-marker
					// request. Results arrive as request code 3127 and decrement it. When it is
					// already zero, activation runs at once.
					mOpenRequests = 2 * XMPPTransfer.requestMisaTixSharedPreferences(ChatPickerActivity.this, "NOSAPPSXMPPEnabled", false);
					XMPPTransfer.requestMisaTixSharedPreferences(ChatPickerActivity.this, "NOSAPPSXMPPStarted", false);
					if(mOpenRequests == 0) EnableDirectCommunication();
            	}
            	else if(position==0+clickHere) pickContact(1904, true);
				else if(position==1+clickHere) pickContact(1785, false);
				else if(position==2+clickHere) {
					// The my-notes row clears currentChatWith before finishing, so
					// NoteManagerActivity starts with no chat selected.
					Intent intent = new Intent(ChatPickerActivity.this, NoteManagerActivity.class);
					PreferenceManager.getDefaultSharedPreferences(ChatPickerActivity.this).edit().putString("currentChatWith", null).apply();
					ChatPickerActivity.this.finish();
					ChatPickerActivity.this.startActivity(intent);
				} else {
					// Every position past the fixed rows opens the chat stored in that row.
					startChatWith(groupTitles.get(position).partnerId);
				}
            }
        });
    	
    	// Fills the list last, so mDrawerHasActivateItem matches the rows the handlers will see.
    	mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);	
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	Log.d("ChatPickerActivity", "onSaveInstanceState()");
    }
    
    @SuppressLint("InlinedApi")
	void startChatWith(String id) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChatPickerActivity.this);
		final Intent intent = new Intent(ChatPickerActivity.this, ChatViewActivity.class);
	    intent.putExtra("EXTRA_CHAT_WITH", id);
	    final String userid = id;
	    final String correctPIN = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
	    // A null or empty stored PIN opens the chat without a prompt.
	    if((correctPIN == null) || (correctPIN.length() == 0)) {
	    	prefs.edit().putString("currentChatWith", userid).apply();
	    	
	    	ChatPickerActivity.this.finish();
	    	ChatPickerActivity.this.startActivity(intent);
	    } else {
	    	final EditText input = new EditText(this);
	    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.enterPinTitle))
    		.setMessage(getString(R.string.enterPinMessage))
    		.setNegativeButton(android.R.string.cancel, null)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				  String oldPIN = input.getText().toString();
				  // Only an exact four-character match opens the chat. Any other input shows a
				  // retry toast, and the dialog then closes, so the user must tap the chat again.
				  if((oldPIN.length()==4) && oldPIN.equals(correctPIN)) {
			    	prefs.edit().putString("currentChatWith", userid).apply();
			    	
			    	ChatPickerActivity.this.finish();
			    	ChatPickerActivity.this.startActivity(intent);
				  } else {
					  XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
				  }
				  try {
					  dialog.dismiss();
				  } catch(Exception e) {
					  //NOP
				  }
				}
    		});

    		// A numeric keyboard is used, masked as a password from Honeycomb on; the length
    		// filter stops input at four characters.
    		int inputType = InputType.TYPE_CLASS_NUMBER;
    		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    			inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    		}
    		input.setInputType(inputType);
    		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
    		dialogBuilder.setView(input);
    		
    		final AlertDialog alert = dialogBuilder.create();
    		input.addTextChangedListener(new TextWatcher() {              
    		    public void afterTextChanged(Editable s) {
    		    	String textInput = input.getText().toString();
    		    } 
    		    
    		    public void beforeTextChanged(CharSequence s, int start,
    		    int count, int after) {
    		    }

    		    public void onTextChanged(CharSequence s, int start,
    		    int before, int count) {
    		    }
    		   });
    		alert.show();
	    }
	}
	
	/**
	 * Reads useridForNewSelfie, which must be set beforehand by the 1785 branch. It stores that id
	 * as currentChatWith, starts SelfieCheckActivity in a new task and sends a selfieCheckNew
	 * analytics event.
	 */
	void onSelfieCheckNew() {
		PreferenceManager.getDefaultSharedPreferences(ChatPickerActivity.this).edit().putString("currentChatWith", useridForNewSelfie).apply();

		Intent cameraIntent = new Intent(ChatPickerActivity.this, SelfieCheckActivity.class);
		cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cameraIntent.putExtra("EXTRA_CHAT_WITH", useridForNewSelfie);
		ChatPickerActivity.this.startActivity(cameraIntent);
		

		// Get tracker.
		Tracker t = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
		// Set screen name.
		t.setScreenName("ChatView");
		// Send an event.
		t.send(new HitBuilders.EventBuilder()
		    .setAction("selfieCheckNew")
		    .setCategory("myEventCategory")  // Event category
		    .build());
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Reacts only to the camera request made in the 1785 branch. A denial or an empty result
		// array leaves the selfie check unstarted.
		if (requestCode == 91246237 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onSelfieCheckNew();
		}
	}
		
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
    	Log.d("ChatPickerActivity", "onActivityResult("+requestCode+")");
        // Request code 0 carries a note id in EXTRA_ID. When EXTRA_ALWAYS_ONTOP is set and the id
        // is non-negative and not yet listed, the id is added and the overlay service is started.
        if (requestCode == 0) {
            if (intent != null) {
            	long notificationToCancel = intent.getLongExtra("EXTRA_ID", -1);
            	if (intent.getBooleanExtra("EXTRA_ALWAYS_ONTOP", false)) {
	            	NoteIdList noteIds = new NoteIdList(ChatPickerActivity.this);
            		noteIds.retrieveFromPreferences(ChatPickerActivity.this);
    		        if(notificationToCancel>=0 && noteIds.containsId(notificationToCancel)==false) {
    		        	noteIds.addId(notificationToCancel);
    		        	startService(new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null, ChatPickerActivity.this, NotificationService.class));
    		        }
                }
            }
        } else if (requestCode == 1906) {
            // Result from group creation: the chat opens with the currentChatWith value stored
            // before GroupMemberActivity started.
            if (resultCode == RESULT_OK) {
            	String currentChatWith = PreferenceManager.getDefaultSharedPreferences(this).getString("currentChatWith", null);
                Intent chatViewIntent = new Intent(this, ChatViewActivity.class);
                chatViewIntent.putExtra("EXTRA_CHAT_WITH", currentChatWith);
                ChatPickerActivity.this.finish();
                ChatPickerActivity.this.startActivity(chatViewIntent);
            }
        } else if (requestCode == 1904) {
			if (resultCode == RESULT_OK) {
				String[] contactData = intent.getStringArrayExtra("contact_data");
				Uri result = null;
				// A 32-character first entry is used as a userid. More than three entries invite
				// the contact using entries 1 to 3. Otherwise, the intent data is queried as a
				// phone contact.
				if((contactData.length > 0) && (contactData[0] != null) && (contactData[0].length() == 32)){
					startChatWith(contactData[0]);
				} else {
					if(contactData.length > 3) {
						ContactPickerActivity.InviteContact(this, contactData[1], contactData[2], contactData[3]);								
					} else {
						result = intent.getData();
						String[] projection = new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID };
						Cursor cursor = getContentResolver().query(
								result, projection, null, null, null);
						if (cursor != null) {
							if(cursor.getCount() == 0) {
								XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));							
							} else {
								// Only the first matching row is read; a query with no rows shows
								// a toast instead.
								cursor.moveToFirst();
								
								int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
								String sendToPhonenumber = cursor.getString(numberIndex);
								
								// A number that normalizes to an empty string ends this branch
								// without any further action.
								sendToPhonenumber = XMPPTransfer.NormalizePhonenumber(sendToPhonenumber);
								XMPPTransfer.writeToLogFile("ChatPickerActivity CONTACT_PICKER_FOR_NEW_CHAT: sendToPhonenumber="+sendToPhonenumber+"\n");
								if(sendToPhonenumber.equals("") == false) {
									String jid = XMPPTransfer.getStringFromContactDBbyPhonenumber(sendToPhonenumber, 1);
									XMPPTransfer.writeToLogFile("ChatPickerActivity CONTACT_PICKER_FOR_NEW_CHAT: jid="+jid+"\n");
									// A 32-character jid opens the chat; any other value sends an
									// invite built from the contact's name, number and email.
									if(jid.length() == 32) {	//receiver has installed the app and has xmpp
										startChatWith(jid);
									}
									else {
										String nickname = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
										String rawContactID = cursor.getString(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
										// The raw contact id is read as a string and parsed as an
										// int to look up the email.
										String email = XMPPTransfer.getEmailFromSystemContacts(null, Integer.parseInt(rawContactID));								
										ContactPickerActivity.InviteContact(this, nickname, sendToPhonenumber, email);								
									}								
								}
							}
							cursor.close();
						}
					}
				}
			}
        } else if(requestCode == 1785) {
			if (resultCode == RESULT_OK) {
				String[] contactData = intent.getStringArrayExtra("contact_data");
				Uri result = null;
				// Same decoding as the 1904 branch, but a known user leads to a selfie check. From
				// API 23 on, the camera permission is requested first when it is missing.
				if((contactData.length > 0) && (contactData[0] != null) && (contactData[0].length() == 32)){
					useridForNewSelfie = contactData[0];
					if(Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
					    requestPermissions(new String[] {android.Manifest.permission.CAMERA}, 91246237);
					} else {
						onSelfieCheckNew();
					}
				} else {
					if(contactData.length > 3) {
						ContactPickerActivity.InviteContact(this, contactData[1], contactData[2], contactData[3]);								
					} else {
						result = intent.getData();
						String[] projection = new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID };
						Cursor cursor = getContentResolver().query(
								result, projection, null, null, null);
						if (cursor != null) {
							if(cursor.getCount() == 0) {
								XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));							
							} else {
								cursor.moveToFirst();
								
								int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
								String sendToPhonenumber = cursor.getString(numberIndex);
								
								sendToPhonenumber = XMPPTransfer.NormalizePhonenumber(sendToPhonenumber);
								if(sendToPhonenumber.equals("") == false) {
									String jid = XMPPTransfer.getStringFromContactDBbyPhonenumber(sendToPhonenumber, 1);
									if(jid.length() == 32) {	//receiver has installed the app and has xmpp
										useridForNewSelfie = jid;
										// The cursor is closed here because the return below skips
										// the close at the end of this branch.
										cursor.close();
										if(Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
										    requestPermissions(new String[] {android.Manifest.permission.CAMERA}, 91246237);
										} else {
											onSelfieCheckNew();
										}
										return;
									}
								}
								// Unlike the 1904 branch, the invite here also runs when the
								// normalized number is empty or the jid is not 32 characters long.
								String nickname = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
								String rawContactID = cursor.getString(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
								String email = XMPPTransfer.getEmailFromSystemContacts(null, Integer.parseInt(rawContactID));								
								ContactPickerActivity.InviteContact(this, nickname, sendToPhonenumber, email);								
							}
							cursor.close();
						}
					}
				}
			}
        } else if(requestCode == 1784) {
			// nothing to do
        } else if (requestCode == 1903) {
			// After settings return, onResume's checks and the list refill run again, picking up
			// changed options.
			onResume();
		} else if(requestCode == 3127) {
			// Decremented for every result, including cancelled ones, so the count reaches zero
			// whatever each request returned.
			mOpenRequests--;
			// don't handle this request if resultCode is not OK
			if (resultCode == RESULT_OK && intent != null) {
				Uri uri = intent.getData();
				
				// Up to 32 bytes are read; any positive read means that marker exists.
				// REQUESTED_FILE selects which flag to set.
				byte[] buffer = new byte[32];
				InputStream in = null;
				try {
					in = App.getContext().getContentResolver().openInputStream(uri);
					if((in != null) && (in.read(buffer)>0)) {
						if(intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPEnabled")) mEnabledByOther = true;
						else if(intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPStarted")) mStartedByOther = true;
						
					}
				} catch (Exception e) {
				} finally {
					if(in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			}

			// Once every result is in, activation is refused with an alert if another such app is
			// installed and reported its marker. Otherwise it proceeds.
			if(mOpenRequests==0) {
				if(XMPPTransfer.otherNOSNotesAppIsInstalled() && (mEnabledByOther || mStartedByOther)) {
					XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.disableXMPPinOtherApps));				
				} else {
		    		EnableDirectCommunication();
				}
			}

        } else {
        	// Fallback for codes without a branch, including 1784 and 63926.
        	if(shareMan.onActivityResult(requestCode, resultCode, intent) == false) {
        		super.onActivityResult(requestCode, resultCode, intent);
        	}
        }
    }
    
    
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.d("ChatPickerActivity", "onNewIntent()");
		// Only refreshes the rows; the new intent itself is not stored or read.
		mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records this screen as the current activity under its local class name.
        App.setCurrentActivity(this.getLocalClassName());
    }
    
    @Override
    protected void onResume() {
        super.onResume();

    	Log.d("ChatPickerActivity", "onResume()");

        // With direct communication off, this screen is left for NoteManagerActivity.
        if(App.mUseDirectCommunication == false) {
        	this.finish();
        	startActivity(new Intent(this, NoteManagerActivity.class));
        } else {
        	
        	if(XMPPPhonenumber.ReadPhonenumber().equals("")) {
        		// The post-increment prompts on the first three resumes without a number (counter
        		// 0, 1 and 2) and finishes the activity on the fourth.
        		if(registerANumberCounter++<3)
        			XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
        		else this.finish();
        	}
        	
    		// Rows are refilled on every resume, so changes made in other screens appear.
    		mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
    		
        	// The toast appears at most once per flag set, because the flag is cleared right
        	// after.
        	if(showSavedMessageAfterNoteCopy) {
    			Toast.makeText(ChatPickerActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
    			showSavedMessageAfterNoteCopy = false;
        	}
        }
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();

    	Log.d("ChatPickerActivity", "onPause()");

        // Clears any scroll listener while paused.
        getListView().setOnScrollListener(null);
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();

    	Log.d("ChatPickerActivity", "onDestroy()");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back opens NoteManagerActivity with currentChatWith cleared; the key event is still
    	// passed to the superclass afterwards.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent intent = new Intent(this, NoteManagerActivity.class);
	        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentChatWith", null).apply();
	        this.finish();
	    	startActivity(intent);

    	}
       return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("InlinedApi")
	public void onChatAccess(View view) {
    	ChatGroupAdapter.ViewHolder holder = (ChatGroupAdapter.ViewHolder) ((View) view.getParent()).getTag();
    	
    	final String userid = holder.partnerId;
		final ChatGroupAdapter.ViewHolder chatGroup = holder;
		
		String tempPin = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
		// A non-empty stored PIN selects the change dialog; otherwise the set dialog below is
		// shown.
		if((tempPin != null) && (tempPin.length() > 0)) {
			final String oldPIN = tempPin;
			
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText inputOld = new EditText(this);
			layout.addView(inputOld);
			
			final EditText input = new EditText(this);
			layout.addView(input);
	    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.changePinTitle))
    		.setMessage(getString(R.string.changePinMessage))
    		.setNegativeButton(android.R.string.cancel, null)
    		.setPositiveButton(android.R.string.ok, null);

    		int inputType = InputType.TYPE_CLASS_NUMBER;
    		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    			inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    		}

    		inputOld.setInputType(inputType);
    		inputOld.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

    		inputType = InputType.TYPE_CLASS_NUMBER;
    		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    			inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    		}

    		input.setInputType(inputType);
    		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
    		dialogBuilder.setView(layout);
    		
    		final AlertDialog alert = dialogBuilder.create();
    		// Replacing the OK click handler after the dialog is shown means returning from it
    		// does not close the dialog.
    		alert.setOnShowListener(new DialogInterface.OnShowListener() {

    		        @Override
    		        public void onShow(DialogInterface dialog) {

    		        Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
    		        b.setOnClickListener(new View.OnClickListener() {

    		                    @Override
    		                    public void onClick(View view) {
    		                    	String newPIN = input.getText().toString();
    		                    	String oldPIN2 = inputOld.getText().toString();
    							  // A wrong old PIN shows a toast and keeps the dialog open for
    							  // another try.
    							  if(oldPIN2.equals(oldPIN) == false) {
    								  XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
    							  } else if(newPIN.length()==4) {
    								  // The padlock image on the row is updated right away;
    								  // fillDrawer then rebuilds every row from the database.
    								  chatGroup.chatAccess.setImageResource(R.drawable.padlock_closed);
    								  XMPPTransfer.updateXMPPContactInDBbyUserid(userid, newPIN, 15);
    							  } else if(newPIN.length() == 0) {
    								  chatGroup.chatAccess.setImageResource(R.drawable.padlock_opened);
    								  XMPPTransfer.updateXMPPContactInDBbyUserid(userid, "", 15);
    							  }
    	        				  else return;
    		                      // Rebuilding the rows makes the preview text follow the new PIN
    		                      // state, since locked chats show no preview.
    		                      mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);

    		                      try {
    			                      alert.dismiss();
    		                      } catch(Exception e) {
    		                    	  //NOP
    		                      }
    		                    }
    		                });
    		    }
    		});
    		
    		TextWatcher tw = new TextWatcher() {              
    		    public void afterTextChanged(Editable s) {
    		    	String newPIN = input.getText().toString();
    		    }

    		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		    }

    		    public void onTextChanged(CharSequence s, int start, int before, int count) {
    		    }
    		};
    		inputOld.addTextChangedListener(tw);
    		input.addTextChangedListener(tw);
    		alert.show();
		} else {
			final EditText input = new EditText(this);
	    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.setPinTitle))
    		.setMessage(getString(R.string.setPinMessage))
    		.setNegativeButton(android.R.string.cancel, null)
    		.setPositiveButton(android.R.string.ok, null);

    		int inputType = InputType.TYPE_CLASS_NUMBER;
    		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    			inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    		}

    		input.setInputType(inputType);
    		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
    		dialogBuilder.setView(input);
    		
    		final AlertDialog alert = dialogBuilder.create();
    		alert.setOnShowListener(new DialogInterface.OnShowListener() {

    		        @Override
    		        public void onShow(DialogInterface dialog) {

    		        Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
    		        b.setOnClickListener(new View.OnClickListener() {

    		                    @Override
    		                    public void onClick(View view) {
    		                    	String newPIN = input.getText().toString();
    		                    	// Exactly four digits lock the chat and no digits unlock it;
    		                    	// any other length returns and leaves the dialog open.
    		                    	if(newPIN.length()==4) {
				  					  chatGroup.chatAccess.setImageResource(R.drawable.padlock_closed);
				  					  XMPPTransfer.updateXMPPContactInDBbyUserid(userid, newPIN, 15);
    		                    	} else if(newPIN.length()==0) {
				  					  chatGroup.chatAccess.setImageResource(R.drawable.padlock_opened);
				  					  XMPPTransfer.updateXMPPContactInDBbyUserid(userid, "", 15);
    		                    	} else return;
    		                        mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);

    		                        try {
    			                      alert.dismiss();
    		                      } catch(Exception e) {
    		                    	  //NOP
    		                      }
    		                    }
    		                });
    		    }
    		});
    		
    		TextWatcher tw = new TextWatcher() {              
    		    public void afterTextChanged(Editable s) {
    		    	String newPIN = input.getText().toString();
    		    } 
    		    
    		    public void beforeTextChanged(CharSequence s, int start,
    		    int count, int after) {
    		    }

    		    public void onTextChanged(CharSequence s, int start,
    		    int before, int count) {
    		    }
    		   };
    		input.addTextChangedListener(tw);
    		alert.show();                    	
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d("ChatPickerActivity", "onCreateOptionsMenu()");


        MenuInflater inflater = getMenuInflater();

        try {
	        // The update item's label starts with the installed version name.
	        String version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    	String updateString = version + " " + "" + getResources().getString(R.string.update);

	        // The size before adding lets getItem(count) and getItem(count + 1) reach the two
	        // items just added.
	        int count = menu.size();
	    	menu.add(Menu.NONE, 1800, Menu.NONE, updateString);
	        menu.getItem(count).setIcon(R.drawable.update);
	        
	        menu.add(Menu.NONE, 1802, Menu.NONE, getResources().getString(R.string.syncContacts));
	        menu.getItem(count+1).setIcon(R.drawable.sync);

        } catch (PackageManager.NameNotFoundException e) {
            // cannot happen, package name is correct.
        }

        // The settings menu is inflated after the two added items, then the entries not offered on
        // this screen are removed.
        inflater.inflate(R.menu.settings, menu);
        menu.removeItem(R.id.menu_newNote);        
        menu.removeItem(R.id.menu_1800flowers);
        menu.removeItem(R.id.menu_setWallPaper);        
        menu.removeItem(R.id.menu_upload);
        menu.removeItem(R.id.menu_export);
        menu.removeItem(R.id.menu_import);
        return true;
    }
    

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info!=null && info.isConnected()) {
			if(info.isRoaming()) {
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }
    
    @SuppressLint({ "InlinedApi", "NewApi" })
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items 1800 and 1802 are the ones added in onCreateOptionsMenu; the rest come from the
        // settings menu resource.
        int mid = item.getItemId();
        Log.d("ChatPickerActivity", "onOptionsItemSelected()");
        
        if (mid == R.id.menu_nosapp_website) {
        	startActivity(new Intent(this, WebViewerActivity.class));
            return true;        	
        } else if (mid == R.id.menu_privacy_policy) {
        	Intent intent = new Intent(this, WebViewerActivity.class);
        	intent.putExtra("EXTRA_SHOW_PRIVACY_POLICY", true);
        	startActivity(intent);
            return true;        	
        } else if (mid == R.id.menu_settings) {
        	Intent intent = new Intent(this, SettingsActivity.class);
        	// The settings result comes back as request code 1903, which re-runs onResume.
        	startActivityForResult(intent, 1903);
                return true;
        } else if (mid == R.id.menu_shareApp) {
        	shareMan.showShareAppMenu();
                return true;
        } else if (mid == 1800) {
    		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.misatix.android.lovenotes"));
			// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, so older versions get only the
			// other two flags.
			if (Build.VERSION.SDK_INT >= 12) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		       		    		| Intent.FLAG_INCLUDE_STOPPED_PACKAGES
		       		    		| Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		       		    		| Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			try {
				startActivity(intent);
			} catch (Exception e) {
				// If the store app cannot handle the intent, the same app page is opened as a web
				// URL.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.misatix.android.lovenotes")));
			}
            return true;
        } else if (mid == 1802) {
        	Log.d("ChatPickerActivity", "onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts");
        	XMPPTransfer.writeToLogFile("ChatPickerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
            // Starts a contact sync when the user picks the sync item.
            XMPPTransfer.SyncContacts(true, false);
            return true;
        } else if(super.onOptionsItemSelected(item)) {
        	return true;
        }
        
        // Reached only when no branch above and no superclass handling claimed the item.
        return false;
    }
}
