/*
 * Owns a single binding to ListenService. requestConnection binds once, and the connection
 * callback stores the binder's interface when the system connects and clears it on disconnect.
 * getService returns whatever is stored, so callers must expect null until the asynchronous
 * connection arrives.
 */
package com.google.android.apps.listen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds ListenService for ListenApp and hands out its interface once the
 * connection has been made.
 */
class ServiceConnectionHelper {
    private Context context;

    /** The bound service, or null while not connected. */
    private IListenService service = null;

    /** Whether the binding has already been requested. */
    private boolean requested = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(ListenApp.TAG, "ListenService connected");
            // asInterface turns the raw binder into the interface object that callers use.
            service = IListenService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays, so the system connects again when the service restarts.
            Log.w(ListenApp.TAG, "ListenService disconnected");
            service = null;
        }
    };

    ServiceConnectionHelper(Context context) {
        this.context = context;
    }

    /**
     * Binds ListenService, creating it if needed. Only the first call binds; later calls do
     * nothing.
     */
    void requestConnection() {
        if (!requested) {
            requested = true;
            // BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected
            // arrives later on the main thread.
            context.bindService(new Intent(context, ListenService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns the service interface, or null until the connection has been made.
     */
    IListenService getService() {
        return service;
    }
}
