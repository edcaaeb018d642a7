/*
 * The gateway stand-in's "mail" provider (MailStore, on the direct path /dgw?apptype=mail): a mailbox per
 * account, loaded at start from data/mail/<account>/ (see data/mail/README.txt) and kept in memory. It lists
 * folders and identities, pages of a folder, messages (cut to the length asked), image attachments (scaled
 * to fit), sends (into the sender's Sent, and the recipient's Inbox when that address is a stand-in
 * account's; a captcha is asked for first when a message goes to more than MAX_RECIPIENTS addresses),
 * marks read/unread and moves (deleting moves to Trash; deleting in Trash removes). Also serves the
 * captcha images and attachment files on their own hosts. Part of the stand-in, not the real service;
 * the wire format is the one in MailStore's class comment.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Random;

import javax.imageio.ImageIO;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class MailProvider implements Gateway.Provider {
    // tags on page 60, attributes on page 12 (MailStore)
    private static final int MAIL = 15360, FOLDER = 15361, IDENTITY = 15362, LIST = 15363, MESSAGE = 15364,
            SUBJECT = 15365, FROM = 15366, TO = 15367, CC = 15368, BCC = 15369, BODY = 15370, ATTACHMENT = 15371,
            IMAGE = 15372, CAPTCHA = 15373, SELECTION = 15374, ORIGINAL = 15375;
    private static final int A_OP = 3072, A_ID = 3074, A_NAME = 3075, A_KIND = 3076, A_FOLDER = 3078,
            A_START = 3079, A_COUNT = 3080, A_TOTAL = 3081, A_UNREAD = 3082, A_DATE = 3083, A_FLAGS = 3084,
            A_MORE = 3085, A_URL = 3086, A_TOKEN = 3087, A_ADDRESS = 3088, A_LIMIT = 3089, A_READ = 3091,
            A_TARGET = 3092, A_WIDTH = 3093, A_HEIGHT = 3094, A_TYPE = 3095;
    private static final int UNREAD = 1, REPLIED = 4, FORWARDED = 8, HAS_ATTACHMENT = 16;
    private static final String[] STANDARD = {"Inbox", "Sent", "Trash", "Bulk", "Draft"};
    private static final String[] OPS = {"folders", "list", "message", "send", "mark", "move", "image"};
    /** More recipients than this and the sender must answer a captcha first. */
    static final int MAX_RECIPIENTS = 5;
    static final String CAPTCHA_HOST = "captcha.mail.yahoo.com";
    static final String FILE_HOST = "attachments.mail.yahoo.com";

    static final class Attachment {
        String id, name, type, token;
        byte[] data;
    }

    static final class Message {
        String id, folder, subject = "", body = "";
        String[] from;
        List<String[]> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
        long date;
        int flags;
        List<Attachment> attachments = new ArrayList<>();
    }

    /** One account's mailbox. */
    static final class Box {
        final String account;
        final Map<String, String> folders = new LinkedHashMap<>();
        final List<String[]> identities = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final Map<String, String> captchas = new ConcurrentHashMap<>();
        int next = 1;
        /** Messages delivered into the Inbox since the stand-in started. */
        int arrivals;

        Box(String account) {
            this.account = account;
        }

        synchronized String newId() {
            return "m" + next++;
        }

        Message find(String id, String folder) {
            for (Message m : messages) {
                if (m.id.equals(id) && (folder == null || m.folder.equals(folder))) {
                    return m;
                }
            }
            return null;
        }

        /** Messages of a folder, newest first. */
        List<Message> folder(String folder) {
            List<Message> out = new ArrayList<>();
            for (Message m : messages) {
                if (m.folder.equals(folder)) {
                    out.add(m);
                }
            }
            out.sort((a, b) -> Long.compare(b.date, a.date));
            return out;
        }

        boolean owns(String address) {
            for (String[] identity : identities) {
                if (identity[0].equalsIgnoreCase(address)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Gateway gateway;
    private final Map<String, Box> boxes = new LinkedHashMap<>();
    private final Random random = new Random();

    MailProvider(Gateway gateway) throws IOException {
        this.gateway = gateway;
        File root = new File(gateway.data, "mail");
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                Gateway.Account account = gateway.account(dir.getName());
                if (account != null) {
                    Box box = load(dir, new File(root, "files"));
                    boxes.put(account.name, box);
                    account.state.put("mail", box);
                    account.state.put("mail.captchas", box.captchas);
                }
            }
        }
        gateway.addRoute("host:" + CAPTCHA_HOST, (g, exchange, account, query) -> captchaImage(exchange, query));
        gateway.addRoute("host:" + FILE_HOST, (g, exchange, account, query) -> attachmentFile(exchange, query));
    }

    /** How many messages were delivered into the account's Inbox since the stand-in started (for the alerts). */
    static int inboxArrivals(Gateway.Account account) {
        Object box = account != null ? account.state.get("mail") : null;
        return box instanceof Box ? ((Box) box).arrivals : 0;
    }

    private Box load(File dir, File files) throws IOException {
        Box box = new Box(dir.getName());
        for (String name : STANDARD) {
            box.folders.put(name, name);
        }
        File[] folders = dir.listFiles(File::isDirectory);
        Arrays.sort(folders);
        for (File folder : folders) {
            box.folders.put(folder.getName(), folder.getName());
        }
        for (String line : gateway.lines("mail/" + dir.getName() + "/identities.txt")) {
            String[] f = line.split("\\|");
            box.identities.add(new String[] {f[0].trim(), f.length > 1 ? f[1].trim() : "", f.length > 2 ? f[2].trim() : ""});
        }
        for (File folder : folders) {
            File[] texts = folder.listFiles((d, n) -> n.endsWith(".txt"));
            Arrays.sort(texts);
            for (File text : texts) {
                box.messages.add(parse(box, folder.getName(), Files.readAllLines(text.toPath(), StandardCharsets.UTF_8), files));
            }
        }
        return box;
    }

    private Message parse(Box box, String folder, List<String> lines, File files) throws IOException {
        Message m = new Message();
        m.id = box.newId();
        m.folder = folder;
        int i = 0;
        for (; i < lines.size() && !lines.get(i).isEmpty(); i++) {
            String line = lines.get(i);
            int colon = line.indexOf(':');
            String key = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            switch (key) {
                case "from": m.from = address(value); break;
                case "to": m.to = addresses(value); break;
                case "cc": m.cc = addresses(value); break;
                case "subject": m.subject = value; break;
                case "date": m.date = Instant.parse(value).getEpochSecond(); break;
                case "flags":
                    for (String flag : value.split("\\s+")) {
                        m.flags |= flag.equals("unread") ? UNREAD : flag.equals("replied") ? REPLIED : flag.equals("forwarded") ? FORWARDED : 0;
                    }
                    break;
                case "attachment": {
                    String[] f = value.split("\\s+");
                    Attachment a = new Attachment();
                    a.id = "a" + (m.attachments.size() + 1);
                    a.name = f[0];
                    a.type = f.length > 1 ? f[1] : "application/octet-stream";
                    a.token = token();
                    a.data = Files.readAllBytes(new File(files, f[0]).toPath());
                    m.attachments.add(a);
                    m.flags |= HAS_ATTACHMENT;
                    break;
                }
                default: break;
            }
        }
        m.body = String.join("\n", lines.subList(Math.min(i + 1, lines.size()), lines.size()));
        return m;
    }

    /** "Name <address>" or a bare address as {name, address}. */
    private static String[] address(String s) {
        s = s.trim();
        int lt = s.indexOf('<');
        if (lt >= 0 && s.endsWith(">")) {
            return new String[] {s.substring(0, lt).trim(), s.substring(lt + 1, s.length() - 1).trim()};
        }
        return new String[] {"", s};
    }

    private static List<String[]> addresses(String s) {
        List<String[]> out = new ArrayList<>();
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) {
                out.add(address(part));
            }
        }
        return out;
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // ---- requests ----

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        int op = Gateway.Call.op(r, MAIL, A_OP);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(MAIL);
        Box box = call.account != null ? boxes.get(call.account.name) : null;
        Gateway.log("  mail " + (box != null ? box.account : "-") + " " + (op >= 0 && op < OPS.length ? OPS[op] : "op " + op));
        if (box == null) {
            error(w, call.account == null ? "Please sign in to read your mail." : "This account has no mailbox.");
        } else {
            synchronized (this) {
                switch (op) {
                    case 0: folders(w, box); break;
                    case 1: list(w, box, r); break;
                    case 2: message(w, box, r); break;
                    case 3: send(w, box, r); break;
                    case 4:
                    case 5: select(w, box, r, op); break;
                    case 6: image(w, box, r); break;
                    default: error(w, "Unknown mail operation " + op); break;
                }
            }
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }

    /** A permanent error (page 0 element 6, type 1). */
    private static void error(WbxmlWriter w, String text) throws IOException {
        w.startTagCode(6);
        w.attrNamed(11, "1");
        w.text(text);
        w.endTag();
    }

    private static String kind(String folder) {
        for (String name : STANDARD) {
            if (name.equals(folder)) {
                return name.toLowerCase();
            }
        }
        return null;
    }

    private void folders(WbxmlWriter w, Box box) throws IOException {
        for (Map.Entry<String, String> f : box.folders.entrySet()) {
            w.startTagCode(FOLDER);
            w.attrNamed(A_ID, f.getKey());
            w.attrNamed(A_NAME, f.getValue());
            if (kind(f.getKey()) != null) {
                w.attrNamed(A_KIND, kind(f.getKey()));
            }
            w.endTag();
        }
        for (String[] identity : box.identities) {
            w.startTagCode(IDENTITY);
            w.attrNamed(A_ADDRESS, identity[0]);
            if (!identity[1].isEmpty()) {
                w.attrNamed(A_NAME, identity[1]);
            }
            if (!identity[2].isEmpty()) {
                w.attrNamed(A_KIND, identity[2]);
            }
            w.endTag();
        }
    }

    private static int intAttr(PayloadReader r, int code, int fallback) {
        int v = r.getIntAttribute(code);
        return v >= 0 ? v : fallback;
    }

    private void list(WbxmlWriter w, Box box, PayloadReader r) throws IOException {
        if (!next(r, LIST)) {
            error(w, "No folder given");
            return;
        }
        String folder = r.getAttribute(A_FOLDER);
        int start = intAttr(r, A_START, 0);
        int count = intAttr(r, A_COUNT, 50);
        Gateway.log("  mail   " + folder + " from " + start + ", " + count);
        if (!box.folders.containsKey(folder)) {
            error(w, "No folder " + folder);
            return;
        }
        List<Message> all = box.folder(folder);
        int unread = 0;
        for (Message m : all) {
            unread += m.flags & UNREAD;
        }
        w.startTagCode(LIST);
        w.attrNamed(A_FOLDER, folder);
        w.attrNamed(A_START, String.valueOf(start));
        w.attrNamed(A_TOTAL, String.valueOf(all.size()));
        w.attrNamed(A_UNREAD, String.valueOf(unread));
        for (int i = start; i < Math.min(all.size(), start + count); i++) {
            Message m = all.get(i);
            header(w, m);
            writeAddress(w, FROM, m.from);
            w.endTag();
        }
        w.endTag();
    }

    private static void header(WbxmlWriter w, Message m) throws IOException {
        w.startTagCode(MESSAGE);
        w.attrNamed(A_ID, m.id);
        w.attrNamed(A_FOLDER, m.folder);
        w.attrNamed(A_DATE, String.valueOf(m.date));
        w.attrNamed(A_FLAGS, String.valueOf(m.flags));
        w.textElement(SUBJECT, m.subject);
    }

    private static void writeAddress(WbxmlWriter w, int tag, String[] a) throws IOException {
        if (a == null) {
            return;
        }
        w.startTagCode(tag);
        if (!a[0].isEmpty()) {
            w.attrNamed(A_NAME, a[0]);
        }
        w.attrNamed(A_ADDRESS, a[1]);
        w.endTag();
    }

    private void message(WbxmlWriter w, Box box, PayloadReader r) throws IOException {
        if (!next(r, MESSAGE)) {
            error(w, "No message given");
            return;
        }
        Message m = box.find(r.getAttribute(A_ID), r.getAttribute(A_FOLDER));
        if (m == null) {
            error(w, "This message is no longer in the folder.");
            return;
        }
        int limit = intAttr(r, A_LIMIT, Integer.MAX_VALUE);
        boolean more = m.body.length() > limit;
        w.startTagCode(MESSAGE);
        w.attrNamed(A_ID, m.id);
        w.attrNamed(A_FOLDER, m.folder);
        w.attrNamed(A_DATE, String.valueOf(m.date));
        w.attrNamed(A_FLAGS, String.valueOf(m.flags));
        if (more) {
            w.attrNamed(A_MORE, "1");
        }
        w.textElement(SUBJECT, m.subject);
        writeAddress(w, FROM, m.from);
        for (String[] a : m.to) {
            writeAddress(w, TO, a);
        }
        for (String[] a : m.cc) {
            writeAddress(w, CC, a);
        }
        w.textElement(BODY, links(more ? m.body.substring(0, limit) : m.body));
        for (Attachment a : m.attachments) {
            w.startTagCode(ATTACHMENT);
            w.attrNamed(A_ID, a.id);
            w.attrNamed(A_NAME, a.name);
            w.attrNamed(A_TYPE, a.type);
            w.attrNamed(A_URL, fileUrl(box, m, a));
            w.attrNamed(A_TOKEN, a.token);
            w.endTag();
        }
        w.endTag();
    }

    /** The text with its tel:, mailto: and http(s):// links marked up as anchors, as the client's RichText reads them. */
    private static String links(String text) {
        // a web link carries a signature (the link's param), with which the gateway's browser opens it
        return text.replaceAll("(tel:|mailto:)([^\\s<>\"]*[^\\s<>\".,;:!?)])", "<a href=\"$1$2\">$2</a>")
                .replaceAll("(https?://[^\\s<>\"]*[^\\s<>\".,;:!?)])", "<a href=\"$1\" sig=\"W1\">$1</a>");
    }

    private static String fileUrl(Box box, Message m, Attachment a) {
        return "http://" + FILE_HOST + "/" + box.account + "/" + m.id + "/" + a.id + "/" + a.name;
    }

    private void send(WbxmlWriter w, Box box, PayloadReader r) throws IOException {
        if (!next(r, MESSAGE)) {
            error(w, "No message given");
            return;
        }
        Message m = new Message();
        String[] original = null;
        String[] answer = null;
        int depth = 0;
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event == PayloadReader.END_TAG) {
                if (depth-- == 0) {
                    break;
                }
                continue;
            }
            if (event != PayloadReader.START_TAG) {
                continue;
            }
            int tag = r.getTagCode();
            String name = r.getAttribute(A_NAME);
            String[] address = {name != null ? name : "", r.getAttribute(A_ADDRESS)};
            switch (tag) {
                case SUBJECT: m.subject = text(r.readText()); break;
                case BODY: m.body = text(r.readText()); break;
                case FROM: m.from = address; depth++; break;
                case TO: m.to.add(address); depth++; break;
                case CC: m.cc.add(address); depth++; break;
                case BCC: m.bcc.add(address); depth++; break;
                case ORIGINAL: original = new String[] {r.getAttribute(A_KIND), r.getAttribute(A_ID), r.getAttribute(A_FOLDER)}; depth++; break;
                case CAPTCHA: answer = new String[] {r.getAttribute(A_ID), r.getAttribute(A_TOKEN), text(r.readText()).trim()}; break;
                default: r.skipElement(); break;
            }
        }
        List<String[]> recipients = new ArrayList<>(m.to);
        recipients.addAll(m.cc);
        recipients.addAll(m.bcc);
        Gateway.log("  mail send " + m.subject + " to " + recipients.size() + (answer != null ? " answer " + answer[0] : ""));
        if (recipients.isEmpty()) {
            error(w, "Please add a recipient.");
            return;
        }
        for (String[] a : recipients) {
            if (a[1] == null || !a[1].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                error(w, "Invalid address: " + a[1]);
                return;
            }
        }
        if (recipients.size() > MAX_RECIPIENTS) {
            String expected = answer != null && answer[0] != null ? box.captchas.remove(answer[0]) : null;
            Gateway.log("  mail captcha " + (answer == null ? "none" : answer[0] + "=" + answer[2] + " (expected " + expected + ")"));
            if (expected == null || !expected.equals(answer[2])) {
                String id = token();
                box.captchas.put(id, String.format("%04d", random.nextInt(10000)));
                w.startTagCode(CAPTCHA);
                w.attrNamed(A_ID, id);
                w.attrNamed(A_URL, "http://" + CAPTCHA_HOST + "/img?id=" + id);
                w.attrNamed(A_TOKEN, token());
                w.endTag();
                return;
            }
        }
        if (m.from == null || !box.owns(m.from[1])) {
            String[] identity = box.identities.isEmpty() ? new String[] {box.account + "@yahoo.com", ""} : box.identities.get(0);
            for (String[] i : box.identities) {
                if ("default".equals(i[2])) {
                    identity = i;
                }
            }
            m.from = new String[] {identity[1], identity[0]};
        }
        if (original != null) {
            Message o = box.find(original[1], original[2]);
            if (o != null) {
                boolean forward = "forward".equals(original[0]);
                o.flags |= forward ? FORWARDED : REPLIED;
                m.body = m.body + "\n\n" + (forward ? "--- Forwarded message ---" : "--- Original message ---")
                        + "\nFrom: " + format(o.from) + "\nSubject: " + o.subject + "\n\n" + o.body;
                if (forward) {
                    m.attachments.addAll(o.attachments);
                }
            }
        }
        m.date = System.currentTimeMillis() / 1000;
        m.flags = m.attachments.isEmpty() ? 0 : HAS_ATTACHMENT;
        deliver(box, m, "Sent", 0);
        List<Box> delivered = new ArrayList<>();
        for (String[] a : recipients) {
            for (Box other : boxes.values()) {
                if (other.owns(a[1]) && !delivered.contains(other)) {
                    delivered.add(other);
                    deliver(other, m, "Inbox", UNREAD);
                }
            }
        }
        Gateway.log("  mail: " + box.account + " sent \"" + m.subject + "\" to " + recipients.size() + " address(es), "
                + delivered.size() + " delivered here");
    }

    private static String format(String[] a) {
        return a == null ? "" : a[0].isEmpty() ? a[1] : a[0] + " <" + a[1] + ">";
    }

    /** A copy of a message into a folder of a box. */
    private static void deliver(Box box, Message m, String folder, int flags) {
        Message copy = new Message();
        copy.id = box.newId();
        copy.folder = folder;
        copy.subject = m.subject;
        copy.body = m.body;
        copy.from = m.from;
        copy.to = m.to;
        copy.cc = m.cc;
        copy.bcc = m.bcc;
        copy.date = m.date;
        copy.flags = m.flags | flags;
        copy.attachments = m.attachments;
        box.messages.add(copy);
        if ("Inbox".equals(folder)) {
            box.arrivals++;
        }
    }

    private static String text(String s) {
        return s != null ? s : "";
    }

    /** Mark (op 4) or move (op 5) the messages of a selection. */
    private void select(WbxmlWriter w, Box box, PayloadReader r, int op) throws IOException {
        if (!next(r, SELECTION)) {
            error(w, "No messages given");
            return;
        }
        String folder = r.getAttribute(A_FOLDER);
        boolean read = "1".equals(r.getAttribute(A_READ));
        String target = r.getAttribute(A_TARGET);
        if (op == 5 && !box.folders.containsKey(target)) {
            error(w, "No folder " + target);
            return;
        }
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event == PayloadReader.END_TAG && r.getTagCode() == SELECTION) {
                break;
            }
            if (event != PayloadReader.START_TAG || r.getTagCode() != MESSAGE) {
                continue;
            }
            Message m = box.find(r.getAttribute(A_ID), folder);
            if (m == null) {
                continue;
            }
            if (op == 4) {
                m.flags = read ? m.flags & ~UNREAD : m.flags | UNREAD;
            } else if (target.equals(m.folder) && "Trash".equals(target)) {
                box.messages.remove(m);
            } else {
                m.folder = target;
            }
        }
    }

    private void image(WbxmlWriter w, Box box, PayloadReader r) throws IOException {
        if (!next(r, IMAGE)) {
            error(w, "No image given");
            return;
        }
        String url = r.getAttribute(A_URL);
        Attachment a = attachment(url);
        if (a == null || !a.token.equals(r.getAttribute(A_TOKEN))) {
            error(w, "No such attachment");
            return;
        }
        w.startTagCode(IMAGE);
        w.opaque(fit(a.data, intAttr(r, A_WIDTH, 0), intAttr(r, A_HEIGHT, 0)));
        w.endTag();
    }

    /** The attachment of a file url of this provider, or null. */
    private Attachment attachment(String url) {
        String prefix = "http://" + FILE_HOST + "/";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        String[] p = url.substring(prefix.length()).split("/");
        Box box = p.length >= 3 ? boxes.get(p[0]) : null;
        if (box == null) {
            return null;
        }
        synchronized (this) {
            for (Message m : box.messages) {
                if (m.id.equals(p[1])) {
                    for (Attachment a : m.attachments) {
                        if (a.id.equals(p[2])) {
                            return a;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The image scaled down to fit width x height (as PNG), or as it is when it fits or is no image. */
    private static byte[] fit(byte[] data, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null || width <= 0 || height <= 0 || (image.getWidth() <= width && image.getHeight() <= height)) {
            return data;
        }
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }

    /** Moves to the next start tag with the code; false if there is none. */
    private static boolean next(PayloadReader r, int tag) throws IOException {
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event == PayloadReader.START_TAG && r.getTagCode() == tag) {
                return true;
            }
        }
        return false;
    }

    // ---- plain HTTP ----

    /** The captcha image, on its own host. */
    private void captchaImage(HttpExchange exchange, Map<String, String> query) throws IOException {
        byte[] png = captchaPng("http://" + CAPTCHA_HOST + "/img?id=" + query.get("id"));
        if (png == null) {
            Gateway.reply(exchange, 404, "text/plain", "no such captcha".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Gateway.reply(exchange, 200, "image/png", png);
    }

    /** The digits of the captcha that the url names drawn as a PNG (the util provider serves it too), or null. */
    byte[] captchaPng(String url) throws IOException {
        String prefix = "http://" + CAPTCHA_HOST + "/img?id=";
        String code = null;
        synchronized (this) {
            for (Box box : boxes.values()) {
                if (code == null && url != null && url.startsWith(prefix)) {
                    code = box.captchas.get(url.substring(prefix.length()));
                }
            }
        }
        if (code == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(code, 24, 29);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An attachment file by its url. */
    private void attachmentFile(HttpExchange exchange, Map<String, String> query) throws IOException {
        String url = "http://" + FILE_HOST + exchange.getRequestURI().getRawPath();
        Attachment a = attachment(url);
        if (a == null) {
            Gateway.reply(exchange, 404, "text/plain", "no such attachment".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Gateway.reply(exchange, 200, a.type, a.data);
    }
}
