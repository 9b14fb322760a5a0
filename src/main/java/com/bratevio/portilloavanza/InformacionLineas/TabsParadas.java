/*
 * Hosts two tabs for one route of a line: the stop list (TabListaParadas) and the bus map
 * (MapaBus). Both tab fragments are created once per view and swapped into R.id.flContentTabs
 * through the child fragment manager, with the list shown first. Each tab button also recolours
 * two selection bars according to the theme read once in setUpTabs. For themes 2 to 4 the colour
 * pair is swapped between the two buttons, and any other theme uses an accent colour chosen by
 * isDatosPortillo together with grey.
 */
package com.bratevio.portilloavanza.InformacionLineas;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.LocalizaBus.MapaBus;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;

public class TabsParadas extends Fragment {
    public static final String TAG = "RoutesJourneyStopsTabsFragment";
    private View rootView;
    private MainActivity activity;
    private static final String ARGUMENT_TAG_TRAYECTO = "ARGUMENT_TAG_TRAYECTO";
    private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
    private Trayecto selectedTrayecto;

    /**
     * Bars coloured to show which tab is active; setUpTheme and the click handlers recolour them.
     */
    private FrameLayout btn_mapa_select;
    private FrameLayout btn_list_select;
    private Linea selectedLinea;

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 0;

    public TabsParadas() {
        setHasOptionsMenu(true);
    }

    public static TabsParadas newInstance(Trayecto trayecto, Linea linea) {
        TabsParadas fragment = new TabsParadas();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_TRAYECTO, trayecto);
        args.putSerializable(ARGUMENT_TAG_LINEA, linea);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = ((MainActivity)getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_paradas, container, false);

        // getArguments is not null-checked, so building this fragment without newInstance throws
        // here.
        selectedLinea = (Linea)getArguments().getSerializable(ARGUMENT_TAG_LINEA);
        selectedTrayecto = (Trayecto)getArguments().getSerializable(ARGUMENT_TAG_TRAYECTO);

        setUpTabs();

        return rootView;
    }

    /**
     * Método para configurar el layout de los layout de los botones del listado.
     */
    private void setUpTabs(){
        // Both tabs are created once and the same instances are reused on every switch. When the
        // list tab is shown again its view is built anew, and it loads its stops again.
        Fragment jornadasLista = TabListaParadas.newInstance(selectedTrayecto,selectedLinea);
        Fragment mapa = MapaBus.newInstance(selectedLinea,selectedTrayecto);

        // The theme is read only here, so the click handlers keep this value until the view is
        // rebuilt.
        int theme = PortilloAvanzaUtils.getTema(getContext());

        btn_mapa_select = rootView.findViewById(R.id.btn_mapa_select);
        btn_list_select = rootView.findViewById(R.id.btn_list_select);

        //Inicialización del color de los botones
        if(theme == 1) {
            if (activity.isDatosPortillo()) {
                btn_list_select.setBackgroundColor(Color.parseColor("#DA291C"));
            }else{
                btn_list_select.setBackgroundColor(Color.parseColor("#0070C0"));
            }
            btn_mapa_select.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark_grey_buttons_tabs));
        }

        // The tab content goes through this fragment's child manager, so the tabs end with it.
        FragmentManager fm = getChildFragmentManager();
        // The list tab is the one shown first.
        fm.beginTransaction()
                .replace(R.id.flContentTabs, jornadasLista)
                .commit();

        LinearLayout btn_list =  rootView.findViewById(R.id.btn_list);
        btn_list.setOnClickListener(view -> {
            try{
                // Themes 2 to 4 pass a colour pair to setUpTheme. The default branch covers theme
                // 1 and any other value: grey for the map bar and one of two accent colours for
                // the list bar. For example, with theme 2 a tap here gives the map bar negro and
                // the list bar amarillo.
                switch (theme){
                    case 2: //Negro y amarillo
                        setUpTheme(R.color.negro,R.color.amarillo);
                        break;
                    case 3: //Violeta y blanco
                        setUpTheme(R.color.violeta,R.color.blanco);
                        break;
                    case 4: //Verde y rojo
                        setUpTheme(R.color.verde,R.color.rojo);
                        break;
                    default:
                        //Tema por defecto
                        btn_mapa_select.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark_grey_buttons_tabs));
                        if (activity.isDatosPortillo()) {
                            btn_list_select.setBackgroundColor(Color.parseColor("#DA291C"));
                        }else{
                            btn_list_select.setBackgroundColor(Color.parseColor("#0070C0"));
                        }
                }
                // The content is replaced even when the list is already showing.
                fm.beginTransaction()
                        .replace(R.id.flContentTabs, jornadasLista)
                        .commit();
            }catch (Exception e) {
                e.printStackTrace();
            }
        });

        LinearLayout btn_mapa = rootView.findViewById(R.id.btn_mapa);
        btn_mapa.setOnClickListener(view -> {
            try{
                // The same pairs as the list button, swapped, so the colour that marked the list
                // now marks the map. With theme 2, the map bar becomes amarillo and the list bar
                // negro.
                switch (theme){
                    case 2: //Negro y amarillo
                        setUpTheme(R.color.amarillo,R.color.negro);
                        break;
                    case 3: //Violeta y blanco
                        setUpTheme(R.color.blanco,R.color.violeta);
                        break;
                    case 4: //Verde y rojo
                        setUpTheme(R.color.rojo,R.color.verde);
                        break;
                    default:
                        //Tema por defecto
                        if (activity.isDatosPortillo()) {
                            btn_mapa_select.setBackgroundColor(Color.parseColor("#DA291C"));
                        }else{
                            btn_mapa_select.setBackgroundColor(Color.parseColor("#0070C0"));
                        }
                        btn_list_select.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark_grey_buttons_tabs));
                }
                // Shows the MapaBus instance created in setUpTabs.
                fm.beginTransaction()
                        .replace(R.id.flContentTabs, mapa)
                        .commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * The first colour goes to the map button and the second to the list button.
     */
    private void setUpTheme(int mapa, int lista){
        // Both arguments are colour resource ids resolved with ContextCompat. requireContext
        // throws if the fragment is detached, and that exception is only printed.
        try{
            btn_mapa_select.setBackgroundColor(ContextCompat.getColor(requireContext(), mapa));
            btn_list_select.setBackgroundColor(ContextCompat.getColor(requireContext(), lista));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
