/*
 * Stand-in for a DataPower appliance, which can't be had here: a small HTTP server that answers the
 * XML management requests this project sends (SOAP at /service/mgmt/current and /service/mgmt/2004),
 * keeping checkpoints and files in memory per domain and printing one line per request.
 * Usage: DataPowerStandIn [port [user [password [domain...]]]], defaults 5550 admin admin default.
 */
package com.melvetia.stubs;

import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.xmlutil.SoapUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class DataPowerStandIn {
  static final int MAX_CHECKPOINTS = 3;

  private final HttpServer server;
  private final String authorization;
  private final Map<String, Map<String, LocalDateTime>> checkpoints = new HashMap<>();
  private final Map<String, Map<String, String>> files = new HashMap<>();

  public DataPowerStandIn(int port, String user, String password, String... domains) throws IOException {
    authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    for (String domain : domains) {
      checkpoints.put(domain, new LinkedHashMap<>());
      files.put(domain, new HashMap<>());
    }
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/service/mgmt/current", this::handle);
    server.createContext("/service/mgmt/2004", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String answer;
    try {
      Element request = new SAXBuilder().build(exchange.getRequestBody())
          .getDescendants(Filters.element("request", DPRequest.DP_NS)).next();
      String domain = request.getAttributeValue("domain", "default");
      Element operation = request.getChildren().get(0);
      String line = domain + " " + operation.getName() + " " + operation.getAttributeValue("class", "")
          + operation.getAttributeValue("name", "") + operation.getChildren().stream().map(Element::getName).findFirst().orElse("")
          + " " + operation.getValue().trim();
      System.out.println("DataPower stand-in: " + line.substring(0, Math.min(line.length(), 100)));
      if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))
          || !checkpoints.containsKey(domain)) {
        throw new IllegalStateException("Authentication failure");
      }
      answer = execute(domain, operation);
    } catch (Exception e) {
      answer = "<env:Fault xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><faultcode>env:Client</faultcode>"
          + "<faultstring>" + new XMLOutputter().escapeElementEntities(String.valueOf(e.getMessage())) + "</faultstring></env:Fault>";
    }
    byte[] body = SoapUtils.wrapInSoap(answer).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private String execute(String domain, Element operation) {
    Map<String, LocalDateTime> domainCheckpoints = checkpoints.get(domain);
    Map<String, String> domainFiles = files.get(domain);
    Element response = new Element("response", DPRequest.DP_NS);
    Element result = new Element("result", DPRequest.DP_NS).setText("OK");
    String fileName = operation.getAttributeValue("name");
    switch (operation.getName()) {
    case "do-action":
      Element action = operation.getChildren().get(0);
      String chkName = action.getChildTextTrim("ChkName");
      if (action.getName().equals("SaveCheckpoint")) {
        if (domainCheckpoints.containsKey(chkName)) {
          throw new IllegalStateException("Checkpoint '" + chkName + "' already exists");
        }
        // The limit here is fixed at MAX_CHECKPOINTS (3), whereas on an appliance the maximum
        // number of checkpoints is a per-domain setting whose default is 3.
        if (domainCheckpoints.size() >= MAX_CHECKPOINTS) {
          throw new IllegalStateException("Maximum number of checkpoints (" + MAX_CHECKPOINTS + ") reached");
        }
        domainCheckpoints.put(chkName, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
      } else if (action.getName().equals("RemoveCheckpoint")) {
        if (domainCheckpoints.remove(chkName) == null) {
          throw new IllegalStateException("Checkpoint '" + chkName + "' does not exist");
        }
      } else if (!action.getName().equals("SaveConfig")) {
        throw new IllegalStateException("Unknown action " + action.getName());
      }
      return output(response.addContent(result));
    case "get-status":
      Element status = new Element("status", DPRequest.DP_NS);
      domainCheckpoints.forEach((name, time) -> status.addContent(new Element("DomainCheckpointStatus")
          .addContent(new Element("ChkName").setText(name))
          .addContent(new Element("Date").setText(time.toLocalDate().toString()))
          .addContent(new Element("Time").setText(time.toLocalTime().format(DateTimeFormatter.ISO_LOCAL_TIME)))));
      return output(response.addContent(status));
    case "set-file":
      domainFiles.put(fileName, operation.getTextTrim());
      return output(response.addContent(result));
    case "get-file":
      if (!domainFiles.containsKey(fileName)) {
        throw new IllegalStateException("Cannot read file " + fileName);
      }
      return output(response.addContent(new Element("file", DPRequest.DP_NS).setAttribute("name", fileName)
          .setText(domainFiles.get(fileName))));
    // Any operation other than these four is answered with a fault, while an appliance's
    // management interface supports many more.
    default:
      throw new IllegalStateException("Unsupported operation " + operation.getName());
    }
  }

  private static String output(Element element) {
    return new XMLOutputter().outputString(element);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 5550;
    String user = args.length > 1 ? args[1] : "admin";
    String password = args.length > 2 ? args[2] : "admin";
    String[] domains = args.length > 3 ? Arrays.copyOfRange(args, 3, args.length) : new String[] {"default"};
    DataPowerStandIn standIn = new DataPowerStandIn(port, user, password, domains);
    System.out.println("DataPower stand-in listening on http://localhost:" + standIn.port() + " for domains " + Arrays.toString(domains));
  }
}
