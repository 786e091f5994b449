package com.rensara.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on AsyncTask's thread pool. The task is created and started on the main thread, as
 * AsyncTask requires, so runAsyncParallel may be called from any thread, including from the
 * callback of an earlier request.
 */
public class EGTurAsyncTask {

    /**
     * Bound to the main looper when the class loads, so every posted start runs on the main
     * thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the start of the task to the main thread; the runnable then runs on a pool thread, in
     * parallel with other tasks.
     */
    public static void runAsyncParallel(final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses THREAD_POOL_EXECUTOR, not execute(). The default serial executor would make
                // each task wait for the ones before it.
                new EnjoyAsyncTask(runnable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Drops every task posted but not yet started. Tasks already running are not stopped.
     */
    public static void handlerRemove() {
        // A null token removes all callbacks and messages of this handler, which only this class
        // posts to.
        mHandler.removeCallbacksAndMessages(null);
    }
}
