/*
 * Robolectric tests of the update check against a local HTTPS server that serves a temporary
 * folder. Each step rewrites index.json to change what is published. UpdateCheckTask and
 * UpdateUtils.pendingUpdate share the "actualizacion" preferences and its "pendiente" record,
 * which the tests read back to see what was kept or dropped. The expectations imply an installed
 * version code of at least 1 and below 3.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorActualizaciones;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    Application app;
    ServidorActualizaciones servidor;
    SharedPreferences prefs;

    @Before
    public void iniciar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("actualizacion", 0);
        ServidorActualizaciones.confiar();
        servidor = new ServidorActualizaciones(carpeta.getRoot());
    }

    @After
    public void detener() {
        servidor.detener();
    }

    void indice(String json) throws Exception {
        Files.writeString(carpeta.getRoot().toPath().resolve("index.json"), json);
    }

    /**
     * Builds a one-entry index keyed by id. Size and hash are the same for every entry, so only
     * id, versionCode and file vary between cases.
     */
    static String entrada(String id, long versionCode, String file) {
        return "{\"" + id + "\": {\"package\": \"com.ordeneo.lleva\", \"versionCode\": " + versionCode
                + ", \"file\": \"" + file + "\", \"size\": 10, \"sha256\": \"" + "ab".repeat(32) + "\"}}";
    }

    /**
     * Writes a pending record directly, in the JSON form toJson produces, without any index.
     * commit makes it readable before the next call.
     */
    void guardar(long versionCode, String apk) throws Exception {
        prefs.edit().putString("pendiente", new UpdateInfo(versionCode, "", Uri.parse(apk), 10,
                "ab".repeat(32)).toJson().toString()).commit();
    }

    @Test
    public void reglasDelIndice() throws Exception {
        indice(entrada("lleva", 3, "lleva-3.apk"));
        // Status 1 also stores the found version under pendiente, which the second assertion below
        // reads.
        UpdateResult found = new UpdateCheckTask(app).call();
        assertEquals(1, found.status);
        // The APK address is the file name resolved against the server's address.
        assertEquals("https://localhost:8443/lleva-3.apk", found.info.apk.toString());
        assertEquals(3, new org.json.JSONObject(prefs.getString("pendiente", "{}")).getLong("versionCode"));
        // A file not named <id>-<versionCode>.apk, a bad id, a version not newer: no update.
        indice(entrada("lleva", 3, "otra-3.apk"));
        // Each of these entries breaks one rule, so the index is still readable and the status is
        // 2, not 3.
        assertEquals(2, new UpdateCheckTask(app).call().status);
        indice(entrada("Lleva", 3, "Lleva-3.apk"));
        assertEquals(2, new UpdateCheckTask(app).call().status);
        indice(entrada("lleva", 1, "lleva-1.apk"));
        assertEquals(2, new UpdateCheckTask(app).call().status);
        // An index over 64 KiB, or not there at all, can't be checked.
        indice("{\"x\": \"" + "a".repeat(70 * 1024) + "\"}");
        // 70 × 1024 = 71,680 bytes of padding puts the file past 65,536 bytes, so the result is
        // status 3.
        assertEquals(3, new UpdateCheckTask(app).call().status);
        Files.delete(carpeta.getRoot().toPath().resolve("index.json"));
        assertEquals(3, new UpdateCheckTask(app).call().status);
    }

    @Test
    public void registroGuardadoCuandoNoHayIndice() throws Exception {
        guardar(3, "https://localhost:8443/lleva-3.apk");
        // No index has been written in this test, so the saved record is what pendingUpdate
        // returns.
        assertEquals(3, UpdateUtils.pendingUpdate(app).versionCode);
        // Stale (already installed) and other-host records are dropped.
        guardar(1, "https://localhost:8443/lleva-1.apk");
        assertNull(UpdateUtils.pendingUpdate(app));
        // Dropping removes the key from the preferences, not just the returned value.
        assertNull(prefs.getString("pendiente", null));
        guardar(3, "https://otro.example/lleva-3.apk");
        assertNull(UpdateUtils.pendingUpdate(app));
        assertNull(prefs.getString("pendiente", null));
        // An index with nothing newer drops the saved record too.
        guardar(3, "https://localhost:8443/lleva-3.apk");
        indice("{}");
        // {} publishes no version, so the stored version 3 is no longer backed and the record
        // goes.
        assertNull(UpdateUtils.pendingUpdate(app));
        assertNull(prefs.getString("pendiente", null));
    }
}
