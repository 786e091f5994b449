/*
 * Registers a new account from an account name and password, binds it, then logs in with the same
 * credentials. The bind button validates both fields and the agreement toggle, then sends the
 * account and an MD5 of the password to doBindingRegister. Its callback reads the account and pwd
 * fields saved at click time, so they must still hold the last submitted values. A zero code leads
 * to a login, a bind report and the host activity finishing. A non-zero code from either request
 * is shown as a toast and leaves the screen open.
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
import android.widget.ImageView;

import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

@SuppressLint("NewApi")
public class LoginBandingEGAccountFragment extends BaseFragment {
	private static String TAG = "LoginBandingEGAccountFragment";
	private Button bandingBtn;
	private Activity mActivity;
	private Button serviceBtn;
	private ImageView selectIb;
	private String pwd;
	private View view;
	private EditText pwdEt;
	private EditText accountEt;
	private String account;
	private ImageView closeBtn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mActivity must be set before the getView lookups below, because they resolve view ids
		// through it.
		mActivity=getActivity();
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_banding_eg_fragment_layout"), null);
		bandingBtn = (Button)this.getView("eg_new_pay_reg_or_banding_btn");
		serviceBtn = (Button)this.getView("eg_new_pay_reg_banding_service_btn");
		selectIb = (ImageView)this.getView("eg_new_pay_reg_banding_select_ib");
		pwdEt = (EditText)this.getView("eg_new_pay_reg_banding_input_pwd_et");
		accountEt = (EditText)this.getView("eg_new_pay_reg_banding_account_et");
		closeBtn=(ImageView)this.getView("eg_new_bind_eg_close_btn");
		return view;
	}

	/**
	 * Finds a child of the inflated layout by its resource name, so it only works after
	 * onCreateView has assigned view.
	 */
	private View getView(String name) {
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fields the listeners use are assigned in onCreateView, which runs before this.
		initListeners();
	}

	private void initListeners() {
		EGUtil.log(TAG, "initListeners...");
		bandingBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				pwd = pwdEt.getText().toString();
				account = accountEt.getText().toString();
				// checkRegisterPwd returns an error message for bad input and null when both
				// fields pass; only null lets the request go out.
				String inputValidErr = EGUtil.checkRegisterPwd(context,account, pwd);
				if (inputValidErr!=null) {
					UiUtil.showToast(context, inputValidErr);
				}else {
					// Only the exact tag "no" blocks the request; any other tag, including an
					// unset one, counts as agreed.
					String tag = (String) selectIb.getTag();
					if ("no".equals(tag)) {//判断服务协议是否勾选
						UiUtil.showToast(context,
								RUtils.getString(context, "eg_string_user_reg_not_checked_hint"));
					}else {
						// The loading indicator stays up through both the bind request and the
						// follow-up login, and the callbacks dismiss it.
						UiUtil.showLoading(context);
						NetWorkMgr.getInstance().doBindingRegister(account, EGUtil.md5(pwd), callback);
					}
				}
			}
		});
		//服务协议勾选标志按钮
		final Drawable selected = RUtils.getDrawable(context, "eg_new_reg_fuwu_selected_gb");
		final Drawable unSelected = RUtils.getDrawable(context, "eg_new_reg_fuwu_unselected_gb");
		selectIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the tag between "yes" and "no" and swaps the background to match. An unset
				// tag is handled like "no", so the first tap sets it to "yes".
				String tag = (String)selectIb.getTag();
				if ("yes".equals(tag)) {
					selectIb.setTag("no");
					selectIb.setBackground(unSelected);
				}else {
					selectIb.setTag("yes");
					selectIb.setBackground(selected);
				}
			}
		});
		//简约协议查看按钮
		serviceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//jump to disclaimer page.
				Intent intent = new Intent(context,DisclaimersNewActivity.class);
				context.startActivity(intent);
			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the game itself started the bind, closing reports EG_CODE_CANCEL and ends
				// the activity; otherwise the dialog switches to the "BindAll" fragment.
				if (EGLoginMgr.getInstance().isGameBindEG) {
					EGSDKMgr.getInstance().notifyBindFinalResult(EGSDK.EG_CODE_CANCEL, null);
					mActivity.finish();
				}else{
					NewMainDialogActivity.getInstance().createFragmentForDialog("BindAll");
				}
			}
		});
	}
	
	/**
	 * 回调。
	 */
	private NetWorkMgr.EGNetCallBack callback = new NetWorkMgr.EGNetCallBack() {
		
		@Override
		public void onResult(int code, NetWorkMgr.NetworkResult result) {
			if(code == 0) {
				// Logs in with the account and MD5 password that were just registered.
				NetWorkMgr.getInstance().doLogin(account, EGUtil.md5(pwd), new EGCallback.LoginCallback() {
					@Override
					public void onLoginResult(int code, EGUserInfo userInfo) {
						UiUtil.dissmissLoading(context);
						if (code != 0) {
							UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
						}else {
							//绑定成功
							UiUtil.showToast(context, RUtils.getString(context, "eg_new_pay_banding_header"));
							// On a zero login code the bound info is passed with "0". regAccDone
							// and notifyBindFinalResult then receive the same code (0) and
							// userInfo before the activity held in context is finished.
							newBindInfoByVistorBound("0", userInfo);
							regAccDone(account,pwd,code,userInfo);
							EGSDKMgr.getInstance().notifyBindFinalResult(code, userInfo);
							context.finish();
						}
					}
				});
			}else {
				// A failed bind skips the login, so the loading indicator is dismissed here
				// instead.
				UiUtil.dissmissLoading(context);
				UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
			}
		}
	};
}
