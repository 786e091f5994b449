/*
 * Robolectric tests that drive the game shell's page bridge through the SDK's binding screens,
 * then check the messages the app sends back to the page, the screens' texts and the toasts.
 * PageLog shadows WebView so that every evaluated script lands in the static SEEN list. page and
 * guestAgain clear that list, while js and the waits read it and return the latest message
 * containing a given fragment. Each test starts with a guest login through Host and opens the bind
 * screens with doBindAccount calls. It then steps through them with press, registerAndBind and
 * waitText, each of which runs the main looper until its view or text appears.
 */
package com.powergame.qmx;

import android.app.Activity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.EGPreference;
import com.rensara.utils.RUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding: EG account, Facebook, Google, removing a binding, email, the guest bind tips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BindTest.PageLog.class)
public class BindTest {

    /** Keeps every message the app sends to the page (the WebView stand-in keeps only the last). */
    @Implements(WebView.class)
    public static class PageLog extends ShadowWebView {
        /**
         * Static, so every WebView shadow writes to one shared log across all screens; it holds
         * only messages since the last clear, made by setUp, page and guestAgain.
         */
        static final List<String> SEEN = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SEEN.add(script);
            // Passing the script on keeps the shadow's last-evaluated script current, which
            // Host.lastJs reads.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Set by each test from Host.guestLogin; page sends its calls through this shell's bridge.
     */
    private ShellActivity shell;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        ThirdLoginTest.androidGraphConnections();
        // Messages from an earlier test must not satisfy this test's waits.
        PageLog.SEEN.clear();
    }

    /** The page's call; returns the message the app sends back to the page for it, containing part. */
    private String page(String json, String part) throws Exception {
        // Clearing first means the answer found below was sent after this call, not an earlier
        // message with the same fragment.
        PageLog.SEEN.clear();
        Host.page(shell, json);
        // A null part is for calls that start a screen rather than answer the page, so there is
        // nothing to wait for.
        if (part == null) {
            return null;
        }
        Host.waitFor(part, () -> PageLog.SEEN.stream().anyMatch(s -> s.contains(part)));
        // waitFor fails the test if no message matches, so get always has a value here; reduce
        // keeps the last match, e.g. of two onBindAccount messages the newer one.
        return PageLog.SEEN.stream().filter(s -> s.contains(part)).reduce((a, b) -> b).get();
    }

    /**
     * Like page but without clearing or calling: finds a message already sent, or waits for one,
     * after an action on a screen.
     */
    private String js(String part) throws Exception {
        Host.waitFor(part, () -> PageLog.SEEN.stream().anyMatch(s -> s.contains(part)));
        return PageLog.SEEN.stream().filter(s -> s.contains(part)).reduce((a, b) -> b).get();
    }

    private NewMainDialogActivity bindAll() throws Exception {
        page("{\"cmd\":\"doBindAccount\",\"type\":\"bindAccount\"}", null);
        // started asserts that the next started activity is NewMainDialogActivity, then creates
        // it.
        return Host.started(NewMainDialogActivity.class);
    }

    /** The screen the app starts once its request came back. */
    private static NewMainDialogActivity nextScreen() throws Exception {
        // The screen starts only after the request answers, so this polls with peek, which leaves
        // the intent for started to take.
        Host.waitFor("a screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Host.started(NewMainDialogActivity.class);
    }

    /** Presses a view of the screen once the screen shows it. */
    private static void press(Activity activity, String id) throws Exception {
        // The view may come up only after a request or a screen change, so it is polled by
        // resource name first.
        Host.waitFor(id, () -> activity.findViewById(RUtils.getViewId(activity, id)) != null);
        View view = Host.view(activity, id);
        // A view that exists but is hidden fails the test rather than taking a click a player
        // could not make.
        assertTrue(id + " is not shown", view.isShown());
        view.performClick();
        // Runs what the click posted to the main looper before the test reads the screen.
        Host.idle();
    }

    private static void waitText(Activity activity, String id, String want) throws Exception {
        // Polls until the view's text equals want, e.g. "Facebook: Bound" once the bind request
        // returns; after 20 seconds the test fails naming the view and the text.
        Host.waitFor(id + " = " + want, () -> want.equals(Host.text(activity, id)));
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" into the text "null", so comparisons fail instead of
        // throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String uid(String js) {
        // (?s) lets .* cross line breaks, and the digits of plat_uid replace the whole script,
        // e.g. ..."plat_uid":"1234"... gives 1234; with no match the script comes back unchanged,
        // so a uid comparison fails on the whole text.
        return js.replaceFirst("(?s).*\"plat_uid\":\"(\\d+)\".*", "$1");
    }

    /** Fills in the register-and-bind screen and presses bind. */
    private static void registerAndBind(Activity activity, String name) throws Exception {
        Host.type(activity, "eg_new_pay_reg_banding_account_et", name);
        Host.type(activity, "eg_new_pay_reg_banding_input_pwd_et", "secret1");
        // press asserts the bind button is shown before clicking, so this fails if the screen has
        // moved on.
        press(activity, "eg_new_pay_reg_or_banding_btn");
    }

    /** An hour passes since the binding of that type was made. */
    private static void anHourLater(Activity activity, int type) {
        // The key is the type followed by bind_time, e.g. type 2 gives "2bind_time" in the
        // eg_bind_time preferences; the value is now in seconds minus 3601, one hour and one
        // second back, so the binding counts as older than an hour.
        EGPreference.saveByPref(activity, type + "bind_time", String.valueOf(System.currentTimeMillis() / 1000 - 3601), "eg_bind_time");
    }

    @Test
    public void bindAccountMakesTheGuestAnAccount() throws Exception {
        shell = Host.guestLogin();
        // The guest's uid is read from the onLoginSuccess message that Host.guestLogin waited for.
        String guest = uid(Host.lastJs(shell));
        NewMainDialogActivity all = bindAll();
        assertEquals("Account: Not bound", Host.text(all, "eg_new_bind_all_eg_tv"));
        assertEquals("Facebook: Not bound", Host.text(all, "eg_new_bind_all_fb_tv"));
        assertEquals("Google: Not bound", Host.text(all, "eg_new_bind_all_gp_tv"));
        press(all, "eg_new_bind_all_eg_bind_btn");
        // The first name is refused with the name hint toast and nothing is bound; the form stays
        // open for the second name.
        registerAndBind(all, "9lives");
        assertEquals(RUtils.getString(all, "eg_string_user_hint_name_confirm"), toast());
        registerAndBind(all, "lucky_cat");
        String bound = js("onBindAccount");
        assertTrue(bound, bound.contains("\"isBindAccount\":\"1\""));
        // Binding keeps the guest's uid, so the account is the same user rather than a new one.
        assertEquals(guest, uid(bound));
        assertTrue(ShadowToast.showedToast("Account bound successfully."));
        // A successful bind finishes the whole bind screen.
        assertTrue(all.isFinishing());

        // the device's guest is now an account: a guest login shows the already-bound dialog
        guestAgain();
        assertEquals(String.format(RUtils.getString(all, "eg_string_login_guest_bound_dialog_content_eg"), "lucky_cat"),
                Host.alertMessage("the already-bound dialog"));
        // guestAgain cleared the log after logout, so this checks that the guest press itself sent
        // no login to the page.
        assertTrue(PageLog.SEEN.stream().noneMatch(s -> s.contains("onLoginSuccess")));
    }

    @Test
    public void bindFacebookAndGoogleThenRemoveOnlyAfterAnHour() throws Exception {
        shell = Host.guestLogin();
        NewMainDialogActivity all = bindAll();
        press(all, "eg_new_bind_all_eg_bind_btn");
        registerAndBind(all, "lucky_cat");
        // Waits for the account binding to finish before reopening; the new screen then shows the
        // account name.
        js("onBindAccount");
        all = bindAll();
        waitText(all, "eg_new_bind_all_eg_tv", "Account: lucky_cat");
        ThirdLoginTest.facebookToken("fb-bind-1");
        press(all, "eg_new_bind_all_fb_bind_btn");
        waitText(all, "eg_new_bind_all_fb_tv", "Facebook: Bound");
        assertEquals("Account bound successfully.", toast());
        press(all, "eg_new_bind_all_gp_bind_btn");
        ThirdLoginTest.googlePicks(all, "g-2002", "Gus Google");
        waitText(all, "eg_new_bind_all_gp_tv", "Google: Bound");
        // Within an hour of binding, removal is refused with a toast and the line stays Bound.
        press(all, "eg_new_bind_all_fb_remove_bind_btn");
        assertEquals(RUtils.getString(all, "eg_new_unbind_time_no_bind_tips"), toast());
        assertEquals("Facebook: Bound", Host.text(all, "eg_new_bind_all_fb_tv"));
        // Backdates the type 2 binding time by an hour; the same press then removes the Facebook
        // binding and leaves Google's in place.
        anHourLater(all, 2);
        press(all, "eg_new_bind_all_fb_remove_bind_btn");
        waitText(all, "eg_new_bind_all_fb_tv", "Facebook: Not bound");
        assertEquals("Binding removed.", toast());
        assertEquals("Google: Bound", Host.text(all, "eg_new_bind_all_gp_tv"));
    }

    @Test
    public void guestBindingGoogleLogsInWithItAndItsOnlyBindingStays() throws Exception {
        shell = Host.guestLogin();
        String guest = uid(Host.lastJs(shell));
        NewMainDialogActivity all = bindAll();
        // Here the guest has no account binding, so Google becomes its only binding.
        press(all, "eg_new_bind_all_gp_bind_btn");
        ThirdLoginTest.googlePicks(all, "g-3003", "Gwen Google");
        // Binding Google as a guest logs in with it: the page gets onLoginSuccess with the guest's
        // uid, and the last login type becomes 4.
        assertEquals(guest, uid(js("onLoginSuccess")));
        assertEquals(4, EGLoginMgr.getInstance().getLastLoginType());
        assertTrue(all.isFinishing());
        all = bindAll();
        waitText(all, "eg_new_bind_all_gp_tv", "Google: Bound");
        anHourLater(all, 4);
        press(all, "eg_new_bind_all_gp_remove_bind_btn");
        // Even past the hour, removing the only binding is refused with a dialog and the line
        // stays Bound.
        assertEquals(RUtils.getString(all, "eg_new_string_remove_bind_dialog_tips"), Host.alertMessage("the 2029 dialog"));
        assertEquals("Google: Bound", Host.text(all, "eg_new_bind_all_gp_tv"));
    }

    @Test
    public void bindEmailNeedsAnAccountThenBindsItOnce() throws Exception {
        shell = Host.guestLogin();
        // Without an account, the email call starts the register-and-bind screen with a toast
        // saying an account is needed first.
        page("{\"cmd\":\"doBindAccount\",\"type\":\"bindEmail\"}", null);
        NewMainDialogActivity bind = Host.started(NewMainDialogActivity.class);
        assertEquals(RUtils.getString(bind, "eg_new_account_binding_email_no_acc"), toast());
        registerAndBind(bind, "lucky_cat");
        // The account is now bound, but no email yet.
        assertTrue(js("onBindAccount").contains("\"isBindEmail\":\"0\""));
        page("{\"cmd\":\"doBindAccount\",\"type\":\"bindEmail\"}", null);
        // This time the email screen starts once the request answers, so nextScreen waits for it.
        NewMainDialogActivity email = nextScreen();
        Host.type(email, "eg_new_account_bind_et_email_add", "cat@mail");
        press(email, "eg_new_account_bind_email_btn");
        // An incomplete address is refused with a tip toast before any email is bound.
        assertEquals(RUtils.getString(email, "eg_new_string_email_chgpwd_tip2"), toast());
        Host.type(email, "eg_new_account_bind_et_email_add", "cat@mail.example");
        press(email, "eg_new_account_bind_email_btn");
        Host.waitFor("email bound", email::isFinishing);
        assertEquals("Email bound successfully.", toast());
        assertTrue(js("onBindAccount").contains("\"isBindEmail\":\"1\""));
        // Asked again, the page gets an onBindAccount message reporting both bindings, which page
        // returns directly.
        String bound = page("{\"cmd\":\"doBindAccount\",\"type\":\"bindEmail\"}", "onBindAccount");
        assertTrue(bound, bound.contains("\"isBindEmail\":\"1\"") && bound.contains("\"isBindAccount\":\"1\""));
    }

    @Test
    public void guestTipsOnceTheLoginCountPassesBindTimes() throws Exception {
        // The server sends bind_times 1 in its config; the test waits until the app has saved it
        // as the guest's server count.
        Host.standin("config?key=bind_times&value=1");
        shell = Host.guestLogin();
        Host.waitFor("bind_times", () -> "1".equals(EGPreference.getGuestServerTimes(shell)));
        // The next guest login still goes straight through to onLoginSuccess.
        guestAgain();
        js("onLoginSuccess");
        // The one after that shows the bind tips instead of logging in; the guest-login button
        // there finishes the login and the screen.
        NewMainDialogActivity tips = guestAgain();
        press(tips, "eg_new_login_bind_tip_guest_login");
        js("onLoginSuccess");
        assertTrue(tips.isFinishing());
        tips = guestAgain();
        // The relate button leads to the bind screen, whose account button shows the
        // register-and-bind form; no login reaches the page on this path.
        press(tips, "eg_new_login_bind_tip_relate_btn");
        press(tips, "eg_new_bind_all_eg_bind_btn");
        assertTrue(Host.view(tips, "eg_new_pay_reg_or_banding_btn").isShown());
        assertTrue(PageLog.SEEN.stream().noneMatch(s -> s.contains("onLoginSuccess")));
    }

    /** Switch account from the page, then guest login on the entry screen. */
    private NewMainDialogActivity guestAgain() throws Exception {
        // Logging out answers the page with onLoginOut and starts the entry screen, which started
        // takes.
        page("{\"cmd\":\"logout\"}", "onLoginOut");
        NewMainDialogActivity entry = Host.started(NewMainDialogActivity.class);
        // Cleared after logout so that callers see only what the guest press leads to.
        PageLog.SEEN.clear();
        press(entry, "eg_new_login_entry_firstlogin");
        return entry;
    }
}
