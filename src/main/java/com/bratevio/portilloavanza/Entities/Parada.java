/*
 * Represents a stop that is stored in an ORMLite table keyed by nodosae and can also be carried as
 * Java-serialized bytes. It is built in one of three ways: from JSON, from explicit values, or by
 * ORMLite through the no-argument constructor. When the activity reports Portillo data, the JSON
 * constructor leaves out the lines that the activity marks as Marbella lines. The icon methods
 * turn a line name into a square coloured TextView sized by the tam field, which the five-argument
 * call sets and the four-argument call reuses. Equality and hashing use id_parada, not the table
 * key.
 */
package com.bratevio.portilloavanza.Entities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevio.portilloavanza.MainActivity;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Parada implements Serializable {

    /**
     * Primary key column. The explicit-values constructor sets it equal to id_parada, while JSON
     * supplies it separately under "nodosae".
     */
    @DatabaseField(id = true, columnName = "id_parada_nodesae")
    private int nodosae;

    @DatabaseField(columnName = "id_parada")
    private int id_parada;

    @DatabaseField(columnName = "usuario")
    private String usuario;

    @DatabaseField(columnName = "latitud")
    private double latitud;

    @DatabaseField(columnName = "longitud")
    private double longitud;

    @DatabaseField(columnName = "nombre")
    private String nombre;
    /**
     * Not annotated, so it is not stored in the table; only the explicit-values constructor sets
     * it.
     */
    private double distancia;

    /**
     * Stored as a serialized blob, so the list and its String elements must stay Serializable.
     */
    @DatabaseField(columnName = "correspondencias", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> correspondencias;

    @DatabaseField(columnName = "filtros", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> filtros;

    // Atributo para almacene el tamaño de los iconos
    int tam = 0;

    /**
     * Not a column; it starts false on every new or loaded instance until setFavorita is called.
     */
    private boolean favorita;

    /**
     * Transient, so serializeObject skips it and a deserialized stop has a null activity until
     * setActivity is called.
     */
    private transient MainActivity activity;

    // Creamos un constructor sin parametros
    // para poder crear una instancia
    // desde una base de datos.
    public Parada() {
        // Starting with empty lists means a freshly built instance never returns null from the
        // list getters before ORMLite fills them.
        correspondencias = new ArrayList<String>();
        filtros = new ArrayList<>();
    }

    /**
     * Copies id_parada into nodosae so both keys match, and replaces null lists with empty ones.
     */
    public Parada(int id_parada, String nombre, double longitud, double latitud,
                  double distancia, ArrayList<String> correspondencias,
                  ArrayList<String> filtros, MainActivity ma) {

        activity = ma;
        this.id_parada = id_parada;
        this.nodosae = id_parada;
        this.nombre = nombre;
        this.longitud = longitud;
        this.latitud = latitud;
        this.distancia = distancia;

        if (correspondencias == null) {
            this.correspondencias = new ArrayList<>();
        } else this.correspondencias = correspondencias;

        if (filtros == null) {
            this.filtros = new ArrayList<>();
        } else {
            this.filtros = filtros;
        }
    }

    /**
     * The keys "id" and "nodosae" are required: a missing one throws, the exception is printed,
     * and the fields after it stay unset. The keys "name", "longitud" and "latitud" are skipped
     * when absent or null. The activity must be non-null whenever "lineas" is present.
     */
    public Parada(JSONObject obj, MainActivity activity) {
        correspondencias = new ArrayList<String>();
        filtros = new ArrayList<>();
        try {
            this.activity = activity;
            id_parada = obj.getInt("id");
            nodosae = obj.getInt("nodosae");
            if(!obj.isNull("name")) nombre = obj.getString("name");
            if(!obj.isNull("longitud"))longitud = obj.getDouble("longitud");
            if(!obj.isNull("latitud")) latitud = obj.getDouble("latitud");
            if(!obj.isNull("lineas")) {
                JSONArray lineas = obj.getJSONArray("lineas");
                for (int i = 0; i<lineas.length();i++) {
                    String idLinea = lineas.getJSONObject(i).getString("id");
                    // For example, with Portillo data and a line "M1" that esLineaMarbella reports
                    // true for, "M1" is dropped. Without Portillo data, every line id is kept.
                    if(activity.isDatosPortillo()) {
                        if(!activity.esLineaMarbella(idLinea)) {
                            correspondencias.add(idLinea);
                        }
                    } else correspondencias.add(idLinea);
                }
            }
        } catch(JSONException jsonExc) {
            jsonExc.printStackTrace();
        }

    }

    /**
     * Returns null on any failure, including bytes that hold something other than a Parada,
     * because the cast is inside the try.
     */
    public static Parada deserializeObject(byte[] b) {
        try {
            ObjectInputStream o = new ObjectInputStream(
                    new ByteArrayInputStream(b));
            Object object = o.readObject();
            o.close();
            return (Parada) object;
        } catch (Exception cnfe) {
            return null;
        }
    }

    public int getNodoSae() {
        return nodosae;
    }

    public void setNodoSae(int _nodo) {
        this.nodosae = _nodo;
    }

    public boolean isFavorita() {
        return this.favorita;
    }

    public void setFavorita(boolean fav) {
        this.favorita = fav;
    }

    public int getId() {
        return id_parada;
    }

    public void setId(int id) {
        this.id_parada = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nom) {
        this.nombre = nom;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud (double latitud) {
        this.latitud = latitud;
    }

    public double getDistancia() {
        return distancia;
    }

    public ArrayList<String> getCorrespondencias(){
        return correspondencias;
    }

    public void setCorrespondencias(ArrayList<String> correspondencias) {
        this.correspondencias = correspondencias;
    }

    public ArrayList<String> getFiltros() {
        return filtros;
    }

    public void setFiltros(ArrayList<String> f) {
        this.filtros = f;
    }

    /**
     * Writes this object without activity, since it is transient; logs the error and returns null
     * if writing fails.
     */
    public byte[] serializeObject() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutput os = null;
        try {
            os = new ObjectOutputStream(out);
            os.writeObject(this);
            // Get the bytes of the serialized object
            os.close();
            return out.toByteArray();

        } catch (IOException e) {
            Log.e("serializeObject", "error", e);
            return null;
        }

    }

    public TextView generarIconoLineaCorrespondencia(Context context, String nombLinea, boolean lineaActiva, int tam, boolean omitirMarbella) {
        // Converts the dp size to pixels and keeps it in the field, so later four-argument calls
        // on this stop reuse it. For example, 30 dp at density 2.0 gives 60 px.
        this.tam =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tam,
                        context.getResources().getDisplayMetrics());
        return generarIconoLineaCorrespondencia(context, nombLinea, lineaActiva, omitirMarbella);
    }

    public TextView generarIconoLineaCorrespondencia(Context context, String _nombLinea, boolean _lineaActiva, boolean _omitirMarbella) {
        Resources r = context.getResources();

        // Zero means no size has been set yet, so it falls back to 25 dp.
        if(tam==0) {
            tam =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
                            r.getDisplayMetrics());
        }

        String colorFondo="#bbbbbb";
        // Inactive lines are grey. Active lines are red unless Marbella is not omitted, an
        // activity is set and it reports the line as Marbella, in which case they are blue.
        if(_lineaActiva) {
            if(_omitirMarbella || activity == null || !activity.esLineaMarbella(_nombLinea)) colorFondo = "#ff0000";
            else colorFondo = "#0000ff";
        }

        TextView tv = new TextView(context);

        // For example, tam 50 gives a 48×48 view; with 1 px side margins it fills 50 px across.
        // The text size is 50/2.1, about 23.8 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                tam-2,
                tam-2);
        params.setMargins(1, 3, 1, 3);
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER);

        tv.setTextColor(Color.parseColor("#ffffff"));
        tv.setText(_nombLinea);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tam/2.1f);
        tv.setMaxLines(1);

        // If the colour fails to parse, the error is printed and the view is returned without a
        // background.
        try{
            ShapeDrawable cd = new ShapeDrawable();
            cd.getPaint().setColor(Color.parseColor(colorFondo));
            tv.setBackgroundDrawable(cd);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return tv;
    }

    @Override
    public String toString() {
        // Keeps the text before the first "-": "Centro-Norte" gives "Centro", and a name with no
        // dash is returned whole.
        return getNombre().split("-")[0];
    }


    @Override
    public boolean equals(Object obj) {
        // Two stops are equal when their id_parada matches, which keeps this consistent with
        // hashCode.
        return obj instanceof Parada && id_parada==((Parada)obj).getId();
    }

    @Override
    public int hashCode() {
        return id_parada;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public void setActivity(MainActivity main) {
        this.activity = main;
    }
}
