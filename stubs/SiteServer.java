// Stand-in for the site's push API: https://webapp.example can't be had here. A small JDK-only server
// that keeps registrations and queued messages in memory; it sends nothing through FCM.
// Start it with `java stubs/SiteServer.java 8099` and point the app's "server" preference at it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    // The app's "since" format; stamps of one shape sort as text
    static final DateTimeFormatter SINCE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    // token is null for a message to every install
    record Message(String token, String stamp, String title, String body, String url) {}

    static final Set<String> registered = ConcurrentHashMap.newKeySet();
    static final List<Message> queue = new ArrayList<>();
    static long lastStamp;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8099");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/push/register", exchange -> {
            Map<String, String> body = fields(exchange);
            registered.add(body.get("token"));
            System.out.println("registered " + body.get("token") + " (" + body.get("mode") + ", " + body.get("app") + ")");
            reply(exchange, 200, "{\"ok\": true, \"fcm\": false}");
        });
        server.createContext("/api/push/send", exchange -> {
            Map<String, String> body = fields(exchange);
            Message message = send(body.get("token"), body.get("title"), body.get("body"), body.get("url"));
            reply(exchange, 200, "{\"ok\": true, \"stamp\": " + quote(message.stamp()) + "}");
        });
        server.createContext("/api/push/poll", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (query.get("token") == null || query.get("token").isEmpty()) {
                reply(exchange, 400, "{\"ok\": false}");
                return;
            }
            reply(exchange, 200, poll(query.get("token"), query.getOrDefault("since", "")));
        });
        server.start();
        System.out.println("site stand-in on http://127.0.0.1:" + port);
    }

    static synchronized Message send(String token, String title, String body, String url) {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        Message message = new Message(token, SINCE.format(Instant.ofEpochMilli(lastStamp)), title, body, url);
        queue.add(message);
        return message;
    }

    // The token's messages stamped after since, and the newest stamp as the new since
    static synchronized String poll(String token, String since) {
        StringBuilder messages = new StringBuilder();
        String newest = since;
        for (Message m : queue) {
            if ((m.token() == null || m.token().equals(token)) && m.stamp().compareTo(since) > 0) {
                messages.append(messages.length() == 0 ? "" : ", ").append("{\"title\": ").append(quote(m.title()))
                        .append(", \"body\": ").append(quote(m.body())).append(", \"url\": ").append(quote(m.url())).append('}');
                newest = m.stamp();
            }
        }
        return "{\"since\": " + quote(newest) + ", \"messages\": [" + messages + "]}";
    }

    // The string fields of a flat JSON object, which is all the app and the site send
    static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            StringBuilder value = new StringBuilder();
            String text = m.group(2);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c != '\\') {
                    value.append(c);
                    continue;
                }
                char e = text.charAt(++i);
                switch (e) {
                    case 'n' -> value.append('\n');
                    case 't' -> value.append('\t');
                    case 'r' -> value.append('\r');
                    case 'u' -> { value.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; }
                    default -> value.append(e);
                }
            }
            fields.put(m.group(1), value.toString());
        }
        return fields;
    }

    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
