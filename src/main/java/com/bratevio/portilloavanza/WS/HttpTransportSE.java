/*
 * kSOAP transport that posts a caller-built SOAP request string over HTTP and parses the reply
 * into the given envelope. The envelope is only filled from the response and never serialized.
 * Each call opens a new connection to the configured url. With debug set, the raw request and
 * response are kept in requestDump and responseDump.
 */
package com.bratevio.portilloavanza.WS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE extends Transport {

    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);

    }

    public void call(String soapAction, SoapEnvelope envelope, String requestData) throws IOException, XmlPullParserException {
        if (soapAction == null)
            soapAction = "\"\"";

        // Content-Length counts these bytes, not characters. getBytes uses the platform default
        // charset.
        byte[] buf = requestData.getBytes();
        requestDump = debug ? new String(buf) : null;
        responseDump = null;
        ServiceConnection connection = getServiceConnection();

        connection.setRequestProperty("User-Agent", "kSOAP/2.0");
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type",  "text/xml");
        connection.setRequestProperty("Connection",  "close");
        connection.setRequestProperty("Content-Length", "" + buf.length);
        connection.setRequestMethod("POST");

        connection.connect();
        OutputStream os = connection.openOutputStream();
        os.write(buf, 0, buf.length);
        os.flush();
        os.close();
        buf = null;
        InputStream is;

        // On an error status, the body is read from the error stream so a SOAP fault can still be
        // parsed. Only when there is no error body is the connection closed and the exception
        // rethrown.
        try
        {
            connection.connect();
            is = connection.openInputStream();
        }
        catch (IOException e)
        {
            is = connection.getErrorStream();
            if ( is == null )
            {
                connection.disconnect();
                throw e;
            }
        }
        // In debug mode the reply is copied in 256-byte chunks into responseDump. It is then
        // wrapped in a fresh in-memory stream so that parseResponse still reads it from the start.
        if (debug) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer= new byte [256];
            while (true) {
                int rd = is.read (buffer, 0, 256);
                if (rd == -1)
                    break;
                bos.write (buffer, 0 ,rd);
            }
            bos.flush ();
            buf = bos.toByteArray ();
            responseDump = new String (buf);
            is.close ();
            is = new ByteArrayInputStream (buf);
        }
        parseResponse(envelope, is);
    }

    /**
     * The list-based call variants and the host, path and port getters return fixed values and
     * send nothing. Only the string-based call above performs a request.
     */
    @Override
    public List call(String s, SoapEnvelope soapEnvelope, List list) throws IOException, XmlPullParserException {
        return null;
    }

    @Override
    public List call(String s, SoapEnvelope soapEnvelope, List list, File file) throws IOException, XmlPullParserException {
        return null;
    }

    @Override
    public ServiceConnection getServiceConnection() throws IOException {

       return (new ServiceConnectionSE(url));
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public int getPort() {
        return 0;
    }
}
