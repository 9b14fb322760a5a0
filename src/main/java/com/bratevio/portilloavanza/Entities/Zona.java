/*
 * Holds a zone id, name and list of line ids read from a JSON object.
 */
package com.bratevio.portilloavanza.Entities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Zona implements Serializable{
    private String idZona;
    private String nombre;
    private ArrayList<String> lineas;

    /**
     * A missing key or a wrong type is caught and printed, leaving the later fields null. lineas
     * is null only if the failure comes before the list is created.
     */
    public Zona(JSONObject objetoJson) {
        try {
            this.idZona = objetoJson.getString("idZona");
            this.nombre = objetoJson.getString("nombre");
            this.lineas = new ArrayList<>();
            for(int i=0;i<objetoJson.getJSONArray("lineas").length();i++) {
                lineas.add(objetoJson.getJSONArray("lineas").getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getIdZona() {
        return idZona;
    }

    public String getNombre() {
        return nombre;
    }

    public ArrayList<String> getLineas(){return lineas;}
}
