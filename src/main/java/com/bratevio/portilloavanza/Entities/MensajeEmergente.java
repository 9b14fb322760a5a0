/*
 * Holds one pop-up message read from a JSON object: an id, start and end date strings, and up to
 * three image and URL pairs, all exposed through read-only getters.
 */
package com.bratevio.portilloavanza.Entities;

import org.json.JSONObject;

public class MensajeEmergente {
    private int idMensaje;
    private String fecha_inicio;
    private String fecha_fin;
    private String imagen1;
    private String url1;
    private String imagen2;
    private String url2;
    private String imagen3;
    private String url3;

    /**
     * Each key is copied only when present, so a missing key leaves 0 for the id or null for a
     * string. The id comes from the key "idOn_boarding". A value of the wrong type throws, is
     * printed, and stops parsing, so fields after it keep their defaults.
     */
    public MensajeEmergente(JSONObject mensaje) {
        try {
            if(mensaje.has("idOn_boarding")) this.idMensaje = mensaje.getInt("idOn_boarding");
            if(mensaje.has("fecha_inicio")) this.fecha_inicio = mensaje.getString("fecha_inicio");
            if(mensaje.has("fecha_fin")) this.fecha_fin = mensaje.getString("fecha_fin");
            if(mensaje.has("imagen1")) this.imagen1 = mensaje.getString("imagen1");
            if(mensaje.has("url1")) this.url1 = mensaje.getString("url1");
            if(mensaje.has("imagen2")) this.imagen2 = mensaje.getString("imagen2");
            if(mensaje.has("url2")) this.url2 = mensaje.getString("url2");
            if(mensaje.has("imagen3")) this.imagen3 = mensaje.getString("imagen3");
            if(mensaje.has("url3")) this.url3 = mensaje.getString("url3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getIdMensaje() {
        return idMensaje;
    }

    public String getFecha_inicio() {
        return fecha_inicio;
    }

    public String getFecha_fin() {
        return fecha_fin;
    }

    public String getImagen1() {
        return imagen1;
    }

    public String getUrl1() {
        return url1;
    }

    public String getImagen2() {
        return imagen2;
    }

    public String getUrl2() {
        return url2;
    }

    public String getImagen3() {
        return imagen3;
    }

    public String getUrl3() {
        return url3;
    }
}
