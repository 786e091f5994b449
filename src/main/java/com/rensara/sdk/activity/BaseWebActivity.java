/*
 * Common web screen for the SDK's pages. It inflates a shared layout and finds its header, title,
 * buttons, progress bar and WebView by resource name. It then wires the back and close buttons and
 * applies EGSDKMgr's WebView settings. Subclasses set their own clients and load a URL, using
 * centerUrl or h5WebUrl to build the user-center and recharge addresses from EGUtil's parameter
 * map.
 */
package com.rensara.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

import java.util.HashMap;
import java.util.TimeZone;

public class BaseWebActivity extends BaseActivity {

    protected ImageButton backBtn, closeBtn;
    protected WebView mWebView;
    protected BaseWebActivity mInstance;
    protected RelativeLayout header;
    protected TextView titleTv;
    protected ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除活动标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(RUtils.getLayoutId(this, "eg_new_center"));
        /** 获得实例 */
        mInstance = this;
        initViews();
        initLinstener();
        EGSDKMgr.getInstance().webViewSettings(mWebView, mInstance);
    }

    /**
     * IDs are resolved by name at runtime through RUtils, so every name used in initViews must
     * exist in the eg_new_center layout.
     */
    private View getView(String tag){
        int viewId = RUtils.getViewId(mInstance, tag);
        return mInstance.findViewById(viewId);
    }

    private void initViews() {
        backBtn = (ImageButton)getView("eg_new_center_back_img");
        header = (RelativeLayout)getView("eg_new_center_header");
        titleTv = (TextView)getView("eg_new_web_title_tv");
        closeBtn = (ImageButton)getView("eg_new_center_close_img");
        mWebView = (WebView)getView("eg_new_center_webview");
        pb = (ProgressBar)getView("eg_new_center_progress");
    }

    private void initLinstener() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through the WebView history first and closes the screen only when
                // there is no earlier page.
                if (mWebView.canGoBack()){
                    mWebView.goBack();
                }else {
                    finish();
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInstance != null){
                    mInstance.finish();
                }
            }
        });
    }


    protected String centerUrl() {
        HashMap<String, String> params = EGUtil.getWebUrl("yes", mInstance);
        TimeZone tz = TimeZone.getDefault();
        // false asks for the standard-time name even during daylight saving, in short form, e.g.
        // "PST" for a Los Angeles zone.
        String displayName = tz.getDisplayName(false, TimeZone.SHORT);
        params.put("displayName", displayName);
        return EGHttpUtil.pingGetUrl("https://center.gamesdk.example/index.php/user", params);
    }

    protected String h5WebUrl() {
        HashMap<String, String> params = EGUtil.getWebUrl("no", mInstance);
        return EGHttpUtil.pingGetUrl("https://center.gamesdk.example/index.php/recharge/index", params);
    }
}
