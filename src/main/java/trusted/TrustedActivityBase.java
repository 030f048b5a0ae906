package trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.ordeneo.lleva.R;

/** An activity that opens its address in a Trusted Web Activity as soon as it is created. */
public abstract class TrustedActivityBase extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launch();
    }

    public abstract TrustedLauncher createLauncher();

    public abstract LaunchStrategy createStrategy();

    public void launch() {
        createLauncher().launch(getLaunchUri(), createStrategy());
    }

    /** The launch intent's data, else the configured launchUrl. */
    public Uri getLaunchUri() {
        Uri data = getIntent().getData();
        return data != null ? data : Uri.parse(getString(R.string.launchUrl));
    }
}
