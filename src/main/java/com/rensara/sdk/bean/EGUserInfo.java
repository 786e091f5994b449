/*
 * Holds the current user's identity, token, bind flags and third-party account fields as public
 * mutable state. clear() resets most of these fields to their defaults. The bind and visitor
 * getters check the login manager first, so they report false whenever no login is active.
 */
package com.rensara.sdk.bean;

import com.rensara.sdk.mgr.EGLoginMgr;

public class EGUserInfo {

	public String account;
	public String longUid;
	public String uid; 
	public String token;
	public boolean silent = false;
	public boolean emailBound = false;
	public boolean accountBound = false;
	public boolean isRegistEvent = false;
	public boolean isVisitor = false;
	public int code = 2;

	/**
	 * 第三方平台用戶ID
	 * */
	public String thirdUid = null;
	
	/**
	 * 第三方平台账号类型
	 * */
	public String thirdAccountType = null;

	/**
	 * 第三方平台用戶name
	 * */
	public String thirdNickName = null;

	public EGUserInfo() {

	}

	public void clear() {
		this.account = null;
		this.longUid = null;
		this.uid = null;
		this.token = null;
		this.emailBound = false;
		this.accountBound = false;
		this.isRegistEvent = false;
		this.isVisitor = false;
		this.code = 2;
		this.thirdAccountType = null;
		this.thirdUid = null;
	}

	public boolean isBindAcc() {
		if(EGLoginMgr.getInstance().isLogined()){
			return accountBound;
		}else{
			return false;
		}
	}
	/**
	 * This method shares its name with the isVisitor field but is gated on login state, while
	 * reading the field directly is not.
	 */
	public boolean isVisitor() {
		if(EGLoginMgr.getInstance().isLogined()){
			return isVisitor;
		}else{
			return false;
		}
	}

}
