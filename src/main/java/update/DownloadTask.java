/*
 * Reads activity.updateInfo, which must already be set. The file is always actualizacion.apk in
 * the cache dir, so each run overwrites the previous one. Every failure deletes the file before
 * calling showError, so no partial or rejected archive stays behind.
 */
package update;

import java.io.File;

import app.update.UpdateInfo;
import app.update.UpdateUtils;

import twa.launcher.Actualizar;

/**
 * Case 0: the thread actualizar. Downloads the published APK into the cache, checks its SHA-256
 * and that it is this package at the published version, then hands it to the installer.
 */
public final class DownloadTask implements Runnable {
    public final Actualizar activity;
    public final int kind;

    public DownloadTask(Actualizar activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                UpdateInfo info = activity.updateInfo;
                File apk = new File(activity.getCacheDir(), "actualizacion.apk");
                try {
                    activity.downloadApk(info.apk.toString(), apk, info.size);
                    // A wrong hash and an archive with another package or version code both raise
                    // the same user-facing message.
                    if (!UpdateUtils.sha256Hex(apk).equals(info.sha)
                            || !UpdateUtils.isMatchingArchive(activity, apk, info.versionCode)) {
                        throw new UpdateException("La descarga no coincide con la versión publicada.");
                    }
                    activity.installApk(apk);
                } catch (UpdateException fallo) {
                    Actualizar.deleteFileSafely(apk);
                    activity.showError(fallo.getMessage(), false);
                } catch (Exception fallo) {
                    Actualizar.deleteFileSafely(apk);
                    activity.showError("No se pudo descargar la actualización. "
                            + "Revisa la conexión y vuelve a intentarlo.", false);
                }
                break;
        }
    }
}
