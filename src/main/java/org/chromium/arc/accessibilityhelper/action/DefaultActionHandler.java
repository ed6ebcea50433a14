/*
 * Performs standard accessibility actions on a node and falls back to simulated gestures when a
 * click fails. onAction maps the mojom action type to a framework action and rewrites a focus
 * request into an accessibility focus action, optionally preceded by a real input focus action. It
 * then builds an argument Bundle from the int, string and float parameter maps and performs the
 * action. If performAction returns false for a click or long click, the injected GestureDispatcher
 * sends a double tap, or a double tap and hold, to the node's center, but only when the node
 * already holds accessibility focus.
 */
package org.chromium.arc.accessibilityhelper.action;

import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

import org.chromium.arc.accessibilityhelper.ArcAccessibilityCompatUtilsImpl;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler.ActionResult;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.RootWindowInfo;
import org.chromium.arc.accessibilityhelper.MojomSerializeHelper;
import org.chromium.ax.android.mojom.AccessibilityActionData;

/**
 * Action handler to perform default click actions, including accessibility focus actions.
 */
public class DefaultActionHandler implements ActionHandler {
    /**
     * Supplied by the constructor and used only by checkFocusAndDispatchGesture to inject the
     * fallback gestures.
     */
    final GestureDispatcher mGestureDispatcher;

    public DefaultActionHandler(GestureDispatcher gestureDispatcher) {
        mGestureDispatcher = gestureDispatcher;
    }

    @Override
    public ActionResult onAction(
            AccessibilityActionData data, AccessibilityNodeInfo target, RootWindowInfo rootInfo) {
        AccessibilityNodeInfo.AccessibilityAction action =
                MojomSerializeHelper.mojomActionIdToFrameworkAction(data.actionType);
        // A null result means the mojom type has no framework equivalent, which is reported as
        // NOT_PERFORMED rather than as a failure.
        if (action == null) {
            return ActionResult.NOT_PERFORMED;
        }

        if (action.equals(AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS)) {
            // We want to perform an Android framework focus action just before performing an actual
            // action under some condition to synchronize Android/Chrome focus.
            if (wantFocusSynchronization(target)) {
                // The result of this input focus action is only logged; whether it succeeds or
                // not, the accessibility focus action below still runs.
                boolean result =
                        target.performAction(AccessibilityNodeInfo.AccessibilityAction
                                                     .ACTION_FOCUS.getId());
                if (ArcAccessibilityHelperService.sDebug) {
                    Log.d("ArcAccessibilityHelperService",
                            "Performed focus action for focus synchronization. target = " + target
                                    + ", result = " + result);
                }
            }
            // From here on a focus request is treated as accessibility focus, so ACTION_FOCUS
            // itself is never passed to the main performAction and never reaches the click
            // fallback.
            action = AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS;
        }

        // Each parameter map is optional and a null map is skipped. An entry whose key has no
        // known argument name is logged and dropped instead of failing the whole action. For
        // example, int parameters {1: 3, 2: 7, 99: 0} become SELECTION_START_INT=3 and
        // SELECTION_END_INT=7, with key 99 logged.
        Bundle arguments = new Bundle();
        if (data.intParameters != null) {
            for (Map.Entry<Integer, Integer> entry : data.intParameters.entrySet()) {
                String argKey = getIntParameterString(entry.getKey());
                if (argKey == null) {
                    Log.w("ArcAccessibilityHelperService",
                            "Unexpected action parameter, key=" + entry.getKey());
                    continue;
                }
                arguments.putInt(argKey, entry.getValue());
            }
        }

        if (data.stringParameters != null) {
            for (Map.Entry<Integer, String> entry : data.stringParameters.entrySet()) {
                String argKey = getStringParameterString(entry.getKey());
                if (argKey == null) {
                    Log.w("ArcAccessibilityHelperService",
                            "Unexpected action parameter, key=" + entry.getKey());
                    continue;
                }
                arguments.putString(argKey, entry.getValue());
            }
        }

        if (data.floatParameters != null) {
            for (Map.Entry<Integer, Float> entry : data.floatParameters.entrySet()) {
                String argKey = getFloatParameterString(entry.getKey());
                if (argKey == null) {
                    Log.w("ArcAccessibilityHelperService",
                            "Unexpected action parameter, key=" + entry.getKey());
                    continue;
                }
                arguments.putFloat(argKey, entry.getValue());
            }
        }

        // With no usable arguments the overload without a Bundle is used, so a request whose
        // parameters were all unknown behaves the same as one with none.
        boolean result = arguments.size() > 0 ? target.performAction(action.getId(), arguments) :
                                                target.performAction(action.getId());
        if (ArcAccessibilityHelperService.sDebug) {
            Log.d("ArcAccessibilityHelperService",
                    "performing default action: action = " + action + ", result = " + result
                            + ", target = " + target.toString().replace("\n", "\\n"));
        }

        // The fallback only matters for failed clicks and long clicks; for any other action
        // dispatchFallbackGestureIfPossible returns false and the result stays a failure.
        if (!result) {
            result = dispatchFallbackGestureIfPossible(action, target);
        }

        return result ? ActionResult.PERFORMED_SUCCESS : ActionResult.PERFORMED_FAIL;
    }

    /**
     * Dispatches the gesture on the display of the node's window, but only when the node is
     * already accessibility focused; otherwise it returns false without dispatching. The value
     * returned is the dispatcher's, meaning whether the gesture was dispatched, not whether the
     * node reacted to it.
     */
    private boolean checkFocusAndDispatchGesture(
            GestureDispatcher.Type type, AccessibilityNodeInfo target) {
        boolean result = false;
        if (target.isAccessibilityFocused()) {
            int displayId =
                    ArcAccessibilityCompatUtilsImpl.getInstance().getDisplayId(target.getWindow());

            result = mGestureDispatcher.dispatchGesture(type, displayId, target);
            if (ArcAccessibilityHelperService.sDebug) {
                Log.d("ArcAccessibilityHelperService",
                        "failed to performAction. Dispatched gesture. "
                                + "gestureType: " + type.toString() + " "
                                + "result: " + result);
            }
        } else if (ArcAccessibilityHelperService.sDebug) {
            Log.d("ArcAccessibilityHelperService",
                    "failed to perform Action. Failed to dispatch gesture. "
                            + "Target node is not accessibility focused. "
                            + "gestureType: " + type.toString());
        }

        return result;
    }

    /**
     * Performs gesture simulation as a fallback attempt when the action has failed.
     *
     * @param action the action that has failed
     * @param target the accessibility node info the action is performed on
     * @return true if it has successfully dispatched gesture
     */
    private boolean dispatchFallbackGestureIfPossible(
            AccessibilityNodeInfo.AccessibilityAction action, AccessibilityNodeInfo target) {
        boolean result = false;

        // Click maps to a double tap and long click to a double tap followed by a long hold; every
        // other action gets no gesture and a false result.
        if (AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.equals(action)) {
            result = checkFocusAndDispatchGesture(GestureDispatcher.Type.DOUBLE_TAP, target);
            if (ArcAccessibilityHelperService.sDebug) {
                Log.d("ArcAccessibilityHelperService",
                        "Dispatched double tap gesture. result: " + result);
            }
        } else if (AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK.equals(action)) {
            result = checkFocusAndDispatchGesture(GestureDispatcher.Type.DOUBLE_TAP_AND_HOLD,
                    target);
            if (ArcAccessibilityHelperService.sDebug) {
                Log.d("ArcAccessibilityHelperService",
                        "Dispatch double tap and hold gesture. result: " + result);
            }
        }

        return result;
    }

    /**
     * Returns true when Android/Chrome focus synchronization is needed.
     */
    private static boolean wantFocusSynchronization(AccessibilityNodeInfo target) {
        // Returning false here only skips the preceding input focus step; onAction still performs
        // the accessibility focus action.
        if (!target.isFocusable() || !target.isVisibleToUser()) {
            if (ArcAccessibilityHelperService.sDebug) {
                Log.d("ArcAccessibilityHelperService",
                        "Skipped focus synchronization. target = " + target);
            }
            return false;
        }

        // Items inside a scrollable list are also excluded; isScrollableListItem recognizes them
        // even when they sit under single-child wrappers.
        if (isScrollableListItem(target)) {
            if (ArcAccessibilityHelperService.sDebug) {
                Log.w("ArcAccessibilityHelperService",
                        "Skipped focus synchronization because it's scrollable list item. target = "
                                + target);
            }
            return false;
        }

        return true;
    }

    /**
     * Returns true when the given node looks like a row or component in a scrollable list.
     */
    private static boolean isScrollableListItem(AccessibilityNodeInfo target) {
        // Walks up from the target one ancestor at a time, keeping the pair (child, parent). At
        // each level it checks whether parent is a collection and child a collection item; if both
        // hold, the answer is whether that parent scrolls. For example, with target, then a
        // one-child non-focusable layout, then a list: the first step fails the list test, the
        // layout passes the wrapper test, and the second step checks the layout's item info
        // against the list.
        AccessibilityNodeInfo child = target;
        for (AccessibilityNodeInfo parent = target.getParent(); parent != null;
                child = parent, parent = parent.getParent()) {
            boolean isList = parent.getCollectionInfo() != null;
            // A zero row or column span disqualifies the child as an item even when it has
            // CollectionItemInfo.
            boolean isItem = child.getCollectionItemInfo() != null
                    && child.getCollectionItemInfo().getColumnSpan() > 0
                    && child.getCollectionItemInfo().getRowSpan() > 0;
            if (isList && isItem) {
                return parent.isScrollable();
            }
            // Reaching a parent with several children, or one that is focusable, ends the search
            // with false, so no list above such an ancestor is ever considered.
            if (parent.getChildCount() != 1 || parent.isFocusable()) {
                return false;
            }
        }
        return false;
    }

    // Keys are the mojom action int parameter values.
    private static String getIntParameterString(int key) {
        // Unknown keys return null, which onAction logs and skips. Key 7 is the only one resolved
        // at run time, through the compat utilities rather than from a framework constant.
        switch (key) {
            case 0:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT;
            case 1:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT;
            case 2:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT;
            case 3:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT;
            case 4:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_COLUMN_INT;
            case 5:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_MOVE_WINDOW_X;
            case 6:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_MOVE_WINDOW_Y;
            case 7:
                return ArcAccessibilityCompatUtilsImpl.getInstance()
                        .getActionArgumentPressAndHoldDurationMillisIntKey();
            default:
                return null;
        }
    }

    // Keys are the mojom action string parameter values.
    private static String getStringParameterString(int key) {
        // Key 1 supplies the text for a set-text action; any key other than 0 and 1 yields null.
        switch (key) {
            case 0:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING;
            case 1:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE;
            default:
                return null;
        }
    }

    // Keys are the mojom action float parameter values.
    private static String getFloatParameterString(int key) {
        // Only key 0, the progress value argument, is recognized; every other key yields null.
        switch (key) {
            case 0:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE;
            default:
                return null;
        }
    }
}
