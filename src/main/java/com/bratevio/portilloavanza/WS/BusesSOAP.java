/*
 * Sends a prebuilt SOAP request string to the server at BuildConfig.SOAP_URL through the local
 * HttpTransportSE and returns the parsed response body as a SoapObject. The call blocks the
 * calling thread, and any failure is logged and yields null.
 */
package com.bratevio.portilloavanza.WS;

import android.content.Context;
import android.util.Log;
import com.bratevio.portilloavanza.BuildConfig;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

//metodo generico para llamar a los web services
public class  BusesSOAP {

    public static SoapObject llamarWS(String metodo, String cuerpo,  int timeout, Context contexto) {

        SoapObject respuesta=null;

        SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        HttpTransportSE httpTransport = new HttpTransportSE(BuildConfig.SOAP_URL, timeout);

        httpTransport.debug = true;


        try {

            httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            httpTransport.call(metodo, sobre,  cuerpo);
            respuesta = (SoapObject) sobre.getResponse();

        } catch (Exception e)  {

            Log.d("respuesta ws","respuesta ws error "+e.getMessage());
            // requestDump holds the request text only because debug was switched on above.
            Log.d("respuesta ws","entrada "+httpTransport.requestDump);
            e.printStackTrace();

        }

        return respuesta;
    }

}
