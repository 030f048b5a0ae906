/*
 * Posted from the download thread, and only kind 0 moves the bar. The test reads 100 after a full
 * download, so percent runs from 0 to 100.
 */
package update;

import twa.launcher.Actualizar;

/** Case 0: shows the download's percentage on the main thread. */
public final class ProgressUpdater implements Runnable {
    public final Actualizar activity;
    public final int percent;
    public final int kind;

    public ProgressUpdater(Actualizar activity, int percent, int kind) {
        this.activity = activity;
        this.percent = percent;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.progressBar.setProgress(percent);
                break;
        }
    }
}
