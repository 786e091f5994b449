/*
 * Drives the SDK login flow. login stores the game's callback. When the persisted auto-login flag
 * is set, it replays the last login type saved by setLastLoginType, and otherwise it shows the
 * login entry view. For old games, auto-login also needs the storage permission set. SDK-account
 * auto-login uses the default saved account, and its result updates the auto-login flag before
 * notifyLoginDone forwards it to the stored callback. The flag and the last type persist through
 * EGFileUtils using EGSDKImpl's activity.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rensara.sdk.activity.Center;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

public class EGLoginMgr {

    private static final String TAG = "EGLoginMgr";
    public static final String EG_ITEM_TYPE_ACC = "0";
    public static final String EG_ITEM_TYPE_PHONE = "1";
    public static final String EG_ITEM_TYPE_EMAIL = "2";

    private static EGLoginMgr mInstance;
    /**
     * Replaced on every login call, and reused by notifyLoginDone and doLogout.
     */
    private EGCallback.LoginCallback mLoginCallback;
    /**
     * Codes for the last login type. NO_LOGIN_TYPE and any unlisted value reach the default branch
     * of autoLoginByType, which shows the entry view.
     */
    public static final int NO_LOGIN_TYPE = -1;
    public static final int EG_LOGIN_TYPE = 0;
    public static final int DEVICE_LOGIN_TYPE = 1;
    public static final int FB_LOGIN_TYPE = 2;
    public static final int GP_LOGIN_TYPE = 4;
    private EGCallback.ActCallBack mActCallBack;
    /**
     * isLogined and isGuest read this field, and doLogout clears it.
     */
    public EGUserInfo mUserInfo;
    public boolean isGameBind = false;

    public boolean isGameBindEG = false;

    public static EGLoginMgr getInstance() {
        if (mInstance == null) {
            mInstance = new EGLoginMgr();
        }
        return mInstance;
    }

    public EGUserInfo getUserInfo() {
        return mUserInfo;
    }


    public void login(EGCallback.LoginCallback loginCallback) {
        EGUtil.log(TAG, "login");
        mLoginCallback = loginCallback;
        final Activity activity = EGSDKImpl.getInstance().getContext();
        boolean isOldGame = EGSDKMgr.getInstance().getIsOldGame();

        if (isOldGame) {
            // An old game without these permissions never auto-logins and falls to the entry view
            // even when the flag is set.
            boolean isPermsn = PermissionUtils.hasSelfPermissions(activity, PermissionUtils.perForSdStore);
            if (isPermsn) {
                if (isAutoLogin()) {  //是否自动登录
                    UiUtil.showLoading(activity);
                    autoLoginByType(activity);
                    // This return skips the entry view below.
                    return;
                }
            }
            EGSDKMgr.getInstance().showLoginEntryView();//if not auto
        } else {
            if (isAutoLogin()) {  //是否自动登录
                UiUtil.showLoading(activity);
                autoLoginByType(activity);
            } else {
                EGSDKMgr.getInstance().showLoginEntryView();//if not auto
            }
        }
    }

    private void autoLoginByType(Activity activity) {
        // With no saved type, the read returns EG_LOGIN_TYPE, so the first auto-login tries the
        // default SDK account.
        int lastLoginType = getLastLoginType();
        switch (lastLoginType) {
            case EG_LOGIN_TYPE:
                // Loading stays visible here until the network callback. Facebook and Google
                // dismiss it before handing off.
                loginEgAcc(activity);
                break;
            case DEVICE_LOGIN_TYPE:
                EGLoginBindMgr.getInstance().loginGuest();
                break;
            case FB_LOGIN_TYPE:
                UiUtil.dissmissLoading(activity);
                EGSDKImpl.getInstance().loginFastFb();
                break;
            case GP_LOGIN_TYPE:
                UiUtil.dissmissLoading(activity);
                EGSDKImpl.getInstance().loginFastGoogle();
                break;
            default:
                UiUtil.dissmissLoading(activity);
                EGSDKMgr.getInstance().showLoginEntryView();
        }
    }

    /**
     * Returns the stored device id, or null when there is no context, the value is empty, or it
     * contains the "CannotGetDeviceId" marker.
     */
    String getExistSaveDeviseId(Context context) {

        String deviceId = null;
        if (context != null) {
            deviceId = EGFileUtils.readString(context, EGFileUtils.EG_SDK_DEVICEID);

            if (deviceId.equals("")) {
                deviceId = null;
            } else if (deviceId.contains("CannotGetDeviceId")) {
                deviceId = null;
            }
        }
        return deviceId;
    }

    private void loginEgAcc(final Activity activity) {
        AccountMgr.Account account = AccountMgr.getInstance().getDefault();
        // No default account means there is nothing to replay.
        if (account == null) {
            // With no saved account, the flag is cleared and the player chooses how to log in.
            setAutoLogin(false);
            UiUtil.dissmissLoading(activity);
            EGSDKMgr.getInstance().showLoginEntryView();
        } else {
            // The default account's saved credentials are sent, and autoLoginCallback handles the
            // reply.
            NetWorkMgr.getInstance().doLogin(account.account, account.new_pwd, autoLoginCallback);
        }
    }


    /**
     * State 0 keeps auto-login on. PWD_ERROR turns it off and deletes the default account's saved
     * password so that password is not retried. Any other code only turns it off. All results then
     * go to notifyLoginDone.
     */
    private EGCallback.LoginCallback autoLoginCallback = new EGCallback.LoginCallback() {
        @Override
        public void onLoginResult(int stateCode, final EGUserInfo userInfo) {

            switch (stateCode) {
                case 0:
                    setAutoLogin(true);
                    break;
                case StateCodeUtil.PWD_ERROR:
                    setAutoLogin(false);
                    AccountMgr.getInstance().delDefaultPwd();
                    break;
                default:
                    setAutoLogin(false);
                    break;
            }
            notifyLoginDone(stateCode, userInfo);
        }
    };

    public void notifyLoginDone(int stateCode, final EGUserInfo userInfo) {
        EGUtil.log(TAG, "notifyLoginDone code = " + stateCode);
        // A failure restarts login through EGSDKImpl before the game's callback receives the
        // failure code.
        if (stateCode != 0) {
            EGSDKImpl.getInstance().login();
        }

        if (mLoginCallback != null) {
            mLoginCallback.onLoginResult(stateCode, userInfo);

        }
    }

    public boolean isLogined() {
        // Logged in requires the user object plus both longUid and uid.
        return (mUserInfo != null && mUserInfo.longUid != null && mUserInfo.uid != null);
    }

    public boolean isGuest() {
        EGUserInfo userInfo = getUserInfo();
        // isLogined is evaluated first, so userInfo is non-null when accountBound is read.
        return isLogined() && !userInfo.accountBound;
    }

    public void logOut() {
        // doLogout alone keeps the auto-login flag, while logOut also clears it.
        doLogout();
        setAutoLogin(false);
    }

    public void doLogout() {
        mUserInfo = null;
        if (mLoginCallback != null) {
            // The game's callback receives EG_CODE_USER_LOGOUT with a null user.
            mLoginCallback.onLoginResult(EGSDK.EG_CODE_USER_LOGOUT, null);
        }
    }


    public boolean isAutoLogin() {
        Context context = EGSDKImpl.getInstance().getContext();
        // Stored as 1 or 0, and a missing value reads as 0, so auto-login is off.
        return EGFileUtils.readInt(context, EGFileUtils.EG_LOGIN_DIRECTLY, 0) == 1;
    }

    public void setAutoLogin(boolean autoLogin) {
        EGUtil.log(TAG, "setAutoLogin " + autoLogin);
        Context context = EGSDKImpl.getInstance().getContext();
        // Without a context, the change is only logged and not persisted.
        if (context == null) {
            Log.d(TAG, "---------------context为空值");
        } else {
            EGFileUtils.saveInt(context, EGFileUtils.EG_LOGIN_DIRECTLY, autoLogin ? 1 : 0);
        }
    }

    public int getLastLoginType() {
        Context context = EGSDKImpl.getInstance().getContext();
        return EGFileUtils.readInt(context, EGFileUtils.EG_SDK_LOGIN_TYPE, EG_LOGIN_TYPE);
    }

    public void setLastLoginType(int type) {

        // Accepts -1 through 4 inclusive, so 5 or -2 are ignored, while 3 is stored even though no
        // constant names it.
        if (type < NO_LOGIN_TYPE || type > GP_LOGIN_TYPE) {
            return;
        }

        Context context = EGSDKImpl.getInstance().getContext();
        EGFileUtils.saveInt(context, EGFileUtils.EG_SDK_LOGIN_TYPE, type);
    }

    public void floatOpenItemUCenter() {
        Activity activity = EGSDKImpl.getInstance().getContext();
        // The user center opens only when someone is logged in; otherwise a toast is shown.
        if (!isLogined()) {
            UiUtil.showToast(activity, RUtils.getString(activity, "eg_string_check_no_login"));
        } else {
            Intent intent = new Intent(activity, Center.class);
            activity.startActivity(intent);
        }
    }
}
