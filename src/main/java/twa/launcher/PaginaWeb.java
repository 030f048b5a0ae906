/*
 * Hosts one full-screen WebView showing a configured HTTPS site, or a deeper page of the same
 * origin passed in an intent extra. onCreate resolves the launch address, applies orientation,
 * screen-on and system-bar colours from resources, restricts the WebView settings and hands page
 * events to the chrome, view and download clients in app.update. Those clients write into this
 * activity's public fields: the pending geolocation prompt, the file-chooser callback and the
 * temporary camera photo. Permission and activity results arrive here, and each completes and then
 * clears its stored callback. Resumes also start a background update check, rate-limited by a
 * process-wide elapsed-time stamp.
 */
package twa.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ordeneo.lleva.R;

import back.BackCallback;

import insets.BarsController;
import insets.BarsController30;
import insets.BarsController35;
import insets.InsetsListener;
import insets.ViewInsets;

import screen.WindowSetup;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import app.update.ApkDownloadListener;
import app.update.PaginaWebChromeClient;
import app.update.PaginaWebViewClient;
import app.update.UpdateUtils;

public class PaginaWeb extends Activity {

    public static int requestCounter;

    /**
     * Elapsed-realtime stamp of the last update check, shared by every instance in the process;
     * zero means nothing has been recorded yet.
     */
    public static long ultimaRevisionMillis = 0;

    public static long segundoPlanoMillis = 0;

    public WebView vistaWeb;

    public GeolocationPermissions.Callback permisoGeolocalizacion;

    public String origenGeolocalizacion;

    /**
     * Pending file-chooser callback from the page; whichever path answers it, with a result or
     * null, clears it straight after.
     */
    public ValueCallback selectorArchivoCallback;

    /**
     * Temporary JPEG in the cache folder fotos that the camera app writes into; archivoCamaraUri
     * is the FileProvider content URI for the same file.
     */
    public File archivoCamara;

    public Uri archivoCamaraUri;

    /**
     * Set in onCreate; the chrome client allows geolocation only for pages on this address's HTTPS
     * origin.
     */
    public Uri urlDeLanzamiento;

    /**
     * Handed to unregisterOnBackInvokedCallback in onDestroy, which happens only when
     * volverAtrasRegistrado is true.
     */
    public BackCallback alVolverAtras;

    public boolean volverAtrasRegistrado;

    public static boolean isSameHttpsOrigin(Uri origin, Uri launch) {
        return origin != null && launch != null && "https".equals(origin.getScheme())
                && "https".equals(launch.getScheme()) && origin.getHost() != null
                && origin.getHost().equalsIgnoreCase(launch.getHost())
                && (origin.getPort() == -1 ? 443 : origin.getPort())
                == (launch.getPort() == -1 ? 443 : launch.getPort());
    }

    /**
     * Hands a link to another app; a missing scheme, or one that would reach script, local files,
     * content providers or inline data, is dropped without any action.
     */
    public final void openExternalIntent(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || "javascript".equals(scheme) || "file".equals(scheme)
                || "content".equals(scheme) || "about".equals(scheme) || "blob".equals(scheme)
                || "data".equals(scheme)) {
            return;
        }
        try {
            Intent intent;
            // An intent: URI becomes a full Intent, which is then forced browsable and stripped of
            // any explicit component or selector, so only apps that accept browsable links can
            // receive it.
            if ("intent".equals(scheme)) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Strip any URI permission grants the page may have put into the intent
                intent.setFlags(intent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
            }
            // An intent naming this app's own package is not started, so a page cannot reach this
            // app's components this way.
            if (!getPackageName().equals(intent.getPackage())) {
                startActivity(intent);
            }
        } catch (URISyntaxException | RuntimeException ignored) {
        }
    }

    /**
     * Picks the light or dark colour pair from the night-mode bits of the current configuration,
     * then paints both system bars and the root view behind them; onConfigurationChanged calls it
     * again so a theme switch repaints.
     */
    public final void applySystemBarColors(FrameLayout root) {
        int nightFlags = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean night = nightFlags == Configuration.UI_MODE_NIGHT_YES;
        int statusColor = getColor(night ? R.color.twaStatusBarDark : R.color.twaStatusBar);
        int navigationColor = getColor(night ? R.color.twaNavigationBarDark
                : R.color.twaNavigationBar);
        getWindow().setStatusBarColor(statusColor);
        getWindow().setNavigationBarColor(navigationColor);
        if (root != null) {
            root.setBackgroundColor(statusColor);
        }
        Window window = getWindow();
        getWindow().getDecorView();
        BarsController controller;
        // The controller class is chosen by API level (35 and up, 30 to 34, or older); both calls
        // get true in light mode and false in night mode.
        if (Build.VERSION.SDK_INT >= 35) {
            controller = new BarsController35(window);
        } else if (Build.VERSION.SDK_INT >= 30) {
            controller = new BarsController30(window);
        } else {
            controller = new BarsController(window);
        }
        controller.setLightStatusBars(!night);
        controller.setLightNavigationBars(!night);
    }

    public final void loadWithReferer(Uri uri) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "android-app://" + getPackageName() + "/");
        vistaWeb.loadUrl(uri.toString(), headers);
    }

    public final void deleteCameraFile() {
        // A file that cannot be deleted now is queued for deletion at VM exit; both fields are
        // cleared either way, so a second call does nothing.
        if (archivoCamara != null && !archivoCamara.delete()) {
            archivoCamara.deleteOnExit();
        }
        archivoCamara = null;
        archivoCamaraUri = null;
    }

    public final Uri resolveLaunchUri(Intent intent) {
        Uri config = Uri.parse(getString(R.string.launchUrl));
        String raw = intent == null ? null : intent.getStringExtra("twa.launcher.PaginaWeb.URL");
        if (raw != null) {
            Uri requested = Uri.parse(raw);
            if (isSameHttpsOrigin(requested, config)) {
                return requested;
            }
        }
        return config;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2, the chooser or camera started by the chrome client, is handled
        // here.
        if (requestCode != 2) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri[] result = null;
        // On cancel, result stays null, which tells the page that no file was picked.
        if (resultCode == RESULT_OK) {
            result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

            // Fall back to the photo taken with the camera; keep the file since it is handed to the page
            if ((result == null || result.length == 0) && archivoCamara != null
                    && archivoCamara.length() > 0) {

                result = new Uri[]{ archivoCamaraUri };
                // Nulling only the file field is what keeps deleteCameraFile below from removing
                // the photo; the URI field is still cleared there.
                archivoCamara = null;
            }
        }

        if (selectorArchivoCallback != null) {
            selectorArchivoCallback.onReceiveValue(result);
            selectorArchivoCallback = null;
        }
        // Runs on every path, removing a camera file that stayed empty or was not used.
        deleteCameraFile();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The parent check skips repainting when the WebView has been destroyed or is not inside
        // its FrameLayout.
        if (vistaWeb != null && vistaWeb.getParent() instanceof FrameLayout) {
            applySystemBarColors((FrameLayout) vistaWeb.getParent());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        urlDeLanzamiento = resolveLaunchUri(getIntent());

        // Any value other than portrait or landscape leaves the orientation to the manifest and
        // the system.
        String orientation = getString(R.string.twaOrientation);
        if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (getResources().getBoolean(R.bool.twaKeepScreenOn)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        FrameLayout root = new FrameLayout(this);
        applySystemBarColors(root);
        WindowSetup.apply(getWindow());
        ViewInsets.setListener(root, new InsetsListener(6));

        vistaWeb = new WebView(this);
        root.addView(vistaWeb, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = vistaWeb.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // Refusing file and content URLs and mixed content keeps an HTTPS page from pulling in
        // local files or plain http subresources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The appended token lets the site tell this app's requests apart from those of an
        // ordinary browser.
        settings.setUserAgentString(settings.getUserAgentString() + " AppWebView/"
                + getPackageName());
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this WebView; first-party cookies are kept and are
        // flushed in onPause.
        CookieManager.getInstance().setAcceptThirdPartyCookies(vistaWeb, false);

        // These clients read and write this activity's public fields, so they are attached only
        // after vistaWeb exists.
        vistaWeb.setWebViewClient(new PaginaWebViewClient(this));
        vistaWeb.setWebChromeClient(new PaginaWebChromeClient(this));
        vistaWeb.setDownloadListener(new ApkDownloadListener(this));

        // restoreState returns null when the bundle holds no usable state, and only then is the
        // launch address loaded, so a recreated activity keeps its page and history.
        if (savedInstanceState == null || vistaWeb.restoreState(savedInstanceState) == null) {
            loadWithReferer(urlDeLanzamiento);
        }
    }

    @Override
    public final void onDestroy() {
        // On API 33 and above the back callback is removed first, and only if it was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && volverAtrasRegistrado
                && alVolverAtras != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(alVolverAtras);
            volverAtrasRegistrado = false;
        }

        // A chooser still open is answered with null, so the page is not left waiting after the
        // WebView is gone.
        if (selectorArchivoCallback != null) {
            selectorArchivoCallback.onReceiveValue(null);
            selectorArchivoCallback = null;
        }
        if (vistaWeb != null) {
            // Nulling the field after destroy makes later lifecycle calls skip the WebView through
            // their null checks.
            vistaWeb.destroy();
            vistaWeb = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and only falls through to the default handling when
        // there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && vistaWeb != null && vistaWeb.canGoBack()) {
            vistaWeb.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. A new intent without the URL extra
        // leaves the current page as it is; one with it is still checked against the launch
        // origin.
        setIntent(intent);
        if (vistaWeb != null && intent.getStringExtra("twa.launcher.PaginaWeb.URL") != null) {
            loadWithReferer(resolveLaunchUri(intent));
        }
    }

    @Override
    public final void onPause() {
        if (vistaWeb != null) {
            vistaWeb.onPause();
        }
        // Flushing writes cookies to storage so the session survives if the process is killed
        // while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Code 1 is the location request made by the chrome client. The result arrays are not
        // read; the page gets access if fine or coarse location is now granted, and the false
        // third argument means the choice is not remembered.
        if (requestCode == 1 && permisoGeolocalizacion != null) {
            boolean aceptado = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            permisoGeolocalizacion.invoke(origenGeolocalizacion, aceptado, false);
            permisoGeolocalizacion = null;
            origenGeolocalizacion = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (vistaWeb != null) {
            vistaWeb.onResume();
        }

        // Look for a new version at most once every six hours
        final long seisHorasMillis = 6L * 60 * 60 * 1000;
        // elapsedRealtime keeps counting through sleep and is unaffected by changes to the wall
        // clock.
        long ahoraMillis = SystemClock.elapsedRealtime();
        // The first resume in a process only records the time, so no check runs at launch; the
        // first check happens on a resume more than six hours later.
        if (PaginaWeb.ultimaRevisionMillis == 0) {
            PaginaWeb.ultimaRevisionMillis = ahoraMillis;
            return;
        }
        if (ahoraMillis - PaginaWeb.ultimaRevisionMillis > seisHorasMillis) {
            PaginaWeb.ultimaRevisionMillis = ahoraMillis;
            // pendingUpdate can block for up to three seconds on the network, so it runs off the
            // main thread; as a side effect it refreshes or clears the stored pending update.
            new Thread(() -> UpdateUtils.pendingUpdate(this), "revisar-version").start();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (vistaWeb != null) {
            // The saved WebView history lets onCreate restore the page instead of reloading the
            // launch address.
            vistaWeb.saveState(outState);
        }
    }
}
