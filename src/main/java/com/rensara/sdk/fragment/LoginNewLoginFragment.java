/*
 * Shows the account login form inside the dialog activity, fills it from the default saved
 * account, and sends the login request through NetWorkMgr. loginOperator builds item_login either
 * from the saved Account kept in the username field's tag (when the password box shows the
 * eight-asterisk placeholder) or from the typed text, hashed with md5. mLoginCallback then handles
 * the reply: it stores the account as default and finishes the activity on success, retries once
 * with old_pwd on WRONG_LOGIN_ENTRANCE, or shows the error otherwise. Editing the username clears
 * both the tag and the password, so the placeholder never stays paired with a different name. A
 * popup list lets the user pick or delete saved accounts.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.AccountMgr;
import com.rensara.sdk.mgr.AccountMgr.Account;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.List;
import java.util.regex.Matcher;

@SuppressLint("NewApi")
public class LoginNewLoginFragment extends BaseFragment {

    private static final String TAG = "LoginNewLoginFragment";

    private View view;

    private Activity mActivity;

    private EditText account_username;

    private EditText account_pwd;

    private Button egLogin;

    private Button forgetPwd;

    private RelativeLayout popList;

    private LinearLayout list_ll;

    /**
     * The account of the attempt in progress, set by loginOperator and read by the callback; it is
     * saved as the new default on success and then reset to null.
     */
    private Account item_login;

    private PopupWindow popupWindow;

    private Matcher matter;

    /**
     * Time in milliseconds of the last accepted login click, used by clickLimit; it starts at 0,
     * so the first click always passes.
     */
    private long lastClick;

    private ImageButton backBtn;

    private EGCallback.LoginCallback mLoginCallback = new EGCallback.LoginCallback() {
        @Override
        public void onLoginResult(int code, EGUserInfo userInfo) {
            EGUtil.log(TAG, "loginInUI:code=" + code);
            // Success: the loading view is closed, and email-type login with auto-login is
            // recorded for later starts. The activity is finished before listeners get the result.
            if (code == 0) {
                UiUtil.dissmissLoading(context);
                EGLoginMgr.getInstance().setLastLoginType(EGLoginMgr.EG_LOGIN_TYPE);
                EGLoginMgr.getInstance().setAutoLogin(true);
                // item_login is null when the placeholder was used but the username tag held no
                // Account.
                if (item_login != null) {
                    AccountMgr.getInstance().addDefault(item_login);
                }
                item_login = null;

                context.finish();
                EGLoginMgr.getInstance().notifyLoginDone(code, userInfo);
            } else if (code == StateCodeUtil.WRONG_LOGIN_ENTRANCE) {
                EGLoginMgr.getInstance().setLastLoginType(EGLoginMgr.EG_LOGIN_TYPE);
                // the account still has the old form of the password hash: log in with that
                NetWorkMgr.getInstance().doLogin(item_login.account, item_login.old_pwd, mLoginCallback);
            } else {
                EGLoginMgr.getInstance().setAutoLogin(false);
                UiUtil.dissmissLoading(context);
                Account itemAccount = AccountMgr.getInstance().getDefault();
                // A wrong password deletes the stored password only when the failed account is the
                // saved default, so the placeholder is not offered again for a password that no
                // longer works.
                if (code == StateCodeUtil.PWD_ERROR) {
                    if (itemAccount != null && item_login != null && item_login.account.equals(itemAccount.account)) {
                        AccountMgr.getInstance().delDefaultPwd();
                    }
                    // The field is cleared through runOnUiThread so the change runs on the UI
                    // thread, whatever thread delivers the callback.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            account_pwd.setText(null);
                        }
                    });
                }
                UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, code));
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        // Layout and view ids are looked up by name through RUtils at run time rather than through
        // generated R constants.
        view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_login_fragment_layout"), null);
        account_username = (EditText) getView("eg_new_account_login_username");
        account_pwd = (EditText) getView("eg_new_account_login_pwd");
        account_pwd.setTypeface(Typeface.DEFAULT);
        // Typeface.DEFAULT is set first, then the password mask; the mask hides the text,
        // including the placeholder.
        account_pwd.setTransformationMethod(new PasswordTransformationMethod());
        egLogin = (Button) getView("eg_new_account_login_eglogin");
        forgetPwd = (Button) getView("eg_new_account_login_forgetpwd");
        list_ll = (LinearLayout) getView("eg_new_login_list_ll");
        popList = (RelativeLayout) getView("eg_new_egaccount_list_image_btn");
        backBtn = (ImageButton)getView("eg_new_login_eg_back_btn");
        return view;
    }

    private View getView(String name) {
        return view.findViewById(RUtils.getViewId(mActivity, name));
    }

    /**
     * Either way, the request sends item_login.new_pwd. With the placeholder, the saved Account
     * from the username tag is used unchanged. Otherwise input is validated first, and a
     * validation message stops the attempt before any loading view or request. Example: account
     * "bob" with password "p" gives new_pwd = md5("p") and old_pwd = md5("pbob").
     */
    private void loginOperator() {

        String account = account_username.getText().toString().trim();
        String pwd = account_pwd.getText().toString().trim();
        // The exact placeholder text set by initLoginInput and the account list marks a stored
        // password; any other text is treated as a newly typed password.
        if ("********".equals(pwd)) {
            item_login = (Account) account_username.getTag();
            EGUtil.log(TAG, "item_login " + item_login);
        } else {

            String inputValidErr = EGUtil.checkLoginNamePwd(mActivity, account, pwd);
            if (inputValidErr != null) {
                UiUtil.showToast(mActivity, inputValidErr);
                return;
            }

            item_login = new Account();
            item_login.account = account;
            item_login.new_pwd = EGUtil.md5(pwd);
            item_login.old_pwd = EGUtil.md5(pwd + account);
            item_login.type = "0";
        }
        UiUtil.showLoading(mActivity);
        NetWorkMgr.getInstance().doLogin(item_login.account, item_login.new_pwd, mLoginCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Listeners and the header tabs are set up before the superclass call, and the back image
        // is applied after it.
        initListeners();
        changeHeaderListeners();
        super.onActivityCreated(savedInstanceState);
        setBackImage(backBtn);

    }

    /**
     * Setting the username first fires the text watcher, which clears the password and tag; they
     * are set again only after that, so the order of these calls matters. Nothing changes when
     * there is no default account or its name is empty.
     */
    private void initLoginInput() {
        Account itemAccount = AccountMgr.getInstance().getDefault();
        if (itemAccount != null && !TextUtils.isEmpty(itemAccount.account)) {
            account_username.setText(itemAccount.account);
            if (!TextUtils.isEmpty(itemAccount.new_pwd)) {
                account_pwd.setText("********");
            } else {
                account_pwd.setText(null);
            }
            account_username.setTag(itemAccount);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning to this screen reloads the fields from the current
        // default account and replaces any typed text.
        initLoginInput();
        super.onResume();
    }

    private void initListeners() {
        EGUtil.log(TAG, "LoginNewLoginFragment--------->initListeners");
        // Auto-login is turned off while this form is shown; only a successful login turns it on
        // again.
        EGLoginMgr.getInstance().setAutoLogin(false);

        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog activity swaps fragments by these string keys.
                NewMainDialogActivity.getInstance().createFragmentForDialog("Loginentry");
            }
        });

        forgetPwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "LoginNewLoginFragment----> forget password btn");
                NewMainDialogActivity.getInstance().createFragmentForDialog("Email");
            }
        });

        egLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!clickLimit()) {
                    EGUtil.log(TAG, "eg login");
                    loginOperator();
                }

            }
        });

        account_username.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit of the username drops the saved Account and the password, so a stored
                // password can only be sent with the name it belongs to.
                account_pwd.setText("");
                account_username.setTag(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        popList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ListView and PopupWindow are built on each tap. The popup is as wide as
                // list_ll and 3.5 times its height; each row is given list_ll's size below, so
                // about three and a half rows show. Example: a 40 px row gives a 140 px popup.
                ListView lv = new ListView(context);
                lv.setBackgroundResource(RUtils.getDrawId(context, "eg_new_account_list_unselected"));
                lv.setVerticalScrollBarEnabled(false);
                AccountAdapter adapter = new AccountAdapter(AccountMgr.getInstance().mAccounts);
                lv.setAdapter(adapter);
                popupWindow = new PopupWindow(lv, list_ll.getWidth(), (int) (list_ll.getHeight() * 3.5));
                popupWindow.setOutsideTouchable(true);
                // A background drawable is set along with focusable and outside-touchable, so a
                // tap outside the popup closes it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setFocusable(true);
                popupWindow.showAsDropDown(list_ll, 0, 0);
            }
        });

    }

    /**
     * Returns true, meaning the click is ignored, within 1000 ms of the last accepted click, and
     * only accepted clicks move lastClick. Example: accepted at 5000 ms, a click at 5800 ms is
     * dropped (800 ≤ 1000), and one at 6001 ms passes.
     */
    private boolean clickLimit() {
        long cur = System.currentTimeMillis();
        if (cur - lastClick <= 1000) {
            return true;
        } else {
            lastClick = System.currentTimeMillis();
            return false;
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
    }

    /**
     * Rows for the saved-account popup. It keeps the list it is given instead of a copy, so
     * getCount reads that list's current size after each change.
     */
    class AccountAdapter extends BaseAdapter {

        private List<Account> listDatas = null;

        public AccountAdapter(List<Account> accountList) {
            listDatas = accountList;
        }

        @Override
        public int getCount() {
            return listDatas.size();
        }

        @Override
        public Account getItem(int position) {
            return listDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context,
                        RUtils.getLayoutId(context, "eg_new_login_list_app_item"), null);
                LinearLayout ll = (LinearLayout) convertView.findViewById(RUtils.getViewId(context, "eg_new_login_list_account_ll"));
                // Each row gets list_ll's width and height, which the popup height above is based
                // on.
                ll.setLayoutParams(new LinearLayout.LayoutParams(list_ll.getWidth(), list_ll.getHeight()));
                holder.accountTV = (TextView) convertView.findViewById(RUtils
                        .getViewId(context, "eg_new_login_list_account_tv"));
                holder.closeBtn = (RelativeLayout) convertView.findViewById(RUtils
                        .getViewId(context, "eg_new_login_list_close_ib"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Click handlers are made again on every bind, so each one uses the position and
            // Account of the row it is currently bound to.
            final Account item = getItem(position);
            holder.accountTV.setText(item.account);
            holder.accountTV.setTag(item);
            holder.accountTV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The username is set before the tag and password for the same reason as in
                    // initLoginInput: the text watcher would clear them. The chosen entry also
                    // becomes AccountMgr's default.
                    account_username.setText(item.account);
                    account_username.setTag(item);
                    if (!TextUtils.isEmpty(item.new_pwd)) {
                        account_pwd.setText("********");
                    } else {
                        account_pwd.setText(null);
                    }

                    AccountMgr.getInstance().setDefault(position);
                    popupWindow.dismiss();
                }
            });

            holder.closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the entry by position through AccountMgr and redraws; the popup
                    // closes once the list is empty.
                    AccountMgr.getInstance().removeAt(position);
                    notifyDataSetChanged();
                    if (listDatas.size() == 0) {
                        popupWindow.dismiss();
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView accountTV;
            RelativeLayout closeBtn;
        }
    }

}
