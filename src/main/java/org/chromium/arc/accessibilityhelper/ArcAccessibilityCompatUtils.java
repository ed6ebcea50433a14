package org.chromium.arc.accessibilityhelper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An interface to handle incompatibility between platform versions.
 */
public interface ArcAccessibilityCompatUtils {
    /**
     * Obtains state description of an AccessibilityNodeInfo.
     *
     * @param node The source AccessibilityNodeInfo.
     */
    CharSequence getStateDescription(AccessibilityNodeInfo node);

    /**
     * Adds content change types specific to the input content change type.
     *
     * @param contentChangeType The specific content change type.
     * @param contentChangeTypes The aggregated content change types.
     */
    void addContentChangeTypes(int contentChangeType, ArrayList<Integer> contentChangeTypes);

    /**
     * Gets the display ID of specified window.
     *
     * @param window The specified window.
     * @return The display id.
     */
    int getDisplayId(AccessibilityWindowInfo window);

    /**
     * Sets display id to a GestureDescription.
     *
     * @param builder The builder of GestureDescription.
     * @param displayId The display id.
     * @return The builder instance.
     */
    GestureDescription.Builder setDisplayId(GestureDescription.Builder builder, int displayId);

    /**
     * Gets task ID of specified window.
     *
     * @param window The specified window.
     * @return The taskID.
     */
    int getTaskId(AccessibilityWindowInfo window);

    /**
     * Gets current windows through accessibility service.
     *
     * @param accessibilityService The accessibility service instance.
     * @return The current windows.
     */
    List<AccessibilityWindowInfo> getWindows(AccessibilityService accessibilityService);

    /**
     * Adds all the actions from new platform that are missing in AccessibilityNodeInfoCompat's
     * ACTION_JETPACK_SUPPORTED_ACTION_IDS_MAP.
     *
     * @param map SparseArray to be appended with mapping between the platform action id and
     *     compatibility action id.
     */
    void addActionIdMap(SparseArray<AccessibilityNodeInfo.AccessibilityAction> map);

    /**
     * Resets look and feel of accessibility focus to the platform default.
     *
     * @param accessibilityService The accessibility service instance.
     */
    void resetAccessibilityFocusAppearance(AccessibilityService accessibilityService);

    /**
     * Changes look and feel of accessibility focus.
     *
     * @param accessibilityService The accessibility service instance.
     */
    void setAccessibilityFocusAppearance(
            AccessibilityService accessibilityService, int strokeWidth, int color);

    /**
     * Returns action argument key name of ACTION_ARGUMENT_PRESS_AND_HOLD_DURATION_MILLIS_INT.
     */
    String getActionArgumentPressAndHoldDurationMillisIntKey();
}
