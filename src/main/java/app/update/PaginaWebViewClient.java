/*
 * Routes each WebView navigation and keeps a back callback registered with the activity's
 * dispatcher only while the WebView can go back. The registration state lives on PaginaWeb, in
 * alVolverAtras and volverAtrasRegistrado, so it outlasts single calls. The callback is built once
 * and then reused.
 */
package app.update;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import back.BackCallback;
import dispatch.BackRegistration;

import twa.launcher.PaginaWeb;

/**
 * Keeps links on the launch address's HTTPS origin in PaginaWeb's WebView and hands any other to
 * openExternalIntent. On API 33+, Back goes through the page's history while it has one.
 */
public final class PaginaWebViewClient extends WebViewClient {
    public final PaginaWeb activity;

    public PaginaWebViewClient(PaginaWeb activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning false lets the WebView load the address itself. Returning true means the
        // request was handled here by the external intent.
        if (PaginaWeb.isSameHttpsOrigin(url, activity.urlDeLanzamiento)) {
            return false;
        }
        activity.openExternalIntent(url);
        return true;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // The OnBackInvokedDispatcher only exists from API 33, so older versions register nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        boolean canGoBack = view.canGoBack();
        // Checking the flag keeps the callback from being registered twice, and from being
        // unregistered when it was never registered.
        if (canGoBack && !activity.volverAtrasRegistrado) {
            if (activity.alVolverAtras == null) {
                activity.alVolverAtras = new BackCallback(2, activity);
            }
            BackRegistration.register(activity.getOnBackInvokedDispatcher(), activity.alVolverAtras);
            activity.volverAtrasRegistrado = true;
        } else if (!canGoBack && activity.volverAtrasRegistrado) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(activity.alVolverAtras);
            activity.volverAtrasRegistrado = false;
        }
    }
}
