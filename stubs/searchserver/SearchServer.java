package searchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's location search service, which can't be reached from here. It answers
 * the three scripts that the app posts to, from the small list of cities below:
 * search.pl (q: the start of a city's name) with {"results": [...]}, asearch.pl with
 * {"available": "1"}, and rsearch.pl (lat, lon) with the nearest city as {"result": {"city": ...}}.
 * The key that the app sends is taken and not read.
 * Start: java stubs/searchserver/SearchServer.java [port], then point
 * AppSettings.setSearchServiceUrl at http://127.0.0.1:port/cgi-bin/.
 */
public class SearchServer {

    private static final Object[][] CITIES = {
            {"Amsterdam", "Netherlands", 52.3676, 4.9041}, {"Athens", "Greece", 37.9838, 23.7275},
            {"Berlin", "Germany", 52.5200, 13.4050}, {"Buenos Aires", "Argentina", -34.6037, -58.3816},
            {"Cairo", "Egypt", 30.0444, 31.2357}, {"Cape Town", "South Africa", -33.9249, 18.4241},
            {"Lisbon", "Portugal", 38.7223, -9.1393}, {"London", "United Kingdom", 51.5072, -0.1276},
            {"Madrid", "Spain", 40.4168, -3.7038}, {"Mexico City", "Mexico", 19.4326, -99.1332},
            {"Moscow", "Russia", 55.7558, 37.6173}, {"Mumbai", "India", 19.0760, 72.8777},
            {"New York", "United States", 40.7128, -74.0060}, {"Paris", "France", 48.8566, 2.3522},
            {"Reykjavik", "Iceland", 64.1466, -21.9426}, {"Rome", "Italy", 41.9028, 12.4964},
            {"Santiago", "Chile", -33.4489, -70.6693}, {"Sydney", "Australia", -33.8688, 151.2093},
            {"Tokyo", "Japan", 35.6762, 139.6503}, {"Warsaw", "Poland", 52.2297, 21.0122},
    };

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Search service at http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/");
    }

    /** Starts the service on the loopback address; port 0 picks a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-bin/search.pl", exchange -> reply(exchange, search(form(exchange).get("q"))));
        server.createContext("/cgi-bin/asearch.pl", exchange -> reply(exchange, "{\"available\": \"1\"}"));
        server.createContext("/cgi-bin/rsearch.pl", exchange -> {
            Map<String, String> form = form(exchange);
            reply(exchange, nearest(Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lon"))));
        });
        server.start();
        return server;
    }

    static String search(String query) {
        StringBuilder rows = new StringBuilder();
        String start = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (Object[] city : CITIES) {
            if (start.isEmpty() || !((String) city[0]).toLowerCase(Locale.ROOT).startsWith(start)) continue;
            if (rows.length() > 0) rows.append(", ");
            rows.append(String.format(Locale.ROOT,
                    "{\"name\": \"%s\", \"display_name\": \"%s, %s\", \"city\": \"%s\", \"lat\": \"%.4f\", \"lon\": \"%.4f\"}",
                    city[0], city[0], city[1], city[0], city[2], city[3]));
        }
        return "{\"results\": [" + rows + "]}";
    }

    static String nearest(double lat, double lon) {
        Object[] best = CITIES[0];
        double bestDistance = Double.MAX_VALUE;
        for (Object[] city : CITIES) {
            double distance = distance(lat, lon, (Double) city[2], (Double) city[3]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        return "{\"result\": {\"city\": \"" + best[0] + "\"}}";
    }

    /** Great-circle angle between two points, in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    /** The form fields of a POST body, or of the query string of a GET. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.isEmpty() && exchange.getRequestURI().getRawQuery() != null) body = exchange.getRequestURI().getRawQuery();
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
