/*
 * Keeps up to 30 URL-keyed objects in a most-recently-used list and writes them to Storage in the
 * background. Each entry is an Object[] holding the url, the data, a link toward the tail, a link
 * toward the head, and a stored marker. get falls back to Storage and caches what it finds as
 * already stored, while put adds an entry still to be stored and sets pending. loadPending stores
 * unmarked entries oldest first while the user is idle, and scheduleLoad hands the cache to an
 * HttpWorker when there is such work.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class ResourceCache {

    /** Marks an entry that is already in storage and needs no store. */
    private static final Object IMG_QUEUED = new Object();


    private static ResourceCache instance;
    private Hashtable entries = new Hashtable(30);
    private Object[] head;
    private Object[] tail;
    private boolean pending;

    private ResourceCache() {}

    /**
     * An existing URL keeps its current data and is only moved to the front.
     */
    private void putInternal(String url, Object data, boolean loading) {
        synchronized (entries) {
            Object[] node = (Object[]) entries.get(url);
            if (node != null) {
                moveToFront(node);
                return;
            }
            node = new Object[]{url, data, null, null, loading ? IMG_QUEUED : null};
            moveToFront(node);
            entries.put(url, node);
            // pending is set even for entries read back from Storage.
            pending = true;
            // Adding a 31st entry evicts the tail, the least recently used.
            if (entries.size() > 30) evictOldest();
        }
    }

    public final Object get(String url) {
        Object[] node;
        synchronized (entries) {
            node = (Object[]) entries.get(url);
            if (node != null) {
                moveToFront(node);
                return node[1];
            }
            // A hit in Storage is cached already marked as stored, so it is never written back.
            Object r = Storage.get(url);
            if (r != null)
                putInternal(url, r, true);
            return r;
        }
    }

    public final void put(String url, Object data) {
        putInternal(url, data, false);
    }

    /**
     * Checks memory only, without Storage and without changing recency.
     */
    public final boolean contains(String url) {
        synchronized (entries) {
            return entries.containsKey(url);
        }
    }

    public final void scheduleLoad() {
        ConfigManager cfg = null;
        if (ConfigManager.hasInstance()) {
            cfg = ConfigManager.getInstance();
        }
        HttpWorker task;
        // Needs something to store or ConfigManager work, an idle user, and a free worker.
        if ((pending || cfg != null && cfg.hasWork()) && canLoadNow()
                && (task = HttpWorker.acquireWorker((HttpConnection) null)) != null) {
            task.runTask(this);
            HttpWorker.releaseWorker(task, (InputStream) null);
        }
    }

    // Entries form a list: node[2] points toward the tail, node[3] toward the head.
    private void moveToFront(Object[] node) {
        // A node already at the head stays put; otherwise it is unlinked from both neighbours and
        // pushed before the old head. A new node has null links, so the unlink steps skip it.
        if (head == node) return;
        if (tail == node) tail = (Object[]) node[3];
        if (node[2] != null) ((Object[]) node[2])[3] = node[3];
        if (node[3] != null) ((Object[]) node[3])[2] = node[2];
        Object[] prev = head;
        head = node;
        node[2] = prev;
        node[3] = null;
        if (prev == null) tail = node;
        else prev[3] = node;
    }

    private void evictOldest() {
        // With a single entry, both tail and head end up null.
        if (tail == null) return;
        Object[] last = tail;
        entries.remove(last[0]);
        if (tail[3] != null) {
            tail = (Object[]) tail[3];
            tail[2] = null;
            last[3] = null;
        } else {
            tail = null;
        }
        if (head == last) head = null;
        last[2] = null;
    }

    private static boolean canLoadNow() {
        // Loading waits until no key has been pressed for 3000 ms and no RequestWorker has pending
        // work.
        return System.currentTimeMillis() - GameCanvas.lastKeyTime > 3000 && !RequestWorker.anyHasPending();
    }

    private static int urlTier(String url) {
        return (url != null && url.indexOf("avatar://") != -1) ? 2 : 1;
    }

    public final void loadPending() {
        int count = 0;
        Object[] node = tail;
        // At most five units of work per call, counting pumps and stores alike; ConfigManager work
        // takes priority and leaves the node unchanged.
        while (node != null && count < 5 && canLoadNow()) {
            ConfigManager cfg = ConfigManager.hasInstance() ? ConfigManager.getInstance() : null;
            if (cfg != null && cfg.hasWork()) {
                cfg.pump();
                count++;
                continue;
            }

            // Store each entry once, then mark it as stored.
            if (node[4] == null) {
                Storage.put((String) node[0], node[1], urlTier((String) node[0]));
                node[4] = IMG_QUEUED;
                Thread.yield();
                count++;
            }

            // Walk toward the head; restart at the tail when a node has been unlinked.
            synchronized (entries) {
                if ((Object[]) node[3] == null) {
                    if (head == node) {
                        // Reaching the head ends the pass and clears pending; a pass cut short by
                        // the cap or by user activity leaves pending set.
                        pending = false;
                        break;
                    }
                    node = tail;
                } else {
                    node = (Object[]) node[3];
                }
            }
        }
    }

    /**
     * The singleton itself survives; only its entries and list links are dropped.
     */
    public static void reset() {
        if (instance != null) {
            synchronized (instance.entries) {
                instance.entries.clear();
                instance.head = null;
                instance.tail = null;
                instance.pending = false;
            }
        }
    }

    /**
     * Created lazily on the first call.
     */
    public static ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
        }
        return instance;
    }

}
