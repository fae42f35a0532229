package com.melvetia.dpbuddy.client;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;

/**
 * SOAP response helpers.
 */
public class SOAPUtil {
  private static final Namespace SOAP_NS = Namespace.getNamespace("http://schemas.xmlsoap.org/soap/envelope/");

  /**
   * The faultstring of a SOAP 1.1 fault in the document, or null when there is no fault.
   */
  public static String extractSOAPFaultReason(Document doc) {
    for (Element fault : doc.getDescendants(Filters.element("Fault", SOAP_NS))) {
      return fault.getChildTextTrim("faultstring");
    }
    return null;
  }
}
