/*
 * Hosts the shop list fragment and the add-shop fragment, and receives the clicks from their rows
 * and buttons. The delete icon asks for confirmation and then removes that row, and the add icon
 * forwards to OpdsAddShopFragment.addShop. Start and stop send a screen view and an event to the
 * analytics tracker obtained from OpdsRegistry. After a deletion attempt, successful or not, the
 * list fragment reloads its cursor.
 */
package com.sysalin.library.opds;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * An activity representing a list of bookshops configured for the OPDS Browser.
 */
public class OpdsShopsListActivity extends FragmentActivity  {

    /**
     * Set in onCreate and used in onStart and onStop, so OpdsRegistry.getTracker must return a
     * tracker by then.
     */
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OpdsShopsListActivity", "OpdsShopsListActivity.onCreate before setting content to R.layout.activity_opdsshops_list");
        this.setContentView(OpdsResources.LayoutRes.activity_opdsshops_list);

        tracker = OpdsRegistry.getTracker();

        ActionBar actionBar = getActionBar();
        // A boolean resource decides whether the action bar shows the list title, so layouts can
        // vary it per configuration.
        if (getResources().getBoolean(
                OpdsResources.BoolRes.action_bar_set_display_show_title_enabled)) {
            actionBar.setTitle(OpdsResources.StringRes.title_opdsshops_list);
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // The screen name is set before sending so the screen view carries it; the tracker keeps
        // it, and the screen view in onStop reuses it.
        tracker.setScreenName("Activity~OpdsShopsListActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder().setCategory("Activity").setAction("Start").setLabel("Activity~OpdsShopsListActivity").build());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop").setLabel("Activity~OpdsShopsListActivity").build());
    }

    public void onClickDeleteIcon( View view ) {
        // Finds the TextView with id _id in the same parent as the clicked icon, so each row
        // layout must contain it. It is final so the dialog listener can read it.
        final TextView idView = (TextView) ((ViewGroup) view.getParent()).findViewById(OpdsResources.IdRes._id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With setCancelable(false), only the two buttons can close the dialog.
        builder.setMessage(OpdsResources.StringRes.deleting_bookshop)
                .setCancelable(false)
                .setPositiveButton(OpdsResources.StringRes.yes_delete_bookshop,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("OpdsShopsListActivity", "Going to delete bookshop " + idView.getText());
                                dialog.dismiss();
                                try {
                                    OpdsShopsDatabase db = OpdsShopsDatabase.getInstance(getBaseContext());
                                    // Parses the row id from the TextView's text, which must be a
                                    // String holding an integer.
                                    db.deleteShop(Integer.parseInt((String) idView.getText()));
                                } catch (OpdsShopsDatabase.OpdsShopsSQLException e) {
                                    // Delete failures are shown in an alert with the exception
                                    // text.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(OpdsShopsListActivity.this);
                                    builder.setTitle(OpdsResources.StringRes.opdsshops_error_internal_db_error)
                                            .setMessage(e.toString());
                                    builder.create().show();
                                }
                                // The list is reloaded even after a failed delete, so it always
                                // reflects the table.
                                OpdsShopsListFragment fragment = (OpdsShopsListFragment) getSupportFragmentManager().findFragmentById(OpdsResources.IdRes.opdsshops_list);
                                fragment.refreshCursorData();
                            }
                        })
                .setNegativeButton(OpdsResources.StringRes.no_delete_bookshop,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onClickAddIcon( View view ) {
        // Looked up by id, and the click is ignored when no add-shop fragment is in the layout.
        OpdsAddShopFragment fragment = (OpdsAddShopFragment)
                getSupportFragmentManager().findFragmentById(OpdsResources.IdRes.opds_addshop);
        if( fragment != null ) {
            fragment.addShop(view);
        }
    }
}
