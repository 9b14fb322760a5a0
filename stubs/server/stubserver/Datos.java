// Stub server written for this project: it stands in for the unreachable control centre and SIRI
// service. This class loads stubs/server/data.json and computes from it the routes' geometry, the
// scheduled trips and where each bus is at a given time.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Datos {

    static final class Parada {
        int id;
        String name;
        double lat, lng;
    }

    static final class Linea {
        String id, name, color, zona;
        int usuario, primera, ultima, cada;
        double ms;
        final List<Trayecto> trayectos = new ArrayList<>();

        /** LineRef in SIRI answers: numeric lines as "M-<id>", the others as their id. */
        String ref() {
            return id.matches("\\d+") ? "M-" + id : id;
        }
    }

    static final class Trayecto {
        Linea linea;
        String id, name;
        int[] nodos;
        double[][] puntos;
        double[] acumulado, offset;
        final List<int[]> buses = new ArrayList<>(); // {id, delay in minutes}

        double largo() {
            return acumulado[acumulado.length - 1];
        }

        /** Index of the node in this route, or -1. */
        int indice(int nodo) {
            for (int i = 0; i < nodos.length; i++) if (nodos[i] == nodo) return i;
            return -1;
        }

        /** {lat, lng} at the given distance along the route. */
        double[] posicion(double metros) {
            int j = 1;
            while (j < acumulado.length - 1 && acumulado[j] < metros) j++;
            double tramo = acumulado[j] - acumulado[j - 1];
            double f = tramo == 0 ? 0 : Math.max(0, Math.min(1, (metros - acumulado[j - 1]) / tramo));
            return new double[]{puntos[j - 1][0] + f * (puntos[j][0] - puntos[j - 1][0]),
                    puntos[j - 1][1] + f * (puntos[j][1] - puntos[j - 1][1])};
        }
    }

    /** One scheduled trip of a route; bus is 0 when the route has no buses. */
    static final class Viaje {
        Trayecto t;
        long salida, retraso;
        int bus;

        long prevista(int i) {
            return salida + (long) (t.offset[i] / t.linea.ms * 1000);
        }

        long esperada(int i) {
            return prevista(i) + retraso;
        }

        /** The bus is on the road (or late at the first stop) for this trip. */
        boolean enCurso(long ahora) {
            return bus != 0 && salida <= ahora && ahora < esperada(t.nodos.length - 1);
        }

        double recorrido(long ahora) {
            return Math.max(0, Math.min(t.largo(), (ahora - salida - retraso) / 1000.0 * t.linea.ms));
        }
    }

    final Map<Integer, Parada> paradas = new HashMap<>();
    final List<Linea> lineas = new ArrayList<>();
    final JSONObject json;

    Datos(Path fichero) throws Exception {
        json = new JSONObject(new String(Files.readAllBytes(fichero), StandardCharsets.UTF_8));
        JSONArray ps = json.getJSONArray("paradas");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.getJSONObject(i);
            Parada p = new Parada();
            p.id = o.getInt("id");
            p.name = o.getString("name");
            p.lat = o.getDouble("lat");
            p.lng = o.getDouble("lng");
            paradas.put(p.id, p);
        }
        JSONArray ls = json.getJSONArray("lineas");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject o = ls.getJSONObject(i);
            Linea l = new Linea();
            l.id = o.getString("id");
            l.name = o.getString("name");
            l.color = o.getString("color");
            l.zona = o.optString("zona", null);
            l.usuario = o.getInt("usuario");
            l.ms = o.getDouble("kmh") / 3.6;
            JSONObject h = o.getJSONObject("horario");
            l.primera = LocalTime.parse(h.getString("primera")).toSecondOfDay() / 60;
            l.ultima = LocalTime.parse(h.getString("ultima")).toSecondOfDay() / 60;
            l.cada = h.getInt("cada");
            JSONArray ts = o.getJSONArray("trayectos");
            for (int j = 0; j < ts.length(); j++) l.trayectos.add(trayecto(l, ts.getJSONObject(j)));
            lineas.add(l);
        }
        JSONArray bs = json.getJSONArray("buses");
        for (int i = 0; i < bs.length(); i++) {
            JSONObject b = bs.getJSONObject(i);
            for (Trayecto t : linea(b.getString("linea")).trayectos)
                if (t.id.equals(b.getString("trayecto"))) t.buses.add(new int[]{b.getInt("id"), b.optInt("retraso")});
        }
    }

    private Trayecto trayecto(Linea l, JSONObject o) throws Exception {
        Trayecto t = new Trayecto();
        t.linea = l;
        t.id = o.getString("id");
        t.name = o.getString("name");
        JSONArray ns = o.getJSONArray("paradas");
        t.nodos = new int[ns.length()];
        for (int i = 0; i < ns.length(); i++) t.nodos[i] = ns.getInt(i);
        JSONArray cs = o.optJSONArray("coords");
        t.puntos = new double[cs == null ? t.nodos.length : cs.length()][];
        for (int i = 0; i < t.puntos.length; i++) {
            Parada p = cs == null ? parada(t.nodos[i]) : null;
            t.puntos[i] = p != null ? new double[]{p.lat, p.lng}
                    : new double[]{cs.getJSONArray(i).getDouble(0), cs.getJSONArray(i).getDouble(1)};
        }
        t.acumulado = new double[t.puntos.length];
        for (int i = 1; i < t.puntos.length; i++)
            t.acumulado[i] = t.acumulado[i - 1] + distancia(t.puntos[i - 1][0], t.puntos[i - 1][1], t.puntos[i][0], t.puntos[i][1]);
        // Each stop sits at the nearest point of the line, searched forward from the previous stop.
        t.offset = new double[t.nodos.length];
        for (int i = 0, desde = 0; i < t.nodos.length; i++) {
            Parada p = parada(t.nodos[i]);
            int mejor = desde;
            for (int j = desde; j < t.puntos.length; j++)
                if (distancia(p.lat, p.lng, t.puntos[j][0], t.puntos[j][1])
                        < distancia(p.lat, p.lng, t.puntos[mejor][0], t.puntos[mejor][1])) mejor = j;
            t.offset[i] = t.acumulado[mejor];
            desde = mejor;
        }
        return t;
    }

    Parada parada(int nodo) {
        return paradas.get(nodo / 10);
    }

    /** The line a reference names: its id, "M-<id>", or a number equal to a numeric id ("12" for "012"). */
    Linea linea(String ref) {
        if (ref == null) return null;
        String r = ref.trim().substring(ref.trim().indexOf('-') + 1);
        for (Linea l : lineas)
            if (l.id.equals(r) || r.matches("\\d+") && l.id.matches("\\d+") && Integer.parseInt(r) == Integer.parseInt(l.id))
                return l;
        return null;
    }

    /** Nodes served by the given user set's lines (all lines when usuario is null), in route order. */
    Set<Integer> nodos(Integer usuario) {
        Set<Integer> r = new LinkedHashSet<>();
        for (Linea l : lineas)
            if (usuario == null || l.usuario == usuario) for (Trayecto t : l.trayectos) for (int n : t.nodos) r.add(n);
        return r;
    }

    List<Linea> lineasEn(int nodo) {
        List<Linea> r = new ArrayList<>();
        for (Linea l : lineas) for (Trayecto t : l.trayectos) if (t.indice(nodo) >= 0 && !r.contains(l)) r.add(l);
        return r;
    }

    /**
     * The route's trips departing yesterday, today and tomorrow. Consecutive trips are run by the
     * route's buses in turn, each with its own delay.
     */
    List<Viaje> viajes(Trayecto t, long ahora) {
        ZoneId zona = ZoneId.systemDefault();
        LocalDate hoy = Instant.ofEpochMilli(ahora).atZone(zona).toLocalDate();
        Linea l = t.linea;
        int porDia = (l.ultima - l.primera) / l.cada + 1;
        List<Viaje> r = new ArrayList<>();
        for (LocalDate d = hoy.minusDays(1); !d.isAfter(hoy.plusDays(1)); d = d.plusDays(1)) {
            for (int j = 0; j < porDia; j++) {
                Viaje v = new Viaje();
                v.t = t;
                v.salida = d.atStartOfDay(zona).plusMinutes(l.primera + (long) j * l.cada).toInstant().toEpochMilli();
                if (!t.buses.isEmpty()) {
                    int[] bus = t.buses.get((int) Math.floorMod(d.toEpochDay() * porDia + j, (long) t.buses.size()));
                    v.bus = bus[0];
                    v.retraso = bus[1] * 60000L;
                }
                r.add(v);
            }
        }
        return r;
    }

    /** Haversine distance in metres. */
    static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
