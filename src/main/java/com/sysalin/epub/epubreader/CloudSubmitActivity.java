package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog-style screen whose visible fields and button label depend on the CloudRegisterAction
 * passed in the "action" extra.
 */
public class CloudSubmitActivity extends Activity {
	private TextView 	messageView;
	EditText 	emailField;
	EditText 	fullNameField;
	EditText 	confirmationCodeField;
	EditText 	passwordField;
	EditText 	retypedPasswordField;
	Button		submitButton;
	private Button		passwordResetButton;
	SharedPreferences preferences;
	CloudRegisterAction registerAction;
	Handler handler;
	com.google.android.gms.analytics.Tracker analyticsTracker;
	
	/**
	 * Both "he" and "iw" count as Hebrew, because Java's Locale has long reported Hebrew as "iw".
	 * Every other language falls back to "en".
	 */
	final String getLanguageCode() {
		String langCode;
		langCode = getResources().getConfiguration().locale.getLanguage();
		Log.d("CloudSubmitActivity", "Current locale language is " + langCode);
		if (langCode.equals("he") || langCode.equals("iw")) {
			return "he";
		} else {
			return "en";
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no extras there is no action to show. finish() does not return, so the else branch
        // is what keeps the setup below from running.
        if (extras == null)
            finish();
        else {
    		EpubReaderApplication application = (EpubReaderApplication) getApplication();
    		analyticsTracker = application.getAnalyticsTracker();
        	// A missing "action" extra leaves registerAction null, and the switch below then
        	// throws NullPointerException.
        	registerAction = (CloudRegisterAction) extras.get("action");
        	setContentView(R.layout.activity_cloud_submit);
			// Half the screen width: 240 px on a 480 px wide screen.
			int minimumWidth = DisplayUtils.getFractionOfScreenWidth(this, 0.5F); // for 480 this is 240
			Log.d("CloudSubmitActivity", "minimumWidth=" + minimumWidth);
			findViewById(R.id.cloudAccessDialog).setMinimumWidth(minimumWidth);
			messageView = (TextView) findViewById(R.id.textViewMessage);
			emailField = (EditText) findViewById(R.id.editTextEmail);
			fullNameField = (EditText) findViewById(R.id.editTextFullname);
			confirmationCodeField = (EditText) findViewById(R.id.editTextConfirmationCode);
			passwordField = (EditText) findViewById(R.id.editTextPassword);
			retypedPasswordField = (EditText) findViewById(R.id.editTextPasswordRetyped);
			passwordResetButton = (Button) findViewById(R.id.buttonPasswordReset);
			submitButton = (Button) findViewById(R.id.buttonSubmit);
            // One watcher is shared by both password fields. Only the register step and the second
            // reset step attach it, since only they choose a new password.
            TextWatcher passwordTextWatcher = new PasswordTextWatcher(this);
            this.setFinishOnTouchOutside(true);
			preferences = ((EpubReaderApplication)getApplication()).getPreferences();
        	handler = new Handler();
        	switch (registerAction) {
        	case CLOUD_LOGIN:
        		messageView.setVisibility(View.GONE);
        			String email = preferences.getString("cloud_email", null);
        			emailField.setText(email);
        			fullNameField.setVisibility(View.GONE);
        			confirmationCodeField.setVisibility(View.GONE);
        			// When an email is already stored, focus moves straight to the password field.
        			if (email != null) {
        				passwordField.requestFocus();
        			}
        			retypedPasswordField.setVisibility(View.GONE);
        			passwordResetButton.setVisibility(View.GONE);
        			submitButton.setText(R.string.cloud_login);
        			break;
        	case CLOUD_REGISTER:
        		messageView.setVisibility(View.GONE);
        		emailField.setText(preferences.getString("cloud_email", null));
				fullNameField.setText(preferences.getString("cloud_username", null));
				confirmationCodeField.setVisibility(View.GONE);
    			passwordField.addTextChangedListener(passwordTextWatcher);
    			passwordField.setHint(R.string.hint_cloud_new_password);
    			retypedPasswordField.addTextChangedListener(passwordTextWatcher);
				passwordResetButton.setVisibility(View.GONE);
				submitButton.setText(R.string.cloud_register);
				break;
        	case CLOUD_RESET_PASSWORD1:
        		messageView.setVisibility(View.GONE);
        		emailField.setText(preferences.getString("cloud_email", null));
        		fullNameField.setVisibility(View.GONE);
        		confirmationCodeField.setVisibility(View.GONE);
        		passwordField.setVisibility(View.GONE);
        		retypedPasswordField.setVisibility(View.GONE);
        		passwordResetButton.setVisibility(View.GONE);
        		submitButton.setText(R.string.cloud_reset_password);
        		break;
        	// Second reset step: the email field is hidden and the message says a reset email was
        	// sent. The confirmation code and both password fields stay visible.
        	case CLOUD_RESET_PASSWORD2:
        		messageView.setText(R.string.cloud_reset_password_email_sent);
        		emailField.setVisibility(View.GONE);
				fullNameField.setVisibility(View.GONE);
				passwordField.addTextChangedListener(passwordTextWatcher);
				passwordField.setHint(R.string.hint_cloud_new_password);
				retypedPasswordField.addTextChangedListener(passwordTextWatcher);
    			submitButton.setText(R.string.cloud_reset_password_2);
    			break;
        	default:
        		messageView.setText("*** Internal problem ***");
        		emailField.setText(preferences.getString("cloud_email", null));
				fullNameField.setText(preferences.getString("cloud_username", null));
        		break;
        	}
        	// Both listeners are attached for every action, even where the button is hidden.
        	passwordResetButton.setOnClickListener(new PasswordResetClickListener(this));
        	submitButton.setOnClickListener(new SubmitClickListener(this, application));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cloudsubmit, menu);
		return true;
	}

    @Override
    protected void onStart() {
        super.onStart();
        analyticsTracker.setScreenName("Activity~CloudSubmitActivity");
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").
                                setAction("Start").setLabel("Activity~CloudSubmitActivity").build());
    }
    @Override
    protected void onStop() {
        super.onStop();
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").
                setAction("Stop").setLabel("Activity~CloudSubmitActivity").build());
    }

    /**
     * Passed through an Intent extra, which works because enums are Serializable. Each constant
     * keeps a fixed cvalue from 0 to 3.
     */
    public enum CloudRegisterAction {
        CLOUD_LOGIN(0),
        CLOUD_REGISTER(1),
        CLOUD_RESET_PASSWORD1(2),
        CLOUD_RESET_PASSWORD2(3);

        private final int cvalue;

        private CloudRegisterAction(final int value) {
            this.cvalue = value;
        }
    }
}
