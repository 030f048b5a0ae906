/*
 * Responds to the system broadcast sent after this app has been replaced by a newer install: it
 * forgets the stored pending update and, when notifications are allowed, posts one whose tap opens
 * Lanzador.
 */
package twa.launcher;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ordeneo.lleva.R;

import app.update.UpdateUtils;

public class ReceptorActualizada extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        // The stored record is removed before the permission check, so it goes away even when no
        // notification can be shown.
        UpdateUtils.clearPendingUpdate(context);

        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; without it the receiver
        // stops silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        String nombre = context.getString(R.string.appName);
        // Creating a channel that already exists does no harm, so this runs on every broadcast.
        nm.createNotificationChannel(
                new NotificationChannel("actualizaciones", "Actualizaciones",
                        NotificationManager.IMPORTANCE_DEFAULT));

        Intent abrir = new Intent(context, Lanzador.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions;
        // UPDATE_CURRENT refreshes any existing intent under request code 0.
        PendingIntent pi = PendingIntent.getActivity(context, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificacion = new Notification.Builder(context, "actualizaciones")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(nombre + " se actualizó")
                .setContentText("Toca para abrir.")
                .setContentIntent(pi)
                .setAutoCancel(true);
        // The fixed id 1 makes a later update notification replace this one instead of adding
        // another.
        nm.notify(1, notificacion.build());
    }
}
