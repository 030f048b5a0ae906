package app.update;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/** A published version: its code and name, the APK's address, size and SHA-256. */
public final class UpdateInfo {
    public final long versionCode;
    public final String version;
    public final Uri apk;
    public final long size;
    public final String sha;

    public UpdateInfo(long versionCode, String version, Uri apk, long size, String sha) {
        this.versionCode = versionCode;
        this.version = version;
        this.apk = apk;
        this.size = size;
        this.sha = sha;
    }

    /** The record kept under pendiente, in the keys pendingUpdate reads. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("versionCode", versionCode)
                .put("version", version)
                .put("apk", apk.toString())
                .put("size", size)
                .put("sha256", sha);
    }
}
