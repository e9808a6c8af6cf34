package com.velvevia.lagupapinka.fulloffline;

import android.content.Context;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether grids refine their column count to the list's width (the adaptive_layout setting).
     */
    static boolean isAdaptiveLayout(Context context) {
        // A resource bool, so its value can differ by resource qualifiers such as screen size.
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /**
     * The display width in pixels.
     */
    static int getDisplayWidth(Context context) {
        // In pixels, not dp; it follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
