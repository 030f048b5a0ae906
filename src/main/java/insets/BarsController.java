/*
 * Each setter turns one light-bar bit on or off through setFlag. setFlag rewrites the decor view's
 * system UI visibility, and subclasses override the setters for newer APIs.
 */
package insets;

import android.view.View;
import android.view.Window;

/** Light or dark system-bar icons, through the system UI flags (before API 30). */
public class BarsController {
    public final Window window;

    public BarsController(Window window) {
        this.window = window;
    }

    public void setLightStatusBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    public void setLightNavigationBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    public final void setFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Turning a bit on ORs it in, and turning it off ANDs with its complement. The other
        // visibility bits are unchanged.
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
