/*
 * Obtains a Location for MainActivity and reports it through an OnLocationSuccess callback. The
 * constructor either starts a live fix at once or shows a three-item dialog: current position, a
 * typed address, or the last saved position. Results reach the caller only through lanzarCallback,
 * which on the UI thread hides the progress view, stops live updates, then either saves the
 * location to shared preferences and reports success or reports error 0 for null. Typed addresses
 * are first matched against a suggestion list with fixed coordinates, and otherwise looked up with
 * the Geocoder on a worker thread.
 */
package com.bratevio.portilloavanza.Utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.google.android.gms.location.DetectedActivity;

import io.nlopez.smartlocation.OnActivityUpdatedListener;
import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider;

import java.util.List;
import java.util.Locale;

/**
 * Utilidad de localizacion de la aplicacion
 */
@SuppressWarnings("FieldCanBeLocal")
public class Localizar implements OnLocationUpdatedListener, OnActivityUpdatedListener {

    private OnLocationSuccess callback;
    private MainActivity activity;
    /**
     * Set only when a live fix starts; the first update stops it through lanzarCallback, so only
     * one fix is ever delivered.
     */
    private SmartLocation smartLocation;

    /**
     * Constructor con menu de opciones
     */
    public Localizar(Context c, OnLocationSuccess callback) {
        this(c, callback, false);
    }

    /**
     * Constructor
     *
     * @param c        contexto
     * @param callback callback
     * @param directa  hacer localizacion directa
     */
    public Localizar(Context c, OnLocationSuccess callback, boolean directa) {
        String menu[] = null;
        this.callback = callback;
        // A context that is not a MainActivity makes this cast throw ClassCastException.
        activity = (MainActivity) c;
        if (directa) {
            posicionActual();
        } else {
            Resources res = c.getResources();
            menu = new String[]{res.getString(R.string.pos_actual), res.getString(R.string.pos_direccion), res.getString(R.string.pos_ultima)};
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(res.getString(R.string.localizacion));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(true);
            // which is the index into menu: 0 is the live position, 1 the typed address and 2 the
            // last saved position.
            builder.setItems(menu, (dialog, which) -> {
                if (which == 0) {
                    posicionActual();
                } else if (which == 1) {
                    posicionDireccion(c);
                } else if (which == 2) {
                    ultimaPosicion();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * onLocationUpdated
     * actualzacion de localizacion
     */
    @Override
    public void onLocationUpdated(Location location) {
        lanzarCallback(location);
    }

    /**
     * Lanzar callback
     *
     * @param ubicacion ubicacion
     */
    private void lanzarCallback(Location ubicacion) {
        // Posting to the UI thread lets the Geocoder worker thread call this too; with no
        // activity, nothing is reported at all.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                activity.hideProgress();
                if (smartLocation != null) {
                    smartLocation.location().stop();
                }
                if (callback != null) {
                    // A null location means failure, is reported as error code 0 and leaves the
                    // saved position untouched.
                    if (ubicacion == null) {
                        callback.OnLocationError(0);
                    } else {
                        setUltimaPosicion(ubicacion);
                        callback.onLocationSuccess(ubicacion);
                    }
                }
            });
        }
    }

    /**
     * Localiar posicion actual
     */
    private void posicionActual() {
        // With neither fine nor coarse permission, the request is sent and error 0 is reported at
        // once, so the caller must ask again after permission is granted. If location services are
        // off, the settings screen opens and error 0 is reported the same way.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            lanzarCallback(null);
        } else if (SmartLocation.with(activity).location().state().locationServicesEnabled()) {
            activity.showProgress(activity.getResources().getString(R.string.mensajeposicion));
            LocationParams params = LocationParams.NAVIGATION;
            LocationGooglePlayServicesProvider provider = new LocationGooglePlayServicesProvider();
            smartLocation = new SmartLocation.Builder(activity).logging(true).build();
            // Continuous updates with the navigation preset arrive in onLocationUpdated on this
            // object; the first one ends the stream.
            smartLocation.location(provider).continuous().config(params).start(this);
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
            lanzarCallback(null);
        }
    }

    /**
     * Ultima localizacion
     */
    private void ultimaPosicion() {
        Location ultima = getUltimaPosicion();
        if (ultima != null) {
            lanzarCallback(ultima);
        } else {
            // With no saved position, only an alert is shown and the callback is not called.
            PortilloAvanzaUtils.alert(R.string.error, R.string.no_anteriores, activity);
        }
    }

    /**
     * Localizar por direccion
     */
    private void posicionDireccion(final Context c) {
        Resources res = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(res.getString(R.string.pos_direccion) + ":");
        builder.setIcon(R.mipmap.ic_launcher);
        // The text typed or picked from the calles suggestions is what the positive button reads.
        final AutoCompleteTextView texto = new AutoCompleteTextView(activity);
        texto.setSingleLine(false);
        texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        int dp5 = PortilloAvanzaUtils.dpToPx(5, activity);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.calles, android.R.layout.simple_spinner_item);
        texto.setAdapter(adapter);
        builder.setView(texto, dp5, 0, dp5, 0);
        builder.setPositiveButton(R.string.aceptar, (dialog, which) -> {
            String calle = texto.getText().toString();
            // Only a zero-length entry is rejected; it shows an alert and calls no callback, while
            // spaces alone go on to the lookup.
            if (calle.length() == 0) {
                PortilloAvanzaUtils.alert(R.string.error, R.string.dirvacia, activity);
            } else {
                String coord = coordenadas(calle);
                // This exact string always gets these fixed coordinates, overriding whatever the
                // suggestion list returned.
                if (calle.equals("Calle San Bernardo, Algeciras")) {
                    coord = "36.126241, -5.4479473";
                }
                // Empty means no suggestion matched, so the Geocoder is asked instead. Its lookup
                // blocks on the network, so it runs on its own thread and the answer goes back to
                // the UI thread.
                if (coord.equals("")) {
                    activity.showProgress(activity.getResources().getString(R.string.cargando));
                    Geocoder geo = new Geocoder(c, Locale.getDefault());
                    new Thread(() -> {
                        try {
                            // Up to five matches are asked for with ", Malaga" appended, and only
                            // the first is used. An empty result or any exception hides the
                            // progress view and shows an alert, and neither one calls the
                            // callback.
                            List<Address> adr = geo.getFromLocationName(calle + ", Malaga", 5);
                            if (adr.size() > 0) {
                                Address add = adr.get(0);
                                Location mylocation = new Location("");
                                mylocation.setLatitude(add.getLatitude());
                                mylocation.setLongitude(add.getLongitude());
                                lanzarCallback(mylocation);
                            } else {
                                activity.runOnUiThread(() -> {
                                    activity.hideProgress();
                                    PortilloAvanzaUtils.alert(R.string.atencion, R.string.no_direccion, activity);
                                });
                            }
                        } catch (Exception e) {
                            Log.d("ERROR POR AQUI", "ERROR POR AQUI:" + e.getMessage());
                            activity.runOnUiThread(() -> {
                                activity.hideProgress();
                                PortilloAvanzaUtils.alert(R.string.atencion, R.string.no_direccion_google, activity);
                            });
                        }
                    }).start();
                } else {
                    // Suggestion coordinates must be two numbers joined by a comma and a space;
                    // for example "1.5, -2.25" gives latitude 1.5 and longitude -2.25, and any
                    // other format makes the split or parse throw.
                    String[] coords = coord.split(", ");
                    double lat = Double.parseDouble(coords[0].trim());
                    double lng = Double.parseDouble(coords[1].trim());
                    Location mylocation = new Location("");
                    mylocation.setLatitude(lat);
                    mylocation.setLongitude(lng);
                    lanzarCallback(mylocation);
                }
            }
        });
        builder.show();
    }


    /**
     * Leer la anterior posicion
     */
    public Location getUltimaPosicion() {
        // Reads the floats that setUltimaPosicion stores under latitud and longitud in the
        // posicionVieja preferences file.
        SharedPreferences preferencias = activity.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE);
        float lati = preferencias.getFloat("latitud", 0);
        float longi = preferencias.getFloat("longitud", 0);
        // A zero latitude or longitude, which is also the default when nothing was stored, is read
        // as no saved position.
        if (lati != 0 && longi != 0) {
            Location posNueva = new Location("dummyprovider");
            posNueva.setLongitude(longi);
            posNueva.setLatitude(lati);
            return posNueva;
        } else {
            return null;
        }
    }

    /**
     * Poner anterior posicion
     */
    private void setUltimaPosicion(Location nueva) {
        SharedPreferences.Editor editor;
        SharedPreferences preferencias = activity.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE);
        editor = preferencias.edit();
        // The float casts keep about seven significant digits of each coordinate.
        editor.putFloat("latitud", (float) nueva.getLatitude());
        editor.putFloat("longitud", (float) nueva.getLongitude());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getUltimaPosicion already sees the new values.
        editor.apply();
    }

    /**
     * Obtener las coordenadas de un nombre, si corresponde
     */
    public String coordenadas(String calle) {
        // The two arrays are read as parallel: the name at index j goes with the coordinates at
        // index j.
        String[] calles = activity.getResources().getStringArray(R.array.sugerencias);
        String[] coords = activity.getResources().getStringArray(R.array.sugerencias_coords);
        calle = calle.trim();
        String strTemp;
        // Both sides are trimmed and then compared exactly, case included; for example the input "
        // Name " matches an entry "Name". The first match wins, and with no match the empty string
        // that posicionDireccion checks for is returned.
        for (int j = 0; j < calles.length; j++) {
            strTemp = calles[j].trim();
            if (calle.equals(strTemp)) {
                return coords[j];
            }
        }
        return "";
    }

    /**
     * Interfaz OnLocationSuccess
     */
    public interface OnLocationSuccess {
        /**
         * Called on the UI thread with a fix from any of the three sources.
         */
        void onLocationSuccess(Location loc);

        /**
         * This class only ever passes code 0, for a failed or refused fix.
         */
        void OnLocationError(int codigo);
    }

    /**
     * Activity recognition updates are received but ignored.
     */
    @Override
    public void onActivityUpdated(DetectedActivity detectedActivity) {

    }
}
