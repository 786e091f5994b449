/*
 * Concrete bridge that connects the web game to the EGSDK account and payment SDK, Adjust, and the
 * Fb class. onAppCreate starts Adjust and hooks pause and resume for every activity, while the
 * lifecycle methods also forward to EGSDK. InnerInit sets the login callback, initializes EGSDK,
 * then runs onSdkOk. onSdkOk uses a stored flag to log install events once and open events on
 * every start. Bridge commands post their SDK work to the UI thread and return at once. Results
 * reach the page later through onOpUser and onLoginOut, which call LdUtil.callJs.
 */
package com.dortavio.imp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.third.facebook.Fb;

import java.util.HashMap;
import java.util.Map;

public class SdkPlatform extends ISdkPlatform {
    //第一次开启
    private static final String FIRST_APP = "first_app";
    private static final String ADJUST_TOKEN = "youradjtoken";
    private static final String APP_ID ="YOUR_APP_ID";
    private static final String APP_KEY ="YOUR_APP_KEY";
    /**
     * Sent to EGSDK.init as the channel; setResponse replaces it with the message's "chargeex"
     * string, or "" when absent.
     */
    private String channel_id = "104";



    @Override
    public void onAppCreate(Application app) {
        //ADJUST

        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(app, ADJUST_TOKEN, environment);
        Adjust.onCreate(config);
        config.setLogLevel(LogLevel.VERBOSE);
        // These callbacks pause and resume Adjust for every activity in the app; onResume and
        // onPause below make the same Adjust calls again for the bridge's activity.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Each lifecycle hook forwards to the EGSDK singleton; resume and pause also drive Adjust.
     */
    @Override
    public void onStart() {
        EGSDK.getInstance().onStart();
    }

    @Override
    public void onResume() {
        EGSDK.getInstance().onResume();
        Adjust.onResume();
    }

    @Override
    public void onPause() {
        EGSDK.getInstance().onPause();
        Adjust.onPause();
    }

    @Override
    public void onStop() {
        EGSDK.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        EGSDK.getInstance().destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        EGSDK.getInstance().onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int request, int responseCode, Intent data) {
        EGSDK.getInstance().onActivityResult(request, responseCode, data);
    }

    @Override
    protected final void InnerInit(Bundle savedInstanceState) {
        // On success it sends onLoginSuccess with user fields to the page and calls
        // mActiivty.hide(); on EG_CODE_USER_LOGOUT it sends onLoginOut; any other code is ignored.
        EGSDK.getInstance().setLoginCallback(new EGSDK.LoginCallback() {
            @Override
            public void onLoginResult(int code, final EGSDK.UserInfo userinfo) {
                if(code == EGSDK.EG_CODE_SUCCESS){
                    final LdJson json = new LdJson();
                    json.addStr("cmd","onLoginSuccess");
                    onOpUser(userinfo, json);
                    mActiivty.hide();
                }else if(code == EGSDK.EG_CODE_USER_LOGOUT){
                    onLoginOut();
                }
            }
        });

        EGSDK.getInstance().init(this.mActiivty, APP_ID, APP_KEY, channel_id, savedInstanceState);
        // Runs straight after init returns, without waiting for any SDK callback.
        onSdkOk();
    }


    @Override
    protected void onSdkOk(){
        //第一次安装
        if (isFirstApp()) {
            // The flag is written before logging, so later starts read "1" and skip both install
            // events, while the open events below fire on every start.
            mActiivty.setStorge(FIRST_APP, "1");
            onFBCustomEvent(FBConstants.APP_INSTALL);
            onAdjustEvent(AdjustConstants.FIRST_OPEN);
        }
        onFBCustomEvent(FBConstants.APP_OPEN);
        onTalkingDataCustomEvent(TDConstants.APP_OPEN);
    }

    private boolean isFirstApp(){
        String value=mActiivty.getStorge(FIRST_APP,"");
        // Only an empty stored value counts as a first run.
        return value.length()<=0;

    }

    @Override
    public void setResponse(LdJson json) {
        // getStr returns "" when "chargeex" is missing, so the channel becomes empty instead of
        // keeping its old value.
        this.channel_id = json.getStr("chargeex");
    }


    @Override
    public String onRoleLvlUp(LdJson ldJson){
        final LdJson json = ldJson;
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int level = json.getInt("level");
                LdUtil.log("fb logger level" + level);
                Fb.getInstance().loggerLevel(level);
            }
        });
        // Unlike the other commands this returns null, so CallMethod logs "ret:null" and
        // callNative hands null back.
        return null;
    }

    @Override
    public String onTutorial(LdJson ldJson){
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LdUtil.log("fb logger tutorial");
                Fb.getInstance().loggerTutorial();
            }
        });
        return "";
    }

    @Override
    public String onCustomEvent(LdJson ldJson){
        final LdJson json = ldJson;
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String eventStr = json.getStr("event");
                String market = json.getStr("market");
                if(market.equals("FB")){
                    onFBCustomEvent(eventStr);
                }else if(market.equals("AF")){

                }else if(market.equals("Adjust")){
                    onAdjustEvent(eventStr);
                }else if(market.equals("TD")){
                    onTalkingDataCustomEvent(eventStr);
                }
            }
        });
        return "";
    }
    private void onFBCustomEvent(String eventStr){
        LdUtil.log("fb logger eventStr" + eventStr);
        Fb.getInstance().logEvent(eventStr);
    }
    private void onAdjustEvent(String eventStr){
        LdUtil.log("Trigger Adjust:" + eventStr);
        // eventStr is used directly as the Adjust event token, so the page must send a token, not
        // a readable name.
        AdjustEvent adjustEvent = new AdjustEvent(eventStr);
        Adjust.trackEvent(adjustEvent);
    }
    private void onTalkingDataCustomEvent(String eventStr){
        eventStr.trim();
    }




    @Override
    public String doOpenCenter(LdJson ldJson){
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EGSDK.getInstance().openUCenter();
            }
        });
        return "";
    }

    @Override
    public String doFeed(LdJson ldJson) {
        final LdJson json = ldJson;
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> infoMap = new HashMap<String, String>();
                infoMap.put("Url", json.getStr("url"));
                Fb.getInstance().feed(infoMap, new Fb.FeedCallback(){
                    @Override
                    public void onFeedResult(int code) {
                    }
                });

            }
        });

        return "";
    }

    @Override
    public String doPay(LdJson ldJson) {
        final LdJson json = ldJson;
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String,String> infoMap = new HashMap<String, String>();

                infoMap.put("goods_id", json.getStr("goods_id"));
                String goods_name = json.getStr("goods_name");
                infoMap.put("goods_name", goods_name);
                infoMap.put("role_id", json.getStr("role_id"));
                infoMap.put("role_level", json.getStr("role_level"));
                infoMap.put("server_id", json.getStr("server_id"));
                infoMap.put("pay_description",json.getStr("ext"));
                infoMap.put("notify_cp_url",json.getStr("notify_cp_url"));
                infoMap.put("role_vip",json.getStr("role_vip"));
                double money = json.getDouble("cost");
                String currency = json.getStr("currency");
                EGSDK.getInstance().pay(infoMap, new EGSDK.PayCallback() {
                    @Override
                    public void onPayResult(int code) {
                        Map<String,String> infoMap = new HashMap<String, String>();
                    }
                });
            }
        });
        return "";
    }

    @Override
    public String doBindAccount(LdJson ldJson){
        final LdJson json = ldJson;
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String type = json.getStr("type");
                EGSDK.getInstance().bindingUser(type, new EGSDK.BindindCallback() {
                    @Override
                    public void onBindResult(int code, final EGSDK.UserInfo userinfo) {
                        final LdJson json = new LdJson();
                        json.addStr("cmd","onBindAccount");
                        onOpUser(userinfo, json);
                    }
                });
            }
        });

        return "";
    }



    /**
     * Adds plat_uid and the two bound flags as strings; for example account bound and email not
     * bound give isBindAccount "1" and isBindEmail "0". callJs is posted to the UI thread because
     * Android requires WebView calls there. A null userinfo sends nothing.
     */
    protected void onOpUser(final EGSDK.UserInfo userinfo, LdJson json) {
        if(userinfo!=null) {
            json.addStr("plat_uid", userinfo.cp_uid);
            json.addStr("isBindAccount", userinfo.is_account_bound ? "1" : "0");
            json.addStr("isBindEmail", userinfo.is_email_bound ? "1" : "0");
            final LdJson finalJson = json;
            mActiivty.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LdUtil.callJs(finalJson,mWebView);
                }
            });
        }
    }


    /**
     * Sends a message carrying only cmd onLoginOut, posted to the UI thread for the WebView.
     */
    protected void onLoginOut(){
        final LdJson json = new LdJson();
        json.addStr("cmd","onLoginOut");
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LdUtil.callJs(json, mWebView);
            }
        });
    }

    @Override
    public String login(LdJson ldJson){
        LdUtil.log("to login at once ");
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EGSDK.getInstance().login();
            }
        });

        return "";
    }

    @Override
    public String logout(LdJson ldJson) {
        LdUtil.log("to logout at once ");
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EGSDK.getInstance().switchAccount();
            }
        });
        return "";
    }

    @Override
    public String onCreateRole(LdJson ldJson) {
        return "";
    }


    @Override
    public String onEnterGame(LdJson ldJson) {
        final LdJson json = ldJson;
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String roleld = json.getStr("roleId");
                int level = json.getInt("roleLvl");
            }
        });

        return "";

    }

    @Override
    public String onRechargeSuccess(LdJson ldJson) {
        final LdJson json = ldJson;
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double money = json.getDouble("cost");
                String currency = json.getStr("currency");

                String goodsName =  json.getStr("goods_name");

                LdUtil.log("money:"+money +" currency:"+currency);
                Fb.getInstance().logPurchase(money, currency);
                AdjustEvent adjustEvent = new AdjustEvent(AdjustConstants.PURCHASES);
                adjustEvent.setRevenue(money,currency);
                Adjust.trackEvent(adjustEvent);
            }
        });
        return "";
    }

    @Override
    public String exit(LdJson ldJson) {
        return "";
    }

    /**
     * Sends the page a bare {"cmd":"bindSuccess"} only when the code equals EG_BIND_EMAIL_SUCESS;
     * other results send nothing, unlike doBindAccount.
     */
    public String bindUser(LdJson josn){
        final LdJson json = josn;
        mActiivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String type = json.getStr("type");
                EGSDK.getInstance().bindingUser(type, new EGSDK.BindindCallback() {
                    @Override
                    public void onBindResult(int code, EGSDK.UserInfo userinfo) {
                        if(code == EGSDK.EG_BIND_EMAIL_SUCESS){
                            LdUtil.callJs("bindSuccess",mWebView);
                        }
                    }
                });
            }
        });

        return "";
    }
}
