package stubs.geocoding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the MapTiler geocoding service that EventAddActivity.loadPlaces asks
 * (GET {base}/geocoding/{query}.json?key=...), which can't be had here. It searches the places of
 * its gazetteer file (gazetteer.txt beside this file, one place_name a line) and answers
 * {"features":[{"place_name": ...}, ...]} with every place whose words start with each word of the
 * query, case-insensitive: "Italy" finds the Italian places, "novi mod" finds Novi di Modena.
 * Listens on 127.0.0.1 only; the app reaches it through the setting geocoding_url.
 */
public final class GeocodingServer {

    static final Path GAZETTEER = Paths.get("stubs/server/stubs/geocoding/gazetteer.txt");

    private final List<String> places = new ArrayList<>();
    private final HttpServer server;

    /** Port 0 takes a free port. Reads the gazetteer relative to the project directory. */
    public GeocodingServer(int port) throws IOException {
        for (String line : Files.readAllLines(GAZETTEER, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                places.add(line.trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/geocoding/", this::search);
    }

    /** A server on a free port, already started. */
    public static GeocodingServer startLocal() throws IOException {
        GeocodingServer geocoding = new GeocodingServer(0);
        geocoding.start();
        return geocoding;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the setting geocoding_url takes, e.g. http://127.0.0.1:40123 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void search(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith(".json")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        List<String> query = words(path.substring("/geocoding/".length(), path.length() - ".json".length()));
        StringBuilder json = new StringBuilder("{\"features\":[");
        String separator = "";
        for (String place : places) {
            if (!query.isEmpty() && matches(words(place), query)) {
                json.append(separator).append("{\"place_name\":\"")
                        .append(place.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
                separator = ",";
            }
        }
        byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Every query word starts some word of the place. */
    private static boolean matches(List<String> placeWords, List<String> query) {
        for (String word : query) {
            boolean found = false;
            for (String placeWord : placeWords) {
                found |= placeWord.startsWith(word);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    /** Runs the stand-in alone: GeocodingServer [port], from the project directory. */
    public static void main(String[] args) throws IOException {
        GeocodingServer geocoding = new GeocodingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        geocoding.start();
        System.out.println("Geocoding stand-in at " + geocoding.getBaseUrl());
    }
}
