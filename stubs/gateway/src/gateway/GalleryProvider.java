/*
 * The gateway stand-in's "galleryservice" provider (SessionManager modes 12-16): the widget gallery of
 * data/widgets.txt and each account's widget set, which it keeps in memory (the account's state; calls
 * without a signed-in account share one guest set). Part of the stand-in, not the real service.
 *
 * Request <23040 a4608=#op>: op 9 = the widget list (modes 15/16; 23073 true for the full list of mode 16;
 * 23078 promo widget ids, each of which joins the set once, the first time the account sends it). The full
 * list follows each session info (FrRoute, the sign-in or start of the phone); asked again within the same
 * session it is the widget list's Restore Defaults (CarouselScreen command 764), and the set goes back to the
 * account's defaults of data/widgets.txt first. Op 0 = one widget operation
 * <23042><23043 a4608=#n><23048>{23049 guid, 23069 flag}</23048>, where n 6 = fetch (mode 12: the widget joins the set, shown if the flag is true), 7 = remove from the set
 * (mode 13), 10 = show or hide in the set (mode 14; the flag is the new shown state).
 * Reply <23041>[<23047>]{<23048>widget</23048>}[</23047>]</23041>, or element 6 (a11 type) for a guid
 * the set or the gallery does not hold. A widget as the client reads it (SessionManager.readWidget and
 * its consumers in WidgetManager): 23049 guid, 23051 type, 23054 title, 23063 icon url, 23066 items
 * {23070 a4614=indent {23052 path, 23067 label}}, 23069 shown.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class GalleryProvider implements Gateway.Provider {
    private static final String SET = "galleryservice.set";
    /** The promo widgets an account's set has taken in once. */
    private static final String PROMOS = "galleryservice.promos";
    /** The session info (FrRoute's fr.lastSession) the account's last full list followed. */
    private static final String SESSION = "galleryservice.session";

    /** One widget of the gallery: guid, type, membership, title, icon, items. */
    private final Map<String, String[]> gallery = new LinkedHashMap<>();
    private final Map<String, Boolean> guestSet;
    private final Set<String> guestPromos = new HashSet<>();

    GalleryProvider(Gateway gateway) throws IOException {
        for (String line : gateway.lines("widgets.txt")) {
            String[] f = line.split("\\|", -1);
            if (f.length >= 6) {
                gallery.put(f[0].trim(), f);
            }
        }
        guestSet = defaultSet();
    }

    /** The set a new account starts with: guid -> shown. */
    private Map<String, Boolean> defaultSet() {
        Map<String, Boolean> set = new LinkedHashMap<>();
        for (String[] w : gallery.values()) {
            if (!w[2].trim().equals("-")) {
                set.put(w[0].trim(), w[2].trim().equals("home"));
            }
        }
        return set;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Boolean> set(Gateway.Account account) {
        if (account == null) {
            return guestSet;
        }
        return (Map<String, Boolean>) account.state.computeIfAbsent(SET, k -> defaultSet());
    }

    @SuppressWarnings("unchecked")
    private Set<String> promos(Gateway.Account account) {
        if (account == null) {
            return guestPromos;
        }
        return (Set<String>) account.state.computeIfAbsent(PROMOS, k -> new HashSet<String>());
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        int op = -1;
        int widgetOp = -1;
        String guid = null;
        String flag = null;
        String full = null;
        List<String> promos = new ArrayList<>();
        for (int e; (e = r.next()) != PayloadReader.END_DOCUMENT;) {
            if (e != PayloadReader.START_TAG) {
                continue;
            }
            switch (r.getTagCode()) {
            case 23040:
                op = r.getIntAttribute(4608) & 0xff;
                break;
            case 23043:
                widgetOp = r.getIntAttribute(4608) & 0xff;
                break;
            case 23049:
                guid = r.readText();
                break;
            case 23069:
                flag = r.readText();
                break;
            case 23073:
                full = r.readText();
                break;
            case 23078:
                promos.add(r.readText());
                break;
            default:
                break;
            }
        }
        Map<String, Boolean> set = set(call.account);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        synchronized (set) {
            if (op == 9) {
                Object session = call.account == null ? null : call.account.state.get("fr.lastSession");
                if ("true".equals(full) && session != null && session.equals(call.account.state.put(SESSION, session))) {
                    set.clear();
                    set.putAll(defaultSet());
                }
                Set<String> taken = promos(call.account);
                for (String id : promos) {
                    if (id != null && gallery.containsKey(id.trim()) && taken.add(id.trim()) && !set.containsKey(id.trim())) {
                        set.put(id.trim(), Boolean.TRUE);
                    }
                }
                w.startTagCode(23041);
                w.startTagCode(23047);
                for (Map.Entry<String, Boolean> e : set.entrySet()) {
                    writeWidget(w, gallery.get(e.getKey()), e.getValue());
                }
                w.endTag();
                w.endTag();
            } else if (guid == null || !gallery.containsKey(guid) || (widgetOp == 7 && !set.containsKey(guid))) {
                // fetch and show take any widget of the gallery, remove only one of the set
                error(w, "No widget " + guid + ".");
            } else if (widgetOp == 6) {
                set.put(guid, "true".equals(flag));
                w.startTagCode(23041);
                writeWidget(w, gallery.get(guid), set.get(guid));
                w.endTag();
            } else if (widgetOp == 7) {
                set.remove(guid);
                w.startTagCode(23041);
                w.endTag();
            } else if (widgetOp == 10) {
                set.put(guid, "true".equals(flag));
                w.startTagCode(23041);
                w.endTag();
            } else {
                error(w, "Unknown widget operation " + widgetOp + ".");
            }
        }
        w.flush();
        Gateway.log("  galleryservice op " + (op == 9 ? "list" : String.valueOf(widgetOp)) + " " + (guid != null ? guid : "")
                + " -> " + set);
        return out.toByteArray();
    }

    private static void writeWidget(WbxmlWriter w, String[] f, boolean shown) throws IOException {
        w.startTagCode(23048);
        w.textElement(23049, f[0].trim());
        w.textElement(23051, f[1].trim());
        w.textElement(23054, f[3].trim());
        w.textElement(23063, f[4].trim());
        w.startTagCode(23066);
        for (String item : f[5].split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                String label = item.substring(0, eq).trim();
                boolean indent = label.startsWith(">");
                w.startTagCode(23070);
                w.attrNamed(4614, indent ? "true" : "false");
                w.textElement(23052, item.substring(eq + 1).trim());
                w.textElement(23067, indent ? label.substring(1) : label);
                w.endTag();
            }
        }
        w.endTag();
        w.textElement(23069, shown ? "true" : "false");
        w.endTag();
    }

    /** A permanent error (BaseManager.throwServerError). */
    private static void error(WbxmlWriter w, String message) throws IOException {
        w.startTagCode(6);
        w.attrNamed(11, "1");
        w.text(message);
        w.endTag();
    }
}
