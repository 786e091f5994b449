/*
 * Checks the shell's start against the local test server: the config request, SDK initialisation
 * with the shell as context, the config values saved, and the game page URL with its version
 * query. It also checks that a config request dropped once is made again until the page loads.
 */
package com.powergame.qmx;

import android.webkit.WebView;

import com.dortavio.fzhy.JsToAndroidBridge;
import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.utils.EGPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell asks the config URL, initialises the SDK and loads the game page. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void startInitialisesTheSdkAndLoadsTheGamePage() throws Exception {
        ShellActivity shell = Host.startShell();
        WebView web = shell.findViewById(R.id.gameView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches("https://game-api\\.example/game/1/index\\.html\\?v=\\d+"));
        assertEquals(shell, EGSDKImpl.getInstance().getContext());
        // The config is saved asynchronously, so the test polls until both the Google key and
        // bind_times "3" are stored.
        Host.waitFor("google key and switch config saved", () -> EGPreference.getCfgGoogleKey(shell) != null
                && "3".equals(EGPreference.getCfgParams(shell, "bind_times", null)));
        assertEquals(1, EGPreference.getAdCount(shell));
        // the config's chargeex is the channel the SDK starts with and sends on login
        assertEquals("205", EGSDKImpl.getInstance().CHANNEL_ID);

        // the page stores the test switch; on the next start the test resources ("/0/") load
        JsToAndroidBridge bridge = (JsToAndroidBridge) shadowOf(web).getJavascriptInterface("JsToAndroidBridge");
        assertEquals("1", bridge.getTestIdx("1"));
        // The stored test switch survives this reset, since the second shell loads the /0/
        // resources.
        Host.reset();
        WebView next = Host.startShell().findViewById(R.id.gameView);
        assertTrue(shadowOf(next).getLastLoadedUrl().startsWith("https://game-api.example/game/0/index.html?v="));
    }

    @Test
    public void aConfigRequestThatGotNoAnswerIsMadeAgain() throws Exception {
        // The first config request is dropped (times=1), so the page can load only after the shell
        // asks again, which makes the server count two hits.
        Host.standin("drop?path=game-api.example/server/config&times=1");
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        WebView web = shell.findViewById(R.id.gameView);
        Host.waitFor("the game page", () -> {
            // Each poll advances the main looper by one second, so tasks delayed on it can run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return shadowOf(web).getLastLoadedUrl() != null;
        });
        assertEquals("2", Host.hits("game-api.example/server/config"));
    }
}
