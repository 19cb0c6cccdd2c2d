// Stand-in for the Facebook SDK 4.x (not served by Maven Central): something that can be shared.
package com.facebook.share.model;

public abstract class ShareContent {
}
