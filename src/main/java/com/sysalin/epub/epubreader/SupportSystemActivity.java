/*
 * Shows the web page whose address arrives in the "urlToShow" intent extra, covering it with a
 * wait overlay until loading finishes. The action bar's Up button closes the screen, Back steps
 * through the web view's history first, and start and stop are reported as analytics events.
 */
package com.sysalin.epub.epubreader;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class SupportSystemActivity extends Activity{
	com.google.android.gms.analytics.Tracker tracker;
	WebView webView;
	/**
	 * Wait overlay, hidden once the page has finished loading.
	 */
	FrameLayout progressView;
	private final String logTag = "SupportSystemActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_system);
		EpubReaderApplication application = (EpubReaderApplication) getApplication();
		tracker = application.getTracker();

		progressView =(FrameLayout) findViewById(R.id.please_wait);
		webView = (WebView) findViewById(R.id.support_system_web_view);
		
		ActionBar actionBar = getActionBar();
		// A boolean resource decides whether the action bar shows a title.
		if (getResources().getBoolean(R.bool.action_bar_set_display_show_title_enabled)) {
			actionBar.setTitle(R.string.title_support_system);
			actionBar.setDisplayShowTitleEnabled(true);
		} else {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent callingIntent = getIntent();
		String urlToShow = callingIntent.getStringExtra("urlToShow");
	    webView.setWebViewClient(new WebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.loadUrl(urlToShow);
        // loadUrl returns before loading finishes, so this client, replacing the plain one set
        // earlier, is the one that receives onPageFinished and hides the overlay.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view,String url){
                progressView.setVisibility(View.GONE);
            }
        });

	}
	
	@Override
	  protected void onStart() {
		super.onStart();
		tracker.setScreenName("Activity~SupportSystem");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
		 	.setCategory("Activity")
			.setAction("Start")
			.setLabel("Activity~SupportSystem")
		.build());
	}

	@Override
	  protected void onStop() {
	    super.onStop();

		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
		 	.setCategory("Activity")
			.setAction("Stop")
			.setLabel("Activity~SupportSystem")
		.build());
		
	}
	@Override
	public void onBackPressed() {
		// Back moves through web history only while the web view has focus and has a page to
		// return to; otherwise the activity handles it normally.
		if (webView.isFocused() && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		// Up closes this screen; any other item goes to the superclass.
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			finish();
			processed = true;
			break;
		}
		if (!processed) {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}
	
}
