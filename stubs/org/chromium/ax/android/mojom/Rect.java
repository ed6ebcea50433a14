/*
 * Stand-in for the Mojo-generated struct Rect of Chrome's ax.android.mojom accessibility interface,
 * a rectangle in screen pixels. Only the fields that the service reads or writes.
 */
package org.chromium.ax.android.mojom;

public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
