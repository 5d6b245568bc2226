package com.google.android.apps.listen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 13: downloads by CacheDownloadService, their status in the lists, and what limits them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String SIZE = "8.6 KB";
    private final Context app = RuntimeEnvironment.getApplication();
    private final byte[] audio;

    public DownloadTest() throws Exception {
        audio = Files.readAllBytes(new File("stubs/data/stars.mp3").toPath());
    }

    @Before
    public void setUp() {
        PlaybackTest.setUpHost();
    }

    @After
    public void tearDown() {
        Host.waitFor(() -> true);
        Host.tearDown();
    }

    @Test
    public void queuedEpisodesDownloadAndClearDownloadsRemovesThem() throws Exception {
        Episode first = PlaybackTest.queue(PlaybackTest.episode(0));
        Episode second = PlaybackTest.queue(PlaybackTest.episode(1));
        Activity queue = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        Host.waitFor(() -> SIZE.equals(statuses(queue).get("The brightest planet"))
                && SIZE.equals(statuses(queue).get("Winter constellations")));
        for (Episode episode : new Episode[] {first, second}) {
            assertEquals(6, PlayActivityTest.status(episode));
            assertArrayEquals(audio, Files.readAllBytes(
                    CacheDownloadService.downloadFile(episode.fingerprint()).toPath()));
        }

        // Settings, Clear downloads.
        clickSetting("clear_cache");
        PlayActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> PlayActivityTest.status(first) == 0);
        assertEquals(0, new File(CacheDownloadService.DOWNLOAD_DIRECTORY).list().length);
        assertEquals(0, PlayActivityTest.status(second));
        Host.waitFor(() -> "".equals(statuses(queue).get("The brightest planet")));
    }

    @Test
    public void anEpisodeQueuedFromSearchIsKeptOnceWhenItsFeedRefreshes() throws Exception {
        Host.ownAccount("download");
        try {
            Episode queued = PlaybackTest.queue(PlaybackTest.episode(0));
            Host.waitFor(() -> PlayActivityTest.status(queued) == 6);
            String stars = PlayListActivityTest.subscribe("stars.xml");
            assertTrue(Reader.refreshAllFeedsSynchronous(app));
            assertEquals(14, ItemUtil.getFeedListCount(app, stars));
            assertEquals(1, ItemUtil.getCount(app, "title=?", new String[] {queued.title()}));
            assertEquals(6, PlayActivityTest.status(queued));
        } finally {
            Host.restoreAccount();
        }
    }

    @Test
    public void aSmallerStorageSettingTrimsTheLastQueued() throws Exception {
        Episode[] queued = new Episode[6];
        for (int i = 0; i < queued.length; i++) {
            queued[i] = PlaybackTest.queue(PlaybackTest.episode(i));
        }
        Host.waitFor(() -> Arrays.stream(queued).allMatch(e -> PlayActivityTest.status(e) == 6));
        clickSetting("storage_preference");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.waitFor(() -> PlayActivityTest.status(queued[5]) == 0);
        assertFalse(CacheDownloadService.downloadFile(queued[5].fingerprint()).exists());
        for (int i = 0; i < 5; i++) {
            assertEquals(6, PlayActivityTest.status(queued[i]));
        }
    }

    @Test
    public void chargingAndWifiOnlyHoldDownloadsAndSayWhy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("download_charging_preference", true).commit();
        Host.tearDown();
        PlaybackTest.setUpHost();
        Episode first = PlaybackTest.queue(PlaybackTest.episode(0));
        PlayActivity play = PlayActivityTest.open(first);
        assertEquals(0, PlayActivityTest.status(first));
        shadowOf(play).clickMenuItem(R.id.menu_download);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot download now", shadowOf(warning).getTitle().toString());
        assertEquals(app.getString(R.string.blocked_charging),
                shadowOf(warning).getMessage().toString());
        PlayActivityTest.answer(AlertDialog.BUTTON_NEGATIVE);

        // Plugged in: the queued episode downloads.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Host.waitFor(() -> PlayActivityTest.status(first) == 6);

        // Wi-Fi only, on a mobile network: a queued episode waits for Wi-Fi.
        Episode second = PlaybackTest.episode(1);
        PlaybackTest.mobileNetwork();
        PlaybackTest.queue(second);
        Host.waitFor(() -> true);
        assertEquals(0, PlayActivityTest.status(second));
        Host.setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> PlayActivityTest.status(second) == 6);
    }

    @Test
    public void anInterruptedDownloadResumesWhereItStopped() throws Exception {
        String etag = new URL(Host.SERVER.feedUrl("stars.mp3")).openConnection()
                .getHeaderField("ETag");
        // Left by downloads that the network cut off after 4000 bytes. The bytes on disk are
        // zeros here, which shows whether they were kept or fetched again.
        Episode resumed = interrupted(PlaybackTest.episode(0), etag);
        // The file changed on the server since: its validator no longer matches.
        Episode changed = interrupted(PlaybackTest.episode(1), "\"old\"");

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> PlayActivityTest.status(resumed) == 6
                && PlayActivityTest.status(changed) == 6);
        byte[] expected = audio.clone();
        Arrays.fill(expected, 0, 4000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(
                CacheDownloadService.downloadFile(resumed.fingerprint()).toPath()));
        assertArrayEquals(audio, Files.readAllBytes(
                CacheDownloadService.downloadFile(changed.fingerprint()).toPath()));
    }

    @Test
    public void anAnswerWithoutABodyEndsTheDownloadOnce() throws Exception {
        HttpServer host = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        host.start();
        List<CacheRecord> ends = new ArrayList<>();
        try {
            String url = "http://127.0.0.1:" + host.getAddress().getPort() + "/image.png";
            new DownloadJob(new CacheRecord(url, url, null, 1000), new CacheDownloadListener() {
                public void reportFirstCacheRecord(CacheRecord record) {
                }

                public void reportLastCacheRecord(CacheRecord record) {
                    ends.add(record);
                }
            }, app, true).run();
        } finally {
            host.stop(0);
        }
        assertEquals(1, ends.size());
        assertEquals(-1, ends.get(0).statusCode);
    }

    /** The episode's row and file as a download cut off after 4000 bytes leaves them. */
    private Episode interrupted(Episode episode, String etag) throws Exception {
        episode.setId(ItemUtil.insertEpisode(app, episode));
        ContentValues values = new ContentValues();
        values.put("statusCode", 2);
        values.put("receivedBytes", 4000);
        values.put("expectedBytes", audio.length);
        values.put("etag", etag);
        values.put("requestTime", System.currentTimeMillis());
        ItemUtil.update(app, episode, values);
        Files.write(CacheDownloadService.downloadFile(episode.fingerprint()).toPath(),
                new byte[4000]);
        return episode;
    }

    /** Opens the settings and taps the setting's row. */
    private static void clickSetting(String key) {
        PreferenceActivity settings =
                Robolectric.buildActivity(ListenPreferences.class).setup().get();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        Host.waitFor(() -> true);
    }

    /** The download status shown in each episode row of the screen's list, by title. */
    static Map<String, String> statuses(Activity screen) {
        AbsListView list = screen.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        Map<String, String> statuses = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView status = list.getChildAt(i).findViewById(R.id.download_status);
            if (status != null) {
                statuses.put(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()
                        .toString(), status.getText().toString());
            }
        }
        return statuses;
    }
}
