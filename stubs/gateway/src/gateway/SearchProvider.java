/*
 * The gateway stand-in's "search2" and "frontpage" provider (the client's PageTagParser manager): it
 * searches the stand-in's data for the query of each request and answers in the WBXML form the client's
 * parsers read (tags on page 40 = 10240+n, attributes on page 8 = 2048+n; a reply is one 10241 element).
 * Part of the stand-in, not the real service; it plays only what the client's code shows of the server. Data:
 *   data/search/pages.txt      web pages (id|title|url|summary)
 *   data/search/frontpage.txt  the sections of the front page
 *   data/news/                 the news stories (also served by news2, see NewsProvider)
 *   data/local/places.txt      the places of the local search (shared with the maps job)
 *   data/search/widgets.txt    the content of the server widgets' items
 * Requests (header 10240 a2048 = operation):
 *   #2065 (0x811) with 10241 a2048="server": a search (mode 0); "client": one page of a section (mode 1)
 *   #2076 (0x81c) a fetch of a referenced page (modes 2/3); #2048 with 10242/10243: invalidate (4) or,
 *   as "setpreference", store a preference (7); #2131 (0x853) the front page (5); "getpreferences" (6).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class SearchProvider implements Gateway.Provider {
    /** The sections of a general search, in the order they are answered. */
    private static final String[] VERTICALS = {"web", "news", "local"};

    private final List<String[]> pages = new ArrayList<>();
    private final List<String[]> frontpage = new ArrayList<>();
    private final List<String[]> stories;
    private final List<String[]> places = new ArrayList<>();
    private final List<String[]> widgets = new ArrayList<>();
    /** Preferences of callers without an account (an account keeps its own in its state). */
    private final Map<String, Map<String, String>> anonymousPrefs = new LinkedHashMap<>();

    SearchProvider(Gateway gateway) throws IOException {
        for (String line : gateway.lines("search/pages.txt")) {
            String[] f = line.split("\\|", -1);
            if (f.length >= 4) {
                pages.add(f);
            }
        }
        for (String line : gateway.lines("search/frontpage.txt")) {
            String[] f = line.split("\\|", -1);
            if (f.length >= 3) {
                frontpage.add(f);
            }
        }
        stories = NewsProvider.stories(gateway);
        for (String line : gateway.lines("search/widgets.txt")) {
            String[] f = line.split("\\|", -1);
            if (f.length >= 4) {
                widgets.add(f);
            }
        }
        for (String line : gateway.lines("local/places.txt")) {
            String[] f = line.split("\\|", -1);
            if (f.length >= 10) {
                places.add(f);
            }
        }
    }

    /** What a request asks. */
    private static final class Request {
        int op = -1;
        String opName;
        String kind;            // 10241 a2048: "server" or "client"
        String query;           // 0x280d
        String type = "";       // 0x281c
        String vertical;        // 10259 (mode 1: the section's name)
        String filter;          // 10259 a2075=#2059
        String key;             // 10278
        String action;          // 10243 a2048
        int max = 25;           // 0x281a
        long start = 1;         // 10254
        int count = 9;          // 10245
        final Map<String, String> params = new LinkedHashMap<>();
        String lat, lon, street, city, state, zip;
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        Request q = read(call.reader());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(10241);
        if (q.op == 2065 && "client".equals(q.kind)) {
            page(w, q);
        } else if (q.op == 2065) {
            search(w, q);
        } else if (q.op == 2076) {
            fetch(w, q);
        } else if (q.op == 2131) {
            frontpage(w, call.account);
        } else if ("getpreferences".equals(q.opName)) {
            preferences(w, call.account, q.key);
        } else if (q.op == 2048) {
            if ("setpreference".equals(q.action)) {
                prefs(call.account, q.key).putAll(q.params);
            }
            w.emptyTag(10242);
        } else {
            error(w, "Unknown search2 request");
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }

    private static Request read(PayloadReader r) throws IOException {
        Request q = new Request();
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event != PayloadReader.START_TAG) {
                continue;
            }
            int tag = r.getTagCode();
            switch (tag) {
                case 10240:
                    q.op = r.getIntAttribute(2048);
                    if (q.op < -1) {
                        q.opName = r.lookupString(q.op);
                    }
                    break;
                case 10241:
                    q.kind = r.getAttribute(2048);
                    break;
                case 10243:
                    q.action = r.getAttribute(2048);
                    break;
                case 10253:
                    q.query = text(r);
                    break;
                case 10268:
                    q.type = text(r);
                    break;
                case 10266:
                    q.max = number(text(r), q.max);
                    break;
                case 10254:
                    q.start = number(text(r), 1);
                    break;
                case 10245:
                    q.count = number(text(r), q.count);
                    break;
                case 10259:
                    if (r.getIntAttribute(2075) == 2059) {
                        q.filter = text(r);
                    } else {
                        q.vertical = text(r);
                    }
                    break;
                case 10261: {
                    String name = r.getAttribute(2063);
                    String value = text(r);
                    if (name != null) {
                        q.params.put(name, value);
                    }
                    break;
                }
                case 10278:
                    q.key = text(r);
                    break;
                case 10275:
                    q.lat = text(r);
                    break;
                case 10276:
                    q.lon = text(r);
                    break;
                case 10271:
                    q.street = text(r);
                    break;
                case 10272:
                    q.city = text(r);
                    break;
                case 10273:
                    q.state = text(r);
                    break;
                case 10274:
                    q.zip = text(r);
                    break;
                default:
                    break;
            }
        }
        return q;
    }

    private static String text(PayloadReader r) throws IOException {
        String s = r.readText();
        return s == null ? "" : s;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // ------------------------------------------------------------------ search (modes 0 and 1)

    /** Mode 0: the sections of the query, each with its first entries, and the query's key values. */
    private void search(WbxmlWriter w, Request q) throws IOException {
        String query = q.query == null ? "" : q.query.trim();
        w.startTagCode(10260);
        pair(w, "x_term", query);
        pair(w, "x_tracking_id", Integer.toHexString((query + q.type).hashCode()));
        w.endTag();
        w.textElement(10282, query);
        List<String> verticals = new ArrayList<>();
        if (q.type.startsWith("local")) {
            verticals.add("local");
        } else if (!query.isEmpty()) {
            for (String v : VERTICALS) {
                verticals.add(v);
            }
        }
        List<List<Object>> found = new ArrayList<>();
        int nonEmpty = 0;
        for (String v : verticals) {
            List<Object> hits = hits(v, q, query);
            found.add(hits);
            nonEmpty += hits.isEmpty() ? 0 : 1;
        }
        // the entries the request allows (0x281a), shared among the sections that have some
        int each = Math.max(1, q.max / Math.max(1, nonEmpty));
        for (int i = 0; i < verticals.size(); i++) {
            List<Object> hits = found.get(i);
            if (!hits.isEmpty()) {
                section(w, q, verticals.get(i), title(verticals.get(i)), hits, 0, each);
            }
        }
    }

    /** The title of a section: its name, capitalised. */
    private static String title(String vertical) {
        return Character.toUpperCase(vertical.charAt(0)) + vertical.substring(1);
    }

    /** Mode 1: the entries start..start+count-1 of one section. */
    private void page(WbxmlWriter w, Request q) throws IOException {
        String query = q.query == null ? "" : q.query.trim();
        String vertical = q.vertical == null ? "web" : q.vertical;
        List<Object> hits = hits(vertical, q, query);
        section(w, q, vertical, q.filter, hits, (int) Math.max(0, q.start - 1), q.count);
    }

    private void section(WbxmlWriter w, Request q, String name, String filter, List<Object> hits, int from, int n)
            throws IOException {
        w.startTagCode(10247);
        w.attrNamed(2062, name);
        if (filter != null) {
            w.attrNamed(2075, filter);
        }
        w.attrNamed(2055, Integer.toString(hits.size()));
        for (int i = from; i < hits.size() && i < from + n; i++) {
            Object hit = hits.get(i);
            w.startTagCode(10248);
            w.attrNamed(2062, name);
            if (hit instanceof String[] && ((String[]) hit).length == 4) {
                page(w, (String[]) hit);
            } else if (hit instanceof String[] && ((String[]) hit).length == 8) {
                story(w, (String[]) hit);
            } else if (hit instanceof Object[]) {
                place(w, q, (Object[]) hit);
            } else {
                category(w, (String) hit);
            }
            w.endTag();
        }
        w.endTag();
    }

    /** The hits of a section for a query: pages, stories, places (with their distance) or categories. */
    private List<Object> hits(String vertical, Request q, String query) {
        List<Object> hits = new ArrayList<>();
        if ("web".equals(vertical)) {
            for (String[] p : pages) {
                if (matches(query, p[1] + " " + p[3])) {
                    hits.add(p);
                }
            }
        } else if ("news".equals(vertical)) {
            for (String[] s : stories) {
                if (matches(query, s[3] + " " + s[6])) {
                    hits.add(s);
                }
            }
        } else if ("local".equals(vertical)) {
            if ("local/search_by_category".equals(q.type) || ("local".equals(q.type) && query.isEmpty())) {
                Set<String> categories = new LinkedHashSet<>();
                for (String[] p : places) {
                    categories.add(p[2]);
                }
                hits.addAll(categories);
            } else if ("local/directions".equals(q.type)) {
                String[] to = place(query);
                if (to != null) {
                    hits.add(new Object[] {to, null, Boolean.TRUE});
                }
            } else {
                double[] from = location(q);
                List<Object[]> near = new ArrayList<>();
                for (String[] p : places) {
                    if (contains(p[1], query) || contains(p[2], query)) {
                        near.add(new Object[] {p, distance(from, p)});
                    }
                }
                near.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
                hits.addAll(near);
            }
        }
        return hits;
    }

    /** Every word of the query is in the text (case-insensitive). */
    private static boolean matches(String query, String text) {
        if (query.isEmpty()) {
            return false;
        }
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !text.toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private void page(WbxmlWriter w, String[] p) throws IOException {
        w.startTagCode(10249);
        result(w, p[1], p[3], p[2]);
        w.endTag();
        w.startTagCode(10250);
        link(w, "snippet", new String[] {"label", p[1], "url", p[2], "summary", p[3]});
        w.endTag();
    }

    private void story(WbxmlWriter w, String[] s) throws IOException {
        w.startTagCode(10249);
        result(w, s[3], s[6], null);
        w.endTag();
        w.startTagCode(10250);
        link(w, viewOf(s[0]), new String[] {"label", s[3], "feed", s[0], "section", s[1], "id", s[2]});
        w.endTag();
    }

    /** The view action of a news feed. */
    static String viewOf(String feed) {
        if ("sports".equals(feed)) {
            return "view_sports";
        } else if ("business".equals(feed)) {
            return "view_finance";
        } else if ("entertainment".equals(feed)) {
            return "view_entertainment";
        }
        return "view_news";
    }

    private void category(WbxmlWriter w, String category) throws IOException {
        w.startTagCode(10249);
        result(w, category, null, null);
        w.endTag();
        w.startTagCode(10250);
        link(w, "view_local", new String[] {"label", category, "query", category, "type", "local"});
        w.endTag();
    }

    /** A place: {String[] place, Double distance or null, Boolean directions}. */
    private void place(WbxmlWriter w, Request q, Object[] hit) throws IOException {
        String[] p = (String[]) hit[0];
        String address = p[3] + ", " + p[4];
        w.startTagCode(10249);
        result(w, p[1], hit[1] != null ? address + String.format(Locale.ROOT, " (%.1f mi)", (Double) hit[1]) : address,
                null);
        w.endTag();
        w.startTagCode(10250);
        if (hit.length > 2) {
            directions(w, q, p);
        } else {
            placemark(w, p);
            link(w, "view_local", new String[] {"label", p[1], "query", p[1], "type", "local"});
        }
        w.endTag();
    }

    private static void result(WbxmlWriter w, String title, String description, String url) throws IOException {
        text(w, 2056, title);
        if (description != null) {
            text(w, 2057, description);
        }
        if (url != null) {
            text(w, 2082, url);
        }
    }

    private static void text(WbxmlWriter w, int kind, String s) throws IOException {
        w.startTagCode(10262);
        w.attrCodePair(2048, kind);
        w.text(s);
        w.endTag();
    }

    /** A link: action (a view name), then its name/value parameters. */
    private static void link(WbxmlWriter w, String action, String[] params) throws IOException {
        w.startTagCode(10277);
        if (action != null) {
            w.attrNamed(2065, action);
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            pair(w, params[i], params[i + 1]);
        }
        w.endTag();
    }

    private static void pair(WbxmlWriter w, String name, String value) throws IOException {
        w.startTagCode(10261);
        w.attrNamed(2063, name);
        if (value != null && !value.isEmpty()) {
            w.text(value);
        }
        w.endTag();
    }

    // ------------------------------------------------------------------ local (with the maps job)

    private void placemark(WbxmlWriter w, String[] p) throws IOException {
        w.startTagCode(10524);
        w.attrNamed(2049, p[1]);
        w.attrNamed(2086, p[0]);
        w.textElement(10519, p[2]);
        w.textElement(10520, p[7]);
        w.textElement(10521, p[3] + ", " + p[4]);
        w.startTagCode(10522);
        w.textElement(10271, p[3]);
        w.textElement(10272, p[4]);
        w.textElement(10273, p[5]);
        w.textElement(10279, p[6]);
        w.textElement(10282, p[1]);
        w.textElement(10275, p[8]);
        w.textElement(10276, p[9]);
        w.endTag();
        w.endTag();
    }

    /** The place of an id or a name (or a part of a name), or null. */
    private String[] place(String idOrName) {
        for (String[] p : places) {
            if (p[0].equalsIgnoreCase(idOrName.trim())) {
                return p;
            }
        }
        for (String[] p : places) {
            if (!idOrName.trim().isEmpty() && contains(p[1], idOrName.trim())) {
                return p;
            }
        }
        return null;
    }

    /** The location of a request, or the city centre (the first place) when it carries none. */
    private double[] location(Request q) {
        try {
            if (q != null && q.lat != null && !q.lat.isEmpty() && q.lon != null && !q.lon.isEmpty()) {
                return new double[] {Double.parseDouble(q.lat), Double.parseDouble(q.lon)};
            }
        } catch (NumberFormatException e) {
            // no usable location
        }
        String[] c = places.get(0);
        return new double[] {Double.parseDouble(c[8]), Double.parseDouble(c[9])};
    }

    /** Distance in miles (equirectangular, good enough within a city). */
    private static double distance(double[] from, String[] p) {
        return distance(from[0], from[1], Double.parseDouble(p[8]), Double.parseDouble(p[9]));
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 3958.8;
    }

    /** Directions (10525 pairs) from the request's location to a place, along a Manhattan path. */
    private void directions(WbxmlWriter w, Request q, String[] to) throws IOException {
        double[] from = location(q);
        double toLat = Double.parseDouble(to[8]);
        double toLon = Double.parseDouble(to[9]);
        String fromLabel = q != null && q.street != null && !q.street.isEmpty() ? q.street
                : q != null && q.city != null && !q.city.isEmpty() ? q.city : places.get(0)[1];
        double leg1 = distance(from[0], from[1], from[0], toLon);
        double leg2 = distance(from[0], toLon, toLat, toLon);
        double miles = leg1 + leg2;
        w.startTagCode(10525);
        pair(w, "from", fromLabel);
        pair(w, "to", to[1]);
        pair(w, "dest", to[8] + "," + to[9]);
        pair(w, "distance", String.format(Locale.ROOT, "%.1f mi", miles));
        pair(w, "time", Math.max(1, Math.round(miles / 25 * 60)) + " min");
        pair(w, "step", point(from[0], from[1]) + "|Start at " + fromLabel + ", head "
                + (toLon >= from[1] ? "east" : "west") + "|" + Math.round(leg1 * 1609.34));
        pair(w, "step", point(from[0], toLon) + "|Turn " + (toLat >= from[0] ? "north" : "south") + "|"
                + Math.round(leg2 * 1609.34));
        pair(w, "step", point(toLat, toLon) + "|Arrive at " + to[1] + "|0");
        StringBuilder route = new StringBuilder();
        line(route, from[0], from[1], from[0], toLon);
        line(route, from[0], toLon, toLat, toLon);
        route.append(point(toLat, toLon));
        pair(w, "route", route.toString());
        w.endTag();
    }

    /** Appends the points of a straight leg every ~200 m, without its end point. */
    private static void line(StringBuilder route, double lat1, double lon1, double lat2, double lon2) {
        int n = Math.max(1, (int) Math.ceil(distance(lat1, lon1, lat2, lon2) * 1609.34 / 200));
        for (int i = 0; i < n; i++) {
            route.append(point(lat1 + (lat2 - lat1) * i / n, lon1 + (lon2 - lon1) * i / n)).append(';');
        }
    }

    private static String point(double lat, double lon) {
        return String.format(Locale.ROOT, "%.5f,%.5f", lat, lon);
    }

    // ------------------------------------------------------------------ fetch (modes 2/3)

    /**
     * Modes 2/3: the page a link refers to (its x_reference "vertical;what"), as content: the stories of a
     * news section, the places near the location (under a heading, the page's title), or the hits of a query;
     * or the item of a server widget (its id and path).
     */
    private void fetch(WbxmlWriter w, Request q) throws IOException {
        String reference = q.params.get("x_reference");
        String vertical = q.vertical;
        String what = q.filter;
        if (reference != null && reference.indexOf(';') > 0) {
            vertical = reference.substring(0, reference.indexOf(';'));
            what = reference.substring(reference.indexOf(';') + 1);
        }
        w.startTagCode(10525);
        pair(w, "x_cache_control", "max-age=300");
        w.endTag();
        w.startTagCode(10250);
        w.attrNamed(2084, "300");
        if (q.params.get("id") != null && q.params.get("path") != null) {
            for (String[] e : widgets) {
                if (e[0].equals(q.params.get("id")) && e[1].equals(q.params.get("path"))) {
                    if (e[3].isEmpty()) {
                        text(w, 2082, e[2]);
                    } else {
                        block(w, e[2], e[3], "snippet", new String[] {"label", e[2], "summary", e[3]});
                    }
                }
            }
        } else if ("local".equals(vertical)) {
            String query = "find_nearby".equals(what) ? "" : what == null ? "" : what;
            text(w, 2082, query.isEmpty() ? "Places Nearby" : "Places: " + query);
            double[] from = location(q);
            List<Object[]> near = new ArrayList<>();
            for (String[] p : places) {
                if (query.isEmpty() || contains(p[1], query) || contains(p[2], query)) {
                    near.add(new Object[] {p, distance(from, p)});
                }
            }
            near.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
            for (Object[] hit : near) {
                placemark(w, (String[]) hit[0]);
            }
        } else {
            String query = what == null ? "" : what;
            for (String[] s : stories) {
                if (s[1].equals(query) || matches(query, s[3] + " " + s[6])) {
                    block(w, s[3], s[6], viewOf(s[0]), new String[] {"label", s[3], "feed", s[0], "section", s[1],
                        "id", s[2]});
                }
            }
        }
        w.endTag();
    }

    // ------------------------------------------------------------------ front page and preferences (5, 6, 7)

    /** Mode 5: the front page: a heading per section, then a block per link. */
    private void frontpage(WbxmlWriter w, Gateway.Account account) throws IOException {
        Map<String, String> prefs = prefs(account, "frontpage");
        w.startTagCode(10525);
        pair(w, "x_cache_control", "max-age=300");
        w.endTag();
        w.startTagCode(10250);
        for (String[] f : frontpage) {
            if ("0".equals(prefs.get(f[0]))) {
                continue;
            }
            text(w, 2082, f[0]);
            if ("news".equals(f[1])) {
                String[] fs = f[2].split("/");
                int n = 0;
                for (String[] s : stories) {
                    if (s[0].equals(fs[0]) && s[1].equals(fs[1]) && n++ < 3) {
                        block(w, s[3], s[6], viewOf(s[0]), new String[] {"label", s[3], "feed", s[0],
                            "section", s[1], "id", s[2]});
                    }
                }
            } else if ("search".equals(f[1])) {
                for (String query : f[2].split(";")) {
                    block(w, query, null, "search_content", new String[] {"label", query, "query", query});
                }
            } else {
                String label = f.length > 3 ? f[3] : f[0];
                block(w, label, null, f[2], new String[] {"label", label});
            }
        }
        text(w, 2082, "Front page");
        block(w, "Edit front page", null, "getpreferences", new String[] {"label", "Edit front page", "id",
            "frontpage"});
        w.endTag();
    }

    /** A block: a title (and a summary) with the link it follows. */
    private static void block(WbxmlWriter w, String title, String summary, String action, String[] params)
            throws IOException {
        w.startTagCode(10280);
        w.attrNamed(2048, "section");
        link(w, action, params);
        w.startTagCode(10262);
        w.attrCodePair(2099, 2061);
        w.text(title);
        w.endTag();
        if (summary != null) {
            w.startTagCode(10262);
            w.attrCodePair(2048, 2057);
            w.text(summary);
            w.endTag();
        }
        w.endTag();
    }

    /** Mode 6: the preferences of a key: for the front page, each section with the action that toggles it. */
    private void preferences(WbxmlWriter w, Gateway.Account account, String key) throws IOException {
        Map<String, String> prefs = prefs(account, key);
        w.startTagCode(10250);
        if ("frontpage".equals(key)) {
            for (String[] f : frontpage) {
                boolean shown = !"0".equals(prefs.get(f[0]));
                block(w, (shown ? "[x] " : "[ ] ") + f[0], null, shown ? "widget_unsubscribe" : "widget_subscribe",
                    new String[] {"label", f[0], "id", key, f[0], shown ? "0" : "1"});
            }
        } else {
            for (Map.Entry<String, String> e : prefs.entrySet()) {
                text(w, 2056, e.getKey() + ": " + e.getValue());
            }
        }
        w.endTag();
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> prefs(Gateway.Account account, String key) {
        String name = "search2.prefs." + key;
        if (account != null) {
            return (Map<String, String>) account.state.computeIfAbsent(name, k -> new LinkedHashMap<String, String>());
        }
        synchronized (anonymousPrefs) {
            return anonymousPrefs.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }
    }

    /** The page-0 error element: type 1 (permanent), its text the message. */
    private static void error(WbxmlWriter w, String message) throws IOException {
        w.startTagCode(6);
        w.attrNamed(11, "1");
        w.text(message);
        w.endTag();
    }
}
