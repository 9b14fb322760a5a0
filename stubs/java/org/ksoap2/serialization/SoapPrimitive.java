// Replaces org.ksoap2.serialization.SoapPrimitive (kSOAP2, not served by any registry): a small
// replacement written for this project.
package org.ksoap2.serialization;

/** An XML element holding text only; toString() is that text. */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
