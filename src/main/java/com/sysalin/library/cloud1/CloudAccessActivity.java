/*
 * Shows a dialog-style screen whose layout depends on the stored cloud login state. When a login
 * is reported, it shows the connected name and email and a logout button; otherwise it shows the
 * login, register and password-reset buttons. Each of these three buttons opens
 * CloudSubmitActivity with a different action extra and then closes this screen. The shared
 * analytics tracker gets a screen view and a start or stop event as the activity becomes visible
 * and hidden.
 */
package com.sysalin.library.cloud1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;

public class CloudAccessActivity extends Activity {
	
	/**
	 * Application default preferences, used for the login check, the stored name and email, and
	 * the logout and token-clearing calls.
	 */
	SharedPreferences prefs;
	com.google.android.gms.analytics.Tracker tracker;
	
    /**
     * Created in onCreate and passed to showResourceDialog after a logout.
     */
    private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Obtain the shared Tracker instance.
	    EpubReaderApplication application = (EpubReaderApplication) getApplication();
	    tracker = application.getTracker();
	    
		prefs = application.getDefaultPreferences();
				
		if (CloudStaticFunctions.isLoggedIn(prefs)) {
			setContentView(R.layout.activity_cloud_access_logout);
			
	        TextView textViewConnectedStatus = (TextView) findViewById(R.id.textViewConnectedAs);
	        // A missing name becomes an empty string, but a missing email stays null and is passed
	        // to the format string as is.
	        String connectedName = prefs.getString("cloud_username", "");
	        String connectedEmail = prefs.getString("cloud_email", null);
			// Fills the resource string with the name and then the email, formatted with the
			// current configuration locale.
			textViewConnectedStatus.setText(String.format(getBaseContext().getResources().getConfiguration().locale, getString(R.string.cloud_status_youre_connected_as), connectedName, connectedEmail)); 

			this.setTitle(R.string.cloud_logout_dialog);
			
		}
		else {
			setContentView(R.layout.activity_cloud_access);
		}
		
		// The value widthForPercent returns for 0.5 becomes the minimum width of the dialog's root
		// view.
		int min_width = StaticUIFunctions.widthForPercent(this, 0.5F);
		CloudLogcat.log("CloudAccessActivity", "minimumWidth=" + min_width);
		findViewById(R.id.cloudAccessDialog).setMinimumWidth(min_width);
		
		// Touching outside the window finishes the activity, as a dismissable dialog would.
		setFinishOnTouchOutside(true);
		
		handler= new Handler();

		// findViewById returns null for a button the inflated layout lacks, so each listener is
		// attached only where its button exists.
		View button = findViewById(R.id.buttonLogin);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getBaseContext(), CloudSubmitActivity.class);
					// CLEAR_TOP reuses a CloudSubmitActivity already in the task and removes the
					// activities above it; finish() then drops this screen so Back does not return
					// to it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The register and reset-password handlers below differ from this one only in
					// this action value.
					intent.putExtra("action", CloudSubmitActivity.CloudRegisterAction.CLOUD_LOGIN);
					startActivity(intent);
					finish();
				}});
		}
		
		button = findViewById(R.id.buttonRegister);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getBaseContext(), CloudSubmitActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("action", CloudSubmitActivity.CloudRegisterAction.CLOUD_REGISTER);
					startActivity(intent);
					finish();
				}});
		}		
		
		button = findViewById(R.id.buttonPasswordReset);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getBaseContext(), CloudSubmitActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("action", CloudSubmitActivity.CloudRegisterAction.CLOUD_RESET_PASSWORD1);
					startActivity(intent);
					finish();
				}});
		}

		button = findViewById(R.id.buttonLogout);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 1. log out from the cloud
					CloudLogoutTask.logout(getBaseContext(), prefs);
					
					// 2. reset application state to logged out
					CloudStaticFunctions.clearAccessToken(getBaseContext(), prefs);
					
					// The success dialog gets this activity and the handler; unlike the other
					// buttons, the activity is not finished here.
					CloudStaticFunctions.showResourceDialog(CloudAccessActivity.this, handler, 
							R.string.cloud_success_title, R.string.cloud_success_message, 2000L);
					
				}});
		}	
		
	}

	/**
	 * Reports the screen and an activity start event to the analytics tracker.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// The screen name is set first so the screen view hit sent next carries it.
		tracker.setScreenName("Activity~CloudAccessActivity");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Start").setLabel("Activity~CloudAccessActivity").build());

	}

	/**
	 * Reports an activity stop event to the analytics tracker.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// The tracker still holds the screen name set in onStart, so this hit reports the same
		// screen.
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop").setLabel("Activity~CloudAccessActivity").build());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cloudaccess, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}
