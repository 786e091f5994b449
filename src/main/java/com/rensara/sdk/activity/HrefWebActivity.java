/*
 * Opens the address given in the "href_url" extra in the shared web screen. Its client keeps the
 * header hidden for every page and shows the progress bar from the start of each load until it
 * finishes.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;

public class HrefWebActivity extends BaseWebActivity {

    private String href_url;
    private HrefWebActivity mInstance;
    private static final String TAG = HrefWebActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        // Null if the extra is absent; it is passed straight to loadUrl.
        this.href_url = getIntent().getStringExtra("href_url");
        EGSDKMgr.getInstance().webViewSettings(mWebView, mInstance);
        mWebView.setWebViewClient(new EGAnnoWebClient(mInstance));
        mWebView.loadUrl(href_url);
    }

    public class EGAnnoWebClient extends EGWebClient {
        /**
         * Private constructor, so only the enclosing activity creates this client.
         */
        private EGAnnoWebClient(Activity activity){
            super(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (pb.getVisibility() != View.GONE) {
                pb.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            header.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }
    }

}
