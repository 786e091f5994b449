package com.powergame.qmx;

import android.webkit.WebView;

import com.dortavio.fzhy.JsToAndroidBridge;
import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): Robolectric creates the Application and ShellActivity as the launcher
 * would, with the stand-in server running; it prints the config request, the URL the WebView loads and
 * what reaches the page when the page asks for a login and the player taps "Guest login".
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Starts from a reset host so the printed output does not depend on earlier tests.
        Host.reset();
        final ShellActivity shell = Host.startShell();
        WebView web = shell.findViewById(R.id.gameView);
        JsToAndroidBridge bridge = (JsToAndroidBridge) shadowOf(web).getJavascriptInterface("JsToAndroidBridge");
        // These lines print what the page sees: the config URL, the config answer and the loaded
        // page.
        System.out.println("config request: GET " + bridge.getMainUrl());
        System.out.println("config data:    " + bridge.getResponse());
        System.out.println("page loaded:    " + shadowOf(web).getLastLoadedUrl());
        System.out.println("page -> native: " + "{\"cmd\":\"login\"}");
        Host.page(shell, "{\"cmd\":\"login\"}");
        NewMainDialogActivity dialog = Host.started(NewMainDialogActivity.class);
        // The entry is clicked by its resource name, as the player taps "Guest login".
        Host.click(dialog, "eg_new_login_entry_firstlogin");
        // The login answer reaches the page asynchronously, so the test waits for onLoginSuccess.
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
        // The last script sent to the page carries the login result.
        System.out.println("native -> page: " + Host.lastJs(shell));
    }
}
