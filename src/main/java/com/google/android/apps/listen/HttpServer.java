/*
 * Runs an HttpCore blocking server bound to the loopback address. registerHandler fills the URI
 * mapper, and start opens the socket and launches a daemon accept thread. Each accepted socket is
 * bound to a connection and handed to its own daemon thread, which calls handleRequest in a loop
 * until the connection closes. getPort and shutdown use serverSocket, which stays null until start
 * runs, so they must follow it.
 */
package com.google.android.apps.listen;

import android.util.Log;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small HTTP server on the loopback interface, at a port the system picks. ListenService
 * starts it so the MediaPlayer can stream episodes while they download. Each connection is
 * served on its own thread, so a long stream does not hold up other requests.
 */
class HttpServer {
    /** Buffer size of each connection, in bytes. */
    private static final int BUFSIZE = 8 * 1024;

    /**
     * Maps request URI patterns to handlers; the HttpService built in start looks handlers up here
     * for each request.
     */
    private UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();
    private ServerSocket serverSocket = null;

    /**
     * Serves requests whose URI matches the pattern ("*" for all) with the handler.
     */
    void registerHandler(String pattern, HttpRequestHandler handler) {
        registry.register(pattern, handler);
    }

    /**
     * Opens the server socket and starts the thread that accepts connections.
     */
    void start() throws IOException {
        // Port 0 lets the system choose a free port, which getPort reads back; a backlog of 0
        // means the platform's default queue length.
        serverSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        // ResponseContent sets Content-Length or chunked encoding from the handler's entity, and
        // ResponseConnControl sets the Connection header for keep-alive.
        final HttpService httpService = new HttpService(HttpProcessorBuilder.create()
                .add(new ResponseContent()).add(new ResponseConnControl()).build(), registry);
        Thread acceptThread = new Thread("HttpServer") {
            @Override
            public void run() {
                // Ends when shutdown() closes the server socket and accept throws.
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        DefaultBHttpServerConnection conn =
                                new DefaultBHttpServerConnection(BUFSIZE);
                        conn.bind(socket);
                        // Returns at once after starting the connection thread, so the loop goes
                        // straight back to accept.
                        serve(httpService, conn);
                    } catch (IOException e) {
                        // An accept or bind failure while the socket is still open is logged, and
                        // the loop tries again.
                        Log.d(ListenApp.TAG, "HttpServer stopped accepting: " + e);
                    }
                }
            }
        };
        // Daemon threads don't keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Serves the requests of one connection on a new thread until the client closes it.
     */
    private void serve(final HttpService httpService, final DefaultBHttpServerConnection conn) {
        Thread thread = new Thread("HttpServer connection") {
            @Override
            public void run() {
                try {
                    // Keeps serving keep-alive requests on the same connection, giving each
                    // request a fresh context.
                    while (conn.isOpen()) {
                        httpService.handleRequest(conn, new BasicHttpContext());
                    }
                } catch (ConnectionClosedException e) {
                    // the client closed the connection
                } catch (IOException e) {
                    Log.d(ListenApp.TAG, "HttpServer connection: " + e);
                } catch (HttpException e) {
                    Log.e(ListenApp.TAG, "HttpServer protocol error", e);
                } finally {
                    try {
                        // Closes the socket at once, whichever way the loop ended.
                        conn.shutdown();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the port the server listens on.
     */
    int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Closes the server socket, which stops the accept thread. Open connections end when their
     * clients close them.
     */
    void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            Log.w(ListenApp.TAG, "HttpServer shutdown: " + e);
        }
    }
}
