/*
 * Exercises ReaderService against the test reader server through the app's queue of reader
 * changes, where each queued row holds a retry count. Tests queue changes through Reader and
 * advance the main looper 30 seconds with idle30s to pass the service's delay. They then use
 * Host.waitFor until the queue drains and check the server's subscriptions and read state. A
 * receiver registered in setUp records the pushed and refreshed actions in broadcasts. The refresh
 * test also reads ShadowAlarmManager to see when the next refresh is due.
 */
package com.google.android.apps.listen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.apps.listen.Host;
import com.google.android.apps.listen.ItemUtil;
import com.google.android.apps.listen.StreamUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 17: ReaderService pushes the queued reader changes and refreshes the feeds. */
@RunWith(RobolectricTestRunner.class)
public class ReaderServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These run when the test instance is built, before setUp, so Host.SERVER.feedUrl is called
     * before Host.setUp.
     */
    private final String stars = feed("stars.xml");
    private final String garden = feed("garden.xml");
    /**
     * Collects the action names in arrival order; each test instance starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private String user;

    @Before
    public void setUp() {
        // Automatic downloads off: the refreshes here would start some, which the end of a test
        // (the service destroyed) does not wait for.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("auto_downloads_preference", false).commit();
        Host.setUp();
        user = Host.ownAccount("push");
        IntentFilter filter = new IntentFilter(ReaderService.NOTIFY_READER_CHANGES_PUSHED);
        filter.addAction(Reader.NOTIFY_REFRESHED);
        // Only the pushed and refreshed actions pass the filter.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.restoreAccount();
        Host.tearDown();
    }

    @Test
    public void pushesQueuedChangesAfterTheDelay() throws Exception {
        String roads = feed("roads.xml");
        // Garden is subscribed on the server at once, so the queued removal below has something to
        // remove.
        assertTrue(Reader.addSubscriptionSynchronous(garden, app));
        String starsItem = itemIds(stars).get(0);
        String roadsItem = itemIds(roads).get(0);
        // roadsItem starts out read on the server, so the queued unread must flip it.
        Host.reader(user, "edit-tag", "i", roadsItem, "a", "user/-/state/com.google/read");

        // What the screens queue: subscribe, unsubscribe, read, unread and all read.
        Reader.addSubscription(stars, "Star Notes", app);
        Reader.removeSubscription(garden, app);
        Reader.setListened(app, stars, starsItem, true);
        Reader.setListened(app, roads, roadsItem, false);
        Reader.markFeedAsListened(app, garden);
        // One row per call, five in all, until they are pushed.
        assertEquals(5, changes().size());

        // Nothing is pushed before the delay; idling 30 seconds lets the delayed push run.
        idle30s();
        Host.waitFor(() -> changes().isEmpty());
        // Only stars remains, with the Podcasts label: garden was removed and roads was never
        // subscribed.
        assertEquals(Collections.singletonMap(stars, Collections.singleton("Podcasts")),
                Host.SERVER.subscriptions(user));
        assertTrue(Host.SERVER.isRead(user, starsItem));
        assertFalse(Host.SERVER.isRead(user, roadsItem));
        // Every garden item the server returns, up to 100, must be read after markFeedAsListened.
        for (String id : itemIds(garden)) {
            assertTrue(Host.SERVER.isRead(user, id));
        }
        Host.waitFor(() -> broadcasts.contains(ReaderService.NOTIFY_READER_CHANGES_PUSHED));
    }

    @Test
    public void aFailedChangeIsRetriedThenDropped() {
        // The edit for none.xml fails on the server, so the change stays queued and its retry
        // count rises.
        Reader.addSubscription(feed("none.xml"), "None", app);
        int edits = Host.SERVER.requests("reader/api/0/subscription/edit");
        idle30s();
        // After the first failed push, the single row has retry count 1.
        Host.waitFor(() -> changes().equals(Arrays.asList(1)));
        // Each later try waits for the service's delay; the third failure drops the change.
        Host.waitFor(() -> {
            idle30s();
            return changes().isEmpty();
        });
        // One more delay with the queue empty must cause no further edit, so the server sees
        // exactly three.
        idle30s();
        Host.waitFor(() -> true);
        assertEquals(edits + 3, Host.SERVER.requests("reader/api/0/subscription/edit"));
    }

    @Test
    public void aChangeQueuedAsTheServiceEndsStaysQueued() {
        Reader.addSubscription(stars, "Star Notes", app);
        // Lets the queued work run before Host.tearDown destroys the service.
        Host.waitFor(() -> true);
        Host.tearDown();
        // The delay passes with the service gone, so the change is never pushed and keeps retry
        // count 0.
        idle30s();
        assertEquals(Arrays.asList(0), changes());
    }

    @Test
    public void refreshBroadcastFetchesEveryFeedAndSetsTheAlarm() {
        assertTrue(Reader.addSubscriptionSynchronous(stars, app));
        assertTrue(Reader.addSubscriptionSynchronous(garden, app));
        // An hourly refresh set in the settings.
        app.sendBroadcast(new Intent("com.google.android.apps.listen.PREFERENCE_CHANGED")
                .putExtra("key", "refresh_preference").putExtra("value", 3600));

        // In seconds, the unit of the stream refresh timestamp checked below.
        long before = System.currentTimeMillis() / 1000;
        app.sendBroadcast(new Intent(ReaderService.ACTION_REFRESH_READER_ITEMS));
        Host.waitFor(() -> broadcasts.contains(Reader.NOTIFY_REFRESHED));
        // 14 and 13 match the unread counts ReaderTest's sync shows for these two feeds.
        assertEquals(14, ItemUtil.getFeedListCount(app, stars));
        assertEquals(13, ItemUtil.getFeedListCount(app, garden));
        long refreshed = StreamUtil.getStreamRefreshTimestamp(app, "Podcasts");
        assertTrue(refreshed >= before);
        // The next refresh is due an hour after this one.
        Host.waitFor(() -> alarm().getTriggerAtMs() == (refreshed + 3600) * 1000);
        // The alarm carries the same refresh action, so each refresh schedules the next one.
        assertEquals(ReaderService.ACTION_REFRESH_READER_ITEMS,
                shadowOf(alarm().operation).getSavedIntent().getAction());
    }

    /**
     * Package-private so ReaderTest builds the same feed ids.
     */
    static String feed(String file) {
        return Reader.getFeedId(Host.SERVER.feedUrl(file));
    }

    /** The reader ids of the feed's items. */
    private List<String> itemIds(String feedId) throws Exception {
        // n=100 caps the items fetched, so a feed with more returns only 100 ids.
        JSONArray items = new JSONObject(Host.reader(user, "stream/contents/"
                + Reader.urlEncodeReaderFeedId(feedId) + "?n=100")).getJSONArray("items");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** The retry counts of the queued changes. */
    private List<Integer> changes() {
        List<Integer> changes = new ArrayList<>();
        // Ordering by _id keeps queue order, so a result like [0] or [1] lines up with the order
        // changes were queued.
        try (Cursor c = app.getContentResolver().query(ReaderChangeColumns.CONTENT_URI,
                null, null, null, "_id")) {
            while (c.moveToNext()) {
                changes.add(c.getInt(c.getColumnIndex(ReaderChangeColumns.RETRY_COUNT)));
            }
        }
        return changes;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
    }

    private static void idle30s() {
        // Advances the main looper's clock and runs whatever is posted within the next 30 seconds,
        // delayed messages included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }
}
