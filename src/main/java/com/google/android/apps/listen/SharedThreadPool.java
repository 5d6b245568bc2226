/*
 * All callers share one static pool. execute returns at once, and the thread count has no upper
 * bound, so many long tasks mean many threads.
 */
package com.google.android.apps.listen;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one executor the app runs its background tasks on. Threads are made as needed and end
 * after a minute idle.
 */
public final class SharedThreadPool {
  private static final ExecutorService executor = Executors.newCachedThreadPool();

  private SharedThreadPool() {}

  public static void execute(Runnable task) {
    executor.execute(task);
  }
}
