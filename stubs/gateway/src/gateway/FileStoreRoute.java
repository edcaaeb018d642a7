/*
 * Part of the gateway stand-in: the device file store, /dgw/filestore/<imei>/<name>?resp=xml, where the
 * client's DgwClient.storeFileWithStatus uploads a file (the flickr manager's photo upload). A POST carries one
 * chunk: "Content-Range: bytes <from>-<to>/<total>" (to is one past the last byte, as the client writes it), or
 * no range for a whole file; each chunk is answered with the line <BinaryID>id</BinaryID> of the file. With
 * &put=1&headersonly=1 it answers, in the x-content-length header, how many bytes it already holds of that
 * name (0 if none), so that the client resumes from there. Files are kept in memory per signed-in account
 * (no account: 401); an account's limit in data/flickr/limits.txt (bytes held in all) refuses the chunk that
 * would pass it with 413. Complete files are what FlickrProvider lists. Refusals are sent as the DGW sends
 * them, in the x-ystatus header of a 200 reply (MicroEmulator's HttpConnection throws on an HTTP error status
 * before the client can read it).
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class FileStoreRoute implements Gateway.Route {
    /** A file of the store: the bytes received so far, of total. */
    public static final class Stored {
        public final String id;
        public final String name;
        public final String type;
        public final long total;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Stored(String id, String name, String type, long total) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.total = total;
        }

        public synchronized byte[] bytes() {
            return data.toByteArray();
        }

        public synchronized boolean complete() {
            return data.size() == total;
        }
    }

    private final Map<String, Long> limits = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    FileStoreRoute(Gateway gateway) throws IOException {
        for (String line : gateway.lines("flickr/limits.txt")) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2) {
                limits.put(f[0], Long.parseLong(f[1]));
            }
        }
    }

    /** The files of an account, by "<imei>/<name>", in upload order. */
    @SuppressWarnings("unchecked")
    public static Map<String, Stored> files(Gateway.Account account) {
        return (Map<String, Stored>) account.state.computeIfAbsent("filestore", k -> new LinkedHashMap<String, Stored>());
    }

    /** The file of that name an account holds from any device, or null. */
    public static Stored file(Gateway.Account account, String name) {
        synchronized (files(account)) {
            for (Stored s : files(account).values()) {
                if (s.name.equals(name)) {
                    return s;
                }
            }
        }
        return null;
    }

    public void handle(Gateway gateway, HttpExchange exchange, Gateway.Account account, Map<String, String> q)
            throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring("/dgw/filestore/".length()).split("/");
        if (path.length != 2 || path[0].isEmpty() || path[1].isEmpty()) {
            refuse(exchange, 400, "bad path");
            return;
        }
        if (account == null) {
            refuse(exchange, 401, "sign in");
            return;
        }
        String name = URLDecoder.decode(path[1], "UTF-8");
        String key = URLDecoder.decode(path[0], "UTF-8") + "/" + name;
        Map<String, Stored> files = files(account);
        synchronized (files) {
            Stored stored = files.get(key);
            if ("1".equals(q.get("headersonly"))) {
                exchange.getResponseHeaders().set("x-content-length", String.valueOf(stored == null ? 0 : stored.bytes().length));
                Gateway.reply(exchange, 200, "text/plain", new byte[0]);
                return;
            }
            byte[] body = Gateway.read(exchange);
            long from = 0;
            long total = body.length;
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            if (range != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range);
                if (!m.matches() || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) != body.length) {
                    refuse(exchange, 400, "bad range " + range);
                    return;
                }
                from = Long.parseLong(m.group(1));
                total = Long.parseLong(m.group(3));
            }
            if (stored == null || (from == 0 && stored.total != total)) {
                stored = new Stored(String.valueOf(ids.incrementAndGet()), name,
                        exchange.getRequestHeaders().getFirst("Content-Type"), total);
                files.remove(key);
                files.put(key, stored);
            }
            byte[] held = stored.bytes();
            if (stored.total != total || from > held.length || from + body.length > total) {
                refuse(exchange, 416, "range " + range + " does not follow the " + held.length + " bytes held of " + stored.total);
                return;
            }
            Long limit = limits.get(account.name);
            if (limit != null && used(files) - held.length + from + body.length > limit) {
                refuse(exchange, 413, "Your Flickr upload limit is used up.");
                return;
            }
            synchronized (stored) {
                stored.data.reset();
                stored.data.write(held, 0, (int) from);
                stored.data.write(body, 0, body.length);
            }
            Gateway.log("  filestore " + account.name + " " + key + ": " + stored.bytes().length + " of " + total);
            Gateway.reply(exchange, 200, "text/xml", ("<BinaryID>" + stored.id + "</BinaryID>\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void refuse(HttpExchange exchange, int status, String text) throws IOException {
        Gateway.log("  filestore refused: " + status + " " + text);
        exchange.getResponseHeaders().set("X-YStatus", String.valueOf(status));
        Gateway.reply(exchange, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes an account holds in all. */
    private static long used(Map<String, Stored> files) {
        long n = 0;
        for (Stored s : files.values()) {
            n += s.bytes().length;
        }
        return n;
    }
}
