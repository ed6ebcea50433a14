/*
 * Bridges Android accessibility to a Chrome-side host over Mojo. Incoming events are filtered by
 * the mode Chrome sets. The node tree of each event's window is then serialized, with ids remapped
 * per root window, and sent to the host. Host requests (filter, actions, tree refreshes, text
 * bounds, ChromeVox support) arrive through MojoInstanceWrapper and are posted to the main-looper
 * Handler; any reply is carried back with runOnMojoThread. The shared state is the RootWindowInfo
 * tables in mWindowIdToRootWindowInfo: events create them, actions translate Chrome ids through
 * them, and window changes or package toggles drop them. Only the host and its version are guarded
 * by the instance lock, and they must be set by init's version query before anything reaches
 * Chrome; until then events are logged and dropped.
 */
package org.chromium.arc.accessibilityhelper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.chromium.arc.accessibility.AccessibilityServicesUtil;
import org.chromium.arc.accessibilityhelper.action.CustomActionHandler;
import org.chromium.arc.accessibilityhelper.action.DefaultActionHandler;
import org.chromium.arc.accessibilityhelper.action.GestureDispatcher;
import org.chromium.arc.accessibilityhelper.action.SpanActionHandler;
import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.ax.android.mojom.AccessibilityActionData;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityHelperHost;
import org.chromium.ax.android.mojom.AccessibilityHelperInstance;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowKey;
import org.chromium.ax.android.mojom.Rect;
import org.chromium.mojo.system.MojoException;

/**
 * This class handles and coordinates recorded {@link AccessibilityEvent}s and populates them into
 * {@link AccessibilityEventData} for a {@link AccessibilityHelperHost}. For each window, it creates
 * a mapping between Android and Chrome ids for accessibility nodes.
 */
public class ArcAccessibilityHelperService extends AccessibilityService implements ArcService {
    private static final String TAG = "ArcAccessibilityHelperService";

    // Events from windows whose root belongs to one of these packages are ignored.
    private static final List<CharSequence> IGNORED_PACKAGE_NAMES = Arrays.<CharSequence>asList(
            "org.chromium.arc.ime");

    // Values for |mFilter|
    private static final int FILTER_NOTHING = 0;
    /**
     * Only TYPE_VIEW_FOCUSED events pass, and each one sends just its source node.
     */
    private static final int FILTER_FOCUS = 1;
    /**
     * Every event passes, and each one sends the whole tree of its root window.
     */
    private static final int FILTER_ALL = 2;

    /**
     * Starts at FILTER_NOTHING, so all events are dropped until Chrome calls setFilter. Any other
     * value passes the early checks in onAccessibilityEvent, but handleGeneralEvent then drops the
     * event.
     */
    private int mFilter = FILTER_NOTHING;
    /**
     * Tried in order by performAction; the first handler that returns anything other than
     * NOT_PERFORMED decides the result.
     */
    private List<ActionHandler> mActionHandlers;

    /**
     * Null until the version reply in init arrives and again after close; every send checks it
     * together with mHostVersion under this lock.
     */
    @GuardedBy("this")
    private AccessibilityHelperHost mHost;

    @GuardedBy("this")
    private int mHostVersion = -1;

    /**
     * Cached TalkBack state, read from settings in onCreate and on each TYPE_WINDOWS_CHANGED
     * event, and changed by toggleTalkBackIfNecessary. While true, no-source events and
     * non-notification trees are not sent.
     */
    private boolean mIsTalkBackEnabled;

    /** The main thread Handler. All Mojo callbacks are posted on this. */
    private Handler mHandler;

    /** Set of package names which have enabled TalkBack */
    private final Set<String> mTalkBackEnabledPackageNames = new HashSet<>();

    /** True, once the accessibility service is connected. */
    private boolean mIsServiceConnected = false;

    /**
     * Makes the status code 4 come back only once per service instance; later disable requests
     * skip that check.
     */
    private boolean mWasTalkBackConfirmationShown = false;

    /**
     * Keyed by the Android id of a root window, one that has no parent; each entry owns the id
     * mappings used for that window tree.
     */
    private final Map<Integer, RootWindowInfo> mWindowIdToRootWindowInfo =
            new HashMap<Integer, RootWindowInfo>();

    /**
     * Per-root tables that translate Android window, node and custom action ids into small Chrome
     * ids and back.
     */
    public static class RootWindowInfo {
        /**
         * Set when the root window is a wrapped notification; removeNonExistingRootWindowInfo uses
         * it to report the surface's removal.
         */
        String mNotificationKey;
        private final Map<Integer, Integer> mAndroidWindowToChromeId =
                new HashMap<Integer, Integer>();
        private final Map<Integer, Integer> mChromeToAndroidWindowId =
                new HashMap<Integer, Integer>();
        private final Map<Long, Integer> mAndroidNodeToChromeId = new HashMap<Long, Integer>();
        private final Map<Integer, Long> mChromeToAndroidNodeId = new HashMap<Integer, Long>();
        /**
         * Shared by windows and nodes, so within one root every window and node gets a distinct
         * Chrome id starting at 1. The value -1 is returned for null input and is never issued.
         */
        private int mChromeIdCounter = 1;
        private final Map<SpanObject, Integer> mSpanToChromeCustomActionId = new HashMap<>();
        private final Map<Integer, Integer> mAndroidToChromeCustomActionId = new HashMap<>();
        private final Map<Integer, SpanObject> mChromeCustomActionIdToSpan = new HashMap<>();
        private final Map<Integer, Integer> mChromeToAndroidCustomActionId = new HashMap<>();
        /**
         * A separate counter shared by Android custom actions and text spans, so their Chrome ids
         * never collide with each other within one root, though they can equal a window or node
         * id.
         */
        private int mChromeCustomActionIdCounter = 1;

        /**
         * Identifies a text span under a parent node by its range, text and source property; used
         * as a map key so each span keeps a stable action id.
         */
        public static final class SpanObject {
            public final int mStart;
            public final int mEnd;
            public final String mString;
            public final int mSourceProperty;
            final int mParentId;

            public SpanObject(int parentId, int start, int end, String string, int sourceProperty) {
                mParentId = parentId;
                mStart = start;
                mEnd = end;
                mString = string;
                mSourceProperty = sourceProperty;
            }

            /**
             * Hashes only the range and parent. Equals also compares the text and source property,
             * so spans that differ only there share a hash but remain distinct keys.
             */
            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 0;
                result = prime * result + mStart;
                result = prime * result + mEnd;
                result = prime * result + mParentId;
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) return true;
                if (obj == null) return false;
                if (getClass() != obj.getClass()) return false;
                SpanObject other = (SpanObject) obj;
                if (mParentId != other.mParentId) return false;
                if (mStart != other.mStart) return false;
                if (mEnd != other.mEnd) return false;
                // Throws NullPointerException if this span's text is null.
                if (!mString.equals(other.mString)) return false;
                if (mSourceProperty != other.mSourceProperty) return false;

                return true;
            }
        }

        /**
         * Replaced by getOrCreateRootWindowInfo on each lookup, since a new
         * AccessibilityWindowInfo instance for the same window may arrive.
         */
        AccessibilityWindowInfo mRoot;

        RootWindowInfo(AccessibilityWindowInfo root) {
            mRoot = root;
        }

        /**
         * Returns null when Chrome sends an id this root never issued to a node, including an id
         * issued to a window.
         */
        Long getAndroidNodeId(int chromeId) {
            return mChromeToAndroidNodeId.get(chromeId);
        }

        /**
         * Adds a mapping between a window id and a chrome id. Creates an ID if no mapping exists
         */
        int getOrCreateChromeIdForWindow(AccessibilityWindowInfo window) {
            // -1 marks a missing window; callers pass it on as the id.
            if (window == null) return -1;

            int androidWindowId = window.getId();
            Integer result = mAndroidWindowToChromeId.get(androidWindowId);
            if (result == null) {
                // Example: on a fresh root the first window seen gets 1 and the counter moves to
                // 2, so the next new node gets 2.
                result = mChromeIdCounter++;
                mAndroidWindowToChromeId.put(androidWindowId, result);
                mChromeToAndroidWindowId.put(result, androidWindowId);
            }

            return result.intValue();
        }

        /**
         * Adds a mapping between a node id and a chrome id. Creates an ID if no mapping exists
         */
        int getOrCreateChromeIdForNode(AccessibilityNodeInfo node) {
            if (node == null) return -1;

            // Keyed by the source node id, so different AccessibilityNodeInfo instances for the
            // same node reuse one Chrome id.
            long androidNodeId = node.getSourceNodeId();
            Integer result = mAndroidNodeToChromeId.get(androidNodeId);
            if (result == null) {
                result = mChromeIdCounter++;
                mAndroidNodeToChromeId.put(androidNodeId, result);
                mChromeToAndroidNodeId.put(result, androidNodeId);
            }
            return result.intValue();
        }

        /**
         * Maps a Chrome custom action id back to the Android action id; returns null if the id is
         * unknown or was given to a span.
         */
        public Integer getCustomActionId(int chromeId) {
            return mChromeToAndroidCustomActionId.get(chromeId);
        }

        /**
         * Custom action ids are assigned from an incremental counter.
         */
        int getOrCreateAndroidCustomActionId(int androidActionId) {
            // Example: Android action 42, first seen on a fresh root, gets Chrome id 1, and the
            // next new action or span gets 2.
            Integer result = mAndroidToChromeCustomActionId.get(androidActionId);
            if (result != null) return result;
            result = mChromeCustomActionIdCounter++;
            mAndroidToChromeCustomActionId.put(androidActionId, result);
            mChromeToAndroidCustomActionId.put(result, androidActionId);
            return result;
        }


        /**
         * Returns null when the id belongs to an Android custom action or was never issued.
         */
        public SpanObject getSpanObject(int chromeId) {
            return mChromeCustomActionIdToSpan.get(chromeId);
        }

        int getOrCreateSpanCustomActionId(
                int parentId, int start, int end, String string, int sourceProperty) {
            // The new object serves only as a lookup key; if an equal span is already stored, it
            // keeps its original id and this object is discarded.
            SpanObject span = new SpanObject(parentId, start, end, string, sourceProperty);
            Integer result = mSpanToChromeCustomActionId.get(span);
            if (result != null) return result;
            result = mChromeCustomActionIdCounter++;
            mSpanToChromeCustomActionId.put(span, result);
            mChromeCustomActionIdToSpan.put(result, span);
            return result;
        }
    }

    /**
     * Set in onCreate from a marker file; when true, verbose logging and tree dumps run.
     */
    public static boolean sDebug = false;

    /** True, if Explore-by-Touch mode should be requested. */
    private boolean mIsExploreByTouchEnabled = true;

    /**
     * This defines a handler for actions requested by Chrome.
     */
    public interface ActionHandler {
        /**
         * NOT_PERFORMED lets performAction try the next handler; either PERFORMED value stops the
         * loop.
         */
        enum ActionResult {
            NOT_PERFORMED,
            PERFORMED_SUCCESS,
            PERFORMED_FAIL
        }

        /**
         * Called to request an action.
         *
         * @param data The action data.
         * @param node The node on which this action is performed.
         *             You must not store a reference of this because
         *             this object is recycled right after this call this API.
         * @param root The root window information.
         * @return the result of handling the action.
         */
        ActionResult onAction(
                AccessibilityActionData data, AccessibilityNodeInfo node, RootWindowInfo root);
    }

    // -----------------------------------------------------------------------------------------
    // Implement ArcService

    public void onBridgeReady(ArcBridgeHost host) {
        // Hands Chrome an instance wrapper; the host reference arrives later through its init
        // call.
        host.onAccessibilityHelperInstanceReady(new MojoInstanceWrapper());
    }

    @Override
    public void onBridgeVersionMismatch(int versionOnHost) {}

    /**
     * Publishes host and version together under the lock, so senders never see one without the
     * other.
     */
    void initHost(final AccessibilityHelperHost host, final int hostVersion) {
        synchronized (this) {
            mHost = host;
            mHostVersion = hostVersion;
        }
    }

    /**
     * Receives calls from Chrome and forwards each to the service on the main looper. Results are
     * posted back to the Mojo thread before the callback runs.
     */
    private class MojoInstanceWrapper implements AccessibilityHelperInstance {
        @Override
        public void init(final AccessibilityHelperHost host, InitResponse callback) {
            // Created here, and every other request method posts to mHandler, so they require init
            // to have run first.
            mHandler = new Handler(Looper.getMainLooper());

            // Query the host version before the host is used.
            AccessibilityHelperHost.Proxy hostProxy = (AccessibilityHelperHost.Proxy) host;
            // The host is stored only when the version reply arrives, and Chrome's init response
            // is deferred until then. Events before that point are dropped as not ready.
            hostProxy.getProxyHandler().queryVersion((Integer version) -> {
                ArcAccessibilityHelperService.this.initHost(host, version);
                // Registers this wrapper for connection errors, which close the host.
                hostProxy.getProxyHandler().setErrorHandler(this);
                callback.call();
            });
        }

        @Override
        public void setFilter(final int filter) {
            if (sDebug) Log.d(TAG, "setFilter: type = " + filter);

            // Posted so the filter is changed only on the main looper, where events read it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ArcAccessibilityHelperService.this.setFilter(filter);
                }
            });
        }

        @Override
        public void performAction(
                final AccessibilityActionData data, final PerformActionResponse callback) {
            if (sDebug) {
                Log.d(TAG, "performAction: windowId = " + data.windowId
                        + ", nodeId = " + data.nodeId
                        + ", startIndex = " + data.startIndex
                        + ", endIndex = " + data.endIndex);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main looper; the boolean is then carried back to the Mojo thread
                    // for the callback.
                    final boolean result = ArcAccessibilityHelperService.this.performAction(data);
                    ArcBridgeSupport.getInstance().runOnMojoThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(result);
                        }
                    });
                }
            });
        }

        @Override
        public void setNativeChromeVoxArcSupportForFocusedWindow(
                final boolean enabled, final SetNativeChromeVoxArcSupportForFocusedWindowResponse
                callback) {
            if (sDebug) {
                Log.d(TAG, "setNativeChromeVoxArcSupportForFocusedWindow: enabled = " + enabled);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A status code as documented on setNativeChromeVoxArcSupportForFocusedWindow,
                    // returned to Chrome unchanged.
                    final int result =
                            ArcAccessibilityHelperService.this.setNativeChromeVoxArcSupportForFocusedWindow(
                                    enabled);
                    ArcBridgeSupport.getInstance().runOnMojoThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(result);
                        }
                    });
                }
            });
        }

        @Override
        public void setExploreByTouchEnabled(final boolean enabled) {
            if (sDebug) Log.d(TAG, "setExploreByTouchEnabled: enabled = " + enabled);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ArcAccessibilityHelperService.this.setExploreByTouchEnabled(enabled);
                }
            });
        }

        @Override
        public void refreshWithExtraData(
                final AccessibilityActionData data, final RefreshWithExtraDataResponse callback) {
            if (sDebug) {
                Log.d(TAG, "refreshWithExtraData: windowId = " + data.windowId
                        + ", nodeId = " + data.nodeId
                        + ", startIndex = " + data.startIndex
                        + ", endIndex = " + data.endIndex);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // May be null when the node, its text or the bounds are unavailable; the
                    // callback receives that null.
                    final Rect result = ArcAccessibilityHelperService.this.refreshWithExtraData(data);
                    ArcBridgeSupport.getInstance().runOnMojoThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(result);
                        }
                    });
                }
            });
        }

        @Override
        public void requestSendAccessibilityTree(final AccessibilityWindowKey windowKey) {
            // This lookup and tree dump run on the calling thread, and only when debugging.
            if (sDebug) {
                AccessibilityWindowInfo window = findWindowFromKey(windowKey);
                Log.d(TAG, "requestTreeSync, windowId = " + (window == null ? -1 : window.getId())
                        + ", taskId = "
                        + (window == null
                                        ? -1
                                        : ArcAccessibilityCompatUtilsImpl.getInstance().getTaskId(window)));
                if (window != null) {
                    dumpTree(window.getRoot());
                }
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ArcAccessibilityHelperService.this.requestSendAccessibilityTree(windowKey);
                }
            });
        }

        @Override
        public void close() {
            // Locks the service, not the wrapper, to match the guard on mHost.
            synchronized (ArcAccessibilityHelperService.this) {
                if (mHost != null) {
                    mHost.close();
                    mHost = null;
                    // Resetting the version makes every later send log "not ready" and drop its
                    // data.
                    mHostVersion = -1;
                }
            }
        }

        @Override
        public void onConnectionError(MojoException e) {
            Log.e(TAG, "Mojo connection error", e);
            // A broken connection is handled like a close from Chrome.
            close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Debug logging is turned on by the presence of a marker file.
        sDebug = getApplicationContext().getFileStreamPath("enable_debug_logging").exists();
        // The initial state; it is later kept in sync by window-change events and
        // toggleTalkBackIfNecessary.
        mIsTalkBackEnabled = AccessibilityServicesUtil.isEnabled(
                this, AccessibilityServicesUtil.TALK_BACK_SERVICE);
        ArcBridgeSupport.getInstance().requestArcBridgeProxyAsync(
                getApplicationContext(), this, 21);
        GestureDispatcher dispatcher = new GestureDispatcher(this);
        // Order matters: performAction asks the default handler first, then the custom action
        // handler, then the span handler.
        mActionHandlers = Arrays.<ActionHandler>asList(new DefaultActionHandler(dispatcher),
                new CustomActionHandler(), new SpanActionHandler(this));
    }

    /**
     * Receives {@link AccessibilityEvent}.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (sDebug) Log.d(TAG, "onAccessibilityEvent: event = " + event.toString());

        // Nothing is processed, not even the pruning of stale roots, until Chrome picks a filter.
        if (mFilter == FILTER_NOTHING) return;

        if (mFilter == FILTER_FOCUS && event.getEventType() != AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            return;
        }

        // A change to the window list is when closed roots are pruned, which also reports removed
        // notification surfaces.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            removeNonExistingRootWindowInfo();
            mIsTalkBackEnabled = AccessibilityServicesUtil.isEnabled(this,
                    AccessibilityServicesUtil.TALK_BACK_SERVICE);
        }

        // Only events with neither a source node nor a window id take the no-source path. An event
        // with a window id but no source still goes the general way, using its window.
        if (event.getSource() == null && event.getWindowId() == AccessibilityWindowInfo.UNDEFINED_WINDOW_ID) {
            handleEventNoSource(event);
            return;
        }

        handleGeneralEvent(event);
    }

    private void handleEventNoSource(AccessibilityEvent event) {
        // Events without a source are not sent while TalkBack is enabled.
        if (mIsTalkBackEnabled) return;

        // With no source or root there are no ids to assign, so only the event itself is
        // serialized, with -1 ids and no tree.
        AccessibilityEventData eventData = MojomSerializeHelper.serializeEvent(event,
                /* sourceId */ -1, /* rootWindowInfo */ null,
                /* nodeData */ null, /* windowData */ null, /* notificationKey */ null,
                /* taskId */ -1);
        if (eventData.eventType == -1) {
            // We do not send unrecognized events which doesn't have source node or a valid window id.
            return;
        }

        dispatchAccessibilityEvent(eventData);
    }

    private void handleGeneralEvent(AccessibilityEvent event) {

        AccessibilityNodeInfo source = event.getSource();
        // Without a source node the window is looked up by the event's window id; the result is
        // null if that window is no longer listed.
        AccessibilityWindowInfo sourceWindow = source != null
                ? source.getWindow()
                : findWindowFromId(event.getWindowId());

        if (sourceWindow == null) return;

        // Ids are tracked per top-level window, so child windows share their root's
        // RootWindowInfo.
        AccessibilityWindowInfo windowRoot = findRootOfWindowInfo(sourceWindow);
        RootWindowInfo rootInfo = getOrCreateRootWindowInfo(windowRoot);
        if (rootInfo == null) return;

        // These debug calls assign Chrome ids as a side effect.
        if (sDebug) {
            Log.d(TAG, "event sourceNodeId = " + rootInfo.getOrCreateChromeIdForNode(source)
                            + ", sourceWindowId = " + rootInfo.getOrCreateChromeIdForWindow(
                                                              sourceWindow) + ", source = "
                            + (source != null ? source.toString().replace("\n", "\\n")
                                              : sourceWindow.toString()));
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                dumpAll();
            }
        }

        // Checked after root info is created, so even ignored windows get an entry in the map.
        if (ignoreWindow(windowRoot)) {
            if (sDebug) Log.d(TAG, "ignoring the event.");
            return;
        }

        // Only a system UI root carrying the wrapper key extra yields a key; the last key seen is
        // kept on the root info.
        String notificationKey = getNotificationKey(windowRoot);
        if (notificationKey != null) rootInfo.mNotificationKey = notificationKey;
        // Check TalkBack before handling active window changes. Note
        // toggleTalkBackIfNecessary might enable TalkBack by itself.
        toggleTalkBackIfNecessary(sourceWindow, false);

        final List<AccessibilityNodeInfoData> tree = new ArrayList<>();
        final List<AccessibilityWindowInfoData> windowData = new ArrayList<>();

        // FILTER_ALL sends the full root tree with window data; FILTER_FOCUS sends only the source
        // node with its bounds and returns when there is no source.
        if (mFilter == FILTER_ALL) {
            // The tree is sent when TalkBack is disabled or the window belongs to a notification.
            if (mIsTalkBackEnabled && notificationKey == null) return;
            MojomSerializeHelper.serializeTree(windowRoot, windowData, tree, rootInfo);
        } else if (mFilter == FILTER_FOCUS) {
            if (source == null) return;
            tree.add(MojomSerializeHelper.serializeNode(source, rootInfo, /* needsRect */ true));
        } else {
            return;
        }

        // -1 is kept for notifications; any other window reports the task of its root window.
        int taskId = -1;
        if (notificationKey != null) {
            // Notification surfaces use -1 as the task id.
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                dispatchArcNotificationCreatedEvent(notificationKey);
            }
        } else {
            taskId = ArcAccessibilityCompatUtilsImpl.getInstance().getTaskId(windowRoot);
        }
        // The source id is the node's Chrome id, or the window's Chrome id when the event has no
        // source node.
        AccessibilityEventData eventData = MojomSerializeHelper.serializeEvent(event,
                /* sourceId */ (source != null
                        ? rootInfo.getOrCreateChromeIdForNode(source)
                            : rootInfo.getOrCreateChromeIdForWindow(sourceWindow)),
                rootInfo, tree, windowData, notificationKey, taskId);
        if (eventData.eventType == -1) {
            // We do not send unrecognized events which doesn't have source node or a valid window
            // id.
            return;
        }

        dispatchAccessibilityEvent(eventData);
    }

    private void dispatchAccessibilityEvent(final AccessibilityEventData eventData) {
        synchronized (this) {
            // Both checks are needed: close resets both fields, and init sets them only once the
            // version is known.
            if (mHost == null || mHostVersion < 0) {
                Log.e(TAG, "AccessibilityHelperHost is not ready");
                return;
            }

            mHost.onAccessibilityEvent(eventData);
        }
    }

    /**
     * Searches windows for that which matches the given window key. If found, serializes the
     * tree of its root window and sends it to Chrome.
     */
    void requestSendAccessibilityTree(AccessibilityWindowKey windowKey) {
        // Trees are sent only in FILTER_ALL mode; in any other mode the request is ignored.
        if (mFilter != FILTER_ALL) return;

        AccessibilityWindowInfo window = findWindowFromKey(windowKey);
        if (window == null) return;

        AccessibilityWindowInfo windowRoot = findRootOfWindowInfo(window);
        if (windowRoot == null) {
            return;
        }

        RootWindowInfo rootInfo = getOrCreateRootWindowInfo(windowRoot);
        String notificationKey = getNotificationKey(windowRoot);
        if (notificationKey != null) {
            rootInfo.mNotificationKey = notificationKey;
            // Unlike handleGeneralEvent, this reports a created notification on every tree
            // request, not only on window state changes.
            dispatchArcNotificationCreatedEvent(notificationKey);
        }
        toggleTalkBackIfNecessary(window, false);

        // The tree is sent when TalkBack is disabled or the window belongs to a notification.
        if (mIsTalkBackEnabled && notificationKey == null) return;

        final List<AccessibilityNodeInfoData> tree = new ArrayList<>();
        final List<AccessibilityWindowInfoData> windowData = new ArrayList<>();

        MojomSerializeHelper.serializeTree(windowRoot, windowData, tree, rootInfo);

        // rootInfo.mRoot was just set to windowRoot by getOrCreateRootWindowInfo, so this is the
        // task of the root window.
        int taskId = ArcAccessibilityCompatUtilsImpl.getInstance()
                .getTaskId(rootInfo.mRoot);

        // A synthetic TYPE_WINDOWS_CHANGED event carries the tree, with the root window as its
        // source.
        AccessibilityEventData eventData = MojomSerializeHelper.serializeEvent(
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED),
                /* sourceId */ (rootInfo.getOrCreateChromeIdForWindow(windowRoot)), rootInfo, tree,
                windowData, notificationKey, taskId);

        if (eventData.eventType == -1) {
            // We do not send unrecognized events which doesn't have source node or a valid window
            // id.
            return;
        }
        dispatchAccessibilityEvent(eventData);
    }

    private AccessibilityWindowInfo findWindowFromKey(final AccessibilityWindowKey windowKey) {
        // Any union tag other than the two handled throws IllegalArgumentException to the caller.
        switch (windowKey.which()) {
            case 0: // window id
                return findWindowFromId(windowKey.getWindowId());
            case 1: // task id
                return findWindowFromTaskId(windowKey.getTaskId());
            default:
                throw new IllegalArgumentException(
                        "Unexpected windowKey type " + windowKey.which());
        }
    }

    /**
     * A linear scan of the current window list; the first id match wins.
     */
    private AccessibilityWindowInfo findWindowFromId(int windowId) {
        for (AccessibilityWindowInfo window :
                ArcAccessibilityCompatUtilsImpl.getInstance().getWindows(this)) {
            if (window.getId() == windowId) {
                return window;
            }
        }
        return null;
    }

    /**
     * Returns the first listed window whose task id matches, which may be a child window; callers
     * walk up to its root.
     */
    private AccessibilityWindowInfo findWindowFromTaskId(int taskId) {
        for (AccessibilityWindowInfo window :
                ArcAccessibilityCompatUtilsImpl.getInstance().getWindows(this)) {
            int windowTaskId = ArcAccessibilityCompatUtilsImpl.getInstance().getTaskId(window);
            if (windowTaskId == taskId) {
                return window;
            }
        }
        return null;
    }

    /**
     * Only roots from the system UI package are checked for the wrapper key; every other window
     * returns null.
     */
    private String getNotificationKey(AccessibilityWindowInfo window) {
        if (window == null) return null;
        AccessibilityNodeInfo root = window.getRoot();
        if (root == null) return null;
        CharSequence packageName = root.getPackageName();
        if (packageName == null) return null;

        String notificationKey = null;
        if (TextUtils.equals(packageName, "com.android.systemui")) {
            CharSequence text = root.getExtras().getCharSequence(
                    "org.chromium.arc.ArcNotificationService.WRAPPER_KEY");
            if (text != null) {
                notificationKey = text.toString();
            }
        }

        return notificationKey;
    }

    /**
     * Determines whether TalkBack must be enabled or disabled and does it if necessary. No-op
     * unless the passed window is focused.
     */
    private void toggleTalkBackIfNecessary(AccessibilityWindowInfo window, boolean isFocusing) {
        // Only the focused window can change TalkBack state; events from other windows leave it as
        // is.
        if (window == null || !window.isFocused()) return;

        CharSequence packageName = getRootNodePackageNameForWindow(window);
        if (packageName == null) return;

        // Early return if TalkBack package is focused.
        if (!isFocusing
                && packageName.equals(AccessibilityServicesUtil.TALK_BACK_SERVICE.getPackageName())) {
            return;
        }

        // A package is in this set after Chrome turned native ChromeVox support off for it.
        boolean isFilteredPackage =
                mTalkBackEnabledPackageNames.contains(packageName.toString());

        // FILTER_FOCUS always turns TalkBack off. FILTER_ALL turns it on only for a listed package
        // whose focused window is an application or accessibility overlay window outside the home
        // package; any other filter leaves it false. Example: a listed package with a focused
        // TYPE_APPLICATION window gives true.
        boolean talkBackEnabled = false;
        switch (mFilter) {
            case FILTER_FOCUS:
                talkBackEnabled = false;
                break;
            case FILTER_ALL:
                if (!isFilteredPackage) {
                    talkBackEnabled = false;
                    break;
                }

                AccessibilityWindowInfo focusedWindow = getFocusedWindowInfo();
                // Returns without changing state when the focused window or its root can't be
                // read.
                if (focusedWindow == null) return;

                AccessibilityNodeInfo root = focusedWindow.getRoot();
                if (root == null) return;

                boolean isHomeWindow =
                        TextUtils.equals(root.getPackageName(), "org.chromium.arc.home");
                boolean isMainWindow = (focusedWindow.getType()
                                        == AccessibilityWindowInfo.TYPE_APPLICATION)
                        || (focusedWindow.getType()
                                == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY);

                talkBackEnabled = !isHomeWindow && isMainWindow;
                break;
        }

        // Acts only on a change, so repeated events for the same state do no work and send nothing
        // to the host.
        if (talkBackEnabled == mIsTalkBackEnabled) return;
        mIsTalkBackEnabled = talkBackEnabled;
        setTalkBackEnabled(talkBackEnabled);

        // Must follow the field update, because the appearance is derived from mIsTalkBackEnabled.
        updateAccessibilityFocusAppearance();

        synchronized (this) {
            if (mHost == null || mHostVersion < 0) {
                Log.e(TAG, "AccessibilityHelperHost is not ready");
                return;
            }

            // Reports native ChromeVox support as the inverse of TalkBack's new state.
            mHost.onToggleNativeChromeVoxArcSupport(!talkBackEnabled);
        }
    }

    /**
     * Returns the focused window among active windows.
     */
    private AccessibilityWindowInfo getFocusedWindowInfo() {
        for (AccessibilityWindowInfo window :
                ArcAccessibilityCompatUtilsImpl.getInstance().getWindows(this)) {
            if (window.isFocused()) {
                return window;
            }
        }
        return null;
    }

    /**
     * Returns root of the input {@link AccessibilityWindowInfo}.
     */
    private AccessibilityWindowInfo findRootOfWindowInfo(AccessibilityWindowInfo windowInfo) {
        // Walks up the parents until a window has none; returns null only for null input.
        while (windowInfo != null) {
            AccessibilityWindowInfo parentWindowInfo = windowInfo.getParent();
            if (parentWindowInfo != null) {
                windowInfo = parentWindowInfo;
            } else {
                return windowInfo;
            }
        }
        return null;
    }

    /**
     * Gets or creates {@link RootWindowInfo} for a {@link AccessibilityWindowInfo}.
     */
    private RootWindowInfo getOrCreateRootWindowInfo(AccessibilityWindowInfo windowRoot) {
        if (windowRoot == null) return null;

        // Example: two child windows under root 5 both reach this with id 5 and share one entry,
        // so their Chrome ids never collide.
        RootWindowInfo rootInfo = mWindowIdToRootWindowInfo.get(windowRoot.getId());
        // Update the root instance as the stored root window info can be stale.
        // Keep in mind that windowRoot and rootInfo.mRoot point the same window,
        // but the objects may not be the same instance.
        if (rootInfo != null) {
            rootInfo.mRoot = windowRoot;
            return rootInfo;
        }

        rootInfo = new RootWindowInfo(windowRoot);
        mWindowIdToRootWindowInfo.put(windowRoot.getId(), rootInfo);

        return rootInfo;
    }

    private void removeNonExistingRootWindowInfo() {
        // Copied so entries can be removed from the map; after the loop, only ids absent from the
        // current window list remain.
        Set<Integer> keys = new HashSet<Integer>(mWindowIdToRootWindowInfo.keySet());
        // Get all window roots.
        for (AccessibilityWindowInfo window :
                ArcAccessibilityCompatUtilsImpl.getInstance().getWindows(this)) {
            keys.remove(window.getId());
        }

        for (Integer rootToBeRemoved : keys) {
            RootWindowInfo removedRootInfo = mWindowIdToRootWindowInfo.get(rootToBeRemoved);
            // Notification roots report their removal to Chrome before their mappings are dropped.
            if (removedRootInfo != null && removedRootInfo.mNotificationKey != null) {
                dispatchArcNotificationRemovedEvent(removedRootInfo.mNotificationKey);
            }
            mWindowIdToRootWindowInfo.remove(rootToBeRemoved);
        }
    }

    private void dispatchArcNotificationCreatedEvent(String notificationKey) {
        synchronized (this) {
            if (mHost == null || mHostVersion < 0) {
                Log.e(TAG, "AccessibilityHelperHost is not ready");
                return;
            }

            // 0: notification surface created.
            mHost.onNotificationStateChanged(notificationKey, 0);
        }
    }

    private void dispatchArcNotificationRemovedEvent(String notificationKey) {
        synchronized (this) {
            if (mHost == null || mHostVersion < 0) {
                Log.e(TAG, "AccessibilityHelperHost is not ready");
                return;
            }

            // 1: notification surface removed.
            mHost.onNotificationStateChanged(notificationKey, 1);
        }
    }

    /**
     * Resets the accessibility focus appearance while TalkBack is enabled, and clears it
     * otherwise.
     */
    private void updateAccessibilityFocusAppearance() {
        // When TalkBack is off, the appearance is set with zero values, including a zero alpha.
        if (mIsTalkBackEnabled) {
            ArcAccessibilityCompatUtilsImpl.getInstance().resetAccessibilityFocusAppearance(this);
        } else {
            ArcAccessibilityCompatUtilsImpl.getInstance().setAccessibilityFocusAppearance(
                    this, 0, /* alpha */ 0);
        }
    }

    @Override
    public void onServiceConnected() {
        // Set first, because updateExplorerByTouchStatus returns early until connected; this
        // applies any mode Chrome requested earlier.
        mIsServiceConnected = true;
        updateExplorerByTouchStatus();
        updateAccessibilityFocusAppearance();
    }

    @Override
    public void onDestroy() {
        // Leaves TalkBack turned off when the service goes away.
        setTalkBackEnabled(false);
    }

    @Override
    public void onInterrupt() {}

    /**
     * Enables/disables TalkBack service.
     */
    @VisibleForTesting
    void setTalkBackEnabled(boolean enabled) {
        // Disabling when TalkBack is not installed does nothing quietly; only a request to enable
        // logs an error.
        if (!AccessibilityServicesUtil.isInstalled(
                    this, AccessibilityServicesUtil.TALK_BACK_SERVICE)) {
            if (enabled) Log.e(TAG, "The TalkBack service is not installed.");
            return;
        }

        AccessibilityServicesUtil.setEnabled(
                this, AccessibilityServicesUtil.TALK_BACK_SERVICE, enabled);
    }

    /**
     * Receives a requested filter from Chrome.
     */
    @VisibleForTesting
    void setFilter(final int filter) {
        // Not validated; see the filter constants for how other values are handled.
        mFilter = filter;
    }

    /**
     * Enables/disables native ChromeVox support for the package of the focused window.
     *  @param enabled False, if TalkBack must be used instead of ChromeVox.
     *  @return 0 if succeeded
     *  @return 1 if no focused TYPE_APPLICATION window with a package name was found.
     *  @return 2 if TalkBack was not found in the device.
     *  @return 3 if the setting for the package was not changed.
     *  @return 4 if enabled is false while TalkBack does not support ChromeVox for ARC++.
     */
    int setNativeChromeVoxArcSupportForFocusedWindow(final boolean enabled) {
        // If ChromeVox is disabled, TalkBack must be available.
        if (!enabled
                && !AccessibilityServicesUtil.isInstalled(
                        this, AccessibilityServicesUtil.TALK_BACK_SERVICE)) {
            return 2;
        }

        // Report once that the installed TalkBack does not support ARC.
        if (!enabled && !mWasTalkBackConfirmationShown
                && !AccessibilityServicesUtil.doesTalkBackSupportArc(this)) {
            // Recorded before returning, so the next disable request passes this check.
            mWasTalkBackConfirmationShown = true;
            return 4;
        }

        // Find the focused application window.
        for (AccessibilityWindowInfo window :
                ArcAccessibilityCompatUtilsImpl.getInstance().getWindows(this)) {
            // Uses only the first focused application window whose root has a package name; other
            // windows are skipped.
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            if (!window.isFocused()) continue;
            AccessibilityNodeInfo root = window.getRoot();
            if (root == null) continue;
            if (root.getPackageName() == null) continue;

            // False, and so code 3, when the set already matched or the filter is not FILTER_ALL.
            // The toggle that follows passes isFocusing true, so it still acts when the TalkBack
            // package itself is focused.
            boolean result = setNativeChromeVoxArcSupportByPackage(
                    root.getPackageName().toString(), enabled);

            // If enabled is not changed, nothing will happen. Hence, this is okay to do
            // immediately.
            toggleTalkBackIfNecessary(window, /* isFocusing*/ true);

            return result ? 0 : 3;
        }

        return 1;
    }

    /**
     * Explicitly enables/disables Explore-by-Touch mode.
     *
     * @param enabled True, if Explore-by-Touch mode must be enabled.
     */
    public void setExploreByTouchEnabled(final boolean enabled) {
        // Stored even before the service is connected, so onServiceConnected can apply it.
        mIsExploreByTouchEnabled = enabled;
        updateExplorerByTouchStatus();
    }

    private void updateExplorerByTouchStatus() {
        // setExploreByTouchEnabled can be called before the accessibility service is connected.
        if (!mIsServiceConnected) return;

        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            Log.e(TAG, "getServiceInfo() returned null");
            return;
        }

        // Changes only the touch exploration flag in the current service info and writes it back;
        // other flags are kept.
        if (mIsExploreByTouchEnabled) {
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        } else {
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        }
        setServiceInfo(info);
    }

    /**
     * Enables/disables ChromeVox for a particular package.
     */
    private boolean setNativeChromeVoxArcSupportByPackage(String packageName, boolean enabled) {
        // Outside FILTER_ALL the set is not touched and the cached roots are kept.
        if (mFilter != FILTER_ALL) return false;

        // Enabling removes the package, which then uses native ChromeVox; disabling adds it, which
        // then uses TalkBack. The Set call returns true only when membership changed.
        boolean result = enabled ? mTalkBackEnabledPackageNames.remove(packageName)
                                 : mTalkBackEnabledPackageNames.add(packageName);

        // Cached root info and nodes are no longer needed in any case.
        mWindowIdToRootWindowInfo.clear();

        // Because the cache was just cleared, Chrome ids issued earlier fail lookups in
        // performAction until events or tree requests rebuild the mappings.
        return result;
    }

    /**
     * Performs actions.
     * @param data The action data that will be used for handling this action.
     * @return true if the action will be processed successfully.
     */
    boolean performAction(AccessibilityActionData data) {
        boolean actionPerformed = false;
        // Chrome addresses an action by root window id and a Chrome node id issued for that root;
        // if either lookup fails the result is false.
        RootWindowInfo root = mWindowIdToRootWindowInfo.get(data.windowId);
        if (root == null) return false;

        Long nodeId = root.getAndroidNodeId(data.nodeId);
        if (nodeId == null) return false;

        // Each search gets a fresh visited set, which guards against window cycles.
        AccessibilityNodeInfo node = findNodeInWindow(nodeId, root.mRoot, new HashSet<Integer>());
        if (node == null) return false;

        // The node is recycled whatever the handlers return or throw, so handlers must not keep
        // it.
        try {
            for (ActionHandler handler : mActionHandlers) {
                ActionHandler.ActionResult result = handler.onAction(data, node, root);
                // If every handler returns NOT_PERFORMED, the result stays false.
                if (result == ActionHandler.ActionResult.PERFORMED_SUCCESS) {
                    actionPerformed = true;
                    break;
                }
                if (result == ActionHandler.ActionResult.PERFORMED_FAIL) {
                    actionPerformed = false;
                    break;
                }
            }
        } finally {
            node.recycle();
        }

        return actionPerformed;
    }

    /**
     * Finds a node which matches the given nodeId in the windows which belongs to the given window.
     */
    @VisibleForTesting
    AccessibilityNodeInfo findNodeInWindow(long nodeId, AccessibilityWindowInfo window,
            Set<Integer> visitedWindows) {
        if (window == null) return null;
        // Set.add returns false for an id already seen, which ends the search on a cycle.
        if (!visitedWindows.add(window.getId())) {
            // Loop found.
            return null;
        }

        // Search the node in this window.
        AccessibilityNodeInfo node = findNode(nodeId, window.getRoot(), new HashSet<Long>());
        if (node != null) {
            // Found!
            return node;
        }

        // Recursively search in its child windows.
        for (int i = 0; i < window.getChildCount(); i++) {
            AccessibilityWindowInfo childWindow = window.getChild(i);
            node = findNodeInWindow(nodeId, childWindow, visitedWindows);
            // Child windows are recycled after their search; the node found is a separate object
            // and is still returned.
            if (childWindow != null) childWindow.recycle();
            if (node != null) return node;
        }

        return null;
    }

    /**
     * Returns a {@link AccessibilityNodeInfo} object currently associated with the provided
     * sourceNodeId; null, if not found.
     */
    private AccessibilityNodeInfo findNode(
            long nodeId, AccessibilityNodeInfo node, Set<Long> visitedNodes) {
        if (node == null) return null;
        // A cycle guard keyed by source node id.
        if (!visitedNodes.add(node.getSourceNodeId())) {
            // Loop found.
            return null;
        }
        if (nodeId == node.getSourceNodeId()) {
            // Found!
            return node;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo childNode = node.getChild(i);
            AccessibilityNodeInfo found = findNode(nodeId, childNode, visitedNodes);
            // Children on the search path are recycled unless they are the returned match; the
            // node passed in is never recycled here.
            if (childNode != null && !childNode.equals(found)) childNode.recycle();
            if (found != null) return found;
        }

        return null;
    }

    /**
     * Returns the package name of the root node of the given window.
     */
    private CharSequence getRootNodePackageNameForWindow(AccessibilityWindowInfo window) {
        if (window == null) return null;
        AccessibilityNodeInfo root = window.getRoot();
        if (root == null) return null;
        CharSequence packageName = root.getPackageName();
        // The root is recycled right after its package name is read, so only the CharSequence is
        // returned.
        root.recycle();
        return packageName;
    }

    /**
     * A null window or root counts as ignored; otherwise only packages in IGNORED_PACKAGE_NAMES
     * are ignored.
     */
    private static boolean ignoreWindow(AccessibilityWindowInfo window) {
        if (window == null) return true;
        AccessibilityNodeInfo node = window.getRoot();
        if (node == null) return true;
        CharSequence packageName = node.getPackageName();
        if (IGNORED_PACKAGE_NAMES.contains(packageName)) return true;
        return false;
    }

    /**
     * Refreshes the given node with the given text range and returns the bounds of the range
     * relative to the node.
     */
    Rect refreshWithExtraData(AccessibilityActionData data) {
        RootWindowInfo root = mWindowIdToRootWindowInfo.get(data.windowId);
        if (root == null) return null;

        Long nodeId = root.getAndroidNodeId(data.nodeId);
        if (nodeId == null) return null;

        AccessibilityNodeInfo node = findNodeInWindow(nodeId, root.mRoot, new HashSet<Integer>());
        if (node == null) return null;

        // Character bounds are requested only for nodes with text.
        if (node.getText() == null) return null;

        Bundle extras = new Bundle();
        // Requests bounds starting at startIndex for endIndex minus startIndex characters; for
        // example, 3 and 7 ask for 4 characters.
        extras.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX,
                data.startIndex);
        extras.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH,
                data.endIndex - data.startIndex);

        if (!node.refreshWithExtraData(
                    AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY, extras)) {
            return null;
        }

        // After the refresh, the node's extras hold the character rectangles under the same key;
        // null entries are skipped.
        Parcelable[] array = node.getExtras().getParcelableArray(
                AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY);
        if (array == null) return null;
        // The union of all character boxes; an empty union means there are no usable bounds and
        // yields null.
        RectF unionRect = new RectF();
        for (Parcelable r : array) {
            if (r == null) continue;
            unionRect.union((RectF) r);
        }
        if (unionRect.isEmpty()) return null;
        android.graphics.Rect boundsOnScreen = node.getBoundsInScreen();
        if (boundsOnScreen == null) return null;

        Rect resultRect = new Rect();
        // Shifts to node-relative coordinates. Example: a union at left 150, top 320, inside a
        // node whose screen bounds start at 100, 300, becomes left 50, top 20.
        unionRect.offset(-boundsOnScreen.left, -boundsOnScreen.top);
        // The int casts truncate fractional coordinates toward zero.
        resultRect.top = (int) unionRect.top;
        resultRect.bottom = (int) unionRect.bottom;
        resultRect.left = (int) unionRect.left;
        resultRect.right = (int) unionRect.right;

        return resultRect;
    }

    @VisibleForTesting
    RootWindowInfo getRootWindowInfoForTesting(int windowId) {
        return mWindowIdToRootWindowInfo.get(windowId);
    }

    @VisibleForTesting
    void setActionHandlers(List<ActionHandler> handlers) {
        mActionHandlers = handlers;
    }

    /**
     * Dumps only top-level windows and, as a side effect, creates root info for any not yet
     * tracked.
     */
    private void dumpAll() {
        for (AccessibilityWindowInfo window :
                ArcAccessibilityCompatUtilsImpl.getInstance().getWindows(this)) {
            if (window.getParent() != null) continue;
            RootWindowInfo rootInfo =
                    getOrCreateRootWindowInfo(findRootOfWindowInfo(window));
            DumpTreeUtil.dumpWindow(window, rootInfo);
        }
    }

    private void dumpTree(AccessibilityNodeInfo node) {
        if (node == null) return;
        // Looked up by the node's window id, which matches only when that window is a tracked
        // root; otherwise null is passed to the dumper.
        RootWindowInfo rootInfo =
                mWindowIdToRootWindowInfo.get(node.getWindowId());
        DumpTreeUtil.dumpTree(node, rootInfo);
    }
}
