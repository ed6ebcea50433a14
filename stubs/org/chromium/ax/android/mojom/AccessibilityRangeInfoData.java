/*
 * Stand-in for the Mojo-generated struct AccessibilityRangeInfoData of Chrome's ax.android.mojom accessibility interface,
 * a node's range info. Only the fields that the service reads or writes.
 */
package org.chromium.ax.android.mojom;

public final class AccessibilityRangeInfoData {
    public int rangeType;
    public float min;
    public float max;
    public float current;
}
