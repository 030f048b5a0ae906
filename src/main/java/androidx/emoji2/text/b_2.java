package androidx.emoji2.text;

import android.widget.TextView;

public final class b_2 {
    /** Marks the view as an accessibility heading (API 28+). */
    public static void s(TextView view) {
        view.setAccessibilityHeading(true);
    }
}
