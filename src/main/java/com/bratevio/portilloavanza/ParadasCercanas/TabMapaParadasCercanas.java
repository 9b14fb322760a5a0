/*
 * Shows the nearby stops on a map. onCreateView builds a child MapFragment in nearby-stops mode
 * from the list returned by the activity's getParadasCercanas, which TabListaParadasCercanas fills
 * after its search. It also wires the layers button to switch the map's layer. The stops are read
 * once, when the view is built, so a later search does not change this map until the view is built
 * again.
 */
package com.bratevio.portilloavanza.ParadasCercanas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.MapFragment;

public class TabMapaParadasCercanas extends Fragment {

    private static final String TAG = "NearStopsMapFragment";
    private View rootView;
    private MapFragment mMapFragment;
    private MainActivity activity;

    public TabMapaParadasCercanas() {
        setHasOptionsMenu(true);
    }

    public static TabMapaParadasCercanas newInstance() {
        TabMapaParadasCercanas fragment = new TabMapaParadasCercanas();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.paradas_cercanas_mapa, container, false);
            // Any exception while inflating or building the map is printed, and whatever rootView
            // holds is returned.
            setUpMapa();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    private void setUpMapa() {
        // Mode 2: nearby stops map
        mMapFragment = MapFragment.newInstance(MapFragment.MODE_PARADAS_CERCANAS, activity.getParadasCercanas());
        // replace drops any map already in R.id.map; commit only schedules the change, so the
        // child fragment is attached afterwards.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map, mMapFragment)
                .commit();
        ImageView changeLayers = rootView.findViewById(R.id.btn_change_layers);
        changeLayers.setOnClickListener(view ->
                mMapFragment.cambioCapaMapa()
        );
    }
}
