/*
 * Drives the app's launcher activity under Robolectric, setting ShadowVpnService's prepare result
 * in each test. A null result means consent is already held; an Intent means the system dialog
 * must be shown. launch resolves the launcher intent to its class, so the tests follow the
 * manifest. Each test checks the stored consent state and hint, whether JctAdVpnService was
 * started, and that the activity finishes.
 */
package com.quanoto.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The launcher asks for VPN consent and starts the engine. */
@RunWith(RobolectricTestRunner.class)
public class JctVpnConsentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the launcher intent names, as the home screen would. */
    private Activity launch() throws Exception {
        // The launcher intent's component names the class, and setup runs create, start and
        // resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    private void assertServiceStarted(Activity a) {
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(JctAdVpnService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void consentAlreadyGivenStartsTheServiceAndFinishes() throws Exception {
        // A null prepare result means no dialog is needed.
        ShadowVpnService.setPrepareResult(null);
        // A stale hint is stored first, to show that a granted start clears it.
        JctPrefs.setConsentHint(app, "old hint");
        Activity a = launch();
        // The launcher entry must resolve to JctVpnConsentActivity itself.
        assertEquals(JctVpnConsentActivity.class, a.getClass());
        assertEquals("granted", JctPrefs.consentState(app));
        assertEquals("", JctPrefs.consentHint(app));
        assertServiceStarted(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void systemDialogOkOrCancel() throws Exception {
        // prepare returns this intent, so the activity is expected to start it for a result.
        Intent dialog = new Intent("com.android.vpndialogs.ConfirmDialog");
        ShadowVpnService.setPrepareResult(dialog);

        Activity ok = launch();
        ShadowActivity.IntentForResult asked = shadowOf(ok).getNextStartedActivityForResult();
        assertEquals(dialog, asked.intent);
        // Feeding RESULT_OK back as the dialog's result records consent, clears the hint and
        // starts the service.
        shadowOf(ok).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("granted", JctPrefs.consentState(app));
        assertEquals("", JctPrefs.consentHint(app));
        assertServiceStarted(ok);
        assertTrue(ok.isFinishing());

        // The second launch still gets the dialog, because prepare still returns it. A cancel then
        // turns the state to denied and stores a hint about the cancelled dialog.
        Activity cancel = launch();
        asked = shadowOf(cancel).getNextStartedActivityForResult();
        shadowOf(cancel).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("denied", JctPrefs.consentState(app));
        assertTrue(JctPrefs.consentHint(app).contains("系统弹窗被取消了"));
        // No service is started after a cancel.
        assertNull(shadowOf(cancel).getNextStartedService());
        assertTrue(cancel.isFinishing());
    }

    @Test
    public void dialogThatCannotOpenLeavesTheSettingsHint() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        // checkActivities(true) makes starting an intent that no activity handles throw, as when
        // the dialog cannot open. The state then stays empty and the hint points to the system VPN
        // settings.
        shadowOf(app).checkActivities(true);
        Activity a = launch();
        assertTrue(JctPrefs.consentHint(app).contains("系统设置 → VPN"));
        assertEquals("", JctPrefs.consentState(app));
        assertNull(shadowOf(a).getNextStartedService());
        assertTrue(a.isFinishing());
    }
}
