package com.sysalin.library.read;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.sysalin.epub.epubreader.CryptFilesManager;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.LocalizedAssets;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.EpubBook.SpineItem;
import com.sysalin.library.cloud1.CloudLogcat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.CipherInputStream;

/**
 * Routes WebView loads for the reader. Book files under the epub directory URL are decrypted and
 * served, with chapter files also getting extra head HTML. Links outside that directory go to an
 * ACTION_VIEW intent. Files under the www asset folder are served from localized assets. Other
 * local files are not served, so a book's script reads nothing outside its book.
 */
public final class ReadWebViewClient extends WebViewClient {
    
    private ReadActivity activity;
    private EpubRecord epubBook;
	private TextSelectionSupport textSelection;
    
    /**
     * Must be called before the WebView loads anything, because the callbacks dereference activity
     * and epubBook without null checks.
     */
    public void attach(ReadActivity activity, EpubRecord epubBook, TextSelectionSupport textSelection) {
        this.activity = activity;
        this.epubBook = epubBook;
		this.textSelection = textSelection;
    }
    
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        CloudLogcat.log("ReadWebViewClient", "Error loading URL: error=" + errorCode + ", description=" + description
            + ", failing URL: " + failingUrl);
    }
   
    /**
     * Returning true stops the WebView from loading a foreign URL itself after it has been handed
     * to another app. Book-internal links return false and are loaded by the WebView, passing
     * through shouldInterceptRequest.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        String cachePrefix = activity.getEpubDirectoryUrl();
        
        CloudLogcat.log("ReadWebViewClient", "shouldOverrideUrlLoading: cacheprefix=" + cachePrefix
            + ", url=" + url + "<");
        if (!url.startsWith(cachePrefix)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                CloudLogcat.log("ReadWebViewClient", "shouldOverrideUrlLoading: no app opens " + url);
            }
            handled = true;
        }
        return handled;
    }
    
    /**
     * Returning null lets the WebView load the URL on its own. That happens after any IOException
     * and for URLs that are not local files. Other local files get an empty response.
     */
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse ret = null;
        if (url.startsWith(activity.getEpubDirectoryUrl())) {
            String filePath = url.substring("file://".length());
            SpineItem item =
                epubBook.findSpineItemByFilePath(filePath);

            // Spine items get the item's head HTML and the activity style injected before
            // "</head>". Other resources are only decrypted.
            if (item != null) {
                // this is a resource to inject some styling into

                try {
                    String headHtml = item.getHeadAppend()
                        + activity.getStyleHtml();

                    CloudLogcat.log("ReadWebViewClient", "shouldInterceptRequest: Trying to load file "
                        + url.substring("file://".length()) + " and append " + headHtml);

                    // The flag is set before the delayed runnable is posted, and the runnable
                    // rechecks it under the same lock. Clearing it within the second therefore
                    // suppresses the dialog.
                    synchronized (activity.lock) {
                        activity.waitDialogShowing = true;
                    }
                    // show a progress dialog only if the page is still loading after a second
                    Handler handler = new Handler(Looper.getMainLooper());
                    
                    Runnable dialogOpeningRunnable = new Runnable() {
                        public void run() {
                            synchronized (activity.lock) {
                                if (activity.waitDialogShowing) {
                                    // The null check keeps a second dialog from opening over one
                                    // that is still showing.
                                    if (activity.waitDialog == null) {
                                        activity.waitDialog = 
                                        ProgressDialog.show(activity,activity.getString(R.string.preparing_the_next_chapter_for_display), "", true);
                                    }
                                } else {
                                    CloudLogcat.log("ReadWebViewClient", "Page flipping progress dialog opening was cancelled due to lack of delay during page flipping");
                                }
                            }
                        }
                    };
                    handler.postDelayed(dialogOpeningRunnable, 1000);
                    // The free-book flag is passed to createDecryptionCipher, so it is read for
                    // each request.
                    boolean nullCipher = epubBook.isFree();
                    // The 32768-byte buffer sits under HeadInjectingStream, which reads one byte
                    // at a time until the key has been replaced.
                    HeadInjectingStream encodedStream =
                        new HeadInjectingStream(
                        new BufferedInputStream(
                        new CipherInputStream(
                        new FileInputStream(new File(filePath)),
                        CryptFilesManager.getInstance().createDecryptionCipher(nullCipher)), 32768),
                        "</head>", headHtml + "</head>");

                    ret =
                    new WebResourceResponse("text/html", "UTF-8", encodedStream);
                } catch (IOException ioe) {
                    CloudLogcat.log("ReadWebViewClient", "shouldInterceptRequest: file not found, corresponding to url "
                        + url);
                }

            } else {
                try {
                    boolean nullCipher = epubBook.isFree();
                    BufferedInputStream encodedStream =
                        new BufferedInputStream(
                        new CipherInputStream(new FileInputStream(new File(filePath)),
                        CryptFilesManager.getInstance().createDecryptionCipher(nullCipher)));
                    // No MIME type is given for non-chapter resources.
                    ret = new WebResourceResponse(null, "UTF-8", encodedStream);
                } catch (IOException ioe) {
                    CloudLogcat.log("ReadWebViewClient",
                        "shouldInterceptRequest: file not found, corresponding to url " + url);
                }
            }
        } else if (url.startsWith("file:///android_asset/www/")) {
            String dirName = "www";
            try {
                CloudLogcat.log("ReadWebViewClient", "shouldInterceptRequest: Trying to load asset "
                    + url.substring("file://".length()));
                String subString = url.substring(25);
                int i = subString.indexOf(".js?");
                // Only ".js" URLs have their query string cut. Any other query string stays part
                // of the asset name.
                String trimmedString = (i == -1) ? subString : subString.substring(0, i + ".js".length());
                // asset file names starting with an underscore are looked up with a "j_" prefix
                trimmedString = trimmedString.replaceAll("\\/_", "/j_");
                LocalizedAssets.AssetStream as = LocalizedAssets.openLocalizedAsset(activity, activity.getAssets(), dirName, trimmedString);
                if (as != null) {
                    // Asset responses are always labelled text/html, whatever the file extension.
                    ret =
                    new WebResourceResponse("text/html", "UTF-8", as.stream);
                } else {
                    // Thrown so a missing asset is logged by the same catch as an open failure.
                    throw new IOException("Asset file not found");
                }
            } catch (IOException ioe) {
                CloudLogcat.log("ReadWebViewClient", "shouldInterceptRequest: asset not found, corresponding to url "
                    + url);
            }
        } else if (url.startsWith("file:")) {
            ret = new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        return ret;
    }
    
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		if (textSelection != null) {
			textSelection.onScaleChanged(oldScale, newScale);
		}
	}

	/**
	 * Releases the latch that DelayedLoadWebView.loadUrl waits on. The cast requires this client
	 * to be installed only on a DelayedLoadWebView, otherwise it throws ClassCastException.
	 */
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		((DelayedLoadWebView)view).releaseLoadLatch();
	}

}
