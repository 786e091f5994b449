/*
 * Base fragment for the SDK dialog screens. onCreate caches the host activity and its resources,
 * and setBackImage picks a back button image by language. Google and Facebook quick logins go
 * through one shared callback. On success, that callback records auto login and the last login
 * type, finishes the host activity and notifies the login manager. Subclasses reuse regAccDone,
 * newBindInfoByVistorBound and notifyFastLoginByFragment to finish their own flows.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.AccountMgr;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.third.facebook.FbAppEvent;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Map;

@SuppressLint("NewApi")
public class BaseFragment extends Fragment {
    private static String TAG = BaseFragment.class.getSimpleName();
    protected Activity context;
    protected Resources res;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EGUtil.log(TAG, "--->onCreate");
        // getActivity() returns null when the fragment is not attached; res then stays null.
        context = getActivity();

        if (context != null) {
            res = context.getResources();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        EGUtil.log(TAG, "--->onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EGUtil.log(TAG, "--->onActivityCreated");
    }

    public void setBackImage(ImageButton btn) {
        Drawable backImage = RUtils.getDrawable(context, "eg_new_findpwd_back_bg_english");
        // the Chinese layout keeps its default back image
        if (!EGUtil.getLanguage(context).equalsIgnoreCase("zh-CN")) {
            btn.setBackground(backImage);
        }
    }

    public void gpLogin() {
        NetWorkMgr.getInstance().loginFastGoogle(mFastLoginCallback);
    }

    public void fbLogin() {
        NetWorkMgr.getInstance().loginFastFbInternal(mFastLoginCallback);
    }

    public void regAccDone(String username, String pwd, int code, EGUserInfo userInfo) {
        // Two hashes are stored: md5 of the password followed by the username, and md5 of the
        // password alone. For example, pwd "a" and username "u" hash "au" and "a".
        String oldPwd = EGUtil.md5(pwd + username);
        AccountMgr.Account acc = new AccountMgr.Account(username, oldPwd, EGUtil.md5(pwd),
                "0");
        AccountMgr.getInstance().addDefault(acc);

        // Auto login and the last login type are recorded before the login manager is notified of
        // the result.
        EGLoginMgr.getInstance().setAutoLogin(true);
        EGLoginMgr.getInstance().setLastLoginType(EGLoginMgr.EG_LOGIN_TYPE);
        EGLoginMgr.getInstance().notifyLoginDone(code, userInfo);
        FbAppEvent.logRegEventWithParams(context, "EGAccount");
    }

    public EGCallback.LoginCallback mFastLoginCallback = new EGCallback.LoginCallback() {

        @Override
        public void onLoginResult(int code, EGUserInfo userInfo) {
            EGUtil.log(TAG, TAG + "loginInUI:code=" + code);
            UiUtil.dissmissLoading(context);
            if (code == 0) {
                // thirdAccountType is compared as a string. A value of "4" revokes Google access
                // right after a successful login.
                if (userInfo.thirdAccountType.equals("4")) {
                    Gp.getInstance().revokeAccess();
                }
                notifyFastLoginByFragment(code, userInfo);
            } else if (code == 2) {
                UiUtil.showToast(context, RUtils.getString(context, "eg_new_error_get_fb_login_tips"));
            } else {
                EGLoginMgr.getInstance().setAutoLogin(false);
                EGSDKImpl.getInstance().login();
                // Only the toast is guarded; setAutoLogin and login() above run even when context
                // is null.
                if (context != null) {
                    UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
                }
            }
        }
    };

    /**
     * Records a newly bound account of the given type in the cached bind info.
     *
     * @param type     bind type key
     * @param userInfo user whose account name is stored
     */
    public void newBindInfoByVistorBound(String type, EGUserInfo userInfo) {
        // When no bind info is cached, a new BindInfo is created and stored back below, so the
        // cache exists afterwards. Putting the same type again overwrites the earlier account
        // name.
        BindInfo bindInfo = EGLoginBindMgr.getInstance().mBindInfo;
        if (bindInfo == null) {
            bindInfo = new BindInfo();
        }
        Map<String, String> bindInfoMap = bindInfo.getBindInfoMap();
        bindInfoMap.put(type, userInfo.account);
        EGLoginBindMgr.getInstance().mBindInfo = bindInfo;
    }

    public void notifyFastLoginByFragment(int code, EGUserInfo egUserInfo) {
        EGLoginMgr.getInstance().setAutoLogin(true);
        // thirdAccountType is parsed as an integer, so "4" becomes last login type 4. A
        // non-numeric value throws NumberFormatException.
        EGLoginMgr.getInstance().setLastLoginType(Integer.valueOf(egUserInfo.thirdAccountType));
        // The host activity is finished before listeners are notified of the login.
        context.finish();
        EGLoginMgr.getInstance().notifyLoginDone(code, egUserInfo);
    }
}
