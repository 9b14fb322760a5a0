/*
 * Home screen that combines a slider of notices with six buttons: arrival-time search, favourites,
 * nearby stops, line information, the fares web page and Google Maps transit directions. Notices
 * come from MainActivity's cache unless avisos30MinOld reports that they are stale. In that case
 * AvisosREST downloads them, the activity's cache and sync date are updated, and the slider is
 * filled. Only notices flagged for the Marbella zone are shown, in English or Spanish depending on
 * the app language; when there are none, a placeholder slide appears. Every button except the
 * directions one clears the activity's datos-portillo flag before it leaves the screen.
 */
package com.bratevio.portilloavanza.Home;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.daimajia.slider.library.SliderLayout;
import com.bratevio.portilloavanza.Entities.Aviso;
import com.bratevio.portilloavanza.Favoritos.ParadasFavoritas;
import com.bratevio.portilloavanza.InformacionLineas.SeleccionLinea;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.ParadasCercanas.TabParadasCercanas;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.TiemposLlegada.BuscarParadaYSeleccionarLinea;
import com.bratevio.portilloavanza.Utils.Localizar;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.TextSliderView;
import com.bratevio.portilloavanza.WS.AvisosREST;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment con los avisos y botones principales para ir a las distintas funcionalidades.
 */
public class HomeMarbella extends Fragment {

    private View rootView;

    private SliderLayout sliderShow;
    /**
     * Collects each slide added by parsearAvisos, including the placeholder; it is recreated on
     * every setUpSliderAvisos call.
     */
    private ArrayList<TextSliderView> array_slider;
    /**
     * Set in onCreate; the download callbacks check it for null before they touch the UI.
     */
    private MainActivity activity;


    private static final String TAG = "HomeMarbella";

    public HomeMarbella() {
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_marbella, container, false);
        setUpButtons();
        setUpSliderAvisos();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureFirebase();
    }

    private void setUpButtons() {
        setUpTiemposLlegada();
        setUpFavoritos();
        setUpParadasCercanas();
        setUpInfoLineas();
        setUpTarifasBonos();
        setUpComoLlegar();
    }

    /**
     * Muestra la pantalla de buscar parada para acceder a su información
     */
    private void setUpTiemposLlegada() {
        LinearLayout btn_time_arrival = rootView.findViewById(R.id.btn_time_arrival);
        btn_time_arrival.setOnClickListener(v -> {
            activity.setDatosPortillo(false);
            BuscarParadaYSeleccionarLinea buscarParadaYSeleccionarLinea = new BuscarParadaYSeleccionarLinea();
            activity.transitionToFragment(buscarParadaYSeleccionarLinea, "TimeArrivalSearchStopFragment", true, false);
        });

    }

    /**
     * Muestra la pantalla de paradas favoritas
     */
    private void setUpFavoritos() {
        LinearLayout btn_favorites_stops = rootView.findViewById(R.id.btn_favourites_stops);
        btn_favorites_stops.setOnClickListener(view -> {
            activity.setDatosPortillo(false);
            ParadasFavoritas paradasFavoritas = new ParadasFavoritas();
            activity.transitionToFragment(paradasFavoritas, ParadasFavoritas.TAG, true, false);
        });
    }

    private void setUpParadasCercanas() {
        LinearLayout btn_near_stops = rootView.findViewById(R.id.btn_near_stops);
        btn_near_stops.setOnClickListener(view -> {
            // Localizar resolves the position asynchronously; the flag is cleared and the
            // nearby-stops tabs open only on success, and any error shows an alert instead.
            new Localizar(getActivity(), new Localizar.OnLocationSuccess() {
                @Override
                public void onLocationSuccess(Location location) {
                    activity.setDatosPortillo(false);
                    TabParadasCercanas tabParadasCercanas = TabParadasCercanas.newInstance(location);
                    activity.transitionToFragment(tabParadasCercanas, "NearStopsTabsFragment", true, false);
                }

                @Override
                public void OnLocationError(int errorCode) {
                    PortilloAvanzaUtils.alert(R.string.error, R.string.errorlocaliza, getContext());
                }
            });
        });
    }

    /**
     * Da funcionalidad al boton de la seccion de INFORMACION DE LINEAS
     */
    private void setUpInfoLineas() {
        LinearLayout btn_information_routes = rootView.findViewById(R.id.btn_information_routes);
        btn_information_routes.setOnClickListener(view -> {
            activity.setDatosPortillo(false);
            // Unlike the other buttons, this one also clears the bus-locating flag before opening
            // line selection.
            activity.setLocalizaBus(false);
            SeleccionLinea seleccionLinea = new SeleccionLinea();
            activity.transitionToFragment(seleccionLinea, "InformationRoutesFragment", true, false);
        });
    }

    /**
     * Da funcionalidad al boton de la seccion de BONOS
     */
    private void setUpTarifasBonos() {
        LinearLayout btn_tarifas_bonos = rootView.findViewById(R.id.btn_tarifas_bonos);
        btn_tarifas_bonos.setOnClickListener(view -> {
            // The fares page opens in an external app in a new task rather than inside this
            // activity.
            String url = "https://bus-company.example/es/tarifas-y-titulos-de-transporte";
            activity.setDatosPortillo(false);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        });
    }

    /**
     * Da funcionalidad al boton de la seccion de como llegar
     */
    private void setUpComoLlegar() {
        LinearLayout btn_como_llegar = rootView.findViewById(R.id.btn_como_llegar);
        btn_como_llegar.setOnClickListener(view -> abrirGoogleMaps());
    }

    /**
     * Abre Google Maps, si esta instalado, para calcular una ruta en transporte publico
     */
    private void abrirGoogleMaps() {
        try {
            // Nothing happens when Maps is not installed, and any exception while launching is
            // only printed.
            if (activity.isGoogleMapsInstalled()) {
                // Origin and destination are left blank, and dirflg=r requests public-transport
                // directions.
                String indicacion = "http://maps.google.com/maps?saddr= " + "&daddr= " + "&dirflg=r"+ "&view=text&t=m&lci=transit&z=14";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(indicacion));
                // Fixing the component sends the intent straight to the Maps activity instead of
                // offering a chooser or a browser.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Permite mostrar los avisos de Marbella
     */
    private void setUpSliderAvisos() {
        sliderShow = rootView.findViewById(R.id.slider);
        // Each slide stays for 6000 ms when auto-cycling is active.
        sliderShow.setDuration(6000);
        array_slider = new ArrayList<TextSliderView>();
        // Stale or cached, both paths clear existing slides before adding, so a recreated view
        // does not duplicate notices.
        if (activity.avisos30MinOld()) {
            descargarAvisos();
        } else {
            sliderShow.removeAllSliders();
            parsearAvisos(activity.getListaAvisos());
        }
    }

    /**
     *  Descarga los avisos del servidor y los muestra; si falla, muestra un slider sin avisos
     */
    private void descargarAvisos() {
        sliderShow.removeAllSliders();
        AvisosREST.getAvisos(new AvisosREST.OnGetAvisosCallback() {
            @Override
            public void onGetAvisos(ArrayList<Aviso> data) {
                // The callback may arrive off the main thread, so the slider and the activity
                // cache are updated through runOnUiThread.
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        // The sync date and cache are updated only on success; on either error
                        // branch the previous cache is kept.
                        activity.setLastSyncDateAvisos(new Date());
                        activity.setListaAvisos(data);
                        parsearAvisos(data);
                    });
            }

            @Override
            public void onGetAvisosError(int errorCode) {
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        Log.d("descargarAvisos", "onGetAvisosError " + errorCode);
                        // On failure, a single placeholder slide is shown and cycling stops.
                        sliderShow.setVisibility(View.VISIBLE);
                        sliderShow.addSlider(sinAvisos());
                        sliderShow.stopAutoCycle();
                    });
            }

            @Override
            public void onGetAvisosErrorConexion() {
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        Log.d("descargarAvisos", "onGetAvisosErrorConexion");
                        sliderShow.setVisibility(View.VISIBLE);
                        sliderShow.addSlider(sinAvisos());
                        sliderShow.stopAutoCycle();
                    });
            }
        });
    }

    /**
     *  Muestra en el slider los avisos de la zona de Marbella
     * @param avisos lista de avisos, puede ser null
     */
    private void parsearAvisos(final ArrayList<Aviso> avisos) {
        // Counts Marbella slides; the count decides between the placeholder, a static slide or
        // auto-cycling.
        int contador = 0;
        if (avisos != null) {
            for (int x = 0; avisos.size() > x; x++) {
                final Aviso aviso = avisos.get(x);
                if (aviso.isZonaMarbella()) {
                    TextSliderView textSliderView = new TextSliderView(getContext());
                    String imagen = aviso.getImagen();

                    String title = "";
                    String text;

                    // An empty image string means the slide shows text only.
                    if (!imagen.equals("")) {
                        textSliderView.image(imagen);
                    }

                    // Only the exact value "EN" selects the English texts; any other language
                    // falls back to Spanish.
                    if(PortilloAvanzaUtils.getIdioma(getActivity()).equals("EN")) {
                        title = aviso.getTitle_en();
                        text = aviso.getText_en();
                    } else {
                        title = aviso.getTitle_es();
                        text = aviso.getText_es();
                    }

                    final String titulo_aviso = title;

                    // Carriage returns and line feeds become spaces after trimming, so "Línea
                    // 1\r\ncortada" becomes "Línea 1  cortada" with two spaces.
                    String texto = text.trim().replace("\r", " ").replace("\n", " ");
                    textSliderView.description(texto);
                    textSliderView.setTitle(title);
                    textSliderView.setOnSliderClickListener(baseSliderView -> {
                        if (!aviso.getUrl().equals("")) {
                            if (aviso.getUrl().contains("http://") || aviso.getUrl().contains("https://")) {
                                irEnlace(aviso.getUrl());
                            } else {
                                irEnlace("http://" + aviso.getUrl() + "/");
                            }
                            logFirebaseAvisos(titulo_aviso, aviso.getUrl());
                        }
                    });
                    sliderShow.addSlider(textSliderView);
                    array_slider.add(textSliderView);
                    contador++;
                }
            }
        }

        // Zero matches add the placeholder and stop cycling, one match only stops cycling so that
        // single slide stays, and two or more keep the 6000 ms rotation.
        if (contador == 0) {
            TextSliderView textSliderView = sinAvisos();
            sliderShow.addSlider(textSliderView);
            array_slider.add(textSliderView);
            sliderShow.stopAutoCycle();
        }

        if (contador == 1) {
            sliderShow.stopAutoCycle();
        }
    }

    /**
     * Permitir ir a la URL del aviso
     * @param url direccion a abrir
     */
    private void irEnlace(String url)
    {
        Intent web = new Intent(Intent.ACTION_VIEW);
        web.setData(Uri.parse(url));
        web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(web);
    }

    /**
     * Generador de un slider vacio.
     * @return slider con el texto de que no hay avisos
     */
    private TextSliderView sinAvisos() {
        TextSliderView tsv = new TextSliderView(getContext());

        // getResources needs an attached fragment, and this can run from a network callback after
        // detach; in that case the slide is left without a description.
        if (isAdded())
            tsv.description(getResources().getString(R.string.noTuits));
        tsv.setTitle("");

        return tsv;
    }

    private void configureFirebase() {
        activity.getFirebase().setCurrentScreen(activity, "Marbella", null);
    }

    private void logFirebaseAvisos(String titulo_aviso, String url) {
        Bundle params = new Bundle();
        params.putString("url", url);
        params.putString("titulo_aviso", titulo_aviso);
        // Logs a clickOnSlider event with the notice's URL and title.
        activity.getFirebase().logEvent("clickOnSlider", params);
    }

}
