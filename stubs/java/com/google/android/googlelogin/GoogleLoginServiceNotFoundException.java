package com.google.android.googlelogin;

/**
 * Stand-in for the sign-in service's exception: thrown when no sign-in service is on the device.
 */
public class GoogleLoginServiceNotFoundException extends Exception {
  public GoogleLoginServiceNotFoundException(String message) {
    super(message);
  }
}
