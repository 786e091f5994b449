/*
 * Passes the Application to the SDK platform singleton when the app process starts.
 */
package com.dortavio.fzhy;

import android.app.Application;

import com.dortavio.imp.ISdkPlatform;

public class ShellApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ISdkPlatform.getInstance().onAppCreate(this);
    }
}
