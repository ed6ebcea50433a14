/*
 * Plain stand-in for the browser side of the bridge (the host that the service calls Chrome). It
 * connects itself to the bridge as the ArcBridgeHost, takes the service's
 * AccessibilityHelperInstance, calls init on it and then plays AccessibilityHelperHost and its
 * Proxy: it answers its version, keeps the connection error handler, and records everything the
 * service sends it, printing each in readable lines. Its caller sends every request of
 * AccessibilityHelperInstance through it, on the bridge thread, as Chrome does; each request
 * gives a future that completes when the request was delivered or, for those with an answer,
 * with the answer that comes back on the bridge thread.
 */
package org.chromium.arc.bridge;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.ax.android.mojom.AccessibilityActionData;
import org.chromium.ax.android.mojom.AccessibilityActionInAndroid;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityHelperHost;
import org.chromium.ax.android.mojom.AccessibilityHelperInstance;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowKey;
import org.chromium.ax.android.mojom.Rect;
import org.chromium.mojo.system.MojoException;

public class ChromeHostStandIn
        implements ArcBridgeHost, AccessibilityHelperHost.Proxy, AccessibilityHelperHost.Proxy.Handler {
    /** Events the service sent, in order. */
    public final List<AccessibilityEventData> events = new CopyOnWriteArrayList<>();
    /** Every other call the service made, one readable line each. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Completes once the service answered init. */
    public final CompletableFuture<Void> initialized = new CompletableFuture<>();

    private final int mVersion;
    private final PrintStream mOut;
    private volatile AccessibilityHelperInstance mInstance;
    private volatile AccessibilityHelperInstance mErrorHandler;

    /**
     * Connects a host that answers the given version to the bridge, in place of any other.
     * out receives the readable lines; null keeps them quiet.
     */
    public ChromeHostStandIn(int bridgeVersion, int version, PrintStream out) {
        mVersion = version;
        mOut = out;
        ArcBridgeSupport.getInstance().connectHost(this, bridgeVersion);
    }

    // ArcBridgeHost

    @Override
    public void onAccessibilityHelperInstanceReady(AccessibilityHelperInstance instance) {
        mInstance = instance;
        print("instance ready");
        instance.init(this, () -> {
            print("init answered");
            initialized.complete(null);
        });
    }

    // AccessibilityHelperHost.Proxy and its handler

    @Override
    public Handler getProxyHandler() {
        return this;
    }

    @Override
    public void queryVersion(VersionCallback callback) {
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> callback.call(mVersion));
    }

    @Override
    public void setErrorHandler(AccessibilityHelperInstance errorHandler) {
        mErrorHandler = errorHandler;
    }

    // AccessibilityHelperHost

    @Override
    public void onAccessibilityEvent(AccessibilityEventData event) {
        events.add(event);
        print("event type=" + event.eventType + " source=" + event.sourceId + " window="
                + event.windowId + " task=" + event.taskId + " text="
                + Arrays.toString(event.eventText) + " notification=" + event.notificationKey);
        if (event.windowData != null) {
            for (AccessibilityWindowInfoData window : event.windowData) {
                print("  window " + window.windowId + " type=" + window.windowType + " root="
                        + window.rootNodeId + " children="
                        + Arrays.toString(window.intListProperties.get(0)));
            }
        }
        for (AccessibilityNodeInfoData node : event.nodeData) {
            print("  node " + node.id + " in window " + node.windowId + " class="
                    + node.stringProperties.get(1) + " text=" + node.stringProperties.get(2)
                    + " description=" + node.stringProperties.get(3) + " children="
                    + Arrays.toString(node.intListProperties.get(0)) + " actions="
                    + actionIds(node.standardActions) + " custom=" + actionIds(node.customActions));
        }
    }

    @Override
    public void onNotificationStateChanged(String notificationKey, int state) {
        record("onNotificationStateChanged(" + notificationKey + ", " + state + ")");
    }

    @Override
    public void onToggleNativeChromeVoxArcSupport(boolean enabled) {
        record("onToggleNativeChromeVoxArcSupport(" + enabled + ")");
    }

    @Override
    public void close() {
        record("close()");
    }

    // Requests to the service's AccessibilityHelperInstance

    public CompletableFuture<Void> setFilter(int filter) {
        return send(instance -> instance.setFilter(filter));
    }

    public CompletableFuture<Boolean> performAction(AccessibilityActionData data) {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        send(instance -> instance.performAction(data, result -> answer("performAction", answer, result)));
        return answer;
    }

    public CompletableFuture<Rect> refreshWithExtraData(AccessibilityActionData data) {
        CompletableFuture<Rect> answer = new CompletableFuture<>();
        send(instance -> instance.refreshWithExtraData(
                data, result -> answer("refreshWithExtraData", answer, result)));
        return answer;
    }

    public CompletableFuture<Integer> setNativeChromeVoxArcSupportForFocusedWindow(boolean enabled) {
        CompletableFuture<Integer> answer = new CompletableFuture<>();
        send(instance -> instance.setNativeChromeVoxArcSupportForFocusedWindow(
                enabled, result -> answer("setNativeChromeVoxArcSupportForFocusedWindow", answer, result)));
        return answer;
    }

    public CompletableFuture<Void> requestSendAccessibilityTree(AccessibilityWindowKey windowKey) {
        return send(instance -> instance.requestSendAccessibilityTree(windowKey));
    }

    public CompletableFuture<Void> setExploreByTouchEnabled(boolean enabled) {
        return send(instance -> instance.setExploreByTouchEnabled(enabled));
    }

    /** Closes the service's instance, as Chrome does when it shuts the connection down. */
    public CompletableFuture<Void> closeInstance() {
        return send(AccessibilityHelperInstance::close);
    }

    /** Breaks the connection: the error handler the service registered hears of it. */
    public CompletableFuture<Void> raiseConnectionError() {
        return send(instance -> mErrorHandler.onConnectionError(new MojoException("connection lost")));
    }

    private CompletableFuture<Void> send(Consumer<AccessibilityHelperInstance> request) {
        CompletableFuture<Void> delivered = new CompletableFuture<>();
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
            try {
                request.accept(mInstance);
                delivered.complete(null);
            } catch (RuntimeException e) {
                delivered.completeExceptionally(e);
            }
        });
        return delivered;
    }

    private <T> void answer(String request, CompletableFuture<T> answer, T result) {
        print("answer to " + request + ": " + (result instanceof Rect r
                ? "Rect(" + r.left + ", " + r.top + ", " + r.right + ", " + r.bottom + ")"
                : result));
        answer.complete(result);
    }

    private void record(String call) {
        calls.add(call);
        print(call);
    }

    private void print(String line) {
        if (mOut != null) mOut.println("[chrome] " + line);
    }

    private static List<String> actionIds(AccessibilityActionInAndroid[] actions) {
        List<String> ids = new ArrayList<>();
        if (actions == null) return ids;
        for (AccessibilityActionInAndroid action : actions) {
            ids.add(action.label == null ? String.valueOf(action.id) : action.id + ":" + action.label);
        }
        return ids;
    }
}
