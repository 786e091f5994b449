/*
 * Coordinates in-app payment. preparePay checks that the required order fields are present and
 * reports failure code 2 at once if any is missing. checkWhichPay picks a route from the
 * configured third-party pay mode and the role level, asking the server when the mode is neither
 * "yes" nor "only". The routes lead to a pay-way chooser, EG point payment or
 * PayGooglePayActivity. mPayInfo and mPayCallback are overwritten by each entry call and read by
 * the later steps.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.sdk.pay.gp.PayGooglePayActivity;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Map;

public class EGPayMgr {

	private static final String TAG = "EGPayMgr";
	
	public static final String PAY_GOOGLE_TYPE = "1";
	public static final String PAY_ONESTORE_TYPE = "4";
    public static final String PAY_PAYPAL_TYPE = "6";
    public static final String PAY_EGPOINT_TYPE = "110";
	public static final String PAY_STRIPE_TYPE = "7";

    /**
     * Values compared against the configured third-party pay mode and against the server's answer.
     */
    public static final String THIRDPAY_ALL_YES = "yes";
    public static final String THIRDPAY_EG_ONLY = "only";
    public static final String THIRDPAY_GP_NO = "no";

    public static final String CP_TOKEN = "test";

	private static EGPayMgr mInstance;
	
	public EGSDK.PayCallback mPayCallback;
	public Map<String, String> mPayInfo;
	public Purchase mPurchase;
	
	public static class Purchase {
		/**
		 * Code 2 is both the reset value for clear and the failure code this class reports.
		 */
		public int code = 2;
		public String mOrderId;
		public String mEGGoodsId;
		public String mPID;
		public String mPName;
		
		public void clear(){
			mOrderId = null;
			mPID = null;
			mPName = null;
			code = 2;
		}
	}
	
	public static interface PurchaseCallback {
		public void onPurchaseResult(int code, Purchase purchase);
	}

	public static EGPayMgr getInstance() {
		if (mInstance == null) {
			mInstance =  new EGPayMgr();
		}
		return mInstance;
	}
	
	public int preparePay(Map<String, String> payInfo, EGSDK.PayCallback payCallback) {
		mPayInfo = payInfo;
		mPayCallback = payCallback;
		int code = checkAndEnsurePayInfo(payInfo);
		// A failing code is sent to the callback and also returned, so the caller gets it both
		// ways.
		if(code != 0){
			 notifyPayFinalResult(code);
		}
		return code;
	}

	private int checkAndEnsurePayInfo(Map<String, String> payInfo) {

		String goods_id = payInfo.get("goods_id");
		String goods_name = payInfo.get("goods_name");
		String role_id = payInfo.get("role_id");
		String server_id = payInfo.get("server_id");
		String pay_description = payInfo.get("pay_description");

		// All five fields must be non-empty, and role_level is not among them.
		if(TextUtils.isEmpty(pay_description) || TextUtils.isEmpty(server_id) || TextUtils.isEmpty(role_id)
				|| TextUtils.isEmpty(goods_name) || TextUtils.isEmpty(goods_id)){
			return 2;
		}
		return 0;
	}

	public void notifyPayFinalResult(int code) {
		EGUtil.log(TAG, "notifyPayFinalResult:" + code);
		// With no callback, the result is only logged.
		if(mPayCallback != null){
			mPayCallback.onPayResult(code);
		}
	}
	
	public void checkWhichPay(Map<String, String> payInfo, EGSDK.PayCallback payCallback){
		// No field check happens on this path, and role_level is read later from the map stored
		// here.
		mPayInfo = payInfo;
		mPayCallback = payCallback;
		checkPayGpOrEGPoint();
	}

	private void checkPayGpOrEGPoint() {
		final Activity context = EGSDKImpl.getInstance().getContext();
        // The configured mode string selects the branch below.
        String egpointState = EGPreference.getCfgThirdPay(context);

        // A non-numeric or missing "role_level" counts as level 0. For example, with rolelevel 10
        // and role_level 11, the choice is offered, but with 10 it goes straight to Google.
        int iLevel = Integer.valueOf(EGPreference.getCfgParams(context, "rolelevel", "0"));
        int pLevel = EGUtil.str2Int(mPayInfo.get("role_level"), 0);

        boolean isPayEGPointCfg = pLevel > iLevel;

        switch (egpointState){
            case THIRDPAY_ALL_YES:
                if (isPayEGPointCfg) {
					EGSDKMgr.getInstance().showChoosePayway();
				} else {
					payGoogle();
				}
                break;

            case THIRDPAY_EG_ONLY:
                // "only" goes straight to EG point payment with no level check.
                payEGPoint(THIRDPAY_EG_ONLY);
                break;

            // "no" falls through to default, so it is handled like an unknown mode by asking the
            // server.
            case THIRDPAY_GP_NO:

			default:
                NetWorkMgr.getInstance().getThirdpayUser(new NetWorkMgr.EGNetCallBack(){
                    @Override
                    public void onResult(int stateCode, NetWorkMgr.NetworkResult result) {
                        if (stateCode == 0) {
                            String result_status = result.result;

                            // A server "yes" offers the choice whatever the role level, and any
                            // other answer goes to Google payment.
                            switch (result_status) {
                                case THIRDPAY_ALL_YES:
                                    EGSDKMgr.getInstance().showChoosePayway();
                                    break;

                                default:
									payGoogle();
                            }
                        } else {
                            UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, stateCode));
                            // On a request failure, code 2 goes straight to mPayCallback after the
                            // toast.
                            mPayCallback.onPayResult(2);
                        }
                    }
                });
        }
    }

   private void payEGPoint(String egpoint_only) {
       EGPointPay.payEGPoint(egpoint_only);
   }

	public void payGoogle() {
		final Activity context = EGSDKImpl.getInstance().getContext();
		boolean isGoogle = EGUtil.isGoogleExist(context);
		// Without Google services, a toast is shown and the payment ends as failed.
		if(isGoogle){
			// PayGooglePayActivity carries the Google payment on from here.
			Intent intent = new Intent(context, PayGooglePayActivity.class);
			context.startActivity(intent);
		}else{
			UiUtil.showToast(context, RUtils.getString(context, "eg_string_install_gg_tip"));
			notifyPayFinalResult(2);
		}
	}

}
