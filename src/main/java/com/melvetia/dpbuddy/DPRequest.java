/*
 * Builds one XML management request by hanging a single operation element under a dp:request root
 * in the management namespace. getInputStream serializes that document, wraps it in a SOAP
 * envelope and returns UTF-8 bytes ready to post. Subclasses pass their operation element to the
 * constructor.
 */
package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.xmlutil.SoapUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * An XML management request: a document whose root is dp:request holding one operation.
 */
public class DPRequest {
  public static final Namespace DP_NS = Namespace.getNamespace("dp", "http://www.datapower.com/schemas/management");

  private final Document document;
  private final String displayName;

  public DPRequest(String displayName, Element operation) {
    this.displayName = displayName;
    // The operation becomes the root's only child, and it is fixed once the request is
    // constructed.
    this.document = new Document(new Element("request", DP_NS).addContent(operation));
  }

  public Element getRequestElement() {
    return document.getRootElement();
  }

  public Document getDocument() {
    return document;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * The request inside a SOAP envelope, as posted to the device.
   */
  public InputStream getInputStream() {
    // The declaration is omitted because this text is spliced inside the SOAP envelope string,
    // where an XML declaration is not allowed.
    String xml = new XMLOutputter(Format.getRawFormat().setOmitDeclaration(true)).outputString(document);
    return new ByteArrayInputStream(SoapUtils.wrapInSoap(xml).getBytes(StandardCharsets.UTF_8));
  }
}
