/*
 * Validates a JDOM request element against the schema read from the classpath resource
 * /dp-request.xsd. The compiled schema is cached in a static field shared by all instances. Any
 * failure, including failure to load the schema, is rethrown as a DPBuddyException.
 */
package com.melvetia.dpbuddy.client;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.jdom2.Element;
import org.jdom2.transform.JDOMSource;
import org.xml.sax.SAXException;

/**
 * Validates management requests against the request schema shipped as dp-request.xsd.
 */
public class DPSchemaValidator {
  private static Schema schema;

  /**
   * Throws a DPBuddyException when the request element is not valid.
   */
  public void validate(Element request) {
    try {
      // A new Validator is made per call because javax.xml Validators are not thread-safe, while a
      // compiled Schema can be shared.
      getSchema().newValidator().validate(new JDOMSource(request));
    } catch (SAXException | IOException e) {
      throw new DPBuddyException("Request is not valid according to the DataPower schema: %s", e, e.getMessage());
    }
  }

  private static synchronized Schema getSchema() throws SAXException {
    // The schema is loaded lazily under the class lock. If loading throws, the field stays null
    // and the next call tries again.
    if (schema == null) {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      schema = factory.newSchema(DPSchemaValidator.class.getResource("/dp-request.xsd"));
    }
    return schema;
  }
}
