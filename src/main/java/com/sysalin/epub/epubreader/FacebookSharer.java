/*
 * Shares a book's title, description and purchase link on Facebook. The constructor sets up the
 * SDK, one callback manager, a login callback and a share callback. shareEpub builds the link
 * content and either shares at once when an access token exists, or stores the content and starts
 * a web login whose success callback finishes the share. Login and share results arrive only if
 * the host activity passes its activity results to the manager from getCallbackManager. Errors and
 * cancellations appear as alerts that close after three seconds.
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;

/*
 * Shares the purchase link of an epub on Facebook.
 */
public class FacebookSharer {

	private CallbackManager callbackManager;

	private Context context;

	private ShareDialog shareDialog;
	private Activity activity; // Used for login and alerts
	private MessageCallback callback;
	private FacebookCallback<Sharer.Result> shareCallback;

	
	/**
	 * Pending share, left set only while a login started by shareEpub is under way; cleared once
	 * sharing starts so a later login does not share again.
	 */
	private ShareContent content = null;

	
	public interface MessageCallback {
		void onMessage(String message);
	}
	
	FacebookSharer(Context context) {
		
		this.context = context;

		com.facebook.FacebookSdk.sdkInitialize(context);

		callbackManager = CallbackManager.Factory.create();
		// Callback registration

		LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY).registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "Facebook login callback: onSuccess");
						// A login with no pending content does nothing further.
						if (content!=null) {
							if (hasReadPermission()) {
								if (ShareDialog.canShow(ShareLinkContent.class)) {
									shareDialog.show(content);
									// The dialog's outcome is not known yet, hence the "maybe"
									// message; callback is the one stored by the latest shareEpub.
									callback.onMessage(FacebookSharer.this.context.getString(R.string.facebook_share_success_maybe_message));
								} else {
									// Without the dialog, the share is posted directly and its
									// outcome reaches shareCallback.
									ShareApi.share(content, shareCallback);
								}
								content = null;
							} else {
								Log.d(TAG,"Entered login callback without having logged in and obtained any read permission");
							}
						}
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "Facebook login was cancelled/2");
					}

					@Override
					public void onError(FacebookException error) {
						Log.d(TAG, "Facebook login ended with an error/2");
						Log.d(TAG, String.format("Facebook Error/2: %s",
								error.toString()));
						
						String title = FacebookSharer.this.context.getString(R.string.facebook_login_error);
						// Note that getMessage may be null!

						String alertMessage = error.getMessage();

						// Alerts use the activity stored by the latest shareEpub.
						showAlert(title, alertMessage, activity);
					}
				});

		shareCallback = new FacebookCallback<Sharer.Result>() {

			public void onCancel() {
				Log.d(TAG, "Facebook sharing was cancelled/1");
				
				// A cancelled share reuses the login error title.
				String title = FacebookSharer.this.context.getString(R.string.facebook_login_error);
				String alertMessage = FacebookSharer.this.context.getString(R.string.facebook_cancelled);

				showAlert(title, alertMessage, activity);

			}

			public void onError(FacebookException exception) {

				
				Log.d(TAG, String.format(
						"Facebook sharing Error 1: %s, message: %s",
						exception.toString(), exception.getMessage()));
				
				String title = FacebookSharer.this.context.getString(R.string.facebook_share_error);
				String alertMessage = exception.getMessage();

				showAlert(title, alertMessage, activity);

			}

			public void onSuccess(Sharer.Result result) {
				Log.d(TAG, "Facebook sharing success/1, result postId="
						+ result.getPostId());
				
				callback.onMessage(FacebookSharer.this.context.getString(R.string.facebook_share_success_message));

				// The toast appears only when Facebook returned a post id.
				if (result.getPostId() != null) {
					
					Toast.makeText(FacebookSharer.this.context,
							FacebookSharer.this.context.getString(R.string.facebook_share_success),
							Toast.LENGTH_SHORT).show();
					
				}

			}

		};

		
	}
	
	/**
	 * Shares only when the book has a purchase URL; otherwise nothing happens and callback is
	 * never called. A null description is replaced by the share description string.
	 */
	public void shareEpub(Activity activity, EpubRecord epub, String description, MessageCallback callback) {
		Log.d(TAG, "shareEpub with DC_TITLE="+epub.getTitle()+" and PURCHASE_URL="+epub.getPurchaseUrl());
		
		ShareLinkContent.Builder bld = new ShareLinkContent.Builder();
		
		bld.setContentTitle(epub.getTitle());
		
		if (description==null) {
		description = activity.getString(R.string.facebook_share_epub_description); 
		}
		
		bld.setContentDescription(description);
		
		String purchaseUrl = epub.getPurchaseUrl();
		
		// With a null or empty URL nothing is stored, no login starts and callback is never
		// called.
		if (purchaseUrl==null || purchaseUrl.isEmpty()) {
			Log.d(TAG, "Empty purchase URL for "+epub.getTitle()+" - cannot share.");
		} else {		
			bld.setContentUrl(Uri.parse(purchaseUrl));
		
			content = bld.build();
			
			// These fields are overwritten on every call, so callbacks from an earlier share
			// report through the newest activity and callback.
			this.activity = activity;
			this.callback = callback;
			
			// The share dialog is created here because it needs the activity
			
			shareDialog = new ShareDialog(activity);
			
			// Each call creates a new dialog but registers it on the same callback manager, so its
			// result reaches shareCallback.
			shareDialog.registerCallback(callbackManager, shareCallback);
			
			if (hasReadPermission()) {
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					Log.d(TAG, "has read permission and ShareDialog.canShow() - will share using mShareDialog.show()");					
					shareDialog.show(content);
					callback.onMessage(FacebookSharer.this.context.getString(R.string.facebook_share_success_maybe_message));
				} else {
					Log.d(TAG,"has read permission but not ShareDialog.canShow() - will share using ShareApi.share()");
					ShareApi.share(content, shareCallback);
				}
				// Sharing has started here, so only the login branch keeps content pending.
				content = null;
			} else { // ask for read permissions first; sharing continues in the login callback
				Log.d(TAG,"Need to login to get read permissions 1");				
				// An empty permission list: the login only serves to obtain an access token.
				LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY).logInWithReadPermissions(activity, new ArrayList<String>());
			}
		}
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}
	
	/**
	 * Return true if there is a valid access token.
	 */
	public boolean isLoggedIn() {
		// Any current access token counts as logged in.
		return hasReadPermission();
	}
	
    /**
     * Logs out of Facebook.
     */
	public void logOut() {
		Log.d(TAG,"Logging out");
		LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY).logOut();
	}

	private final static String TAG = "FacebookInterface";
	
	
	private boolean hasReadPermission() {
		// Only checks that a token exists; its permissions are not inspected.
		return AccessToken.getCurrentAccessToken() != null;
	}
	
	private void showAlert(String title,String message,Activity activity) {

	    Log.d(TAG, "showAlertMessage, title=\"" + title + "\", message=\"" + message + "\"");
	    // Needs a live activity; the Handler below binds to the calling thread's looper, so this
	    // runs on the UI thread.
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    
	    builder.setTitle(title).setMessage(message);
	    final AlertDialog dialog = builder.create();
	    dialog.show();
	    // Hide after some seconds
	    final Handler handler = new Handler();
	    final Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	            dialog.dismiss();
	        }
	    };
	    // Dismisses the alert 3000 ms, that is three seconds, after it is shown.
	    handler.postDelayed(runnable, 3000L);

	}

	
}
