/*
 * Drives the app's playback end to end under Robolectric. Each test fetches Star Notes episodes
 * from the host's search API, queues or plays them through ListenApp and the screens, then checks
 * the app's playing state, its broadcasts, the player notification, the now-playing bar and the
 * stored episode rows. ShadowMediaPlayer stands in for the phone's player: setUpHost makes every
 * source report 60 s of media and records each opened source in OPENED, so a test can tell a local
 * file from a stream. Host.waitFor is how each step waits for work the app finishes
 * asynchronously, and the static helpers are shared with other tests in the package.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 11: playback by the service's player, and the now-playing bar's controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** What the phone's MediaPlayer was told to open: a URL, or a file descriptor. */
    static final List<String> OPENED = new CopyOnWriteArrayList<>();

    /**
     * The host's service from setUpHost; playerStopsWithItsService reaches into it by reflection
     * to get its player.
     */
    private ListenService service;

    @Before
    public void setUp() {
        service = setUpHost();
    }

    /** The host's part, with the player's data sources recorded in OPENED. */
    static ListenService setUpHost() {
        ListenService service = Host.setUp();
        Host.accepted();
        // Cleared before the provider is installed, so sources opened in an earlier test never
        // show up in this one's checks.
        OPENED.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // dataSource is read by reflection from the shadow's data source, giving a URL or
            // file-descriptor text; the tests only ask whether the latest entry starts with
            // "http".
            OPENED.add(ReflectionHelpers.getField(source, "dataSource"));
            // Every source reports a 60000 ms duration and no preparation delay, which is why the
            // tests idle 61 s to reach an episode's end and seek within a 60 s range.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        return service;
    }

    @After
    public void tearDown() {
        // A condition that already holds, the pattern these tests use after an action so pending
        // work can settle, here before the host goes.
        Host.waitFor(() -> true);
        Host.tearDown();
    }

    /** Queues the episode as the screens do, one clock tick after the one queued before. */
    static Episode queue(Episode episode) {
        long now = System.currentTimeMillis();
        // Spinning until the clock passes now means two consecutive queue calls never add episodes
        // in the same millisecond.
        Host.waitFor(() -> System.currentTimeMillis() > now);
        EpisodeHelper.addToPlayQueue(app(), episode, false);
        return episode;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The search API's episode of Star Notes at index, as the search screen makes it. */
    static Episode episode(int index) throws Exception {
        String json;
        // The query always names Star Notes, so index picks among that feed's episodes in the
        // order the API lists them; index 0 is the episode the notification later shows as "The
        // brightest planet".
        try (InputStream in = new URL(Host.SERVER.url() + "api/search?q=Star+Notes").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // getJSONObject throws JSONException for an index past the items array, so these tests
        // need the server to return at least three items.
        JSONObject item = new JSONObject(json).getJSONArray("items").getJSONObject(index);
        return ItemUtil.getEpisode(app(), item);
    }

    static Episode playing() {
        return ListenApp.getApplication().getCurrentEpisode();
    }

    private static boolean isPlaying() {
        return ListenApp.getApplication().isPlaying();
    }

    private static boolean isPaused() {
        return ListenApp.getApplication().isPaused();
    }

    static boolean sent(String action) {
        // Looks at every broadcast sent since the application was created for this test, so true
        // may come from any earlier step and false means the action was never sent.
        return shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(intent -> action.equals(intent.getAction()));
    }

    private static Episode stored(Episode episode) {
        return ItemUtil.queryEpisode(app(), episode.fingerprint());
    }

    private static Notification notification() {
        // The player notification is looked up under the id R.string.player_service_label; null
        // means none is showing.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.player_service_label);
    }

    static Activity queueScreen() {
        // setup runs create through resume; the wait after it lets the screen's queued work finish
        // before its views are read.
        Activity screen = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        Host.waitFor(() -> true);
        return screen;
    }

    @Test
    public void playPauseAndResume() throws Exception {
        Episode brightest = queue(episode(0));
        // Waits for status 6 before playing, the same wait the check against a non-http source
        // after NOTIFY_PLAY depends on.
        Host.waitFor(() -> PlayActivityTest.status(brightest) == 6);
        Activity screen = queueScreen();
        View bar = screen.findViewById(R.id.now_playing_view);
        // Nothing is playing yet, so the bar starts hidden.
        assertEquals(View.GONE, bar.getVisibility());

        ListenApp.playEpisode(screen, brightest);
        Host.waitFor(PlaybackTest::isPlaying);
        assertTrue(sent(MediaQueuePlayer.NOTIFY_PLAY));
        assertEquals(brightest, playing());
        // Downloaded, so played from its file, not through the proxy.
        assertFalse(sent(MediaQueuePlayer.NOTIFY_BUFFERING));
        // The last entry is the source of the most recent prepare; a file source does not begin
        // with "http".
        assertFalse(OPENED.get(OPENED.size() - 1).startsWith("http"));
        assertEquals("The brightest planet",
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The bar appears only once the screen learns of the new state, so it is waited for rather
        // than asserted at once.
        Host.waitFor(() -> bar.getVisibility() == View.VISIBLE);
        View mini = bar.findViewById(R.id.now_playing_mini_layout);
        assertEquals("Star Notes", ((TextView) mini.findViewById(R.id.feed_name)).getText());
        ImageButton toggle = mini.findViewById(R.id.pause);
        // getCreatedFromResId compares the resource the drawable came from: pause while playing,
        // play once paused.
        assertEquals(R.drawable.pause, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        Host.waitFor(PlaybackTest::isPaused);
        assertFalse(isPlaying());
        assertEquals(R.drawable.play, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // A second click on the same button resumes.
        toggle.performClick();
        Host.waitFor(PlaybackTest::isPlaying);
    }

    @Test
    public void episodeScreenControls() throws Exception {
        Episode first = queue(episode(0));
        Episode second = queue(episode(1));
        Episode third = queue(episode(2));
        // Only the first episode is waited on, since it is the one played from the episode screen.
        Host.waitFor(() -> PlayActivityTest.status(first) == 6);
        PlayActivity play = PlayActivityTest.open(first);
        play.findViewById(R.id.button_play).performClick();
        View maxi = play.findViewById(R.id.now_playing_maxi_layout);
        // Both conditions are needed: the maxi layout becomes visible only after the screen sees
        // playback start.
        Host.waitFor(() -> isPlaying() && maxi.getVisibility() == View.VISIBLE);

        // Forward 30 s, back 7 s, and the seek bar to the middle of the 60 s.
        maxi.findViewById(R.id.ffwd).performClick();
        // From 0 s, forward adds 30 s.
        Host.waitFor(() -> playing().playPosition() == 30);
        maxi.findViewById(R.id.rew).performClick();
        // Back takes 7 s off: 30 − 7 = 23.
        Host.waitFor(() -> playing().playPosition() == 23);
        SeekBar seekBar = maxi.findViewById(R.id.progress);
        seekBar.setProgress(50);
        // setProgress alone does not seek; the seek happens in onStopTrackingTouch, as when a
        // finger lifts, and progress 50 is expected to land on 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Host.waitFor(() -> playing().playPosition() == 30);

        // Next asks by default; Keep leaves it queued and unlistened.
        maxi.findViewById(R.id.next).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove this episode from the queue?", shadowOf(ask).getTitle().toString());
        // The negative button is Keep.
        PlayActivityTest.answer(AlertDialog.BUTTON_NEGATIVE);
        Host.waitFor(() -> second.equals(playing()));
        // A nonzero queueTime means the episode is still queued; zero, checked later, means it was
        // taken off.
        assertTrue(stored(first).queueTime() != 0);
        assertFalse(stored(first).listened());

        // Previous plays the one played before.
        maxi.findViewById(R.id.prev).performClick();
        // Prev returns to the first episode even though it is behind the second in the queue.
        Host.waitFor(() -> first.equals(playing()));

        // Remove, with "don't ask again": listened and out of the queue, and no more asking.
        maxi.findViewById(R.id.next).performClick();
        AlertDialog remember = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the dialog's "don't ask again" choice; ticking it before the positive answer
        // is what stores skip_preference as remove.
        shadowOf(remember).clickOnItem(0);
        PlayActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> second.equals(playing()));
        assertTrue(stored(first).listened());
        assertEquals(0, stored(first).queueTime());
        // "ask" is only the default returned when the key is absent, so "remove" proves the choice
        // was saved.
        assertEquals("remove", PreferenceManager.getDefaultSharedPreferences(app())
                .getString("skip_preference", "ask"));
        maxi.findViewById(R.id.next).performClick();
        Host.waitFor(() -> third.equals(playing()));
        // With remove saved, Next shows no dialog: the latest alert is still remember, and second
        // is marked listened as playback moves to third.
        assertSame(remember, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(stored(second).listened());
    }

    @Test
    public void completionMarksListenedAndPlaysTheNextQueued() throws Exception {
        Episode first = queue(episode(0));
        Episode second = queue(episode(1));
        Activity screen = queueScreen();
        ListenApp.playEpisode(screen, first);
        Host.waitFor(PlaybackTest::isPlaying);
        // Idling 61 s runs the main looper past the 60 s media end, so the player's completion
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.waitFor(() -> second.equals(playing()) && isPlaying());
        assertTrue(stored(first).listened());
        assertEquals(0, stored(first).queueTime());

        // The last one ends: nothing plays, the notification and the bar go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The second 61 s ends the last queued episode, leaving nothing to play.
        Host.waitFor(() -> playing() == null);
        assertTrue(stored(second).listened());
        assertNull(notification());
        assertEquals(View.GONE, screen.findViewById(R.id.now_playing_view).getVisibility());
        // A tap on the bar's button that was still on its way opens nothing.
        screen.findViewById(R.id.now_playing_button).performClick();
        // The click comes after the bar hid, and no activity is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void playerStopsWithItsService() throws Exception {
        // A bare Activity is enough as the context playEpisode needs.
        ListenApp.playEpisode(Robolectric.buildActivity(Activity.class).setup().get(),
                queue(episode(0)));
        Host.waitFor(PlaybackTest::isPlaying);
        // As on a phone, the released player refuses every call.
        MediaPlayer player = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "playerService"), "mediaPlayer");
        // ASSERT makes the shadow throw on any call its current state rejects, so a call on the
        // released player fails the test.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // The service ends while the player's tasks are posted: none of them runs later.
        Host.tearDown();
        // Idling past the 60 s end, where completion would have fired, is what gives posted player
        // tasks a chance to run after the service is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void headsetKeysActWhileAllowed() throws Exception {
        Episode first = queue(episode(0));
        Episode second = queue(episode(1));
        Activity screen = queueScreen();
        ListenApp.playEpisode(screen, first);
        Host.waitFor(PlaybackTest::isPlaying);

        // In the background, keys act while the player's notification shows.
        foreground(false);
        // Presses at 1000 and 2000 ms are 1000 ms apart, so each is a single click: one pauses,
        // the next resumes.
        key(KeyEvent.KEYCODE_HEADSETHOOK, 1000);
        assertTrue(isPaused());
        key(KeyEvent.KEYCODE_HEADSETHOOK, 2000);
        assertTrue(isPlaying());
        // A second click within 300 ms skips to the next one.
        key(KeyEvent.KEYCODE_HEADSETHOOK, 3000);
        // 3200 − 3000 = 200 ms, under 300 ms, so the pair counts as a double click.
        key(KeyEvent.KEYCODE_HEADSETHOOK, 3200);
        Host.waitFor(() -> second.equals(playing()) && isPlaying());

        // Paused from the app in the foreground: the notification goes, and so do the keys.
        foreground(true);
        screen.findViewById(R.id.now_playing_mini_layout).findViewById(R.id.pause).performClick();
        Host.waitFor(PlaybackTest::isPaused);
        assertNull(notification());
        foreground(false);
        // 5000 ms is far from every other press and would be a single click, yet playback stays
        // paused because the notification is gone.
        key(KeyEvent.KEYCODE_HEADSETHOOK, 5000);
        assertTrue(isPaused());
    }

    @Test
    public void blockedPlaybackWarns() throws Exception {
        Episode downloaded = queue(episode(0));
        Episode second = episode(1);
        Episode third = episode(2);
        Host.waitFor(() -> PlayActivityTest.status(downloaded) == 6);
        Activity screen = queueScreen();

        // Wi-Fi only and on a mobile network: asked, and Play anyway streams it.
        mobileNetwork();
        // The second episode is neither queued nor downloaded, so playing it needs the network.
        ListenApp.playEpisode(screen, second);
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot play now", shadowOf(wifi).getTitle().toString());
        assertEquals(app().getString(R.string.blocked_wifi),
                shadowOf(wifi).getMessage().toString());
        assertEquals("Play anyway", wifi.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        PlayActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> second.equals(playing()));
        // A buffering broadcast shows the episode was streamed.
        assertTrue(sent(MediaQueuePlayer.NOTIFY_BUFFERING));

        // No network: only Cancel; a downloaded episode still plays without asking.
        Host.setNetwork(false);
        ListenApp.playEpisode(screen, third);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.blocked_network),
                shadowOf(none).getMessage().toString());
        // With the positive button hidden, only Cancel is left.
        assertEquals(View.GONE, none.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        PlayActivityTest.answer(AlertDialog.BUTTON_NEGATIVE);
        ListenApp.playEpisode(screen, downloaded);
        Host.waitFor(() -> downloaded.equals(playing()));
        // The same dialog is still the latest, so playing the downloaded episode raised no new
        // one.
        assertSame(none, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A connected mobile network and no Wi-Fi. */
    static void mobileNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected mobile one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        // A direct Wi-Fi lookup also returns null, so neither the active network nor a per-type
        // query reports Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    /** Whether the app's process is in the foreground, as the activity manager tells it. */
    private static void foreground(boolean foreground) {
        // A single process with the app's package name and pid 1, the only entry the activity
        // manager will report.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app().getPackageName(), 1, null);
        process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(List.of(process));
    }

    /** A headset button press at that time, as the system delivers it. */
    private static void key(int code, long time) {
        // Only a down event is sent, with downTime and eventTime both set to time, so the gap
        // between two calls' time arguments is what separates a single press from a double one.
        KeyEvent down = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0);
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, down));
        // Lets the app's media-button handling run before the caller asserts.
        Host.waitFor(() -> true);
    }
}
