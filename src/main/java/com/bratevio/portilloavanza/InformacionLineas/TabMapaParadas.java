/*
 * Shows the stops of one route of a line on a map. onCreateView reads the line and route from the
 * arguments, then embeds a MapFragment in line mode inside this fragment's R.id.map container. The
 * layers button forwards each tap to that same MapFragment instance.
 */
package com.bratevio.portilloavanza.InformacionLineas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.MapFragment;

public class TabMapaParadas extends Fragment {

    private static final String TAG = "RoutesJourneyStopsMapFragment";
    private View rootView;
    private MainActivity activity;
    private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
    private static final String ARGUMENT_TAG_TRAYECTO = "ARGUMENT_TAG_TRAYECTO";
    private Trayecto selectedTrayecto;
    private Linea selectedLinea;
    /**
     * Kept as a field so the layers button's listener can reach the map that was embedded.
     */
    private MapFragment mMapFragment;

    public TabMapaParadas() {
        setHasOptionsMenu(true);
    }

    /**
     * The line and route go into the arguments as Serializable, so they survive the fragment being
     * recreated.
     */
    public static TabMapaParadas newInstance(Trayecto trayecto, Linea linea) {
        TabMapaParadas fragment = new TabMapaParadas();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_LINEA, linea);
        args.putSerializable(ARGUMENT_TAG_TRAYECTO, trayecto);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = ((MainActivity)getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
            rootView = inflater.inflate(R.layout.mapa_paradas, container, false);
            selectedLinea = (Linea)requireArguments().getSerializable(ARGUMENT_TAG_LINEA);
            selectedTrayecto = (Trayecto)requireArguments().getSerializable(ARGUMENT_TAG_TRAYECTO);
            // Must run after both arguments are read, because the map is built from them. Any
            // exception is only printed, leaving the layout without a map.
            setUpMapa();
        }catch(Exception e){
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Se monta el mapa de paradas para ese trayecto y esa línea.
     */
    private void setUpMapa(){
        mMapFragment = MapFragment.newInstance(MapFragment.MODE_LINEA,selectedTrayecto.getParadas(),selectedLinea,selectedTrayecto);
        // The child fragment manager ties the map to this fragment's lifecycle. replace swaps out
        // any map already in the container when the view is built again.
        getChildFragmentManager().beginTransaction().replace(R.id.map, mMapFragment).commit();
        final ImageView change = rootView.findViewById(R.id.btn_change_layers);
        // Each tap calls cambioCapaMapa on the map instance created above.
        change.setOnClickListener(view -> mMapFragment.cambioCapaMapa());
    }
}
