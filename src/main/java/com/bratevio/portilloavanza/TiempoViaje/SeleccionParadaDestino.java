/*
 * Lets the user pick a destination stop on a route once an origin stop is known. onCreateView
 * reads the line, route, origin stop and vehicle id from the arguments, fills the header, then
 * lists only the stops that come after the origin on that route. Tapping a stop stores it as the
 * destination and opens TiempoViaje through the host activity, passing all five values on.
 */
package com.bratevio.portilloavanza.TiempoViaje;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Entities.adapters.ParadaAdapter;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.TextViewPlus;

import java.util.ArrayList;

public class SeleccionParadaDestino extends Fragment {

    public final static String TAG = "SeleccionParadaDestinoFragment";
    private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
    private static final String ARGUMENT_TAG_TRAYECTO = "ARGUMENT_TAG_TRAYECTO";
    private static final String ARGUMENT_TAG_PARADA = "ARGUMENT_TAG_PARADA";
    private static final String ARGUMENT_TAG_VEHICULO = "ARGUMENT_TAG_VEHICULO";

    //Layout
    private View rootView;
    private MainActivity activity;

    private Linea linea;
    private Trayecto trayecto;
    private Parada paradaOrigen;
    private Parada paradaDestino;
    private int idVehicle;

    //Constructor
    public SeleccionParadaDestino() {
        setHasOptionsMenu(true);
    }

    /**
     * The three objects go into the bundle as Serializable, so Linea, Trayecto and Parada must be
     * serializable; onCreateView reads them back under the same keys.
     */
    public static SeleccionParadaDestino newInstance(Linea linea, Trayecto trayecto, Parada paradaOrigen, int idVehicle) {

        SeleccionParadaDestino fragment = new SeleccionParadaDestino();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_LINEA, linea);
        args.putSerializable(ARGUMENT_TAG_TRAYECTO, trayecto);
        args.putSerializable(ARGUMENT_TAG_PARADA, paradaOrigen);
        args.putInt(ARGUMENT_TAG_VEHICULO, idVehicle);

        fragment.setArguments(args);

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

        rootView = inflater.inflate(R.layout.seleccion_parada_destino, container, false);

        // Arguments are read on every view creation, so the fields are rebuilt after the view is
        // destroyed; requireArguments throws if the fragment was made without newInstance's
        // bundle.
        linea = (Linea) requireArguments().getSerializable(ARGUMENT_TAG_LINEA);
        trayecto = (Trayecto) requireArguments().getSerializable(ARGUMENT_TAG_TRAYECTO);
        paradaOrigen = (Parada) requireArguments().getSerializable(ARGUMENT_TAG_PARADA);
        idVehicle = requireArguments().getInt(ARGUMENT_TAG_VEHICULO);

        setUpCabecera();
        cargarParadas();

        return rootView;
    }

    private void setUpCabecera() {
        //Icono cabecera
        LinearLayout iconoCabecera = rootView.findViewById(R.id.icono);
        // 35 dp is converted to pixels at the screen density and truncated by the int cast; for
        // example, a density of 2.0 gives 70 px.
        iconoCabecera.addView(linea.generarIconoLinea(getContext(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, requireContext().getResources().getDisplayMetrics()), 60));
        //Nombre trayecto
        TextViewPlus nombreTrayecto = rootView.findViewById(R.id.nombreTrayecto);
        nombreTrayecto.setText(trayecto.getNombre());

        //Color cabecera
        if (PortilloAvanzaUtils.getTema(activity) == 1) {
            LinearLayout contenedor = rootView.findViewById(R.id.contenedor);
            // linea.getColor must hold a string that Color.parseColor accepts, such as a #RRGGBB
            // value, otherwise it throws IllegalArgumentException.
            contenedor.setBackgroundColor(Color.parseColor(linea.getColor()));
        }
    }

    private void cargarParadas() {

        ArrayList<Parada> paradas = getParadasPosteriores();

        ParadaAdapter paradaAdapter = new ParadaAdapter(getActivity(), ParadaAdapter.TYPE_SINOPTICO,
                linea,
                R.layout.row_view_parada,
                paradas, selectedParada -> {

            // The destination is only known in this callback, so TiempoViaje is created here
            // rather than up front.
            paradaDestino = selectedParada;

            TiempoViaje tiempoViaje = TiempoViaje.newInstance(linea, trayecto, paradaOrigen, paradaDestino, idVehicle);

            activity.transitionToFragment(tiempoViaje, "TiempoViajeFragment", true, false);
        });

        ListView paradasView = rootView.findViewById(R.id.listaParadas);
        paradasView.setAdapter(paradaAdapter);
    }

    private ArrayList<Parada> getParadasPosteriores() {
        if (trayecto.getParadas() != null) {
            // indexOf relies on Parada equality. With stops A, B, C, D and origin B the index is
            // 1, and subList(2, 4) gives C and D. If the origin is last the list is empty; if it
            // is not found the index is -1, so every stop is returned.
            int posicionParadaSeleccionada = trayecto.getParadas().indexOf(paradaOrigen);

            // Copying into a new ArrayList detaches the result from the route's list, since
            // subList is only a view over it.
            return new ArrayList<>(trayecto.getParadas().subList(posicionParadaSeleccionada + 1, trayecto.getParadas().size()));
        }
        // A route with no stop list yields an empty list, so the adapter shows no rows instead of
        // failing.
        return new ArrayList<>();
    }
}
