package com.bratevio.portilloavanza.WS;

import android.util.Log;

import com.bratevio.portilloavanza.Entities.Linea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches bus lines from the control centre, either all of them or those serving a given stop.
 */
public class LineasREST {

    public interface OnGetLineasCallback {
        public void onGetLineas(ArrayList<Linea> lineas);
        public void onGetLineasError(int error);
        public void onGetLineasErrorConexion();
    }

    /**
     * Asynchronous. Lines are delivered on an OkHttp worker thread. A transport failure ends in
     * ErrorConexion, and a non-2xx status or a parse failure ends in Error(0).
     */
    public static void getLineas(OnGetLineasCallback onGetLineasCallback) {
        CentroControlRestClient.GET("lineas", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                // This is reached when no HTTP response arrived.
                onGetLineasCallback.onGetLineasErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                /* Vamos recorriendo el JSONArray message, convirtiéndolo en un objeto y
                metiéndolo en el arraylist lineas. Finalmente llamamos al onGetLineas() para que
                actualice el adapter y visualice las lineas
                */
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        ArrayList<Linea> lineas = new ArrayList<>();
                        // Devuelve un JsonArray lleno de información de las lineas
                        String responseData = Objects.requireNonNull(response.body()).string();
                        JSONObject myjson = new JSONObject(responseData);
                        // A missing or non-array "message" throws JSONException, which is reported
                        // as error 0.
                        JSONArray jsonArray = myjson.getJSONArray("message");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A non-object element throws ClassCastException, and the catch below
                            // handles it too.
                            JSONObject linea = (JSONObject) jsonArray.get(i);
                            lineas.add(new Linea(linea));
                        }

                        // Llamamos a la función que gestiona las lineas, ya sabemos que todo ha ido genial
                        onGetLineasCallback.onGetLineas(lineas);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // One bad element discards the whole list. The error code is always 0.
                        onGetLineasCallback.onGetLineasError(0);
                    }
                } else {
                    // A non-2xx status is reported with the same code 0 as a parse failure.
                    onGetLineasCallback.onGetLineasError(0);
                }
            }
        });
    }

    /**
     * Posts id_parada, with idioma_usuario sent under the "usuario" key. The result uses the same
     * callback as getLineas.
     */
    public static void getLineasFiltradas(String idioma_usuario, int id_parada, OnGetLineasCallback onGetLineasCallback) {
        /*
        {
          "id_parada": 0,      //Entero con el id de la parada
          "usuario": "string"  //Código de usuario
        }
         */
        JSONObject json_post = new JSONObject();

        try {
            // If a put fails, the request is still sent with whatever fields were already set.
            json_post.put("id_parada", id_parada);
            json_post.put("usuario", idioma_usuario);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CentroControlRestClient.POST("lineasdeparada", json_post, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure", "onFailure");
                onGetLineasCallback.onGetLineasErrorConexion();
            }

            @Override
            public void onResponse(Call call, Response response) {
                /* Vamos recorriendo el JSONArray data, convirtiéndolo en un objeto y
                metiéndolo en el arraylist lineas. Finalmente llamamos al onGetLineas() para que
                actualice el adapter y visualice las lineas
                */
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        ArrayList<Linea> lineas = new ArrayList<>();
                        JSONObject json_lineas;
                        JSONArray array_lineas;

                        String responseData = Objects.requireNonNull(response.body()).string();
                        json_lineas = new JSONObject(responseData);
                        // This endpoint returns its list under "data", not "message". A response
                        // without "data" is reported as error 0.
                        array_lineas = json_lineas.getJSONArray("data");

                        for (int i = 0; i < array_lineas.length(); i++) {
                            JSONObject linea = (JSONObject) array_lineas.get(i);
                            // An exception from the Linea constructor discards every line.
                            lineas.add(new Linea(linea));
                        }

                        // Llamamos a la función que gestiona las lineas, ya sabemos que todo ha ido genial
                        onGetLineasCallback.onGetLineas(lineas);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onGetLineasCallback.onGetLineasError(0);
                    }
                } else {
                    // A non-2xx status uses code 0, the same as a parse failure.
                    onGetLineasCallback.onGetLineasError(0);

                }
            }
        });
    }
}
