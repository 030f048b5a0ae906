/*
 * Receives the installer session's status. When the installer waits for the user, its
 * confirmation goes to the update screen that listens, or is kept for its next onResume.
 */
package twa.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import update.InstallCallback;

public class ReceptorInstalacion extends BroadcastReceiver {

    public static InstallCallback callback;
    public static Intent pendingConfirmation;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
        Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (confirmation == null) return;
        InstallCallback listening;
        synchronized (ReceptorInstalacion.class) {
            listening = callback;
            if (listening == null) {
                pendingConfirmation = confirmation;
            }
        }
        if (listening != null) {
            listening.onInstallResult(confirmation);
        }
    }
}
