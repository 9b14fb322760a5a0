/*
 * Exercises the failure paths of the REST clients, the SOAP calls and two screens by setting the
 * "stubserver.fault" system property before requests reach the servers that StubServers.start()
 * brings up, and clearing it in a finally block so later requests see a working server again. REST
 * callbacks are dynamic proxies built by cb, which record the method that fired into a concurrent
 * map under a per-client key, and the test polls that map with waitUntil. The SOAP test checks a
 * raw HttpTransportSE call through fallaTransporte and then both llamarWS wrappers. The screen
 * tests watch ShadowAlertDialog for the error alert and use cargando, which MapJobsTest also
 * calls, to detect a ProgressDialog left showing.
 */
package com.bratevio.portilloavanza;

import static com.bratevio.portilloavanza.StartApp.idleFor;
import static com.bratevio.portilloavanza.StartApp.texts;
import static com.bratevio.portilloavanza.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Estimaciones.FichaParada;
import com.bratevio.portilloavanza.Home.HomePortillo;
import com.bratevio.portilloavanza.InformacionLineas.SeleccionZona;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.WSCore;
import com.bratevio.portilloavanza.WS.AvisosREST;
import com.bratevio.portilloavanza.WS.BusesSOAP;
import com.bratevio.portilloavanza.WS.HorasPasoREST;
import com.bratevio.portilloavanza.WS.HttpTransportSE;
import com.bratevio.portilloavanza.WS.LineasREST;
import com.bratevio.portilloavanza.WS.NombreTrayectoREST;
import com.bratevio.portilloavanza.WS.OnBoardingREST;
import com.bratevio.portilloavanza.WS.ParadasREST;
import com.bratevio.portilloavanza.WS.RegistrarTokenREST;
import com.bratevio.portilloavanza.WS.TrayectosREST;
import com.bratevio.portilloavanza.WS.ZonasREST;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubServers;

/**
 * Error paths of the REST clients and the SOAP calls, with the stub servers failing on purpose
 * (System property "stubserver.fault": "drop" = connection closed unanswered, "500" = HTTP 500
 * with no body, "badjson" = 200 with a body that is neither JSON nor XML).
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

    /**
     * The property is process-wide, so each test sets it only around the calls meant to fail; left
     * set, it would make every other request in the run fail as well.
     */
    static final String FALLO = "stubserver.fault";
    /**
     * Only "drop" is expected to surface as a connection error; "500" and "badjson" both count as
     * a server error.
     */
    private static final String[] FALLOS = {"drop", "500", "badjson"};

    /** Every REST client ends in ErrorConexion when no response comes, and in Error(0) on a non-2xx status or a body it cannot read. */
    @Test
    public void restClientsReportConnectionAndServerErrors() throws Exception {
        StubServers.start();
        for (String fallo : FALLOS) {
            // A fresh map for each failure mode, concurrent because callbacks can arrive on other
            // threads while the test thread reads its size.
            Map<String, String> vistos = new ConcurrentHashMap<>();
            System.setProperty(FALLO, fallo);
            try {
                // Each client gets its own key, so a client that calls back twice overwrites its
                // entry and cannot push the count to ten alone.
                LineasREST.getLineas(cb(LineasREST.OnGetLineasCallback.class, vistos, "lineas"));
                LineasREST.getLineasFiltradas("1", 1002, cb(LineasREST.OnGetLineasCallback.class, vistos, "lineasdeparada"));
                AvisosREST.getAvisos(cb(AvisosREST.OnGetAvisosCallback.class, vistos, "avisos"));
                ZonasREST.getZonas(cb(ZonasREST.OnGetZonasCallback.class, vistos, "zonas"));
                TrayectosREST.getTrayectos("110", null, cb(TrayectosREST.OnGetTrayectosCallback.class, vistos, "trayectos"));
                ParadasREST.getParadas("1", null, cb(ParadasREST.OnGetParadasCallback.class, vistos, "paradas"));
                NombreTrayectoREST.getNombreTrayecto(null, cb(NombreTrayectoREST.OnGetNombreTrayectoCallback.class, vistos, "nombrestrayectos"));
                HorasPasoREST.getHorasPaso(false, null, null, "110", "1002", new ArrayList<>(), cb(HorasPasoREST.OnGetHorasPasoCallback.class, vistos, "horaspaso"));
                OnBoardingREST.getMensajesEmergentes(cb(OnBoardingREST.OnGetMensajesEmergentesCallback.class, vistos, "onboardings"));
                RegistrarTokenREST.registrarToken("nuevo", "viejo", cb(RegistrarTokenREST.OnRegistrarTokenCallback.class, vistos, "token"));
                // Passes only when all ten keys are present; a client that never calls back makes
                // the wait run out after 30 s, and the failure message names the mode.
                assertTrue(fallo, waitUntil(() -> vistos.size() == 10, 30000));
            } finally {
                // Cleared even when the wait or a call throws, so the next mode and the next test
                // start clean.
                System.clearProperty(FALLO);
            }
            // For "500" and "badjson" the proxy turns an error callback whose first argument is 0
            // into the text "Error(0)".
            String esperado = fallo.equals("drop") ? "ErrorConexion" : "Error(0)";
            // The TreeMap sorts the keys, so the first mismatch reported is always the
            // alphabetically first client, and its message carries both the mode and the key.
            for (Map.Entry<String, String> visto : new TreeMap<>(vistos).entrySet())
                assertEquals(fallo + " " + visto.getKey(), esperado, visto.getValue());
        }
    }

    /**
     * The SOAP transport throws on an HTTP error with no body, a SOAP Fault, a dropped connection
     * and a body that is not XML; both llamarWS then return null from their catch.
     */
    @Test
    public void soapCallsThrowAndReturnNullOnFaults() throws Exception {
        StubServers.start();
        // One well-formed GetStopMonitoring envelope is reused for every call, so only the action
        // or the fault property changes between cases.
        String cuerpo = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
                + "<GetStopMonitoring xmlns='http://tempuri.org/'><request><Request><MonitoringRef>10022</MonitoringRef>"
                + "</Request></request></GetStopMonitoring></soap:Body></soap:Envelope>";
        String accion = "http://tempuri.org/GetStopMonitoring";
        // Baseline with no fault set: both calls return a value, so a later null can only come
        // from the fault.
        assertNotNull(PortilloAvanzaUtils.llamarWS(accion, cuerpo, 15000));
        assertNotNull(WSCore.getVehicleMonitoring(1101, null));
        // A SOAP Fault: the server answers an unknown action with HTTP 500 and a soap:Fault body.
        fallaTransporte("fault", "SOAP fault", "http://tempuri.org/Desconocida", cuerpo);
        // The BusesSOAP variant takes a fourth argument, passed as null here, and also returns
        // null for the unknown action.
        assertNull(BusesSOAP.llamarWS("http://tempuri.org/Desconocida", cuerpo, 15000, null));
        for (String fallo : FALLOS) {
            System.setProperty(FALLO, fallo);
            try {
                // An empty expected message matches any exception text, so for these modes only
                // the fact that the transport throws is checked.
                fallaTransporte(fallo, "", accion, cuerpo);
                assertNull(fallo, PortilloAvanzaUtils.llamarWS(accion, cuerpo, 15000));
                assertNull(fallo, WSCore.getVehicleMonitoring(1101, null));
            } finally {
                System.clearProperty(FALLO);
            }
        }
    }

    /** Line information: a dropped connection alerts and leaves the zones screen; a server error alerts and stays. */
    @Test
    public void zonesScreenShowsRestErrors() throws Exception {
        StubServers.start();
        // One activity serves both cases, so the second case starts on whatever screen the first
        // left, which is why the home notices are awaited again at the top of each pass.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each pair holds a fault mode and the alert text expected for it: the general connection
        // message for "drop", the line-specific one for "500".
        String[][] casos = {{"drop", activity.getString(R.string.imposibleConectar)}, {"500", activity.getString(R.string.imposibleConectarLineasRest)}};
        for (String[] caso : casos) {
            // The home screen has loaded its notices before the server starts failing.
            assertTrue(waitUntil(() -> texts(activity.getWindow().getDecorView()).contains("Obras en la Alameda Principal"), 10000));
            System.setProperty(FALLO, caso[0]);
            try {
                activity.findViewById(R.id.btn_information_routes).performClick();
                // The alert follows the "loading" progress dialog (an AlertDialog too).
                assertTrue(caso[0], waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000));
            } finally {
                System.clearProperty(FALLO);
            }
            // Read after the property is cleared; the wait above guarantees it is the error alert
            // and not the progress dialog.
            AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(caso[1], shadowOf(alerta).getMessage().toString());
            // The negative button closes the alert, and the short idle lets the screen act on that
            // before its fragment is inspected.
            alerta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleFor(500);
            // Resetting stops the next pass's wait from seeing this pass's alert as the latest
            // one.
            ShadowAlertDialog.reset();
            Object pantalla = activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
            // A dropped connection returns to HomePortillo, while a server error keeps
            // SeleccionZona in the content frame.
            assertEquals(caso[0], caso[0].equals("drop") ? HomePortillo.class : SeleccionZona.class, pantalla.getClass());
        }
    }

    /** The stop card, when the lines it needs cannot be downloaded: an alert, and its progress is gone. */
    @Test
    public void stopCardHidesItsProgressWhenTheLinesFail() throws Exception {
        StubServers.start();
        // Set before the activity is built, so its startup requests fail with 500 as well.
        System.setProperty(FALLO, "500");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until any startup progress dialog has closed, so the final check concerns only
            // the one the stop card shows.
            assertTrue(waitUntil(() -> !cargando(), 10000));
            Parada alameda = new Parada(1002, "Alameda Principal", -4.4233, 36.7177, 0, null, null, activity);
            // The stop card needs the line list, which the 500 fault prevents it from downloading.
            activity.transitionToFragment(FichaParada.newInstance(null, alameda), "StopTabFragment", true, false);
            assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000));
            assertEquals(activity.getString(R.string.imposibleConectarLineasRest), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            System.clearProperty(FALLO);
        }
        // Checked after clearing the property: the card must have hidden its progress once it
        // showed the alert.
        assertFalse(cargando());
    }

    /**
     * True when any dialog ShadowDialog has seen shown is a ProgressDialog and is still showing;
     * dismissed ones are ignored.
     */
    static boolean cargando() {
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) if (dialogo instanceof ProgressDialog && dialogo.isShowing()) return true;
        return false;
    }

    private static void fallaTransporte(String caso, String mensaje, String accion, String cuerpo) {
        // Calls the transport directly, without the llamarWS wrappers that catch the exception, so
        // the exception can be examined.
        HttpTransportSE transporte = new HttpTransportSE(BuildConfig.SOAP_URL, 15000);
        try {
            transporte.call(accion, new SoapSerializationEnvelope(SoapEnvelope.VER11), cuerpo);
            // Reached only when call returns normally, which these cases treat as a failure.
            fail(caso + ": no exception");
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so an exception with no
            // message passes only when mensaje is empty.
            assertTrue(caso + ": " + e, String.valueOf(e.getMessage()).contains(mensaje));
        }
    }

    /** A callback of any REST client that records, under its key, which of its methods ran. */
    private static <T> T cb(Class<T> tipo, Map<String, String> vistos, String clave) {
        // Every interface method goes through this handler; it returns null, so only callback
        // methods returning void or an object type work with this proxy.
        return tipo.cast(Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[]{tipo}, (proxy, metodo, args) -> {
            String nombre = metodo.getName();
            // An error callback such as one ending in "Error" called with 0 records "Error(0)",
            // one ending in "ErrorConexion" records just that word, and any other method, such as
            // a success callback, records its own name, which never equals the expected value.
            vistos.put(clave, nombre.endsWith("ErrorConexion") ? "ErrorConexion"
                    : nombre.endsWith("Error") ? "Error(" + args[0] + ")" : nombre);
            return null;
        }));
    }
}
