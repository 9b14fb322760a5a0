/*
 * Shows the user's saved favourite stops as a list and offers two controls that open the stop
 * search screen so a favourite can be added. When the view is created, it inflates the layout,
 * turns off the host activity's filtering flag, wires the add controls, loads every stored stop
 * through the database helper's DAO and hides theme-dependent controls. Tapping a row opens
 * FichaParada for that stop. The host must be MainActivity, because onCreate casts getActivity()
 * to it and every handler uses that reference.
 */
package com.bratevio.portilloavanza.Favoritos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.adapters.ParadaAdapter;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.TiemposLlegada.BuscarParadaYSeleccionarLinea;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.db.PortilloDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento que muestra la lista de paradas favoritas del usuario. Asi tambien
 * los botones de añadir nuevo favorito.
 */
public class ParadasFavoritas extends Fragment {

    /**
     * Passed as the fragment tag by HomeMarbella when it navigates to this screen.
     */
    public static final String TAG = "FavouritesTimeArrivalFragment";

    private View rootView;
    /**
     * Assigned in onCreate, so it is null until then; onCreateView and all click handlers depend
     * on it.
     */
    private MainActivity activity;
    /**
     * The empty-state block; it is hidden as soon as at least one favourite is loaded.
     */
    private LinearLayout layout_add_fav;

    public ParadasFavoritas() {
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.paradas_favoritas, container, false);
        activity.setFiltrado(false);
        // Must run before getParadasFavoritas, because that method uses layout_add_fav, which is
        // only assigned here.
        setUpAddFav();
        getParadasFavoritas();
        setUpTheme();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a child screen reports this screen again.
        this.configureFirebase();
    }

    private void setUpAddFav()  {
        // The button and the empty-state layout both open the same search fragment under the same
        // tag.
        rootView.findViewById(R.id.btn_add_fav).setOnClickListener(view -> {
            BuscarParadaYSeleccionarLinea buscarParadaYSeleccionarLinea = new BuscarParadaYSeleccionarLinea();
            this.activity.transitionToFragment(buscarParadaYSeleccionarLinea, "TimeArrivalSearchStopFragment", true, false);
        });

        layout_add_fav = rootView.findViewById(R.id.layout_add_fav);
        layout_add_fav.setOnClickListener(view -> {
            BuscarParadaYSeleccionarLinea buscarParadaYSeleccionarLinea = new BuscarParadaYSeleccionarLinea();
            this.activity.transitionToFragment(buscarParadaYSeleccionarLinea, "TimeArrivalSearchStopFragment", true, false);
        });
    }

    /**
     * If queryForAll throws, the error is only printed, no adapter is set and the empty-state
     * layout stays visible.
     */
    private void getParadasFavoritas() {
        PortilloDatabaseHelper databaseHelper = PortilloDatabaseHelper.getInstance(activity);
        try {
            List<Parada> paradas = databaseHelper.getParadasDao().queryForAll();

            ArrayList<Parada> aux = new ArrayList<>();
            for (int x = 0; paradas.size() > x; x++) {
                Parada parada = paradas.get(x);
                // Keeps only the text before the first hyphen, so "Alameda - Centro" becomes
                // "Alameda " with its trailing space, and a name without a hyphen is kept whole;
                // the loaded objects change only in memory.
                String[] auxTrozos = parada.getNombre().split("-");
                parada.setNombre(auxTrozos[0]);
                parada.setActivity(activity);
                aux.add(parada);
            }
            // With no rows, no adapter is attached and the add-favourite layout remains visible.
            if (aux.size() > 0) {
                layout_add_fav.setVisibility(View.GONE);
                ParadaAdapter paradasAdapter = new ParadaAdapter(getActivity(), ParadaAdapter.TYPE_FAVORITO, null,
                        R.layout.row_view_parada_cercana, aux, parada -> {
                    // Filtering is reset again before FichaParada is opened with this stop and a
                    // null first argument.
                    activity.setFiltrado(false);
                    FichaParada fichaParada = FichaParada.newInstance(null, parada);
                    activity.transitionToFragment(fichaParada, "StopTabFragment", true, false);
                });
                ((ListView) rootView.findViewById(R.id.listaFavoritas)).setAdapter(paradasAdapter);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     *  Dependiendo del tipo de tema de la aplicacion muestra unos componentes u otros
     */
    private void setUpTheme() {
        // A theme value of 1 keeps the add button and its image; any other value hides both.
        if(PortilloAvanzaUtils.getTema(getContext()) != 1) {
            Button btn_add_fav = rootView.findViewById(R.id.btn_add_fav);
            ImageView img_add_fav = rootView.findViewById(R.id.img_add_fav);

            btn_add_fav.setVisibility(View.GONE);
            img_add_fav.setVisibility(View.GONE);
        }
    }

    private void configureFirebase() {
        activity.getFirebase().setCurrentScreen(activity, "Favoritas", null);
    }
}
