/*
 * Shows zones by name, narrows them by a case-insensitive substring through a shared ItemFilter,
 * and reports taps through OnZonaSelected. getCount, getItem and getView all read filteredData.
 * filteredData begins as the constructor's list and is swapped for each filter result, while every
 * filter pass searches zonas.
 */
package com.bratevio.portilloavanza.Entities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bratevio.portilloavanza.Entities.Zona;
import com.bratevio.portilloavanza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Zones filtered by name. zonas always keeps the full list and filteredData the rows shown.
 */
public class ZonaAdapter extends ArrayAdapter<Zona> implements Filterable {

    private final ArrayList<Zona> zonas;
    private ArrayList<Zona> filteredData;
    private final OnZonaSelected callback;

    /**
     * Receives the tapped Zona; with a null callback, taps do nothing.
     */
    public interface OnZonaSelected {
        void onZonaSelected(Zona zona);
    }

    private final ItemFilter mFilter = new ItemFilter();

    public ZonaAdapter(Context context, int textViewResourceId, ArrayList<Zona> objects, OnZonaSelected _callback) {
        super(context, textViewResourceId, objects);
        this.callback = _callback;
        this.zonas = objects;
        this.filteredData = objects;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Zona getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current filtered list, so the same id can name a different zone
        // after filtering.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_view_zona, null);
        Zona item = filteredData.get(position);

        if (item != null) {
            TextView text = view.findViewById(R.id.text);
            text.setText(item.getNombre());
        }

        // Attached even for a null entry, which then reaches the callback as null.
        view.setOnClickListener(v -> {
            if(callback!=null){
                callback.onZonaSelected(item);
            }
        });
        return view;

    }

    public Filter getFilter() {

        return mFilter;

    }

    private class ItemFilter extends Filter {

        // Invoked in a worker thread to filter the data according to the
        // constraint.

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both sides are lowercased, so CENTRO and centro match the same zones; an empty
            // constraint keeps them all.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Zona> list = zonas;

            int count = list.size();
            // Sized to the full list, since at most every zone can match.
            final ArrayList<Zona> nlist = new ArrayList<>(count);

            Zona zona;

            for (int i = 0; i < count; i++) {
                zona = list.get(i);
                if (zona.getNombre().toLowerCase().contains(filterString)) {
                    nlist.add(zona);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;

        }

        // Invoked in the UI thread to publish the filtering results in the
        // user interface.

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {

            // The new list object replaces filteredData while zonas is untouched, so clearing the
            // filter restores every zone.
            filteredData = (ArrayList<Zona>) results.values;

            notifyDataSetChanged();
        }
    }
}
