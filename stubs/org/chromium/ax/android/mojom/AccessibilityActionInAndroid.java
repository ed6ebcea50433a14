/*
 * Stand-in for the Mojo-generated struct AccessibilityActionInAndroid of Chrome's ax.android.mojom accessibility interface,
 * one action that a node offers. Only the fields that the service reads or writes.
 */
package org.chromium.ax.android.mojom;

public final class AccessibilityActionInAndroid {
    public int id;
    public String label;
}
