/*
 * Shows a small dialog-style screen for four cloud account steps: log in, register, request a
 * password reset, and complete the reset with an emailed confirmation code. The step is chosen by
 * the "action" extra of the launching intent. onCreate hides or fills the fields for that step
 * from the default preferences. The Submit button stores some entered values, builds the POST
 * fields and runs a CloudRequestTask against apppwhandle.php. handleResponse reads the reply
 * according to the same action: a successful login or registration stores a 32-character access
 * token, and a successful first reset step restarts this activity in the second reset step. Screen
 * start and stop are reported to the analytics tracker.
 */
package com.sysalin.library.cloud1;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.library.notify.NotifyLibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSubmitActivity extends Activity {
	
	/**
	 * The activity is launched with one of these as the serializable "action" extra. The same
	 * value selects both the form layout in onCreate and how handleResponse reads the server
	 * reply.
	 */
	public static enum CloudRegisterAction {
		
		CLOUD_LOGIN(0),
		CLOUD_REGISTER(1),
		CLOUD_RESET_PASSWORD1(2),
		CLOUD_RESET_PASSWORD2(3);
		
		private final int cvalue;
		
		private CloudRegisterAction(int value) {
			cvalue = value;
		}
		
	}

	/**
	 * Set once in onCreate and read by both click listeners and by handleResponse, so moving to
	 * another step is done by starting a new instance rather than by changing this field.
	 */
	private CloudRegisterAction action;
	
	private TextView messageView;
	private EditText emailField;
	private EditText fullNameField;
	private EditText confirmationField;
	private EditText passwordField;
	private EditText retypedPasswordField;
	
	private Button passwordResetButton;
	private Button submitButton;
	
	private SharedPreferences prefs;
	private Handler handler;
	
	// Google Analytics
	com.google.android.gms.analytics.Tracker tracker;		

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// Without extras there is no action to act on, so the activity finishes before any view is
		// set up.
		if (extras == null) {
			// we cannot continue...
			finish();
		} else {
			// Get tracker.
			EpubReaderApplication app = (EpubReaderApplication) getApplication();
			tracker = app.getTracker();
			
			// Read back as the enum constant stored with putExtra, as handleResponse does for the
			// second reset step.
			action = (CloudRegisterAction)extras.get("action");
			setContentView(R.layout.activity_cloud_submit);

			// we need the following snippet of code to set the minimum width
			// of the dialog box responsively as the minWidth XML attribute
			// does not support 'p' or 'dp' units
			int w = StaticUIFunctions.widthForPercent(this, 0.5F);
			Log.d("CloudSubmitActivity","minimumWidth="+w);
			findViewById(R.id.cloudAccessDialog).setMinimumWidth(w);
			
			messageView = (TextView)findViewById(R.id.textViewMessage);
			emailField =  (EditText)findViewById(R.id.editTextEmail); 
			fullNameField =  (EditText)findViewById(R.id.editTextFullname);
			confirmationField =  (EditText)findViewById(R.id.editTextConfirmationCode); 
			passwordField =  (EditText)findViewById(R.id.editTextPassword); 
			retypedPasswordField =  (EditText)findViewById(R.id.editTextPasswordRetyped); 
			passwordResetButton =  (Button)findViewById(R.id.buttonPasswordReset);
			submitButton =  (Button)findViewById(R.id.buttonSubmit);
			
			// this watcher action disables the Submit button
			// when the two passwords don't match; it's used
			// by REGISTER and RESET_PASSWORD2 actions 
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// The watcher is attached to both password fields, so whichever one is edited,
					// Submit is enabled only while the two texts are equal. Two empty fields count
					// as equal and leave Submit enabled.
					if ((passwordField.getText().toString().equals(retypedPasswordField.getText().toString()))) {
						submitButton.setEnabled(true);
					} else {
						submitButton.setEnabled(false);
					}
				}
			};
			
			// allows us to close the dialog by tapping anywhere on the screen
			setFinishOnTouchOutside(true);
			
			// Shared by the click listeners and the background task, which read the stored email
			// and write the access token and user name.
			prefs = app.getDefaultPreferences();
			
			// Created on the UI thread and passed to every showResourceDialog call in
			// handleResponse.
			handler = new Handler();
			
			// Each case decides which of the form views stay visible; any view not hidden here
			// keeps the visibility given by the layout.
			switch (action) {
			
			case CLOUD_LOGIN:
				messageView.setVisibility(View.GONE);
				String email = prefs.getString("cloud_email", null);
				emailField.setText(email);
				fullNameField.setVisibility(View.GONE);
				confirmationField.setVisibility(View.GONE);
				if (email != null) {
					// we have an email address, and need a password
					passwordField.requestFocus();
				}
				retypedPasswordField.setVisibility(View.GONE);
				passwordResetButton.setVisibility(View.GONE);
				submitButton.setText(R.string.cloud_login);
				break;
				
			case CLOUD_REGISTER:
				messageView.setVisibility(View.GONE);
				emailField.setText(prefs.getString("cloud_email", null));
				fullNameField.setText(prefs.getString("cloud_username", null));
				confirmationField.setVisibility(View.GONE);
				passwordField.addTextChangedListener(watcher);
				passwordField.setHint(R.string.hint_cloud_new_password);
				retypedPasswordField.addTextChangedListener(watcher);
				passwordResetButton.setVisibility(View.GONE);
				submitButton.setText(R.string.cloud_register);
				break;
				
			case CLOUD_RESET_PASSWORD1:
				messageView.setVisibility(View.GONE);
				emailField.setText(prefs.getString("cloud_email", null));
				fullNameField.setVisibility(View.GONE);
				confirmationField.setVisibility(View.GONE);
				passwordField.setVisibility(View.GONE);
				retypedPasswordField.setVisibility(View.GONE);
				passwordResetButton.setVisibility(View.GONE);
				submitButton.setText(R.string.cloud_reset_password);
				break;
	
			// In this step the email is hidden and is taken from preferences on submit, while the
			// confirmation field stays visible for the emailed code.
			case CLOUD_RESET_PASSWORD2:
				messageView.setText(R.string.cloud_reset_password_email_sent);
				emailField.setVisibility(View.GONE);
				fullNameField.setVisibility(View.GONE);
				// to be populated by the user after he checks the email address:
				passwordField.addTextChangedListener(watcher);
				passwordField.setHint(R.string.hint_cloud_new_password);
				retypedPasswordField.addTextChangedListener(watcher);
				submitButton.setText(R.string.cloud_reset_password_2);
				break;
				
			// All four constants have their own case above, so this branch is reached only if a
			// constant is added without one.
			default:
				messageView.setText("*** Internal problem ***");
				emailField.setText(prefs.getString("cloud_email", null));
				fullNameField.setText(prefs.getString("cloud_username", null));
				break;
			}
			
			passwordResetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the first reset step sends a request from this button, and it takes the
					// email from preferences rather than from the field.
					switch (action) {
					
					case CLOUD_RESET_PASSWORD1:
						List<NameValuePair> params = new ArrayList<NameValuePair>(4);
						params.add(new BasicNameValuePair("email", prefs.getString("cloud_email", null)));
						params.add(new BasicNameValuePair("lang", getLanguageCode()));
						new CloudRequestTask().execute(new CloudRequestParams(getBaseContext(), params));
						break;
						
					case CLOUD_REGISTER:
					case CLOUD_RESET_PASSWORD2:
					case CLOUD_LOGIN:
					default:
						break;
					
					}
				}
			});
			
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The editor collects the preference changes made in the chosen case and
					// commits them just before the request starts, so the stored email is updated
					// even if the server later rejects the request.
					SharedPreferences.Editor editor = prefs.edit();
					List<NameValuePair> params = new ArrayList<NameValuePair>(7);
					switch (action) {
					case CLOUD_LOGIN:
						String email = emailField.getText().toString();
						editor.putString("cloud_email", email);
						// Login sends seven fields: the email as "email2", the password, the app
						// name, the version as "versionName-versionCode", the Android release, the
						// NotifyLibrary token and the API key. For example, version name 2.1 with
						// code 21 is sent as "2.1-21".
						params.add(new BasicNameValuePair("email2", email));
						params.add(new BasicNameValuePair("password", CloudStaticFunctions.passThrough(passwordField.getText().toString())));
						params.add(new BasicNameValuePair("appname", getString(R.string.cloud_appname)));
						params.add(new BasicNameValuePair("appversion", app.getVersionName()+"-"+String.valueOf(app.getVersionCode())));
						Log.d("CloudSubmitActivity","OS version: Android "+Build.VERSION.RELEASE);
						params.add(new BasicNameValuePair("osversion", "Android "+Build.VERSION.RELEASE));
						// GCM Registration ID
						params.add(new BasicNameValuePair("gcmregid", NotifyLibrary.getTokenForActivity(CloudSubmitActivity.this, prefs, email)));
						// API key
						params.add(new BasicNameValuePair("apikey", getString(R.string.apikey)));
						break;
					case CLOUD_REGISTER:
						String password = passwordField.getText().toString();
						// Returning here skips both editor.commit() and the request, so nothing
						// entered is stored when the two passwords differ.
						if (! password.equals(retypedPasswordField.getText().toString())) {
							// these should be equal! Problem!!!
							return;
						}
						// storing values in the preferences file
						editor.putString("cloud_email", emailField.getText().toString());
						editor.putString("cloud_username", fullNameField.getText().toString());
						// preparing the HTTPS request:
						params.add(new BasicNameValuePair("email", emailField.getText().toString()));
						params.add(new BasicNameValuePair("fullname", fullNameField.getText().toString()));
						params.add(new BasicNameValuePair("password", CloudStaticFunctions.passThrough(password)));
						params.add(new BasicNameValuePair("appname", getString(R.string.cloud_appname)));
						break;
					case CLOUD_RESET_PASSWORD1:
						editor.putString("cloud_email", emailField.getText().toString());
						// in case the user is already logged in, we don't care
						// the account is being reset!
						editor.remove("cloud_access_token");
						params.add(new BasicNameValuePair("email", emailField.getText().toString()));
						params.add(new BasicNameValuePair("lang", getLanguageCode()));
						break;
					case CLOUD_RESET_PASSWORD2:
						// The flag is cleared before the passwords are compared, so it is gone
						// even when this click returns early on a mismatch.
						CloudStaticFunctions.clearResetPassword2Flag(prefs);
						String newPassword = passwordField.getText().toString();
						if (! newPassword.equals(retypedPasswordField.getText().toString())) {
							// these should be equal! Problem!!!
							return;
						}
						// The email comes from preferences, where the first reset step saved it,
						// because the email field is hidden in this step.
						params.add(new BasicNameValuePair("email", prefs.getString("cloud_email", null)));
						params.add(new BasicNameValuePair("confirmation", confirmationField.getText().toString()));
						params.add(new BasicNameValuePair("password", CloudStaticFunctions.passThrough(newPassword)));
						break;
					}
					editor.commit();
					new CloudRequestTask().execute(new CloudRequestParams(getBaseContext(), params));
				}
			});
			
		}
	}
	
    @Override
    protected void onStart() {
        // Each start sends a screen view and a "Start" event labelled with this screen's name;
        // onStop sends another screen view and a "Stop" event.
        super.onStart();
        // Set screen name.
        tracker.setScreenName("Activity~CloudSubmitActivity");
        // Send a screen view.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
            .setCategory("Activity")
            .setAction("Start")
            .setLabel("Activity~CloudSubmitActivity")
            .build());
    }

   @Override
    protected void onStop() {
        super.onStop();
        // Send a screen view.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
            .setCategory("Activity")
            .setAction("Stop")
            .setLabel("Activity~CloudSubmitActivity")
            .build());
   }

   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cloudsubmit, menu);
        return true;
    }
	/*
	 * ISO 639-1 code language names
	 */
	private String getLanguageCode() {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		// Returns the language code sent with reset requests. Both "he" and "iw" map to "he",
		// since older Java locales report Hebrew as "iw"; any other language, for example French,
		// gives "en".
		String language_code = config.locale.getLanguage();
		Log.d("CloudSubmitActivity", "Current locale language is "+language_code);
		// ONLY Hebrew and English are supported
		if ( language_code.equals("he") || language_code.equals("iw")  ) {
			return "he";
		} else {
			// default language is English
			return "en";
		}
	}
	
	/**
	 * Holds the context and POST fields for one request; sendRequest reads the public fields
	 * directly and uses only the first instance.
	 */
	public static class CloudRequestParams {
		
		public Context context;
		public List<NameValuePair> params;
		
		public CloudRequestParams(Context context, List<NameValuePair> params) {
			this.context = context;
			this.params = params;
		}
		
	}
	
	/**
	 * An inner class, so it can use prefs, action and handler. It runs one request off the UI
	 * thread and passes the reply string to handleResponse on the UI thread.
	 */
	private class CloudRequestTask extends AsyncTask<CloudRequestParams, Void, String> {

		@Override
		protected String doInBackground(CloudRequestParams... params) {
			return sendRequest(params);
		}
		
		@Override
		protected void onPostExecute(String response) {
			handleResponse(response);
		}
		
		/**
		 * Turns every outcome into a non-null string, so handleResponse can call startsWith
		 * without a null check. The result is either the body joined into one string or an "Error:
		 * 011 ..." text for no reply, a bad length or a read failure. Those texts start with
		 * "Error: " and so take the same decodeErrorMessage path as server errors.
		 */
		protected String sendRequest(CloudRequestParams... params) {
			// Set below, also when performCloudTransaction returns no response.
			String result = null; // default
			
			HttpResponse response = CloudStaticFunctions.performCloudTransaction(
					"apppwhandle.php", params[0].params, params[0].context, prefs, this);
			
			if (response != null) {
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();
				// Lengths below 0, meaning unknown, or above cloud_max_token_length are refused
				// before the body is read.
				if (length > params[0].context.getResources().getInteger(R.integer.cloud_max_token_length) ||
					length < 0L) {
					Log.d("CloudSubmitActivity", "Bad response length: "+length);
					// Unknown or too long
					result = "Error: 011 Failed to get response from cloud server - Bad response length";
					return result;
				}
				Header contentType = entity.getContentType();
				if (contentType != null) {
					String contentTypeName = contentType.getName();
					String contentTypeValue = contentType.getValue();
					// This header summary is only logged; the body below or an error text always
					// replaces it.
					result = "hdrname:"+contentTypeName+
							", hdrvalue:"+contentTypeValue;
				}
				Log.d("CloudSubmitActivity", "encoding: "+result);
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream),
							params[0].context.getResources().getInteger(R.integer.cloud_max_token_length));
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops line ends, so a body of "Success" and "abc" on two lines
					// becomes "Successabc".
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					// the response may carry an access token, so only its length is logged
					Log.d("CloudSubmitActivity", "response length: "+sb.length());
					result = sb.toString();
				} catch (IOException ex) {
					Log.d("CloudSubmitActivity", "IOException: "+ex.toString());
					result = "Error: 011 Failed to get response from cloud server - IOException";
				}
			} else {
				result = "Error: 011 Failed to get response from cloud server - No response";
			}
			return result;
		}
		
		protected void handleResponse(String response) {
			// the response may carry an access token, so it is not logged
			Log.d("CloudSubmitActivity", "Response from cloud server received for "+action);
			switch (action) {
			case CLOUD_LOGIN:
				// A reply starting with "{" is parsed as JSON with "token" and "fullname" keys. A
				// missing key throws JSONException and shows the malformed-JSON dialog.
				if (response.startsWith("{")) {
					String cloud_access_token = null;
					String cloud_username = null;
					try {
						JSONObject json = new JSONObject(response);
						cloud_access_token = json.getString("token");
						cloud_username = json.getString("fullname");
						// Only a 32-character token is stored, together with the full name; any
						// other length leaves the preferences unchanged and shows the
						// malformed-token dialog.
						if (cloud_access_token.length() == 32 ) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("cloud_access_token", cloud_access_token);
							editor.putString("cloud_username", cloud_username);
							editor.commit();
							CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_success_title, R.string.cloud_success_message, 2000L);
						} else {
							CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, R.string.cloud_error_malformed_token, 3000L);
						}
					} catch (JSONException ex) {
						Log.d("CloudSubmitActivity", "JSONException when decoding the provided login information: "+response);
						CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, R.string.cloud_error_malformed_json, 3000L);
					}
				} else if (response.startsWith("Error: ")) {
					CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, CloudStaticFunctions.decodeErrorMessage(CloudSubmitActivity.this.getResources(), response), 3000L);
					// Any "Error: " reply to a login also calls clearAccessToken after showing the
					// decoded message.
					CloudStaticFunctions.clearAccessToken(getBaseContext(), prefs);
				} else {
					CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, R.string.cloud_error_bad_response, 3000L);
				}
				break;
			case CLOUD_REGISTER:
			case CLOUD_RESET_PASSWORD2:
				if (response.startsWith("Success ")) {
					// The token is whatever follows "Success " including its space. "Success "
					// followed by 32 characters gives a token of length 32, which is stored. A
					// reply of exactly "Success" lacks the trailing space, so it goes to the
					// bad-response branch.
					String cloud_access_token = response.substring("Success ".length());
					if (cloud_access_token.length() == 32 ) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("cloud_access_token", cloud_access_token);
						editor.commit();
						CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_success_title, R.string.cloud_success_message, 2000L);
					} else {
						CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, R.string.cloud_error_malformed_token, 3000L);
					}
				} else if (response.startsWith("Error: ")) {
					CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, CloudStaticFunctions.decodeErrorMessage(CloudSubmitActivity.this.getResources(), response), 3000L);
					CloudStaticFunctions.clearAccessToken(getBaseContext(), prefs);
				} else {
					CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, R.string.cloud_error_bad_response, 3000L);
				}
				break;
			case CLOUD_RESET_PASSWORD1:
				// The first reset step expects exactly "Success" with no token, and records a
				// timestamp before moving to the second step.
				if (response.equals("Success")) {
					CloudStaticFunctions.setResetPassword2Timestamp(prefs);
					// Switching to CLOUD_RESET_PASSWORD2 state
					Intent intent = new Intent(getBaseContext(), CloudSubmitActivity.class);
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        // The new instance carries CLOUD_RESET_PASSWORD2 as its action; finishing this
			        // one keeps the first-step form from remaining behind it.
			        intent.putExtra("action", CloudRegisterAction.CLOUD_RESET_PASSWORD2);
			        startActivity(intent);
			        // The current activity is no longer valid:
			        finish();
				} else if (response.startsWith("Error: ")) {
					CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, CloudStaticFunctions.decodeErrorMessage(CloudSubmitActivity.this.getResources(), response), 3000L);
				} else {
					CloudStaticFunctions.showResourceDialog(CloudSubmitActivity.this, handler, R.string.cloud_error_title, R.string.cloud_error_bad_response, 3000L);
				}
				break;
			}
		}
	}
}
