/*
 * Decides whether to show the advertisement page and reports to a LoadWebCallback when no page
 * will be shown. openAdvertise stores the callback, then skips ads when the stored review flag is
 * "yes" or when the locally stored count has not reached the server's threshold. Otherwise
 * getAdvertiseData fetches the ad list and, if some ad is not suppressed, starts AdvertiseActivity
 * with JSON built from the ad info and the stored suppression keys. Those keys map ad ids to times
 * saved by the page's "no more show" action and expire in isSaveAdv. openActivityPage separately
 * fetches a page URL for a logged-in user and opens it in PageActivity.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rensara.sdk.activity.AdvertiseActivity;
import com.rensara.sdk.activity.PageActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.AdvInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.DateTimeUtils;
import com.rensara.utils.EGParserJson;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvMgr
{
    private static final String TAG = "AdvMgr";

    private static AdvMgr mInstance = null;

    /**
     * Set by openAdvertise and read by notifyLoadWebFinalResult, which EGCenterPlugin.close also
     * calls when the ad page closes.
     */
    public EGSDK.LoadWebCallback mLoadWebCallback;

    public static AdvMgr getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new AdvMgr();
        }
        return mInstance;
    }

    public void openAdvertise(Activity context,EGSDK.LoadWebCallback webCallback)
    {
        mLoadWebCallback = webCallback;
        String isAudit = EGPreference.getAdisInReview(context);
        EGUtil.log(TAG,"isAudit = " +isAudit);
        // In review mode no ad is requested and the callback gets 1 at once.
        if ("yes".equals(isAudit)){
            notifyLoadWebFinalResult(1);
        }else{
            isShowAdv(context);
        }
    }

    private void isShowAdv(Activity activity){
        String adServerTimes = EGPreference.getAdServerTimes(activity);
        int adCount = EGPreference.getAdCount(activity);
        // Ads are fetched only once the stored count reaches the server-provided number: with a
        // threshold of 3, counts 0 to 2 report 1 and skip the request.
        int adTimes = Integer.valueOf(adServerTimes);
        if (adCount >= adTimes){
            getAdvertiseData(activity);
        }else{
            notifyLoadWebFinalResult(1);
        }
    }

    public void getAdvertiseData(final Activity activity)
    {
        UiUtil.showLoading(activity);
        NetWorkMgr.getInstance().getAdvertiseData(new EGCallback.AdvCallback()
        {
            @Override
            public void onAdvResult(int code, AdvInfo advInfo)
            {
                UiUtil.dissmissLoading(activity);
                // When an ad is shown the callback is not called here; the ad page reports later
                // through EGCenterPlugin.close. Every other outcome reports 1.
                if (code == 0)
                {
                    boolean hasAdv = isHasAdv(activity,advInfo);
                    if (hasAdv){
                        String msgData = sentAdvData2Web(activity, advInfo);
                        Intent intent = new Intent(activity, AdvertiseActivity.class);
                        intent.putExtra("ad_data", msgData);
                        activity.startActivity(intent);
                    }else{
                        Log.i(TAG,"hasAdv==" + hasAdv);
                        notifyLoadWebFinalResult(1);
                    }
                }
                else
                {
                    UiUtil.showToast(activity, StateCodeUtil.getStringByCode(activity,code));
                    notifyLoadWebFinalResult(1);
                }
            }
        });
    }

    /**
     * False when the server sends no ids and true when no key is stored yet. Otherwise expired
     * keys are removed first and the rest compared with the server list: ids [a, b] with live keys
     * {a, c} keep {a}, one of two, so an ad is still showable; only when every server id has a
     * live key is the result false.
     */
    public boolean isHasAdv(Activity activity,AdvInfo advInfo){
        boolean result = false;
        if (advInfo == null || advInfo.getIdList() == null || advInfo.getIdList().size() == 0){
            result = false;
        }else{
            List<String> advIdList = advInfo.getIdList();
            Map<String, String> advAllKey = EGPreference.getAdvAllKey(activity);
            if (advAllKey == null||advAllKey.size() <=0||advIdList.size() <= 0){
                result = true;
                return result;
            }
            isSaveAdv(activity,advIdList,advAllKey);
            // Read again after isSaveAdv because that call removes expired keys from storage.
            Map<String, String> remainAdvAllKey = EGPreference.getAdvAllKey(activity);
            // only the ads of the server's list count: keys of ads it no longer sends are left out
            remainAdvAllKey.keySet().retainAll(advIdList);
            if (advIdList.size() == remainAdvAllKey.size()){
                result = false;
            }else {
                result = true;
            }
        }
        return result;
    }
    /**
     * For each server id with a stored key, a saved time older than
     * DateTimeUtils.getCurrentYMDUnixTimestamp() removes the key; otherwise the id is appended to
     * EGSDKMgr's shared mSaveAdvList, which is created on first use and not emptied here.
     */
    private List<String> isSaveAdv(Activity activity,List<String> advIdList,Map<String, String> mAnnoShowMap){
        Set<String> keySet = mAnnoShowMap.keySet();
        if (EGSDKMgr.getInstance().mSaveAdvList == null){
            EGSDKMgr.getInstance().mSaveAdvList = new ArrayList<>();
        }
        for (int i = 0;i<advIdList.size();i++){
            boolean hasKey = keySet.contains(advIdList.get(i));
            if (hasKey){
                String saveTime = mAnnoShowMap.get(advIdList.get(i));
                long saveAdvTime = Long.valueOf(saveTime);
                long localTime = DateTimeUtils.getCurrentYMDUnixTimestamp();
                if (saveAdvTime < localTime){
                    EGPreference.removeAdvKey(activity,advIdList.get(i));
                }else{
                    EGSDKMgr.getInstance().mSaveAdvList.add(advIdList.get(i));
                }
            }
        }
        return EGSDKMgr.getInstance().mSaveAdvList;
    }
    private List<String> getSaveAdv(Activity activity,List<String> advIdList,Map<String, String> noShowMap){
        if (EGSDKMgr.getInstance().mSaveAdvList == null){
            EGSDKMgr.getInstance().mSaveAdvList = new ArrayList<>();
        }
        for (int i = 0;i<advIdList.size();i++){
                boolean isInToday = checkKeyIsInToday(activity, noShowMap, advIdList.get(i));
                if (isInToday){
                    EGSDKMgr.getInstance().mSaveAdvList.add(advIdList.get(i));
                }
        }
        return EGSDKMgr.getInstance().mSaveAdvList;
    }

    /**
     * A key counts as live when its saved time is at or after getCurrentYMDUnixTimestamp(); an
     * older key is removed from storage, and a missing key gives false.
     */
    private boolean checkKeyIsInToday(Context context,Map<String, String> saveMap,String key){
        boolean isInToday = false;
        if (saveMap == null || !saveMap.containsKey(key)){
        }else{
            String advTime = saveMap.get(key);
            long saveAdvTime = Long.valueOf(advTime);
            long unixTimestamp = DateTimeUtils.getCurrentYMDUnixTimestamp();
            if (saveAdvTime >= unixTimestamp){
                isInToday = true;
            }else{
                EGPreference.removeAdvKey(context, key);
            }
        }
        return  isInToday;
    }

    /**
     * The JSON handed to AdvertiseActivity carries the ad info together with every stored
     * suppression key.
     */
    public String sentAdvData2Web(Activity activity, AdvInfo advInfo) {
        Map<String, String> advAllKey = EGPreference.getAdvAllKey(activity);
        return EGParserJson.jsonForm(advInfo, advAllKey);
    }

    public void notifyLoadWebFinalResult(int stateResult){
        EGUtil.log(TAG,"notifyLoadwebResult:" + stateResult);
        if (mLoadWebCallback != null){
            mLoadWebCallback.onLoadWebResult(stateResult);
        }
    }

    public void openActivityPage(Map<String, Object> parms){
        final Activity activity = EGSDKImpl.getInstance().getContext();
        // A logged-out caller only gets a toast; no request is made.
        if (!EGLoginMgr.getInstance().isLogined())
        {
            UiUtil.showToast(activity, RUtils.getString(activity, "eg_string_check_no_login"));
        }
        else
        {
            // getInfo adds user and device fields to the caller's map before serializing it, so
            // the passed map is changed.
            final String info = getInfo(parms);
            if (info != null){
                UiUtil.showLoading(activity);
                NetWorkMgr.getInstance().doGetPage(info,new EGCallback.ActCallBack() {
                    @Override
                    public void getActUrl(int code, String url) {
                        UiUtil.dissmissLoading(activity);
                        if (code == 0 && url != null){
                            Intent intent = new Intent(activity, PageActivity.class);
                            intent.putExtra("url", url);
                            activity.startActivity(intent);
                        }else{
                            UiUtil.showToast(activity,StateCodeUtil.getStringByCode(activity,code));
                        }
                    }
                });
            }
        }
    }

    private String getInfo(Map<String, Object> parms){
        Activity activity = EGSDKImpl.getInstance().getContext();
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        EGSDKImpl impl = EGSDKImpl.getInstance();
        if (userInfo != null){
            // uid is added only when user info exists; the other fields are always put and replace
            // caller values with the same names.
            parms.put("uid", userInfo.longUid);
        }
        parms.put("app_id", impl.getAppId());
        parms.put("client_plat", "android");
        parms.put("phone_model", EGUtil.getLocalInfo());
        parms.put("device_id", EGUtil.getAdvertiseIdBySave(activity));
        parms.put("app_channel", impl.CHANNEL_ID);
        return EGParserJson.parseMapJSON(parms);
    }
}
