/*
 * Lets the user pick a sheet template for a note from an expandable list of categories, with row 0
 * reserved for uploading the rendered results of existing notes. CategoryAdapter builds the list
 * and expands only the row at openCategoryIndex. Sheet-row clicks go through onSheetClick, which
 * does one of three things: it starts an UploadTask, it finishes with the choice as the result
 * code, or it starts CommitChangesTask to rewrite the chosen note. DownloadPreviewsTask fetches
 * previews for the open category and, if a storage permission request interrupted a click, resumes
 * the held-back commit afterwards. clickInProgress blocks further clicks until a failure or cancel
 * path clears it or the activity finishes, and UndoInvalidChoice puts back previousSheetType when
 * a commit fails.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ChooseSheetActivity extends ListActivity {
    /**
     * Static so it is shared across tasks and instances; CommitChangesTask resets it in
     * onPreExecute, ORs in a template download failure, and reads it in onPostExecute to choose
     * between the no-connection dialog and a retry toast.
     */
    private static boolean networkError;
    static Handler myHandler = new Handler();
    /**
     * While true, showNoConnectionDialog returns without showing anything; being static, it
     * applies to every instance of this activity.
     */
    static boolean alreadyAskedForNetworkSettings = false;
    CategoryAdapter adapter;
    /**
     * Only the length matters, since getView works from the position alone: the category count
     * plus one for the upload row, or just 1 in upload-only mode. With 4 categories there are 5
     * rows, and row i shows sheetCategories entry i-1.
     */
    Integer[] categories;
	private boolean commitSheetChoiceAfterPreviewDownload; // commit the sheet choice once the previews have been downloaded (after the permission request)
    LayoutInflater inflater;
    /**
     * The sheet the activity was opened with; UndoInvalidChoice restores sheetType to this value.
     */
    int previousSheetType;
	/**
	 * The currently chosen sheet id; it is also passed to setResult as the result code.
	 */
	int sheetType;
	private boolean showUploadOnly = false;

    /**
     * -1 means the extras have not been read yet; any value of 0 or more names a note whose
     * template CommitChangesTask rewrites.
     */
    private long idFromIntent = -1;

	/**
	 * The list holding the open category's sheet rows, searched by tag to toggle the checked state
	 * of the old and new choice.
	 */
	LinearLayout currentCategoryView = null;

	/**
	 * -1 means no row is expanded, 0 is the upload row, and i > 0 is category i-1.
	 */
	private int openCategoryIndex = -1;
	/**
	 * Set at the start of onSheetClick so that repeated taps are ignored while a dialog or task is
	 * still pending.
	 */
	private boolean clickInProgress = false;

	/**
	 * Starts a commit of the current sheetType, the same call onSheetClick makes once nothing is
	 * left to download.
	 */
	Runnable runPaid = new Runnable() {
		@Override
		public void run() {
			App.startAsyncTask(new CommitChangesTask());
		}
	};

	/**
	 * Reverts the choice and unlocks clicks, the same steps the failure paths take.
	 */
	Runnable runFail = new Runnable() {
		@Override
		public void run() {
			UndoInvalidChoice();
			clickInProgress = false;
		}
	};

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChooseSheetActivity", "onCreate()");
		setContentView(R.layout.choose_sheet);

		this.commitSheetChoiceAfterPreviewDownload = false;
		
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        showUploadOnly = getIntent().getExtras().getBoolean("EXTRA_SHOW_UPLOAD_ONLY", false);

        // The extra slot is the upload row at position 0; in upload-only mode it is the only row.
        categories = new Integer[(showUploadOnly ? 0 : TemplateManager.sheetCategories.size()) + 1];

        adapter = new CategoryAdapter(this, categories);
        setListAdapter(adapter);

        if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
        // Storage permission is asked for up front on API 23+; the answer arrives in
        // onRequestPermissionsResult under request code 2313.
        if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2313);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		// An empty or denied result clears clickInProgress so that the next sheet click is not
		// ignored; a held-back commit is dropped and its choice undone.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if (commitSheetChoiceAfterPreviewDownload) {
				commitSheetChoiceAfterPreviewDownload = false;
				UndoInvalidChoice();
			}
			clickInProgress = false;
		} else if (requestCode == 2313) {
           // After a grant, the templates are reinitialised and DownloadPreviewsTask is started.
           // If onSheetClick had held back a commit, that task's onPostExecute starts
           // CommitChangesTask once the previews are in.
           TemplateManager.reInit();
			// We do the previously missed calls.
			App.startAsyncTask(new DownloadPreviewsTask());
			setSelection(openCategoryIndex);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();

        Log.d("ChooseSheetActivity", "onResume()");

		Bundle extras = getIntent().getExtras();

		// The extras are read only once, so a later resume (for example after coming back from
		// system settings) keeps the user's current choice.
		if (idFromIntent == -1) {
			idFromIntent = extras.getLong("EXTRA_ID", -1);

			sheetType = extras.getInt("EXTRA_SHEET", 0);
			this.previousSheetType = sheetType;
		}

        if (showUploadOnly) {
        	openCategoryIndex = 0;
        } else {
            if (openCategoryIndex == -1) {
                // Opens the first category that contains the current sheet: with sheetType 7
                // listed in sheetCategories[2], openCategoryIndex becomes 3 and its previews are
                // downloaded. If no category matches, nothing is expanded and nothing is
                // downloaded.
                for (int i=1; i<categories.length; i++) {
                    if (TemplateManager.sheetCategories.get(i-1).sheets.contains(sheetType)) {
                        openCategoryIndex = i;
                        setSelection(openCategoryIndex);
                        App.startAsyncTask(new DownloadPreviewsTask());
                        break;
                    }
                }
            }
        }

        // Registered on each resume and unregistered in onPause; the catch there absorbs the error
        // thrown if it was not registered.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mNetworkStateReceiver, filter);
    }
	
	@Override
    public void onPause() {
		super.onPause();
        try {
            unregisterReceiver(mNetworkStateReceiver);
        } catch (RuntimeException ignored) {
		}
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	public void onCopyrightTextViewClick (View v) {
    	// Opens the resource URL as HTML; a missing handler only gets logged.
    	Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(this.getResources().getString(R.string.nosltd_url)), "text/html");
        try {
			startActivity(i);
		} catch (Exception e) {
			Log.d("ChooseSheetActivity", "onCopyrightTextViewClick(): " + e);
		}
    }
	
	public void onSheetClick (View v) {

		Log.d("ChooseSheetActivity", "onSheetClick()");

		if (clickInProgress) {
			return;
		}

		clickInProgress = true;

		// Sheet rows carry a boxed long tag: a sheet id in a category, or a note id in the upload
		// row.
		final long sheetId = (long) v.getTag();
		
		// In the upload row the tag is a note id, and confirming the dialog uploads that note.
		// Cancelling it is the only way to unlock clicks without an upload.
		if (openCategoryIndex == 0) {
			// Upload picture
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	        builder.setTitle(R.string.upload);
	        builder.setMessage(R.string.upload_explanation);
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	App.startAsyncTask(new UploadTask(sheetId));
	            }
	        });
	        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	clickInProgress = false;
	            }
	        });
	        builder.show();
		} else if (sheetId == -1) {
            Log.d("ChooseSheetActivity", "TODO: download more...");
			clickInProgress = false;
        } else {
            // The parent is the open category's sheet list. The row of the previous choice is
            // found there by its tag and unchecked before the new one is checked.
            currentCategoryView = (LinearLayout) v.getParent();
            View curSheetView;
			if (currentCategoryView != null) {
				curSheetView = currentCategoryView.findViewWithTag((long) sheetType);
				if (curSheetView != null) {
					CheckBox curSheetCheckBox = curSheetView.findViewById(R.id.useThisSheet);
					curSheetCheckBox.setChecked(false);
				}
			}
			sheetType = (int) sheetId;
			CheckBox checkBox = v.findViewById(R.id.useThisSheet);
			checkBox.setChecked(true);

			// The result is set before any commit, so it stands even if the activity finishes
			// early. UndoInvalidChoice overwrites it on failure.
			Intent i = new Intent(this, ChooseSheetActivity.class);
			i.putExtra("EXTRA_ID", idFromIntent);
			this.setResult(sheetType, i);

            // Next:
            //  * edit the db entry (change template)
            //  * render the new template as background and store it (needed for text editing)
            //  * render the love note with the new template and the preview image
            // CommitChangesTask does all this and downloads the source template first if needed
            if (idFromIntent >= 0) {

				if (Build.VERSION.SDK_INT >= 23) {
					// The storage permission is only requested when the sheet still has to be downloaded
					if (!TemplateManager.isSheetAvailable(this, sheetType, false) &&
							checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// The click stays locked on purpose. A grant resumes the commit through
						// DownloadPreviewsTask, while a denial undoes the choice and clears the
						// lock.
						this.commitSheetChoiceAfterPreviewDownload = true;
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2313);
						return;
					}
				}

				App.startAsyncTask(new CommitChangesTask());
            } else {
            	finish();
			}
        }
	}

	/**
	 * The button sits inside a sheet row, so its parent is passed on to get the row's tag.
	 */
	public void onUpDownClick (View v) {
		Log.d("ChooseSheetActivity", "onUpDownClick()");
		onSheetClick((View) v.getParent());
	}

	/**
	 * Same delegation as the up/down button: the parent row holds the sheet id tag.
	 */
	public void onCheckboxClick (View v) {
		Log.d("ChooseSheetActivity", "onCheckboxClick()");
		onSheetClick((View) v.getParent());
	}

	public void onCategoryClick (View v) {
		Log.d("ChooseSheetActivity", "onCategoryClick()");
		// getView tags each row with its position, and that tag is read back here. Clicking the
		// open category again collapses it.
		int index = (int) ((LinearLayout) v.getParent()).getTag();

		if (openCategoryIndex == index) {
			openCategoryIndex = -1;
		} else {
			openCategoryIndex = index;

			// The upload row lists local notes, so no previews have to be downloaded for it.
			if (openCategoryIndex > 0) {
				App.startAsyncTask(new DownloadPreviewsTask());
			}

			setSelection(openCategoryIndex);
		}

		// The rows are rebuilt so that only the row at openCategoryIndex shows its sheets.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the action bar's home button is handled here; it closes the activity and leaves
	    // whatever result was last set.
	    if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}

		finish();
		return true;
	}
	
	class CategoryAdapter extends ArrayAdapter<Integer> {

        public CategoryAdapter(Context context, Integer[] rows) {
            super(context, R.layout.category_row, rows);
        }

        @SuppressLint("NewApi")
		public View getView(final int position, View contentView, ViewGroup parent) {

			Log.d("ChooseSheet$CatAdapter", "getView()");

            View rowView = contentView;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.category_row, parent, false);
            }
            
            // Positions past the category list get tag 0, so a header click on them opens the
            // upload row.
            if (position > TemplateManager.sheetCategories.size()) {
            	rowView.setTag(0);
            	return rowView;
            }
            
            rowView.setTag(position);
            
            ImageView imageView = (ImageView) rowView.findViewById(R.id.categoryImage);
            if (position == 0) {
            	imageView.setImageResource(R.drawable.uploadcat);
            } else {
            	// A resourceId of 0 means there is no bundled image, so the category image comes
            	// from getPreviewCore instead.
            	if (TemplateManager.sheetCategories.get(position-1).resourceId != 0) {
            		imageView.setImageResource(TemplateManager.sheetCategories.get(position-1).resourceId);
            	} else {
            		imageView.setImageBitmap(TemplateManager.getPreviewCore(ChooseSheetActivity.this, TemplateManager.sheetCategories.get(position-1).id + 1000));
            	}
            }
            
            TextView textView = (TextView) rowView.findViewById(R.id.categoryName);
            if (position == 0) {
            	textView.setText(R.string.upload);
            } else {
            	textView.setText(TemplateManager.sheetCategories.get(position-1).name);
            }

			LinearLayout catView = (LinearLayout) rowView.findViewById(R.id.categoryHeader);

            LinearLayout sheetList = (LinearLayout) rowView.findViewById(R.id.templateList);
			// Recycled rows may still hold another category's sheet views, so the list is cleared
			// before it is refilled.
			sheetList.removeAllViews();

			if (position == openCategoryIndex) {
				// Only set when empty. onSheetClick later replaces it with the sheet list it was
				// clicked in.
				if (currentCategoryView == null) {
					currentCategoryView = (LinearLayout) rowView;
				}

				if (position == 0) {
					DataAdapter dbAdapter = new DataAdapter();
					dbAdapter.open(true);
					Cursor cursor = dbAdapter.fetchAllLoveNotes();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DataAdapter.LoveNoteInfo note = DataAdapter.createLoveNoteInfoFromCursor(cursor);
						// Only notes with a sheet, a photo or a drawing and no message group can
						// be uploaded. Their checkbox is disabled because there is no choice to
						// mark.
						if (note != null && (note.getSheetType() != -1 || note.hasPhoto() || note.hasDrawing()) && note.getMsgGroup() == null) {
							View sheetRow = inflater.inflate(R.layout.sheet_row, sheetList, false);
							sheetRow.setTag(note.getId());

							CheckBox checkBox = (CheckBox) sheetRow.findViewById(R.id.useThisSheet);
							checkBox.setEnabled(false);
							ImageView sheetView = (ImageView) sheetRow.findViewById(R.id.sheetImage);

							FileInputStream inStream = null;
							String previewFileName = DataAdapter.getPreviewFileName(note.getId());
							try {
								// addView comes after the decode, so a note whose preview file
								// fails to open is logged and left out of the list.
								inStream = dbAdapter.openFileInput(previewFileName);
								Bitmap sheetBitmap = BitmapFactory.decodeStream(inStream);
								sheetView.setImageBitmap(sheetBitmap);

								sheetList.addView(sheetRow);
							} catch (Throwable t) {
								Log.d("ChooseSheet$CatAdapter", "getView(): " + t);
							} finally {
								if (inStream != null) {
									try {
										inStream.close();
									} catch (IOException e) {
									}
								}
							}

							ImageView upDown = (ImageView) sheetRow.findViewById(R.id.upDownButton);
							upDown.setImageResource(R.drawable.upload);
							upDown.setVisibility(View.VISIBLE);
						}

						cursor.moveToNext();
					}
					cursor.close();
					dbAdapter.close();
				} else {
					List<Integer> sheetChoices = TemplateManager.sheetCategories.get(position - 1).sheets;
					int count = sheetChoices.size();
					for (int i = 0; i < count; i++) {
						int sheetId = sheetChoices.get(i);

						View sheetRow = inflater.inflate(R.layout.sheet_row, sheetList, false);
						sheetRow.setTag((long) sheetId);

						ImageView sheetView = (ImageView) sheetRow.findViewById(R.id.sheetImage);
						CheckBox checkBox = (CheckBox) sheetRow.findViewById(R.id.useThisSheet);
						ImageView premiumView = (ImageView) sheetRow.findViewById(R.id.premiumImage);
						ImageView upDownView = (ImageView) sheetRow.findViewById(R.id.upDownButton);

						// A sheet available locally gets the unlocked premium marker if its
						// template name starts with + or !.
						if (TemplateManager.isSheetAvailable(ChooseSheetActivity.this, sheetId, false)) {
							for (int j = 0; j < TemplateManager.sheetTemplates.size(); j++) {
								if (TemplateManager.sheetTemplates.get(j).id == sheetId) {
									if (TemplateManager.sheetTemplates.get(j).name.startsWith("+") || TemplateManager.sheetTemplates.get(j).name.startsWith("!")) {
										premiumView.setVisibility(View.VISIBLE);
										premiumView.setImageResource(R.drawable.premium_unlocked);
									}
									break;
								}
							}
						} else {
							// An unavailable sheet is dimmed to alpha 160, shows the up/down
							// button and cannot be checked; clicks then reach onSheetClick through
							// that button.
							sheetRow.setBackgroundColor(0xFF202020);
							upDownView.setVisibility(View.VISIBLE);
							checkBox.setEnabled(false);
							sheetView.setOnClickListener(null);
							if (Build.VERSION.SDK_INT >= 16) {
								sheetView.setImageAlpha(160);
							} else {
								sheetView.setAlpha(160);
							}
						}

						// Negative ids show a text image instead of a preview and hide the
						// checkbox.
						if (sheetId >= 0) {
							sheetView.setImageBitmap(TemplateManager.getPreviewBitmap(ChooseSheetActivity.this, sheetId));
						} else {
							sheetView.setImageResource(R.drawable.text);
							checkBox.setVisibility(View.INVISIBLE);
						}
						checkBox.setChecked(sheetId == sheetType);

						if (premiumView.getVisibility() == View.INVISIBLE || upDownView.getVisibility() == View.INVISIBLE) {
							sheetList.addView(sheetRow);
						}
					}
				}

				catView.setBackgroundResource(R.drawable.backcolorsel);

			} else {
                catView.setBackgroundResource(R.drawable.backcolor);
            }

            return rowView;
        }
    }

	private class DownloadPreviewsTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog progressDialog;
		String errorMessage;

		@Override
		protected void onPreExecute() {
			Log.d("DownloadPreviewsTask", "onPreExecute()");

			errorMessage = null;
			progressDialog = ProgressDialog.show(ChooseSheetActivity.this, null, ChooseSheetActivity.this.getResources().getString(R.string.update), true);
		}

		@Override
		protected Boolean doInBackground(Void... input) {

			Log.d("DownloadPreviewsTask", "doInBackground()");

			// Nothing is downloaded when no category or the upload row is open. onPostExecute
			// still runs, so a held-back commit still starts.
			if (openCategoryIndex <= 0 || openCategoryIndex > TemplateManager.sheetCategories.size()) {
				return null;
			}
			final List<Integer> sheetChoices = TemplateManager.sheetCategories.get(openCategoryIndex-1).sheets;
			int count = TemplateManager.sheetTemplates.size();
			for (int i=0; i<count; i++) {
				TemplateManager.Template template = TemplateManager.sheetTemplates.get(i);
				// Only templates of the open category without a bundled resource need a downloaded
				// preview.
				if (sheetChoices.contains(template.id) && template.resourceId == 0) {
					String errMsg = TemplateManager.downloadPreview(template.url,  template.id);
					// Messages containing IOException are skipped so the remaining previews still
					// load; any other error stops the loop and is reported.
					if (errMsg != null && !errMsg.contains("IOException")) {
						errorMessage = errMsg;
						return null;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean nothing) {
			Log.d("DownloadPreviewsTask", "onPostExecute()");
			// Failures while dismissing, such as a detached window, are swallowed so the error
			// handling below still runs.
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {}

			if (errorMessage != null) {
				Toast.makeText(ChooseSheetActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				// A download error drops a held-back commit, reverts the checked sheet and unlocks
				// clicks.
				if (commitSheetChoiceAfterPreviewDownload) {
					commitSheetChoiceAfterPreviewDownload = false;
					UndoInvalidChoice();
					clickInProgress = false;
				}
				// Without a connected active network, the user is offered system settings instead
				// of a retry toast.
				boolean offline = false;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo net = cm.getActiveNetworkInfo();
					if ((net == null || !net.isConnected())) {
						offline = true;
					}
				}
				if (offline) {
					showNoConnectionDialog();
				} else {
					Toast.makeText(ChooseSheetActivity.this, ChooseSheetActivity.this.getResources().getString(android.R.string.dialog_alert_title) + ": " + ChooseSheetActivity.this.getResources().getString(R.string.network_problem_retry), Toast.LENGTH_LONG).show();
				}
			} else if (commitSheetChoiceAfterPreviewDownload) {
				commitSheetChoiceAfterPreviewDownload = false;
				App.startAsyncTask(new CommitChangesTask());
			}

			// The rows are rebuilt so the newly stored previews appear.
			adapter.notifyDataSetChanged();
		}
	}

	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog progressDialog;
		private String errorMessage;
		private boolean downloading = false;

		@Override
		protected void onPreExecute() {
			Log.d("ChooseSheet$CommitTask", "onPreExecute()");

			ChooseSheetActivity.networkError = false;

			// Decided on the UI thread before the work starts; it also picks between the update
			// and saving messages of the dialog.
			downloading = !TemplateManager.isSheetAvailable(ChooseSheetActivity.this, sheetType, false);
			progressDialog = ProgressDialog.show(ChooseSheetActivity.this,
					null,
					ChooseSheetActivity.this.getResources().getString(downloading ? R.string.update : R.string.saving),
					true);
			errorMessage = null;
		}

		@Override
		protected Boolean doInBackground(Void... input) {

			Log.d("ChooseSheet$CommitTask", "doInBackground()");

			// A download failure ends the task with false, which makes onPostExecute undo the
			// choice and report the network problem.
			if (downloading) {
				errorMessage = TemplateManager.downloadTemplate(sheetType);
				networkError |= errorMessage != null;
				downloading = false;
				if (networkError) {
					return false;
				}

				// The dialog may only be changed on the UI thread, hence the posted runnable.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							progressDialog.setTitle(R.string.saving);
						} catch (Exception e) {
						}
					}
				});
			}

			DataAdapter dbAdapter = new DataAdapter();
			dbAdapter.open(false);

			// A missing note fails the task before anything has been written.
			DataAdapter.LoveNoteInfo noteInfo = dbAdapter.fetchLoveNote(idFromIntent);
			if (null == noteInfo) {
				errorMessage = "Unable to get the note of which the template shall be changed";
				dbAdapter.close();
				return false;
			}

			// The note takes the new sheet and its hue, loses any solid colour, and gets the
			// current time as its creation time.
			noteInfo.setSheetType(sheetType);
			noteInfo.setHueValue(TemplateManager.getHueValue(sheetType));
			noteInfo.setSolidColor(false);

			noteInfo.setCreationTime(System.currentTimeMillis());

			if (!dbAdapter.updateLoveNote(noteInfo)) {
				errorMessage = "Unable to update notes database";
				dbAdapter.close();
				return false;
			}

			dbAdapter.updateLoveNote(noteInfo);

			dbAdapter.close();

			// Save new sheet as backing template (in case of later text editing)
			Bitmap nativeSheet = TemplateManager.getSheetBitmap(ChooseSheetActivity.this, sheetType);

			// Failures from here on set errorMessage but still return true, so the new sheet
			// already saved in the database is not reverted.
			if (nativeSheet == null) {
				errorMessage = "Unable to load a template that is supposed to be available locally";
				return false;
			}

			// The new template is combined with its mask for this note; the result is copied into
			// a mutable ARGB_8888 bitmap of the same size so a drawing can be painted on top.
			Bitmap backgroundSheet = DrawingHelpers.getSheetBitmap(dbAdapter, nativeSheet, TemplateManager.getMaskBitmap(ChooseSheetActivity.this, sheetType), noteInfo);
			try {
				Bitmap outputBitmap = Bitmap.createBitmap(backgroundSheet.getWidth(), backgroundSheet.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(outputBitmap);
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(backgroundSheet, new Matrix(), paint);

				if (noteInfo.hasDrawing()) {
					try {
						// The stored drawing paths are replayed onto the sheet, using the note's
						// age in days.
						DrawingHelpers.drawPaths(canvas, dbAdapter.getPathsFromDrawingFile(idFromIntent), noteInfo.getAgeInDays(), true);
					} catch (Exception e) {
						Log.d("ChooseSheet$CommitTask", "paint drawing on sheet:" + e);
						errorMessage = "Applying drawing to newly chosen template failed: " + e;
					}
				}

				FileOutputStream fos = null;
				try {
					// Saved as PNG, where the quality value is ignored because PNG is lossless.
					// Text editing later uses this file as its background.
					fos = dbAdapter.openSheetFileOutput(idFromIntent);
					outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} catch (Exception e) {
					Log.d("ChooseSheet$CommitTask", "doInBackground(): " + e);
					errorMessage = "Saving sheet+drawing (background for text editing) failed: " + e;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {}
					}
				}
			} catch (OutOfMemoryError e) {
				errorMessage = "Create background image failed: " + e;
			}
			// The choice also becomes the default sheet for later notes; apply writes it
			// asynchronously.
			PreferenceManager.getDefaultSharedPreferences(ChooseSheetActivity.this)
					.edit()
					.putInt("defaultSheetType", sheetType)
					.apply();

			// Render the final note and its preview with the new sheet
			if (DrawingHelpers.renderAndSaveNoteAndPreview(ChooseSheetActivity.this, dbAdapter, noteInfo) == null) {
				errorMessage = "Creating final note with newly chosen template failed";
			}

			// UpdateService is asked to refresh with ACTION_UPDATE after the note has been
			// re-rendered.
			Intent intent = new Intent("ACTION_UPDATE", null, ChooseSheetActivity.this, UpdateService.class);
            startService(intent);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean noError) {
			Log.d("ChooseSheet$CommitTask", "onPostExecute()");

			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {}

			// False only comes from a failed download or a note that could not be read or updated.
			// In those cases both the UI and the activity result are rolled back.
			if (!noError) {
				UndoInvalidChoice();
			}

			if (networkError) {
				boolean offline = false;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo net = cm.getActiveNetworkInfo();
					if (net != null && net.isConnected()) {
						offline = false;
					} else {
						offline = true;
					}
				}
				if (offline) {
					showNoConnectionDialog();
				} else {
					Toast.makeText(ChooseSheetActivity.this, ChooseSheetActivity.this.getResources().getString(android.R.string.dialog_alert_title) + ": " + ChooseSheetActivity.this.getResources().getString(R.string.network_problem_retry), Toast.LENGTH_LONG).show();
				}
			}
			// On any error the activity stays open with clicks unlocked; otherwise it finishes
			// with the result set in onSheetClick.
			if (errorMessage != null) {
				Toast.makeText(ChooseSheetActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				clickInProgress = false;
			} else {
				finish();
			}
		}
	}

	/**
	 * Unchecks the failed sheet, restores and checks previousSheetType, and sets it as the result
	 * code with no data. With a previous sheet 3 and a failed choice 9, row 9 is unchecked, row 3
	 * is checked, and the result code becomes 3.
	 */
	void UndoInvalidChoice() {
		if (currentCategoryView != null) {
			View curSheetView = currentCategoryView.findViewWithTag((long) sheetType);
			if (curSheetView != null) {
				CheckBox curSheetCheckBox = curSheetView.findViewById(R.id.useThisSheet);
				curSheetCheckBox.setChecked(false);
			}
		}

		sheetType = previousSheetType;

		if (currentCategoryView != null) {
			View curSheetView = currentCategoryView.findViewWithTag((long) sheetType);
			if (curSheetView != null) {
				CheckBox curSheetCheckBox = curSheetView.findViewById(R.id.useThisSheet);
				curSheetCheckBox.setChecked(true);
			}
		}

		ChooseSheetActivity.this.setResult(sheetType, null);
	}
	
	private class UploadTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog progressDialog;
		/**
		 * The note id taken from the clicked upload row's tag.
		 */
		long id;
		
		private UploadTask(long id) {
			this.id = id;
		}
		
		@Override
		protected void onPreExecute() {
			Log.d("UploadTask", "onPreExecute()");

			progressDialog = ProgressDialog.show(ChooseSheetActivity.this, null, ChooseSheetActivity.this.getResources().getString(R.string.upload), true);
		}

		@Override
		@SuppressLint("TrulyRandom")
		protected Boolean doInBackground(Void... input) {
			Log.d("UploadTask", "doInBackground()");
			FileInputStream sheetStream = null;
			try {
				DataAdapter dbAdapter = new DataAdapter();
				dbAdapter.open(true);
				// The note is read only for its sheet type, which goes into the request query.
				DataAdapter.LoveNoteInfo noteInfo = dbAdapter.fetchLoveNote(id);
				dbAdapter.close();

				URL url = new URL("https://www.upload-host.example/templates/index.php?option=com_app&request=upload&sheet=" + noteInfo.getSheetType());
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				byte[] userPass = "USERNAME:PASSWORD".getBytes();
				// Base64.DEFAULT ends the encoding with a line break, which trim removes so the
				// header value stays on one line.
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userPass, Base64.DEFAULT).trim());
				con.setAllowUserInteraction(false);
				con.setInstanceFollowRedirects(true);
				
				// The note's result file is streamed as the POST body in 8192-byte chunks.
				sheetStream = dbAdapter.openResultFileInput(id);
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestMethod("POST");
				OutputStream os = con.getOutputStream();
				byte[] bytes = new byte[8192];
				int bytesRead;
				while ((bytesRead = sheetStream.read(bytes)) > -1) {
					os.write(bytes, 0, bytesRead);
				}
				os.flush();
				os.close();
				
				// Reading the response waits for the server's reply, which is then logged. Any
				// exception along the way makes the task return false.
				InputStreamReader isr = new InputStreamReader(con.getInputStream());
				BufferedReader br = new BufferedReader(isr, 8192);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
				Log.d("UploadTask", sb.toString());
				
				isr.close();
				br.close();
			} catch (Exception e) {
				Log.d("UploadTask", "UploadTask.doInBackground: " + e);
				return false;
			} finally {
				if (sheetStream != null) {
					try {
						sheetStream.close();
					} catch (IOException e) {
					}
				}
			}
			
			// Returns true once the upload went through; onPostExecute shows the ok toast only then.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean nothing) {
			Log.d("UploadTask", "onPostExecute()");
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
			}
			if (Boolean.TRUE.equals(nothing)) {
				Toast.makeText(ChooseSheetActivity.this, android.R.string.ok, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ChooseSheetActivity.this, ChooseSheetActivity.this.getResources().getString(android.R.string.dialog_alert_title) + ": " + ChooseSheetActivity.this.getResources().getString(R.string.network_problem_retry), Toast.LENGTH_LONG).show();
			}
			// Runs on success and on failure, so the upload row accepts clicks again either way.
			clickInProgress = false;
		}
	}

	@Override
    protected void onStart() {
        super.onStart();
        
    	// Records this activity's local class name as the current one with App.
    	App.setCurrentActivity(this.getLocalClassName());
    }
    
    /**
     * Listens for connectivity and Bluetooth state changes and refreshes the categories whenever
     * the active network is connected.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver(){
        @SuppressLint("NewApi")
        public void onReceive(Context context, Intent intent) {

        	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
            	NetworkInfo net = cm.getActiveNetworkInfo();
                if (net != null && net.isConnected()) {
                	TemplateManager.actualizeCategories(context);
                }
            }
        }
    };

	public void showNoConnectionDialog() {
		if (alreadyAskedForNetworkSettings) {
			return;
		}

		// Writes an entry to the network error log before the dialog is shown.
		XMPPTransfer.writeNetworkErrToLogFile("ChooseSheetActivity showNoConnectionDialog: no_network: ");
		DialogInterface.OnClickListener netPosClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				} catch (Exception e) {
					Log.d("ChooseSheetActivity", "showNoConnectionDialog.onClick(PositiveButton): " + e);
				}
			}
		};
		DialogInterface.OnClickListener netNegClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Empty
			}
		};
		DialogInterface.OnCancelListener netCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Empty
			}
		};
		// The positive button opens system settings. The negative button and cancelling only close
		// the dialog, so the user can still retry from the list.
		AlertDialog.Builder ad = new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.no_network);
		ad.setPositiveButton(R.string.settings, netPosClickListener);
		ad.setNegativeButton(android.R.string.no, netNegClickListener);
		ad.setOnCancelListener(netCancelListener);
		ad.show();
	}
}
