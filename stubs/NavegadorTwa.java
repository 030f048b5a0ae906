/*
 * Stand-in for a browser that can show Trusted Web Activities: a real androidx.browser
 * CustomTabsService, offered under the package com.android.chrome (one of Lanzador.BROWSERS) in
 * Robolectric's package manager, with the TrustedWebActivities category, and bound through
 * Robolectric. It opens every session asked for and records their count.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;

import java.util.List;

public final class NavegadorTwa extends CustomTabsService {
    public static final String PAQUETE = "com.android.chrome";
    public static int sesiones;

    public static void instalar(Application app) {
        ComponentName servicio = new ComponentName(PAQUETE, NavegadorTwa.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(servicio);
        IntentFilter filtro = new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION);
        filtro.addCategory(TRUSTED_WEB_ACTIVITY_CATEGORY);
        shadowOf(app.getPackageManager()).addIntentFilterForService(servicio, filtro);
        Intent enlace = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PAQUETE);
        // Robolectric is given the binder from a service built in this process, so bindService for
        // this intent returns it directly, whereas on a device the system starts the browser's own
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(enlace, servicio,
                Robolectric.setupService(NavegadorTwa.class).onBind(enlace));
        sesiones = 0;
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        sesiones++;
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras,
            List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation,
            Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose,
            Bundle extras) {
        return false;
    }
}
