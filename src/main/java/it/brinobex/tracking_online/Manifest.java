/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package it.brinobex.tracking_online;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "it.brinobex.tracking_online.permission.C2D_MESSAGE";
    }
}
