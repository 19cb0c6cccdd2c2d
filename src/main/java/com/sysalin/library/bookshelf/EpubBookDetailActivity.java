package com.sysalin.library.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;

import java.util.List;

/**
 * An activity representing a single EpubBook detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link EpubBookDetailFragment}.
 */
public class EpubBookDetailActivity extends android.support.v4.app.FragmentActivity {
	Tracker analyticsTracker;

	/**
	 * Every activity result is passed on to the hosted fragments, so a fragment that started an
	 * activity still receives its result. Null entries are skipped, as are fragments for which
	 * isDetached() or isRemoving() is true.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager != null) {
			List<android.support.v4.app.Fragment> fragments = fragmentManager.getFragments();
			if (fragments != null && fragments.size() != 0) {
				for (android.support.v4.app.Fragment fragment : fragments) {
					if (fragment != null && !fragment.isDetached() && !fragment.isRemoving())
						fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epubbook_detail);
		
		EpubReaderApplication application = (EpubReaderApplication) getApplication();
		analyticsTracker = application.getTracker();
		// specify dimensions of detail dialog box according to the width/height percentage resources
		View detailContainer = findViewById(R.id.epubbook_detail_container);
		// The percentage resources are divided by 100F to get a fraction. For example, 80 on a
		// 1000 px wide screen gives 800 px. Float division matters here, because integer division
		// would give 0 for anything under 100.
		int width = StaticUIFunctions.widthForPercent(this, 
				getBaseContext().getResources().getInteger(R.integer.ebook_details_dialog_width_percentage)/100F);
		int height = StaticUIFunctions.heightForPercent(this, 
				getBaseContext().getResources().getInteger(R.integer.ebook_details_dialog_height_percentage)/100F);
		Log.d("EpubBookDetailActivity", "SCREENDIMS minimum width: " + width + "; minimum height: " + height);
		detailContainer.setMinimumWidth(width);
		detailContainer.setMinimumHeight(height);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// The id is passed on unchanged. If the extra is missing, the fragment receives null.
			arguments.putString("item_id",
					getIntent().getStringExtra("item_id"));
			// The pane visibility (ReadActivity sends 4, View.INVISIBLE); visible when not sent.
			arguments.putInt("show_delete_refresh_buttons",
					getIntent().getIntExtra("show_delete_refresh_buttons", View.VISIBLE));
			EpubBookDetailFragment fragment = new EpubBookDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.epubbook_detail_container, fragment)
					.commit();
		}
	}
	/**
	 * Up goes back to the book list. Every other item is left to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigate up to the book list.
			android.support.v4.app.NavUtils.navigateUpTo(this, new Intent(this, EpubBookListActivity.class));
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}
    @Override
    protected void onStart() {
        super.onStart();
        analyticsTracker.setScreenName("Activity~EpubBookDetailActivity");
        analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Activity").
                                setAction("Start").setLabel("Activity~EpubBookDetailActivity").build());
    }
    @Override
    protected void onStop() {
        super.onStop();
        analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Activity").
                setAction("Stop").setLabel("Activity~EpubBookDetailActivity").build());
    }
}
