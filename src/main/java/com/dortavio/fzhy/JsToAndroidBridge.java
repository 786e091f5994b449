package com.dortavio.fzhy;

import android.webkit.JavascriptInterface;

import com.dortavio.imp.ISdkPlatform;
import com.dortavio.imp.LdJson;
import com.powergame.qmx.R;

/**
 * The JS interface "JsToAndroidBridge" of the game page. Page calls arrive on a WebView thread;
 * those that touch views go to the UI thread.
 */
public class JsToAndroidBridge {
    private static final String TEST_IDX = "test_idx";
    private ShellActivity mActivity;
    private LdJson mResponse;

    public JsToAndroidBridge(ShellActivity activity) {
        mActivity = activity;
    }

    /**
     * The game's config URL, shipped as a string resource.
     */
    public String getMainUrl() {
        return mActivity.getString(R.string.main_url);
    }

    /**
     * The stored test switch ("1" loads the test resources); a non-null idx stores a new one.
     */
    @JavascriptInterface
    public String getTestIdx(String idx) {
        if (idx != null) {
            mActivity.setStorge(TEST_IDX, idx);
        }
        // Returns "0" when nothing was ever stored, and otherwise the stored value, including one
        // just set.
        return mActivity.getStorge(TEST_IDX, "0");
    }

    /**
     * Java side only. The page reads the value through getResponse.
     */
    public void setResponse(LdJson response) {
        mResponse = response;
    }

    /**
     * The data of the config reply (res_url, maintain, chargeex...), "" before it came.
     */
    @JavascriptInterface
    public String getResponse() {
        return mResponse == null ? "" : mResponse.getJsonStr();
    }

    @JavascriptInterface
    public String callNative(String json) {
        LdJson ldJson = new LdJson();
        ldJson.addJsonStr(json);
        // The raw JSON string goes to the SDK, and its reply string goes back to the page as it
        // is.
        return ISdkPlatform.getInstance().callNative(ldJson);
    }

    @JavascriptInterface
    public String getStorge(String key, String defVal) {
        return mActivity.getStorge(key, defVal);
    }

    @JavascriptInterface
    public void setStorge(String key, String val) {
        mActivity.setStorge(key, val);
    }

    @JavascriptInterface
    public void HideSplash() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.HideSplash();
            }
        });
    }

    @JavascriptInterface
    public void Exit() {
        // Exit, Rebot, downloadVedio and cleanCache run on the bridge thread, unlike HideSplash
        // and PlayVideo.
        mActivity.Exit();
    }

    @JavascriptInterface
    public void Rebot() {
        mActivity.Rebot();
    }

    @JavascriptInterface
    public void PlayVideo(final String path) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.PlayVideo(path);
            }
        });
    }

    @JavascriptInterface
    public void downloadVedio(String url) {
        mActivity.downloadVedio(url);
    }

    @JavascriptInterface
    public void cleanCache() {
        // null, because the page passes no argument here.
        mActivity.cleanCache(null);
    }
}
