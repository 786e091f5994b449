/*
 * Handles guest (device) logins and their bind status. loginGuest asks the server for a device
 * login and saves the returned third-party uid as the stored device id. If the user is still a
 * visitor, it compares a local guest login counter with a server-set count to choose between a
 * bind prompt and a direct device login. Otherwise it fetches bind info and shows a dialog naming
 * the bound account kind, and removeBindAcc removes one third-party link. One lazily created
 * instance holds mBindInfo and the isGameGuestLogin flag.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Map;

public class EGLoginBindMgr {
    private static final String TAG = "EGLoginBindMgr";

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static EGLoginBindMgr mInstance;
    public BindInfo mBindInfo;
    /**
     * Set to true when a guest login returns a non-visitor user, and cleared when the server
     * refuses an unbind because only one third-party link remains.
     */
    public boolean isGameGuestLogin = false;


    public static EGLoginBindMgr getInstance() {
        if (mInstance == null) {
            mInstance = new EGLoginBindMgr();
        }
        return mInstance;
    }

    /**
     * 游客登陆成功，提示绑定 or 直接登陆
     *
     * @param activity
     */
    private void showTipsOrLoginAuto(Activity activity) {
        // Prompting to bind wins over logging in, once the guest counter passes the server count.
        if (isShowBindTips(activity)) {
            EGSDKMgr.getInstance().showBindTips();
        } else {
            EGSDKImpl.getInstance().loginFastDevice();
        }
    }

    public boolean isShowBindTips(Activity activity) {

        int loginCount = EGPreference.getGuestLoginCount(activity);
        String serverCount = EGPreference.getGuestServerTimes(activity);
        // The comparison is strict: with a server count of "3", counts 0 to 3 log in directly and
        // the prompt starts at a count of 4.
        return loginCount > Integer.valueOf(serverCount) ? true : false;
    }

    /**
     * Only guest logins raise the persisted counter, and isShowBindTips reads that counter.
     */
    public void countGuestLogin(EGUserInfo mInfo, Activity activity) {
        if (isGuestLogin(mInfo)) {
            int loginCount = EGPreference.getGuestLoginCount(activity);

            loginCount = loginCount + 1;

            EGPreference.setGuestLoginCount(activity, loginCount);
        }
    }

    /**
     * Stores thirdUid as the device id through the same two writes that loginGuest makes, one by
     * the activity and one by file key.
     */
    public void chOldDeviceId2AdId(EGUserInfo mInfo, Activity activity) {
        if (isGuestLogin(mInfo)) {
            String oldID = mInfo.thirdUid;
            EGFileUtils.saveString(activity, EGFileUtils.EG_SDK_DEVICEID, oldID);
            EGFileUtils.updateFileByKey(EGFileUtils.EG_SDK_DEVICEID, oldID);
        }
    }

    private boolean isGuestLogin(EGUserInfo mInfo) {
        // The null check comes first, so a missing account type counts as not a guest instead of
        // throwing.
        return mInfo.thirdAccountType != null && mInfo.thirdAccountType.equals("1");
    }

    /**
     * 显示游客绑定对话框
     *
     * @param activity 上下文环境
     */
    public void showGuestBoundDialog(final Activity activity) {
        EGUtil.log(TAG, "guest is bound....");
        NetWorkMgr.getInstance().doGetBindInfo(new EGCallback.BindInfoCallback() {
            @Override
            public void onBindInfoResult(int stateCode, BindInfo data) {
                EGUtil.log(TAG, "bind info ..." + stateCode);
                // Loading is dismissed before either branch, so it closes on success and on
                // failure.
                UiUtil.dissmissLoading(activity);
                if (stateCode == 0) {
                    // The bind data is only read when the state code is 0.
                    Map<String, String> bindMap = data.getBindInfoMap();
                    showTipsDialogByType(bindMap, activity);
                } else {
                    UiUtil.showToast(activity, StateCodeUtil.getStringByCode(activity, stateCode));
                }
            }
        });
    }

    public void removeBindAcc(final Activity activity, int itemType) {
        // The loading shown here is dismissed first in the callback, whatever the result.
        UiUtil.showLoading(activity);
        // The item type is sent as its decimal string, so 2 becomes "2".
        NetWorkMgr.getInstance().doRemoveThirdBind(itemType + "", new NetWorkMgr.EGNetCallBack() {

            @Override
            public void onResult(int resultCode, NetWorkMgr.NetworkResult result) {
                UiUtil.dissmissLoading(activity);
                if (resultCode == 0) {
                    UiUtil.showToast(activity, RUtils.getString(activity, "eg_new_string_remove_bind_third"));
                } else if (resultCode == StateCodeUtil.JUST_ONE_THIRD_LEFT) {
                    // This result means the last remaining link cannot be removed, and it clears
                    // the bound-guest flag.
                    isGameGuestLogin = false;
                    UiUtil.showToast(activity, RUtils.getString(activity, "eg_new_string_remove_bind_dialog_tips"));
                } else {
                    UiUtil.showToast(activity, StateCodeUtil.getStringByCode(activity, resultCode));
                }
            }
        });
    }

    private void showTipsDialogByType(Map<String, String> map, Activity activity) {
        // The text with this key is the default, and it stays unformatted when the map has none of
        // the checked keys.
        String bindText = RUtils.getString(activity, "eg_string_login_guest_bound_dialog_content_eg");
        if (map != null) {
            // Keys are checked in the order "0", "2", "4", which match EG_LOGIN_TYPE,
            // FB_LOGIN_TYPE and GP_LOGIN_TYPE in EGLoginMgr. Only "0" fills the text's placeholder
            // with its value, so {"0":"x","4":"y"} shows the formatted text with "x".
            if (map.containsKey("0")) {
                String s = RUtils.getString(activity, "eg_string_login_guest_bound_dialog_content_eg");
                bindText = String.format(s, map.get("0"));
            } else if (!map.containsKey("0") && map.containsKey("2")) {
                bindText = RUtils.getString(activity, "eg_string_login_guest_bound_dialog_content_fb");
            } else if (!map.containsKey("0") && !map.containsKey("2") && map.containsKey("4")) {
                bindText = RUtils.getString(activity, "eg_string_login_guest_bound_dialog_content_gp");
            }
            UiUtil.showTipsGuestBound(activity, bindText);
        } else {
            // With no bind map, no dialog is shown and a direct device login runs.
            EGSDKImpl.getInstance().loginFastDevice();
        }
    }

    /**
     * 内置自动登录时的操作, 游客登录成功
     *
     * @param userInfo
     */
    private void fastDevicesLoginByAuto(EGUserInfo userInfo) {
        final Activity activity = EGSDKImpl.getInstance().getContext();
        // A visitor is still unbound, so it goes to the tip-or-login choice. A non-visitor means
        // the guest account was bound, so the bind dialog is shown.
        boolean isVisitor = userInfo.isVisitor();
        if (isVisitor) {
            showTipsOrLoginAuto(activity);
        } else { //游客绑定之后异常
            isGameGuestLogin = true;
            showGuestBoundDialog(activity);
        }
    }

    public void loginGuest() {
        final Activity activity = EGSDKImpl.getInstance().getContext();
        NetWorkMgr.getInstance().loginFastDeviceInternal(new EGCallback.LoginCallback() {
            @Override
            public void onLoginResult(int stateCode, EGUserInfo userInfo) {
                // This dismisses the loading that EGLoginMgr.login showed before starting the
                // auto-login.
                UiUtil.dissmissLoading(activity);
                if (stateCode == 0) {
                    // The returned uid is saved as the device id before the user is routed, so
                    // later device logins use it.
                    String adId = userInfo.thirdUid;
                    EGFileUtils.saveString(activity, EGFileUtils.EG_SDK_DEVICEID, adId);
                    EGFileUtils.updateFileByKey(EGFileUtils.EG_SDK_DEVICEID, adId);
                    fastDevicesLoginByAuto(userInfo);
                } else if (stateCode == 2) {
                    // State 2 only shows a toast and leaves the auto-login flag as it was.
                    UiUtil.showToast(activity, RUtils.getString(activity, "eg_new_error_get_fb_login_tips"));
                } else {
                    // Other failures turn auto-login off before login restarts, so the restarted
                    // flow does not replay this guest login.
                    EGLoginMgr.getInstance().setAutoLogin(false);
                    EGSDKImpl.getInstance().login();

                    UiUtil.showToast(activity, StateCodeUtil.getStringByCode(activity, stateCode));
                }
            }
        });
    }
}
