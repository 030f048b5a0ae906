/*
 * Sets the listener, then requests insets so it runs promptly.
 */
package insets;

import android.view.View;

public final class ViewInsets {
    public static void setListener(View view, InsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
        view.requestApplyInsets();
    }
}
