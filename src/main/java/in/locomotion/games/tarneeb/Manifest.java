/*
 * Holds the app's custom messaging permission name as a constant.
 */
package in.locomotion.games.tarneeb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "in.locomotion.games.tarneeb.permission.C2D_MESSAGE";
    }
}
