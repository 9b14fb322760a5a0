// Stub server written for this project: it stands in for the unreachable control centre (its REST
// API under index.php/api/ and the images under uploads/) and, through Siri, for the SIRI SOAP
// service. Both run on one com.sun.net.httpserver.HttpServer on 127.0.0.1, on a port the OS
// chooses, and compute their answers from stubs/server/data.json and the request.
// Test switch: while System property "stubserver.fault" is set, both fail every request: "500"
// answers HTTP 500 with an empty body, "badjson" answers 200 with a body that is neither JSON nor
// XML, "drop" closes the connection without answering. Unset, they answer normally. A second
// switch, "stubserver.delay" (milliseconds), holds every answer back that long.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServers {

    private static final String API = "/index.php/api/";
    private static final String UPLOADS = "/uploads/";
    private static final String AUTH = "Basic "
            + Base64.getEncoder().encodeToString("API_USER:API_PASSWORD".getBytes(StandardCharsets.UTF_8));
    private static final String TOKENS = "stubserver.tokens";
    private static final int[] COLORES = {0xDA291C, 0x0070C0, 0x009640, 0xF39200, 0x7B2C83};

    private static Datos datos;
    private static String base;

    private StubServers() {
    }

    /**
     * Starts the servers once per JVM and sets the system properties SERVER_URL and SOAP_URL. A
     * later call, from this or another class loader, finds SERVER_URL set and reuses them.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (String.valueOf(System.getProperty("SERVER_URL")).startsWith("http://127.0.0.1:")) return;
            try {
                datos = new Datos(Paths.get("stubs/server/data.json"));
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                base = "http://127.0.0.1:" + server.getAddress().getPort();
                server.createContext(API, StubServers::api);
                server.createContext(UPLOADS, StubServers::imagen);
                server.createContext("/Siriv2/SiriWS.asmx", new Siri(datos));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                System.setProperty("SERVER_URL", base + API);
                System.setProperty("SOAP_URL", base + "/Siriv2/SiriWS.asmx?WSDL");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException("stubs/server/data.json: " + e, e);
            }
        }
    }

    /**
     * The push tokens registered through registrardispositivo, oldest first. They are kept in a
     * system property, so every class loader of the JVM sees the same list.
     */
    public static List<String> tokens() {
        String s = System.getProperty(TOKENS, "");
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\n")));
    }

    /** Holds the answer back as "stubserver.delay" says, then answers as "stubserver.fault" says; false when that is unset. */
    static boolean fallo(HttpExchange ex) throws IOException {
        try {
            Thread.sleep(Long.getLong("stubserver.delay", 0L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String fallo = System.getProperty("stubserver.fault");
        if (fallo == null) return false;
        ex.getRequestBody().readAllBytes();
        if (fallo.equals("badjson")) enviar(ex, 200, "text/plain", "not json".getBytes(StandardCharsets.UTF_8));
        else if (fallo.equals("500")) ex.sendResponseHeaders(500, -1);
        ex.close();
        return true;
    }

    private static void api(HttpExchange ex) throws IOException {
        if (fallo(ex)) return;
        try {
            if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
                json(ex, 401, new JSONObject().put("success", false).put("message", "Unauthorized"));
                return;
            }
            String ruta = ex.getRequestURI().getPath().substring(API.length());
            Map<String, String> q = parametros(ex.getRequestURI().getRawQuery());
            boolean post = ruta.equals("lineasdeparada") || ruta.equals("registrardispositivo");
            if (post != ex.getRequestMethod().equals("POST")) {
                json(ex, 405, new JSONObject().put("success", false).put("message", "Method not allowed"));
                return;
            }
            JSONObject cuerpo = post ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            JSONArray lista = new JSONArray();
            switch (ruta) {
                case "lineas":
                    for (Datos.Linea l : datos.lineas) lista.put(linea(l));
                    break;
                case "lineasdeparada": {
                    int idParada = cuerpo.optInt("id_parada");
                    Integer usuario = entero(cuerpo.optString("usuario", null));
                    for (Datos.Linea l : datos.lineas) {
                        if (usuario != null && l.usuario != usuario) continue;
                        Integer nodo = null;
                        for (Datos.Trayecto t : l.trayectos)
                            for (int n : t.nodos) if (nodo == null && n / 10 == idParada) nodo = n;
                        if (nodo != null) lista.put(linea(l).put("nodosae", nodo));
                    }
                    json(ex, 200, new JSONObject().put("success", true).put("data", lista));
                    return;
                }
                case "paradas":
                    for (int nodo : datos.nodos(entero(q.get("usuario")))) lista.put(parada(nodo));
                    break;
                case "trayectos": {
                    Datos.Linea l = datos.linea(q.get("linea"));
                    if (l != null) for (Datos.Trayecto t : l.trayectos) lista.put(trayecto(t, true));
                    break;
                }
                case "nombrestrayectos":
                    for (Datos.Linea l : datos.lineas) for (Datos.Trayecto t : l.trayectos) lista.put(trayecto(t, false));
                    break;
                case "zonas":
                    lista = datos.json.getJSONArray("zonas");
                    break;
                case "avisos": {
                    JSONArray avisos = datos.json.getJSONArray("avisos");
                    for (int i = 0; i < avisos.length(); i++) {
                        JSONObject a = new JSONObject(avisos.getJSONObject(i).toString());
                        if (!a.optString("imagen").isEmpty()) a.put("imagen", base + UPLOADS + "avisos/" + a.getString("imagen"));
                        lista.put(a);
                    }
                    break;
                }
                case "onboardings": {
                    JSONObject o = datos.json.optJSONObject("onboarding");
                    DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    LocalDateTime ahora = LocalDateTime.now();
                    boolean activo = o != null && !ahora.isBefore(LocalDateTime.parse(o.getString("fecha_inicio"), f))
                            && !ahora.isAfter(LocalDateTime.parse(o.getString("fecha_fin"), f));
                    json(ex, 200, new JSONObject().put("success", activo)
                            .put("message", activo ? new JSONArray().put(o) : JSONObject.NULL));
                    return;
                }
                case "horaspasoparada":
                    horasPaso(datos.linea(q.get("linea")), entero(q.get("parada")), lista);
                    break;
                case "registrardispositivo": {
                    String nuevo = cuerpo.optString("dispositivo_nuevo");
                    if (nuevo.isEmpty()) {
                        json(ex, 200, new JSONObject().put("success", false).put("message", "dispositivo_nuevo is required"));
                        return;
                    }
                    synchronized (System.getProperties()) {
                        List<String> tokens = tokens();
                        tokens.remove(cuerpo.optString("dispositivo"));
                        tokens.remove(nuevo);
                        tokens.add(nuevo);
                        System.setProperty(TOKENS, String.join("\n", tokens));
                    }
                    lista.put(new JSONObject());
                    break;
                }
                default:
                    json(ex, 404, new JSONObject().put("success", false).put("message", "Unknown endpoint " + ruta));
                    return;
            }
            json(ex, 200, new JSONObject().put("success", true).put("message", lista));
        } catch (Exception e) {
            try {
                json(ex, 500, new JSONObject().put("success", false).put("message", String.valueOf(e)));
            } catch (Exception ignorada) {
                ex.close();
            }
        }
    }

    /** The next eight departures from now at the stop, for each route of the line, route by route. */
    private static void horasPaso(Datos.Linea l, Integer parada, JSONArray lista) throws Exception {
        if (l == null || parada == null) return;
        long ahora = System.currentTimeMillis();
        DateTimeFormatter hora = DateTimeFormatter.ofPattern("HH:mm");
        for (Datos.Trayecto t : l.trayectos) {
            for (int i = 0; i < t.nodos.length; i++) {
                if (t.nodos[i] / 10 != parada) continue;
                int n = 0;
                for (Datos.Viaje v : datos.viajes(t, ahora)) {
                    if (v.prevista(i) < ahora) continue;
                    if (n++ == 8) break;
                    lista.put(new JSONObject().put("id_linea", l.id).put("id_direction", t.id).put("id_stop", String.valueOf(parada))
                            .put("hora", hora.format(Instant.ofEpochMilli(v.prevista(i)).atZone(ZoneId.systemDefault()))));
                }
            }
        }
    }

    private static JSONObject linea(Datos.Linea l) throws Exception {
        return new JSONObject().put("id", l.id).put("name", l.name).put("color", l.color)
                .put("usuario", l.usuario).put("zona", l.zona);
    }

    private static JSONObject parada(int nodo) throws Exception {
        Datos.Parada p = datos.parada(nodo);
        JSONArray lineas = new JSONArray();
        for (Datos.Linea l : datos.lineasEn(nodo)) lineas.put(new JSONObject().put("id", l.id));
        return new JSONObject().put("id", p.id).put("nodosae", nodo).put("name", p.name)
                .put("latitud", p.lat).put("longitud", p.lng).put("lineas", lineas);
    }

    private static JSONObject trayecto(Datos.Trayecto t, boolean completo) throws Exception {
        JSONObject o = new JSONObject().put("id", t.id).put("id_linea", t.linea.id).put("name", t.name);
        if (completo) {
            JSONArray stops = new JSONArray(), coords = new JSONArray();
            for (int nodo : t.nodos) stops.put(parada(nodo));
            for (double[] p : t.puntos) coords.put(new JSONObject().put("Latitude", p[0]).put("Longitude", p[1]));
            o.put("stops", stops).put("coords", coords);
        }
        return o;
    }

    /** Serves a generated solid-colour PNG for each image named in the data. */
    private static void imagen(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath().substring(UPLOADS.length());
        List<String> imagenes = new ArrayList<>();
        try {
            JSONArray avisos = datos.json.getJSONArray("avisos");
            for (int i = 0; i < avisos.length(); i++) imagenes.add("avisos/" + avisos.getJSONObject(i).optString("imagen"));
            JSONObject o = datos.json.getJSONObject("onboarding");
            for (int i = 1; i <= 3; i++)
                if (!o.isNull("imagen" + i)) imagenes.add("on_boardings/" + o.getInt("idOn_boarding") + "/" + o.getString("imagen" + i));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (ruta.endsWith("/") || !imagenes.contains(ruta)) {
            enviar(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        enviar(ex, 200, "image/png", png(180, 320, COLORES[Math.floorMod(ruta.hashCode(), COLORES.length)]));
    }

    private static byte[] png(int ancho, int alto, int rgb) throws IOException {
        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < alto; y++) for (int x = 0; x < ancho; x++) imagen.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> r = new HashMap<>();
        if (query != null) for (String par : query.split("&")) {
            String[] kv = par.split("=", 2);
            r.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return r;
    }

    /** null when absent, -1 when not a number. */
    static Integer entero(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void json(HttpExchange ex, int codigo, JSONObject o) throws IOException {
        enviar(ex, codigo, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
