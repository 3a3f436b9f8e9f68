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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConfigServer {
    /** Answer code for a missing or unknown app key. */
    public static final int CODE_UNKNOWN_APPKEY = 4001;

    private static final String SAMPLE_RESOURCE = "/configserver/config-sample.json";
    private static final String SAMPLE_FILE = "stubs/configserver/config-sample.json";

    private final int port;
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private boolean verbose;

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

    /** Loads {"<appKey>": <config object>, ...}, adding each entry as by put. */
    public void load(String json) {
        for (Map.Entry<String, String> e : splitObject(json).entrySet()) {
            put(e.getKey(), e.getValue());
        }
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
        if (verbose) {
            System.out.println("POST " + exchange.getRequestURI() + " appKey=" + appKey
                    + " code=" + code);
        }
        byte[] body = ("{\"code\":" + code + ",\"content\":" + quote(content) + "}")
                .getBytes(StandardCharsets.UTF_8);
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

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** Splits a top-level JSON object into key -> raw value text (no JSON library needed). */
    static Map<String, String> splitObject(String json) {
        Map<String, String> out = new ConcurrentHashMap<>();
        int[] pos = {skipWs(json, 0)};
        expect(json, pos, '{');
        if (json.charAt(skipWs(json, pos[0])) == '}') {
            return out;
        }
        while (true) {
            pos[0] = skipWs(json, pos[0]);
            String key = readString(json, pos);
            pos[0] = skipWs(json, pos[0]);
            expect(json, pos, ':');
            int start = skipWs(json, pos[0]);
            int end = valueEnd(json, start);
            out.put(key, json.substring(start, end).trim());
            pos[0] = skipWs(json, end);
            char c = json.charAt(pos[0]++);
            if (c == '}') {
                return out;
            }
            if (c != ',') {
                throw new IllegalArgumentException("bad JSON at " + (pos[0] - 1));
            }
        }
    }

    private static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("expected '" + c + "' at " + pos[0]);
        }
        pos[0]++;
    }

    private static String readString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                char e = s.charAt(pos[0]++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                        pos[0] += 4;
                        break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    /** End (exclusive) of the value starting at i: brackets balanced, strings skipped. */
    private static int valueEnd(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unterminated JSON value");
    }

    private static String readSample() throws IOException {
        try (InputStream in = ConfigServer.class.getResourceAsStream(SAMPLE_RESOURCE)) {
            if (null != in) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new String(Files.readAllBytes(Paths.get(SAMPLE_FILE)), StandardCharsets.UTF_8);
    }

    /** Listens on port 8990 (or args[0]) with the sample configs, logging each request. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8990;
        ConfigServer server = new ConfigServer(port);
        server.verbose = true;
        server.load(readSample());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        int bound = server.start();
        System.out.println("ConfigServer listening on 127.0.0.1:" + bound
                + ", app keys " + server.configs.keySet());
    }
}
