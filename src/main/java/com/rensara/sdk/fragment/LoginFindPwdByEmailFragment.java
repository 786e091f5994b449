/*
 * Requests a password reset for an account through the email bound to it. The find button trims
 * both fields, validates them together, shows loading and calls doChgPwdByEmail. The callback
 * dismisses loading. Code 0 shows a success toast and opens the "Login" fragment, while any other
 * code shows the mapped error and keeps the screen. The back button returns to the previous dialog
 * fragment through goBack.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

public class LoginFindPwdByEmailFragment extends BaseFragment {
	private static String TAG = "LoginFindPwdByEmailFragment";
	private EditText egAccount;
	private EditText emailAddr;
	private Button findPwdBtn;
	private ImageButton backBtn;
	private Activity mActivity;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = View.inflate(context, RUtils.getLayoutId(context,"eg_new_email_findpwd_fragment_layout"), null);
		// mActivity is set before the getView calls below, which resolve view ids through it.
		mActivity = getActivity();
		egAccount = (EditText) getView("eg_new_email_change_pwd_et_account");
		emailAddr = (EditText) getView("eg_new_email_change_pwd_et_email_add");
		backBtn = (ImageButton) getView("eg_new_change_pwd_email_back_btn");
		findPwdBtn = (Button) getView("eg_new_email_findpwd_btn");
		TextView versionTv=(TextView)getView("eg_new_version");
		// The version label is filled from EGUtil.getVersionCode each time the view is created.
		versionTv.setText(EGUtil.getVersionCode());
		return view;
	}

	private View getView(String name) {
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListeners();
		setBackImage(backBtn);
	}

	private void initListeners(){
		EGUtil.log(TAG, "initListeners...");
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewMainDialogActivity.getInstance().goBack();
			}
		});
		
		findPwdBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String account = egAccount.getText().toString().trim();
				String email = emailAddr.getText().toString().trim();
				// checkFindPwdAccEmail checks account and email as a pair and returns an error
				// message, or null when both pass.
				String inputValidErr = EGUtil.checkFindPwdAccEmail(context,account, email);
				if (inputValidErr!=null) {	
					UiUtil.showToast(context, inputValidErr);
				}else {
					UiUtil.showLoading(context);
					NetWorkMgr.getInstance().doChgPwdByEmail(account, email, findPwdByEmailCallback);
				}
			}
		});
	}
	
	//找回密码的回调
	private NetWorkMgr.EGNetCallBack findPwdByEmailCallback = new NetWorkMgr.EGNetCallBack() {
		@Override
		public void onResult(int code, NetWorkMgr.NetworkResult result) {
			// Loading is dismissed for every code before the result is handled.
			UiUtil.dissmissLoading(context);
			if (code == 0) {//找回密码成功
				UiUtil.showToast(context, RUtils.getString(context, "eg_new_string_find_pwd_success"));
				// On success the user is sent to the "Login" fragment to sign in.
				NewMainDialogActivity.getInstance().createFragmentForDialog("Login", true);
			} else {
				UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
			}
		}
	};
}
