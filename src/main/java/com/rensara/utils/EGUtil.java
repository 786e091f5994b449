/*
 * Static helpers for the SDK: a switchable logger, lenient string-to-int parsing, MD5 hex digests
 * and request signing over sorted parameters, input checks that return a localized message or
 * null, installed-app and manifest meta-data lookups, and URL and web-page parameter building. The
 * advertising-ID methods share state through EGFileUtils: a saved ID and a done flag, with the
 * flag read and written through the context held by EGSDKImpl. getDeviceAdidByInit starts a
 * background fetch at init. Later callers first read the saved ID, and only when it is empty do
 * they fall back to AdvertisingIdClient, which saves any ID it gets and marks the flag done once
 * the call returns or fails.
 */
package com.rensara.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类名 EGUtil
 * <p>
 *  SDK通用工具类
 */

@SuppressLint("DefaultLocale")
public class EGUtil {
	private static String TAG = EGUtil.class.getSimpleName();
	/**
	 * When false, log() drops every message, and each log call in this class goes through log().
	 */
	private static boolean islog=true;//是否输出SDK Log

	public static String getVersionCode() {
		return "V 1.0.1";

	}
	
	/** 开关log */
	public static void log(String TAG, String info) {
		// Messages go to Log.i with an "EGSDK==>" prefix so SDK output can be picked out in
		// logcat.
		if (islog) {
			Log.i(TAG, "EGSDK==>" + info);
		}
	}

	/**
	 *  字符串转int
	 *  @param str 字符串
	 * 	@param defValue 默认返回值
	 * 	@return 返回整型结果
	 */
	static int getIntFromString(String str, int defValue) {
		
		// A null, blank or non-numeric str such as "12a" makes parseInt throw
		// NumberFormatException, so the parameter keeps defValue and is returned.
		try {
			defValue = Integer.parseInt(str);
		} catch (Exception e) {

		}

		return defValue;
	}
	
	/**
	 *  字符串转int
	 *  @param str 字符串
	 * 	@param defValue 默认返回值
	 * 	@return  返回整型结果
	 */
	public static int str2Int(String str,int defValue){
		// Gives the same result as getIntFromString: "42" gives 42, while null, "" or "4.2" give
		// defValue.
		int value = defValue;
		try {
			value = Integer.parseInt(str);
		} catch (Exception e) {
			value = defValue;
		}
		return value;
	}
	
	/**
	 * md5加密
	 * @param string 源字符串
	 * @return 返回md5加密字符串
	 */
	public static String md5(String string)
	{
	    byte[] hash;
	    try
	    {
	        // The text is hashed as UTF-8 bytes, so the digest does not depend on the platform's
	        // default charset; a null string throws NullPointerException here.
	        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    }
	    catch (NoSuchAlgorithmException e)
	    {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }

	    // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters.
	    StringBuilder hex = new StringBuilder(hash.length * 2);
	    for (byte b : hash)
	    {
	        // toHexString drops leading zeros, so byte 0x0A alone would give "a"; the extra "0"
	        // makes it "0a" and keeps the width fixed. Masking with 0xFF turns a negative byte
	        // such as -1 into 255 before formatting.
	        if ((b & 0xFF) < 0x10) hex.append("0");
	        hex.append(Integer.toHexString(b & 0xFF));
	    }
	    return hex.toString();
	}

	/**
	 * 服务器连接签名计算
	 * @param params
	 * @param appkey
	 * @return
	 */

	public static String md5Sign(TreeMap<String, String> params, String appkey) {

		String signstr = null;
		// Null params yield a null signature, not an empty one.
		if (params == null) {

		} else {
			StringBuffer sb = new StringBuffer();
			// TreeMap iterates keys in ascending order, so the signed string does not depend on
			// insertion order.
			for (String key : params.keySet()) {

				sb.append("&");
				sb.append(key);
				sb.append("=");
				sb.append(params.get(key));
			}
			// The appkey is appended with no separator. With params {a=1, b=2} and appkey K the
			// buffer is "&a=1&b=2K", and substring(1) strips the leading "&" so that "a=1&b=2K" is
			// hashed.
			sb.append(appkey);
			// 只输出参数，不输出appkey
			EGUtil.log(TAG, "签名数据：----------" + params);
			signstr = EGUtil.md5(sb.toString().substring(1));
		}

		return signstr;
	}
	
	
	/**  获取广告Id,登录接口Gennerate时候使用
	 * @param context
	 * @return
	 */
	public static String getAdvertiseIdInThread(final Context context) {
		String adid = "";
		// 从文件中获取
		adid = getAdvertiseIdBySave(context);
		if(TextUtils.isEmpty(adid)) {
			// Once a client fetch has ended and still nothing is saved, the client is not asked
			// again. The server is asked for an ID instead, the callback saves it for the next
			// call, and this call returns the empty value read above.
			boolean isDone = isGetAdidDone();
			if(isDone) {
				// 异步获取，再次调用生成的时候就会有这个值了
				NetWorkMgr.getInstance().getFaseLoginGenneId(new NetWorkMgr.EGNetCallBack() {
					@Override
					public void onResult(int code, NetWorkMgr.NetworkResult result) {
						if (0 == code && null != result) {
							EGFileUtils.saveString(context, EGFileUtils.EG_SDK_ADID, result.result);
						}
					}
				});					
			} else {
				// 开始获取或则获取中
				adid = getAdvertiseIdByClient(context);
			}
		}
		
		return adid;		
	}
	
	/**
	 *   获取广告ID，快速登陆生成ID时候使用
	 * @param context 上下文
	 * @return
	 */
	public static String getAdvertiseIdByFastLogin(final Context context) {
		String adid = "";
		// 从文件中获取
		adid = getAdvertiseIdBySave(context);
		// Unlike getAdvertiseIdInThread this ignores the done flag and always falls back to the
		// blocking client call when nothing is saved, so it blocks the calling thread.
		if(TextUtils.isEmpty(adid)) {
			adid = getAdvertiseIdByClient(context);	
		}
		return adid;
	}

	/**
	 * 广告adid放在initSDK调用时候获取获取的
	 * @param context 上下文
	 */
	public static void getDeviceAdidByInit(final Context context) {
		String adId = getAdvertiseIdBySave(context);
		if (TextUtils.isEmpty(adId)) {
			try {
				// The fetch runs on a new thread because the client call blocks; its result is
				// saved rather than returned, so later reads find it in storage.
				new Thread(new Runnable() {
					@Override
					public void run() {
						getAdvertiseIdByClient(context);
					}
				}).start();
			} catch(NullPointerException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocking call. It returns null when the client yields no info or throws one of the caught
	 * exceptions. The done flag is set once the call has ended, whatever its outcome.
	 */
	private static String getAdvertiseIdByClient(Context context) {
		String adid = null;
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
			if(null != adInfo) {
				adid = adInfo.getId();	
			
				// 获取到后持久保存此ID
				saveAdvertiseId(context, adid);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			// 只要调用了就算获取结束
			setGetAdidDone(true);
		}
		return adid;
	}
	
	public static String getAdvertiseIdBySave(Context context) {
		String adid = "";
		try {
			// Returns whatever EGFileUtils has stored; a NullPointerException during the read
			// leaves the result as "".
			adid = EGFileUtils.readString(context, EGFileUtils.EG_SDK_ADID);	
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
		
		return adid;
	}
	
	/**
	 * adid保存
	 * @param context 上下文
	 * @param adid 广告id
	 */
	public static void saveAdvertiseId(Context context, String adid) {
		EGFileUtils.saveString(context, EGFileUtils.EG_SDK_ADID, adid);	
	}
	
	/**
	 *  获取广告ID是否获取完成
	 * @return 是否完成
	 */
	public static boolean isGetAdidDone() {
		Context context = EGSDKImpl.getInstance().getContext();
		boolean isDone = false;
		// The flag is stored as an int with 1 meaning done; any other value, including the default
		// 0 when nothing is stored, reads as not done.
		int isDoneState = EGFileUtils.readInt(context, EGFileUtils.EF_SDK_IS_ADID_DONE, 0);
		if(isDoneState == 1) {
			isDone  = true;
		}
		
		return isDone;
	}
	
	/**
	 * 存储adid获取是否已经完成
	 * @param isDone 是否完成
	 */
	public static void setGetAdidDone(boolean isDone) {
		log(TAG, "setGetAdidDone " + isDone);
		Context context = EGSDKImpl.getInstance().getContext();
		// Writes 1 or 0 so that isGetAdidDone can read the flag back on later calls.
		EGFileUtils.saveInt(context, EGFileUtils.EF_SDK_IS_ADID_DONE, isDone ? 1 : 0);
	}

	/**
	 * 获取语言类型
	 * @param activity 当前窗口
	 * @return 返回zh-TW样式数据
	 */
	public static String getLanguage(Activity activity) {
		Configuration config = activity.getResources().getConfiguration();
		Locale currentLocale = config.locale;
		// Locale zh_TW gives "zh-TW", while a locale with no country, such as plain "en", gives
		// "en-" with a trailing dash.
		String language = currentLocale.getLanguage().toLowerCase();
		String country = currentLocale.getCountry().toUpperCase();
		
		return language + "-" + country;
	}

	/**
	 * @param i
	 *            ip地址的int值
	 *@return String ip地址字符串
	 * **/
	
	public static String intToIp(int i) {

		return (i >> 24 & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + (i & 0xFF);
	}
	/**
	 * 获取手机型号,Android版本
	 * @return 返回手机型号和Android版本
	 */
	public static String getLocalInfo() {
		// Model and release are joined by a comma, so model "X1" on release "10" gives "X1,10".
		return Build.MODEL + "," + Build.VERSION.RELEASE;
	}
	
	//服务器交互签名算法
	public static String getRsaSign(Map<String, String> map) {
		// Keys are sorted ascending and entries with a null or empty value are skipped, so {b=2,
		// a=1, c=""} becomes "a=1&b=2", which EGRSASignature signs with EGConfig.SIGN_APPKEY.
		List<String> list = new ArrayList<String>(map.keySet());
		Collections.sort(list);
		String content = "";
		for(String key : list) {
			if(!TextUtils.isEmpty(map.get(key))) {
				if (content.length() > 0) {
					content += "&";
				}
				content += key + "=" + map.get(key);
			}

		}
		return EGRSASignature.sign(content, EGConfig.SIGN_APPKEY);
	}

	/**
	 *  输入名称密码合法性校验
	 * @param context 上下文
	 * @return 返回提示信息，为null表示成功
	 */
	public static String checkLoginNamePwd(Activity context, String name, String pwd) {
		String msg = null;

		// Checks stop at the first failure in this order: name empty, shorter than 2, longer than
		// 30, then checkPwd. A 1-character name therefore reports the name error even when the
		// password is also bad.
		if(TextUtils.isEmpty(name)){
			msg = RUtils.getString(context, "eg_string_user_hint_name_empty");
		} else if(name.length()<2){
			msg = RUtils.getString(context, "eg_string_user_hint_name_short");
		} else if(name.length()>30){
			msg = RUtils.getString(context, "eg_string_user_hint_name_long");
		} else  {
			msg = checkPwd(context, pwd);
		}
		return msg;
	}

	/**
	 *  密码合法性校验
	 * @param context 上下文
	 * @return 返回提示信息，为null表示成功
	 */
	public static String checkPwd(Activity context, String pwd) {
		String msg = null;

		if (TextUtils.isEmpty(pwd)) {
			msg = RUtils.getString(context, "eg_string_user_hint_pwd_empty");
		} else if(pwd.length()<3 || pwd.length()>30 ) {
			msg = RUtils.getString(context, "eg_new_pay_input_pwd_check_tip");
		}
		return msg;
	}
	
	/**
	 *  注册登陆名密码合法性校验
	 * @param context 上下文
	 * @return 返回提示信息，为null表示成功
	 */
	public static String checkRegisterPwd(Activity context, String name, String pwd) {
		String msg = null;
		// The name must start with an ASCII letter followed only by letters, digits or
		// underscores: "a_1234" passes and "1abcde" fails.
		Pattern p = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
		Matcher m = p.matcher(name);

		// The order decides which message is reported. Both emptiness checks come first, then
		// lengths of 6 to 18 inclusive for name and then password, and the pattern is tested last.
		if(TextUtils.isEmpty(name)){
			msg = RUtils.getString(context, "eg_string_user_hint_name_empty");
		}
		else if(TextUtils.isEmpty(pwd)) {
			msg = RUtils.getString(context, "eg_string_user_hint_pwd_empty");
		}
		else if(name.length()<6){
			msg = RUtils.getString(context, "eg_string_user_hint_name_short");
		}
		else if(name.length()>18){
			msg = RUtils.getString(context, "eg_string_user_hint_name_long");
		}
		else if(pwd.length()<6){
			msg = RUtils.getString(context, "eg_string_user_hint_pwd_short");
		}
		else if(pwd.length()>18){
			msg = RUtils.getString(context, "eg_string_user_hint_pwd_long");
		}
		else if(!m.matches()){
			msg = RUtils.getString(context, "eg_string_user_hint_name_confirm");
		}
		return msg;
	}

	/**
	 *  账号，邮箱检查
	 * @param context 上下文
	 * @param account 账号字符串
	 * @param email 邮箱地址
	 * @return 返回提示信息，为null表示成功
	 */
	public static String checkFindPwdAccEmail(Activity context, String account, String email) {
		String msg = null;
		if (TextUtils.isEmpty(account)) {
			msg = RUtils.getString(context, "eg_new_string_phone_chgpwd_account");
		}else if(account.length() < 3 || account.length()>30) {
			msg = RUtils.getString(context, "eg_new_string_phone_chgpwd_account_tip");
		} else {
			msg = checkEmail(context, email);
		}
		return msg;
	}

	/**
	 * 邮箱合法检查
	 * @param context 上下文
	 * @param email 邮箱地址
	 * @return 返回提示信息，为null表示成功
	 */
	public static String checkEmail(Activity context, String email) {
		String msg = null;
		Pattern p = Pattern.compile("(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)");
		Matcher m = p.matcher(email);
		if (TextUtils.isEmpty(email) || !m.matches()) {
			msg = RUtils.getString(context, "eg_new_string_email_chgpwd_tip2");
		}
		return msg;
	}

	/**
	 *  判断应用程序是否存在
	 * @param context 上下文
	 * @param pkgName 包名字符串，如com.package.char
	 * @return 是否存在
	 */
	private static boolean isAppExist(Activity context, String pkgName) {
		boolean isAppExist = false;
		PackageManager pkManager = context.getPackageManager();
		// Every installed package is scanned for an exact package-name match, and the loop
		// continues after a hit without changing the result.
		List<PackageInfo> packages = pkManager.getInstalledPackages(0);
		for (PackageInfo packageInfo : packages) {
			String name = packageInfo.packageName;
			if (pkgName.equals(name)) {
				isAppExist = true;
			}
		}
		return isAppExist;
	}

	/**
	 *  google play是否存在
	 * @param context 上下文
	 * @return 是否存在google play
	 */
	public static boolean isGoogleExist(Activity context) {
		return isAppExist(context, "com.android.vending");
	}
	
	/**
	 *  是否安装了one store
	 * @param activity
	 * @return 是否存在skt的app
	 */
	public static boolean is1storeExist(Activity activity) {
		return isAppExist(activity, "com.skt.skaf.A000Z00040");
	}

	/**
	 *  是否安装了facebook
	 * @param activity 上下文
	 * @return 是否存在facebook
	 */
	public static boolean isFbExist(Activity activity) {
		return isAppExist(activity, "com.facebook.katana");
	}
	
	/**
	 *截取字符串方法
	 *@param strUrl 目标字符串
	 */
	public static String getsubString(String strUrl){
		// From the "//" to the first "/" after it: "//host".
		int start = strUrl.indexOf("//");
		// If the string has no "//", or no "/" follows the host, an indexOf yields -1 and
		// substring throws StringIndexOutOfBoundsException.
		String doMain = strUrl.substring(start, strUrl.indexOf("/", start + 2));
		log(TAG,doMain);
		return  doMain;
	}
	
	/**
	 * 去除List重复方法
	 * @param list
	 * @return
	 */
	public static List removeDuplicate(List list) {
		List friendsInfoList = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			// contains uses equals, so the first occurrence of each value is kept in its original
			// order and the input list is left unchanged; the cost grows with the square of the
			// size.
			if (!friendsInfoList.contains(list.get(i))) {
				friendsInfoList.add(list.get(i));
			}
		}
		return friendsInfoList;
	}
	
	/**
	 * 从url中获取键值对
	 * @param url
	 * @return
	 */
	public static Map<String, String> getKeyByUrl(String url) {
		Map<String, String> nameMap = new HashMap<String, String>();
		// Only a URL with exactly one "?" and a non-blank query is parsed. A pair without "=" or
		// with nothing after it has the value "", and a repeated key keeps its last value.
		String[] strings = url.split("[?]");
		if ((strings.length == 2) && !("".equals(strings[1].trim()))) {
			String[] params = strings[1].split("&");
			int length = params.length;
			if ((params != null) && (length != 0)) {
				for (int i = 0; i < length; i++) {
					// Only keyValues[1] is used, so "a=b=c" stores "b" under "a".
					String[] keyValues = params[i].split("=", -1);
					nameMap.put(keyValues[0], keyValues.length > 1 ? keyValues[1] : "");
				}
			}
		}
		return nameMap;
	}
	
	/**获取url
	 * @param isCenter 是否跳转固定界面
	 * @param activity 上下文
	 */
	public static HashMap<String , String> getWebUrl(String isCenter, Activity activity){
		EGUserInfo userInfo=EGLoginMgr.getInstance().getUserInfo();
		HashMap<String , String> params = new HashMap<String , String>();
		EGSDKImpl sdkimpl = EGSDKImpl.getInstance();
		// Without a logged-in user the three user keys are still present with null values, which
		// HashMap allows, so callers see the same key set either way.
		if (userInfo != null) {
			 // Only the token is URL-encoded; uid and device_id go in as stored.
			 String encodeToken = EGHttpUtil.URLEncode(userInfo.token);
			 params.put("uid", userInfo.longUid);
			 params.put("token", encodeToken);
			 params.put("device_id", EGUtil.getAdvertiseIdBySave(activity));
		} else {
			 params.put("uid", null);
			 params.put("token", null);
			 params.put("device_id", null);
		}
		 params.put("app_id", sdkimpl.getAppId());
		 params.put("phone_pattern", getLocalInfo());
		 params.put("app_platform_id", sdkimpl.CHANNEL_ID);
		 params.put("os", "android");
		 params.put("lang", getLanguage(activity));
		 params.put("isCenter", isCenter);
		 params.put("show_header", "1");
		return params;
	}

	/**
	 * 读取AndroidManifest文件中meta-data属性中是否为true
	 * @param context 上下文
	 * @param key 读取key
	 * @return 属性是否为true
	 */
	public static boolean getMetaDataBool(Context context, String key) {
		boolean ret = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A manifest without meta-data leaves metaData null, and the resulting
			// NullPointerException is caught so that false is returned, as for a missing key.
			ret = applicationInfo.metaData.getBoolean(key, false);
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch(NullPointerException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 获取AndroidManifest文件中meta-data key对应值
	 * @param context 上下文
	 * @param key 关键值
	 * @return 返回关键值
	 */
	public static String getMetaDataStr(Context context, String key) {
		String ret = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getString returns null for an absent key, so the result is "" only when the
			// lookup fails or there is no meta-data at all.
			ret = applicationInfo.metaData.getString(key);
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch(NullPointerException e) {
			e.printStackTrace();
		}

		return ret;
	}

}
