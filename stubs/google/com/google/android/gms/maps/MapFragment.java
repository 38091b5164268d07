/*
 * STAND-IN di Google Play services (Google Maps): nessun registro serve la libreria con queste
 * chiamate; questa copia minima ha solo i membri che l'app usa.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Al posto del renderer della mappa mostra un riquadro che dice dove e' la camera. */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView segnaposto = new TextView(inflater.getContext());
        segnaposto.setBackgroundColor(Color.rgb(200, 230, 201));
        segnaposto.setTextColor(Color.rgb(27, 94, 32));
        segnaposto.setText("Mappa");
        map.vista = segnaposto;
        return segnaposto;
    }

    public GoogleMap getMap() {
        return map;
    }
}
