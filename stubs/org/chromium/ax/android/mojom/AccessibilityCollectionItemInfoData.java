/*
 * Stand-in for the Mojo-generated struct AccessibilityCollectionItemInfoData of Chrome's ax.android.mojom accessibility interface,
 * a node's collection item info. Only the fields that the service reads or writes.
 */
package org.chromium.ax.android.mojom;

public final class AccessibilityCollectionItemInfoData {
    public int rowIndex;
    public int columnIndex;
    public int rowSpan;
    public int columnSpan;
    public boolean isHeading;
    public boolean isSelected;
}
