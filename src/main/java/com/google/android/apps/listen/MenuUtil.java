/*
 * Handles the options-menu choices that the app's activities share. Each known item id starts
 * another screen, opens search, or logs an analytics event and then clears the queue or the
 * history. The boolean result tells the caller whether the id was handled, so it can fall back to
 * its own handling.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

class MenuUtil {
  static final String TAG="Listen";
  
  /**
   * The private constructor keeps this class static-only; it is never instantiated.
   */
  private MenuUtil() {
  }

  public static boolean onMenuItemSelected(final Activity activity,
      MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    
      case R.id.menu_home: {
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity and finishes the activities
        // above it, instead of stacking a second copy.
        activity.startActivity(
            new Intent(activity, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        break;
      }

      case R.id.menu_search: {
        activity.onSearchRequested();
        break;
      }

      case R.id.menu_view_subscriptions: {
        activity.startActivity(new Intent(activity, SubscriptionListActivity.class));
        break;
      }

      case R.id.menu_clear_queue: {
        Analytics.getInstance().trackEvent("queue", "clear", null, 1); // value
        
        ItemUtil.clearQueue(activity);
        break;
      }
      case R.id.menu_clear_history: {
        Analytics.getInstance().trackEvent("history", "clear", null, 1); // value

        ItemUtil.clearHistory(activity);
        // Only the history case also closes the calling activity after clearing.
        activity.finish();
        break;
      }
      case R.id.menu_settings: {
        activity.startActivity(new Intent(activity,
            ListenPreferences.class));
        break;
      }
      
      case R.id.menu_help: {
        activity.startActivity(new Intent(activity, HelpActivity.class));
        break;
      }
      
      case R.id.menu_accounts: {
        activity.startActivity(new Intent(activity, AccountDialog.class));
        break;
      }
      
      default: {
        // Any other id gives false so the caller can handle it itself.
        result = false;
      }
    
    }
    return result;
  }
}
