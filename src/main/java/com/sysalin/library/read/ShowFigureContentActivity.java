/*
 * Displays an HTML fragment in a zoomable WebView and resolves its relative links against a
 * supplied base URL. The fragment and base URL arrive only through the launching Intent's extras,
 * which JsBridge.showFigureContent writes. Every pause records a timestamp in the app's default
 * preferences, and Up finishes the activity.
 */
package com.sysalin.library.read;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.cloud1.CloudStaticFunctions;

/**
 * Shows a figure or table of the book in a zoomable web view.
 */
public class ShowFigureContentActivity extends Activity {
    private final String TAG = "ShowFigureContentActivity";
    private WebView webView ;
    private String figureContent;
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_figure_content);
        final ActionBar actionBar = getActionBar();
        final Resources res = getResources();
        // The bool resource decides whether the action bar shows the figure title or no title, and
        // Up navigation is enabled in both cases.
        if(res.getBoolean(R.bool.action_bar_set_display_show_title_enabled)){
            actionBar.setTitle(R.string.title_show_figure);
            actionBar.setDisplayShowTitleEnabled(true);
        }else{
            actionBar.setDisplayShowTitleEnabled(false);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.show_figure_web_view);
        Intent intent = getIntent();
        // These keys must match the ones JsBridge.showFigureContent writes.
        baseUrl = intent.getStringExtra("base_url");
        figureContent = intent.getStringExtra("figureContent");
        Log.d(TAG, "Figure content: " + figureContent + "baseUrl: "+baseUrl);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // The base URL lets relative stylesheet and image references in the fragment resolve. The
        // content is loaded as UTF-8 HTML with no history URL.
        webView.loadDataWithBaseURL(baseUrl, figureContent, "text/html", "UTF-8", null);
        Log.d(TAG, "figure content & css file accepted , web view show image/table");
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's own history only while it has focus, and otherwise
        // closes the activity.
        if (webView.isFocused() && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences preferences =((EpubReaderApplication)getApplication()).getDefaultPreferences();
        CloudStaticFunctions.setSkipEpubReloadTimestamp(preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
