/*
 * Dispatches on kind, and any other value makes Back do nothing here.
 */
package back;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import twa.launcher.PaginaWeb;

/** Case 1: Back closes the app. Case 2: Back goes back in PaginaWeb's history. */
public final class BackCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Activity activity;

    public BackCallback(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        switch (kind) {
            case 1:
                activity.finishAffinity();
                break;
            case 2:
                // Case 2 must be built with a PaginaWeb, or this cast throws ClassCastException.
                PaginaWeb pagina = (PaginaWeb) activity;
                // With no WebView, or no history, Back is consumed and nothing happens.
                if (pagina.vistaWeb != null && pagina.vistaWeb.canGoBack()) {
                    pagina.vistaWeb.goBack();
                }
                break;
        }
    }
}
