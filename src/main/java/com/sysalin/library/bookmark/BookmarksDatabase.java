/*
 * Stores bookmarks and book notes in a single SQLite table and exposes them through a process-wide
 * singleton whose writable database handle and UTC date formatter are static. Each row belongs to
 * a book through DC_IDENTIFIER; chapter bookmarks carry a SPINEITEM_ID of zero or more, while the
 * book note is a row with SPINEITEM_ID -1, which the summary and range queries filter out. Query
 * methods hand open cursors to callers, and the static helpers hasBookmarkOnPage and
 * jsonifySelectedRanges consume and close such cursors. Bookmark positions live in the LOCID JSON,
 * and overlapsPage compares them with the current page even when the chapter was paginated
 * differently.
 */
package com.sysalin.library.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.sysalin.epub.epubreader.EpubBook;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.cloud1.CloudLogcat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksDatabase extends SQLiteOpenHelper
{
	/**
	 * Created by the first getInstance call and reused afterwards; the constructor is private.
	 */
	private static BookmarksDatabase instance = null;

	/**
	 * Opened once by the first construction and shared by every method; SQLiteOpenHelper runs
	 * onCreate on that first open when the database file does not exist yet.
	 */
	private static SQLiteDatabase database = null;
	
	/**
	 * onUpgrade accepts only this version as a target and throws for any other.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "bookmarksdb.db";
	private static final String BOOKMARKS_TABLE = "BOOKMARKS_TABLE";
	
	// the LOCID column holds a JSON object whose "pageinfo" object has
	// the keys page (index of the page within the chapter, starting from 0)
	// and pagesInChapter, and may have a "bookmark" JSON string with an "idref"

	private static SimpleDateFormat dateFormat = null;

	/**
	 * Always the application context, since getInstance passes ctx.getApplicationContext().
	 */
	private Context context;
	
	// ==== build the singleton instance ===//
	public static BookmarksDatabase getInstance(Context ctx)
	{
		if (instance == null)
			instance = new BookmarksDatabase(ctx.getApplicationContext());
		return instance;
	}
	
	private BookmarksDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		if (database == null)
			database = getWritableDatabase();
		if (dateFormat == null)
		{
			// The pattern comes from the cloud_date_format resource; fixing the zone to UTC makes
			// every TIMESTAMP written here independent of the device's time zone.
			dateFormat = new SimpleDateFormat(this.context.getResources().getString(R.string.cloud_date_format));
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	}
	
	// ============ handle DB creation and update ===========//
	private static final String SQL_CREATE_BOOKMARKS_DB =
			"CREATE TABLE " + BOOKMARKS_TABLE + " (" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			"UUID TEXT," +
			"DC_IDENTIFIER TEXT," +
			"LOCID TEXT," +
			"RANGY TEXT," +
			"SPINEITEM_ID INTEGER," +
			"TIMESTAMP TEXT," +
			"NOTES TEXT);";
	
	/**
	 * Indexes the columns that the per-book and per-chapter WHERE clauses filter on.
	 */
	private static final String SQL_CREATE_BOOKMARKS_BY_BOOK_INDEX = 
			"CREATE INDEX DC_IDENTIFIER_INDEX ON " +
					BOOKMARKS_TABLE + " (DC_IDENTIFIER,SPINEITEM_ID);";
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CloudLogcat.log("BookmarksDatabase", "Creating " + DATABASE_NAME);
		db.execSQL(SQL_CREATE_BOOKMARKS_DB);
		db.execSQL(SQL_CREATE_BOOKMARKS_BY_BOOK_INDEX);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w("BookmarksDatabase", "Upgrading database from version " +
				oldVersion + " to " + newVersion + ", nothing to be done currently");
		// Any target version other than DATABASE_VERSION raises SQLException, which makes opening
		// the database fail instead of running on an unknown schema.
		switch (newVersion)
		{
			case DATABASE_VERSION:
				break;
			
			default:
				throw new SQLException("Attempt to upgrade the DB to unknown version " + newVersion);
		}
	}
	
	// ============ create the data access interface ===========//

	public static class BookmarkRecord 
	{
		/**
		 * Plain mirror of one table row; a query that does not select a column leaves its field at
		 * the Java default, so getBookmarksByPage records have only id, locid and notes set.
		 */
		public int id;
		public String uuid;
		public String dcIdentifier;
		public String locid;
		public String rangy;
		/**
		 * -1 marks the book note; chapter bookmarks use zero or more.
		 */
		public int spineItemId;
		public String timestamp;	// in the cloud format
		public String notes;
	}
	
	public static class BookmarksSQLException extends Exception 
	{
		private static final long serialVersionUID = 1L;
		
		public BookmarksSQLException() {super();}
		public BookmarksSQLException(String msg) {super(msg);}
	}
	
	/**
	 * Returns the new _id. A null timestampOpt is replaced by the current UTC time, while a
	 * supplied one is stored unchanged; SQLiteDatabase.insert returns -1 on failure, which becomes
	 * a BookmarksSQLException.
	 */
	public int insertBookmark(String uuid, String dcIdentifier, String locid, 
			String rangy, int spineItemId, String notes, String timestampOpt) 
					throws BookmarksSQLException
	{
		ContentValues values = new ContentValues();
		values.put("UUID", uuid);
		values.put("DC_IDENTIFIER", dcIdentifier);
		values.put("LOCID", locid);
		values.put("RANGY", rangy);
		values.put("SPINEITEM_ID", spineItemId);			
		if (timestampOpt == null)
			timestampOpt = dateFormat.format(new Date());
		values.put("TIMESTAMP", timestampOpt);
		values.put("NOTES", notes);
		int newId = (int) database.insert(BOOKMARKS_TABLE, null, values);
		if (newId == -1)
			throw new BookmarksSQLException("Failed to create a new bookmark record");
		
		CloudLogcat.log("BookmarksDatabase", "Created a bookmark record" + 
			" with uuid=" + uuid + ", dc:identifier=" + dcIdentifier + ", locid=" + 
			locid + ", rangy=" + 
			rangy + ", spineItemId=" + spineItemId + ", and notes=" +
			notes + ", timestamp=" + timestampOpt);
		return newId;
	}
	
	// we update the notes using SQLite row ID
	public String updateBookmarkNotesById(String id, String note) throws BookmarksSQLException
	{
		CloudLogcat.log("BookmarksDatabase", "Wishing to modify bookmark _id=" + id 
				+ ", notes=" + note);
		// Every notes edit stamps a fresh UTC TIMESTAMP, and that value is returned so the caller
		// can keep its copy of the record in step.
		String timestamp = dateFormat.format(new Date());

		ContentValues values = new ContentValues();
		values.put("TIMESTAMP", timestamp);
		values.put("NOTES", note);
		
		int numRows = database.update(BOOKMARKS_TABLE, values, "_id = ?", new String[] {id});
		// _id is the primary key, so zero rows here means no bookmark had that id.
		if (1 != numRows)
			throw new BookmarksSQLException("Did not update exactly one record in BOOKMARKS_TABLE");
		else
			return timestamp;
	}
	
	// we identify the record by UUID; the record needs to have the UUID, TIMESTAMP
	// and NOTES fields filled in
	
	public void updateBookmarkNotes(BookmarkRecord record) throws BookmarksSQLException
	{
		CloudLogcat.log("BookmarksDatabase", "Wishing to modify bookmark uuid=" + record.uuid
					+ " having notes=" + record.notes + " and timestamp=" + record.timestamp);

		ContentValues values = new ContentValues();
		values.put("TIMESTAMP", record.timestamp);
		values.put("NOTES", record.notes);
		
		// UUID has no unique constraint, so if several rows share it they are all updated before
		// the count check throws.
		int numRows = database.update(BOOKMARKS_TABLE, values, "UUID = ?", new String[] {record.uuid});
		if (1 != numRows)
			throw new BookmarksSQLException("Did not update exactly one record in BOOKMARKS_TABLE");
	}
	
	// returns a cursor to the list of summaries of bookmarks for a particular book
	public Cursor queryBookmarkSummaries(String bookId)
	{
		// SPINEITEM_ID >= 0 hides the book note. LOCID is TEXT, so within a chapter rows sort by
		// the JSON string, not by page number.
		final String SQL_QUERY_SUMMARIES = "SELECT _id, LOCID, NOTES FROM BOOKMARKS_TABLE " +
				"WHERE DC_IDENTIFIER = ? AND SPINEITEM_ID >= 0 ORDER BY " +
				"SPINEITEM_ID ASC, LOCID ASC";
		Cursor cursor = database.rawQuery(SQL_QUERY_SUMMARIES, new String[] {bookId});
		return cursor;
	}
	
	public static interface BookmarkListener
	{
		public void onCount(int count);
		public void onBookmark(BookmarkRecord bookmark);
	}
	
	public void loadBookmarks(String bookId, BookmarkListener l) throws BookmarksSQLException
	{
		// note how we are indexing on it
		final String SQL_QUERY_BOOK = "SELECT _id, UUID, LOCID, RANGY, " +
				"SPINEITEM_ID, TIMESTAMP, NOTES FROM BOOKMARKS_TABLE " +
				"WHERE DC_IDENTIFIER = ?";
		Cursor cursor = database.rawQuery(SQL_QUERY_BOOK, new String[] {bookId});
		
		try
		{
			// onCount is always delivered before any onBookmark, including a count of zero, so the
			// listener can size its storage first.
			int numBookmarks = cursor.getCount();
			l.onCount(numBookmarks);
            if (numBookmarks == 0)
            {
            	return;
            }
            else
            {
            	if (!cursor.moveToFirst())
    	    		throw new BookmarksSQLException("Row/s have unexpectedly disappeared");
            	do
            	{
            		BookmarkRecord bookmarkRecord = new BookmarkRecord();
            		bookmarkRecord.id = cursor.getInt(0);
            		bookmarkRecord.uuid = cursor.getString(1);
            		// DC_IDENTIFIER is not selected; the record takes the queried bookId, which
            		// equals it by the WHERE clause.
            		bookmarkRecord.dcIdentifier = bookId;
            		bookmarkRecord.locid = cursor.getString(2);
            		bookmarkRecord.rangy = cursor.getString(3);
            		bookmarkRecord.spineItemId = cursor.getInt(4);
            		bookmarkRecord.timestamp = cursor.getString(5);
            		bookmarkRecord.notes = cursor.getString(6);
            		l.onBookmark(bookmarkRecord);
            	} while (cursor.moveToNext());
            }       
		}
		finally
		{
			// The cursor is closed on every path, including after a listener throws; a failure in
			// close itself is ignored.
			try {cursor.close();} catch (Throwable ex) {;}
		}
	}

	public Cursor queryLocidsForPage(String bookId, int spineItemId)
	{
		// Returns only LOCID, as column 0, which is the column hasBookmarkOnPage reads.
		final String SQL_QUERY_LOCIDS_FOR_PAGE = "SELECT LOCID FROM BOOKMARKS_TABLE " +
				"WHERE DC_IDENTIFIER = ? AND SPINEITEM_ID = ? ORDER BY LOCID ASC";
		Cursor cursor = database.rawQuery(SQL_QUERY_LOCIDS_FOR_PAGE, new String[] {bookId, 
				String.valueOf(spineItemId)});
		return cursor;
	}
	
	// returns cursor with (LOCID, RANGY) pairs for a particular book
	
	public Cursor queryLocidRangesForBook(String bookId)
	{
		// The column order LOCID, RANGY is what jsonifySelectedRanges reads by index.
		final String SQL_QUERY_LOCIDS_FOR_BOOK = "SELECT LOCID, RANGY FROM " +
				"BOOKMARKS_TABLE WHERE DC_IDENTIFIER = ? AND SPINEITEM_ID >= 0";
		Cursor cursor = database.rawQuery(SQL_QUERY_LOCIDS_FOR_BOOK, new String[] {bookId});
		return cursor;
	}
	
	public BookmarkRecord getBookmarkById(int id) throws BookmarksSQLException
	{
		final String SQL_QUERY_BOOKMARK = "SELECT UUID, DC_IDENTIFIER, LOCID, RANGY, " +
				"SPINEITEM_ID, TIMESTAMP, NOTES FROM BOOKMARKS_TABLE WHERE _id = ?";
		Cursor cursor = database.rawQuery(SQL_QUERY_BOOKMARK, new String[] {String.valueOf(id)});
		try
		{
			// Zero rows and several rows are reported separately so the message tells which
			// happened.
			if (cursor.getCount() == 0)
				throw new BookmarksSQLException("No row was found for the given " +
						"id " + id);
			
			if (cursor.getCount() != 1)
				throw new BookmarksSQLException("Expected exactly one row, got " + cursor.getCount() + " rows");
	    	if (!cursor.moveToFirst())
	    		throw new BookmarksSQLException("Row has unexpectedly disappeared");
            	
	    	BookmarkRecord record = new BookmarkRecord();
	    	record.id = id;
            record.uuid = cursor.getString(0);
            record.dcIdentifier = cursor.getString(1);
            record.locid = cursor.getString(2);
            record.rangy = cursor.getString(3);
            record.spineItemId = cursor.getInt(4);
            record.timestamp = cursor.getString(5);
            record.notes = cursor.getString(6);
     		return record;
		}
		finally
		{
			try {cursor.close();} catch (Throwable ex) {;}
		}
	}
	
	// helper functions
	
	public static boolean hasBookmarkOnPage(Cursor cursor, int currentPage, int pagesInChapter) 
			throws BookmarksSQLException
	{
		boolean hasBookmark = false;
		
		CloudLogcat.log("BookmarksDatabase", "We are in page " + currentPage + 
				"/" + pagesInChapter + ", will check if there is a bookmark");
		String loc = null;  // to be able to print loc upon an error
		
		// A null cursor is treated as no bookmarks on the page.
		if (cursor == null)
		{
			try {cursor.close();} catch (Throwable ex) {;}
			return false;			
		}
		try
		{
			int numBookmarks = cursor.getCount();
			
			if (numBookmarks == 0)
			{
				CloudLogcat.log("BookmarksDatabase", "No bookmarks in this chapter");
				return false;
			}
			
			CloudLogcat.log("BookmarksDatabase", "There are " + numBookmarks + " bookmarks in this chapter");
				
			// Reaching here means getCount was positive, so moveToFirst failing is reported as an
			// error rather than read as no bookmarks.
			if (!cursor.moveToFirst())
				throw new BookmarksSQLException("Row has unexpectedly disappeared");
			
			do
			{
				loc = cursor.getString(0); // LOCID is the first one in the query
				// Stops at the first overlapping bookmark, so LOCIDs after it are not parsed.
				if (overlapsPage(currentPage, pagesInChapter, loc))
				{
					hasBookmark = true;
					break;
				}
			} while (cursor.moveToNext());
			
			if (!hasBookmark)
				CloudLogcat.log("BookmarksDatabase", "no bookmarked pages overlap the current page");
			
			return hasBookmark;
		}
		catch (JSONException ex)
		{
			// Any parse failure, including a missing pageinfo key, is rethrown with the offending
			// LOCID in the message.
			throw new BookmarksSQLException("Bad LOCID value: " + loc);
		}
		finally
		{
			// The cursor is closed here on every path, so callers must not reuse it.
			try {cursor.close();} catch (Throwable ex) {;}
		}		
	}
	
	/**
	 * Decides whether a bookmark stored as page bmpage of bmpagesInChapter falls on page
	 * currentPage of pagesInChapter of the same chapter. Page p of n is treated as the span [p/n,
	 * (p+1)/n] of the chapter, and the pages overlap when an endpoint of one span lies within the
	 * other; all comparisons are inclusive, so spans that only touch also count. Throws
	 * JSONException when LOCID lacks pageinfo, page or pagesInChapter.
	 */
	private static Boolean overlapsPage(int currentPage, int pagesInChapter, 
			String loc) throws JSONException
	{
		JSONObject locObj = new JSONObject(loc);
		JSONObject pageInfoObj = locObj.getJSONObject("pageinfo");
		int bmpage = pageInfoObj.getInt("page");
		int bmpagesInChapter = pageInfoObj.getInt("pagesInChapter");
		
		CloudLogcat.log("BookmarksDatabase", "Checking bookmark LOCID=" + loc + 
				", page=" + bmpage + ", pages=" + bmpagesInChapter);
		
		// Same pagination means page numbers are directly comparable: with 8 pages each, bookmark
		// page 2 matches only current page 2.
		if (pagesInChapter == bmpagesInChapter)
		{
			if (currentPage == bmpage)
			{
				CloudLogcat.log("BookmarksDatabase", "Exact bookmark location - in the page");
				return true;
			}
			else
			{
				CloudLogcat.log("BookmarksDatabase", "Exact bookmark location - not in the page");
				return false;
			}
		}
		else
		{
			// make the calculations floating point, not integer
			
			float bmpageBegin = (float) bmpage / bmpagesInChapter;
			// Example: bookmark page 1 of 4 spans [0.25, 0.5]; current page 3 of 10 spans [0.3,
			// 0.4].
			float bmpageEnd = (float) (bmpage + 1) / bmpagesInChapter;
			float pageBegin = (float) currentPage / pagesInChapter;
			float pageEnd = (float) (currentPage + 1) / pagesInChapter;

			CloudLogcat.log("BookmarksDatabase", "bmpageBegin=" + bmpageBegin + ", bmpageEnd=" + bmpageEnd +
						"      pageBegin=" + pageBegin + ", pageEnd=" + pageEnd);
			
			// the current page is at a higher resolution than the bookmarked page
			if (pagesInChapter > bmpagesInChapter)
			{
				// A finer current page can lie wholly inside the bookmarked span, where no
				// bookmark endpoint falls within it, so its own endpoints are tested: in the
				// example 0.3 lies in [0.25, 0.5], giving true.
				if (bmpageBegin <= pageBegin && pageBegin <= bmpageEnd)
				{
					CloudLogcat.log("BookmarksDatabase", "page begins in middle of bookmarked page");
					return true;
				}
				else if (bmpageBegin <= pageEnd && pageEnd <= bmpageEnd)
				{
					CloudLogcat.log("BookmarksDatabase", "page ends in middle of bookmarked page");
					return true;
				}
			}
			// check whether the bookmarked page begins or ends within the current page
			if (pageBegin <= bmpageBegin && bmpageBegin <= pageEnd)
			{
				CloudLogcat.log("BookmarksDatabase", "bookmarked page begins in middle of page");
				return true;
			}
			else if (pageBegin <= bmpageEnd && bmpageEnd <= pageEnd)
			{
				CloudLogcat.log("BookmarksDatabase", "bookmarked page ends in middle of page");
				return true;
			}
			
			// Reached when neither span has an endpoint inside the other, e.g. bookmark page 0 of
			// 4 [0, 0.25] against current page 1 of 3 [0.333, 0.667].
			CloudLogcat.log("BookmarksDatabase", "bookmarked page and page do not overlap at all");

			return false;
		}
	}
	
	// turns a cursor of locations into a JSONArray of selectedRanges
	public static String jsonifySelectedRanges(Cursor cursor)
			throws BookmarksSQLException
	{
		// Builds a JSON array of {idref, cfi} objects, one per bookmark whose LOCID carries
		// pageinfo.bookmark.idref, with cfi taken from the RANGY column; it is returned as a
		// string, "[]" when there is nothing.
		JSONArray selectedRanges = new JSONArray();
		
		// A null cursor yields the empty array.
		if (cursor == null)
		{
			try {cursor.close();} catch (Throwable ex) {;}
			return selectedRanges.toString();
		}
		
		try
		{
			int numBookmarks = cursor.getCount();
			
			if (numBookmarks == 0)
				return selectedRanges.toString();
			
			CloudLogcat.log("BookmarksDatabase", 
					"selectedRangesJsonified: there are total " + numBookmarks + 
					" bookmarks in this EPUB");
			
			boolean hasMore = cursor.moveToFirst();
			if (!hasMore)
				throw new BookmarksSQLException("First row has unexpectedly disappeared");
			
			// Iterates exactly getCount rows, checking hasMore each time so a short cursor raises
			// an error instead of reading past the end.
			for (int index = 0; index < numBookmarks; ++index)
			{
				if (!hasMore)
					throw new BookmarksSQLException("Row" + index + 
							"has unexpectedly disappeared");
				String loc = cursor.getString(0);
				JSONObject locObj = new JSONObject(loc);
				if (locObj.has("pageinfo"))
				{
					JSONObject pageInfoObj = locObj.getJSONObject("pageinfo");
					if (pageInfoObj.has("bookmark"))
					{
						// pageinfo.bookmark holds a JSON string, not an object, so it is parsed a
						// second time; rows missing pageinfo, bookmark or idref are skipped
						// without error.
						JSONObject bookmarkObj = new JSONObject(pageInfoObj.getString("bookmark"));
						if (bookmarkObj.has("idref"))
						{
							String idref = bookmarkObj.getString("idref");
							String cfi = cursor.getString(1);
							JSONObject locationObj = new JSONObject().put("idref", idref).put("cfi", cfi);
							selectedRanges.put(locationObj);
						}
					}
				}
				hasMore = cursor.moveToNext();
			}
			
			return selectedRanges.toString();
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			// Any JSON failure aborts the whole conversion; no partial array is returned.
			throw new BookmarksSQLException("Bad JSON string");
		}
		finally
		{
			try {cursor.close();} catch (Throwable ex) {;}
		}
	}
	
	// returns the bookmarks of a chapter that overlap the current page

	public List<BookmarkRecord> getBookmarksByPage(String dcIdentifier, int spineItemId, 
			int currentPage, int pagesInChapter) throws BookmarksSQLException
	{
		// Unlike queryBookmarkSummaries this selects one chapter only, and overlapsPage then
		// narrows it to the current page.
		final String SQL_QUERY_BY_CHAPTER_FOR_DISPLAY = "SELECT _id, LOCID, NOTES FROM " +
				"BOOKMARKS_TABLE WHERE DC_IDENTIFIER = ? AND SPINEITEM_ID = ? " +
				"ORDER BY LOCID ASC";

		Cursor cursor = database.rawQuery(SQL_QUERY_BY_CHAPTER_FOR_DISPLAY, 
				new String[] {dcIdentifier, String.valueOf(spineItemId)});		
		
		// A null cursor gives an empty list rather than an exception.
		if (cursor == null)
		{
			CloudLogcat.log("BookmarksDatabase", "getBookmarksByPage: failed to obtain cursor");
			return new ArrayList<BookmarkRecord>();
		}
		
		int numMatchingBookmarks = cursor.getCount();
        
        if (numMatchingBookmarks == 0)
        {
        	CloudLogcat.log("BookmarksDatabase", "matchingBookmarksCount: no matching bookmarks in this page");
        	// The try/finally that normally closes the cursor starts further down, so this early
        	// return closes it itself.
        	cursor.close();
        	return new ArrayList<BookmarkRecord>();
        }
                    
        CloudLogcat.log("BookmarksDatabase", "There are " + numMatchingBookmarks + " bookmarks in this page");

    	// Sized for the worst case where every chapter bookmark overlaps the page.
    	List<BookmarkRecord> records = new ArrayList<BookmarkRecord>(numMatchingBookmarks);
        	
        try
        {        	
        	// we now have a list of locations (LOCIDs as JSON strings) to examine
        
    	    if (!cursor.moveToFirst())
    	    	throw new BookmarksSQLException("SQL_QUERY_BY_CHAPTER_FOR_DISPLAY: Row/s have unexpectedly disappeared");
    	    do
    	    {
    		    BookmarkRecord bookmarkRecord = new BookmarkRecord();
    	    	bookmarkRecord.id = cursor.getInt(0);
    		    bookmarkRecord.locid = cursor.getString(1);
    		    bookmarkRecord.notes = cursor.getString(2);
    		    // A bad LOCID throws JSONException, which aborts the whole lookup and discards the
    		    // records gathered so far.
    		    if (overlapsPage(currentPage, pagesInChapter, bookmarkRecord.locid))
    			    records.add(bookmarkRecord);
    	    } while (cursor.moveToNext());
        }
        catch (JSONException ex)
        {
        	throw new BookmarksSQLException("Got a bad LOCID value");
        }
        finally
        {
       		try {cursor.close();} catch (Throwable ex) {;}
        }   	    
		return records;
	}

	// ============== delete bookmark(s)
	
	public void deleteBookmarkById(String Id) throws BookmarksSQLException
	{
		int rowDeleted = database.delete(BOOKMARKS_TABLE, "_id = ?", 
                new String[] { Id });
		CloudLogcat.log("BookmarksDatabase", "Deleted " + rowDeleted + " rows where _id = ? and " + Id);
		// The delete has already happened when this throws; the exception only reports that the
		// count was not one.
		if (rowDeleted != 1)
			throw new BookmarksSQLException("Did not delete exactly one record in SHOPS_TABLE for id=" + Id);
	}
	
	// returns the count of deleted rows
	public int deleteBookmarksForBook(String dcIdentifier)
	{
 		// Removes the book note row as well, since it shares the book's DC_IDENTIFIER.
 		int rowDeleted = database.delete(BOOKMARKS_TABLE, "DC_IDENTIFIER = ?", 
                new String[] { dcIdentifier });
		return rowDeleted;
	}
	
	//============= add/get a book note
	//
	// by convention, a book note has:
	// 1) SPINEITEM_ID = -1;
	// 2) RANGY = ""

	public BookmarkRecord addBookNote(String dcIdentifier, String bookNotes)
	{
		String uuid = UuidHasher.hashUuid(context, dcIdentifier, "", "");
		BookmarkRecord record = null;
		try
		{
			EpubBook.PagePosition position = new EpubBook.PagePosition();
			position.setPosition(-1, 1, 2, null);
			// The row is reread by its new id so the returned record carries the generated
			// timestamp and stored LOCID; any failure is logged and gives null, which saveBookNote
			// in BookNoteManager treats as nothing to sync.
			int newId = this.insertBookmark(uuid, dcIdentifier, position.toJson(), "", -1, bookNotes, null);
			record = getBookmarkById(newId);
		}
		catch (BookmarksSQLException ex)
		{
			Log.d("BookmarksDatabase", "Failed to add book note \"" + bookNotes + "\"");
			ex.printStackTrace();
		}
		
		return record;
	}
	
	// returns the whole BookmarkRecord of the book note, or null if there is none
	public BookmarkRecord getBookNote(String dcIdentifier)
	{
		// RANGY and SPINEITEM_ID are not selected; they are filled below from the book-note
		// convention, which the WHERE clause guarantees.
		final String SQL_QUERY_BOOK_NOTE = "SELECT _id, UUID, LOCID, " +
				"TIMESTAMP, NOTES FROM BOOKMARKS_TABLE " +
				"WHERE SPINEITEM_ID = -1 AND DC_IDENTIFIER = ? ORDER BY " + 
				"UUID ASC LIMIT 1";
		Cursor cursor = database.rawQuery(SQL_QUERY_BOOK_NOTE, new String[] {dcIdentifier});
		try
		{
			int numBookNotes = cursor.getCount();
			if (numBookNotes == 0)
			{
				return null;		
			}
			
			// should there be more than one, we pick the one with the smallest UUID
			
			if (!cursor.moveToFirst())
			{
				Log.d("BookmarksDatabase", "book note record for EPUB " + dcIdentifier + 
						" has unexpectedly disappeared");
    			// A failed move after a positive count is treated the same as having no note.
    			return null;	
			}
			
			BookmarkRecord record = new BookmarkRecord();
			
			record.id = cursor.getInt(0);
			record.uuid = cursor.getString(1);
			record.dcIdentifier = dcIdentifier;
			record.locid = cursor.getString(2);
			record.rangy = "";
			record.spineItemId = -1;
			record.timestamp = cursor.getString(3);
			record.notes = cursor.getString(4);
			return record;
		}
		finally
		{
			try {cursor.close();} catch (Throwable ex) {;}
		}
	}
	
	// returns the number of affected rows
	public int updateBookNote(String dcIdentifier, String newBookNotes)
	{
		// Matches every note row of the book, and only NOTES is written; the returned count lets
		// the caller spot a missing note (0) or duplicates (more than 1).
		ContentValues values = new ContentValues();
		values.put("NOTES", newBookNotes);
		
		int numRowsModified = database.update(BOOKMARKS_TABLE, values, 
				"SPINEITEM_ID = -1 AND DC_IDENTIFIER = ?", new String[] {dcIdentifier});
		return numRowsModified;
	}
}
