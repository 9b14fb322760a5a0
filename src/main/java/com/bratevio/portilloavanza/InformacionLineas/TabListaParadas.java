/*
 * Shows the stops of one route of a line and marks the stops that approaching buses will reach
 * next, refreshing every intervalTimer milliseconds. onCreateView reads the line and route from
 * the arguments, shows a progress dialog, starts a TaskVehiculo and builds the header. The task
 * asks WSCore for the line's vehicles in the background. It keeps those whose line and direction
 * parity match, marks each one's next stop in a shared adapter on the UI thread, and shows the
 * unmarked list if none match or anything fails. onPostExecute closes the dialog and schedules the
 * next run through a CountDownTimer. onPause and onDestroy cancel the timer, and onResume starts
 * it again.
 */
package com.bratevio.portilloavanza.InformacionLineas;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Entities.adapters.ParadaAdapter;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.TextViewPlus;
import com.bratevio.portilloavanza.Utils.WSCore;

import org.ksoap2.serialization.SoapObject;

public class TabListaParadas extends Fragment {
    private static final String TAG = "RoutesJourneyStopsListFragment";
    private MainActivity activity;
    private View rootView;
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
    private static final String ARGUMENT_TAG_TRAYECTO = "ARGUMENT_TAG_TRAYECTO";
    /**
     * Both are filled in onCreateView from the arguments and are then read by the background task
     * and the click handlers.
     */
    private Trayecto selectedTrayecto;
    private Linea selectedLinea;
    /**
     * At most one pending countdown, and null when none is pending; cancelarTimer and iniciarTimer
     * keep it that way.
     */
    private CountDownTimer timer;
    /**
     * Delay in milliseconds between the end of one refresh and the next request. It is read each
     * time iniciarTimer runs, so a change takes effect from the next countdown.
     */
    public int intervalTimer = 30000;
    /**
     * Only the first load shows a dialog. The first onPostExecute dismisses it and sets it to
     * null, so later refreshes run without one.
     */
    private ProgressDialog pd;

    public TabListaParadas(){
        setHasOptionsMenu(true);
    }

    /**
     * Both objects go into the arguments Bundle as Serializable, so they survive the fragment
     * being recreated by the system.
     */
    public static TabListaParadas newInstance(Trayecto trayecto, Linea linea) {
        TabListaParadas fragment = new TabListaParadas();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_TRAYECTO, trayecto);
        args.putSerializable(ARGUMENT_TAG_LINEA, linea);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = ((MainActivity)getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        try{
            rootView = inflater.inflate(R.layout.lista_paradas, container, false);
            // requireArguments throws if the fragment was not built through newInstance. The catch
            // below only prints it, and the inflated view is returned without content.
            selectedLinea = (Linea)requireArguments().getSerializable(ARGUMENT_TAG_LINEA);
            selectedTrayecto = (Trayecto)requireArguments().getSerializable(ARGUMENT_TAG_TRAYECTO);

            // The dialog is shown before the task starts, so it covers the first request.
            pd = ProgressDialog.show(getActivity(),null, getString(R.string.cargando));
            // THREAD_POOL_EXECUTOR lets the request run in parallel instead of waiting behind
            // other AsyncTasks on the default serial executor.
            new TaskVehiculo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            setUpCabecera();
        }catch(Exception e){
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Comprueba que no se muestra la linea incorrecta
     */
    private boolean lineaCorrecta(String incoming_line) {
        // When the incoming value contains a dash, only the part after the first dash is compared,
        // with one "0" added in front if it has fewer than 3 characters. For example, "L-12"
        // becomes "012" and "L-7" becomes "07". A value without a dash is compared unchanged.
        String[] partes = incoming_line.split("-");

        if (partes.length > 1) {
            if (partes[1].length() < 3) {
                incoming_line = "0" + partes[1];
            } else {
                incoming_line = partes[1];
            }
        }

        return (selectedLinea.getIdLinea().equals(incoming_line));
    }

    /**
     * En la comprobación del sentido del bus, el sentido es correcto si coincide la paridad del trayecto y la del bus.
     */
    private boolean sentidoCorrectoBus(int incoming_direction){
        boolean sentidoCorrecto = true;
        // Only parity is compared. For example, route "3" gives 1, so direction 5 matches and 4
        // does not. abs keeps negative ids in the right class, and a non-numeric id throws, which
        // the caller's inner catch handles.
        int trayectoDirection = Math.abs(Integer.parseInt(selectedTrayecto.getIdTrayecto())) % 2;
        if(trayectoDirection == 0){
            //Es par.
            if(incoming_direction % 2 != 0){
                sentidoCorrecto = false;
            }
        }else{
            //Es impar.
            if(incoming_direction % 2 == 0){
                sentidoCorrecto = false;
            }
        }
        return sentidoCorrecto;
    }

    /**
     * Monta el formato de la cabecera en función del tema seleccionado.
     */
    private void setUpCabecera(){
        LinearLayout iconLinea = rootView.findViewById(R.id.icono);
        // Converts 35dp to pixels for the line icon; at a density of 2.0 that is 70 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, requireContext().getResources().getDisplayMetrics());
        iconLinea.addView(selectedLinea.generarIconoLinea(getContext(), size, 60));

        TextViewPlus itemname = rootView.findViewById(R.id.texto);
        itemname.setText(selectedTrayecto.getNombre());

        // Only theme 1 paints the background with the line colour. A malformed colour string makes
        // parseColor throw, which the catch in onCreateView handles.
        int theme = PortilloAvanzaUtils.getTema(activity);
        if(theme == 1){
            LinearLayout pantalla = rootView.findViewById(R.id.contenedor);
            pantalla.setBackgroundColor(Color.parseColor(selectedLinea.getColor()));
        }
    }

    /**
     * Carga el listado de paradas del trayecto.
     */
    private void cargarParadas(){
        if (getActivity() != null && selectedTrayecto.getParadas() != null) {
            // Tapping a stop sets the activity's filter flag and opens that stop's sheet for this
            // line and route.
            ParadaAdapter adapter = new ParadaAdapter(getActivity(), ParadaAdapter.TYPE_PARADA_BUS, selectedLinea, R.layout.row_view_parada_bus, selectedTrayecto.getParadas(), parada -> {
                activity.setFiltrado(true);
                //Abrir ficha de la parada.
                Fragment ir = FichaParada.newInstance(selectedLinea, parada, selectedTrayecto);
                activity.transitionToFragment(ir, "StopTabFragment", true, false);
            });


            ListView myList = rootView.findViewById(R.id.listatrayectos);
            //Cargar list las paradas.
            activity.runOnUiThread(() -> myList.setAdapter(adapter));
        }
    }

    /**
     * Actualiza la lista de las paradas, marcando la parada en la que se encuentra el bus.
     */
    private void actualizarParadas(int idParada, ParadaAdapter adapter){
        // The adapter keeps every id added during one run, so several buses can be marked at once.
        // Setting the adapter again redraws the list. Each run builds a new adapter, so marks from
        // the previous run are dropped.
        adapter.addIdParadaBus(idParada);
        ListView myList = rootView.findViewById(R.id.listatrayectos);
        myList.setAdapter(adapter);
    }

    //////////// Métodos para el timer //////////////////

    private void iniciarTimer(){
        // Used as a one-shot delay. onTick is empty and only onFinish matters. A pending countdown
        // is cancelled first, so only one runs.
        cancelarTimer();
        // Counts down intervalTimer milliseconds in one-second ticks; only the end of the
        // countdown is used.
        timer = new CountDownTimer(intervalTimer,1000){
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // A new TaskVehiculo is created each time because an AsyncTask instance can only
                // be executed once.
                activity.runOnUiThread(() -> new TaskVehiculo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            }
        }.start();
    }

    /**
     * Safe to call repeatedly: it does nothing when no countdown is pending.
     */
    private void cancelarTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    //////////// Fin métodos para timer //////////////

    private class TaskVehiculo extends AsyncTask<String, Float, Integer>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling here stops a countdown that is still pending from firing a second request
            // while this one runs.
            cancelarTimer(); //Cancelación del timer anterior.
        }

        /**
         * Runs off the UI thread. The returned value is always 0 and is not used by onPostExecute.
         */
        @Override protected Integer doInBackground(String...strings) {
            return getVehicleMonitoring();

        }

        private Integer getVehicleMonitoring() {
            try{
                SoapObject soapVehicle = WSCore.getVehicleLists(selectedLinea, getActivity());
                // A missing or empty response falls back to the plain, unmarked stop list.
                if(soapVehicle != null && soapVehicle.hasProperty("Answer")) {
                    if(selectedTrayecto.getParadas() == null){
                        cargarParadas();
                        return  0;
                    }
                    SoapObject answerMonitoring = (SoapObject) soapVehicle.getProperty("Answer");
                    boolean noHayBuses = true;
                    //Creacion del adapter para las paradas, poder pintarlo en la vista cuando queramos.
                    ParadaAdapter adapter = new ParadaAdapter(getActivity(), ParadaAdapter.TYPE_PARADA_BUS, selectedLinea, R.layout.row_view_parada_bus, selectedTrayecto.getParadas(), parada -> {
                        activity.setFiltrado(true);
                        //Abrir ficha de la parada.
                        Fragment ir = FichaParada.newInstance(selectedLinea, parada, selectedTrayecto);
                        activity.transitionToFragment(ir, "StopTabFragment", true, false);
                    });
                    //Recorrer las ids de los vehículos
                    for(int position = 0; position < answerMonitoring.getPropertyCount(); position++){
                        try{
                            SoapObject vehicleMonitoringDelivery = (SoapObject) answerMonitoring.getProperty(position);
                            SoapObject vehicleActivity = (SoapObject) vehicleMonitoringDelivery.getProperty("VehicleActivity");
                            SoapObject monitoredVehicleJourney = (SoapObject) vehicleActivity.getProperty("MonitoredVehicleJourney");

                            // A vehicle counts only if it has DirectionRef, a LineRef matching
                            // this line, OnwardCalls, and a direction with the same parity as the
                            // route.
                            if(monitoredVehicleJourney.hasProperty("DirectionRef")) {
                                //Sentido del vehículo.
                                String direccionBus = monitoredVehicleJourney.getProperty("DirectionRef").toString();
                                //Capturar la linea del vehículo.
                                if (monitoredVehicleJourney.hasProperty("LineRef") && lineaCorrecta( monitoredVehicleJourney.getProperty("LineRef").toString())){
                                    if (monitoredVehicleJourney.hasProperty("OnwardCalls") && sentidoCorrectoBus(Integer.parseInt(direccionBus))) {
                                        getBuses(monitoredVehicleJourney,adapter);
                                        // Once any vehicle is accepted, the unmarked-list
                                        // fallbacks below are skipped for the rest of this run.
                                        noHayBuses = false;
                                    }
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            // A malformed vehicle entry shows the unmarked list while no bus has
                            // been marked yet, and the loop goes on with the remaining vehicles.
                            if(noHayBuses){
                                cargarParadas();
                            }
                        }

                    }
                    // No vehicle matched, so the plain list is shown.
                    if(noHayBuses){
                        cargarParadas();
                    }
                }else{
                    cargarParadas();
                }
            }catch (Exception e) {
                // Any failure in the request or the parsing also ends with the plain list.
                e.printStackTrace();
                cargarParadas();
            }

            return 0;
        }

        /**
         * Runs on the UI thread after doInBackground, whatever happened there.
         */
        protected void onPostExecute(Integer s) {
            try{
                if (pd != null){
                    pd.dismiss();
                    pd = null;
                }
                // The timer is restarted after every run, even a failed one, while the fragment is
                // resumed; onResume starts it again after a pause.
                if(isResumed()){
                    iniciarTimer();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Obtiene la próxima parada del vehículo y la marca en el listado.
         */

        private void getBuses(SoapObject monitoredVehicleJourney, ParadaAdapter adapter){
            try{
                SoapObject onwardCallsSoap = (SoapObject) monitoredVehicleJourney.getProperty("OnwardCalls");
                // Only the first onward call, the vehicle's next stop, is marked.
                SoapObject onwardCall = (SoapObject) onwardCallsSoap.getProperty(0);
                // StopPointRef must parse as an int; otherwise the catch below shows an error
                // alert.
                int incoming_stop = Integer.parseInt(onwardCall.getProperty("StopPointRef").toString());

                if(adapter != null) {
                    activity.runOnUiThread(() -> actualizarParadas(incoming_stop, adapter));
                }
            } catch (Exception e) {
                e.printStackTrace();
                PortilloAvanzaUtils.alert(R.string.error,R.string.error_buses, getActivity());
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending countdown so no new request starts after the fragment is destroyed.
        cancelarTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the countdown to the next request again.
        cancelarTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first display this countdown runs alongside the initial task. The task's
        // onPostExecute then cancels it and starts a fresh one, so refreshes follow the end of
        // each request.
        iniciarTimer();

        //Firebase - Estadísticas de uso
        configureFirebase();
    }

    private void configureFirebase(){
        // Reports this screen's name each time it resumes.
        activity.getFirebase().setCurrentScreen(activity, "LineaParadas", null);
    }
}
