/*
 * Builds the inner contents of a Google Maps info window for markers that stand for a Parada,
 * looking each marker up in a map shared with the caller. For a known marker it inflates the info
 * window layout, sets the stop name and adds one icon per non-empty connecting line, each followed
 * by a thin spacer view. Markers not in the map get null, so the map draws its default contents
 * for them.
 */
package com.bratevio.portilloavanza.Utils;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Objects;

class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Activity mContext;
    private final HashMap<Marker, Parada> markers;
    /**
     * Passed to every line icon as its last argument, and read only once, at construction, from
     * the activity.
     */
    private boolean flagPortillo;

    public InfoWindowAdapter(Activity context, HashMap<Marker, Parada> markers) {
        this.mContext = context;
        this.markers = markers;
        try {
            this.flagPortillo = ((MainActivity) context).isDatosPortillo();
        } catch (Exception e) {
            this.flagPortillo = true;
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        boolean containsMarker = markers.containsKey(marker);
        if (containsMarker) {
            View view = mContext.getLayoutInflater().inflate(R.layout.infowindow_mapa, null);
            final Parada parada = markers.get(marker);
            TextView nom = view.findViewById(R.id.nombreparada);
            Objects.requireNonNull(parada);
            nom.setText(parada.getNombre());
            TextView tv = null;
            TextView temp = null;

            LinearLayout layout = view.findViewById(R.id.contenedorCorrespondencias);
            for (int j = 0; j < parada.getCorrespondencias().size(); j++) {
                String linea = parada.getCorrespondencias().get(j).toUpperCase();
                // Line names are uppercased first, and blank entries add neither an icon nor a
                // spacer.
                if (!linea.equals("")) {
                    tv = parada.generarIconoLineaCorrespondencia(mContext, linea, true, 20, flagPortillo);
                    temp = new TextView(mContext);
                    // A spacer of 2 by 80 pixels with 2-pixel top and bottom margins goes after
                    // every icon, the last one included.
                    LinearLayout.LayoutParams lpTemp = new LinearLayout.LayoutParams(2, 80);
                    lpTemp.setMargins(0, 2, 0, 2);
                    temp.setLayoutParams(lpTemp);
                    layout.addView(tv);
                    layout.addView(temp);
                }
            }
            return view;
        } else {
            return null;
        }
    }

    /**
     * Returning null here keeps the map's default window frame, so only getInfoContents supplies a
     * view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
