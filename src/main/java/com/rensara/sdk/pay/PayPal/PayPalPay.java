/*
 * Starts a web payment by asking the server for an order id under pay type "6". The id is stored
 * in the shared EGPayMgr pay info, and a signed, key-sorted parameter string is built from it.
 * H5PayActivity is then opened on EG_PAY_HOST_URL with that string. The class is used through one
 * eagerly created instance, and mActivity is refreshed from EGSDKImpl on each payforPaypal call.
 */
package com.rensara.sdk.pay.PayPal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.rensara.sdk.activity.H5PayActivity;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PayPalPay {
    private static final String TAG = "PayPalPay";

    public static final String EG_PAY_HOST_URL = "https://platform.pay-host.example/";
    private Activity mActivity;

    public static PayPalPay getInstance() {
        return minstance;
    }

    /**
     * Created during class initialization, before any call to getInstance, so getInstance never
     * returns null.
     */
    public static PayPalPay minstance = new PayPalPay();

    public void payforPaypal() {
        mActivity = EGSDKImpl.getInstance().getContext();
        // Without a current activity the payment is abandoned after a log line, and no order
        // request is sent.
        if (mActivity == null) {
            EGUtil.log(TAG, "mActivity为空");
            return;
        }

        // The loading indicator is dismissed in the callback before the state is checked, so it
        // closes on both success and failure.
        UiUtil.showLoading(mActivity);
        // 获取订单号
        NetWorkMgr.getInstance().doGetPurchaseOrderId("6", new NetWorkMgr.EGNetCallBack() {
            @Override
            public void onResult(int state, NetWorkMgr.NetworkResult result) {
                EGUtil.log(TAG, "请求订单返回数据：" + result.result);
                UiUtil.dissmissLoading(mActivity);
                if (state == 0) {
                    // goods_price must already be in the shared map; the new order_id is written
                    // into that same map, so other readers of mPayInfo see this order.
                    Map<String, String> payInfo = EGPayMgr.getInstance().mPayInfo;
                    payInfo.put("order_id", result.result);
                    Log.d(TAG, "order_id的数据：" + payInfo.get("order_id"));
                    Log.d(TAG, "goods_id的数据：" + payInfo.get("goods_id"));
                    Log.d(TAG, "goods_price的数据：" + payInfo.get("goods_price"));
                    // 跳转到 H5界面
                    TreeMap<String, String> map = new TreeMap<String, String>();
                    map.put("currency", "USD");
                    map.put("amount", payInfo.get("goods_price"));
                    map.put("cpExtra", payInfo.get("goods_price"));
                    map.put("cpId", "1");
                    map.put("cpOrderId", payInfo.get("order_id"));
                    String value = "test";
                    String sign = EGUtil.md5Sign(map, value);
                    map.put("sign", sign);
                    Intent intent = new Intent(mActivity, H5PayActivity.class);
                    intent.putExtra("pay_type", "6");
                    intent.putExtra("pay_url", EG_PAY_HOST_URL + "?" + pingurl(map));
                    mActivity.startActivity(intent);
                } else {
                    UiUtil.showToast(mActivity, StateCodeUtil.getStringByCode(mActivity, state));
                }
            }
        });
    }

    /**
     * Joins entries in key order as key=value separated by "&", then drops the leading "&". For
     * example, {amount=1.99, cpId=1} becomes "amount=1.99&cpId=1". Values are appended as they
     * are, and a null map returns null.
     */
    public String pingurl(TreeMap<String, String> dataMap) {
        if (dataMap == null) {
            return null;
        }

        StringBuffer urlBuffer = new StringBuffer();
        Iterator set = dataMap.keySet().iterator();
        String key;
        while (set.hasNext()) {
            key = (String) set.next();
            urlBuffer.append("&").append(key).append("=").append(dataMap.get(key));
        }
        String url = urlBuffer.toString();
        url = url.substring(1, url.length());
        return url;
    }
}
