/*
 * Hosts a two-tab screen for nearby stops that swaps a list fragment and a map fragment inside the
 * flContentTabs container through this fragment's child fragment manager. The view starts on the
 * list. The map button first checks fine location permission and requests it when missing, and
 * onRequestPermissionsResult then shows the map once it is granted. Both buttons recolor the
 * selector strips btn_list_select and btn_mapa_select by the theme number from
 * PortilloAvanzaUtils.getTema, using setUpTheme for themes 2 to 4 and otherwise a red or blue
 * accent chosen by activity.isDatosPortillo. Each resume reports the screen name through the
 * activity.
 */
package com.bratevio.portilloavanza.ParadasCercanas;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;

import java.util.Objects;

public class TabParadasCercanas extends Fragment {

    public static final String TAG = "NearStopsTabsFragment";

    private static final String ARGUMENT_TAG_LOCATION_LAT = "ARGUMENT_TAG_LOCATION_LAT";
    private static final String ARGUMENT_TAG_LOCATION_LON = "ARGUMENT_TAG_LOCATION_LON";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; both
     * must stay equal for a grant to switch to the map.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 0;

    /**
     * Set in onCreate by casting the host, so the host must be a MainActivity; the click
     * listeners, onRequestPermissionsResult and configureFirebase all read it.
     */
    private MainActivity activity;

    /**
     * Selector strips under the list and map buttons; setUpTabs fills them with findViewById, so
     * they are only set once onCreateView has run.
     */
    private FrameLayout btn_list_select;
    private FrameLayout btn_mapa_select;

    //Layout
    private View rootView;

    //Constructor
    public TabParadasCercanas() {
        setHasOptionsMenu(true);
    }

    /**
     * Stores the location's latitude and longitude as doubles in the arguments bundle; location
     * must not be null because its getters are called directly.
     */
    public static TabParadasCercanas newInstance(Location location) {

        TabParadasCercanas fragment = new TabParadasCercanas();

        Bundle args = new Bundle();
        args.putDouble(ARGUMENT_TAG_LOCATION_LAT, location.getLatitude());
        args.putDouble(ARGUMENT_TAG_LOCATION_LON, location.getLongitude());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.paradas_cercanas_tabs, container, false);

        setUpTabs();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so coming back to this screen reports it again.
        configureFirebase();
    }

    private void setUpTabs() {

        // Both tab instances are made once per view creation and reused by the button listeners,
        // so switching back and forth shows the same fragment objects rather than new ones.
        TabListaParadasCercanas tabListaParadasCercanas = TabListaParadasCercanas.newInstance();
        TabMapaParadasCercanas tabMapaParadasCercanas = TabMapaParadasCercanas.newInstance();

        int tema = PortilloAvanzaUtils.getTema(getContext());

        btn_mapa_select = rootView.findViewById(R.id.btn_mapa_select);
        btn_list_select = rootView.findViewById(R.id.btn_list_select);

        //Arrancar con el tab de lista seleccionado
        if (tema == 1) {
            // Only theme 1 sets starting colors here: the list strip gets the red accent when
            // isDatosPortillo is true, else the blue one, and the map strip gets dark grey; other
            // themes keep the layout's colors until a button is pressed.
            if (activity.isDatosPortillo()) {
                btn_list_select.setBackgroundColor(Color.parseColor("#DA291C"));
            } else {
                btn_list_select.setBackgroundColor(Color.parseColor("#0070C0"));
            }
            btn_mapa_select.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.dark_grey_buttons_tabs));
        }

        // The tab content goes through this fragment's child manager, so the tabs end with it.
        // commitNow swaps at once: when the view is made again, the tab that the manager brings
        // back is replaced before it makes its view, so only the new list loads and shows progress.
        FragmentManager fragmentManager = getChildFragmentManager();

        //Iniciar el fragment de lista
        fragmentManager.beginTransaction().replace(R.id.flContentTabs, tabListaParadasCercanas).commitNow();

        //Acción boton mapa
        LinearLayout btn_mapa = rootView.findViewById(R.id.btn_mapa);
        btn_mapa.setOnClickListener(v -> {
            try {
                // Any result other than PERMISSION_GRANTED starts the system request and leaves
                // the list showing; the map appears here only when permission is already held,
                // otherwise later from onRequestPermissionsResult.
                int selfPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                } else {
                    // tema is captured when setUpTabs runs, so a theme change takes effect only
                    // when the view is built again; theme 1 and any unlisted value fall to
                    // default.
                    switch (tema) {
                        case 2:
                            setUpTheme(R.color.amarillo, R.color.negro);
                            break;
                        case 3:
                            setUpTheme(R.color.blanco, R.color.violeta);
                            break;
                        case 4:
                            setUpTheme(R.color.rojo, R.color.verde);
                            break;
                        default:
                            if (activity.isDatosPortillo()) {
                                btn_mapa_select.setBackgroundColor(Color.parseColor("#DA291C"));
                            } else {
                                btn_mapa_select.setBackgroundColor(Color.parseColor("#0070C0"));
                            }
                            btn_list_select.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark_grey_buttons_tabs));
                            break;
                    }
                    // commit is asynchronous, unlike the commitNow above, so the swap runs on a
                    // later main-thread pass after the colors have already changed.
                    fragmentManager.beginTransaction().replace(R.id.flContentTabs, tabMapaParadasCercanas).commit();
                }
            } catch (Exception e) {
                // Any failure in recoloring or in the transaction is only logged; if it happens
                // before the commit, the tab swap is skipped.
                e.printStackTrace();
            }
        });

        //Acción boton lista
        LinearLayout btn_list = rootView.findViewById(R.id.btn_list);
        btn_list.setOnClickListener(v -> {
            try {
                // Colors mirror the map listener: setUpTheme takes the map color first and the
                // list color second, so for theme 2 the map button gives amarillo/negro and this
                // one negro/amarillo, swapping which strip stands out.
                switch (tema) {
                    case 2:
                        setUpTheme(R.color.negro, R.color.amarillo);
                        break;
                    case 3:
                        setUpTheme(R.color.violeta, R.color.blanco);
                        break;
                    case 4:
                        setUpTheme(R.color.verde, R.color.rojo);
                        break;
                    default:
                        btn_mapa_select.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark_grey_buttons_tabs));
                        if (activity.isDatosPortillo()) {
                            btn_list_select.setBackgroundColor(Color.parseColor("#DA291C"));
                        } else {
                            btn_list_select.setBackgroundColor(Color.parseColor("#0070C0"));
                        }
                        break;
                }
                fragmentManager.beginTransaction().replace(R.id.flContentTabs, tabListaParadasCercanas).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A new map instance is made here because the one from setUpTabs is local to that method.
        TabMapaParadasCercanas tabMapaParadasCercanas = TabMapaParadasCercanas.newInstance();
        FragmentManager fragmentManager = getChildFragmentManager();

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                try {
                    // Only one permission was requested, so exactly one granted entry is required;
                    // a denial, or the empty array from a cancelled prompt, leaves the list tab as
                    // it is.
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //Permisos concedidos -> volver al mapa
                        if (activity.isDatosPortillo()) {
                            // This path always applies the default accent coloring, whatever the
                            // theme number is.
                            btn_mapa_select.setBackgroundColor(Color.parseColor("#DA291C"));
                        } else {
                            btn_mapa_select.setBackgroundColor(Color.parseColor("#0070C0"));
                        }
                        btn_list_select.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark_grey_buttons_tabs));
                        // commitAllowingStateLoss does not throw if the fragment state was already
                        // saved when the result arrives; the swap may then be lost on restore.
                        fragmentManager.beginTransaction().replace(R.id.flContentTabs, tabMapaParadasCercanas)
                                .commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Sets the map strip to mapa and the list strip to lista, both color resource ids resolved
     * against the current context; requireContext throws when the fragment is detached, and the
     * catch only logs that.
     */
    private void setUpTheme(final int mapa, final int lista) {
        try {
            btn_mapa_select.setBackgroundColor(ContextCompat.getColor(requireContext(), mapa));
            btn_list_select.setBackgroundColor(ContextCompat.getColor(requireContext(), lista));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configureFirebase() {
        // Reports the screen name ParadasCercanasMapa with a null class override; activity must
        // already have been set in onCreate.
        activity.getFirebase().setCurrentScreen(activity, "ParadasCercanasMapa", null);
    }
}
