/*
 * Runs the app's playback, download and reader-sync components inside one service and exposes a
 * binder that forwards playback status, seeking and download queries to them. onCreate builds them
 * in dependency order: the download service, a local HTTP server streaming through it, the player
 * given that server's address, then the reader service. onDestroy shuts them down in reverse
 * order.
 */
package com.google.android.apps.listen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.apps.listen.reader.ReaderService;

import java.io.IOException;

/**
 * The Listen service.
 */
public class ListenService extends Service {

    private MediaQueuePlayer playerService;

    private CacheDownloadService downloadService;

    private ReaderService readerService;

    private HttpServer httpServer = null;

    private HttpStreamingRequestHandler requestHandler;

    /**
     * Stub implementation of the Listen service's interface.
     */
    private IBinder binder = new IListenService.Stub() {
        @Override
        public Episode getCurrentEpisode() {
            return playerService.getCurrentEpisode();
        }

        @Override
        public boolean isBuffering() {
            return playerService.isBuffering();
        }

        @Override
        public boolean isPaused() {
            return playerService.isPaused();
        }

        @Override
        public boolean isPlaying() {
            return playerService.isPlaying();
        }

        @Override
        public void seek(float position) {
            playerService.seek(position);
        }

        @Override
        public void seekBy(int millis) {
            playerService.seekBy(millis);
        }

        @Override
        public CacheRecord getDownloadInfo(String fingerprint) {
            return downloadService.getDownloadInfo(fingerprint);
        }

        @Override
        public int getBlockingStringId(int minNetworkClass) {
            return downloadService.getBlockingStringId(minNetworkClass);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        downloadService = new CacheDownloadService(this);
        downloadService.onCreate();

        // Stays null if the HTTP server fails to start, in which case the player is created
        // without a local proxy address and the failure is only logged.
        String httpProxyUrl = null;
        try {
            httpServer = new HttpServer();
            requestHandler = new HttpStreamingRequestHandler(this, downloadService);
            httpServer.registerHandler("*", requestHandler);
            httpServer.start();
            httpProxyUrl = "http://localhost:" + httpServer.getPort();
        } catch (IOException e) {
            Log.e("Listen", "failed HttpServer");
        }

        playerService = new MediaQueuePlayer(this, downloadService, httpProxyUrl);
        playerService.onCreate();

        readerService = new ReaderService(this);
        readerService.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        readerService.onDestroy();
        playerService.onDestroy();
        // Needed because httpServer stays null when its start failed in onCreate.
        if (httpServer != null) {
            httpServer.shutdown();
            httpServer = null;
        }
        downloadService.onDestroy();
    }

}
