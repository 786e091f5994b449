/*
 * Bridge whose @JavascriptInterface methods let a web page in the hosting Activity drive the SDK:
 * report a recharge result, log out or close, read the login token, copy text, close or re-request
 * the ad page, suppress an ad and follow banner links. All of them act on the one Activity given
 * to the constructor. After a successful recharge, center payment resets and reloads the Center
 * page, while any other payment type refreshes EG point and price data and moves on to a payment
 * view.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.rensara.sdk.activity.Center;
import com.rensara.sdk.activity.HrefWebActivity;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.utils.DateTimeUtils;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EGCenterPlugin {
    private static String TAG = "EGCenterPlugin";
    public interface RechargeCallBack {
        public void onRechargeResult(int code);
    }

    private Activity mActivity;


    public EGCenterPlugin(Activity activity) {
        mActivity = activity;
    }

    /**
     * True only when EGSDKMgr reports the payment type "center"; any other value, null included,
     * gives false.
     */
    public boolean isCenterPayment(){
        boolean flag = false;
        String paymentType = EGSDKMgr.getInstance().getPaymentType();
        if ("center".equals(paymentType))
            flag = true;
        return  flag;
    }

    public void setPaySDKProviderId(String providerName) {
        // Creates the shared pay-info map on first use, then records the provider under
        // "PaySDK-ProviderId", replacing any earlier value.
        if (EGPayMgr.getInstance().mPayInfo == null)
            EGPayMgr.getInstance().mPayInfo = new HashMap<String, String>();
        EGPayMgr.getInstance().mPayInfo.put("PaySDK-ProviderId", providerName);
    }

    @JavascriptInterface
    public void SuccessRecharge(int code) {
        resultRecharge(code);
    }

    /**
     * Handles the result of a purchase.
     */
    private  void resultRecharge(int code){

        if (code != 0)   {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity, "eg_string_pay_err_eg_fortume_order"));
        } else {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity, "eg_new_pay_center_plugin"));
            if (!isCenterPayment()) {
                UiUtil.showLoading(mActivity);
                NetWorkMgr.getInstance().doRequestEGPointAndPrice(new NetWorkMgr.EGNetCallBack() {
                    @Override
                    public void onResult(int code, NetWorkMgr.NetworkResult result) {

                        EGUtil.log(TAG, result.result);
                        UiUtil.dissmissLoading(mActivity);
                        // The activity is finished before the result is checked, so the toast or
                        // next view appears after this page has been asked to close.
                        mActivity.finish();
                        if (code != 0) {
                            UiUtil.showToast(mActivity, code + RUtils.getString(mActivity, "eg_string_pay_err_eg_get_fail"));
                        } else {
                            // When compareEGPointPrice is true the payway chooser opens; otherwise
                            // the EG-point view opens with the EG-only and "enough" constants.
                            if (EGPointPay.compareEGPointPrice()){
                                EGSDKMgr.getInstance().showChoosePayway();
                            } else{
                                EGPointPay.showView(EGPayMgr.THIRDPAY_EG_ONLY, EGPointPay.EGPOINT_PAY_ENOUGH);
                            }
                        }
                    }
                });
            }else {
                if (mActivity instanceof Center){
                    final Center center = (Center) mActivity;
                    // the page calls in on WebView's bridge thread; WebView methods belong on the UI thread
                    center.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Steps back through the whole web history before reloading, so the
                            // Center page returns to its first entry with fresh data.
                            while(center.canGoBack()){
                                center.webViewGoBack();
                            }
                            center.webViewReload();
                        }
                    });
                }
            }
        }
    }
    @JavascriptInterface
    public void logout() {
        mActivity.finish();
        EGLoginMgr.getInstance().logOut();
    }

    @JavascriptInterface
    public void cancel() {
        mActivity.finish();
    }

    @JavascriptInterface
    public String getToken() {
        return EGLoginMgr.getInstance().mUserInfo.token;
    }

    @JavascriptInterface
    public void toCopy(String code) {
        ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 将要复制的内容  code  放在剪切板中
        cmb.setText(code.trim());
        UiUtil.showToast(mActivity, code + " " + RUtils.getString(mActivity, "eg_ucenter_tocope_success"));
    }

    @JavascriptInterface
    public void close(String id) {
        Log.i(TAG,"type = " + id);
        // "adv" closes the page and reports 1 to the ad callback, ending the flow AdvMgr started;
        // any other id keeps this page open and fetches ad data again.
        if ("adv".equals(id)){
            mActivity.finish();
            AdvMgr.getInstance().notifyLoadWebFinalResult(1);
        }else{
           AdvMgr.getInstance().getAdvertiseData(mActivity);
        }
    }

    @JavascriptInterface
    public void noMoreShow(String id,boolean nomore){
        // Checking the box stores the current Unix time under the ad id, which AdvMgr.isSaveAdv
        // later compares to expire the key; unchecking deletes the key at once.
        if (nomore){
             String saveTime = String.valueOf(DateTimeUtils.getCurrentUnixTimestamp());
             EGPreference.setAdvId(mActivity,id,saveTime);
        }else {
             EGPreference.removeAdvKey(mActivity,id);
        }
    }

    @JavascriptInterface
    public void clickBanner(String platForm,String url){
        String skipUrl = getSkipUrl(url);
        // Only the exact value "self" opens the link in HrefWebActivity; any other platform goes
        // to a system chooser for an ACTION_VIEW intent.
        if (platForm.equals("self")){
            skipSelfWeb(skipUrl);
        }else {
            skipBrowse(skipUrl);
        }
    }

    private void skipBrowse(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        mActivity.startActivity(Intent.createChooser(intent,RUtils.getString(mActivity,"eg_new_choose_browse")));
    }

    private void skipSelfWeb(String url){
        Intent intent = new Intent(mActivity, HrefWebActivity.class);
        intent.putExtra("href_url", url);
        mActivity.startActivity(intent);
    }

    /**
     * Keeps only those query keys of the link that EGUtil.getWebUrl supplies values for, using the
     * SDK's values: for a?uid=&x=1 where only uid is known, the result is a with uid set and x
     * dropped.
     */
    private String getSkipUrl(String url){
        Map<String, String> keyByUrl = EGUtil.getKeyByUrl(url);

        HashMap<String, String> params = EGUtil.getWebUrl("yes",mActivity);
        HashMap<String, String> urlParams = new HashMap<>();
        Set<String> keySet = keyByUrl.keySet();
        for (String key : keySet){
            if (params.containsKey(key)){
                urlParams.put(key,params.get(key));
            }
        }
        // The regex [?] matches a literal question mark, so this keeps the address before the
        // query string.
        String httpUrl = url.split("[?]")[0];
        return EGHttpUtil.pingGetUrl(httpUrl, urlParams);
    }
}
