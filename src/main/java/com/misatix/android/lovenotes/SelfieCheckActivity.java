package com.misatix.android.lovenotes;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

/**
 * A selfie check: with EXTRA_ID it shows a received one; with EXTRA_CHAT_WITH it takes a camera
 * selfie and sends it to the chat as a note; without extras it answers the newest received one
 * with a camera selfie sent back to its chat, then shows it.
 */
public class SelfieCheckActivity extends Activity {
	private ImageView imageView;
	/** The received selfie check that the photo answers, when started without extras. */
	private DataAdapter.LoveNoteInfo answered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		setContentView(imageView);
		long noteId = getIntent().getLongExtra("EXTRA_ID", -1);
		if (noteId > 0) {
			show(noteId);
			return;
		}
		if (getIntent().getStringExtra("EXTRA_CHAT_WITH") == null) {
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			Cursor cursor = dataAdapter.fetchAllLoveNotes("receiveTime > 0 AND selfieCheck = 1", "_id DESC");
			if (cursor.moveToFirst())
				answered = DataAdapter.createLoveNoteInfoFromCursor(cursor);
			cursor.close();
			dataAdapter.close();
		}
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), 1);
		}
	}

	private void show(long noteId) {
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
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		android.graphics.Bitmap selfie = data != null && data.getExtras() != null ? (android.graphics.Bitmap) data.getExtras().get("data") : null;
		String chatWith = getIntent().getStringExtra("EXTRA_CHAT_WITH");
		if (chatWith == null && answered != null)
			chatWith = answered.getMsgGroup().substring(0, 32);
		if (resultCode != RESULT_OK || selfie == null || chatWith == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		info.setSelfieCheck(answered == null);
		info.setMsgGroup(chatWith);
		info.setMsgTo(chatWith);
		info.setSentTime(System.currentTimeMillis());
		long id = dataAdapter.createLoveNote(info);
		info = dataAdapter.fetchLoveNote(id);
		try {
			java.io.FileOutputStream out = dataAdapter.openFileOutput(DataAdapter.getPhotoFileName(id));
			boolean compressed = selfie.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			if (!compressed)
				throw new java.io.IOException("compress failed");
			info.setHasPhoto(true);
			dataAdapter.updateLoveNote(info);
		} catch (Exception e) {
			android.util.Log.d("SelfieCheckActivity", "photo: " + e);
			dataAdapter.close();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		dataAdapter.close();
		new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false).SendNote(info, chatWith);
		if (answered != null) {
			show(answered.getId());
			return;
		}
		setResult(RESULT_OK);
		finish();
	}
}
