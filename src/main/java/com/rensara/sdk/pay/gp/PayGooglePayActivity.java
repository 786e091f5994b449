/*
 * Activity that hosts one in-app purchase. onCreate shows loading and requests an order ID from
 * the server. On success it stores that ID as order_id in the shared pay info, then reads the
 * stored billing key, initializes GGPay with this activity's listener and starts setup. Once
 * GGPay's inventory check succeeds it calls startbuy, which launches the purchase for goods_id and
 * order_id. The listener maps GGPay codes to final pay results and finishes the activity, while
 * onActivityResult forwards the purchase request back to GGPay.
 */
package com.rensara.sdk.pay.gp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rensara.sdk.activity.BaseActivity;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Map;

public class PayGooglePayActivity extends BaseActivity {

    private static final String TAG = "PayGooglePayActivity";
    private Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        UiUtil.showLoading(mActivity);
        NetWorkMgr.getInstance().doGetPurchaseOrderId("1", callback);
    }

    private NetWorkMgr.EGNetCallBack callback = new NetWorkMgr.EGNetCallBack() {
        @Override
        public void onResult(int eventCode, NetWorkMgr.NetworkResult result) {
            UiUtil.dissmissLoading(mActivity);
            switch (eventCode) {
                case 0:
                    Map<String, String> mPayInfo = EGPayMgr.getInstance().mPayInfo;
                    // Stores the server-issued order ID where startbuy reads it later.
                    mPayInfo.put("order_id", result.result);
                    // Ensures googlePay runs on the UI thread, whichever thread delivers the
                    // callback.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            googlePay();
                        }
                    });
                    break;
                // On any non-zero code the user sees the mapped message and the activity closes.
                default:
                    UiUtil.showToast(mActivity, StateCodeUtil.getStringByCode(mActivity, eventCode));
                    mActivity.finish();
                    break;
            }
        }
    };

    private void googlePay() {
        String googleKey = EGPreference.getCfgGoogleKey(EGSDKImpl.getInstance().getContext());
        // Without a stored key only a toast is shown, and no billing setup is attempted.
        if (googleKey == null) {
            UiUtil.showToast(mActivity, StateCodeUtil.getStringByCode(mActivity, StateCodeUtil.NO_GOOGLE_KEY));
        } else {
            // Passes this activity's listener so that billing outcomes come back here.
            GGPay.getInstance().init(googleKey, "https://api.gamepay.example/gamepaysdk/pay/sdk/google_pay", mGGPayListener);
            GGPay.getInstance().setupAndHandlePaid(mActivity);
        }
    }

    public void startbuy() {
        Map<String, String> mPayInfo = EGPayMgr.getInstance().mPayInfo;
        final String productId = mPayInfo.get("goods_id");
        final String orderId = mPayInfo.get("order_id");
        // If either value is missing, no purchase is launched and no result is reported.
        if (orderId != null && productId != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EGUtil.log(TAG, "orderId..." + orderId);
                    GGPay.getInstance().pay(productId, orderId);
                }
            });

        }
    }

    private GGPay.GGPayListener mGGPayListener = new GGPay.GGPayListener() {
        @Override
        public void onResult(int code, boolean fromOnQueryInventoryFinish) {
            // Fresh success reports 0, failure 2 and already-owned 1. A recovered success (flag
            // true) reports nothing, but the activity still finishes.
            if (code == GGPay.GGPayListener.GGPAY_SUCCESS && !fromOnQueryInventoryFinish) {
                EGPayMgr.getInstance().notifyPayFinalResult(0);
            } else if(code == GGPay.GGPayListener.GGPAY_FAIL) {
                EGPayMgr.getInstance().notifyPayFinalResult(2);
            } else if(code == GGPay.GGPayListener.GGPAY_OWN) {
            	EGPayMgr.getInstance().notifyPayFinalResult(1);
            }
            mActivity.finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the purchase request code is forwarded to the billing helper.
        if (GGPay.RC_REQUEST == requestCode) {
            GGPay.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
