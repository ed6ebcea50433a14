/*
 * Carries out a custom accessibility action on a node. It accepts only requests of the custom
 * action type and maps the request's custom action id to a framework action id through the root
 * window info. It performs that id on the target only if the node lists it among its actions.
 * Requests of another type, or with an unmapped id, yield NOT_PERFORMED; a mapped id the node does
 * not offer, or a performAction that returns false, yields PERFORMED_FAIL.
 */
package org.chromium.arc.accessibilityhelper.action;

import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler.ActionResult;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.RootWindowInfo;
import org.chromium.ax.android.mojom.AccessibilityActionData;

/**
 * Action handler to perform custom actions performed by users.
 */
public class CustomActionHandler implements ActionHandler {
    @Override
    public ActionResult onAction(
            AccessibilityActionData data, AccessibilityNodeInfo target, RootWindowInfo rootInfo) {
        // 30 is the mojom custom action type.
        if (data.actionType != 30) {
            return ActionResult.NOT_PERFORMED;
        }

        // The incoming id is never performed directly; null here means the root window info has no
        // mapping for it.
        Integer actionId = rootInfo.getCustomActionId(data.customActionId);
        if (actionId == null) {
            return ActionResult.NOT_PERFORMED;
        }

        // Only an action the node advertises is performed; if the loop finds none it falls through
        // to PERFORMED_FAIL below rather than NOT_PERFORMED.
        for (AccessibilityNodeInfo.AccessibilityAction action : target.getActionList()) {
            if (action.getId() != actionId) {
                continue;
            }
            boolean result = target.performAction(actionId);
            if (ArcAccessibilityHelperService.sDebug) {
                Log.d("ArcAccessibilityHelperService",
                        "performing custom action: action = " + action + ", result = " + result
                                + ", target = " + target.toString().replace("\n", "\\n"));
            }
            return result ? ActionResult.PERFORMED_SUCCESS : ActionResult.PERFORMED_FAIL;
        }

        return ActionResult.PERFORMED_FAIL;
    }
}
