package ru.prinelin.mobile;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Window setup shared by the activities: the content is laid out edge to edge, behind transparent
 * system bars whose icons are dark, since the app's UI is white. The activity pads its root by
 * the insets (MainActivity.applyWindowInsets).
 */
final class ScreenMode {
    private ScreenMode() {}

    static void apply(Window window) {
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        int dark = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) controller.setSystemBarsAppearance(dark, dark);
    }
}
