/*
 * Lets the user pick a contact from the app's contact database and return it to the calling
 * activity, and builds and sends app invitations by SMS, email or share apps. createContactList
 * rebuilds the static contacts list, usually on a worker thread, and filterContacts copies the
 * entries that match the search text and the app-user toggle into filteredContacts, which backs
 * the list adapter. The cclRunning flag and the main-looper handler order these steps, so
 * filtering reads contacts only after a rebuild has posted its completion. The invite flow runs
 * InviteContacts, which loads the phone and email candidate lists into static fields, and then
 * InviteContacts2, which shows a checklist and passes the chosen entries to SendPhoneInvites or
 * SendEmailInvites. InviteContact instead builds a chooser of send targets for a single person.
 * Nearly all state is static, so every instance of the activity and every static entry point share
 * it.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Nearly all of its fields are static, so a new instance of the activity finds the search text,
 * the app-user toggle and the last built contact list left by an earlier one.
 */
public class ContactPickerActivity extends ListActivity {
	/**
	 * Kept across activity instances; continueOnCreate writes it back into the search box, and
	 * filterContacts compares it case-insensitively against names and emails.
	 */
	static String searchText = "";
	/**
	 * Created in onCreate around filteredContacts; filterContacts calls notifyDataSetChanged on it
	 * after refilling that list in place.
	 */
	static ContactAdapter contactAdapter;
    SharingManager shareMan;	
	/**
	 * The list the adapter displays. filterContacts clears and refills this same instance rather
	 * than replacing it, so the adapter keeps pointing at the current data.
	 */
	static ArrayList<Contact> filteredContacts;	
	/**
	 * Replaced by a fresh list at the start of every rebuild and sorted before the rebuild posts
	 * its completion; filterContacts reads it only while cclRunning is false.
	 */
	static ArrayList<Contact> contacts;
	/**
	 * Flipped by the app-user menu entry; when true, filterContacts keeps only contacts whose
	 * userId has exactly 32 characters.
	 */
	static boolean onlyShowAppUsers;
	/**
	 * Bound to the main looper, so every runnable posted here runs on the GUI thread whichever
	 * thread posts it.
	 */
	static Handler myHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Set true in onResume and in the restart path of onActivityResult, and false in onPause and
	 * just before the contact editor or insert screen is started.
	 */
	static boolean contactPickerIsActive;
	/**
	 * Read from the starting intent's allow_groups extra (default true); createContactList leaves
	 * group entries out of the list when it is false.
	 */
	static boolean allowGroups;
	
    // Sync animation mode: 0=no animation, 1=black/white animation, otherwise green animation
    public static int syncAnimMode = 0;
    /**
     * Assigned in onCreate from the layout; updateSyncAnimation changes it and must run on the GUI
     * thread, which is why callers post to myHandler.
     */
    static ImageView syncAnim;

	/**
	 * True from the moment a rebuild starts until its completion runnable runs on the GUI thread;
	 * filterContacts does nothing while it is set.
	 */
	static volatile boolean cclRunning = false; // protection against parallel execution

	/**
	 * Atomically claims the rebuild: returns false when one is already running, otherwise sets the
	 * flag and returns true. It is synchronized on the class, so the check and the set cannot
	 * interleave between threads.
	 */
	private static synchronized boolean tryStartCcl() {
		if (cclRunning) return false;
		cclRunning = true;
		return true;
	}
    /*
	 * Creates the contact list from the contact database
	 */
	static void createContactList(int lastNumberOfDays) {
		// The check-then-set runs under a class lock, so two threads entering at the same moment
		// cannot both start a rebuild.
		if (tryStartCcl()) {

			// Builds a new list, copies every database contact into it (leaving groups out unless
			// allowGroups is set), sorts it with Contact's natural order, and posts a runnable
			// that clears cclRunning and then filters. Because the flag is cleared on the GUI
			// thread just before filterContacts, the filtered view is refreshed only once the
			// whole list is ready. If a rebuild is already running, the call returns at once and
			// does nothing. lastNumberOfDays is passed unchanged to getAllContactsFromDB.
			contacts = new ArrayList<Contact>();
			
			// Get all contacts
			List<XMPPTransfer.XMPPContact> xmppContacts = XMPPTransfer.getAllContactsFromDB(lastNumberOfDays);

			// Transfer to the ContactList used in this list
			for (int i = 0; i < xmppContacts.size(); i++) {
				XMPPTransfer.XMPPContact curXmppContact = (XMPPTransfer.XMPPContact) xmppContacts.get(i);

				// The flags read with indexes 10 and 19 are stored as blocked and isGroup on the
				// Contact; the menu handlers later write index 10 when blocking or unblocking.
				boolean blocked = XMPPTransfer.getBoolFromContactDBbyUserid(curXmppContact.userid, 10);
				boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(curXmppContact.userid, 19);
				// Example: with allowGroups false an entry whose group flag is true is skipped,
				// and with allowGroups true every entry is kept.
				if ((isGroup == false) || (allowGroups == true)) { // Skip groups if they are not allowed !!
					
					Contact curContact = new Contact(curXmppContact.name, curXmppContact.orgPhonenumber, curXmppContact.userid, blocked, curXmppContact.email, isGroup);
					contacts.add(curContact);
					
				}
			}

			// Sort by displayname
			Collections.sort(contacts);
			
			// Done -> notify
			myHandler.post(new Runnable() {
				public void run() {
					cclRunning = false;
					filterContacts();
				}
			});
		}
	}

    /*
     * Rebuilds the contact list in the background and updates the
     * sync animation, e.g. after a sync with the android contacts.
     */
	static void updateFromExtern()
	{
		// The worker thread is started from the GUI thread so the database rebuild stays off it;
		// updateAnimOnly then posts back so the animation view is changed on the GUI thread.
		myHandler.post(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {

						// Create contact list
						createContactList(0);
						updateAnimOnly();
					}
				}, "CPupFromEx").start();
			}
		});
	}

    /*
     * Updates only the sync animation on the GUI thread.
     */
	static void updateAnimOnly() {
		// Posts rather than calling directly because updateSyncAnimation touches a view and
		// callers may be on a worker thread.
		myHandler.post(new Runnable() {
			public void run() {
				updateSyncAnimation();
			}
		});
	}

	
	/**
	 * Must run on the GUI thread because it clears the adapter's backing list and notifies the
	 * adapter. It skips everything while a rebuild is running; the rebuild's completion runnable
	 * calls it again afterwards, so a search typed during a rebuild is applied once the rebuild
	 * ends.
	 */
	static void filterContacts() {
		if (cclRunning == false) {
			// Clear display list
			filteredContacts.clear();
	
			// Filter by search parameter and only app user
			for (Contact curContact : contacts)
			{
		        String curUserId = curContact.userId;
		        // A contact passes when both halves hold: it is an app user (userId of exactly 32
		        // characters) or the toggle is off, and the search is empty or found in the
		        // lower-cased name, the raw phone number or the lower-cased email. Example: toggle
		        // on, search "ANN" matches the name "Anna" only if Anna's userId has 32
		        // characters; the phone test uses the search text as typed, with no case folding.
		        if (((curUserId != null && curUserId.length() == 32) || onlyShowAppUsers == false) && (searchText.length() == 0 || curContact.displayName.toLowerCase(Locale.US).contains(searchText.toLowerCase(Locale.US)) || curContact.phoneNumber.contains(searchText) || curContact.email.toLowerCase(Locale.US).contains(searchText.toLowerCase(Locale.US)))) {
		
				  	// Either no search text was entered or the search text matched
					filteredContacts.add(curContact);
		        }
		
			}
	
	    	// Publish data
	    	contactAdapter.notifyDataSetChanged();
		}

	}
	
	
// Activity callbacks   ==>
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the view, the group setting and an empty adapter first, so the list exists
		// before continueOnCreate fills it, either directly or from onRequestPermissionsResult
		// after the permission dialog is answered.
		super.onCreate(savedInstanceState);
	
		Log.d("ContactPickerActivity", "onCreate()");
		
		// Set Layout
		setContentView(R.layout.contact_picker);
		
		// syncAnimMode is reset to 0 here, so a new instance starts with the animation hidden
		// until a later update sets a mode.
		syncAnim = (ImageView) findViewById(R.id.sync_anim);
		syncAnimMode = 0;

		// Take parameter
		Intent startingIntent = getIntent();
		allowGroups = startingIntent.getBooleanExtra("allow_groups", true); // Default is true

		// Create contact list
		filteredContacts = new ArrayList<Contact>();

		contactAdapter = new ContactAdapter(this, R.layout.contact_picker, filteredContacts);
		this.setListAdapter(contactAdapter);
		
		// Request the contact permissions before loading the list if needed
		if (Build.VERSION.SDK_INT >= 25){
			// From API 25 both read and write contact permissions are requested together; from API
			// 23 to 24 only read is requested, and below 23 no runtime request is made.
			boolean havePermissions = checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED && checkSelfPermission("android.permission.WRITE_CONTACTS") == PackageManager.PERMISSION_GRANTED;
			if (!havePermissions)
			requestPermissions(new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}, 48236);
			else continueOnCreate();
		}			
		else if (Build.VERSION.SDK_INT >= 23){
			boolean havePermissions = checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
			if (!havePermissions)
			requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 48236);
			else continueOnCreate();
		}			
		else continueOnCreate();

	}

	
	/**
	 * Runs once the permission step is settled. It builds the list synchronously on the calling
	 * thread (passing 50 as the day argument, where background rebuilds pass 0), creates the
	 * SharingManager that onActivityResult forwards to, and installs the long-click menu and the
	 * search listener.
	 */
	void continueOnCreate(){
		// Create contact list
		createContactList(50);
		
		// Init share functions
		shareMan = new SharingManager(this);
		
		// Create a long click menu for the sender list
		this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			 // Returns true in every case, so a long press never falls through to the normal item
			 // click, even on rows without a tag.
			 @Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
					long id) {
				
				// Does the list have items?
				if (v != null && v.getTag() != null) {
					
					// Get the selected contact
					final Contact contact = (Contact) av.getAdapter().getItem(pos);
					
				    // Items are added by condition. Example: an unblocked, unlinked, non-group app
				    // user gets block, add to contacts and delete; an unlinked group gets delete
				    // and edit; a linked contact gets edit only, plus block or unblock.
				    IconContextMenu menu = new IconContextMenu(ContactPickerActivity.this); 
				    // Block and unblock are offered only for 32-character user ids, and only the
				    // entry matching the current blocked state appears.
				    if (contact.blocked == false && contact.userId != null && contact.userId.length() == 32) { 
				    	menu.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2375001);
				    }
				    
				    if (contact.blocked == true && contact.userId != null && contact.userId.length() == 32) { 
				    	menu.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2375002);
				    }

					// Is the contact in the phone contacts?
					XMPPTransfer.XMPPContact xmppContact = XMPPTransfer.getXMPPContactFromDB(contact.userId, 1);
					// A missing database entry is treated like an unlinked contact (id 0), which
					// decides the add, delete and edit entries below.
					long rawContactId = (xmppContact != null) ? xmppContact.rawContactID : 0;

			    	// No connection to phone contacts?
			    	if (rawContactId == 0 && contact.isGroup == false) {
			    		
			    		menu.addItem(R.string.addToContacts, R.drawable.invite_contacts, 2375005);
			    		
			    	}

			    	if (rawContactId == 0) {
			    		
				    	// Offer a delete option for contacts not linked to the phone contacts
			    		menu.addItem(R.string.delete, R.drawable.delete, 2375003);
			    		
			    	}

			    	
				    // Offer editing for linked contacts and groups
				    if (rawContactId != 0 || contact.isGroup == true) {

			    		// Edit contacts
			    		menu.addItem(R.string.editContact, R.drawable.edit, 2375004);
			    		
			    	}
				    // Copied into a final local so the anonymous click listener can read it.
				    final long raw_contact_id = rawContactId;
				    
				    menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() { 
					  @Override
					  public void onClick(int menuId) {
						  // Blocking and unblocking change the in-memory Contact first, then
						  // persist the flag under index 10, then redraw the list, so the row
						  // updates without a rebuild.
						  if (menuId == 2375001) {
							  
							  
							  contact.blocked = true;
							  XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, contact.blocked, 10);
							  ((ContactAdapter) getListView().getAdapter()).notifyDataSetChanged();
							  
						  } else if (menuId == 2375002) {
							  
							  contact.blocked = false;
							  XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, contact.blocked, 10);
							  ((ContactAdapter) getListView().getAdapter()).notifyDataSetChanged();
							  
						  } else if (menuId == 2375003) {
							  // Delete contact
							  
							  // Delete group users files
							  if (contact.isGroup == true) {
								  XMPPTransfer.deleteChatGroupUsers(contact.userId);
							  }

							  // For a group, its member data is deleted before the contact row
							  // itself; afterwards the phone number is removed from the sent list
							  // and the whole list is rebuilt on this thread.
							  XMPPTransfer.deleteXMPPContactFromDB(contact.userId);

							  // Remove the number from the list of phone numbers sent
							  XMPPTransfer.RemovePhonenumberFromPhonenumbersSentList(contact.phoneNumber);
							  
							  createContactList(0);
							  
						  } else if (menuId == 2375004) {
							  
							  // Edit contact !!
							  if (raw_contact_id != 0) {
									  // Edits the linked raw contact directly by its id, with the
									  // contacts item MIME type so the system contact editor
									  // handles it.
									  Uri rawContactUri = ContentUris.withAppendedId(
											  ContactsContract.RawContacts.CONTENT_URI, raw_contact_id);
									  
									  Intent editIntent = new Intent(Intent.ACTION_EDIT);
									  editIntent.setDataAndType(rawContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
									  
									  // Closes the contact editor when editing is complete, rather than returning to the first screen
									  if (Build.VERSION.SDK_INT >= 15) {
										  editIntent.putExtra("finishActivityOnSaveCompleted", true);
									  }
									  
							 		  // Marks the picker inactive while the editor is open;
							 		  // onActivityResult handles request code 48234 when it
							 		  // returns.
							 		  contactPickerIsActive = false;
									  startActivityForResult(editIntent, 48234);
							  }
							  else if (contact.isGroup == true) {
								  
								  // Groups have no phone contact, so editing opens the app's group
								  // settings screen with the group's userId instead.
								  Intent startGroupPreferencesActivity = new Intent(ContactPickerActivity.this, GroupPreferencesActivity.class);
								  
								  // pass on parameters
								  startGroupPreferencesActivity.putExtra("groupId", contact.userId);
								  
								  startActivityForResult(startGroupPreferencesActivity, 2212);
							  }
							  
						  } else if (menuId == 2375005) {
							  
							// Add contact to android contacts
							Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						    // Prefills the insert-or-edit screen with this contact's number and
						    // name; the result comes back under 48235, the same code the add menu
						    // entry uses.
						    intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.phoneNumber);
						    intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.displayName);
						    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					 		contactPickerIsActive = false;
					 		ContactPickerActivity.this.startActivityForResult(intent, 48235);
					 		
						  }
					  }
				    });
				    
					// The menu title is the contact's display name; the 0 argument is passed to
					// createMenu unchanged.
					menu.createMenu(contact.displayName, 0).show();
					
				}
				
				return true;
			}
		});

		// Add search functionality
		EditText searchTextBox = (EditText) findViewById(R.id.searchInput);
		// Restores the last search text from the static field before the listener is attached.
		searchTextBox.setText(searchText);
		searchTextBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the text from the view rather than from s, then refilters; while a rebuild
				// runs, filterContacts does nothing and the rebuild's completion applies the new
				// text.
				searchText = ((EditText) findViewById(R.id.searchInput)).getText().toString();
	        	try {
	        		filterContacts();
	        	}
	        	catch (Exception ex)
	        	{}
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Records this activity's local class name as the current activity in App each time it
		// becomes visible.
		App.setCurrentActivity(this.getLocalClassName());
		
	}

	/**
	 * Maps syncAnimMode to a drawable: 0 hides the view and drops the drawable, 1 shows the
	 * black-and-white animation, any other value shows the green one. The drawable is cast to
	 * AnimationDrawable and started, so both resources must be animation drawables.
	 */
	static void updateSyncAnimation(){
		int mode = syncAnimMode;
		int ptResId = R.drawable.sync_bw;
		if (mode != 0){
			if (mode == 1)
				ptResId = R.drawable.sync_bw;
			else ptResId = R.drawable.sync_g;
			syncAnim.setImageResource(ptResId);
			syncAnim.setVisibility(ImageView.VISIBLE);
			((AnimationDrawable)syncAnim.getDrawable()).start();
		}
		else {
			syncAnim.setImageDrawable(null); // removes the animation
			syncAnim.setVisibility(ImageView.GONE);
		}
		syncAnim.invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
    	
		// Waits 250 ms before starting the worker; the worker refreshes contacts from the phone
		// contacts, rebuilds the list (which filters when done) and always posts an animation
		// update, even when the rebuild was skipped because one was already running.
		myHandler.postDelayed(new Runnable() { public void run() {
			new Thread(
					new Runnable() {
						public void run() {

					      	// Update all available contacts from phone contacts
					    	XMPPContactsObserver.tryUpdate();

							// Create a contact list including new contacts
							createContactList(0);
							
					    	// notify on GUI-thread in any case
					    	myHandler.post(new Runnable() {
					    		public void run() {
					    			updateSyncAnimation();
					    		}
					    	});
						}
					},"ConP50+pt"
			).start();
		}}, 250 );

		// Set immediately, before the delayed refresh runs.
		contactPickerIsActive = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		
		contactPickerIsActive = false;
	}
	
// Options menu   ==>
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The inflated menu holds the add and app-user entries; the invite (1803) and sync (1802)
    	// entries are added only when direct communication is enabled, and onOptionsItemSelected
    	// handles them by these ids.
    	Log.d("ContactPickerActivity", "onCreateOptionsMenu()");		

        getMenuInflater().inflate(R.menu.contacts_menu, menu);

        // Add menu entries for invite and sync only if direct communication is allowed
    	if (App.mUseDirectCommunication == true) {
    		
    		// Entry for invite contacts
    		int numOfMenuEntries = menu.size();
    		// Icons are set by index after each add, counting from the size before the first add.
    		menu.add(Menu.NONE, 1803, Menu.NONE, getResources().getString(R.string.inviteContacts));
    		menu.getItem(numOfMenuEntries).setIcon(R.drawable.invite_contacts);
    		
    		// Entry for sync contacts
    		menu.add(Menu.NONE, 1802, 1, getResources().getString(R.string.syncContacts));
    		menu.getItem(numOfMenuEntries + 1).setIcon(R.drawable.sync);
    		
    	}
        
        return true;
    }
	
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Shows the active icon while only app users are listed and the grey one otherwise;
		// toggling calls invalidateOptionsMenu so this runs again.
		menu.findItem(R.id.contacts_appUser).setIcon(onlyShowAppUsers?R.drawable.love_icon:R.drawable.love_gray);	
		
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sync starts the contact sync, add opens the system insert screen under 48235, the app-user
	 * entry toggles the filter and refilters at once, invite opens the invite dialog; anything
	 * else goes to the superclass.
	 */
	@SuppressLint("NewApi")
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
    	Log.d("ContactPickerActivity", "onOptionsItemSelected()");		

    	switch (item.getItemId()) { 
    	
    	case 1802: { // Sync contacts
        	XMPPTransfer.writeToLogFile("ContactPickerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
    		XMPPTransfer.SyncContacts(true, false);
    		return true;
    	}
		case R.id.contacts_add: {
	    	// Add contact
	    	Intent addContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI); 
			startActivityForResult(addContact, 48235);
			return true;
		}

    	case R.id.contacts_appUser: {
			// On API levels below 11 the menu is not invalidated here, so the icon is refreshed
			// the next time the menu is prepared.
			onlyShowAppUsers = !onlyShowAppUsers;
			if (Build.VERSION.SDK_INT >= 11)
			{
				invalidateOptionsMenu();
			}
			filterContacts();
			return true;
		}
		case 1803: { // Invite contacts
			ContactPickerActivity.InviteContacts(this);			
			return true;
		}

    	default: {
    		return super.onOptionsItemSelected(item);
    	}
    	
        }
    }
// Options menu   <==	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Returns the tapped contact to the caller and closes, but only for contacts with a
		// 32-character userId that are not blocked; otherwise it shows a toast and the picker
		// stays open.
		if (l != null)
		super.onListItemClick(l, v, position, id);

		Intent result = new Intent();
		Contact info = (Contact) l.getItemAtPosition(position);
		
		// Contact must have a valid user id
		if (info.userId == null || info.userId.length() != 32)
		{
        	Toast.makeText(this, getResources().getString(R.string.chooseValidContact), Toast.LENGTH_LONG).show();		
		}
		else
		{
			// The blocked state is read again from the database here rather than trusted from the
			// Contact object.
			if (XMPPTransfer.getBoolFromContactDBbyUserid(info.userId, 10) == true) {
				
	        	Toast.makeText(this, getResources().getString(R.string.contactBlocked), Toast.LENGTH_LONG).show();		
			} else {
			
				Bundle b = new Bundle();
				// The caller gets a four-element array in this order: userId, displayName,
				// phoneNumber, email.
				b.putStringArray("contact_data", new String[] {info.userId, info.displayName, info.phoneNumber, info.email});
				result.putExtras(b);
				setResult(RESULT_OK, result);
				finish();
			}
			
		}
	}
	
	/**
	 * Results from the contact editor (48234) and the insert screens (48235) are ignored except
	 * for a restart check; every other request code goes to SharingManager first and reaches the
	 * superclass only when SharingManager returns false.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// We don't care for the result if contact is modified or added here
		if (requestCode == 48234 || requestCode == 48235)
		{
			// Restart the picker if the system contacts changed meanwhile
			if (App.mLastExternSystemContactChange >= App.mLastSystemContactFindStart)
			{
				// If the system contacts changed at or after the start of the last contact scan,
				// the task is moved to the back and this activity is started again 2 ms later with
				// CLEAR_TOP, so a fresh instance rebuilds the list.
				moveTaskToBack(true);
				new Handler().postDelayed(new Runnable() {
				    public void run() {
				        final Intent intent = new Intent(ContactPickerActivity.this, ContactPickerActivity.this.getClass());
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        ContactPickerActivity.this.startActivity(intent);
						contactPickerIsActive = true;
				    }
				}, 2 );
			}
		}
		else if (shareMan.onActivityResult(requestCode, resultCode, data) == false)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	/**
	 * Chooses the template, the added extras and the length rules in GetInviteText, and which
	 * sender InviteContacts2 uses.
	 */
	enum InviteMode {
		SMS,
		EMAIL,
		TWITTER};	
		
	/**
	 * Builds the invite message for a channel. It picks one of three templates by which
	 * package-name fragment the running package contains (empty text if none matches), undoes the
	 * &amp; escaping, trims it, appends a link, and for email and SMS appends the inviter's phone
	 * number and name. The number comes from preferences, then the line-1 number, then the device
	 * owner's profile; the name comes from MyXmppName, falling back to MyName.
	 */
	@SuppressLint("NewApi")
	public static String GetInviteText(InviteMode inviteMode)
	{
        String invitesText = "";
        
        // Determine if it is Boter or Love-Notes
        String packageName = App.getContext().getPackageName();
        boolean IsBoterNotes = packageName.contains("com.misatix.android.bothermenotes");
        boolean IsLovNotes = packageName.contains("com.misatix.android.lovenotes");
        boolean IsSelfie  = packageName.contains("com.misatix.android.selfiecheckr");
        
        // Add full phone number or only some of the phone number
        String myPhonenumberText = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
        if (myPhonenumberText.equals(""))
        {
	        myPhonenumberText = App.XMPPGlobals.getLine1Number();
	        
	        if (myPhonenumberText.equals("")) {
	            String phonenumberMeProfile = XMPPPhonenumber.ReadPhonenumberFromMeProfile();
	            if (phonenumberMeProfile != null && phonenumberMeProfile.length() > 0) {
	            	myPhonenumberText = phonenumberMeProfile;
	            }
	        }
        }
        // Get user name or XMPP user name
        String invitersName = XMPPTransfer.getSharedPreferencesString("MyXmppName");
        if (invitersName.equals("")) {
        	invitersName = XMPPTransfer.getSharedPreferencesString("MyName");
        }
        // Outside email the number is capped at 20 characters: a 24-character number becomes its
        // first 17 characters plus "...", 20 characters in total.
        if (inviteMode != InviteMode.EMAIL && myPhonenumberText.length() > 20)
        	myPhonenumberText = myPhonenumberText.substring(0, 17) + "...";
        
        // Add invite text
        if (inviteMode == InviteMode.EMAIL)
        {
	    	if (IsLovNotes) {
	    		invitesText = TemplateManager.getDynamicString("inviteTextEmailLov", R.string.inviteTextEmailLov);
	    	} else if (IsBoterNotes) {
	    		invitesText = TemplateManager.getDynamicString("inviteTextEmailBoter", R.string.inviteTextEmailBoter);
	    	} else if (IsSelfie){
	    		invitesText = TemplateManager.getDynamicString("inviteTextEmailSelf", R.string.inviteTextEmailSelf);
	    	}
            // Undoes the HTML escaping from the stored template. Email text is later passed
            // through Html.fromHtml, where the newlines added here are turned into line breaks.
            invitesText = invitesText.replace("&amp;", "&");
            invitesText = invitesText.replace("'", "'");
            invitesText = invitesText.trim();
        	// Email uses blank-line separators because InviteContact turns newlines into <br>
        	// before converting the text with Html.fromHtml.
        	invitesText += "\n\n";
            invitesText += "https://invite.example/app";

            // Add invitersText
            String addMeOnText = App.getContext().getResources().getString(R.string.addMeOn);
            // The "add me on" line is added only when both the resource string and the phone
            // number are non-empty; the name line is independent of it.
            if (addMeOnText.length() > 0 && myPhonenumberText.length() > 0) {
            	invitesText += "\n\n";
            	invitesText += addMeOnText + " " + myPhonenumberText + ".";
            	invitesText += "\n";
            }
            		
            // Add name
            if (invitersName.length() > 0) {
            	invitesText += "\n" + invitersName + ".";
            }

		} else if (inviteMode == InviteMode.SMS) {
	    	if (IsLovNotes) {
	    		invitesText = TemplateManager.getDynamicString("inviteTextSMSLov", R.string.inviteTextSMSLov);
	    	} else if (IsBoterNotes) {
	    		invitesText = TemplateManager.getDynamicString("inviteTextSMSBoter", R.string.inviteTextSMSBoter);
	    	} else if (IsSelfie){
	    		invitesText = TemplateManager.getDynamicString("inviteTextSMSSelf", R.string.inviteTextSMSSelf);
	    	}
            invitesText = invitesText.replace("&amp;", "&");
            invitesText = invitesText.replace("'", "'");
            invitesText = invitesText.trim();
        	invitesText += " ";
            invitesText += "http://goo.gl/rNJlxn";

            // Limit to 160 GSM7 characters, or to 70 characters if the invite text contains Unicode characters
    		int maxLen = 160;
    		// Counts characters that take two slots in an SMS, as listed in the first string, and
    		// switches to the 70-character limit as soon as a character appears in neither string.
    		// Only the template and link are scanned; the number and name appended afterwards are
    		// not.
    		int numOfGSM7exCharacters = 0;
    		for (int numChar=0; numChar < invitesText.length(); numChar++) {
    			if ("{}\\~[]|^€".indexOf(invitesText.charAt(numChar)) >= 0) {
    				numOfGSM7exCharacters++;
    			} else
    			if ("@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà".indexOf(invitesText.charAt(numChar)) >= 0) {
    				; // ok
    			} else { // Unicode char found
            		// Clearing the extension count here means the limit becomes exactly 70 in this
            		// mode.
            		maxLen = 70; // Change to UnicodeMessage
            		numOfGSM7exCharacters = 0;
            		break; // cancel for loop
    			}
    		}
			
            // Add invitersText
            String addMeOnText = App.getContext().getResources().getString(R.string.addMeOn);
            if (addMeOnText.length() > 0 && myPhonenumberText.length() > 0) {
            	invitesText += " " + addMeOnText + " " + myPhonenumberText;
            }
            		
            // Add name
            if (invitersName.length() > 0) {
            	invitesText += " " + invitersName;
            }
            
    		// Take into account extension characters needing 2 characters...
    		int limit = maxLen - numOfGSM7exCharacters;
    		if (invitesText.length() > limit) invitesText = invitesText.substring(0, limit);
            

        }
        else if (inviteMode == InviteMode.TWITTER)
        {
	    	if (IsLovNotes) {
	    		invitesText = TemplateManager.getDynamicString("inviteTextTwitterLov", R.string.inviteTextTwitterLov);
	    	} else if (IsBoterNotes) {
	    		invitesText = TemplateManager.getDynamicString("inviteTextTwitterBoter", R.string.inviteTextTwitterBoter);
	    	} else if (IsSelfie){
	    		invitesText = TemplateManager.getDynamicString("inviteTextTwitterSelf", R.string.inviteTextTwitterSelf);
	    	}
            
            invitesText = invitesText.replace("&amp;", "&");
            invitesText = invitesText.replace("'", "'");
            invitesText = invitesText.trim();        	
            // The template alone is cut to 116 characters before the space and link are added, so
            // the link is never cut off.
            if (invitesText.length() > 116) invitesText = invitesText.substring(0, 116);
        	invitesText += " ";
            invitesText += "http://goo.gl/rNJlxn";
            
        }
        
        return invitesText;
	}
	
	/**
	 * Returns normalized numbers for raw contacts of one messaging account type. For each such raw
	 * contact it reads Data rows with that app's profile MIME type and normalizes the value in
	 * column index 2 of the projection, which is DATA3. On API 23 and above, without the external
	 * storage write permission, it returns an empty list without querying.
	 */
	@SuppressLint("NewApi")
	public static List<String> getWhatsAppNumbers() {
        List<String> whatsappContacts = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23)
        {
	        if (App.getContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
	                != PackageManager.PERMISSION_GRANTED) {
	            // Just return an empty list of numbers
	            return whatsappContacts;
	        }
        }
        // The raw contact ids found here are each used as the filter of a second query, so the
        // work grows with the number of such accounts.
        Cursor cursor = App.getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID, }, ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?", new String[]{"com.whatsapp"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String whatsappContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));

                Cursor whatsAppContactCursor = App.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,}, ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? ", new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", whatsappContactId}, null);
                if (whatsAppContactCursor != null) {
                    while (whatsAppContactCursor.moveToNext()) {
                        String id = whatsAppContactCursor.getString(2);
                        whatsappContacts.add(XMPPTransfer.NormalizePhonenumber(id));
                    }
                    whatsAppContactCursor.close();
                }
            }
            cursor.close();
        }

        return whatsappContacts;
	}
	
	/**
	 * Opens a chooser to invite one person. If no registered contact exists yet, the full invite
	 * dialog opens instead. Otherwise it needs either a phone number longer than 5 characters
	 * starting with 0 or +, or an email of at least 7 characters; example: "+12345" qualifies,
	 * "12345678" without an email does not and shows a toast.
	 */
	public static void InviteContact(Context context, String name, String phonenumber, String email)
	{
		// If no contact from this app is in the database display the invite menu
		if (XMPPTransfer.getNumberOfRegisteredContacts() == 0)
		{
			InviteContacts(context);
			return;
		}
	
		
    	// Check if phone number or email address is valid
    	if (((phonenumber == null || phonenumber.length() <= 5 || (phonenumber.startsWith("0") == false && phonenumber.startsWith("+") == false))) &&
    		(email == null || email.length() < 7))
    	{
        	XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
    	}
    	else
    	{
    		
    		// Decides whether the messaging-app target is offered: it is added only when this
    		// number matches one of that app's known numbers.
    		List<String> whatsappNumbers = getWhatsAppNumbers();
    		boolean isWhatsappNum = false;
    		for (int i = 0; i < whatsappNumbers.size(); i++)
    		{
    			if (XMPPTransfer.PhonenumbersMatch(whatsappNumbers.get(i), phonenumber) == true) {
    				isWhatsappNum = true;
    				break;
    			}
    		}
            
    		
        	final String subject = App.getContext().getResources().getString(R.string.inviteSubject);
        	
            PackageManager pm = context.getPackageManager();
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            // Start installed activities for email and sms
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            Intent addIntent = null; // The first activity is started with this intent
            // Each installed ACTION_SEND handler whose package name contains one of the listed
            // fragments is checked in order; email, messaging and SMS targets also need an email
            // or number, while the two share targets need neither.
            List<ResolveInfo> sendableActivities = pm.queryIntentActivities(sendIntent, 0);
            for (int i = 0;i < sendableActivities.size();i++) {
            	ResolveInfo ai = sendableActivities.get(i);
            	String activityName = ai.activityInfo.packageName;
            	
	            // Check for email, sms and sharing apps
	        	if (activityName.contains("android.email")  || activityName.contains("blur.email") ||
	        		activityName.contains("android.gm") || activityName.contains("twitter") || activityName.contains("tweet") || activityName.contains("facebook") ||
	        		activityName.contains("mms")  || activityName.contains("sonyericsson.conversations") ||
	        		activityName.contains("whatsapp")) {
	    			Intent intent = null; 
	    			
	    			// Email
	        		if ((email != null && email.length() > 0) &&
	        			(activityName.contains("android.email") ||
	        			activityName.contains("blur.email") ||
	        			activityName.contains("android.gm")))
	        		{
	            		intent = new Intent();
	            		intent.setComponent(new ComponentName(activityName, ai.activityInfo.name));
	
	            		String customizedInvitesText = GetInviteText(InviteMode.EMAIL);
	            		
	            		intent.setAction(Intent.ACTION_SEND);
	            		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
	            		// The email text goes through Html.fromHtml, which undoes the &amp;
	            		// replacement; newlines are turned into <br> first so they are kept.
	            		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(customizedInvitesText.replace("\n", "<br>")));
	            		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	            		intent.setType("message/rfc822");
	        		}
	        		else if (activityName.contains("twitter") || activityName.contains("tweet")) // Sharing for Twitter
	        		{
	        			
	        			// Specific invitation text for Twitter
	        			String customizedInvitesText = GetInviteText(InviteMode.TWITTER);
	        			
	            		intent = new Intent();
	            		intent.setComponent(new ComponentName(activityName, ai.activityInfo.name));

	            		intent.setAction(Intent.ACTION_SEND);
	            		intent.putExtra(Intent.EXTRA_TEXT, customizedInvitesText);
	            		intent.setType("text/plain");
	        		}
	        		else if (activityName.contains("facebook")) // Sharing for Facebook
	        		{
	            		// The Facebook share intent carries no text extra, so that target opens
	            		// without a prefilled message.
	            		intent = new Intent();
	            		intent.setComponent(new ComponentName(activityName, ai.activityInfo.name));

	            		intent.setAction(Intent.ACTION_SEND);
	            		intent.setType("text/plain");
	        		}
	        		else if ((phonenumber != null && phonenumber.length() > 0) &&
	        				  isWhatsappNum == true &&
	        				 (activityName.contains("whatsapp"))) // Is this number a WhatsApp number?
	        		{
	        			// Email invitation text for WhatsApp
	        			String customizedInvitesText = GetInviteText(InviteMode.EMAIL);
	        			
	            		intent = new Intent();
	            		intent.setComponent(new ComponentName(activityName, ai.activityInfo.name));

	            		intent.setAction(Intent.ACTION_SEND);
	            		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, new String[]{phonenumber});
	            		intent.putExtra(Intent.EXTRA_TEXT, customizedInvitesText);
	            		intent.setType("text/plain");
	        		}
	        		else if ((phonenumber != null && phonenumber.length() > 0) &&
	        				 (activityName.contains("mms")  || activityName.contains("sonyericsson.conversations"))) // Sms
	        		{
	            		intent = new Intent();
	            		intent.setComponent(new ComponentName(activityName, ai.activityInfo.name));
	
	        			// Specific invitation text for sms
	        			String customizedInvitesText = GetInviteText(InviteMode.SMS);
	        			
	            		// SMS uses ACTION_SENDTO with an smsto: URI so the number becomes the
	            		// recipient and the text goes in sms_body.
	            		intent.setAction(Intent.ACTION_SENDTO);
	            		intent.putExtra("sms_body", customizedInvitesText);
	            		intent.setData(Uri.parse("smsto:" + phonenumber));
	        		}
	        		
	        		if (intent != null) {
	        			// Add to chooser intent list
	            		if (addIntent == null) {
	            			addIntent = intent;
	            		} else {
	            			intentList.add(new LabeledIntent(intent, activityName, ai.loadLabel(pm), ai.icon));
	            		}
	        		}
	        	}
            }

            if (addIntent != null) {
            	int intentListSize = intentList.size();
            	Intent chooserIntent = Intent.createChooser(addIntent,
            			App.getContext().getResources().getString(R.string.selectInviteApp));
            	

            	if (intentListSize > 0) {
            		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentListSize]));
            	}
            	
            	Tracker ga_tracker = App.getTracker(App.TrackerName.GLOBAL_TRACKER);;
				ga_tracker.setScreenName("NoteManager");
				// The event label counts every target offered: with three targets found,
				// intentListSize is 2 and the label is "C3".
				ga_tracker.send(new HitBuilders.EventBuilder().setAction("inviteContact").setCategory( "myEventCategory").setLabel("C" + (1 + intentListSize)).build());
			    // Start the chooser
	
			    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            // NEW_TASK is added because the context passed in may not be an activity.
	            context.startActivity(chooserIntent);
            
            }
    	}
	}
	
	public static void SendEmailInvites(List<EmailContact> emailContacts, Context context)
	{
		final String subject = App.getContext().getResources().getString(R.string.inviteSubject);
		final String customizedInvitesText = GetInviteText(InviteMode.EMAIL);

		// Create invites for all email contacts
		String emailTo = "";
		for (int i=0; i < emailContacts.size(); i++)
		{
			if (i > 0) {
				emailTo += ";";
			}
			emailTo += emailContacts.get(i).email;
		}
		Intent email_intent=new Intent(Intent.ACTION_SENDTO);
		email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		email_intent.putExtra(Intent.EXTRA_TEXT, customizedInvitesText);
		email_intent.setData(Uri.parse("mailto:" + emailTo));
	    if (App.getContext().getPackageManager().queryIntentActivities(email_intent, 0).size() > 0) {
	    	try {
	    		context.startActivity(email_intent);
	    	} catch (ActivityNotFoundException ex)
	    	{
	    		Log.d("ContactPickerActivity", "SendEmailInvites: " + ex);
	    		// Ignore if the activity is not found
	    	}
		}
	}
	
	/**
	 * Sends one SMS to every given number using the SMS template. Numbers are joined with "; ", or
	 * with ", " when the manufacturer string equals samsung ignoring case: two numbers give
	 * "smsto:0171; 0172". An empty list gives "smsto:" with no recipient.
	 */
	public static void SendPhoneInvites(List<PhoneContact> phoneContacts, Context context)
	{
		final String customizedInvitesText = GetInviteText(InviteMode.SMS);

		// Create invites for all phone contacts
		String smsTo = "";
		String separator = ";";
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			separator = ",";
		}
		for (int i=0; i < phoneContacts.size(); i++)
		{
			if (i > 0)
				smsTo += separator + " ";
			smsTo += phoneContacts.get(i).phonenumber;
		}
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.putExtra("sms_body", customizedInvitesText);
		smsIntent.setData(Uri.parse("smsto:" + smsTo));
		if (App.getContext().getPackageManager().queryIntentActivities(smsIntent, 0).size() > 0) {
			try {
				context.startActivity(smsIntent);
			} catch (ActivityNotFoundException ex)
			{
				Log.d("ContactPickerActivity", "SendPhoneInvites: " + ex);
				// Ignore if the activity is not found
			}
		}
	}
	
    /**
     * Filled by getPhoneContacts and read later by InviteContacts2 and its dialog; the OK button
     * clears it and Cancel sets it to null, so it must be reloaded before the dialog is shown
     * again.
     */
    static List<PhoneContact> phoneContacts;
	/**
	 * Name and number shown in the SMS invite checklist, ordered by name with String.compareTo,
	 * which is case-sensitive.
	 */
	public static class PhoneContact implements Comparable<PhoneContact> {
		String name;
		String phonenumber;
		public PhoneContact(String name, String phonenumber)
		{
			this.name = name;
			this.phonenumber = phonenumber;
		}
		public int compareTo(PhoneContact pc)
		{
			return this.name.compareTo(pc.name);
		}
	}
	
    /**
     * Filled by getEmailContacts and read by InviteContacts2 under the same lifecycle as
     * phoneContacts.
     */
    static List<EmailContact> emailContacts;
	/**
	 * Name and address shown in the email invite checklist, ordered by name with case-sensitive
	 * String.compareTo.
	 */
	public static class EmailContact implements Comparable<EmailContact> {
		String name;
		String email;
		public EmailContact(String name, String email)
		{
			this.name = name;
			this.email = email;
		}
		public int compareTo(EmailContact ec)
		{
			return this.name.compareTo(ec.name);
		}
	}
	
	/**
	 * Rebuilds phoneContacts from the phone contact rows, keeping only numbers not already linked
	 * to a database contact (looked up with index 6). Without the contacts read permission on API
	 * 23 and above, the list stays empty but is still sorted.
	 */
	@SuppressLint("NewApi")
	static void getPhoneContacts()
	{
		phoneContacts = new ArrayList<PhoneContact>();
		Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Phone.NUMBER,
		    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
		    ContactsContract.CommonDataKinds.Phone.TYPE,
		    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID};
		if (Build.VERSION.SDK_INT >= 23  && 
		App.getContext().checkSelfPermission("android.permission.READ_CONTACTS")
		!= PackageManager.PERMISSION_GRANTED) {
		   	// just don't load the phone contacts
		}
		else {
	        Cursor contacts = App.getContext().getContentResolver().query(contactUri, projection, null, null, 
	        		ContactsContract.CommonDataKinds.Email.DATA + " COLLATE LOCALIZED ASC");
			if (contacts != null)
	        {
		        HashSet<String> phonenumbersUsed = new HashSet<String>();
		    	while (contacts.moveToNext()) {
		    		String phone = contacts.getString(0);
		    		// Columns are read by position in the projection: 0 number, 2 type, 3 display
		    		// name; column 1 is fetched but not read.
		    		int phoneType = contacts.getInt(2);
		    		String displayName = contacts.getString(3);
		    		
		    		// Check phonenumber against existing contacts
		    		String existingUserId = XMPPTransfer.getStringFromContactDBbyPhonenumber(phone, 6);
		    		String normalizedPhone = XMPPTransfer.NormalizePhonenumber(phone);
		    		// Besides being unlinked, a number must be of type 2 (mobile), contain no '#',
		    		// be longer than 5 characters, start with 0 or +, have a display name, and not
		    		// share a normalized form with one already taken. The first row wins, so "+49
		    		// 171 1" and "+491711" can yield only one entry if they normalize alike.
		    		if (existingUserId == null || existingUserId.equals("")) {
			    		// Only mobile numbers (type 2)
			    		if (phoneType == 2 &&
			    			(phone != null && phone.equals("") == false) &&
			    			phone.contains("#") == false &&
			    			phone.length() > 5 &&
			    			(phone.startsWith("0") || phone.startsWith("+")) &&
			    			(displayName != null && displayName.equals("") == false) &&
			    			phonenumbersUsed.contains(normalizedPhone) == false) {
			    			
			    			PhoneContact pc = new PhoneContact(displayName, phone);
			    			phoneContacts.add(pc);
			    			
			    			phonenumbersUsed.add(normalizedPhone);
			    		}
		    		}
		    	}
		    	contacts.close();
	        }
		}
        
		// Do sorting
		Collections.sort(phoneContacts);
	}
	
	/**
	 * Rebuilds emailContacts from the email rows, keeping each exact address once and only when
	 * the first phone number of the same raw contact is not already linked to a database contact.
	 */
	@SuppressLint("NewApi")
	static void getEmailContacts() 
	{
		emailContacts = new ArrayList<EmailContact>();
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String[] projection = new String[] {ContactsContract.CommonDataKinds.Email.DATA, 
        		ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        		ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID};
        
		if (Build.VERSION.SDK_INT >= 23  && 
		App.getContext().checkSelfPermission("android.permission.READ_CONTACTS")
		!= PackageManager.PERMISSION_GRANTED) {
		   	// just don't load the email contacts
		}
		else {
	        Cursor cursorEmail = App.getContext().getContentResolver().query(uri, projection, null, null, 
	        		ContactsContract.CommonDataKinds.Email.DATA + " COLLATE LOCALIZED ASC");
			if (cursorEmail != null)
	        {
		        HashSet<String> emailsUsed = new HashSet<String>();
		    	while (cursorEmail.moveToNext()) {
		    		String email = cursorEmail.getString(0);
		    		// Duplicates are detected on the address exactly as stored, so addresses that
		    		// differ only in case are kept separately.
		    		if (emailsUsed.contains(email) == false) {
		    			emailsUsed.add(email);
		    			
		    			String phone = null;
		    			
		    			// Try to read the phonenumber related to this email address
		    			int rawContactId = cursorEmail.getInt(2);
		    			// With raw contact id 0 both the phone and the name lookups are skipped,
		    			// so the name stays empty and the address is never added.
		    			if (rawContactId != 0) {
			    	        Cursor cphs = App.getContext().getContentResolver().query(
			    	        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
			    	        		new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
			    	        		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?",
			    	        		new String[]{String.valueOf(rawContactId)}, null);
			    	        if (cphs!=null)
			    	        {
				    	        // Only the first phone row of the raw contact is used for the
				    	        // linked-contact check; phone stays null when there is none.
				    	        if (cphs.moveToNext()) {
				    	        	phone = cphs.getString(0);
				    	        }
				    	        cphs.close();
			    	        }
		    			}
		
		    			// Check phonenumber against existing contacts
			    		String existingUserId = XMPPTransfer.getStringFromContactDBbyPhonenumber(phone, 6);
			    		if (existingUserId == null || existingUserId.equals("")) {
			    			String fullname = "";
		    		    	Cursor curs = null;
			    			
			    			// Read name from this email
			    			if (rawContactId != 0) {
			    		        String[] fromColumns = new String[] {ContactsContract.Data.DISPLAY_NAME};
			    		        curs = App.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
			    		        		fromColumns, 
			    		        		ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + "=?",
			    		        		new String[]{String.valueOf(rawContactId)}, null);
			    		        if (curs!=null)
					    	        {
			    		        	if (curs.moveToNext()) {
			    		        		fullname = curs.getString(0);
			    		        	}     	
					    	        curs.close();
			    		        }
			    				
			    	        }
			    			
			    			// Add email contact if it has an address and a name
			    	        if (email != null && email.equals("") == false && fullname.equals("") == false) {
			    	        	EmailContact ec = new EmailContact(fullname, email);
			    	        	emailContacts.add(ec);
			    	        }
		    			}
		    		}
		    	}
		    	cursorEmail.close();
	        }
		}
        
        // Do sorting
		Collections.sort(emailContacts);
	}
	
	
	/**
	 * Holds the channel chosen in the first invite dialog; InviteContacts sets a default and the
	 * dialog's radio buttons change it before OK passes it on.
	 */
	static InviteMode icInviteMode = InviteMode.SMS;

	
	/**
	 * Offers SMS, Email and Twitter as single-choice options. Each appears only if a probe intent
	 * resolves to some activity, and SMS and Email also need candidates, which this method loads
	 * into phoneContacts and emailContacts first. Returns false without a dialog when no option
	 * qualifies, otherwise true.
	 */
	public static boolean InviteContacts(final Context context)
	{
		// Create a dialog with the possibilities sms, email or twitter
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
        builder.setTitle(App.getContext().getResources().getString(R.string.inviteSMSorEmailorTwitter));
        
        final ArrayList<String> allItems = new ArrayList<String>();
        
        // Check for SMS contacts
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.putExtra("sms_body", "test");
        // The probe number and address only serve to test whether any app handles these intents;
        // nothing is sent with them.
        smsIntent.setData(Uri.parse("smsto: 1234567890"));
        List<ResolveInfo> smsActivities = App.getContext().getPackageManager().queryIntentActivities(smsIntent, 0);
        getPhoneContacts();
        if (smsActivities.size() > 0 && phoneContacts.size() > 0) {
            allItems.add("SMS");
        }

        // Check for email contacts
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "test");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "test");
        emailIntent.setData(Uri.parse("mailto: test@test.com"));
        List<ResolveInfo> emailActivities = App.getContext().getPackageManager().queryIntentActivities(emailIntent, 0);
        getEmailContacts();
        if (emailActivities.size() > 0 && emailContacts.size() > 0) {
            allItems.add("Email");
        }

        // Check for twitter
        Intent twitterIntent = new Intent(context, ShareAppActivity.class);
        twitterIntent.putExtra("EXTRA_FOR_TWITTER", true); // Twitter
        twitterIntent.putExtra("EXTRA_FOR_TWITTER_INVITE", true); // Twitter invite
        List<ResolveInfo> twitterActivities = App.getContext().getPackageManager().queryIntentActivities(twitterIntent, 0);
        if (twitterActivities.size() > 0) {
            allItems.add("Twitter");
        }
    	
        // If nothing to share return
        if (allItems.size() == 0)
        	return false;
        
        // Set default
        String sS = allItems.get(0);
        // The default mode follows the first option because setSingleChoiceItems below pre-selects
        // index 0; without this, OK without touching the list would use the mode left from an
        // earlier call.
        if (sS.equals("SMS"))
        	icInviteMode = InviteMode.SMS;
        else if (sS.equals("Email"))
        	icInviteMode = InviteMode.EMAIL;
        else if (sS.equals("Twitter"))
        	icInviteMode = InviteMode.TWITTER;
        
        
        builder.setSingleChoiceItems(allItems.toArray(new String[allItems.size()]), 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
            	String tag = allItems.get(which);
               	
            	if (tag.equals("SMS"))
            		icInviteMode = InviteMode.SMS;
            	else if (tag.equals("Email"))
            		icInviteMode = InviteMode.EMAIL;
            	else if (tag.equals("Twitter"))
            		icInviteMode = InviteMode.TWITTER;
            }
        });

        builder.setPositiveButton(App.getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()   
        { 
        	@Override
			public void onClick(DialogInterface dialog, int which)  
        	{ 
        		// Relies on phoneContacts and emailContacts loaded above, so InviteContacts2 needs
        		// this method or the two loaders to run first.
        		InviteContacts2(context, icInviteMode);
        	} 
        });
        
        builder.setNegativeButton(App.getContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()   
        { 
        	@Override
			public void onClick(DialogInterface dialog, int which)  
        	{ 
        	} 
        });
        
        try
        {
        	AlertDialog dialog = builder.create();
        	dialog.show();
        }
        catch (Exception exDialog)
        {}
        
        return true;
	}
	
	
	/**
	 * Twitter sets the share destination and opens the share activity for result 1907, which needs
	 * context to be an Activity. For SMS or email with no candidates it opens the composer with no
	 * recipient. Otherwise it shows a checklist whose row 0 checks or unchecks all and whose row n
	 * is candidate n - 1, and sends to the checked rows on OK.
	 */
	public static void InviteContacts2(Context context, final InviteMode inviteMode)
	{
		
		if (inviteMode == ContactPickerActivity.InviteMode.TWITTER)
		{            
    		// Set destination to twitter
            SharingManager.shareDestination = SharingManager.Destination.Twitter;
            // Invite via twitter
            Intent twitterIntent = new Intent(context, ShareAppActivity.class);
            twitterIntent.putExtra("EXTRA_FOR_TWITTER", true); // Twitter
            twitterIntent.putExtra("EXTRA_FOR_TWITTER_INVITE", true); // Twitter invite
            List<ResolveInfo> twitterActivities = App.getContext().getPackageManager().queryIntentActivities(twitterIntent, 0);
            if (twitterActivities != null && twitterActivities.size() > 0)
            {
            	((Activity)context).startActivityForResult(
            			twitterIntent, 1907);
            }
            return;
		}
		
		
		// Check for no phonenumbers
		if (inviteMode == InviteMode.SMS && phoneContacts.size() == 0)
		{
			SendPhoneInvites(new ArrayList<PhoneContact>(), context);
			return;
		}

		// Check for no email contacts
		if (inviteMode == InviteMode.EMAIL && emailContacts.size() == 0)
		{
			SendEmailInvites(new ArrayList<EmailContact>(), context);
			return;
		}
		
        // Create an dialog with phone numbers or email addresses that can be checked
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
        builder.setTitle(App.getContext().getResources().getString(R.string.inviteContacts));
        
        // Holds checked row positions, not candidate indexes; OK subtracts 1 to map each row back
        // to a candidate.
        final ArrayList<Integer> seletedItems = new ArrayList<Integer>();  // Where we track the selected items
        final ArrayList<String> allNames = new ArrayList<String>();

        // Add option to check or uncheck all
        allNames.add(App.getContext().getResources().getString(R.string.checkUncheckAll));
        
        // Read all phonenumbers
		if (inviteMode == InviteMode.SMS)
		{
            for (int i = 0; i < phoneContacts.size(); i++) {
                allNames.add(phoneContacts.get(i).name + " (" + phoneContacts.get(i).phonenumber + ")");
            }
		}
		// Read all email addresses
		else if (inviteMode == InviteMode.EMAIL)
		{
        	for (int i = 0; i < emailContacts.size(); i++) {
        		allNames.add(emailContacts.get(i).name + " <" + emailContacts.get(i).email + ">");
        	}
		}
        
        builder.setMultiChoiceItems(allNames.toArray(new String[allNames.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
           // indexSelected contains the index of item (of which checkbox checked)
           @Override
           public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) 
           {
               // Keeps row 0 and the list in step. Example with three candidates (4 rows):
               // checking rows 1, 2 and 3 one by one makes seletedItems size 3, and 3 + 1 == 4
               // checks row 0; unchecking row 2 then removes it and unchecks row 0.
               ListView lw = ((AlertDialog)dialog).getListView();
               if (isChecked)
                   if (indexSelected == 0)
                   {
                       // Checking row 0 clears and re-adds every row, so repeated select-all
                       // clicks do not duplicate entries.
                       seletedItems.clear();
                       for (int i = 1; i < allNames.size(); i++)
                       {
                           lw.setItemChecked(i, true);
                           seletedItems.add(i);
                       }
                   }
                   else
                   {
                   	seletedItems.add(indexSelected);
                   	
                   	// Check all button
                   	if (seletedItems.size() + 1 == lw.getCount())
                   	{
                   		lw.setItemChecked(0, true);
                   	}
                   }
               else if (indexSelected == 0)
               {
                   seletedItems.clear();
                   for (int i = 1; i < allNames.size(); i++)
                   {
                       lw.setItemChecked(i, false);
                   }
               }
               else if (seletedItems.contains(indexSelected))
               {
               	// Else, if the item is in the array, remove it
               	seletedItems.remove(Integer.valueOf(indexSelected));
               	lw.setItemChecked(0, false);
               }
           }
        });

        builder.setPositiveButton(App.getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()   
        { 
        	@Override
			public void onClick(DialogInterface dialog, int which)  
        	{ 
        		List<PhoneContact> phoneInvites = new ArrayList<PhoneContact>();
        		List<EmailContact> emailInvites = new ArrayList<EmailContact>();
        		
        		// Find the selected contacts
        		for (int i = 0; i < seletedItems.size(); i++)
        		{
        			// Maps rows back by position; row 0 is select-all, so row n is contact n - 1.
        			if (inviteMode == InviteMode.SMS)
        				phoneInvites.add(phoneContacts.get(seletedItems.get(i) - 1));
        			else if (inviteMode == InviteMode.EMAIL)
        				emailInvites.add(emailContacts.get(seletedItems.get(i) - 1));
        		}
				Tracker ga_tracker = App.getTracker(App.TrackerName.GLOBAL_TRACKER);;
				ga_tracker.setScreenName("NoteManager");
				ga_tracker.send(new HitBuilders.EventBuilder().setAction("inviteContacts").setCategory("myEventCategory").setLabel("S" + phoneInvites + ",E" + emailInvites).build());

        		// Create invites for all contacts
        		if (phoneInvites.size() > 0)
        			SendPhoneInvites(phoneInvites, context);
        		
        		if (emailInvites.size() > 0)
        			SendEmailInvites(emailInvites, context);
        		
        		// Destroy the list to save storage
        		phoneContacts.clear();
        		emailContacts.clear();
        	} 
	    });
        
        builder.setNegativeButton(App.getContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()   
	    { 
	    	@Override
			public void onClick(DialogInterface dialog, int which)  
	    	{ 
	    		// Destroy the list to save storage
	    		phoneContacts = null;
	    		emailContacts = null;
	    	} 
	    });
	    
	    // Create dialog and display
	    AlertDialog alertDialog = builder.create();
	    alertDialog.show();
	    
	    // Check all contacts if number of contacts is low enough
	    ListView lw = alertDialog.getListView();
	    // Example: 19 candidates give 20 rows, so all are checked by default; 20 candidates give
	    // 21 rows and start unchecked. The rows are checked after show() and added to seletedItems
	    // in the same loop.
	    if (allNames.size() <= 20) {
	        lw.setItemChecked(0, true);
	        for (int i = 1; i < allNames.size(); i++)
	        {
	            seletedItems.add(i);	
	            lw.setItemChecked(i, true);
	        }
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Continues setup for the request code used in onCreate as soon as the permission dialog
		// is answered; grantResults is not read here.
		if (requestCode == 48236) {
			continueOnCreate();
		}
	}

}
