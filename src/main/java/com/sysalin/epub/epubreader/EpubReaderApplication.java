/*
 * Application subclass that sets up the notification library, the OPDS registry and the
 * CryptFilesManager once at startup. It then acts as a process-wide holder for lazily built shared
 * objects: default preferences, the Google Analytics tracker and the FacebookSharer. It also keeps
 * a single reader web view across activities. A caller stores it with setWebView, then calls
 * initWebView to add the JavaScript bridge and web view client. Only after that may
 * attachReadActivity bind them to a reading screen.
 */
package com.sysalin.epub.epubreader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.cloud1.CloudAppInfoUpdateTask;
import com.sysalin.library.notify.NotifyLibrary;
import com.sysalin.library.opds.OpdsRegistry;
import com.sysalin.library.read.DelayedLoadWebView;
import com.sysalin.library.read.JsBridge;
import com.sysalin.library.read.ReadActivity;
import com.sysalin.library.read.ReadWebViewClient;

import junit.framework.Assert;

public class EpubReaderApplication extends Application implements OpdsRegistry.TrackerProvider {

	private SharedPreferences sharedPreferences=null;
	private Tracker tracker=null;
	private FacebookSharer facebookHelper=null;
	private DelayedLoadWebView webView=null;
	private JsBridge bookStatusInterface=null;
	private ReadWebViewClient webViewClient=null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(EpubReaderApplication.class.getSimpleName(), "STATE CHECK: entered EpubReaderApplication.onCreate");

	    // The host callbacks forward a refreshed push token to CloudAppInfoUpdateTask and report
	    // this class's hard-coded version values.
	    NotifyLibrary.initialize(MainActivity.class, new NotifyLibrary.NotifyHost(){
			@Override
			public void onTokenRefreshed(Application app, SharedPreferences prefs, String gcmToken){
				CloudAppInfoUpdateTask.start(app, prefs, gcmToken);
			}

			@Override
			public int getVersionCode(){
				return EpubReaderApplication.this.getVersionCode();
			}

			@Override
			public String getVersionName(){
				return EpubReaderApplication.this.getVersionName();
			}

		}, getDefaultPreferences());

		// Passes this instance as the tracker provider, which is why the class implements
		// OpdsRegistry.TrackerProvider.
		OpdsRegistry.configure(HelpActivity.class, EpubBookListActivity.class, OPDSActivity.class, this);

		// Uses a separate private preferences file, kept apart from the default preferences
		// returned by getDefaultPreferences.
		CryptFilesManager.initialize(getApplicationContext(), getApplicationContext().getSharedPreferences("com.sysalin.epub.epubreader.PRIVATE_PREFERENCES", Context.MODE_PRIVATE));

		Log.d(EpubReaderApplication.class.getSimpleName(),"has been created.");

		//Store the application context statically for BadEpubException
		BadEpubException.setAppContext(getApplicationContext());
	}

	/**
	 * Hard-coded version values. The notification host reports them, and HelpActivity writes both
	 * into its help pages.
	 */
	public int getVersionCode() {
		return 149;
	}

	public String getVersionName() {
		return "2.64";
	}

	/**
	 * Synchronized lazy getter, like getTracker and getFacebookHelper below. The first caller
	 * builds the instance, and every later caller on any thread gets that same object.
	 */
	public synchronized SharedPreferences getDefaultPreferences(){
		if(sharedPreferences==null){
			sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return sharedPreferences;
	}

	@Override
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		return tracker;
	}

	public synchronized FacebookSharer getFacebookHelper(){
		if(facebookHelper==null){
			facebookHelper=new FacebookSharer(this);
		}
		return facebookHelper;
	}

	public DelayedLoadWebView getWebView() {
		return webView;
	}

	public void setWebView(DelayedLoadWebView rwv) {
		webView = rwv;
	}

	/**
	 * True only after a non-null view has been stored with setWebView and initWebView has then
	 * run.
	 */
	public boolean isReady(){
		return (webView != null) && (bookStatusInterface != null) && (webViewClient != null);
	}

	public void initWebView(){
		// Fails with an assertion error if setWebView was not called first. Calling this again
		// builds a fresh bridge and client, with no reading activity attached to them.
		Assert.assertNotNull("ReadiumWebView was not constructed", webView);

		bookStatusInterface = new JsBridge(webView, getDefaultPreferences());
		// Page scripts reach the bridge under the name bookstatus, so the JavaScript side must use
		// exactly that name.
		webView.addJavascriptInterface(bookStatusInterface, "bookstatus");

		webViewClient=new ReadWebViewClient();
		webView.setWebViewClient(webViewClient);
	}

	/**
	 * Requires initWebView to have run first; otherwise both fields are null and this throws a
	 * NullPointerException.
	 */
	public void attachReadActivity(ReadActivity act, EpubRecord epubRecord, TextSelectionSupport selectionSupport){
		bookStatusInterface.attach(act, epubRecord);
		webViewClient.attach(act, epubRecord, selectionSupport);
	}

}
