package com.bratevio.portilloavanza.WS;

import android.util.Log;

import com.bratevio.portilloavanza.Entities.Aviso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the notices list from the control centre REST API and delivers it through
 * OnGetAvisosCallback.
 */
public class AvisosREST {

    public interface OnGetAvisosCallback {
        public void onGetAvisos(ArrayList<Aviso> avisos);
        public void onGetAvisosError(int error);
        public void onGetAvisosErrorConexion();
    }

    /**
     * Asynchronous. The callback runs on an OkHttp worker thread, not the UI thread. A transport
     * failure ends in onGetAvisosErrorConexion. A non-2xx status or a parse failure ends in
     * onGetAvisosError(0).
     */
    public static void getAvisos(OnGetAvisosCallback onGetAvisosCallback) {
        CentroControlRestClient.GET("avisos", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                // This is reached when no HTTP response arrived, for example on a timeout or DNS
                // failure.
                onGetAvisosCallback.onGetAvisosErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                /* Vamos recorriendo el JSONArray message, convirtiéndolo en un objeto y
                metiéndolo en el arraylist avisos. Finalmente llamamos al onGetAvisos() para que
                actualice el adapter y visualice los avisos
                 */
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        ArrayList<Aviso> avisos = new ArrayList<>();
                        /*
                        {
                          "success": true,
                          "message": [
                            {
                              "clave": "string",
                              "titulo": "string",
                              "descripcion": "string",
                              "hora_inicio": "string",
                              "hora_fin": "string",
                              "paradas": ["64","65","66"],
                               "prioridad": 1
                            }
                          ]
                        }
                         */
                        String responseData = Objects.requireNonNull(response.body()).string();
                        // The body was consumed by string() above and cannot be read a second
                        // time.
                        JSONObject myjson = new JSONObject(responseData);
                        // A missing or non-array "message" throws JSONException, which is reported
                        // as error 0.
                        JSONArray jsonArray = myjson.getJSONArray("message");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // An element that is not an object throws ClassCastException, and the
                            // catch below handles it too.
                            JSONObject aviso = (JSONObject) jsonArray.get(i);
                            avisos.add(new Aviso(aviso));
                        }

                        // Llamamos a la función que gestiona los avisos, ya sabemos que todo ha ido genial
                        onGetAvisosCallback.onGetAvisos(avisos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, including one thrown by the Aviso constructor, discards
                        // the whole list. The error code is always 0.
                        onGetAvisosCallback.onGetAvisosError(0);
                    }
                } else {
                    // A non-2xx status uses the same code 0, so the caller cannot tell it apart
                    // from a parse failure.
                    onGetAvisosCallback.onGetAvisosError(0);
                }
            }
        });
    }

}
