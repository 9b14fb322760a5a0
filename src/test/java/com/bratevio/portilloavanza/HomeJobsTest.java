/*
 * Drives the Portillo and Marbella home screens, the settings dialog and the pop-up message menu
 * entry on a MainActivity obtained from ArrivalJobsTest.home(), then checks the rules behind them
 * directly on MainActivity and the entity classes. Screen checks read the visible texts of the
 * window through StartApp.texts and poll with waitUntil, because notices and lines arrive
 * asynchronously. The rule tests set state on the activity (sync dates, notice lists, downloaded
 * lines, the datosPortillo flag) and read back what its getters or the built entities return.
 */
package com.bratevio.portilloavanza;

import static com.bratevio.portilloavanza.ArrivalJobsTest.home;
import static com.bratevio.portilloavanza.StartApp.texts;
import static com.bratevio.portilloavanza.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.MensajeEmergente;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Home.HomeMarbella;
import com.bratevio.portilloavanza.Widgets.CustomViewFlipper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;


/** Jobs 2, 3, 4 and 12 (the homes, settings, pop-up message from the menu), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Keeps list order, so the assertions check the order of the lines as well as their ids.
     */
    private static List<String> ids(List<Linea> lineas) {
        List<String> ids = new ArrayList<>();
        for (Linea linea : lineas) ids.add(linea.getIdLinea());
        return ids;
    }

    private static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Job 2: the Portillo home shows its buttons and the Málaga notices, and fetches the lines of both user sets in the background. */
    @Test
    public void homePortilloShowsButtonsMalagaNoticesAndFetchesLines() throws Exception {
        MainActivity activity = home();
        // The lines come back already split into the two user sets, in the order shown.
        assertEquals(Arrays.asList("110", "120", "135", "230"), ids(activity.getLineasDescargadasPortillo()));
        assertEquals(Arrays.asList("O1", "O2"), ids(activity.getLineasDescargadasMarbella()));
        // Waits for the latest dialog, the loading progress, to close before reading texts.
        assertTrue(waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        // This notice is one that the Marbella home also shows, so its presence proves the shared
        // notices have loaded.
        assertTrue(waitUntil(() -> texts(root(activity)).contains("Nueva tarjeta de transporte"), 10000));
        List<String> shown = texts(root(activity));
        assertTrue(shown.containsAll(Arrays.asList("Obras en la Alameda Principal", "Tiempos de llegada",
                "Paradas favoritas", "Urbanos de Marbella")));
        // A notice that only the Marbella home shows must not appear on the Portillo home.
        assertFalse(shown.contains("Servicios especiales de Feria"));
    }

    /** Job 3: on a Spanish phone, the settings dialog from the menu shows the version; EN and the yellow theme apply after the restart. */
    @Test
    @Config(qualifiers = "es-rES")
    public void settingsChangeLanguageAndThemeAfterRestart() throws Exception {
        MainActivity activity = home();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Calls the menu handler directly with the toolbar's settings item instead of opening the
        // menu.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("v 2.4.1", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinner_idioma)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinner_tema)).setSelection(2);
        // Lets the spinners' selection listeners run before the accept button reads the chosen
        // values.
        StartApp.idleFor(300);
        dialog.findViewById(R.id.buttondialog).performClick();
        // Accepting finishes the activity rather than applying the changes in place; the intent it
        // started is used to build the restarted activity.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The restarted activity shows the English notice text, proving the language choice
        // survived the restart.
        assertTrue(waitUntil(() -> texts(root(restarted)).contains("Alameda Principal stops are temporarily moved to the north pavement."), 10000));
        assertTrue(texts(root(restarted)).containsAll(Arrays.asList("Roadworks on the Alameda Principal", "Arrival times", "Marbella city buses")));
        Toolbar bar = restarted.findViewById(R.id.toolbar);
        // The toolbar background of the restarted activity must be the chosen theme's exact
        // colour.
        assertEquals(Color.parseColor("#212121"), ((ColorDrawable) bar.getBackground()).getColor());
        restarted.findViewById(R.id.btn_urbanos_marbella).performClick();
        assertTrue(waitUntil(() -> texts(root(restarted)).containsAll(Arrays.asList("Fair special services", "Extra O1 buses during the Marbella Fair.")), 10000));
    }

    /** Job 4: the server has a message, so the menu entry is enabled; choosing it shows the message's images again. */
    @Test
    public void popUpMessageAgainFromMenu() throws Exception {
        MainActivity activity = home();
        PortilloAvanzaApplication app = (PortilloAvanzaApplication) activity.getApplication();
        app.setIdMensajeEmergente(3); // already seen at the start
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_onboarding);
        // The enabled flag is only meaningful once the messages have been downloaded, so the wait
        // comes first.
        assertTrue(waitUntil(() -> app.onBoardingsDescargados, 10000));
        assertTrue(app.enableMenuOnBoarding && item.isEnabled());
        activity.onOptionsItemSelected(item);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The "ajustes" extra with value "si" marks that the message screen was opened from the
        // menu.
        assertEquals("si", next.getStringExtra("ajustes"));
        OnBoarding onBoarding = Robolectric.buildActivity(OnBoarding.class, next).setup().get();
        CustomViewFlipper flipper = onBoarding.findViewById(R.id.viewFlipper);
        // Two children in the flipper means two images of the message were loaded.
        assertTrue(waitUntil(() -> flipper.getChildCount() == 2, 15000));
        // Even though message 3 was recorded as seen, the screen stays open when reached from the
        // menu.
        assertFalse(onBoarding.isFinishing());
    }

    /** Job 12: the Marbella home shows Marbella notices, its fares link, and arrival times with Marbella lines and stops only. */
    @Test
    public void marbellaHomeUsesMarbellaDataOnly() throws Exception {
        MainActivity activity = home();
        activity.findViewById(R.id.btn_urbanos_marbella).performClick();
        assertTrue(waitUntil(() -> texts(root(activity)).contains("Servicios especiales de Feria"), 10000));
        // The Marbella home replaces the Portillo one in the content frame.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof HomeMarbella);
        // This notice appears on both homes, while the Alameda notice is Portillo-only.
        assertTrue(texts(root(activity)).contains("Nueva tarjeta de transporte"));
        assertFalse(texts(root(activity)).contains("Obras en la Alameda Principal"));
        activity.findViewById(R.id.btn_tarifas_bonos).performClick();
        Intent fares = shadowOf(activity).getNextStartedActivity();
        // The fares button hands a fixed address to the browser through a view intent instead of
        // opening an in-app screen.
        assertEquals(Intent.ACTION_VIEW, fares.getAction());
        assertEquals("https://bus-company.example/es/tarifas-y-titulos-de-transporte", fares.getDataString());
        activity.findViewById(R.id.btn_time_arrival).performClick();
        assertTrue(waitUntil(() -> activity.getParadas() != null, 10000));
        ListView lineas = activity.findViewById(R.id.listaLineas);
        // Two entries, matching the two Marbella lines, O1 and O2.
        assertEquals(2, lineas.getAdapter().getCount());
        assertTrue(waitUntil(() -> texts(root(activity)).contains("Marbella - Las Chapas"), 10000));
        assertFalse(texts(root(activity)).contains("Málaga - Torremolinos"));
        AutoCompleteTextView buscar = activity.findViewById(R.id.nombre_parada);
        assertTrue(buscar.getAdapter().getCount() > 0);
        for (int i = 0; i < buscar.getAdapter().getCount(); i++) {
            // Integer division by 10000 selects the leading digit group: for example 20011 / 10000
            // = 2, whereas a stop such as 10022 gives 1 and would fail.
            assertTrue(((Parada) buscar.getAdapter().getItem(i)).getNodoSae() / 10000 == 2);
        }
    }

    /** avisos30MinOld: notices are reused up to 30 whole minutes after their download, fetched again after that. */
    @Test
    public void noticesReusedForThirtyMinutesThenFetchedAgain() throws Exception {
        MainActivity activity = home();
        long now = System.currentTimeMillis();
        // 30 minutes and 30 seconds ago (1,830,000 ms) does not count as old, so the check must
        // compare whole minutes.
        activity.setLastSyncDateAvisos(new Date(now - 30 * 60000 - 30000));
        assertFalse(activity.avisos30MinOld());
        // An empty list as the cached notices: if the Marbella home reuses the cache, it shows the
        // "no notices" text instead of downloading.
        activity.setListaAvisos(new ArrayList<>());
        activity.findViewById(R.id.btn_urbanos_marbella).performClick();
        assertTrue(waitUntil(() -> texts(root(activity)).contains("No hay avisos en este momento"), 10000));
        activity.setLastSyncDateAvisos(new Date(now - 31 * 60000));
        // At 31 whole minutes the notices count as old.
        assertTrue(activity.avisos30MinOld());
        activity.onBackPressed();
        assertTrue(waitUntil(() -> texts(root(activity)).contains("Obras en la Alameda Principal"), 10000));
        // Going back to the Portillo home downloaded the notices again and reset their sync date.
        assertFalse(activity.avisos30MinOld());
    }

    /** setLineasDescargadas: rebuilds both lists by usuario, drops other users, and sets which lines a Portillo stop leaves out. */
    @Test
    public void downloadedLinesAreSplitByUserSet() throws Exception {
        MainActivity activity = home();
        // "X" has usuario 3, "230" has 1 and "O1" has 2; the call rebuilds both lists from
        // scratch, so the earlier 110, 120, 135 and O2 disappear too.
        activity.setLineasDescargadas(new ArrayList<>(Arrays.asList(new Linea(new JSONObject("{\"id\":\"X\",\"usuario\":3}")),
                new Linea(new JSONObject("{\"id\":\"230\",\"usuario\":1}")), new Linea(new JSONObject("{\"id\":\"O1\",\"usuario\":2}")))));
        assertEquals(Arrays.asList("230"), ids(activity.getLineasDescargadasPortillo()));
        assertEquals(Arrays.asList("O1"), ids(activity.getLineasDescargadasMarbella()));
        JSONObject json = new JSONObject("{\"id\":2001,\"nodosae\":20011,\"lineas\":[{\"id\":\"230\"},{\"id\":\"O1\"},{\"id\":\"X\"}]}");
        activity.setDatosPortillo(true);
        // With Portillo data on, the stop leaves out O1, the line in the Marbella list, but keeps
        // X, which is in neither list.
        assertEquals(Arrays.asList("230", "X"), new Parada(json, activity).getCorrespondencias());
        activity.setDatosPortillo(false);
        // With Portillo data off, all three lines of the JSON stay, in JSON order.
        assertEquals(Arrays.asList("230", "O1", "X"), new Parada(json, activity).getCorrespondencias());
    }

    /** MensajeEmergente: present keys are read, absent ones stay null/0, JSON null reads as "null", a bad id stops the reading. */
    @Test
    public void popUpMessageParsing() throws Exception {
        MensajeEmergente mensaje = new MensajeEmergente(new JSONObject(
                "{\"idOn_boarding\":3,\"imagen1\":\"a.png\",\"url1\":\"https://x/a.pdf\",\"imagen3\":null}"));
        assertEquals(3, mensaje.getIdMensaje());
        assertEquals("a.png", mensaje.getImagen1());
        assertEquals("https://x/a.pdf", mensaje.getUrl1());
        assertNull(mensaje.getImagen2());
        assertNull(mensaje.getFecha_inicio());
        // A JSON null value reads back as the text "null", not as a Java null.
        assertEquals("null", mensaje.getImagen3());
        MensajeEmergente malo = new MensajeEmergente(new JSONObject("{\"idOn_boarding\":\"tres\",\"imagen1\":\"a.png\"}"));
        // A non-numeric id leaves the id at 0 and imagen1 unread even though that key is present,
        // so the fields after the id are never parsed.
        assertEquals(0, malo.getIdMensaje());
        assertNull(malo.getImagen1());
    }
}
