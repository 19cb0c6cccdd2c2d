/*
 * Holds every loadUrl call until releaseLoadLatch has been called, then performs the load on the
 * main thread. Each call queues an AsyncTask on one shared single-thread executor. The task's
 * background step blocks on the latch, and onPostExecute then runs the real load. The latch starts
 * at one and never resets, so after the first release later calls pass straight through.
 * loadDataWithBaseURL is not held.
 */
package com.sysalin.library.read;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sysalin.epub.epubreader.R;
import com.sysalin.library.cloud1.CloudLogcat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DelayedLoadWebView extends ZoomWebView {

	private static final String  TAG = DelayedLoadWebView.class.getSimpleName();
    /**
     * Counted down by releaseLoadLatch, which ReadWebViewClient calls from onPageFinished.
     */
    CountDownLatch pageLatch = new CountDownLatch(1); 
    /** Keeps the loads in their order without holding up the app's other background tasks. */
    private static final Executor LOAD_EXECUTOR = Executors.newSingleThreadExecutor();
	public DelayedLoadWebView(Context context) {
		super(context);
	}
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);

	}
	
	@Override
	public void loadUrl(final String url) {

		AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {
				loadNow(result);
			}

			@Override
			protected void onCancelled() {
				Toast.makeText(getContext(), getContext().getString(R.string.webview_init_failure), Toast.LENGTH_SHORT).show();
			}

			@Override
			protected Void doInBackground(Void... params) {
                try {
					CloudLogcat.log(TAG, "loadUrl will wait for the latch to release");
    				pageLatch.await();
					CloudLogcat.log(TAG, "loadUrl is proceeding after the latch has been released");
                } catch (InterruptedException e) {
                    e.printStackTrace();
					// Cancelling makes AsyncTask run onCancelled instead of onPostExecute, so the
					// URL is not loaded and a toast is shown.
					cancel(true);
                }
				return null;
			}

			protected void loadNow(Void result) {
				CloudLogcat.log(TAG, "loadUrl is finally going to execute the url: " + url);
				DelayedLoadWebView.super.loadUrl(url);
			}

		};
		
		loadTask.executeOnExecutor(LOAD_EXECUTOR);

	}
	
	public void releaseLoadLatch() {
		CloudLogcat.log(TAG, "page loading has finished, will count down the latch");
		pageLatch.countDown();
	}
}
