/*
 * Robolectric tests of the SDK's login flows, driven the way the game page drives them. A login or
 * logout call through Host.page starts the entry screen, and the test clicks through it.
 * Host.waitFor then runs the looper until the page's last message contains onLoginSuccess or
 * onLoginOut. Accounts and emails are set up beforehand with sdk, which calls the server directly,
 * and js parses the JSON inside the last page message. nextStart and nextStartLogin clear the
 * singletons with Host.newProcess while saved data stays, so the auto login of a second start can
 * be checked, with or without the entry screen.
 */
package com.powergame.qmx;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.AccountMgr;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login: guest, account, register, find password, auto login and logout, from the page's calls. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Host.reset also clears the dialog record, so getLatestDialog is null until this test
        // shows a dialog; the no-loading checks rely on that.
        Host.reset();
    }

    @Test
    public void guestLoginSendsOnLoginSuccessToThePage() throws Exception {
        ShellActivity shell = Host.guestLogin();
        // The guest's first login reports neither an account nor an email bound.
        JSONObject msg = js(shell);
        assertEquals("onLoginSuccess", msg.getString("cmd"));
        assertEquals(EGLoginMgr.getInstance().getUserInfo().uid, msg.getString("plat_uid"));
        assertEquals("0", msg.getString("isBindAccount"));
        assertEquals("0", msg.getString("isBindEmail"));
    }

    @Test
    public void loginSucceedsWhenTheBindInfoDoesNotCome() throws Exception {
        // The server drops the first two bind info requests; login must still reach the page, with
        // no bind info kept.
        Host.standin("drop?path=sdk-api.example/gameusersdk/bind/info&times=2");
        Host.guestLogin();
        assertNull(EGLoginBindMgr.getInstance().mBindInfo);
    }

    @Test
    public void accountLoginSavesTheAccountAndAWrongPasswordClearsIt() throws Exception {
        // Passwords reach the server as the MD5 of the plain text, so the account is created with
        // md5("secret1") while the login form takes "secret1".
        sdk("user/regist?username=alice01&password=" + EGUtil.md5("secret1"));
        ShellActivity shell = Host.startShell();
        NewMainDialogActivity dialog = loginScreen(shell);
        // An empty name is refused by a toast before any request, so no loading dialog appears.
        Host.click(dialog, "eg_new_account_login_eglogin");
        assertEquals(RUtils.getString(dialog, "eg_string_user_hint_name_empty"), ShadowToast.getTextOfLatestToast());
        assertNull("no request, no loading", ShadowDialog.getLatestDialog());
        Host.type(dialog, "eg_new_account_login_username", "alice01");
        Host.type(dialog, "eg_new_account_login_pwd", "secret1");
        Thread.sleep(1100); // the button takes one click a second
        Host.click(dialog, "eg_new_account_login_eglogin");
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
        assertEquals("1", js(shell).getString("isBindAccount"));
        // The saved account keeps the MD5 of the password, and auto login is switched on.
        assertEquals(EGUtil.md5("secret1"), AccountMgr.getInstance().getDefault().new_pwd);
        assertTrue(EGLoginMgr.getInstance().isAutoLogin());
        assertTrue(dialog.isFinishing());

        Host.page(shell, "{\"cmd\":\"logout\"}");
        dialog = Host.started(NewMainDialogActivity.class);
        Host.click(dialog, "eg_new_login_entry_eglogin");
        // After logout, the account form is prefilled with the saved name.
        assertEquals("alice01", Host.text(dialog, "eg_new_account_login_username"));
        Host.type(dialog, "eg_new_account_login_pwd", "wrong12");
        Host.click(dialog, "eg_new_account_login_eglogin");
        // A wrong password gets a toast; the saved password and the field are then emptied, and
        // nobody is logged in.
        String wrong = RUtils.getString(dialog, "eg_new_string_password_error");
        Host.waitFor("the 2007 toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AccountMgr.getInstance().getDefault().new_pwd);
        assertEquals("", Host.text(dialog, "eg_new_account_login_pwd"));
        assertFalse(EGLoginMgr.getInstance().isLogined());
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() throws Exception {
        sdk("user/regist?username=taken_1&password=" + EGUtil.md5("secret1"));
        ShellActivity shell = Host.startShell();
        NewMainDialogActivity dialog = loginScreen(shell);
        // The header's right button opens the register form.
        Host.click(dialog, "eg_new_fragment_header_right_btn");
        Host.type(dialog, "eg_reg_et_input_username", "taken_1");
        Host.type(dialog, "eg_reg_et_input_pwd", "secret1");
        Host.click(dialog, "eg_reg_btn_register");
        // A taken name gets a toast from the server's answer; the form keeps the password, so only
        // the name is changed.
        String taken = RUtils.getString(dialog, "eg_new_string_user_exist_error");
        Host.waitFor("the 2004 toast", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
        Host.type(dialog, "eg_reg_et_input_username", "bob_123");
        Host.click(dialog, "eg_reg_btn_register");
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
        assertEquals("1", js(shell).getString("isBindAccount"));
        assertEquals("bob_123", AccountMgr.getInstance().getDefault().account);
        // The new account can log in at the server with the MD5 of its password.
        assertTrue(sdk("login/eg?login_name=bob_123&password=" + EGUtil.md5("secret1")).contains("\"code\":\"0\""));
    }

    @Test
    public void findPasswordByEmailGoesBackToLogin() throws Exception {
        // The uid comes from the register answer's result object, and an email is bound to it.
        String uid = new JSONObject(sdk("user/regist?username=alice01&password=x")).getJSONObject("result").getString("uid");
        sdk("email/bind?uid=" + uid + "&email=alice@mail.example");
        ShellActivity shell = Host.startShell();
        NewMainDialogActivity dialog = loginScreen(shell);
        Host.click(dialog, "eg_new_account_login_forgetpwd");
        Host.type(dialog, "eg_new_email_change_pwd_et_account", "alice01");
        Host.type(dialog, "eg_new_email_change_pwd_et_email_add", "alice@mail");
        Host.click(dialog, "eg_new_email_findpwd_btn");
        // An incomplete address is refused by a toast before any request is made.
        assertEquals(RUtils.getString(dialog, "eg_new_string_email_chgpwd_tip2"), ShadowToast.getTextOfLatestToast());
        assertNull("no request, no loading", ShadowDialog.getLatestDialog());
        Host.type(dialog, "eg_new_email_change_pwd_et_email_add", "alice@mail.example");
        Host.click(dialog, "eg_new_email_findpwd_btn");
        String sent = RUtils.getString(dialog, "eg_new_string_find_pwd_success");
        Host.waitFor("the success toast", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // The success toast comes before the screen goes back; one more idle lets the login form
        // show.
        Host.idle();
        assertTrue(Host.view(dialog, "eg_new_account_login_eglogin").isShown());
    }

    @Test
    public void nextStartLogsInTheGuestAgainWithoutTheEntryScreen() throws Exception {
        // On a second start the saved guest logs in with the same uid, with no entry screen and
        // still unbound; thirdAccountType is "1".
        String uid = js(Host.guestLogin()).getString("plat_uid");
        JSONObject again = js(nextStartLogin());
        assertEquals(uid, again.getString("plat_uid"));
        assertEquals("0", again.getString("isBindAccount"));
        assertEquals("1", EGLoginMgr.getInstance().getUserInfo().thirdAccountType);
    }

    @Test
    public void aSavedAccountRemovedFromTheListStaysRemoved() throws Exception {
        sdk("user/regist?username=alice01&password=" + EGUtil.md5("secret1"));
        ShellActivity shell = accountLogin(Host.startShell(), "alice01", "secret1");
        Host.page(shell, "{\"cmd\":\"logout\"}");
        NewMainDialogActivity dialog = Host.started(NewMainDialogActivity.class);
        Host.click(dialog, "eg_new_login_entry_eglogin");
        Host.click(dialog, "eg_new_egaccount_list_image_btn");
        // The saved account list opens in a popup, and the close button of row 0 removes the
        // account.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.getAdapter().getView(0, null, list).findViewById(RUtils.getViewId(dialog, "eg_new_login_list_close_ib")).performClick();
        // A new process and shell reload the saved accounts, and the removed name is not among
        // them.
        Host.newProcess();
        Host.startShell();
        assertNull(AccountMgr.getInstance().getByName("alice01"));
    }

    @Test
    public void nextStartLogsInTheSavedAccountWithoutTheEntryScreen() throws Exception {
        sdk("user/regist?username=alice01&password=" + EGUtil.md5("secret1"));
        String uid = js(accountLogin(Host.startShell(), "alice01", "secret1")).getString("plat_uid");
        // Auto login with the saved account gives the same uid and the account name.
        assertEquals(uid, js(nextStartLogin()).getString("plat_uid"));
        assertEquals("alice01", EGLoginMgr.getInstance().getUserInfo().account);
    }

    @Test
    public void logoutTellsThePageAndStartsLoginAgain() throws Exception {
        ShellActivity shell = Host.guestLogin();
        Host.page(shell, "{\"cmd\":\"logout\"}");
        // Logout answers the page, ends the login and starts the entry screen, from which a guest
        // login works again.
        Host.waitFor("onLoginOut", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginOut"));
        assertFalse(EGLoginMgr.getInstance().isLogined());
        NewMainDialogActivity dialog = Host.started(NewMainDialogActivity.class);
        Host.click(dialog, "eg_new_login_entry_firstlogin");
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
    }

    @Test
    public void guestSeesTheBindTipsOncePastTheServersLoginCount() throws Exception {
        // With bind_times 0, the second guest login shows the bind tips rather than finishing, so
        // the page's last message stays onLoginOut.
        Host.standin("config?key=bind_times&value=0");
        ShellActivity shell = Host.guestLogin();
        Host.waitFor("bind_times saved", () -> "0".equals(EGPreference.getCfgParams(shell, "bind_times", null)));
        Host.page(shell, "{\"cmd\":\"logout\"}");
        NewMainDialogActivity dialog = Host.started(NewMainDialogActivity.class);
        Host.click(dialog, "eg_new_login_entry_firstlogin");
        Host.waitFor("the bind tips", () -> {
            View tips = dialog.findViewById(RUtils.getViewId(dialog, "eg_new_login_bind_tip_relate_btn"));
            return tips != null && tips.isShown();
        });
        assertTrue(Host.lastJs(shell).contains("onLoginOut"));
    }

    @Test
    public void autoLoginWithAPasswordChangedElsewhereForgetsItAndShowsTheEntry() throws Exception {
        sdk("user/regist?username=alice01&password=" + EGUtil.md5("secret1"));
        accountLogin(Host.startShell(), "alice01", "secret1");
        // Reset empties the server but keeps the app's saved data, so the account is registered
        // again with a new password while the app still holds the old one.
        Host.reset();
        sdk("user/regist?username=alice01&password=" + EGUtil.md5("newpass"));
        ShellActivity shell = nextStart();
        // The failed auto login starts the entry screen after its request answers, so the test
        // polls for it; the saved password is emptied, auto login is off, and no login reached the
        // page.
        Host.waitFor("the entry screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        NewMainDialogActivity entry = Host.started(NewMainDialogActivity.class);
        assertTrue(Host.view(entry, "eg_new_login_entry_firstlogin").isShown());
        assertEquals("", AccountMgr.getInstance().getDefault().new_pwd);
        assertFalse(EGLoginMgr.getInstance().isAutoLogin());
        assertFalse(String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
    }

    @Test
    public void autoLoginWithTheSavedAccountGoneShowsTheEntry() throws Exception {
        sdk("user/regist?username=alice01&password=" + EGUtil.md5("secret1"));
        accountLogin(Host.startShell(), "alice01", "secret1");
        // Removes the saved account from the app's list, so the next start has nothing to log in
        // with.
        AccountMgr.getInstance().removeAt(0);
        nextStart();
        Host.waitFor("the entry screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(Host.view(Host.started(NewMainDialogActivity.class), "eg_new_login_entry_firstlogin").isShown());
        // getLatestDialog must be non-null here: a dialog shown during the start is no longer
        // showing once the entry is up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A new process: the app's singletons start anew, what it saved stays; the page asks to log in. */
    private static ShellActivity nextStart() throws Exception {
        // newProcess clears the singletons but not saved preferences or accounts, so the new
        // shell's login call can log in automatically.
        Host.newProcess();
        ShellActivity shell = Host.startShell();
        Host.page(shell, "{\"cmd\":\"login\"}");
        return shell;
    }

    private static ShellActivity nextStartLogin() throws Exception {
        ShellActivity shell = nextStart();
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
        // getNextStartedActivity consumes the intent; null means auto login needed no entry
        // screen.
        assertNull("no entry screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return shell;
    }

    private static ShellActivity accountLogin(ShellActivity shell, String name, String pwd) throws Exception {
        NewMainDialogActivity dialog = loginScreen(shell);
        Host.type(dialog, "eg_new_account_login_username", name);
        Host.type(dialog, "eg_new_account_login_pwd", pwd);
        Host.click(dialog, "eg_new_account_login_eglogin");
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
        return shell;
    }

    private static NewMainDialogActivity loginScreen(ShellActivity shell) throws Exception {
        Host.page(shell, "{\"cmd\":\"login\"}");
        NewMainDialogActivity dialog = Host.started(NewMainDialogActivity.class);
        Host.click(dialog, "eg_new_login_entry_eglogin");
        return dialog;
    }

    private static JSONObject js(ShellActivity shell) throws Exception {
        String s = Host.lastJs(shell);
        // The JSON sits between single quotes in the message; cutting at the first and last quote
        // keeps any quote inside it.
        return new JSONObject(s.substring(s.indexOf('\'') + 1, s.lastIndexOf('\'')));
    }

    /** A call on the stand-in SDK server that sets up what the test needs (an account, an email). */
    private static String sdk(String pathAndQuery) throws Exception {
        // Goes straight to the server's gameusersdk paths, not through the app, to set up accounts
        // and emails before the test.
        try (java.io.InputStream in = new java.net.URL("https://sdk-api.example/gameusersdk/" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
