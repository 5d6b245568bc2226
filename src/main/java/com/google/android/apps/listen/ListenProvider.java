/*
 * Stores episodes, subscriptions, pending reader-sync changes and stream records in one SQLite
 * database and exposes them through a content provider keyed by URI patterns. A nested open helper
 * builds the current schema on first open and migrates older databases step by step, wiping any
 * database older than version 12. Each query, insert, update and delete maps its URI through the
 * shared matcher to one table or join, runs the SQL through the helper held in a static field, and
 * then notifies observers of the affected URI. The static insertAndValidateItem can be called
 * directly, but it relies on onCreate having already set that static helper.
 */
package com.google.android.apps.listen;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.listen.reader.Reader;
import com.google.android.apps.listen.reader.ReaderChangeColumns;

public final class ListenProvider extends ContentProvider {
    private static final String TAG = "Listen";

    public static final String ITEM_TABLE = "items"; // Episodes
    public static final String SUBSCRIPTIONS_TABLE = "subscriptions";

    public static final String AUTHORITY = "com.google.android.apps.listen.ListenProvider";

    /**
     * Codes that URL_MATCHER returns for each registered path; the switch statements in query,
     * getType, insert, update and delete branch on them.
     */
    private static final int ITEM = 1;
    private static final int ITEM_ID = 2;
    private static final int SUBSCRIPTIONS = 5;
    private static final int SUBSCRIPTIONS_ID = 6;
    private static final int READER_CHANGES = 7;
    private static final int STREAM = 8;
    private static final int STREAM_ID = 9;

    private static final int SUBSCRIPTIONS_ITEMS = 10;
    private static final int SUBSCRIPTIONS_ITEMS_UNLISTENED_COUNT = 11;

    private static final String READER_CHANGES_TABLE = "readerchanges";
    private static final String STREAM_TABLE = "streams";
    private static final String DROPPED_FAVORITES_TABLE = "favorites";

    /**
     * Inner join pairing each item with the subscription whose _id equals the item's channelGuid,
     * so items whose channelGuid matches no subscription drop out of the result.
     */
    private static final String SUBSCRIPTIONS_JOIN_ITEMS_TABLE =
        SUBSCRIPTIONS_TABLE + " JOIN " + ITEM_TABLE + " ON " +
        SUBSCRIPTIONS_TABLE + "."  + "_id" + " = " +
        ITEM_TABLE + "." + "channelGuid";

    /**
     * Left join, so subscriptions with no unlistened items still appear, with _count NULL rather
     * than 0. The subquery counts items whose listened flag is 0, per channelGuid; for example, a
     * channel with three items, two of them listened, yields _count 1.
     */
    private static final String SUBSCRIPTIONS_JOIN_UNLISTENED_COUNT_TABLE =
        SUBSCRIPTIONS_TABLE + " LEFT JOIN " +
        "(SELECT " + "channelGuid" + ", COUNT(*) as _count FROM " + ITEM_TABLE +
        " WHERE " + "listened" + " = 0 GROUP BY " + "channelGuid" + ")" +
        " ON " + SUBSCRIPTIONS_TABLE + "." + "_id" + " = " + "channelGuid";

    private static final String DATABASE_NAME = "podcast.db";
    /**
     * Raising this makes onUpgrade run on devices holding an older database, so each new step
     * needs its own oldVersion block there and a matching change in the create methods that
     * onCreate uses.
     */
    private static final int DATABASE_VERSION = 18;

    /**
     * Keeps the context because seeding the stream table needs a label from Reader, and the
     * version 14 and 18 upgrade steps send a broadcast and open the download database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Drops every table first because onUpgrade also calls onCreate for databases older
            // than version 12, where these tables may already exist.
            db.execSQL("DROP TABLE IF EXISTS items");
            db.execSQL("DROP TABLE IF EXISTS subscriptions");
            db.execSQL("DROP TABLE IF EXISTS favorites");
            db.execSQL("DROP TABLE IF EXISTS readerchanges");
            db.execSQL("DROP TABLE IF EXISTS streams");

            // Uses the latest create methods, so a fresh database gets the version 18 schema
            // directly and never passes through the upgrade steps.
            createItemTable(db);
            createSubscriptionsTable(db);
            createReaderChangesTable(db);
            createStreamTable(db);
        }

        /**
         * Current item schema. fingerprint is unique and required, so no two rows can share one,
         * and source and title must be present on every insert; the last six columns hold download
         * state added by the version 18 step.
         */
        private void createItemTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ITEM_TABLE + "(" +
                       "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "listenid" + " TEXT UNIQUE," +
                       "readerid" + " TEXT UNIQUE," +
                       "fingerprint" + " TEXT UNIQUE NOT NULL," +
                       "channelGuid" + " TEXT," +
                       "title" + " TEXT NOT NULL," +
                       "subtitle" + " TEXT," +
                       "summary" + " TEXT," +
                       "author" + " TEXT," +
                       "audioLink" + " TEXT," +
                       "imageLink" + " TEXT," +
                       "duration" + " INTEGER," +
                       "pubDate" + " INTEGER," +
                       "playTime" + " INTEGER," +
                       "saveTime" + " INTEGER DEFAULT 0," +
                       "skipped" + " INTEGER," +
                       "rated" + " INTEGER," +
                       "playPosition" + " INTEGER," +
                       "fetchDate" + " INTEGER," +
                       "keywords" + " TEXT," +
                       "channelKeywords" + " TEXT," +
                       "source" + " TEXT NOT NULL," +
                       "listened" + " INTEGER DEFAULT 0, " +
                       "auto_queued" + " INTEGER DEFAULT 0," +
                       "statusCode" + " INTEGER DEFAULT 0," +
                       "errorMessage" + " TEXT," +
                       "expectedBytes" + " INTEGER DEFAULT 0," +
                       "receivedBytes" + " INTEGER DEFAULT 0," +
                       "etag" + " TEXT," +
                       "requestTime" + " INTEGER DEFAULT 0)");
        }

        /**
         * Item schema as it stood at version 14, used only by the upgrade so the later ALTER TABLE
         * steps can add auto_queued and the download columns without duplicating them.
         */
        private void createItemTable14(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ITEM_TABLE + "(" +
                       "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "listenid" + " TEXT UNIQUE," +
                       "readerid" + " TEXT UNIQUE," +
                       "fingerprint" + " TEXT UNIQUE NOT NULL," +
                       "channelGuid" + " TEXT," +
                       "title" + " TEXT NOT NULL," +
                       "subtitle" + " TEXT," +
                       "summary" + " TEXT," +
                       "author" + " TEXT," +
                       "audioLink" + " TEXT," +
                       "imageLink" + " TEXT," +
                       "duration" + " INTEGER," +
                       "pubDate" + " INTEGER," +
                       "playTime" + " INTEGER," +
                       "saveTime" + " INTEGER," +
                       "skipped" + " INTEGER," +
                       "rated" + " INTEGER," +
                       "playPosition" + " INTEGER," +
                       "fetchDate" + " INTEGER," +
                       "keywords" + " TEXT," +
                       "channelKeywords" + " TEXT," +
                       "source" + " TEXT NOT NULL," +
                       "listened" + " INTEGER DEFAULT 0)");
        }

        /**
         * _id is text here, holding a feed id derived by Reader rather than a row number;
         * keep_count and keep_oldest default to 1 and 0.
         */
        private void createSubscriptionsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + SUBSCRIPTIONS_TABLE + "(" +
                       "_id" + " TEXT PRIMARY KEY, " +
                       "sortid" + " TEXT, " +
                       "title" + " TEXT, " +
                       "newestItemTimestampUsec" + " INTEGER," +
                       "count" + " INTEGER," +
                       "keep_count" + " INTEGER DEFAULT 1," +
                       "keep_oldest" + " INTEGER DEFAULT 0)");
        }

        /**
         * Version 14 subscription schema, without the keep columns that the version 15 step adds.
         */
        private void createSubscriptionsTable14(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + SUBSCRIPTIONS_TABLE + "(" +
                       "_id" + " TEXT PRIMARY KEY, " +
                       "sortid" + " TEXT, " +
                       "title" + " TEXT, " +
                       "newestItemTimestampUsec" + " INTEGER," +
                       "count" + " INTEGER)");
        }

        /**
         * Queue of changes waiting to be pushed to the reader service; each row names a feed, an
         * optional item and a change type, with a retry counter that starts at 0.
         */
        private void createReaderChangesTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + READER_CHANGES_TABLE + "(" +
                       "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "feedid" + " TEXT NOT NULL," +
                       "itemid" + " TEXT," +
                       "type" + " TEXT NOT NULL," +
                       "retrycount" + " INTEGER DEFAULT 0)");
        }

        /**
         * Version 15 stream schema; the ot and continuation columns are added by the version 16
         * and 17 steps.
         */
        private void createStreamTable15(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + STREAM_TABLE + "(" +
                       "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                       "label" + " TEXT UNIQUE NOT NULL, " +
                       "refresh" + " INTEGER DEFAULT 0)");

            // Seeds one stream row whose label is Reader's listen subscription label, bound as a
            // parameter rather than spliced into the SQL.
            db.execSQL("INSERT INTO " + STREAM_TABLE + "(" +
                       "label" + ") VALUES (?)",
                       new Object[] {Reader.getListenSubscriptionLabel(context)});
        }

        /**
         * Current stream schema, the version 15 table plus ot and continuation, seeded with the
         * same listen label row.
         */
        private void createStreamTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + STREAM_TABLE + "(" +
                       "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                       "label" + " TEXT UNIQUE NOT NULL, " +
                       "refresh" + " INTEGER DEFAULT 0, " +
                       "ot" + " INTEGER DEFAULT 0, " +
                       "continuation" + " TEXT)");

            db.execSQL("INSERT INTO " + STREAM_TABLE + "(" +
                       "label" + ") VALUES (?)",
                       new Object[] {Reader.getListenSubscriptionLabel(context)});
        }

        /**
         * Steps are cumulative: a version 13 database runs every block from 14 through 18 in
         * order, each assuming the schema the previous block left, so new blocks must go at the
         * end in ascending order.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 12) {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                      + newVersion + ", which will destroy all old data");
                // Starts over rather than migrating, because onCreate drops every table before
                // recreating it.
                onCreate(db);
            }
            else {
                if (oldVersion < 13) {
                    Log.d(TAG, "Upgrading from version 12 to 13");
                    // add column listened to item table
                    db.execSQL("ALTER TABLE items ADD COLUMN listened INTEGER DEFAULT 0");
                    // mark items played past 90% of their duration as listened
                    ContentValues values = new ContentValues(1);
                    // With duration 1000 and playPosition 950, 950 is greater than 900, so the
                    // item is marked listened; rows with duration 0 keep the default 0.
                    values.put("listened", 1);
                    db.update(ITEM_TABLE, values,
                              "duration" + " > 0 AND " +
                              "playPosition" + " > 0.9 * " + "duration",
                              null);
                }
                // Rebuilds items under the version 14 schema by renaming the old table, creating
                // the new one and copying rows across.
                if (oldVersion < 14) {
                    // Copy items table to archive table
                    db.execSQL("ALTER TABLE items RENAME TO olditems");
                    createItemTable14(db);
                    // Copy archive table into new items table
                    Cursor itemCursor = db.rawQuery("SELECT * FROM olditems", null);
                    try {
                        while (itemCursor.moveToNext()) {
                            ContentValues contentValues = new ContentValues();
                            for (int i = 0; i < itemCursor.getColumnCount(); i++) {
                                String columnName = itemCursor.getColumnName(i);
                                // The old guid column becomes listenid, and _id is left out so the
                                // new table assigns fresh ids; every other column is copied by
                                // name as a string, so it must exist in the version 14 item
                                // schema.
                                if (columnName.equals("guid")) {
                                    contentValues.put("listenid", itemCursor.getString(i));
                                } else if (!columnName.equals("_id")) {
                                    contentValues.put(columnName, itemCursor.getString(i));
                                }
                            }
                            // always recalculate the fingerprint
                            String feedId = contentValues.getAsString("channelGuid");
                            String itemTitle = contentValues.getAsString("title");
                            String enclosureUrl = contentValues.getAsString("audioLink");
                            // Recomputed from channel, title and audio link because fingerprint is
                            // NOT NULL and UNIQUE in the new table; if two old rows produce the
                            // same value, only the first is inserted.
                            String fingerprint = Episode.generateFingerprint(
                                    feedId, itemTitle, enclosureUrl);
                            contentValues.put("fingerprint", fingerprint);
                            db.insert(ITEM_TABLE, null, contentValues);
                        }
                    } finally {
                        itemCursor.close();
                    }
                    // The renamed copy is dropped only after every row has been read and the
                    // cursor closed.
                    db.execSQL("DROP TABLE olditems");

                    // Reset all subscription ids to be reader "feed ids".
                    db.execSQL("ALTER TABLE subscriptions RENAME TO lfesubscriptions");
                    // Recreates subscriptions with feed ids as keys and creates the reader change
                    // queue, which did not exist before this version.
                    createSubscriptionsTable14(db);
                    createReaderChangesTable(db);

                    //add all existing subscriptions to reader changes
                    final String[] columns = new String[]{
                        "display",
                        "key",
                    };
                    // Only old rows whose type is 2 are carried over. Each becomes a subscription
                    // keyed by the feed id that Reader derives from its key, plus a SUBSCRIBE
                    // entry in the reader changes queue so the change is later pushed to the
                    // reader service.
                    Cursor programSubscriptionsCursor = db.query("lfesubscriptions", columns,
                            "type" + "=" + 2,
                            null, null, null, null);
                    try {
                        while (programSubscriptionsCursor.moveToNext()) {
                            String title = programSubscriptionsCursor.getString(0);
                            String feedId = Reader.getFeedId(programSubscriptionsCursor.getString(1));
                            ContentValues subscriptionValues = new ContentValues();
                            subscriptionValues.put("title", title);
                            subscriptionValues.put("_id", feedId);
                            db.insert(SUBSCRIPTIONS_TABLE, null, subscriptionValues);
                            ContentValues readerChangeValues = new ContentValues();
                            readerChangeValues.put("feedid", feedId);
                            readerChangeValues.put(
                                    "type", ReaderChangeColumns.Type.SUBSCRIBE.toString());
                            db.insert(READER_CHANGES_TABLE, null, readerChangeValues);
                        }
                    } finally {
                        programSubscriptionsCursor.close();
                    }
                    // Asks the reader service to push the queued SUBSCRIBE rows; the broadcast is
                    // sent even when no rows were copied.
                    context.sendBroadcast(new Intent(
                            "com.google.android.apps.listen.ReaderService.ACTION_PUSH_READER_CHANGES"));
                }

                if (oldVersion < 15) {
                    // add new columns to subscription table
                    db.execSQL("ALTER TABLE subscriptions " +
                               "ADD COLUMN keep_count INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE subscriptions " +
                               "ADD COLUMN keep_oldest INTEGER DEFAULT 0");
                    // Create new stream table
                    createStreamTable15(db);
                }
                // Adds columns that createStreamTable and createItemTable already include, which
                // is why a fresh database never needs this step.
                if (oldVersion < 16) {
                    // add new column to stream table
                    db.execSQL("ALTER TABLE streams" +
                               " ADD COLUMN ot INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE items ADD COLUMN auto_queued INTEGER DEFAULT 0");
                }
                if (oldVersion < 17) {
                    db.execSQL("ALTER TABLE streams ADD COLUMN continuation TEXT");
                    // Add all subscription ids to stream table
                    db.execSQL("INSERT INTO streams (label) SELECT _id FROM subscriptions");
                }
                if (oldVersion < 18) {
                    // item table updated to store download info
                    db.execSQL("ALTER TABLE items ADD COLUMN statusCode INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE items ADD COLUMN errorMessage TEXT");
                    db.execSQL("ALTER TABLE items ADD COLUMN expectedBytes INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE items ADD COLUMN receivedBytes INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE items ADD COLUMN etag TEXT");
                    db.execSQL("ALTER TABLE items ADD COLUMN requestTime INTEGER DEFAULT 0");
                    // copy download records from download database to item table
                    DownloadDatabaseHelper dbhelper = new DownloadDatabaseHelper(context);
                    dbhelper.moveCacheRecords(db);
                    // set NULL value to default value
                    ContentValues cv = new ContentValues();
                    cv.put("statusCode", "UNKNOWN");
                    cv.put("expectedBytes", 0L);
                    cv.put("receivedBytes", 0L);
                    cv.put("requestTime", 0L);
                    db.update(ITEM_TABLE, cv, "statusCode" + " IS NULL", null);
                }
            }  // oldVersion >= 12
        } // onUpgrade
    }

    /**
     * Static so the static insertAndValidateItem can reach it; onCreate sets it, and each new
     * provider instance replaces it.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Paths are relative to AUTHORITY, and # matches only a numeric segment, so
     * subscriptions/items and subscriptions/items_group resolve to their own codes rather than
     * SUBSCRIPTIONS_ID.
     */
    public static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URL_MATCHER.addURI(AUTHORITY, "item", ITEM);
        URL_MATCHER.addURI(AUTHORITY, "item/#", ITEM_ID);
        URL_MATCHER.addURI(AUTHORITY, "subscriptions", SUBSCRIPTIONS);
        URL_MATCHER.addURI(AUTHORITY, "subscriptions/#", SUBSCRIPTIONS_ID);
        URL_MATCHER.addURI(AUTHORITY, "subscriptions/items", SUBSCRIPTIONS_ITEMS);
        URL_MATCHER.addURI(AUTHORITY, "subscriptions/items_group",
                           SUBSCRIPTIONS_ITEMS_UNLISTENED_COUNT);
        URL_MATCHER.addURI(AUTHORITY, "readerchanges", READER_CHANGES);
        URL_MATCHER.addURI(AUTHORITY, "stream", STREAM);
        URL_MATCHER.addURI(AUTHORITY, "stream/#", STREAM_ID);
    }

    public ListenProvider() {
        onCreate();
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Perform a query given a URL.
     *
     * @param url The URL specifying the item list to get
     * @param projection The columns to return in the query.  Names are
     *     case insensitive.
     * @param selection The selection clause for the query.
     * @param selectionArgs Values for "?" substitutions in the selection.
     * @param sortOrder How to order the rows of the result.
     * @return A Cursor over the results of the query.
     * @see android.content.ContentProvider#query(android.net.Uri,
     *     java.lang.String[], java.lang.String, java.lang.String[],
     *     java.lang.String)
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;

        // Each ID case adds a condition that _id equals the second path segment, so item/5 limits
        // the query to row 5 in addition to any selection the caller passes.
        switch (URL_MATCHER.match(url)) {
        case ITEM_ID:
            qb.setTables(ITEM_TABLE);
            qb.appendWhere("_id" + "=" + url.getPathSegments().get(1));
            break;
        case ITEM:
            qb.setTables(ITEM_TABLE);
            break;
        case SUBSCRIPTIONS_ID:
            qb.setTables(SUBSCRIPTIONS_TABLE);
            qb.appendWhere("_id" + "=" + url.getPathSegments().get(1));
            break;
        case SUBSCRIPTIONS:
            qb.setTables(SUBSCRIPTIONS_TABLE);
            break;
        case SUBSCRIPTIONS_ITEMS:
            qb.setTables(SUBSCRIPTIONS_JOIN_ITEMS_TABLE);
            // Registers the joined cursor for notifications on the item URI rather than the join
            // URI, so changes notified there, which subscription inserts, updates and deletes also
            // send, refresh it.
            url = ItemColumns.CONTENT_URI;
            break;
        case SUBSCRIPTIONS_ITEMS_UNLISTENED_COUNT:
            // Left join the subscriptions table over a grouped subquery counting
            // unlistened items per channel.
            groupBy = SUBSCRIPTIONS_TABLE + "." + "_id";
            qb.setTables(SUBSCRIPTIONS_JOIN_UNLISTENED_COUNT_TABLE);
            url = ItemColumns.CONTENT_URI;
            break;
        case READER_CHANGES:
            qb.setTables(READER_CHANGES_TABLE);
            break;
        case STREAM_ID:
            qb.setTables(STREAM_TABLE);
            qb.appendWhere("_id" + "=" + url.getPathSegments().get(1));
            break;
        case STREAM:
            qb.setTables(STREAM_TABLE);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL for query:" + url);
        }

        // Get the database and run the query
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // groupBy is non-null only for the unlistened-count case, and no having clause is used.
        c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        // Without this, the cursor would not be told to requery when notifyChange is sent for this
        // URI or its descendants.
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }

    /**
     * Required for a content provider.
     *
     * @param url The URL to get a type of.
     * @return The type to make a request to the URL.
     */
    @Override
    public String getType(Uri url) {
        // Only item URIs have a MIME type; every other URI, including valid subscription and
        // stream ones, throws.
        switch (URL_MATCHER.match(url)) {
        case ITEM:
            return "vnd.android.cursor.dir/vnd.google.item";
        case ITEM_ID:
            return "vnd.android.cursor.item/vnd.google.item";
        default:
            throw new IllegalArgumentException("Unknown URL for type:" + url);
        }
    }

    /**
     * Inserts one item and returns its URI, or the URI of the existing row with the same
     * fingerprint when the insert is rejected. Throws IllegalArgumentException without a title key
     * or a non-null fingerprint, and SQLException when the insert fails and no row has that
     * fingerprint.
     */
    public static Uri insertAndValidateItem(Context context, ContentValues values)
            throws SQLException {
        if (!values.containsKey("title")) {
            throw new IllegalArgumentException("missing title for item");
        }

        final String fingerprint = values.getAsString("fingerprint");
        if (fingerprint == null) {
            throw new IllegalArgumentException("missing fingerprint for item");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Uri uri;
        long rowID;
        // audioLink is named as the column to set to NULL if values is empty, so that such a row
        // could still be written. A negative row id means the insert was rejected, for example by
        // a UNIQUE fingerprint, listenid or readerid, or by a missing source.
        rowID = db.insert(ITEM_TABLE, "audioLink", values);
        if (rowID >= 0) {
            uri = ContentUris.withAppendedId(ItemColumns.CONTENT_URI, rowID);
            // Only a newly inserted row sends a change notification; resolving an existing row
            // notifies nothing.
            context.getContentResolver().notifyChange(uri, null);
        } else {
            // the item already exists; resolve its row by fingerprint
            Episode e = ItemUtil.queryEpisode(context, fingerprint);
            // The lookup is by fingerprint alone, so a rejection caused by a duplicate listenid or
            // readerid with a new fingerprint finds nothing and reaches the SQLException branch.
            if (e != null) {
                uri = ContentUris.withAppendedId(ItemColumns.CONTENT_URI, e.id());
            } else {
                throw new SQLException("Failed to resolve row in items table:" + fingerprint);
            }
        }

        return uri;
    }

    /**
     * Null values are rejected before dispatch; only the four collection URIs accept inserts, and
     * ID URIs throw.
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        Uri uri;

        int urlMatch = URL_MATCHER.match(url);

        if (initialValues == null) {
            throw new IllegalArgumentException("initial values are null");
        }

        if (urlMatch == SUBSCRIPTIONS) {
            uri = insertSubscription(url, initialValues);
        } else if (urlMatch == ITEM) {
            uri = insertAndValidateItem(getContext(), initialValues);
        } else if (urlMatch == READER_CHANGES) {
            uri = insertReaderChange(url, initialValues);
        } else if (urlMatch == STREAM) {
            uri = insertStream(url, initialValues);
        } else {
            throw new IllegalArgumentException("Unknown URL for insert:" + url);
        }

        return uri;
    }

    /**
     * Throws when the insert is rejected, for example by a duplicate text _id. The returned URI
     * carries the SQLite row id rather than the feed id. The item URI is notified as well because
     * the joined subscription-item views depend on this table.
     */
    private Uri insertSubscription(Uri url, ContentValues values) {
        Log.d(TAG, "ListenProvider.insertSubscription");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(SUBSCRIPTIONS_TABLE, "_id", values);

        if (rowId < 0) {
            throw new SQLiteException("Failed to insert row into " + url);
        }

        Uri uri = ContentUris.appendId(SubscriptionsColumns.CONTENT_URI.buildUpon(), rowId).build();
        // The third argument asks for a network sync of the change as well as notifying local
        // observers.
        getContext().getContentResolver().notifyChange(url, null, true);

        getContext().getContentResolver().notifyChange(ItemColumns.CONTENT_URI, null);
        return uri;
    }

    /**
     * Adds one queued change and returns its URI built from the new row id; throws when the insert
     * is rejected, for example by a missing feedid or type.
     */
    private Uri insertReaderChange( Uri url, ContentValues values) {
        Log.d(TAG, "ListenProvider.insertReaderChange");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(READER_CHANGES_TABLE, "_id", values);
        if (rowId < 0) {
            throw new SQLiteException("Failed to insert row into " + url);
        }
        Uri uri = ContentUris.appendId(ReaderChangeColumns.CONTENT_URI.buildUpon(), rowId).build();
        getContext().getContentResolver().notifyChange(url, null, true);

        return uri;
    }

    /**
     * Adds one stream row and returns its URI; throws when the insert is rejected, for example by
     * a label that already exists, since label is UNIQUE.
     */
    private Uri insertStream(Uri url, ContentValues values) {
        Log.d(TAG, "ListenProvider.insertStream");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(STREAM_TABLE, "_id", values);
        if (rowId < 0) {
            throw new SQLiteException("Failed to insert row into " + url);
        }
        Uri uri = ContentUris.appendId(StreamColumns.CONTENT_URI.buildUpon(), rowId).build();
        getContext().getContentResolver().notifyChange(url, null, true);

        return uri;
    }

    /**
     * Required function.
     *
     * @return Number of rows affected.
     * @see android.content.ContentProvider#delete(android.net.Uri,
     *     java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // Deletes by URI, then notifies that URI, and returns the number of rows removed; a null
        // where clause removes every row in the table. Stream and subscription ID URIs are not
        // handled here and throw.
        int count;
        switch (URL_MATCHER.match(url)) {
        case ITEM:
            count = dbHelper.getWritableDatabase().delete(ITEM_TABLE, where, whereArgs);
            break;
        case ITEM_ID:
            // The row id and the caller's clause must both match, and the clause is parenthesised
            // so an OR inside it stays under the id check; item/7 with where listened=1 becomes
            // _id=7 AND (listened=1).
            String segment = url.getPathSegments().get(1);
            long rowId = Long.parseLong(segment);
            count = dbHelper.getWritableDatabase().delete(ITEM_TABLE, "_id" + "="
                    + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case SUBSCRIPTIONS:
            count = dbHelper.getWritableDatabase().delete(
                SUBSCRIPTIONS_TABLE, where, whereArgs);
            // Item views joined with subscriptions change when a subscription goes, so their URI
            // is notified too.
            getContext().getContentResolver().notifyChange(ItemColumns.CONTENT_URI, null);
            break;
        case READER_CHANGES:
            count = dbHelper.getWritableDatabase().delete(
                READER_CHANGES_TABLE, where, whereArgs);
            break;
        case STREAM:
            count = dbHelper.getWritableDatabase().delete(
                STREAM_TABLE, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL for delete" + url);
        }
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    /**
     * @param where A filter to apply to rows before updating, formatted as an
     *     SQL WHERE clause (excluding the WHERE itself). Passing null will
     *     update all rows.
     * @param whereArgs You may include ?s in the where clause, which will be
     *     replaced by the values from whereArgs. The values will be bound as
     *     Strings.
     * @return The number of rows updated.
     * @see android.content.ContentProvider#update(android.net.Uri,
     *     android.content.ContentValues, java.lang.String,
     *     java.lang.String[])
     */
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        // Same URI dispatch as delete, applying values to the matched rows and returning how many
        // were changed; subscription updates also notify the item URI for the joined views.
        int count = 0;
        switch (URL_MATCHER.match(url)) {
        case ITEM:
            count = dbHelper.getWritableDatabase().update(ITEM_TABLE, values, where, whereArgs);
            break;
        case ITEM_ID:
            String segment = url.getPathSegments().get(1);
            // Combines the id with the caller's clause the same way delete does, so item/7 with
            // where listened=0 updates row 7 only if it is unlistened.
            count = dbHelper.getWritableDatabase().update(ITEM_TABLE, values, "_id" + "="
                    + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case SUBSCRIPTIONS:
            count = dbHelper.getWritableDatabase().update(
                SUBSCRIPTIONS_TABLE, values, where, whereArgs);
            getContext().getContentResolver().notifyChange(ItemColumns.CONTENT_URI, null);
            break;
        case READER_CHANGES:
            count = dbHelper.getWritableDatabase().update(
                READER_CHANGES_TABLE, values, where, whereArgs);
            break;
        case STREAM:
            count = dbHelper.getWritableDatabase().update(
                STREAM_TABLE, values, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL for update" + url);
        }
        // Sent even when no row changed, so observers may requery without anything having changed.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
}
