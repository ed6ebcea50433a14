/*
 * Plain stand-in for the part of Android's accessibility system that an accessibility service's
 * connection (IAccessibilityServiceConnection) reaches. It holds the service info built from the
 * app's own accessibility-service config and takes setServiceInfo, and it answers a node refresh
 * with the extra data that its caller gave for that node: the character boxes of a text range.
 * An action that reaches the system through the connection, such as a click on a clickable span,
 * is performed on the node that it names, as the app's view would be asked to.
 * connect() binds the service and calls init on the IAccessibilityServiceClient that onBind
 * returns, as Android does; the client registers the connection and calls onServiceConnected on
 * the service's main thread. deliver() seals a node as Android delivers it to the service, with
 * the connection's id and its window's id.
 */
package org.chromium.arc.system;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccessibilityConnectionStandIn extends IAccessibilityServiceConnection.Default {
    private final int mConnectionId;
    private final Map<Long, AccessibilityNodeInfo> mNodes = new ConcurrentHashMap<>();
    private final Map<Long, RectF[]> mCharacterBoxes = new ConcurrentHashMap<>();
    private volatile AccessibilityServiceInfo mServiceInfo;

    private AccessibilityConnectionStandIn(int connectionId, AccessibilityServiceInfo serviceInfo) {
        mConnectionId = connectionId;
        mServiceInfo = serviceInfo;
    }

    /**
     * Connects the service under the given connection id. The service's main looper then runs
     * the client's init, which ends in onServiceConnected.
     */
    public static AccessibilityConnectionStandIn connect(
            AccessibilityService service, int connectionId) throws Exception {
        Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setClassName(service, service.getClass().getName());
        AccessibilityConnectionStandIn connection = new AccessibilityConnectionStandIn(
                connectionId,
                new AccessibilityServiceInfo(service.getPackageManager().resolveService(
                        intent, PackageManager.GET_META_DATA), service));
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(intent))
                .init(connection, connectionId, new Binder());
        return connection;
    }

    /** Seals a node of the given source view and window, as delivered to the service. */
    public AccessibilityNodeInfo deliver(AccessibilityNodeInfo node, View source, int windowId) {
        node.setSourceNodeId(AccessibilityNodeInfo.makeNodeId(source.getAccessibilityViewId(),
                AccessibilityNodeProvider.HOST_VIEW_ID), windowId);
        node.setConnectionId(mConnectionId);
        node.setSealed(true);
        mNodes.put(node.getSourceNodeId(), node);
        return node;
    }

    /** Gives the screen boxes of a delivered node's characters, one for each character. */
    public void setCharacterBoxes(AccessibilityNodeInfo node, RectF... boxes) {
        mCharacterBoxes.put(node.getSourceNodeId(), boxes);
    }

    @Override
    public AccessibilityServiceInfo getServiceInfo() {
        return copy(mServiceInfo);
    }

    @Override
    public void setServiceInfo(AccessibilityServiceInfo info) {
        mServiceInfo = copy(info);
    }

    /** As across Binder, the service info is handed over as a copy both ways. */
    private static AccessibilityServiceInfo copy(AccessibilityServiceInfo info) {
        Parcel parcel = Parcel.obtain();
        try {
            info.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return AccessibilityServiceInfo.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public String[] findAccessibilityNodeInfoByAccessibilityId(int windowId, long nodeId,
            int interactionId, IAccessibilityInteractionConnectionCallback callback, int flags,
            long threadId, Bundle arguments) throws RemoteException {
        AccessibilityNodeInfo node = mNodes.get(nodeId);
        if (node == null) return null;

        // The answer is a fresh copy, which the client seals again.
        AccessibilityNodeInfo answer = AccessibilityNodeInfo.obtain(node);
        answer.setSealed(false);
        RectF[] boxes = mCharacterBoxes.get(nodeId);
        if (arguments != null && boxes != null
                && AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY.equals(
                        arguments.getString(AccessibilityNodeInfo.EXTRA_DATA_REQUESTED_KEY))) {
            int start = arguments.getInt(
                    AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX, -1);
            int length = arguments.getInt(
                    AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH, -1);
            // As a text view does, an invalid range gives no boxes, and characters past the end
            // of the text give null boxes.
            if (start >= 0 && start < boxes.length && length > 0) {
                answer.getExtras().putParcelableArray(
                        AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY,
                        Arrays.copyOfRange(boxes, start, start + length));
            }
        }
        callback.setFindAccessibilityNodeInfoResult(answer, interactionId);
        return new String[] {String.valueOf(node.getPackageName())};
    }

    @Override
    public boolean performAccessibilityAction(int windowId, long nodeId, int action,
            Bundle arguments, int interactionId,
            IAccessibilityInteractionConnectionCallback callback, long threadId)
            throws RemoteException {
        AccessibilityNodeInfo node = mNodes.get(nodeId);
        if (node == null) return false;
        callback.setPerformAccessibilityActionResult(
                node.performAction(action, arguments), interactionId);
        return true;
    }
}
