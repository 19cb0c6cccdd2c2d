/*
 * Turns touch events on a ZoomWebView into a zoom-and-pan matrix, detects taps and horizontal
 * swipes as page flips, and rewrites each event's location into page coordinates. transformMatrix
 * holds the committed transform. On every event zoomMatrix is rebuilt from it plus the drag or
 * pinch in progress, with ScaleListener supplying the pinch factor through zoomScale. Taps and
 * flips reach the listener through posts to the view's queue, and the scroll a flip needs is
 * stored until applyPendingScroll. attachView must run before handleTouchEvent, which dereferences
 * the view, detector and slop.
 */
package com.sysalin.library.read;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

public class ZoomTouchEventProcessor {
    private ZoomWebView view;
    private ScaleGestureDetector scaleDetector;
    TouchSlop slopConfig = null;
    /**
     * Taken from the view's size on the first touch event and not updated after, since bounds is
     * no longer null.
     */
    float pageWidth = 100f, pageHeight = 100f;
    private Matrix transformMatrix = new Matrix();
    private Matrix zoomMatrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    private float zoomScale = 1.0f;
    private float dragDeltaX = 0.0f, dragDeltaY = 0.0f, focusX = 0.0f, focusY = 0.0f;
    private int gestureState = 0;
    private float downX = 0.0f, downY = 0.0f, pendingScroll = 0.0f;
    private static final int NONE_DOWN = 0, SWIPE_DOWN = 1, ZOOM_DOWN = 2;
    float[] matrixValues = new float[9];
    // viewport bounds in page coordinates
    float[] bounds = null, boundsBuffer = null;
    // touch point in screen coordinates and corresponding point in page coordinates
    float[] touchPoint = new float[2], mappedPoint = new float[2];
    
    public static float getDefaultMaxScale() {
        return 10f;
    }
    
    public Matrix getZoomMatrix() {
        return zoomMatrix;
    }
    /**
     * Stands in when setZoomListener gets null, so listener calls need no null checks.
     */
    private static final ReadInteractionListener NO_OP_LISTENER = new ReadInteractionListener() {

        @Override
        public void onNextPage() {
        }

        @Override
        public void onPreviousPage() {
        }

        @Override
        public void onClick(float x) {
        }

        @Override
        public boolean onActionItemSelected(ActionMode mode, MenuItem item) {
            return true;
        }

        @Override
        public void exitSelectionMode() {
        }

		@Override
		public void onGestureEnd() {
		}
    };
    
    ReadInteractionListener listener = NO_OP_LISTENER;
    private float maxScale = getDefaultMaxScale();
    
    public void setZoomListener(ReadInteractionListener listener, float maxScale) {
        this.listener = (listener == null) ? NO_OP_LISTENER : listener;
        this.maxScale = maxScale;
    }
    
    public ZoomTouchEventProcessor() {
    }
    
    public void attachView(ZoomWebView view, ScaleGestureDetector scaleDetector, TouchSlop slop) {
        this.view = view;
        this.scaleDetector = scaleDetector;
        this.slopConfig = slop;
    }
    
    /**
     * Drops the pinch in progress without committing it; transformMatrix keeps its value.
     */
    public void cancelZoomPan() {
        Log.d("ZoomTouchEventProcessor", "Cancelling zoom/pan in progress due to long click detection");
        zoomScale = 1.0f;
        gestureState = NONE_DOWN;
		listener.onGestureEnd();
	}
    
    public void handleTouchEvent(final MotionEvent event) {
        boolean considerPageFlip = false;
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                gestureState = SWIPE_DOWN;
                downX = event.getX();
                downY = event.getY();
                dragDeltaX = 0.0f;
                dragDeltaY = 0.0f;          
                break;
                
            case MotionEvent.ACTION_UP:
                if (gestureState == SWIPE_DOWN) {
                    // Commits the finished drag; the clamp below then limits it, and at scale 1 it
                    // sets the translation back to 0.
                    transformMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
                    considerPageFlip = true;
                     
                } else if (gestureState == ZOOM_DOWN) {
                    transformMatrix.postScale(zoomScale, zoomScale, focusX, focusY);
                    zoomScale = 1.0f;
                }
                gestureState = NONE_DOWN;
				listener.onGestureEnd();
                break;
                
            // Lifting any finger ends the gesture, and so does a parent taking the touch stream.
            // Moves of the remaining finger are not applied until a new ACTION_DOWN.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                if (gestureState == ZOOM_DOWN) {
                    transformMatrix.postScale(zoomScale, zoomScale, focusX, focusY);
                    zoomScale = 1.0f;
                }
                gestureState = NONE_DOWN;
				listener.onGestureEnd();
                break;
                
            case MotionEvent.ACTION_MOVE:
                dragDeltaX = event.getX() - downX;
                dragDeltaY = event.getY() - downY;
                // Focus is refreshed only during a pinch, so the last focus is still there to
                // commit the scale on lift.
                if (scaleDetector.isInProgress()) {
                    focusX = scaleDetector.getFocusX();
                    focusY = scaleDetector.getFocusY();
                }
                break;
                
            case MotionEvent.ACTION_POINTER_DOWN:
                if (gestureState == SWIPE_DOWN) {
                    // Commits the drag so far before the pinch starts, so the pan is kept when a
                    // swipe turns into a zoom.
                    transformMatrix.postTranslate(event.getX() - downX, event.getY() - downY);                
                }
                gestureState = ZOOM_DOWN;
            }
        
        // Fed after the switch and before the matrices are rebuilt, so onScale has already updated
        // zoomScale for this event, while the event still has screen coordinates.
        scaleDetector.onTouchEvent(event);
        
        zoomMatrix.set(transformMatrix);
        if (gestureState == SWIPE_DOWN) {
            zoomMatrix.postTranslate(dragDeltaX, dragDeltaY);           
        }
        
        if (gestureState == ZOOM_DOWN) {
            zoomMatrix.postScale(zoomScale, zoomScale, focusX, focusY);
        }
        
        if (bounds == null) {
            pageWidth = view.getWidth();
            pageHeight = view.getHeight();
            bounds = new float[]{0, 0, pageWidth, pageHeight};
            boundsBuffer = new float[4];
        }
        
        // With no gesture the committed matrix itself is clamped; during a gesture only the
        // preview is, so an overshoot is corrected when the gesture ends.
        clampMatrix(pageWidth, pageHeight, (gestureState == NONE_DOWN) ? transformMatrix : zoomMatrix);
        if (gestureState == NONE_DOWN) {
            zoomMatrix.set(transformMatrix);
        }

        if (considerPageFlip) {
            transformMatrix.getValues(matrixValues);
            // Uses the drag from the last move and the clamped translation. At scale 1, within
            // 0.0001, the paging slop is zero, so any mostly horizontal swipe past the tap slop
            // flips.
            switch (detectPageFlip(slopConfig, dragDeltaX, dragDeltaY, matrixValues[Matrix.MSCALE_X],
                    matrixValues[Matrix.MTRANS_X], pageWidth, Math.abs(matrixValues[Matrix.MSCALE_X] - 1.0f) < 0.0001f?0f:slopConfig.getPagingSlop())) {
                case 1: {
                    view.post(new Runnable() {
                        public void run() {
                            listener.onClick(event.getX());
                        }
                    });
                    break;
                }

                case 2: {
                    // At scale s the clamped translation lies between (1 - s) * pageWidth and 0.
                    // For s = 2 and pageWidth 1000, a flip from the right edge at -1000 stores
                    // +1000, moving the view to the left edge.
                    pendingScroll = -(1.0f - matrixValues[Matrix.MSCALE_X]) * pageWidth;
                    view.post(new Runnable() {
                        public void run() {
                            listener.onNextPage();
                        }
                    });
                    break;
                }

                case 3: {
                    // The mirror case: for s = 2 it stores -1000, taking the view from the left
                    // edge at 0 to the right edge.
                    pendingScroll = (1.0f - matrixValues[Matrix.MSCALE_X]) * pageWidth;
                    view.post(new Runnable() {
                        public void run() {
                            listener.onPreviousPage();
                        }
                    });
                    break;
                }
            }
        }
        if (gestureState == SWIPE_DOWN || gestureState == ZOOM_DOWN) {
            view.invalidate();
        }
        
        // Maps the touch through the inverse of the displayed matrix so the WebView gets page
        // coordinates. At scale 2 with translation -500, screen x 100 becomes (100 + 500) / 2 =
        // 300.
        zoomMatrix.invert(inverseMatrix);
        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();
        inverseMatrix.mapPoints(mappedPoint, touchPoint);
        event.setLocation(mappedPoint[0], mappedPoint[1]);
    }

    /**
     * Keeps the page covering the viewport by holding each translation between (1 - scale) * size
     * and 0. At scale 3 with width 600 the x range is -1200 to 0.
     */
    private void clampMatrix(float pageWidth, float pageHeight, Matrix matrix) {
        matrix.getValues(matrixValues);
        
        if (matrixValues[Matrix.MTRANS_X] > 0) {
            matrixValues[Matrix.MTRANS_X] = 0;
        }
        
        if (matrixValues[Matrix.MTRANS_X] < (1 - matrixValues[Matrix.MSCALE_X]) * pageWidth) {
            matrixValues[Matrix.MTRANS_X] = (1 - matrixValues[Matrix.MSCALE_X]) * pageWidth; 
        }
        
        if (matrixValues[Matrix.MTRANS_Y] > 0) {
            matrixValues[Matrix.MTRANS_Y] = 0;
        }
        
        if (matrixValues[Matrix.MTRANS_Y] < (1 - matrixValues[Matrix.MSCALE_Y]) * pageHeight) {
            matrixValues[Matrix.MTRANS_Y] = (1 - matrixValues[Matrix.MSCALE_Y]) * pageHeight; 
        }
        
        matrix.setValues(matrixValues);        
    }

    /**
     * Reached through ZoomWebView.refreshAfterFlip. The shift is not clamped here, and the stored
     * value is cleared so it applies once.
     */
    public void applyPendingScroll() {
        transformMatrix.postTranslate(pendingScroll, 0);
        zoomMatrix.set(transformMatrix);
        pendingScroll = 0;
    }

    /**
     * Returns 0 for nothing, 1 for a tap, 2 for next page and 3 for previous page. A drag under
     * the tap slop on both axes is a tap. A drag under it horizontally, or with vertical travel at
     * least half the horizontal, does nothing. Otherwise dragDeltaX + offset must pass the left
     * edge (0) or the right edge ((1 - scale) * pageWidth) by pagingSlop. At scale 2, width 1000,
     * offset -500 and slop 40, previous needs dx above 540 and next needs dx below -540.
     */
    public static int detectPageFlip(TouchSlop slop, float dragDeltaX, float dragDeltaY, float scale, float offset, float pageWidth, float pagingSlop) {
        int mode = 0;
        if (Math.abs(dragDeltaX) < slop.getTapSlop() && Math.abs(dragDeltaY) < slop.getTapSlop()) {
            // zero drag, means this is probably a click
            mode = 1;
            
        } else if (Math.abs(dragDeltaX) < slop.getTapSlop() || Math.abs(dragDeltaY / dragDeltaX) >= 0.5) {
            //no page flip for vertical drag
            
        } else if (dragDeltaX + offset > pagingSlop) {
            // we have a left margin to bounce against if it's a flip to the previous page
            mode = 3;
            
        } else if (dragDeltaX + offset < -pagingSlop + (1 - scale) * pageWidth) {
            // we have a right margin to bounce against if it's a flip to the next page
            mode = 2;
        }
        return mode;
    }
    
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override 
        public boolean onScale(ScaleGestureDetector detector) {
            // zoomScale builds up across the pinch and is clamped so that the committed scale
            // times zoomScale stays between 1 and maxScale. With committed scale 4 and maxScale 10
            // it is held between 0.25 and 2.5.
            zoomScale *= detector.getScaleFactor();
            float [] matrixValues = new float[9];
            transformMatrix.getValues(matrixValues);
            zoomScale = Math.max(1f/matrixValues[Matrix.MSCALE_X], Math.min(zoomScale, maxScale/matrixValues[Matrix.MSCALE_X]));
            return true;
        }
    }
    
    /**
     * Inner class, so it is created through a processor instance; the paging slop is twice the
     * platform's scaled paging touch slop.
     */
    public class TouchSlopConfig implements TouchSlop {
        private float tapSlop;
        private float pagingSlop;
        
        public TouchSlopConfig(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            tapSlop = configuration.getScaledTouchSlop();
            pagingSlop = configuration.getScaledPagingTouchSlop() * 2;
        }

        public float getTapSlop() {
            return tapSlop;
        }
        
        public float getPagingSlop() {
            return pagingSlop;
        }
        
    }
    
    public interface ReadInteractionListener {
        public abstract void onNextPage();

        public abstract void onPreviousPage();
        
        public abstract void onClick(float x);
        
        public abstract boolean onActionItemSelected(ActionMode mode, MenuItem item);
        
        public abstract void exitSelectionMode();

		void onGestureEnd();
    }
    
    interface TouchSlop {
        float getTapSlop();
        float getPagingSlop();
    }

}
