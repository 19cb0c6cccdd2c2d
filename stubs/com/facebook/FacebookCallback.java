// Stand-in for the Facebook SDK 4.x (not served by Maven Central): the outcome of a sign-in or share.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
