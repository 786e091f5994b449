/*
 * Turns result codes from server calls and local checks into user-facing text for the given
 * activity. getStringByCode maps each known code to a named string resource through RUtils, and
 * every code without its own case gets a generic tips text with the number appended. The constants
 * serve as the case labels of that lookup, and the public ones are also visible to callers
 * comparing codes.
 */
package com.rensara.utils;

import android.app.Activity;

/**
 * 状态码判断类.
 */
public class StateCodeUtil {

	/**
	 * 操作成功返回码.
	 */
	public static final int OPERATOR_SUCCESS = 0;

	/**
	 * 服务端返回code.
	 */
	/**
	 * 服务器异常.
	 */
	public static final int SERVER_ERROR = -1;

	/**
	 * Gets the network-error text with no number appended.
	 */
	public static final int NO_NETWORK = -200;

	private static final int DATA_INCONSISTENCY = -5;

	private static final int SWITCH_OFF = -4;
	
	
	/**
	 * 参数错误.
	 */
	private static final int PARAM_ERROR = -2;
	private static final int NETWORK_ERROR = -3;

	private static final int NO_SUCH_APPINFO = 4008;
	/**
	 * 登录参数错误.
	 */
	private static final int LONGIN_PARAM_ERROR = 2001;

	private static final int THIRD_ALREADY_BINDED = 2027;
	private static final int ALREADY_BINDED_THIRD = 2028;
	public static final int JUST_ONE_THIRD_LEFT = 2029;

	/**
	 * 用户不存在
	 */
	private static final int USER_NO_EXISTS_ERROR = 2002;

	/**
	 * 用户已经存在.
	 */
	private static final int ALEADY_EXISTED = 2003;

	/**
	 * 邮箱已经存在.
	 */
	private static final int EMAIL_ALEADY_EXISTED = 2006;
	

	/**
	 * 一个邮箱不能绑定两个游客(两个游客都有同一个邮箱)
	 */
	private static final int ACC_ALREADY_BINDED_MAIL = 2026;
	
	/**
	 * 用户名已经存在.
	 */
	private static final int USERNAME_ALEADY_EXISTED = 2004;

	/**
	 * 邮箱格式错误.
	 */
	private static final int EMAIL_ERRRO = 2017;

	/**
	 * 未绑定邮箱.
	 */
	public static final int NOT_BIND_EMAIL = 2016;

	/**
	 * 登录方式错误.
	 */
	public static final int WRONG_LOGIN_ENTRANCE = 2022;

	/**
	 * 已经绑定c enjoygameaccount 账号 。
	 */
	public static final int ALREADY_BINDED = 2009;

	/**
	 * 未绑定 rensara 账号 。
	 */
	public static final int NOT_BIND_EGACCOUNT = 2010;
	
	/**
	 * 黑名单限制.
	 */
	private static final int BLACKLIST_LIMIT = 2019;
	
	/**
	 * 用户类型错误.
	 */
	private static final int USER_TYPE_ERROR = 2008;

	/**
	 * AccessToken 过期或者 无效
	 */
	private static final int ACCESSTOKEN_ERROR = 3000;
	
	/**
	 * 签名错误.
	 */
	private static final int SIGN_ERROR = 3001;

	private static final int EG_NOT_ENOUGH = 4003;

	public static final int PWD_ERROR =  2007; // 密码错误
	
	/**
	 * 
	 * @param activity 上下文
	 * @param resCode  返回的code
	 * @return 返回码对应的提示文字
	 */
	public static String getStringByCode(Activity activity, int resCode) {

		String codeString = "";

		// Case labels must be distinct constants: adding a constant whose value already appears
		// here, such as 2, stops compilation.
		switch (resCode) {

		case SERVER_ERROR:
			// Example: with the generic text T, SERVER_ERROR yields T-1; negative codes keep their
			// minus sign when appended.
			codeString = getString(activity,"eg_new_code_error_public_tips") + SERVER_ERROR;
			break;
		case NO_NETWORK:
			codeString = getString(activity,"eg_new_string_network_error");
			break;
		case SIGN_ERROR:
			codeString = getString(activity,"eg_new_code_error_public_tips") + SIGN_ERROR;
			break;
		case LONGIN_PARAM_ERROR:
			codeString = getString(activity,"eg_new_string_login_param_error");
			break;
		case OPERATOR_SUCCESS:
			codeString = getString(activity,"eg_new_string_operator_success");
			break;
		case USER_NO_EXISTS_ERROR:
			codeString = getString(activity,"eg_new_string_user_unexist_error");
			break;
		case ALEADY_EXISTED:
			codeString = getString(activity,"eg_new_string_user_exist_error");
			break;
		// Shares the text of ALEADY_EXISTED, so codes 2003 and 2004 cannot be told apart by
		// message.
		case USERNAME_ALEADY_EXISTED:
			codeString = getString(activity,"eg_new_string_user_exist_error");
			break;
		case EMAIL_ALEADY_EXISTED:
			codeString = getString(activity,"eg_new_string_email_exist");
			break;
		case EMAIL_ERRRO:
			codeString = getString(activity,"eg_new_string_email_error");
			break;
		case NOT_BIND_EMAIL:
			codeString = getString(activity,"eg_new_string_not_binding_email_error");
			break;
		case ALREADY_BINDED:
			codeString = getString(activity,"eg_new_string_already_bind");
			break;
		case USER_TYPE_ERROR:
			codeString = getString(activity,"eg_new_string_usertype_error");
			break;
		case NOT_BIND_EGACCOUNT:
			codeString = getString(activity,"eg_new_string_need_bind_egaccount");
			break;
		case THIRD_ALREADY_BINDED:
			codeString = getString(activity,"eg_new_string_third_already_binded");
			break;
		case ALREADY_BINDED_THIRD:
			codeString = getString(activity,"eg_new_string_already_bind_third");
			break;
		case BLACKLIST_LIMIT:
			codeString = getString(activity,"eg_new_user_blacklist_limit");
			break;
		case PWD_ERROR:
			codeString = getString(activity,"eg_new_string_password_error");
			break;
		case ACCESSTOKEN_ERROR:
			codeString = getString(activity,"eg_new_string_access_token_error");
			break;
		case PARAM_ERROR:
			codeString = getString(activity,"eg_new_code_error_public_tips") + PARAM_ERROR;
			break;
		case SWITCH_OFF:
			codeString = getString(activity,"eg_new_code_error_public_tips") + SWITCH_OFF;
			break;
		case NO_SUCH_APPINFO:
			codeString = getString(activity,"eg_new_string_no_such_appinfo");
			break;
		case DATA_INCONSISTENCY:
			codeString = getString(activity,"eg_new_code_error_public_tips") + DATA_INCONSISTENCY;
			break;
		case EG_NOT_ENOUGH:
			codeString = getString(activity,"eg_new_string_eg_not_enough");
			break;
		case ACC_ALREADY_BINDED_MAIL:
			// activity.getString with the looked-up id gives the same text as the private
			// getString helper used by the other cases.
			codeString = activity.getString(RUtils.getStringId(activity, "eg_new_user_acc_already_banded_email_tips"));
			break;
		case GOOGLE_VERIFY_ERROR:
			codeString = activity.getString(RUtils.getStringId(activity, "eg_new_string_google_verify_not_pass"));
			break;
		case GOODS_PAY_FAIL:
			codeString = activity.getString(RUtils.getStringId(activity, "eg_new_string_google_pay_fail_error"));
			break;
		// The bare literal 2 has no named constant; it selects its own message resource.
		case 2:
			codeString = activity.getString(RUtils.getStringId(activity, "eg_new_error_get_fb_login_tips"));
			break;
		case GOODS_PRICE_NOT_SET:
			codeString = activity.getString(RUtils.getStringId(activity, "eg_new_string_dbgoods_price_isnull"));
			break;
		// Codes without a case, including the public JUST_ONE_THIRD_LEFT, WRONG_LOGIN_ENTRANCE and
		// NO_GOOGLE_KEY as well as NETWORK_ERROR, land here; 4018 becomes the generic text
		// followed by 4018.
		default:
			codeString = getString(activity,"eg_new_code_error_public_tips") + resCode;
			break;
		}

		return codeString;
	}

	/**
	 * Declared after the switch, yet as compile-time constants they are valid case labels above.
	 */
	private static final int GOOGLE_VERIFY_ERROR = 4010;
	private static final int GOODS_PAY_FAIL = 4012;
	public static final int NO_GOOGLE_KEY = 4018; // 没有GP key
	private static final int GOODS_PRICE_NOT_SET = 4017; // 产品价格未设置

	/**
	 * Resolves a string resource by name via RUtils, which throws if the name matches nothing.
	 */
	private static String getString(Activity activity, String name) {

		return RUtils.getString(activity,name);
	}
}
