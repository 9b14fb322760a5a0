/*
 * Builds stop rows in one of four layouts, chosen once per adapter by tipo. The four layouts are:
 * nearby stops with their distance and interchange line icons; favourite stops showing only the
 * lines in their filter; stops on a line diagram; and stops on a bus route, marked by which stops
 * hold buses. The constructor reads flagPortillo from the hosting activity and the theme, and
 * getView uses both to pick icons and colours. Callers supply bus positions through addIdParadaBus
 * before the list redraws, and every row that is built reports taps to OnParadaSelected.
 */
package com.bratevio.portilloavanza.Entities.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.TextViewPlus;

import java.util.ArrayList;

public class ParadaAdapter extends ArrayAdapter<Parada> {


    /**
     * Values for tipo. With any other value, getView returns convertView as given, with only a
     * click listener added.
     */
    public static final int TYPE_SINOPTICO = 0;
    public static final int TYPE_FAVORITO = 1;
    public static final int TYPE_PARADA_CERCANA = 2;
    public static final int TYPE_PARADA_BUS = 3;

    private final OnParadaSelected callback;
    private final ArrayList<Parada> items;
    /**
     * Nodo SAE ids of stops holding buses, appended by addIdParadaBus and never cleared here; an
     * entry of -1 makes every stop show the plain icon.
     */
    private final ArrayList<Integer> listaParadasBuses = new ArrayList<>();
    /**
     * Supplies the icon background colour for diagram and bus rows when tema is 1.
     */
    private final Linea lineaselected;
    private final int tipo;
    /**
     * Starts at -1; it is written only by setIdParadaBus and read only by the log call in getView.
     */
    private int idParadaBus;
    /**
     * Chooses between the red and blue bus icons and is passed to the interchange icon builders.
     */
    private boolean flagPortillo;

    private int tema = 1;

    public interface OnParadaSelected {
        void OnParadaSelected(Parada parada);
    }


    public ParadaAdapter(Context context, int tipo, Linea lineaselected, int textViewResourceId, ArrayList<Parada> objects, OnParadaSelected _callback) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.lineaselected = lineaselected;
        this.callback = _callback;
        this.tipo = tipo;

        // Falls back to true when the context is not a MainActivity (the cast throws) or when
        // isDatosPortillo throws.
        try {
            this.flagPortillo = ((MainActivity) context).isDatosPortillo();
        } catch (Exception ex) {
            this.flagPortillo = true;
        }
        // Only tema 1 colours icon backgrounds in getView.
        this.tema = PortilloAvanzaUtils.getTema(context);
        this.idParadaBus = -1;
    }

    public void setIdParadaBus(int idParadaBus) {
        this.idParadaBus = idParadaBus;
    }

    /**
     * Duplicates are kept; getView checks only membership.
     */
    public void addIdParadaBus(int idParadaBus) {
        this.listaParadasBuses.add(idParadaBus);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vista = convertView;
        // Each branch inflates a new layout and ignores convertView. A null item returns
        // convertView untouched, with no listener.
        Parada item = items.get(position);

        if (item != null) {
            if (tipo == TYPE_PARADA_CERCANA) {
                vista = LayoutInflater.from(getContext()).inflate(R.layout.row_view_parada_cercana, null);

                TextViewPlus nombre = vista.findViewById(R.id.nombre);
                nombre.setText(item.getNombre());

                TextViewPlus distanciaParada = vista.findViewById(R.id.distancia);
                // The distance is truncated to a whole number before the metros string is
                // appended, e.g. 152.8 becomes 152.
                distanciaParada.setText((int) item.getDistancia() + " " + getContext().getResources().getString(R.string.metros));

                LinearLayout parada = vista.findViewById(R.id.fila);
                parada.setContentDescription(item.getId() + " - " + item.getNombre() + " Distancia " + (int) item.getDistancia() + " " + getContext().getResources().getString(R.string.metros));
                vista.setId(item.getId());
                GridLayout gridLayout = vista.findViewById(R.id.filtros);

                // Computes the available width in dp minus 60. For 1080 px at density 3.0, 1080 /
                // 3.0 gives 360, since the compound division truncates back to int, and 300
                // remains.
                int anchodisponible = 0;
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                anchodisponible = metrics.widthPixels;
                anchodisponible /= metrics.density;
                anchodisponible -= 60;

                // Each line needs 17 + 10 = 27 dp. Twelve lines need 324 dp, so filas = 324 / 300
                // + 1 = 2, and the grid gets (300 / 27) * 2 - 2 = 20 columns.
                int numTotalLineas = item.getCorrespondencias().size();
                int anchoLinea = 17; //Posible width de linea
                int anchoNecesario = numTotalLineas * (anchoLinea + 10);
                int filas = (anchoNecesario / anchodisponible) + 1;
                // Each line icon is followed by a separator, hence two columns per line
                gridLayout.setColumnCount(((anchodisponible / (anchoLinea + 10)) * 2) - 2);
                gridLayout.setRowCount(filas);

                // The icon's top and bottom margins grow by 10dp per grid row, e.g. 20dp each for
                // two rows, so its spacing scales with the height of the icon grid.
                ImageView vista2 = vista.findViewById(R.id.icono);

                int margenDp = filas * 10;
                int margenPx = convertDpToPx(margenDp, vista2.getResources().getDisplayMetrics());
                LinearLayout.LayoutParams vistaParams = (LinearLayout.LayoutParams) vista2.getLayoutParams();
                vistaParams.setMargins(vistaParams.leftMargin, margenPx, vistaParams.rightMargin, margenPx);
                vista2.setLayoutParams(vistaParams);

                // Every interchange line gets an icon marked as in the filter, followed by a
                // spacer view of 2 by 45 px.
                for (int i = 0; i < item.getCorrespondencias().size(); i++) {
                    String nombreLinea = item.getCorrespondencias().get(i).toUpperCase();
                    TextView lineaFiltro = item.generarIconoLineaCorrespondencia(getContext(), nombreLinea, true, flagPortillo);
                    View texto2 = new TextView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, 45);
                    params.setMargins(0, 2, 0, 2); //left, top, right, bottom
                    texto2.setLayoutParams(params);
                    gridLayout.addView(lineaFiltro);
                    gridLayout.addView(texto2);
                }
            } else if (tipo == TYPE_SINOPTICO) {
                // Diagram row: the bus_stop image and the line's colour are set only under tema 1;
                // other themes keep the layout's own image.
                vista = LayoutInflater.from(getContext()).inflate(R.layout.row_view_parada, null);
                TextView text = vista.findViewById(R.id.text);
                text.setText(item.getNombre());
                LinearLayout parada = vista.findViewById(R.id.fila);
                parada.setContentDescription(item.getId() + " - " + item.getNombre());
                vista.setId(item.getId());
                ImageView vista2 = vista.findViewById(R.id.icono2);
                if (tema == 1) {
                    vista2.setImageResource(R.drawable.bus_stop);
                    vista2.setBackgroundColor(Color.parseColor(lineaselected.getColor()));
                }
            } else if (tipo == TYPE_FAVORITO) {


                vista = LayoutInflater.from(getContext()).inflate(R.layout.row_view_parada_cercana, null);
                TextViewPlus nombre = vista.findViewById(R.id.nombre);
                nombre.setText(item.getNombre());

                LinearLayout parada = vista.findViewById(R.id.fila);
                parada.setContentDescription(item.getNombre());
                vista.setId(item.getId());
                GridLayout gridLayout = vista.findViewById(R.id.filtros);

                // Uses the same width and grid sizing as the nearby-stop branch. The sizing counts
                // all correspondencias, even though fewer icons may be added below.
                int anchodisponible = 0;
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                anchodisponible = metrics.widthPixels;
                anchodisponible /= metrics.density;
                anchodisponible -= 60;

                int numTotalLineas = item.getCorrespondencias().size();
                int anchoLinea = 17; //Posible width de linea
                int anchoNecesario = numTotalLineas * (anchoLinea + 10);
                int filas = (anchoNecesario / anchodisponible) + 1;
                // Each line icon is followed by a separator, hence two columns per line
                gridLayout.setColumnCount(((anchodisponible / (anchoLinea + 10)) * 2) - 2);
                gridLayout.setRowCount(filas);

                ImageView vista2 = vista.findViewById(R.id.icono);

                int margenDp = filas * 10;
                int margenPx = convertDpToPx(margenDp, vista2.getResources().getDisplayMetrics());
                LinearLayout.LayoutParams vistaParams = (LinearLayout.LayoutParams) vista2.getLayoutParams();
                vistaParams.setMargins(vistaParams.leftMargin, margenPx, vistaParams.rightMargin, margenPx);
                vista2.setLayoutParams(vistaParams);

                // Only non-empty lines present in the stop's filtros get an icon, built with the
                // extra argument 25 and 3 px spacer margins. A favourite with no filtered lines
                // shows an empty grid.
                for (int i = 0; i < item.getCorrespondencias().size(); i++) {
                    String nombreLinea = item.getCorrespondencias().get(i).toUpperCase();
                    if (!nombreLinea.equals("")) {
                        boolean enFiltro = item.getFiltros().contains(nombreLinea);
                        if (enFiltro) {
                            TextView lineaFiltro = item.generarIconoLineaCorrespondencia(getContext(), nombreLinea, enFiltro, 25, flagPortillo);
                            View texto2 = new TextView(getContext());
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, 45);
                            params.setMargins(0, 3, 0, 3); //left, top, right, bottom
                            texto2.setLayoutParams(params);
                            gridLayout.addView(lineaFiltro);
                            gridLayout.addView(texto2);
                        }
                    }
                }
            } else if (tipo == TYPE_PARADA_BUS) {
                vista = LayoutInflater.from(getContext()).inflate(R.layout.row_view_parada_bus, null);
                TextView text = vista.findViewById(R.id.nombreParada);
                text.setText(item.getNombre());

                LinearLayout parada = vista.findViewById(R.id.fila);
                parada.setContentDescription(item.getId() + " - " + item.getNombre());
                vista.setId(item.getId());

                ImageView vista2 = vista.findViewById(R.id.icono);
                Log.e("ParadaAdapter", "Parada a tratar " + item.getNodoSae());
                Log.e("ParadaAdapter", "Parada siguiente " + idParadaBus);
                // Shows the plain icon when no bus stops are known or the list holds -1. Otherwise
                // a stop in the list gets the red icon if flagPortillo is set and the blue one if
                // not, and other stops keep the plain icon.
                if (listaParadasBuses.size() == 0) {
                    vista2.setImageResource(R.drawable.bus_stop3);
                } else if (listaParadasBuses.contains(-1)){
                    vista2.setImageResource(R.drawable.bus_stop3);
                } else {
                    if (listaParadasBuses.contains(item.getNodoSae())) {
                        if (flagPortillo) {
                            vista2.setImageResource(R.drawable.bus_stop2_rojo);
                        } else {
                            vista2.setImageResource(R.drawable.bus_stop2_azul);
                        }
                    } else {
                        vista2.setImageResource(R.drawable.bus_stop3);
                    }
                }
                if (tema == 1) {
                    vista2.setBackgroundColor(Color.parseColor(lineaselected.getColor()));
                }
            }

            // The listener captures item, so a tap reports the stop that was at this position when
            // the row was built.
            vista.setOnClickListener(v -> {
                if (callback != null) {
                    callback.OnParadaSelected(item);
                }
            });
        }


        return vista;

    }

    /**
     * Rounds rather than truncates, e.g. 20dp at density 2.625 is 52.5 px and becomes 53.
     */
    private int convertDpToPx(int dp, DisplayMetrics displayMetrics) {

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);

        return Math.round(px);
    }
}
