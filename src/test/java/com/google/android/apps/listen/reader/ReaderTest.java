/*
 * Tests the Reader rules that sync relies on: HTML unescaping, following the server's labelled
 * subscriptions, trimming a feed on refresh, skipping incomplete items, and releasing connections
 * after refused requests. State is set up on the server through Host.reader with the test's own
 * user, or written straight into the local item table with item(). It is checked through ItemUtil
 * counts, the stream table and Reader cursors. serve starts a loopback HttpServer for responses
 * the shared test server does not give, and each test that starts one stops it before it ends.
 */
package com.google.android.apps.listen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.android.apps.listen.CacheDownloadService;
import com.google.android.apps.listen.Host;
import com.google.android.apps.listen.HttpRequest;
import com.google.android.apps.listen.ItemColumns;
import com.google.android.apps.listen.ItemUtil;
import com.google.android.apps.listen.StreamColumns;
import com.google.android.apps.listen.StreamUtil;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules that reader sync (jobs 5, 7, 17) rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Feeds subscribed without this label are left out of the sync, as roads shows below.
     */
    private static final String LABEL = "user/-/label/Podcasts";
    private final Context app = RuntimeEnvironment.getApplication();
    private final String stars = ReaderServiceTest.feed("stars.xml");
    private final String garden = ReaderServiceTest.feed("garden.xml");
    private String user;

    @Before
    public void setUp() {
        Host.setUp();
        user = Host.ownAccount("rules");
    }

    @After
    public void tearDown() {
        Host.restoreAccount();
        Host.tearDown();
    }

    @Test
    public void unescapesCharacterReferences() {
        // Named, decimal and hex references resolve, while unknown names and code points past
        // U+10FFFF stay as written. Decoding happens once, so &amp;lt; gives &lt;, not <.
        assertEquals("<b> & \" ' \u00a0 A A \u2014 &foo; &#1114112; &lt; plain",
                HtmlUtils.unescapeHTML("&lt;b&gt; &amp; &quot; &apos; &nbsp; &#65; &#x41; &mdash;"
                        + " &foo; &#1114112; &amp;lt; plain"));
    }

    @Test
    public void subscriptionSyncFollowsTheServersLabelledFeeds() throws Exception {
        String roads = ReaderServiceTest.feed("roads.xml");
        edit(stars, "subscribe", "a", LABEL);
        edit(garden, "subscribe", "a", LABEL);
        // Roads has no label, so the sync leaves it out.
        edit(roads, "subscribe");
        // Each expected row is "id title unread", e.g. stars with 14 unread items.
        syncs(stars + " Star Notes 14", garden + " Garden Hour 13");
        // The stream table holds the Podcasts stream first, then one stream per synced feed in _id
        // order.
        assertEquals(Arrays.asList("Podcasts", stars, garden), streams());

        // Elsewhere the user renamed Star Notes and unsubscribed Garden Hour.
        edit(stars, "subscribe", "t", "Stars");
        edit(garden, "unsubscribe");
        // Garden's row and its stream are both dropped.
        syncs(stars + " Stars 14");
        assertEquals(Arrays.asList("Podcasts", stars), streams());
        // Changes made elsewhere are followed and not queued back to the server.
        assertFalse(Reader.areReaderSubscriptionChangesPending(app));
    }

    @Test
    public void refreshTrimsTheFeedAndKeepsItsNewestTime() throws Exception {
        assertTrue(Reader.addSubscriptionSynchronous(stars, app));
        // 20 older episodes kept from before, the second oldest downloaded; one of another feed.
        File file = CacheDownloadService.downloadFile("old 1");
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertTrue(file.exists());
        for (int i = 0; i < 20; i++) {
            // pubDates run from 1600000000 to 1600000019, one second apart, with status 6 only on
            // "old 1".
            item(stars, "old " + i, 1600000000 + i, i == 1 ? 6 : 0);
        }
        // Garden's item is older than all of stars' items, so the count below shows trimming stays
        // within one feed.
        item(garden, "other", 1500000000, 0);

        assertTrue(Reader.refreshFeedSynchronous(app, stars,
                StreamUtil.getStreamOldestTimestamp(app, stars)));
        // Trimming removes the oldest first: old 0 to old 3 go, old 4 stays, and the file of the
        // removed "old 1" is deleted with it.
        assertEquals(ItemUtil.MAX_FEEDITEM_ROWS, ItemUtil.getFeedListCount(app, stars));
        assertEquals(0, ItemUtil.getCount(app, "title IN ('old 0','old 1','old 2','old 3')", null));
        assertEquals(1, ItemUtil.getCount(app, "title = 'old 4'", null));
        assertEquals(1, ItemUtil.getFeedListCount(app, garden));
        assertFalse(file.exists());
        // The next refresh asks only for what is newer than the feed's newest episode.
        try (Cursor c = app.getContentResolver().query(ItemColumns.CONTENT_URI,
                new String[] {"MAX(pubDate)"}, "channelGuid=?", new String[] {stars}, null)) {
            c.moveToFirst();
            assertEquals(c.getLong(0), StreamUtil.getStreamOldestTimestamp(app, stars));
        }
    }

    @Test
    public void itemsWithoutATitleOrCrawlTimeAreSkipped() throws Exception {
        // A feed whose newer episode has no title: the refresh stores the other one.
        String mp3 = Host.SERVER.feedUrl("jingle.mp3");
        // The newer item has no title and the older one has; their enclosure URLs differ only in
        // the query.
        byte[] rss = ("<rss version=\"2.0\"><channel><title>Untitled</title>"
                + "<item><pubDate>Thu, 10 Dec 2026 20:00:00 +0000</pubDate><guid>b</guid>"
                + "<enclosure url=\"" + mp3 + "?b\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Named</title><pubDate>Wed, 09 Dec 2026 20:00:00 +0000</pubDate>"
                + "<enclosure url=\"" + mp3 + "?a\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        HttpServer host = serve(rss, 200);
        try {
            // A feed id built from the loopback server's URL, so the refresh fetches this RSS.
            String feed = Reader.getFeedId("http://127.0.0.1:" + host.getAddress().getPort()
                    + "/untitled.xml");
            assertTrue(Reader.addSubscriptionSynchronous(feed, app));
            // A lower bound of 0 asks for every item.
            assertTrue(Reader.refreshFeedSynchronous(app, feed, 0));
            assertEquals(1, ItemUtil.getCount(app, "channelGuid = ?", new String[] {feed}));
            assertEquals(1, ItemUtil.getCount(app, "title = 'Named'", null));
        } finally {
            host.stop(0);
        }
        // An item with a title but no crawl time or stream id is not stored.
        JSONObject item = new JSONObject().put("id", "tag:x").put("title", "No time")
                .put("origin", new JSONObject().put("title", "Somewhere"))
                .put("enclosure", new JSONArray().put(new JSONObject().put("href", mp3)));
        assertNull(Reader.getOrInsertEpisode(app, item));
        assertEquals(0, ItemUtil.getCount(app, "title = 'No time'", null));
    }

    @Test
    public void refusedRequestsHandTheirConnectionsBack() throws Exception {
        // A server that refuses the account's token, each request and its retry.
        HttpServer refusing = serve("Unauthorized".getBytes(StandardCharsets.UTF_8), 401);
        String url = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/reader/api/0/token";
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // The requests run on a daemon thread with a 20-second join, so a client stuck waiting for
        // a connection fails the assertion instead of hanging the run.
        Thread requests = new Thread(() -> {
            try {
                for (int i = 0; i < 3; i++) {
                    HttpResponse response = HttpRequest.get(app, url, HttpRequest.AuthType.READER);
                    statuses.add(response.getStatusLine().getStatusCode());
                    // Consuming each entity hands its connection back; three answers in a row come
                    // only if each refused request released its connection.
                    EntityUtils.consume(response.getEntity());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        requests.setDaemon(true);
        requests.start();
        requests.join(20000);
        refusing.stop(0);
        assertEquals(Arrays.asList(401, 401, 401), statuses);
    }

    /** A server of its own on this machine that answers every request with the body. */
    private static HttpServer serve(byte[] body, int status) throws IOException {
        // Port 0 takes a free port, read back through getAddress; a backlog of 0 takes the system
        // default.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length is sent up front, so the client reads exactly the body, e.g. 12 bytes for
            // "Unauthorized".
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Edits the subscription as another client of the user would. */
    private void edit(String feedId, String action, String... params) throws Exception {
        // Host.reader takes name and value pairs: s is the feed, ac the action, and params add
        // pairs such as "a" with a label.
        List<String> all = new ArrayList<>(Arrays.asList("s", feedId, "ac", action));
        all.addAll(Arrays.asList(params));
        Host.reader(user, "subscription/edit", all.toArray(new String[0]));
    }

    /** Runs the app's sync until the local subscriptions read "id title unread-count". */
    private void syncs(String... expected) {
        // The wait polls the local cursor until it matches, since refreshSubscriptions alone does
        // not wait for the sync to end.
        Reader.refreshSubscriptions(app);
        Host.waitFor(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor c = Reader.getSubscriptionsCursor(app)) {
                while (c.moveToNext()) {
                    // Columns 0, 1 and 3 hold the id, title and unread count.
                    rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(3));
                }
            }
            return rows.equals(Arrays.asList(expected));
        });
    }

    private void item(String feedId, String title, long pubDate, int statusCode) {
        ContentValues values = new ContentValues();
        values.put("channelGuid", feedId);
        values.put("source", feedId);
        values.put("title", title);
        values.put("pubDate", pubDate);
        // The title is also the fingerprint, which ties "old 1" to the file created in the trim
        // test.
        values.put("fingerprint", title);
        values.put("statusCode", statusCode);
        app.getContentResolver().insert(ItemColumns.CONTENT_URI, values);
    }

    private List<String> streams() {
        List<String> labels = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(StreamColumns.CONTENT_URI,
                StreamColumns.PROJECTION, null, null, "_id")) {
            while (c.moveToNext()) {
                // Column 1 holds the Podcasts label for the first stream and the feed id for each
                // feed stream, as the checks above read it.
                labels.add(c.getString(1));
            }
        }
        return labels;
    }
}
