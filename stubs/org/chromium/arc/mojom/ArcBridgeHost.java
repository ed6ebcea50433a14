/*
 * Stand-in for the Mojo-generated interface ArcBridgeHost of Chrome's arc.mojom: the browser side
 * of the ARC bridge, which takes the service's accessibility helper instance.
 */
package org.chromium.arc.mojom;

import org.chromium.ax.android.mojom.AccessibilityHelperInstance;

public interface ArcBridgeHost {
    void onAccessibilityHelperInstanceReady(AccessibilityHelperInstance instance);
}
