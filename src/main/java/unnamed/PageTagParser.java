package unnamed;

import com.yahoo.go.app.YGo;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Instances come only from getInstance because the constructor is private, and each new instance
 * reads the configuration record, the filter columns and the page keys once in its constructor.
 */
public final class PageTagParser extends BaseManager {

    /**
     * Storage key of the persisted favorites array; storeFrontPage writes the same literal "sfp",
     * so the two must change together.
     */
    private static final String KEY_FAVORITES = "sfp";
    /**
     * LIST_START and LIST_END are compared with ==, never equals, in addItem and parseSearchBlock
     * consumers, so only these exact objects act as markers; new Integer makes them distinct from
     * any other Integer holding the same value.
     */
    public static final Integer LIST_START = new Integer(1);
    public static final Integer LIST_END = new Integer(2);
    /**
     * Guards initStatics, so the static flags and cacheSeq are read from configuration and Storage
     * only on the first call.
     */
    private static boolean initDone;
    private static boolean enabled = true;
    /**
     * Four star icons loaded on first use by buildReplyBuffer and shared by every array it
     * returns.
     */
    private static GridCell[] defaultCells;
    // Stores a pointer to this singleton's instance.
    private static WeakValue instanceRef = null;

    /**
     * Returns a reference to PageTagParser.
     * 
     * @return the manager
     */
    public static final PageTagParser getInstance(boolean create) {
        PageTagParser result = null;
        // The instance is held only through a WeakValue, so once it is collected
        // getInstance(false) returns null and getInstance(true) builds a fresh one, which reloads
        // configuration and starts with empty caches.
        if (instanceRef != null) {
            result = (PageTagParser) instanceRef.get();
        }
        if (create && result == null) {
            result = new PageTagParser();
            instanceRef = new WeakValue(result);
        }
        return result;
    }
    
    /**
     * Set by initStatics: it is true unless the section 1 configuration record holds Boolean TRUE
     * at slot 1. isRestricted reports it; while it is true, enabled is forced to true and
     * setEnabled changes nothing.
     */
    private static boolean dirty;

    // Part of every SLP cache key.
    private static int cacheSeq;

    
    /**
     * Monitor for the shared search state; the parse methods, reset, replaceParams, restoreState
     * and clearCaches hold it while they swap fields that request threads and callers read.
     */
    private Object lock3;
    /**
     * Page chunk cache, created with 10 in reset and replaceParams; keys are
     * "type#filter#offset#marker#params" strings and values are one-element vectors holding a
     * section record. It exists whenever cachedEntry is non-null, because only those two methods
     * set cachedEntry.
     */
    private SmallMap cache;
    /**
     * Most recently used fetched entries (10-slot arrays from storeEntry or Storage), newest at
     * index 0 and never more than five.
     */
    private Vector history;
    /**
     * The entry returned or stored last; findCachedEntry checks it before history and Storage.
     */
    private Object[] lastEntry;
    /**
     * Current search parameters, 8 slots: 0 query, 1 type, 2 filter pairs, 3 location (address
     * array), 4 explicit-location Boolean, 6 display name, 7 result parameters from the server.
     */
    private Object[] cachedEntry;

    /**
     * Set to the x_tracking_id value of the last applied results.
     */
    public String nextToken;
    /**
     * headerSection, mainSection and pageExtras receive the section groups whose names equal
     * headerSectionKey, keyTypeA and keyTypeB; parseSection stores them here instead of returning
     * them.
     */
    public Object[] headerSection;
    public Object[] mainSection;
    public Object[] pageExtras;
    /**
     * Ad section (keyTypeG) from the last page fetch that had items.
     */
    public Object[] cachedT;
    /**
     * Search term text from the last full search response, tag 10282.
     */
    public String searchText;
    /**
     * Favorites list with the time it was fetched (ms) and the signed-in state at that time;
     * getFavorites needs all three to decide whether the list is still current.
     */
    private Vector favorites;
    private long favoritesAt;
    private boolean favoritesFlag;
    /**
     * routesKey is the joined parameter string that resultTree was fetched for; getRoutes answers
     * from resultTree only when the two strings match.
     */
    private String routesKey;
    private Vector resultTree;
    /**
     * Date text, either the server's x_date value or today's date formatted by getDateText.
     */
    private String dateCache;
    /**
     * Configuration record from section 1; only a 16-slot record is used, and it stays null until
     * loadRecord finds exactly one record.
     */
    private Object[] config;
    /**
     * Number of ad items received for the current search, sent as the x_ad_idx filter so the
     * server can continue from there.
     */
    private long adIndex;
    /**
     * Result sections of the last full search, already cut into cache chunks.
     */
    private Vector pendingResults;
    private String keyTypeC;
    private String keyTypeD;
    private String keyTypeA;
    private String keyTypeB;
    private String keyTypeG;
    /**
     * One-entry memo for lookup, paired with lastIndex; clearCaches resets it whenever it drops
     * config.
     */
    private String lastKey;
    /**
     * {column key, column slot 14} pairs for configuration records whose slot 13 is 3;
     * writeHeaders sends the keys.
     */
    private Vector filters = new Vector();
    /**
     * Number of parseSearchResponse calls in progress; hasPending reads it.
     */
    private volatile int openCount;
    private String headerSectionKey;
    /**
     * Name of the last section or entry that carried one; parseSearchBlock uses it to pick icon
     * sizes.
     */
    private String baseUrl;
    /**
     * When set, parseSearchBlock registers image properties here keyed by block id.
     */
    private Hashtable properties;
    /**
     * True unless configuration section 4 holds a Boolean TRUE.
     */
    public boolean useLocation;
    /**
     * district and secondaryPageKey come from configuration section 2; isPrimaryPage and
     * isSecondaryPage compare the page type against them.
     */
    private String district;
    private String secondaryPageKey;

    private PageTagParser() {
        super("search2", "1.3.0");
        lock3 = new Object();
        // Static flags are read first so that writeHeaders and isEnabled2 see them; loadRecord
        // then fills config, on which every slot read below depends.
        initStatics();
        loadRecord();
        // A record of any other length is ignored, leaving the key roles null and filters empty.
        if (config != null && config.length == 16) {
            pinnedKey = (String) config[0];
            keyTypeA = (String) config[2];
            keyTypeB = (String) config[3];
            headerSectionKey = (String) config[4];
            keyTypeG = (String) config[6];
            keyTypeC = (String) config[7];
            keyTypeD = (String) config[8];
            defaultKey = (String) config[9];
            keyTypeS = (String) config[10];
            // keyTypeE is not configurable; getTypeCode and the level getters give the key
            // "navigation" a role of its own.
            keyTypeE = "navigation";
            filters = new Vector();
            Vector columns = (Vector) config[13];
            if (columns != null && columns.size() > 0) {
                // Columns are visited from last to first, so filters holds them in reverse order;
                // writeHeaders also walks filters backwards and therefore writes the names in
                // column order.
                for (int i = columns.size(); i-- > 0;) {
                    Object[] col = (Object[]) columns.elementAt(i);
                    // Only 20-slot column records count, the same length lookup requires; slot 13
                    // must then hold an Integer or the cast throws.
                    if (col != null && col.length == 20) {
                        int nameId = ((Integer) col[13]).intValue();
                        if (nameId == 3) {
                            filters.addElement(new String[] { (String) col[0],
                                    (String) col[14] });
                        }
                    }
                }
            }
            filters.trimToSize();
        }
        useLocation = true;
        Vector keyBindings = new Vector();
        // Section 4 must yield exactly one record of one slot for the flag to apply; a Boolean
        // TRUE there turns useLocation off, and anything else leaves it true.
        YGo.instance.config.loadSection(4, keyBindings);
        if (keyBindings.size() == 1) {
            Object[] bindingEntry = (Object[]) keyBindings
                    .elementAt(0);
            if (bindingEntry != null
                    && bindingEntry.length == 1) {
                Boolean keyMode = (Boolean) bindingEntry[0];
                if (keyMode != null) {
                    useLocation = !keyMode.booleanValue();
                }
            }
        }
        Vector addons = new Vector();
        // Section 2 with exactly one record supplies the keys that isSecondaryPage (slot 7) and
        // isPrimaryPage (slot 8) compare against the page type.
        YGo.instance.config.loadSection(2, addons);
        if (addons.size() == 1) {
            Object[] addonEntry = (Object[]) addons.elementAt(0);
            secondaryPageKey = (String) addonEntry[7];
            district = (String) addonEntry[8];
        }
    }

    /**
     * Compares references, so it is true only for the array passed to replaceParams or returned by
     * getParams(false); a getParams(true) copy never matches.
     */
    public final boolean isSameParams(Object[] _params_cache) {
        return _params_cache == cachedEntry;
    }

    public final void reset(Object[] _params_cache) {
        synchronized (lock3) {
            pendingResults = null;
            mainSection = null;
            pageExtras = null;
            headerSection = null;
            cache = new SmallMap(10);
            history = new Vector(2, 2);
            dateCache = null;
            nextToken = null;
            searchText = null;
            // reset copies the caller's first eight slots into a new array, so later writes to the
            // caller's array do not reach cachedEntry; the copy is shallow, and a shorter array
            // makes System.arraycopy throw.
            cachedEntry = new Object[8];
            if (_params_cache != null) {
                System.arraycopy(_params_cache, 0, cachedEntry, 0, 8);
            }
            // The type is never left null. cachedEntry is already the new array here, so
            // isPrimaryPage, isSecondaryPage and isToday test the new type, and for those pages
            // the query is blanked.
            if (cachedEntry[1] == null) {
                cachedEntry[1] = "";
            } else if (isPrimaryPage() || isSecondaryPage() || isToday()) {
                cachedEntry[0] = "";
            }
            // A missing location is filled from AccountManager.copyLocation when the account has
            // one.
            if (cachedEntry[3] == null && AccountManager.hasLocation()) {
                cachedEntry[3] = AccountManager.copyLocation();
            }
            // Ad offsets restart for the new search because they are sent as x_ad_idx in the next
            // request.
            adIndex = 0;
        }
    }

    /**
     * Unlike reset, keeps the caller's array itself, so isSameParams returns true for it
     * afterwards, and applies no defaults for type, query or location; searchText is left as it
     * was.
     */
    public final void replaceParams(Object[] _params_cache) {
        synchronized (lock3) {
            pendingResults = null;
            mainSection = null;
            pageExtras = null;
            headerSection = null;
            cache = new SmallMap(10);
            history = new Vector(2, 2);
            cachedEntry = _params_cache;
            dateCache = null;
            nextToken = null;
            adIndex = 0;
        }
    }

    public final Object[] snapshotState(Vector results) {
        synchronized (lock3) {
            // The six slots are read back by restoreState in the same order; slot 5 is the result
            // vector supplied by the caller.
            Object[] state = new Object[6];
            state[0] = mainSection;
            state[1] = pageExtras;
            state[2] = headerSection;
            state[3] = dateCache;
            state[4] = nextToken;
            state[5] = results;
            return state;
        }
    }

    public final void restoreState(Object[] params, Object[] state,
            String slpId, String slpName, String slpType, Vector results,
            long adIndex) {
        synchronized (lock3) {
            // Parameters are swapped only when the array differs, which also wipes the chunk cache
            // and history; passing the same array keeps both.
            if (!isSameParams(params)) {
                replaceParams(params);
            }
            mainSection = (Object[]) state[0];
            pageExtras = (Object[]) state[1];
            headerSection = (Object[]) state[2];
            dateCache = (String) state[3];
            nextToken = (String) state[4];
            // The adIndex field restarts at 0; the parameter of the same name is used only as the
            // chunk offset below.
            this.adIndex = 0;
            Vector tempResults = (Vector) state[5];
            if (!CommonUtils.isEmptyVector(tempResults)) {
                // A single saved section with an slpId is put back as one cache chunk keyed
                // slpId#slpName#adIndex#slpType#joined results, and pendingResults is left
                // untouched; otherwise the sections are cut into chunks again and become
                // pendingResults.
                if (slpId != null && tempResults.size() == 1) {
                    cacheChunk(slpId, slpName, slpType, results, adIndex, tempResults);
                } else {
                    flushPendingEntries(tempResults);
                    pendingResults = tempResults;
                }
            }
        }
    }

    public final Object[] findEntry(String type, String name, Vector attribs) {
        // The location comes from the current parameters or, without them, from the account;
        // findCachedEntry compares it with each entry's stored location.
        Object[] userInfo = null;
        if (cachedEntry != null) {
            userInfo = (Object[]) cachedEntry[3];
        } else if (AccountManager.hasLocation()) {
            userInfo = AccountManager.getLocation();
        }
        // Storage is not consulted (pagerRecord false) and only slot 0 of the lookup, the entry,
        // is returned, so an expired entry gives null rather than a refetch record.
        synchronized (lock3) {
            return (Object[]) findCachedEntry(type, name, userInfo, attribs, null, null,
                    false)[0];
        }
    }

    public final void pushEntry(Object[] _params_cache, Object[] entry) {
        // A null parameter array clears through clearCaches(0x10), which also drops cachedEntry; a
        // different array replaces the parameters and empties history before the entry is added.
        if (_params_cache == null) {
            clearCaches(0x10);
        } else if (!isSameParams(_params_cache)) {
            replaceParams(_params_cache);
        }
        if (history == null) {
            history = new Vector(2, 2);
        }
        // The entry goes to the front, and history keeps at most five, dropping the oldest.
        history.insertElementAt(entry, 0);
        if (history.size() > 5) {
            history.setSize(5);
        }
    }

    public final String getQuery() {
        if (cachedEntry == null) {
            return "";
        }
        // Returns "" rather than null both without parameters and with a null query slot.
        String query = (String) cachedEntry[0];
        return query == null ? "" : query;
    }

    /**
     * Gets the display name of the query: calendar types get a localized
     * label, today and local neighborhood get the address label, otherwise
     * the stored name of the query is used.
     * 
     * @return The display name of the query
     */
    public final String getDisplayName() {
        if (cachedEntry == null) {
            return "";
        }
        String name = null;
        // Calendar types map to TokenTable labels; the comparisons run in order, so the first
        // matching type decides.
        if (CommonUtils.equalObjects(getType(), "calendar")) {
            name = TokenTable.tokenTable[536];
        } else if (CommonUtils.equalObjects(getType(), "calendar/agenda")) {
            name = TokenTable.tokenTable[1218];
        } else if (CommonUtils.equalObjects(getType(), "calendar/day")) {
            name = TokenTable.tokenTable[1219];
        } else if (CommonUtils.equalObjects(getType(), "calendar/week")) {
            name = TokenTable.tokenTable[1220];
        } else if (!CommonUtils.equalObjects(getType(), "today") //
                && !CommonUtils.equalObjects(getType(), "local/neighborhood")) {
            name = (String) cachedEntry[6];
        } else {
            // today and local/neighborhood pages show the formatted address from slot 3.
            name = CommonUtils.formatAddress((Object[]) cachedEntry[3], 17);
        }
        return name == null ? "" : name;
    }

    public final String getType() {
        return cachedEntry == null ? null : (String) cachedEntry[1];
    }

    public final Object[] getParams(boolean snapshot) {
        // With snapshot true a fresh 8-slot shallow copy is returned, so it never passes
        // isSameParams.
        if (!snapshot || cachedEntry == null) {
            return cachedEntry;
        }
        Object[] o = new Object[8];
        System.arraycopy(cachedEntry, 0, o, 0, 8);
        return o;
    }

    public final Vector getPendingResults(TreeNode control) {
        Vector results = null;
        if (cachedEntry == null) {
            return null;
        }
        // Pending sections from the last full search answer at once; otherwise a mode 0 request is
        // queued and null returned, so control must not be null on that path.
        if (pendingResults != null) {
            results = pendingResults;
            if (control != null) {
                control.flags |= 0x1;
            }
        } else {
            // -1025 is ~0x400, so this clears bit 0x400 of the control's flags before it is
            // queued, as every enqueue in this class does.
            control.flags &= -1025;
            enqueue(control, this, 0x0, null);
        }
        return results;
    }

    public final Vector fetchPage(TreeNode control, String type, String filter, //
            Vector filters, String args, long numItems, //
            boolean refresh) {
        Vector result = null;
        if (cachedEntry == null) {
            return null;
        }
        if (control != null) {
            // The key has the same five parts in the same order as cacheChunk uses, so it finds
            // chunks stored by splitIntoChunks and parseResultsBody.
            String slpId = CommonUtils.formatString("%1#%2#%3#%4#%5", //
                    new Object[] {type, filter, Long.toString(numItems), args,
                            joinParams(filters) });
            Vector slpHit = (Vector) cache.get(slpId);
            Object[] vId = null;
            Object[] slpItems = null;
            // A chunk is a one-element vector whose section record keeps the total count in slot 2
            // and the items in slot 5.
            if (slpHit != null && slpHit.size() == 1) {
                vId = (Object[]) slpHit.elementAt(0);
                slpItems = (Object[]) vId[5];
            }
            // An empty chunk is the marker parseResultsBody leaves when a page had no items: a
            // refresh removes it and fetches again, otherwise it is returned so no new request is
            // made.
            if (slpItems == null || slpItems.length == 0) {
                if (refresh) {
                    cache.remove(slpId);
                } else {
                    result = slpHit;
                }
            } else {
                // When the saved total shows more items beyond this chunk and the chunk is not
                // full, the rest of the chunk is prefetched from the next position. Example: chunk
                // size 10, numItems 1, four items saved, total 20: 20 >= 5 and 4 < 10, so a mode 1
                // request for position 5 is queued.
                long numItemsSaved = ((Long) vId[2]).longValue();
                if (numItemsSaved >= numItems + slpItems.length) {
                    // Types whose count field is 1 use chunks of nine items; all others use
                    // CacheConfig.chunkSize.
                    int cacheLimit = getCount((String) vId[0]) == 1 ? 9
                            : CacheConfig.chunkSize;
                    if (slpItems.length < cacheLimit) {
                        control.flags &= -1025;
                        enqueue(control, this, 0x1, new Object[] { type, filter, //
                                filters, args, new Long(numItems + slpItems.length), //
                                refresh ? Boolean.TRUE : Boolean.FALSE });
                    }
                }
                // The partial chunk is still returned while the prefetch runs.
                result = slpHit;
            }
            // On a miss a mode 1 request for this position is queued.
            if (result == null) {
                synchronized (lock3) {
                    control.flags &= -1025;
                    enqueue(control, this, 0x1, new Object[] { type, filter, //
                            filters, args, new Long(numItems), //
                            refresh ? Boolean.TRUE : Boolean.FALSE });
                    Vector pendingEntries = pendingResults;
                    // For the first page of an unfiltered fetch, a matching section from the last
                    // full search is returned meanwhile as a one-element vector; if several match,
                    // the last one wins.
                    if (numItems == 1 && args == null && filters == null && pendingEntries != null)
                    {
                        Enumeration en = pendingEntries.elements();
                        while (en.hasMoreElements()) {
                            Object[] pendingEntry = (Object[]) en.nextElement();
                            String pendingType = (String) pendingEntry[0];
                            String pendingFilter = (String) pendingEntry[1];
                            if (CommonUtils.equalObjects(type, pendingType) //
                                    && CommonUtils.equalObjects(filter, pendingFilter)) {
                                Object[] pendingValue = (Object[]) pendingEntry[5];
                                if (pendingValue != null && pendingValue.length != 0) {
                                    result = new Vector(1, 1);
                                    result.addElement(pendingEntry);
                                }
                            }
                        }
                    }
                }
            } else {
                // A hit is promoted in the SmallMap and bit 0x1 is set on the control.
                cache.promote(slpId);
                control.flags |= 0x1;
            }
        }
        return result;
    }

    public final Vector getFavorites(TreeNode control) {
        Vector favorites = null;
        synchronized (lock3) {
            // Favorites are read from Storage only while the field is null; the stored array is
            // {Vector, Long time in ms, Boolean TRUE or null for the signed-in state}.
            if (this.favorites == null) {
                Object[] stored = (Object[]) Storage.get(KEY_FAVORITES);
                if (stored != null && stored.length == 3) {
                    this.favorites = (Vector) stored[0];
                    favoritesFlag = CommonUtils.equalObjects(Boolean.TRUE, stored[2]);
                    favoritesAt = ((Long) stored[1]).longValue();
                }
            }
            // Cached favorites count only for 300000 ms (five minutes) after they were fetched and
            // only while the signed-in state is unchanged; after clearFavorites favoritesAt is -1,
            // so the test fails.
            if (favoritesAt + 300000 > System.currentTimeMillis() && favoritesFlag == YGo.isSignedIn())
            {
                favorites = this.favorites;
            }
        }
        // A stale or missing list queues a mode 5 front page request and returns null; control
        // must be non-null here.
        if (favorites == null) {
            control.flags &= -1025;
            enqueue(control, this, 0x5, null);
        }
        return favorites;
    }

    public final void clearFavorites() {
        synchronized (lock3) {
            favorites = null;
            favoritesAt = -1;
            Storage.remove(KEY_FAVORITES);
        }
    }

    public final Vector getRoutes(TreeNode control, Vector userPreferenceSet) {
        Vector routes = null;
        // The routes cache holds one result tree, valid for exactly the parameter string it was
        // fetched with; storeResultTree sets routesKey from the same vector.
        String key = joinParams(userPreferenceSet);
        synchronized (lock3) {
            if (CommonUtils.equalObjects(routesKey, key)) {
                routes = resultTree;
            }
        }
        if (routes == null) {
            control.flags &= -1025;
            Object[] params = new Object[] { userPreferenceSet };
            enqueue(control, this, 0x6, params);
        }
        return routes;
    }

    public final void clearRoutes() {
        synchronized (lock3) {
            resultTree = null;
            routesKey = null;
        }
    }

    public final void submitAction(TreeNode control, String action, Vector params) {
        if (control != null) {
            control.flags &= -1025;
            // Mode 7 builds a setpreference request from {action, params} in encodeQuery;
            // handleClear clears the favorites when the answer carries no failure marker.
            control.mode = 0x7;
            control.attributes = new Object[] { action, params };
            control.style = this;
            RequestWorker.submitBackground(control);
        }
    }

    public final Vector search(TreeNode control, String type, String filter,
            Vector strings, Vector results, String P1, boolean pagerRecord,
            boolean stateRef) {
        // Without attributes there is nothing to search for, so null is returned and no request is
        // queued.
        if (strings == null) {
            return null;
        }
        Object[] userInfo = null;
        if (cachedEntry != null) {
            userInfo = (Object[]) cachedEntry[3];
        } else if (AccountManager.hasLocation()) {
            userInfo = AccountManager.getLocation();
        }
        Object[] rr = null;
        Object[] item = null;
        // The lookup runs under lock3 because it reorders history and may replace lastEntry.
        synchronized (lock3) {
            Object[] cr = findCachedEntry(type, filter, userInfo, strings, results,
                    P1, pagerRecord);
            rr = (Object[]) cr[0];
            item = (Object[]) cr[1];
        }
        // Without a refetch record from the cache, a fresh 7-slot request record {type, filter,
        // strings, results, P1, null, null} is built; a refetch record carries the expired entry
        // in slot 5, whose ETag buildSearchRequest sends as x_etag.
        if (item == null) {
            item = new Object[] { type, filter, strings, results, P1, null, null };
        }
        if (rr == null) {
            control.flags &= -1025;
            // Modes 2 and 3 build and parse the same way; they differ only in the name and label
            // that getName and getLabel report.
            if (stateRef) {
                enqueue(control, this, 0x3, item);
            } else {
                enqueue(control, this, 0x2, item);
            }
            return null;
        } else {
            // A hit returns the items vector of the entry, slot 7.
            Vector entryResults = (Vector) rr[7];
            return entryResults;
        }
    }

    public final void enqueueFetch(TreeNode control, String key, String type,
            Vector strings, Vector useIndexes) {
        boolean ignoreCache = false;
        // Every x_invalidate pair drops the stored entry and the history entries whose joined
        // attributes equal its value.
        if (strings != null) {
            String hash = joinParams(useIndexes);
            for (int i = strings.size(); i-- > 0;) {
                String[] pair = (String[]) strings.elementAt(i);
                if ("x_invalidate".equals(pair[0])) {
                    storeRecord(key, type, pair[1], (Vector) null);
                    // If the invalidated value equals the joined useIndexes, a fresh search must
                    // follow the request, so control is turned into the parent of two queued
                    // children.
                    if (pair[1].equals(hash)) {
                        ignoreCache = true;
                    }
                }
            }
        }
        if (ignoreCache) {
            // First child: the mode 4 request with key, type and strings, built by writeHeader.
            TreeNode dcsp = TreeNode.createDefaultNode(0x0);
            dcsp.callbackRef = control.callbackRef;
            dcsp.flags &= -1025;
            dcsp.style = this;
            dcsp.mode = 0x4;
            dcsp.attributes = new Object[] { key, type, strings };
            // Second child: a mode 2 search with empty type and filter and useIndexes as its
            // strings.
            TreeNode gcb = TreeNode.createDefaultNode(0x0);
            gcb.callbackRef = control.callbackRef;
            gcb.flags &= -1025;
            gcb.style = this;
            gcb.mode = 0x2;
            gcb.attributes = new Object[] { "", "", useIndexes, null, null, null };
            // The parent gets bit 0x100 set and carries both children into RequestWorker.
            control.flags |= 0x100;
            control.flags &= -1025;
            control.children = new TreeNode[] { dcsp, gcb };
            RequestWorker.submitBackground(control);
        } else {
            // Otherwise control itself carries the mode 4 request.
            control.flags &= -1025;
            control.style = this;
            control.mode = 0x4;
            control.attributes = new Object[] { key, type, strings };
            RequestWorker.submitBackground(control);
        }
    }

    private void storeEntry(final String type, final String filter, //
            final Vector strings, final Vector results, //
            final Object[] det, final Vector query, //
            final Object[] headers) {
        // Entry slots: 0 time in ms, 1 cache flags, 2 max-age in seconds, 3 ETag, 4 type, 5
        // filter, 6 strings, 7 items, 8 location, 9 results; findCachedEntry and clearCaches rely
        // on this layout.
        Object[] v = new Object[10];
        v[1] = headers[0];
        v[0] = new Long(System.currentTimeMillis());
        v[2] = headers[1];
        v[3] = headers[2];
        v[4] = type;
        v[5] = filter;
        v[6] = strings;
        v[7] = query;
        v[8] = det;
        v[9] = results;
        // The new entry becomes lastEntry and the front of history, which stays at five entries.
        lastEntry = v;
        if (history == null) {
            history = new Vector(2, 2);
        }
        history.insertElementAt(v, 0);
        if (history.size() > 5) {
            history.setSize(5);
        }
        int flags = ((Integer) headers[0]).intValue();
        // Bits 0x1 and 0x2 come from no-cache and no-store in parseResponse; only entries without
        // both and with at least one item are written to Storage under their slp key.
        if ((flags & 0x3) == 0 && query.size() != 0) {
            final String key = buildCacheKey(type, filter, strings, results);
            Storage.put(key, v, 1, (byte) 5);
        }
    }

    /**
     * Looks for SLP in the last used entry, the history and, if allowed, in
     * storage.
     * 
     * @param type
     *            the query
     * @param filter
     *            the query string
     * @param addressParts
     *            the address of the search
     * @param strings
     *            the query attributes 
     * @param results
     *            the further query attributes 
     * @param P1
     *            the name passed on with a refetch
     * @param pagerRecord
     *            whether storage is looked at
     * @return the entry found or null, and the parameters of a refetch or null
     */
    private Object[] findCachedEntry(String type, String filter,
            Object[] addressParts, Vector strings, Vector results, String P1,
            boolean pagerRecord) {
        // The key is built first because the Storage lookup and every removal below use it.
        String key = buildCacheKey(type, filter, strings, results);
        boolean fromStorage = false;
        // The last entry wins on an exact match of type, filter, address and both joined attribute
        // lists, and is returned without the age check applied below.
        if (lastEntry != null && CommonUtils.equalObjects(type, lastEntry[4])
                && CommonUtils.equalObjects(filter, lastEntry[5])
                && CommonUtils.sameAddress(addressParts, (Object[]) lastEntry[8], true, false)
                && CommonUtils.equalObjects(joinParams(strings), joinParams((Vector) lastEntry[6]))
                && CommonUtils.equalObjects(joinParams(results), joinParams((Vector) lastEntry[9]))) {
            return new Object[] { lastEntry, null };
        }
        Object[] rr = null;
        Object[] item = null;
        // With no history yet an empty one is created and the scan is skipped.
        if (history == null) {
            history = new Vector(5, 5);
        } else {
            // Entries are compared in history order, so the most recently used match is taken.
            for (final Enumeration en = history.elements(); rr == null
                    && en.hasMoreElements();) {
                final Object[] v = (Object[]) en.nextElement();
                if (CommonUtils.equalObjects(type, v[4])
                        && CommonUtils.equalObjects(filter, v[5])
                        && CommonUtils.sameAddress(addressParts, (Object[]) v[8], true,
                                false)
                        && CommonUtils.equalObjects(joinParams(strings),
                                joinParams((Vector) v[6]))
                        && CommonUtils.equalObjects(joinParams(results),
                                joinParams((Vector) v[9]))) {
                    rr = v;
                }
            }
        }
        // Storage is read only when allowed and history had no match; a stored entry for another
        // location is deleted rather than used.
        if (pagerRecord && rr == null) {
            rr = (Object[]) Storage.get(key);
            if (rr != null) {
                if (CommonUtils.sameAddress(addressParts, (Object[]) rr[8], true,
                        false)) {
                    fromStorage = true;
                } else {
                    Storage.remove(key);
                    rr = null;
                }
            }
        }
        if (rr != null) {
            long time = ((Long) rr[0]).longValue();
            int flags = ((Integer) rr[1]).intValue();
            int storageTtl = ((Integer) rr[2]).intValue();
            String ryn = (String) rr[3];
            // A stored entry flagged no-cache or no-store is discarded outright.
            if (fromStorage && (flags & 0x3) != 0) {
                Storage.remove(key);
                rr = null;
            } else if (time + 1000L * storageTtl < System.currentTimeMillis()) {
                // An expired entry without an ETag is removed from history and, if it came from
                // Storage, from Storage too.
                if (CommonUtils.isBlank(ryn)) {
                    history.removeElement(rr);
                    if (fromStorage) {
                        Storage.remove(key);
                    }
                } else {
                    // An expired entry with an ETag becomes a refetch record with the entry in
                    // slot 5, so the request can ask whether it is still current.
                    item = new Object[] { type, filter,
                            strings, results, P1, rr };
                }
                rr = null;
            }
        }
        // A usable entry becomes lastEntry and moves to the front of history, which is trimmed to
        // five.
        if (rr != null) {
            lastEntry = rr;
            history.removeElement(rr);
            history.insertElementAt(rr, 0);
            if (history.size() > 5) {
                history.setSize(5);
            }
        }
        // Slot 0 holds the usable entry or null, slot 1 the refetch record or null.
        return new Object[] { rr, item };
    }

    private static String buildCacheKey(String type, String filter, Vector vector1, Vector vector2)
    {
        // Each vector is joined with joinParams first, so vectors with the same pairs in the same
        // order give the same key.
        return composeCacheKey(type, filter, joinParams(vector1), joinParams(vector2));
    }

    private static String composeCacheKey(String type, String filter, String params1, String params2)
    {
        // Null type and filter become "", so they give the same key as empty strings.
        if (type == null) {
            type = "";
        }
        if (filter == null) {
            filter = "";
        }
        // Layout: "slp", cacheSeq, then type, filter and the two parameter strings, each part
        // ended by a NUL character. Example: cacheSeq 3, type "news", filter "", parameters "a=1"
        // and "" give "slp3\0news\0\0a=1\0\0". Changing cacheSeq makes every earlier key
        // unreachable.
        StringBuffer stringbuffer = new StringBuffer("slp");
        stringbuffer.append(cacheSeq).append('\0');
        stringbuffer.append(type).append('\0');
        stringbuffer.append(filter).append('\0');
        stringbuffer.append(params1).append('\0');
        stringbuffer.append(params2).append('\0');
        return stringbuffer.toString();
    }

    /**
     * Writes a search request
     */
    private void writeRequest(WbxmlWriter wb) throws IOException {
        // The query, location and explicit-location flag all come from cachedEntry, so it must not
        // be null when mode 0 is built.
        writeHeaders(wb, 0x811, (String) cachedEntry[0], (Object[]) cachedEntry[3],
                Boolean.TRUE.equals(cachedEntry[4]));
        wb.textElement(0x281a, "25");
        wb.startTagCode(0x2801);
        wb.attrNamed(0x800, "server");
        wb.endTag();
        // Element order: headers, the value "25" under 0x281a, the source element, the type, then
        // filters with the ad index; the last endTag closes the record writeRecordHeader opened.
        writeType(wb);
        writeFilters(wb, (Vector) cachedEntry[2], null, (Vector) cachedEntry[7],
                true);
        wb.endTag();
    }

    /**
     * Writes a fetch request
     */
    private void writeClientRequest(final WbxmlWriter wb, final String type, String filter,
            final Vector strings, final String name, final long modelSize, final int modelFormat) throws IOException {
    	String s = name;
    	// A null name sends the current query instead.
    	if (name == null) {
    		s = this.getQuery();
    	}
    	// modelSize is the first position requested and modelFormat the number of items, as
    	// buildPageRequest computes them.
    	this.writeHeaders(wb, 2065, s, (Object[])this.cachedEntry[3], Boolean.TRUE.equals(this.cachedEntry[4]));
    	wb.textElement(10254, Long.toString(modelSize));
    	wb.textElement(10245, Integer.toString(modelFormat));
    	wb.startTagCode(10241);
    	wb.attrNamed(2048, "client");
    	wb.endTag();
    	wb.startTagCode(10246);
    	wb.textElement(10259, type);
    	if (filter != null) {
    		wb.startTagCode(10259);
    		wb.attrCodePair(2075, 2059);
    		wb.text(filter);
    		wb.endTag();
    	}
    	wb.endTag();
    	// The type element is left out only for address book pages whose fetch type is "local".
    	if (!this.isAddressBook() || !CommonUtils.equalObjects("local", type)) {
    		this.writeType(wb);
    	}
    	// The fetch's own strings go between the search filters and the result parameters, and the
    	// ad index is always added.
    	this.writeFilters(wb, (Vector)this.cachedEntry[2], strings, (Vector)this.cachedEntry[7], true);
    	wb.endTag();
    }

    /**
     * Writes a multi query
     */
    private void writeItem(final WbxmlWriter wb, final String query, final String type, final Vector strings, final Object[] values,
            final boolean ast, final Vector list, final String name, final String id) throws IOException {
        // No query text is written here; location and flag come from the arguments rather than
        // from cachedEntry.
        this.writeHeaders(wb, 2076, null, values, ast);
        if (query != null) {
            wb.textElement(10259, query);
        }
        if (type != null) {
            wb.startTagCode(10259);
            wb.attrCodePair(2075, 2059);
            wb.text(type);
            wb.endTag();
        }
        // Filters go without x_ad_idx; the list keys follow in their own element, named when name
        // is not blank.
        this.writeFilters(wb, strings, null, null, false);
        if (!CommonUtils.isEmptyVector(list)) {
        	wb.startTagCode(10295);
        	if (!CommonUtils.isBlank(name)) {
        		wb.attrNamed(2106, name);
        	}
	        writeParams(wb, list);
	        wb.endTag();
        }
        // A non-blank id is sent as an x_etag pair under 10525, the tag parseResponse reads meta
        // headers from.
        if (!CommonUtils.isBlank(id)) {
        	wb.startTagCode(10525);
        	wb.startTagCode(10261);
        	wb.attrNamed(2063, "x_etag");
        	wb.text(id);
        	wb.endTag();
        	wb.endTag();
        }
        wb.endTag();
    }

    /**
     * Writes SLP headers
     */
    private void writeHeaders(WbxmlWriter requestwriter, int recordType,
            String query, Object[] adrParts, boolean flag) throws IOException
    {
        // Opens the record element and leaves it open; every caller must close it with endTag
        // after writing its own body.
        writeRecordHeader(recordType, requestwriter);
        if (query != null) {
            requestwriter.textElement(0x280d, query);
        }
        // The 0x2811 element is written only while isEnabled2 is false, that is, neither
        // restricted nor enabled.
        if (!isEnabled2()) {
            requestwriter.textElement(0x2811, "1");
        }
        requestwriter.startTagCode(0x280c);
        requestwriter.attrNamed(0x81a, CommonUtils
                .getLanguageTag());
        requestwriter.attrCodePair(0x81d, YGo.instance.tabsEnabled ? 0x826 : 0x827);
        requestwriter.text(YGo.language);
        requestwriter.endTag();
        requestwriter.startTagCode(0x282c);
        // Missing cobrand and deploy id are sent as "" and "unknown".
        requestwriter.attrNamed(0x820,
                YGo.cobrand == null ? "" : YGo.cobrand);
        requestwriter.attrNamed(0x81f,
                YGo.deployId == null ? "unknown" : YGo.deployId);
        requestwriter.endTag();
        requestwriter.startTagCode(0x281d);
        requestwriter.attrNamed(0x800, TimeZone.getDefault().getID());
        requestwriter.endTag();
        requestwriter.startTagCode(0x2810);
        requestwriter.attrCodePair(0x800, 0x81f);
        // Two 0x2810 elements report the large square image size and the display size; 0x2921
        // repeats the display size.
        requestwriter.attrNamed(0x809,
                Integer.toString(ResourceConfig.widthLisq));
        requestwriter.attrNamed(0x80a,
                Integer.toString(ResourceConfig.heightLisq));
        requestwriter.attrNamed(0x806, Integer.toString(YGo.widthUnits));
        requestwriter.endTag();
        requestwriter.startTagCode(0x2810);
        requestwriter.attrCodePair(0x800, 0x82c);
        requestwriter.attrNamed(0x809, Integer.toString(ResourceConfig.displayWidth));
        requestwriter.attrNamed(0x80a, Integer.toString(ResourceConfig.displayHeight));
        requestwriter.endTag();
        requestwriter.startTagCode(0x2921);
        requestwriter.textElement(0x2922, Integer.toString(ResourceConfig.displayWidth));
        requestwriter.textElement(0x2923, Integer.toString(ResourceConfig.displayHeight));
        requestwriter.endTag();
        
        // An invalid location is replaced by a 17-slot placeholder with empty strings in slots 0
        // to 5, the slots read below, so the location element is always written.
        if (!CommonUtils.isValidAddress(adrParts, true)) {
            adrParts = new Object[17];
            adrParts[0] = new String[] { "", "" };
            adrParts[1] = "";
            adrParts[2] = "";
            adrParts[3] = "";
            adrParts[4] = "";
            adrParts[5] = "";
        }
        requestwriter.startTagCode(0x281e);
        if (flag) {
            requestwriter.attrNamed(0x800, "explicit");
        }
        // Slot 0 is the {latitude, longitude} pair; slots 1 to 4 are address texts, which
        // buildBaseParams names city, state and street for slots 1 to 3.
        requestwriter.textElement(0x2823, ((String[]) adrParts[0])[0]);
        requestwriter.textElement(0x2824, ((String[]) adrParts[0])[1]);
        requestwriter.textElement(0x2820, (String) adrParts[1]);
        requestwriter.textElement(0x2821, (String) adrParts[2]);
        requestwriter.textElement(0x281f, (String) adrParts[3]);
        requestwriter.textElement(0x2822, (String) adrParts[4]);
        requestwriter.endTag();
        requestwriter.startTagCode(0x280f);
        // Written from the last filter to the first, which restores column order because the
        // constructor collected filters in reverse.
        for (int i = filters.size(); i-- > 0;) {
            String[] attr = (String[]) filters.elementAt(i);
            String nm = attr[0];
            // alwaysTrue returns true, so every filter name is written.
            if (alwaysTrue()) {
                requestwriter.startTagCode(0x2807);
                requestwriter.attrNamed(0x80e, nm);
                requestwriter.emptyTag(0x2809);
                requestwriter.endTag();
            }
        }
        requestwriter.endTag();
        // Account location codes and map size are added only when the account has a location.
        if (AccountManager.hasLocation()) {
            requestwriter.startTagCode(0x282e);
            requestwriter.attrNamed(0x800, Integer.toString(AccountManager.getTypeCode()));
            requestwriter.attrNamed(0x821, Integer.toString(AccountManager.getDetailCode()));
            requestwriter.attrNamed(0x809, Integer.toString(MapScreen.getScreenWidth()));
            requestwriter.attrNamed(0x80a, Integer.toString(MapScreen.getDeviceType()));
            requestwriter.endTag();
        }
    }

    private void writeType(WbxmlWriter requestwriter)
            throws IOException {
        String str = (String) cachedEntry[1];
        // Nothing is written for a null or empty type.
        if (str != null && str.length() != 0) {
            requestwriter.textElement(0x281c, str);
        }
    }

    /**
     * Writes filters
     */
    private void writeFilters(final WbxmlWriter wb, final Vector lvl0, final Vector lvl1, final Vector lvl2, final boolean eidFlag) throws IOException {
		final boolean hasLvl0 = lvl0 != null && lvl0.size() != 0;
		final boolean hasLvl1 = lvl1 != null && lvl1.size() != 0;
		final boolean hasLvl2 = lvl2 != null && lvl2.size() != 0;
		// The 0x2814 element is written when any vector has pairs or the ad index is requested;
		// otherwise nothing is written.
		if (hasLvl0 || hasLvl1 || hasLvl2 || eidFlag) {
			wb.startTagCode(0x2814);
			writeParams(wb, lvl0);
			writeParams(wb, lvl1);
			writeParams(wb, lvl2);
			// x_ad_idx carries adIndex, the number of ad items received so far for this search.
			if (eidFlag) {
				wb.startTagCode(0x2815);
				wb.attrNamed(0x80f, "x_ad_idx");
				wb.text(Long.toString(adIndex));
				wb.endTag();
			}
			wb.endTag();
		}
    }


    private static void writeParams(WbxmlWriter out, Vector params) throws IOException {
        boolean hasParams = (params != null) && params.size() != 0;
        if (hasParams) {
            for (final Enumeration e = params.elements(); e.hasMoreElements(); ) {
                final String[] valAr = (String[]) e.nextElement();
                // x_invalidate pairs are client instructions handled by enqueueFetch and are never
                // sent.
                if (("x_invalidate").equals(valAr[0])) {
                    continue;
                }
                out.startTagCode(10261);
                out.attrNamed(2063, valAr[0]);
                // A null value writes an element with only the name attribute.
                if (valAr[1] != null) {
                    out.text(valAr[1]);
                }
                out.endTag();
            }
        }
    }

    private void flushPendingEntries(Vector entries) {
        // Sections whose type count is 1 or 2 and that have items are cut into cache chunks from
        // position 1 with no marker or params; other sections are not cached.
        for(int i = entries.size(); i-- > 0;) {
            Object[] entry = (Object[]) entries.elementAt(i);
            final String wbxml = (String) entry[0];
            final Object[] buffer = (Object[]) entry[5];
            int type = getCount(wbxml);
            if ((type == 2 || type == 1) && buffer != null && buffer.length > 0) {
                splitIntoChunks(entry, null, null, 1L);
            }
        }
    }

    // Splits the entry's items into cached blocks aligned to the chunk size;
    // the leading part is appended to an already cached block when one exists.
    private void splitIntoChunks(Object[] entry, String marker, Vector params, long offset) {
        final String wbxml = (String) entry[0];
        final String segment = (String) entry[1];
        final Object[] buffer = (Object[]) entry[5];
        if (buffer != null && buffer.length > 0) {
            // offset is 1-based on entry and 0-based from here on.
            offset--;
            final int bufferLen = buffer.length;
            final int payloadSize = (getCount(wbxml) == 1) ? 9 : CacheConfig.chunkSize;
            // remainingMarker is how many items complete the chunk that offset falls into,
            // partialSize how many spill into an incomplete last chunk, segmentStart the 1-based
            // start of the first chunk. Example: chunk size 10, offset 8 (0-based 7), 25 items:
            // remainingMarker 3, partialSize 2, segmentStart 1.
            final int remainingMarker = (payloadSize - (int) (offset % payloadSize)) % payloadSize;
            final int partialSize = (bufferLen - remainingMarker) % payloadSize;
            long segmentStart = offset - offset % payloadSize + 1;
            Object[] cachedBlock = null;
            // The chunk already cached at segmentStart, if any, is fetched before new chunks are
            // written.
            if (remainingMarker != 0) {
                final String key = CommonUtils.formatString("%1#%2#%3#%4#%5", new Object[] {wbxml, segment, Long.toString(segmentStart), marker, joinParams(params)});
                final Vector cached = (Vector) cache.get(key);
                if ((cached != null) && (cached.size() == 1)) {
                    cachedBlock = (Object[]) cached.elementAt(0);
                }
            }
            int cursor = bufferLen;
            // Chunks are cut from the end. Continuing the example: items 23 and 24 form the chunk
            // at position 31, then items 13 to 22 go to 21 and items 3 to 12 to 11; the loop stops
            // once fewer than remainingMarker items are left.
            if (partialSize > 0) {
                cursor -= partialSize;
                final Object[] block = new Object[9];
                // Each chunk is a copy of the first nine section slots with slot 5 replaced by its
                // slice, so the entry must have at least nine slots.
                System.arraycopy(entry, 0, block, 0, 9);
                Object[] tail = new Object[partialSize];
                block[5] = tail;
                System.arraycopy(buffer, cursor, tail, 0, partialSize);

                Vector list = new Vector();
                list.addElement(block);
                cacheChunk(wbxml, segment, marker, params, offset + cursor + 1, list);
            }
            // partialSize is negative when the buffer is shorter than remainingMarker; then no
            // tail chunk is cut and this loop does not run.
            while ((cursor -= payloadSize) >= remainingMarker) {
                final Object[] block = new Object[9];
                System.arraycopy(entry, 0, block, 0, 9);
                Object[] tail = new Object[payloadSize];
                block[5] = tail;
                System.arraycopy(buffer, cursor, tail, 0, payloadSize);

                Vector list = new Vector();
                list.addElement(block);
                cacheChunk(wbxml, segment, marker, params, offset + cursor + 1, list);
            }
            // The leading remainingMarker items (0 to 2 in the example, positions 8 to 10) are
            // appended to the chunk cached at segmentStart; without such a chunk they are not
            // cached. Math.min covers a buffer shorter than the gap.
            if (remainingMarker != 0 && cachedBlock != null) {
                final Object[] previous = (Object[]) cachedBlock[5];
                final Object[] merged = new Object[Math.min(remainingMarker, buffer.length) + previous.length];
                System.arraycopy(previous, 0, merged, 0, previous.length);
                System.arraycopy(buffer, 0, merged, previous.length, merged.length - previous.length);
                cachedBlock[5] = merged;

                Vector wrapper = new Vector();
                wrapper.addElement(cachedBlock);
                cacheChunk(wbxml, segment, marker, params, segmentStart, wrapper);
            }
        }
    }

    private void cacheChunk(String wbxml, String segment, String marker, Vector params, long offset, Vector list) {
        // The key is wbxml#segment#offset#marker#joined params, and any chunk already under that
        // key is replaced.
        list.trimToSize();
        final String key = CommonUtils.formatString("%1#%2#%3#%4#%5", new Object[] {wbxml, segment, Long.toString(offset), marker, joinParams(params)});
        cache.put(key, list);
    }

    private Object[] parseSection(PayloadReader parser) throws IOException {
        // The section name also becomes baseUrl, which parseSearchBlock reads while the section's
        // children are parsed.
        final String name = parser.getAttribute(2062);
        baseUrl = name;
        Object[] group = new Object[9];
        group[0] = name;
        group[1] = parser.getAttribute(2075);
        group[8] = parser.getAttribute(2078);
        try {
            // A missing or non-numeric count attribute gives 0; parseSearchResponse drops sections
            // whose count is 0.
            group[2] = new Long(Long.parseLong(parser.getAttribute(2055)));
        } catch(NumberFormatException cnv) {
            group[2] = new Long(0);
        }
        final Vector collected = new Vector();
        for(;;) {
            int ev = parser.next();
            if(ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if(ev == 2) {
                switch(parser.getTagCode()) {
                // Group slots: 0 name, 1 attribute 2075, 2 count, 3 key/value pairs, 4 result, 5
                // items, 6 numeric range, 7 list block, 8 attribute 2078.
                case 10249:
                    group[4] = parseResult(parser);
                    break;
                case 10248:
                    // Items of the header section are addresses, items of keys known to isKnownKey
                    // are plain text, all others are full entries.
                    if(CommonUtils.equalObjects(name, headerSectionKey)) {
                        collected.addElement(parseAddressEntry(parser));
                    } else if (name != null && isKnownKey(name)) {
                        collected.addElement(parser.readText());
                    } else {
                        collected.addElement(parseEntry(parser));
                    }
                    break;
                case 10260:
                    group[3] = parseKeyValuePairs(parser);
                    break;
                // The list block receives the section's result as parent, so it can inherit from
                // the result's list block; it sees the result only if that element came first.
                case 10277:
                    group[7] = parseListBlock(parser, (Object[]) group[4]);
                    break;
                case 10286:
                    group[6] = parseNumericRange(parser);
                    break;
                default:
                    parser.skipElement();
                    break;
                }
            } else if(ev == 3) {
                // At the end tag the items become an array; named header, main and extra sections
                // are stored in their fields and null is returned, so callers receive only other
                // named sections.
                if(parser.getTagCode() == 10247) {
                    final Object[] items = new Object[collected.size()];
                    collected.copyInto(items);
                    group[5] = items;
                    if (name == null) {
                        return null;
                    }
                    if (name.equals(headerSectionKey)) {
                        headerSection = group;
                        return null;
                    }
                    if (name.equals(keyTypeA)) {
                        mainSection = group;
                        return null;
                    }
                    if (name.equals(keyTypeB)) {
                        pageExtras = group;
                        return null;
                    }
                    return group;
                }
            }
        }
    }

    private Object[] parseEntry(PayloadReader parser) throws IOException {
        // Entry slots: 0 attribute 2062, 1 attribute 2078, 2 cross reference, 3 key/value pairs, 4
        // result, 5 element list.
        Object[] item = new Object[6];
        item[0] = parser.getAttribute(2062);
        item[1] = parser.getAttribute(2078);
        // A named entry also updates baseUrl for the search blocks inside it.
        if (item[0] != null) {
            baseUrl = (String) item[0];
        }
        for(;;) {
            int ev = parser.next();
            if(ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if(ev == 2) {
                switch(parser.getTagCode()) {
                // Elements are parsed with the entry's result as parent data, so inputs, values
                // and blocks inside can take its texts, rating and list block; the result element
                // must come first to be seen.
                case 10250:
                    final Vector pairs = new Vector(10, 10);
                    parseElements(parser, pairs, null, (Object[]) item[4]);
                    pairs.trimToSize();
                    item[5] = pairs;
                    break;
                case 10249:
                    item[4] = parseResult(parser);
                    break;
                case 10260:
                    item[3] = parseKeyValuePairs(parser);
                    break;
                case 10285:
                    item[2] = parseCrossReference(parser, false);
                    break;
                default:
                    parser.skipElement();
                    break;
                }
            } else if(ev == 3) {
                if(parser.getTagCode() == 10248) {
                    return item;
                }
            }
        }
    }

    private static Object[] parseAddressEntry(PayloadReader parser) throws IOException {
        // Address slots: 0 {latitude, longitude}, 1 to 4 and 6 address texts, 5 and 15 further
        // texts; the remaining slots stay null.
        Object[] item = new Object[17];
        item[0] = new String[] { null, null };
        // The loop ends at the end tag matching the start tag, so the same code reads 10248 items,
        // 10294 options and 10522 elements.
        final int docTag = parser.getTagCode();
        for(;;) {
            final int ev = parser.next();
            if(ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if(ev == 2) {
                switch(parser.getTagCode()) {
                case 10271:
                    item[3] = parser.readText();
                    break;
                case 10272:
                    item[1] = parser.readText();
                    break;
                case 10273:
                    item[2] = parser.readText();
                    break;
                case 10274:
                    item[4] = parser.readText();
                    break;
                case 10275:
                    ((String[]) item[0])[0] = parser.readText();
                    break;
                case 10276:
                    ((String[]) item[0])[1] = parser.readText();
                    break;
                case 10279:
                    item[6] = parser.readText();
                    break;
                case 10282:
                    item[5] = parser.readText();
                    break;
                case 10523:
                    item[15] = parser.readText();
                    break;
                default:
                    parser.skipElement();
                    break;
                }
            } else if(ev == 3) {
                if(parser.getTagCode() == docTag) {
                    return item;
                }
            }
        }
    }

    private Object[] parseResult(PayloadReader parser) throws IOException {
        // Result slots: 0, 1, 4 and 5 texts chosen by attribute 2048, 2 numeric value, 3 count, 6
        // search block, 7 list block.
        final Object[] item = new Object[8];
        for (;;) {
            final int ev = parser.next();
            if (ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if (ev == 2) {
                switch (parser.getTagCode()) {
                case 10281:
                    final String count = parser.getAttribute(2055);
                    final String value = parser.readText();
                    try {
                        // The value is normalized through Double, so "4" becomes "4.0"; a
                        // non-numeric value leaves "-1" and no count, and without a 10281 element
                        // slot 2 stays null.
                        item[2] = "-1";
                        item[2] = Double.valueOf(value).toString();
                        item[3] = count;
                    } catch (NumberFormatException cnv) {
                    }
                    break;
                case 10262:
                    // Texts with unrecognized or missing 2048 codes all land in slot 5, the last
                    // one winning.
                    int cmd = parser.getIntAttribute(2048);
                    if (cmd == 2056) {
                        item[0] = parser.readText();
                    } else if (cmd == 2082) {
                        item[1] = parser.readText();
                    } else if (cmd == 2057) {
                        item[4] = parser.readText();
                    } else {
                        item[5] = parser.readText();
                    }
                    break;
                case 10277:
                    item[7] = parseListBlock(parser, null);
                    break;
                case 10256:
                    // This is the only caller passing external true, so only result search blocks
                    // are registered in properties.
                    item[6] = parseSearchBlock(parser, null, true, !parser.isEmptyElement());
                    break;
                default:
                    parser.skipElement();
                    break;
                }
            } else if (ev == 3) {
                if (parser.getTagCode() == 10249) {
                    return item;
                }
            }
        }
    }

    private Object[] parseSearchBlock(PayloadReader parser, Object[] parent, boolean external, boolean expand) throws IOException {
        // The code treats -1 from getIntAttribute as an absent attribute and values below -1 as
        // string references resolved by lookupString.
        final String wbxml = parser.getAttribute(2049);
        final int times = parser.getIntAttribute(2085);
        final int marker = parser.getIntAttribute(2067);
        final int segment = parser.getIntAttribute(2092);
        final int tailMarker = parser.getIntAttribute(2095);
        int totalLength = parser.getIntAttribute(2060);
        String layout = parser.getAttribute(2071);
        String flag = parser.getAttribute(2073);
        String name = parser.getAttribute(2056);
        final String total = parser.getAttribute(2110);
        Object[] listItem = null;
        Object payload = null;
        Object items = null;
        // With attribute 2060 present, the payload is the string lookupString returns for it;
        // otherwise it is the element's bytes from getBytes.
        if (totalLength != -1) {
            payload = parser.lookupString(totalLength);
        } else {
            payload = parser.getBytes();
        }
        // With a parent and an id, items come from the parent's search block (slot 6); its
        // payload, layout and flag fill in only when this block has no payload of its own.
        if(parent != null && wbxml != null) {
            final Object[] parentItem = (Object[]) parent[6];
            if(parentItem != null) {
                items = parentItem[4];
                if(payload == null) {
                    payload = parentItem[4];
                    if(layout == null) {
                        layout = (String) parentItem[6];
                    }
                    if(flag == null) {
                        flag = (String) parentItem[7];
                    }
                }
            }
        }
        // An external block with a string payload is registered in properties under its id with
        // the icon size for baseUrl; type code 2 uses the large square size and marks slot 4 TRUE.
        if(external && properties != null && baseUrl != null) {
            if(wbxml != null && (payload instanceof String)) {
                int width = getLevelA(baseUrl);
                int height = getLevelB(baseUrl);
                Boolean useDollar = Boolean.FALSE;
                if(getTypeCode(baseUrl) == 2) {
                    width = ResourceConfig.widthLisq;
                    height = ResourceConfig.heightLisq;
                    useDollar = Boolean.TRUE;
                }
                final Object[] propertyEntry = new Object[10];
                propertyEntry[0] = payload;
                propertyEntry[2] = new Integer(width);
                propertyEntry[3] = new Integer(height);
                propertyEntry[4] = useDollar;
                propertyEntry[5] = Boolean.TRUE;
                properties.put(wbxml, propertyEntry);
            }
        }
        final Vector subTitles = new Vector();
        // Children are read only when expand is true and the element is not empty.
        if(expand && !parser.isEmptyElement()) { // not an empty tag
            for(;;) {
                final int ev = parser.next();
                if(ev == 1) {
                    throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
                }
                if(ev == 2) {
                    switch(parser.getTagCode()) {
                    case 10262:
                        flag = parser.readText();
                        break;
                    case 10277:
                        listItem = parseListBlock(parser, parent);
                        break;
                    // Subtitles are kept only when attribute 2060 and the text are both non-empty;
                    // each is {text, attribute 2060, attribute 2071}.
                    case 10287:
                        final String subParams = parser.getAttribute(2060);
                        final String subWbxml = parser.getAttribute(2071);
                        final String subLayout = parser.readText();
                        if(subParams != null && subParams.length() != 0 && subLayout != null && subLayout.length() != 0) {
                            subTitles.addElement(new Object[] { subLayout, subParams, subWbxml });
                        }
                        break;
                    case 10508:
                        listItem = readLabelledItem(parser);
                        break;
                    default:
                        parser.skipElement();
                        break;
                    }
                } else if(ev == 3) {
                    if(parser.getTagCode() == 10256) {
                        break;
                    }
                }
            }
        }
        subTitles.trimToSize();
        // Block slots: 0 kind 0, 1 id, 2 and 3 attribute codes, 4 payload, 5 items, 6 layout, 7
        // flag, 8 name, 9 subtitles or null, 11 marker, 12 list block, 13 attribute 2110.
        final Object[] item = new Object[14];
        item[0] = new Integer(0);
        item[1] = wbxml;
        item[2] = new Integer(times);
        item[3] = new Integer(marker);
        item[4] = payload;
        item[5] = items;
        item[6] = layout;
        item[7] = flag;
        item[8] = name;
        item[9] = subTitles.size() == 0 ? null : subTitles;
        item[10] = null;
        item[12] = listItem;
        item[13] = total;
        Integer modifier = null;
        // Attribute 2095 equal to 2106 marks the end of a group and wins over 2092, which marks a
        // start; addItem groups on LIST_START only.
        if(tailMarker == 2106) {
            modifier = LIST_END;
        } else if(segment == 2106) {
            modifier = LIST_START;
        }

        item[11] = modifier;
        return item;
    }

    private Object[] parseListBlock(PayloadReader parser, Object[] parent) throws IOException {
        // List block slots: 0 kind 4, 1 id, 2 attribute 2085, 3 action code, 4 style, 5 link
        // block, 6 {key, text} pairs, 7 layout code, 8 modifier, 9 child entries, 10 layout, 12
        // TRUE or null.
        final String wbxml = parser.getAttribute(2049);
        final int segment = parser.getIntAttribute(2085);
        int actionCode = parser.getIntAttribute(2065);
        final String layout = parser.getAttribute(2059);
        String style = parser.getAttribute(2048);
        String total = parser.getAttribute(2076);
        String modifier = parser.getAttribute(2078);
        final String url = parser.getAttribute(2105);
        final int label = parser.getIntAttribute(2115);
        // Code 2138 in attribute 2048 forces the style "preview".
        if (parser.getIntAttribute(2048) == 2138) {
            style = "preview";
        }
        // Codes below -1 name the action by string; each known name maps to its internal code, and
        // an unknown name keeps the negative code.
        if (actionCode < -1) {
            final String ref = parser.lookupString(actionCode);
            if ("capturetext".equals(ref)) {
                actionCode = 2105;
            } else if ("view_addressbook".equals(ref)) {
                actionCode = 2113;
            } else if ("view_calendar".equals(ref)) {
                actionCode = 2114;
            } else if ("view_dd".equals(ref)) {
                actionCode = 2115;
            } else if ("view_finance".equals(ref)) {
                actionCode = 2116;
            } else if ("view_flickr".equals(ref)) {
                actionCode = 2117;
            } else if ("view_local".equals(ref)) {
                actionCode = 2118;
            } else if ("view_mail".equals(ref)) {
                actionCode = 2119;
            } else if ("view_map".equals(ref)) {
                actionCode = 2120;
            } else if ("view_messenger".equals(ref)) {
                actionCode = 2121;
            } else if ("view_msngr".equals(ref)) {
                actionCode = 2121;
            } else if ("view_news".equals(ref)) {
                actionCode = 2122;
            } else if ("view_sports".equals(ref)) {
                actionCode = 2123;
            } else if ("view_entertainment".equals(ref)) {
                actionCode = 2124;
            } else if ("view_weather".equals(ref)) {
                actionCode = 2125;
            } else if ("view_stocks".equals(ref)) {
                actionCode = 2126;
            } else if ("view_scores".equals(ref)) {
                actionCode = 2127;
            } else if ("flickr_activity".equals(ref)) {
                actionCode = 2128;
            } else if ("flickr_contact_photos".equals(ref)) {
                actionCode = 2129;
            } else if ("getpreferences".equals(ref)) {
                actionCode = 2132;
            } else if ("search_content".equals(ref)) {
                actionCode = 2134;
            } else if ("view_forecast".equals(ref)) {
                actionCode = 2136;
            } else if ("addmidgets".equals(ref)) {
                actionCode = 2137;
            } else if ("flickr_photo".equals(ref)) {
                actionCode = 2139;
            } else if ("widget_subscribe".equals(ref)) {
                actionCode = 2141;
            } else if ("widget_unsubscribe".equals(ref)) {
                actionCode = 2142;
            } else if ("anchor".equals(ref)) {
                actionCode = 2143;
            } else if ("view_home".equals(ref)) {
                actionCode = 2146;
            } else if ("view_signin".equals(ref)) {
                actionCode = 2147;
            } else if ("widget".equals(ref)) {
                actionCode = 2148;
            } else if ("snippet".equals(ref)) {
                actionCode = 2149;
            }
        }
        Object[] link = null;
        Vector items = new Vector();
        final Vector entries = new Vector();
        for(;;) {
            final int ev = parser.next();
            if(ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if(ev == 2) {
                switch(parser.getTagCode()) {
                // Pairs with a blank key are dropped.
                case 10261: {
                    final String buffer = parser.getAttribute(2063);
                    final String title = parser.readText();
                    if(!CommonUtils.isBlank(buffer)) {
                        items.addElement(new String[] { buffer, title });
                    }
                    break;
                }
                // A later link block replaces an earlier one; nested list blocks and labelled
                // items become child entries.
                case 10256:
                    link = parseSearchBlock(parser, null, false, !parser.isEmptyElement());
                    break;
                case 10277: {
                    final Object[] child = parseListBlock(parser, parent);
                    if(child != null) {
                        entries.addElement(child);
                    }
                    break;
                }
                case 10508: {
                    final Object[] child = readLabelledItem(parser);
                    if(child != null) {
                        entries.addElement(child);
                    }
                    break;
                }
                default:
                    parser.skipElement();
                    break;
                }
            } else if(ev == 3) {
                if(parser.getTagCode() == 10277) {
                    break;
                }
            }
        }
        // a block without its own action inherits the parent's matching block
        if(actionCode == -1 && parent != null) {
            // parent is a result record whose list block sits in slot 7; it supplies all six
            // inherited values, but only when the ids match, and then it overwrites this block's
            // own values even where they were present.
            final Object[] parSection = (Object[]) parent[7];
            if(wbxml != null && parSection != null && wbxml.equals((String) parSection[1])) {
                actionCode = (Integer) parSection[3];
                style = (String) parSection[4];
                total = (String) parSection[7];
                link = (Object[]) parSection[5];
                items = (Vector) parSection[6];
                modifier = (String) parSection[8];
            }
        }
        // Without an explicit layout code each known style maps to a set code; unknown styles and
        // a missing style get "ALB1".
        if(total == null) {
            if (style != null) {
                if(style.equals("simple")) {
                    total = "NLR1";
                } else if(style.equals("simple_bold")) {
                    total = "NLB1";
                } else if(style.equals("more")) {
                    total = "MLG1";
                } else if(style.equals("reference")) {
                    total = "MLG1";
                } else if(style.equals("new")) {
                    total = "MLG1";
                } else if(style.equals("preview")) {
                    total = "AL 1";
                } else {
                    total = "ALB1";
                }
            } else {
                total = "ALB1";
            }
        }
        items.trimToSize();
        entries.trimToSize();
        // Slot 12 is TRUE when attribute 2115 equals 2059 or attribute 2105 equals "https" in any
        // letter case.
        int customFlag = 0;
        if(label == 2059) {
            customFlag = 1;
        } else if (url != null && CommonUtils.equalObjects(url.toLowerCase(), "https")) {
                customFlag = 1;
        }
        final Object[] item = new Object[13];
        item[0] = new Integer(4);
        item[1] = wbxml;
        item[2] = new Integer(segment);
        item[5] = link;
        item[6] = items;
        item[3] = new Integer(actionCode);
        // A missing style is stored as "new".
        item[4] = style == null ? "new" : style;
        item[10] = layout;
        item[7] = total;
        item[8] = modifier;
        item[9] = entries;
        item[12] = customFlag != 0 ? Boolean.TRUE : null;
        return item;
    }
   






	private Object[] parseBlock(PayloadReader reader,Object[] parent) throws IOException{
		// Block slots: 0 kind 3, 1 name, 2 index, 3 type, 4 info entry, 5 other entries, 6 groups,
		// 7 attributes, 8 special items, 9 theme, 10 layout, 11 {group, attribute, special style}.
		String name = reader.getAttribute(2049);
		int index = reader.getIntAttribute(2085);
		int type = reader.getIntAttribute(2048);
		String layout = reader.getAttribute(2076);
		String theme = null;
		// Theme codes 2101 and 2102 give light and dark, codes below -1 are looked up as strings,
		// and anything else leaves no theme.
		int themeId = reader.getIntAttribute(2086);
		if(themeId==2101){
			theme = "light";
		}else{
			if(themeId==2102){
				theme = "dark";
			}else{
				if(themeId<-1)
					theme = reader.lookupString(themeId);
			}
		}
		// Type names section, subsection and preview map to 2112, 2144 and 2138; unknown names
		// keep the negative code.
		if(type<-1){
			String typeName = reader.lookupString(type);
			if(typeName!=null)
				if("section".equals(typeName))
					type = 2112;
				else{
					if("subsection".equals(typeName))
						type = 2144;
					else{
						if("preview".equals(typeName))
							type = 2138;
					}
				}
		}
		// The end tag must match the start tag code, so the same parser serves 10280 blocks and
		// the blocks parseSpecial hands over.
		int blockTag = reader.getTagCode();
		Object[] info = null;
		Vector entries = new Vector(5,5);
		Vector groups = new Vector(5,5);
		Vector attributes = new Vector(5,5);
		Vector special = new Vector(5,5);
		// Default styles are 72 (8 | 64) for groups and attributes and 80 (16 | 64) for special
		// items.
		int groupStyle = 72;
		int attributeStyle = 72;
		int specialStyle = 80;
		while(true){
			int event;
			if((event=reader.next())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag = reader.getTagCode();
				switch(tag){
					// Attribute 2099 routes each child: for search blocks 2073 means attributes,
					// 2062 special, anything else groups.
					case 10256:
						int target = reader.getIntAttribute(2099);
						Object[] record = parseSearchBlock(reader, parent, false, !reader.isEmptyElement());
						if(record!=null){
							if(target==2073)
								addItem(attributes, record, record[11]);
							else{
								if(target==2062)
									addItem(special, record, record[11]);
								else
									addItem(groups, record, record[11]);
							}
						}
						break;
					// For inputs and values 2061 means groups, 2062 special, anything else
					// attributes, so their default differs from search blocks.
					case 10262:
						target = reader.getIntAttribute(2099);
						Object[] input = parseInput(reader,parent);
						if(input!=null){
							if(target==2061)
								addItem(groups, input, input[7]);
							else if(target==2062)
								addItem(special, input, input[7]);
					    	else
								addItem(attributes, input, input[7]);
						}
						break;
					// The first list block whose style is not "edit" becomes info; later ones and
					// "edit" blocks become entries.
					case 10277:
						Object[] entry = parseListBlock(reader,parent);
						if(entry!=null)
							if(info==null&&!CommonUtils.equalObjects("edit", entry[4]))
								info = entry;
							else
								entries.addElement(entry);
						break;
					case 10281:
						target = reader.getIntAttribute(2099);
						Object[] value = parseValue(reader,parent);
						if(value!=null){
							if(target==2061)
								addItem(groups, value, value[5]);
							else{
								if(target==2062)
									addItem(special, value,value[5]);
								else
									addItem(attributes, value, value[5]);
							}
						}
						break;
					case 10508:
						Object[] labelled = readLabelledItem(reader);
						if(labelled!=null)
							if(info==null)
								info = labelled;
							else
								entries.addElement(labelled);
						break;
					// An alignment element sets the style of one target list: horizontal 2061,
					// 2073 and 2062 give 8, 32 and 16; vertical 2150, 2073 and 2151 add 64, 256
					// and 128. Example: 2073 and 2150 give 32 | 64 = 96.
					case 10533:
						target = reader.getIntAttribute(2048);
						int align = reader.getIntAttribute(2067);
						int verticalAlign = reader.getIntAttribute(2109);
						int style = 0;
						if(align==2061)
							style = 8;
						else{
							if(align==2073)
								style = 32;
							else{
								if(align==2062)
									style = 16;
							}
						}
						if(verticalAlign==2150)
							style |= 64;
						else{
							if(verticalAlign==2073)
								style |= 256;
							else{
								if(verticalAlign==2151)
									style |= 128;
							}
						}
						if(target==2061)
							groupStyle = style;
						else{
							if(target==2073)
								attributeStyle = style;
							else{
								if(target==2062)
									specialStyle = style;
							}
						}
						break;
					default:
						reader.skipElement();
				}
			}else if(event==3)
				if(reader.getTagCode()==blockTag){
					// Without an info child, the first entry is promoted to info.
					if(info==null){
						if(!CommonUtils.isEmptyVector(entries)){
							info = (Object[])entries.elementAt(0);
							entries.removeElementAt(0);
						}
					}
					groups.trimToSize();
					attributes.trimToSize();
					special.trimToSize();
					entries.trimToSize();
					Object[] block = new Object[12];
					block[0] = new Integer(3);
					block[1] = name;
					block[2] = new Integer(index);
					block[3] = new Integer(type);
					block[4] = info;
					block[5] = entries;
					block[6] = groups;
					block[7] = attributes;
					block[8] = special;
					block[9] = theme;
					block[10] = layout;
					block[11] = new int[]{groupStyle, attributeStyle, specialStyle};
					return block;
				}
		}
	}

	// Items marked with LIST_START are grouped together with the preceding element.
	private static void addItem(Vector list, Object item, Object marker){
		// Example: adding A, then B and C both marked LIST_START, leaves one element [A, B, C]; a
		// LIST_START item on an empty list is added alone.
		if(marker==LIST_START&&list.size()!=0){
			Object last = list.lastElement();
			if(last instanceof Vector)
				((Vector)last).addElement(item);
			else{
				Vector group = new Vector(5,5);
				group.addElement(last);
				group.addElement(item);
				list.removeElementAt(list.size() - 1);
				list.addElement(group);
			}
		}else
			list.addElement(item);
	}

	private static Object[] parseInput(PayloadReader reader, Object[] parent) throws IOException{
		// Input slots: 0 kind 1, 1 name, 2 index, 3 flags, 4 colour, 5 theme, 6 text, 7 LIST_START
		// or null, 8 number from attribute 2093.
		String name = reader.getAttribute(2049);
		int index = reader.getIntAttribute(2085);
		int type = reader.getIntAttribute(2048);
		String numberText = reader.getAttribute(2093);
		// The text is read before the type is inspected, so the element is consumed even when null
		// is returned.
		String text = reader.readText();
		// Types 2077 and 2078 give a 4-slot kind 2 marker with slot 3 FALSE or TRUE; the text is
		// discarded.
		if(type==2077){
			Object[] marker = new Object[4];
			marker[0] = new Integer(2);
			marker[1] = name;
			marker[3] = Boolean.FALSE;
			return marker;
		}else if(type==2078){
			Object[] marker = new Object[4];
			marker[0] = new Integer(2);
			marker[1] = name;
			marker[3] = Boolean.TRUE;
			return marker;
		}else if(type==2056&&parent!=null){
			text = (String)parent[0];
			type = 0;
		}else if(type==2057&&parent!=null){
			text = (String)parent[4];
			type = 0;
		}else if(type==2082)
			type = 268435456;
		else if(type==2053)
			type = 536870912;
		else if(type==-1)
			type = 0;
		// Remaining type codes map to the top four bits: 2082 to 0x10000000, 2053 to 0x20000000,
		// 2056 to 0x40000000, 2057 and the names description and subline to 0x80000000; other
		// codes contribute no bits after the mask.
		if(type==2056)
			type = 1073741824;
		else if(type==2057)
			type = -2147483648;
		else if(type<-1){
			String typeName = reader.lookupString(type);
			if(typeName!=null){
				if(CommonUtils.equalObjects("description", typeName))
					type = -2147483648;
				else if(CommonUtils.equalObjects("subline", typeName))
					type = -2147483648;
			}
		}
		int category = type&0xf0000000;
		// An input without text is dropped.
		if(text==null)
			return null;
		int style;
		int attribute = reader.getIntAttribute(2068);
		// The low bits hold 2 when attribute 2068 equals 2063, else 1, plus 0x40, 0x20 or 0x10 for
		// alignment 2062, 2073 or anything else. Example: type 2082, no 2068, alignment 2073 gives
		// 0x10000000 | 1 | 0x20 = 0x10000021.
		if(attribute==2063)
			style = 2;
		else
			style = 1;
		int align = reader.getIntAttribute(2067);
		if(align==2062)
			style |= 0x40;
		else if(align==2073)
			style |= 0x20;
		else
			style |= 0x10;
		attribute = reader.getIntAttribute(2059);
		String color = null;
		if(attribute==2088)
			color = "grey";
		else if(attribute<-1)
			color = reader.lookupString(attribute);
		String theme = null;
		attribute = reader.getIntAttribute(2086);
		if(attribute==2101)
			theme = "light";
		else if(attribute==2102)
			theme = "dark";
		else if(attribute<-1)
			theme = reader.lookupString(attribute);
		boolean grouped = reader.getIntAttribute(2092)==2106;
		Object[] result = new Object[9];
		result[0] = new Integer(1);
		result[1] = name;
		result[2] = new Integer(index);
		result[4] = color;
		result[5] = theme;
		result[3] = new Integer(category|style|style);
		result[6] = text;
		result[7] = grouped ? LIST_START: null;
		// A missing or non-numeric attribute 2093 leaves slot 8 null.
		try{
			result[8] = Integer.valueOf(numberText);
		}catch(NumberFormatException e){
		}
		return result;
	}

	private static Object[] parseCrossReference(PayloadReader reader,boolean asItem) throws IOException{
		Integer id = null;
		String label = null;
		String number = null;
		String reference = null;
		// A missing or non-numeric id returns null at once, before the element's children are
		// read.
		try{
			String idText = reader.getAttribute(2048);
			id = Integer.valueOf(idText);
		}catch(NumberFormatException e){
			return null;
		}
		Integer kind = new Integer(reader.getIntAttribute(2065));
		while(true){
			int event;
			if((event=reader.next())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag = reader.getTagCode();
				switch(tag){
					case 10261:
						String key = reader.getAttribute(2063);
						String value = reader.readText();
						if(CommonUtils.equalObjects("label", key))
							label = value;
						else{
							if(CommonUtils.equalObjects("number", key))
								number = value;
							else{
								if(CommonUtils.equalObjects("x_reference", key))
									reference = value;
							}
						}
						break;
					default:
						reader.skipElement();
				}
			}else if(event==3&&reader.getTagCode()==10285)
				break;
		}
		// Only label, number and x_reference pairs are kept, and without a reference null is
		// returned.
		if(id==null||reference==null)
			return null;
		Object[] result;
		// As an item (from parseElements) it is an 8-slot kind 14 record; otherwise a bare 5-slot
		// {id, kind, label, number, reference} array, as stored in entry slot 2.
		if(asItem){
			Object[] item = new Object[8];
			item[0] = new Integer(14);
			item[3] = id;
			item[4] = kind;
			item[5] = label;
			item[6] = number;
			item[7] = reference;
			result = item;
		}else{
			result = new Object[5];
			result[0] = id;
			result[1] = kind;
			result[2] = label;
			result[3] = number;
			result[4] = reference;
		}
		return result;
	}

	private Object[] parseColumns(PayloadReader reader,Object[] parent) throws IOException{
		String name = reader.getAttribute(2049);
		int index = reader.getIntAttribute(2085);
		String align = reader.getAttribute(2076);
		String caption = null;
		Object[] first = null;
		Object[] second = null;
		while(true){
			int event;
			if((event=reader.next())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag = reader.getTagCode();
				switch(tag){
					case 10262:
						caption = reader.readText();
						break;
					// A third list or labelled item replaces the second.
					case 10277:
						if(first==null)
							first = parseListBlock(reader,parent);
						else
							second = parseListBlock(reader,parent);
						break;
					case 10508:
						if(first==null)
							first = readLabelledItem(reader);
						else
							second = readLabelledItem(reader);
						break;
					default:
						reader.skipElement();
				}
			}else if(event==3&&reader.getTagCode()==10288){
				// Only the alignments "lr", "l" and "r" are accepted; each needs a first item and
				// "lr" also a second, or null is returned.
				if(!"lr".equals(align)&&!"l".equals(align)&&!"r".equals(align))
					return null;
				if(first==null)
					return null;
				if("lr".equals(align)&&second==null)
					return null;
				Object[] result = new Object[7];
				result[0] = new Integer(8);
				result[1] = name;
				result[2] = new Integer(index);
				result[3] = align;
				result[4] = caption;
				result[5] = first;
				result[6] = second;
				return result;
			}
		}
	}

	private Object[] parseSpecial(PayloadReader reader)throws IOException{
		String name = reader.getAttribute(2049);
		int index = reader.getIntAttribute(2085);
		int type = reader.getIntAttribute(2048);
		Object[] result;
		// Type 2100 is plain text (kind 9, blank text gives null); any other type is parsed as a
		// full block relabelled kind 22.
		if(type==2100){
			String text = reader.readText();
			if(CommonUtils.isBlank(text))
				return null;
			Object[] textItem = new Object[4];
			textItem[0] = new Integer(9);
			textItem[1] = name;
			textItem[2] = new Integer(index);
			textItem[3] = text;
			result = textItem;
		}else{
			Object[] block = parseBlock(reader,null);
			if(block!=null)
				block[0] = new Integer(22);
			result = block;
		}
		return result;
	}

	private static Object[] parseFlags(PayloadReader reader){
		int first = reader.getIntAttribute(2087);
		int second = reader.getIntAttribute(2088);
		int flags = 0;
		// Attributes 2087 and 2088 equal to 2059 set bits 1 and 2; with neither set null is
		// returned.
		if(first==2059)
			flags = 1;
		if(second==2059)
			flags |= 2;
		if(flags!=0){
			Object[] result = new Object[4];
			result[0] = new Integer(10);
			result[3] = new Integer(flags);
			return result;
		}else
			return null;
	}

	private static Object[] parseNumericRange(PayloadReader reader){
		Integer start = null;
		Integer end = null;
		Double lower = null;
		Double upper = null;
		String startText = reader.getAttribute(2048);
		String endText = reader.getAttribute(2081);
		String lowerText = reader.getAttribute(2082);
		String upperText = reader.getAttribute(2083);
		// Parsing stops at the first non-numeric value, so later values stay null; a bad start
		// leaves end, lower and upper null too. Null is returned only when all four are null.
		try{
			if(startText!=null)
				start = Integer.valueOf(startText);
			if(endText!=null)
				end = Integer.valueOf(endText);
			if(lowerText!=null){
				String text = reader.getAttribute(2082);
				lower = Double.valueOf(text);
			}
			if(upperText!=null){
				String text = reader.getAttribute(2083);
				upper = Double.valueOf(text);
			}
		}catch(NumberFormatException e){
		}
		if(start==null&&end==null&&lower==null&&upper==null)
			return null;
		else
			return new Object[]{start, end, lower, upper};
	}

	private static Object[] parseValue(PayloadReader reader,Object[] parent) throws IOException{
		String name = reader.getAttribute(2049);
		int index = reader.getIntAttribute(2085);
		String label = reader.getAttribute(2055);
		String value = "-1";
		// With a parent and a name, value and label come from the parent result's slots 2 and 3,
		// its normalized rating and count; otherwise the text is normalized through Double,
		// keeping "-1" when it is not numeric.
		if(parent!=null&&name!=null){
			value = (String)parent[2];
			label = (String)parent[3];
		}else{
			String text = reader.readText();
			try{
				text = Double.valueOf(text).toString();
				value = text;
			}catch(NumberFormatException e){
			}
		}
		int grouping = reader.getIntAttribute(2092);
		Object[] result = new Object[6];
		result[0] = new Integer(5);
		result[1] = name;
		result[2] = new Integer(index);
		result[3] = value;
		result[4] = label;
		result[5] = grouping==2106 ? LIST_START: null;
		return result;
	}

	private Object[] parseGroup(PayloadReader reader,Object[] parent)throws IOException{
		String name = reader.getAttribute(2049);
		int index = reader.getIntAttribute(2085);
		String layout = reader.getAttribute(2076);
		Vector items = new Vector();
		Object[] header = null;
		// Children between a 10247 start and end tag are list items; a list block or labelled item
		// outside becomes the header, the last one winning, and search blocks outside are dropped.
		boolean inList = false;
		while(true){
			int event;
			if((event=reader.next())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			Object[] record;
			if(event==2){
				int tag;
				if((tag=reader.getTagCode())==10247)
					inList = true;
				else if(tag==10277){
					if(inList)
						items.addElement(parseListBlock(reader,parent));
					else
						header = parseListBlock(reader, parent);
				}else if(tag==10508){
					if(inList)
						items.addElement(readLabelledItem(reader));
					else
						header = readLabelledItem(reader);
				}else if(tag==10256){
					record = parseSearchBlock(reader, parent, false, !reader.isEmptyElement());
					if(inList&&record!=null)
						items.addElement(record);
				}else
					reader.skipElement();
			}else if(event==3){
				int tag;
				if((tag=reader.getTagCode())==10247)
					inList = false;
				else if(tag==10283){
					items.trimToSize();
					// A group without items is dropped; a non-numeric layout becomes 0.
					if(items.size()==0)
						return null;
					Object[] result = new Object[6];
					result[0] = new Integer(6);
					result[1] = name;
					result[2] = new Integer(index);
					result[4] = items;
					result[5] = header;
					try{
						result[3] = Integer.valueOf(layout);
					}catch(NumberFormatException e){
						result[3] = new Integer(0);
					}
					record = result;
					return record;
				}
			}
		}
	}

	private static Vector parseKeyValuePairs(PayloadReader reader) throws IOException{
		Vector pairs = new Vector();
		while(true){
			int event;
			if((event=reader.next())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				if(reader.getTagCode()==10261){
					String key = reader.getAttribute(2063);
					String value = reader.readText();
					if(!CommonUtils.isBlank(key))
						pairs.addElement(new String[]{key, value});
				}else
					reader.skipElement();
			}else if(event==3&&reader.getTagCode()==10260){
				pairs.trimToSize();
				// Pairs with a blank key are skipped, and an empty set returns null rather than an
				// empty vector.
				if(pairs.size()>0)
					return pairs;
				else
					return null;
			}
		}
	}

	private Object[] parseForm(PayloadReader reader)throws IOException{
		int type = reader.getIntAttribute(2065);
		String name = reader.getAttribute(2049);
		String target = reader.getAttribute(2048);
		String method = reader.getAttribute(2105);
		String mode = reader.getAttribute(2113);
		String extra = reader.getAttribute(2119);
		String scope = reader.getAttribute(2106);
		// The action names submitform and setpreference map to 2107 and 2133.
		if(type<-1){
			String typeName = reader.lookupString(type);
			if(typeName!=null)
				if("submitform".equals(typeName))
					type = 2107;
				else if("setpreference".equals(typeName))
					type = 2133;
		}
		Vector fields = new Vector(5,5);
		// parseElements starts on this 10292 tag, so form controls are parsed and a list block is
		// returned as content instead of being added to fields.
		Object[] content = parseElements(reader, fields, null, null);
		// A form without fields is dropped.
		if(CommonUtils.isEmptyVector(fields))
			return null;
		fields.trimToSize();
		Object[] result = new Object[12];
		result[0] = new Integer(12);
		result[3] = new Integer(type);
		result[4] = name;
		result[5] = content;
		result[6] = fields;
		result[7] = target;
		// Method, mode and scope are lower-cased; blank values become null.
		result[8] = CommonUtils.isBlank(method) ? null: method.toLowerCase();
		result[9] = CommonUtils.isBlank(mode) ? null: mode.toLowerCase();
		result[11] = CommonUtils.isBlank(scope) ? null : scope.toLowerCase();
		result[10] = extra;
		return result;
	}

	private Object[] parseFormControl(PayloadReader reader)throws IOException{
		int type = reader.getIntAttribute(2048);
		String name = reader.getAttribute(2049);
		String text = reader.getAttribute(2090);
		String value = reader.getAttribute(2091);
		String checked = reader.getAttribute(2094);
		String mode = reader.getAttribute(2113);
		// Control type names map to internal codes; unknown names keep the negative code.
		if(type<-1){
			String typeName = reader.lookupString(type);
			if(typeName!=null)
				if("input".equals(typeName))
					type = 2111;
				else if("select".equals(typeName))
					type = 2108;
				else if("select1".equals(typeName))
					type = 2109;
				else if("sub_select".equals(typeName))
					type = 2110;
				else if("submit".equals(typeName))
					type = 2130;
				else if("secret".equals(typeName))
					type = 2135;
				else if("hidden".equals(typeName))
					type = 2140;
				else if("textarea".equals(typeName))
					type = 2145;
				else if("location".equals(typeName))
					type = 2155;
		}
		Vector options = new Vector();
		Vector content = new Vector(5,5);
		Object[] location = null;
	 	Object[] control;
		while(true){
			int event;
			if((event=reader.next())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag;
				// For location controls, option and 10522 children are read as addresses; for
				// others options become {value, text} pairs.
				if((tag=reader.getTagCode())==10294){
					if(type==2155)
						location = parseAddressEntry(reader);
					else{
						String optionValue = reader.getAttribute(2090);
						String optionText = reader.readText();
						options.addElement(new Object[]{
							optionValue, optionText
						});
					}
				}else if(tag==10522){
					if(type==2155)
						location = parseAddressEntry(reader);
					else
						reader.skipElement();
				}else if(tag==10248){
					String groupLabel = reader.getAttribute(2091);
					Vector groupItems = parseChildNodes(reader);
					options.addElement(new Object[]{
						groupItems, groupLabel
					});
				}else if(tag==10256){
					Object[] record = parseSearchBlock(reader,null, false, !reader.isEmptyElement());
					if(record!=null)
						addItem(content,record, record[11]);
				}else if(tag==10262){
					Object[] input = parseInput(reader,null);
					if(input!=null)
						addItem(content, input, input[7]);
				}else if(tag==10281){
					Object[] item = parseValue(reader, null);
					if(item!=null)
						addItem(content, item, item[5]);
				}else
					reader.skipElement();
			}else if(event==3&&reader.getTagCode()==10293){
				control = new Object[10];
				control[0] = new Integer(13);
				control[3] = new Integer(type);
				control[4] = name;
				// Slot 6 holds the content items, or the text attribute when there are none.
				control[6] = CommonUtils.isEmptyVector(content) ? text : content;
				control[9] = mode;
				// Input (2111) and submit (2130) keep the value; select1 (2109) needs at least one
				// option or the control is dropped; location (2155) keeps the address; all others
				// keep the value or "" and a checked flag that is TRUE only for "1".
				if(type==2111||type==2130)
					control[8] = value;
				else if(type==2109)
					if(CommonUtils.isEmptyVector(options))
						return null;
					else{
						control[7] = options;
						control[8] = value;
					}
				else if(type==2155)
					control[8] = location;
				else{
					control[8] = CommonUtils.isBlank(value) ? "": value;
					control[5] = CommonUtils.equalObjects(checked, "1") ? Boolean.TRUE : Boolean.FALSE;
				}
				return control;
			}
		}
	}

	private Vector parseChildNodes(PayloadReader reader)throws IOException{
		// Reads the search blocks, inputs and values of an option group up to its 10248 end tag,
		// grouping by LIST_START.
		Vector items = new Vector(5,5);
		while(true){
			int event;
			if((event=reader.next())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag;
				if((tag=reader.getTagCode())==10256){
					Object[] record = parseSearchBlock(reader,null, false, !reader.isEmptyElement());
					if(record!=null)
						addItem(items, record, record[11]);
				}else if(tag==10262){
					Object[] input = parseInput(reader, null);
					if(input!=null)
						addItem(items, input, input[7]);
				}else if(tag==10281){
					Object[] value = parseValue(reader, null);
					if(value!=null)
						addItem(items, value, value[5]);
				}else
					reader.skipElement();
			}else if(event==3&&reader.getTagCode()==10248){
				items.trimToSize();
				return items;
			}
		}
	}



	// event codes returned by PayloadReader.nextEvent()
	private static final int END_DOCUMENT = 1;
	private static final int START_TAG = 2;
	private static final int END_TAG = 3;

	/**
	 * The TAG_ constants name attribute codes used by the readers below; the same numbers also
	 * appear as literals elsewhere, for example 2059 in parseFlags and parseListBlock, so changing
	 * one needs both places updated.
	 */
	private static final int TAG_LABEL = 2054;

	private static final int TAG_READONLY = 2059;

	private static final int TAG_LINE_STYLE = 2063;
	private static final int TAG_CATEGORY = 2067;
	private static final int TAG_SITE_ID = 2076;
	private static final int TAG_OSNID = 2086;
	private static final int TAG_TVAL = 2093;
	private static final int TAG_NTYPE = 2094;
	private static final int TAG_KEY = 2096;
	private static final int TAG_KSRC = 2097;
	private static final int TAG_KTYPE = 2098;
	private static final int TAG_ONLY = 2107;
	private static final int TAG_PID = 2108;
	private static final int TAG_PHONE = 2116;
	private static final int TAG_MODE = 2117;
	private static final int TAG_BOLD = 2118;


	private Object[] readSearchPayload(PayloadReader reader) throws IOException {
		// Result slots: 0 kind 27, 3 attribute TAG_PHONE, 4 option flag sets, 5 sections, 6
		// attribute TAG_TVAL.
		String query = reader.getAttribute(TAG_PHONE);
		String category = reader.getAttribute(TAG_TVAL);
		Vector entries = new Vector(30, 10);
		Vector flags = new Vector(10, 10);
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				// Tags 10535 and 10537 are not skipped, so their children are read at this level.
				if ((tag = reader.getTagCode()) == 10535 || tag == 10537) {
					continue;
				}
				if (tag == 10536) {
					final Object[] flagSet;
					if ((flagSet = readOptionFlags(reader)) != null) {
						flags.addElement(flagSet);
					}
				} else if (tag == 10538) {
					// Sections are added while the count is at most 30, so up to 31 are kept and
					// later ones are skipped.
					if (entries.size() > 30) {
						reader.skipElement();
						continue;
					}
					final Object[] section;
					if ((section = readSection(reader)) != null) {
						entries.addElement(section);
					}
				} else {
					reader.skipElement();
				}
			} else if (event == END_TAG && reader.getTagCode() == 10534) {
				final Object[] flagArr = new Object[flags.size()];
				flags.copyInto(flagArr);
				final Object[] entryArr = new Object[entries.size()];
				entries.copyInto(entryArr);
				final Object[] result = new Object[7];
				result[0] = new Integer(27);
				result[3] = query;
				result[6] = category;
				result[4] = flagArr;
				result[5] = entryArr;
				return result;
			}
		}
	}

	private static Object[] readOptionFlags(final PayloadReader reader) throws IOException {
		int flagA = reader.getIntAttribute(TAG_CATEGORY);
		final int flagB = reader.getIntAttribute(TAG_BOLD);
		final int flagC = reader.getIntAttribute(TAG_MODE);
		final int flagD = reader.getIntAttribute(2114);
		String text = null;
		int event, tag;
		// A missing TAG_CATEGORY defaults to 2061.
		if (flagA == -1) {
			flagA = 2061;
		}
		for (;;) {
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			if (event == START_TAG) {
				if ((tag = reader.getTagCode()) == 10282) {
					text = reader.readText();
				} else {
					reader.skipElement();
				}
			} else if (event == END_TAG && reader.getTagCode() == 10536) {
				// Slots 1, 3 and 4 are TRUE when attributes 2114, TAG_BOLD and TAG_MODE equal
				// 2059, else null; slot 0 is the last 10282 text.
				final Object[] opts = new Object[5];
				opts[0] = text;
				opts[2] = new Integer(flagA);
				opts[1] = (flagD == TAG_READONLY) ? Boolean.TRUE : null;
				opts[4] = (flagC == TAG_READONLY) ? Boolean.TRUE : null;
				opts[3] = (flagB == TAG_READONLY) ? Boolean.TRUE : null;
				return opts;
			}
		}
	}

	private Object[] readSection(final PayloadReader reader) throws IOException {
		// Section slots: 0 title pair (last 10282 text), 1 line pairs from 10262, 2 list or
		// labelled item, 3 TRUE when TAG_BOLD equals 2059; the pairs leave their slot 0 empty.
		final int flag = reader.getIntAttribute(TAG_BOLD);
		Object[] first = null, second = null;
		final Vector items = new Vector(10, 10);
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				if ((tag = reader.getTagCode()) == 10282) {
					final int flag1 = reader.getIntAttribute(TAG_BOLD);
					final String text = reader.readText();
					if (text != null) {
						final Object[] pair = new Object[3];
						pair[1] = text;
						pair[2] = (flag1 == TAG_READONLY) ? Boolean.TRUE : null;
						first = pair;
					}
				} else if (tag == 10277) {
					second = parseListBlock(reader, null);
				} else if (tag == 10508) {
					second = readLabelledItem(reader);
				} else if (tag == 10262) {
					int flag1 = reader.getIntAttribute(TAG_BOLD);
					String text = reader.readText();
					if (text != null) {
						Object[] pair = new Object[3];
						pair[1] = text;
						pair[2] = (flag1 == TAG_READONLY) ? Boolean.TRUE : null;
						items.addElement(pair);
					}
				} else {
					reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == 10538) {
					Object[] itemArr = new Object[items.size()];
					items.copyInto(itemArr);
					final Object section[] = new Object[4];
					section[0] = first;
					section[1] = itemArr;
					section[2] = second;
					section[3] = (flag == TAG_READONLY) ? Boolean.TRUE : null;
					return section;
				}
			}
		}
	}

	private Object[] parseNestedBlock(final PayloadReader reader, final Object[] repeatedGroupMarker) throws IOException {
		String title = reader.getAttribute(2049);
		String kind = reader.getAttribute(2048);
		String code = reader.getAttribute(TAG_SITE_ID);
		Vector items = new Vector(10, 10);
		// The marker is passed as parent data to every child; an empty block returns null.
		parseElements(reader, items, null, repeatedGroupMarker);
		items.trimToSize();
		if (!CommonUtils.isEmptyVector(items)) {
			final Object[] node = new Object[6];
			node[0] = new Integer(11);
			node[1] = title;
			node[3] = kind;
			node[4] = code;
			node[5] = items;
			return node;
		}
		return null;
	}

	private static Object[] readHeaderBody(final PayloadReader reader) {
		final String text = reader.getAttribute(TAG_KTYPE);
		final String kind = reader.getAttribute(2048);
		final String code = reader.getAttribute(TAG_KSRC);
		final String label = reader.getAttribute(2049);
		Integer number = null;
		// A missing or non-numeric TAG_LABEL, or a blank TAG_KTYPE, gives null; the element's
		// children are not read here.
		try {
			number = Integer.valueOf(reader.getAttribute(TAG_LABEL));
		} catch (Exception e) {
			return null;
		}
		if (CommonUtils.isBlank(text)) {
			return null;
		}
		final Object[] header = new Object[8];
		header[0] = new Integer(15);
		header[3] = text;
		header[4] = kind;
		header[5] = code;
		header[6] = label;
		header[7] = number;
		return header;
	}

	private Object[] readQuery(final PayloadReader reader) throws IOException {
		String text = null;
		Object[] first = null, second = null;
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				if ((tag = reader.getTagCode()) == 10256) {
					first = parseSearchBlock(reader, null, false, !reader.isEmptyElement());
				} else if (tag == 10262) {
					text = reader.readText();
				} else if (tag == 10277) {
					second = parseListBlock(reader, null);
				} else if (tag == 10508) {
					second = readLabelledItem(reader);
				} else {
					reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == 10528) {
					// A query without a search block is dropped; missing text becomes "".
					if (first == null) {
						return null;
					}
					final Object[] query = new Object[6];
					query[0] = new Integer(24);
					query[3] = first;
					query[4] = (text == null) ? "" : text;
					query[5] = second;
					return query;
				}
			}
		}
	}

	private static Object[] readLocation(final PayloadReader reader) {
		// Only the TAG_PID attribute is kept, in slot 3 of a kind 26 record.
		final String markerId = reader.getAttribute(TAG_PID);
		final Object[] loc = new Object[4];
		loc[0] = new Integer(26);
		loc[3] = markerId;
		return loc;
	}

	private static Object[] readDirections(final PayloadReader reader) throws IOException {
		final Vector pairs = new Vector();
		String key, value;
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			if (event == START_TAG) {
				if (reader.getTagCode() == 10261) {
					key = reader.getAttribute(TAG_LINE_STYLE);
					value = reader.readText();
					if (!CommonUtils.isBlank(key)) {
						pairs.addElement(new String[] {
								key, value });
					}
				} else {
					reader.skipElement();
				}
			} else {
				// Kind 25 record with the pairs in slot 3; parseResponse searches them for
				// x_cache_control and x_etag.
				if (event == END_TAG && reader.getTagCode() == 10525) {
					pairs.trimToSize();
					final Object[] directions = new Object[4];
					directions[0] = new Integer(25);
					directions[3] = pairs;
					return directions;
				}
			}
		}
	}

	private Object[] readAttribution(final PayloadReader reader) throws IOException {
		final String title = reader.getAttribute(2049);
		String text = null;
		final Vector items = new Vector(5, 5);
		final int startTag = reader.getTagCode();
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch (tag = reader.getTagCode()) {
					case 10262:
						text = reader.readText();
						break;
					case 10498:
						final Object[] item;
						if ((item = readTypedEntry(reader)) != null) {
							items.addElement(item);
						}
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == startTag) {
					final Object[] itemArr = new Object[items.size()];
					items.copyInto(itemArr);
					final Object[] attr = new Object[6];
					attr[0] = new Integer(16);
					attr[1] = title;
					attr[4] = text;
					attr[5] = itemArr;
					// Slot 3 records the start tag: 1 for 10499, 2 for 10497, 3 for 10288;
					// markShortBodies acts only on 3.
					if (startTag == 10499) {
						attr[3] = new Integer(1);
					} else if (startTag == 10497) {
						attr[3] = new Integer(2);
					} else if (startTag == 10288) {
						attr[3] = new Integer(3);
					}
					return attr;
				}
			}
		}
	}

	private Object[] readTypedEntry(final PayloadReader reader) throws IOException {
		final int startTag = reader.getTagCode();
		final String title = reader.getAttribute(2049);
		final String kind = reader.getAttribute(2048);
		final String code = reader.getAttribute(TAG_KEY);
		final String flag = reader.getAttribute(TAG_NTYPE);
		Object[] first = null;
		final Vector items = new Vector(5, 5);
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch ((tag = reader.getTagCode())) {
					case 10256: {
						final Object[] record;
						if ((record = parseSearchBlock(reader, null, false, !reader.isEmptyElement())) != null) {
							final Object key = record[11];
							// Search blocks are kept only when they carry a LIST_START or LIST_END
							// marker; inputs are always kept.
							if (key != null) {
								addItem(items, record, key);
							}
						}
						break;
					}
					case 10262: {
						final Object[] record;
						if ((record = parseInput(reader, null)) != null) {
							addItem(items, record, record[7]);
						}
						break;
					}
					case 10277:
						first = parseListBlock(reader, null);
						break;
					case 10508:
						first = readLabelledItem(reader);
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == startTag) {
					items.trimToSize();
					final Object entry[] = new Object[8];
					entry[0] = new Integer(17);
					entry[1] = title;
					entry[3] = kind;
					entry[4] = code;
					entry[5] = first;
					// Slot 6 is TRUE only for TAG_NTYPE "1".
					entry[6] = CommonUtils.equalObjects("1", flag) ? Boolean.TRUE : Boolean.FALSE;
					entry[7] = items;
					return entry;
				}
			}
		}
	}

	private Object[] readPlacemark(final PayloadReader reader) throws IOException {
		// An empty element gives null before any attribute is read.
		if (reader.isEmptyElement()) {
			return null;
		}
		String title = reader.getAttribute(2049);
		String kind = reader.getAttribute(2048);
		String osnid = reader.getAttribute(TAG_OSNID);
		String attrStripColor = null;
		String description = null;
		String photoUrl = null;
		String ibid = null;
		String ntype = null;
		String fixed = null;
		String desc = null;
		String phone = null;
		String address = null;
		String note = null;
		Object[] decoration = null, links = null;
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			if (event == START_TAG) {
				switch (reader.getTagCode()) {
					case 10240:
						description = reader.getAttribute(TAG_LINE_STYLE);
						attrStripColor = reader.readText();
						break;
					case 10259:
						ibid = reader.getAttribute(TAG_NTYPE);
						ntype = reader.getAttribute(2048);
						fixed = reader.readText();
						break;
					case 10268:
						photoUrl = reader.readText();
						break;
					case 10277:
						links = parseListBlock(reader, null);
						break;
					case 10508:
						links = readLabelledItem(reader);
						break;
					case 10519:
						desc = reader.readText();
						break;
					case 10520:
						phone = reader.readText();
						break;
					case 10521:
						address = reader.readText();
						break;
					case 10522:
						note = reader.getAttribute(TAG_ONLY);
						if (!reader.isEmptyElement()) {
							decoration = parseAddressEntry(reader);
						}
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == 10524) {
					// Place slots: 0 kind 18, 1 title, 3 kind, 4 TAG_OSNID, 5 10240 text, 6 its
					// TAG_LINE_STYLE, 7 10268 text, 8 and 9 flags from the 10259 attributes, 10 to
					// 13 texts, 14 TAG_ONLY, 15 address, 16 list or labelled item.
					final Object[] place = new Object[17];
					place[0] = new Integer(18);
					place[1] = title;
					place[3] = kind;
					place[4] = osnid;
					place[5] = attrStripColor;
					place[6] = description;
					place[7] = photoUrl;
					place[8] = CommonUtils.equalObjects("1", ibid) ? Boolean.TRUE : null;
					place[9] = CommonUtils.equalObjects("fixed", ntype) ? Boolean.TRUE : null;
					place[10] = fixed;
					place[11] = desc;
					place[12] = phone;
					place[13] = address;
					place[14] = note;
					place[15] = decoration;
					place[16] = links;
					return place;
				}
			}
		}
	}

	private Object[] readFacets(final PayloadReader reader) throws IOException {
		Object facetA = null, facetB = null, facetC = null;
		// kind remembers the last facet tag seen; inputs, list blocks and labelled items that
		// follow fill that facet, and those before any facet tag are dropped.
		int kind = -1;
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			if (event == START_TAG) {
				switch (reader.getTagCode()) {
					case 10262: {
						final Object[] item;
						if ((item = parseInput(reader, null)) != null) {
							final String text = (String) item[6];
							if (kind == 10501) {
								facetA = text;
							} else if (kind == 10502) {
								facetB = text;
							} else if (kind == 10509) {
								facetC = text;
							}
						}
						break;
					}
					case 10277: {
						final Object[] item;
						if ((item = parseListBlock(reader, null)) != null) {
							if (kind == 10501) {
								facetA = item;
							} else if (kind == 10502) {
								facetB = item;
							} else if (kind == 10509) {
								facetC = item;
							}
						}
						break;
					}
					// Facet tags only switch the target; their children are then read by this same
					// loop.
					case 10501:
					case 10502:
					case 10509:
						kind = reader.getTagCode();
						break;
					case 10508: {
						final Object[] item;
						if ((item = readLabelledItem(reader)) != null) {
							if (kind == 10501) {
								facetA = item;
							} else if (kind == 10502) {
								facetB = item;
							} else if (kind == 10509) {
								facetC = item;
							}
						}
						break;
					}
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == 10500) {
					final Object[] facets = new Object[6];
					facets[0] = new Integer(19);
					facets[3] = facetA;
					facets[4] = facetB;
					facets[5] = facetC;
					return facets;
				}
			}
		}
	}

	private Object[] readQueryItem(final PayloadReader reader) throws IOException {
		final int startTag = reader.getTagCode();
		final String title = reader.getAttribute(2049);
		Object[] first = null, second = null;
		Object[] third = null, fourth = null;
		int flags = 0;
		Integer number = null;
		Object[] fifth = null;
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch ((tag = reader.getTagCode())) {
					case 10503:
						first = readSimpleItem(reader);
						break;
					case 10504: {
						String mode = reader.readText();
						// Map modes add 2 for hybrid and 1 for satellite while map adds nothing;
						// 10513 with "1" adds 0x4.
						if (CommonUtils.equalObjects("hybrid", mode)) {
							flags |= 2;
						} else if (CommonUtils.equalObjects("satellite", mode)) {
							flags |= 1;
						} else if (CommonUtils.equalObjects("map", mode)) {
							flags |= 0;
						}
						break;
					}
					case 10505:
						try {
							number = Integer.valueOf(reader.readText());
						} catch (NumberFormatException e) {
						}
						break;
					case 10506:
						fifth = readItemList(reader);
						break;
					case 10510:
						second = readSimpleItem(reader);
						break;
					case 10511:
						third = readSimpleItem(reader);
						break;
					case 10512:
						fourth = readSimpleItem(reader);
						break;
					case 10513:
						if (CommonUtils.equalObjects("1", reader.readText())) {
							flags |= 0x4;
						}
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == startTag) {
					// Points two and three are kept only when CommonUtils.isValidAddress accepts
					// them.
					if (!CommonUtils.isValidAddress(second, true)) {
						second = null;
					}
					if (!CommonUtils.isValidAddress(third, true)) {
						third = null;
					}
					// Query slots: 0 kind 20, 1 title, 3 start tag, 4 flags, 5 number, 6 to 9
					// points from 10503, 10512, 10510 and 10511, 10 item list.
					final Object[] query = new Object[11];
					query[0] = new Integer(20);
					query[1] = title;
					query[3] = new Integer(startTag);
					query[4] = new Integer(flags);
					query[5] = number;
					query[6] = first;
					query[7] = fourth;
					query[8] = second;
					query[9] = third;
					query[10] = fifth;
					return query;
				}
			}
		}
	}

	private Object[] readLabelledItem(final PayloadReader reader) throws IOException {
		final Object[] query = readQueryItem(reader);
		final Vector labels = new Vector();
		// The result imitates a kind 4 list block with action code 6 and style "new", so code that
		// handles list blocks also handles it; the label depends on whether the query has a second
		// or third point.
		if (query[8] == null && query[9] == null) {
			labels.addElement(new String[] {
					"label", TokenTable.tokenTable[1240] });
		} else {
			labels.addElement(new String[] {
					"label", TokenTable.tokenTable[1327] });
		}
		labels.trimToSize();
		final Object[] item = new Object[13];
		item[0] = new Integer(4);
		item[1] = query[1];
		item[2] = new Integer(-1);
		item[6] = labels;
		item[3] = new Integer(6);
		item[4] = "new";
		item[11] = query;
		return item;
	}

	private static Object[] readSimpleItem(final PayloadReader reader) {
		final String latitude = reader.getAttribute(2082);
		final String longitude = reader.getAttribute(2083);
		// A coordinate-only address: slot 0 {latitude, longitude}, slot 1 "", slot 5 a TokenTable
		// label; null unless isValidAddress accepts it.
		final Object[] item = new Object[17];
		item[0] = new String[] {
				latitude, longitude };
		item[1] = "";
		item[5] = TokenTable.tokenTable[817];
		if (CommonUtils.isValidAddress(item, true)) {
			return item;
		}
		return null;
	}

	private Object[] readItemList(final PayloadReader reader) throws IOException {
		final Vector entries = new Vector(10);
		final String name = reader.getAttribute(2100);
		final String sourceFlag = reader.getAttribute(2101);
		final String type = reader.getAttribute(2102);
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch (tag = reader.getTagCode()) {
					case 10507: {
						// At most 50 coordinate items are kept and the rest skipped; an empty list
						// gives null.
						if (entries.size() < 50) {
							final Object[] entry;
							if ((entry = readCoordinateItem(reader)) != null) {
								entries.addElement(entry);
							}
						} else {
							reader.skipElement();
						}
						break;
					}
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == 10506) {
					if (CommonUtils.isEmptyVector(entries)) {
						return null;
					}
					final Object[] entryArr = new Object[entries.size()];
					entries.copyInto(entryArr);
					final Object[] lobs = new Object[4];
					lobs[0] = name;
					// Slot 1 is FALSE only when attribute 2101 is "n".
					lobs[1] = CommonUtils.equalObjects("n", sourceFlag) ? Boolean.FALSE : Boolean.TRUE;
					lobs[2] = type;
					lobs[3] = entryArr;
					return lobs;
				}
			}
		}
	}

	private Object[] readCoordinateItem(final PayloadReader reader) throws IOException {
		final String label = reader.getAttribute(TAG_LINE_STYLE);
		final String latitude = reader.getAttribute(2082);
		final String longitude = reader.getAttribute(2083);
		Object[] body = null;
		String[] pair = null;
		String link = null;
		for (;;) {
			final int event;
			if ((event = reader.next()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch (tag = reader.getTagCode()) {
					case 10256: {
						final String first = reader.getAttribute(2060);
						final String second = reader.getAttribute(2071);
						pair = new String[] {
								first, second };
						break;
					}
					case 10262:
						link = reader.readText();
						break;
					case 10280:
						body = parseBlock(reader, null);
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagCode() == 10507) {
					// Latitude and longitude must parse as doubles; a missing one throws inside
					// the try and also gives null.
					try {
						Double.parseDouble(latitude);
						Double.parseDouble(longitude);
					} catch (Exception e) {
						return null;
					}
					final Object coord[] = new Object[6];
					coord[1] = label;
					coord[2] = pair;
					// Slot 3 holds the parsed block, or the link text when there is none.
					coord[3] = (body == null) ? link : body;
					coord[4] = latitude;
					coord[5] = longitude;
					return coord;
				}
			}
		}
	}

	private static Object[] readHeaderBodyEntry(PayloadReader reader) {
		final String ktype = reader.getAttribute(2104);
		final String kind = reader.getAttribute(2048);
		// Entries need a non-blank 2104 key and a kind of "header" or "body"; findEntries pairs
		// them by that key.
		if (CommonUtils.isBlank(ktype)) {
			return null;
		}
		if (!CommonUtils.equalObjects(kind, "header") && !CommonUtils.equalObjects(kind, "body")) {
			return null;
		}
		final Object[] entry = new Object[5];
		entry[0] = new Integer(21);
		entry[3] = kind;
		entry[4] = ktype;
		return entry;
	}






	// stored frontpage





	////////////////////////////////////////////////////////////////////////

	/**
	 * Parses the body of frontpage, result tree and fetch responses
	 */
	private Object[] parseResponse(TreeNode node, PayloadReader parser, Object[] data) throws IOException
	{
		// Defaults: no flags, 31536000 seconds (365 days) and no ETag; an expired entry passed as
		// data supplies its own flags, age and ETag instead.
		int cacheFlags = 0;
		int cacheSecs = 31536000;
		String localETag = null;

		if (data != null) 
		{
			cacheFlags = ((Integer) data[1]).intValue();
			cacheSecs = ((Integer) data[2]).intValue();
			localETag = (String) data[3];
		}

		int nextId = 0;
		String localCookie = null;
		boolean hasShortBody = false;
		Object[] metaHeaders = null;
		Vector entries = new Vector(5, 5);
		Vector extras = new Vector(5, 5);

		// The loop ends at the document end or as soon as the node is locked, so a cancelled
		// request returns what was parsed so far.
		int event;

		// parser events: 1 ends the document, 2 starts a tag, 3 ends a tag

		while (!node.isLocked() && (event = parser.next()) != 1)
		{
			if (event == 2) 
			{
				switch (parser.getTagCode()) 
				{
					// These envelope tags are entered rather than skipped, so their children reach
					// this same switch.
					case 10241 :
					case 10516 :
					case 10526 :
					{break;}

					// Attribute 2050 is a result code and the text a message; parseFetchResponse
					// reads them as data[2] and data[3].
					case 10244 :
					{
						nextId = parser.getIntAttribute(2050);
						localCookie = parser.readText();
						break;
					}

					// meta headers

					case 10525 : 
					{
						metaHeaders = readDirections(parser);
						break;
					}

					case 10250 :
					case 10296 :
					{
						// Attribute 2084 sets the cache age; a missing or bad value keeps the
						// previous one.
						try
						{
							cacheSecs = Integer.parseInt(parser.getAttribute(2084));
						}
						catch (NumberFormatException e) 
						{
							/* not changed */
						}
						parseElements(parser, entries, extras, null);
						break;
					}
					case 10291 : 
					{
						Object[] entry = parseNestedBlock(parser, null);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10292 : 
					{
						Object[] entry = parseForm(parser);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10297 : 
					{
						// Extras elements gather into extras, which is placed before all entries
						// at the end.
						parseElements(parser, extras, extras, null);
						break;
					}
					
					// 10517 only sets the short-body flag; its element is entered, not skipped.
					case 10517 :
						hasShortBody = true;
						break;

						default :
							parser.skipElement();
				}
			}
		}

		// Extras are inserted from last to first at index 0, so they keep their order ahead of the
		// entries.
		if (!CommonUtils.isEmptyVector(extras))
		{
			int index = extras.size();

			while (--index >= 0)
			{
				entries.insertElementAt(extras.elementAt(index), 0);
			}
		}

		if (metaHeaders != null) 
		{
			// caching parameters from the meta headers

			Vector headers = (Vector) metaHeaders[3];
			// Example: "max-age=60, no-cache" sets 60 seconds and flag 0x1; no-store adds 0x2 and
			// must-revalidate 0x4. Tokens are read from last to first.
			String cacheHeader = findPair("x_cache_control", headers);
			String etagHeader = findPair("x_etag", headers);

			if (!CommonUtils.isBlank(cacheHeader)) 
			{
				String[] tokens = CommonUtils.splitString(cacheHeader, ',');
				int index = tokens.length;

				while (--index >= 0) 
				{
					String token = tokens[index].trim();
					// For a name=value token other than max-age only the name is compared below;
					// the max-age token itself matches no flag.
					if (token.indexOf('=') != -1) 
					{
						String[] pair = CommonUtils.splitString(token, '=');
						if (pair.length == 2) 
						{
							if (CommonUtils.equalObjects("max-age", pair[0].trim())) 
							{
								try
								{
									cacheSecs = Integer.parseInt(pair[1].trim());
								}
								catch (NumberFormatException e) 
								{
									/* not changed */ 
								}
							}
							else 
							{
								token = pair[0];
							}
						}
					}

					if (CommonUtils.equalObjects("no-cache", token)) 
					{
						cacheFlags |= 0x01;
					}
					else if (CommonUtils.equalObjects("no-store", token)) 
					{
						cacheFlags |= 0x02;
					}
					else if (CommonUtils.equalObjects("must-revalidate", token)) 
					{
						cacheFlags |= 0x04;
					}
				}
			}

			// The meta ETag replaces the earlier one even when x_etag is absent, leaving null.
			localETag = etagHeader;

			// The meta record goes first, ahead of the extras.
			entries.insertElementAt(metaHeaders, 0);
		}

		// A short-body flag adds a kind 23 record at the end.
		if (hasShortBody) 
		{
			Object[] entry = new Object[3];
			entry[0] = new Integer(23);
			entries.addElement(entry);
		}

		entries.trimToSize();

		markShortBodies(entries);

		// Result: {entries, {flags, seconds, ETag}, Integer result code, message}; the middle
		// array becomes slots 1 to 3 of a stored entry.
		return new Object[] 
		{
			entries, new Object[] {new Integer(cacheFlags), new Integer(cacheSecs), localETag}, new Integer(nextId), localCookie };
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Checks for short bodied entries and updates their data
	 */
	private static void markShortBodies(Vector entries) 
	{
		// For each top-level kind 16 record from a 10288 options element (slot 3 equal to 3), its
		// title selects header and body entries; a header without a body gets its slot 3 set to
		// "short".
		int index = entries.size();

		while (--index >= 0) 
		{
			Object[] entry = (Object[]) entries.elementAt(index);
			Integer category = (Integer) entry[0];

			if (category.intValue() == 0x10) 
			{
				Integer type = (Integer) entry[3];

				if (type.intValue() == 3) 
				{
					Object[] bodyEntry, textEntry;
					Object[] iters = findEntries((String) entry[1], entries);
					bodyEntry = (Object[]) iters[0];
					textEntry = (Object[]) iters[1];

					if (bodyEntry != null && textEntry == null) 
					{
						bodyEntry[3] = "short";
					}
				}
			}
		}
	}

	private static final Object[] findEntries(String keyLabel, Vector entries) 
	{
		// Slot 0 of the result is the non-body (header) match and slot 1 the body match; kind 21
		// entries match on slot 4.
		Object[] resultsEntry = null;
		Object[] defaultEntry = null;

		int index = entries.size();

		// Scanning backwards leaves the match closest to the start of the vector.
		while (--index >= 0) 
		{
			Object[] field = (Object[]) entries.elementAt(index);
			int category = ((Integer) field[0]).intValue();

			if (category == 0x15) 
			{
				if (CommonUtils.equalObjects(keyLabel, field[4])) 
				{
					if (CommonUtils.equalObjects("body", field[3]))
					{
						resultsEntry = field;
					}
					else
					{
						defaultEntry = field;
					}
				}
			}
			else if (category == 0x0c) 
			{
				// Forms (kind 12, fields in slot 6) and nested blocks (kind 11, items in slot 5)
				// are searched recursively, and a nested match replaces one found so far.
				Object[] entryVector = findEntries(keyLabel, (Vector) field[6]);

				if (entryVector[0] != null) 
				{
					defaultEntry = (Object[]) entryVector[0];
				}

				if (entryVector[1] != null) 
				{
					resultsEntry = (Object[]) entryVector[1];
				}
			}
			else if (category == 0x0b)
			{
				Object[] entryVector = findEntries(keyLabel, (Vector) field[5]);

				if (entryVector[0] != null) 
				{
					defaultEntry = (Object[]) entryVector[0];
				}

				if (entryVector[1] != null) 
				{
					resultsEntry = (Object[]) entryVector[1];
				}
			}
		}

		return new Object[] 
		{defaultEntry, resultsEntry};
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Parses a set of xml entries
	 */
	public final Object[] parseEntries(PayloadReader parser, Vector entries) 
			throws IOException 
	{
		// Reads from the current start tag to its end tag with no extras and no parent data; the
		// return value is a form's list block, else null.
		return parseElements(parser, entries, null, null);
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Parses a set of xml entries
	 */
	private Object[] parseElements(PayloadReader parser, Vector entries, Vector extras, Object[] data)
			throws IOException 
	{

		Object[] furtherData = null;

		// The tag the reader is on when called is the one whose end tag stops the loop.
		int outerCategory = parser.getTagCode();

		for (;;) 
		{
			// parser events: 1 ends the document, 2 starts a tag, 3 ends a tag

			int event = parser.next();
			if (event == 1) 
			{
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			else if (event == 2) 
			{
				switch (parser.getTagCode()) 
				{

					case 10256 :
					{
						Object[] entry = parseSearchBlock(parser, data, false, !parser.isEmptyElement());
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10262 :
					{
						Object[] entry = parseInput(parser, data);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10277 :
					{
						Object[] chunk = parseListBlock(parser, data);
						// Inside a form a list block is the form's content and is returned, the
						// last one winning; elsewhere it becomes an entry.
						if (outerCategory != 10292) 
						{
							entries.addElement(chunk);
							break;
						}
						furtherData = chunk;
						break;
					}
					case 10280 :
					{
						Object[] entry = parseBlock(parser, data);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10281 :
					{
						entries.addElement(parseValue(parser, data));
						break;
					}
					case 10283 :
					{
						Object[] entry = parseGroup(parser, data);
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10285 : 
					{
						Object[] entry = parseCrossReference(parser, true);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					
					// Numeric-range tags are read as labelled items here, unlike in parseSection.
					case 10286 :
					case 10508 :
					{
						Object[] entry = readLabelledItem(parser);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10288 :
					{	
						String t = parser.getAttribute(2048);
						Object[] entry = null;
					
						// A 10288 element with type "options" is an attribution; any other is a
						// column pair.
						if (CommonUtils.equalObjects("options", t))
						{
							entry = readAttribution(parser);
						}
						else
						{
							entry = parseColumns(parser, data);
						}
						
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10289 :
					{
						Object[] entry = parseSpecial(parser);
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10290 :
					{
						Object[] entry = parseFlags(parser);
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10291 : 
					{
						Object[] entry = parseNestedBlock(parser, data);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10292 : 
					{
						Object[] entry = parseForm(parser);
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					// Form controls are read only directly inside a form; elsewhere they are
					// skipped.
					case 10293 : 
					{
						if (outerCategory != 10292) 
						{
							parser.skipElement();
						}
						else 
						{
							Object[] entry = parseFormControl(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
						}
						break;
					}		
					case 10297 : 
					{
						// Extras are gathered only when the caller passed an extras vector, and
						// nested extras go to the same vector.
						if (extras != null)
						{
							parseElements(parser, extras, extras, null);
						}
						else
						{
							parser.skipElement();
						}
						break;
					}

						case 10496 :
						{
							Object[] entry = readLocation(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						
						case 10524 :
						{
							Object[] entry = readPlacemark(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10499 : 
						{
							Object[] entry = readAttribution(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10500 :
						{
							Object[] entry = readFacets(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10497 : 
						{
							Object[] entry = readAttribution(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10525 :
						{
							entries.addElement(readDirections(parser));
							break;
						}
						case 10528 :
						{
							Object[] entry = readQuery(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}

						case 10515 :
						{
							Object[] entry = readHeaderBody(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
					
						case 10532 : 
						{
							Object[] entry = readHeaderBodyEntry(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10534 : 
						{
							Object[] entry = readSearchPayload(parser);
							if (entry != null) 
							{
								entries.addElement(entry);
							}
							break;
						}
						default :
							parser.skipElement();
				}
			}
			else if (event == 3 && parser.getTagCode() == outerCategory)
			{
				// Returns the form's content list block, or null outside forms.
				return furtherData;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////

	public final void execute(TreeNode node, DgwClient conn, WbxmlWriter request, PayloadReader response, int resultCode, Object[] data) throws Exception 
	{
	}

	////////////////////////////////////////////////////////////////////////

	public final String getName(TreeNode node) 
	{

		// Modes 3, 5, 6 and 7 report the name "frontpage" and the label "1.0.1"; other modes use
		// BaseManager's values.
		if (node.mode == 0x03 || node.mode == 0x05 
				 || node.mode == 0x06 || node.mode == 0x07) {
			return "frontpage";
		}

		return super.getName(node);
	}

	public final String getLabel(TreeNode node) {
		if (node.mode == 0x03 || node.mode == 0x05 
			|| node.mode == 0x06 || node.mode == 0x07) 
		{
			return "1.0.1";
		}

		return super.getLabel(node);
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Builds xml payload associated with the given network request
	 */
	public final byte[] buildPayload(TreeNode node) throws IOException 
	{
		Object[] attributes = node.attributes;
		byte[] result = null;

		// Each mode reads its own attribute layout, set where the node was queued; unknown modes
		// return null.
		switch (node.mode) 
		{
			case 0 : 
			{ 
				result = buildEmptyRequest();
				break;
			}
			// Mode 1 attributes come from fetchPage: {type, filter, filters, args, Long position,
			// Boolean refresh}; args is sent as the query text.
			case 1 : 
			{ 
				String queryString = (String) attributes[0];
				String searchToken = (String) attributes[1];
				Vector conditions = (Vector) attributes[2];
				String nextToken = (String) attributes[3];
				Long pageLong = (Long) attributes[4];

				result = buildPageRequest(queryString, searchToken, conditions, nextToken, pageLong);
				break;
			}
			case 2 : 
			case 3 : 
			{ 
				result = buildSearchRequest(node);
				break;
			}
			case 4 : 
			{ 
				String itemId = (String) attributes[0];
				String title = (String) attributes[1];
				Vector conditions = (Vector) attributes[2];

				result = buildQueryRequest(itemId, title, conditions);
				break;
			}
			case 5 : // frontpage

			{ 
				result = buildFrontPageRequest();
				break;
			}
			case 6 : 
			{ 
				result = encodeRequest(node);
				break;
			}
			case 7 : 
			{ 
				String itemId = (String) attributes[0];
				Vector conditions = (Vector) attributes[1];

				result = encodeQuery(itemId, conditions);
				break;
			}
		}

		return result;
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Parses the response payload associated with the given network request
	 */
	public final void parseBody(TreeNode node, InputStream response) throws IOException, ErrorCodeException 
	{

		// A null node is ignored; a null stream reports result 3 without parsing.
		if (node == null) return;

		if (response == null) 
		{
			failTask(node, 3, null);
			return;
		}

		Object[] attributes = node.attributes;

		// Each response is read as UTF-8 and routed by the same mode that built the request.
		PayloadReader parser = new PayloadReader();
		parser.setInput(response, "UTF-8");

		switch (node.mode) 
		{
			case 0 : 
			{ 
				parseSearchResponse(node, parser);
				break;
			}
			case 1 : 
			{ 

				String queryString = (String) attributes[0];
				String searchToken = (String) attributes[1];
				Vector conditions = (Vector) attributes[2];
				String nextToken = (String) attributes[3];
				Long pageLong = (Long) attributes[4];
				Boolean pendingFlag = (Boolean) attributes[5];

				parseResultsBody(node, parser, queryString, searchToken, conditions, nextToken, pageLong, pendingFlag);
				break;
			}

			case 5 : // frontpage

			{ 
				storeFrontPage(node, parser);
				break;
			}
			case 6 :
			{
				storeResultTree(node, parser);
				break;
			}
			case 2 : 
			case 3 : 
			{ 
				parseFetchResponse(node, parser);
				break;
			}
			case 4 : 
			{ 
				parseHttpStatus(node, parser);
				break;
			}
			case 7 : 
			{ // check result

				handleClear(node, parser);
				break;
			}
		}

	}

	private void parseSearchResponse(TreeNode node, PayloadReader parser) throws IOException 
	{

		// resultCode stays 0 unless the search was cancelled or its parameters were dropped
		// meanwhile.
		int resultCode = 0;
		boolean fire200 = false;
		boolean applied = false;

		// parsed set of values

		Vector localResultset = new Vector(2, 2);
		Vector keyValues = null;
		Object[] record;

		try 
		{
			int event;

			// openCount is raised inside try and lowered in finally, so hasPending is true exactly
			// while a search response is being parsed, exceptions included.
			openCount++;

			// get records, paging and search term

			while (!node.isLocked() && (event = parser.next()) != 1) 
			{

				if (event == 2) 
				{
					switch (parser.getTagCode()) 
					{

						// The envelope tag is entered rather than skipped so its children reach
						// this switch.
						case 10241 :
						break;

						case 10260 :
						keyValues = parseKeyValuePairs(parser);
						break;

						// search term

						case 10282 : 
						{ 
							String text = parser.readText();
							synchronized (lock3) 
							{
								searchText = text;
							}
							break;
						}

						case 10247 : 
						{ 
							record = parseSection(parser);

							// Header, main and extra sections return null from parseSection after
							// being stored, so only other sections reach the result set.
							if (node.isLocked() || record == null) 
							{
								break;
							}

							Long itemCount = (Long) record[2];

							// Sections reporting no items are dropped.
							if (itemCount != null && itemCount.longValue() != 0) 
							{
								localResultset.addElement(record);

								// Ad sections (keyTypeG) only advance adIndex by their item count
								// and take no part in the early answer.
								if (isTypeG((String) record[0])) 
								{
									Object[] throwaway = (Object[]) record[5];
									if (throwaway != null) 
									{
										synchronized (lock3) 
										{
											adIndex += throwaway.length;
										}
									}
								}
								else if (!fire200) 
								{
									// forward the first results before the rest is parsed

									synchronized (lock3) 
									{
										// The first other section is applied at once and the node
										// reported with 0, so callers can show results before the
										// rest is parsed; the key/value pairs seen so far go with
										// it.
										fire200 = true;
										if (cachedEntry != null)
										{
											applyResults(localResultset, keyValues);
										}
									}
									failTask(node, 0, null);
								}
							}
							break;
						}

						default : {
							parser.skipElement();
						}
					}
				}
			}

			localResultset.trimToSize();
			synchronized (lock3) 
			{

				// After parsing, a cancelled node or cleared parameters drop the results and
				// report 2; otherwise all sections are applied.
				if (node.isLocked() || cachedEntry == null) 
				{
					pendingResults = null;
					resultCode = 2;
				}
				else
				{
					applyResults(localResultset, keyValues);
					applied = true;
				}
			}
		}

		finally 
		{

			// pendingResults is cleared whenever the final apply did not happen, including after
			// an exception.
			if (!applied) 
			{
				pendingResults = null;
			}

			openCount--;

			// forward a copy of the request

			TreeNode responseData = node.copy();
			// The final report goes to a copy of the node with bit 0x8 cleared, so it follows any
			// early report on the node itself; a String payload is wrapped as {TRUE, payload}.
			responseData.flags &= ~8;

			if (responseData.payload instanceof String)
			{
				responseData.payload = new Object[]
				{Boolean.TRUE, responseData.payload};
			}

			failTask(responseData, resultCode, null);

		}
	}

	private void parseResultsBody(TreeNode node, PayloadReader parser, String queryString, String searchToken, Vector conditions, String nextToken, Long pageLong, Boolean pendingFlag) throws IOException {
		int event;
		// substituteCategory becomes 1 when the requested section has items.
		int substituteCategory = 0;

		Vector localResultset = new Vector(1, 1);
		Vector paging = null;
		Object[] record;

		while (!node.isLocked() && (event = parser.next()) != 1) 
		{

			if (event == 2) 
			{
				switch (parser.getTagCode()) 
				{

					case 10241 :
					break;

					case 10260 :
					paging = parseKeyValuePairs(parser);
					break;

					case 10247 : // list item

					{ 
						record = parseSection(parser);
						if (record != null) 
						{
							localResultset.addElement(record);
						}
						break;
					}

					default : {
						parser.skipElement();
					}
				}
			}
		}

		// connection hasn't been cancelled

		if (node.isLocked() || cachedEntry == null) 
		{
			failTask(node, 2, null);
			return;
		}

		// keep only the requested listing, remember the preferred one

		Object[] firstEntry = null;

		// Only the section matching the requested type and filter stays in the list; an ad section
		// (keyTypeG) is remembered in firstEntry and removed along with all others.
		if (localResultset.size() > 0) 
		{
			int b = 0;

			while (b < localResultset.size()) 
			{
				record = (Object[]) localResultset.elementAt(b);

				String newTag = (String) record[0];
				String newTitle = (String) record[1];

				if (newTag.equals(keyTypeG)) 
				{
					firstEntry = record;
				}
				else if (CommonUtils.equalObjects(queryString, newTag) 
						&& CommonUtils.equalObjects(searchToken, newTitle)) 
				{
					Object[] throwaway = (Object[]) record[5];
					if (throwaway != null && throwaway.length != 0) 
					{
						substituteCategory = 1;
					}

					b++;
					continue;
				}

				localResultset.removeElementAt(b);
			}
		}

		localResultset.trimToSize();

		int resultCode = 0;

		// request hasn't been cancelled -- access list cache

		synchronized (lock3) {

			if (node.isLocked() || cachedEntry == null) {
				resultCode = 2;
			}
			else if (substituteCategory == 0) {
				// With no items, a refresh reports 10; otherwise an empty chunk is cached at the
				// chunk start so fetchPage stops asking. Example: chunk size 10, position 14: (13
				// - 13 % 10) + 1 = 11.
				if (pendingFlag) 
				{
					resultCode = 10;
				}
				else
				{
					int routesIndex = (getCount(queryString) == 1) ? 9 : CacheConfig.chunkSize;

					long pendingIndex = (pageLong.longValue() - 1) - (pageLong.longValue() - 1) % routesIndex + 1;

					cacheChunk(queryString, searchToken, nextToken, conditions, pendingIndex, new Vector());
				}
			}
			else 
			{
				// With items, the section is cut into chunks from the requested position, its
				// parameters become cachedEntry slot 7, and an ad section is kept in cachedT with
				// its items added to adIndex.
				splitIntoChunks((Object[]) localResultset.elementAt(0), nextToken, conditions, pageLong.longValue());

				cachedEntry[7] = paging;
				if (firstEntry != null) 
				{

					cachedT = firstEntry;

					Object[] throwaway = (Object[]) cachedT[5];
					if (throwaway != null) 
					{
						adIndex += throwaway.length;
					}
				}
			}
		}

		// For types whose count field is 2 the result goes to a new 0xc9 node sharing the
		// callback; other types are reported on the request node.
		if (getCount(queryString) == 2) 
		{
			TreeNode retainer = TreeNode.createNode(0xc9);

			retainer.callbackRef = node.callbackRef;

			failTask(retainer, resultCode, null);
		}
		else 
		{
			failTask(node, resultCode, null);
		}
	}

	private void parseHttpStatus(TreeNode node, PayloadReader parser) throws IOException {

		int opCode = 0;
		int event;

		// Succeeds with 0 unless the event right after a 10242 start tag is a 10243 start tag,
		// which gives 12.
		while ((event = parser.next()) != 1) 
		{

			if (event == 2) 
			{
				switch (parser.getTagCode()) 
				{

					case 10241 : {
						break;
					}
					case 10242 :
					{
						boolean fail = ((event = parser.next()) == 2 && parser.getTagCode() == 10243);

						if (fail) {
							opCode = 12;
						}
						break;
					}
					default : {
						parser.skipElement();
					}
				}
			}
		}

		failTask(node, opCode, null);
	}

	private void parseFetchResponse(TreeNode node, PayloadReader parser) throws IOException, ErrorCodeException {
		// Attributes are the request record from search: {type, filter, strings, results, P1,
		// expired entry or null}.
		Object[] attributes = node.attributes;

		String metaTag, searchTitle;
		metaTag = (String) attributes[0];
		searchTitle = (String) attributes[1];
		Vector conditions = (Vector) attributes[2];
		Vector listKeys = (Vector) attributes[3];
		Object[] validationHeaders = (Object[]) attributes[5];

		// pick out relevant tokens

		Object[] data = parseResponse(node, parser, validationHeaders);

		Vector items = (Vector) data[0];
		Object[] chunkData = (Object[]) data[1];

		// parseResponse always sets slot 2, so this check always runs.
		if (data[2] != null) 
		{
			int resultCode = ((Integer) data[2]).intValue();

			// Code 0x868 with an expired entry reuses that entry's items (slot 7), which
			// storeEntry stores again with the new cache headers and time; without one it throws.
			if (resultCode == 0x868) 
			{
				if (validationHeaders == null) 
				{
					throw new ErrorCodeException(null, 0, resultCode, 0);
				}
				else 
				{
					items = (Vector) validationHeaders[7];
				}
			}
			else if (resultCode == 0x869) 
			{
				// Code 0x869 throws with the message text from data[3].
				throw new ErrorCodeException((String) data[3], 3, resultCode, 0);
			}
		}

		int resultCode = 0;

		// request hasn't been cancelled

		synchronized (lock3) {

			if (node.isLocked()) {
				resultCode = 2;
			}
			else {
				Object[] newItem = null;

				// The location stored with the entry is the one findCachedEntry compares on later
				// lookups.
				if (cachedEntry != null) {
					newItem = (Object[]) cachedEntry[3];
				}
				else if (AccountManager.hasLocation()) {
					newItem = AccountManager.getLocation();
				}

				// pass search data along

				storeEntry(metaTag, searchTitle, conditions, listKeys, newItem, items, chunkData);
			}

		}

		failTask(node, resultCode, null);
	}

	// frontpage

	private void storeFrontPage(TreeNode node, PayloadReader parser) throws IOException {
		Object[] data = parseResponse(node, parser, null);
		Vector items = (Vector) data[0];

		int resultCode = 0;

		// request hasn't been cancelled

		synchronized (lock3) {

			if (node.isLocked()) {
				resultCode = 2;
			}
			else {

				// The stored array has the layout getFavorites expects: {items, time in ms, TRUE
				// or null}.
				favorites = items;
				favoritesAt = System.currentTimeMillis();
				favoritesFlag = YGo.isSignedIn();

				Object[] newItem = new Object[3];
				newItem[0] = favorites;
				newItem[1] = new Long(favoritesAt);
				newItem[2] = favoritesFlag ? Boolean.TRUE : null;

				Storage.put("sfp", newItem, 0);
			}
		}

		failTask(node, resultCode, null);
	}

	private void storeResultTree(TreeNode node, PayloadReader parser) throws IOException {

		Object[] data = parseResponse(node, parser, null);
		Vector items = (Vector) data[0];

		int resultCode = 0;

		synchronized (lock3) {

			// request hasn't been cancelled

			if (node.isLocked()) {
				resultCode = 2;
			}
			else 
			{
				// routesKey is taken from the request's own parameters, so a later getRoutes with
				// the same pairs hits.
				routesKey = joinParams((Vector) node.attributes[0]);
				resultTree = items;
			}
		}

		failTask(node, resultCode, null);
	}

	private void handleClear(TreeNode node, PayloadReader parser) throws IOException {
		int event;
		int opCode = 0;

		// test to see if okay or not

		while ((event = parser.next()) != 1) 
		{
			if (event == 2) 
			{
				switch (parser.getTagCode()) 
				{
					case 10241 :
					break;

					case 10242 :
					{
						boolean fail = ((event = parser.next()) == 2 && parser.getTagCode() == 10243);

						if (fail) 
						{
							opCode = 12;
						}
						break;
					}
					default : {
						parser.skipElement();
					}
				}
			}
		}

		// The favorites are dropped only after a successful answer.
		if (opCode == 0) {
			clearFavorites();
		}
		failTask(node, opCode, null);
	}

	////////////////////////////////////////////////////////////////////////

	private byte[] buildEmptyRequest() throws IOException 
	{
		// The request builders share one pattern: a 1 KB growable buffer, a UTF-8 WbxmlWriter, the
		// request body, then flushOutput and flush before the bytes are taken.
		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeRequest(serializer);

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

	// request a specific chunk

	private byte[] buildPageRequest(String metaTag, String searchTitle, Vector conditions, String sorts, Long keyIndex) throws IOException 
	{
		// Asks for the items left up to the end of the chunk holding the position. Example: chunk
		// size 10, position 14: a = 13 and 13 % 10 = 3, so 7 items (14 to 20); position 11 asks
		// for 10.
		int chunkSize = getCount(metaTag) == 1 ? 9 : CacheConfig.chunkSize;

		// items left up to the end of the chunk

		long a = keyIndex.longValue() - 1;

		int trimIndex = chunkSize;
		if (a % chunkSize != 0) 
		{
			trimIndex = chunkSize - (int) (a % chunkSize);
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeClientRequest(serializer, metaTag, searchTitle, conditions, sorts, keyIndex.longValue(), trimIndex);

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

	private byte[] buildSearchRequest(TreeNode node) throws IOException 
	{
		Object[] attributes = node.attributes;

		String metaTag = (String) attributes[0];
		String searchTitle = (String) attributes[1];
		Vector conditions = (Vector) attributes[2];
		Vector listKeys = (Vector) attributes[3];
		String sorts = (String) attributes[4];
		Object[] validationHeaders = (Object[]) attributes[5];

		// An expired entry's ETag (slot 3) is sent so the server can answer with code 0x868
		// instead of repeating its items.
		String cookie = null;
		if (validationHeaders != null) 
		{
			cookie = (String) validationHeaders[3];
		}

		Object[] stateItem = null;
		boolean hasOverride = false;

		// The explicit-location flag comes from the parameters only; without them it is false.
		if (cachedEntry != null) 
		{
			stateItem = (Object[]) cachedEntry[3];
			hasOverride = Boolean.TRUE.equals(cachedEntry[4]);
		}
		else if (AccountManager.hasLocation()) 
		{
			stateItem = AccountManager.getLocation();
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeItem(serializer, metaTag, searchTitle, conditions, stateItem, hasOverride, listKeys, sorts, cookie);

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

	private byte[] buildQueryRequest(String metaTag, String searchTitle, Vector conditions) throws IOException 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeHeader(serializer, metaTag, searchTitle, conditions);

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

	private byte[] buildFrontPageRequest() throws IOException 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		// The front page request is the headers alone, with no query and no location, closed by
		// the single endTag.
		writeHeaders(serializer, 2131, null, null, false);
		serializer.endTag();

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}



    private Object[] pageRecord;
    /**
     * Record key that lookup falls back to, from configuration slot 9.
     */
    private String defaultKey;
    private String keyTypeS;
    /**
     * Configuration slot 0; this key always reports type code 4 and levels 4.
     */
    private String pinnedKey;
    private String keyTypeE;
    /**
     * Index into the configuration records of lastKey's record, valid only while config is
     * unchanged.
     */
    private int lastIndex;

    // ==================== Requests (WBXML) ====================

    private byte[] encodeRequest(TreeNode node) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        final WbxmlWriter ww = new WbxmlWriter();
        ww.start(baos, "UTF-8");
        final Vector pairs = (Vector) node.attributes[0];
        final String tagKey = findPair("id", pairs);
        final String count = findPair("number", pairs);
        ww.startTagCode(10240);
        // state is BaseManager's request counter; each request takes its current value as id and
        // advances it.
        ww.attrNamed(2049, "" + (state++));
        ww.attrNamed(2053, version);
        ww.attrNamed(2048, "getpreferences");
        ww.textElement(10278, tagKey);
        // The number element is sent only when non-blank.
        if (!CommonUtils.isBlank(count)) {
            ww.textElement(10518, count);
        }
        ww.endTag();
        ww.flushOutput();
        ww.flush();
        return baos.toByteArray();
    }

    private byte[] encodeQuery(String keySpec, Vector query) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        final WbxmlWriter ww = new WbxmlWriter();
        ww.start(baos, "UTF-8");
        ww.startTagCode(10240);
        ww.attrNamed(2049, "" + (state++));
        ww.attrNamed(2053, version);
        ww.attrCodePair(2048, 2048);
        ww.startTagCode(10242);
        ww.startTagCode(10243);
        ww.attrNamed(2048, "setpreference");
        ww.textElement(10278, keySpec);
        // Every pair is sent, x_invalidate included, unlike in writeParams; a null name is written
        // as "null" by the string concatenation.
        for (final Enumeration e = query.elements(); e.hasMoreElements();) {
            final String[] hf = (String[]) e.nextElement(); // 0: name 1: value
            ww.startTagCode(10261);
            ww.attrNamed(2063, "" + hf[0]);
            ww.text(hf[1]);
            ww.endTag();
        }
        ww.endTag();
        ww.endTag();
        ww.endTag();
        ww.flushOutput();
        ww.flush();
        return baos.toByteArray();
    }

    // ==================== Caches ====================

    /**
     * Discards cached page data at the requested granularity.
     *
     * @param level bit mask selecting which caches to discard
     */
    public final void clearCaches(int level) {
        // Every call drops config and the lookup memo, so the next lookup reloads configuration;
        // the bits below select further clearing and can be combined.
        this.config = null;
        this.lastKey = null;
        // Bit 1: full reset of parameters, sections, chunk cache, history, favorites and routes.
        if ((level & 1) != 0) {
            synchronized (this.lock3) {
                this.pendingResults = null;
                this.mainSection = null;
                this.pageExtras = null;
                this.headerSection = null;
                this.cachedT = null;
                this.cachedEntry = null;
                if (null != this.cache) this.cache.clear();
                if (null != this.history) this.history.setSize(0);
                this.favorites = null;
                this.favoritesAt = -1L;
                this.resultTree = null;
                this.nextToken = null;
            }
        }
        // Bit 2: trims the chunk cache with trimTo(1) and drops parameters, history, routes and
        // favorites, keeping sections and pending results.
        if ((level & 2) != 0) {
            synchronized (this.lock3) {
                if (null != this.cache) this.cache.trimTo(1);
                this.cachedEntry = null;
                if (null != this.history) this.history.setSize(0);
                this.resultTree = null;
                this.nextToken = null;
                this.favorites = null;
                this.favoritesAt = -1L;
            }
        }
        // Bit 4: drops only the parameters and history.
        if ((level & 4) != 0) {
            synchronized (this.lock3) {
                this.cachedEntry = null;
                if (null != this.history) this.history.setSize(0);
            }
        }
        // Bit 8: removes history entries flagged no-cache or no-store (slot 1 bits 0x3), walking
        // backwards so removals skip nothing.
        if ((level & 8) != 0) {
            synchronized (this.lock3) {
                if (null != this.history) {
                    for (int i = this.history.size(); --i >= 0; ) {
                        final Object[] en = (Object[]) this.history.elementAt(i);
                        if ((((Integer) en[1]).intValue() & 0x3) != 0) {
                            this.history.removeElementAt(i);
                        }
                    }
                }
            }
        }
        // Bit 0x10 clears what bit 2 clears plus sections, pending results, searchText and
        // pageRecord, then returns.
        if ((level & 0x10) != 0) {
            synchronized (this.lock3) {
                if (null != this.cache) this.cache.trimTo(1);
                this.cachedEntry = null;
                if (null != this.history) this.history.setSize(0);
                this.pageRecord = null;
                this.pendingResults = null;
                this.mainSection = null;
                this.pageExtras = null;
                this.headerSection = null;
                this.cachedT = null;
                this.searchText = null;
                this.resultTree = null;
                this.nextToken = null;
                this.favorites = null;
                this.favoritesAt = -1L;
            }
            return;
        }
    }

    // ==================== Feature gate ====================

    public static final boolean isRestricted() {
        // initStatics runs first in each static accessor so the flags are loaded before use.
        PageTagParser.initStatics();
        return PageTagParser.dirty;
    }

    /**
     * @return {@code true} if enabled or restricted
     */
    public static final boolean isEnabled2() {
        PageTagParser.initStatics();
        return PageTagParser.dirty || PageTagParser.enabled;
    }

    /**
     * Stores the enabled flag; ignored while restricted.
     *
     * @param value {@code true} to enable
     */
    public static final void setEnabled(boolean value) {
        PageTagParser.initStatics();
        // While restricted the value is neither stored nor persisted, so isEnabled2 stays true.
        if (!PageTagParser.dirty) {
            PageTagParser.enabled = value;
            Storage.setSetting(36, PageTagParser.enabled ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    private static final void initStatics() {
        if (!PageTagParser.initDone) {
            PageTagParser.initDone = true;
            // Restricted is the default until the record says otherwise: a 16-slot section 1
            // record with Boolean TRUE at slot 1 lifts it.
            PageTagParser.dirty = true;
            Object[] rec = null;
            final Vector v = new Vector();
            YGo.instance.config.loadSection(1, v);
            if (v.size() == 1) rec = (Object[]) v.elementAt(0);
            if (null != rec && rec.length == 16) {
                final Boolean p = (Boolean) rec[1];
                if (null != p) {
                    PageTagParser.dirty = !p.booleanValue();
                }
            }
            Object oo;
            // enabled comes from setting 36, true when unset, and is forced true while restricted.
            if ((oo = Storage.getSetting(36)) instanceof Boolean) {
                PageTagParser.enabled = ((Boolean) oo).booleanValue();
            } else {
                PageTagParser.enabled = true;
            }
            if (PageTagParser.dirty) PageTagParser.enabled = true;
            // cacheSeq resumes from the stored "src" value, or 0 when missing.
            if ((oo = Storage.get("src")) instanceof Integer) {
                PageTagParser.cacheSeq = ((Integer) oo).intValue();
            } else {
                PageTagParser.cacheSeq = 0;
            }
        }
    }

    /**
     * Advances the stored sequence number and drops the current results.
     */
    public final void bumpSession() {
        // The sequence wraps to 0 after 16777215 (0xFFFFFF). Changing it orphans every stored slp
        // entry; history is not keyed by it, so clearCaches(4) empties history and drops the
        // parameters.
        if (++PageTagParser.cacheSeq > 16777215) PageTagParser.cacheSeq = 0;
        Storage.put("src", new Integer(PageTagParser.cacheSeq), 2);
        clearCaches(4);
    }


    // ==================== Record accessors ====================

    /**
     * Returns the type code of the record for the given key.
     *
     * @param key key to look up
     * @return type code
     */
    public final int getTypeCode(String key) {
        // pinnedKey and keyTypeE give 4, keyTypeS 7; otherwise slot 1 of the key's own record is
        // used without default fallback, with 100 subtracted from codes of 100 and more, so 102
        // gives 2. No record gives 4.
        if (null != this.pinnedKey && this.pinnedKey.equals(key)) {
            return 4;
        }
        if (isTypeS(key)) return 7;
        if (isTypeE(key)) return 4;
        final Object[] rec = lookup(key, false);
        if (null != rec) {
            final Integer code = (Integer) rec[1];
            if (null != code) {
                final int value = code.intValue();
                if (value < 100) return value;
                return value - 100;
            }
        }
        return 4;
    }

    private boolean isKnownKey(String key) {
        // keyTypeA and keyTypeB always count as known; other keys need slot 12 TRUE in their
        // record or the default one.
        if (key.equals(keyTypeA)) return true;
        if (key.equals(keyTypeB)) return true;
        return getBoolean(key, 12);
    }

    /**
     * Reads a boolean field of the record for the given key.
     *
     * @param key   key to look up
     * @param field field index
     * @return field value, {@code false} if missing
     */
    public final boolean getBoolean(String key, int field) {
        // Falls back to the default record; a missing record or null slot gives false.
        final Object[] rec = lookup(key, true);
        if (null == rec) return false;
        final Boolean p = (Boolean) rec[field];
        return (null == p) ? false : p.booleanValue();
    }

    public final boolean isTypeC(String key) {
        return CommonUtils.equalObjects(key, keyTypeC);
    }

    public final boolean isTypeS(String key) {
        return CommonUtils.equalObjects(key, keyTypeS);
    }

    public final boolean isTypeD(String key) {
        return CommonUtils.equalObjects(key, keyTypeD);
    }

    public final boolean isTypeE(String key) {
        return CommonUtils.equalObjects(key, keyTypeE);
    }

    public final boolean isTypeG(String key) {
        return CommonUtils.equalObjects(key, keyTypeG);
    }

    /**
     * Reads the count field of the record for the given key.
     *
     * @param key key to look up
     * @return count, 1 if missing
     */
    public final int getCount(String key) {
        // Slot 11, default 1. Count 1 selects nine-item chunks, count 2 sends parseResultsBody's
        // report to a new node, and only counts 1 and 2 are cut into chunks by
        // flushPendingEntries.
        final Object[] rec = lookup(key, true);
        Integer c = null;
        if (null != rec) c = (Integer) rec[11];
        return (null == c) ? 1 : c.intValue();
    }

    /**
     * Returns the first-stage level for the given key.
     *
     * @param key key to inspect
     * @return level
     */
    public final int getFirstLevel(String key) {
        // pinnedKey gives 4, keyTypeD 5, keyTypeS and keyTypeE 0; otherwise slot 13 of the record
        // or the default record, defaulting to 1. Because alwaysTrue returns true, a value of 3 is
        // returned unchanged.
        if (null != this.pinnedKey && this.pinnedKey.equals(key)) {
            return 4;
        }
        if (isTypeD(key)) return 5;
        if (isTypeS(key)) return 0;
        if (isTypeE(key)) return 0;
        final Object[] rec = lookup(key, true);
        if (null != rec) {
            final Integer i = (Integer) rec[13];
            if (null != i) {
                if (i.intValue() == 3 && !alwaysTrue()) return 1;
                return i.intValue();
            }
        }
        return 1;
    }

    /**
     * Like {@link #getFirstLevel} but reports the second-stage level.
     *
     * @param key key to inspect
     * @return level
     */
    public final int getSecondLevel(String key) {
        // Same rules as getFirstLevel with slot 15 and a default of 2.
        if (null != this.pinnedKey && this.pinnedKey.equals(key)) {
            return 4;
        }
        if (isTypeD(key)) return 5;
        if (isTypeS(key)) return 0;
        if (isTypeE(key)) return 0;
        final Object[] rec = lookup(key, true);
        if (null != rec) {
            final Integer i = (Integer) rec[15];
            if (null != i) {
                if (i.intValue() == 3 && !alwaysTrue()) return 2;
                return i.intValue();
            }
        }
        return 2;
    }

    /**
     * Reads a string field of the record for the given key, without falling back
     * to the default record.
     *
     * @param key   key to look up
     * @param field field index
     * @return field value or {@code null}
     */
    public final String getString(String key, int field) {
        // No fallback: a key without its own record gives null.
        final Object[] rec = lookup(key, false);
        if (null != rec) return (String) rec[field];
        return null;
    }

    /**
     * Returns the entry for the given key; the key {@code keyTypeA} reads it from
     * the configuration record itself.
     *
     * @param key key to look up
     * @return entry or {@code null}
     */
    public final GridCell findEntry(String key) {
        // keyTypeA reads slot 5 of the configuration record itself; other keys read slot 6 of
        // their record or the default one.
        if (CommonUtils.equalObjects(key, keyTypeA)) {
            loadRecord();
            if (null == this.config) {
                return null;
            }
            if (this.config.length != 16) return null;
            return (GridCell) this.config[5];
        }
        return getEntry(key, 6);
    }

    /**
     * Reads an entry field of the record for the given key.
     *
     * @param key   key to look up
     * @param field field index
     * @return entry or {@code null}
     */
    public final GridCell getEntry(String key, int field) {
        final Object[] rec = lookup(key, true);
        if (null != rec) return (GridCell) rec[field];
        return null;
    }

    // ==================== Formatting ====================

    /**
     * Formats a value with the format string stored in a field of the record.
     *
     * @param key      key to look up
     * @param rawValue value to format
     * @param field    field holding the format string
     * @return formatted text or {@code null}
     */
    public final String formatValue(String key, long rawValue, int field) {
        String sf;
        String ftxt = null;
        // The format text gets the value as %1 via formatLong and the current query as %2; a
        // missing format gives null.
        final Object[] rec = lookup(key, true);
        if (null != rec) ftxt = (String) rec[field];
        if (null != ftxt) {
            final Object[] args = new Object[2];
            sf = formatLong(rawValue);
            args[0] = sf;
            args[1] = getQuery();
            sf = CommonUtils.formatString(ftxt, args);
        } else {
            sf = null;
        }
        return sf;
    }

    /**
     * Returns the icon width to use for the given key.
     *
     * @param key key to check
     * @return width
     */
    public final int getLevelA(String key) {
        Object[] rec;
        // A null key or no record gives the standard icon width.
        if (null == key || null == (rec = lookup(key, true))) {
            return ResourceConfig.iconWidth;
        }
        String sf;
        int[] dim;
        // A size code in slot 19 that resolveSize recognizes wins; an unknown code leaves -1 and
        // falls through.
        if (null != (sf = (String) rec[19]) && (dim = resolveSize(sf, -1, -1))[0] != -1) {
            return dim[0];
        }
        Integer iLocal;
        // Otherwise type codes of 100 and more use the mini thumbnail width.
        return (null != (iLocal = (Integer) rec[1]) && 100 <= iLocal.intValue()) ? ResourceConfig.iconWidthMiniThumb : ResourceConfig.iconWidth;
    }

    /**
     * Returns the icon height to use for the given key.
     *
     * @param key key to check
     * @return height
     */
    public final int getLevelB(String key) {
        Object[] rec;
        if (null == key || null == (rec = lookup(key, true))) {
            return ResourceConfig.iconHeight;
        }
        String sf;
        int[] dim;
        if (null != (sf = (String) rec[19]) && (dim = resolveSize(sf, -1, -1))[1] != -1) {
            return dim[1];
        }
        Integer iLocal;
        return (null != (iLocal = (Integer) rec[1]) && 100 <= iLocal.intValue()) ? ResourceConfig.iconHeightMiniThumb : ResourceConfig.iconHeight;
    }

    /**
     * Formats a value, switching to millions with one decimal at one million and above.
     *
     * @param value value to format
     * @return formatted value
     */
    public static final String formatLong(long value) {
        // Millions with one truncated decimal: 2549999 gives the arguments "2" and "5" to the
        // TokenTable format; smaller values print whole.
        if (value >= 1000000L) {
            return CommonUtils.formatString(TokenTable.tokenTable[1358], new Object[]{Long.toString(value / 1000000L), Long.toString(value % 1000000L / 100000L)});
        }
        return Long.toString(value);
    }

    /**
     * Finds the value paired with a name in a vector of {@code {name, value}} arrays.
     *
     * @param key   name to find
     * @param pairs pairs to search
     * @return value or {@code null}
     */
    public static final String findPair(String key, Vector pairs) {
        // The first pair whose name matches wins; a null key or vector gives null.
        if (null != key && null != pairs) {
            for (final Enumeration e = pairs.elements(); e.hasMoreElements();) {
                final String[] pair = (String[]) e.nextElement();
                if (key.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    // Finds the record for a key, remembering the last hit; optionally falls back to the default key.
    private Object[] lookup(String key, boolean fallback) {
        // A null key gives null without loading configuration.
        if (null != key) {
            loadRecord();
            if (null == this.config || this.config.length != 16) {
                return null;
            }
            final Vector records = (Vector) this.config[13];
            if (null != records && records.size() > 0) {
                // The memo returns the remembered index without comparing keys again; clearCaches
                // resets lastKey whenever it drops config, which keeps the index valid.
                if (CommonUtils.equalObjects(key, this.lastKey)) {
                    return (Object[]) records.elementAt(this.lastIndex);
                }
                // Only 20-slot records count; scanning from the end, the last record with the key
                // is found first.
                for (int i = records.size(); --i >= 0; ) {
                    final Object[] rec = (Object[]) records.elementAt(i);
                    if (null != rec && rec.length == 20 && key.equals(rec[0])) {
                        this.lastKey = key;
                        this.lastIndex = i;
                        return rec;
                    }
                }
            }
            // The fallback goes one level deep: the default key is looked up without fallback, and
            // the default key itself never falls back.
            if (fallback && !CommonUtils.equalObjects(key, this.defaultKey)) {
                return lookup(this.defaultKey, false);
            }
        }
        return null;
    }

    /**
     * Loads under lock3 and only while config is null; section 1 must yield exactly one record,
     * else config stays null and is tried again on the next call.
     */
    private void loadRecord() {
        synchronized (this.lock3) {
            if (null == this.config) {
                final Vector v = new Vector();
                YGo.instance.config.loadSection(1, v);
                if (v.size() == 1) {
                    this.config = (Object[]) v.elementAt(0);
                }
            }
        }
    }

    /**
     * @return the fourth element of the page record, or {@code null}
     */
    public final Object[] getRecordTail() {
        if (null == this.pageRecord) return null;
        return (Object[]) this.pageRecord[3];
    }

    /**
     * Returns today's date text, computed once.
     *
     * @return date text
     */
    public final String getDateText() {
        // Formats today's date once; reset and replaceParams clear it, and applyResults or
        // restoreState may set it from the server instead.
        if (null == this.dateCache) {
            this.dateCache = CommonUtils.formatDate(new Date(), false);
        }
        return this.dateCache;
    }

    // ==================== Header / section formatting ====================

    private void writeHeader(  WbxmlWriter writerLocal,   String tagLocal,   String fieldName,   Vector filters) throws IOException {
        // Mode 4 request: a record of type 2048, then 10242 and 10243 wrappers with the type, the
        // filter and the strings; the three endTags close 10243, 10242 and the record.
        writeRecordHeader(2048, writerLocal);
        writerLocal.startTagCode(10242);
        writerLocal.startTagCode(10243);
        writerLocal.attrCodePair(2048, 2080);
        if (null != tagLocal) {
            writerLocal.startTagCode(10259);
            writerLocal.text(tagLocal);
            writerLocal.endTag();
        }
        if (null != fieldName) {
            writerLocal.startTagCode(10259);
            writerLocal.attrCodePair(2075, 2059);
            writerLocal.text(fieldName);
            writerLocal.endTag();
        }
        writeFilters(writerLocal, filters, null, null, false);
        writerLocal.endTag();
        writerLocal.endTag();
        writerLocal.endTag();
    }

    /**
     * Builds display text from a spec of letter pairs after its first character: 'L' picks
     * the large text, 'S' the small text, the second letter selects the style, and an
     * optional digit may follow.
     *
     * @param spec      layout spec
     * @param largeText text for 'L' entries
     * @param smallText text for 'S' entries
     * @param style     style value inserted into the markup
     * @return built text
     */
    public static final StringBuffer buildText(  String spec,   String largeText,    String smallText,   int style) {
        final StringBuffer b = new StringBuffer(50);
        final int length = spec.length();
        int pos = 1;
        boolean firstLine = true;
        // Characters are read in pairs after the first, and an optional digit after a pair sets a
        // text size. Example: spec "xLBSN2" writes the large text after the M marker, a newline,
        // then the small text after the CT style marker wrapped in S:2 and S0.
        while (pos + 1 < length) {
            final char c = Character.toUpperCase(spec.charAt(pos++));
            final char fmode = Character.toUpperCase(spec.charAt(pos++));
            char digit = '\0';
            // Uppercasing leaves a digit unchanged; a non-digit stays unconsumed and starts the
            // next pair.
            if (pos < length && Character.isDigit(digit = Character.toUpperCase(spec.charAt(pos)))) {
                ++pos;
            }
            String t;
            if (c == 'L') {
                t = largeText;
            } else if (c == 'S') {
                t = smallText;
            } else continue;
            // Pairs with other letters or with empty texts are skipped and add no newline.
            if (null == t || t.length() == 0) continue;
            if (!firstLine) b.append('\n');
            if (fmode == 'G') {
                b.append("\u001bCT:3\u001b");
            } else if (fmode == 'B') {
                b.append("\u001bM\u001b");
            } else if (fmode == 'X') {
                // Mode X puts the first word after the M marker and the rest after the style
                // marker; without a space the whole text follows the M marker.
                b.append("\u001bM\u001b");
                final int space = t.indexOf(' ');
                if (-1 != space) {
                    b.append(t.substring(0, space));
                    b.append("\u001bCT:").append(style).append("\u001b");
                    t = t.substring(space);
                }
            } else {
                b.append("\u001bCT:").append(style).append("\u001b");
            }
            if (Character.isDigit(digit)) {
                b.append("\u001bS:").append(digit).append("\u001b");
            }
            b.append(t);
            if (Character.isDigit(digit)) {
                b.append("\u001bS0\u001b");
            }
            firstLine = false;
        }
        // When nothing was written a single space is returned, so the buffer is never empty.
        if (firstLine) b.append(' ');
        return b;
    }

    /**
     * Builds the display text for a section in one of several layouts.
     *
     * @param layout     layout 0 to 7
     * @param headline   first text (may be null)
     * @param subhead    second text (may be null)
     * @param detail     third text (may be null)
     * @param thirdLine  fourth text (may be null)
     * @param score      score passed to {@link #buildReplyBuffer} in layout 1
     * @param scoreCount count passed to {@link #buildReplyBuffer} in layout 1
     * @param asIcon     compact form flag
     * @return array with exactly two ({@code String, AdScreen[]}) entries
     */
    public static final Object[] formatSection(
             int layout,
             String headline,
             String subhead,
             String detail,
            String thirdLine,
             String score,
            String scoreCount,
            boolean asIcon) {
        // fc is colour 3 as hex text, used by the FC markers.
        final String fc = Integer.toHexString(TextRenderer.getColor(3));
        final boolean hasHeadline = null != headline && headline.length() != 0;
        final boolean hasSubhead = null != subhead && subhead.length() != 0;
        final boolean hasDetail = null != detail && detail.length() != 0;
        final boolean hasThirdLine = null != thirdLine && thirdLine.length() != 0;
        final StringBuffer contents = new StringBuffer(150);
        GridCell[] ai = null;
        // asIcon drops lower lines in most layouts; layout 0 with subhead and detail keeps the
        // subhead and drops the detail.
        switch (layout) {
            case 0:
                if (hasHeadline) {
                    contents.append("\u001bM\u001b");
                    contents.append(headline);
                    contents.append("\u001bm\u001b");
                }
                if (hasSubhead && hasDetail) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("\u001bS:1\u001b");
                    contents.append("\u001bm\u001b");
                    contents.append(subhead);
                    contents.append("\u001bS0\u001b");
                    if (!asIcon) {
                        contents.append('\n');
                        contents.append("\u001bFC:").append(fc).append('\u001b');
                        contents.append("\u001bS:2\u001b");
                        contents.append(detail);
                        contents.append("\u001bS0\u001b");
                        contents.append("\u001bFC\u001b");
                    }
                } else if (hasSubhead && !hasDetail) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("\u001bm\u001b");
                    if (asIcon) contents.append("\u001bS:1\u001b");
                    else contents.append("\u001bS:2\u001b");
                    contents.append(subhead);
                    contents.append("\u001bS0\u001b");
                } else if (!hasSubhead && hasDetail) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("\u001bFC:").append(fc).append('\u001b');
                    contents.append("\u001bS:2\u001b");
                    contents.append(detail);
                    contents.append("\u001bS0\u001b");
                    contents.append("\u001bFC\u001b");
                }
                break;

            // Layout 1 starts with the star row from buildReplyBuffer using base index 1 and keeps
            // its icons.
            case 1:
                final Object[] result = buildReplyBuffer(score, scoreCount, 1, false);
                ai = (GridCell[]) result[1];
                contents.append(result[0]);
                contents.append('\n');
                if (hasHeadline) {
                    contents.append("\u001bM\u001b");
                    contents.append(headline);
                    contents.append("\u001bm\u001b");
                }
                if (!asIcon && hasSubhead) {
                    contents.append('\n');
                    contents.append("\u001bS:1\u001b");
                    contents.append("\u001bm\u001b");
                    contents.append(subhead);
                    contents.append("\u001bS0\u001b");
                }
                break;

            case 2:
                if (hasHeadline) {
                    contents.append("\u001bS:1\u001b");
                    contents.append("\u001bM\u001b");
                    contents.append(headline);
                    contents.append("\u001bS0\u001b");
                }
                break;

            case 3:
                if (hasHeadline) {
                    contents.append("\u001bM\u001b");
                    contents.append(headline);
                    contents.append("\u001bm\u001b");
                }
                if (hasSubhead) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("\u001bS:1\u001b");
                    contents.append("\u001bm\u001b");
                    contents.append(subhead);
                    contents.append("\u001bS0\u001b");
                }
                if (!asIcon && hasDetail) {
                    if (hasHeadline || hasSubhead) contents.append('\n');
                    contents.append("\u001bS:2\u001b");
                    contents.append(detail);
                    contents.append("\u001bS0\u001b");
                }
                break;

            case 4:
                if (hasHeadline) {
                    contents.append("\u001bM\u001b");
                    contents.append(headline);
                    contents.append("\u001bm\u001b");
                }
                if (!asIcon && hasSubhead) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("\u001bS:1\u001b");
                    contents.append("\u001bm\u001b");
                    contents.append(subhead);
                    contents.append("\u001bS0\u001b");
                }
                break;

            case 5:
                if (hasHeadline) {
                    contents.append("\u001bM\u001b");
                    contents.append(headline);
                    contents.append("\u001bm\u001b");
                }
                if (hasSubhead) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("\u001bS:1\u001b");
                    contents.append("\u001bm\u001b");
                    contents.append(subhead);
                    contents.append("\u001bS0\u001b");
                }
                // In layout 5 the third line shows unless asIcon is set and a subhead is present.
                if (hasThirdLine && (!asIcon || !hasSubhead)) {
                    if (hasHeadline || hasSubhead) contents.append('\n');
                    contents.append("\u001bFC:").append(fc).append('\u001b');
                    contents.append("\u001bS:2\u001b");
                    contents.append(thirdLine);
                    contents.append("\u001bS0\u001b");
                    contents.append("\u001bFC\u001b");
                }
                break;

            case 6:
                if (hasHeadline) {
                    contents.append("\u001bM\u001b");
                    contents.append(headline);
                    contents.append("\u001bm\u001b");
                }
                if (hasThirdLine) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("\u001bm\u001b");
                    if (asIcon) contents.append("\u001bS:1\u001b");
                    else contents.append("\u001bS:2\u001b");
                    contents.append(thirdLine);
                    contents.append("\u001bS0\u001b");
                }
                break;

            case 7:
                if (hasHeadline) {
                    contents.append("\u001bM\u001b");
                    contents.append(headline);
                    contents.append("\u001bm\u001b");
                }
                if (!asIcon && hasSubhead) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("\u001bS:1\u001b");
                    contents.append("\u001bm\u001b");
                    contents.append(subhead);
                    contents.append("\u001bS0\u001b");
                }
                break;

            default:
                break;
        }
        // Slot 0 of the icon array stays null and the star icons follow from slot 1, so markers
        // I:1 to I:4 with base 1 name the four icons; layouts without icons return a one-slot
        // array holding null.
        final int qb = null == ai ? 1 : ai.length + 1;
        final GridCell[] ai2 = new GridCell[qb];
        if (null != ai) System.arraycopy(ai, 0, ai2, 1, ai.length);
        return new Object[]{contents.toString(), ai2};
    }

    /**
     * Builds a row of five icons for a score: full, partial and empty cells, or five
     * unavailable cells when the score does not parse, followed by the count if positive.
     *
     * @param score      score text
     * @param countText  count text (may be null)
     * @param format     base icon index
     * @param mir        use the short markup form
     * @return array with exactly two ({@code String, AdScreen[]}) entries
     */
    public static final Object[] buildReplyBuffer(String score, String countText, int format, boolean mir) {
        // Icons load once and are shared; ResourceConfig.symbolSize is read only on that first
        // call.
        if (null == defaultCells) {
            defaultCells = new GridCell[4];
            defaultCells[0] = IconLoader.load("yicon://symbols/star_full", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            defaultCells[1] = IconLoader.load("yicon://symbols/star_half", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            defaultCells[2] = IconLoader.load("yicon://symbols/star_empty", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            defaultCells[3] = IconLoader.load("yicon://symbols/star_none", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
        }

        // A null or non-numeric score keeps -1 and gives five "none" icons (format + 3).
        double val = -1;
        try {
            val = Double.parseDouble(score);
        } catch (final Exception ex) {
            // not a number
        }
        final StringBuffer contents = new StringBuffer(50);
        if (val < 0) {
            for (int i = 0; i < 5; ++i) {
                if (mir) contents.append("{I:").append(format + 3).append('}');
                else contents.append("\u001bI:").append(format + 3).append('\u001b');
            }
            return new Object[]{contents.toString(), defaultCells};
        }

        // Example: "3.5" gives three full icons (format), one half (format + 1) and one empty
        // (format + 2); scores above 5 give only full icons, since the empty loop then has nothing
        // to add.
        int hits = 0;
        while (val >= 1) {
            if (mir) {
                contents.append("{I:").append(format).append('}');
            } else {
                contents.append("\u001bI:").append(format).append('\u001b');
            }
            val -= 1;
            hits += 1;
        }

        if (val > 0) {
            if (mir) {
                contents.append("{I:").append(format + 1).append('}');
            } else {
                contents.append("\u001bI:").append(format + 1).append('\u001b');
            }
            hits += 1;
        }

        for (int i = 5 - hits; i-- > 0; ) {
            if (mir) {
                contents.append("{I:").append(format + 2).append('}');
            } else {
                contents.append("\u001bI:").append(format + 2).append('\u001b');
            }
        }

        // A positive count follows in parentheses, coloured with colour 3 unless mir is set.
        if (null != countText) {
            int index = -1;
            try {
                index = Integer.parseInt(countText);
            } catch (final NumberFormatException nfe) {
                // not a number
            }
            if (index > 0) {
                if (mir) {
                    contents.append(" (").append(index).append(')');
                } else {
                    contents.append("\u001bFC:").append(Integer.toHexString(TextRenderer.getColor(3))).append('\u001b');
                    contents.append(" (");
                    contents.append(index);
                    contents.append(")");
                    contents.append("\u001bFC\u001b");
                }
            }
        }
        return new Object[]{contents.toString(), defaultCells};
    }



    public static final int getTileWidth() {
        // Tile sizes follow the ResourceConfig.searchAdvertisementSize codes S2, S3 and S4, with a
        // smaller default for any other value; getTileHeight uses the same codes.
        if (CommonUtils.equalObjects("S2", ResourceConfig.searchAdvertisementSize))
            return 156;
        else if (CommonUtils.equalObjects("S3", ResourceConfig.searchAdvertisementSize))
            return 221;
        else if (CommonUtils.equalObjects("S4", ResourceConfig.searchAdvertisementSize))
            return 320;
        else
            return 113;
    }

    public static final int getTileHeight() {
        if (CommonUtils.equalObjects("S2", ResourceConfig.searchAdvertisementSize))
            return 21;
        else if (CommonUtils.equalObjects("S3", ResourceConfig.searchAdvertisementSize))
            return 30;
        else if (CommonUtils.equalObjects("S4", ResourceConfig.searchAdvertisementSize))
            return 44;
        else
            return 16;
    }

    public static final Object[] makeResultRecord(PageTagParser resultManager, Object[] pageState, int tabIndex,
            boolean flatten) {
        // pageState slots read: 0 type, 1 filter, 2 copied as is, 3 tabs, 5 tab tree, 6 widget
        // state.
        if (pageState != null) {
            String query = null;
            String fallbackTitle = null;
            Vector tabs = null;
            Object[] tabState = null;
            query = (String) pageState[0];
            fallbackTitle = (String) pageState[1];
            tabs = (Vector) pageState[3];
            tabState = (Object[]) pageState[5];
            Vector layoutList = new Vector();
            Object[] tree = null;
            // With flatten, the first cached page from fetchPage is used; on a miss fetchPage also
            // queues a fetch on a new root node, and the tab tree is used meanwhile.
            if (flatten) {
                Vector candidates = resultManager.fetchPage(TreeNode.createRootNode(), query, fallbackTitle, null, null, 1L, false);
                if ((candidates == null) || (candidates.size() == 0)) {
                    tree = tabState;
                    collectEntries(tabIndex, tree, layoutList);
                } else {
                    Object[] firstEntry = (Object[]) (Object[]) candidates.elementAt(0);
                    collectEntries(-1, (Object[]) firstEntry[5], layoutList);
                }
            } else {
                tree = tabState;
                collectEntries(tabIndex, tree, layoutList);
            }
            layoutList.trimToSize();
            Object[] record = null;
            // Record slots: 0 current query, 1 pageState slot 2, 2 tabs, 3 collected entries, 4
            // type, 5 filter, 6 to 9 widget state, 11 this manager.
            record = new Object[12];
            record[11] = resultManager;
            record[0] = resultManager.getQuery();
            record[1] = pageState[2];
            record[2] = tabs;
            record[3] = layoutList;
            record[4] = query;
            record[5] = fallbackTitle;
            Object[] widgetState = null;
            widgetState = (Object[]) pageState[6];
            if (widgetState != null) {
                record[6] = widgetState[0];
                record[7] = widgetState[1];
                // Widget slots 2 and 3 are copied only when slots 1 and 2 are both set.
                if ((widgetState[1] != null) && (widgetState[2] != null)) {
                    record[8] = widgetState[2];
                    record[9] = widgetState[3];
                }
            }
            return record;
        }
        return null;
    }

    // Adds one entry per selected tab (all tabs when tabIndex is -1): items, next and previous URL, extra data.
    private static final void collectEntries(int tabIndex, Object[] tabs, Vector entries) {
        if ((tabs == null) || (tabs.length == 0))
            return;
        for (int a = 0; a < tabs.length; a++) {
            Object[] tabRecord = (Object[]) (Object[]) tabs[a];
            if ((tabIndex == -1) || (a == tabIndex)) {
                Vector items = (Vector) tabRecord[3];
                Object[] paginationState = null;
                String nextUrl = null;
                String prevUrl = null;
                paginationState = (Object[]) tabRecord[4];
                // Next and previous URLs come from slot 6 of the tab's pagination record and only
                // when its slot 4 is a String.
                if (paginationState != null) {
                    paginationState = (Object[]) paginationState[6];
                    if ((paginationState != null) && (paginationState[4] instanceof String)) {
                        nextUrl = (String) paginationState[4];
                        prevUrl = (String) paginationState[6];
                    }
                }
                Object[] entry = new Object[4];
                entry[0] = items;
                entry[1] = nextUrl;
                entry[2] = prevUrl;
                entry[3] = tabRecord[5];
                entries.addElement(entry);
            }
        }
    }

    public static final Object[] loadSnapshot() {
        Object stored = null;
        // Setting 37 counts only when it is an array that CommonUtils.isValidAddress accepts.
        stored = Storage.getSetting(37);
        if ((!(stored instanceof Object[]))
                || (!CommonUtils.isValidAddress((Object[]) stored, true)))
            return null;
        return (Object[]) stored;
    }

    public static final void saveSnapshot(Object[] snapshot) {
        // Invalid snapshots are ignored; valid ones go to the account manager and to setting 37.
        if (!CommonUtils.isValidAddress(snapshot, true))
            return;
        AccountManager.getInstance(true)
                .store(snapshot, TreeNode.createDefaultNode(0), null, true);
        Storage.setSetting(37, snapshot);
    }

    public final boolean isPrimaryPage() {
        // Page kinds compare the current type against keys from configuration section 2 or set
        // type strings.
        return CommonUtils.equalObjects(getType(), district);
    }

    public final boolean isSecondaryPage() {
        return CommonUtils.equalObjects(getType(), secondaryPageKey);
    }

    private boolean isSearchByCategory() {
        return CommonUtils.equalObjects(getType(), "local/search_by_category");
    }

    public final boolean isToday() {
        return CommonUtils.equalObjects(getType(), "today");
    }

    public final boolean isCalendar() {
        return ((CommonUtils.equalObjects(getType(), "calendar"))
                || (CommonUtils.equalObjects(getType(), "calendar/agenda")) || (CommonUtils
                .equalObjects(getType(), "calendar/day")))
                || (CommonUtils.equalObjects(getType(), "calendar/week"));
    }

    public final boolean isAddressBook() {
        return (CommonUtils.equalObjects(getType(), "addressbook"))
                || (CommonUtils.equalObjects(getType(), "addressbook/all"));
    }

    public final Vector getClusteredParams() {
        if (cachedEntry != null) {
            // Both builders return null without parameters, so callers must handle null.
            Vector params = buildBaseParams();
            params.addElement(new String[] { "search_type", "clustered" });
            return params;
        }
        return null;
    }

    public final Vector getCategorizedParams(String category, String subcategory, long offset) {
        if (cachedEntry != null) {
            Vector params = buildBaseParams();
            params.addElement(new String[] { "search_type", "categorized" });
            params.addElement(new String[] { "cat", category });
            params.addElement(new String[] { "subcat", subcategory });
            params.addElement(new String[] { "offset", Long.toString(offset) });
            return params;
        }
        return null;
    }

    /**
     * Parameter order: query, context, language, region, then state, city, zip, street, lat and
     * lon from address slots 2, 1, 6, 3 and 0, then the remaining filter pairs.
     */
    private Vector buildBaseParams() {
        Vector params = new Vector();
        params.addElement(new String[] { "query", (String) cachedEntry[0] });
        params.addElement(new String[] { "context", (String) cachedEntry[1] });
        params.addElement(new String[] { "language", CommonUtils.getLanguageTag() });
        params.addElement(new String[] { "region", YGo.language });
        if (cachedEntry[3] instanceof Object[]) {
            Object[] curAddr = (Object[]) cachedEntry[3];
            String[] latlon = (String[]) curAddr[0];
            params.addElement(new String[] { "state", (String) curAddr[2] });
            params.addElement(new String[] { "city", (String) curAddr[1] });
            params.addElement(new String[] { "zip", (String) curAddr[6] });
            params.addElement(new String[] { "street", (String) curAddr[3] });
            params.addElement(new String[] { "lat", latlon[0] });
            params.addElement(new String[] { "lon", latlon[1] });
        }
        // Filter pairs for location, name, x_term or x_date are left out because the address and
        // query already supply them; the rest follow in reverse order.
        if (cachedEntry[2] instanceof Vector) {
            Vector oldParams = (Vector) cachedEntry[2];
            for (int a = oldParams.size(); a-- > 0;) {
                String[] param = (String[]) oldParams.elementAt(a);
                if ((!"lat".equals(param[0])) && (!"lon".equals(param[0]))
                        && (!"city".equals(param[0]))
                        && (!"state".equals(param[0]))
                        && (!"zip".equals(param[0])) && (!"name".equals(param[0]))
                        && (!"street".equals(param[0]))
                        && (!"x_term".equals(param[0]))
                        && (!"x_date".equals(param[0]))) {
                    params.addElement(new String[] { param[0], param[1] });
                }
            }
        }
        return params;
    }

    // Joins name/value pairs as "name=value|name=value".
    private static String joinParams(Vector params) {
        // Example: {("a","1"), ("b","2")} gives "a=1|b=2"; null or empty gives "". Order counts,
        // so the same pairs in another order make another key.
        StringBuffer joined = new StringBuffer(50);
        if (params != null) {
            Enumeration enu = params.elements();
            while (enu.hasMoreElements()) {
                String[] pair = (String[]) enu.nextElement();
                joined.append(pair[0]).append('=').append(pair[1]).append('|');
            }
            if (joined.length() > 0)
                joined.setLength(joined.length() - 1);
        }
        return joined.toString();
    }

    public final void evictEntry(String cacheKey, String query, Vector params, String sessionToken, long pageOffset) {
        // Nothing to do without a cache; the key uses cacheChunk's order: type, filter, offset,
        // marker, params.
        if ((cache == null) || (cache.isEmpty()))
            return;
        String key = CommonUtils.formatString("%1#%2#%3#%4#%5", new Object[] { cacheKey, query,
                Long.toString(pageOffset), sessionToken, joinParams(params) });
        cache.remove(key);
    }

    public final String getLabel() {
        loadRecord();
        // Configuration slot 12, or null without a 16-slot record.
        if ((config == null) || (config.length != 16))
            return null;
        return (String) config[12];
    }

    public final boolean hasPending() {
        // True while at least one parseSearchResponse runs.
        if (openCount > 0)
            return true;
        return false;
    }

    public final boolean isGenericPage() {
        // Generic means none of the special page kinds: secondary, primary, today, search by
        // category or calendar.
        return (((!isSecondaryPage()) && (!isPrimaryPage()) && (!isToday()) && (!isSearchByCategory())) && (!isCalendar()));
    }

    public final boolean isNotCalendar() {
        return !isCalendar();
    }

    public final void clearSnapshot() {
        synchronized (lock3) {
            // Forces the next findCachedEntry to search history and Storage with the age check
            // instead of returning lastEntry.
            lastEntry = null;
        }
    }

    public static final void recordSearch(String query, String searchType, Vector additionalParams, Vector resultTabs) {
        // The stored entry and the history matches for the search are removed first.
        storeRecord(query, searchType, joinParams(additionalParams), resultTabs);
        Vector recents = (Vector) Storage.get("s.lp");
        if (recents != null) {
            boolean modified = false;
            // Recent entries whose slot 0 equals the x_reference value get time 0 and are written
            // back only if one changed.
            String refId = findPair("x_reference", additionalParams);
            // Reset the timestamp of every last-place entry that refers to this search.
            for (int a = recents.size(); a-- > 0;) {
                Object[] entry = (Object[]) (Object[]) recents.elementAt(a);
                if (CommonUtils.equalObjects(entry[0], refId)) {
                    entry[1] = new Long(0);
                    modified = true;
                }
            }
            if (modified)
                Storage.put("s.lp", recents, 1);
        }
    }

    private static void storeRecord(String query, String searchType, String historyKey, Vector resultTabs) {
        // The key is composeCacheKey(query, searchType, historyKey, joined resultTabs), the same
        // layout buildCacheKey uses for type, filter, strings and results.
        Storage.remove(composeCacheKey(query, searchType, historyKey, joinParams(resultTabs)));
        // History is cleaned only when an instance exists; getInstance(false) never creates one
        // here.
        PageTagParser resultManager = getInstance(false);
        if (resultManager != null)
            resultManager.removeHistoryEntry(historyKey);
    }

    private final void removeHistoryEntry(String key) {
        synchronized (lock3) {
            if (history == null)
                return;
            // Walks backwards so removals do not skip entries; entries match on their joined
            // strings, slot 6.
            for (int a = history.size(); a-- > 0;) {
                Object[] entry = (Object[]) (Object[]) history.elementAt(a);
                Vector params = (Vector) entry[6];
                String rkey = joinParams(params);
                if (key.equals(rkey)) {
                    history.removeElementAt(a);
                }
            }
        }
    }

    private void writeRecordHeader(int typeCode, WbxmlWriter ws) throws IOException {
        // Opens the record element with the request id, the version and the type code; the element
        // stays open for the caller.
        ws.startTagCode(10240);
        ws.attrNamed(2049, new StringBuffer().append("").append(state++).toString());
        ws.attrNamed(2053, version);
        ws.attrCodePair(2048, typeCode);
    }

    private void applyResults(Vector params, Vector resultTabs) {
        // Callers hold lock3 and have checked cachedEntry; the sections are first cut into chunks,
        // then kept as pendingResults.
        flushPendingEntries(params);
        pendingResults = params;
        cachedEntry[7] = resultTabs;
        String query = (String) cachedEntry[0];
        // An empty query takes the server's x_term.
        if ((query == null) || (query.length() == 0)) {
            String xTerm = findPair("x_term", resultTabs);
            if (xTerm != null)
                cachedEntry[0] = xTerm;
        }
        // A valid address in the parameters replaces the location and clears the explicit flag,
        // slot 4.
        Object[] addr = CommonUtils.parseAddressFields(resultTabs);
        if (CommonUtils.isValidAddress(addr, true)) {
            cachedEntry[3] = addr;
            cachedEntry[4] = null;
        }
        String xDate = findPair("x_date", resultTabs);
        if (xDate != null)
            dateCache = xDate;
        // nextToken becomes x_tracking_id, or null when absent.
        nextToken = findPair("x_tracking_id", resultTabs);
    }

    public final void onTaskDone(TreeNode command, int chainIndex) {
        // Completes the command with result 0.
        failTask(command, 0, null);
    }

    private static boolean alwaysTrue() {
        // Constant true, so the branches that test it always take the true path.
        return true;
    }

    public final String findValue(Object[] state, String excludeValue) {
        // Reads slot 7 of a kind 3 block, its attributes list.
        return findValueIn((Vector) (Vector) state[7], excludeValue);
    }

    private String findValueIn(Vector params, String excludeValue) {
        if (CommonUtils.isEmptyVector(params))
            return null;
        Enumeration enu = params.elements();
        while (enu.hasMoreElements()) {
            Object object = enu.nextElement();
            if ((object instanceof Vector)) {
                String result = findValueIn((Vector) (Vector) object, excludeValue);
                if (result != null)
                    return result;
            } else if ((object instanceof Object[])) {
                Object[] resultPair = (Object[]) (Object[]) object;
                int kind = ((Integer) resultPair[0]).intValue();
                // An input's trimmed text is returned when it is non-blank and differs from
                // excludeValue; a blank excludeValue makes every input fail this test.
                if (kind == 1) {
                    String value = (String) resultPair[6];
                    if (value != null)
                        value = value.trim();
                    if ((!CommonUtils.isBlank(excludeValue))
                            && (!CommonUtils.isBlank(value)) && (!value.equals(excludeValue)))
                        return value;
                } else if (kind == 3) {
                    // Blocks are searched in attributes, special, groups order; grouped items,
                    // held as vectors, are searched depth first.
                    String xValue = findValueIn((Vector) resultPair[7], excludeValue);
                    if (xValue != null)
                        return xValue;
                    String dValue = findValueIn((Vector) resultPair[8], excludeValue);
                    if (dValue != null)
                        return dValue;
                    String wValue = findValueIn((Vector) resultPair[6], excludeValue);
                    if (wValue != null)
                        return wValue;
                }
            }
        }
        return null;
    }

    public final byte[] findBytes(Object[] state) {
        return findBytesIn((Vector) (Vector) state[7]);
    }

    private byte[] findBytesIn(Vector params) {
        if (CommonUtils.isEmptyVector(params))
            return null;
        Enumeration enu = params.elements();
        while (enu.hasMoreElements()) {
            Object object = enu.nextElement();
            if ((object instanceof Vector)) {
                byte[] rawBytes = findBytesIn((Vector) (Vector) object);
                if (rawBytes != null)
                    return rawBytes;
            } else if ((object instanceof Object[])) {
                Object[] resultPair = (Object[]) (Object[]) object;
                int kind = ((Integer) resultPair[0]).intValue();
                Object[] pair = null;
                // Only kind 0 search blocks without subtitles (slot 9 null) supply bytes; kind 3
                // blocks are searched in attributes, special, groups order.
                if (kind == 0)
                    pair = resultPair;
                else if (kind == 3) {
                    byte[] data = findBytesIn((Vector) resultPair[7]);
                    if (data != null)
                        return data;
                    data = findBytesIn((Vector) resultPair[8]);
                    if (data != null)
                        return data;
                    data = findBytesIn((Vector) resultPair[6]);
                    if (data != null)
                        return data;
                }
                if ((pair == null) || (pair[9] != null))
                    continue;
                Object mediaValue = pair[4];
                String dimensions = (String) pair[13];
                // Byte payloads are returned as they are; string payloads are loaded by
                // IconLoader.loadBytes with slot 13 and the size from slot 8's code, defaulting to
                // the regular square size.
                if ((mediaValue instanceof byte[]))
                    return (byte[]) mediaValue;
                if ((mediaValue instanceof String)) {
                    int[] size = resolveSize((String) pair[8], ResourceConfig.widthRisq, ResourceConfig.heightRisq);
                    int width = size[0];
                    int height = size[1];
                    // Images larger than the large square size are skipped.
                    if ((width > ResourceConfig.widthLisq)
                            || (height > ResourceConfig.heightLisq))
                        continue;
                    return IconLoader.loadBytes((String) mediaValue, dimensions, true, null,
                            width, height, false);
                }
            }
        }
        return null;
    }

    public static Object[] loadRecords(int listId) {
        // Lists are stored under "r." followed by the list id, for example "r.3".
        String key = CommonUtils.formatString("r.%1", new Object[] { Integer.toString(listId) });
        return (Object[]) Storage.get(key);
    }

    public final void saveRecords(int listId, boolean dryRun, String type, String value, String key, String listType, Vector payload) {
        // A record is {type, value, key, listType}; an old one matches on value and listType.
        Object[] record = { type, value, key, listType };
        Object[] records = loadRecords(listId);
        Object[] updated = null;
        int foundIndex = -1;
        if ((records == null) || (records.length == 0)) {
            records = new Object[1];
            records[0] = record;
            updated = records;
        } else {
            String firstValue = null;
            // The search runs from the end and stops at the first match.
            for (int a = records.length; (a-- > 0) && (foundIndex == -1);) {
                Object[] oldRecord = (Object[]) records[a];
                if (CommonUtils.equalObjects(record[1], oldRecord[1])) {
                    if (CommonUtils.equalObjects(record[3], oldRecord[3])) {
                        firstValue = (String) oldRecord[0];
                        foundIndex = a;
                    }
                }
            }
            // A dry run that finds a match only refreshes the recent list and writes nothing.
            if ((dryRun) && (foundIndex != -1)) {
                if ((listType != null) && (payload != null))
                    updateRecentList(listType, payload);
                return;
            }
            // A null type inherits the old record's type.
            if ((record[0] == null) && (firstValue != null))
                record[0] = firstValue;
            // The new record goes first; an old copy is dropped, and the list holds at most 50.
            if (foundIndex == -1) {
                // Example: with 50 stored and no match, the new array has 50 slots and the oldest
                // is dropped; with a match at index 2 of 5, slots 1 and 2 get records 0 and 1, and
                // slots 3 and 4 keep records 3 and 4.
                updated = new Object[Math.min(50, records.length + 1)];
                System.arraycopy(records, 0, updated, 1, (updated.length - 1));
            } else {
                updated = new Object[records.length];
                System.arraycopy(records, 0, updated, 1, foundIndex);
                System.arraycopy(records, (foundIndex + 1), updated, (foundIndex + 1),
                        ((records.length - foundIndex) - 1));
            }
            updated[0] = record;
        }
        String key2 = CommonUtils.formatString("r.%1", new Object[] { Integer.toString(listId) });
        Object newVersions = updated;
        Storage.put(key2, newVersions, 2);
        if ((listType != null) && (payload != null)) {
            updateRecentList(listType, payload);
        }
    }

    private static void updateRecentList(String listType, Vector payload) {
        Vector local = new Vector(10, 10);
        for (int a = 0; a < payload.size(); a++) {
            Object element = payload.elementAt(a);
            Object[] object = (Object[]) element;
            // Kind 14 cross references are copied with slot 4 set to 2094, leaving the payload's
            // own records unchanged.
            if ((((Integer) object[0]).intValue()) != 14)
                local.addElement(object);
            else {
                Object[] copy = new Object[8];
                System.arraycopy(object, 0, copy, 0, 8);
                copy[4] = new Integer(2094);
                local.addElement(copy);
            }
        }
        Vector recents = (Vector) Storage.get("s.lp");
        if (local.size() == 0) {
            // Nothing to store: only refresh the timestamp of the latest matching entry.
            if (recents != null) {
                for (int a = recents.size(); a-- > 0;) {
                    Object resultPair = recents.elementAt(a);
                    Object[] pair = (Object[]) resultPair;
                    if (CommonUtils.equalObjects(pair[0], listType)) {
                        pair[1] = new Long(System.currentTimeMillis());
                        break;
                    }
                }
            }
        } else {
            // A new entry is {listType, now in ms, copied items}.
            Object[] newEntry = { listType, new Long(System.currentTimeMillis()), local };
            if (recents != null) {
                recents.addElement(newEntry);
                // Drop older entries of the same list type, keeping the one just added.
                for (int a = recents.size(); a-- > 0;) {
                    Object[] pair = (Object[]) recents.elementAt(a);
                    if ((a < (recents.size() - 1))
                            && (CommonUtils.equalObjects(pair[0], listType)))
                        recents.removeElementAt(a);
                }
            } else {
                recents = new Vector();
                recents.addElement(newEntry);
            }
            // At most 50 entries are kept, dropping the oldest from the front.
            while (recents.size() > 50) {
                recents.removeElementAt(0);
            }
            recents.trimToSize();
        }
        Storage.put("s.lp", recents, 1);
    }

    // Maps an image size code to width and height; unknown or blank codes keep the defaults.
    public static int[] resolveSize(String sizeKey, int defaultWidth, int defaultHeight) {
        // Codes are lower-cased, so "LISQ" matches "lisq".
        if (sizeKey != null)
            sizeKey = sizeKey.toLowerCase();
        int width = defaultWidth;
        int height = defaultHeight;
        if (CommonUtils.isBlank(sizeKey)) {}
        else if (CommonUtils.equalObjects("sisq", sizeKey)) {
            width = ResourceConfig.widthSisq;
            height = ResourceConfig.heightSisq;
        } else if (CommonUtils.equalObjects("risq", sizeKey)) {
            width = ResourceConfig.widthRisq;
            height = ResourceConfig.heightRisq;
        } else if (CommonUtils.equalObjects("lisq", sizeKey)) {
            width = ResourceConfig.widthLisq;
            height = ResourceConfig.heightLisq;
        } else if (CommonUtils.equalObjects("xisq", sizeKey)) {
            width = ResourceConfig.widthXisq;
            height = ResourceConfig.heightXisq;
        } else if (CommonUtils.equalObjects("siwi", sizeKey)) {
            width = ResourceConfig.widthSiwi;
            height = ResourceConfig.heightSiwi;
        } else if (CommonUtils.equalObjects("riwi", sizeKey)) {
            width = ResourceConfig.widthRiwi;
            height = ResourceConfig.heightRiwi;
        } else if (CommonUtils.equalObjects("liwi", sizeKey)) {
            width = ResourceConfig.widthLiwi;
            height = ResourceConfig.heightLiwi;
        } else if (CommonUtils.equalObjects("xiwi", sizeKey)) {
            width = ResourceConfig.widthXiwi;
            height = ResourceConfig.heightXiwi;
        } else if (CommonUtils.equalObjects("s", sizeKey)) {
            width = ResourceConfig.widthSisq;
            height = ResourceConfig.heightSisq;
        } else if (CommonUtils.equalObjects("sw", sizeKey)) {
            width = ResourceConfig.widthSiwi;
            height = ResourceConfig.heightSiwi;
        } else if (CommonUtils.equalObjects("d", sizeKey)) {
            width = ResourceConfig.widthSiwi;
            height = ResourceConfig.heightSiwi;
        } else if (CommonUtils.equalObjects("dw", sizeKey)) {
            width = ResourceConfig.widthSiwi;
            height = ResourceConfig.heightSiwi;
        } else if (CommonUtils.equalObjects("m", sizeKey)) {
            width = ResourceConfig.iconWidthMiniThumb;
            height = ResourceConfig.iconHeightMiniThumb;
        } else if (CommonUtils.equalObjects("mw", sizeKey)) {
            width = ResourceConfig.iconWidthMiniThumb;
            height = ResourceConfig.iconHeightMiniThumb;
        } else if (CommonUtils.equalObjects("t", sizeKey)) {
            width = ResourceConfig.widthLisq;
            height = ResourceConfig.heightLisq;
        } else if (CommonUtils.equalObjects("tl", sizeKey)) {
            width = ResourceConfig.widthLiwi;
            height = ResourceConfig.heightLiwi;
        } else if (CommonUtils.equalObjects("b", sizeKey)) {
            width = getTileWidth();
            height = getTileHeight();
        } else if (CommonUtils.equalObjects("l", sizeKey)) {
            width = ResourceConfig.searchPanelImageMaxWidth;
            height = ResourceConfig.searchPanelImageMaxHeight;
        }
        return new int[] { width, height };
    }

    public static int parseColor(String colorKey) {
        if (colorKey != null)
            colorKey = colorKey.toLowerCase();
        // Named colours give set RGB values; "subdued" shares the grey and "important" the red
        // value, dark and light read configured backgrounds, positive and negative parse hex text
        // from TokenTable, and anything else gives -1.
        if (CommonUtils.equalObjects("gargoyle_grey", colorKey))
            return 0x191919;
        else if ((CommonUtils.equalObjects("asphalt_grey", colorKey))
                || (CommonUtils.equalObjects("grey", colorKey)))
            return 0x4D4D4D;
        else if ((CommonUtils.equalObjects("action_red", colorKey))
                || (CommonUtils.equalObjects("red", colorKey)))
            return 13369344;
        else if ((CommonUtils.equalObjects("ink_blue", colorKey))
                || (CommonUtils.equalObjects("blue", colorKey)))
            return 735879;
        else if (CommonUtils.equalObjects("sky_blue", colorKey))
            return 2777518;
        else if ((CommonUtils.equalObjects("snow_white", colorKey))
                || (CommonUtils.equalObjects("white", colorKey)))
            return 0xffffff;
        else if (CommonUtils.equalObjects("dark", colorKey))
            return ResourceConfig.landingPagesDarkBackgroundColor;
        else if (CommonUtils.equalObjects("light", colorKey))
            return ResourceConfig.landingPagesLightBackgroundColor;
        else if (CommonUtils.equalObjects("subdued", colorKey))
            return 0x4D4D4D;
        else if (CommonUtils.equalObjects("positive", colorKey))
            return CommonUtils.parseHexSafe(TokenTable.tokenTable[1476]);
        else if (CommonUtils.equalObjects("negative", colorKey))
            return CommonUtils.parseHexSafe(TokenTable.tokenTable[1477]);
        else if (CommonUtils.equalObjects("important", colorKey))
            return 13369344;
        else
            return -1;
    }

    public static int[] parseGradient(String gradientKey) {
        if (gradientKey != null)
            gradientKey = gradientKey.toLowerCase();
        // Each gradient is {start, end}; fade_in is fade_out reversed, and unknown names give
        // null.
        if (CommonUtils.equalObjects("sky_blue_gradient", gradientKey))
            return new int[] { 8105957, 2973369 };
        else if (CommonUtils.equalObjects("pale_blue_gradient", gradientKey))
            return new int[] { 13163760, 8434666 };
        else if (CommonUtils.equalObjects("fade_out", gradientKey))
            return new int[] { 14806263, 0xffffff };
        else if (CommonUtils.equalObjects("fade_in", gradientKey))
            return new int[] { 0xffffff, 14806263 };
        return null;
    }

    public static int parseStyleId(String colorKey, boolean dark) {
        // Each colour name maps to a light or dark style id; unknown names give 0.
        if (colorKey != null)
            colorKey = colorKey.toLowerCase();
        if ((CommonUtils.equalObjects("grey", colorKey))
                || (CommonUtils.equalObjects("asphalt_grey", colorKey))
                || (CommonUtils.equalObjects("gargoyle_grey", colorKey)))
            return dark ? 19 : 3;
        else if ((CommonUtils.equalObjects("red", colorKey))
                || (CommonUtils.equalObjects("action_red", colorKey)))
            return dark ? 20 : 13;
        else if (CommonUtils.equalObjects("subdued", colorKey))
            return dark ? 19 : 3;
        else if (CommonUtils.equalObjects("positive", colorKey))
            return dark ? 22 : 18;
        else if (CommonUtils.equalObjects("negative", colorKey))
            return dark ? 21 : 17;
        else if (CommonUtils.equalObjects("important", colorKey))
            return dark ? 20 : 13;
        return 0;
    }

    public static final boolean isResultPage(TreeNode command) {
        // Only modes 2 and 3, the search requests, count as result pages.
        boolean result = true;
        if ((command.mode == 2) || (command.mode == 3))
            result = true;
        else
            result = false;
        return result;
    }

    public static final String getPageId(TreeNode command) {
        // The page id is the "id" pair in attribute slot 2, the strings of a search request.
        Vector params = (Vector) command.attributes[2];
        return findPair("id", params);
    }
}
