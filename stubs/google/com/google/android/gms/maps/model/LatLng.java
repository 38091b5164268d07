/*
 * STAND-IN di Google Play services (Google Maps): nessun registro serve la libreria con queste
 * chiamate; questa copia minima ha solo i membri che l'app usa.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
