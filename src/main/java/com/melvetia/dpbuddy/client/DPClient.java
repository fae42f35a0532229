package com.melvetia.dpbuddy.client;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnection;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.SoapUtils;
import com.melvetia.dpbuddy.xmlutil.XMLParsingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Simple client that allows to execute DataPower XML management interface
 * requests. This client handles both XML interface and SOAP interface.
 */
public class DPClient {
  private static Log logger = LogFactory.getLog(DPClient.class);

  /**
   * Execute XML management interface request against a specified connection
   * using the connection's domain.
   *
   * @param connection       Connection parameters.
   * @param request          Request object to execute.
   * @return Engine response document.
   */
  public static Document executeRequest(DPConnection connection, DPRequest request) {
    // A null client makes the connection supply one, and a null parser means plain StAX parsing.
    return executeRequest(null, null, connection, connection.getDomain(), request, false, false);
  }

  /**
   * Execute XML management interface request against a specified connection
   * using the connection's domain.
   *
   * @param connection       Connection parameters.
   * @param request          Request object to execute.
   * @return Engine response document.
   */
  public static Document executeRequest(StreamReaderDelegate responseParser, DPConnection connection, DPRequest request) {
    return executeRequest(null, responseParser, connection, connection.getDomain(), request, false, false);
  }

  public static Document executeRequest(DPConnection connection, DPRequest request, boolean use2004URL) {
    return executeRequest(null, null, connection, connection.getDomain(), request, false, use2004URL);
  }

  /**
   * Execute XML management interface request against a specified connection
   * using specified domain.
   *
   * @param connection       Connection parameters.
   * @param request          Request object to execute.
   * @return Engine response document.
   */
  public static Document executeRequest(SecureHTTPClient httpClient, StreamReaderDelegate responseParser, DPConnection connection, String domain, DPRequest request, boolean quiet, boolean use2004URL) {
    String msg = String.format(
        "Executing XML management request '%s' against '%s' domain",
        request.getDisplayName(), domain);
    logger.debug(msg);

    // Regardless of whether this is SOAP or old XML mgmt request we are going to be modifying
    // the domain attribute/element here lets extract domain attribute and set it to indicated
    // value
    Element requestElement = request.getRequestElement();
    // The caller's domain attribute is saved here so it can be put back on the shared request
    // element after posting.
    String savedDomain = requestElement.getAttributeValue("domain");
    // A null domain leaves the request's own domain attribute unchanged.
    if (domain != null) {
      requestElement.setAttribute("domain", domain);
    }
    if (logger.isDebugEnabled()) {
      String requestString = JDomUtils.docToCutBase64String(request.getDocument());
      logger.debug("Request:\n" + SoapUtils.wrapInSoap(requestString));
    }
    // Only requests to the current URL are schema-validated. Requests to the 2004 URL skip
    // validation.
    if (connection.isSchemaValidation() && !use2004URL) {
      new DPSchemaValidator().validate(request.getRequestElement());
      logger.debug("Successfully validated " + request.getDisplayName()
          + " against DataPower schema");
    }

    // A client passed in by the caller is reused. Otherwise one is chosen by use2004URL.
    if (httpClient == null) {
      httpClient = connection.getHttpClient(use2004URL);
    }
    String url = httpClient.getUrlString();

    httpClient.setCredentials(connection.getUsername(), connection.getPassword());

    if (logger.isDebugEnabled()) {
      String connectionMessage = "Connecting to ";
      if (connection.getDeviceName() != null) {
        connectionMessage += "the device (environment) '" + connection.getDeviceName() + "' at ";
      }
      connectionMessage += url;
      logger.debug(connectionMessage);
    }

    InputStream responseInputStream = null;

    // The original domain is restored only after a successful post and only if one was set. If the
    // request had no domain attribute, the override stays on the element.
    try (InputStream requestInputStream = request.getInputStream()) {
      responseInputStream = httpClient.postInputStream(requestInputStream);
      if (savedDomain != null) {
        requestElement.setAttribute("domain", savedDomain);
      }
    } catch (IOException e) {
      String urlMessage = url;
      HttpHost proxy = httpClient.getProxy();
      if (proxy != null) {
        urlMessage += " (Proxy: " + proxy + ")";
      }
      // These two exceptions point to a wrong host or port, so the message names the XML
      // management port.
      if (e instanceof ConnectException || e instanceof UnknownHostException) {
        throw new DPConnectionException(
            "Unable to connect to DataPower at %s, please check that host and port are correct. You need to specify the port of XML management interface, 5550 is the default",
            e, urlMessage);
      } else if (e instanceof SSLHandshakeException) {
        throw new DPConnectionException(
            "Unable to establish SSL connection with DataPower at %s, please make sure that you imported DataPower certificate into your JDK's keystore or use dpTrustAllCerts property/attribute. This is caused by this error:\n%s",
            e, urlMessage, e.getMessage());
      } else {
        throw new DPConnectionException(
            "Unable to connect to DataPower at %s, please check your connection parameters", e,
            urlMessage);
      }
    }

    logger.debug("Parsing the response ...");
    Document doc;
    try {
      XMLStreamReader responseStreamReader = XMLParsingUtils
          .getDefaultStreamReader(responseInputStream);
      // Chaining the caller's delegate over the default reader lets it see or filter the stream
      // events while the document is built.
      if (responseParser != null) {
        responseParser.setParent(responseStreamReader);
        responseStreamReader = responseParser;
      }
      doc = XMLParsingUtils.parseUsingStax(responseStreamReader);
    } finally {
      // Streams are closed before the fault check below, and also when parsing fails, so neither
      // leaves the response open. A close failure is only logged.
      try {
        responseInputStream.close();
        httpClient.closeResponse();
      } catch (IOException e) {
        logger.error("Error trying to close input stream", e);
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Response:\n" + JDomUtils.docToCutBase64String(doc));
    }

    // A SOAP fault in the response becomes a DPBuddyException even though the HTTP call succeeded.
    String faultReason = SOAPUtil.extractSOAPFaultReason(doc);
    if (faultReason != null) {
      String errorMessage = "Request to DataPower at %s, domain '%s' failed with the error '%s'.";
      String faultExplanation = produceExplanationForFault(faultReason, connection, domain);
      if (faultExplanation != null) {
        errorMessage += " " + faultExplanation;
      }
      throw new DPBuddyException(errorMessage, url, domain, faultReason);
    }
    return doc;
  }

  private static String produceExplanationForFault(String faultReason,
      DPConnection connection, String domain) {
    String explanation = null;
    // Only faults that mention "authentication", in any case, get a hint. For all others this
    // returns null and the message carries only the fault text.
    if (StringUtils.containsIgnoreCase(faultReason, "authentication")) {
      explanation = String.format(
          "Please make sure that the domain '%s' exists and that the user '%s' has access to this domain.",
          domain, connection.getUsername());
    }
    return explanation;
  }
}
