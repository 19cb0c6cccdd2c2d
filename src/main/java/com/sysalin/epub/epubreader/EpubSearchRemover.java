/*
 * Responds to a book id by deleting that book's entries from the search database, passing the id
 * as a decimal string.
 */
package com.sysalin.epub.epubreader;

import android.content.Context;

import com.sysalin.library.search.SearchDatabase;

public class EpubSearchRemover implements EpubBook.BookIdListener {

	private static EpubSearchRemover instance = null;
		
	static public EpubSearchRemover getInstance(Context context) {
		// Only the first caller's context is kept; later contexts are ignored.
		if (instance == null) {
			instance = new EpubSearchRemover(context);
		}
		return instance;
	}
	
	private Context context;
	
	@Override
	public void onBookId(int bookId) {
		SearchDatabase.getInstance(context).deleteEpub(String.valueOf(bookId));
	}

	private EpubSearchRemover(Context context) {
		this.context = context;	
	}
	
}
