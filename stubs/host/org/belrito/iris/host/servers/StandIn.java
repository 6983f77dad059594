/*
 * Stands for: nothing on its own; the shared part of the stand-in servers (one HTTP server on 127.0.0.1 on a
 * free port, the request as read, answers in XML or JSON, users checked on Basic (password or login token) or Bearer).
 */
package org.belrito.iris.host.servers;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

abstract class StandIn {

    static final Gson GSON = new Gson();

    final Users users;
    private final HttpServer server;

    StandIn(Users users) throws IOException {
        this(users, false);
    }

    /** @param secure HTTPS (with the certificate of {@link #trustStore()}), for clients that only speak https */
    StandIn(Users users, boolean secure) throws IOException {
        this.users = users;
        InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (secure) {
            HttpsServer https = HttpsServer.create(local, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = https;
        } else {
            server = HttpServer.create(local, 0);
        }
        server.createContext("/", exchange -> {
            try {
                serve(new Req(exchange));
            } catch (Throwable e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** http(s)://127.0.0.1:port */
    String address() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    private static File keyStore;

    /** A PKCS12 key store holding the stand-ins' self-signed certificate for 127.0.0.1 (made once with keytool). */
    static synchronized String trustStore() throws IOException {
        // one certificate for the whole JVM: the JDK's default trust (javax.net.ssl) outlives each test's sandbox
        if (keyStore == null && System.getProperty("standin.keystore") != null) {
            keyStore = new File(System.getProperty("standin.keystore"));
        }
        if (keyStore == null) {
            File file = File.createTempFile("standin-tls", ".p12");
            file.delete();
            file.deleteOnExit();
            try {
                int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650",
                        "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "standin", "-keypass", "standin")
                        .inheritIO().start().waitFor();
                if (exit != 0) {
                    throw new IOException("keytool failed: " + exit);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keyStore = file;
            System.setProperty("standin.keystore", file.getPath());
        }
        return keyStore.getPath();
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(trustStore())) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "standin".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    void stop() {
        server.stop(0);
    }

    abstract void serve(Req req) throws Exception;

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** One request: method, path split on '/', query, body, and the user its Authorization names. */
    static final class Req {
        final HttpExchange exchange;
        final String method;
        final String path;
        final String[] parts;
        final Map<String, String> query = new LinkedHashMap<>();
        final String body;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parts = path.replaceAll("^/+|/+$", "").split("/");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            }
        }

        String part(int i) {
            return i < parts.length ? parts[i] : null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        <T> T json(Class<T> type) {
            return GSON.fromJson(body, type);
        }

        /** The user that Authorization names (Basic user:password, or Bearer token), or null. */
        Users.User user(Users users) {
            String auth = header("Authorization");
            if (auth == null) {
                return null;
            }
            if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return users.byToken(auth.substring(7).trim());
            }
            if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon < 0) {
                    return null;
                }
                // the password, or a login token (SSO: XsiClient.requestToken signs in with the IdP's token)
                Users.User user = users.check(pair.substring(0, colon), pair.substring(colon + 1));
                Users.User byToken = users.byToken(pair.substring(colon + 1));
                return user != null ? user : byToken != null && byToken.id.equals(pair.substring(0, colon)) ? byToken : null;
            }
            return null;
        }

        void send(int status, String type, String body) throws IOException {
            StandIn.send(exchange, status, type, body);
        }

        void xml(int status, String xml) throws IOException {
            send(status, "application/xml; charset=UTF-8", xml == null ? null : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
        }

        void json(int status, Object answer) throws IOException {
            send(status, "application/json; charset=UTF-8", answer instanceof String ? (String) answer : GSON.toJson(answer));
        }

        /** 401 with the challenge the clients answer (Basic, as DigestAuthenticator and XsiManager send it). */
        void challenge(String realm) throws IOException {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            send(401, "text/plain", "Unauthorized");
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Escapes text for an XML element or attribute. */
    static String esc(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** {@code <name>value</name>}, empty when the value is null. */
    static String el(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }
}
