/*
 * Turns raw server and Facebook friend responses into SDK result objects, and builds the JSON
 * strings sent back. Most parsers follow one path: the exact string "Disconnet" becomes a network
 * error, then the root "code" is converted with -1 as the fallback, and fields under "result" are
 * read only when that code is 0. Some parsers also write shared state as they go:
 * NetWorkMgr.egpoint, the EGPayMgr pay-info map, Fb.getInstance().fb_ids and the config preference
 * file through EGPreference.saveCfg. Parse failures are caught and turned into a failure code, an
 * empty collection or a "-1" marker rather than passed to the caller.
 */
package com.rensara.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.rensara.sdk.bean.ActInfo;
import com.rensara.sdk.bean.AdvInfo;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.facebook.FriendsInfo;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EGParserJson {
	private static String TAG = "EGParserJson";

	/**
	 * Parses a GET response into a NetworkResult. On code 0, each key present overwrites
	 * result.result in the order egPoint, price, times, third_pay, so the last one present wins.
	 * For example, a result with price "9.99" and times "3" gives result.result = "3", while
	 * "9.99" is still kept in mPayInfo under server_price. On a nonzero code the result carries
	 * the server's reason text.
	 */
	static public NetWorkMgr.NetworkResult parserGetResult(String getResult) {
		NetWorkMgr.NetworkResult result = new NetWorkMgr.NetworkResult();
		// A null response is marked with serverErr and the "Disconnet" sentinel with networkErr,
		// and both return before any parsing.
		if (getResult == null) {
			result.serverErr();
			return result;
		} else if ("Disconnet".equals(getResult)) {
			result.networkErr();
			return result;
		}

		try {
			JSONObject jsonRoot = new JSONObject(getResult);
			result.code = EGUtil.str2Int(jsonRoot.getString("code"), -1);
			if (result.code == 0) {
				if (jsonRoot.has("result")) {
					JSONObject jsonResult = jsonRoot.getJSONObject("result");

					if (jsonResult.has("egPoint")) {
						String egPoint = jsonResult.getString("egPoint");
						result.result = egPoint;
						NetWorkMgr.egpoint = egPoint;
					}

					if (jsonResult.has("price")) {

						String price = jsonResult.getString("price");
						result.result = price;
						EGPayMgr.getInstance().mPayInfo.put("server_price",
								result.result);
					}
					if (jsonResult.has("times")) {
						result.result = jsonResult.getString("times");
					}
					if (jsonResult.has("third_pay")) {
						result.result = jsonResult.getString("third_pay");
					}
					// weight only goes into the pay-info map and leaves result.result unchanged.
					if (jsonResult.has("weight")) {
						EGPayMgr.getInstance().mPayInfo.put("weight",
								jsonResult.getString("weight"));
					}
				}
			} else {
				// A nonzero code with no reason key throws here, so it ends in serverErr below
				// instead of returning the code already set.
				result.result = jsonRoot.getString("reason");
			}
		} catch (Exception e) {
			result.serverErr();
			return result;
		}

		return result;
	}

	/**
	 * Parses a POST response like parserGetResult, but with different keys: result.result takes
	 * orderId, then review, then android_id, each overwriting the one before when present.
	 * goods_price is written to mPayInfo only when a price comes together with an orderId.
	 */
	static public NetWorkMgr.NetworkResult parserPostJson(String postResult) {
		NetWorkMgr.NetworkResult result = new NetWorkMgr.NetworkResult();
		if (postResult == null) {
			result.serverErr();
			return result;
		} else if ("Disconnet".equals(postResult)) {
			result.networkErr();
			return result;
		}
		try {
			JSONObject jsonRoot = new JSONObject(postResult);
			result.code = EGUtil.str2Int(jsonRoot.getString("code"), -1);
			if (result.code == 0) {
				if (jsonRoot.has("result")) {
					JSONObject jsonResult = jsonRoot.getJSONObject("result");
					if (jsonResult.has("orderId")) {
						result.result = jsonResult.getString("orderId");

						if (jsonResult.has("price")) {
							String price = jsonResult.getString("price");
							EGPayMgr
									.getInstance().mPayInfo
									.put("goods_price", price);
						}
					}
					if (jsonResult.has("review")) {
						result.result = jsonResult.getString("review");
					}
					if (jsonResult.has("android_id")) {
						result.result = jsonResult.getString("android_id");
					}
				}
			} else {
				result.result = jsonRoot.getString("reason");
			}
		} catch (Exception e) {
			result.serverErr();
			return result;
		}

		return result;
	}

	/**
	 * Stores result.key under googleKey in the config preference file, where
	 * EGPreference.getCfgGoogleKey reads it back. A non-numeric code makes Integer.valueOf throw,
	 * which reaches the catch and logs the same failure message as a nonzero code. An empty key
	 * leaves any key stored earlier in place.
	 */
	static public void parserGoogleKeyJson(String googleKeyResult, Activity mActivity) {
        try {

            JSONObject jsonRoot = new JSONObject(googleKeyResult);
            String codeS = jsonRoot.getString("code");
            int code = Integer.valueOf(codeS);
            if (code == 0) {
                JSONObject jsonResult = jsonRoot.getJSONObject("result");
                String googleKey = jsonResult.getString("key");
                if (!TextUtils.isEmpty(googleKey)) {
                    EGPreference.saveCfg(mActivity, "googleKey", googleKey);
                }
            } else {
                EGUtil.log(TAG, "google key get fail");
            }

        } catch (Exception e) {
            e.printStackTrace();
            EGUtil.log(TAG, "google key get fail");
        }

    }

	/**
	 * Copies each paramKey/paramValue pair under result.paramInfoList into the config preference
	 * file, which EGPreference getters such as getCfgThirdPay and getAdisInReview read. Values are
	 * URL-decoded as UTF-8 before saving.
	 */
	static public void parserSyncCfg(String syncCfgResult, Activity mActivity) {
		try {
			JSONObject root = new JSONObject(syncCfgResult);

			int iResult = root.getInt("code");

			if (iResult != 0) {
				EGUtil.log(TAG, "parseCfg code " + iResult);
				return;
			}

			JSONObject result = root.getJSONObject("result");
			JSONArray pairs = result.getJSONArray("paramInfoList");

			// An empty list saves nothing and keeps the existing config entries.
			if (pairs == null || pairs.length() <= 0) {
				EGUtil.log(TAG, "parseCfg pairs null");
				return;
			}

			int inum = pairs.length();
			String key;
			String value;

			for (int i = 0; i < inum; i++) {
				JSONObject pair = pairs.getJSONObject(i);
				key = pair.getString("paramKey");
				value = pair.getString("paramValue");
				value = URLDecoder.decode(value, "UTF-8");
				// A pair with an empty key or an empty decoded value is skipped, so it never
				// overwrites a stored value with blank text.
				if (key == null || value == null || key.length() <= 0
						|| value.length() <= 0) {
					continue;
				}
				EGPreference.saveCfg(mActivity, key, value);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Builds an EGUserInfo from a login response. If any required field other than username is
	 * missing, the read throws and the result is a cleared info with code -1. The account fields
	 * are filled only when shortUid is non-empty; otherwise code 0 comes back with the fields
	 * still cleared.
	 */
	static public EGUserInfo parserLoginJson(String postResult) {
		EGUserInfo info = new EGUserInfo();
		info.clear();

		if ("Disconnet".equals(postResult)) {
			info.code = StateCodeUtil.NO_NETWORK;
			return info;
		}

		try {
			JSONObject jsonRoot = new JSONObject(postResult);
			String errCode = jsonRoot.getString("code");

			info.code = EGUtil.str2Int(errCode, -1);
			if (info.code == 0) {
				JSONObject jsonResult = jsonRoot.getJSONObject("result");
				JSONObject jsonUserInfo = jsonResult.getJSONObject("userinfo");
				String bindEmail = jsonUserInfo.getString("isBindEmail");
				String bindEgAcoount = jsonUserInfo.getString("isBindEgAccount");
				String regEvent = jsonUserInfo.getString("isRegistEvent");
				String visitor = jsonUserInfo.getString("isVisitor");
				String uid_short = jsonUserInfo.getString("shortUid");
				String uid_long = jsonUserInfo.getString("uid");
				String account = null;
				if (jsonUserInfo.has("username")) {
					account = jsonUserInfo.getString("username");
				}
				String token = jsonUserInfo.getString("accessToken");
				if (uid_short != null && uid_short.length() > 0) {
					if (TextUtils.isEmpty(account)) {
						account = null;
					}

					info.account = account;
					info.longUid = uid_long;
					info.uid = uid_short;
					info.token = token;
					// Each flag is true only for the exact string "1"; "0", "true" or any other
					// text gives false.
					info.emailBound = bindEmail != null
							&& bindEmail.contentEquals("1");
					info.accountBound = bindEgAcoount != null
							&& bindEgAcoount.contentEquals("1");
					info.isRegistEvent = regEvent != null
							&& regEvent.contentEquals("1");
					info.isVisitor = visitor != null
							&& visitor.contentEquals("1");
				}
			}
		} catch (Exception e) {
			info.clear();
			info.code = -1;
		}

		return info;
	}

	/**
	 * Reads the goods id, store id and title from result.oneStoreGood on code 0. Malformed JSON or
	 * a missing field gives a cleared purchase with code -1.
	 */
	static public EGPayMgr.Purchase parserPurchaseJson(String getResult) {
		EGPayMgr.Purchase purchase = new EGPayMgr.Purchase();
		purchase.clear();

		if ("Disconnet".equals(getResult)) {
			purchase.code = StateCodeUtil.NO_NETWORK;
			return purchase;
		}

		try {
			JSONObject jsonRoot = new JSONObject(getResult);
			purchase.code = EGUtil.str2Int(jsonRoot.getString("code"), -1);
			if (purchase.code == 0) {
				JSONObject jsonResult = jsonRoot.getJSONObject("result");
				JSONObject json_goods = jsonResult
						.getJSONObject("oneStoreGood");
				String egGoodsId = json_goods.getString("egGoodsId");
				String oneStoreGoodsId = json_goods.getString("oneStoreGoodsId");
				String oneStoreGoodsName = json_goods.getString("oneStoreGoodsTitle");

				purchase.mEGGoodsId = egGoodsId;
				purchase.mPID = oneStoreGoodsId;
				purchase.mPName = oneStoreGoodsName;
			}
		} catch (Exception e) {
			purchase.clear();
			purchase.code = -1;
		}

		return purchase;
	}

	/**
	 * Returns true only when the response code is 0. Any other code, including the -1 fallback
	 * passed to str2Int, shows a toast with the text StateCodeUtil gives for that code. A JSON
	 * failure returns false with no toast.
	 */
	static public boolean parserGGJson(String result, Activity activity) {
		boolean isSuccess = false;
		// A null or empty result is a failure.
		if (TextUtils.isEmpty(result)) {
			return isSuccess;
		}
		try {
			JSONObject jsonRoot = new JSONObject(result);
			String errCode = jsonRoot.getString("code");

			int code = EGUtil.str2Int(errCode, -1);
			if (code==0) {

				isSuccess = true;

			} else {
				UiUtil.showToast(activity,
						StateCodeUtil.getStringByCode(activity, code));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * Stores the code, the raw ads array and the list of ad ids in array order. The ads array is
	 * read whatever the code is. A response without result.ads therefore reaches the catch and
	 * reports -1 instead of the server's code, even when that code was nonzero.
	 */
	static public AdvInfo parseAdvJson(String result) {
		AdvInfo advInfo = new AdvInfo();
		List<String> mAdvIdList = new ArrayList<String>();
		advInfo.clrea();

		if (result == null) {
			advInfo.setCode(-1);
			return advInfo;
		} else if ("Disconnet".equals(result)) {
			advInfo.setCode(StateCodeUtil.NO_NETWORK);
			return advInfo;
		}
		try {
			JSONObject object = new JSONObject(result);
			int code = EGUtil.str2Int(object.getString("code"), -1);
			advInfo.setCode(code);
			JSONArray jsonArray = object.getJSONObject("result").getJSONArray(
					"ads");

			advInfo.setJsonArray(jsonArray);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String adId = jsonObject.getString("id");

				mAdvIdList.add(adId);
			}
			advInfo.setIdList(mAdvIdList);


		} catch (JSONException e) {
			e.printStackTrace();
			advInfo.clrea();
			advInfo.setCode(-1);
		}

		return advInfo;
	}

	/**
	 * Builds a two-element JSON array: the ads array stored in the AdvInfo, then an array of the
	 * map's keys; the map's values are not used. For example, ads [{"id":"7"}] and keys {a, b}
	 * give [[{"id":"7"}],["a","b"]], with the keys in the map's iteration order.
	 */
	static public String jsonForm(AdvInfo advInfo, Map<String, String> key) {
		JSONArray array = new JSONArray();
		array.put(advInfo.getJsonArray());
		EGUtil.log(TAG, "advInfo.getJsonArray()..." + advInfo.getJsonArray());
		JSONArray keyArray = new JSONArray();
		Set<String> keySet = key.keySet();
		for (String string : keySet) {
			keyArray.put(string);
		}
		array.put(keyArray);
		EGUtil.log(TAG, "jsonForm..." + array.toString());
		return array.toString();
	}

	/**
	 * Copies every entry of result.bind_info into the BindInfo's own map as strings. Null or empty
	 * input gives -1 and a disconnect gives NO_NETWORK. A nonzero server code is kept as it is,
	 * and the map is left unchanged.
	 */
	static public BindInfo parseBindInfoJson(String postResult) {
		BindInfo bindInfo = new BindInfo();
		Map<String, String> bindInfoMap = bindInfo.getBindInfoMap();
		if (postResult == null || "".equals(postResult)) {
			bindInfo.setCode(-1);
			return bindInfo;
		} else if ("Disconnet".equals(postResult)) {
			bindInfo.setCode(StateCodeUtil.NO_NETWORK);
			return bindInfo;

		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(postResult);
			int code = EGUtil.str2Int(jsonObject.getString("code"), -1);
			bindInfo.setCode(code);
			if (code == 0) {
				if (jsonObject.has("result")) {
					JSONObject object = jsonObject.getJSONObject("result")
							.getJSONObject("bind_info");
					if (object != null) {
						Iterator<String> keys = object.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							bindInfoMap.put(key, object.getString(key));
						}
						bindInfo.setBindInfoMap(bindInfoMap);
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			bindInfo.setCode(-1);
		}
		return bindInfo;
	}

	/**
	 * Serializes only the map's keys, in keySet order; for example {"A1":"x","B2":"y"} becomes
	 * ["A1","B2"].
	 */
	static public String jsonFromOrderId(Map<String, String> orderId) {
		JSONArray array = new JSONArray();
		Set<String> keys = orderId.keySet();
		for (String key : keys) {
			array.put(key);
		}
		EGUtil.log(TAG, "jsonFromOrderId..." + array.toString());
		return array.toString();
	}

	/**
	 * Maps each order id under result.order_status to true only when its status string is exactly
	 * "50"; for example {"o1":"50","o2":"10"} gives o1=true, o2=false. A disconnect, empty input,
	 * nonzero code or parse error all return an empty map, the same as a reply with no orders.
	 * Entries added before an error part-way through the loop stay in the map.
	 */
	static public Map<String, Boolean> parseCheckOrderJson(String postResult) {
		Map<String, Boolean> checkMap = new HashMap<String, Boolean>();
		if ("Disconnet".equals(postResult) || postResult == null
				|| "".equals(postResult) || TextUtils.isEmpty(postResult)) {
			return checkMap;
		}
		try {

			JSONObject jsonObject = new JSONObject(postResult);
			int erroCode = EGUtil.str2Int(jsonObject.getString("code"), -1);
			if (erroCode == 0) {
				JSONObject result = jsonObject.getJSONObject("result");

				JSONObject orderStatus = result.getJSONObject("order_status");
				if (orderStatus != null) {
					Iterator<String> keys = orderStatus.keys();
					while (keys.hasNext()) {
						String orderId = keys.next();
						String value = orderStatus.getString(orderId);
						boolean isSuccess = false;
						if (value != null) {
							isSuccess = "50".equals(value);
						}
						checkMap.put(orderId, isSuccess);
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return checkMap;

	}

	/**
	 * Returns summary.total_count, or -1 when the input is null, has no summary or fails to parse.
	 * So -1 marks failure, while 0 is a real empty count.
	 */
	static public int parseFbFriendsCount(String result) {
		int frendsCount;
		if (result == null) {
			frendsCount = -1;
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("summary")) {
					JSONObject dObject = jsonObject.getJSONObject("summary");
					frendsCount = dObject.getInt("total_count");
				} else {
					frendsCount = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				frendsCount = -1;
			}
		}
		return frendsCount;
	}

	/**
	 * Failure is marked by a FriendsInfo whose fbId is "-1", inserted at index 0. The friends may
	 * sit under invitable_friends or directly at the root. If an entry fails part-way, friends
	 * already parsed stay in the list behind the marker, so a non-empty list can still mean
	 * failure unless index 0 is checked.
	 */
	static public List<FriendsInfo> parseFbInvitableFriend(String result, boolean isInstall) {
		List<FriendsInfo> friendsInfos = new ArrayList<FriendsInfo>();
		FriendsInfo errorFriendsInfo = new FriendsInfo();
		if (result == null) {
			errorFriendsInfo.setFbId("-1");
			friendsInfos.add(0, errorFriendsInfo);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);

				if (jsonObject.has("invitable_friends")) {
					JSONObject invitableFriends = jsonObject
							.getJSONObject("invitable_friends");
					parseFriInstall(isInstall, friendsInfos, errorFriendsInfo,
							invitableFriends);
				} else {
					parseFriInstall(isInstall, friendsInfos, errorFriendsInfo,
							jsonObject);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				errorFriendsInfo.setFbId("-1");
				friendsInfos.add(0, errorFriendsInfo);
			}
		}

		return friendsInfos;
	}

	/**
	 * Parses the data array, or adds the "-1" marker when data is missing. An empty data array
	 * gives an empty list with no marker.
	 */
	private static void parseFriInstall(boolean isInstall,
			List<FriendsInfo> friendsInfos, FriendsInfo errorFriendsInfo,
			JSONObject invitableFriends) throws JSONException {
		if (invitableFriends.has("data")) {
			JSONArray data = invitableFriends.getJSONArray("data");
			if (data != null) {
				parseFriendsData(friendsInfos, data, isInstall);
			}
		} else {
			errorFriendsInfo.setFbId("-1");
			friendsInfos.add(0, errorFriendsInfo);
		}
	}

	/**
	 * Each entry needs id, name and picture.data.url, or a JSONException ends the loop and reaches
	 * the caller's catch. When isInstall is true, each id is also added to Fb.getInstance().fb_ids
	 * on every call.
	 */
	private static void parseFriendsData(List<FriendsInfo> friendsInfos,
			JSONArray data, boolean isInstall) throws JSONException {
		int length = data.length();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				FriendsInfo friendsInfo = new FriendsInfo();
				JSONObject dataInfo = data.getJSONObject(i);
				String fbId = dataInfo.getString("id");
				String nickName = dataInfo.getString("name");
				JSONObject picture = dataInfo.getJSONObject("picture");
				JSONObject data2 = picture.getJSONObject("data");
				String pictureUrl = data2.getString("url");
				friendsInfo.setFbId(fbId);
				friendsInfo.setFbNickName(nickName);
				friendsInfo.setPictureUrl(pictureUrl);
				friendsInfo.setInstallApp(isInstall);
				friendsInfos.add(friendsInfo);
				if (isInstall) {
					Fb.getInstance().fb_ids.add(fbId);
				}

			}
		}
	}

	static public String jsonFromFbId(List<String> fbIds) {
		JSONArray array = new JSONArray();
		for (String fbid : fbIds) {
			array.put(fbid);
		}

		EGUtil.log(TAG, "jsonFromFbId..." + array.toString());
		return array.toString();
	}

	/**
	 * Copies result.fbIdMapCpUid into a map from each Facebook id to its cpUid string. Disconnect,
	 * empty input, a nonzero code or a parse error return an empty map.
	 */
	static public Map<String, String> parseGetFbCpUid(String postResult) {
		Map<String, String> uidMap = new HashMap<String, String>();
		if ("Disconnet".equals(postResult) || postResult == null
				|| "".equals(postResult) || TextUtils.isEmpty(postResult)) {
			return uidMap;
		}
		try {
			JSONObject jsonObject = new JSONObject(postResult);
			int erroCode = EGUtil.str2Int(jsonObject.getString("code"), -1);
			if (erroCode == 0) {
				JSONObject result = jsonObject.getJSONObject("result");

				JSONObject fbIdMapCpUid = result.getJSONObject("fbIdMapCpUid");
				if (fbIdMapCpUid != null) {
					Iterator<String> keys = fbIdMapCpUid.keys();
					while (keys.hasNext()) {
						String fbId = keys.next();
						String cpUid = fbIdMapCpUid.getString(fbId);
						uidMap.put(fbId, cpUid);
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return uidMap;

	}

	/**
	 * Sets the code, and sets the url from result.finalUrl only on code 0 and only when that key
	 * exists. The "Disconnet" check can run before the null check because equals on a literal
	 * returns false for null.
	 */
	static public ActInfo parseActPage(String postResult) {
		ActInfo actInfo = new ActInfo();
		if ("Disconnet".equals(postResult)) {
			actInfo.setCode(StateCodeUtil.NO_NETWORK);
			return actInfo;
		} else if (postResult == null) {
			actInfo.setCode(-1);
			return actInfo;
		} else {
			try {
				JSONObject json = new JSONObject(postResult);
				int errocode = EGUtil.str2Int(json.getString("code"), -1);
				actInfo.setCode(errocode);
				if (errocode == 0) {
					JSONObject jsonResult = json.getJSONObject("result");
					if (jsonResult.has("finalUrl")) {
						String actUrl = jsonResult.getString("finalUrl");
						actInfo.setUrl(actUrl);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				actInfo.setCode(-1);
			}
		}
		return actInfo;

	}

	/**
	 * Builds a JSON object from the map's entries. A key whose put throws is logged and left out,
	 * while the other keys are still added.
	 */
	static public String parseMapJSON(Map<String, Object> params) {
		JSONObject jsonObject = new JSONObject();
		Set<String> keyset = params.keySet();
		for (String key : keyset) {
			try {
				jsonObject.put(key, params.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject.toString();
	}

}
