/*
 * Drives the SDK's dialog screens and its binding and permission flows from a single shared
 * instance. Most show methods start NewMainDialogActivity with an "Action" extra naming the
 * screen, using the current activity held by EGSDKImpl. Binding checks first store the caller's
 * callback. They then either open a binding screen or query the server, and the final status is
 * delivered through notifyBindFinalResult. Permission results either rerun SDK init or reopen the
 * permission or resume dialogs, recording that state in static fields. Activities registered with
 * addActivity are kept so killProgress can finish them together.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rensara.sdk.activity.BaseActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

public class EGSDKMgr {
    private static String TAG = "EGSDKMgr";
    private static EGSDKMgr mInstance;
    EGUserInfo mUserInfo;
    List<String> mSaveAdvList;
    /**
     * Set by checkIsBind and read later by notifyBindFinalResult, so only the most recent caller
     * of checkIsBind is notified.
     */
    private EGSDK.BindindCallback mBindCallback;
    /**
     * Replaced on every onRequestPermissionsResult call, even for request codes that method does
     * not handle.
     */
    public EGSDK.PermissionResultCallback permissionResultCallback;

    // 判断是否是旧的游戏
    public boolean isOldGame = false;

    // 判断cp接入声明权限弹窗的状态
    public static int showPerDialog = -1;

    /**
     * Assigned from PermissionUtils.showResumeDialog when the user has chosen not to be asked
     * again; it stays null if that call returns none.
     */
    public static AlertDialog cpResumeDialog;


    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static EGSDKMgr getInstance() {
        if (mInstance == null) {
            mInstance = new EGSDKMgr();
        }
        return mInstance;
    }


    private String paymentType = "";

    //保存当前activity

    private List<Activity> activityList = new ArrayList<>();

    /**
     * Duplicates are skipped, so each activity appears once and is finished at most once by
     * killProgress.
     */
    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /**
     * Finishes every registered activity, skipping null entries; the list itself is not emptied
     * afterwards.
     */
    public void killProgress() {
        for (Activity a : activityList) {
            if (a != null) {
                a.finish();
            }
        }
    }

    // Action用来控制显示那个界面
    private void showUIByAction(String action) {
        Activity mActivity = EGSDKImpl.getInstance().getContext();
        // If EGSDKImpl has no current activity, the call does nothing and no screen opens.
        if (mActivity != null) {
            // The "Action" extra, for example "Loginentry" or "GooglePay", tells
            // NewMainDialogActivity which screen to build.
            Intent intent = new Intent(mActivity, NewMainDialogActivity.class);
            intent.putExtra("Action", action);
            mActivity.startActivity(intent);
        }
    }

    //--------------Login-----------------

    //显示登陆界面
    public void showLoginEntryView() {
        showUIByAction("Loginentry");
    }


    //--------------Payment-----------------

    void showChoosePayway() {
        showUIByAction("GooglePay");
    }

    public void showEGPointEnoughPayway() {
        showUIByAction("EGPointEnoughPay");
    }

    public void showBandingPayway() {
        showUIByAction("PayBanding");
    }

    public void showRechargePayway() {
        showUIByAction("Recharge");
    }


    //--------------Binding-----------------
    private void showBindEGAccount() {
        showUIByAction("BindAll");
    }

    private void showBindEGAccFormEmail() {
        showUIByAction("BindAccount");
    }

    private void showBindEmail() {
        showUIByAction("BindEmail");
    }

    void showBindTips() {
        showUIByAction("BindTips");
    }


    // 开启第三方支付时返回支付选择界面，否则关闭当前页面
    public void showPayviewByBack(Activity activity) {
        // Only the exact value "yes" reopens the GooglePay screen inside the running
        // NewMainDialogActivity; any other value, including null, just finishes the given
        // activity.
        String thirdPay = EGPreference.getCfgThirdPay(activity);
        if ("yes".equals(thirdPay)) {
            NewMainDialogActivity.getInstance().createFragmentForDialog("GooglePay");
        } else {
            activity.finish();
        }
    }

    //--------------Other-----------------

    public void webViewSettings(WebView mWebView, BaseActivity activity) {
        // JavaScript must be enabled for the "eg_user" interface registered below to be callable
        // from the page.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // 禁止混合内容（Lollipop及以上）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // The page cache is placed in the app's cache directory, taken from the application
        // context held by the Facebook SDK.
        String appCachePath = FacebookSdk.getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        // Exposes a new EGCenterPlugin, bound to the given activity, to page scripts as the global
        // object eg_user.
        EGCenterPlugin mUserPlugin = new EGCenterPlugin(activity);
        mWebView.addJavascriptInterface(mUserPlugin, "eg_user");
    }

    public void destroy() {
        // Only the cached user info is cleared; the bind callback, activity list and payment type
        // are kept.
        mUserInfo = null;
    }

    public void showWelcome(int type, EGUserInfo info) {
        // Only type 0 shows the toast, and info must then be non-null. The name falls back from
        // account to third-party nickname to the localized guest label. For example, a null
        // account with thirdNickName "Ann" gives "Ann," followed by the welcome-back text.
        if (type == 0) {

            Activity context = EGSDKImpl.getInstance().getContext();
            String name;
            if (info.account != null) {
                name = info.account;
            } else if (info.thirdNickName != null) {
                name = info.thirdNickName;
            } else {
                name = RUtils.getString(context, "eg_string_user_guest");
            }
            String showText = name + "," + RUtils.getString(context, "eg_string_welcome_back");
            UiUtil.showToast(context, showText);
        }
    }


    public void setPaymentType(String type) {
        // Stored exactly as given and read back through getPaymentType; the value starts out as an
        // empty string.
        paymentType = type;
    }

    String getPaymentType() {
        return paymentType;
    }

    public void checkIsBind(String type, EGSDK.BindindCallback callback) {
        mBindCallback = callback;
        EGUserInfo mInfo = EGSDKImpl.getInstance().getUserInfo();
        Activity context = EGSDKImpl.getInstance().getContext();
        // The account branch runs when type is a suffix of "bindAccount", such as "bindAccount"
        // itself; every other value goes to the email check.
        if ("bindAccount".endsWith(type)) {
            // 账号绑定
            isBindAccount();
        } else {
            // 邮箱绑定
            checIsBandEmail(mInfo, context);
        }
    }

    /**
     * 检查是否绑定邮箱
     */
    private void checIsBandEmail(EGUserInfo mInfo, Activity context) {
        // With no user info nothing happens and the bind callback is never invoked. The email
        // query only runs for users whose account is already bound. Otherwise both EGLoginMgr
        // flags are set and the account-binding screen opens.
        if (mInfo != null) {
            if (mInfo.isBindAcc()) {
                isBindEmail(mInfo, context);
            } else {
                UiUtil.showToast(context, RUtils.getString(context, "eg_new_account_binding_email_no_acc"));
                EGLoginMgr.getInstance().isGameBindEG = true;
                EGLoginMgr.getInstance().isGameBind = true;
                showBindEGAccFormEmail();
            }
        }
    }

    /**
     * 检查邮箱是否绑定
     */
    private void isBindEmail(EGUserInfo mInfo, Activity context) {
        // The answer arrives asynchronously through the captured mInfo and context. State 0 marks
        // the email bound and reports success. NOT_BIND_EMAIL opens the email-binding screen. Any
        // other state only shows its mapped message and does not notify the callback.
        NetWorkMgr.getInstance().doGetBindEmail(new NetWorkMgr.EGNetCallBack() {
            @Override
            public void onResult(int state, NetWorkMgr.NetworkResult result) {
                switch (state) {
                    case 0:
                        mInfo.emailBound = true;
                        notifyBindFinalResult(EGSDK.EG_BIND_EMAIL_SUCESS, mInfo);
                        break;
                    case StateCodeUtil.NOT_BIND_EMAIL:
                        // 当前用户没有绑定邮箱
                        showBindEmail();
                        break;
                    default:
                        UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, state));
                        break;
                }
            }
        });
    }

    /**
     * 显示账号绑定界面
     */
    private void isBindAccount() {
        // Only isGameBind is set here, unlike the email path, which also sets isGameBindEG before
        // opening its screen.
        EGLoginMgr.getInstance().isGameBind = true;
        showBindEGAccount();

    }


    public void notifyBindFinalResult(int status, EGUserInfo egUserInfo) {
        EGUtil.log(TAG, "notifyBindFinalResult:" + status);
        // The user info is converted using the BindInfo currently held by EGLoginBindMgr. A null
        // egUserInfo passes null to the callback, and with no stored callback only the log line is
        // written.
        BindInfo mBindInfo = EGLoginBindMgr.getInstance().mBindInfo;
        EGSDK.UserInfo userInfo = null;
        if (egUserInfo != null) {
            userInfo = EGSDKImpl.getInstance().getCPUserInfo(egUserInfo, mBindInfo);
        }
        if (null != mBindCallback) {
            mBindCallback.onBindResult(status, userInfo);
        }
    }

    /**
     * 请求权限
     */
    public void requestPermission(Activity activity, String[] permissions) {
        // Delegates to the first-request dialog in PermissionUtils; the denial branch below also
        // calls this to ask again.
        PermissionUtils.showCpFirstReqPerDilog(activity, permissions);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults, EGSDK.PermissionResultCallback callback) {
        permissionResultCallback = callback;
        EGSDKImpl egsdkImpl = EGSDKImpl.getInstance();
        // Only PERMISSION_MULTIPLE is handled; for other codes the callback is stored and nothing
        // else happens. On a grant, SDK init is run again with the stored app id and channel, and
        // then the callback receives 0.
        switch (requestCode) {
            case PermissionUtils.PERMISSION_MULTIPLE:
                if (PermissionUtils.isGrantResult(grantResults)) {
                    EGSDKImpl.getInstance().init(activity, egsdkImpl.getAppId(), egsdkImpl.CHANNEL_ID);
                    if (null != callback) {
                        callback.onPermissionResult(0);
                    }
                } else {

                    // true：用户没有勾选"禁止后不再询问"
                    // false：用户勾选了"禁止后不再询问"
                    boolean showRationale = PermissionUtils.shouldShowReqRationale(activity, permissions);
                    if (showRationale) { // 用户拒绝了
                        requestPermission(activity, permissions);
                    } else { // 用户勾选了"禁止后不再询问"，这个时候我们先弹出告诉用户必要性的弹窗，然后到设置中重新打开
                        // 显示重启应用的提示
                        cpResumeDialog = PermissionUtils.showResumeDialog(activity);
                        // showPerDialog is set to 1 even when no resume dialog could be built.
                        if (null != cpResumeDialog) {
                            cpResumeDialog.show();
                        }
                        showPerDialog = 1;
                    }
                }
                break;
        }
    }

    /**
     * isOldGame is a public field, so this returns whatever value was last written to it directly.
     */
    public boolean getIsOldGame() {
        return isOldGame;
    }
}
