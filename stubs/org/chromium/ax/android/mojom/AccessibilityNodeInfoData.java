/*
 * Stand-in for the Mojo-generated struct AccessibilityNodeInfoData of Chrome's ax.android.mojom accessibility interface,
 * one node record. Only the fields that the service reads or writes.
 */
package org.chromium.ax.android.mojom;

import java.util.Map;

public final class AccessibilityNodeInfoData {
    public int id;
    public int windowId;
    public Rect boundsInScreen;
    public boolean isVirtualNode;
    public Map<Integer, Boolean> booleanProperties;
    public Map<Integer, String> stringProperties;
    public Map<Integer, Integer> intProperties;
    public Map<Integer, int[]> intListProperties;
    public AccessibilityActionInAndroid[] standardActions;
    public AccessibilityActionInAndroid[] customActions;
    public AccessibilityCollectionInfoData collectionInfo;
    public AccessibilityCollectionItemInfoData collectionItemInfo;
    public AccessibilityRangeInfoData rangeInfo;
}
