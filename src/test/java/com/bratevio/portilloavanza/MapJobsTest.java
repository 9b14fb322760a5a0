/*
 * Covers the stops-near-me and line-information screens on a MainActivity built through an
 * ActivityController, so a test can also pause and resume it. Navigation taps visible texts with
 * ArrivalJobsTest.tap on the window or on the latest dialog, and map checks read the GoogleMap of
 * the MapFragment nested inside the tabs fragment. Timed refreshes are driven by advancing the
 * main looper 31 s at a time, and the "stubserver.delay" property slows the servers so an answer
 * arrives after the screen has changed. The remaining tests call private members through
 * reflection, install a Geocoder shadow that finds nothing, or parse Zona JSON directly.
 */
package com.bratevio.portilloavanza;

import static com.bratevio.portilloavanza.ArrivalJobsTest.tap;
import static com.bratevio.portilloavanza.StartApp.texts;
import static com.bratevio.portilloavanza.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Entities.Zona;
import com.bratevio.portilloavanza.InformacionLineas.TabListaParadas;
import com.bratevio.portilloavanza.LocalizaBus.MapaBus;
import com.bratevio.portilloavanza.ParadasCercanas.TabListaParadasCercanas;
import com.bratevio.portilloavanza.ParadasCercanas.TabParadasCercanas;
import com.bratevio.portilloavanza.Utils.Localizar;
import com.bratevio.portilloavanza.Utils.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServers;

/** Jobs 7 (stops near me) and 8 (line information with the bus map), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * Slows the servers' answers, in milliseconds; always cleared in a finally block so later
     * requests answer at normal speed.
     */
    static final String DEMORA = "stubserver.delay";
    /**
     * Set by startHome and read by root(); the controller is kept so a test can pause and resume
     * the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void nearStopsFromCurrentThenLastPositionShowListAndMap() throws Exception {
        StubServers.start();
        // The granted permission and the enabled GPS provider let "Posición actual" obtain a fix,
        // which simulateLocation then supplies.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startHome();
        tap(root(), "Paradas cercanas");
        tap(dialog(), "Posición actual");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(36.7177);
        here.setLongitude(-4.4233);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        assertTrue(waitUntil(() -> texts(root()).contains("Puerta del Mar"), 15000));
        List<String> shown = texts(root());
        // The simulated position sits on the Alameda Principal stop, so nearer stops come first in
        // the list.
        assertTrue(shown.indexOf("Alameda Principal") < shown.indexOf("Puerta del Mar"));

        // Back from a stop's card shows the list again, with no progress left on screen.
        tap(root(), "Alameda Principal");
        assertTrue(waitUntil(() -> texts(root()).contains("Torremolinos Centro"), 15000));
        activity.onBackPressed();
        // The return from the card must leave no progress dialog showing, checked with the same
        // rule ErrorPathsTest uses.
        assertTrue(waitUntil(() -> texts(root()).contains("Puerta del Mar") && !ErrorPathsTest.cargando(), 15000));

        tap(root(), "Mapa");
        // The map lives two levels down: the tabs fragment in the content frame hosts the map tab,
        // which hosts the MapFragment.
        GoogleMap map = map(activity.getSupportFragmentManager().findFragmentById(R.id.flContent)
                .getChildFragmentManager().findFragmentById(R.id.flContentTabs));
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        // Sorted because marker order on the map is not what is being checked.
        titles.sort(null);
        assertEquals(Arrays.asList("10021", "10022", "10081", "10082"), titles);
        // The info window shows the stop name taken from the marker's snippet and at least one
        // connecting-line view.
        View info = map.getInfoWindowAdapter().getInfoContents(map.getMarkers().get(0));
        assertEquals(map.getMarkers().get(0).getSnippet(), ((TextView) info.findViewById(R.id.nombreparada)).getText().toString());
        assertTrue(((ViewGroup) info.findViewById(R.id.contenedorCorrespondencias)).getChildCount() > 0);

        activity.onBackPressed();
        assertTrue(waitUntil(() -> texts(root()).contains("Paradas cercanas"), 5000));
        tap(root(), "Paradas cercanas");
        // "Última posición" reuses the position saved from the earlier fix, so no new location is
        // simulated.
        tap(dialog(), "Última posición");
        assertTrue(waitUntil(() -> texts(root()).contains("Alameda Principal"), 15000));
    }

    @Test
    public void lineInformationShowsStopsWithBusesAndLiveBusMap() throws Exception {
        StubServers.start();
        startHome();
        tap(root(), "Información de líneas");
        assertTrue(waitUntil(() -> texts(root()).contains("Costa del Sol Occidental"), 10000));
        tap(root(), "Costa del Sol Occidental");
        assertTrue(waitUntil(() -> texts(root()).contains("Málaga - Marbella"), 10000));
        // Routes of other zones must not appear.
        assertFalse(texts(root()).contains("Málaga - Cártama"));
        tap(root(), "Málaga - Torremolinos");
        assertTrue(waitUntil(() -> texts(root()).contains("Torremolinos - Málaga"), 10000));
        tap(root(), "Torremolinos - Málaga");

        // The stops list marks the stops that buses of the line head for.
        ListView stops = activity.findViewById(R.id.listatrayectos);
        // At least one row carries the red stop icon that marks a stop a bus is heading for.
        assertTrue(waitUntil(() -> busRows(stops) > 0, 15000));
        assertEquals(7, stops.getAdapter().getCount());

        // Paused and resumed, the list goes on refreshing every 30 s.
        controller.pause().resume();
        // A refresh installs a new adapter, so a different adapter instance after 31 s proves the
        // countdown survived pause and resume.
        ListAdapter pausada = stops.getAdapter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(waitUntil(() -> stops.getAdapter() != pausada, 15000));

        // Left for the map while a refresh runs, the list starts no new countdown when the answer comes.
        Fragment lista = activity.getSupportFragmentManager().findFragmentById(R.id.flContent)
                .getChildFragmentManager().findFragmentById(R.id.flContentTabs);
        // The delay keeps this refresh's answer pending while the test switches to the map tab.
        System.setProperty(DEMORA, "1500");
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            tap(root(), "Mapa");
        } finally {
            System.clearProperty(DEMORA);
        }
        Fragment mapaBus = activity.getSupportFragmentManager().findFragmentById(R.id.flContent)
                .getChildFragmentManager().findFragmentById(R.id.flContentTabs);
        GoogleMap map = map(mapaBus);
        // More than seven markers means the seven stops plus at least one bus.
        assertTrue(waitUntil(() -> map.getMarkers().size() > 7, 15000));
        List<Marker> buses = new ArrayList<>(), paradas = new ArrayList<>();
        // Buses are drawn with z-index 1; every other marker counts as a stop.
        for (Marker marker : map.getMarkers()) (marker.getZIndex() == 1 ? buses : paradas).add(marker);
        assertEquals(7, paradas.size());
        for (Marker marker : paradas) {
            // Each stop marker's position comes from its own coordinates, checked here for the
            // Alameda Principal stop.
            if (marker.getSnippet().equals("Alameda Principal")) assertEquals(-4.4233, marker.getPosition().longitude, 1e-4);
        }
        assertEquals(1, map.getPolylines().size());

        // A bus click highlights its next stop.
        map.getOnMarkerClickListener().onMarkerClick(buses.get(0));
        // After a bus click exactly one stop is raised to z-index 2.
        int highlighted = 0;
        for (Marker marker : paradas) if (marker.getZIndex() == 2) highlighted++;
        assertEquals(1, highlighted);

        // After 30 s the buses are fetched again and replace the old markers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // A refresh creates new marker objects, so the earlier first bus marker no longer appears
        // among the markers.
        assertTrue(waitUntil(() -> map.getMarkers().size() > 7 && !map.getMarkers().contains(buses.get(0)), 15000));

        click(mapaBus.requireView().findViewById(R.id.btn_change_layers));
        tap(dialog(), "Satélite");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The late answer from the delayed refresh must not have started a new countdown in the
        // list that was left.
        assertNull(ReflectionHelpers.getField(lista, "timer"));

        // After Back to the home screen, even while a bus fetch runs, the map ends with its tabs: no more refreshes, no alert over the home screen.
        System.setProperty(DEMORA, "1500");
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            // Presses Back at most five times, stopping once the home screen text appears, with a
            // pause between presses.
            for (int atras = 0; atras < 5 && !texts(root()).contains("Paradas cercanas"); atras++) {
                activity.onBackPressed();
                StartApp.idleFor(300);
            }
        } finally {
            System.clearProperty(DEMORA);
        }
        assertTrue(texts(root()).contains("Paradas cercanas"));
        // Gives the delayed bus fetch time to answer after the screen has been left.
        StartApp.idleFor(2500);
        // Snapshot of the markers; if refreshes continued, the bus markers would be replaced.
        List<Marker> dejados = new ArrayList<>(map.getMarkers());
        // The MapaBus fragment must be gone from the activity along with its tabs.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) assertFalse(fragment instanceof MapaBus);
        Dialog antes = ShadowDialog.getLatestDialog();
        // Two more refresh periods pass; neither may show a dialog nor change the markers.
        for (int vuelta = 0; vuelta < 2; vuelta++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            StartApp.idleFor(2000);
        }
        assertSame(antes, ShadowDialog.getLatestDialog());
        assertEquals(dejados, map.getMarkers());
    }

    /** The stop lists of both directions, shown at once, each keep their own stops. */
    @Test
    public void stopListsOfBothDirectionsKeepTheirOwnStops() throws Exception {
        StubServers.start();
        startHome();
        assertTrue(waitUntil(() -> activity.getLineasDescargadas() != null, 10000));
        Linea linea = activity.getLineasDescargadas().get(0);
        List<Trayecto> trayectos = AlarmTravelPushJobsTest.trayectos(activity, linea.getIdLinea());
        // One list for each direction, both given the same line.
        List<TabListaParadas> listas = Arrays.asList(TabListaParadas.newInstance(trayectos.get(0), linea), TabListaParadas.newInstance(trayectos.get(1), linea));
        // Both lists go into the same container at once, so each must load from its own direction.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.flContent, listas.get(0)).add(R.id.flContent, listas.get(1)).commit();
        for (int i = 0; i < 2; i++) {
            TabListaParadas tab = listas.get(i);
            assertTrue(waitUntil(() -> tab.getView() != null && ((ListView) tab.requireView().findViewById(R.id.listatrayectos)).getAdapter() != null, 15000));
            ListView paradas = tab.requireView().findViewById(R.id.listatrayectos);
            // The first row of each list is the first stop of that list's own direction.
            assertEquals(trayectos.get(i).getParadas().get(0).getNombre(), ((Parada) paradas.getAdapter().getItem(0)).getNombre());
        }
    }

    /** Stops near me with no saved position says it cannot connect; left while loading, the screen ends with its tabs. */
    @Test
    public void nearStopsWithoutPositionOrLeftWhileLoading() throws Exception {
        StubServers.start();
        startHome();
        // The provider name is arbitrary, because the location is handed to the fragment directly.
        Location aqui = new Location("dummyprovider");
        aqui.setLatitude(36.7177);
        aqui.setLongitude(-4.4233);
        activity.transitionToFragment(TabParadasCercanas.newInstance(aqui), "NearStopsFragment", true, false);
        // With nothing saved under "posicionVieja", the screen shows the cannot-connect alert.
        assertTrue(waitUntil(() -> texts(dialog()).contains(activity.getString(R.string.imposibleConectar)), 15000));
        tap(dialog(), "OK");
        activity.onBackPressed();

        // commit writes synchronously, so the second attempt finds a saved position.
        activity.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE).edit().putFloat("latitud", 36.7177f).putFloat("longitud", -4.4233f).commit();
        System.setProperty(DEMORA, "1500");
        try {
            activity.transitionToFragment(TabParadasCercanas.newInstance(aqui), "NearStopsFragment", true, false);
            // The list view appearing means the screen has started loading; Back is pressed while
            // the delayed answer is still pending.
            assertTrue(waitUntil(() -> activity.findViewById(R.id.listaCercanas) != null, 5000));
            activity.onBackPressed();
        } finally {
            System.clearProperty(DEMORA);
        }
        // Gives the delayed answer time to arrive after the screen has been left.
        StartApp.idleFor(2500);
        assertTrue(texts(root()).contains("Paradas cercanas"));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) assertFalse(fragment instanceof TabListaParadasCercanas);
    }

    /**
     * Replaces Geocoder so a name lookup finds nothing and records its query and thread.
     */
    @Test
    @Config(shadows = GeocoderSinResultados.class)
    public void addressLookupUsesSuggestionsFixedStreetOrWarns() throws Exception {
        StubServers.start();
        startHome();
        SharedPreferences posicion = activity.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE);

        enterAddress("Estación María Zambrano");
        assertTrue(waitUntil(() -> texts(root()).contains("Estación María Zambrano"), 15000));
        // A suggested address saves its coordinates under "posicionVieja", and Localizar then
        // reads the same value back as the last position.
        assertEquals(36.7117f, posicion.getFloat("latitud", 0), 0f);
        assertEquals(36.7117f, (float) new Localizar(activity, null).getUltimaPosicion().getLatitude(), 0f);
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();

        // Listed among the street suggestions too, but this one always takes its fixed coordinates.
        enterAddress("Calle San Bernardo, Algeciras");
        // The fixed coordinates of this street are saved, and the alert reports there are no stops
        // near them.
        assertTrue(waitUntil(() -> texts(dialog()).contains("No hay paradas cercanas"), 15000));
        assertEquals(36.126241f, posicion.getFloat("latitud", 0), 0f);
        assertEquals(-5.4479473f, posicion.getFloat("longitud", 0), 0f);
        tap(dialog(), "OK");

        enterAddress("Calle que no existe");
        assertTrue(waitUntil(() -> texts(dialog()).contains("No se ha encontrado la dirección"), 5000));
        // An unknown street reaches the geocoder with ", Malaga" appended.
        assertEquals("Calle que no existe, Malaga", GeocoderSinResultados.buscada);
        // The lookup ran off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), GeocoderSinResultados.hilo);
        // The failed lookup leaves the position saved by the previous address unchanged.
        assertEquals(36.126241f, posicion.getFloat("latitud", 0), 0f);
    }

    @Test
    public void nearStopLinesLoseTheirPrefixAndMarbellaLinesShowOnlyForMarbella() throws Exception {
        StubServers.start();
        startHome();
        assertTrue(waitUntil(() -> activity.getLineasDescargadasMarbella() != null, 10000));
        // A saved position near which the servers return two stops.
        activity.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE).edit()
                .putFloat("latitud", 36.5214f).putFloat("longitud", -4.8867f).commit();

        tap(root(), "Paradas cercanas");
        tap(dialog(), "Última posición");
        assertTrue(waitUntil(() -> activity.getParadasCercanas() != null, 15000));
        assertEquals(2, activity.getParadasCercanas().size());
        for (Parada parada : activity.getParadasCercanas()) assertEquals(Arrays.asList("230"), parada.getCorrespondencias());

        activity.onBackPressed();
        assertTrue(waitUntil(() -> texts(root()).contains("Paradas cercanas"), 5000));
        // The Marbella home's own near-stops button is used for the second pass.
        click(activity.findViewById(R.id.btn_urbanos_marbella));
        click(activity.findViewById(R.id.btn_near_stops));
        tap(dialog(), "Última posición");
        assertTrue(waitUntil(() -> activity.getParadasCercanas() != null, 15000));
        assertEquals(2, activity.getParadasCercanas().size());
        // From the Marbella home the same stops also list the Marbella lines O1 and O2.
        for (Parada parada : activity.getParadasCercanas()) assertEquals(Arrays.asList("230", "O1", "O2"), parada.getCorrespondencias());
    }

    @Test
    public void busLineRefsMatchTheShownLine() throws Exception {
        MapFragment map = new MapFragment();
        TabListaParadas list = new TabListaParadas();
        // Each pair is a fragment and the name of its private line field; both classes must apply
        // the same matching rule.
        for (Object[] fragment : new Object[][]{{map, "linea"}, {list, "selectedLinea"}}) {
            // Matching pairs: "110" with "M-110", "012" with "M-12", "O1" with "O1"; a different
            // number or a different Marbella line does not match.
            assertTrue(lineaCorrecta(fragment, "110", "M-110"));
            assertFalse(lineaCorrecta(fragment, "110", "M-120"));
            assertTrue(lineaCorrecta(fragment, "012", "M-12"));
            assertTrue(lineaCorrecta(fragment, "O1", "O1"));
            assertFalse(lineaCorrecta(fragment, "O1", "O2"));
        }
    }

    @Test
    public void zoneParsingKeepsItsLinesAndToleratesMissingOnes() throws Exception {
        // A line given as a JSON number comes back as a string, the same as the quoted one.
        Zona zona = new Zona(new JSONObject("{\"idZona\": \"1\", \"nombre\": \"Costa del Sol Occidental\", \"lineas\": [\"110\", 230]}"));
        assertEquals("1", zona.getIdZona());
        assertEquals("Costa del Sol Occidental", zona.getNombre());
        assertEquals(Arrays.asList("110", "230"), zona.getLineas());
        // A zone without "lineas" still parses, with an empty list rather than null.
        Zona sinLineas = new Zona(new JSONObject("{\"idZona\": \"2\", \"nombre\": \"Valle\"}"));
        assertEquals("Valle", sinLineas.getNombre());
        assertTrue(sinLineas.getLineas().isEmpty());
    }

    /** A geocoder that finds nothing (Robolectric's own has no service behind the blocking lookup). */
    @Implements(Geocoder.class)
    public static class GeocoderSinResultados {
        /**
         * Static so the test can read the last query and its thread without holding the shadow
         * instance.
         */
        static String buscada;
        static Thread hilo;

        @Implementation
        protected List<Address> getFromLocationName(String nombre, int maximo) {
            buscada = nombre;
            hilo = Thread.currentThread();
            // Always an empty list, which the screen treats as an address not found.
            return new ArrayList<>();
        }
    }

    private void startHome() throws InterruptedException {
        // setup() runs the activity through create, start and resume; the test then waits for the
        // home screen text.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(waitUntil(() -> texts(root()).contains("Paradas cercanas"), 10000));
    }

    /**
     * Opens the near-stops dialog from the home screen, chooses the address option, types into the
     * first auto-complete field found in the new dialog and accepts.
     */
    private void enterAddress(String address) throws Exception {
        assertTrue(waitUntil(() -> texts(root()).contains("Paradas cercanas"), 5000));
        tap(root(), "Paradas cercanas");
        tap(dialog(), "Introducir dirección");
        View dialog = dialog();
        autoComplete(dialog).setText(address);
        tap(dialog, "Aceptar");
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private static View dialog() {
        // The latest dialog ShadowDialog has seen, whether or not it is still showing.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The GoogleMap of the MapFragment that a tab hosts, once it is ready. */
    private static GoogleMap map(Fragment tab) throws InterruptedException {
        // A one-element array, because the lambda passed to getMapAsync cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        waitUntil(() -> tab.getChildFragmentManager().findFragmentById(R.id.map) != null, 5000);
        ((MapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits for both the map callback and at least one marker, so callers can read markers at
        // once.
        assertTrue(waitUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 15000));
        return map[0];
    }

    private static int busRows(ListView list) {
        int rows = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so the icon reflects the adapter's
            // current data.
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.icono);
            // Counts rows whose icon drawable was created from the red bus-stop resource.
            if (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.bus_stop2_rojo) rows++;
        }
        return rows;
    }

    /**
     * Sets the fragment's private line field to a Linea whose id fields all equal idLinea, then
     * calls its private lineaCorrecta with lineRef and returns the result.
     */
    private static boolean lineaCorrecta(Object[] fragment, String idLinea, String lineRef) throws Exception {
        Field field = fragment[0].getClass().getDeclaredField((String) fragment[1]);
        field.setAccessible(true);
        field.set(fragment[0], new Linea(idLinea, idLinea, idLinea, "#E30613", "#FFFFFF", "1", null));
        Method method = fragment[0].getClass().getDeclaredMethod("lineaCorrecta", String.class);
        method.setAccessible(true);
        return (boolean) method.invoke(fragment[0], lineRef);
    }

    private static void click(View view) throws InterruptedException {
        // performClick returns true only when a click listener handled the click; the short idle
        // lets the resulting screen change run.
        assertTrue(view.performClick());
        StartApp.idleFor(200);
    }

    /**
     * Depth-first search through the view tree, returning the first AutoCompleteTextView found or
     * null when there is none.
     */
    private static AutoCompleteTextView autoComplete(View view) {
        if (view instanceof AutoCompleteTextView) return (AutoCompleteTextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AutoCompleteTextView found = autoComplete(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
