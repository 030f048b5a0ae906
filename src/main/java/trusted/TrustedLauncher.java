package trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * Binds the provider's CustomTabsService, opens a session and launches a Trusted Web Activity in
 * it, then runs the callback. A provider that can't be bound, gives no session, or whose trusted
 * activity can't be started, hands the launch to the strategy.
 */
public final class TrustedLauncher {
    public final Activity activity;
    public final String provider;
    public final int sessionId;
    public final Runnable callback;

    public TrustedLauncher(Activity activity, String provider, int sessionId, Runnable callback) {
        this.activity = activity;
        this.provider = provider;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    public void launch(Uri uri, LaunchStrategy strategy) {
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                CustomTabsSession session = client.newSession(null, sessionId);
                if (session == null) {
                    activity.unbindService(this);
                    strategy.launch();
                    return;
                }
                try {
                    new TrustedWebActivityIntentBuilder(uri).build(session)
                            .launchTrustedWebActivity(activity);
                } catch (RuntimeException fallo) {
                    activity.unbindService(this);
                    strategy.launch();
                    return;
                }
                activity.unbindService(this);
                callback.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(activity, provider, connection)) {
            strategy.launch();
        }
    }
}
