/*
 * Stand-in for the Mojo-generated struct AccessibilityCollectionInfoData of Chrome's ax.android.mojom accessibility interface,
 * a node's collection info. Only the fields that the service reads or writes.
 */
package org.chromium.ax.android.mojom;

public final class AccessibilityCollectionInfoData {
    public int rowCount;
    public int columnCount;
    public boolean isHierarchical;
    public int selectionMode;
}
