/*
 * Lists the locally stored notes in a cursor-backed list whose rows expand into a button bar, and
 * routes row buttons, context menus, the options menu and the chat drawer to the editor, picker or
 * sharing screen each needs. Results return through onActivityResult, keyed by the request codes
 * passed to startActivityForResult, and permission grants re-enter the same handlers through
 * onRequestPermissionsResult. AsyncTasks copy notes between the internal and SD-card stores and
 * set the wallpaper, while two receivers registered in onResume and unregistered in onPause follow
 * connectivity and Bluetooth changes. Static fields keep the open row, pinned ids, pending toast
 * text and the shared Handler, and ConnectThread streams a note over Bluetooth.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.misatix.android.lovenotes.DataAdapter.LoveNoteInfo;
import com.misatix.android.lovenotes.XMPPTransfer.XMPPContact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class NoteManagerActivity extends ListActivity {
	/**
	 * Cursor currently handed to the list adapter; fillData replaces it on every reload and
	 * onPause closes it, so it is null while the screen is paused.
	 */
	private Cursor mNotesCursor = null;

	/**
	 * These three flags record what other apps answered to a preference request: case 3127 of
	 * onActivityResult sets the flag named by the reply's REQUESTED_FILE extra when the reply
	 * stream yields at least one byte. Every caller that starts a new request round resets all
	 * three first.
	 */
	private boolean mEnabledByOther = false;
	private boolean mStartedByOther = false;
	private boolean mExportedByOther = false;
	/**
	 * True only when the request round was started from the drawer's activate entry. When the last
	 * reply arrives it decides between enabling direct communication for the user and merely
	 * recomputing App.mUseDirectCommunication.
	 */
	private boolean mSharedPrefsUserTriggered = false;
	/**
	 * Set just before a request round; mNetworkStateReceiver then drops the next connectivity
	 * broadcast and clears the flag, and it is also cleared straight away when no request was
	 * sent.
	 */
	private boolean mIgnoreStickyNetworkChangeBroadcasts = false;
	/**
	 * Number of preference replies still outstanding; case 3127 decrements it once per reply and
	 * acts when it reaches zero. Rounds that send two requests set it to twice the count returned
	 * by the first call, covering the second request sent right after it.
	 */
	private int mOpenRequests = 0;
	
	/**
	 * Note that the next camera shot or gallery pick is attached to; -1 means a new note. It is
	 * handed to CropImageActivity as EXTRA_ID and reset to -1 once used or when the shot is
	 * cancelled.
	 */
	private static long idOfNoteToAddImageTo = -1;		

	/**
	 * Time of the last automatic button-bar scroll; animateButtonRow does nothing until 8000 ms
	 * have passed since then.
	 */
	static long	lastScrollTime;
	/**
	 * Id of the row whose button bar is open. -1 means none chosen yet, so newView adopts the
	 * first row it builds; -2, set when the user closes a bar, matches no note id and so blocks
	 * that adoption.
	 */
	private static long openSubrowId = -1;
	/**
	 * View showing the open bar; cleared in fillData because the adapter rebinds views and the old
	 * reference may then show another note.
	 */
	private static View openSubrowView;
	/**
	 * Id of the newest note as returned by getLastLoveNote in fillData; onOpenSubRow leaves the
	 * move-to-top icon empty on that row.
	 */
	private static long topNoteId = -1;
	
	private SharingManager shareMan;
	/**
	 * 32-character userid picked for a selfie check in case 1785; onSelfieCheckNew reads it, also
	 * when called again after the matching permission grant.
	 */
	String useridForNewSelfie;
	
	/**
	 * Receiver created only by the re-pair dialog; onPause and ConnectThread.cancel unregister it
	 * and set the field back to null.
	 */
	private BroadcastReceiver mBlueSearchReceiver    = null;

	/**
	 * Registered in onResume for three app-internal actions. It shows or hides the title-bar
	 * spinner, and for a received Bluetooth note posts fillFromExtern so the list is reloaded
	 * through a full onResume.
	 */
	private BroadcastReceiver mBlueReceiveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			Log.d("NoteManagerActivity", "mBlueReceiveReceiver.onReceive(): "+action);
			
			if (action.equals("com.misatix.android.lovenotes.EXTERNAL_PROGRESS_SHOW")) {
				setProgressBarIndeterminateVisibility(true);
			}else if (action.equals("com.misatix.android.lovenotes.EXTERNAL_PROGRESS_HIDE")) {
				setProgressBarIndeterminateVisibility(false);
			} else if (action.equals("com.misatix.android.lovenotes.BLUETOOTH_NOTE_RECEIVED")) {
				setProgressBarIndeterminateVisibility(false);
				myHandler.post(fillFromExtern);
			}
		}
	};

	// Initialize Threshold Time as 10 Sec
	long mLastTimeofCall = 0;
	/**
	 * Time of the last SyncContactsAndStartXmpp call, shared by the network receiver and case
	 * 3127. Example: a start at 0 ms and a second trigger at 4000 ms gives 4000 > 10000 false, so
	 * the second is skipped and mRestartXMPP stays true for a later event.
	 */
	long mLastTimeofUpdate = 0;
	long mThresholdTime = 10 * 1000;
	
	/**
	 * Handles two broadcast kinds. Bluetooth adapter changes restart the listening thread;
	 * connectivity changes refresh template categories and query other apps when connected, or
	 * mark XMPP for restart and announce unavailable presence when the connection is lost.
	 */
	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            	int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.ERROR);
            	
            	// While the adapter is turning on or off the listening thread is interrupted and
            	// dropped; a fresh one is created once STATE_ON arrives.
            	if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_TURNING_ON) {
	            	if (mAcceptThread != null && mAcceptThread.isAlive()) {
	            		mAcceptThread.interrupt();
	            		mAcceptThread = null;
	            	}
            	}
	           	if (state == BluetoothAdapter.STATE_ON) {
	           		mAcceptThread = new BluetoothAcceptThread(); 
	           		// A null server socket means listening could not start; the thread is then
	           		// discarded unstarted so that onResume can try again.
	           		if (mAcceptThread.mmServerSocket != null)
	           			mAcceptThread.start();
	           		else
	           			mAcceptThread = null;
	           	}
				// Bluetooth state broadcasts never reach the connectivity handling below.
				return;
			}
			
			// CONNECTIVITY_ACTION is a sticky broadcast, so registering the receiver replays the
			// last state at once; this flag swallows one such broadcast after a request round has
			// been started.
			if (mIgnoreStickyNetworkChangeBroadcasts) {
				mIgnoreStickyNetworkChangeBroadcasts = false;
				return;
			}

			ConnectivityManager cm = (ConnectivityManager) NoteManagerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
				
				if (isConnected) {
					TemplateManager.actualizeCategories(context);
				
					mEnabledByOther = false;
					mStartedByOther = false;
					mExportedByOther = false;
					mSharedPrefsUserTriggered = false;
					mIgnoreStickyNetworkChangeBroadcasts = true;		// ignore sticky broadcast set below
					// Both preference files are requested from the other apps; their answers
					// arrive later in case 3127, which finishes the decision made here.
					mOpenRequests = 2*XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "NOSAPPSXMPPEnabled", false);
					XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "NOSAPPSXMPPStarted", false);
					// No outstanding request means no other app could be asked, so this app takes
					// over direct communication immediately and, if a restart is pending, starts
					// XMPP subject to the threshold check.
					if (mOpenRequests == 0) {
						mIgnoreStickyNetworkChangeBroadcasts = false;
						App.mUseDirectCommunication = true;
						
						if (mRestartXMPP && App.mUseDirectCommunication) {
							mLastTimeofCall = System.currentTimeMillis();
							if (mLastTimeofCall - mLastTimeofUpdate > mThresholdTime) //Check For Last Update Time
							{
								mLastTimeofUpdate = System.currentTimeMillis();

								Log.d("NoteManagerActivity", "mNetworkStateReceiver: onReceive() -> XMPPTransfer.SyncContactsAndStartXmpp");
								XMPPTransfer.writeToLogFile("NoteManagerActivity mNetworkStateReceiver: onReceive() -> XMPPTransfer.SyncContactsAndStartXmpp\n");
								
								XMPPTransfer.SyncContactsAndStartXmpp(false);
								
								mRestartXMPP = false;
							}
						}
					}
				}
				else {
					// Marks XMPP for restart so that the next connected broadcast, or the last
					// reply in case 3127, starts it again.
					mRestartXMPP = true;
					
					// announce that we are offline
		            AbstractXMPPConnection connection = App.XMPPGlobals.getXMPPConnection();
		            if (connection != null) {
		            	try {
							// Failures are only printed, since the connection may already be
							// unusable when the network goes away.
							connection.sendStanza(new Presence(Presence.Type.unavailable));
						} catch (Exception e) {
							e.printStackTrace();
						}
		            }
				}
				
				// The options menu is rebuilt because onPrepareOptionsMenu reads the network state
				// for one of its entries.
				if (Build.VERSION.SDK_INT >= 11)
					invalidateOptionsMenu();
			}
		}
	};

	/**
	 * Indexed by the bugMeDisableLevel preference in bugWithBugMe and compared with the
	 * milliseconds elapsed since lastBugMeDisableTime; the level read there must lie between 0 and
	 * 5.
	 */
	public static final long[] disabledBugMeInterval = {259200000L, 604800000L, 2592000000L, 15552000000L, 3153600000000L, 3185136000000L};
	
	/**
	 * Long-lived adapter used for file paths, preview files and Bluetooth file streams;
	 * onPrepareOptionsMenu opens and closes it around each check, and case 1903 re-initialises it
	 * after settings close.
	 */
	private DataAdapter mDataAdapter;

	/**
	 * Static flags written on background threads by CheckForImportablesTask and ExportNotesTask
	 * and read by onPrepareOptionsMenu to show the export and import entries.
	 */
	private static boolean exportIsPossible = false;
	private static boolean thereAreImportables = false;
	
	/**
	 * Ids of pinned notes, persisted through NoteIdList; created on the first onResume or in case
	 * 0, then read by bindView for the pin icon and by onPause and onDestroy to restart the
	 * overlay service.
	 */
	private static NoteIdList alwaysOnTopIds;
	
	/**
	 * Checks on a background thread whether the SD-card store exists and holds any notes, leaving
	 * the answer only in the two static flags; it has no onPostExecute, so the menu reflects the
	 * result on its next preparation.
	 */
	private class CheckForImportablesTask extends AsyncTask<Void, Long, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d("CheckForImportablesTask", "doInBackground()");
			DataAdapter dataAdapterSD = new DataAdapter(true);
			
			exportIsPossible = dataAdapterSD.storesOnSD();
			if (exportIsPossible) {
				try{
	    			dataAdapterSD.open(true);
	    			try {
	    				Cursor cursor = dataAdapterSD.fetchAllLoveNotes();
	    				// A fresh cursor sits before its first row, so isAfterLast is true only
	    				// when the store holds no notes.
	    				thereAreImportables = ! cursor.isAfterLast();
	    				cursor.close();
	    			}
	    			catch (Exception x) {
	    				Log.d("CheckForImportablesTask", "CheckForImportablesTask: " + x);
	    			}
					dataAdapterSD.close();
				}
				catch (Exception x) {
					// Any failure to open the store hides the import entry.
					thereAreImportables = false;
    				Log.d("CheckForImportablesTask", "CheckForImportablesTask: " + x);
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Replaces the SD-card store's contents with copies of the internal notes and their side
	 * files, behind a modal progress dialog.
	 */
	private class ExportNotesTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog mProgressDialog;

		public ExportNotesTask() {
		    mProgressDialog = new ProgressDialog(NoteManagerActivity.this);
		}

		@Override
		protected void onPreExecute() {
		    mProgressDialog.setMessage(App.getContext().getResources().getString(R.string.pleaseWait));
		    mProgressDialog.setCanceledOnTouchOutside(false);
		    mProgressDialog.setCancelable(false);
		    mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d("ExportNotesTask", "doInBackground()");
			DataAdapter dataAdapterInternal = new DataAdapter();
			dataAdapterInternal.open(true);
			
			DataAdapter dataAdapterSD = new DataAdapter(true);
			Cursor cursor = null;
			try{
				dataAdapterSD.open(false);
				// The SD store is emptied first, so an export mirrors the internal notes instead
				// of merging with an earlier export.
				dataAdapterSD.deleteAll();
				
				cursor = dataAdapterInternal.fetchAllLoveNotes();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					LoveNoteInfo info = DataAdapter.createLoveNoteInfoFromCursor(cursor);
					if (info != null) {
						// A note is skipped only when it has both an auto-delete time and a
						// receive time. Example: a received note set to auto-delete stays
						// internal, while an own note with an auto-delete time is exported because
						// its receive time is 0.
						if (info.getAutoDeleteTime() == 0 || info.getReceiveTime() == 0) {
							long oldId = info.getId();
							// The SD store assigns its own id, and side files are named by id, so
							// each file is read under the old id and written under the new one.
							long newId = dataAdapterSD.createLoveNote(info);
							
							// A missing file stops the remaining file copies for this note only;
							// its row stays exported and the loop moves to the next note.
							try {
								if (info.hasDrawing())
									SettingsActivity.copyFile(dataAdapterInternal.openDrawingFileInput(oldId), dataAdapterSD.openDrawingFileOutput(newId));
								
								if (info.hasPhoto())
									SettingsActivity.copyFile(dataAdapterInternal.openPhotoFileInput(oldId), dataAdapterSD.openPhotoFileOutput(newId));
								// Set once the optional drawing and photo copies succeeded, so the
								// import entry can appear right after an export.
								thereAreImportables = true;
								
								SettingsActivity.copyFile(dataAdapterInternal.openPreviewFileInput(oldId), dataAdapterSD.openPreviewFileOutput(newId));
	
								SettingsActivity.copyFile(dataAdapterInternal.openSheetFileInput(oldId), dataAdapterSD.openSheetFileOutput(newId));
	
								SettingsActivity.copyFile(dataAdapterInternal.openResultFileInput(oldId), dataAdapterSD.openResultFileOutput(newId));
							}
							catch (FileNotFoundException x) {
								Log.d("ExportNotesTask", "FileNotFoundException: " + x);
							}
						}
					} else {
						Log.d("ExportNotesTask", "export error: no new note created");
					}
					cursor.moveToNext();
				}
				cursor.close();
				dataAdapterSD.close();
			}
			catch (Exception x) {
				Log.d("ExportNotesTask", "export failed: " + x);
				if (cursor != null)
					cursor.close();
				dataAdapterInternal.close();
				dataAdapterSD.close();
				return false;
			}
			dataAdapterInternal.close();
			
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("ExportNotesTask", "onPostExecute()");
			// dismiss can throw when the activity window is already gone; that is swallowed so the
			// rest of onPostExecute still runs.
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
					mProgressDialog = null;	
					}
				catch (Exception x) {
				}
			}

			// Rebuilds the menu so the export and import entries follow the updated static flags.
			if (Build.VERSION.SDK_INT >= 11)
				invalidateOptionsMenu();
			
			if (result)
				Toast.makeText(NoteManagerActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
			fillData();
		}
	}
	
	/**
	 * Copies notes from the SD-card store into the internal store, skipping any note whose ident
	 * is already present. With the chat-only mode it takes only notes carrying both a sender and a
	 * recipient, and moves them by deleting the SD-card copies afterwards.
	 */
	private class ImportNotesTask extends AsyncTask<Void, Long, Boolean> {
		private boolean mImportOnlyChatNotes = false;
		private int mNotesImported = 0;
		private ProgressDialog mProgressDialog;

		public ImportNotesTask(Boolean mode) {
		    mProgressDialog = new ProgressDialog(NoteManagerActivity.this);
		    mImportOnlyChatNotes = mode;
		}

		@Override
		protected void onPreExecute() {
		    mProgressDialog.setMessage(App.getContext().getResources().getString(R.string.pleaseWait));
		    mProgressDialog.setCanceledOnTouchOutside(false);
		    mProgressDialog.setCancelable(false);
		    mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d("ImportNotesTask", "doInBackground()");
			DataAdapter dataAdapterSD = new DataAdapter(true);
			
			// The open mode follows the import mode; the chat-only import deletes rows and files
			// from this store.
			dataAdapterSD.open(!mImportOnlyChatNotes);
			DataAdapter dataAdapterInternal = new DataAdapter();
			dataAdapterInternal.open(false);
			
			// Every ident already stored internally; imported idents are appended too, so a note
			// present twice on the SD card is imported once. Each check is a linear scan of this
			// list.
			List<String> idents = new ArrayList<String>();
			Cursor internalCursor = dataAdapterInternal.fetchAllLoveNotes();
			if (internalCursor != null) {
				for (internalCursor.moveToFirst(); !internalCursor.isAfterLast(); internalCursor.moveToNext()) {
					LoveNoteInfo info = DataAdapter.createLoveNoteInfoFromCursor(internalCursor);
					idents.add(info.getIdent());
				}
				internalCursor.close();
			}
			
			try {
				Cursor cursor = dataAdapterSD.fetchAllLoveNotes();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					LoveNoteInfo info = DataAdapter.createLoveNoteInfoFromCursor(cursor);
					// A chat note carries both a recipient and a sender; only those pass the
					// filter in chat-only mode.
					boolean isXMPPNote = (info != null && info.getMsgTo() != null && info.getMsgFrom() != null);
					if (info != null && (! mImportOnlyChatNotes || isXMPPNote)) {
						String ident = info.getIdent();
						
						boolean skip = false;
						for (int i = 0; i < idents.size(); ++i) {
							if (idents.get(i).equals(ident)) {
								skip = true;
								break;
							}
						}
						
						if (!skip) {
							idents.add(ident);
							mNotesImported++;
							
							long oldId = info.getId();
							long newId = dataAdapterInternal.createLoveNote(info);
							
							String fromUserid = info.getMsgFrom();
							if (fromUserid != null) {
								// Only received notes register their sender, and only when the
								// contact database has no name for that userid and the note names
								// a sender; the sender's jid fills the first address slot of the
								// new contact.
								if (info.getReceiveTime() > 0) {
									// add the sender to the contacts db if he is not known yet
									String username = XMPPTransfer.getStringFromContactDBbyUserid(fromUserid, 2);
									if (username == null || username.length() < 1) {
    									String sender = info.getMsgSenderName();
    									if (!sender.equals("")) {
    										String senderJid = info.getMsgSenderJid();
    										
    										XMPPContact aContact = new XMPPContact("", "", fromUserid, sender, new String[] {senderJid, "", "", "", ""}, "","", false, "", "", "", false, 0);
    										XMPPTransfer.addXMPPContactToDB(aContact);
    									}
    								}
								}
							}

							// Each side file is copied in its own try, so a missing drawing does
							// not stop the photo, preview, sheet or result copies.
							try {
								if (info.hasDrawing()) {
									SettingsActivity.copyFile(dataAdapterSD.openDrawingFileInput(oldId), dataAdapterInternal.openDrawingFileOutput(newId));
		
									// In chat-only mode each copied source file is deleted, which
									// turns the copy into a move.
									if (mImportOnlyChatNotes)
										dataAdapterSD.getFileStreamPath(DataAdapter.getDrawingFileName(oldId)).delete();
								}
							}
							catch (FileNotFoundException x) {
								Log.d("ImportNotesTask", "FileNotFoundException: " + x);
							}

							try {
								if (info.hasPhoto()) {
									SettingsActivity.copyFile(dataAdapterSD.openPhotoFileInput(oldId), dataAdapterInternal.openPhotoFileOutput(newId));
		
									if (mImportOnlyChatNotes)
										dataAdapterSD.getFileStreamPath(DataAdapter.getPhotoFileName(oldId)).delete();
								}
							}
							catch (FileNotFoundException x) {
								Log.d("ImportNotesTask", "FileNotFoundException: " + x);
							}
							
							try {
								SettingsActivity.copyFile(dataAdapterSD.openPreviewFileInput(oldId), dataAdapterInternal.openPreviewFileOutput(newId));
	
								if (mImportOnlyChatNotes)
									dataAdapterSD.getFileStreamPath(DataAdapter.getPreviewFileName(oldId)).delete();
							}
							catch (FileNotFoundException x) {
							}
	
							try {
								SettingsActivity.copyFile(dataAdapterSD.openSheetFileInput(oldId), dataAdapterInternal.openSheetFileOutput(newId));
	
								if (mImportOnlyChatNotes)
									dataAdapterSD.getFileStreamPath(DataAdapter.getSheetFileName(oldId)).delete();
							}
							catch (FileNotFoundException x) {
							}
	
							try {
								SettingsActivity.copyFile(dataAdapterSD.openResultFileInput(oldId), dataAdapterInternal.openResultFileOutput(newId));
	
								if (mImportOnlyChatNotes)
									dataAdapterSD.getFileStreamPath(DataAdapter.getResultFileName(oldId)).delete();
							}
							catch (FileNotFoundException x) {
							}
							
							// The SD row is removed only in chat-only mode and only after its
							// files were handled.
							if (mImportOnlyChatNotes)
								dataAdapterSD.deleteLoveNote(oldId);
						}
					} else {
						Log.d("ImportNotesTask", "import error: no new note created");
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			catch (Exception x) {
				Log.d("ImportNotesTask", "ImportNotesTask.doInBackground():" + x);
			}
			dataAdapterInternal.close();
			dataAdapterSD.close();
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("ImportNotesTask", "onPostExecute()");
		    if (mProgressDialog != null) {
		    	try {
		    		mProgressDialog.dismiss();
		    		mProgressDialog = null;
		    		}
		    	catch (Exception x) {
		    	}
		    }
		    
			// The toast and reloads happen only when something was imported; the drawer is rebuilt
			// too, since imported chat notes can add chat groups.
			if (mNotesImported > 0) {
				Toast.makeText(NoteManagerActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
				fillData();
				if (mDrawerList != null && mGroupTitles != null)
					mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
			}
		}
	}
	
	/**
	 * Sets or clears the system wallpaper off the main thread: a tile count below 1 clears it,
	 * otherwise DrawingHelpers builds it from the note id, alpha and tile count given.
	 */
	private class SetWallpaperTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog progressDialog;
		
		long wallpaperId;
		int alpha;
		int tiles;
		
		public SetWallpaperTask(long id, int alpha_, int tiles_) {
			wallpaperId = id;
			alpha = alpha_;
			tiles = tiles_;
		}
		
		@Override
		protected void onPreExecute() {
		    progressDialog = ProgressDialog.show(NoteManagerActivity.this, null, getResources().getString(R.string.saving), true);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Log.d("SetWallpaperTask", "doInBackground()");
			// Failure to clear is ignored; the dialog is still dismissed in onPostExecute.
			if (tiles < 1) {
				WallpaperManager wpm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
				try {
					wpm.clear();
				} catch (IOException e) {
				}
			}
			else
				DrawingHelpers.generateWallpaper(NoteManagerActivity.this, wallpaperId, alpha, tiles);
			
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("SetWallpaperTask", "onPostExecute()");
		    try {
		    	progressDialog.dismiss();
		    	progressDialog = null;
		    	}
		    catch (Exception x) {
		    }
		}
	}
	
	/**
	 * Adapter behind the note list. newView inflates a row and tags it with its note, and bindView
	 * fills date and text, sets the pin and alarm icons, posts the preview load and opens or
	 * closes the button bar.
	 */
	private class LoveNoteCursorAdapter extends SimpleCursorAdapter {

		public LoveNoteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.note_manager_subrow, parent, false);
			
			LoveNoteInfo info = DataAdapter.createLoveNoteInfoFromCursor(cursor);
			v.setTag(info);
			
			// A row is adopted as the open one when none is chosen yet or when it is the
			// remembered one; a -2 marker never matches, so a bar closed by the user stays closed.
			if (openSubrowId == -1 || openSubrowId == info.getId())
				openSubrowId = info.getId();
			
			return v;
		}

		/**
		 * Loads a row's preview after bindView returns, posted to myHandler; both fields are
		 * nulled after the run so the runnable drops its references to the view and note.
		 */
		class ImRunnable implements Runnable {
			ImageView imageView;
			LoveNoteInfo info;

			ImRunnable(ImageView imageView, LoveNoteInfo info) {
				this.imageView = imageView;
				this.info = info;
			}

			@Override
			public void run() {
				String previewFileName = DataAdapter.getPreviewFileName(info.getId());
				Bitmap bitmap = null;
				FileInputStream fis = null;
				try {
					File f = mDataAdapter.getFileStreamPath(previewFileName);
					// the stored preview is used if younger than one day or newer than the expiration time
					if (System.currentTimeMillis() - f.lastModified() < 86400000L ||
							(info.getExpirationTime() > 0 && f.lastModified() > info.getExpirationTime())) {
						// Example: a preview written three days ago is still used when the note's
						// expiration time lies before that write; with an expiration time of 0 it
						// is re-rendered instead.
						fis = mDataAdapter.openFileInput(previewFileName);
						bitmap = BitmapFactory.decodeStream(fis);
					}
				} catch (Throwable t) {
					Log.w("NoteManager$BNCA", String.format("Preview file not found: \"%s\".", previewFileName));
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException ioe) {
							// Do nothing
						}
					}
				}

				// The fallback renders the full note and writes its preview again, so the next
				// bind can use the stored file.
				if (bitmap == null) {
					Log.w("NoteManager$BNCA", String.format("Failed to load preview file: \"%s\", falling back to slow method.", previewFileName));

					// Fall back to full rendering
					bitmap = DrawingHelpers.renderAndSaveNoteAndPreview(NoteManagerActivity.this, mDataAdapter, info);
				}

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					// Only when rendering also fails does the row show the app's note icon.
					imageView.setImageResource(R.drawable.love_note_icon);
				}
				
				imageView = null;
				info = null;
			}
		}

		/**
		 * Runs for every visible row each time the list is redrawn, so the work it posts is
		 * repeated per bind.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Log.d("NoteManager$BNCA", "bindView()");
			
			final TextView textView = (TextView) view.findViewById(R.id.noteManagerRowDate);
			final TextView textView2 = (TextView) view.findViewById(R.id.noteManagerRowText);
			final ImageView imageView = (ImageView) view.findViewById(R.id.noteManagerRowImage);

			LoveNoteInfo info = DataAdapter.createLoveNoteInfoFromCursor(cursor);

			ImRunnable ir = new ImRunnable(imageView, info);
			myHandler.post(ir);

			// The date style is given as a raw DateUtils flag value.
			String date = DateUtils.formatDateTime(context, info.getCreationTime(), 655379);
			textView.setText(date);

			String text = info.getText();
			if (text == null) {
				text = "";
			}
			textView2.setTextSize(18f);
			// Emoticon tags such as "[emo_smile]" and every pattern in
			// EmojiSupport.mEmoColonStrings become one substitute character; the patterns go
			// through replaceAll, so they are treated as regular expressions.
			text = text.replaceAll("\\[emo_\\w*\\]", String.valueOf(Character.toChars(0x263A)));
			for(String str:EmojiSupport.mEmoColonStrings)
				text = text.replaceAll(str, String.valueOf(Character.toChars(0x263A)));
			
			textView2.setText(text);

			view.setTag(info);
			
			final ImageView pin = (ImageView) view.findViewById(R.id.pin);
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the note is
			// pinned.
			pin.setVisibility(alwaysOnTopIds.containsId(info.getId()) ? View.VISIBLE : View.INVISIBLE);
			
			final ImageView alarm = (ImageView) view.findViewById(R.id.alarmclock);
			// The icon appears only for an alarm type above 0; a time already passed switches it
			// to the snooze image.
			alarm.setVisibility(info.getAlarmType() > 0 ? View.VISIBLE : View.INVISIBLE);
			
			long now = System.currentTimeMillis();
			if (info.getAlarmTime() < now)
				alarm.setImageResource(R.drawable.snooze);
			else
				alarm.setImageResource(R.drawable.alarmclock);
			
			// The open row's bar is rebuilt on every bind; the second animateButtonRow call does
			// nothing, because the first call inside onOpenSubRow already set the 8000 ms window.
			if (openSubrowId == info.getId()) {
				onOpenSubRow(view);
				openSubrowView = view;
				animateButtonRow(view);
			}
			else {
				onCloseSubRow(view);
			}
		}
	}

	/**
	 * Note id set by bugWithBugMe when a new note is created; case 0 of onActivityResult consumes
	 * it after the editor closes, starting the alert and resetting it to 0.
	 */
	static long askForBugMeId;

	/**
	 * Writes the enabled marker and removes the disabled marker. Without a stored phone number it
	 * asks for one; with one it relaunches the app through its launch intent and ends the process,
	 * so all static state starts again under the new setting.
	 */
	void EnableDirectCommunication() {
		XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
		XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
		if (XMPPPhonenumber.ReadPhonenumber().equals(""))
			XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
		else {
			// restart the app
			Intent restart = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(restart);
			System.exit(0);
		}
	}

	/**
	 * Sets up the note list, drawer and listeners. A widget's edit intent opens the editor at
	 * once, and with direct communication an unlocked chat shown last is reopened instead of this
	 * screen.
	 */
	@SuppressLint({ "NewApi", "WorldReadableFiles", "InflateParams" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("NoteManagerActivity", "onCreate()");

		mDataAdapter = new DataAdapter();
		
		Intent fromWidget = getIntent();
		if (fromWidget != null) {
			String action = fromWidget.getAction();
			// EXTRA_ID -1 means the newest note; the null ListView passed on tells onListItemClick
			// to skip the superclass call.
			if (action != null && action.equals("ACTION_EDITNOTE")) {
				Bundle extras = fromWidget.getExtras();
				if (extras != null) {
					long id = extras.getLong("EXTRA_ID", -1);
					if (id == -1) {
						mDataAdapter.open(true);
						LoveNoteInfo info = mDataAdapter.getLastLoveNote();
						mDataAdapter.close();
						if (info != null)
							id = info.getId();
					}
					if (id > 0)
						onListItemClick(null, null, 0, id);
				} 
			}
		}
		
		// Window features must be requested before setContentView, which runs further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
		if (App.mUseDirectCommunication) {
			XMPPTransfer.AskForMobileDataConnection(NoteManagerActivity.this, false);

				// reopen the last chat unless it is protected by a PIN
				String startedWithUserid = sp.getString("currentChatWith", null);
				// The chat reopens only without a PIN on it; finish and return skip building this
				// screen entirely.
				if (startedWithUserid != null) {
					String pin = XMPPTransfer.getStringFromContactDBbyUserid(startedWithUserid, 15);
					if (pin == null || pin.length() == 0) {
						Intent marketIntent = new Intent(this, ChatViewActivity.class);
						marketIntent.putExtra("EXTRA_CHAT_WITH", startedWithUserid);
						
						finish();
						startActivity(marketIntent);
						return;
					}
				}
				
				if (XMPPPhonenumber.ReadPhonenumber().equals("")) {
					// Counts launches without a registered number and asks on every fifth one:
					// stored counts 0, 5 and 10 lead to asking on the 1st, 6th and 11th launch.
					int botherToRegister = sp.getInt("botherToRegisterCount", 0);
					sp.edit().putInt("botherToRegisterCount", botherToRegister+1).apply();
					if (botherToRegister % 5 == 0)
						XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
				}
		}

		try {
			// With readAgain false, only keys that were never set receive their defaults.
			PreferenceManager.setDefaultValues(NoteManagerActivity.this, R.xml.settings, false);
		} catch (Exception x) {
			Log.d("NoteManagerActivity", "onCreate().setDefaultValues() " + x);
		}

		setContentView(R.layout.note_manager);
		shareMan = new SharingManager(this);
		
		final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setLongClickable(true);
		mDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
            	// The three fixed drawer entries, after the activation entry if shown; chat groups
            	// start after them.
            	int section = mDrawerHasActivateItem ? 1 : 0;
            	// Rows after the three fixed entries are chats. Example: with the activate entry
            	// shown, position 0 is activation, 1 to 3 are fixed and chats start at 4.
            	// mGroupTitles is indexed by the raw drawer position, so fillDrawer must keep it
            	// aligned with the drawer rows.
            	if (position > section+2) {
            		final IconContextMenu iconContextMenu = new IconContextMenu(NoteManagerActivity.this);
                	// Menu ids 2377001 to 2377004 are matched in the click listener below.
                	iconContextMenu.addItem(R.string.delete, R.drawable.delete, 2377001);
                	final ChatGroup chatGroup = mGroupTitles.get(position);
                	
                	if (chatGroup.partnerBlocked)
                		iconContextMenu.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2377003);
                	else
                		iconContextMenu.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2377002);
                	
                	if (!chatGroup.isGroup) {
	                	XMPPContact aContact = XMPPTransfer.getXMPPContactFromDB(chatGroup.partnerId, 1);
	                	// A raw contact id of 0 means the partner is not linked to the system
	                	// contacts, so only single partners without one are offered the
	                	// add-to-contacts entry.
	                	long rid = 0; 
	                	
	                	if (aContact != null)
	                		rid = aContact.rawContactID;
	                	
	                	if (rid == 0)
	                		iconContextMenu.addItem(R.string.addToContacts, R.drawable.invite_contacts, 2377004);
                	}
                	
                	iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                        @Override
                        public void onClick(int menuId) {
                        	if (menuId == 2377001) {
                        		AlertDialog.Builder ad = new AlertDialog.Builder(NoteManagerActivity.this).setTitle(R.string.app_name).setMessage(R.string.delete_chat);
		                		ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                		    @SuppressLint("NewApi")
									public void onClick(DialogInterface dialog, int which) {
		                		        deleteChat(mGroupTitles.get(position).partnerId);
		                		    }
	                		    }).setNegativeButton(android.R.string.no, null).create().show();
                        	} else if (menuId == 2377002) {
                        		mGroupTitles.get(position).partnerBlocked = true;
            					// The blocked flag is written to contact column 10, then the
            					// drawer is rebuilt so the row reflects it.
            					XMPPTransfer.updateXMPPContactInDBbyUserid(mGroupTitles.get(position).partnerId, true, 10);
            					mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
                        	} else if (menuId == 2377003) {
                        		mGroupTitles.get(position).partnerBlocked = false;
            					XMPPTransfer.updateXMPPContactInDBbyUserid(mGroupTitles.get(position).partnerId, false, 10);
            					mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
                        	} else if (menuId == 2377004) {
                        		Intent edit = new Intent(Intent.ACTION_INSERT_OR_EDIT);

                        		edit.putExtra("phone", XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 3));
                        		edit.putExtra(ContactsContract.Intents.Insert.NAME, chatGroup.displayName);
                        		edit.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        		// Request code 63926 has no case of its own and falls to the
                        		// default branch of onActivityResult.
                        		startActivityForResult(edit, 63926);
                        	}
                        }
                    });
                	iconContextMenu.createMenu(mGroupTitles.get(position).displayName, 0).show();
                	return true;
            	} else {
	            	// Long-pressing the first fixed entry offers a chat with an existing user or a
	            	// new group.
	            	if (position == section) {
	            		final IconContextMenu iconContextMenu = new IconContextMenu(NoteManagerActivity.this);
	            		iconContextMenu.addItem(R.string.existingUser, R.drawable.send_direct_l, 2378001);
	            		iconContextMenu.addItem(R.string.newGroup, R.drawable.send_multi, 2378002);
	                	iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
	                        @Override
	                        public void onClick(int menuId) {
	                        	if (menuId == 2378001) {
	            					pickContact(1904, true);
	            				} else if (menuId == 2378002) {
	                	    		// The proposed name ends in the stored counter plus one; the
	                	    		// counter is saved only if the final name still starts with
	                	    		// the default prefix. Example: stored 2 proposes suffix 3, and
	                	    		// keeping the prefix stores 3.
	                	    		final int counter = sp.getInt("livingGroupCounter", 0)+1;
	                	    		
	                        		final EditText input = new EditText(NoteManagerActivity.this);
	                        		input.setMaxLines(1);
	            					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	                        		input.setText(getString(R.string.livingGroup) + counter);
	            					input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	            					
	            					final AlertDialog alert = new AlertDialog.Builder(NoteManagerActivity.this).setTitle(getString(R.string.enterGroupName)).setNegativeButton(android.R.string.no, null).setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            	                    @Override
	            	                    public void onClick(DialogInterface dialog, int whichButton) {
	        							String name = XMPPTransfer.removeForbiddenChars(input.getText().toString());
	        							// Forbidden characters are stripped first, then the name
	        							// is cut to 64 characters.
	        							if (name.length() > 64)
	        								name = name.substring(0, 64);
	        							Random random = new Random();
	        			    			// The group id is an md5 of the phone number, the current
	        			    			// time and a random number below 100000, giving each group
	        			    			// its own id.
	        			    			String id = XMPPPhonenumber.md5((XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() + random.nextInt(100000)).getBytes());
	        			    			
	        			    			XMPPTransfer.addXMPPContactToDB(new XMPPContact(null, null, id, name, null, "android", "", false, "", "", "", true, 0));
	        			    			if (name.startsWith(getString(R.string.livingGroup)))
	        			    				sp.edit().putInt("livingGroupCounter", counter).apply();
	        			    			// currentChatWith is stored so that case 1906 opens this
	        			    			// group once the member screen returns OK.
	        			    			sp.edit().putString("currentChatWith", id).apply();
	    
	        			    			Intent edit = new Intent(NoteManagerActivity.this, GroupMemberActivity.class);
	        			    			edit.putExtra("groupId", id);
	        			    			edit.putExtra("selectMembers", false);
	    			    				try{ dialog.dismiss(); } catch (Exception x) { }
	        			    			startActivityForResult(edit, 1906);
	            	                    }
	            	                }).create();
	            					// OK is disabled while the trimmed name is empty; the watcher
	            					// fires only on edits, so the prefilled default name leaves OK
	            					// enabled.
	            					input.addTextChangedListener(new TextWatcher() {
	            					    public void afterTextChanged(Editable s) {
	            					        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0);
	            					    }
	            					    public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
	            					    public void	onTextChanged(CharSequence s, int start, int before, int count) {}
	            					});
	            					alert.show();
	                        	}}
	                    });
	            		iconContextMenu.createMenu(App.getContext().getResources().getString(R.string.newMessage), 0).show();
	            		return true;
	            	}
            	}
            	return false;
            }
        });
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// getIntent still returns the launching intent, because onNewIntent never calls
            	// setIntent.
            	Intent refresh = getIntent();
				XMPPPhonenumber.ReadPhonenumber();
				int section = mDrawerHasActivateItem ? 1 : 0;
            	// The activate entry starts a request round for the other apps' preference files;
            	// with no request outstanding it enables direct communication at once, otherwise
            	// case 3127 decides.
            	if (position == 0 && section == 1) {
    				mEnabledByOther = false;
    				mStartedByOther = false;
    				mExportedByOther = false;
    				mSharedPrefsUserTriggered = true;
    				mIgnoreStickyNetworkChangeBroadcasts = true;

    				mOpenRequests = 2*XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "NOSAPPSXMPPEnabled", false);
    				XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "NOSAPPSXMPPStarted", false);
    				if (mOpenRequests == 0) {
    					EnableDirectCommunication();
    				}
    				return;
            	}
				else if (position == section+0) {
					if (!XMPPPhonenumber.ReadPhonenumberOrAskUser(false, true).equals(""))
	        			pickContact(1904, true);
					return;
				}
				else if (position == section+1) {
					if (!XMPPPhonenumber.ReadPhonenumberOrAskUser(false, true).equals(""))
	        			pickContact(1785, false);
					return;
				}
            	// The third fixed entry reloads this screen by finishing it and restarting the
            	// same intent; any later row opens that chat.
            	if (position == section+2 || position <= 1) {	
                	finish();
                	startActivity(refresh);
                } else {
					startChatWith(mGroupTitles.get(position).partnerId);
                }
            }

        });
        
        // Opening or closing the drawer rebuilds the options menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.lines3, android.R.string.yes, android.R.string.cancel) {
			@SuppressLint("NewApi") public void onDrawerClosed(View view) {
				if (Build.VERSION.SDK_INT >= 11)
					invalidateOptionsMenu();
			}
			@SuppressLint("NewApi") public void onDrawerOpened(View drawerView) {
				if (Build.VERSION.SDK_INT >= 11)
					invalidateOptionsMenu();
	        }
        };

        // syncState is posted so it runs after the drawer has restored its open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);

		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= 14)
				getActionBar().setHomeButtonEnabled(true);
		}

		// The row tag holds the LoveNoteInfo set in bindView; rows without one are ignored, but
		// the press is still consumed.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (view != null && view.getTag() != null)
                	showEditLongMenu(((LoveNoteInfo)view.getTag()).getId());
                return true;
            }

        });
		
		// getDefaultAdapter returns null on a device without Bluetooth, which every later use
		// checks.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		setProgressBarIndeterminateVisibility(false);

		startService(new Intent("ACTION_UPDATE", null, this, UpdateService.class));

		if (App.mUseDirectCommunication) {
			App.XMPPGlobals.restartPhonenumberVerificationViaSMS(NoteManagerActivity.this);

			// When another app is running, only its export marker is requested; mOpenRequests
			// takes the returned count directly because just one request is sent here.
			if (XMPPTransfer.otherNOSNotesAppIsRunning() && mOpenRequests == 0) {
				mEnabledByOther = false;
				mStartedByOther = false;
				mExportedByOther = false;
				mSharedPrefsUserTriggered = false;
				mIgnoreStickyNetworkChangeBroadcasts = true;		// ignore sticky broadcast set below

				mOpenRequests = XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "MISATIXNotesExported", false);
			}
			else {
				App.startAsyncTask(new CheckForImportablesTask());
			}
		}
	}

	/**
	 * Opens the options menu automatically once per installation; the flag is cleared after the
	 * first opening and nothing happens while paused.
	 */
	private Runnable autoMenu = new Runnable() {
		@Override
		public void run() {
			if (!isPaused) {
	    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
	    		if (sp.getBoolean("autoOpenMainOptions", true)) {
	    			openOptionsMenu();
	    			sp.edit().putBoolean("autoOpenMainOptions", false).apply();
	    		}
			}
		}
	};

	/**
	 * Alarm settings as they were before ChooseAlarmActivity opened; case 1776 uses them to cancel
	 * the previous pending alarm.
	 */
	static String oldAlarmSound;
	static int oldAlarmType;
	
	@Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
    	// The short delay lets the window finish attaching before the menu is opened.
    	myHandler.postDelayed(autoMenu, 100);
    }

	/**
	 * Also called directly before opening the colour picker, the sheet picker and settings; the
	 * isPaused guard makes the teardown run once until onResume clears it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();

		setProgressBarIndeterminateVisibility(false);
		
		
		if (!isPaused) {
			isPaused = true;
	
			Log.d("NoteManagerActivity", "onPause()");
	
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that is caught and logged.
			try {
				unregisterReceiver(mNetworkStateReceiver);
				unregisterReceiver(mBlueReceiveReceiver);
			}
			catch (RuntimeException x) {
				Log.d("NoteManagerActivity", "onPause():" + x);
			}
	
			if (mBlueSearchReceiver != null) {
			    unregisterReceiver(mBlueSearchReceiver);
			    mBlueSearchReceiver = null;
			}
			
			// The cursor is closed while paused; fillData fetches a new one on resume.
			if (mNotesCursor != null) {
		    	mNotesCursor.close();
		    	mNotesCursor = null;
			}		
			
			// With pinned notes the overlay service is started as this screen goes to the
			// background.
			if (!alwaysOnTopIds.isEmpty()) {
				Intent overlayIntent = new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null, this, NotificationService.class);
				try {
					startService(overlayIntent);
				} catch (Exception x) {
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("NoteManagerActivity", "onDestroy()");

		// The handler is static, so pending runnables are removed to keep them from running
		// against this destroyed activity.
		myHandler.removeCallbacks(toastFromExtern);
		myHandler.removeCallbacks(progressFromExtern);
		myHandler.removeCallbacks(fillFromExtern);
		myHandler.removeCallbacks(autoMenu);

		// Only below API 26 is the overlay service restarted from here.
		if (Build.VERSION.SDK_INT < 26) {
			if (alwaysOnTopIds != null && !alwaysOnTopIds.isEmpty()) {
				startService(new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null, this, NotificationService.class));
			}
		}
	}

	/**
	 * A data URI with a fixed sign-in prefix is passed to a SharingManager task; EXTRA_KILLYOU
	 * closes this screen, and any other new intent reloads the list.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("NoteManagerActivity", "onNewIntent()");

		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null && uri.toString().startsWith("lovenotestwiauth://notes-vendor.example/sign-in-with-twitter.php")) {
				App.startAsyncTask(shareMan.new FinishTwitterTask(uri));
			}
		}
		
		if (intent != null && intent.getBooleanExtra("EXTRA_KILLYOU", false)) {
			finish();
		}
		else
			fillData();
	}
	
	/**
	 * Starts true so the first onResume runs the full setup; fillFromExtern sets it again to force
	 * a complete reload.
	 */
	static boolean isPaused = true;
	/**
	 * Static, so one listening thread serves every instance of this activity.
	 */
	private static BluetoothAcceptThread mAcceptThread;

	/**
	 * The whole body is guarded by isPaused, so repeated calls without an onPause in between do
	 * nothing; it re-reads pins, starts the needed services, reloads list and drawer, starts
	 * listening and registers the receivers.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		if (isPaused) {
			isPaused = false;
			
			Log.d("NoteManagerActivity", "onResume()");
			
			XMPPContactsObserver.tryUpdate();
			
			// Invites contacts once, after more than three save clicks with a known number and
			// jid, and never when the creation count modulo 5 is 1. Example: count 6 skips this
			// time, count 7 invites and sets AutoInvited so it never repeats.
			if (!XMPPTransfer.getSharedPreferencesBoolean("AutoInvited")) {
				long number;
				number = XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick");
				String testPhonenumber = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
				String name = XMPPTransfer.getSharedPreferencesString("MyXmppJid1");
				int count = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this).getInt("noteCreationCount", 0);

				if (number > 3 && !testPhonenumber.equals("") && !name.equals("") && count%5 != 1) {
					XMPPTransfer.putSharedPreferencesBoolean("AutoInvited", true);
					ContactPickerActivity.InviteContacts(this);
				}
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
			// The first resume creates the list; later ones reload it from preferences, since
			// other screens and services can change it.
			if (alwaysOnTopIds == null)
				alwaysOnTopIds = new NoteIdList(NoteManagerActivity.this);
			else
				alwaysOnTopIds.retrieveFromPreferences(NoteManagerActivity.this);
				
			// Start the NotificationService for overlays or for notes that need a notification
			Intent overlayIntent = null;
			if (!alwaysOnTopIds.isEmpty()) {
				overlayIntent = new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null, this, NotificationService.class);
			}
			else {
				boolean bugMeNotificationRequired = false;
				// The scan runs only with the global bug-me setting off, stopping at the first
				// note with a due alarm or a note-level bug-me mode of 1.
				if (!prefs.getBoolean("enableBugMe", false)) {
					DataAdapter dataAdapter = new DataAdapter();
					dataAdapter.open(true);
					
					Cursor cursor = dataAdapter.fetchAllLoveNotes();
					cursor.moveToFirst();
					
					long now = System.currentTimeMillis();
					while (!cursor.isAfterLast()) {
						LoveNoteInfo load = DataAdapter.createLoveNoteInfoFromCursor(cursor);
						if (load != null) {
							if ((load.getAlarmType() > 0 && load.getAlarmTime() <= now) || load.getBugMeMode() == 1) {
								bugMeNotificationRequired = true;
								break;
							}
						}
						cursor.moveToNext();
					}
					cursor.close();
					dataAdapter.close();
				}
				
				// This intent carries no action, unlike the overlay intent above.
				if (bugMeNotificationRequired)
					overlayIntent = new Intent(NoteManagerActivity.this, NotificationService.class);
					
			}
			if (overlayIntent != null) {
				try {
					startService(overlayIntent);
				} catch (Exception x) {
				}
			}

			fillData();

			if (mDrawerList != null && mGroupTitles != null)
				mDrawerHasActivateItem = ChatViewActivity.fillDrawer(this, mDrawerList, mGroupTitles);
				
			// listen for incoming bluetooth notes
			if (mBluetoothAdapter != null && mAcceptThread == null) {
				mAcceptThread = new BluetoothAcceptThread();
				if (mAcceptThread.mmServerSocket != null)
					mAcceptThread.start();
				else
					mAcceptThread = null;
			}

			// These registrations match the unregistration in onPause, keeping both receivers
			// active only while the screen is shown.
			IntentFilter intentFilter = new IntentFilter("com.misatix.android.lovenotes.EXTERNAL_PROGRESS_SHOW");
			intentFilter.addAction("com.misatix.android.lovenotes.EXTERNAL_PROGRESS_HIDE");
			intentFilter.addAction("com.misatix.android.lovenotes.BLUETOOTH_NOTE_RECEIVED");

			registerReceiver(mBlueReceiveReceiver, intentFilter);
			IntentFilter intentFilter2 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter2.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
			registerReceiver(mNetworkStateReceiver, intentFilter2);
		}
	}

	/**
	 * Stores the chosen partner as the current chat before starting the selfie check, so case 1784
	 * can open that chat when it returns OK.
	 */
	void onSelfieCheckNew() {
		PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this).edit().putString("currentChatWith", useridForNewSelfie).apply();
		Intent selfiCheckIntend = new Intent(NoteManagerActivity.this, SelfieCheckActivity.class);
		selfiCheckIntend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		selfiCheckIntend.putExtra("EXTRA_CHAT_WITH", useridForNewSelfie);
		startActivityForResult(selfiCheckIntend, 1784);
	}

	/**
	 * Dispatches each result by request code. Several cases finish this screen to open a chat; the
	 * pickers that first called onPause rely on the explicit onResume here, since the framework's
	 * own onResume then finds isPaused false and skips.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("NoteManagerActivity", "onActivityResult(" + requestCode + ")");

		switch (requestCode) {
		case 1765: { // color chosen
			Log.d("NoteManagerActivity", "onActivityResult(CHOOSE_COLOR):" + resultCode);
			// ChangeNoteColor called onPause before opening the picker, so this call runs the full
			// setup.
			onResume(); // Opening the color picker leaves the pause state, so we need to set the
						// fill data back into play.
			if (intent != null) {
				// EXTRA_ID 0 or above re-renders the note and its preview with the new colour and
				// restarts UpdateService.
				long id = intent.getLongExtra("EXTRA_ID", -1);
				if (id >= 0) {
					DataAdapter da = new DataAdapter();
					da.open(true);
					LoveNoteInfo info = da.fetchLoveNote(id);
					da.close();
					DrawingHelpers.renderAndSaveNoteAndPreview(this, da, info);
					startService(new Intent("ACTION_UPDATE", null, this, UpdateService.class));
					fillData();
				}
			}
			break;
		}
		case 1767: // bluetooth receiver chosen
			// The Bluetooth send runs whatever result code the device chooser returned.
			shareMan.SendBluetoothNote();
			break;
		case 1769: { // sheet chosen
			Log.d("NoteManagerActivity", "onActivityResult(CHOOSE_SHEET):"+resultCode);
			onResume(); // Opening the sheet picker leaves the pause state, so we need to set the
						// fill data back into play.
			if (intent != null) {
				long id = intent.getLongExtra("EXTRA_ID", -1);
				if (id >= 0) {
					DataAdapter da = new DataAdapter();
					da.open(true);
					LoveNoteInfo info = da.fetchLoveNote(id);
					da.close();
					if (info != null) {
						startService(new Intent("ACTION_UPDATE", null, this, UpdateService.class));
						fillData();
					}
				}
			}
			break;
		}
		case 1903: // settings closed
			// Settings were opened after a manual onPause, so this onResume runs the full reload
			// with the re-initialised adapter.
			mDataAdapter.reInit();
			onResume();
			break;
    	case 1902: { // photo taken
			// The camera wrote into the media entry created in actuallyShootPicture; its file path
			// is read back and handed to CropImageActivity, whose result comes back through case
			// 0.
			if (resultCode == RESULT_OK) {
				Intent intentTemp = new Intent(this, CropImageActivity.class);
				
				String[] columns = {MediaStore.Images.Media.DATA};
				String path = null;
				if (App.mCameraTempUri != null) {
					Cursor cursor = getContentResolver().query(App.mCameraTempUri, columns, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst())
							path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						cursor.close();
						
						intentTemp.putExtra("EXTRA_IMAGE_PATH", path);
						if (idOfNoteToAddImageTo != -1) {
							intentTemp.putExtra("EXTRA_ID", idOfNoteToAddImageTo);
							idOfNoteToAddImageTo = -1;	// clear after use
						}
						startActivityForResult(intentTemp, 0);
					}
				}
			} else {
				// On cancel the empty media entry is deleted and any target note is forgotten.
				idOfNoteToAddImageTo = -1;	// clear after use
				if (App.mCameraTempUri != null)
					getContentResolver().delete(App.mCameraTempUri, null, null);
			}
			break;
    	}
		case 1901: { // picture selected
			// The picked image's file path is read from the media DATA column; without that column
			// the path stays null and cropping still starts.
			if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
				Uri selectedImageUri = intent.getData();
				
				String[] projection = { MediaStore.Images.Media.DATA };
				ContentResolver resolver = getContentResolver();
				if (resolver == null) {
				    Log.d("NoteManagerActivity", "Error getting getContentResolver for: " + selectedImageUri);
					return;
				}				
				Cursor cursor = resolver.query(selectedImageUri, projection, null, null, null);
				if (cursor == null) {
				    Log.d("NoteManagerActivity", "Error getting image: " + selectedImageUri);
					return;
				}			
				// On an empty cursor getString throws CursorIndexOutOfBoundsException, which is
				// caught below and ends the handling.
				cursor.moveToFirst();
				
				String selectedImagePath = null;
				
				int columnIndex = cursor.getColumnIndex(projection[0]);
				if (columnIndex != -1) {
					try{
						selectedImagePath = cursor.getString(columnIndex);
					}
				    catch(CursorIndexOutOfBoundsException el){
					    Log.d("NoteManagerActivity", "Error getting image: " + selectedImageUri);
						return;
				    }		
				}
				cursor.close();
				
				Intent intentSelect = new Intent(this, CropImageActivity.class);
				
				intentSelect.putExtra("EXTRA_IMAGE_PATH", selectedImagePath);
				if (idOfNoteToAddImageTo != -1) {
					intentSelect.putExtra("EXTRA_ID", idOfNoteToAddImageTo);
					idOfNoteToAddImageTo = -1;	// clear after use
				}
		
				startActivityForResult(intentSelect, 0);
			}
			break;
		}
    	// contact_data holds a 32-character userid first when the pick is a registered user;
    	// otherwise, with more than three entries, elements 1 to 3 are name, phone number and
    	// email for an invitation.
    	case 1785: { // contact picked for a selfie check
			if (resultCode == Activity.RESULT_OK) {
				String[] dataList = intent.getStringArrayExtra("contact_data");
				if (dataList.length > 0 && dataList[0].length()==32) {
					useridForNewSelfie = dataList[0];
					onSelfieCheckNew();
					// This screen finishes because the selfie check now leads the flow.
					finish();
					return;
				} else if (dataList.length > 3) {
					ContactPickerActivity.InviteContact(this, dataList[1], dataList[2], dataList[3]);
					break;
				}

				// Without usable contact_data, the result URI is read as a phone row from the
				// contacts provider.
				Uri result = intent.getData();
				String queryFor[] = { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID };
				Cursor cursor = getContentResolver().query(result, queryFor, null, null, null);

				if (cursor != null) {
					if (cursor.getCount() == 0) {
						XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
					}
					else
					{
						cursor.moveToFirst();
						int numIndx = cursor.getColumnIndex(Phone.NUMBER);
						String normalizedPhoneNumber = XMPPTransfer.NormalizePhonenumber(cursor.getString(numIndx));
						
						if (!normalizedPhoneNumber.equals("")) {
							// The number is looked up in the app's contact database; a
							// 32-character result means the person is registered.
							String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(normalizedPhoneNumber, 1);
	
							if (userid.length() == 32) {
								useridForNewSelfie = userid;
								onSelfieCheckNew();
								cursor.close();
								break;
							}
						}
						
						// An unregistered person is invited using the name, number and email taken
						// from the raw contact.
						String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
						String rid = cursor.getString(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
						int intRawContactId = Integer.parseInt(rid);
						String email = XMPPTransfer.getEmailFromSystemContacts(null,intRawContactId);
						
						ContactPickerActivity.InviteContact(this, name, normalizedPhoneNumber, email);
					}
					cursor.close();
				}
			}
			break;
    	}
		// Same lookup chain as the selfie pick, but a registered user opens a chat directly.
		case 1904: { // contact picked for a new chat
			if (resultCode == Activity.RESULT_OK) {
				String[] dataList = intent.getStringArrayExtra("contact_data");
				if (dataList.length > 0 && dataList[0] != null && dataList[0].length()==32) {
					startChatWith(dataList[0]);
					return;
				} else if (dataList.length > 3) {
					ContactPickerActivity.InviteContact(this, dataList[1], dataList[2], dataList[3]);
					break;
				}

				Uri result = intent.getData();
				String queryFor[] = { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID };
				Cursor cursor = getContentResolver().query(result, queryFor, null, null, null);

				if (cursor != null) {
					if (cursor.getCount() == 0) {
						XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
					}
					else
					{
						cursor.moveToFirst();
						int numIndx = cursor.getColumnIndex(Phone.NUMBER);
						String normalizedPhoneNumber = XMPPTransfer.NormalizePhonenumber(cursor.getString(numIndx));
						
						if (!normalizedPhoneNumber.equals("")) {
							String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(normalizedPhoneNumber, 1);
	
							if (userid.length() == 32) {
								startChatWith(userid);
								cursor.close();
								return;
							}
						}
						
						String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
						String rid = cursor.getString(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
						int intRawContactId = Integer.parseInt(rid);
						String email = XMPPTransfer.getEmailFromSystemContacts(null,intRawContactId);
						
						ContactPickerActivity.InviteContact(this, name, normalizedPhoneNumber, email);
					}
					cursor.close();
				}
			}
			break;
		}
		case 1784: // selfie check finished
			if (resultCode == Activity.RESULT_OK)
				startChatWith(PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this).getString("currentChatWith", null));
			break;
		// Same lookup chain again, but a registered user receives the note stored in
		// SharingManager.mNoteIdToSend; failures in this branch are only logged.
		case 1779: { // contact picked to send a note to
			if (resultCode == Activity.RESULT_OK) {
				String[] dataList = intent.getStringArrayExtra("contact_data");
				if (dataList.length > 0 && dataList[0] != null && dataList[0].length()==32) {
					SendNoteAndUpdate(dataList[0]);
					return;
				} else if (dataList.length > 3) {
					ContactPickerActivity.InviteContact(this, dataList[1], dataList[2], dataList[3]);
					break;
				}

				Uri result = intent.getData();
				String queryFor[] = { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID };
				Cursor cursor = getContentResolver().query(result, queryFor, null, null, null);
				
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
					}
					else
					{
						cursor.moveToFirst();
						int numIndx = cursor.getColumnIndex(Phone.NUMBER);
				        try {
				            String entryPhoneNumber = cursor.getString(numIndx);
				            String normalizedPhoneNumber = XMPPTransfer.NormalizePhonenumber(entryPhoneNumber);
							XMPPTransfer.writeToLogFile("NoteManagerActivity CONTACT_PICKER_FOR_XMPP_RESULT: sendToPhonenumber="+normalizedPhoneNumber+"\n");

							if (!normalizedPhoneNumber.equals("")) {
								String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(normalizedPhoneNumber, 1);
								XMPPTransfer.writeToLogFile("NoteManagerActivity CONTACT_PICKER_FOR_XMPP_RESULT: userid="+userid+"\n");
								
							    if (userid.length() == 32)
									SendNoteAndUpdate(userid);
								else {
									String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
									String rid = cursor.getString(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
									int intRawContactId = Integer.parseInt(rid);
						    	    String email = XMPPTransfer.getEmailFromSystemContacts(null,intRawContactId);
									ContactPickerActivity.InviteContact(NoteManagerActivity.this, name, normalizedPhoneNumber, email);
								}
							}
				        } catch (Exception x) {
				        	Log.d("NoteManagerActivity", "onActivityResult(): "+x);
				        }
					}
					cursor.close();
				}
			}
			break;
		}
		// The group dialog stored currentChatWith, and that chat is opened once the member screen
		// returns OK; any other result reaches the break below.
		case 1906: { // group created
			if (resultCode == Activity.RESULT_OK) {
				String startChatWith = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this).getString("currentChatWith", null);
				Intent marketIntent = new Intent(this, ChatViewActivity.class);
				marketIntent.putExtra("EXTRA_CHAT_WITH", startChatWith);
				finish();
				startActivity(marketIntent);
				return;
			}
		}
			break;
		// One reply from another app's preference request; any non-empty stream counts as that app
		// having the requested file.
		case 3127: { // shared preferences of other apps requested
			mOpenRequests--;
			if (resultCode == Activity.RESULT_OK && intent != null) {
				Uri data = intent.getData();
				// Only the first 32 bytes are read; a positive count is all that matters.
				byte bytes[] = new byte[32];
				
				ContentResolver cr = App.getContext().getContentResolver();
				InputStream inputStream = null;
				try {
					inputStream = cr.openInputStream(data);
					if (inputStream != null && inputStream.read(bytes) > 0) {
						if (intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPEnabled"))
							mEnabledByOther = true;
						else if (intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPStarted"))
							mStartedByOther = true;
						else if (intent.getStringExtra("REQUESTED_FILE").equals("MISATIXNotesExported"))
							mExportedByOther = true;
						
						inputStream.close();
					}
				} catch (Exception e) {
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
			
			if (mOpenRequests == 0) {
				// A user-started round imports chat notes the other app exported, then either
				// warns that XMPP must be turned off there or enables it here.
				if (mSharedPrefsUserTriggered) {
					if (mExportedByOther || XMPPTransfer.readMisaTixSharedPreferences("MISATIXNotesExported")) {
						XMPPTransfer.deleteMisaTixSharedPreferences("MISATIXNotesExported");
						App.startAsyncTask(new ImportNotesTask(true));
					}
					
					if (XMPPTransfer.otherNOSNotesAppIsInstalled() && (mEnabledByOther || mStartedByOther)) {
						XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.disableXMPPinOtherApps));
					} else
						EnableDirectCommunication();
				}
				else {
					// An automatic round keeps direct communication only when no other app has it
					// enabled or started and the local disabled marker is absent, then restarts
					// XMPP under the same threshold as the network receiver.
					boolean XMPPDisabledByOther = XMPPTransfer.readMisaTixSharedPreferences("NOSAPPSXMPPDisabled"); 
	
					App.mUseDirectCommunication = !mStartedByOther && !mEnabledByOther && !XMPPDisabledByOther;
					
					if (mRestartXMPP && App.mUseDirectCommunication) {
						mLastTimeofCall = System.currentTimeMillis();
						if (mLastTimeofCall - mLastTimeofUpdate > mThresholdTime) //Check For Last Update Time
						{
							mLastTimeofUpdate = System.currentTimeMillis();

							Log.d("NoteManagerActivity", "mNetworkStateReceiver: onReceive() -> XMPPTransfer.SyncContactsAndStartXmpp");
							XMPPTransfer.writeToLogFile("NoteManagerActivity mNetworkStateReceiver: onReceive() -> XMPPTransfer.SyncContactsAndStartXmpp\n");
							
							XMPPTransfer.SyncContactsAndStartXmpp(false);
							
							mRestartXMPP = false;
						}
					}
				}
			}
			break;
		}
		// Mode 0 clears the wallpaper, mode 1 uses the chosen note, other modes pass id -1.
		// Example: mode 2 with 3 tiles starts SetWallpaperTask(-1, alpha, 3).
		case 1778: { // wallpaper settings chosen
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				int mode = extras.getInt("EXTRA_WALLPAPER_MODE", 0);
				long wallpaperId = extras.getLong("EXTRA_ID", 0);
				int alpha = extras.getInt("EXTRA_ALPHA", 128);
				int tiles = extras.getInt("EXTRA_TILES", 1);
				App.startAsyncTask(new SetWallpaperTask(mode == 1 ? wallpaperId : -1, alpha, mode == 0 ? -1 : tiles));
			}
			break;
		}
		// Results from every note editor land here; any non-cancel result shows a toast, and
		// RESULT_OK counts as saved.
		case 0: { // note editors
			if (resultCode != Activity.RESULT_CANCELED) {
				Toast.makeText(this, (resultCode == Activity.RESULT_OK) ? R.string.saved
						: R.string.error, Toast.LENGTH_LONG).show();
				if (intent != null) {
					final long noteId = intent.getLongExtra("EXTRA_ID", -1);

					// The voucher dialog needs a non-null country code and a time before the fixed
					// cutoff, and appears on every fifth note creation below 50, once per count.
					boolean showAd = false;
					String countryCode = App.eitherSimOrTowerIsInUSorUKorITorDE();
					long monthOfYear = System.currentTimeMillis();	// December 2015
					if (countryCode != null && (monthOfYear < 1450310399000L)) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
						int noteCreationCount = sp.getInt("noteCreationCount", 0);
						int lastNoteAskedFor = 0;
						if (noteCreationCount % 5 == 0 && noteCreationCount < 50) {
							lastNoteAskedFor = sp.getInt("lastNoteAskedFor", 0);
							// A stored -1 means never ask again. Example: count 10 with 5 stored
							// shows the dialog and stores 10; unticking the checkbox writes back
							// 5, the value read before this dialog.
							if (lastNoteAskedFor < noteCreationCount && lastNoteAskedFor >= 0) {
								sp.edit().putInt("lastNoteAskedFor", noteCreationCount).apply();
								showAd = true;
							}
						}
						if (showAd) {
							LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.competition_ad, (ViewGroup) findViewById(R.id.layout_root));
							
							CheckBox neverAsk = (CheckBox)layout.findViewById(R.id.dontAskAgain);
							
							final int lastNoteAskedForFinal = lastNoteAskedFor;
							neverAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this).edit().putInt("lastNoteAskedFor", isChecked ? -1 : lastNoteAskedForFinal).apply();
								}
							});
		                	TextView textWin = (TextView)layout.findViewById(R.id.winContent);
		                	
		                	// Unmatched country codes get the default voucher text and image.
		                	String winAmount = countryCode.equals("it") ? getString(R.string.voucherAmount_it) : countryCode.equals("gb") ? getString(R.string.voucherAmount_gb) : countryCode.equals("de") ? getString(R.string.voucherAmount_de) : getString(R.string.voucherAmount);
		                	textWin.setText(Html.fromHtml(String.format(getString(R.string.voucherNowMessage), winAmount)));
		                	textWin.setMovementMethod(LinkMovementMethod.getInstance());
		                	textWin.setCompoundDrawablesWithIntrinsicBounds(0, countryCode.equals("it") ? R.drawable.win_voucher_it : countryCode.equals("gb") ? R.drawable.win_voucher_gb: countryCode.equals("de") ? R.drawable.win_voucher_de : R.drawable.win_voucher, 0, 0);
		                	new AlertDialog.Builder(this).setTitle(getString(R.string.voucherNowTitle)).setNegativeButton(android.R.string.no, null).setPositiveButton(R.string.shareNote, new DialogInterface.OnClickListener() {
		                	    public void onClick(DialogInterface dialog, int whichButton) {
		        			    	shareMan.showShareNoteMenu(noteId);
	    			    			try{ dialog.dismiss(); } catch (Exception x) { }
		                	    }
		                	}).setView(layout).create().show();
		                }
	                }
					// An editor can request pinning; the note is added once, the overlay service
					// started, and the list reloaded for the pin icon.
					if (intent.getBooleanExtra("EXTRA_ALWAYS_ONTOP", false)) {
						if (alwaysOnTopIds == null)
							alwaysOnTopIds = new NoteIdList(NoteManagerActivity.this);
						if (noteId >= 0 && !alwaysOnTopIds.containsId(noteId)) {
							alwaysOnTopIds.addId(noteId);
							
							startService(new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null, this, NotificationService.class));
						}
						fillData();
					}
				}
				// Shows the bug-me prompt that bugWithBugMe deferred until the new note's editor
				// closed.
				if (askForBugMeId > 0) {
					Intent overlayIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null, this, NotificationService.class);
					overlayIntent.putExtra("EXTRA_ID", askForBugMeId);
					overlayIntent.putExtra("EXTRA_LIKE_BUGME", true);
					startService(overlayIntent);
					askForBugMeId = 0;
				}
			}
			break;
		}
		// Schedules, moves or removes the alarm of one note and can add a calendar entry. The
		// wake-up intent's data encodes id, type and sound, so PendingIntents differ whenever one
		// of them changes.
		case 1776: { // alarm chosen
			if (intent != null) {
				int alarmType = intent.getIntExtra("EXTRA_ALARM_TYPE", 0);
				String sound = intent.getStringExtra("EXTRA_ALARM_SOUND");
				if (sound == null)
					sound = "";
				long id = intent.getLongExtra("EXTRA_ID", -1);
				
				Intent wakeUpIntent = new Intent("com.misatix.android.lovenotes.WAKEUP_NOTE", null, this, BootReceiver.class);
				wakeUpIntent.setData(Uri.parse("timer:"+id+","+alarmType+","+sound));
			    // Flags 0 reuse a matching existing PendingIntent, so setting the same note, type
			    // and sound again replaces the earlier alarm.
			    PendingIntent pIntent = PendingIntent.getBroadcast(App.getContext(), 0/*requestcode*/, wakeUpIntent, 0);
			    AlarmManager alarmMgr = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
						
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.y HH:mm:ss",getResources().getConfiguration().locale);
				Calendar c1 = new GregorianCalendar();
				
				long alarmTime = intent.getLongExtra("EXTRA_ALARM_TIME", 0);
				int snoozeInterval = intent.getIntExtra("EXTRA_SNOOZE_INTERVAL", 10);

				DataAdapter da = new DataAdapter();
				da.open(false);
				LoveNoteInfo noteToAlarm = da.fetchLoveNote(id);
				noteToAlarm.setAlarmType(alarmType);
				noteToAlarm.setAlarmTime(alarmTime);
				noteToAlarm.setAlarmSound(sound);
				noteToAlarm.setSnoozeInterval(snoozeInterval);

				long calendarEvent = noteToAlarm.getAlarmEventId();
				// Any earlier calendar entry is removed before a new one may be created.
				if (Build.VERSION.SDK_INT >= 14 && calendarEvent > 0) {
					// delete calender entry first
					getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, calendarEvent), null, null);
					
					noteToAlarm.setAlarmEventId(0);
				}
				
				long now = System.currentTimeMillis();
				if (alarmType > 0) {
					// The bits above the lowest three hold the repeat mode. Example: alarm type 17
					// is binary 10001, giving mode 2, the weekly entry of the tables below; the
					// type must stay below 64 to index those eight-entry tables.
					int repeatMode = alarmType >> 3;
					boolean snoozed = false;
					if (alarmTime <= now) {
						// A one-shot alarm in the past moves forward by whole snooze intervals.
						// Example: set 10:00, now 10:25, 10 minutes gives (25 min + 10 min - 1 ms)
						// / 10 min = 3 steps, so 10:30; without a snooze interval it fires three
						// seconds from now.
						if (repeatMode == 0) {
							if (snoozeInterval > 0) {
								long interval = snoozeInterval*60*1000;
								// When now falls exactly on a step, the result equals now and the
								// alarm is not scheduled below.
								alarmTime += interval * ((now - alarmTime + interval - 1) / interval);
								snoozed = true;
							}
							else
								alarmTime = now + 1000*3;
						} else {
							// step sizes and calendar fields per repeat mode:
							// daily, weekly, monthly, every 2, 3 and 6 months, yearly
							int[] calendarSteps = {0, 1, 1, 1, 2, 3, 6, 1};
							// Each pass adds the total advance to the original time instead of
							// stepping from the last result, so month ends do not drift. Example:
							// monthly from 31 January gives the end of February, then 31 March,
							// not 28 March.
							int[] calendarTypes = {0, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.YEAR};

							GregorianCalendar cal = new GregorianCalendar();
							cal.setTimeInMillis(alarmTime);

							int totalAdvance = 0;
							while (cal.getTimeInMillis() <= now) {
								totalAdvance += calendarSteps[repeatMode];

								cal.setTimeInMillis(alarmTime);
								cal.add(calendarTypes[repeatMode], totalAdvance);
							}

							alarmTime  = cal.getTimeInMillis();
						}
					}
					
					c1.setTimeInMillis(alarmTime);
					// The text is left in the static msg for toastFromExtern to show.
					msg = getResources().getString(R.string.set_alarm_toast)+" "+sdf.format(c1.getTime());
					Log.d("NoteManagerActivity", msg);
					// Only future times are scheduled; the note is still saved with the computed
					// time.
					if (alarmTime > now) {
						alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntent);
					}
					myHandler.post(toastFromExtern);
					
					boolean needsCalenderEvent = intent.getBooleanExtra("EXTRA_ALARM_CALENDAR", false);
					// A calendar entry is made only for a non-snoozed alarm and only when the
					// chooser asked for one.
					if (!snoozed && needsCalenderEvent) {
						String notificationText = noteToAlarm.getText();
						if (notificationText == null || notificationText.length() <= 0)
							notificationText = "LoveNotes Note:\n";
						else
							notificationText = "LoveNotes Note:\n" + notificationText + "\n";
						
						notificationText += getResources().getString(R.string.creation_date) + " " + DateUtils.formatDateTime(NoteManagerActivity.this, noteToAlarm.getCreationTime(), 655379);
						
						if (Build.VERSION.SDK_INT >= 14) {
							ContentResolver cr = getContentResolver();
							ContentValues values = new ContentValues();
							 
							long startMillis = c1.getTimeInMillis();
							long endMillis = startMillis;
							
							values.put(Events.DTSTART, startMillis);
							values.put(Events.DTEND, endMillis);
							values.put(Events.TITLE, "LoveNotes&U alarm");
							values.put(Events.DESCRIPTION, notificationText);
							// Calendar id 1 is used without looking up which calendars exist.
							values.put(Events.CALENDAR_ID, 1);

							// Mode 0 adds no recurrence rule; modes 1 to 7 map to the rules in the
							// table comment above.
							switch(repeatMode) {
							case 1: values.put(Events.RRULE, "FREQ=DAILY"); break;
							case 2: values.put(Events.RRULE, "FREQ=WEEKLY"); break;
							case 3: values.put(Events.RRULE, "FREQ=MONTHLY"); break;
							case 4: values.put(Events.RRULE, "FREQ=MONTHLY;INTERVAL=2"); break;
							case 5: values.put(Events.RRULE, "FREQ=MONTHLY;INTERVAL=3"); break;
							case 6: values.put(Events.RRULE, "FREQ=MONTHLY;INTERVAL=6"); break;
							case 7: values.put(Events.RRULE, "FREQ=YEARLY"); break;
							}
							values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			
							try {
								// The inserted event's id is the last path segment of the returned
								// URI; it is kept on the note for later deletion, and a refused
								// insert leaves the id at 0.
								Uri uriEvent = cr.insert(Events.CONTENT_URI, values);
								noteToAlarm.setAlarmEventId(Long.parseLong(uriEvent.getLastPathSegment()));
							} catch (IllegalArgumentException e) {
							} catch (SecurityException e) {
							}
						} else {
							// Below API 14 the calendar editor is opened instead, so no event id
							// is stored.
							Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
						    calendarIntent.setType("vnd.android.cursor.item/event");
						    
						    calendarIntent.putExtra(Events.TITLE, "LoveNotes&U alarm");
						    calendarIntent.putExtra(Events.DESCRIPTION,notificationText);
						    calendarIntent.putExtra(Events.ACCESS_LEVEL, 2);
						    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, c1.getTimeInMillis());
						    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, c1.getTimeInMillis());
							switch(repeatMode) {
							case 1: calendarIntent.putExtra("rrule", "FREQ=DAILY"); break;
							case 2: calendarIntent.putExtra("rrule", "FREQ=WEEKLY"); break;
							case 3: calendarIntent.putExtra("rrule", "FREQ=MONTHLY"); break;
							case 4: calendarIntent.putExtra("rrule", "FREQ=MONTHLY;INTERVAL=2"); break;
							case 5: calendarIntent.putExtra("rrule", "FREQ=MONTHLY;INTERVAL=3"); break;
							case 6: calendarIntent.putExtra("rrule", "FREQ=MONTHLY;INTERVAL=6"); break;
							case 7: calendarIntent.putExtra("rrule", "FREQ=YEARLY"); break;
							}
						    calendarIntent.putExtra(Events.HAS_ALARM, false);
					
							try {
								startActivity(calendarIntent);
							} catch (ActivityNotFoundException ex) {
							}
						}
					}
				}
			    
				// The note is saved even for alarm type 0, which clears its alarm.
				da.updateLoveNote(noteToAlarm);
				da.close();

				// The old PendingIntent has different data when type or sound changed, so it is
				// cancelled explicitly; with equal settings the new set call already replaced it.
				if (oldAlarmType > 0 && (oldAlarmType != alarmType || !sound.equals(oldAlarmSound))) {
				    Intent oldWakeUpIntent = new Intent("com.misatix.android.lovenotes.WAKEUP_NOTE", null, this, BootReceiver.class);
				    oldWakeUpIntent.setData(Uri.parse("timer:"+id+","+oldAlarmType+","+oldAlarmSound));
				    alarmMgr.cancel(PendingIntent.getBroadcast(App.getContext(), 0, oldWakeUpIntent, 0));
				}
			}
			break;
		}
		default:
			// Codes not handled above go to SharingManager first and reach the superclass only
			// when it declines them.
			if (!shareMan.onActivityResult(requestCode, resultCode, intent))
				super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}
	
	/**
	 * Hints that the button bar scrolls by moving it fully right and, 666 ms later, back left;
	 * runs at most once per 8000 ms across all rows and counts each run in preferences.
	 */
	void animateButtonRow(final View view) {
    	Context act = App.getContext();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
    	int autoScroll = sp.getInt("autoButtonbarScrollcount", 0);

    	long currentTime = System.currentTimeMillis();
    	if (currentTime > lastScrollTime + 8000) {
    		lastScrollTime = currentTime;
        	sp.edit().putInt("autoButtonbarScrollcount", ++autoScroll).apply();
        	
    		final HorizontalScrollView scroll = (HorizontalScrollView) view.findViewById(R.id.line2scroll);
    		scroll.post(new Runnable() { 
    	        public void run() { 
    	        	scroll.fullScroll(View.FOCUS_RIGHT);
    	        	scroll.postDelayed(new Runnable() { 
    	                public void run() { 
    	                	scroll.fullScroll(View.FOCUS_LEFT);
    	                } 
    	            }, 666);
    	        } 
    	    });         
    	}
	}

	/**
	 * Expanding a bar gives each icon its image and padding; onCloseSubRow clears them, and the
	 * bottom padding later tells onToggleSubRow that the bar is open.
	 */
	@SuppressLint("NewApi")
	public void onOpenSubRow(View subRowView) {
		ImageView imageView = (ImageView) subRowView.findViewById(R.id.toggleSubRow);
		imageView.setImageResource(R.drawable.up);
		// The note is read from the tag of the view two levels above the toggle icon.
		LoveNoteInfo info = (LoveNoteInfo) ((View)imageView.getParent().getParent()).getTag();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);

		imageView = (ImageView) subRowView.findViewById(R.id.iconDelete);
		imageView.setImageResource(R.drawable.delete);
		imageView.setPadding(8, 0, 8, 8);

		imageView = (ImageView) subRowView.findViewById(R.id.iconEdit);
		imageView.setImageResource(R.drawable.edit);
		imageView.setPadding(8, 0, 8, 8);

		// Without direct communication the send-direct icon stays empty.
		if (App.mUseDirectCommunication) {
			imageView = (ImageView) subRowView.findViewById(R.id.iconSendDirect);
			imageView.setImageResource(R.drawable.newnote);
			imageView.setPadding(8, 0, 8, 8);
		}

		// The bug-me icon shows off when the note's mode is 2, or when it is 0 and the global
		// setting is off.
		imageView = (ImageView) subRowView.findViewById(R.id.iconBugMe);

		// Dependent on existing notifier mode values. Have to be updated when the other values change. 
		if (info.getBugMeMode() == 2 || (info.getBugMeMode() == 0 && !sp.getBoolean("enableBugMe", false)))
			imageView.setImageResource(R.drawable.bugme_off);
		else
			imageView.setImageResource(R.drawable.bugme);

		imageView.setPadding(8, 0, 8, 8);
		imageView = (ImageView) subRowView.findViewById(R.id.iconTwitFaceBlueMail);
		imageView.setImageResource(R.drawable.twi_fac_blue_em);
		imageView.setPadding(8, 0, 8, 8);
		
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		imageView = (ImageView) subRowView.findViewById(R.id.iconAlwaysOnTop);
		imageView.setImageResource(R.drawable.alwaysontop);
		imageView.setPadding(8, 0, 8, 8);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconAlarm);
		imageView.setImageResource(R.drawable.alarmclock);
		imageView.setPadding(8, 0, 8, 8);
		
		// The newest note gets no move-to-top icon; it keeps the empty image and zero padding from
		// onCloseSubRow.
		if (info.getId() != topNoteId) {
			imageView = (ImageView) subRowView.findViewById(R.id.iconTop);
			imageView.setImageResource(R.drawable.top);
			imageView.setPadding(8, 0, 8, 8);
		}

		animateButtonRow(subRowView);
	}
	
	/**
	 * Opens the drawing editor for notes with a drawing or empty text, otherwise the text editor;
	 * a null ListView comes from the widget path in onCreate.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (l != null)
			super.onListItemClick(l, v, position, id);
		
		Log.d("NoteManagerActivity", "onListItemClick("+id+")");
		DataAdapter da = new DataAdapter();
		da.open(true);

		LoveNoteInfo info = da.fetchLoveNote(id);
		da.close();

		Class<?> intentClass = TextNoteActivity.class;
		if (info != null) {
			if (info.hasDrawing() || info.getText().length() == 0 ) {
				intentClass = DrawNoteActivity.class;
			}
			Intent i = new Intent(this, intentClass);
			i.putExtra("EXTRA_ID", id);
			startActivityForResult(i, 0);
		}
	}

	/**
	 * Long-press menu for a note; its delete entry removes the note without confirmation, unlike
	 * onDeleteClick.
	 */
	void showEditLongMenu(final long noteId) {
		IconContextMenu iconContextMenu = new IconContextMenu(this);
		iconContextMenu.addItem(R.string.delete, R.drawable.delete, 2371001);
		iconContextMenu.addItem(R.string.changeColor, R.drawable.color, 2371002);
		iconContextMenu.addItem(R.string.changeSheet, R.drawable.sheet, 2371003);
		iconContextMenu.addItem(R.string.createTextNote, R.drawable.type, 2371004);
		iconContextMenu.addItem(R.string.createDrawing, R.drawable.draw, 2371005);
		iconContextMenu.addItem(R.string.shareNote, R.drawable.share, 2371006);
		iconContextMenu.addItem(R.string.moveToTop, R.drawable.top, 2371007);
		iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            @Override
            public void onClick(int menuId) {
            	if (menuId == 2371001) {
        			// The list reloads through a forced onResume only when the delete succeeded.
        			if (DataAdapter.DeleteNote(noteId)) {
        				myHandler.post(fillFromExtern);
        				startService(new Intent("ACTION_UPDATE", null, NoteManagerActivity.this, UpdateService.class));
        			}
				}
            	else if (menuId == 2371002) {
            		// open the color picker
    				ChangeNoteColor(noteId);
            	} else if (menuId == 2371003) {
            		ChangeSheetType(noteId);
            	} else if (menuId == 2371004) {
            		Intent edit = new Intent(NoteManagerActivity.this, TextNoteActivity.class);
            		edit.putExtra("EXTRA_ID", noteId);
            		startActivityForResult(edit, 0);
            	} else if (menuId == 2371005) {
            		// open the note editor
            		Intent edit = new Intent(NoteManagerActivity.this, DrawNoteActivity.class);
            		edit.putExtra("EXTRA_ID", noteId);
            		startActivityForResult(edit, 0);
            	} else if (menuId == 2371007) {
    				MoveNoteToTop(noteId);
            	} else if (menuId == 2371006) {
    				shareMan.showShareNoteMenu(noteId);
            	}
            }
        });
		iconContextMenu.createMenu("", 0).show();
	}
	
	/**
	 * Creates a stored copy of a note for sending: alarm cleared, bug-me set to 2 and a fresh
	 * ident made from phone number, time and a random number; the side files are then copied to
	 * the new id.
	 */
	@SuppressLint("NewApi")
	public static LoveNoteInfo getNewCopyOfNote(long noteId) {
		LoveNoteInfo info = null;
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		
		info = dataAdapter.fetchLoveNote(noteId);
		if (info != null) {
			info.setAlarmType(0);
			info.setAlarmTime(0);
			info.setAlarmSound(null);
			info.setBugMeMode(2);
			
			TelephonyManager tMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			Random random = new Random();
			String toTransfer = XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() +  random.nextInt(100000);
			String ident = XMPPPhonenumber.md5(toTransfer.getBytes());
			info.setIdent(ident);
			
			long newId = dataAdapter.createLoveNote(info);
			dataAdapter.close();
	
			try {
				if (info.hasDrawing())
					SettingsActivity.copyFile(dataAdapter.openDrawingFileInput(noteId), dataAdapter.openDrawingFileOutput(newId));
				
				if (info.hasPhoto())
					SettingsActivity.copyFile(dataAdapter.openPhotoFileInput(noteId), dataAdapter.openPhotoFileOutput(newId));
				
				SettingsActivity.copyFile(dataAdapter.openPreviewFileInput(noteId), dataAdapter.openPreviewFileOutput(newId));
	
				SettingsActivity.copyFile(dataAdapter.openSheetFileInput(noteId), dataAdapter.openSheetFileOutput(newId));
		
				SettingsActivity.copyFile(dataAdapter.openResultFileInput(noteId), dataAdapter.openResultFileOutput(newId));
			}
			catch (FileNotFoundException x) {
				Log.d("NoteManagerActivity", "FileNotFoundException: " + x.getMessage());
			}
		}
		else {
			dataAdapter.close();
		}
		return info;
	}

	/**
	 * Opens the colour picker with the note's current hue, solid-colour flag and target
	 * saturation; onPause is called first so case 1765 can run a full onResume.
	 */
	public void ChangeNoteColor(long noteId) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		
		final LoveNoteInfo info = dataAdapter.fetchLoveNote(noteId);
		dataAdapter.close();	

		if (info != null) {
			Intent icc = new Intent(this, ChooseSheetColorActivity.class);
			icc.putExtra("EXTRA_ID", noteId);
			icc.putExtra("EXTRA_HUE", info.getHueValue());
			icc.putExtra("EXTRA_SOLID_COLORS", info.hasSolidColor());
			icc.putExtra("EXTRA_TARGET_SATURATION", info.getTargetSaturation());
			onPause();
			startActivityForResult(icc, 1765);
		}
	}

	/**
	 * Brings a note to the top by inserting it as a new row and deleting the old one, moving its
	 * side files to the new id. References to the old id are then remapped: open row, pin,
	 * wallpaper preference and both widget classes.
	 */
	@SuppressLint("NewApi")
	public void MoveNoteToTop(long noteId) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		
		// A note that already is the newest is left alone, although the reload steps at the end
		// still run.
		if (dataAdapter.getLastLoveNote().getId()!= noteId) {
			final LoveNoteInfo info = dataAdapter.fetchLoveNote(noteId);
			if (info != null) {
				long newId = dataAdapter.createLoveNote(info);
				dataAdapter.deleteLoveNote(noteId);
		
				try {
					if (info.hasDrawing()) {
						SettingsActivity.copyFile(dataAdapter.openDrawingFileInput(noteId), dataAdapter.openDrawingFileOutput(newId));
						dataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(noteId)).delete();
					}
					
					if (info.hasPhoto()) {
						SettingsActivity.copyFile(dataAdapter.openPhotoFileInput(noteId), dataAdapter.openPhotoFileOutput(newId));
						dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(noteId)).delete();
					}
					
					SettingsActivity.copyFile(dataAdapter.openPreviewFileInput(noteId), dataAdapter.openPreviewFileOutput(newId));
					dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(noteId)).delete();
		
					SettingsActivity.copyFile(dataAdapter.openSheetFileInput(noteId), dataAdapter.openSheetFileOutput(newId));
					dataAdapter.getFileStreamPath(DataAdapter.getSheetFileName(noteId)).delete();
			
					SettingsActivity.copyFile(dataAdapter.openResultFileInput(noteId), dataAdapter.openResultFileOutput(newId));
					dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(noteId)).delete();
				}
				catch (FileNotFoundException x) {
					Log.d("NoteManagerActivity", "FileNotFoundException: " + x.getMessage());
				}
				
				// Keeps the button bar open on the moved note.
				openSubrowId = newId;
				
				// A pinned note keeps its pin under the new id, and the overlay service is told to
				// remove the old overlay.
				if (alwaysOnTopIds.containsId(noteId)) {
					alwaysOnTopIds.removeId(noteId);
					alwaysOnTopIds.addId(newId);
					
					Intent overlayIntent = new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null, this, NotificationService.class);
					overlayIntent.putExtra("EXTRA_REMOVE_OVERLAY", true);
					startService(overlayIntent);
				}
				
				DrawingHelpers.checkWallpaperCompetence();

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
					
				// The wallpaper preference follows the note; a tiled wallpaper is rebuilt when it
				// shows this note or uses id -1.
				if (sp.getLong("wallpaperId", -1) == noteId)
					sp.edit().putLong("wallpaperId", newId).apply();
								
				long id = sp.getLong("wallpaperId", -1);
				int alpha = sp.getInt("wallpaperAlpha", 128);
				int tiles = sp.getInt("wallpaperTiles", 0);
				
				if (tiles > 0 && (id == newId || id == -1))
					App.startAsyncTask(new SetWallpaperTask(id, alpha, tiles));
				
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(NoteManagerActivity.this);
				ComponentName myWidget = new ComponentName(getPackageName(), AppWidget.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);
				
				for (int widgetId : appWidgetIds) {
					// Widgets store their note under the key "widget" plus the widget id; any that
					// pointed to the old id now point to the new one.
					long placedNote = sp.getLong("widget"+widgetId, 0);
					if (placedNote == noteId) {
						sp.edit().putLong("widget"+widgetId, newId).apply();
					}
				}

				myWidget = new ComponentName(getPackageName(), AppWidget2.class.getName());
				appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);
				
				for (int widgetId : appWidgetIds) {
					long placedNote = sp.getLong("widget"+widgetId, 0);
					if (placedNote == noteId) {
						sp.edit().putLong("widget"+widgetId, newId).apply();
					}
				}
			}
		}
		dataAdapter.close();
		dataAdapter.getFileStreamPath("LoveNote.png").delete();
		startService(new Intent("ACTION_UPDATE", null, this, UpdateService.class));
		fillData();
	}

	/**
	 * Text for toastFromExtern; worker threads set it and then post that runnable.
	 */
	static String msg = null;
	/**
	 * Static handler created when the class loads, bound to that thread's looper, and used for
	 * every runnable posted from other threads.
	 */
	static Handler myHandler = new Handler();

	// Async Displaying of Toast messages
	static Runnable toastFromExtern = new Runnable() {
		@Override
		public void run() {
			if (msg != null)
			{
				// The toast is shown once, then the timer shows it again every second and at the
				// end, keeping the message visible longer than one LENGTH_LONG toast.
				final Toast toast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
				toast.show();
				new CountDownTimer(4000, 1000) {
				     public void onTick(long millisUntilFinished) { toast.show(); }

					public void onFinish() { toast.show(); } 
				}.start();
			}
		}
	};

	/**
	 * The request code decides which onActivityResult case handles the pick; allow_groups lets
	 * groups be chosen too.
	 */
	void pickContact(int contactType, boolean allowGroups) {
		Intent pickIntent = new Intent(this, ContactPickerActivity.class);
		pickIntent.putExtra("allow_groups", allowGroups);
		startActivityForResult(pickIntent, contactType);
	}
	
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Device of the last ConnectThread; the re-pair dialog removes and recreates its bond through
	 * it.
	 */
	private BluetoothDevice btDevice;
	
	/**
	 * Forces a complete reload by marking the screen paused and running onResume again.
	 */
	private Runnable fillFromExtern = new Runnable() {
		@Override
		public void run() {
			isPaused = true;
			onResume();
		}
	};
	
	/**
	 * Value that progressFromExtern applies to the title-bar spinner; ConnectThread sets it before
	 * posting.
	 */
	boolean showIndeterminateProgress = false;
	
	private Runnable progressFromExtern = new Runnable() {
		@Override
		public void run() {
			setProgressBarIndeterminateVisibility(showIndeterminateProgress);
		}
	};

	/**
	 * With no registered contacts the user is asked to invite some; otherwise the picker returns
	 * through case 1779.
	 */
	public void StartContactPickerAndSendNote() {
		if (XMPPTransfer.getNumberOfRegisteredContacts() == 0)
			ContactPickerActivity.InviteContacts(this);
		else
			pickContact(1779, true);
	}

	/**
	 * Starts true so the first connected state starts XMPP; cleared after a start and set again
	 * when connectivity is lost.
	 */
	static boolean mRestartXMPP = true;
	
	/**
	 * Drawer and list are refreshed only when a note was actually handed over for sending.
	 */
	boolean SendNoteAndUpdate(String userid) {
		boolean sent = SendNoteViaXmpp(userid);
		if (sent) {
			if (mDrawerList != null && mGroupTitles != null)
				mDrawerHasActivateItem = ChatViewActivity.fillDrawer(this, mDrawerList, mGroupTitles);
			fillData();
		}
		return sent;
	}

	/**
	 * Sends a fresh copy of the note held in SharingManager.mNoteIdToSend, where 0 means nothing
	 * to send. Without a phone number the copy and recipient are stored in the globals for later;
	 * otherwise group, recipient and sent time are saved and the copy goes to the group members or
	 * the single user.
	 */
	public static boolean SendNoteViaXmpp(String userid) {
		if (SharingManager.mNoteIdToSend != 0) {
			String phonenumber = XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
			LoveNoteInfo info = getNewCopyOfNote(SharingManager.mNoteIdToSend);
	        if (info != null) {
	    		DataAdapter dataAdapter = new DataAdapter();
	    		dataAdapter.open(false);
	   			info.setSendState(4);
	   			dataAdapter.updateLoveNote(info);
	    		dataAdapter.close();
	        	
				SharingManager.mNoteIdToSend = 0;
	            
				if (phonenumber.equals("")) {
					// not registered yet: send the note once the phone number is known
					XMPPPhonenumber.SetNodeId(info.getId());
					App.XMPPGlobals.setSendToUserid(userid);
				} else {
					info.setMsgGroup(userid);
					XMPPTransfer.writeToLogFile("NoteManager.SendNoteViaXmpp: getMsgGroup()="+info.getMsgGroup()+"\n");
					info.setMsgTo(userid);
					info.setSentTime(System.currentTimeMillis());
					dataAdapter.open(false);
					dataAdapter.updateLoveNote(info);
					dataAdapter.close();
					XMPPTransfer xmppTransfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
					// Contact column 19 marks a group; its members' userids are collected and the
					// note goes out as a group note.
					if (XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19)) {
						XMPPTransfer.GroupMember[] cgu = xmppTransfer.getChatGroupUsers(userid);
						ArrayList<String> meToSendList = new ArrayList<String>();
						for (int i = 0, len = cgu.length; i < len; i++)
							meToSendList.add(cgu[i].userid);
						
						Log.d("NoteManagerActivity", "SendNoteViaXmpp(): xmppTransfer.SendGroupNote");
						xmppTransfer.SendGroupNote(info, userid, meToSendList.toArray(new String[meToSendList.size()]));
					}
					else {
						Log.d("NoteManagerActivity", "SendNoteViaXmpp(): xmppTransfer.SendNote");
						xmppTransfer.SendNote(info, userid);
					}
				}
				return true;
	        }
		}
		return false;
	}
	
	/**
	 * Opens the sheet picker for the note; onPause is called first so case 1769 can run a full
	 * onResume.
	 */
	public void ChangeSheetType(long noteId) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		
		final LoveNoteInfo info = dataAdapter.fetchLoveNote(noteId);
		dataAdapter.close();	

		if (info != null) {
			Intent icc = new Intent(this, ChooseSheetActivity.class);
			icc.putExtra("EXTRA_ID", noteId);
			icc.putExtra("EXTRA_SHEET", info.getSheetType());
			onPause();
			startActivityForResult(icc, 1769);
		}
	}

    /**
     * Sets, changes or removes a chat's 4-digit PIN. With a PIN, OK needs the old PIN typed
     * exactly and a new one of 4 or 0 digits; 0 digits removes the lock.
     */
    @SuppressLint("InlinedApi")
	public void onChatAccess(View view) {
		final View myView = (View) view.getParent();
		final ChatGroupAdapter.ViewHolder chatGroup = (ChatGroupAdapter.ViewHolder) myView.getTag();
		
		final String oldPIN = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 15);
		
		if (oldPIN != null && oldPIN.length() > 0) {
			LinearLayout pinLayout = new LinearLayout(this);
			pinLayout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText inputOld = new EditText(this);
			pinLayout.addView(inputOld);
			
			final EditText inputNew = new EditText(this);
			pinLayout.addView(inputNew);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.changePinTitle)).setMessage(getString(R.string.changePinMessage)).setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	String value = inputNew.getText().toString();
	            	if (value.length() == 4) {
						chatGroup.chatAccess.setImageResource(R.drawable.padlock_closed);
			    		XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, value, 15);
	            	} else {
						chatGroup.chatAccess.setImageResource(R.drawable.padlock_opened);
			    		XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, "", 15);
	            	}
	            	mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
	    			try{ dialog.dismiss(); } catch (Exception x) { }
	            }
	        });
	
			inputOld.setInputType(InputType.TYPE_CLASS_NUMBER | (Build.VERSION.SDK_INT >= 11 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
			inputNew.setInputType(InputType.TYPE_CLASS_NUMBER | (Build.VERSION.SDK_INT >= 11 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
			builder.setView(pinLayout);
			final AlertDialog alert = builder.create();

			TextWatcher pinFieldChanged = new TextWatcher() {
			    public void afterTextChanged(Editable s) {
	            	String value = inputNew.getText().toString();
	
	            	alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(inputOld.getText().toString().equals(oldPIN) && (value.length() == 4 || value.length() == 0));
			    }
			    public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    public void	onTextChanged(CharSequence s, int start, int before, int count) {}
			};
			
			inputOld.addTextChangedListener(pinFieldChanged);
			inputNew.addTextChangedListener(pinFieldChanged);
			alert.show();
			// OK starts disabled and only the watcher enables it once the old PIN matches.
			alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		} else {
			final EditText input = new EditText(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.setPinTitle)).setMessage(getString(R.string.setPinMessage)).setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	String value = input.getText().toString();
	            	if (value.length() == 4) {
						chatGroup.chatAccess.setImageResource(R.drawable.padlock_closed);
			    		XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, value, 15);
	            	} else {
						chatGroup.chatAccess.setImageResource(R.drawable.padlock_opened);
			    		XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, "", 15);
	            	}
	            	mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);

	    			try{ dialog.dismiss(); } catch (Exception x) { }
	            }
	        });

			input.setInputType(InputType.TYPE_CLASS_NUMBER | (Build.VERSION.SDK_INT >= 11 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
			builder.setView(input);
			final AlertDialog alert = builder.create();
			input.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {
	            	String value = input.getText().toString();

	            	alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(value.length() == 4 || value.length() == 0);
			    }

			    public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    public void	onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			// Here OK starts enabled, since an empty entry is allowed and the watcher has not
			// fired yet.
			alert.show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d("NoteManagerActivity", "onContextItemSelected()");
		return super.onContextItemSelected(item);
	}

	/**
	 * Adds the version and update entry, and with direct communication the invite and sync
	 * entries, then inflates the XML menu; the counter tracks the index of each added item so its
	 * icon can be set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("NoteManagerActivity", "onCreateOptionsMenu()");
		MenuInflater inflater = getMenuInflater();
		
		try {
			String versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String menuText = versionNumber + " "+ getResources().getString(R.string.update);

			int counter = menu.size();
			menu.add(0, 1800, 0, menuText);		// update entry
			menu.getItem(counter).setIcon(R.drawable.update);
			counter++;
			
			if (App.mUseDirectCommunication) {
				menu.add(0, 1803, 0, getResources().getString(R.string.inviteContacts));	// invite contacts entry
				menu.getItem(counter).setIcon(R.drawable.invite_contacts);
				counter++;
				
				menu.add(0, 1802, 1, getResources().getString(R.string.syncContacts));	// sync contacts entry
				menu.getItem(counter).setIcon(R.drawable.sync);
				counter++;
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		
		inflater.inflate(R.menu.settings, menu);
		// Entries for unsupported home screens or for disabled direct communication are removed.
		if (!DetectHomeScreen.hasSupportedHome())
			menu.removeItem(R.id.menu_setWallPaper);
		if (!App.mUseDirectCommunication)
			menu.removeItem(R.id.menu_newNote);
		return true;
	}

	/**
	 * Runs whenever the menu is shown or invalidated; it opens the database each time to check
	 * whether any note exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean hasNotes = false;
		if (mDataAdapter != null) {
			mDataAdapter.open(true);
			hasNotes = (mDataAdapter.getLastLoveNote() != null);
			mDataAdapter.close();
		}
		
		menu.findItem(R.id.menu_upload).setVisible(hasNotes);

		// On API 23 and above, export and import visibility changes only once storage permission
		// is granted.
		if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			menu.findItem(R.id.menu_export).setVisible(exportIsPossible && hasNotes);
			menu.findItem(R.id.menu_import).setVisible(thereAreImportables);
		}
		
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    	
    	boolean connectionAvailableUS = activeNetInfo != null && activeNetInfo.isConnected() && !activeNetInfo.isRoaming();
		// This entry shows only for the matching region check with a connection that is up and not
		// roaming.
		menu.findItem(R.id.menu_1800flowers).setVisible(App.eitherSimOrTowerIsInUSorCanada() && connectionAvailableUS);
		
		return super.onPrepareOptionsMenu(menu);
	}

	private ActionBarDrawerToggle mDrawerToggle = null;
 	/**
 	 * Filled by ChatViewActivity.fillDrawer, which returns whether the activate entry is shown;
 	 * that entry shifts every fixed drawer position by one.
 	 */
 	ArrayList<ChatGroup> mGroupTitles = new ArrayList<ChatGroup>();
	ListView mDrawerList = null;
	boolean mDrawerHasActivateItem = false;

	/**
	 * The drawer toggle gets the item first so the home icon opens the drawer; the other ids map
	 * to screens, tasks or pickers.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		Log.d("NoteManagerActivity", "onOptionsItemSelected()");
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
			return true;
		
		if (id == R.id.menu_nosapp_website) {
			Intent webIntent = new Intent(this, WebViewerActivity.class);
			startActivity(webIntent);
			return true;
		}

		if (id == R.id.menu_privacy_policy) {
			Intent webIntent = new Intent(this, WebViewerActivity.class);
			webIntent.putExtra("EXTRA_SHOW_PRIVACY_POLICY", true);
			startActivity(webIntent);
			return true;
		}

		if (id == R.id.menu_settings) {
			// onPause is called manually so case 1903's onResume performs the full reload.
			onPause();
			startActivityForResult(new Intent(this, SettingsActivity.class), 1903);
			return true;
		}

		if (id == R.id.menu_1800flowers) {
			WebViewerActivity.countClick("x_love");

			Intent webIntent = new Intent(this, WebViewerActivity.class);
			webIntent.putExtra("EXTRA_SHOW_1800FLOWERS", true);
			startActivity(webIntent);
			return true;
		}

		if (id == R.id.menu_upload) {
			Intent chooseIntent = new Intent(this, ChooseSheetActivity.class);
			chooseIntent.putExtra("EXTRA_SHOW_UPLOAD_ONLY", true);
			// Shares request code 1769 with the sheet picker; case 1769 acts only when the result
			// carries an EXTRA_ID of 0 or above.
			startActivityForResult(chooseIntent, 1769);
			return true;
		}
		
		if (id == R.id.menu_export) {
			// The permission request codes are mapped back to these actions in
			// onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
       	        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946124);
			else
				App.startAsyncTask(new ExportNotesTask());
			return true;
		}

		if (id == R.id.menu_import) {
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
       	        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946132);
			else
				App.startAsyncTask(new ImportNotesTask(false));
			return true;
		}
			
		if (id == R.id.menu_shareApp) {
			shareMan.showShareAppMenu();
			return true;
		}
		
		if (id == 1800) {	// update entry
			// Opens the app's store page, falling back to a browser URL when no activity handles
			// the market scheme.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.misatix.android.lovenotes"));
			if (Build.VERSION.SDK_INT >= 12) {
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			} else
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(marketIntent);
			} catch (Exception x) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.misatix.android.lovenotes"));
				startActivity(browserIntent);
			}
			return true;
		}
		
		if (id == 1802) {	// sync contacts entry
			Log.d("NoteManagerActivity", "onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts");
			XMPPTransfer.writeToLogFile("NoteManagerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
			XMPPTransfer.SyncContacts(true, false);
			return true;
		}
		
		if (id == 1803) {	// invite contacts entry
			ContactPickerActivity.InviteContacts(this);
			return true;
		}

		if (id == R.id.menu_setWallPaper) {
				Intent wallIntent = new Intent(this, WallpaperActivity.class);
				startActivityForResult(wallIntent, 1778);
			return true;
		}
		
		if (id == R.id.menu_newNote) {
			if (!XMPPPhonenumber.ReadPhonenumberOrAskUser(false, true).equals(""))
    			pickContact(1904, true);
			return true;
		}
			
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reloads the list: closes the previous cursor, fetches the sorted notes, records the newest
	 * id, creates the adapter once and later only swaps cursors, then shows the example image when
	 * the list is empty and scrolls to the top.
	 */
	private void fillData() {
		openSubrowView = null;
		SimpleCursorAdapter existingAdapter = (SimpleCursorAdapter)getListAdapter();
		if (existingAdapter != null) {
			Cursor oldCursor = existingAdapter.getCursor();
			if (oldCursor != null)
				oldCursor.close();
		}

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		
		mNotesCursor = dataAdapter.fetchAllLoveNotesSorted();
		
		LoveNoteInfo last = dataAdapter.getLastLoveNote();
		if (last != null)
			topNoteId = last.getId();

		if (existingAdapter == null) {
			String[] from = { "text" };
			int[] to = { R.id.noteManagerRowText };
			setListAdapter(new LoveNoteCursorAdapter(this, R.layout.note_manager_subrow, mNotesCursor, from, to));
		}
		else {
			existingAdapter.changeCursor(mNotesCursor);
			existingAdapter.notifyDataSetChanged();
		}

		final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
		ImageView instructions = (ImageView) findViewById(R.id.examplenote);
		if (instructions != null) {
			if (getListAdapter().getCount() == 0) {
				instructions.setImageResource(R.drawable.lovenote1);
			}

			instructions.setVisibility(getListAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
			
			if (getListAdapter().getCount() > 0)
				myPrefs.edit().putBoolean("createdInitialNote", true).apply();
		}
		dataAdapter.close();
		
		setSelection(0);
	}
	
	/**
	 * Closes any other open bar first, then closes this one if its icons have bottom padding or it
	 * is the remembered view, otherwise opens it; closing stores -2 so newView adopts no row.
	 */
	public void onToggleSubRow(View view) {
		Log.d("NoteManagerActivity", "onToggleSubRow()");
		View subRowView = (View) view.getParent().getParent();
		
		if (openSubrowView != null && !openSubrowView.equals(subRowView)) {
			onCloseSubRow(openSubrowView);
		}
		
    	ImageView imageView = (ImageView) subRowView.findViewById(R.id.iconDelete);

    	if (imageView.getPaddingBottom() > 0 || (openSubrowView != null && openSubrowView.equals(subRowView))) {
    		openSubrowId = -2;
    		openSubrowView = null;

    		onCloseSubRow(subRowView);
    	}
    	else {
    		View parent = (View) view.getParent().getParent();
    		LoveNoteInfo info = (LoveNoteInfo) parent.getTag();
    		openSubrowId = info.getId();
    		
    		openSubrowView = subRowView;
    		onOpenSubRow(subRowView);
    	}
	}
	
	/**
	 * Zero padding is the closed marker that onToggleSubRow reads.
	 */
	public void onCloseSubRow(View subRowView) {
		ImageView imageView = (ImageView) subRowView.findViewById(R.id.toggleSubRow);
		imageView.setImageResource(R.drawable.down);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconDelete);
		imageView.setImageBitmap(null);
		imageView.setPadding(0, 0, 0, 0);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconEdit);
		imageView.setImageBitmap(null);
		imageView.setPadding(0, 0, 0, 0);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconSendDirect);
		imageView.setImageBitmap(null);
		imageView.setPadding(0, 0, 0, 0);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconBugMe);
		imageView.setImageBitmap(null);
		imageView.setPadding(0, 0, 0, 0);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconTwitFaceBlueMail);
		imageView.setImageBitmap(null);
		imageView.setPadding(0, 0, 0, 0);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconAlwaysOnTop);
		imageView.setImageBitmap(null);
		imageView.setPadding(0, 0, 0, 0);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconAlarm);
		imageView.setImageBitmap(null);
		imageView.setPadding(0, 0, 0, 0);
		
		imageView = (ImageView) subRowView.findViewById(R.id.iconTop);
		imageView.setImageBitmap(null);
		imageView.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Asks for confirmation, then unpins the note, drops its calendar entry and handles the
	 * wallpaper before deleting; the list reloads only when the delete succeeded.
	 */
	public void onDeleteClick(View view) {
		Log.d("NoteManagerActivity", "onDeleteClick()");
		final View parent = (View) view.getParent().getParent().getParent();
		final LoveNoteInfo info = (LoveNoteInfo) parent.getTag();

		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.delete_note).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    @SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
				if (openSubrowId == info.getId()) {
					openSubrowId = -1;
					openSubrowView = null;
				}

				if (alwaysOnTopIds.containsId(info.getId())) {
					alwaysOnTopIds.removeId(info.getId());
					Intent overlayIntent = new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null, NoteManagerActivity.this, NotificationService.class);
					overlayIntent.putExtra("EXTRA_REMOVE_OVERLAY", true);
					startService(overlayIntent);
				}
    			mDataAdapter.getFileStreamPath("LoveNote.png").delete();
				startService(new Intent("ACTION_UPDATE", null, NoteManagerActivity.this, UpdateService.class));
		    	
		        long calendarEvent = info.getAlarmEventId();
				if (Build.VERSION.SDK_INT >= 14 && calendarEvent > 0) {
					// delete calender entry first
					getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, calendarEvent), null, null);
					
					info.setAlarmEventId(0);
				}

				DrawingHelpers.checkWallpaperCompetence();
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
				long id = sp.getLong("wallpaperId", -1);
				int alpha = sp.getInt("wallpaperAlpha", 128);
				int tiles = sp.getInt("wallpaperTiles", 0);
				boolean updateWallpaper = false;
				// Deleting the wallpaper note resets the wallpaper preferences and forces a
				// rebuild with 0 tiles; other tiled wallpapers are rebuilt when the tile count is
				// above 1.
				if (id == info.getId()) {
					sp.edit().putLong("wallpaperId", -1).putInt("wallpaperTiles", 0).apply();
					
					tiles = 0;
					updateWallpaper = true;
				}
				
				if (DataAdapter.DeleteNote(info.getId())) {
					if (tiles > 1 || updateWallpaper)
						DrawingHelpers.generateWallpaper(NoteManagerActivity.this, id, alpha, tiles);
					myHandler.post(fillFromExtern);
					startService(new Intent("ACTION_UPDATE", null, NoteManagerActivity.this, UpdateService.class));
				}
		    }
		}).setNegativeButton(android.R.string.no, null).create().show();
	}
	
	/**
	 * Builds the edit menu from the note's state, and stores the note id before the camera or
	 * gallery entries so the new image is attached to this note.
	 */
	public void onEditClick(final View view) {
		Log.d("NoteManagerActivity", "onEditClick()");
		final View parent = (View) view.getParent().getParent().getParent();
		final LoveNoteInfo info = (LoveNoteInfo) parent.getTag();
 
		final long noteId =  info.getId();
		IconContextMenu iconContextMenu = new IconContextMenu(this);
		iconContextMenu.addItem(R.string.changeSheet, R.drawable.sheet, 2371003);
		boolean hasMask = TemplateManager.getMaskBitmap(this, info.getSheetType()) != null;
		// The colour entry needs a hue other than 360 and either no photo, a scaled photo or a
		// sheet with a mask. Example: an unscaled photo on a sheet without a mask gets no colour
		// entry.
		if ((!info.hasPhoto() || info.hasScaledPhoto() || hasMask) && info.getHueValue() != 360)
			iconContextMenu.addItem(R.string.changeColor, R.drawable.color, 2371002);
		iconContextMenu.addItem(R.string.createTextNote, R.drawable.type, 2371004);
		iconContextMenu.addItem(R.string.createDrawing, R.drawable.draw, 2371005);
		if (info.hasPhoto())
			iconContextMenu.addItem(R.string.chooseImage, R.drawable.imageedit, 2371010);
		else {
			iconContextMenu.addItem(R.string.createPhoto, R.drawable.camera, 2371009);
			iconContextMenu.addItem(R.string.chooseImage, R.drawable.image, 2371008);
		}
		
		iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            @Override
            public void onClick(int menuId) {
            	if (menuId == 2371003) {
            		// open the sheet picker
            		ChangeSheetType(noteId);
            	}
            	else if (menuId == 2371002) {
            		// open the color picker
    				ChangeNoteColor(noteId);
            	}
            	else if (menuId == 2371004) {
            		Intent edit = new Intent(NoteManagerActivity.this, TextNoteActivity.class);
            		edit.putExtra("EXTRA_ID", noteId);
            		startActivityForResult(edit, 0);
            	}
            	else if (menuId == 2371005) {
            		// open the note editor
            		Intent edit = new Intent(NoteManagerActivity.this, DrawNoteActivity.class);
            		edit.putExtra("EXTRA_ID", noteId);
            		startActivityForResult(edit, 0);
            	}
            	else if (menuId == 2371010) {
            		// open the photo editor
            		Intent edit = new Intent(NoteManagerActivity.this, PhotoNoteActivity.class);
            		edit.putExtra("EXTRA_ID", noteId);
            		startActivityForResult(edit, 0);
            	}
            	else if (menuId == 2371008) {
					idOfNoteToAddImageTo = info.getId();
            		onChooseImageButtonClick(view);
            	}
            	else if (menuId == 2371009) {
					idOfNoteToAddImageTo = info.getId();
            		onShootNoteButtonClick(view);
            	}
            }
        });
		iconContextMenu.createMenu("", 0).show();
	}
	
	public void onTopClick(View view) {
		Log.d("NoteManagerActivity", "onTopClick()");
		final View parent = (View) view.getParent().getParent().getParent();
		final LoveNoteInfo info = (LoveNoteInfo) parent.getTag();

		MoveNoteToTop(info.getId());
	}

	/**
	 * Note whose alarm is being edited; kept in a field so alarmThisNote can still run after the
	 * calendar permission grant.
	 */
	LoveNoteInfo noteToAlarm;
	
	/**
	 * The row tag is three parents above the clicked icon; on API 23 and above the calendar
	 * permission is requested first.
	 */
	public void onAlarmClick(View view) {
		Log.d("NoteManagerActivity", "onAlarmClick()");
		View parent = (View) view.getParent().getParent().getParent();
		noteToAlarm = (LoveNoteInfo) parent.getTag();

		if (noteToAlarm != null) {
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[] {Manifest.permission.WRITE_CALENDAR}, 78946128);
			else
				alarmThisNote();
		}
	}

	/**
	 * Records the current alarm type and sound so case 1776 can cancel the old pending alarm.
	 */
	public void alarmThisNote() {
		if (noteToAlarm != null) {
			Intent intentAlarm = new Intent(this, ChooseAlarmActivity.class);
			intentAlarm.putExtra("EXTRA_ID", noteToAlarm.getId());
			intentAlarm.putExtra("EXTRA_ALARM_TYPE", noteToAlarm.getAlarmType());
			intentAlarm.putExtra("EXTRA_ALARM_TIME", noteToAlarm.getAlarmTime());
			intentAlarm.putExtra("EXTRA_ALARM_SOUND", noteToAlarm.getAlarmSound());
			intentAlarm.putExtra("EXTRA_SNOOZE_INTERVAL", noteToAlarm.getSnoozeInterval());
			oldAlarmType = noteToAlarm.getAlarmType();
			oldAlarmSound = noteToAlarm.getAlarmSound();
			startActivityForResult(intentAlarm, 1776);
		}
	}

	/**
	 * The note id waits in SharingManager.mNoteIdToSend until a contact is picked.
	 */
	public void onSendDirectClick(View view) {
		Log.d("NoteManagerActivity", "onSendDirectClick()");
		View parent = (View) view.getParent().getParent().getParent();
		final LoveNoteInfo info = (LoveNoteInfo) parent.getTag();

		SharingManager.mNoteIdToSend = info.getId();
		StartContactPickerAndSendNote();
	}

	/**
	 * Toggles the note's bug-me mode between 1 and 2 through 3 minus the mode, resolving 0 from
	 * the global setting first. Example: mode 0 with the global setting on counts as 1 and becomes
	 * 2.
	 */
	public void onBugMeClick(View view) {
		Log.d("NoteManagerActivity", "onBugMeClick()");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
		
		View parent = (View) view.getParent().getParent().getParent();
		final LoveNoteInfo info = (LoveNoteInfo) parent.getTag();

		int originalBugMeMode = info.getBugMeMode();
		if (originalBugMeMode == 0)
			originalBugMeMode = sp.getBoolean("enableBugMe", false) ? 1 : 2;

		int newBugMeMode = 3 - originalBugMeMode;			// Dependent on existing notifier mode values. Have to be updated when the other values change.
		info.setBugMeMode(newBugMeMode);
		
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		dataAdapter.updateLoveNote(info);
		dataAdapter.close();

		if (newBugMeMode == 1)
			sp.edit().putBoolean("someSingleBugMe", true).apply();

		// The first toggle ever sends an explanatory alert and sets the counter to 1, so it
		// appears only once.
		if (sp.getInt("singleNoteDontBugMeCounter", 0) == 0) {
			Intent overlayIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null, this, NotificationService.class);
			overlayIntent.putExtra("EXTRA_ID", info.getId());
			overlayIntent.putExtra("EXTRA_ENFORCE_BUGME", true);
			startService(overlayIntent);
			sp.edit().putInt("singleNoteDontBugMeCounter", 1).apply();
		}
		
		// Re-opening the bar redraws the bug-me icon with the new mode.
		if (openSubrowView != null)
			onOpenSubRow(openSubrowView);
	}
		
	/**
	 * Walks up the parents until the view directly inside the ListView, the row carrying the note
	 * tag, whatever the icon's nesting depth.
	 */
	public void onTwitFaceBlueMailClick(View view) {
		Log.d("NoteManagerActivity", "onTwitFaceBlueMailClick()");
		
		while (!(view.getParent() instanceof ListView)) {
			view = (View)view.getParent();
		}
		LoveNoteInfo info = (LoveNoteInfo) view.getTag();
		
		shareMan.showShareNoteMenu(info.getId());
	}
	
	/**
	 * Toggles the pin; unpinning also tells the overlay service to remove the overlay, and the
	 * list reloads for the pin icon.
	 */
	public void onAlwaysOnTopClick(View view) {
		Log.d("NoteManagerActivity", "onAlwaysOnTopClick()");
		View parent = (View) view.getParent().getParent().getParent();
		final LoveNoteInfo info = (LoveNoteInfo) parent.getTag();
		long id = info.getId();
		
		Intent overlayIntent = new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null, this, NotificationService.class);
		if (alwaysOnTopIds.containsId(id)) {
			alwaysOnTopIds.removeId(id);
			overlayIntent.putExtra("EXTRA_REMOVE_OVERLAY", true);
		}
		else {
			alwaysOnTopIds.addId(id);
		}
		startService(overlayIntent);
		fillData();
	}
	
	/**
	 * After the interval for the current level has passed since bug-me was disabled, the counter
	 * becomes 2; with counter 2 and bug-me enabled or once disabled, the new note's id is queued
	 * for the prompt in case 0.
	 */
	public void bugWithBugMe(long id) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
		
		long currentTime = System.currentTimeMillis();
		long lastBugMeDisable = sp.getLong("lastBugMeDisableTime", 0);
		int level = sp.getInt("bugMeDisableLevel", 0);
		if (lastBugMeDisable > 0 && currentTime - lastBugMeDisable > disabledBugMeInterval[level]) {
			sp.edit().putInt("singleNoteDontBugMeCounter", 2).apply();
		}

		if (sp.getBoolean("enableBugMe", false) || lastBugMeDisable > 0) {
			if (sp.getInt("singleNoteDontBugMeCounter", 0) == 2)
				askForBugMeId = id;
		}
	}

	/**
	 * Creates a text note on the default sheet, expiring one week later, counts and reports the
	 * creation, renders and stores its sheet image, then opens the text editor and asks for a
	 * sheet when the list is empty.
	 */
	public void onTextNoteButtonClick(View view) throws IOException {
		Log.d("NoteManagerActivity", "onTextNoteButtonClick()");
    	Calendar calendarOutdated = Calendar.getInstance();
    	// add() carries into the year, so near the end of December the expiry moves into the
    	// next year and stays one week ahead.
    	calendarOutdated.add(Calendar.DAY_OF_YEAR, 7);
    	// The expiry is one week from now on the calendar, which also carries across the end of
    	// the year.
    	long expired = calendarOutdated.getTimeInMillis();
        long current = System.currentTimeMillis();

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
    	int sheet = prefs.getInt("defaultSheetType", 1);

        // A new note is built from 0, the creation time, the expiry and the sheet type; the store
        // assigns its real id.
        LoveNoteInfo info = new LoveNoteInfo(0, current, expired, sheet);
		
        final DataAdapter da = new DataAdapter();
		da.open(false);
        long noteId = da.createLoveNote(info);
		da.close();
        
		int oldCounter = prefs.getInt("noteCreationCount", 0);
        prefs.edit().putInt("noteCreationCount", oldCounter+1).apply();

        Tracker t = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("NoteManager");
        t.send(new HitBuilders.EventBuilder()
            .setAction("createTextNote")
            .setCategory("myEventCategory")
            .build());
        
        bugWithBugMe(noteId);
		
		Bitmap sheetBitmap = TemplateManager.getSheetBitmap(this, info.getSheetType());
		Bitmap maskBitmap = TemplateManager.getMaskBitmap(this, info.getSheetType());

		Bitmap resultBitmap = DrawingHelpers.getSheetBitmap(da, sheetBitmap, maskBitmap, info);
		
        FileOutputStream fos = null;
        try {
			fos = da.openSheetFileOutput(noteId);
			resultBitmap.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, fos);
        } catch (Exception x) {
            Log.d("NoteManagerActivity", "onTextLoveNoteButtonClick(): " + x);
        }
        finally {
            if (fos != null) {
                try {
    				fos.close();
                } catch (IOException x) {
                }
            }
        }
        
		Intent i = new Intent(this, TextNoteActivity.class);
		i.putExtra("EXTRA_ID", noteId);
		if (getListAdapter() == null || getListAdapter().getCount() == 0)
			i.putExtra("EXTRA_ASK_SHEET", true);
        startActivityForResult(i, 0);
	}

	/**
	 * Same creation steps as the text note but without pre-rendering the sheet image; the drawing
	 * editor is opened instead.
	 */
	public void onDrawNoteButtonClick(View view) throws IOException {
		Log.d("NoteManagerActivity", "onDrawNoteButtonClick()");
    	Calendar calendarOutdated = Calendar.getInstance();
    	calendarOutdated.add(Calendar.DAY_OF_YEAR, 7);
    	long expired = calendarOutdated.getTimeInMillis();
        long current = System.currentTimeMillis();
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	int sheet = prefs.getInt("defaultSheetType", 1);
    	
        LoveNoteInfo info = new LoveNoteInfo(0, current, expired, sheet);
        
        final DataAdapter da = new DataAdapter();
		da.open(false);
        long noteId = da.createLoveNote(info);
		da.close();
		
		int oldCounter = prefs.getInt("noteCreationCount", 0);
        prefs.edit().putInt("noteCreationCount", oldCounter+1).apply();

        Tracker t = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("NoteManager");
        t.send(new HitBuilders.EventBuilder()
            .setAction("createDrawingNote")
            .setCategory("myEventCategory")
            .build());
        
        bugWithBugMe(noteId);
		
		Intent i = new Intent(this, DrawNoteActivity.class);
		i.putExtra("EXTRA_ID", noteId);
		if (getListAdapter().getCount() == 0)
			i.putExtra("EXTRA_ASK_SHEET", true);
        startActivityForResult(i, 0);
	}

    /**
     * Both permissions use request code 78946123, so a grant re-enters this method, which then
     * checks the next one before shooting.
     */
    @SuppressLint("NewApi")
	public void onShootNoteButtonClick(@SuppressWarnings("unused") View view) {
		Log.d("NoteManagerActivity", "onShootNoteButtonClick()");
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
       	    requestPermissions(new String[] {Manifest.permission.CAMERA}, 78946123);
		else if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
       	    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946123);
		else
			try {
				actuallyShootPicture();
			} catch (IOException x) {
				Log.d("NoteManagerActivity", "ohoh");
			}
	}

	/**
	 * Only the first grant result is checked and a denial does nothing; the GET_ACCOUNTS request
	 * from onStart has no case here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		switch (requestCode) {
			case 78946123:	/* camera */			onShootNoteButtonClick(null);		break;
			case 78946124:	/* export */			App.startAsyncTask(new ExportNotesTask());		break;
			case 78946125:	/* choose image */		onChooseImageButtonClick(null);		break;
			case 78946127:	/* selfie */			onSelfieCheckNew();		break;
			case 78946128:	/* calendar */			alarmThisNote();		break;
			case 78946132:	/* import */			App.startAsyncTask(new ImportNotesTask(false));		break;
		}
	}

	/**
	 * Prepares the lovenotes folder and removes any old photo there, then lets the camera write
	 * into a new media entry whose URI is kept in App.mCameraTempUri for case 1902.
	 */
	public void actuallyShootPicture() throws IOException {
		final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String sPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
		
		File pathe = new File(sPath);
		if (!pathe.exists())
			pathe.mkdir();

		String destination = sPath + File.separator + "photo.jpg";
    	File file = new File(destination);
		if (file.exists())
			file.delete();
			
    	try {
    		ContentValues cv = new ContentValues(1);
    		cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");

	    	App.mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
	        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

	    	if (App.mCameraTempUri != null) {
	        	camera.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
	    		camera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	    		startActivityForResult(camera, 1902);
	    	}

    	} catch (Exception x) {
   		    Log.d("NoteManagerActivity", "onShootNoteButtonClick(): " + x);
   		    View button = findViewById(R.id.shootNoteButton);
   		    if (button != null) button.setEnabled(false);
    	}
    }
	
    /**
     * With storage permission the gallery picker opens and returns through case 1901; without it
     * the grant re-enters this method.
     */
    @SuppressLint("NewApi")
	public void onChooseImageButtonClick(@SuppressWarnings("unused") View view) {
		Log.d("NoteManagerActivity", "onChooseImageButtonClick()");
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
       	    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946125);
		else
		{
	    	Intent im = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    	im.setType("image/*");
	    	try {
	    		startActivityForResult(im, 1901);
	    	} catch (Exception x) {
	    		Log.d("NoteManagerActivity", "onChooseImageButtonClick(): " + x);
	    	}
		}
    }
	
    @SuppressWarnings("unused")
	public void onCopyrightTextViewClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(Uri.parse(getResources().getString(R.string.nosltd_url)), "text/html");
        try {
        	startActivity(intent);
        } catch (Exception x) {
        	Log.d("NoteManagerActivity", "onCopyrightTextViewClick(): " + x);
        }
    }

	/**
	 * Walks the notes from the last by sentTime backwards, deleting every one whose message group
	 * starts with the partner id; the drawer is rebuilt only when every delete succeeded, and the
	 * chat's PIN is cleared afterwards.
	 */
	void deleteChat(String partnerId) {
		DataAdapter dataAdapter = new DataAdapter();
		boolean success = true;
		dataAdapter.open(true);
		Cursor cursor = dataAdapter.fetchAllLoveNotes(null, "sentTime");

		if (cursor != null) {
			if (cursor.moveToLast()) {
				while (!cursor.isBeforeFirst()) {
					LoveNoteInfo info = DataAdapter.createLoveNoteInfoFromCursor(cursor);
					if (info != null && partnerId != null && info.getMsgGroup() != null && info.getMsgGroup().startsWith(partnerId))
						success &= DataAdapter.DeleteNote(info.getId());
					cursor.moveToPrevious();
				}
			}
			cursor.close();
		}
		dataAdapter.close();
		
		if (success)
			mDrawerHasActivateItem = ChatViewActivity.fillDrawer(this, mDrawerList, mGroupTitles);
		
		XMPPTransfer.updateXMPPContactInDBbyUserid(partnerId, "", 15);
	}
	
	/**
	 * Opens the chat directly when it has no PIN. Otherwise OK is enabled only while the typed
	 * text equals the stored PIN, and the chat is stored as current before this screen finishes.
	 */
	@SuppressLint("InlinedApi")
	void startChatWith(final String partnerId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
		final Intent marketIntent = new Intent(this, ChatViewActivity.class);
		marketIntent.putExtra("EXTRA_CHAT_WITH", partnerId);

		final String lockedPIN = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 15);
		if (lockedPIN == null || lockedPIN.length() == 0) {
			prefs.edit().putString("currentChatWith", partnerId).apply();
			finish();								
			startActivity(marketIntent);
		}
		else {
			final EditText input = new EditText(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.enterPinTitle)).setMessage(getString(R.string.enterPinMessage)).setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	String value = input.getText().toString();
	            	
	            	boolean correctPIN = value.length() == 4 && value.equals(lockedPIN);
	            	if (correctPIN) {
	        			prefs.edit().putString("currentChatWith", partnerId).apply();
	        			finish();								
	        			startActivity(marketIntent);
	            	} else
	            		XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
	    			try{ dialog.dismiss(); } catch (Exception x) { }
	            }
	        });
			
			input.setInputType(InputType.TYPE_CLASS_NUMBER | (Build.VERSION.SDK_INT >= 11 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
			builder.setView(input);
			final AlertDialog alert = builder.create();
			input.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {
	            	String value = input.getText().toString();

	            	alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(value.equals(lockedPIN) && (value.length() == 4 || value.length() == 0));
			    }

			    public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    public void	onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			alert.show();
		}
	}

	/**
	 * Records the current activity name and asks for GET_ACCOUNTS on API 23 and above each time
	 * the screen starts.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		App.setCurrentActivity(getLocalClassName());
		
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
       	    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 78946130);
	}
	
    /**
     * Client side of the Bluetooth transfer: connects to the chosen device and sends the note in
     * SharingManager.mNoteIdToSend with its files; uses the same service UUID as the listening
     * side.
     */
    class ConnectThread extends Thread {
        private final UUID MY_UUID = UUID.fromString("2617e950-1f67-11e2-81c1-0800200c9a66");
    	private BluetoothSocket mmSocket = null;

        /**
         * From API 10 an insecure RFCOMM socket is created, otherwise a secure one; on failure the
         * socket stays null and an error toast is shown.
         */
        @SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {
        	Log.d("NoteManagerActivity", "ConnectThread()");
            
            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try {
            	btDevice = device;
                if (Build.VERSION.SDK_INT >= 10)
                    mmSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                else
                	mmSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) { 
            	Log.d("NoteManagerActivity", "createInsecureRfcommSocketToServiceRecord failed: "+e);
            	msg = getResources().getString(R.string.error)+": "+e;
            	myHandler.post(toastFromExtern);
            }
        }
        
        /**
         * Exchanges version codes as two bytes each, high byte first. A newer peer only triggers a
         * warning; an older peer with a version below 128 ends the transfer. Example: own 300
         * against peer 200 continues silently, since 200 is not below 128.
         */
        void SendBlueMessage() {
        	showIndeterminateProgress = true;
        	myHandler.post(progressFromExtern);
			try {
	            OutputStream oos = mmSocket.getOutputStream();
	            InputStream is = mmSocket.getInputStream();
	            
				int oversion = -1;
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);					
					oversion = pinfo.versionCode;
				} catch (PackageManager.NameNotFoundException e1) {
					Log.d("NoteManagerActivity", "getPackageInfo() failed");
					oversion = 0;
				}
				// write(int) sends only the low eight bits of its argument, so the two writes
				// carry bits 8 to 15 and 0 to 7.
				oos.write(oversion >> 8);
				oos.write(oversion & 255);
				int version = is.read() << 8;
				version += is.read();

				if (oversion != version) {
					if (oversion < version) {
						msg = getResources().getString(R.string.transferToNewer);
						myHandler.post(toastFromExtern);
					} 
					else if (version < 128) {
						msg = getResources().getString(R.string.transferToOlder);
						myHandler.post(toastFromExtern);
	
						showIndeterminateProgress = false;
						myHandler.post(progressFromExtern);
						cancel();
						return;
					}
				}
				
        		DataAdapter da = new DataAdapter();
        		da.open(false);	            

        		// The alarm fields are cleared while the note is written to the stream, so the
        		// receiver gets no alarm, and restored afterwards; the local copy is then saved
        		// with auto-delete time 0.
        		LoveNoteInfo info = da.fetchLoveNote(SharingManager.mNoteIdToSend);

        		SharingManager.mNoteIdToSend = 0;
        		
        		int t = info.getAlarmType();
        		long at = info.getAlarmTime();
        		String ts = info.getAlarmSound();
        		info.setAlarmType(0);
        		info.setAlarmTime(0);
        		info.setAlarmSound(null);

        		info.setSentTime(System.currentTimeMillis());
        		info.WriteToStream(oos);
	            Log.d("NoteManagerActivity", "LoveNoteInfo sent via bluetooth!");
                oos.flush();
                
                // Set it local back to what it was ...
    			info.setAlarmType(t);
    			info.setAlarmTime(at);
    			info.setAlarmSound(ts);
    			
    			info.setAutoDeleteTime(0);
    			da.updateLoveNote(info);
        		da.close();	            

        		// Each present file is framed as an 8-byte big-endian length followed by its
        		// bytes, drawing first and then photo; the receiver knows which frames follow from
        		// the note's own flags.
        		byte[] buffer = new byte[8192];
        		if (info.hasDrawing()) {
		        	long bytesToSend = mDataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(info.getId())).length();
		        	Log.d("NoteManagerActivity", "drawing bytes to send: 8 + "+bytesToSend);
        			ByteBuffer bb = ByteBuffer.allocate(8);
	        		bb.putLong(bytesToSend);
                	oos.write(bb.array());
		        	FileInputStream fis = mDataAdapter.openDrawingFileInput(info.getId());
		        	
		        	int rb = 0;
		        	try {
			        	while ((rb = fis.read(buffer)) != -1) {
			        		oos.write(buffer, 0, rb);
			        		oos.flush();
			        	}
		        	} finally {
			        	fis.close();
		        	}
        			Log.d("NoteManagerActivity", "drawingdata sent via bluetooth!");
	            }
        		
        		if (info.hasPhoto()) {
		        	long bytesToSend = mDataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(info.getId())).length();
		        	Log.d("NoteManagerActivity", "photo bytes to send: 8 + "+bytesToSend);
        			ByteBuffer bb = ByteBuffer.allocate(8);
	        		bb.putLong(bytesToSend);
                	oos.write(bb.array());
		        	FileInputStream fis = mDataAdapter.openPhotoFileInput(info.getId());
		        	
		        	int rb = 0;
		        	try {
			        	while ((rb = fis.read(buffer)) != -1) {
			        		oos.write(buffer, 0, rb);
			        		oos.flush();
			        	}
		        	} finally {
			        	fis.close();
		        	}
        			Log.d("NoteManagerActivity", "photodata sent via bluetooth!");
	            }

            	// Waits for one byte from the peer before closing the streams, then shows the
            	// saved toast.
            	is.read();
            	
            	is.close();
            	oos.close();
            	
            	msg = getResources().getString(R.string.saved);
            	myHandler.post(toastFromExtern);
			}
			catch (IOException x) {
				Log.d("NoteManagerActivity", "IOException: "+x);
				msg = getResources().getString(R.string.error)+": "+x;
            	myHandler.post(toastFromExtern);
			}
			
			showIndeterminateProgress = false;
			myHandler.post(progressFromExtern);
        }
        
        /**
         * Connects, sends and closes the socket; a failed connect posts the re-pair dialog instead
         * of sending.
         */
        @SuppressLint("NewApi")
		public void run() {
        	Log.d("NoteManagerActivity", "ConnectThread::run()");

            // Cancel discovery because it will slow down the connection
            if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
           	 mBluetoothAdapter.cancelDiscovery();
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                mmSocket.connect();
            } catch (Exception connectException) {
                // Unable to connect; offer to re-pair the devices
            	Log.d("NoteManagerActivity", "mmSocket.connect failed in ConnectThread::run: "+connectException);
            	myHandler.post(askForBlueUnRePair);
                return;
            }

            SendBlueMessage();
            
            cancel();
        }

        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
        	// Closes the socket and unregisters the re-pair receiver; exceptions from either step
        	// are only logged.
        	Log.d("NoteManagerActivity", "ConnectThread::cancel()");
            try {
                mmSocket.close();

                if (mBlueSearchReceiver != null) {
    			    unregisterReceiver(mBlueSearchReceiver);
    			    mBlueSearchReceiver = null;
    			}
            } catch (Exception x) {
            	Log.d("NoteManagerActivity", "Exception: "+x);
            }
            mmSocket = null;
        }
    }

    /**
     * After the user agrees, removes the bond with the last device by reflection and registers a
     * receiver for bond changes; bond state 10 re-creates the bond, and state 11 waits 666 ms and
     * starts a new ConnectThread for that device. Found and discovery-finished broadcasts are only
     * logged.
     */
    private Runnable askForBlueUnRePair = new Runnable() {
		@Override
		public void run() {
			new AlertDialog.Builder(NoteManagerActivity.this).setTitle(R.string.app_name).setMessage(R.string.bluetoothRepair).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
	            	try {
			            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		            	intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			            

			            mBlueSearchReceiver = new BroadcastReceiver() {
			            	
			            	@Override
			                public void onReceive(Context context, Intent intent) {
			                    String action = intent.getAction();
			                    Log.d("NoteManagerActivity", "onReceive(): "+action);

			                    BluetoothDevice remote = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			    				int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
			                    
			                    if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				                	try {
				                		if (bondState == 10) {
				                			Method m2 = btDevice.getClass().getMethod("createBond", (Class[]) null);
				                			m2.invoke(btDevice, (Object[]) null);
				    	    			}
				                		else if (bondState == 11) {
				                			Thread.sleep(666);
				                			new ConnectThread(remote).start();
				                		}
				                	}
				                	catch (Exception x) {
				                		Log.d("NoteManagerActivity", "askForBlueUnRePair().onReceive(): "+x);
				    	    		}
			                    }
			                }
			            };
			            
			            registerReceiver(mBlueSearchReceiver, intentFilter);
			            
			            Method m1 = btDevice.getClass().getMethod("removeBond", (Class[]) null);
		    	        m1.invoke(btDevice, (Object[]) null);	// triggers BOND_STATE_CHANGED
	    	        }
	            	catch (Exception x) {
			    		Log.d("NoteManagerActivity", x.getMessage());
			    		// An exception with the message "Service discovery failed" becomes a hint
			    		// that the receiver needs this app; any other exception is shown as it is.
			    		if (x.getMessage().equals("Service discovery failed"))
			    			msg = getResources().getString(R.string.error)+": "+getResources().getString(R.string.receiverNeedsApp);
			    		else
			    			msg = getResources().getString(R.string.error)+": "+x;
			    		myHandler.post(toastFromExtern);
		    		}
			    }
			}).create().show();
		}
	};
}
