/*
 * Shows the registration form in the same dialog activity. doReg checks the username and password,
 * blocks when the terms toggle tag is "no", hashes the password with md5, and sends a register
 * request. After a successful register, regNetCallback logs in at once with the same hash,
 * finishes the activity and hands the result to regAccDone; any failure closes the loading view
 * and shows the error for its code. The header tabs switch between the login and registration
 * fragments, and the registration tab starts out highlighted.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

@SuppressLint("DefaultLocale")
public class LoginRegNewFragment extends BaseFragment {

    private static final String TAG = "LoginRegNewFragment";

    private View view;
    private Activity mActivity;
    private EditText et_username;
    private EditText et_pwd;
    private Button reg_btn;
    private Button reg_service;
    private ImageButton reg_image;
    private ImageButton mBackBtn;
    /**
     * username, pwd and md5Pwd are stored by doReg and read later by the asynchronous callbacks,
     * so they hold the values of the most recent attempt.
     */
    private String username;
    private String pwd;
    private String md5Pwd;

    private NetWorkMgr.EGNetCallBack regNetCallback = new NetWorkMgr.EGNetCallBack() {
        @Override
        public void onResult(int code, NetWorkMgr.NetworkResult result) {
            // The login after a successful register uses the same md5(pwd) value that the login
            // screen sends as new_pwd.
            if (code == 0) {
                NetWorkMgr.getInstance().doLogin(username, md5Pwd, new EGCallback.LoginCallback() {

                    @Override
                    public void onLoginResult(int code,
                                              EGUserInfo userInfo) {
                        UiUtil.dissmissLoading(context);
                        if (code != 0) {
                            UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
                        } else {
                            // The activity is finished before regAccDone gets the plain password,
                            // the code (0 here) and the user info.
                            context.finish();
                            regAccDone(username, pwd, code, userInfo);
                        }
                    }
                });
            } else {
                UiUtil.dissmissLoading(context);
                UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = getActivity();
        view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_reg_fragment_layout"), null);
        reg_btn = (Button) getView("eg_reg_btn_register");
        reg_service = (Button) getView("eg_reg_btn_service_text");
        reg_image = (ImageButton) getView("eg_reg_btn_service_image");
        et_username = (EditText) getView("eg_reg_et_input_username");
        et_pwd = (EditText) getView("eg_reg_et_input_pwd");
        mBackBtn = (ImageButton) getView("eg_new_reg_back_btn");
        return view;
    }

    private View getView(String name) {
        return view.findViewById(RUtils.getViewId(mActivity, name));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        initListeners();
        changeHeaderListeners();
        super.onActivityCreated(savedInstanceState);
        setBackImage(mBackBtn);

    }

    @SuppressLint("NewApi")
    private void initListeners() {
        // Auto-login is turned off while this form is shown.
        EGLoginMgr.getInstance().setAutoLogin(false);


        final Drawable selected = RUtils.getDrawable(context, "eg_new_reg_fuwu_selected_gb");
        final Drawable unSelected = RUtils.getDrawable(context, "eg_new_reg_fuwu_unselected_gb");
        reg_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag stores the terms state as "yes" or "no". A null tag turns to "yes" on
                // the first tap, and doReg treats null as accepted, since only "no" blocks
                // registration.
                String tag = (String) reg_image.getTag();
                if ("yes".equals(tag)) {
                    reg_image.setTag("no");
                    reg_image.setBackground(unSelected);
                } else {
                    reg_image.setTag("yes");
                    reg_image.setBackground(selected);
                }
            }
        });
        reg_service.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"LoginRegNewFragment----> open DisclaimersNewActivity.class");
                Intent intent = new Intent(context, DisclaimersNewActivity.class);
                context.startActivity(intent);

            }
        });
        reg_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doReg();
            }
        });

        mBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NewMainDialogActivity.getInstance().createFragmentForDialog("Loginentry");

            }
        });
    }

    /**
     * Validation comes first and a message stops the attempt; the terms check comes next. The
     * loading view is shown only when the request is actually sent, and regNetCallback closes it.
     */
    private void doReg() {
        EGLoginMgr.getInstance().setAutoLogin(false);

        username = et_username.getText().toString().trim();
        pwd = et_pwd.getText().toString().trim();
        String inputValidErr = EGUtil.checkRegisterPwd(context, username, pwd);
        if (inputValidErr != null) {
            UiUtil.showToast(context, inputValidErr);
            return;
        } else {

            String tag = (String) reg_image.getTag();
            if ("no".equals(tag)) {
                UiUtil.showToast(context, RUtils.getString(context, "eg_string_user_reg_not_checked_hint"));
            } else {
                UiUtil.showLoading(context);
                md5Pwd = EGUtil.md5(pwd);
                NetWorkMgr.getInstance().doRegister(username, md5Pwd, regNetCallback);
            }
        }
    }

    @SuppressLint("NewApi")
    private void changeHeaderListeners() {
        final LinearLayout left_ll = (LinearLayout) getView("eg_new_fragment_header_left_btn");
        final ImageView left_image = (ImageView) getView("eg_new_fragment_header_left_image");
        final TextView left_tv = (TextView) getView("eg_new_fragment_header_left_tv");
        final LinearLayout right_ll = (LinearLayout) getView("eg_new_fragment_header_right_btn");
        final ImageView right_image = (ImageView) getView("eg_new_fragment_header_right_image");
        final TextView right_tv = (TextView) getView("eg_new_fragment_header_right_tv");

        final Drawable drawable_blue = RUtils.getDrawable(context,
                "eg_new_login_unselected_logo");
        final Drawable drawable_write = RUtils.getDrawable(context,
                "eg_new_login_selected_logo");

        final int selected = RUtils.getColor(context, "eg_color_title_main_white");
        final int unSelected = RUtils.getColor(context, "eg_color_title_login_bule");
        final Drawable bg_selected = RUtils.getDrawable(context, "eg_new_login_header_selected");

        left_ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                left_ll.setBackground(bg_selected);
                left_image.setBackground(drawable_write);
                left_tv.setTextColor(selected);
                right_ll.setBackground(null);
                right_image.setBackground(drawable_blue);
                right_tv.setTextColor(unSelected);
                NewMainDialogActivity.getInstance().createFragmentForDialog("Login");
            }
        });

        right_ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                right_ll.setBackground(bg_selected);
                right_image.setBackground(drawable_write);
                right_tv.setTextColor(selected);
                left_ll.setBackground(null);
                left_image.setBackground(drawable_blue);
                left_tv.setTextColor(unSelected);
                NewMainDialogActivity.getInstance().createFragmentForDialog("Reg");
            }
        });
        // Sets the starting look with the registration tab highlighted, matching this fragment,
        // before any tab is tapped.
        right_ll.setBackground(bg_selected);
        right_image.setBackground(drawable_write);
        right_tv.setTextColor(selected);
        left_ll.setBackground(null);
        left_image.setBackground(drawable_blue);
        left_tv.setTextColor(unSelected);

    }
}
