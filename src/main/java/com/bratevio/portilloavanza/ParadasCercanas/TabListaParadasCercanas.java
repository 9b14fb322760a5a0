/*
 * Lists the bus stops near the last saved position, nearest first. When the view is created, an
 * AsyncTask reads the position from shared preferences and sends a SOAP StopPointsDiscovery
 * request around it. It turns each answered stop into a Parada with its distance and line names,
 * sorts them with DistanceComparator and stores the list on the activity. Back on the UI thread it
 * shows an error dialog, a no-stops dialog or the list, depending on the shared errorConexion flag
 * and on that stored list. Tapping a stop opens its FichaParada.
 */
package com.bratevio.portilloavanza.ParadasCercanas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.adapters.ParadaAdapter;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TabListaParadasCercanas extends Fragment {

    private static final String TAG = "NearStopsListFragment";
    private View rootView;
    private MainActivity activity;
    /**
     * Written by the background task and read in onPostExecute; reset to false at the start of
     * each run.
     */
    private boolean errorConexion;

    public TabListaParadasCercanas() {
        setHasOptionsMenu(true);
    }

    public static TabListaParadasCercanas newInstance() {
        TabListaParadasCercanas fragment = new TabListaParadasCercanas();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Great-circle distance by the spherical law of cosines: the central angle in degrees times 60
     * times 1.1515 gives miles, then 'K' turns miles into kilometres and 'N' into nautical miles,
     * and the result is multiplied by 1000, so 'K' yields metres. Example: two points on one
     * meridian, one degree apart, give 1 × 60 × 1.1515 = 69.09 miles, × 1.609344 = 111.19 km,
     * about 111190 m. Any other unit leaves miles × 1000, and equal points give 0.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double distance;
        double theta = lon1 - lon2;
        distance = (Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta)));
        distance = (Math.acos(distance));
        distance = rad2deg(distance);
        distance = distance * 60 * 1.1515;
        if (unit == 'K') {
            distance = distance * 1.609344;
        } else if (unit == 'N') {
            distance = distance * 0.8684;
        }
        return distance * 1000;
    }

    private static double deg2rad(double degrees) {
        return (degrees * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.paradas_cercanas_lista, container, false);
            // A new search starts every time the view is built; the list is filled only when the
            // task ends.
            new TaskParadasCercanas().execute("");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureFirebase();
    }

    /**
     * Reads the position stored under posicionVieja. A 0 for either coordinate, including the
     * default when nothing was saved, counts as no position and returns null. The provider name is
     * only a label on the Location object.
     */
    public Location getUltimaPosicion() {
        SharedPreferences prefs = activity.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE);
        float latitud = prefs.getFloat("latitud", 0);
        float longitud = prefs.getFloat("longitud", 0);

        if (latitud != 0 && longitud != 0) {
            Location actualLocation = new Location("dummyprovider");
            actualLocation.setLongitude(longitud);
            actualLocation.setLatitude(latitud);
            return actualLocation;
        } else {
            return null;
        }
    }

    private void configureFirebase() {
        activity.getFirebase().setCurrentScreen(activity, "ParadasCercanas", null);
    }

    /**
     * Orders stops by ascending getDistancia. The difference is cast to int, so values less than 1
     * apart, e.g. 10.2 and 10.8, compare as equal and keep their earlier order, since
     * Collections.sort is stable.
     */
    public static class DistanceComparator implements Comparator<Parada> {

        @Override
        public int compare(Parada parada1, Parada parada2) {
            return (int) (parada1.getDistancia() - parada2.getDistancia());
        }
    }

    private class TaskParadasCercanas extends AsyncTask<String, Float, Integer> {

        @Override
        protected void onPreExecute() {
            // Shows the loading indicator before the request; onPostExecute hides it again in
            // every case.
            activity.showProgress(getResources().getString(R.string.cargando));
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                errorConexion = false;
                String SOAP_ACTION_GUADALTEL = "http://tempuri.org/StopPointsDiscovery";
                String TAG_ANSWER = "Answer";
                // Both coordinates are narrowed to float, and those same floats go into the
                // request body and into the distance calculation.
                float latitud = (float) getUltimaPosicion().getLatitude();
                float longitud = (float) getUltimaPosicion().getLongitude();
                // SIRI request for the stops in a circle around the saved position, stamped with a
                // fresh timestamp and asking for full stop detail.
                String body =
                        "<?xml version='1.0' encoding='utf-8'?>" +
                        "<soap:Envelope " +
                        "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' " +
                        "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
                        "xmlns:xsd='http://www.w3.org/2001/XMLSchema'>" +
                            "<soap:Body>" +
                                "<StopPointsDiscovery xmlns='http://tempuri.org/'>" +
                                    "<request>" +
                                        "<Request xmlns=''>" +
                                            "<RequestTimestamp xmlns='http://www.siri.org.uk/siri'>" +
                                                PortilloAvanzaUtils.generateTimestamp() +
                                            "</RequestTimestamp>" +
                                            "<AccountId xmlns='http://www.siri.org.uk/siri'>" +
                                                "YOUR_ACCOUNT_ID" +
                                            "</AccountId>" +
                                            "<AccountKey xmlns='http://www.siri.org.uk/siri'>" +
                                                "YOUR_ACCOUNT_KEY" +
                                            "</AccountKey>" +
                                            "<Circle xmlns='http://www.siri.org.uk/siri'>" +
                                                "<Latitude>" + latitud + "</Latitude>" +
                                                "<Longitude>" + longitud  + "</Longitude>" +
                                                "<Precision>300</Precision>" +
                                            "</Circle>" +
                                            "<LineRef xmlns='http://www.siri.org.uk/siri' />" +
                                            "<StopPointsDetailLevel xmlns='http://www.siri.org.uk/siri'>full</StopPointsDetailLevel>" +
                                        "</Request>" +
                                    "</request>" +
                                "</StopPointsDiscovery>" +
                            "</soap:Body>" +
                        "</soap:Envelope>";
                // A null response is marked as a connection error, and so is any exception
                // further on.
                SoapObject response = PortilloAvanzaUtils.llamarWS(SOAP_ACTION_GUADALTEL, body, 15000);
                if (response == null) {
                    errorConexion = true;
                } else {
                    // Each child of Answer is one stop; primitive children carry no stop and are
                    // skipped.
                    SoapObject answer = (SoapObject) response.getProperty(TAG_ANSWER);
                    ArrayList<Parada> paradas = new ArrayList<>();
                    for (int i = 0; i < answer.getPropertyCount(); i++) {
                        // A stop that fails to parse is logged and left out, without stopping the
                        // loop over the remaining stops.
                        try {
                            if (answer.getProperty(i) instanceof SoapPrimitive) {
                                continue;
                            }
                            SoapObject child = (SoapObject) answer.getProperty(i);
                            int id = Integer.parseInt(child.getProperty("StopPointRef").toString());
                            String nombre = child.getProperty("StopName").toString().trim();
                            SoapObject location = (SoapObject) child.getProperty("Location");
                            double paradaLatitud = Double.parseDouble(location.getProperty("Latitude").toString());
                            double paradaLongitud = Double.parseDouble(location.getProperty("Longitude").toString());
                            SoapObject LINES = (SoapObject) child.getProperty("Lines");
                            ArrayList<String> lineas = new ArrayList<>();
                            for (int k = 0; k < LINES.getPropertyCount(); k++) {
                                SoapObject LINE = (SoapObject) LINES.getProperty(k);
                                // A LineRef with a dash uses the part after the first dash,
                                // zero-padded to three digits: "X-5" gives "005" and "X-12-B"
                                // gives "012". A non-numeric part there throws and drops the whole
                                // stop.
                                String[] LineRefArray = LINE.getProperty("LineRef").toString().split("-");
                                if (LineRefArray.length >= 2) {
                                    int numeroLinea = Integer.parseInt(LineRefArray[1]);
                                    Formatter formatter = new Formatter();
                                    formatter.format("%03d", numeroLinea);
                                    String nombreLinea = String.valueOf(formatter);
                                    // Each line name is added at most once per stop.
                                    if (!lineas.contains(nombreLinea)) lineas.add(nombreLinea);
                                } else {
                                    // A LineRef without a dash is kept as it is, except that while
                                    // isDatosPortillo is true, names for which esLineaMarbella
                                    // holds are left out.
                                    String nombreLinea = LineRefArray[0];
                                    if ((!activity.isDatosPortillo() ||
                                            !activity.esLineaMarbella(nombreLinea)) &&
                                            !lineas.contains(nombreLinea))
                                        lineas.add(nombreLinea);
                                }
                            }
                            // Distance from the saved position in metres, since 'K' is passed.
                            double distancia = distance(latitud, longitud, paradaLatitud, paradaLongitud, 'K');
                            // Stops left with no line names, for example when every line was
                            // filtered out, are not listed.
                            if (lineas.size() > 0) {
                                // The stop gets the line list and a separate list holding the same
                                // entries.
                                Parada parada = new Parada(id, nombre, paradaLongitud, paradaLatitud, distancia, lineas, new ArrayList<>(lineas), activity);
                                paradas.add(parada);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The list is sorted before it is stored, so any reader of getParadasCercanas
                    // gets it nearest first.
                    Collections.sort(paradas, new DistanceComparator());
                    // Only a successful response replaces the stored list; after a connection
                    // error the activity keeps whatever list it held before.
                    activity.setParadasCercanas(paradas);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // No saved position or an answer without its node: shown as a connection error.
                errorConexion = true;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            activity.hideProgress();
            // Runs on the UI thread after doInBackground. The progress shown in onPreExecute is
            // always hidden first; a screen already left shows nothing else.
            if (!isAdded())
                return;
            // Connection error: an alert whose single OK button only closes it.
            if (errorConexion) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getResources().getString(R.string.error))
                        .setMessage(getResources().getString(R.string.imposibleConectar))
                        .setCancelable(false)
                        .setNegativeButton("OK", (dialog, id) -> dialog.cancel());
                AlertDialog alert = dialogBuilder.create();
                // The button is styled in the show listener because the dialog's buttons are only
                // available once it is shown.
                alert.setOnShowListener(dialog -> {
                    Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnNegative.setBackground(getResources().getDrawable(R.drawable.coloralert));
                    btnNegative.invalidate();
                });
                alert.show();
            } else if (activity.getParadasCercanas() != null && activity.getParadasCercanas().size() == 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getResources().getString(R.string.atencion))
                        .setMessage(getResources().getString(R.string.noCercanas))
                        .setCancelable(false)
                        .setNegativeButton("OK", (dialog, id) -> {
                            dialog.cancel();
                            activity.onBackPressed();
                        });
                AlertDialog alert = dialogBuilder.create();
                alert.setOnShowListener(dialog -> {
                    Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnNegative.setBackground(getResources().getDrawable(R.drawable.coloralert));
                    btnNegative.invalidate();
                });
                alert.show();
            } else {
                // Otherwise the stored stops are bound to the list; picking one clears the filter
                // flag and opens that stop's FichaParada.
                ParadaAdapter adapter = new ParadaAdapter(getActivity(), ParadaAdapter.TYPE_PARADA_CERCANA, null, R.layout.row_view_parada_cercana, activity.getParadasCercanas(), parada -> {
                    activity.setFiltrado(false);
                    FichaParada fichaParada = FichaParada.newInstance(null, parada);
                    activity.transitionToFragment(fichaParada, "StopTabFragment", true, false);
                });
                ListView listViewCercanas = rootView.findViewById(R.id.listaCercanas);
                listViewCercanas.setAdapter(adapter);
            }
        }
    }
}
