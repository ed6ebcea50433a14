/*
 * Stand-in for the Mojo-generated interface AccessibilityHelperHost of Chrome's ax.android.mojom
 * accessibility interface: what the service sends to Chrome. Proxy is the host as seen through a
 * Mojo connection, whose handler answers the host's version and takes the handler of connection
 * errors.
 */
package org.chromium.ax.android.mojom;

public interface AccessibilityHelperHost {
    void onAccessibilityEvent(AccessibilityEventData eventData);

    /** state: 0 when the notification surface is created, 1 when it is removed. */
    void onNotificationStateChanged(String notificationKey, int state);

    void onToggleNativeChromeVoxArcSupport(boolean enabled);

    void close();

    interface Proxy extends AccessibilityHelperHost {
        Handler getProxyHandler();

        interface Handler {
            void queryVersion(VersionCallback callback);

            void setErrorHandler(AccessibilityHelperInstance errorHandler);
        }

        interface VersionCallback {
            void call(Integer version);
        }
    }
}
