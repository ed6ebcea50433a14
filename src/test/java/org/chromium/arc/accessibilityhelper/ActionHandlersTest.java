/*
 * Drives the action handlers directly on bare AccessibilityNodeInfo objects, whose shadows record
 * every action performed on them. A handler answers NOT_PERFORMED when it does not take a request,
 * such as the default handler given a custom action or the custom handler given a click or an
 * unmapped id. Otherwise it answers PERFORMED_SUCCESS or PERFORMED_FAIL. The custom and span
 * handlers resolve ids through a shared RootWindowInfo, so a test first registers mappings with
 * its getOrCreate methods and then sends the ids those return.
 */
package org.chromium.arc.accessibilityhelper;

import static org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler.ActionResult.NOT_PERFORMED;
import static org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler.ActionResult.PERFORMED_FAIL;
import static org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler.ActionResult.PERFORMED_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityNodeInfo.CollectionInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.RootWindowInfo;
import org.chromium.arc.accessibilityhelper.action.CustomActionHandler;
import org.chromium.arc.accessibilityhelper.action.DefaultActionHandler;
import org.chromium.arc.accessibilityhelper.action.SpanActionHandler;
import org.chromium.ax.android.mojom.AccessibilityActionData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the action handlers that performAction asks in turn. */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlersTest {
    /**
     * A focused application window shared by every handler call in a test; its RootWindowInfo
     * holds the custom and span id mappings the handlers resolve.
     */
    private final RootWindowInfo mRoot = new RootWindowInfo(
            ServiceHarness.window(5, AccessibilityWindowInfo.TYPE_APPLICATION, true));
    private final DefaultActionHandler mDefault = new DefaultActionHandler(null);

    private static AccessibilityActionData action(int actionType) {
        AccessibilityActionData data = new AccessibilityActionData();
        data.actionType = actionType;
        return data;
    }

    /**
     * Builds a request of action type 30, the type the custom and span handlers act on, carrying
     * an already mapped id.
     */
    private static AccessibilityActionData customAction(int customActionId) {
        AccessibilityActionData data = action(30);
        data.customActionId = customActionId;
        return data;
    }

    @Test
    public void defaultAction_passesKnownParametersAndDropsUnknownKeys() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        AccessibilityActionData selection = action(17);
        // Keys 1 and 2 become the selection start and end arguments (2 and 5), and key 99 matches
        // no argument and is dropped.
        selection.intParameters = Map.of(1, 2, 2, 5, 99, 0);
        assertEquals(PERFORMED_SUCCESS, mDefault.onAction(selection, node, mRoot));
        // With only the unknown key the selection is still performed.
        selection.intParameters = Map.of(99, 0);
        assertEquals(PERFORMED_SUCCESS, mDefault.onAction(selection, node, mRoot));
        // A custom action is left for another handler, so nothing is performed on the node.
        assertEquals(NOT_PERFORMED, mDefault.onAction(customAction(1), node, mRoot));

        List<Pair<Integer, Bundle>> performed = shadowOf(node).getPerformedActionsWithArgs();
        // Two recorded actions, one for each selection request; the custom action added none.
        assertEquals(2, performed.size());
        assertEquals(AccessibilityNodeInfo.ACTION_SET_SELECTION, (int) performed.get(0).first);
        Bundle arguments = performed.get(0).second;
        assertEquals(Set.of(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT,
                            AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT),
                arguments.keySet());
        assertEquals(5, arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
        // With only unknown keys the action goes without arguments.
        assertNull(performed.get(1).second);
    }

    @Test
    public void focusRequest_skipsInputFocusForAnItemOfAScrollableList() {
        AccessibilityNodeInfo target = AccessibilityNodeInfo.obtain();
        target.setFocusable(true);
        target.setVisibleToUser(true);
        // The item sits under a wrapper with one child, which is the list's item.
        AccessibilityNodeInfo wrapper = AccessibilityNodeInfo.obtain();
        // Marks the wrapper as a collection item at row 0, column 0, spanning one row and one
        // column.
        wrapper.setCollectionItemInfo(CollectionItemInfo.obtain(0, 1, 0, 1, false));
        shadowOf(wrapper).addChild(target);
        AccessibilityNodeInfo list = AccessibilityNodeInfo.obtain();
        // A list of three rows and one column that holds the wrapper.
        list.setCollectionInfo(CollectionInfo.obtain(3, 1, false));
        list.setScrollable(true);
        shadowOf(list).addChild(wrapper);

        // While the list scrolls, the focus request gives only accessibility focus. Once it no
        // longer scrolls, input focus comes first, as the three recorded actions show.
        mDefault.onAction(action(0), target, mRoot);
        list.setScrollable(false);
        mDefault.onAction(action(0), target, mRoot);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                             AccessibilityNodeInfo.ACTION_FOCUS,
                             AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS),
                shadowOf(target).getPerformedActions());
    }

    @Test
    public void customAction_isNotPerformedUnlessMappedAndFailsUnlessOffered() {
        CustomActionHandler handler = new CustomActionHandler();
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // The node offers one custom action under this Android id.
        node.addAction(new AccessibilityAction(0x7f0a0001, "Archive"));
        // Every action performed on the node reports failure, so even the offered action ends in
        // PERFORMED_FAIL.
        shadowOf(node).setOnPerformActionListener((action, arguments) -> false);
        // Both Android ids get mapped ids, but only the first is offered by the node.
        int offered = mRoot.getOrCreateAndroidCustomActionId(0x7f0a0001);
        int notOffered = mRoot.getOrCreateAndroidCustomActionId(0x7f0a0002);

        // A click is not a custom action and 99 maps to no Android id, so neither request is
        // taken.
        assertEquals(NOT_PERFORMED, handler.onAction(action(4), node, mRoot));
        assertEquals(NOT_PERFORMED, handler.onAction(customAction(99), node, mRoot));
        // An id that is mapped but not offered by the node fails without performing anything, as
        // the single recorded action shows.
        assertEquals(PERFORMED_FAIL, handler.onAction(customAction(notOffered), node, mRoot));
        assertEquals(PERFORMED_FAIL, handler.onAction(customAction(offered), node, mRoot));
        assertEquals(List.of(0x7f0a0001), shadowOf(node).getPerformedActions());
    }

    @Test
    public void spanAction_failsForAMissingPlainOrRelativeSpan() {
        SpanActionHandler handler = new SpanActionHandler(null);
        SpannableString text = new SpannableString("Open docs or help");
        // A URL span with a relative address covers "docs" (5 to 9), and a plain ClickableSpan
        // covers "help" (13 to 17).
        text.setSpan(new URLSpan("docs/index.html"), 5, 9, 0);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {}
        }, 13, 17, 0);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);

        // An id that no span was registered under is not taken.
        assertEquals(NOT_PERFORMED, handler.onAction(customAction(1), node, mRoot));
        // Each registration records a range, its text and a last argument. The "mail" entry
        // differs from the node's text at 5 to 9, and the last entry passes 3 where the others
        // pass 2.
        int relativeUrl = mRoot.getOrCreateSpanCustomActionId(1, 5, 9, "docs", 2);
        int plain = mRoot.getOrCreateSpanCustomActionId(1, 13, 17, "help", 2);
        int changed = mRoot.getOrCreateSpanCustomActionId(1, 5, 9, "mail", 2);
        int otherProperty = mRoot.getOrCreateSpanCustomActionId(1, 5, 9, "docs", 3);
        // All four ids are mapped and so taken, yet each fails. Two match a real span that is
        // relative or plain, and two describe a span the node does not have.
        for (int id : new int[] {relativeUrl, plain, changed, otherProperty}) {
            assertEquals(PERFORMED_FAIL, handler.onAction(customAction(id), node, mRoot));
        }
    }
}
