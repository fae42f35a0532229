/*
 * Posts request bodies to one fixed URL through Apache HttpClient. The constructor takes any proxy
 * from the JVM's scheme-specific proxy properties and, on request, an SSL setup that accepts any
 * certificate and host name. setCredentials stores a Basic authorization header that is sent with
 * every later post. At most one response is held open at a time: each post first closes the
 * previous one, so a returned stream must be fully read before the next post or before
 * closeResponse.
 */
package com.melvetia.dpbuddy.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP(S) client that posts to one URL, optionally trusting every server certificate.
 */
public class SecureHTTPClient {
  private final String url;
  private final HttpHost proxy;
  private final CloseableHttpClient httpClient;
  private String authorization;
  private CloseableHttpResponse response;

  public SecureHTTPClient(String url, boolean trustAllCerts) {
    this.url = url;
    // The URL must be absolute with a scheme. URI.create throws IllegalArgumentException on a
    // malformed string.
    String scheme = URI.create(url).getScheme();
    // For an https URL this reads https.proxyHost. The port comes from https.proxyPort and is 80
    // when that property is unset.
    String proxyHost = System.getProperty(scheme + ".proxyHost");
    this.proxy = proxyHost == null ? null
        : new HttpHost(proxyHost, Integer.getInteger(scheme + ".proxyPort", 80));
    HttpClientBuilder builder = HttpClients.custom().setProxy(proxy);
    if (trustAllCerts) {
      try {
        // Both settings are needed: the trust strategy accepts any certificate chain, and the
        // no-op verifier skips the host-name match that would otherwise still be checked.
        builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build())
            .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
      } catch (GeneralSecurityException e) {
        // Wraps the checked security exception so that constructors of this client can stay
        // unchecked.
        throw new IllegalStateException("Unable to create a trust-all SSL context", e);
      }
    }
    this.httpClient = builder.build();
  }

  public String getUrlString() {
    return url;
  }

  /**
   * The proxy named by the JVM's standard proxy properties for the URL's scheme, or null.
   */
  public HttpHost getProxy() {
    return proxy;
  }

  /**
   * Credentials sent with every request through basic authentication.
   */
  public void setCredentials(String user, String password) {
    String userPassword = user + ":" + password;
    // For example, user "admin" and password "pw" give "admin:pw", which encodes to "Basic
    // YWRtaW46cHc=".
    authorization = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Post XML and return the response body, open until closeResponse.
   */
  public InputStream postInputStream(InputStream inputStream) throws IOException {
    return post(new InputStreamEntity(inputStream, ContentType.TEXT_XML.withCharset(StandardCharsets.UTF_8)));
  }

  /**
   * Post JSON and return the response body, open until closeResponse.
   */
  public InputStream postJsonString(String json) throws IOException {
    return post(new StringEntity(json, ContentType.APPLICATION_JSON));
  }

  private InputStream post(HttpEntity entity) throws IOException {
    // Closing the previous response releases its connection, and any stream returned by the
    // earlier post becomes unreadable.
    closeResponse();
    HttpPost post = new HttpPost(url);
    if (authorization != null) {
      post.setHeader(HttpHeaders.AUTHORIZATION, authorization);
    }
    post.setEntity(entity);
    // The response is kept so that closeResponse can release it. The HTTP status is not checked
    // here, so the body is returned whatever the status.
    response = httpClient.execute(post);
    return response.getEntity().getContent();
  }

  public void closeResponse() throws IOException {
    if (response != null) {
      response.close();
      // Reset to null, so a second call does nothing.
      response = null;
    }
  }
}
