/*
 * Holds the SDK's runtime state and does the work behind EGSDK. init records the activity, app id
 * and channel, counts launches in preferences, builds the internal login hook and starts the first
 * config requests. Every login path reports to that hook. On success it fetches bind info before
 * telling the game; on logout or failure it turns auto-login off and tells the game at once.
 * notifyCpLoginCallback turns the internal EGUserInfo and the cached BindInfo into the
 * EGSDK.UserInfo handed to the game.
 */
package com.rensara.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rensara.sdk.api.EGSDK.BindindCallback;
import com.rensara.sdk.api.EGSDK.LoginCallback;
import com.rensara.sdk.api.EGSDK.PayCallback;
import com.rensara.sdk.api.EGSDK.PermissionResultCallback;
import com.rensara.sdk.api.EGSDK.UserInfo;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.facebook.FbAppEvent;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class EGSDKImpl {
	
	public String CHANNEL_ID;
	
	private static final String TAG = "EGSDKImpl";

	private static EGSDKImpl mInstance = null;
	
	private Activity mActivity;

	private LoginCallback mCPLoginCallback;
	/**
	 * Built in init; login calls made before init pass null to the login managers.
	 */
	private com.rensara.sdk.mgr.EGCallback.LoginCallback mLoginCallbackHook;
	
	public static EGSDKImpl getInstance() {
		if (mInstance == null) {
			mInstance = new EGSDKImpl();
		}
		return mInstance;
	}
	
	public EGUserInfo getUserInfo()
	{
		return EGLoginMgr.getInstance().getUserInfo();
	}

	/**
	 * Static, so the app id outlives destroy, while the activity and channel do not.
	 */
	private static String APPID = null;
	public void init(Activity activity, String eg_app_id, String channelId) { 
		EGUtil.log(TAG, "init  sdk channelId = "+channelId);

		// Counted on every init, including the re-run from onPermissionResume.
		int egCount = EGPreference.getAdCount(activity);
		egCount ++;
		EGPreference.setAdCount(activity, egCount);

		APPID = eg_app_id;
		mActivity = activity;
		CHANNEL_ID = channelId ;
		EGUtil.getDeviceAdidByInit(mActivity);
		
		Fb.getInstance().init(mActivity);


		// Every login path in this class reports here before the game callback is invoked.
		mLoginCallbackHook = new com.rensara.sdk.mgr.EGCallback.LoginCallback() {
			
			@Override
			public void onLoginResult(int sdk_code, EGUserInfo info)
			{
				UiUtil.dissmissLoading(mActivity);
				if (sdk_code == EGSDK.EG_CODE_SUCCESS) {
					EGLoginMgr.getInstance().setAutoLogin(true);//登录成功设置为自动登录
					if (info != null && info.isRegistEvent) {
						FbAppEvent.logRegEventByType(info);//Fb注册成功上报
					}
					EGLoginBindMgr.getInstance().chOldDeviceId2AdId(info,mActivity);
					EGLoginBindMgr.getInstance().countGuestLogin(info, mActivity);
					/**
					 * 查询绑定信息
					 */
					UiUtil.showLoading(mActivity);
					// The game is not told of a successful login until this asynchronous lookup
					// returns, whatever its result.
					NetWorkMgr.getInstance().doGetBindInfo(new EGCallback.BindInfoCallback() {
						
						@Override
						public void onBindInfoResult(int code, BindInfo bindInfo) {
							EGUtil.log(TAG, "bind info ..."+code);
							UiUtil.dissmissLoading(mActivity);
							if (code == EGSDK.EG_CODE_SUCCESS) {
								EGLoginBindMgr.getInstance().mBindInfo = bindInfo;
							}else{
								UiUtil.showToast(mActivity, StateCodeUtil.getStringByCode(mActivity, code));
								
							}
							// The user is logged in whether or not the bind info came: the game hears
							// of the login (a failed lookup leaves no bind info cached).
							notifyCpLoginCallback(sdk_code, info);
							return;
						}
					});
				}else if (sdk_code == EGSDK.EG_CODE_USER_LOGOUT) {
					EGLoginMgr.getInstance().setAutoLogin(false);
					notifyCpLoginCallback(sdk_code, info);
				}else {//登录失败后重新登录
					// On failure, auto-login is turned off and the login flow is reopened before
					// the failure code is reported, so the game hears of the failure while login
					// is showing again.
					EGLoginMgr.getInstance().setAutoLogin(false);
					EGSDKImpl.getInstance().login();
					notifyCpLoginCallback(sdk_code, info);

				}
			}
		};

		// first request
		NetWorkMgr.getInstance().doGetGoogleKey(CHANNEL_ID,APPID,mActivity);
		//on off switch
		NetWorkMgr.getInstance().doGetSyncCfg(CHANNEL_ID,APPID,mActivity);
		Gp.getInstance().init(mActivity);
		EGSDKMgr.getInstance().isOldGame = EGUtil.getMetaDataBool(mActivity, "isOldGame");
	}
	
	private void  notifyCpLoginCallback(int sdk_code,EGUserInfo info) {
		// With no game callback set, neither the welcome nor the nickname step runs.
		if (mCPLoginCallback != null) {
			/**
			 * 给第三方账号昵称赋值
			 */
			if (info != null && info.thirdAccountType != null) {
					// Type "2" takes the name from Fb's last user and "4" from Gp's. Any other
					// type leaves thirdNickName unchanged, and the value is null if that last user
					// is missing.
					if (info.thirdAccountType.contentEquals("2")) {
						info.thirdNickName = Fb.getInstance().mLastUser != null ? Fb.getInstance().mLastUser.Name:null;
					}else if (info.thirdAccountType.contentEquals("4")) {
						info.thirdNickName = Gp.getInstance().mLastUser != null ? Gp.getInstance().mLastUser.Name:null;
					}
					
					
			}
			
			/**
			 * 开屏广告欢迎语
			 */
			EGSDKMgr.getInstance().showWelcome(sdk_code, info);
			
			//类型转换
			UserInfo userInfo = getCPUserInfo(info,EGLoginBindMgr.getInstance().mBindInfo);
			mCPLoginCallback.onLoginResult(sdk_code,userInfo);
		}
	}
	
	void requestPermission(Activity activity,String[] permissions){
		// Asks only if at least one of the permissions is not yet granted.
		if(!PermissionUtils.hasSelfPermissions(activity, permissions)){
			egRequestPermission(activity,permissions);
		}
	}

	private void egRequestPermission(Activity activity, String[] permissions) {
	EGSDKMgr.getInstance().requestPermission(activity,permissions);
	}
	void onRequestPermissionsResult(Activity activity, int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults,PermissionResultCallback permissionResultCallback) {
		EGSDKMgr.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults, permissionResultCallback);
	}

	void onPermissionResume(String[] permissions) {
		
		boolean ret = PermissionUtils.hasSelfPermissions(mActivity, permissions);

			// Acts only while EGSDKMgr.showPerDialog is 1. If all permissions are granted, it
			// closes the dialog, sets the flag to -1 so later resumes skip this, re-runs init with
			// the stored ids and reports 0. If any is still missing, it shows a new dialog in
			// place of the old one.
			if(ret && EGSDKMgr.showPerDialog == 1){
				if(EGSDKMgr.cpResumeDialog !=null)
				EGSDKMgr.cpResumeDialog.dismiss();
				EGSDKMgr.showPerDialog = -1;
				init(mActivity, APPID, CHANNEL_ID);
				if (EGSDKMgr.getInstance().permissionResultCallback!=null) {
					EGSDKMgr.getInstance().permissionResultCallback.onPermissionResult(0);
				}
			}else if(!ret && EGSDKMgr.showPerDialog == 1){
				if(EGSDKMgr.cpResumeDialog !=null)
				EGSDKMgr.cpResumeDialog.dismiss();
				EGSDKMgr.cpResumeDialog=PermissionUtils.showResumeDialog(mActivity);
				EGSDKMgr.cpResumeDialog.show();
			}
		
	}

	void setLoginCallback(LoginCallback loginCallback){
		mCPLoginCallback = loginCallback;
	}

	/**
	 * Reports a cancel with a null user, so the game's callback must handle a missing UserInfo.
	 */
	public void setUserCancelCallback(){
		if (mCPLoginCallback != null) {
			mCPLoginCallback.onLoginResult(EGSDK.EG_CODE_CANCEL, null);
		}
	}
	public void  loginFastDevice() {
		NetWorkMgr.getInstance().loginFastDeviceInternal(mLoginCallbackHook);
	}
	
	public void loginFastFb() {
		NetWorkMgr.getInstance().loginFastFbInternal(mLoginCallbackHook);
	}
	
	public void loginFastGoogle() {
		NetWorkMgr.getInstance().loginFastGoogle(mLoginCallbackHook);
	}
	

	public void login() {
		EGLoginMgr.getInstance().login(mLoginCallbackHook);
	}
	
	
	void switchAccount() {
		// Logs out before opening login again, so the login flow starts with no current user.
		EGLoginMgr.getInstance().logOut();
		login();
	}
	
	void logOut(){
		// Shows a "not logged in" toast and returns; otherwise it logs out and disables auto-login
		// so the next start does not sign in again.
		if (!EGLoginMgr.getInstance().isLogined()) {
			UiUtil.showToast(mActivity,mActivity.getResources().getString(mActivity.getResources().getIdentifier("eg_string_check_no_login", "string", mActivity.getPackageName())));
			return;
		}
		EGLoginMgr.getInstance().doLogout();
		EGLoginMgr.getInstance().setAutoLogin(false);//登出后设置为不自动登录
	}
	
	void bindingUser(String bindType,BindindCallback bindCallback){
		if (EGLoginMgr.getInstance().isLogined() == false) {
			UiUtil.showToast(mActivity, RUtils.getString(mActivity, "eg_string_check_no_login"));
			return;
		}
		EGSDKMgr.getInstance().checkIsBind(bindType,bindCallback);//绑定
	}

	public void pay(Map<String,String> payInfo, PayCallback payCallback) {
		// Payment goes on to checkWhichPay only when preparePay returns 0; any other value ends
		// the call here.
		int i = EGPayMgr.getInstance().preparePay(payInfo, payCallback);
		if (i == 0) {
			EGPayMgr.getInstance().checkWhichPay(payInfo,payCallback);
		}
		
	}

	public void setActivity(Activity activity) {
		Fb.getInstance().setActivity(activity);
		Gp.getInstance().setActivity(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		Fb.getInstance().onCreate(savedInstanceState);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fb.getInstance().onActivityResult(requestCode, resultCode, data);
		Gp.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	void onSaveInstanceState(Bundle outState) {
		Fb.getInstance().onSaveInstanceState(outState);

	}


	public Activity getContext() {

		return mActivity;
	}

	public String getAppId() {

		return APPID;
	}
	
	void destroy() {
		EGSDKMgr.getInstance().destroy();
		// Clears the singleton before the Fb teardown, so a later getInstance builds a fresh
		// object.
		mInstance = null;
		Fb.getInstance().onDestroy();

	}
	
	public void onStop(){
		Gp.getInstance().onStop();
		UiUtil.dissmissLoading(mActivity);
	}
	
	public void onStart(){
		Gp.getInstance().onStart();
	}
	/**
	 * Example: a bind map with keys "0" and "4" gives ["EG", "GP"] in keySet order. Other keys are
	 * skipped, and an empty or missing map keeps the default empty list. A null user gives null
	 * uid and token and both flags false.
	 */
	public UserInfo getCPUserInfo(EGUserInfo egUserInfo,BindInfo bindInfo) {

		UserInfo  userInfo = new UserInfo();
		if(egUserInfo != null){
			userInfo.cp_uid = egUserInfo.uid;
			userInfo.cp_token = egUserInfo.token;
			userInfo.is_email_bound = egUserInfo.emailBound;
			userInfo.is_account_bound = egUserInfo.accountBound;
		}

		if(bindInfo!=null){
			Map<String,String>  bindInfoMap = bindInfo.getBindInfoMap();
			Set<String>  bindKey =  bindInfoMap.keySet();
			if(bindInfoMap.size()>0){
				userInfo.bound_type_list = new ArrayList<String>();
				for (String key : bindKey) {
					if(key.equals("0")){ //EG
						userInfo.bound_type_list.add("EG");
					}else if(key.equals("2")){ //facebook
						userInfo.bound_type_list.add("FB");
					}else if(key.equals("4")){ //gp
						userInfo.bound_type_list.add("GP");
					}
				}
			}
		}

		return userInfo;
	}
	
}
