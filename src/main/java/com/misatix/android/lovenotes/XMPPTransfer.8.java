package com.misatix.android.lovenotes;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class XMPPTransfer {

    private String mMyPhonenumber;

    private boolean mSilent;

    private void startMessageHandler(final XMPPTCPConnection xmppConnection) {

        StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
        StanzaListener stanzaListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                Message message = (Message) stanza;
                if (message.getType() == Message.Type.normal) {
                    String body = message.getBody();
                    if (body == null)
                        return;

                    String from = message.getFrom().asUnescapedString();
                    if (from != null && from.contains("/"))
                        from = from.substring(0, from.indexOf("/"));
                    Log.d("XMPPTransfer", String.format(": MessageFilter(normal): %s: %s", from, body));
                    writeMsgStatToLogFile("XMPPTransfer: MessageFilter(normal): from: " + from + ", body: " + body);

                    String userid = "";
                    int useridStartPos = body.indexOf("<userid>");
                    int useridEndPos = body.indexOf("</userid>");
                    if (useridStartPos != -1 && useridEndPos != -1) {
                        userid = body.substring(useridStartPos + 8, useridEndPos);
                        if (getBoolFromContactDBbyUserid(userid, 10)) // contact was deleted
                            return;
                    }

                    String phonenumber = "";
                    int phonenumberStartPos = body.indexOf("<phone>");
                    int phonenumberEndPos = body.indexOf("</phone>");
                    if (phonenumberStartPos != -1 && phonenumberEndPos != -1)
                        phonenumber = body.substring(phonenumberStartPos + 7, phonenumberEndPos);

                    String vCode = "";
                    int vCodeStartPos = body.indexOf("<vcode>");
                    int vCodeEndPos = body.indexOf("</vcode>");
                    if (vCodeStartPos != -1 && vCodeEndPos != -1)
                        vCode = body.substring(vCodeStartPos + 7, vCodeEndPos);

                    String displayName = getDisplayNameFromSystemContacts(phonenumber, 0);
                    if (displayName == null || displayName.length() == 0) {
                        int nameStartPos = body.indexOf("<name>");
                        int nameEndPos = body.indexOf("</name>");
                        if (nameStartPos != -1 && nameEndPos != -1)
                            displayName = body.substring(nameStartPos + 6, nameEndPos);
                    }

                    String deviceOS = "";
                    int osStartPos = body.indexOf("<os>");
                    int osEndPos = body.indexOf("</os>");
                    if (osStartPos != -1 && osEndPos != -1)
                        deviceOS = body.substring(osStartPos + 4, osEndPos);

                    if (body.startsWith("online")) {
                        if (!userid.equals("") && getStringFromContactDBbyUserid(userid, 3) == null && !phonenumber.equals("")) {
                            // create dummy profile:
                            String[] xjids = new String[5];
                            Arrays.fill(xjids, "");
                            xjids[0] = from.replace("@chat.example", "") + "#" + vCode;
                           XMPPContact xc = new XMPPContact(NormalizePhonenumber(phonenumber), phonenumber, userid,
                                                             displayName, xjids, deviceOS, "", false,
                                                             "", "", "", false, 0);
                            saveUserDataInDB(xc);
                        }
                        SendMessagesToSendToJid(from);
                    }
                    else if (body.startsWith("dereg")) {
                        if (!userid.equals("")) {
                            int type = getIntFromContactDBbyUserid(userid, 20);
                            if (phonenumber.length() == 0)
                                phonenumber = getStringFromContactDBbyUserid(userid, 3);
                            String[] xjids = getStringsFromContactDBbyUserid(userid, 6);
                            boolean removeJid = false;
                            int i;
                            for (i = 0; i < 4; i++) {
                                if (from.startsWith(xjids[i]))
                                    removeJid = true;
                                if (removeJid)
                                    xjids[i] = xjids[i+1];
                            }
                            xjids[4] = "";
                            updateXMPPContactInDBbyPhonenumber(phonenumber, xjids, 6);
                            if (xjids[0].length() == 0) { // after deleting 'from', xjids is empty (contact has no other devices)
                                deleteBothermeSystemContact(phonenumber, type);
                            }
                        }
                    }
                    else {
                        boolean isAlreadyReceived = false;
                        if (!body.startsWith("<xmppmsg>") && !body.startsWith("<grpmsg>")) {
                            String msgId = "";
                            int msgIdStartPos = body.indexOf("<msgid>");
                            int msgIdEndPos = body.indexOf("</msgid>");
                            if (msgIdStartPos != -1 && msgIdEndPos != -1) {
                                msgId = body.substring(msgIdStartPos + 7, msgIdEndPos);
                                isAlreadyReceived = IsReceivedMsgIdAlreadyInDB(msgId);
                            }
                        }
                        if (!isAlreadyReceived) {
                            String grpName = null;
                            String grpIcon = null;
                            String grpId = null;

                            int grpNameStartPos = body.indexOf("<grpname>");
                            int grpNameEndPos = body.indexOf("</grpname>");
                            if (grpNameStartPos != -1 && grpNameEndPos != -1)
                                grpName = body.substring(grpNameStartPos + 9, grpNameEndPos);

                            int grpIconStartPos = body.indexOf("<grpicon>");
                            int grpIconEndPos = body.indexOf("</grpicon>");
                            if (grpIconStartPos != -1 && grpIconEndPos != -1)
                                grpIcon = body.substring(grpIconStartPos + 9, grpIconEndPos);

                            int grpIdStartPos = body.indexOf("<grpid>");
                            int grpIdEndPos = body.indexOf("</grpid>");
                            if (grpIdStartPos != -1 && grpIdEndPos != -1)
                                grpId = body.substring(grpIdStartPos + 7, grpIdEndPos);

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

                            boolean chatViewWasActiveWhenNoteArrived = false;
                            if (App.getChatViewActivityStarted()) {
                                long laTime = System.currentTimeMillis() - ChatViewActivity.lastActiveTime;
                                chatViewWasActiveWhenNoteArrived = ChatViewActivity.isActive || laTime < 6000;
                                Log.d("XMPPTransfer", "isActive=" + ChatViewActivity.isActive + ", laTime=" + laTime);
                            }

                            if (body.startsWith("temp_auth_code")) {
                                int posNumberSign = body.indexOf('#');
                                String authCode = body.substring(14, posNumberSign);
                                String typedPhonenumber = body.substring(posNumberSign + 1);
                                if (PhonenumbersMatch(typedPhonenumber, mMyPhonenumber)) {
                                    if (!mSilent) {
                                        XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.verificationCode)
                                                + ": " + authCode);

                                        final String fromFinal = from;
                                        new Thread(new Runnable() {
                                            public void run() {
                                                XMPPPhonenumber.SendHttpsRequest("https://www.notes-api.example/xmpp/create_temp_xmpp_account.php?action=delete"
                                                                                 + "&deviceid=" + Settings.Secure.getString(App.getContext().getContentResolver(),
                                                                                                                            Settings.Secure.ANDROID_ID)
                                                                                 , fromFinal + "\n", true);
                                            }
                                        }, "XMPP_del_temp").start();
                                    }
                                }
                            }
                            else if (body.startsWith("<xmppmsg>")) {
                                int msgStartPos = body.indexOf("<xmppmsg>");
                                int msgEndPos = body.indexOf("</xmppmsg>");
                                if (msgStartPos != -1 && msgEndPos != -1) {
                                    String xmppMsg = body.substring(msgStartPos + 9, msgEndPos);

                                    boolean isNoteArrivedMsg = xmppMsg.equals("The note has arrived at the receiver.");
                                    boolean isNoteSeenMsg = xmppMsg.equals("The note has been seen by the receiver.");
                                    boolean isNoteRatedMsg = xmppMsg.startsWith("The note has been rated by the receiver.");
                                    if (isNoteArrivedMsg || isNoteSeenMsg || isNoteRatedMsg) {
                                        int noteIdentStartPos = body.indexOf("<noteid>");
                                        int noteIdentEndPos = body.indexOf("</noteid>");
                                        if (noteIdentStartPos != -1 && noteIdentEndPos != -1) {
                                            String noteIdent = body.substring(noteIdentStartPos + 8, noteIdentEndPos);
                                            if (!noteIdent.equals("")) {
                                                synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                                                    List<XMPPMessageToSend> list = App.XMPPGlobals.mXMPPMessagesToSend;
                                                    for (int i = 0; i < list.size(); i++) {
                                                        XMPPMessageToSend msgToSend = list.get(i);
                                                        if (msgToSend.noteIdent.equals(noteIdent) && message.getFrom().toString().startsWith(msgToSend.jid)) {
                                                            list.remove(i);
                                                            XMPPDeleteMessageToSendFromDB(msgToSend);
                                                            break;
                                                        }
                                                    }
                                                }

                                                float rating = -1.0f;
                                                if (isNoteRatedMsg) {
                                                    int ratingStartPos = body.indexOf("<rating>");
                                                    int ratingEndPos = body.indexOf("</rating>");
                                                    if (ratingStartPos != -1 && ratingEndPos != -1) {
                                                        String ratingStr = body.substring(ratingStartPos + 8, ratingEndPos);
                                                        if (!ratingStr.equals("")) {
                                                            try {
                                                                rating = Float.parseFloat(ratingStr);
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                    }
                                                }

                                                String[] myXmppJids = App.XMPPGlobals.getMyXmppJids();
                                                String fromJid = message.getFrom().asUnescapedString();
                                                String fromJidUserid = fromJid.substring(0, fromJid.indexOf('@'));
                                                boolean toDiffAddress = (body.indexOf("<tomyself>1") == -1);
                                                boolean fromDiffAddress = (myXmppJids[0].indexOf(fromJidUserid) != -1);
                                                if (toDiffAddress || fromDiffAddress) {

                                                    DataAdapter theDataAdapter = new DataAdapter();
                                                    theDataAdapter.open(false);
                                                    DataAdapter.LoveNoteInfo noteInfo = theDataAdapter.fetchLoveNote("ident = \"" + noteIdent.replace("\"", "\"\"") + "\"");

                                                    if (noteInfo != null) {
                                                        // send state 2: received, 3: seen
                                                        noteInfo.setSendState(isNoteArrivedMsg && noteInfo.getSendState() != 3 ? 2 : 3);
                                                        if (isNoteRatedMsg)
                                                            noteInfo.setRating(rating);
                                                        theDataAdapter.updateLoveNote(noteInfo);
                                                    }
                                                    theDataAdapter.close();

                                                    String currentChatWith = preferences.getString("currentChatWith", "");
                                                    if (noteInfo != null && noteInfo.getMsgGroup().startsWith(currentChatWith)) {
                                                        if (App.getChatViewActivityStarted() && ChatViewActivity.isActive) {
                                                            Intent chatViewIntent = new Intent(App.getContext(), ChatViewActivity.class);
                                                            chatViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            chatViewIntent.putExtra("EXTRA_CHAT_WITH", noteInfo.getMsgGroup().substring(0, 32));
                                                            App.getContext().startActivity(chatViewIntent);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            XMPPAlertActivity.ShowToast(xmppMsg);
                                        }
                                    }
                                }
                            }
                            else if (body.startsWith("<grpmsg>")) {
                                int msgStartPos = body.indexOf("<grpmsg>");
                                int msgEndPos = body.indexOf("</grpmsg>");
                                if (msgStartPos != -1 && msgEndPos != -1) {
                                    String grpMsg = body.substring(msgStartPos + 8, msgEndPos);

                                    boolean grpIconChanged = grpMsg.equals("iconChanged");
                                    boolean grpNameChanged = grpMsg.equals("nameChanged");
                                    if (!grpIconChanged && !grpNameChanged) // grpMsg is userid of user who leaved group...
                                        deleteChatGroupUser(grpId, grpMsg);

                                    if (grpIconChanged && grpIcon != null) {
                                        final String grpIconFinal = grpIcon;
                                        new Thread(new Runnable() {
                                            public void run() {
                                                loadGroupImageFromNOS(grpIconFinal);
                                            }
                                        }, "XMPP_gr_img").start();
                                    }
                                    if (grpNameChanged && grpId != null && grpName != null) {
                                        updateXMPPContactInDBbyUserid(grpId, grpName, 2);
                                        String currentChatWith = preferences.getString("currentChatWith", "");
                                        if (chatViewWasActiveWhenNoteArrived && grpId.equals(currentChatWith)) {
                                            Intent chatViewIntent = new Intent(App.getContext(), ChatViewActivity.class);
                                            chatViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            chatViewIntent.putExtra("EXTRA_CHAT_WITH", grpId);
                                            App.getContext().startActivity(chatViewIntent);
                                        }
                                    }
                                }
                            }
                            else { // received real note
                                writeToLogFile("XMPPTransfer: MessageFilter(normal): received note\n");
                                writeToLogFile("XMPPTransfer: MessageFilter(normal): chatViewWasActiveWhenNoteArrived=" + chatViewWasActiveWhenNoteArrived + "\n");

                                String contactName = getStringFromContactDBbyUserid(userid, 3);
                                boolean contactName_is_unknown = userid.equals("") || contactName == null ||
                                                                 contactName.length() == 0;
                                if (contactName_is_unknown) {
                                    String strippedFrom = from.replace("@chat.example", "");
                                    String jidContactName = getStringFromContactDBbyJid(strippedFrom, 3);
                                    contactName_is_unknown = jidContactName == null ||
                                                             jidContactName.length() == 0;
                                }

                                boolean toMyself = false;
                                int toEndPos = body.indexOf("<tomyself>");
                                if (toEndPos != -1) {
                                    int toStartPos = body.indexOf("</tomyself>");
                                    if (toStartPos != -1) {
                                        String toPos = body.substring(toEndPos + 10, toStartPos);
                                        toMyself = toPos.equals("1");
                                    }
                                }

                                boolean isEncrypted = false;
                                boolean encryptionOptional = false;

                                int noteEndPos = body.indexOf("<note>");
                                int noteStartPos = body.indexOf("</note>");
                                if (noteEndPos != -1 && noteStartPos != -1) {
                                    noteEndPos += 6;
                                }
                                else {
                                    noteEndPos = body.indexOf("<noteenc>");
                                    noteStartPos = body.indexOf("</noteenc>");
                                    if (noteEndPos != -1 && noteStartPos != -1) {
                                        noteEndPos += 9;

                                        int encOpEndPos = body.indexOf("<noteencop>");
                                        int encOpStartPos = body.indexOf("</noteencop>");
                                        if (encOpEndPos != -1 && encOpStartPos != -1) {
                                            encryptionOptional = body.substring(encOpEndPos + 11, encOpStartPos).equals("1");
                                        }
                                        isEncrypted = true;
                                    } else {
                                        noteEndPos = 0;
                                        noteStartPos = 0;
                                    }
                                }

                                if (noteEndPos != 0 && noteStartPos != 0) {
                                    byte[] noteBuffer = null;
                                    DataAdapter.LoveNoteInfo note = new DataAdapter.LoveNoteInfo();

                                    noteBuffer = Base64.decode(body.substring(noteEndPos, noteStartPos), Base64.DEFAULT);

                                    String senderName = getStringFromContactDBbyUserid(userid, 2);
                                    if (senderName == null || senderName.length() == 0)
                                        senderName = getStringFromContactDBbyUserid(userid, 3);
                                    if (grpId != null) {
                                        String grpName2 = getStringFromContactDBbyUserid(grpId, 2);
                                        if (grpName2 != null && grpName2.length() > 0)
                                            senderName += " (" + grpName2 + ")";
                                    }

                                    String msgAlert = String.format(App.getContext().getResources().getString(R.string.pushAlert), senderName);

                                    byte[] uncompressed = null;
                                    String pw = "DEFAULT_NOTE_KEY_PLACEHOLDER"; // default key, if not encrypted:
                                    boolean played = false;
                                    boolean askForPassword = true;
                                    if (isEncrypted) {
                                        if (encryptionOptional) {
                                            if (grpId != null) {
                                                pw = getStringFromContactDBbyUserid(grpId, 16);
                                            } else {
                                                pw = getStringFromContactDBbyUserid(userid, 16);
                                            }
                                            if (pw == null || pw.equals("")) {
                                                if (grpId != null && !grpId.equals(userid)) {
                                                    XMPPTransfer transfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
                                                    // check if group exists in contacts-DB:
                                                    String[] chatGroupUsers = transfer.getChatGroupUsers(grpId);
                                                    if (chatGroupUsers.length == 0) {
                                                        // create a pre-dummy profile for the chat group:
                                                        XMPPContact xc = new XMPPContact(null,  null, grpId, "",
                                                                null, "android", "", false,
                                                                "", "", "", true, 0);
                                                        addXMPPContactToDB(xc);
                                                        transfer.updateChatGroupUsers(grpId + ":" + userid, false);
                                                    }
                                                }

                                                // Play Sound to wake up user, that he has to enter the encryption password:
                                                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                Ringtone r = RingtoneManager.getRingtone(App.getContext(), alert);
                                                if (r != null) {
                                                    r.play();
                                                    while (r.isPlaying()) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                    r.stop();
                                                    played = true;
                                                }

                                                pw = XMPPAlertActivity.AskForEncPW(false, msgAlert);
                                                askForPassword = false;
                                            }
                                        } else {
                                            pw = "DEFAULT_NOTE_KEY_PLACEHOLDER"; // default key, if not encrypted:
                                        }

                                        while (uncompressed == null && !pw.equals("")) {
                                            try {
                                                byte[] pwKey = generateKey(pw, Arrays.copyOfRange(noteBuffer, 0, 16));
                                                byte[] decodedBuffer = decodeBuffer(pwKey, noteBuffer);
                                                if (decodedBuffer != null) {
                                                    uncompressed = decompress(decodedBuffer);
                                                }
                                            } catch (Exception ignored) {
                                                // usually a wrong password
                                            }
                                            if (uncompressed == null) {
                                                if (!encryptionOptional)
                                                    break;

                                                if (!played) {
                                                    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                    Ringtone r = RingtoneManager.getRingtone(App.getContext(), alert);
                                                    if (r != null) {
                                                        r.play();
                                                        while (r.isPlaying()) {
                                                            try {
                                                                Thread.sleep(100);
                                                            } catch (InterruptedException e) {
                                                            }
                                                        }
                                                        r.stop();
                                                        played = true;
                                                    }
                                                }

                                                if (askForPassword) { // first try, always show infotext:
                                                    pw = XMPPAlertActivity.AskForEncPW(false, msgAlert);
                                                    askForPassword = false;
                                                } else
                                                    pw = XMPPAlertActivity.AskForEncPW(true, msgAlert);
                                            }
                                        }

                                        if (encryptionOptional) {
                                            if (grpId != null) {
                                                updateXMPPContactInDBbyUserid(grpId, pw, 16);
                                            } else {
                                                updateXMPPContactInDBbyUserid(userid, pw, 16);
                                            }
                                        }
                                    } else {
                                        uncompressed = decompress(noteBuffer);
                                    }

                                    if (uncompressed != null) {
                                        note.ReadFromBuffer(uncompressed);

                                        if (note.getSheetType() == 81)
                                            note.setSheetType(-1);

                                        String seniorJid = message.getFrom().asUnescapedString();
                                        seniorJid = seniorJid.substring(0, seniorJid.indexOf('@'));
                                        note.setMsgSenderJid(seniorJid + "#" + vCode);

                                        if (contactName_is_unknown) {
                                            // create dummy profile:
                                            String[] xjids = new String[5];
                                            Arrays.fill(xjids, "");
                                            xjids[0] = seniorJid + "#" + vCode;
                                            XMPPContact xc = new XMPPContact(NormalizePhonenumber(phonenumber), phonenumber, userid,
                                                    displayName, xjids, deviceOS, "", false,
                                                    "", "", "", false, 0);
                                            saveUserDataInDB(xc);
                                        } else {
                                            String userData = getStringFromContactDBbyUserid(userid, 2);
                                            if (userData.isEmpty() && !displayName.isEmpty())
                                                updateXMPPContactInDBbyUserid(userid, displayName, 2);
                                        }

                                        note.setMsgFrom(userid);
                                        if (displayName.length() > 0)
                                            note.setMsgSenderName(displayName);
                                        else
                                            note.setMsgSenderName(phonenumber);

                                        note.setMsgGroup(note.getMsgGroup().replace(App.XMPPGlobals.getMyXmppUserid(), userid));

                                        String grpId48 = note.getMsgGroup();
                                        if (grpId48.length() > 32) {
                                            String grpUserid = grpId48.substring(0, 32);
                                            if (getBoolFromContactDBbyUserid(grpUserid, 10)) // contact was deleted
                                                return;

                                            XMPPContact xc = new XMPPContact("", "", grpUserid, "", null,
                                                    deviceOS, "", false,
                                                    "", "", "", true, 0);
                                            saveUserDataInDB(xc);
                                            updateChatGroupUsers(grpId48, false);
                                            updateMsgGroupUsersInContactsDB(grpId48.substring(33));

                                            if (grpIcon != null) {
                                                String grpIcon2 = getStringFromContactDBbyUserid(grpUserid, 9);
                                                if (grpIcon2 == null || !grpIcon2.equals(grpIcon)) {
                                                    final String grpIconFinal = grpIcon;
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            loadGroupImageFromNOS(grpIconFinal);
                                                        }
                                                    }, "XMPP_gr_img2").start();
                                                }
                                            }

                                            if (grpName != null) {
                                                String grpName2 = getStringFromContactDBbyUserid(grpUserid, 2);
                                                if (grpName2 == null || grpName2.equals(""))
                                                    updateXMPPContactInDBbyUserid(grpUserid, grpName, 2);
                                            }
                                        }

                                        // insert new Message in DB:
                                        DataAdapter theDataAdapter = new DataAdapter();
                                        theDataAdapter.open(false);
                                        // send state 1 for notes sent to myself, 6 for notes received from others
                                        note.setSendState(toMyself ? 1 : 6);
                                        long newNoteId = theDataAdapter.createLoveNote(note);
                                        theDataAdapter.close();

                                        Log.d("XMPPTransfer", "MessageFilter(normal): new LoveNoteInfo received via xmpp!");

                                        // run statistics
                                        AddNoteStatToDB(System.currentTimeMillis(), 1);

                                        // if unknown sender: sync system-contacts
                                        if (contactName_is_unknown)
                                            SyncContacts(true, true);

                                        Tracker tracker = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
                                        tracker.setScreenName("XMMPTransfer");
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setAction("receiveDirectNote")
                                                .setCategory("myEventCategory")
                                                .setLabel((note.getSheetType() >= 0 ? "S" : "") +
                                                        (note.getText().length() > 0 ? "T" : "") +
                                                        (note.hasDrawing() ? "D" : "") +
                                                        (note.hasPhoto() ? "P" : ""))
                                                .build());

                                        int imgIdEndPos = body.indexOf("<imgid>");
                                        if (imgIdEndPos != -1) {
                                            int imgIdStartPos = body.indexOf("</imgid>");
                                            if (imgIdStartPos != -1) {
                                                String imgId = body.substring(imgIdEndPos + 7, imgIdStartPos);
                                                Log.d("XMPPTransfer", String.format("MessageFilter(normal): new LoveNoteInfo img_id: %s", imgId));
                                                if (imgId != null && !imgId.equals("") && !imgId.equals("null")) {
                                                    ByteBuffer imgBuf = loadMediaBufferFromNOS(imgId, 1);
                                                    byte[] uncompressed2 = null;

                                                    if (isEncrypted) { // key is derived from the password and the buffer's first 16 bytes
                                                        byte[] decoded = null;
                                                        try {
                                                            byte[] pwKey = generateKey(pw, Arrays.copyOfRange(imgBuf.array(), 0, 16));
                                                            decoded = decodeBuffer(pwKey, imgBuf.array());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        uncompressed2 = decompress(decoded);
                                                    } else {
                                                        uncompressed2 = decompress(imgBuf.array());
                                                    }

                                                    ByteBuffer buffer = ByteBuffer.wrap(uncompressed2);
                                                    int drawingCompressedLength = (int) buffer.getLong();
                                                    if (note.hasDrawing() && drawingCompressedLength > 0 && drawingCompressedLength <= buffer.remaining()) {
                                                        FileOutputStream oStream = null;
                                                        try {
                                                            oStream = theDataAdapter.openDrawingFileOutput(newNoteId);
                                                            byte[] buf = new byte[drawingCompressedLength];
                                                            buffer.get(buf, 0, drawingCompressedLength);
                                                            oStream.write(buf, 0, buf.length);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (oStream != null) {
                                                                try {
                                                                    oStream.close();
                                                                } catch (IOException e) {
                                                                }
                                                            }
                                                        }
                                                        Log.d("XMPPTransfer", "MessageFilter(normal): drawingdata received via xmpp!");
                                                    }
                                                    int photoCompressedLength = (int) buffer.getLong();
                                                    if (note.hasPhoto() && photoCompressedLength > 0 && photoCompressedLength <= buffer.remaining()) {
                                                        FileOutputStream oStream = null;
                                                        try {
                                                            oStream = theDataAdapter.openPhotoFileOutput(newNoteId);
                                                            byte[] buf = new byte[photoCompressedLength];
                                                            buffer.get(buf, 0, photoCompressedLength);
                                                            oStream.write(buf, 0, buf.length);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (oStream != null) {
                                                                try {
                                                                    oStream.close();
                                                                } catch (IOException e) {
                                                                }
                                                            }
                                                        }
                                                        Log.d("XMPPTransfer", "MessageFilter(normal): photodata received via xmpp!");
                                                    }
                                                }
                                            }
                                        }

                                        int audioIdEndPos = body.indexOf("<audioid>");
                                        if (audioIdEndPos != -1) {
                                            int audioIdStartPos = body.indexOf("</audioid>");
                                            if (audioIdStartPos != -1) {
                                                String audioId = body.substring(audioIdEndPos + 9, audioIdStartPos);
                                                Log.d("XMPPTransfer", String.format("MessageFilter(normal): new LoveNoteInfo audioid: %s", audioId));
                                                if (audioId != null && !audioId.equals("") && !audioId.equals("null")) {
                                                    ByteBuffer imgBuf = loadMediaBufferFromNOS(audioId, 2);
                                                    byte[] uncompressed2 = null;

                                                    if (isEncrypted) { // key is derived from the password and the buffer's first 16 bytes
                                                        byte[] decoded = null;
                                                        try {
                                                            byte[] pwKey = generateKey(pw, Arrays.copyOfRange(imgBuf.array(), 0, 16));
                                                            decoded = decodeBuffer(pwKey, imgBuf.array());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        uncompressed2 = decompress(decoded);
                                                    } else {
                                                        uncompressed2 = decompress(imgBuf.array());
                                                    }

                                                    ByteBuffer buffer = ByteBuffer.wrap(uncompressed2);
                                                    int audioCompressedLength = (int) buffer.getLong();
                                                    if (note.hasAudio() && audioCompressedLength > 0 && audioCompressedLength <= buffer.remaining()) {
                                                        FileOutputStream oStream = null;
                                                        try {
                                                            oStream = theDataAdapter.openAudioFileOutput(newNoteId);
                                                            byte[] buf = new byte[audioCompressedLength];
                                                            buffer.get(buf, 0, audioCompressedLength);
                                                            oStream.write(buf, 0, buf.length);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (oStream != null) {
                                                                try {
                                                                    oStream.close();
                                                                } catch (IOException e) {
                                                                }
                                                            }
                                                        }
                                                        Log.d("XMPPTransfer", "MessageFilter(normal): audiodata received via xmpp!");
                                                    }
                                                }
                                            }
                                        }

                                        theDataAdapter.open(false);
                                        note.setReceiveTime(System.currentTimeMillis());

                                        // if msg was sent to our own address, set msgTo to own (registered) userid
                                        if (toMyself) {
                                            note.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
                                        }
                                        theDataAdapter.updateLoveNote(note);
                                        theDataAdapter.close();

                                        writeToLogFile("XMPPTransfer: MessageFilter(normal): renderAndSaveNoteAndPreview(...)\n");
                                        DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), theDataAdapter, note);

                                        writeToLogFile("XMPPTransfer: MessageFilter(normal): send receiving acknowledgment, newNote.getIdent()=" + note.getIdent() + "\n");
                                        SendXMPPMsg(from, "The note has arrived at the receiver.", note.getIdent());

                                        String currentChatWith = preferences.getString("currentChatWith", "");
                                        // when a msgGroup-Message (group chat was received) we need also to check grpUserid
                                        if (chatViewWasActiveWhenNoteArrived && ((currentChatWith.equals(note.getMsgFrom()) && note.getMsgGroup().equals("")) ||
                                                                                 (note.getMsgGroup().startsWith(currentChatWith)))) {
                                            // when ChatViewActivity is already active: reopen it with the received note
                                            writeToLogFile("XMPPTransfer: MessageFilter(normal): new note: start ChatViewActivity (same chat)\n");
                                            if (!played) {
                                                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                Ringtone r = RingtoneManager.getRingtone(App.getContext(), alert);
                                                if (r != null) {
                                                    r.play();
                                                    while (r.isPlaying()) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                    r.stop();
                                                }
                                            }
                                            Intent chatViewIntent = new Intent(App.getContext(), ChatViewActivity.class);
                                            chatViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            chatViewIntent.putExtra("EXTRA_CHAT_WITH", note.getMsgGroup().substring(0, 32));
                                            App.getContext().startActivity(chatViewIntent);
                                        } else {
                                            // restart ChatPickerActivity to update the chat list:
                                            if (App.getCurrentActivity().startsWith("ChatPicker")) {
                                                Intent chatPickerIntent = new Intent(App.getContext(), ChatPickerActivity.class);
                                                chatPickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                App.getContext().startActivity(chatPickerIntent);
                                            }

                                            // show new Notification, unless the note was sent to own account or is an audio note
                                            if (!toMyself && !note.hasAudio()) {
                                                writeToLogFile("XMPPTransfer: MessageFilter(normal): new note: show NoteAlert (because that chat is not currently open)\n");

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    Intent notificationIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null,
                                                            App.getContext(), NotificationServiceNew.class);
                                                    notificationIntent.putExtra("EXTRA_ID", note.getId());

                                                    App.getContext().startForegroundService(notificationIntent);
                                                } else {
                                                    Intent notificationIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null,
                                                            App.getContext(), NotificationService.class);
                                                    notificationIntent.putExtra("EXTRA_ID", note.getId());
                                                    notificationIntent.putExtra("EXTRA_INCOMING_NOTE", true);
                                                    JobIntentService.enqueueWork(App.getContext(), NotificationService.class, 1, notificationIntent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        App.XMPPGlobals.setXMPPStanzaListener(stanzaListener);

        xmppConnection.addSyncStanzaListener(stanzaListener, filter);
        writeToLogFile("XMPPTransfer: doInBackground: xmppConnection.addStanzaListener(stanzaListener\n");
    }

}
