/*
 * Shared helpers for the update flow: validation patterns, a size-bounded index download, version
 * lookups, a package check and SHA-256 hash for a downloaded APK, and the pending-update record in
 * the actualizacion preferences. pendingUpdate runs UpdateCheckTask on a shared thread pool with a
 * three-second limit. When the check cannot finish, it falls back to the record an earlier check
 * saved, re-checking it against the installed version and the index host. It blocks its caller for
 * up to three seconds.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.ordeneo.lleva.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class UpdateUtils {

    /**
     * A lowercase letter followed by up to 40 lowercase letters, digits, underscores or hyphens.
     */
    public static final Pattern idPattern = Pattern.compile("^[a-z][a-z0-9_-]{0,40}$");

    public static final Pattern sha256Pattern = Pattern.compile("^[0-9a-f]{64}$");

    /**
     * 1 to 20 letters, digits, dots or hyphens, such as 2.3.1-beta.
     */
    public static final Pattern versionPattern = Pattern.compile("^[0-9A-Za-z.\\-]{1,20}$");

    /**
     * The cached pool creates threads on demand and reuses idle ones, so a task that outlives its
     * timeout does not hold up the next check.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static UpdateResult fetchUpdateInfo(Context context) {
        Future<UpdateResult> future = executor.submit(new UpdateCheckTask(context));
        try {
            // Any failure, including the timeout, an interrupt or an exception thrown inside the
            // task, cancels the task and reports status 3.
            return future.get(3000, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            future.cancel(true);
            return new UpdateResult(3, null);
        }
    }

    /**
     * Reads the package name and version code from the APK file without installing it. The result
     * is true only when both equal this app's package and the expected code; a file that cannot be
     * parsed gives false.
     */
    public static boolean isMatchingArchive(Context context, File apk, long versionCode) {
        try {
            PackageInfo archive = context.getPackageManager()
                    .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            return archive != null && context.getPackageName().equals(archive.packageName)
                    && (Build.VERSION.SDK_INT >= 28
                        ? archive.getLongVersionCode() : archive.versionCode) == versionCode;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Fetches a URL as UTF-8 text with three-second connect and read limits, no caching and no
     * redirects. Any status other than 200, including a 3xx, throws.
     */
    public static String downloadText(String raw) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(raw).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("índice no disponible");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The limit is checked after each chunk, so reading stops once more than 64
                    // KiB has arrived, with at most one 8 KiB buffer past the limit held.
                    if (output.size() > 64 * 1024) {
                        throw new IOException("índice demasiado grande");
                    }
                }
                return output.toString("UTF-8");
            }
        } finally {
            // The connection is released even when the status check or the read throws.
            connection.disconnect();
        }
    }

    public static long currentVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices read the int field.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // An unknown package gives the largest possible version, so no entry can count as
            // newer.
            return Long.MAX_VALUE;
        }
    }

    public static void clearPendingUpdate(Context context) {
        context.getSharedPreferences("actualizacion", Context.MODE_PRIVATE)
                .edit()
                .remove("pendiente")
                .apply();
    }

    public static UpdateInfo pendingUpdate(Context context) {
        UpdateResult refreshed = fetchUpdateInfo(context);
        // Status 1 returns the fresh info. Status 2 means the index holds nothing newer, so any
        // saved record is dropped. Only status 3 reaches the saved record.
        if (refreshed.status == 1) {
            return refreshed.info;
        }
        if (refreshed.status == 2) {
            clearPendingUpdate(context);
            return null;
        }

        // The index could not be reached: fall back to the last update that was found
        SharedPreferences prefs = context.getSharedPreferences("actualizacion", Context.MODE_PRIVATE);
        String raw = prefs.getString("pendiente", null);
        if (raw == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(raw);
            long versionCode = json.getLong("versionCode");
            // A version installed since the record was saved makes it stale; for example, a saved
            // code of 12 with 12 now installed is removed.
            if (versionCode <= currentVersionCode(context)) {
                clearPendingUpdate(context);
                return null;
            }
            Uri apkUrl = Uri.parse(json.getString("apk"));
            Uri indexUrl = Uri.parse(context.getString(R.string.twaUpdateIndex));
            // The saved APK address must still be https on the same host as the current index; a
            // record pointing at any other host is discarded.
            if (!"https".equals(apkUrl.getScheme()) || apkUrl.getHost() == null
                    || !apkUrl.getHost().equals(indexUrl.getHost())) {
                clearPendingUpdate(context);
                return null;
            }
            return new UpdateInfo(versionCode, json.optString("version", ""),
                    apkUrl, json.getLong("size"), json.getString("sha256"));
        } catch (Exception ignored) {
            clearPendingUpdate(context);
            return null;
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex digits, the
     * same form sha256Pattern accepts.
     */
    public static String sha256Hex(File apk) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", value));
        }
        return hex.toString();
    }
}
