/*
 * Tests how MojomSerializeHelper turns Android windows, nodes and events into mojom data, and how
 * RootWindowInfo hands out Chrome ids. Each test builds nodes and windows through Robolectric
 * shadows, so children and cycles can be wired freely. Trees go through serializeTree, which
 * appends windows and nodes to the two output lists in visit order and records ids in a
 * RootWindowInfo. Single nodes and events go through serializeNode and serializeEvent, and the
 * results are read back by property index.
 */
package org.chromium.arc.accessibilityhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.RootWindowInfo;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowInfoData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Chrome ids per root window, and the serialization of trees and events. */
@RunWith(RobolectricTestRunner.class)
public class MojomSerializeHelperTest {
    /**
     * Output lists that serializeTree appends to. JUnit makes a new instance for each test, so
     * each test starts with both empty.
     */
    private final List<AccessibilityWindowInfoData> mWindows = new ArrayList<>();
    private final List<AccessibilityNodeInfoData> mNodes = new ArrayList<>();

    /**
     * Every node gets source window 5, the id that serialize gives its window, and is visible
     * unless a test hides it. Children are added through the shadow, which lets tests add a node
     * as a child of its own descendant.
     */
    private static AccessibilityNodeInfo node(int viewId, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSourceNodeId(AccessibilityNodeInfo.makeNodeId(viewId, -1), 5);
        node.setVisibleToUser(true);
        for (AccessibilityNodeInfo child : children) shadowOf(node).addChild(child);
        return node;
    }

    /**
     * An unfocused application window whose root is set through the shadow; a null root is fine
     * for tests that only need the id.
     */
    private static AccessibilityWindowInfo window(int id, AccessibilityNodeInfo root) {
        AccessibilityWindowInfo window = ServiceHarness.window(
                id, AccessibilityWindowInfo.TYPE_APPLICATION, false);
        shadowOf(window).setRoot(root);
        return window;
    }

    /**
     * Always serializes into window 5, with a RootWindowInfo built from that window, and returns
     * it so tests can map the Chrome ids back.
     */
    private RootWindowInfo serialize(AccessibilityNodeInfo root) {
        AccessibilityWindowInfo window = window(5, root);
        RootWindowInfo rootInfo = new RootWindowInfo(window);
        MojomSerializeHelper.serializeTree(window, mWindows, mNodes, rootInfo);
        return rootInfo;
    }

    /**
     * The click handler does nothing; the spans tests only need a ClickableSpan to be present.
     */
    private static ClickableSpan clickable() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {}
        };
    }

    @Test
    public void rootWindowInfo_issuesChromeIdsPerRootAndMapsThemBack() {
        AccessibilityWindowInfo window = window(5, null);
        RootWindowInfo root = new RootWindowInfo(window);
        // Windows and nodes share one counter; a node keeps its id across copies.
        assertEquals(1, root.getOrCreateChromeIdForWindow(window));
        // The second node(100) is a fresh object with the same source id, so the lookup is by
        // Android node id and not by object.
        assertEquals(2, root.getOrCreateChromeIdForNode(node(100)));
        assertEquals(2, root.getOrCreateChromeIdForNode(node(100)));
        // Window 6 continues the shared counter after node 2. The new window 5 object that follows
        // gets 1 again, so windows are looked up by their id.
        assertEquals(3, root.getOrCreateChromeIdForWindow(window(6, null)));
        assertEquals(1, root.getOrCreateChromeIdForWindow(window(5, null)));
        assertEquals(-1, root.getOrCreateChromeIdForNode(null));
        assertEquals(-1, root.getOrCreateChromeIdForWindow(null));
        assertEquals(AccessibilityNodeInfo.makeNodeId(100, -1), (long) root.getAndroidNodeId(2));
        // Id 1 belongs to a window, so no Android node id maps back from it.
        assertNull(root.getAndroidNodeId(1));
        // A fresh RootWindowInfo restarts at 1, so ids are only unique within one root.
        assertEquals(1, new RootWindowInfo(window).getOrCreateChromeIdForNode(node(100)));

        // Custom actions and spans share a counter of their own.
        assertEquals(1, root.getOrCreateAndroidCustomActionId(42));
        // The span call gets 2, following Android action 42's 1 on the same counter.
        assertEquals(2, root.getOrCreateSpanCustomActionId(2, 0, 3, "Tap", 2));
        assertEquals(1, root.getOrCreateAndroidCustomActionId(42));
        assertEquals(2, root.getOrCreateSpanCustomActionId(2, 0, 3, "Tap", 2));
        // Differs from the earlier span call only in the last argument, so it is a new entry and
        // takes 3.
        assertEquals(3, root.getOrCreateSpanCustomActionId(2, 0, 3, "Tap", 3));
        assertEquals(42, (int) root.getCustomActionId(1));
        // Id 2 came from a span, so it maps to a span object and not to an Android action id.
        assertNull(root.getCustomActionId(2));
        assertNull(root.getSpanObject(1));
        assertEquals("Tap", root.getSpanObject(2).mString);
    }

    @Test
    public void serializeTree_listsChildrenInPreOrderAndStopsAtCycles() {
        AccessibilityNodeInfo leaf = node(3);
        AccessibilityNodeInfo middle = node(2, leaf);
        // Pre-order visit order is root, middle, leaf, then node 4, so the root window takes
        // Chrome id 1 and these nodes take 2, 3, 4 and 5.
        AccessibilityNodeInfo root = node(1, middle, node(4));
        // The leaf points back at the root and twice at the middle node.
        shadowOf(leaf).addChild(root);
        shadowOf(leaf).addChild(middle);

        serialize(root);
        assertEquals(1, mWindows.size());
        assertEquals(2, mWindows.get(0).rootNodeId);
        assertNull(mWindows.get(0).intListProperties.get(0));
        assertEquals(4, mNodes.size());
        // The root lists middle (3) and node 4 (5); leaf took 4 in between because the walk goes
        // depth first.
        assertArrayEquals(new int[] {3, 5}, mNodes.get(0).intListProperties.get(0));
        assertArrayEquals(new int[] {4}, mNodes.get(1).intListProperties.get(0));
        // The leaf's links to the root and the middle node are dropped because both were already
        // visited. It gets an empty array, not null, since it has children on the Android side.
        assertArrayEquals(new int[] {}, mNodes.get(2).intListProperties.get(0));
        // Node 4 has no children at all, and that gives null instead of an empty array.
        assertNull(mNodes.get(3).intListProperties.get(0));
    }

    @Test
    public void serializeTree_walksChildWindowsOnceEach() {
        AccessibilityWindowInfo root = window(5, node(1));
        AccessibilityWindowInfo child = window(6, node(2));
        // The child window is linked only through the shadow of the root window.
        shadowOf(root).addChild(child);
        // The child window lists its parent again.
        shadowOf(child).addChild(root);

        MojomSerializeHelper.serializeTree(root, mWindows, mNodes, new RootWindowInfo(root));
        assertEquals(2, mWindows.size());
        assertArrayEquals(new int[] {mWindows.get(1).windowId},
                mWindows.get(0).intListProperties.get(0));
        // As with nodes, the back link to the parent is dropped and leaves an empty list rather
        // than null.
        assertArrayEquals(new int[] {}, mWindows.get(1).intListProperties.get(0));
        // Index 2 of the child's int properties holds the parent's Chrome window id.
        assertEquals(mWindows.get(0).windowId, (int) mWindows.get(1).intProperties.get(2));
        assertEquals(2, mNodes.size());
        assertEquals(mWindows.get(1).windowId, mNodes.get(1).windowId);
    }

    @Test
    public void serializeTree_inheritsVisibilityAndFlipsBounds() {
        AccessibilityNodeInfo hidden = node(2, node(3));
        // The hidden node's child is still set visible by node(), but index 11 must report it as
        // hidden.
        hidden.setVisibleToUser(false);
        // Left is greater than right and top greater than bottom, so the bounds arrive reversed.
        hidden.setBoundsInScreen(new Rect(30, 50, 10, 20));

        serialize(node(1, hidden));
        assertTrue(mNodes.get(0).booleanProperties.get(11));
        assertFalse(mNodes.get(1).booleanProperties.get(11));
        assertFalse(mNodes.get(2).booleanProperties.get(11));
        org.chromium.ax.android.mojom.Rect bounds = mNodes.get(1).boundsInScreen;
        // The serialized rect is reordered to 10, 20, 30, 50, with each axis running from its
        // smaller to its larger value.
        assertArrayEquals(new int[] {10, 20, 30, 50},
                new int[] {bounds.left, bounds.top, bounds.right, bounds.bottom});
    }

    @Test
    public void serializeNode_splitsStandardAndCustomActions() {
        AccessibilityNodeInfo node = node(1);
        node.addAction(AccessibilityAction.ACTION_CLICK);
        node.addAction(new AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "Next"));
        node.addAction(new AccessibilityAction(0x7f0a0001, "Archive"));
        // A non-standard id with no label; the asserts below show it lands in neither action list.
        node.addAction(new AccessibilityAction(0x7f0a0002, null));

        AccessibilityNodeInfoData data = MojomSerializeHelper.serializeNode(
                node, new RootWindowInfo(window(5, null)), true);
        assertEquals(2, data.standardActions.length);
        // The click action carries mojom id 4 and keeps its null label; scroll forward carries 12
        // and keeps "Next".
        assertEquals(4, data.standardActions[0].id);
        assertNull(data.standardActions[0].label);
        assertEquals(12, data.standardActions[1].id);
        assertEquals("Next", data.standardActions[1].label);
        assertEquals(1, data.customActions.length);
        // The labelled non-standard action becomes the root's first custom action, so it gets id 1
        // from the root's counter.
        assertEquals(1, data.customActions[0].id);
        assertEquals("Archive", data.customActions[0].label);
        assertFalse(data.isVirtualNode);
    }

    @Test
    public void serializeNode_takesSpansFromTheDescriptionBeforeTheText() {
        SpannableString text = new SpannableString("Tap here");
        // The span covers "here", characters 4 to 8 of "Tap here".
        text.setSpan(clickable(), 4, 8, 0);
        SpannableString description = new SpannableString("Help");
        description.setSpan(clickable(), 0, 4, 0);
        AccessibilityNodeInfo both = node(1);
        both.setText(text);
        both.setContentDescription(description);
        AccessibilityNodeInfo textOnly = node(2);
        textOnly.setText(text);
        RootWindowInfo root = new RootWindowInfo(window(5, null));

        AccessibilityNodeInfoData data = MojomSerializeHelper.serializeNode(both, root, true);
        assertEquals(1, data.customActions.length);
        assertEquals("Help", data.customActions[0].label);
        assertEquals(3, root.getSpanObject(data.customActions[0].id).mSourceProperty);

        data = MojomSerializeHelper.serializeNode(textOnly, root, true);
        assertEquals("here", data.customActions[0].label);
        // With only text, the span comes from the text, reported under key 2, the one printed as
        // text.
        assertEquals(2, root.getSpanObject(data.customActions[0].id).mSourceProperty);
    }

    @Test
    public void serializeEvent_sendsContentChangeTypesOnlyForContentAndStateChanges() {
        AccessibilityEvent event =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT
                | AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
                | AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION);
        AccessibilityEventData data =
                MojomSerializeHelper.serializeEvent(event, 1, null, null, null, null, -1);
        // Each of the three change flags set above gives one entry in the list at index 0.
        assertArrayEquals(new int[] {2, 3, 1}, data.intListProperties.get(0));

        event.setEventType(AccessibilityEvent.TYPE_VIEW_CLICKED);
        data = MojomSerializeHelper.serializeEvent(event, 1, null, null, null, null, -1);
        // For a click event the whole int list map is null, not merely missing key 0.
        assertNull(data.intListProperties);
    }

    @Test
    public void serializeEvent_leavesOutWhatIsMinusOne() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
        event.setScrollY(40);
        event.setAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        // The empty string is dropped from the event text, leaving only "Page 2".
        event.getText().addAll(Arrays.asList("", "Page 2"));

        AccessibilityEventData data =
                MojomSerializeHelper.serializeEvent(event, -1, null, null, null, null, 7);
        // A source id of -1 is sent as 0, and the last argument, 7, becomes the task id.
        assertEquals(0, data.sourceId);
        assertEquals(7, data.taskId);
        assertArrayEquals(new String[] {"Page 2"}, data.eventText);
        assertEquals(0, data.nodeData.length);
        assertNull(data.windowData);
        // Index 0 holds the action's mojom id, 12, the same id that scroll forward gets in the
        // actions test; index 6 holds the scroll Y of 40.
        assertEquals(12, (int) data.intProperties.get(0));
        assertEquals(40, (int) data.intProperties.get(6));
        // Indices and scroll deltas are -1 unless set; scroll positions start at 0.
        assertEquals(Set.of(0, 5, 6, 7, 8), data.intProperties.keySet());

        // An action without a standard mojom id falls back to 30.
        event.setAction(0x7f0a0001);
        data = MojomSerializeHelper.serializeEvent(event, -1, null, null, null, null, 7);
        // The same event with an action that has no standard mojom id.
        assertEquals(30, (int) data.intProperties.get(0));
    }
}
