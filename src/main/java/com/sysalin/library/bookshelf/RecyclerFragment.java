package com.sysalin.library.bookshelf;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sysalin.epub.epubreader.R;
import com.tonicartos.superslim.LayoutManager;

/**
 * Analog of {@link android.support.v4.app.ListFragment} but for
 * {@link android.support.v7.widget.RecyclerView}. A Fragment that displays a
 * RecyclerView - substitute for ListFragment.
 * 
 * <p>
 * You must have a RecyclerView whose id attribute is 'R.id.recycler'. The
 * content may also have an 'R.id.internalEmpty' TextView or an
 * 'android.R.id.empty' view, a 'R.id.progressContainer' and a
 * 'R.id.recyclerContainer'.
 */
public class RecyclerFragment extends Fragment {
	final private Handler handler = new Handler();

	final private Runnable focusRunnable = new Runnable() {
		@Override
		public void run() {
			recyclerView.focusableViewAvailable(recyclerView);
		}
	};

	RecyclerView.Adapter adapter;
	RecyclerView recyclerView;
	View emptyView;
	TextView internalEmptyView;
	View progressContainer;
	View recyclerContainer;
	CharSequence emptyText;
	boolean contentShown;

	/**
	 * Inflates the default layout 'R.layout.recycler_content'. The returned
	 * view hierarchy <em>must</em> have a RecyclerView whose id is
	 * 'R.id.recycler'.
	 * 
	 * @param inflater
	 *            The LayoutInflater object that can be used to inflate any views in the fragment,
	 * @param container
	 *            If non-null, this is the parent view that the fragment's UI
	 *            should be attached to. The fragment should not add the view itself,
	 *            but this can be used to generate the LayoutParams of the view.
	 * @param savedInstanceState
	 *            If non-null, this fragment is being re-constructed from a previous saved state
	 *            as given here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recycler_content, container, false);
	}

	/**
	 * Attach to recyclerView once its been created.
	 * 
	 * @param view
	 *            The View
	 * @param savedInstanceState
	 *            If non-null, this fragment is being re-constructed from a previous saved state
	 *            as given here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureContent();
	}

	/**
	 * Detach from recyclerView view, remove the Runnable callback and drop
	 * the references to the content views.
	 */
	@Override
	public void onDestroyView() {
		handler.removeCallbacks(focusRunnable);
		recyclerView = null;
		contentShown = false;
		recyclerContainer = progressContainer = emptyView = internalEmptyView = null;
		super.onDestroyView();
	}

	
	public void setAdapter(RecyclerView.Adapter adapter) {
		boolean hadAdapter = this.adapter != null;
		this.adapter = adapter;
		if (recyclerView != null) {
			recyclerView.setAdapter(adapter);
			if (!contentShown && !hadAdapter)
				setContentShown(true, getView().getWindowToken() != null);
		}
	}

	private void setContentShown(boolean shown, boolean animate) {
		ensureContent();
		if (progressContainer == null)
			throw new IllegalStateException("Can't be used with a custom content view");
		if (contentShown == shown)
			return;

		contentShown = shown;
		if (shown) {
			if (animate) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				recyclerContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			} else {
				progressContainer.clearAnimation();
				recyclerContainer.clearAnimation();
			}

			progressContainer.setVisibility(View.GONE);
			recyclerContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				recyclerContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			} else {
				progressContainer.clearAnimation();
				recyclerContainer.clearAnimation();
			}
			progressContainer.setVisibility(View.VISIBLE);
			recyclerContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the content views, sets the recyclerView field and drives the
	 * RecyclerView with the LayoutManager from SuperSlim.
	 */
	private void ensureContent() {
		if (recyclerView != null)
			return;
		View root = getView();
		if (root == null)
			throw new IllegalStateException("Content view not yet created");
		if (root instanceof RecyclerView) {
			recyclerView = (RecyclerView) root;
		} else {
			internalEmptyView = (TextView) root.findViewById(R.id.internalEmpty);
			if (internalEmptyView == null) {
				emptyView = root.findViewById(android.R.id.empty);
			} else {
				internalEmptyView.setVisibility(View.GONE);
			}
			progressContainer = root.findViewById(R.id.progressContainer);
			recyclerContainer = root.findViewById(R.id.recyclerContainer);

			View rawRecyclerView = root.findViewById(R.id.recycler);
			if (!(rawRecyclerView instanceof RecyclerView)) {
				throw new RuntimeException(
						"Content has view with id attribute 'R.id.recycler' that is not a RecyclerView class");
			}
			recyclerView = (RecyclerView) rawRecyclerView;
			if (recyclerView == null) {
				throw new RuntimeException(
						"Your content must have a RecyclerView whose id attribute is " + "'R.id.recycler'");
			}
			if (emptyView == null && emptyText != null) {
				internalEmptyView.setText(emptyText);
			}
		}
		contentShown = true;
		recyclerView.setLayoutManager(new LayoutManager(getActivity()));
		if (adapter != null) {
			RecyclerView.Adapter adapter = this.adapter;
			this.adapter = null;
			setAdapter(adapter);
		} else {
			// We are starting without an adapter, so assume we won't
			// have our data right away and start with the progress indicator.
			if (progressContainer != null) {
				setContentShown(false, false);
			}
		}
		handler.post(focusRunnable);
	}
}
