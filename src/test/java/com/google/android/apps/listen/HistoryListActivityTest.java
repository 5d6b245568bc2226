/*
 * Plays two downloaded episodes of the stars feed from the queue screen, each twice and in turn,
 * then checks the history screen. Each episode is listed once, and its context menu opens the
 * feed, removes a download, or plays another episode. Screens, rows and menus come from
 * PlayListActivityTest's static helpers. The test runs under its own account so other tests'
 * reader data stays out, and tearDown signs the host account back in.
 */
package com.google.android.apps.listen;

import static com.google.android.apps.listen.PlayListActivityTest.contextMenu;
import static com.google.android.apps.listen.PlayListActivityTest.menuItem;
import static com.google.android.apps.listen.PlayListActivityTest.open;
import static com.google.android.apps.listen.PlayListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.listen.reader.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Job 15: the history screen and its episode context menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {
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
    public void listsPlayedEpisodesAndActsOnThem() {
        Host.ownAccount("history");
        String stars = PlayListActivityTest.subscribe("stars.xml");
        // A synchronous refresh stores the feed's episodes so they can be looked up by title.
        assertTrue(Reader.refreshAllFeedsSynchronous(app));
        Episode winter = PlayListActivityTest.episode(stars, "Winter constellations");
        Episode brightest = PlayListActivityTest.episode(stars, "The brightest planet");
        // Queued (and the newest one fresh), so both download in the background.
        EpisodeHelper.addToPlayQueue(app, winter, false);
        Host.waitFor(() -> downloaded(winter) && downloaded(brightest));
        // The file path is taken before the removal, so the test can later check that the file is
        // gone.
        File winterFile = CacheDownloadService.downloadFile(winter.fingerprint());

        // Played one after another from the queue screen: each counts as played once stopped.
        Activity queue = open(PlayListActivity.class);
        play(queue, "Winter constellations");
        play(queue, "The brightest planet");
        play(queue, "Winter constellations");
        play(queue, "The brightest planet");
        Activity history = open(HistoryListActivity.class);
        // Four plays give two rows: each episode appears once, in this order.
        assertEquals(List.of("Winter constellations", "The brightest planet"), rows(history));

        contextMenu(history, "The brightest planet", R.id.more_episodes_context_menu);
        Intent more = shadowOf(history).getNextStartedActivity();
        assertEquals(FeedListActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(stars, more.getStringExtra("FeedId"));

        contextMenu(history, "Winter constellations", R.id.remove_episode_context_menu);
        // Removing the download deletes the file, and the record stops counting as downloaded.
        Host.waitFor(() -> !winterFile.exists() && !downloaded(winter));
        // Only a downloaded episode offers to remove its download.
        assertNull(menuItem(history, "Winter constellations", R.id.remove_episode_context_menu));
        assertNotNull(menuItem(history, "The brightest planet", R.id.remove_episode_context_menu));

        // The playing episode cannot be played again; playing another stops it into the history.
        assertFalse(menuItem(history, "The brightest planet", R.id.play_context_menu).isEnabled());
        contextMenu(history, "Winter constellations", R.id.play_context_menu);
        // Playing Winter constellations stops the brightest planet, which then heads the history.
        Host.waitFor(() -> rows(history).get(0).equals("The brightest planet"));
        assertEquals(winter.fingerprint(),
                ListenApp.getApplication().getCurrentEpisode().fingerprint());

        shadowOf(history).clickMenuItem(R.id.menu_clear_history);
        // Clearing the history finishes the screen and leaves no history entries.
        assertTrue(history.isFinishing());
        assertEquals(0, ItemUtil.getHistoryCount(app));
    }

    /** Plays the episode from the screen's context menu and waits until it plays. */
    private static void play(Activity screen, String title) {
        contextMenu(screen, title, R.id.play_context_menu);
        // Waits by title because playback starts asynchronously; the null check covers the time
        // before anything plays.
        Host.waitFor(() -> ListenApp.getApplication().getCurrentEpisode() != null
                && ListenApp.getApplication().getCurrentEpisode().title().equals(title));
    }

    private static boolean downloaded(Episode episode) {
        CacheRecord record = ListenApp.getCacheRecord(episode.fingerprint());
        // True only when a cache record exists and its statusCode is 6; a missing record counts as
        // not downloaded.
        return record != null && record.statusCode == 6;
    }
}
