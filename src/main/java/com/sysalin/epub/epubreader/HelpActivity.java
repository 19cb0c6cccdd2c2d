/*
 * Shows a help page from the app's assets in a web view, chosen by a two-element string array in
 * the intent extras. Before display, a version placeholder is replaced with the application's
 * version name and code. Links to other asset pages are intercepted and loaded the same way, so
 * the web view's own history drives the back button. Menu items for the shop list and cloud access
 * appear only when the intent asks for them. Start and stop of the screen are reported to the
 * shared analytics tracker.
 */
package com.sysalin.epub.epubreader;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.Tracker;
import com.sysalin.library.cloud1.CloudAccessActivity;

import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends Activity {
	Tracker tracker;
	private boolean showAddButton=false;
	private boolean showCloudAccessButton=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		tracker=((EpubReaderApplication)getApplication()).getTracker();
		
		final ActionBar actionBar = getActionBar();
     	// A boolean resource decides whether the title is shown, so the choice can differ by
     	// device configuration.
     	if (getResources().getBoolean(R.bool.action_bar_set_display_show_title_enabled)){
     		actionBar.setTitle(R.string.epub_reader_title);
     		actionBar.setDisplayShowTitleEnabled(true);
     	}
     	else{
     		actionBar.setDisplayShowTitleEnabled(false);
     	}
     	// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which just finishes
     	// the activity.
     	actionBar.setDisplayHomeAsUpEnabled(true);
     	
     	final WebView helpwebview=(WebView)findViewById(R.id.helpwebview);

		helpwebview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Only asset URLs are handled here. The prefix is stripped to get the asset path,
				// the file is read whole, and it is loaded as data with the original URL as its
				// history URL, so goBack can return to it. Any other URL returns false and the web
				// view loads it itself.
				if(url.startsWith("file:///android_asset/")){
					Log.d(HelpActivity.class.getSimpleName(), "shouldOverrideUrlLoading: Trying to load file "
							+ url.substring("file:///android_asset/".length()));
					try{
						InputStream is = getAssets().open(url.substring("file:///android_asset/".length()));
						// The whole asset is read into one buffer sized by available(), then
						// decoded with the platform default charset.
						int size = is.available();
						byte[] buffer = new byte[size];
						is.read(buffer);
						is.close();
						Log.d(HelpActivity.class.getSimpleName(),"URL for back button: " + url);
						//We want to load into this view so that onBackPressed can deal with it. 
						//Anyway, this view can deal with managing its own history.
						String fileContent = new String(buffer);
						view.loadDataWithBaseURL(
								"file:///android_asset/",
								injectVersion(fileContent),
								"text/html",
								"utf-8",
								url);
					}
					catch(IOException e){
						e.printStackTrace();
					}
					// True is returned even after an IOException, so the web view never loads the
					// asset URL itself and stays on the current page.
					return true;
				}
				else{
					Log.d(HelpActivity.class.getSimpleName(), "shouldOverrideUrlLoading: Letting the WebView handle the unchanged url by default: " + url);
					return false;
				}
			}					
		});
		
		final Bundle extras=getIntent().getExtras();
		
		// Without extras there is nothing to show, so the activity closes at once.
		if(extras==null){
			finish();
		}
		else{
			//filetoshow should be a named constant
			String[] filetoshow = extras.getStringArray("filetoshow");
			showAddButton = extras.getBoolean("displayAddButton",false);
			showCloudAccessButton = extras.getBoolean("displayCloudAccessButton",false);
			try{
				// The two array entries go to LocalizedAssets.openLocalizedAsset, which returns
				// the stream and the path it opened; that path becomes the history URL. A missing
				// array, or one with fewer than two entries, throws here, because only IOException
				// is caught.
				LocalizedAssets.AssetStream assetStream=
						LocalizedAssets.openLocalizedAsset(this, getAssets(), filetoshow[0], filetoshow[1]);
				int size = assetStream.stream.available();
				byte[] buffer = new byte[size];
				assetStream.stream.read(buffer);
				assetStream.stream.close();
				Log.d(HelpActivity.class.getSimpleName(),"URL for back button: " + assetStream.path);
				//We want to load into this view so that onBackPressed can deal with it. 
				//Anyway, this view can deal with managing its own history.
				String fileContent = new String(buffer);
				helpwebview.loadDataWithBaseURL(
						"file:///android_asset/",
						injectVersion(fileContent),
						"text/html",
						"utf-8",
						assetStream.path);
			}
			catch(IOException e){
				// On a read failure the web view stays blank, but the activity remains open.
				e.printStackTrace();
			}
		}
	
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// The screen name stays set on the app-wide tracker. The screen view sent in onStop
		// therefore carries whatever name was set last, which may belong to another screen that
		// started in the meantime.
		tracker.setScreenName("Activity~HelpActivity");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send((new com.google.android.gms.analytics.HitBuilders.EventBuilder()).setCategory("Activity").setAction("Start").setLabel("Activity~HelpActivity").build());
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send((new com.google.android.gms.analytics.HitBuilders.EventBuilder()).setCategory("Activity").setAction("Stop").setLabel("Activity~HelpActivity").build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help, menu);
		// Each item is made visible only when its extra was true; otherwise the menu resource's
		// own visibility applies.
		if(showAddButton){
			menu.findItem(R.id.action_opds).setVisible(true);
		}
		if(showCloudAccessButton){
			menu.findItem(R.id.action_cloud_access).setVisible(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.action_opds:
			StaticUIFunctions.openShopsList(this);
			break;
		case R.id.action_cloud_access:
			Intent intent = new Intent(getBaseContext(), CloudAccessActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Make the caller instance run onCreate() rather than onNewIntent()
			startActivity(intent);
			break;
		default:
			// Unknown ids go to the superclass, and its result is returned.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}

	@Override
	public void onBackPressed(){
        WebView helpwebview=(WebView)findViewById(R.id.helpwebview);
	    // if there is history and this view was focused when the user pressed 'back'

        if(helpwebview.isFocused() && helpwebview.canGoBack()){
            // Walks back through the pages loaded by loadDataWithBaseURL, each recorded under its
            // history URL.
            helpwebview.goBack();
        }
        else{
        	// When the view is not focused or has no history, back closes the activity as usual.
        	super.onBackPressed();
        }
	}

	//Replace the version placeholder in the help page with the application's version
	private String injectVersion(String fileContent){
		int vCode= ((EpubReaderApplication)getApplication()).getVersionCode();
		String vName= ((EpubReaderApplication)getApplication()).getVersionName();
		Log.d(HelpActivity.class.getSimpleName(), "version code = " + vCode + ", version name = " + vName);
		// replaceAll treats the placeholder resource as a regular expression and the formatted
		// text as a replacement pattern, so special characters in either are interpreted, not
		// matched literally. The format string receives the name first, then the code; for example
		// "2.64" and then 149.
		String newContent= fileContent.replaceAll(getString(R.string.version_placeholder_in_help_file),
				String.format(getResources().getConfiguration().locale, getString(R.string.version_string_in_help_file), vName, vCode));
		return newContent;
	}
}
