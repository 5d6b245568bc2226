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
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.ReplacementServer;

/**
 * The host's part that a phone does for the app, shared by the start and the tests: storage
 * mounted, a connected Wi-Fi network, a Google account with an auth token, media info for the
 * player, ListenService bound, and the replacement server that the listen.*.url properties name.
 */
public final class Host {
    static final String ACCOUNT = "listener@gmail.com";
    static final ReplacementServer SERVER = ReplacementServer.start();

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
    static ListenService setUp() {
        Application app = RuntimeEnvironment.getApplication();
        deleteAll(new File(CacheDownloadService.DOWNLOAD_DIRECTORY));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(true);

        Account account = new Account(ACCOUNT, "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, CompatAccountManager.AUTH_SERVICE_READER, ACCOUNT);

        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        service = Robolectric.buildService(ListenService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ListenService.class), service.get().onBind(null));
        return service.get();
    }

    /** Stops the service that setUp started. */
    static void tearDown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** A connected Wi-Fi network, or none. */
    static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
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
        ed.putInt("accept_version", 118).commit();
        ListenPreferences.putAccountSharedPreference(app, ACCOUNT);
    }

    /** What a phone's WebView does once its page has loaded: it tells the page's client. */
    static void pageFinished(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
    }

    /** Runs the main looper until done holds; fails after 10 seconds. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
