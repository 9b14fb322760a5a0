/*
 * Serializable estimate record whose string fields come from the setters, the hora-only
 * constructor, or a JSON object.
 */
package com.bratevio.portilloavanza.Entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Estimacion implements Serializable {

    public Estimacion(){}

    public Estimacion(String hora){
        this.hora=hora;
    }

    /**
     * Reads each key only when JSONObject.isNull is false, which covers both an absent key and a
     * JSON null; such fields stay null. A JSONException is printed and skips the remaining keys,
     * keeping the fields already read.
     */
    public Estimacion(JSONObject jsonO) {
        try {
            if (!jsonO.isNull("id_linea")) {
                id_linea = jsonO.getString("id_linea");
            }
            if (!jsonO.isNull("id_direction")) {
                id_direction = jsonO.getString("id_direction");
            }
            if (!jsonO.isNull("id_stop")) {
                id_stop = jsonO.getString("id_stop");
            }
            if (!jsonO.isNull("time")) {
                time = jsonO.getString("time");
            }
            if (!jsonO.isNull("hora")) {
                hora = jsonO.getString("hora");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only field the String constructor sets; the JSON constructor takes it from key "hora", apart
     * from "time".
     */
    private String hora;

    private String id_linea;
    private String id_direction;
    private String id_stop;
    private String time;


    public String getId_linea() {
        return id_linea;
    }

    public void setId_linea(String id_linea) {
        this.id_linea = id_linea;
    }

    public String getId_direction() {
        return id_direction;
    }

    public void setId_direction(String id_direction) {
        this.id_direction = id_direction;
    }

    public String getId_stop() {
        return id_stop;
    }

    public void setId_stop(String id_stop) {
        this.id_stop = id_stop;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }


}
