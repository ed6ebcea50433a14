/*
 * Converts Android accessibility events, windows and node trees into the mojom structures sent to
 * Chrome. Framework constants become mojom integers, and most attributes go into integer-keyed
 * boolean, int, string and int-list property maps. The service calls serializeTree to walk a
 * window, its node tree and its child windows depth first, appending window and node records to
 * lists the caller owns, and serializeEvent wraps an event around such lists. Every window, node
 * and custom action id comes from the shared RootWindowInfo, so references such as labels, anchors
 * and traversal order use the same ids as the nodes they point to. Framework objects obtained
 * during the walk are recycled once their subtree is finished.
 */
package org.chromium.arc.accessibilityhelper;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.chromium.ax.android.mojom.AccessibilityActionInAndroid;
import org.chromium.ax.android.mojom.AccessibilityCollectionInfoData;
import org.chromium.ax.android.mojom.AccessibilityCollectionItemInfoData;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.chromium.ax.android.mojom.AccessibilityRangeInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowInfoData;

/**
 * Utility for {@link ArcAccessibilityHelperService}. Includes the logic for serialization of UI
 * events to mojom and populating mojom tree structure for Chrome to compute UI tree.
 */
public final class MojomSerializeHelper {
    /**
     * Reverse of sMojomIdToFrameworkAction, keyed by the framework AccessibilityAction id; filled
     * at the end of the static block and used to decide whether a node action or event action is
     * standard.
     */
    private static final SparseIntArray sFrameworkActionIdToMojomId = new SparseIntArray();

    /**
     * Maps mojom action ids to framework actions; the entries below plus whatever the compat layer
     * adds are the only actions that mojomActionIdToFrameworkAction can return and that
     * serializeNode reports as standard.
     */
    private static final SparseArray<AccessibilityNodeInfo.AccessibilityAction>
            sMojomIdToFrameworkAction = new SparseArray<>();

    static {
        // Each entry pairs a mojom action id with a framework action; for example mojom id 4 maps
        // to ACTION_CLICK and mojom id 0 to ACTION_FOCUS.
        sMojomIdToFrameworkAction.put(
                6,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        sMojomIdToFrameworkAction.put(
                7,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
        sMojomIdToFrameworkAction.put(1,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS);
        sMojomIdToFrameworkAction.put(3,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_SELECTION);
        sMojomIdToFrameworkAction.put(4,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        sMojomIdToFrameworkAction.put(19,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE);
        sMojomIdToFrameworkAction.put(22,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK);
        sMojomIdToFrameworkAction.put(14,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_COPY);
        sMojomIdToFrameworkAction.put(16,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CUT);
        sMojomIdToFrameworkAction.put(20,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS);
        sMojomIdToFrameworkAction.put(18,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
        sMojomIdToFrameworkAction.put(0,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS);
        sMojomIdToFrameworkAction.put(5,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
        sMojomIdToFrameworkAction.put(
                8,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
        sMojomIdToFrameworkAction.put(10,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_HTML_ELEMENT);
        sMojomIdToFrameworkAction.put(15,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_PASTE);
        sMojomIdToFrameworkAction.put(
                9,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
        sMojomIdToFrameworkAction.put(11,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_HTML_ELEMENT);
        sMojomIdToFrameworkAction.put(13,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        sMojomIdToFrameworkAction.put(23,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN);
        sMojomIdToFrameworkAction.put(12,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        sMojomIdToFrameworkAction.put(24,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT);
        sMojomIdToFrameworkAction.put(25,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT);
        sMojomIdToFrameworkAction.put(26,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION);
        sMojomIdToFrameworkAction.put(27,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP);
        sMojomIdToFrameworkAction.put(2,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT);
        sMojomIdToFrameworkAction.put(28,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        sMojomIdToFrameworkAction.put(17,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_SELECTION);
        sMojomIdToFrameworkAction.put(21,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT);
        sMojomIdToFrameworkAction.put(29,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN);
        sMojomIdToFrameworkAction.put(32,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP);
        sMojomIdToFrameworkAction.put(33,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP);
        // Runs before the reverse map is built, so any entries the compat layer adds also receive
        // a reverse mapping.
        ArcAccessibilityCompatUtilsImpl.getInstance().addActionIdMap(sMojomIdToFrameworkAction);
        // SparseArray iterates in ascending key order, so if two mojom ids ever shared one
        // framework action id, the larger mojom id would win in the reverse map.
        for (int i = 0; i < sMojomIdToFrameworkAction.size(); ++i) {
            sFrameworkActionIdToMojomId.put(
                    sMojomIdToFrameworkAction.valueAt(i).getId(), sMojomIdToFrameworkAction.keyAt(i));
        }
    }

    /**
     * Returns the framework's AccessibilityAction associated with a given mojom action id.
     *
     * @param mojomActionId mojom action id.
     */
    public static AccessibilityNodeInfo.AccessibilityAction mojomActionIdToFrameworkAction(
            int mojomActionId) {
        // SparseArray.get returns null for an id with no entry, so callers must handle mojom ids
        // this map does not know.
        return sMojomIdToFrameworkAction.get(mojomActionId);
    }

    /** Creates an event object from {@link AccessibilityEvent} object. */
    static AccessibilityEventData serializeEvent(
            AccessibilityEvent event,
            int currentResolvedSourceNodeId,
            ArcAccessibilityHelperService.RootWindowInfo rootWindowInfo,
            List<AccessibilityNodeInfoData> nodeData,
            List<AccessibilityWindowInfoData> windowData,
            String notificationKey,
            int taskId) {
        // Fields not set below keep whatever value the new object starts with, which is all an
        // unsupported event carries.
        AccessibilityEventData data = new AccessibilityEventData();
        data.eventType = eventTypeToMojo(event.getEventType());
        if (data.eventType == -1) {
            // Return early if event type is not supported by Chrome.
            return data;
        }
        // Null and empty entries are dropped, so a text list holding only empty strings yields an
        // empty array rather than no array.
        if (event.getText() != null) {
            data.eventText =
                    event.getText()
                            .stream()
                            .filter(text -> !TextUtils.isEmpty(text))
                            .map(CharSequence::toString)
                            .toArray(String[] ::new);
        }

        // -1 means the caller could not resolve a source node, and sourceId is then left unset.
        if (currentResolvedSourceNodeId != -1) {
            data.sourceId = currentResolvedSourceNodeId;
        }

        // A null rootWindowInfo leaves windowId and isInputMethodWindow unset.
        if (rootWindowInfo != null) {
            data.windowId = rootWindowInfo.mRoot.getId();
            data.isInputMethodWindow =
                    rootWindowInfo.mRoot.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD;
        }

        // Node data always ends up as an array, empty when none was collected, whereas a null
        // windowData leaves that field unset.
        if (nodeData == null) {
            nodeData = Collections.emptyList();
        }
        data.nodeData =
                nodeData.toArray(new AccessibilityNodeInfoData[nodeData.size()]);

        if (windowData != null) {
            data.windowData =
                    windowData.toArray(
                            new AccessibilityWindowInfoData[windowData.size()]);
        }
        data.taskId = taskId;
        if (notificationKey != null) {
            data.notificationKey = notificationKey;
        }

        // intProperties is always created even if every optional value below is absent; each
        // optional value is stored only when it is not -1, which the code treats as unset.
        data.intProperties = new HashMap<Integer, Integer>();
        int eventAction = event.getAction();
        // An event action of 0 is skipped; a non-zero action whose framework id has no reverse
        // mapping is still reported, with the fallback value 30. Example: the id of ACTION_CLICK
        // yields 4.
        if (eventAction != 0) {
            data.intProperties.put(
                    0,
                    sFrameworkActionIdToMojomId.get(
                            eventAction, 30));
        }
        // Keys 1 to 4 carry from index, to index, item count and current item index, each only
        // when it differs from -1.
        int fromIndex = event.getFromIndex();
        if (fromIndex != -1) {
            data.intProperties.put(1, fromIndex);
        }
        int toIndex = event.getToIndex();
        if (toIndex != -1) {
            data.intProperties.put(2, toIndex);
        }
        int itemCount = event.getItemCount();
        if (itemCount != -1) {
            data.intProperties.put(3, itemCount);
        }
        int currentItemIndex = event.getCurrentItemIndex();
        if (currentItemIndex != -1) {
            data.intProperties.put(4,
                    currentItemIndex);
        }
        // Content change types are forwarded only for content and window state changes; the
        // int-list map is created only when at least one type was recognized, so otherwise
        // intListProperties stays unset.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            ArrayList<Integer> mojomList =
                    contentChangeTypesToMojo(event.getContentChangeTypes());
            if (!mojomList.isEmpty()) {
                data.intListProperties = new HashMap<Integer, int[]>();
                data.intListProperties.put(0,
                        mojomList.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        // Keys 5 to 10 hold scroll position, maximum scroll and scroll delta for each axis, each
        // skipped when -1.
        int scrollX = event.getScrollX();
        if (scrollX != -1) {
            data.intProperties.put(5, scrollX);
        }
        int scrollY = event.getScrollY();
        if (scrollY != -1) {
            data.intProperties.put(6, scrollY);
        }
        int maxScrollX = event.getMaxScrollX();
        if (maxScrollX != -1) {
            data.intProperties.put(7, maxScrollX);
        }
        int maxScrollY = event.getMaxScrollY();
        if (maxScrollY != -1) {
            data.intProperties.put(8, maxScrollY);
        }
        int scrollDeltaX = event.getScrollDeltaX();
        if (scrollDeltaX != -1) {
            data.intProperties.put(9, scrollDeltaX);
        }
        int scrollDeltaY = event.getScrollDeltaY();
        if (scrollDeltaY != -1) {
            data.intProperties.put(10, scrollDeltaY);
        }

        // String properties are always created, but only a non-empty class name, package name and
        // content description are added, under keys 0, 1 and 2.
        data.stringProperties = new HashMap<Integer, String>();
        CharSequence eventClassName = event.getClassName();
        if (!TextUtils.isEmpty(eventClassName)) {
            data.stringProperties.put(
                    0, eventClassName.toString());
        }
        CharSequence eventPackageName = event.getPackageName();
        if (!TextUtils.isEmpty(eventPackageName)) {
            data.stringProperties.put(
                    1, eventPackageName.toString());
        }
        CharSequence eventContentDescription = event.getContentDescription();
        if (!TextUtils.isEmpty(eventContentDescription)) {
            data.stringProperties.put(2,
                    eventContentDescription.toString());
        }
        return data;
    }

    /**
     * Builds one window record; its id, anchor node id and parent window id all come from
     * rootInfo, so they match the ids used for the same objects elsewhere. All four property maps
     * are created even when empty, because serializeWindowSubtree later writes the child window
     * list into intListProperties.
     */
    private static AccessibilityWindowInfoData serializeWindow(
            AccessibilityWindowInfo windowInfo,
            ArcAccessibilityHelperService.RootWindowInfo rootInfo) {
        AccessibilityWindowInfoData data = new AccessibilityWindowInfoData();
        data.windowId = rootInfo.getOrCreateChromeIdForWindow(windowInfo);
        int windowType = windowTypeToMojo(windowInfo.getType());
        // An unrecognized type is logged and windowType keeps its initial value instead of
        // receiving -1.
        if (windowType == -1) {
            Log.e("MojomSerializeHelper", "Unhandled window type: " + windowInfo.toString());
        } else {
            data.windowType = windowType;
        }
        // getBoundsInScreen fills a Rect supplied by the caller, which getDataBounds then
        // normalizes.
        Rect rectInScreen = new Rect();
        windowInfo.getBoundsInScreen(rectInScreen);
        data.boundsInScreen = getDataBounds(rectInScreen);

        data.booleanProperties = new HashMap<Integer, Boolean>();
        data.intProperties = new HashMap<Integer, Integer>();
        data.stringProperties = new HashMap<Integer, String>();
        data.intListProperties = new HashMap<Integer, int[]>();
        // Boolean keys 0 to 3 are written for every window, whether true or false.
        data.booleanProperties.put(
                0,
                windowInfo.isAccessibilityFocused());
        data.booleanProperties.put(
                1, windowInfo.isFocused());
        data.booleanProperties.put(
                2,
                windowInfo.isInPictureInPictureMode());
        data.booleanProperties.put(
                3, windowInfo.isActive());

        // The layer is always stored under key 1; key 0 for the anchor node and key 2 for the
        // parent window appear only when those exist.
        data.intProperties.put(
                1, windowInfo.getLayer());

        AccessibilityNodeInfo anchorInfo = windowInfo.getAnchor();
        if (anchorInfo != null) {
            data.intProperties.put(
                    0,
                    rootInfo.getOrCreateChromeIdForNode(anchorInfo));
        }
        AccessibilityWindowInfo parentWindowInfo = windowInfo.getParent();
        if (parentWindowInfo != null) {
            data.intProperties.put(
                    2,
                    rootInfo.getOrCreateChromeIdForWindow(parentWindowInfo));
        }

        // A null title leaves key 0 absent, while an empty title is still sent as an empty string,
        // unlike the emptiness checks used for events.
        CharSequence title = windowInfo.getTitle();
        if (title != null) {
            data.stringProperties.put(
                    0, title.toString());
        }
        return data;
    }

    /**
     * Builds one node record and registers through rootInfo the ids of the node, of every node it
     * references and of every custom action it exposes. parentVisible is combined with the node's
     * own visibility, so a node counts as visible only if every ancestor visited by
     * serializeSubtree was visible too.
     */
    static AccessibilityNodeInfoData serializeNode(
            AccessibilityNodeInfo nodeInfo,
            ArcAccessibilityHelperService.RootWindowInfo rootInfo,
            boolean parentVisible) {
        AccessibilityNodeInfoData data = new AccessibilityNodeInfoData();
        // Must be assigned before the span actions are built at the end, because
        // maybePopulateSpannableData reads destination.id.
        data.id = rootInfo.getOrCreateChromeIdForNode(nodeInfo);
        Rect rectInScreen = new Rect();
        nodeInfo.getBoundsInScreen(rectInScreen);
        data.boundsInScreen = getDataBounds(rectInScreen);

        // Keys 0 to 10 hold package, class name, text, content description, view id resource name,
        // role, role description, tooltip, pane title, hint and state description; each is added
        // only when non-null, so empty strings are still sent.
        data.stringProperties = new HashMap<Integer, String>();
        if (nodeInfo.getPackageName() != null) {
            data.stringProperties.put(
                    0,
                    nodeInfo.getPackageName().toString());
        }
        CharSequence contentDescription = nodeInfo.getContentDescription();
        if (contentDescription != null) {
            data.stringProperties.put(
                    3,
                    contentDescription.toString());
        }
        CharSequence text = nodeInfo.getText();
        if (text != null) {
            data.stringProperties.put(
                    2, text.toString());
        }
        if (nodeInfo.getClassName() != null) {
            data.stringProperties.put(
                    1, nodeInfo.getClassName()
                                                                            .toString());
        }
        String viewIdResourceName = nodeInfo.getViewIdResourceName();
        if (viewIdResourceName != null) {
            data.stringProperties.put(
                4,
                    viewIdResourceName);
        }
        // Role and role description are read from the node's extras Bundle under fixed string keys
        // rather than from node attributes.
        Bundle extras = nodeInfo.getExtras();
        CharSequence chromeRole =
                extras.getCharSequence("AccessibilityNodeInfo.chromeRole");
        if (chromeRole != null) {
            data.stringProperties.put(
                    5, chromeRole.toString());
        }
        CharSequence roleDescription =
                extras.getCharSequence("AccessibilityNodeInfo.roleDescription");
        if (roleDescription != null) {
            data.stringProperties.put(6,
                    roleDescription.toString());
        }
        CharSequence tooltipText = nodeInfo.getTooltipText();
        if (tooltipText != null) {
            data.stringProperties.put(
                    7, tooltipText.toString());
        }
        CharSequence paneTitle = nodeInfo.getPaneTitle();
        if (paneTitle != null) {
            data.stringProperties.put(
                    8, paneTitle.toString());
        }
        CharSequence hintText = nodeInfo.getHintText();
        if (hintText != null) {
            data.stringProperties.put(
                    9, hintText.toString());
        }
        // State description is read through the compat layer instead of directly from the node.
        CharSequence stateDescription =
                ArcAccessibilityCompatUtilsImpl.getInstance().getStateDescription(nodeInfo);
        if (stateDescription != null) {
            data.stringProperties.put(10,
                    stateDescription.toString());
        }

        data.intProperties = new HashMap<Integer, Integer>();

        // Label and traversal links are stored under keys 0 to 3 as ids from the same rootInfo
        // mapping serializeSubtree uses for each node, so Chrome can match them to node records.
        AccessibilityNodeInfo labelForInfo = nodeInfo.getLabelFor();
        if (labelForInfo != null) {
            data.intProperties.put(
                    0,
                    rootInfo.getOrCreateChromeIdForNode(labelForInfo));
        }
        AccessibilityNodeInfo labeledByInfo = nodeInfo.getLabeledBy();
        if (labeledByInfo != null) {
            data.intProperties.put(
                    1,
                    rootInfo.getOrCreateChromeIdForNode(labeledByInfo));
        }
        AccessibilityNodeInfo traversalBeforeInfo = nodeInfo.getTraversalBefore();
        if (traversalBeforeInfo != null) {
            data.intProperties.put(2,
                    rootInfo.getOrCreateChromeIdForNode(traversalBeforeInfo));
        }
        AccessibilityNodeInfo traversalAfterInfo = nodeInfo.getTraversalAfter();
        if (traversalAfterInfo != null) {
            data.intProperties.put(3,
                    rootInfo.getOrCreateChromeIdForNode(traversalAfterInfo));
        }

        // Maximum text length, selection bounds and input type are stored for every node, whatever
        // values the node reports.
        data.intProperties.put(
                4, nodeInfo.getMaxTextLength());
        data.intProperties.put(5,
                nodeInfo.getTextSelectionStart());
        data.intProperties.put(
                6, nodeInfo.getTextSelectionEnd());
        data.intProperties.put(
                7, nodeInfo.getInputType());
        // A live region value other than the three listed leaves key 8 absent.
        switch (nodeInfo.getLiveRegion()) {
            case View.ACCESSIBILITY_LIVE_REGION_NONE:
                data.intProperties.put(8, 0);
                break;
            case View.ACCESSIBILITY_LIVE_REGION_POLITE:
                data.intProperties.put(8, 1);
                break;
            case View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE:
                data.intProperties.put(8, 2);
                break;
        }

        // Created empty here so serializeSubtree can add the child id list under key 0 afterwards.
        data.intListProperties = new HashMap<Integer, int[]>();
        data.booleanProperties = new HashMap<Integer, Boolean>();
        // Boolean keys 0 to 21 are always written, so every node carries the full set of flags.
        data.booleanProperties.put(0,
                nodeInfo.isCheckable());
        data.booleanProperties.put(1,
                nodeInfo.isChecked());
        data.booleanProperties.put(
                2, nodeInfo.isFocusable());
        data.booleanProperties.put(
                3, nodeInfo.isFocused());
        data.booleanProperties.put(
                4, nodeInfo.isSelected());
        data.booleanProperties.put(
                5, nodeInfo.isClickable());
        data.booleanProperties.put(
                6, nodeInfo.isLongClickable());
        data.booleanProperties.put(
                7, nodeInfo.isEnabled());
        data.booleanProperties.put(
                8, nodeInfo.isPassword());
        data.booleanProperties.put(
                9, nodeInfo.isScrollable());
        data.booleanProperties.put(10,
                nodeInfo.isAccessibilityFocused());
        // Visibility is inherited: with parentVisible false and isVisibleToUser true, the stored
        // value is false.
        data.booleanProperties.put(11,
                parentVisible && nodeInfo.isVisibleToUser());
        data.booleanProperties.put(
                12, nodeInfo.isEditable());
        data.booleanProperties.put(
                13, nodeInfo.canOpenPopup());
        data.booleanProperties.put(
                14, nodeInfo.isDismissable());
        data.booleanProperties.put(
                15, nodeInfo.isMultiLine());
        data.booleanProperties.put(
                16,
                nodeInfo.isContentInvalid());
        data.booleanProperties.put(
                17,
                nodeInfo.isContextClickable());
        data.booleanProperties.put(
                18,
                nodeInfo.isImportantForAccessibility());
        data.booleanProperties.put(19,
                nodeInfo.isScreenReaderFocusable());
        data.booleanProperties.put(20,
                nodeInfo.isShowingHintText());
        data.booleanProperties.put(
                21, nodeInfo.isHeading());

        // Whether character location extra data is available; false unless reported.
        data.booleanProperties.put(
                22,
                /*defaultValue= */ false);
        // Replaces the default only when the node publishes an extra data list, and is true only
        // if that list contains the text character location key.
        List<String> extraDataList = nodeInfo.getAvailableExtraData();
        if (extraDataList != null) {
            data.booleanProperties.put(22,
                extraDataList.contains(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY));
        }

        // An action whose framework id is in the reverse map becomes a standard action carrying
        // its mojom id; any other action is handled as a custom action.
        List<AccessibilityNodeInfo.AccessibilityAction> actions = nodeInfo.getActionList();
        List<AccessibilityActionInAndroid> actionList = new ArrayList<>(actions.size());
        List<AccessibilityActionInAndroid> customActionList = new ArrayList<>();
        for (AccessibilityNodeInfo.AccessibilityAction action : actions) {
            int actionId =
                    sFrameworkActionIdToMojomId.get(
                            action.getId(), -1);
            if (actionId != -1) {
                // Handle Android default actions
                AccessibilityActionInAndroid actionData = new AccessibilityActionInAndroid();
                actionData.id = actionId;
                CharSequence label = action.getLabel();
                if (!TextUtils.isEmpty(label)) {
                    // Add action label if applicable.
                    actionData.label = label.toString();
                }
                actionList.add(actionData);
            } else {
                if (action.getLabel() == null) {
                    // Ignore custom actions with null label.
                    continue;
                }
                AccessibilityActionInAndroid actionData = new AccessibilityActionInAndroid();
                // Custom actions are sent with an id obtained from rootInfo for the framework
                // action id, not with the framework id itself.
                actionData.id = rootInfo.getOrCreateAndroidCustomActionId(action.getId());
                actionData.label = action.getLabel().toString();
                customActionList.add(actionData);
            }
        }
        // With no standard actions, standardActions stays unset rather than becoming an empty
        // array; customActions below behaves the same way.
        if (!actionList.isEmpty()) {
            data.standardActions = actionList.toArray(
                    new AccessibilityActionInAndroid[actionList.size()]);
        }
        // Clickable spans come from the content description when it is a non-empty Spannable and
        // otherwise from the text, never both. The last argument equals the string property key of
        // the chosen field, 3 or 2.
        if (isNonEmptySpannable(contentDescription)) {
            maybePopulateSpannableData(
                    rootInfo,
                    customActionList,
                    data,
                    (Spannable) contentDescription,
                    3);
        } else if (isNonEmptySpannable(text)) {
            maybePopulateSpannableData(
                    rootInfo, customActionList, data, (Spannable) text, 2);
        }
        // Converted only after span actions were appended, so framework custom actions come first
        // and span actions follow in span order.
        if (!customActionList.isEmpty()) {
            data.customActions =
                    customActionList.toArray(
                            new AccessibilityActionInAndroid[customActionList.size()]);
        }
        // A selection mode other than the three listed leaves selectionMode at its initial value.
        AccessibilityNodeInfo.CollectionInfo collectionInfo = nodeInfo.getCollectionInfo();
        if (collectionInfo != null) {
            data.collectionInfo = new AccessibilityCollectionInfoData();
            data.collectionInfo.rowCount = collectionInfo.getRowCount();
            data.collectionInfo.columnCount = collectionInfo.getColumnCount();
            data.collectionInfo.isHierarchical = collectionInfo.isHierarchical();
            switch (collectionInfo.getSelectionMode()) {
                case AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_NONE:
                    data.collectionInfo.selectionMode = 0;
                    break;
                case AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE:
                    data.collectionInfo.selectionMode = 1;
                    break;
                case AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_MULTIPLE:
                    data.collectionInfo.selectionMode = 2;
                    break;
            }
        }
        AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo =
                nodeInfo.getCollectionItemInfo();
        if (collectionItemInfo != null) {
            data.collectionItemInfo = new AccessibilityCollectionItemInfoData();
            data.collectionItemInfo.rowIndex = collectionItemInfo.getRowIndex();
            data.collectionItemInfo.columnIndex = collectionItemInfo.getColumnIndex();
            data.collectionItemInfo.rowSpan = collectionItemInfo.getRowSpan();
            data.collectionItemInfo.columnSpan = collectionItemInfo.getColumnSpan();
            data.collectionItemInfo.isHeading = collectionItemInfo.isHeading();
            data.collectionItemInfo.isSelected = collectionItemInfo.isSelected();
        }
        // Range type is mapped the same way, with unlisted types leaving rangeType unset, while
        // min, max and current are copied regardless of type.
        AccessibilityNodeInfo.RangeInfo rangeInfo = nodeInfo.getRangeInfo();
        if (rangeInfo != null) {
            data.rangeInfo = new AccessibilityRangeInfoData();
            switch (rangeInfo.getType()) {
                case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT:
                    data.rangeInfo.rangeType = 0;
                    break;
                case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT:
                    data.rangeInfo.rangeType = 1;
                    break;
                case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT:
                    data.rangeInfo.rangeType = 2;
                    break;
            }
            data.rangeInfo.min = rangeInfo.getMin();
            data.rangeInfo.max = rangeInfo.getMax();
            data.rangeInfo.current = rangeInfo.getCurrent();
        }
        // The node counts as virtual when getVirtualDescendantId extracts a value other than
        // HOST_VIEW_ID from its source node id.
        data.isVirtualNode =
                AccessibilityNodeInfo.getVirtualDescendantId(nodeInfo.getSourceNodeId())
                        != AccessibilityNodeProvider.HOST_VIEW_ID;
        return data;
    }

    /**
     * Populates accessibility trees in mojom format, starting from |windowInfo|.
     */
    static void serializeTree(
            AccessibilityWindowInfo windowInfo,
            List<AccessibilityWindowInfoData> windowTreeOut,
            List<AccessibilityNodeInfoData> nodeDataOut,
            ArcAccessibilityHelperService.RootWindowInfo rootInfo) {
        // One set spans the whole walk and holds both window ids and node ids, so anything reached
        // twice is serialized only once and cycles end.
        Set<Integer> seenIds = new HashSet<>();
        // The walk starts as visible; the windowInfo passed in is not recycled here and stays
        // owned by the caller.
        serializeWindowSubtree(windowInfo,
                windowTreeOut, nodeDataOut, rootInfo, /*parentVisible=*/true, seenIds);
    }

    /**
     * Appends this window before its node tree and before its child windows, so windowTreeOut is
     * in pre-order and a window's nodes precede those of its child windows in nodeDataOut.
     */
    private static void serializeWindowSubtree(
            AccessibilityWindowInfo windowInfo,
            List<AccessibilityWindowInfoData> windowTreeOut,
            List<AccessibilityNodeInfoData> nodeDataOut,
            ArcAccessibilityHelperService.RootWindowInfo rootInfo,
            boolean parentVisible,
            Set<Integer> seenIds) {

        AccessibilityWindowInfoData windowData = serializeWindow(windowInfo, rootInfo);

        // For a child window this id was already added by the parent's loop, so this add matters
        // only for the starting window.
        seenIds.add(windowData.windowId);
        windowTreeOut.add(windowData);

        // A window without a root node still gets a window record, but rootNodeId stays unset.
        AccessibilityNodeInfo nodeRoot = windowInfo.getRoot();
        if (nodeRoot != null) {
            serializeSubtree(nodeRoot,
                             nodeDataOut,
                             rootInfo,
                             parentVisible,
                             windowData.windowId,
                             seenIds);
            // Looked up again through rootInfo, the same mapping serializeSubtree used for the
            // root node's record.
            windowData.rootNodeId = rootInfo.getOrCreateChromeIdForNode(nodeRoot);

            // Recycled only after the subtree walk and the rootNodeId lookup, since both read from
            // it.
            nodeRoot.recycle();
        }

        // A window without children returns before the child list is written, so key 0 of its
        // intListProperties stays absent.
        if (windowInfo.getChildCount() == 0) return;

        // Lists only children that are actually serialized; null children and ones already seen
        // are left out.
        List<Integer> windowIdList = new ArrayList<>();
        for (int i = 0; i < windowInfo.getChildCount(); ++i) {
            AccessibilityWindowInfo childInfo = windowInfo.getChild(i);
            if (childInfo == null) continue;

            Integer childId = rootInfo.getOrCreateChromeIdForWindow(childInfo);
            // Claims the id before recursing, so a descendant that links back to this window is
            // rejected here instead of recursing without end.
            if (!seenIds.add(childId)) {
                // There is a loop in the window tree, we cannot process this subtree.
                childInfo.recycle();
                continue;
            }

            windowIdList.add(childId);
            // parentVisible is passed unchanged, so node visibility inside this window never
            // affects its child windows.
            serializeWindowSubtree(childInfo,
                                   windowTreeOut,
                                   nodeDataOut,
                                   rootInfo,
                                   parentVisible,
                                   seenIds);
            // Each child is recycled once its own subtree is finished.
            childInfo.recycle();
        }
        windowData.intListProperties.put(
                0,
                windowIdList.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Populates node data and creates translation table for current tree rooted at
     * |nodeInfo|.
     * @param nodeInfo the current node.
     * @param nodeDataOut list of mojom AccessibilityNodeInfoData produced so far.
     */
    private static void serializeSubtree(
            AccessibilityNodeInfo nodeInfo,
            List<AccessibilityNodeInfoData> nodeDataOut,
            ArcAccessibilityHelperService.RootWindowInfo rootInfo,
            boolean parentVisible,
            int windowId,
            Set<Integer> seenIds) {
        // Serialized before its children, so nodeDataOut is in pre-order with each parent ahead of
        // its descendants.
        AccessibilityNodeInfoData mojomNodeData = serializeNode(nodeInfo, rootInfo, parentVisible);

        // Every node in the tree is tagged with the id of the window whose root node started this
        // walk.
        mojomNodeData.windowId = windowId;

        // For a window's root node this is the first registration; for other nodes the parent's
        // loop already added the id.
        seenIds.add(mojomNodeData.id);
        nodeDataOut.add(mojomNodeData);
        // Leaves return early, so their child list under key 0 is absent rather than empty.
        if (nodeInfo.getChildCount() == 0) return;

        List<Integer> childIdList = new ArrayList<>();
        // Computed once from this node's visibility and its ancestors', then passed to every
        // child. Example: a visible parent chain with this node invisible gives every child false.
        boolean currentVisible = parentVisible && nodeInfo.isVisibleToUser();
        for (int i = 0; i < nodeInfo.getChildCount(); ++i) {
            AccessibilityNodeInfo childInfo = nodeInfo.getChild(i);
            if (childInfo == null) continue;

            Integer childId = rootInfo.getOrCreateChromeIdForNode(childInfo);
            // Rejecting an id already seen also keeps a node shared by two parents from being
            // serialized twice.
            if (!seenIds.add(childId)) {
                // There is a loop in the tree, we cannot process this subtree.
                childInfo.recycle();
                continue;
            }

            childIdList.add(childId);
            serializeSubtree(childInfo,
                             nodeDataOut,
                             rootInfo,
                             currentVisible,
                             windowId,
                             seenIds);
            // The child is recycled here; the node passed in is recycled by whoever obtained it.
            childInfo.recycle();
        }
        mojomNodeData.intListProperties.put(
                0,
                childIdList.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Flip bounds if needed. */
    private static org.chromium.ax.android.mojom.Rect getDataBounds(Rect rectInScreen) {
        // Copies the framework rect into a mojom Rect and swaps inverted edges. Example: left 30,
        // top 50, right 10, bottom 20 becomes left 10, top 20, right 30, bottom 50.
        org.chromium.ax.android.mojom.Rect bounds = new org.chromium.ax.android.mojom.Rect();
        bounds.left = rectInScreen.left;
        bounds.top = rectInScreen.top;
        bounds.right = rectInScreen.right;
        bounds.bottom = rectInScreen.bottom;

        // Each axis is checked on its own, so a rect inverted only vertically keeps its horizontal
        // edges.
        if (bounds.bottom < bounds.top) {
            bounds.top = rectInScreen.bottom;
            bounds.bottom = rectInScreen.top;
        }
        if (bounds.right < bounds.left) {
            bounds.left = rectInScreen.right;
            bounds.right = rectInScreen.left;
        }
        return bounds;
    }

    /**
     * Null and zero-length values return false before the type check, so callers can cast to
     * Spannable only after a true result.
     */
    private static boolean isNonEmptySpannable(CharSequence cs) {
        if (TextUtils.isEmpty(cs)) {
            return false;
        }
        return cs instanceof Spannable;
    }

    /**
     * Populate |actions| with custom actions created from spans in |spannable|.
     * @param actions list of custom actions to contain result objects.
     * @param destination the |AccessibilityNodeInfoData| instance whose action list is
     * expected to be updated.
     * @param spannable a |Spannable| object containing span-related info.
     * @param fieldType field type to populate corresponding info.
     */
    private static void maybePopulateSpannableData(
            ArcAccessibilityHelperService.RootWindowInfo rootInfo,
            List<AccessibilityActionInAndroid> actions,
            AccessibilityNodeInfoData destination,
            Spannable spannable,
            int fieldType) {
        // Every ClickableSpan in the text becomes one custom action labelled with the characters
        // it covers. Example: in "Tap here now" a span from 4 to 8 gives the label "here".
        int length = spannable.length();
        ClickableSpan[] spans = spannable.getSpans(0, length, ClickableSpan.class);
        for (ClickableSpan span : spans) {
            int spanStart = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);
            String label = spannable.subSequence(spanStart, spanEnd).toString();
            AccessibilityActionInAndroid actionData = new AccessibilityActionInAndroid();
            // rootInfo receives the node id, span range, label and field type for this action, and
            // the id it returns is what Chrome sees.
            actionData.id =
                    rootInfo.getOrCreateSpanCustomActionId(
                            destination.id, spanStart, spanEnd, label, fieldType);
            actionData.label = label;
            actions.add(actionData);
        }
    }

    /**
     * Tests each flag bit independently and appends its mojom value in the fixed order below, not
     * in bit order, before the compat layer may add more. Example: TEXT together with SUBTREE
     * gives [2, 3]; no flags give an empty list, which serializeEvent treats as absent.
     */
    private static ArrayList<Integer> contentChangeTypesToMojo(int contentChangeTypes) {
        ArrayList<Integer> types = new ArrayList<>();
        if ((contentChangeTypes
                & AccessibilityEvent.CONTENT_CHANGE_TYPE_CONTENT_DESCRIPTION) != 0) {
            types.add(0);
        }
        if ((contentChangeTypes & AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE) != 0) {
            types.add(2);
        }
        if ((contentChangeTypes & AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT) != 0) {
            types.add(3);
        }
        if ((contentChangeTypes & AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_TITLE) != 0) {
            types.add(4);
        }
        if ((contentChangeTypes & AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED) != 0) {
            types.add(5);
        }
        if ((contentChangeTypes & AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED) != 0) {
            types.add(6);
        }
        if ((contentChangeTypes & AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED) != 0) {
            types.add(7);
        }
        ArcAccessibilityCompatUtilsImpl.getInstance().addContentChangeTypes(
                contentChangeTypes, types);
        return types;
    }

    /**
     * Event types not listed return -1, which serializeEvent treats as unsupported and returns the
     * event with only eventType set.
     */
    private static int eventTypeToMojo(int eventType) {
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return 1;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return 2;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return 3;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return 0;
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                return 4;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return 5;
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return 6;
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return 7;
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return 8;
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START:
                return 9;
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END:
                return 10;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return 11;
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return 12;
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return 13;
            case AccessibilityEvent.TYPE_ANNOUNCEMENT:
                return 14;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                return 15;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return 16;
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return 17;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return 18;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return 19;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return 20;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return 21;
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                return 22;
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                return 23;
            case AccessibilityEvent.TYPE_ASSIST_READING_CONTEXT:
                return 24;
            default:
                return -1;
        }
    }

    /**
     * Returns -1 for window types not listed, which serializeWindow logs instead of storing.
     */
    private static int windowTypeToMojo(int windowType) {
        switch (windowType) {
            case AccessibilityWindowInfo.TYPE_APPLICATION:
                return 1;
            case AccessibilityWindowInfo.TYPE_INPUT_METHOD:
                return 2;
            case AccessibilityWindowInfo.TYPE_SYSTEM:
                return 4;
            case AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY:
                return 0;
            case AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER:
                return 3;
            default:
                return -1;
        }
    }
}
