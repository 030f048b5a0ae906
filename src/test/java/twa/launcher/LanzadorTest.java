/*
 * Tests how Lanzador picks what to open at start. Each test can start the HTTPS server in
 * ServidorActualizaciones on a folder, and can install the NavegadorTwa browser service in
 * Robolectric's package manager. It then launches Lanzador and takes the first activity the app
 * starts, which is Arranque.esperarActividad's result. The checks tell apart a Trusted Web
 * Activity sent to the browser, the in-app PaginaWeb fallback and the Actualizar update screen.
 * Certificate trust is set before each test, and any server that was started is stopped after it
 * so that port 8443 is free again.
 */
package twa.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsService;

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

import stubs.Arranque;
import stubs.NavegadorTwa;
import stubs.ServidorActualizaciones;

@RunWith(RobolectricTestRunner.class)
public class LanzadorTest {
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    Application app;
    ServidorActualizaciones servidor;

    @Before
    public void iniciar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The trust is installed before any server starts, so HTTPS connections the app opens from
        // this JVM accept the server's certificate.
        ServidorActualizaciones.confiar();
    }

    @After
    public void detener() {
        // The field stays null when lanzar was given no folder, so only tests that started a
        // server stop one.
        if (servidor != null) servidor.detener();
    }

    /**
     * A null folder starts no server, so a request to localhost:8443 cannot connect. The activity
     * goes through setup(), and then the first started activity is awaited for up to ten seconds,
     * so the result can be null if nothing starts in that time.
     */
    Intent lanzar(File sitio, Intent inicio) throws Exception {
        if (sitio != null) servidor = new ServidorActualizaciones(sitio);
        Robolectric.buildActivity(Lanzador.class, inicio).setup();
        return Arranque.esperarActividad(app);
    }

    @Test
    public void sinActualizacionAbreLaTwaEnElNavegador() throws Exception {
        // An empty JSON index lists no update, so Lanzador goes on to open the site.
        Files.writeString(carpeta.newFile("index.json").toPath(), "{}");
        NavegadorTwa.instalar(app);
        Intent twa = lanzar(carpeta.getRoot(), new Intent(app, Lanzador.class));
        assertEquals(NavegadorTwa.PAQUETE, twa.getPackage());
        assertEquals("https://localhost:8443/", twa.getDataString());
        assertTrue(twa.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
        // Exactly one browser session is expected, because NavegadorTwa.instalar resets the static
        // counter to zero.
        assertEquals(1, NavegadorTwa.sesiones);
    }

    @Test
    public void sinNavegadorNiRevisionAbrePaginaWeb() throws Exception {
        // No server runs: SIN_REVISAR must not wait for the check.
        Intent pagina = lanzar(null, new Intent(app, Lanzador.class)
                .putExtra("twa.launcher.Lanzador.SIN_REVISAR", true));
        assertEquals(PaginaWeb.class.getName(), pagina.getComponent().getClassName());
        assertEquals("https://localhost:8443/", pagina.getStringExtra("twa.launcher.PaginaWeb.URL"));
    }

    @Test
    public void navegadorQueNoSeEnlazaPasaAPaginaWeb() throws Exception {
        NavegadorTwa.instalar(app);
        // The browser service is found but cannot be bound, so the test checks that a failed
        // connection also falls back to the web page.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        Intent pagina = lanzar(null, new Intent(app, Lanzador.class)
                .putExtra("twa.launcher.Lanzador.SIN_REVISAR", true));
        assertEquals(PaginaWeb.class.getName(), pagina.getComponent().getClassName());
    }

    @Test
    public void navegadorQueFallaAlLanzarPasaAPaginaWeb() throws Exception {
        NavegadorTwa.instalar(app);
        // bindService itself throws here, which is a different failure path from a bind that only
        // returns false.
        shadowOf(app).setThrowInBindService(new SecurityException("sin permiso"));
        Intent pagina = lanzar(null, new Intent(app, Lanzador.class)
                .putExtra("twa.launcher.Lanzador.SIN_REVISAR", true));
        assertEquals(PaginaWeb.class.getName(), pagina.getComponent().getClassName());
        // The browser binds, but no activity of it takes the TWA.
        shadowOf(app).setThrowInBindService(null);
        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that nothing resolves, and the installed browser declares only a service.
        shadowOf(app).checkActivities(true);
        pagina = lanzar(null, new Intent(app, Lanzador.class)
                .putExtra("twa.launcher.Lanzador.SIN_REVISAR", true));
        assertEquals(PaginaWeb.class.getName(), pagina.getComponent().getClassName());
    }

    @Test
    public void actualizacionPublicadaAbreActualizar() throws Exception {
        NavegadorTwa.instalar(app);
        // This is the build's update site, whose index offers version code 2 with lleva-2.apk, as
        // the assertions below expect.
        File sitio = new File("target/update-site");
        Intent actualizar = lanzar(sitio, new Intent(app, Lanzador.class));
        assertEquals(Actualizar.class.getName(), actualizar.getComponent().getClassName());
        assertEquals(2, actualizar.getLongExtra("twa.launcher.Actualizar.VERSION_CODE", 0));
        assertEquals("https://localhost:8443/lleva-2.apk", actualizar.getStringExtra("twa.launcher.Actualizar.APK"));
        // The size passed to Actualizar must equal the byte length of the APK on disk.
        assertEquals(new File(sitio, "lleva-2.apk").length(),
                actualizar.getLongExtra("twa.launcher.Actualizar.TAMANO", 0));
        // No browser session is opened when an update is offered, so the update check is settled
        // before the TWA is started.
        assertEquals(0, NavegadorTwa.sesiones);
    }
}
