/*
 * Robolectric tests of the SDK's storage permission prompts, its handling of the system's answer
 * and the resume path after settings. shownDialog() runs posted work, then checks that the newest
 * dialog is a showing AlertDialog with the permission tips text; press() clicks a button and runs
 * what it posted. Grants are made on the shadow application before the answer is given to the SDK,
 * whose callback adds its code to results. A grant that reinitialises the SDK shows as the saved
 * ad count rising by one.
 */
package com.powergame.qmx;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.dortavio.fzhy.ShellActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.utils.EGPreference;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Permission prompts: requestPermission, onRequestPermissionsResult, onPermissionResume, and login of an old game. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    /**
     * Codes given to the callback passed to onRequestPermissionsResult.
     */
    private final List<Integer> results = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // state of a new process (statics of other types than their class, which Host.reset leaves)
        EGSDKMgr.showPerDialog = -1;
        EGSDKMgr.cpResumeDialog = null;
        // ReflectionHelpers sets this static field whatever its access.
        ReflectionHelpers.setStaticField(PermissionUtils.class, "fragShow", true);
    }

    private static AlertDialog shownDialog() {
        Host.idle();
        // The cast fails if the newest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RUtils.getString(dialog.getContext(), "eg_string_user_permission_tips_content"),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idle so the work posted by the click runs before the test checks its effects.
        Host.idle();
    }

    @Test
    public void missingStorageIsAskedAndGrantReinitialisesTheSdk() throws Exception {
        ShellActivity shell = Host.startShell();
        // A new Robolectric app does not hold storage, so the tips dialog appears; its positive
        // button asks the system with request code 200.
        EGSDK.getInstance().requestPermission(shell, STORAGE);
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(shell).getLastRequestedPermission();
        assertEquals(200, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);

        // Ad count before the grant; the SDK's new start raises it by one.
        int starts = EGPreference.getAdCount(shell);
        shadowOf(app).grantPermissions(STORAGE);           // the user allows it in the system's prompt
        // The same request code 200 with a grant reports code 0 to the callback.
        EGSDK.getInstance().onRequestPermissionsResult(shell, 200, STORAGE, GRANTED, results::add);
        assertEquals(Arrays.asList(0), results);
        assertEquals(starts + 1, EGPreference.getAdCount(shell));

        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        EGSDK.getInstance().requestPermission(shell, STORAGE);   // held now: no prompt
        Host.idle();
        // No new dialog was shown, so the newest is still the one from before.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedForGoodShowsTheResumeDialogUntilGrantedInSettings() throws Exception {
        ShellActivity shell = Host.startShell();
        // denied once: asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        EGSDK.getInstance().onRequestPermissionsResult(shell, 200, STORAGE, DENIED, results::add);
        // With the rationale flag set, a denial shows the tips dialog again.
        AlertDialog first = shownDialog();
        // Its positive button carries the prompt text for asking again.
        assertEquals(RUtils.getString(shell, "eg_string_user_permission_dilog_pro"), first.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        first.dismiss();

        // denied with "don't ask again": the resume dialog, whose button leads to the app's settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        EGSDK.getInstance().onRequestPermissionsResult(shell, 200, STORAGE, DENIED, results::add);
        AlertDialog resume = shownDialog();
        // The resume dialog is kept in EGSDKMgr.cpResumeDialog.
        assertSame(EGSDKMgr.cpResumeDialog, resume);
        press(resume, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:" + shell.getPackageName(), settings.getDataString());

        // back from settings still without it: the dialog again
        EGSDK.getInstance().onPermissionResume(STORAGE);
        AlertDialog again = shownDialog();
        // Resuming without the grant shows a new dialog instance, not the old one.
        assertNotSame(resume, again);
        // No code is reported while storage is still denied.
        assertTrue(results.isEmpty());

        // back from settings with it granted
        int starts = EGPreference.getAdCount(shell);
        shadowOf(app).grantPermissions(STORAGE);
        EGSDK.getInstance().onPermissionResume(STORAGE);
        Host.idle();
        // Resuming with the grant dismisses the dialog, reports code 0 and starts the SDK once
        // more.
        assertFalse(again.isShowing());
        assertEquals(Arrays.asList(0), results);
        assertEquals(starts + 1, EGPreference.getAdCount(shell));
    }

    @Test
    public void oldGameAsksForStorageBeforeLogin() throws Exception {
        // the game declares isOldGame in its manifest meta-data (the host's part)
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The package's metaData may be null, so a Bundle is made before the flag is set.
        info.metaData = info.metaData == null ? new Bundle() : info.metaData;
        info.metaData.putBoolean("isOldGame", true);
        ShellActivity shell = Host.startShell();
        Host.page(shell, "{\"cmd\":\"login\"}");
        NewMainDialogActivity dialog = Host.started(NewMainDialogActivity.class);
        // With isOldGame set, the first-login button asks for storage before any login request.
        Host.click(dialog, "eg_new_login_entry_firstlogin");
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        // The page has had no JavaScript call yet: login waits for the permission.
        assertNull(Host.lastJs(shell));

        shadowOf(app).grantPermissions(STORAGE);           // the system hands the grant back to the screen
        // The grant goes to the dialog activity, which made the request, rather than through
        // EGSDK.
        dialog.onRequestPermissionsResult(asked.requestCode, STORAGE, GRANTED);
        // The grant lets the held login go on to onLoginSuccess.
        Host.waitFor("onLoginSuccess", () -> String.valueOf(Host.lastJs(shell)).contains("onLoginSuccess"));
    }
}
