package trusted;

/** What a launch falls back to when the browser can't take the Trusted Web Activity. */
public interface LaunchStrategy {
    void launch();
}
