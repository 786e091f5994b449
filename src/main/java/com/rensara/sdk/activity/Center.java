/*
 * User-center web screen. It opens only when EGLoginMgr holds user info and otherwise finishes at
 * once; it marks the payment type as "center" and loads the URL from centerUrl. Each finished page
 * is classified by its URL path: an exact match with one of the index paths marks the center home
 * page, and anything else counts as an inner page. The back key uses that flag either to leave the
 * screen or to step back in the WebView. File-chooser results from onActivityResult go to the
 * waiting WebView upload callback.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.EGUtil;
import com.rensara.utils.EGWebChromeClient;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class Center extends BaseWebActivity {

    // Compared with the whole URL path, so a trailing slash or an extra segment makes a page count
    // as an inner page; the query string is not part of the path.
    private String[] indexArray ={"/user", "/user/visitor", "/index.php/user",  "/user/index", "/index.php/user/index"};
    private Center mInstance;
    // Single-Uri and Uri-array upload callbacks; onActivityResult delivers to each once and then
    // clears it.
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    public final static int FILECHOOSER_RESULTCODE = 1;
    private static final String TAG = "Center";
    // Static, so it is shared by every Center instance and keeps its value after the screen
    // closes; it starts true and is rewritten after each page load.
    private static Boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;

        titleTv.setText(RUtils.getString(mInstance, "eg_new_center_title"));

        EGUserInfo userInfo = EGLoginMgr.getInstance().mUserInfo;
        if (userInfo != null) {
            String urlCenter = centerUrl();
            EGUtil.log(TAG, TAG + "-------->" + urlCenter);
            //标记支付类型
            EGSDKMgr.getInstance().setPaymentType("center");
            mWebView.setWebChromeClient(new EGWebChromeClient(mInstance, FILECHOOSER_RESULTCODE, REQUEST_SELECT_FILE));
            mWebView.setWebViewClient(new CenterWebClient(pb, mInstance));
            mWebView.loadUrl(urlCenter);
        } else {
            finish();
        }
    }

    private class CenterWebClient extends EGWebClient {
        private ProgressBar mProgressBar = null;

        private CenterWebClient(ProgressBar pb, Activity activity){
            super(activity);
            this.mProgressBar = pb;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (mProgressBar.getVisibility() != View.GONE) {
                mProgressBar.setVisibility(View.GONE);
            }
            EGUtil.log(TAG, "url = " + url);
            //首页
            if (isDirect(url)){
                isCenterIndex();
            }else {
                //其他页面
                isCenterOtherPage();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            EGUtil.log(TAG, "center url==" + url);
            // The header is hidden on pages whose URL contains this string and shown for any other
            // URL, e.g. an outside page opened from the center.
            String doMain = EGUtil.getsubString("https://center.gamesdk.example/index.php");
            if (url.contains(doMain)){
                header.setVisibility(View.GONE);
            }else {
                header.setVisibility(View.VISIBLE);
            }
        }
    }

    private void isCenterIndex(){
        isFirst = true;
        Log.i(TAG, "isCenterIndex");
    }

    private void isCenterOtherPage(){
        isFirst = false;
        Log.i(TAG, "isCenterOtherPage");
    }

    private boolean isDirect(String indexUrl){
        try {
            URL url = new URL(indexUrl);
            String path = url.getPath();
            for (String indexPath : indexArray){
                if (indexPath.equals(path)){
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean canGoBack(){
        return mWebView.canGoBack();
    }

    public void webViewGoBack(){
        mWebView.goBack();
    }

    public void webViewReload(){
        mWebView.reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On an inner page back goes one step back in the WebView; on the index page it closes
            // the screen. The key is consumed in both cases.
            if (!isFirst){
                mWebView.goBack();
            }else if (isFirst){
                mInstance.finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        // Below API 21 every result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                // parseResult gives null when the user cancelled, which tells the WebView no file
                // was picked; clearing the callback afterwards lets the next chooser request start
                // fresh.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            } else if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage)
                    return;
                // A missing intent or a non-OK result sends null, so the page's pending upload is
                // cancelled rather than left waiting.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                        : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else {
                // Any other request code is reported to the user as a failed upload.
                UiUtil.showToast(mInstance, RUtils.getString(mInstance, "eg_string_file_upload_falie"));
            }
        }
    }
}
