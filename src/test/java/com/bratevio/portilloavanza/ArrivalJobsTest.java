package com.bratevio.portilloavanza;

import static com.bratevio.portilloavanza.StartApp.texts;
import static com.bratevio.portilloavanza.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.Estimaciones.HoraPasoParada;
import com.bratevio.portilloavanza.Favoritos.ParadasFavoritas;
import com.bratevio.portilloavanza.Home.HomePortillo;
import com.bratevio.portilloavanza.TiemposLlegada.BuscarParadaYSeleccionarLinea;
import com.bratevio.portilloavanza.TiemposLlegada.LineasFiltradas;
import com.bratevio.portilloavanza.TiemposLlegada.TrayectosFiltrados;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubserver.StubServers;

/** Jobs 5 (arrival times), 6 (favourite stops) and 9 (timetable), each from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalJobsTest {

    /** Job 5: a stop found by name → its lines → the line's routes through it → the stop card with live estimates, a line filter and both refreshes. */
    @Test
    public void stopFoundByNameShowsEstimatesFilteredAndRefreshed() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_time_arrival).performClick();
        FichaParada ficha = fichaAlameda(main);
        View root = ficha.requireView();
        ListView lista = root.findViewById(R.id.estimacionesListview);
        List<String> filas = texts(lista);
        assertTrue(filas.toString(), filas.contains("110") && filas.contains("Paseo del Parque"));
        assertTrue(filas.toString(), filas.stream().anyMatch(t -> t.matches("\\d+ min( estimados)?")));

        // The line filter: tapping the 110 icon leaves no row and says so; tapping it again brings the rows back.
        root.findViewById(R.id.correspondencias).findViewWithTag("110").performClick();
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().equals(main.getString(R.string.nohayhorario)), 15000));
        assertEquals(0, lista.getAdapter().getCount());
        root.findViewById(R.id.correspondencias).findViewWithTag("110").performClick();
        assertTrue(waitUntil(() -> lista.getAdapter().getCount() > 0, 15000));

        // Refresh with the button, then by pulling the list down: each fetches again and shows a new list.
        for (int vez = 0; vez < 2; vez++) {
            ListAdapter antes = lista.getAdapter();
            if (vez == 0) root.findViewById(R.id.btn_actualizar).performClick();
            else tirar(lista);
            assertTrue(waitUntil(() -> lista.getAdapter() != antes && lista.getAdapter().getCount() > 0, 15000));
        }

        // A refresh that gets no answer says the connection failed, not that there is no timetable.
        System.setProperty(ErrorPathsTest.FALLO, "drop");
        try {
            ShadowAlertDialog.reset();
            root.findViewById(R.id.btn_actualizar).performClick();
            assertTrue(waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000));
        } finally {
            System.clearProperty(ErrorPathsTest.FALLO);
        }
        assertEquals(main.getString(R.string.imposibleConectar), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The stop search, a stop's lines and the stop card, left before the server answers: the late answer touches no screen. */
    @Test
    public void leavingBeforeTheLinesArriveLeavesTheHomeShown() throws Exception {
        StubServers.start();
        System.setProperty(MapJobsTest.DEMORA, "1500");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Parada alameda = new Parada(1002, "Alameda Principal", -4.4233, 36.7177, 0, null, null, main);
            for (Fragment pantalla : new Fragment[]{new BuscarParadaYSeleccionarLinea(), LineasFiltradas.newInstance(alameda), FichaParada.newInstance(null, alameda)}) {
                main.transitionToFragment(pantalla, "pantalla", true, false);
                screen(main, pantalla.getClass());
                main.onBackPressed();
            }
            System.clearProperty(MapJobsTest.DEMORA);
            StartApp.idleFor(3500);
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof HomePortillo);
        } finally {
            System.clearProperty(MapJobsTest.DEMORA);
        }
    }

    /** Job 6: the star saves the stop, the favourites screen lists it in a new activity, and the star again removes it. */
    @Test
    public void favouriteStopSurvivesReopeningAndIsRemoved() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_favourites_stops).performClick();
        screen(main, ParadasFavoritas.class).requireView().findViewById(R.id.layout_add_fav).performClick();
        ImageView estrella = fichaAlameda(main).requireView().findViewById(R.id.btn_favorita);
        estrella.performClick();
        assertEquals(R.drawable.favon, shadowOf(estrella.getDrawable()).getCreatedFromResId());

        MainActivity otra = home();
        otra.findViewById(R.id.btn_favourites_stops).performClick();
        View favoritas = screen(otra, ParadasFavoritas.class).requireView();
        assertTrue(waitUntil(() -> texts(favoritas).contains("Alameda Principal"), 5000));
        assertTrue(texts(favoritas).toString(), texts(favoritas).contains("110"));
        assertEquals(View.GONE, favoritas.findViewById(R.id.layout_add_fav).getVisibility());
        tap(favoritas, "Alameda Principal");
        ImageView estrella2 = screen(otra, FichaParada.class).requireView().findViewById(R.id.btn_favorita);
        assertEquals(R.drawable.favon, shadowOf(estrella2.getDrawable()).getCreatedFromResId());
        estrella2.performClick();
        assertEquals(R.drawable.favoff, shadowOf(estrella2.getDrawable()).getCreatedFromResId());

        otra.onBackPressed();
        assertTrue(waitUntil(() -> otra.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof ParadasFavoritas
                && otra.getSupportFragmentManager().findFragmentById(R.id.flContent).getView() != favoritas, 5000));
        View vacia = screen(otra, ParadasFavoritas.class).requireView();
        assertEquals(View.VISIBLE, vacia.findViewById(R.id.layout_add_fav).getVisibility());
        assertFalse(texts(vacia).contains("Alameda Principal"));
    }

    /** Job 9: "Horarios" on the stop card lists the chosen route's next departures under its name. */
    @Test
    public void stopCardTimetableListsDeparturesWithRouteName() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_time_arrival).performClick();
        fichaAlameda(main).requireView().findViewById(R.id.layout_horas_estimadas).performClick();
        View horas = screen(main, HoraPasoParada.class).requireView();
        ListView lista = horas.findViewById(R.id.listhoras);
        assertTrue(waitUntil(() -> lista.getAdapter() != null && texts(lista).size() > 1, 15000));
        List<String> filas = texts(lista);
        assertEquals("Alameda Principal", ((TextView) horas.findViewById(R.id.nombreparada)).getText().toString());
        // Filtered to the route chosen on the way (Torremolinos - Málaga): its name, then its departures.
        assertEquals(9, lista.getAdapter().getCount());
        assertEquals("Torremolinos - Málaga", filas.get(0));
        for (String hora : filas.subList(1, filas.size())) assertTrue(hora, hora.matches("\\d\\d:\\d\\d"));
    }

    /** The home screen of a new MainActivity, with the lines and notices it downloads at start. */
    static MainActivity home() throws Exception {
        StubServers.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitUntil(() -> main.getLineasDescargadasMarbella() != null && main.getListaAvisos() != null, 15000));
        return main;
    }

    /** From the stop search: types "Alameda", picks the suggestion, line 110, route Torremolinos - Málaga; returns the stop card once its estimates show. */
    static FichaParada fichaAlameda(MainActivity main) throws Exception {
        AutoCompleteTextView buscar = screen(main, BuscarParadaYSeleccionarLinea.class).requireView().findViewById(R.id.nombre_parada);
        assertTrue(waitUntil(() -> buscar.getAdapter() != null, 10000));
        buscar.requestFocus();
        buscar.setText("Alameda");
        assertTrue(waitUntil(() -> buscar.getAdapter().getCount() == 1, 10000));
        assertEquals("Alameda Principal", buscar.getAdapter().getItem(0).toString());
        // Robolectric reports the activity's window as GONE, so the view doesn't open its suggestion list itself.
        buscar.showDropDown();
        ListView sugerencias = ((ListPopupWindow) ReflectionHelpers.getField(buscar, "mPopup")).getListView();
        assertTrue(waitUntil(() -> sugerencias.getChildCount() == 1, 5000));
        sugerencias.performItemClick(sugerencias.getChildAt(0), 0, 0);
        // The stop's four lines, then the two routes of 110 through it.
        View lineas = screen(main, LineasFiltradas.class).requireView();
        assertTrue(waitUntil(() -> texts(lineas).contains("Málaga - Marbella"), 10000));
        assertEquals(4, ((ListView) lineas.findViewById(R.id.listaLineas)).getAdapter().getCount());
        tap(lineas, "Málaga - Torremolinos");
        View rutas = screen(main, TrayectosFiltrados.class).requireView();
        tap(rutas, "Torremolinos - Málaga");
        assertEquals(2, ((ListView) rutas.findViewById(R.id.listatrayectos)).getAdapter().getCount());
        FichaParada ficha = screen(main, FichaParada.class);
        ListView lista = ficha.requireView().findViewById(R.id.estimacionesListview);
        assertTrue(waitUntil(() -> lista.getAdapter() != null && texts(lista).size() > 0, 15000));
        assertEquals("Alameda Principal", ((TextView) ficha.requireView().findViewById(R.id.nombreparada)).getText().toString());
        return ficha;
    }

    /** Waits until the shown screen is of this class, and returns it. */
    static <T extends Fragment> T screen(MainActivity main, Class<T> clase) throws Exception {
        assertTrue(clase.getSimpleName(), waitUntil(() -> clase.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.flContent))
                && main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView() != null, 10000));
        return clase.cast(main.getSupportFragmentManager().findFragmentById(R.id.flContent));
    }

    /** Waits for a shown text under root and taps it: its list's item, or its nearest view that handles clicks. */
    static void tap(View root, String texto) throws Exception {
        assertTrue(texto, waitUntil(() -> texts(root).contains(texto), 10000));
        View v = buscarTexto(root, texto);
        while (!v.hasOnClickListeners()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> lista = (AdapterView<?>) v.getParent();
                int posicion = lista.getPositionForView(v);
                lista.performItemClick(v, posicion, lista.getItemIdAtPosition(posicion));
                StartApp.idleFor(200);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        StartApp.idleFor(200);
    }

    private static View buscarTexto(View v, String texto) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(texto)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = buscarTexto(((android.view.ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Pulls the list down from its top by more than the pull-to-refresh distance. */
    private static void tirar(ListView lista) {
        float y = 80 * lista.getResources().getDisplayMetrics().density;
        lista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 5 + y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 5 + y, 0));
    }
}
