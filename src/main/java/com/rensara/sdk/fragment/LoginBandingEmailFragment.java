/*
 * Binds an email address to the current account. The commit button trims and validates the
 * address, shows loading and sends it to doBindingEmail. The callback dismisses loading for every
 * code. Only code 0 finishes the activity and reports EG_BIND_EMAIL_SUCESS with the current user
 * info marked as bound. The back button finishes the activity and reports EG_CODE_CANCEL.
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

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

public class LoginBandingEmailFragment extends BaseFragment {
	
	private static String TAG = "LoginBandingEmailFragment";
	private EditText emailAddr;
	private Activity mActivity;
	private View view;
	private ImageButton backBtn;
	private Button commitBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Assigned before the lookups below, because getView resolves ids through mActivity.
		mActivity = getActivity();
		view = View.inflate(context, RUtils.getLayoutId(context,"eg_new_account_bind_email_fragment_layout"), null);
		emailAddr = (EditText) getView("eg_new_account_bind_et_email_add");
		backBtn = (ImageButton) getView("eg_new_account_bind_email_back_btn");
		commitBtn = (Button) getView("eg_new_account_bind_email_btn");
		return view;
	}
	
	private View getView(String name){
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		initListeners();
		setBackImage(backBtn);
	}

	private void initListeners(){
		EGUtil.log(TAG, "initListeners...");
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
				EGSDKMgr.getInstance().notifyBindFinalResult(EGSDK.EG_CODE_CANCEL, null);
			}
		});
		
		commitBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String email = emailAddr.getText().toString().trim();
				// A non-null result is an error message to show; null means the address passed and
				// the request is sent.
				String inputValidErr = EGUtil.checkEmail(mActivity,email);
				if (inputValidErr!=null) {	
					UiUtil.showToast(context, inputValidErr);
				}else {
					UiUtil.showLoading(context);
					NetWorkMgr.getInstance().doBindingEmail(email, BindEmailCallback);
				}
			}
		});
		
	}

	//绑定邮箱的回调方法
	private NetWorkMgr.EGNetCallBack BindEmailCallback = new NetWorkMgr.EGNetCallBack() {		
		@Override
		public void onResult(int code, NetWorkMgr.NetworkResult result) {
			UiUtil.dissmissLoading(context);
			switch (code) {
			case 0:
				// On success the bound email is reported as EGSDKMgr.isBindEmail reports one.
				UiUtil.showToast(context, RUtils.getString(mActivity, "eg_new_account_binding_email_success"));
				mActivity.finish();
				// emailBound is set on the object returned by getUserInfo, and that same object is
				// passed to notifyBindFinalResult.
				EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
				userInfo.emailBound = true;
				EGSDKMgr.getInstance().notifyBindFinalResult(EGSDK.EG_BIND_EMAIL_SUCESS, userInfo);
				break;
			// Any non-zero code keeps the screen open and shows the message StateCodeUtil maps to
			// that code.
			default:
				UiUtil.showToast(context, StateCodeUtil.getStringByCode(context,code));
				break;
			}
		}
	};
}
