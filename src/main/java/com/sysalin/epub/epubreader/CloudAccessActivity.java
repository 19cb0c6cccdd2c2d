/*
 * Shows a dialog-like screen for the cloud account: when CloudPrefs reports a login it inflates a
 * logout layout showing who is connected, otherwise a login layout. Each button is wired only if
 * the inflated layout contains it, so one onCreate serves both layouts. onStart and onStop send a
 * screen view and a start or stop event to the analytics tracker obtained from the application.
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public class CloudAccessActivity extends Activity {
	com.google.android.gms.analytics.Tracker tracker;
	android.content.SharedPreferences preferences;
	android.os.Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EpubReaderApplication app = (EpubReaderApplication)getApplication();
		tracker = app.getTracker();
		preferences = app.getPreferences();
		// The login state chosen here decides which layout, and so which buttons, exist for the
		// rest of onCreate.
		if (CloudPrefs.isLoggedIn(preferences))
		{
			setContentView(R.layout.activity_cloud_access_logout);
			SharedPreferences prefs = app.getPreferences();
			TextView status = (TextView)findViewById(R.id.textViewConnectedAs);
			Context context = getBaseContext();
			// Username, with an empty default, and email fill the resource format string in that
			// order, using the configuration locale.
			String connectedAs = String.format(
					context.getResources().getConfiguration().locale,
					getString(R.string.cloud_status_youre_connected_as),
					prefs.getString("cloud_username", ""),
					prefs.getString("cloud_email", null));
			status.setText(connectedAs);
			setTitle(R.string.cloud_logout_dialog);
		}
		else
			setContentView(R.layout.activity_cloud_access);
		// Keeps the dialog at least half the screen wide.
		int minimumWidth = DisplayUtils.getFractionOfScreenWidth(this, 0.5f);
		Log.d("CloudAccessActivity", "minimumWidth="+minimumWidth);
		findViewById(R.id.cloudAccessDialog).setMinimumWidth(minimumWidth);
		// Tapping outside the dialog closes the activity.
		setFinishOnTouchOutside(true);
		handler = new Handler();
		// Each layout has only some of these buttons, so a missing one comes back as null and is
		// skipped.
		View view = findViewById(R.id.buttonLogin);
		if (view!=null)
			view.setOnClickListener(new LoginClickListener(this));
		view = findViewById(R.id.buttonRegister);
		if (view!=null)
			view.setOnClickListener(new RegisterClickListener(this));
		view = findViewById(R.id.buttonPasswordReset);
		if (view!=null)
			view.setOnClickListener(new PasswordResetClickListener2(this));
		view = findViewById(R.id.buttonLogout);
		if (view!=null)
			view.setOnClickListener(new LogoutClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cloudaccess, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Send a screen view
		tracker.setScreenName("Activity~CloudAccessActivity");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
				.setCategory("Activity")
				.setAction("Start")
				.setLabel("Activity~CloudAccessActivity")
				.build() );
	}

	@Override
	protected void onStop() {
		super.onStop();
		tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
				.setCategory("Activity")
				.setAction("Stop")
				.setLabel("Activity~CloudAccessActivity")
				.build() );
	}

}
