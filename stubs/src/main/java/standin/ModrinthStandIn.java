// Stand-in for Modrinth's version list, GET <api_url>/project/<project>/version, serving the versions listed in a file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModrinthStandIn {
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private ModrinthStandIn() {
    }

    /** Usage: java -cp standin-server.jar standin.ModrinthStandIn <port> <versions file>; the api_url is then http://localhost:<port>/v2. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modrinth stand-in at http://localhost:" + server.getAddress().getPort() + "/v2");
    }

    /**
     * Each line of the file is a version: project, version number, its loaders and its game
     * versions, the lists comma separated, such as "kitsbyexample 1.1.0 paper,spigot 1.21,1.21.1".
     * The file is read on each request. Port 0 takes a free one.
     */
    public static HttpServer start(int port, Path versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v2/project/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            List<String> found = new ArrayList<>();
            boolean known = false;
            for (String line : Files.readAllLines(versions)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 4 || path.length != 5 || !path[4].equals("version") || !fields[0].equals(path[3])) continue;
                known = true;
                // As Modrinth does: a version passes a filter when it shares one of the values asked for.
                if (matches(query.get("loaders"), fields[2]) && matches(query.get("game_versions"), fields[3])) {
                    found.add("{\"version_number\":\"" + fields[1] + "\",\"loaders\":" + json(fields[2]) + ",\"game_versions\":" + json(fields[3]) + "}");
                }
            }
            respond(exchange, known ? 200 : 404, known ? "[" + String.join(",", found) + "]" : "{\"error\":\"not_found\"}");
        });
        server.start();
        return server;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            List<String> list = new ArrayList<>();
            Matcher matcher = QUOTED.matcher(URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
            while (matcher.find()) list.add(matcher.group(1));
            values.put(parts[0], list);
        }
        return values;
    }

    private static boolean matches(List<String> wanted, String listed) {
        return wanted == null || Arrays.stream(listed.split(",")).anyMatch(wanted::contains);
    }

    private static String json(String listed) { return "[\"" + String.join("\",\"", listed.split(",")) + "\"]"; }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
