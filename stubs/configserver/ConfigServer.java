// Stand-in for the config server that SecureHttpClient.httpPost talks to, written from this
// project's client only: it reads the app key from the Authorization header and answers with that
// key's config, unencrypted, as {"code":0,"content":"<config JSON>"}.
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigServer {
    /** Answer code for a missing or unknown app key. */
    public static final int CODE_UNKNOWN_APPKEY = 4001;

    private final int port;
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** 0 picks any free port. */
    public ConfigServer(int port) {
        this.port = port;
    }

    /** Starts listening on 127.0.0.1 and returns the bound port. */
    public synchronized int start() throws IOException {
        if (null != server) {
            return server.getAddress().getPort();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "ConfigServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (null != server) {
            server.stop(0);
            server = null;
        }
        if (null != executor) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Adds or replaces the config served for this app key. */
    public void put(String appKey, String configJson) {
        configs.put(appKey, configJson);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String appKey = appKeyOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String config = null == appKey ? null : configs.get(appKey);
        int code;
        String content;
        if (null == appKey) {
            code = CODE_UNKNOWN_APPKEY;
            content = "missing appKey";
        } else if (null == config) {
            code = CODE_UNKNOWN_APPKEY;
            content = "unknown appKey";
        } else {
            code = 0;
            content = config;
        }
        byte[] body;
        try {
            body = new JSONObject().put("code", code).put("content", content).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** "Basic base64(appKey:wrappedKey)" gives appKey; null when missing or malformed. */
    static String appKeyOf(String header) {
        if (null == header || !header.startsWith("Basic ")) {
            return null;
        }
        try {
            String info = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8);
            int colon = info.indexOf(':');
            String key = colon < 0 ? info : info.substring(0, colon);
            return key.isEmpty() ? null : key;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
