/*
 * Keeps two persistent stores behind one lock. Int-keyed settings are loaded whole into memory on
 * first use, and each change goes straight to its record. String-keyed entries are indexed when
 * the store opens, and their values load lazily into a small most-recently-used memory cache.
 * Writing an entry first evicts cached-content entries when the byte budget would be passed,
 * reuses freed record ids before adding records, and retries after eviction if the store reports
 * itself full. Deferred entries live only in the cache and the index until flush or doPendingWork
 * writes them, which is why close flushes before closing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Typed key -> object store persisted in RMS, over RecordStoreFile.
 * Int ids (settings) live in their own store; String keys live in the data
 * store, one record each: key, mode, priority, time stamp, then the value.
 * The low bits of a mode are its category: 1 and 2 are cached content that
 * may be evicted when the store is full (1 first), 0 and 4 are kept; mode 16
 * defers the write until flush() or doPendingWork().
 */
public final class Storage {
    /**
     * Record store names handed to RecordStoreFile; changing one leaves the data stored under the
     * old name behind.
     */
    private static final String SETTINGS_STORE = "ygo.std";
    private static final String DATA_STORE = "ygo.m";
    /**
     * Mode bit for deferred writes; the category test (mode & 3) masks it out, so it combines with
     * any category, e.g. 17 is category 1 written later.
     */
    private static final int DEFERRED = 16;
    /**
     * One zero byte written over a removed record; both loaders treat a record of length 0 or 1 as
     * free, so its id can be reused without deleting it.
     */
    private static final byte[] FREE = new byte[] { 0 };

    /**
     * Most public methods take this lock; the private helpers below run inside it and don't lock
     * again.
     */
    private static final Object lock = new Object();

    /**
     * settingsStore, settings and settingIds are set together by loadSettings and cleared together
     * by closeSettings, so the null test on settings stands for all three.
     */
    private static RecordStoreFile settingsStore;
    /** Integer id -> Object value. */
    private static Hashtable settings;
    /** Integer id -> Integer record id. */
    private static Hashtable settingIds;

    /**
     * dataStore and index are likewise set together by loadIndex and nulled together; ensureOpen
     * tests dataStore to decide whether to load.
     */
    private static RecordStoreFile dataStore;
    /** String key -> int[] {record id, size, mode, priority, stamp}. */
    private static Hashtable index;
    /** String key -> value, most recently used last in cacheOrder. */
    private static Hashtable cache = new Hashtable();
    /**
     * Access order of cached keys, oldest first; get moves a hit to the end and cacheValue drops
     * from the front once more than cacheSize keys are held.
     */
    private static Vector cacheOrder = new Vector();
    /** Keys whose write is deferred. */
    private static Vector pending = new Vector();
    /** Record ids of removed entries, free for reuse. */
    private static Vector freeIds = new Vector();
    /**
     * Sum of the record lengths of written entries, rebuilt by loadIndex and kept in step by
     * writeEntry and remove; makeRoom compares it with storeCapacity.
     */
    private static int usedBytes;

    /**
     * Byte budget of the data store, 524288 until configure changes it; eviction keeps usedBytes
     * under it, apart from the record store's own full condition.
     */
    private static int storeCapacity = 512 * 1024;
    /**
     * Most values kept in memory at once, except that deferred values are held past it.
     */
    private static int cacheSize = 30;
    /**
     * Only decides whether dumpSummary prints the counters below; they are counted either way.
     */
    private static boolean tracking;
    private static boolean reopen;
    private static int readCount;
    private static int writeCount;
    private static int evictCount;
    /**
     * Counter stamped into each put and its record; eviction takes the lowest stamp as the oldest,
     * and loadIndex raises it to the highest stored value so new stamps sort after old ones.
     */
    private static int stamp;

    /**
     * Opens the settings store; a true reset wipes it first.
     */
    public static void prepare(boolean reset) throws RecordStoreException {
        synchronized (lock) {
            // A reset always reopens; otherwise an already loaded settings store is left alone.
            if (reset || settings == null) {
                closeSettings();
                if (reset) {
                    deleteStore(SETTINGS_STORE);
                }
                loadSettings();
            }
        }
    }

    /**
     * Sets the limits of the data store: its size in kilobytes (storeSize per
     * store times storeCount), the number of values kept in memory, whether
     * statistics are kept and whether a new store is reopened after creation.
     */
    public static void configure(int storeSize, int memCacheSize, int maxStores, int storeCount, int maxFiles,
            boolean rmsTracking, boolean reopenAfterCreation, boolean noListStores, boolean deleteOldStores,
            boolean cleanUpOverhead) throws RecordStoreException {
        synchronized (lock) {
            // The store count is clamped to at least 1 and, when maxStores is positive, at most
            // maxStores; e.g. storeSize 64, storeCount 4, maxStores 2 gives 64 * 1024 * 2 = 131072
            // bytes.
            if (storeCount <= 0) {
                storeCount = 1;
            }
            if (maxStores > 0 && storeCount > maxStores) {
                storeCount = maxStores;
            }
            if (storeSize > 0) {
                storeCapacity = storeSize * 1024 * storeCount;
            }
            // Non-positive sizes keep the previous values; a smaller capacity evicts nothing now,
            // only on the next growth.
            if (memCacheSize > 0) {
                cacheSize = memCacheSize;
            }
            tracking = rmsTracking;
            reopen = reopenAfterCreation;
        }
    }

    /**
     * Opens the data store and reads its index.
     */
    public static void open() throws RecordStoreException {
        synchronized (lock) {
            // Calling it again does nothing once both stores are loaded.
            if (settings == null) {
                loadSettings();
            }
            if (dataStore == null) {
                loadIndex();
            }
        }
    }

    public static void close() throws RecordStoreException {
        synchronized (lock) {
            // Flush runs inside try so the stores close and the memory cache empties even when a
            // deferred write didn't fit; the RecordStoreFullException still reaches the caller
            // afterwards.
            try {
                flush();
            } finally {
                closeSettings();
                if (dataStore != null) {
                    // The field is nulled before closeRecordStore, so a failing close doesn't
                    // leave the store in use.
                    RecordStoreFile store = dataStore;
                    dataStore = null;
                    index = null;
                    store.closeRecordStore();
                }
                cache.clear();
                cacheOrder.removeAllElements();
            }
        }
    }

    /**
     * Removes stored data: the settings, all String keyed entries, or only
     * the cached content (categories 1 and 2). The values in memory and
     * deferred writes are always dropped.
     */
    public static void clear(boolean clearSettings, boolean clearAll, boolean clearCache) throws RecordStoreException {
        synchronized (lock) {
            // Memory and the queue are dropped first, so deferred writes are discarded rather than
            // written.
            cache.clear();
            cacheOrder.removeAllElements();
            pending.removeAllElements();
            if (clearSettings) {
                closeSettings();
                deleteStore(SETTINGS_STORE);
                loadSettings();
            }
            if (clearAll) {
                // The data store is reopened only if it was open; otherwise ensureOpen loads the
                // fresh store on next use.
                boolean wasOpen = dataStore != null;
                if (wasOpen) {
                    dataStore.closeRecordStore();
                    dataStore = null;
                    index = null;
                }
                deleteStore(DATA_STORE);
                if (wasOpen) {
                    loadIndex();
                }
            } else if (clearCache) {
                ensureOpen();
                // Keys are collected first because remove takes entries out of index, which
                // mustn't change while it is enumerated.
                Vector keys = new Vector();
                for (Enumeration e = index.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    // Any mode with bit 1 or 2 set counts as cached content, the same test
                    // evictOne uses.
                    if ((((int[]) index.get(key))[2] & 3) != 0) {
                        keys.addElement(key);
                    }
                }
                for (int i = 0; i < keys.size(); i++) {
                    remove((String) keys.elementAt(i));
                }
            }
        }
    }

    // ---- int ids ----

    public static Object getSetting(int id) {
        synchronized (lock) {
            try {
                if (settings == null) {
                    loadSettings();
                }
                // A failed load gives null, the same as a missing id.
                return settings.get(new Integer(id));
            } catch (RecordStoreException e) {
                return null;
            }
        }
    }

    public static boolean setSetting(int id, Object value) {
        if (value == null) {
            return removeSetting(id);
        }
        synchronized (lock) {
            try {
                if (settings == null) {
                    loadSettings();
                }
                Integer key = new Integer(id);
                // Record layout: the id as an int, then the tagged value, read back the same way
                // by loadSettings.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(id);
                writeValue(out, value);
                out.close();
                // A removed id keeps its record id in settingIds, so setting it again overwrites
                // that record instead of adding one.
                Integer recordId = (Integer) settingIds.get(key);
                if (recordId != null) {
                    settingsStore.setRecord(recordId.intValue(), bytes.toByteArray());
                } else {
                    settingIds.put(key, new Integer(settingsStore.addRecord(bytes.toByteArray())));
                }
                // The map changes only after the record write succeeded, so a false return leaves
                // the old value visible.
                settings.put(key, value);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static boolean removeSetting(int id) {
        synchronized (lock) {
            try {
                if (settings == null) {
                    loadSettings();
                }
                Integer key = new Integer(id);
                settings.remove(key);
                Integer recordId = (Integer) settingIds.get(key);
                if (recordId != null) {
                    // The record is blanked with FREE rather than deleted; loadSettings skips it
                    // on the next load.
                    settingsStore.setRecord(recordId.intValue(), FREE);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    // ---- String keys ----

    public static Object get(String key) {
        if (key == null) {
            return null;
        }
        synchronized (lock) {
            // A memory hit needs no store access; a missing key costs only an index lookup.
            Object value = cache.get(key);
            if (value != null) {
                touch(key);
                return value;
            }
            try {
                ensureOpen();
                int[] entry = (int[]) index.get(key);
                if (entry == null) {
                    return null;
                }
                // The header fields are read and dropped in the order encode writes them: key,
                // mode, priority, stamp.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataStore.getRecord(entry[0])));
                in.readUTF();
                in.readByte();
                in.readByte();
                in.readInt();
                value = readValue(in);
                readCount++;
                // A loaded value joins the memory cache and may push the least recently used one
                // out.
                cacheValue(key, value);
                return value;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static boolean exists(String key) {
        synchronized (lock) {
            if (cache.get(key) != null) {
                return true;
            }
            try {
                ensureOpen();
            } catch (RecordStoreException e) {
                return false;
            }
            return index.get(key) != null;
        }
    }

    public static boolean put(String key, Object value, int mode) {
        // Priority 0 entries are evicted before those of positive priority in the same category.
        return put(key, value, mode, (byte) 0);
    }

    /**
     * Stores a value; null removes the key. Returns false when the value
     * can't be stored (unknown type, store full).
     */
    public static boolean put(String key, Object value, int mode, byte priority) {
        if (value == null) {
            return remove(key);
        }
        synchronized (lock) {
            try {
                ensureOpen();
                // The counter moves on every put, deferred or failing ones too; encode writes the
                // new value into the record.
                stamp++;
                byte[] data = encode(key, value, mode, priority);
                // A key is queued once even if put again before it's written; the latest value is
                // taken from the cache at write time.
                if ((mode & DEFERRED) != 0 && !pending.contains(key)) {
                    pending.addElement(key);
                }
                // Cache and index hold the new value before any write, so get returns it at once,
                // deferred or not.
                cacheValue(key, value);
                int[] entry = (int[]) index.get(key);
                if (entry == null) {
                    // A new entry has record id 0 and size 0: evictOne skips it as unwritten, and
                    // writeEntry treats its full length as growth.
                    entry = new int[] { 0, 0, mode, priority, 0 };
                    index.put(key, entry);
                }
                entry[2] = mode;
                entry[3] = priority;
                entry[4] = stamp;
                if ((mode & DEFERRED) != 0) {
                    return true;
                }
                // A direct write supersedes a queued one for the same key.
                pending.removeElement(key);
                return writeEntry(key, entry, data);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static boolean remove(String key) {
        synchronized (lock) {
            // evictOne calls this too, so an evicted key also leaves memory and the deferred
            // queue.
            cache.remove(key);
            cacheOrder.removeElement(key);
            pending.removeElement(key);
            try {
                ensureOpen();
                int[] entry = (int[]) index.remove(key);
                // An unwritten entry has no record to free and added nothing to usedBytes.
                if (entry != null && entry[0] > 0) {
                    dataStore.setRecord(entry[0], FREE);
                    freeIds.addElement(new Integer(entry[0]));
                    usedBytes -= entry[1];
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    // ---- deferred writes ----

    /**
     * Writes all deferred entries; throws if one of them didn't fit.
     */
    public static void flush() throws RecordStoreException {
        boolean failed = false;
        synchronized (lock) {
            // Each writePending call takes the head off the queue whether it succeeds or not, so
            // the loop ends; an entry that didn't fit leaves the queue.
            while (!pending.isEmpty()) {
                if (!writePending()) {
                    failed = true;
                }
            }
        }
        // Thrown after the lock is released, once the other entries have been written.
        if (failed) {
            throw new RecordStoreFullException("deferred entries not stored");
        }
    }

    /**
     * Writes one deferred entry.
     */
    public static void doPendingWork() {
        synchronized (lock) {
            if (!pending.isEmpty()) {
                String key = (String) pending.elementAt(0);
                // A failed write goes to the back of the queue, to be tried again after the others
                // on a later call.
                if (!writePending() && !pending.contains(key)) {
                    pending.addElement(key);
                }
            }
        }
    }

    private static boolean writePending() {
        String key = (String) pending.elementAt(0);
        pending.removeElementAt(0);
        // The value comes from the memory cache, which keeps deferred keys; if it or the index
        // entry is gone there is nothing to write, which counts as success.
        Object value = cache.get(key);
        int[] entry = index != null ? (int[]) index.get(key) : null;
        if (value == null || entry == null) {
            return true;
        }
        try {
            // Re-encoded with the stored mode and priority and the current counter.
            return writeEntry(key, entry, encode(key, value, entry[2], (byte) entry[3]));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasPendingWork() {
        return !pending.isEmpty();
    }

    // ---- statistics ----

    public static float getFillRatio() {
        // E.g. 131072 used of 524288 gives 0.25; a capacity of 0 reads as 0.0 rather than dividing
        // by zero.
        return storeCapacity > 0 ? (float) usedBytes / (float) storeCapacity : 0.0F;
    }

    public static int getEntryCount() {
        synchronized (lock) {
            return index != null ? index.size() : 0;
        }
    }

    public static int getStorageUsed() {
        return usedBytes;
    }

    public static int getStorageCapacity() {
        return storeCapacity;
    }

    public static void resetStats() {
        readCount = 0;
        writeCount = 0;
        evictCount = 0;
    }

    public static String dumpSummary() {
        StringBuffer buf = new StringBuffer();
        synchronized (lock) {
            buf.append(getEntryCount()).append(" entries, ");
            // Sizes are shown in whole kilobytes, rounded down: 1500 bytes shows as 1k.
            buf.append(usedBytes / 1024).append("k of ").append(storeCapacity / 1024).append("k\n");
            buf.append(settings != null ? settings.size() : 0).append(" settings, ");
            buf.append(cache.size()).append(" cached, ");
            buf.append(pending.size()).append(" pending\n");
            if (tracking) {
                buf.append(readCount).append(" reads, ").append(writeCount).append(" writes, ");
                buf.append(evictCount).append(" evicted\n");
            }
        }
        return buf.toString();
    }

    // ---- byte helpers of RecordStoreFile ----

    public static short readShort(byte[] b, int pos) {
        // Big-endian; the masks stop sign extension, so bytes 0xFF 0xFE read as 0xFFFE, which the
        // cast turns into -2.
        return (short) ((b[pos] & 0xFF) << 8 | b[pos + 1] & 0xFF);
    }

    public static void writeShort(byte[] b, int pos, short value) {
        // High byte first, as readShort expects: 0x1234 becomes 0x12 then 0x34.
        b[pos] = (byte) (value >> 8);
        b[pos + 1] = (byte) value;
    }

    // ---- internals ----

    private static void loadSettings() throws RecordStoreException {
        settings = new Hashtable();
        settingIds = new Hashtable();
        settingsStore = RecordStoreFile.open(false, SETTINGS_STORE);
        // Records in this class are blanked, never deleted, so every id from 1 to the record count
        // is visited and blanked ones skipped.
        for (int id = 1, n = settingsStore.getNumRecords(); id <= n; id++) {
            try {
                byte[] data = settingsStore.getRecord(id);
                if (data == null || data.length <= 1) {
                    continue;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                Integer key = new Integer(in.readInt());
                settings.put(key, readValue(in));
                // The record id is kept so later changes overwrite this record.
                settingIds.put(key, new Integer(id));
            } catch (Exception e) {
                // an unreadable record is dropped
            }
        }
    }

    private static void closeSettings() throws RecordStoreException {
        if (settingsStore != null) {
            RecordStoreFile store = settingsStore;
            settingsStore = null;
            settings = null;
            settingIds = null;
            store.closeRecordStore();
        }
    }

    private static void ensureOpen() throws RecordStoreException {
        if (dataStore == null) {
            loadIndex();
        }
    }

    private static void loadIndex() throws RecordStoreException {
        index = new Hashtable();
        freeIds.removeAllElements();
        usedBytes = 0;
        dataStore = RecordStoreFile.open(false, DATA_STORE);
        // With reopen configured, a store that opens empty is closed and opened once more before
        // use.
        if (reopen && dataStore.getNumRecords() == 0) {
            dataStore.closeRecordStore();
            dataStore = RecordStoreFile.open(false, DATA_STORE);
        }
        for (int id = 1, n = dataStore.getNumRecords(); id <= n; id++) {
            try {
                byte[] data = dataStore.getRecord(id);
                if (data == null || data.length <= 1) {
                    // Blanked or unreadable records join the free list and add nothing to
                    // usedBytes.
                    freeIds.addElement(new Integer(id));
                    continue;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                String key = in.readUTF();
                int mode = in.readByte();
                int priority = in.readByte();
                int time = in.readInt();
                if (time > stamp) {
                    stamp = time;
                }
                // The whole record length counts, header included, matching what writeEntry
                // records.
                index.put(key, new int[] { id, data.length, mode, priority, time });
                usedBytes += data.length;
            } catch (Exception e) {
                freeIds.addElement(new Integer(id));
            }
        }
    }

    private static void deleteStore(String name) {
        try {
            RecordStoreFile.delete(false, name);
        } catch (RecordStoreException e) {
            // not there
        }
    }

    private static byte[] encode(String key, Object value, int mode, byte priority) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF limits the key to 65535 encoded bytes and throws beyond it; the value has no
        // such limit.
        out.writeUTF(key);
        out.writeByte(mode);
        out.writeByte(priority);
        out.writeInt(stamp);
        writeValue(out, value);
        out.close();
        return bytes.toByteArray();
    }

    private static boolean writeEntry(String key, int[] entry, byte[] data) {
        // Growth is the new length minus what the record held: the full length for a new entry,
        // and a shrinking record evicts nothing. E.g. with 524000 of 524288 used, a new 400-byte
        // entry needs 112 bytes freed first.
        if (!makeRoom(key, data.length - entry[1])) {
            return false;
        }
        try {
            // A written entry keeps its record; otherwise the oldest freed id is reused before the
            // store grows.
            if (entry[0] > 0) {
                dataStore.setRecord(entry[0], data);
            } else if (!freeIds.isEmpty()) {
                entry[0] = ((Integer) freeIds.elementAt(0)).intValue();
                freeIds.removeElementAt(0);
                dataStore.setRecord(entry[0], data);
            } else {
                entry[0] = dataStore.addRecord(data);
            }
        } catch (RecordStoreFullException e) {
            // The store may fill before the byte budget does; one entry is evicted and the write
            // retried, and as each eviction removes an entry, this ends when nothing evictable
            // remains.
            if (!evictOne(key)) {
                return false;
            }
            return writeEntry(key, entry, data);
        } catch (RecordStoreException e) {
            return false;
        }
        // Applied only after a successful write, so usedBytes stays the sum of written sizes.
        usedBytes += data.length - entry[1];
        entry[1] = data.length;
        writeCount++;
        return true;
    }

    /**
     * Evicts cached content until growth more bytes fit into the capacity.
     */
    private static boolean makeRoom(String key, int growth) {
        while (growth > 0 && usedBytes + growth > storeCapacity) {
            // The key being written is passed along so it is never evicted to make room for
            // itself.
            if (!evictOne(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes an evictable entry (category 1, then 2): the lowest priority,
     * the oldest first.
     */
    private static boolean evictOne(String keep) {
        String victim = null;
        int[] best = null;
        for (Enumeration e = index.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            int[] entry = (int[]) index.get(key);
            // Skipped: category 0 (modes 0, 4, 16 and their mixes), unwritten entries and the key
            // being written.
            if ((entry[2] & 3) == 0 || entry[0] <= 0 || key.equals(keep)) {
                continue;
            }
            // Lower category wins, then lower priority, then lower stamp; e.g. of A {mode 2,
            // priority 0, stamp 5} and B {mode 1, priority 3, stamp 9}, B goes, as category 1
            // beats 2.
            if (best == null || (entry[2] & 3) < (best[2] & 3)
                    || ((entry[2] & 3) == (best[2] & 3)
                        && (entry[3] < best[3] || (entry[3] == best[3] && entry[4] < best[4])))) {
                best = entry;
                victim = key;
            }
        }
        if (victim == null) {
            // With nothing evictable the callers give up the write.
            return false;
        }
        // remove frees the record and its bytes and drops the key from memory and the deferred
        // queue.
        remove(victim);
        evictCount++;
        return true;
    }

    private static void cacheValue(String key, Object value) {
        if (cache.put(key, value) != null) {
            // A key already cached moves to the end rather than being listed twice.
            cacheOrder.removeElement(key);
        }
        cacheOrder.addElement(key);
        while (cacheOrder.size() > cacheSize) {
            String old = (String) cacheOrder.elementAt(0);
            // writePending reads deferred values from the cache, so one stays and moves to the
            // end; e.g. cacheSize 30 with 31 keys and the oldest deferred drops the second oldest
            // instead.
            if (pending.contains(old)) {
                // a deferred value stays until written
                cacheOrder.removeElementAt(0);
                cacheOrder.addElement(old);
                // Once every remaining key is deferred nothing can go, so the loop stops with the
                // cache over its size.
                if (pending.size() >= cacheOrder.size()) {
                    break;
                }
                continue;
            }
            cacheOrder.removeElementAt(0);
            cache.remove(old);
        }
    }

    private static void touch(String key) {
        // Marks a hit as most recently used.
        cacheOrder.removeElement(key);
        cacheOrder.addElement(key);
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        // Each value starts with a type tag that readValue switches on, and containers recurse, so
        // both methods must keep the same tags and field order.
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof String) {
            out.writeByte(1);
            writeLongUTF(out, (String) value);
        } else if (value instanceof Integer) {
            out.writeByte(2);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(3);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof Boolean) {
            out.writeByte(4);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            out.writeByte(5);
            out.writeInt(b.length);
            out.write(b);
        } else if (value instanceof int[]) {
            int[] a = (int[]) value;
            out.writeByte(6);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else if (value instanceof String[]) {
            // String[] and Object[][] are Object[] too, so they're tested before the plain
            // Object[] case, which would write them as tag 7 and read them back as Object[].
            String[] a = (String[]) value;
            out.writeByte(10);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                writeValue(out, a[i]);
            }
        } else if (value instanceof Object[][]) {
            Object[][] a = (Object[][]) value;
            out.writeByte(16);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                writeValue(out, a[i]);
            }
        } else if (value instanceof Object[]) {
            Object[] a = (Object[]) value;
            out.writeByte(7);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                writeValue(out, a[i]);
            }
        } else if (value instanceof Vector) {
            Vector v = (Vector) value;
            out.writeByte(8);
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                writeValue(out, v.elementAt(i));
            }
        } else if (value instanceof Hashtable) {
            Hashtable h = (Hashtable) value;
            out.writeByte(9);
            out.writeInt(h.size());
            // Each pair is written key first, then value, in enumeration order.
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                writeValue(out, k);
                writeValue(out, h.get(k));
            }
        } else if (value instanceof Short) {
            out.writeByte(11);
            out.writeShort(((Short) value).shortValue());
        } else if (value instanceof Byte) {
            out.writeByte(12);
            out.writeByte(((Byte) value).byteValue());
        } else if (value instanceof Character) {
            out.writeByte(13);
            out.writeChar(((Character) value).charValue());
        } else if (value instanceof long[]) {
            long[] a = (long[]) value;
            out.writeByte(14);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeLong(a[i]);
            }
        } else if (value instanceof StringBuffer) {
            out.writeByte(15);
            writeLongUTF(out, value.toString());
        } else if (value instanceof Contact) {
            Contact c = (Contact) value;
            out.writeByte(17);
            // Five fields in a fixed order, each with its own tag, so a null field is written as
            // tag 0.
            writeValue(out, c.id);
            writeValue(out, c.nickname);
            writeValue(out, c.name);
            writeValue(out, c.phone);
            writeValue(out, c.address);
        } else {
            // put and setSetting turn this into a false result.
            throw new IOException("can't store " + value.getClass().getName());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int n;
        switch (in.readByte()) {
            case 0:
                return null;
            case 1:
                return readLongUTF(in);
            case 2:
                return new Integer(in.readInt());
            case 3:
                return new Long(in.readLong());
            case 4:
                return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            case 5: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case 6: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case 7: {
                Object[] a = new Object[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = readValue(in);
                }
                return a;
            }
            case 8: {
                Vector v = new Vector(n = in.readInt());
                for (int i = 0; i < n; i++) {
                    v.addElement(readValue(in));
                }
                return v;
            }
            case 9: {
                Hashtable h = new Hashtable(n = in.readInt());
                for (int i = 0; i < n; i++) {
                    Object k = readValue(in);
                    Object v = readValue(in);
                    // Pairs with a null key or value are skipped, as Hashtable can't hold null.
                    if (k != null && v != null) {
                        h.put(k, v);
                    }
                }
                return h;
            }
            case 10: {
                String[] a = new String[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    // Elements are tagged, so a null element comes back as null from tag 0.
                    a[i] = (String) readValue(in);
                }
                return a;
            }
            case 11:
                return new Short(in.readShort());
            case 12:
                return new Byte(in.readByte());
            case 13:
                return new Character(in.readChar());
            case 14: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return a;
            }
            case 15:
                return new StringBuffer(readLongUTF(in));
            case 16: {
                Object[][] a = new Object[in.readInt()][];
                for (int i = 0; i < a.length; i++) {
                    // Each row was written as its own tagged array and is cast back to Object[].
                    a[i] = (Object[]) readValue(in);
                }
                return a;
            }
            case 17:
                // Java evaluates arguments left to right, so the five reads match the order
                // writeValue used.
                return Contacts.create((String) readValue(in), (String) readValue(in), (String) readValue(in),
                        (String) readValue(in), (String) readValue(in));
            default:
                // An unknown tag fails the read: get returns null and the loaders drop the record.
                throw new IOException("bad value type");
        }
    }

    /** UTF-8 string without writeUTF's 64k limit. */
    private static void writeLongUTF(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        // The length goes first as an int, so strings past writeUTF's 65535-byte limit fit; e.g.
        // "é" is written as length 2 and then its 2 bytes.
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readLongUTF(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }
}
