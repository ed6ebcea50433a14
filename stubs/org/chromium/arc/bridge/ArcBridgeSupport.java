/*
 * Stand-in for the ARC bridge library's ArcBridgeSupport, which connects Android services to the
 * browser's ArcBridgeHost. One shared instance, with one bridge thread (the Mojo thread) of its
 * own: requestArcBridgeProxyAsync reaches the host connected to the bridge there, compares the
 * host's version with the minimum its caller gives and calls onBridgeReady or
 * onBridgeVersionMismatch; runOnMojoThread queues a task there. On a device the browser connects
 * itself; here the bridge host stand-in does it through connectHost.
 */
package org.chromium.arc.bridge;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.arc.mojom.ArcBridgeHost;

public final class ArcBridgeSupport {
    private static final String TAG = "ArcBridgeSupport";

    private static ArcBridgeSupport sInstance;

    private final ExecutorService mMojoThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ArcBridge");
        thread.setDaemon(true);
        return thread;
    });

    private ArcBridgeHost mHost;
    private int mHostVersion;

    private ArcBridgeSupport() {}

    public static synchronized ArcBridgeSupport getInstance() {
        if (sInstance == null) sInstance = new ArcBridgeSupport();
        return sInstance;
    }

    /** Connects the browser's host, which speaks the given bridge version, in place of any other. */
    public synchronized void connectHost(ArcBridgeHost host, int hostVersion) {
        mHost = host;
        mHostVersion = hostVersion;
    }

    public void requestArcBridgeProxyAsync(Context context, ArcService service, int minVersion) {
        runOnMojoThread(() -> {
            ArcBridgeHost host;
            int hostVersion;
            synchronized (this) {
                host = mHost;
                hostVersion = mHostVersion;
            }
            if (host == null) {
                Log.e(TAG, "No bridge host is connected");
            } else if (hostVersion < minVersion) {
                service.onBridgeVersionMismatch(hostVersion);
            } else {
                service.onBridgeReady(host);
            }
        });
    }

    public void runOnMojoThread(Runnable task) {
        mMojoThread.execute(task);
    }
}
