// Stand-in for the servers the app calls (the university academic system, notice, school dates,
// version, Bing's daily image, weather, QingGuo, "Super", the remote function list), which can't
// be reached here. One small HTTP server on this machine, started by the tests and by the start
// command; the JVM's hosts file (stubs/standin/hosts, -Djdk.net.hosts.file) points the app's
// hostnames at 127.0.0.1. It keeps its accounts and data in data.json beside this file and builds
// each response from that data in the format the app parses.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** One endpoint: answers a request from the data file. */
    public interface Endpoint {
        void handle(HttpExchange exchange, JsonObject data) throws IOException;
    }

    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();
    /** The data file, read afresh for each request so a test may change it. */
    public static String dataFile = System.getProperty("standin.data", "stubs/standin/data.json");

    static {
        ENDPOINTS.put("/s/notice", Endpoints::notice);
        ENDPOINTS.put("/api/", Endpoints::weather);
        ENDPOINTS.put("/iyuji/s/SHARE_ID/NOTE_ID", Endpoints::functions);
        ENDPOINTS.put("/manager/wap/wapController.jsp", Endpoints::qingGuo);
        ENDPOINTS.put("/V2/StudentSkip/loginCheckV4.action", Endpoints::superLogin);
        ENDPOINTS.put("/V2/Course/getCourseTableFromServer.action", Endpoints::superCourses);
        ENDPOINTS.put("/version", Endpoints::version);
        ENDPOINTS.put("/list", Endpoints::schoolDates);
        ENDPOINTS.put("/HPImageArchive.aspx", Endpoints::bingImages);
        ENDPOINTS.put("/img/daily.jpg", Endpoints::bingImage);
        ENDPOINTS.put("/pls/wwwbks/bks_login2.login", Endpoints::jwglLogin);
        ENDPOINTS.put("/pls/wwwbks/bkscjcx.curscopre", Endpoints::jwglScores);
        ENDPOINTS.put("/pls/wwwbks/xk.CourseView", Endpoints::jwglTimetable);
    }

    private StandInServer() {
    }

    /**
     * Starts the server on the ports the app's URLs name. Robolectric loads this class once per
     * sandbox while the ports are the process's: the copy that starts last takes them over.
     */
    public static synchronized void start() throws IOException {
        Properties properties = System.getProperties();
        if (properties.get("standin.owner") == StandInServer.class) return;
        for (Object running : (List<?>) properties.getOrDefault("standin.servers", new ArrayList<>())) {
            ((HttpServer) running).stop(0);
        }
        List<HttpServer> servers = new ArrayList<>();
        for (int port : new int[]{80, 8080}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", StandInServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            servers.add(server);
        }
        properties.put("standin.servers", servers);
        properties.put("standin.owner", StandInServer.class);
        // The weather and the function list are HTTPS in the code: their settings point them at
        // this server's plain HTTP port (the hosts file maps the names here).
        System.setProperty("lnuplus.weather.url",
                "http://www.tianqiapi.com/api/?version=v6&ip&appid=YOUR_APP_ID&appsecret=YOUR_APP_SECRET");
        System.setProperty("lnuplus.function.url", "http://www.iyuji.cn/iyuji/s/SHARE_ID/NOTE_ID");
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            // Only the path picks the endpoint: method, query string and Host header are ignored,
            // so every hostname mapped here gets the same answer for a path, unlike the separate
            // real servers. Two services sharing a path could not both be imitated.
            Endpoint endpoint = ENDPOINTS.get(exchange.getRequestURI().getPath());
            if (endpoint == null) {
                send(exchange, 404, "text/plain", "no such page");
            } else {
                String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
                endpoint.handle(exchange, JsonParser.parseString(json).getAsJsonObject());
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Adds a response header named exactly "Set-Cookie": the app matches that name case-sensitively,
     * and Headers.add would send "Set-cookie" (needs --add-opens jdk.httpserver/com.sun.net.httpserver).
     */
    @SuppressWarnings("unchecked")
    public static void setCookie(HttpExchange exchange, String value) {
        try {
            java.lang.reflect.Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).put("Set-Cookie", List.of(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a form-urlencoded body or query string. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
