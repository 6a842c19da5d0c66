/*
 * Stand-in for the share-inbox server, which can't be had here: a small HTTP server on loopback that
 * does the work of POST /api/v1/inbox/share. It checks the Bearer key, parses the multipart body,
 * keeps each item once per Idempotency-Key and answers its id; whoever started it reads items().
 */
package inbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShareInboxServer {
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$");
    private static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);

    /** One file part as received. */
    public static final class Part {
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** One kept share. */
    public static final class Item {
        public final String id = UUID.randomUUID().toString();
        public String idempotencyKey;
        public String text = "";
        public final List<Part> files = new ArrayList<>();
    }

    private final Set<String> keys;
    private final long maxBytes;
    private final List<Item> items = new ArrayList<>();
    private final Map<String, Item> byIdempotencyKey = new HashMap<>();
    private HttpServer server;
    private int port;

    public ShareInboxServer(long maxBytes, String... keys) {
        this.maxBytes = maxBytes;
        this.keys = Set.of(keys);
    }

    /** Listens on loopback: a free port the first time, the same port after a stop. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/inbox/share", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public String address() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
    }

    public synchronized List<Item> items() {
        return new ArrayList<>(items);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = readBody(exchange.getRequestBody());
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"message\":\"Только POST\"}");
            } else if (auth == null || !auth.startsWith("Bearer ") || !keys.contains(auth.substring(7))) {
                reply(exchange, 401, "{\"message\":\"Нужен ключ\"}");
            } else if (body == null) {
                reply(exchange, 413, "{\"message\":\"Слишком большая отправка\"}");
            } else {
                Item item = parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
                if (item == null || key == null || !key.equals(item.idempotencyKey)) {
                    reply(exchange, 400, "{\"message\":\"Idempotency-Key и idempotency_key не совпадают\"}");
                } else {
                    reply(exchange, 201, "{\"inbox_item_id\":\"" + keep(item).id + "\"}");
                }
            }
        }
    }

    private synchronized Item keep(Item item) {
        Item earlier = byIdempotencyKey.putIfAbsent(item.idempotencyKey, item);
        if (earlier != null) return earlier;
        items.add(item);
        return item;
    }

    /** Reads the whole body; null when it is over the size limit. */
    private byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
            total += read;
            if (total <= maxBytes) out.write(buffer, 0, read);
        }
        return total > maxBytes ? null : out.toByteArray();
    }

    /** The multipart/form-data body as an item; null when it is malformed. */
    private static Item parse(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String dashBoundary = "--" + contentType.substring(at + 9).trim();
        byte[] delimiter = dashBoundary.getBytes(StandardCharsets.UTF_8);
        byte[] next = ("\r\n" + dashBoundary).getBytes(StandardCharsets.UTF_8);
        Item item = new Item();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length) {
            int start = pos + delimiter.length;
            if (body[start] == '-' && body[start + 1] == '-') return item;
            int end = indexOf(body, next, start + 2);
            int headersEnd = indexOf(body, HEADERS_END, start + 2);
            if (end < 0 || headersEnd < 0 || headersEnd > end) return null;
            String headers = new String(body, start + 2, headersEnd - start - 2, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
            Matcher name = NAME.matcher(headers);
            String field = name.find() ? name.group(1) : "";
            Matcher filename = FILENAME.matcher(headers);
            Matcher type = TYPE.matcher(headers);
            if (filename.find()) {
                item.files.add(new Part(filename.group(1),
                    type.find() ? type.group(1) : "application/octet-stream", data));
            } else if (field.equals("idempotency_key")) {
                item.idempotencyKey = new String(data, StandardCharsets.UTF_8);
            } else if (field.equals("text")) {
                item.text = new String(data, StandardCharsets.UTF_8);
            }
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
