/*
 * Lists the bus lines that can be selected for route information. The header colour depends on
 * MainActivity's isDatosPortillo flag. The lines come from the activity's cache, or from
 * LineasREST when the cache is empty. When the flag is set, only the lines whose id belongs to the
 * selected Zona are shown. Tapping a row opens SeleccionTrayecto for that line. onCreate must
 * capture the activity before onCreateView uses it.
 */
package com.bratevio.portilloavanza.InformacionLineas;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Zona;
import com.bratevio.portilloavanza.Entities.adapters.LineaAdapter;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.WS.LineasREST;

import java.util.ArrayList;

public class SeleccionLinea extends Fragment{

    public static final String TAG = "InformationRoutesFragment";

    private MainActivity activity;

    /**
     * Starts out empty and is replaced by descargarLineas before updateListLineas builds the
     * adapter over it.
     */
    private ArrayList<Linea> lineas = new ArrayList<>();

    private View rootView;

    public SeleccionLinea(){
        super();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.lista_lineas, container, false);

        setUpColors();

        descargarLineas();

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        configureFirebase();
    }

    private void setUpColors(){
        LinearLayout layout = rootView.findViewById(R.id.layout_selecc_linea);
        // The flag is set by the home screen buttons before they navigate here.
        if(activity.isDatosPortillo()){
            layout.setBackgroundColor(Color.parseColor("#DA291C"));
        }
        else{
            layout.setBackgroundColor(Color.parseColor("#0070C0"));
        }
    }

    private void descargarLineas(){
        // This cache check uses getLineasDescargadas, a separate getter from the Portillo and
        // Marbella ones that the home screen checks.
        if(activity.getLineasDescargadas() == null){
            activity.showProgress(getString(R.string.cargando));
            LineasREST.getLineas(new LineasREST.OnGetLineasCallback() {
                @Override
                public void onGetLineas(ArrayList<Linea> lineas) {
                    if(activity!=null){
                        activity.runOnUiThread(() -> {
                            activity.hideProgress();
                            // Keeps, in download order, the lines whose getIdLinea appears in the
                            // selected zone's line list. For example, if the zone lists ids 1 and
                            // 3 and the download returns 1, 2 and 3, the list shows 1 and 3. A
                            // zone must already be selected.
                            if(activity.isDatosPortillo()){
                                ArrayList<Linea> lineasZona = new ArrayList<>();
                                Zona zonaSeleccionada = activity.getZonaSeleccionada();
                                for(int i = 0; i<lineas.size(); i++){
                                    if(zonaSeleccionada.getLineas().contains(lineas.get(i).getIdLinea())){
                                        lineasZona.add(lineas.get(i));
                                    }
                                }
                                SeleccionLinea.this.lineas = lineasZona;
                            }
                            else{
                                SeleccionLinea.this.lineas = lineas;
                            }
                            // The full, unfiltered list is cached, so another zone can be filtered
                            // later without downloading again.
                            activity.setLineasDescargadas(lineas);
                            updateListLineas();
                        });
                    }
                }

                @Override
                public void onGetLineasErrorConexion() {
                    if(activity!=null){
                        activity.runOnUiThread(() -> {
                            activity.hideProgress();
                            // A connection failure shows an alert whose callback runs
                            // onBackPressed, leaving the screen. The other error only alerts and
                            // leaves an empty list on screen.
                            PortilloAvanzaUtils.alert(
                                    R.string.error,
                                    R.string.imposibleConectar,
                                    getActivity(),
                                    () -> activity.onBackPressed());
                        });
                    }
                }

                @Override
                public void onGetLineasError(int error) {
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
        else{
            // Applies the same zone filter to the cached list, so cached and downloaded data give
            // the same result.
            if(activity.isDatosPortillo()){
                ArrayList<Linea> lineasZona = new ArrayList<>();
                Zona zonaSeleccionada = activity.getZonaSeleccionada();
                for(int i = 0; i<activity.getLineasDescargadas().size(); i++){
                    if(zonaSeleccionada.getLineas().contains(activity.getLineasDescargadas().get(i).getIdLinea())){
                        lineasZona.add(activity.getLineasDescargadas().get(i));
                    }
                }
                lineas = lineasZona;
            }
            else{
                lineas = activity.getLineasDescargadas();
            }
            updateListLineas();
        }
    }

    private void updateListLineas(){
        // A new adapter is built on every call. The row callback passes the tapped Linea to
        // SeleccionTrayecto.newInstance and pushes it under SeleccionTrayecto.TAG.
        LineaAdapter adaptador = new LineaAdapter(getActivity(),
                R.layout.row_view_linea, lineas, linea -> {	
            //Se abre el fragment de los trayectos

            SeleccionTrayecto trayectos = SeleccionTrayecto.newInstance(linea);
            activity.transitionToFragment(trayectos, SeleccionTrayecto.TAG, true, false);
        });

        ListView myList = rootView.findViewById(R.id.listaLineas);
        myList.setAdapter(adaptador);
    }

    private void configureFirebase(){
        activity.getFirebase().setCurrentScreen(activity, "Lineas", null);
    }
}
