/*
 * Binds a five-column group cursor (id, deletable flag, indirect flag, name, book count) into list
 * rows showing a hidden id, the displayed group name and the book count. An image view shares one
 * click listener across all rows. It replaces the count only for deletable groups that hold no
 * books.
 */
package com.sysalin.library.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.R;

/**
 * Display a cursor containing ID, deleteable flag, indirect flag, group name,
 * and book count
 */
public class GroupCursorAdapter extends CursorAdapter {
	private View.OnClickListener onClickListener = null;
		
	public GroupCursorAdapter(Context context, Cursor cursor, int flags, View.OnClickListener onClickListener) {
		super(context, cursor, flags);
		this.onClickListener = onClickListener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(context);
	    View v = inflater.inflate(R.layout.epub_group_item, parent, false);
	    View imgView = v.findViewById(R.id.imageView1);
		// The same listener is attached to every row's image, so it must work out which row was
		// clicked from the view it receives.
		imgView.setOnClickListener(this.onClickListener);
	    return(v);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
	    TextView idTextView = ((TextView)row.findViewById(R.id._id));
	    TextView nameTextView = ((TextView)row.findViewById(R.id.textViewGroupName));
	    TextView countTextView = ((TextView)row.findViewById(R.id.textViewCount));
		View img = row.findViewById(R.id.imageView1);
		
	    int id = cursor.getInt(0);
	    int deleteable = cursor.getInt(1);
	    int indirect = cursor.getInt(2);
	    String groupName = cursor.getString(3);
	    int bookCount = cursor.getInt(4);

	    idTextView.setText(String.valueOf(id));
	    nameTextView.setText(EpubDatabase.dereferenceGroupName(indirect, groupName, 0, context));
	    countTextView.setText(String.valueOf(bookCount));
	    // For example, deletable 1 with count 0 hides the count and shows the image. Deletable 1
	    // with count 3 shows the count and makes the image INVISIBLE, so it keeps its space in the
	    // row.
	    if (deleteable != 0 && bookCount == 0) {
	    	countTextView.setVisibility(View.GONE);
	    	img.setVisibility(View.VISIBLE);
	    } else {
	    	countTextView.setVisibility(View.VISIBLE);
	    	img.setVisibility(View.INVISIBLE);
	    }
	}
}
