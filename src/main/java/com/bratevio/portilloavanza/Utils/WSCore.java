/*
 * Builds SIRI GetVehicleMonitoring SOAP envelopes as strings, sends them through
 * BusesSOAP.llamarWS and returns its SoapObject result unchanged. getVehicleMonitoring asks about
 * a single vehicle reference. getVehicleLists sends an empty vehicle reference plus a normalized
 * line reference. Each envelope calls PortilloAvanzaUtils.generateTimestamp twice, so its two
 * timestamps may differ. Both methods pass 25000 and the calling Activity straight through to
 * llamarWS.
 */
package com.bratevio.portilloavanza.Utils;

import android.app.Activity;

import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.WS.BusesSOAP;

import org.ksoap2.serialization.SoapObject;

public class WSCore {

    /**
     * vehRef is concatenated directly, so a null Integer is written as the text "null" inside
     * VehicleMonitoringRef.
     */
    public static SoapObject getVehicleMonitoring(Integer vehRef, Activity activity) {

        return BusesSOAP.llamarWS("http://tempuri.org/GetVehicleMonitoring",
                "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:tem='http://tempuri.org/' xmlns:siri=\'http://www.siri.org.uk/siri\'>" +
                        "<soapenv:Header/>" +
                        "<soapenv:Body>" +
                        "<tem:GetVehicleMonitoring>" +
                        "<tem:request>" +
                        "<ServiceRequestInfo>" +
                        "<siri:RequestTimestamp>" + PortilloAvanzaUtils.generateTimestamp() + "</siri:RequestTimestamp>" +
                        "<siri:AccountId>ACCOUNT_ID</siri:AccountId>" +
                        "<siri:AccountKey>ACCOUNT_KEY</siri:AccountKey>" +
                        "</ServiceRequestInfo>" +
                        "<Request version='2.0'>" +
                        "<siri:RequestTimestamp>" + PortilloAvanzaUtils.generateTimestamp() + "</siri:RequestTimestamp>" +
                        "<siri:VehicleMonitoringRef>" + vehRef + "</siri:VehicleMonitoringRef>" +
                        "</Request>" +
                        "</tem:request>" +
                        "</tem:GetVehicleMonitoring>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>", 25000, activity);
    }

    public static SoapObject getVehicleLists(Linea linea, Activity activity) {
        // Normalizes the line id. A numeric id round-trips through Integer, so "007" becomes "7".
        // A non-numeric id containing a capital O gets an "M-" prefix, so "O2" becomes "M-O2". Any
        // other id is sent unchanged.
        String idLinea = "";
        try {
            // The parsed value is discarded; this call only throws for non-numeric ids, which
            // sends them to the catch.
            Integer.valueOf(linea.getIdLinea());
            idLinea = String.valueOf(Integer.valueOf(linea.getIdLinea()));
        } catch (Exception e) {
            // A null id fails parsing above, and then contains throws a NullPointerException out
            // of this method.
            if (linea.getIdLinea().contains("O")) {
                idLinea = "M-" + linea.getIdLinea();
            } else {
                idLinea = linea.getIdLinea();
            }
        }
        return BusesSOAP.llamarWS("http://tempuri.org/GetVehicleMonitoring",
                "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:tem='http://tempuri.org/' xmlns:siri=\'http://www.siri.org.uk/siri\'>" +
                        "<soapenv:Header/>" +
                        "<soapenv:Body>" +
                        "<tem:GetVehicleMonitoring>" +
                        "<tem:request>" +
                        "<ServiceRequestInfo>" +
                        "<siri:RequestTimestamp>" + PortilloAvanzaUtils.generateTimestamp() + "</siri:RequestTimestamp>" +
                        "<siri:AccountId>ACCOUNT_ID</siri:AccountId>" +
                        "<siri:AccountKey>ACCOUNT_KEY</siri:AccountKey>" +
                        "</ServiceRequestInfo>" +
                        "<Request version='2.0'>" +
                        "<siri:RequestTimestamp>" + PortilloAvanzaUtils.generateTimestamp() + "</siri:RequestTimestamp>" +
                        "<siri:VehicleMonitoringRef></siri:VehicleMonitoringRef>" +
                        "<siri:LineRef>" + idLinea + "</siri:LineRef>" +
                        "</Request>" +
                        "</tem:request>" +
                        "</tem:GetVehicleMonitoring>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>", 25000, activity);
    }


}
