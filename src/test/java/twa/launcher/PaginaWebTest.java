/*
 * Tests PaginaWeb, the WebView activity, by building it under Robolectric with a URL extra and
 * then driving the clients it installs on vistaWeb. Those clients are fetched through the WebView
 * shadow. The tests check page loading and the Referer header, link routing by origin, back
 * navigation, status-bar colours by night mode, geolocation prompts, the file chooser with its
 * camera intent, and downloads. The field respuesta collects whatever the callbacks answer, so
 * each test can assert on it after calling the client directly.
 */
package twa.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.Arranque;
import stubs.ServidorActualizaciones;

@RunWith(RobolectricTestRunner.class)
public class PaginaWebTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The string starts as a non-null value so that an answer of null or false from a callback can
     * be told apart from no call at all.
     */
    Object respuesta = "sin respuesta";

    /**
     * setup() runs the activity through create, start and resume, so vistaWeb and its clients
     * exist when this returns; several tests pass null as the URL.
     */
    PaginaWeb abrir(String url) {
        return Robolectric.buildActivity(PaginaWeb.class, new Intent(app, PaginaWeb.class)
                .putExtra("twa.launcher.PaginaWeb.URL", url)).setup().get();
    }

    /**
     * This builds a main-frame GET with a gesture and no headers, where only the URL varies
     * between calls.
     */
    static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void cargaLaDireccionConReferer() {
        PaginaWeb pagina = abrir("https://localhost:8443/pedidos");
        assertEquals("https://localhost:8443/pedidos", shadowOf(pagina.vistaWeb).getLastLoadedUrl());
        // The Referer is an android-app URI naming the app's own package, sent as an extra header
        // on the load.
        assertEquals("android-app://com.ordeneo.lleva/",
                shadowOf(pagina.vistaWeb).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(shadowOf(pagina.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // A new intent with a URL of another origin loads the site root instead, while a
        // same-origin URL is loaded as given.
        pagina.onNewIntent(new Intent().putExtra("twa.launcher.PaginaWeb.URL", "https://otro.example/"));
        assertEquals("https://localhost:8443/", shadowOf(pagina.vistaWeb).getLastLoadedUrl());
        pagina.onNewIntent(new Intent().putExtra("twa.launcher.PaginaWeb.URL", "https://localhost:8443/b"));
        assertEquals("https://localhost:8443/b", shadowOf(pagina.vistaWeb).getLastLoadedUrl());
    }

    @Test
    public void enlacesDelMismoOrigenSeQuedan() {
        PaginaWeb pagina = abrir(null);
        WebViewClient cliente = shadowOf(pagina.vistaWeb).getWebViewClient();
        // A return of false lets the WebView load a same-origin link itself, and nothing is
        // started outside.
        assertFalse(cliente.shouldOverrideUrlLoading(pagina.vistaWeb, pedido("https://localhost:8443/x")));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Another origin is handed to an outside activity with the URL as its data.
        assertTrue(cliente.shouldOverrideUrlLoading(pagina.vistaWeb, pedido("https://otro.example/")));
        assertEquals(Uri.parse("https://otro.example/"), shadowOf(app).getNextStartedActivity().getData());
        // For an intent: URI the started intent has no component and carries the BROWSABLE
        // category, so the explicit Actualizar component in the URI is not obeyed.
        assertTrue(cliente.shouldOverrideUrlLoading(pagina.vistaWeb,
                pedido("intent://x#Intent;scheme=geo;component=com.ordeneo.lleva/twa.launcher.Actualizar;end")));
        Intent externo = shadowOf(app).getNextStartedActivity();
        assertNull(externo.getComponent());
        assertTrue(externo.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A javascript: URL is consumed without starting anything.
        assertTrue(cliente.shouldOverrideUrlLoading(pagina.vistaWeb, pedido("javascript:alert(1)")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void atrasRecorreElHistorial() {
        PaginaWeb pagina = abrir(null);
        WebViewClient cliente = shadowOf(pagina.vistaWeb).getWebViewClient();
        shadowOf(pagina.vistaWeb).pushEntryToHistory("https://localhost:8443/");
        shadowOf(pagina.vistaWeb).pushEntryToHistory("https://localhost:8443/b");
        // The visited-history update is what refreshes volverAtrasRegistrado; with two entries the
        // WebView can go back, so the back callback gets registered.
        cliente.doUpdateVisitedHistory(pagina.vistaWeb, "https://localhost:8443/b", false);
        assertTrue(pagina.volverAtrasRegistrado);
        pagina.alVolverAtras.onBackInvoked();
        assertEquals(1, shadowOf(pagina.vistaWeb).getGoBackInvocations());
        // After one goBack only one entry remains behind, so this update unregisters the callback.
        cliente.doUpdateVisitedHistory(pagina.vistaWeb, "https://localhost:8443/", false);
        assertFalse(pagina.volverAtrasRegistrado);
        shadowOf(pagina.vistaWeb).pushEntryToHistory("https://localhost:8443/c");
        // The back key still goes back after the push to entry c, even though no history update
        // refreshed the flag.
        assertTrue(pagina.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadowOf(pagina.vistaWeb).getGoBackInvocations());
    }

    @Test
    @Config(qualifiers = "night")
    public void barrasOscurasDeNoche() {
        PaginaWeb pagina = abrir(null);
        // In night mode the status bar is the dark colour and the light-status-bars appearance bit
        // is clear.
        assertEquals(0xFF1A2420, pagina.getWindow().getStatusBarColor());
        assertEquals(0, pagina.getWindow().getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        RuntimeEnvironment.setQualifiers("notnight");
        // Calling onConfigurationChanged recolours the existing window, with no recreation of the
        // activity.
        pagina.onConfigurationChanged(pagina.getResources().getConfiguration());
        assertEquals(0xFFF4F2EC, pagina.getWindow().getStatusBarColor());
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                pagina.getWindow().getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Test
    public void geolocalizacionSoloParaElMismoOrigen() {
        PaginaWeb pagina = abrir(null);
        WebChromeClient chrome = shadowOf(pagina.vistaWeb).getWebChromeClient();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> respuesta = allow;
        // A foreign origin is refused at once, and no runtime permission is requested.
        chrome.onGeolocationPermissionsShowPrompt("https://otro.example", callback);
        assertEquals(false, respuesta);
        assertNull(shadowOf(pagina).getLastRequestedPermission());
        // The answer is reset to null so the next assertion can show that the callback waits for
        // the permission result.
        respuesta = null;
        chrome.onGeolocationPermissionsShowPrompt("https://localhost:8443", callback);
        // Location uses request code 1, matched in onRequestPermissionsResult below.
        assertEquals(1, shadowOf(pagina).getLastRequestedPermission().requestCode);
        assertNull(respuesta);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The arrays are empty, so the true answer comes from the permission granted just above
        // and not from grantResults.
        pagina.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(true, respuesta);
    }

    /** The host's answer for a chooser result, which Robolectric's WebView lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Missing data, or data without a URI, gives null, as when the chooser is cancelled.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void selectorDeArchivosYCamara() throws Exception {
        PaginaWeb pagina = abrir(null);
        WebChromeClient chrome = shadowOf(pagina.vistaWeb).getWebChromeClient();
        ValueCallback<Uri[]> callback = value -> respuesta = value;
        chrome.onShowFileChooser(pagina.vistaWeb, callback, parametros("image/*"));
        Intent selector = shadowOf(pagina).getNextStartedActivityForResult().intent;
        // For an image type the chooser carries a camera capture intent as its first initial
        // intent, whose output URI comes from the app's FileProvider authority.
        Intent camara = ((Intent[]) selector.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        Uri foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.ordeneo.lleva.fileprovider", foto.getAuthority());
        // The test writes one byte so the camera file is not empty before the result comes in.
        try (FileOutputStream out = new FileOutputStream(pagina.archivoCamara)) {
            out.write(1);
        }
        // The file chooser uses request code 2; with RESULT_OK and no data the callback gets the
        // camera photo's URI.
        pagina.onActivityResult(2, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, (Uri[]) respuesta);

        chrome.onShowFileChooser(pagina.vistaWeb, callback, parametros("text/plain"));
        Intent otro = shadowOf(pagina).getNextStartedActivityForResult().intent;
        // A non-image type offers no camera intent.
        assertNull(otro.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        pagina.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertNull(respuesta);
        // A cancelled result answers null and clears the stored callback, so a later chooser
        // starts from a clean state.
        assertNull(pagina.selectorArchivoCallback);
    }

    @Test
    public void descargas() throws Exception {
        ServidorActualizaciones.confiar();
        ServidorActualizaciones servidor = new ServidorActualizaciones(new File("target/update-site"));
        try {
            PaginaWeb pagina = abrir(null);
            DownloadListener descargas = shadowOf(pagina.vistaWeb).getDownloadListener();
            // An APK download opens Actualizar; the test waits because that start does not happen
            // synchronously with the call.
            descargas.onDownloadStart("https://localhost:8443/lleva-2.apk", "", "",
                    "application/vnd.android.package-archive", 0);
            assertEquals(Actualizar.class.getName(), Arranque.esperarActividad(app).getComponent().getClassName());
            descargas.onDownloadStart("https://localhost:8443/lista.pdf", "", "", "application/pdf", 0);
            // Other MIME types are handed to an outside viewer with the download URL as data.
            assertEquals(Uri.parse("https://localhost:8443/lista.pdf"), shadowOf(app).getNextStartedActivity().getData());
        } finally {
            servidor.detener();
        }
    }

    /**
     * These parameters describe a single-file open with one accepted type, and createIntent gives
     * ACTION_GET_CONTENT for that type.
     */
    static WebChromeClient.FileChooserParams parametros(String tipo) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{tipo}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(tipo);
            }
        };
    }
}
