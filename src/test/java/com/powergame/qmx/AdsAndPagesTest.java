/*
 * Robolectric tests that open the SDK's ad page, activity page, registration terms page and
 * SSL-error dialog from the shell activity, the way a game would. A test may set server answers
 * with Host.standin before opening a page, and then waits with Host.waitFor for the asynchronous
 * results. Started pages are found through the application's started-activity queue (nextStarted,
 * Host.started) and checked by the URL their WebView loaded last. The results list collects each
 * value the ad callback delivers, so tests check both the order and the count of callbacks.
 */
package com.powergame.qmx;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.activity.AdvertiseActivity;
import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.activity.HrefWebActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.activity.PageActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.mgr.EGCenterPlugin;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.EGPreference;
import com.rensara.utils.RUtils;

import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads (openAdvertise), the activity page (openActivityPage), the disclaimers page and SSL errors on SDK pages. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPagesTest {

    /**
     * Callback values from openAdvertise, in arrival order. Entries from earlier opens stay in the
     * list, so openAds compares against the size it had before the call.
     */
    private final List<Integer> results = new ArrayList<>();

    /**
     * Runs before each test, so no test starts from state an earlier test left behind.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Sets one config switch in the server answers, starts the shell and waits until the SDK has
     * stored that value in its preferences. Without the wait, a page opened at once could still
     * read the old value. Example: ("ad_times", "2") returns once getCfgParams(shell, "ad_times",
     * null) gives "2".
     */
    private ShellActivity startWithConfig(String key, String value) throws Exception {
        Host.standin("config?key=" + key + "&value=" + value);
        ShellActivity shell = Host.startShell();
        Host.waitFor("the switch config", () -> value.equals(EGPreference.getCfgParams(shell, key, null)));
        return shell;
    }

    /**
     * Peek leaves the intent in the queue, so openAds can check it twice in a row and get the same
     * answer.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Opens the ads as the game does and returns the ad page once the ads came back, or null when none opened. */
    private AdvertiseActivity openAds(Activity activity) throws Exception {
        // The callback count before the call, so a new callback can be told apart from old
        // entries.
        int before = results.size();
        EGSDK.getInstance().openAdvertise(activity, results::add);
        // Either outcome ends the wait: an ad page started, or the callback fired without one, as
        // happens in review or when every ad is hidden.
        Host.waitFor("the ad page or the callback", () -> nextStarted() != null || results.size() > before);
        if (nextStarted() == null) {
            return null;
        }
        AdvertiseActivity ads = Host.started(AdvertiseActivity.class);
        WebView web = Host.view(ads, "eg_new_center_webview");
        assertEquals("https://www.gamesdk.example/template/ad_pic.html", shadowOf(web).getLastLoadedUrl());
        // After this call, the last loaded URL is the javascript:AndroidData call that adData
        // reads. The page's data is handed over only after its load finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());   // the page loaded
        return ads;
    }

    /** The ad data the app hands the ad page, as the page's AndroidData gets it. */
    private static String adData(Activity page) throws Exception {
        // Strips the "javascript:AndroidData(" prefix and the closing parenthesis, then parses the
        // rest as one JSON string literal. The result is the unescaped text the page receives. For
        // example, AndroidData("[[..],[]]") gives [[..],[]].
        String url = lastUrl(page);
        assertTrue(url, url.startsWith("javascript:AndroidData(") && url.endsWith(")"));
        return (String) new JSONTokener(url.substring("javascript:AndroidData(".length(), url.length() - 1)).nextValue();
    }

    private static String lastUrl(Activity page) {
        return shadowOf((WebView) Host.view(page, "eg_new_center_webview")).getLastLoadedUrl();
    }

    @Test
    public void noAdsWhileInReview() throws Exception {
        ShellActivity shell = startWithConfig("in_review", "yes");
        // In review no ad page opens, yet the callback still fires once, with 1.
        assertNull(openAds(shell));
        assertEquals(Arrays.asList(1), results);
    }

    @Test
    public void adsShowFromTheNthStartAndHideForTheDay() throws Exception {
        // With ad_times 2, the first start shows no ads. The second start shows them.
        assertNull(openAds(startWithConfig("ad_times", "2")));   // the first start: fewer starts than ad_times
        assertEquals(Arrays.asList(1), results);

        ShellActivity shell = Host.startShell();      // the second start
        AdvertiseActivity ads = openAds(shell);
        // The data is a two-element array: first the ads, then the ids hidden for today. Nothing
        // is hidden yet, so the second array is empty.
        assertTrue(adData(ads), adData(ads).startsWith("[[{"));
        assertTrue(adData(ads), adData(ads).contains("\"id\":\"101\"") && adData(ads).contains("\"id\":\"102\""));
        assertTrue(adData(ads), adData(ads).endsWith("],[]]"));
        CenterTest.onPage(() -> {
            CenterTest.plugin(ads).noMoreShow("101", true);
            CenterTest.plugin(ads).close("adv");
            return null;
        });
        // close("adv") finishes the page and fires the callback with 1, the same value as when no
        // ads open.
        assertTrue(ads.isFinishing());
        assertEquals(Arrays.asList(1, 1), results);

        AdvertiseActivity again = openAds(shell);
        // The id hidden by noMoreShow now comes back in the second array, so the page can leave
        // that ad out.
        assertTrue(adData(again), adData(again).endsWith("],[\"101\"]]"));
        CenterTest.onPage(() -> {
            CenterTest.plugin(again).noMoreShow("102", true);
            return null;
        });
        // The back key closes the page and fires the callback, the same as close("adv").
        again.onBackPressed();
        assertEquals(Arrays.asList(1, 1, 1), results);

        // The callback still fires with 1 when no page opens.
        assertNull(openAds(shell));                    // every ad hidden for today
        assertEquals(Arrays.asList(1, 1, 1, 1), results);
        Host.standin("config?key=ad_ids&value=101,103");   // a new ad: the hidden ones the server no longer sends don't count
        assertTrue(adData(openAds(shell)).contains("\"id\":\"103\""));
    }

    /**
     * The "self" target opens the SDK's own web page and rewrites the query: uid becomes the
     * user's long uid, lang becomes en-US, and any other parameter is dropped. Example:
     * uid=0&lang=0&other=1 becomes uid=<longUid>&lang=en-US.
     */
    @Test
    public void bannerOpensTheSelfPageWithTheUserOrABrowser() throws Exception {
        ShellActivity shell = Host.guestLogin();
        AdvertiseActivity ads = openAds(shell);
        EGCenterPlugin plugin = CenterTest.plugin(ads);
        CenterTest.onPage(() -> {
            plugin.clickBanner("self", "https://www.gamesdk.example/ad/101.html?uid=0&lang=0&other=1");
            return null;
        });
        HrefWebActivity href = Host.started(HrefWebActivity.class);
        Uri url = Uri.parse(lastUrl(href));
        assertEquals("/ad/101.html", url.getPath());
        assertEquals(EGLoginMgr.getInstance().mUserInfo.longUid, url.getQueryParameter("uid"));
        assertEquals("en-US", url.getQueryParameter("lang"));
        assertNull(url.getQueryParameter("other"));

        // Any other target (here "facebook") opens a browser chooser titled with
        // eg_new_choose_browse. The chooser wraps a VIEW intent whose empty lang is filled with
        // en-US.
        CenterTest.onPage(() -> {
            plugin.clickBanner("facebook", "https://www.gamesdk.example/ad/102.html?lang=");
            return null;
        });
        // Unlike nextStarted, this takes the intent off the queue.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(RUtils.getString(ads, "eg_new_choose_browse"), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.gamesdk.example/ad/102.html?lang=en-US", view.getDataString());
    }

    /**
     * The activity page URL carries the caller's act_id together with the logged-in user's uid and
     * token. The page is not opened when the token is refused or no user is logged in.
     */
    @Test
    public void activityPageOpensTheServersUrlForTheUser() throws Exception {
        ShellActivity shell = Host.guestLogin();
        Map<String, Object> params = new HashMap<>();
        params.put("act_id", "7");
        EGSDK.getInstance().openActivityPage(params);
        Host.waitFor("the activity page", () -> nextStarted() != null);
        Uri url = Uri.parse(lastUrl(Host.started(PageActivity.class)));
        assertEquals("/activity/index.html", url.getPath());
        assertEquals("7", url.getQueryParameter("act_id"));
        assertEquals(EGLoginMgr.getInstance().mUserInfo.longUid, url.getQueryParameter("uid"));
        assertEquals(EGLoginMgr.getInstance().mUserInfo.token, url.getQueryParameter("token"));

        Host.standin("reset");                          // the server no longer knows the user's token
        EGSDK.getInstance().openActivityPage(new HashMap<>());
        String expired = RUtils.getString(shell, "eg_new_string_access_token_error");
        // The token error comes back from a server request, so the test waits for the toast.
        Host.waitFor("the error toast", () -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());

        EGSDK.getInstance().egLogout();
        EGSDK.getInstance().openActivityPage(new HashMap<>());
        // Checked with no wait, so the no-login toast must appear within the openActivityPage call
        // itself.
        assertEquals(RUtils.getString(shell, "eg_string_check_no_login"), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void termsButtonOpensTheDisclaimers() throws Exception {
        Host.startShell();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMainDialogActivity.class).putExtra("Action", "Reg");
        // The "Reg" action opens the registration screen, which holds the terms button.
        NewMainDialogActivity reg = Robolectric.buildActivity(NewMainDialogActivity.class, intent).setup().get();
        Host.idle();
        Host.click(reg, "eg_reg_btn_service_text");
        DisclaimersNewActivity terms = Host.started(DisclaimersNewActivity.class);
        // The terms page loads with the en-US language added to its URL.
        assertEquals("https://center.gamesdk.example/index.php/html?lang=en-US", lastUrl(terms));
    }

    @Test
    public void sslErrorOnAnSdkPageAsksToContinueOrCancel() throws Exception {
        Host.startShell();
        Intent intent = new Intent().putExtra("url", "https://www.gamesdk.example/activity/index.html");
        PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        WebView web = Host.view(page, "eg_new_center_webview");
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("www.gamesdk.example", "untrusted", "20200101000000Z", "20300101000000Z"), lastUrl(page));
        // Both buttons are tried on the same page. Each pass raises the SSL error again and needs
        // a new dialog.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int button : buttons) {
            // A new handler each pass, so its proceed and cancel flags show only this button's
            // effect. The constructor is not public, hence the reflection call.
            SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
            Host.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            Host.idle();
            // The positive button only proceeds and the negative button only cancels, never both.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, shadowOf(handler).wasProceedCalled());
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, shadowOf(handler).wasCancelCalled());
        }
    }
}
