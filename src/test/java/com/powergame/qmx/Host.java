package com.powergame.qmx;

import android.app.Activity;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import com.dortavio.fzhy.JsToAndroidBridge;
import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.utils.RUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the app's singletons start anew in each test (the device would start
 * a new process), the stand-in server is reset, and waits run the main looper while the app's
 * background requests finish.
 */
public final class Host {
    private Host() {
    }

    /**
     * Resets the stand-in server and clears the app's singletons (static fields of their own type). A shell
     * an earlier test started may still have its config request in flight: it lands first, or its answer
     * would initialise the SDK with that old shell.
     */
    public static void reset() throws Exception {
        // OkHttp names a thread after the call it runs, so a thread with this prefix is a request
        // still in flight.
        waitFor("earlier config requests", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("OkHttp https://game-api.example")));
        // a Google call of an earlier test fails late (no Play services): its error dialog lands now and is forgotten
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals("GoogleApiHandler")) {
                // Runs that looper's pending work so its dialog is shown now and then dropped by
                // ShadowDialog.reset below.
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        idle();
        // getLatestDialog then only sees dialogs of this test.
        ShadowDialog.reset();
        // no Play services on this device: the advertising-id service (Facebook's attribution asks it) does not bind
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        standin("reset");
        newProcess();
    }

    /** The app's singletons start anew, as in a new process (static fields of their own type); what it saved stays. */
    public static void newProcess() throws Exception {
        // Relative to the working directory, so the tests must run from the module root holding
        // target/classes.
        Path root = Paths.get("target/classes");
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(p -> p.toString().endsWith(".class")
                    && (p.toString().contains("/com/rensara/") || p.toString().contains("/com/dortavio/")
                    || p.toString().contains("/ren/yale/"))).collect(Collectors.toList());
        }
        for (Path p : files) {
            String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            // false: loading the class runs no static initialiser, so the scan itself changes no
            // state.
            Class<?> c = Class.forName(name, false, Host.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only a non-final static field typed exactly as its own class counts as the
                // singleton; final fields cannot be set, and fields of other types stay.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                    f.setAccessible(true);
                    // Only memory is cleared; saved preferences and files are not touched.
                    f.set(null, null);
                }
            }
        }
    }

    /** A control call on the stand-in server, e.g. "config?key=thirdpay&value=only". */
    public static String standin(String pathAndQuery) throws Exception {
        // An error status makes openStream throw, so a failed control call fails the test.
        try (InputStream in = new URL("https://sdk-api.example/standin/" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** How many requests HOST/PATH has had at the stand-in server since the reset. */
    public static String hits(String hostPath) throws Exception {
        // Takes the digits after "hits", quoted or not: {"hits":"3"} gives 3.
        return standin("hits?path=" + hostPath).replaceAll(".*\"hits\":\"?(\\d+).*", "$1");
    }

    /** Runs the main looper until cond holds, for up to 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // At most about 20000 / 20 = 1000 rounds, fewer as each idle takes time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs what background threads posted before the condition is tested.
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(cond.call())) {
                return;
            }
            // Lets background threads progress between rounds.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the shell as the launcher does and waits until the game page is loaded. */
    public static ShellActivity startShell() throws Exception {
        // setup() runs create, start and resume, as on a launch.
        final ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
        final WebView web = activity.findViewById(R.id.gameView);
        waitFor("the game page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return activity;
    }

    /** The last message the app sent to the page through jsBridge.callJs. */
    public static String lastJs(ShellActivity activity) {
        WebView web = activity.findViewById(R.id.gameView);
        // Null before any message; callers wrap it in String.valueOf.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The page calls the bridge as WebView does, from a thread of its own; returns what the bridge returns. */
    public static String page(ShellActivity shell, String json) throws Exception {
        WebView web = shell.findViewById(R.id.gameView);
        final JsToAndroidBridge bridge = (JsToAndroidBridge) shadowOf(web).getJavascriptInterface("JsToAndroidBridge");
        final String[] ret = new String[1];
        // The bridge runs on its own thread, as WebView calls it off the main thread.
        Thread t = new Thread(() -> ret[0] = bridge.callNative(json));
        t.start();
        t.join();
        // Runs what the call posted to the main looper before returning.
        idle();
        return ret[0];
    }

    /** Creates the activity the app started last, as the system would, and returns it. */
    public static <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // created only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the app's own intent so its extras reach the screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Finds a view of the SDK by its resource name. */
    public static <T extends View> T view(Activity activity, String name) {
        T view = activity.findViewById(RUtils.getViewId(activity, name));
        assertNotNull(name, view);
        return view;
    }

    /** The text a view of the SDK shows. */
    public static String text(Activity activity, String name) {
        return Host.<TextView>view(activity, name).getText().toString();
    }

    /** The player types into a field of the SDK. */
    public static void type(Activity activity, String name, String text) {
        Host.<EditText>view(activity, name).setText(text);
    }

    public static void click(Activity activity, String name) {
        // Unlike BindTest.press, this neither waits for the view nor checks that it is shown.
        view(activity, name).performClick();
        idle();
    }

    /** Logs in as a guest from the page's login call; returns the shell once onLoginSuccess reached the page. */
    public static ShellActivity guestLogin() throws Exception {
        final ShellActivity shell = startShell();
        page(shell, "{\"cmd\":\"login\"}");
        NewMainDialogActivity dialog = started(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_firstlogin");
        // valueOf covers the null before any message reached the page.
        waitFor("onLoginSuccess", () -> String.valueOf(lastJs(shell)).contains("onLoginSuccess"));
        return shell;
    }

    /** Waits for the app's alert dialog and returns its message. */
    public static String alertMessage(String what) throws Exception {
        // Only the support library AlertDialog counts; any other dialog keeps the wait going.
        waitFor(what, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static void idle() {
        // Runs what is queued on the main looper; background threads are not awaited.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
