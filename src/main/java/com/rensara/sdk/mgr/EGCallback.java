/*
 * Callback interfaces the managers use to hand back asynchronous results, such as login, ad data
 * and activity-page URLs. In the shown callers a code of 0 means success, and other codes are
 * turned into messages through StateCodeUtil.
 */
package com.rensara.sdk.mgr;

import com.rensara.sdk.bean.AdvInfo;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;

import java.util.Map;

public interface EGCallback {

	/**
	 * 登录回调
	 *
	 */
	interface LoginCallback {
		public void onLoginResult(int code, EGUserInfo userInfo);
	}

	/**
	 * 补单回调
	 *
	 */
	interface CheckOneOrderCallback {
		public void onCheckOsResult(Map<String, Boolean> resultMap);
	}

	/**
	 * 字段回调
	 *
	 */
	interface GetFbCPUidCallback {
		public void onGetUidResult(Map<String, String> resultMap);
	}

	/**
	 * 绑定信息回调
	 *
	 */
	interface BindInfoCallback {
		public void onBindInfoResult(int code, BindInfo bindInfo);
	}

	/**
	 * 广告回调
	 *
	 */
	interface AdvCallback{
		public void onAdvResult(int code, AdvInfo advInfo);
	}

	/**
	 * 活动页面地址回调
	 *
	 */
	interface  ActCallBack {
		public void getActUrl(int code,String url);
	}
}
