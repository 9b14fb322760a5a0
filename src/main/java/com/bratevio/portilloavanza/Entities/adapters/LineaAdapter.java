/*
 * Shows transport lines by name with a generated icon, lets the user narrow them by a name
 * substring, and reports taps through OnLineaSelected. lineas keeps the list passed to the
 * constructor and is never reassigned. filteredData starts as that same list and is swapped for
 * each filter result. getCount, getItem and getView all read filteredData, so the list view
 * follows the latest filter. getFilter returns one shared ItemFilter, and because it always
 * searches lineas, a wider query after a narrow one brings rows back.
 */
package com.bratevio.portilloavanza.Entities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.R;

import java.util.ArrayList;
import java.util.List;

public class LineaAdapter extends ArrayAdapter<Linea> implements Filterable {

    private final ArrayList<Linea> lineas;
    private ArrayList<Linea> filteredData;
    private final OnLineaSelected callback;

    /**
     * Receives the Linea of a tapped row; when the callback passed in is null, taps do nothing.
     */
    public interface OnLineaSelected {
        void onLineaSelected(Linea linea);
    }

    private final ItemFilter mFilter = new ItemFilter();

    public LineaAdapter(Context context, int textViewResourceId, ArrayList<Linea> objects, OnLineaSelected _callback) {
        super(context, textViewResourceId, objects);
        this.callback = _callback;
        this.lineas = objects;
        this.filteredData = objects;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Linea getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call and convertView is not reused, so the icon added to
        // icono below never piles up on a recycled row.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_view_linea, null);
        Linea item = filteredData.get(position);

        if (item != null) {
            TextView text = view.findViewById(R.id.text);
            text.setText(item.getNombre());
            LinearLayout icono = view.findViewById(R.id.icono);
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            int densidad_dpis = metrics.densityDpi;
            View iconResult;
            // The icon width is 35dp converted to pixels on every density, e.g. 70 px at a 2.0
            // density factor. Only the last argument to generarIconoLinea changes: 15 on
            // low-density screens and 60 otherwise.
            if (densidad_dpis != DisplayMetrics.DENSITY_LOW) {
                int anchoorig = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getContext().getResources().getDisplayMetrics());
                iconResult = item.generarIconoLinea(getContext(), anchoorig, 60);
            } else {
                int anchoorig = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getContext().getResources().getDisplayMetrics());
                iconResult = item.generarIconoLinea(getContext(), anchoorig, 15);
            }
            icono.addView(iconResult);
        }

        // The listener is attached even when item is null, and then hands null to the callback.
        view.setOnClickListener(v -> {
            if(callback!=null){
                callback.onLineaSelected(item);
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

            // Matching is a case-insensitive substring test; an empty constraint matches every
            // line, since every string contains the empty string.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Linea> list = lineas;

            int count = list.size();
            final ArrayList<Linea> nlist = new ArrayList<>(count);

            Linea linea;

            for (int i = 0; i < count; i++) {
                linea = list.get(i);
                if (linea.getNombre().toLowerCase().contains(filterString)) {
                    nlist.add(linea);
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

            // Replaces only the visible list; lineas stays whole for later filters.
            filteredData = (ArrayList<Linea>) results.values;

            notifyDataSetChanged();
        }
    }
}
