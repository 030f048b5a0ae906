/*
 * Starts the web app in a browser that can host it as a trusted activity, usually after a version
 * check. launch decides whether that check still has to run. If it does, launch shows a centered
 * splash and starts LauncherUpdateCheck on a background thread; otherwise it goes straight to
 * launchTrustedWebActivity. That method picks the browser and hands off to the base class launch.
 * It falls back to PaginaWeb when no browser qualifies or the launch throws.
 */
package twa.launcher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ordeneo.lleva.R;

import strategy.ActivityStrategy;

import trusted.FinishCallback;
import trusted.LaunchStrategy;
import trusted.TrustedActivityBase;
import trusted.TrustedLauncher;

import update.LauncherUpdateCheck;

import java.util.List;

/**
 * Abre la app en un navegador que admita Trusted Web Activities (TWA).
 *
 * <p>Antes, en un hilo aparte, busca una version nueva. Si ningun navegador
 * de la lista esta disponible, se usa {@link PaginaWeb}.
 */
public class Lanzador extends TrustedActivityBase {

    /** Navegadores con soporte de TWA, por orden de preferencia. */
    public static final String[] BROWSERS = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.chrome.canary",
            "com.microsoft.emmx",
            "com.sec.android.app.sbrowser",
            "com.brave.browser",
    };

    /**
     * Once set, later calls to launch go straight to the trusted launch.
     */
    public boolean checkDone;
    public String browserPackage;

    /** Navegador capaz de llevar una TWA, o {@code null} si no hay ninguno. */
    public static String findTrustedBrowser(PackageManager packageManager) {
        // Walks BROWSERS in order and returns the first package whose Custom Tabs service declares
        // the trusted category. GET_RESOLVED_FILTER is needed, or service.filter would be null.
        for (String browser : BROWSERS) {
            List<ResolveInfo> services = packageManager.queryIntentServices(
                    new Intent("android.support.customtabs.action.CustomTabsService")
                            .setPackage(browser),
                    PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo service : services) {
                if (service.filter != null
                        && service.filter.hasCategory("androidx.browser.trusted.category.TrustedWebActivities")) {
                    return browser;
                }
            }
        }
        return null;
    }

    @Override
    public final TrustedLauncher createLauncher() {
        // A placeholder package name is passed when no browser qualifies.
        String browser = browserPackage != null
                ? browserPackage : findTrustedBrowser(getPackageManager());
        return new TrustedLauncher(this,
                browser != null ? browser : "twa.launcher.sin.navegador",
                getTaskId(),
                new FinishCallback(this, 1));
    }

    @Override
    public final LaunchStrategy createStrategy() {
        return new ActivityStrategy(4, this);
    }

    @Override
    public final void launch() {
        if (checkDone || getIntent().getBooleanExtra("twa.launcher.Lanzador.SIN_REVISAR", false)) {
            checkDone = true;
            launchTrustedWebActivity();
            return;
        }

        // Mientras se busca una version nueva se muestra la marca centrada.
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(getColor(R.color.twaBackground));
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash);
        // Marca decorativa: el lector no tiene nada que explicar aquí.
        splash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // 160 dp converted to pixels.
        int size = Math.round(160 * getResources().getDisplayMetrics().density);
        content.addView(splash, new FrameLayout.LayoutParams(
                size, size, Gravity.CENTER));
        setContentView(content);

        new Thread(new LauncherUpdateCheck(7, this), "buscar-version").start();
    }

    public final void launchTrustedWebActivity() {
        // Searched again on each call, so a browser installed or removed since start is noticed.
        browserPackage = findTrustedBrowser(getPackageManager());
        if (browserPackage == null) {
            openFallbackPage();
            return;
        }
        try {
            super.launch();
        } catch (RuntimeException fallo) {
            Log.w("Lanzador", "Fallo al lanzar la TWA", fallo);
            openFallbackPage();
        }
    }

    public final void openFallbackPage() {
        Uri uri = getLaunchUri();
        // Reuses a PaginaWeb already on top of the stack instead of stacking a new one, then
        // finishes so that back does not return to this screen.
        startActivity(new Intent(this, PaginaWeb.class)
                .putExtra("twa.launcher.PaginaWeb.URL", uri == null ? null : uri.toString())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
