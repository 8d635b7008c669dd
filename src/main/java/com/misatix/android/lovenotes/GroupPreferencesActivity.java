/*
 * Shows and edits one chat group's settings, chosen by the "groupId" extra: its name, its picture
 * and two flag bits kept in the contact database through XMPPTransfer. Each checkbox writes its
 * bit back at once. The name is saved only when Back is pressed, and unless the group is kept
 * private the new name is then sent to all members. A new picture comes from the camera or the
 * gallery through permission checks and activity results; it is cropped square, saved as a JPEG,
 * recorded in the database and uploaded on a background thread. groupId and groupFlags are the
 * state that all of these handlers share.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GroupPreferencesActivity extends Activity {
    /**
     * Set once in onCreate from the intent; the database calls, file names and group messages
     * below all use it as their key.
     */
    private String groupId;
    /**
     * Bit field read from contact field 19: the value-2 bit backs the hide-send-options box and
     * the value-4 bit backs the keep-private box. Because it is cached here, each checkbox
     * listener writes the whole value back, not just its own bit.
     */
    private int groupFlags;

    @Override
    protected void onStart() {
        super.onStart();
        // Records the running activity's class name with App each time the screen becomes visible,
        // not only when it is first created.
        App.setCurrentActivity(this.getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("groupId");
        // The code uses contact field 2 as the group name and field 19 as the flags.
        String groupName = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
        groupFlags = XMPPTransfer.getIntFromContactDBbyUserid(groupId, 19);
        // A missing or empty name falls back to the livingGroup string with "X" appended, and that
        // text fills the edit box.
        if (groupName == null || groupName.length() == 0) {
            groupName = getString(R.string.livingGroup) + "X";
        }
        setContentView(R.layout.group_pref);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // keep keyboard hidden when the screen opens
        ImageView imgView = (ImageView) findViewById(R.id.profilePicture);
        Uri uri = XMPPTransfer.getContactImageURIbyUserid(groupId);
        // Without a stored picture URI the default group icon is shown; a URI that fails to load
        // is swallowed and leaves whatever image the layout set.
        if (uri == null || uri.equals(Uri.EMPTY)) {
            imgView.setImageResource(R.drawable.user_group);
        } else {
            try {
                imgView.setImageURI(uri);
            } catch (Throwable t) {
            }
        }
        EditText et = (EditText) findViewById(R.id.groupName);
        et.setMaxLines(1);
        et.setText(groupName);
        CheckBox cb = (CheckBox) findViewById(R.id.hideSendOptions);
        // Padding values are raw pixels; below API 17 the existing left padding is kept and 8 is
        // added to it, instead of using a fixed 15.
        if (Build.VERSION.SDK_INT >= 17) {
            cb.setPadding(15, 15, 15, 15);
        } else {
            cb.setPadding(cb.getPaddingLeft()+8, 15, 15, 15);
        }
        // The box starts out mirroring the value-2 bit of the flags read above.
        cb.setChecked((groupFlags & 2) > 0);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Masks the value-2 bit off, then sets it again only when the box is checked;
                // flags 6 become 4 when unchecked and stay 6 when checked. The whole value is
                // stored right away.
                groupFlags &= 0xfffd;
                if (isChecked) {
                    groupFlags |= 2;
                }
                XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupFlags, 19);
            }
        });
        cb = (CheckBox) findViewById(R.id.keepPrivate);
        if (Build.VERSION.SDK_INT >= 17) {
            cb.setPadding(15, 15, 15, 15);
        } else {
            cb.setPadding(cb.getPaddingLeft()+8, 15, 15, 15);
        }
        cb.setChecked((groupFlags & 4) > 0);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Same pattern for the value-4 bit: flags 6 become 2 when unchecked and stay 6
                // when checked.
                groupFlags &= 0xfffb;
                if (isChecked) {
                    groupFlags |= 4;
                }
                XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupFlags, 19);
            }
        });
    }

    /**
     * Offers camera or gallery in an icon menu. The menu ids chosen here are compared only in the
     * click handler below, so both places must change together. The lovenotes folder is created
     * first and any old group_temp.jpg is removed.
     */
    public void onProfilePic(View v) {
        final String folderPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
        File folder = new File(folderPath);
        if (!folder.exists()) folder.mkdir();
        final String fileName = folderPath + File.separator + "group_temp.jpg";
        final File file = new File(fileName);
        if (file.exists()) file.delete();
        IconContextMenu icm = new IconContextMenu(GroupPreferencesActivity.this);
        icm.addItem(R.string.createPhoto, R.drawable.camera, 2392001);
        icm.addItem(R.string.chooseImage, R.drawable.imageedit, 2392002);
        icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            public void onClick(int menuId) {
                if (menuId == 2392002) {
                    tryToSelectImage();

                } else if (menuId == 2392001) {
                    // make photo
                    tryToShootPicture();
                }
            }
        });
        icm.createMenu(getString(R.string.yourProfilePic), 0).show();
    }

    /**
     * On API 23 and up this needs both camera and storage permission. Each missing one is
     * requested on its own under code 78946123 and the method returns; onRequestPermissionsResult
     * calls it again after a grant, so the two prompts come one after the other.
     */
    void tryToShootPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 78946123);
                    return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946123);
                    return;
            }
        }
        // Inserts an empty MediaStore image row and hands its URI to the camera as the output. The
        // URI is kept in App.mCameraTempUri because onActivityResult reads the photo back from
        // that row. If the insert yields null, no camera is started.
        final ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
        App.mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if(App.mCameraTempUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
            try {
                startActivityForResult(intent, 1905);
            } catch (Exception e) {
                Log.d("GroupPreferencesAct", "tryToShootPicture: "+e);
            }
        }
    }

    /**
     * Only storage permission is needed here. It is requested under 78946125, so the permission
     * result reruns this method rather than the camera path.
     */
    void tryToSelectImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946125);
                    return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, 1901);
        } catch (Exception e) {
            Log.d("GroupPreferencesAct", "tryToSelectImage(): "+e);
        }
    }

    /**
     * Opens the member list for this group with member selection turned off.
     */
    public void onEditMembers(View v) {
        Intent intent = new Intent(this, GroupMemberActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("selectMembers", false);
        startActivityForResult(intent, 1906);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        Log.d("GroupPreferencesAct", "onActivityResult("+requestCode+")");
        // Code 1905 is a camera result. On success the file path is looked up from the MediaStore
        // row inserted before the capture; on any other result that row is deleted so no empty
        // image entry stays behind.
        if (requestCode == 1905) {
            if (resultCode == Activity.RESULT_OK) {
                final String[] filePathColumn = {MediaStore.Images.Media.DATA};
                if (App.mCameraTempUri != null) {
                    Cursor cursor = getContentResolver().query(App.mCameraTempUri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        String imgDecodableString;
                        // An empty cursor leaves the path null, and that null is still passed to
                        // App.decodeFile.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            imgDecodableString = cursor.getString(columnIndex);
                        } else {
                            imgDecodableString = null;
                        }
                        cursor.close();
                        Bitmap bmp = App.decodeFile(imgDecodableString, 96);
                        if (bmp != null) {
                            try {
                                // Rotates the bitmap by the EXIF orientation read from the file. A
                                // missing tag gives -1, and any orientation other than 90, 180 or
                                // 270 keeps an identity matrix, so the bitmap is just copied. A
                                // read failure drops the bitmap.
                                ExifInterface exif = new ExifInterface(imgDecodableString);
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                                    Matrix matrix = new Matrix();
                                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                        matrix.postRotate(90);
                                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                        matrix.postRotate(180);
                                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                        matrix.postRotate(270);
                                    }
                                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                                }
                            } catch (IOException e) {
                                Log.d("GroupPreferencesAct", "doInBackground(): "+e);
                                bmp = null;
                            }
                        }
                        // Called even when bmp is null; then nothing is saved, but the displayed
                        // picture is still refreshed.
                        handleNewProfileImage(bmp);
                    }
                }
            } else if (App.mCameraTempUri != null) {
                getContentResolver().delete(App.mCameraTempUri, null, null);
            }
        } else
        if (requestCode == 1901 && resultCode == Activity.RESULT_OK && null != intent && intent.getData() != null) {
            final Uri image = intent.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor c = getContentResolver().query(
                    image, filePathColumn, null, null, null);
            if (c == null) {
                Log.d("GroupPreferencesAct", "Error getting image: "+image);
                return;
            }
            // Without a DATA column the path stays null and decoding gets null. A failed read on
            // an empty cursor closes the cursor and ends the method.
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(filePathColumn[0]);
            String picturePath = null;
            if (columnIndex != -1) {
                try {
                    picturePath = c.getString(columnIndex);
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.d("GroupPreferencesAct", "Error getting image: "+image);
                    c.close();
                    return;
                }
            }
            c.close();
            handleNewProfileImage(App.decodeFile(picturePath, 96));
        }
    }

    /**
     * Takes the decoded picture, or null, and makes it the group's picture.
     */
    void handleNewProfileImage(Bitmap mphoto) {
        // crop to a centered square
        if (mphoto != null) {
            // Crops around the centre of the longer side. A 640x480 image starts at x = 320 - 240
            // = 80 and keeps 480x480; a 480x640 image starts at y = 80. Square images pass through
            // unchanged.
            if (mphoto.getWidth() > mphoto.getHeight()) {
                mphoto = Bitmap.createBitmap(mphoto, mphoto.getWidth() / 2 - mphoto.getHeight() / 2, 0, mphoto.getHeight(), mphoto.getHeight());
            } else if(mphoto.getWidth() < mphoto.getHeight()) {
                mphoto = Bitmap.createBitmap(mphoto, 0, mphoto.getHeight() / 2 - mphoto.getWidth() / 2, mphoto.getWidth(), mphoto.getWidth());
            }
        }

        if(mphoto != null) {
            final String folderPath = DataAdapter.getBestSdcard() + File.separator + "lovenotes";
            // Saved as <groupId>.jpg in the lovenotes folder, replacing any earlier picture of
            // this group.
            final String fileName = folderPath + File.separator + this.groupId + ".jpg";
            final File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                // The bitmap is tagged with density 240 before it is written as a JPEG at quality
                // 90.
                mphoto.setDensity(240);
                mphoto.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // The written file is read back whole. A length of 0, as after a failed write, skips
            // both the database update and the upload.
            int size = (int) file.length();
            if (size > 0) {
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    // Field 9 gets the bare file name. The bytes are uploaded on a new thread so
                    // the network call stays off the UI thread.
                    XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupId+".jpg", 9);
                    final ByteBuffer toSend = ByteBuffer.wrap(bytes);
                    new Thread(new Runnable() {
                        public void run() {
                            XMPPTransfer.sendGroupImageToNOS(toSend, groupId);
                        }
                    }).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // setImageURI ignores a URI equal to the current one, so null is set first to make the
        // view reload the new file under the same name.
        Uri uri = XMPPTransfer.getContactImageURIbyUserid(groupId);
        if (uri != null) {
            ImageView imgView = (ImageView) findViewById(R.id.profilePicture);
            imgView.setImageURI(null);
            try {
                imgView.setImageURI(uri);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Sends a group message to every current member with this user's own XMPP id, passing null
     * where a rename passes the new name and image path, then shows a toast. The screen stays
     * open.
     */
    public void onLeaveGroup(View v) {
        XMPPTransfer xmppTransfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
        XMPPTransfer.GroupMember[] allGroupMembers = xmppTransfer.getChatGroupUsers(groupId);
        List<String> lst = new ArrayList<String>();
        for(final XMPPTransfer.GroupMember mem : allGroupMembers) {
            lst.add(mem.userid);
        }
        String[] userList = lst.toArray(new String[lst.size()]);
        xmppTransfer.SendGroupXMPPMsg(groupId, userList, App.XMPPGlobals.getMyXmppUserid(), null, null);
        Toast toast = Toast.makeText(App.getContext(), getResources().getString(R.string.groupLeft), Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Back is the only point where a name edit is saved. The cleaned text is compared with the
        // stored name, so an unchanged name sends nothing; the key event still goes to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String oldGroupName = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
            EditText et = (EditText) findViewById(R.id.groupName);
            String newGroupName = XMPPTransfer.removeForbiddenChars(et.getText().toString());
            if (!newGroupName.equals(oldGroupName)) {
                XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, newGroupName, 2);
                // Flags are re-read from the database before the keep-private bit is tested. When
                // that bit is clear, every member is sent the new name together with the group's
                // .enc image name.
                groupFlags = XMPPTransfer.getIntFromContactDBbyUserid(groupId, 19);
                if ((groupFlags & 4) == 0) {
                    XMPPTransfer xmppTransfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
                    XMPPTransfer.GroupMember[] allGroupMembers = xmppTransfer.getChatGroupUsers(groupId);
                    List<String> lst = new ArrayList<String>();
                    for (final XMPPTransfer.GroupMember mem : allGroupMembers) {
                        lst.add(mem.userid);
                    }
                    String[] userList = lst.toArray(new String[lst.size()]);
                    String imgPath = groupId + ".enc";
                    xmppTransfer.SendGroupXMPPMsg(groupId, userList, "nameChanged", newGroupName, imgPath);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Each code reruns the step that asked, and only when the first result is a grant; a
        // denial or a cancelled request does nothing further.
        switch (requestCode) {
            case 78946125: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToSelectImage();
                }
                break;
            }
            case 78946123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToShootPicture();
                }
                break;
            }
        }
    }

}
