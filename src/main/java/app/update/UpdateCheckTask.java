/*
 * Runs one update check: it downloads the JSON index named by twaUpdateIndex, finds the entry
 * whose package field equals this app's package, and validates it before building an UpdateInfo
 * with the APK address. A valid newer entry is also saved as JSON under pendiente in the
 * actualizacion preferences. The result has status 1 when an update is found, 2 when there is
 * none, and 3 when the index address is not https or the index cannot be fetched or parsed.
 */
package app.update;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.ordeneo.lleva.R;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class UpdateCheckTask implements Callable<UpdateResult> {
    public final Context appContext;

    public UpdateCheckTask(Context context) {
        this.appContext = context;
    }

    @Override
    public final UpdateResult call() {
        String rawIndexUrl = appContext.getString(R.string.twaUpdateIndex);
        Uri indexUrl = Uri.parse(rawIndexUrl);
        // An address that is not https, or has no host, counts as unreachable (3) rather than as
        // no update.
        if (!"https".equals(indexUrl.getScheme()) || indexUrl.getHost() == null) {
            return new UpdateResult(3, null);
        }

        JSONObject index;
        try {
            index = new JSONObject(UpdateUtils.downloadText(rawIndexUrl));
        } catch (Exception exception) {
            return new UpdateResult(3, null);
        }

        // Keys are entry ids. Only the first entry carrying this package is judged, because the
        // loop returns from that entry whether it passes or not.
        for (Iterator<String> keys = index.keys(); keys.hasNext(); ) {
            String appId = keys.next();
            JSONObject current = index.optJSONObject(appId);
            if (current == null || !appContext.getPackageName()
                    .equals(current.optString("package"))) {
                continue;
            }

            long versionCode = current.optLong("versionCode", 0);
            String apkFile = current.optString("file");
            String sha256 = current.optString("sha256").toLowerCase(Locale.ROOT);
            String versionName = current.optString("version", "");
            long size = current.optLong("size", 0);
            int minSdk = current.optInt("minSdk", 1);

            UpdateInfo candidate = null;
            // Every rule must hold: the id shape, a file named <id>-<versionCode>.apk, a 64-digit
            // lowercase hex digest, an optional version text, a size from 1 byte to 50 MiB, a
            // version code above the installed one, and a minSdk no higher than this device. With
            // id app and versionCode 12, the file must be app-12.apk.
            if (UpdateUtils.idPattern.matcher(appId).matches()
                    && apkFile.equals(appId + "-" + versionCode + ".apk")
                    && UpdateUtils.sha256Pattern.matcher(sha256).matches()
                    && (versionName.isEmpty()
                        || UpdateUtils.versionPattern.matcher(versionName).matches())
                    && size > 0 && size <= 50L * 1024 * 1024
                    && versionCode > UpdateUtils.currentVersionCode(appContext)
                    && Build.VERSION.SDK_INT >= minSdk) {
                // The APK lives next to the index file on the same host
                String indexPath = indexUrl.getPath() == null ? "/" : indexUrl.getPath();
                String apkPath = indexPath.substring(0, indexPath.lastIndexOf('/') + 1) + apkFile;
                Uri apkUrl = indexUrl.buildUpon()
                        .path(apkPath)
                        .clearQuery()
                        .fragment(null)
                        .build();
                candidate = new UpdateInfo(versionCode, versionName, apkUrl, size, sha256);
            }
            // An entry for this package that breaks any rule is reported the same as having no
            // entry.
            if (candidate == null) {
                return new UpdateResult(2, null);
            }
            try {
                // A failure to store is ignored, and the candidate just found is still returned.
                appContext.getSharedPreferences("actualizacion", Context.MODE_PRIVATE)
                        .edit()
                        .putString("pendiente", candidate.toJson().toString())
                        .apply();
            } catch (Exception ignored) {
            }
            return new UpdateResult(1, candidate);
        }
        return new UpdateResult(2, null);
    }
}
