/*
 * Keeps one SQLite full-text index (an FTS4 virtual table) of EPUB text blocks keyed by book id,
 * with counting, matching with highlighted snippets, inserting, deleting and index optimisation.
 * getInstance builds the single helper on the application context, and its constructor opens the
 * writable database into a static field that every other method uses. Bulk inserts can go through
 * runInTransaction, which hands this helper to a callback and commits only if the callback returns
 * without throwing. Search results come back as an open Cursor that the caller owns and must
 * close.
 */
package com.sysalin.epub.epubreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SearchDatabase extends SQLiteOpenHelper {
	private static SearchDatabase instance = null;
	
	/**
	 * Opened once by the first constructor call and shared by every query, insert and delete
	 * below.
	 */
	private static SQLiteDatabase database = null;

	private Context context;

	private SearchDatabase(Context context) {
		// Version 1 here is the value onUpgrade receives as newVersion, so raising it needs a
		// matching case there.
		super(context,"searchdb.db",null,1);
		this.context = context;
		if (database == null)
			database = getWritableDatabase();
	}
	
	public static SearchDatabase getInstance(Context context) {
		if (instance == null) 
			instance = new SearchDatabase(context.getApplicationContext());
		return instance;
	}
	
	/* the number of text blocks we have available in the full text search database for a given epub
	 */
	public int countTextBlocks(int epubID) throws SearchSQLException {
		String sqlCountQuery = "SELECT count(*) FROM BIG_SEARCH_TABLE"
							   + " WHERE EPUB_ID = ?";
		// EPUB_ID is stored as text (see insertTextBlock), so the int id is bound as its string
		// form to compare equal.
		Cursor cursor = database.rawQuery(sqlCountQuery, new String[] {String.valueOf(epubID)});

		// count(*) yields one row even when nothing matches, so an empty cursor means the query
		// itself failed, not a zero count.
		if (!cursor.moveToFirst()) {
			throw new SearchSQLException("Could not count text blocks for EPUB " + epubID);
		}
		
		int retValue = cursor.getInt(0);
		cursor.close();		
		Log.d("SearchDatabase","For epub " + epubID + ", there are " + retValue + " textblock records");
		return retValue;
	}
	
	public Cursor searchTextBlocks(int epubID, String matchString) {
		// rowid is aliased to _id because Android cursor adapters require that column; snippet
		// marks hits with <b> tags and draws from column index 5, which is TEXTBLOCK in onCreate's
		// column order.
		String sqlQuery = "SELECT rowid AS _id"
						+ ", SPINEITEM_ID"
						+ ", CHAPTER_NAME"
						+ ", TEXTBLOCK_OFFSET"
						+ ", POSITION"
						+ ", " + "snippet(BIG_SEARCH_TABLE,\"<b>\",\"</b>\",\"<b>...</b>\",5,-15) AS SNIPPET_TEXT" // the column "SNIPPET_TEXT" will be named	
						+ ", URI"
						+ " FROM BIG_SEARCH_TABLE"
						+ " WHERE EPUB_ID = ? AND " 
									+ "TEXTBLOCK MATCH ?";
		
		
		// The match string goes straight into FTS MATCH, so FTS query syntax in it is interpreted;
		// getCount forces the query to run before logging.
		Cursor c = database.rawQuery(sqlQuery, new String[]{String.valueOf(epubID),matchString});
		Log.d("SearchDatabase","The list has " + c.getCount() + " matches for epub " + epubID + "/" + String.valueOf(epubID) 
				+ "/ and match string >" + matchString + "<");
		
		return c;
	}

	// run optimize in the FTS4 database
	public void optimize() {
		// Inserting the table's own name with 'optimize' is the FTS4 command that merges its index
		// segments; it adds no row.
		database.execSQL("INSERT INTO BIG_SEARCH_TABLE(BIG_SEARCH_TABLE) VALUES('optimize')");
	}

	public void insertTextBlock(int epubID, int spineItemID, String chapterName, String position, int textBlockOffset, String textBlock, String toc_ref_string) throws SearchSQLException {
		insertTextBlock(database,epubID,spineItemID,chapterName,position,textBlockOffset,textBlock,toc_ref_string);
	}
	
	public void insertTextBlock(SQLiteDatabase dbase, int epubID, int spineItemID, String chapterName, String position, int textBlockOffset, String textBlock, String toc_ref_string) throws SearchSQLException {
		ContentValues row = new ContentValues();
		// The id is stored as a string, so deleteEpub must be given String.valueOf of the same
		// int, e.g. 42 becomes "42".
		row.put("EPUB_ID",String.valueOf(epubID));
		row.put("SPINEITEM_ID", spineItemID);
		row.put("CHAPTER_NAME", chapterName);
		row.put("POSITION", position);
		row.put("TEXTBLOCK_OFFSET", textBlockOffset);
		row.put("TEXTBLOCK", textBlock);
		row.put("URI", toc_ref_string);
		
		// insert returns the new row id or -1 on failure, which is turned into a checked
		// exception.
		int retValue = (int) dbase.insert("BIG_SEARCH_TABLE", null, row);
		if (retValue == -1) 
			throw new SearchSQLException("Failed to create a new text search record");
	}
	
	public void runInTransaction(TransactionWork work) throws SearchSQLException {
		database.beginTransaction();
		try {
			// If the work throws, setTransactionSuccessful is skipped and endTransaction rolls
			// back everything it inserted.
			work.run(this);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	// delete all records for a given epub
	public void deleteEpub(String epubID) {
		String[] whereArgs = {epubID};
		int deleted = database.delete("BIG_SEARCH_TABLE", "EPUB_ID = ?", whereArgs);
		Log.d("SearchDatabase", "Deleted " + deleted + " rows where EPUB_ID = " + epubID);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("SearchDatabase","Creating searchdb.db");
		// FTS4 ignores the declared column types and stores every column as text, which is why ids
		// are compared as strings.
		String create_statement = "CREATE VIRTUAL TABLE BIG_SEARCH_TABLE USING fts4("
				+ "EPUB_ID VARCHAR(16)"
				+ ",SPINEITEM_ID INTEGER"
				+ ",CHAPTER_NAME VARCHAR(256)"
				+ ",POSITION VARCHAR(8)"
				+ ",TEXTBLOCK_OFFSET INTEGER"
				+ ",TEXTBLOCK TEXT"
				+ ",URI TEXT"
				+ ");"; 
		db.execSQL(create_statement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("SearchDatabase","Upgrading database from version " + oldVersion + " to " + newVersion + ", nothing to be done currently");
		// Only version 1 is known; any other target version aborts the upgrade with an exception.
		switch (newVersion) {
		case 1:
			break;
		default:
			throw new SQLException("Attempt to upgrade the DB to unknown version " + newVersion);				
		}
	}

	/**
	 * Declared as an inner, non-static class, so each instance is tied to an enclosing
	 * SearchDatabase.
	 */
	public class SearchSQLException extends Exception 
	{
		final private static long serialVersionUID = 1;
		public SearchSQLException(String msg) {
			super(msg);
		}
	}
}
