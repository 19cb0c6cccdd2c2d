/*
 * A WebView that draws its page through a zoom matrix held by a ZoomController and feeds touches
 * to that controller for pinch and gesture zooming. init builds the controller and attaches a
 * scale detector and a gesture listener that both drive the same controller. Touches reach it from
 * onTouchEvent or, during text selection, from the TouchListener callbacks; on pre-KitKat devices,
 * once a selection starts, onTouchEvent only reports ACTION_DOWN to a registered listener instead.
 * Selection and refresh calls pass the current selection model and page changes on to the
 * controller.
 */
package com.sysalin.epub.epubreader;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;

import com.bossturban.webviewmarker.TextSelectionSupport;

import java.util.Objects;

public class ZoomWebView extends WebView implements TextSelectionSupport.TouchListener
{
    private ZoomController   controller;
    SelectionModel selection=null;
    /**
     * Set by onSelectionStart on pre-KitKat devices; while true, onTouchEvent stops feeding the
     * controller.
     */
    boolean pre_kitkat_touch_event_handling=false;

    private ActionDownListener actionDownListener = null;

    ActionModeEnabler actionModeEnabler = null;


    public ZoomWebView(Context context)
    {
        super(context);
        init();
    }

    public ZoomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ZoomWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        this.setLongClickable(false);
        this.controller = new ZoomController();
        controller.setup(this, new ScaleGestureDetector(this.getContext(), new ScaleListener(Objects.requireNonNull(controller))), new GestureListener(Objects.requireNonNull(controller), this.getContext()));
    }

    public ActionMode.Callback createActionModeCallback() {
        Log.d("ZoomWebView","Creating custom ActionMode.Callback");
        return new ActionModeCallback(this);
    }
    
    @Override
    public void onSelectionStart(View view) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
    		pre_kitkat_touch_event_handling = true;   
        controller.onFirstActionDown();
    }
    
    @Override
    public void onTouch(View view, MotionEvent event, boolean doubleHandled) {
    	// A true doubleHandled flag means the event was already processed, so it is not fed to the
    	// controller twice.
    	if (!doubleHandled) {
            controller.handleTouch(event);
        }
    }
    
    public void setSelection(SelectionModel selection, float displayDensity) {
    	this.selection=selection;
    	controller.setSelection(selection,displayDensity);
    }
    
    public void refresh(boolean mightHavePageChanged)
    {
        if (mightHavePageChanged)
            controller.pageChanged();
        // postInvalidate lets refresh be called from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Save canvas matrix and set zoom matrix
        canvas.save();
        // concat keeps the canvas's existing transform and adds the zoom on top; save and restore
        // stop it leaking into later drawing.
        canvas.concat(controller.getMatrix());

        // Draw using zoom
        super.onDraw(canvas);

        // Restore canvas matrix
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	if (!pre_kitkat_touch_event_handling)
    		controller.handleTouch(event);    		
    	else {
    		// ACTION_MASK strips the pointer-index bits so only a genuine first-finger down
    		// matches.
    		if (((event.getAction()) & MotionEvent.ACTION_MASK) 
    				== MotionEvent.ACTION_DOWN && actionDownListener !=null )
    				actionDownListener.onActionDown(); 
    	}
    	
        Log.d("ZoomWebView","onTouchEvent is seen in ZoomWebView");
        // The WebView still gets every event, so its own scrolling and link handling keep working.
        return super.onTouchEvent(event);
    }

    public void setActionModeEnablers(ActionModeEnabler actionModeEnabler) {
        this.actionModeEnabler = actionModeEnabler;
    }

    public void setOnActionDownInSelectionModeListener(ActionDownListener actionDownListener){
        this.actionDownListener = actionDownListener;
    }


}
