/*
 * Drives the settings screen through its list rows and dialogs, as a user would, and checks two
 * things. First, each change shows up as the setting's summary. Second, the change reaches the
 * services: through PREFERENCE_CHANGED broadcasts, the scheduled refresh alarm, and the download
 * service's blocking reason. The service binder and the built activity are shared fields that
 * setUp creates before each test. The helpers click, choose and lastChange all go through the
 * shown list and dialogs rather than writing preferences directly.
 */
package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.google.android.apps.listen.reader.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: the settings screen, its summaries, and how its changes reach the services. */
@RunWith(RobolectricTestRunner.class)
public class ListenPreferencesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private IListenService service;
    private PreferenceActivity settings;

    @Before
    public void setUp() {
        // The binder comes from Host.setUp(), so the test talks to the same download service that
        // reacts to the checkboxes.
        service = IListenService.Stub.asInterface(Host.setUp().onBind(null));
        settings = Robolectric.buildActivity(ListenPreferences.class).setup().get();
        // The condition is true at once, so this call only gives Host.waitFor its chance to let
        // work queued by the setup run before the tests read anything.
        Host.waitFor(() -> true);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void changesShowAsSummariesAndReachTheServices() throws Exception {
        assertEquals("Keep 20 episodes", summary("storage_preference"));
        assertEquals("Never", summary("refresh_preference"));
        assertEquals("Ask every time", summary("skip_preference"));
        assertEquals("1.18", summary("software_version"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No refresh alarm is set while the refresh setting is "Never", so the alarm checked after
        // the change below can only come from that change.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        choose("storage_preference", "Keep 5 episodes");
        assertEquals("Keep 5 episodes", summary("storage_preference"));
        // The broadcast carries the chosen count as an int extra, so "Keep 5 episodes" arrives as
        // 5, not as the entry text.
        assertEquals(5, lastChange("storage_preference").getIntExtra("value", 0));
        choose("skip_preference", "Remove it from the queue");
        assertEquals("Remove it from the queue", summary("skip_preference"));

        // ReaderService sets its refresh alarm an hour after the last refresh.
        choose("refresh_preference", "Every hour");
        assertEquals("Every hour", summary("refresh_preference"));
        long refreshed = StreamUtil.getStreamRefreshTimestamp(app,
                Reader.getListenSubscriptionLabel(app));
        // The refresh timestamp is in seconds and the alarm time is in milliseconds, so the hour
        // is added before scaling: a refresh at 1000 s gives (1000 + 3600) * 1000 = 4,600,000 ms.
        assertEquals((refreshed + 3600) * 1000,
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // The download service blocks downloads by the checkboxes; Wi-Fi and charging follow auto.
        assertEquals(0, service.getBlockingStringId(0));
        click("auto_downloads_preference");
        // Unticking automatic downloads both sets a blocking reason and disables the two dependent
        // checkboxes.
        assertEquals(R.string.blocked_unknown, service.getBlockingStringId(0));
        assertFalse(settings.findPreference("download_wifi_preference").isEnabled());
        assertFalse(settings.findPreference("download_charging_preference").isEnabled());
        click("auto_downloads_preference");
        assertEquals(0, service.getBlockingStringId(0));
        click("download_charging_preference");
        // Ticking the charging requirement makes charging the reported reason, as the test device
        // is not taken to be charging.
        assertEquals(R.string.blocked_charging, service.getBlockingStringId(0));
        click("download_wifi_preference");
        // The Wi-Fi checkbox started ticked, so one click broadcasts false; the default of true
        // makes a missing extra fail the check.
        assertFalse(lastChange("download_wifi_preference").getBooleanExtra("value", true));
    }

    @Test
    public void clearDownloadsActsOnlyAfterOk() {
        String clear = CacheDownloadService.ACTION_CLEAR_ALL_DOWNLOADS;
        click("clear_cache");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete all downloaded episodes?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> !ask.isShowing());
        // Cancelling must send no clear-all broadcast at all.
        assertEquals(0, PlayListActivityTest.broadcasts(clear));

        click("clear_cache");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear", again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !again.isShowing());
        // The count covers every broadcast of the test, so exactly one means only the OK press
        // sent it.
        assertEquals(1, PlayListActivityTest.broadcasts(clear));
    }

    private String summary(String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    /** Taps the setting's row in the list, as a user does. */
    private void click(String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the Preference object. A key not shown in the list
            // clicks nothing and fails no check here.
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        Host.waitFor(() -> true);
    }

    /** Taps a list setting and picks the entry in its dialog. */
    private void choose(String key, String entry) {
        click(key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = dialog.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their shown text. If nothing matches, no item is clicked, and
            // the wait below depends on the dialog closing.
            if (entries.getItemAtPosition(i).toString().equals(entry)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        // The choice is only applied once the dialog closes, so the caller's summary check must
        // come after this wait.
        Host.waitFor(() -> !dialog.isShowing());
    }

    /** The last PREFERENCE_CHANGED broadcast for the key. */
    private Intent lastChange(String key) {
        Intent last = null;
        // Broadcasts are kept in send order, so the last match is the newest change. With no match
        // the result is null, and the caller's extra lookup then throws.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ListenPreferences.ACTION_PREFERENCE_CHANGED.equals(intent.getAction())
                    && key.equals(intent.getStringExtra("key"))) {
                last = intent;
            }
        }
        return last;
    }
}
