/*
 * Holds the device connection settings shared by the DataPower Ant tasks. Each setter carries an
 * args4j @Option, so the same object can be filled from Ant attributes or from a parsed command
 * line. execute only records missing required values in the validator and then hands over to the
 * subclass's executeDPTask. The collected errors surface only when validator.throwIfErrors is
 * called. Requests go through executeRequest, which builds a fresh connection from the current
 * fields each time.
 */
package com.melvetia.dpbuddy.ant;

import com.melvetia.dpbuddy.DPConnection;
import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.client.DPClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom2.Document;
import org.jdom2.Element;
import org.kohsuke.args4j.Option;

/**
 * Base of the DataPower Ant tasks: the connection attributes, also usable as command-line options.
 */
public abstract class BaseDPBuddyTask extends Task {
  /**
   * Subclasses add their own required checks to this same list, so a single throwIfErrors call
   * reports every missing attribute at once.
   */
  protected final Validator validator = new Validator();

  private String dpUrl;
  private String dpUsername;
  private String dpPassword;
  private String dpDomain = "default";
  private boolean dpTrustAllCerts;
  private boolean dpSchemaValidation;
  private boolean saveConfig;

  @Option(name = "-dpUrl", usage = "XML management URL of the device, e.g. https://host:5550.")
  public void setDpUrl(String dpUrl) {
    this.dpUrl = dpUrl;
  }

  @Option(name = "-dpUsername", usage = "Device user name.")
  public void setDpUsername(String dpUsername) {
    this.dpUsername = dpUsername;
  }

  @Option(name = "-dpPassword", usage = "Device password.")
  public void setDpPassword(String dpPassword) {
    this.dpPassword = dpPassword;
  }

  @Option(name = "-dpDomain", usage = "Application domain, 'default' when unset.")
  public void setDpDomain(String dpDomain) {
    this.dpDomain = dpDomain;
  }

  /**
   * With BoolOptionHandler, a bare -dpTrustAllCerts on the command line sets true.
   */
  @Option(name = "-dpTrustAllCerts", handler = BoolOptionHandler.class, usage = "Trust any device certificate.")
  public void setDpTrustAllCerts(Boolean dpTrustAllCerts) {
    this.dpTrustAllCerts = dpTrustAllCerts;
  }

  @Option(name = "-dpSchemaValidation", handler = BoolOptionHandler.class, usage = "Validate requests against the schema.")
  public void setDpSchemaValidation(Boolean dpSchemaValidation) {
    this.dpSchemaValidation = dpSchemaValidation;
  }

  @Option(name = "-saveConfig", handler = BoolOptionHandler.class, usage = "Save the domain configuration afterwards.")
  public void setSaveConfig(Boolean saveConfig) {
    this.saveConfig = saveConfig;
  }

  /**
   * Check the connection attributes, then run the task; validation errors are thrown by the task's throwIfErrors.
   */
  @Override
  public void execute() throws BuildException {
    validator.validateRequired(dpUrl, "dpUrl", "XML management URL");
    validator.validateRequired(dpUsername, "dpUsername", "device user name");
    validator.validateRequired(dpPassword, "dpPassword", "device password");
    // Called even when required values are missing. The subclass must call validator.throwIfErrors
    // before using the connection.
    executeDPTask();
  }

  public abstract void executeDPTask() throws BuildException;

  public Device getDevice() {
    // A new Device and DPConnection are built on each call from the current field values. Changes
    // made through the setters after an earlier call are therefore picked up.
    return new Device(new DPConnection().setUrl(dpUrl).setUsername(dpUsername).setPassword(dpPassword)
        .setDomain(dpDomain).setTrustAllCerts(dpTrustAllCerts).setSchemaValidation(dpSchemaValidation));
  }

  public Document executeRequest(DPRequest request) {
    return DPClient.executeRequest(getDevice().getDPConnection(), request);
  }

  /**
   * Run the SaveConfig action when saveConfig is set.
   */
  public void saveDomainConfigIfEnabled() {
    if (saveConfig) {
      // Sends a do-action/SaveConfig request through the same path as any other request. Any error
      // from DPClient propagates to the caller.
      executeRequest(new DPRequest("SaveConfig", new Element("do-action", DPRequest.DP_NS).addContent(new Element("SaveConfig"))));
    }
  }

  /**
   * Collects missing required attributes.
   */
  public static class Validator {
    private final List<String> errors = new ArrayList<>();

    public void validateRequired(Object value, String attribute, String description) {
      // The check goes through toString, so it accepts a value of any type, and whitespace-only
      // counts as missing. For example, dpUrl = null adds "'dpUrl' (XML management URL)".
      if (value == null || StringUtils.isBlank(value.toString())) {
        errors.add(String.format("'%s' (%s)", attribute, description));
      }
    }

    /**
     * Throws a BuildException listing every missing attribute, if any.
     */
    public void throwIfErrors() throws BuildException {
      if (!errors.isEmpty()) {
        // For example, with missing URL and password the message is "Missing required
        // attribute(s): 'dpUrl' (XML management URL), 'dpPassword' (device password)".
        throw new BuildException("Missing required attribute(s): " + String.join(", ", errors));
      }
    }
  }
}
