/*
 * Stores notes in a SQLite table and keeps each note's preview, drawing, photo, audio, sheet and
 * result files as separately named files in one data directory, which is either the app files
 * directory or a folder on detected SD storage. LoveNoteInfo is the in-memory record:
 * createLoveNote, updateLoveNote and createLoveNoteInfoFromCursor map it to table rows, and
 * WriteToX and ReadFromX map it to a key=value text form used by the stream and buffer methods.
 * ParseMountPoints fills the static internalSdcard and externalSdcard fields that every instance
 * shares, and reInit and the archive constructor use them to choose the data directory. Callers
 * must call open before any query or write and close afterwards, and DatabaseHelper creates or
 * migrates the table named by DB_TABLE whenever a database is opened.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DataAdapter {
    /**
     * Replaced by a new helper on every open() call and closed by close(), so calling close()
     * before the first open() throws NullPointerException.
     */
    private DatabaseHelper dbHelper;
    /**
     * Null until open() succeeds, and every insert, update, delete and query in this class goes
     * through it, so open() is a precondition for all of them.
     */
    private SQLiteDatabase db;
    /**
     * Set by the constructors to "lovenotes" or "allnotes". DatabaseHelper uses it in its CREATE
     * and ALTER statements, and open() checks it to decide between rethrowing an SQLiteException
     * and ending the process.
     */
    private String DB_TABLE;

    /**
     * When true, getDataPath returns sdPath and openFileOutput writes there with a plain
     * FileOutputStream; when false, both use the app files directory. reInit and the archive
     * constructor are the places that change it.
     */
    private boolean storeOnSD = false;
    /**
     * Folder on SD storage used for note files when storeOnSD is true; it is built from a mount
     * point plus the table name or "lovenotes", and it stays null if no mount point was found.
     */
    private String sdPath;

    /**
     * Mutable record for one note, covering its content, appearance, alarm, messaging and photo
     * placement. The same fields are written to table rows by the outer class and to a key=value
     * text by WriteToX, and the text is read back by ReadFromX.
     */
    public static class LoveNoteInfo {
        /**
         * HashMap of string keys to string values that turns into, and is parsed from, text with
         * one key=value pair per line; typed getters parse a stored value and fall back to the
         * given default when the key is absent.
         */
        public class ValueMap extends HashMap<String, String> {

            public ValueMap() {
            }

            /**
             * Parses the output of writeString. Every line must contain '=', and only the text
             * before the first '=' and between the first and second '=' is kept, which is why
             * WriteToX URL-encodes its free-text values so that '=' and line breaks turn into %3D
             * and %0A.
             */
            public ValueMap(String input) {
                // String.split drops trailing empty strings, so the final "\n" written after the
                // last pair does not produce an extra empty line here.
                for (String line : input.split("\n")) {
                    String[] parts = line.split("=");
                    super.put(parts[0], parts[1]);
                }
            }

            /**
             * Writes each entry as key=value followed by "\n". HashMap iteration order is
             * unspecified, so the key order in the output can vary, but the parsing constructor
             * does not depend on order.
             */
            final String writeString() {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : super.entrySet()) {
                    sb.append(e.getKey());
                    sb.append("=");
                    sb.append(e.getValue());
                    sb.append("\n");
                }
                return sb.toString();
            }

            /**
             * The getters parse with Long.parseLong, Integer.parseInt or Float.parseFloat, so a
             * present but non-numeric value throws NumberFormatException instead of returning the
             * default.
             */
            public long getLong(String key, long def) {
                String val = super.get(key);
                return val != null ? Long.parseLong(val) : def;
            }

            public int getInt(String key, int def) {
                String val = super.get(key);
                return val != null ? Integer.parseInt(val) : def;
            }

            public String getString(String key, String def) {
                String val = super.get(key);
                return val != null ? val : def;
            }

            /**
             * Takes an int default but returns a float; ReadFromX passes 1 and -1 here for
             * photoScale and rating.
             */
            public float getFloat(String key, int def) {
                String val = super.get(key);
                return val != null ? Float.parseFloat(val) : def;
            }

            /**
             * The add methods store numbers as decimal text through string concatenation, for
             * example addFloat("photoScale", 1.0f) stores "1.0", which getFloat parses back.
             */
            public void addLong(String key, long value) {
                super.put(key, "" + value);
            }

            public void addInt(String key, int value) {
                super.put(key, "" + value);
            }

            public void addString(String key, String value) {
                super.put(key, value);
            }

            public void addFloat(String key, float value) {
                super.put(key, "" + value);
            }
        }

        private long id;
        /**
         * Bit flags tested by hasDrawing (1), hasPhoto (2), hasAudio (4) and hasScaledPhoto (16).
         */
        private int type = 0;
        private String text;
        /**
         * Holds only the low 9 bits of the packed "color" value; sheetType holds the bits above
         * them. createLoveNote and updateLoveNote put the two back together as hueValue |
         * sheetType << 9.
         */
        private int hueValue = 0;
        private int sheetType = 0;
        private int paintColor = 0;
        private int fontType = 0;
        private int fontSize = 0;
        private int fontAlign = 0;
        private String fontPath;
        private long creationTime;
        private long expirationTime;
        private long autoDeleteTime = 0;
        private long receiveTime = 0;
        private long sentTime;
        private int alarmType = 0;
        private long alarmTime = 0;
        private String alarmSound;
        private long alarmEventId = 0;
        private int snoozeInterval = 0;
        private boolean hasSolidColor = false;
        private int targetSaturation = 0;
        private int bugMeMode = 0;
        private String msgFrom;
        private String msgTo;
        private String msgGroup;
        private String msgSenderJid;
        private String msgSenderName;
        private int sendState = 0;
        private String ident;
        private int photoCenterX = 0;
        private int photoCenterY = 0;
        private float photoScale;
        private int photoAngle = 0;
        private boolean selfieCheck = false;
        /**
         * ReadFromX, the short constructor and the version 22 migration all use -1 as this field's
         * default.
         */
        private float rating;

        public LoveNoteInfo() {
        }

        /**
         * Full constructor used by createLoveNoteInfoFromCursor. Its hueValue argument is the
         * packed "color" column, not a plain hue, and a null noteIdent makes it generate a new
         * ident.
         */
        @SuppressLint("NewApi")
        public LoveNoteInfo(long id, int type, String text, int hueValue, boolean solidColor, int targetSaturation, int paintColor, int fontType, int fontSize, int fontAlign, String fontPath, long creationTime, long expirationTime, long autoDeleteTime, long receiveTime, long sentTime, int alarmType, long alarmTime, String alarmSound, long alarmEventId, int snoozeInterval, int bugMeMode, String msgFrom, String msgTo, String msgGroup, String msgSenderJid, String msgSenderName, int sendState, String noteIdent, int photoCenterX, int photoCenterY, float photoScale, int photoAngle, boolean selfieCheck, float rating) {
            this.id = id;
            this.type = type;
            this.text = text;
            // Unpacks the color value, for example 1736 gives hueValue 1736 & 511 = 200 and
            // sheetType 1736 >> 9 = 3.
            this.hueValue = hueValue & 511;
            this.sheetType = hueValue >> 9;
            this.hasSolidColor = solidColor;
            this.targetSaturation = targetSaturation;
            this.paintColor = paintColor;
            this.fontType = fontType;
            this.fontSize = fontSize;
            this.fontAlign = fontAlign;
            this.creationTime = creationTime;
            this.expirationTime = expirationTime;
            this.autoDeleteTime = autoDeleteTime;
            this.receiveTime = receiveTime;
            this.sentTime = sentTime;
            this.alarmType = alarmType;
            this.alarmTime = alarmTime;
            this.alarmSound = alarmSound;
            this.alarmEventId = alarmEventId;
            this.snoozeInterval = snoozeInterval;
            this.bugMeMode = bugMeMode;
            this.msgFrom = msgFrom;
            this.msgTo = msgTo;
            this.msgGroup = msgGroup;
            this.msgSenderJid = msgSenderJid;
            this.msgSenderName = msgSenderName;
            this.fontPath = fontPath;
            this.sendState = sendState;
            // A null ident, as in a new note or a row whose ident column is NULL, gets a fresh
            // value here. A row read twice without an ident therefore gets a different ident each
            // time unless the note is saved with updateLoveNote.
            if (noteIdent == null) {
                TelephonyManager mTelephonyMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                Random rand = new Random();
                // Builds the ident by passing the bytes of the phone number from
                // XMPPPhonenumber.ReadPhonenumber, the current time in milliseconds and a random
                // number below 100000 to XMPPPhonenumber.md5.
                noteIdent = XMPPPhonenumber.md5((XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() + rand.nextInt(100000)).getBytes());
            }
            this.ident = noteIdent;
            this.photoCenterX = photoCenterX;
            this.photoCenterY = photoCenterY;
            this.photoScale = photoScale;
            this.photoAngle = photoAngle;
            this.selfieCheck = selfieCheck;
            this.rating = rating;
        }

        /**
         * Builds a new unsaved note, with id 0 and a generated ident, for a given sheet type. Hue,
         * saturation 130, black paint, font size 30, align 1, photo scale 1.0 and rating -1 are
         * filled in here, while font type and path come from preferences.
         */
        public LoveNoteInfo(int type, long creationTime, long expirationTime, int sheetType) {
            // Packs sheetType with the template hue so that the full constructor can unpack them,
            // for example sheetType 2 with hue 40 gives 2 << 9 | 40 = 1064, which unpacks to hue
            // 40 and sheet 2.
            this(0, type, null, sheetType << 9 | TemplateManager.getHueValue(sheetType), false, 130, Color.BLACK, 0, 30, 1, null, creationTime, expirationTime, 0, 0, 0, 0, 0, null, 0, 0, 0, null, null, null, null, null, 0, null, 0, 0, 1.0f, 0, false, -1);
            // fetch fontType and fontPath from preferences
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            // A stored "defaultFontType" preference wins; without one the font type is 1 for any
            // sheetType above 0 and 0 for sheetType 0. "defaultFontPath" defaults to null.
            int ft = pref.getInt("defaultFontType", sheetType > 0 ? 1 : 0);
            String fp = pref.getString("defaultFontPath", null);
            this.fontType = ft;
            this.fontPath = fp;
        }

        /**
         * Writes a 4-byte length prefix and then the WriteToX text as bytes, which ReadFromStream
         * reads back. An IOException is only logged, so a caller cannot tell a partial write from
         * a complete one.
         */
        final public void WriteToStream(OutputStream out) {
            try {
                byte[] xarr = WriteToX().getBytes();
                // ByteBuffer is big-endian by default, so a 120-byte payload gets the prefix bytes
                // 00 00 00 78, which ReadFromStream decodes with getInt.
                ByteBuffer s = ByteBuffer.allocate(4);
                s.putInt(xarr.length);
                out.write(s.array());
                out.write(xarr);
            } catch (IOException e) {
                Log.d("DataAdapter", "IOException: " + e.toString());
            }
        }

        /**
         * Reads one record written by WriteToStream: first the 4-byte length, then exactly that
         * many bytes. If the stream ends early or an IOException occurs it returns without
         * touching any field, so the object keeps its previous values.
         */
        public void ReadFromStream(InputStream in) {
            ReadableByteChannel ch = Channels.newChannel(in);
            ByteBuffer s = ByteBuffer.allocate(4);
            try {
                // A channel read can return fewer bytes than asked for, so both loops repeat until
                // the buffer is full, and a read returning -1 means end of stream.
                while (s.hasRemaining())
                    if (ch.read(s) < 0)
                        return;
                s.position(0);
                // The decoded length sets the size of the second buffer, so each record has to be
                // read with the prefix that was written in front of it.
                s = ByteBuffer.allocate(s.getInt());
                while (s.hasRemaining())
                    if (ch.read(s) < 0)
                        return;
                s.position(0);
            } catch (IOException e) {
                Log.d("DataAdapter", "IOException: " + e.toString());
                return;
            }
            // Both this and WriteToX's getBytes use the platform default charset, so the text
            // round-trips only while writer and reader share that charset.
            ReadFromX(new String(s.array()));
        }

        /**
         * Same text as WriteToStream but without the length prefix, so the caller has to keep
         * track of where the record ends; ReadFromBuffer takes the whole array as one record.
         */
        final public byte[] WriteToBuffer() {
            return WriteToX().getBytes();
        }

        public void ReadFromBuffer(byte[] buffer) {
            String xdata = new String(buffer);
            ReadFromX(xdata);
        }

        /**
         * Produces the key=value text. receiveTime, alarmSound, alarmEventId and fontPath are not
         * written, so ReadFromX cannot restore them from it. Free-text fields appear only when
         * they are non-empty, and an extra "appVersion" key carries the installed package's
         * versionCode.
         */
        final public String WriteToX() {
            ValueMap vm = new ValueMap();
            vm.addLong("id", this.id);
            vm.addInt("type", this.type);
            vm.addInt("sheetType", this.sheetType);
            vm.addInt("hueValue", this.hueValue);
            vm.addInt("solidColor", this.hasSolidColor ? 1 : 0);
            vm.addInt("targetSaturation", this.targetSaturation);
            vm.addInt("paintColor", this.paintColor);
            vm.addInt("fontType", this.fontType);
            vm.addInt("fontSize", this.fontSize);
            vm.addInt("fontAlign", this.fontAlign);
            vm.addLong("creationTime", this.creationTime);
            vm.addLong("expirationTime", this.expirationTime);
            vm.addLong("autoDeleteTime", this.autoDeleteTime);
            vm.addLong("sentTime", this.sentTime);
            vm.addInt("alarmType", this.alarmType);
            vm.addLong("alarmTime", this.alarmTime);
            vm.addInt("snoozeInterval", this.snoozeInterval);
            vm.addInt("bugMeMode", this.bugMeMode);
            vm.addInt("sendState", this.sendState);

            // URLEncoder turns a space into '+', and the replace turns it into %20, while a
            // literal '+' had already become %2B. For example "a b=c" becomes "a+b%3Dc" and then
            // "a%20b%3Dc", and URLDecoder in ReadFromX restores "a b=c".
            if (text != null && text.length() > 0) {
                try {
                    vm.addString("text", URLEncoder.encode(text, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (msgFrom != null && msgFrom.length() > 0) {
                try {
                    vm.addString("msgFrom", URLEncoder.encode(msgFrom, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (msgTo != null && msgTo.length() > 0) {
                try {
                    vm.addString("msgTo", URLEncoder.encode(msgTo, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (msgGroup != null && msgGroup.length() > 0) {
                try {
                    vm.addString("msgGroup", URLEncoder.encode(msgGroup, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (msgSenderJid != null && msgSenderJid.length() > 0) {
                try {
                    vm.addString("msgSenderJid", URLEncoder.encode(msgSenderJid, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (msgSenderName != null && msgSenderName.length() > 0) {
                try {
                    vm.addString("msgSenderName", URLEncoder.encode(msgSenderName, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (ident != null && ident.length() > 0) {
                try {
                    vm.addString("ident", URLEncoder.encode(ident, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            vm.addInt("photoCenterX", this.photoCenterX);
            vm.addInt("photoCenterY", this.photoCenterY);
            vm.addFloat("photoScale", this.photoScale);
            vm.addInt("photoAngle", this.photoAngle);
            vm.addInt("selfieCheck", this.selfieCheck ? 1 : 0);
            vm.addFloat("rating", this.rating);
            // If the package lookup throws NameNotFoundException, the key is simply left out;
            // ReadFromX does not read this key.
            try {
                vm.addInt("appVersion", App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return vm.writeString();
        }

        /**
         * Rebuilds the fields from WriteToX text, using a default for each missing key.
         * receiveTime, alarmSound and fontPath are not assigned here and keep whatever the object
         * held before, while alarmEventId is reset to 0.
         */
        public void ReadFromX(String xdata) {
            ValueMap vm = new ValueMap(xdata);
            this.id = vm.getLong("id", -1);
            this.type = vm.getInt("type", 0);
            // sheetType must be read before hueValue, because a missing hueValue defaults to the
            // template hue of the sheetType just read, and a missing sheetType becomes 1.
            this.sheetType = vm.getInt("sheetType", 1);
            this.hueValue = vm.getInt("hueValue", TemplateManager.getHueValue(sheetType));
            this.hasSolidColor = vm.getInt("solidColor", 0) == 1;
            // hasSolidColor is read first because it chooses the default: 224 for a solid-colour
            // note and 130 otherwise.
            this.targetSaturation = vm.getInt("targetSaturation", hasSolidColor ? 224 : 130);
            this.paintColor = vm.getInt("paintColor", Color.BLACK);
            this.fontType = vm.getInt("fontType", 0);
            this.fontSize = vm.getInt("fontSize", 30);
            this.fontAlign = vm.getInt("fontAlign", 1);
            this.creationTime = vm.getLong("creationTime", 0);
            this.expirationTime = vm.getLong("expirationTime", 0);
            this.autoDeleteTime = vm.getLong("autoDeleteTime", 0);
            this.sentTime = vm.getLong("sentTime", 0);
            this.alarmType = vm.getInt("alarmType", 0);
            this.alarmTime = vm.getLong("alarmTime", 0);
            // Set to 0 whatever the text contains, since WriteToX never writes this value.
            this.alarmEventId = 0;
            this.snoozeInterval = vm.getInt("snoozeInterval", 0);
            this.bugMeMode = vm.getInt("bugMeMode", 0);
            this.sendState = vm.getInt("sendState", 0);
            // A key that WriteToX left out because the string was empty comes back as null here,
            // not as "", so null and empty strings both read back as null.
            this.text = vm.getString("text", null);
            if (this.text != null) {
                try {
                    this.text = URLDecoder.decode(this.text, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.msgFrom = vm.getString("msgFrom", null);
            if (this.msgFrom != null) {
                try {
                    this.msgFrom = URLDecoder.decode(this.msgFrom, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.msgTo = vm.getString("msgTo", null);
            if (this.msgTo != null) {
                try {
                    this.msgTo = URLDecoder.decode(this.msgTo, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.msgGroup = vm.getString("msgGroup", null);
            if (this.msgGroup != null) {
                try {
                    this.msgGroup = URLDecoder.decode(this.msgGroup, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.msgSenderJid = vm.getString("msgSenderJid", null);
            if (this.msgSenderJid != null) {
                try {
                    this.msgSenderJid = URLDecoder.decode(this.msgSenderJid, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.msgSenderName = vm.getString("msgSenderName", null);
            if (this.msgSenderName != null) {
                try {
                    this.msgSenderName = URLDecoder.decode(this.msgSenderName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.ident = vm.getString("ident", null);
            if (this.ident != null) {
                try {
                    this.ident = URLDecoder.decode(this.ident, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.photoCenterX = vm.getInt("photoCenterX", 0);
            this.photoCenterY = vm.getInt("photoCenterY", 0);
            this.photoScale = vm.getFloat("photoScale", 1);
            this.photoAngle = vm.getInt("photoAngle", 0);
            this.selfieCheck = vm.getInt("selfieCheck", 0) == 1;
            this.rating = vm.getFloat("rating", -1);
        }

        /*
         * Return note id
         */
        public long getId() {
            return this.id;
        }

        public void setId(long newId) {
            this.id = newId;
        }

        /**
         * Each has* check masks its own bit of type, so a type of 5 reports a drawing and audio
         * but no photo.
         */
        public boolean hasDrawing() {
            return (this.type & 1) > 0;
        }

        public boolean hasPhoto() {
            return (this.type & 2) > 0;
        }

        public boolean hasAudio() {
            return (this.type & 4) > 0;
        }

        public void setHasDrawing(boolean hasDrawing) {
            this.type &= ~1;
            if (hasDrawing) {
                this.type |= 1;
            }
        }

        /**
         * Clearing removes only bit 2, while setting adds 2 + 16 and so also marks the photo as
         * scaled. For example type 1 becomes 19 after setHasPhoto(true) and 17 after
         * setHasPhoto(false), because bit 16 stays set.
         */
        public void setHasPhoto(boolean hasPhoto) {
            this.type &= ~2;
            if (hasPhoto) {
                this.type |= 2 + 16;
            }
        }

        /**
         * Sets bit 16 and records the placement values that createLoveNote and updateLoveNote
         * store in the photo columns.
         */
        public void setPhotoScaling(int centerX, int centerY, float scale, int angle) {
            this.type |= 16;
            this.photoCenterX = centerX;
            this.photoCenterY = centerY;
            this.photoScale = scale;
            this.photoAngle = angle;
        }

        /**
         * Clears only bit 16; the stored center, scale and angle stay as they were.
         */
        public void setPhotoNoScaling() {
            this.type &= ~16;
        }

        public boolean hasScaledPhoto() {
            return (this.type & 16) != 0;
        }

        public int getPhotoCenterX() {
            return photoCenterX;
        }

        public int getPhotoCenterY() {
            return photoCenterY;
        }

        public float getPhotoScale() {
            return photoScale;
        }

        public int getPhotoAngle() {
            return photoAngle;
        }

        /**
         * Returns "" instead of null, so callers need no null check even though the field and the
         * text column can be null.
         */
        public String getText() {
            return text != null ? text : "";
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getHueValue() {
            return hueValue;
        }

        public void setHueValue(int hueValue) {
            this.hueValue = hueValue;
        }

        public int getSheetType() {
            return sheetType;
        }

        /**
         * Resets the hue to the template hue of the new sheet, so a custom hue has to be set again
         * after this call.
         */
        public void setSheetType(int sheetType) {
            this.sheetType = sheetType;
            this.hueValue = TemplateManager.getHueValue(sheetType);
        }

        public int getPaintColor() {
            return paintColor;
        }

        public void setPaintColor(int paintColor) {
            this.paintColor = paintColor;
        }

        public int getFontType() {
            return fontType;
        }

        public void setFontType(int fontType) {
            this.fontType = fontType;
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontAlign() {
            return fontAlign;
        }

        public void setFontAlign(int fontAlign) {
            this.fontAlign = fontAlign;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public void setCreationTime(long creationTime) {
            this.creationTime = creationTime;
        }

        public long getExpirationTime() {
            return expirationTime;
        }

        public void setExpirationTime(long expirationTime) {
            this.expirationTime = expirationTime;
        }

        /*
         * Return age in days
         */
        public float getAgeInDays() {
            // An expirationTime of 0 gives 0. Otherwise the result is the days from expiration to
            // now plus 7, clamped to 0..7. For example an expiration 2 days ahead gives -2 + 7 =
            // 5, and one 3 days ago gives 10, clamped to 7.
            if (expirationTime != 0) {
                float timeInDays = (System.currentTimeMillis() - expirationTime) / 86400000f + 7;
                if (timeInDays > 7)
                    timeInDays = 7;
                if (timeInDays < 0)
                    timeInDays = 0;
                return timeInDays;
            }
            return 0;
        }

        public int getAlarmType() {
            return alarmType;
        }

        public void setAlarmType(int alarmType) {
            this.alarmType = alarmType;
        }

        public long getAlarmTime() {
            return alarmTime;
        }

        public void setAlarmTime(long alarmTime) {
            this.alarmTime = alarmTime;
        }

        public String getAlarmSound() {
            return alarmSound;
        }

        public void setAlarmSound(String alarmSound) {
            this.alarmSound = alarmSound;
        }

        public long getAlarmEventId() {
            return alarmEventId;
        }

        public void setAlarmEventId(long alarmEventId) {
            this.alarmEventId = alarmEventId;
        }

        public int getSnoozeInterval() {
            return snoozeInterval;
        }

        public void setSnoozeInterval(int snoozeInterval) {
            this.snoozeInterval = snoozeInterval;
        }

        public boolean hasSolidColor() {
            return hasSolidColor;
        }

        public void setSolidColor(boolean hasSolidColor) {
            this.hasSolidColor = hasSolidColor;
        }

        public int getTargetSaturation() {
            return targetSaturation;
        }

        public void setTargetSaturation(int targetSaturation) {
            this.targetSaturation = targetSaturation;
        }

        public int getBugMeMode() {
            return bugMeMode;
        }

        public void setBugMeMode(int bugMeMode) {
            this.bugMeMode = bugMeMode;
        }

        public String getMsgFrom() {
            return msgFrom;
        }

        public void setMsgFrom(String msgFrom) {
            this.msgFrom = msgFrom;
        }

        public String getMsgTo() {
            return msgTo;
        }

        public void setMsgTo(String msgTo) {
            this.msgTo = msgTo;
        }

        public String getMsgGroup() {
            return msgGroup;
        }

        public void setMsgGroup(String msgGroup) {
            this.msgGroup = msgGroup;
        }

        /**
         * Returns the part before the first '#', for example "abc#res" gives "abc". Null or empty
         * values come back unchanged, and the whole string is returned when nothing comes before
         * the '#', as in "#x".
         */
        public String getMsgSenderJid() {
            if (msgSenderJid == null || msgSenderJid.isEmpty())
                return msgSenderJid;

            String[] parts;
            parts = msgSenderJid.split("#");
            if (parts.length > 0 && parts[0] != null && !parts[0].isEmpty())
                return parts[0];
            else
                return msgSenderJid;
        }

        public void setMsgSenderJid(String msgSenderJid) {
            this.msgSenderJid = msgSenderJid;
        }

        public String getMsgSenderName() {
            return msgSenderName;
        }

        public void setMsgSenderName(String msgSenderName) {
            this.msgSenderName = msgSenderName;
        }

        public String getFontPath() {
            return fontPath;
        }

        public void setFontPath(String fontPath) {
            this.fontPath = fontPath;
        }

        public void setAutoDeleteTime(long autoDeleteTime) {
            this.autoDeleteTime = autoDeleteTime;
        }

        public long getAutoDeleteTime() {
            return autoDeleteTime;
        }

        public void setReceiveTime(long receiveTime) {
            this.receiveTime = receiveTime;
        }

        public long getReceiveTime() {
            return receiveTime;
        }

        public void setSentTime(long sentTime) {
            this.sentTime = sentTime;
        }

        public long getSentTime() {
            return sentTime;
        }

        public void setSendState(int sendState) {
            this.sendState = sendState;
        }

        public int getSendState() {
            return sendState;
        }

        public void setIdent(String ident) {
            this.ident = ident;
        }

        public String getIdent() {
            return ident;
        }

        public void setSelfieCheck(boolean selfieCheck) {
            this.selfieCheck = selfieCheck;
        }

        public boolean hasSelfieCheckSet() {
            return selfieCheck;
        }

        public void setRating(float rating) {
            this.rating = rating;
        }

        public float getRating() {
            return rating;
        }
    }

    /**
     * Uses the "lovenotes" table and runs reInit, which reads the storage preference and opens the
     * database once so that it is created or upgraded.
     */
    public DataAdapter() {
        this.DB_TABLE = "lovenotes";
        reInit();
    }

    /**
     * With archive set, the adapter uses the "allnotes" table under internalSdcard and stores its
     * files there, and it does not call reInit, so the database is first touched on open().
     * Without archive it behaves like the no-argument constructor.
     */
    public DataAdapter(boolean archive) {
        if (archive) {
            this.DB_TABLE = "allnotes";
            // Parses mount points again only when the static scan has not found internal storage
            // yet.
            if (internalSdcard == null)
                ParseMountPoints();
            if (internalSdcard != null) {
                // For example an internalSdcard of "/storage/emulated/0" gives an sdPath of
                // "/storage/emulated/0/allnotes".
                this.sdPath = internalSdcard + File.separator + DB_TABLE;
                File nomedia = new File(sdPath + "/.nomedia");
                // Creates an empty .nomedia marker in the folder. If the file cannot be created,
                // for example because the folder does not exist yet, the IOException is ignored.
                if (!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (IOException e) {
                    }
                }
                // Set only when internal storage was found; otherwise storeOnSD stays false and
                // getDataPath points to the app files directory even for the archive.
                this.storeOnSD = true;
            }
        } else {
            this.DB_TABLE = "lovenotes";
            reInit();
        }
    }

    /*
     * Parse "mount" command output to locate external sd card.
     */
    public static String internalSdcard;
    /**
     * Both fields are static and shared by every adapter. ParseMountPoints assigns each one only
     * while it is still null during the line scan, but its final step can replace internalSdcard
     * on any call.
     */
    public static String externalSdcard;

    static {
        // Runs once when the class loads, so the static fields are filled before any constructor
        // reads them.
        ParseMountPoints();
    }

    /**
     * Finds SD storage mount points by reading the output of the "mount" command, or of
     * /proc/mounts if that output is empty. Each matching line can set externalSdcard or
     * internalSdcard, and only the first match for each field counts. Values found by an earlier
     * call are kept, because every assignment is guarded by a null check.
     */
    static void ParseMountPoints() {
        String extState = Environment.getExternalStorageState();
        String out = "";
        try {
            // Standard error is merged into the output, so an error message from the command is
            // scanned like a mount line; any exception only prints a stack trace and leaves the
            // output empty.
            ProcessBuilder builder = new ProcessBuilder().command("mount").redirectErrorStream(true);
            Process proc = builder.start();
            InputStream in = proc.getInputStream();
            byte[] bytesIn = new byte[1024];
            int readBytes;
            // Reads the whole output in 1024-byte chunks until read returns -1, and only then
            // waits for the process to exit.
            while ((readBytes = in.read(bytesIn)) >= 0) {
                out += new String(bytesIn, 0, readBytes);
            }
            in.close();
            proc.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The second source is tried only when the first produced no text at all, including the
        // case where starting "mount" threw.
        if (out.length() == 0) {
            // Fallback: read /proc/mounts
            try {
                ProcessBuilder builder = new ProcessBuilder("cat", "/proc/mounts").redirectErrorStream(true);
                Process proc = builder.start();
                InputStream in = proc.getInputStream();
                byte[] bytesIn = new byte[1024];
                int readBytes;
                while ((readBytes = in.read(bytesIn)) >= 0) {
                    out += new String(bytesIn, 0, readBytes);
                }
                in.close();
                proc.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only lines naming one of the listed file system types are examined; all other lines are
        // skipped.
        for (String line : out.split("\n")) {
            if (line.contains("vfat") || line.contains("exfat") || line.contains("sdcardfs") || line.contains("fuse") || line.contains("esdfs")) {
                String[] parts = line.split("\\s");
                final int deviceOffset, mountPointOffset, fsTypeOffset;
                // Two line formats are handled: "device on mountpoint type fs (...)" has "on" as
                // its second word, giving offsets 0, 2 and 4; "device mountpoint fs options ..."
                // gives offsets 0, 1 and 2.
                if (parts.length > 5 && parts[1].equals("on")) {
                    deviceOffset = 0;
                    mountPointOffset = 2;
                    fsTypeOffset = 4;
                } else {
                    deviceOffset = 0;
                    mountPointOffset = 1;
                    fsTypeOffset = 2;
                }
                // Because && binds tighter than ||, a line counts as external when the device has
                // block/vold, or the mount point has extSd or sdcard1 together with dev/fuse or
                // sdcardfs, or esdfs/sdcardfs/fuse sits under /storage outside "emulated". In
                // addition, storage must be mounted, no external card may be set yet, and the
                // mount point must not be one of the excluded names. For example "/dev/fuse
                // /storage/1234-ABCD fuse rw" sets externalSdcard to "/storage/1234-ABCD".
                if (((parts[deviceOffset].contains("block/vold")) || (parts[mountPointOffset].contains("extSd") || parts[mountPointOffset]
                        .contains("sdcard1"))
                        && (parts[deviceOffset].contains("dev/fuse") || parts[fsTypeOffset].equals("sdcardfs")) ||
                        (parts[fsTypeOffset].equals("esdfs") || parts[fsTypeOffset].equals("sdcardfs") || parts[deviceOffset].contains("dev/fuse"))
                                && parts[mountPointOffset].contains("/storage") && !parts[mountPointOffset].contains("emulated"))
                        && extState.equals(Environment.MEDIA_MOUNTED) && externalSdcard == null
                        && !(parts[mountPointOffset].contains("sdcard0") || parts[mountPointOffset].contains("emmc") || parts[mountPointOffset].contains("asec") ||
                                parts[mountPointOffset].contains("media_rw/sdcard1") || parts[mountPointOffset].contains("container"))) {
                    externalSdcard = parts[mountPointOffset];
                } else if ((parts[deviceOffset].contains("dev/fuse") || parts[fsTypeOffset].equals("sdcardfs") || parts[fsTypeOffset].equals("fuse") || (parts[fsTypeOffset].equals("esdfs") && parts[mountPointOffset].contains("storage"))
                        || parts[deviceOffset].contains("block/vold") && (parts[mountPointOffset].contains("sdcard") || parts[mountPointOffset].contains("emmc"))) && internalSdcard == null && !parts[deviceOffset].contains("knox")) {
                    // Reached by lines that fail the external test but show fuse, sdcardfs, esdfs
                    // under storage, or block/vold with sdcard or emmc, outside knox devices. For
                    // example "/dev/fuse /storage/emulated fuse rw" lands here because "emulated"
                    // excludes it from the external branch.
                    internalSdcard = parts[mountPointOffset];
                }
            }
        }
        // If an internal sdcard was found and the primary storage is mounted and
        // is not the external sdcard, use the primary external storage directory.
        String internalCandidate = Environment.getExternalStorageDirectory().getPath();
        // This runs after every scan, so any internal mount point that was found is replaced by
        // the primary external storage path, unless that path equals externalSdcard or storage is
        // not mounted.
        if (internalSdcard != null && !internalCandidate.equals(externalSdcard) && extState.equals(Environment.MEDIA_MOUNTED))
            internalSdcard = internalCandidate;
    }

    /**
     * Rescans the mounts while no external card is known, so every call on a device without one
     * runs the mount command again.
     */
    public static String getExternalSdcard() {
        if (externalSdcard == null)
            ParseMountPoints();
        return externalSdcard;
    }

    /**
     * Returns the external card when a file can be created and deleted at its root, and
     * internalSdcard otherwise; the result is null when neither was found.
     */
    public static String getBestSdcard() {
        if (externalSdcard == null)
            ParseMountPoints();
        if (externalSdcard != null) {
            // check write access
            try {
                // Probes write access by creating and deleting "test.dat". Any exception,
                // including one from delete, makes the method fall back to the internal path.
                String path = externalSdcard + File.separator + "test.dat";
                FileOutputStream f = new FileOutputStream(path);
                f.close();
                new File(path).delete();
            } catch (Exception e) {
                Log.d("DataAdapter", "ParseMountPoints(): try externalSdcard: " + e);
                return internalSdcard;
            }
            return externalSdcard;
        }
        return internalSdcard;
    }

    /**
     * Chooses between SD storage and the app directory from the "storeDataOnSD" preference, and
     * turns the preference off when no card is found or the database cannot be opened there. In
     * each case it ends by opening and closing the database once.
     */
    public void reInit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        storeOnSD = pref.getBoolean("storeDataOnSD", false);
        if (storeOnSD) {
            if (externalSdcard == null)
                ParseMountPoints();
            if (externalSdcard == null && internalSdcard == null) {
                // No sdcard found - store inside application
                // directory
                pref.edit().putBoolean("storeDataOnSD", false).apply();
                storeOnSD = false;
            } else {
                // The external card wins over the internal one at first, for example
                // "/storage/1234-ABCD/lovenotes", but the existence check below switches back to
                // the internal path when data.db already exists there, so an existing database is
                // not left behind.
                sdPath = (externalSdcard != null ? externalSdcard : internalSdcard) + File.separator + "lovenotes";
                // prefer the internal sdcard if a database already exists there
                if (internalSdcard != null) {
                    File f = new File(internalSdcard + File.separator + "lovenotes" + File.separator + "data.db");
                    if (f.exists())
                        sdPath = internalSdcard + File.separator + "lovenotes";
                }
                // try to access database
                try {
                    // Only exceptions that reach this call trigger the fallback. For the
                    // "lovenotes" table, open() handles SQLiteException itself by ending the
                    // process.
                    this.open(true);
                    this.close();
                } catch (Exception e) {
                    // fall back to the application directory
                    pref.edit().putBoolean("storeDataOnSD", false).apply();
                    storeOnSD = false;
                }
            }
        }
        if (!storeOnSD) {
            // open once to create or upgrade the database
            try {
                this.open(true);
                this.close();
            } catch (Exception e) {
                Log.d("DataAdapter", "database error");
            }
        }
    }

    public boolean storesOnSD() {
        return storeOnSD;
    }

    /**
     * Creates a new DatabaseHelper, which resolves "data.db" through DatabaseContext with this
     * adapter, and opens a readable or writable database, running onCreate or onUpgrade as needed.
     * Returns this so that callers can chain calls.
     */
    public DataAdapter open(boolean readOnly) {
        dbHelper = new DatabaseHelper(App.getContext(), this);
        try {
            if (readOnly) {
                db = dbHelper.getReadableDatabase();
            } else {
                db = dbHelper.getWritableDatabase();
            }
        } catch (SQLiteException e) {
            // For the "allnotes" table the exception is rethrown to the caller. For "lovenotes"
            // the thread sleeps 666 ms and then kills the app's own process, so this method does
            // not return in that case.
            Log.i("DataAdapter", "Cant handle too new database version => exit: " + e);
            if (this.DB_TABLE.equals("allnotes")) {
                // Archive version too new => just do not load
                throw e;
            }
            // Normal version too new => sleep a moment and exit
            try {
                Thread.sleep(666);
            } catch (Exception e2) {
                // Don't care
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return this;
    }

    /**
     * Closes the helper and with it the handle in db. Calls that use db afterwards need another
     * open() first.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts the note into DB_TABLE and writes the new row id back into the note. On failure
     * insert returns -1 and the note's id is left unchanged.
     */
    public long createLoveNote(LoveNoteInfo loveNoteInfo) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("type", loveNoteInfo.type);
        // Empty strings are stored as NULL, so createLoveNoteInfoFromCursor reads them back as
        // null, not "".
        if (loveNoteInfo.text == null || loveNoteInfo.text.length() == 0) {
            initialValues.putNull("text");
        } else {
            initialValues.put("text", loveNoteInfo.text);
        }
        // Repacks the split color value, for example hue 200 with sheetType 3 is stored as 200 | 3
        // << 9 = 1736.
        initialValues.put("color", loveNoteInfo.hueValue | (loveNoteInfo.sheetType << 9));
        initialValues.put("hasSolidColor", loveNoteInfo.hasSolidColor ? 1 : 0);
        initialValues.put("targetSaturation", loveNoteInfo.targetSaturation);
        initialValues.put("paintColor", loveNoteInfo.paintColor);
        initialValues.put("fontType", loveNoteInfo.fontType);
        initialValues.put("fontSize", loveNoteInfo.fontSize);
        initialValues.put("fontAlign", loveNoteInfo.fontAlign);
        initialValues.put("creationTime", loveNoteInfo.creationTime);
        initialValues.put("expirationTime", loveNoteInfo.expirationTime);
        initialValues.put("autoDeleteTime", loveNoteInfo.autoDeleteTime);
        initialValues.put("receiveTime", loveNoteInfo.receiveTime);
        initialValues.put("sentTime", loveNoteInfo.sentTime);
        initialValues.put("alarmType", loveNoteInfo.alarmType);
        initialValues.put("alarmTime", loveNoteInfo.alarmTime);
        initialValues.put("alarmSound", loveNoteInfo.alarmSound);
        initialValues.put("alarmEventId", loveNoteInfo.alarmEventId);
        initialValues.put("snoozeInterval", loveNoteInfo.snoozeInterval);
        initialValues.put("bugMeMode", loveNoteInfo.bugMeMode);
        initialValues.put("sendState", loveNoteInfo.sendState);
        if (loveNoteInfo.msgFrom == null || loveNoteInfo.msgFrom.length() == 0) {
            initialValues.putNull("msgFrom");
        } else {
            initialValues.put("msgFrom", loveNoteInfo.msgFrom);
        }
        if (loveNoteInfo.msgTo == null || loveNoteInfo.msgTo.length() == 0) {
            initialValues.putNull("msgTo");
        } else {
            initialValues.put("msgTo", loveNoteInfo.msgTo);
        }
        if (loveNoteInfo.msgGroup == null || loveNoteInfo.msgGroup.length() == 0) {
            initialValues.putNull("msgGroup");
        } else {
            initialValues.put("msgGroup", loveNoteInfo.msgGroup);
        }
        if (loveNoteInfo.msgSenderJid == null || loveNoteInfo.msgSenderJid.length() == 0) {
            initialValues.putNull("msgSenderJid");
        } else {
            initialValues.put("msgSenderJid", loveNoteInfo.msgSenderJid);
        }
        if (loveNoteInfo.msgSenderName == null || loveNoteInfo.msgSenderName.length() == 0) {
            initialValues.putNull("msgSenderName");
        } else {
            initialValues.put("msgSenderName", loveNoteInfo.msgSenderName);
        }
        if (loveNoteInfo.fontPath == null || loveNoteInfo.fontPath.length() == 0) {
            initialValues.putNull("fontPath");
        } else {
            initialValues.put("fontPath", loveNoteInfo.fontPath);
        }
        if (loveNoteInfo.ident == null || loveNoteInfo.ident.length() == 0) {
            initialValues.putNull("ident");
        } else {
            initialValues.put("ident", loveNoteInfo.ident);
        }
        initialValues.put("photoCenterX", loveNoteInfo.photoCenterX);
        initialValues.put("photoCenterY", loveNoteInfo.photoCenterY);
        initialValues.put("photoScale", loveNoteInfo.photoScale);
        initialValues.put("photoAngle", loveNoteInfo.photoAngle);
        initialValues.put("selfieCheck", loveNoteInfo.selfieCheck);
        initialValues.put("rating", loveNoteInfo.rating);
        long id = db.insert(DB_TABLE, null, initialValues);
        if (id != -1)
            loveNoteInfo.setId(id);
        return id;
    }

    /**
     * Writes every column of the row whose _id equals the note's id. Returns true only if a row
     * changed, so a note whose id matches no row, such as an unsaved note with id 0, gives false,
     * as does any exception.
     */
    public final boolean updateLoveNote(LoveNoteInfo loveNoteInfo) {
        ContentValues args = new ContentValues();
        args.put("type", loveNoteInfo.type);
        if (loveNoteInfo.text == null || loveNoteInfo.text.length() == 0) {
            args.putNull("text");
        } else {
            args.put("text", loveNoteInfo.text);
        }
        args.put("color", loveNoteInfo.hueValue | (loveNoteInfo.sheetType << 9));
        args.put("hasSolidColor", loveNoteInfo.hasSolidColor ? 1 : 0);
        args.put("targetSaturation", loveNoteInfo.targetSaturation);
        args.put("paintColor", loveNoteInfo.paintColor);
        args.put("fontType", loveNoteInfo.fontType);
        args.put("fontSize", loveNoteInfo.fontSize);
        args.put("fontAlign", loveNoteInfo.fontAlign);
        args.put("creationTime", loveNoteInfo.creationTime);
        args.put("expirationTime", loveNoteInfo.expirationTime);
        args.put("autoDeleteTime", loveNoteInfo.autoDeleteTime);
        args.put("receiveTime", loveNoteInfo.receiveTime);
        args.put("sentTime", loveNoteInfo.sentTime);
        args.put("alarmType", loveNoteInfo.alarmType);
        args.put("alarmTime", loveNoteInfo.alarmTime);
        args.put("alarmSound", loveNoteInfo.alarmSound);
        args.put("alarmEventId", loveNoteInfo.alarmEventId);
        args.put("snoozeInterval", loveNoteInfo.snoozeInterval);
        args.put("bugMeMode", loveNoteInfo.bugMeMode);
        args.put("sendState", loveNoteInfo.sendState);
        if (loveNoteInfo.msgFrom == null || loveNoteInfo.msgFrom.length() == 0) {
            args.putNull("msgFrom");
        } else {
            args.put("msgFrom", loveNoteInfo.msgFrom);
        }
        if (loveNoteInfo.msgTo == null || loveNoteInfo.msgTo.length() == 0) {
            args.putNull("msgTo");
        } else {
            args.put("msgTo", loveNoteInfo.msgTo);
        }
        if (loveNoteInfo.msgGroup == null || loveNoteInfo.msgGroup.length() == 0) {
            args.putNull("msgGroup");
        } else {
            args.put("msgGroup", loveNoteInfo.msgGroup);
        }
        if (loveNoteInfo.msgSenderJid == null || loveNoteInfo.msgSenderJid.length() == 0) {
            args.putNull("msgSenderJid");
        } else {
            args.put("msgSenderJid", loveNoteInfo.msgSenderJid);
        }
        if (loveNoteInfo.msgSenderName == null || loveNoteInfo.msgSenderName.length() == 0) {
            args.putNull("msgSenderName");
        } else {
            args.put("msgSenderName", loveNoteInfo.msgSenderName);
        }
        if (loveNoteInfo.fontPath == null || loveNoteInfo.fontPath.length() == 0) {
            args.putNull("fontPath");
        } else {
            args.put("fontPath", loveNoteInfo.fontPath);
        }
        if (loveNoteInfo.ident == null || loveNoteInfo.ident.length() == 0) {
            args.putNull("ident");
        } else {
            args.put("ident", loveNoteInfo.ident);
        }
        args.put("photoCenterX", loveNoteInfo.photoCenterX);
        args.put("photoCenterY", loveNoteInfo.photoCenterY);
        args.put("photoScale", loveNoteInfo.photoScale);
        args.put("photoAngle", loveNoteInfo.photoAngle);
        args.put("selfieCheck", loveNoteInfo.selfieCheck);
        args.put("rating", loveNoteInfo.rating);
        try {
            return db.update(DB_TABLE, args, "_id" + "=" + loveNoteInfo.getId(), null) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes only the table row; the note's files stay on disk unless the caller deletes them, as
     * DeleteNote does.
     */
    public boolean deleteLoveNote(long id) {
        try {
            return db.delete(DB_TABLE, "_id" + "=" + id, null) != 0;
        } catch (Exception e) {
            Log.d("DataAdapter", "deleteLoveNote(): " + e);
        }
        return false;
    }

    /**
     * Matches the ident through a bound argument and deletes every row with that ident, which can
     * be more than one. Returns true if any row was removed, and false if none was or if an
     * exception was logged.
     */
    public boolean deleteLoveNotesWithThisIdent(String ident) {
        try {
            return db.delete(DB_TABLE, "ident=?", new String[]{ident}) != 0;
        } catch (Exception e) {
            Log.d("DataAdapter", "deleteLoveNotesWithThisIdent(): " + e);
        }
        return false;
    }

    /**
     * First deletes the files of every note and then every row. Preview, sheet and result files
     * are always deleted, while drawing, photo and audio files are deleted only when the note's
     * type flags say they exist. Returns false when the table was already empty.
     */
    public boolean deleteAll() {
        Cursor cursor = null;
        // delete all files also
        try {
            cursor = fetchAllLoveNotes();
            if (cursor != null) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    // A row that cannot be turned into a LoveNoteInfo yields null, and calling
                    // getId on null throws, which jumps to the catch below and skips the remaining
                    // files, though the rows are still deleted afterwards.
                    LoveNoteInfo lni = createLoveNoteInfoFromCursor(cursor);
                    // delete preview file
                    this.getFileStreamPath(getPreviewFileName(lni.getId())).delete();
                    // delete drawing file
                    if (lni.hasDrawing()) {
                        this.getFileStreamPath(getDrawingFileName(lni.getId())).delete();
                    }
                    // delete photo file
                    if (lni.hasPhoto()) {
                        this.getFileStreamPath(getPhotoFileName(lni.getId())).delete();
                    }
                    // delete audio file
                    if (lni.hasAudio()) {
                        this.getFileStreamPath(getAudioFileName(lni.getId())).delete();
                    }
                    // delete sheet file
                    this.getFileStreamPath(getSheetFileName(lni.getId())).delete();
                    // delete result file
                    this.getFileStreamPath(getResultFileName(lni.getId())).delete();
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.d("DataAdapter", "deleteAll1(): " + e);
        }
        // delete entries = all lovenotes
        try {
            // _id is the primary key and so never NULL, so this condition matches every row.
            return db.delete(DB_TABLE, "_id is not NULL", null) != 0;
        } catch (Exception e) {
            Log.d("DataAdapter", "deleteAll2(): " + e);
        }
        return false;
    }

    /**
     * Returns the note with the given _id, or null when no row matches, because
     * createLoveNoteInfoFromCursor returns null for an empty cursor.
     */
    public LoveNoteInfo fetchLoveNote(long id) {
        Cursor mCursor = db.query(DB_TABLE,
                new String[]{"_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime", "autoDeleteTime", "receiveTime", "sentTime", "alarmType",
                        "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY", "photoScale", "photoAngle", "selfieCheck", "rating"},
                "_id" + "=" + id, null, null, null, null);
        LoveNoteInfo lni = null;
        if (mCursor != null) {
            mCursor.moveToFirst();
            lni = createLoveNoteInfoFromCursor(mCursor);
            mCursor.close();
        }
        return lni;
    }

    /*
     * Fetch first result with where condition.
     */
    public LoveNoteInfo fetchLoveNote(String where) {
        // The where string goes into the query as raw SQL without bound arguments, and only the
        // first row of the result is turned into a note.
        Cursor mCursor = db.query(DB_TABLE,
                new String[]{"_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime", "autoDeleteTime", "receiveTime", "sentTime", "alarmType",
                        "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY", "photoScale", "photoAngle", "selfieCheck", "rating"},
                where, null, null, null, null);
        LoveNoteInfo lni = null;
        if (mCursor != null) {
            mCursor.moveToFirst();
            lni = createLoveNoteInfoFromCursor(mCursor);
            mCursor.close();
        }
        return lni;
    }

    /**
     * Base directory for every note file. openFileOutput on the app path writes into the same
     * files directory, so reading and writing stay consistent in both storage modes.
     */
    public String getDataPath() {
        if (storeOnSD) {
            return sdPath;
        } else {
            return App.getContext().getFilesDir().getPath();
        }
    }

    /**
     * The name helpers share getDataFileName. The sheet and result variants take a template id but
     * use the same scheme, so their names share the number space of note ids.
     */
    public static String getPreviewFileName(long noteId) {
        return getDataFileName(noteId, "preview_");
    }

    public static String getDrawingFileName(long noteId) {
        return getDataFileName(noteId, "drawing_");
    }

    public static String getPhotoFileName(long noteId) {
        return getDataFileName(noteId, "photo_");
    }

    public static String getAudioFileName(long noteId) {
        return getDataFileName(noteId, "audio_");
    }

    public static String getSheetFileName(long templateId) {
        return getDataFileName(templateId, "sheet_");
    }

    public static String getResultFileName(long templateId) {
        return getDataFileName(templateId, "result_");
    }

    /**
     * Formats the id in lowercase hexadecimal after the prefix. For example 255 with "photo_"
     * gives "photo_ff.dat", 26 with "audio_" gives "audio_1a.3gp", and a null prefix gives
     * "ff.dat".
     */
    private static String getDataFileName(long noteId, String prefix) {
        if (prefix != null) {
            String ext = "dat";
            // Audio files have different file format => '.3gp' extension
            if (prefix.equals("audio_"))
                ext = "3gp";
            return String.format("%s%x.%s", prefix, noteId, ext);
        } else {
            return String.format("%x.dat", noteId);
        }
    }

    /**
     * The open*Input methods resolve the name under getDataPath and throw FileNotFoundException
     * when the file is missing.
     */
    public FileInputStream openPreviewFileInput(long noteId) throws FileNotFoundException {
        return openFileInput(getPreviewFileName(noteId));
    }

    public FileInputStream openDrawingFileInput(long noteId) throws FileNotFoundException {
        return openFileInput(getDrawingFileName(noteId));
    }

    public FileInputStream openPhotoFileInput(long noteId) throws FileNotFoundException {
        return openFileInput(getPhotoFileName(noteId));
    }

    public FileInputStream openAudioFileInput(long noteId) throws FileNotFoundException {
        return openFileInput(getAudioFileName(noteId));
    }

    public FileInputStream openSheetFileInput(long templateId) throws FileNotFoundException {
        return openFileInput(getSheetFileName(templateId));
    }

    public FileInputStream openResultFileInput(long templateId) throws FileNotFoundException {
        return openFileInput(getResultFileName(templateId));
    }

    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(getDataPath() + File.separator + name);
    }

    /**
     * The get*File methods only build File objects under getDataPath; they do no I/O, so the file
     * need not exist.
     */
    public File getDrawingFile(long noteId) throws FileNotFoundException {
        return new File(getDataPath() + File.separator + getDrawingFileName(noteId));
    }

    public File getPhotoFile(long noteId) throws FileNotFoundException {
        return new File(getDataPath() + File.separator + getPhotoFileName(noteId));
    }

    public File getSheetFile(long noteId) throws FileNotFoundException {
        return new File(getDataPath() + File.separator + getSheetFileName(noteId));
    }

    public File getResultFile(long noteId) throws FileNotFoundException {
        return new File(getDataPath() + File.separator + getResultFileName(noteId));
    }

    /**
     * The open*Output methods go through openFileOutput, which replaces any existing file of that
     * name.
     */
    public FileOutputStream openPreviewFileOutput(long noteId) throws FileNotFoundException {
        return openFileOutput(getPreviewFileName(noteId));
    }

    public FileOutputStream openDrawingFileOutput(long noteId) throws FileNotFoundException {
        return openFileOutput(getDrawingFileName(noteId));
    }

    public FileOutputStream openPhotoFileOutput(long noteId) throws FileNotFoundException {
        return openFileOutput(getPhotoFileName(noteId));
    }

    public FileOutputStream openAudioFileOutput(long noteId) throws FileNotFoundException {
        return openFileOutput(getAudioFileName(noteId));
    }

    public FileOutputStream openSheetFileOutput(long templateId) throws FileNotFoundException {
        return openFileOutput(getSheetFileName(templateId));
    }

    public FileOutputStream openResultFileOutput(long templateId) throws FileNotFoundException {
        return openFileOutput(getResultFileName(templateId));
    }

    /**
     * Serialises the drawing paths into a byte array in memory and writes it to the drawing file
     * in one go. Exceptions propagate to the caller, and when it returns the result is true.
     */
    public boolean putPathsToDrawingFile(long noteId, ArrayList drawingPaths) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Each path starts with a 20-byte header (long paint color, float stroke width, long line
        // count) followed by 16 bytes per line (four floats). For example one path with 2 lines
        // takes 20 + 2 * 16 = 52 bytes, all big-endian.
        ByteBuffer pathBuf = ByteBuffer.allocate(8 + 4 + 8);
        ByteBuffer lineBuf = ByteBuffer.allocate(4 + 4 + 4 + 4);
        for (int i = 0; i < drawingPaths.size(); i++) {
            DrawingHelpers.DrawingPath p = (DrawingHelpers.DrawingPath) drawingPaths.get(i);
            Long l = (long) p.lines.size();
            pathBuf.clear();
            // The color goes into an 8-byte field here and is read back with an (int) cast in
            // getPathsFromDrawingFile, so it must fit in an int.
            pathBuf.putLong(p.paintColor);
            pathBuf.putFloat(p.paintStrokeWidth);
            pathBuf.putLong(l);
            outputStream.write(pathBuf.array());
            for (int j = 0; j < p.lines.size(); j++) {
                DrawingHelpers.Line o = (DrawingHelpers.Line) p.lines.get(j);
                lineBuf.clear();
                lineBuf.putFloat(o.x0);
                lineBuf.putFloat(o.y0);
                lineBuf.putFloat(o.x1);
                lineBuf.putFloat(o.y1);
                outputStream.write(lineBuf.array());
            }
        }
        outputStream.close();
        // The output file is opened only after the whole buffer has been built, so an exception
        // while building the buffer does not truncate an existing drawing file.
        FileOutputStream mFileOutputStream = openDrawingFileOutput(noteId);
        mFileOutputStream.write(outputStream.toByteArray());
        mFileOutputStream.close();
        return true;
    }

    /**
     * Reads a drawing file in either of two formats: a Java-serialised ArrayList or the byte
     * layout written by putPathsToDrawingFile. A record cut short ends in a
     * BufferUnderflowException thrown to the caller, while an empty file gives an empty list.
     */
    public ArrayList getPathsFromDrawingFile(long noteId) throws Exception {
        File f = getDrawingFile(noteId);
        // The buffer is sized from the file length, and the single read below is expected to fill
        // it completely.
        int fl = (int) f.length();
        byte[] data = new byte[fl];
        FileInputStream inputStream = openDrawingFileInput(noteId);
        inputStream.read(data);
        inputStream.close();
        ByteBuffer b = ByteBuffer.wrap(data);
        ArrayList drawingPaths = null;
        // The serialised format is recognised by the class name "java.util.ArrayList" appearing in
        // the bytes; in that case the file is opened again and deserialised from the start.
        if ((new String(b.array())).contains("java.util.ArrayList")) {
            // Old writing method (serialized list)
            ObjectInputStream deserializer = new ObjectInputStream(openDrawingFileInput(noteId));
            drawingPaths = (ArrayList) deserializer.readObject();
            deserializer.close();
        } else {
            // New writing method (byte buffer)
            drawingPaths = new ArrayList();
            int byteLimit = data.length;
            // Reads records until the position reaches the file length, so the file must contain
            // whole records only: 20 header bytes plus 16 bytes for each line counted in the
            // header.
            while (b.position() < byteLimit) {
                int pc = (int) b.getLong();
                Float psw = b.getFloat();
                DrawingHelpers.DrawingPath dp = new DrawingHelpers.DrawingPath();
                dp.paintColor = pc;
                dp.paintStrokeWidth = psw;
                Long l = b.getLong();
                for (int j = 0; j < l; j++) {
                    Float x0 = b.getFloat();
                    Float y0 = b.getFloat();
                    Float x1 = b.getFloat();
                    Float y1 = b.getFloat();
                    DrawingHelpers.Line line = new DrawingHelpers.Line(x0, y0, x1, y1);
                    dp.lines.add(line);
                }
                drawingPaths.add(dp);
            }
        }
        return drawingPaths;
    }

    /**
     * On SD storage it opens the path under getDataPath directly; otherwise Context.openFileOutput
     * with mode 0 writes into the app files directory. Both replace an existing file.
     */
    public FileOutputStream openFileOutput(String name) throws FileNotFoundException {
        if (storeOnSD) {
            return new FileOutputStream(getDataPath() + File.separator + name);
        } else {
            return App.getContext().openFileOutput(name, 0);
        }
    }

    /**
     * Builds a File under getDataPath without touching the disk; deleteAll and DeleteNote use it
     * to remove note files.
     */
    public File getFileStreamPath(String name) {
        return new File(getDataPath() + File.separator + name);
    }

    /**
     * Builds a LoveNoteInfo from the cursor's current row, so the caller must position the cursor
     * first. Returns null for a null or empty cursor, or when any column read throws, for example
     * because the column is missing from the projection.
     */
    public static LoveNoteInfo createLoveNoteInfoFromCursor(Cursor c) {
        LoveNoteInfo lni = null;
        if (c != null && c.getCount() != 0)
            try {
                long id = c.getLong(c.getColumnIndex("_id"));
                int type = c.getInt(c.getColumnIndex("type"));
                String text = c.isNull(c.getColumnIndex("text")) ? null : c
                        .getString(c.getColumnIndex("text"));
                // The "color" column holds the packed hue and sheet value, which the constructor
                // splits again.
                int hueValue = c.getInt(c.getColumnIndex("color"));
                short hasSolidColor = c.getShort(c.getColumnIndex("hasSolidColor"));
                int targetSaturation = c.getInt(c.getColumnIndex("targetSaturation"));
                int paintColor = c.getInt(c.getColumnIndex("paintColor"));
                int fontType = c.getInt(c.getColumnIndex("fontType"));
                int fontSize = c.getInt(c.getColumnIndex("fontSize"));
                int fontAlign = c.getInt(c.getColumnIndex("fontAlign"));
                long creationTime = c.getLong(c.getColumnIndex("creationTime"));
                long expirationTime = c.getLong(c.getColumnIndex("expirationTime"));
                long autoDeleteTime = c.getLong(c.getColumnIndex("autoDeleteTime"));
                long receiveTime = c.getLong(c.getColumnIndex("receiveTime"));
                long sentTime = c.getLong(c.getColumnIndex("sentTime"));
                int alarmType = c.getInt(c.getColumnIndex("alarmType"));
                long alarmTime = c.getLong(c.getColumnIndex("alarmTime"));
                String alarmSound = c.getString(c.getColumnIndex("alarmSound"));
                long alarmEventId = c.getLong(c.getColumnIndex("alarmEventId"));
                int snoozeInterval = c.getInt(c.getColumnIndex("snoozeInterval"));
                int bugMeMode = c.getShort(c.getColumnIndex("bugMeMode"));
                int sendState = c.getShort(c.getColumnIndex("sendState"));
                String msgFrom = c.isNull(c.getColumnIndex("msgFrom")) ? null : c.getString(c
                        .getColumnIndex("msgFrom"));
                String msgTo = c.isNull(c.getColumnIndex("msgTo")) ? null : c.getString(c
                        .getColumnIndex("msgTo"));
                String msgGroup = c.isNull(c.getColumnIndex("msgGroup")) ? null : c
                        .getString(c.getColumnIndex("msgGroup"));
                String msgSenderJid = c.isNull(c.getColumnIndex("msgSenderJid")) ? null : c
                        .getString(c.getColumnIndex("msgSenderJid"));
                String msgSenderName = c.isNull(c.getColumnIndex("msgSenderName")) ? null : c
                        .getString(c.getColumnIndex("msgSenderName"));
                String fontPath = c.isNull(c.getColumnIndex("fontPath")) ? null : c
                        .getString(c.getColumnIndex("fontPath"));
                String ident = c.isNull(c.getColumnIndex("ident")) ? null : c
                        .getString(c.getColumnIndex("ident"));
                int photoCenterX = c.getInt(c.getColumnIndex("photoCenterX"));
                int photoCenterY = c.getInt(c.getColumnIndex("photoCenterY"));
                float photoScale = c.getFloat(c.getColumnIndex("photoScale"));
                int photoAngle = c.getInt(c.getColumnIndex("photoAngle"));
                boolean selfieCheck = c.getInt(c.getColumnIndex("selfieCheck")) == 1;
                float rating = c.getFloat(c.getColumnIndex("rating"));
                lni = new LoveNoteInfo(id, type, text, hueValue, hasSolidColor == 1 ? true : false,
                        targetSaturation, paintColor, fontType, fontSize, fontAlign, fontPath, creationTime,
                        expirationTime, autoDeleteTime, receiveTime, sentTime, alarmType, alarmTime, alarmSound,
                        alarmEventId, snoozeInterval, bugMeMode, msgFrom, msgTo, msgGroup, msgSenderJid, msgSenderName, sendState,
                        ident, photoCenterX, photoCenterY, photoScale, photoAngle, selfieCheck, rating);
            } catch (Exception e) {
                // The exception is only logged, so callers receive null and must check for it.
                Log.d("DataAdapter", "createLoveNoteInfoFromCursor() failed: " + e);
            }
        return lni;
    }

    /*
     * Get last (newest) created love note by selecting last cursor row.
     * The cursor is closed before returning.
     */
    public LoveNoteInfo getLastLoveNote() {
        // Without an ORDER BY, moveToLast takes the last row in the order SQLite returns it.
        Cursor cursor = fetchAllLoveNotes();
        LoveNoteInfo lni = null;
        if (cursor != null) {
            if (cursor.moveToLast())
                lni = createLoveNoteInfoFromCursor(cursor);
            cursor.close();
        }
        return lni;
    }

    /**
     * Projects every column that createLoveNoteInfoFromCursor reads. where and order go in as raw
     * SQL, and null for either means no filter or no ordering.
     */
    public Cursor fetchAllLoveNotes(String where, String order) {
        return db.query(DB_TABLE,
                new String[]{"_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime", "autoDeleteTime", "receiveTime", "sentTime", "alarmType",
                        "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY", "photoScale", "photoAngle", "selfieCheck", "rating"},
                where, null, null, null, order);
    }

    /**
     * Groups rows by the first 32 characters of msgGroup and sorts the groups by their highest
     * _id, so the group with the most recently inserted note comes first. Rows with a NULL
     * msgGroup form one group whose value is NULL, and the only column is named
     * "substr(msgGroup,1,32)".
     */
    public Cursor fetchAllGroups() {
        return db.query(false, DB_TABLE, new String[]{"substr(msgGroup,1,32)"}, null, null, "substr(msgGroup,1,32)", null, "MAX(_id) DESC", null);
    }

    public Cursor fetchAllLoveNotes() {
        return fetchAllLoveNotes(null, null);
    }

    public Cursor fetchAllLoveNotesWhere(String where) {
        return fetchAllLoveNotes(where, null);
    }

    /**
     * Returns only notes without a group, sorted by alarmTime with 0 replaced by 9999999999999 so
     * that notes without an alarm come last, and newest _id first among equal times. For example
     * alarm times 5000, 0 and 3000 come out as 3000, 5000 and then the 0 note.
     */
    public Cursor fetchAllLoveNotesSorted() {
        return fetchAllLoveNotes("msgGroup is null", "IFNULL(NULLIF(alarmTime, 0), 9999999999999), _id DESC");
    }

    /**
     * Inner class, so the CREATE and ALTER statements use the enclosing adapter's DB_TABLE.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, DataAdapter dataAdapter) {
            // The database file is "data.db" at schema version 23; raising this number makes
            // onUpgrade run for existing files, and an older version number than the file's makes
            // opening fail.
            super(new DatabaseContext(context, dataAdapter), "data.db", null, 23);
        }

        /**
         * Creates the table with every column at once, so a fresh database needs no upgrade step.
         * Non-null columns have no defaults here, which is why createLoveNote supplies a value for
         * each one.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("DatabaseHelper", "onCreate()");
            db.execSQL("create table " + DB_TABLE
                    + " (_id integer primary key autoincrement, type integer not null, text text, color integer not null, hasSolidColor short not null,"
                    + "targetSaturation integer not null, paintColor integer not null, fontType integer not null, fontSize integer not null, fontAlign integer not null, fontPath text,"
                    + " creationTime integer not null,expirationTime integer not null,autoDeleteTime integer not null,receiveTime integer not null,sentTime integer not null,"
                    + "alarmType integer not null,alarmTime integer not null,alarmSound text,alarmEventId integer not null,snoozeInterval integer not null,"
                    + "bugMeMode short not null,msgFrom text,msgTo text,msgGroup text,msgSenderJid text,msgSenderName text,sendState integer not null,ident text,photoCenterX integer not null,photoCenterY integer not null,"
                    + "photoScale real not null,photoAngle integer not null,selfieCheck integer not null,rating real not null" + ");");
        }

        /**
         * Each step runs when oldVersion is below and newVersion at or above the version that
         * added its columns, so steps build on one another. For example an upgrade from 5 to 23
         * runs every step from version 6 through 23 in order.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DatabaseHelper", "onUpgrade()");
            // Only this step tests for equality; with versions starting at 1 it behaves like
            // oldVersion <= 1.
            if (oldVersion == 1 && newVersion >= 2) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN paintColor INTEGER DEFAULT 4278190080");
            }
            if (oldVersion <= 2 && newVersion >= 3) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN fontType INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN fontSize INTEGER DEFAULT 30");
            }
            if (oldVersion <= 3 && newVersion >= 4) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN fontAlign INTEGER DEFAULT 1");
            }
            if (oldVersion <= 4 && newVersion >= 5) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN alarmTime INTEGER DEFAULT 0");
            }
            if (oldVersion <= 5 && newVersion >= 6) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN alarmType INTEGER DEFAULT 0");
            }
            if (oldVersion <= 6 && newVersion >= 7) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN alarmSound TEXT");
            }
            if (oldVersion <= 7 && newVersion >= 8) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN hasSolidColor SHORT DEFAULT 0");
            }
            if (oldVersion <= 8 && newVersion >= 9) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN bugMeMode SHORT DEFAULT 0");
            }
            if (oldVersion <= 9 && newVersion >= 10) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgFrom TEXT");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgTo TEXT");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgGroup TEXT");
            }
            if (oldVersion <= 10 && newVersion >= 11) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN fontPath TEXT");
            }
            if (oldVersion <= 11 && newVersion >= 12) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN alarmEventId INTEGER DEFAULT 0");
            }
            if (oldVersion <= 12 && newVersion >= 13) {
                // Rows that existed before version 13 get a snooze interval of 10, while the
                // constructors and ReadFromX use 0 when no value is given.
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN snoozeInterval INTEGER DEFAULT 10");
            }
            if (oldVersion <= 13 && newVersion >= 14) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN autoDeleteTime INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN receiveTime INTEGER DEFAULT 0");
            }
            if (oldVersion <= 14 && newVersion >= 15) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN sentTime INTEGER DEFAULT 0");
            }
            if (oldVersion <= 15 && newVersion >= 16) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN sendState INTEGER DEFAULT 0");
            }
            if (oldVersion <= 16 && newVersion >= 17) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN ident TEXT");
            }
            if (oldVersion <= 17 && newVersion >= 18) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN photoCenterX INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN photoCenterY INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN photoScale REAL DEFAULT 1");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN photoAngle INTEGER DEFAULT 0");
            }
            if (oldVersion <= 18 && newVersion >= 19) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgSenderJid TEXT");
            }
            if (oldVersion <= 19 && newVersion >= 20) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgSenderName TEXT");
            }
            if (oldVersion <= 20 && newVersion >= 21) {
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN selfieCheck INTEGER DEFAULT 0");
            }
            if (oldVersion <= 21 && newVersion >= 22) {
                // Concatenating -1 gives "DEFAULT -1", matching the -1 rating default used by
                // ReadFromX and the short constructor.
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN rating REAL DEFAULT " + -1);
            }
            if (oldVersion <= 22 && newVersion >= 23) {
                // The 130 default matches the saturation that ReadFromX and the short constructor
                // use for notes without a solid colour.
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN targetSaturation INTEGER DEFAULT 130");
            }
        }
    }

    /*
     * Deletes a love note by id together with its data files.
     */
    static public boolean DeleteNote(long noteId) {
        // Uses a new "lovenotes" adapter, so reInit runs first and the files are resolved under
        // the storage chosen there.
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        boolean removed = dataAdapter.deleteLoveNote(noteId);
        dataAdapter.close();
        // Files are removed only when a row was deleted, and all six names are tried whatever the
        // type flags say; File.delete returns false for a missing file, and that result is
        // ignored.
        if (removed) {
            dataAdapter.getFileStreamPath(getPreviewFileName(noteId)).delete();
            dataAdapter.getFileStreamPath(getDrawingFileName(noteId)).delete();
            dataAdapter.getFileStreamPath(getPhotoFileName(noteId)).delete();
            dataAdapter.getFileStreamPath(getAudioFileName(noteId)).delete();
            dataAdapter.getFileStreamPath(getSheetFileName(noteId)).delete();
            dataAdapter.getFileStreamPath(getResultFileName(noteId)).delete();
        }
        return removed;
    }
}
