/*
 * Renders a JDOM document as indented text for display. Long text nodes that look like base64 are
 * cut short, and the caller's document is left untouched.
 */
package com.melvetia.dpbuddy.xmlutil;

import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * JDOM helpers.
 */
public class JDomUtils {
  private static final int MAX_BASE64_LENGTH = 80;
  private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/=\\s]+");

  /**
   * The document as indented text, with base64 bodies longer than 80 characters cut short.
   */
  public static String docToCutBase64String(Document doc) {
    // The cut works on a clone, so the caller's document keeps its full content.
    Document copy = doc.clone();
    for (Text text : copy.getDescendants(Filters.text())) {
      String value = text.getText().trim();
      // The value is trimmed before testing. For example, a 200-character base64 body becomes its
      // first 80 characters plus "...". Any long text made only of letters, digits, spaces, +, /
      // and = matches, so plain words are cut too.
      if (value.length() > MAX_BASE64_LENGTH && BASE64.matcher(value).matches()) {
        text.setText(value.substring(0, MAX_BASE64_LENGTH) + "...");
      }
    }
    return new XMLOutputter(Format.getPrettyFormat().setOmitDeclaration(true)).outputString(copy);
  }
}
