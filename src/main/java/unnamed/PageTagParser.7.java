package unnamed;

import com.yahoo.go.app.YGo;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class PageTagParser extends BaseManager {
    private static GridCell[] defaultCells;
    private Object lock3 = new Object();
    private Object[] cachedEntry;
    private String dateCache;
    public String nextToken;
    private volatile int openCount;
    private Vector pendingResults;
    private SmallMap cache;
    private Object[] lastEntry;
    private Vector history;
    private Object[] config;

    private String secondaryPageKey;
    private String district;
    public static final Integer INT_TWO = new Integer(2);

    public static final int getTileWidth() {
        if (CommonUtils.equalStrings("S2", ResourceConfig.searchAdvertisementSize))
            return 156;
        else if (CommonUtils.equalStrings("S3", ResourceConfig.searchAdvertisementSize))
            return 221;
        else if (CommonUtils.equalStrings("S4", ResourceConfig.searchAdvertisementSize))
            return 320;
        else
            return 113;
    }

    public static final int getTileHeight() {
        if (CommonUtils.equalStrings("S2", ResourceConfig.searchAdvertisementSize))
            return 21;
        else if (CommonUtils.equalStrings("S3", ResourceConfig.searchAdvertisementSize))
            return 30;
        else if (CommonUtils.equalStrings("S4", ResourceConfig.searchAdvertisementSize))
            return 44;
        else
            return 16;
    }

    public static final Object[] makeResultRecord(PageTagParser resultManager, Object[] pageState, int tabIndex,
            boolean flatten) {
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
        stored = Storage.getRecord(37);
        if ((!(stored instanceof Object[]))
                || (!CommonUtils.isValidAddress((Object[]) stored, true)))
            return null;
        return (Object[]) stored;
    }

    public static final void saveSnapshot(Object[] snapshot) {
        if (!CommonUtils.isValidAddress(snapshot, true))
            return;
        AccountManager.getInstance(true)
                .store(snapshot, TreeNode.createDefaultNode(0), null, true);
        Storage.putRecord(37, snapshot);
    }

    public final boolean isPrimaryPage() {
        return CommonUtils.equalStrings(getType(), district);
    }

    public final boolean isSecondaryPage() {
        return CommonUtils.equalStrings(getType(), secondaryPageKey);
    }

    private boolean isSearchByCategory() {
        return CommonUtils.equalStrings(getType(), "local/search_by_category");
    }

    public final boolean isToday() {
        return CommonUtils.equalStrings(getType(), "today");
    }

    public final boolean isCalendar() {
        return ((CommonUtils.equalStrings(getType(), "calendar"))
                || (CommonUtils.equalStrings(getType(), "calendar/agenda")) || (CommonUtils
                .equalStrings(getType(), "calendar/day")))
                || (CommonUtils.equalStrings(getType(), "calendar/week"));
    }

    public final boolean isAddressBook() {
        return (CommonUtils.equalStrings(getType(), "addressbook"))
                || (CommonUtils.equalStrings(getType(), "addressbook/all"));
    }

    public final Vector getClusteredParams() {
        if (cachedEntry != null) {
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
        if ((cache == null) || (cache.isEmpty()))
            return;
        String key = CommonUtils.formatString("%1#%2#%3#%4#%5", new Object[] { cacheKey, query,
                Long.toString(pageOffset), sessionToken, joinParams(params) });
        cache.remove(key);
    }

    public final String getLabel() {
        loadRecord();
        if ((config == null) || (config.length != 16))
            return null;
        return (String) config[12];
    }

    public final boolean hasPending() {
        if (openCount > 0)
            return true;
        return false;
    }

    public final boolean isGenericPage() {
        return (((!isSecondaryPage()) && (!isPrimaryPage()) && (!isToday()) && (!isSearchByCategory())) && (!isCalendar()));
    }

    public final boolean isNotCalendar() {
        return !isCalendar();
    }

    public final void clearSnapshot() {
        synchronized (lock3) {
            lastEntry = null;
        }
    }

    public static final void recordSearch(String query, String searchType, Vector additionalParams, Vector resultTabs) {
        storeRecord(query, searchType, joinParams(additionalParams), resultTabs);
        Vector recents = (Vector) Storage.get("s.lp");
        if (recents != null) {
            boolean modified = false;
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
                Storage.putWithMode("s.lp", recents, 1);
        }
    }

    private static void storeRecord(String query, String searchType, String historyKey, Vector resultTabs) {
        Storage.delete(joinKey(query, searchType, historyKey, joinParams(resultTabs)));
        PageTagParser resultManager = getInstance(false);
        if (resultManager != null)
            resultManager.removeHistoryEntry(historyKey);
    }

    private final void removeHistoryEntry(String key) {
        synchronized (lock3) {
            if (history == null)
                return;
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
        ws.startTagCode(10240);
        ws.attrNamed(2049, new StringBuffer().append("").append(state++).toString());
        ws.attrNamed(2053, version);
        ws.attrCodePair(2048, typeCode);
    }

    private void applyResults(Vector params, Vector resultTabs) {
        flushPendingEntries(params);
        pendingResults = params;
        cachedEntry[7] = resultTabs;
        String query = (String) cachedEntry[0];
        if ((query == null) || (query.length() == 0)) {
            String xTerm = findPair("x_term", resultTabs);
            if (xTerm != null)
                cachedEntry[0] = xTerm;
        }
        Object[] addr = CommonUtils.parseAddressFields(resultTabs);
        if (CommonUtils.isValidAddress(addr, true)) {
            cachedEntry[3] = addr;
            cachedEntry[4] = null;
        }
        String xDate = findPair("x_date", resultTabs);
        if (xDate != null)
            dateCache = xDate;
        nextToken = findPair("x_tracking_id", resultTabs);
    }

    public final void onTaskDone(TreeNode command, int chainIndex) {
        failTask(command, 0, null);
    }

    private static boolean alwaysTrue() {
        return true;
    }

    public final String findValue(Object[] state, String excludeValue) {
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
                if (kind == 1) {
                    String value = (String) resultPair[6];
                    if (value != null)
                        value = value.trim();
                    if ((!CommonUtils.isBlank(excludeValue))
                            && (!CommonUtils.isBlank(value)) && (!value.equals(excludeValue)))
                        return value;
                } else if (kind == 3) {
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
                    return IconLoader.loadIcon((String) mediaValue, dimensions, true, null,
                            width, height, false);
                }
            }
        }
        return null;
    }

    public static Object[] loadRecords(int listId) {
        String key = CommonUtils.formatString("r.%1", new Object[] { Integer.toString(listId) });
        return (Object[]) Storage.get(key);
    }

    public final void saveRecords(int listId, boolean dryRun, String type, String value, String key, String listType, Vector payload) {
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
            for (int a = records.length; (a-- > 0) && (foundIndex == -1);) {
                Object[] oldRecord = (Object[]) records[a];
                if (CommonUtils.equalObjects(record[1], oldRecord[1])) {
                    if (CommonUtils.equalObjects(record[3], oldRecord[3])) {
                        firstValue = (String) oldRecord[0];
                        foundIndex = a;
                    }
                }
            }
            if ((dryRun) && (foundIndex != -1)) {
                if ((listType != null) && (payload != null))
                    updateRecentList(listType, payload);
                return;
            }
            if ((record[0] == null) && (firstValue != null))
                record[0] = firstValue;
            // The new record goes first; an old copy is dropped, and the list holds at most 50.
            if (foundIndex == -1) {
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
        Storage.putWithMode(key2, newVersions, 2);
        if ((listType != null) && (payload != null)) {
            updateRecentList(listType, payload);
        }
    }

    private static void updateRecentList(String listType, Vector payload) {
        Vector local = new Vector(10, 10);
        for (int a = 0; a < payload.size(); a++) {
            Object element = payload.elementAt(a);
            Object[] object = (Object[]) element;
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
            if (recents.size() > 50) {
                recents.setSize(50);
            }
            recents.trimToSize();
        }
        Storage.putWithMode("s.lp", recents, 1);
    }

    // Maps an image size code to width and height; unknown or blank codes keep the defaults.
    public static int[] resolveSize(String sizeKey, int defaultWidth, int defaultHeight) {
        if (sizeKey != null)
            sizeKey = sizeKey.toLowerCase();
        int width = defaultWidth;
        int height = defaultHeight;
        if (CommonUtils.isBlank(sizeKey)) {}
        else if (CommonUtils.equalStrings("sisq", sizeKey)) {
            width = ResourceConfig.widthSisq;
            height = ResourceConfig.heightSisq;
        } else if (CommonUtils.equalStrings("risq", sizeKey)) {
            width = ResourceConfig.widthRisq;
            height = ResourceConfig.heightRisq;
        } else if (CommonUtils.equalStrings("lisq", sizeKey)) {
            width = ResourceConfig.widthLisq;
            height = ResourceConfig.heightLisq;
        } else if (CommonUtils.equalStrings("xisq", sizeKey)) {
            width = ResourceConfig.widthXisq;
            height = ResourceConfig.heightXisq;
        } else if (CommonUtils.equalStrings("siwi", sizeKey)) {
            width = ResourceConfig.widthSiwi;
            height = ResourceConfig.heightSiwi;
        } else if (CommonUtils.equalStrings("riwi", sizeKey)) {
            width = ResourceConfig.widthRiwi;
            height = ResourceConfig.heightRiwi;
        } else if (CommonUtils.equalStrings("liwi", sizeKey)) {
            width = ResourceConfig.widthLiwi;
            height = ResourceConfig.heightLiwi;
        } else if (CommonUtils.equalStrings("xiwi", sizeKey)) {
            width = ResourceConfig.widthXiwi;
            height = ResourceConfig.heightXiwi;
        } else if (CommonUtils.equalStrings("s", sizeKey)) {
            width = ResourceConfig.widthSisq;
            height = ResourceConfig.heightSisq;
        } else if (CommonUtils.equalStrings("sw", sizeKey)) {
            width = ResourceConfig.widthSiwi;
            height = ResourceConfig.heightSiwi;
        } else if (CommonUtils.equalStrings("d", sizeKey)) {
            width = ResourceConfig.widthSiwi;
            height = ResourceConfig.heightSiwi;
        } else if (CommonUtils.equalStrings("dw", sizeKey)) {
            width = ResourceConfig.widthSiwi;
            height = ResourceConfig.heightSiwi;
        } else if (CommonUtils.equalStrings("m", sizeKey)) {
            width = ResourceConfig.iconWidthMiniThumb;
            height = ResourceConfig.iconHeightMiniThumb;
        } else if (CommonUtils.equalStrings("mw", sizeKey)) {
            width = ResourceConfig.iconWidthMiniThumb;
            height = ResourceConfig.iconHeightMiniThumb;
        } else if (CommonUtils.equalStrings("t", sizeKey)) {
            width = ResourceConfig.widthLisq;
            height = ResourceConfig.heightLisq;
        } else if (CommonUtils.equalStrings("tl", sizeKey)) {
            width = ResourceConfig.widthLiwi;
            height = ResourceConfig.heightLiwi;
        } else if (CommonUtils.equalStrings("b", sizeKey)) {
            width = getTileWidth();
            height = getTileHeight();
        } else if (CommonUtils.equalStrings("l", sizeKey)) {
            width = ResourceConfig.searchPanelImageMaxWidth;
            height = ResourceConfig.searchPanelImageMaxHeight;
        }
        return new int[] { width, height };
    }

    public static int parseColor(String colorKey) {
        if (colorKey != null)
            colorKey = colorKey.toLowerCase();
        if (CommonUtils.equalStrings("gargoyle_grey", colorKey))
            return 0x191919;
        else if ((CommonUtils.equalStrings("asphalt_grey", colorKey))
                || (CommonUtils.equalStrings("grey", colorKey)))
            return 0x4D4D4D;
        else if ((CommonUtils.equalStrings("action_red", colorKey))
                || (CommonUtils.equalStrings("red", colorKey)))
            return 13369344;
        else if ((CommonUtils.equalStrings("ink_blue", colorKey))
                || (CommonUtils.equalStrings("blue", colorKey)))
            return 735879;
        else if (CommonUtils.equalStrings("sky_blue", colorKey))
            return 2777518;
        else if ((CommonUtils.equalStrings("snow_white", colorKey))
                || (CommonUtils.equalStrings("white", colorKey)))
            return 0xffffff;
        else if (CommonUtils.equalStrings("dark", colorKey))
            return ResourceConfig.landingPagesDarkBackgroundColor;
        else if (CommonUtils.equalStrings("light", colorKey))
            return ResourceConfig.landingPagesLightBackgroundColor;
        else if (CommonUtils.equalStrings("subdued", colorKey))
            return 0x4D4D4D;
        else if (CommonUtils.equalStrings("positive", colorKey))
            return CommonUtils.parseHexSafe(TokenTable.tokenTable[1476]);
        else if (CommonUtils.equalStrings("negative", colorKey))
            return CommonUtils.parseHexSafe(TokenTable.tokenTable[1477]);
        else if (CommonUtils.equalStrings("important", colorKey))
            return 13369344;
        else
            return -1;
    }

    public static int[] parseGradient(String gradientKey) {
        if (gradientKey != null)
            gradientKey = gradientKey.toLowerCase();
        if (CommonUtils.equalStrings("sky_blue_gradient", gradientKey))
            return new int[] { 8105957, 2973369 };
        else if (CommonUtils.equalStrings("pale_blue_gradient", gradientKey))
            return new int[] { 13163760, 8434666 };
        else if (CommonUtils.equalStrings("fade_out", gradientKey))
            return new int[] { 14806263, 0xffffff };
        else if (CommonUtils.equalStrings("fade_in", gradientKey))
            return new int[] { 0xffffff, 14806263 };
        return null;
    }

    public static int parseStyleId(String colorKey, boolean dark) {
        if (colorKey != null)
            colorKey = colorKey.toLowerCase();
        if ((CommonUtils.equalStrings("grey", colorKey))
                || (CommonUtils.equalStrings("asphalt_grey", colorKey))
                || (CommonUtils.equalStrings("gargoyle_grey", colorKey)))
            return dark ? 19 : 3;
        else if ((CommonUtils.equalStrings("red", colorKey))
                || (CommonUtils.equalStrings("action_red", colorKey)))
            return dark ? 20 : 13;
        else if (CommonUtils.equalStrings("subdued", colorKey))
            return dark ? 19 : 3;
        else if (CommonUtils.equalStrings("positive", colorKey))
            return dark ? 22 : 18;
        else if (CommonUtils.equalStrings("negative", colorKey))
            return dark ? 21 : 17;
        else if (CommonUtils.equalStrings("important", colorKey))
            return dark ? 20 : 13;
        return 0;
    }

    public static final boolean isResultPage(TreeNode command) {
        boolean result = true;
        if ((command.mode == 2) || (command.mode == 3))
            result = true;
        else
            result = false;
        return result;
    }

    public static final String getPageId(TreeNode command) {
        Vector params = (Vector) command.attributes[2];
        return findPair("id", params);
    }

}
