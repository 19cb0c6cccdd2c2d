// Stand-in for the Facebook SDK 4.x (not served by Maven Central): the signed-in user's token.
// Sign-in is not rebuilt, so there is a token only if one was set; LoginManager.logOut clears it.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
