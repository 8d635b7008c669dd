package com.misatix.android.lovenotes;
import android.annotation.SuppressLint;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {
    private String mMyPhonenumber;

    public static boolean phonenumbersSentTimestampIsOld(){
        long now = Calendar.getInstance().getTimeInMillis();
        long pnsSentTimestamp = 0;
        try {
            pnsSentTimestamp = getSharedPreferencesLong("pnsSentTimestamp");
        } catch(NumberFormatException nfe){
            Log.d("XMPPTransfer", "" + nfe);
        }
        return true;
    }

    @SuppressLint("TrulyRandom")
	public static void sendMyProfileImageToNOS(ByteBuffer imgByteBuff){
        if(imgByteBuff == null || imgByteBuff.capacity() == 0) return;
        String phonenumber = XMPPPhonenumber.ReadPhonenumber();
        if(phonenumber == null || phonenumber.equals("")) return;
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                    "https://www.media-server.example/xmpp/profile_images.php?type=put&uid=" + App.XMPPGlobals.getMyXmppUserid() + "&pn=" + phonenumber + "&enc=1").openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String auth = "LoveNotesXMPP:SERVER_PASSWORD";
            String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
            urlConnection.setRequestProperty("Authorization", "Basic " + base64);

	        byte[] compressedImageBuffer = compress(imgByteBuff.array());
	        
            try {
                byte[] salt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
            	byte[] key = generateKey("ENCRYPTION_PASSWORD", salt);
            	byte[] encData = encodeBuffer(key, salt, compressedImageBuffer);
            	imgByteBuff = ByteBuffer.wrap( encData );
            	
            } catch(Exception e){
            	e.printStackTrace();
            	return;
            }
            
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(imgByteBuff.array(), 0, imgByteBuff.capacity());
            dos.flush();
            dos.close();
            DataInputStream inStream = new DataInputStream(urlConnection.getInputStream());

            StringBuilder buf = new StringBuilder();
            String inputLine = "";
            while((inputLine = inStream.readLine()) != null) buf.append(inputLine);
            inStream.close();

            long rId = Long.parseLong(buf.toString());
            if(rId > 0){
                String old_imgFn = XMPPTransfer.getSharedPreferencesString("ProfileImage");
                String sDirPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
                String oldFullImgPath = sDirPath + File.separator + old_imgFn;
                File f = new File(oldFullImgPath);
                if(f.exists()){
                    String newImgFn = "me_" + rId + ".jpg";
                    String newFullImgPath = sDirPath + File.separator + newImgFn;
                    if(f.renameTo(new File(newFullImgPath))){
                        XMPPTransfer.putSharedPreferencesString("ProfileImage", newImgFn);
                    }
                }
            }
        } catch (IOException ex) {
            Log.d("XMPPTransfer", "sendMyProfileImageToNOS: " + ex);
            XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer sendMyProfileImageToNOS: network err: " + ex);
        }
    }
	
    private void loadNewProfileImagesFromNOS(List<String> fileNames, boolean mine){
        for(int k=0; k<fileNames.size(); k++){
            try {
                String fn = fileNames.get(k);
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                        "https://www.media-server.example/xmpp/profile_images.php?type=get&fn=" + fn + "&enc=1").openConnection();
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestMethod("GET");
                String auth = "LoveNotesXMPP:SERVER_PASSWORD";
                String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
                urlConnection.setRequestProperty("Authorization", "Basic " + base64);

                urlConnection.connect();
                if (urlConnection.getResponseCode() == 200) {

                    InputStream is = urlConnection.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is, 8192);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                    byte[] buff = new byte[8192];
                    int ch;
                    while ( ( ch = bis.read(buff) ) != -1) baos.write(buff, 0, ch);
                    byte[] buf = baos.toByteArray();
                    boolean ret = true;
                    FileOutputStream fos = null;
                    if(buf == null || buf.length == 0) continue;
                    if(fn.endsWith(".enc")){
                        // the first 16 bytes of an encrypted image hold its salt
	                    byte[] salt = Arrays.copyOfRange(buf, 0, 16);
	            		try {
	            			byte[] key = generateKey("ENCRYPTION_PASSWORD", salt);
	            			byte[] decData = decodeBuffer(key, buf);
	            			buf = decompress(decData);
	            			
	            		} catch(Exception e){
	            			e.printStackTrace();
	            		}
                    }
                    String sDirPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
                    File dir = new File(sDirPath);
                    if (!dir.exists()) dir.mkdir();

                    String newFn = "";
                    String myProfileImgFullPath = "";
                    if(mine){
                        String[] arFn = fn.split("_");
                        if(arFn.length == 2 && arFn[1] != null && arFn[1].length() > 0) newFn = "me_" + arFn[1];
                        else newFn = "me_" + (System.currentTimeMillis()/1000) + ".jpg";
                        myProfileImgFullPath = sDirPath + File.separator + newFn;
                    } else {
                        if(fn.endsWith(".enc")) fn = fn.replace(".enc", ".jpg");
                        myProfileImgFullPath = sDirPath + File.separator + fn;
                    }
                    File outFile = new File(myProfileImgFullPath);
                    if(!isInsideDir(dir, outFile)) continue;
                    fos = new FileOutputStream(outFile);
                    try {
	                    fos.write(buf);
	                } catch (Exception e){
	                	ret = false;
	                	e.printStackTrace();
	                }
                    fos.close();
                    String[] arFn = fn.split("_");
                    String fnKey = null;
                    if(arFn.length > 0 && arFn[0] != null && arFn[0].length() > 0) fnKey = arFn[0];
                    if(ret){
                        String old_newFn = null;
                        if(mine){
                            old_newFn = XMPPTransfer.getSharedPreferencesString("ProfileImage");
                            XMPPTransfer.putSharedPreferencesString("ProfileImage", newFn);
                        } else {
                            old_newFn = XMPPTransfer.getStringFromContactDBbyUserid(fnKey, 9);
                            newFn = fn;
                        }
                        if(old_newFn != null && old_newFn.length() > 0 && !old_newFn.equals(newFn)){
                            String oldFullImgPath = sDirPath + File.separator + old_newFn;
                            File f = new File(oldFullImgPath);
                            if(f.exists() && isInsideDir(dir, f)) f.delete();
                        }
	                	fn = newFn;
	                }
                    if(fnKey != null){
                        if(fnKey.length() == 32) XMPPTransfer.updateXMPPContactInDBbyUserid(fnKey, fn, 9);
                        else XMPPTransfer.updateXMPPContactInDBbyPhonenumber(fnKey, fn, 9);
                    }
                }
            } catch (IOException ex) {
                Log.d("XMPPTransfer", "loadNewProfileImagesFromNOS: " + ex);
                XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer loadNewProfileImagesFromNOS: " + ex);
            }
        }
    }
	
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }

    private boolean mSilent = false;

    @SuppressLint("TrulyRandom")
	private void sendMediaBufferToNOS(ByteBuffer mediaBuff, int mediaBuffLen, String mediaID, int mediaType){
        Log.d("XMPPTransfer", String.format("sendMediaBufferToNOS: mediaID=%s, mediaType=%d", mediaID, mediaType));
        try {
            String deviceId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                    "https://www.media-server.example/xmpp/note_media.php?type=put&id=" + mediaID + "&devid=" + deviceId
                            + "&pn=" + this.mMyPhonenumber + "&mtype=" + mediaType).openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String auth = "LoveNotesXMPP:SERVER_PASSWORD";
            String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
            urlConnection.setRequestProperty("Authorization", "Basic " + base64);

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(mediaBuff.array(), 0, mediaBuffLen);
            dos.flush();
            dos.close();
            DataInputStream inStream = new DataInputStream(urlConnection.getInputStream());

            StringBuilder buf = new StringBuilder();
            String inputLine = "";
            while((inputLine = inStream.readLine()) != null) buf.append(inputLine);
            inStream.close();
            Log.d("XMPPTransfer", String.format("sendMediaBufferToNOS: inputLine=%s", buf.toString()));
        } catch (IOException ex) {
            if(!mSilent) ShowNetworkError(ex);
            Log.d("XMPPTransfer", "sendMediaBufferToNOS: " + ex);
            XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer sendMediaBufferToNOS: network err: " + ex);
        }
    }
	
    private ByteBuffer loadMediaBufferFromNOS(String mediaID, int mediaType){
        Log.d("XMPPTransfer", String.format("loadMediaBufferFromNOS: mediaID=%s, mediaType=%d", mediaID, mediaType));
        ByteBuffer result = null;
        try {
            String deviceId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                    "https://www.media-server.example/xmpp/note_media.php?type=get&id=" + mediaID + "&devid=" + deviceId
                            + "&pn=" + this.mMyPhonenumber + "&mtype=" + mediaType).openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            String auth = "LoveNotesXMPP:SERVER_PASSWORD";
            String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
            urlConnection.setRequestProperty("Authorization", "Basic " + base64);

            urlConnection.connect();
            if (urlConnection.getResponseCode() == 200) {
                InputStream is = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8192);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                byte[] buff = new byte[8192];
                int ch;
                while ( ( ch = bis.read(buff) ) != -1) baos.write(buff, 0, ch);
                byte[] data = baos.toByteArray();
                result = ByteBuffer.wrap(data);
                return result;
            }
        } catch (IOException ex) {
            if(!mSilent) ShowNetworkError(ex);
            Log.d("XMPPTransfer", "loadMediaBufferFromNOS: " + ex);
            XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer loadMediaBufferFromNOS: " + ex);
        }
        return result;
    }

	private boolean getMyJidsFromServer(String inData){
        Log.d("XMPPTransfer", "getMyJidsFromServer");
        XMPPTransfer.writeToLogFile("XMPPTransfer: getMyJidsFromServer\n");
        String outData = null;
        
        XMPPTransfer.writeToLogFile("XMPPTransfer: getMyJidsFromServer: send myPhonenumber to nos\n");
        synchronized(App.XMPPGlobals.getNosltdLock()){
            try {
                String android_id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                        "https://www.media-server.example/xmpp/get_my_xmpp_ids.php?deviceid=" + android_id).openConnection();
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestMethod("POST");
                String auth = "LoveNotesXMPP:SERVER_PASSWORD";
                String base64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
                urlConnection.setRequestProperty("Authorization", "Basic " + base64);
                OutputStreamWriter oStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                oStreamWriter.write(inData + "\n");
                oStreamWriter.flush();
                oStreamWriter.close();
                InputStreamReader iStreamReader = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader buffReader = new BufferedReader(iStreamReader, 8192);
                StringBuilder strBuilder = new StringBuilder();
                String line;
                while( (line = buffReader.readLine()) != null ){
                    if(line.length() <= 0) break;
                    strBuilder.append(line + "\n");
                }
                outData = strBuilder.toString();
                XMPPTransfer.writeToLogFile("XMPPTransfer: getMyJidsFromServer: received answer\n");
                iStreamReader.close();
                buffReader.close();
            } catch (IOException ex) {
                if(!mSilent) ShowNetworkError(ex);
                Log.d("XMPPTransfer", "getMyJidsFromServer: " + ex);
                XMPPTransfer.writeToLogFile("XMPPTransfer: getMyJidsFromServer: network err -> return false\n");
                return false;
            }
        }
        String[] xmppJidsA = new String[5];
        Arrays.fill(xmppJidsA, "");
        Scanner scan = new Scanner(outData);
        int count = 0;
        while (scan.hasNextLine() && count < 5) {
            String line = scan.nextLine();
            if (line.isEmpty()) continue;
            int pos = line.indexOf(':');
            if (pos == -1) continue;
            xmppJidsA[count] = line.substring(0, pos);
            count++;
        }
        scan.close();
        App.XMPPGlobals.setMyXmppJids(xmppJidsA);
        return true;
    }

}
