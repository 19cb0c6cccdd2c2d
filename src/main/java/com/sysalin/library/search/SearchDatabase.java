package com.sysalin.library.search;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sysalin.library.cloud1.CloudLogcat;

/**
 * A single FTS4 table holds the text blocks of every EPUB, told apart by EPUB_ID. All methods use
 * one static connection opened by the constructor.
 */
public class SearchDatabase extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "searchdb.db";
	private final static int DATABASE_VERSION = 1;

	private static SearchDatabase instance = null;
	private static SQLiteDatabase database = null;
	private Context context;
	
	/* table names */
	private final static String TEXTBLOCK_TABLE = "BIG_SEARCH_TABLE";

	
	/* table fields */
	final public static String TABLE_COL_EPUB_ID = "EPUB_ID";
	final public static String TABLE_COL_SPINEITEM_ID = "SPINEITEM_ID";
	/** Chapter title */
	final public static String TABLE_COL_CHAPTER_NAME = "CHAPTER_NAME";
	/** Position in the book, as a percentage */
	final public static String TABLE_COL_POSITION = "POSITION";
	/** Offset of the text block within its chapter */
	final public static String COL_TEXTBLOCK_OFFSET = "TEXTBLOCK_OFFSET";
	final public static String TABLE_COL_TEXTBLOCK = "TEXTBLOCK";
	/** Snippet of the matching text block, with the matches surrounded with <b> and </b> */
	final public static String COL_SNIPPET_TEXT = "SNIPPET_TEXT";
	final public static String TABLE_COL_URI = "URI";

	public class SearchSQLException extends Exception {

		private static final long serialVersionUID = 1L;

		public SearchSQLException(String msg) {
			super(msg);
		}
	}

	/**
	 * insert one search record (chapter segment) into the fts4 table
	 * @param db
	 * @param epubUintId
	 * @param spineItemId
	 * @param chapterName
	 * @param position
	 * @param offset
	 * @param textBlock
	 * @param uri
	 * @throws SearchSQLException
	 */
	public void insertRecord(SQLiteDatabase db, int epubUintId, int spineItemId, String chapterName,  String position, int offset, String textBlock, String uri) throws SearchSQLException {

		ContentValues values = new ContentValues();
		// Stored as text so that it equals the string arguments used by countTextBlocks, search
		// and deleteEpub.
		values.put(TABLE_COL_EPUB_ID, String.valueOf(epubUintId));
		values.put(TABLE_COL_SPINEITEM_ID, spineItemId);
		values.put(TABLE_COL_CHAPTER_NAME, chapterName);
		values.put(TABLE_COL_POSITION, position);
		values.put(COL_TEXTBLOCK_OFFSET, offset);
		values.put(TABLE_COL_TEXTBLOCK, textBlock);
		values.put(TABLE_COL_URI, uri);
		
		/* Insert the row, returning the row ID of the new row */
		if ((int)db.insert(TEXTBLOCK_TABLE, null, values) == -1) {
			// SQLiteDatabase.insert reports failure by returning -1 rather than by throwing.
			throw new SearchSQLException("Failed to create a new text search record");
		}
	}

	/**
	 * Insert one search record (chapter segment) into the fts4 table
	 * @param epubUintId
	 * @param spineItemId
	 * @param chapterName
	 * @param position
	 * @param offset
	 * @param textBlock
	 * @param uri
	 * @throws SearchSQLException
	 */
	public void insertRecord(int epubUintId, int spineItemId, String chapterName,  String position, int offset, String textBlock, String uri) throws SearchSQLException {

		insertRecord(database, epubUintId, spineItemId, chapterName, position, offset, textBlock, uri);
	}

	public int countTextBlocks(int epubUintId) throws SearchSQLException {

		Cursor cursor = database.rawQuery(
			"SELECT count(*) FROM " + TEXTBLOCK_TABLE +" WHERE "+TABLE_COL_EPUB_ID+" = ?", 
			new String[] {
				String.valueOf(epubUintId) 
			});
		
		// count(*) always yields one row, so a result of 0 means the book has no blocks yet, not
		// an error.
		if (!cursor.moveToFirst())
			throw new SearchSQLException("Could not count text blocks for EPUB "+epubUintId);

		int n_list = cursor.getInt(0);
		cursor.close();

		CloudLogcat.log("SearchDatabase", "For epub "+epubUintId+", there are "+n_list+" textblock records");
		return n_list;
	}

	/**
	 * 
	 * @param epubUintId
	 * @param searchString - search key word(s)
	 * @return cursor to resultset
	 */
	public Cursor search(int epubUintId, String searchString) {
		// In snippet(), column 5 (counting from 0 in the CREATE order) is TEXTBLOCK, so reordering
		// the columns changes the snippet's source. The query is bound as FTS MATCH syntax, so
		// words such as OR or a trailing * keep their search meaning.
		Cursor cursor = database.rawQuery(
				"SELECT rowid AS _id, "
				+TABLE_COL_SPINEITEM_ID+", "
				+TABLE_COL_CHAPTER_NAME+", "
				+COL_TEXTBLOCK_OFFSET+", "
				+TABLE_COL_POSITION+", "
				+"snippet("+TEXTBLOCK_TABLE+
					",\"<b>\",\"</b>\",\"<b>...</b>\",5,-15) AS "+COL_SNIPPET_TEXT+", "
				+TABLE_COL_URI+
				" FROM "
				+TEXTBLOCK_TABLE+" WHERE "+TABLE_COL_EPUB_ID+" = ? AND "+TABLE_COL_TEXTBLOCK+" MATCH ?",
				new String[] {
					String.valueOf(epubUintId),
					searchString });
		CloudLogcat.log("SearchDatabase", "The list has "+cursor.getCount()+" matches for epub "+String.valueOf(epubUintId)+"/"+epubUintId+"/ and match string >"+searchString+"<");
		return cursor;
	}

	/**
	 * A callback that lets all inserts for one book run inside indexEpub's single transaction.
	 */
	public interface IndexWriter {
		void indexSpineItems(SearchDatabase database, SharedPreferences sharedPrefs) throws SearchSQLException;
	}
	
	public void indexEpub(IndexWriter initiator, SharedPreferences sharedPrefs) throws SearchSQLException {
		// If indexSpineItems throws, setTransactionSuccessful is skipped and endTransaction rolls
		// back, leaving no rows for the book. isIndexed then stays false.
		database.beginTransaction();
		try {
			initiator.indexSpineItems(this, sharedPrefs);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	public void optimizeIndex() {
		// The FTS4 'optimize' command is written as an insert into the column that bears the
		// table's name. It merges the index segments.
		database.execSQL("INSERT INTO "+TEXTBLOCK_TABLE+"("+TEXTBLOCK_TABLE+") VALUES('optimize')");
	}
	
	/**
	 * epubId is compared as text against the stored EPUB_ID.
	 */
	public void deleteEpub(String epubId) {
		String [] sargs = {epubId};
		CloudLogcat.log("SearchDatabase", "Deleted " + database.delete(TEXTBLOCK_TABLE, TABLE_COL_EPUB_ID +" = ?", sargs) +
				" rows where "+TABLE_COL_EPUB_ID+" = " + epubId);
	}

	/**
	 * This class is a "singleton" with getInstance() replacing regular constructor
	 * @param context
	 */
	public static SearchDatabase getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the singleton from holding an Activity.
			instance = new SearchDatabase(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * This constructor is private, use getInstance()
	 * 
	 * @param context
	 */
	private SearchDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// getWritableDatabase may create the file here, which calls onCreate.
		if (database == null)
			database = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CloudLogcat.log("SearchDatabase", "Creating searchdb.db");
		// FTS4 ignores the declared column types. Column order matters, because search() refers to
		// TEXTBLOCK by index.
		db.execSQL("CREATE VIRTUAL TABLE "+TEXTBLOCK_TABLE+
				" USING fts4("+
				TABLE_COL_EPUB_ID+" VARCHAR(16),"+
				TABLE_COL_SPINEITEM_ID+" INTEGER,"+
				TABLE_COL_CHAPTER_NAME+" VARCHAR(256),"+
				TABLE_COL_POSITION+" VARCHAR(8),"+
				COL_TEXTBLOCK_OFFSET+" INTEGER,"+
				TABLE_COL_TEXTBLOCK+" TEXT,"+
				TABLE_COL_URI+" TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("SearchDatabase",
				"Upgrading database from version " + oldVersion + " to " + newVersion + ", nothing to be done currently");
		// Only version 1 is known. Raising DATABASE_VERSION without handling it here makes the
		// upgrade throw.
		if (newVersion != DATABASE_VERSION) {
			throw new SQLException("Attempt to upgrade the DB to unknown version " + newVersion);
		}
	}

}
