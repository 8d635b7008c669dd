package com.misatix.android.lovenotes;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;

public class XMPPTransfer {
   private DataAdapter.LoveNoteInfo mNoteToSend;
   private String[] mSendToUserIDs;
   private boolean mSendXMPPMsg;
   private boolean mSendVerifyMsg;

   private boolean mSendNote;
   private boolean mEncryptNotes;
   private String mMyPhonenumber;
   private boolean mSilent;

   /** Phonenumber sent along with the verification message */
   private String mPhonenumberToVerify = "";

   /** Send a short message */
   private String mSendToMsg = "";

   /** Auth code that is sent with the verification message */
   private  String mAuthCode = "";

   /** Receiver jid of the verification message */
   private  String mSendToXmppJid = "";

   /** Note ident appended to a short message */
   private String mNoteIdent = "";
   
   private String mSendToGroupID = null;

   /** Sends the pending verification message, short messages or note */
   private void sendMessage(XMPPTCPConnection connection){
      if(mSendVerifyMsg){
         if(mSendToXmppJid == null || mSendToXmppJid.equals("")){
            Log.d("XMPPTransfer", "doInBackground: empty receiverJid -> return");
            App.XMPPGlobals.mSyncContactsIsRunning = false;
            return;
         };
         String msgBody = "temp_auth_code"+ mAuthCode +"#"+
                          mPhonenumberToVerify;
         String receiverJid = mSendToXmppJid;
         if(receiverJid.endsWith("@chat.example") == false){
            receiverJid += "@chat.example";
         }
         try
         {
            Message message = new Message(JidCreate.from(receiverJid), Message.Type.normal);
            message.setBody(msgBody);
            connection.sendStanza(message);
            Log.d("XMPPTransfer", String.format(
                    "doInBackground: connection.sendStanza from %s to %s",
                    connection.getUser(),
                    receiverJid));
         }
         catch (Exception ex)
         {
            writeToLogFile("XMPPTransfer: "+ex+"\n");
         }
         try
         {
            Thread.sleep(1000);
         } catch (InterruptedException e1)
         {
            e1.printStackTrace();
         }
      }
      else if(mSendXMPPMsg){
         if(mSendToUserIDs == null || mSendToUserIDs.length == 0){
            Log.d("XMPPTransfer", "doInBackground: empty receiverID -> return");
            App.XMPPGlobals.mSyncContactsIsRunning = false;
            return;
         };
         boolean isGroupMsg = mSendToMsg.contains("<grpmsg>");
         for(int i = 0; i < mSendToUserIDs.length; i++) {
            String[] full_xmpp_jid_array_new = new String[10];
            Arrays.fill(full_xmpp_jid_array_new, "");
            int startpos = 0;
            String[] my_xmpp_jids = App.XMPPGlobals.getMyXmppJids();
            if(i == 0){
               for(int k = 1; k < my_xmpp_jids.length; k++){
                  if(!my_xmpp_jids[k].equals("")) {
                     full_xmpp_jid_array_new[startpos] = my_xmpp_jids[k];
                     startpos++;
                  }
                  else{
                     break;
                  };
               };
            };
            String[] full_xmpp_jid_array = getStringsFromContactDBbyUserid(mSendToUserIDs[i], 6);
            int realXMPPJids = 0;
            if(full_xmpp_jid_array != null) {
               for (int k = 0; (k < full_xmpp_jid_array.length && full_xmpp_jid_array[k] != null); k++) {
                  full_xmpp_jid_array_new[startpos+k] = full_xmpp_jid_array[k];
                  if(!full_xmpp_jid_array[k].equals(""))
                     realXMPPJids++;
               };
            };
            String msgBody;
            if(isGroupMsg) {
               msgBody = mSendToMsg;
            }
            else {
               msgBody = "<xmppmsg>" + mSendToMsg + "</xmppmsg>";
               msgBody += "<noteid>" + mNoteIdent + "</noteid>";
            };
            for(int k=0; k < startpos+realXMPPJids; k++) {
               String toJid = full_xmpp_jid_array_new[k];
               if(toJid.endsWith("@chat.example") == false){
                  toJid += "@chat.example";
               }
               String androidId = Settings.Secure.getString(App.getContext().getContentResolver(),
                       Settings.Secure.ANDROID_ID);
               String stringToHash = androidId + mMyPhonenumber +
                       System.currentTimeMillis()+ App.getRnd();
               String msgId = XMPPPhonenumber.md5(stringToHash.getBytes());
               String msgBody_final = msgBody + "<msgid>" + msgId + "</msgid>";
               if (k < startpos || toJid.contains(my_xmpp_jids[0]))
                  msgBody_final += "<tomyself>" + "1" + "</tomyself>";
               writeMsgStatToLogFile("XMPPTransfer SendXMPPMsg: sendStanza to "+toJid+", "+"msgBody="+msgBody_final);
               try
               {
                  Message message = new Message(JidCreate.from(toJid), Message.Type.normal);
                  message.setBody(msgBody_final);
                  connection.sendStanza(message);
                  Log.d("XMPPTransfer", String.format(
                          "doInBackground: connection.sendStanza from %s to %s: %s",
                          connection.getUser(),
                          toJid, message.getBody()));
               }
               catch (Exception ex)
               {
                  writeToLogFile("XMPPTransfer: "+ex+"\n");
               }
            };
         };
      }
      else if(mSendNote){
         String imgIdIOS = null;
         String imgIdAndroid = null;
         String audioId = null;
         for(int i = 0; i < mSendToUserIDs.length; i++) {
            String[] full_xmpp_jid_array_new = new String[10];
            Arrays.fill(full_xmpp_jid_array_new, "");
            int startpos = 0;
            if(i == 0){
               String[] my_xmpp_jids = App.XMPPGlobals.getMyXmppJids();
               for(int k = 1; k < my_xmpp_jids.length; k++){
                  if(!my_xmpp_jids[k].equals("")) {
                     full_xmpp_jid_array_new[startpos] = my_xmpp_jids[k];
                     startpos++;
                  }
                  else{
                     break;
                  };
               };
            };
            String[] full_xmpp_jid_array = getStringsFromContactDBbyUserid(mSendToUserIDs[i], 6);
            int realXMPPJids = 0;
            if(full_xmpp_jid_array != null)
               for(int k=0; (k<full_xmpp_jid_array.length && full_xmpp_jid_array[k] != null); k++) {
                  full_xmpp_jid_array_new[startpos+k] = full_xmpp_jid_array[k];
                  if(!full_xmpp_jid_array[k].equals(""))
                     realXMPPJids++;
               };
            if(full_xmpp_jid_array_new[0] == null ||
               full_xmpp_jid_array_new[0].equals("")){
               Log.d("XMPPTransfer", "doInBackground: empty receiverJid -> return");
               writeToLogFile("XMPPTransfer: empty receiverJids\n");
               App.XMPPGlobals.mSyncContactsIsRunning = false;
               continue;
            };
            mNoteToSend.setMsgTo(mSendToUserIDs[i]);
            if(i == 0){
               mNoteToSend.setSentTime(System.currentTimeMillis());
               mNoteToSend.setSendState(0);
               if(mNoteToSend.hasPhoto() && mNoteToSend.getSheetType() == -1)
                  mNoteToSend.setSheetType(81);
            };
            String key = "<default-note-key>";
            String noteXML = "";
            boolean hasPassword = false;
            byte[] noteBinary = compress(mNoteToSend.WriteToBuffer());
            if(i == 0){
               if(mNoteToSend.getSheetType() == 81)
                  mNoteToSend.setSheetType(-1);
            };
            if(mEncryptNotes){
               if(mSendToGroupID != null){
                  key = getStringFromContactDBbyUserid(mSendToGroupID, 16);
               } else {
                  key = getStringFromContactDBbyUserid(mSendToUserIDs[i], 16);
               };
               if (key != null && (!key.equals(""))) {
                  hasPassword = true;
               } else
                  key = "<default-note-key>";
               if (!key.equals("")) {
                  byte[] byte_sendData = null;
                  try {
                     SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                     byte[] salt = random.generateSeed(16);
                     byte_sendData = encodeBuffer(generateKey(key, salt), salt, noteBinary);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  ;
                  if (byte_sendData != null)
                     noteXML = Base64.encodeToString(byte_sendData,
                             Base64.DEFAULT);
               };
            }
            else{
               noteXML = Base64.encodeToString(noteBinary,
                       Base64.DEFAULT);
            };

            if(noteXML.equals("")){
               Log.d("XMPPTransfer", "doInBackground: empty b64 note -> return");
               writeToLogFile("XMPPTransfer: doInBackground: empty b64 note -> return\n");
               App.XMPPGlobals.mSyncContactsIsRunning = false;
               return;
            };
            DataAdapter da = new DataAdapter();

            boolean forIOS;
            if(mNoteToSend.hasDrawing() || mNoteToSend.getSheetType() >= 0){
               if(getStringFromContactDBbyUserid(mSendToUserIDs[i], 7).equals("ios"))
                  forIOS = true;
               else
                  forIOS = false;
            }
            else
               forIOS = false;
            if((!forIOS && imgIdAndroid == null) ||
               (forIOS && imgIdIOS == null)){
               int length_result = 0;
               if(forIOS)
                  length_result = (int)da.getFileStreamPath(DataAdapter.getResultFileName(mNoteToSend.getId())).length();
               else
                  if(mNoteToSend.hasDrawing())
                     length_result = (int)da.getFileStreamPath(DataAdapter.getDrawingFileName(mNoteToSend.getId())).length();
               int sizeOfPhotoFile = 0;
               if(mNoteToSend.hasPhoto() && !forIOS)
                  sizeOfPhotoFile = (int)
                     da.getFileStreamPath(DataAdapter.getPhotoFileName(mNoteToSend.getId()))
                     .length();
               if(length_result > 0 || sizeOfPhotoFile > 0) {
                  ByteBuffer buffer = ByteBuffer.allocate(length_result + 8 + 8 +
                     sizeOfPhotoFile);
                  buffer.putLong(length_result);
                  if(forIOS || mNoteToSend.hasDrawing()){
                     byte[] resultFileBytes = new byte[length_result];
                     FileInputStream fileInputStreamResult = null;
                     try
                     {
                        if(forIOS)
                           fileInputStreamResult = da.openResultFileInput(mNoteToSend.getId());
                        else
                           fileInputStreamResult = da.openDrawingFileInput(mNoteToSend.getId());
                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamResult.read(resultFileBytes);
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamResult.close();
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     buffer.put(resultFileBytes);
                  };
                  buffer.putLong(sizeOfPhotoFile);
                  if(mNoteToSend.hasPhoto()){
                     byte[] photoFileBytes = new byte[sizeOfPhotoFile];
                     FileInputStream fileInputStreamPhoto = null;
                     try
                     {
                        fileInputStreamPhoto = da.openPhotoFileInput(mNoteToSend.getId());
                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamPhoto.read(photoFileBytes);
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamPhoto.close();
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     buffer.put(photoFileBytes);
                  };
                  byte[] byte_sendData_img = compress(buffer.array());
                  ByteBuffer byteBufferImg = null;
                  if(mEncryptNotes) {
                     try {
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        byte[] salt = random.generateSeed(16);
                        byte[] encryptedBuffer = encodeBuffer(generateKey(key, salt), salt, byte_sendData_img);
                        byteBufferImg = ByteBuffer.wrap(encryptedBuffer);
                     } catch (Exception e) {
                        e.printStackTrace();
                     };
                  }
                  else
                     byteBufferImg = ByteBuffer.wrap(byte_sendData_img);
                  if(byteBufferImg != null){
                     if(forIOS)
                        imgIdIOS = XMPPPhonenumber.md5(byteBufferImg.array())+"i";
                     else
                        imgIdAndroid = XMPPPhonenumber.md5(byteBufferImg.array())+"a";
                  };
                  if(forIOS){
                     Log.d("XMPPTransfer", String.format(
                              "doInBackground: send images to nos: img_id=%s", imgIdIOS));
                     sendMediaBufferToNOS(byteBufferImg, byteBufferImg.capacity(),
                                 imgIdIOS, 1);
                  };
                  if(!forIOS){
                     Log.d("XMPPTransfer", String.format(
                              "doInBackground: send images to nos: img_id=%s", imgIdAndroid));
                     sendMediaBufferToNOS(byteBufferImg, byteBufferImg.capacity(),
                                 imgIdAndroid, 1);
                  };
               };
            };
            if(audioId == null){
               int length_audio = (int)da.getFileStreamPath(DataAdapter.getAudioFileName(mNoteToSend.getId())).length();
               if(length_audio > 0) {
                  ByteBuffer buffer = ByteBuffer.allocate(length_audio+8);
                  buffer.putLong(length_audio);
                  if(mNoteToSend.hasAudio()){
                     byte[] audioFileBytes = new byte[length_audio];
                     FileInputStream fileInputStreamAudio = null;
                     try
                     {
                        fileInputStreamAudio = da.openAudioFileInput(mNoteToSend.getId());
                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamAudio.read(audioFileBytes);
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     try
                     {
                        fileInputStreamAudio.close();
                     } catch (IOException e) {
                        e.printStackTrace();
                     };
                     buffer.put(audioFileBytes);
                  };
                  byte[] byte_sendData_audio = compress(buffer.array());
                  ByteBuffer byteBufferAudio = null;
                  if(mEncryptNotes){
                     try {
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        byte[] salt = random.generateSeed(16);
                        byte[] encryptedBuffer = encodeBuffer(generateKey(key, salt), salt, byte_sendData_audio);
                        byteBufferAudio = ByteBuffer.wrap(encryptedBuffer);
                     } catch (Exception e) {
                        e.printStackTrace();
                     };
                  }
                  else
                     byteBufferAudio = ByteBuffer.wrap(byte_sendData_audio);
                  if(byteBufferAudio != null)
                     audioId = XMPPPhonenumber.md5(byteBufferAudio.array());
                  Log.d("XMPPTransfer", String.format(
                           "doInBackground: send audio to nos: audioId=%s", audioId));
                  sendMediaBufferToNOS(byteBufferAudio, byteBufferAudio.capacity(),
                              audioId, 2);
               };
            };
            String msgBody;
            if(mEncryptNotes) {
               msgBody = "<noteenc>" + noteXML + "</noteenc>";
               if(hasPassword)
                  msgBody += "\n" + "<noteencop>" + "1" + "</noteencop>";
            }
            else
               msgBody = "<note>"+noteXML+"</note>";
            if(forIOS && imgIdIOS != null)
               msgBody += "\n<imgid>"+imgIdIOS+"</imgid>";
            else
               if(imgIdAndroid != null)
                  msgBody += "\n<imgid>"+imgIdAndroid+"</imgid>";
            if(audioId != null)
               msgBody += "\n<audioid>"+audioId+"</audioid>";
            msgBody += "\n<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
            msgBody += "\n<os>" + "android" + "</os>";
            // own XMPP name, falling back to MyName
            String myXmppMsgName = getSharedPreferencesString("MyXmppName");
            if(myXmppMsgName.equals(""))
               myXmppMsgName = getSharedPreferencesString("MyName");
            if (myXmppMsgName != null && myXmppMsgName.length() > 0)
               msgBody += "\n<name>" + removeForbiddenChars(myXmppMsgName) + "</name>";
            String packageName = App.getContext().getPackageName();
            int VersionCode = 0;
            try
            {
               VersionCode = App.getContext().getPackageManager()
                       .getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e2) {
               e2.printStackTrace();
            }
            msgBody += "\n<vcode>" + VersionCode + "</vcode>";
            String myPhonenumber_str = XMPPPhonenumber.ReadPhonenumber();
            msgBody += "\n<phone>" + myPhonenumber_str+ "</phone>";
            if(mSendToGroupID != null){
               msgBody += "<grpid>"+mSendToGroupID+"</grpid>";
               String grpIcon = getStringFromContactDBbyUserid(mSendToGroupID, 9);
               if(grpIcon != null && (!grpIcon.equals("")))
                  msgBody += "<grpicon>"+grpIcon.replace(".jpg", ".enc")+"</grpicon>";
               String grpName = getStringFromContactDBbyUserid(mSendToGroupID, 2);
               if(grpName != null && (!grpName.equals("")))
                  msgBody += "<grpname>"+removeForbiddenChars(grpName)+"</grpname>";
            };
            for(int k=0; k < startpos+realXMPPJids; k++) {
               String toJid = full_xmpp_jid_array_new[k];
               if(toJid.endsWith("@chat.example") == false){
                  toJid += "@chat.example";
               }
               String androidId = Settings.Secure.getString(App.getContext().getContentResolver(),
                       Settings.Secure.ANDROID_ID);
               String stringToHash = androidId + mMyPhonenumber +
                       System.currentTimeMillis()+ App.getRnd();
               String msgId = XMPPPhonenumber.md5(stringToHash.getBytes());
               String msgBody_final = msgBody+"<msgid>"+msgId+"</msgid>";
               if(k < startpos)
                  msgBody_final += "<tomyself>"+"1"+"</tomyself>";
               XMPPMessageToSend xmppMessageToSend = new XMPPMessageToSend(
                  toJid,
                  getStringFromContactDBbyUserid(mSendToUserIDs[i], 3), msgId,
                                                     msgBody_final, mNoteToSend.getIdent());
               xmppMessageToSend.lastSendTime = System.currentTimeMillis();
               synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock){
                  App.XMPPGlobals.mXMPPMessagesToSend.add(xmppMessageToSend);
                  XMPPDBAddMessageToSend(xmppMessageToSend);
               };
               writeMsgStatToLogFile("XMPPTransfer SendNote: sendStanza to "+toJid+", "+"msgBody="+msgBody_final);
               try
               {
                  Message message = new Message(JidCreate.from(toJid), Message.Type.normal);
                  message.setBody(msgBody_final);
                  connection.sendStanza(message);
                  Log.d("XMPPTransfer", String.format(
                          "doInBackground: connection.sendStanza from %s to %s: %s",
                          connection.getUser(),
                          toJid, message.getBody()));
                  if (k == 0) {
                     da.open(false);
                     mNoteToSend.setSendState(1);
                     mNoteToSend.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
                     da.updateLoveNote(mNoteToSend);
                     da.close();
                     if(!mSilent) {
                        XMPPAlertActivity.ShowToast(App.getContext().getResources().
                                getString(R.string.noteWasSent));
                        writeToLogFile("XMPPTransfer: doInBackground: noteWasSent\n");
                     };
                     String dbgCurrentChatWith = PreferenceManager.getDefaultSharedPreferences(
                       App.getContext()).
                          getString("currentChatWith", "");
                     if(mNoteToSend.getMsgGroup().startsWith(dbgCurrentChatWith) &&
                        App.getChatViewActivityStarted() && ChatViewActivity.isActive){
                        Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("EXTRA_CHAT_WITH",
                           mNoteToSend.getMsgGroup().substring(0, 32));
                        App.getContext().startActivity(intent);
                     };
                     final String sendToUserID = mSendToUserIDs[i];
                     Thread senderNotiThread = new Thread(new Runnable(){
                        // asks the server to push an alert to the receiver
                        @Override
                        public void run() {
                           String name = getSharedPreferencesString("MyXmppName");
                           if(name.equals(""))
                              name = getSharedPreferencesString("MyName");
                           if(name.equals("")) {
                              name = XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
                           };
                           String alertText = String.format(App.getContext().getResources().
                                       getString(R.string.pushAlert), name);
                           String useridsender;
                           if(mNoteToSend.getMsgGroup().equals(sendToUserID))
                              useridsender = App.XMPPGlobals.getMyXmppUserid();
                           else
                              useridsender = mNoteToSend.getMsgGroup().substring(0, 32);
                           String serverAddress = ("https://push.example/xmpp/send" +
                             "_push_notification.php?useridreceiver=") +
                             sendToUserID + "&useridsender=" + useridsender +
                             "&noteid="+mNoteToSend.getIdent()+
                                  "&selfieCheck="+
                                  (mNoteToSend.hasSelfieCheckSet()?"1":"0")+
                                  "&alertpost=1";
                           XMPPPhonenumber.SendHttpsRequest(serverAddress,
                                alertText, true);
                        }
                     });
                     senderNotiThread.setName("XMPP_push_noti");
                     senderNotiThread.start();
                  };
               } catch (Exception ex)
               {
                  writeToLogFile("XMPPTransfer: "+ex+"\n");
               };
            };
         };
      };

      if(mSendVerifyMsg){
         try
         {
            Thread.sleep(1000);
         } catch (InterruptedException e1)
         {
            e1.printStackTrace();
         };
      }
   };
}
