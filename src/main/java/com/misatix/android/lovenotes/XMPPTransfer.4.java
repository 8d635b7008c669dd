package com.misatix.android.lovenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {

    static boolean enableWriteToLogFile = false;
    static boolean enableWriteMsgStatToLogFile = false;
    static boolean enableWriteNetworkErrToLogFile = false;
    static String mLogfilename = null;

    public class GroupMember {
        String userid;
        String name;
        long lastTime;
        int type;
        int state;
        boolean checked;
    }

    @SuppressLint("NewApi")
    public static boolean AreNotSentPhonenumbersInContacts() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        boolean areNew = false;
        Set<String> sent_phonenumbers = App.XMPPGlobals.getPhonenumbersSent();
        if (sent_phonenumbers == null || sent_phonenumbers.size() == 0)
            return true;

        Cursor c = App.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");
        if (c != null) {
            synchronized (sent_phonenumbers) {
                while (c.moveToNext()) {
                    String phonenumber = NormalizePhonenumber(c.getString(0));
                    if (phonenumber.length() > 4 && !sent_phonenumbers.contains(phonenumber)) {
                        areNew = true;
                        break;
                    }
                }
            }
            c.close();
        }
        if (!areNew) {  //also compare with contacts in App DB if contacts from phone don't show new contacts
            List<XMPPTransfer.XMPPContact> XMPPContacts = getAllContactsFromDB(0);
            if (XMPPContacts != null) {
                for (int i = 0; i < XMPPContacts.size(); i++) {
                    XMPPTransfer.XMPPContact xc = XMPPContacts.get(i);
                    if (xc.orgPhonenumber.length() > 4 && !sent_phonenumbers.contains(xc.orgPhonenumber)) {
                        areNew = true;
                        break;
                    }
                }
            }
        }
        return areNew;
    }

    public static void writeNetworkErrToLogFile(String s) {
        if (enableWriteNetworkErrToLogFile)
            writeToLogFile(s, true);
    }

    public static void writeMsgStatToLogFile(String s) {
        if (enableWriteMsgStatToLogFile)
            writeToLogFile(s, true);
    }

    public static void writeToLogFile(String s) {
        writeToLogFile(s, false);
    }

    @SuppressLint("SimpleDateFormat")
    public static void writeToLogFile(String sentence, boolean force_logging) {
        if (!enableWriteToLogFile && !force_logging) return;

        if (XMPPTransfer.mLogfilename == null) {
            if (enableWriteMsgStatToLogFile)
                XMPPTransfer.mLogfilename = "log_msgstat_" + App.getContext().getResources().getString(R.string.app_name) + ".txt";
            else if (enableWriteNetworkErrToLogFile)
                XMPPTransfer.mLogfilename = "log_neterr_" + App.getContext().getResources().getString(R.string.app_name) + ".txt";
            else XMPPTransfer.mLogfilename = "log_" + App.getContext().getResources().getString(R.string.app_name) + ".txt";
        }

        synchronized (App.XMPPGlobals.getWriteToLogFileLock()) {
            String sdCard = null;
            if (DataAdapter.internalSdcard != null)
                sdCard = DataAdapter.internalSdcard;
            else if (DataAdapter.externalSdcard != null)
                sdCard = DataAdapter.externalSdcard;
            else return;

            File sdCardDir = new File(sdCard);
            if (!sdCardDir.isDirectory()) {
                sdCardDir.mkdir();
            }

            long tid = Thread.currentThread().getId();
            String s = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date(System.currentTimeMillis())) +
                    ": " + tid + ": " + sentence;
            if (!s.endsWith("\n")) {
                s += "\n";
            }
            if (s.endsWith("\n\n"))
                s = s.replace("\n\n", "\n");

            try {
                FileWriter log_filewriter = new FileWriter(new File(sdCardDir, mLogfilename), true);
                log_filewriter.write(s);
                log_filewriter.close();
            } catch (IOException e) {
                Log.e("writeToLogFile", "File write failed: " + e.toString());
            }
        }
    }

    public static int requestMisaTixSharedPreferences(Activity activity, String filename, boolean ask_own_app_first) {
        int num_calls = 0;
        String thisPkgname = App.getContext().getPackageName();
        List<String> filterApps = new ArrayList<>();
        List<PackageInfo> packages = App.getContext().getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        for (PackageInfo pi : packages) {
            if (pi != null && pi.providers != null)
                filterApps.add(pi.packageName);
        }

        for (int i = 0; i < notesPackageNames.length; i++) {
            if (filterApps.contains(notesPackageNames[i]) && ((ask_own_app_first && notesPackageNames[i].equals(thisPkgname)) || !notesPackageNames[i].equals(thisPkgname))) {
                final String path = App.getContext().getFilesDir().getPath() + File.separator + filename;
                if (!ask_own_app_first)
                    path.replace(thisPkgname, notesPackageNames[i]);
                try {
                    Intent intent = new Intent();
                    intent.setClassName(notesPackageNames[i], notesPackageNames[i] + ".SharedPrefActivity");
                    intent.putExtra("REQUESTED_FILE", filename);
                    ++num_calls;
                    activity.startActivityForResult(intent, 3127);
                } catch (Exception e) {
                    Log.d("XMPPTransfer", "readMisaTixSharedPreferences: " + e);
                }
            }
        }
        return num_calls;
    }

    public static boolean readMisaTixSharedPreferences(String filename) {
        boolean ok = false;
        FileInputStream cis = null;
        byte[] bytes = new byte[32];
        final String path = App.getContext().getFilesDir().getPath() + File.separator + filename;

        try {
            cis = new FileInputStream(path);
            if (cis.read(bytes) > 0)
                ok = true;
        } catch (IOException e) {
        } finally {
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                }
            }
        }
        return ok;
    }

    public static void writeMisaTixSharedPreferences(String filename) {
        FileOutputStream fos = null;
        byte[] bytes = {1};

        try {
            fos = App.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(bytes);
        } catch (IOException e) {
            Log.d("XMPPTransfer", "writeMisaTixSharedPreferences: " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void deleteMisaTixSharedPreferences(String filename) {
        File file = new File(App.getContext().getFilesDir().getPath() + File.separator + filename);
        file.delete();
    }

    @SuppressLint("TrulyRandom")
    public static void writeMisaTixSharedData(String filename, String strToWrite) {
        if (filename.equals(""))
            return;
        FileOutputStream fos = null;
        try {
            fos = App.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
            strToWrite += "#" + System.currentTimeMillis();
            byte[] enc_bytes = null;
            try {
                byte[] buffer = null;
                final String profantiy = "ENCRYPTION_PASSPHRASE";
                byte[] salt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                byte[] key = generateKey(profantiy, salt);
                buffer = strToWrite.getBytes();
                enc_bytes = encodeBuffer(key, salt, buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (enc_bytes != null)
                fos.write(enc_bytes);
        } catch (IOException e) {
            Log.d("XMPPTransfer", "writeMisaTixSharedData: " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean otherNOSNotesAppIsRunning() {
        String thisPkgname = App.getContext().getPackageName();
        ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : procInfos) {
            String procname = info.processName;
            if (procname.contains("com.misatix.android.bothermenotes") || procname.contains("com.misatix.android.lovenotes") ||
                    procname.contains("com.misatix.android.selfiecheckr") || procname.contains("com.misatix.android.get2clouds")) {
                if (!procname.equals(thisPkgname))
                    return true;
            }
        }
        return false;
    }

    public static boolean otherNOSNotesAppIsInstalled() {
        String thisPkgname = App.getContext().getPackageName();
        PackageManager pkgmgr = App.getContext().getPackageManager();
        if (pkgmgr == null) return false;
        boolean detected = false;
        for (int i = 0; i < notesPackageNames.length; i++) {
            if (!notesPackageNames[i].equals(thisPkgname)) {
                try {
                    pkgmgr.getResourcesForApplication(notesPackageNames[i]);
                    detected = true;
                    Log.d("XMPPTransfer", "Other app installed: " + notesPackageNames[i]);
                    break;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return detected;
    }

    @SuppressLint("TrulyRandom")
    public static void sendGroupImageToNOS(ByteBuffer mImage_BB, String groupid) {
        try {
            URL url = new URL("https://images.example/xmpp/group_images.php?type=put&gid=" + groupid);
            final String up = "USERNAME:PASSWORD";
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(up.getBytes(), Base64.DEFAULT).trim());

            if (mImage_BB != null && mImage_BB.capacity() > 0) {
                ByteBuffer out_image_BB = null;
                byte[] comp_data = compress(mImage_BB.array());

                byte[] enc_bytes = null;
                try {
                    final String profantiy = "ENCRYPTION_PASSPHRASE";
                    byte[] salt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                    byte[] key = generateKey(profantiy, salt);
                    enc_bytes = encodeBuffer(key, salt, comp_data);
                    out_image_BB = ByteBuffer.wrap(enc_bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                DataOutputStream oos = new DataOutputStream(conn.getOutputStream());
                oos.write(out_image_BB.array(), 0, out_image_BB.capacity());
                oos.flush();
                oos.close();
            }

            DataInputStream ois = new DataInputStream(conn.getInputStream());
            String input;
            StringBuilder serverRequest = new StringBuilder();
            while ((input = ois.readLine()) != null) {
                serverRequest.append(input);
            }
            ois.close();

            if ((getIntFromContactDBbyUserid(groupid, 19) & 4) == 0) {
                XMPPTransfer xmppTransfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
                GroupMember[] groupmembers = xmppTransfer.getChatGroupUsers(groupid);
                ArrayList<String> strgroupmembers = new ArrayList<>();
                for (GroupMember member : groupmembers)
                    strgroupmembers.add(member.userid);
                String mychatname = getStringFromContactDBbyUserid(groupid, 2);
                String filename = groupid + ".enc";
                xmppTransfer.SendGroupXMPPMsg(groupid, strgroupmembers.toArray(new String[strgroupmembers.size()]),
                        "iconChanged", mychatname, filename);
            }
        } catch (IOException e) {
            Log.d("XMPPTransfer", "sendGroupImageToNOS: " + e);
            writeNetworkErrToLogFile("XMPPTransfer sendGroupImageToNOS: network err: " + e);
        }
    }

    private void loadGroupImageFromNOS(String groupid) {
        try {
            URL url = new URL("https://images.example/xmpp/group_images.php?type=get&fn=" + groupid);
            final String up = "USERNAME:PASSWORD";
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(up.getBytes(), Base64.DEFAULT).trim());
            conn.connect();
            int HttpResult = conn.getResponseCode();
            if (HttpResult != HttpURLConnection.HTTP_OK)
                return;

            InputStream input = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(input, 8192);
            ByteArrayOutputStream baf = new ByteArrayOutputStream(8192);
            byte[] fileData = new byte[8192];
            int count = 0;

            while ((count = bis.read(fileData)) != -1) {
                baf.write(fileData, 0, count);
            }
            fileData = baf.toByteArray();
            if (fileData == null) return;

            // the first 16 bytes of the download hold the salt
            byte[] salt = Arrays.copyOfRange(fileData, 0, 16);
            try {
                final String profantiy = "ENCRYPTION_PASSPHRASE";
                byte[] key = generateKey(profantiy, salt);
                byte[] enc_bytes = decodeBuffer(key, fileData);
                fileData = decompress(enc_bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileData == null) return;

            String avatarImgFile = groupid.replace(".enc", ".jpg");
            File imgDir = new File(DataAdapter.getBestSdcard() + File.separator + "lovenotes");
            File imgFile = new File(imgDir, avatarImgFile);
            if (!imgFile.getCanonicalPath().startsWith(imgDir.getCanonicalPath() + File.separator)) {
                Log.d("XMPPTransfer", "loadGroupImageFromNOS: invalid group id");
                return;
            }
            FileOutputStream fileout = new FileOutputStream(imgFile);
            try {
                fileout.write(fileData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileout.close();
            updateXMPPContactInDBbyUserid(avatarImgFile.substring(0, avatarImgFile.length() - 4),
                    avatarImgFile, 9);
        } catch (IOException e) {
            Log.d("XMPPTransfer", "loadGroupImageFromNOS: " + e);
            writeNetworkErrToLogFile("XMPPTransfer loadGroupImageFromNOS: " + e);
        }
    }
}
