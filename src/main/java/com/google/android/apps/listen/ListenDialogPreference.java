/*
 * Settings dialog entry whose confirm button runs a clear action chosen by its key. The
 * clear-cache key broadcasts CLEAR_ALL_DOWNLOADS, and the clear-history key erases recent search
 * suggestions; each action is also logged to analytics.
 */
package com.google.android.apps.listen;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;
import android.util.Log;

/**
 * Dialogs for the Settings activity.
 */
class ListenDialogPreference extends DialogPreference {

    private static final String TAG = "Listen";

    public ListenDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Closing with Cancel does nothing. Keys other than the two clear keys are only logged.
        if (positiveResult) {
            Context context = getContext();
            Log.e(TAG, "ListenDialogPreference got " + getKey());
            if (ListenPreferences.CLEAR_CACHE_KEY.equals(getKey())) {
                context.sendBroadcast(new Intent("com.google.android.apps.listen.CLEAR_ALL_DOWNLOADS"));
                Analytics.getInstance().trackEvent("settings",
                        "clear", "downloads", -1);
            } else if (ListenPreferences.CLEAR_HISTORY_KEY.equals(getKey())) {
                // Uses the suggestion provider's own authority and mode, so clearHistory empties
                // the history that provider stores.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                        SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
                suggestions.clearHistory();
                Analytics.getInstance().trackEvent("settings",
                        "clear", "history", -1);
            }
        }
    }
}
