/*
 * Starts from accepted terms, so home opens straight to its list. It then opens the help pages
 * through home's help menu item and builds that screen from the recorded intent. The test walks
 * the numbered asset pages forward to the last one, goes back by button and by back key, and
 * closes with Done. Host.pageFinished follows each navigation because Robolectric's WebView loads
 * nothing.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 3: the help pages, opened from the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private HelpActivity help;
    private WebView web;
    private Button back;
    private Button next;

    @Before
    public void setUp() {
        Host.setUp();
        // Without accepted terms, home would start the terms page instead.
        Host.accepted();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        Intent intent = shadowOf(home).getNextStartedActivity();
        help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        web = (WebView) help.findViewById(R.id.help_contents);
        back = (Button) help.findViewById(R.id.back_button);
        next = (Button) help.findViewById(R.id.next_button);
        Host.pageFinished(web);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void nextWalksThePagesAndDoneCloses() throws Exception {
        assertEquals("Back", back.getText());
        assertEquals("Next", next.getText());
        for (int page = 2; page <= 7; page++) {
            next.performClick();
            Host.pageFinished(web);
            assertEquals("html/" + page + ".html", FirstStartTest.page(help));
            // Opening the asset proves the page file exists; a missing file throws and fails the
            // test.
            help.getAssets().open(FirstStartTest.page(help)).close();
        }
        assertEquals("Done", next.getText());

        back.performClick();
        Host.pageFinished(web);
        assertEquals("html/6.html", FirstStartTest.page(help));
        assertEquals("Next", next.getText());
        // Only a key-down event is sent here, and it already goes back one page without finishing.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.pageFinished(web);
        assertEquals("html/5.html", FirstStartTest.page(help));
        assertFalse(help.isFinishing());

        // Two taps go from page 5 to page 7, where the button reads Done again; a third tap
        // finishes the screen.
        next.performClick();
        next.performClick();
        Host.pageFinished(web);
        assertEquals("Done", next.getText());
        next.performClick();
        assertTrue(help.isFinishing());
    }
}
