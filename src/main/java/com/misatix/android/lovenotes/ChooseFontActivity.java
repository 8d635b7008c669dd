/*
 * Lets the user pick a font face, size and alignment for notes, and shows a live preview in the
 * example text. Faces are the built-in DrawingHelpers fonts plus one last spinner entry for a
 * custom TTF file, picked through an external file manager and resolved to a path in
 * onActivityResult. The state lives in fontType, fontSize, fontAlign and customFontPath. It is
 * restored from the saved state or the launching intent, and saved across recreation. Saving, the
 * Up button and Back all store the face in default preferences and return all four values to the
 * caller as result extras.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class ChooseFontActivity extends Activity
{
    /**
     * Sizes offered in the size spinner; each is shown as its decimal string and parsed back when
     * selected.
     */
    public static final int fontSizes[] = new int[]{10, 12, 15, 18, 20, 24, 30, 36, 42, 48, 54, 60, 72, 84, 96, 108};
    /**
     * Index into DrawingHelpers.fontName; 0 is the system default, and an index equal to the array
     * length means the custom file at customFontPath.
     */
    private int fontType;
    private int fontSize;
    private int fontAlign;
    private String customFontPath;
    private Spinner faceSpinner;
    /**
     * Stays false until onCreate has set the initial face selection, so that selection is not
     * handled as a user choice.
     */
    private boolean manualChange = false;

    public ChooseFontActivity()
    {
        fontAlign = Gravity.CENTER_HORIZONTAL;
        customFontPath = null;
    }

    final void updateExampleText()
    {
        TextView exampleText = (TextView) findViewById(R.id.example);
        // The index just past the built-in fonts means the custom file. If the file cannot be
        // loaded, the choice falls back to index 0 with a toast. font stays null, so the preview
        // uses the default typeface.
        if (fontType == DrawingHelpers.typeFace.length)
        {
            if (customFontPath != null)
            {
                Typeface font = null;
                try
                {
                    font = Typeface.createFromFile(customFontPath);
                }
                catch (Exception e)
                {
                    customFontPath = null;
                    fontType = 0;
                    Toast.makeText(this, "The chosen file is not a valid font. Using system default instead.", Toast.LENGTH_SHORT).show();
                    UpdateFontsList();
                }
                exampleText.setTypeface(font);
            }
        }
        else if (fontType > 0)
        {
            // Index 0 uses a null typeface, which is the system default; other built-in indexes
            // load an asset path from DrawingHelpers.typeFace.
            Typeface font = Typeface.createFromAsset(getAssets(), DrawingHelpers.typeFace[fontType]);
            exampleText.setTypeface(font);
        }
        else
        {
            exampleText.setTypeface(null);
        }
        exampleText.setTextSize(fontSize);
        // The custom entry shows only the file name. For example, "/sdcard/fonts/My.ttf" shows
        // "My.ttf". If no file is chosen yet, it shows a prompt string.
        if (fontType == DrawingHelpers.fontName.length)
        {
            if (customFontPath != null)
                exampleText.setText(customFontPath.substring(customFontPath.lastIndexOf("/") + 1));
            else
                exampleText.setText(App.getContext().getResources().getString(R.string.noTTFchosen));
        }
        else
        {
            exampleText.setText(DrawingHelpers.fontName[fontType]);
        }
        exampleText.setGravity(fontAlign);
    }

    /**
     * Rebuilds the face spinner: all built-in names, then one last entry with the custom file name
     * or a "choose your own" prompt. The last entry's index therefore equals fontName.length. The
     * current fontType is selected again afterwards.
     */
    final void UpdateFontsList() {
        List<String> font_faces = new ArrayList<>();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, font_faces);
        for (int i = 0; i < DrawingHelpers.fontName.length; i++)
        {
            dataAdapter.add(DrawingHelpers.fontName[i]);
        }
        if (customFontPath != null)
            dataAdapter.add(customFontPath.substring(customFontPath.lastIndexOf("/") + 1));
        else
            dataAdapter.add(App.getContext().getResources().getString(R.string.chooseYourOwn));
        faceSpinner.setAdapter(dataAdapter);
        faceSpinner.setSelection(fontType);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("ChooseFontActivity", "onCreate()");

        setContentView(R.layout.choose_font);

        // Saved state takes precedence over the launching intent. From the intent, the defaults
        // are face 0, size 30 and centered.
        Bundle extras = null;
        if (savedInstanceState != null)
        {
            fontType = savedInstanceState.getInt("FontType");
            fontSize = savedInstanceState.getInt("FontSize");
            fontAlign = savedInstanceState.getInt("FontAlign");
            customFontPath = savedInstanceState.getString("FontPath");
        }
        else
        {
            extras = getIntent().getExtras();
            fontType = extras.getInt("EXTRA_FONT", 0);
            fontSize = extras.getInt("EXTRA_SIZE", 30);
            fontAlign = extras.getInt("EXTRA_ALIGN", Gravity.CENTER_HORIZONTAL);
            customFontPath = extras.getString("EXTRA_FONTPATH");
        }

        // Any alignment other than center or right shows the left toggle as checked.
        switch (fontAlign)
        {
            case Gravity.CENTER_HORIZONTAL:
                ((ToggleButton) findViewById(R.id.alignCenter)).setChecked(true);
                break;
            case Gravity.RIGHT:
                ((ToggleButton) findViewById(R.id.alignRight)).setChecked(true);
                break;
            default:
                ((ToggleButton) findViewById(R.id.alignLeft)).setChecked(true);
                break;
        }

        faceSpinner = (Spinner) findViewById(R.id.fontface);
        UpdateFontsList();
        faceSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("ChooseFontActivity", "onFaceItemSelected()");
                // Ignores reselection of the current face and any event before setup finishes.
                // Picking the last entry opens the file chooser, and fontType is set first so the
                // result handler keeps it.
                if (fontType == position || !manualChange)
                    return;
                fontType = position;
                if (position == DrawingHelpers.fontName.length)
                {
                    showFileChooser();
                }
                else
                {
                    // Leaving the custom entry drops the path, and the rebuild turns the last
                    // entry back into the prompt.
                    if (customFontPath != null)
                    {
                        customFontPath = null;
                        UpdateFontsList();
                    }
                    updateExampleText();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        faceSpinner.setSelection(fontType);
        manualChange = true;

        Spinner fontsizeSpinner = (Spinner) findViewById(R.id.fontsize);
        List<String> font_sizes = new ArrayList<>();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, font_sizes);
        for (int anInt : fontSizes)
        {
            dataAdapter.add("" + anInt);
        }
        fontsizeSpinner.setAdapter(dataAdapter);
        fontsizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("ChooseFontActivity", "onSizeItemSelected()");
                fontSize = Integer.parseInt(parent.getItemAtPosition(position).toString());
                updateExampleText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // Selects the entry whose text matches fontSize, so the size must be one of fontSizes to
        // be found.
        fontsizeSpinner.setSelection(dataAdapter.getPosition("" + fontSize));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        App.setCurrentActivity(this.getLocalClassName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Log.d("ChooseFontActivity", "onSaveInstanceState()");

        try
        {
            // Keys match those read back in onCreate.
            outState.putInt("FontType", fontType);
            outState.putInt("FontSize", fontSize);
            outState.putInt("FontAlign", fontAlign);
            outState.putString("FontPath", customFontPath);
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds two pickers, a vendor file manager's pick action and the platform's openable-content
     * picker for TTF files. On API 14 and above, it offers both in a chooser when both resolve, or
     * uses whichever one resolves. Below API 14, only the platform picker is tried. If nothing
     * resolves or starting fails, it shows a toast and resets to the default face.
     */
    private void showFileChooser() {
        Intent target1;
        Intent target2;

        //try first the Samsung own file manager
        target1 = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        target1.addCategory(Intent.CATEGORY_DEFAULT);
        target1.putExtra("CONTENT_TYPE", "application/*");

        //alternatively use default file manager
        target2 = new Intent(Intent.ACTION_GET_CONTENT);
        target2.addCategory(Intent.CATEGORY_OPENABLE);
        target2.setType("application/x-font-ttf");

        Intent intent;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            if ( getPackageManager().resolveActivity(target1, 0) != null ) {
                if ( getPackageManager().resolveActivity(target2, 0) != null ) { // offer both
                    intent = Intent.createChooser(target1, App.getContext().getResources().getString(R.string.selectCustomTTFfont));
                    Intent target3 = target2;
                    Intent[] intentArray = {target3};
                    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                } else { // only Samsung App
                    intent = target1;
                }
            } else if ( getPackageManager().resolveActivity(target2, 0) != null ) { // only system default
                intent = Intent.createChooser(target2, App.getContext().getResources().getString(R.string.selectCustomTTFfont));
            } else { // nothing found
                intent = null;
            }
        } else {
            if ( getPackageManager().resolveActivity(target2, 0) != null ) { // only system default
                intent = Intent.createChooser(target2, App.getContext().getResources().getString(R.string.selectCustomTTFfont));
            } else { // nothing found
                intent = null;
            }
        }
        if ( intent != null ) {
            try
            {
                // Request code 1929 is matched in onActivityResult.
                startActivityForResult(intent, 1929);
                return;
            }
            catch (android.content.ActivityNotFoundException ex)
            {
            }
        }
        Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        customFontPath = null;
        fontType = 0;
        UpdateFontsList();
        updateExampleText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("ChooseFontActivity", "onActivityResult(): " + requestCode);

        switch (requestCode)
        {
            case 1929:
                if (resultCode == RESULT_OK)
                {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    Log.d("ChooseFontActivity", "File Uri: " + uri.toString());
                    // Get the path
                    String path = null;

                    // Content URIs are turned into a file path through the MediaStore DATA column.
                    // File URIs give their path directly. Any other scheme leaves path null.
                    if (uri.getScheme().equalsIgnoreCase("content"))
                    {
                        String[] column = { MediaStore.MediaColumns.DATA };

                        Cursor cursor = null;
                        try
                        {
                            cursor = getContentResolver().query(uri, column, null, null, null);

                            if (cursor != null)
                            {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                                if (cursor.moveToFirst())
                                {
                                    path = cursor.getString(columnIndex);
                                }
                                // Closed here on success. The catch closes it only if the query or
                                // read threw first.
                                cursor.close();
                            }
                        } catch (Exception e) {
                            Log.d("ChooseFontActivity", "Font path query failed: " + e);
                            if (cursor != null && !cursor.isClosed())
                                cursor.close();
                        }
                    }
                    else if (uri.getScheme().equalsIgnoreCase("file"))
                    {
                        path = uri.getPath();
                    }


                    // On success, fontType stays at the custom index set before the chooser
                    // opened. A missing path or a cancelled pick falls back to face 0 with a
                    // toast.
                    if (path != null)
                    {
                        Log.d("ChooseFontActivity", "Font Path: " + path);
                        customFontPath = path;
                        UpdateFontsList();
                        updateExampleText();
                    }
                    else
                    {
                        customFontPath = null;
                        fontType = 0;
                        Toast.makeText(this, "No font path returned. Using system default instead.", Toast.LENGTH_SHORT).show();
                        UpdateFontsList();
                        updateExampleText();
                    }
                }
                else
                {
                    customFontPath = null;
                    fontType = 0;
                    Toast.makeText(this, "No font choosen. Using system default instead.", Toast.LENGTH_SHORT).show();
                    UpdateFontsList();
                    updateExampleText();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The Up button saves and returns the choice, like the Save button.
        if (id == android.R.id.home)
        {
            onSaveButtonClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onAlignLeftClick(View v)
    {
        Log.d("ChooseFontActivity", "onAlignLeftClick()");
        fontAlign = Gravity.LEFT;
        ToggleButton alignLeft = (ToggleButton) findViewById(R.id.alignLeft);
        ToggleButton alignCenter = (ToggleButton) findViewById(R.id.alignCenter);
        ToggleButton alignRight = (ToggleButton) findViewById(R.id.alignRight);

        alignLeft.setChecked(true);
        alignCenter.setChecked(false);
        alignRight.setChecked(false);
        updateExampleText();
    }

    public void onAlignCenterClick(View v)
    {
        Log.d("ChooseFontActivity", "onAlignCenterClick()");
        fontAlign = Gravity.CENTER_HORIZONTAL;
        ToggleButton alignLeft = (ToggleButton) findViewById(R.id.alignLeft);
        ToggleButton alignCenter = (ToggleButton) findViewById(R.id.alignCenter);
        ToggleButton alignRight = (ToggleButton) findViewById(R.id.alignRight);

        alignLeft.setChecked(false);
        alignCenter.setChecked(true);
        alignRight.setChecked(false);
        updateExampleText();
    }

    public void onAlignRightClick(View v)
    {
        Log.d("ChooseFontActivity", "onAlignRightClick()");
        fontAlign = Gravity.RIGHT;
        ToggleButton alignLeft = (ToggleButton) findViewById(R.id.alignLeft);
        ToggleButton alignCenter = (ToggleButton) findViewById(R.id.alignCenter);
        ToggleButton alignRight = (ToggleButton) findViewById(R.id.alignRight);

        alignLeft.setChecked(false);
        alignCenter.setChecked(false);
        alignRight.setChecked(true);
        updateExampleText();
    }

    /**
     * Always stores the face index as the default. It stores the path only when a custom file is
     * set, so an earlier stored path is kept otherwise. The result intent only carries the four
     * values back to the caller.
     */
    public void onSaveButtonClick(View v)
    {
        Log.d("ChooseFontActivity", "onSaveButtonClick()");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        pref.edit().putInt("defaultFontType", fontType).apply();
        if (customFontPath != null)
            pref.edit().putString("defaultFontPath", customFontPath).apply();

        Intent extras = new Intent(this, ChooseFontActivity.class);
        extras.putExtra("EXTRA_FONT", fontType);
        extras.putExtra("EXTRA_SIZE", fontSize);
        extras.putExtra("EXTRA_ALIGN", fontAlign);
        extras.putExtra("EXTRA_FONTPATH", customFontPath);
        setResult(RESULT_OK, extras);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("ChooseFontActivity", "onKeyDown()");
        // Back also saves and returns the current choice before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onSaveButtonClick(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
