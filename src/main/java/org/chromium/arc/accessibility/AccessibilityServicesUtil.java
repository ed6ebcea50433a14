/*
 * Checks whether particular accessibility services are installed or enabled, and turns them on or
 * off by rewriting the secure settings Android keeps for accessibility. Installation is read from
 * AccessibilityManager's list of installed services. The enabled state lives in a single
 * colon-separated settings string, which is parsed into a set of ComponentNames. setEnabled reads
 * that set, changes it and writes it back. Each write also updates the global accessibility flag
 * to match. doesTalkBackSupportArc works on its own: it gates on the installed TalkBack package's
 * version name.
 */
package org.chromium.arc.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class for managing accessibility services. It supports namely:
 * - Checking if a target service is installed.
 * - Enabling/disabling a target service.
 */
public class AccessibilityServicesUtil {
    /** A constant for component name of TalkBack. */
    public static final ComponentName TALK_BACK_SERVICE =
            new ComponentName("com.google.android.marvin.talkback",
                    "com.google.android.marvin.talkback.TalkBackService");

    /**
     * Matches the first "major.minor." run in a version name, capturing both numbers; the trailing
     * dot is required, so a bare "13.0" does not match.
     */
    private static final Pattern TALK_BACK_VERSION_NAME_PATTERN =
            Pattern.compile("(\\d+)\\.(\\d+)\\.");

    /**
     * Determines whether the installed TalkBack supports ARC.
     * @param context The context from which to retrieve PackageManager.
     * @return True if supporting ARC, otherwise false.
     */
    public static boolean doesTalkBackSupportArc(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // A missing TalkBack package throws NameNotFoundException, which the catch below turns
            // into false.
            PackageInfo info = pm.getPackageInfo(TALK_BACK_SERVICE.getPackageName(),
                    /* flags= */ 0);
            // find() searches anywhere in the name, so "12.1.0" and a prefixed "v12.1.0" both
            // yield major 12, minor 1.
            Matcher m = TALK_BACK_VERSION_NAME_PATTERN.matcher(info.versionName);
            if (!m.find()) {
                return false;
            }
            if (m.groupCount() != 2) {
                return false;
            }

            // A digit run too long for int makes parseInt throw NumberFormatException, which is
            // caught and yields false.
            int major = Integer.parseInt(m.group(1));
            int minor = Integer.parseInt(m.group(2));

            // Versions up to 12 support ARC.
            if (major <= 12) {
                return true;
            }
            // Version 13.0 supports ARC as well.
            if (major == 13 && minor == 0) {
                return true;
            }

        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return false;
        }
        // Reached for major 14 and above, or 13.x with x other than 0; for example "13.1.0" gives
        // false while "13.0.2" gives true.
        return false;
    }

    /**
     * Determines whether a target service is installed.
     *
     * @param context The context from which to retrieve AccessibilityManager.
     * @param target The component name of the target service.
     */
    public static boolean isInstalled(Context context, ComponentName target) {
        AccessibilityManager manager = AccessibilityManager.getInstance(context);
        List<AccessibilityServiceInfo> installedServices =
                manager.getInstalledAccessibilityServiceList();

        for (AccessibilityServiceInfo info : installedServices) {
            // A match needs both the package and the class name taken from the service's resolve
            // info to equal target's.
            ServiceInfo serviceInfo = info.getResolveInfo().serviceInfo;
            ComponentName componentName =
                    new ComponentName(serviceInfo.packageName, serviceInfo.name);
            if (componentName.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether a target service is enabled in the Android settings.
     *
     * @param target The component name of the target service.
     */
    public static boolean isEnabled(Context context, ComponentName target) {
        // Settings are re-read on every call, so the answer reflects writes made by other code
        // since the last call.
        Set<ComponentName> enabledServices = getEnabledAccessibilityServices(context);
        return enabledServices.contains(target);
    }

    /** Enables or disables a target service in the Android settings. */
    public static void setEnabled(Context context, ComponentName target, boolean enabled) {
        // Read-modify-write over a set: enabling an already enabled service or disabling one that
        // is absent still rewrites the setting with the same contents.
        Set<ComponentName> enabledServices = getEnabledAccessibilityServices(context);
        if (enabled) {
            enabledServices.add(target);
        } else {
            enabledServices.remove(target);
        }
        setEnabledAccessibilityServices(context, enabledServices);
    }

    // Get the accessibility services enabled in the current Android settings.
    private static Set<ComponentName> getEnabledAccessibilityServices(Context context) {
        Set<ComponentName> enabledServices = new HashSet<ComponentName>();
        String settingValue = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // An unset setting is treated as no enabled services, so callers always get a mutable,
        // non-null set.
        if (settingValue == null) return enabledServices;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(settingValue);
        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            // Entries that cannot be parsed as "package/class" come back null and are dropped, so
            // they vanish from the setting on the next write.
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
            if (enabledService != null) {
                enabledServices.add(enabledService);
            }
        }
        return enabledServices;
    }

    // Commits the specified component names to the current Android settings.
    private static void setEnabledAccessibilityServices(
            Context context, Set<ComponentName> enabledServices) {
        List<String> componentNameStrings = new ArrayList<String>();
        for (ComponentName component : enabledServices) {
            componentNameStrings.add(component.flattenToString());
        }

        // The output order follows HashSet iteration, so the written string may list services in a
        // different order than before. For example, {a/.X, b/.Y} becomes "a/.X:b/.Y" or
        // "b/.Y:a/.X". An empty set writes "".
        String joinedNames = TextUtils.join(":", componentNameStrings);
        // The service list is written before the flag. As a result, clearing the last service
        // stores an empty list and then sets accessibility to 0.
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, joinedNames);

        // Accessibility is enabled whenever any service is enabled.
        Settings.Secure.putInt(context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, !enabledServices.isEmpty() ? 1 : 0);
    }

}
