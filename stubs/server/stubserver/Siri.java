// Stub server written for this project: it stands in for the unreachable SIRI SOAP service
// (Siriv2/SiriWS.asmx). It answers GetStopMonitoring, GetVehicleMonitoring and StopPointsDiscovery
// with plain XML computed from the data (Datos), the request and the current time. It obeys
// StubServers' test switches "stubserver.fault" and "stubserver.delay", and a third one: System
// property "stubserver.clock" (milliseconds, may be negative) moves its clock by that much, as if
// that time had passed.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Siri implements HttpHandler {

    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter CON_ZONA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final DateTimeFormatter MARCA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx");
    /** Expected time of a visit that only has its scheduled (aimed) time. */
    private static final String SIN_ESTIMACION = "0001-01-01T00:00:00";
    /** Visits are announced this long ahead, at most three per route. */
    private static final long VENTANA = 60 * 60000L;

    private final Datos datos;

    Siri(Datos datos) {
        this.datos = datos;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (StubServers.fallo(ex)) return; // test switch, see StubServers
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String accion = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        if (!accion.contains("/")) {
            Matcher m = Pattern.compile("Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(cuerpo);
            accion = m.find() ? m.group(1) : "";
        }
        accion = accion.substring(accion.lastIndexOf('/') + 1);
        long ahora = System.currentTimeMillis() + Long.getLong("stubserver.clock", 0L);
        String respuesta;
        try {
            switch (accion) {
                case "GetStopMonitoring":
                    respuesta = visitas(valor(cuerpo, "MonitoringRef"), ahora);
                    break;
                case "GetVehicleMonitoring":
                    respuesta = vehiculos(valor(cuerpo, "VehicleMonitoringRef"), valor(cuerpo, "LineRef"), ahora);
                    break;
                case "StopPointsDiscovery":
                    respuesta = paradas(cuerpo, ahora);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown action '" + accion + "'");
            }
            respuesta = "<" + accion + "Response xmlns=\"http://tempuri.org/\">" + e(accion + "Result", e("Answer", respuesta))
                    + "</" + accion + "Response>";
        } catch (RuntimeException fallo) {
            enviar(ex, 500, e("soap:Fault", t("faultcode", "soap:Client"), t("faultstring", fallo.toString())));
            return;
        }
        enviar(ex, 200, respuesta);
    }

    /** Next visits at a stop's SAE node: live ones of the buses on the road, the others as scheduled. */
    private String visitas(String ref, long ahora) {
        StringBuilder r = new StringBuilder();
        int nodo = StubServers.entero(ref);
        for (Datos.Linea l : datos.lineas) {
            for (Datos.Trayecto t : l.trayectos) {
                int i = t.indice(nodo), n = 0;
                if (i < 0) continue;
                for (Datos.Viaje v : datos.viajes(t, ahora)) {
                    boolean vivo = v.enCurso(ahora);
                    long llegada = vivo ? v.esperada(i) : v.prevista(i);
                    if (llegada < ahora || llegada > ahora + VENTANA || n++ >= 3) continue;
                    String esperada = vivo ? fecha(CON_ZONA, llegada) : SIN_ESTIMACION;
                    String prevista = fecha(LOCAL, v.prevista(i));
                    r.append(e("MonitoredStopVisit", t("RecordedAtTime", fecha(MARCA, ahora)), t("MonitoringRef", nodo),
                            e("MonitoredVehicleJourney", viaje(t), t("Monitored", vivo), vivo ? t("VehicleRef", v.bus) : "",
                                    e("MonitoredCall", t("StopPointRef", nodo), t("StopPointName", nombre(nodo)),
                                            t("DistanceFromStop", Math.round(t.offset[i] - (vivo ? v.recorrido(ahora) : 0))),
                                            t("AimedArrivalTime", prevista), t("ExpectedArrivalTime", esperada),
                                            t("AimedDepartureTime", prevista), t("ExpectedDepartureTime", esperada)))));
                }
            }
        }
        // The app reads the visits from the fifth child on.
        return e("StopMonitoringDelivery", t("ResponseTimestamp", fecha(MARCA, ahora)), t("Status", true),
                t("ValidUntil", fecha(LOCAL, ahora + 30000)), t("MonitoringRef", ref), r.toString());
    }

    /** The buses on the road: one bus by its ref, or all of a line; one delivery each. */
    private String vehiculos(String bus, String lineRef, long ahora) {
        StringBuilder r = new StringBuilder();
        Datos.Linea linea = datos.linea(lineRef);
        for (Datos.Linea l : datos.lineas) {
            for (Datos.Trayecto t : l.trayectos) {
                for (Datos.Viaje v : datos.viajes(t, ahora)) {
                    if (!v.enCurso(ahora) || !(bus.isEmpty() ? l == linea : bus.equals(String.valueOf(v.bus)))) continue;
                    StringBuilder llamadas = new StringBuilder();
                    for (int i = 0; i < t.nodos.length; i++) {
                        if (v.esperada(i) < ahora) continue;
                        llamadas.append(e("OnwardCall", t("StopPointRef", t.nodos[i]), t("StopPointName", nombre(t.nodos[i])),
                                t("AimedArrivalTime", fecha(LOCAL, v.prevista(i))), t("ExpectedArrivalTime", fecha(CON_ZONA, v.esperada(i)))));
                    }
                    // The position is interpolated along the route from the timetable, the line's
                    // fixed speed and the bus's fixed delay in data.json, not reported by a
                    // tracked vehicle as in a live SIRI service.
                    double[] posicion = t.posicion(v.recorrido(ahora));
                    r.append(e("VehicleMonitoringDelivery", t("ResponseTimestamp", fecha(MARCA, ahora)),
                            e("VehicleActivity", t("RecordedAtTime", fecha(MARCA, ahora)), t("ValidUntilTime", fecha(LOCAL, ahora + 30000)),
                                    e("MonitoredVehicleJourney", viaje(t), t("Monitored", true),
                                            e("VehicleLocation", t("Longitude", posicion[1]), t("Latitude", posicion[0])),
                                            t("Delay", "PT" + v.retraso / 60000 + "M"), t("VehicleRef", v.bus),
                                            e("OnwardCalls", llamadas.toString())))));
                }
            }
        }
        return r.length() > 0 ? r.toString() : e("VehicleMonitoringDelivery", t("ResponseTimestamp", fecha(MARCA, ahora)));
    }

    /** The SAE nodes within the request's circle (of any line, or of the LineRef given), with their lines. */
    private String paradas(String cuerpo, long ahora) {
        double lat = Double.parseDouble(valor(cuerpo, "Latitude")), lng = Double.parseDouble(valor(cuerpo, "Longitude"));
        double radio = valor(cuerpo, "Precision").isEmpty() ? 300 : Double.parseDouble(valor(cuerpo, "Precision"));
        String lineRef = valor(cuerpo, "LineRef");
        StringBuilder r = new StringBuilder(t("ResponseTimestamp", fecha(MARCA, ahora)) + t("Status", true));
        for (int nodo : datos.nodos(null)) {
            Datos.Parada p = datos.parada(nodo);
            List<Datos.Linea> lineas = datos.lineasEn(nodo);
            if (Datos.distancia(lat, lng, p.lat, p.lng) > radio || !lineRef.isEmpty() && !lineas.contains(datos.linea(lineRef))) continue;
            StringBuilder refs = new StringBuilder();
            for (Datos.Linea l : lineas) refs.append(e("LineDirection", t("LineRef", l.ref())));
            r.append(e("AnnotatedStopPointRef", t("StopPointRef", nodo), t("StopName", p.name), e("Lines", refs.toString()),
                    e("Location", t("Longitude", p.lng), t("Latitude", p.lat))));
        }
        return r.toString();
    }

    private String viaje(Datos.Trayecto t) {
        int origen = t.nodos[0], destino = t.nodos[t.nodos.length - 1];
        return t("LineRef", t.linea.ref()) + t("DirectionRef", t.id) + t("PublishedLineName", t.linea.name)
                + t("DirectionName", nombre(destino)) + t("OriginRef", origen) + t("OriginName", nombre(origen))
                + t("DestinationRef", destino) + t("DestinationName", nombre(destino));
    }

    private String nombre(int nodo) {
        return datos.parada(nodo).name;
    }

    /** Text of the first element with this local name, "" when absent or empty. */
    private static String valor(String xml, String nombre) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + nombre + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String fecha(DateTimeFormatter f, long ms) {
        return f.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    private static String e(String nombre, String... hijos) {
        return "<" + nombre + ">" + String.join("", hijos) + "</" + nombre + ">";
    }

    private static String t(String nombre, Object valor) {
        return e(nombre, String.valueOf(valor).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    private static void enviar(HttpExchange ex, int codigo, String cuerpo) throws IOException {
        StubServers.enviar(ex, codigo, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + cuerpo
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }
}
