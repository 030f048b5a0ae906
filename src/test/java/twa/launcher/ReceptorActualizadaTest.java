/*
 * Checks ReceptorActualizada on MY_PACKAGE_REPLACED. It removes the "pendiente" entry from the
 * "actualizacion" preferences every time, but posts notification 1, whose tap opens Lanzador, only
 * after POST_NOTIFICATIONS is granted.
 */
package twa.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceptorActualizadaTest {

    @Test
    public void borraElPendienteYAvisaSoloConPermiso() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        app.getSharedPreferences("actualizacion", 0).edit().putString("pendiente", "{}").commit();
        new ReceptorActualizada().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(app.getSharedPreferences("actualizacion", 0).getString("pendiente", null));
        // Without the permission nothing is posted, yet the pending entry is still cleared.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new ReceptorActualizada().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Notification aviso = shadowOf(nm).getNotification(1);
        assertEquals("Lleva se actualizó", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Lanzador.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent()
                .getComponent().getClassName());
    }
}
