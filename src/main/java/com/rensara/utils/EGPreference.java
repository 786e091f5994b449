/*
 * Wraps Android SharedPreferences as a key-value store, keeping each kind of data in its own
 * private preference file named by the constants below. Every value is stored as a string through
 * saveByPref with a synchronous commit. Counts and bind timestamps are therefore kept as decimal
 * text and parsed again on read. The config file is filled from server responses through
 * EGParserJson's saveCfg calls, and its getters fall back to fixed defaults for keys that were
 * never synced.
 */
package com.rensara.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.rensara.sdk.api.EGSDKImpl;

import java.util.Map;

public class EGPreference {
	private static final String TAG = "EGSDK.Save";
	/**
	 * Each category uses its own file, so equal key names in different categories never collide.
	 */
	private static String EG_PREF_CFG = "eg_ol_cfg";
	private static String EG_PREF_ORDER_ID = "eg_order_id";
	private static String EG_PREF_ADV_ID = "eg_adv_id";
	private static String EG_PREF_ISFIRST = "eg_isfirst";
	private static String EG_PREF_SDK_COUNT = "eg_sdk_count";
	private static String EG_PREF_OS_ORDERID = "eg_ones_oderid";
	private static String EG_PREF_BIND_TIME = "eg_bind_time";
	static void logDbg(String info) {
		EGUtil.log(TAG, info);
	}

	public static void saveByPref(Context context, String key, String value,
			String fileName) {
		SharedPreferences pref = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// commit writes before returning, so a read right after this sees the new value.
		editor.putString(key, value).commit();
		EGUtil.log(TAG, "savePref: " + key + ":" + value);
	}

	static String getStrByPref(Context context, String key, String defaultValue,
			String fileName) {
		// A null context falls back to the SDK's stored context; if neither exists, the default is
		// returned without touching preferences.
		if (context == null) {
			context = EGSDKImpl.getInstance().getContext();
		}
		if (context == null) {
			return defaultValue;
		}
		SharedPreferences pref = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		logDbg("getPref: " + key + ":" + pref.getString(key, defaultValue));
		return pref.getString(key, defaultValue);
	}

	/**
	 * The default is passed down as text, so a missing key gives it back. An empty stored string
	 * also gives the default, and any other text is parsed by getIntFromString with the same
	 * default.
	 */
	public static int getIntByPref(Activity context, String key,
			int defaultValue, String fileName) {
		String savedValue = getStrByPref(context, key, "" + defaultValue, fileName);
		if (savedValue == null || savedValue.length() <= 0) {
			return defaultValue;
		} else {
			return EGUtil.getIntFromString(savedValue, defaultValue);
		}
	}

	public static Map<String, ?> getMapByPref(Context context, String fileName) {
		SharedPreferences pref = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		return pref.getAll();
	}

	public static void clearFileByPref(Context context, String fileName) {

		SharedPreferences pref = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		logDbg("clearPrefs sharedpref");
		pref.edit().clear().commit();
	}

	private static void removeKeyByPref(Context context, String fileName,
			String key) {
		SharedPreferences pref = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		logDbg("removePrefs sharedpref");
		pref.edit().remove(key).commit();
	}

	public static void saveCfg(Activity context, String key, String value) {
		saveByPref(context, key, value, EG_PREF_CFG);
	}

	public static String getCfgParams(Activity activity, String key,
			String defaultValue) {
		return getStrByPref(activity, key, defaultValue, EG_PREF_CFG);
	}

	/**
	 * Returns null until EGParserJson.parserGoogleKeyJson has stored a googleKey.
	 */
	public static String getCfgGoogleKey(Activity activity) {
		return EGPreference.getCfgParams(activity, "googleKey", null);
	}

	public static String getCfgThirdPay(Activity activity) {
		return EGPreference.getCfgParams(activity, "thirdpay", "no");
	}

	public static void saveOrderId(Activity context, String orderId) {
		saveByPref(context, "order_id", orderId, EG_PREF_ORDER_ID);
	}

	public static String getOrderid(Activity activity) {
		return getStrByPref(activity, "order_id", "", EG_PREF_ORDER_ID);
	}

	public static void setAdvId(Activity context, String key, String adId) {
		EGPreference.saveByPref(context, key, adId, EG_PREF_ADV_ID);
	}

	public static void removeAdvKey(Context context, String key) {
		EGPreference.removeKeyByPref(context, EG_PREF_ADV_ID, key);
	}

	/**
	 * The unchecked cast matches the data because this class writes values only with putString.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAdvAllKey(Activity context) {
		return (Map<String, String>) EGPreference.getMapByPref(context,
				EG_PREF_ADV_ID);

	}

	public static void setAdCount(Activity context, int value) {
		EGPreference.saveByPref(context, "sdk_ad_count", String.valueOf(value),
				EG_PREF_SDK_COUNT);
	}

	public static int getAdCount(Activity context) {
		return EGPreference.getIntByPref(context, "sdk_ad_count", 0,
				EG_PREF_SDK_COUNT);
	}

	/**
	 * Returns "3" until parserSyncCfg has stored an ad_times value.
	 */
	public static String getAdServerTimes(Activity context) {
		return getCfgParams(context, "ad_times", "3");
	}

	public static String getAdisInReview(Activity context) {
		return EGPreference.getCfgParams(context, "in_review", "no");
	}

	public static void saveStrFirst(Context context, String value) {
		EGPreference
				.saveByPref(context, "no_first_opend", value, EG_PREF_ISFIRST);
	}

	public static String readStrFirst(Context context) {

		return getStrByPref(context, "no_first_opend", "nofirst",
				EG_PREF_ISFIRST);
	}

	public static void setGuestLoginCount(Activity context, int value) {
		EGPreference.saveByPref(context, "sdk_guest_login_count",
				String.valueOf(value), EG_PREF_SDK_COUNT);
	}

	public static int getGuestLoginCount(Activity context) {
		return EGPreference.getIntByPref(context, "sdk_guest_login_count", 0,
				EG_PREF_SDK_COUNT);
	}

	public static String getGuestServerTimes(Activity context) {
		return getCfgParams(context, "bind_times", "3");
	}

	/**
	 * The order id itself is the key and the time is the value, so getOsOrderidAllKey returns an
	 * id-to-time map and removeOsOrderidKey drops one order.
	 */
	public static void SaveOsOderId(Activity context, String orderId,
			String oderTime) {
		EGPreference.saveByPref(context, orderId, oderTime, EG_PREF_OS_ORDERID);
	}

	public static void removeOsOrderidKey(Context context, String key) {
		removeKeyByPref(context, EG_PREF_OS_ORDERID, key);

	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> getOsOrderidAllKey(Activity context) {
		return (Map<String, String>) EGPreference.getMapByPref(context,
				EG_PREF_OS_ORDERID);

	}

	/**
	 * The key is the int followed by bind_time, for example 1 gives "1bind_time", so each value of
	 * bindOrUnbind keeps its own timestamp.
	 */
	public static void saveBindTimes(Activity context, int bindOrUnbind) {
		long time = DateTimeUtils.getCurrentUnixTimestamp();
		EGPreference.saveByPref(context, (bindOrUnbind + "bind_time"),
				String.valueOf(time), EG_PREF_BIND_TIME);

	}

	/**
	 * Returns 0 when no time was saved for that key, through the default "0".
	 */
	public static long getBindTime(Activity context, int bindOrUnbind) {
		String value = EGPreference.getStrByPref(context, bindOrUnbind
				+ "bind_time", "0", EG_PREF_BIND_TIME);
		return Long.valueOf(value);
	}
}
