/*
 * SQLite store of OPDS shops in a single table, SHOPS_TABLE. Each row holds a feed URL, a name, a
 * breadcrumb of where the user was in the shop and a last-visit time written with the app's ISO
 * date pattern. getInstance returns one shared object built on the application context, and every
 * public operation uses one static writable handle. Creating the database seeds it from two
 * parallel string arrays, and repopulateInitialShops repeats the seeding later, skipping URLs
 * already present. Updates and deletes that do not touch exactly one row throw
 * OpdsShopsSQLException.
 */
package com.sysalin.library.opds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This database stores the shops added to be looked through by the OPDS Browser.
 */
public class OpdsShopsDatabase extends SQLiteOpenHelper {

    /**
     * A non-static inner class, so callers catch it as OpdsShopsDatabase.OpdsShopsSQLException.
     */
    public class OpdsShopsSQLException extends Exception {
        private static final long serialVersionUID = 1L;
        public OpdsShopsSQLException(String why) { super(why); }
    };

    private static OpdsShopsDatabase instance = null;
    private Context context;
    /**
     * Opened once in the first constructor call and kept for the life of the process.
     */
    private static SQLiteDatabase writableDatabase = null;
    private SimpleDateFormat dateFormat = null;

    private OpdsShopsDatabase(Context context) {
        // Version 1 is passed here, and onUpgrade rejects any other target version.
        super(context, "opdsshopsdb.db", null, 1);
        this.context = context;
        // LAST_VISIT_TIME is stored as text and queryShops sorts it as text. That order is
        // chronological only if this pattern is year-first and zero-padded.
        dateFormat = new SimpleDateFormat(this.context.getResources().getString(OpdsResources.StringRes.iso_date_format));
        if (writableDatabase == null) {
            // Opening the database triggers onCreate on first use, which needs context and
            // dateFormat. Both must therefore be set before this call.
            writableDatabase = getWritableDatabase();
        }
    }

    /** Create a new shop record in the given database.
     *
     * @param db database to insert into
     * @param shop_url feed URL of the shop
     * @param shop_name name of the shop
     * @throws OpdsShopsSQLException if the record could not be inserted
     */
    public void insertShopRecord(SQLiteDatabase db, String shop_url, String shop_name ) throws OpdsShopsSQLException {
        Log.d("OpdsShopsDatabase", "Wishing to create new shop record for " + shop_url + ", name " +shop_name );
        ContentValues initialValues = new ContentValues();
        initialValues.put("SHOP_URL", shop_url);
        initialValues.put("SHOP_NAME", shop_name);
        initialValues.put("BREADCRUMB", (String) null);
        String currDate = dateFormat.format(new Date());
        initialValues.put("LAST_VISIT_TIME", currDate);

        // insert returns the new row id, or -1 on failure.
        if ( (int) db.insert("SHOPS_TABLE", null, initialValues) == -1) {
            throw new OpdsShopsSQLException("Failed to create a new shop record");
        }
    }

    /** Create a new shop with given fields.
     *
    *
    * @param shop_url feed URL of the shop
    * @param shop_name name of the shop
    * @throws OpdsShopsSQLException if the record could not be inserted
    */
    public void addShop(String shop_url, String shop_name) throws OpdsShopsSQLException {
        insertShopRecord(writableDatabase, shop_url, shop_name);
    }

    /**
     * Updates the shop given its key.
     *
     * @param id id in SHOPS_TABLE
     */
    public void updateShop(int id, String shop_name ) throws OpdsShopsSQLException {
        Log.d("OpdsShopsDatabase", "Wishing to update in DB the record for shop " + id);

        ContentValues updateValues = new ContentValues();
        updateValues.put("SHOP_NAME", shop_name);
        String currDate = dateFormat.format(new Date());
        updateValues.put("LAST_VISIT_TIME", currDate);
        if (1 != writableDatabase.update("SHOPS_TABLE",
                updateValues, "_id = ?",
                new String[]{String.valueOf(id)})) {
            throw new OpdsShopsSQLException("Did not update exactly one record in SHOPS_TABLE for id="+id);
        }
        Log.d("OpdsShopsDatabase", "Updated for shop " + id + ", last visit time = " + currDate);
    }

    /**
     * Stores where the user is in the shop (the browser page's status), so the shop reopens there.
     *
     * @param id id in SHOPS_TABLE
     * @param status breadcrumb reported by the OPDS browser page
     */
    public void saveShopFeedback(int id, String status) throws OpdsShopsSQLException {
        ContentValues updateValues = new ContentValues();
        updateValues.put("BREADCRUMB", status);
        updateValues.put("LAST_VISIT_TIME", dateFormat.format(new Date()));
        if (1 != writableDatabase.update("SHOPS_TABLE",
                updateValues, "_id = ?",
                new String[]{String.valueOf(id)})) {
            throw new OpdsShopsSQLException("Did not update exactly one record in SHOPS_TABLE for id="+id);
        }
    }

    /**
     * Returns the shops
     * @return cursor over all shops, most recently visited first
     */
    public Cursor queryShops() {
        // The _id column is included because Android's CursorAdapter requires a column with that
        // name. The caller owns the returned cursor and must close it.
        String sql = "SELECT _id, SHOP_URL, SHOP_NAME, BREADCRUMB, LAST_VISIT_TIME " +
                "FROM SHOPS_TABLE ORDER BY LAST_VISIT_TIME DESC";
        Cursor cursor = writableDatabase.rawQuery(sql, null);
        // getCount makes the query run now rather than on first access.
        Log.d("OpdsShopsDatabase", "The list has " + cursor.getCount() + " shops.");
        return cursor;
    }

    public void deleteShop(int id_to_delete) throws OpdsShopsSQLException {
        String[] params = new String[] {String.valueOf(id_to_delete)};
        int rows_deleted = writableDatabase.delete("SHOPS_TABLE", "_id = ?", params);
        Log.d("OpdsShopsDatabase", "Deleted " + rows_deleted + " rows where _id = ? and " + params[0]);
        // Since _id is the primary key, 0 rows deleted means there was no such id.
        if (1 != rows_deleted ) {
            throw new OpdsShopsSQLException("Did not delete exactly one record in SHOPS_TABLE for id="+id_to_delete);
        }

    }

    /**
     * Built on the application context so the singleton holds no activity. The context passed to
     * later calls is not used.
     */
    public static OpdsShopsDatabase getInstance(Context context){
        if(instance==null){
            instance = new OpdsShopsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("OpdsShopsDatabase", "Creating opdsshopsdb.db");
        String create_table_sql = "CREATE TABLE SHOPS_TABLE (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "SHOP_URL TEXT," +
                "SHOP_NAME TEXT," +
                "BREADCRUMB TEXT," +
                "LAST_VISIT_TIME TEXT" +
                ");";
        db.execSQL(create_table_sql);
        // The index speeds the URL lookup in populateInitialShops. It is not unique, so addShop
        // can store the same URL twice.
        String create_index = "CREATE INDEX SHOPS_INDEX" +
                " ON SHOPS_TABLE (SHOP_URL" +
                ");";
        db.execSQL(create_index);
        populateInitialShops(db);
    }

    private void populateInitialShops(SQLiteDatabase db) {
        // The two arrays are matched by index. The titles array needs at least as many entries as
        // the URLs array, or the loop goes out of bounds.
        String[] initial_shop_urls = context.getResources().getStringArray(OpdsResources.ArrayRes.initial_shop_urls);
        String[] initial_shop_titles = context.getResources().getStringArray(OpdsResources.ArrayRes.initial_shop_titles);
        try {
            for( int i = 0; i < initial_shop_urls.length; i++ ) {
                Cursor cursor = null;
                try {
                    // Existing URLs are skipped. If the user deleted one seeded shop, a later
                    // repopulate adds back just that one.
                    cursor = db.rawQuery("SELECT _id FROM SHOPS_TABLE WHERE SHOP_URL = ?", new String[]{initial_shop_urls[i]});
                    if (cursor.getCount() == 0) {
                        insertShopRecord(db, initial_shop_urls[i], initial_shop_titles[i]);
                    }
                } finally {
                    // Closing is guarded so that a null cursor from a failed query, or an error
                    // during close, does not replace the original exception.
                    try {
                        cursor.close();
                    } catch (Throwable t2) {
                    }
                }
            };
        } catch( OpdsShopsSQLException e ) {
            // One failed insert stops seeding the remaining entries. The failure is only logged,
            // so onCreate still completes.
            Log.d("OpdsShopsDatabase", "Failed to populate the OPDS Shops DB due to "+e.getMessage() );
        }
    }

    public void repopulateInitialShops() {
        populateInitialShops( writableDatabase );
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("OpdsShopsDatabase",
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", nothing to be done currently" );

        // Since the constructor always passes version 1, an upgrade to any other version ends in
        // an SQLException.
        if (newVersion != 1) {
            throw new SQLException("Attempt to upgrade the DB to unknown version " + newVersion);
        }
    }

};
