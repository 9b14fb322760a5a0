package com.bratevio.portilloavanza.WS;

import android.util.Log;

import com.bratevio.portilloavanza.Entities.Zona;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the zones, each with the ids of its lines, from the control centre.
 */
public class ZonasREST {

    public interface OnGetZonasCallback {
        public void onGetZonas(ArrayList<Zona> zonas);
        public void onGetZonasError(int codigoError);
        public void onGetZonasErrorConexion();
    }

    /**
     * Asynchronous. The callback runs on an OkHttp worker thread, not the UI thread.
     */
    public static void getZonas(OnGetZonasCallback onGetZonasCallback) {
        CentroControlRestClient.GET("zonas", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                onGetZonasCallback.onGetZonasErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Vamos recorriendo el JSONArray message, convirtiéndolo en objetos Zona
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        ArrayList<Zona> zonas = new ArrayList<>();
                        String responseData = Objects.requireNonNull(response.body()).string();
                        JSONObject myjson = new JSONObject(responseData);
                        JSONArray jsonArray = myjson.getJSONArray("message");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject zona = (JSONObject) jsonArray.get(i);
                            zonas.add(new Zona(zona));
                        }

                        // Llamamos a la función que gestiona las zonas, ya sabemos que todo ha ido genial
                        onGetZonasCallback.onGetZonas(zonas);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onGetZonasCallback.onGetZonasError(0);
                    }
                } else {
                    onGetZonasCallback.onGetZonasError(0);
                }
            }
        });
    }

}
