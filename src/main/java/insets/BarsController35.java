/*
 * Both setters call only the inherited setAppearance, so unlike BarsController30 the deprecated
 * system UI flags are no longer written.
 */
package insets;

import android.view.Window;
import android.view.WindowInsetsController;

/** API 35 and up: the window's insets controller alone. */
public class BarsController35 extends BarsController30 {

    public BarsController35(Window window) {
        super(window);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }
}
