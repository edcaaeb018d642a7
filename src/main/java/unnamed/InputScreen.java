package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The "ygo-local" screen (also called HostScreen): local search and maps. Frames:
 * 0 and 1 the map (on the places or the address of its argument, else on the last view);
 * 3 the results of a local search (the query context): the places found, listed; with no
 * query, and 19, "Find Nearby": the categories of places near the user, each a local search;
 * 17 the map of those places, one of them selected (argument [4]);
 * 25 directions to a place: the route view (argument [0] the destination).
 * The local searches and the directions go through the search2 manager (PageTagParser):
 * its placemarks (records of type 18) become the map's place records, and the route of
 * its directions (type 25) becomes SpriteFrames, one per leg between two maneuvers.
 */
public final class InputScreen extends BaseScreen implements LoadListener {
    /** Title of the local search shown now; YGo passes it along with a new query. */
    public static String searchTitle = null;

    /** 5 and 6 while the route view (list, map) is shown. */
    public int screenState = 0;

    private MapScreen map;
    private int routeZoom = -1;
    /** The request of search2 in flight (a local search or directions), or null. */
    private TreeNode pending;
    /** The request in flight asks for directions. */
    private boolean askingRoute;
    private int status;
    /** Query context of the local search shown (frame 3). */
    private Object[] query;
    /** Place records of its results: [0] kind, [1] name, [2] address, [3] category, [4] {lat,lon}, [5] id, [6] phone, [16] placemark. */
    private Object[] places;
    /** Or the categories of "Find Nearby". */
    private String[] categories;
    private ScrollContainer list;
    /** Directions shown: the destination place, its maneuvers (routeData of MapScreen), the route points {lat,lon}. */
    private Object[] routeDest;
    private Object[] maneuvers;
    private double[][] routePoints;
    private int[] legStarts;
    private String routeTitle;
    /** The list the details of a maneuver read: [1] title, [6] entries {number, null, text, distance}. */
    private Object[] routeMeta;
    /** The place chosen with "Directions From Here": the address the next directions start from. */
    private Object[] routeStart;

    public String getKey() {
        return "ygo-local";
    }

    public String getPath() {
        return TraceLog.startCode(12);
    }

    public String getState() {
        return TraceLog.endCode(12);
    }

    public String getHeader() {
        return null;
    }

    public String getTitle() {
        if ((this.frameId == 3 || this.frameId == 19) && this.query != null) {
            return this.categories != null ? TokenTable.tokenTable[663] : (String) this.query[0];
        }
        return this.map != null ? this.map.getTitle() : TokenTable.tokenTable[429];
    }

    /**
     * @return the kind of query the search box sends from this screen (BaseScreen.getTextKey)
     */
    public String getSubtitle() {
        return "local";
    }

    public boolean matchesPage(Object[] frame, Object arg, boolean insert) {
        return false;
    }

    public boolean onFocusChanged(boolean gained) {
        return false;
    }

    public void enter(Object[] toFrame, Object arg, Object[] fromFrame, int msgCount,
            Object focus, int showHints, int direction) {
        if (arg instanceof Object[] && ((Object[]) arg).length == 5 && ((Object[]) arg)[1] instanceof String) {
            searchTitle = (String) ((Object[]) arg)[1];
        }
        if (this.frameId == 250) {
            // leaving the screen: stop the map threads, keep the last view and destination
            closeMap();
        }
    }

    public void onEnter(Object[] frame) {
        closeMap();
    }

    private void closeMap() {
        if (this.map != null) {
            this.map.onDestroy();
            this.map = null;
        }
        this.screenState = 0;
    }

    public UiComponent create(Object[] frame, Object arg) {
        closeMap();
        int id = frameIdOf(frame);
        if (id == 3 || id == 19) {
            return createList(arg instanceof Object[] ? (Object[]) arg : null);
        }
        if (id == 25) {
            return createRoute(arg);
        }
        this.map = new MapScreen(this);
        this.map.setBounds(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight - ResourceConfig.statusbarHeight - 20);
        Object[] shown = null;
        double[] center = null;
        if (arg instanceof Object[]) {
            Object[] a = (Object[]) arg;
            if (id == 17 && a[0] instanceof Object[]) {
                shown = (Object[]) a[0];
            } else if (CommonUtils.isValidAddress(a, true)) {
                String[] coords = (String[]) a[0];
                center = new double[] {Double.parseDouble(coords[0]), Double.parseDouble(coords[1])};
            } else if (a.length > 0 && a[0] instanceof Object[]) {
                shown = toPlaces(a);
            }
        }
        String[] here = (String[]) AccountManager.getDefaultLocation()[0];
        this.map.listener = this;
        ((UiComponent) this.map).commandListener = this;
        this.map.openMapView(new GeoPoint(here[0], here[1], -1), shown, null, null, null, center);
        this.map.startMap(false);
        this.map.rebuildCommands();
        return this.map;
    }

    // ---------------------------------------------------------------- local search

    /**
     * Runs a local search: the query context ([0] text, [1] title, [2] "local") is sent to the
     * search2 manager as a local query near the user's location, and its results page opens.
     */
    public final void search(Object[] context) {
        if (context == null) {
            return;
        }
        // the map shown keeps its view first: "near" is where it is now
        closeMap();
        Object[] ctx = new Object[8];
        ctx[0] = context[0];
        ctx[1] = "local";
        ctx[3] = context.length > 3 ? context[3] : null;
        if (ctx[3] == null) {
            ctx[3] = hereAddress();
        }
        ctx[6] = context[1];
        pushPageWith(makeFrame("ygo-local", 3, 0), -1, ctx);
    }

    /**
     * @return where "near" is: the user's location, else the centre of the last map view, else null
     */
    private static Object[] hereAddress() {
        if (AccountManager.hasLocation()) {
            return AccountManager.copyLocation();
        }
        Object[] view = AccountManager.getSavedLocation();
        if (view != null && view[0] != null) {
            Object[] at = new Object[17];
            at[0] = new String[] {(String) view[0], (String) view[1]};
            return at;
        }
        return null;
    }

    /**
     * The results of a local search (its query context), or with none ("Find Nearby", frames 3
     * and 19 of the menus) the categories of the places near the user.
     */
    private UiComponent createList(Object[] arg) {
        if (arg == null) {
            arg = this.query;
            if (arg == null || !"local/search_by_category".equals(arg[1])) {
                arg = new Object[8];
                arg[0] = "";
                arg[1] = "local/search_by_category";
                arg[3] = hereAddress();
            }
        }
        if (arg != this.query) {
            this.query = arg;
            this.places = null;
            this.categories = null;
            this.status = 0;
            this.askingRoute = false;
            this.pending = request(this.query);
            if (this.pending == null) {
                readResults();
            }
        }
        this.list = page();
        fillList();
        return this.list;
    }

    /**
     * @return a page of the screen that scrolls, with Back
     */
    private ScrollContainer page() {
        ScrollContainer page = pageFor(this);
        page.setCommands(commandsForCodes(new int[] {43}));
        return page;
    }

    /**
     * Asks search2 for the query (or reads its answer when it has it).
     * @return the request in flight, or null when search2 holds the answer
     */
    private TreeNode request(Object[] ctx) {
        PageTagParser parser = PageTagParser.getInstance(true);
        TreeNode node = TreeNode.createNodeWithCallback(0, this);
        BaseManager.initQueue();
        parser.replaceParams(ctx);
        parser.getPendingResults(node);
        return BaseManager.dequeueAll() != null ? node : null;
    }

    /**
     * @return the records of search2's answer to the current query (a fixed node only reads the cache)
     */
    private static Vector answer() {
        BaseManager.initQueue();
        Vector v = PageTagParser.getInstance(true).getPendingResults(TreeNode.createRootNode());
        BaseManager.dequeueAll();
        Vector records = new Vector();
        collect(v, records);
        return records;
    }

    /** Gathers the placemarks (18) and directions (25) of a result tree, in order. */
    private static void collect(Object o, Vector out) {
        if (o instanceof Vector) {
            Vector v = (Vector) o;
            for (int i = 0; i < v.size(); i++) {
                collect(v.elementAt(i), out);
            }
        } else if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            if (a.length > 0 && a[0] instanceof Integer && (((Integer) a[0]).intValue() == 18 || ((Integer) a[0]).intValue() == 25)) {
                out.addElement(a);
                return;
            }
            for (int i = 0; i < a.length; i++) {
                collect(a[i], out);
            }
        }
    }

    private void readResults() {
        if ("local/search_by_category".equals(this.query[1])) {
            // sections of entries whose [4] (the result) holds the category name first
            Vector found = new Vector();
            BaseManager.initQueue();
            Vector v = PageTagParser.getInstance(true).getPendingResults(TreeNode.createRootNode());
            BaseManager.dequeueAll();
            for (int i = 0; v != null && i < v.size(); i++) {
                Object[] section = (Object[]) v.elementAt(i);
                Object[] entries = section.length > 5 && section[5] instanceof Object[] ? (Object[]) section[5] : new Object[0];
                for (int j = 0; j < entries.length; j++) {
                    Object[] e = (Object[]) entries[j];
                    if (e != null && e.length > 4 && e[4] instanceof Object[] && ((Object[]) e[4])[0] instanceof String) {
                        found.addElement(((Object[]) e[4])[0]);
                    }
                }
            }
            this.categories = new String[found.size()];
            found.copyInto(this.categories);
            return;
        }
        Vector records = answer();
        Vector found = new Vector();
        for (int i = 0; i < records.size(); i++) {
            Object[] r = (Object[]) records.elementAt(i);
            if (((Integer) r[0]).intValue() == 18) {
                found.addElement(r);
            }
        }
        Object[] marks = new Object[found.size()];
        found.copyInto(marks);
        this.places = toPlaces(marks);
    }

    /**
     * Turns placemarks (type 18: [1] name, [4] id, [11] category, [12] phone, [13] address,
     * [15] address record with [0] {lat,lon}) into the map's place records; other records pass.
     */
    private static Object[] toPlaces(Object[] marks) {
        Vector v = new Vector();
        for (int i = 0; i < marks.length; i++) {
            Object[] m = (Object[]) marks[i];
            if (m == null) {
                continue;
            }
            if (m[0] instanceof Integer && ((Integer) m[0]).intValue() == 18) {
                Object[] addr = (Object[]) m[15];
                if (addr == null || !CommonUtils.isValidAddress(addr, true)) {
                    continue;
                }
                Object[] p = new Object[17];
                p[0] = "local";
                p[1] = m[1];
                p[2] = m[13];
                p[3] = m[11];
                p[4] = addr[0];
                p[5] = m[4];
                p[6] = m[12];
                p[16] = m;
                v.addElement(p);
            } else if (m.length > 4 && m[4] instanceof String[]) {
                v.addElement(m);
            }
        }
        Object[] out = new Object[v.size()];
        v.copyInto(out);
        return out;
    }

    private void fillList() {
        if (this.list == null) {
            return;
        }
        this.list.removeAllElements();
        if (AppConfig.ShowDisplayAds) {
            this.list.addChild(AdService.getInstance().getAd(getKey()));
        }
        if (this.pending != null) {
            this.list.addInfo(TokenTable.tokenTable[662]);
        } else if (this.status != 0) {
            this.list.addWarning(TokenTable.tokenTable[80]);
        } else if (this.categories != null && this.categories.length > 0) {
            for (int i = 0; i < this.categories.length; i++) {
                RichText item = new RichText(this.categories[i], null, 2, -1, 1);
                item.userObject = this.categories[i];
                this.list.addChild(item);
            }
        } else if (this.places == null || this.places.length == 0) {
            this.list.addInfo(TokenTable.tokenTable[539]);
        } else {
            for (int i = 0; i < this.places.length; i++) {
                Object[] p = (Object[]) this.places[i];
                // a row the fire key selects
                RichText item = new RichText((i + 1) + ". " + p[1] + (p[2] != null ? "\n" + p[2] : ""), null, 2, -1, 1);
                item.userObject = new Integer(i);
                this.list.addChild(item);
            }
        }
        this.list.relayout();
    }

    /**
     * A place of the results list was chosen: the map of the results opens on it.
     */
    public boolean accepts(ScrollContainer container, UiComponent item) {
        if (container == this.list && item != null && item.userObject instanceof Integer) {
            pushPageWith(makeFrame("ygo-local", 17, 0), -1, resultsArg(((Integer) item.userObject).intValue()));
            return true;
        }
        if (container == this.list && item != null && item.userObject instanceof String) {
            // a category: the places of that kind nearby
            search(new Object[] {item.userObject, item.userObject, "local", this.query[3], null});
            return true;
        }
        if (container == null && item == this.map && this.map != null && this.map.getSelectedData() != null) {
            // fire on a selected place: its details (name, address, kind), its phone number a choice that calls it
            Object[] p = this.map.getSelectedData();
            StringBuffer text = new StringBuffer().append(p[1]);
            int[] fields = {2, 3};
            for (int i = 0; i < fields.length; i++) {
                if (p[fields[i]] instanceof String && ((String) p[fields[i]]).length() > 0) {
                    text.append('\n').append(p[fields[i]]);
                }
            }
            if (p[6] instanceof String && ((String) p[6]).length() > 0) {
                AlertDialog.showWithCommands(this, text.toString(), new Command[] {new Command((String) p[6], Command.ITEM, 0), backCommand}, false);
            } else {
                AlertDialog.showMessage(null, text.toString(), 64);
            }
            return true;
        }
        if (item == AlertDialog.replyItem && item.getData() instanceof Command && ((Command) item.getData()).getCommandType() == Command.ITEM) {
            // the phone number of a place's details: a call
            com.yahoo.go.app.YGo.instance.dialPhone(((Command) item.getData()).getLabel());
            return true;
        }
        return super.accepts(container, item);
    }

    /**
     * @return the argument of the results map: [0] places, [1] query, [2] the list the details
     *         read ([1] query, [6] entries {number, id, name, distance in miles}), [4] selected
     */
    private Object[] resultsArg(int selected) {
        Object[] entries = new Object[this.places.length];
        GeoPoint from = null;
        Object[] at = (Object[]) this.query[3];
        if (at != null && CommonUtils.isValidAddress(at, true)) {
            from = new GeoPoint(((String[]) at[0])[0], ((String[]) at[0])[1], -1);
        }
        for (int i = 0; i < entries.length; i++) {
            Object[] p = (Object[]) this.places[i];
            String miles = null;
            if (from != null) {
                double d = TileMapView.haversineMiles(from, new GeoPoint(((String[]) p[4])[0], ((String[]) p[4])[1], -1));
                miles = String.valueOf(((int) (d * 10 + 0.5)) / 10.0);
            }
            entries[i] = new Object[] {new Integer(i + 1), p[5], p[1], miles};
        }
        Object[] meta = new Object[7];
        meta[1] = this.query[0];
        meta[6] = entries;
        return new Object[] {this.places, this.query[0], meta, null, selected < 0 ? null : new Integer(selected)};
    }

    /**
     * search2 answered (for some queries through a stand-in node carrying the same callback, so
     * any answer while a request is in flight is its answer).
     */
    public void onLoaded(TreeNode node, int statusCode, String url) {
        if (this.pending == null) {
            return;
        }
        this.pending = null;
        this.status = statusCode;
        if (this.askingRoute) {
            this.askingRoute = false;
            if (statusCode == 0) {
                readRoute();
            }
            if (this.maneuvers != null && this.frameId == 25) {
                forwardToWith(makeFrame("ygo-local", 25, 0), -1, new Object[] {this.routeDest, this.routeTitle, this.routeMeta, null, null});
                return;
            }
        } else if (statusCode == 0) {
            readResults();
        }
        fillList();
        if (this.list != null) {
            this.list.invalidate();
            GameCanvas.getInstance().requestPaint(this.list);
        }
    }

    // ---------------------------------------------------------------- directions

    public void commandAction(Command command, Displayable displayable) {
        if (command instanceof GlyphCommand && ((GlyphCommand) command).payload instanceof Integer
                && ((Integer) ((GlyphCommand) command).payload).intValue() == 25 && this.map != null) {
            Object[] dest = this.map.getSelectedData();
            if (dest != null && dest[4] instanceof String[]) {
                pushPageWith(makeFrame("ygo-local", 25, 0), -1, new Object[] {dest, dest[1], null, null, null});
            }
            return;
        }
        if (command instanceof GlyphCommand && ((GlyphCommand) command).payload instanceof Integer
                && ((Integer) ((GlyphCommand) command).payload).intValue() == 26 && this.map != null) {
            // the selected place is where the next directions start: its address (with its position)
            Object[] from = this.map.getSelectedData();
            if (from != null && from[4] instanceof String[]) {
                this.routeStart = from[16] instanceof Object[] ? (Object[]) ((Object[]) from[16])[15] : new Object[17];
                this.routeStart[0] = from[4];
            }
            return;
        }
        if (matchesCommand(command, 43) && this.map == null) {
            popAll();
            return;
        }
        super.commandAction(command, displayable);
    }

    /**
     * Directions from the start point (the place chosen with "Directions From Here", else the one
     * set on the map or the user's location) to the place of the argument: asked of search2, then shown.
     */
    private UiComponent createRoute(Object arg) {
        Object[] dest = arg instanceof Object[] ? (Object[]) ((Object[]) arg)[0] : null;
        if (dest != null && (dest != this.routeDest || this.maneuvers == null)) {
            this.routeDest = dest;
            this.maneuvers = null;
            // a placemark (a row of the Local card's nearby places) is read as a place
            Object[] place = dest[0] instanceof Integer ? (Object[]) toPlaces(new Object[] {dest})[0] : dest;
            Object[] ctx = new Object[8];
            ctx[0] = place[5] != null ? place[5] : place[1];
            ctx[1] = "local/directions";
            ctx[3] = startAddress();
            this.status = 0;
            this.pending = request(ctx);
            this.askingRoute = this.pending != null;
            if (this.pending == null) {
                readRoute();
            }
        }
        if (this.maneuvers == null) {
            this.list = page();
            fillList();
            return this.list;
        }
        if (((Object[]) arg)[2] == null) {
            ((Object[]) arg)[2] = this.routeMeta;
        }
        this.map = new MapScreen(this, this.maneuvers, this.routeTitle);
        this.map.setBounds(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight - ResourceConfig.statusbarHeight - 20);
        this.map.listener = this;
        ((UiComponent) this.map).commandListener = this;
        GeoPoint[] geo = new GeoPoint[this.routePoints.length];
        Object[] ends = new Object[this.maneuvers.length];
        for (int i = 0; i < geo.length; i++) {
            geo[i] = new GeoPoint(this.routePoints[i][0], this.routePoints[i][1], 0f, 0f);
        }
        for (int i = 0; i < ends.length; i++) {
            ends[i] = ((Object[]) ((Object[]) this.maneuvers[i])[6])[1];
        }
        int zoom = ((Integer) TileMapView.computeZoomFor(geo, this.map.width, this.map.height, false)[0]).intValue();
        this.screenState = 6;
        this.map.startRouteView(ends, zoom, buildSprites(zoom), true, 0, 0, -1);
        this.map.startMap(false);
        this.map.buildMainMenu();
        return this.map;
    }

    private Object[] startAddress() {
        Object[] at = this.routeStart;
        this.routeStart = null;
        if (at == null || !CommonUtils.isValidAddress(at, true)) {
            at = AccountManager.getRouteCandidate();
        }
        if (at == null || !CommonUtils.isValidAddress(at, true)) {
            at = AccountManager.getLocation();
        }
        return at;
    }

    /**
     * Reads the directions of search2's answer (type 25: [3] {key, value} pairs: from, to, dest,
     * distance, time, step "lat,lon|text|metres" per maneuver, route "lat,lon;lat,lon;...").
     * The maneuvers become MapScreen's route data, their texts the details list of the frame.
     */
    private void readRoute() {
        Vector records = answer();
        for (int i = 0; i < records.size(); i++) {
            Object[] r = (Object[]) records.elementAt(i);
            if (((Integer) r[0]).intValue() != 25 || !(r[3] instanceof Vector)) {
                continue;
            }
            Vector pairs = (Vector) r[3];
            Vector steps = new Vector();
            String route = null, to = null, distance = null;
            for (int j = 0; j < pairs.size(); j++) {
                String[] kv = (String[]) pairs.elementAt(j);
                if ("step".equals(kv[0])) {
                    steps.addElement(kv[1]);
                } else if ("route".equals(kv[0])) {
                    route = kv[1];
                } else if ("to".equals(kv[0])) {
                    to = kv[1];
                } else if ("distance".equals(kv[0])) {
                    distance = kv[1];
                }
            }
            if (route == null || steps.size() < 2) {
                continue;
            }
            String[] pts = CommonUtils.splitString(route, ';');
            this.routePoints = new double[pts.length][];
            for (int j = 0; j < pts.length; j++) {
                this.routePoints[j] = latLon(pts[j]);
            }
            Object[] man = new Object[steps.size()];
            Object[] entries = new Object[man.length];
            this.legStarts = new int[steps.size()];
            int from = 0;
            for (int j = 0; j < man.length; j++) {
                String[] f = CommonUtils.splitString((String) steps.elementAt(j), '|');
                double[] at = latLon(f[0]);
                // a route marker: [1] its icon id, [6][1] {lat,lon}; its text is in the details list
                Object[] m = new Object[17];
                m[1] = new Integer(j == 0 ? 6 : j == man.length - 1 ? 7 : 5);
                m[6] = new Object[] {null, new String[] {Double.toString(at[0]), Double.toString(at[1])}};
                man[j] = m;
                entries[j] = new Object[] {new Integer(j + 1), null, f.length > 1 ? f[1] : "",
                        f.length > 2 ? CommonUtils.convertDistance(0, metric() ? 2 : 4, Integer.parseInt(f[2])) : null};
                // the route point nearest to the maneuver, at or after the previous one
                int best = from;
                double bestD = Double.MAX_VALUE;
                for (int k = from; k < this.routePoints.length; k++) {
                    double dy = this.routePoints[k][0] - at[0], dx = this.routePoints[k][1] - at[1];
                    if (dx * dx + dy * dy < bestD) {
                        bestD = dx * dx + dy * dy;
                        best = k;
                    }
                }
                this.legStarts[j] = best;
                from = best;
            }
            this.maneuvers = man;
            this.routeTitle = to != null ? (distance != null ? to + " (" + distance + ")" : to) : "";
            this.routeMeta = new Object[7];
            this.routeMeta[1] = this.routeTitle;
            this.routeMeta[6] = entries;
            return;
        }
    }

    private static boolean metric() {
        return com.yahoo.go.app.YGo.instance != null && com.yahoo.go.app.YGo.instance.tabsEnabled;
    }

    private static double[] latLon(String s) {
        int comma = s.indexOf(',');
        return new double[] {Double.parseDouble(s.substring(0, comma).trim()), Double.parseDouble(s.substring(comma + 1).trim())};
    }

    /**
     * Cuts the route into one SpriteFrames per leg (maneuver i to i+1) at the zoom: per 64-pixel
     * tile the points of the leg inside it as (x, y) offsets from the tile's left and bottom edges,
     * each tile's run starting where the run before ended; bounds = the leg's tile range; extras =
     * the turn point at the leg's end.
     */
    public final Vector buildSprites(int zoom) {
        TileProjection proj = new TileProjection(zoom, 64, 64);
        Vector sprites = new Vector();
        for (int leg = 0; leg + 1 < this.legStarts.length; leg++) {
            Vector px = new Vector();
            for (int k = this.legStarts[leg]; k <= this.legStarts[leg + 1]; k++) {
                PixelPoint p = proj.geoToPixel(this.routePoints[k][0], this.routePoints[k][1]);
                if (px.size() > 0) {
                    // fill in points every 8 pixels so that each tile crossed gets its part
                    int[] last = (int[]) px.lastElement();
                    int steps = Math.max(Math.abs(p.x - last[0]), Math.abs(p.y - last[1])) / 8;
                    for (int s = 1; s < steps; s++) {
                        px.addElement(new int[] {last[0] + (p.x - last[0]) * s / steps, last[1] + (p.y - last[1]) * s / steps});
                    }
                }
                px.addElement(new int[] {p.x, p.y});
            }
            Vector runs = new Vector();
            Vector run = null;
            int tx = Integer.MIN_VALUE, ty = Integer.MIN_VALUE;
            int[] prev = null;
            int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int k = 0; k < px.size(); k++) {
                int[] p = (int[]) px.elementAt(k);
                int x = p[0] >> 6, y = p[1] >> 6;
                if (run == null || x != tx || y != ty) {
                    tx = x;
                    ty = y;
                    run = new Vector();
                    run.addElement(new int[] {x, y});
                    if (prev != null) {
                        run.addElement(prev);
                    }
                    runs.addElement(run);
                    bounds[0] = Math.min(bounds[0], x);
                    bounds[1] = Math.min(bounds[1], y);
                    bounds[2] = Math.max(bounds[2], x);
                    bounds[3] = Math.max(bounds[3], y);
                }
                run.addElement(p);
                prev = p;
            }
            SpriteFrames sp = new SpriteFrames(runs.size());
            for (int j = 0; j < runs.size(); j++) {
                Vector r = (Vector) runs.elementAt(j);
                int[] tile = (int[]) r.elementAt(0);
                short[] data = new short[(r.size() - 1) * 2];
                for (int k = 1; k < r.size(); k++) {
                    int[] p = (int[]) r.elementAt(k);
                    data[(k - 1) * 2] = (short) (p[0] - (tile[0] << 6));
                    data[(k - 1) * 2 + 1] = (short) (p[1] - (tile[1] << 6));
                }
                sp.setFrame(j, tile, data);
            }
            sp.setBounds(bounds);
            int[] end = (int[]) px.lastElement();
            sp.extras = new Object[] {new int[] {end[0] >> 6, end[1] >> 6, end[0] & 63, end[1] & 63}};
            sprites.addElement(sp);
        }
        return sprites;
    }

    // ---------------------------------------------------------------- map callbacks

    /**
     * The user agreed to use GPS (attach dialog, "my location"): the map starts tracking.
     */
    public final void popDialog() {
        if (this.map != null && this.map.map != null) {
            this.map.map.restartTracking();
        }
    }

    /**
     * @return the frame the screen shows (3 results map, 17 place, 25 directions); the plain maps
     *         of frames 0 and 1 count as a results map without results
     */
    public final int getMode() {
        return this.frameId == 0 || this.frameId == 1 ? 3 : this.frameId;
    }

    /**
     * The route view changed zoom: the legs are cut again for it.
     */
    public final void navigateTo(int zoom) {
        this.routeZoom = zoom;
        if (this.map != null && this.legStarts != null) {
            this.map.showRoutes(buildSprites(zoom));
        }
    }

    /**
     * Opens the map on the given place record.
     */
    public final void showScreen(Object[] place) {
        if (place != null) {
            pushPageWith(makeFrame("ygo-local", 0, 0), -1, place);
        }
    }

    public final void onMapReady() {
        GameCanvas.getInstance().repaintNow();
    }

    public final void onGpsStarted() {
        if (this.map != null) {
            this.map.rebuildCommands();
        }
    }

    public final void onGpsUnavailable() {
        if (this.map != null) {
            this.map.rebuildCommands();
        }
    }

    /**
     * The hidden ".ctl." query: unlocks the control commands once and rebuilds the map menu.
     */
    public final void unlockControls() {
        AccountManager.controlUnlocked = false;
        if (this.map != null) {
            this.map.rebuildCommands();
        }
    }

    public static Command[] toCommandArray(Vector commands) {
        Command[] array = new Command[commands.size()];
        commands.copyInto(array);
        return array;
    }
}
