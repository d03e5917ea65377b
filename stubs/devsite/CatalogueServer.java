// Stand-in for the catalogue server that the app names (http://devsite.example/OnlineGStore/...),
// which cannot be had here. It answers the app's form-encoded POSTs from the data in
// stubs/catalogue.tsv and serves the placeholder images in stubs/images/. The app reaches it
// through the JVM's http.proxyHost/http.proxyPort, so each request arrives with the absolute URI.
// Run alone: java stubs/devsite/CatalogueServer.java [port] (from the project's root).
package devsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalogueServer {

    public static final String HOST = "http://devsite.example/";

    private final List<String[]> games = new ArrayList<>(), notes = new ArrayList<>(), apps = new ArrayList<>();
    private final Map<String, Integer> appClicks = new LinkedHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path images;
    private HttpServer server;

    /** Loads the games, notes and apps of a data file; images are looked up in imageDir. */
    public CatalogueServer(Path dataFile, Path imageDir) throws IOException {
        images = imageDir;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] row = line.split("\t", -1);
            String[] fields = java.util.Arrays.copyOfRange(row, 1, row.length);
            switch (row[0]) {
                case "game": games.add(fields); break;
                case "note": notes.add(fields); break;
                case "app": apps.add(fields); break;
                default: throw new IOException("unknown row: " + line);
            }
        }
    }

    /** Starts on a loopback port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** One line a form request: method, script and its fields in name order. */
    public List<String> requests() {
        return requests;
    }

    /** How many plays the game with this id has. */
    public synchronized int plays(String id) {
        for (String[] g : games) if (g[0].equals(id)) return Integer.parseInt(g[6]);
        return -1;
    }

    /** How many clicks the app with this id has had. */
    public synchronized int clicks(String appId) {
        return appClicks.getOrDefault(appId, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String script = path.substring(path.lastIndexOf('/') + 1);
        String line = exchange.getRequestMethod() + " " + script + " " + form;
        if (!form.isEmpty()) requests.add(line);
        System.out.println("[catalogue] " + line);

        if (path.startsWith("/images/")) {
            Path file = images.resolve(script);
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "image/png", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        String answer;
        synchronized (this) {
            answer = path.equals("/OnlineGStore/AppMainTask.php") ? appMainTask(form)
                    : path.equals("/OnlineGStore/App.php") ? app(form) : null;
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "text/html; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String appMainTask(Map<String, String> form) {
        switch (form.getOrDefault("OP", "")) {
            case "GamesList": {
                List<String[]> shuffled = new ArrayList<>(games);
                Collections.shuffle(shuffled);
                return gamesJson(shuffled);
            }
            case "SearchGame": {
                List<String[]> found = new ArrayList<>();
                for (String[] g : games) {
                    String title = g[1].toLowerCase();
                    for (String key : new String[]{form.get("Key1"), form.get("Key2"), form.get("Key3")}) {
                        if (key != null && !key.isEmpty() && title.contains(key.toLowerCase())) {
                            found.add(g);
                            break;
                        }
                    }
                }
                return found.isEmpty() ? "" : gamesJson(found);
            }
            case "NoOfPlay":
                for (String[] g : games) {
                    if (g[0].equals(form.get("ID"))) {
                        g[6] = String.valueOf(Integer.parseInt(g[6]) + 1);
                        return g[6];
                    }
                }
                return "";
            default:
                return null;
        }
    }

    private String app(Map<String, String> form) {
        switch (form.getOrDefault("OP", "")) {
            case "HomeAppClick":
                return String.valueOf(appClicks.merge(form.get("AppId"), 1, Integer::sum));
            case "Notify":
                return newer(notes, form.get("NoteId"), "id", "image", "link", "title", "content", "ticker", "date");
            case "NewAppNotify":
                return newer(apps, form.get("AppId"), "id", "title", "package", "image");
            default:
                return null;
        }
    }

    /** The rows whose id (first field) is above the given id, as a JSON array; empty when none. */
    private String newer(List<String[]> rows, String after, String... names) {
        int last = Integer.parseInt(after == null ? "0" : after.trim());
        List<String> items = new ArrayList<>();
        for (String[] row : rows) {
            if (Integer.parseInt(row[0]) <= last) continue;
            Map<String, String> item = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                item.put(names[i], names[i].equals("image") ? HOST + "images/" + row[i] : row[i]);
            }
            items.add(json(item, "id"));
        }
        return items.isEmpty() ? "" : "[" + String.join(",", items) + "]";
    }

    private static String gamesJson(List<String[]> rows) {
        List<String> items = new ArrayList<>();
        for (String[] g : rows) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("ID", g[0]);
            item.put("title", g[1]);
            item.put("thumbnail", HOST + "images/" + g[2]);
            item.put("cover", HOST + "images/" + g[3]);
            item.put("url_html5", g[4]);
            item.put("content", g[5]);
            item.put("no_of_play", g[6]);
            items.add(json(item, null));
        }
        return "[" + String.join(",", items) + "]";
    }

    /** A JSON object of strings; the field named number is written as a number. */
    private static String json(Map<String, String> item, String number) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> e : item.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append('"').append(e.getKey()).append("\":");
            if (e.getKey().equals(number)) {
                out.append(Integer.parseInt(e.getValue()));
                continue;
            }
            out.append('"');
            for (char c : e.getValue().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
        return out.append('}').toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        CatalogueServer server = new CatalogueServer(Paths.get("stubs", "catalogue.tsv"), Paths.get("stubs", "images"));
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[catalogue] listening on 127.0.0.1:" + port
                + "; point the app's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
    }
}
