/*
 * Asks the control centre for the routes of the line given by idLinea and reports through one of
 * the callback's three methods. The request is sent by CentroControlRestClient.GET and the answer
 * arrives later in the OkHttp callback, after getTrayectos has returned. On a successful answer
 * the body must be a JSON object whose "message" array holds one object per route, and each
 * becomes a Trayecto built with the MainActivity. A failed connection goes to
 * onGetTrayectosErrorConexion; a non-success status or any parsing exception goes to
 * onGetTrayectosError with code 0.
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

/**
 * Fetches the routes of one line and converts each one into a Trayecto.
 */
public class TrayectosREST {

    public interface OnGetTrayectosCallback {
        public void onGetTrayectos(ArrayList<Trayecto> trayectos);
        public void onGetTrayectosError(int error);
        public void onGetTrayectosErrorConexion();
    }

    public static void getTrayectos(String idLinea, MainActivity mainActivity, OnGetTrayectosCallback onGetTrayectosCallback) {
        CentroControlRestClient.GET("trayectos?linea=" + idLinea, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                onGetTrayectosCallback.onGetTrayectosErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Vamos recorriendo el JSONArray message, convirtiéndolo en objetos Trayecto
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        ArrayList<Trayecto> trayectos = new ArrayList<>();
                        // string() reads the whole body into memory, and OkHttp allows it only
                        // once per response.
                        String responseData = Objects.requireNonNull(response.body()).string();
                        JSONObject myjson = new JSONObject(responseData);
                        JSONArray jsonArray = myjson.getJSONArray("message");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The cast throws if an element isn't a JSON object, as the Trayecto
                            // constructor may; either lands in the catch below.
                            JSONObject trayecto = (JSONObject) jsonArray.get(i);
                            trayectos.add(new Trayecto(trayecto, mainActivity));
                        }

                        // Llamamos a la función que gestiona los trayectos, ya sabemos que todo ha ido genial
                        onGetTrayectosCallback.onGetTrayectos(trayectos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onGetTrayectosCallback.onGetTrayectosError(0);
                    }
                } else {
                    // The code here is the same 0 as for a parse failure, so the receiver cannot
                    // tell the two cases apart.
                    onGetTrayectosCallback.onGetTrayectosError(0);
                }
            }
        });
    }

}
