/*
 * Lets the user choose a trip origin and destination and opens them in Google Maps as a transit
 * route. Each field takes typed text with street autocompletion, a pick from a suggestion dialog,
 * or the localized "my location" string, and the swap button exchanges the two. On search, buscar
 * checks the pair, coordenadas replaces suggestion names with coordinates from a parallel resource
 * array, and a "my location" end waits for a Localizar result before abrirGoogleMaps builds the
 * intent. Every handler shares the activity captured in onCreate and the views found in
 * onCreateView.
 */
package com.bratevio.portilloavanza.ComoLlegar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.Localizar;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;

import java.util.Objects;

public class ComoLlegar extends Fragment {

    public static final String TAG = "HowToArriveFragment";
    /**
     * Layout inflated in onCreateView; the setup methods find every view through it, so they can
     * only run after inflation.
     */
    private View rootView;

    private AutoCompleteTextView origen;
    private AutoCompleteTextView destino;
    private ImageView btn_intercambiar;
    private ImageView btn_origin;
    private ImageView btn_destino;
    /**
     * Host activity captured in onCreate and used for assets, theme checks, dialogs, progress and
     * launching Maps; the cast throws if the fragment is hosted by any other activity type.
     */
    private MainActivity activity;

    public ComoLlegar() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.como_llegar, container, false);

        // Buttons are set up first because setUpTheme, reached from setUpAutocompleteTextViews,
        // tints btn_intercambiar, btn_origin and btn_destino and needs them already assigned.
        setUpBotones();
        setUpAutocompleteTextViews();


        return rootView;
    }

    private void setUpBotones() {
        //IMAGEVIEWS
        btn_intercambiar = rootView.findViewById(R.id.btn_intercambiar);
        btn_intercambiar.setOnClickListener(v -> invertir());

        //BUTTONS
        Button search = rootView.findViewById(R.id.btn_search);
        search.setOnClickListener(v -> buscar());
        // Only theme 1 recolors the search button, picking one of two fixed colors by
        // activity.isDatosPortillo(); other themes keep the layout's background.
        if (PortilloAvanzaUtils.getTema(activity) == 1) {
            if (activity.isDatosPortillo()) {
                search.setBackgroundColor(Color.parseColor("#DA291C"));
            } else {
                search.setBackgroundColor(Color.parseColor("#0070C0"));
            }
        }

        btn_origin = rootView.findViewById(R.id.btn_origin);
        btn_origin.setOnClickListener(v -> mostrarListaOrigen());
        btn_destino = rootView.findViewById(R.id.btn_destino);
        btn_destino.setOnClickListener(v -> mostrarListaDestino());
    }

    private void setUpAutocompleteTextViews() {
        origen = rootView.findViewById(R.id.campo1);
        origen.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/CenturyGothic.ttf"));
        // Touching a field that holds the "my location" text clears it for typing; returning false
        // leaves the touch unconsumed, so the view still handles it for focus and editing.
        origen.setOnTouchListener((v, event) -> {
            if (origen.getText().toString().equals(getResources().getString(R.string.miubicacion))) {
                origen.setText("");
            }
            return false;
        });

        destino = rootView.findViewById(R.id.campo2);
        destino.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/CenturyGothic.ttf"));
        destino.setOnTouchListener((v, event) -> {
            if (destino.getText().toString().equals(getResources().getString(R.string.miubicacion))) {
                destino.setText("");
            }
            return false;
        });

        setUpTheme();

        // One adapter over the street-name array feeds autocompletion in both fields.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.calles, R.layout.simple_spinner_dropdown_item);
        origen.setAdapter(adapter);
        destino.setAdapter(adapter);
    }

    private void setUpTheme() {
        // Themes 2, 3 and 4 apply R.color.amarillo, R.color.blanco and R.color.rojo to hint, text
        // and icon tint; any other value, including 1, gives gray_oscuro hints and icons with
        // negro text. requireNonNull throws if the fragment has no context.
        switch (PortilloAvanzaUtils.getTema(getContext())) {
            case 2:
                origen.setHintTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.amarillo));
                origen.setTextColor(ContextCompat.getColor(getContext(), R.color.amarillo));
                destino.setHintTextColor(ContextCompat.getColor(getContext(), R.color.amarillo));
                destino.setTextColor(ContextCompat.getColor(getContext(), R.color.amarillo));
                btn_intercambiar.setColorFilter(ContextCompat.getColor(getContext(), R.color.amarillo));
                btn_origin.setColorFilter(ContextCompat.getColor(getContext(), R.color.amarillo));
                btn_destino.setColorFilter(ContextCompat.getColor(getContext(), R.color.amarillo));
                break;
            case 3:
                origen.setHintTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.blanco));
                origen.setTextColor(ContextCompat.getColor(getContext(), R.color.blanco));
                destino.setHintTextColor(ContextCompat.getColor(getContext(), R.color.blanco));
                destino.setTextColor(ContextCompat.getColor(getContext(), R.color.blanco));
                btn_intercambiar.setColorFilter(ContextCompat.getColor(getContext(), R.color.blanco));
                btn_origin.setColorFilter(ContextCompat.getColor(getContext(), R.color.blanco));
                btn_destino.setColorFilter(ContextCompat.getColor(getContext(), R.color.blanco));
                break;
            case 4:
                origen.setHintTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.rojo));
                origen.setTextColor(ContextCompat.getColor(getContext(), R.color.rojo));
                destino.setHintTextColor(ContextCompat.getColor(getContext(), R.color.rojo));
                destino.setTextColor(ContextCompat.getColor(getContext(), R.color.rojo));
                btn_intercambiar.setColorFilter(ContextCompat.getColor(getContext(), R.color.rojo));
                btn_origin.setColorFilter(ContextCompat.getColor(getContext(), R.color.rojo));
                btn_destino.setColorFilter(ContextCompat.getColor(getContext(), R.color.rojo));
                break;
            default:
                origen.setHintTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.gris_oscuro));
                origen.setTextColor(ContextCompat.getColor(getContext(), R.color.negro));
                destino.setHintTextColor(ContextCompat.getColor(getContext(), R.color.gris_oscuro));
                destino.setTextColor(ContextCompat.getColor(getContext(), R.color.negro));
                btn_intercambiar.setColorFilter(ContextCompat.getColor(getContext(), R.color.gris_oscuro));
                btn_origin.setColorFilter(ContextCompat.getColor(getContext(), R.color.gris_oscuro));
                btn_destino.setColorFilter(ContextCompat.getColor(getContext(), R.color.gris_oscuro));
        }
    }


    /**
     * Swaps the two fields while keeping the entry convention: a non-empty value other than "my
     * location" gets one trailing space if it lacks one. Example: origen "Centro", destino ""
     * gives origen "" and destino "Centro ". Both texts are read before either field is written,
     * so the second assignment still uses the old origin.
     */
    private void invertir() {
        String aux1 = origen.getText().toString();
        String aux2 = destino.getText().toString();

        if (aux2.equals("")) {
            origen.setText(destino.getText().toString());
        } else if (aux2.equals(getResources().getString(R.string.miubicacion)) || aux2.endsWith(" ")) {
            origen.setText(destino.getText().toString());
        } else {
            origen.setText((destino.getText().toString() + " "));
        }

        if (aux1.equals("")) {
            destino.setText(aux1);
        } else if (aux1.equals(getResources().getString(R.string.miubicacion)) || aux1.endsWith(" ")) {
            destino.setText(aux1);
        } else {
            destino.setText((aux1 + " "));
        }
    }

    /**
     * Lists the sugerencias array in a dialog; entry 0 is copied as is, and any other entry gets a
     * trailing space, matching what invertir produces. coordenadas trims before matching, so the
     * space does not affect the lookup.
     */
    private void mostrarListaDestino() {
        final String[] items = getResources().getStringArray(
                R.array.sugerencias);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.seledestino) + ":");
        builder.setItems(items, (dialog, item) -> {
            if (item != 0) {
                destino.setText((items[item] + " "));
            } else {
                destino.setText(items[item]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Origin-field counterpart of mostrarListaDestino, with the same index-0 rule.
     */
    private void mostrarListaOrigen() {
        final String[] items = getResources().getStringArray(
                R.array.sugerencias);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.seleorigen) + ":");
        builder.setItems(items, (dialog, item) -> {
            if (item != 0) {
                origen.setText((items[item] + " "));
            } else {
                origen.setText(items[item]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each text is cut to its first 100 characters, so a 130-character entry keeps characters 0 to
     * 99. The equality check compares the texts as they stand, trailing spaces included, so
     * "Centro " and "Centro" count as different.
     */
    private void buscar() {
        String aux1 = origen.getText().toString();
        String aux2 = destino.getText().toString();
        if (aux1.length() > 100)
            aux1 = aux1.substring(0, 100);
        if (aux2.length() > 100)
            aux2 = aux2.substring(0, 100);
        if (aux1.equals("")
                || aux2.equals("")) {
            // If either field is empty, a notice is shown and its callback makes the activity go
            // back.
            PortilloAvanzaUtils.alert(R.string.aviso, R.string.direcciones,
                    activity, () -> activity.onBackPressed());
        } else if (aux1.equals(aux2)) {
            PortilloAvanzaUtils.alert(R.string.error,R.string.direccionesIguales,
                    activity, () -> activity.onBackPressed());
        } else {
            // If neither side is "my location", both are resolved and Maps opens at once. Equal
            // texts were already rejected, so at most one side can be "my location" below.
            if (!(aux1.equals(getResources().getString(R.string.miubicacion)) || aux2.equals(getResources().getString(
                    R.string.miubicacion)))) {
                aux1 = coordenadas(aux1);
                aux2 = coordenadas(aux2);
                abrirGoogleMaps(aux1, aux2);
            } else {
                if (aux1.equals(getResources().getString(R.string.miubicacion))) {
                    // The destination is resolved before the asynchronous lookup, and the callback
                    // turns the returned Location into the origin "latitude,longitude", e.g.
                    // "36.72,-4.42".
                    final String finalAux2 = coordenadas(aux2);
                    new Localizar(getActivity(), new Localizar.OnLocationSuccess() {
                        @Override
                        public void onLocationSuccess(Location l) {
                            String aux1 = String.valueOf(l.getLatitude()) + ","
                                    + String.valueOf(l.getLongitude());
                            abrirGoogleMaps(aux1, finalAux2);
                        }

                        @Override
                        public void OnLocationError(int error) {
                            // When the lookup fails, progress is hidden and an error alert
                            // replaces the route; Maps is not opened.
                            activity.hideProgress();
                            PortilloAvanzaUtils.alert(R.string.error, R.string.errorlocaliza, getContext());
                        }
                    }, true);
                } else if (aux2.equals(getResources().getString(R.string.miubicacion))) {
                    // Same flow with the roles reversed: the origin is resolved first and the
                    // device position becomes the destination.
                    final String finalAux1 = coordenadas(aux1);
                    new Localizar(getActivity(), new Localizar.OnLocationSuccess() {
                        @Override
                        public void onLocationSuccess(Location l) {
                            String aux2 = String.valueOf(l.getLatitude()) + ","
                                    + String.valueOf(l.getLongitude());
                            abrirGoogleMaps(finalAux1, aux2);
                        }

                        @Override
                        public void OnLocationError(int error) {
                            activity.hideProgress();
                            PortilloAvanzaUtils.alert(R.string.error, R.string.errorlocaliza, getContext());
                        }
                    }, true);
                }

            }
        }

    }

    /**
     * Opens the route only when the Maps app is installed; otherwise nothing happens and no
     * message is shown. Uri.encode leaves commas unescaped so "lat,lng" pairs stay intact while
     * spaces and other characters in place names are percent-encoded, and setClassName sends the
     * intent straight to the Maps activity.
     */
    private void abrirGoogleMaps(String aux1, String aux2) {
        if (activity.isGoogleMapsInstalled()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://maps.google.com/maps?saddr=" + Uri.encode(aux1, ",") + "&daddr=" + Uri.encode(aux2, ",")
                            + "&dirflg=r&view=text&t=m&lci=transit&z=14"));
            intent.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");
            activity.startActivity(intent);
        }
    }

    /**
     * Looks names up in two parallel arrays: index i of sugerencias_coords belongs to index i of
     * sugerencias. The input is trimmed first, so "Centro " matches a suggestion "Centro"; with no
     * match the original untrimmed text is returned and goes to Maps as an address.
     */
    private String coordenadas(String lugar) {
        String[] sugerencias = getResources().getStringArray(
                R.array.sugerencias);
        String[] coordenadas = getResources().getStringArray(
                R.array.sugerencias_coords);
        String lugarLimpio = lugar.trim();
        for (int i = 0; i < sugerencias.length; i++) {
            if (lugarLimpio.equals(sugerencias[i].trim())) {
                return coordenadas[i];
            }
        }
        return lugar;
    }
}
