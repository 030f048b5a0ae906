package update;

import android.content.Intent;

/** Told by ReceptorInstalacion when the installer waits for the user's confirmation. */
public interface InstallCallback {
    void onInstallResult(Intent confirmation);
}
