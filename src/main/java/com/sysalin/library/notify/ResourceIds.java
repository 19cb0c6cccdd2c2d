/*
 * Copies the application's generated R ids into constants, so the notify library refers to its
 * drawable and strings through these nested classes.
 */
package com.sysalin.library.notify;

import com.sysalin.epub.epubreader.R;

/**
 * Resource ids used by the notify library.
 */
public final class ResourceIds {
    public final static class DrawableIds {
        final static public int notification_icon = R.drawable.notification_icon;
    }    
    public final static class StringIds {
        final static public int epub_reader_title = R.string.epub_reader_title;
        final static public int app_name = R.string.app_name;
        final static public int gcm_defaultSenderId = R.string.gcm_defaultSenderId;
        final public static int cloud_error_201 = R.string.cloud_error_201;
    }
}
