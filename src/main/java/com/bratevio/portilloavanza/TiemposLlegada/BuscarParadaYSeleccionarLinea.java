/*
 * Shows a list of all bus lines and a stop-name search field, and opens the next screen for
 * whichever the user picks. onCreateView colours the headers, sets the search field's font, then
 * loads the lines and, only after that, the stops. Each list is taken from MainActivity's cache
 * when present, or else downloaded and stored there, so other screens such as LineasFiltradas can
 * read the same stops later. Picking a line opens SeleccionTrayecto. Picking a stop opens
 * LineasFiltradas with a copy of that stop whose name is cut at its first hyphen.
 */
package com.bratevio.portilloavanza.TiemposLlegada;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.adapters.LineaAdapter;
import com.bratevio.portilloavanza.InformacionLineas.SeleccionTrayecto;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.WS.LineasREST;
import com.bratevio.portilloavanza.WS.ParadasREST;

import java.util.ArrayList;

public class BuscarParadaYSeleccionarLinea extends Fragment {

    public static final String TAG = "TimeArrivalSearchStopFragment";
    /**
     * Stops last handed to the search field; starts empty and is then replaced by the very list
     * object cached on the activity, not a copy of it.
     */
    private ArrayList<Parada> paradas = new ArrayList<>();
    private AutoCompleteTextView nombre_parada;
    /**
     * Lines shown in the list view; like paradas, it ends up as the same list object the activity
     * caches.
     */
    private ArrayList<Linea> lineas= new ArrayList<>();
    /**
     * Set in onCreate, so it is null before then; every network callback checks it before touching
     * the UI.
     */
    private MainActivity activity;
    private View rootView;
    private ListView listView;

    public BuscarParadaYSeleccionarLinea() {
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        activity = (MainActivity) getActivity();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tiempos_llegada_buscar_parada, container, false);

        // setUpNombreParada must run before cargarLineas: when both lists are cached, cargarLineas
        // reaches updateSearchStop at once, and that uses nombre_parada.
        setUpColors();
        setUpNombreParada();
        cargarLineas();
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so returning from a later screen reports this screen to analytics
        // again.
        configureFirebase();
    }


    /**
     * Only theme value 1 recolours the two header layouts; the colour depends on isDatosPortillo.
     * Any other theme keeps the layout's own background.
     */
    private void setUpColors(){
        int tema = PortilloAvanzaUtils.getTema(this.getContext());
        if(tema==1){
            LinearLayout linLayout = rootView.findViewById(R.id.layout_buscar_parada);
            LinearLayout linLayout2 = rootView.findViewById(R.id.layout_selecc_linea);
            if(activity.isDatosPortillo()){
                linLayout2.setBackgroundColor(Color.parseColor("#DA291C"));
                linLayout.setBackgroundColor(Color.parseColor("#DA291C"));
            }else{
                linLayout2.setBackgroundColor(Color.parseColor("#0070C0"));
                linLayout.setBackgroundColor(Color.parseColor("#0070C0"));
            }
        }
    }

    private void setUpNombreParada(){
        nombre_parada = rootView.findViewById(R.id.nombre_parada);
        Typeface face = Typeface.createFromAsset(activity.getAssets(), "fonts/CenturyGothic.ttf");
        nombre_parada.setTypeface(face);
    }

    /**
     * A null cache means the lines were never downloaded. Only that case shows the progress dialog
     * and waits for a callback; the cached case fills the list and moves on to the stops
     * synchronously.
     */
    private void cargarLineas(){
        if(activity.getLineasDescargadas()==null) {
            activity.showProgress(getString(R.string.cargando));
            LineasREST.getLineas(new LineasREST.OnGetLineasCallback() {
                @Override
                public void onGetLineas(final ArrayList<Linea> lineas) {
                    if(activity!=null) {
                        // The results are posted to the UI thread because the callbacks below
                        // change views and dialogs.
                        activity.runOnUiThread(() -> {
                            activity.hideProgress();
                            // The downloaded lines are cached before the isAdded check, so a later
                            // visit to this screen uses the cache instead of downloading again.
                            activity.setLineasDescargadas(lineas);
                            // A screen already left only keeps the lines.
                            if (!isAdded())
                                return;
                            BuscarParadaYSeleccionarLinea.this.lineas = lineas;
                            updateListLineas();
                            // Stops are requested only here, after the lines arrive, so two
                            // progress dialogs never overlap.
                            cargarParadas();
                        });
                    }
                }

                @Override
                public void onGetLineasErrorConexion() {
                    if(activity!=null) {
                        activity.runOnUiThread(() -> {
                            activity.hideProgress();
                            // On a connection failure the stops are not requested; closing the
                            // alert runs onBackPressed and leaves the screen.
                            PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectar,
                                    activity, () -> activity.onBackPressed());
                        });
                    }
                }

                @Override
                public void onGetLineasError(int errorRetrofit) {
                    if(activity!=null) {
                        activity.runOnUiThread(() -> {
                            activity.hideProgress();

                            PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectarLineasRest,
                                    activity);
                            // On any other line error the stops are still loaded, so searching by
                            // stop keeps working even with an empty line list.
                            if (isAdded())
                                cargarParadas();
                        });
                    }
                }
            });
        }else{
            lineas = activity.getLineasDescargadas();
            updateListLineas();
            cargarParadas();
        }
    }

    private void updateListLineas() {
        // A new adapter is built on each call; tapping a row opens SeleccionTrayecto for that line
        // and adds it to the back stack.
        LineaAdapter adaptador = new LineaAdapter(getActivity(),R.layout.row_view_linea, lineas, linea -> {
            SeleccionTrayecto seleccionTrayecto = SeleccionTrayecto.newInstance(linea);
            activity.transitionToFragment(seleccionTrayecto,"RoutesJourneyFragment",true,false);
        });
        listView = rootView.findViewById(R.id.listaLineas);
        listView.setAdapter(adaptador);
    }


    /**
     * Mirrors cargarLineas: download when the activity has no stops cached, otherwise fill the
     * search field straight from the cache.
     */
    private void cargarParadas() {
        if (activity.getParadas() == null) {
            activity.showProgress(getString(R.string.cargando));
            ParadasREST.getParadas(activity.getUsuario(),activity, new ParadasREST.OnGetParadasCallback() {
                @Override
                public void onGetParadas(final ArrayList<Parada> paradas) {
                    if(activity!=null) {
                        activity.runOnUiThread(() -> {
                            activity.hideProgress();
                            // Cached on the activity because LineasFiltradas later searches this
                            // same list to match a stop to a line.
                            activity.setParadas(paradas);
                            BuscarParadaYSeleccionarLinea.this.paradas = paradas;
                            updateSearchStop(BuscarParadaYSeleccionarLinea.this.paradas);
                        });
                    }
                }

                @Override
                public void onGetParadasErrorConexion() {
                    if(activity!=null) {
                        activity.runOnUiThread(() -> {
                            activity.hideProgress();
                            // As with the lines, a connection failure ends with the alert calling
                            // onBackPressed to leave the screen.
                            PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectar, getActivity(),
                                    () -> activity.onBackPressed());
                        });
                    }
                }

                @Override
                public void onGetParadasError(int errrorRetrofit) {
                    if(activity!=null) {
                        activity.runOnUiThread(() -> {
                            activity.hideProgress();

                            // Other errors show the alert only; the search field is left without
                            // an adapter, so typing suggests nothing.
                            PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectarParadasRest,
                                    getActivity());
                        });
                    }
                }
            });
        } else {
            paradas = activity.getParadas();
            updateSearchStop(paradas);
        }
    }

    /**
     * The text colours are applied here rather than in onCreateView, so they are set once the stop
     * list is ready. ArrayAdapter's filter compares the typed text with each item's toString().
     */
    private void updateSearchStop(ArrayList<Parada> paradas) {
        setUpTheme();
        //Al adaptador le meto una lista de parada con las paradas duplicadas eliminadas
        ArrayList<Parada> filteredParadas = filtrarParadasDuplicadas(paradas);
        ArrayAdapter<Parada> adaptador = new ArrayAdapter<>(activity, R.layout.row_view_autocomplete,
                R.id.text_parada, filteredParadas);
        nombre_parada.setAdapter(adaptador);
        nombre_parada.setOnItemClickListener((adapterView, v, pos, id) -> {
            //Aqui filtro por parada
            // A copy, so the stop cached in the activity keeps its whole name.
            Parada parada = Parada.deserializeObject(((Parada) adapterView.getItemAtPosition(pos)).serializeObject());
            // Keeps the text before the first hyphen, without trimming: "Plaza - Centro" becomes
            // "Plaza " with the trailing space, and a name with no hyphen stays whole.
            String nombre = parada.getNombre().split("-")[0];
            parada.setNombre(nombre);
            LineasFiltradas fragmentLineasFiltradas = LineasFiltradas.newInstance(parada);
            activity.transitionToFragment(fragmentLineasFiltradas,"LineasFiltradasFragment",true,false);
            // The keyboard is hidden after starting the transition, using whatever view still
            // holds focus.
            hideKeyboard();
        });
    }

    /**
     * Keeps the first of each group of stops that are equal by Parada.equals and preserves their
     * order; for example [A, B, A] becomes [A, B]. An empty input gives an empty list.
     */
    private ArrayList<Parada> filtrarParadasDuplicadas(ArrayList<Parada> paradas) {
        ArrayList<Parada> filteredParadas = new ArrayList<>();
        for (Parada parada : paradas) {
            if (!filteredParadas.contains(parada))
                filteredParadas.add(parada);
        }
        return filteredParadas;
    }

    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // With nothing focused, there is no window token to pass, so the keyboard is left alone.
        if (focus!=null) inputManager.hideSoftInputFromWindow(focus.getWindowToken(),0);

    }

    /**
     * Theme values 2, 3 and 4 give the hint and the text the same colour; any other value gives a
     * grey hint with dark text.
     */
    private void setUpTheme() {
        try {
            int tema = PortilloAvanzaUtils.getTema(this.getContext());

            switch (tema) {
                case 3:
                    nombre_parada.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.blanco));
                    nombre_parada.setTextColor(ContextCompat.getColor(requireContext(), R.color.blanco));
                    break;
                case 4:
                    nombre_parada.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.rojo));
                    nombre_parada.setTextColor(ContextCompat.getColor(requireContext(), R.color.rojo));
                    break;
                case 2:
                    nombre_parada.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.amarillo));
                    nombre_parada.setTextColor(ContextCompat.getColor(requireContext(), R.color.amarillo));
                    break;
                default:
                    nombre_parada.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.gris_oscuro));
                    nombre_parada.setTextColor(ContextCompat.getColor(requireContext(), R.color.negro));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            nombre_parada.setHintTextColor(Color.parseColor("#000000"));
            nombre_parada.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void configureFirebase(){
        // Records the current screen under a fixed name in the activity's analytics instance.
        activity.getFirebase().setCurrentScreen(activity, "TiemposLlegada", null);
    }
}
