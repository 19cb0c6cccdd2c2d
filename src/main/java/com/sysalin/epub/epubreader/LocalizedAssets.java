package com.sysalin.epub.epubreader;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks up an asset by the current locale, from the most specific name to the plain base name.
 */
public final class LocalizedAssets {

	public static class AssetStream {
		
		public AssetStream(String path, InputStream stream) {
			this.path = path;
			this.stream = stream;
		}
		
		public String path;
		public InputStream stream;
	}
	
	/**
	 * 
	 * Returns null if nothing is found.
	 * 
	 * @param context
	 * @param assets
	 * @param basename
	 * @param extension
	 * @return the asset URL together with its open stream
	 */
	public static AssetStream openLocalizedAsset(Context context, AssetManager assets, String basename, String extension) {
		
		String path = null;
		InputStream stream = null;
		String language = context.getResources().getConfiguration().locale.getLanguage();
		String variant = context.getResources().getConfiguration().locale.getVariant();
		// With no locale variant the first attempt repeats the language lookup. For example,
		// "help" with ".html" and language "de" tries "help-de.html" twice, then "help.html".
		if (variant.isEmpty()) {
			variant = language;
		}
		// try to use the language and the variant (/country)
		try {
			path = basename+"-"+variant+extension;
			stream = assets.open(path);
		} catch (IOException e) {
			// nothing to do, the stream isn't open
		}
		// try the default language for that country
		if (stream==null) {
			try {
				path = basename+"-"+language+extension;
				stream = assets.open(path);
			} catch (IOException e) {
				// nothing to do, the stream isn't open
			}
		}
		// get the default 
		if (stream==null) {
			try {
				path = basename+extension;
				stream = assets.open(path);
			} catch (IOException e) {
				// nothing to do, the stream isn't open
			}
		}
		if (stream != null) {
			// path holds the last name tried, which is the one that opened, so the URL matches the
			// stream. The caller must close the stream.
			return new AssetStream("file:///android_asset/"+path, stream);
		} else {
			return null;
		}
		
	}
}
