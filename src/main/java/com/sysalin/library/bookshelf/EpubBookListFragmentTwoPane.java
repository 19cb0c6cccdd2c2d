package com.sysalin.library.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.R;

/*
 * EpubBookListFragmentTwoPane displays a list of EPUB books in the two-pane layout, where the book details are shown
 * next to the list.
 */
public class EpubBookListFragmentTwoPane extends EpubBookListFragment {

    /* The serialized state (position of activated item) is restored in this Bundle argument */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /* The fragment's current callback object, which is notified of the list item clicks */
    private Callbacks callbacks;
    /* The current activated item position */
    private int activatedPosition = ListView.INVALID_POSITION;
    /* A dummy implementation of the {@link Callbacks} interface that only logs the selection. Used only when this
       Fragment is not attached to an activity */
    private static Callbacks DUMMY_CALLBACKS;
    static {
        // The dummy keeps callbacks non-null while no activity is attached, so onItemSelected can
        // be called without a null check.
        DUMMY_CALLBACKS = new Callbacks() {
            @Override
            public void onItemSelected(String id) {
                Log.d("EpubBookListFragmentTwoPane", "selected item: " + id);
            }
        };
    }

    public EpubBookListFragmentTwoPane() {
        super();
        // Start with the dummy so that any selection made before onAttach is only logged.
        callbacks = DUMMY_CALLBACKS;
        Log.d("EpubBookListFragmentTwoPane", "constructing EpubBookListFragmentTwoPane");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the last selected list item, if we have that info in Bundle
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // This runs after super.onViewCreated because setActivatedPosition needs the list
            // view, which exists only once the view is created.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    protected void refreshListView() {
        super.refreshListView();

        // getActivity() is null while the fragment is detached, and both getListView and the
        // database lookup need an attached activity.
        if (getActivity() != null) {
            // Refresh the list view's drawable state
            getListView().refreshDrawableState();
            // Check if there are EPUB books in the SQLite DB, and automatically select one in the detail fragment
            if (getListView().getCount() > 0) {
                // Row 0 is checked, but the id passed on comes from the database query ordered by
                // LAST_ACCESS_TIME DESC, not from row 0 of the list.
                getListView().setItemChecked(0, true);

                try {
                    String bookId = EpubDatabase.getInstance(getActivity()
                            .getApplicationContext()).getIdOfFirstBook("ORDER BY LAST_ACCESS_TIME DESC");
                    callbacks.onItemSelected(bookId);
                } catch (EpubSQLException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.epub_error_internal_db_error).setMessage(e.toString());
                    builder.create().show();    // shows a modal error dialog box
                }
            } else {
                // null means no book is selected, which is the case only when the list is empty.
                callbacks.onItemSelected(null);
            }
        } else {
            Log.d("EpubBookListFragmentTwoPane", "refreshListView/two-pane: getActivity()==null");
        }
    }

    /* Each container activity needs to implement this interface so the fragment can deliver messages back to them */
    public interface Callbacks {
        void onItemSelected(String id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks
        if (!(activity instanceof Callbacks)) {
            // Failing here, at attach time, gives a clear message instead of a ClassCastException
            // from the cast below.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        Log.d("EpubBookListFragmentTwoPane", "Attaching EpubBookListFragmentTwoPane to EpubBookListActivity, callbacks should work now");
        callbacks = (Callbacks) activity;   // callbacks will now work, and we can safely call Callbacks methods through it
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation
        callbacks = DUMMY_CALLBACKS;
        Log.d("EpubBookListFragmentTwoPane", "Detached EpubBookListFragmentTwoPane from EpubBookListActivity, callbacks no longer work");
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (listener) that an item has been selected
        TextView idTextView = (TextView) view.findViewById(R.id._id);   // book Id is a hidden textview of the list item
        // Rows without the hidden _id view are ignored and report no selection.
        if (idTextView != null) {
            callbacks.onItemSelected((String) idTextView.getText());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialize and persist the activated item position
        if (activatedPosition != ListView.INVALID_POSITION) {
            // INVALID_POSITION is never stored, and onViewCreated restores only when the key
            // exists, so a cleared selection is not restored.
            outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
        }
    }

    /*
     * ? activateOnItemClick == true - the list view will have the activated state when touched, and list view selections
     *                                 will present a highlight.
     * ? activateOnItemClick == false - the list view will not have the activated state when touched, and list view
     *                                  selections will not present a highlight.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated'
        // state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously activated item; any other position checks that row
     * and reports its book id.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
            // The row may not be laid out yet, so the id comes from the adapter (the _id column).
            callbacks.onItemSelected(String.valueOf(getListView().getItemIdAtPosition(position)));
        }

        // The position is recorded in both branches, so the next onSaveInstanceState reflects a
        // cleared selection too.
        activatedPosition = position;
    }

    /**
     * Public entry point, called by EpubBookDetailFragment after a book is deleted or refreshed.
     */
    public void refreshBooks() {
        refreshListView();
    }
}
