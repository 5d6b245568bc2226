/*
 * Opens the episode screen for a server episode, or from a link, and works its controls. The
 * checks cover the shown text, the download and remove-download menu items, playing, queueing, and
 * subscribing with a confirmation dialog. They also cover the jump to the feed's episode list. The
 * static helpers open, text, status and answer are shared with the other screen tests. Each step
 * is followed by Host.waitFor, because downloads, playback and subscription changes finish on
 * other threads.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Job 10: the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    @Before
    public void setUp() {
        Host.setUp();
        // Host.accepted() is called before any screen is opened in these tests.
        Host.accepted();
    }

    @After
    public void tearDown() {
        Host.waitFor(() -> true);
        Host.tearDown();
    }

    /** The episode screen opened for the episode, as a list screen opens it. */
    static PlayActivity open(Episode episode) {
        // A plain launcher activity stands in for the list screen, so the started intent can be
        // picked up and fed to PlayActivity exactly as start() built it.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        PlayActivity.start(list, episode);
        Intent intent = shadowOf(list).getNextStartedActivity();
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        Host.waitFor(() -> true);
        return play;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The episode's download status as the screens get it: 6 when its file is complete. */
    static int status(Episode episode) {
        CacheRecord record = ListenApp.getCacheRecord(episode.fingerprint());
        // With no record the status is 0. The download status is read from the shared cache
        // record, not from the file on disk.
        return record == null ? 0 : record.statusCode;
    }

    @Test
    public void episodeScreen() throws Exception {
        Episode episode = PlaybackTest.episode(0);
        PlayActivity play = open(episode);
        assertEquals("The brightest planet", text(play, R.id.episode_title));
        assertEquals("Star Notes", text(play, R.id.program_title));
        assertEquals("Finding Venus low in the evening sky after sunset.",
                text(play, R.id.episode_summary));
        assertTrue(text(play, R.id.episode_time_info).endsWith(" ago"));

        // Menu Download, then Remove download.
        assertTrue(menu(play).findItem(R.id.menu_download).isVisible());
        shadowOf(play).clickMenuItem(R.id.menu_download);
        File file = CacheDownloadService.downloadFile(episode.fingerprint());
        // Both conditions are needed: the record can reach 6 before the screen has filled in the
        // size.
        Host.waitFor(() -> status(episode) == 6 && text(play, R.id.episode_size).length() > 0);
        assertEquals(8856, file.length());
        // 8856 bytes / 1024 ≈ 8.65 KB, shown with one decimal as 8.6.
        assertEquals("8.6 KB", text(play, R.id.episode_size));
        assertTrue(menu(play).findItem(R.id.menu_remove_download).isVisible());
        shadowOf(play).clickMenuItem(R.id.menu_remove_download);
        // Removing the download deletes the file itself, so its absence marks that the step has
        // finished.
        Host.waitFor(() -> !file.exists());
        assertTrue(menu(play).findItem(R.id.menu_download).isVisible());

        // Play: the service plays it and the play button goes.
        View playButton = play.findViewById(R.id.button_play);
        playButton.performClick();
        Host.waitFor(() -> ListenApp.getApplication().isPlaying());
        assertEquals(episode, ListenApp.getApplication().getCurrentEpisode());
        assertEquals(View.GONE, playButton.getVisibility());

        // The queue toggle queues and dequeues.
        CompoundButton queue = (CompoundButton) play.findViewById(R.id.button_queue);
        queue.performClick();
        // A queued episode has a nonzero queue time, and dequeuing resets it to 0.
        assertTrue(ItemUtil.queryEpisode(play, episode.fingerprint()).queueTime() != 0);
        queue.performClick();
        assertEquals(0, ItemUtil.queryEpisode(play, episode.fingerprint()).queueTime());

        // The subscribe toggle subscribes; unchecking asks first.
        CompoundButton subscribe = (CompoundButton) play.findViewById(R.id.button_subscribe);
        String feed = episode.channelGuid();
        assertFalse(subscribe.isChecked());
        subscribe.performClick();
        assertTrue(Reader.isSubscribed(play, feed));
        subscribe.performClick();
        // Declining the question must leave the toggle checked and the subscription in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(subscribe.isChecked());
        assertTrue(Reader.isSubscribed(play, feed));
        // Back on the question keeps the subscription, and the toggle shows it.
        subscribe.performClick();
        // Cancelling the dialog, as the back key does, counts as keeping the subscription.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.waitFor(() -> true);
        assertTrue(subscribe.isChecked());
        assertTrue(Reader.isSubscribed(play, feed));
        subscribe.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Reader.isSubscribed(play, feed));

        // More episodes opens the feed.
        play.findViewById(R.id.button_more_episodes).performClick();
        Intent feedList = shadowOf(play).getNextStartedActivity();
        assertEquals(FeedListActivity.class.getName(), feedList.getComponent().getClassName());
        assertEquals(feed, feedList.getStringExtra("FeedId"));
    }

    @Test
    public void linkPlaysItsEpisodeOnceAndALinkToNoneOffersNothing() throws Exception {
        Episode episode = PlaybackTest.episode(1);
        // The episode is stored first, so a link carrying its fingerprint can be resolved to a
        // row.
        episode.setId(ItemUtil.insertEpisode(ListenApp.getApplication(), episode));
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class,
                new Intent().setData(link(episode.fingerprint()))).setup();
        // A link to a stored episode starts playback by itself when the screen opens.
        Host.waitFor(() -> ListenApp.getApplication().isPlaying());
        assertEquals("Winter constellations", text(controller.get(), R.id.episode_title));
        // Paused, then back on the screen: it stays paused.
        controller.get().sendBroadcast(new Intent(MediaQueuePlayer.ACTION_PAUSE));
        Host.waitFor(() -> ListenApp.getApplication().isPaused());
        // Pausing and resuming the screen must not restart an episode the user paused.
        controller.pause().resume();
        Host.waitFor(() -> true);
        assertTrue(ListenApp.getApplication().isPaused());
        assertEquals("Winter constellations", text(controller.get(), R.id.episode_title));

        // Both an unknown id and a link without an id must give a screen with no download actions.
        // Play and more episodes must do nothing there.
        for (Uri none : new Uri[] {link("unknown"), Uri.parse("http://listen.example/item")}) {
            PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
                    new Intent().setData(none)).setup().get();
            assertFalse(menu(play).findItem(R.id.menu_download).isVisible());
            assertFalse(menu(play).findItem(R.id.menu_remove_download).isVisible());
            play.findViewById(R.id.button_play).performClick();
            play.findViewById(R.id.button_more_episodes).performClick();
            // No activity is started for an unresolved link.
            assertNull(shadowOf(play).getNextStartedActivity());
        }
    }

    private static Uri link(String id) {
        // The id travels as the id query parameter of the link.
        return Uri.parse("http://listen.example/item").buildUpon().appendQueryParameter("id", id)
                .build();
    }

    /** Presses a button of the dialog shown last. */
    static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Host.waitFor(() -> true);
    }

    /**
     * Both create and prepare run on a fresh RoboMenu, so item visibility reflects the screen's
     * state at this moment.
     */
    private static RoboMenu menu(PlayActivity play) {
        RoboMenu menu = new RoboMenu(play);
        play.onCreateOptionsMenu(menu);
        play.onPrepareOptionsMenu(menu);
        return menu;
    }
}
