package stubs.calendar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Calendar API v3 server (www.googleapis.com/calendar/v3/), which can't be
 * reached here. It speaks the JSON of the real com.google.api.services.calendar.Calendar client for
 * any calendar id: events list (timeMin, timeMax, orderBy=startTime, singleEvents), insert, update
 * and delete, plus the event page that htmlLink points to. Events live in memory. The signed-in
 * account is the one in the token of the sign-in stand-in (GoogleAuthUtil):
 * "Bearer stand-in-token-&lt;account&gt;"; writes need it, reads don't. Recurring and all-day
 * events are not handled.
 */
public class CalendarServer {

    /**
     * Any bearer value of this form counts as signed in to the account after it, unlike the real
     * API, which checks OAuth access tokens with Google.
     */
    private static final String TOKEN = "Bearer stand-in-token-";
    private static final String API = "/calendar/v3/calendars/";

    private final HttpServer server;
    /** Calendar id → event id → event, in insertion order. */
    private final Map<String, Map<String, JsonObject>> calendars = new HashMap<>();

    private CalendarServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at the port (0: any free port). */
    public static CalendarServer start(int port) throws IOException {
        CalendarServer calendar = new CalendarServer(port);
        calendar.server.start();
        return calendar;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL for Calendar.Builder.setRootUrl, like "http://127.0.0.1:PORT/". */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        CalendarServer calendar = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Calendar API stand-in at " + calendar.getRootUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.equals("/calendar/event") && method.equals("GET")) {
                eventPage(exchange, query.get("eid"));
                return;
            }
            String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
            if (parts.length < 2 || parts.length > 3 || !parts[1].equals("events")) {
                error(exchange, 404, "notFound", "Not Found");
                return;
            }
            String calendarId = decode(parts[0]);
            // An unknown calendar id gets an empty calendar here, while the real API answers 404
            // for a calendar that does not exist.
            Map<String, JsonObject> events = calendars.computeIfAbsent(calendarId, k -> new LinkedHashMap<>());
            String eventId = parts.length == 3 ? decode(parts[2]) : null;
            if (method.equals("GET") && eventId == null) {
                list(exchange, events, query);
                return;
            }
            String account = account(exchange);
            if (account == null) {
                error(exchange, 401, "required", "Login Required");
            } else if (method.equals("POST") && eventId == null) {
                save(exchange, calendarId, events, account, null);
            } else if (eventId != null && !events.containsKey(eventId)) {
                error(exchange, 404, "notFound", "Not Found");
            } else if (method.equals("PUT")) {
                save(exchange, calendarId, events, account, events.get(eventId));
            } else if (method.equals("DELETE")) {
                // The event is dropped at once, so a second delete gets 404; the real API keeps a
                // deleted event as cancelled and answers 410 to a second delete.
                events.remove(eventId);
                exchange.sendResponseHeaders(204, -1);
            } else {
                // A GET or PATCH of one event ends here with 405, unlike the real API, which
                // serves events.get and events.patch.
                error(exchange, 405, "httpMethodNotAllowed", "Method Not Allowed");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "invalid", "Invalid value: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /** Events that end after timeMin and start before timeMax. */
    private void list(HttpExchange exchange, Map<String, JsonObject> events, Map<String, String> query) throws IOException {
        if ("startTime".equals(query.get("orderBy")) && !"true".equals(query.get("singleEvents"))) {
            error(exchange, 400, "invalid", "The requested ordering is not available for the particular query.");
            return;
        }
        Instant min = query.containsKey("timeMin") ? OffsetDateTime.parse(query.get("timeMin")).toInstant() : Instant.MIN;
        Instant max = query.containsKey("timeMax") ? OffsetDateTime.parse(query.get("timeMax")).toInstant() : Instant.MAX;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : events.values()) {
            if (time(event, "end").isAfter(min) && time(event, "start").isBefore(max)) {
                found.add(event);
            }
        }
        if ("startTime".equals(query.get("orderBy"))) {
            found.sort(Comparator.comparing(event -> time(event, "start")));
        }
        // Every match goes into one answer with no nextPageToken, while the real API pages events,
        // 250 to a page by default.
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "calendar#events");
        answer.addProperty("updated", Instant.now().toString());
        answer.add("defaultReminders", new JsonArray());
        JsonArray items = new JsonArray();
        found.forEach(items::add);
        answer.add("items", items);
        send(exchange, 200, answer);
    }

    /** Insert (old == null) or update: the body replaces the event; id, creator and created stay. */
    private void save(HttpExchange exchange, String calendarId, Map<String, JsonObject> events, String account,
                      JsonObject old) throws IOException {
        JsonObject event = JsonParser.parseString(body(exchange)).getAsJsonObject();
        if (!event.has("start") || !event.has("end")) {
            error(exchange, 400, "required", event.has("start") ? "Missing end time." : "Missing start time.");
            return;
        }
        if (time(event, "end").isBefore(time(event, "start"))) {
            error(exchange, 400, "timeRangeEmpty", "The specified time range is empty.");
            return;
        }
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        // An id sent with an insert is kept as given, so an event already stored under it is
        // replaced; the real API answers 409 for an id already in use.
        String id = old != null ? old.get("id").getAsString()
                : event.has("id") ? event.get("id").getAsString() : UUID.randomUUID().toString().replace("-", "");
        JsonObject creator = new JsonObject();
        creator.addProperty("email", account);
        event.addProperty("kind", "calendar#event");
        event.addProperty("etag", "\"" + System.nanoTime() + "\"");
        event.addProperty("id", id);
        event.addProperty("status", "confirmed");
        event.addProperty("htmlLink", getRootUrl() + "calendar/event?eid=" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString((id + " " + calendarId).getBytes(StandardCharsets.UTF_8)));
        event.addProperty("created", old != null ? old.get("created").getAsString() : now);
        event.addProperty("updated", now);
        event.add("creator", old != null ? old.get("creator") : creator);
        event.addProperty("iCalUID", id + "@google.com");
        if (!event.has("reminders")) {
            JsonObject reminders = new JsonObject();
            reminders.addProperty("useDefault", true);
            event.add("reminders", reminders);
        }
        events.put(id, event);
        send(exchange, 200, event);
    }

    /** The calendar's page of one event, which htmlLink opens. */
    private void eventPage(HttpExchange exchange, String eid) throws IOException {
        String[] ids = new String(Base64.getUrlDecoder().decode(eid), StandardCharsets.UTF_8).split(" ", 2);
        JsonObject event = calendars.getOrDefault(ids[1], new HashMap<>()).get(ids[0]);
        if (event == null) {
            error(exchange, 404, "notFound", "Not Found");
            return;
        }
        byte[] page = ("<html><body><h1>" + event.get("summary").getAsString() + "</h1><p>"
                + time(event, "start") + " - " + time(event, "end") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
    }

    private static Instant time(JsonObject event, String which) {
        return OffsetDateTime.parse(event.getAsJsonObject(which).get("dateTime").getAsString()).toInstant();
    }

    /** The account of the stand-in token, or null without one. */
    private static String account(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith(TOKEN)) {
            return null;
        }
        String account = authorization.substring(TOKEN.length());
        return account.isEmpty() || account.equals("null") ? null : account;
    }

    /** The request body; the client gzips it. */
    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return query;
    }

    /** Percent-decoding; a '+' stays a '+' (it is part of the time offsets). */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", new JsonArray());
        error.getAsJsonArray("errors").add(detail);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        send(exchange, code, answer);
    }

    private static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] json = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
