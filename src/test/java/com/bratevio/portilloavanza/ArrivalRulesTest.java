/*
 * Checks the rules under arrival times, favourite stops and timetables by calling the app's REST
 * helpers, entities and stop card directly against the stub servers. Asynchronous callbacks are
 * turned into CompletableFuture results that the test blocks on for up to 15 seconds, so any error
 * callback fails the test. Results are flattened into short strings by horas and describir and
 * compared whole. Several tests share one activity from home() and flip setDatosPortillo on it, so
 * that call has to come before the stop or card that depends on it is built.
 */
package com.bratevio.portilloavanza;

import static com.bratevio.portilloavanza.ArrivalJobsTest.home;
import static com.bratevio.portilloavanza.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevio.portilloavanza.Entities.Estimacion;
import com.bratevio.portilloavanza.Entities.Estimacionesrow;
import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.Utils.db.PortilloDatabaseHelper;
import com.bratevio.portilloavanza.WS.HorasPasoREST;
import com.bratevio.portilloavanza.WS.NombreTrayectoREST;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubserver.StubServers;

/** The rules under jobs 5, 6 and 9: timetable directions, minutes text, line references, stop serialization, line and stop parsing. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalRulesTest {

    /** HorasPasoREST, line 110 at stop 1002 (both directions): a header with the route name before each direction, direction 1 first; filtering keeps one direction. */
    @Test
    public void timetableOrdersAndFiltersDirections() throws Exception {
        // The stub servers must be up before the REST call, or the callback reports a connection
        // error.
        StubServers.start();
        // Each error callback completes the future exceptionally, so get rethrows it and the test
        // fails with the error code or "conexión".
        CompletableFuture<ArrayList<Trayecto>> f = new CompletableFuture<>();
        NombreTrayectoREST.getNombreTrayecto(null, new NombreTrayectoREST.OnGetNombreTrayectoCallback() {
            public void onGetNombreTrayecto(ArrayList<Trayecto> t) { f.complete(t); }
            public void onGetNombreTrayectoError(int e) { f.completeExceptionally(new AssertionError(e)); }
            public void onGetNombreTrayectoErrorConexion() { f.completeExceptionally(new AssertionError("conexión")); }
        });
        // Waits at most 15 seconds; no callback in that time throws TimeoutException.
        ArrayList<Trayecto> nombres = f.get(15, TimeUnit.SECONDS);
        // ruta throws an AssertionError naming line/route if the stub's list lacks that route, so
        // a missing route fails here rather than later.
        Trayecto vuelta110 = ruta(nombres, "110", "2"), ida120 = ruta(nombres, "120", "1");
        // In horas' format each angle-bracketed route name is a header row, followed by one
        // direction digit per departure: eight departures per direction here.
        String ambas = "<Málaga - Torremolinos>11111111<Torremolinos - Málaga>22222222";
        // With no route given, filtering changes nothing, so both calls expect both directions,
        // direction 1 first.
        assertEquals(ambas, horas(false, null, null, "1002", nombres));
        assertEquals(ambas, horas(true, null, null, "1002", nombres));
        // A stop given by its 5-digit node is sent without the last digit; a given direction name replaces the route's.
        assertEquals("<Centro>22222222", horas(true, "Centro", vuelta110, "10022", nombres));
        // A route of another line keeps the direction with the same number.
        assertEquals("<Málaga - Torremolinos>11111111", horas(true, null, ida120, "1002", nombres));
    }

    /** Up to 99 minutes read "N min", more read hours and minutes; scheduled rows add "estimados". */
    @Test
    public void estimateMinutesText() {
        // Each pair is minutes and expected text; 100 gives 1h 40min (100 / 60 = 1, remainder 40)
        // and 125 gives 2h 5min, so 99 is the last plain "min" value.
        String[][] casos = {{"0", "0 min"}, {"75", "75 min"}, {"99", "99 min"}, {"100", "1h 40min"}, {"125", "2h 5min"}};
        for (String[] caso : casos) assertEquals(caso[1], fila("110", Integer.parseInt(caso[0]), false).getEstimacionLlegada());
        // A scheduled row (teorica true) puts "estimados" on a second line after the minutes.
        assertEquals("7 min\nestimados", fila("110", 7, true).getEstimacionLlegada());
    }

    /** SIRI line refs on the stop card: Portillo's "M-110" gets the "0" and is matched by its number, Marbella's "O1" is kept as it is; rows sort by minutes. */
    @Test
    public void lineRefsOfPortilloAndMarbellaEstimates() throws Exception {
        MainActivity main = home();
        // Set before the card is shown, since the card's line matching follows this flag.
        main.setDatosPortillo(true);
        Parada alameda = new Parada(1002, "Alameda Principal", -4.4233, 36.7177, 0, lista("110", "120", "135", "230"), null, main);
        // A five-digit node, as estimates for the stop are looked up by node.
        alameda.setNodoSae(10022);
        FichaParada ficha = FichaParada.newInstance(null, alameda);
        List<String> portillo = lineasMostradas(main, ficha);
        assertTrue(portillo.toString(), portillo.contains("110") && alameda.getCorrespondencias().containsAll(portillo));
        // Input is in 9, 4, 2, 1 minute order; only 0M-110 and 0M-135 survive, in minute order,
        // because 12 and O1 are not among the stop's listed lines.
        List<Estimacionesrow> filtradas = ficha.filtrarEstimaciones(new ArrayList<>(Arrays.asList(
                fila("0M-135", 9, false), fila("0M-110", 4, false), fila("O1", 2, false), fila("0M-12", 1, false))));
        assertEquals("0M-110 0M-135", filtradas.get(0).getIdLinea() + " " + filtradas.get(1).getIdLinea());
        assertEquals(2, filtradas.size());

        // Same activity switched to the other data set, so the Marbella stop below is handled
        // without the "0M-" matching.
        main.setDatosPortillo(false);
        Parada nueva = new Parada(2004, "Nueva Andalucía", -4.941, 36.4988, 0, lista("O1"), null, main);
        nueva.setNodoSae(20041);
        List<String> marbella = lineasMostradas(main, FichaParada.newInstance(null, nueva));
        assertFalse(marbella.isEmpty());
        // Every icon must show O1 exactly as the stop lists it, with nothing added.
        for (String linea : marbella) assertEquals("O1", linea);
    }

    /** A stop round trips through its byte serialization (all but the activity) and through the favourites table (its line lists are serialized columns). */
    @Test
    public void stopSerializationRoundTrips() throws Exception {
        MainActivity main = home();
        // The constructor takes longitude before latitude, while describir prints latitude first,
        // hence "36.7177 -4.4233" in the expected text.
        Parada p = new Parada(1002, "Alameda Principal", -4.4233, 36.7177, 42.5, lista("110", "120"), lista("110"), main);
        p.setNodoSae(10022);
        p.setFavorita(true);
        Parada copia = Parada.deserializeObject(p.serializeObject());
        // The byte round trip keeps everything compared here, distance 42.5 and the favourite flag
        // included.
        assertEquals("1002 10022 Alameda Principal 36.7177 -4.4233 42.5 [110, 120] [110] true", describir(copia) + " " + copia.isFavorita());
        ByteArrayOutputStream otra = new ByteArrayOutputStream();
        // A valid serialized object that is not a Parada, random bytes and null must all give null
        // rather than an exception.
        new ObjectOutputStream(otra).writeObject("no es una parada");
        assertNull(Parada.deserializeObject(otra.toByteArray()));
        assertNull(Parada.deserializeObject(new byte[]{1, 2, 3}));
        assertNull(Parada.deserializeObject(null));

        // The table is keyed by node, which is why the row is read back with 10022 and not 1002.
        Dao<Parada, Integer> dao = PortilloDatabaseHelper.getInstance(main).getParadasDao();
        dao.createOrUpdate(p);
        try {
            Parada leida = dao.queryForId(10022);
            // Read back from the table, distance is 0.0 and favourite false even though the saved
            // object had 42.5 and true.
            assertEquals("1002 10022 Alameda Principal 36.7177 -4.4233 0.0 [110, 120] [110] false", describir(leida) + " " + leida.isFavorita());
        } finally {
            // Deleted in finally so the row does not stay in the database when an assertion fails.
            dao.delete(p);
        }
    }

    /** Linea: "id"/"name" win over "id_linea"/"nombre"; no "zona" gives grey, a "color" overrides. Parada: "id" and "nodosae" are required; Portillo leaves Marbella lines out of the connections. */
    @Test
    public void lineAndStopJsonParsing() throws Exception {
        // org.json accepts unquoted keys and single-quoted strings, so the fixtures are written
        // compactly.
        Linea l = new Linea(new JSONObject("{id:'110', id_linea:'X', name:'Málaga - Torremolinos', nombre:'Y', zona:'1', color:'#E30613', nodosae:10021, usuario:1}"));
        assertEquals("110 Málaga - Torremolinos 1 #E30613 #ffffff 10021 1", l.getIdLinea() + " " + l.getNombre() + " " + l.getZona() + " "
                + l.getColor() + " " + l.getFontColor() + " " + l.getNodosae() + " " + l.getUsuario());
        // Without "zona" the colour falls back to grey #D3D3D3, and missing nodosae and usuario
        // read as 0.
        Linea sinZona = new Linea(new JSONObject("{id_linea:'O1', nombre:'Marbella'}"));
        assertEquals("O1 Marbella null #D3D3D3 #ffffff 0 0", sinZona.getIdLinea() + " " + sinZona.getNombre() + " " + sinZona.getZona() + " "
                + sinZona.getColor() + " " + sinZona.getFontColor() + " " + sinZona.getNodosae() + " " + sinZona.getUsuario());
        // A zone with no "color" key leaves both colour and font colour null.
        Linea sinColor = new Linea(new JSONObject("{id:'120', zona:'2'}"));
        assertEquals("null null", sinColor.getColor() + " " + sinColor.getFontColor());

        MainActivity main = home();
        String json = "{id:1002, nodosae:10022, name:'Alameda Principal', latitud:36.7177, longitud:-4.4233, lineas:[{id:'110'}, {id:'O1'}]}";
        // With the flag on, O1 is dropped from the connections and filters come out empty.
        main.setDatosPortillo(true);
        assertEquals("1002 10022 Alameda Principal 36.7177 -4.4233 0.0 [110] []", describir(new Parada(new JSONObject(json), main)));
        main.setDatosPortillo(false);
        assertEquals("[110, O1]", new Parada(new JSONObject(json), main).getCorrespondencias().toString());
        // Without "nodosae" the stop keeps only its id: name stays null and coordinates 0.0, and
        // the lines are not read even though present.
        assertEquals("1002 0 null 0.0 0.0 0.0 [] []", describir(new Parada(new JSONObject("{id:1002, name:'Sin nodo', lineas:[{id:'110'}]}"), main)));
        // A JSON null name reads as null; the missing coordinates stay 0.0.
        assertEquals("5 50 null 0.0 0.0 0.0 [] []", describir(new Parada(new JSONObject("{id:5, nodosae:50, name:null}"), main)));
    }

    private static String horas(boolean filtrado, String direccion, Trayecto trayecto, String parada, ArrayList<Trayecto> nombres) throws Exception {
        CompletableFuture<ArrayList<Estimacion>> f = new CompletableFuture<>();
        HorasPasoREST.getHorasPaso(filtrado, direccion, trayecto, "110", parada, nombres, new HorasPasoREST.OnGetHorasPasoCallback() {
            public void onGetHorasPaso(ArrayList<Estimacion> h) { f.complete(h); }
            public void onGetHorasPasoError(int e) { f.completeExceptionally(new AssertionError(e)); }
            public void onGetHorasPasoErrorConexion() { f.completeExceptionally(new AssertionError("conexión")); }
        });
        StringBuilder r = new StringBuilder();
        // Rows with no direction are route headers whose hora carries the route name; other rows
        // contribute their direction id.
        for (Estimacion e : f.get(15, TimeUnit.SECONDS)) r.append(e.getId_direction() == null ? "<" + e.getHora() + ">" : e.getId_direction());
        return r.toString();
    }

    private static Trayecto ruta(List<Trayecto> nombres, String linea, String id) {
        for (Trayecto t : nombres) if (t.getIdLinea().equals(linea) && t.getIdTrayecto().equals(id)) return t;
        throw new AssertionError(linea + "/" + id);
    }

    /**
     * Passes the same minutes in both numeric slots; the other fields are fixed fillers that the
     * tests never inspect.
     */
    private static Estimacionesrow fila(String linea, int minutos, boolean teorica) {
        return new Estimacionesrow(linea, minutos, minutos, "500", "Origen", "Destino", 0, 0, 0, "1", teorica);
    }

    private static ArrayList<String> lista(String... s) {
        return new ArrayList<>(Arrays.asList(s));
    }

    /** Shows the stop card and returns the line icons of its estimate rows. */
    private static List<String> lineasMostradas(MainActivity main, FichaParada ficha) throws Exception {
        // Shows the card in the activity so its view and list adapter get built.
        main.transitionToFragment(ficha, FichaParada.TAG, true, false);
        assertTrue(waitUntil(() -> ficha.getView() != null, 10000));
        ListView lista = ficha.requireView().findViewById(R.id.estimacionesListview);
        assertTrue(waitUntil(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0, 15000));
        List<String> lineas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // getView with no recycled row builds a fresh row, whose icon's first child holds the
            // line label.
            ViewGroup icono = lista.getAdapter().getView(i, null, lista).findViewById(R.id.icono);
            lineas.add(((TextView) icono.getChildAt(0)).getText().toString());
        }
        return lineas;
    }

    /**
     * Fields in a fixed order: id, node, name, latitude, longitude, distance, connections,
     * filters.
     */
    private static String describir(Parada p) {
        return p.getId() + " " + p.getNodoSae() + " " + p.getNombre() + " " + p.getLatitud() + " " + p.getLongitud() + " "
                + p.getDistancia() + " " + p.getCorrespondencias() + " " + p.getFiltros();
    }
}
