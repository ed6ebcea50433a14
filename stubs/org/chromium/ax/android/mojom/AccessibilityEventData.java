/*
 * Stand-in for the Mojo-generated struct AccessibilityEventData of Chrome's ax.android.mojom accessibility interface,
 * one event with the window and node records that it carries. Only the fields that the service reads or writes.
 */
package org.chromium.ax.android.mojom;

import java.util.Map;

public final class AccessibilityEventData {
    public int eventType;
    public String[] eventText;
    public int sourceId;
    public int windowId;
    public int taskId;
    public boolean isInputMethodWindow;
    public String notificationKey;
    public AccessibilityNodeInfoData[] nodeData;
    public AccessibilityWindowInfoData[] windowData;
    public Map<Integer, Integer> intProperties;
    public Map<Integer, String> stringProperties;
    public Map<Integer, int[]> intListProperties;
}
