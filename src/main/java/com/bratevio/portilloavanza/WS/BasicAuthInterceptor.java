/*
 * OkHttp interceptor that puts a Basic Authorization header on each request passing through it.
 * The header value is encoded once, in the constructor. intercept copies the request with that
 * header, replacing any existing one, and sends the copy down the chain.
 */
package com.bratevio.portilloavanza.WS;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Añade la autenticación básica a cada petición al centro de control.
 */
public class BasicAuthInterceptor implements Interceptor {

    private final String credentials;

    public BasicAuthInterceptor(String user, String password) {
        this.credentials = Credentials.basic(user, password);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request authenticatedRequest = request.newBuilder()
                .header("Authorization", credentials)
                .build();
        return chain.proceed(authenticatedRequest);
    }
}
