package org.chromium.arc.accessibilityhelper;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the service as its users see it: Android creates it from the manifest and connects it,
 * the bridge connects the Chrome host stand-in, which sets filter 2. A focused application window
 * shows a text and a button, one event arrives, and Chrome clicks the button. The host stand-in
 * prints what it receives and the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        ServiceHarness android = new ServiceHarness(System.out);
        ServiceHarness.await(android.host.setFilter(2));

        TextView greeting = new TextView(ServiceHarness.context());
        greeting.setText("Hello from Android");
        Button button = new Button(ServiceHarness.context());
        button.setText("OK");
        button.setOnClickListener(clicked -> System.out.println("[android] OK clicked"));
        LinearLayout layout = ServiceHarness.screen(greeting, button);

        AccessibilityWindowInfo window =
                ServiceHarness.window(10, AccessibilityWindowInfo.TYPE_APPLICATION, true);
        AccessibilityNodeInfo buttonNode = android.node(button, window);
        android.show(android.node(layout, window, android.node(greeting, window), buttonNode),
                window);
        android.send(AccessibilityEvent.TYPE_VIEW_FOCUSED, buttonNode);

        ServiceHarness.await(android.host.performAction(android.action(window, buttonNode, 4)));
    }
}
