/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package gr.jalnero.android.smobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="gr.jalnero.android.smobile.permission.C2D_MESSAGE";
    }
}
