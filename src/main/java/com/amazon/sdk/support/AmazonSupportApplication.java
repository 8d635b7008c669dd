/*
 * Calls AmazonSupport.run as soon as the base context is attached, before the application's
 * onCreate.
 */
package com.amazon.sdk.support;

import android.app.Application;
import android.content.Context;

public class AmazonSupportApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
       super.attachBaseContext(base);
       AmazonSupport.run(this);
    }
}
