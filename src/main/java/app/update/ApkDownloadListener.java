package app.update;

import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import twa.launcher.Actualizar;
import twa.launcher.PaginaWeb;

/**
 * An APK offered by the page runs the update check off the main thread and opens Actualizar when
 * a newer version is published; any other download goes to openExternalIntent.
 */
public final class ApkDownloadListener implements DownloadListener {
    public final PaginaWeb activity;

    public ApkDownloadListener(PaginaWeb activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        if ("application/vnd.android.package-archive".equals(mimetype)
                || URLUtil.guessFileName(url, contentDisposition, mimetype).endsWith(".apk")) {
            new Thread(() -> {
                UpdateInfo info = UpdateUtils.pendingUpdate(activity);
                if (info != null) {
                    activity.runOnUiThread(() ->
                            activity.startActivity(Actualizar.createLaunchIntent(activity, info)));
                }
            }, "revisar-version").start();
        } else {
            activity.openExternalIntent(Uri.parse(url));
        }
    }
}
