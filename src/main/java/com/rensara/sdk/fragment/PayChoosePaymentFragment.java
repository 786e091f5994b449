/*
 * Lets the user choose a payment route (E-point, Google Play billing or PayPal) or back out.
 * E-point hands off to EGPointPay and leaves the host open. The Google and PayPal choices start
 * their flows through EGPayMgr or PayPalPay and then finish the host. Backing out reports a cancel
 * to the pay callback stored on EGPayMgr, if one is registered, before finishing.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.pay.PayPal.PayPalPay;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

/**
 * @category EG充值选择
 */
public class PayChoosePaymentFragment extends BaseFragment {

     private static String TAG = "PayChoosePaymentFragment";
    private View view;
    private Activity mActivity;
    private Button egPay;
    private Button googlePay;
    private ImageButton backBtn;
    private Button paypalPay;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_choose_fragment_layout"), null);
		// Must be assigned before getView, which resolves ids against it.
		mActivity = getActivity();
		egPay = (Button)getView("eg_new_choose_payment_egpay_btn");
		googlePay = (Button)getView("eg_new_choose_payment_google_pay_btn");
		backBtn = (ImageButton) getView("eg_new_pay_choose_back_img");
		paypalPay = (Button) getView("eg_new_choose_payment_paypal_btn");
		return view;
	} 
	
	private View getView(String name){
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListeners();
	}

	/**
     * 说明指示字符串View添加点击监听事件
     */
    private void initListeners() {
    	egPay.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		EGUtil.log(TAG,TAG+"thirdpay ----> eg pay");
				// Passes "yes"; the E-point password screen passes "only" when no server price is
				// known.
				EGPointPay.payEGPoint("yes");
        	}
        });

        googlePay.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		EGUtil.log(TAG,TAG+"thirdpay ----> google pay");
				EGPayMgr.getInstance().payGoogle();
				context.finish();


			}
        });
        
        paypalPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EGUtil.log(TAG,TAG+"thirdpay ----> paypal pay");
				PayPalPay.getInstance().payforPaypal();
				context.finish();
			}
		});
        
        backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EGSDK.PayCallback payCallback = EGPayMgr.getInstance().mPayCallback;
				// The callback may be unset, so a cancel is reported only when one exists; the
				// screen closes either way.
				if(payCallback != null){
					payCallback.onPayResult(EGSDK.EG_CODE_CANCEL);
				}
				context.finish();
			}
		});
    }
}
