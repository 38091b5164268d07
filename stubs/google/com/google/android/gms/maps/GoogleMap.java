/*
 * STAND-IN di Google Play services (Google Maps): nessun registro serve la libreria con queste
 * chiamate; questa copia minima ha solo i membri che l'app usa.
 */
package com.google.android.gms.maps;

import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Tiene la posizione della camera e i marker, e li scrive nel log e nel riquadro. */
public class GoogleMap {

    private CameraPosition camera;
    private final List<LatLng> marker = new ArrayList<>();
    TextView vista;

    public void moveCamera(CameraUpdate update) {
        camera = update.posizione;
        Log.i("GoogleMap", "camera " + camera.target + " zoom " + camera.zoom);
        if (vista != null) vista.setText("Mappa: " + camera.target);
    }

    public void addMarker(MarkerOptions options) {
        marker.add(options.getPosition());
        Log.i("GoogleMap", "marker " + options.getPosition());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public List<LatLng> getMarker() {
        return marker;
    }
}
