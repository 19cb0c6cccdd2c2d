// Stand-in for the Facebook SDK 4.x (not served by Maven Central): a successful sign-in. Sign-in is
// not rebuilt, so none is ever made here.
package com.facebook.login;

public class LoginResult {
}
