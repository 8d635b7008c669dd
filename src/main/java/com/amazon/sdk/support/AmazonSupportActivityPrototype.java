/*
 * An invisible launch activity that, each time it resumes, prepares the support runtime if needed
 * and then hands off to the app's real main activity. If AmazonSupport.isAmazonDevice() is true it
 * forwards at once. Otherwise the delivery APK must be installed: AmazonSupport.run executes
 * first, or a dialog appears that only finishes the activity. The target class name comes from
 * this activity's manifest metadata key com.amazon.callback.activity, or else the same extra in
 * the launching intent, and is expanded against the package name before launch.
 */
package com.amazon.sdk.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.amazon.sdk.internal.bootstrapper.AlertManager;

public class AmazonSupportActivityPrototype extends Activity {

	static final String LOGGER_TAG = "AmazonSupportActivity";

    private AmazonPlatformDownloader mPlatformDownloader;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content is added; this activity never sets a content view,
        // so the window stays title-less and empty.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a transparent background the hand-off shows nothing on screen before the next
        // activity appears.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        // The check is in onResume rather than onCreate, so it runs again whenever the activity
        // returns to the foreground, for example after the user leaves to install the APK and
        // comes back.
        super.onResume();
        if (!AmazonSupport.isAmazonDevice()) {
            if(AmazonSupport.isDeliveryAPKInstalled(this)) {
                initSdk();
            } else {
            	Log.d(LOGGER_TAG, "Amazon delivery apk not found");
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	 
                // Chain together various setter methods to set the dialog characteristics
                builder.setPositiveButton("OK",  new DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int id) {
						// OK is the dialog's only button and it closes the activity, so nothing is
						// forwarded until the activity is resumed or launched again.
						finish();
					}
                });
                builder.setMessage("Please install the Amazon Platform apk and try again.");
                builder.setTitle("Amazon Platform apk not found!");                 
                // Get the AlertDialog from create()
                  
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            // running on an Amazon device so skip classloading logic
            Log.d(LOGGER_TAG, "Amazon device detected. Skipping classloading logic...");
            startMainActivity();
        }
    }

    private void initSdk() {
        AmazonSupport.run(this);

        // If anything during AmazonSupport.run has finished this activity, isFinishing() is true
        // and no forwarding happens.
        if (!isFinishing())
            startMainActivity();
    }

    private void startMainActivity() { 
        try {
            Intent destinationActivity = getDestinationActivity();
            if (destinationActivity != null) {
                startActivity(destinationActivity);
                // Finishing after the start keeps this activity out of the back stack, so Back
                // from the main activity does not land here.
                finish();
            }
            else {
                Log.e(LOGGER_TAG, "Unable to find the app's main activity");
                // A null intent means neither the metadata nor the launching extra gave a usable
                // class name.
                AlertManager.handleError(this, "Unable to find the app's main activity.");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGGER_TAG, "Unable to invoke app's main activity", e);
            AlertManager.handleError(this, "Unable to invoke app's main activity.");
        }
    }

    /**
     * Returns the intent for the callback activity named in the activity's
     * metadata or in the launching intent.
     */
    private Intent getDestinationActivity() throws PackageManager.NameNotFoundException {
        String activityName = getDestinationActivityClassName();
        if (activityName == null)
            return null;

        // setClassName(Context, String) uses this app's package; whether the class exists is only
        // checked when startActivity resolves it.
        return new Intent().setClassName(this, activityName);
    }

    /**
     * Extracts the class name from the activity's manifest metadata, falling back
     * to the extra of the launching intent.
     */
    private String getDestinationActivityClassName() {
        Bundle metadata = getActivityMetadata();
        if (metadata != null) {
            // The metadata value wins whenever it is present; the intent extra is read only when
            // metadata is missing or lacks this key.
            String activityName = metadata.getString("com.amazon.callback.activity");
            if (activityName != null) {
                return buildFullyQualifiedClassName(activityName);
            }
            else
                Log.d(LOGGER_TAG, "activity name is null");
        }
        else
            Log.d(LOGGER_TAG, "metadata is null");

        // getStringExtra returns null when the extra is absent, which buildFullyQualifiedClassName
        // turns into a null result.
        String activityName = getIntent().getStringExtra("com.amazon.callback.activity");
        return buildFullyQualifiedClassName(activityName);
    }

    /**
     * With package com.example: ".Main" gives com.example.Main, "Main" gives com.example.Main, and
     * "org.x.Main" is returned unchanged; null or empty input gives null.
     */
    private String buildFullyQualifiedClassName(String activityName) {
        if (activityName != null && !activityName.isEmpty()) {
            // The first character is lowercased before the range check, so "Org.x.Main" is
            // accepted unchanged, while a name such as "9a.Main" is logged and rejected.
            char firstChar = activityName.toLowerCase().charAt(0);

            // name relative to the package
            if (firstChar == '.')
                return getPackageName() + activityName;
            else if (!activityName.contains(".")) // simple class name
                return getPackageName() + "." + activityName;
            else if (firstChar >= 'a' && firstChar <= 'z')
                return activityName;
            else
                Log.d(LOGGER_TAG, String.format("Invalid format for partially qualified classname: %s", activityName));
        }

        return null;
    }

    public Bundle getActivityMetadata() {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            // metaData is null when the activity declares no meta-data entries; callers must
            // handle both this and the exception path returning null.
            return (ai != null) ? ai.metaData : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
