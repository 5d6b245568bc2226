package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service's tracker, which can't be had here. It sends nothing: it
 * only keeps, in order, the page views and events it is handed, so that a test can see them.
 */
public class GoogleAnalyticsTracker {
  private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

  /** Each page view as "page:<path>" and each event as "event:<category>/<action>/<label>". */
  public final List<String> tracked = new ArrayList<String>();

  public static GoogleAnalyticsTracker getInstance() {
    return INSTANCE;
  }

  public void setProductVersion(String product, String version) {
  }

  public void start(String accountId, int dispatchPeriod, Context context) {
  }

  public synchronized void trackPageView(String page) {
    tracked.add("page:" + page);
  }

  /**
   * The value argument is dropped here, while the real tracker sends it with the event.
   */
  public synchronized void trackEvent(String category, String action, String label, int value) {
    tracked.add("event:" + category + "/" + action + "/" + label);
  }

  public boolean dispatch() {
    return false;
  }
}
