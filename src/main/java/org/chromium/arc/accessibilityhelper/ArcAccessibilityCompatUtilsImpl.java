/*
 * Implements the version-compat interface for Android R. Where R has the API, a call goes straight
 * to it. Features it lacks get fixed answers or do nothing. One stateless instance is shared
 * through getInstance. getWindows merges the platform's per-display window lists into one list.
 */
package org.chromium.arc.accessibilityhelper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Compat utils implementation for Android R.
 */
@TargetApi(Build.VERSION_CODES.R)
public final class ArcAccessibilityCompatUtilsImpl implements ArcAccessibilityCompatUtils {
    /**
     * Eagerly created at class load; since the class holds no fields, sharing one instance across
     * callers is harmless.
     */
    private static final ArcAccessibilityCompatUtilsImpl sInstance =
            new ArcAccessibilityCompatUtilsImpl();

    private ArcAccessibilityCompatUtilsImpl() {}

    public static ArcAccessibilityCompatUtils getInstance() {
        return sInstance;
    }

    @Override
    public CharSequence getStateDescription(AccessibilityNodeInfo node) {
        return node.getStateDescription();
    }

    @Override
    public void addContentChangeTypes(
            int contentChangeType, ArrayList<Integer> contentChangeTypes) {
        // Only the state-description bit of contentChangeType is examined; other bits add nothing.
        // When it is set, the value 1 is appended to the caller's list, which is never cleared
        // here.
        if ((contentChangeType & AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION) != 0) {
            // Content change type: CONTENT_CHANGE_TYPE_STATE_DESCRIPTION available from Android R.
            contentChangeTypes.add(1);
        }
    }

    @Override
    public int getDisplayId(AccessibilityWindowInfo window) {
        // Display ids are available from Android R.
        return window.getDisplayId();
    }

    @Override
    public GestureDescription.Builder setDisplayId(
            GestureDescription.Builder builder, int displayId) {
        // Display ids are available from Android R.
        return builder.setDisplayId(displayId);
    }

    /**
     * Always -1 for every window, so callers cannot tell windows apart by task id on this
     * platform.
     */
    @Override
    public int getTaskId(AccessibilityWindowInfo window) {
        // Task ids are not available here.
        return -1;
    }

    @Override
    @SuppressWarnings("deprecation")
    public List<AccessibilityWindowInfo> getWindows(AccessibilityService accessibilityService) {
        SparseArray<List<AccessibilityWindowInfo>> windowsOfAllDisplays =
                accessibilityService.getWindowsOnAllDisplays();

        // No displays yields an immutable empty list, so callers must not add to the result.
        if (windowsOfAllDisplays.size() == 0) {
            return List.of();
        }

        if (windowsOfAllDisplays.size() == 1) {
            // With one display, the platform's own list for it is returned directly rather than
            // copied.
            return windowsOfAllDisplays.valueAt(0);
        }

        // With several displays, a new list is built in SparseArray index order, that is ascending
        // display id. For example, display 0 with two windows and display 1 with one gives three
        // windows, display 0's first.
        List<AccessibilityWindowInfo> windows =
                new ArrayList<>(windowsOfAllDisplays.valueAt(0));
        for (int i = 1, size = windowsOfAllDisplays.size(); i < size; ++i) {
            windows.addAll(windowsOfAllDisplays.valueAt(i));
        }
        return windows;
    }

    @Override
    public void addActionIdMap(SparseArray<AccessibilityNodeInfo.AccessibilityAction> map) {
        // No additional actions are required from R to be added.
    }

    @Override
    public String getActionArgumentPressAndHoldDurationMillisIntKey() {
        return AccessibilityNodeInfo.ACTION_ARGUMENT_PRESS_AND_HOLD_DURATION_MILLIS_INT;
    }

    @Override
    public void resetAccessibilityFocusAppearance(AccessibilityService accessibilityService) {
        // Do nothing.
    }

    @Override
    public void setAccessibilityFocusAppearance(
            AccessibilityService accessibilityService, int strokeWidth, int color) {
        // Do nothing.
    }
}
