/*
 * Lists route entries by name, inflating a fresh row_view_trayecto for each call, and passes the
 * tapped Trayecto to OnTrayectoSelected.
 */
package com.bratevio.portilloavanza.Entities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.R;

import java.util.ArrayList;

public class TrayectoAdapter extends ArrayAdapter<Trayecto> {

    private final ArrayList<Trayecto> items;
    private final OnTrayectoSelected callback;

    public TrayectoAdapter(Context context, Linea lineaSelected, ArrayList<Trayecto> objects, OnTrayectoSelected _callback) {
        // The row layout is fixed here, so callers pass no resource id.
        super(context, R.layout.row_view_trayecto, objects);
        this.items = objects;
        this.callback = _callback;
    }

    public interface OnTrayectoSelected {
        void OnTrayectoSelected(Trayecto trayecto);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Trayecto item = items.get(position);
        View vista = convertView;
        // For a null entry, the convertView passed in is returned as is, without a listener.
        if (item != null) {
            vista = LayoutInflater.from(getContext()).inflate(R.layout.row_view_trayecto, null);
            TextView text = vista.findViewById(R.id.text);
            text.setText(item.getNombre());
            // Taps are ignored when the adapter was built with a null callback.
            vista.setOnClickListener(v -> {
                if(callback!=null){
                    callback.OnTrayectoSelected(item);
                }
            });
        }

        return vista;

    }

}
