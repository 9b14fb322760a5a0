/*
 * Lists the lines that serve one stop, chosen on the search screen, and opens a line's routes for
 * that stop. The stop arrives through the fragment arguments and its name is appended to the
 * header. Lines are downloaded filtered by the current user and the stop's id. Tapping a line
 * finds, in the stop list cached on MainActivity, the entry with the same stop id and the line's
 * nodo SAE, and passes it to TrayectosFiltrados. If there is no such entry, an alert is shown
 * instead.
 */
package com.bratevio.portilloavanza.TiemposLlegada;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.adapters.LineaAdapter;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.TextViewPlus;
import com.bratevio.portilloavanza.WS.LineasREST;

import java.util.ArrayList;
import java.util.Objects;

public class LineasFiltradas extends Fragment {

    /**
     * Bundle key under which newInstance stores the stop and onCreateView reads it back.
     */
    private static final String ARGUMENT_TAG_PARADA = "ARGUMENT_TAG_PARADA";
    public static final String TAG = "LineasFiltradasFragment";

    private MainActivity activity;
    private Parada selectedParada;
    private ArrayList<Linea> lineas= new ArrayList<>();
    private View rootView;

    public LineasFiltradas(){
        setHasOptionsMenu(true);
    }

    /**
     * The stop travels in the arguments Bundle instead of a field, because the fragment manager
     * restores arguments when it re-creates the fragment.
     */
    public static LineasFiltradas  newInstance(Parada parada) {
        LineasFiltradas fragment = new LineasFiltradas();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_PARADA, parada);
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
        rootView = inflater.inflate(R.layout.lineas_filtradas, container, false);
        // requireNonNull throws if the fragment was built without newInstance and so has no
        // arguments.
        selectedParada = (Parada) Objects.requireNonNull(getArguments()).getSerializable(ARGUMENT_TAG_PARADA);
        setUpColors();
        setUpCabecera();
        cargarLineasFiltradas();
        return rootView;
    }

    @Override
    public void onResume(){
       super.onResume();
       configureFirebase();
    }

    /**
     * Unlike the search screen, the header is recoloured under every theme; only isDatosPortillo
     * chooses the colour.
     */
    private void setUpColors(){
        LinearLayout linLayout =  rootView.findViewById(R.id.layout_selecc_linea);
        if(activity.isDatosPortillo()){
            linLayout.setBackgroundColor(Color.parseColor("#DA291C"));
        }else{
            linLayout.setBackgroundColor(Color.parseColor("#0070C0"));
        }
    }

    private void setUpCabecera(){
        TextViewPlus tituloCabecera = rootView.findViewById(R.id.titulo_cabecera);
        // Appends to the text the layout already holds; for layout text "X" and stop name "Centro"
        // the header reads "X Centro". The view is inflated fresh on each onCreateView, so the
        // name is never appended twice.
        String tituloAux = tituloCabecera.getText()+ " " +selectedParada.getNombre();
        tituloCabecera.setText(tituloAux);
    }

    private void cargarLineasFiltradas(){
        activity.showProgress(getString(R.string.cargando));
        // Unlike the search screen, nothing is cached here; every view creation downloads the line
        // list again.
        LineasREST.getLineasFiltradas(activity.getUsuario(),selectedParada.getId(),new LineasREST.OnGetLineasCallback() {
            @Override
            public void onGetLineas(final ArrayList<Linea> lineas) {
                if(activity!=null) {
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        // A screen already left only hides the progress.
                        if (!isAdded())
                            return;
                        LineasFiltradas.this.lineas = lineas;
                        updateList();
                    });
                }
            }

            @Override
            public void onGetLineasErrorConexion() {
                if(activity!=null) {
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        // Closing the connection-error alert runs onBackPressed, which returns to
                        // the search screen.
                        PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectar,
                                LineasFiltradas.this.getActivity(),
                                () -> activity.onBackPressed());
                    });
                }
            }

            @Override
            public void onGetLineasError(int errorRetrofit) {
                if(activity!=null) {
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        // Other errors only show an alert; the list stays empty and the screen
                        // stays open.
                        PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectarLineasRest,
                                LineasFiltradas.this.getActivity());
                    });
                }
            }
        });
    }

    private void updateList() {

        LineaAdapter adaptador = new LineaAdapter(getActivity(),R.layout.row_view_linea, lineas, linea -> {
            // Looks up the cached stop that belongs to this line; the stop from the arguments
            // cannot be passed on directly because of the nodo SAE match.
            Parada parada  = cargarParada(linea);
            if(parada == null) {
                System.out.println("ERROR AL CARGAR PARADA");
                PortilloAvanzaUtils.alert(R.string.error,
                        R.string.error_parada_linea,
                        getActivity());
            } else {
                TrayectosFiltrados trayectosFiltrados = TrayectosFiltrados
                        .newInstance(linea,parada);
                activity.transitionToFragment(trayectosFiltrados,
                        "TrayectosFiltradosFragment",
                        true,false);
            }
        });

        ListView listView = rootView.findViewById(R.id.listaLineas);
        listView.setAdapter(adaptador);
    }

    /**
     * Returns the first cached stop whose id equals the selected stop's and whose nodo SAE equals
     * the line's, or null if none matches. It reads activity.getParadas(), the list that the
     * search screen filled.
     */
    private Parada cargarParada(Linea linea) {
        for(Parada parada : activity.getParadas()) {
            if(parada.getId() == selectedParada.getId() &&
                    parada.getNodoSae() == linea.getNodosae())
                return parada;
        }
        return null;
    }

    private void configureFirebase(){
        // Reports this screen to analytics on each resume.
        activity.getFirebase().setCurrentScreen(activity, "LineasFiltradas", null);
    }
}
