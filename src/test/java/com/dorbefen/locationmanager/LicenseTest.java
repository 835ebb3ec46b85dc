/*
 * Checks that licence validation refuses a manifest whose meta-data holds no valid key. Each
 * refusal is logged at ERROR and shown as a toast, which appears only once the main looper runs.
 * SettingsManager and ApiKeyChecker are both entry points to the same refusal.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.license.ApiKeyChecker;
import com.dorbefen.locationmanager.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The manifest carries no licence key; the hidden meta-data name is "" here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private boolean errorLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void missingKeyIsRefusedAndReported() {
        SettingsManager.initLicense(context);
        assertFalse(SettingsManager.checkLicense(context));
        // The ERROR line includes the application's package name.
        assertTrue(errorLogged(context.getPackageName()));
        // a refused check is not kept: each call checks and reports again
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void wrongKeyIsRefusedAndReportedWithTheKey() {
        // Writes a key into the package's own meta-data through Robolectric's mutable PackageInfo,
        // so the check reads it as if the manifest had declared it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("", "not-a-key");
        assertFalse(ApiKeyChecker.isLocationSupported(context));
        // The refused key is echoed in the log here and in the toast text below.
        assertTrue(errorLogged("not-a-key"));
        // The toast is posted to the main looper; idling it makes the toast visible to
        // ShadowToast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not-a-key"));
    }
}
