/*
 * Walks a first start as the user would. The home screen starts the terms page, and accepting and
 * then leaving the help pages returns an OK result that home receives; home then starts the
 * account choice. Picking an account stores it and starts a reader sync, counted as requests for
 * the subscription list on the replacement server. The dialog's result makes home sync again, and
 * a second home start skips the terms. Robolectric only records started activities, so each one is
 * built from the recorded intent and results are handed back by hand.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the first start, terms then account then the home list and its sync. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    /**
     * The server path whose request count shows that a sync has run.
     */
    private static final String SUBSCRIPTION_LIST = "reader/api/0/subscription/list";

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void acceptChooseAccountSyncAndStartAgain() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent terms = shadowOf(home).getNextStartedActivity();
        ActivityController<HelpActivity> controller =
                Robolectric.buildActivity(HelpActivity.class, terms).setup();
        HelpActivity help = controller.get();
        WebView web = (WebView) help.findViewById(R.id.help_contents);
        // Robolectric's WebView loads nothing, so Host.pageFinished records the page and tells the
        // screen's client after each page change.
        Host.pageFinished(web);
        Button back = (Button) help.findViewById(R.id.back_button);
        Button next = (Button) help.findViewById(R.id.next_button);
        assertEquals("html/1.html", page(help));
        assertEquals(help.getString(R.string.button_cancel), back.getText());
        assertEquals(help.getString(R.string.button_accept), next.getText());

        // Accept moves on to the help pages; leaving them returns the acceptance, also after the
        // screen was paused (a call) and resumed.
        next.performClick();
        Host.pageFinished(web);
        assertEquals("html/2.html", page(help));
        // A pause and resume in between must not lose the acceptance, as the back label and the
        // later OK result show.
        controller.pause().resume();
        back.performClick();
        Host.pageFinished(web);
        assertEquals("html/1.html", page(help));
        assertEquals(help.getString(R.string.button_back), back.getText());
        assertFalse(help.isFinishing());
        // Back on the first page now leaves the help pages, finishing with RESULT_OK rather than
        // cancelling.
        back.performClick();
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        // Hands the help screen's result to home as the platform would.
        shadowOf(home).receiveResult(terms, shadowOf(help).getResultCode(), null);
        assertFalse(home.isFinishing());

        Intent choose = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountDialog.class.getName(), choose.getComponent().getClassName());
        AccountDialog dialog = Robolectric.buildActivity(AccountDialog.class, choose).setup().get();
        ListView accounts = dialog.getListView();
        // The account list is filled later, so the click waits for its adapter.
        Host.waitFor(() -> accounts.getAdapter() != null);
        // Counted before the tap, so the wait below can only be met by the sync that the choice
        // starts.
        int before = Host.SERVER.requests(SUBSCRIPTION_LIST);
        shadowOf(accounts).performItemClick(0);
        Host.waitFor(dialog::isFinishing);
        assertEquals(Host.ACCOUNT, ListenPreferences.getAccountSharedPreference(home));
        // The stored account is announced and the reader service syncs it; then the home list.
        Host.waitFor(() -> Host.SERVER.requests(SUBSCRIPTION_LIST) > before);
        int synced = Host.SERVER.requests(SUBSCRIPTION_LIST);
        shadowOf(home).receiveResult(choose, shadowOf(dialog).getResultCode(), null);
        // The dialog's result makes home sync again, one request past the first sync.
        Host.waitFor(() -> Host.SERVER.requests(SUBSCRIPTION_LIST) > synced);

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No activity is started, so the terms are not shown again; the new home still syncs once
        // more.
        assertNull(shadowOf(again).getNextStartedActivity());
        Host.waitFor(() -> Host.SERVER.requests(SUBSCRIPTION_LIST) > synced + 1);
    }

    @Test
    public void cancelOrBackOnTheTermsFinishes() {
        // Key 0 stands for tapping the cancel button, while the back key is sent as a down and up
        // event pair.
        for (int key : new int[] {0, KeyEvent.KEYCODE_BACK}) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            Intent terms = shadowOf(home).getNextStartedActivity();
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, terms).setup().get();
            Host.pageFinished((WebView) help.findViewById(R.id.help_contents));
            if (key == 0) {
                help.findViewById(R.id.back_button).performClick();
            } else {
                help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            assertTrue(help.isFinishing());
            shadowOf(home).receiveResult(terms, shadowOf(help).getResultCode(), null);
            assertTrue(home.isFinishing());
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        // After both refusals the terms are still unaccepted, so a new home shows them again.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(HelpActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The asset path of the help page shown. */
    static String page(HelpActivity help) {
        // Strips the asset URL prefix so tests compare paths such as html/2.html; HelpActivityTest
        // uses this too.
        return ((WebView) help.findViewById(R.id.help_contents)).getUrl()
                .replace("file:///android_asset/", "");
    }
}
