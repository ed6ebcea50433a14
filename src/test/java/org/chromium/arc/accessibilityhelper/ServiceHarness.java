package org.chromium.arc.accessibilityhelper;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.LinearLayout;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.chromium.arc.accessibility.AccessibilityServicesUtil;
import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ChromeHostStandIn;
import org.chromium.arc.system.AccessibilityConnectionStandIn;
import org.chromium.ax.android.mojom.AccessibilityActionData;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the service as Android and the bridge do, and plays Android's part: windows through the
 * service's shadow, nodes from real Views delivered through the connection stand-in.
 */
class ServiceHarness {
    static final int CONNECTION_ID = 7;

    final ChromeHostStandIn host;
    final ArcAccessibilityHelperService service;
    final AccessibilityConnectionStandIn connection;

    ServiceHarness() throws Exception {
        this((PrintStream) null);
    }

    ServiceHarness(PrintStream out) throws Exception {
        // Builds a host that speaks bridge version 21 and answers version 1, then waits until init
        // has been answered.
        this(new ChromeHostStandIn(/* bridgeVersion= */ 21, /* version= */ 1, out));
        await(host.initialized);
    }

    /** Starts the service with the given host, without waiting for init. */
    ServiceHarness(ChromeHostStandIn host) throws Exception {
        ArcAccessibilityHelperService.sDebug = false;
        // Drops any connection an earlier harness left under this id before a new one is
        // connected.
        AccessibilityInteractionClient.removeConnection(CONNECTION_ID);
        this.host = host;
        service = Robolectric.setupService(ArcAccessibilityHelperService.class);
        connection = AccessibilityConnectionStandIn.connect(service, CONNECTION_ID);
        // Once this completes, whatever the service queued on the bridge thread while starting up
        // has run.
        await(bridgeIdle());
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for a future, running the main looper meanwhile, then lets the looper settle. */
    static <T> T await(Future<T> future) throws Exception {
        // Tasks posted to the main looper run only when it is idled, so work the future may wait
        // on is pumped here. After ten seconds the loop gives up.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A zero timeout throws TimeoutException if the deadline passed, and ExecutionException if
        // the future failed.
        return future.get(0, TimeUnit.MILLISECONDS);
    }

    /** Completes once the bridge thread ran all that was queued before. */
    static CompletableFuture<Void> bridgeIdle() {
        CompletableFuture<Void> idle = new CompletableFuture<>();
        // The bridge executor has a single thread, so this task runs only after everything queued
        // before it.
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> idle.complete(null));
        return idle;
    }

    /** Lays the views out in a layout that an activity shows, as an app does. */
    static LinearLayout screen(View... views) {
        LinearLayout layout = new LinearLayout(context());
        for (View view : views) layout.addView(view);
        // Setting the layout on a set-up activity attaches the views, and idling the looper runs
        // their layout.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    static AccessibilityWindowInfo window(int id, int type, boolean focused) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setId(id);
        shadowOf(window).setType(type);
        shadowOf(window).setFocused(focused);
        return window;
    }

    AccessibilityNodeInfo node(View view, AccessibilityWindowInfo window,
            AccessibilityNodeInfo... children) {
        return node(view, window, node -> {}, children);
    }

    /**
     * A visible node of the view in the window, set up and delivered sealed. Actions on it are
     * performed by the view.
     */
    AccessibilityNodeInfo node(View view, AccessibilityWindowInfo window,
            Consumer<AccessibilityNodeInfo> setup, AccessibilityNodeInfo... children) {
        // The node comes from the view itself. The setup callback runs before the window, the
        // children and the delivery, so it cannot override them.
        AccessibilityNodeInfo node = view.createAccessibilityNodeInfo();
        node.setVisibleToUser(true);
        // Actions performed on the node go to the view's performAccessibilityAction, so Chrome's
        // actions reach real listeners.
        shadowOf(node).setOnPerformActionListener(view::performAccessibilityAction);
        setup.accept(node);
        shadowOf(node).setAccessibilityWindowInfo(window);
        for (AccessibilityNodeInfo child : children) shadowOf(node).addChild(child);
        // Returns the node the connection delivered; callers pass that one on as a child, a root
        // or an event source.
        return connection.deliver(node, view, window.getId());
    }

    /** Shows the windows, the first with the given root node. */
    void show(AccessibilityNodeInfo root, AccessibilityWindowInfo... windows) {
        // windows must hold at least one window. The root is set before the list is published on
        // the service's shadow.
        shadowOf(windows[0]).setRoot(root);
        shadowOf(service).setWindows(Arrays.asList(windows));
    }

    void send(int eventType, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        shadowOf(event).setSourceNode(source);
        // The event reaches the service directly on the calling thread, without going through the
        // looper.
        service.onAccessibilityEvent(event);
    }

    AccessibilityEventData lastEvent() {
        List<AccessibilityEventData> events = host.events;
        // Null until the host has received an event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    int chromeId(AccessibilityWindowInfo root, AccessibilityNodeInfo node) {
        // Looks the node up in the RootWindowInfo of the root window's id. A node not yet seen
        // there gets a fresh id, so call this only after the tree was sent.
        return service.getRootWindowInfoForTesting(root.getId()).getOrCreateChromeIdForNode(node);
    }

    AccessibilityActionData action(AccessibilityWindowInfo root, AccessibilityNodeInfo node,
            int actionType) {
        AccessibilityActionData data = new AccessibilityActionData();
        // The window is named by its Android id, while the node is named by its Chrome id.
        data.windowId = root.getId();
        data.nodeId = chromeId(root, node);
        data.actionType = actionType;
        return data;
    }

    /** Installs TalkBack in the given version, as the package and accessibility managers see it. */
    static void installTalkBack(String versionName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = AccessibilityServicesUtil.TALK_BACK_SERVICE.getPackageName();
        packageInfo.versionName = versionName;
        // TalkBack is registered twice, as a package carrying the version name and, below, as an
        // installed accessibility service of the same package and class.
        shadowOf(context().getPackageManager()).installPackage(packageInfo);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = packageInfo.packageName;
        resolveInfo.serviceInfo.name = AccessibilityServicesUtil.TALK_BACK_SERVICE.getClassName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(resolveInfo);
        shadowOf(AccessibilityManager.getInstance(context()))
                .setInstalledAccessibilityServiceList(List.of(info));
    }

    static boolean isTalkBackEnabled() {
        return AccessibilityServicesUtil.isEnabled(
                context(), AccessibilityServicesUtil.TALK_BACK_SERVICE);
    }
}
