package unnamed;

import com.yahoo.go.app.YGo;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class PageTagParser extends BaseManager {

    private static final String KEY_FAVORITES = "sfp";
    public static final Integer LIST_START = new Integer(1);
    public static final Integer LIST_END = new Integer(2);
    private static boolean initDone;
    private static boolean enabled = true;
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
        if (instanceRef != null) {
            result = (PageTagParser) instanceRef.get();
        }
        if (create && result == null) {
            result = new PageTagParser();
            instanceRef = new WeakValue(result);
        }
        return result;
    }
    
    private static boolean dirty;

    // Part of every SLP cache key.
    private static int cacheSeq;

    
    private Object lock3;
    private SmallMap cache;
    private Vector history;
    private Object[] lastEntry;
    private Object[] cachedEntry;

    public String nextToken;
    public Object[] headerSection;
    public Object[] mainSection;
    public Object[] pageExtras;
    public Object[] cachedT;
    public String searchText;
    private String carrier;
    private Vector favorites;
    private long favoritesAt;
    private boolean favoritesFlag;
    private String routesKey;
    private Vector resultTree;
    private String dateCache;
    private Object[] config;
    private long adIndex;
    private Vector pendingResults;
    private String keyTypeC;
    private String keyTypeD;
    private String keyTypeF;
    private String keyTypeA;
    private String keyTypeB;
    private String keyTypeG;
    private String lastKey;
    private Vector filters;
    private volatile int openCount;
    private String headerSectionKey;
    private String host;
    private String baseUrl;
    private Hashtable properties;
    public boolean useLocation;
    private String district;
    private String secondaryPageKey;
    private String lastLookupKey;
    private int lastLookupIndex;

    private PageTagParser() {
        super("search2", "1.3.0");
        lock3 = new Object();
        initStatics();
        loadRecord();
        if (config != null && config.length == 16) {
            host = (String) config[0];
            keyTypeA = (String) config[2];
            keyTypeB = (String) config[3];
            headerSectionKey = (String) config[4];
            keyTypeG = (String) config[6];
            keyTypeC = (String) config[7];
            keyTypeD = (String) config[8];
            lastKey = (String) config[9];
            carrier = (String) config[10];
            keyTypeF = "navigation";
            filters = new Vector();
            Vector columns = (Vector) config[13];
            if (columns != null && columns.size() > 0) {
                for (int i = columns.size(); i-- > 0;) {
                    Object[] col = (Object[]) columns.elementAt(i);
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
        YGo.instance.config.readSection(4, keyBindings);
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
        YGo.instance.config.readSection(2, addons);
        if (addons.size() == 1) {
            Object[] addonEntry = (Object[]) addons.elementAt(0);
            secondaryPageKey = (String) addonEntry[7];
            district = (String) addonEntry[8];
        }
    }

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
            cachedEntry = new Object[8];
            if (_params_cache != null) {
                System.arraycopy(_params_cache, 0, cachedEntry, 0, 8);
            }
            if (cachedEntry[1] == null) {
                cachedEntry[1] = "";
            } else if (isPrimaryPage() || isSecondaryPage() || isToday()) {
                cachedEntry[0] = "";
            }
            if (cachedEntry[3] == null && AccountManager.hasLocation()) {
                cachedEntry[3] = AccountManager.copyLocation();
            }
            adIndex = 0;
        }
    }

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
            if (!isSameParams(params)) {
                replaceParams(params);
            }
            mainSection = (Object[]) state[0];
            pageExtras = (Object[]) state[1];
            headerSection = (Object[]) state[2];
            dateCache = (String) state[3];
            nextToken = (String) state[4];
            this.adIndex = 0;
            Vector tempResults = (Vector) state[5];
            if (!CommonUtils.isEmptyVector(tempResults)) {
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
        Object[] userInfo = null;
        if (cachedEntry != null) {
            userInfo = (Object[]) cachedEntry[3];
        } else if (AccountManager.hasLocation()) {
            userInfo = AccountManager.getLocation();
        }
        synchronized (lock3) {
            return (Object[]) findCachedEntry(type, name, userInfo, attribs, null, null,
                    false)[0];
        }
    }

    public final void pushEntry(Object[] _params_cache, Object[] entry) {
        if (_params_cache == null) {
            clearCaches(0x10);
        } else if (!isSameParams(_params_cache)) {
            replaceParams(_params_cache);
        }
        if (history == null) {
            history = new Vector(2, 2);
        }
        history.insertElementAt(entry, 0);
        if (history.size() > 5) {
            history.setSize(5);
        }
    }

    public final String getQuery() {
        if (cachedEntry == null) {
            return "";
        }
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
        if (CommonUtils.equalObjects(getType(), "calendar")) {
            name = TokenTable.values[536];
        } else if (CommonUtils.equalObjects(getType(), "calendar/agenda")) {
            name = TokenTable.values[1218];
        } else if (CommonUtils.equalObjects(getType(), "calendar/day")) {
            name = TokenTable.values[1219];
        } else if (CommonUtils.equalObjects(getType(), "calendar/week")) {
            name = TokenTable.values[1220];
        } else if (!CommonUtils.equalObjects(getType(), "today") //
                && !CommonUtils.equalObjects(getType(), "local/neighborhood")) {
            name = (String) cachedEntry[6];
        } else {
            name = CommonUtils.addressLabel((Object[]) cachedEntry[3], 17);
        }
        return name == null ? "" : name;
    }

    public final String getType() {
        return cachedEntry == null ? null : (String) cachedEntry[1];
    }

    public final Object[] getParams(boolean snapshot) {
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
        if (pendingResults != null) {
            results = pendingResults;
            if (control != null) {
                control.flags |= 0x1;
            }
        } else {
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
            String slpId = CommonUtils.formatString("%1#%2#%3#%4#%5", //
                    new Object[] {type, filter, Long.toString(numItems), args,
                            joinParams(filters) });
            Vector slpHit = (Vector) cache.get(slpId);
            Object[] vId = null;
            Object[] slpItems = null;
            if (slpHit != null && slpHit.size() == 1) {
                vId = (Object[]) slpHit.elementAt(0);
                slpItems = (Object[]) vId[5];
            }
            if (slpItems == null || slpItems.length == 0) {
                if (refresh) {
                    cache.remove(slpId);
                } else {
                    result = slpHit;
                }
            } else {
                long numItemsSaved = ((Long) vId[2]).longValue();
                if (numItemsSaved >= numItems + slpItems.length) {
                    int cacheLimit = getCount((String) vId[0]) == 1 ? 9
                            : CacheConfig.maxCachedItems;
                    if (slpItems.length < cacheLimit) {
                        control.flags &= -1025;
                        enqueue(control, this, 0x1, new Object[] { type, filter, //
                                filters, args, new Long(numItems + slpItems.length), //
                                refresh ? Boolean.TRUE : Boolean.FALSE });
                    }
                }
                result = slpHit;
            }
            if (result == null) {
                synchronized (lock3) {
                    control.flags &= -1025;
                    enqueue(control, this, 0x1, new Object[] { type, filter, //
                            filters, args, new Long(numItems), //
                            refresh ? Boolean.TRUE : Boolean.FALSE });
                    Vector pendingEntries = pendingResults;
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
                cache.promote(slpId);
                control.flags |= 0x1;
            }
        }
        return result;
    }

    public final Vector getFavorites(TreeNode control) {
        Vector favorites = null;
        synchronized (lock3) {
            if (this.favorites == null) {
                Object[] stored = (Object[]) Storage.get(KEY_FAVORITES);
                if (stored != null && stored.length == 3) {
                    this.favorites = (Vector) stored[0];
                    favoritesFlag = CommonUtils.equalObjects(Boolean.TRUE, stored[2]);
                    favoritesAt = ((Long) stored[1]).longValue();
                }
            }
            if (favoritesAt + 300000 > System.currentTimeMillis() && favoritesFlag == YGo.isSignedIn())
            {
                favorites = this.favorites;
            }
        }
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
            control.mode = 0x7;
            control.attributes = new Object[] { action, params };
            control.style = this;
            RequestWorker.submitBackground(control);
        }
    }

    public final Vector search(TreeNode control, String type, String filter,
            Vector strings, Vector results, String P1, boolean pagerRecord,
            boolean stateRef) {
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
        synchronized (lock3) {
            Object[] cr = findCachedEntry(type, filter, userInfo, strings, results,
                    P1, pagerRecord);
            rr = (Object[]) cr[0];
            item = (Object[]) cr[1];
        }
        if (item == null) {
            item = new Object[] { type, filter, strings, results, P1, null, null };
        }
        if (rr == null) {
            control.flags &= -1025;
            if (stateRef) {
                enqueue(control, this, 0x3, item);
            } else {
                enqueue(control, this, 0x2, item);
            }
            return null;
        } else {
            Vector entryResults = (Vector) rr[7];
            return entryResults;
        }
    }

    public final void enqueueFetch(TreeNode control, String key, String type,
            Vector strings, Vector useIndexes) {
        boolean ignoreCache = false;
        if (strings != null) {
            String hash = joinParams(useIndexes);
            for (int i = strings.size(); i-- > 0;) {
                String[] pair = (String[]) strings.elementAt(i);
                if ("x_invalidate".equals(pair[0])) {
                    storeRecord(key, type, pair[1], (Vector) null);
                    if (pair[1].equals(hash)) {
                        ignoreCache = true;
                    }
                }
            }
        }
        if (ignoreCache) {
            TreeNode dcsp = TreeNode.createDefaultNode(0x0);
            dcsp.callbackRef = control.callbackRef;
            dcsp.flags &= -1025;
            dcsp.style = this;
            dcsp.mode = 0x4;
            dcsp.attributes = new Object[] { key, type, strings };
            TreeNode gcb = TreeNode.createDefaultNode(0x0);
            gcb.callbackRef = control.callbackRef;
            gcb.flags &= -1025;
            gcb.style = this;
            gcb.mode = 0x2;
            gcb.attributes = new Object[] { "", "", useIndexes };
            control.flags |= 0x100;
            control.flags &= -1025;
            control.children = new TreeNode[] { dcsp, gcb };
            RequestWorker.submitBackground(control);
        } else {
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
        lastEntry = v;
        if (history == null) {
            history = new Vector(2, 2);
        }
        history.insertElementAt(v, 0);
        if (history.size() > 5) {
            history.setSize(5);
        }
        int flags = ((Integer) headers[0]).intValue();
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
        String key = buildCacheKey(type, filter, strings, results);
        boolean fromStorage = false;
        if (lastEntry != null && CommonUtils.equalObjects(type, lastEntry[4])
                && CommonUtils.equalObjects(filter, lastEntry[5])
                && CommonUtils.sameAddress(addressParts, (Object[]) lastEntry[8], true, false)
                && CommonUtils.equalObjects(joinParams(strings), joinParams((Vector) lastEntry[6]))
                && CommonUtils.equalObjects(joinParams(results), joinParams((Vector) lastEntry[9]))) {
            return new Object[] { lastEntry, null };
        }
        Object[] rr = null;
        Object[] item = null;
        if (history == null) {
            history = new Vector(5, 5);
        } else {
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
        if (pagerRecord && rr == null) {
            rr = (Object[]) Storage.getRecord(key);
            if (rr != null) {
                if (CommonUtils.sameAddress(addressParts, (Object[]) rr[8], true,
                        false)) {
                    fromStorage = true;
                } else {
                    Storage.removeRecord(key);
                    rr = null;
                }
            }
        }
        if (rr != null) {
            long time = ((Long) rr[0]).longValue();
            int flags = ((Integer) rr[1]).intValue();
            int storageTtl = ((Integer) rr[2]).intValue();
            String ryn = (String) rr[3];
            if (fromStorage && (flags & 0x3) != 0) {
                Storage.removeRecord(key);
                rr = null;
            } else if (time + 1000 * storageTtl < System.currentTimeMillis()) {
                if (CommonUtils.isBlank(ryn)) {
                    history.removeElement(rr);
                    if (fromStorage) {
                        Storage.removeRecord(key);
                    }
                } else {
                    item = new Object[] { type, filter,
                            strings, results, P1, rr };
                }
                rr = null;
            }
        }
        if (rr != null) {
            lastEntry = rr;
            history.removeElement(rr);
            history.insertElementAt(rr, 0);
            if (history.size() > 5) {
                history.setSize(5);
            }
        }
        return new Object[] { rr, item };
    }

    private static String buildCacheKey(String type, String filter, Vector vector1, Vector vector2)
    {
        return composeCacheKey(type, filter, joinParams(vector1), joinParams(vector2));
    }

    private static String composeCacheKey(String type, String filter, String params1, String params2)
    {
        if (type == null) {
            type = "";
        }
        if (filter == null) {
            filter = "";
        }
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
        writeHeaders(wb, 0x811, (String) cachedEntry[0], (Object[]) cachedEntry[3],
                Boolean.TRUE.equals(cachedEntry[4]));
        wb.textElement(0x281a, "25");
        wb.startTagCode(0x2801);
        wb.attrNamed(0x800, "server");
        wb.endTag();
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
    	if (name == null) {
    		s = this.getQuery();
    	}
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
    	if (!this.isAddressBook() || !CommonUtils.equalObjects("local", type)) {
    		this.writeType(wb);
    	}
    	this.writeFilters(wb, (Vector)this.cachedEntry[2], strings, (Vector)this.cachedEntry[7], true);
    	wb.endTag();
    }

    /**
     * Writes a multi query
     */
    private void writeItem(final WbxmlWriter wb, final String query, final String type, final Vector strings, final Object[] values,
            final boolean ast, final Vector list, final String name, final String id) throws IOException {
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
        this.writeFilters(wb, strings, null, null, false);
        if (!CommonUtils.isEmptyVector(list)) {
        	wb.startTagCode(10295);
        	if (!CommonUtils.isBlank(name)) {
        		wb.attrNamed(2106, name);
        	}
	        this.writeList(wb, list);
	        wb.endTag();
        }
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
        writeRecordHeader(recordType, requestwriter);
        if (query != null) {
            requestwriter.textElement(0x280d, query);
        }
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
        requestwriter.attrNamed(0x809,
                Integer.toString(ResourceConfig.widthLisq));
        requestwriter.attrNamed(0x80a,
                Integer.toString(ResourceConfig.heightLisq));
        requestwriter.attrNamed(0x806, Integer.toString(YGo.widthUnits));
        requestwriter.endTag();
        requestwriter.startTagCode(0x2810);
        requestwriter.attrCodePair(0x800, 0x82c);
        requestwriter.attrNamed(0x809, Integer.toString(getDisplayWidth()));
        requestwriter.attrNamed(0x80a, Integer.toString(getDisplayHeight()));
        requestwriter.endTag();
        requestwriter.startTagCode(0x2921);
        requestwriter.textElement(0x2922, Integer.toString(getDisplayWidth()));
        requestwriter.textElement(0x2923, Integer.toString(getDisplayHeight()));
        requestwriter.endTag();
        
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
        requestwriter.textElement(0x2823, ((String[]) adrParts[0])[0]);
        requestwriter.textElement(0x2824, ((String[]) adrParts[0])[1]);
        requestwriter.textElement(0x2820, (String) adrParts[1]);
        requestwriter.textElement(0x2821, (String) adrParts[2]);
        requestwriter.textElement(0x281f, (String) adrParts[3]);
        requestwriter.textElement(0x2822, (String) adrParts[4]);
        requestwriter.endTag();
        requestwriter.startTagCode(0x280f);
        for (int i = filters.size(); i-- > 0;) {
            String[] attr = (String[]) filters.elementAt(i);
            String nm = attr[0];
            if (alwaysTrue()) {
                requestwriter.startTagCode(0x2807);
                requestwriter.attrNamed(0x80e, nm);
                requestwriter.emptyTag(0x2809);
                requestwriter.endTag();
            }
        }
        requestwriter.endTag();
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
		if (hasLvl0 || hasLvl1 || hasLvl2 || eidFlag) {
			wb.startTagCode(0x2814);
			this.writeList(wb, lvl0);
			this.writeList(wb, lvl1);
			this.writeList(wb, lvl2);
			if (eidFlag) {
				wb.startTagCode(0x2815);
				wb.attrNamed(0x80f, "x_ad_idx");
				wb.text(Long.toString(adIndex));
				wb.endTag();
			}
			wb.endTag();
		}
    }
}
