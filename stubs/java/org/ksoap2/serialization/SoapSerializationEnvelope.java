// Replaces org.ksoap2.serialization.SoapSerializationEnvelope (kSOAP2, not served by any
// registry): a small replacement written for this project.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The first child of bodyIn (the *Response element), i.e. the *Result element, or null when
     * the response element is empty.
     */
    public Object getResponse() {
        SoapObject response = (SoapObject) bodyIn;
        return response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }
}
