/*
 * Binds a new account during payment. The bind button checks the typed account and password,
 * requires the terms toggle to be on, then sends the account and an MD5 of the password to the
 * binding-register request. On success the shared callback logs in with the same account and hash,
 * passes the result to regAccDone and opens the E-point payment view in its binding-success mode.
 * Account, password and hash are kept in fields because the callback runs after the click handler
 * returns.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

/**
 * @category EG注册账号
 */
@SuppressLint("NewApi")
public class PayBandingEGAccountFragment extends BaseFragment {

    private View view;
    private Activity mActivity;
    private EditText pwdEt;
    private EditText accountEt;
    private ImageView selectIb;
    private Button bandingBtn;
    private Button serviceBtn;
	private ImageButton closeBtn;
	private static final String TAG = "PayBandingEGAccountFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_reg_or_banding_fragment_layout"), null);
		// Assigned before the getView calls below, which resolve resource ids against mActivity;
		// setting it later would pass null to RUtils.
		mActivity = getActivity();
		bandingBtn = (Button) getView("eg_new_pay_reg_or_banding_btn");
		serviceBtn = (Button) getView("eg_new_pay_reg_banding_service_btn");
		selectIb = (ImageView) getView("eg_new_pay_reg_banding_select_ib");
		pwdEt = (EditText) getView("eg_new_pay_reg_banding_input_pwd_et");
		accountEt = (EditText)getView("eg_new_pay_reg_banding_account_et");
		closeBtn = (ImageButton) getView("eg_new_pay_reg_bind_close_btn");
		return view;
	}

	/**
	 * Finds a child of the inflated layout by resource name, so it only works once view and
	 * mActivity are set.
	 */
	private View getView(String name) {
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has filled every view field that the listeners use.
		initListeners();
	}

    /**
     * 说明指示字符串View添加点击监听事件
     */
    private void initListeners() {
		EGUtil.log(TAG,"initListeners...");
        bandingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pwd = pwdEt.getText().toString();
				account = accountEt.getText().toString();
				// A non-null return is the message to show, and it stops the request.
				String inputValidErr = EGUtil.checkRegisterPwd(context,account,pwd);
				if(inputValidErr != null){
					UiUtil.showToast(context, inputValidErr);
				} else {
					String tag = (String) selectIb.getTag();
					// Only the exact tag "no" blocks the request; an unset tag lets it through.
					if("no".equals(tag)){
						UiUtil.showToast(context, RUtils.getString(context, "eg_string_user_reg_not_checked_hint"));
					} else {
						// The hash is kept in md5pwd so the login in the callback can reuse it.
						md5pwd = EGUtil.md5(pwd);
						UiUtil.showLoading(context);
						NetWorkMgr.getInstance().doBindingRegister(account, md5pwd, callback);
					}
				}
			}
		});
        
        final Drawable selected = RUtils.getDrawable(context, "eg_new_reg_fuwu_selected_gb");
        final Drawable unSelected = RUtils.getDrawable(context, "eg_new_reg_fuwu_unselected_gb");
        selectIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the toggle state: "yes" becomes "no" with the unselected image,
				// and any other value, including an unset tag, becomes "yes", so the first tap on
				// an untagged image selects it.
				String tag = (String) selectIb.getTag();
				if("yes".equals(tag)){
					selectIb.setTag("no");
					selectIb.setBackground(unSelected);
				} else {
					selectIb.setTag("yes");
					selectIb.setBackground(selected);
				}
			}
		});
        
        serviceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DisclaimersNewActivity.class);
				context.startActivity(intent);
			}
		});
        
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns to the payment view through EGSDKMgr instead of finishing the host.
				EGSDKMgr.getInstance().showPayviewByBack(mActivity);
			}
		});
    }
    
    /**
     * Set by the bind click and read later by the callback.
     */
    private String pwd;
    private String account;
    private String md5pwd;
    
    private NetWorkMgr.EGNetCallBack callback = new NetWorkMgr.EGNetCallBack() {
		
		public void onResult(int code,NetWorkMgr.NetworkResult result ) {
			// Zero is success: login follows with the same account and hash, and the loading
			// indicator stays up until the login answers.
			if(code == 0){
				NetWorkMgr.getInstance().doLogin(account, md5pwd, new EGCallback.LoginCallback() {
					
					public void onLoginResult(int code,EGUserInfo userInfo) {
						
						UiUtil.dissmissLoading(context);
						if(code != 0){
							// A non-zero login code is shown as text through StateCodeUtil, and no
							// payment view opens.
							UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
						}else{
							regAccDone(account, pwd, code,userInfo);
							//下面就是 开始打开第三方。
							EGPointPay.showView(EGPreference.getCfgThirdPay(context),
									EGPointPay.EGPOINT_PAY_BANDING_SUCCES);

						}
					}
				});
			} else {
				// On bind failure the loading indicator is cleared here because no login call
				// follows.
				UiUtil.dissmissLoading(context);
				UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
			}
		}
	};
}
