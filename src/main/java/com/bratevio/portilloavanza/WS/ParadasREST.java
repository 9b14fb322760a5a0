/*
 * Fetches every stop for the given user language code from the "paradas" endpoint and turns each
 * element of "message" into a Parada built with the supplied MainActivity. The list goes to
 * OnGetParadasCallback in server order on OkHttp's worker thread. Connection failures use their
 * own method, and every other failure reports code 0.
 */
package com.bratevio.portilloavanza.WS;

import android.util.Log;

import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParadasREST {

    public interface OnGetParadasCallback {
        public void onGetParadas(ArrayList<Parada> paradas);
        public void onGetParadasError(int error);
        public void onGetParadasErrorConexion();
    }

    public static void getParadas(String idioma_usuario, MainActivity mainActivity, OnGetParadasCallback onGetParadasCallback) {
        // idioma_usuario is appended to the query as-is, without URL encoding.
        CentroControlRestClient.GET("paradas?usuario=" + idioma_usuario, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                onGetParadasCallback.onGetParadasErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Vamos recorriendo el JSONArray message, convirtiéndolo en objetos Parada
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        ArrayList<Parada> paradas = new ArrayList<>();
                        JSONArray jsonArray;
                        JSONObject myjson;
                        String responseData = Objects.requireNonNull(response.body()).string();

                        myjson = new JSONObject(responseData);
                        jsonArray= myjson.getJSONArray("message");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject parada = (JSONObject) jsonArray.get(i);
                            // A failure on any single element abandons the whole list and reports
                            // error 0, so the caller never receives a partial list.
                            paradas.add(new Parada(parada, mainActivity));
                        }

                        // Llamamos a la función que gestiona las paradas, ya sabemos que todo ha ido genial
                        onGetParadasCallback.onGetParadas(paradas);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onGetParadasCallback.onGetParadasError(0);
                    }
                } else {
                    // An unsuccessful status or empty body is reported with the same code as a
                    // parse failure.
                    onGetParadasCallback.onGetParadasError(0);
                }
            }
        });
    }
}
