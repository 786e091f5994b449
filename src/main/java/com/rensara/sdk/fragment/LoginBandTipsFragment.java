/*
 * Gives a guest two choices. The first continues as a guest, completing login with the current
 * user through notifyFastLoginByFragment. The second opens the BindAll screen to bind an account.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

public class LoginBandTipsFragment extends BaseFragment{

	private static String TAG = "LoginBandTipsFragment";

	private View mView;
	private Activity mActivity;
	private Button guestLoginBtn;
	private Button relateBtn;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(RUtils.getLayoutId(context, "eg_new_login_guest_bind_tips_fragment_layout"),
				null);
		mActivity = getActivity();
		guestLoginBtn = (Button) getView("eg_new_login_bind_tip_guest_login");
		relateBtn = (Button) getView("eg_new_login_bind_tip_relate_btn");
		return mView;
	}

	private View getView(String name) {
		return mView.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Listeners are installed before the super call, as in LoginBandAllFragment.
		initListener();
		super.onActivityCreated(savedInstanceState);
	}
	

	private void initListener() {
		// Auto login is switched off while this screen is shown.
		EGLoginMgr.getInstance().setAutoLogin(false);
		guestLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, TAG+"-->click guest login again...");
				EGUserInfo userInfo =EGLoginMgr.getInstance().getUserInfo();
				// Code 0 is passed with the current user. notifyFastLoginByFragment parses
				// thirdAccountType as an integer, so that field must hold a number here.
				notifyFastLoginByFragment(0, userInfo);
			}
		});
		relateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, TAG+"-->click relate...");
				// isGameBind is cleared so the back button on BindAll returns here instead of
				// finishing the activity.
				EGLoginMgr.getInstance().isGameBind = false;
				NewMainDialogActivity.getInstance().createFragmentForDialog("BindAll");
			}
		});
	}

}
