/*
 * Subscribes a fresh reader account to the server's stars feed, as another client of that user
 * would, then pulls the subscription into the app. It opens the feed's episode screen the way a
 * tap on the subscription does and waits for the first ten episodes. The tests then drive that
 * screen: the header and load-more footer, opening an episode in the player, marking all read or
 * unread and queueing new episodes, the refresh menu, and reusing the open screen for a second
 * feed. Every wait goes through Host.waitFor, which runs the main looper until the server and the
 * app agree.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 7: the episodes of a subscribed feed, from the reader server. */
@RunWith(RobolectricTestRunner.class)
public class FeedListActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The reader's id for the stars feed, derived from the replacement server's feed URL. It is
     * the subscription key posted to the server, the FeedId extra, and the channelGuid the app
     * stores with each episode.
     */
    private final String stars = Reader.getFeedId(Host.SERVER.feedUrl("stars.xml"));
    private String user;
    private ActivityController<FeedListActivity> controller;
    private Activity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        user = Host.ownAccount("feed");
        // This subscribes on the server only. The app learns of it through refreshSubscriptions,
        // and the screen opens only once isSubscribed holds, so it always opens on a known
        // subscription.
        Host.reader(user, "subscription/edit", "s", stars, "ac", "subscribe",
                "a", "user/-/label/Podcasts");
        Reader.refreshSubscriptions(app);
        Host.waitFor(() -> Reader.isSubscribed(app, stars));
        // As a tap on the subscription opens it.
        Intent intent = new Intent(app, FeedListActivity.class).putExtra("FeedId", stars);
        controller = Robolectric.buildActivity(FeedListActivity.class, intent).setup();
        screen = controller.get();
        list = screen.findViewById(android.R.id.list);
        // Counts only the episode rows, not the header and footer, so ten means the first page has
        // loaded.
        Host.waitFor(() -> episodes() == 10);
    }

    @After
    public void tearDown() {
        Host.restoreAccount();
        Host.tearDown();
    }

    @Test
    public void showsTheFeedLoadsMoreAndOpensAnEpisode() {
        View header = view(0);
        assertEquals("Star Notes", text(header, R.id.program_title));
        assertEquals("Ben Orbit", text(header, R.id.program_author));
        // The list, hidden while loading, shows once episodes arrive.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());

        // "Load more" adds the older episodes; none remain after them, so it goes away.
        View footer = view(list.getAdapter().getCount() - 1);
        footer.findViewById(R.id.search_more_results).performClick();
        // Ten rows become fourteen once the older episodes arrive.
        Host.waitFor(() -> episodes() == 14);
        assertEquals(View.GONE, footer.getVisibility());

        // Position 0 is the header, so position 1 is the first episode row.
        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("The brightest planet",
                ((Episode) play.getParcelableExtra("episode")).title());
    }

    @Test
    public void marksAllAndQueuesNew() {
        List<String> ids = new ArrayList<>();
        // Collects the server ids of this feed's ten stored episodes, so each one can be checked
        // on the server after marking.
        try (Cursor c = app.getContentResolver().query(ItemColumns.CONTENT_URI,
                new String[] {"readerid"}, "channelGuid=?", new String[] {stars}, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        assertEquals(10, ids.size());
        // The positive button marks all as read. The wait holds until the server reports every id
        // as read, and the first row's title then shows the read colour.
        markAll(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> ids.stream().allMatch(id -> Host.SERVER.isRead(user, id)));
        assertEquals(0xFF888888, rowTitle().getCurrentTextColor());
        // With nothing unread, queueing new episodes finds none.
        assertEquals(app.getString(R.string.queue_new_none), queueNew());

        // The neutral button marks all unread again. That restores the unread colour and lets all
        // ten be queued, after which ten items have a nonzero saveTime.
        markAll(AlertDialog.BUTTON_NEUTRAL);
        Host.waitFor(() -> ids.stream().noneMatch(id -> Host.SERVER.isRead(user, id)));
        assertEquals(0xFFFFFFFF, rowTitle().getCurrentTextColor());
        assertEquals("Queued 10 new episodes", queueNew());
        assertEquals(10, ItemUtil.getCount(app, "saveTime<>0", null));
    }

    @Test
    public void refreshMenuFetchesTheFeed() {
        // Refresh brings in the four older episodes without load more, shows a toast naming the
        // feed and stores a refresh time.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_feed));
        Host.waitFor(() -> episodes() == 14);
        Host.waitFor(() -> "Refreshed Star Notes".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StreamUtil.getStreamRefreshTimestamp(app, stars) > 0);
    }

    @Test
    public void anUnsubscribedFeedOpenedOnTheScreenKeepsNoOldTitle() {
        String garden = Reader.getFeedId(Host.SERVER.feedUrl("garden.xml"));
        // Pausing, delivering a new intent and resuming reuses the running screen for the garden
        // feed, which this account never subscribed to.
        controller.pause().newIntent(new Intent(app, FeedListActivity.class)
                .putExtra("FeedId", garden)).resume();
        // Waits until the header shows the new feed's title in place of the stars title.
        Host.waitFor(() -> "Garden Hour".equals(text(view(0), R.id.program_title)));
        screen.findViewById(R.id.button_mark_all_listened).performClick();
        // The mark-all dialog then carries the mark_all_as_read_all_message text.
        assertEquals(app.getString(R.string.mark_all_as_read_all_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Mark all, then the dialog's button. */
    private void markAll(int button) {
        screen.findViewById(R.id.button_mark_all_listened).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** Queue new, "All not listened"; returns the toast. */
    private String queueNew() {
        screen.findViewById(R.id.button_queue_new).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        return ShadowToast.getTextOfLatestToast();
    }

    private int episodes() {
        // The list wraps its episode adapter with header and footer views, so the wrapped
        // adapter's count is the number of episodes alone.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private View view(int position) {
        // Builds a fresh row view from the adapter rather than reading laid-out children, so it
        // works whether or not the list has been drawn.
        return list.getAdapter().getView(position, null, list);
    }

    private TextView rowTitle() {
        return view(1).findViewById(R.id.program_list_item_title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
