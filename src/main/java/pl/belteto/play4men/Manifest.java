/*
 * Custom permission names in this package's namespace, as string constants for code that checks or
 * requests them.
 */
package pl.belteto.play4men;

public final class Manifest {
    public static final class permission {
        public static final String BROADCAST="pl.belteto.play4men.permission.BROADCAST";
        public static final String C2D_MESSAGE="pl.belteto.play4men.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="pl.belteto.play4men.permission.MAPS_RECEIVE";
    }
}
