/*
 * Fetches arrival estimates for one line at one stop from the control centre's REST service and
 * hands them to the caller as a single ordered list. The first time a direction id appears, a
 * header entry is placed just ahead of that direction's rows. Its destination name comes from the
 * known routes or from the caller's direccion. Without filtering, direction "1" rows come first
 * and all others follow. With a selected route, only that route's direction is kept.
 */
package com.bratevio.portilloavanza.WS;

import android.util.Log;

import com.bratevio.portilloavanza.Entities.Estimacion;
import com.bratevio.portilloavanza.Entities.Trayecto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HorasPasoREST {

    /**
     * Called on OkHttp's worker thread, so implementations that touch views must post to the main
     * thread.
     */
    public interface OnGetHorasPasoCallback {
        public void onGetHorasPaso(ArrayList<Estimacion> horas);
        public void onGetHorasPasoError(int error);
        public void onGetHorasPasoErrorConexion();
    }

    /**
     * Returns at once, and the outcome arrives later through the callback. A non-null
     * trayectoSeleccionado picks the single direction to keep. A non-null direccion replaces
     * matched headers' destination names. listaTrayectos is only read.
     */
    public static void getHorasPaso(boolean filtrado, String direccion, Trayecto trayectoSeleccionado, String linea, String parada, ArrayList<Trayecto> listaTrayectos, OnGetHorasPasoCallback onGetHorasPasoCallback) {
        // Stop codes longer than four characters lose their last character, e.g. "12345" is sent
        // as "1234" while "123" is unchanged. Line and stop go into the query as given, without
        // encoding.
        String extension = "horaspasoparada?linea=" + linea + "&parada=" + (parada.length() > 4 ? removeLastChar(parada) : parada);

        CentroControlRestClient.GET(extension, new Callback() {
            // Nombre del destino de la última dirección encontrada; se conserva entre estimaciones
            public String destino;

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                onGetHorasPasoCallback.onGetHorasPasoErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                /*
                {
                  "success": true,
                  "message": [
                    {
                        "linea": "string",
                        "direccion": "string",
                        "tiempo": "string"
                    }
                  ]
                }
                 */
                //Recorremos las estimaciones, insertando primero las estimaciones primero al trayecto que queremos ver
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // Records which direction ids already have a header. Since "a" is put in
                        // beforehand, an estimate whose direction id is "a" never gets one.
                        Map<String, Integer> hashDirecciones = new HashMap<>();
                        hashDirecciones.put("a", 1);

                        ArrayList<Estimacion> estimaciones_filtradas_1 = new ArrayList<>();
                        ArrayList<Estimacion> estimaciones_filtradas_2 = new ArrayList<>();
                        // The body can be read only once. A body that is not a JSON object, or has
                        // no "message" array, throws and becomes error 0.
                        JSONObject json_respuesta = new JSONObject(response.body().string());
                        JSONArray estimaciones_json;

                        estimaciones_json = json_respuesta.getJSONArray("message");

                        for (int i = 0; i < estimaciones_json.length(); i++) {
                            JSONObject estimacionJSON = (JSONObject) estimaciones_json.get(i);

                            Estimacion estimacion_recorrida = new Estimacion(estimacionJSON);

                            // This is the first estimate seen for its direction, so the header is
                            // built and placed before the estimate itself and always precedes that
                            // direction's rows.
                            if (hashDirecciones.get(estimacion_recorrida.getId_direction()) == null) {
                                hashDirecciones.put(estimacion_recorrida.getId_direction(), 1);
                                // Reset so that a name found for an earlier direction cannot carry
                                // over when no route matches this one.
                                destino = null;

                                for (int x = 0; x < listaTrayectos.size(); x++) {
                                    // A route matches when the absolute value of its id equals the
                                    // direction id as a number and it belongs to the requested
                                    // line, e.g. route "-2" matches direction "2". Only the first
                                    // match counts. Any id that is not an integer throws and turns
                                    // the whole response into error 0.
                                    if ((Math.abs(Integer.parseInt(listaTrayectos.get(x).getIdTrayecto()))==Integer.parseInt(estimacion_recorrida.getId_direction())) && listaTrayectos.get(x).getIdLinea().equals(linea)) {
                                        if (direccion == null) {
                                            destino = listaTrayectos.get(x).getNombre();
                                        } else {
                                            destino = direccion;
                                        }
                                        break;
                                    }
                                }

                                // If no route matched, destino stays null and the header shows no
                                // name.
                                Estimacion estimacion_rellenada = new Estimacion(destino);

                                // The header is routed exactly like the estimate below, so it
                                // lands in the same list, or is dropped along with its rows.
                                if (filtrado) {
                                    if (trayectoSeleccionado == null) {
                                        if (estimacion_recorrida.getId_direction().equals("1")) {
                                            estimaciones_filtradas_1.add(estimacion_rellenada);
                                        } else {
                                            estimaciones_filtradas_2.add(estimacion_rellenada);
                                        }
                                    } else if (trayectoSeleccionado.getIdLinea().equals(linea)) {
                                        // Keeps only the direction equal to the absolute value of
                                        // the selected id, compared as text: selected "-3" keeps
                                        // direction "3". The next branch tests the same thing, so
                                        // the line check does not change the outcome.
                                        if (String.valueOf(Math.abs(Integer.valueOf(trayectoSeleccionado.getIdTrayecto()))).equals(estimacion_recorrida.getId_direction())) {
                                            estimaciones_filtradas_1.add(estimacion_rellenada);
                                        }
                                    } else {
                                        if (estimacion_recorrida.getId_direction().equals(String.valueOf(Math.abs(Integer.valueOf(trayectoSeleccionado.getIdTrayecto()))))) {
                                            estimaciones_filtradas_1.add(estimacion_rellenada);
                                        }
                                    }
                                } else {
                                    if (estimacion_recorrida.getId_direction().equals("1")) {
                                        estimaciones_filtradas_1.add(estimacion_rellenada);
                                    } else {
                                        estimaciones_filtradas_2.add(estimacion_rellenada);
                                    }
                                }
                            }

                            if (filtrado) {
                                if (trayectoSeleccionado == null) {
                                    if (estimacion_recorrida.getId_direction().equals("1")) {
                                        estimaciones_filtradas_1.add(estimacion_recorrida);
                                    } else {
                                        estimaciones_filtradas_2.add(estimacion_recorrida);
                                    }
                                } else if (trayectoSeleccionado.getIdLinea().equals(linea)) {
                                    if (String.valueOf(Math.abs(Integer.valueOf(trayectoSeleccionado.getIdTrayecto()))).equals(estimacion_recorrida.getId_direction())) {
                                        estimaciones_filtradas_1.add(estimacion_recorrida);
                                    }
                                } else {
                                    if (estimacion_recorrida.getId_direction().equals(String.valueOf(Math.abs(Integer.valueOf(trayectoSeleccionado.getIdTrayecto()))))) {
                                        estimaciones_filtradas_1.add(estimacion_recorrida);
                                    }
                                }
                            } else {
                                // sin filtrar, primero se muestran las estimaciones de la dirección 1, luego el resto
                                if (estimacion_recorrida.getId_direction().equals("1")) {
                                    estimaciones_filtradas_1.add(estimacion_recorrida);
                                } else {
                                    estimaciones_filtradas_2.add(estimacion_recorrida);
                                }
                            }
                        }

                        // Appending the second list puts every direction "1" entry first, each
                        // list in server order. Example: server rows dir 2 (A), dir 1 (B), dir 2
                        // (C) come out as header 1, B, header 2, A, C.
                        estimaciones_filtradas_1.addAll(estimaciones_filtradas_2);
                        onGetHorasPasoCallback.onGetHorasPaso(estimaciones_filtradas_1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors and unsuccessful HTTP statuses both pass 0, so the code
                        // cannot tell them apart.
                        onGetHorasPasoCallback.onGetHorasPasoError(0);
                    }
                } else {
                    onGetHorasPasoCallback.onGetHorasPasoError(0);
                }
            }
        });
    }

    /**
     * Needs a non-empty string, and here it is only called for codes longer than four characters.
     */
    private static String removeLastChar(String s) {
        return s.substring(0, s.length()-1);
    }
}
