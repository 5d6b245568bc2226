/*
 * Runnable for a worker thread. runInBackground runs at background priority, and onDone then gets
 * the result through a Handler bound to the thread that constructed the task.
 */
package com.google.android.apps.listen;

import android.os.Handler;

abstract class ListenAsyncTask<T> implements Runnable {
    private final Handler handler = new Handler();

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        final T result = runInBackground();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDone(result);
            }
        });
    }

    protected abstract T runInBackground();
    protected abstract void onDone(T result);
}
