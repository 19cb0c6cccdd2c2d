/*
 * Builds the full-text search index for one EPUB on demand. indexEpub loads the book record and
 * its spine items into fields, then passes this object to SearchDatabase.indexEpub, which opens a
 * transaction and calls back indexSpineItems. That callback parses each chapter into segments and
 * inserts one row per segment, and the index is optimized afterwards. indexSpineItems relies on
 * indexEpub having set the epub and spineItems fields first.
 */
package com.sysalin.library.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.EpubBook.PagePosition;
import com.sysalin.epub.epubreader.EpubBook.SpineItem;
import com.sysalin.library.search.ChapterSegmenter.ChapterSegment;
import com.sysalin.library.search.SearchDatabase.SearchSQLException;

import java.util.ArrayList;

public class SearchIndexer implements SearchDatabase.IndexWriter {
	private static SearchIndexer instance = new SearchIndexer();
    private Context context = null;
	EpubRecord epub;
	ArrayList<SpineItem> spineItems;

    public static SearchIndexer getInstance(Context context) {
		// Later calls keep the first context given.
		if (instance.context == null)
			instance.context = context;
        return instance;
    }

    private SearchIndexer() {
    }
    
    public boolean isIndexed(final int epubUintId) {
    	try {
    		SearchDatabase db = SearchDatabase.getInstance(context);
        	return db.countTextBlocks(epubUintId) != 0;
		} catch (SearchSQLException e) {
			e.printStackTrace();
			Log.d("EpubIndexer", "Failed to count/index textblocks in epub " + epubUintId);
			// Reporting true on a counting error sends the caller straight to searching instead of
			// re-indexing.
			return true;
		}
    }
    
    public boolean indexEpub(final int epubUintId, SharedPreferences sharedPrefs) {
		try {
			epub = EpubDatabase.getInstance(context).loadEpub(
					new EpubRecord(context),
					"WHERE _id=?", new String[]{String.valueOf(epubUintId)});
		} catch (EpubSQLException e) {
			Log.d("EpubIndexer", "Failed to retrieve EpubManager instance by epubID=" + epubUintId);
			e.printStackTrace();
			return false;
		}
		spineItems = epub.getSpineItems();
		if (spineItems == null) {
			return false;
		}
		SearchDatabase db = SearchDatabase.getInstance(context);
		try {
			// A SearchSQLException thrown by an insert ends the transaction without marking it
			// successful.
			db.indexEpub(this, sharedPrefs); // calls indexSpineItems from our implementation of the IndexWriter interface
		} catch (SearchSQLException e1) {
			Log.d("EpubIndexer", "Failed to index a spine item");
			e1.printStackTrace();
			return false;
		}
		db.optimizeIndex();
		return true;
    }

	/**
	 * Called back by SearchDatabase.indexEpub, inside its transaction, to insert the segments
	 * of all spine items.
	 */
	@Override
	public void indexSpineItems(SearchDatabase db, SharedPreferences sharedPrefs) throws SearchSQLException {
		boolean isFree = epub.isFree();
		for (SpineItem spineItem : spineItems) {
			ChapterSegmenter parser = new ChapterSegmenter(spineItem.getFilePath(), isFree);
			// An unreadable chapter gives a null title, and nextSegment then returns null at once,
			// so that chapter adds no rows.
			String chapterName = parser.getTitle();
			do {
				ChapterSegment current = parser.nextSegment();
				if (current == null) break;
				float percent = epub.bookPositionInPercent(
						(new PagePosition()).setPosition(spineItem.getSpineId(), current.getPosition(), spineItem.getLength(), null),
						sharedPrefs);
				// Under a locale with a decimal point, 12.345 becomes "12.3%".
				String position = String.format(context.getResources().getConfiguration().locale, "%.1f%%", percent);
				// JSON object holding the spine idref and the segment's CFI path with "@0:0"
				// appended.
				String uri = "{" +
						"\"idref\":\"" + spineItem.getIdref() + "\"," +
						"\"contentCFI\":\"" + current.getCfi() + "@0:0\"" +
						"}";
				db.insertRecord(
						spineItem.getEpubId(), spineItem.getSpineId(), chapterName, position,
						current.getPosition(), current.getText(), uri);
			} while (true);
		}
	}
}
