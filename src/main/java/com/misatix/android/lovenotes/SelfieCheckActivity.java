package com.misatix.android.lovenotes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

/**
 * A selfie check: with EXTRA_ID it shows a received one; with EXTRA_CHAT_WITH it takes a camera
 * selfie and sends it to the chat as a note.
 */
public class SelfieCheckActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		long noteId = getIntent().getLongExtra("EXTRA_ID", -1);
		if (noteId > 0) {
			File result = new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(noteId));
			if (!result.exists()) {
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
				DataAdapter.LoveNoteInfo info = dataAdapter.fetchLoveNote(noteId);
				if (info != null)
					DrawingHelpers.renderAndSaveNoteAndPreview(this, dataAdapter, info);
				dataAdapter.close();
			}
			imageView.setImageURI(Uri.fromFile(result));
		} else if (savedInstanceState == null) {
			startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		android.graphics.Bitmap selfie = data != null && data.getExtras() != null ? (android.graphics.Bitmap) data.getExtras().get("data") : null;
		String chatWith = getIntent().getStringExtra("EXTRA_CHAT_WITH");
		if (resultCode != RESULT_OK || selfie == null || chatWith == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		info.setSelfieCheck(true);
		info.setMsgGroup(chatWith);
		info.setMsgTo(chatWith);
		info.setSentTime(System.currentTimeMillis());
		long id = dataAdapter.createLoveNote(info);
		info = dataAdapter.fetchLoveNote(id);
		try {
			java.io.FileOutputStream out = dataAdapter.openFileOutput(DataAdapter.getPhotoFileName(id));
			selfie.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			info.setHasPhoto(true);
			dataAdapter.updateLoveNote(info);
		} catch (Exception e) {
			android.util.Log.d("SelfieCheckActivity", "photo: " + e);
		}
		dataAdapter.close();
		new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false).SendNote(info, chatWith);
		setResult(RESULT_OK);
		finish();
	}
}
