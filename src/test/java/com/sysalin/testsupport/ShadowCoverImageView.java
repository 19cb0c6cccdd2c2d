package com.sysalin.testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;

/**
 * An ImageView that shows an image given by a file:// or content:// address, as on a device:
 * Robolectric's legacy graphics can't make an ImageDecoder for one. robolectric.properties names it.
 */
@Implements(ImageView.class)
public class ShadowCoverImageView extends ShadowView {
    @RealObject
    private ImageView view;

    @Implementation
    protected Drawable getDrawableFromUri(Uri uri) {
        if (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) {
            return reflector(Original.class, view).getDrawableFromUri(uri);
        }
        try (InputStream in = view.getContext().getContentResolver().openInputStream(uri)) {
            return new BitmapDrawable(view.getResources(), BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            return null;
        }
    }

    @ForType(ImageView.class)
    interface Original {
        @Direct
        Drawable getDrawableFromUri(Uri uri);
    }
}
