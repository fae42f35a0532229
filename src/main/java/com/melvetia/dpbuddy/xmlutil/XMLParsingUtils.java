package com.melvetia.dpbuddy.xmlutil;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.StAXStreamBuilder;

/**
 * StAX parsing into JDOM documents.
 */
public class XMLParsingUtils {
  private static final XMLInputFactory INPUT_FACTORY = XMLInputFactory.newInstance();

  static {
    INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
  }

  /**
   * A StAX reader over the stream, with DTDs and external entities off.
   */
  public static XMLStreamReader getDefaultStreamReader(InputStream inputStream) {
    try {
      return INPUT_FACTORY.createXMLStreamReader(inputStream);
    } catch (XMLStreamException e) {
      throw new DPBuddyException("Unable to read the XML response: %s", e, e.getMessage());
    }
  }

  /**
   * Build a JDOM document from a StAX reader.
   */
  public static Document parseUsingStax(XMLStreamReader reader) {
    try {
      return new StAXStreamBuilder().build(reader);
    } catch (JDOMException e) {
      throw new DPBuddyException("Unable to parse the XML response: %s", e, e.getMessage());
    }
  }
}
