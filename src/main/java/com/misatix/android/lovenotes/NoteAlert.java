/*
 * Shows one or more notes as a full-screen alert over the lock screen and works through a stack of
 * them. onCreate fills notesToShow with the requested note and, for alarms or calls without a note
 * id, with due or bugMe notes, picks the window flags, and calls showNextAlert to bind the first
 * note. onWindowFocusChanged places the buttons over the scaled image and starts the auto-close
 * timer. A click, a phone shake or the autoEnd timer then updates the note's alarm or seen state
 * in the database and moves to the next note or finishes. While the bugMe dialog is open
 * (bugMeChoice non-null), clicks, shake-close and auto-close are all suppressed until the
 * onOKButton handlers finish it.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own sensor and click listener, so shakes, buttons and the simulated click from
 * autoEnd all reach the same instance state.
 */
public class NoteAlert extends Activity implements SensorEventListener, View.OnClickListener {
	
	/**
	 * Stack built once in onCreate; showNextAlert skips null entries.
	 */
	ArrayList<DataAdapter.LoveNoteInfo> notesToShow = null;
	/**
	 * Points past the note being shown: after showNextAlert binds a note, that note sits at
	 * currentNoteIndex - 1, which onOKButtonClick relies on.
	 */
	int currentNoteIndex = 0;

	// This is to avoid sensor listener triggering the alert to close immediately
	// even if the user is still holding the phone that just alerted him:
	private float[] lastValues1, lastValues2;
	/**
	 * Static, so shared across instances; onResume and a detected shake reallocate and zero all
	 * six.
	 */
	static int accIndex1, accIndex2; // array index
	static float accSum1, accSum2; // overall accumulation
	static float accArr1[], accArr2[]; // accumulation array

	/**
	 * Starts as EXTRA_ID, or -1 if the intent has none, then is overwritten by showNextAlert with
	 * the shown note's id, which onClick refetches.
	 */
	private long noteId;
	/**
	 * Set when EXTRA_ALARM_TYPE is positive; it shows close and snooze, blocks shake-close,
	 * selects the 3-minute auto-close and allows snoozing. showNextAlert clears it from the second
	 * note on.
	 */
	boolean isAlarmed = false;

	ImageView noteImageView = null;
	ImageView closeButton = null;
	ImageView snoozeButton = null;
	ImageView editButton = null;
    LinearLayout deleteAndCopy = null;
    ImageView deleteButton = null;
    ImageView copyButton = null;
    ImageView shareButton = null;
    ImageView copyClipboardButton = null;
    ImageView seenButton = null;
	TextView fromSender = null;
	LinearLayout bugMeChoice = null;
	private SensorManager sm;
	private PhoneStateListener phoneStateListener; // for hangup detection
	private String firstSensor;
	private Handler myHandler;
	private SharingManager shareMan;
	@SuppressLint("NewApi")
	boolean showNextAlert() {
		DataAdapter mDb = new DataAdapter();
		File file = null;
		DataAdapter.LoveNoteInfo ni = null;
		// Notes whose file is missing are skipped while later notes remain; only the last
		// candidate reaches the render step below with a missing file. Example: three notes where
		// only the second has a file stop the loop with currentNoteIndex 2.
		while ((file == null || !file.exists()) && currentNoteIndex < notesToShow.size()) {
			ni = notesToShow.get(currentNoteIndex);
			if (ni != null) {
				// Sheet notes use the rendered result image; sheet type -1 uses the photo file
				// when there is a photo, else the result image.
				if(ni.getSheetType() != -1) {
            		file = mDb.getFileStreamPath(DataAdapter
                            .getResultFileName(ni.getId()));
				}
				else {
					if(ni.hasPhoto()) {
	            		file = mDb.getFileStreamPath(DataAdapter
	                            .getPhotoFileName(ni.getId()));
	            	}
	            	else {
	            		file = mDb.getFileStreamPath(DataAdapter
	                            .getResultFileName(ni.getId()));
	            	}
				}
			}
			currentNoteIndex++;
		}
		// The index was already advanced past the shown note, so a value above 1 means this is not
		// the first note.
		if(currentNoteIndex > 1){
			// from the second note of the stack on, the close and snooze buttons are not shown
			isAlarmed = false;
		}
		// ni is the last entry examined, so null means the stack was empty or its last entry was
		// null.
		if(ni == null) {
			finish();
			return false;
		}
        
		noteImageView = (ImageView) findViewById(R.id.noteImageView);
		closeButton = (ImageView) findViewById(R.id.closeButton);
		snoozeButton = (ImageView) findViewById(R.id.snoozeButton);
		editButton = (ImageView) findViewById(R.id.editButton);
		// A positive interval, read as minutes in onClick, shows the snooze button and makes
		// repositionButtons place it.
		snoozeEnabled = ni.getSnoozeInterval() > 0;
		fromSender = (TextView) findViewById(R.id.fromSender);
		// Only received notes, those with a nonzero receive time, show the sender line.
		fromSender.setVisibility((ni.getReceiveTime() != 0) ? View.VISIBLE : View.INVISIBLE);
		String senderString = "";
		if(ni.getReceiveTime() != 0){
        	senderString = XMPPTransfer.getStringFromContactDBbyUserid(ni.getMsgFrom(),2);
        	if(senderString == null || senderString.equals("")) {
        		// no first and last names?
        		senderString = XMPPTransfer.getStringFromContactDBbyUserid(ni.getMsgFrom(),3);
        	}
        	fromSender.setText(senderString);
        }
		if(file != null && !file.exists()){
			// the file is missing: create it
			DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), mDb, ni); 
		}
		if(file != null && file.exists()) {
			// offer the bugMe choice unless the note is an alarm,
			// the dialog has been answered three times already
			// or this alert instance has shown it before
			try {
			// The counter reaches 3 after three "off" answers, or at once after an "on" answer in
			// onOKButtonClick. Setting bugMeChoice here is what blocks clicks, shake-close and
			// auto-close; repositionButtons is what makes the dialog visible.
			if(PreferenceManager.getDefaultSharedPreferences(this).getInt("singleNoteDontBugMeCounter", 0) < 3 &&
					(															// show for:
						!isAlarmed && 											// alerts that are no alarms and
						(														// ... notes without own bugMe mode
								ni.getBugMeMode() == 0 && likeBugMe || 			// ... when bugMe is "liked", or
								enforceBugMe)									// ... when bugMe is enforced
					) &&
			  !thisAlertInstanceAlreadyShowedBugMeDialogs) {						// however, only once for each note alert instance.
				bugMeChoice = (LinearLayout) findViewById(R.id.bugMeChoice);
				ToggleButton togB = (ToggleButton) findViewById(R.id.toggleButton);
				if(togB != null) {
					// Preselects "on", so confirming without a change keeps bugMe on for the note.
					togB.setChecked(true);
				}
				else {
					// layouts without the toggle button use a switch
					try {
						Switch onOffSwitch = (Switch)((Switch) findViewById(R.id.onOffSwitch));
						onOffSwitch.setChecked(true);
					}
					catch(Exception e) {}
				}
			}
			}
			catch(Throwable e) {
				Log.d("NoteAlert", ""+e);
			}
			// show the note and photo merged together!
			try {
                // Text holding both markers shows a bundled drawable instead of the note file.
                if(ni.getText().contains("get2Clouds") && ni.getText().contains("<br><br>")){
                    noteImageView.setImageResource(R.drawable.get2clouds);
                }
                else {
                    noteImageView.setImageURI(Uri.fromFile(file));
                }
			}
			catch(Throwable e) {
				// the image could not be shown
				return false;
			}
        	
        }
		else {
			// Reached when rendering did not create the missing file.
			finish();
			return false;
		}
		closeButton.setVisibility(isAlarmed ? View.VISIBLE : View.INVISIBLE);
		snoozeButton.setVisibility(isAlarmed && snoozeEnabled ? View.VISIBLE : View.INVISIBLE);
		// Edit is hidden for received notes and in the chat view; the delete and copy group shows
		// only in the chat view.
		editButton.setVisibility(incomingNote || isFromChatView ? View.INVISIBLE : View.VISIBLE);
		deleteAndCopy.setVisibility(isFromChatView ? View.VISIBLE : View.INVISIBLE);
		String earlyDeleteOn = XMPPTransfer.getStringFromContactDBbyUserid(ni.getMsgGroup(),16);
		// Copy is offered for own notes (receive time 0), or for received notes whose group has no
		// early-delete value and whose auto-delete time is 0. Example: a received note with an
		// auto-delete time hides both copy and share.
		boolean enableCopyButton = ni.getReceiveTime() == 0 || ((earlyDeleteOn == null || earlyDeleteOn.equals("")) && ni.getAutoDeleteTime() == 0);
		copyButton.setVisibility((enableCopyButton) ? View.VISIBLE : View.GONE);
		shareButton.setVisibility((isFromChatView && enableCopyButton) ? View.VISIBLE : View.GONE);
		copyClipboardButton.setVisibility((ni.getText().length() > 0) ? View.VISIBLE : View.GONE);
		// Only notes with send state 6 get the seen button; pressing it sets the state to 0.
		seenButton.setVisibility((ni.getSendState() == 6) ? View.VISIBLE : View.GONE);
		// From here onClick acts on the displayed note, not on the one from the intent.
		noteId = ni.getId();
		return true;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		Log.d("NoteAlert", "onCreate()");
		
		notesToShow = new ArrayList<DataAdapter.LoveNoteInfo>();
		DataAdapter mDb = new DataAdapter();
		isAlarmed = getIntent().getIntExtra("EXTRA_ALARM_TYPE", 0) > 0;
		noteId = getIntent().getLongExtra("EXTRA_ID", -1);
		likeBugMe = getIntent().getBooleanExtra("EXTRA_LIKE_BUGME", false);
		enforceBugMe = getIntent().getBooleanExtra("EXTRA_ENFORCE_BUGME", false);
		isFromChatView = getIntent().getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
		incomingNote = getIntent().getBooleanExtra("EXTRA_INCOMING_NOTE", false);
		boolean secureWindow = false;
		mDb.open(true);
		DataAdapter.LoveNoteInfo ni;
		if(noteId != -1) {

			// The explicitly requested note goes first in the stack.
			ni = mDb.fetchLoveNote(noteId);
			long mReceiveTime = ni.getReceiveTime();
			long mAutoDeleteTime = ni.getAutoDeleteTime();
			// Secure only for a received note with an auto-delete time that is shown quietly, with
			// no alarm and no bugMe request.
			secureWindow = Build.VERSION.SDK_INT >= 11 &&
							 isAlarmed == false &&			// no alarms
							 likeBugMe == false &&			// no "like" of the "bugMe" pref
							 enforceBugMe == false &&		// no enforced bugMe
							 mReceiveTime > 0 &&
							 mAutoDeleteTime > 0;
			
			notesToShow.add(ni);
		}
		// Alarms and calls without a note id also scan every note; the requested note is skipped
		// there so it is not queued twice.
		if(noteId == -1 || isAlarmed) {
			// collect all notes that are due or that want to be shown by the "bugMe" setting
			boolean isBugMeEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableBugMe", false);
			long curTstamp;
			curTstamp = System.currentTimeMillis();
			ni = null;
			int bugMeMode = 0;
			Cursor loveNotesCursor = mDb.fetchAllLoveNotes();
			// Walks from the last row to the first, so notes are queued in reverse cursor order
			// and isLast() is true only for the first row examined.
			for(loveNotesCursor.moveToLast(); !loveNotesCursor.isBeforeFirst(); loveNotesCursor.moveToPrevious()){
				ni = DataAdapter.createLoveNoteInfoFromCursor(loveNotesCursor);
				if(ni != null && ni.getId() != noteId) {
					// the explicitly requested note is already in the list
					bugMeMode = ni.getBugMeMode();
					// With global bugMe on, mode 0 counts as mode 1; modes 1 and 2 stay as set,
					// and mode 2 also excludes the note from the last-row rule below.
					if(bugMeMode == 0 && isBugMeEnabled) {
						bugMeMode = 1;
					}
					// Queues a note whose alarm type is 1 and whose time has passed, the cursor's
					// last row when global bugMe is on and its mode isn't 2, or any note with
					// effective mode 1. Example: with global bugMe on, every note with mode 0 or 1
					// is queued.
					if((ni.getAlarmType() == 1 &&
							ni.getAlarmTime() <= curTstamp) || // don't alert double if in the future
							(isBugMeEnabled && loveNotesCursor.isLast() &&
							 ni.getBugMeMode() != 2) ||
							bugMeMode == 1) {
						
						// received notes that delete themselves get a secure window
						long mReceiveTime = ni.getReceiveTime();
						long mAutoDeleteTime = ni.getAutoDeleteTime();
						secureWindow = secureWindow ||	// may come in from same or second note in stack
									     mReceiveTime > 0 && // incomingNote
										 mAutoDeleteTime > 0 &&
										 Build.VERSION.SDK_INT >= 11;
						notesToShow.add(ni);
					}
				}
			}
			loveNotesCursor.close();
		}
        mDb.close();

		// Lets the alert turn the screen on, show above the lock screen at full screen, and keep
		// the screen on while it is open.
		int flagsToSet = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		if(secureWindow) {
			// keep received self-deleting notes out of screenshots
			flagsToSet |= WindowManager.LayoutParams.FLAG_SECURE;
		}
		this.getWindow().addFlags(flagsToSet);

        setContentView(R.layout.notealert);

		shareMan = new SharingManager(this);

        // These views must be set before showNextAlert, which uses deleteAndCopy, copy, share,
        // clipboard and seen without looking them up itself.
        noteImageView = (ImageView) findViewById(R.id.noteImageView);
		closeButton = (ImageView) findViewById(R.id.closeButton);
		snoozeButton = (ImageView) findViewById(R.id.snoozeButton);
        deleteAndCopy = (LinearLayout) findViewById(R.id.deleteAndCopy);
        deleteButton = (ImageView) findViewById(R.id.deleteButton);
        copyButton = (ImageView) findViewById(R.id.copyButton);
        shareButton = (ImageView) findViewById(R.id.shareButton);
        copyClipboardButton = (ImageView) findViewById(R.id.copyClipboardButton);
        seenButton = (ImageView) findViewById(R.id.seenButton);
		
		myHandler = new Handler();
        // Cleared so the first sensor event after creation decides which sensor feeds buffer 1.
        firstSensor = null;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Full brightness applies only to this window.
        layoutParams.screenBrightness = 1.00f;
        getWindow().setAttributes(layoutParams);
        // dim the background behind the note
        getWindow().getDecorView().setBackgroundColor(0xa0000000);
        // Listeners and the call watcher are installed only when the first note was bound.
        if(showNextAlert()) {
        	
        	noteImageView.setOnClickListener(this);
        	closeButton.setOnClickListener(this);
        	snoozeButton.setOnClickListener(this);
        	editButton.setOnClickListener(this);
        	deleteButton.setOnClickListener(this);
        	copyButton.setOnClickListener(this);
        	shareButton.setOnClickListener(this);
        	copyClipboardButton.setOnClickListener(this);
        	seenButton.setOnClickListener(this);
        	fromSender.setOnClickListener(this);
        	
        	// close notealert when the call comes in:
        	phoneStateListener = new PhoneStateListener() {
        		@Override
        		public void onCallStateChanged(int state, String incomingNumber) {
        			// A ringing or off-hook call clears the sound flag and closes the alert.
        			if(state != TelephonyManager.CALL_STATE_IDLE) {
						NotificationService.keepPlaying = false;
        				finish();
        			}
        		}
        	};
        	// Registered only on API 23 and later; onDestroy unregisters it whenever it was
        	// created.
        	if(Build.VERSION.SDK_INT >= 23) {
            	TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            	if(telephonyManager != null) {
            		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            	}
            }
        }
    }
	
    boolean snoozeEnabled = false;
	boolean likeBugMe = false;
	boolean enforceBugMe = false;
	boolean incomingNote = false;
	boolean isFromChatView = false;

	/**
	 * Set after the first bugMe answer, so showNextAlert doesn't offer the dialog again for later
	 * notes in this stack.
	 */
	boolean thisAlertInstanceAlreadyShowedBugMeDialogs = false;

	/**
	 * Pins the overlay buttons to the corners of the scaled image, using the image matrix
	 * translation as the image's offset inside its FrameLayout parent. Example: a parent 1080
	 * wide, MTRANS_X 90 and a close button 100 wide give left margin 890 and right margin 90.
	 * Sizes are only valid after layout, so callers run it after focus or when a later note is
	 * shown.
	 */
	private void repositionButtons() {
		float[] aValues = new float[9];
		Matrix aMatrix = noteImageView.getImageMatrix();
		aMatrix.getValues(aValues);
		FrameLayout parent = (FrameLayout)noteImageView.getParent();
    	
		// Parent size, not image size; the margins below treat the translation as equal on both
		// sides of the image.
		int imageX = parent.getMeasuredWidth();
    	int imageY = parent.getMeasuredHeight();
    	// reposition the close button
		FrameLayout.LayoutParams aParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
		aParams.topMargin = (int)aValues[Matrix.MTRANS_Y];
		aParams.bottomMargin = (int) (imageY - aValues[Matrix.MTRANS_Y] - closeButton.getHeight());
		aParams.leftMargin = imageX - (int)aValues[Matrix.MTRANS_X] - closeButton.getWidth();
		aParams.rightMargin = (int)aValues[Matrix.MTRANS_X];
		aParams.gravity = Gravity.RIGHT | Gravity.TOP;
		closeButton.setLayoutParams(aParams);
		closeButton.requestLayout();
		if(snoozeEnabled) {
			// reposition the snooze button
			aParams = (FrameLayout.LayoutParams) snoozeButton.getLayoutParams();
			aParams.leftMargin = imageX - (int)aValues[Matrix.MTRANS_X] - snoozeButton.getWidth();
			aParams.rightMargin = (int)aValues[Matrix.MTRANS_X];
			// Snooze goes to the bottom-right corner, mirroring close at the top-right.
			aParams.topMargin = (int) (imageY - aValues[Matrix.MTRANS_Y] - snoozeButton.getHeight());
			aParams.bottomMargin = (int)aValues[Matrix.MTRANS_Y];
			aParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			snoozeButton.setLayoutParams(aParams);
			snoozeButton.requestLayout();
		}
		if(isFromChatView) {
			// reposition the delete and copy buttons
			aParams = (FrameLayout.LayoutParams) deleteAndCopy.getLayoutParams();
			aParams.topMargin = (int)aValues[Matrix.MTRANS_Y];
			aParams.bottomMargin = (int) (imageY - aValues[Matrix.MTRANS_Y] - deleteAndCopy.getHeight());
			aParams.leftMargin = (int)aValues[Matrix.MTRANS_X];
			aParams.rightMargin = imageX - (int)aValues[Matrix.MTRANS_X] - deleteAndCopy.getWidth();
			aParams.gravity = Gravity.LEFT | Gravity.TOP;
			deleteAndCopy.setLayoutParams(aParams);
			deleteAndCopy.requestLayout();
		}
    	// reposition the edit button
		aParams = (FrameLayout.LayoutParams) editButton.getLayoutParams();
		aParams.leftMargin = (int)aValues[Matrix.MTRANS_X];
		aParams.rightMargin = imageX - (int)aValues[Matrix.MTRANS_X] - editButton.getWidth();
		aParams.topMargin = (int)aValues[Matrix.MTRANS_Y];
		aParams.bottomMargin = (int) (imageY - aValues[Matrix.MTRANS_Y] - editButton.getHeight());
		aParams.gravity = Gravity.LEFT | Gravity.TOP;
		editButton.setLayoutParams(aParams);
		editButton.requestLayout();
		if(bugMeChoice != null) {
			// fit the bugMe dialog into the image bounds
			bugMeChoice.setPadding(
					(int)aValues[Matrix.MTRANS_X],
					(int)aValues[Matrix.MTRANS_Y],
					(int)aValues[Matrix.MTRANS_X],
					(int)aValues[Matrix.MTRANS_Y]);
			// Only here does the dialog become visible; showNextAlert just stores the reference.
			bugMeChoice.setVisibility(View.VISIBLE);
			// size the caption to the width of the bugMe screenshot
			int imgWidth = ((ImageView)findViewById(R.id.bugMeSCImage)).getWidth();
			((TextView) findViewById(R.id.bugOnText)).setWidth(imgWidth + 10);
			// and for screen shot 2
			imgWidth = ((ImageView)findViewById(R.id.bugMeSCImage2)).getWidth();
			((TextView) findViewById(R.id.bugOnText2)).setWidth(imgWidth + 10);
		}
	}
	
    /**
     * Simulates a tap on snooze when snooze is enabled, otherwise on close. autoClick tells
     * onClick the user didn't act, so an incoming note isn't marked seen.
     */
    private Runnable autoEnd = new Runnable() {
        public void run() {
        	autoClick = true;
        	onClick(findViewById(snoozeEnabled ? R.id.snoozeButton : R.id.closeButton));
        }
    };
    
    /**
     * No timer is posted for the chat view or while bugMeChoice is set, so those alerts stay until
     * the user acts.
     */
    private void scheduleEnd(){
    	// close automatically after 3 min for alarms, 30 s for incoming notes and 5 s otherwise,
    	// but not while the bugMe dialog is shown:
    	if(myHandler == null) myHandler = new Handler();
		if(bugMeChoice == null && isFromChatView == false){ // chatView does not have bugMe - dialogs
    		if(isAlarmed) {
    			myHandler.postDelayed(autoEnd, 180000);
    		}
    		else {
    			if(incomingNote) {
    				myHandler.postDelayed(autoEnd, 30000);
    			}
    			else {
    				myHandler.postDelayed(autoEnd, 5000);
    			}
    		}
    	}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	Log.d("NoteAlert", "onWindowFocusChanged("+hasFocus+")"+noteId);
    	if(editButton != null) {
    		repositionButtons();
    		scheduleEnd();
    	}
    }
    
    boolean autoClick = false;
    @SuppressLint("InlinedApi")
	protected void onResume() {
    	super.onResume();
    	autoClick = false; // reset for multiple note stack as well
    	
    	Log.d("NoteAlert", "onResume()"+noteId);

    	sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		accArr1 = new float[10];
		accSum1 = 0;
		accIndex1 = 0;
		accArr2 = new float[10];
		accSum2 = 0;
		accIndex2 = 0;
        
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // only the first accelerometer is used
        Iterator<Sensor> sensorIterator = sensorList.iterator();
        if (sensorIterator.hasNext()) {
        	Sensor sensor = sensorIterator.next();
        	try {
        		sensorManager.registerListener(this, 
        				sensor, 
        				SensorManager.SENSOR_DELAY_NORMAL);
        	}
        	catch(java.lang.ArrayIndexOutOfBoundsException e){
        		// some devices throw here
        		Log.d("NoteAlert", "sensorList TYPE_ACCELEROMETER: " + e);
        	}
        }
        
        if (Build.VERSION.SDK_INT >= 9) {
        	// also listen to linear acceleration
        	List<Sensor> sensorFAList = sensorManager.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);
        	for (Sensor fasensor : sensorFAList) {
        		try {
        			sensorManager.registerListener(this,
        					fasensor, 
        					SensorManager.SENSOR_DELAY_NORMAL);
        		}
        		catch(java.lang.ArrayIndexOutOfBoundsException e){
        			// some devices throw here
        			Log.d("NoteAlert", "sensorList TYPE_LINEAR_ACCELERATION: " + e);
        		}
        	}
        }
    }
    
    @SuppressLint("NewApi")
	protected void onPause() {
    	super.onPause();
    	Log.d("NoteAlert", "onPause()"+noteId);

    	try {
			sm.unregisterListener(this);
		} catch (Exception e) {
        	Log.d("NoteAlert", "onPause().unregisterListener: "+e);
		}

    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// On API 20+ either check failing finishes; older APIs reach only isScreenOn.
		if((Build.VERSION.SDK_INT >= 20 && !(pm.isInteractive())) || !pm.isScreenOn()){
			finish();
		}
    }
    
    protected void onDestroy()
    {
    	Log.d("NoteAlert", "onDestroy()"+noteId);
    	
    	getWindow().getDecorView().setBackgroundColor(0x00000000);
    	
    	// stop listening to the call state
    	TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    	if(telephonyManager != null) {
    		if(phoneStateListener != null) {
    			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    		}
        }
    	
    	noteImageView = null;
		closeButton = null;
		snoozeButton = null;
		editButton = null;
		bugMeChoice = null;
        deleteAndCopy = null;
        deleteButton = null;
        copyButton = null;
        shareButton = null;
        copyClipboardButton = null;
        seenButton = null;
		fromSender = null;
		phoneStateListener = null;
    	sm = null;
		if (myHandler != null) {
			myHandler.removeCallbacks(autoEnd);
			myHandler = null;
		}

		try {
            super.onDestroy();
		} catch (Exception e) {
        	Log.d("NoteAlert", ""+e);
		}
    }

	/**
	 * Each reading is compared with the previous reading of the same sensor, and the last 10 delta
	 * magnitudes per sensor are kept. The first sensor seen feeds buffer 1; every other sensor
	 * shares buffer 2.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (firstSensor == null) {
			firstSensor = event.sensor.toString();
		}
		
		// Sensors are told apart by their toString text.
		if (firstSensor.equals(event.sensor.toString())) {
			if (lastValues1 != null) {
				float x = event.values[0] - lastValues1[0];
				float y = event.values[1] - lastValues1[1];
				float z = event.values[2] - lastValues1[2];
				float accDelta = (float) Math.sqrt(x*x+y*y+z*z);
				
				// Deltas from 9 to 10 inclusive count as zero.
				if (accDelta >=9 && accDelta <=10) {
					accDelta = 0;
				}
				
				// Subtracting the slot about to be overwritten keeps accSum1 equal to the sum of
				// all 10 slots. Example: ten slots of 5 sum to 50; a new delta of 0 replacing one
				// of them leaves 45.
				accSum1 -= accArr1[accIndex1];
				accSum1 += accDelta;
	
				accArr1[accIndex1] = accDelta;
				accIndex1++;
				accIndex1=accIndex1 % 10;
			}
			// Copied because the event object can be reused for later readings.
			lastValues1 = event.values.clone();
		}
		else {
			if (lastValues2 != null) {
				float x = event.values[0] - lastValues2[0];
				float y = event.values[1] - lastValues2[1];
				float z = event.values[2] - lastValues2[2];
				float accDelta = (float) Math.sqrt(x*x+y*y+z*z);
					
				if (accDelta >= 9 && accDelta <= 10) {
					accDelta = 0;
				}
				accSum2 -= accArr2[accIndex2];
				accSum2 += accDelta;
	
				accArr2[accIndex2] = accDelta;
				accIndex2++;
				accIndex2=accIndex2 % 10;
			}
			lastValues2 = event.values.clone();
		}
		// A sum of 45 or more in either buffer counts as a shake. Alarms, the chat view and an
		// open bugMe dialog are never closed this way.
		if (!isAlarmed && !isFromChatView && bugMeChoice == null && (accSum1 >= 45 || accSum2 >= 45)) {
			Log.d("NoteAlert", "onSensorChanged() says: phone shaken -> end alert");
			// Reset so the same shake doesn't dismiss the next note at once.
			accArr1 = new float[10];
			accSum1 = 0;
			accIndex1 = 0;
			accArr2 = new float[10];
			accSum2 = 0;
			accIndex2 = 0;
			// Shows the next note with a fresh timer. When none is left, an incoming note closes
			// through onClick as an automatic close, so its alarm and chat handling still run;
			// other alerts just finish.
			if (currentNoteIndex < notesToShow.size() && showNextAlert()) {
				repositionButtons();
				if (myHandler != null) {
					myHandler.removeCallbacks(autoEnd);
				}
				scheduleEnd();
			} else {
				if(incomingNote) {
					autoClick = true;
					this.onClick(findViewById(R.id.closeButton));	// close like the close button
				}
				else {
					finish();
				}
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
    /**
     * Second bugMe step: swaps the first screenshot panel for the second, which shows the per-note
     * setting.
     */
    public void onOKButton2Click(View v)
    {
    	LinearLayout bugMeScreenshot = (LinearLayout) findViewById(R.id.bugMeScreenshot);
    	bugMeScreenshot.setVisibility(View.INVISIBLE);
    	
    	LinearLayout bugMeScreenshot2 = (LinearLayout) findViewById(R.id.bugMeScreenshot2);
    	bugMeScreenshot2.setVisibility(View.VISIBLE);
    	
    	((ImageView)findViewById(R.id.bugMeSCImage2)).setImageResource(R.drawable.bugme_individual);

    }

    public void onOKButton3Click(View v)
    {
    	LinearLayout bugMeScreenshot2 = (LinearLayout) findViewById(R.id.bugMeScreenshot2);
    	bugMeScreenshot2.setVisibility(View.INVISIBLE);
    	    	
    	bugMeChoice = null;	// force end of alert
		if (currentNoteIndex < notesToShow.size() && showNextAlert()) {
			repositionButtons();
			scheduleEnd();
		} else {
			finish();
		}
    }
    
	@SuppressLint("NewApi")
    public void onOKButtonClick(View v)
    {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean globalOn = sp.getBoolean("enableBugMe", false);
		
		ToggleButton t = (ToggleButton)findViewById(R.id.toggleButton);
		boolean newValue = true;
		if(t != null) {
			newValue = t.isChecked();
		}
		else {
			// layouts without the toggle button use a switch
			try {
				newValue = ((Switch)findViewById(R.id.onOffSwitch)).isChecked();
			}
			catch(Exception e){};
		}
		// store the choice in the DB for this note
		DataAdapter.LoveNoteInfo ni = notesToShow.get(currentNoteIndex - 1);
		if(ni != null) {
			ni.setBugMeMode(newValue ? 1 : 2);
			DataAdapter mDb = new DataAdapter();
	        mDb.open(false);
	        mDb.updateLoveNote(ni);
	        mDb.close();
		}
		ImageView scImage = (ImageView)findViewById(R.id.bugMeSCImage);
		TextView scText = (TextView)findViewById(R.id.bugOnText);
		int counter = sp.getInt("singleNoteDontBugMeCounter", 0);
    	if(newValue) {
    		// if going ON, prevent further dialogs
    		sp.edit().putInt("singleNoteDontBugMeCounter", 3).apply();
    		scImage.setImageResource(R.drawable.bugme_on);
    		scText.setText(R.string.bugMe_on);
    	}
    	else {
    		// Each "off" answer adds one; at 3, showNextAlert stops offering the dialog.
    		sp.edit().putInt("singleNoteDontBugMeCounter", ++counter).apply();
    		// Example: with global bugMe on, the second "off" answer makes counter 2 and switches
    		// the global setting off.
    		if(globalOn && counter >= 2) {
	    		// repeatedly going OFF turns off the global "bugMe" setting
    			long entTS = System.currentTimeMillis();
    			int EntTSIndex = sp.getInt("bugMeDisableLevel", 0);
    			long lastEntTS = sp.getLong("lastBugMeDisableTime", 0);
    			if(lastEntTS > 0) {
        			// The level rises by one, to at most 4, only when the last disable was more
        			// than disabledBugMeInterval[level] ms ago. The first disable, with no stored
        			// time, leaves it unchanged.
        			if(entTS > lastEntTS + NoteManagerActivity.disabledBugMeInterval[EntTSIndex] &&
        			   EntTSIndex < 4)
        			{
        				// the last disabling is older than the current interval: raise the level
        				sp.edit().putInt("bugMeDisableLevel", EntTSIndex+1).apply();
        			}
    			}
    			// turn bugMe off for everyone, and remember that single notes use bugMe
    			sp.edit().putBoolean("enableBugMe", false).putBoolean("someSingleBugMe", true).putLong("lastBugMeDisableTime", entTS).apply();
    		}
    		scImage.setImageResource(R.drawable.bugme_onoff);
    		scText.setText(R.string.bugMe_off);
    	}
    	LinearLayout bugMeScreenshot = (LinearLayout) findViewById(R.id.bugMeScreenshot);
    	bugMeScreenshot.setVisibility(View.VISIBLE);
    	// bugMeScreenshot shown but button still pending:
        if(bugMeChoice != null) {
        	bugMeChoice.setVisibility(View.INVISIBLE);
        }
    	// Stops showNextAlert from offering the dialog again in this activity.
    	thisAlertInstanceAlreadyShowedBugMeDialogs = true;
    }
    
    @Override 
    public void onClick(View v) {
    	if(bugMeChoice != null) {
    		// ignore clicks while the bugMe dialog is shown
    		return;
    	}

    	if (myHandler != null) {
    		myHandler.removeCallbacks(autoEnd);
    	}

    	// stop the alert sound
		NotificationService.keepPlaying = false;

    	// With noteId -1 no note data is touched and the stack just advances.
    	if(noteId != -1) {
	    	DataAdapter mDb = new DataAdapter();
	        mDb.open(false);
	        DataAdapter.LoveNoteInfo ni = mDb.fetchLoveNote(noteId);
	        if(ni != null) {
	        	if(v.getId() == R.id.deleteButton) {
	        		DataAdapter.DeleteNote(ni.getId());
	        	}
	        	else {
	                if(v.getId() == R.id.copyButton) {
	            		// Clearing group, send state and receive time turns the copy into an own,
	            		// unsent note.
	            		DataAdapter.LoveNoteInfo newCopyNI = NoteManagerActivity.getNewCopyOfNote(ni.getId());
	            		newCopyNI.setMsgGroup(null);
	            		newCopyNI.setSendState(0);
	            		newCopyNI.setReceiveTime(0);
	            		mDb.updateLoveNote(newCopyNI);
	            		// trigger a refresh of the note list when viewing the chat window so that the message shows up
	            		ChatViewActivity.showSavedMessageAfterNoteCopy = true;
	            	}
	                else if(v.getId() == R.id.shareButton) {
	                	shareMan.showShareNoteMenu(noteId);
	                	mDb.close();
	                	return;	// without destroying the alert view!
	                }
	                else if(v.getId() == R.id.copyClipboardButton) {
	                	// copy the note text to the clipboard
	                	if(Build.VERSION.SDK_INT >= 11) {
	                		ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	                		android.content.ClipData clip = android.content.ClipData.newPlainText(getString(R.string.createTextNote), ni.getText());
	                		clipboard.setPrimaryClip(clip);
	                	}
	                	else {
	                		// text clipboard
	                		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	                		clipboard.setText(ni.getText());
	                	}
	                	Toast.makeText(this, getString(R.string.textCopied), Toast.LENGTH_SHORT).show();
	                	mDb.close();
	                	return;
	                }
	                else if(v.getId() == R.id.seenButton) {
	                	// remove from notifications
	                	NotificationManager mManager = (NotificationManager) getSystemService(App.getContext().NOTIFICATION_SERVICE);
	                	// Same notification id as in the incoming-note branch below: note id plus
	                	// this offset.
	                	mManager.cancel((int) ni.getId()+13372344);
						// mark as seen
						ni.setSendState(0);
						mDb.updateLoveNote(ni);
						((ImageView)v).setImageResource(R.drawable.eye_open);
						XMPPTransfer xMsgS = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), true);
						XMPPTransfer.writeToLogFile("NoteAlert: NoteAlert.seenButton: send \"seen\" acknowledgment, getIdent()=" + ni.getIdent()+"\n");
						xMsgS.SendXMPPMsg(ni.getMsgSenderJid(), "The note has been seen by the receiver.", ni.getIdent());
						mDb.close();
	                	return;
	                }
	        	}
	        	// Built with the same action, data and receiver used when the alarm was set, so
	        	// the PendingIntent matches it and cancel or set replaces that alarm.
	        	Intent alarmIntent = new Intent("com.misatix.android.lovenotes.WAKEUP_NOTE",null, this, BootReceiver.class);
	            alarmIntent.setData(Uri.parse("timer:"+ni.getId()+","+ni.getAlarmType()+","+ni.getAlarmSound()));
	            PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, alarmIntent, 0);
	        	
	        	// The alarm type shifted right by 3 is the repeat type, used as index into the
	        	// step tables; 0 means no repeat.
	        	int repeatType = ni.getAlarmType() >> 3;
	
	        	AlarmManager mgr = null;
		        mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	 	        // the close button (or a note without snooze) removes or advances the alarm,
	        	// otherwise the alarm is snoozed
	        	long curTstamp = System.currentTimeMillis();
	        	int defSnooze = ni.getSnoozeInterval();
			    // Close, or any note without snooze, ends this occurrence: a one-time alarm is
			    // cleared in the database and cancelled, a repeating one moves to its next future
			    // time.
			    if(v.getId() == R.id.closeButton || defSnooze == 0) {
		        	if(repeatType == 0) {
			        	// no repeat: disable the alarm of the note
			        	Log.d("NoteAlert", "onClick(): removing alarm for note " + noteId);
			        	ni.setAlarmType(0);
			        	ni.setAlarmTime(0);
			        	ni.setAlarmSound(null);
				        mDb.updateLoveNote(ni);
				        mgr.cancel(pendingIntent);
			        }
			        else {
		        		GregorianCalendar calendar = new GregorianCalendar();
		        		calendar.setTimeInMillis(ni.getAlarmTime());
		        		
		        		int stpNr = 0;
		        		// step size and calendar field for each repeat type
		        		int transSteps[] = {0, 1, 1, 1, 2, 3, 6, 1};
		        		int calSteps[] = {0, Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.YEAR};
		        		// Each pass restarts from the stored alarm time plus the accumulated step
		        		// count, so each candidate is the stored time plus a whole number of
		        		// steps. Example: repeat type 5 tries +3, +6, +9 months until the result
		        		// is after now.
		        		while(calendar.getTimeInMillis() <= curTstamp) {
		        			// switch to next interval until the setTime is in the future
		        			stpNr += transSteps[repeatType];
		        			calendar.setTimeInMillis(ni.getAlarmTime());
		        			calendar.add(calSteps[repeatType], stpNr);
		        		}
		        		mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			        }
			    }
			    else if(isAlarmed && defSnooze > 0) {
	    			Log.d("NoteAlert", "onClick(): snoozing alarm of note " + noteId);
	    			// "ceil" snooze time to multiples of defSnooze
	    			long setMillis = ni.getAlarmTime();
	    			long snoozeInterval = defSnooze * 60 * 1000;
	    			// Rounds the elapsed time up to whole snooze intervals after the stored alarm
	    			// time. Example: defSnooze 5 (300000 ms) and an alarm 420000 ms ago give
	    			// (420000+299999)/300000 = 2, so it fires 10 minutes after its stored time, 3
	    			// minutes from now.
	    			long millisToSnoozeBase = setMillis + snoozeInterval * ((curTstamp - setMillis+snoozeInterval-1) / snoozeInterval);
	    			mgr.set(AlarmManager.RTC_WAKEUP, millisToSnoozeBase, pendingIntent);
			    }

				// A manual action on an incoming note marks it seen and acknowledges it to the
				// sender; automatic closes from autoEnd or a shake skip this.
				if(incomingNote) {
					if(autoClick == false) {
	                	// remove from notifications
	                	NotificationManager mManager = (NotificationManager) getSystemService(App.getContext().NOTIFICATION_SERVICE);
	                	mManager.cancel((int) ni.getId()+13372344);
						// mark as seen
						ni.setSendState(0);
						mDb.updateLoveNote(ni);
						XMPPTransfer xMsgS = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), true);
						XMPPTransfer.writeToLogFile("NoteAlert: NoteAlert.onClick: send \"seen\" acknowledgment, getIdent()=" + ni.getIdent()+"\n");
						xMsgS.SendXMPPMsg(ni.getMsgSenderJid(), "The note has been seen by the receiver.", ni.getIdent());
					}

					final Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String groupname = XMPPTransfer.getStringFromContactDBbyUserid(ni.getMsgGroup(), 15);
					// Opens the chat when the sender line was tapped or the chat screen isn't
					// current, and only for non-group chats. The first 32 characters of the group
					// are passed as the chat partner and stored as currentChatWith.
					if(v.getId() == R.id.fromSender ||
						!App.getCurrentActivity().equals("ChatViewActivity"))
					{
						// open the chat with the sender, unless it is a group chat
						if(groupname == null || groupname.length() == 0) {
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("EXTRA_CHAT_WITH", ni.getMsgGroup().substring(0, 32));
							PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("currentChatWith", ni.getMsgGroup().substring(0, 32)).apply();
			        		App.getContext().startActivity(intent);
						}
					}
				}
	        }
	        mDb.close();
	        // Edit finishes the alert and opens the editor for this note, skipping the rest of the
	        // stack.
	        if(v.getId() == R.id.editButton) {
	        	finish();
	        	if(ni != null) {
		        	Intent noteIntent = new Intent(this, TextNoteActivity.class);
		        	noteIntent.putExtra("EXTRA_ID", ni.getId());
		        	startActivity(noteIntent);
	        	}
	        	return;
	        }
        }
    	else {
    		Log.d("NoteAlert", "onClick(): just closing note stack");
    	}

    	// Every other action advances the stack; the previous note's bugMe screenshot is hidden
    	// before the next note is positioned.
    	if (currentNoteIndex < notesToShow.size() && showNextAlert()) {
    		// Hide bugMeScreenshot because note is changed:
    		((LinearLayout) findViewById(R.id.bugMeScreenshot)).setVisibility(View.INVISIBLE);
    		
    		repositionButtons();
    		scheduleEnd();
        }
        else {
        	finish();
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("NoteAlert", "onActivityResult("+requestCode+")");

		shareMan.onActivityResult(requestCode, resultCode, data);
	}		
	
}
