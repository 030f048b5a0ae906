package install;

import android.content.pm.PackageInstaller;

public final class SessionParamsCompat {
    /** API 31+: an update of this app asks the user nothing where the system allows it. */
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
