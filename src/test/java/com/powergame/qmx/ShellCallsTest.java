/*
 * Drives a started ShellActivity the way its page and its user would: calls on the
 * JsToAndroidBridge object registered on the game WebView are made from a separate thread, as
 * WebView makes them, while key presses, WebView client callbacks and Facebook share requests go
 * in through Robolectric shadows. Each test starts from Host.reset() and a fresh shell. It then
 * checks the JavaScript the shell last evaluated (Host.lastJs), the activities started, the views
 * changed and the files written. The helpers at the end give the page's side: bridge calls,
 * resource fetches and WebView requests.
 */
package com.powergame.qmx;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dortavio.fzhy.JsToAndroidBridge;
import com.dortavio.fzhy.ShellActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's calls on JsToAndroidBridge, the back key and the Facebook share, as the page and the user make them. */
@RunWith(RobolectricTestRunner.class)
public class ShellCallsTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() {
        // doFeedSharesTheLinkWithATokenAndLogsInFirstWithout sets a current AccessToken; clearing
        // it here keeps the next test from starting already logged in to Facebook, which would
        // change the path doFeed takes.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void cmdReachesSdkPlatformAndItsAnswerComesBack() throws Exception {
        ShellActivity shell = Host.startShell();
        // The config data the shell fetched at start comes back through the bridge as JSON; before
        // any test switch its res_url points at the /1/ game page.
        assertEquals("https://game-api.example/game/1/index.html", new JSONObject(bridge(shell, JsToAndroidBridge::getResponse)).getString("res_url"));
        // Snapshot of the last evaluated script: the four commands below must leave it unchanged,
        // so none of them may answer the page with JavaScript.
        String before = Host.lastJs(shell);
        for (String cmd : new String[]{"{\"cmd\":\"noSuchCmd\"}", "{\"cmd\":\"onCreateRole\",\"roleId\":\"7\"}",
                "{\"cmd\":\"onEnterGame\",\"roleId\":\"7\",\"roleLvl\":3}", "{\"cmd\":\"exit\"}"}) {
            // Each of the unknown, role and exit commands must give the page call an empty string;
            // the command text is the assertion message, so a failure names the command.
            assertEquals(cmd, "", Host.page(shell, cmd));
        }
        // getNextStartedActivity pops one started intent; null means none of the four commands
        // opened a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(before, Host.lastJs(shell));
        // Only login opens a screen: Host.started is expected to find the SDK's entry dialog among
        // the started activities.
        assertEquals("", Host.page(shell, "{\"cmd\":\"login\"}"));
        Host.started(NewMainDialogActivity.class);
    }

    @Test
    public void storageOutlivesTheActivity() throws Exception {
        ShellActivity shell = Host.startShell();
        // One shell instance stores the value and a second, started after finish(), reads it back,
        // so storage must persist beyond the activity.
        bridge(shell, b -> { b.setStorge("hero", "Ayla"); return null; });
        // getTestIdx with "1" answers "1" and stores the test switch that the check at the end of
        // this test relies on.
        assertEquals("1", bridge(shell, b -> b.getTestIdx("1")));
        shell.finish();
        ShellActivity again = Host.startShell();
        assertEquals("Ayla", bridge(again, b -> b.getStorge("hero", "")));
        // A key never stored yields the default passed as the second argument.
        assertEquals("none", bridge(again, b -> b.getStorge("villain", "none")));
        // the stored test switch picks the test resources
        assertTrue(shadowOf((WebView) again.findViewById(R.id.gameView)).getLastLoadedUrl()
                .startsWith("https://game-api.example/game/0/index.html?v="));
    }

    @Test
    public void splashLineHidesAndReloadsAndRebotRestarts() throws Exception {
        ShellActivity shell = Host.startShell();
        TextView line = shell.findViewById(R.id.textView);
        Spanned text = (Spanned) line.getText();
        // Taking index 0 assumes the splash text carries at least one ClickableSpan; clicking it
        // must reload the game WebView exactly once.
        ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(" click here ", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        span.onClick(line);
        assertEquals(1, shadowOf((WebView) shell.findViewById(R.id.gameView)).getReloadInvocations());
        // The bridge() helper idles the main looper after the call, so any UI work the call queued
        // has run before the visibility check.
        bridge(shell, b -> { b.HideSplash(); return null; });
        assertEquals(View.GONE, line.getVisibility());
        bridge(shell, b -> { b.Rebot(); return null; });
        // Rebot is expected to move the app to the background: the ActivityManager shadow reports
        // this app's own package as the background one.
        assertEquals(shell.getPackageName(), shadowOf(shell.getSystemService(ActivityManager.class)).getBackgroundPackage());
        // Exit (System.exit(0)) ends the process and is called in no test
    }

    @Test
    public void cgVideoIsPreloadedOnceAndPlayedOverTheGame() throws Exception {
        final ShellActivity shell = Host.startShell();
        // an error page is no video: it is not kept, and the page hears of no preload
        bridge(shell, b -> { b.downloadVedio("https://game-api.example/missing/opening.mp4"); return null; });
        // The download runs asynchronously, so the test polls the cocos2d-x log tag for a
        // "download failed" line before it checks that the page heard nothing.
        Host.waitFor("the failed download", () -> ShadowLog.getLogsForTag("cocos2d-x").stream().anyMatch(l -> l.msg.startsWith("download failed")));
        assertFalse(String.valueOf(Host.lastJs(shell)).contains("preloadCGOver"));
        final String url = "https://game-api.example/cg/opening.mp4";
        bridge(shell, b -> { b.downloadVedio(url); return null; });
        Host.waitFor("preloadCGOver", () -> String.valueOf(Host.lastJs(shell)).contains("preloadCGOver"));
        // The preloaded file takes the URL's last path segment as its name, under external
        // storage.
        File file = new File(Environment.getExternalStorageDirectory(), "opening.mp4");
        assertEquals(16384, file.length());
        // a second preload of the same file answers at once and does not download again
        Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // Setting the last script to a marker lets the next wait see only the answer to the second
        // preload.
        web(shell).evaluateJavascript("marker", null);
        bridge(shell, b -> { b.downloadVedio(url); return null; });
        Host.waitFor("preloadCGOver again", () -> String.valueOf(Host.lastJs(shell)).contains("preloadCGOver"));
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        bridge(shell, b -> { b.PlayVideo(file.getPath()); return null; });
        FrameLayout layer = shell.findViewById(R.id.fLayout);
        // PlayVideo puts its VideoView as the top child of fLayout, over the game; the completion
        // below must remove it and tell the page videoOver.
        VideoView video = (VideoView) layer.getChildAt(layer.getChildCount() - 1);
        assertEquals(file.getPath(), shadowOf(video).getVideoURIString());
        // Robolectric plays nothing, so completion is triggered by calling the registered listener
        // directly.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(-1, layer.indexOfChild(video));
        assertTrue(Host.lastJs(shell).contains("videoOver"));
    }

    @Test
    public void onlyAFailedPageIsLoadedAgainNotAFailedResourceOfIt() throws Exception {
        ShellActivity shell = Host.startShell();
        WebView web = web(shell);
        WebResourceResponse notFound = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
        // A 404 for a resource (isForMainFrame false) must not reload the page. The same error for
        // the page URL itself (main frame) must reload it exactly once.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request("https://game-api.example/game/1/no.png", false), notFound);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(shadowOf(web).getLastLoadedUrl(), true), notFound);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backKeyGoesToThePageOtherKeysToTheSystem() throws Exception {
        ShellActivity shell = Host.startShell();
        // Back is consumed on key down. The matching key-up follows as on a device, and idling
        // lets any queued work run before the check that the page got onKeyDownBack and the
        // activity stays open.
        assertTrue(shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
        assertTrue(Host.lastJs(shell).contains("onKeyDownBack"));
        assertFalse(shell.isFinishing());
        // The marker replaces the last script, so the next check proves volume-up sent nothing to
        // the page; onKeyDown returning false leaves that key to the system.
        web(shell).evaluateJavascript("marker", null);
        assertFalse(shell.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("marker", Host.lastJs(shell));
    }

    @Test
    public void pageResourcesComeFromTheCacheUntilCleanCache() throws Exception {
        ShellActivity shell = Host.startShell();
        String url = "https://game-api.example/game/1/main.js";
        String first = fetch(shell, url);
        assertTrue(first, first.startsWith("window.standin"));
        assertEquals(first, fetch(shell, url));
        // The first fetch reaches the server and the second is answered from the cache, so the
        // server counts one hit; after cleanCache the next fetch reaches it again, making two.
        assertEquals("1", Host.hits("game-api.example/game/1/main.js"));
        bridge(shell, b -> { b.cleanCache(); return null; });
        assertEquals(first, fetch(shell, url));
        assertEquals("2", Host.hits("game-api.example/game/1/main.js"));
    }

    @Test
    public void doFeedSharesTheLinkWithATokenAndLogsInFirstWithout() throws Exception {
        ShellActivity shell = Host.startShell();
        // Graph requests need the JVM-wide URL handler that ThirdLoginTest installs; the call
        // returns at once if it is already set.
        ThirdLoginTest.androidGraphConnections();
        // INTERNET is granted at install on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Host.page(shell, "{\"cmd\":\"doFeed\",\"url\":\"https://game.example/share/1\"}");
        // With no current AccessToken, doFeed first opens Facebook's login screen: a
        // FacebookActivity carrying a LoginFragment request bundle.
        Intent login = waitStarted();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        assertNotNull(login.getBundleExtra("com.facebook.LoginFragment:Request"));

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", shell.getString(R.string.facebook_app_id), "100001",
                Arrays.asList("public_profile", "email"), null, null, null, null));
        // With a token for this app id, the same command opens the feed dialog instead, and the
        // shared link travels in its params bundle.
        Host.page(shell, "{\"cmd\":\"doFeed\",\"url\":\"https://game.example/share/1\"}");
        Intent share = waitStarted();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("feed", share.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
        assertEquals("https://game.example/share/1",
                share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
    }

    // ---------------------------------------------------------------- the page's side

    /** The page calls the bridge from a thread of its own, as WebView does. */
    private static <T> T bridge(ShellActivity shell, Function<JsToAndroidBridge, T> call) throws Exception {
        // The object the shell registered on the game WebView under the name JsToAndroidBridge.
        final JsToAndroidBridge bridge = (JsToAndroidBridge) shadowOf(web(shell)).getJavascriptInterface("JsToAndroidBridge");
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final locals.
        final Object[] ret = new Object[1];
        // If call throws, only this thread ends: ret[0] stays null and the helper returns null.
        Thread t = new Thread(() -> ret[0] = call.apply(bridge));
        t.start();
        t.join();
        // Idling after join lets work the call queued on the main looper run before the caller
        // asserts.
        Host.idle();
        @SuppressWarnings("unchecked") T r = (T) ret[0];
        return r;
    }

    private static WebView web(ShellActivity shell) {
        return shell.findViewById(R.id.gameView);
    }

    /** The WebView asks its client for a page resource from a thread of its own. */
    private static String fetch(ShellActivity shell, final String url) throws Exception {
        final WebView web = web(shell);
        final WebResourceRequest request = request(url, false);
        final WebResourceResponse[] ret = new WebResourceResponse[1];
        // shouldInterceptRequest is called off the main thread, as WebView calls it; a null
        // response fails the assertNotNull below, with the URL as the message.
        Thread t = new Thread(() -> ret[0] = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request));
        t.start();
        t.join();
        assertNotNull(url, ret[0]);
        // readAllBytes consumes the response stream, so every fetch needs a response of its own.
        return new String(ret[0].getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A request of the WebView: for the page itself (main frame) or for a resource of it. */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        // Only url and mainFrame vary: the request is always a GET with no headers, no redirect
        // and no gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The host's part: Android's HttpURLConnection is OkHttp's; the JVM's refuses the chunked GET the Facebook SDK
     * makes, so Graph requests go through OkHttp's URLConnection, everything else through the JVM's own handler.
     * The factory is JVM-wide and can be set once: another test class may have set the same one.
     */
    private static Intent waitStarted() throws Exception {
        final Intent[] started = new Intent[1];
        // Each poll pops the next started intent into started[0], so the first non-null intent is
        // returned and is no longer in the queue.
        Host.waitFor("an activity started", () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
