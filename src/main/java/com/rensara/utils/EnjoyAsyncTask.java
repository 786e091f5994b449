/*
 * Runs a given Runnable on an AsyncTask background thread; the String arguments are ignored and
 * the result is always null.
 */
package com.rensara.utils;

import android.os.AsyncTask;

/**
 * SDK异步任务封装类
 */
class EnjoyAsyncTask extends AsyncTask<String, Integer, String> {

    private Runnable runnable = null;

    /**
     *  异步任务封装类构造方法
     * @param runnable 线程
     */
    public EnjoyAsyncTask (Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected String doInBackground(String... arg0) {
        runnable.run();
        return null;
    }
}
