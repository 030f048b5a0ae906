package update;

import android.view.View;

import twa.launcher.Actualizar;

/**
 * Shows an error on the main thread, in bold, and offers the button again; "Seguir sin actualizar"
 * is shown unless sinNavegador says there is nothing to go on to.
 */
public final class ErrorPoster implements Runnable {
    public final Actualizar activity;
    public final boolean sinNavegador;
    public final String detalle;

    public ErrorPoster(Actualizar activity, boolean sinNavegador, String detalle) {
        this.activity = activity;
        this.sinNavegador = sinNavegador;
        this.detalle = detalle;
    }

    @Override
    public void run() {
        activity.downloading = false;
        activity.setStatusText(detalle, true);
        activity.updateButton.setEnabled(true);
        activity.updateButton.setAlpha(1f);
        activity.progressBar.setVisibility(View.GONE);
        activity.skipButton.setVisibility(sinNavegador ? View.GONE : View.VISIBLE);
    }
}
