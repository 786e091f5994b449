/*
 * Shows the login entry screen with four choices: account login, fast guest login and two
 * third-party buttons. Each click stores its choice in loginType and calls loginType(). For games
 * flagged as old, storage permission is requested first, and the stored choice is replayed once
 * permission is granted. doLoginByType opens the "Login" fragment for "eg", starts a guest login
 * for "fast", and hands "fb" and "gp" to fbLogin and gpLogin. A successful guest login saves the
 * returned third-party id as the device id, then either offers binding or shows the already-bound
 * dialog.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

public class LoginEntryNewFragment extends BaseFragment{
	private static String TAG = LoginEntryNewFragment.class.getSimpleName();
	private Button fastLogin;// 首次登录
	private Button egLogin;
	private ImageButton fbLogin;
	private ImageButton gpLogin;
	private Activity mActivity;

	private View view;
	/**
	 * Starts as "eg" and is set by each button before dispatch. It is read again when a permission
	 * result arrives, so it must still hold the last clicked choice.
	 */
	private String loginType = "eg";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mActivity = getActivity();
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_first_login_fragment_layout"), null);
		fastLogin = (Button) getView("eg_new_login_entry_firstlogin");
		egLogin = (Button) getView("eg_new_login_entry_eglogin");
		fbLogin = (ImageButton) getView("eg_new_login_entry_facebook");
		gpLogin = (ImageButton) getView("eg_new_login_entry_google");
		return view;
	}

	private View getView(String name){
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		switch (requestCode){
			// Only the multiple-permission request code is handled here; other codes go to the
			// superclass.
			case PermissionUtils.PERMISSION_MULTIPLE: {
				// If request is cancelled, the result arrays are empty.
				boolean result = PermissionUtils.getRequestPermissionsResult(this, mActivity, permissions,
						grantResults);
				// When getRequestPermissionsResult reports true, the stored loginType is carried
				// out; otherwise no login starts from this callback.
				if (result) {
					doLoginByType();
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void loginType(){
		if (EGSDKMgr.getInstance().getIsOldGame()){
			// 如果时老的游戏,先申请数据读取权限！
			loginByOldGame();
		}else {
			doLoginByType();
		}
	}

	private void loginByOldGame(){
		// When requestPermission returns true the login goes ahead at once; when it returns false
		// the login continues only through onRequestPermissionsResult.
		boolean granted = PermissionUtils.requestPermission(this, mActivity, PermissionUtils.perForSdStore, PermissionUtils.PERMISSION_MULTIPLE);
		if (granted) {
			doLoginByType();
		}
	}

	private void doLoginByType(){
		// Any value other than "eg" goes to fastDoLoginByType, where a value that matches no
		// branch does nothing.
		if (!"eg".equals(loginType)) {
			fastDoLoginByType();
		} else {
			egLogin();
		}
	}

	private void fastDoLoginByType(){
		if ("fast".equals(loginType)){
			fastLogin();
		} else if ("fb".equals(loginType)){
			fbLogin();
		} else if ("gp".equals(loginType)){
			gpLogin();
		}
	}

	private void egLogin(){
		NewMainDialogActivity.getInstance().createFragmentForDialog("Login");
	}

	private void fastLogin(){
		loginGuest();
	}

	/**
		根据userinfo中的游客标志，决定显示绑定提示还是已绑定提示。
	 */
	private void witchShowIsVisitor(EGUserInfo userInfo){
		boolean isVisitor = userInfo.isVisitor();
		if (isVisitor){
			// 游客,需要显示绑定界面
			showBindTipsByFragment(context,userInfo);
		}else {
			// 已绑定，不显示绑定界面
			EGLoginBindMgr.getInstance().isGameGuestLogin = false;
			EGLoginBindMgr.getInstance().showGuestBoundDialog(context);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		initListeners();
	}

	@SuppressLint("NewApi")
	private void initListeners(){
		EGUtil.log(TAG, TAG+ "--------->initListeners");
		// Auto-login is turned off each time the entry listeners are set up.
		EGLoginMgr.getInstance().setAutoLogin(false);
		egLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				EGUtil.log(TAG, TAG + "---- egLogin");
				loginType = "eg";
				loginType();
			}
		});

		fastLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				Log.i(TAG, TAG + "---- fastLogin");
				loginType = "fast";
				loginType();
			}
		});

		fbLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				Log.i(TAG, TAG + "---- facebookLogin");
				loginType = "fb";
				loginType();
			}
		});

		gpLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				loginType = "gp";
				loginType();
			}
		});

	}

	/**
		是否显示绑定提示界面。
	 */
	private void showBindTipsByFragment(Activity context,EGUserInfo userInfo){
		// Both branches end the wait on the guest login, so loading is dismissed before the choice
		// is made.
		UiUtil.dissmissLoading(context);
		boolean canShow = EGLoginBindMgr.getInstance().isShowBindTips(context);
		if (canShow){
			NewMainDialogActivity.getInstance().createFragmentForDialog("BindTips");
		}else{
			// 如果不需要展示绑定提示界面，则不走绑定。
			notifyFastLoginByFragment(0,userInfo);
		}
	}

	// visitor
	private void loginGuest(){
		UiUtil.showLoading(context);
		NetWorkMgr.getInstance().loginFastDeviceInternal(new EGCallback.LoginCallback() {
			@Override
			public void onLoginResult(int code, EGUserInfo egUserInfo){
				if (code == 0) {
					// thirdUid is written under EG_SDK_DEVICEID through both saveString and
					// updateFileByKey, so both stores hold the same id before the visitor check
					// runs.
					String thirdUid = egUserInfo.thirdUid;
					//sdk 同步
					EGFileUtils.saveString(context, EGFileUtils.EG_SDK_DEVICEID,thirdUid);
					EGFileUtils.updateFileByKey(EGFileUtils.EG_SDK_DEVICEID, thirdUid);
					//从egUserInfo 结构里面获取是否绑定标志，然后根据此处理是否显示
					witchShowIsVisitor(egUserInfo);
				} else {
					// On failure, auto-login is disabled and EGSDKImpl.login is called again. The
					// error toast is shown only if the fragment is still attached to an activity
					// when the callback fires.
					UiUtil.dissmissLoading(context);
					EGLoginMgr.getInstance().setAutoLogin(false);
					EGSDKImpl.getInstance().login();
					if (getActivity() != null) {
						UiUtil.showToast(context, StateCodeUtil.getStringByCode(getActivity(), code));
					}
				}
			}
		});
	}

}
