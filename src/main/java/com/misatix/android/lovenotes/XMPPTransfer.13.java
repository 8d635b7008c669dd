package com.misatix.android.lovenotes;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class XMPPTransfer {
	private static AlertDialog mobDatAlert;
	private static String XMPP_CHATGROUP_USERS_CREATE =
			"create table chatgroup_users (groupid text, userid text,"
					+ "lasttime integer not null, " + "state integer" + ");";
	private static String XMPP_NOTES_DB_CREATE =
			"create table unreceived_notes (jid text not null,"
					+ "phonenumber text not null,"
					+ "msgIdent text not null, "
					+ "msgBody text not null, "
					+ "noteIdent text not null, "
					+ "lastRosterStatus integer not null, "
					+ "sendRetries integer not null"
					+ ");";
	private static String XMPP_NOTES_STATS_DB_CREATE =
			"create table notes_stats (time integer not null,count integer not null,type integer not null);";
	private static String XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE =
			"create table received_msgs_ids (id text not null,time integer not null);";
	private static String XMPP_USER_PWS_DB_CREATE = 
			"create table user_pws (userid text,pw text);";

	/**
	 * Database helper class for accessing contacts in SQLite DB
	 */
	public static class XMPPContactsDatabaseHelper extends SQLiteOpenHelper{

		XMPPContactsDatabaseHelper(Context context) {
			super(context, "xmpp_contacts.db", null, 11);
		}

		/**
		 * A fresh database gets only these two statements and skips onUpgrade, so the contacts
		 * create statement must already hold every column added below.
		 */
		public void onCreate(SQLiteDatabase db){
			db.execSQL(XMPP_CONTACTS_DB_CREATE);
			db.execSQL(XMPP_CHATGROUP_USERS_CREATE);
			
		}

		/**
		 * Each step runs when the stored version is at or below its threshold, so an old database
		 * gets every later column in order. A new schema change needs a new block here and a
		 * higher version in the constructor.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// This block needs exactly version 1; version 2 already has these columns.
			if(oldVersion == 1 && newVersion >= 2)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN os TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN country TEXT");
			}
			if(oldVersion <= 2 && newVersion >= 3)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN profileImage TEXT");
			}
			if(oldVersion <= 3 && newVersion >= 4)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN block SHORT DEFAULT 0");
			}			
			if(oldVersion <= 4 && newVersion >= 5)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN email TEXT");
			}
			if(oldVersion <= 5 && newVersion >= 6)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN orgPhonenumber TEXT");
			}			
			if(oldVersion <= 6 && newVersion >= 7)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN normPhonenumber TEXT");
			}						
			if(oldVersion <= 7 && newVersion >= 8)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN system SHORT DEFAULT 0");
			}
			if(oldVersion <= 8 && newVersion >= 9)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN accessPW TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN encryptPW TEXT");
			}
			// Both blocks for version 10 run in sequence; the table is created before the column
			// is added.
			if(oldVersion <= 9 && newVersion >= 10)
			{
				db.execSQL(XMPP_CHATGROUP_USERS_CREATE);
			}			
			if(oldVersion <= 9 && newVersion >= 10)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN isGroup SHORT DEFAULT 0");
			}
			if(oldVersion <= 10 && newVersion >= 11)
			{
				db.execSQL("ALTER TABLE contacts ADD COLUMN rawContactID INTEGER DEFAULT 0");
			}
		}

	}

	private static class XMPPReceivedMsgIdsDBHelper extends SQLiteOpenHelper{

		XMPPReceivedMsgIdsDBHelper(Context context) {
			super(context, "xmpp_rec_msgs.db", null, 1);
		}

		public void onCreate(SQLiteDatabase db){
			db.execSQL(XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE);
		}

		/**
		 * Any version change drops the table and all stored ids, so duplicate detection starts
		 * empty.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS received_msgs_ids");
			onCreate(db);
		}
	}

	private static class XMPPNotesStatsDatabaseHelper extends SQLiteOpenHelper{

		XMPPNotesStatsDatabaseHelper(Context context) {
			super(context, "xmpp_notes_stats.db", null, 1);
		}

		public void onCreate(SQLiteDatabase db){
			db.execSQL(XMPP_NOTES_STATS_DB_CREATE);
		}

		/**
		 * A version change discards all collected statistics.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS notes_stats");
			onCreate(db);
		}

	} 

	private static class XMPPMessagesToSendDatabaseHelper extends SQLiteOpenHelper{

		XMPPMessagesToSendDatabaseHelper(Context context) {
			super(context, "xmpp_notes.db", null, 2);
		}

		public void onCreate(SQLiteDatabase db){
			db.execSQL(XMPP_NOTES_DB_CREATE);
		}

		/**
		 * Only upgrades from version 1 are handled; the new column gets 0 for rows already stored.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion == 1 && newVersion >= 2)
			{
				db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN lastRosterStatus INTEGER DEFAULT 0");
			}
		}
	}

	/**
	 * Returns true when the id was already recorded, so a repeated message can be recognised; an
	 * unseen id is stored with the current time before returning false.
	 */
	private static boolean IsReceivedMsgIdAlreadyInDB(String msgId) {
		SQLiteOpenHelper dbHelper = new XMPPReceivedMsgIdsDBHelper(App.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Opens a writable database because the same call also purges old ids and inserts new
		// ones.
		Cursor cursor = db.rawQuery("SELECT * FROM received_msgs_ids WHERE id = ?", new String[]{ String.valueOf(msgId) });
		boolean ret = cursor.moveToFirst();
		cursor.close();
		long time_in_milliseconds = System.currentTimeMillis();
		long time_in_seconds = time_in_milliseconds/1000;
		// drop ids older than 14 days
		db.delete("received_msgs_ids", "time < ?", new String[]{ "" + (time_in_seconds - 1209600L)});
		if(!ret)
		{
			ContentValues values = new ContentValues();
			values.put("time", time_in_seconds);
			values.put("id", msgId);
			db.insert("received_msgs_ids", null, values);
		}
		db.close();
		dbHelper.close();
		return ret;
	}	

	//Generating of the key from the encryption key password
	public static byte[] generateKey(String password, byte[] salt) throws Exception 
	{ 
		SecretKeyFactory mSFay = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1"); 
		// 1600 iterations, 256 bit key
		KeySpec mKSpe = new PBEKeySpec(password.toCharArray(), salt, 1600, 256); 
		SecretKey kS = mSFay.generateSecret(mKSpe);
		byte[] key = kS.getEncoded(); 
		return key; 
	} 

	public static byte[] decodeBuffer(byte[] decKey, byte[] encodedBuffer) throws Exception {
			byte[] ret = null;
			//Prepare the decipher of the information to be decrypted with a certain key and algorithm
			SecretKey mKSpe = new SecretKeySpec(decKey, "AES");
			Cipher mChiDe = Cipher.getInstance("AES/CTR/NoPadding");
			// The buffer layout is 16 header bytes, then a 16-byte IV, then ciphertext; for a
			// 100-byte buffer the IV is bytes 16..31 and the 68 bytes from 32 on are decrypted. A
			// buffer shorter than 32 bytes makes copyOfRange throw.
			byte[] iv = Arrays.copyOfRange(encodedBuffer,16,32);
			mChiDe.init(Cipher.DECRYPT_MODE, mKSpe, new IvParameterSpec(iv));
			//Make the decryption of the message
			ret = mChiDe.doFinal(Arrays.copyOfRange(encodedBuffer,32,encodedBuffer.length));
			Log.d("XMPPTransfer", "decodeBuffer: Original: " + encodedBuffer.length + ", Decrypted: " + (ret == null ? "(null)" : ret.length));
			return ret;
	}	

	//Encrypts the buffer with AES/CTR and prepends the given header and the IV
	public static byte[] encodeBuffer(byte[] encKey, byte[] TobeCodedData, byte[] originalBuffer) throws Exception {
			byte[] ret = null;
			SecretKey mKSpe = new SecretKeySpec(encKey, "AES");
			Cipher mChiEn = Cipher.getInstance("AES/CTR/NoPadding");
		
			byte[] iv = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
			mChiEn.init(Cipher.ENCRYPT_MODE, mKSpe, new IvParameterSpec(iv));
			// The IV is read back from the cipher so the bytes prepended are exactly the ones used
			// for encryption.
			iv = mChiEn.getIV();
			Log.d("XMPPTransfer", "iv.length="+iv.length);
		
			byte[] tmp  = mChiEn.doFinal(originalBuffer);
			// With a 16-byte header, a 16-byte IV and a 50-byte input, the output is 82 bytes,
			// since CTR adds no padding.
			ret = new byte[TobeCodedData.length + iv.length + tmp.length];
			System.arraycopy(TobeCodedData, 0, ret, 0, TobeCodedData.length);
			System.arraycopy(iv, 0, ret, TobeCodedData.length, iv.length);
			System.arraycopy(tmp, 0, ret, TobeCodedData.length+iv.length, tmp.length);
			Log.d("XMPPTransfer", "encodeBuffer: Original: " + originalBuffer.length 
								+ ", Encrypted: " + ret.length);
			return ret;
	}

	// Switches mobile data on or off through hidden system APIs
	private static boolean turnOnMobileDataConnection(boolean enable, Context context) {
		try {
			// API level 8 switches data through the telephony service; later versions call
			// setMobileDataEnabled on the connectivity service. Any reflection failure is caught
			// and reported as false.
			if(Build.VERSION.SDK_INT == 8)
			{
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				Method getITelephony = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
				getITelephony.setAccessible(true);
				Object iTelephony = getITelephony.invoke(telephonyManager);
				Class<?> iTelephonyClass = Class.forName(iTelephony.getClass().getName());
				Method dataConnectivitySwitch;
				if(enable)
					dataConnectivitySwitch = iTelephonyClass.getDeclaredMethod("enableDataConnectivity");
				else
					dataConnectivitySwitch = iTelephonyClass.getDeclaredMethod("disableDataConnectivity");
				dataConnectivitySwitch.setAccessible(true);
				dataConnectivitySwitch.invoke(iTelephony);
			}
			else
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Field serviceField = Class.forName(connectivityManager.getClass().getName()).getDeclaredField("mService");
				serviceField.setAccessible(true);
				Object connectivityService = serviceField.get(connectivityManager);
				Method setMobileDataEnabled = Class.forName(connectivityService.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", boolean.class);
				setMobileDataEnabled.setAccessible(true);
				setMobileDataEnabled.invoke(connectivityService, enable);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("XMPPTransfer", "error turning on/off data");
			return false;
		}
	}

	// Shows a dialog offering to switch on mobile data or wifi when there is no connection
	public static boolean AskForMobileDataConnection(final Context context, boolean alwaysAsk) {
		boolean ret = false;
		if(!alwaysAsk && !PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("turnOnMobileDataConnection", true))
			return false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null)
		{
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// The dialog appears only when there is no connected active network.
			if(activeNetworkInfo == null || !activeNetworkInfo.isConnected())
			{
				boolean mobileDataEnabled;
				try {
					Method getMobileDataEnabled = Class.forName(connectivityManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
					getMobileDataEnabled.setAccessible(true);
					mobileDataEnabled = (Boolean) getMobileDataEnabled.invoke(connectivityManager);
				} catch (Exception e) {
					e.printStackTrace();
					// If the state cannot be read, data is treated as off, so the OK button is
					// offered.
					mobileDataEnabled = false;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name);
				builder.setIcon(R.drawable.love_note_icon);
				builder.setCancelable(false);
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(1);
				layout.setGravity(1);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
				layout.setLayoutParams(params);
				TextView text = new TextView(context);
				text.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				text.setText(App.getContext().getResources().getString(R.string.turnOnMobileDataConnection));
				text.setPadding(15, 15, 15, 15);
				layout.addView(text);
				Button wifiButton = new Button(context);
				wifiButton.setText("wifi");
				wifiButton.setPadding(20, 5, 20, 5);
				wifiButton.setLayoutParams(params);
				wifiButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent;
						// Wifi state 3 is enabled, so the user picks a network; otherwise the wifi
						// settings screen opens.
						if(((WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getWifiState() == 3)
							intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
						else
							intent = new Intent("android.settings.WIFI_SETTINGS");
						// 268435456 is FLAG_ACTIVITY_NEW_TASK, required because the activity is
						// started from the application context.
						intent.setFlags(268435456);
						try {
							// mobDatAlert is static and holds the last dialog shown; dismissal
							// errors are ignored.
							XMPPTransfer.mobDatAlert.dismiss();
						} catch (Exception e) {
							// dialog may already be gone
						}
						App.getContext().startActivity(intent);
					}
				});
				layout.addView(wifiButton);
				// The "don't ask again" box is offered only when the dialog respects the
				// preference.
				if(!alwaysAsk)
				{
					CheckBox dontAskAgain = new CheckBox(context);
					dontAskAgain.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					dontAskAgain.setText(App.getContext().getResources().getString(R.string.dontAskAgain));
					if(Build.VERSION.SDK_INT >= 17)
						dontAskAgain.setPadding(15, 15, 15, 15);
					else
						dontAskAgain.setPadding(dontAskAgain.getPaddingLeft() + 8, 15, 15, 15);
					dontAskAgain.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
							// Checking the box stores false, so later calls without alwaysAsk
							// return at once.
							if(((CheckBox) view).isChecked())
								prefs.edit().putBoolean("turnOnMobileDataConnection", false).apply();
							else
								prefs.edit().putBoolean("turnOnMobileDataConnection", true).apply();
						}
					});
					layout.addView(dontAskAgain);
				}
				builder.setView(layout);
				if(!mobileDataEnabled)
				{
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							XMPPTransfer.turnOnMobileDataConnection(true, context);
						}
					});
					ret = true;
				}
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				mobDatAlert = builder.create();
				mobDatAlert.show();
			}
		}
		return ret;
	}

//Old Stuff from prev Versions
	public static int XMPPDBDeleteUserPW_Old(String userid) {
		SQLiteOpenHelper dbHelper = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int ret = db.delete("user_pws", "userid = ?", new String[]{ userid});
		db.close();
		dbHelper.close();
		return ret;
	}	

	/**
	 * Updates the password for userid, inserting a row when none was updated; returns the row
	 * count or the new row id, which is -1 if the insert fails.
	 */
	public static long XMPPDBUpdateUserPW_Old(String userid, String userpw) {
		SQLiteOpenHelper dbHelper = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("pw", userpw);	
		long ret = db.update("user_pws", values, "userid = ?", new String[]{ userid});
		if(ret == 0)
		{
			values.put("userid", userid);
			ret = db.insert("user_pws", null, values);
		}
		db.close();
		dbHelper.close();
		return ret;
	}

	/**
	 * Returns "" when no row matches; with several matching rows the last one's pw wins.
	 */
	public static String XMPPGetUserPWFromDB_Old(String userid) {
		String ret = "";
		SQLiteOpenHelper dbHelper = new XMPPUserPWsDatabaseHelper(App.getContext());	
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM user_pws WHERE userid = ?", new String[]{ String.valueOf(userid) });
		if (c != null) {
			if (c.moveToFirst()) {
				do {                                	        
					for(int Idx = 0; Idx < c.getColumnCount();Idx++)
					{
						if(c.getColumnName(Idx).equals("pw"))
							ret = c.getString(Idx);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		db.close();
		dbHelper.close();
		return ret;
	}

//old_stuff from prev versions
	private static class XMPPUserPWsDatabaseHelper extends SQLiteOpenHelper{

		XMPPUserPWsDatabaseHelper(Context context) {
			super(context, "xmpp_user_pws.db", null, 1);
		}

		public void onCreate(SQLiteDatabase db){
			db.execSQL(XMPP_USER_PWS_DB_CREATE);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS user_pws");
			onCreate(db);
		}
	}
	public static class XMPPContact {

	    String userid;
	    String regPhonenumber;
	    String normPhonenumber = "";
	    String orgPhonenumber = "";
	    String name;
	    String[] jids = new String[5];
	    String os;
	    String photoURI = "";
	    String photoThumbnailURI = "";
	    String email = "";
	    String profileImage;
	    String accessPW = "";
	    String encryptPW = "";
	    boolean blocked;
		int isGroup;
		int rawContactID;
		public XMPPContact (String orgPhonenumber, String regPhonenumber, String userid,
                     String name, String[] jids, String os, String profileImage,
                     boolean blocked, String photoURI, String photoThumbnailURI, String email, boolean isGroup, int rawContactID)
		{
	    	if(orgPhonenumber!= null)
	    		this.orgPhonenumber = orgPhonenumber;
	    	// The normalized number is derived from orgPhonenumber.
	    	if(normPhonenumber!= null)
	    		this.normPhonenumber = NormalizePhonenumber(orgPhonenumber);
	    	if(regPhonenumber != null)
	    		this.regPhonenumber = regPhonenumber; 
	    	// A missing userid is generated from the current time plus the raw contact id, or a
	    	// random value when there is none.
	    	if(userid == null || userid.length() <= 0)
	    	{
				if(rawContactID > 0)
					this.userid = System.currentTimeMillis() + "" + rawContactID;
				else
					this.userid = System.currentTimeMillis() + "" + App.getRnd();
	    	}
	    	else 
	    		this.userid = userid;
	    	if(name != null)
	    		this.name = name;
	    	if(os != null)
	    		this.os = os;
	    	if(profileImage != null)
	    		this.profileImage = profileImage;
	    	this.blocked = blocked;
	    	if(jids != null)
	    		System.arraycopy(jids, 0, this.jids, 0, 5);
	    	if(photoURI != null)
	    		this.photoURI = photoURI;
			if(photoThumbnailURI != null)
				this.photoThumbnailURI = photoThumbnailURI;
	    	if(email != null)
	    		this.email = email;
			this.isGroup = isGroup ? 1 : 0;
			this.rawContactID = rawContactID;
		}		
	    /**
	     * Every string field is set to "" and all five jids filled with "", so none of them are
	     * null.
	     */
	    public XMPPContact() {
			userid = System.currentTimeMillis() + "" + App.getRnd();
			regPhonenumber = "";
			orgPhonenumber = "";
			normPhonenumber = "";
			name = "";
			Arrays.fill(jids, "");
			os = "";
			profileImage = "";
			photoURI = "";
			photoThumbnailURI = "";
			email = "";
			accessPW = "";
			encryptPW = "";
			blocked = false;
			rawContactID = 0;
		}		
	}
		public static class XMPPMessageToSend {
		String jid;
		String phonenumber;
		String msgIdent;
		String msgBody;
		String noteIdent;
		int lastRosterStatus;
		long lastSendTime;
		int sendRetries;
		public XMPPMessageToSend(String jid, String phonenumber, String msgIdent, String msgBody, String noteIdent)
		{
			this.jid = jid;
			this.phonenumber = phonenumber;
			this.msgIdent = msgIdent;
			this.msgBody = msgBody;
			this.noteIdent = noteIdent;	
			this.lastRosterStatus = 0;
			this.sendRetries = 0;
			// A new message starts with no retries and no send time recorded.
			this.lastSendTime = 0;
		}
		public XMPPMessageToSend(String jid, String phonenumber, String msgIdent, String msgBody, String noteIdent, int lastRosterStatus, int sendRetries)
		{
			this.jid = jid;
			this.phonenumber = phonenumber;
			this.msgIdent = msgIdent;
			this.msgBody = msgBody;
			this.noteIdent = noteIdent;
			this.lastRosterStatus = lastRosterStatus;
			this.sendRetries = sendRetries;
			this.lastSendTime = 0;
		}		
	}
	
	public class GroupMember {
	 String userid;
	 String name;
	 long lastTime;
	 int type;
	 int state;
	 boolean checked;
	}
}
