package com.rensara.sdk.mgr;

import android.app.Activity;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensara.utils.EGUtil;
import com.rensara.utils.UiUtil;

/**
 * WebViewClient of all SDK web pages. An SSL error is not cancelled silently: the user is asked
 * whether to continue, and the dialog proceeds or cancels the handler.
 */
public class EGWebClient extends WebViewClient {

    private static final String TAG = "EGWebClient";

    protected Activity mActivity;

    public EGWebClient(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        EGUtil.log(TAG, "onReceivedSslError " + error);
        // super is not called, because the default cancels the load. The handler stays pending
        // until the dialog proceeds or cancels it.
        UiUtil.showSslErroDialog(mActivity, handler);
    }
}
