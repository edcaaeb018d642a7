/*
 * Part of the gateway stand-in: /dgw/browser, the pages of the client's inline browser (BrowserPanel,
 * BrowserScreen). The client posts a WBXML document (root 0): its header (1), the entries it wants (3: each an
 * entry 16 whose key 19 is the page url, or a `ygo://b?TYPE=..&URL=<url>` link of a mail or an ad) and the form
 * fields it sends (4: entries 16 with their key 19 and their values 28 = bundle 5 of items 6 {name 7, string 9 |
 * boolean 11 | bundle 13}). The reply is the pages as AppNode trees: entry 16 {kind 17, key 19, text 24, hint 26,
 * children 3 {16 ...}, actions 30}. The pages come from data/browser/*.page (see README.txt there), found by the
 * url; the fields sent are echoed into the next page, and a sign-up page hands back the credentials of the
 * account it was sent (ygoc://exit?TYPE=SIGNUP). A mail attachment (TYPE=MA) is shown as a page with its text or picture.
 * An image url gets an image entry (kind 12, its bytes as "Image" in bundle 29): the mail stand-in's file of that
 * name, or a blank placeholder drawn here. A url without a page gets a 404.
 * Not the real service: it plays what the client's code shows.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class BrowserRoute implements Gateway.Route {
    private static final String ESC = "\u001b";
    private final Gateway gateway;
    /** Pages of the data folder: each its lines; the "url" lines say which urls it serves. */
    private final List<List<String[]>> pages = new ArrayList<>();
    /** The fields each phone (imei) sent last: key -> value. */
    private final Map<String, Map<String, String>> posted = new ConcurrentHashMap<>();

    BrowserRoute(Gateway gateway) throws IOException {
        this.gateway = gateway;
        File[] files = new File(gateway.data, "browser").listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (f.getName().endsWith(".page")) {
                    List<String[]> page = new ArrayList<>();
                    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            String[] kv = line.split("\\s+", 2);
                            page.add(new String[] {kv[0], kv.length > 1 ? kv[1] : ""});
                        }
                    }
                    pages.add(page);
                }
            }
        }
    }

    public void handle(Gateway gateway, HttpExchange exchange, Gateway.Account account, Map<String, String> query)
            throws IOException {
        PayloadReader r = new PayloadReader();
        r.setInput(new java.io.ByteArrayInputStream(Gateway.read(exchange)), "UTF-8");
        List<String> wanted = new ArrayList<>();
        Map<String, String> fields = new LinkedHashMap<>();
        int section = -1;
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event != PayloadReader.START_TAG) {
                continue;
            }
            int tag = r.getTagCode();
            if (tag == 3 || tag == 4) {
                section = tag;
            } else if (tag == 16) {
                readEntry(r, section, wanted, fields);
            } else if (tag != 0) {
                skip(r);
            }
        }
        String phone = String.valueOf(query.get("imei"));
        if (!fields.isEmpty()) {
            Gateway.log("  browser: sent " + fields);
            posted.put(phone, fields);
        }
        Map<String, String> sent = posted.getOrDefault(phone, new LinkedHashMap<>());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(0);
        w.startTagCode(3);
        for (String key : wanted) {
            List<String[]> page = find(key);
            if (key.startsWith("ygo://b?") && "MA".equals(Gateway.query(key.substring(8)).get("TYPE"))) {
                attachment(w, key);
                continue;
            }
            if (target(key).matches("https?://.*\\.(png|gif|jpg)")) {
                image(w, key);
                continue;
            }
            if (page == null) {
                Gateway.log("  browser: no page for " + key);
                Gateway.reply(exchange, 404, "text/plain", ("No page at " + target(key)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Gateway.log("  browser: page " + key);
            page(w, key, page, sent);
        }
        w.endTag();
        w.endTag();
        w.flush();
        Gateway.reply(exchange, 200, "application/octet-stream", out.toByteArray());
    }

    /** An entry of the request: its key, and in the fields section (4) its values. */
    private static void readEntry(PayloadReader r, int section, List<String> wanted, Map<String, String> fields)
            throws IOException {
        String key = null;
        Map<String, String> values = new LinkedHashMap<>();
        int event;
        while ((event = r.next()) != PayloadReader.END_TAG) {
            if (event != PayloadReader.START_TAG) {
                continue;
            }
            int tag = r.getTagCode();
            if (tag == 19) {
                key = r.readText();
            } else if (tag == 28) {
                readBundle(r, values);
            } else {
                skip(r);
            }
        }
        if (key == null) {
            return;
        }
        if (section == 3) {
            wanted.add(key);
        } else if (section == 4) {
            String value = values.containsKey("Text") ? values.get("Text")
                    : values.containsKey("Checked") ? values.get("Checked") : values.get("Selected");
            fields.put(key, value != null ? value : "");
        }
    }

    /** Items 6 {name 7, value} of the bundles inside the current element, up to its end. */
    private static void readBundle(PayloadReader r, Map<String, String> values) throws IOException {
        String name = null;
        int event;
        int depth = 1;
        while (depth > 0 && (event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event == PayloadReader.END_TAG) {
                depth--;
            } else if (event == PayloadReader.START_TAG) {
                int tag = r.getTagCode();
                if (tag == 7) {
                    name = r.readText();
                } else if ((tag == 9 || tag == 11) && name != null) {
                    String v = r.readText();
                    if (!values.containsKey(name)) {
                        values.put(name, v != null ? v : "");
                    }
                } else if (!r.isEmptyElement()) {
                    depth++;
                } else {
                    r.next();
                }
            }
        }
    }

    private static void skip(PayloadReader r) throws IOException {
        if (!r.isEmptyElement()) {
            r.skipElement();
        } else {
            r.next();
        }
    }

    /** The url a key stands for: the URL= of a ygo://b link, else the key. */
    private static String target(String key) throws IOException {
        if (key.startsWith("ygo://b?")) {
            String url = Gateway.query(key.substring(8)).get("URL");
            if (url != null) {
                return url;
            }
        }
        return key;
    }

    /** The page serving the key: the one with the longest "url" prefix of it (a "/..." prefix matches the path). */
    private List<String[]> find(String key) throws IOException {
        String url = target(key);
        String path = url.replaceFirst("^[a-z]+://[^/]*", "");
        List<String[]> best = null;
        int length = -1;
        for (List<String[]> page : pages) {
            for (String[] line : page) {
                if (line[0].equals("url") && line[1].length() > length
                        && (url.startsWith(line[1]) || line[1].startsWith("/") && path.startsWith(line[1]))) {
                    best = page;
                    length = line[1].length();
                }
            }
        }
        return best;
    }

    /** Writes a page as an entry: a dialog (kind 2) with the nodes of its lines. */
    private void page(WbxmlWriter w, String key, List<String[]> page, Map<String, String> sent) throws IOException {
        w.startTagCode(16);
        w.textElement(17, "2");
        w.textElement(19, key);
        for (String[] line : page) {
            if (line[0].equals("title")) {
                w.textElement(24, line[1]);
            }
        }
        w.startTagCode(3);
        for (String[] line : page) {
            String[] a = line[1].split("\\|");
            switch (line[0]) {
                case "text":
                    node(w, 8, null, line[1], null);
                    break;
                case "link":
                    node(w, 8, null, link(a[0], a[1]), null);
                    break;
                case "openurl":
                    node(w, 8, null, link(a[0], "ygoc://openurl?URL=" + enc(a[1])), null);
                    break;
                case "exit":
                    node(w, 8, null, link(line[1], "ygoc://exit"), null);
                    break;
                case "input":
                    input(w, a[0], a[1], a.length > 2 && !a[2].isEmpty() ? a[2] : null, a.length > 3 ? a[3] : null);
                    break;
                case "jump":
                    node(w, 8, null, link(a[0], "ygop://item_#" + a[1]), null);
                    break;
                case "image":
                    picture(w, a[0], a.length > 1 ? a[1] : "", "64;48");
                    break;
                case "icon":
                    picture(w, "ygoc://cicon?RES=" + enc(a[0]) + "&W=IW&H=IH", a.length > 1 ? a[1] : "", null);
                    break;
                case "picture":
                    picture(w, "ygoc://cimage?RES=" + enc(a[0]), a.length > 1 ? a[1] : "", null);
                    break;
                case "check":
                    node(w, 9, a[0], a[1], null);
                    break;
                case "echo":
                    StringBuilder sb = new StringBuilder(line[1]);
                    for (Map.Entry<String, String> e : sent.entrySet()) {
                        sb.append('\n').append(e.getKey()).append(": ").append(e.getValue());
                    }
                    node(w, 8, null, sb.toString(), null);
                    break;
                case "signup":
                    signup(w, line[1], sent);
                    break;
                case "submit":
                    submit(w, a[0], a[1], a.length > 2 ? a[2].split(",") : new String[0]);
                    break;
                case "overlay":
                    w.startTagCode(16);
                    w.textElement(17, "3");
                    w.textElement(26, a[0]);
                    w.startTagCode(3);
                    node(w, 8, null, a[1], null);
                    if (a.length > 3) {
                        node(w, 8, null, link(a[2], a[3]), null);
                    }
                    w.endTag();
                    w.endTag();
                    break;
                default:
                    break;
            }
        }
        w.endTag();
        w.endTag();
    }

    private static void node(WbxmlWriter w, int kind, String key, String text, String hint) throws IOException {
        w.startTagCode(16);
        w.textElement(17, String.valueOf(kind));
        if (key != null) {
            w.textElement(19, key);
        }
        w.textElement(24, text);
        if (hint != null) {
            w.textElement(26, hint);
        }
        w.endTag();
    }

    /** A text field; the message, if any, is shown in it while it is empty (the client's "EmptyText", bundle 29). */
    private static void input(WbxmlWriter w, String key, String label, String hint, String message) throws IOException {
        w.startTagCode(16);
        w.textElement(17, "6");
        w.textElement(19, key);
        w.textElement(24, label);
        if (hint != null) {
            w.textElement(26, hint);
        }
        if (message != null) {
            w.startTagCode(29);
            w.startTagCode(5);
            w.startTagCode(6);
            w.textElement(7, "EmptyText");
            w.textElement(9, message);
            w.endTag();
            w.endTag();
            w.endTag();
        }
        w.endTag();
    }

    /** A paragraph showing an image (a kind 12 child keyed by its source) before its caption. */
    private static void picture(WbxmlWriter w, String source, String caption, String hint) throws IOException {
        w.startTagCode(16);
        w.textElement(17, "8");
        w.textElement(24, ESC + "I:0" + ESC + " " + caption);
        w.startTagCode(3);
        node(w, 12, source, "", hint);
        w.endTag();
        w.endTag();
    }

    /**
     * A mail attachment (ygo://b?TYPE=MA&URL=<file url>&TITLE=<name>) as a page: its name, then the text of a text
     * file of the mail stand-in (data/mail/files) or the picture of an image, and a link that closes the browser.
     */
    private void attachment(WbxmlWriter w, String key) throws IOException {
        Map<String, String> q = Gateway.query(key.substring(8));
        String url = q.get("URL");
        String name = url.substring(url.lastIndexOf('/') + 1);
        File file = new File(gateway.data, "mail/files/" + name);
        Gateway.log("  browser: attachment " + url);
        w.startTagCode(16);
        w.textElement(17, "2");
        w.textElement(19, key);
        w.textElement(24, q.get("TITLE") != null ? q.get("TITLE") : name);
        w.startTagCode(3);
        if (name.matches(".*\\.(png|gif|jpg)")) {
            picture(w, url, name, null);
        } else if (name.endsWith(".txt") && file.isFile()) {
            node(w, 8, null, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), null);
        } else {
            node(w, 8, null, name + " cannot be shown on the phone.", null);
        }
        node(w, 8, null, link("Close", "ygoc://exit"), null);
        w.endTag();
        w.endTag();
    }

    /**
     * An image the client fetches as an entry: kind 12 with its bytes as "Image" in bundle 29: the file of a mail
     * attachment of that name (data/mail/files), else a 64x48 placeholder.
     */
    private void image(WbxmlWriter w, String key) throws IOException {
        String url = target(key);
        File file = new File(gateway.data, "mail/files/" + url.substring(url.lastIndexOf('/') + 1));
        byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath())
                : AdsProvider.png(64, 48, key.hashCode() & 0x7f7f7f | 0x404040, 0x202020);
        Gateway.log("  browser: image " + key + (file.isFile() ? " (" + file.getName() + ")" : ""));
        w.startTagCode(16);
        w.textElement(17, "12");
        w.textElement(19, key);
        if (!file.isFile()) {
            w.textElement(26, "64;48");
        }
        w.startTagCode(29);
        w.startTagCode(5);
        w.startTagCode(6);
        w.textElement(7, "Image");
        w.startTagCode(12);
        w.opaque(bytes);
        w.endTag();
        w.endTag();
        w.endTag();
        w.endTag();
        w.endTag();
    }

    /** RichText link markup: ESC A:url ESC label ESC A0 ESC. */
    private static String link(String label, String url) {
        return ESC + "A:" + url + ESC + label + ESC + "A0" + ESC;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * The form's send item: a paragraph with actions (the client makes it focusable, and fire runs its default
     * action), which opens the url and sends the fields named; it is "locked": the client sends nothing while a
     * text field without the O(ptional) flag in its hint is empty, and moves the focus onto that field.
     */
    private static void submit(WbxmlWriter w, String label, String url, String[] keys) throws IOException {
        w.startTagCode(16);
        w.textElement(17, "8");
        w.textElement(24, label);
        w.startTagCode(30);
        w.startTagCode(5);
        w.startTagCode(6);
        w.textElement(7, "Default");
        w.startTagCode(14);
        w.textElement(47, "true");
        w.startTagCode(16);
        w.textElement(19, url);
        w.endTag();
        if (keys.length > 0) {
            w.startTagCode(4);
            for (String k : keys) {
                w.startTagCode(16);
                w.textElement(19, k.trim());
                w.endTag();
            }
            w.endTag();
        }
        w.endTag();
        w.endTag();
        w.endTag();
        w.endTag();
        w.endTag();
    }

    /**
     * The end of a sign-up: if the "user" and "password" sent are those of an account, a link that hands the
     * phone its credentials (user, password, token, Y and T cookies, crumb) through ygoc://exit?TYPE=SIGNUP.
     */
    private void signup(WbxmlWriter w, String label, Map<String, String> sent) throws IOException {
        String user = sent.get("user");
        Gateway.Account account = user != null ? gateway.account(user) : null;
        if (account == null || !account.password.equals(sent.get("password"))) {
            node(w, 8, null, "Unknown Yahoo! ID or wrong password.", null);
            return;
        }
        String token = "AT" + Long.toHexString(System.nanoTime());
        gateway.tokens.put(token, account);
        Map<String, String> login = new LinkedHashMap<>();
        for (String line : gateway.login(token).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                String value = line.substring(eq + 1);
                login.put(line.substring(0, eq), value.indexOf(';') > 0 ? value.substring(0, value.indexOf(';')) : value);
            }
        }
        String url = "ygoc://exit?TYPE=SIGNUP&1=" + enc(user) + "&2=" + enc(sent.get("password")) + "&3=" + enc(token)
                + "&4=" + enc(login.get("Y")) + "&5=" + enc(login.get("T")) + "&6=" + enc(login.get("crumb"));
        Gateway.log("  browser: sign-up of " + user);
        node(w, 8, null, link(label, url), null);
    }
}
