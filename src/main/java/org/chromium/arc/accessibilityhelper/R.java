package org.chromium.arc.accessibilityhelper;

/**
 * Generated wrapper class R
 */
public final class R {

    /**
     * xml resources package wrapper class.
     */
    public static final class xml {}

}
