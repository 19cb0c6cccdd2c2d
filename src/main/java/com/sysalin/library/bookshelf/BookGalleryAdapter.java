/*
 * Adapts a cursor of rows into a sectioned RecyclerView grid laid out by SuperSlim's GridSLM,
 * where each row is either a group header (column 5 equal to 1) or a book. Every access moves the
 * shared cursor and copies that row's six columns into adapter fields through readRow, so
 * getItemViewType and bindItem each re-read their row before using those fields. A map from group
 * name to header position is rebuilt whenever a cursor is set, and it gives each item the first
 * position of its section. Header toggle clicks flip a per-group show flag in EpubDatabase and
 * pass the pre-click state to the group listener. Long clicks on a cover pass the book id, as
 * text, to the title listener.
 */
package com.sysalin.library.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.library.cloud1.CloudLogcat;
import com.tonicartos.superslim.GridSLM;

import java.util.HashMap;

/**
 * Display a list of epubs grouped into groups. Each title is displayed as a
 * card
 */
public class BookGalleryAdapter extends
RecyclerView.Adapter
        implements
        StaticUIFunctions.CursorHolder {

    // Context to be saved for some actions
    private Context context;

    // Title long click callback
    private OnTitleLongClickListener titleListener;

    // Group toggle callback
    private OnGroupToggleListener groupListener;

    // SQL database cursor
    private Cursor cursor;

    // Stored group name, position value pair
    private HashMap<String, Integer> groupPositions = new HashMap<String, Integer>();

    // Variable for current position in cursor -> is a type detector for items
    // is 1 for header otherwise other
    private int rowType;

    /**
     * These fields hold the row most recently read by readRow. Any cursor move followed by readRow
     * overwrites them, so they only describe the current position right after that call.
     */
    private int rowId;
    private int groupId;
    private String coverUri;
    private int indirect;
    private String rowGroupName;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is the rowType returned by getItemViewType, so 1 gives a header holder.
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from newViewHolder, which only builds BookViewHolder, so this cast
        // matches.
        bindItem((BookViewHolder) viewHolder, position);
    }

    /**
     * One holder class serves both layouts. findViewById returns null for any id that is absent
     * from the inflated view, so fields belonging to the other layout may be null.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {

        // Header
        private RelativeLayout header;
        private TextView groupName;
        private ImageButton toggleButton;
        private TextView headerId;

        // Item
        private ImageView coverImage;
        private TextView idView;
        private EpubRecord dbHelper = null;
        private EpubDatabase epubStore = null;
        private CircleProgress progressBar;

        BookViewHolder(View v) {
            super(v);
            header = (RelativeLayout) v.findViewById(R.id.header);
            groupName = (TextView) v.findViewById(R.id.group_name);
            toggleButton = (ImageButton) v.findViewById(R.id.btn_close_or_open_group);
            headerId = (TextView) v.findViewById(R.id._header_id);
            coverImage = (ImageView) v.findViewById(R.id.cover_image);
            idView = (TextView) v.findViewById(R.id._id);
            progressBar = (CircleProgress) v.findViewById(R.id.book_progress_bar);
        }

        /**
         * A state of 1 means the group's books are shown and gives the down arrow. Any other value
         * gives the right arrow.
         */
        public void bindHeader(String name, int state) {
            groupName.setText(name);
            if (state == 1) {
                toggleButton.setImageResource(R.drawable.down_arrow);
            } else {
                toggleButton.setImageResource(R.drawable.right_arrow);
            }
        }

        /**
         * The click handler reads the state from the database at click time, not the value that
         * was bound, so repeated clicks alternate. For example, if the stored state is 1, the
         * handler writes 0, shows the right arrow and calls onGroupToggle(id, 1).
         */
        public void bindHeaderId(final int id) {
            String strId = String.valueOf(id);
            headerId.setText(strId);
            this.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int state = EpubDatabase.getInstance(context).getGroupShowBooks(id);
                    Log.d("LongClickRecyclerAdpBG", "OnClick was called , State: " + state + " Id: " + id);
                    if (state == 1) {
                        toggleButton.setImageResource(R.drawable.right_arrow);
                        EpubDatabase.getInstance(context).setGroupShowBooks(id, 0);
                    } else {
                        toggleButton.setImageResource(R.drawable.down_arrow);
                        EpubDatabase.getInstance(context).setGroupShowBooks(id, 1);
                    }
                    Log.d("LongClickRecyclerAdpBG", "Result id from header: " + headerId.getText().toString());
                    groupListener.onGroupToggle(id, state);
                }
            });
        }

        /**
         * The percent is stored as a string, parsed as a float and truncated to an int. For
         * example, "42.7" gives 42, and null gives 0. A string that is not numeric makes
         * Float.valueOf throw NumberFormatException.
         */
        public void bindProgress(Context context, int idx) {
            this.dbHelper = new EpubRecord(context);
            this.epubStore = EpubDatabase.getInstance(dbHelper.getContext());

            String bookPercent = epubStore.getEpubPercent(String.valueOf(idx));

            if (bookPercent != null) {
                CloudLogcat.log("LongClickRecyclerAdpBG", "Percent to progressbar is: " + bookPercent);
                int progressValue = (int) Float.valueOf(bookPercent).floatValue();
                progressBar.setProgress(progressValue);
            } else {
                progressBar.setProgress(0);
                CloudLogcat.log("LongClickRecyclerAdpBG", "Book Percent from Database was null replace value with 0%");
            }
        }

        /**
         * Given the path for an image bind it in the card
         *
         * @param coverUri
         *            URI of the cover image
         */
        public void bindItem(Context context, String coverUri, final int idx) {
            // The progress, cover and hidden id are all rebound on every bind, so a recycled
            // holder shows the new row's values.
            bindProgress(context, idx);
            coverImage.setImageURI(Uri.parse(coverUri));
            idView.setText(String.valueOf(idx));
            if (coverImage != null) {
                if (idView != null) {
                    final TextView idText = idView;
                    coverImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The id is read back from the hidden text view at click time, so the
                            // listener receives the decimal string written by setText above.
                            String id = (String) idText.getText();
                            if (titleListener != null) {
                                titleListener.onTitleLongClick(id);
                            }
                            return true;
                        }
                    });
                } else {
                    Log.d("LongClickRecyclerAdpBG", "Entered bindItemView but did not find hidden control '_id'");
                }
            } else {
                Log.d("LongClickRecyclerAdpBG", "Entered bindItemView but did not find control 'cover_image'");
            }
        }
    }

    /**
     * Callback to be invoked when user long-clicks a title's cover
     */
    interface OnTitleLongClickListener {
        /**
         * titleId is the book's row id as a decimal string.
         */
        public abstract void onTitleLongClick(String titleId);
    }

    /**
     * Callback to be invoked when user clicks the toggle button
     */
    public interface OnGroupToggleListener {
        /**
         * Called when user clicks the toggle button
         *
         * @param idx
         *            Group id
         * @param collapsed
         *            Group state before the click
         */
        void onGroupToggle(int idx, int collapsed);
    }

    /**
     * A null cursor gives zero items and an empty group index until changeCursor supplies one.
     */
    public BookGalleryAdapter(Context context, Cursor cursor, OnTitleLongClickListener titleListener,
                               OnGroupToggleListener groupListener) {
        this.context = context;
        this.titleListener = titleListener;
        this.groupListener = groupListener;

        this.cursor = cursor;
        if (this.cursor != null) {
            buildGroupIndex();
        }
    }

    /**
     * The new cursor is stored before the old one is closed. The index is then rebuilt and
     * notifyDataSetChanged makes the view re-query counts and types. A null newCursor leaves the
     * previous groupPositions entries in place but reports zero items.
     */
    @Override
    public void changeCursor(Cursor newCursor) {
        Cursor old = this.cursor;
        this.cursor = newCursor;
        if (old != null) {
            old.close();
        }
        if (this.cursor != null) {
            buildGroupIndex();
        }
        notifyDataSetChanged();
    }

    /**
     * Return the held cursor
     */
    @Override
    public Cursor getCursor() {
        return this.cursor;
    }

    /**
     * Return the number of items belongs to this cursor
     */
    @Override
    public int getItemCount() {
        // Header rows are counted too, so each header and each book takes one adapter position.
        return cursor == null ? 0 : cursor.getCount();
    }

    public void bindItem(final BookViewHolder holder, int position) {
        View v = holder.itemView;

        // The row is re-read here because getItemViewType calls for other positions may have
        // overwritten the row fields since this position was last read.
        cursor.moveToPosition(position);
        readRow(cursor);

        if (rowType == 1) {
            holder.bindHeaderId(groupId);
            holder.bindHeader(EpubDatabase.dereferenceGroupName(indirect, rowGroupName, 1, context),
                    EpubDatabase.getInstance(context).getGroupShowBooks(groupId));

            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.bindItem(context, coverUri, rowId);
        }


        // The section layout params are set on headers and books alike.
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());
        lp.setSlm(GridSLM.ID);
        lp.setNumColumns(-1);
        lp.setColumnWidth((int) context.getResources().getDimension(R.dimen.gallery_cover_image_column_width));
        // This is the position of this row's group header. For example, a header at 0 with books
        // at 1 to 3 gives all four rows 0, and the next header at 4 starts again. If the name is
        // missing from the map, get returns null and unboxing it throws NullPointerException.
        lp.setFirstPosition(groupPositions.get(rowGroupName));

        // The section layout params must be applied to the item view
        v.setLayoutParams(lp);
    }

    /**
     * viewType 1 inflates the group heading layout, and any other value inflates the book item
     * layout.
     */
    public BookViewHolder newViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        if (viewType == 1) {
            v = inflater.inflate(R.layout.bookgallery_group_heading_item, parent, false);
        } else {
            v = inflater.inflate(R.layout.bookgallery_item, parent, false);
        }

        return new BookViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // As a side effect, this moves the cursor and replaces the shared row fields.
        cursor.moveToPosition(position);
        readRow(cursor);
        return this.rowType;
    }

    /**
     * Read cursor to variables
     */
    private void readRow(Cursor cursor) {
        // This is the column order every caller's cursor must follow: 0 book or row id, 1 group
        // id, 2 cover URI, 3 indirect flag, 4 group name, 5 row type.
        this.rowId = cursor.getInt(0);
        this.groupId = cursor.getInt(1);
        this.coverUri = cursor.getString(2);
        this.indirect = cursor.getInt(3);
        this.rowGroupName = cursor.getString(4);
        this.rowType = cursor.getInt(5);
    }

    /**
     * Create group index from database, indicates group and their starting
     * positions
     */
    private void buildGroupIndex() {
        // The map is cleared so that groups from a previous cursor do not remain.
        groupPositions.clear();

        // An empty cursor fails moveToFirst and leaves the map empty. Afterwards the cursor sits
        // past its last row, which is harmless because readers always call moveToPosition first.
        if (cursor.moveToFirst()) {
            do {
                int position = cursor.getPosition();
                readRow(cursor);
                if (rowType == 1) {
                    // Groups are keyed by name, so if two headers share a name, the later position
                    // replaces the earlier one.
                    groupPositions.put(this.rowGroupName, position);
                    Log.d("LongClickRecyclerAdpBG", "Position " + position + " starts group " + this.rowGroupName);
                }
            } while (cursor.moveToNext());
        }

        Log.d("LongClickRecyclerAdpBG", "mCursor.getCount=" + cursor.getCount());
    }

}
