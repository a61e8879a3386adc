/*
 * Holds the app's custom push-message permission name as a constant string.
 */
package app.tornelor.fastalk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "app.tornelor.fastalk.permission.C2D_MESSAGE";
    }
}
