package com.powergame.qmx;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.dortavio.fzhy.ShellActivity;
import com.powergame.qmx.standin.PlayBillingStandIn;
import com.rensara.sdk.activity.H5PayActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.pay.PayPal.PayPalPay;
import com.rensara.sdk.pay.gp.PayGooglePayActivity;
import com.rensara.utils.EGPreference;
import com.rensara.utils.RUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payment from the page's doPay call: routing, Google Play, E-points, choose payment, PayPal / H5.
 * The page hears nothing of a pay result (SdkPlatform's pay callback sends nothing back), so the tests read
 * the code the SDK hands the game's pay callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Codes received by the wrapped pay callback, in order; a copy-on-write list lets another
     * thread add a code while a waitFor condition reads the list.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    /**
     * Controllers of activities made by next(), kept so closeFinished can take the finished ones
     * through pause, stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        PayPalPay.minstance = new PayPalPay();   // its own class initialiser makes it; Host.reset cleared it
        // The Robolectric application whose shadow holds the started-activity queue, the package
        // manager and the service bindings the helpers set.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void payRoutesByFieldsConfigAndRoleLevel() throws Exception {
        playStore();
        ShellActivity shell = login("yes");
        // Host.page is called directly here rather than through pay(), so the callback is not
        // wrapped and the empty goods name's rejection shows only in the EGPayMgr log.
        Host.page(shell, payJson("gem_60", "11").replace("\"goods_name\":\"Gems\"", "\"goods_name\":\"\""));
        assertTrue(ShadowLog.getLogsForTag("EGPayMgr").stream().anyMatch(l -> l.msg.endsWith("notifyPayFinalResult:2")));
        assertNull(shadowOf(app).peekNextStartedActivity());
        pay(shell, "gem_60", "11");   // role level above rolelevel 10: the choice
        assertEquals("GooglePay", started(NewMainDialogActivity.class).getStringExtra("Action"));
        // Level 10 is not above the rolelevel of 10, so the route goes straight to Google Play
        // without the choice screen.
        pay(shell, "gem_60", "10");
        started(PayGooglePayActivity.class);
        pay(shell, "gem_60", "");     // no role level: level 0
        started(PayGooglePayActivity.class);
        // Routing only opens screens; no path above reports a code to the wrapped callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void googlePlayPurchaseComesBackUnpaidUntilTheItemIsBought() throws Exception {
        PlayBillingStandIn billing = playStore();
        ShellActivity shell = login("yes");
        pay(shell, "gem_300", "1");
        buy(billing, next(PayGooglePayActivity.class));
        Host.waitFor("pay result", () -> results.size() == 1);
        assertEquals(2, (int) results.get(0));
        assertEquals("Purchase failed.", ShadowToast.getTextOfLatestToast());
        billing.markBought("gem_300");
        pay(shell, "gem_300", "1");
        PayGooglePayActivity gp = next(PayGooglePayActivity.class);
        buy(billing, gp);
        Host.waitFor("pay result", () -> results.size() == 2);
        assertEquals(0, (int) results.get(1));
        Host.waitFor("consumed", () -> !billing.owns("gem_300"));
        assertEquals("Purchase successful.", ShadowToast.getTextOfLatestToast());
        assertTrue(gp.isFinishing());
    }

    @Test
    public void ePointsPayOnlyAsksThePasswordAndLowersTheBalance() throws Exception {
        ShellActivity shell = accountLogin("only", "payer01", "secret1");
        Host.standin("credit?uid=payer01&points=500");
        pay(shell, "gem_60", "1");
        NewMainDialogActivity dialog = next(NewMainDialogActivity.class);
        assertEquals("Remaining E-points: 500", Host.text(dialog, "eg_new_pay_egpoint_remainder_tv"));
        // A price of 0.99 is shown as 99 E-points.
        assertEquals("Price: 0.99 (99 E-points)", Host.text(dialog, "eg_new_pay_input_orderid_number_tv"));
        Host.type(dialog, "eg_new_pay_egpoint_input_pwd_et", "secret1");
        Host.click(dialog, "eg_new_pay_input_ensure_buy_btn");
        Host.waitFor("pay result", () -> results.size() == 1);
        assertEquals(0, (int) results.get(0));
        assertTrue(dialog.isFinishing());
        // Crediting 0 points returns the current balance without changing it: 500 - 99 = 401.
        assertTrue(Host.standin("credit?uid=payer01&points=0").contains("\"egPoint\":\"401\""));
    }

    @Test
    public void ePointsWrongPasswordThreeTimesFailsAndShortBalanceOpensRecharge() throws Exception {
        ShellActivity shell = accountLogin("only", "payer02", "secret2");
        Host.standin("credit?uid=payer02&points=100");
        pay(shell, "gem_60", "1");
        NewMainDialogActivity dialog = next(NewMainDialogActivity.class);
        // Each try waits for a toast newer than the count taken before it, so the next password is
        // typed only after the previous answer arrived.
        for (int i = 0; i < 3; i++) {
            final int toasts = ShadowToast.shownToastCount();
            Host.type(dialog, "eg_new_pay_egpoint_input_pwd_et", "wrong" + i);
            Host.click(dialog, "eg_new_pay_input_ensure_buy_btn");
            Host.waitFor("answer " + i, () -> ShadowToast.shownToastCount() > toasts);
        }
        assertEquals(RUtils.getString(dialog, "eg_new_string_password_error"), ShadowToast.getTextOfLatestToast());
        // The three wrong passwords end in a single failure code, not one per try.
        assertEquals("[2]", results.toString());
        // A rejected pay leaves the balance at 100.
        assertTrue(Host.standin("credit?uid=payer02&points=0").contains("\"egPoint\":\"100\""));
        closeFinished();
        pay(shell, "gem_300", "1");   // 499 E-points
        // A balance of 100 is below the 499 needed, so the dialog opens on Recharge instead of the
        // password screen.
        NewMainDialogActivity recharge = next(NewMainDialogActivity.class);
        assertEquals("Recharge", recharge.getIntent().getStringExtra("Action"));
        assertEquals("Remaining E-points: 100", Host.text(recharge, "eg_new_pay_eg_dian_tv"));
        Host.click(recharge, "eg_new_pay_recharge2h5_btn");
        H5PayActivity page = next(H5PayActivity.class);
        String url = shadowOf((WebView) Host.view(page, "eg_new_center_webview")).getLastLoadedUrl();
        // The recharge button opens the web pay screen on the center's recharge page.
        assertTrue(url, url.startsWith("https://center.gamesdk.example/index.php/recharge/index?"));
    }

    @Test
    public void guestBindsAnAccountBeforeEPointsAndContinuesToChoosePayment() throws Exception {
        ShellActivity shell = login("yes");
        // As a guest at level 11 (above rolelevel 10) the pay opens the choice screen.
        pay(shell, "gem_60", "11");
        NewMainDialogActivity dialog = next(NewMainDialogActivity.class);
        // A guest choosing E-points is first sent to the bind screen.
        Host.click(dialog, "eg_new_choose_payment_egpay_btn");
        Host.type(dialog, "eg_new_pay_reg_banding_account_et", "bound01");
        Host.type(dialog, "eg_new_pay_reg_banding_input_pwd_et", "secret3");
        Host.click(dialog, "eg_new_pay_reg_or_banding_btn");
        // Binding finishes asynchronously; the wait ends when the success screen's button exists.
        Host.waitFor("bind success screen", () -> dialog.findViewById(RUtils.getViewId(dialog, "eg_new_pay_banding_success_btn")) != null);
        Host.click(dialog, "eg_new_pay_banding_success_btn");
        // Closing the success screen goes back to the choice of payments.
        assertTrue(Host.view(dialog, "eg_new_choose_payment_google_pay_btn").isShown());
        Host.click(dialog, "eg_new_choose_payment_egpay_btn");   // now an account: no E-points yet
        Host.waitFor("not-enough screen", () -> dialog.findViewById(RUtils.getViewId(dialog, "eg_new_pay_recharge2h5_btn")) != null);
        assertEquals("Remaining E-points: 0", Host.text(dialog, "eg_new_pay_eg_dian_tv"));
    }

    @Test
    public void choosePaymentButtonsRouteAndBackCancels() throws Exception {
        playStore();
        ShellActivity shell = login("yes");
        pay(shell, "gem_60", "11");
        NewMainDialogActivity dialog = next(NewMainDialogActivity.class);
        // The back image cancels the pay with code 1 and closes the dialog.
        Host.click(dialog, "eg_new_pay_choose_back_img");
        assertEquals("[1]", results.toString());
        assertTrue(dialog.isFinishing());
        pay(shell, "gem_60", "11");
        dialog = next(NewMainDialogActivity.class);
        // The Google Pay button closes the dialog and starts the Google Play screen without
        // reporting a code.
        Host.click(dialog, "eg_new_choose_payment_google_pay_btn");
        assertTrue(dialog.isFinishing());
        started(PayGooglePayActivity.class);
        assertEquals("[1]", results.toString());   // its E-points and PayPal buttons: the guest-bind and PayPal tests
    }

    @Test
    public void payPalOpensTheSignedPayPageAndItsSuccessUrlDecides() throws Exception {
        ShellActivity shell = login("yes");
        pay(shell, "gem_680", "11");
        NewMainDialogActivity dialog = next(NewMainDialogActivity.class);
        Host.click(dialog, "eg_new_choose_payment_paypal_btn");
        H5PayActivity page = next(H5PayActivity.class);
        // The order id this pay created is read back so the expected URL can contain it.
        String orderId = EGPayMgr.getInstance().mPayInfo.get("order_id");
        WebView web = Host.view(page, "eg_new_center_webview");
        String url = shadowOf(web).getLastLoadedUrl();
        // For gem_680 the URL carries amount 9.99, its keys in alphabetical order, and a sign of
        // 32 lowercase hex digits.
        assertTrue(url, url.matches("https://platform\\.pay-host\\.example/\\?amount=9\\.99&cpExtra=9\\.99&cpId=1&cpOrderId="
                + orderId + "&currency=USD&sign=[0-9a-f]{32}"));
        // A success page with status 100 reports code 0 and closes the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://platform.paygate.example/success.php?status=100");
        assertEquals("[0]", results.toString());
        assertTrue(page.isFinishing());
        // The first page has finished, so a new one is built from the same intent to test the
        // other status.
        H5PayActivity again = Robolectric.buildActivity(H5PayActivity.class, page.getIntent()).setup().get();
        web = Host.view(again, "eg_new_center_webview");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://platform.paygate.example/success.php?status=101");
        // Status 101 on the same success page reports code 2.
        assertEquals("[0, 2]", results.toString());
    }

    @Test
    public void noConfigLetsPrePayV2Decide() throws Exception {
        playStore();
        ShellActivity shell = login("no");
        // Logged in with thirdpay "no", the choice screen is skipped even at level 99.
        pay(shell, "gem_60", "99");
        started(PayGooglePayActivity.class);   // the server says "no": Google, whatever the level
        // The server's switch changes between two pays and the route follows it, so even level 1
        // now gets the choice.
        Host.standin("config?key=thirdpay&value=yes");
        pay(shell, "gem_60", "1");
        assertEquals("GooglePay", started(NewMainDialogActivity.class).getStringExtra("Action"));
    }

    @Test
    public void withoutGooglePlayTheAppSaysSo() throws Exception {
        ShellActivity shell = login("yes");
        // With no Play Store package installed, the pay only shows a toast and starts nothing.
        pay(shell, "gem_60", "1");
        assertEquals("Please install Google Play.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedActivity());
        installPlayStore();   // installed, but its billing service cannot be bound
        // The package is installed but binding to its billing action fails, so the Google Play
        // screen opens and then shows an alert.
        shadowOf(app).declareActionUnbindable(PlayBillingStandIn.BIND_ACTION);
        pay(shell, "gem_60", "1");
        next(PayGooglePayActivity.class);
        assertEquals("No Google account is available, or Google Play is not available on this device.", Host.alertMessage("alert"));
        // Neither failure reports a code to the wrapped callback.
        assertTrue(results.isEmpty());
    }

    // ------------------------------------------------------------------ host's part and helpers

    /** The Play Store installed with the billing stand-in serving its bind intent, as on a device. */
    private PlayBillingStandIn playStore() {
        installPlayStore();
        PlayBillingStandIn billing = new PlayBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingStandIn.BIND_ACTION).setPackage(PlayBillingStandIn.PACKAGE),
                new ComponentName(PlayBillingStandIn.PACKAGE, "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /**
     * Installs the package only, with no service behind it; used alone to test a billing bind that
     * fails.
     */
    private void installPlayStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = PlayBillingStandIn.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Waits for the purchase screen (the order id its payload) and hands its result back to the activity, as the system would. */
    private void buy(PlayBillingStandIn billing, PayGooglePayActivity gp) throws Exception {
        // The Google Play screen launches the purchase through an IntentSender; the wait ends when
        // that request is recorded.
        Host.waitFor("buy intent", () -> shadowOf(gp).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(gp).getLastIntentSenderRequest();
        Intent screen = shadowOf(app).getNextStartedActivity();   // the Play Store's purchase screen
        String orderId = EGPayMgr.getInstance().mPayInfo.get("order_id");
        // Order ids start with EG and travel to the purchase screen as its developer payload.
        assertTrue(orderId, orderId.startsWith("EG"));
        assertEquals(orderId, screen.getStringExtra("developerPayload"));
        Instrumentation.ActivityResult answer = billing.buyScreenResult();
        shadowOf(gp).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
    }

    /** Guest login with the server's thirdpay switch set; waits until init saved the switches and the Google key. */
    private ShellActivity login(String thirdpay) throws Exception {
        Host.standin("config?key=thirdpay&value=" + thirdpay);
        ShellActivity shell = Host.guestLogin();
        // Pay routing reads rolelevel and the Google key from saved config, so pay must not start
        // before both are saved.
        Host.waitFor("config", () -> EGPreference.getCfgParams(shell, "rolelevel", null) != null
                && EGPreference.getCfgGoogleKey(shell) != null);
        return shell;
    }

    /** Registers an account from the login dialog's register screen and logs in with it. */
    private ShellActivity accountLogin(String thirdpay, String name, String pwd) throws Exception {
        Host.standin("config?key=thirdpay&value=" + thirdpay);
        ShellActivity shell = Host.startShell();
        Host.page(shell, "{\"cmd\":\"login\"}");
        NewMainDialogActivity dialog = Host.started(NewMainDialogActivity.class);
        // Goes from the login entry to the account login, then through the header's right button
        // to the register screen.
        Host.click(dialog, "eg_new_login_entry_eglogin");
        Host.click(dialog, "eg_new_fragment_header_right_btn");
        Host.type(dialog, "eg_reg_et_input_username", name);
        Host.type(dialog, "eg_reg_et_input_pwd", pwd);
        Host.click(dialog, "eg_reg_btn_register");
        // The wait ends when the page has had onLoginSuccess and the config is saved.
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess")
                && EGPreference.getCfgParams(shell, "rolelevel", null) != null);
        return shell;
    }

    /**
     * The level is sent as given, including an empty string; goods_name is always "Gems", which a
     * test may replace.
     */
    private static String payJson(String goods, String level) {
        return "{\"cmd\":\"doPay\",\"goods_id\":\"" + goods + "\",\"goods_name\":\"Gems\",\"role_id\":\"r1\",\"role_level\":\""
                + level + "\",\"server_id\":\"s1\",\"ext\":\"pay-ext\",\"notify_cp_url\":\"https://game-api.example/notify\",\"role_vip\":\"0\"}";
    }

    /** The page's doPay call; the game's pay callback is then also recorded here. */
    private void pay(ShellActivity shell, String goods, String level) throws Exception {
        // Finished screens are destroyed first so the queue and their state do not carry into this
        // pay.
        closeFinished();
        Host.page(shell, payJson(goods, level));
        // The callback is read after the page call, so the wrap forwards to the one in place once
        // doPay was handled; a code reported during the call itself is not recorded.
        final EGSDK.PayCallback game = EGPayMgr.getInstance().mPayCallback;
        EGPayMgr.getInstance().mPayCallback = code -> {
            results.add(code);
            game.onPayResult(code);
        };
    }

    /** Waits until the app started an activity, checks its type and creates it as the system would. */
    private <T extends Activity> T next(Class<T> type) throws Exception {
        // Builds the activity from the intent the app started; setup takes it through create,
        // start and resume, then idle runs posted work.
        ActivityController<T> controller = Robolectric.buildActivity(type, started(type)).setup();
        opened.add(controller);
        Host.idle();
        return controller.get();
    }

    /** Waits until the app started an activity and checks its type; returns the intent. */
    private Intent started(Class<? extends Activity> type) throws Exception {
        // Intents are taken off the queue in order, so each call checks the next activity started,
        // not a later one.
        Host.waitFor(type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // An intent with no component fails the check with the intent's text as the message.
        assertEquals(intent.toString(), type.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Destroys the screens that finished, as the system does. */
    private void closeFinished() {
        // Loops over a copy because finished controllers are removed from the list inside the
        // loop.
        for (ActivityController<?> c : new ArrayList<>(opened)) {
            if (c.get().isFinishing()) {
                // Finished activities are taken through the rest of their lifecycle, as the system
                // would.
                c.pause().stop().destroy();
                opened.remove(c);
            }
        }
        Host.idle();
    }
}
