/*
 * Settings screen that loads its entries from XML, keeps list summaries showing the chosen label,
 * and turns changes into PREFERENCE_CHANGED broadcasts plus analytics events. onCreate registers
 * the activity as a shared-preference listener and onDestroy unregisters it, so changes are
 * handled only while the activity exists. Static helpers let other code read and write the account
 * and pick the refresh interval from a standalone dialog. Those helpers broadcast the same action
 * with the same key and value extras as the listener does.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Let the user choose the settings for Listen.
 */
public class ListenPreferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys passed to findPreference and compared in the change listener. They must match the keys
     * in the preferences XML, or the lookups in onCreate return null. CLEAR_CACHE_KEY and
     * CLEAR_HISTORY_KEY are read by ListenDialogPreference.
     */
    protected static final String LOG_USAGE_KEY = "log_usage_preference";
    protected static final String CLEAR_CACHE_KEY = "clear_cache";
    protected static final String CLEAR_HISTORY_KEY = "clear_history";
    protected static final String WIFI_ONLY_DOWNLOAD_KEY = "download_wifi_preference";
    protected static final String CHARGING_ONLY_DOWNLOAD_KEY = "download_charging_preference";
    protected static final String AUTO_DOWNLOAD_KEY = "auto_downloads_preference";

    public static final String ALWAYS_KEEP = "keep";
    public static final String ALWAYS_REMOVE = "remove";
    public static final String ALWAYS_PROMPT = "ask";

    private static final String VERSION_KEY = "software_version";
    public static final String REFRESH_KEY = "refresh_preference";
    public static final String DIALOG_REFRESH_KEY = "dialog_refresh_preference";
    public static final String SKIP_KEY = "skip_preference";
    public static final String STORAGE_KEY = "storage_preference";

    private ListPreference storagePreference;
    private ListPreference refreshPreference;
    private ListPreference skipPreference;
    private CheckBoxPreference wifiDownloadsPreference;
    private CheckBoxPreference chargingDownloadsPreference;
    private CheckBoxPreference autoDownloadsPreference;

    /**
     * The value extra's type depends on the key: an int for storage and refresh, a boolean for the
     * three download switches, and a String for the account.
     */
    public static final String ACTION_PREFERENCE_CHANGED =
            "com.google.android.apps.listen.PREFERENCE_CHANGED";
    public static final String EXTRA_PREFERENCE_KEY = "key";
    public static final String EXTRA_PREFERENCE_VALUE = "value";

    public static final String ACCOUNT_KEY = "account";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.listen_preferences);
        storagePreference = (ListPreference) findPreference(STORAGE_KEY);
        refreshPreference = (ListPreference) findPreference(REFRESH_KEY);
        skipPreference = (ListPreference) findPreference(SKIP_KEY);
        autoDownloadsPreference = (CheckBoxPreference) findPreference(AUTO_DOWNLOAD_KEY);
        chargingDownloadsPreference =
                (CheckBoxPreference) findPreference(CHARGING_ONLY_DOWNLOAD_KEY);
        wifiDownloadsPreference = (CheckBoxPreference) findPreference(WIFI_ONLY_DOWNLOAD_KEY);

        PreferenceScreen ps = getPreferenceScreen();
        // Registered here and removed in onDestroy; the same listener object must be used in both
        // calls.
        ps.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        Preference versionPreference = findPreference(VERSION_KEY);
        // The version summary comes from ListenApp's cached version name.
        versionPreference.setSummary(ListenApp.getApplication().getVersionName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are refreshed on every resume, so stored values changed elsewhere, such as by
        // refreshSettingsDialog, show up here.
        updateSummary(storagePreference);
        updateSummary(refreshPreference);
        updateSummary(skipPreference);
        updateDownloadPreferencesState();

        Analytics.getInstance().trackPageView("/settings");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The charging-only and Wi-Fi-only switches can be edited only while auto downloads is
     * checked.
     */
    private void updateDownloadPreferencesState() {
        boolean checked = autoDownloadsPreference.isChecked();
        chargingDownloadsPreference.setEnabled(checked);
        wifiDownloadsPreference.setEnabled(checked);
    }

    private void updateSummary(ListPreference preference) {
        // getEntry gives the label of the stored value, or null when that value is not among the
        // list values, which leaves the summary blank.
        CharSequence summary = preference.getEntry();
        preference.setSummary(summary);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the usage-logging key sets alwaysTrack, which routes the event to alwaysTrackEvent.
        // value stays -1 for keys with no numeric meaning, such as the skip preference.
        boolean alwaysTrack = false;
        int value = -1;
        if (key.equals(SKIP_KEY)) {
            updateSummary(skipPreference);
        } else if (key.equals(LOG_USAGE_KEY)) {
            alwaysTrack = true;
            // Logging is switched on or off before the event below is tracked.
            Analytics.getInstance().setUsageLogging(sharedPreferences.getBoolean(key, false));

            if (sharedPreferences.getBoolean(key, false)) {
                value = 1;
            } else {
                value = 0;
            }
        } else if (key.equals(STORAGE_KEY)
                || key.equals(REFRESH_KEY)
                || key.equals(CHARGING_ONLY_DOWNLOAD_KEY)
                || key.equals(WIFI_ONLY_DOWNLOAD_KEY)
                || key.equals(AUTO_DOWNLOAD_KEY)) {

            // Every key in this group is rebroadcast. Toggling auto downloads also enables or
            // disables its two dependent switches.
            if (key.equals(AUTO_DOWNLOAD_KEY)) {
                updateDownloadPreferencesState();
            }

            Intent intent = new Intent(ACTION_PREFERENCE_CHANGED);
            intent.putExtra(EXTRA_PREFERENCE_KEY, key);
            if (key.equals(STORAGE_KEY)) {
                // The ListPreference stores a string, which is parsed to an int; stored values
                // must be integer strings. Example: a stored "50" is broadcast and tracked as 50.
                // A missing value defaults to 20.
                String stringValue = sharedPreferences.getString(key, "20");
                value = Integer.valueOf(stringValue);
                intent.putExtra(EXTRA_PREFERENCE_VALUE, value);
                updateSummary(storagePreference);
            } else if (key.equals(REFRESH_KEY)) {
                // A missing refresh value defaults to "0", so 0 is broadcast.
                String stringValue = sharedPreferences.getString(key, "0");
                value = Integer.valueOf(stringValue);
                intent.putExtra(EXTRA_PREFERENCE_VALUE, value);
                updateSummary(refreshPreference);
            } else {
                // The boolean is sent as is, and tracked as 1 or 0.
                Boolean boolValue = sharedPreferences.getBoolean(key, false);
                intent.putExtra(EXTRA_PREFERENCE_VALUE, boolValue);

                if (boolValue) {
                    value = 1;
                } else {
                    value = 0;
                }
            }
            sendBroadcast(intent);
        }

        // Every key reaches analytics, including those that produced no broadcast.
        if (alwaysTrack) {
            Analytics.getInstance().alwaysTrackEvent("settings",
                    "change", key, value);
        } else {
            Analytics.getInstance().trackEvent("settings", "change",
                    key, value);
        }
    }

    public static String getAccountSharedPreference(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null if no account has been saved.
        return preferences.getString(ACCOUNT_KEY, null);
    }

    public static void putAccountSharedPreference(Context context, String account) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(ACCOUNT_KEY, account);
        // commit writes synchronously before the broadcast, so receivers that read the preference
        // see the new account.
        ed.commit();

        Intent intent = new Intent(ACTION_PREFERENCE_CHANGED);
        intent.putExtra(EXTRA_PREFERENCE_KEY, ACCOUNT_KEY);
        intent.putExtra(EXTRA_PREFERENCE_VALUE, account);
        context.sendBroadcast(intent);
    }

    private static String refreshIndexToValue(Activity activity, int i) {
        String[] values = activity.getResources().getStringArray(R.array.values_refresh_preference);
        // Maps a list position to its stored value string. i must be a valid index into the values
        // array.
        return values[i];
    }

    private static int getRefreshPreferenceIndex(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Finds the position of the stored refresh value, which defaults to "0". Example: with
        // values {"0","60"} and "60" stored, the result is 1; a value that is not in the array
        // gives 0.
        String current = preferences.getString(REFRESH_KEY, "0");

        String[] values = activity.getResources().getStringArray(R.array.values_refresh_preference);
        for (int i = 0; i < values.length; i++) {
            if (current.equals(values[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Refresh picker that can be used outside the settings screen and writes the preference
     * itself. The entries and values arrays must line up, so that the position the user chose
     * picks the matching value.
     */
    public static void refreshSettingsDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.dialog_refresh_preference))
                .setSingleChoiceItems(R.array.entries_refresh_preference,
                        getRefreshPreferenceIndex(activity), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String refreshSelected = refreshIndexToValue(activity, which);

                                SharedPreferences preferences =
                                        PreferenceManager.getDefaultSharedPreferences(activity);
                                SharedPreferences.Editor ed = preferences.edit();
                                ed.putString(REFRESH_KEY, refreshSelected);
                                ed.commit();
                                dialog.dismiss();

                                // The chosen string is parsed for the broadcast and for analytics,
                                // so every refresh value must be an integer string.
                                final int value = Integer.valueOf(refreshSelected);
                                final Intent intent = new Intent(
                                        ListenPreferences.ACTION_PREFERENCE_CHANGED);
                                intent.putExtra(EXTRA_PREFERENCE_KEY, REFRESH_KEY);
                                intent.putExtra(EXTRA_PREFERENCE_VALUE, value);
                                activity.sendBroadcast(intent);

                                Analytics.getInstance().trackEvent("settings",
                                        "change", REFRESH_KEY, value);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
