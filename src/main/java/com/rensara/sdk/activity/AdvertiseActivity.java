/*
 * Shows an ad page in the shared web screen and hands it the ad data passed in by the caller.
 * onCreate reads the "ad_data" extra, installs a page client and a chrome client, then loads a
 * fixed template page. When that page finishes loading, the client pushes the data into the page's
 * JavaScript. Leaving with back closes the screen and reports 1 to AdvMgr.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.rensara.sdk.mgr.AdvMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.EGWebChromeClient;
import com.rensara.utils.UiUtil;

import org.json.JSONObject;

public class AdvertiseActivity extends BaseWebActivity {

    public static final int FILECHOOSER_RESULTCODE = 1;
    public static final int REQUEST_SELECT_FILE = 100;

    private AdvertiseActivity mInstance;
    private String ad_data;
    private static final String TAG = AdvertiseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //将底部软件按键栏隐藏
        UiUtil.hideBottomUiMenu(this);
        mInstance = this;
        // May be null if the launching intent had no "ad_data" extra; it is only forwarded to the
        // page client.
        ad_data = getIntent().getStringExtra("ad_data");
        EGSDKMgr.getInstance().webViewSettings(mWebView, mInstance);    //WebView必要的设置
        mWebView.setWebViewClient(new EGAdvWebClient(mInstance, ad_data));
        mWebView.setWebChromeClient(new EGWebChromeClient(mInstance, FILECHOOSER_RESULTCODE, REQUEST_SELECT_FILE));
        String url = "https://www.gamesdk.example/template/ad_pic.html";
        mWebView.loadUrl(url);
    }

    public class EGAdvWebClient extends EGWebClient {

        private String data;

        public EGAdvWebClient(Activity activity, String data){
            super(activity);
            this.data = data;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (pb.getVisibility() != View.GONE)
                pb.setVisibility(View.GONE);
            // JSONObject.quote turns the data into a quoted, escaped JavaScript string literal, so
            // quotes or backslashes inside it cannot break the call to the page's AndroidData
            // function.
            mWebView.loadUrl("javascript:AndroidData(" + JSONObject.quote(data) + ")");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The header stays hidden for every page this client loads.
            header.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never steps through the WebView history; it
        // always closes the screen and then notifies AdvMgr.
        if (mInstance != null){
            mInstance.finish();
        }
        AdvMgr.getInstance().notifyLoadWebFinalResult(1);
    }

}
