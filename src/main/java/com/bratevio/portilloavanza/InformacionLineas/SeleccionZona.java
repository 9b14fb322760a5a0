/*
 * Shows the list of zones and lets the user pick one. If the host MainActivity already holds a
 * non-empty zone list, that list is used; otherwise it is fetched through ZonasREST under a
 * progress indicator. The result is stored back on the activity, so later visits skip the network.
 * Tapping a zone stores it as the activity's selected zone and moves on to SeleccionLinea. The
 * zone list, the selected zone, the progress indicator and navigation all live on the activity,
 * which this fragment only reads and updates.
 */
package com.bratevio.portilloavanza.InformacionLineas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Zona;
import com.bratevio.portilloavanza.Entities.adapters.ZonaAdapter;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.WS.ZonasREST;

import java.util.ArrayList;

public class SeleccionZona extends Fragment {
    public static final String TAG = "InformationRoutesRegionsFragment";
    private View rootView;
    /**
     * Set in onCreate by casting the host, so this fragment only works inside MainActivity; any
     * other host throws ClassCastException there.
     */
    private MainActivity activity;

    public SeleccionZona(){
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = ((MainActivity)getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lista_zonas, container, false);

        // Must run after rootView is assigned, because actualizarListaZonas looks up the ListView
        // through rootView when the cached list is used.
        cargarZonas();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Firebase - Estadísticas de uso
        configureFirebase();
    }

    /***
     * Utiliza las zonas ya descarga o descargar una nueva lista de zonas
     */
    private void cargarZonas(){
        // A null list and an empty list both cause a download. If the server returns an empty
        // list, it is stored, and the next visit downloads again instead of showing nothing.
        if(activity.getZonasDescargadas() == null || activity.getZonasDescargadas().size() == 0)
            descargarZonas();
        else
            actualizarListaZonas();
    }

    /**
     * Descarga la lista de zona desde nuestro servidor
     */
    private void descargarZonas(){
        // Each of the three callback paths below calls hideProgress, so the indicator is closed on
        // success and on both kinds of error.
        activity.showProgress(getString(R.string.cargando));
        ZonasREST.getZonas(new ZonasREST.OnGetZonasCallback() {
            @Override
            public void onGetZonas(ArrayList<Zona> zonas) {
                if(activity == null){
                    return;
                }
                // Storing the zones and filling the list touch the activity and views, so the work
                // is posted with runOnUiThread.
                activity.runOnUiThread(() -> {
                    activity.hideProgress();
                    // Caching on the activity is what lets cargarZonas skip the download next
                    // time.
                    activity.setZonasDescargadas(zonas);
                    actualizarListaZonas();
                });
            }

            @Override
            public void onGetZonasErrorConexion() {
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(() -> {
                    activity.hideProgress();
                    // A connection failure leaves the screen with no zones, so dismissing the
                    // alert goes back.
                    PortilloAvanzaUtils.alert(R.string.error,R.string.imposibleConectar, getActivity(), () -> {
                        //No se han podido conseguir las zonas.
                        //Hay que salir de esta ventana
                        activity.onBackPressed();
                    });

                });
            }

            @Override
            public void onGetZonasError(int codigoError) {
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(() -> {
                    activity.hideProgress();
                    // A server error code only shows an alert with no callback, so the user stays
                    // on an empty list.
                    PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectarLineasRest,getActivity());
                });
            }
        });
    }

    /**
     * Una vez que ya tenemos las zonas creadas, se muestra en el listado.
     */
    private void actualizarListaZonas(){
        try{
            //Creamos el adapter.
            ZonaAdapter adapter = new ZonaAdapter(getActivity(), R.layout.row_view_zona, activity.getZonasDescargadas(), zona -> {
                activity.setZonaSeleccionada(zona);
                SeleccionLinea ir = new SeleccionLinea();
                activity.transitionToFragment(ir, "InformationRoutesFragment", true, false);
            });
            ListView listView = rootView.findViewById(R.id.lista);
            listView.setAdapter(adapter);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void configureFirebase(){
        // Called from onResume, so the screen name is reported each time the zone list becomes
        // visible.
        activity.getFirebase().setCurrentScreen(activity, "Zonas", null);
    }

}
