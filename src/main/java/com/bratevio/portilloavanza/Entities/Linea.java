/*
 * Serializable line description, built either from JSON that accepts two names for some keys or
 * from explicit values, that can render itself as a colored square TextView showing its id.
 * trayectos is transient, so a deserialized Linea has null trayectos until setTrayectos is called.
 */
package com.bratevio.portilloavanza.Entities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Linea implements Serializable {

    public Linea(){}

    private String zona;
    private String id_linea;
    private String nombre;
    private String label;
    private String color;
    private String fontcolor;
    private String tipo;
    private int nodosae;
    private int usuario;

    private transient ArrayList<Trayecto> trayectos;

    /**
     * Prefers "id" over "id_linea" and "name" over "nombre". Without "zona" the colors take fixed
     * defaults; a "color" key always overrides the background and sets the font to "#ffffff". If
     * "zona" is present and "color" is absent, color and fontcolor stay null. label and tipo are
     * never set here, and nodosae and usuario stay 0 when absent.
     */
    public Linea(JSONObject jsonO) {
        try {
            if (jsonO.has("id")) {
                id_linea = jsonO.getString("id");
            } else if (jsonO.has("id_linea")) {
                id_linea = jsonO.getString("id_linea");
            }
            if (jsonO.has("name")) {
                nombre = jsonO.getString("name");
            } else if (jsonO.has("nombre")) {
                nombre = jsonO.getString("nombre");
            }

            if (jsonO.has("zona")) {
                zona = jsonO.getString("zona");
            } else {
                color = "#D3D3D3";
                fontcolor = "#ffffff";
            }

            if (jsonO.has("color")) {
                color = jsonO.getString("color");
                fontcolor = "#ffffff";
            }
            if (jsonO.has("nodosae")) {
                nodosae = jsonO.getInt("nodosae");
            }
            if (jsonO.has("usuario")) {
                usuario = jsonO.getInt("usuario");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets label, tipo and trayectos, which the JSON constructor never sets, and leaves zona,
     * nodosae and usuario at their defaults.
     */
    public Linea(String id_linea, String label, String nombre, String color, String fontcolor, String tipo, ArrayList<Trayecto> trayectos) {
        this.id_linea = id_linea;
        this.label = label;
        this.nombre = nombre;
        this.color = color;
        this.tipo = tipo;
        this.fontcolor = fontcolor;
        this.trayectos = trayectos;
    }

    public String getZona() {
        return zona;
    }

    public String getIdLinea() {
        return id_linea;
    }

    public String getLabel() {

        return label;
    }

    public String getNombre() {
        return nombre;
    }

    public String getColor() {
        return color;
    }

    public String getFontColor() {
        return fontcolor;
    }

    public String getTipo() {
        return tipo;
    }

    public ArrayList<Trayecto> getTrayectos() {
        return trayectos;
    }

    public void setTrayectos(ArrayList<Trayecto> trayectos) {
        this.trayectos = trayectos;
    }

    /**
     * Builds a square icon 2 px smaller than width, with 2 px side margins, centered text half the
     * width in pixels, and a ShapeDrawable background in color. Width 40 gives a 38 by 38 box with
     * 20 px text; width 41 gives 39 by 39 with 20 px, by integer division. Color.parseColor throws
     * if color or fontcolor is not a valid color string.
     */
    public TextView generarIconoLinea(Context context, int width, int padding) {
        TextView textView = new TextView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width - 1 - 1, width
                - 1 - 1);
        layoutParams.setMargins(2, 0, 2, 0);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor(fontcolor));
        textView.setText(id_linea);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 2);

        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.getPaint().setColor(Color.parseColor(color));
        textView.setBackgroundDrawable(shapeDrawable);

        return textView;
    }

    public int getNodosae() {
        return nodosae;
    }

    public int getUsuario() {
        return usuario;
    }
}
