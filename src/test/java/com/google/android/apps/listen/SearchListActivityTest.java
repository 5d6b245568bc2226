/*
 * Runs SearchListActivity against the host's server through the ACTION_SEARCH intents that typed
 * builds. Results are read back as laid-out row views, which tells episode rows apart from the
 * footer. Other tests cover the no-match view, ItemUtil storing nothing for an item without its
 * feed title, subscribing from the context menu under a separate account, and recent queries read
 * straight from SearchSuggestionProvider and then cleared from the settings screen.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 9: search results from the server's API, their pages, rows and context menu, and the
 * typed queries kept as recent suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchListActivityTest {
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
    public void typedQueryListsPagesAndTapOpensEpisode() {
        ActivityController<SearchListActivity> controller =
                Robolectric.buildActivity(SearchListActivity.class, typed("old roads")).create();
        SearchListActivity search = controller.get();
        assertEquals("Search: old roads", search.getTitle().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.loading_view).getVisibility());

        controller.start().resume().visible();
        View more = search.findViewById(R.id.search_more_results);
        // Results arrive asynchronously; a first page holds 10.
        Host.waitFor(() -> rows(search).size() == 10);
        assertEquals(View.GONE, search.findViewById(R.id.loading_view).getVisibility());
        // isShown, unlike a visibility check, also needs every parent to be visible.
        assertTrue(more.isShown());
        List<String> first = rows(search);

        // The server holds 12 episodes of Old Roads: the next page brings the last 2, and no
        // further page is offered.
        more.performClick();
        Host.waitFor(() -> rows(search).size() == 12);
        // The second page is appended: the first 10 titles keep their places.
        assertEquals(first, rows(search).subList(0, 10));
        assertFalse(more.isShown());
        for (View row : rowViews(search)) {
            assertEquals("Old Roads", text(row, R.id.search_subscription_display));
        }

        ListView list = search.findViewById(R.id.search_result_list);
        // Position 2 with id 2; the child view exists because rows laid the list out just before.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The started PlayActivity gets the row's episode as a parcelable, with the same title as
        // the row.
        assertEquals(first.get(2), ((Episode) play.getParcelableExtra("episode")).title());
    }

    @Test
    public void queryWithoutMatchShowsNoResultsView() {
        SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class,
                typed("zeppelin")).setup().get();
        View noResults = search.findViewById(R.id.no_results_view);
        Host.waitFor(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.loading_view).getVisibility());
        // The result list is hidden along with the loading view.
        assertFalse(search.findViewById(R.id.search_result_list).isShown());
    }

    @Test
    public void aResultWithoutItsFeedTitleIsNotStored() throws Exception {
        // The item has a title and an enclosure but nothing naming its feed.
        JSONObject item = new JSONObject().put("title", "Orphan")
                .put("enclosure_href", Host.SERVER.feedUrl("jingle.mp3"));
        assertNull(ItemUtil.getOrInsertEpisode(RuntimeEnvironment.getApplication(), item));
        // A count of zero for the title confirms no row was written.
        assertEquals(0, ItemUtil.getCount(RuntimeEnvironment.getApplication(),
                "title = 'Orphan'", null));
    }

    @Test
    public void contextMenuSubscribesToEpisodesFeed() {
        // ownAccount switches the app to a separate account; finally restores it, so later tests
        // see the usual one whether or not this test passes.
        String user = Host.ownAccount("search");
        try {
            SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class,
                    typed("bean seeds")).setup().get();
            Host.waitFor(() -> rows(search).size() == 1);
            contextMenu(search, 0, R.id.subscribe_context_menu);
            // The change goes out with the reader service's next push.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // The server keys a subscription as "feed/" followed by the feed's URL.
            String garden = "feed/" + Host.SERVER.feedUrl("garden.xml");
            Host.waitFor(() -> Host.SERVER.subscriptions(user).containsKey(garden));
            // A feed already subscribed is not offered again.
            assertFalse(menuItems(search, 0).contains(R.id.subscribe_context_menu));
        } finally {
            Host.restoreAccount();
        }
    }

    @Test
    public void typedQueryIsSuggestedUntilSettingsClearHistory() {
        // The platform saves each query on a thread of its own.
        Robolectric.buildActivity(SearchListActivity.class, typed("old roads")).setup();
        // Waits rather than asserts, since the query is saved off the main thread.
        Host.waitFor(() -> suggestions("").size() == 1);
        Robolectric.buildActivity(SearchListActivity.class, typed("comets")).setup();
        Host.waitFor(() -> suggestions("").size() == 2);
        // "roa" matches only "old roads".
        assertEquals(List.of("old roads"), suggestions("roa"));

        PreferenceActivity settings =
                Robolectric.buildActivity(ListenPreferences.class).setup().get();
        clickSetting(settings, "clear_history");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove all recent search queries?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> !ask.isShowing());
        // Newest first: "comets" was typed after "old roads".
        assertEquals(List.of("comets", "old roads"), suggestions(""));

        clickSetting(settings, "clear_history");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // The positive answer empties the suggestions.
        Host.waitFor(() -> suggestions("").isEmpty());
    }

    private static Intent typed(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /** What the search box offers while the user types: the searchable's selection " ? ". */
    private static List<String> suggestions(String typed) {
        // The path the search box queries for suggestions.
        Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> shown = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, " ? ", new String[] {typed}, null)) {
            while (cursor.moveToNext()) {
                shown.add(cursor.getString(
                        cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return shown;
    }

    /** The result rows as laid out on a phone's screen (the footer excluded). */
    private static List<View> rowViews(SearchListActivity search) {
        ListView list = search.findViewById(R.id.search_result_list);
        // An exact 480 by 4000 pixel spec followed by layout makes the list build child views; the
        // tall height gives room for the rows the tests count.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows with a title view count, which leaves out the footer.
            if (list.getChildAt(i).findViewById(R.id.title) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> rows(SearchListActivity search) {
        List<String> titles = new ArrayList<>();
        for (View row : rowViews(search)) {
            titles.add(text(row, R.id.title));
        }
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the row; returns the context menu's item ids. */
    private static List<Integer> menuItems(SearchListActivity search, int row) {
        ListView list = search.findViewById(R.id.search_result_list);
        // Each call opens a fresh context menu, which is shown as an alert dialog whose adapter
        // items are the menu's MenuItems.
        list.showContextMenuForChild(rowViews(search).get(row));
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return ids;
    }

    private static void contextMenu(SearchListActivity search, int row, int itemId) {
        int index = menuItems(search, row).indexOf(itemId);
        // Fails if the menu does not offer the item.
        assertTrue(index >= 0);
        // Clicks the item at its position in that dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Host.waitFor(() -> true);
    }

    /** Taps the setting's row, as a user does. */
    private static void clickSetting(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the preference by identity to find its row in the adapter.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                // A null view is passed; only the position and the row's id are used.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                Host.waitFor(() -> true);
                return;
            }
        }
        // The key names no setting shown on the screen.
        throw new AssertionError("no setting " + key);
    }
}
