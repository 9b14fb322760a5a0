/*
 * Shows where the buses of one line and route are on a map, below a header with the line's icon
 * and name. newInstance packs the Linea and Trayecto into the fragment's arguments, and
 * onCreateView reads them back before building the header, the info button and then the map. The
 * header and map both use the loaded line, so the arguments must be read first. The map is a child
 * MapFragment in bus mode, and the countdown label is filled from that fragment's intervalTimer.
 * Each resume reports the screen name to the activity's Firebase object.
 */
package com.bratevio.portilloavanza.LocalizaBus;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.MapFragment;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;

import java.util.Objects;

public class MapaBus extends Fragment {
    public static final String TAG = "MapaBusFragment";
    private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
    private static final String ARGUMENT_TAG_TRAYECTO = "ARGUMENT_TAG_TRAYECTO";
    private MapFragment mMapFragment;
    private TextView txtSegundos;
    private View rootView;
    private MainActivity activity;
    private Linea selectedLinea;
    private Trayecto selectedTrayecto;
    private Button infoButton;

    public MapaBus() {
    }

    /**
     * Both objects are stored as Serializable arguments so the fragment can be rebuilt from them;
     * onCreateView requires these arguments to be present.
     */
    public static MapaBus newInstance(Linea linea, Trayecto trayecto) {
        MapaBus fragment = new MapaBus();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_TAG_LINEA, linea);
        arguments.putSerializable(ARGUMENT_TAG_TRAYECTO, trayecto);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept as MainActivity for the theme lookup, the info alert and the Firebase call; the
        // cast throws if the host is another kind of activity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mapa_bus, container, false);
        Bundle arguments = getArguments();
        // Fails at once with a NullPointerException when the fragment was created without
        // newInstance.
        Objects.requireNonNull(arguments);
        selectedLinea = (Linea) arguments.getSerializable(ARGUMENT_TAG_LINEA);
        selectedTrayecto = (Trayecto) getArguments().getSerializable(ARGUMENT_TAG_TRAYECTO);

        // setUpCabecera and setUpMapa both use selectedLinea, so the arguments have to be read
        // before these calls.
        setUpCabecera();
        setUpInfoButton();
        setUpMapa();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen reports it again.
        configureFirebase();
    }

    private void setUpContadorSegundos() {
        txtSegundos = rootView.findViewById(R.id.segundos_prox_actualizacion);
        // The label reads the first string, intervalTimer divided by 1000, then the second string.
        txtSegundos.setText(getString(R.string.prox_actualizacion1) + " " + mMapFragment.intervalTimer / 1000 + " " + getString(R.string.prox_actualizacion2));
    }

    private void setUpCabecera() {
        LinearLayout iconoLayout = rootView.findViewById(R.id.icono);
        // The icon size of 35 dp is converted to pixels for the current screen density, e.g. 70 px
        // at a density of 2.
        iconoLayout.addView(selectedLinea.generarIconoLinea(getContext(), (int) TypedValue.applyDimension(TypedValue.
                COMPLEX_UNIT_DIP, 35, Objects.requireNonNull(getContext()).getResources().getDisplayMetrics()), 60));
        ((TextView) rootView.findViewById(R.id.lineaNombre)).setText(selectedLinea.getNombre());
        // With theme 1 the header takes the line's colour string, which Color.parseColor must be
        // able to read; other themes keep the layout's background.
        if (PortilloAvanzaUtils.getTema(activity) == 1) {
            (rootView.findViewById(R.id.contenedor)).setBackgroundColor(Color.parseColor(selectedLinea.getColor()));
        }
    }

    private void setUpInfoButton() {
        infoButton = rootView.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(view -> PortilloAvanzaUtils.alert(
                R.string.informacion, R.string.infoDondeEstaMiBus, activity));
    }

    private void setUpMapa() {
        // Mode 1: bus location map
        mMapFragment = MapFragment.newInstance(MapFragment.MODE_BUS, selectedLinea, selectedTrayecto);
        // Must come after mMapFragment is assigned, because the countdown text reads that
        // fragment's intervalTimer.
        setUpContadorSegundos();
        // replace drops any map already held in R.id.map; commit only schedules the change, so the
        // child fragment is attached afterwards.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map, mMapFragment)
                .commit();
        ImageView changeLayers = rootView.findViewById(R.id.btn_change_layers);
        changeLayers.setOnClickListener(view ->
                mMapFragment.cambioCapaMapa()
        );
    }

    /**
     * Returns the countdown label; it is null until onCreateView has run setUpMapa.
     */
    public TextView getTxtSegundos() {
        return txtSegundos;
    }

    private void configureFirebase() {
        activity.getFirebase().setCurrentScreen(activity, "MapaBus", null);
    }

}
