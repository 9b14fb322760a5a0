package com.bratevio.portilloavanza.Entities;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Aviso del centro de control, mostrado como una página del slider de la pantalla principal.
 */
public class Aviso implements Serializable {
    private boolean zona_malaga;
    private boolean zona_marbella;
    private String imagen;
    private String title_es;
    private String title_en;
    private String text_es;
    private String text_en;
    private String url;

    /**
     * A missing key reads as "" for the texts and false for the zone flags, so no getter returns
     * null.
     */
    public Aviso(JSONObject aviso) {
        this.zona_malaga = aviso.optBoolean("zona_malaga");
        this.zona_marbella = aviso.optBoolean("zona_marbella");
        this.imagen = aviso.optString("imagen");
        this.title_es = aviso.optString("title_es");
        this.title_en = aviso.optString("title_en");
        this.text_es = aviso.optString("text_es");
        this.text_en = aviso.optString("text_en");
        this.url = aviso.optString("url");
    }

    public boolean isZonaMalaga() {
        return zona_malaga;
    }

    public boolean isZonaMarbella() {
        return zona_marbella;
    }

    public String getImagen() {
        return imagen;
    }

    public String getTitle_es() {
        return title_es;
    }

    public String getTitle_en() {
        return title_en;
    }

    public String getText_es() {
        return text_es;
    }

    public String getText_en() {
        return text_en;
    }

    public String getUrl() {
        return url;
    }
}
