/*
 * Shows the journeys of one line, which is received as a serializable Linea in the fragment
 * arguments. The header shows the line's icon and name, and uses the line's colour as the
 * background when the theme is 1. The journeys are read from the Linea when it already holds them.
 * Otherwise they are downloaded with TrayectosREST and saved onto the Linea before the list is
 * filled. Tapping a journey opens TabsParadas with that journey and the line.
 */
package com.bratevio.portilloavanza.InformacionLineas;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Entities.adapters.TrayectoAdapter;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.WS.TrayectosREST;

import java.util.ArrayList;
import java.util.Objects;

public class SeleccionTrayecto extends Fragment{
    /**
     * The argument key under which newInstance stores the line and onCreateView reads it back.
     */
    private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";

    public static final String TAG = "RoutesJourneyFragment";

    private MainActivity activity;

    private ListView myList;

    private Linea selectedLinea;

    private View rootView;

    public SeleccionTrayecto(){
        super();
        setHasOptionsMenu(true);
    }

    /**
     * The fragment must be created through this method. onCreateView requires non-null arguments
     * and throws when they are missing.
     */
    public static SeleccionTrayecto newInstance(Linea linea) {
        SeleccionTrayecto trayectoFragment = new SeleccionTrayecto();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_LINEA, linea);
        trayectoFragment.setArguments(args);
        return trayectoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.lista_trayectos, container, false);

        Bundle args = Objects.requireNonNull(getArguments());
        selectedLinea = (Linea) args.getSerializable(ARGUMENT_TAG_LINEA);

        // Sets setFiltrado(true) on the activity every time this view is created.
        activity.setFiltrado(true);

        setUpCabecera();

        cargarTrayectos();

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        configureFirebase();
    }

    private void setUpCabecera(){
        LinearLayout icono = rootView.findViewById(R.id.icono);

        // The icon size is 35 dp converted to pixels with the display metrics. For example, a
        // density of 2.0 gives 70 px.
        icono.addView(selectedLinea.generarIconoLinea(getContext(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        35, Objects.requireNonNull(getContext()).getResources().getDisplayMetrics()),
                60));

        TextView nombre = rootView.findViewById(R.id.trayectoNombre);
        nombre.setText(selectedLinea.getNombre());

        int tema = PortilloAvanzaUtils.getTema(activity);

        // Only theme 1 paints the container with the line's colour string. Other themes keep the
        // layout's default background.
        if(tema == 1){
            LinearLayout layout = rootView.findViewById(R.id.contenedor);
            layout.setBackgroundColor(Color.parseColor(selectedLinea.getColor()));
        }
    }

    private void cargarTrayectos(){
        // Only a null journey list triggers a download. An empty, non-null list is shown as an
        // empty list without any request.
        if(selectedLinea.getTrayectos() == null){
            descargarTrayectos();
        }
        else{
            TrayectoAdapter adaptador = new TrayectoAdapter(getActivity(), 
                    selectedLinea, selectedLinea.getTrayectos(), trayecto -> {
                        TabsParadas tabs = TabsParadas.newInstance(trayecto, selectedLinea);
                        activity.transitionToFragment(tabs, "RoutesJourneyStopsTabsFragment", true, false);
                    });
            myList= rootView.findViewById(R.id.listatrayectos);
            myList.setAdapter(adaptador);
        }

    }

    /**
     * Builds the same adapter as the cached branch in cargarTrayectos. Exceptions while building
     * it are caught and printed, so the list simply stays unfilled.
     */
    private void updateList(ArrayList<Trayecto> trayectos){
        try{
            TrayectoAdapter adaptador = new TrayectoAdapter(getActivity(), 
                    selectedLinea, trayectos, trayecto -> {
                        TabsParadas tabs = TabsParadas.newInstance(trayecto, selectedLinea);
                        activity.transitionToFragment(tabs, "RoutesJourneyStopsTabsFragment", true, false);
                    });
            myList= rootView.findViewById(R.id.listatrayectos);
            myList.setAdapter(adaptador);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private void descargarTrayectos(){
        activity.showProgress(getString(R.string.cargando));
        TrayectosREST.getTrayectos(selectedLinea.getIdLinea(), activity, new TrayectosREST.OnGetTrayectosCallback() {
            @Override
            public void onGetTrayectos(ArrayList<Trayecto> trayectos) {
                if(activity!=null){
                    activity.runOnUiThread(() -> {
                        // The journeys are saved on selectedLinea first, so a later
                        // cargarTrayectos on this instance takes the cached branch.
                        selectedLinea.setTrayectos(trayectos);
                        activity.hideProgress();
                        updateList(trayectos);
                    });
                }
            }

            @Override
            public void onGetTrayectosErrorConexion() {
                if(activity!=null){
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        // Dismissing the connection alert runs onBackPressed, returning to the
                        // line list. The other error only alerts and leaves the list empty.
                        PortilloAvanzaUtils.alert(
                                R.string.error,
                                R.string.imposibleConectar,
                                getActivity(),
                                () -> activity.onBackPressed());
                    });
                }
            }

            @Override
            public void onGetTrayectosError(int error) {
                if(activity!=null){
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        PortilloAvanzaUtils.alert(
                                R.string.error,
                                R.string.imposibleConectarLineasRest,
                                getActivity());
                    });
                }
            }
        });
    }

    private void configureFirebase(){
        activity.getFirebase().setCurrentScreen(activity, "Trayectos", null);
    }
}
