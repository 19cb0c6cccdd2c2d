/*
 * Lets the user change reading display settings (font size, font family, line spacing, background
 * theme and page-flip animation duration) on a two-tab screen, and previews each change live in
 * two sample web views. onCreate loads the current values from the application's shared
 * preferences into fields. It wires each control to a setter that updates the field and stages the
 * value in one lazily created editor, then calls applyThemeStyles on both previews, which injects
 * the combined style through a javascript: URL. Staged values are committed only when a dismiss
 * button is pressed. Public static helpers parse font names from the bundled stylesheet and read
 * back the stored, clamped font size.
 */
package com.sysalin.epub.epubreader;

import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.sysalin.library.cloud1.CloudStaticFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")  // for TabActivity
public class PreferencesActivity extends TabActivity {	
	/**
	 * Preferences obtained from the application; the initial values are read from it and the
	 * shared editor is created from it.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Created by whichever setter runs first and reused by the rest, so the single commit in the
	 * dismiss handler writes every staged change; stays null when nothing was changed.
	 */
	private SharedPreferences.Editor prefsEditor = null;
	private com.google.android.gms.analytics.Tracker tracker;
	/**
	 * An exponent of 1.2, not a point size: the preview uses 100 * 1.2^fontSize percent, so 0
	 * gives 100% and -2 gives about 69%.
	 */
	private float fontSize;
	private int animationDuration; 
	/**
	 * A CSS line-height value such as "133%", inserted unchanged into the injected style.
	 */
	private String lineSpacing;
	/**
	 * Matched against "indie-theme", "sepia-theme" and "night-theme"; any other value, including
	 * "default", renders black on white.
	 */
	private String backgroundTheme;
	/**
	 * CSS font-family name picked from the list, or null to leave the stylesheet's own font in
	 * effect.
	 */
	private String fontFamily;
	
	/**
	 * Indicator button for each tab id, so the tab listener can mark which one is showing.
	 */
	private HashMap<String,Button> tabButtons;
	/**
	 * Font names parsed from the bundled stylesheet; list row i + 1 shows fontFaces[i] because row
	 * 0 is the "original font" entry.
	 */
	private String[] fontFaces;
	private ListView fontsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);

		EpubReaderApplication application = (EpubReaderApplication) getApplication();
		tracker = application.getTracker();

		setFinishOnTouchOutside(true);
		
		prefs = application.getDefaultPreferences(); 
		backgroundTheme = prefs.getString("DISP_PREF.background_theme", "default");
		// Goes through getStoredFontSize so the starting value is already clamped to -2..6.1.
		fontSize = getStoredFontSize(prefs, getApplicationContext());
		animationDuration = prefs.getInt("DISP_PREF.animation", getApplicationContext().getResources().getInteger(R.integer.animation_duration_pageflipping_msec));
		lineSpacing = prefs.getString("DISP_PREF.line_spacing", "133%");
		fontFamily = prefs.getString("DISP_PREF.font", null);
		
		TabHost tabHost = getTabHost();

		tabButtons = new HashMap<String,Button>(2);
		
		// The tab ids "basic" and "fonts" double as the keys of tabButtons.
		TabHost.TabSpec basicTab = tabHost.newTabSpec("basic");
		Button b1 = createTabButton(R.string.preferences_tab_basic); 
		tabButtons.put("basic", b1);
		basicTab.setIndicator(b1);
		basicTab.setContent(R.id.tab_basic);
		tabHost.addTab(basicTab);
		
		TabHost.TabSpec fontsTab = tabHost.newTabSpec("fonts");
		Button b2 = createTabButton(R.string.preferences_tab_fonts);
		tabButtons.put("fonts", b2);
		fontsTab.setIndicator(b2);
		fontsTab.setContent(R.id.tab_fonts);
		tabHost.addTab(fontsTab);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Log.d("PreferencesActivity", "switched to tab " + tabId);
				// Each button is selected only when its key equals the new tab id, so exactly one
				// indicator looks selected.
				for(Map.Entry<String, Button> p : tabButtons.entrySet()){
			        Button b = p.getValue();
			        b.setSelected(p.getKey().equals(tabId));
			    }
			}
		});
		// The listener was attached after the tabs were added, so it never ran for the initial tab
		// "basic"; its button is selected by hand.
		tabButtons.get("basic").setSelected(true);

		// Customize the two demo web views:
		
		final WebView webViewDemo1 = loadDemoWebView(R.id.WebViewDemo1);
		// Both previews show the same settings, so every handler below restyles both of them.
		final WebView webViewDemo2 = loadDemoWebView(R.id.WebViewDemo2);
		
		View.OnClickListener onClickDismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The setters only stage values; this is the only place in the class that commits
				// them.
				if (prefsEditor != null) { prefsEditor.commit(); }
				CloudStaticFunctions.setSkipEpubReloadTimestamp(prefs);
				finish();
			}
		};
		
		findViewById(R.id.preferences_dismiss_button1).setOnClickListener(onClickDismiss);
		findViewById(R.id.preferences_dismiss_button2).setOnClickListener(onClickDismiss);
		
		SeekBar sliderFontSize =  (SeekBar)findViewById(R.id.size_seekbar);
		 sliderFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			 @Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			 @Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			 @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps slider progress to the exponent: progress 0 gives -2.0, and progress 63
				// gives about 0.0, which is 100%.
				fontSize = (progress / 31.48148f) + (-2.0f);
				 setFontSize(fontSize);
				 applyThemeStyles(webViewDemo1);
				 applyThemeStyles(webViewDemo2);
			}
		});		
		 // START - Set the font size for mobile display to the best position
		 final int progint = (int)((fontSize - (-2.0f)) * 31.48148f);
		 // Inverse of the mapping above, truncated by the int cast: fontSize 1.0 gives 94.44, so
		 // progress 94.
		 sliderFontSize.setProgress(progint);
		 // END
		 
		 fontsListView = (ListView) findViewById(R.id.fonts_listview);
		// In landscape orientation - place the scroll bar on the left side 
		int orientation = getResources().getConfiguration().orientation;
		// In landscape the list scroll bar is moved to the left edge.
		if (orientation  == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			fontsListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		}
		
		try {
			fontFaces = readFontFamilies(getAssets().open("www/css/_fonts.css"));
		} catch (IOException e) {
			Log.d("PreferencesActivity", "problem retrieving font faces list");
			e.printStackTrace();
			// If the stylesheet can't be read, the empty array leaves only the "original font" row
			// in the list.
			fontFaces = new String[0];
		}

		final String[] listItems = new String[fontFaces.length + 1];
		listItems[0] = getString(R.string.preference_font_original);

		for (int ii = 0; ii < fontFaces.length; ii++) {
			listItems[ii + 1] = fontFaces[ii];
		}
		
		ArrayAdapter<String> fontsAdapter = new ArrayAdapter<String>(this, R.layout.fonts_list_item, listItems) {
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        TextView view =(TextView) super.getView(position, convertView, parent);
		        // Text comes from listItems by position, so row 0 shows the localized "original"
		        // label.
		        view.setText(listItems[position]);
		        return view;
		    }
		};

		fontsListView.setAdapter(fontsAdapter);
		fontsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 maps to null, which removes the font-family override; other rows are
				// shifted down by one into fontFaces.
				String fontName = position == 0 ? null : fontFaces[position - 1];
				setFontFamily(fontName);
				applyThemeStyles(webViewDemo1);
				applyThemeStyles(webViewDemo2);
			}
		});
		
	       SeekBar sliderAnimationSpeed =  (SeekBar)findViewById(R.id.animation_speed_seekbar);
	       sliderAnimationSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	             @Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
	             @Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
	             @Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            	 // Progress is used directly as the stored duration, in the same units as the
	            	 // animation preference.
	            	 animationDuration  = progress; 
					setAnimationDuration(animationDuration);
				}
			});		
	       
	       // The maximum is raised before setProgress, so a stored duration up to 700 is not
	       // clamped to a smaller earlier maximum.
	       sliderAnimationSpeed.setMax(700); 
	       
			 // START - Set the animation speed slider to the best position
			 sliderAnimationSpeed.setProgress(animationDuration);
			 // END - Set the animation speed slider to the best position
			 
				View singlespace = findViewById(R.id.imageButtonSingle);
				singlespace.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)  {
						// The three spacing buttons store the fixed values "133%", "200%" and
						// "267%"; "133%" is also the default used when nothing is stored.
						setLineSpacing("133%");
						applyThemeStyles(webViewDemo1);
						applyThemeStyles(webViewDemo2);
				}
		});
            
       
			View onehalfspace = findViewById(R.id.imageButtonOneandhalf);
            
			onehalfspace.setOnClickListener(new View.OnClickListener() {

                       @Override
                       public void onClick(View v)  {

                             
    						setLineSpacing("200%");
    						applyThemeStyles(webViewDemo1);
    						applyThemeStyles(webViewDemo2);
                    }
           });
       
			View doublespace = findViewById(R.id.imageButtonDouble);
            
			doublespace.setOnClickListener(new View.OnClickListener() {

                       @Override
                       public void onClick(View v)  {

                             
    						setLineSpacing("267%");
    						applyThemeStyles(webViewDemo1);
    						applyThemeStyles(webViewDemo2);
                    }
           });
			
			View onlytext = findViewById(R.id.imageButtonBlackOnWhite);
            
			onlytext.setOnClickListener(new View.OnClickListener() {

                       @Override
                       public void onClick(View v)  {

                             
    						// Each theme button stores one of the theme names that
    						// applyThemeStyles recognizes.
    						setBackgroundTheme("default");
    						applyThemeStyles(webViewDemo1);
    						applyThemeStyles(webViewDemo2);
                    }
           });
			
			View imageonblack = findViewById(R.id.imageButtonWhiteOnBlack);
            
			imageonblack.setOnClickListener(new View.OnClickListener() {

                       @Override
                       public void onClick(View v)  {

                             
    						setBackgroundTheme("night-theme");
    						applyThemeStyles(webViewDemo1);
    						applyThemeStyles(webViewDemo2);
                    }
           });
			
			View imagesepia = findViewById(R.id.imageButtonSepia);
            
			// The sepia and indie buttons may be missing from the layout in use, so they are wired
			// only when found.
			if (imagesepia != null) {
			imagesepia.setOnClickListener(new View.OnClickListener() {

                       @Override
                       public void onClick(View v)  {

                             
    						setBackgroundTheme("sepia-theme");
    						applyThemeStyles(webViewDemo1);
    						applyThemeStyles(webViewDemo2);
                    }
           });
			}
			
			final View indie = findViewById(R.id.imageButtonIndie);
            
			if (indie != null) {
				indie.setOnClickListener(new View.OnClickListener() {

                       @Override
                       public void onClick(View v)  {

                             
    						setBackgroundTheme("indie-theme");
    						applyThemeStyles(webViewDemo1);
    						applyThemeStyles(webViewDemo2);
                    }
           });
			}
	} 
	
   private WebView loadDemoWebView(int idOfWebViewComponent) {
	   WebView webViewDemo = (WebView) findViewById(idOfWebViewComponent);
	   webViewDemo.loadDataWithBaseURL("file:///android_asset/", 
			   String.format(getBaseContext().getResources().getConfiguration().locale,
			   "<html><head><link href='www/css/_fonts.css' rel='stylesheet' type='text/css' /></head>" + 
				"<body style='width: 100%%; height: 100%%; font-size: 1.2em; display: table;' >" +
				"<div style='display: table-cell; vertical-align: middle; text-align: center;'>" + 
				"%1$s</div></body></html>", getString(R.string.settings_demo_string)),
				"text/html","utf-8", null);
		// Required because applyThemeStyles pushes its style through a javascript: URL.
		webViewDemo.getSettings().setJavaScriptEnabled(true);
		// The page loads asynchronously, so the current settings are pushed again once it has
		// finished.
		webViewDemo.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				applyThemeStyles(view);
			}
		});
		webViewDemo.setWebChromeClient(new WebChromeClient() {
            // Sends page console output to the log; returning true marks the message as handled.
            public boolean onConsoleMessage(ConsoleMessage cm) {
               Log.d("PreferencesActivity", cm.message() + " -- From line "
                             + cm.lineNumber() + " of "
                             + cm.sourceId() );
               return true;
             }
        });
		return webViewDemo; 
	}
	
	/**
	 * Builds a tab indicator button with 28dip bold centered text; the tab listener toggles its
	 * selected state on the tab_indicator background.
	 */
	private Button createTabButton(int textId) {
		 Button b = new Button(this);
		 b.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator));
		 b.setTextColor(getResources().getColor(R.color.dialog_textview_text_color));
		 b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
		 b.setTypeface(Typeface.DEFAULT_BOLD);
		 b.setGravity(Gravity.CENTER);
		 b.setText(getString(textId));
		 return b;
	}
	
	@Override
	  protected void onStart() {
		super.onStart();
		// The screen name is set before the view hit and the "Start" event are sent.
		tracker.setScreenName("Activity~PreferencesActivity");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
		 	.setCategory("Activity")
			.setAction("Start")
			.setLabel("Activity~PreferencesActivity")
		.build());
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// indexOfFont returns -1 for a null or unknown font, and the +1 turns that into row 0; a
		// match at index i becomes row i + 1.
		int indexOfFontFace = PreferencesActivity.indexOfFont(fontFaces, fontFamily) + 1;
		fontsListView.setItemChecked(indexOfFontFace, true);

		fontsListView.setSelection(indexOfFontFace);
	}
	
	@Override
	  protected void onStop() {
	    super.onStop();

		CloudStaticFunctions.setSkipEpubReloadTimestamp(prefs);

		// No screen name is set here, so this hit reuses the one set in onStart.
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
		 	.setCategory("Activity")
			.setAction("Stop")
			.setLabel("Activity~PreferencesActivity")
		.build());
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preferences, menu);
		return true;
	}
	
	/**
	 * Builds a single inline style from the current fields and applies it to the preview's html
	 * element by loading a javascript: URL. This only works because JavaScript was enabled in
	 * loadDemoWebView.
	 */
	private void applyThemeStyles(WebView webView) {
		String themeStyle;
		if ("indie-theme".equals(backgroundTheme)) {
			 // In the Java source \\\" becomes \" in the URL, which escapes the quotes inside the
			 // double-quoted JavaScript string.
			 themeStyle = "color: #000000; background-color: #F9EEE0; background-image: url(\\\"file:///android_asset/www/background_pattern.png\\\");";
		} else if ("sepia-theme".equals(backgroundTheme)) {
			 themeStyle = "color: #000000; background-color: #F9EEE0;";
		}
		else if ("night-theme".equals(backgroundTheme)) {
			 themeStyle = "color: #FFFFFF; background-color: #000000;";
		} else {
			 themeStyle = "color: #000000; background-color: #FFFFFF;";
		}
		
		// fontSize 1 gives 120%, and fontSize -2 gives round(69.44), which is 69%.
		String fontSizeString = String.valueOf(Math.round((float)(100.0 * Math.pow(1.2, fontSize)))) + "%";
		// With size 0, the default theme, no font and "133%", this produces:
		// setAttribute("style","font-size: 100%; color: #000000; background-color: #FFFFFF;
		// line-height: 133%;").
		String cssCommand = "javascript:document.getElementsByTagName(\"html\")[0].setAttribute(\"style\",\"font-size: " + fontSizeString + "; "
				 + (themeStyle) + (fontFamily == null ? "" : (" font-family: " + fontFamily + ";"))
				 + " line-height: " + lineSpacing + ";\")"; 
		Log.d("PreferencesActivity", "Trying to push url=" + cssCommand);
		webView.loadUrl(cssCommand);
	}
		
	private void setFontSize(float fontSize) {
		// Each setter creates the shared editor on first use, then updates the field and stages
		// the value.
		if (prefsEditor == null) { prefsEditor = prefs.edit(); }
		this.fontSize = fontSize;
		prefsEditor.putFloat("DISP_PREF.log_font_size", fontSize);
	}

	private void setLineSpacing(String lineSpacing) {
		if (prefsEditor == null) { prefsEditor = prefs.edit(); }
		this.lineSpacing = lineSpacing;
		prefsEditor.putString("DISP_PREF.line_spacing", lineSpacing);
	}
	
	private void setBackgroundTheme(String backgroundTheme) {
		if (prefsEditor == null) { prefsEditor = prefs.edit(); }
		this.backgroundTheme = backgroundTheme;
		prefsEditor.putString("DISP_PREF.background_theme", backgroundTheme);
	}
	
	private void setAnimationDuration(int animationDuration) {
		if (prefsEditor == null) { prefsEditor = prefs.edit(); }
		this.animationDuration = animationDuration;
		prefsEditor.putInt("DISP_PREF.animation", animationDuration);
	}

	private void setFontFamily(String fontFamily) {
		if (prefsEditor == null) { prefsEditor = prefs.edit(); }
		// An empty name is treated as null; putString with null removes the key, so later reads
		// fall back to their null default.
		this.fontFamily = fontFamily == null || fontFamily.length() == 0 ? null : fontFamily;
		prefsEditor.putString("DISP_PREF.font", this.fontFamily);
	}

	@Override
	protected void onPause() {
		// Runs before the superclass pause handling.
		CloudStaticFunctions.setSkipEpubReloadTimestamp(prefs);
		super.onPause();
	}
	
	/**
	 * Collects the quoted family name from each line of the form font-family: 'Name'; //ff, so
	 * only lines carrying the //ff marker are counted. For example, the line font-family: 'Book
	 * Serif'; //ff yields "Book Serif". The order of the names follows the order of the lines.
	 */
	public static String[] readFontFamilies(InputStream is) throws IOException { 
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		Pattern pattern = Pattern.compile("font-family:\\s*'([^']+)'\\s*;\\s*//ff");
		String line;
		List<String> families = new ArrayList<String>(50);
		while ((line = reader.readLine()) != null) {
			Matcher m = pattern.matcher(line);
			// find() is called once per line, so at most one family is taken from each line.
			if (m.find()) { 
				Log.d("PreferencesActivity", "Found font family " + m.group(1) + " in line:" + line);
				families.add(m.group(1));
			}
		}
		// Closing the reader also closes the given stream.
		reader.close();
		String[] result = new String[families.size()];
		int ii = 0;
		for (String family: families) { result[ii++] = family; }
		return result;
	}

	/**
	 * Linear search; it returns -1 when the name is absent or fontFamily is null, since
	 * equals(null) is false.
	 */
	public static int indexOfFont(String[] fonts, String fontFamily) {
		for (int ii=0; ii < fonts.length; ii++) {
			if (fonts[ii].equals(fontFamily)) {
				return ii;
			}
		}
		return -1;
	}

	/**
	 * A stored size of 2 gives 1.2^2 * 100, which is 144.
	 */
	public static float getFontScalePercent(SharedPreferences prefs, Context context) {
		return (float)(Math.pow(1.2, getStoredFontSize(prefs, context)) * 100.0);
	}

	public static float getStoredFontSize(SharedPreferences prefs, Context context) {
		int default_scale = context.getResources().getInteger(R.integer.default_font_size);
		float fontSize;
		try {
			// The value may have been stored as an int, so a ClassCastException falls back to
			// getInt.
			fontSize = prefs.getFloat("DISP_PREF.log_font_size", default_scale);
		} catch (ClassCastException e) {
			fontSize = prefs.getInt("DISP_PREF.log_font_size", default_scale);
		}
		// Clamped to -2..6.1, so a stored 9 reads as 6.1 and -5 reads as -2.
		return Math.min(Math.max(fontSize, -2.0f), 6.1f);
	}

}
