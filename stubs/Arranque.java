/*
 * The start command's host: plays the device's launcher and system under Robolectric. It starts
 * the update server stand-in (scene actualizacion: the build's update-site folder; otherwise an
 * index with nothing for this app), installs the browser stand-in (not in scene sin-navegador),
 * launches Lanzador from the launcher and follows what the app starts, printing what it shows.
 * Run: mvn -q test-compile exec:exec -Descena=actualizacion|sin-actualizacion|sin-navegador
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twa.launcher.Actualizar;
import twa.launcher.Lanzador;
import twa.launcher.PaginaWeb;

@RunWith(RobolectricTestRunner.class)
public final class Arranque {

    public static void main(String[] args) {
        System.setProperty("escena", args.length > 0 ? args[0] : "sin-actualizacion");
        Result result = JUnitCore.runClasses(Arranque.class);
        result.getFailures().forEach(f -> System.out.println("FALLO: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() throws Exception {
        String escena = System.getProperty("escena");
        System.out.println("== Escena: " + escena);
        Application app = RuntimeEnvironment.getApplication();
        File carpeta = new File("target/update-site");
        if (!"actualizacion".equals(escena)) {
            carpeta = Files.createTempDirectory("sitio").toFile();
            Files.writeString(new File(carpeta, "index.json").toPath(), "{}");
        }
        ServidorActualizaciones.confiar();
        ServidorActualizaciones servidor = new ServidorActualizaciones(carpeta);
        try {
            if (!"sin-navegador".equals(escena)) {
                NavegadorTwa.instalar(app);
                System.out.println("Navegador con TWA instalado: " + NavegadorTwa.PAQUETE);
            }
            Intent inicio = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, Lanzador.class);
            Activity lanzador = Robolectric.buildActivity(Lanzador.class, inicio).setup().get();
            mostrar("Lanzador", lanzador);
            Intent abierto = esperarActividad(app);
            System.out.println("Lanzador abre: " + abierto.toUri(0));
            System.out.println("Lanzador terminado: " + lanzador.isFinishing());
            if (abierto.getComponent() != null
                    && abierto.getComponent().getClassName().equals(Actualizar.class.getName())) {
                actualizar(app, abierto);
            } else if (abierto.getComponent() != null) {
                PaginaWeb pagina = Robolectric.buildActivity(PaginaWeb.class, abierto).setup().get();
                System.out.println("PaginaWeb carga: " + shadowOf(pagina.vistaWeb).getLastLoadedUrl()
                        + " con " + shadowOf(pagina.vistaWeb).getLastAdditionalHttpHeaders());
            } else {
                System.out.println("Sesiones abiertas en el navegador: " + NavegadorTwa.sesiones);
            }
        } finally {
            servidor.detener();
        }
    }

    public static void actualizar(Application app, Intent abierto) throws Exception {
        Actualizar pantalla = Robolectric.buildActivity(Actualizar.class, abierto).setup().get();
        mostrar("Actualizar", pantalla);
        System.out.println("-- Se toca «Actualizar» sin permiso de instalar");
        pantalla.updateButton.performClick();
        System.out.println("Actualizar abre: " + shadowOf(app).getNextStartedActivity().toUri(0));
        mostrar("Actualizar", pantalla);
        System.out.println("-- El usuario lo permite en Ajustes y vuelve");
        // Here the install permission is only a package-manager flag, and the pause and resume
        // calls stand for returning from Settings, which on a device the system drives.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        pantalla.onPause();
        pantalla.onResume();
        PackageInstaller instalador = app.getPackageManager().getPackageInstaller();
        esperar(() -> !instalador.getAllSessions().isEmpty() || !pantalla.downloading);
        System.out.println("Progreso: " + pantalla.progressBar.getProgress() + "%");
        mostrar("Actualizar", pantalla);
        for (PackageInstaller.SessionInfo sesion : instalador.getAllSessions()) {
            System.out.println("Sesión del instalador " + sesion.getSessionId() + " para "
                    + sesion.getAppPackageName() + " confirmada");
            System.out.println("-- El instalador pide la confirmación del usuario");
            PendingIntent estado = PendingIntent.getBroadcast(app, sesion.getSessionId(),
                    new Intent(app, twa.launcher.ReceptorInstalacion.class).setPackage(app.getPackageName()),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            // The PENDING_USER_ACTION status is sent from here through the app's PendingIntent for
            // this session, which FLAG_NO_CREATE finds without creating one; on a device the
            // package installer sends it after the session is committed.
            estado.send(app, 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
            shadowOf(Looper.getMainLooper()).idle();
            Intent confirmacion = shadowOf(app).getNextStartedActivity();
            System.out.println("Actualizar abre: " + (confirmacion == null ? null : confirmacion.toUri(0)));
            mostrar("Actualizar", pantalla);
        }
    }

    public static Intent esperarActividad(Application app) throws InterruptedException {
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void esperar(BooleanSupplier hecho) throws InterruptedException {
        for (int i = 0; i < 500 && !hecho.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void mostrar(String nombre, Activity activity) {
        StringBuilder texto = new StringBuilder();
        textos(activity.getWindow().getDecorView(), texto);
        System.out.println(nombre + " muestra:" + (texto.length() == 0 ? " (solo la marca)" : texto));
    }

    public static void textos(View view, StringBuilder texto) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView t = (TextView) view;
            texto.append(" [").append(t.getText()).append(t.isEnabled() ? "" : " (inactivo)")
                    .append(t.getTypeface() == android.graphics.Typeface.DEFAULT_BOLD ? " (negrita)" : "").append("]");
        } else if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textos(((ViewGroup) view).getChildAt(i), texto);
            }
        }
    }
}
