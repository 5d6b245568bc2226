/*
 * Keeps one shared analytics tracker and decides whether usage events are sent. Nothing is started
 * until the first tracking call runs start(). start() reads the stored opt-in preference, starts
 * the tracker (10-second dispatch if enabled, -1 otherwise) and registers a receiver for player
 * play, pause and stop broadcasts. It also sends one page view showing the choice. trackPageView
 * and the four-argument trackEvent send only while analyticsEnabled is true; alwaysTrackEvent and
 * trackAlways bypass that flag. The receiver times play-to-pause or play-to-stop intervals and
 * reports them as audio events labeled by a duration bucket.
 */
package com.google.android.apps.listen;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Wrapper class to enable/disable Google analytics traces, and track custom
 * events.
 * 
 */
public class Analytics {

  /** Google Analytics configuration values. */
  private static final String ACCOUNT_ID = "UA-XXXXXXXX-X";
  // Dispatch period in seconds.
  private static final int DISPATCH_PERIOD = 10;
  private static final String TAG = "Listen";

  /**
   * Created when the class is first used, so the constructor needs ListenApp.getApplication() to
   * be available by then.
   */
  static private final Analytics INSTANCE = new Analytics();

  public static Analytics getInstance() {
    return INSTANCE;
  }

  private GoogleAnalyticsTracker tracker;
  /**
   * The first tracking call runs start() before it checks this, and start() replaces it with the
   * stored preference, which defaults to false.
   */
  private boolean analyticsEnabled = true;

  // Prevent external construction.
  private Analytics() {
    // Initialize tracker, but don't start it.
    tracker = GoogleAnalyticsTracker.getInstance();
    tracker.setProductVersion(ListenApp.getApplication().getString(R.string.user_agent_name),
        Integer.toString(ListenApp.getApplication().getVersionCode()));
  }

  private boolean isStarted = false;

  private void start() {
    Application app = ListenApp.getApplication();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // The opt-in defaults to false when the preference has never been stored.
    analyticsEnabled = prefs.getBoolean("log_usage_preference", false);

    int dispatchPeriod = (analyticsEnabled ? DISPATCH_PERIOD : -1);
    tracker.start(ACCOUNT_ID, dispatchPeriod, app);
    isStarted = true;

    // track playback events
    IntentFilter f = new IntentFilter();
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PLAY");
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PAUSE");
    f.addAction("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_STOP");
    app.registerReceiver(new AnalyticsReceiver(), f);

    // Log a page view that shows the user's analytics preference.
    // Logged whatever the preference is and dispatched at once, so an opted-out user still
    // produces one /app/no_analytics page view.
    String page = (analyticsEnabled ? "/app" : "/app/no_analytics");
    tracker.trackPageView(page);
    tracker.dispatch();
  }

  /**
   * If this is called before the first tracking call, start() will overwrite it with the stored
   * preference.
   */
  protected void setUsageLogging(boolean useUsageLogging) {
    this.analyticsEnabled = useUsageLogging;
  }

  /**
   * Analytics event tracking.
   * 
   * @param category
   *          type of action or object
   * @param action
   *          kind of action
   * @param label
   *          optional text label content object or UI-element
   */
  protected void trackEvent(String category, String action, String label, int value) {
    if (!isStarted) {
      start();
    }
    if (analyticsEnabled) {
      alwaysTrackEvent(category, action, label, value);
    }
  }

  protected void alwaysTrackEvent(String category, String action, String label, int value) {
    // Labels are cut to 30 characters, and each character outside letters, digits, underscore and
    // hyphen becomes %20; for example, "My Show!" becomes "My%20Show%20".
    if (label != null) {
      label = label.substring(0, Math.min(label.length(), 30)).replaceAll("[^a-zA-Z_\\-0-9]",
          "%20");
    }
    if (!isStarted) {
      start();
    }
    tracker.trackEvent(category, action, label, value);
  }

  protected void trackEvent(String category, String action, String label, int value,
      boolean trackAlways) {
    if (!isStarted) {
      start();
    }
    if (analyticsEnabled || trackAlways) {
      if (label != null) {
        label = label.substring(0, Math.min(label.length(), 30)).replaceAll("[^a-zA-Z_\\-0-9]",
            "%20");
      }
      tracker.trackEvent(category, action, label, value);
    }
  }

  void trackPageView(String page) {
    if (!isStarted) {
      start();
    }
    if (analyticsEnabled) {
      tracker.trackPageView(page);
    }
  }

  private class AnalyticsReceiver extends BroadcastReceiver {

    /**
     * Starts at receiver creation, so a pause or stop with no play before it is timed from when
     * start() registered the receiver.
     */
    long startTimeMillis = System.currentTimeMillis();

    /**
     * Interval edges in seconds; each adjacent pair forms one label range, and anything at or
     * above the last edge gets an open-ended label.
     */
    int[] buckets = {0, 1, 5, 15, 30, 60, 300, 600, 1200, 1800, 2400, 3000, 3600, 4200};

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.e(TAG, "AnalyticsReceiver " + action);

      if (action.equals("com.google.android.apps.listen.PREFERENCE_CHANGED")) {
        String key = intent.getStringExtra("key");
        if ("log_usage_preference".equals(key)) {
          // If the extra is missing, the flag becomes true.
          analyticsEnabled = intent.getBooleanExtra("value", true);
          Log.d("Listen", "preferenceChanged AnalyticsEnabled:" + analyticsEnabled);
        }
        return;
      }

      if (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PLAY")) {
        startTimeMillis = System.currentTimeMillis();
        return;
      }

      String gaAction = null;

      if (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_STOP")
          || (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_PAUSE"))) {
        if (action.equals("com.google.android.apps.listen.MediaQueuePlayer.NOTIFY_STOP")) {
          // For a stop, the event action is taken from the intent's EXTRA_STOP string.
          gaAction = intent.getStringExtra("EXTRA_STOP");
        } else {
          gaAction = "paused";
        }

        // Example: 20 seconds fails every edge up to 15 and first falls below 30 at i = 4, giving
        // "15-29"; 5000 seconds matches no edge and becomes "4200+".
        int seconds = (int) (System.currentTimeMillis() - startTimeMillis) / 1000;
        String bucketString = null;
        for (int i = 1; i < buckets.length; ++i) {
          if (seconds < buckets[i]) {
            bucketString = buckets[i - 1] + "-" + (buckets[i] - 1);
            break;
          }
        }
        if (bucketString == null) {
          bucketString = buckets[buckets.length - 1] + "+";
        }

        Log.i(TAG, "trackEvent(media, " + gaAction + ", " + bucketString + ", " + seconds + ")");
        // Sent through trackEvent, so the duration event is dropped when the user has opted out.
        trackEvent("audio", gaAction, bucketString, seconds);

        return;
      }
    }
  }

}
