/*
 * Checks that each of four list screens shows a non-cancelable "No SD card" dialog while external
 * storage is not mounted, and hides it when a mount broadcast arrives. This holds both when the
 * screen opens without a card and when the card is shared over USB while the screen is up. storage
 * sets the shadowed state first and broadcasts second, so a screen checking the state when the
 * broadcast arrives sees the new value.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/** Job 18: the no-SD-card dialog on the list screens. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {
    @Before
    public void setUp() {
        Host.setUp();
        Host.accepted();
    }

    @After
    public void tearDown() {
        Host.waitFor(() -> true);
        Host.tearDown();
    }

    /** The card's new state, and the broadcast the system sends for it. */
    private static void storage(String state, String action) {
        ShadowEnvironment.setExternalStorageState(state);
        // Media intents carry a file: URI as data, as the platform's do; a receiver whose filter
        // names the file scheme would not match without it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action, Uri.parse("file:///sdcard")));
        // Lets the screen handle the broadcast before the caller asserts.
        Host.waitFor(() -> true);
    }

    @Test
    public void shownWhileNotMountedAndDismissedOnMount() {
        for (Class<? extends Activity> screen : List.of(PlayListActivity.class,
                SubscriptionListActivity.class, HistoryListActivity.class,
                PopularListActivity.class)) {
            // Opened without a card.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            ActivityController<? extends Activity> shown =
                    Robolectric.buildActivity(screen).setup();
            Host.waitFor(() -> true);
            AlertDialog noCard = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(screen.getName(), noCard.isShowing());
            assertEquals("No SD card", shadowOf(noCard).getTitle().toString());
            // Not cancelable, so Back cannot hide it while the card is missing.
            assertFalse(shadowOf(noCard).isCancelable());
            storage(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
            assertFalse(screen.getName(), noCard.isShowing());

            // Shared over USB while the screen shows, then mounted again.
            storage(Environment.MEDIA_SHARED, Intent.ACTION_MEDIA_SHARED);
            // Sharing shows a new dialog, taken as the latest.
            AlertDialog shared = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(screen.getName(), shared.isShowing());
            storage(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
            assertFalse(screen.getName(), shared.isShowing());
            // Each screen is destroyed before the next pass, so only one screen is up when the
            // next screen's dialog is read.
            shown.pause().stop().destroy();
        }
    }
}
