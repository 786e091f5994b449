/*
 * Public entry point for the game. It is a lazily created singleton whose methods forward to
 * EGSDKImpl, EGLoginMgr, AdvMgr or EGSDKMgr. It also nests the result codes, the UserInfo given to
 * the game and the callback interfaces. init must be called first, because the other calls depend
 * on the activity, app id and channel that it stores in EGSDKImpl. Lifecycle methods are meant to
 * be called from the game activity's own callbacks; onPause and onResume do nothing.
 */
package com.rensara.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rensara.sdk.mgr.AdvMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKLifeCycle;
import com.rensara.sdk.mgr.EGSDKMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EGSDK implements EGSDKLifeCycle {
	
	/**
	 * Result codes passed to the callbacks. Login reports SUCCESS, CANCEL from a back press in the
	 * dialog, USER_LOGOUT, or another code on failure.
	 */
	public static final int EG_CODE_SUCCESS = 0;
	public static final int EG_CODE_CANCEL = 1;
	public static final int EG_CODE_FAIL = 2;
	public static final int EG_CODE_USER_LOGOUT = 3;
	public static final int EG_BIND_EMAIL_SUCESS = 4;
	
	private static EGSDK mEGSDK =  null;
	/**
	 * Created on the first call and then reused for the life of the process.
	 */
	public static EGSDK getInstance(){
		if(mEGSDK == null){
			mEGSDK = new EGSDK();
		}
		return mEGSDK;
	}
	
	public void init(Activity activity,String appId,String clientAppKey,String channelId,Bundle savedInstanceState){
		// Only the activity, app id and channel go to EGSDKImpl; savedInstanceState is then handed
		// on through onCreate.
		EGSDKImpl.getInstance().init(activity,appId,channelId);
		getInstance().onCreate(savedInstanceState);
	}
	
	public void requestPermission(Activity activity,String[] permissions){
		EGSDKImpl.getInstance().requestPermission(activity,permissions);
	}
	public void onRequestPermissionsResult(Activity activity,int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults,PermissionResultCallback permissionCallback){
	EGSDKImpl.getInstance().onRequestPermissionsResult(activity,requestCode,permissions,grantResults,permissionCallback);
	}
	public void onPermissionResume(String[] permissions){
	EGSDKImpl.getInstance().onPermissionResume(permissions);
	}
	
	public void login() {
		// The result comes back through the callback given to setLoginCallback. If none is set,
		// EGSDKImpl drops the result without notifying anyone.
		EGSDKImpl.getInstance().login();
	}
	
	public void setLoginCallback(LoginCallback loginCallback){
		EGSDKImpl.getInstance().setLoginCallback(loginCallback);
	}
	public void switchAccount() {
		// Logs out of the current account and then opens the login flow again.
		EGSDKImpl.getInstance().switchAccount();
	}
	public void egLogout() {
		EGSDKImpl.getInstance().logOut();
	}
	
	public void bindingUser(String bindtype,BindindCallback bindCallback) {
		// Does nothing but show a toast when no user is logged in.
		EGSDKImpl.getInstance().bindingUser(bindtype,bindCallback);
	}
	
	public void openUCenter() {
		EGLoginMgr.getInstance().floatOpenItemUCenter();
	}

	public void pay(Map<String,String> payInfo,PayCallback payCallback){
		EGSDKImpl.getInstance().pay(payInfo,payCallback);
	}
	
	public void setActivity(Activity activity) {
		EGSDKImpl.getInstance().setActivity(activity);
	}
	
	public void addActivity(Activity activity) {
		EGSDKMgr.getInstance().addActivity(activity);
	}
	
	public void openActivityPage(Map<String,Object> map){
		AdvMgr.getInstance().openActivityPage(map);
	}
	
	public void openAdvertise(Activity activity, LoadWebCallback loadWebCallback) {
		AdvMgr.getInstance().openAdvertise(activity,loadWebCallback);
	}
	
	public static class UserInfo{
		public String cp_uid;
		public String cp_token;
		/**
		 * These stay false unless getCPUserInfo copies them from the internal user record.
		 */
		public boolean is_email_bound = false;//默认未绑定邮箱 
		public boolean is_account_bound = false;//默认未绑定手机
		/**
		 * Filled by getCPUserInfo with "EG", "FB" or "GP" for each bound account type found;
		 * otherwise it stays empty.
		 */
		public List<String> bound_type_list = new ArrayList<String>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		EGSDKImpl.getInstance().onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		EGSDKImpl.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		EGSDKImpl.getInstance().onSaveInstanceState(outState);
	}

	/**
	 * Kept so the class meets EGSDKLifeCycle; nothing needs to happen on pause or resume.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	public void destroy() {
		// Clears the EGSDKImpl singleton. The next call gets a new instance with no activity,
		// channel, login hook or game callback until init and setLoginCallback run again.
		EGSDKImpl.getInstance().destroy();
	}

	@Override
	public void onStop() {
		EGSDKImpl.getInstance().onStop();
	}

	@Override
	public void onStart() {
		EGSDKImpl.getInstance().onStart();
	}
	
	/**
	 * 登录回调
	 * @see LoginCallback
	 */
	public interface LoginCallback
	{
		/**
		 * 登录结果回调
		 * @param code  !EG_CODE_SUCCESS--登录失败，EG_CODE_SUCCESS--登录成功
		 * @param uinfo 用户信息
		 * @see UserInfo
		 */
		void  onLoginResult(int code, UserInfo uinfo);
	}
	
	/**
	 * 支付回调
	 * @see PayCallback
	 */
	public interface PayCallback
	{
		/**
		 * 支付结果回调
		 * @param code !EG_CODE_SUCCESS--支付失败，EG_CODE_SUCCESS--支付成功
		 */
		void onPayResult(int code);
	}
	
	/**
	 * 绑定回调
	 * @see BindindCallback
	 */
	public interface BindindCallback
	{
		/**
		 * 绑定结果回调
		 * @param code !EG_CODE_SUCCESS & !EG_BIND_EMAIL_SUCESS--绑定失败，EG_CODE_SUCCESS--绑定成功
		 * @param uinfo 用户信息
		 */
		void onBindResult(int code, UserInfo uinfo);
	}
	
	/**
	 * 访问页面结果回调
	 */
	public interface LoadWebCallback
	{
		/**
		 * 访问结果回调
		 * @param sdk_code !EG_CODE_SUCCESS--没要加载,EG_CODE_SUCCESS--加载成功, EG_CODE_CANCEL--点击取消,完成返回到游戏
		 */
		void onLoadWebResult(int sdk_code);
	}
	
	/**
	 * 申请权限回调
	 */
	public interface PermissionResultCallback{
		/**
		 * 申请权限回调
		 * @param result 申请权限的结果
		 */
		void onPermissionResult(int result);
	}
	
	
}
