/*
 * Runs the whole service through ServiceHarness. The harness builds Robolectric views, node infos
 * and windows, feeds events to the service and records what reaches the host object mHost. Tests
 * then call the host's methods and await the futures they return. A fresh harness drops every
 * event until the host sets a filter, so tests that expect events set one first. The ids the host
 * sees are assigned by the service rather than taken from Android, which is why assertions use 1
 * for the window and 2 to 4 for its nodes while the event keeps Android's window id 10.
 */
package org.chromium.arc.accessibilityhelper;

import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOWS_CHANGED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
import static android.view.accessibility.AccessibilityWindowInfo.TYPE_APPLICATION;
import static android.view.accessibility.AccessibilityWindowInfo.TYPE_SYSTEM;
import static org.chromium.arc.accessibilityhelper.ServiceHarness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AccessibilityClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.chromium.arc.accessibility.AccessibilityServicesUtil;
import org.chromium.arc.bridge.ChromeHostStandIn;
import org.chromium.ax.android.mojom.AccessibilityActionData;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowKey;
import org.chromium.ax.android.mojom.Rect;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowLog;

/** One test for each job of the service, through the Chrome host stand-in, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class ArcAccessibilityHelperServiceTest {
    /**
     * Extras key under which a notification's root node carries its key; showNotificationSurface
     * sets it to "key1".
     */
    private static final String NOTIFICATION_KEY_EXTRA =
            "org.chromium.arc.ArcNotificationService.WRAPPER_KEY";

    private ServiceHarness mAndroid;
    private ChromeHostStandIn mHost;
    private AccessibilityWindowInfo mWindow;
    private AccessibilityNodeInfo mRoot;
    private EditText mTextView;
    private AccessibilityNodeInfo mText;
    private AccessibilityNodeInfo mButton;
    /**
     * Whether showApp's window is focused. The TalkBack toggles act on a focused application
     * window, and the rules test clears this so showing the app leaves TalkBack alone.
     */
    private boolean mAppFocused = true;

    @Before
    public void setUp() throws Exception {
        // A fresh harness for each test, which also gives a freshly connected host.
        mAndroid = new ServiceHarness();
        mHost = mAndroid.host;
    }

    /** Shows a focused application window with a root, an edit text "Hello" and a plain view. */
    private void showApp(Consumer<AccessibilityNodeInfo> buttonSetup) {
        mWindow = ServiceHarness.window(10, TYPE_APPLICATION, mAppFocused);
        EditText text = new EditText(ServiceHarness.context());
        text.setText("Hello");
        View button = new View(ServiceHarness.context());
        LinearLayout layout = ServiceHarness.screen(text, button);
        mTextView = text;
        mText = mAndroid.node(text, mWindow);
        mButton = mAndroid.node(button, mWindow, buttonSetup);
        // The root's children, the text then the button, show up as ids 3 and 4 in the events.
        mRoot = mAndroid.node(layout, mWindow, mText, mButton);
        mAndroid.show(mRoot, mWindow);
    }

    private void showAppWithFilter(int filter) throws Exception {
        await(mHost.setFilter(filter));
        showApp(node -> {});
    }

    /** Shows a system UI window of the notification "key1", and gives its root. */
    private AccessibilityNodeInfo showNotificationSurface() {
        AccessibilityWindowInfo surface = ServiceHarness.window(20, TYPE_SYSTEM, false);
        // The root is marked as system UI with the notification key, inside an unfocused window of
        // system type.
        AccessibilityNodeInfo root = mAndroid.node(ServiceHarness.screen(), surface, node -> {
            node.setPackageName("com.android.systemui");
            node.getExtras().putCharSequence(NOTIFICATION_KEY_EXTRA, "key1");
        });
        mAndroid.show(root, surface);
        return root;
    }

    private AccessibilityEventData sendFromButton(int eventType) {
        mAndroid.send(eventType, mButton);
        return mAndroid.lastEvent();
    }

    private boolean perform(AccessibilityActionData data) throws Exception {
        return await(mHost.performAction(data));
    }

    /**
     * Node ids in the order the event lists them.
     */
    private static int[] ids(AccessibilityNodeInfoData[] nodes) {
        return Arrays.stream(nodes).mapToInt(node -> node.id).toArray();
    }

    @Test
    public void start_connectsTheHostThroughTheBridgeAndAnswersInit() throws Exception {
        // Initialization has already finished by the time the harness is built.
        assertTrue(mHost.initialized.isDone());
        showAppWithFilter(2);
        assertEquals(1, sendFromButton(TYPE_VIEW_CLICKED).eventType);
    }

    @Test
    public void start_withBridgeVersionBelow21_handsNoInstance() throws Exception {
        // A host reporting bridge version 20 must not get an instance, so it is never initialized.
        ChromeHostStandIn oldHost = new ChromeHostStandIn(20, 1, null);
        new ServiceHarness(oldHost);
        // Waits for the bridge to go idle so the negative check is not made before the service
        // could have answered.
        await(ServiceHarness.bridgeIdle());
        assertFalse(oldHost.initialized.isDone());
    }

    @Test
    public void setFilter_dropsEverythingThenPassesFocusThenEverything() throws Exception {
        showApp(node -> {});
        // With no filter set yet, even a focus event is dropped.
        sendFromButton(TYPE_VIEW_FOCUSED);
        assertEquals(0, mHost.events.size());

        // Filter 1 passes focus events but not clicks, and filter 2 then passes clicks too.
        await(mHost.setFilter(1));
        sendFromButton(TYPE_VIEW_CLICKED);
        assertEquals(0, mHost.events.size());
        sendFromButton(TYPE_VIEW_FOCUSED);
        assertEquals(1, mHost.events.size());

        await(mHost.setFilter(2));
        sendFromButton(TYPE_VIEW_CLICKED);
        assertEquals(2, mHost.events.size());
    }

    @Test
    public void filterAll_sendsTheEventWithTheRootWindowsTree() throws Exception {
        showAppWithFilter(2);
        AccessibilityEventData event = sendFromButton(TYPE_VIEW_CLICKED);

        // The event keeps Android's window id 10, while windowData gives the window its assigned
        // id 1 with root node 2.
        assertEquals(10, event.windowId);
        assertEquals(1, event.windowData.length);
        assertEquals(1, event.windowData[0].windowId);
        assertEquals(2, event.windowData[0].rootNodeId);
        // Root 2, text 3 and button 4. The root's first int list property lists its children, and
        // the text node's string property 2 holds "Hello".
        assertArrayEquals(new int[] {2, 3, 4}, ids(event.nodeData));
        assertArrayEquals(new int[] {3, 4}, event.nodeData[0].intListProperties.get(0));
        assertEquals("Hello", event.nodeData[1].stringProperties.get(2));
        assertEquals(1, event.nodeData[1].windowId);
        // The source is the button that sent the click.
        assertEquals(4, event.sourceId);
    }

    @Test
    public void filterFocus_sendsTheSourceNodeAlone() throws Exception {
        showAppWithFilter(1);
        mAndroid.send(TYPE_VIEW_FOCUSED, mText);
        AccessibilityEventData event = mAndroid.lastEvent();

        // Under filter 1 the event carries only its source node, the text, and an empty (not null)
        // window list; a focus event arrives as type 0.
        assertEquals(0, event.eventType);
        assertArrayEquals(new int[] {event.sourceId}, ids(event.nodeData));
        assertEquals("Hello", event.nodeData[0].stringProperties.get(2));
        assertEquals(0, event.windowData.length);
    }

    @Test
    public void eventWithoutSourceOrWindow_isSentAlone() throws Exception {
        await(mHost.setFilter(2));
        AccessibilityEvent announcement = AccessibilityEvent.obtain(
                AccessibilityEvent.TYPE_ANNOUNCEMENT);
        announcement.getText().add("Saved");
        mAndroid.service.onAccessibilityEvent(announcement);

        AccessibilityEventData event = mAndroid.lastEvent();
        // With no source and no window there are no nodes and the window list is null, unlike the
        // empty list under filter 1. The announcement text is passed through as event text.
        assertEquals(14, event.eventType);
        assertArrayEquals(new String[] {"Saved"}, event.eventText);
        assertEquals(0, event.nodeData.length);
        assertNull(event.windowData);
    }

    @Test
    public void performAction_runsTheStandardActionWithItsArguments() throws Exception {
        showAppWithFilter(2);
        sendFromButton(TYPE_VIEW_CLICKED);

        // Action type 21 with string parameter 1 replaces the edit text's content.
        AccessibilityActionData setText = mAndroid.action(mWindow, mText, 21);
        setText.stringParameters = Map.of(1, "Bye");
        assertTrue(perform(setText));
        assertEquals("Bye", mTextView.getText().toString());

        // A click the plain view refuses, on a node without accessibility focus, answers false.
        assertFalse(perform(mAndroid.action(mWindow, mButton, 4)));
    }

    @Test
    public void performAction_focusRequestSynchronisesInputFocusFirst() throws Exception {
        await(mHost.setFilter(2));
        showApp(node -> node.setFocusable(true));
        sendFromButton(TYPE_VIEW_CLICKED);

        // A focus request on a focusable node outside any list gives input focus first, then
        // accessibility focus.
        perform(mAndroid.action(mWindow, mButton, 0));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_FOCUS,
                             AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS),
                shadowOf(mButton).getPerformedActions());
    }

    @Test
    public void refusedClickOnAccessibilityFocusedNode_dispatchesDoubleTapAtItsCentre()
            throws Exception {
        await(mHost.setFilter(2));
        showApp(node -> {
            node.setAccessibilityFocused(true);
            // The button holds accessibility focus and spans x 100 to 300 and y 200 to 400, so its
            // centre is (200, 300).
            node.setBoundsInScreen(new android.graphics.Rect(100, 200, 300, 400));
        });
        sendFromButton(TYPE_VIEW_CLICKED);

        // The plain view refuses the click, but because the node has accessibility focus the
        // service dispatches a gesture and answers true.
        assertTrue(perform(mAndroid.action(mWindow, mButton, 4)));
        List<GestureDispatch> gestures = shadowOf(mAndroid.service).getGesturesDispatched();
        assertEquals(1, gestures.size());
        GestureDescription tap = gestures.get(0).description();
        // The gesture has two strokes. The second is a point at the centre that starts after the
        // tap timeout plus the minimum double-tap gap.
        assertEquals(2, tap.getStrokeCount());
        RectF point = new RectF();
        tap.getStroke(1).getPath().computeBounds(point, true);
        assertEquals(new RectF(200, 300, 200, 300), point);
        assertEquals(ViewConfiguration.getTapTimeout() + ViewConfiguration.getDoubleTapMinTime(),
                tap.getStroke(1).getStartTime());

        // A node without accessibility focus gets no gesture.
        assertFalse(perform(mAndroid.action(mWindow, mRoot, 4)));
        assertEquals(1, gestures.size());
    }

    @Test
    public void customAction_isPerformedByItsAndroidId() throws Exception {
        int archive = 0x7f0a0001;
        await(mHost.setFilter(2));
        showApp(node -> {
            node.addAction(new AccessibilityAction(archive, "Archive"));
            shadowOf(node).setOnPerformActionListener((action, arguments) -> action == archive);
        });
        // Node 2 of the event is the button. Its custom action carries a mapped id rather than the
        // Android one.
        AccessibilityNodeInfoData button = sendFromButton(TYPE_VIEW_CLICKED).nodeData[2];
        assertEquals("Archive", button.customActions[0].label);

        AccessibilityActionData data = mAndroid.action(mWindow, mButton, 30);
        data.customActionId = button.customActions[0].id;
        // The mapped id resolves back to the Android id, which is the only action the button
        // performs.
        assertTrue(perform(data));
        assertEquals(List.of(archive), shadowOf(mButton).getPerformedActions());
    }

    @Test
    public void spanAction_clicksTheSpanThroughTheConnection() throws Exception {
        SpannableString text = new SpannableString("Read the terms");
        AccessibilityClickableSpan span = new AccessibilityClickableSpan(42);
        // The span covers "terms", characters 9 to 14.
        text.setSpan(span, 9, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        await(mHost.setFilter(2));
        showApp(node -> node.setText(text));
        // As Android's getText does, the span carries the node's connection.
        span.copyConnectionDataFrom(mButton);
        // The span's text becomes the label of a custom action on the button.
        AccessibilityNodeInfoData button = sendFromButton(TYPE_VIEW_CLICKED).nodeData[2];
        assertEquals("terms", button.customActions[0].label);

        AccessibilityActionData data = mAndroid.action(mWindow, mButton, 30);
        data.customActionId = button.customActions[0].id;
        assertTrue(perform(data));
        // The click reaches the node as the platform's internal click-on-clickable-span action.
        assertEquals(List.of(com.android.internal.R.id.accessibilityActionClickOnClickableSpan),
                shadowOf(mButton).getPerformedActions());
    }

    @Test
    public void spanAction_opensAUrlSpanInANewTask() throws Exception {
        SpannableString description = new SpannableString("See help");
        // A URL span over "help", placed in the content description rather than the text.
        description.setSpan(new URLSpan("https://example.org/help"), 4, 8, 0);
        await(mHost.setFilter(2));
        showApp(node -> node.setContentDescription(description));
        int spanActionId = sendFromButton(TYPE_VIEW_CLICKED).nodeData[2].customActions[0].id;
        AccessibilityActionData data = mAndroid.action(mWindow, mButton, 30);
        data.customActionId = spanActionId;

        assertTrue(perform(data));
        // The started intent carries the span's URL as its data and has FLAG_ACTIVITY_NEW_TASK
        // set.
        Intent intent = shadowOf(ServiceHarness.context()).getNextStartedActivity();
        assertEquals("https://example.org/help", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void refreshWithExtraData_answersTheTextRangesBoundsRelativeToTheNode()
            throws Exception {
        await(mHost.setFilter(2));
        showApp(node -> {
            node.setText("Hello");
            // The text has five characters, and the node's bounds start at (100, 300).
            node.setBoundsInScreen(new android.graphics.Rect(100, 300, 400, 340));
        });
        RectF[] boxes = new RectF[5];
        // Character i occupies x 100+10i to 110+10i and y 305 to 325.
        for (int i = 0; i < 5; i++) boxes[i] = new RectF(100 + 10 * i, 305, 110 + 10 * i, 325);
        mAndroid.connection.setCharacterBoxes(mButton, boxes);
        sendFromButton(TYPE_VIEW_CLICKED);

        AccessibilityActionData range = mAndroid.action(mWindow, mButton, 0);
        range.startIndex = 1;
        range.endIndex = 3;
        // Characters 1 and 2 together span x 110 to 130 and y 305 to 325. Subtracting the node's
        // corner (100, 300) gives (10, 5, 30, 25).
        Rect bounds = await(mHost.refreshWithExtraData(range));
        assertArrayEquals(new int[] {10, 5, 30, 25},
                new int[] {bounds.left, bounds.top, bounds.right, bounds.bottom});

        // A range past the text has no boxes; a node without text is not asked.
        range.startIndex = 5;
        range.endIndex = 6;
        assertNull(await(mHost.refreshWithExtraData(range)));
        assertNull(await(mHost.refreshWithExtraData(mAndroid.action(mWindow, mRoot, 0))));
    }

    @Test
    public void requestSendAccessibilityTree_sendsTheRootsTreeByWindowOrTaskId()
            throws Exception {
        showAppWithFilter(2);
        AccessibilityWindowKey byWindow = new AccessibilityWindowKey();
        byWindow.setWindowId(10);
        // Looked up by window id, the tree goes out with the window's assigned id 1 as its source
        // and all three nodes.
        await(mHost.requestSendAccessibilityTree(byWindow));
        AccessibilityEventData event = mAndroid.lastEvent();
        assertEquals(22, event.eventType);
        assertEquals(10, event.windowId);
        assertEquals(1, event.sourceId);
        assertArrayEquals(new int[] {2, 3, 4}, ids(event.nodeData));

        // Every window reports task id -1 here.
        AccessibilityWindowKey byTask = new AccessibilityWindowKey();
        byTask.setTaskId(-1);
        await(mHost.requestSendAccessibilityTree(byTask));
        // The task lookup sends one more event, again for window 10.
        assertEquals(2, mHost.events.size());
        assertEquals(10, mAndroid.lastEvent().windowId);
    }

    @Test
    public void nativeChromeVoxSupport_turnsTalkBackOnAndOffForTheFocusedApp() throws Exception {
        // A TalkBack version the util accepts for ARC.
        ServiceHarness.installTalkBack("12.1.0");
        showAppWithFilter(2);

        // Turning native ChromeVox support off for the focused app turns TalkBack on, and turning
        // it on turns TalkBack off. Both calls answer 0, and each toggle is reported to the host.
        assertEquals(0, (int) await(mHost.setNativeChromeVoxArcSupportForFocusedWindow(false)));
        assertTrue(ServiceHarness.isTalkBackEnabled());
        assertEquals(0, (int) await(mHost.setNativeChromeVoxArcSupportForFocusedWindow(true)));
        assertFalse(ServiceHarness.isTalkBackEnabled());
        assertEquals(List.of("onToggleNativeChromeVoxArcSupport(false)",
                             "onToggleNativeChromeVoxArcSupport(true)"), mHost.calls);
    }

    @Test
    public void nativeChromeVoxSupport_answersItsFailureCodes() throws Exception {
        showAppWithFilter(1);
        // 2: disabling ChromeVox without TalkBack.
        assertEquals(2, (int) await(mHost.setNativeChromeVoxArcSupportForFocusedWindow(false)));
        // 4, once: the installed TalkBack does not support ARC.
        ServiceHarness.installTalkBack("14.0.0");
        assertEquals(4, (int) await(mHost.setNativeChromeVoxArcSupportForFocusedWindow(false)));
        // 3: outside filter 2 nothing changes.
        assertEquals(3, (int) await(mHost.setNativeChromeVoxArcSupportForFocusedWindow(false)));
        // 1: no focused application window.
        mAndroid.show(mRoot, ServiceHarness.window(10, TYPE_APPLICATION, false));
        assertEquals(1, (int) await(mHost.setNativeChromeVoxArcSupportForFocusedWindow(true)));
        // None of the failed calls left TalkBack enabled.
        assertFalse(ServiceHarness.isTalkBackEnabled());
    }

    @Test
    public void setExploreByTouchEnabled_clearsAndSetsTheFlagInTheServiceInfo() throws Exception {
        int flag = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        // The harness's service info starts with touch exploration requested.
        assertTrue((mAndroid.connection.getServiceInfo().flags & flag) != 0);
        await(mHost.setExploreByTouchEnabled(false));
        assertEquals(0, mAndroid.connection.getServiceInfo().flags & flag);
        await(mHost.setExploreByTouchEnabled(true));
        assertTrue((mAndroid.connection.getServiceInfo().flags & flag) != 0);
    }

    @Test
    public void notificationSurface_isReportedWhenShownAndWhenItsWindowIsGone() throws Exception {
        await(mHost.setFilter(2));
        AccessibilityNodeInfo surfaceRoot = showNotificationSurface();
        // A state change from the surface's root carries its key and task -1, and reports the
        // notification as shown (state 0).
        mAndroid.send(TYPE_WINDOW_STATE_CHANGED, surfaceRoot);
        AccessibilityEventData event = mAndroid.lastEvent();
        assertEquals("key1", event.notificationKey);
        assertEquals(-1, event.taskId);
        assertEquals(List.of("onNotificationStateChanged(key1, 0)"), mHost.calls);

        // Showing the app replaces the surface's window, so the next windows change reports the
        // notification as gone (state 1).
        showApp(node -> {});
        mAndroid.service.onAccessibilityEvent(AccessibilityEvent.obtain(TYPE_WINDOWS_CHANGED));
        assertEquals("onNotificationStateChanged(key1, 1)", mHost.calls.get(1));
    }

    @Test
    public void close_closesTheHostAndLaterEventsAreDropped() throws Exception {
        await(mHost.closeInstance());
        assertClosedAndDroppingEvents();
    }

    @Test
    public void connectionError_closesTheHostAndLaterEventsAreDropped() throws Exception {
        await(mHost.raiseConnectionError());
        assertClosedAndDroppingEvents();
    }

    private void assertClosedAndDroppingEvents() throws Exception {
        // After a close or a connection error the host has been closed once. Even with filter 2
        // set again, nothing more reaches it.
        assertEquals(List.of("close()"), mHost.calls);
        showAppWithFilter(2);
        sendFromButton(TYPE_VIEW_CLICKED);
        assertEquals(0, mHost.events.size());
    }

    @Test
    public void debugMarkerFile_turnsOnTreeDumps() throws Exception {
        // The marker must exist before the service starts, which is why a second harness is built
        // after creating it.
        File marker = new File(ServiceHarness.context().getFilesDir(), "enable_debug_logging");
        assertTrue(marker.createNewFile());
        mAndroid = new ServiceHarness();
        mHost = mAndroid.host;
        assertTrue(ArcAccessibilityHelperService.sDebug);

        await(mHost.setFilter(2));
        // The button is labelled by the text node, which the dump shows as labeledBy=3.
        showApp(node -> shadowOf(node).setLabeledBy(mText));
        // A tree request for a window that no event has shown yet dumps it without ids.
        AccessibilityWindowKey byWindow = new AccessibilityWindowKey();
        byWindow.setWindowId(10);
        await(mHost.requestSendAccessibilityTree(byWindow));
        assertEquals(22, mAndroid.lastEvent().eventType);

        // This state change dumps the tree to the DumpTreeUtil log, including the text node's
        // "Hello" and the labelled-by link given as an id.
        sendFromButton(TYPE_WINDOW_STATE_CHANGED);
        assertTrue(ShadowLog.getLogsForTag("DumpTreeUtil").stream()
                .anyMatch(log -> log.msg.contains("[Hello]")));
        assertTrue(ShadowLog.getLogsForTag("DumpTreeUtil").stream()
                .anyMatch(log -> log.msg.contains("labeledBy=3")));
        // Removes the marker so it is not left in the files directory.
        marker.delete();
    }

    @Test
    public void onDestroy_leavesTalkBackOff() throws Exception {
        ServiceHarness.installTalkBack("12.1.0");
        // TalkBack starts enabled, so the check below shows that onDestroy itself turns it off.
        AccessibilityServicesUtil.setEnabled(
                ServiceHarness.context(), AccessibilityServicesUtil.TALK_BACK_SERVICE, true);
        mAndroid.service.onDestroy();
        assertFalse(ServiceHarness.isTalkBackEnabled());
    }

    // Rules

    @Test
    public void talkBackOn_suppressesNoSourceEventsAndAppTreesButNotNotifications()
            throws Exception {
        // An unfocused window leaves TalkBack as it is.
        mAppFocused = false;
        showAppWithFilter(2);
        AccessibilityServicesUtil.setEnabled(
                ServiceHarness.context(), AccessibilityServicesUtil.TALK_BACK_SERVICE, true);
        // The windows-changed event rereads the setting and is itself suppressed.
        mAndroid.service.onAccessibilityEvent(AccessibilityEvent.obtain(TYPE_WINDOWS_CHANGED));
        sendFromButton(TYPE_VIEW_CLICKED);
        assertEquals(0, mHost.events.size());

        AccessibilityNodeInfo surfaceRoot = showNotificationSurface();
        // A notification surface's events still go through while TalkBack is on.
        mAndroid.send(TYPE_VIEW_CLICKED, surfaceRoot);
        assertEquals("key1", mAndroid.lastEvent().notificationKey);
    }

    @Test
    public void unsupportedEventType_isNotSent() throws Exception {
        showAppWithFilter(2);
        // A scroll-target event is not forwarded, even under filter 2.
        sendFromButton(AccessibilityEvent.TYPE_VIEW_TARGETED_BY_SCROLL);
        assertEquals(0, mHost.events.size());
    }
}
