/*
 * A WebView that draws its content through a ZoomTouchEventProcessor's matrix and feeds that
 * processor touch events outside selection mode. Page-up and page-down keys and selection menu
 * clicks become calls on the ReadInteractionListener. setZoomListener must be called before keys
 * or action-mode clicks arrive, since actionCallbacks starts null and is used without checks. On
 * e-ink builds, touches near either side edge are consumed.
 */
package com.sysalin.library.read;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.sysalin.epub.epubreader.R;

public class ZoomWebView extends WebView implements TextSelectionSupport.TouchListener {
    
    private ZoomTouchEventProcessor zoomProcessor;
	private boolean eInkMode = false;
	/**
	 * initZoom reads this from an integer resource in thousandths, so 50 gives 0.05 of the width
	 * on each side.
	 */
	private float marginRatio = 0.05f;
    private ZoomTouchEventProcessor.ReadInteractionListener actionCallbacks = null;
    /**
     * Only set below KitKat; while true, touches skip the zoom processor.
     */
    private boolean selectionMode = false;
    private ActionDownListener actionDownListener = null;
    private ActionModeEnabler actionModeEnabler = null;

    public ZoomWebView(Context context) {
        super(context);
        initZoom();
    }
    
    public void setZoomListener(ZoomTouchEventProcessor.ReadInteractionListener listener, float maxScale) {
        this.actionCallbacks = listener;
        zoomProcessor.setZoomListener(listener, maxScale);
    }
    
    public void setOnActionDownInSelectionModeListener(ActionDownListener listener) {
        actionDownListener = listener;
    }
    
    public void setActionModeEnablers(ActionModeEnabler listener) {
        actionModeEnabler = listener;
    }

	private void initZoom() {
		eInkMode = getResources().getBoolean(R.bool.is_eink);
		marginRatio = getResources().getInteger(R.integer.readactivity_margins_for_page_flipping) / 1000.0f;
		setLongClickable(false);
		zoomProcessor = new ZoomTouchEventProcessor();
		// ScaleListener and TouchSlopConfig are inner classes, so both are built from the
		// processor they serve.
		zoomProcessor.attachView(this, new ScaleGestureDetector(getContext(), zoomProcessor.new ScaleListener()), zoomProcessor.new TouchSlopConfig(getContext()));
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the two paging keys are reported as handled; other keys return false without
        // reaching WebView's own onKeyDown.
        boolean res = true;   
        switch(keyCode) {
            case KeyEvent.KEYCODE_PAGE_DOWN: {
                actionCallbacks.onNextPage();
                Log.d("ZoomWebView", "Page down press");
                break;
            }
            
            case KeyEvent.KEYCODE_PAGE_UP: {
                actionCallbacks.onPreviousPage();
                Log.d("ZoomWebView", "Page up press");
                break;
            }
            
            default:
                res = false;
        }
        
        return res;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Read before handleTouchEvent, which rewrites the event location into page coordinates,
        // so the margin test uses the screen position.
        float screenX = event.getX();
        if (!selectionMode) {
	        zoomProcessor.handleTouchEvent(event);
        } else {
            if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) && (actionDownListener != null)) {
                actionDownListener.onActionDown();
            }
        }
        Log.d("ZoomWebView", "onTouchEvent is seen in ZoomWebView");
		// Events in either side margin of the screen are consumed and never reach the WebView.
		if (eInkMode) {
			float width = getWidth();
			// With width 1000 and ratio 0.05, touches at x below 50 or above 950 are consumed.
			if (screenX < marginRatio * width || screenX > width * (1 - marginRatio)) {
				//ignore this event
				return true;
			}
		}
        return super.onTouchEvent(event);
    }

    /**
     * Touches reported with longClick set are not passed to the zoom processor.
     */
    public void onTouch(View v, MotionEvent event, boolean longClick) {
        if (!longClick) {
            zoomProcessor.handleTouchEvent(event);
        }
    }

    public void onSelectionStart(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            selectionMode = true;
        }
        // Drops any pinch in progress without committing it.
        zoomProcessor.cancelZoomPan();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        // Concatenating the zoom matrix draws the page scaled and shifted; save and restore keep
        // the change from lasting past this draw.
        canvas.concat(zoomProcessor.getZoomMatrix());
        super.onDraw(canvas);
        canvas.restore();
    }

    public void refreshAfterFlip(boolean positiveLeap) {
        if (positiveLeap) {
            // Only a positive leap applies the scroll stored by the last flip; postInvalidate can
            // be called from any thread.
            zoomProcessor.applyPendingScroll();
        }
        postInvalidate();
    }

    public ActionMode.Callback createActionModeCallback() {
        Log.d("ZoomWebView", "Creating custom ActionMode.Callback");
        return new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.d("ZoomWebView", "ActionMode.Callback:onCreateActionMode");
                menu.clear();
                mode.getMenuInflater().inflate(R.menu.webview_bookmark, menu);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    menu.removeItem(R.id.menu_clipboard);
                    menu.removeItem(R.id.menu_share);
                }
                return true;
            }
            
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Log.d("ZoomWebView", "ActionMode.Callback:onPrepareActionMode");
                // Without an enabler the Facebook item stays visible and enabled.
                boolean facebookEnabled = (actionModeEnabler != null) ? actionModeEnabler.isFacebookShareEnabled():true;
                menu.findItem(R.id.menu_facebook).setVisible(facebookEnabled).setEnabled(facebookEnabled);
                return true;
            }
            
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.d("ZoomWebView", "ActionMode.Callback:onActionItemClicked()");
                // Whether the click counts as handled is decided by the listener.
                return actionCallbacks.onActionItemSelected(mode, item);
            }
            
            public void onDestroyActionMode(ActionMode mode) {
                Log.d("ZoomWebView", "ActionMode.Callback:onDestroyActionMode");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    selectionMode = false;
                }
                // exitSelectionMode is called every time the action mode ends.
                actionCallbacks.exitSelectionMode();
            }
      };
    }
    
    
    public interface ActionDownListener {
        void onActionDown();
    }
    
    public interface ActionModeEnabler {
        boolean isFacebookShareEnabled();
    }

}
