package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Job 6: adding a subscription by its URL. */
@RunWith(RobolectricTestRunner.class)
public class AddSubscriptionActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private String user;
    private Activity screen;

    @Before
    public void setUp() {
        Host.setUp();
        user = Host.ownAccount("add");
        screen = Robolectric.buildActivity(AddSubscriptionActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.restoreAccount();
        Host.tearDown();
    }

    @Test
    public void addsTheFeedAndOpensIt() {
        String url = Host.SERVER.feedUrl("stars.xml");
        ((EditText) screen.findViewById(R.id.add_subscription_url)).setText(url);
        screen.findViewById(R.id.add_button).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.add_subscription_loading_view));

        Host.waitFor(screen::isFinishing);
        String feedId = Reader.getFeedId(url);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(feedId, next.getStringExtra("FeedId"));
        assertEquals(Collections.singleton("Podcasts"), Host.SERVER.subscriptions(user).get(feedId));
        assertTrue(Reader.isSubscribed(app, feedId));
    }

    @Test
    public void failuresShowTheErrorViewAndOkReturnsToTheInput() {
        EditText field = screen.findViewById(R.id.add_subscription_url);
        // An empty URL, sent with the keyboard's Done.
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor(() -> visibility(R.id.add_subscription_error_view) == View.VISIBLE);
        assertEquals(app.getString(R.string.add_subscription_unknown_error), error());
        assertEquals(app.getString(R.string.add_subscription_title_error), screen.getTitle());
        screen.findViewById(R.id.error_ok_button).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.add_subscription_input_view));
        assertEquals(View.INVISIBLE, visibility(R.id.add_subscription_error_view));

        // No network. The local server still answers without one, so a feed it can't read makes
        // the request fail, as any request would on a phone.
        Host.setNetwork(false);
        field.setText(Host.SERVER.feedUrl("none.xml"));
        screen.findViewById(R.id.add_button).performClick();
        Host.waitFor(() -> visibility(R.id.add_subscription_error_view) == View.VISIBLE);
        assertEquals(app.getString(R.string.add_subscription_no_connection), error());
        screen.findViewById(R.id.error_ok_button).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.add_subscription_input_view));
        assertEquals(Host.SERVER.feedUrl("none.xml"), field.getText().toString());

        assertFalse(screen.isFinishing());
        assertTrue(Host.SERVER.subscriptions(user).isEmpty());
        assertEquals(0, Reader.getSubscriptionsCursor(app).getCount());
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String error() {
        return ((TextView) screen.findViewById(R.id.add_subscription_error)).getText().toString();
    }
}
