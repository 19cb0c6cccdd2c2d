/*
 * Keeps the single book-wide note of one book, keyed by epubKey, in BookmarksDatabase and pushes
 * each saved note to the cloud through CloudAnnotUpdateTask. getBookNoteText loads the note row
 * into bookmarkRecord, and saveBookNote uses that cached record to choose between inserting and
 * updating, so the note must be read before it is saved or a second note row gets inserted.
 */
package com.sysalin.library.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sysalin.library.bookmark.BookmarksDatabase.BookmarkRecord;
import com.sysalin.library.cloud1.CloudAnnotUpdateTask;

import java.util.ArrayList;
import java.util.List;

public class BookNoteManager 
{
	private Context context;
	private BookmarksDatabase database;
	private SharedPreferences preferences;
	private String epubKey;
	private BookmarkRecord bookmarkRecord; // record of the book note we are using
	
	private static final String TAG = BookNoteManager.class.getSimpleName();
	
	public BookNoteManager(Context context, SharedPreferences preferences,
						   String epubKey)
	{
		this.context = context;
		this.database = BookmarksDatabase.getInstance(context);
		this.preferences = preferences;
		this.epubKey = epubKey;
	}
	
	public String getBookNoteText()
	{
		// Also refreshes the cached record that saveBookNote depends on; a book with no note
		// yields an empty string.
		bookmarkRecord = database.getBookNote(this.epubKey);
		if (bookmarkRecord == null)
			return "";
		return bookmarkRecord.notes;
	}
	
	public void saveBookNote(String bookNoteText)
	{
		if (bookmarkRecord == null)
		{
			bookmarkRecord = database.addBookNote(this.epubKey, bookNoteText);
			if (bookmarkRecord == null)
				return;
		}
		else
		{
			// Updates by book key, not by row id, so every note row of the book gets the new text.
			int numRows = database.updateBookNote(this.epubKey, bookNoteText);
			if (numRows == 0)
			{
				Log.d(TAG, "Book note record for book " + this.epubKey + " has disappeared when " +
						"trying to modify it");
				return;
			}
			else if (numRows > 1)
				Log.d(TAG, "TODO: There are " + numRows + " book notes for book " +
						this.epubKey + "; need to clean up someday");
		}
		
		// reload the just updated record to obtain the timestamp and other fields,
		// then update it in the cloud
		getBookNoteText();
		List<BookmarkRecord> bookmarks = new ArrayList<BookmarkRecord>(1);
		bookmarks.add(bookmarkRecord);
		CloudAnnotUpdateTask updateTask = new CloudAnnotUpdateTask();
		updateTask.execute(new CloudAnnotUpdateTask.CloudAnnotUpdateParams(context,
				this.preferences, bookmarks));
	}
}
