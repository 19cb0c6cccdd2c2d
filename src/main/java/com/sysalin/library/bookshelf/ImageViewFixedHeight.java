/*
 * Measures an image to the height it is given and derives the width from the drawable's aspect
 * ratio, ignoring the measure-spec modes. With no drawable it measures 0×0, and with a zero height
 * size it keeps the offered width at zero height.
 */
package com.sysalin.library.bookshelf;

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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();

            if (d == null) {
                setMeasuredDimension(0, 0);
            } else {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                if (height == 0 && width == 0) {
                    setMeasuredDimension(width, height);
                } else {
                    if (height == 0) {
                        setMeasuredDimension(width, height);
                    } else {
                        // Example: a height of 200 with a 300×600 drawable gives 200*300/600 = 100
                        // wide. A zero intrinsic height throws ArithmeticException, which the
                        // catch turns into standard ImageView measuring.
                        setMeasuredDimension((height * d.getIntrinsicWidth()) / d.getIntrinsicHeight(), height);
                    }
                }
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
