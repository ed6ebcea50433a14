/*
 * Stand-in for the Mojo-generated struct AccessibilityActionData of Chrome's ax.android.mojom accessibility interface,
 * an action or extra-data request from Chrome. Only the fields that the service reads or writes.
 */
package org.chromium.ax.android.mojom;

import java.util.Map;

public final class AccessibilityActionData {
    public int windowId;
    public int nodeId;
    public int actionType;
    public int customActionId;
    public int startIndex;
    public int endIndex;
    public Map<Integer, Integer> intParameters;
    public Map<Integer, String> stringParameters;
    public Map<Integer, Float> floatParameters;
}
