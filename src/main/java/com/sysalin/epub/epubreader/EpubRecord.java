package com.sysalin.epub.epubreader;

import android.content.Context;

/**
 * An epub book record, that can be initialized from one row in the
 * database. 
 *
 */
public class EpubRecord extends EpubBook {

	/**
	 * Adds nothing to EpubBook. The type marks a book loaded from a database row.
	 */
	public EpubRecord(Context context) {
		super(context);
	}
	
	
}
