/*
 * Maps a Cert to and from a JSON-friendly form. fromCert flattens the leaf PEM and every chain PEM
 * into one pemEncoded string, and recurses on the issuer to build nested issuerCert objects.
 * toCert parses that PEM back and copies the locations onto the cert and each chain member.
 * Jackson reads the annotated fields through the Lombok getters and writes them through the
 * hand-written fluent setters.
 */
package com.melvetia.secserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melvetia.secshared.cert.Cert;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(chain = true, fluent = true)
public class SecServerCert {

	@JsonProperty
	@Getter
	private String apiKey;

	@JsonProperty(required = false)
	@Getter
	private String id;

	@JsonProperty(required = false)
	@Getter
	private List<String> locations;

	@JsonProperty(required = false)
	@Getter
	private String name;

	@JsonProperty(required = false)
	@Getter
	private String pemEncoded;

	@JsonProperty(required = false)
	@Getter
	private SecServerCert issuerCert;

	/**
	 * A null input returns null, which also ends the issuer recursion. For example, a leaf with
	 * two chain certs gives the leaf PEM, then the first chain PEM, then the second, concatenated.
	 * The name field is filled from the cert's issuer.
	 */
	public static SecServerCert fromCert(Cert cert) {
		if (cert != null) {
			StringBuilder allPems = new StringBuilder();
			allPems.append(cert.asPem());
			cert.chain().forEach(x -> {
				allPems.append(x.asPem());
			});
			return new SecServerCert().id(cert.id()).locations(cert.locations()).name(cert.issuer())
					.pemEncoded(allPems.toString()).issuerCert(SecServerCert.fromCert(cert.issuerCert()));
		}
		else {
			return null;
		}
	}

	/**
	 * Needs a non-null secCert with non-null locations, because forEach on a null list throws.
	 * Every location is added to the parsed cert and also to each cert in its chain.
	 */
	public static Cert toCert(SecServerCert secCert) {
		Cert cert = Cert.fromPem(secCert.pemEncoded());
		secCert.locations().forEach(l -> {
			cert.addLocation(l);
		});
		cert.chain().forEach(c -> {
			secCert.locations().forEach(l -> {
				c.addLocation(l);
			});
		});
		return cert;
	}

	/**
	 * Walks the issuerCert links starting from this object, so the list always has at least one
	 * element. The loop ends only when a link is null; a cyclic chain would never end.
	 */
	private List<SecServerCert> chain() {

		List<SecServerCert> secCerts = new ArrayList<SecServerCert>();
		SecServerCert curSecCert = this;
		do {
			secCerts.add(curSecCert);
			curSecCert = curSecCert.issuerCert;
		}
		while (curSecCert != null);

		return secCerts;
	}

	/**
	 * Written by hand so each setter returns this and keeps calls chainable.
	 */
	@JsonProperty
	public SecServerCert apiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}

	@JsonProperty(required = false)
	public SecServerCert id(String id) {
		this.id = id;
		return this;
	}

	@JsonProperty(required = false)
	public SecServerCert locations(List<String> locations) {
		this.locations = locations;
		return this;
	}

	@JsonProperty(required = false)
	public SecServerCert name(String name) {
		this.name = name;
		return this;
	}

	@JsonProperty(required = false)
	public SecServerCert pemEncoded(String pemEncoded) {
		this.pemEncoded = pemEncoded;
		return this;
	}

	@JsonProperty(required = false)
	public SecServerCert issuerCert(SecServerCert issuerCert) {
		this.issuerCert = issuerCert;
		return this;
	}

}
