package com.google.android.googlelogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Stand-in for the sign-in service's blocking helper, which can't be had here. It hands on to the
 * device's AccountManager and its "com.google" accounts; GoogleLoginServiceNotFoundException is
 * declared as the callers expect, and never thrown.
 */
public class GoogleLoginServiceBlockingHelper {
  private static final String ACCOUNT_TYPE = "com.google";

  /**
   * Thrown when no auth token can be had for the account.
   */
  public static class AuthenticationException extends Exception {
    public AuthenticationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  public static String[] getAccounts(Context context) throws GoogleLoginServiceNotFoundException {
    Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
    String[] names = new String[accounts.length];
    for (int i = 0; i < accounts.length; i++) {
      names[i] = accounts[i].name;
    }
    return names;
  }

  public static String getAuthToken(Context context, String account, String service)
      throws GoogleLoginServiceNotFoundException, AuthenticationException {
    try {
      return AccountManager.get(context).blockingGetAuthToken(new Account(account, ACCOUNT_TYPE), service,
          true);
    } catch (Exception e) {
      throw new AuthenticationException("no auth token for " + account, e);
    }
  }

  public static void invalidateAuthToken(Context context, String authToken)
      throws GoogleLoginServiceNotFoundException {
    AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, authToken);
  }
}
