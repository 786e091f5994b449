/*
 * Logs in from the SDK's entry dialog through Facebook and Google. The page's login command opens
 * NewMainDialogActivity and a button is clicked. The third-party screen's answer is faked, either
 * as the current Facebook AccessToken or as a GoogleSignInAccount handed back as an activity
 * result. Success shows as onLoginSuccess in the page's last script, in the login manager's state
 * and in a welcome toast; a failure shows the Facebook error toast and leaves the user logged out.
 * Host.standin changes server answers to reach the failure paths.
 */
package com.powergame.qmx;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.dortavio.fzhy.ShellActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.RUtils;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook and Google login from the entry screen, through the real SDKs, the app and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Installs the Graph URL handler before any Facebook request a test makes.
        androidGraphConnections();
    }

    /**
     * The host's part: Android's HttpURLConnection is OkHttp's, the JVM's refuses the chunked GET the Facebook SDK
     * makes, so Graph requests go through OkHttp's URLConnection, everything else through the JVM's own handler.
     */
    static void androidGraphConnections() throws Exception {
        // URL.setURLStreamHandlerFactory throws an Error on a second call in the same JVM, and a
        // system property is seen by every Robolectric sandbox's class loader, where a static
        // field would not be.
        if (System.getProperty("qmx.graph.handler") != null) {   // once per JVM, whichever sandbox loaded this class
            return;
        }
        // Built before the factory is set, so this URL keeps the JVM's default https handler; a
        // new URL made with it as context reuses that handler, which keeps non-Graph hosts out of
        // the factory.
        final URL jvm = new URL("https://jvm.handler/");
        final OkUrlFactory ok = new OkUrlFactory(new OkHttpClient());
        // Returning null for protocols other than https leaves them to the JVM's defaults; for
        // https, graph.facebook.com goes to OkHttp and every other host goes through the saved JVM
        // handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return "graph.facebook.com".equals(u.getHost()) ? ok.open(u) : new URL(jvm, u.toString()).openConnection();
            }
        });
        System.setProperty("qmx.graph.handler", "okhttp");
    }

    /** The access token the Facebook app hands back after its login screen. */
    static void facebookToken(String token) {
        // A null token clears the current token, so the Facebook button must open the login
        // screen. A non-null token acts as a finished login, with the user id "u-" plus the token.
        AccessToken.setCurrentAccessToken(token == null ? null : new AccessToken(token, FacebookSdk.getApplicationId(),
                "u-" + token, Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null));
    }

    /** The account picker's answer: the signed-in account, saved and handed back as the sign-in activity does. */
    static void googlePicks(Activity activity, String id, String name) {
        // The sign-in screen must already have been started for result; its intent is popped here
        // so receiveResult can match it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no sign-in screen started", started);
        // The account expires one hour from now, in epoch seconds, and has no scopes.
        GoogleSignInAccount account = GoogleSignInAccount.create(id, null, id + "@gmail.example", name, null, null, null,
                System.currentTimeMillis() / 1000 + 3600, id, new HashSet<Scope>());
        // Saved where the sign-in library keeps it, so the Google test can check that the login
        // removes it.
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        Host.idle();
    }

    static NewMainDialogActivity entry(ShellActivity shell) throws Exception {
        // The page's login command opens the entry dialog, and Host.started returns it once
        // started.
        Host.page(shell, "{\"cmd\":\"login\"}");
        return Host.started(NewMainDialogActivity.class);
    }

    @Test
    public void facebookLoginReachesThePage() throws Exception {
        ShellActivity shell = Host.startShell();
        NewMainDialogActivity dialog = entry(shell);
        // The token is set before the click, so the Facebook button finds a current token and does
        // not start the login screen.
        facebookToken("fb-token-1");
        Host.click(dialog, "eg_new_login_entry_facebook");
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
        // A first Facebook login is expected to report the account as not bound.
        assertTrue(Host.lastJs(shell), Host.lastJs(shell).contains("\"isBindAccount\":\"0\""));
        assertTrue(dialog.isFinishing());
        assertEquals(2, EGLoginMgr.getInstance().getLastLoginType());
        assertTrue(EGLoginMgr.getInstance().getUserInfo().thirdUid.startsWith("tfb_"));
        Host.waitFor("welcome", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("FB User "));
    }

    @Test
    public void facebookFailureShowsItsToastAndDoesNotLogIn() throws Exception {
        ShellActivity shell = Host.startShell();
        NewMainDialogActivity dialog = entry(shell);
        facebookToken(null);
        Host.click(dialog, "eg_new_login_entry_facebook");
        // Without a token the click starts FacebookActivity for result, and its answer is built
        // below.
        ShadowActivity.IntentForResult started = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // Facebook's login screen ends in an error: its result as that screen hands it back
        Parcel p = Parcel.obtain();
        p.writeString("ERROR");
        p.writeParcelable(null, 0);
        p.writeString("Login failed");
        p.writeString(null);
        p.writeParcelable(null, 0);
        p.writeInt(-1);
        p.setDataPosition(0);
        // Result is not public API, so its CREATOR is reached through reflection.
        Field creator = Class.forName("com.facebook.login.LoginClient$Result").getField("CREATOR");
        creator.setAccessible(true);
        Parcelable result = (Parcelable) ((Parcelable.Creator<?>) creator.get(null)).createFromParcel(p);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", result);
        // A cancelled result carrying an error Result must show the Facebook error toast and leave
        // the dialog open for another try.
        shadowOf(dialog).receiveResult(started.intent, Activity.RESULT_CANCELED, data);
        Host.idle();
        assertEquals(RUtils.getString(dialog, "eg_new_error_get_fb_login_tips"), ShadowToast.getTextOfLatestToast());
        assertFalse(EGLoginMgr.getInstance().isLogined());
        assertFalse(String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void facebookLoginWithoutTheBusinessTokenOrTheProfileFails() throws Exception {
        ShellActivity shell = Host.startShell();
        NewMainDialogActivity dialog = entry(shell);
        facebookToken("fb-token-2");
        String failed = RUtils.getString(dialog, "eg_new_error_get_fb_login_tips");
        // The server now answers without token_for_business, so the first click fails. The toast
        // count taken before the click keeps an older toast with the same text from ending the
        // wait.
        Host.standin("config?key=token_for_business&value=none");
        int toasts = ShadowToast.shownToastCount();
        Host.click(dialog, "eg_new_login_entry_facebook");
        Host.waitFor("the failure toast", () -> ShadowToast.shownToastCount() > toasts && failed.equals(ShadowToast.getTextOfLatestToast()));
        Host.standin("config?key=token_for_business");
        // token_for_business is restored, and the Graph /me profile request is dropped nine times,
        // so this second failure comes from the missing profile.
        Host.standin("drop?path=graph.facebook.com/v2.10/me&times=9");   // the profile does not come, however often asked
        int before = ShadowToast.shownToastCount();
        facebookToken("fb-token-2");   // the failed login logged out of Facebook
        Host.click(dialog, "eg_new_login_entry_facebook");
        Host.waitFor("the failure toast again", () -> ShadowToast.shownToastCount() > before && failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(EGLoginMgr.getInstance().isLogined());
        assertFalse(String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
    }

    @Test
    public void googleLoginReachesThePageAndRevokesTheSignIn() throws Exception {
        ShellActivity shell = Host.startShell();
        NewMainDialogActivity dialog = entry(shell);
        Host.click(dialog, "eg_new_login_entry_google");
        // The Google button started the sign-in screen for result; googlePicks answers it with
        // this account.
        googlePicks(dialog, "g-1001", "Gina Google");
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
        assertEquals(4, EGLoginMgr.getInstance().getLastLoginType());
        assertEquals("g-1001", EGLoginMgr.getInstance().getUserInfo().thirdUid);
        // After login the saved Google account is gone, so the sign-in was revoked.
        assertNull(Storage.getInstance(dialog).getSavedDefaultGoogleSignInAccount());
        // The welcome toast is built from the account's display name.
        Host.waitFor("welcome", () -> "Gina Google,welcome back!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
