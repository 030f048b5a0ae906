/*
 * Handles the page's geolocation and file-upload requests for PaginaWeb. It stores the pending
 * WebView callback in the activity's fields and starts the system request, whose answer arrives in
 * the activity's onRequestPermissionsResult (code 1) or onActivityResult (code 2). Location is
 * given only to pages on the launch address's HTTPS origin. When images are accepted, it creates a
 * FileProvider photo file so the camera can be opened directly or offered inside the system
 * chooser.
 */
package app.update;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.ordeneo.lleva.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import twa.launcher.PaginaWeb;

public final class PaginaWebChromeClient extends WebChromeClient {
    public final PaginaWeb activity;

    public PaginaWebChromeClient(PaginaWeb activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Uri requestingOrigin = Uri.parse(origin);
        // Any other origin is refused without asking the user, and the refusal is not remembered.
        if (!PaginaWeb.isSameHttpsOrigin(requestingOrigin, activity.urlDeLanzamiento)) {
            callback.invoke(origin, false, false);
            return;
        }

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // An existing grant of either precision is answered at once, with no dialog.
            callback.invoke(origin, true, false);
        } else {
            // Deny any prompt still waiting before asking for the new one
            if (activity.permisoGeolocalizacion != null) {
                activity.permisoGeolocalizacion.invoke(activity.origenGeolocalizacion, false, false);
            }
            activity.permisoGeolocalizacion = callback;
            activity.origenGeolocalizacion = origin;
            // The answer arrives in PaginaWeb.onRequestPermissionsResult under code 1, which
            // completes the stored callback.
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        // The WebView has withdrawn the prompt, so the stored callback is dropped unanswered and a
        // later permission result goes to the default handler.
        activity.permisoGeolocalizacion = null;
        activity.origenGeolocalizacion = null;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        // Only one chooser can be pending; an older callback is answered with null so it is not
        // left waiting.
        if (activity.selectorArchivoCallback != null) {
            activity.selectorArchivoCallback.onReceiveValue(null);
        }
        activity.selectorArchivoCallback = filePathCallback;

        Intent baseIntent = fileChooserParams.createIntent();
        List<Intent> initial = new ArrayList<>();

        // Any photo file left by an earlier chooser is removed before a new one may be created.
        activity.deleteCameraFile();
        String[] acceptedTypes = fileChooserParams.getAcceptTypes();
        if (acceptedTypes != null && acceptedTypes.length != 0) {
            for (String mime : acceptedTypes) {
                // Only the first accepted type starting with image/ leads to a camera offer; the
                // break after the try stops the scan even when creating the file failed.
                if (mime == null || !mime.startsWith("image/")) {
                    continue;
                }
                // Offer the camera as well when images are accepted
                try {
                    File dir = new File(activity.getCacheDir(), "fotos");
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("sin carpeta");
                    }
                    activity.archivoCamara = File.createTempFile("foto-", ".jpg", dir);
                    activity.archivoCamaraUri = FileProvider.getUriForFile(activity,
                            activity.getString(R.string.providerAuthority),
                            activity.archivoCamara);
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, activity.archivoCamaraUri);
                    // The ClipData and grant flags give the camera app read and write access to
                    // the content URI so it can save the photo there.
                    camera.setClipData(ClipData.newRawUri("", activity.archivoCamaraUri));
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // When the page asks for capture, the camera opens directly and the chooser is
                    // skipped; if the camera cannot be started, it is offered inside the chooser
                    // instead.
                    if (fileChooserParams.isCaptureEnabled()) {
                        try {
                            activity.startActivityForResult(camera, 2);
                            return true;
                        } catch (ActivityNotFoundException | SecurityException ignored) {
                        }
                    }
                    initial.add(camera);
                } catch (Exception exception) {
                    // If the file or its URI cannot be made, the chooser opens without a camera
                    // option.
                    activity.deleteCameraFile();
                }
                break;
            }
        }

        // A null title uses the system default; the camera intent, if any, appears as an extra
        // choice beside the picker.
        Intent chooser = Intent.createChooser(baseIntent, null);
        if (!initial.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Intent[0]));
        }
        try {
            activity.startActivityForResult(chooser, 2);
        } catch (ActivityNotFoundException | SecurityException exception) {
            if (activity.selectorArchivoCallback != null) {
                activity.selectorArchivoCallback.onReceiveValue(null);
                activity.selectorArchivoCallback = null;
            }
            activity.deleteCameraFile();
        }
        // Returning true tells the WebView that this client has taken the callback, even on the
        // failure path, where it has already answered it.
        return true;
    }
}
