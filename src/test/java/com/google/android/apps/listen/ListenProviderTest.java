/*
 * Exercises the content provider in two ways. The first test uses a running Host with an account:
 * it subscribes to served feeds, then reads subscriptions with unlistened counts, re-inserts an
 * item and inserts a stream row. The other tests run no Host. They write database files as older
 * app versions left them, at the app's database path and with a set schema version, and then open
 * them through the app so the upgrade runs. They then check what survived. The helpers create,
 * count and download build those files and read provider rows back.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.apps.listen.reader.Reader;
import com.google.android.apps.listen.reader.ReaderChangeColumns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Job 19: the content provider and the upgrade of databases that older versions left. */
@RunWith(RobolectricTestRunner.class)
public class ListenProviderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Only the first test starts Host, so tearDown must skip restoring the account and stopping
     * Host for the upgrade tests.
     */
    private boolean hostUp;

    @After
    public void tearDown() {
        if (hostUp) {
            Host.restoreAccount();
            Host.tearDown();
        }
    }

    @Test
    public void servesSubscriptionsWithUnlistenedCountsAndItems() {
        Host.setUp();
        hostUp = true;
        Host.ownAccount("provider");
        String stars = PlayListActivityTest.subscribe("stars.xml");
        String garden = PlayListActivityTest.subscribe("garden.xml");
        // The refresh happens before roads is subscribed, so roads has no items yet and its count
        // below stays null.
        assertTrue(Reader.refreshAllFeedsSynchronous(app));
        String roads = PlayListActivityTest.subscribe("roads.xml");
        // Marking garden as listened leaves it with no unlistened items, so its count is null
        // rather than zero.
        Reader.markFeedAsListened(app, garden);

        // Every subscription, with the count of its unlistened items (none: null).
        Map<String, Integer> unlistened = new HashMap<>();
        Cursor c = Reader.getSubscriptionsItemsCursor(app, "sortid ASC");
        while (c.moveToNext()) {
            // Column 7 holds the unlistened count. A null there is kept as null in the map, so
            // none and zero are not the same.
            unlistened.put(c.getString(0), c.isNull(7) ? null : c.getInt(7));
        }
        c.close();
        assertEquals(3, unlistened.size());
        assertEquals(ItemUtil.getFeedListCount(app, stars), (int) unlistened.get(stars));
        assertNull(unlistened.get(garden));
        assertNull(unlistened.get(roads));

        // An item stored again keeps its row (as episodes from search results are).
        Episode stored = PlayListActivityTest.episode(stars, "Eclipses");
        // Inserting an item that is already stored returns the existing row's URI instead of
        // adding a second row.
        Uri again = resolver.insert(ItemColumns.CONTENT_URI, stored.toContentValues());
        assertEquals(stored.id(), Long.parseLong(again.getLastPathSegment()));

        // A new stream row is read back from the URI that its insert returns.
        ContentValues stream = new ContentValues();
        stream.put(StreamColumns.LABEL, "feed/new");
        // The URI returned by the insert is queried directly, so this checks that it points to the
        // new row.
        c = resolver.query(resolver.insert(StreamColumns.CONTENT_URI, stream),
                StreamColumns.PROJECTION, null, null, null);
        assertTrue(c.moveToFirst());
        // Column 1 of StreamColumns.PROJECTION is the label.
        assertEquals("feed/new", c.getString(1));
        c.close();
    }

    @Test
    public void upgradesDatabaseOfVersion12KeepingItsData() {
        String audio = Host.SERVER.url() + "feeds/stars.mp3";
        // The fingerprints are built the same way the upgraded items are keyed, so queryEpisode
        // can find each old row by them.
        String heard = Episode.generateFingerprint("lfe/stars", "Eclipses", audio);
        String begun = Episode.generateFingerprint("lfe/stars", "Saturn rings", audio);
        // Items of version 12: keyed by guid, no listened flag, no fingerprint.
        SQLiteDatabase old = create("podcast.db", 12, "CREATE TABLE items (_id INTEGER PRIMARY"
                + " KEY AUTOINCREMENT, guid TEXT UNIQUE, channelGuid TEXT, title TEXT NOT NULL,"
                + " audioLink TEXT, duration INTEGER, playTime INTEGER, saveTime INTEGER,"
                + " playPosition INTEGER, source TEXT NOT NULL)",
                "CREATE TABLE subscriptions (_id INTEGER PRIMARY KEY, display TEXT, key TEXT,"
                + " type INTEGER)");
        String item = "INSERT INTO items (guid, channelGuid, title, audioLink, duration,"
                + " playPosition, playTime, saveTime, source) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Eclipses was played to 580 of 600: 580 / 600 ≈ 97%, above 90%, so it must come back as
        // listened. Its saveTime of 0 means it was not queued.
        old.execSQL(item, new Object[] {"lfe-1", "lfe/stars", "Eclipses", audio, 600, 580,
                2000, 0, "Star Notes"});
        // Saturn rings stopped at 60 of 600, only 10%, so it stays unlistened. Its saveTime of
        // 1000 becomes the queue time.
        old.execSQL(item, new Object[] {"lfe-2", "lfe/stars", "Saturn rings", audio, 600, 60,
                0, 1000, "Star Notes"});
        String subscription = "INSERT INTO subscriptions (display, key, type) VALUES (?, ?, ?)";
        // Only the type 2 row is the program subscription; the type 1 "comets" row is not kept, as
        // the count of one below shows.
        old.execSQL(subscription, new Object[] {"Star Notes", Host.SERVER.feedUrl("stars.xml"), 2});
        old.execSQL(subscription, new Object[] {"comets", "comets", 1});
        old.close();
        // The download records of that time, kept in their own database.
        SQLiteDatabase cache = create("filecache.db", 6, "CREATE TABLE cacherecord (rowid"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, url TEXT, statusCode TEXT,"
                + " errorMessage TEXT, expectedBytes INTEGER, receivedBytes INTEGER, etag TEXT,"
                + " timestamp INTEGER)");
        String record = "INSERT INTO cacherecord (guid, url, statusCode, errorMessage,"
                + " expectedBytes, receivedBytes, etag, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        cache.execSQL(record, new Object[] {heard, audio, "COMPLETE", null, 8856, 8856, "e1", 77});
        cache.execSQL(record, new Object[] {begun, audio, "ERROR", "timeout", 8856, 100, null, 78});
        // This record's guid matches no item, so no item row is made for it, and the item count
        // stays 2.
        cache.execSQL(record, new Object[] {"gone", audio, "COMPLETE", null, 1, 1, null, 79});
        cache.close();

        // Opened through the app: items keep their data, played past 90% counts as listened.
        Episode eclipses = ItemUtil.queryEpisode(app, heard);
        assertEquals("lfe-1", eclipses.listenId());
        assertTrue(eclipses.listened());
        assertEquals(2000, eclipses.playTime());
        Episode saturn = ItemUtil.queryEpisode(app, begun);
        assertFalse(saturn.listened());
        assertEquals(1000, saturn.queueTime());
        assertEquals(2, ItemUtil.getCount(app, null, null));
        // The old text status maps to a number, COMPLETE to 6 and ERROR to -1. The old timestamp
        // lands in requestTime.
        assertEquals("6 8856 8856 e1 77 null", download(heard));
        assertEquals("-1 8856 100 null 78 timeout", download(begun));

        // The program subscription is kept under its reader feed id and queued to subscribe.
        String feedId = Reader.getFeedId(Host.SERVER.feedUrl("stars.xml"));
        assertEquals(1, count(SubscriptionsColumns.CONTENT_URI, null));
        assertEquals("Star Notes", Reader.subscriptionTitle(app, feedId));
        assertEquals(1, count(ReaderChangeColumns.CONTENT_URI, "feedid=? AND type=?",
                feedId, "SUBSCRIBE"));
        assertTrue(Reader.areReaderSubscriptionChangesPending(app));
        assertEquals(1, count(StreamColumns.CONTENT_URI, "label=?", feedId));
        assertEquals(1, count(StreamColumns.CONTENT_URI, "label=?",
                Reader.getListenSubscriptionLabel(app)));

        old = SQLiteDatabase.openDatabase(app.getDatabasePath("podcast.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // After the upgrade the stored schema version is 18.
        assertEquals(18, old.getVersion());
        old.close();
    }

    @Test
    public void databaseOlderThanVersion12StartsOver() {
        SQLiteDatabase old = create("podcast.db", 11,
                "CREATE TABLE items (_id INTEGER PRIMARY KEY, title TEXT)");
        old.execSQL("INSERT INTO items (title) VALUES (?)", new Object[] {"Eclipses"});
        old.close();

        // Data older than version 12 is dropped: no items remain, and exactly one stream row is
        // there.
        assertEquals(0, ItemUtil.getCount(app, null, null));
        assertEquals(1, count(StreamColumns.CONTENT_URI, null));
    }

    /** A database file where the app keeps it, as the given version of the app left it. */
    private SQLiteDatabase create(String name, int version, String... tables) {
        // The file is put where the app looks for it, so the provider opens this file and not a
        // new one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
        for (String table : tables) {
            db.execSQL(table);
        }
        // The version is written as SQLite's user_version, which the open helper compares with its
        // own version to choose an upgrade.
        db.setVersion(version);
        return db;
    }

    private int count(Uri uri, String selection, String... args) {
        // Empty varargs become null selection args, as a query with no selection needs.
        Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** The download columns of the item, as "status expected received etag time error". */
    private String download(String fingerprint) {
        Cursor c = resolver.query(ItemColumns.CONTENT_URI, new String[] {"statusCode",
                "expectedBytes", "receivedBytes", "etag", "requestTime", "errorMessage"},
                "fingerprint=?", new String[] {fingerprint}, null);
        assertTrue(c.moveToFirst());
        // A null etag or error turns into the text "null", so the expected strings spell out
        // missing values.
        String columns = c.getInt(0) + " " + c.getLong(1) + " " + c.getLong(2) + " "
                + c.getString(3) + " " + c.getLong(4) + " " + c.getString(5);
        c.close();
        return columns;
    }
}
