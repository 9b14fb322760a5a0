/*
 * Follows one vehicle along a route and shows the estimated minutes until it reaches the chosen
 * destination stop, along with the list of stops from origin to destination. The line, route, both
 * stops and the vehicle id are stored in the arguments bundle by newInstance and read back in
 * onCreateView, which also shows a loading dialog and starts the first background fetch. Each
 * fetch asks the web service for the vehicle's monitoring data, keeps only journeys on the
 * selected line and posts the estimate and the bus position to the UI thread. When a fetch
 * finishes it dismisses the dialog and arms a countdown that starts the next fetch. The shared
 * flag tiempoViajeFinalizado stops this cycle once the estimate reaches zero, the destination
 * drops out of the upcoming stops, or the fragment is destroyed.
 */
package com.bratevio.portilloavanza.TiempoViaje;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.bratevio.portilloavanza.Utils.WSCore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

public class TiempoViaje extends Fragment {

	public static final String TAG = "TiempoViajeFragment";

	/**
	 * Keys under which newInstance stores the arguments and onCreateView reads them back, so both
	 * sides must use these same constants.
	 */
	private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
	private static final String ARGUMENT_TAG_TRAYECTO = "ARGUMENT_TAG_TRAYECTO";
	private static final String ARGUMENT_TAG_PARADA_ORIGEN= "ARGUMENT_TAG_PARADA_ORIGEN";
	private static final String ARGUMENT_TAG_PARADA_DESTINO= "ARGUMENT_TAG_PARADA_DESTINO";
	private static final String ARGUMENT_TAG_VEHICULO= "ARGUMENT_TAG_VEHICULO";
	
	/**
	 * Host activity, cast in onCreate, so the fragment must be hosted by MainActivity; every UI
	 * update from the worker thread is posted through its runOnUiThread.
	 */
	private MainActivity 			activity;
	private Linea 					linea;
	private Trayecto 				trayecto;
	private Parada 					paradaOrigen;
	private Parada 					paradaDestino;
	private TextViewPlus 			txtEstimacion;
	/**
	 * Vehicle id sent to the web service on every fetch.
	 */
	private int						idVehicle;
	private Button                  infoButton;
    /**
     * Loading dialog shown until the first fetch finishes; it is set to null after dismissal so
     * later fetches skip it.
     */
    private ProgressDialog pd;
	// Vista raiz
	private View                    rootView;
	/**
	 * Pending countdown to the next fetch, or null when none is pending, which cancelarTimer
	 * relies on.
	 */
	private CountDownTimer          timer;
	// Intervalo del timer para actualizar el tiempo
    public int intervalTimer = 30000;
    /**
     * Set when the trip ends or the fragment is destroyed; it is read on the worker thread in
     * getBuses and on the UI thread in onPostExecute.
     */
    private boolean					tiempoViajeFinalizado;
    /**
     * Becomes true the first time the destination appears among the upcoming calls; after that, a
     * response without the destination ends the trip.
     */
    private boolean					paradaDestinoDetectadaPrimeraVez;

	/**
	 * Public no-argument constructor so the system can recreate the fragment; the selection itself
	 * comes only from the arguments bundle.
	 */
	public TiempoViaje() {
		super();
		setHasOptionsMenu(true);
	}

	/**
	 * Stores the selection in the arguments bundle, which is kept when the fragment is recreated;
	 * the entities are stored as Serializable values.
	 */
	public static TiempoViaje newInstance( Linea linea, Trayecto trayecto, Parada paradaOrigen, Parada paradaDestino, int idVehicle) {
		TiempoViaje fragment = new TiempoViaje();
		Bundle argumentos = new Bundle();
		argumentos.putSerializable(ARGUMENT_TAG_LINEA, linea);
		argumentos.putSerializable(ARGUMENT_TAG_TRAYECTO, trayecto);
		argumentos.putSerializable(ARGUMENT_TAG_PARADA_ORIGEN, paradaOrigen);
		argumentos.putSerializable(ARGUMENT_TAG_PARADA_DESTINO, paradaDestino);
		argumentos.putInt(ARGUMENT_TAG_VEHICULO, idVehicle);
		fragment.setArguments(argumentos);
		return fragment;
	}    
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        this.activity       = (MainActivity)getActivity();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields are filled from the arguments before any setUp method runs, because all of
        // them read these fields.
        this.rootView = inflater.inflate(R.layout.tiempo_viaje, container, false);
		
		Bundle argumentos = this.getArguments();
		// Throws NullPointerException if the fragment was created without arguments, instead of
		// failing later on a null field.
		Objects.requireNonNull(argumentos);
		this.linea = (Linea) argumentos.getSerializable(ARGUMENT_TAG_LINEA);
		this.trayecto = (Trayecto) getArguments().getSerializable(ARGUMENT_TAG_TRAYECTO);
		this.paradaOrigen = (Parada) getArguments().getSerializable(ARGUMENT_TAG_PARADA_ORIGEN);
		this.paradaDestino = (Parada) getArguments().getSerializable(ARGUMENT_TAG_PARADA_DESTINO);
		this.idVehicle = getArguments().getInt(ARGUMENT_TAG_VEHICULO);

        // Both flags are reset on each view creation, so a recreated view starts a fresh trip.
        this.paradaDestinoDetectadaPrimeraVez = false;
		this.tiempoViajeFinalizado = false;
        this.pd = ProgressDialog.show(this.getActivity(), null, getString(R.string.cargando));
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks.
        new TaskVehiculo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setUpCabecera();
        setUpEstimacion();
        setUpInfoButton();
		// Until a response places the bus elsewhere, the origin stop is marked as its position.
		actualizarParadas(this.paradaOrigen.getNodoSae());

		return rootView;
	}

	private void setUpCabecera(){
		// Generamos el icono
		LinearLayout lineaIcon = rootView.findViewById(R.id.icono);
		// The icon size is 35 dp converted to pixels for the screen density; at a density of 2.0
		// this gives 70 px.
		View iconoLinea = linea.generarIconoLinea(getContext(), (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35.0f, getContext().getResources().getDisplayMetrics())),60);
		lineaIcon.addView(iconoLinea);

		TextViewPlus tituloTrayecto = rootView.findViewById(R.id.nombreTrayecto);
		tituloTrayecto.setText(trayecto.getNombre());
		
		// Only theme value 1 paints the container in the line colour; any other value keeps the
		// layout's default background.
		if(PortilloAvanzaUtils.getTema(this.activity) == 1){
			LinearLayout contenedor = rootView.findViewById(R.id.contenedor);
			contenedor.setBackgroundColor(Color.parseColor(linea.getColor()));
		}
	}
	
	private void setUpInfoButton(){		
		this.infoButton = rootView.findViewById(R.id.infoButton);
		this.infoButton.setOnClickListener(v -> PortilloAvanzaUtils.alert(R.string.informacion, R.string.infoTiempoViaje, activity));
	}
	
	private void setUpEstimacion(){		
		// Modificamos el icono en función del color
		ImageView icon = rootView.findViewById(R.id.imagen_bus);
		if(activity.isDatosPortillo()){
			icon.setImageResource(R.drawable.bus_circulo_rojo);
		}else{
			icon.setImageResource(R.drawable.bus_circulo_azul);
		}

		this.txtEstimacion = rootView.findViewById(R.id.estimacion);
		this.txtEstimacion.setText(getString(R.string.tiempo_restante));		

		TextViewPlus destino = rootView.findViewById(R.id.parada_destino);
		destino.setText(getString(R.string.parada_destino) + " " + this.paradaDestino.getNombre());
	}

	/**
	 * Builds a new adapter on each call and marks the stop whose node id equals idParadaBus; it
	 * touches views, so it must run on the UI thread.
	 */
	private void actualizarParadas(int idParadaBus){
        ArrayList<Parada> paradasViaje = getParadasEntreOrigenDestino();
		ParadaAdapter adapterParada = new ParadaAdapter(getActivity(), ParadaAdapter.TYPE_PARADA_BUS, this.linea, R.layout.row_view_parada_bus, paradasViaje, parada -> {});				
		adapterParada.setIdParadaBus(idParadaBus);
		((ListView)rootView.findViewById(R.id.listaParadas)).setAdapter(adapterParada);
	}

    /**
     * Recoge de la ruta las paradas entre la origen y destino
     * @return listado de paradas
     */
    private ArrayList<Parada> getParadasEntreOrigenDestino() {
        // Returns an empty list when the route has no stops or either stop is missing from it;
        // indexOf matches stops through Parada.equals.
        if (trayecto.getParadas() != null) {
            int indexOrigen = trayecto.getParadas().indexOf(paradaOrigen);
            int indexDestino = trayecto.getParadas().indexOf(paradaDestino);
            if( indexOrigen >= 0 && indexDestino >= 0){
                // Both ends are included: origin at index 2 and destination at 5 give the four
                // stops 2 to 5, copied into a new list.
                return new ArrayList<>(trayecto.getParadas().subList(indexOrigen, indexDestino + 1));
            }
        }
        return new ArrayList<>();
    }

    /**
     * Comprobamos si la parada origen se encuentra en el listado de paradas a las que tiene que pasar
     * @param paradas listado de paradas siguientes a las que tiene que pasar
     * @return false si no la ha pasado true si la ha pasado
     */
    private boolean paradaOrigenYaPasada(SoapObject paradas) {
        // Walks the upcoming calls in order: meeting the origin first means the bus has not
        // reached it (false), while meeting the destination first, or neither, counts as passed
        // (true). For calls [A, origin, destination] the result is false; for [destination, X] it
        // is true.
        for (int j = 0; j < paradas.getPropertyCount(); j++) {
            SoapObject call = (SoapObject) paradas.getProperty(j);
            // A non-numeric stop reference throws NumberFormatException, which reaches the catch
            // in getBuses.
            int stopPointRef = Integer.parseInt(call.getProperty("StopPointRef").toString());
            if(stopPointRef == this.paradaOrigen.getNodoSae()){
                return false;
            }if(stopPointRef == this.paradaDestino.getNodoSae()){
                return true;
            }
        }
        return true;
	}

    /**
     * Finalizamos el tiempo de viaje y devolvemos a la pagina principal
     */
    private void finTiempoViaje() {
        // Set before the timer is cancelled so that onPostExecute of the running fetch does not
        // arm a new countdown.
        this.tiempoViajeFinalizado = true;
        cancelarTimer();
        // Called from the worker thread, so the alert is posted to the UI thread; its button
        // closes the activity and opens MainActivity again with CLEAR_TOP.
        this.activity.runOnUiThread(() -> PortilloAvanzaUtils.alert(R.string.aviso, R.string.fin_tiempo_viaje, getActivity(), () -> {
            // Pulsando el botón cerramos la actividad actual y lanzamos de nuevo la principal
            Intent intent = new Intent(activity, MainActivity.class);
            activity.finish();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }));
    }

    /**
     * Comprobamos si la línea del servicio es la seleccionada
     * @param lineaBus línea obtenida en el servicio
     * @return true si son iguales
     */
    private boolean lineaCorrecta(String lineaBus){
        // Keeps the part after the first dash and adds one leading zero when it is shorter than
        // three characters: "X-12" becomes "012", "X-123" stays "123", and a value without a dash
        // is compared unchanged.
        String v[] = lineaBus.split("-");
        if(v.length > 1){
            if(v[1].length() < 3){
                lineaBus = "0"+v[1];
            }else{
                lineaBus = v[1];
            }
        }
        return this.linea.getIdLinea().equals(lineaBus);
    }

    /**
     * Inicia el timer que va a llamar al servicio pasado N tiempo
     */
    private void iniciarTimer() {
        // One-shot countdown of intervalTimer milliseconds that logs each second; the next fetch
        // starts only when it finishes, and that fetch arms the next countdown.
        timer = new CountDownTimer(intervalTimer, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("TIMER", millisUntilFinished / 1000 + " segundos");
            }

            @Override
            public void onFinish() {
                activity.runOnUiThread(() -> {
                    new TaskVehiculo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });
            }
        };
        timer.start();
    }

    /**
     * Cancela el timer sí existe
     */
    private void cancelarTimer(){
        // Setting the field to null makes a later call, from onPreExecute, finTiempoViaje or
        // onDestroy, do nothing.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending countdown so that no fetch is started after the fragment is destroyed,
        // and ends the trip so that a fetch still running neither shows its answer nor starts one.
        tiempoViajeFinalizado = true;
        cancelarTimer();
    }

    /**
     * Tarea asincrona que recoge la posición de los buses
     */
	private class TaskVehiculo extends AsyncTask<String, Float, Integer>{
        @Override
        protected void onPreExecute(){
            cancelarTimer();
        }

		@Override
		protected Integer doInBackground(String... params){
			return getVehicleMonitoring();
		}
		
		private Integer getVehicleMonitoring(){

			try {
                // Both the request and the parsing run on the worker thread; view changes are
                // posted through activity.runOnUiThread.
                SoapObject vehicleMonitoring = WSCore.getVehicleMonitoring(idVehicle, getActivity());
		        if((vehicleMonitoring != null) && vehicleMonitoring.hasProperty("Answer")){
		        	SoapObject answer = (SoapObject) vehicleMonitoring.getProperty("Answer");
		        	// Each entry has its own try, so a malformed entry shows an error alert
		        	// without stopping the remaining entries.
		        	for(int i=0; i<answer.getPropertyCount(); i++){
			        	try{
			        		SoapObject object = (SoapObject) answer.getProperty(i);							
			        		String responceTimeStamp 			= object.getProperty("ResponseTimestamp").toString();						
			        		SoapObject vehicleActivity 			= (SoapObject) object.getProperty("VehicleActivity");
                            SoapObject monitoredVehicleJourney 	= (SoapObject) vehicleActivity.getProperty("MonitoredVehicleJourney");							
			        		// Entries without LineRef, or on another line, are skipped without any
			        		// message.
			        		if(monitoredVehicleJourney.hasProperty("LineRef")){
                                String lineaServicio = monitoredVehicleJourney.getProperty("LineRef").toString();
                                if(lineaCorrecta(lineaServicio)){
                                    getBuses(monitoredVehicleJourney, responceTimeStamp);
								}
							}
			        	}catch(Exception e){
			        		e.printStackTrace();
			        		activity.runOnUiThread(() -> PortilloAvanzaUtils.alert(R.string.error, R.string.error_buses, getActivity()));
			        	}
			        }
		        }
			} catch (Exception e) {
				e.printStackTrace();
                activity.runOnUiThread(() -> PortilloAvanzaUtils.alert(R.string.error, R.string.error_buses, getActivity()));
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer resultado){
            // Only the first completed fetch finds the dialog; later fetches see null.
            if(pd != null) {
                pd.dismiss();
                pd = null;
            }
            // Once the trip has ended, or the fragment is destroyed, polling stops and is not
            // restarted.
            if(!tiempoViajeFinalizado) {
                iniciarTimer();
            }
		}
		
		private void getBuses(SoapObject monitoredVehicleJourney, String serverTime){
            // Checked again so that a response arriving after the trip ended, or a second matching
            // entry in the same response, neither updates the view nor ends the trip twice.
            if(tiempoViajeFinalizado){
                return;
            }
            try{
                // Both timestamps are parsed with the same format and default time zone, and only
                // their difference is used.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date tiempoServidor = df.parse(serverTime);
                SoapObject paradas = (SoapObject)monitoredVehicleJourney.getProperty("OnwardCalls");

                boolean paradaOrigenYaPasada = paradaOrigenYaPasada(paradas);
                boolean paradaDestinoEncontrada = false;
                for (int j = 0; j < paradas.getPropertyCount(); j++) {
                    SoapObject call = (SoapObject) paradas.getProperty(j);
                    int stopPointRef = Integer.parseInt(call.getProperty("StopPointRef").toString());
                    // Only the first upcoming call marks the bus position, and only once the
                    // origin is behind the bus; while the origin is still ahead, the origin stays
                    // marked.
                    if(j == 0 && stopPointRef != paradaOrigen.getNodoSae() && paradaOrigenYaPasada){
                        activity.runOnUiThread(() -> actualizarParadas(stopPointRef));
                    }
                    if(stopPointRef == paradaDestino.getNodoSae()){
                        paradaDestinoDetectadaPrimeraVez = true;
                        paradaDestinoEncontrada = true;
                        // The estimate is measured against the server's own timestamp, so the
                        // device clock does not affect it; 150 s gives 2.5 - 0.01 = 2.49 minutes,
                        // which rounds to 2.
                        Date tiempoPasoBus = df.parse(call.getProperty("ExpectedArrivalTime").toString());
                        float diferencia = (tiempoPasoBus.getTime() - tiempoServidor.getTime()) / 1000.0F;
                        // Subtracting 0.01 min before rounding makes an exact half minute round
                        // down. For 90 s, 1.5 - 0.01 = 1.49 gives 1 instead of 2, and 30 s gives
                        // 0, which ends the trip. An arrival already past also counts as 0.
                        double minutos = (diferencia / 60.0F) - 0.01;
                        final int tiempoLlegada = Math.max(0, Math.round((float)minutos));
                        activity.runOnUiThread(() -> txtEstimacion.setText(getString(R.string.tiempo_restante) + " " + tiempoLlegada + " min"));
                        if(tiempoLlegada == 0){
                            finTiempoViaje();
                        }
                        // Stops at the first match, so a repeated destination id is counted only
                        // once.
                        break;
                    }
                }
                // The destination was seen in an earlier response but is missing now, so the bus
                // has gone past it and the trip ends even if no zero estimate was shown.
                if(paradaDestinoDetectadaPrimeraVez && !paradaDestinoEncontrada){
                    finTiempoViaje();
                }
            }catch(Exception e){
                e.printStackTrace();
                PortilloAvanzaUtils.alert(R.string.error, R.string.error_buses, getActivity());
            }
        }
	}	
	
}
