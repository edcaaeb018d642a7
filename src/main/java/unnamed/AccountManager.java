package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The "local" manager (LocalManager): the user's location, the GPS and cell-id consent flags,
 * the cell-id location, the saved map type and last map view, the destination and the map
 * version. Location records are address records of 17 slots (see CommonUtils.isValidAddress):
 * [0] String[]{lat,lon}, [1] city, [2] state, [3] street, [4] country, [5] name, [6] zip,
 * [9] Integer flags, [10] accuracy radius in metres (String).
 * The cell is the one the handset reports in its system properties (getCookie); nothing of the
 * cell-id lookup's wire format is known, so buildPayload sends nothing.
 */
public final class AccountManager extends BaseManager {
    private static AccountManager instance;

    /** Version of the road tiles, part of the tile URL and of the tile cache key. */
    public static String mapVersion = null;
    /** Cell-id location offered for this client (off when the server withdraws it). */
    public static boolean cellEnabled = true;
    /** The device reports its cell id. */
    public static boolean cellSupported = false;
    /** Location use allowed for this account. */
    public static boolean cellAllowed = true;
    /** The hidden control commands (".ctl.") are available / unlocked. */
    public static boolean controlEnabled = false;
    public static boolean controlUnlocked = false;
    /** Returned by getRouteData while no cell-id location is known. */
    public static final Object[] defaultData = new Object[17];

    private static boolean loaded = false;
    private static Object[] location;
    private static Object[] cellLocation;
    private static Object[] destination;
    private static boolean cellRequested = false;
    private static boolean storePending = false;
    private static boolean gpsAllowed = true;
    private static Boolean gpsPresent;
    private Hashtable icons = new Hashtable();
    private Hashtable batch;

    private AccountManager() {
        super("local", "1.0.0");
    }

    /**
     * With create false, this returns null until the instance exists.
     */
    public static synchronized AccountManager getInstance(boolean create) {
        if (instance == null && create) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Loads the stored flags and records; called at start-up and when the front page opens.
     */
    public static synchronized void refresh(Object arg) {
        cellSupported = AppConfig.SupportsCellReporting;
        Boolean b;
        if ((b = (Boolean) Storage.get("local.cell.enabled")) != null) {
            cellEnabled = b.booleanValue();
        }
        // Without the stored key, cellAllowed and gpsAllowed keep their current values, which
        // start as true.
        if ((b = (Boolean) Storage.get("local.allowed")) != null) {
            cellAllowed = b.booleanValue();
            gpsAllowed = cellAllowed;
        }
        if ((b = (Boolean) Storage.get("local.ctl")) != null) {
            controlEnabled = b.booleanValue();
        }
        Object stored = Storage.getSetting(37);
        // An invalid or missing stored record leaves the location already in memory untouched.
        if (stored instanceof Object[] && CommonUtils.isValidAddress((Object[]) stored, true)) {
            location = (Object[]) stored;
        }
        stored = Storage.get("local.dest");
        if (stored instanceof Object[]) {
            destination = (Object[]) stored;
        }
        refreshMapVersion();
        // loaded is set last, so if refresh throws, the next ensureLoaded runs it again.
        loaded = true;
    }

    private static void ensureLoaded() {
        if (!loaded) {
            refresh(null);
        }
    }

    private static boolean getFlag(String key) {
        Boolean b = (Boolean) Storage.get(key);
        return b != null && b.booleanValue();
    }

    private static void setFlag(String key, boolean on) {
        Storage.put(key, on ? Boolean.TRUE : Boolean.FALSE, 0);
    }

    // ---------------------------------------------------------------- GPS

    /**
     * @return true if the device has the location API (JSR-179)
     */
    public static boolean hasGps() {
        // The probe runs once and its result is cached. Throwable is caught because a missing
        // class can surface as an Error as well as an exception.
        if (gpsPresent == null) {
            boolean present;
            try {
                Class.forName("javax.microedition.location.LocationProvider");
                present = true;
            } catch (Throwable t) {
                present = false;
            }
            gpsPresent = present ? Boolean.TRUE : Boolean.FALSE;
        }
        return gpsPresent.booleanValue();
    }

    /**
     * @return true if the user accepted the GPS legal notice
     */
    public static boolean gpsAccepted() {
        return getFlag("local.gps.consent");
    }

    public static void setGpsConsent(boolean accepted) {
        setFlag("local.gps.consent", accepted);
    }

    public static boolean isGpsEnabled() {
        return hasGps() && gpsAccepted();
    }

    public static boolean isGpsPermitted() {
        ensureLoaded();
        return gpsAllowed;
    }

    // ---------------------------------------------------------------- cell-id location

    /**
     * @return true if the user accepted the cell-id location legal notice
     */
    public static boolean cellLegalAccepted() {
        return getFlag("local.cell.consent");
    }

    public static void setCellConsent(boolean accepted) {
        setFlag("local.cell.consent", accepted);
    }

    /**
     * @return true while the user has cell-id location switched on
     */
    public static boolean cellLocationOn() {
        return getFlag("local.cell.on");
    }

    public static void setLocationEnabled(boolean on) {
        setFlag("local.cell.on", on);
    }

    public static boolean isCellLocated() {
        // The test is by identity, so only the shared defaultData array itself means "not
        // located"; a record whose slots equal defaultData's still counts as a location.
        return getRouteData() != defaultData;
    }

    /**
     * @return the cell-id location record ([10] = radius in metres), or defaultData
     */
    public static synchronized Object[] getRouteData() {
        // While no cell location is known, every caller gets the same defaultData array, so a
        // write into its slots is seen by all of them.
        return cellLocation != null ? cellLocation : defaultData;
    }

    /**
     * Takes the cell-id location as the user's location.
     */
    public static void saveRoute(Object[] record) {
        setLocation(record);
    }

    /**
     * Asks the server for a fresh cell-id location with the next request batch.
     */
    public static synchronized void refreshAccount(Object arg, boolean now, Object data, boolean quiet) {
        // The arguments are not used; the request goes out when getPendingRequest next builds one.
        cellRequested = true;
    }

    /**
     * Forgets the cell-id location and asks the server for a fresh one.
     */
    public static synchronized void resetAccount(boolean now, Object data, boolean quiet) {
        cellLocation = null;
        cellRequested = true;
    }

    /**
     * Drops a location that came from the device (GPS or cell fix, flag 2) when location is
     * switched off.
     */
    public static synchronized void clearSession() {
        cellLocation = null;
        // Only a location whose flags (slot 9, an Integer) have bit 2 set is dropped. A location
        // the user chose, or one without Integer flags, is kept.
        if (location != null && location[9] instanceof Integer && (((Integer) location[9]).intValue() & 2) != 0) {
            location = null;
            Storage.removeSetting(37);
        }
    }

    // ---------------------------------------------------------------- the user's location

    public static synchronized boolean hasLocation() {
        ensureLoaded();
        return location != null;
    }

    public static synchronized Object[] getLocation() {
        ensureLoaded();
        return location;
    }

    public static synchronized Object[] copyLocation() {
        ensureLoaded();
        if (location == null) {
            return null;
        }
        // The copy is shallow: the String[] coordinate pair in slot 0 and the other slot objects
        // are shared with the stored location.
        Object[] copy = new Object[location.length];
        System.arraycopy(location, 0, copy, 0, location.length);
        return copy;
    }

    private static synchronized void setLocation(Object[] record) {
        location = record;
        // Marks the new location so that buildRequest reports it exactly once.
        storePending = true;
        Storage.setSetting(37, record);
    }

    /**
     * @return the user's location, or a default place (the country centre) while none is known
     */
    public static Object[] getDefaultLocation() {
        Object[] loc = getLocation();
        if (loc != null && CommonUtils.isValidAddress(loc, true)) {
            return loc;
        }
        // The fallback is built anew on each call and is never stored. Slots 1 to 6 are empty
        // strings, and slot 9 onwards stays null.
        Object[] def = new Object[17];
        def[0] = new String[] {"39.5", "-98.35"};
        def[1] = "";
        def[2] = "";
        def[3] = "";
        def[4] = "";
        def[5] = "";
        def[6] = "";
        return def;
    }

    /**
     * @return the map type sent with a location search
     */
    public static int getTypeCode() {
        return getTransportMode();
    }

    /**
     * @return the zoom level sent with a location search (the last map view, or the widest
     *         automatic zoom)
     */
    public static int getDetailCode() {
        Object[] view = getSavedLocation();
        // The view is used only when it has exactly four slots and an Integer zoom in slot 2.
        // Otherwise the zoom is maxAutoZoom(), which is 9 unless "local.maxzoom" is stored.
        if (view != null && view.length == 4 && view[2] instanceof Integer) {
            return ((Integer) view[2]).intValue();
        }
        return maxAutoZoom();
    }

    /**
     * Keeps the given location record (a snapshot the user chose) as the user's location.
     */
    public final void store(Object[] record, TreeNode request, Object data, boolean persist) {
        if (persist) {
            setLocation(record);
        } else {
            // Without persist, the location is replaced only in memory. It is not reported to the
            // server, and a later refresh that finds a valid stored record replaces it.
            synchronized (AccountManager.class) {
                location = record;
            }
        }
        // The task is finished with code 0 right away; nothing is sent for it.
        failTask(request, 0, null);
    }

    // ---------------------------------------------------------------- destination and map view

    /**
     * Keeps a place record as the destination (the map's focus point).
     */
    public static synchronized void storeRecord(Object[] record, boolean persist) {
        destination = record;
        if (persist) {
            Storage.put("local.dest", record, 0);
        }
    }

    public static synchronized Object[] getRouteCandidate() {
        ensureLoaded();
        return destination;
    }

    /**
     * @return the last map view {lat, lon, Integer zoom, Integer map type}, or null
     */
    public static Object[] getSavedLocation() {
        Object view = Storage.get("local.view");
        return view instanceof Object[] ? (Object[]) view : null;
    }

    public static void saveLocation(Object[] view) {
        Storage.put("local.view", view, 0);
    }

    /**
     * @return the saved map type: 0 map, 1 satellite, 2 hybrid
     */
    public static int getTransportMode() {
        Integer mode = (Integer) Storage.get("local.maptype");
        // With nothing stored, the map type is 0 (map).
        return mode != null ? mode.intValue() : 0;
    }

    public static void saveTransport(int mode) {
        Storage.put("local.maptype", new Integer(mode), 0);
    }

    public static void refreshMapVersion() {
        String version = (String) Storage.get("local.mapver");
        // With no stored version, mapVersion keeps its current value, which is null until one is
        // stored.
        if (version != null) {
            mapVersion = version;
        }
    }

    /**
     * @return the widest zoom the map picks by itself when fitting places
     */
    public static int maxAutoZoom() {
        Integer zoom = (Integer) Storage.get("local.maxzoom");
        return zoom != null ? zoom.intValue() : 9;
    }

    // ---------------------------------------------------------------- sign-in

    public static boolean isSignedIn() {
        return SessionManager.isActive();
    }

    /**
     * @return true when the device reports its cell (cell-id location and the tile requests use it)
     */
    public static boolean hasSession() {
        // This is false on a device without cell reporting, even if one of the system properties
        // is set.
        return cellSupported && getCookie() != null;
    }

    /**
     * @return the cell the device reports ("mcc:mnc:lac:cid" or the handset's own form), or null;
     *         the tile requests send it as cstr with its ':' turned into '-'
     */
    public static String getCookie() {
        // The names are tried in order and the first non-empty value wins. An empty property
        // counts as absent.
        String[] names = {"com.nokia.mid.cellid", "com.sonyericsson.net.cellid", "CellID", "phone.cid"};
        for (int i = 0; i < names.length; i++) {
            String cell = System.getProperty(names[i]);
            if (cell != null && cell.length() > 0) {
                return cell;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- POI icons

    public final void beginIconBatch() {
        batch = new Hashtable();
    }

    public final void endIconBatch() {
        batch = null;
    }

    /**
     * @return the icon entry {tag, icon, large icon} of a traffic-alert type, or null
     */
    public final Object[] findIconEntry(String tag) {
        return tag == null ? null : (Object[]) icons.get(tag);
    }

    public final GridCell getIconInfo(int id) {
        Object[] entry = findIconEntry(Integer.toString(id));
        return entry != null ? (GridCell) entry[1] : null;
    }

    /**
     * @return the icon of the given URL, loaded once per paint batch
     */
    public final GridCell getIcon(String url, boolean large) {
        // Outside a batch every call loads the icon again. A failed load (null) is not cached, so
        // it is retried on the next call.
        GridCell icon = batch != null ? (GridCell) batch.get(url) : null;
        if (icon == null) {
            icon = IconLoader.load(url, ResourceConfig.iconWidth, ResourceConfig.iconHeight);
            if (batch != null && icon != null) {
                batch.put(url, icon);
            }
        }
        return icon;
    }

    // ---------------------------------------------------------------- requests

    /**
     * @return the cell-id location request to carry with the next batch, once per refresh
     */
    public static synchronized TreeNode getPendingRequest() {
        // cellRequested is cleared only when a request is actually returned. A refresh asked for
        // while location is off waits until all four conditions hold.
        if (!cellRequested || !cellEnabled || !cellSupported || !cellLocationOn()) {
            return null;
        }
        cellRequested = false;
        TreeNode node = TreeNode.createNode(0, 0, null);
        node.flags &= ~0x400;
        node.style = getInstance(true);
        node.mode = 1;
        return node;
    }

    /**
     * @return the request that reports a newly chosen location, once per change
     */
    public static synchronized TreeNode buildRequest(TreeNode parent, boolean urgent) {
        // storePending is cleared as the request is built, so each change goes out once. The node
        // carries the same array as location, not a copy.
        if (!storePending || location == null) {
            return null;
        }
        storePending = false;
        TreeNode node = TreeNode.createNode(0, 0, null);
        node.flags &= ~0x400;
        node.style = getInstance(true);
        node.mode = 2;
        node.attributes = new Object[] {location};
        return node;
    }

    public final void execute(TreeNode request, DgwClient conn, WbxmlWriter writer, PayloadReader reader, int mode, Object[] args) throws Exception {
        failTask(request, 0, null);
    }

    /**
     * Nothing goes on the wire yet: the local request format is not known.
     */
    public final byte[] buildPayload(TreeNode request) throws IOException {
        return null;
    }

    public final void parseBody(TreeNode request, InputStream input) throws IOException, ErrorCodeException {
        // A missing body finishes the task with code 3, and any body with 0; the body itself is
        // not read.
        failTask(request, input == null ? 3 : 0, null);
    }

    public final void onTaskDone(TreeNode request, int session) {
        ensureLoaded();
        // A request with flag bit 2 set is not finished here.
        if ((request.flags & 2) == 0) {
            failTask(request, 0, null);
        }
    }
}
