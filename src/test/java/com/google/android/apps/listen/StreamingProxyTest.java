/*
 * Checks that playing an episode gives the player a localhost URL served by the app, and that
 * fetching that URL returns the whole enclosure. Each test builds PlayListActivity after
 * PlaybackTest.setUpHost and plays through ListenApp.playEpisode. It then takes the last URL in
 * PlaybackTest.OPENED as the address the player was handed. get makes the request on another
 * thread and lets Host.waitFor loop until it completes, so the test thread never blocks inside the
 * HTTP call.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

/** Job 12: the service's local server streams an episode while it downloads. */
@RunWith(RobolectricTestRunner.class)
public class StreamingProxyTest {
    private Activity screen;

    @Before
    public void setUp() {
        PlaybackTest.setUpHost();
        screen = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        Host.waitFor(() -> true);
    }

    @After
    public void tearDown() {
        Host.waitFor(() -> true);
        Host.tearDown();
    }

    /** Plays the episode and returns the URL the player was given. */
    private String play(Episode episode) {
        ListenApp.playEpisode(screen, episode);
        // Waiting until this episode is reported as playing makes the last entry in OPENED its
        // URL.
        Host.waitFor(() -> episode.equals(PlaybackTest.playing()));
        return PlaybackTest.OPENED.get(PlaybackTest.OPENED.size() - 1);
    }

    /** A GET as the phone's MediaPlayer makes it: status code and body. */
    private static Object[] get(String url) {
        // The request runs on the common pool so the test thread stays free to loop in
        // Host.waitFor while the request is pending.
        CompletableFuture<Object[]> response = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                // For non-200 codes HttpURLConnection puts the body in getErrorStream, which can
                // be null; in that case the body is an empty array.
                try (InputStream in = code == 200 ? connection.getInputStream()
                        : connection.getErrorStream()) {
                    return new Object[] {code, in == null ? new byte[0] : in.readAllBytes()};
                }
            } catch (Exception e) {
                // Any I/O failure reaches the caller from join as a CompletionException wrapping
                // this one.
                throw new RuntimeException(e);
            }
        });
        Host.waitFor(response::isDone);
        return response.join();
    }

    @Test
    public void streamsTheEpisodeWhileItDownloads() throws Exception {
        Episode episode = PlaybackTest.episode(0);
        String url = play(episode);
        assertTrue(PlaybackTest.sent(MediaQueuePlayer.NOTIFY_BUFFERING));
        // The path is the episode's fingerprint, on whatever port the local server bound.
        assertTrue(url, url.matches("http://localhost:\\d+/" + episode.fingerprint()));
        // The status starts at 0 here and must reach 6 only after the body below has been read.
        assertEquals(0, PlayActivityTest.status(episode));

        Object[] response = get(url);
        assertEquals(200, response[0]);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/stars.mp3")),
                (byte[]) response[1]);
        Host.waitFor(() -> PlayActivityTest.status(episode) == 6);
    }

    @Test
    public void unknownOrUndownloadableEpisodesGetNoAudio() throws Exception {
        String url = play(PlaybackTest.episode(0));
        Object[] unknown = get(url.substring(0, url.lastIndexOf('/') + 1) + "no-such-episode");
        assertEquals(0, ((byte[]) unknown[1]).length);

        // An enclosure the feed's host no longer has: the download can't start.
        Episode gone = PlaybackTest.episode(1);
        gone.setAudioUrl(Host.SERVER.feedUrl("gone.mp3"));
        Object[] refused = get(play(gone));
        // The enclosure's download cannot start, so the local server answers 503 instead of
        // streaming.
        assertEquals(503, refused[0]);
    }
}
