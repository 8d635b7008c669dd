/*
 * Shows a preference dialog where the user confirms or enters their own phone number: either a
 * real number with a country prefix picked from a flag spinner, or a self-generated number marked
 * by a leading "555". The constructor and onBindDialogView each call getMyPhonenumber, which
 * builds a proposal from a pending default, the stored number, the SIM line number, the Me
 * profile, or random digits. showDialog lets super.showDialog bind the view through
 * onBindDialogView, then fills the widgets from that proposal or from values that
 * onRestoreInstanceState brought back. On OK, onDialogClosed normalizes the entry, sets analytics
 * flags and starts verification, asking for confirmation when neither the SIM number nor the Me
 * profile number ends with the entered digits.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;

@SuppressLint("NewApi")
public class XMPPEnterPhonenumberPref extends DialogPreference {
	/**
	 * Cast from the constructor's context, so this preference must be inflated with an Activity
	 * context or the cast throws.
	 */
	private Activity mContext;
	/**
	 * Read once in the constructor and reused for the prompt text and for every verification call.
	 */
	private boolean mSimAbsent;

	/**
	 * Prefix read from the proposed number; when it is empty, showDialog or the real-number radio
	 * fills it from the device locale.
	 */
	private String   mCountryPrefix = "";
	/**
	 * Full normalized proposal from getMyPhonenumber, recomputed on each bind.
	 */
	private String   mPhonenumber = "";
	/**
	 * The proposal with its country prefix and all leading zeros removed; this is what pre-fills
	 * the number field.
	 */
	private String   mPhonenumberWithoutPrefix = "";
	/**
	 * Restored from saved state; non-empty only if the user had changed the field away from its
	 * default before the state was saved.
	 */
	private String   mEnteredPhonenumber = "";
	private String   mEnteredPrefix = "";
	private boolean  mChangeCBChecked = false;
	private boolean  mSelfGeneratedPhonenumber = false;
	private Spinner  mEnterPrefixSpinner;
	private EditText mEnterPhonenumberEditText;
	private RadioButton mUseRealPhonenumberRadioButton;
	private RadioButton mCreateSelfGenNumberRadioButton;
	/**
	 * Text the field was pre-filled with; onSaveInstanceState compares against it so that only
	 * user edits are saved.
	 */
	private String   mEnterPhonenumberEditTextDefault;
	private String   mEnterPrefixEditTextDefault;
	private CheckBox mChangePhonenumberCheckbox;
	private Button   mOK = null;
	/**
	 * Set when a number is already stored; the dialog then opens locked until the change checkbox
	 * is ticked, and OK stays disabled while it is unticked.
	 */
	boolean mInitialChangePhonenumber = false;
	boolean mGotNumberFromSIM = false;
	/**
	 * Last button reported to onClick; onDialogClosed reads it to spot the negative button and
	 * then resets it to 0.
	 */
	private int mButtonPress = 0;
	/**
	 * A field rather than a local so the confirmation dialog's listeners can read it after
	 * onDialogClosed returns; it keeps the value computed on the last OK.
	 */
	private String newPhonenumber = "";
	
	public XMPPEnterPhonenumberPref(Context context, AttributeSet attrs) {
	    super(context, attrs);
		mContext = (Activity) context;
		// The SIM state is also copied into the analytics object at construction time.
		mSimAbsent = XMPPPhonenumber.IsSimAbsent();
		App.owAnalytics.hasSIM = !mSimAbsent;
		setDialogTitle(R.string.enterPhonenumber);
		setDialogIcon(null);
		setDialogLayoutResource(R.layout.enter_phonenumber_pref);
		// Calling getMyPhonenumber here also consumes any pending default number, which it clears
		// once read.
		mPhonenumber = getMyPhonenumber();
	}
	    
	/**
	 * Picks the first non-empty source in this order: pending default, stored number, SIM line
	 * number, Me profile number, and finally random digits. It also sets mCountryPrefix,
	 * mPhonenumberWithoutPrefix and mSelfGeneratedPhonenumber as side effects.
	 */
	private String getMyPhonenumber() {
		// The pending default is one-shot: clearing it after reading means a later call falls
		// through to the stored number.
		String phonenumber = App.XMPPGlobals.getDefaultPhonenumber2();
		if (!phonenumber.equals("")) {
			App.XMPPGlobals.setDefaultPhonenumber2("");
		}
		else {
			phonenumber = "";
		}
		// Finding a stored number here is what puts the dialog into locked, change-checkbox mode.
		if (phonenumber.equals("")) {
			phonenumber = XMPPPhonenumber.ReadPhonenumber();
			if (!phonenumber.equals(""))
				mInitialChangePhonenumber = true;
		}
	    String simPhonenumber = App.XMPPGlobals.getLine1Number();
	    if (phonenumber.equals(""))
	    	phonenumber = simPhonenumber;
	    // The Me profile number is saved normalized whenever it exists, even when an earlier
	    // source wins, so the radio handler and onDialogClosed can compare against it.
	    String mePhonenumber = XMPPPhonenumber.ReadPhonenumberFromMeProfile();
	    if ((mePhonenumber != null) && (mePhonenumber.length() > 0)) {
	    	App.owAnalytics.gotNumberFromMeProfile = true;
	   	    App.XMPPGlobals.setMeProfileNumber(XMPPTransfer.NormalizePhonenumber(mePhonenumber));
	    }
	    if (phonenumber.equals(""))
	    	phonenumber = mePhonenumber;
	    phonenumber = XMPPTransfer.NormalizePhonenumber(phonenumber);
	    // With no source available, a self-generated number is made: "555" plus nine random
	    // digits, for example "555" + "123456789" gives "555123456789", twelve digits long.
	    if (phonenumber.isEmpty())
	    {
	    	Random rnd = new Random();
	    	StringBuilder randomPhonenumber = new StringBuilder();
	    	for (int index = 0; index < 9; index++) {
	    		randomPhonenumber.append(rnd.nextInt(10));
	    	}
	    	phonenumber = "555" + randomPhonenumber.toString();
	    }
	    mCountryPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
	    App.owAnalytics.proposedPrefix = mCountryPrefix;
	    if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, mCountryPrefix))
	    	mPhonenumberWithoutPrefix = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, mCountryPrefix);
	    else
	    	mPhonenumberWithoutPrefix = phonenumber;
	    // Leading zeros are dropped so that a trunk zero is not shown, for example "01701234567"
	    // becomes "1701234567".
	    while (mPhonenumberWithoutPrefix.startsWith("0")) {
	    	mPhonenumberWithoutPrefix = mPhonenumberWithoutPrefix.substring(1);
	    }
	    App.owAnalytics.proposedNumber = mPhonenumberWithoutPrefix;
	    // A "555" start is the only way the shown code marks a self-generated number; analytics
	    // then records "555" as the proposed prefix.
	    mSelfGeneratedPhonenumber = phonenumber.startsWith("555") ||
	    	(mSimAbsent && phonenumber.equals(""));
	    if (mSelfGeneratedPhonenumber)
	    	App.owAnalytics.proposedPrefix = "555";
		return phonenumber;
	}
	
	/**
	 * Formats the stored number for the settings list: prefix, a space, then the rest. A leading
	 * "00" becomes "+", and when no prefix split applies a "555" number is split as "555
	 * 123456789".
	 */
	@Override
	public CharSequence getSummary() {
		String phonenumber = XMPPPhonenumber.ReadPhonenumber();
		if (phonenumber.equals(""))
			return App.getContext().getResources()
					.getString(R.string.enterPhonenumberSummary);
		else {
			String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
		    if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix))
		    	phonenumber = prefix + " " + XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
		    if (phonenumber.startsWith("00")) {
		    	phonenumber = "+" + phonenumber.substring(2);
		    }
		    else if (phonenumber.startsWith("555")) {
		    	phonenumber = "555 " + phonenumber.substring(3);
		    }
		    return phonenumber;
		}
	}
	
	/**
	 * Public entry point that opens the dialog with no saved state.
	 */
	public void show() {
		showDialog(null);
	}
	
    protected void showDialog(Bundle state) {
        
		// When SettingsActivity.inhibitNumberPref is set, the dialog is not shown at all and none
		// of the setup below runs.
		if (SettingsActivity.inhibitNumberPref)
			return;
		
    	// This creates the dialog and binds its view through onBindDialogView, so the spinner and
    	// edit text used below exist only after this call.
    	super.showDialog(state);
			
		// With no connected network, the hidden getMobileDataEnabled method is called by
		// reflection; if that call fails, the value stays false and the user is asked to enable
		// mobile data.
		ConnectivityManager connManager=(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connManager!=null) {
			NetworkInfo networkInfo=connManager.getActiveNetworkInfo();
			if((networkInfo == null) || !networkInfo.isConnected()) {
				boolean mobileDataEnabled = false; // Assume disabled
				try {
				    Class<?> cmClass = Class.forName(connManager.getClass().getName());
				    Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
				    method.setAccessible(true); // Make the method callable
				    // get the setting for "mobile data"
				    mobileDataEnabled = (Boolean)method.invoke(connManager);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mobileDataEnabled == false)
					XMPPTransfer.AskForMobileDataConnection(mContext, true);
			}
		}
		
		final AlertDialog ad = (AlertDialog)getDialog();
		// The positive button gets its own listener so the dialog can stay open when validation
		// fails.
		mOK = ad.getButton(AlertDialog.BUTTON_POSITIVE);
		mOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a "+55" prefix the number must have at least 10 characters; a shorter entry
				// only shows the area-code toast and leaves the dialog open.
				if (mEnterPrefixSpinner.getSelectedItem().toString().startsWith("+55") && mEnterPhonenumberEditText.getText().length() < 10){
					Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.areaCodeMissing), Toast.LENGTH_LONG).show();
				}else {
					try {
						// A failure while dismissing is ignored. onDialogClosed(true) is then
						// called directly because this listener replaces the default
						// positive-button handling.
						ad.dismiss();
					}
					catch (Exception ex) {
					}
					onDialogClosed(true);
				}
			};
		});
	    // OK starts disabled; the text watcher and the spinner listener re-enable it through
	    // EnableOKButton.
	    mOK.setEnabled(false);
	    // Pre-fill priority: the restored user entry, then the digits after "555", then the
	    // proposal without its prefix. Only the last two set the default used for saving state.
	    if (!mEnteredPhonenumber.equals("")) {
	    	mEnterPhonenumberEditText.setText(mEnteredPhonenumber);
	    }
	    else if (mPhonenumber.startsWith("555")) {
	    	mEnterPhonenumberEditText.setText(mPhonenumber.substring(3));
	    	mEnterPhonenumberEditTextDefault = mPhonenumber.substring(3);
	    }
	    else if (!mPhonenumberWithoutPrefix.equals("") && !mSelfGeneratedPhonenumber) {
	    	mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
	    	mEnterPhonenumberEditTextDefault = mPhonenumberWithoutPrefix;
	    }
	    // Spinner items are the countryPredials strings, so prefixes are matched by text with
	    // getPosition.
	    ArrayAdapter<String> myAdap = (ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter();
	    if (!mEnteredPrefix.equals("")) {
	    	String enteredPrefix = mEnteredPrefix;
	    	// Five-character prefixes get a hyphen after the second character to match the spinner
	    	// entry, for example "+1234" becomes "+1-234".
	    	if (enteredPrefix.length() == 5) {
	    		enteredPrefix = enteredPrefix.substring(0, 2) + "-" + enteredPrefix.substring(2);
	    	}
	        int spinnerPosition = myAdap.getPosition(enteredPrefix);
	        mEnterPrefixSpinner.setSelection(spinnerPosition);
	    }
	    else if (mSelfGeneratedPhonenumber) {
		    int spinnerPosition = myAdap.getPosition("555");
		    mEnterPrefixSpinner.setSelection(spinnerPosition);
		    mEnterPrefixEditTextDefault = "555";
	    }
	    else {
	    	// Locale fallback: first an exact, case-insensitive match of the full locale string
	    	// such as "en_US", then a match on the language start. The same index is used in
	    	// countryLanguages and countryPredials, so the two arrays must stay parallel.
	    	if (mCountryPrefix.equals("")) {
		    	Resources res = mContext.getResources();
                Locale locale = res.getConfiguration().locale;
		        for (int i = 0; i < XMPPPhonenumber.countryLanguages.length; i++)
		        {
		        	if (locale.toString().equalsIgnoreCase(XMPPPhonenumber.countryLanguages[i]))
		        	{
		        		mCountryPrefix = XMPPPhonenumber.countryPredials[i];
		        		break;
		        	}
		        }
		        if (mCountryPrefix.equals("")) {
			        for (int i = 0; i < XMPPPhonenumber.countryLanguages.length; i++)
			        {
			        	if (locale.getLanguage().startsWith(XMPPPhonenumber.countryLanguages[i]))
			        	{
			        		mCountryPrefix = XMPPPhonenumber.countryPredials[i];
			        		break;
			        	}
			        }
		        }
		        App.owAnalytics.proposedPrefix = mCountryPrefix;
	    	}
	    	String prefix = mCountryPrefix;
	    	if (prefix.length() == 5) {
	    		prefix = prefix.substring(0, 2) + "-" + prefix.substring(2);
	    	}
		    int spinnerPosition = myAdap.getPosition(prefix);
		    mEnterPrefixSpinner.setSelection(spinnerPosition);
		    // The unhyphenated prefix is stored as the default, while onSaveInstanceState compares
		    // it with the spinner's selected text.
		    mEnterPrefixEditTextDefault = mCountryPrefix;
	    }
		
	   	// The help icon opens a video with ACTION_VIEW and falls back to the in-app
	   	// WebViewerActivity when starting it throws. NEW_TASK is set because both are started from
	   	// the application context rather than an Activity.
	   	ImageView questionMark = (ImageView) (ad.findViewById(R.id.questionMark));
	    questionMark.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				// -- show the help video
				Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=_NjzTE7AARQ")); 
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // make sure we could open the video from anywhere
                try
                {
                	App.getContext().startActivity(videoIntent);
                }
                catch (Exception e)
                {
			        Intent webviewIntent = new Intent(App.getContext(), WebViewerActivity.class);
			        webviewIntent.putExtra("EXTRA_CUSTOM_URL", "https://www.youtube.com/watch?v=_NjzTE7AARQ");
                    webviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // make sure we could open the video from anywhere            
        			App.getContext().startActivity(webviewIntent);             
                }
 			}
		});
	}
	
	/**
	 * Recomputes the proposal on every bind, then wires the widgets. The lock state set at the end
	 * depends on mInitialChangePhonenumber, which getMyPhonenumber has just updated.
	 */
	protected void onBindDialogView(View view) {
	    super.onBindDialogView(view);
	    
	    mPhonenumber = getMyPhonenumber();
	    mSelfGeneratedPhonenumber = mPhonenumber.startsWith("555") ||
	    	(mSimAbsent && mPhonenumber.equals(""));
	    TextView tv_enterPhonenumber = (TextView) view.findViewById(R.id.tv_enterPhonenumber);
	    if (mSimAbsent) {
	    	tv_enterPhonenumber.setText(R.string.pleaseEnterPhonenumberNoSIM);
	    }
	    else {
	        // The prompt text depends on SIM presence and on whether the package name contains
	        // "checkr".
	        if (App.getContext().getPackageName().contains("checkr"))
	        {
		    	tv_enterPhonenumber.setText(R.string.pleaseEnterPhonenumberSelfie);
	        }
	        else
	        {
		    	tv_enterPhonenumber.setText(R.string.pleaseEnterPhonenumber);
	        }
	    }

	    mEnterPrefixSpinner = (Spinner) view.findViewById(R.id.et_enterPhonenumberPrefix);
	    // Builds both the closed view and the dropdown rows from countryPredials and countryFlags
	    // at the same position, so countryFlags must be at least as long as countryPredials. A
	    // fresh row is inflated on every call, and convertView is not reused.
	    class PredialAdapter extends ArrayAdapter<String> {
	        public PredialAdapter(Context context, int textViewResourceId,
	                String[] objects) {
	            super(context, textViewResourceId, objects);
	        }

	        @Override
	        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
	            return getCustomView(position, cnvtView, prnt);
	        }

	        @Override
	        public View getView(int pos, View cnvtView, ViewGroup prnt) {
	            return getCustomView(pos, cnvtView, prnt);
	        }

	        public View getCustomView(int position, View convertView,
	                ViewGroup parent) {
	            LayoutInflater inflater = LayoutInflater.from(mContext);
	            View mySpinner = inflater.inflate(R.layout.predialspinner_row, parent,
	                    false);
	    		TextView predial = (TextView) mySpinner
	    				.findViewById(R.id.predial);
	    		predial.setText(XMPPPhonenumber.countryPredials[position]);

	            ImageView icon = (ImageView) mySpinner.findViewById(R.id.icon);
	            icon.setImageResource(XMPPPhonenumber.countryFlags[position]);

	            return mySpinner;
	        }
	    }

	    // The adapter items are the prefix strings themselves, which is why
	    // getSelectedItem().toString() yields the prefix elsewhere.
	    PredialAdapter adapter = new PredialAdapter(App.getContext(),
	            R.id.predial, XMPPPhonenumber.countryPredials);
	    mEnterPrefixSpinner.setAdapter(adapter);
	    
	    mEnterPhonenumberEditText = (EditText) view.findViewById(R.id.et_enterPhonenumber);
	    mEnterPhonenumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
	    mEnterPhonenumberEditText.setMinEms(4);
	    // Entries are limited to 16 characters, and every change rechecks whether OK may be
	    // enabled.
	    mEnterPhonenumberEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
	    mEnterPhonenumberEditText.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        	EnableOKButton();
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        public void onTextChanged(CharSequence s, int start, int before, int count) {}
	      });
	    // Selecting the "555" item switches to self-generated mode and any other prefix switches
	    // back, keeping the two radio buttons in step with the spinner.
	    mEnterPrefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View mySpinner,
				int position, long id) {
				mSelfGeneratedPhonenumber = mEnterPrefixSpinner.getSelectedItem().equals("555");
				mUseRealPhonenumberRadioButton.setChecked(!mSelfGeneratedPhonenumber);
				mCreateSelfGenNumberRadioButton.setChecked(mSelfGeneratedPhonenumber);
				EnableOKButton();
			};
			public void onNothingSelected(AdapterView<?> parent) {
				EnableOKButton();
			}
		});
	    
	    mUseRealPhonenumberRadioButton = (RadioButton) view.findViewById(R.id.rb_enterRealPhonenumber);
	    mCreateSelfGenNumberRadioButton = (RadioButton) view.findViewById(R.id.rb_enterSelfGenNumber);
	    if (mSelfGeneratedPhonenumber)
	    	mCreateSelfGenNumberRadioButton.setChecked(true);
	    else
	    	mUseRealPhonenumberRadioButton.setChecked(true);
	    // Switching to a real number restores the proposal's digits. If the proposal was
	    // self-generated, the SIM line number is used instead, or the Me profile number when that
	    // is empty, with its prefix removed. The spinner is then reset to the locale or proposal
	    // prefix.
	    mUseRealPhonenumberRadioButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	boolean checked = ((RadioButton) v).isChecked();
	        	if (checked) {
	        		if (!mUseRealPhonenumberRadioButton.isChecked()) {
	    				if (mPhonenumberWithoutPrefix.equals("") || mPhonenumberWithoutPrefix.startsWith("555"))
	    					mEnterPhonenumberEditText.setText("");
	    				else
	    					mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
	        		}
	        		else {
	        			if (mPhonenumber.startsWith("555")) {
	        				String phonenumber = App.XMPPGlobals.getLine1Number();
	        				if (phonenumber.isEmpty()) {
	        					phonenumber = App.XMPPGlobals.getMeProfileNumber();
	        				}
	        				String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
	        				if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix)) {
	        					phonenumber = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
	        				}
	        				mEnterPhonenumberEditText.setText(phonenumber);
	        			}
	        			else {
	    					mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
	        			}
	        		}
	        		ArrayAdapter<String> myAdap = (ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter();
	    	    	if (mCountryPrefix.equals("")) {
	    		    	Resources res = mContext.getResources();
	                    Locale locale = res.getConfiguration().locale;
	    		        for (int i = 0; i < XMPPPhonenumber.countryLanguages.length; i++)
	    		        {
	    		        	if (locale.toString().equalsIgnoreCase(XMPPPhonenumber.countryLanguages[i]))
	    		        	{
	    		        		mCountryPrefix = XMPPPhonenumber.countryPredials[i];
	    		        		break;
	    		        	}
	    		        }
	    		        if (mCountryPrefix.equals("")) {
	    			        for (int i = 0; i < XMPPPhonenumber.countryLanguages.length; i++)
	    			        {
	    			        	if (locale.getLanguage().startsWith(XMPPPhonenumber.countryLanguages[i]))
	    			        	{
	    			        		mCountryPrefix = XMPPPhonenumber.countryPredials[i];
	    			        		break;
	    			        	}
	    			        }
	    		        }
	    		        App.owAnalytics.proposedPrefix = mCountryPrefix;
	    	    	}
	        		String prefix = mCountryPrefix;
	        		if (prefix.length() == 5) {
	        			prefix = prefix.substring(0, 2) + "-" + prefix.substring(2);
	        		}
	        		int spinnerPosition = myAdap.getPosition(prefix);
				    mEnterPrefixSpinner.setSelection(spinnerPosition);
					// The spinner is unlocked only when the change checkbox is ticked, the
					// checkbox is disabled because no number is stored, or the proposal is empty.
					mEnterPrefixSpinner.setEnabled(mChangePhonenumberCheckbox.isChecked()
						 || !mChangePhonenumberCheckbox.isEnabled() || mPhonenumber.equals(""));
	        		mSelfGeneratedPhonenumber = false;
	        		mUseRealPhonenumberRadioButton.setChecked(true);
	        		mCreateSelfGenNumberRadioButton.setChecked(false);
	        	}
	        }
	    });
	    // Switching to a self-generated number keeps the digits after "555" when the proposal
	    // already had them, and otherwise clears the field. It also locks the spinner on "555".
	    mCreateSelfGenNumberRadioButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	boolean checked = ((RadioButton) v).isChecked();
	        	if (checked) {
	        		if (mPhonenumber.startsWith("555"))
	    				mEnterPhonenumberEditText.setText(mPhonenumber.substring(3));
	        		else
	    				mEnterPhonenumberEditText.setText("");
	        		ArrayAdapter<String> myAdap = (ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter();
				    int spinnerPosition = myAdap.getPosition("555");
				    mEnterPrefixSpinner.setSelection(spinnerPosition);
					mEnterPrefixSpinner.setEnabled(false);
	        		mSelfGeneratedPhonenumber = true;
	        		mUseRealPhonenumberRadioButton.setChecked(false);
	        		mCreateSelfGenNumberRadioButton.setChecked(true);
	        	}
	        }
	    });
	    mChangePhonenumberCheckbox = (CheckBox) view.findViewById(R.id.change_phonenumber_checkbox);
	    // Ticking the checkbox unlocks all entry widgets, although the spinner stays locked in
	    // self-generated mode; unticking locks them all again. Both paths recheck OK.
	    mChangePhonenumberCheckbox.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            boolean checked = ((CheckBox) v).isChecked();
	            if (checked) {
					mEnterPhonenumberEditText.setEnabled(true);
					mEnterPrefixSpinner.setEnabled(!mSelfGeneratedPhonenumber);
					mUseRealPhonenumberRadioButton.setEnabled(true);
					mCreateSelfGenNumberRadioButton.setEnabled(true);
	        		EnableOKButton();
	            }
	            else
	            {
					mEnterPhonenumberEditText.setEnabled(false);
					mEnterPrefixSpinner.setEnabled(false);
					mUseRealPhonenumberRadioButton.setEnabled(false);
					mCreateSelfGenNumberRadioButton.setEnabled(false);
	        		EnableOKButton();
	            }
	        }
	    });
    	// With a stored number the entry widgets start locked behind the change checkbox;
    	// otherwise the checkbox is disabled and the fields are editable at once.
    	if (mInitialChangePhonenumber || mGotNumberFromSIM) {
    		mChangePhonenumberCheckbox.setEnabled(true);
			mEnterPhonenumberEditText.setEnabled(false);
			mEnterPrefixSpinner.setEnabled(false);
			mUseRealPhonenumberRadioButton.setEnabled(false);
			mCreateSelfGenNumberRadioButton.setEnabled(false);
    		EnableOKButton();
    	}
	    else {
    		mChangePhonenumberCheckbox.setEnabled(false);
			mEnterPhonenumberEditText.setEnabled(true);
			mEnterPrefixSpinner.setEnabled(!mSelfGeneratedPhonenumber);
			mUseRealPhonenumberRadioButton.setEnabled(true);
			mCreateSelfGenNumberRadioButton.setEnabled(true);
	    }
    	// A checkbox state restored from saved instance state overrides the locked start, so a
    	// rotation keeps the fields editable.
    	if (mChangeCBChecked) {
    		mChangePhonenumberCheckbox.setEnabled(true);
    		mChangePhonenumberCheckbox.setChecked(true);
    		mEnterPrefixSpinner.setEnabled(true);
    		mEnterPhonenumberEditText.setEnabled(true);
			mUseRealPhonenumberRadioButton.setEnabled(true);
			mCreateSelfGenNumberRadioButton.setEnabled(true);
    		EnableOKButton();
    	}
	}

	/**
	 * OK is enabled when the normalized entry is at least five characters long, a prefix is
	 * selected, and the raw entry is not the one excluded string. mOK is null until showDialog
	 * sets it, so calls made during binding do nothing.
	 */
	void EnableOKButton()
	{
		String enteredPhonenumber = mEnterPhonenumberEditText.getText().toString();
		String enteredPrefix = mEnterPrefixSpinner.getSelectedItem().toString();
		if (mOK != null)
		{
			// While a stored number exists and the change checkbox is unticked, OK stays disabled
			// whatever was typed.
			if (mInitialChangePhonenumber && !mChangePhonenumberCheckbox.isChecked())
			{
				mOK.setEnabled(false);
			}
			else
			{
				mOK.setEnabled(XMPPTransfer.NormalizePhonenumber(enteredPhonenumber).length() >= 5 &&
					enteredPrefix.length() > 0 && !enteredPhonenumber.equals("66727777877678"));
			}
		}
	}
	
	/**
	 * Only records which button was pressed; onDialogClosed acts on it.
	 */
	public void onClick(DialogInterface dialog, int which) {
		mButtonPress = which;
	}
	
	/**
	 * On a positive result it builds the full number, formats a display form, sets analytics flags
	 * and may start verification. On the negative button it deletes the node id and logs the
	 * cancel.
	 */
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			String enteredPrefix = null;
			newPhonenumber = mEnterPhonenumberEditText.getText().toString();
			String enteredPhonenumber = newPhonenumber;
			
			// In self-generated mode the typed digits are simply appended to "555".
			if (mSelfGeneratedPhonenumber) {
			    newPhonenumber = XMPPTransfer.NormalizePhonenumber("555" + newPhonenumber);
			}
			else {
		    	enteredPrefix = mEnterPrefixSpinner.getSelectedItem().toString();
		    	App.XMPPGlobals.setEnteredPrefix(enteredPrefix);
			    // An entry that already carries the chosen prefix, or an empty prefix, is only
			    // normalized; otherwise the prefix is removed from the typed text and then
			    // prepended.
			    if (XMPPTransfer.PhonenumberIncludesPrefix(newPhonenumber, enteredPrefix)) {
			    	newPhonenumber = XMPPTransfer.NormalizePhonenumber(newPhonenumber);
			    }
			    else if ((enteredPrefix == null) || enteredPrefix.equals("")) {
			    	newPhonenumber = XMPPTransfer.NormalizePhonenumber(newPhonenumber);
			    }
			    else {
				    while (newPhonenumber.startsWith("0"))
				    	newPhonenumber = newPhonenumber.substring(1);
				    
				    // For "+1", an extra leading 1 is dropped from entries longer than ten digits,
				    // for example "12345678901" becomes "2345678901".
				    if (enteredPrefix.equals("+1") && newPhonenumber.startsWith("1") && newPhonenumber.length() > 10) {
				    	newPhonenumber = newPhonenumber.substring(1);
				    }
				    // Country digits typed without the "+" are removed only when at least nine
				    // digits remain, for example "+49" with "4915112345678" gives 13 - 2 = 11, so
				    // "15112345678" is kept.
				    if (newPhonenumber.startsWith(enteredPrefix.substring(1)) && (newPhonenumber.length() - (enteredPrefix.length() - 1) >= 9)) {
				    	newPhonenumber = newPhonenumber.substring(enteredPrefix.length() - 1);
				    }
				    // This loop tries ever shorter tails of the normalized prefix by dropping its
				    // first character each round, and removes only the first tail that starts the
				    // number.
				    String prefix = XMPPTransfer.NormalizePhonenumber(enteredPrefix);
			    	while (!prefix.equals("")) {
					    if (newPhonenumber.startsWith(prefix)) {
					    	newPhonenumber = newPhonenumber.substring(prefix.length());
					    	break;
					    }
					    prefix = prefix.substring(1);
				    }
				    
				    newPhonenumber = XMPPTransfer.NormalizePhonenumber(enteredPrefix + newPhonenumber);
			    }
			}
			
		    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);  
		    alertDialog.setTitle(R.string.enterPhonenumber);
		    alertDialog.setIcon(R.drawable.love_note_icon);
		    String phonenumber = newPhonenumber;
		    // The display form turns a leading "00" into "+". The entered prefix is used for
		    // splitting when the number contains it; otherwise the prefix detected from the number
		    // is used.
		    if (phonenumber.startsWith("00")) {
		    	phonenumber = "+" + phonenumber.substring(2);
		    }
		    String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
		    String showPhonenumber = newPhonenumber;
		    if ((enteredPrefix != null) && !enteredPrefix.equals("") &&
		         XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, enteredPrefix)) {
		    	prefix = enteredPrefix;
		    	showPhonenumber = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
		    }
		    else if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix)) {
		    	showPhonenumber = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
		    }
		    else if (showPhonenumber.startsWith("555")) {
		    	showPhonenumber = showPhonenumber.substring(3);
		    }
		    // Grouping rules: "+1" puts a space after three digits, so "2345678901" shows as "+1
		    // 234 5678901"; "+55" puts a space after two, so "11987654321" shows as "+55 11
		    // 987654321".
		    if (mSelfGeneratedPhonenumber && phonenumber.startsWith("555")) {
		    	phonenumber = "555 " + phonenumber.substring(3);
		    }
		    else if (prefix.equals("+1")) {
		    	String formattedNumber = showPhonenumber;
		    	if (formattedNumber.length() > 3)
		    		formattedNumber = formattedNumber.substring(0, 3) + " " + formattedNumber.substring(3);
		    	phonenumber = prefix + " " + formattedNumber;
		    }
		    else if (prefix.equals("+55")) {
		    	String formattedNumber = showPhonenumber;
		    	if (formattedNumber.length() > 2)
		    		formattedNumber = formattedNumber.substring(0, 2) + " " + formattedNumber.substring(2);
		    	phonenumber = prefix + " " + formattedNumber;
		    }
		    else if (!prefix.equals("")) {
		    	phonenumber = prefix + " " + showPhonenumber;
		    }
		    // These flags compare the final choice with the proposal recorded in getMyPhonenumber
		    // and showDialog.
		    App.owAnalytics.userChangedPredial = (mSelfGeneratedPhonenumber && !App.owAnalytics.proposedPrefix.startsWith("555"))
		    		|| !mCountryPrefix.equals(App.owAnalytics.proposedPrefix);
		    App.owAnalytics.userChangedNumberType = (mSelfGeneratedPhonenumber && !App.owAnalytics.proposedPrefix.equals("555"))
		    		|| (!mSelfGeneratedPhonenumber && App.owAnalytics.proposedPrefix.equals("555"));
		    String proposedNumber = App.owAnalytics.proposedNumber;
			prefix = XMPPPhonenumber.ReadPhonenumberPrefix(proposedNumber);
			if (XMPPTransfer.PhonenumberIncludesPrefix(proposedNumber, prefix))
				proposedNumber = XMPPTransfer.RemovePrefixFromPhonenumber(proposedNumber, prefix);
		    // The number counts as changed only if the proposal differs from both the display
		    // digits and the raw typed text.
		    App.owAnalytics.userChangedNumber = !proposedNumber.equals(showPhonenumber) && !proposedNumber.equals(enteredPhonenumber);
		    // Nothing further happens when the new number is empty or matches the stored one.
		    if (!newPhonenumber.equals("") &&
			       !XMPPTransfer.PhonenumbersMatch(XMPPPhonenumber.ReadPhonenumber(), newPhonenumber))
			    {
			    	// If the SIM line number or the Me profile number ends with the displayed
			    	// digits, verification starts without asking. Otherwise a non-cancelable
			    	// dialog shows the formatted number, and "no" deletes the node id and logs the
			    	// cancel.
			    	if ((App.XMPPGlobals.getLine1Number().endsWith(showPhonenumber) ||
			    			App.XMPPGlobals.getMeProfileNumber().endsWith(showPhonenumber)))
			    	{
			    		new XMPPPhonenumber(mContext).StartPhonenumberverification(newPhonenumber, mSimAbsent, mSelfGeneratedPhonenumber, false);
			    	}
			    	else
			    	{
				        alertDialog.setMessage(App.getContext().getResources()
					    		.getString(R.string.registerPhonenumberText) + "\n\n" + phonenumber);
				        alertDialog.setCancelable(false);
					    alertDialog.setPositiveButton(android.R.string.yes, 
						    new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									new XMPPPhonenumber(mContext).StartPhonenumberverification(newPhonenumber, mSimAbsent, mSelfGeneratedPhonenumber, false);
								}});
					    alertDialog.setNegativeButton(android.R.string.no, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									App.owAnalytics.userCanceledSMSDialog = true;
									new XMPPPhonenumber(mContext).DeleteNodeId();
									XMPPPhonenumber.SendContactsLog(newPhonenumber, "RegPhonenumberAlertCanceled");
								}});
					    AlertDialog myAlertDialog = alertDialog.create();
					    myAlertDialog.show();
			    	}
			    }
		} 
		else if (mButtonPress == AlertDialog.BUTTON_NEGATIVE)  {
			// Cancelling logs newPhonenumber, which still holds the value from the last OK, or ""
			// if OK was never pressed.
			new XMPPPhonenumber(mContext).DeleteNodeId();
			XMPPPhonenumber.SendContactsLog(newPhonenumber, "EnterPhonenumberDlgNegativeResult");
		}
		mButtonPress = 0;
	}
	    
	/**
	 * Saves the entry and prefix only when they differ from the pre-filled defaults, storing ""
	 * otherwise. An empty value makes showDialog fall back to the proposal after a restore.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
	    Bundle bundle = new Bundle();
	    bundle.putParcelable("instanceState", super.onSaveInstanceState());
	    if (mEnterPhonenumberEditText != null && !mEnterPhonenumberEditText.getText().toString().equals(mEnterPhonenumberEditTextDefault))
	    	bundle.putString("enteredPhonenumber", mEnterPhonenumberEditText.getText().toString());
	    else
	    	bundle.putString("enteredPhonenumber", "");
	    // This compares the spinner's selected item with the prefix default.
	    if (mEnterPrefixSpinner != null && !mEnterPrefixSpinner.getSelectedItem().toString().equals(mEnterPrefixEditTextDefault))
	    	bundle.putString("enteredPrefix", mEnterPrefixSpinner.getSelectedItem().toString());
	    else
	    	bundle.putString("enteredPrefix", "");
	    // Before binding the checkbox does not exist yet, so false is saved.
	    if (mChangePhonenumberCheckbox != null)
	    	bundle.putBoolean("changeCBChecked", mChangePhonenumberCheckbox.isChecked());
	    else
	    	bundle.putBoolean("changeCBChecked", false);
	    bundle.putBoolean("selfGeneratedPhonenumber", mSelfGeneratedPhonenumber);
	    return bundle;
	}
	    
	/**
	 * Any state that is not a Bundle is passed through unchanged. Otherwise the restored fields
	 * are read by the next onBindDialogView and showDialog, and the parent state is restored from
	 * its nested key.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
	    if (!(state instanceof Bundle)) {
	    	super.onRestoreInstanceState(state);
	    } else {
			Bundle bundle = (Bundle) state;
			mEnteredPhonenumber = bundle.getString("enteredPhonenumber");
			mEnteredPrefix = bundle.getString("enteredPrefix");
			mChangeCBChecked = bundle.getBoolean("changeCBChecked");
			mSelfGeneratedPhonenumber = bundle.getBoolean("selfGeneratedPhonenumber");
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
	    }
	}
}
