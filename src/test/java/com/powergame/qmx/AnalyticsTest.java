/*
 * Robolectric tests that check what the Facebook SDK and Adjust record at app start and for page
 * commands. Facebook events are read back from the SDK's APP_EVENTS log, which setUp turns on and
 * tearDown turns off. Adjust events are read by reflection from its package handler's queue, after
 * both of its executors have drained. InstalledApp grants INTERNET before the app's onCreate runs.
 */
package com.powergame.qmx;

import android.Manifest;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.scheduler.ThreadExecutor;
import com.dortavio.fzhy.ShellActivity;
import com.dortavio.fzhy.ShellApplication;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App start and page analytics, observed where the real SDKs take them: the events the Facebook SDK creates
 * (its APP_EVENTS log) and the event packages Adjust queues (their uploads fail offline).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsTest.InstalledApp.class)
public class AnalyticsTest {

    /** The device grants INTERNET at install, before the app starts (Adjust checks it); Robolectric grants nothing. */
    public static class InstalledApp extends ShellApplication {
        @Override
        public void onCreate() {
            // Granted before super.onCreate, because startup sets up Adjust, and Adjust checks
            // this permission.
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Debug mode and the APP_EVENTS behavior are both needed for the SDK to log created events
        // to the tag that fb reads.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    @After
    public void tearDown() {
        // FacebookSdk settings are static, so they are undone here to keep this logging out of
        // other tests.
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.setIsDebugEnabled(false);
    }

    @Test
    public void firstStartLogsInstallOnceEveryStartLogsAppOpen() throws Exception {
        // A baseline count, because the queue may already hold packages with this token. The test
        // checks only that the count grows.
        int firstOpens = adjust("trjp2w").size();
        ShellActivity first = Host.startShell();
        assertEquals(1, fb("App Installs").size());
        assertEquals(1, fb("Firstopen").size());
        assertEquals(firstOpens + 1, adjust("trjp2w").size());
        first.finish();
        Host.startShell();
        assertEquals(1, fb("App Installs").size());
        assertEquals(2, fb("Firstopen").size());
        // trjp2w grows only on the first start, like App Installs, while Firstopen is logged on
        // every start.
        assertEquals(firstOpens + 1, adjust("trjp2w").size());
    }

    @Test
    public void pageEventsGoToTheirMarkets() throws Exception {
        ShellActivity shell = Host.startShell();
        Host.page(shell, "{\"cmd\":\"onCustomEvent\",\"market\":\"FB\",\"event\":\"Boss_1\"}");
        Host.page(shell, "{\"cmd\":\"onCustomEvent\",\"market\":\"Adjust\",\"event\":\"boss01\"}");
        Host.page(shell, "{\"cmd\":\"onCustomEvent\",\"market\":\"TD\",\"event\":\"tdev01\"}");
        Host.page(shell, "{\"cmd\":\"onCustomEvent\",\"market\":\"AF\",\"event\":\"afev01\"}");
        Host.page(shell, "{\"cmd\":\"onTutorial\"}");
        Host.page(shell, "{\"cmd\":\"onRoleLvlUp\",\"level\":12}");
        Host.page(shell, "{\"cmd\":\"onRechargeSuccess\",\"cost\":4.99,\"currency\":\"USD\",\"goods_name\":\"300 Gems\"}");

        assertEquals(1, fb("Boss_1").size());
        assertEquals(1, adjust("boss01").size());
        // TD and AF events reach neither of these two SDKs. The sum fails if any one of the four
        // shows up.
        assertEquals(0, fb("tdev01").size() + fb("afev01").size() + adjust("tdev01").size() + adjust("afev01").size());
        assertEquals(1, fb("fb_mobile_tutorial_completion").size());
        // The level goes to Facebook as the string "12".
        assertEquals("12", fb("fb_mobile_level_achieved").get(0).getString("fb_level"));
        JSONObject purchase = fb("fb_mobile_purchase").get(0);
        assertEquals(4.99, purchase.getDouble("_valueToSum"), 0.001);
        assertEquals("USD", purchase.getString("fb_currency"));
        // A recharge produces both a Facebook purchase and an Adjust viyg83 event with the same
        // cost and currency.
        Map<String, String> revenue = adjust("viyg83").get(0);
        assertEquals(4.99, Double.parseDouble(revenue.get("revenue")), 0.001);
        assertEquals("USD", revenue.get("currency"));
    }

    /** The app events the Facebook SDK created with this name. */
    private static List<JSONObject> fb(String name) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            int i = item.msg.indexOf("Created app event '");
            if (i >= 0) {
                // 19 is the length of "Created app event '". The JSON runs from there up to the
                // last quote in the message.
                JSONObject event = new JSONObject(item.msg.substring(i + 19, item.msg.lastIndexOf('\'')));
                if (name.equals(event.getString("_eventName"))) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /** The parameters of the event packages with this token that Adjust queued, once its threads are idle. */
    private static List<Map<String, String>> adjust(String token) throws Exception {
        Object handler = field(Adjust.getDefaultInstance(), "activityHandler");
        assertNotNull("Adjust was not set up", handler);
        // The activity handler's executor is drained first, because its work can add packages, and
        // then the package handler's scheduler.
        drain(field(handler, "executor"));
        Object packages = field(handler, "packageHandler");
        drain(field(packages, "scheduler"));
        List<Map<String, String>> events = new ArrayList<>();
        for (Object p : ((List<?>) field(packages, "packageQueue")).toArray()) {
            ActivityPackage activityPackage = (ActivityPackage) p;
            if (activityPackage.getActivityKind() == ActivityKind.EVENT
                    && token.equals(activityPackage.getParameters().get("event_token"))) {
                events.add(activityPackage.getParameters());
            }
        }
        return events;
    }

    /**
     * Waits up to 20 seconds for a marker task to run on the executor, and fails the test if it
     * doesn't.
     */
    private static void drain(Object executor) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ((ThreadExecutor) executor).submit(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so each
        // field must be declared on the runtime class itself.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
