/*
 * Wraps one Apache HttpClient that sends every request with the given user agent and takes its
 * connections from a single pooling connection manager. Callers on different threads share that
 * pool through execute. getConnectionsInPool reads the same manager the client was built on, so
 * its count covers the connections execute has opened.
 */
package com.google.android.apps.listen;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.pool.PoolStats;

import java.io.IOException;

/**
 * An HTTP client with the app's user agent and a pooled, thread-safe connection manager, shared
 * by every request of HttpRequest.
 */
public class AndroidHttpClient {
    private final PoolingClientConnectionManager connectionManager;
    private final DefaultHttpClient client;

    private AndroidHttpClient(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        // The client below is built on this manager, which is why getConnectionsInPool can report
        // the client's connections by asking the manager.
        connectionManager = new PoolingClientConnectionManager();
        client = new DefaultHttpClient(connectionManager, params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /**
     * The connections the pool holds, leased and idle.
     */
    public int getConnectionsInPool() {
        PoolStats stats = connectionManager.getTotalStats();
        // Leased connections are held by running requests and available ones are idle; for
        // example, 2 leased plus 3 available returns 5.
        return stats.getLeased() + stats.getAvailable();
    }
}
