/*
 * Shows one page in a WebView, chosen from the intent extras: an inline HTML template, the privacy
 * policy page, a caller-supplied http or https URL, or the app's website string. For everything
 * except the template, caching is turned on, and with no active network the view loads from the
 * cache only. countClick sends a background GET that counts link taps on the template page.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewerActivity extends Activity {

	WebView webView;
	/**
	 * Counts taps on links that start with a fixed host prefix, then returns false so the WebView
	 * itself loads every URL.
	 */
	WebViewClient webClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Log.d("WebViewClient", "shouldOverrideUrlLoading()");

			if(url.startsWith("http://www.1800flowers.com"))
				countClick("fl_love");			

		return false;
		}
	};
	
	/**
	 * Each call starts its own thread that sends a GET to the counting endpoint with the click
	 * name as the query. It uses 8-second connect and read timeouts and reads at most 3 bytes of
	 * the reply. Every error is swallowed, and the finally block disconnects on any path.
	 */
	public static void countClick(final String click)
	{
		new Thread(new Runnable() { 
			@Override
			public void run() 
			{
				HttpURLConnection conn = null;
				try 
				{
					URL url = new URL("http://www.app-vendor.example/c?" + click);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET"); 
					conn.setDoOutput(false); 
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					conn.connect();
					InputStream is = conn.getInputStream();
			        byte[] buffer = new byte[3];
			        is.read(buffer);
					is.close();
					conn.disconnect();
				}
				catch(Exception ex) {
				}
				finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}

	@Override
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("WebViewerActivity", "onCreate()");
		setContentView(R.layout.webview);
		if(Build.VERSION.SDK_INT >= 11) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		boolean show1800flowers = false;
		boolean showPrivacyPolicy = false;
		String customUrl = null;

		Intent intent = this.getIntent();
		if(intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null) {
				show1800flowers = extras.getBoolean("EXTRA_SHOW_1800FLOWERS");
				showPrivacyPolicy = extras.getBoolean("EXTRA_SHOW_PRIVACY_POLICY");
				customUrl = extras.getString("EXTRA_CUSTOM_URL");
			}
		}

		webView = (WebView) findViewById(R.id.webView);

		if(!show1800flowers) {
			// The app cache size is set only below API 18.
			if(Build.VERSION.SDK_INT < 18) {
				webView.getSettings().setAppCacheMaxSize(1024 * 1024);
			}
			webView.getSettings().setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			ConnectivityManager cm = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo aInfo = cm.getActiveNetworkInfo();
			// No active network means getActiveNetworkInfo returns null, and the view switches to
			// cache-only loading.
			if (aInfo == null) // Don't have any network
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}

		// This client reports load errors with a toast and a network error log entry; it stays in
		// place until webClient is set at the end of onCreate.
		webView.setWebViewClient(new WebViewClient () {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			  Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.no_network) + ": " + description, Toast.LENGTH_LONG).show();
			  XMPPTransfer.writeNetworkErrToLogFile("WebViewerActivity webView.setWebViewClient: no_network");
			}
		});

		if(show1800flowers) {
	        webView.setBackgroundColor(Color.BLACK);
	        // The template is loaded as inline data with an empty base URL.
	        webView.loadDataWithBaseURL("", TemplateManager.html1800flowers, "text/html", "UTF-8", "");
		} else if (showPrivacyPolicy) {
	        webView.loadUrl("https://app-vendor.example/privacy-policy");
		} else if (customUrl != null && isWebUrl(customUrl)) {
				webView.loadUrl(customUrl);
		} else {
	        webView.loadUrl(getString(R.string.nosapp_website_url));
		}
		webView.getSettings().setJavaScriptEnabled(true);
		// Replaces the error-reporting client set above; from here on, link taps go through
		// webClient.
		webView.setWebViewClient(webClient);
	}
	
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// set current activity reference
		App.setCurrentActivity(this.getLocalClassName());
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
