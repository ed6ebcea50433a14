/*
 * Checks AccessibilityServicesUtil against Robolectric's shadows. Installed services come from the
 * shadow AccessibilityManager's list, and enabled state and the global accessibility flag come
 * from Settings.Secure. The TalkBack version comes from a package installed into the shadow
 * PackageManager. Each test builds its own state through these shadows before calling the util.
 */
package org.chromium.arc.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Installed and enabled checks, enabling and disabling, and the TalkBack version gate. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityServicesUtilTest {
    private static final ComponentName TALK_BACK = AccessibilityServicesUtil.TALK_BACK_SERVICE;
    private static final ComponentName OTHER = new ComponentName("com.example", "com.example.S");

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * Installs a package under TalkBack's package name with only a version name set. Calling it
     * again with the same package name replaces the earlier version, which the version loops below
     * rely on, since the answer changes from one install to the next.
     */
    private void installTalkBackPackage(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = TALK_BACK.getPackageName();
        info.versionName = versionName;
        shadowOf(mContext.getPackageManager()).installPackage(info);
    }

    @Test
    public void isInstalled_matchesPackageAndClassOfTheInstalledServices() {
        // With no services listed, nothing counts as installed.
        assertFalse(AccessibilityServicesUtil.isInstalled(mContext, TALK_BACK));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = TALK_BACK.getPackageName();
        // Same package as TalkBack but another class name, so a package match alone must not be
        // enough.
        resolveInfo.serviceInfo.name = "com.google.android.marvin.talkback.Other";
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(resolveInfo);
        shadowOf(AccessibilityManager.getInstance(mContext))
                .setInstalledAccessibilityServiceList(List.of(info));
        assertFalse(AccessibilityServicesUtil.isInstalled(mContext, TALK_BACK));

        // The installed list already holds this ResolveInfo, so renaming its class makes the
        // listed service match TalkBack's component without setting the list again.
        resolveInfo.serviceInfo.name = TALK_BACK.getClassName();
        assertTrue(AccessibilityServicesUtil.isInstalled(mContext, TALK_BACK));
    }

    @Test
    public void setEnabled_rewritesTheEnabledServicesAndTheAccessibilityFlag() throws Exception {
        // The seeded value holds OTHER plus an entry that is not a flattened component name;
        // reading it must still find OTHER.
        Settings.Secure.putString(mResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                OTHER.flattenToString() + ":not a component");
        assertTrue(AccessibilityServicesUtil.isEnabled(mContext, OTHER));

        // Enabling TalkBack adds it next to OTHER rather than replacing the list, and turns the
        // accessibility flag on.
        AccessibilityServicesUtil.setEnabled(mContext, TALK_BACK, true);
        assertTrue(AccessibilityServicesUtil.isEnabled(mContext, TALK_BACK));
        assertTrue(AccessibilityServicesUtil.isEnabled(mContext, OTHER));
        assertEquals(1, Settings.Secure.getInt(mResolver, Settings.Secure.ACCESSIBILITY_ENABLED));

        AccessibilityServicesUtil.setEnabled(mContext, TALK_BACK, false);
        AccessibilityServicesUtil.setEnabled(mContext, OTHER, false);
        assertFalse(AccessibilityServicesUtil.isEnabled(mContext, TALK_BACK));
        // Once both services are disabled the malformed entry is gone too, leaving an empty
        // string, and the flag drops to 0.
        assertEquals("", Settings.Secure.getString(
                mResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals(0, Settings.Secure.getInt(mResolver, Settings.Secure.ACCESSIBILITY_ENABLED));
    }

    @Test
    public void doesTalkBackSupportArc_acceptsVersionsUpTo13Point0() {
        // With no TalkBack package installed the answer is no.
        assertFalse(AccessibilityServicesUtil.doesTalkBackSupportArc(mContext));
        // Accepted are a 12.x version and a 13.0.x version, the latter even with a leading "v".
        String[] supported = {"12.9.1", "v13.0.2"};
        // Rejected are versions above 13.0, "12.0" even though 12 is below 13, and a major number
        // too large for an int.
        String[] unsupported = {"13.1.0", "14.0.0", "12.0", "99999999999.0.0"};
        for (String version : supported) {
            installTalkBackPackage(version);
            assertTrue(version, AccessibilityServicesUtil.doesTalkBackSupportArc(mContext));
        }
        for (String version : unsupported) {
            installTalkBackPackage(version);
            assertFalse(version, AccessibilityServicesUtil.doesTalkBackSupportArc(mContext));
        }
    }
}
