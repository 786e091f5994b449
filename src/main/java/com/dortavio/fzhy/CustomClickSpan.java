package com.dortavio.fzhy;

import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;

/**
 * The "click here" span of the splash line: reloads the game page.
 */
public class CustomClickSpan extends ClickableSpan {
    private WebView mWebView;

    /**
     * Each click reloads whatever page this view shows at the time.
     */
    public CustomClickSpan(WebView webView) {
        mWebView = webView;
    }

    @Override
    public void onClick(View widget) {
        mWebView.reload();
    }
}
