/*
 * Display row for one arrival estimate: the constructor turns minute counts into text, marks
 * theoretical values with an extra line, and keeps the raw arrival minutes as an int.
 */
package com.bratevio.portilloavanza.Entities;

public class Estimacionesrow {

    private String idLinea;
    private String estimacionLlegada;
    private String estimacionSalida;
    private boolean teorica;
    private String metros;
    private String destino;
    private int minutos;
    private String directionRef;
    private int vehicle;
    private int originStop;
    private String origen;
    private int destinoStop;

    /**
     * Both estimates are formatted before the "\nestimados" suffix is added, so 5 theoretical
     * minutes become "5 min\nestimados". minutos keeps the unformatted arrival value, not the
     * departure one.
     */
    public Estimacionesrow(String idLinea, int estimacionLlegada,int estimacionSalida,
                           String metros, String origen, String destino, int vehicle,
                           int originStop, int destinoStop, String directionRef,
                           boolean teorica) {
        this.idLinea = idLinea;
        this.estimacionLlegada = parsearMinutos(estimacionLlegada);
        this.estimacionSalida = parsearMinutos(estimacionSalida);
        this.teorica = teorica;
        if (teorica){
            this.estimacionLlegada = this.estimacionLlegada + "\nestimados";
            this.estimacionSalida = this.estimacionSalida + "\nestimados";
        }
        this.metros = metros;
        this.destino = destino;
        this.vehicle = vehicle;
        this.originStop = originStop;
        this.origen = origen;
        this.destinoStop = destinoStop;
        this.minutos = estimacionLlegada;
        this.directionRef = directionRef;
    }

    /**
     * Counts above 99 become hours plus minutes and lower counts stay plain minutes: 135 gives "2h
     * 15min", 100 gives "1h 40min", 99 gives "99 min". Negative values take the minutes branch,
     * e.g. "-3 min".
     */
    private String parsearMinutos(int estimacion) {
        try {
            if (estimacion > 99) {//MÁS DE 99 MIN: HORAS Y MINUTOS
                int horas = estimacion / 60;
                int minutos = estimacion % 60;
                return String.format("%dh %dmin", horas, minutos);
            } else {
                return String.format("%d min", estimacion);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    public int getVehicle() {
        return vehicle;
    }

    public String getIdLinea() {
        return idLinea;
    }

    public String getEstimacionLlegada() {
        return estimacionLlegada;
    }

    public String getMetros() {
        return metros;
    }

    public String getDestino() {
        return destino;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public int getMinutos() {
        return minutos;
    }

    /**
     * Changes only the numeric minutes; the formatted estimacionLlegada text is not recomputed.
     */
    public void setMinutos(int minutos) {
        this.minutos = minutos;
    }

    public String getDirectionRef() {
        return directionRef;
    }

    public boolean isTeorica() {
        return teorica;
    }
}
