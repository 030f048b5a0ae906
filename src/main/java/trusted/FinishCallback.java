package trusted;

import android.app.Activity;

/** Case 1: run once the browser has the Trusted Web Activity; the launcher is done. */
public final class FinishCallback implements Runnable {
    public final Object target;
    public final int kind;

    public FinishCallback(Object target, int kind) {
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
