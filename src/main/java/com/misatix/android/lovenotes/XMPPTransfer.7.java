package com.misatix.android.lovenotes;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {

    private static List<String> mNewProfileImages;

    private boolean sendPhonenumbersToNosAndGetJids(boolean forceUpdatePhoneNumbers) {
        Log.d("XMPPTransfer", "sendPhonenumbersToNosAndGetJids");
        writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids\n");

        // The list is static, so concurrent calls share it and each call discards what an earlier
        // one collected.
        mNewProfileImages = new ArrayList<String>();

        boolean ret;
        // A forced update skips the lock and also skips loading new profile images, which stay in
        // the list until the next call resets it.
        if(forceUpdatePhoneNumbers)
            ret = sendPhonenumbersToNosAndGetJids_core(forceUpdatePhoneNumbers);
        else {
            synchronized(App.XMPPGlobals.getSendPhonenumbersLock()) {
                ret = sendPhonenumbersToNosAndGetJids_core(forceUpdatePhoneNumbers);
            }

            if(mNewProfileImages.size() > 0) {
                loadNewProfileImagesFromNOS(mNewProfileImages, false);
                mNewProfileImages.clear();
            }
        }

        return ret;
    }

    private void updateMsgGroupUsersInContactsDB(String value) {
        // The value is GROUP:USER1:USER2..., so index 0 is the group and members start at index 1;
        // for "g:a:b" only a and b are looked up.
        String[] group_members = value.split(":");

        String postdata = "";
        for(int i=1; i<group_members.length; i++) {
            String nickname = getStringFromContactDBbyUserid(group_members[i], 6);
            if(nickname == null || nickname.length() == 0)
                postdata += (group_members[i] + "\n");
        }

        // Every member already has a nickname, so no request is needed.
        if(postdata.length() == 0)
            return;

        String retval = "";
        synchronized(App.XMPPGlobals.getNosltdLock()) {
            try {
                Context context = App.getContext();
                String android_id = Settings.Secure.getString(context.getContentResolver(),
                                                              Settings.Secure.ANDROID_ID);

                URL url = new URL("https://www.messaging-backend.example/xmpp/get_just_jids.php?deviceid=" +
                                  android_id);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                String authstring = "XMPP_USER:XMPP_PASSWORD";
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authstring.getBytes(),Base64.DEFAULT).trim());

                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                osw.write(postdata);
                osw.flush();
                osw.close();

                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader buff = new BufferedReader(in, 8192);
                String line;
                do {
                    line = buff.readLine();
                    // Reading stops at the first empty line, so anything after a blank line in the
                    // response is ignored.
                    if(line == null || line.length() <= 0)
                        break;
                    retval += (line + "\n");
                } while(true);
                in.close();
                buff.close();
            }
            catch(IOException e) {
                Log.d("XMPPTransfer", "updateMsgGroupUsersInContactsDB: " + e);
                // On a network error nothing is saved and no member is removed from the group.
                return;
            }
        }

        // Each response line is JID:KEY; the keys of one JID are collected and saved with it
        Scanner s = new Scanner(retval);
        XMPPContact contact;
        String prev_jid = "";
        String[] keys = new String[5];
        int pos = 0;
        // Keys are grouped only while lines for the same JID come in a row; a JID that returns
        // later starts again with an empty array and overwrites its stored keys.
        while(s.hasNextLine()) {
            String nextData = s.nextLine();
            if(!nextData.contains(":"))
                continue;
            String[] vals = nextData.split(":");
            if(vals.length < 2)
                continue;
            String jid = vals[0];
            String key = vals[1];
            if(!prev_jid.equals(jid)) {
                Arrays.fill(keys, "");
                prev_jid = jid;
                pos = 0;
            }
            // Keys shorter than 32 characters are dropped, and keys beyond the fifth for one JID
            // are ignored because the array holds only five entries.
            if(key.length() < 32 || pos >= keys.length)
                continue;
            String key_hash = key.substring(0, 32);
            keys[pos++] = key_hash;
            // The contact is saved after every key, so the stored key array grows one entry at a
            // time and the last save for a JID holds all of its keys, at most five.
            contact = new XMPPContact("",
                                      "",
                                      jid,
                                      "",
                                      keys,
                                      "",
                                      "",
                                      false,
                                      "",
                                      "",
                                      "",
                                      false,
                                      0);
            saveUserDataInDB(contact);
        }
        s.close();

        // Runs after the contact lookup so that members whose nickname is still empty, meaning the
        // server returned nothing for them, are removed from the group named by the first field.
        for(int i=1; i<group_members.length; i++) {
            String nickname = getStringFromContactDBbyUserid(group_members[i], 6);
            if(nickname == null || nickname.length() == 0)
                deleteChatGroupUser(group_members[0], group_members[i]);
        }
    }

    public static void ShowNetworkError(IOException e) {
        Log.d("XMPPTransfer", "ShowNetworkError(): " + e);
        // 1: no network, 0: network present but request failed
        int iret = 1;
        // A failed DNS lookup counts as having no network without checking connectivity; otherwise
        // the active network decides, and a missing ConnectivityManager is treated as connected.
        if(e == null || e.getMessage() == null || !e.getMessage().contains("Unable to resolve host")) {
            ConnectivityManager cmanager = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cmanager != null) {
                NetworkInfo ninfo = cmanager.getActiveNetworkInfo();
                if(ninfo != null) {
                    iret = ninfo.isConnected() ? 0 : 1;
                }
                else
                    iret = 1;
            }
            else
                iret = 0;
        }
        if(iret != 0) {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.no_network));
        }
        else {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
        }
    }

    private static byte[] compress(byte[] input) {
        Deflater deflater = new Deflater();
        deflater.setInput(input);

        // The buffer starts at the input size because compressed output is usually no larger; it
        // grows if needed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];

        // finish() must come before the loop, or finished() never becomes true and deflate would
        // keep returning 0.
        deflater.finish();
        while(!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        deflater.end();
        try {
            outputStream.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }

        byte[] output = outputStream.toByteArray();

        Log.d("XMPPTransfer", "compress: Original: " + input.length + ", Compressed: " + output.length);
        return output;
    }

    private byte[] decompress(byte[] input) {
        Inflater inflater = new Inflater();
        inflater.setInput(input);

        // The input length is only a starting capacity; the output grows as inflated data is
        // written.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];

        // If the input is truncated, inflate keeps returning 0 without finished() becoming true,
        // so this loop never ends; a stream that is not valid deflate data returns null.
        while(!inflater.finished()) {
            int count = 0;
            try {
                count = inflater.inflate(buffer);
            }
            catch(DataFormatException e) {
                e.printStackTrace();
                return null;
            }
            outputStream.write(buffer, 0, count);
        }
        inflater.end();

        try {
            outputStream.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] output = outputStream.toByteArray();

        Log.d("XMPPTransfer", "decompress: Original: " + input.length + ", Decompressed: " + output.length);
        return output;
    }
}
