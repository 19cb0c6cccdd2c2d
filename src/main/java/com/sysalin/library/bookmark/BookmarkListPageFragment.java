package com.sysalin.library.bookmark;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.sysalin.epub.epubreader.R;

import java.util.List;

// BookmarkListPageFragment lists the bookmarks of one page for BookmarkDisplayPageActivity,
// as BookmarkListFragment does for the whole book

public class BookmarkListPageFragment extends ListFragment
{
	private String dcIdentifier;
	private int spine;
	private int page;
	private int pages;

	private SimpleCursorAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		dcIdentifier = args.getString("dcidentifier");
		spine = args.getInt("spine", -1);
		page = args.getInt("page", -1);
		pages = args.getInt("pages", -1);

		// The rows are inflated with the activity as context, so that the android:onClick of the
		// row icons reaches its onClickEditIcon/onClickDeleteIcon.
		adapter = new SimpleCursorAdapter(this.getActivity(), R.layout.bookmark_item,
				null /* cursor */,
				new String[] {BaseColumns._ID, "LOCID", "NOTES"},
				new int[]{R.id._id, R.id.locid, R.id.bookmark}, 0);
		setListAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(getString(R.string.bookmarks_none));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		reloadBookmarks();
	}

	/**
	 * Reads the bookmarks of the page again and returns how many are shown.
	 */
	public int reloadBookmarks()
	{
		MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, "LOCID", "NOTES"});
		try
		{
			List<BookmarksDatabase.BookmarkRecord> records = BookmarksDatabase.getInstance(
					this.getActivity()).getBookmarksByPage(dcIdentifier, spine, page, pages);
			for (BookmarksDatabase.BookmarkRecord record : records)
				cursor.addRow(new Object[] {record.id, record.locid, record.notes});
		}
		catch (BookmarksDatabase.BookmarksSQLException ex)
		{
			Log.d("BookmarkListPageFrag", "Failed to read the bookmarks of the page: " + ex);
		}
		adapter.changeCursor(cursor);
		return cursor.getCount();
	}
}
