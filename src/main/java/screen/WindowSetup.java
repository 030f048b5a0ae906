/*
 * Chooses the mechanism by API level. From 30, the window stops fitting its decor to the system
 * windows. Before 30, the legacy layout flags are ORed into the existing visibility bits.
 */
package screen;

import android.os.Build;
import android.view.View;
import android.view.Window;

/** Lays the window out edge to edge, behind the system bars. */
public final class WindowSetup {
    public static void apply(Window window) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
