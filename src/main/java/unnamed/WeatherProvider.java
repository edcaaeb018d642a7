/*
 * Manages a weather city list and its forecast data for the app. The list and the fetched data are
 * kept in Storage under "weather.cities" and "weather.data8", and requests and replies are
 * exchanged as WBXML through BaseManager. Public calls either read the stored data and turn it
 * into 17-slot display rows, or queue or post a numbered task. execute runs tasks 2, 3 and 4 over
 * the network; buildPayload and parseBody handle modes 0, 1 and 5. Each task ends with a failTask
 * call carrying a status, which is 0 on success and 2 when the node became locked. syncLock guards
 * the per-city caches and the paired Storage writes, which the network methods and the public
 * getters share.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class WeatherProvider
extends BaseManager {
    /**
     * Lock held around reads and writes of currentCity/currentForecasts and cachedCity/cachedData,
     * and around the Storage writes of data and cities that must change together.
     */
    private Object syncLock = new Object();
    /**
     * Set true by the first onTaskDone call. updateIfNeeded and refreshIfNeeded use it to choose
     * between a refresh of existing data and a forced unit load.
     */
    public boolean loaded;
    /**
     * Null until onTaskDone reads "weather.init". Task 4 and handleCityListResponse set it to
     * TRUE, and store it, only while it is still null.
     */
    private Boolean initialized;
    /**
     * City whose current-weather request was last queued; handleCityResponse keeps a reply only if
     * the reply's city still matches it.
     */
    private String currentCity;
    private Object[] currentForecasts;
    /**
     * City last asked for through getForecastByCity. cachedData holds that city's five-slot entry
     * from parseForecasts once fetchCity has it.
     */
    private String cachedCity;
    private Object[] cachedData;
    /**
     * Icon table indexed by weather code. It is filled lazily from config section 3 by
     * getWeatherIcon, and cleared by reset.
     */
    private GridCell[] dayForecasts;
    /**
     * Count of refreshes posted by scheduleRetry. It is capped at 5 and set back to 0 only by
     * resetRetries.
     */
    private int retryCount = 0;
    /**
     * Weak reference, so the single instance can be collected; getInstance builds a new one on
     * demand.
     */
    private static WeakValue instanceRef;
    /**
     * Set when updateWidget found no city list or no data; handleCityListResponse then rebuilds
     * the widget once fresh data is stored.
     */
    private boolean widgetNeedsUpdate;
    /**
     * One-shot flag read by applyData. When set, applyData skips the freshness check, posts a
     * refresh and clears the flag.
     */
    private boolean skipNextFetch;

    /**
     * With bl true this returns the live instance, creating one if none exists or it was
     * collected. With bl false it may return null.
     */
    public static final synchronized WeatherProvider getInstance(boolean bl) {
        WeatherProvider object = null;
        if (instanceRef != null) {
            object = (WeatherProvider)((Object)instanceRef.get());
        }
        if (bl && object == null) {
            object = new WeatherProvider();
            instanceRef = new WeakValue((Object)object);
        }
        return object;
    }

    /**
     * Passing false to loadCachedForecasts loads config section 3 but leaves dayForecasts
     * untouched, so the icon table is built on the first getWeatherIcon call.
     */
    private WeatherProvider() {
        super("weather", "1.0.0");
        this.currentForecasts = null;
        this.cachedData = null;
        this.loadCachedForecasts(false);
    }

    /**
     * Config section 3 is expected to hold exactly one element: a two-slot array whose slot 0 is
     * the city list (read by getCityList) and whose slot 1 is a Vector of two-slot pairs. The icon
     * table is rebuilt only when bl is true. Any other shape leaves the table as it was.
     */
    private void loadCachedForecasts(boolean bl) {
        Vector vector = new Vector();
        YGo.instance.config.loadSection(3, vector);
        if (vector.size() == 1) {
            Object[] arrobject = (Object[])vector.elementAt(0);
            if (arrobject != null && arrobject.length == 2 && bl) {
                this.dayForecasts = null;
                Vector vector2 = (Vector)arrobject[1];
                if (vector2 != null && vector2.size() > 0) {
                    // The table has one slot per pair, so a pair that is null or not two slots
                    // long leaves a null icon at its index.
                    this.dayForecasts = new GridCell[vector2.size()];
                    int n = vector2.size();
                    // n-- is tested before use, so a Vector of size 3 is walked at indexes 2, 1, 0
                    // and the loop stops once n reaches 0.
                    do {
                        if (n-- <= 0) break;
                        Object[] arrobject2 = (Object[])vector2.elementAt(n);
                        if (arrobject2 == null || arrobject2.length != 2) continue;
                        this.dayForecasts[n] = (GridCell)arrobject2[1];
                    } while (true);
                }
            }
        } else {
            return;
        }
    }

    /**
     * Called when a task finishes. On the first call it reads the stored unit and init flag. If
     * init is TRUE, n 1 asks for the unit only if none is stored, and n 2 forces a refresh. If
     * init is not TRUE, the unit is force-loaded when DgwClient reports it is enabled and no unit
     * is stored; otherwise the stored data's age decides. Later calls repeat only the n 1 and n 2
     * handling.
     */
    public final void onTaskDone(TreeNode treeNode, int n) {
        if (!this.loaded) {
            String string = (String)Storage.get("weather.unit");
            this.loaded = true;
            this.initialized = (Boolean)Storage.get("weather.init");
            if (Boolean.TRUE.equals(this.initialized)) {
                if (n == 1) {
                    this.loadUnit(treeNode, false);
                } else if (n == 2) {
                    // The flag makes applyData post a refresh at once, even when the stored data
                    // is still fresh.
                    this.skipNextFetch = true;
                    this.applyData(treeNode, false, (Object[])Storage.get("weather.data8"));
                }
            } else if (DgwClient.isYGoEnabled() && string == null) {
                this.loadUnit(treeNode, true);
            } else {
                this.applyData(treeNode, false, (Object[])Storage.get("weather.data8"));
            }
        } else if (n == 2) {
            this.skipNextFetch = true;
            this.applyData(treeNode, false, (Object[])Storage.get("weather.data8"));
        } else if (n == 1) {
            this.loadUnit(treeNode, false);
        }
        // If none of the calls above set the node's 2 bit, the node is completed here with status
        // 0.
        if ((treeNode.flags & 2) == 0) {
            this.failTask(treeNode, 0, null);
        }
    }

    /**
     * Clears both per-city caches and the icon table under the lock. currentForecasts becomes an
     * empty array rather than null.
     */
    public final void reset() {
        Object object = this.syncLock;
        synchronized (object) {
            this.currentCity = null;
            this.currentForecasts = new Object[0];
            this.cachedCity = null;
            this.cachedData = null;
            this.dayForecasts = null;
            return;
        }
    }

    /**
     * Decides whether the stored data needs a refresh and, if so, posts one through scheduleRetry.
     * With a null node it does nothing. Data is kept only when it has a timestamp, is within the
     * refresh interval, and has an entry for every listed city. For example, a refreshInterval of
     * 30 minutes is checked as 1800 seconds.
     */
    private void applyData(TreeNode treeNode, boolean bl, Object[] arrobject) {
        if (treeNode == null) {
            return;
        }
        // Calling getCityList(true) here also stores the default city list and updates the widget
        // when no list exists yet.
        Vector vector = this.getCityList(true);
        if (this.skipNextFetch || arrobject == null || arrobject.length == 0) {
            this.skipNextFetch = false;
            this.scheduleRetry(treeNode);
            return;
        }
        // element 0 holds the fetch time, the other elements are city entries
        Long l = (Long)arrobject[0];
        // an interval of -1 is "never" (as MailScreen reads it): the data does not go stale
        if (l != null && (YGo.instance.refreshInterval == -1 || !CommonUtils.isExpired(l, YGo.instance.refreshInterval * 60))) {
            // Walks the stored cities from last to first. A single city with no entry in the data
            // is enough to post a refresh; if every city has an entry, the method returns without
            // one.
            int n = vector.size();
            do {
                if (n-- <= 0) {
                    return;
                }
                boolean bl2 = false;
                int n2 = arrobject.length;
                do {
                    // Stops before index 1, so the timestamp in element 0 is never cast to a city
                    // entry.
                    if (n2-- <= 1) break;
                    if (!vector.elementAt(n).equals(((Object[])arrobject[n2])[0])) continue;
                    bl2 = true;
                    break;
                } while (true);
                if (bl2) continue;
                this.scheduleRetry(treeNode);
                return;
            } while (true);
        }
        // Reached when the data has no timestamp or its age exceeds the interval.
        this.scheduleRetry(treeNode);
    }

    /**
     * Posts code 0 with no arguments, at most 5 times until resetRetries runs. Mode 0 is the
     * request that buildPayload and parseBody treat as the forecast fetch for the whole stored
     * list. A null node posts nothing and uses up no attempt.
     */
    private void scheduleRetry(TreeNode treeNode) {
        if (this.retryCount < 5 && treeNode != null) {
            ++this.retryCount;
            // -1025 is ~1024, so this clears only the node's 1024 bit before the post.
            treeNode.flags &= -1025;
            this.postDirect(this, treeNode, 0, (Object[])null);
        }
    }

    public final boolean isEnabled() {
        return false;
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Returns a fresh array copy of the stored list, in stored order; the first element is what
     * getFirstCity and getAllForecasts treat as the main city.
     */
    public final String[] getCities() {
        Vector vector = this.getCityList(true);
        String[] arrstring = new String[vector.size()];
        vector.copyInto(arrstring);
        return arrstring;
    }

    /**
     * Returns -1 if the city is not listed and -3 if it is the only one left, so the list never
     * becomes empty. Otherwise it queues code 5 and returns 0. The stored list changes only after
     * handleCityRemoveResponse sees the server accept the removal.
     */
    public final byte removeCity(TreeNode treeNode, String string) {
        byte by = 0;
        Vector vector = this.getCityList(true);
        if (!vector.contains(string)) {
            by = -1;
        } else if (vector.size() <= 1) {
            by = -3;
        } else {
            BaseManager.initQueue();
            if (treeNode != null) {
                treeNode.flags &= -1025;
            }
            this.enqueue(treeNode, this, 5, new Object[]{string});
            BaseManager.dequeueAll();
        }
        return by;
    }

    /**
     * Returns -2 for a duplicate and -4 when 10 cities are already listed. Otherwise it queues
     * code 3, which execute runs as addCityRemote, and returns 0.
     */
    public final byte addCity(TreeNode treeNode, String string) {
        byte by = 0;
        Vector vector = this.getCityList(true);
        if (vector.contains(string)) {
            by = -2;
        } else if (vector.size() >= 10) {
            by = -4;
        } else {
            BaseManager.initQueue();
            this.enqueue(treeNode, this, 3, new Object[]{string});
            BaseManager.dequeueAll();
        }
        return by;
    }

    /**
     * Looks for the list in Storage first, then in slot 0 of config section 3, and last falls back
     * to four built-in city ids. Whatever it finds is stored, so later calls return that same
     * stored Vector. When bl is true, a newly stored list also refreshes the widget.
     */
    private Vector getCityList(boolean bl) {
        Vector vector = (Vector)Storage.get("weather.cities");
        if (vector == null) {
            Object[] arrobject;
            Vector vector2 = new Vector();
            YGo.instance.config.loadSection(3, vector2);
            if (vector2.size() == 1 && (arrobject = (Object[])vector2.elementAt(0)) != null && arrobject.length == 2) {
                vector = (Vector)arrobject[0];
            }
            if (vector == null) {
                vector = new Vector();
                vector.addElement("USNY0996");
                vector.addElement("USIL0225");
                vector.addElement("USCA0987");
                vector.addElement("USFL0316");
            }
            Storage.put("weather.cities", vector, 0);
            // updateWidget passes false, so building the widget never calls back into updateWidget
            // through here.
            if (bl) {
                this.updateWidget();
            }
        }
        return vector;
    }

    /**
     * If this city's entry is already cached, it sets the node's 1 bit and returns rows: first a
     * row for current conditions, then one row per forecast day, in the same 17-slot layout as
     * buildForecasts. Otherwise it queues code 2 (fetchCity), records the city, clears cachedData
     * and returns null; a later call returns the rows. The node must be non-null when the entry is
     * cached.
     */
    public final Object[] getForecastByCity(TreeNode treeNode, String string) {
        Object object = this.syncLock;
        synchronized (object) {
            if (CommonUtils.equalObjects(this.cachedCity, string) && this.cachedData != null) {
                treeNode.flags |= 1;
                Vector<Object[]> vector = new Vector<Object[]>();
                if (this.cachedData != null && this.cachedData.length == 5) {
                    String string2 = (String)this.cachedData[4];
                    Object[] arrobject = (Object[])this.cachedData[2];
                    Object[] arrobject2 = (Object[])this.cachedData[3];
                    // An entry with no forecast days yields null even when current conditions
                    // exist.
                    if (arrobject == null || arrobject.length == 0) {
                        return null;
                    }
                    if (arrobject2 != null) {
                        // The current-conditions row fills only slots 2, 3 and 11 to 16. Slots 0,
                        // 1 and 4 to 10 stay null, unlike the day rows below.
                        Object[] arrobject3 = new Object[17];
                        arrobject3[14] = arrobject2[11];
                        arrobject3[12] = arrobject2[10];
                        arrobject3[13] = arrobject2[9];
                        arrobject3[16] = arrobject2[13];
                        arrobject3[15] = arrobject2[12];
                        arrobject3[11] = (Integer)arrobject2[1];
                        arrobject3[3] = arrobject2[2];
                        arrobject3[2] = this.getWeatherIcon(((Integer)arrobject2[1]).intValue());
                        vector.addElement(arrobject3);
                    }
                    int n = 0;
                    // Stops at the first null day or after the last one, so a day array of 5 gives
                    // 5 rows after the current row.
                    do {
                        Object[] arrobject4 = null;
                        if (n < arrobject.length) {
                            arrobject4 = (Object[])arrobject[n];
                        }
                        if (arrobject4 == null) break;
                        Object[] arrobject5 = new Object[17];
                        arrobject5[0] = CommonUtils.getWeekdayName((String)arrobject4[0]);
                        arrobject5[1] = string2;
                        arrobject5[2] = this.getWeatherIcon(((Integer)arrobject4[1]).intValue());
                        arrobject5[3] = arrobject4[2];
                        // Slots 4 and 5 are filled swapped: row 5 comes from the day's slot 3 and
                        // row 4 from its slot 4. buildForecasts uses the same order.
                        arrobject5[5] = arrobject4[3];
                        arrobject5[4] = arrobject4[4];
                        arrobject5[6] = arrobject4[5];
                        arrobject5[7] = arrobject4[6];
                        arrobject5[8] = arrobject4[7];
                        arrobject5[9] = arrobject4[8];
                        arrobject5[10] = null;
                        arrobject5[11] = (Integer)arrobject4[1];
                        arrobject5[12] = arrobject4[10];
                        arrobject5[14] = arrobject4[11];
                        arrobject5[13] = arrobject4[9];
                        vector.addElement(arrobject5);
                        ++n;
                    } while (true);
                    Object[] arrobject6 = new Object[vector.size()];
                    vector.copyInto(arrobject6);
                    return arrobject6;
                }
                return null;
            }
            // Runs the fetch inside initQueue/dequeueAll, in the same way as addCity and
            // removeCity.
            this.initQueue();
            this.enqueue(treeNode, this, 2, new Object[]{string});
            this.dequeueAll();
            this.cachedCity = string;
            this.cachedData = null;
            return null;
        }
    }

    /**
     * Returns a two-slot result built from stored data only. Slot 0 holds rows for the first
     * city's current conditions and its first two forecast days (indexes "0", "1", "2"). Slot 1
     * holds the matchCities list for all cities. It is null when there are no cities or no stored
     * data.
     */
    public final Object[] getAllForecasts() {
        String[] arrstring = this.getCities();
        if (arrstring.length == 0) {
            return null;
        }
        String string = this.getCities()[0];
        String[] arrstring2 = new String[]{string, string, string};
        String[] arrstring3 = new String[]{"0", "1", "2"};
        Object[] arrobject = (Object[])Storage.get("weather.data8");
        if (arrobject == null) {
            return null;
        }
        Object[] arrobject2 = new Object[2];
        // A null node makes the applyData call inside buildForecasts return at once, so reading
        // here never posts a refresh.
        arrobject2[0] = this.buildForecasts(null, arrstring2, arrstring3, arrobject, false);
        arrobject2[1] = WeatherProvider.matchCities(arrstring, arrobject);
        return arrobject2;
    }

    public final Object[] getForecasts(TreeNode treeNode, String[] arrstring, String[] arrstring2) {
        return this.buildForecasts(treeNode, arrstring, arrstring2, (Object[])Storage.get("weather.data8"), false);
    }

    public final Object[] getForecasts(TreeNode treeNode, String[] arrstring, String[] arrstring2, boolean bl) {
        return this.buildForecasts(treeNode, arrstring, arrstring2, (Object[])Storage.get("weather.data8"), bl);
    }

    /**
     * Pairs each city id with a day index string, up to the shorter array's length. Index "0"
     * picks the city's current conditions and "k" picks forecast day k-1. A pair is skipped when
     * the city or the day is missing. For ids {"X","X"} and indexes {"0","2"}, the rows are X's
     * current conditions and X's second day. Afterwards applyData may post a refresh; with bl true
     * the data's timestamp is put in front of the rows.
     */
    private Object[] buildForecasts(TreeNode treeNode, String[] arrstring, String[] arrstring2, Object[] arrobject, boolean bl) {
        Object[] arrobject2;
        int n;
        // With no data, applyData posts a refresh (given a node and retries left) and the caller
        // gets an empty array.
        if (arrobject == null || arrobject.length < 1) {
            this.applyData(treeNode, true, arrobject);
            return new Object[0];
        }
        int n2 = Math.min(arrstring.length, arrstring2.length);
        Vector<Object> vector = new Vector<Object>();
        Object[] arrobject3 = null;
        for (n = 0; n < n2; ++n) {
            Object[] arrobject4;
            Object[] arrobject5 = null;
            String string = arrstring[n];
            // search the city entries from the last one down to index 1
            int n3 = arrobject.length;
            while (n3-- > 1) {
                if (string.equals(((Object[])arrobject[n3])[0])) {
                    arrobject5 = (Object[])arrobject[n3];
                    break;
                }
            }
            if (arrobject5 == null) continue;
            // The index must be a decimal string; any other text makes Integer.parseInt throw a
            // NumberFormatException.
            int n5 = Integer.parseInt(arrstring2[n]);
            Object[] arrobject6 = null;
            if (n5 == 0) {
                arrobject6 = (Object[])arrobject5[3];
            } else {
                arrobject4 = (Object[])arrobject5[2];
                // Keeps this city's current-conditions array, so slots 13, 15 and 16 of a day row
                // come from current conditions rather than from the day. The variable is not
                // cleared between pairs, so once set it also supplies those slots for the later
                // rows.
                arrobject3 = (Object[])arrobject5[3];
                // Skips the pair when the requested day is past the end; for example, index 4 with
                // 3 days gives 4-1=3, which is not below 3.
                if (arrobject4 == null || n5 - 1 >= arrobject4.length) continue;
                arrobject6 = (Object[])arrobject4[n5 - 1];
            }
            if (arrobject6 == null) continue;
            arrobject4 = new Object[17];
            arrobject4[0] = CommonUtils.getWeekdayName((String)arrobject6[0]);
            arrobject4[1] = arrobject5[4];
            arrobject4[2] = this.getWeatherIcon(((Integer)arrobject6[1]).intValue());
            arrobject4[3] = arrobject6[2];
            arrobject4[5] = arrobject6[3];
            arrobject4[4] = arrobject6[4];
            arrobject4[6] = arrobject6[5];
            arrobject4[7] = arrobject6[6];
            arrobject4[8] = arrobject6[7];
            arrobject4[9] = arrobject6[8];
            arrobject4[10] = string;
            arrobject4[11] = (Integer)arrobject6[1];
            arrobject4[12] = arrobject6[10];
            arrobject4[14] = arrobject6[11];
            if (arrobject3 != null) {
                arrobject4[13] = arrobject3[9];
                arrobject4[16] = arrobject3[13];
                arrobject4[15] = arrobject3[12];
            } else {
                arrobject4[13] = arrobject6[9];
                arrobject4[16] = arrobject6[13];
                arrobject4[15] = arrobject6[12];
            }
            vector.addElement(arrobject4);
            if (treeNode == null) continue;
            // The node's 1 bit is set as soon as at least one row was built.
            treeNode.flags |= 1;
        }
        this.applyData(treeNode, true, arrobject);
        if (bl && arrobject != null && arrobject.length > 0) {
            vector.insertElementAt(arrobject[0], 0);
        }
        arrobject2 = new Object[vector.size()];
        vector.copyInto(arrobject2);
        return arrobject2;
    }

    /**
     * A repeat request for the same city sets the node's 1 bit and returns what is held, which is
     * still null while the reply is pending. A new city queues code 1 (the request that
     * buildPayload mode 1 builds) and returns null until handleCityResponse fills
     * currentForecasts.
     */
    public final Object[] getCurrentWeather(TreeNode treeNode, String string) {
        Object object = this.syncLock;
        synchronized (object) {
            if (this.currentCity != null && this.currentCity.equals(string)) {
                treeNode.flags |= 1;
            } else {
                if (treeNode != null) {
                    treeNode.flags &= -1025;
                }
                this.enqueue(treeNode, this, 1, new Object[]{string});
                this.currentCity = string;
                this.currentForecasts = null;
            }
            return this.currentForecasts;
        }
    }

    /**
     * Posts code 4, which execute runs as fetchCityList, when no unit is stored or when bl forces
     * it.
     */
    public final void loadUnit(TreeNode treeNode, boolean bl) {
        Object object = Storage.get("weather.unit");
        if (object == null || bl) {
            this.postDirect(this, treeNode, 4, (Object[])null);
        }
    }

    /**
     * Sends a forecast request (command 1031) for this one city and parses the reply. The first
     * parsed entry is cached only if its id equals the requested city; then the status is 0,
     * otherwise 11. A node that became locked meanwhile drops the cache and gets status 2. The
     * reply stream is closed in every case.
     */
    private void fetchCity(TreeNode treeNode, DgwClient dgwClient, WbxmlWriter wbxmlWriter, PayloadReader payloadReader, String string) throws Exception {
        InputStream inputStream = null;
        dgwClient.lastUrl = this.appName;
        try {
            ByteArrayOutputStream byteArrayOutputStream = this.buildDefaultRequest(wbxmlWriter);
            this.writeHeader(1031, wbxmlWriter);
            wbxmlWriter.startTagCode(5127);
            wbxmlWriter.textElement(5129, string);
            wbxmlWriter.endTag();
            wbxmlWriter.textElement(5143, CommonUtils.getLanguageTag());
            wbxmlWriter.textElement(5135, WeatherProvider.getUnitCode());
            wbxmlWriter.endTag();
            wbxmlWriter.endTag();
            wbxmlWriter.flushOutput();
            inputStream = this.fetch(dgwClient, byteArrayOutputStream);
            payloadReader.setInput(inputStream, "UTF-8");
            Vector<Object> vector = new Vector<Object>();
            WeatherProvider.parseForecasts(payloadReader, vector);
            if (treeNode.isLocked()) {
                this.cachedData = null;
                this.failTask(treeNode, 2, null);
            } else {
                Object object = this.syncLock;
                synchronized (object) {
                    if (vector.size() > 0 && string.equals(((Object[])vector.elementAt(0))[0])) {
                        this.cachedData = (Object[])vector.elementAt(0);
                    } else {
                        this.cachedData = null;
                    }
                }
                if (this.cachedData != null) {
                    this.failTask(treeNode, 0, null);
                } else {
                    this.failTask(treeNode, 11, null);
                }
            }
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Reads events until an event 3 on tag 5121. Along the way, an event 2 on tag 1 shows the
     * alert text in attribute 7, and tag 6 makes throwServerError raise the server's error. It
     * returns true only after reaching tag 5121; failures come out as exceptions.
     */
    private static boolean parseResponse(PayloadReader payloadReader) throws IOException, ErrorCodeException, SourceParseException {
        while (true) {
            int n = payloadReader.next();
            int n2 = payloadReader.getTagCode();
            if (n == 2) {
                switch (n2) {
                    case 1: {
                        BaseManager.showAlert(payloadReader.getAttribute(7));
                        break;
                    }
                    case 6: {
                        BaseManager.throwServerError(payloadReader);
                    }
                }
                continue;
            }
            if (n != 3 || n2 != 5121) continue;
            break;
        }
        return true;
    }

    /**
     * Sends one request holding two commands: command 1024 adds the city on the server, and
     * command 1031 fetches forecasts for the new list. The second reply part is read from the same
     * reader. Nothing is stored unless the add succeeded and every listed city has an entry. The
     * data and the list are then written together; if a write fails, the earlier values are put
     * back.
     */
    private void addCityRemote(TreeNode treeNode, DgwClient dgwClient, WbxmlWriter wbxmlWriter, PayloadReader payloadReader, String string) throws Exception {
        int n = 0;
        // a copy: the stored list changes only once the server has the city
        Vector vector = new Vector();
        Enumeration enumeration = this.getCityList(true).elements();
        while (enumeration.hasMoreElements()) {
            vector.addElement(enumeration.nextElement());
        }
        // The new city goes first; setSize then drops the last city if the list would pass 10. For
        // example, 10 cities plus the new one become 11, and the old tenth is dropped.
        vector.insertElementAt(string, 0);
        if (vector.size() > 10) {
            vector.setSize(10);
        }
        InputStream inputStream = null;
        try {
            dgwClient.lastUrl = this.appName;
            ByteArrayOutputStream byteArrayOutputStream = this.buildDefaultRequest(wbxmlWriter);
            this.writeHeader(1024, wbxmlWriter);
            wbxmlWriter.startTagCode(5122);
            this.writeTag(wbxmlWriter, 1035, string);
            wbxmlWriter.endTag();
            wbxmlWriter.endTag();
            this.writeHeader(1031, wbxmlWriter);
            wbxmlWriter.listElements(5127, 5129, vector);
            wbxmlWriter.textElement(5143, CommonUtils.getLanguageTag());
            wbxmlWriter.textElement(5135, WeatherProvider.getUnitCode());
            wbxmlWriter.endTag();
            wbxmlWriter.endTag();
            wbxmlWriter.flushOutput();
            inputStream = this.fetch(dgwClient, byteArrayOutputStream);
            try {
                payloadReader.setInput(inputStream, "UTF-8");
                if (!WeatherProvider.parseResponse(payloadReader)) {
                    n = 3;
                }
            }
            catch (ErrorCodeException errorCodeException) {
                // Server error code 2 becomes status 4; any other parse failure becomes status 3,
                // and the forecast part is not read.
                n = errorCodeException.errorCode == 2 ? 4 : 3;
            }
            catch (Exception exception) {
                n = 3;
            }
            if (n == 0) {
                // bl false makes fetchWeather parse the rest of the reply already set on
                // payloadReader instead of sending a new request.
                Object[] arrobject = this.fetchWeather(wbxmlWriter, dgwClient, payloadReader, vector, WeatherProvider.getUnitCode(), false);
                int n2 = vector.size();
                while (n2-- > 0) {
                    String string2 = (String)vector.elementAt(n2);
                    boolean bl = false;
                    int n3 = arrobject.length;
                    while (n3-- > 1) {
                        if (!string2.equals(((Object[])arrobject[n3])[0])) continue;
                        bl = true;
                        break;
                    }
                    if (bl) continue;
                    // Any listed city without an entry ends the task with status 11 and leaves
                    // Storage unchanged; the finally block still closes the stream.
                    this.failTask(treeNode, 11, null);
                    return;
                }
                Vector vector2 = this.getCityList(true);
                Object object = Storage.get("weather.data8");
                Object object2 = this.syncLock;
                synchronized (object2) {
                    if (treeNode.isLocked()) {
                        n = 2;
                    } else if (!Storage.put("weather.data8", arrobject, 17)) {
                        Storage.put("weather.data8", object, 17);
                        n = 12;
                    } else if (!Storage.put("weather.cities", vector, 0)) {
                        Storage.put("weather.data8", object, 17);
                        Storage.put("weather.cities", vector2, 0);
                        n = 12;
                    }
                }
            }
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        if (n == 0) {
            this.updateWidget();
        }
        this.failTask(treeNode, n, null);
    }

    /**
     * Returns an array whose element 0 is the current time in seconds, followed by one entry per
     * parsed city; 3 cities give a length of 4. With bl true it first sends its own forecast
     * request for the given cities in the given unit. With bl false it parses whatever input the
     * reader already has, and closes only a stream it opened itself.
     */
    private Object[] fetchWeather(WbxmlWriter wbxmlWriter, DgwClient dgwClient, PayloadReader payloadReader, Vector vector, String string, boolean bl) throws Exception {
        InputStream inputStream = null;
        Object[] arrobject = null;
        try {
            if (bl) {
                dgwClient.lastUrl = this.appName;
                ByteArrayOutputStream byteArrayOutputStream = this.buildDefaultRequest(wbxmlWriter);
                this.writeHeader(1031, wbxmlWriter);
                wbxmlWriter.listElements(5127, 5129, vector);
                wbxmlWriter.textElement(5143, CommonUtils.getLanguageTag());
                wbxmlWriter.textElement(5135, string);
                wbxmlWriter.endTag();
                wbxmlWriter.endTag();
                wbxmlWriter.flushOutput();
                inputStream = this.fetch(dgwClient, byteArrayOutputStream);
                payloadReader.setInput(inputStream, "UTF-8");
            }
            Vector<Object> vector2 = new Vector<Object>();
            vector2.addElement(new Long(System.currentTimeMillis() / 1000));
            WeatherProvider.parseForecasts(payloadReader, vector2);
            arrobject = new Object[vector2.size()];
            vector2.copyInto(arrobject);
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return arrobject;
    }

    /**
     * Asks the server (command 1034) for its city ids and unit, and puts those cities in front of
     * the stored list. It then fetches forecasts for the result and stores data, list and unit
     * together. If the node became locked the status is 2. If the server names no cities, only the
     * stored data's age is checked. On status 0 the login state is recorded in the finally block.
     */
    private void fetchCityList(TreeNode treeNode, DgwClient dgwClient, WbxmlWriter wbxmlWriter, PayloadReader payloadReader) throws Exception {
        int n;
        int n2 = 0;
        InputStream inputStream = null;
        dgwClient.lastUrl = this.appName;
        try {
            Object[] arrobject2;
            int n3;
            ByteArrayOutputStream byteArrayOutputStream = this.buildDefaultRequest(wbxmlWriter);
            this.writeHeader(1034, wbxmlWriter);
            wbxmlWriter.textElement(5143, CommonUtils.getLanguageTag());
            wbxmlWriter.endTag();
            wbxmlWriter.endTag();
            wbxmlWriter.flushOutput();
            inputStream = this.fetch(dgwClient, byteArrayOutputStream);
            payloadReader.setInput(inputStream, "UTF-8");
            Vector<String> vector = new Vector<String>();
            String unitCode = null;
            // Reads events until event 1. Tags 5121, 5127 and 5128 are passed through so that
            // their 5129 and 5135 children are reached; any other tag is skipped whole.
            while ((n3 = payloadReader.next()) != 1) {
                if (n3 != 2) continue;
                switch (n = payloadReader.getTagCode()) {
                    case 1: {
                        BaseManager.showAlert(payloadReader.getAttribute(7));
                        break;
                    }
                    case 6: {
                        BaseManager.throwServerError(payloadReader);
                        break;
                    }
                    case 5129: {
                        vector.addElement(payloadReader.readText());
                        break;
                    }
                    case 5135: {
                        unitCode = payloadReader.readText();
                        break;
                    }
                    case 5121: 
                    case 5127: 
                    case 5128: {
                        break;
                    }
                    default: {
                        payloadReader.skipElement();
                    }
                }
            }
            if (treeNode.isLocked()) {
                this.failTask(treeNode, 2, null);
                return;
            }
            if (vector.isEmpty()) {
                // applyData runs on a separate node from TreeNode.createNode(0). The caller's node
                // is completed with 0 only if that node's 2 bit stays clear.
                TreeNode treeNode2 = TreeNode.createNode(0);
                this.applyData(treeNode2, false, (Object[])Storage.get("weather.data8"));
                if ((treeNode2.flags & 2) == 0) {
                    this.failTask(treeNode, 0, null);
                }
                return;
            }
            // move the cities reported by the server to the front of the list
            Vector vector3 = this.getCityList(true);
            // Walks the server's ids from last to first and moves each one to index 0, which keeps
            // the server's order. For example, stored [A,B,C] and server [C,D] first give
            // [D,A,B,C] and then [C,D,A,B].
            n3 = vector.size();
            while (n3-- > 0) {
                String string = (String)vector.elementAt(n3);
                vector3.removeElement(string);
                vector3.insertElementAt(string, 0);
            }
            if (vector3.size() > 10) {
                vector3.setSize(10);
            }
            // Without a unit in the reply, the unit from getUnitCode is used.
            if (unitCode == null) {
                unitCode = WeatherProvider.getUnitCode();
            }
            arrobject2 = this.fetchWeather(wbxmlWriter, dgwClient, payloadReader, vector3, unitCode, true);
            Vector vector2 = this.getCityList(true);
            Object object4 = Storage.get("weather.data8");
            Object object5 = this.syncLock;
            synchronized (object5) {
                if (treeNode.isLocked()) {
                    n2 = 2;
                } else if (!Storage.put("weather.data8", arrobject2, 17)) {
                    Storage.put("weather.data8", object4, 17);
                    n2 = 12;
                } else if (!Storage.put("weather.cities", vector3, 0)) {
                    Storage.put("weather.data8", object4, 17);
                    Storage.put("weather.cities", vector2, 0);
                    n2 = 12;
                } else {
                    // "f" maps to setTabsEnabled(false, false) and every other unit to true. This
                    // is the reverse of getUnitCode, which returns "c" only while tabsEnabled is
                    // set.
                    if (CommonUtils.equalObjects(unitCode, "f")) {
                        YGo.instance.setTabsEnabled(false, false);
                    } else {
                        YGo.instance.setTabsEnabled(true, false);
                    }
                    Storage.put("weather.unit", unitCode, 0);
                }
            }
            if (n2 == 0) {
                this.updateWidget();
            }
            this.failTask(treeNode, n2, null);
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
            // n2 is still 0 after the two early returns above and after an exception, so those
            // paths also record the login state.
            if (n2 == 0) {
                if (SessionManager.isActive()) {
                    WeatherScreen.loggedIn = true;
                    Storage.put("weather.loggedin", Boolean.TRUE, 0);
                } else {
                    Storage.put("weather.loggedin", Boolean.FALSE, 0);
                }
            }
        }
    }

    /**
     * Parses forecast events until processResponse returns 1. Each 5128 element becomes one
     * five-slot entry: [0] city id, [1] display name, [2] array of 14-slot day arrays, [3] 14-slot
     * current-conditions array, [4] plain name. Entries are appended to vector unless it is null.
     * Tags 5138, 5141 and 5142 must come inside a 5128 element. Their formatting uses the units
     * from 5137, so 5137 has to come before them.
     */
    private static void parseForecasts(PayloadReader payloadReader, Vector vector) throws IOException, ErrorCodeException {
        String string = null;
        String string2 = null;
        String string3 = null;
        String string4 = null;
        String string5 = null;
        String string6 = null;
        String string7 = null;
        String string8 = null;
        String string9 = null;
        String string10 = null;
        String string11 = null;
        String string12 = null;
        Vector vector2 = null;
        Object[] arrobject = null;
        int n;
        int n3 = 0;
        while ((n = WeatherProvider.processResponse(payloadReader)) != 1) {
            if (n == 2) {
                switch (payloadReader.getTagCode()) {
                    case 1: 
                    case 6: 
                    case 5121: 
                    case 5127: {
                        break;
                    }
                    // Starts a new city: the attribute values, the day list and the current array
                    // are reset, so nothing carries over from the previous city.
                    case 5128: {
                        string = null;
                        string2 = null;
                        string3 = null;
                        string4 = null;
                        string5 = null;
                        string6 = null;
                        string7 = null;
                        string8 = null;
                        string9 = null;
                        string10 = null;
                        string11 = null;
                        string12 = null;
                        vector2 = new Vector();
                        n3 = 0;
                        arrobject = new Object[14];
                        break;
                    }
                    // The 1032 attribute becomes the name that the display name starts from, so it
                    // must be present: a null name makes the StringBuffer constructor throw.
                    case 5136: {
                        string = payloadReader.getAttribute(1025);
                        string2 = payloadReader.getAttribute(1032);
                        string9 = payloadReader.getAttribute(1033);
                        string11 = payloadReader.getAttribute(1034);
                        string12 = payloadReader.getAttribute(1055);
                        string10 = payloadReader.getAttribute(1054);
                        break;
                    }
                    case 5137: {
                        string3 = payloadReader.getAttribute(1035);
                        string4 = payloadReader.getAttribute(1036);
                        break;
                    }
                    case 5138: {
                        String string13 = payloadReader.getAttribute(1039);
                        // Slot 11 of the current array is the 1039 value formatted with the first
                        // unit string, or "" when the attribute is absent.
                        arrobject[11] = string13 == null ? "" : CommonUtils.formatString(TokenTable.tokenTable[1368], new Object[]{string13, string3});
                        break;
                    }
                    case 5139: {
                        string5 = payloadReader.getAttribute(1041);
                        string6 = payloadReader.getAttribute(1042);
                        if (string6 == null) break;
                        try {
                            // Scales the value down by 100; for example "2992" becomes "29.92".
                            // Text that is not an integer is kept as it arrived.
                            string6 = Double.toString((double)Integer.parseInt(string6) / 100.0);
                        }
                        catch (NumberFormatException numberFormatException) {
                            // empty catch block
                        }
                        break;
                    }
                    case 5140: {
                        string7 = payloadReader.getAttribute(1044);
                        string8 = payloadReader.getAttribute(1045);
                        // A four-character value is split into two halves for token 1370; for
                        // example "0615" is passed as "06" and "15". Any other length is kept as
                        // it is.
                        if (string7 != null && string7.length() == 4) {
                            string7 = CommonUtils.formatString(TokenTable.tokenTable[1370], new Object[]{string7.substring(0, 2), string7.substring(2, 4)});
                        }
                        if (string8 == null || string8.length() != 4) break;
                        string8 = CommonUtils.formatString(TokenTable.tokenTable[1370], new Object[]{string8.substring(0, 2), string8.substring(2, 4)});
                        break;
                    }
                    case 5141: {
                        String string14 = payloadReader.getAttribute(1046);
                        String string15 = payloadReader.getAttribute(1029);
                        String string16 = payloadReader.getAttribute(1048);
                        Integer n4 = null;
                        try {
                            n4 = Integer.valueOf(payloadReader.getAttribute(1026));
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        try {
                            Date date;
                            // A value of -1 is replaced by the current time in seconds. Text that
                            // cannot be parsed leaves slots 9, 12 and 13 unset.
                            long l = Long.parseLong(string15);
                            if (l == -1) {
                                l = System.currentTimeMillis() / 1000;
                            }
                            // Slot 9 holds the seconds plus CommonUtils.getTimeOffset(); slots 12
                            // and 13 hold the same time in the two formats of formatDateRelative.
                            arrobject[9] = new Long(l + CommonUtils.getTimeOffset());
                            date = CommonUtils.toLocalTime(l * 1000);
                            arrobject[12] = CommonUtils.formatDateRelative(date, true);
                            arrobject[13] = CommonUtils.formatDateRelative(date, false);
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        // Slots 0 and 3 to 8 are set to "" so the current array has the same
                        // layout as a day array. A missing or bad 1026 code becomes -1, which
                        // getWeatherIcon maps to no icon.
                        arrobject[0] = "";
                        arrobject[1] = n4 == null ? new Integer(-1) : n4;
                        arrobject[2] = string16 == null ? "" : string16;
                        arrobject[10] = string14 == null ? "" : CommonUtils.formatString(TokenTable.tokenTable[1368], new Object[]{string14, string3});
                        arrobject[3] = "";
                        arrobject[4] = "";
                        arrobject[5] = "";
                        arrobject[6] = "";
                        arrobject[7] = "";
                        arrobject[8] = "";
                        break;
                    }
                    case 5142: {
                        String string17 = payloadReader.getAttribute(1049);
                        // the first forecast day is always labelled "0"
                        if (n3 == 0) {
                            string17 = "0";
                        }
                        ++n3;
                        String string18 = payloadReader.getAttribute(1050);
                        String string19 = payloadReader.getAttribute(1051);
                        String string20 = payloadReader.getAttribute(1048);
                        Integer n5 = null;
                        try {
                            n5 = Integer.valueOf(payloadReader.getAttribute(1026));
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        // Day slots 5 and 6 copy the values read from tag 5139 for the city, so
                        // every day shows the same ones. Slots 9, 12 and 13 stay null and slots 10
                        // and 11 are "".
                        Object[] arrobject4 = new Object[14];
                        arrobject4[0] = string17 == null ? "" : string17;
                        arrobject4[1] = n5 == null ? new Integer(-1) : n5;
                        arrobject4[2] = string20 == null ? "" : string20;
                        arrobject4[3] = string19 == null ? "" : CommonUtils.formatString(TokenTable.tokenTable[1368], new Object[]{string19, string3});
                        arrobject4[4] = string18 == null ? "" : CommonUtils.formatString(TokenTable.tokenTable[1368], new Object[]{string18, string3});
                        arrobject4[5] = string5 == null ? "" : CommonUtils.formatString(TokenTable.tokenTable[1362], new Object[]{string5});
                        arrobject4[6] = string6 == null ? "" : CommonUtils.formatString(TokenTable.tokenTable[1373], new Object[]{string6, string4});
                        arrobject4[7] = string7 == null ? "" : string7;
                        arrobject4[8] = string8 == null ? "" : string8;
                        arrobject4[9] = null;
                        arrobject4[13] = null;
                        arrobject4[12] = null;
                        arrobject4[10] = "";
                        arrobject4[11] = "";
                        vector2.addElement(arrobject4);
                        break;
                    }
                    default: {
                        payloadReader.skipElement();
                    }
                }
                continue;
            }
            // The closing of a 5128 element (event 3) finishes the city: its days are frozen into
            // an array and the display name is built.
            if (n != 3 || payloadReader.getTagCode() != 5128) continue;
            Object[] arrobject2 = new Object[vector2.size()];
            vector2.copyInto(arrobject2);
            StringBuffer stringBuffer = new StringBuffer(string2);
            // 1054 is appended when present. Otherwise 1033 is appended unless it is "*" or the
            // name already ends with ", " plus it. For a name "Rome" with 1054 empty and 1033
            // "RM", the result is "Rome, RM".
            if (string10 != null && string10.length() != 0) {
                stringBuffer.append(", ").append(string10);
            } else if (string9 != null && string9.length() != 0 && !string9.equals("*")) {
                String string21 = new StringBuffer(", ").append(string9).toString();
                if (!stringBuffer.toString().endsWith(string21)) {
                    stringBuffer.append(string21);
                }
            }
            // 1055 is appended when present. Otherwise 1034 is appended unless it equals
            // YGo.language, ignoring case.
            if (string12 != null && string12.length() != 0) {
                stringBuffer.append(", ").append(string12);
            } else if (string11 != null && string11.length() != 0 && !string11.equalsIgnoreCase(YGo.language)) {
                stringBuffer.append(", ").append(string11);
            }
            Object[] arrobject3 = new Object[5];
            arrobject3[0] = string;
            arrobject3[4] = string2;
            arrobject3[1] = stringBuffer.toString();
            arrobject3[2] = arrobject2;
            arrobject3[3] = arrobject;
            if (vector == null) continue;
            vector.addElement(arrobject3);
        }
    }

    /**
     * Loads the icon table the first time it is needed. Codes outside the table, including the -1
     * the parser uses for a missing code, give null.
     */
    private GridCell getWeatherIcon(int n) {
        if (this.dayForecasts == null) {
            this.loadCachedForecasts(true);
        }
        if (this.dayForecasts != null && n > -1 && n < this.dayForecasts.length) {
            return this.dayForecasts[n];
        }
        return null;
    }

    /**
     * Runs queued or posted tasks by code: 2 fetches one city, 3 adds a city, 4 loads the server
     * city list and unit. Any other code does nothing here.
     */
    @Override
    public final void execute(TreeNode treeNode, DgwClient dgwClient, WbxmlWriter wbxmlWriter, PayloadReader payloadReader, int n, Object[] arrobject) throws Exception {
        switch (n) {
            case 2: {
                this.fetchCity(treeNode, dgwClient, wbxmlWriter, payloadReader, (String)arrobject[0]);
                break;
            }
            case 3: {
                this.addCityRemote(treeNode, dgwClient, wbxmlWriter, payloadReader, (String)arrobject[0]);
                break;
            }
            case 4: {
                this.fetchCityList(treeNode, dgwClient, wbxmlWriter, payloadReader);
                // The init flag is stored whenever fetchCityList returns normally, even with a
                // failure status; if it throws, the flag is not stored.
                if (this.initialized == null) {
                    Storage.put("weather.init", Boolean.TRUE, 0);
                    this.initialized = Boolean.TRUE;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * For each city id, scans the data entries from last down to index 1 and adds an [id, display
     * name, plain name] triple for each match. Cities with no entry add nothing, and repeated
     * entries add one triple each. Null data gives null.
     */
    private static Vector matchCities(String[] arrstring, Object[] arrobject) {
        if (arrobject == null) {
            return null;
        }
        Vector<Object[]> vector = new Vector<Object[]>();
        for (int i = 0; i < arrstring.length; ++i) {
            String string = arrstring[i];
            int n = arrobject.length;
            while (--n > 0) {
                if (!string.equals(((Object[])arrobject[n])[0])) continue;
                vector.addElement(new String[]{string, (String)((Object[])arrobject[n])[1], (String)((Object[])arrobject[n])[4]});
            }
        }
        return vector;
    }

    /**
     * Once loaded, posts a refresh, still subject to the 5-attempt cap. Before that, it forces a
     * unit load.
     */
    public final void updateIfNeeded(TreeNode treeNode) {
        if (this.loaded) {
            this.scheduleRetry(treeNode);
        } else {
            this.loadUnit(treeNode, true);
        }
    }

    /**
     * Once loaded, posts a refresh only if applyData finds the stored data stale or incomplete.
     * Before that, it forces a unit load.
     */
    public final void refreshIfNeeded(TreeNode treeNode) {
        if (this.loaded) {
            this.applyData(treeNode, true, (Object[])Storage.get("weather.data8"));
        } else {
            this.loadUnit(treeNode, true);
        }
    }

    /**
     * Returns "" rather than null when no city is listed.
     */
    public final String getFirstCity() {
        String[] arrstring = this.getCities();
        if (arrstring == null || arrstring.length == 0) {
            return "";
        }
        return arrstring[0];
    }

    /**
     * The unit sent with every forecast request: "c" while YGo.instance.tabsEnabled is set, "f"
     * otherwise.
     */
    private static String getUnitCode() {
        if (YGo.instance.tabsEnabled) {
            return "c";
        }
        return "f";
    }

    /**
     * Name/value pairs for a single-city query: language tag, city id and current unit, in that
     * order.
     */
    public final Vector buildParams(String string) {
        Vector<String[]> vector = new Vector<String[]>();
        vector.addElement(new String[]{"language", CommonUtils.getLanguageTag()});
        vector.addElement(new String[]{"id", string});
        vector.addElement(new String[]{"unit", WeatherProvider.getUnitCode()});
        return vector;
    }

    /**
     * Writes a 5123 element whose attribute 1024 is the command code n, holding one 5129 element
     * with the city. The caller closes the enclosing 5122.
     */
    private void writeTag(WbxmlWriter wbxmlWriter, int n, String string) throws IOException {
        WeatherProvider.writeOpenTag(n, wbxmlWriter);
        wbxmlWriter.textElement(5129, string);
        wbxmlWriter.endTag();
    }

    /**
     * Allows scheduleRetry to post up to 5 refreshes again.
     */
    public final void resetRetries() {
        this.retryCount = 0;
    }

    /**
     * Element 0 is a time in seconds; 0 means now and null gives "". If timeAgo returns null,
     * token 706 is filled with the formatted timestamp instead.
     */
    public static String formatTime(Object[] arrobject) {
        Long l = (Long)arrobject[0];
        String string = "";
        if (l != null) {
            long l2 = l.longValue() == 0L ? System.currentTimeMillis() / 1000L : l.longValue();
            string = CommonUtils.timeAgo(new Long(l2));
            if (string == null) {
                string = CommonUtils.formatString(TokenTable.tokenTable[706], new Object[]{CommonUtils.formatTimestamp(l2)});
            }
        }
        return string;
    }

    /**
     * Opens a 5120 element that the caller must close with endTag. Attribute 1025 takes the
     * current state counter and then increments it, so the two headers in one addCityRemote
     * request carry consecutive values. Attribute 1029 carries the version and 1024 the command
     * code.
     */
    private void writeHeader(int n, WbxmlWriter wbxmlWriter) throws IOException {
        wbxmlWriter.startTagCode(5120);
        wbxmlWriter.attrNamed(1025, new StringBuffer().append("").append(this.state++).toString());
        wbxmlWriter.attrNamed(1029, this.version);
        wbxmlWriter.attrCodePair(1024, n);
    }

    private static void writeOpenTag(int n, WbxmlWriter wbxmlWriter) throws IOException {
        wbxmlWriter.startTagCode(5123);
        wbxmlWriter.attrCodePair(1024, n);
    }

    /**
     * Builds the widget items: two fixed entries, then one entry per listed city that has data,
     * until 4 items are reached, so at most two cities are shown. If the list or the data is
     * missing it only sets widgetNeedsUpdate. Any Throwable is swallowed, which leaves
     * widgetNeedsUpdate as it was.
     */
    private void updateWidget() {
        try {
            int n;
            Vector vector = this.getCityList(false);
            Object[] arrobject2 = (Object[])Storage.get("weather.data8");
            if (vector == null || arrobject2 == null) {
                this.widgetNeedsUpdate = true;
                return;
            }
            Vector<Object[]> vector2 = new Vector<Object[]>();
            vector2.addElement(new Object[]{TokenTable.tokenTable[360], new Integer(0), BaseScreen.makeFrame("ygo-weather", 0, 0), null});
            vector2.addElement(new Object[]{TokenTable.tokenTable[52], new Integer(10), BaseScreen.makeFrame("ygo-weather", 0, 0), null});
            Enumeration enumeration = vector.elements();
            // add city entries until the widget holds four items
            do {
                if (!enumeration.hasMoreElements()) break;
                String string2 = (String)enumeration.nextElement();
                if (string2 == null) continue;
                int n2 = 0;
                while (n2 < arrobject2.length) {
                    // On a match both counters are set to the data length, so each city adds at
                    // most one item. A city without an entry adds nothing.
                    for (n = 1; n < arrobject2.length; ++n) {
                        if (!string2.equals(((Object[])arrobject2[n])[0])) continue;
                        vector2.addElement(new Object[]{((Object[])arrobject2[n])[4], new Integer(0), BaseScreen.makeFrame("ygo-weather", 50, 0), string2});
                        n = n2 = arrobject2.length;
                    }
                    ++n2;
                }
            } while (vector2.size() != 4);
            Object[] arrobject3 = new Object[vector2.size()];
            vector2.copyInto(arrobject3);
            WidgetManager.getInstance().setWidgetState("ygo-weather", arrobject3, true);
            this.widgetNeedsUpdate = false;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Builds the request body for node modes 0 (forecasts for the stored list), 1 (current weather
     * for one city) and 5 (city removal). Any other mode gives null.
     */
    @Override
    public final byte[] buildPayload(TreeNode treeNode) throws IOException {
        switch (treeNode.mode) {
            case 0: {
                return this.buildCityListRequest();
            }
            case 1: {
                return this.buildCityRequest(treeNode);
            }
            case 5: {
                return this.buildCityRemoveRequest(treeNode);
            }
        }
        return null;
    }

    /**
     * A null node is ignored, and a null stream ends the task with status 3. Otherwise the reply
     * goes to the handler for the node's mode; other modes are read by nothing.
     */
    @Override
    public final void parseBody(TreeNode treeNode, InputStream inputStream) throws IOException, ErrorCodeException {
        if (treeNode == null) {
            return;
        }
        if (inputStream == null) {
            this.failTask(treeNode, 3, null);
            return;
        }
        PayloadReader payloadReader = new PayloadReader();
        payloadReader.setInput(inputStream, "UTF-8");
        switch (treeNode.mode) {
            case 0: {
                this.handleCityListResponse(treeNode, payloadReader);
                break;
            }
            case 1: {
                this.handleCityResponse(treeNode, payloadReader);
                break;
            }
            case 5: {
                this.handleCityRemoveResponse(treeNode, payloadReader);
            }
        }
    }

    /**
     * Builds a standalone forecast request (command 1031) for the whole stored list, in the
     * current language and unit, with no buildDefaultRequest wrapper.
     */
    private byte[] buildCityListRequest() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        WbxmlWriter wbxmlWriter = new WbxmlWriter();
        wbxmlWriter.start(byteArrayOutputStream, "UTF-8");
        this.writeHeader(1031, wbxmlWriter);
        wbxmlWriter.listElements(5127, 5129, this.getCityList(true));
        wbxmlWriter.textElement(5143, CommonUtils.getLanguageTag());
        wbxmlWriter.textElement(5135, WeatherProvider.getUnitCode());
        wbxmlWriter.endTag();
        wbxmlWriter.flushOutput();
        wbxmlWriter.flush();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Stores the parsed entries behind a fresh timestamp as the new "weather.data8". A failed
     * write gives status 12, and the city list is not touched. It also rebuilds a deferred widget
     * and records the init flag once.
     */
    private void handleCityListResponse(TreeNode treeNode, PayloadReader payloadReader) throws IOException, ErrorCodeException {
        Vector<Object> vector = new Vector<Object>();
        vector.addElement(new Long(System.currentTimeMillis() / 1000));
        WeatherProvider.parseForecasts(payloadReader, vector);
        Object[] arrobject = new Object[vector.size()];
        vector.copyInto(arrobject);
        int n = 0;
        Object object = this.syncLock;
        synchronized (object) {
            if (!Storage.put("weather.data8", arrobject, 17)) {
                n = 12;
            }
        }
        if (this.widgetNeedsUpdate) {
            this.updateWidget();
        }
        if (this.initialized == null) {
            Storage.put("weather.init", Boolean.TRUE, 0);
            this.initialized = Boolean.TRUE;
        }
        this.failTask(treeNode, n, null);
    }

    /**
     * Command 1030, with the city id taken from the node's first attribute; handleCityResponse
     * compares that same attribute with currentCity.
     */
    private byte[] buildCityRequest(TreeNode treeNode) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        WbxmlWriter wbxmlWriter = new WbxmlWriter();
        wbxmlWriter.start(byteArrayOutputStream, "UTF-8");
        this.writeHeader(1030, wbxmlWriter);
        wbxmlWriter.textElement(5133, (String)treeNode.attributes[0]);
        wbxmlWriter.textElement(5143, CommonUtils.getLanguageTag());
        wbxmlWriter.endTag();
        wbxmlWriter.flushOutput();
        wbxmlWriter.flush();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reads the count from attribute 1030 of 5127, then one four-slot text array per 5128 item
     * (from 5129, 5130, 5144 and 5145), keeping at most that count. For a count of 3 and 5 items,
     * the first 3 are kept. Reading stops as soon as the node is locked. Without a 5127 element
     * the stored result is null.
     */
    private void handleCityResponse(TreeNode treeNode, PayloadReader payloadReader) throws IOException, ErrorCodeException {
        Object[] arrobject = null;
        Object[] arrobject2 = null;
        Vector vector = null;
        int n = 0;
        int n2 = 0;
        while (!treeNode.isLocked() && (n2 = this.processResponse(payloadReader)) != 1) {
            if (n2 == 2) {
                switch (payloadReader.getTagCode()) {
                    case 1: 
                    case 6: 
                    case 5121: {
                        break;
                    }
                    case 5127: {
                        n = Integer.parseInt(payloadReader.getAttribute(1030));
                        vector = new Vector();
                        break;
                    }
                    case 5128: {
                        arrobject2 = new Object[4];
                        break;
                    }
                    // Text tags must come inside a 5128 item; before the first one the array is
                    // still null.
                    case 5129: {
                        arrobject2[0] = payloadReader.readText();
                        break;
                    }
                    case 5130: {
                        arrobject2[1] = payloadReader.readText();
                        break;
                    }
                    case 5144: {
                        arrobject2[2] = payloadReader.readText();
                        break;
                    }
                    case 5145: {
                        arrobject2[3] = payloadReader.readText();
                        break;
                    }
                    default: {
                        payloadReader.skipElement();
                    }
                }
                continue;
            }
            if (n2 != 3 || payloadReader.getTagCode() != 5128 || vector == null || vector.size() >= n) continue;
            vector.addElement(arrobject2);
        }
        if (vector != null) {
            arrobject = new Object[vector.size()];
            vector.copyInto(arrobject);
        }
        if (treeNode.isLocked()) {
            this.failTask(treeNode, 2, null);
            return;
        }
        Object object = this.syncLock;
        synchronized (object) {
            String string = (String)treeNode.attributes[0];
            // The result is kept only if this node's city is still the one last requested. After a
            // switch to another city, the reply is dropped with status 2.
            if (CommonUtils.equalObjects(string, this.currentCity)) {
                this.currentForecasts = arrobject;
            } else {
                this.failTask(treeNode, 2, null);
                return;
            }
        }
        this.failTask(treeNode, 0, null);
    }

    /**
     * Command 1024 with a 5123 element of code 1036 naming the city to remove, in the same layout
     * as the add request in addCityRemote.
     */
    private byte[] buildCityRemoveRequest(TreeNode treeNode) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        WbxmlWriter wbxmlWriter = new WbxmlWriter();
        wbxmlWriter.start(byteArrayOutputStream, "UTF-8");
        this.writeHeader(1024, wbxmlWriter);
        wbxmlWriter.startTagCode(5122);
        this.writeTag(wbxmlWriter, 1036, (String)treeNode.attributes[0]);
        wbxmlWriter.endTag();
        wbxmlWriter.endTag();
        wbxmlWriter.flushOutput();
        wbxmlWriter.flush();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Server error code 2 becomes status 4. Any other ErrorCodeException is thrown on to the
     * caller rather than mapped to a status. On success with the node unlocked, the city is
     * removed from the stored list under the lock and the widget is rebuilt.
     */
    private void handleCityRemoveResponse(TreeNode treeNode, PayloadReader payloadReader) throws IOException, ErrorCodeException {
        int n = 0;
        try {
            if (!WeatherProvider.parseResponse(payloadReader)) {
                n = 3;
            }
        }
        catch (ErrorCodeException errorCodeException) {
            if (errorCodeException.errorCode == 2) {
                n = 4;
            } else {
                throw errorCodeException;
            }
        }
        if (n == 0) {
            Vector vector;
            if (treeNode.isLocked()) {
                n = 2;
            } else {
                Object object = this.syncLock;
                synchronized (object) {
                    vector = this.getCityList(true);
                    vector.removeElement(treeNode.attributes[0]);
                    // The result of this write is not checked, so the status stays 0 even if the
                    // write fails.
                    Storage.put("weather.cities", vector, 0);
                }
            }
        }
        if (n == 0) {
            this.updateWidget();
        }
        this.failTask(treeNode, n, null);
    }
}
