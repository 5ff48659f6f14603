// Stand-in for the app's servers (its own backend, Google Drive, the place search and the daily
// tips), which can't be reached here. One HTTP (80) and one HTTPS (443) listener on the address of
// the setting standin.address; the JVM's hosts file (jdk.net.hosts.file) points every host name the
// app calls at that address. Requests go to the handler registered for their host and path.
// It keeps what the app sends in memory for the run, and files under the folder standin.dir.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    static final Gson GSON = new Gson();
    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static boolean started;

    private Servers() {
    }

    /** The folder the stand-ins keep their files in. */
    public static File dir(String name) {
        File f = new File(System.getProperty("standin.dir", "target/standin"), name);
        f.mkdirs();
        return f;
    }

    /** Registers a handler for a path on each host given; a path ending in "/" takes what is below it. */
    static void route(String path, Handler handler, String... hosts) {
        for (String host : hosts) routes.put(host + path, handler);
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        Backend.register();
        Forum.register();
        Drive.register();
        InetAddress address = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        SSLContext tls = tls();
        // JSSE sets up its curves on first use with the security providers of that moment: use it
        // now, before Robolectric puts Conscrypt first
        tls.createSSLEngine();
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", Servers::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("standin.keyPassword", "standin").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore", "target/standin/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            String target = call.host + call.path, best = "";
            Handler handler = routes.get(target);
            if (handler == null) {
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    String key = route.getKey();
                    if (key.endsWith("/") && target.startsWith(key) && key.length() > best.length()) {
                        best = key;
                        handler = route.getValue();
                    }
                }
            }
            if (handler == null) {
                call.reply(404, "text/plain", ("no " + call.host + call.path).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, text.length);
            exchange.getResponseBody().write(text);
        } finally {
            exchange.close();
        }
    }

    /** Hands each name and value of a query string or form body, decoded, to into. */
    static void parse(String query, BiConsumer<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            into.accept(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** One request and its answer. */
    public static final class Call {
        public final HttpExchange exchange;
        public final String method, host, path;
        /** The query string's parameters, then the form's (application/x-www-form-urlencoded body). */
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            path = exchange.getRequestURI().getRawPath();
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            body = in.readAllBytes();
            BiConsumer<String, String> add = (name, value) -> params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            parse(exchange.getRequestURI().getRawQuery(), add);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), add);
            }
        }

        /** A parameter's value, or "" when it was not sent. */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? "" : values.get(0);
        }

        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public void reply(int status, String contentType, byte[] content) throws IOException {
            if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }

        /** Answers with the JSON form of a map, list or string. */
        public void json(Object value) throws IOException {
            reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public void text(String text) throws IOException {
            reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void file(File file, String contentType) throws IOException {
            if (!file.isFile()) {
                reply(404, "text/plain", new byte[0]);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                reply(200, contentType, in.readAllBytes());
            }
        }
    }
}
