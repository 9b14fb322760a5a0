/*
 * Shows live bus arrival estimates for one stop and lets the user narrow them by line, save the
 * stop as a favorite, set an alert and open directions, street view, timetables or travel-time
 * screens. A factory packs the line, the stop and an optional route into the arguments, and
 * onCreateView reads them and wires the controls. cargarLineas makes sure the activity holds its
 * downloaded line list before TaskEstimaciones fetches a SOAP stop-monitoring answer off the UI
 * thread and turns it into Estimacionesrow items. onPostExecute then sets the default filters, and
 * cargarPantalla draws one icon per connecting line before recargarListaEstimaciones filters,
 * sorts and shows the rows. The stop's filter list is shared state: icon taps change it, and the
 * list filter and the timetable picker read it, while primera_vez, set again on each resume,
 * decides whether the line the screen was opened for starts out selected.
 */
package com.bratevio.portilloavanza.Estimaciones;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Alerta;
import com.bratevio.portilloavanza.Entities.Estimacionesrow;
import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.TiempoViaje.SeleccionParadaDestino;
import com.bratevio.portilloavanza.Utils.Localizar;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.TextViewPlus;
import com.bratevio.portilloavanza.Utils.db.PortilloDatabaseHelper;
import com.bratevio.portilloavanza.WS.LineasREST;
import com.bratevio.portilloavanza.WS.TrayectosREST;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

/**
 * Must be created through newInstance, because onCreateView calls requireNonNull on the arguments
 * and throws without them; it also casts the host activity to MainActivity.
 */
public class FichaParada extends Fragment {

    /**
     * Unfiltered estimates from the latest fetch. Each doInBackground swaps in a new list, so rows
     * from earlier fetches never pile up, and filtrarEstimaciones builds the shown subset from it.
     */
    private ArrayList<Estimacionesrow> estimaciones = new ArrayList<>();

    /**
     * Starts as the stop passed in; setUpFavorita swaps it for the stored row when the stop is a
     * favorite. Its filter and connection lists are read and changed by most of the methods below.
     */
    private Parada selectedParada;
    /**
     * May be null; when set, doInBackground keeps only estimates whose DirectionRef passes
     * trayectoCorrecto for this route.
     */
    private Trayecto selectedTrayecto;
    /**
     * May be null; when set, it becomes the sole default filter and its icon is highlighted on
     * first draw; otherwise every connecting line is a default filter.
     */
    private Linea selectedLinea;

    private PullToRefreshListView listaEstimaciones;

    private GridLayout correspondenciasView;

    /**
     * Each TaskEstimaciones run overwrites it in onPreExecute. It is dismissed by
     * recargarListaEstimaciones, by a failed onPostExecute or by the line-loading error callbacks.
     */
    public ProgressDialog pd;

    private View rootView;
    private static final String ARGUMENT_TAG_PARADA = "ARGUMENT_TAG_PARADA";
    private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
    private static final String ARGUMENT_TAG_TRAYECTO = "ARGUMENT_TAG_TRAYECTO";

    public static final String TAG = "StopTabFragment";

    private MainActivity activity;
    private ImageView btn_alarma, btn_favorita;

    /**
     * Set true on each onResume and cleared when the selected line's icon is drawn, so the forced
     * highlight and the single-line default filter apply only to the first draw after a resume.
     */
    private boolean primera_vez;

    /**
     * Assigned in setUpFavorita; cambiarFavorita uses it to store or remove the stop. If getting
     * the DAO throws, it stays null and cambiarFavorita's catch absorbs the failure.
     */
    private Dao<Parada, Integer> paradasDao;

    public FichaParada() {
        setHasOptionsMenu(true);
    }

    /**
     * Without a route, the route argument is absent, getSerializable returns null for it, and
     * estimates for every direction are kept.
     */
    public static FichaParada newInstance(Linea selectedLinea, Parada selectedParada) {
        FichaParada fichaParada = new FichaParada();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_LINEA, selectedLinea);
        args.putSerializable(ARGUMENT_TAG_PARADA, selectedParada);
        fichaParada.setArguments(args);

        return fichaParada;
    }

    /**
     * With a route, only estimates whose direction matches it survive in doInBackground.
     */
    public static FichaParada newInstance(Linea selectedLinea, Parada selectedParada, Trayecto trayectoSeleccionado) {
        FichaParada fichaParada = new FichaParada();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_LINEA, selectedLinea);
        args.putSerializable(ARGUMENT_TAG_PARADA, selectedParada);
        args.putSerializable(ARGUMENT_TAG_TRAYECTO, trayectoSeleccionado);
        fichaParada.setArguments(args);

        return fichaParada;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Kept as a field so the async callbacks below can reach MainActivity's progress, cache
        // and navigation helpers.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the preselection of the opening line on every return to the screen. It only has
        // an effect where the filters are rebuilt because they are empty, or where the icons are
        // drawn.
        primera_vez = true;

        configureFirebase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ficha_parada, container, false);

        // The line may be null when the screen was opened from a stop alone; requireNonNull only
        // guards the bundle itself.
        selectedLinea = (Linea) Objects.requireNonNull(getArguments()).getSerializable(ARGUMENT_TAG_LINEA);
        selectedParada = (Parada) getArguments().getSerializable(ARGUMENT_TAG_PARADA);
        selectedTrayecto = (Trayecto) getArguments().getSerializable(ARGUMENT_TAG_TRAYECTO);
        // Passes the route to the activity even when it is null.
        activity.setTrayectoseleccionada(selectedTrayecto);

        setUpTheme();
        setUpNombreParada();
        // Runs before the alarm, tab and estimate setup, which all read selectedParada, so they
        // see the stored favorite row when one exists.
        setUpFavorita();
        setUpBtnAlarma();
        setUpBtnActualizar();
        setUpListaEstimaciones();
        setUpTabs();

        // Started once the stop is read, as the estimates task reads it on another thread.
        cargarLineas();

        return rootView;
    }

    private void setUpTheme() {

        // Only theme 1 recolors the header. The color then depends on which data source the
        // activity is serving.
        if (PortilloAvanzaUtils.getTema(activity) == 1) {

            LinearLayout layout_cabecera_estimaciones = rootView.findViewById(R.id.layout_cabecera_estimaciones);

            if (activity.isDatosPortillo())
                layout_cabecera_estimaciones.setBackgroundColor(Color.parseColor("#DA291C"));
            else
                layout_cabecera_estimaciones.setBackgroundColor(Color.parseColor("#0070C0"));
        }
    }

    private void setUpNombreParada() {

        TextViewPlus nombre = rootView.findViewById(R.id.nombreparada);
        nombre.setText(selectedParada.getNombre());
    }

    private void setUpFavorita() {

        btn_favorita = rootView.findViewById(R.id.btn_favorita);

        PortilloDatabaseHelper databaseHelper = PortilloDatabaseHelper.getInstance(activity);

        try {

            paradasDao = databaseHelper.getParadasDao();

            // Stored favorites are keyed by NodoSae, so a row found here means the stop is already
            // a favorite.
            Parada paradaBD = paradasDao.queryForId(selectedParada.getNodoSae());

            if(paradaBD != null) {

                // The stored row replaces the passed stop, but the connection and filter lists
                // carried by the passed object are copied onto it first, so lists already chosen
                // on the way in are kept.
                ArrayList<String> correspondencias = selectedParada.getCorrespondencias();
                ArrayList<String> filtros = selectedParada.getFiltros();

                selectedParada = paradaBD;
                selectedParada.setCorrespondencias(correspondencias);
                selectedParada.setFiltros(filtros);
                selectedParada.setActivity(activity);

                selectedParada.setFavorita(true);
                actualizarEstrella();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        btn_favorita.setOnClickListener(view -> {
            cambiarFavorita();
        });
    }

    private void setUpBtnAlarma() {
        btn_alarma = rootView.findViewById(R.id.btn_alarma);

        btn_alarma.setOnClickListener(view -> {
            Date date = new Date();
            // The alert takes the stop's id, node, name and connections, and the current time in
            // epoch milliseconds.
            Alerta alerta = new Alerta(
                    -1,
                    selectedParada.getId(),
                    selectedParada.getNodoSae(),
                    selectedParada.getNombre(),
                    date.getTime(),
                    selectedParada.getCorrespondencias()
            );

            // Adds the line and route ids only when they are known, so an alert made from a stop
            // opened on its own has neither.
            setLineaYTrayecto(alerta);

            FichaAlerta fichaAlerta = FichaAlerta.newInstance(alerta);
            activity.transitionToFragment(fichaAlerta, "FichaAlertaFragment", true, false);
        });
    }

    /**
     * The route id is set only when a line is also set; a route without a line is ignored.
     */
    private void setLineaYTrayecto(Alerta alerta) {

        if (selectedLinea != null) {
            alerta.setIdLinea(selectedLinea.getIdLinea());

            if (selectedTrayecto != null) {
                alerta.setIdTrayecto(selectedTrayecto.getIdTrayecto());
            }
        }
    }

    private void setUpListaEstimaciones() {

        listaEstimaciones = rootView.findViewById(R.id.estimacionesListview);
        // A no-op placeholder; recargarListaEstimaciones replaces it with a listener that starts a
        // new fetch once the first results are shown.
        listaEstimaciones.setOnRefreshListener(refreshView -> {
        });
    }

    private void setUpBtnActualizar() {

        ImageView btn_actualizar = rootView.findViewById(R.id.btn_actualizar);
        btn_actualizar.setOnClickListener(view -> actualizarEstimaciones());
    }

    private void setUpTabs() {

        LinearLayout layout_comollegar = rootView.findViewById(R.id.layout_comollegar);
        // Localizar first obtains the device location. The callback then builds a maps URL from
        // that position to the stop's coordinates, and does nothing at all when the maps app is
        // not installed.
        layout_comollegar.setOnClickListener(v ->
                new Localizar(getContext(), new Localizar.OnLocationSuccess() {

                    String destino;

                    @Override
                    public void onLocationSuccess(Location location) {

                        try {

                            if (activity.isGoogleMapsInstalled()) {

                                destino = String.valueOf(selectedParada.getLatitud()) + "," + String.valueOf(selectedParada.getLongitud());

                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?saddr=" + location.getLatitude() + ","
                                                + location.getLongitude() + "&daddr=" + destino + "&dirflg=w&view=map&t=m"));
                                // Pinning the package makes only the maps app handle the intent.
                                // resolveActivity is checked so that a missing handler shows an
                                // alert instead of starting nothing.
                                intent.setPackage("com.google.android.apps.maps");

                                if (intent.resolveActivity(activity.getPackageManager()) != null)
                                    startActivity(intent);
                                else
                                    PortilloAvanzaUtils.alert(R.string.error, R.string.maps_error, activity);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void OnLocationError(int code) {
                        activity.hideProgress();
                        Log.d("OnLocationError", "");
                    }
                }, true)
        );

        LinearLayout layout_streetview = rootView.findViewById(R.id.layout_streetview);
        layout_streetview.setOnClickListener(v -> {

            // The coordinates are filled from the stop; the remaining parameters are fixed.
            String url = "google.streetview:cbll="
                    + selectedParada.getLatitud()
                    + ","
                    + selectedParada.getLongitud()
                    + "&cbp=1,99.56,,1,-5.27&mz=21";

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            startActivity(intent);
        });

        LinearLayout layout_horas_estimadas = rootView.findViewById(R.id.layout_horas_estimadas);
        layout_horas_estimadas.setOnClickListener(v -> {
            irHorasPaso();
        });
    }

    private void cargarLineas() {

        // The activity caches downloaded lines across screens, and getLineaEstimacion later looks
        // up tapped rows in that cache. The estimates fetch therefore starts only once the cache
        // exists.
        ArrayList<Linea> lineasCacheadas = activity.getLineasDescargadas();

        if (lineasCacheadas == null) {
            activity.showProgress(getString(R.string.cargando));

            // The callbacks hop to the UI thread with runOnUiThread before touching the progress
            // indicator, dialogs or the task.
            LineasREST.getLineas(new LineasREST.OnGetLineasCallback() {
                @Override
                public void onGetLineas(ArrayList<Linea> lineas) {

                    if (activity != null) {
                        activity.runOnUiThread(() -> {

                            activity.hideProgress();

                            activity.setLineasDescargadas(lineas);
                            // A screen already left only keeps the lines.
                            if (!isAdded())
                                return;
                            new TaskEstimaciones().execute();
                        });
                    }
                }

                @Override
                public void onGetLineasErrorConexion() {

                    if (activity != null) {
                        activity.runOnUiThread(() -> {

                            activity.hideProgress();
                            if(pd != null)
                                pd.dismiss();

                            // A connection failure shows an alert whose dismissal leaves the
                            // screen through onBackPressed.
                            PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectar, activity, () -> activity.onBackPressed());
                        });
                    }
                }

                @Override
                public void onGetLineasError(int status) {

                    if (activity != null) {
                        activity.runOnUiThread(() -> {

                            activity.hideProgress();
                            if(pd != null)
                                pd.dismiss();

                            // Other failures only alert, and the screen stays open with no
                            // estimates loaded.
                            PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectarLineasRest, activity);
                        });
                    }
                }
            });
        } else
            new TaskEstimaciones().execute();
    }

    /**
     * Compares the last character of DirectionRef with the route id after removing dashes,
     * ignoring case. For example, "X1" against "-1" compares "1" with "1" and returns true. An
     * empty or null DirectionRef throws, and the catch then returns true, so the estimate is kept.
     */
    private boolean trayectoCorrecto(String directionRef, String idTrayecto) {
        // Comprobamos que el trayecto de la línea es correcto

        try {
            String trayecto = directionRef.substring(directionRef.length() - 1);

            if (trayecto.equalsIgnoreCase(idTrayecto.replace("-", ""))) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Flips the flag, then stores the stop together with the current user when it became a
     * favorite, or deletes the stored row when it stopped being one, and redraws the star.
     */
    private void cambiarFavorita() {
        try {
            selectedParada.setFavorita(!selectedParada.isFavorita());

            if (selectedParada.isFavorita()) {
                selectedParada.setUsuario(activity.getUsuario());
                paradasDao.createOrUpdate(selectedParada);
            } else {
                paradasDao.delete(selectedParada);
            }

            actualizarEstrella();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void actualizarEstrella() {

        if (selectedParada.isFavorita()) {
            btn_favorita.setImageResource(R.drawable.favon);
        } else {
            btn_favorita.setImageResource(R.drawable.favoff);
        }
    }

    /**
     * Starts a new fetch; the pull-to-refresh indicator is closed here and again by
     * recargarListaEstimaciones when the results arrive.
     */
    private void actualizarEstimaciones() {
        new TaskEstimaciones().execute();
        listaEstimaciones.onRefreshComplete();
    }

    private void cargarPantalla() {
        // Este metodo se activa cuando se ejecuta el Asynctask que nos llama a las estimaciones
        // a esta altura vamos a actualizar la lista de las estimaciones y a dibujar los iconos
        // de las correspondencias de esta parada

        String idL = "";

        if (selectedLinea != null) {
            idL = selectedLinea.getIdLinea();
        }

        // Si no estaba definido el array de filtros definimos los filtros en base a las correspondencias
        // de la parada
        if (selectedParada.getFiltros() == null || selectedParada.getFiltros().size() == 0) {
            // Same default rule as onPostExecute: with a selected line the filter holds only that
            // line, and only while primera_vez is true; otherwise it holds a copy of all
            // connections, so later toggles leave the connection list alone.
            ArrayList<String> filtros = new ArrayList<>();

            if (selectedLinea != null) {
                if (primera_vez)
                    filtros.add(selectedLinea.getIdLinea());
            } else
                filtros = new ArrayList<>(selectedParada.getCorrespondencias());

            selectedParada.setFiltros(filtros);
        }

        correspondenciasView = rootView.findViewById(R.id.correspondencias);

        // cargarPantalla is reached from onPostExecute on the UI thread, so runOnUiThread clears
        // the grid at once, before the icons below are added.
        if(activity != null)
            activity.runOnUiThread(() -> correspondenciasView.removeAllViews());

        DisplayMetrics metrics = new DisplayMetrics();
        // A null context means the fragment is detached, so nothing is drawn and the list is not
        // refreshed.
        if (getContext() == null)
            return;

        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Screen width in density-independent pixels; for example, 1080 px at density 3 gives 360.
        double widthDpi = metrics.widthPixels / metrics.density;

        // Rows = 27 × connections ÷ width + 1, using integer division. With 8 connections and a
        // width of 360, 216 / 360 = 0, so 1 row. The connection list must be non-null here;
        // doInBackground fills it when it was missing.
        int height = (27 * selectedParada.getCorrespondencias().size()) / (int) widthDpi + 1;
        int mas = (int) widthDpi / 27;

        // Each connection adds two cells, an icon and a spacer, so the column count is doubled.
        // With a width of 360, mas = 13 and columnas = 24, which is 12 icons per row.
        int columnas = 2 * mas - 2;

        correspondenciasView.setColumnCount(columnas);
        correspondenciasView.setRowCount(height);

        for (int i = 0; i < selectedParada.getCorrespondencias().size(); i++) {

            String cor = selectedParada.getCorrespondencias().get(i);

            // Empty line ids are skipped and get neither an icon nor a spacer.
            if (!cor.equals("")) {

                TextView textView;

                // The first time the opening line's icon is drawn after a resume, it is shown
                // selected whatever the filters say, and primera_vez is cleared. Later draws
                // follow the filter list.
                if (idL.equals(cor) && primera_vez) {
                    primera_vez = false;
                    textView = selectedParada.generarIconoLineaCorrespondencia(getContext(), cor, true, activity.isDatosPortillo());
                } else
                    textView = selectedParada.generarIconoLineaCorrespondencia(getContext(), cor, selectedParada.getFiltros().contains(cor), activity.isDatosPortillo());

                // The tag holds the line id that filtrarPor reads to toggle the filter.
                textView.setTag(cor);

                // Toggles this line's filter, empties the visible list at once, and refetches; the
                // new filter takes effect when the results arrive.
                textView.setOnClickListener(v -> {

                    filtrarPor(v);

                    estimaciones.clear();
                    CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.row_view_estimacion, estimaciones);
                    listaEstimaciones.setAdapter(adapter);

                    new TaskEstimaciones().execute();
                });

                // A 2 × 45 pixel spacer occupies the second cell for each icon.
                TextView textView2 = new TextView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, 45);
                params.setMargins(0, 2, 0, 2);
                textView2.setLayoutParams(params);

                correspondenciasView.addView(textView);
                correspondenciasView.addView(textView2);
            }
        }

        recargarListaEstimaciones();
    }

    public void recargarListaEstimaciones() {
        // Works on the full list, so rows hidden by earlier filters reappear when their line is
        // turned back on.
        ArrayList<Estimacionesrow> estimacionesrowsFiltradas = filtrarEstimaciones(estimaciones);

        // An empty result, whether from no buses or from every line being filtered out, shows a
        // notice but still installs the empty adapter.
        if (estimacionesrowsFiltradas.size() == 0)
            PortilloAvanzaUtils.alert(R.string.aviso, R.string.nohayhorario, getActivity(), null);

        CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.row_view_estimacion, estimacionesrowsFiltradas);
        // From the first load on, pulling the list starts a new fetch.
        listaEstimaciones.setOnRefreshListener(refreshView -> new TaskEstimaciones().execute());
        listaEstimaciones.setAdapter(adapter);
        listaEstimaciones.onRefreshComplete();

        if (pd != null)
            pd.dismiss();
    }

    /**
     * Orders rows by arrival minutes ascending; for example, rows at 12 and 3 minutes sort to 3,
     * then 12.
     */
    public static class CustomComparator implements Comparator<Estimacionesrow> {
        @Override
        public int compare(Estimacionesrow e1, Estimacionesrow e2) {
            return Integer.valueOf(e1.getMinutos()).compareTo(Integer.valueOf(e2.getMinutos()));
        }
    }

    /**
     * Returns the cached line whose id equals the estimate's normalized id, or null when the cache
     * is empty or nothing matches. Normalization takes the part after the first dash and prefixes
     * one zero when it has fewer than 3 characters ("0X-12" → "012", "0X-123" → "123"); an id
     * without a dash is compared whole.
     */
    private Linea getLineaEstimacion(Estimacionesrow estimacionesrow) {

        // Busco en la lista de líneas descargadas
        ArrayList<Linea> lineas = activity.getLineasDescargadas();

        if (lineas == null)
            return null;

        for (Linea linea : lineas) {

            String[] vSplit = estimacionesrow.getIdLinea().split("-");
            String idAux = estimacionesrow.getIdLinea();

            if (vSplit.length > 1) {
                if(vSplit[1].length() < 3)
                    idAux = "0" + vSplit[1];
                else
                    idAux = vSplit[1];
            }

            if (idAux.equals(linea.getIdLinea()))
                return linea;
        }

        return null;
    }

    /**
     * Applies the same last-character rule as trayectoCorrecto, but a route whose comparison
     * throws is skipped rather than accepted. Returns the first match, or null. The caller must
     * make sure the line's route list is not null.
     */
    private Trayecto getTrayectoEstimacion(Estimacionesrow estimacionesrow, Linea linea) {

        // Buscamos el trayecto cuyo id coincide con el último carácter del DirectionRef
        for (Trayecto trayecto : linea.getTrayectos()) {

            try {
                String traAux = estimacionesrow.getDirectionRef().substring(estimacionesrow.getDirectionRef().length() - 1);

                if (traAux.equalsIgnoreCase(trayecto.getIdTrayecto().replace("-", ""))) {
                    return trayecto;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Downloads the line's routes and stores them on the cached Linea object, so a later tap on
     * the same line resolves them locally. It then opens the travel-time screen for the matching
     * route. When no route matches, only the progress indicator is hidden.
     */
    private void descargarTrayectos(final Estimacionesrow estim, final Linea linea) {
        activity.showProgress(getString(R.string.cargando));

        TrayectosREST.getTrayectos(linea.getIdLinea(), activity, new TrayectosREST.OnGetTrayectosCallback() {
            @Override
            public void onGetTrayectos(ArrayList<Trayecto> trayectos) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {

                        activity.hideProgress();

                        linea.setTrayectos(trayectos);

                        Trayecto trayecto = getTrayectoEstimacion(estim, linea);

                        if (trayecto != null) {

                            SeleccionParadaDestino seleccionParadaDestino = SeleccionParadaDestino.newInstance(linea, trayecto, selectedParada, estim.getVehicle());
                            activity.transitionToFragment(seleccionParadaDestino, "SeleccionParadaDestinoFragment", true, false);
                        }
                    });
                }
            }

            @Override
            public void onGetTrayectosErrorConexion() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectar, getActivity());
                    });
                }
            }

            @Override
            public void onGetTrayectosError(int status) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectarLineasRest, getActivity());
                    });
                }
            }
        });
    }

    private class CustomAdapter extends ArrayAdapter<Estimacionesrow> {

        private final ArrayList<Estimacionesrow> items;
        private final LayoutInflater inflater;

        /**
         * The adapter reads the same list object that it is given, so clearing that list empties
         * the adapter's data as well.
         */
        public CustomAdapter(Context context, int textViewResourceId, ArrayList<Estimacionesrow> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.inflater = (LayoutInflater) requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row, so each row's icon view is freshly added.
            View row = inflater.inflate(R.layout.row_view_estimacion, null);

            try {

                final Estimacionesrow estimacionesrow = items.get(position);

                String idAux = estimacionesrow.getIdLinea();
                String[] vSplit = idAux.split("-");

                String idLinea = idAux;

                // Marbella line ids are shown as they are. Other ids are normalized the same way
                // as in getLineaEstimacion.
                if (!activity.esLineaMarbella(idLinea)) {
                    if (vSplit.length > 1) {
                        if(vSplit[1].length() < 3)
                            idLinea = "0" + vSplit[1];
                        else
                            idLinea = vSplit[1];
                    }
                }

                String colorEstimaciones = "#ff0000";

                // The default icon color applies except to Marbella lines when the activity is not
                // serving Portillo data.
                if (!activity.isDatosPortillo() && activity.esLineaMarbella(idLinea)) {
                    colorEstimaciones = "#0000ff";
                }

                LinearLayout icono = row.findViewById(R.id.icono);
                TextView textViewlinea = activity.generarIconoLinea(idLinea, "#ffffff", colorEstimaciones, activity.resize(30), "");

                TextView textViewminutos = row.findViewById(R.id.minutos2);
                TextView textViewtexto = row.findViewById(R.id.destino);

                icono.addView(textViewlinea);

                textViewminutos.setText(estimacionesrow.getEstimacionLlegada());
                textViewtexto.setText(estimacionesrow.getDestino());

                LinearLayout ir_tiempo_viaje = row.findViewById(R.id.ir_tiempo_viaje);

                // Only estimates with an expected time, not those marked teorica, show the bus
                // button that leads to the travel-time screen.
                if (!estimacionesrow.isTeorica()) {
                    ir_tiempo_viaje.setVisibility(View.VISIBLE);

                    ImageView image_bus = row.findViewById(R.id.image_bus);

                    if (activity.isDatosPortillo())
                        image_bus.setImageResource(R.drawable.bus_circulo_rojo);
                    else
                        image_bus.setImageResource(R.drawable.bus_circulo_azul);

                    ir_tiempo_viaje.setOnClickListener(v -> {

                        // Comprobamos la linea y el trayecto del bus dentro de nuestra lista de líneas
                        Linea linea = getLineaEstimacion(estimacionesrow);

                        // A row whose line is not in the cached list ignores the tap.
                        if (linea == null)
                            return;

                        // If the line has no routes yet, they are downloaded first and navigation
                        // happens in the callback; otherwise the route is resolved at once.
                        if (linea.getTrayectos() == null || linea.getTrayectos().size() == 0) {
                            descargarTrayectos(estimacionesrow, linea);
                        } else {
                            Trayecto trayecto = getTrayectoEstimacion(estimacionesrow, linea);

                            if (trayecto != null) {
                                SeleccionParadaDestino seleccionParadaDestino = SeleccionParadaDestino.newInstance(linea, trayecto, selectedParada, estimacionesrow.getVehicle());
                                activity.transitionToFragment(seleccionParadaDestino, "SeleccionParadaDestinoFragment", true, false);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return row;
        }
    }

    /**
     * doInBackground returns 0 when the answer was parsed and 1 when the call or the top-level
     * parsing failed; onPostExecute branches on that value.
     */
    private class TaskEstimaciones extends AsyncTask<String, Float, Integer> {

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(getActivity(), null, getString(R.string.cargando));
        }

        protected Integer doInBackground(String... dummy) {
            try {

                // The monitoring request identifies the stop by its NodoSae, not by its id.
                int idNodoSae = selectedParada.getNodoSae();
                System.out.println("ID NODO SAE ES " + idNodoSae);

                estimaciones = new ArrayList<Estimacionesrow>();

                String soap = "http://tempuri.org/GetStopMonitoring";
                // A SIRI GetStopMonitoring SOAP envelope carrying a generated timestamp in the
                // service info and in the request, and the stop node as MonitoringRef.
                final String xml = "<?xml version='1.0' encoding='utf-8'?>" +
                        "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>" +
                        "<soap:Body>" +
                        "<GetStopMonitoring xmlns='http://tempuri.org/'>" +
                        "<request><ServiceRequestInfo xmlns=''><RequestTimestamp xmlns='http://www.siri.org.uk/siri'>"
                        + PortilloAvanzaUtils.generateTimestamp() + "</RequestTimestamp><AccountId xmlns='http://www.siri.org.uk/siri'>YOUR_ACCOUNT_ID</AccountId><AccountKey xmlns='http://www.siri.org.uk/siri'>YOUR_ACCOUNT_KEY</AccountKey></ServiceRequestInfo><Request xmlns=''>" +
                        "<RequestTimestamp xmlns='http://www.siri.org.uk/siri'>"
                        + PortilloAvanzaUtils.generateTimestamp() + "</RequestTimestamp>" +
                        "<MonitoringRef xmlns='http://www.siri.org.uk/siri'>"
                        + idNodoSae + "</MonitoringRef></Request></request>" +
                        "</GetStopMonitoring>" +
                        "</soap:Body>" +
                        "</soap:Envelope>";

                // The web-service timeout, in milliseconds (15 seconds).
                final int timeout = 15000;

                SoapObject respuesta = PortilloAvanzaUtils.llamarWS(soap, xml, timeout);
                SoapObject Answer = (SoapObject) respuesta.getProperty("Answer");
                // A missing Answer or StopMonitoringDelivery property throws, and the outer catch
                // returns 1.
                SoapObject StopMonitoringDelivery = (SoapObject) Answer.getProperty("StopMonitoringDelivery");

                // Only the text before the first '.' is kept. If the timestamp has no '.', indexOf
                // returns -1 and substring throws; the outer catch then ends the task as a failed
                // call.
                String responseTimeStr = firstWord(StopMonitoringDelivery.getProperty("ResponseTimestamp").toString(), '.');

                // The first format, without a zone, parses the response time and the aimed times;
                // the second, with a zone, parses the expected times.
                SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                SimpleDateFormat formatoFecha2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                Date responseTime = formatoFecha.parse(responseTimeStr);

                ArrayList<String> correspondencias = new ArrayList<>();
                // Properties before index 4 of the delivery are skipped; each later property is
                // read as one estimate.
                for (int i = 4; i < StopMonitoringDelivery.getPropertyCount(); i++) {
                    // Each estimate has its own catch, so one malformed entry is dropped while the
                    // rest are kept.
                    try {
                        SoapObject Estimacion = (SoapObject) StopMonitoringDelivery.getProperty(i);

                        SoapObject MonitoredVehicleJourney = (SoapObject) Estimacion.getProperty("MonitoredVehicleJourney");

                        // Entries with an empty journey are ignored.
                        if (MonitoredVehicleJourney.getPropertyCount() != 0) {

                            String idLinea = MonitoredVehicleJourney.getProperty("LineRef").toString();
                            String destino = MonitoredVehicleJourney.getProperty("DirectionName").toString();
                            String directionRef = MonitoredVehicleJourney.getProperty("DirectionRef").toString();
                            int nodoParadaSiguiente = Integer.parseInt(MonitoredVehicleJourney.getProperty("DestinationRef").toString());
                            String origen = MonitoredVehicleJourney.getProperty("OriginName").toString();

                            // Gathers the distinct line refs in the order they are first seen;
                            // they are used only if the stop had no connection list.
                            if (!correspondencias.contains(idLinea))
                                correspondencias.add(idLinea);

                            SoapObject MonitoredCall = (SoapObject) MonitoredVehicleJourney.getProperty("MonitoredCall");

                            String distanciaEnMetros = MonitoredCall.getProperty("DistanceFromStop").toString();

                            // VehicleRef and OriginRef are optional and default to 0 when absent.
                            int vehicle = 0;

                            if (MonitoredVehicleJourney.hasProperty("VehicleRef")) {
                                vehicle = Integer.parseInt(MonitoredVehicleJourney.getProperty("VehicleRef").toString());
                            }

                            int originRef = 0;

                            if (MonitoredVehicleJourney.hasProperty("OriginRef")) {
                                originRef = Integer.parseInt(MonitoredVehicleJourney.getProperty("OriginRef").toString());
                            }

                            boolean teorica = false;

                            Date eminutosHLlegada;
                            String eminutosHLlegadaStr = MonitoredCall.getProperty("ExpectedArrivalTime").toString();

                            // When the expected time contains 0001-01-01T00:00:00, the aimed time
                            // is used instead, parsed without a zone, and the row is marked
                            // teorica.
                            if (estimTeorica(eminutosHLlegadaStr)) {
                                eminutosHLlegadaStr = MonitoredCall.getProperty("AimedArrivalTime").toString();

                                eminutosHLlegada = formatoFecha.parse(eminutosHLlegadaStr);

                                teorica = true;
                            } else
                                eminutosHLlegada = formatoFecha2.parse(eminutosHLlegadaStr);


                            Date eminutosHSalida;
                            String eminutosHSalidaStr = MonitoredCall.getProperty("ExpectedDepartureTime").toString();

                            if (estimTeorica(eminutosHSalidaStr)) {
                                eminutosHSalidaStr = MonitoredCall.getProperty("AimedDepartureTime").toString();
                                eminutosHSalida = formatoFecha.parse(eminutosHSalidaStr);
                            } else
                                eminutosHSalida = formatoFecha2.parse(eminutosHSalidaStr);


                            // Minutes = (arrival − response) in milliseconds ÷ 60000 − 0.01, then
                            // rounded. A gap of 330000 ms gives 5.5 − 0.01 = 5.49, which rounds to
                            // 5, so half minutes round down. A gap of −30 s gives −0.51, which
                            // rounds to −1 and is dropped below; a gap of −10 s rounds to 0 and is
                            // kept.
                            int estimacionMinutosLlegada2 = Math.round((float) (((eminutosHLlegada.getTime() - responseTime.getTime()) / 1000f / 60f) - .01));
                            int estimacionMinutosSalida2 = Math.round((float) (((eminutosHSalida.getTime() - responseTime.getTime()) / 1000f / 60f) - .01));

                            // Non-Marbella ids without a "T" gain one leading zero, for example
                            // "12" → "012". The filter and lookup normalization expects this form.
                            if (!activity.esLineaMarbella(idLinea) && !idLinea.contains("T")) {
                                idLinea = "0" + idLinea;
                            }

                            // Keeps only arrivals at 0 minutes or later whose DestinationRef
                            // differs from the stop's id. When a route is set, the direction must
                            // also pass trayectoCorrecto.
                            if (estimacionMinutosLlegada2 >= 0 && nodoParadaSiguiente != selectedParada.getId()) {
                                if (selectedTrayecto == null) {
                                    Estimacionesrow estim = new Estimacionesrow(idLinea, estimacionMinutosLlegada2, estimacionMinutosSalida2,
                                            distanciaEnMetros, origen, destino, vehicle, originRef, nodoParadaSiguiente, directionRef, teorica);
                                    estimaciones.add(estim);
                                } else {
                                    if (trayectoCorrecto(directionRef, selectedTrayecto.getIdTrayecto())) {
                                        Estimacionesrow estim = new Estimacionesrow(idLinea, estimacionMinutosLlegada2, estimacionMinutosSalida2,
                                                distanciaEnMetros, origen, destino, vehicle, originRef, nodoParadaSiguiente, directionRef, teorica);
                                        estimaciones.add(estim);
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The gathered lines become the stop's connections only when it had none, so a
                // list passed in is never replaced.
                if (selectedParada.getCorrespondencias() == null)
                    selectedParada.setCorrespondencias(correspondencias);

            } catch (Exception e) {
                e.printStackTrace();
                // No answer, or one that could not be read: onPostExecute reports a connection error.
                return 1;
            }

            return 0;
        }

        /**
         * True when the time contains the sentinel date that marks a missing estimate.
         */
        private boolean estimTeorica(String estim) {
            return estim.contains("0001-01-01T00:00:00");
        }

        /**
         * Returns the text before the first delimiter; for example, "abc.def" with '.' gives
         * "abc".
         */
        private String firstWord(String input, char delimiter) {
            return input.substring(0, input.indexOf(delimiter));
        }

        @Override
        protected void onPostExecute(Integer result) {

            // A failed call leaves the filters and the list as they were and says the connection failed.
            if (result != 0) {
                if (pd != null)
                    pd.dismiss();
                listaEstimaciones.onRefreshComplete();
                PortilloAvanzaUtils.alert(R.string.error, R.string.imposibleConectar, getActivity());
                return;
            }

            // Si no estaba definido el array de filtros definimos los filtros en base a las correspondencias
            // de la parada
            if (selectedParada.getFiltros() == null || selectedParada.getFiltros().size() == 0) {
                ArrayList<String> filtros = new ArrayList<>();

                if (selectedLinea != null) {
                    if (primera_vez)
                        filtros.add(selectedLinea.getIdLinea());
                } else
                    filtros = new ArrayList<>(selectedParada.getCorrespondencias());

                selectedParada.setFiltros(filtros);
            }

            // cargarPantalla redraws the icons and then the filtered list, which dismisses the
            // progress dialog.
            cargarPantalla();
        }
    }

    /*********************
     * FILTROS
     **********************/

    public ArrayList<Estimacionesrow> filtrarEstimaciones(ArrayList<Estimacionesrow> estimaciones) {

        // Builds a new list of the estimates whose normalized line id appears in the stop's
        // filters, sorted by minutes. The input list is never modified. contadores tallies matches
        // per filter position.
        ArrayList<Estimacionesrow> estimAux = new ArrayList<>();
        int[] contadores = new int[selectedParada.getFiltros().size()];

        for (int i = 0; i < selectedParada.getFiltros().size(); i++) {
            contadores[i] = 0;
        }

        for (int i = 0; i < estimaciones.size(); i++) {

            Estimacionesrow estim = estimaciones.get(i);

            String idAux = estim.getIdLinea();
            String[] vSplit = idAux.split("-");

            String idLinea = estim.getIdLinea();

            // Marbella ids are matched whole. Other ids with a dash are matched on the padded part
            // after the dash ("0X-7" → "07"), and ids without a dash are matched whole.
            if (activity.esLineaMarbella(estim.getIdLinea())) {
                if (selectedParada.getFiltros().contains(idLinea)) {

                    int posicion = getIndiceFiltro(idLinea);

                    estimAux.add(estim);
                    contadores[posicion]++;
                }

            } else {
                if (vSplit.length > 1) {

                    String linea = "";
                    if(vSplit[1].length() < 3)
                        linea = "0" + vSplit[1];
                    else
                        linea = vSplit[1];

                    if (selectedParada.getFiltros().contains(linea)) {

                        int posicion = getIndiceFiltro(linea);

                        estimAux.add(estim);
                        contadores[posicion]++;
                    }
                } else {
                    if (selectedParada.getFiltros().contains(idLinea)) {

                        int posicion = getIndiceFiltro(idLinea);

                        estimAux.add(estim);
                        contadores[posicion]++;
                    }
                }
            }
        }

        Collections.sort(estimAux, new CustomComparator());

        return estimAux;
    }

    /**
     * A linear search for the filter's position. It returns 0 when the line is absent, but callers
     * only call it after contains has confirmed a match.
     */
    private int getIndiceFiltro(String linea) {
        int i = 0;

        while (i < selectedParada.getFiltros().size()) {

            String filtro = selectedParada.getFiltros().get(i);
            if (filtro.equals(linea))
                return i;

            i++;
        }

        return 0;
    }

    /**
     * Adds or removes the icon's line in the shared filter list and recolors the icon's
     * ShapeDrawable background: grey when turned off, the line color when turned on. The
     * background must be a ShapeDrawable, or the cast throws.
     */
    private void filtrarPor(View v) {

        String tag = (String) v.getTag();

        String color = "#ff0000";

        if (activity.esLineaMarbella(tag))
            color = "#0000ff";

        TextView texto = (TextView) v;
        ShapeDrawable backgroundShape = (ShapeDrawable) v.getBackground();

        if (selectedParada.getFiltros().contains(tag)) {
            selectedParada.getFiltros().remove(tag);
            backgroundShape.getPaint().setColor(Color.parseColor("#bbbbbb"));

        } else {
            selectedParada.getFiltros().add(tag);
            backgroundShape.getPaint().setColor(Color.parseColor(color));
        }

        texto.setTextColor(Color.parseColor("#ffffff"));

        v.setBackground(backgroundShape);
        v.invalidate();
    }

    /**
     * With several filters, a dialog lists "Linea" plus each id, and the chosen index maps back to
     * the same filter position. With exactly one filter, its timetable opens directly; with none,
     * nothing happens.
     */
    public void irHorasPaso() {

        if (selectedParada.getFiltros().size() > 1) {

            ArrayList<CharSequence> items = new ArrayList<>();

            for (int i = 0; i < selectedParada.getFiltros().size(); i++) {
                String s = requireActivity().getResources().getString(R.string.linea) + " " + selectedParada.getFiltros().get(i);
                items.add(s);
            }

            CharSequence[] lineas = items.toArray(new CharSequence[items.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(requireActivity().getResources().getString(R.string.seleccionar_linea)).setItems(lineas, (dialog, item) -> {
                String idLinea = selectedParada.getFiltros().get(item);

                HoraPasoParada hora = HoraPasoParada.newInstance(selectedParada, idLinea);
                activity.transitionToFragment(hora, "EstimatesHoursFragment", true, false);
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {

            if (selectedParada.getFiltros().size() == 1) {
                String idLinea = selectedParada.getFiltros().get(0);

                HoraPasoParada hora = HoraPasoParada.newInstance(selectedParada, idLinea);
                activity.transitionToFragment(hora, "EstimatesHoursFragment", true, false);
            }
        }
    }

    /**
     * Called on each onResume, so the screen is reported to analytics every time it returns to the
     * foreground.
     */
    private void configureFirebase(){

        activity.getFirebase().setCurrentScreen(activity, "FichaParada", null);
    }
}
