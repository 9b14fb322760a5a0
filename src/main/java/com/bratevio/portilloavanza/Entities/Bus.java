/*
 * Holds one bus: its ids, the id and name of its next stop, and the marker options used to draw
 * it. Every value is set in the constructor and read only through getters.
 */
package com.bratevio.portilloavanza.Entities;

import com.google.android.gms.maps.model.MarkerOptions;

public class Bus {

    private String idBus;
    private String idLinea;
    private String idTrayecto;
    private int idSaeParadaSiguiente;
    private String nombreParadaSiguiente;
    private MarkerOptions marker;

    public Bus(String idBus, String idLinea, String idTrayecto, int idSaeParadaSiguiente,
               String nombreParadaSiguiente, MarkerOptions mo) {
        this.idBus = idBus;
        this.idLinea = idLinea;
        this.idTrayecto = idTrayecto;
        this.idSaeParadaSiguiente = idSaeParadaSiguiente;
        this.nombreParadaSiguiente = nombreParadaSiguiente;
        // The MarkerOptions reference is stored as given, so later changes the caller makes to it
        // show through getMarker.
        this.marker = mo;
    }

    public String getIdBus() {
        return idBus;
    }

    public String getIdLinea() {
        return idLinea;
    }

    public String getIdTrayecto() {
        return idTrayecto;
    }

    public int getIdSaeParadaSiguiente() {
        return idSaeParadaSiguiente;
    }

    public String getNombreParadaSiguiente() {
        return nombreParadaSiguiente;
    }

    public MarkerOptions getMarker() {
        return marker;
    }
}
