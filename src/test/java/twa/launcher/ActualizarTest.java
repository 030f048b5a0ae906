/*
 * Robolectric tests of the update screen end to end. A local HTTPS server serves two copies of a
 * built APK, and each test opens Actualizar with an UpdateInfo pointing at one of them. descargar
 * grants install permission, taps the button and waits until the download stops or an installer
 * session appears. The tests cover a successful install that waits for confirmation, a
 * confirmation that arrives while paused, rejected downloads, the permission detour and Back.
 */
package twa.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import app.update.UpdateInfo;
import app.update.UpdateUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Arranque;
import stubs.ServidorActualizaciones;

@RunWith(RobolectricTestRunner.class)
public class ActualizarTest {
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    /**
     * The built archive has version code 2, and both served files are this same archive, so
     * lleva-3.apk also carries version 2.
     */
    static final File APK = new File("target/update-site/lleva-2.apk");
    Application app;
    ServidorActualizaciones servidor;
    String sha;

    @Before
    public void iniciar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServidorActualizaciones.confiar();
        servidor = new ServidorActualizaciones(carpeta.getRoot());
        Files.copy(APK.toPath(), carpeta.getRoot().toPath().resolve("lleva-2.apk"));
        Files.copy(APK.toPath(), carpeta.getRoot().toPath().resolve("lleva-3.apk"));
        // The archive's real hash, which every accepted case must match.
        sha = UpdateUtils.sha256Hex(APK);
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /**
     * Builds the launch intent from a Lanzador context, and setup runs Actualizar through to
     * resumed.
     */
    ActivityController<Actualizar> abrir(long versionCode, String file, long size, String sha) {
        UpdateInfo info = new UpdateInfo(versionCode, "2.0",
                Uri.parse("https://localhost:8443/" + file), size, sha);
        Intent intent = Actualizar.createLaunchIntent(
                Robolectric.buildActivity(Lanzador.class).get(), info);
        return Robolectric.buildActivity(Actualizar.class, intent).setup();
    }

    /** Taps Actualizar with the install permission and waits for the download to end. */
    Actualizar descargar(ActivityController<Actualizar> controller) throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Actualizar pantalla = controller.get();
        pantalla.updateButton.performClick();
        // The button is disabled as soon as the tap starts the download, before any waiting.
        assertFalse(pantalla.updateButton.isEnabled());
        // Stops when downloading is false again after an error, or once the installer holds a
        // session.
        Arranque.esperar(() -> !pantalla.downloading
                || !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        return pantalla;
    }

    @Test
    public void instalaLaVersionPublicadaYPideConfirmacion() throws Exception {
        Actualizar pantalla = descargar(abrir(2, "lleva-2.apk", APK.length(), sha));
        // The bar ends at 100 after the full archive is read.
        assertEquals(100, pantalla.progressBar.getProgress());
        PackageInstaller.SessionInfo sesion =
                app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.ordeneo.lleva", sesion.getAppPackageName());
        // After installApk, no copy of the archive is left in the cache.
        assertFalse(new File(app.getCacheDir(), "actualizacion.apk").exists());
        // Finds the status PendingIntent registered for this session by its request code, target
        // and package. FLAG_NO_CREATE returns it only if it already exists.
        PendingIntent estado = PendingIntent.getBroadcast(app, sesion.getSessionId(),
                new Intent(app, ReceptorInstalacion.class).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Plays the installer's reply asking for user action, carrying a confirm-install intent.
        estado.send(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        Arranque.esperar(() -> true);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                shadowOf(app).getNextStartedActivity().getAction());
        // Once the confirmation is started, the button is enabled again.
        assertTrue(pantalla.updateButton.isEnabled());
    }

    @Test
    public void confirmacionLlegadaEnPausaSeMuestraAlVolver() throws Exception {
        ActivityController<Actualizar> controller = abrir(2, "lleva-2.apk", APK.length(), sha);
        // While paused, the screen is not listening, so ReceptorInstalacion keeps the confirmation
        // in pendingConfirmation. The receiver is called directly, without any session.
        controller.pause();
        new ReceptorInstalacion().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        // Nothing starts while paused; the kept intent is started only by the resume below.
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.resume();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Checks each mark of the state ErrorPoster sets, including a visible skip button, and that no
     * installer session was left open.
     */
    void assertError(Actualizar pantalla, String mensaje) {
        assertEquals(mensaje, pantalla.statusText.getText().toString());
        assertEquals(Typeface.DEFAULT_BOLD, pantalla.statusText.getTypeface());
        assertTrue(pantalla.updateButton.isEnabled());
        assertEquals(View.GONE, pantalla.progressBar.getVisibility());
        assertEquals(View.VISIBLE, pantalla.skipButton.getVisibility());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void rechazaLoQueNoEsLaVersionPublicada() throws Exception {
        String distinta = "La descarga no coincide con la versión publicada.";
        // lleva-9.apk is not in the folder, which gets its own message rather than the mismatch
        // one.
        assertError(descargar(abrir(2, "lleva-9.apk", APK.length(), sha)),
                "La versión publicada no está disponible.");
        // A size one byte short, a wrong hash, and version 3 against an archive at version 2 all
        // end in the mismatch message.
        assertError(descargar(abrir(2, "lleva-2.apk", APK.length() - 1, sha)), distinta);
        assertError(descargar(abrir(2, "lleva-2.apk", APK.length(), "ab".repeat(32))), distinta);
        assertError(descargar(abrir(3, "lleva-3.apk", APK.length(), sha)), distinta);
        // A size one byte over gets the generic message, so this failure is not an UpdateException
        // in DownloadTask.
        assertError(descargar(abrir(2, "lleva-2.apk", APK.length() + 1, sha)),
                "No se pudo descargar la actualización. Revisa la conexión y vuelve a intentarlo.");
    }

    @Test
    public void pidePermisoYSigueAlVolver() throws Exception {
        ActivityController<Actualizar> controller = abrir(2, "lleva-2.apk", APK.length(), sha);
        Actualizar pantalla = controller.get();
        pantalla.updateButton.performClick();
        // Without install permission, the tap opens the unknown-sources settings instead of
        // downloading.
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertFalse(pantalla.downloading);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming with permission granted starts the download without a second tap.
        controller.pause().resume();
        assertTrue(pantalla.downloading);
        // Waiting lets the download end before detener stops the server.
        Arranque.esperar(() -> !pantalla.downloading
                || !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void atrasCierraLaApp() {
        Actualizar pantalla = abrir(2, "lleva-2.apk", APK.length(), sha).get();
        // Both the legacy Back path and the API 33 callback must finish the screen.
        pantalla.onBackPressed();
        assertTrue(pantalla.isFinishing());
        Actualizar otra = abrir(2, "lleva-2.apk", APK.length(), sha).get();
        otra.backCallback.onBackInvoked();
        assertTrue(otra.isFinishing());
    }
}
