/*
 * Stand-in for the Mojo-generated interface AccessibilityHelperInstance of Chrome's
 * ax.android.mojom accessibility interface: the requests Chrome sends to the service, with the
 * callbacks that carry their answers, and the connection's close and error notifications.
 */
package org.chromium.ax.android.mojom;

import org.chromium.mojo.system.MojoException;

public interface AccessibilityHelperInstance {
    interface InitResponse {
        void call();
    }

    interface PerformActionResponse {
        void call(boolean result);
    }

    interface SetNativeChromeVoxArcSupportForFocusedWindowResponse {
        void call(int status);
    }

    interface RefreshWithExtraDataResponse {
        void call(Rect textLocation);
    }

    void init(AccessibilityHelperHost host, InitResponse callback);

    void setFilter(int filter);

    void performAction(AccessibilityActionData data, PerformActionResponse callback);

    void setNativeChromeVoxArcSupportForFocusedWindow(
            boolean enabled, SetNativeChromeVoxArcSupportForFocusedWindowResponse callback);

    void setExploreByTouchEnabled(boolean enabled);

    void refreshWithExtraData(AccessibilityActionData data, RefreshWithExtraDataResponse callback);

    void requestSendAccessibilityTree(AccessibilityWindowKey windowKey);

    void close();

    void onConnectionError(MojoException e);
}
