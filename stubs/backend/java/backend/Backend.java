/*
 * Backend stand-in (the app's server cannot be had): one small server that answers every host name the app
 * calls. HTTPS on 127.0.0.1:443 with a key whose names are those of stubs/hosts, plain HTTP on 127.0.0.1:80 for
 * the http://host/path pictures. Same path on any host. Content comes from stubs/backend/data.json; accounts,
 * carts, orders, answers and the rest are kept in memory while it runs. It stands in for the SMS too: each
 * verification code it sends is written to its log as "SMS <phone> <event_type> <code>".
 *
 * Usage: java backend.Backend <data.json> <keystore.p12> <password> [log file]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** One endpoint: takes the request, answers the JSON body (HTTP 200). */
    interface Endpoint {
        JSONObject answer(Request request) throws Exception;
    }

    /** A request's parameters (query, url-encoded form or multipart form) and uploaded files. */
    static class Request {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<String>> lists = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** Values sent as name[]=a&name[]=b or name[0]=a&name[1]=b, in order. */
        List<String> list(String name) {
            List<String> values = lists.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        void add(String name, String value) {
            int bracket = name.indexOf('[');
            if (bracket > 0 && name.endsWith("]")) {
                String base = name.substring(0, bracket);
                if (!lists.containsKey(base)) {
                    lists.put(base, new ArrayList<String>());
                }
                lists.get(base).add(value);
            } else {
                params.put(name, value);
            }
        }
    }

    static PrintStream log = System.out;
    static final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Uploaded pictures, served back at their path. */
    static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private static byte[] placeholder;

    public static void main(String[] args) throws Exception {
        if (args.length > 3) {
            log = new PrintStream(new FileOutputStream(args[3]), true, "UTF-8");
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Store store = new Store(data);
        Accounts.register(store);
        Shop.register(store);
        Learning.register(store);
        placeholder = placeholderPng();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        log.println("backend ready on 127.0.0.1:443 and 127.0.0.1:80");
    }

    static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Endpoint endpoint = endpoints.get(route(path));
            if (endpoint == null) {
                if ("GET".equals(exchange.getRequestMethod()) && path.matches(".*\\.(png|jpg|jpeg|gif)$")) {
                    byte[] picture = uploads.get(path);
                    send(exchange, 200, "image/png", picture != null ? picture : placeholder);
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Request request = parse(exchange);
            JSONObject body;
            synchronized (Backend.class) {
                body = endpoint.answer(request);
            }
            log.println(request.method + " " + path + " " + request.params + request.lists + " -> " + body.opt("code"));
            send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace(log);
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    /** "/V2/UcWy/login" and "/cancellation" are routed by what follows "V2/", or by the whole path. */
    static String route(String path) {
        int v2 = path.indexOf("/V2/");
        return v2 >= 0 ? path.substring(v2 + 4) : path.substring(1);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Request parse(HttpExchange exchange) throws Exception {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        addEncoded(request, exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(request, body, type.substring(type.indexOf("boundary=") + 9));
        } else if (body.length > 0) {
            addEncoded(request, new String(body, StandardCharsets.UTF_8));
        }
        return request;
    }

    static void addEncoded(Request request, String encoded) throws Exception {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            request.add(name, value);
        }
    }

    static void parseMultipart(Request request, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                request.files.put(name, content);
                request.fileNames.put(name, fileName);
            } else if (name != null) {
                request.add(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] placeholderPng() throws Exception {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3F, 0x8C, 0xE8));
        g.fillRect(0, 0, 120, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // #region answers

    static JSONObject ok(int code, String msg) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    static JSONObject ok(int code, String msg, Object data) throws Exception {
        return ok(code, msg).put("data", data == null ? JSONObject.NULL : data);
    }

    /** One page of a list: p from 1, num per page. */
    static <T> List<T> page(List<T> all, int p, int num) {
        int from = Math.max(0, (p - 1) * num);
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + num)));
    }

    static JSONObject pagination(int total, int p, int num) throws Exception {
        return new JSONObject().put("total", total).put("current_page", p).put("has_next_page", p * num < total);
    }

    static int number(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static JSONArray array(List<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }
    // #endregion
}
