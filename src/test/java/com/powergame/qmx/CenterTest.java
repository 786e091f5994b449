/*
 * Robolectric tests of the SDK's user centre: the page's doOpenCenter call starts the Center
 * activity, whose WebView loads the centre URL and registers an eg_user interface. Each test logs
 * in as a guest through Host and opens the centre. It then calls that interface through onPage,
 * which runs each call on a thread of its own, as the WebView bridge would. onPage then runs the
 * main looper, so the UI work the call posted happens before the checks.
 */
package com.powergame.qmx;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.activity.Center;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCenterPlugin;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.RUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user centre page (doOpenCenter) and the calls its page makes through the eg_user interface. */
@RunWith(RobolectricTestRunner.class)
public class CenterTest {

    @Before
    public void setUp() throws Exception {
        // Resets the server and the singletons so the login state of an earlier test does not
        // carry over.
        Host.reset();
    }

    /** Runs a call of the page on a thread of its own, as WebView's bridge does, then lets the main looper run. */
    static <T> T onPage(java.util.concurrent.Callable<T> call) throws Exception {
        // One-element arrays carry the result and any exception out of the lambda, which cannot
        // assign to locals.
        final Object[] ret = new Object[1];
        final Exception[] err = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                ret[0] = call.call();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        t.start();
        // Joining before idle means everything the call posted is already queued when the main
        // looper runs.
        t.join();
        Host.idle();
        // The call's exception is rethrown on the test thread, after the looper ran, so the test
        // fails with it.
        if (err[0] != null) {
            throw err[0];
        }
        @SuppressWarnings("unchecked") T r = (T) ret[0];
        return r;
    }

    static EGCenterPlugin plugin(Activity page) {
        WebView web = Host.view(page, "eg_new_center_webview");
        // The interface comes from the WebView shadow's registrations under the name eg_user; the
        // cast fails if another object is there.
        return (EGCenterPlugin) shadowOf(web).getJavascriptInterface("eg_user");
    }

    private static Center openCenter(ShellActivity shell) throws Exception {
        Host.page(shell, "{\"cmd\":\"doOpenCenter\"}");
        return Host.started(Center.class);
    }

    @Test
    public void centreNeedsALogin() throws Exception {
        // The shell starts but no one logs in: the call only toasts and starts nothing.
        ShellActivity shell = Host.startShell();
        Host.page(shell, "{\"cmd\":\"doOpenCenter\"}");
        assertEquals(RUtils.getString(shell, "eg_string_check_no_login"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shell).getNextStartedActivity());
    }

    @Test
    public void centreOpensWithTheUserAndItsPageGetsTheToken() throws Exception {
        ShellActivity shell = Host.guestLogin();
        Center center = openCenter(shell);
        EGUserInfo user = EGLoginMgr.getInstance().mUserInfo;
        // The centre URL carries the user's uid and token, the app ids, the language and the
        // default time zone's short standard-time name.
        Uri url = Uri.parse(shadowOf((WebView) Host.view(center, "eg_new_center_webview")).getLastLoadedUrl());
        assertEquals("/index.php/user", url.getPath());
        assertEquals(user.longUid, url.getQueryParameter("uid"));
        assertEquals(user.token, url.getQueryParameter("token"));
        assertEquals("YOUR_APP_ID", url.getQueryParameter("app_id"));
        assertEquals("205", url.getQueryParameter("app_platform_id"));
        assertEquals("en-US", url.getQueryParameter("lang"));
        assertEquals(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT), url.getQueryParameter("displayName"));
        // The page can also fetch the same token through the interface.
        assertEquals(user.token, onPage(() -> plugin(center).getToken()));

        // the centre's own pages hide the header with back and close; a page of another host shows it
        WebView web = Host.view(center, "eg_new_center_webview");
        View header = Host.view(center, "eg_new_center_header");
        // Starting a page of another host shows the header; the centre's own URL hides it again
        // (GONE).
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.gamesdk.example/help", null);
        assertTrue(header.isShown());
        shadowOf(web).getWebViewClient().onPageStarted(web, url.toString(), null);
        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void logoutFromTheCentreReachesTheGamePage() throws Exception {
        ShellActivity shell = Host.guestLogin();
        Center center = openCenter(shell);
        onPage(() -> {
            // Logging out from the centre finishes it, ends the login and sends onLoginOut to the
            // game page.
            plugin(center).logout();
            return null;
        });
        assertTrue(center.isFinishing());
        assertFalse(EGLoginMgr.getInstance().isLogined());
        assertTrue(Host.lastJs(shell), Host.lastJs(shell).contains("onLoginOut"));
    }

    @Test
    public void cancelCopyAndRechargeResults() throws Exception {
        ShellActivity shell = Host.guestLogin();
        Center center = openCenter(shell);
        EGCenterPlugin plugin = plugin(center);
        onPage(() -> {
            // The text is trimmed for the clipboard, but the toast shows it untrimmed, then a
            // space, then the success string, hence two spaces after CODE-123.
            plugin.toCopy(" CODE-123 ");
            return null;
        });
        ClipboardManager clip = (ClipboardManager) center.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-123", clip.getText().toString());
        assertEquals(" CODE-123  " + RUtils.getString(center, "eg_ucenter_tocope_success"), ShadowToast.getTextOfLatestToast());

        WebView web = Host.view(center, "eg_new_center_webview");
        onPage(() -> {
            // Result 0 toasts the recharge string and reloads the centre once.
            plugin.SuccessRecharge(0);
            return null;
        });
        assertEquals(RUtils.getString(center, "eg_new_pay_center_plugin"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        onPage(() -> {
            // Result 1 toasts the order error without a reload, leaving the count at 1, and the
            // centre stays open.
            plugin.SuccessRecharge(1);
            return null;
        });
        assertEquals(RUtils.getString(center, "eg_string_pay_err_eg_fortume_order"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(center.isFinishing());

        onPage(() -> {
            // Cancel closes the centre but keeps the user logged in.
            plugin.cancel();
            return null;
        });
        assertTrue(center.isFinishing());
        assertTrue(EGLoginMgr.getInstance().isLogined());
    }
}
