/*
 * Holds static view helpers: enabling or disabling a whole view tree, and lenient float parsing.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    /** Enables the view and every view inside it. */
    public static void enableViews(View view) {
        setEnabled(view, true);
    }

    /** Disables the view and every view inside it. */
    public static void disableViews(View view) {
        setEnabled(view, false);
    }

    /**
     * Recurses depth first, so children nested at any depth of a layout are switched as well, not
     * only its direct children.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /** The text's number, or 0 when the text is no number. */
    public static float parseFloat(String text) {
        try {
            float value = Float.parseFloat(text);
            // "NaN" and "1e40" (Infinity as a float) parse without error, so they are also mapped
            // to 0. Surrounding spaces are trimmed, so " 2.5 " gives 2.5.
            return Float.isNaN(value) || Float.isInfinite(value) ? 0 : value;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
