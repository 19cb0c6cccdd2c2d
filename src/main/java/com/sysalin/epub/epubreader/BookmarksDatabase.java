/*
 * Stores EPUB bookmarks in one SQLite table, one row per bookmark with a book identifier, a spine
 * item number, a JSON location string, a range string, notes and a UTC timestamp. A single helper
 * instance, reached through getInstance, opens the writable database once and keeps it and the
 * date formatter in static fields that every instance method uses. Some query methods hand raw
 * cursors to the caller, and the static jsonifySelectedRanges and hasBookmarkOnPage consume such
 * cursors and close them. Page matching parses the "pageinfo" object of each location and compares
 * page positions as fractions of the chapter, so a bookmark made under another pagination can
 * still match. Errors surface as BookmarksSQLException, which the two update methods throw without
 * declaring it.
 */
package com.sysalin.epub.epubreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksDatabase extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 1;
	/**
	 * Set by the first getInstance call and returned unchanged by every later call.
	 */
	private static BookmarksDatabase instance = null;
	private static final String DATABASE_NAME = "bookmarksdb.db";
	private static final String BOOKMARKS_TABLE = "BOOKMARKS_TABLE";
	private static final String ID = "_id";
	protected static final String DC_IDENTIFIER = "DC_IDENTIFIER";
	protected static final String SPINEITEM_ID = "SPINEITEM_ID";
	protected static final String LOCID = "LOCID";
	protected static final String RANGY = "RANGY";
	protected static final String NOTES = "NOTES";
	protected static final String TIMESTAMP = "TIMESTAMP";
	private static final String UUID = "UUID";
	
	/**
	 * LOCID holds JSON text whose "pageinfo" member the page-matching code parses; SPINEITEM_ID is
	 * the only integer data column.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE "+BOOKMARKS_TABLE+" ("+
			ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			UUID+" TEXT," +
			DC_IDENTIFIER+" TEXT," +
			LOCID+" TEXT," +
			RANGY+" TEXT," +
			SPINEITEM_ID+" INTEGER," +
			TIMESTAMP+" TEXT," +
			NOTES+" TEXT);";
	private static final String DC_IDENTIFIER_INDEX = "DC_IDENTIFIER_INDEX";
	/**
	 * The composite index matches the identifier-plus-spine filters of queryLocidsByPage and
	 * getBookmarksByPage, and its leading column also serves queries filtered by identifier alone.
	 */
	private static final String CREATE_INDEX = "CREATE INDEX "+DC_IDENTIFIER_INDEX+" ON "+BOOKMARKS_TABLE+" ("+
			 DC_IDENTIFIER+","+
			 SPINEITEM_ID+
			");";
	/**
	 * Static, so every method works on the connection opened by the first constructor call.
	 */
	private static SQLiteDatabase database = null;
	/**
	 * The pattern comes from a string resource and is pinned to UTC; it stamps new bookmarks that
	 * arrive without a timestamp and every updateNotes call.
	 */
	private static SimpleDateFormat dateFormat = null;
	private Context context;
	
	private BookmarksDatabase(Context newContext) {
		super(newContext, DATABASE_NAME, null, DATABASE_VERSION);
		context = newContext;
		// Opening the database here runs onCreate on a fresh install, so the table exists before
		// any query method is reached.
		if (database==null)
			database = this.getWritableDatabase();
		if (dateFormat==null) {
			dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.cloud_date_format));
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	}
	
	/**
	 * Passing the application context keeps the long-lived singleton from referencing the caller's
	 * Activity.
	 */
	public static BookmarksDatabase getInstance(Context newContext) {
		if (instance==null) {
			instance = new BookmarksDatabase(newContext.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Throws JSONException when locid is not JSON or lacks pageinfo.page or
	 * pageinfo.pagesInChapter; callers turn that into BookmarksSQLException.
	 */
	private static Boolean isBookmarkOnPage(int page, int pagesInChapter, String locid) throws JSONException {
		JSONObject jsonLocid = new JSONObject(locid);
		JSONObject pageinfoJson = jsonLocid.getJSONObject("pageinfo");
		int pageBm = pageinfoJson
				.getInt("page");
		int pagesInChapterBm = pageinfoJson
				.getInt("pagesInChapter");
		Log.d("BookmarksDatabase", "Checking bookmark LOCID="+locid+", page="+pageBm+", pages="+pagesInChapterBm);
		// With identical pagination the page numbers are directly comparable.
		if (pagesInChapter == pagesInChapterBm) {
			if (page == pageBm) {
				Log.d("BookmarksDatabase", "Exact bookmark location - in the page");
				return true;
			} else {
				Log.d("BookmarksDatabase", "Exact bookmark location - not in the page");
				return false;
			}
		} else {
			// Each page becomes the closed interval [p/n, (p+1)/n] of the chapter. Example:
			// bookmark page 1 of 4 gives [0.25, 0.5]; current page 3 of 10 gives [0.3, 0.4].
			float pageBeginBookmark = (float) pageBm / (float) pagesInChapterBm;
			float pageEndBookmark = (float) (pageBm + 1)
					/ (float) pagesInChapterBm;
			float pageBegin = (float) page / (float) pagesInChapter;
			float pageEnd = (float) (page + 1) / (float) pagesInChapter;
			Log.d("BookmarksDatabase", "bmpageBegin="+pageBeginBookmark+", bmpageEnd="+pageEndBookmark+
					"      pageBegin="+pageBegin+", pageEnd="+pageEnd);
			
			// When the current pagination is finer, test whether either end of the current page
			// falls inside the bookmarked page; in the example 0.3 lies within [0.25, 0.5], so the
			// result is true.
			if (pagesInChapter > pagesInChapterBm) {
				if (pageBeginBookmark <= pageBegin
						&& pageBegin <= pageEndBookmark) {
					Log.d("BookmarksDatabase", "page begins in middle of bookmarked page");
					return true;
				} else if (pageBeginBookmark <= pageEnd
						&& pageEnd <= pageEndBookmark) {
					Log.d("BookmarksDatabase", "page ends in middle of bookmarked page");
					return true;
				}
			}
				
			// Test whether either end of the bookmarked page falls inside the current page, which
			// catches a small bookmarked page inside a larger current page. Bounds are inclusive,
			// so pages that only share an endpoint count as overlapping: bookmark page 0 of 2 and
			// current page 2 of 4 both touch 0.5.
			if (pageBegin <= pageBeginBookmark
					&& pageBeginBookmark <= pageEnd) {
				Log.d("BookmarksDatabase", "bookmarked page begins in middle of page");
				return true;
			} else if (pageBegin <= pageEndBookmark
					&& pageEndBookmark <= pageEnd) {
				Log.d("BookmarksDatabase", "bookmarked page ends in middle of page");
				return true;
			}

			Log.d("BookmarksDatabase", "bookmarked page and page do not overlap at all");
			return false;
		}
	}
	
	/**
	 * Reads LOCID from column 0 and a CFI from column 1, the column order queryLocidsAndRangy
	 * returns, and builds a JSON array of {idref, cfi} objects. Rows whose location lacks
	 * pageinfo.bookmark.idref are skipped; a null or empty cursor yields an empty array.
	 */
	public static String jsonifySelectedRanges(Cursor cursor) throws BookmarksSQLException {
		JSONArray arr = new JSONArray();
		try {
			if (null==cursor) {
				return arr.toString();
			}
			String idref = null;
			String cfi = null;
			int count = cursor.getCount();
			if (count==0)
				return arr.toString();
			Log.d("BookmarksDatabase", "selectedRangesJsonified: there are total "+count+" bookmarks in this EPUB");
			boolean failure = !cursor.moveToFirst();
			if (failure) 
				throw new BookmarksSQLException("First row has unexpectedly disappeared");
			// The failure flag from each moveToNext is checked at the top of the next pass, so the
			// false returned after the last row ends the loop without an error.
			for (int i = 0; i<count; i++) {
				if (failure) 
					throw new BookmarksSQLException("Row"+i+"has unexpectedly disappeared");
				String locidString = cursor.getString(0);
				JSONObject locid = new JSONObject(locidString);
				// be defensive and make JSONification of the list as tolerant as possible
				if (locid.has("pageinfo")) {
					JSONObject pageinfo = locid.getJSONObject("pageinfo");
					if (pageinfo.has("bookmark")) {
						// The "bookmark" member is stored as a string of JSON, so it is parsed a
						// second time here.
						JSONObject bmInfo = new JSONObject(pageinfo.getString("bookmark"));
						if (bmInfo.has("idref")) {
							idref = bmInfo.getString("idref");
							cfi = cursor.getString(1);
							JSONObject jsonCfi = new JSONObject().put("idref", idref) .put("cfi", cfi);
							arr.put(jsonCfi);
						}
					}
				}
				failure = !cursor.moveToNext();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BookmarksSQLException("Bad JSON string");
		} finally {
			// Closing happens on every path; a failure while closing, including the
			// NullPointerException for a null cursor, is swallowed.
			try {cursor.close();} catch (Throwable t) {  }
		}
		return arr.toString();
	}
	
	/**
	 * Expects LOCID in column 0, as queryLocidsByPage returns, and returns true at the first
	 * bookmark that overlaps the given page. The cursor is closed on every path.
	 */
	public static boolean hasBookmarkOnPage(Cursor cursor, int page, int pagesInChapter) throws BookmarksSQLException {
		boolean result = false;
		Log.d("BookmarksDatabase", "We are in page "+page+"/"+pagesInChapter+", will check if there is a bookmark");
		String locid = null;	
		if (null==cursor) {
			// For a null cursor this close throws and is swallowed, so the method simply returns
			// false.
			try {cursor.close();} catch (Throwable t) {  }
			return result;
		}
		
		try {
			if (cursor.getCount()==0) {
				Log.d("BookmarksDatabase", "No bookmarks in this chapter");
				return result;
			}
			Log.d("BookmarksDatabase", "There are "+cursor.getCount()+" bookmarks in this chapter");
			boolean failure = !cursor.moveToFirst();
			if (failure)
				throw new BookmarksSQLException("Row has unexpectedly disappeared");
			do {
				locid = cursor.getString(0);		
				if (isBookmarkOnPage(page, pagesInChapter, locid)) {
					result = true;
					return result;
				}			
			} while (cursor.moveToNext());

			Log.d("BookmarksDatabase", "no bookmarked pages overlap the current page");
			return result;
		} catch (JSONException e) {
			// The offending LOCID is put in the message, since only that row's text explains the
			// failure.
			throw new BookmarksSQLException("Bad LOCID value: "+locid);
		} finally {
			try {cursor.close();} catch (Throwable t) {  }
		}
	}
	
	/**
	 * Returns the new row's _id. A null timestamp is replaced with the current UTC time in the
	 * resource format; insert returning -1 signals an SQLite error and becomes
	 * BookmarksSQLException.
	 */
	public int insertBookmark(String uuid, String dcIdentifier, String locid, String rangy, int spineItemId, String notes, String timestamp) throws BookmarksSQLException {
		ContentValues values = new ContentValues();
		values.put(UUID, uuid);
		values.put(DC_IDENTIFIER, dcIdentifier);
		values.put(LOCID, locid);
		values.put(RANGY, rangy);
		values.put(SPINEITEM_ID, spineItemId);
		if (timestamp==null)
			timestamp = dateFormat.format(new Date());
		values.put(TIMESTAMP, timestamp);
		values.put(NOTES, notes);
		long rowId = database.insert(BOOKMARKS_TABLE, null, values);
		if (rowId==-1)
			throw new BookmarksSQLException("Failed to create a new bookmark record");
		
		Log.d("BookmarksDatabase", "Created a bookmark record with uuid="+uuid+", dc:identifier="+dcIdentifier+
			", locid="+locid+", rangy="+rangy+", spineItemId="+spineItemId+", and notes="+notes+
			", timestamp="+timestamp);
		return (int)rowId;
	}
	
	/**
	 * Returns _id, LOCID and NOTES for one book, ordered by spine item and then by the LOCID text;
	 * the caller owns the cursor and must close it.
	 */
	public Cursor queryBookmarksByIdentifier(String bookIdentifier){
		return database.rawQuery("SELECT "
						+ ID + ", "
						+ LOCID +", "
						+ NOTES + " "
				+ "FROM "+ BOOKMARKS_TABLE
				+ " WHERE "+DC_IDENTIFIER+" = ? "
				+ "ORDER BY "+SPINEITEM_ID+" ASC, "+LOCID+" ASC", 
				new String[] { bookIdentifier });
	}

	/**
	 * Filters by spine item only, and narrowing to the current page is left to hasBookmarkOnPage.
	 * The spine id is bound as text, and SQLite applies the column's integer affinity before
	 * comparing.
	 */
	public Cursor queryLocidsByPage(String bookIdentifier, int spineItemId){
		return database.rawQuery("SELECT "
						+ LOCID +" "
				+ "FROM "+ BOOKMARKS_TABLE
				+ " WHERE "+DC_IDENTIFIER+" = ? AND "+SPINEITEM_ID+" = ? "
				+ "ORDER BY "+LOCID+" ASC", 
				new String[] { bookIdentifier, String.valueOf(spineItemId) });
	}

	/**
	 * Returns every column of the row with the given _id, throwing BookmarksSQLException when no
	 * row matches.
	 */
	public BookmarkRecord getBookmark(int _id) throws BookmarksSQLException {
		BookmarkRecord rc = null;
		
		Cursor wishedRow = database.rawQuery("SELECT "
				+ UUID+", "
				+ DC_IDENTIFIER+", "				
		        + LOCID + ", "
		        + RANGY + ", "
		        + SPINEITEM_ID + ", "
		        + TIMESTAMP + ", "
				+ NOTES + " "
				+ "FROM "+ BOOKMARKS_TABLE
				+ " WHERE "+ID+" = ?",
				new String[] { String.valueOf(_id) });
		try {
			if (wishedRow.getCount()==0) {
				throw new BookmarksSQLException("No row was found for the given id "+_id);
			}
			if (wishedRow.getCount()!=1) {
				throw new BookmarksSQLException("Expected exactly one row, got "+wishedRow.getCount()+" rows");
			}
			boolean failure = !wishedRow.moveToFirst();
			if (failure)
				throw new BookmarksSQLException("Row has unexpectedly disappeared");
			rc = new BookmarkRecord();
			rc.id = _id;
			rc.uuid = wishedRow.getString(0);
			rc.dcIdentifier = wishedRow.getString(1);
			rc.locid = wishedRow.getString(2);
			rc.rangy = wishedRow.getString(3);
			rc.spineItemId = wishedRow.getInt(4);
			rc.timestamp = wishedRow.getString(5);
			rc.notes = wishedRow.getString(6);
		} finally {
			try {wishedRow.close();} catch (Throwable t) {  }		
		}	
		return rc;
	}

	/**
	 * Writes the notes with a fresh UTC timestamp and returns that timestamp. Because the
	 * exception is not declared, a caller wanting to catch it must catch Exception: the compiler
	 * rejects a catch of BookmarksSQLException around a call that does not declare it.
	 */
	public String updateNotes(String _id, String notes) {
		String timestamp;
		
		Log.d("BookmarksDatabase", "Wishing to modify bookmark _id="+_id+", notes="+notes);
		timestamp = dateFormat.format(new Date());
		
		ContentValues values = new ContentValues();
		values.put(TIMESTAMP, timestamp);
		values.put(NOTES, notes);
		int affectedRows = database.update(BOOKMARKS_TABLE, values, ID +" = ?", new String[] { _id });
		if (1!=affectedRows)
			throw BookmarksDatabase.<RuntimeException>sneakyThrow(
					new BookmarksSQLException("Did not update exactly one record in BOOKMARKS_TABLE"));
		return timestamp;
	}

	/**
	 * Returns a raw List of BookmarkRecord with only id, locid and notes filled, keeping just the
	 * bookmarks that overlap the given page. It returns an empty list, never null, when the query
	 * yields no cursor or no rows.
	 */
	public List getBookmarksByPage(String bookIdentifier, int spineItemId,
			int page, int pagesInChapter) throws BookmarksSQLException {
		List rc = null;		
		Cursor matchingBookmarks = 
				database.rawQuery("SELECT "
						+ ID + ", "
						+ LOCID + ", "
						+ NOTES + " "
						+ "FROM "+ BOOKMARKS_TABLE
						+ " WHERE " + DC_IDENTIFIER + " = ? "
						+ "AND " + SPINEITEM_ID + " = ? "
						+ "ORDER BY " + LOCID + " ASC",
						new String[] { bookIdentifier, String.valueOf(spineItemId) });
		
		if (null==matchingBookmarks) {
			Log.d("BookmarksDatabase", "getBookmarksByPage: failed to obtain cursor");
			rc = new ArrayList(); // empty list for sake of caller function convenience
			return rc;
		}
		
		int matchingBookmarksCount = matchingBookmarks.getCount();
		if (matchingBookmarksCount==0) {
			Log.d("BookmarksDatabase", "matchingBookmarksCount: no matching bookmarks in this page");
			matchingBookmarks.close();
			rc = new ArrayList(); // empty list for sake of caller function convenience
			return rc;
		}
		
		Log.d("BookmarksDatabase", "There are "+matchingBookmarksCount+" bookmarks in this page");
		// The row count is only a capacity hint; filtering may leave the list shorter.
		rc = new ArrayList(matchingBookmarksCount);
		
		try {
			boolean failure = !matchingBookmarks.moveToFirst();
			if (failure)
				throw new BookmarksSQLException("SQL_QUERY_BY_CHAPTER_FOR_DISPLAY: Row/s have unexpectedly disappeared");

			do {
				BookmarkRecord bookmark = new BookmarkRecord();
				bookmark.id = matchingBookmarks.getInt(0);
				bookmark.locid = matchingBookmarks.getString(1);
				bookmark.notes = matchingBookmarks.getString(2);
				
				if (isBookmarkOnPage(page, pagesInChapter, bookmark.locid)) {
					rc.add(bookmark);
				}
			} while (matchingBookmarks.moveToNext());	
		} catch (JSONException e) {
			throw new BookmarksSQLException("Got a bad LOCID value");
		} finally {
			try {matchingBookmarks.close();} catch (Throwable e) {} // in case we jump to finally block not as an exception but because of a return from try block
		}		
		return rc;
	}
	
	/**
	 * Matches by UUID, not by _id, and writes the record's timestamp and notes as given without
	 * stamping a new time. It throws unchecked unless exactly one row has that UUID.
	 */
	public void updateBookmark(BookmarkRecord bookmark){
		Log.d("BookmarksDatabase", "Wishing to modify bookmark uuid="+bookmark.uuid+" having notes="+bookmark.notes+" and timestamp="+bookmark.timestamp);
		ContentValues values = new ContentValues();
		values.put(TIMESTAMP, bookmark.timestamp);
		values.put(NOTES, bookmark.notes);
		int affectedRows = database.update(BOOKMARKS_TABLE, values, UUID +" = ?", new String[] { bookmark.uuid });
		if (1!=affectedRows)
			throw BookmarksDatabase.<RuntimeException>sneakyThrow(
					new BookmarksSQLException("Did not update exactly one record in BOOKMARKS_TABLE"));
	}
	
	/**
	 * Reports the row count to the listener first, zero included, then passes one fully filled
	 * record per row in no guaranteed order, since the query has no ORDER BY. The cursor is closed
	 * even if the listener throws.
	 */
	public void forEachBookmark(String bookIdentifier, BookmarkListener bookmarkListener) throws BookmarksSQLException
	{
		Cursor cursor = database.rawQuery("SELECT " +
					ID+", " +
					UUID+", " +
					LOCID+", " +
					RANGY+", " +
					SPINEITEM_ID+", " +
					TIMESTAMP+", " +
					NOTES + " " +
				"FROM "+BOOKMARKS_TABLE+" " +
				"WHERE "+DC_IDENTIFIER+" = ?",
				new String[] { bookIdentifier });
		
		try {
			int bmkCnt = cursor.getCount();
			bookmarkListener.onBookmarkCount(bmkCnt);
			if (bmkCnt==0)
				return;

			boolean failure = !cursor.moveToFirst();
			if (failure)
				throw new BookmarksSQLException("Row/s have unexpectedly disappeared");
			do {
                BookmarkRecord rec = new BookmarkRecord();
                rec.id = cursor.getInt(0);
                rec.uuid = cursor.getString(1);
                rec.dcIdentifier = bookIdentifier;
                rec.locid = cursor.getString(2);
                rec.rangy = cursor.getString(3);
                rec.spineItemId = cursor.getInt(4);
                rec.timestamp = cursor.getString(5);
                rec.notes = cursor.getString(6);
                bookmarkListener.onBookmark(rec);
			} while (cursor.moveToNext());
		} finally {
			try {cursor.close();} catch (Throwable t) {}		
		}
	}

	/**
	 * Column order LOCID, RANGY is what jsonifySelectedRanges reads; the caller owns the cursor.
	 */
	public Cursor queryLocidsAndRangy(String epubIdentifier) {
		return database.rawQuery("SELECT "
				+ LOCID + ", "
				+ RANGY + " "
			+ "FROM " + BOOKMARKS_TABLE + " "
			+ "WHERE " + DC_IDENTIFIER + " = ?",
			new String[] { epubIdentifier }
		);
	}

	/**
	 * Throws unless exactly one row was removed; when the id matches no row, nothing is changed.
	 */
	public void deleteBookmark(String _id) throws BookmarksSQLException {
		String whereClause = ID+" = ?";
		String[] whereArgs = new String[] { _id };
		int deletedRecords = database.delete(BOOKMARKS_TABLE, whereClause, whereArgs);
		Log.d("BookmarksDatabase", "Deleted "+deletedRecords+" rows where _id = ? and "+whereArgs[0]);
		if (deletedRecords!=1)
			throw new BookmarksSQLException("Did not delete exactly one record in SHOPS_TABLE for id="+_id);
	}
	
	/**
	 * Returns the number of rows removed; zero is not an error here.
	 */
	public int deleteBookmarksByIdentifier(String epubIdentifier) {
        return database.delete(BOOKMARKS_TABLE, DC_IDENTIFIER+" = ?", new String[] { epubIdentifier });
	}

	
	/**
	 * The table must exist before the index that references it, hence this order.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("BookmarksDatabase", "Creating "+DATABASE_NAME);
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_INDEX);
	}

	/**
	 * Only version 1 is accepted, so raising DATABASE_VERSION also needs a matching case here or
	 * opening the database throws.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("BookmarksDatabase", "Upgrading database from version "+oldVersion+" to "+newVersion+", nothing to be done currently");
		switch (newVersion) {
		case 1:
			break;
		default:
			throw new SQLException("Attempt to upgrade the DB to unknown version "+newVersion);
		}
	}

	// Throws a checked exception without declaring it in the caller's signature
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original checked exception propagates
		// unchanged; callers write "throw sneakyThrow(...)" so the compiler sees the statement end
		// the method.
		throw (T) thrown;
	}

	/**
	 * A checked exception, so every method that declares it forces callers to handle it.
	 */
	public static class BookmarksSQLException extends Exception {
		private static final long serialVersionUID = 1L;

		public BookmarksSQLException() {}
		public BookmarksSQLException(String message) {
			super(message);
		}
	}

}
