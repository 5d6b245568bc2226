/*
 * Drives the subscription list screen against the test reader server. Another client's
 * subscriptions and read marks are set up through Host.reader. The screen is then opened, and its
 * rows are compared as "title: unread" strings until they match. The test goes on to use the add
 * button, the context menu on the header and on a row, and an unsubscribe. That unsubscribe shows
 * on screen at once, but it reaches the server only after the looper is advanced past the
 * service's delay. Host.ownAccount gives the test its own user, which tearDown hands back with
 * restoreAccount before Host.tearDown.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.apps.listen.reader.Reader;
import com.google.android.apps.listen.reader.ReaderService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Job 5: the subscriptions screen, synced from the reader server. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionListActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private String user;

    @Before
    public void setUp() {
        // Automatic downloads off: the refresh here would start some, which the end of the test
        // (the service destroyed) does not wait for.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("auto_downloads_preference", false).commit();
        Host.setUp();
        // The returned user names the account in every later Host.reader and Host.SERVER call.
        user = Host.ownAccount("subs");
    }

    @After
    public void tearDown() {
        Host.restoreAccount();
        Host.tearDown();
    }

    @Test
    public void syncsShowsCountsAddsAndUnsubscribes() throws Exception {
        String stars = Reader.getFeedId(Host.SERVER.feedUrl("stars.xml"));
        String garden = Reader.getFeedId(Host.SERVER.feedUrl("garden.xml"));
        String roads = Reader.getFeedId(Host.SERVER.feedUrl("roads.xml"));
        // Another client of the account subscribed three feeds under the app's label, and read
        // all of Star Notes and all of Garden Hour but its newest episode.
        for (String feed : new String[] {stars, garden, roads}) {
            // All three feeds carry the Podcasts label, and all three later appear as rows.
            Host.reader(user, "subscription/edit", "s", feed, "ac", "subscribe",
                    "a", "user/-/label/Podcasts");
        }
        Host.reader(user, "mark-all-as-read", "s", stars);
        // n=2 fetches the two newest items, so index 1 is the second newest.
        JSONObject newest = new JSONObject(Host.reader(user, "stream/contents/"
                + Reader.urlEncodeReaderFeedId(garden) + "?n=2"));
        long second = newest.getJSONArray("items").getJSONObject(1).getLong("crawlTimeMsec");
        // ts is sent as crawlTimeMsec times 1000, e.g. 1700000000000 becomes 1700000000000000.
        // Marking everything up to the second newest item leaves only the newest unread, which
        // shows as "1 new episode".
        Host.reader(user, "mark-all-as-read", "s", garden, "ts", Long.toString(second * 1000));

        Activity screen = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        // Before any refresh, every row reads "All listened" whatever the server's read state is;
        // rows arrive sorted by title.
        Host.waitFor(() -> rows(screen).equals(Arrays.asList("Garden Hour: All listened",
                "Old Roads: All listened", "Star Notes: All listened")));
        // The periodic refresh (the alarm's broadcast) brings the episodes with their read state.
        app.sendBroadcast(new Intent(ReaderService.ACTION_REFRESH_READER_ITEMS));
        // After the refresh, Old Roads shows its 12 unread episodes and Garden Hour its one, while
        // Star Notes was marked all read.
        Host.waitFor(() -> rows(screen).equals(Arrays.asList("Garden Hour: 1 new episode",
                "Old Roads: 12 new episodes", "Star Notes: All listened")));

        AdapterView<ListAdapter> list = screen.findViewById(android.R.id.list);
        // Position 0 is the header holding the add button; getView inflates a fresh copy of it,
        // and clicking that copy still starts AddSubscriptionActivity.
        list.getAdapter().getView(0, null, list).findViewById(R.id.add_subscription_button)
                .performClick();
        assertEquals(AddSubscriptionActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A long press on the header offers nothing; on Old Roads (position 2, below the
        // header), Unsubscribe.
        ContextMenu header = new ContextMenuBuilder(screen);
        // Position 0 is the header, so its menu must stay empty.
        screen.onCreateContextMenu(header, list, new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(0, null, list), 0, 0));
        assertEquals(0, header.size());
        // Position 2 is Old Roads, because rows below the header follow the order in rows():
        // Garden Hour at 1, Old Roads at 2.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(2, null, list), 2, 0);
        ContextMenu row = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(row, list, info);
        assertEquals(R.id.unsubscribe_context_menu, row.getItem(0).getItemId());
        // The override gives the selected item the same AdapterContextMenuInfo, which is how
        // onContextItemSelected learns which row was pressed.
        screen.onContextItemSelected(new RoboMenuItem(R.id.unsubscribe_context_menu) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Unsubscribing acts locally first: the row goes and Reader no longer lists the feed. The
        // change is only queued, so the server still has Old Roads.
        Host.waitFor(() -> rows(screen).size() == 2);
        assertFalse(Reader.isSubscribed(app, roads));
        assertTrue(Reader.areReaderSubscriptionChangesPending(app));
        assertTrue(Host.SERVER.subscriptions(user).containsKey(roads));

        // The queued change is pushed after the service's delay; the screen then syncs again.
        int synced = Host.SERVER.requests("reader/api/0/subscription/list");
        // Moving the main looper's clock 30 seconds passes the service's delay, so the queued
        // change is pushed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.waitFor(() -> Host.SERVER.requests("reader/api/0/subscription/list") > synced);
        assertEquals(new HashSet<>(Arrays.asList(garden, stars)),
                Host.SERVER.subscriptions(user).keySet());
        assertFalse(Reader.areReaderSubscriptionChangesPending(app));
        // After that sync only the two remaining feeds show, with the counts they had before.
        Host.waitFor(() -> rows(screen).equals(Arrays.asList("Garden Hour: 1 new episode",
                "Star Notes: All listened")));
    }

    /** Each row below the header as the list draws it: "title: unread". */
    private static List<String> rows(Activity screen) {
        AdapterView<ListAdapter> list = screen.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.subscription_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.subscription_unread)).getText());
        }
        return rows;
    }
}
