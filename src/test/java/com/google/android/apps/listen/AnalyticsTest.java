package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;

import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 21: the usage-logging setting gates what reaches the tracker. Analytics lives as long as the
 * process, so the test first sets the switch itself and looks only at what follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final List<String> TRACKED = GoogleAnalyticsTracker.getInstance().tracked;

    private ListenPreferences settings;

    @Before
    public void setUp() {
        Host.setUp();
        Host.accepted();
        settings = Robolectric.buildActivity(ListenPreferences.class).setup().get();
        Host.waitFor(() -> settings.getListView().getAdapter() != null);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void usageLoggingGatesEventsAndPageViews() {
        click(ListenPreferences.LOG_USAGE_KEY);    // on
        int mark = TRACKED.size();
        click(ListenPreferences.AUTO_DOWNLOAD_KEY);
        Robolectric.buildActivity(HomeActivity.class).setup();
        List<String> on = Arrays.asList("event:settings/change/auto_downloads_preference",
                "page:/home", "event:settings/change/log_usage_preference");

        click(ListenPreferences.LOG_USAGE_KEY);    // off: its own change is still tracked
        click(ListenPreferences.AUTO_DOWNLOAD_KEY);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(on, since(mark));
    }

    @Test
    public void firstPageViewOfAProcessFollowsTheSetting() {
        int mark = TRACKED.size();
        // A new process's Analytics, with usage logging off as by default.
        Analytics fresh = ReflectionHelpers.callConstructor(Analytics.class);
        fresh.trackPageView("/home");
        fresh.trackEvent("search", "query", null, 1);
        assertEquals(Arrays.asList("page:/app/no_analytics"), since(mark));
    }

    /** Taps the setting's row on the settings screen. */
    private void click(String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        Host.waitFor(() -> true);
    }

    private static List<String> since(int mark) {
        synchronized (GoogleAnalyticsTracker.getInstance()) {
            return new ArrayList<>(TRACKED.subList(mark, TRACKED.size()));
        }
    }
}
