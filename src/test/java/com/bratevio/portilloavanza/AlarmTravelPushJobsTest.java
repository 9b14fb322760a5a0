/*
 * Robolectric tests that drive MainActivity against the stub servers through the arrival alarm,
 * travel time, push messages and outward view intents, then pin the lower rules of alert checking,
 * travel-time matching and route JSON parsing. Most job tests start from home(), open a stop card
 * with fichaParada, which fetches the line's routes through TrayectosREST, and read screens,
 * stored alerts and the notification through small helpers. Time-dependent cases move the stub's
 * clock by setting a system property to an offset in milliseconds from the real clock. relojReal
 * clears it after every test, so no offset leaks into the next one.
 */
package com.bratevio.portilloavanza;

import static com.bratevio.portilloavanza.ArrivalJobsTest.home;
import static com.bratevio.portilloavanza.ArrivalJobsTest.screen;
import static com.bratevio.portilloavanza.ArrivalJobsTest.tap;
import static com.bratevio.portilloavanza.StartApp.idleFor;
import static com.bratevio.portilloavanza.StartApp.texts;
import static com.bratevio.portilloavanza.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratevio.portilloavanza.Entities.Alerta;
import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Estimaciones.FichaAlerta;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.Firebase.MyFirebaseMessagingService;
import com.bratevio.portilloavanza.TiempoViaje.SeleccionParadaDestino;
import com.bratevio.portilloavanza.TiempoViaje.TiempoViaje;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.alertas.AlertService;
import com.bratevio.portilloavanza.Utils.alertas.CheckAlertReceiver;
import com.bratevio.portilloavanza.Utils.alertas.CheckAlertService;
import com.bratevio.portilloavanza.Utils.db.PortilloDatabaseHelper;
import com.bratevio.portilloavanza.WS.TrayectosREST;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.StubServers;

/**
 * Jobs 10 (arrival alarm), 11 (travel time), 13 (push messages) and 14 (outward links), then the
 * rules they rest on. The SIRI stub's clock is moved with its test switch "stubserver.clock".
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTravelPushJobsTest {

    private static final String RELOJ = "stubserver.clock";

    /**
     * Runs after every test, whether it passed or failed, so a clock offset set by one test never
     * shifts the next.
     */
    @After
    public void relojReal() {
        System.clearProperty(RELOJ);
    }

    /** Job 10: stop card → alarm (line, minutes, start) → AlertService's alarm → CheckAlertService notifies and deletes the alert; the next tick stops it all. */
    @Test
    public void arrivalAlarmNotifiesWhenTheBusIsClose() throws Exception {
        MainActivity main = home();
        Application app = main.getApplication();
        fichaParada(main, true, "110", "2", 10022).requireView().findViewById(R.id.btn_alarma).performClick();
        View ficha = screen(main, FichaAlerta.class).requireView();
        assertEquals("Alameda Principal", ((TextView) ficha.findViewById(R.id.nombreparada)).getText().toString());
        Spinner lineas = ficha.findViewById(R.id.spinner_linea);
        assertEquals(4, lineas.getCount());
        lineas.setSelection(0);
        assertEquals("Línea 110", lineas.getSelectedItem());
        ((SeekBar) ficha.findViewById(R.id.seekBar_minutos)).setProgress(30);
        // The seek bar's progress is mirrored as text in the minutes field.
        assertEquals("30", ((TextView) ficha.findViewById(R.id.edit_desde_minutos)).getText().toString());
        // Opens the start-time picker and accepts it with whatever time it opened on.
        ficha.findViewById(R.id.edit_text_timepicker).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ficha.findViewById(R.id.btn_aceptar).performClick();
        screen(main, FichaParada.class);
        assertEquals("[110 2 30]", alertas(app));

        // Saving also started AlertService. Running it here schedules the repeating alarm that the
        // rest of the test fires by hand.
        Intent arranque = shadowOf(app).getNextStartedService();
        assertEquals(AlertService.class.getName(), arranque.getComponent().getClassName());
        ServiceController<AlertService> servicio = Robolectric.buildService(AlertService.class, arranque).create().startCommand(0, 1);
        AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(alarmas).getNextScheduledAlarm();
        // The check repeats every 60000 ms, that is, once a minute.
        assertEquals(60000, alarma.getIntervalMs());
        tick(app, alarma);
        // One tick must both post the arrival notice and delete the alert. The check's network
        // work runs on real threads, hence the wait.
        assertTrue(waitUntil(() -> aviso(app) != null && alertas(app).equals("[]"), 15000));
        Matcher m = Pattern.compile("El autobús de la línea M-110 llegará a la parada Alameda Principal en (\\d+) minutos").matcher(aviso(app));
        // The regex captures the announced minutes; for example, "en 12 minutos" gives 12, which
        // must not exceed the alert's 30.
        assertTrue(aviso(app), m.matches() && Integer.parseInt(m.group(1)) <= 30);

        // With no alert left, a second tick must stop AlertService, and destroying the service
        // must leave no alarm scheduled.
        tick(app, alarma);
        List<String> parados = new ArrayList<>();
        // Collects every stopped-service intent, so the check holds whatever order the services
        // were stopped in.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) parados.add(i.getComponent().getClassName());
        assertTrue(parados.toString(), parados.contains(AlertService.class.getName()));
        servicio.destroy();
        assertNull(shadowOf(alarmas).getNextScheduledAlarm());
    }

    /** The alarm form starts on the stop card's line (120, not the first line of the stop) and on an alert's stored line and minutes. */
    @Test
    public void alarmFormStartsOnTheChosenLineAndStoredMinutes() throws Exception {
        // At 10:00, when line 120 runs.
        System.setProperty(RELOJ, String.valueOf(LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis()));
        // The offset set above makes the stub see 10:00 today. For example, at a real 08:30 the
        // offset is +5400000 ms.
        MainActivity main = home();
        Application app = main.getApplication();
        fichaParada(main, true, "120", "2", 10022).requireView().findViewById(R.id.btn_alarma).performClick();
        View ficha = screen(main, FichaAlerta.class).requireView();
        // Idles the looper briefly so that any posted selection has run before it is read.
        idleFor(300);
        assertEquals("Línea 120", ((Spinner) ficha.findViewById(R.id.spinner_linea)).getSelectedItem());
        ficha.findViewById(R.id.btn_aceptar).performClick();
        // Accepting without touching the minutes stores an antelación of 0.
        assertEquals("[120 2 0]", alertas(app));

        Alerta guardada = new Alerta(-1, 1002, 10022, "Alameda Principal", System.currentTimeMillis(), new ArrayList<>(Arrays.asList("110", "120", "135", "230")));
        guardada.setIdLinea("135");
        guardada.setAntelacion(5);
        main.transitionToFragment(FichaAlerta.newInstance(guardada), "FichaAlertaFragment", true, false);
        // Waits until the fragment container shows a view other than the first form, so the reads
        // below hit the new FichaAlerta.
        assertTrue(waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView() != ficha, 5000));
        View otra = screen(main, FichaAlerta.class).requireView();
        idleFor(300);
        assertEquals("5", ((TextView) otra.findViewById(R.id.edit_desde_minutos)).getText().toString());
        assertEquals("Línea 135", ((Spinner) otra.findViewById(R.id.spinner_linea)).getSelectedItem());
    }

    /** Job 11: a live estimate's travel-time button → a later stop → minutes until the bus gets there, then the trip-end notice that reopens the home. */
    @Test
    public void travelTimeCountsDownToTheChosenStopAndEnds() throws Exception {
        MainActivity main = home();
        FichaParada ficha = fichaParada(main, true, "110", "2", 10022);
        // The later stops offered must be exactly Puerta del Mar, then Paseo del Parque; Puerta
        // del Mar is picked.
        TiempoViaje viaje = tiempoViaje(main, ficha, Arrays.asList("Puerta del Mar", "Paseo del Parque"), "Puerta del Mar");
        TextView estimacion = viaje.requireView().findViewById(R.id.estimacion);
        assertEquals("Parada de destino: Puerta del Mar", ((TextView) viaje.requireView().findViewById(R.id.parada_destino)).getText().toString());
        // The server's clock goes on 15 s before each 30-s poll, from a minute before the shown arrival, until the notice.
        long desde = (minutos(estimacion) - 1) * 60000L;
        // desde starts one minute short of the shown arrival: "Tiempo restante: 4 min" gives
        // (4-1)*60000 = 180000 ms. Each pass adds 15000 ms, and the assertion below fails on the
        // eleventh pass, so the notice must come within ten.
        for (int paso = 0; !finDeViaje(); paso++) {
            assertTrue(paso < 10);
            System.setProperty(RELOJ, String.valueOf(desde + paso * 15000L));
            // Clearing the text lets the wait below detect the answer to the next poll rather than
            // the previous one.
            estimacion.setText("");
            // Advancing the looper 30 s fires the screen's next poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertTrue(waitUntil(() -> estimacion.length() > 0, 10000));
            idleFor(300);
        }
        assertEquals("Tiempo restante: 0 min", estimacion.getText().toString());
        // The notice's negative button must finish MainActivity and start it again with
        // FLAG_ACTIVITY_CLEAR_TOP.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        Intent otra = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), otra.getComponent().getClassName());
        assertTrue((otra.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Travel time left while a bus fetch runs: the late answer neither updates the left screen nor starts polling again. */
    @Test
    public void travelTimeLeftDuringAFetchStopsPolling() throws Exception {
        MainActivity main = home();
        // Passes null, so the later-stop list is not checked here.
        tiempoViaje(main, fichaParada(main, true, "110", "2", 10022), null, "Puerta del Mar");
        // MapJobsTest.DEMORA is set to 1500 while the 30-s poll fires, so that fetch is still
        // running when back is pressed.
        System.setProperty(MapJobsTest.DEMORA, "1500");
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            main.onBackPressed();
        } finally {
            // Cleared in finally so that later fetches, and later tests, run without the delay.
            System.clearProperty(MapJobsTest.DEMORA);
        }
        // 2500 ms outlasts the 1500-ms delay, so the late answer has arrived by now.
        idleFor(2500);
        // Two 31-s looper advances would fire two polls if polling had started again. The trip
        // must not end, and the destination picker must still be on screen.
        for (int vuelta = 0; vuelta < 2; vuelta++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            idleFor(1000);
        }
        assertFalse(finDeViaje());
        screen(main, SeleccionParadaDestino.class);
    }

    /** Job 13: a push message becomes the app's notification (a data-only one does not); each new token is registered, replacing the old one. */
    @Test
    public void pushMessageNotifiesAndNewTokenReplacesTheOld() throws Exception {
        // Starts the stub servers, which receive the token registrations below.
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // A message with only "from" and no "body" must post no notification.
        push(app, new Intent().putExtra("from", "/topics/MALAGA"));
        assertNull(aviso(app));
        push(app, new Intent().putExtra("from", "/topics/MALAGA").putExtra("body", "Huelga parcial el lunes"));
        // The notification is looked up by tag "1" and id 1, the same pair that aviso reads.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("1", 1);
        // The topic /topics/MALAGA must give the title Málaga.
        assertEquals("Málaga", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Huelga parcial el lunes", n.extras.getString(Notification.EXTRA_TEXT));
        Intent[] abre = shadowOf(n.contentIntent).getSavedIntents();
        // The last intent saved in the content PendingIntent carries the body as notifMessage.
        assertEquals("Huelga parcial el lunes", abre[abre.length - 1].getStringExtra("notifMessage"));

        // Each token must be saved under "token" in the "tuzsa" preferences and reach the stub.
        // After "def" is sent, "abc" must be gone from the stub's list.
        for (String token : new String[]{"abc", "def"}) {
            push(app, new Intent().putExtra("token", token));
            assertTrue(token, waitUntil(() -> token.equals(app.getSharedPreferences("tuzsa", Context.MODE_PRIVATE).getString("token", "")), 10000));
            assertTrue(StubServers.tokens().contains(token));
        }
        assertFalse(StubServers.tokens().contains("abc"));
    }

    /** Job 14: tickets, a notice's link (scheme added when missing), directions and Street View fire their ACTION_VIEW intents. */
    @Test
    public void outwardLinksFireViewIntents() throws Exception {
        // Registers a maps activity that also answers http view intents, so the directions intent
        // can resolve to it.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, web);
        MainActivity main = home();
        View root = main.getWindow().getDecorView();
        // Each tap must start an ACTION_VIEW activity; vista takes that intent off the
        // started-activity queue.
        main.findViewById(R.id.btn_compra_billetes).performClick();
        assertEquals("http://booking.example/web/index.php", vista(main).getDataString());
        // Notices are found by the title text they show. The expected data strings include the
        // scheme the app adds when a link has none.
        tap(root, "Obras en la Alameda Principal");
        assertEquals("http://www.example.org/avisos/obras-alameda/", vista(main).getDataString());
        tap(root, "Nueva tarjeta de transporte");
        assertEquals("https://www.example.org/tarjeta", vista(main).getDataString());
        main.findViewById(R.id.btn_como_llegar).performClick();
        Intent ruta = vista(main);
        assertEquals(maps, ruta.getComponent());
        // With no location given, saddr and daddr are each a single space in this intent.
        assertEquals("http://maps.google.com/maps?saddr= &daddr= &dirflg=r&view=text&t=m&lci=transit&z=14", ruta.getDataString());

        View ficha = fichaParada(main, true, "110", "2", 10022).requireView();
        ficha.findViewById(R.id.layout_streetview).performClick();
        assertEquals("google.streetview:cbll=36.7177,-4.4233&cbp=1,99.56,,1,-5.27&mz=21", vista(main).getDataString());
        // The walking route needs a position: permission is granted and GPS enabled before the
        // tap, and a location is simulated after it, so the intent is only awaited once that fix
        // arrives.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ficha.findViewById(R.id.layout_comollegar).performClick();
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(36.7195);
        aqui.setLongitude(-4.4164);
        aqui.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(aqui);
        assertTrue(waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        Intent aPie = vista(main);
        assertEquals(maps.getPackageName(), aPie.getPackage());
        // The walking route runs from the simulated fix to the stop's coordinates, with dirflg=w.
        assertEquals("http://maps.google.com/maps?saddr=36.7195,-4.4164&daddr=36.7177,-4.4233&dirflg=w&view=map&t=m", aPie.getDataString());
    }

    /**
     * CheckAlertService: "M-120" matches line "120" and only that line; the route's last character
     * matches the alert's with its dash dropped; an alert waits for its start time and for the bus
     * to be within its minutes. At 06:01 line 120's first bus towards Málaga is over 30 minutes from
     * Alameda Principal, at 06:10 it is within them; line 110 always has one within them.
     */
    @Test
    public void alertChecksLineRouteStartAndMinutes() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        long ahora = System.currentTimeMillis();
        for (Object[] a : new Object[][]{{"120", "2", ahora - 60000}, {"110", "1", ahora - 60000}, {"110", "-2", ahora + 3600000}, {"110", "-2", ahora - 60000}}) {
            Alerta alerta = new Alerta(-1, 1002, 10022, "Alameda Principal", (Long) a[2], new ArrayList<>(Arrays.asList("110", "120", "135", "230")));
            alerta.setIdLinea((String) a[0]);
            alerta.setIdTrayecto((String) a[1]);
            alerta.setAntelacion(30);
            PortilloDatabaseHelper.getInstance(app).getAlertasDao().create(alerta);
        }
        // The service's tasks run as it starts them, so each check has ended when it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The offsets put the stub at 06:01 and then at 06:10 today.
        for (int minuto : new int[]{1, 10}) {
            long reloj = LocalDate.now().atTime(6, minuto).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            System.setProperty(RELOJ, String.valueOf(reloj - System.currentTimeMillis()));
            // Each pass builds a new CheckAlertService and runs it once over the stored alerts.
            Robolectric.buildService(CheckAlertService.class).create().startCommand(0, 1);
            if (minuto == 1) {
                // At 06:01 only the started 110 route -2 alert fires and is deleted. The 120 bus
                // is too far off, route 1 does not match, and the other -2 alert has not started
                // yet.
                assertEquals("[120 2 30, 110 1 30, 110 -2 30]", alertas(app));
                assertTrue(aviso(app), aviso(app).matches(".* M-110 .*"));
            } else {
                assertEquals("[110 1 30, 110 -2 30]", alertas(app));
                assertTrue(aviso(app), aviso(app).matches(".* M-120 .* 2\\d \\w+"));
            }
        }
    }

    /**
     * TiempoViaje: a Marbella LineRef ("O1", no dash) is matched as it is; when the destination
     * is no longer ahead of the bus the trip ends with the minutes last shown.
     */
    @Test
    public void travelTimeMatchesMarbellaLinesAndEndsOnceTheStopIsPassed() throws Exception {
        MainActivity main = home();
        TiempoViaje viaje = tiempoViaje(main, fichaParada(main, true, "110", "2", 10052), null, "Estación María Zambrano");
        TextView estimacion = viaje.requireView().findViewById(R.id.estimacion);
        String antes = estimacion.getText().toString();
        // Moves the stub 90 s past the shown arrival; for example, 3 minutes shown gives 270000
        // ms, so the destination is behind the bus at the next poll.
        System.setProperty(RELOJ, String.valueOf(minutos(estimacion) * 60000L + 90000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(waitUntil(AlarmTravelPushJobsTest::finDeViaje, 10000));
        // The trip ends without the minutes being rewritten.
        assertEquals(antes, estimacion.getText().toString());

        // Back to the real clock for the Marbella line O1, opened with setDatosPortillo(false);
        // its LineRef has no dash.
        System.clearProperty(RELOJ);
        TiempoViaje o1 = tiempoViaje(main, fichaParada(main, false, "O1", "1", 20041), Arrays.asList("Puerto Banús"), "Puerto Banús");
        assertTrue(minutos(o1.requireView().findViewById(R.id.estimacion)) >= 0);
    }

    /** Trayecto: "id_linea" is required (without it nothing else is read); name, id, stops and coords are optional; a bad coord drops the route's points only. */
    @Test
    public void routeJsonRequiredAndOptionalKeys() throws Exception {
        String parada = "{\"id\":1002,\"nodosae\":10022,\"name\":\"Alameda Principal\",\"latitud\":36.7177,\"longitud\":-4.4233}";
        Trayecto t = new Trayecto(new JSONObject("{\"id\":\"2\",\"id_linea\":\"110\",\"name\":\"Torremolinos - Málaga\",\"stops\":[" + parada
                + "],\"coords\":[{\"Latitude\":36.6,\"Longitude\":-4.5}]}"), null);
        // A full route: id, line, name, one stop and one coordinate point.
        assertEquals("2 110 Torremolinos - Málaga [10022 Alameda Principal] 1", describir(t));
        // Without id_linea, every field reads as null and the stops list as empty, even though id,
        // name and stops were given.
        assertEquals("null null null [] null", describir(new Trayecto(new JSONObject("{\"id\":\"2\",\"name\":\"X\",\"stops\":[" + parada + "]}"), null)));
        // JSON nulls read as null, null stops give an empty list, and missing coords give an empty
        // point list rather than null.
        assertEquals("null 110 null [] 0", describir(new Trayecto(new JSONObject("{\"id\":null,\"id_linea\":\"110\",\"name\":null,\"stops\":null}"), null)));
        // A coordinate without Longitude leaves the points null while the stops still load.
        assertEquals("2 110 null [10022 Alameda Principal] null", describir(new Trayecto(new JSONObject(
                "{\"id\":\"2\",\"id_linea\":\"110\",\"stops\":[" + parada + "],\"coords\":[{\"Latitude\":36.6}]}"), null)));
    }

    /**
     * Flattens a route to "id line name [node name, ...] pointCount", writing "null" for a missing
     * point list.
     */
    private static String describir(Trayecto t) {
        return t.getIdTrayecto() + " " + t.getIdLinea() + " " + t.getNombre() + " "
                + t.getParadas().stream().map(p -> p.getNodoSae() + " " + p.getNombre()).collect(Collectors.toList()) + " "
                + (t.getPuntos() == null ? null : t.getPuntos().size());
    }

    /** The stop card of a route's stop, opened as TrayectosFiltrados does (line and route from the server), once its estimates show. */
    static FichaParada fichaParada(MainActivity main, boolean portillo, String idLinea, String idTrayecto, int nodo) throws Exception {
        // portillo chooses which data set MainActivity uses. The line comes from its downloaded
        // lines and the route from a fresh server fetch; each Optional.get throws if nothing
        // matches.
        main.setDatosPortillo(portillo);
        Linea linea = main.getLineasDescargadas().stream().filter(l -> l.getIdLinea().equals(idLinea)).findFirst().get();
        Trayecto trayecto = trayectos(main, idLinea).stream().filter(t -> t.getIdTrayecto().equals(idTrayecto)).findFirst().get();
        Parada parada = trayecto.getParadas().stream().filter(p -> p.getNodoSae() == nodo).findFirst().get();
        main.transitionToFragment(FichaParada.newInstance(linea, parada, trayecto), "StopTabFragment", true, false);
        FichaParada ficha = screen(main, FichaParada.class);
        ListView lista = ficha.requireView().findViewById(R.id.estimacionesListview);
        // Returns only once the estimates list has an adapter and at least one row.
        assertTrue(waitUntil(() -> lista.getAdapter() != null && lista.getChildCount() > 0, 15000));
        return ficha;
    }

    /** The line's routes from the server, as TrayectosREST gives them. */
    static ArrayList<Trayecto> trayectos(MainActivity main, String idLinea) throws Exception {
        // Set from OkHttp's worker thread; the atomic reference makes the list visible to the test
        // thread that polls it.
        AtomicReference<ArrayList<Trayecto>> trayectos = new AtomicReference<>();
        TrayectosREST.getTrayectos(idLinea, main, new TrayectosREST.OnGetTrayectosCallback() {
            public void onGetTrayectos(ArrayList<Trayecto> lista) {
                trayectos.set(lista);
            }

            // Errors leave the reference null, so the wait below fails after 10 s.
            public void onGetTrayectosError(int error) {
            }

            public void onGetTrayectosErrorConexion() {
            }
        });
        assertTrue(waitUntil(() -> trayectos.get() != null, 10000));
        return trayectos.get();
    }

    /** Taps the travel-time button of the first live estimate, checks the later stops offered (when given), picks one; returns TiempoViaje once it shows minutes. */
    private static TiempoViaje tiempoViaje(MainActivity main, FichaParada ficha, List<String> despues, String destino) throws Exception {
        ListView lista = ficha.requireView().findViewById(R.id.estimacionesListview);
        View boton = null;
        // Walks the estimate rows from the first until one shows its travel-time button.
        for (int i = 0; boton == null || !boton.isShown(); i++) boton = lista.getChildAt(i).findViewById(R.id.ir_tiempo_viaje);
        boton.performClick();
        View seleccion = screen(main, SeleccionParadaDestino.class).requireView();
        ListView paradas = seleccion.findViewById(R.id.listaParadas);
        assertTrue(waitUntil(() -> paradas.getChildCount() > 0, 5000));
        if (despues != null) {
            // The offered stops must hold the expected ones in that order, and the adapter must
            // hold nothing else.
            assertEquals(despues, texts(paradas).stream().filter(despues::contains).collect(Collectors.toList()));
            assertEquals(despues.size(), paradas.getAdapter().getCount());
        }
        tap(seleccion, destino);
        TiempoViaje viaje = screen(main, TiempoViaje.class);
        TextView estimacion = viaje.requireView().findViewById(R.id.estimacion);
        // Returns once the screen reads "Tiempo restante: N min".
        assertTrue(waitUntil(() -> estimacion.getText().toString().matches("Tiempo restante: \\d+ min"), 15000));
        return viaje;
    }

    private static int minutos(TextView estimacion) {
        // Keeps only the digits, so "Tiempo restante: 12 min" gives 12.
        return Integer.parseInt(estimacion.getText().toString().replaceAll("\\D", ""));
    }

    private static boolean finDeViaje() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // True only while the latest dialog is showing with the arrival message.
        return dialogo != null && dialogo.isShowing() && shadowOf(dialogo).getMessage().toString().equals("Ha llegado a su parada de destino");
    }

    /** One alarm tick: the alarm's broadcast reaches CheckAlertReceiver, which (re)starts CheckAlertService; the service runs. */
    private static void tick(Application app, ShadowAlarmManager.ScheduledAlarm alarma) {
        // The receiver is called directly with the intent saved in the alarm's PendingIntent, as
        // the alarm would deliver it.
        new CheckAlertReceiver().onReceive(app, shadowOf(alarma.operation).getSavedIntent());
        Intent comprobar = shadowOf(app).getNextStartedService();
        assertEquals(CheckAlertService.class.getName(), comprobar.getComponent().getClassName());
        // Robolectric only records started services, so the service the receiver started is
        // created and run here.
        Robolectric.buildService(CheckAlertService.class, comprobar).create().startCommand(0, 1);
    }

    private static void push(Application app, Intent intent) {
        // The given extras reach MyFirebaseMessagingService as its start intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent.setClass(app, MyFirebaseMessagingService.class)).create().startCommand(0, 1);
    }

    /** The stored alerts as "line route minutes". */
    private static String alertas(Application app) {
        // Reads the alerts through the app's own query; for example, one stored alert gives "[110
        // 2 30]".
        return PortilloAvanzaUtils.getAlertas(app).stream().map(a -> a.getIdLinea() + " " + a.getIdTrayecto() + " " + a.getAntelacion())
                .collect(Collectors.toList()).toString();
    }

    /** The text of the app's notification (tag "1", id 1), or null. */
    private static String aviso(Application app) {
        // Only the notification with tag "1" and id 1 is read.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("1", 1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    private static Intent vista(MainActivity main) {
        // Takes the next started activity and fails unless it is a view intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }
}
