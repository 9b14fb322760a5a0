/*
 * Shows the routes of one line that pass through one stop, and opens the stop's detail for a
 * chosen route. The line and the stop come through the arguments; the header shows the line's icon
 * and name, coloured with the line's colour under theme 1. All routes of the line are downloaded,
 * and only those whose stop list contains the selected stop's id are listed. Tapping a route takes
 * that route's own entry for the stop, sets the activity's filtrado flag and opens FichaParada
 * with the line, that stop and the route.
 */
package com.bratevio.portilloavanza.TiemposLlegada;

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
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Entities.adapters.TrayectoAdapter;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.WS.TrayectosREST;

import java.util.ArrayList;

public class TrayectosFiltrados extends Fragment {

    /**
     * Both keys are written by newInstance and read in onCreateView, which needs both values.
     */
    private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
    private static final String ARGUMENT_TAG_PARADA = "ARGUMENT_TAG_PARADA";
    public static final String TAG = "TrayectosFiltradosFragment";

    private MainActivity activity;
    private Linea selectedLinea;
    private Parada selectedParada;
    private View rootView;

    public TrayectosFiltrados(){
        setHasOptionsMenu(true);
    }

    public static TrayectosFiltrados newInstance(Linea selectedLinea, Parada selectedParada) {
        TrayectosFiltrados fragment = new TrayectosFiltrados();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_LINEA, selectedLinea);
        args.putSerializable(ARGUMENT_TAG_PARADA, selectedParada);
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
        rootView = inflater.inflate(R.layout.trayectos_filtrados, container, false);
        // requireArguments throws IllegalStateException when the fragment has no arguments, so the
        // fragment must be built through newInstance.
        selectedLinea = (Linea) requireArguments().getSerializable(ARGUMENT_TAG_LINEA);
        selectedParada = (Parada) requireArguments().getSerializable(ARGUMENT_TAG_PARADA);
        setUpCabecera();
        descargarTrayectos();
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        configureFirebase();
    }

    private void setUpCabecera(){
        // Only the width is converted from dp to pixels; the padding is passed as 60 unchanged. The
        // cast truncates, so at density 1.5 the width becomes 52 px (52.5 cut down), and at
        // density 2.0 it becomes 70 px.
        int widthInDp = 35; int padding = 60;

        LinearLayout linearLayout = rootView.findViewById(R.id.icono);
        View icono = selectedLinea.generarIconoLinea(getContext(),
                (int)
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp,requireContext().getResources().getDisplayMetrics()),
                padding);
        // The generated icon is added to the layout, which is freshly inflated on each
        // onCreateView, so icons do not pile up.
        linearLayout.addView(icono);

        TextView nombre = rootView.findViewById(R.id.trayectoNombre);
        nombre.setText(selectedLinea.getNombre());

        // Only theme value 1 paints the container; Color.parseColor throws
        // IllegalArgumentException if the line's colour string cannot be parsed.
        int tema = PortilloAvanzaUtils.getTema(activity);
        if(tema==1){
            LinearLayout linLayout = rootView.findViewById(R.id.contenedor);
            linLayout.setBackgroundColor(Color.parseColor(selectedLinea.getColor()));
        }
    }

    private void descargarTrayectos(){
        activity.showProgress(getString(R.string.cargando));
        // Every route of the line is requested; narrowing them to the selected stop happens on the
        // client in filtrarTrayectosPorParada.
        TrayectosREST.getTrayectos(selectedLinea.getIdLinea(), activity,new TrayectosREST.OnGetTrayectosCallback() {
            @Override
            public void onGetTrayectos(final ArrayList<Trayecto> trayectos) {
                if(activity!=null) {
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        filtrarTrayectosPorParada(trayectos);
                    });
                }
            }

            @Override
            public void onGetTrayectosErrorConexion() {
                if(activity!=null) {
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectar,
                                TrayectosFiltrados.this.getActivity(),
                                () -> activity.onBackPressed());
                    });
                }
            }

            @Override
            public void onGetTrayectosError(int errorRetrofit) {
                if(activity!=null) {
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        // Other errors show the alert and leave the route list empty while the
                        // screen stays open.
                        PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectarLineasRest,
                                TrayectosFiltrados.this.getActivity());
                    });
                }
            }
        });
    }


    /**
     * Keeps the routes in download order; for example, if the line has three routes and two of
     * them include the stop's id, two rows are shown. No match gives an empty list.
     */
    private void filtrarTrayectosPorParada(ArrayList<Trayecto> trayectos) {
        ArrayList<Trayecto> trayectosPorParada = new ArrayList<>();

        for(Trayecto trayecto : trayectos) {
            if (trayectoContieneParada(trayecto))
                trayectosPorParada.add(trayecto);
        }

        TrayectoAdapter trayectoAdapter = new TrayectoAdapter(getActivity(),
                selectedLinea, trayectosPorParada, trayecto -> {
                    // Uses the route's own Parada rather than selectedParada, so FichaParada
                    // receives that route's data for the stop; the lookup uses the same id test as
                    // trayectoContieneParada.
                    Parada parada = cargarParada(trayecto);
                    if(parada == null) {
                        System.out.println("ERROR AL CARGAR PARADA");
                        PortilloAvanzaUtils.alert(R.string.error,
                                R.string.error_parada_trayecto,
                                getActivity());
                    }else {
                        // The flag is set on the activity before the transition, so it is already
                        // in place when FichaParada is created.
                        activity.setFiltrado(true);
                        FichaParada fichaParada = FichaParada.newInstance(selectedLinea, parada, trayecto);
                        activity.transitionToFragment(fichaParada,"StopTabFragment",true,false);
                    }
                });

        ListView lv = rootView.findViewById(R.id.listatrayectos);
        lv.setAdapter(trayectoAdapter);
    }

    /**
     * Matches on id alone; nodo SAE is not compared here, unlike the line lookup in
     * LineasFiltradas.
     */
    private boolean trayectoContieneParada(Trayecto trayecto) {
        for(Parada parada :trayecto.getParadas()) {
            if(parada.getId() == selectedParada.getId())
                return true;
        }
        return false;
    }


    /**
     * Returns the first stop in the route whose id equals the selected stop's, or null if the
     * route does not include it.
     */
    private Parada cargarParada(Trayecto trayecto) {
        for(Parada parada :trayecto.getParadas()) {
            if(parada.getId() == selectedParada.getId())
                return parada;
        }
        return null;
    }

    private void configureFirebase(){
        // Reports this screen to analytics each time it resumes.
        activity.getFirebase().setCurrentScreen(activity, "TrayectosFiltrados", null);
    }
}
