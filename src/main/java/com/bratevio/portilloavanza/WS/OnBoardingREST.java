/*
 * Asks the control centre's "onboardings" endpoint whether there is a pop-up message and passes at
 * most one JSON object to OnGetMensajesEmergentesCallback. A null argument means nothing to show,
 * either because "success" is false or because "message" is null. Network failures go to the
 * connection-error method, and unreadable or unsuccessful responses go to the error method with 0.
 */
package com.bratevio.portilloavanza.WS;

import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnBoardingREST {

    public interface OnGetMensajesEmergentesCallback {
        public void onGetMensajesEmergentes(JSONObject mensaje_emergente);
        public void onGetMensajesEmergentesError(int error);
        public void onGetMensajesEmergentesErrorConexion();
    }

    public static void getMensajesEmergentes(OnGetMensajesEmergentesCallback onGetMensajesEmergentesCallback) {
        CentroControlRestClient.GET("onboardings", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                onGetMensajesEmergentesCallback.onGetMensajesEmergentesErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject mensaje_emergente;
                        String responseData = Objects.requireNonNull(response.body()).string();
                        // A body without a "success" key makes getBoolean throw, so it is reported
                        // as error 0 rather than as no message.
                        JSONObject myjson = new JSONObject(responseData);

                        // Distinguimos si tiene el mensaje emergente con el boolean "success"
                        if(myjson.getBoolean("success")) {
                            // Distinguimos si hay "message" tiene texto o tiene null
                            if(myjson.isNull("message")){
                                // NO tiene mensajes emergentes
                                onGetMensajesEmergentesCallback.onGetMensajesEmergentes(null);
                            }else{
                                // TIENE mensaje emergente
                                JSONArray jsonArray= myjson.getJSONArray("message");
                                // Only the first message is passed on, and any others are ignored.
                                // An empty array throws and becomes error 0. The object is handed
                                // over as raw JSON for the receiver to read.
                                mensaje_emergente = jsonArray.getJSONObject(0);

                                // Llamamos a la función que gestiona el mensaje emergente, ya sabemos que todo ha ido genial y el boolean viene en true
                                onGetMensajesEmergentesCallback.onGetMensajesEmergentes(mensaje_emergente);
                            }
                        }else{
                            // NO tiene mensajes emergentes
                            onGetMensajesEmergentesCallback.onGetMensajesEmergentes(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onGetMensajesEmergentesCallback.onGetMensajesEmergentesError(0);
                    }
                } else {
                    // A non-2xx status or a missing body also gives error 0.
                    onGetMensajesEmergentesCallback.onGetMensajesEmergentesError(0);
                }
            }
        });
    }

}
