/*
 * Shows a Google map that, depending on a mode argument, draws stop markers and a route polyline
 * or, in bus mode, also polls a SOAP vehicle-monitoring service and places bus markers. The
 * factory methods put the arguments in a Bundle, onCreateView reads them, and onMapReady uses them
 * once the map exists. In bus mode each TaskBuses clears the old bus markers, fetches and filters
 * vehicles by line and direction parity in the background, then draws them and starts a
 * CountDownTimer whose finish launches the next TaskBuses, so refreshes repeat every intervalTimer
 * milliseconds. Tapping a bus marker highlights its next stop, and tapping a stop's info window
 * opens that stop's sheet.
 */
package com.bratevio.portilloavanza.Utils;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.bratevio.portilloavanza.Entities.Bus;
import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.LocalizaBus.MapaBus;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.WS.BusesSOAP;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Acts as its own map-ready and marker-click listener; the mode read from the arguments decides
 * which drawing path onMapReady takes.
 */
public class MapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Any mode other than MODE_BUS, including MODE_PARADAS_CERCANAS, takes the stops-and-route
     * path in onMapReady.
     */
    public static final int MODE_LINEA = 0;
    public static final int MODE_BUS = 1;
    public static final int MODE_PARADAS_CERCANAS = 2;
    /**
     * Length in milliseconds of each countdown between bus refreshes; the timer ticks once a
     * second, so 30000 counts the label down from about 30 seconds.
     */
    public  int intervalTimer = 30000;

    private static final String TAG = "MapFragment";
    private static final String ARG_MODE = "mode";
    private static final String ARG_PARADAS = "paradas";
    private static final String ARG_LINEA = "linea";
    private static final String ARG_TRAYECTO = "trayecto";

    private GoogleMap mMap;
    /**
     * Maps each stop marker to its Parada; used by the info-window adapter, the info-window click
     * and the search for a bus's next stop.
     */
    private HashMap<Marker, Parada> markersParadas;
    /**
     * Collects every placed stop position so the camera can be fitted to all of them.
     */
    private LatLngBounds.Builder builderParadas;
    /**
     * The three bus lists are kept index-aligned: entry i of the options, of arrayBuses and, once
     * drawn, of the markers describe the same vehicle, and onMarkerClick relies on that.
     */
    private ArrayList<Marker> arrayMarkersBuses;
    private ArrayList<MarkerOptions> arrayMarkerOptionsBuses;
    private ArrayList<Bus> arrayBuses;
    private ArrayList<Parada> paradas;
    private Linea linea;
    private Trayecto trayecto;
    /**
     * Stop marker currently highlighted as a bus's next stop; it gets the plain icon back when
     * another stop is highlighted.
     */
    private Marker siguienteParada = null;

    private MainActivity activity;
    private CountDownTimer timer;
    private ProgressDialog pd;

    private MapaBus fragmentMapaBus;

    private int mode; //0 = linea, 1=bus


    /**
     * Factory for a line and route without a stop list; paradas is then null, so outside bus mode
     * no stop markers are drawn, only the polyline.
     */
    public static MapFragment newInstance(int mode, Linea linea, Trayecto trayecto) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putSerializable(ARG_LINEA, linea);
        args.putSerializable(ARG_TRAYECTO, trayecto);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory carrying all three arguments, each stored in the Bundle as a Serializable.
     */
    public static MapFragment newInstance(int mode, ArrayList<Parada> paradas, Linea linea, Trayecto trayecto) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putSerializable(ARG_PARADAS, paradas);
        args.putSerializable(ARG_LINEA, linea);
        args.putSerializable(ARG_TRAYECTO, trayecto);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory without line or route: linea stays null, so onMapReady draws only the stops and no
     * polyline; bus mode needs a trayecto, which this factory does not set.
     */
    public static MapFragment newInstance(int mode, ArrayList<Parada> paradas) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putSerializable(ARG_PARADAS, paradas);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The map view itself comes from SupportMapFragment; this method only adds argument
        // reading and the async map request.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The cast requires the host to be MainActivity, whose helpers supply route colors, bus
        // and stop icons and fragment transitions.
        activity = (MainActivity) requireActivity();

        // An absent key gives null, or 0 for mode, which is MODE_LINEA.
        mode = requireArguments().getInt(ARG_MODE);
        linea = (Linea) requireArguments().getSerializable(ARG_LINEA);
        trayecto = (Trayecto) requireArguments().getSerializable(ARG_TRAYECTO);
        paradas = (ArrayList<Parada>) requireArguments().getSerializable(ARG_PARADAS);

        // onMapReady is delivered later, so the fields above are already set when it runs.
        getMapAsync(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The my-location layer is enabled only when fine or coarse location is already granted;
        // no permission is requested here.
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        mMap = googleMap;
        // Clearing drops markers from an earlier onMapReady, and the collections are recreated
        // right after so they hold no markers that are gone from the map.
        mMap.clear();
        mMap.setOnMarkerClickListener(this);
        inicializarArraysParadas();

        inicializarArraysBuses();
        if(mode == MODE_BUS){
            setUpMapaBuses();
        } else {
            pintarParadas(paradas);
            if (linea != null) {
                // The line's color must be a string Color.parseColor accepts, such as a #RRGGBB
                // value.
                pintarTrayecto(trayecto, Color.parseColor(linea.getColor()));
            }
        }
    }


    /**
     * Recreates the three bus lists together so they stay the same length and aligned.
     */
    private void inicializarArraysBuses() {
        arrayMarkersBuses = new ArrayList<>();
        arrayMarkerOptionsBuses = new ArrayList<>();
        arrayBuses = new ArrayList<>();
    }

    /**
     * A fresh builder and map on each draw, so bounds and lookups cover only the stops placed from
     * now on.
     */
    private void inicializarArraysParadas() {
        builderParadas = new LatLngBounds.Builder();
        markersParadas = new HashMap<>();
    }

    private void pintarParadas(ArrayList<Parada> paradas) {
        // One 20dp icon descriptor is built once and shared by all stop markers of this call.
        Bitmap markerBitmap = getBitmapResized(R.drawable.ic_marker_parada, 20);
        BitmapDescriptor iconoMarkerParada = BitmapDescriptorFactory.fromBitmap(markerBitmap);
        if (paradas != null) {
            for (Parada p : paradas) {
                // A stop with a zero latitude or longitude is treated as having no position: it
                // gets no marker and does not widen the bounds.
                if (p.getLatitud() != 0 && p.getLongitud() != 0) {
                    LatLng latlng = new LatLng(p.getLatitud(), p.getLongitud());
                    // The title holds the stop id as text and the snippet its name; anchor (0.5,
                    // 1) puts the bottom center of the icon on the stop's point.
                    Marker parada = mMap.addMarker(new MarkerOptions().position(latlng)
                            .title(p.getId() + "")
                            .snippet(p.getNombre()).anchor(0.5f, 1).icon(iconoMarkerParada));
                    markersParadas.put(parada, p);
                    builderParadas.include(latlng);
                }
            }
        }

        // LatLngBounds.Builder.build throws when nothing was included, so the camera fit, with a
        // 50dp margin, and the info-window handlers are set only when at least one stop was
        // placed.
        if (markersParadas.size() > 0) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builderParadas.build(), PortilloAvanzaUtils.dpToPx(50, activity)));
            mMap.setInfoWindowAdapter(new InfoWindowAdapter(getActivity(), markersParadas));
            // Builds a FichaParada from the tapped marker's Parada plus the current linea and
            // trayecto and shows it through MainActivity under the tag StopTabFragment.
            mMap.setOnInfoWindowClickListener(marker -> {
                Parada p = markersParadas.get(marker);
                // Abrir la ficha de parada
                FichaParada fichaParada = FichaParada.newInstance(linea, p, trayecto);
                activity.transitionToFragment(fichaParada, "StopTabFragment", true, false);
            });
        }
    }

    /**
     * Adds one polyline through the route's points in list order and in the given color; a null
     * points list draws nothing, and any exception, for example from a null trayecto, is printed
     * and swallowed.
     */
    private void pintarTrayecto(Trayecto trayecto, int color) {

        try {
            if (trayecto.getPuntos() != null) {
                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.color(color);
                for (int k = 0; k < trayecto.getPuntos().size(); k++) {
                    rectOptions.add(trayecto.getPuntos().get(k));
                }

                mMap.addPolyline(rectOptions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parent fragment must be a MapaBus, because the timer and TaskBuses write to its seconds
     * label. The route id is parsed as an integer to pick the route color, the stops come from the
     * route itself, and a progress dialog stays up until the first TaskBuses finishes.
     */
    private void setUpMapaBuses() {
        fragmentMapaBus = ((MapaBus) getParentFragment());
        pintarTrayecto(trayecto, activity.getColorTrayecto(Integer.parseInt(trayecto.getIdTrayecto())));
        pintarParadas(trayecto.getParadas());

        pd = ProgressDialog.show(getActivity(), null, getString(R.string.cargando));
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        new TaskBuses().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decides whether a vehicle's LineRef belongs to the shown line by comparing it with linea's
     * id. Without a dash the whole text is compared; with one, the part after the first dash is
     * used, and it gets one leading zero when shorter than three characters: M-12 becomes 012,
     * L-104 stays 104, and 27 is compared as it is.
     */
    private boolean lineaCorrecta(String lineaBus) {

        // Si la línea viene con prefijo separado por "-", se compara la segunda parte con tres dígitos
        String[] codLinea = lineaBus.split("-");
        String dato = lineaBus;
        if(codLinea.length > 1){
            if(codLinea[1].length()<3){
                dato =  "0"+codLinea[1];
            } else {
                dato = codLinea[1];
            }
        }

        return linea.getIdLinea().equals(dato);
    }

    /**
     * Counts intervalTimer milliseconds in one-second ticks. Each tick refreshes the parent's
     * label while that fragment is added, and the finish starts a new TaskBuses, whose
     * onPreExecute cancels this timer and whose onPostExecute starts the next one.
     */
    private void iniciarTimer() {
        timer = new CountDownTimer(intervalTimer, 1000) {
            public void onTick(long millisUntilFinished) {
                try {
                if (fragmentMapaBus.isAdded()){
                    // millisUntilFinished / 1000 is integer division, so 29500 ms shows as 29.
                    activity.runOnUiThread(() -> fragmentMapaBus.getTxtSegundos().setText(getString(R.string.prox_actualizacion1)+ " "+millisUntilFinished / 1000 +" " + getString(R.string.prox_actualizacion2)));
                }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }

            public void onFinish() {
                try {
                    activity.runOnUiThread(() -> new TaskBuses().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sets the field to null after cancelling, so a second call, from onDestroy or onPreExecute,
     * does nothing.
     */
    private void cancelarTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Adds one map marker per collected options entry, appending in the same order so marker i
     * still matches arrayBuses entry i.
     */
    private void pintarBuses() {
        for (int i = 0; i < arrayMarkerOptionsBuses.size(); i++) {
            Marker bus = mMap.addMarker(arrayMarkerOptionsBuses.get(i));
            arrayMarkersBuses.add(bus);
        }
    }

    /**
     * Removes the previous refresh's bus markers from the map, then empties all three lists,
     * including the Bus objects that onMarkerClick looks up by index.
     */
    private void borrarBusesAnteriores() {
        for (int i = 0; i < arrayMarkersBuses.size(); i++) {
            arrayMarkersBuses.get(i).remove();
        }
        inicializarArraysBuses();
    }

    /**
     * For a bus marker, finds the stop whose getNodoSae equals the bus's getIdSaeParadaSiguiente
     * and gives it a highlight bitmap: getParadaSiguienteIda for an odd route id such as 3,
     * getParadaSiguienteVuelta for an even one such as 4.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The list is null until onMapReady creates it, and for stop markers the lookup finds
        // nothing; both cases fall through to the default behavior.
        if (arrayMarkersBuses != null) {
            if (arrayMarkersBuses.contains(marker)) {
                // Works because the marker list and arrayBuses are index-aligned.
                Bus bus = arrayBuses.get(arrayMarkersBuses.indexOf(marker));

                for (Map.Entry<Marker, Parada> entry : markersParadas.entrySet()) {
                    if (entry.getValue().getNodoSae() == bus.getIdSaeParadaSiguiente()) {
                        Bitmap b;
                        if (Integer.parseInt(bus.getIdTrayecto()) % 2 != 0) {
                            b = activity.getParadaSiguienteIda();
                        } else {
                            b = activity.getParadaSiguienteVuelta();
                        }
                        // The previously highlighted stop gets the plain 20dp icon and z-index 0
                        // back first; if several stops share the node, each is reset in turn and
                        // the last one stays highlighted.
                        if (siguienteParada != null) {
                            siguienteParada.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapResized(R.drawable.ic_marker_parada, 20)));
                            siguienteParada.setZIndex(0);
                        }
                        siguienteParada = entry.getKey();
                        siguienteParada.setIcon(null);
                        siguienteParada.setIcon(BitmapDescriptorFactory.fromBitmap(b));
                        // Z-index 2 keeps the highlighted stop above bus markers, which use 1, and
                        // above plain stops at 0.
                        siguienteParada.setZIndex(2);
                    }
                }
            }
        }
        return false; // false: comportamiento por defecto (muestra la ventana de información)
    }

    /**
     * Offers the four layer names in a list dialog; the chosen position is passed to setMaptype,
     * which maps positions in this same order.
     */
    public void cambioCapaMapa() {
        CharSequence[] items = {
                getResources().getString(R.string.mapagoogle),
                getResources().getString(R.string.satelitegoogle),
                getResources().getString(R.string.hibridagoogle),
                getResources().getString(R.string.relievegoogle)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.seleccionecapa);

        builder.setItems(items, (dialog, position) -> setMaptype(position));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Positions 0 to 3 select normal, satellite, hybrid and terrain; any other position, or a map
     * that is not ready yet, leaves the map type unchanged.
     */
    private void setMaptype(int position) {
        if (mMap != null) {
            if (position == 0) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (position == 1) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (position == 2) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (position == 3) {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        }
    }

    /**
     * sizeDp is converted to px. 20 gives a 20dp bounding square, with the aspect ratio
     * kept.
     */
    private Bitmap getBitmapResized(int res, int sizeDp) {
        return PortilloAvanzaUtils.scaleImage(getResources(), res, PortilloAvanzaUtils.dpToPx(sizeDp, activity));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending onFinish from launching another fetch after the fragment
        // is destroyed.
        cancelarTimer();
    }

    /*
    TASK BUSES
     */
    private class TaskBuses extends AsyncTask<String, Float, Integer> {

        /**
         * Icon for the vehicle currently being parsed, reassigned in getBuses before each marker
         * is built.
         */
        private Drawable imagen;

        /**
         * Runs on the main thread before the fetch: it stops the countdown so it can't start a
         * second fetch, and it clears the old bus markers and lists that doInBackground will
         * refill.
         */
        @Override
        protected void onPreExecute() {
            cancelarTimer();
            borrarBusesAnteriores();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // A numeric line id is sent without leading zeros (012 becomes 12); a non-numeric id
            // containing O gets the prefix M-, and any other id is sent as it is.
            String lineaRef;
            try {
                lineaRef = String.valueOf(Integer.valueOf(linea.getIdLinea()));
            } catch (Exception e){
                lineaRef = linea.getIdLinea().contains("O")?"M-"+linea.getIdLinea():linea.getIdLinea();
            }
            try {
                // Sends a SIRI GetVehicleMonitoring request for that line with a 25000 ms timeout;
                // both RequestTimestamp elements get the current local time from
                // generateTimestamp.
                SoapObject respuesta = BusesSOAP.llamarWS("http://tempuri.org/GetVehicleMonitoring", "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:tem='http://tempuri.org/' xmlns:siri='http://www.siri.org.uk/siri'>" +
                        "<soapenv:Header/>" +
                        "<soapenv:Body>" +
                        "<tem:GetVehicleMonitoring>" +
                        "<tem:request>" +
                        "<ServiceRequestInfo>" +
                        "<siri:RequestTimestamp>" + PortilloAvanzaUtils.generateTimestamp() + "</siri:RequestTimestamp>" +
                        "<siri:AccountId>ACCOUNT_ID</siri:AccountId>" +
                        "<siri:AccountKey>ACCOUNT_KEY</siri:AccountKey>" +
                        "</ServiceRequestInfo>" +
                        "<Request version='2.0'>" +
                        "<siri:RequestTimestamp>" + PortilloAvanzaUtils.generateTimestamp() + "</siri:RequestTimestamp>" +
                        "<siri:VehicleMonitoringRef></siri:VehicleMonitoringRef>" +
                        "<siri:LineRef>" + lineaRef + "</siri:LineRef>" +
                        "</Request>" +
                        "</tem:request>" +
                        "</tem:GetVehicleMonitoring>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>", 25000, getActivity());
                if (respuesta != null) {
                    if (respuesta.hasProperty("Answer")) {
                        SoapObject answer = (SoapObject) respuesta.getProperty("Answer");
                        // Each child of Answer is read as one delivery holding a VehicleActivity
                        // and a MonitoredVehicleJourney; an entry with a missing or wrong property
                        // throws, is printed and skipped, so the other vehicles are still read.
                        for (int i = 0; i < answer.getPropertyCount(); i++) {
                            try {
                                SoapObject vehicleMonitoringDelivery = (SoapObject) answer.getProperty(i);
                                SoapObject vehicleActivity = (SoapObject) vehicleMonitoringDelivery.getProperty("VehicleActivity");
                                SoapObject monitoredJourney = (SoapObject) vehicleActivity.getProperty("MonitoredVehicleJourney");
                                if (monitoredJourney.hasProperty("LineRef") && lineaCorrecta(monitoredJourney.getProperty("LineRef").toString())) {
                                    // getBuses appends to the shared lists from this background
                                    // thread; onPostExecute reads them after doInBackground has
                                    // returned.
                                    getBuses(monitoredJourney);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is not used; onPostExecute checks the lists instead.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            try{
                // Resets the label to the full interval, 30000 / 1000 = 30 seconds with the
                // default value.
                fragmentMapaBus.getTxtSegundos().setText(getString(R.string.prox_actualizacion1)+ " "+intervalTimer / 1000 +" " + getString(R.string.prox_actualizacion2));
            } catch (Exception e){
                e.printStackTrace();
            }
            // Dismisses the first-load dialog; on later refreshes pd is already null.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            // With no matching buses an error alert is shown, but the timer still restarts, so
            // polling continues while the fragment is added.
            if (arrayMarkerOptionsBuses.size() > 0) {
                pintarBuses();
            } else {
                PortilloAvanzaUtils.alert(R.string.error, R.string.error_buses, MapFragment.this.getActivity());
            }
            // The next countdown starts only while the fragment is still added, so polling ends
            // once it is removed.
            if (isAdded()) {
                iniciarTimer();
            }
        }

        /**
         * Turns one journey into a bus marker: the first onward call gives the next stop's id and
         * name, and VehicleLocation gives the position. A journey whose DirectionRef parity
         * differs from the route's returns before anything is added, and a missing property or
         * unparsable number throws to the per-entry catch in doInBackground.
         */
        private void getBuses(SoapObject monitoredJourney) {

            String lineRef = monitoredJourney.getProperty("LineRef").toString();
            String directionRef = monitoredJourney.getProperty("DirectionRef").toString();
            String vehicleRef = monitoredJourney.getProperty("VehicleRef").toString();
            SoapObject onwardCalls = (SoapObject) monitoredJourney.getProperty("OnwardCalls");

            // Obtener también idStopPointRef y StopPointName
            SoapObject siguienteParada = (SoapObject) onwardCalls.getProperty(0);
            int idSiguienteParada = Integer.parseInt(siguienteParada.getProperty("StopPointRef").toString());
            String nombreSiguienteParada = siguienteParada.getProperty("StopPointName").toString();

            SoapObject vehicleLocation = (SoapObject) monitoredJourney.getProperty("VehicleLocation");

            double latitud = Double.parseDouble(vehicleLocation.getProperty("Latitude").toString());
            double longitud = Double.parseDouble(vehicleLocation.getProperty("Longitude").toString());
            if (sentidoCorrectoBus(Integer.parseInt(directionRef))) {
                // Odd direction refs take MainActivity's getBusIda icon and even ones its
                // getBusVuelta icon.
                if (Integer.parseInt(directionRef) % 2 != 0) {
                    imagen = activity.getBusIda();
                } else {
                    imagen = activity.getBusVuelta();
                }
            }else{
                return;
            }

            // Z-index 1 puts buses above plain stops and below the highlighted next stop; the icon
            // is cast to BitmapDrawable, so MainActivity must supply bitmap drawables.
            MarkerOptions marker = new MarkerOptions()
                    .position(new LatLng(latitud, longitud))
                    .zIndex(1)
                    .icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) imagen).getBitmap()));
            // Options and Bus are appended together to keep the lists aligned; the map marker
            // itself is created later, on the main thread, in pintarBuses.
            arrayMarkerOptionsBuses.add(marker);
            arrayBuses.add(new Bus(vehicleRef, lineRef, directionRef, idSiguienteParada, nombreSiguienteParada, marker));
        }

        private boolean sentidoCorrectoBus(int directionRef) {
            // El sentido del bus debe tener la misma paridad que el trayecto
            int trayectoDirection = Math.abs(Integer.parseInt(trayecto.getIdTrayecto()))%2;
            // With an odd route such as 3 the direction refs 1, 3, 5 pass; with an even route such
            // as 4, the refs 2, 4, 6 pass.
            if(trayectoDirection != 0){
                return directionRef % 2 != 0;
            }
            return directionRef % 2 == 0;
        }
    }
}
