/*
 * Describes one route of a line parsed from JSON: its ids, its name, its ordered stops built as
 * Parada objects, and its path as LatLng points. The stops and points are transient, so Java
 * serialization keeps only the ids and the name. Because field initializers do not run on
 * deserialization, both lists are null afterwards.
 */
package com.bratevio.portilloavanza.Entities;

import com.bratevio.portilloavanza.MainActivity;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trayecto implements Serializable {
    private String id_trayecto;
    private String id_linea;
    private String nombre;
    private transient ArrayList<Parada> paradas = new ArrayList<>();

    // Los atributos transient no se serializan.
    private transient ArrayList<LatLng> puntos;

    /**
     * The key "id_linea" is read first with no null check, so if it is missing the constructor
     * throws and the catch leaves every other field unset. Each element of "stops" becomes a
     * Parada built with the same activity, in array order. Each point in "coords" reads its
     * "Latitude" and "Longitude" keys.
     */
    public Trayecto(JSONObject obj, MainActivity activity) {

        try {
            id_linea = obj.getString("id_linea");
            if(!obj.isNull("name")) nombre = obj.getString("name");
            if(!obj.isNull("id"))id_trayecto = obj.getString("id");
            if(!obj.isNull("id_linea")) id_linea = obj.getString("id_linea");
            if(!obj.isNull("stops")) {
                JSONArray trayectoParadas = obj.getJSONArray("stops");
                for (int j = 0; trayectoParadas.length() > j; j++) {
                    JSONObject jsonparada = (JSONObject) trayectoParadas.get(j);
                    paradas.add(new Parada(jsonparada, activity));
                }
            }
            ArrayList<LatLng> coordenadasTrayecto = new ArrayList<>();
            if(obj.has("coords")) {
                for(int i=0;i<obj.getJSONArray("coords").length();i++) {
                    JSONObject punto = obj.getJSONArray("coords").getJSONObject(i);
                    coordenadasTrayecto.add(new LatLng(punto.getDouble("Latitude"), punto.getDouble("Longitude")));
                }
            }

            // The points are assigned only after all parsing succeeds. On an exception puntos
            // stays null, while paradas may hold the stops added before the failure.
            this.puntos = coordenadasTrayecto;
        } catch (JSONException jsonExc) {
            jsonExc.printStackTrace();
        }
    }

    public String getIdTrayecto() {
        return id_trayecto;
    }

    public String getIdLinea() {return id_linea;}

    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public ArrayList<Parada> getParadas() {
        return paradas;
    }

    public ArrayList<LatLng> getPuntos() {
        return puntos;
    }
}
