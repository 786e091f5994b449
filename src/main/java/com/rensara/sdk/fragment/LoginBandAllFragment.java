/*
 * Shows the bind state of three account kinds, the SDK's own account plus Facebook and Google,
 * each with bind or remove buttons. initText first paints every row as not bound. For a
 * non-visitor it then fetches bind info from the server and repaints on the UI thread. Bind clicks
 * start a network bind whose callback records the bind time, then either logs a visitor in with
 * the newly bound account or refreshes the screen. Remove clicks are refused within an hour of the
 * recorded bind time. bindType is shared state: the bind clicks set it and the callbacks read it.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.DateTimeUtils;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Map;
import java.util.Set;

/**
 * 登录后界面 绑定三大平台管理所有账号界面
 */
public class LoginBandAllFragment extends BaseFragment {
    private static String TAG = "LoginBandAllFragment";
    private View mView;
    private Activity mActivity;
    private Button mEGBindBtn;
    private Button mFBBindBtn;
    private Button mGPBindBtn;
    private ImageButton mBackBtn;
    private TextView mEGAccTv;
    private TextView mFBAccTv;
    private TextView mGPAccTv;
    private String bindAllEgTv;
    private String bindAllFbTv;
    private String bindAllGpTv;
    /**
     * Holds the platform of the latest bind click. thidBindCallback and doLoginByVisitor read it
     * to decide on Google revocation and on which fast login to run.
     */
    private int bindType = EGLoginMgr.FB_LOGIN_TYPE;

    // remove bind  
    private Button mFBRmBindBtn;
    private Button mGPRmBindBtn;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout and view ids are looked up by resource name through RUtils.
        mView = inflater.inflate(RUtils.getLayoutId(context,
                "eg_new_login_bind_all_fragment_layout"), null);
        // mActivity must be set before getView, which resolves view ids through it.
        mActivity = getActivity();
        mEGAccTv = (TextView) getView("eg_new_bind_all_eg_tv");
        mFBAccTv = (TextView) getView("eg_new_bind_all_fb_tv");
        mGPAccTv = (TextView) getView("eg_new_bind_all_gp_tv");
        mEGBindBtn = (Button) getView("eg_new_bind_all_eg_bind_btn");
        mFBBindBtn = (Button) getView("eg_new_bind_all_fb_bind_btn");
        mGPBindBtn = (Button) getView("eg_new_bind_all_gp_bind_btn");
        mBackBtn = (ImageButton) getView("eg_new_login_bind_all_back_btn");
        mFBRmBindBtn = (Button) getView("eg_new_bind_all_fb_remove_bind_btn");
        mGPRmBindBtn = (Button) getView("eg_new_bind_all_gp_remove_bind_btn");
        // initText writes into the views, so every view lookup above must come first.
        initText();
        return mView;
    }

    private View getView(String name) {
        return mView.findViewById(RUtils.getViewId(mActivity, name));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Listeners are installed before the super call. setBackImage relies on the context cached
        // in BaseFragment.onCreate.
        initListener();
        super.onActivityCreated(savedInstanceState);
        setBackImage(mBackBtn);
    }

    private void initText() {
        // Each template holds a "+++" placeholder. It is later replaced by the account name or by
        // a bound or not-bound label.
        bindAllEgTv = RUtils.getString(context, "eg_string_login_bind_all_eg_tv");
        bindAllFbTv = RUtils.getString(context, "eg_string_login_bind_all_fb_tv");
        bindAllGpTv = RUtils.getString(context, "eg_string_login_bind_all_gp_tv");

        // The not-bound state is painted first and stays on screen until the server answers.
        initTextVisitor();
        EGUserInfo userInfo = EGLoginMgr.getInstance().getUserInfo();
        // isVisitor() returns false when not logged in, so any non-null user that is not a
        // logged-in visitor triggers the fetch.
        if (userInfo != null && !userInfo.isVisitor()) {
            initTextNoVisit();
        }
    }

    private void initTextNoVisit() {
        // The loading indicator shown here is dismissed in the callback, whatever the code.
        UiUtil.showLoading(context);
        NetWorkMgr.getInstance().doGetBindInfo(new EGCallback.BindInfoCallback() {

            @Override
            public void onBindInfoResult(int code, BindInfo bindInfo) {
                EGUtil.log(TAG, "bind info ..." + code);
                UiUtil.dissmissLoading(context);
                Map<String, String> bindInfoMap;
                if (code == 0) {
                    bindInfoMap = bindInfo.getBindInfoMap();
                    // Every successful fetch also reports a success bind result for the current
                    // user to the SDK manager.
                    EGSDKMgr.getInstance().notifyBindFinalResult(EGSDK.EG_CODE_SUCCESS, EGLoginMgr.getInstance()
                            .getUserInfo());
                    // refresh ui on the main thread
                    refreshView(bindInfoMap, bindAllEgTv, bindAllFbTv, bindAllGpTv);
                } else {
                    // On failure the views keep whatever state they already had.
                    UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
                }
            }

        });
    }

    private void initTextVisitor() {
        // A template like "X: +++" becomes "X: " followed by the not-bound label.
        mEGAccTv.setText(bindAllEgTv.replace("+++",
                RUtils.getString(context, "eg_string_login_bind_all_not_bind_tv")));
        mFBAccTv.setText(bindAllFbTv.replace("+++",
                RUtils.getString(context, "eg_string_login_bind_all_not_bind_tv")));
        mGPAccTv.setText(bindAllGpTv.replace("+++",
                RUtils.getString(context, "eg_string_login_bind_all_not_bind_tv")));
        // This is the reset state: remove buttons are hidden and every bind button is shown.
        // initTextByBindType builds on it.
        mFBRmBindBtn.setVisibility(View.GONE);
        mGPRmBindBtn.setVisibility(View.GONE);
        mEGBindBtn.setVisibility(View.VISIBLE);
        mFBBindBtn.setVisibility(View.VISIBLE);
        mGPBindBtn.setVisibility(View.VISIBLE);
    }

    private void refreshView(final Map<String, String> bindInfoMap, final String bindAllEgTv, final String bindAllFbTv,
                             final String bindAllGpTv) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rows are reset before the map is applied, so a platform missing from the
                // map, for example one just removed, goes back to showing its bind button.
                initTextVisitor();
                initTextByBindType(bindInfoMap, bindAllEgTv, bindAllFbTv, bindAllGpTv);
            }
        });
    }

    private void initTextByBindType(Map<String, String> bindInfoMap, String bindAllEgTv, String bindAllFbTv, String bindAllGpTv) {
        // Key "0" shows the stored account name, while "2" and "4" show only the bound label. For
        // example, {"0":"abc","4":"x"} shows "abc" on the first row and Google as bound, and
        // leaves Facebook unbound. The last branch runs only for other keys when none of the three
        // is present, and it repeats the reset.
        Set<String> keySet = bindInfoMap.keySet();
        for (String key : keySet) {
            if (key.equals("0")) {
                // The first row has no remove button on this screen; only its bind button is
                // hidden.
                mEGBindBtn.setVisibility(View.GONE);
                // eg acc 
                String accName = bindInfoMap.get("0");
                mEGAccTv.setText(bindAllEgTv.replace(
                        "+++", accName));
            } else if (key.equals("2")) {
                // facebook
                showBindByType(mFBBindBtn, mFBRmBindBtn, mFBAccTv, bindAllFbTv);
            } else if (key.equals("4")) {
                // gp
                showBindByType(mGPBindBtn, mGPRmBindBtn, mGPAccTv, bindAllGpTv);
            } else if (!keySet.contains("0") && !keySet.contains("2") && !keySet.contains("4")) {
                // visitor: nothing bound
                initTextVisitor();
            }
        }
    }

    /**
     * Shows the platform as bound, hides its bind button and shows its remove button.
     *
     * @param bindBtn   bind button of the platform
     * @param removeBtn remove-bind button of the platform
     * @param accTv     text view showing the bind state
     * @param baseTv    text template containing "+++"
     */
    private void showBindByType(Button bindBtn, Button removeBtn, TextView accTv, String baseTv) {
        bindBtn.setVisibility(View.GONE);
        removeBtn.setVisibility(View.VISIBLE);
        accTv.setText(baseTv.replace("+++",
                RUtils.getString(context, "eg_string_login_bind_all_bound_tv")));
    }

    private void initListener() {
        EGUtil.log(TAG, TAG + "--------->initListeners");
        // Auto login is switched off on entering this screen. The success paths below switch it
        // back on.
        EGLoginMgr.getInstance().setAutoLogin(false);
        mEGBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGUtil.log(TAG, "call banding eg acc...");
                // isGameBindEG is cleared before the dialog switches to the BindAccount fragment.
                EGLoginMgr.getInstance().isGameBindEG = false;
                NewMainDialogActivity.getInstance().createFragmentForDialog(
                        "BindAccount");
            }
        });

        mFBBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGUtil.log(TAG, "call banding Facebook acc...");
                // bindType must be set before the request so the shared callback knows which
                // platform was bound.
                bindType = EGLoginMgr.FB_LOGIN_TYPE;
                NetWorkMgr.getInstance().doBindFb(thidBindCallback);
            }
        });

        mGPBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGUtil.log(TAG, "call banding google acc...");
                bindType = EGLoginMgr.GP_LOGIN_TYPE;
                NetWorkMgr.getInstance().doBindGp(thidBindCallback);
            }
        });
        mFBRmBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGUtil.log(TAG, "call remove banding Facebook acc...");
                doRemoveBindOrTips(EGLoginMgr.FB_LOGIN_TYPE);
            }
        });
        mGPRmBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGUtil.log(TAG, "call remove banding google acc...");
                doRemoveBindOrTips(EGLoginMgr.GP_LOGIN_TYPE);
            }
        });
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When isGameBind is set the activity closes. Otherwise the dialog returns to the
                // BindTips fragment, which clears isGameBind before opening this screen.
                if (EGLoginMgr.getInstance().isGameBind) {
                    mActivity.finish();
                } else {
                    NewMainDialogActivity.getInstance().createFragmentForDialog(
                            "BindTips");
                }
            }
        });
    }

    /**
     * bind callback
     */
    private NetWorkMgr.EGNetCallBack thidBindCallback = new NetWorkMgr.EGNetCallBack() {
        @Override
        public void onResult(int code, NetWorkMgr.NetworkResult result) {
            UiUtil.dissmissLoading(context);
            if (code == 0) {
                // The bind time saved for bindType is what doRemoveBindOrTips later compares
                // against.
                EGPreference.saveBindTimes(context, bindType);
                doLoginByVisitor();
            } else {
                UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
                // On failure only a Google attempt revokes access; a failed Facebook bind just
                // shows the toast.
                if (bindType == EGLoginMgr.GP_LOGIN_TYPE) {
                    // bind fail, revoke acc by GP
                    Gp.getInstance().revokeAccess();
                }
            }
        }
    };

    private void doRemoveBindOrTips(int type) {
        long currentTime = DateTimeUtils.getCurrentUnixTimestamp();
        long bindTime = EGPreference.getBindTime(context, type);
        // unbinding is refused within an hour of binding
        if (currentTime - bindTime <= 3600L) {
            UiUtil.showToast(context, RUtils.getString(context, "eg_new_unbind_time_no_bind_tips"));
        } else {
            removeBindAcc(type);
        }
    }

    private void removeBindAcc(final int type) {
        UiUtil.showLoading(context);
        // The int type is sent as a string, so GP_LOGIN_TYPE becomes its decimal text.
        NetWorkMgr.getInstance().doRemoveThirdBind(type + "", new NetWorkMgr.EGNetCallBack() {

            @Override
            public void onResult(int code, NetWorkMgr.NetworkResult result) {
                UiUtil.dissmissLoading(context);
                if (code == 0) {
                    // After a removal, bind info is fetched again to repaint the rows.
                    initTextNoVisit();
                    UiUtil.showToast(context,
                            RUtils.getString(context, "eg_new_string_remove_bind_third"));
                    EGLoginMgr.getInstance().setAutoLogin(true);
                    int lastLoginType = EGLoginMgr.getInstance().getLastLoginType();
                    // The last login type is reset to NO_LOGIN_TYPE only when it matched the
                    // removed platform.
                    if (lastLoginType == type) {
                        EGLoginMgr.getInstance().setLastLoginType(EGLoginMgr.NO_LOGIN_TYPE);
                    }
                    if (type == EGLoginMgr.GP_LOGIN_TYPE) {
                        Gp.getInstance().revokeAccess();
                    }
                } else if (code == StateCodeUtil.JUST_ONE_THIRD_LEFT) {
                    EGLoginBindMgr.getInstance().isGameGuestLogin = false;
                    UiUtil.showTipsGuestBound(context,
                            RUtils.getString(context, "eg_new_string_remove_bind_dialog_tips"));
                } else {
                    UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
                }
            }
        });
    }

    /**
     * log in with the bound Google account
     */
    private void loginGpByBind() {
        // Uses the static Gp.GpUserInfo id and name for a fast register with type "4". The result
        // arrives in mBindFastLoginCallback.
        String userId = Gp.GpUserInfo.UserId;
        String name = Gp.GpUserInfo.Name;
        UiUtil.showLoading(context);
        NetWorkMgr.getInstance().doFastRegister(userId,
                "4", name, false, mBindFastLoginCallback);
    }

    private void loginFbByBind() {
        // For Facebook the id passed is getBtoken() and the type is "2".
        String uid = Fb.FbUserInfo.getBtoken();
        String name = Fb.FbUserInfo.Name;
        UiUtil.showLoading(context);
        NetWorkMgr.getInstance().doFastRegister(uid,
                "2", name, false, mBindFastLoginCallback);
    }

    /**
     * after binding, a visitor logs in with the bound account, others refresh the bind info
     */
    private void doLoginByVisitor() {
        EGUserInfo userInfo = EGLoginMgr.getInstance().getUserInfo();
        // With no current user, a server-error message is shown and nothing else happens.
        if (userInfo != null) {
            boolean visitor = userInfo.isVisitor();
            // A visitor is switched to the newly bound account through fast register. A
            // non-visitor stays logged in and only the rows are refreshed.
            if (visitor) {
                if (bindType == EGLoginMgr.GP_LOGIN_TYPE) {
                    loginGpByBind();
                } else {
                    loginFbByBind();
                }
            } else {
                EGLoginMgr.getInstance().setAutoLogin(true);
                UiUtil.showToast(context, RUtils.getString(context, "eg_new_pay_banding_header"));
                initTextNoVisit();
                if (bindType == EGLoginMgr.GP_LOGIN_TYPE) {
                    // bind complete, revoke acc by GP
                    Gp.getInstance().revokeAccess();
                }
            }
        } else {
            UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, StateCodeUtil.SERVER_ERROR));
        }
    }

    private EGCallback.LoginCallback mBindFastLoginCallback = new EGCallback.LoginCallback() {

        @Override
        public void onLoginResult(int code, EGUserInfo egUserInfo) {
            UiUtil.dissmissLoading(context);
            // On success the order is: auto login on, last type set from thirdAccountType, Google
            // revocation for "4", bind info refreshed, the bound account cached, listeners
            // notified, and finally the activity finished.
            if (code == 0) {
                EGLoginMgr.getInstance().setAutoLogin(true);
                EGLoginMgr.getInstance().setLastLoginType(Integer.valueOf(egUserInfo.thirdAccountType));
                if (egUserInfo.thirdAccountType.equals("4")) {
                    Gp.getInstance().revokeAccess();
                }
                initTextNoVisit();
                newBindInfoByVistorBound(egUserInfo.thirdAccountType, egUserInfo);
                EGLoginMgr.getInstance().notifyLoginDone(code, egUserInfo);
                context.finish();
            } else {
                // On failure auto login stays off, and the toast needs an attached activity.
                EGLoginMgr.getInstance().setAutoLogin(false);
                if (getActivity() != null) {
                    UiUtil.showToast(context,
                            StateCodeUtil.getStringByCode(getActivity(), code));
                }
            }
        }
    };
}
