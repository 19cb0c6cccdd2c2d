package com.sysalin.epub.epubreader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sysalin.library.bookmark.BookmarksDatabase;
import com.sysalin.library.cloud1.CloudLogcat;
import com.sysalin.library.search.SearchDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for operating the application database.
 * It derives from SQLiteOpenHelper, the base class for managing SQLite database creation and version management.
 */
public class EpubDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "epubdb.db";
    private static final int DATABASE_VERSION = 12; // this will need altering as soon as the structure of the DB is changed, and upgrade code must be inserted in onUpgrade() below

    interface TablesDatabaseV1 {
        String EPUB_TABLE = "EPUB_TABLE";
        String SPINEITEMS_TABLE = "SPINEITEMS_TABLE";
    }

    interface TablesDatabaseV6 {
        String GROUP_NAMES_TABLE = "GROUP_NAMES_TABLE";
        String EPUB_GROUPS_TABLE = "EPUB_GROUPS_TABLE";
    }

    interface TablesDatabaseV12 {
        String BOOKMARKS_STACK_TABLE = "BOOKMARKS_STACK_TABLE";
    }

    private Context mContext = null;

    private EpubDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;

        // Field initializers run after super() and before this body, so database is always null
        // here. getWritableDatabase() may call onCreate() or onUpgrade(), and those read mContext,
        // so mContext must be assigned before this call.
        if (database == null)
            database = getWritableDatabase();
    }

    private static EpubDatabase instance = null;

    private SQLiteDatabase database = null;

    /**
     * The _id of the default group in GROUP_NAMES_TABLE.
     * It is set when the singleton database instance is first obtained with getInstance()
     */
    int mDefaultGroupId = -1;


    /**
     * Write the info about the EPUB file into the database, together with its spine items.
     * @param  epubmgr - epub manager instance with the settings for the EPUB file that we want to store into the database
     * @return returns the id/primary key of the newly inserted entity in the database, or -1 on failure.
     */
    public int insertEpub(EpubRecord epubmgr) {
        int pk = -1;
        CloudLogcat.log("EpubDatabase", "Wishing to write to DB the epubmgr " + epubmgr.describe());

        /* Create a new map of values, where column names are the keys */
        ContentValues values = toContentValues(epubmgr);

        // Insert the new row and return the primary key value of the new row
        pk = (int) database.insert(
                TablesDatabaseV1.EPUB_TABLE,
                null, // null column hack
                values);

        if (pk != -1) {	// if inserting the EPUB record succeeded
            // insertSpineItems() reads this id for each row's EPUB_ID, so it must be set before
            // that call.
            epubmgr.setBookId(pk);

            //  now create records in the SPINEITEMS table
            if (insertSpineItems(epubmgr) == -1)
                pk = -1;	// the result of the entire operation is an error
        }

        return pk;
    }

    /**
     * Converts the contents of the epub manager instance into a flat map of name-value pairs, preparation for insertion into an SQLite database table
     * @param epubmgr - the epub manager instance that we need to store
     * @return - a flat map of name-value pairs
     */
    public ContentValues toContentValues(EpubRecord epubmgr) {
        // These column names must match the EPUB_TABLE schema in onCreate() and the SELECT list in
        // loadEpub(). A name missing from either one is not stored or not read back.
        ContentValues values = new ContentValues();
        values.put("EPUB_FNAME", epubmgr.getFileName());
        values.put("EPUB_URI", epubmgr.getUri());
        values.put("DC_IDENTIFIER", epubmgr.getDcIdentifier());
        values.put("EPUB_UNZIPPED_DIR", epubmgr.getUnzippedDir());
        values.put("COVER_PICTURE", epubmgr.getCoverPicture());
        values.put("DC_TITLE", epubmgr.getTitle());
        values.put("DC_PUBLISHER", epubmgr.getPublisher());
        values.put("DC_CREATOR", epubmgr.getCreator());
        values.put("DCT_LANGUAGE", epubmgr.getLanguage());
        values.put("DESCRIPTION", epubmgr.getDescription());
        values.put("DCT_MODIFIED", epubmgr.getModified());
        values.put("MAJOR_DIRECTIONALITY", epubmgr.getDirection());
        values.put("OPF_FNAME", epubmgr.getOpfPath());
        values.put("BOOK_TOC_TEXT_FNAME", epubmgr.getTocFilePath());
        values.put("LAST_ACCESS_TIME",epubmgr.getLastAccess());
        epubmgr.getBookmark().writeTo(values);	// the LAST_PAGE_READ_* columns
        values.put("TOC_BASE_URL", epubmgr.getTocBaseUrl());
        values.put("LAYOUT_TYPE", epubmgr.getLayout());
        values.put("PURCHASE_URL", epubmgr.getPurchaseUrl());
        values.put("PERCENT", epubmgr.getPercent());
        values.put("DEL_TIME", epubmgr.getDelTime());
       	return values;
    }

    /**
     * Inserts the spine items of the EPUB into the SPINEITEMS table
     * @return 0 on success (or when there are no spine items), -1 when inserting a record failed
     */
    private int insertSpineItems(EpubRecord epubmgr) {
        // A null spine list counts as success and writes nothing. An empty list also returns 0,
        // but without the log line.
        if (epubmgr.getSpineItems() != null) {
            // iterate over the spine array

            for (EpubBook.SpineItem spineItem : epubmgr.getSpineItems()) {

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("EPUB_ID", epubmgr.getBookId()); // just saved EPUB table record ID
                values.put("SPINEITEM_ID", spineItem.getSpineId());
                values.put("SPINEITEM_LENGTH", spineItem.getLength());
                values.put("SPINEITEM_FILENAME", spineItem.getFilePath());
                values.put("SPINEITEM_HEAD_APPEND", spineItem.getHeadAppend());
                values.put("SPINEITEM_HREF", spineItem.getIdref());
                values.put("SPINEITEM_PAGES", spineItem.getPages());
                values.put("SPINEITEM_DISPCONFIG", spineItem.getConfig());
                values.put("SPINEITEM_CHAPTER_NAME", spineItem.getChapter());
                // Insert the new row
                int pk = (int) database.insert(
                        TablesDatabaseV1.SPINEITEMS_TABLE,
                        null, // null column hack
                        values);

                // Rows inserted before the failing one are not removed.
                if (pk == -1) {	// if inserting the record failed

                    CloudLogcat.log("EpubDatabase", "for EPUB #" + epubmgr.getBookId() + ", dc:identifier="+epubmgr.getDcIdentifier()+", failed to save SPINEITEM record for SPINEITEM_ID=" + spineItem.getSpineId());
                    return -1;	// stop the database saving operation since it encountered a problem
                }

            }	// end of for loop iterating over the spine array
        } else { // special case for no spine items
            CloudLogcat.log("EpubDatabase", "for EPUB #" + epubmgr.getBookId() + ", dc:identifier="+epubmgr.getDcIdentifier()+", there are no SPINEITEM records");
        }

        return 0;
    }

    /** updates the record with epubmgr's id as primary key
     * And if insertSpineItems is true, deletes the spine items records associated with the EPUB, and calls insertSpineItems to add them anew.
     * @param epubmgr
     * @param insertSpineItems
     * @throws EpubSQLException when the record is not updated
     */
    public void updateEpub(EpubRecord epubmgr, boolean insertSpineItems) throws EpubSQLException {
        CloudLogcat.log("EpubDatabase", "Wishing to update in DB the epubmgr " + epubmgr.describe());

        /* Create a new map of values, where column names are the keys */
        ContentValues values = toContentValues(epubmgr);
        String[] whereArgs = {String.valueOf(epubmgr.getBookId())};

        int count = database.update(
                TablesDatabaseV1.EPUB_TABLE,
                values,
                "_id = ?",
                whereArgs);

        // The update matches on _id. A count of 0 means no row has that id, and the spine items
        // are then left untouched.
        if (count == 1) {
            if (insertSpineItems) {

                // delete spine items and search information associated with this unzipped EPUB
                String epubId = String.valueOf(epubmgr.getBookId());
                // Old spine rows are deleted before re-inserting because insert() never replaces.
                // Keeping them would duplicate every SPINEITEM_ID of this EPUB. Search data keyed
                // by the same _id is dropped as well.
                deleteSpineItems(new String[]{epubId});
                SearchDatabase.getInstance(mContext).deleteEpub(epubId);


                //  now (re-)create records in the SPINEITEMS table
                int pk = insertSpineItems(epubmgr);
            
                if (pk == -1)	// if inserting the spine item records failed
                    throw new EpubSQLException("Failed to update spine items for epub " + epubmgr.getBookId());
            }
        } else
            throw new EpubSQLException("Did not update exactly one record in " + TablesDatabaseV1.EPUB_TABLE);
    }

    /** updates the record in the SPINEITEMS_TABLE with the following attributes:
     * @param epubmgr - EPUB that the record belongs to
     * @param spineItemId - spine item id of the record to be searched
     * @param pages - new value to store in the # of pages field
     * @param config - display configuration for which the number of pages was calculated
     * @throws EpubSQLException when the record is not updated
     */
    public void updateSpineItemPages(EpubRecord epubmgr, int spineItemId, int pages, String config) throws EpubSQLException {
        // Update the appropriate spine item in the EPUB instance
        epubmgr.getSpineItems().get(spineItemId).setPages(pages).setConfig(config);

        // The in-memory item above is changed before the database, so if the update below throws,
        // the EpubRecord and the table hold different values. The list is indexed by spineItemId,
        // which relies on spine ids matching list positions.
        CloudLogcat.log("EpubDatabase", "Wishing to update also in DB the spine item ("+epubmgr.getBookId()+"/"+spineItemId+ "): " + pages + " pages for " + config);

        /* Create a new map of values, where column names are the keys */
        ContentValues values = new ContentValues();
        values.put("SPINEITEM_PAGES", pages);
        values.put("SPINEITEM_DISPCONFIG", config);

        // Both ids are needed because the same SPINEITEM_ID appears in every book.
        String[] whereArgs = {String.valueOf(epubmgr.getBookId()), String.valueOf(spineItemId)};

        int count = database.update(
                TablesDatabaseV1.SPINEITEMS_TABLE,
                values,
                "EPUB_ID = ? AND SPINEITEM_ID = ?",
                whereArgs);

        if (count != 1) {
            throw new EpubSQLException("Did not update exactly one record in " + TablesDatabaseV1.SPINEITEMS_TABLE);
        }
    }



    /** loads information about an EPUB into an EpubRecord instance.
     * @param epubmgr - EpubRecord instance to load the data into.
     * @param whereClause - WHERE clause beginning with the string "WHERE "
     * @param whereArgs - arguments for the WHERE clause
     * @return the epubmgr that was passed in, loaded with the data, or null if the book was not found in the DB
     * @throws EpubSQLException
     */
    public EpubRecord loadEpub(EpubRecord epubmgr, String whereClause, String[] whereArgs) throws EpubSQLException {
        Cursor cursor=null;
        try {
            // whereClause is appended as raw SQL after the table name, so it must begin with
            // "WHERE " or be empty. Values belong in whereArgs as ? placeholders.
            cursor = database.rawQuery(
                "SELECT _id"
                + ", EPUB_FNAME"
                + ", EPUB_URI"
                + ", DC_IDENTIFIER"
                + ", EPUB_UNZIPPED_DIR"
                + ", COVER_PICTURE"
                + ", DC_TITLE"
                + ", DC_PUBLISHER"
                + ", DC_CREATOR"
                + ", DCT_LANGUAGE"
                + ", DESCRIPTION"
                + ", DCT_MODIFIED"
                + ", MAJOR_DIRECTIONALITY"
                + ", OPF_FNAME"
                + ", BOOK_TOC_TEXT_FNAME"
                + ", LAST_ACCESS_TIME"
                + ", LAST_PAGE_READ_SPINE"
                + ", LAST_PAGE_READ_PAGE"
                + ", LAST_PAGE_READ_PAGES_IN_CHAPTER"
                + ", LAST_PAGE_READ_BOOKMARK"
                + ", TOC_BASE_URL"
                + ", LAYOUT_TYPE"
                + ", PURCHASE_URL"
                + ", PERCENT"
                + ", DEL_TIME"
                + " FROM "+TablesDatabaseV1.EPUB_TABLE+" "+whereClause, whereArgs);

            // Zero rows returns null rather than throwing. More than one row throws, so the clause
            // must select a single book, for example by _id.
            if (cursor.getCount() == 0)
                epubmgr = null;
            else if (cursor.getCount() != 1)
                throw new EpubSQLException("Expected exactly one row, got " + cursor.getCount() + " rows");
            else if (cursor.moveToFirst()) {
                // Indexes 0 to 24 follow the order of the SELECT list above. Adding or moving a
                // column means renumbering these.
                epubmgr.setBookId(cursor.getInt(0));
                epubmgr.setFileName(cursor.getString(1));
                epubmgr.setUri(cursor.getString(2));
                epubmgr.setDcIdentifier(cursor.getString(3));
                epubmgr.setUnzippedDir(cursor.getString(4));
                epubmgr.setCoverPicture(cursor.getString(5));
                epubmgr.setTitle(cursor.getString(6));
                epubmgr.setPublisher(cursor.getString(7));
                epubmgr.setCreator(cursor.getString(8));
                epubmgr.setLanguage(cursor.getString(9));
                epubmgr.setDescription(cursor.getString(10));
                epubmgr.setModified(cursor.getString(11));
                epubmgr.setDirection(cursor.getString(12));
                epubmgr.setOpfPath(cursor.getString(13));
                epubmgr.setTocFilePath(cursor.getString(14));
                epubmgr.setLastAccess(cursor.getString(15));
                int chapterIndexFromBook=cursor.getInt(16);    //"LAST_PAGE_READ_SPINE"
                int pageNoInChapterFromBook=cursor.getInt(17);    //"LAST_PAGE_READ_PAGE"
                int pagesInChapterFromBook=cursor.getInt(18);    //"LAST_PAGE_READ_PAGES_IN_CHAPTER"
                String bookmarkFromBook=cursor.getString(19);    //"LAST_PAGE_READ_BOOKMARK"
                epubmgr.getBookmark().setPosition(chapterIndexFromBook, pageNoInChapterFromBook, pagesInChapterFromBook, bookmarkFromBook);
                epubmgr.setTocBaseUrl(cursor.getString(20));
                epubmgr.setLayout(cursor.getInt(21));
                epubmgr.setPurchaseUrl(cursor.getString(22));
                epubmgr.setPercent(cursor.getString(23));
                epubmgr.setDelTime(cursor.getInt(24));

                // The first cursor is closed before the variable is reused. The finally block only
                // closes whichever cursor the variable holds last.
                cursor.close();

                cursor = database.rawQuery(
                    "SELECT SPINEITEM_ID"
                    + ", SPINEITEM_LENGTH"
                    + ", SPINEITEM_FILENAME"
                    + ", SPINEITEM_HEAD_APPEND"
                    + ", SPINEITEM_HREF"
                    + ", SPINEITEM_PAGES"
                    + ", SPINEITEM_DISPCONFIG"
                    + ", SPINEITEM_CHAPTER_NAME"
                    + " FROM "+TablesDatabaseV1.SPINEITEMS_TABLE
                    + " WHERE EPUB_ID = ?"
                    + " ORDER BY SPINEITEM_ID", 
                    new String[] {String.valueOf(epubmgr.getBookId())});

                // No spine rows gives a null list. This matches insertSpineItems(), which treats
                // null as having no spine items.
                if (cursor.getCount() == 0)
                    epubmgr.setSpineItems(null);
                else {
                    ArrayList<EpubBook.SpineItem> spineItems = new ArrayList<EpubBook.SpineItem>(cursor.getCount());
                    if (cursor.moveToFirst()) {
                        for (int i = 0; i < cursor.getCount(); i++) {
                            EpubBook.SpineItem item = new EpubBook.SpineItem();
                            item.setEpubId(epubmgr.getBookId());
                            item.setSpineId(cursor.getInt(0));
                            item.setLength(cursor.getInt(1));  // SPINEITEM_LENGTH
                            item.setFilePath(cursor.getString(2));  // SPINEITEM_FILENAME

                            item.setHeadAppend(cursor.getString(3));  // SPINEITEM_HEAD_APPEND
                            item.setIdref(cursor.getString(4));  // SPINEITEM_HREF
                            item.setPages(cursor.getInt(5));  // SPINEITEM_PAGES
                            item.setConfig(cursor.getString(6));  // SPINEITEM_DISPCONFIG
                            item.setChapter(cursor.getString(7));  // SPINEITEM_CHAPTER_NAME
                            // moveToNext() is skipped after the last row, so exactly getCount()
                            // rows are read. For 3 rows the cursor moves twice.
                            if (i < cursor.getCount()-1 && !cursor.moveToNext())
                                throw new EpubSQLException("Missing spine item rows");
                            spineItems.add(item);
                        }
                    } else
                        throw new EpubSQLException("Row has unexpectedly disappeared");
                    epubmgr.setSpineItems(spineItems);
                }

                CloudLogcat.log("EpubDatabase", "Retrieved from DB the epubmgr " + epubmgr.describe());

            } else
                throw new EpubSQLException("Row has unexpectedly disappeared");
        } finally {
            // cursor is null when rawQuery() threw. The catch swallows the resulting
            // NullPointerException so that the original exception propagates.
            try {
                cursor.close();
            } catch (Throwable t) {
            }
        }

        return epubmgr;
    }

    public Cursor queryShelf(String groupNamesProjection, String orderbyClause) {
        Cursor cursor = null;

        // groupNamesProjection must be a complete SELECT statement; orderbyClause is appended
        // after a single space. The caller owns the returned cursor and must close it.
        cursor = database.rawQuery(groupNamesProjection + " " + orderbyClause, null);
        CloudLogcat.log("EpubDatabase", "The shelf has " + cursor.getCount() + " books + groups (if any). orderbyClause=" + orderbyClause);
        return cursor;
    }
    
    /**
     * Obtains the ID of the first book matching the given WHERE clause
     * @param whereClause
     * @return the book id, or null if no book matches
     */
    public String getIdOfFirstBook(String whereClause) throws EpubSQLException{
    	String bookId = null;
    	// whereClause is passed as a format argument, not as part of the format string, so a '%'
    	// inside it is not interpreted. With LIMIT 1 the count is only ever 0 or 1.
    	String sql = String.format(java.util.Locale.US, "SELECT _id FROM " + TablesDatabaseV1.EPUB_TABLE + " %1$s LIMIT 1", whereClause);
        CloudLogcat.log("EpubDatabase", "Final getIdOfFirstBook query string: " + sql);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
	        
	        if (cursor.getCount() == 0)
	        	bookId = null;
	        else if (cursor.getCount() != 1)
	            throw new EpubSQLException("Expected exactly one row, got " + cursor.getCount() + " rows");
	        else if (cursor.moveToFirst()) {
	            // The _id is returned as decimal text, for example "7".
	            bookId = String.valueOf(cursor.getInt(0));
	            CloudLogcat.log("EpubDatabase", "bookId of first book: " + bookId);
	        } else
	            throw new EpubSQLException("Row has unexpectedly disappeared");
        } finally {
            try {
                cursor.close();
            } catch (Throwable t) {
            }
        }
        
        return bookId;
    }

    public Cursor queryEpubByDcIdentifier(String dc_identifier) {
        // The caller must close the returned cursor. The schema has no unique constraint on
        // DC_IDENTIFIER, so more than one row can match.
        return database.rawQuery("SELECT _id FROM EPUB_TABLE WHERE DC_IDENTIFIER = ?", new String[]{dc_identifier});
    }

    /**
     * Intentionally does nothing.
     */
    public void doNothing() {
    }

    /** 
     * Deletes the database record of a book, all spine items and search data associated with it, and optionally its bookmarks
     * @param whereArgs - the _id of the book
     * @param deleteBookmarks - if true, the bookmarks of the book are deleted as well
     * @throws EpubSQLException - when loading the book record fails
     */
    public void deleteEpub(String[] whereArgs, boolean deleteBookmarks) throws EpubSQLException {

        // The record is loaded first because bookmarks are keyed by DC identifier, which is gone
        // once the EPUB_TABLE row is deleted. whereArgs must hold exactly the book's _id, since
        // whereArgs[0] is also used for the search data.
        EpubRecord epubmgr = loadEpub(new EpubRecord(mContext), "WHERE _id = ?", whereArgs);
        if (epubmgr == null)
            CloudLogcat.log("EpubDatabase", "did not find EPUB when trying to delete it, for: " + whereArgs.toString());
        else {
            String bookId = epubmgr.getDcIdentifier();	// retrieved before the cached data of the epubmgr instance is cleared
            epubmgr.clearCache();
        
            // Spine and search rows are removed before the book row. The EPUB_GROUPS_TABLE
            // association is left here and is removed later by deleteDanglingEpubGroups().
            int cntSpineItems =  deleteSpineItems(whereArgs);
        
            SearchDatabase.getInstance(mContext).deleteEpub(whereArgs[0]);
        
            int cnt = database.delete(
                TablesDatabaseV1.EPUB_TABLE,
                "_id = ?",
                whereArgs);
            
            int cntBookmarks = 0; 
            
            if(deleteBookmarks) cntBookmarks = BookmarksDatabase.getInstance(mContext).deleteBookmarksForBook(bookId);

            CloudLogcat.log("EpubDatabase", "Deleted " + cnt + " rows where _id = ? and " + whereArgs[0] 
                + " DC Identifier=" + bookId
                + ", deleted also " + cntSpineItems + " spine items and " + cntBookmarks + " bookmarks");
        }
    }

    private int deleteSpineItems(String[] whereArgs) {
        return database.delete(
            TablesDatabaseV1.SPINEITEMS_TABLE,
            "EPUB_ID = ?",
            whereArgs);
    }


    /**  Gets the singleton database instance; on first creation, the _id of the first group is taken as the default group
     * @param context
     * @return
     */
    public static EpubDatabase getInstance(Context context) {
        // The instance is created once and keeps the Context from the first call. Later calls
        // ignore their argument.
        if (instance == null) {
            instance = new EpubDatabase(context);

            // queryGroupNames() sorts by SORT_TYPE ascending. Fixed groups take their sort type
            // from defaultGroupNames (0) and user groups use 1000, so the first row is the first
            // fixed group. With no groups at all the id falls back to 0.
            Cursor cursor = instance.queryGroupNames();
            if (cursor.moveToFirst())
                // Set default group _id
                instance.mDefaultGroupId = cursor.getInt(0);
            else {
                CloudLogcat.log("EpubDatabase", "Could not retrieve the _id of the default group, setting mDefaultGroupId to 0");
                instance.mDefaultGroupId = 0;
            }
            cursor.close();
        }
        return instance;
    }

    /**
     * Populates the GROUP_NAMES_TABLE with the array of default group names
     * @param db
     * @param defaultGroupNames
     */
    private void populateDefaultGroupNames(SQLiteDatabase db, int[][] defaultGroupNames) {
        CloudLogcat.log("EpubDatabase", "populateDefaultGroupNames: will populate GROUP_NAMES_TABLE with " + defaultGroupNames.length + " default group names");
        try {
            // Row order decides the default group. The first inserted row becomes mDefaultGroupId,
            // and each row's index is encoded in its stored name.
            for (int i=0; i<defaultGroupNames.length; i++) {
                int sortType = defaultGroupNames[i][0];
                // For i = 0 this stores " 0000". dereferenceGroupName() strips the leading space
                // and parses 0 as the row of defaultGroupNames that holds the string resource. The
                // space marks the name as a reference, and a name trimmed in addGroup() can never
                // start with one.
                String groupName = String.format(java.util.Locale.US, " %04d", i);	// indirect reference: a space followed by the index
                ContentValues values = new ContentValues();
                values.put("SORT_TYPE",	sortType);
                // DELETEABLE 0 makes deleteGroup() refuse these rows.
                values.put("DELETEABLE",	0);
                values.put("INDIRECT",	1);
                values.put("GROUP_NAME",	groupName);
                values.put("SHOW_BOOKS",	1);
                int groupId = (int) db.insert(
                        TablesDatabaseV6.GROUP_NAMES_TABLE,
                        null, // null column hack
                        values);
    
                // A failed insert stops the loop and is only logged, so onCreate() and onUpgrade()
                // continue without the remaining fixed groups.
                if (groupId == -1) 	// if inserting the GROUP_NAMES_TABLE record failed
                    throw new EpubSQLException("Failed to create a new group name record");
                else {
                    CloudLogcat.log("EpubDatabase", "Added fixed group to " + TablesDatabaseV6.GROUP_NAMES_TABLE + " groupId=" + groupId + ", GROUP_NAME=>"+groupName+"<");
                    if (i == 0)
                        mDefaultGroupId = groupId;
                }
            } // end of loop which fills the database with fixed (predefined) group names
        } catch (EpubSQLException e) {
            CloudLogcat.log("EpubDatabase", "Failed to populate the " + TablesDatabaseV6.GROUP_NAMES_TABLE + " due to " + e.getMessage());
        }
    }

    private int countGroups(SQLiteDatabase db){
        Cursor updatedGroups = db.rawQuery("SELECT SHOW_BOOKS FROM " + TablesDatabaseV6.GROUP_NAMES_TABLE, null);
        // Returns -1 both for an empty table and for a null cursor.
        if (updatedGroups != null && updatedGroups.getCount() > 0) {
            return updatedGroups.getCount();
        } else {
            return -1;
        }
    }

    private void showAllGroups(SQLiteDatabase db){
        ContentValues values = new ContentValues();
        values.put("SHOW_BOOKS", 1);

        int affected = db.update(
                TablesDatabaseV6.GROUP_NAMES_TABLE,
                values,
                null, // no WHERE clause, all the records in the table are updated
                null);

        if(affected == -1){
            Log.d("EpubDatabase", "Failed to update group state");
        } else {
            Log.d("EpubDatabase", "The number of rows affected: " + affected);
        }

        final int groups = countGroups(db);
        if(groups == -1){
            CloudLogcat.log("EpubDatabase", "Failed to update group state");
        } else {
            CloudLogcat.log("EpubDatabase", "Succeeded to update " + groups + "groups");
        }
    }
    
    /**
     * Ensures that a GROUP_NAMES_TABLE record with the given group name exists
     * 	(or creates one if not).
     * Notifies the listener with the group name if it already exists.
     * @param groupName - name of the group, as typed in by the user - if it was typed in with spaces to the left or right, they are trimmed before acting on it.
     * @param listener - the listener for the above conditions. If called with a null listener, this method will silently do nothing when a group name is found
     */
    public void addGroup(String groupName, GroupNameListener listener) {
        // The lookup and the insert use the trimmed name, but the listener receives the name as
        // passed in. The comparison is exact and case-sensitive under SQLite's default collation.
        Cursor cursor = database.rawQuery("SELECT GROUP_NAME FROM " + TablesDatabaseV6.GROUP_NAMES_TABLE + " WHERE GROUP_NAME = ?", new String[]{groupName.trim()});
        if (cursor.getCount() > 0){
            // current group is available
            if(listener != null)
                listener.onGroupNameFound(groupName);
            cursor.close();
        } else {
            cursor.close();
            try {
                ContentValues values = new ContentValues();
                values.put("SORT_TYPE", 1000);// - sorted in last position so that the default group name is the 1st in the sorted order
                values.put("DELETEABLE", 1);// - non-zero = true
                values.put("INDIRECT", 0);// - false
                values.put("GROUP_NAME", groupName.trim());

                values.put("SHOW_BOOKS", 1);
                int groupId = (int) database.insert(
                    TablesDatabaseV6.GROUP_NAMES_TABLE,
                    null, // null column hack
                    values);

                if (groupId == -1) 	// if inserting the GROUP_NAMES_TABLE record failed
                    throw new EpubSQLException("Failed to create a new group name record");
                else  {
                    CloudLogcat.log("EpubDatabase", "Added group " + groupName + " groupId=" + groupId);
                }
            } catch (EpubSQLException e) {
                CloudLogcat.log("EpubDatabase", "Failed to add \"" + groupName + "\" to the " + TablesDatabaseV6.GROUP_NAMES_TABLE + " due to " + e.getMessage());

            }
        }
    }

    public void deleteGroup(int id) throws EpubSQLException {
        // The DELETEABLE condition keeps fixed groups in place, so deleting one throws just as for
        // an unknown id. EPUB_GROUPS_TABLE rows that point to the group are not changed.
        int cnt = database.delete(
            TablesDatabaseV6.GROUP_NAMES_TABLE,
            "_id = ? AND DELETEABLE != ?",
            new String[] {String.valueOf(id), "0"});
        CloudLogcat.log("EpubDatabase", "Deleted " + cnt + " rows for _id=" + id);
        if (cnt != 1)
            throw new EpubSQLException("Did not delete exactly one row in " + TablesDatabaseV6.GROUP_NAMES_TABLE + " for _id=" + id);

    }
    
    public interface GroupNameListener {
        void onGroupNameFound(String groupName);
    }

    /**
     * Retrieves a cursor of all group names, with the number of EPUBs in each group
     * @return
     */
    public Cursor queryGroupNames() {

        // The LEFT JOIN keeps groups that have no books. COUNT of DC_IDENTIFIER counts only
        // matched rows, so such groups report 0. The sort order puts fixed groups first, which
        // getInstance() relies on. The caller must close the cursor.
        Cursor cursor = database.rawQuery("SELECT " + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"_id AS _id,"
                + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"DELETEABLE AS DELETEABLE,"
                + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"INDIRECT AS INDIRECT,"
                + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"GROUP_NAME AS GROUP_NAME,"
                + "COUNT(" + TablesDatabaseV6.EPUB_GROUPS_TABLE+"."+"DC_IDENTIFIER)"
                + " AS COUNT_EPUBS_IN_GROUP FROM " + TablesDatabaseV6.GROUP_NAMES_TABLE
                + " LEFT JOIN " + TablesDatabaseV6.EPUB_GROUPS_TABLE
                + " ON " + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"_id"
                + " = " + TablesDatabaseV6.EPUB_GROUPS_TABLE+"."+"GROUP_ID"
                + " GROUP BY " + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"_id"
                + " ORDER BY SORT_TYPE ASC,GROUP_NAME ASC", null);
        CloudLogcat.log("EpubDatabase", "there are " + cursor.getCount() + " group names");
        return cursor;
    }

    /**
     * Associates an EPUB with the default group
     * @param dcIdentifier
     */
    public void addEpubToDefaultGroup(String dcIdentifier) {
        Log.d("EpubDatabase", "entered to addInitialEpubGroup with dcId: " + dcIdentifier);
        try {
            /* Create a new map of values, where column names are the keys */
            ContentValues values = new ContentValues();
            // No check prevents a second association for the same book. reassignEpubGroup() and
            // getGroupNameForThisEpubId() throw when they find more than one row. mDefaultGroupId
            // is -1 until getInstance() or populateDefaultGroupNames() sets it.
            values.put("DC_IDENTIFIER", dcIdentifier);

            values.put("GROUP_ID", mDefaultGroupId);
            Log.d("EpubDatabase", "Group Id to add epub: " + mDefaultGroupId);
            int epubGroup = (int) database.insert(
                TablesDatabaseV6.EPUB_GROUPS_TABLE,
                null, // null column hack
                values);

            
            if (epubGroup == -1) {	// if inserting the association record failed
                throw new EpubSQLException("Failed to create an EPUB-group association record");
            }
        } catch (EpubSQLException e) {
            CloudLogcat.log("EpubDatabase", "Failed to associate EPUB \"" + dcIdentifier + "\" with the default group due to " + e.getMessage());
        }
    }

    /** set the group of an existing EPUB_GROUPS_TABLE record
     * @param dcIdentifier - the book
     * @param groupId - the group, the record of which in GROUP_NAMES_TABLE is referenced by the same ID
     * @throws EpubSQLException when not exactly one record is updated
     */
    public void reassignEpubGroup(String dcIdentifier, int groupId) throws EpubSQLException {
        String[] whereArgs = {String.valueOf(dcIdentifier)};
        ContentValues values = new ContentValues();
        values.put("GROUP_ID", groupId);

        // A book without an association matches no row, so this throws. The same happens when the
        // book has more than one association.
        int count = database.update(
                TablesDatabaseV6.EPUB_GROUPS_TABLE,
                values,
                "DC_IDENTIFIER = ?",
                whereArgs);

        if (count != 1)
            throw new EpubSQLException("Did not reassign exactly one record in " + TablesDatabaseV6.EPUB_GROUPS_TABLE);
        CloudLogcat.log("EpubDatabase", "reassigned EPUB " + dcIdentifier + " to group " + groupId);

    }

    public int getGroupShowBooks(int groupId){
        Log.d("EpubDatabase", "Wishing to get group state in DB");
        int showState = 0;
        String executSQL;

        executSQL = "SELECT SHOW_BOOKS FROM " + TablesDatabaseV6.GROUP_NAMES_TABLE + " WHERE _id='" + groupId + "'";

        Cursor cursor = database.rawQuery(executSQL, null);

        // A missing group yields 0, the same value as a group whose SHOW_BOOKS is 0.
        if(cursor.getCount() > 0){
            if(cursor.moveToFirst())
                showState = cursor.getInt(0);
        }
        cursor.close();
        return showState;
    }

    public void setGroupShowBooks(int groupId, int newStateOfGroup){

        CloudLogcat.log("EpubDatabase", "Wishing to update group state in DB");
        Log.d("EpubDatabase", "Wishing to update group state in DB");

        ContentValues values = new ContentValues();
        values.put("SHOW_BOOKS", newStateOfGroup);

        int successed = database.update(
                TablesDatabaseV6.GROUP_NAMES_TABLE,
                values,
                "_id = ?",
                new String[] { String.valueOf(groupId)});

        if(successed == -1){
            Log.d("EpubDatabase", "Error updating groups state");
        }
    }
    
    /**
     * Gets the stored percent value of a book
     * @param book_id
     * @return the percent, or null if the book is not found
     */
    public String getEpubPercent(String book_id){
        CloudLogcat.log("EpubDatabase", "Wishing to get percent of book: " + book_id +" in DB");
        String percent = null;
        String executSQL;

        // This looks the book up by _id, while setEpubPercent() matches on DC_IDENTIFIER.
        executSQL = "SELECT PERCENT FROM " + TablesDatabaseV1.EPUB_TABLE + " WHERE _id = ?";

        Cursor cursor = database.rawQuery(executSQL, new String[]{String.valueOf(book_id)});

        if(cursor.getCount() > 0){
            if(cursor.moveToFirst())
                percent = cursor.getString(0);
        }
        cursor.close();
        return percent;
    }
    
    /**
     * Update live percent value into db
     * @param newPercent percent value needed to update
     * @param book_id dc identifier of the book
     */
    public void setEpubPercent(int newPercent, String book_id){
        CloudLogcat.log("EpubDatabase", "Wishing to update book percent in DB");

        ContentValues values = new ContentValues();
        // PERCENT is a TEXT column, so 42 is stored as "42".
        values.put("PERCENT", String.valueOf(newPercent));

        // Every row with this DC identifier is updated.
        int successed = database.update(
                TablesDatabaseV1.EPUB_TABLE,
                values,
                "DC_IDENTIFIER = ?",
                new String[] { book_id });

        if(successed == -1){
            CloudLogcat.log("EpubDatabase", "Error updating book percent");
        }
        else
            CloudLogcat.log("EpubDatabase", "Successfully updating book dcIdentifier: " + book_id
                            + " to new percent: " + newPercent +"%");
    }
    
    /**
     * Return a list of book IDs that are fetched from the database where the Delete time is over
     * Delete time = 0 is indicated for books that are never deleted
     * @param preferences holding the server time
     * @return an array of IDs of books that need to be erased, or null if there are none
     */
    public String[] getExpiredEpubIds(SharedPreferences preferences){
        String[] ids = null;
        // Both the stored server time and the fallback are in seconds since the epoch. The device
        // clock is used only when "server_time" was never stored.
        long time = preferences.getLong("server_time", System.currentTimeMillis()/1000);
        CloudLogcat.log("EpubDatabase", "Time from system: " + String.valueOf(System.currentTimeMillis()/1000)
                        + "; Server time: " + time);
        // A DEL_TIME of 0 means never delete. The bound is inclusive, so a book with DEL_TIME 1000
        // counts as expired once time reaches 1000.
        String executeSQL = "SELECT _id FROM " + TablesDatabaseV1.EPUB_TABLE +
                " WHERE DEL_TIME > 0 AND DEL_TIME <= '" + time + "'";

        Cursor cursor = database.rawQuery(executeSQL, null);

        // Returns null, not an empty array, when nothing has expired.
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            ids = new String[cursor.getCount()];
            int index = 0;
            do {
                ids[index] = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                Log.d("EpubDatabase", "id: " + ids[index]);
                index++;
            }
            while (cursor.moveToNext());
            cursor.close();
        }
        return ids;
    }

    /**
     * Update live delete time of book into db
     * @param time new delete time value
     * @param book_id dc identifier of the book
     */
    public void setEpubDeleteTime(int time, String book_id){
        CloudLogcat.log("EpubDatabase", "Wishing to update book delete time in DB");

        ContentValues values = new ContentValues();
        // getExpiredEpubIds() compares DEL_TIME against server_time in seconds, so time must be in
        // seconds. A value of 0 means the book is never deleted.
        values.put("DEL_TIME",time);

        int successed = database.update(
                TablesDatabaseV1.EPUB_TABLE,
                values,
                "DC_IDENTIFIER = ?",
                new String[]{book_id});

        if(successed == -1){
            CloudLogcat.log("EpubDatabase", "Error updating book delete time");
        }
        else
            CloudLogcat.log("EpubDatabase", "Successfully updating book dcIdentifier: " + book_id
                    + " to new delete time is: " + time);
    }
    
    /**
     * Retrieves the group name of the EPUB with the given dcIdentifier from the GROUP_NAMES_TABLE (via the EPUB_GROUPS_TABLE)
     * @param dcIdentifier
     * @param languageIS - selects which array of indirect group names is used
     * @return group name, already dereferenced if indirect, or null if not found
     * @throws EpubSQLException when multiple rows are found by the SELECT query, or the row disappears
     */
    public String getGroupNameForThisEpubId(String dcIdentifier, int languageIS) throws EpubSQLException {
        String groupName = null;
        String[] whereArgs = {String.valueOf(dcIdentifier)};
        
        // The inner JOIN means a book without an association gives zero rows, and the method
        // returns null.
        Cursor cursor = database.rawQuery(
	      			"SELECT " + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"INDIRECT"
	      			+ "," + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"GROUP_NAME"
	      			+ " FROM " + TablesDatabaseV6.GROUP_NAMES_TABLE
	           	    + " JOIN " + TablesDatabaseV6.EPUB_GROUPS_TABLE + " ON " + TablesDatabaseV6.GROUP_NAMES_TABLE+"."+"_id" + 
	           	    	" = " + TablesDatabaseV6.EPUB_GROUPS_TABLE+"."+"GROUP_ID" +
	      	      	" WHERE " + TablesDatabaseV6.EPUB_GROUPS_TABLE+"."+"DC_IDENTIFIER = ?"
	      	        , whereArgs);


        if (cursor.getCount() == 0) {	//      if the group name is not retrieved
	        groupName = null;			// 		then return null
	        cursor.close();
        } else {
	        try {
	            if (cursor.getCount() != 1)
	                throw new EpubSQLException("Expected exactly one group row, got " + cursor.getCount() + " rows");
	            else if (cursor.moveToFirst()) {
	                groupName = dereferenceGroupName(cursor.getInt(0), cursor.getString(1), languageIS, mContext);
	            } else  throw new EpubSQLException("Group row has unexpectedly disappeared");
	        } finally {
	            cursor.close();
	        }
        }
        
        return groupName;
    }

    /**
     * Dereferences the group name if it is indirect.
     * @param indirect - set if indirect
     * @param name - the possibly indirect group name retrieved from the DB
     * @param languageIS - 0 selects the default group names, any other value the alternative ones
     * @param context - needed for translating the indirect reference from a resource string
     * @return the dereferenced group name if indirect, the group name otherwise
     */
    public static String dereferenceGroupName(int indirect, String name, int languageIS, Context context) {
        if (indirect != 0) {	// if resolving the group name requires dereferencing the group name string resource
	    		// An empty name would throw StringIndexOutOfBoundsException here. An indirect name
	    		// is expected to be a space followed by digits, such as " 0000".
	    		if (name.charAt(0) != ' ')
	    			CloudLogcat.log("EpubDatabase", "Malformed indirect group name: >" + name + "<");
	    		else {
		        // The parsed index must be below the length of both arrays, since languageIS can
		        // select either one for the same stored name.
		        int index = Integer.parseInt(name.substring(1));
		        // languageIS 0 picks defaultGroupNames; any other value picks
		        // defaultGroupNamesAlt.
		        String dereferenced = context.getResources().getString((languageIS == 0) ? defaultGroupNames[index][1] : defaultGroupNamesAlt[index][1]);
                CloudLogcat.log("EpubDatabase", "Indirect group name" + ":" + name + ", dereferenced as:" + dereferenced);
                name = dereferenced;
	    		}
		}
        return name;
    }

    /** called to assign all the EPUBs that do not yet have a group assigned to the default group.
     */
	public void assignNewEpubsToDefaultGroup() {
		Cursor cursor=null;
        try {
            // The LEFT OUTER JOIN combined with GROUP_ID IS NULL selects books that have no
            // EPUB_GROUPS_TABLE row at all.
            cursor = database.rawQuery(
                            "SELECT " + TablesDatabaseV1.EPUB_TABLE + "." + "DC_IDENTIFIER AS DC_IDENTIFIER"
                            + " FROM " + TablesDatabaseV1.EPUB_TABLE
                            + " LEFT OUTER JOIN " + TablesDatabaseV6.EPUB_GROUPS_TABLE
                            + " ON " + TablesDatabaseV1.EPUB_TABLE + "." + "DC_IDENTIFIER" + " = " + TablesDatabaseV6.EPUB_GROUPS_TABLE + "." + "DC_IDENTIFIER"
                            + " WHERE " + TablesDatabaseV6.EPUB_GROUPS_TABLE + "." + "GROUP_ID IS NULL"
                            , null);
			
			CloudLogcat.log("EpubDatabase", "there are " + cursor.getCount() + " new EPUBs to be assigned to the default group");
			if (cursor.getCount() == 0)
				return;
			else {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						String dcIdentifier = cursor.getString(0);
						addEpubToDefaultGroup(dcIdentifier);
						CloudLogcat.log("EpubDatabase", "Assigned EPUB " + dcIdentifier + " to default group");
						if (i < cursor.getCount()-1 && !cursor.moveToNext())
					        throw new SQLException("Missing new EPUBs records for assigning to default group");
					}
				} else 
					throw new SQLException("New EPUBs row has unexpectedly disappeared");
			}
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) { }
		}
	}

	/**
	 * Deletes the assignments from EPUB_GROUPS_TABLE of EPUBs that do not exist anymore in the EPUB_TABLE.
	 */
	public void deleteDanglingEpubGroups() {
		Cursor cursor=null;
		try {
			// This selects associations whose DC identifier matches no book. Those rows are then
			// deleted one at a time by their own _id.
			cursor = database.rawQuery(
							"SELECT " + TablesDatabaseV6.EPUB_GROUPS_TABLE + "." + "_id AS _id"
							+ " FROM " + TablesDatabaseV6.EPUB_GROUPS_TABLE
							+ " LEFT OUTER JOIN " + TablesDatabaseV1.EPUB_TABLE
							+ " ON " + TablesDatabaseV6.EPUB_GROUPS_TABLE + "." + "DC_IDENTIFIER" + " = " + TablesDatabaseV1.EPUB_TABLE + "." + "DC_IDENTIFIER"
							+ " WHERE " + TablesDatabaseV1.EPUB_TABLE + "." + "DC_IDENTIFIER IS NULL"
							, null);
			
			CloudLogcat.log("EpubDatabase", "there are " + cursor.getCount() + " dangling EPUB group assignments to be deleted");
			if (cursor.getCount() == 0)
				return;
			else {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						int erId = cursor.getInt(0);
						database.delete(
					            TablesDatabaseV6.EPUB_GROUPS_TABLE,
					           	"_id = ?",
					            new String[] { String.valueOf (erId) });
						if (i < cursor.getCount()-1 && !cursor.moveToNext())
					        throw new SQLException("Missing deleted EPUBs records for assignment removal");
					}
				} else 
					throw new SQLException("Deleted EPUBs row has unexpectedly disappeared");
			}
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) { }
		}
	}

    /**
     * Get a list of IDs of the books in the EPUB_TABLE matching the given criteria
     */
    public List<Integer> getEpubIdsByCriteria(String criteria, String[] criteriaValues) {
        List<Integer> idList = null;
        Cursor cursor=null;
		try {
			// criteria is appended as raw SQL, for example "WHERE DC_IDENTIFIER = ?", with its
			// values in criteriaValues.
			cursor = database.rawQuery("SELECT _id FROM " + TablesDatabaseV1.EPUB_TABLE + " " + criteria, criteriaValues);
			
			if (!cursor.moveToFirst()) {
                // This log line reads criteriaValues[0], so criteriaValues must hold at least one
                // value whenever no row matches. No match returns an empty list, never null.
                CloudLogcat.log("EpubDatabase", "getEpubIdsByCriteria: first row has unexpectedly disappeared or there are no EPUBs meeting criteria: " + criteria + " 1st arg being " + criteriaValues[0]);
                idList = new ArrayList<Integer>();
                return idList;
            }

            idList = new ArrayList<Integer>(cursor.getCount());
            int i=0;
            while(i<cursor.getCount()) {
                idList.add(cursor.getInt(0));
                // A row that disappears discards the ids collected so far, and an empty list is
                // returned.
                if (i < cursor.getCount() - 1 && !cursor.moveToNext()) {
                    idList = new ArrayList<Integer>();
                    CloudLogcat.log("EpubDatabase", "getEpubIdsByCriteria: row " + (i+1) + " of " + cursor.getCount() + " rows has unexpectedly disappeared");
                    return idList;
                }
                else i++;
            }
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) { }
		}
       return idList;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
    	CloudLogcat.log("EpubDatabase", "Creating " + DATABASE_NAME);
        // This schema must equal the result of the onUpgrade() steps. A column added here also
        // needs an ALTER TABLE step there, and the reverse.
        db.execSQL("CREATE TABLE " + TablesDatabaseV1.EPUB_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "EPUB_FNAME TEXT,"
                + "EPUB_URI TEXT,"
                + "DC_IDENTIFIER TEXT,"
                + "STATUS INTEGER,"
                + "EPUB_UNZIPPED_DIR TEXT,"
                + "COVER_PICTURE TEXT,"
                + "DC_TITLE TEXT,"
                + "DC_PUBLISHER TEXT,"
                + "DC_CREATOR TEXT,"
                + "DCT_LANGUAGE TEXT,"
                + "DCT_SUBJECT TEXT,"
                + "DESCRIPTION TEXT,"
                + "DCT_MODIFIED TEXT,"
                + "MAJOR_DIRECTIONALITY TEXT,"
                + "OPF_FNAME TEXT,"
                + "BOOK_TOC_FNAME TEXT,"						// 16
                + "BOOK_TOC_TEXT_FNAME TEXT,"
                + "LAST_ACCESS_TIME TEXT,"
                + "LAST_PAGE_READ_SPINE INTEGER,"	// 19
                + "LAST_PAGE_READ_PAGE INTEGER," 
                + "LAST_PAGE_READ_PAGES_IN_CHAPTER INTEGER,"
                + "LAST_PAGE_READ_BOOKMARK TEXT,"
                + "TOC_BASE_URL TEXT,"
                + "LAYOUT_TYPE INTEGER,"
                + "PURCHASE_URL TEXT,"				// 25
                + "PERCENT TEXT,"       		    // 26
                + "DEL_TIME INTEGER"                // 27
                + ");");
        
        db.execSQL("CREATE TABLE " + TablesDatabaseV1.SPINEITEMS_TABLE + " ("
			            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			            + "EPUB_ID INTEGER,"
			            + "SPINEITEM_ID INTEGER,"
			            + "SPINEITEM_LENGTH INTEGER,"
			            + "SPINEITEM_FILENAME TEXT,"
			            + "SPINEITEM_HEAD_APPEND TEXT,"
			            + "SPINEITEM_HREF TEXT,"
			            + "SPINEITEM_PAGES INTEGER,"	// # pages in chapter
			            + "SPINEITEM_DISPCONFIG TEXT,"	// display configuration for which the number of pages was calculated
			            + "SPINEITEM_CHAPTER_NAME TEXT"
			            + ");");
        db.execSQL("CREATE INDEX SPINEITEMS_INDEX ON " + TablesDatabaseV1.SPINEITEMS_TABLE + " (EPUB_ID);");	// spine items are looked up and deleted by EPUB_ID

        db.execSQL("CREATE TABLE " + TablesDatabaseV6.GROUP_NAMES_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"

                + "SORT_TYPE INTEGER,"		// fixed, predefined groups take the sort type from the default group names array; groups added by the user use 1000
                + "DELETEABLE INTEGER,"		// for fixed, predefined group names, this is 0; this value is 1 for a group added by the user
                + "INDIRECT INTEGER,"		// if true, the group name stored in the DB is an indirect reference to a string resource - a space followed by an index. Only if false, the group name is the group name shown to the user.
                + "GROUP_NAME TEXT,"		// The title of the group, as typed in by the user, or an indirect reference when INDIRECT is set

                + "SHOW_BOOKS INTEGER"
                + ");");
        db.execSQL("CREATE INDEX GROUP_NAMES_INDEX ON " + TablesDatabaseV6.GROUP_NAMES_TABLE + " (SORT_TYPE,GROUP_NAME);");

        db.execSQL("CREATE TABLE " + TablesDatabaseV6.EPUB_GROUPS_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "DC_IDENTIFIER TEXT,"		// same as in EPUB_TABLE - A book ID
                + "GROUP_ID INTEGER"		// references the _id of the GROUP_NAMES_TABLE for the group that the book belongs to
                + ");");
        // Group lookups and joins match on DC_IDENTIFIER, not on the book's _id.
        db.execSQL("CREATE INDEX EPUB_GROUPS_INDEX ON " + TablesDatabaseV6.EPUB_GROUPS_TABLE + " (DC_IDENTIFIER);");

        // This sets mDefaultGroupId to the first fixed group, but getInstance() overwrites it
        // afterwards from queryGroupNames().
        populateDefaultGroupNames(db, defaultGroupNames);

        db.execSQL("CREATE TABLE " + TablesDatabaseV12.BOOKMARKS_STACK_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "DC_IDENTIFIER TEXT,"
                + "LAST_PAGE_READ_SPINE INTEGER,"
                + "LAST_PAGE_READ_PAGE INTEGER,"
                + "LAST_PAGE_READ_PAGES_IN_CHAPTER INTEGER,"
                + "LAST_PAGE_READ_BOOKMARK TEXT"
                + ");");
    }
   
    /**
     * The array of default group names
     */
    static final int[][] defaultGroupNames = { {0, R.string.group_name_no_group} };

    /**
     * The array of alternative default group names
     */
     static final int[][] defaultGroupNamesAlt = { {0, R.string.group_name_no_group2} };

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("EpubDatabase", "Upgrading database from version " + oldVersion + " to " + newVersion);
        
		// Only an upgrade to version 12 is handled. If DATABASE_VERSION is raised without changing
		// this check, every upgrade throws below.
		if (newVersion == 12) {
			
        	// invalidate all EPUBs before changing the structure
       		invalidateEpubs(db);

            // The cases fall through on purpose. Starting at oldVersion, every later step runs in
            // order until the break after case 11, so each case must leave the schema as the next
            // case expects it.
            switch (oldVersion) {
	        	// An unrecognized old version is only logged. No columns are added, and the
	        	// database is still marked as version 12.
	        	default:
	        		CloudLogcat.log("EpubDatabase", "At database upgrade, bad oldVersion " + oldVersion);
	        		break;

                case 1:
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.EPUB_TABLE + " ADD COLUMN LAST_PAGE_READ_BOOKMARK TEXT");
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.EPUB_TABLE + " ADD COLUMN TOC_BASE_URL TEXT");
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.EPUB_TABLE + " ADD COLUMN LAYOUT_TYPE INTEGER");
	        		// fall through
	        	case 2:

                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.SPINEITEMS_TABLE + " ADD COLUMN SPINEITEM_HREF TEXT");

	        		// fall through
	        	case 3:
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.EPUB_TABLE + " ADD COLUMN PURCHASE_URL TEXT");
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.SPINEITEMS_TABLE + " ADD COLUMN SPINEITEM_PAGES INTEGER");
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.SPINEITEMS_TABLE + " ADD COLUMN SPINEITEM_DISPCONFIG TEXT");
                    
	        		// fall through
	        	case 4:
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.SPINEITEMS_TABLE + " ADD COLUMN SPINEITEM_CHAPTER_NAME TEXT");
	        		// fall through
	        	case 5:
	        		// fall through
	        	case 6:
		    		db.execSQL("CREATE TABLE " + TablesDatabaseV6.GROUP_NAMES_TABLE + " ("
		                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		                    + "SORT_TYPE INTEGER,"
		                    + "DELETEABLE INTEGER,"
		                    + "INDIRECT INTEGER,"
		                    + "GROUP_NAME TEXT,"
		                    + "SHOW_BOOKS INTEGER"
		                    + ");");
		            db.execSQL("CREATE INDEX GROUP_NAMES_INDEX ON " + TablesDatabaseV6.GROUP_NAMES_TABLE + " (SORT_TYPE,GROUP_NAME);");
                    
		    		db.execSQL("CREATE TABLE " + TablesDatabaseV6.EPUB_GROUPS_TABLE + " ("
			                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			                    + "DC_IDENTIFIER TEXT,"
			                    + "GROUP_ID INTEGER"
			                    + ");");
		            db.execSQL("CREATE INDEX EPUB_GROUPS_INDEX ON " + TablesDatabaseV6.EPUB_GROUPS_TABLE + " (DC_IDENTIFIER);");
                    
		    		populateDefaultGroupNames(db, defaultGroupNames);
	        		// fall through
                case 7:
                case 8:
                    // Case 6 has just created the table with SHOW_BOOKS.
                    if (oldVersion > 6)
                        db.execSQL("ALTER TABLE " + TablesDatabaseV6.GROUP_NAMES_TABLE + " ADD COLUMN SHOW_BOOKS INTEGER");
                    // Groups that existed before SHOW_BOOKS was added hold NULL there. This sets
                    // every group to 1.
                    showAllGroups(db);

	        		// fall through
                case 9:
                    // Existing books get '0' for PERCENT.
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.EPUB_TABLE + " ADD COLUMN PERCENT TEXT DEFAULT '0'");
                    
                    // fall through
                case 10:
                    // The default of 0 keeps existing books out of getExpiredEpubIds(), where a
                    // DEL_TIME of 0 means never delete.
                    db.execSQL("ALTER TABLE " + TablesDatabaseV1.EPUB_TABLE + " ADD COLUMN DEL_TIME INTEGER DEFAULT '0'");

                    // fall through
                case 11:
                    // bookmark table.
                    db.execSQL("CREATE TABLE " + TablesDatabaseV12.BOOKMARKS_STACK_TABLE + " ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "DC_IDENTIFIER TEXT,"
                            + "LAST_PAGE_READ_SPINE INTEGER,"
                            + "LAST_PAGE_READ_PAGE INTEGER,"
                            + "LAST_PAGE_READ_PAGES_IN_CHAPTER INTEGER,"
                            + "LAST_PAGE_READ_BOOKMARK TEXT"
                            + ");");
                    break;
	        } // end of switch()        	
	        
		} else {
            throw new SQLException("Attempt to upgrade the DB to unknown version " + newVersion);
		}
	}


    /** called to invalidate all EPUBs
     * @param db
     */
    private void invalidateEpubs(SQLiteDatabase db) {
        Cursor cursor=null;
        try {
            // This uses the db parameter and not the database field. During onUpgrade() the field
            // is still null, because it is only assigned once getWritableDatabase() returns.
            cursor = db.rawQuery("SELECT _id FROM " + TablesDatabaseV1.EPUB_TABLE, null);

            if (cursor.getCount() > 0) {
                CloudLogcat.log("EpubDatabase", "There are " + cursor.getCount() +" EPUBs to be invalidated");

                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        int id = cursor.getInt(0);
                        CloudLogcat.log("EpubDatabase", "Invalidating EPUB " + id + " before DB upgrade");
                        // This needs mContext, which the constructor assigns before opening the
                        // database, so the call also works during onUpgrade().
                        EpubRecord.invalidateEpub(mContext, id);

                        if (i < cursor.getCount()-1 && !cursor.moveToNext())
                            throw new SQLException("Missing EPUB records");
                    }
                } else
                    throw new SQLException("Row has unexpectedly disappeared");
            }
        } finally {
            try {
                cursor.close();
            } catch (Throwable t) { }
        }
    }

    /**
     * Invalidates all EPUBs, logging instead of throwing on database errors
     * @param context
     */
    public static void invalidateAllEpubs(Context context) {
        // getInstance() runs first so that the database is open. Only SQLException is caught;
        // other runtime exceptions from invalidateEpub() propagate.
        EpubDatabase db = EpubDatabase.getInstance(context);
        try {
	    		db.invalidateEpubs(db.database);
        } catch (SQLException e) {
            CloudLogcat.log("EpubDatabase", "Failed to invalidate all EPUBs due to " + e.getMessage());
        }
    }
    
}
