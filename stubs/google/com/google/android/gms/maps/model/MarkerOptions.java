/*
 * STAND-IN di Google Play services (Google Maps): nessun registro serve la libreria con queste
 * chiamate; questa copia minima ha solo i membri che l'app usa.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
