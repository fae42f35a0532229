package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPRequest;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * The answer to a get-status request.
 */
public class StatusResponse {
  private final Document document;

  public StatusResponse(Document document) {
    this.document = document;
  }

  /**
   * The children of dp:status, one per status entry.
   */
  public List<Element> getStatusElements() {
    List<Element> elements = new ArrayList<>();
    for (Element status : document.getDescendants(Filters.element("status", DPRequest.DP_NS))) {
      elements.addAll(status.getChildren());
    }
    return elements;
  }
}
