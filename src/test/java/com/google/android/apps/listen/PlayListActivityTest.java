/*
 * Covers the queue screen. One test checks the refresh button and its "ask first" dialog. The
 * other checks every context-menu action on queued episodes: reorder, dequeue, mark listened or
 * not, more episodes, download after a warning, play, and clear queue. Rows are read from a list
 * laid out at a fixed size, and a row is found by its shown title. The context-menu helpers open
 * the menu on the matching child view and pick items by id. The static helpers broadcasts,
 * subscribe, episode, open, rows, contextMenu and menuItem are shared with the other screen tests.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;
import com.google.android.apps.listen.reader.ReaderChangeColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 14: the queue screen, its refresh button and its episode context menu. */
@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.restoreAccount();
        Host.tearDown();
    }

    @Test
    public void refreshButtonAsksThenRefreshesAllFeeds() {
        // Each test owns an account of its own, and tearDown restores it.
        Host.ownAccount("queue");
        subscribe("stars.xml");
        subscribe("garden.xml");
        Activity queue = open(PlayListActivity.class);
        assertEquals("Queued (0)", rows(queue).get(0));
        assertEquals("Newest (0)", rows(queue).get(1));
        // Before any refresh, the Newest header shows when feeds were last checked.
        assertTrue(status(queue).startsWith("Last checked: "));

        newest(queue).findViewById(R.id.refresh).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Refresh feeds", shadowOf(ask).getTitle().toString());
        // Unticking "Ask before each refresh" is stored at once; OK then refreshes.
        shadowOf(ask.getListView()).populateItems();
        assertTrue(ask.getListView().isItemChecked(0));
        // Clicking the ticked first entry unticks it, and the preference is written without
        // waiting for OK.
        shadowOf(ask).clickOnItem(0);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> status(queue).equals("Up to date"));
        // Both feeds were refreshed, so the Newest count rises to 2.
        Host.waitFor(() -> rows(queue).contains("Newest (2)"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Refreshed "));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("dialog_refresh_preference", true));

        // Not asked any more: the button refreshes straight away.
        newest(queue).findViewById(R.id.refresh).performClick();
        // The latest dialog is still the earlier one, which proves no new question was shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == ask);
        // The count covers the whole test, so 2 means the second press refreshed too.
        Host.waitFor(() -> broadcasts(Reader.NOTIFY_REFRESHED) == 2);
    }

    @Test
    public void contextMenuActsOnQueuedEpisodes() {
        // Without automatic downloads, only the menu downloads (after a warning).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("auto_downloads_preference", false).commit();
        Host.tearDown();
        Host.setUp();
        Host.ownAccount("queue");
        String stars = subscribe("stars.xml");
        assertTrue(Reader.refreshAllFeedsSynchronous(app));
        // Episodes are queued one clock tick apart, so their queue times give a fixed order:
        // Winter, then Meteor, then Moon.
        Episode winter = queue(stars, "Winter constellations");
        queue(stars, "Meteor showers");
        Episode moon = queue(stars, "The Moon through binoculars");
        Activity screen = open(PlayListActivity.class);
        // The feed's fourth episode stays under Newest, as it is not queued.
        assertEquals(List.of("Queued (3)", "Winter constellations", "Meteor showers",
                "The Moon through binoculars", "Newest (1)", "The brightest planet"), rows(screen));

        // Moving Moon to the top and Winter to the bottom swaps the ends and leaves Meteor in the
        // middle.
        contextMenu(screen, "The Moon through binoculars", R.id.queue_top_context_menu);
        contextMenu(screen, "Winter constellations", R.id.queue_bottom_context_menu);
        assertEquals(List.of("Queued (3)", "The Moon through binoculars", "Meteor showers",
                "Winter constellations", "Newest (1)", "The brightest planet"), rows(screen));
        contextMenu(screen, "Meteor showers", R.id.dequeue_context_menu);
        assertEquals(List.of("Queued (2)", "The Moon through binoculars",
                "Winter constellations", "Newest (1)", "The brightest planet"), rows(screen));

        // Marking an episode listened also queues a MARK_READ change for the reader, keyed by the
        // item's reader id.
        contextMenu(screen, "Winter constellations", R.id.mark_listened_context_menu);
        assertTrue(ItemUtil.queryEpisode(app, winter.fingerprint()).listened());
        Cursor change = app.getContentResolver().query(ReaderChangeColumns.CONTENT_URI, null,
                "itemid=? AND type=?", new String[] {winter.readerId(), "MARK_READ"}, null);
        assertEquals(1, change.getCount());
        change.close();
        contextMenu(screen, "Winter constellations", R.id.mark_not_listened_context_menu);
        assertFalse(ItemUtil.queryEpisode(app, winter.fingerprint()).listened());

        contextMenu(screen, "The Moon through binoculars", R.id.more_episodes_context_menu);
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedListActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(stars, more.getStringExtra("FeedId"));

        // With automatic downloads off, the menu download warns first, and only the positive
        // button starts it.
        contextMenu(screen, "The Moon through binoculars", R.id.download_context_menu);
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot download now", shadowOf(blocked).getTitle().toString());
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> ListenApp.getCacheRecord(moon.fingerprint()).statusCode == 6);

        // A downloaded episode plays without a warning; the playing one cannot be played again.
        contextMenu(screen, "The Moon through binoculars", R.id.play_context_menu);
        Host.waitFor(() -> ListenApp.getApplication().getCurrentEpisode() != null);
        assertEquals(moon.fingerprint(),
                ListenApp.getApplication().getCurrentEpisode().fingerprint());
        // The episode that is playing offers Play disabled.
        assertFalse(menuItem(screen, "The Moon through binoculars",
                R.id.play_context_menu).isEnabled());

        shadowOf(screen).clickMenuItem(R.id.menu_clear_queue);
        Host.waitFor(() -> rows(screen).get(0).equals("Queued (0)"));
        // No item keeps a nonzero saveTime once the queue is cleared.
        assertEquals(0, ItemUtil.getCount(app, "saveTime<>0", null));
    }

    /**
     * All broadcasts sent since the test began are counted, not only recent ones.
     */
    static int broadcasts(String action) {
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).count();
    }

    /** Subscribes to one of the server's feeds; returns its feed id. */
    static String subscribe(String file) {
        // The feed id is derived from the served feed URL, so it matches the ids the reader
        // stores.
        String feedId = Reader.getFeedId(Host.SERVER.feedUrl(file));
        assertTrue(Reader.addSubscriptionSynchronous(feedId, RuntimeEnvironment.getApplication()));
        return feedId;
    }

    /** The stored episode of that feed with that title. */
    static Episode episode(String feedId, String title) {
        return ItemUtil.queryEpisode(RuntimeEnvironment.getApplication(),
                "channelGuid=? AND title=?", new String[] {feedId, title}, null);
    }

    /** Queues the episode as the screens do, one clock tick after the last one. */
    private Episode queue(String feedId, String title) {
        long now = System.currentTimeMillis();
        // Spins until the millisecond clock moves on, so two episodes queued in a row never share
        // a queue time.
        Host.waitFor(() -> System.currentTimeMillis() > now);
        Episode episode = episode(feedId, title);
        EpisodeHelper.addToPlayQueue(app, episode, false);
        return episode;
    }

    static Activity open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        Host.waitFor(() -> true);
        return activity;
    }

    /** The titles of the shown rows: group headers with their counts, and episodes. */
    static List<String> rows(Activity screen) {
        // The list only creates child views once it is measured and laid out. A 480 × 2000 area
        // fits all rows these tests show, but any rows past 2000 px would be missing from the
        // result.
        AbsListView list = screen.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    /** The "newest" group's header, which shows the refresh status and button. */
    private static View newest(Activity screen) {
        List<String> rows = rows(screen);
        // get() throws if no Newest header is shown.
        int at = rows.indexOf(rows.stream().filter(row -> row.startsWith("Newest")).findFirst()
                .get());
        // The row index equals the child index, because rows were read from the children in order.
        return ((AbsListView) screen.findViewById(android.R.id.list)).getChildAt(at);
    }

    private static String status(Activity screen) {
        return ((TextView) newest(screen).findViewById(R.id.refresh_status)).getText().toString();
    }

    /** Opens the context menu of the row with that title and picks the item. */
    static void contextMenu(Activity screen, String title, int itemId) {
        MenuItem item = menuItem(screen, title, itemId);
        assertTrue(item.isEnabled());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Menu entries are matched by identity with the item found by menuItem.
            if (menu.getListView().getItemAtPosition(i) == item) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        Host.waitFor(() -> true);
    }

    /** Opens the context menu of the row with that title; returns the item, or null. */
    static MenuItem menuItem(Activity screen, String title, int itemId) {
        AbsListView list = screen.findViewById(android.R.id.list);
        // The row is found by its title. An unknown title gives index -1 and so no child to open a
        // menu on.
        list.showContextMenuForChild(list.getChildAt(rows(screen).indexOf(title)));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // The first item with the id is returned; with none, the result is null, and
            // contextMenu then fails.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                return (MenuItem) items.getItemAtPosition(i);
            }
        }
        return null;
    }
}
