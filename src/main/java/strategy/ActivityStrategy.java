/*
 * A LaunchStrategy that switches on kind. Only case 4, with a Lanzador target, does anything, and
 * any other kind makes launch a no-op.
 */
package strategy;

import trusted.LaunchStrategy;

import twa.launcher.Lanzador;

/** Case 4: the launcher opens its own web page instead. */
public final class ActivityStrategy implements LaunchStrategy {
    public final int kind;
    public final Object target;

    public ActivityStrategy(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void launch() {
        switch (kind) {
            case 4:
                ((Lanzador) target).openFallbackPage();
                break;
        }
    }
}
