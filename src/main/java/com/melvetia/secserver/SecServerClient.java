/*
 * Posts certificates as JSON to a remote endpoint. The static initializer reads configuration
 * once, when the class loads. The env name it reads picks the env-prefixed keys for the base URL,
 * the endpoint path and the API key. upload converts each non-null Cert, stamps the API key on it,
 * posts it and reads the response.
 */
package com.melvetia.secserver;

import com.melvetia.UnrecoverableException;
import com.melvetia.dpbuddy.client.SecureHTTPClient;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.util.JsonJacksonUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecServerClient {
	private static final Logger log = LoggerFactory.getLogger(SecServerClient.class);
	private static final String API_KEY;
	private static String secServerUrl;

	static {
		// A missing key makes getValue throw, so class initialization fails and the class cannot
		// be used.
		Config dpConfig = ConfigFactory.load("dpbuddy.starter.conf");
		String env = dpConfig.getValue("dp.env").unwrapped().toString();
		String loadCertEndpoint = dpConfig.getValue(env + ".secServerLoadCert").unwrapped().toString();
		// The base URL and the endpoint are joined with no separator added between them.
		secServerUrl = dpConfig.getValue(env + ".secServerUrl").unwrapped().toString() + loadCertEndpoint;
		API_KEY = dpConfig.getString(env + ".secServerApiKey");
	}

	public static void upload(List<Cert> certs) {
		// One client is shared by every post in this call.
		SecureHTTPClient httpClient = new SecureHTTPClient(secServerUrl, false);
		certs.forEach(c -> {
			// Null entries are skipped without any log.
			if (c != null) {
				SecServerCert secCert = SecServerCert.fromCert(c);
				secCert.apiKey(API_KEY);
				String certJson = JsonJacksonUtils.serialize(secCert);
				log.info("Cert Json to post: " + certJson);
				try (InputStream response = httpClient.postJsonString(certJson)) {
					String responseStr = IOUtils.toString(response, StandardCharsets.UTF_8.name());
					log.info("Cert Json posted. id[" + c.id() + "]");
					JsonJacksonUtils.deserialize(responseStr, SecServerCert.class);
				}
				catch (IOException e) {
					log.error("Cert Json upload error. id[" + c.id() + "] - " + e.getMessage());
					// Stops the whole upload. Certs posted before the failure stay posted, and
					// later ones are not tried.
					throw new UnrecoverableException(e);
				}
			}
		});
		log.info("Upload certs successful.");
	}

}
