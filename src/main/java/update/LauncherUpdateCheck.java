/*
 * The check runs on the calling thread, and its outcome is posted to the main thread. A pending
 * update opens Actualizar and closes the launcher. No update sets checkDone and then launches the
 * Trusted Web Activity.
 */
package update;

import app.update.UpdateInfo;
import app.update.UpdateUtils;

import twa.launcher.Actualizar;
import twa.launcher.Lanzador;

/** Case 7: Lanzador's update check, its result handled on the main thread. */
public final class LauncherUpdateCheck implements Runnable {
    public final int kind;
    public final Object target;

    public LauncherUpdateCheck(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                Lanzador lanzador = (Lanzador) target;
                UpdateInfo info = UpdateUtils.pendingUpdate(lanzador);
                // info is effectively final, so the lambda sees the result computed before the
                // post.
                lanzador.runOnUiThread(() -> {
                    if (info != null) {
                        lanzador.startActivity(Actualizar.createLaunchIntent(lanzador, info));
                        lanzador.finish();
                    } else {
                        // Written on the main thread, before the launch call reads state.
                        lanzador.checkDone = true;
                        lanzador.launchTrustedWebActivity();
                    }
                });
                break;
        }
    }
}
