// Stand-in for the Facebook SDK 4.x (not served by Maven Central): sharing without the dialog.
// Sharing is not rebuilt, so every share is reported to the callback as an error.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public class ShareApi {

    public static void share(ShareContent shareContent, FacebookCallback<Sharer.Result> callback) {
        callback.onError(new FacebookException("Facebook sharing is not available in this build."));
    }
}
