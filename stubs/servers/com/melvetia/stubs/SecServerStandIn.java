/*
 * Stand-in for the security server, which can't be had here: a small HTTP server that takes the JSON
 * certificates SecServerClient posts at the path in dpbuddy.starter.conf, keeps them in memory by id
 * (giving one to a cert without), answers with the stored JSON and prints one line per certificate.
 * Usage: SecServerStandIn [port], by default the port of the configured secServerUrl.
 */
package com.melvetia.stubs;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melvetia.util.JsonJacksonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SecServerStandIn {
	private final HttpServer server;
	private final Map<String, String> certsById = new ConcurrentHashMap<>();

	public SecServerStandIn(int port) throws IOException {
		Config config = ConfigFactory.load("dpbuddy.starter.conf");
		String env = config.getString("dp.env");
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(config.getString(env + ".secServerLoadCert"), this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * The stored certificates' JSON by id.
	 */
	public Map<String, String> certsById() {
		return certsById;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		ObjectNode cert = JsonJacksonUtils.deserialize(json, ObjectNode.class);
		if (!cert.hasNonNull("id")) {
			cert.put("id", UUID.randomUUID().toString());
		}
		String id = cert.get("id").asText();
		String stored = JsonJacksonUtils.serialize(cert);
		certsById.put(id, stored);
		System.out.println("Security server stand-in: stored cert " + id + " issued by " + cert.path("name").asText()
				+ " at " + cert.path("locations"));
		byte[] body = stored.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		Config config = ConfigFactory.load("dpbuddy.starter.conf");
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: new URL(config.getString(config.getString("dp.env") + ".secServerUrl")).getPort();
		System.out.println("Security server stand-in listening on http://localhost:" + new SecServerStandIn(port).port());
	}
}
