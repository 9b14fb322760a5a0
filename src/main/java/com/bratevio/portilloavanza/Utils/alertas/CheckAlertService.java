/*
 * Checks saved alerts against live stop arrival estimates and posts a notification when a matching
 * bus is close. CheckAlertReceiver starts it on each alarm. onStartCommand loads the alerts,
 * starts one TaskEstimaciones for each alert whose start time has passed, stops AlertService when
 * no alerts remain, and then stops itself. Each task queries the SIRI StopMonitoring feed for the
 * alert's stop and filters estimates by line and direction. On the first arrival within the
 * alert's lead time it calls lanzarNotificacion, which posts the notification and deletes the
 * alert.
 */
package com.bratevio.portilloavanza.Utils.alertas;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bratevio.portilloavanza.Entities.Alerta;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.db.PortilloDatabaseHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

public class CheckAlertService extends AndroidOCompatibleIntentService {

    /**
     * For IntentService the name only labels the worker thread.
     */
    public CheckAlertService(String name) {

        super(name);
    }

    /**
     * The system instantiates services through a public no-argument constructor, so this one must
     * stay.
     */
    public CheckAlertService() {
        super("CheckAlertService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {

        Log.e("CheckAlertService", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Runs on the main thread, so each network call is handed to an AsyncTask and this method
     * returns promptly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<Alerta> alertas = PortilloAvanzaUtils.getAlertas(this);

        Log.e("CheckAlertService", "onStartCommand");

        for (Alerta alerta : alertas) {
            Date date = new Date();
            // Compares the current epoch milliseconds with getDesde. An alert whose desde is still
            // in the future is skipped this round and checked again on the next alarm.
            if (date.getTime() > alerta.getDesde()) {
                new TaskEstimaciones(alerta).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // Reads the alerts again rather than reusing the list. Stopping AlertService cancels its
        // alarm in onDestroy, which ends the minute-by-minute checks.
        if (PortilloAvanzaUtils.getAlertas(this).size() == 0) {
            // si no hay alertas se para el servicio para que no siga tirando
            Intent servicioAlerta = new Intent(this, AlertService.class);
            stopService(servicioAlerta);
        }

        // The tasks were handed to THREAD_POOL_EXECUTOR just before this call, and they are not
        // awaited.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    /**
     * One task per alert on the shared thread pool, so several alerts are checked in parallel. The
     * task always returns null; only the notification it may post matters.
     */
    private class TaskEstimaciones extends AsyncTask<String, Float, Integer> {

        // Each task keeps its own alert so later loop iterations don't overwrite it
        private final Alerta alertaActual;

        TaskEstimaciones(Alerta alerta) {
            this.alertaActual = alerta;
        }

        @Override
        protected Integer doInBackground(String... args) {
            SoapObject objSOAP;
            int idParada = alertaActual.getId_parada_nodosae();
            Log.e("CheckAlertService", "TaskEstimaciones parada " + idParada);
            objSOAP = PortilloAvanzaUtils.llamarWS("http://tempuri.org/GetStopMonitoring", //SOAP Action
                    "<?xml version='1.0' encoding='utf-8'?>" +
                            "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' " +
                            "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
                            "xmlns:xsd='http://www.w3.org/2001/XMLSchema'>" +
                            "<soap:Body>" +
                            "<GetStopMonitoring xmlns='http://tempuri.org/'>" +
                            "<request>" +
                            "<ServiceRequestInfo xmlns=''>" +
                            "<RequestTimestamp xmlns='http://www.siri.org.uk/siri'>" +
                            PortilloAvanzaUtils.generateTimestamp() +
                            "</RequestTimestamp>" +
                            "<AccountId xmlns='http://www.siri.org.uk/siri'>ACCOUNT_ID</AccountId>" +
                            "<AccountKey xmlns='http://www.siri.org.uk/siri'>ACCOUNT_KEY</AccountKey>" +
                            "</ServiceRequestInfo>" +
                            "<Request xmlns=''>" +
                            "<RequestTimestamp xmlns='http://www.siri.org.uk/siri'>" +
                            PortilloAvanzaUtils.generateTimestamp() +
                            "</RequestTimestamp>" +
                            "<MonitoringRef xmlns='http://www.siri.org.uk/siri'>" + idParada + "</MonitoringRef>" +
                            "</Request>" +
                            "</request>" +
                            "</GetStopMonitoring>" +
                            "</soap:Body>" +
                            "</soap:Envelope>",
                    15000);
            try {
                // A null reply throws here and lands in the outer catch, which ends the task
                // without a notification.
                Objects.requireNonNull(objSOAP);
                SoapObject respuesta = (SoapObject) objSOAP.getProperty("Answer");
                SoapObject estimaciones = (SoapObject) respuesta.getProperty("StopMonitoringDelivery");
                // Everything from the first '.' on is dropped so that the zone-less pattern can
                // parse the rest. A timestamp without '.' makes firstWord throw, which ends the
                // task in the outer catch.
                String sResponseTimestamp = firstWord(estimaciones.getProperty("ResponseTimestamp").toString(), '.');

                // formatter reads the response time in the device's default time zone, while
                // formatter2 parses the arrival time together with its numeric offset (Z).
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date dateResponse = formatter.parse(sResponseTimestamp);
                SoapObject estimacion;
                // Properties before index 4 are skipped, and every later one is treated as an
                // estimate. An estimate that fails to cast or parse is logged by the inner catch
                // and skipped.
                for (int i = 4; i < estimaciones.getPropertyCount(); i++) {
                    try {
                        estimacion = (SoapObject) estimaciones.getProperty(i);
                        SoapObject journey = (SoapObject) estimacion.getProperty("MonitoredVehicleJourney");
                        // An empty journey has no line, direction or time to check.
                        if (journey.getPropertyCount() == 0) continue;
                        String lineRef = journey.getProperty("LineRef").toString();
                        if (!comprobarLinea(lineRef)) {
                            Log.e("CheckAlertService", "Linea de alerta (" + alertaActual.getIdLinea() + ") no coincide con la de la estimacion (" + lineRef + ")");
                            continue;
                        }
                        String dirRef = journey.getProperty("DirectionRef").toString();
                        if (!comprobarTrayecto(dirRef)) {
                            Log.e("CheckAlertService", "Trayecto de alerta (" + alertaActual.getIdTrayecto() + ") no coincide con el de la estimacion (" + dirRef + ")");
                            continue;
                        }
                        SoapObject mC = (SoapObject) journey.getProperty("MonitoredCall");
                        Date expectedTime = formatter2.parse(mC.getProperty("ExpectedArrivalTime").toString());
                        // Minutes from the server's response time to the expected arrival, rounded
                        // after subtracting 0.01. For example, 7 min 30 s gives 7.5 - 0.01 = 7.49,
                        // which rounds to 7, and exactly 30 s gives 0.49, which rounds to 0.
                        int mins = Math.round((float) (((((float) (expectedTime.getTime() - dateResponse.getTime())) / 1000) / 60) - 0.01));
                        Log.e("CheckAlertService", "TaskEstimaciones minutos " + mins);
                        // A negative value means the bus has already passed. The first estimate
                        // between 0 and antelacion minutes wins, and returning here means each
                        // check sends at most one notification per alert.
                        if (mins >= 0 && mins <= alertaActual.getAntelacion()) {
                            lanzarNotificacion(alertaActual, mins, lineRef);
                            return null;
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            return null;
        }

        /**
         * Returns the text before the first delimiter. If the delimiter is absent, indexOf gives
         * -1 and substring throws.
         */
        private String firstWord(String inputStr, char delimiter) {
            return inputStr.substring(0, inputStr.indexOf(delimiter));
        }

        /**
         * A null alert line matches every estimate. Otherwise the estimate reference is split on
         * '-', the second piece is kept, and one leading '0' is added when it is shorter than 3
         * characters: "X-12" becomes "012", "X-5" becomes "05" and "X-123" stays "123". A
         * reference without '-' is compared whole, and only an exact match with getIdLinea passes.
         */
        private boolean comprobarLinea(String estimacion) {
            String lineaEstimacion = estimacion;
            if (alertaActual.getIdLinea() != null) {
                String[] elements = lineaEstimacion.split("-");
                if (elements.length > 1) {
                    if (elements[1].length() < 3)
                        lineaEstimacion = "0" + elements[1];
                    else
                        lineaEstimacion = elements[1];
                }
                if (alertaActual.getIdLinea().equals(lineaEstimacion)) return true;
            } else return true;
            return false;
        }

        /**
         * Compares the reference's last character, ignoring case, with the alert's trayecto after
         * '-' is removed, so "R2" matches "-2". A null trayecto counts as a match, and so does any
         * exception, such as the one an empty reference causes.
         */
        private boolean comprobarTrayecto(String estimacion) {
            try {
                if (alertaActual.getIdTrayecto() != null) {
                    String trayectoEstimacion = estimacion.substring(estimacion.length() - 1);
                    if (trayectoEstimacion.equalsIgnoreCase(alertaActual.getIdTrayecto().replace("-", ""))) return true;
                    else return false;
                } else return true;
            } catch (Exception error) {
                error.printStackTrace();
            }
            return true;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void lanzarNotificacion(Alerta alerta, int minutos, String codigoLinea) {
        // Joins four string resources with the line code, the stop name and the minutes, separated
        // by spaces.
        String mensaje = getString(R.string.notif_alerta_1)+" "+codigoLinea+" "+getString(R.string.notif_alerta_2)+" "+alerta.getNombre_parada()+" "+getString(R.string.notif_alerta_3)+" "+minutos+" "+getString(R.string.notif_alerta_4);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Posts to the channel MainActivity.CHANNEL_ID. On Android O and later, that channel's
        // settings take precedence over the priority and sound set here.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, MainActivity.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText((mensaje))
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed tag "1" and id 1 make each new alert notification replace the previous one if
        // it is still shown.
        mNotifyMgr.notify("1", 1, mBuilder.build());
        //Borramos la alerta para que no vuelva a saltar
        PortilloDatabaseHelper databaseHelper = PortilloDatabaseHelper.getInstance(this);
        try {
            // A failed delete is only logged, so the alert stays stored and can fire again on the
            // next check.
            databaseHelper.getAlertasDao().delete(alerta);
        } catch (SQLException error) {
            error.printStackTrace();
        }

    }
}
