// Stand-in for the Facebook SDK 4.x (not served by Maven Central): an SDK error.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
