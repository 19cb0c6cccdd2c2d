package com.sysalin.library.opds;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * A list fragment showing the OPDS shops stored in the database.
 */
public class OpdsShopsListFragment extends ListFragment {

    private final static String TAG = "OpdsShopsListFragment"; //$NON-NLS-1

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OpdsShopsListFragment(not two-pane).onCreate was entered"); //$NON-NLS-1

        // This fragment contributes items to the options menu.
        setHasOptionsMenu(true);

        // make sure the initial shops are in the database
        OpdsShopsDatabase mydb = OpdsShopsDatabase.getInstance(getActivity().getBaseContext());
        // Runs on every onCreate and before the adapter exists, so the first query in onResume
        // already sees the initial shops.
        mydb.repopulateInitialShops();
        /**
         * Create an adapter to map columns of the shops table to TextViews
         */
        shopAdapter = new SimpleCursorAdapter(getActivity(),
                // Use a template that displays a text view
                OpdsResources.LayoutRes.shoplist_item,
                // Set an empty cursor right now. i.e. null
                null,
                // Map the shop columns in the database to the text views
                new String[] {
                        "_id",
                        "SHOP_URL",
                        "SHOP_NAME",
                        "BREADCRUMB" }, new int[] {
                        OpdsResources.IdRes._id,
                        OpdsResources.IdRes.shop_url,
                        OpdsResources.IdRes.shop_name,
                        OpdsResources.IdRes.breadcrumb }, 0);

        // The adapter starts with no cursor, so the list stays empty until refreshCursor runs from
        // onResume.
        setListAdapter(shopAdapter);
    }

    /**
     * Null until onCreate runs; refreshCursor and refreshCursorData must not be called before
     * then.
     */
    private SimpleCursorAdapter shopAdapter = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(OpdsResources.MenuRes.opdsshops, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
    }

    /**
     * Reloads the shop list whenever the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Requeries on every resume, so shops added or removed on other screens appear when the
        // user returns here.
        refreshCursor();
    }

    /**
     * Does the actual refreshCursor work.
     */
    private void refreshCursor() {
        // Get a cursor with up to date bookshop data
        Cursor cursor = OpdsShopsDatabase.getInstance(getActivity().getBaseContext()).queryShops();

        // changeCursor closes the previous cursor, so no earlier cursor may be used after this.
        shopAdapter.changeCursor(cursor);
        shopAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True unless the item falls through to the superclass.
        boolean consumed = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                Intent mainActivityIntent = new Intent(getActivity().getBaseContext(), OpdsRegistry.getMainActivity());
                // CLEAR_TOP reuses an existing main activity and finishes the screens above it
                // instead of stacking a second copy.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivityIntent);
                break;
            case OpdsResources.IdRes.action_help:
                Intent helpActivityIntent = new Intent(getActivity().getBaseContext(), OpdsRegistry.getHelpActivity());
                // The help screen gets the same two-element string array shape as the OPDS browser
                // gets in onListItemClick.
                helpActivityIntent.putExtra("filetoshow", new String[] {"www","/help/about.html"}); //$NON-NLS-2$
                startActivity(helpActivityIntent);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OpdsShopsListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "OpdsShopsListFragment.onAttach was called"); //$NON-NLS-1
    }

    @Override
    public void onDestroyView() {
        // Detach the adapter before the view goes away.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "Detached OpdsShopsListFragment from OpdsShopsListActivity."); //$NON-NLS-1
    }

    /*
     * Invoked when a shop row is tapped; opens the OPDS browser for that shop.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        super.onListItemClick(listView, view, position, id);
        // Shop values are read back from the row's text views, not the cursor, so each of these
        // ids must stay in the column mapping built in onCreate.
        TextView shop_id_view = (TextView)view.findViewById(OpdsResources.IdRes._id);
        TextView shop_name_view = (TextView)view.findViewById(OpdsResources.IdRes.shop_name);
        TextView shop_url_view = (TextView)view.findViewById(OpdsResources.IdRes.shop_url);
        TextView breadcrumb_view = (TextView)view.findViewById(OpdsResources.IdRes.breadcrumb);

        if (shop_id_view == null) {
            Log.d(TAG, "did not find _id view for onListItemClick"
                            + ": position=" + position + ", id=" + id  //$NON-NLS-1$
            );


        } else {

            /**
             * Present the new screen for the chosen Shop.
             */
            Intent shopIntent = new Intent(getActivity(), OpdsRegistry.getOpdsActivity());
            // The cast needs the bound text to be a String, and parseInt throws
            // NumberFormatException unless the _id text is a decimal integer.
            shopIntent.putExtra("shopId", Integer.parseInt((String) shop_id_view.getText()));
            shopIntent.putExtra("shopname", shop_name_view.getText());
            shopIntent.putExtra("shopurl", shop_url_view.getText());
            shopIntent.putExtra("breadcrumb", breadcrumb_view.getText()); //$NON-NLS-1
            shopIntent.putExtra("filetoshow", new String[] {"www","/opds/opdsbrowser.html"}); //$NON-NLS-2$
            Log.d(TAG,"Starting OPDSActivity/from "+TAG); //$NON-NLS-1$

            getActivity().startActivity(shopIntent);
        }
      }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the shop list from the database.
     */
    public void refreshCursorData() {
        // Same reload as in onResume; it needs the fragment attached, because the database is
        // reached through getActivity().
        refreshCursor();

    }
}
