/*
 * An ImageView that takes its height from the parent's measure spec and derives its width from the
 * drawable's aspect ratio, and that takes no space when no drawable is set. Any exception during
 * measuring falls back to the standard ImageView measuring.
 */
package com.sysalin.epub.epubreader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewFixedHeight extends ImageView {
    public ImageViewFixedHeight(Context context) {
        super(context);
    }

    public ImageViewFixedHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewFixedHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	try {
    		Drawable d = getDrawable();
    		if(d == null) {
    			// no image: take no space
    			this.setMeasuredDimension(0, 0);
    		}
    		else {
	    		// Only the sizes from the specs are used and their modes are ignored, so EXACTLY
	    		// and AT_MOST are handled the same way.
	    		int width = MeasureSpec.getSize(widthMeasureSpec);
	    		int height = MeasureSpec.getSize(heightMeasureSpec);
	    		// When both sizes are zero, the view measures 0x0.
	    		if((height==0) && (width==0)) {
	    			setMeasuredDimension(width, height);
	    		}
	    		else {
	    			// For example, a height of 120 and a 300x200 image give a width of 120*300/200
	    			// = 180; the integer division truncates any fraction.
	    			int iDemandedDimension = height;
	    			// A zero height with a nonzero width keeps the width and gives no height.
	    			if(iDemandedDimension == 0) {
	    				setMeasuredDimension(width, height);
	    			}
	    			else {
	    				// keep the height and scale the width by the image's aspect ratio
	    				setMeasuredDimension(iDemandedDimension * d.getIntrinsicWidth() / d.getIntrinsicHeight(), iDemandedDimension);
	    			}
	    		}
    		}
    	} catch (Exception e) {
    	    // fall back to the default measuring
    	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
