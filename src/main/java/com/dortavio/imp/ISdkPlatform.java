/*
 * Abstract bridge between the web page in a WebView and native SDK code, with one shared
 * SdkPlatform instance. Init stores the activity and web view and builds a map from method name to
 * Method. It covers the public methods here whose first parameter is LdJson, then hands off to the
 * subclass through InnerInit. callNative later looks up a message's "cmd" in that map and invokes
 * the matching method on this object. Init must run before callNative, because the map is only
 * created there.
 */
package com.dortavio.imp;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dortavio.fzhy.ShellActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class ISdkPlatform {
    protected ShellActivity mActiivty;
    protected WebView mWebView;

    private static ISdkPlatform _instance;

    protected ISdkPlatform() {
    }

    /**
     * Lazily creates the single SdkPlatform; every later call returns that same object.
     */
    public static ISdkPlatform getInstance(){
        if(_instance == null) {
            _instance = new SdkPlatform();
        }
        return _instance;
    }

    /**
     * 生命周期
     */
    public abstract void onAppCreate(Application app);
    public abstract void onStart();
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onStop();
    public abstract void onDestroy();
    public abstract void onSaveInstanceState(Bundle savedInstanceState);
    public abstract void onActivityResult(int request, int responseCode, Intent data);

    /**
     * Keyed by bare method name, so of two overloads with the same name only the last one put
     * survives.
     */
    private Map<String, Method> methods;

    /**
     * callnative
     * @param ldJson
     */
    public String callNative(LdJson ldJson){
        // Dispatches on ldJson's "cmd" value; an unknown command logs a message and returns an
        // empty string.
        return LdUtil.CallMethod(this,methods, ldJson);
    }

    public void Init(ShellActivity act, WebView wv, Bundle savedInstanceState){
        mActiivty = act;
        mWebView = wv;
        methods = new HashMap<String, Method>();
        // Scans ISdkPlatform.class, so methods declared only in SdkPlatform are not listed;
        // invoking the stored Method objects still runs SdkPlatform's overrides.
        LdUtil.registerMetheds(methods, ISdkPlatform.class.getName());

        // Runs last so the subclass's setup can use mActiivty and mWebView.
        InnerInit(savedInstanceState);
    }

    protected abstract void InnerInit(Bundle savedInstanceState);
    protected abstract void onSdkOk();

    public abstract void setResponse(LdJson json);

    public abstract String login(LdJson json);
    public abstract String logout(LdJson json);
    public abstract String onCreateRole(LdJson ldJson);
    public abstract String onEnterGame(LdJson ldJson);
    public abstract String onRechargeSuccess(LdJson ldJson);

    //自定义事件
    public abstract String onCustomEvent(LdJson ldJson);
    // 新手引导
    public abstract String onTutorial(LdJson ldJson);
    // 人物升级
    public abstract String onRoleLvlUp(LdJson ldJson);
    // 分享事件
    public abstract String doFeed(LdJson ldJson);
    // 支付
    public abstract String doPay(LdJson ldJson);
    // 绑定账号
    public abstract String doBindAccount(LdJson ldJson);

    public abstract String exit(LdJson ldJson);

    //打开用户中心
    public abstract String doOpenCenter(LdJson ldJson);
}
