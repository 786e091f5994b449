/*
 * Smoke tests that each screen builds under Robolectric and shows its key views: the shell's web
 * view and refresh line, one dialog fragment per Action extra, every web page class with its
 * script interface, and the loading and alert dialogs. Each activity is built directly with
 * buildActivity and an intent, not started through the app. The dialog test first sets the pay
 * info and E-point balance that the pay screens read.
 */
package com.powergame.qmx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.activity.AdvertiseActivity;
import com.rensara.sdk.activity.BaseWebActivity;
import com.rensara.sdk.activity.Center;
import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.activity.H5PayActivity;
import com.rensara.sdk.activity.HrefWebActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.activity.PageActivity;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every screen opens with its views: the shell, each dialog fragment, each web page, the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void shellStartsWithItsApplicationBridgeAndRefreshLine() throws Exception {
        ShellActivity shell = Host.startShell();
        WebView web = shell.findViewById(R.id.gameView);
        // The shell's game web view must have the JsToAndroidBridge interface added.
        assertNotNull(shadowOf(web).getJavascriptInterface("JsToAndroidBridge"));
        TextView line = shell.findViewById(R.id.textView);
        assertEquals("If you can't enter the game,please click here to refresh", line.getText().toString());
        // The shell runs under ShellApplication.
        assertTrue(shell.getApplication() instanceof com.dortavio.fzhy.ShellApplication);
    }

    @Test
    public void dialogShowsTheFragmentOfEachAction() throws Exception {
        Host.startShell();
        // the pay screens show the pay request and the E-point balance that the pay flow fetched before
        EGPayMgr.getInstance().mPayInfo = new HashMap<String, String>();
        EGPayMgr.getInstance().mPayInfo.put("server_price", "0.99");
        NetWorkMgr.egpoint = "120";
        // Each pair gives an Action extra and the id of a view the fragment for that action must
        // show.
        String[][] screens = {
                {"Loginentry", "eg_new_login_entry_firstlogin"}, {"Login", "eg_new_account_login_eglogin"},
                {"Reg", "eg_reg_btn_register"}, {"Email", "eg_new_email_findpwd_btn"},
                {"GooglePay", "eg_new_choose_payment_egpay_btn"}, {"EGPointEnoughPay", "eg_new_pay_input_ensure_buy_btn"},
                {"BandingSuccess", "eg_new_pay_banding_success_btn"}, {"Recharge", "eg_new_pay_recharge2h5_btn"},
                {"PayBanding", "eg_new_pay_reg_bind_close_btn"}, {"BindAccount", "eg_new_bind_eg_close_btn"},
                {"BindEmail", "eg_new_account_bind_email_btn"}, {"BindTips", "eg_new_login_bind_tip_relate_btn"},
                {"BindAll", "eg_new_login_bind_all_back_btn"}};
        for (String[] screen : screens) {
            // The Action extra selects which fragment the dialog activity opens on.
            Intent intent = new Intent().putExtra("Action", screen[0]);
            NewMainDialogActivity dialog = Robolectric.buildActivity(NewMainDialogActivity.class, intent).setup().get();
            Host.idle();
            View view = dialog.findViewById(RUtils.getViewId(dialog, screen[1]));
            assertNotNull(screen[0], view);
            assertTrue(screen[0], view.isShown());
            // Each dialog is finished after its check, before the next action is built.
            dialog.finish();
        }
        // the find-password screen opened on its own has nothing behind it: back leaves it shown
        NewMainDialogActivity email = Robolectric.buildActivity(NewMainDialogActivity.class, new Intent().putExtra("Action", "Email")).setup().get();
        Host.idle();
        Host.click(email, "eg_new_change_pwd_email_back_btn");
        // Pressing back leaves the find-password button shown.
        assertTrue(Host.view(email, "eg_new_email_findpwd_btn").isShown());
    }

    @Test
    public void eachWebPageOpens() throws Exception {
        Host.startShell();
        Class<?>[] pages = {Center.class, H5PayActivity.class, HrefWebActivity.class, PageActivity.class,
                AdvertiseActivity.class, DisclaimersNewActivity.class};
        for (Class<?> page : pages) {
            // Each page gets the same three extras, so one intent serves the whole list.
            Intent intent = new Intent().putExtra("url", "https://www.gamesdk.example/page")
                    .putExtra("href_url", "https://www.gamesdk.example/href").putExtra("ad_data", "[]");
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) page, intent).setup().get();
            WebView web = activity.findViewById(RUtils.getViewId(activity, "eg_new_center_webview"));
            // Every page's web view must have the eg_user script interface.
            assertNotNull(page.getSimpleName(), shadowOf(web).getJavascriptInterface("eg_user"));
            // Each page class extends BaseWebActivity.
            assertTrue(activity instanceof BaseWebActivity);
        }
    }

    @Test
    public void loadingAndAlertDialogsShow() throws Exception {
        ShellActivity shell = Host.startShell();
        UiUtil.showLoading(shell);
        Host.idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        TextView text = loading.findViewById(RUtils.getViewId(shell, "eg_progress_text"));
        // The loading dialog shows the login loading text.
        assertEquals(RUtils.getString(shell, "eg_string_user_login_loading"), text.getText().toString());
        assertTrue(loading.isShowing());
        UiUtil.showRmBindTips(shell);
        Host.idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        // The unbind tips are shown as an appcompat AlertDialog.
        assertTrue(alert instanceof android.support.v7.app.AlertDialog);
        assertTrue(alert.isShowing());
    }
}
