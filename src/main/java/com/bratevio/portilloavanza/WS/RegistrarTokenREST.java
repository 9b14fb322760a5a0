/*
 * Sends the device's push token, paired with the previous one, to the control centre's
 * "registrardispositivo" endpoint. The JSON body is built before the request is queued. The
 * outcome reaches OnRegistrarTokenCallback asynchronously on OkHttp's worker thread. Success is
 * reported only when the response holds "success": true.
 */
package com.bratevio.portilloavanza.WS;

import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class RegistrarTokenREST {

    public interface OnRegistrarTokenCallback {
        public void onRegistrarToken();
        public void onRegistrarTokenError(int error);
        public void onRegistrarTokenErrorConexion();
    }


     /**
     * Función que se encarga de mandar el token del dispositivo al
     * servidor para almacenarlo en la base de datos
     * */
    public static void registrarToken(String token, String token_viejo, OnRegistrarTokenCallback onRegistrarTokenCallback)
    {
        // => Creamos un objeto JSON y añadimos el token del dispositivo
        JSONObject json_post = new JSONObject();

        try {
            // The old token goes under "dispositivo" and the new one under "dispositivo_nuevo".
            // org.json removes a key whose value is null, so with no old token the "dispositivo"
            // field is absent.
            json_post.put("dispositivo", token_viejo);
            json_post.put("dispositivo_nuevo", token);
            json_post.put("plataforma", 1); // 1 => ANDROID
        } catch (Exception e) {
            // If building the body fails, the request is still sent with whatever fields were
            // already added.
            e.printStackTrace();
            Log.d("ERROR","ERROR:"+e.getMessage());
        }

        // Llamada al ws
        CentroControlRestClient.POST("registrardispositivo", json_post, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure", e);
                onRegistrarTokenCallback.onRegistrarTokenErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                /*
                {
                  "success": true,
                  "message": [
                    {}
                  ]
                }
                 */

                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String responseData = Objects.requireNonNull(response.body()).string();
                        JSONObject json_respuesta = new JSONObject(responseData);

                        // A missing "success" key counts as failure without throwing, and false
                        // also gives error 0.
                        if (json_respuesta.has("success") && json_respuesta.getBoolean("success")) {
                            onRegistrarTokenCallback.onRegistrarToken();
                        } else {
                            onRegistrarTokenCallback.onRegistrarTokenError(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onRegistrarTokenCallback.onRegistrarTokenError(0);
                    }
                } else {
                    onRegistrarTokenCallback.onRegistrarTokenError(0);
                }
            }
        });
    }

}
