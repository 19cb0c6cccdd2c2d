// Stand-in for the Facebook SDK 4.x (not served by Maven Central): how sign-in would be done.
package com.facebook.login;

public enum LoginBehavior {
    WEB_ONLY
}
