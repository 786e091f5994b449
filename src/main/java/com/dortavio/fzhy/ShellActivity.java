/*
 * Hosts a game page in a full-screen WebView and forwards each lifecycle callback shown here to
 * the ISdkPlatform singleton. On create it configures the WebView, registers a JsToAndroidBridge
 * under the script name JsToAndroidBridge, then fetches a JSON config from the bridge's main URL
 * with OkHttp, retrying every 3 seconds while the request fails. A successful reply with code 0
 * loads res_url with a time-stamped query and hands the parsed data to the bridge and then to the
 * SDK. Public methods cover storage, video playback, video download, restart and exit, and results
 * go back to the page as named events through LdUtil.callJs.
 */
package com.dortavio.fzhy;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dortavio.imp.ISdkPlatform;
import com.dortavio.imp.LdJson;
import com.dortavio.imp.LdUtil;
import com.powergame.qmx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class ShellActivity extends FullscreenActivity {
    public static final String TAG = "com.dortavio.fzhy";
    /**
     * Null until PlayVideo first runs, which is why onResume and onPause check it; it keeps
     * pointing at the last view even after that video completes.
     */
    private VideoView mVideoView;
    private SharedPreferences sharedPreferences;
    private TextView mTxt;

    private JsToAndroidBridge mJsBridge;
    private WebView mWebView;
    /**
     * Exact URL last passed to loadUrl, including its ?v= query; shouldOverrideUrlLoading compares
     * navigations against it with a plain string match.
     */
    private String gameUrl;
    /**
     * The saved state from onCreate, kept because the SDK Init that needs it only runs later, once
     * the config reply arrives.
     */
    private Bundle mBundle;

    @Override
    protected void onStart() {
        super.onStart();
        ISdkPlatform.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.start();
        }
        ISdkPlatform.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        ISdkPlatform.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ISdkPlatform.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ISdkPlatform.getInstance().onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ISdkPlatform.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ISdkPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key never reaches the default handling, so the activity does not close on
            // back; the page decides what back means through its onKeyDownBack handler.
            LdUtil.callJs("onKeyDownBack", mWebView);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPreferences gives one preferences file private to this activity; setStorge and
        // getStorge both use it.
        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        Window gamewindow = getWindow();
        gamewindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout with gameView must already be set by the parent class's onCreate, or this
        // lookup and all the setup below would get null.
        mWebView = (WebView) findViewById(R.id.gameView);
        mBundle = savedInstanceState;

        // Order matters: the WebView is configured and the bridge created before RequestGameUrl,
        // because that method reads its URL from mJsBridge.
        InitSettings();
        AddJsInterface();

        AndroidBug5497Workaround.assistActivity(this);
        RequestGameUrl();
        setClickReload();
    }

    private void setClickReload() {
        mTxt = (TextView) findViewById(R.id.textView);

        mTxt.append("If you can't enter the game,please");
        SpannableString ssb = new SpannableString(" click here ");// 创建富文本字符串
        CustomClickSpan clickSpan = new CustomClickSpan(mWebView);
        ssb.setSpan(clickSpan, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置点击刷新的ClickSpan
        mTxt.append(ssb);
        mTxt.append("to refresh");
        mTxt.setMovementMethod(CustomLinkMovementMethod.getInstance());
        mTxt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * 保存本地数据
     */
    public void setStorge(String key, String val) {
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // returns.
        sharedPreferences.edit().putString(key, val).commit();
    }

    /**
     * 读取本地数据
     */
    public String getStorge(String key, String defVal) {
        return sharedPreferences.getString(key, defVal);
    }

    private void RequestGameUrl() {
        // A new client with 40-second connect and read timeouts is built on every call, including
        // every retry.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(40000L, TimeUnit.MILLISECONDS)
                .readTimeout(40000L, TimeUnit.MILLISECONDS)
                .build();
        String url = mJsBridge.getMainUrl();
        LdUtil.log(url);
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // no answer: ask again in a moment, so the game page still comes once the network is back
                mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // postDelayed on the WebView runs the retry on the UI thread; there is no
                        // retry limit, so this repeats every 3 seconds until a reply arrives.
                        RequestGameUrl();
                    }
                }, 3000L);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // the body is read (and closed) here, off the UI thread; DealResponse gets it in memory
                final Response read;
                try {
                    // The buffered copy lets DealResponse call body().string() again on the UI
                    // thread without network reads there; a read failure is treated like a failed
                    // request and retried.
                    read = response.newBuilder().body(ResponseBody.create(response.body().contentType(), response.body().string())).build();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                ShellActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DealResponse(read);
                    }
                });
            }
        });
    }

    private void DealResponse(Response response) {
        // Only a 2xx reply whose JSON has code 0 loads the game; any other reply is dropped
        // without a retry, unlike a network failure.
        if (response.isSuccessful()) {
            LdJson retJson = new LdJson();
            try {
                String respStr = response.body().string();
                retJson.addJsonStr(respStr);
                int code = retJson.getInt("code");
                if (code == 0) {

                    LdJson retData = new LdJson();
                    retData.addJsonStr(retJson.getStr("data"));

                    retData.getInt("maintain");

                    String resUrl = retData.getStr("res_url");
                    // When the bridge's test index is "1", every "/1/" in the URL becomes "/0/",
                    // e.g. a res_url ending in /game/1/index.html ends in /game/0/index.html.
                    String preTest = mJsBridge.getTestIdx(null);
                    if (preTest.equals("1")) {
                        resUrl = resUrl.replace("/1/", "/0/");
                    }
                    // The page starts loading before the bridge and SDK receive the data, so early
                    // page script may run before setResponse has been called.
                    onLoadUrl(resUrl);
                    mJsBridge.setResponse(retData);

                    ISdkPlatform.getInstance().setResponse(retData);
                    ISdkPlatform.getInstance().Init(this, mWebView, mBundle);
                }
            } catch (IOException e) {

            }
        }
    }

    private void onLoadUrl(String url) {
        // The query makes each load unique per second, e.g. 1234567 ms gives ?v=1234, so a cached
        // copy of the page is not reused across launches.
        String realUrl = url + "?v=" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        LdUtil.log(realUrl);
        mWebView.loadUrl(realUrl);
        gameUrl = realUrl;
    }

    private void InitSettings() {
        // Opaque black until the first page finishes, then onPageFinished switches to transparent
        // so views behind the WebView can show.
        mWebView.setBackgroundColor(0xFF000000);
        mWebView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        mWebView.setVerticalScrollBarEnabled(false); //垂直不显示小方块

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setSupportMultipleWindows(false);
        //设置WebView是否支持缩放
        webSetting.setSupportZoom(true);
        //启支持缩放按钮
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
        //允许访问文件
        webSetting.setAllowFileAccess(true);
        webSetting.setDomStorageEnabled(true); // localStorage
        webSetting.setGeolocationEnabled(true); // 开启定位功能
        //设置加载的页面宽度自适应WebView
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setTextZoom(100);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSetting.setMediaPlaybackRequiresUserGesture(false);//音频自动播放
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs may not read other files or other origins, even though
            // general file access is on above.
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Nullable
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every resource request from Lollipop on goes through the cache interceptor,
                // which may answer it from its store instead of the network.
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Any navigation away from the exact game URL is handed to an outside app through
                // ACTION_VIEW; a reload of the game URL itself is routed through the cache
                // interceptor. Returning true in both cases keeps the WebView from navigating on
                // its own.
                if (!gameUrl.equals(request.getUrl().toString())) {
                    LdUtil.log("already interceptRequest url" + request.getUrl().toString());
                    Intent intent = new Intent();
                    intent.setData(request.getUrl());
                    intent.setAction(Intent.ACTION_VIEW);
                    startActivity(intent);
                } else {
                    mWebView.stopLoading();
                    WebViewCacheInterceptorInst.getInstance().loadUrl(view, request.getUrl().toString());
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                mWebView.setBackgroundColor(0x00000000);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError error) {
                super.onReceivedError(webView, webResourceRequest, error);
                Log.d(TAG, error.toString());
                // only the page itself is loaded again; a failed image or script of it is not
                if (webResourceRequest.isForMainFrame()) {
                    mWebView.reload();
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse error) {
                // Like onReceivedError, an HTTP error status reloads only when it hit the main
                // page; a failing sub-resource is just logged.
                Log.d(TAG, error.toString());
                if (webResourceRequest.isForMainFrame()) {
                    mWebView.reload();
                }
            }
        });
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            // 触摸时强制获取焦点
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the WebView still handle the touch after it takes focus, so
                // taps and typing keep working.
                mWebView.requestFocus();
                return false;
            }
        });
    }

    public void Rebot() {
        ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks the system to restart this app's package by name through ActivityManager.
        mgr.restartPackage(getPackageName());
    }

    public void Exit() {
        System.exit(0);
    }

    public void HideSplash() {
        // The reload prompt built in setClickReload serves as the splash; once hidden it is not
        // shown again here.
        mTxt.setVisibility(View.GONE);
    }
    private void AddJsInterface() {

        mJsBridge = new JsToAndroidBridge(this);
        // The page reaches this object as window.JsToAndroidBridge; it must be added before the
        // first load so the name exists when the page script runs.
        mWebView.addJavascriptInterface(mJsBridge, "JsToAndroidBridge");
    }

    public void PlayVideo(final String path) {

        // Each call adds a new full-screen VideoView to fLayout; the old one is only removed when
        // its own video completes.
        mVideoView = new VideoView(this);
        FrameLayout.LayoutParams mParams;
        mParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mParams.gravity = Gravity.CENTER;
        FrameLayout fLayout = (FrameLayout) findViewById(R.id.fLayout);
        fLayout.addView(mVideoView, mParams);

        mVideoView.setVideoURI(Uri.parse(path));
        mVideoView.setVisibility(View.VISIBLE);
        // start is called before preparation; playback begins once the player is prepared, which
        // also moves the view back on screen.
        mVideoView.start();
        // keep the video off-screen until it is prepared, so it does not show at top-left
        mVideoView.setX(-2000.0f);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                FrameLayout fLayout = (FrameLayout) findViewById(R.id.fLayout);
                fLayout.removeView(mVideoView);
                mVideoView.setVisibility(View.GONE);
                // After completion the view is detached and its player suspended, then the page is
                // told through videoOver so the game can continue.
                mVideoView.suspend();
                LdUtil.callJs("videoOver", mWebView);
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                LdUtil.log("preload finish");
                mVideoView.setX(0);
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On an error the same URI is set again, so playback is retried; returning false
                // leaves the error to VideoView's default handling as well.
                mVideoView.setVideoURI(Uri.parse(path));
                return false;
            }
        });
    }

    private void downloadedVedio() {
        // Download callbacks arrive on OkHttp threads, so the JavaScript call is posted to the UI
        // thread, where WebView calls must run.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LdUtil.callJs("preloadCGOver", mWebView);
            }
        });
    }

    public void downloadVedio(String url) {
        final String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The file is named after the last path segment, e.g. a URL ending in /cg/intro.mp4 is
        // saved as intro.mp4 in the external storage root.
        final File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
        // An existing file with that name counts as already downloaded and is reported at once,
        // without checking its size or contents.
        if (file.exists()) {
            LdUtil.log("exit downloadFile" + file.getAbsolutePath());
            downloadedVedio();
        } else {
            try {
                file.getParentFile().mkdirs();
            } catch (Exception e) {
            }

            final long starTime = System.currentTimeMillis();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(40000L, TimeUnit.MILLISECONDS)
                    .readTimeout(40000L, TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Connection", "close")
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // A failed request is only logged; the page gets no preloadCGOver event for
                    // it.
                    LdUtil.log("download failed");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    try {
                        is = response.body().byteStream();
                        // A non-2xx status is turned into an exception so the catch below deletes
                        // the file, just like a broken stream.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        long total = response.body().contentLength();

                        fos = new FileOutputStream(file);
                        long sum = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // Progress is a percentage of the declared length, e.g. 1024 of 4096
                            // bytes gives 25; it is only logged.
                            int progress = (int) (sum * 1.0f / total * 100);
                            LdUtil.log("download progress : " + progress);

                        }
                        fos.flush();
                        LdUtil.log("download success");
                        LdUtil.log("totalTime=" + (System.currentTimeMillis() - starTime));
                        // preloadCGOver is sent only after every byte is written and flushed, so
                        // the page can play the file right away.
                        downloadedVedio();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // a part or an error page is no video: it is not kept, so the next preload downloads again
                        file.delete();
                        LdUtil.log("download failed : " + e.getMessage());
                    } finally {
                        try {
                            // Each stream is closed in its own try so a failure closing one still
                            // lets the other close.
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                        }
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            });
        }
    }

    public void cleanCache(View view) {
        // Clears the store that shouldInterceptRequest and the game-URL reload path serve from, so
        // later requests go back to the network.
        WebViewCacheInterceptorInst.getInstance().clearCache();
    }
}
