/*
 * Checked exception that carries an epub's numeric id, a string resource id for the error message
 * and a free-text detail string. The private no-argument constructor falls back to id -1, the
 * unknown-error resource and an empty detail.
 */
package com.sysalin.epub.epubreader;

import android.content.Context;

public class BadEpubException extends Exception {

	private static final long serialVersionUID = 1L;

	private static Context appContext = null; // A place for storing the application context

	private final int mEpubID;
	private final int mErrorMessage;
	private final String mDetails;
	
	public static void setAppContext(Context appContext) {
		BadEpubException.appContext = appContext;
	}

	private BadEpubException(){   //So that there are no *accidental* constructions without parameters
		mEpubID = -1;
		mErrorMessage = R.string.epub_error_unknown;
		mDetails = "";
	}
	
	public BadEpubException(int epubID, int errorMessage, String details){
		mEpubID = epubID;
		mErrorMessage = errorMessage;
		mDetails = details;
	}
	
	/**
	 * Returns a string resource id, not text, so a Context is needed to turn it into a message.
	 */
	public int getErrorMessage(){
		return mErrorMessage;
	}
	
	public String getDetails(){
		return mDetails;
	}
}
