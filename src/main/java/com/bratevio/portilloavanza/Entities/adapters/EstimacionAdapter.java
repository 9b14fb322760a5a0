/*
 * Supplies one row per Estimacion showing its hora, inflating a new row_view_horaspaso layout each
 * time a row is requested.
 */
package com.bratevio.portilloavanza.Entities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bratevio.portilloavanza.Entities.Estimacion;
import com.bratevio.portilloavanza.R;

import java.util.ArrayList;

/**
 * Lists the hora of each Estimacion. estimaciones and filteredData both hold the list passed to the
 * constructor, so getCount, getItem and getView all read the same rows.
 */
public class EstimacionAdapter extends ArrayAdapter<Estimacion> implements Filterable {

    /**
     * getView reads rows from this field; because it is the same object as filteredData, any
     * position below getCount indexes it.
     */
    private final ArrayList<Estimacion> estimaciones;
    private final ArrayList<Estimacion> filteredData;
    private final int tipo;

    public EstimacionAdapter(Context context, int textViewResourceId, ArrayList<Estimacion> objects,int _tipo) {
        super(context, textViewResourceId, objects);
        this.estimaciones = objects;
        this.filteredData = objects;
        this.tipo = _tipo;

    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Estimacion getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id only identifies a row while the list keeps its order.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored: every call inflates a new row with no parent, so no view is
        // reused.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_view_horaspaso, null);
        Estimacion item = estimaciones.get(position);
        TextView texto = view.findViewById(R.id.hora);
        // A null entry still yields a row, left with the layout's own text.
        if (item != null) {
            texto.setText(item.getHora());
        }

        return view;
    }
}
