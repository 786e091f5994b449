/*
 * Takes the E-point payment password and spends E-points for the current purchase. On opening it
 * fills in the remaining balance and the price; with no server price it calls
 * EGPointPay.payEGPoint("only") and leaves the amount blank. Confirm reuses an order id stored in
 * EGPreference, or first requests one and saves it, then sends that order id with an MD5 of the
 * password. Success reports final result 0 and closes the host, and onDestroy wipes the stored
 * order id so the next screen starts a fresh order.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * @category EG点支付密码输入
 */
public class PayEGPointInputPwdFragment extends BaseFragment {

	private static String TAG = "PayEGPointInputPwdFragment";
	private View view;
	private TextView amountMoney;
	private TextView egpointTv;
	private EditText pwdEt;
	private Button confirmBtn;
	private Activity mActivity;
	private ImageButton closeBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = View.inflate(context,
				RUtils.getLayoutId(context, "eg_new_pay_egpay_input_fragment_layout"),
				null);
		// Set before getView, which resolves ids against it.
		mActivity = getActivity();
		amountMoney = (TextView) getView("eg_new_pay_input_orderid_number_tv");
		pwdEt = (EditText) getView("eg_new_pay_egpoint_input_pwd_et");
		confirmBtn = (Button) getView("eg_new_pay_input_ensure_buy_btn");
		egpointTv = (TextView) getView("eg_new_pay_egpoint_remainder_tv");
		closeBtn = (ImageButton) getView("eg_new_egpay_close_img");
		return view;
	}

	private View getView(String name) {
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Data is filled in before the listeners are set; both need the view fields from
		// onCreateView.
		initDatas();
		initListeners();
	}

	/**
	 * 说明指示字符串View添加点击监听事件
	 */
	private void initListeners() {

		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pwd = pwdEt.getText().toString();
				// A non-null message stops the payment; the loading indicator appears only once
				// the input passes.
				String inputValidErr = EGUtil.checkPwd(mActivity, pwd);
				if (inputValidErr != null) {
					UiUtil.showToast(context, inputValidErr);
				} else {
					UiUtil.showLoading(context);
					String orderId = EGPreference.getOrderid(context);
					EGUtil.log(TAG,"orderId "+orderId);
					// An order id saved by an earlier try on this screen is reused, so a retry
					// after a wrong password skips the order request.
					if(TextUtils.isEmpty(orderId)){
						NetWorkMgr.getInstance().doGetPurchaseOrderId("110",callback);
					} else {
						NetWorkMgr.getInstance().doResumeEGPoint(orderId,EGUtil.md5(pwd),payCallBack);
					}
				}
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EGSDKMgr.getInstance().showPayviewByBack(getActivity());
			}
		});
	}

	/**
	 * Kept so the order-id callback can hash it once the order exists.
	 */
	private String pwd;

	private NetWorkMgr.EGNetCallBack callback = new NetWorkMgr.EGNetCallBack() {
		
		public void onResult(int code, NetWorkMgr.NetworkResult result) {
			if(code == 0){
				String orderId = result.result;
				// Saved so that later confirms take the reuse branch in the click handler.
				EGPreference.saveOrderId(context, orderId);
				NetWorkMgr.getInstance().doResumeEGPoint(orderId,EGUtil.md5(pwd),payCallBack);
			} else {
				UiUtil.dissmissLoading(context);
				UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
			}
		}
	};
	
	/**
	 * Counts code-2007 replies over this fragment's life and is never reset.
	 */
	private int numberFlag = 0;
	private NetWorkMgr.EGNetCallBack payCallBack = new NetWorkMgr.EGNetCallBack() {
		
		public void onResult(int code, NetWorkMgr.NetworkResult result) {
			UiUtil.dissmissLoading(context);
			if (code == 0) {
				EGPayMgr.getInstance().notifyPayFinalResult(0);
				context.finish();
			} else {
				if(code == 2007){
					numberFlag++;
					// Example: the first and second 2007 replies only show the message; the third
					// makes numberFlag 3, reports final result 2 and finishes the host, and the
					// toast is still shown after that.
					if(numberFlag > 2){
						EGPayMgr.getInstance().notifyPayFinalResult(2);
						context.finish();
					}
				}
				UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		pwdEt.setFocusable(true);
		pwdEt.setFocusableInTouchMode(true);
		pwdEt.requestFocus(); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the order id so the next payment does not reuse it.
		EGPreference.saveOrderId(context,"");
	}
	
	private void initDatas(){
		String egpoint  = RUtils.getString(context,"eg_new_pay_tv_eg_dian");
    	egpoint = egpoint.replace("+++", NetWorkMgr.egpoint);//剩余的E点数量
    	egpointTv.setText(egpoint);
    	      
		Map<String,String> payInfo = EGPayMgr.getInstance().mPayInfo;
		
		// If the price is missing or empty, the amount text is left unset.
		if(payInfo.containsKey("server_price") == false || payInfo.get("server_price").isEmpty()){
			EGPointPay.payEGPoint("only");
			// 没有价格时无法显示金额
			return;
		}
		String sPrice = payInfo.get("server_price");
		String sOrderIdNumber  = RUtils.getString(context,"eg_new_pay_choose_orderId_number");
		BigDecimal bd = new BigDecimal(sPrice);
		DecimalFormat df = new DecimalFormat("######");
    	// "+++" becomes the price as given and "---" becomes the price times 100 with no decimals;
    	// for example, "2.5" gives 250.0, shown as "250".
    	sOrderIdNumber = sOrderIdNumber.replace("+++", sPrice).replace("---", df.format(bd.doubleValue() * 100));
    	amountMoney.setText(sOrderIdNumber);
    	EGUtil.log(TAG,"sOrderIdNumber = " + sOrderIdNumber);
	}
}
