// Replaces org.ksoap2.transport.Transport (kSOAP2, not served by any registry): a small
// replacement written for this project. It parses SOAP responses with the platform's
// XmlPullParser.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class Transport {

    public boolean debug;
    public String requestDump;
    public String responseDump;

    protected String url;
    protected String xmlVersionTag = "";

    /** The connection that getServiceConnection() makes sets its own timeouts. */
    public Transport(String url, int timeout) {
        this.url = url;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    public abstract List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException;

    public abstract List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile) throws IOException, XmlPullParserException;

    public abstract ServiceConnection getServiceConnection() throws IOException;

    public abstract String getHost();

    public abstract String getPath();

    public abstract int getPort();

    /**
     * Reads the SOAP response into a tree and sets envelope.bodyIn to the first element of its
     * Body (the *Response element). A SOAP Fault throws an IOException with its faultstring.
     */
    protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
        SoapObject soapEnvelope;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, null);
            parser.nextTag();
            soapEnvelope = (SoapObject) readElement(parser);
        } finally {
            is.close();
        }
        SoapObject body = (SoapObject) soapEnvelope.getProperty("Body");
        if (body.hasProperty("Fault")) {
            SoapObject fault = (SoapObject) body.getProperty("Fault");
            throw new IOException("SOAP fault: " + (fault.hasProperty("faultstring") ? fault.getProperty("faultstring") : fault));
        }
        envelope.bodyIn = body.getProperty(0);
    }

    /**
     * Reads the element at the parser's START_TAG up to its END_TAG. Elements with children become
     * SoapObjects, elements with text only SoapPrimitives, and empty ones empty SoapObjects.
     * Names are local names; attributes are not kept.
     */
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        SoapObject element = new SoapObject(localName(parser.getName()));
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = localName(parser.getName());
                element.addProperty(name, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        if (element.getPropertyCount() == 0 && text.toString().trim().length() > 0)
            return new SoapPrimitive(text.toString());
        return element;
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }
}
