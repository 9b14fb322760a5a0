// Replaces org.ksoap2.transport.ServiceConnectionSE (kSOAP2, not served by any registry): a small
// replacement written for this project, over java.net.HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Unlike kSOAP2's class, which has further constructors taking a timeout or a proxy, this one has
 * only the URL constructor, so connect and read timeouts are always 20 seconds.
 */
public class ServiceConnectionSE implements ServiceConnection {

    private static final int DEFAULT_TIMEOUT = 20000;

    private final HttpURLConnection connection;

    public ServiceConnectionSE(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(DEFAULT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_TIMEOUT);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public void connect() throws IOException {
        connection.connect();
    }

    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    /** Throws for an HTTP error status; the body then comes from getErrorStream(). */
    public InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    public void disconnect() {
        connection.disconnect();
    }
}
