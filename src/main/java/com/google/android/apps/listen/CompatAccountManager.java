package com.google.android.apps.listen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Uses either the AccountManager or the GLS helper, depending on what the
 * device provides. CompatAccountManager abstracts away the differences
 * between the 2 API sets and the version of the platform.
 */
public abstract class CompatAccountManager {
  /**
   * The tag is shared by every log line in both account paths.
   */
  private static final String TAG = "Listen";
  static final String AUTH_SERVICE_READER = "reader";

  @Deprecated
  static final String AUTH_SERVICE_APPENGINE = "ah";

  private static final String GOOGLE_FEATURE = "google";
  private static final String READER_ACCOUNT_TYPE = "com.google";
  /**
   * The SDK level is parsed once, at class load, from the string form of the platform version.
   */
  private static final int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
  private static CompatAccountManager authManager = null;
  /**
   * The token, account and cookie are static, so whichever subclass get() creates shares them.
   * Only one token is cached, with the service it was requested for.
   */
  private static String authToken = null;
  private static String authTokenService = null;
  private static String authAccount = null; // cache. null if invalid
  private static String authCookie = null;

  /**
   * Only the nested subclasses can extend this class. Callers obtain an instance through get().
   */
  private CompatAccountManager() {
  }

  /**
   * Checks if the google auth account manager library is available.
   * 
   * @param context
   * @return true if present, otherwise false
   */
  private static boolean hasGoogleAuthReader(Context context) {
      boolean hasApi = false;
      // Builds whose ID starts with "FRE" are treated as having the AccountManager API without
      // checking for the package.
      if (Build.ID.startsWith("FRE")) {
          hasApi = true;
      } else {
          PackageManager pm = context.getPackageManager();
          try {
              // is the Google services framework package installed?
              pm.getPackageInfo("com.google.android.gsf", PackageManager.GET_PERMISSIONS);
              // This line is reached only when getPackageInfo did not throw. A missing package
              // leaves hasApi false, and get() then falls back to GLS.
              hasApi = true;
          } catch (PackageManager.NameNotFoundException ex) {
          }
      }
      
      return hasApi;
  }

  /**
   * get instance of compat account manager.
   * 
   * @param context
   * @return compat account manager
   */
  public static CompatAccountManager get(Context context) {
    // The implementation is chosen once per process. The context from the first call decides it,
    // and the contexts of later calls are ignored.
    if (authManager == null) {
      Log.d(TAG, "version: " + SDK_INT + " eclair:7 id:" + Build.ID + " display:" + Build.DISPLAY);
      if (hasGoogleAuthReader(context)) {
        authManager = new AmAccountManager(context);
      } else {
        authManager = new GlsAccountManager(context);
      }
    }
    return authManager;
  }
  
  protected static boolean showAccountsDialog() {
      // Returns true on API level 5 and above.
      return SDK_INT >= 5;
  }  

  /**
   * set a default acount.
   * 
   * @param context context used to store the preference
   * @param account name to use
   * @param saveAsDefault
   */
  public void setAccount(Context context, String account, boolean saveAsDefault) {
    Log.d(TAG, "setAccount:" + account);
    this.authAccount = account;
    // The cached token was issued for the previous account. Clearing it makes the next
    // blockingGetAuthToken fetch one for the new account.
    authToken = null; // clear cached value
    
    // Without saveAsDefault the choice lives only in the static field, so it is lost when the
    // process ends.
    if (saveAsDefault) {
      ListenPreferences.putAccountSharedPreference(context, account);
    }
  }

  /**
   * get the currently selected account.
   * 
   * @param context
   * @return string set by user or null
   */
  String getAccount(Context context) {
    // The preference is read only while no account is cached. If the preference is also unset, it
    // is read again on every call.
    if (authAccount == null) {
      authAccount = ListenPreferences.getAccountSharedPreference(context);
      Log.d(TAG, "getAccount " + authAccount);
    }
    return authAccount; // could be null
  }
  
  /**
   * This method is now deprecated. It exists for backward compatibility with older
   * versions of the service.
   * 
   * @param context
   * @param refresh
   * @param urlPrefix
   * @return
   */
  @Deprecated
  String getAppEngineCookie(Context context, boolean refresh, String urlPrefix) {
    Log.e(TAG, "getAppEngineCookie depricated");
    // The cookie is fetched again when none is cached or when refresh is set. With refresh, the
    // token is invalidated first so the login URL carries a newly fetched one.
    if (authCookie == null || refresh) {
      if (refresh) {
        blockingGetAuthToken(context, AUTH_SERVICE_APPENGINE, true);
      }
      authCookie = getAppEngineCookieHelper(context, urlPrefix);
    }
    return authCookie;
  }

  // This needs to be run in an async task
  @Deprecated
  private String getAppEngineCookieHelper(Context context, String urlPrefix) {
    // The path is appended directly, so urlPrefix is expected to end with a slash.
    String authUrl = urlPrefix + "_ah/login?auth=" +
        blockingGetAuthToken(context, AUTH_SERVICE_APPENGINE, false);
    try {
      URL url = new URL(authUrl);
      Log.i(TAG, "fetchCookie from " + urlPrefix);
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      // Redirects are not followed, so the Set-Cookie header is read from the login response
      // itself rather than from where it redirects.
      conn.setInstanceFollowRedirects(false);
      String headerCookie = conn.getHeaderField("Set-Cookie");
      if (headerCookie == null) {
        Log.w(TAG, "fetchCookie unable to get cookie");
      }
      return headerCookie;
    } catch (MalformedURLException e) {
      Log.e(TAG, "fetchCookie malformed url: " + urlPrefix);
    } catch (IOException ie) {
      Log.e(TAG, "fetchCookie io exception: " + ie.getMessage());
    }
    // Failures return null. The caller stores that null, so the next call tries again.
    return null;
  }

  /**
   * get the list of valid google accounts which exist on the device.
   * 
   * @param context
   * @return an array of account names on the device
   */
  abstract String[] blockingGetAccounts(Context context);


  /**
   * get the auth token for the service on the given account
   * @param context The activity or service context
   * @param service The service/item we wish to get auth info about
   * @param refresh Whether we should invalidate an old auth token before acquiring a new one
   * @return The auth token, or null in case it wasn't possible to get one
   */
  abstract String blockingGetAuthToken(Context context, String service, boolean refresh);

  /**
   * Invalidate cached token
   * @param context
   */
  abstract void invalidateAuthToken(Context context);

  
  /**
   * Verifies that the user's credentials haven't changed. If they have, then ask for the correct
   * password for this account and use it to update the credentials for use with a later {@link #blockingGetAuthToken(Context, String, boolean)}
   * This call blocks and should be on a background thread.
   * @param activity
   * @param accountName The name of the account
   * @return true if the credentials were successfully updated
   *
   */
  abstract boolean blockingConfirmCredentials(Activity activity, String accountName);


  private static class AmAccountManager extends CompatAccountManager {
    private AccountManager manager;

    private AmAccountManager(Context context) {
      // This AccountManager comes from the context of the first get() call.
      this.manager = AccountManager.get(context);
    }

    @Override
    public boolean blockingConfirmCredentials(Activity activity, String accountName) {
      Account account = new Account(accountName, READER_ACCOUNT_TYPE);
      try {
        // Passing the activity lets AccountManager show its own credential prompt. getResult
        // blocks until the prompt is done, and the new token replaces the shared cached one.
        authToken = manager.getAuthToken(account,
            AUTH_SERVICE_READER, null /* options */, activity, null /* callback */,
            null /* handler */).getResult().getString(AccountManager.KEY_AUTHTOKEN);
        Log.d(TAG, "blockingConfirmCredientials success");
        return true;
      } catch (OperationCanceledException e) {
        Log.e(TAG, "blockingConfirmCredientials OperationCanceledException");
      } catch (IOException e) {
        Log.e(TAG, "blockingConfirmCredientials IOException");
      } catch (AuthenticatorException e) {
        Log.e(TAG, "blockingConfirmCredientials AuthenticationException");
      }
      // On cancel or failure this returns false and leaves the cached token as it was.
      return false;
    }

    private Account[] blockingGetAmAccounts(Context context) {
      String[] features = new String[] { GOOGLE_FEATURE };
      // Only accounts of type com.google that have the "google" feature are returned.
      AccountManagerFuture<Account[]> amFuture =
          manager.getAccountsByTypeAndFeatures(READER_ACCOUNT_TYPE, features, null, null);
      try {
        return amFuture.getResult();
      } catch (AuthenticatorException e) {
        Log.e(TAG, "AuthenticatorException");
      } catch (OperationCanceledException e) {
        Log.e(TAG, "OperationCanceledException");
      } catch (IOException e) {
        Log.e(TAG, "IOException");
      }
      // Failure gives null, not an empty array, and blockingGetAccounts passes that null on to its
      // caller.
      return null;
    }
    

    @Override
    String[] blockingGetAccounts(Context context) {
      Account[] accounts = blockingGetAmAccounts(context);
      String[] names = accounts == null ? null : new String[accounts.length];
    
      if (accounts != null) {
        for (int i = 0; i < accounts.length; i++) {
          names[i] = accounts[i].name;
        }
      }
      return names;
    }

    /**
     * get the auth token for the service on the given account
     */
    @Override
    String blockingGetAuthToken(Context context, String service, boolean refresh) {
      // A token cached for another service is not handed out for this one.
      if (!service.equals(authTokenService)) {
        authToken = null;
      }
      // if refresh requested, invalidate the current token if it exists
      if (refresh && authToken != null) {
        // The token is invalidated only when one is cached. A refresh with nothing cached simply
        // fetches a token.
        invalidateAuthToken(context);
      }

      if (authToken == null) {
        try {
          // The account name comes from setAccount or the saved preference, so one of them must
          // have supplied it.
          Account account = new Account(getAccount(context), READER_ACCOUNT_TYPE);
          // With notifyAuthFailure true, a needed user approval is posted as a notification. The
          // result then holds no token, authToken stays null, and a later call tries again.
          authToken = manager.getAuthToken(account, service, true/* notifyAuthFailure */,
                  null /* callback */, null /* handler */).getResult().
                    getString(AccountManager.KEY_AUTHTOKEN);
          authTokenService = service;
          Log.d(TAG, "blockingGetAuthToken account:" + account +
              " service:" + service);
        } catch (OperationCanceledException e) {
          Log.e(TAG, "blockingGetAuthToken OperationCanceledException");
          // Every failure returns null and leaves the cache empty.
          return null;
        } catch (IOException e) {
          Log.e(TAG, "blockingGetAuthToken IOException");
          return null;
        } catch (AuthenticatorException e) {
          Log.e(TAG, "blockingGetAuthToken AuthenticationException");
          return null;
        }
      }
      return authToken;
    }

    @Override
    void invalidateAuthToken(Context context) {
      // AccountManager drops the token from its own cache first, so its next getAuthToken cannot
      // hand the same token back.
      manager.invalidateAuthToken(READER_ACCOUNT_TYPE, authToken);
      authToken = null;
    }
  } // end class AmAccountManager

  /**
   * invoke google login services through the GLS blocking helper.
   * 
   */
  private static class GlsAccountManager extends CompatAccountManager {
    private GlsAccountManager(Context context) {
      Log.d(TAG, "GlsAccountManager");
    }

    /**
     * blocking call to get a list of google accounts.
     * 
     * @param context context to use
     * @returns array of accounts, empty if no valid accounts exist.
     */
    @Override
    String[] blockingGetAccounts(Context context) {
        // The array starts empty so that callers get an array even when the lookup fails.
        String[] accounts = {};      
        try {
          Log.d(TAG, "CompatAccountManager.blockingGetAccounts");
          accounts = GoogleLoginServiceBlockingHelper.getAccounts(context);
          // filter out only google accounts
          ArrayList<String> googleAccounts = new ArrayList<String>();
          for (int i=0; i < accounts.length; i++) {
            // The domain check ignores case, but the name is kept as the device spells it.
            String lc = accounts[i].toLowerCase();
            if (lc.endsWith("@gmail.com") || lc.endsWith("@google.com") || lc.endsWith("@googlemail.com")) {
              googleAccounts.add(accounts[i]);
            }
          }
          Log.d(TAG, "CompatAccountManager.blockingGetAccounts done");
          accounts = googleAccounts.toArray(new String[googleAccounts.size()]);
        } catch (GoogleLoginServiceNotFoundException ex) {
          Log.e(TAG, "CompatAccountManager.blockingGetAccounts", ex);
          accounts = new String[0];
        }
        
        return accounts;
    }

    /**
     * this is really a wrapper to the GLS helper's getAuthToken, but providing a name that
     * is generic for eclair and cupcake models
     */
    @Override
    String blockingGetAuthToken(Context context, String service, boolean refresh) {
      if (!service.equals(authTokenService)) {
        authToken = null;
      }
      if (refresh && authToken != null) {
        invalidateAuthToken(context);
      }

      if (authToken == null) {
        try {
          // If either exception is caught, authToken stays null and null is returned below.
          authToken = GoogleLoginServiceBlockingHelper.getAuthToken(context, getAccount(context), service);
          authTokenService = service;
          Log.i(TAG, "blockingGetAuthToken success");
        } catch (GoogleLoginServiceNotFoundException e) {
          Log.e(TAG, "blockingGetAuthToken failed " + e);
        } catch (GoogleLoginServiceBlockingHelper.AuthenticationException e) {
          Log.e(TAG, "auth failed " + e);
        }
      }

      return authToken;
    }

    @Override
    void invalidateAuthToken(Context context) {
      try {
        // A failed invalidation is only logged, and the local copy is cleared regardless.
        GoogleLoginServiceBlockingHelper.invalidateAuthToken(context, authToken);
      } catch (GoogleLoginServiceNotFoundException e) {
        Log.w(TAG, "invalidateAuthToken failed - " + e);
      } 
      authToken = null;
    }

    @Override
    public boolean blockingConfirmCredentials(Activity activity, String accountName) {
      // No credential check is done on this path, and success is always reported.
      return true;
    }
  } // end class GlsAccountManager
}
