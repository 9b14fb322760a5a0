/*
 * Downloads route names from the control centre's "nombrestrayectos" endpoint and turns each entry
 * of the "message" array into a Trayecto built with the given MainActivity. The outcome goes to
 * OnGetNombreTrayectoCallback on OkHttp's worker thread. The caller receives the full list on
 * success, a connection error when no response arrives, and error 0 otherwise.
 */
package com.bratevio.portilloavanza.WS;

import android.util.Log;

import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NombreTrayectoREST {

    public interface OnGetNombreTrayectoCallback {
        public void onGetNombreTrayecto(ArrayList<Trayecto> trayecto);
        public void onGetNombreTrayectoError(int error);
        public void onGetNombreTrayectoErrorConexion();
    }

    /**
     * Returns immediately. mainActivity is only passed through to each Trayecto constructor.
     */
    public static void getNombreTrayecto(MainActivity mainActivity, OnGetNombreTrayectoCallback onGetNombreTrayectoCallback) {
        CentroControlRestClient.GET("nombrestrayectos", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                onGetNombreTrayectoCallback.onGetNombreTrayectoErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Vamos recorriendo el JSONArray message, convirtiéndolo en objetos Trayecto
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        ArrayList<Trayecto> array_nombres_trayectos = new ArrayList<>();
                        JSONArray jsonArray;
                        JSONObject myjson;
                        // The body stream can be consumed once. requireNonNull only repeats the
                        // null check made above.
                        String responseData = Objects.requireNonNull(response.body()).string();

                        myjson = new JSONObject(responseData);
                        jsonArray= myjson.getJSONArray("message");

                        // Entries keep the server's order, and an empty array gives an empty list.
                        // A non-object entry makes the cast fail, and the whole result becomes
                        // error 0.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject nombre_trayecto = (JSONObject) jsonArray.get(i);
                            array_nombres_trayectos.add(new Trayecto(nombre_trayecto, mainActivity));
                        }

                        // Llamamos a la función que gestiona los trayectos, ya sabemos que todo ha ido genial
                        onGetNombreTrayectoCallback.onGetNombreTrayecto(array_nombres_trayectos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onGetNombreTrayectoCallback.onGetNombreTrayectoError(0);
                    }
                } else {
                    // A non-2xx status reports the same code 0 as a parse failure.
                    onGetNombreTrayectoCallback.onGetNombreTrayectoError(0);
                }
            }
        });
    }

}
