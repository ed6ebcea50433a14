/*
 * Clicks a clickable span inside a node's text or content description. It shares the custom action
 * type with CustomActionHandler and recognizes its own requests by finding a span object for the
 * custom action id in the root window info. The span object names the property that holds the text
 * and gives the span's exact start, end and string. The handler reads that property from the
 * target and locates the ClickableSpan with exactly those bounds and text. It then either calls
 * the span's onClick or, for a plain URLSpan, opens the URL in a new task.
 */
package org.chromium.arc.accessibilityhelper.action;

import android.accessibilityservice.AccessibilityService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.AccessibilityClickableSpan;
import android.text.style.AccessibilityURLSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.ActionHandler.ActionResult;
import org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService.RootWindowInfo;
import org.chromium.ax.android.mojom.AccessibilityActionData;

/**
 * Action handler to click on clickable spans in a node's text.
 */
public class SpanActionHandler implements ActionHandler {
    private final AccessibilityService mService;

    public SpanActionHandler(AccessibilityService service) {
        mService = service;
    }

    @Override
    public ActionResult onAction(
            AccessibilityActionData data, AccessibilityNodeInfo target, RootWindowInfo rootInfo) {
        // 30 is the mojom custom action type.
        if (data.actionType != 30) {
            return ActionResult.NOT_PERFORMED;
        }

        RootWindowInfo.SpanObject spanObj = rootInfo.getSpanObject(data.customActionId);
        // A null span object means this custom action id is not a span action, so the request is
        // reported as NOT_PERFORMED rather than as a failure.
        if (spanObj == null) {
            return ActionResult.NOT_PERFORMED;
        }

        CharSequence charSequence = getSourceChars(spanObj, target);
        // A null source, an unknown source property or plain unstyled text all fail this
        // instanceof test and give PERFORMED_FAIL.
        if (!(charSequence instanceof Spannable)) {
            return ActionResult.PERFORMED_FAIL;
        }

        Spannable spannable = (Spannable) charSequence;
        ClickableSpan span = getTargetClickableSpan(spanObj, spannable);
        if (ArcAccessibilityHelperService.sDebug) {
            Log.d("ArcAccessibilityHelperService",
                    "performing span action: span = " + span + ", target = "
                            + target.toString().replace("\n", "\\n"));
        }

        // Accessibility span types are clicked directly, with no View argument. A null span from
        // getTargetClickableSpan matches none of these checks and ends in PERFORMED_FAIL.
        if (span instanceof AccessibilityURLSpan || span instanceof AccessibilityClickableSpan) {
            span.onClick(null);
            return ActionResult.PERFORMED_SUCCESS;
        }

        // Any other URLSpan is not clicked; its URL is opened through an intent instead.
        if (span instanceof URLSpan) {
            return openUrl((URLSpan) span) ? ActionResult.PERFORMED_SUCCESS
                                           : ActionResult.PERFORMED_FAIL;
        }

        return ActionResult.PERFORMED_FAIL;
    }

    private boolean openUrl(URLSpan span) {
        String url = span.getURL();
        Uri uri = Uri.parse(url);
        // A relative URI has no scheme, so it fails here without starting anything.
        if (uri.isRelative()) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The intent is started from the service's context rather than from an Activity, which
        // requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mService.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            Log.w("ArcAccessibilityHelperService",
                    "Failed to Open and URL " + url + " with " + intent);
            return false;
        }
    }

    private static ClickableSpan getTargetClickableSpan(RootWindowInfo.SpanObject spanObj, Spannable spannable) {
        // getSpans returns every ClickableSpan overlapping the range, so the loop keeps only one
        // whose bounds equal the recorded ones exactly. A span whose offsets agree but whose
        // characters differ from mString is rejected as well.
        ClickableSpan[] spans = spannable.getSpans(spanObj.mStart, spanObj.mEnd, ClickableSpan.class);
        for (ClickableSpan span : spans) {
            int spanStart = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);

            // The span's start and end offsets must match exactly. In particular,
            // if the span is zero-length, we only match an event with the same
            // index.
            if (spanStart == spanObj.mStart && spanEnd == spanObj.mEnd
                    && TextUtils.regionMatches(spannable, spanStart, spanObj.mString, 0,
                               spanEnd - spanStart)) {
                // This span matches the text.
                return span;
            }
        }
        // Null when no span matches exactly; onAction then returns PERFORMED_FAIL.
        return null;
    }

    private static CharSequence getSourceChars(
            RootWindowInfo.SpanObject spanObj, AccessibilityNodeInfo target) {
        // The span is held either in the text property (2) or in the
        // contentDescription property (3).
        switch (spanObj.mSourceProperty) {
            case 2:
                return target.getText();
            case 3:
                return target.getContentDescription();
            // Any other property value yields null, which onAction reports as PERFORMED_FAIL.
            default:
                return null;
        }
    }
}
