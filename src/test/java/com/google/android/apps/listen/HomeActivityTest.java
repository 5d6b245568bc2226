/*
 * Starts home with the terms already accepted, so it shows its list, and lays out the list so its
 * children can be read and clicked. Each entry and options-menu item is followed by building the
 * activity from the intent that home recorded. The History entry is checked twice. It is dimmed
 * and inert on a fresh start, then enabled once an episode has been played into the history. The
 * test brings that about by opening the player, pressing play and sending the next-track
 * broadcast.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 2: the home list and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() {
        Host.setUp();
        Host.accepted();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = home.getListView();
        // Without populating, getChildAt finds no children because Robolectric draws nothing.
        shadowOf(list).populateItems();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void entriesOpenTheirScreens() {
        assertEquals("Queue", open(0).getTitle());
        assertEquals("Subscriptions", open(1).getTitle());
        assertEquals("Popular", open(2).getTitle());

        // History: dimmed and inert until an episode has been played.
        assertFalse(list.getChildAt(3).findViewById(R.id.text).isEnabled());
        // The disabled History icon is drawn at an image alpha of 70.
        assertEquals(70, ((ImageView) list.getChildAt(3).findViewById(R.id.icon)).getImageAlpha());
        shadowOf(list).performItemClick(3);
        // The tap starts nothing while History is disabled.
        assertNull(shadowOf(home).getNextStartedActivity());

        Episode episode = new Episode();
        episode.setTitle("The brightest planet");
        episode.setSource("Star Notes");
        episode.setChannelGuid("feed/" + Host.SERVER.feedUrl("stars.xml"));
        episode.setAudioUrl(Host.SERVER.url() + "feeds/stars.mp3");
        // The fingerprint is built from the feed URL, the title and the audio URL, the same values
        // set on the episode above.
        episode.setFingerprint(Episode.generateFingerprint(Host.SERVER.feedUrl("stars.xml"),
                episode.title(), episode.audioUrl()));
        PlayActivity.start(home, episode);
        Intent details = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(PlayActivity.class, details).setup().get()
                .findViewById(R.id.button_play).performClick();
        Host.waitFor(() -> ListenApp.getApplication().getCurrentEpisode() != null);
        // The next action ends the playing episode, which puts it into the history.
        home.sendBroadcast(new Intent(MediaQueuePlayer.ACTION_NEXT));
        Host.waitFor(() -> ItemUtil.getHistoryCount(home) > 0);
        // A new home screen is built and laid out before the History entry is checked again.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = home.getListView();
        shadowOf(list).populateItems();
        assertTrue(list.getChildAt(3).findViewById(R.id.text).isEnabled());
        assertEquals("History", open(3).getTitle());
    }

    @Test
    public void optionsMenuOpensTheirScreens() {
        assertEquals(ListenPreferences.class.getName(), menu(R.id.menu_settings));
        assertEquals(HelpActivity.class.getName(), menu(R.id.menu_help));
        assertEquals(AccountDialog.class.getName(), menu(R.id.menu_accounts));
        // Search opens the system's search UI, which Robolectric does not show.
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search)));
    }

    /** Taps the home entry and creates the screen it starts. */
    private Activity open(int position) {
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
            // Builds whatever activity the tap started, looked up by class name; an unknown name
            // fails the test.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the options-menu item and returns the screen it starts. */
    private String menu(int id) {
        // A hidden item would still answer onOptionsItemSelected, so its visibility is asserted
        // first.
        assertTrue(shadowOf(home).getOptionsMenu().findItem(id).isVisible());
        home.onOptionsItemSelected(new RoboMenuItem(id));
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }
}
