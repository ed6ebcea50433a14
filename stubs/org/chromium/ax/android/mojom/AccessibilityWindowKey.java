/*
 * Stand-in for the Mojo-generated union AccessibilityWindowKey of Chrome's ax.android.mojom
 * accessibility interface: a window named either by its window id (tag 0) or by its task id
 * (tag 1). which() gives the tag that was set last.
 */
package org.chromium.ax.android.mojom;

public final class AccessibilityWindowKey {
    private int mTag = -1;
    private int mValue;

    public int which() {
        return mTag;
    }

    public int getWindowId() {
        return mValue;
    }

    public void setWindowId(int windowId) {
        mTag = 0;
        mValue = windowId;
    }

    public int getTaskId() {
        return mValue;
    }

    public void setTaskId(int taskId) {
        mTag = 1;
        mValue = taskId;
    }
}
