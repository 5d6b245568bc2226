/*
 * Tests the popular-searches screen against the host's server. Rows appear only once the API
 * answers, and a row opens a search for its category. A failed load shows a connection dialog, and
 * the next resume tries again. tearDown makes the server reachable again, since the no-network
 * test turns it off, before Host.tearDown.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8: the popular searches, from the server's API, each one a search to run. */
@RunWith(RobolectricTestRunner.class)
public class PopularListActivityTest {
    @Before
    public void setUp() {
        Host.setUp();
        Host.accepted();
    }

    @After
    public void tearDown() {
        Host.SERVER.setReachable(true);
        Host.tearDown();
    }

    @Test
    public void listsPopularSearchesAndTapRunsOne() {
        // Only create runs, so the screen is seen before any answer could arrive.
        ActivityController<PopularListActivity> controller =
                Robolectric.buildActivity(PopularListActivity.class).create();
        PopularListActivity popular = controller.get();
        ListView list = popular.getListView();
        // Until the answer arrives, the loading view stands in for the list.
        assertEquals(View.VISIBLE, popular.findViewById(R.id.loading_view).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Paused and resumed while the request runs: asked once, listed once.
        int asked = Host.SERVER.requests("api/popular");
        controller.start().resume().pause().resume().visible();
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(asked + 1, Host.SERVER.requests("api/popular"));
        assertEquals(View.GONE, popular.findViewById(R.id.loading_view).getVisibility());
        // One entry per category of the server's feeds.
        assertEquals(Arrays.asList("Education", "History", "Leisure", "Science"), rows(list));

        // Position 1 is History in the listed order.
        shadowOf(list).performItemClick(1);
        Intent search = shadowOf(popular).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
        // The started intent is handed to a new SearchListActivity, as the system would launch it.
        SearchListActivity results =
                Robolectric.buildActivity(SearchListActivity.class, search).setup().get();
        assertEquals("Search: History", results.getTitle().toString());
        ListView found = results.findViewById(R.id.search_result_list);
        Host.waitFor(() -> found.getVisibility() == View.VISIBLE);
        // History is the category of Old Roads only: its first page of episodes.
        assertEquals(10, found.getAdapter().getCount() - 1);
        for (int i = 0; i < 10; i++) {
            // With no view to reuse, getView builds each row afresh.
            View row = found.getAdapter().getView(i, null, found);
            assertEquals("Old Roads", text(row, R.id.search_subscription_display));
        }
    }

    @Test
    public void noNetworkShowsConnectionDialogAndNextResumeAsksAgain() {
        // Without a network, the phone can't reach the server either.
        Host.setNetwork(false);
        // Both are turned off so the request fails however the screen checks connectivity.
        Host.SERVER.setReachable(false);
        ActivityController<PopularListActivity> controller =
                Robolectric.buildActivity(PopularListActivity.class).setup();
        PopularListActivity popular = controller.get();
        // The dialog is shown only after the failed attempt, so it is waited for.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
        // The failed load listed nothing.
        assertEquals(0, popular.getListView().getCount());

        Host.setNetwork(true);
        Host.SERVER.setReachable(true);
        // The pause and resume bring a new attempt, and 4 rows are the four categories.
        controller.pause().resume();
        Host.waitFor(() -> popular.getListView().getCount() == 4);
        // With nothing to show, the dialog's OK closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(popular::isFinishing);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's toString, which for this list is the category name.
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
