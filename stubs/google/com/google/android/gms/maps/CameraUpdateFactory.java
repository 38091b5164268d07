/*
 * STAND-IN di Google Play services (Google Maps): nessun registro serve la libreria con queste
 * chiamate; questa copia minima ha solo i membri che l'app usa.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
