/*
 * Shows a full-screen prompt for a newer version, then downloads and installs it through the
 * platform package installer. onCreate rebuilds the version data from the extras written by
 * createLaunchIntent and builds the whole view tree in code. A tap on the update button goes
 * through startUpdate, which either sends the user to the install-from-this-source setting or
 * starts DownloadTask on a background thread. downloadApk checks the byte count against the
 * published size, and installApk streams the file into an installer session whose result is
 * broadcast to ReceptorInstalacion. This screen and that receiver share its static callback and
 * pendingConfirmation fields under the receiver's class lock, so a confirmation held while paused
 * is replayed in onResume.
 */
package twa.launcher;

import screen.WindowSetup;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import insets.BarsController;
import insets.BarsController30;
import insets.BarsController35;
import insets.InsetsListener;
import insets.ViewInsets;

import com.ordeneo.lleva.R;

import back.BackCallback;
import dispatch.BackRegistration;
import install.SessionParamsCompat;

import update.DownloadTask;
import update.ErrorPoster;
import update.InstallCallback;
import update.ProgressUpdater;
import update.UpdateException;
import app.update.UpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pantalla que descarga e instala la version publicada de la app.
 */
public class Actualizar extends Activity implements InstallCallback {

    /**
     * Zero value OR-ed into the PendingIntent flags below API 31, where FLAG_MUTABLE is not added.
     */
    public static final int NO_FLAGS = 0;

    /**
     * Bound to the main looper, so progress and error posts from the download thread run on the UI
     * thread, where views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Built once in onCreate from the launch extras and not null after that.
     */
    public UpdateInfo updateInfo;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button updateButton;
    public Button skipButton;
    /**
     * Only assigned on API 33 and above; it stays null otherwise, which onDestroy checks before
     * unregistering.
     */
    public BackCallback backCallback;

    /** Evita lanzar dos descargas si se toca "Actualizar" varias veces. */
    public boolean downloading;
    /** Si se salto a ajustes para permitir instalar desde esta fuente. */
    public boolean waitingPermission;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String apk = intent.getStringExtra("twa.launcher.Actualizar.APK");
        // Each missing extra falls back to a default: version code and size 0, empty version and
        // hash strings, and Uri.EMPTY for the file address. The keys must match those written by
        // createLaunchIntent.
        updateInfo = new UpdateInfo(
                intent.getLongExtra("twa.launcher.Actualizar.VERSION_CODE", 0L),
                intent.getStringExtra("twa.launcher.Actualizar.VERSION") == null
                        ? "" : intent.getStringExtra("twa.launcher.Actualizar.VERSION"),
                apk == null ? Uri.EMPTY : Uri.parse(apk),
                intent.getLongExtra("twa.launcher.Actualizar.TAMANO", 0L),
                intent.getStringExtra("twa.launcher.Actualizar.SHA") == null
                        ? "" : intent.getStringExtra("twa.launcher.Actualizar.SHA"));
        // Restored from saved state so that returning from Settings still resumes the download
        // after the activity has been recreated; a fresh start begins with false.
        waitingPermission = savedInstanceState != null
                && savedInstanceState.getBoolean("esperandoPermiso");

        WindowSetup.apply(getWindow());
        // Picks the bar controller by API level (35 and above, 30 to 34, or older) and asks for
        // dark status bar icons over the light background.
        Window statusWindow = getWindow();
        getWindow().getDecorView();
        (Build.VERSION.SDK_INT >= 35 ? new BarsController35(statusWindow)
                : Build.VERSION.SDK_INT >= 30 ? new BarsController30(statusWindow)
                : new BarsController(statusWindow)).setLightStatusBars(true);
        // Same controller choice, this time for dark navigation bar icons.
        Window navigationWindow = getWindow();
        getWindow().getDecorView();
        (Build.VERSION.SDK_INT >= 35 ? new BarsController35(navigationWindow)
                : Build.VERSION.SDK_INT >= 30 ? new BarsController30(navigationWindow)
                : new BarsController(navigationWindow)).setLightNavigationBars(true);

        ScrollView scrollView = new ScrollView(this);
        // Fill viewport lets the centered column take the full screen height when the content is
        // short, while it still scrolls on small screens or with large fonts.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(getColor(R.color.twaBackground));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // 32 dp converted for the current density, for example 64 px at density 2.0.
        int padding = dpToPx(32);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ViewInsets.setListener(scrollView, new InsetsListener(5));

        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash);
        splash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(splash, new LinearLayout.LayoutParams(dpToPx(132), dpToPx(132)));

        TextView titulo = new TextView(this);
        titulo.setText("Hay una versión nueva");
        titulo.setTextColor(0xFF1A2420);
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setGravity(Gravity.CENTER);
        // Heading semantics need API 28; older releases read the title as plain text.
        if (Build.VERSION.SDK_INT >= 28) {
            titulo.setAccessibilityHeading(true);
        }
        LinearLayout.LayoutParams tituloParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        tituloParams.topMargin = dpToPx(20);
        content.addView(titulo, tituloParams);

        TextView detalle = new TextView(this);
        // An empty version string drops the version clause, so the sentence still reads correctly
        // without it.
        detalle.setText("Actualiza " + getString(R.string.appName)
                + (updateInfo.version.isEmpty() ? "" : " a la versión " + updateInfo.version)
                + " para seguir usándola.");
        detalle.setTextColor(0xFF1A2420);
        detalle.setAlpha(0.85f);
        detalle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        detalle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detalleParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        detalleParams.topMargin = dpToPx(8);
        content.addView(detalle, detalleParams);

        updateButton = createStyledButton("Actualizar", true);
        // Every tap goes through startUpdate, whose downloading guard ignores repeats while work
        // is in progress.
        updateButton.setOnClickListener(v -> startUpdate());
        LinearLayout.LayoutParams updateParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        updateParams.topMargin = dpToPx(32);
        content.addView(updateButton, updateParams);

        // Horizontal style with a maximum of 100, so progress values are the whole percentages
        // computed in downloadApk.
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFF1A2420));
        progressBar.setProgressBackgroundTintList(
                ColorStateList.valueOf(0x331A2420));
        // Hidden until a download starts.
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(8));
        progressParams.topMargin = dpToPx(20);
        content.addView(progressBar, progressParams);

        statusText = new TextView(this);
        statusText.setTextColor(0xFF1A2420);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusText.setGravity(Gravity.CENTER);
        // Los cambios de estado se anuncian a los lectores de pantalla.
        statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dpToPx(12);
        content.addView(statusText, statusParams);

        skipButton = createStyledButton("Seguir sin actualizar", false);
        skipButton.setVisibility(View.GONE);
        // Skipping closes every activity in this task's affinity instead of continuing into the
        // app.
        skipButton.setOnClickListener(v -> finishAffinity());
        LinearLayout.LayoutParams skipParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        skipParams.topMargin = dpToPx(16);
        content.addView(skipButton, skipParams);

        setContentView(scrollView);

        // On API 33 and above, back gestures go through the OnBackInvokedDispatcher, so a callback
        // is registered there; older releases reach onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            backCallback = new BackCallback(1, this);
            BackRegistration.register(getOnBackInvokedDispatcher(), backCallback);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Publishes this screen as the receiver's callback while it is in the foreground; onPause
        // clears it under the same class lock.
        synchronized (ReceptorInstalacion.class) {
            ReceptorInstalacion.callback = this;
        }
        Intent pendiente;
        // Read and cleared in one locked step, so the same pending confirmation is not handled
        // twice.
        synchronized (ReceptorInstalacion.class) {
            pendiente = ReceptorInstalacion.pendingConfirmation;
            ReceptorInstalacion.pendingConfirmation = null;
        }
        // A pending confirmation takes priority over a permission resume. Only when there is none
        // does a granted permission restart the update, and the flag is cleared first so later
        // resumes do not start it again.
        if (pendiente != null) {
            // Confirmacion del instalador que quedo pendiente mientras la pantalla estaba en pausa.
            onInstallResult(pendiente);
        } else if (waitingPermission && getPackageManager().canRequestPackageInstalls()) {
            waitingPermission = false;
            startUpdate();
        }
    }

    /** La actualizacion sigue pendiente: se vuelve a ofrecer el boton. */
    @Override
    public final void onInstallResult(Intent confirmation) {
        // Resets the download state so the button accepts a new attempt if the user cancels the
        // installer or the confirmation cannot open.
        downloading = false;
        progressBar.setVisibility(View.GONE);
        updateButton.setEnabled(true);
        updateButton.setAlpha(1f);
        setStatusText("Toca «Actualizar» en la ventana de Android.", false);
        try {
            // Opens the installer's confirmation screen; if the system cannot start it, the error
            // goes through the main-thread handler instead.
            startActivity(confirmation);
        } catch (RuntimeException ignorada) {
            showError("No se pudo abrir la confirmación. Vuelve a intentarlo.", false);
        }
    }

    @Override
    public final void onPause() {
        // Cleared before pausing, so the receiver's callback field no longer points at a screen
        // that is not in the foreground.
        synchronized (ReceptorInstalacion.class) {
            ReceptorInstalacion.callback = null;
        }
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the permission flag is persisted; the download flag and all views are rebuilt from
        // scratch.
        outState.putBoolean("esperandoPermiso", waitingPermission);
    }

    @Override
    public final void onDestroy() {
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // Atras cierra la app en vez de saltarse la actualizacion.
        finishAffinity();
    }

    /** Pide el permiso de instalar si falta; si no, empieza la descarga. */
    public final void startUpdate() {
        // Re-entry guard: a second tap, or an onResume restart while a download runs, does
        // nothing.
        if (downloading) return;
        if (!getPackageManager().canRequestPackageInstalls()) {
            // Android debe conceder el permiso en Ajustes; al volver se
            // continua solo desde onResume.
            waitingPermission = true;
            setStatusText("Activa «Permitir desde esta fuente» y vuelve: la actualización sigue sola.",
                    false);
            // If no activity handles the settings action, the status becomes a bold warning to
            // open Settings by hand; waitingPermission stays true, so coming back still resumes.
            try {
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException ignorada) {
                setStatusText("Abre Ajustes y permite instalar apps de "
                        + getString(R.string.appName) + ".", true);
            }
            return;
        }

        // Set before the thread starts, so the guard above is active at once. The button is dimmed
        // and disabled, and the bar is reset to 0.
        downloading = true;
        skipButton.setVisibility(View.GONE);
        updateButton.setEnabled(false);
        updateButton.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        setStatusText("Descargando…", false);
        // Network and file I/O run off the main thread, where Android rejects network access. The
        // thread is named so it can be told apart.
        new Thread(new DownloadTask(this, 0), "actualizar").start();
    }

    /**
     * Los estados de texto no se distinguen solo por el texto: los avisos
     * van ademas en negrita.
     */
    public final void setStatusText(String text, boolean warning) {
        statusText.setText(text);
        statusText.setTypeface(warning ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /** Muestra el error en el hilo principal. */
    public final void showError(String detalle, boolean sinNavegador) {
        // Posting lets background threads call this method; the message and flag are handed to
        // ErrorPoster, which runs later on the main looper.
        handler.post(new ErrorPoster(this, sinNavegador, detalle));
    }

    /**
     * Builds a rounded button. The filled style has a dark background with light text, and the
     * outlined style has a transparent background with a 2 dp dark border.
     */
    public final Button createStyledButton(String label, boolean filled) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(filled ? 0xFFF4F2EC : 0xFF1A2420);
        // setMinHeight sets the TextView minimum and setMinimumHeight sets the View minimum; both
        // are set so the 56 dp floor holds.
        button.setMinHeight(dpToPx(56));
        button.setMinimumHeight(dpToPx(56));
        button.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(16));
        if (filled) {
            background.setColor(0xFF1A2420);
        } else {
            background.setColor(Color.TRANSPARENT);
            background.setStroke(dpToPx(2), 0xFF1A2420);
        }
        button.setBackground(background);
        return button;
    }

    /**
     * Descarga el APK comprobando que su tamaño coincide con el publicado.
     * Una descarga a medias o mas larga de lo esperado se rechaza.
     */
    public final void downloadApk(String urlTexto, File destino, long tamanoEsperado)
            throws IOException, UpdateException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(urlTexto).openConnection();
        try {
            // Allows 15 s to connect and 30 s for each read; a stall past either throws an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // La descarga nunca sigue una redireccion a otra direccion.
            connection.setInstanceFollowRedirects(false);
            // With redirects off, a 3xx status reaches the non-200 branch below and fails as an
            // IOException.
            int status = connection.getResponseCode();
            // 404/410: la version publicada ya no existe. Se distingue de un
            // corte de red para decirlo asi al usuario.
            if (status == HttpURLConnection.HTTP_NOT_FOUND
                    || status == HttpURLConnection.HTTP_GONE) {
                throw new UpdateException("La versión publicada no está disponible.");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("respuesta " + status);
            }
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(destino)) {
                byte[] buffer = new byte[65536];
                long leido = 0;
                int porcentajeAnterior = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    leido += n;
                    // Checked before writing, so the file never exceeds the published size. With
                    // an expected size of 0, the first read fails here, which also keeps the
                    // division below from dividing by zero.
                    if (leido > tamanoEsperado) {
                        throw new UpdateException("La descarga no coincide con la versión publicada.");
                    }
                    out.write(buffer, 0, n);
                    // For example, 1,000,000 expected bytes after a first 65,536-byte read gives
                    // 6,553,600 / 1,000,000 = 6 percent. A post happens only when the whole
                    // percentage changes, so at most 101 reach the main thread.
                    int porcentaje = (int) (leido * 100 / tamanoEsperado);
                    if (porcentaje != porcentajeAnterior) {
                        porcentajeAnterior = porcentaje;
                        handler.post(new ProgressUpdater(this, porcentaje, 0));
                    }
                }
                // A stream that ends early leaves fewer bytes than published and fails as a plain
                // I/O error, after try-with-resources has closed both streams.
                if (leido != tamanoEsperado) throw new IOException("descarga incompleta");
            }
        } finally {
            // Runs after the streams are closed, on success and on every failure.
            connection.disconnect();
        }
    }

    public final void installApk(File apk) throws IOException {
        // A full-install session for this same package, sized to the downloaded file.
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= 31) SessionParamsCompat.configure(params);
        // The session exists from here on, so any failure below must abandon it.
        int sessionId = installer.createSession(params);
        try {
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("app.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    // Flushes the written bytes into the session before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                // El resultado de la instalacion llega a ReceptorInstalacion.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : NO_FLAGS);
                // The session id doubles as the request code, so each session gets its own
                // PendingIntent. FLAG_MUTABLE on API 31 and above lets the installer add its
                // status extras to this explicit broadcast.
                PendingIntent estado = PendingIntent.getBroadcast(this, sessionId,
                        new Intent(this, ReceptorInstalacion.class).setPackage(getPackageName()),
                        flags);
                // Commit returns at once; the outcome arrives later through the broadcast.
                session.commit(estado.getIntentSender());
            }
        } catch (Exception fallo) {
            // Abandons the session on any failure and rethrows it. Only IOException or unchecked
            // exceptions can reach here, so the throws clause still holds.
            installer.abandonSession(sessionId);
            throw fallo;
        } finally {
            // El APK ya esta en la sesion del instalador (o se abandono);
            // no tiene por que seguir ocupando almacenamiento.
            deleteFileSafely(apk);
        }
    }

    /** Borra el archivo o, si no se puede, lo marca para borrarlo al salir. */
    public static void deleteFileSafely(File file) {
        // deleteOnExit only takes effect on a normal virtual machine shutdown.
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    public final int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 8 dp at density 2.625 gives 21 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /** Construye el intent que abre esta pantalla con los datos de la version. */
    public static Intent createLaunchIntent(Activity current, UpdateInfo info) {
        // Stores the address as a string and the other fields as primitives; onCreate reads the
        // same keys back and parses the address with Uri.parse.
        return new Intent(current, Actualizar.class)
                .putExtra("twa.launcher.Actualizar.VERSION_CODE", info.versionCode)
                .putExtra("twa.launcher.Actualizar.VERSION", info.version)
                .putExtra("twa.launcher.Actualizar.APK", info.apk.toString())
                .putExtra("twa.launcher.Actualizar.TAMANO", info.size)
                .putExtra("twa.launcher.Actualizar.SHA", info.sha);
    }
}
