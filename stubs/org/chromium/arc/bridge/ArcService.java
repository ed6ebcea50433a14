/*
 * Stand-in for the ARC bridge library's ArcService: what a service that asks the bridge for the
 * browser's ArcBridgeHost is told once the bridge has connected.
 */
package org.chromium.arc.bridge;

import org.chromium.arc.mojom.ArcBridgeHost;

public interface ArcService {
    /** Called on the bridge thread with the connected host. */
    void onBridgeReady(ArcBridgeHost host);

    /** Called on the bridge thread when the host's version is below the one asked for. */
    void onBridgeVersionMismatch(int versionOnHost);
}
