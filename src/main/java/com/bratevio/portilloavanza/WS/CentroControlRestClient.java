package com.bratevio.portilloavanza.WS;

import android.util.Log;
import com.bratevio.portilloavanza.BuildConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Clase usada para comunicar con el centro de control mediante REST.
 */
public class CentroControlRestClient {
    /**
     * Content type for every POST body, which is always UTF-8 encoded JSON.
     */
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Realiza una llamada GET al ws.
     * @param extension   Extensión de la llamada.
     * @param callback       Función callback
     */
    public static void GET(String extension, Callback callback) {
        // extension may carry a query string and is appended without URL encoding.
        Log.e("GET", BuildConfig.SERVER_URL + extension);
        // Each request builds its own client, so no connection pool is shared between calls.
        OkHttpClient client = buildClient();

        Request request = new Request.Builder()
                .url(BuildConfig.SERVER_URL + extension)
                .build();

        // enqueue returns at once. The callback later runs on an OkHttp worker thread.
        client.newCall(request).enqueue(callback);
    }

    /**
     * Realiza una petición POST al ws.
     * @param extension   Extensión de la llamada.
     * @param object       Objeto a mandar en el cuerpo de la llamada
     * @param callback       Función callback
     */
    public static void POST(String extension, JSONObject object, Callback callback) {
        Log.e("POST", BuildConfig.SERVER_URL + extension);
        OkHttpClient client = buildClient();

        // The body is encoded using the charset named in JSON, which is UTF-8.
        RequestBody body = RequestBody.create(JSON, object.toString());
        Request request = new Request.Builder()
                .url(BuildConfig.SERVER_URL + extension)
                .post(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Crea un objeto OkHttpClient con nuesta configuración
     * @return         OkHttpClient
     */
    private static OkHttpClient buildClient() {
        // The default read timeout is 10 seconds, the same as the connect timeout.
        return buildClient(10);
    }
    private static OkHttpClient buildClient(int readTimeOut) {
        // Every request carries basic authentication added by the interceptor.
        return new OkHttpClient
                .Builder()
                .addInterceptor(new BasicAuthInterceptor("API_USER", "API_PASSWORD"))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(readTimeOut, TimeUnit.SECONDS)
                .build();
    }
}
