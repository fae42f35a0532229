package com.melvetia.dpbuddy.xmlutil;

/**
 * SOAP envelope helpers.
 */
public class SoapUtils {

  /**
   * The XML inside a SOAP 1.1 envelope and body.
   */
  public static String wrapInSoap(String xml) {
    return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
        + xml + "</soapenv:Body></soapenv:Envelope>";
  }
}
