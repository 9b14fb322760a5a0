// Replaces org.ksoap2.SoapEnvelope (kSOAP2, not served by any registry): a small replacement
// written for this project, holding only what its callers use.
package org.ksoap2;

/** A SOAP envelope; bodyIn receives the first element of the response's Body. */
public class SoapEnvelope {

    public static final int VER11 = 110;

    public int version;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
