/*
 * Stand-in for the servers the Yahoo! Go client talks to, which no longer exist: the device gateway (DGW),
 * the login host mobile.login.yahoo.com and the map tile hosts. A small HTTP server on a loopback port;
 * the client reaches it through the JVM's http proxy settings (http.proxyHost/http.proxyPort), so each
 * request arrives with the host it was meant for, and the server routes by host and path. Everything it
 * answers is computed from the request and from the state it loads from its data folder at start and keeps
 * in memory (accounts, widget set, mailbox, ...). It is not the real service and knows only what the
 * client's own code shows of it.
 *
 *   java gateway.Gateway [port] [data folder]     (defaults: 8790, stubs/gateway/data)
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

public final class Gateway {
    /** A handler of one operation (the a0 of a batch item, or the apptype of a direct request). */
    public interface Provider {
        /** @return the reply document, or null for no reply item */
        byte[] handle(Call call) throws IOException;
    }

    /** A handler of a plain HTTP path. */
    public interface Route {
        void handle(Gateway gateway, HttpExchange exchange, Account account, Map<String, String> query) throws IOException;
    }

    /** One request to a provider. */
    public static final class Call {
        public final Account account;
        public final String op;
        public final byte[] body;
        Call(Account account, String op, byte[] body) {
            this.account = account;
            this.op = op;
            this.body = body;
        }

        /** A reader over the request document, positioned before its header element. */
        public PayloadReader reader() throws IOException {
            PayloadReader reader = new PayloadReader();
            reader.setInput(new java.io.ByteArrayInputStream(body), "UTF-8");
            return reader;
        }

        /** Reads on to the request's element of that tag and returns the low byte of its op attribute, or -1. */
        public static int op(PayloadReader r, int tag, int attribute) throws IOException {
            int event;
            while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
                if (event == PayloadReader.START_TAG && r.getTagCode() == tag) {
                    return r.getIntAttribute(attribute) & 0xff;
                }
            }
            return -1;
        }
    }

    /** An account of the stand-in, with what its providers keep for it. */
    public static final class Account {
        public final String name;
        final String password;
        public final Map<String, Object> state = new ConcurrentHashMap<>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    public final File data;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Account> cookies = new ConcurrentHashMap<>();
    private final Map<String, Provider> providers = new HashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    public Gateway(File data) throws IOException {
        this.data = data;
        for (String line : lines("accounts.txt")) {
            String[] f = line.split("\\s+");
            if (f.length >= 2) {
                accounts.put(f[0], new Account(f[0], f[1]));
            }
        }
        providers.put("config", new ConfigProvider(this));
        providers.put("flickr", new FlickrProvider(this)); addRoute("/dgw/filestore/", new FileStoreRoute(this));
        providers.put("speechrecognition", new SpeechProvider(this));
        providers.put("alerts", new AlertsProvider(this)); providers.put("share", new ShareProvider(this)); providers.put("data_tracking", new TrackingProvider(this));
        AdsProvider.register(this);
        providers.put("search2", new SearchProvider(this)); providers.put("frontpage", providers.get("search2")); providers.put("news2", new NewsProvider(this));
        providers.put("weather", new WeatherService(this));
        providers.put("mail", new MailProvider(this)); ((UtilProvider) providers.get("util")).mail = (MailProvider) providers.get("mail");
        providers.put("galleryservice", new GalleryProvider(this));
        addRoute("/dgw/fr/", new FrRoute(this));
        MapTiles.register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        Gateway gateway = new Gateway(new File(args.length > 1 ? args[1] : "stubs/gateway/data"));
        gateway.start(port);
        log("gateway stand-in on 127.0.0.1:" + gateway.port() + ", data " + gateway.data);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", exchange -> {
            try {
                dispatch(exchange);
            } catch (Throwable t) {
                log("error: " + t);
                t.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addProvider(String op, Provider provider) {
        providers.put(op, provider);
    }

    /** Routes a path prefix (or "host:" + host name) to a handler. */
    public void addRoute(String prefix, Route route) {
        routes.put(prefix, route);
    }

    /** The lines of a file of the data folder, without blank and comment lines. */
    public java.util.List<String> lines(String name) throws IOException {
        java.util.List<String> out = new java.util.ArrayList<>();
        File f = new File(data, name);
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    out.add(line);
                }
            }
        }
        return out;
    }

    public Account account(String name) {
        return accounts.get(name);
    }

    static void log(String s) {
        System.out.println("[gateway] " + s);
        System.out.flush();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = uri.getRawPath();
        Map<String, String> query = query(uri.getRawQuery());
        log(exchange.getRequestMethod() + " " + host + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        if (path.startsWith("/dgw/login/")) {
            path = path.substring("/dgw/login".length());
        }
        Account account = cookieAccount(exchange.getRequestHeaders().getFirst("X-Cookie"));
        if (account == null && path.startsWith("/dgw") && exchange.getRequestHeaders().getFirst("X-Cookie") != null) {
            // a session it never made (or from before a restart): the status header the client reads
            exchange.getResponseHeaders().set("X-YStatus", "401");
            text(exchange, "401\n");
        } else if (path.equals("/ws/get_challenge")) {
            String challenge = Long.toHexString(random.nextLong());
            challenges.put(challenge, challenge);
            text(exchange, "0\n" + challenge + "\n");
        } else if (path.equals("/config/pwtoken_get")) {
            text(exchange, token(query));
        } else if (path.equals("/config/pwtoken_login")) {
            text(exchange, login(query.get("token")));
        } else if (path.equals("/dgw/provision")) {
            text(exchange, "<config><udpserver>127.0.0.1:" + ((AlertsProvider) providers.get("alerts")).register(query.get("imei"), account) + "</udpserver></config>\n");
        } else if (path.equals("/dgw/ms")) {
            reply(exchange, 200, "application/octet-stream", batch(read(exchange)));
        } else if (path.equals("/dgw") && query.containsKey("apptype")) {
            direct(exchange, account, query.get("apptype"));
        } else {
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                String key = e.getKey();
                if (key.startsWith("host:") ? key.substring(5).equals(host) : path.startsWith(key)) {
                    e.getValue().handle(this, exchange, account, query);
                    return;
                }
            }
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** pwtoken_get: checks the salted md5 of the password against the challenge it was made for. */
    private String token(Map<String, String> q) throws IOException {
        Account account = accounts.get(q.get("login"));
        String challenge = q.get("challenge");
        if (challenge == null || challenges.remove(challenge) == null) {
            return "100\n";
        }
        if (account == null || !md5Hex(md5Hex(account.password) + challenge).equals(q.get("passwd"))) {
            return "1212\n";
        }
        String token = "AT" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tokens.put(token, account);
        return "0\nymsgr=" + token + "\n";
    }

    /** pwtoken_login: the Y and T cookies and the crumb for a token. */
    String login(String token) {
        Account account = token != null ? tokens.get(token) : null;
        if (account == null) {
            return "1235\n";
        }
        String y = "v=1&n=" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        cookies.put(y, account);
        return "0\ncrumb=" + Long.toHexString(random.nextInt() & 0xffffffffL) + "\nY=" + y + "; path=/\nT=z="
                + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "; path=/\n";
    }

    /** The account of a "Y=...;T=...;" cookie string, or null. */
    public Account cookieAccount(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("Y=")) {
                return cookies.get(part.substring(2));
            }
        }
        return null;
    }

    /** /dgw/ms: decodes the batch, hands each item to its provider, encodes the replies. */
    private byte[] batch(byte[] request) throws IOException {
        PayloadReader reader = new PayloadReader();
        reader.setInput(new java.io.ByteArrayInputStream(request), "UTF-8");
        Map<Integer, String> meta = new HashMap<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(9);
        int event;
        while ((event = reader.next()) != PayloadReader.END_DOCUMENT) {
            if (event != PayloadReader.START_TAG) {
                continue;
            }
            int tag = reader.getTagCode();
            if (tag == 22) {
                int key = reader.getIntAttribute(18);
                String value = reader.readText();
                if (key >= 0 && value != null) {
                    meta.put(key, value);
                }
            } else if (tag == 11) {
                String index = reader.getAttribute(9);
                String op = reader.getAttribute(0);
                byte[] body = new byte[0];
                if (reader.next() == PayloadReader.OPAQUE) {
                    body = reader.getBytes();
                }
                Account account = cookieAccount(meta.get(9));
                if (account == null && meta.get(9) != null) {
                    // a session it never made (or from before a restart): the envelope's auth failure, no items
                    log("  unknown session: auth failure");
                    w.attrNamed(16, "7");
                    break;
                }
                Provider provider = providers.get(op);
                log("  item " + index + " " + op + (account != null ? " (" + account.name + ")" : "")
                        + (provider == null ? ": no handler" : ""));
                byte[] result = provider != null ? provider.handle(new Call(account, op, body)) : null;
                if (result != null) {
                    w.startTagCode(11);
                    w.attrNamed(9, index);
                    w.attrNamed(0, op);
                    w.opaque(result);
                    w.endTag();
                }
            }
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }

    /** /dgw?apptype=: one provider request outside the batch (inside the client's element 0), its reply as the body. */
    private void direct(HttpExchange exchange, Account account, String op) throws IOException {
        Provider provider = providers.get(op);
        byte[] result = provider != null ? provider.handle(new Call(account, op, read(exchange))) : null;
        if (result == null) {
            reply(exchange, 404, "text/plain", ("no handler for " + op).getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "application/octet-stream", result);
        }
    }

    public static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void text(HttpExchange exchange, String s) throws IOException {
        reply(exchange, 200, "text/plain", s.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    public static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    public static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
