package androidx.emoji2.text;

import android.app.Activity;

/** Case 1: run once the browser has the Trusted Web Activity; the launcher is done. */
public final class p_2 implements Runnable {
    public final Object target;
    public final int kind;

    public p_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((Activity) target).finish();
                break;
        }
    }
}
