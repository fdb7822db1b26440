/*
 * Stand-in for the two outside services that AlarmReceiver calls and that can't be reached here:
 * the IP lookup (GET /json.gp, HTTP, port 80) and the weather service (location search and current
 * conditions, HTTPS, port 443). It answers from a plain data file of places and caller addresses.
 * The build starts it before the tests: java stubs/WeatherStub.java DATA_FILE KEYSTORE.p12
 * (store password "changeit"); stubs/hosts points the two host names at this machine.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherStub {
    record Place(String key, String name, double latitude, double longitude, double celsius, int icon, String text) {
    }

    static final Map<String, Place> places = new HashMap<>();
    static final Map<String, Place> addresses = new HashMap<>();
    static final Pattern SEARCH = Pattern.compile("(?:^|&)q=([^,&]+),([^&]+)");
    static final Pattern CONDITIONS = Pattern.compile("/currentconditions/v1/([^/]+)\\.json");

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] f = line.trim().split("\\s+", 8);
            if (f[0].equals("place")) {
                places.put(f[1], new Place(f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]),
                        Double.parseDouble(f[5]), Integer.parseInt(f[6]), f[7]));
            } else if (f[0].equals("address")) {
                addresses.put(f[1], places.get(f[2]));
            }
        }
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https)) {
            server.createContext("/", WeatherStub::handle);
            server.start();
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            // Only the path, the q parameter and the caller's address are read; other query
            // parameters, such as the API key the real weather service requires, are ignored.
            body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                    exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (NoSuchElementException e) {
            status = 404;
            body = "{\"Message\":\"" + e.getMessage() + "\"}";
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "{\"Message\":\"Invalid query: " + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String path, String query, String caller) {
        if (path.equals("/json.gp")) {
            Place place = found(addresses.get(caller), "address " + caller);
            // Returns only these four fields, where the real IP lookup answers with many more
            // geoplugin fields.
            return String.format(Locale.ROOT, "{\"geoplugin_request\":\"%s\",\"geoplugin_city\":\"%s\","
                    + "\"geoplugin_latitude\":\"%s\",\"geoplugin_longitude\":\"%s\"}",
                    caller, place.name, place.latitude, place.longitude);
        }
        if (path.equals("/locations/v1/cities/geoposition/search.json")) {
            Matcher q = SEARCH.matcher(query == null ? "" : query);
            if (!q.find()) {
                throw new IllegalArgumentException("q must be LATITUDE,LONGITUDE");
            }
            double latitude = Double.parseDouble(q.group(1)), longitude = Double.parseDouble(q.group(2));
            double scale = Math.cos(Math.toRadians(latitude));
            Place place = places.values().stream().min(Comparator.comparingDouble(p -> Math.hypot(
                    p.latitude - latitude, (p.longitude - longitude) * scale))).orElseThrow();
            return "{\"Key\":\"" + place.key + "\",\"LocalizedName\":\"" + place.name + "\"}";
        }
        Matcher conditions = CONDITIONS.matcher(path);
        if (conditions.matches()) {
            Place place = found(places.get(conditions.group(1)), "location key " + conditions.group(1));
            double fahrenheit = Math.round((place.celsius * 9 / 5 + 32) * 10) / 10.0;
            // Returns only these three fields and derives Fahrenheit from Celsius rounded to one
            // decimal, so 8.2 °C gives 46.8 °F; the real conditions answer carries many more
            // fields, among them Temperature, and supplies both units itself.
            return String.format(Locale.ROOT, "[{\"WeatherText\":\"%s\",\"WeatherIcon\":%d,\"RealFeelTemperature\":{"
                    + "\"Metric\":{\"Value\":%s,\"Unit\":\"C\"},\"Imperial\":{\"Value\":%s,\"Unit\":\"F\"}}}]",
                    place.text, place.icon, place.celsius, fahrenheit);
        }
        throw new NoSuchElementException("No resource " + path);
    }

    static Place found(Place place, String what) {
        if (place == null) {
            throw new NoSuchElementException("Unknown " + what);
        }
        return place;
    }
}
