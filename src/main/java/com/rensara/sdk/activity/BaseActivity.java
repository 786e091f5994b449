/*
 * Base for the SDK's screens: each one registers itself with EGSDKMgr when created, and on destroy
 * clears EGTurAsyncTask's handler before the normal teardown runs.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.utils.EGTurAsyncTask;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EGSDKMgr.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        EGTurAsyncTask.handlerRemove();
        super.onDestroy();
    }
}
