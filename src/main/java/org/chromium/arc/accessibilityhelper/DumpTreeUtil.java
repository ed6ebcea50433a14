/*
 * Writes accessibility windows and node trees to logcat as indented text, one line per window or
 * node. dumpWindow logs a window, dumps its root node tree, then recurses into child windows.
 * dumpTree logs a node's text, class, bounds, flags, collection data and selection, then recurses
 * into its children. Each level adds two spaces of indent. Visited-id sets stop endless recursion
 * on cyclic graphs: window ids are shared across the whole window walk, node ids across one tree.
 * rootWindowInfo supplies the ids printed for windows and nodes.
 */
package org.chromium.arc.accessibilityhelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A util class to dump view tree in logcat.
 */
class DumpTreeUtil {
    private static final String TAG = "DumpTreeUtil";

    public static void dumpWindow(AccessibilityWindowInfo window,
            ArcAccessibilityHelperService.RootWindowInfo rootWindowInfo) {
        // Starts with no indent and a fresh visited set, so each top-level call can log every
        // window again.
        dumpWindow(window, rootWindowInfo, /* windowDepth=*/"", new HashSet<Integer>());
    }

    private static void dumpWindow(AccessibilityWindowInfo window,
            ArcAccessibilityHelperService.RootWindowInfo rootWindowInfo, String windowDepth,
            Set<Integer> visitedWindowIds) {
        // Set.add returns false for an id already seen, so a repeated window logs one "Cycle:"
        // line and is not expanded again.
        if (!visitedWindowIds.add(window.getId())) {
            Log.d(TAG, windowDepth + "Cycle: "
                    + rootWindowInfo.getOrCreateChromeIdForWindow(window));
            return;
        }
        Log.d(TAG, windowDepth + "window("
                + rootWindowInfo.getOrCreateChromeIdForWindow(window) + "): " + window);
        AccessibilityNodeInfo rootNode = window.getRoot();
        if (rootNode != null) {
            // Each window's node tree gets its own visited set, so node ids seen under one window
            // do not suppress nodes under another.
            dumpTree(rootNode, rootWindowInfo, windowDepth + "  ", /* parentVisible= */ true,
                    new HashSet<Long>());
        } else {
            Log.d(TAG, windowDepth + "No node.");
        }
        for (int i = 0; i < window.getChildCount(); i++) {
            AccessibilityWindowInfo childWindow = window.getChild(i);
            // Null child windows are skipped silently rather than logged.
            if (childWindow != null) {
                dumpWindow(childWindow, rootWindowInfo, windowDepth + "  ", visitedWindowIds);
            }
        }
    }

    /**
     * Dump an accessibility node tree starting on <code>node</code>.
     *
     * @param node The source node from which to dump the tree.
     */
    public static void dumpTree(AccessibilityNodeInfo node,
            ArcAccessibilityHelperService.RootWindowInfo rootWindowInfo) {
        // Starts a standalone node dump with no indent, the node treated as visible if it is
        // itself visible, and an empty visited set.
        dumpTree(node, rootWindowInfo, /* treeDepth= */ "",
                /* parentVisible= */ true, new HashSet<Long>());
    }

    private static void dumpTree(AccessibilityNodeInfo node,
            ArcAccessibilityHelperService.RootWindowInfo rootWindowInfo, String treeDepth,
            boolean parentVisible, Set<Long> visitedNodeIds) {
        // Cycles are detected by source node id; a repeat logs "Cycle:", with the node's id when
        // rootWindowInfo is given, and stops that branch.
        if (!visitedNodeIds.add(node.getSourceNodeId())) {
            Log.d(TAG, treeDepth + "Cycle: " + (rootWindowInfo != null
                    ? rootWindowInfo.getOrCreateChromeIdForNode(node) : ""));
            return;
        }
        // Visibility is inherited: a node counts as visible only if it and every ancestor report
        // isVisibleToUser. A visible node under a hidden parent is therefore not marked [visible].
        boolean isVisible = parentVisible && node.isVisibleToUser();

        StringBuilder strBuilder = new StringBuilder();
        // Each line begins with the indent, then an optional "(id)". Next comes a bracketed list
        // of the non-empty content description, text and pane title, with newlines escaped as "\n"
        // so a node stays on one log line. A node with none of these prints "[]".
        strBuilder.append(treeDepth);

        if (rootWindowInfo != null) {
            strBuilder.append("(");
            strBuilder.append(rootWindowInfo.getOrCreateChromeIdForNode(node));
            strBuilder.append(")");
        }

        // Adds "contentDescription", "text" and "paneTitle".
        strBuilder.append(Stream.of(node.getContentDescription(), node.getText(),
                                    node.getPaneTitle())
                                  .filter(t -> !TextUtils.isEmpty(t))
                                  .map(a -> a.toString().replace("\n", "\\n"))
                                  .collect(Collectors.toList()));

        // Adds class-name.
        strBuilder.append(' ').append(node.getClassName());

        // Adds bounds.
        strBuilder.append(' ').append(node.getBoundsInScreen().toShortString());

        // Adds views id.
        strBuilder.append(' ');
        // The separating space is always appended, so with no view id the hint or flags follow two
        // spaces after the bounds.
        if (node.getViewIdResourceName() != null) {
            strBuilder.append(node.getViewIdResourceName());
        }

        // Adds hintText.
        if (node.getHintText() != null) {
            strBuilder.append("(hint:").append(node.getHintText()).append(")");
        }

        // Adds "stateDescription".
        CharSequence stateDescription =
                ArcAccessibilityCompatUtilsImpl.getInstance().getStateDescription(node);
        if (!TextUtils.isEmpty(stateDescription)) {
            strBuilder.append("(stateDescription:").append(stateDescription).append(")");
        }

        // Adds "toolTipText".
        CharSequence toolTipText = node.getTooltipText();
        if (!TextUtils.isEmpty(toolTipText)) {
            strBuilder.append("(tooltip:").append(toolTipText).append(")");
        }

        // Adds boolean states.
        if (node.isAccessibilityFocused()) {
            strBuilder.append("[AXfocused]");
        }
        if (node.isChecked()) {
            strBuilder.append("[checked]");
        }
        if (node.isClickable()) {
            strBuilder.append("[clickable]");
        }
        if (node.isDismissable()) {
            strBuilder.append("[dismissable]");
        }
        if (node.isEditable()) {
            strBuilder.append("[editable]");
        }
        if (node.isEnabled()) {
            strBuilder.append("[enabled]");
        }
        if (node.isFocusable()) {
            strBuilder.append("[focusable]");
        }
        if (node.isFocused()) {
            strBuilder.append("[focused]");
        }
        if (node.isImportantForAccessibility()) {
            strBuilder.append("[important]");
        }
        if (node.isScrollable()) {
            strBuilder.append("[scrollable]");
        }
        if (node.isSelected()) {
            strBuilder.append("[selected]");
        }
        if (node.isShowingHintText()) {
            strBuilder.append("[showingHint]");
        }

        // Adds some arc specific states.
        if (node.isScreenReaderFocusable()) {
            strBuilder.append("[SRFocusable]");
        }
        // A virtual descendant id of HOST_VIEW_ID means the node is not virtual.
        if (AccessibilityNodeInfo.getVirtualDescendantId(node.getSourceNodeId())
                != AccessibilityNodeProvider.HOST_VIEW_ID) {
            strBuilder.append("[virtual]");
        }
        if (isVisible) {
            strBuilder.append("[visible]");
        }

        // Adds role description.
        Bundle extraBundle = node.getExtras();
        // Role description and role are read from the node's extras under fixed string keys and
        // shown only when non-empty.
        CharSequence roleDescription = extraBundle.getCharSequence("AccessibilityNodeInfo.roleDescription");
        if (!TextUtils.isEmpty(roleDescription)) {
            strBuilder.append("(roleDescription:").append(roleDescription).append(")");
        }

        // Adds role
        CharSequence role = extraBundle.getCharSequence("AccessibilityNodeInfo.chromeRole");
        if (!TextUtils.isEmpty(role)) {
            strBuilder.append("(chromeRole:").append(role).append(")");
        }

        // Traversal and labeling links print the linked node's id, taken from rootWindowInfo,
        // rather than the node itself; without rootWindowInfo there are no ids to print.
        if (rootWindowInfo != null && node.getTraversalAfter() != null) {
            strBuilder.append(" afterId=");
            strBuilder.append(rootWindowInfo.getOrCreateChromeIdForNode(node.getTraversalAfter()));
        }

        if (rootWindowInfo != null && node.getTraversalBefore() != null) {
            strBuilder.append(" beforeId=");
            strBuilder.append(
                    rootWindowInfo.getOrCreateChromeIdForNode(node.getTraversalBefore()));
        }

        if (rootWindowInfo != null && node.getLabeledBy() != null) {
            strBuilder.append(" labeledBy=");
            strBuilder.append(rootWindowInfo.getOrCreateChromeIdForNode(node.getLabeledBy()));
        }

        // Adds collection information.
        if (node.getCollectionInfo() != null) {
            CollectionInfo collectionInfo = node.getCollectionInfo();
            // Rows and columns come first, then S or M for single or multiple selection when any
            // is allowed, then H if hierarchical. Three rows and two columns with single selection
            // gives "[Collection(R3C2S)]".
            strBuilder.append("[Collection(R").append(collectionInfo.getRowCount()).append("C");
            strBuilder.append(collectionInfo.getColumnCount());
            if (collectionInfo.getSelectionMode() != CollectionInfo.SELECTION_MODE_NONE) {
                strBuilder.append(
                        collectionInfo.getSelectionMode() == CollectionInfo.SELECTION_MODE_SINGLE
                                ? "S"
                                : "M");
            }
            if (collectionInfo.isHierarchical()) {
                strBuilder.append("H");
            }
            strBuilder.append(")]");
        }

        // Adds collection item information.
        if (node.getCollectionItemInfo() != null) {
            CollectionItemInfo collectionItemInfo = node.getCollectionItemInfo();
            // Prints index/span for row and column, then flags for heading and selected. Row 1
            // span 1, column 0 span 2, a heading, gives "[CollectionItem(R1/1,C0/2H)]".
            strBuilder.append("[CollectionItem(R").append(collectionItemInfo.getRowIndex());
            strBuilder.append("/").append(collectionItemInfo.getRowSpan()).append(",C");
            strBuilder.append(collectionItemInfo.getColumnIndex()).append("/");
            strBuilder.append(collectionItemInfo.getColumnSpan())
                    .append(collectionItemInfo.isHeading() ? "H" : "")
                    .append(collectionItemInfo.isSelected() ? "S" : "")
                    .append(")]");
        }

        // Adds selection.
        if (node.getTextSelectionStart() != -1 || node.getTextSelectionEnd() != -1) {
            // Printed when either end is not -1, for example " selection:(2,5)".
            strBuilder.append(" selection:(").append(node.getTextSelectionStart());
            strBuilder.append(",").append(node.getTextSelectionEnd()).append(")");
        }

        // The node is logged before its children, so a parent line always precedes its
        // descendants.
        Log.d(TAG, strBuilder.toString());

        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo childNode = node.getChild(i);
            if (childNode != null) {
                // Children are indented two more spaces, inherit this node's computed visibility
                // and share the same visited set.
                dumpTree(childNode, rootWindowInfo, treeDepth + "  ", isVisible, visitedNodeIds);
            }
        }
    }
}
