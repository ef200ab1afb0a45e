/*
 * Stand-in for the vendor's backend of the Cyveria SDK: in memory, for runs and tests.
 * Serves HTTPS on 127.0.0.1:443 for both host names the SDK calls (sdk.cyveria.com and
 * ri.service.example), with a self-signed certificate made by the JDK's keytool on first start.
 * The client JVM trusts it and finds it with:
 *   -Djavax.net.ssl.trustStore=<stub.dir>/stub-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *   -Djdk.net.hosts.file=stubs/hosts
 */
package com.cyveria.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final String PASSWORD = "changeit";
    /** Sent in the x-version-av1.1 header; the SDK keeps it after a GET and sends it back. */
    private static final String VERSION = "2.0";

    private final HttpsServer server;
    private final Backend backend;
    private final boolean log = Boolean.getBoolean("stub.log");

    private BackendServer(HttpsServer server, Backend backend) {
        this.server = server;
        this.backend = backend;
    }

    /** Starts the server with the apps and campaigns of the file; returns when it is listening. */
    public static BackendServer start(Path campaignsFile) throws Exception {
        Backend backend = new Backend(campaignsFile);
        SSLContext ssl = sslContext(Path.of(System.getProperty("stub.dir", "target")));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BackendServer stub = new BackendServer(server, backend);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java com.cyveria.backend.BackendServer <campaigns.json>");
            System.exit(2);
        }
        start(Path.of(args[0]));
        System.out.println("Cyveria stand-in backend listening on https://127.0.0.1:443 (sdk.cyveria.com, ri.service.example)");
        new CountDownLatch(1).await();
    }

    // ---- HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> body;
        try {
            body = answer(exchange);
        } catch (Backend.Fail f) {
            status = f.status;
            body = Json.obj("success", false, "Message", f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = Json.obj("success", false, "Message", "Stand-in backend error: " + e);
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        if (log)
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + Json.write(body));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("x-version-av1.1", VERSION);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Routes /RI.svc/v2/RI/<key> and /sdk/v2_0/<endpoint>/<key> to the backend. */
    private Map<String, Object> answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint, key;
        if (path.startsWith("/RI.svc/v2/RI/")) {
            endpoint = "RI";
            key = path.substring("/RI.svc/v2/RI/".length());
        } else if (path.startsWith("/sdk/v2_0/") && path.split("/").length == 5) {
            endpoint = path.split("/")[3];
            key = path.split("/")[4];
        } else throw new Backend.Fail(404, "Request Not Found.");
        if (!Backend.ENDPOINTS.contains(endpoint)) throw new Backend.Fail(404, "Request Not Found.");
        boolean get = endpoint.equals("RI") || endpoint.equals("getallurl");
        if (!exchange.getRequestMethod().equals(get ? "GET" : "POST"))
            throw new Backend.Fail(405, "Use " + (get ? "GET" : "POST") + ".");
        String clientKey = exchange.getRequestHeaders().getFirst("avsdk-clientkey");
        if (clientKey != null && !clientKey.isEmpty() && !clientKey.equals(key))
            throw new Backend.Fail(401, "The avsdk-clientkey header does not match the key in the URL.");
        Map<String, Object> params = new LinkedHashMap<>();
        if (get) {
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null)
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(Backend.dec(pair.substring(0, eq)), Backend.dec(pair.substring(eq + 1)));
                }
        } else {
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!text.isBlank()) {
                try {
                    Object parsed = Json.parse(text);
                    if (!(parsed instanceof Map)) throw new IllegalArgumentException("not an object");
                    params = Json.map(parsed);
                } catch (IllegalArgumentException e) {
                    throw new Backend.Fail(400, "The body is not a JSON object: " + e.getMessage());
                }
            }
        }
        return backend.call(endpoint, key, params);
    }

    // ---- certificate

    /** The server's own SSLContext from <dir>/stub-keystore.p12, made first if it or the trust store is missing. */
    private static SSLContext sslContext(Path dir) throws Exception {
        Path keyStore = dir.resolve("stub-keystore.p12"), trustStore = dir.resolve("stub-truststore.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            Path cert = dir.resolve("stub-cert.pem");
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=sdk.cyveria.com", "-ext", "SAN=dns:sdk.cyveria.com,dns:ri.service.example",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
    }
}
