/*
 * Prepares the emulated phone for every test: storage, network, accounts with auth tokens, media
 * durations and the bound ListenService, all around one replacement server started once per test
 * JVM. The static block points the app's reader, API and thumbnail URLs at that server before any
 * test uses Host. Because the server keeps its data between tests, ownAccount gives a test a fresh
 * reader user. setUp and tearDown pair up around each test. waitFor drives the main looper while
 * background work and server calls finish, and reader acts on the server directly.
 */
package com.google.android.apps.listen;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.ReplacementServer;

/**
 * The host's part that a phone does for the app, shared by the start and the tests: storage
 * mounted, a connected Wi-Fi network, a Google account with an auth token, media info for the
 * player, ListenService bound, and the replacement server that the listen.*.url properties name.
 */
public final class Host {
    public static final String ACCOUNT = "listener@gmail.com";
    /**
     * Started in the static initialiser, so one server serves every test in the JVM and keeps its
     * state across them.
     */
    public static final ReplacementServer SERVER = ReplacementServer.start();

    static {
        System.setProperty("listen.reader.url", SERVER.url() + "reader/");
        System.setProperty("listen.api.url", SERVER.url() + "api/");
        System.setProperty("listen.thumbnail.url", SERVER.url() + "thumbnails/img?url=");
    }

    private static ServiceController<ListenService> service;

    private Host() {}

    /**
     * Does the host's part for a new start, on an empty download folder. Returns the bound service.
     */
    public static ListenService setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears downloads left by a previous test, so download checks start empty.
        deleteAll(new File(CacheDownloadService.DOWNLOAD_DIRECTORY));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(true);

        Account account = new Account(ACCOUNT, "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        // The token is the account name itself, which is how reader() below authorises calls for a
        // user.
        accounts.setAuthToken(account, CompatAccountManager.AUTH_SERVICE_READER, ACCOUNT);

        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        service = Robolectric.buildService(ListenService.class).create();
        // The app's bindService calls for ListenService receive this created service's binder, so
        // the app and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ListenService.class), service.get().onBind(null));
        return service.get();
    }

    /** Stops the service that setUp started. */
    public static void tearDown() {
        // The null check makes a second call, or a call without setUp, do nothing.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** A connected Wi-Fi network, or none. */
    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // When not connected, both the active network and the Wi-Fi entry are null, so the app
        // sees no network.
        NetworkInfo wifi = connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** The terms accepted and the account chosen, as after a first start. */
    static void accepted() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor ed = app.getSharedPreferences("Listen", 0).edit();
        // commit writes synchronously, so the app can read the value at once.
        ed.putInt("accept_version", 118).commit();
        ListenPreferences.putAccountSharedPreference(app, ACCOUNT);
    }

    /**
     * What a phone's WebView does once its page has loaded: a newly loaded page (not one gone back
     * to) enters the back list, and the page's client is told.
     */
    static void pageFinished(WebView view) {
        WebHistoryItem current = view.copyBackForwardList().getCurrentItem();
        // When the current item already has the view's URL, as after going back, nothing is
        // pushed, so the back list gains no duplicates.
        if (current == null || !current.getUrl().equals(view.getUrl())) {
            shadowOf(view).pushEntryToHistory(view.getUrl());
        }
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
    }

    /** Runs the main looper until done holds; fails after 30 seconds. */
    public static void waitFor(BooleanSupplier done) {
        // Timing uses the wall clock because background threads and the server run in real time
        // while the main looper is idled between checks.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs queued main-thread tasks, then sleeps 20 ms so other threads can progress. For
            // example, a condition met on the third check costs two idles and about 40 ms.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs main-thread work posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Numbers the accounts made in this JVM, so each name is new on the shared server.
     */
    private static int ownAccounts;

    /**
     * Signs in with a new account of its own, as the account choice does, so that reader data
     * other tests leave on the server does not reach it; waits for the sync the choice starts.
     * Returns the account's name, which is also its key on the server. See restoreAccount().
     */
    public static String ownAccount(String prefix) {
        Context app = RuntimeEnvironment.getApplication();
        // The first call with prefix "feed" yields feed1 before the domain; the counter never
        // resets.
        String name = prefix + (++ownAccounts) + "@gmail.com";
        Account account = new Account(name, "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, CompatAccountManager.AUTH_SERVICE_READER, name);
        // Read before the preference is stored, so only a sync started by this choice can satisfy
        // the wait. Counting afterwards could miss a sync that had already finished and time out.
        int synced = SERVER.requests("reader/api/0/unread-count");
        ListenPreferences.putAccountSharedPreference(app, name);
        waitFor(() -> SERVER.requests("reader/api/0/unread-count") > synced);
        return name;
    }

    /** Signs the host's account in again (the app keeps the account chosen last in memory). */
    public static void restoreAccount() {
        Context app = RuntimeEnvironment.getApplication();
        // Puts the app's in-memory account back to the host account for later tests.
        CompatAccountManager.get(app).setAccount(app, ACCOUNT, false);
    }

    /**
     * Calls the reader API as another client of the user would: a GET without parameters, else a
     * POST of the parameters (name, value, ...) with the user's token. Returns the body.
     */
    public static String reader(String user, String call, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Only the first pair is prefixed with T= and a token, fetched by a nested GET of the
            // token call. For example, ("ac", "subscribe") gives T= and the token, then
            // &ac=subscribe. Params must come in name and value pairs, since an odd count throws
            // at params[i + 1].
            form.append(i == 0 ? "T=" + reader(user, "token") : "").append('&').append(params[i])
                    .append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                SERVER.url() + "reader/api/0/" + call).openConnection();
        // The auth token is the user's name, matching the tokens set in setUp and ownAccount.
        connection.setRequestProperty("Authorization", "GoogleLogin auth=" + user);
        if (params.length > 0) {
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a directory must be empty before it can be deleted, and a
        // failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
