package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 20: a feed's thumbnail, fetched from the thumbnail service, scaled and kept in images.db. */
@RunWith(RobolectricTestRunner.class)
public class CachedImageViewTest {
    private static final String THUMBNAILS = "/sdcard/com.google.android.apps.listen/images.db";

    @Before
    public void setUp() {
        Host.setUp();
        Host.accepted();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void feedThumbnailIsFetchedScaledStoredAndShownFromStore() {
        // images.db lives on the SD card and outlasts runs: a feed URL no earlier run has shown.
        String feedUrl = Host.SERVER.feedUrl("stars.xml") + "?run=" + System.nanoTime();
        int requests = Host.SERVER.requests("thumbnails/");
        CachedImageView thumbnail = feedScreenThumbnail(feedUrl);
        Host.waitFor(() -> size(thumbnail.getDrawable()) == 75);
        assertEquals(requests + 1, Host.SERVER.requests("thumbnails/"));
        // The server's image is 150 x 150.
        assertEquals(75, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
        // Stored by the download's thread, after it handed the image to the view.
        Host.waitFor(() -> {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(THUMBNAILS, null,
                    SQLiteDatabase.OPEN_READONLY);
                    Cursor stored = db.rawQuery("SELECT bitmap FROM images WHERE id = ?",
                            new String[] {System.getProperty("listen.thumbnail.url") + feedUrl})) {
                return stored.moveToFirst();
            }
        });

        CachedImageView again = feedScreenThumbnail(feedUrl);
        Host.waitFor(() -> size(again.getDrawable()) == 75);
        assertEquals(requests + 1, Host.SERVER.requests("thumbnails/"));
    }

    @Test
    public void failedFetchShowsErrorImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CachedImageView thumbnail = (CachedImageView) activity.getLayoutInflater()
                .inflate(R.layout.program_list_header, null).findViewById(R.id.program_thumbnail);
        assertEquals(R.drawable.missing, createdFrom(thumbnail.getDrawable()));
        // A feed the thumbnail service cannot read.
        thumbnail.setImageFromFeedId("feed/" + Host.SERVER.feedUrl("none.xml"));
        Host.waitFor(() -> createdFrom(thumbnail.getDrawable()) == R.drawable.error);

        // Ids that are no feed (labels) show the default image.
        thumbnail.setImageFromFeedId("user/-/label/Listen");
        assertEquals(R.drawable.default_thumbnail, createdFrom(thumbnail.getDrawable()));
    }

    @Test
    public void aThumbnailLeftBeforeItArrivesReachesTheNextView() throws Exception {
        String feedUrl = Host.SERVER.feedUrl("garden.xml") + "?run=" + System.nanoTime();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CachedImageView first = (CachedImageView) activity.getLayoutInflater()
                .inflate(R.layout.program_list_header, null).findViewById(R.id.program_thumbnail);
        int requests = Host.SERVER.requests("thumbnails/");
        first.setImageFromFeedId("feed/" + feedUrl);
        // The view moves on to a label before its download has ended.
        first.setImageFromFeedId("user/-/label/Listen");
        Host.waitFor(() -> Host.SERVER.requests("thumbnails/") > requests);
        Thread.sleep(1000);
        CachedImageView next = feedScreenThumbnail(feedUrl);
        Host.waitFor(() -> size(next.getDrawable()) == 75);
    }

    /** Opens the feed's screen as the app does; returns its header's thumbnail. */
    private static CachedImageView feedScreenThumbnail(String feedUrl) {
        Intent intent = new Intent().putExtra("FeedId", "feed/" + feedUrl);
        FeedListActivity screen =
                Robolectric.buildActivity(FeedListActivity.class, intent).setup().get();
        return screen.findViewById(R.id.program_thumbnail);
    }

    private static int size(Drawable drawable) {
        return drawable instanceof BitmapDrawable
                ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private static int createdFrom(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
