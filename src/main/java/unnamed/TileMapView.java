/*
 * Shows a map as a grid of 64-pixel tiles held in ImageHolder objects, whose cachedWidth and
 * cachedHeight fields give each tile's top-left position on screen. setCenter, rebuildTiles and
 * the shift methods build or slide that grid, and paint draws it along with markers, overlay icons
 * and an info balloon. Tile bytes come first from an in-memory LRU cache (tileCache, whose values
 * are doubly linked Object[] nodes), then from persistent Storage, then from batched HTTP
 * requests. A render thread started by startRender hands those requests to a static pool of
 * TileFetchTask workers. That thread sleeps on renderLock until signalRender or a timeout, and
 * when idle it lets one worker write unsaved cache entries to Storage. init or setCenter must lay
 * out the grid before startRender or paint; stopRender ends the thread and the pool, and the GPS
 * callbacks show, showMessage, onStart and onStop move the position marker and can recenter the
 * view.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView implements Runnable, Navigator {
    /**
     * When true, the next updateTracking binds gpsFix and checks whether this view is already a
     * registered listener. After that, calls register the view as a GPS listener instead.
     * restartTracking sets it again.
     */
    private boolean needsInit = true;
    /**
     * Size of the static worker pool: the configured thread count, capped at five. run divides the
     * remaining tile count by it when it splits batches.
     */
    public static final int workerCount = Math.min(5, AppConfig.NumOfMapThreads);
    /**
     * Scan order for the next render pass. onKeyPan sets it to 1 to 4, and rebuildTiles resets it
     * to 0, the centre-out spiral. run copies it under renderLock and passes it to collectByOrder.
     */
    public int panDirection = 0;
    /**
     * Set by drawOverlay when an overlay icon or number badge has not loaded yet. paint clears it
     * at the start of each frame and reads it at the end.
     */
    private boolean tileMissing = false;
    public boolean repaintPending = false;
    /**
     * Serialises Storage reads in loadDiskTiles, so two passes cannot read and lock the same tiles
     * at once.
     */
    private Object diskLock = new Object();
    /**
     * Accuracy circle drawn by drawTrafficAlert. It is kept between frames and rebuilt only when
     * its diameter changes.
     */
    private Image cachedBubbleImage;
    /**
     * Time of the last paint or throttled repaint, which throttleRepaint compares against.
     */
    private long lastPaintTime = 0L;
    /**
     * Index of the first overlay whose hover box contains the view centre in the current frame, or
     * -1. drawOverlays resets it each frame.
     */
    private int hoverIndex = -1;
    private boolean overlayEnabled = true;
    public boolean balloonTruncated = false;
    /**
     * Scaled preview image drawn over the tiles after a zoom, until the tiles beneath it have
     * loaded. Null when no preview is shown.
     */
    private Image panBuffer = null;
    /**
     * Screen position of panBuffer. The pan, zoomPan and rebuildTiles move it so the preview stays
     * over the same map spot.
     */
    private PixelPoint panOffset = null;
    /**
     * Base URLs for the two imagery modes that buildTileUrl selects for MapScreen.transportMode 1
     * and 2. Both end with '&' so that further parameters can follow.
     */
    private static String aerialUrl = "http://sat.geosrv.example/png64?v=1.7&t=a&appid=YOUR_APP_ID&";
    private static String hybridUrl = "http://sat.geosrv.example/png64?v=2.3&t=h&appid=YOUR_APP_ID&";
    public TileProjection projection;
    public GpsData gpsFix = null;
    /**
     * Tile grid indexed [column][row] and allocated by layoutTiles. tiles[0][0] is the top-left
     * tile and the reference point for every conversion between screen, tile and geographic
     * positions; methods that replace holders synchronize on this view.
     */
    public ImageHolder[][] tiles = null;
    /**
     * Placeholder drawn for tiles with neither image nor thumbnail. It is static, so all views
     * share it and it is loaded only once.
     */
    private static Image loadingTile;
    /**
     * Static pool shared by every TileMapView. startWorkers points each task's owner at the view
     * that is starting.
     */
    private static TileFetchTask[] workers = null;
    /**
     * workersIdle[0] is true while the pool is stopped. It is kept in an array so that the same
     * flag object can be passed to the HttpWorker calls.
     */
    private static volatile boolean[] workersIdle = new boolean[] {true};
    private Thread renderThread = null;
    /**
     * Number of network fetch jobs in flight. processTasks changes it under the workers monitor,
     * and canFetch waits for it to reach zero.
     */
    public static volatile int activeRequests = 0;
    /**
     * Maps a tile key to its LRU node {key, bytes, older, newer, storedMarker}. The same object is
     * the lock for every list change.
     */
    public Hashtable tileCache = new Hashtable(maxCacheSize);
    /**
     * Marker object placed in node[4]. It means the bytes need no Storage write, either because
     * they came from Storage, were written already or are not to be stored.
     */
    private Object cacheLock = new Object();
    /**
     * Most recently used node. Its [3] link is null.
     */
    private Object[] lruHead = null;
    /**
     * Least recently used node and the next one to be evicted. Its [2] link is null. drainQueue
     * starts its Storage flush here.
     */
    private Object[] lruTail = null;
    /**
     * Upper bound on cache entries. cacheTile evicts one node whenever an insert exceeds it.
     */
    private static final int maxCacheSize = AppConfig.MaxTilesInMemCache;
    private Object requestLock = new Object();
    /**
     * True while an idle Storage flush runs. startTask sets it and runTasks clears it, and the
     * render thread starts no new flush while it is set.
     */
    public static boolean loadingInProgress = false;
    /**
     * When true, the render thread waits at most 2 s, so it can start an idle flush. drainQueue
     * clears it once every entry is stored, and fetchTiles sets it again after caching new
     * entries.
     */
    private boolean keepWaiting = true;
    private int viewWidth;
    private int viewHeight;
    public int paddedWidth;
    public int paddedHeight;
    /**
     * Current zoom, shared by all views through getZoom and tileKey. The constructor and setZoom
     * write it.
     */
    private static int zoomLevel = 0;
    public int tileCols;
    public int tileRows;
    /**
     * Half of the amount by which the grid is wider (offsetX) or taller (offsetY) than the view,
     * set by layoutTiles. Tiles are placed this far up and left so that the overhang is split
     * evenly.
     */
    private volatile int offsetX;
    private volatile int offsetY;
    /**
     * Indices of the middle column and row. tileAt measures absolute tile positions relative to
     * them.
     */
    private int centerCol;
    private int centerRow;
    /**
     * Pending pan in pixels since the last paint. paint applies it to the tiles and then zeroes
     * it.
     */
    private int panDx = 0;
    private int panDy = 0;
    /**
     * Tells paint to move every tile by the pending pan. paint clears it when a shift method has
     * already moved the tiles.
     */
    public boolean panned = false;
    private GeoPoint initialPoint;
    /**
     * Copy of tiles[0][0]'s screen position, refreshed at the start of each paint.
     */
    public PixelPoint screenOrigin;
    /**
     * Set by pans and requestRedraw, and cleared when paint has drawn the tiles.
     */
    public boolean needsRedraw = true;
    /**
     * Monitor the render thread waits on. signalRender, stopRender and fetchTiles notify it.
     */
    public final Object renderLock = new Object();
    /**
     * Render loop flag. startRender sets it and stopRender clears it under renderLock. fetchTiles
     * checks it between blocking steps and abandons a request once it is false.
     */
    private boolean running = false;
    /**
     * Whether host.onMapReady has already been called; run and loadDiskTiles set it once. While it
     * is true, fetchTiles asks for repaints as tile bytes arrive.
     */
    public boolean mapReady = false;
    public Image destDotImage = null;
    public Image greenDotImage = null;
    public Image greyDotImage = null;
    public Image meImage = null;
    /**
     * Time of the last key pan. canFetch holds back idle flushes until three seconds have passed
     * since then.
     */
    public long lastInteraction = 0L;
    /**
     * viewHeight saved at the start of paint. paint and drawOverlay restore viewHeight and the
     * clip from it.
     */
    public int savedHeight = 0;
    private InputScreen host;
    private MapScreen mapView;
    private AccountManager settings;
    private boolean firstPan = true;
    private boolean zoomed = false;
    /**
     * Overlay records {GeoPoint, Integer type, data, extra, label} appended by addOverlay. The
     * index of a record is its selection and numbering order.
     */
    private Vector overlays = new Vector();
    /**
     * Screen position of each overlay, with the same indices as overlays. drawOverlays rebuilds it
     * every frame and refreshOverlayPoints rebuilds it on demand.
     */
    private PixelPoint[] overlayPoints;
    /**
     * Index of the selected overlay, or -1 for none. previousIndex keeps the selection that came
     * before it.
     */
    public int selectedIndex = -1;
    public int previousIndex = -1;
    /**
     * Marker images for overlay types 5 to 7, indexed by the type value itself. setIcon fills
     * them.
     */
    private Image[] iconImages = new Image[8];
    private Image selectIcon;
    private boolean selectMode = false;
    /**
     * Info panel drawn by drawWithBalloon. It is either the hint built by drawBalloon or the
     * details of the selected overlay.
     */
    private UiComponent balloon;
    public static int bubbleState = 0;
    public static int bubbleStateSaved = 0;
    private int visibleCount = 0;
    private boolean trafficDrawn = false;
    private boolean routeDrawn = false;
    /**
     * Last icon id seen for each overlay. It starts at -1000, so the first real id always counts
     * as a change.
     */
    private Integer[] lastIds;
    private GridCell[] itemIcons;
    private Image[] poiIcons;
    /**
     * Numbered badges for overlays 1 to 9. They are filled only by loadNumberIcons, which
     * setSelectMode calls only when there are fewer than ten overlays.
     */
    private GridCell[] overlayIcons;
    private Image[] numberIcons;
    /**
     * Load state of the selected item's icon when its balloon was last built. A change makes
     * drawOverlay rebuild the balloon.
     */
    private boolean iconNeedsUpdate = false;
    /**
     * Set after drawBalloon has built the hint balloon and cleared by showBalloonWith. While it is
     * set, the hint is not rebuilt every frame, and a selection balloon is always built anew.
     */
    private boolean balloonNeedsRebuild = false;
    /**
     * Details screen opened by setMapMode, so that it can be popped again when balloons are turned
     * back on.
     */
    public ScrollContainer pendingOverlay = null;
    /**
     * Overlay whose balloon showBalloon built last. It stops the same balloon being rebuilt every
     * frame.
     */
    private int lastBalloonIndex = -1;
    /**
     * Selection that came before the latest selectOverlay call, passed on by notifyZoom.
     */
    private int lastSelected = -1;
    /**
     * Last GPS status string other than "Available", or "Available" after a fix. It is compared by
     * reference, so each status change is handled only once.
     */
    private static String gpsStatus = null;
    /**
     * Time of the last GPS fix. hasRecentFix treats a fix less than 60 s old as recent.
     */
    private long lastFixTime = 0L;
    /**
     * Screen position of the last cell position marker drawn by drawTrafficAlert.
     */
    private PixelPoint selectedScreen;

    /**
     * Blocks on the workers monitor until some task has readyTasks == null, which marks it free,
     * and returns that task while still holding the monitor. It returns null when the pool was
     * never created or once workersIdle[0] turns true. stopWorkers sets that flag and calls
     * notifyAll, which releases every waiting caller. An exception from wait only restarts the
     * loop.
     */
    private static TileFetchTask acquireWorker() {
        if (workers == null) {
            return null;
        }
        try {
            synchronized (workers) {
                while (workers != null && !workersIdle[0]) {
                    for (int i = 0; i < workerCount; i++) {
                        if (workers[i].readyTasks == null) {
                            return workers[i];
                        }
                    }
                    try {
                        // processTasks and startWorkers call notifyAll on this monitor when a task
                        // frees up or the pool restarts.
                        workers.wait();
                    } catch (Exception ex) {
                    }
                }
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Fills out[0] with a free TileFetchTask and out[1] with an HttpWorker, or leaves both null
     * when either cannot be had or the pool is stopped. The pair is used together, so a caller
     * that gets a task must either pass the worker to it or release the worker.
     */
    private void pickTask(Object[] out) {
        TileFetchTask worker = acquireWorker();
        out[0] = null;
        out[1] = null;
        // The stop flag is read again because stopWorkers may have run after acquireWorker
        // released the workers monitor.
        if (worker != null && !workersIdle[0]) {
            HttpWorker httpWorker = HttpWorker.acquireWorkerWait(null, true, workersIdle);
            if (httpWorker != null) {
                out[0] = worker;
                out[1] = httpWorker;
            }
        }
    }

    /**
     * Creates the static pool on first use. Later calls, from a new view or from startRender, only
     * point every task at this view. Both paths then clear the stop flag and wake any threads
     * blocked in acquireWorker.
     */
    private void startWorkers() {
        if (workers == null) {
            workers = new TileFetchTask[workerCount];
            for (int i = 0; i < workerCount; i++) {
                TileFetchTask worker = new TileFetchTask();
                worker.owner = this;
                workers[i] = worker;
            }
            synchronized (workers) {
                workersIdle[0] = false;
                workers.notifyAll();
            }
        } else {
            for (int i = 0; i < workerCount; i++) {
                workers[i].owner = this;
            }
            synchronized (workers) {
                workersIdle[0] = false;
                workers.notifyAll();
            }
        }
    }

    /**
     * Marks every task cancelled and detaches it from this view. It then raises the stop flag and
     * wakes waiters so that acquireWorker returns null. The tasks stay in the static array for the
     * next startWorkers call.
     */
    private void stopWorkers() {
        if (workers != null) {
            for (int i = 0; i < workerCount; i++) {
                workers[i].cancel();
                workers[i].owner = null;
            }
            synchronized (workers) {
                workersIdle[0] = true;
                workers.notifyAll();
            }
            HttpWorker.cancelThread(renderThread, workersIdle);
        }
    }

    /**
     * Drops the whole in-memory cache, the LRU ends and the tile grid. Any Throwable is swallowed.
     */
    public final void clearCache() {
        try {
            if (tileCache != null) {
                synchronized (tileCache) {
                    tileCache.clear();
                    lruHead = null;
                    lruTail = null;
                    tileCache = null;
                }
            }
            tiles = null;
        } catch (Throwable t) {
        }
    }

    /**
     * Makes node the most recent LRU entry; callers hold the tileCache monitor. Index 2 links
     * toward lruTail and index 3 toward lruHead. The node is unlinked first, with lruTail repaired
     * when it was the tail, then pushed in front of the old head; a new node with both links null
     * skips the unlinking. Example: for the list A (head), B, C (tail), moveToFront(C) sets
     * lruTail to B and B[2] to null, then sets C[2] = A, A[3] = C and lruHead = C.
     */
    private void moveToFront(Object[] node) {
        if (lruHead == node) {
            return;
        }
        if (lruTail == node) {
            lruTail = (Object[]) node[3];
        }
        if (node[2] != null) {
            ((Object[]) node[2])[3] = node[3];
        }
        if (node[3] != null) {
            ((Object[]) node[3])[2] = node[2];
        }
        Object[] oldHead = lruHead;
        lruHead = node;
        node[2] = oldHead;
        node[3] = null;
        if (oldHead == null) {
            lruTail = node;
        } else {
            oldHead[3] = node;
        }
    }

    /**
     * Returns {bytes of the middle tile, bytes of the tile one column to its right} from the
     * cache, or null when no grid exists. Either entry is null when its tile is not cached.
     * tiles.length/2 indexes columns and tiles[0].length/2 rows, so a 5 by 7 grid reads the keys
     * of tiles[2][3] and tiles[3][3].
     */
    public final Object[] getTileBytes() {
        if (tiles != null) {
            byte[] b1 = null;
            byte[] b2 = null;
            int mid = tiles.length / 2;
            int col = tiles[0].length / 2;
            new StringBuffer().append("first name ").append(tiles[mid][col].name).toString();
            Object[] entry1;
            if ((entry1 = (Object[]) tileCache.get(tiles[mid][col].name)) != null) {
                b1 = (byte[]) entry1[1];
            }
            new StringBuffer().append("first name ").append(tiles[mid + 1][col].name).toString();
            Object[] entry2;
            if ((entry2 = (Object[]) tileCache.get(tiles[mid + 1][col].name)) != null) {
                b2 = (byte[]) entry2[1];
            }
            return new Object[]{b1, b2};
        }
        return null;
    }

    /**
     * Removes the least recent node from both the map and the list. Its fields are cleared
     * afterwards, so its [3] link is null as well; drainQueue reads that as a node that has left
     * the list and restarts from the tail.
     */
    private void evictOldest() {
        if (lruTail != null) {
            Object[] tail = lruTail;
            tileCache.remove(tail[0]);
            if (lruTail[3] != null) {
                lruTail = (Object[]) lruTail[3];
                lruTail[2] = null;
                tail[3] = null;
            } else {
                lruTail = null;
            }
            // When the list held a single node, both ends become empty.
            if (lruHead == tail) {
                lruHead = null;
            }
            tail[2] = null;
            tail[1] = null;
            tail[0] = null;
        }
    }

    /**
     * Fills a tile from the cache. Its base image comes from the key tile.name. Only while the
     * traffic overlay is on, its overlay comes from name + "o", the suffix fetchTiles uses when
     * caching overlay bytes. Each hit is marked most recent, and a miss leaves the tile empty for
     * the render thread to fetch.
     */
    private void loadTileFromCache(ImageHolder tile) {
        synchronized (tileCache) {
            Object[] entry;
            if ((entry = (Object[]) tileCache.get(tile.name)) != null) {
                tile.setImageData((byte[]) entry[1]);
                moveToFront(entry);
            }
            if (isTrafficOn()) {
                Object[] oLayer;
                if ((oLayer = (Object[]) tileCache.get(new StringBuffer().append(tile.name).append("o").toString())) != null) {
                    tile.setOverlay((byte[]) oLayer[1]);
                    moveToFront(oLayer);
                }
            }
        }
    }

    /**
     * Inserts key → val as the most recent entry. An existing key is only refreshed, and its bytes
     * are not replaced. persist puts cacheLock into node[4], which tells drainQueue that no
     * Storage write is needed; persist false leaves it null, so an idle flush will store the
     * bytes. Each call adds at most one entry, so one eviction keeps the size within maxCacheSize.
     */
    private void cacheTile(String key, byte[] val, boolean persist) {
        synchronized (tileCache) {
            Object[] entry;
            if ((entry = (Object[]) tileCache.get(key)) != null) {
                moveToFront(entry);
                return;
            }
            entry = new Object[]{key, val, null, null, persist ? cacheLock : null};
            moveToFront(entry);
            tileCache.put(key, entry);
            if (tileCache.size() > maxCacheSize) {
                evictOldest();
            }
        }
    }

    /**
     * True only when the user has been idle for more than three seconds, no network job is counted
     * in activeRequests, and mapView has neither a pendingGeo target nor a pendingIndex route.
     * startTask and drainQueue use it to hold back the idle Storage flush.
     */
    public final boolean canFetch() {
        boolean idle;
        return idle = (System.currentTimeMillis() - lastInteraction > 3000L && activeRequests == 0 && mapView.pendingGeo == null && mapView.pendingIndex == -1);
    }

    /**
     * Stores the view size and zoom. zoomLevel is static, so this changes getZoom for every view.
     * It then loads the marker images and starts the worker pool. The grid is not built here, so
     * init or setCenter must run before paint or startRender. cached optionally seeds the memory
     * cache.
     */
    public TileMapView(InputScreen host, MapScreen mapView, GeoPoint initialPoint, int zoom, int width, int height, Object[] cached) {
        settings = AccountManager.getInstance(true);
        this.host = host;
        this.mapView = mapView;
        this.initialPoint = initialPoint;
        viewWidth = width;
        viewHeight = height;
        zoomLevel = zoom;
        screenOrigin = new PixelPoint();
        needsRedraw = true;
        try {
            // The other images are per instance and always null at this point; a failed load
            // leaves the image null.
            if (loadingTile == null) {
                loadingTile = GameCanvas.loadCommonImage("tile_green_loading.png");
            }
            if (destDotImage == null) {
                destDotImage = GameCanvas.loadImage("local_red_dot.png");
            }
            if (meImage == null) {
                meImage = GameCanvas.loadImage("local_me.png");
            }
            if (greenDotImage == null) {
                greenDotImage = GameCanvas.loadImage("local_green_dot.png");
            }
            if (greyDotImage == null) {
                greyDotImage = GameCanvas.loadImage("local_grey_dot.png");
            }
        } catch (Exception ex) {
        }
        startWorkers();
        // Seeded entries are cached with persist false, so the idle flush writes them to Storage
        // later.
        if (cached != null) {
            loadCachedEntries(cached);
        }
    }

    /**
     * entries alternates String keys and byte[] values, for example {k0, b0, k1, b1}. The length
     * must be even, or reading the last pair fails.
     */
    private void loadCachedEntries(Object[] entries) {
        int len = entries.length;
        for (int i = 0; i < len; i += 2) {
            String key = (String) entries[i];
            byte[] val = (byte[]) entries[i + 1];
            cacheTile(key, val, false);
        }
    }

    /**
     * Builds the GET URL for one batch. isTraffic selects the traffic service; otherwise
     * MapScreen.transportMode selects aerial (1), hybrid (2) or the road map with the current map
     * version. Non-traffic requests add the signed-in cookie, the client id, an oper value and a
     * client type. Every request ends with z=zoom and xy= followed by the tiles' x,y pairs joined
     * by '_', so tiles (3,5) and (4,5) give xy=3,5_4,5. A non-negative from stops the list before
     * that index.
     */
    private String buildTileUrl(Vector tiles, int from, boolean isOverlay, boolean isTraffic) {
        StringBuffer sb = new StringBuffer();
        if (isTraffic) {
            sb.append("http://flow.geosrv.example/trf64?");
        } else {
            if (MapScreen.transportMode == 1) {
                sb.append(aerialUrl);
            } else if (MapScreen.transportMode == 2) {
                sb.append(hybridUrl);
            } else {
                sb.append("http://road.geosrv.example/png64?t=m&appid=YOUR_APP_ID&");
                if (AccountManager.mapVersion != null) {
                    sb.append("v=").append(AccountManager.mapVersion).append("&");
                } else {
                    sb.append("v=3.54&");
                }
            }
        }
        if (!isTraffic) {
            String imei = DgwClient.getImei();
            try {
                String token = null;
                if (AccountManager.isSignedIn() && AccountManager.hasSession()) {
                    token = AccountManager.getCookie();
                }
                if (token != null) {
                    // The cookie is sent with ':' replaced by '-', prefixed by one digit: the
                    // cookie's hash XOR the client id's hash, passed through Math.abs, modulo 10.
                    token = token.replace(':', '-');
                    int hash = token.hashCode() ^ ((imei != null) ? imei.hashCode() : 0);
                    hash = Math.abs(hash);
                    sb.append("cstr=").append(hash % 10).append('|').append(token).append('&');
                }
            } catch (Throwable t) {
            }
            sb.append("clid=");
            sb.append(imei);
            sb.append("&oper=");
            // oper gives the reason for the request. The first request after construction sends
            // start, the first one after setZoom sends zoom, and all others send pan. Each flag is
            // consumed here, so building a URL changes state.
            if (firstPan) {
                sb.append("start");
                firstPan = false;
            } else if (zoomed) {
                sb.append("zoom");
                zoomed = false;
            } else {
                sb.append("pan");
            }
            if (AppConfig.SupportsGPS && ListenerRegistry.isRunning()) {
                sb.append("&cltype=ygogps");
            } else {
                sb.append("&cltype=onnetwork");
            }
            sb.append("&.intl=").append(YGo.language);
            sb.append("&");
        }
        sb.append("z=").append(zoomLevel);
        // c=png is added only when the config asks for PNG imagery and the caller passes isOverlay
        // true. fetchTiles passes true for aerial mode and for the base layer in hybrid mode.
        if (AppConfig.SatelliteAsPng && isOverlay) {
            sb.append("&c=png");
        }
        sb.append("&xy=");
        // Each tile's coordinates come from its owner, the tile position it was created for.
        for (int i = 0; i < tiles.size(); i++) {
            if (from >= 0 && i >= from) {
                break;
            }
            ImageHolder tile = (ImageHolder) tiles.elementAt(i);
            if (i > 0) {
                sb.append("_");
            }
            sb.append(tile.owner.x).append(',').append(tile.owner.y);
        }
        return sb.toString();
    }

    /**
     * Maps a screen pixel to an absolute pixel with 64-pixel tiles. x grows with the tile column.
     * y uses 64 - offsetY because pixelToTile measures offsetY downward inside a tile whose index
     * grows upward. Example: tile (10, 20) with offsets (5, 60) gives (645, 1284).
     */
    private PixelPoint tileToPixel(int x, int y) {
        CursorPosition pos = pixelToTile(x, y);
        int px = pos.x * 64 + pos.offsetX;
        int py = pos.y * 64 + (64 - pos.offsetY);
        return new PixelPoint(px, py, -1);
    }

    /**
     * Converts a screen pixel to a geographic point with the current projection. It returns null
     * before a projection exists or when the projection throws.
     */
    private GeoPoint pixelToGeo(int x, int y) {
        PixelPoint tilePx = tileToPixel(x, y);
        try {
            if (projection == null || tilePx == null) {
                return null;
            }else
                return projection.pixelToGeo(tilePx.x, tilePx.y);
        } catch (RuntimeException e) {
            return null;
        }

    }

    /**
     * Returns the tile under a screen pixel and the pixel's offset inside it, measured from
     * tiles[0][0]'s on-screen top-left corner. Java division truncates toward zero, so a negative
     * distance off a tile edge is moved one tile back with a positive offset: dx = -80 gives tX =
     * -1 and offX = -16, corrected to tX = -2 and offX = 48. Tile y decreases as screen y grows.
     */
    public final synchronized CursorPosition pixelToTile(int x, int y) {
        int dx = 0;
        int dy = 0;
        try {
            dx = x - tiles[0][0].cachedWidth;
            dy = y - tiles[0][0].cachedHeight;
        } catch (RuntimeException re) {
        }
        int tX = dx / 64;
        int tY = dy / 64;
        int offX = dx % 64;
        int offY = dy % 64;
        CursorPosition origin = tiles[0][0].owner;
        CursorPosition pos = new CursorPosition();
        if (tX < 0 && offX != 0) {
            tX -= 1;
            offX = 64 + offX;
        }
        pos.x = origin.x + tX;
        if (tY < 0 && offY != 0) {
            tY -= 1;
            offY = 64 + offY;
        }
        pos.y = origin.y - tY;
        pos.offsetX = offX;
        pos.offsetY = offY;
        return pos;
    }

    /**
     * Rebuilds the projection only when it is missing or was built for another zoom, so setZoom
     * can change zoomLevel first and then call this.
     */
    private final CursorPosition geoToTile(GeoPoint geo) {
        if (projection == null || projection.zoom != zoomLevel) {
            projection = new TileProjection(zoomLevel, 64, 64);
        }

        return projection.toTile(geo);
    }

    /**
     * Moves base by dx, dy pixels at the zoom stored in base.timestamp, the field geoToScreen and
     * computeZoomFor use for the zoom, and converts the result back to latitude and longitude.
     */
    public static GeoPoint offsetGeo(GeoPoint base, int dx, int dy) {
        TileProjection proj = new TileProjection(base.timestamp, 64, 64);
        PixelPoint pt = proj.geoToPixel(base.latitude, base.longitude);
        PixelPoint offset = pt;
        offset.x += dx;
        offset.y += dy;
        return proj.pixelToGeo(offset.x, offset.y);
    }

    /**
     * Composes the whole grid into one image of tileCols*64 by tileRows*64 pixels for the preview
     * in setZoom, using each tile's image or else its thumbnail. It returns an existing panBuffer
     * unchanged, and null when any tile has neither picture.
     */
    private Image renderTileMosaic() {
        if (panBuffer != null) {
            return panBuffer;
        }
        int width = tileCols << 6;
        int height = tileRows << 6;
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        for (int col = 0; col < tileCols; col++) {
            for (int row = 0; row < tileRows; row++) {
                Image src;
                if ((src = tiles[col][row].image) == null) {
                    src = tiles[col][row].thumbnail;
                }
                if (src == null) {
                    return null;
                }
                g.drawImage(src, col << 6, row << 6, Graphics.TOP | Graphics.LEFT);
            }
        }
        return img;
    }

    /**
     * Rescales an existing preview about its own centre. The new size is the old one divided by
     * scale, and panOffset moves by half the change in size, so the centre pixel stays in place.
     * Example: width 200 and scale 0.5 give inv 2, srcX = -100 and dstX = 300, so the preview
     * becomes 400 wide and shifts 100 pixels left.
     */
    private void zoomPan(double scale) {
        double inv = 1.0 / scale;
        int w = panBuffer.getWidth();
        int h = panBuffer.getHeight();
        int srcX = (int) ((w >> 1) * (1.0 - inv));
        int dstX = (int) ((w >> 1) * (1.0 + inv));
        int srcY = (int) ((h >> 1) * (1.0 - inv));
        int dstY = (int) ((h >> 1) * (1.0 + inv));
        Image scaled = scaleImage(panBuffer, dstX - srcX, dstY - srcY);
        panOffset.x += srcX;
        panOffset.y += srcY;
        panBuffer = scaled;
    }

    /**
     * Makes src the preview. When src already is panBuffer it is rescaled in place. Otherwise the
     * same arithmetic uses the view size, so a fresh mosaic is scaled to viewWidth/scale by
     * viewHeight/scale and gets a new panOffset that keeps the view centre fixed.
     */
    private void zoomImage(Image src, double scale) {
        if (panBuffer == src) {
            zoomPan(scale);
            return;
        }
        double inv = 1.0 / scale;
        int srcX = (int) ((viewWidth >> 1) * (1.0 - inv));
        int dstX = (int) ((viewWidth >> 1) * (1.0 + inv));
        int srcY = (int) ((viewHeight >> 1) * (1.0 - inv));
        int dstY = (int) ((viewHeight >> 1) * (1.0 + inv));
        Image scaled = scaleImage(src, dstX - srcX, dstY - srcY);
        panOffset = new PixelPoint(srcX, srcY, -1);
        panBuffer = scaled;
    }

    /**
     * Stretches src over the whole grid and cuts it into 64 by 64 pieces, one stored as each
     * tile's thumbnail. paint shows a thumbnail until the real image arrives. Returns false and
     * changes nothing when src is null.
     */
    private synchronized boolean drawMosaic(Image src) {
        if (src != null) {
            int w = tileCols << 6;
            int h = tileRows << 6;
            Image full = scaleImage(src, w, h);
            for (int col = 0; col < tileCols; col++) {
                for (int row = 0; row < tileRows; row++) {
                    tiles[col][row].thumbnail = Image.createImage(full, col * 64, row * 64, 64, 64, 0);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Nearest-neighbour resize through ARGB arrays that keeps alpha. Each output pixel copies
     * source pixel (x*srcW/outW, y*srcH/outH), computed in integer arithmetic. Example: scaling 4
     * pixels to 8 maps output x = 5 to source x = 2.
     */
    private static Image scaleImage(Image src, int outW, int outH) {
        System.currentTimeMillis();
        int srcW = src.getWidth();
        int srcStride = src.getWidth();
        int srcH = src.getHeight();
        int[] srcRgb = new int[srcStride * srcH];
        src.getRGB(srcRgb, 0, srcW, 0, 0, srcStride, srcH);
        int[] dstRgb = new int[outW * outH];
        for (int y = 0; y < outH; y++) {
            int yRow = y * outW;
            int sy = y * srcH / outH * srcW;
            for (int x = 0; x < outW; x++) {
                int sx = x * srcStride / outW;
                dstRgb[yRow + x] = srcRgb[sy + sx];
            }
        }
        Image dst = Image.createRGBImage(dstRgb, outW, outH, true);
        System.currentTimeMillis();
        return dst;
    }

    /**
     * Copies the central part of the screen, viewWidth/scale by viewHeight/scale pixels centred on
     * the view, into a new image. It draws the overlapping piece of each tile that touches that
     * rectangle. setZoom uses the result as a preview when the zoom decreases. Returns null when a
     * touching tile has neither image nor thumbnail.
     */
    private Image cropViewport(double scale) {
        int[] range = new int[] {0, 0, 0, 0}; // intersection: left, top, right, bottom
        double inv = 1.0 / scale;
        int fB = viewWidth;
        int fC = viewHeight;
        int srcX = (int) ((fB >> 1) * (1.0 - inv));
        int dstX = (int) ((fB >> 1) * (1.0 + inv));
        int srcY = (int) ((fC >> 1) * (1.0 - inv));
        int dstY = (int) ((fC >> 1) * (1.0 + inv));
        Image cropped = Image.createImage(dstX - srcX, dstY - srcY);
        Graphics g = cropped.getGraphics();
        // find intersecting tiles
        for (int col = 0; col < tileCols; col++) {
            for (int row = 0; row < tileRows; row++) {
                if (!tileIntersects(srcX, srcY, dstX, dstY, col, row, range)) {
                    continue;
                }
                Image src;
                if ((src = tiles[col][row].image) == null && (src = tiles[col][row].thumbnail) == null) {
                    return null;
                }
                // Passes the overlap's offset inside the tile, its width and height, and its
                // offset inside the crop image.
                GameCanvas.drawImageClipped(g, src, range[0] - tiles[col][row].cachedWidth, range[1] - tiles[col][row].cachedHeight, range[2] - range[0], range[3] - range[1],
                        range[0] - srcX, range[1] - srcY);
            }
        }
        return cropped;
    }

    /**
     * Tests the 64-pixel tile at its screen position against the rectangle srcX..dstX by
     * srcY..dstY and, on overlap, writes the intersection into range. Edges are inclusive, so a
     * tile that only touches the rectangle also counts, with a zero-width range: a tile spanning x
     * 0..64 with srcX 64 gives range[0] = range[2] = 64.
     */
    private boolean tileIntersects(int srcX, int srcY, int dstX, int dstY, int col, int row, int[] range) {
        int tx = tiles[col][row].cachedWidth;
        int ty = tiles[col][row].cachedHeight;
        int tw = 64;
        int th = 64;
        boolean xOverlap = tx <= dstX && srcX <= tx + tw;
        boolean yOverlap = ty <= dstY && srcY <= ty + th;
        if (xOverlap && yOverlap) {
            range[0] = Math.max(tx, srcX);
            range[1] = Math.max(ty, srcY);
            range[2] = Math.min(tx + tw, dstX);
            range[3] = Math.min(ty + th, dstY);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Centres the map on the point given to the constructor. When that was null, it uses the first
     * entry of the account's default location, built from that entry's first two strings.
     */
    public final void init() {
        if (initialPoint == null) {
            Object[] defaultLocation = (Object[]) ((Object[]) AccountManager.getDefaultLocation())[0];
            GeoPoint defaultPoint = new GeoPoint((String) defaultLocation[0], (String) defaultLocation[1], -1);
            setCenter(defaultPoint);
        } else {
            setCenter(initialPoint);
        }
    }

    /**
     * Builds a new grid around geo. layoutTiles allocates the grid, and each holder gets the same
     * Tile_zoom_version_x_y_mode key that tileKey builds, is filled from the memory cache and is
     * placed on screen. The render thread is then woken to fetch the missing tiles, and GPS
     * tracking is refreshed when GPS is supported and enabled and is running or may start
     * automatically.
     */
    public final void setCenter(GeoPoint geo) {
        projection = new TileProjection(zoomLevel, 64, 64);
        layoutTiles();
        CursorPosition rootPos = projection.toTile(geo);
        AccountManager.refreshMapVersion();
        StringBuffer nameBuf;
        (nameBuf = new StringBuffer()).append("Tile_").append(getZoom()).append("_").append(AccountManager.mapVersion).append("_");
        int prefixLen = nameBuf.length();
        String suffix = new StringBuffer().append("_").append(MapScreen.transportMode).toString();
        for (int row = 0; row < tileRows; row++) {
            for (int col = 0; col < tileCols; col++) {
                CursorPosition tilePos = tileAt(rootPos, col, row);
                nameBuf.setLength(prefixLen);
                nameBuf.append(tilePos.x).append("_").append(tilePos.y).append(suffix);
                String name = nameBuf.toString();
                ImageHolder holder = new ImageHolder(tilePos, name);
                tiles[col][row] = holder;
                loadTileFromCache(holder);
                // Places each tile so that geo lands on the view centre. layoutTiles always leaves
                // both counts odd, so the "- 32" branches are the ones taken. Example: viewWidth
                // 240, tileCols 5, offsetX 40 and a point 10 px into its tile put the centre
                // column at 2*64 - 40 - (10 - 32) = 110, and the point at 110 + 10 = 120, half of
                // 240.
                tiles[col][row].cachedWidth = col * 64 - offsetX;
                tiles[col][row].cachedHeight = row * 64 - offsetY;
                if (tileCols % 2 == 0) {
                    tiles[col][row].cachedWidth -= rootPos.offsetX;
                } else {
                    tiles[col][row].cachedWidth -= rootPos.offsetX - 32;
                }
                if (tileRows % 2 == 0) {
                    tiles[col][row].cachedHeight -= rootPos.offsetY;
                } else {
                    tiles[col][row].cachedHeight -= rootPos.offsetY - 32;
                }
            }
        }
        signalRender();
        // Tracking is refreshed only when GPS is supported and enabled, and the listener is
        // running or GPS is active, built in and not disabled for auto start.
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled() && (ListenerRegistry.isRunning() || (MapScreen.gpsActive || AppConfig.BuildInGPS) && !MapScreen.isAutoGpsDisabled())) {
            updateTracking();
        }
    }

    /**
     * Projects geo to screen coordinates relative to tiles[0][0]. The tile position is cached in
     * geo.tile and reused until geo.timestamp no longer equals the current zoom, so the passed
     * point is modified. When geo.precision is set, result.zoom carries precision / 1000 divided
     * by the scale table entry for this zoom, and drawTrafficAlert uses it as a circle radius.
     */
    public final synchronized PixelPoint geoToScreen(GeoPoint geo) {
        if (geo.tile == null || geo.timestamp != zoomLevel) {
            geo.timestamp = zoomLevel;
            geo.tile = geoToTile(geo);
        }
        PixelPoint result = new PixelPoint();
        int dx = geo.tile.x - tiles[0][0].owner.x;
        int pxX = dx * 64;
        pxX += geo.tile.offsetX;
        result.x = (pxX += tiles[0][0].cachedWidth);
        int dy = tiles[0][0].owner.y - geo.tile.y;
        int pxY = dy * 64;
        pxY += geo.tile.offsetY;
        result.y = (pxY += tiles[0][0].cachedHeight);
        if (geo.precision != -1) {
            result.zoom = (int) (geo.precision / 1000 / TileProjection.scaleTable[(geo.timestamp - 1)][0]);
        }
        return result;
    }

    /**
     * Absolute tile position of grid cell (col, row) when origin is the centre cell. Columns add
     * to x and rows subtract from y, because tile y grows upward. The offsets are zero.
     */
    private CursorPosition tileAt(CursorPosition origin, int col, int row) {
        int dCol = col - centerCol;
        int dRow = row - centerRow;
        int absX = origin.x + dCol;
        int absY = origin.y - dRow;
        CursorPosition result;
        return result = new CursorPosition(absX, absY, 0, 0);
    }

    /**
     * Great-circle distance by the haversine formula, with an Earth radius of 3956 miles. The
     * square root is capped at 1 so rounding cannot push the arcsine out of range. Example: two
     * points one degree of latitude apart on one meridian give 2*3956*asin(sin 0.5°), about 69
     * miles.
     */
    public static final double haversineMiles(GeoPoint a, GeoPoint b) {
        double lon1 = Math.toRadians(a.longitude);
        double lon2 = Math.toRadians(b.longitude);
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dlon = lon2 - lon1;
        double dlat;
        double s = Math.sin((dlat = lat2 - lat1) / 2.0);
        double t = Math.sin(dlon / 2.0);
        double u = s * s + Math.cos(lat1) * Math.cos(lat2) * (t * t);
        double miles = CommonUtils.arcSin(Math.min(1.0, Math.sqrt(u))) * 2.0 * 3956.0;
        return miles;
    }

    /**
     * Returns {minimum corner, maximum corner}: [0] holds the smallest latitude and longitude
     * seen, and [1] the largest. Each axis is chosen separately, so a corner need not be one of
     * the points. Fewer than two points give null.
     */
    private static GeoPoint[] boundingBox(GeoPoint[] pts) {
        if (pts.length < 2) {
            return null;
        }
        GeoPoint[] min;
        (min = new GeoPoint[2])[0] = new GeoPoint();
        min[0].latitude = pts[0].latitude;
        min[0].longitude = pts[0].longitude;
        min[1] = new GeoPoint();
        min[1].latitude = pts[0].latitude;
        min[1].longitude = pts[0].longitude;
        for (int i = 1; i < pts.length; i++) {
            GeoPoint p = pts[i];
            if (min[0].latitude > p.latitude) {
                min[0].latitude = p.latitude;
            }
            if (min[0].longitude > p.longitude) {
                min[0].longitude = p.longitude;
            }
            if (min[1].latitude < p.latitude) {
                min[1].latitude = p.latitude;
            }
            if (min[1].longitude < p.longitude) {
                min[1].longitude = p.longitude;
            }
        }
        return min;
    }

    /**
     * Returns {Integer zoom, GeoPoint centre}. With two or more points, the zoom is the first
     * level at which their bounding box fits w by h, and the centre is the box midpoint with that
     * zoom stored in its timestamp. With fewer points, the zoom is 4 when widerView is set and 6
     * otherwise, and the centre is the single point or null.
     */
    public static Object[] computeZoomFor(GeoPoint[] pts, int w, int h, boolean widerView) {
        GeoPoint[] bbox = boundingBox(pts);
        Object[] result = new Object[2];
        if (bbox == null) {
            if (widerView) {
                result[0] = new Integer(4);
            } else {
                result[0] = new Integer(6);
            }
            if (pts == null || pts.length == 0) {
                result[1] = null;
            } else {
                result[1] = pts[0];
            }
        } else {
            int zoom = zoomForBox(bbox[0], bbox[1], w, h);
            result[0] = new Integer(zoom);
            GeoPoint centre;
            (centre = new GeoPoint()).timestamp = zoom;
            centre.latitude = (bbox[0].latitude + bbox[1].latitude) / 2.0;
            centre.longitude = (bbox[0].longitude + bbox[1].longitude) / 2.0;
            result[1] = centre;
        }
        return result;
    }

    /**
     * Tries levels 1 to 18 in order. It returns the first level at which the two corners,
     * projected to pixels, are less than w apart horizontally and less than h apart vertically, or
     * 18 when no level fits.
     */
    private static int zoomForDistance(GeoPoint a, GeoPoint b, int w, int h) {
        for (int z = 1; z <= 18; z++) {
            TileProjection pl = new TileProjection(z, 64, 64);
            PixelPoint pa = pl.geoToPixel(a.latitude, a.longitude);
            PixelPoint pb = pl.geoToPixel(b.latitude, b.longitude);
            if (Math.abs(pa.x - pb.x) < w && Math.abs(pa.y - pb.y) < h) {
                return z;
            }
        }
        return 18;
    }

    private static int zoomForBox(GeoPoint a, GeoPoint b, int w, int h) {
        return zoomForDistance(a, b, w, h);
    }

    /**
     * Rebinds and restarts the worker pool, then starts a new render thread on this view.
     */
    public final synchronized void startRender() {
        startWorkers();
        running = true;
        renderThread = new Thread(this, "MapDisp");
        renderThread.start();
    }

    /**
     * Clears running under renderLock and wakes the render thread, so its loop ends after the
     * current pass; fetchTiles also sees the flag and abandons its request. The pool is then
     * stopped and the GPS listener removed.
     */
    public final synchronized void stopRender() {
        synchronized (renderLock) {
            running = false;
            renderLock.notifyAll();
        }
        stopWorkers();
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            ListenerRegistry.removeListener(this);
        }
    }

    /**
     * Requests a render pass: repaintPending makes the render thread skip its wait or leave it
     * early. notify is enough because the render thread is the only code here that waits on
     * renderLock.
     */
    private void signalRender() {
        synchronized (renderLock) {
            repaintPending = true;
            renderLock.notify();
        }
    }

    /**
     * Fills tiles of src[0..len) from persistent Storage before the network is used, and only when
     * a Storage category for tiles is configured. Each visible, unlocked tile is read once and
     * then locked, hit or miss, so later passes do not read it again. A hit gets its image, enters
     * the cache as already stored and is set to null in src, so fillPending skips it. Returns the
     * hit count.
     */
    private int loadDiskTiles(ImageHolder[] src, int len) {
        int idx = 0;
        int loaded = 0;
        if (AppConfig.RMS_CategoryMax_MapTiles > 0) {
            synchronized (diskLock) {
                for (int i = 0; i < len; i++) {
                    ImageHolder tile;
                    if ((tile = src[i]) == null || !tile.visible || tile.locked) {
                        continue;
                    }
                    String name = tile.name;
                    byte[] data = (byte[]) Storage.get(name);
                    tile.locked = true;
                    if (data != null) {
                        tile.setImageData(data);
                        cacheTile(name, data, true);
                        throttleRepaint();
                        src[i] = null;
                        idx++;
                        loaded++;
                    }
                }
            }
            // The first successful read tells the host that the map is ready, and a repaint is
            // forced.
            if (loaded > 0) {
                if (!mapReady) {
                    host.onMapReady();
                    mapReady = true;
                }
                GameCanvas.getInstance().repaintNow();
            }
        }
        return idx;
    }

    /**
     * Scans the grid in a square spiral from the centre. Each tile that is neither pending nor
     * showing an image goes into dirty; each tile not yet marked animated and without imageData
     * goes into animated, the list run uses for the traffic overlay pass. flags receives both
     * counts. Returns the dirty count, or the overlay count when no tile is dirty.
     */
    private int collectTiles(ImageHolder[] dirty, ImageHolder[] animated, int[] flags) {
        int d = 1;
        int y = 0;
        int count = 0;
        int total = 0;
        int[] dirs = new int[] {-1, 1};
        // Start cell. With the odd counts that layoutTiles produces, this is the middle cell: 5
        // columns give cx = 2.
        int cx = (tileCols >> 1) + ((tileCols & 1) != 0 ? 0 : 1);
        int cy = (tileRows >> 1) + ((tileRows & 1) != 0 ? 0 : 1);
        // walk outward from the centre in a spiral
        while (y < dirty.length) {
            // Ring d takes 2*d steps, d along y and then d along x, and the direction flips each
            // ring. The walk therefore goes up, right, down twice, left twice, up three times and
            // so on. Cells outside the grid are stepped over, and y counts only cells inside it,
            // so the loop ends once every cell has been visited exactly once.
            int dir = dirs[d & 1];
            int reps = d << 1;
            for (int j = 0; j < reps; j++) {
                if (cx >= 0 && cx < tileCols && cy >= 0 && cy < tileRows) {
                    ImageHolder tile;
                    if (!(tile = tiles[cx][cy]).pending && tile.image == null) {
                        dirty[count++] = tile;
                    }
                    if (!tile.animated && tile.imageData == null) {
                        animated[total++] = tile;
                    }
                    y++;
                }
                if (j < d) {
                    cy -= dir;
                } else {
                    cx += dir;
                }
            }
            d++;
        }
        flags[0] = count;
        flags[1] = total;
        if (count == 0) {
            return total;
        } else
            return count;
    }

    /**
     * Collects the same two lists as collectTiles, in an order that follows the pan direction from
     * onKeyPan. Order 1 scans columns right to left, 2 left to right, 3 rows bottom to top and 4
     * top to bottom; any other value uses the centre-out spiral. It is synchronized so that the
     * shift methods cannot replace tiles during the scan.
     */
    private synchronized int collectByOrder(int order, ImageHolder[] dirty, ImageHolder[] animated, int[] flags) {
        int count = 0;
        int total = 0;
        switch (order) {
            case 1:
                for (int col = tileCols - 1; col >= 0; col--) {
                    for (int row = 0; row < tileRows; row++) {
                        ImageHolder tile;
                        if (!(tile = tiles[col][row]).pending && tile.image == null) {
                            dirty[count++] = tile;
                        }
                        if (!tile.animated && tile.imageData == null) {
                            animated[total++] = tile;
                        }
                    }
                }
                break;
            case 2:
                for (int col = 0; col < tileCols; col++) {
                    for (int row = 0; row < tileRows; row++) {
                        ImageHolder tile;
                        if (!(tile = tiles[col][row]).pending && tile.image == null) {
                            dirty[count++] = tile;
                        }
                        if (!tile.animated && tile.imageData == null) {
                            animated[total++] = tile;
                        }
                    }
                }
                break;
            case 3:
                for (int row = tileRows - 1; row >= 0; row--) {
                    for (int col = 0; col < tileCols; col++) {
                        ImageHolder tile;
                        if (!(tile = tiles[col][row]).pending && tile.image == null) {
                            dirty[count++] = tile;
                        }
                        if (!tile.animated && tile.imageData == null) {
                            animated[total++] = tile;
                        }
                    }
                }
                break;
            case 4:
                for (int row = 0; row < tileRows; row++) {
                    for (int col = 0; col < tileCols; col++) {
                        ImageHolder tile;
                        if (!(tile = tiles[col][row]).pending && tile.image == null) {
                            dirty[count++] = tile;
                        }
                        if (!tile.animated && tile.imageData == null) {
                            animated[total++] = tile;
                        }
                    }
                }
                break;
            default:
                count = collectTiles(dirty, animated, flags);
                break;
        }
        if (order != 0) {
            flags[0] = count;
            flags[1] = total;
            if (count == 0) {
                return total;
            }
        }
        return count;
    }

    /**
     * Render thread loop. It waits on renderLock for a signal, or up to 2 s while keepWaiting is
     * set, and then either dispatches an idle Storage flush or runs a loading pass. A loading pass
     * collects the missing tiles, reads what it can from Storage and splits the rest into batches
     * for free task and worker pairs. The loop repeats while running is true. Exceptions inside a
     * pass are swallowed, but anything thrown while waiting, or any Error, ends the thread.
     */
    public final void run() {
        // mapReady starts as selectMode, so in select mode host.onMapReady is not called from this
        // loop.
        mapReady = selectMode;
        // The slot arrays are sized to the grid when the thread starts, so layoutTiles must
        // already have run.
        int capacity = tileCols * tileRows;
        ImageHolder[] dirtySlots = new ImageHolder[capacity];
        ImageHolder[] animatedSlots = new ImageHolder[capacity];
        int[] counts = new int[] {0, 0};
        Object[] found = new Object[2];
        try {
            boolean keepRunning = false;
            int dir = 0;
            boolean retrySoon = false;
            do {
                boolean hadRetry = retrySoon;
                boolean idle;
                synchronized (renderLock) {
                    // The wait is skipped when a render was requested or a retry is due. Without
                    // keepWaiting the thread waits until it is notified; with it, for 2 s at most.
                    if (running && !repaintPending && !retrySoon) {
                        if (keepWaiting) {
                            renderLock.wait(2000L);
                        } else {
                            renderLock.wait();
                        }
                    }
                    // idle means the wait timed out with nothing requested. Otherwise the request
                    // is consumed under the lock, and the pan direction and running state are
                    // copied for this pass.
                    idle = running && keepWaiting && !repaintPending && !retrySoon;
                    if (!idle) {
                        keepRunning = running;
                        repaintPending = false;
                        dir = panDirection;
                        retrySoon = false;
                    }
                }
                // No flush starts while an earlier one still runs. startTask also refuses unless
                // canFetch allows it.
                if (idle && !loadingInProgress) {
                    // nothing to show: let a worker write cached tiles to storage
                    pickTask(found);
                    if (found[0] != null) {
                        ((TileFetchTask) found[0]).startTask((HttpWorker) found[1]);
                    }
                } else {
                    try {
                        // Delay before scanning: 400 ms normally, 200 ms when this pass is a
                        // retry.
                        if (!hadRetry) {
                            Thread.sleep(400L);
                        } else {
                            Thread.sleep(200L);
                        }
                        int activeSize = collectByOrder(dir, dirtySlots, animatedSlots, counts);
                        // Without the traffic overlay, missing overlay data alone gives this pass
                        // nothing to do.
                        if (!isTrafficOn() && counts[0] == 0) {
                            activeSize = 0;
                        }
                        if (!mapReady) {
                            host.onMapReady();
                            mapReady = true;
                        }
                        if (activeSize != 0) {
                            int loadedFromDisk = 0;
                            if (counts[0] != 0) {
                                loadedFromDisk = loadDiskTiles(dirtySlots, activeSize);
                            }
                            // Tiles that Storage did not supply go to the network.
                            if (activeSize != loadedFromDisk) {
                                int remaining = activeSize - loadedFromDisk;
                                TileFetchTask task = null;
                                HttpWorker worker = null;
                                // With progressive loading and a completely empty grid, the first
                                // task gets only 4 tiles and the rest are spread over the
                                // remaining workers. Example: a 5 by 7 grid (35 tiles) and 5
                                // workers give perWorker = 1 + (35 - 4) / 4 = 8, so batches of 4
                                // and then 8. Otherwise a single task may take up to the whole
                                // grid.
                                boolean firstBatch = AppConfig.progressiveLoading && remaining == capacity;
                                int perWorker = 1 + (remaining - (firstBatch ? 4 : 0)) / (workerCount - ((workerCount > 1 && firstBatch) ? 1 : 0));
                                int fetchStart = 0;
                                while (fetchStart < activeSize && running) {
                                    long availStart = System.currentTimeMillis();
                                    pickTask(found);
                                    if (found[0] != null) {
                                        task = (TileFetchTask) found[0];
                                        worker = (HttpWorker) found[1];
                                    }
                                    if (task == null) {
                                        break;
                                    }
                                    // If getting a pair took more than 2 s, the HttpWorker is
                                    // released, the task stays free and a quicker retry pass is
                                    // scheduled.
                                    if (System.currentTimeMillis() - availStart > 2000L) {
                                        retrySoon = true;
                                        HttpWorker.releaseWorker(worker, (InputStream) null);
                                        break;
                                    }
                                    int oldStart = fetchStart;
                                    // When no base tile is missing but the traffic overlay is on,
                                    // the batch fetches overlays from the animated list instead.
                                    boolean overlayPass = counts[0] == 0 && isTrafficOn();
                                    // fillPending returns the index where the next batch starts.
                                    fetchStart = task.fillPending(!overlayPass ? dirtySlots : animatedSlots, fetchStart, activeSize,
                                            firstBatch ? 4 : AppConfig.progressiveLoading && dir == 0 ? perWorker : capacity, overlayPass, worker);
                                    task = null;
                                    // Stop when this batch dispatched nothing, unless it sent base
                                    // tiles while overlay tiles are still waiting.
                                    if (fetchStart == oldStart && (!isTrafficOn() || overlayPass || counts[1] == 0)) {
                                        break;
                                    }
                                    // After a key pan (except for the first batch), or when
                                    // overlays are waiting behind base tiles, one batch is sent
                                    // per pass and a quick retry pass follows.
                                    if (dir != 0 && !firstBatch || isTrafficOn() && !overlayPass && counts[1] != 0) {
                                        retrySoon = true;
                                        break;
                                    }
                                    // Short pause between batches. After the first batch, the
                                    // perWorker size applies.
                                    Thread.sleep(100L);
                                    firstBatch = false;
                                }
                                if (!mapReady) {
                                    host.onMapReady();
                                    mapReady = true;
                                }
                                // continue jumps to the loop condition and skips the overlay retry
                                // check below.
                                continue;
                            }
                            // Every base tile came from Storage, but overlays are still missing,
                            // so another pass is scheduled.
                            if (isTrafficOn() && counts[1] != 0) {
                                retrySoon = true;
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            } while (keepRunning);
        } catch (Throwable t) {
        }
        Thread.currentThread();
    }

    /**
     * Reads the decimal digits at cursor[0] and moves the cursor past them and one separator.
     * Example: "812,1033" gives 812 with the cursor at 4, then 1033. A position without a digit
     * gives 0; a null string throws, which fetchTiles reports as -1.
     */
    private static int parseNumber(String s, int[] cursor) {
        int value = 0;
        int pos = cursor[0];
        int end = s.length();
        char ch;
        for (; pos < end && (ch = s.charAt(pos)) >= '0' && ch <= '9'; pos++) {
            value = value * 10 + (ch - 48);
        }
        cursor[0] = pos + 1;
        return value;
    }

    /**
     * Downloads every tile of one batch with a single GET; the body holds the tiles back to back
     * in request order. Returns the number of tiles read in full. It returns the count so far when
     * running turns false, 0 for an empty batch or when stopped before reading, and -1 when
     * anything throws, including a non-200 response or running out of memory. The stream and
     * connection are always closed and the busy indicator reset.
     */
    private int fetchTiles(Vector tiles, boolean isOverlay) {
        InputStream in = null;
        HttpConnection http = null;
        int fetched = 0;
        boolean busy = false;
        int buffered = 0;
        try {
            int len = tiles.size();
            if (len > 0) {
                YGo.setBusy(true);
                busy = true;
                int len2 = tiles.size();
                // The third argument selects PNG imagery and the fourth the traffic service; see
                // buildTileUrl.
                String url = buildTileUrl(tiles, len2, MapScreen.transportMode == 1 || (MapScreen.transportMode == 2 && !isOverlay), isOverlay);
                http = (HttpConnection) Connector.open(url);
                DgwClient.addUploadBytes(url.length());
                // running is checked again after each blocking step, so a stopped view gives up
                // quickly.
                if (!running) {
                    return 0;
                }
                http.setRequestProperty("Cache-Control", "private, no-cache, no-transform");
                http.setRequestMethod("GET");
                int resp = http.getResponseCode();
                if (!running) {
                    return 0;
                }
                if (resp != 200) {
                    throw new IOException(new StringBuffer().append("HTTP response code: ").append(resp).toString());
                }
                // A fixed 209 bytes plus 5 per tile are counted before the body; body bytes are
                // counted as they are read.
                DgwClient.addDownloadBytes(209 + len2 * 5);
                // X-Tiles lists the byte length of each tile in the response body
                String xtiles = http.getHeaderField("X-Tiles");
                // One length per requested tile. With tiles (3,5) and (4,5) and the header
                // "812,1033", the first 812 body bytes belong to (3,5).
                int[] sizes = new int[len2];
                int[] cursor = new int[] {0};
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = parseNumber(xtiles, cursor);
                }
                in = http.openInputStream();
                if (!running) {
                    return 0;
                }
                byte[][] pending = null;
                String[] names = null;
                // With Storage enabled, caching waits until the whole body has been read.
                if (AppConfig.RMS_CategoryMax_MapTiles > 0) {
                    pending = new byte[sizes.length][];
                    names = new String[sizes.length];
                }
                for (int i = 0; i < sizes.length; i++) {
                    ImageHolder tile;
                    // A null slot still has bytes in the body. They are skipped so the tiles after
                    // it stay aligned.
                    if ((tile = (ImageHolder) tiles.elementAt(i)) == null) {
                        int step = 0;
                        while (step < sizes[i]) {
                            if (!running) {
                                return fetched;
                            }
                            long skipped;
                            if ((skipped = in.skip(sizes[i])) == -1L) {
                                break;
                            }
                            step = (int) (step + skipped);
                            DgwClient.addDownloadBytes(skipped);
                        }
                        continue;
                    }
                    byte[] buf = new byte[sizes[i]];
                    int offset = 0;
                    // Reads until the tile is complete. While nothing is buffered, a throttled
                    // repaint shows the tiles that have already arrived.
                    while (offset < sizes[i]) {
                        if (!running) {
                            return fetched;
                        }
                        if (in.available() == 0 && mapReady) {
                            throttleRepaint();
                        }
                        int delta;
                        if ((delta = in.read(buf, offset, buf.length - offset)) == -1) {
                            break;
                        }
                        offset += delta;
                        DgwClient.addDownloadBytes(delta);
                    }
                    // A body that ends early stops the loop, and the short tile and those after it
                    // are not counted.
                    if (offset < sizes[i]) {
                        break;
                    }
                    try {
                        // A tile that left the grid during the download is not shown, but its
                        // bytes are still cached.
                        if (tile.visible) {
                            if (isOverlay) {
                                tile.setOverlay(buf);
                            } else {
                                tile.setImageData(buf);
                            }
                            if (mapReady) {
                                throttleRepaint();
                            }
                        }
                        if (AppConfig.RMS_CategoryMax_MapTiles > 0) {
                            pending[i] = buf;
                            names[i] = tile.name;
                        } else {
                            // Overlay bytes are cached under the name plus "o", which
                            // loadTileFromCache looks up.
                            cacheTile(isOverlay ? new StringBuffer().append(tile.name).append("o").toString() : tile.name, buf, true);
                        }
                    } catch (IllegalArgumentException e) {
                        // Bytes rejected by setImageData or setOverlay are not cached, but the
                        // tile still counts as fetched.
                        e.getMessage();
                    }
                    fetched++;
                }
                if (mapReady) {
                    GameCanvas.getInstance().repaintNow();
                }
                if (AppConfig.RMS_CategoryMax_MapTiles > 0) {
                    for (int i = 0; i < sizes.length; i++) {
                        if (pending[i] != null && names[i] != null) {
                            // These entries skip the Storage write (persist true) when they are
                            // overlays, or when satellite storing is off and transportMode is not
                            // 0.
                            boolean persist = (!AppConfig.RMS_Category_StoreSatelliteImages && MapScreen.transportMode != 0) | isOverlay;
                            cacheTile(isOverlay ? new StringBuffer().append(names[i]).append("o").toString() : names[i], pending[i], persist);
                            // Optional garbage collection and a 50 ms pause between entries, as
                            // configured.
                            if (AppConfig.SleepDuringTilesStoring) {
                                try {
                                    System.gc();
                                    Thread.sleep(50L);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                    }
                    // keepWaiting is set again and the render thread woken, so the new unsaved
                    // entries are flushed at a later idle timeout. The locks are taken in the
                    // order renderLock, then requestLock.
                    synchronized (renderLock) {
                        synchronized (requestLock) {
                            keepWaiting = true;
                            renderLock.notify();
                        }
                    }
                }
            }
            return fetched;
        } catch (OutOfMemoryError oom) {
            buffered = 1;
        } catch (Throwable t) {
            t.getMessage();
            buffered = 1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex2) {
                }
            }
            if (http != null) {
                try {
                    http.close();
                } catch (IOException ex2) {
                }
            }
            if (busy) {
                YGo.setBusy(false);
            }
        }
        if (buffered != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Builds the same Tile_zoom_version_x_y_mode key as setCenter and rebuildTiles, for tiles that
     * the shift methods add. Cache and Storage entries therefore match across all three.
     */
    private static String tileKey(CursorPosition pos, int transport) {
        AccountManager.refreshMapVersion();
        return new StringBuffer().append("Tile_").append(getZoom()).append("_").append(AccountManager.mapVersion).append("_").append(pos.x).append("_").append(pos.y).append("_")
                .append(transport).toString();
    }

    /**
     * Changes the zoom while keeping the view centre, or mapView's selected point when no redraw
     * is pending, in place. Levels outside 1 to 18 are ignored. For a step of one or two levels a
     * scaled preview is made from the current pixels: a decrease crops the viewport into
     * thumbnails, and an increase composes a mosaic used as the floating panBuffer. Preview
     * failures are swallowed, so the zoom still happens.
     */
    public final void setZoom(int newZoom) {
        if (newZoom < 1 || newZoom > 18) {
            return;
        }
        GeoPoint center = pixelToGeo(viewWidth / 2, viewHeight / 2);
        GeoPoint manualCenter;
        if (!mapView.redrawPending && (manualCenter = mapView.getSelectedPoint()) != null) {
            center = manualCenter;
        }
        if (center != null) {
            int oldZoom = zoomLevel;
            zoomLevel = newZoom;
            CursorPosition pos = geoToTile(center);
            Image viewportCache = null;
            Image fullMap = null;
            try {
                // The previews are taken before rebuildTiles, because the rebuild discards the
                // current tile images.
                if (newZoom + 1 == oldZoom || newZoom + 2 == oldZoom) {
                    viewportCache = cropViewport(TileProjection.scaleTable[oldZoom][0] / TileProjection.scaleTable[newZoom][0]);
                } else if (newZoom - 1 == oldZoom || newZoom - 2 == oldZoom) {
                    fullMap = renderTileMosaic();
                }
            } catch (Throwable t) {
            }
            // Makes the next tile request report oper=zoom.
            zoomed = true;
            rebuildTiles(pos);
            requestRedraw();
            signalRender();
            try {
                // The cropped viewport is spread over the new grid as thumbnails.
                drawMosaic(viewportCache);
                if (fullMap != null) {
                    zoomImage(fullMap, TileProjection.scaleTable[newZoom][0] / TileProjection.scaleTable[oldZoom][0]);
                }
            } catch (Throwable t) {
            }
        }
        GameCanvas.getInstance().repaintNow();
    }

    private final void recenter(CursorPosition target) {
        rebuildTiles(target);
    }

    /**
     * Replaces every holder with a new one for the grid centred on target, fills it from the cache
     * and places it as setCenter does, keeping the grid size. Old holders are marked invisible and
     * lose their image, so queued or in-flight fetches for them do not show or re-request them.
     * Overlay positions are recomputed.
     */
    private final void rebuildTiles(CursorPosition target) {
        panDirection = 0;
        synchronized (this) {
            int prevCacheX = tiles[0][0].cachedWidth;
            int prevCacheY = tiles[0][0].cachedHeight;
            AccountManager.refreshMapVersion();
            StringBuffer sb;
            (sb = new StringBuffer()).append("Tile_").append(getZoom()).append("_").append(AccountManager.mapVersion).append("_");
            int prefixLen = sb.length();
            String suffix = new StringBuffer().append("_").append(MapScreen.transportMode).toString();
            for (int row = 0; row < tileRows; row++) {
                for (int col = 0; col < tileCols; col++) {
                    tiles[col][row].visible = false;
                    tiles[col][row].image = null;
                    CursorPosition tilePos = tileAt(target, col, row);
                    sb.setLength(prefixLen);
                    sb.append(tilePos.x).append("_").append(tilePos.y).append(suffix);
                    String name = sb.toString();
                    tiles[col][row] = new ImageHolder(tilePos, name);
                    tiles[col][row].owner = tilePos;
                    loadTileFromCache(tiles[col][row]);
                    tiles[col][row].cachedWidth = col * 64 - offsetX;
                    tiles[col][row].cachedHeight = row * 64 - offsetY;
                    if (tileCols % 2 == 0) {
                        tiles[col][row].cachedWidth -= target.offsetX;
                    } else {
                        tiles[col][row].cachedWidth -= target.offsetX - 32;
                    }
                    if (tileRows % 2 == 0) {
                        tiles[col][row].cachedHeight -= target.offsetY;
                    } else {
                        tiles[col][row].cachedHeight -= target.offsetY - 32;
                    }
                }
            }
            // Any preview moves by the change of the grid origin, so it stays over the same map
            // spot.
            if (panBuffer != null && panOffset != null) {
                panOffset.x += tiles[0][0].cachedWidth - prevCacheX;
                panOffset.y += tiles[0][0].cachedHeight - prevCacheY;
            }
            refreshOverlayPoints();
        }
    }

    /**
     * Rebuilds the grid around geo at once, with no animation, and drops any pending pan.
     */
    public final void centerOn(GeoPoint geo) {
        CursorPosition tilePos = geoToTile(geo);
        recenter(tilePos);
        panDx = 0;
        panDy = 0;
        signalRender();
    }

    /**
     * Adds one key step to the pending pan and records the scan direction for the next render
     * pass. Key 2 pans by +step vertically (direction 3), 32 by -step horizontally (2), 4 by +step
     * horizontally (1) and 64 by -step vertically (4). Other keys change nothing, but still count
     * as interaction.
     */
    public final synchronized void onKeyPan(int key, int step) {
        lastInteraction = System.currentTimeMillis();
        int dx = 0;
        int dy = 0;
        switch (key) {
            case 2:
                dy = step;
                panned = true;
                panDirection = 3;
                break;
            case 32:
                dx = -step;
                panned = true;
                panDirection = 2;
                break;
            case 4:
                dx = step;
                panned = true;
                panDirection = 1;
                break;
            case 64:
                dy = -step;
                panned = true;
                panDirection = 4;
                break;
            default:
                break;
        }
        setPan(panDx + dx, panDy + dy);
    }

    /**
     * Replaces the pending pan, which paint applies. A zero pan leaves needsRedraw and panned
     * unchanged.
     */
    public final synchronized void setPan(int dx, int dy) {
        panDx = dx;
        panDy = dy;
        if (dx != 0 || dy != 0) {
            panned = true;
        }
        if (panDy != 0 || panDx != 0) {
            needsRedraw = true;
        }
    }

    /**
     * Sets a pan that moves geo toward the view centre, capped at maxSpeed pixels, and works only
     * while mapView has a pendingGeo. Example: geo 30 px left of and 40 px above the centre with
     * maxSpeed 10 gives distance 50, scale 0.2 and a pan of (6, 8). A positive component under one
     * pixel becomes 1, and a negative one truncates toward 0. Returns true while there is still
     * movement.
     */
    public final synchronized boolean panToward(GeoPoint geo, int maxSpeed) {
        if (geo != null && mapView.pendingGeo != null) {
            PixelPoint screen = geoToScreen(geo);
            int centerX = viewWidth / 2;
            int centerY = viewHeight / 2;
            int dx = -(screen.x - centerX);
            int dy = -(screen.y - centerY);
            double dist;
            if ((dx != 0 || dy != 0) && (dist = Math.sqrt(dy * dy + dx * dx)) > maxSpeed) {
                double scale = maxSpeed / dist;
                double scaledX = dx * scale;
                double scaledY = dy * scale;
                dx = scaledX < 1.0 && dx > 0 ? 1 : (int) scaledX;
                dy = scaledY < 1.0 && dy > 0 ? 1 : (int) scaledY;
            }
            panDx = dx;
            panDy = dy;
            if (dy != 0 || dx != 0) {
                panned = true;
                needsRedraw = true;
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }

    /**
     * Screen position of a tile position whose offsetY counts upward from the tile's bottom edge,
     * hence owner.y + 1 - y and the minus sign. Example: with tiles[0][0] at tile (10, 20) drawn
     * at (-20, -30), tile (11, 19) with offsets (5, 60) lands at (64 + 5 - 20, 128 - 60 - 30) =
     * (49, 38).
     */
    public final PixelPoint tileToScreen(CursorPosition pos) {
        int absX = pos.x;
        int absY = pos.y;
        int totalOffX = pos.offsetX;
        int totalOffY = pos.offsetY;
        int pxX = (absX - tiles[0][0].owner.x) * 64 + totalOffX + tiles[0][0].cachedWidth;
        int pxY = (tiles[0][0].owner.y + 1 - absY) * 64 - totalOffY + tiles[0][0].cachedHeight;
        PixelPoint result;
        return result = new PixelPoint(pxX, pxY, -1);
    }

    /**
     * threshold is compared as a squared length. Only when it exceeds (1.5 × the longer view
     * side)² is the position tested, and it counts as far when its squared distance from the
     * centre exceeds (half the shorter side)². Example: a 240 by 320 view needs a threshold above
     * 230400, then a distance above 120 px.
     */
    private boolean isFarFromView(CursorPosition pos, long threshold) {
        int bound = (int) (Math.max(viewWidth, viewHeight) * 1.5);
        if (threshold > bound * bound) {
            int dx;
            int dy;
            PixelPoint screen = tileToScreen(pos);
            dx = screen.x - viewWidth / 2;
            long dist = (dy = screen.y - viewHeight / 2) * dy + dx * dx;
            bound = Math.min(viewWidth, viewHeight) / 2;
            if (dist > bound * bound) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when one of movie.extras, each an int[] {tile x, tile y, x offset, y offset}, projects
     * with the tileToScreen formula exactly onto (targetX, targetY).
     */
    private boolean hasPoint(SpriteFrames movie, int targetX, int targetY) {
        int originX = tiles[0][0].owner.x;
        int originY = tiles[0][0].owner.y;
        int cachedX = tiles[0][0].cachedWidth;
        int cachedY = tiles[0][0].cachedHeight;
        if (movie.extras != null) {
            for (int i = 0; i < movie.extras.length; i++) {
                int[] pt = (int[]) movie.extras[i];
                int px = (pt[0] - originX) * 64 + pt[2] + cachedX;
                int py = (originY - pt[1] + 1) * 64 - pt[3] + cachedY;
                if (px == targetX && py == targetY) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Jumps to the last point of the last frame when forward is set, or otherwise to the first
     * point of frame 0, and recentres the grid there. frameData holds x,y offset pairs, so the
     * last pair starts at length - 2.
     */
    private void seekRoute(SpriteFrames movie, int[] frameRef, int[] offsetRef, boolean forward) {
        if (forward) {
            frameRef[0] = movie.originX.length - 1;
            if (movie.frameData[frameRef[0]] != null) {
                offsetRef[0] = movie.frameData[frameRef[0]].length - 2;
            } else {
                offsetRef[0] = 0;
            }
        } else {
            frameRef[0] = 0;
            offsetRef[0] = 0;
        }
        CursorPosition pos;
        (pos = new CursorPosition()).set(movie.originX[frameRef[0]], movie.originY[frameRef[0]], movie.frameData[frameRef[0]][offsetRef[0]], movie.frameData[frameRef[0]][offsetRef[0] + 1]);
        recenterTo(pos);
    }

    /**
     * True when tile (oA, oB) with offsets (oC, oD) and tile (oE, oF) with offsets (oG, oH) are
     * the same pixel, one tile being 64 pixels. Example on x: tile 10 at offset 64 equals tile 11
     * at offset 0, since (10 - 11) * 64 + 64 - 0 = 0.
     */
    private static boolean sameOffset(int oA, int oB, int oC, int oD, int oE, int oF, int oG, int oH) {
        if ((oA - oE) * 64 + oC - oG == 0 && (oB - oF) * 64 + (oD - oH) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Advances one step along a route given as SpriteFrames. originX and originY hold each frame's
     * tile, frameData its offset pairs, and frameRef and offsetRef keep the current point between
     * calls. It finds the next route point that is not already at the view centre and sets a pan
     * toward it, capped at speed as in panToward. When tilePos is far from the view, or the
     * centred point is one of the extras, it jumps to the route end instead. Returns true while
     * panning.
     */
    public final synchronized boolean followRoute(CursorPosition tilePos, long deltaTime, SpriteFrames movie, int[] frameRef, int[] offsetRef, boolean forward, int speed) {
        if (mapView.pendingIndex == -1) {
            return false;
        }
        // A pan that has not been painted yet is kept and reported as ongoing.
        if (panDx != 0 || panDy != 0) {
            return true;
        }
        int dx = 0;
        int dy = 0;
        if (isFarFromView(tilePos, deltaTime)) {
            seekRoute(movie, frameRef, offsetRef, forward);
            return false;
        }
        while (dx == 0 && dy == 0 && frameRef[0] >= 0 && frameRef[0] < movie.originX.length && movie.frameData[frameRef[0]] != null && offsetRef[0] >= 0
                && offsetRef[0] < movie.frameData[frameRef[0]].length) {
            int curX = movie.originX[frameRef[0]];
            int curY = movie.originY[frameRef[0]];
            int curOffX = movie.frameData[frameRef[0]][offsetRef[0]];
            int curOffY = movie.frameData[frameRef[0]][offsetRef[0] + 1];
            int currentX = (curX - tiles[0][0].owner.x) * 64 + curOffX + tiles[0][0].cachedWidth;
            int currentY = (tiles[0][0].owner.y + 1 - curY) * 64 - curOffY + tiles[0][0].cachedHeight;
            dx = -(currentX - viewWidth / 2);
            dy = -(currentY - viewHeight / 2);
            // Already centred on this point, so the walk moves to the next one.
            if (dx == 0 && dy == 0) {
                if (hasPoint(movie, currentX, currentY)) {
                    seekRoute(movie, frameRef, offsetRef, forward);
                    return false;
                }
                // The step repeats while it lands on a null or empty frame inside the route.
                do {
                    // Forward: the next pair. Past the end of a frame, the walk continues at pair
                    // index 2 of the next frame. When the new pair coincides with the first point
                    // of the next frame, it switches to that frame's index 0.
                    if (forward) {
                        offsetRef[0] += 2;
                        if (offsetRef[0] >= movie.frameData[frameRef[0]].length) {
                            frameRef[0]++;
                            offsetRef[0] = 2;
                        } else if (frameRef[0] + 1 < movie.originX.length && movie.frameData[frameRef[0] + 1] != null
                                && sameOffset(movie.originX[frameRef[0]], movie.originY[frameRef[0]], movie.frameData[frameRef[0]][offsetRef[0]], movie.frameData[frameRef[0]][offsetRef[0] + 1],
                                        movie.originX[frameRef[0] + 1], movie.originY[frameRef[0] + 1], movie.frameData[frameRef[0] + 1][0], movie.frameData[frameRef[0] + 1][1])) {
                            offsetRef[0] = 0;
                            frameRef[0]++;
                        }
                    } else {
                        // Backward: the previous pair. Before the start of a frame, the walk goes
                        // to the previous frame at index length - 4.
                        offsetRef[0] -= 2;
                        if (offsetRef[0] < 0) {
                            frameRef[0]--;
                            if (frameRef[0] >= 0 && movie.frameData[frameRef[0]] != null && movie.frameData[frameRef[0]].length > 0) {
                                offsetRef[0] = movie.frameData[frameRef[0]].length - 4;
                            }
                        }
                    }
                } while (frameRef[0] >= 0 && frameRef[0] < movie.originX.length && (movie.frameData[frameRef[0]] == null || movie.frameData[frameRef[0]].length == 0));
            }
        }
        double dist;
        if ((dx != 0 || dy != 0) && (dist = Math.sqrt(dy * dy + dx * dx)) > speed) {
            double scale = speed / dist;
            double scaledX = dx * scale;
            double scaledY = dy * scale;
            dx = scaledX < 1.0 && dx > 0 ? 1 : (int) scaledX;
            dy = scaledY < 1.0 && dy > 0 ? 1 : (int) scaledY;
        }
        panDx = dx;
        panDy = dy;
        if (dy != 0 || dx != 0) {
            panned = true;
            needsRedraw = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when geo is within one pixel of the view centre, which is rounded up for odd sizes.
     * Example: a 175 by 208 view tests x 87..89 and y 103..105.
     */
    public final boolean isCentered(GeoPoint geo) {
        PixelPoint screen = geoToScreen(geo);
        int halfH = viewHeight >> 1;
        if ((viewHeight & 1) != 0) {
            halfH++;
        }
        int halfW = viewWidth >> 1;
        if ((viewWidth & 1) != 0) {
            halfW++;
        }
        if (screen.x >= halfW - 1 && screen.x <= halfW + 1 && screen.y <= halfH + 1 && screen.y >= halfH - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Index of the overlay closest to the view centre, by squared distance computed in longs; a
     * tie goes to the lower index. Returns -1 when there are fewer than two overlays. It uses the
     * positions from the last drawOverlays or refreshOverlayPoints.
     */
    public final int nearestOverlay() {
        int midW = viewWidth >> 1;
        int midH = viewHeight >> 1;
        if (overlayPoints.length > 1) {
            int bestIdx = 0;
            long bestDist = Long.MAX_VALUE;
            for (int i = 0; i < overlayPoints.length; i++) {
                long offX = Math.abs(overlayPoints[i].x - midW);
                long offY = Math.abs(overlayPoints[i].y - midH);
                long dist;
                if ((dist = offX * offX + offY * offY) < bestDist) {
                    bestIdx = i;
                    bestDist = dist;
                }
            }
            return bestIdx;
        } else {
            return -1;
        }
    }

    /**
     * Keeps the zoom preview only while at least one tile under it still has no image. Once every
     * overlapped tile has loaded, or when no tile overlaps, panBuffer is dropped and false is
     * returned.
     */
    private boolean overlayVisible() {
        boolean haveTiles = false;
        boolean readyAll = false;
        int bX = panOffset.x;
        int bY = panOffset.y;
        int bMaxY = bY + panBuffer.getHeight();
        int bMaxX = bX + panBuffer.getWidth();
        for (int col = 0; col < tileCols; col++) {
            for (int row = 0; row < tileRows; row++) {
                int tX = tiles[col][row].cachedWidth;
                int tY = tiles[col][row].cachedHeight;
                if (tX <= bMaxX && bX <= tX + 64 && tY <= bMaxY && bY <= tY + 64) {
                    haveTiles = true;
                    if (tiles[col][row].image == null) {
                        readyAll = true;
                        break;
                    }
                }
            }
        }
        if (readyAll && haveTiles) {
            return true;
        }
        panBuffer = null;
        return false;
    }

    private boolean isTrafficOn() {
        return MapScreen.isTrafficOverlayOn();
    }

    /**
     * Draws one frame and consumes the pending pan. Before the tiles move, a shift method adds a
     * row or column on the side the pan would uncover, or rebuilds the grid for pans of 128 px or
     * more. The tiles, the preview, the route, the destination dot, the overlays and the
     * own-position marker are then drawn. Runtime exceptions and errors end the frame early
     * without propagating.
     */
    public final synchronized void paint(Graphics g) {
        tileMissing = false;
        savedHeight = viewHeight;
        lastPaintTime = System.currentTimeMillis();
        trafficDrawn = false;
        routeDrawn = false;
        try {
            if (tiles == null) {
                return;
            }
            if (screenOrigin.x != tiles[0][0].cachedWidth || screenOrigin.y != tiles[0][0].cachedHeight) {
                screenOrigin.x = tiles[0][0].cachedWidth;
                screenOrigin.y = tiles[0][0].cachedHeight;
            }
            // For a pan to the left, when the right edge of the last column would come inside the
            // clip, a column is appended on the right; the next three tests handle the other
            // sides. A shift already moves the tiles it keeps by the pan, so panned is cleared to
            // skip the general move below.
            if (panDx < 0 && tiles[tileCols - 1][0].cachedWidth + 64 + panDx <= g.getClipWidth()) {
                shiftRight();
                panned = false;
            }
            if (panDx > 0 && tiles[0][0].cachedWidth + panDx >= 0) {
                shiftLeft();
                panned = false;
            }
            if (panDy < 0 && tiles[0][tileRows - 1].cachedHeight + 64 + panDy <= g.getClipHeight()) {
                shiftUp();
                panned = false;
            }
            if (panDy > 0 && tiles[0][0].cachedHeight + panDy >= 0) {
                shiftDown();
                panned = false;
            }
            // The preview follows the pan.
            if (panBuffer != null && panOffset != null) {
                panOffset.x += panDx;
                panOffset.y += panDy;
            }
            for (int row = 0; row < tileRows; row++) {
                for (int col = 0; col < tileCols; col++) {
                    ImageHolder tile = tiles[col][row];
                    if (panned) {
                        tile.cachedWidth += panDx;
                        tile.cachedHeight += panDy;
                    }
                    Image img;
                    if ((img = tile.image) == null) {
                        img = tile.thumbnail;
                    }
                    if (img == null) {
                        img = loadingTile;
                    }
                    // Each tile draws its image, else its thumbnail, else the shared loading tile,
                    // positioned relative to the clip origin.
                    g.drawImage(img, tile.cachedWidth + g.getClipX(), tile.cachedHeight + g.getClipY(), Graphics.TOP | Graphics.LEFT);
                }
            }
            // The pan is consumed whether or not any tile moved.
            panned = false;
            panDy = 0;
            panDx = 0;
            needsRedraw = false;
            // The preview is drawn over the tiles only while overlayVisible finds tiles under it
            // still loading.
            if (panBuffer != null && panOffset != null && overlayVisible()) {
                g.drawImage(panBuffer, panOffset.x, panOffset.y, Graphics.TOP | Graphics.LEFT);
            }
            if (MapScreen.embeddedMode) {
                mapView.paintRoute(g);
            }
            PixelPoint destPt = null;
            if (mapView.focusPoint != null) {
                destPt = geoToScreen(mapView.focusPoint);
                g.drawImage(destDotImage, destPt.x, destPt.y, Graphics.HCENTER | Graphics.VCENTER);
            }
            drawOverlays(g);
            // The own-position marker is drawn at the view centre, except when GPS is on with a
            // focus point and a visible route. Within 2 px of the destination dot, it is drawn
            // exactly on the dot.
            boolean isReplay = true;
            GeoPoint gpsPoint;
            if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled() && (gpsPoint = mapView.focusPoint) != null && mapView.routeVisible) {
                isReplay = false;
            }
            if (isReplay) {
                int mmX = g.getClipWidth() >> 1;
                int mmY = g.getClipHeight() >> 1;
                if (destPt != null && Math.abs(destPt.x - mmX) < 3 && Math.abs(destPt.y - mmY) < 3) {
                    mmY = destPt.y;
                    mmX = destPt.x;
                }
                g.drawImage(meImage, mmX, mmY, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Select mode restores the height that drawOverlay may have changed, and clips drawing
            // to the view.
            if (selectMode) {
                viewHeight = savedHeight;
                g.setClip(0, 0, viewWidth, viewHeight);
            }
            mapView.updateMenuIfNeeded();
            if (tileMissing) {
                IconLoader.setRepaintOnLoad(false);
            }
            return;
        } catch (RuntimeException e) {
            return;
        } catch (Error e) {
            return;
        }
    }

    /**
     * Draws the position from AccountManager.getRouteData at most once per frame, since paint
     * resets routeDrawn. It needs cell location enabled, supported and allowed, and a signed-in
     * user with a session. alert[0] holds the latitude and longitude strings and alert[10] the
     * precision. Bit 0x4 of alert[9] selects a plain grey dot; otherwise an accuracy circle with a
     * green dot on top is drawn. The default data object draws nothing.
     */
    private void drawTrafficAlert(Graphics g) {
        if (routeDrawn || (!AccountManager.cellEnabled || !AccountManager.cellSupported) || (!AccountManager.cellAllowed || !AccountManager.isSignedIn())) {
            return;
        }
        if (!AccountManager.hasSession()) {
            return;
        }
        routeDrawn = true;
        Object[] alert;
        boolean isClear = (alert = AccountManager.getRouteData())[9] != null && (((Integer) alert[9]).intValue() & 0x4) != 0;
        if (alert == null) {
            return;
        }
        GeoPoint target;
        if (alert == AccountManager.defaultData) {
            target = null;
        } else {
            target = new GeoPoint(((String[]) alert[0])[0], ((String[]) alert[0])[1], Integer.parseInt((String) alert[10]));
        }
        if (target != null) {
            selectedScreen = geoToScreen(target);
            if (selectedScreen != null && !isClear) {
                // accuracy circle, rebuilt when its radius changes
                if (greenDotImage != null && (cachedBubbleImage == null || cachedBubbleImage.getHeight() != selectedScreen.zoom * 2)) {
                    cachedBubbleImage = null;
                    cachedBubbleImage = createCircleIcon(selectedScreen.zoom, ResourceConfig.cellRadiusColor, ResourceConfig.cellRadiusOpacity);
                }
                if (cachedBubbleImage != null) {
                    g.drawImage(cachedBubbleImage, selectedScreen.x, selectedScreen.y, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (greenDotImage != null) {
                    g.drawImage(greenDotImage, selectedScreen.x, selectedScreen.y, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (greyDotImage != null && selectedScreen != null && greyDotImage != null) {
                g.drawImage(greyDotImage, selectedScreen.x, selectedScreen.y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Draws a filled circle of fillColor on a new mutable image, which starts white. It then makes
     * the white background fully transparent and gives every other pixel the alpha bits from
     * alpha, which must already be in the top byte. Returns null for radius 0, or when (radius ×
     * π)², truncated, reaches the display area; radius 40 gives 125² = 15625, below 240 × 320.
     */
    private static Image createCircleIcon(int radius, int fillColor, int alpha) {
        int diameter = radius * 2;
        if (diameter == 0) {
            return null;
        }
        Image img = null;
        int area;
        if ((area = (int) (radius * Math.PI)) * area >= ResourceConfig.displayWidth * ResourceConfig.displayHeight) {
            return null;
        }
        img = Image.createImage(diameter, diameter);
        Graphics g = img.getGraphics();
        g.setColor(fillColor);
        g.fillArc(0, 0, diameter, diameter, 0, 360);
        int[] rgb = new int[diameter * diameter];
        img.getRGB(rgb, 0, diameter, 0, 0, diameter, diameter);
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == 0xffffffff) {
                rgb[i] = 0x00ffffff;
            } else {
                rgb[i] = (rgb[i] & 0xffffff) | alpha;
            }
        }
        img = Image.createRGBImage(rgb, diameter, diameter, true);
        return img;
    }

    /**
     * Draws the GPS position once per frame: a green dot when the status is "Available", grey
     * otherwise. At speeds above 0.1, a 10 px heading arrow starts 8 px from the dot, using
     * fix.latitudeError as the angle in degrees. Example: 90 degrees gives dx = 10 and dy ≈ 0, so
     * the arrow runs from (x + 8, y) to (x + 18, y).
     */
    private void drawTrafficPoint(Graphics g) {
        if (trafficDrawn) {
            return;
        }
        trafficDrawn = true;
        GeoPoint fix;
        if (!AppConfig.SupportsGPS || !AccountManager.isGpsEnabled() || (fix = mapView.focusPoint) == null) {
            return;
        }
        PixelPoint pt = geoToScreen(fix);
        // The status is compared by reference, so it matches only the same literal string
        // instance.
        boolean available = "Available" == GpsData.getInstance().status;
        if (available) {
            if (greenDotImage != null) {
                g.drawImage(greenDotImage, pt.x, pt.y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (greyDotImage != null) {
            g.drawImage(greyDotImage, pt.x, pt.y, Graphics.HCENTER | Graphics.VCENTER);
        }
        float speed = GpsData.getInstance().speed;
        if (!Float.isNaN(fix.latitudeError) && available && !Float.isNaN(speed) && speed > 0.1) {
            // heading arrow
            g.setColor(255);
            double dx = 10.0 * Math.sin(Math.toRadians(fix.latitudeError));
            double dy = -10.0 * Math.cos(Math.toRadians(fix.latitudeError));
            double d = 8 / Math.sqrt(dx * dx + dy * dy);
            int ix = (int) (d * dx);
            int iy = (int) (d * dy);
            int endX = (int) (pt.x + dx);
            int endY = (int) (pt.y + dy);
            MapScreen.drawArrow(pt.x + ix, pt.y + iy, endX + ix, endY + iy, g, true);
        }
    }

    /**
     * A pan of 128 px or more spans at least two tiles, more than one row or column shift covers.
     * The grid is therefore rebuilt around the pixel the pan brings to the view centre, and the
     * pan is dropped.
     */
    private void recenterPan() {
        recenterTo(pixelToTile((viewWidth >> 1) - panDx, (viewHeight >> 1) - panDy));
        panDx = 0;
        panDy = 0;
    }

    /**
     * Handles an upward pan. The top row is dropped and marked invisible so that pending fetches
     * ignore it. Every other row moves up one slot with the pan added to its y. A new bottom row
     * is built from the cache, 64 px below the row above it and named relative to the holder now
     * in the centre cell.
     */
    private void shiftUp() {
        if (Math.abs(panDy) >= 128) {
            recenterPan();
            return;
        }
        int transport = MapScreen.transportMode;
        synchronized (this) {
            for (int row = 0; row < tileRows - 1; row++) {
                for (int col = 0; col < tileCols; col++) {
                    if (row == 0) {
                        tiles[col][row].visible = false;
                        tiles[col][row].image = null;
                    }
                    tiles[col][row] = tiles[col][row + 1];
                    tiles[col][row].cachedHeight += panDy;
                }
            }
            for (int col = 0; col < tileCols; col++) {
                CursorPosition tilePos = tileAt(tiles[centerCol][centerRow].owner, col, tileRows - 1);
                tiles[col][tileRows - 1] = new ImageHolder(tilePos, tileKey(tilePos, transport));
                loadTileFromCache(tiles[col][tileRows - 1]);
                tiles[col][tileRows - 1].cachedWidth = tiles[col][tileRows - 2].cachedWidth;
                tiles[col][tileRows - 1].cachedHeight = tiles[col][tileRows - 2].cachedHeight + 64;
            }
        }
        signalRender();
    }

    /**
     * Mirror of shiftUp, walking from the bottom. The last row is dropped and each row takes the
     * one above it. Row 0 is built last, when the centre cell already holds its new tile, and
     * placed 64 px above row 1.
     */
    private void shiftDown() {
        if (Math.abs(panDy) >= 128) {
            recenterPan();
            return;
        }
        int transport = MapScreen.transportMode;
        synchronized (this) {
            for (int row = tileRows - 1; row >= 0; row--) {
                for (int col = 0; col < tileCols; col++) {
                    if (row == 0) {
                        CursorPosition tilePos = tileAt(tiles[centerCol][centerRow].owner, col, row);
                        tiles[col][row] = new ImageHolder(tilePos, tileKey(tilePos, transport));
                        loadTileFromCache(tiles[col][row]);
                        tiles[col][row].cachedWidth = tiles[col][row + 1].cachedWidth;
                        tiles[col][row].cachedHeight = tiles[col][row + 1].cachedHeight - 64;
                    } else {
                        if (row == tileRows - 1) {
                            tiles[col][row].visible = false;
                            tiles[col][row].image = null;
                        }
                        tiles[col][row] = tiles[col][row - 1];
                        tiles[col][row].cachedHeight += panDy;
                    }
                }
            }
        }
        signalRender();
    }

    /**
     * Column version for a pan to the right. The last column is dropped and each column takes its
     * left neighbour. Column 0 is built after the centre cell has been updated and placed 64 px
     * left of column 1.
     */
    private void shiftLeft() {
        if (Math.abs(panDx) >= 128) {
            recenterPan();
            return;
        }
        int transport = MapScreen.transportMode;
        synchronized (this) {
            for (int col = tileCols - 1; col >= 0; col--) {
                for (int row = 0; row < tileRows; row++) {
                    if (col == 0) {
                        CursorPosition tilePos = tileAt(tiles[centerCol][centerRow].owner, col, row);
                        tiles[col][row] = new ImageHolder(tilePos, tileKey(tilePos, transport));
                        loadTileFromCache(tiles[col][row]);
                        tiles[col][row].cachedWidth = tiles[col + 1][row].cachedWidth - 64;
                        tiles[col][row].cachedHeight = tiles[col + 1][row].cachedHeight;
                    } else {
                        if (col == tileCols - 1) {
                            tiles[col][row].visible = false;
                            tiles[col][row].image = null;
                        }
                        tiles[col][row] = tiles[col - 1][row];
                        tiles[col][row].cachedWidth += panDx;
                    }
                }
            }
        }
        signalRender();
    }

    /**
     * Column version for a pan to the left. Column 0 is dropped and each column takes its right
     * neighbour. The last column is built 64 px right of its new neighbour.
     */
    private void shiftRight() {
        if (Math.abs(panDx) >= 128) {
            recenterPan();
            return;
        }
        int transport = MapScreen.transportMode;
        synchronized (this) {
            for (int col = 0; col < tileCols; col++) {
                for (int row = 0; row < tileRows; row++) {
                    if (col == tileCols - 1) {
                        CursorPosition tilePos = tileAt(tiles[centerCol][centerRow].owner, col, row);
                        tiles[col][row] = new ImageHolder(tilePos, tileKey(tilePos, transport));
                        loadTileFromCache(tiles[col][row]);
                        tiles[col][row].cachedWidth = tiles[col - 1][row].cachedWidth + 64;
                        tiles[col][row].cachedHeight = tiles[col - 1][row].cachedHeight;
                    } else {
                        if (col == 0) {
                            tiles[col][row].visible = false;
                            tiles[col][row].image = null;
                        }
                        tiles[col][row] = tiles[col + 1][row];
                        tiles[col][row].cachedWidth += panDx;
                    }
                }
            }
        }
        signalRender();
    }

    public final GeoPoint centerGeo() {
        return pixelToGeo(viewWidth / 2, viewHeight / 2);
    }

    public static final int getZoom() {
        return zoomLevel;
    }

    /**
     * Repaints at most once every 500 ms, or once every 3 s while a popup menu is showing, so
     * arriving tiles do not repaint on every read.
     */
    private void throttleRepaint() {
        long now = System.currentTimeMillis();
        int delay = MenuScreen.isPopupShowing() ? 3000 : 500;
        if (now - lastPaintTime > delay) {
            GameCanvas.getInstance().repaintNow();
            lastPaintTime = now;
        }
    }

    /**
     * Sizes the grid. Both counts end up odd, so there is a centre cell, and the grid is at least
     * 64 px wider and taller than the view rounded up to even. Example: 240 by 320 gives 5 columns
     * (320 px, offsetX 40) and 7 rows (448 px, offsetY 64). A new, empty grid is allocated and the
     * centre indices are set.
     */
    private final void layoutTiles() {
        paddedWidth = viewWidth;
        paddedHeight = viewHeight;
        if (paddedWidth % 2 != 0) {
            paddedWidth++;
        }
        if (paddedHeight % 2 != 0) {
            paddedHeight++;
        }
        tileCols = nextOdd(viewWidth / 64);
        tileRows = nextOdd(viewHeight / 64);
        if (tileCols * 64 - paddedWidth < 64) {
            tileCols++;
        }
        if (tileRows * 64 - paddedHeight < 64) {
            tileRows++;
        }
        if (tileCols % 2 == 0) {
            tileCols = nextOdd(tileCols);
        }
        if (tileRows % 2 == 0) {
            tileRows = nextOdd(tileRows);
        }
        offsetX = (tileCols * 64 - viewWidth) / 2;
        offsetY = (tileRows * 64 - viewHeight) / 2;
        tiles = new ImageHolder[tileCols][tileRows];
        centerCol = tileCols / 2;
        centerRow = tileRows / 2;
    }

    /**
     * Smallest odd number greater than n: 4 gives 5 and 5 gives 7.
     */
    private static int nextOdd(int n) {
        if (n % 2 == 0) {
            n++;
        } else {
            n += 2;
        }
        return n;
    }

    public final synchronized void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Rebuilds the grid around pos, drops the pending pan and wakes the render thread to load the
     * new tiles.
     */
    private void recenterTo(CursorPosition pos) {
        recenter(pos);
        panDx = 0;
        panDy = 0;
        signalRender();
    }

    public final int overlayCount() {
        return overlays.size();
    }

    /**
     * Switches the selection marker image and resets the per-overlay icon caches to the current
     * overlay count, so it must follow the addOverlay calls. The nine number badges are loaded
     * only for fewer than ten overlays. The map is then recentred on the initial point.
     */
    public final void setSelectMode(boolean active, String type) {
        selectMode = active;
        if (active) {
            selectIcon = GameCanvas.loadImage("local_select_dd.png");
        } else {
            selectIcon = GameCanvas.loadImage("local_select.png");
        }
        lastIds = new Integer[overlays.size()];
        for (int i = 0; i < lastIds.length; i++) {
            lastIds[i] = new Integer(-1000);
        }
        itemIcons = new GridCell[overlays.size()];
        poiIcons = new Image[overlays.size()];
        if (overlays.size() < 10) {
            loadNumberIcons();
        }
        init();
    }

    /**
     * Requests badges overlay_1 to overlay_9 at the configured icon size. Badge i + 1 belongs to
     * overlay index i.
     */
    private void loadNumberIcons() {
        overlayIcons = new GridCell[9];
        numberIcons = new Image[9];
        int i = overlayIcons.length;
        while (i-- > 0) {
            overlayIcons[i] = IconLoader.load("yicon://misc/overlay_" + (i + 1), null, null, ResourceConfig.iconWidth, ResourceConfig.iconHeight, false, true);
        }
        IconLoader.setRepaintOnLoad(true);
    }

    /**
     * Appends a record, whose index becomes the overlay's index everywhere else. Drawing needs the
     * per-overlay arrays from setSelectMode or clearPendingOverlays to be large enough for it.
     */
    public final void addOverlay(GeoPoint geo, int type, Object data, Object extra, String label) {
        overlays.addElement(new Object[] {geo, new Integer(type), data, extra, label});
    }

    /**
     * drawOverlay and hitTestOverlay look these images up by overlay type 5 to 7.
     */
    public final void setIcon(Image img, int idx) {
        iconImages[idx] = img;
    }

    /**
     * Draws every overlay, then the selected one again on top with force set, which also builds
     * its balloon; without a selection the hint balloon may be shown. In auto-select mode the
     * selection is cleared first, so markHover can choose the overlay under the view centre during
     * this pass. Icon work is bracketed by beginIconBatch and endIconBatch.
     */
    private void drawOverlays(Graphics g) {
        overlayPoints = new PixelPoint[overlays.size()];
        visibleCount = 0;
        hoverIndex = -1;
        if (isAutoSelect()) {
            selectedIndex = -1;
        }
        settings.beginIconBatch();
        for (int i = 0; i < overlays.size(); i++) {
            drawOverlay(i, g, false);
        }
        if (selectedIndex >= 0) {
            drawOverlay(selectedIndex, g, true);
        } else if (MapScreen.embeddedMode && AppConfig.showHints) {
            drawBalloon(g);
        }
        drawFooter(g);
        settings.endIconBatch();
    }

    /**
     * Shows the GPS dot while GPS is available or had a fix in the last minute, and the cell
     * position marker otherwise.
     */
    private void drawFooter(Graphics g) {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled() && (GpsData.getInstance().status == "Available" || hasRecentFix())) {
            drawTrafficPoint(g);
            return;
        }
        drawTrafficAlert(g);
    }

    /**
     * Shows a hint balloon when nothing is selected. A new hint is built when there is none or
     * balloonNeedsRebuild is false, and its text depends on whether GPS is running. With GPS
     * running, a visible route or no stored location removes the balloon instead.
     */
    private void drawBalloon(Graphics g) {
        if (balloon == null || !balloonNeedsRebuild) {
            if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled() && ListenerRegistry.isRunning()) {
                if (mapView.routeVisible || AccountManager.getLocation() == null) {
                    balloon = null;
                } else {
                    showBalloonWith(TokenTable.tokenTable[1043], null, false);
                }
            } else {
                showBalloonWith(TokenTable.tokenTable[427], null, false);
            }
            balloonNeedsRebuild = true;
        }
        drawWithBalloon(g);
    }

    public final void clearBalloon() {
        balloon = null;
        GameCanvas.getInstance().repaintNow();
    }

    /**
     * active turns inline balloons off. If no other screen is shown and an overlay is selected,
     * its details then open as a separate alert screen whose commands go to mapView. Turning
     * balloons back on closes that screen, resets mapView's state and repaints.
     */
    public final void setMapMode(boolean active) {
        overlayEnabled = !active;
        if (!overlayEnabled) {
            if (YGo.getCurrentScreen() == null && selectedIndex != -1) {
                balloon = null;
                ScrollContainer container = new ScrollContainer().setPadding(0).setItemSpacing(0);
                RichText richText = new RichText(buildBalloonText(selectedIndex), null, 5, -1, 512);
                container.addChild(richText);
                container.alertMode = true;
                container.setCommands(BaseScreen.commandsForCodes(new int[] {65587, 67108864}));
                ((UiComponent) container).commandListener = mapView;
                ((UiComponent) container).handler = mapView;
                pendingOverlay = container;
                YGo.addScreenWithTimeout((UiComponent) container, 1);
                overlayEnabled = false;
                return;
            }
        } else {
            if (pendingOverlay != null) {
                YGo.navigationStack.popScreen(pendingOverlay, null);
            }
            mapView.setState(0);
            GameCanvas.getInstance().repaintNow();
            pendingOverlay = null;
        }
    }

    /**
     * Builds the text for list result idx from the current screen argument. listMeta[2][1] is the
     * query and listMeta[2][6] holds the rows, each with a number at [0], a name at [2] and a
     * value at [3], which is formatted together with the query through token 238. The value is
     * left out when it is "0" on the last row. If inline text needs more than two lines, it is cut
     * to the name's first line plus its second line, or an ellipsized second line and the value.
     */
    private String buildBalloonText(int idx) {
        Object[] listMeta = (Object[]) BaseScreen.currentArg();
        String query = (String) ((Object[]) listMeta[2])[1];
        Object[] data = (Object[]) ((Object[]) listMeta[2])[6];
        int total = data.length;
        StringBuffer sb = new StringBuffer();
        Object[] entry = (Object[]) data[idx];
        sb.append((Integer) entry[0]);
        sb.append(". ");
        sb.append((String) entry[2]);
        String name = sb.toString();
        String desc = (String) entry[3];
        String addr = null;
        balloonTruncated = false;
        if (desc != null && (desc.compareTo("0") != 0 || idx < total - 1)) {
            addr = CommonUtils.formatString(TokenTable.tokenTable[238], new Object[] {desc, query});
            sb.append(addr);
        }
        if (overlayEnabled) {
            int fixedLen = GameCanvas.getFrameExtra(1004) * 2 + ResourceConfig.localMapInfoIconMarginLeft + ResourceConfig.localMapInfoMargin;
            int wrapWidth = viewWidth - fixedLen;
            String[] wrapped;
            if ((wrapped = TextRenderer.wrapText(sb.toString(), wrapWidth, 2)) != null && wrapped.length > 2) {
                sb.setLength(0);
                wrapped = TextRenderer.wrapText(name, wrapWidth, 2);
                sb.append(wrapped[0]);
                sb.append(" ");
                if (addr == null && wrapped.length >= 2) {
                    sb.append(wrapped[1]);
                } else if (wrapped.length > 1) {
                    int trunc;
                    if ((trunc = wrapWidth - TextRenderer.measureText(new StringBuffer().append("... ").append(addr).toString(), 2)) > 0) {
                        sb.append(TextRenderer.ellipsize(wrapped[1], trunc, 2));
                        sb.append(" ");
                    }
                    sb.append(addr);
                } else {
                    sb.append(addr);
                }
                balloonTruncated = true;
            }
        }
        // The hint line is wrapped in ESC-delimited codes, as in showBalloon: a font style, a hex
        // colour, and S:1 and S0 around the hint text.
        if (balloonTruncated) {
            sb.append("\n");
            sb.append('\u001b');
            sb.append(new StringBuffer().append("F:").append(TextRenderer.getColorStyle(4)).toString());
            sb.append('\u001b');
            sb.append('\u001b');
            sb.append(new StringBuffer().append("FC:").append(Integer.toHexString(TextRenderer.getColor(4))).toString());
            sb.append('\u001b');
            sb.append('\u001b');
            sb.append("S:1");
            sb.append('\u001b');
            if (AppConfig.showHints && AppConfig.deviceFamily != 48) {
                sb.append(TokenTable.tokenTable[1042]);
            } else {
                sb.append(TokenTable.tokenTable[428]);
            }
            sb.append('\u001b');
            sb.append("S0");
            sb.append('\u001b');
        }
        return sb.toString();
    }

    /**
     * Recomputes all overlay screen positions without drawing, for example after a grid rebuild or
     * before selection tests. With no overlays it does nothing and keeps the old array.
     */
    public final void refreshOverlayPoints() {
        if (overlays == null || overlays.size() <= 0) {
            return;
        }
        overlayPoints = new PixelPoint[overlays.size()];
        for (int i = 0; i < overlays.size(); i++) {
            Object[] rec;
            GeoPoint pos = (GeoPoint) (rec = (Object[]) overlays.elementAt(i))[0];
            PixelPoint pt = geoToScreen(pos);
            overlayPoints[i] = pt;
        }
    }

    /**
     * Marks overlay idx as hovered when the view centre falls inside its box; only the first match
     * in a frame counts. The box reaches 5 + width px left of the anchor and up to the icon's top,
     * and 5 + height px below the anchor. A left-anchored icon extends it right by its width, and
     * a centred icon by half its width on each side. Example: anchor (100, 150), a 20 by 20
     * left-anchored icon and width = height = 0 give x 95..120 and y 130..155.
     */
    private void markHover(Image img, int idx, int width, int height, boolean isCentered) {
        if (hoverIndex != -1) {
            return;
        }
        int left = overlayPoints[idx].x - 5 - width;
        int top = overlayPoints[idx].y;
        int right = overlayPoints[idx].x;
        int bottom = overlayPoints[idx].y + 5 + height;
        if (img != null) {
            if (isCentered) {
                int halfW = img.getWidth() >> 1;
                left -= halfW;
                right += halfW;
            } else {
                right += img.getWidth();
            }
            top -= img.getHeight();
        } else {
            top -= 5;
            right += 5;
        }
        int centerX = viewWidth >> 1;
        int centerY = viewHeight >> 1;
        if (centerX > left && centerX < right && centerY > top && centerY < bottom) {
            hoverIndex = idx;
            if (isAutoSelect()) {
                selectedIndex = hoverIndex;
            }
        }
    }

    /**
     * The selection follows the view centre only when mapView has no pending target and either a
     * redraw is pending or a route is visible.
     */
    private boolean isAutoSelect() {
        boolean atLocation;
        return atLocation = (mapView.pendingGeo == null && (mapView.redrawPending || mapView.routeVisible));
    }

    /**
     * Builds the balloon for POI overlay idx once per selection. It returns at once when idx is
     * not the selection or that balloon already exists. entry[13] may hold a prebuilt panel.
     * Otherwise the text is a numbered name line from entry[1], using token 228 when both texts
     * are empty, and a description from entry[2] or entry[7]. The icon comes from the last two
     * characters of a traffic-alert tag or from the overlay's icon URL, defaulting to the local
     * POI icon.
     */
    private void showBalloon(int idx, Object[] item) {
        if (selectedIndex != idx || (lastBalloonIndex == idx && balloon != null)) {
            return;
        }
        Object[] entry = (Object[]) item[2];
        lastBalloonIndex = idx;
        UiComponent panel;
        if (entry[13] != null) {
            panel = (UiComponent) entry[13];
        } else {
            String desc = (String) entry[2];
            if (desc == null) {
                desc = (String) entry[7];
            }
            if (desc == null) {
                desc = "";
            }
            String name = (String) entry[1];
            if (name == null) {
                name = "";
            }
            if (name.compareTo("") == 0 && desc.compareTo("") == 0) {
                name = TokenTable.tokenTable[228];
            }
            StringBuffer sb;
            (sb = new StringBuffer()).append('\u001b').append("i:0").append('\u001b');
            sb.append('\u001b').append("S:1").append('\u001b');
            sb.append('\u001b').append(new StringBuffer().append("F:").append(TextRenderer.getColorStyle(5)).toString()).append('\u001b');
            sb.append('\u001b').append(new StringBuffer().append("FC:").append(Integer.toHexString(TextRenderer.getColor(5))).toString()).append('\u001b');
            sb.append(idx + 1).append(". ").append(name);
            sb.append('\u001b').append("S0").append('\u001b').append("\n");
            sb.append('\u001b').append("S:1").append('\u001b');
            sb.append('\u001b').append(new StringBuffer().append("F:").append(TextRenderer.getColorStyle(4)).toString()).append('\u001b');
            sb.append('\u001b').append(new StringBuffer().append("FC:").append(Integer.toHexString(TextRenderer.getColor(4))).toString()).append('\u001b');
            sb.append(desc);
            sb.append('\u001b').append("S0").append('\u001b');
            GridCell icon = null;
            if (entry[0] != null && entry[0] instanceof String && ((String) entry[0]).startsWith("traffic-alert")) {
                String tag = (String) entry[0];
                tag = tag.substring(tag.length() - 2);
                Object[] alert;
                if ((alert = settings.findIconEntry(tag)) != null) {
                    GridCell da = (GridCell) alert[1];
                    icon = settings.getIcon(da.sourceUrl, false);
                }
            } else {
                String iconUrl = "yicon://local/poi";
                String src = null;
                if (item[3] != null && item[3] instanceof String && ((String) item[3]).startsWith("yicon://")) {
                    src = (String) item[3];
                } else {
                    src = (String) item[4];
                }
                if (src != null && src.compareTo("") != 0) {
                    iconUrl = src;
                }
                icon = settings.getIcon(iconUrl, false);
            }
            ((RichText) (panel = new RichText(sb.toString(), new Object[] {icon}, 4, -1, 1))).verticalAlign = 3;
        }
        panel.setPadding(ResourceConfig.localMapInfoIconMarginLeft, ResourceConfig.localMapInfoMargin, 0, 0);
        mapView.layoutChild(panel);
        balloon = panel;
    }

    /**
     * Draws overlay idx and records its screen position; only points inside the view are drawn.
     * Types 0 to 4 are POI icons drawn with their bottom-left at the point, plus a number badge.
     * Types 5 to 7 use the setIcon images, bottom-centred, with type 6 shifted 5 px left. With
     * force set for the selected overlay it adds the selection marker and builds the balloon.
     * Other types are not drawn.
     */
    private void drawOverlay(int idx, Graphics g, boolean force) {
        Object[] item;
        GeoPoint geoPos = (GeoPoint) (item = (Object[]) overlays.elementAt(idx))[0];
        int type = (Integer) item[1];
        PixelPoint pt = geoToScreen(geoPos);
        overlayPoints[idx] = pt;
        visibleCount++;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (pt.x >= 0 && pt.y >= 0 && pt.x <= viewWidth && pt.y <= viewHeight) {
                    String.valueOf(idx + 1);
                    int pixelOff = 0;
                    int y = 0;
                    GridCell ad = null;
                    // Type 4 finds its icon through the entry named in item[3].
                    if (type == 4) {
                        String imgUrl = (String) item[3];
                        Object[] det;
                        if (poiIcons[idx] == null && (det = settings.findIconEntry(imgUrl)) != null) {
                            GridCell forecast = (GridCell) det[2];
                            ad = IconLoader.load(forecast.sourceUrl, null, null, ResourceConfig.iconWidth, ResourceConfig.iconHeight, false, true);
                        }
                    } else if (poiIcons[idx] == null) {
                        String prefix = "yicon://";
                        String imgUrl;
                        switch (type) {
                            case 1:
                                imgUrl = new StringBuffer().append(prefix).append("local/poi_favourites").toString();
                                break;
                            case 2:
                                imgUrl = new StringBuffer().append(prefix).append("events/poi").toString();
                                break;
                            case 3:
                                imgUrl = new StringBuffer().append(prefix).append("events/poi_favourites").toString();
                                break;
                            default:
                                imgUrl = new StringBuffer().append(prefix).append("local/poi").toString();
                                break;
                        }
                        // The chosen default URL goes into item[4], and the previous item[4] into
                        // item[3], where showBalloon reads them.
                        item[3] = item[4];
                        item[4] = imgUrl;
                        ad = IconLoader.load(imgUrl, null, null, ResourceConfig.iconWidth, ResourceConfig.iconHeight, false, true);
                    }
                    // Icons are cached per overlay once they have loaded. A missing icon sets
                    // tileMissing for paint.
                    if (poiIcons[idx] == null && ad != null) {
                        ad.ensureLoaded();
                        poiIcons[idx] = ad.getImage();
                    }
                    if (poiIcons[idx] != null) {
                        g.drawImage(poiIcons[idx], pt.x, pt.y, Graphics.LEFT | Graphics.BOTTOM);
                        markHover(poiIcons[idx], idx, pixelOff, y, false);
                    } else {
                        tileMissing = true;
                    }
                    if (numberIcons != null) {
                        if (numberIcons[idx] == null && overlayIcons[idx] != null) {
                            overlayIcons[idx].ensureLoaded();
                            numberIcons[idx] = overlayIcons[idx].getImage();
                        }
                        if (numberIcons[idx] != null) {
                            g.drawImage(numberIcons[idx], pt.x, pt.y, Graphics.LEFT | Graphics.BOTTOM);
                        } else {
                            tileMissing = true;
                        }
                    }
                    if (force && selectedIndex == idx && poiIcons[idx] != null) {
                        int px = pt.x + (poiIcons[idx].getWidth() >> 1);
                        int py = pt.y - (poiIcons[idx].getHeight() >> 1);
                        g.drawImage(selectIcon, px, py, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (force && selectedIndex != -1 && selectedIndex == idx) {
                        showBalloon(idx, item);
                        // break leaves the switch to draw the footer and the balloon. Every other
                        // path returns without them.
                        break;
                    }
                }
                return;
            case 5:
            case 6:
            case 7: {
                int xOff = type == 6 ? -5 : 0;
                if (pt.x >= 0 && pt.y >= 0 && pt.x <= viewWidth && pt.y <= viewHeight) {
                    g.drawImage(iconImages[type], pt.x + xOff, pt.y, Graphics.HCENTER | Graphics.BOTTOM);
                    markHover(iconImages[type], idx, -xOff, 15, true);
                }
                if (force && selectedIndex == idx) {
                    Object[] entry = (Object[]) item[2];
                    int px = pt.x + xOff;
                    int py = pt.y + 4;
                    g.drawImage(selectIcon, px, py, Graphics.HCENTER | Graphics.BOTTOM);
                    Integer iconId;
                    // The icon for entry[1] is requested only when the id changes. iconNeedsUpdate
                    // records whether it had already loaded.
                    if ((iconId = (Integer) entry[1]) != null && iconId.intValue() != lastIds[idx].intValue()) {
                        lastIds[idx] = iconId;
                        GridCell info;
                        if ((info = settings.getIconInfo(iconId.intValue())) != null) {
                            itemIcons[idx] = IconLoader.load(info.sourceUrl, null, null, ResourceConfig.iconWidth, ResourceConfig.iconHeight, false, true);
                            iconNeedsUpdate = itemIcons[idx].isLoaded();
                        }
                    }
                    viewHeight = savedHeight;
                    g.setClip(0, 0, viewWidth, viewHeight);
                    // The balloon is reused when it is not the hint, the selection is unchanged
                    // and the icon's load state matches the last build. Otherwise it is rebuilt
                    // with the details text.
                    if (selectedIndex != -1) {
                        if (balloon != null && !balloonNeedsRebuild && selectedIndex == previousIndex
                                && (itemIcons[idx] == null || itemIcons[idx].isLoaded() == iconNeedsUpdate)) {
                            break;
                        }
                        previousIndex = selectedIndex;
                        iconNeedsUpdate = itemIcons[idx] != null && itemIcons[idx].isLoaded();
                        showSelectionText(buildBalloonText(idx));
                        if (itemIcons[idx] != null) {
                            itemIcons[idx].maxHeight = itemIcons[idx].getImage().getHeight();
                        }
                        break;
                    }
                }
                return;
            }
            default:
                return;
        }
        drawWithBalloon(g);
    }

    /**
     * Draws the footer marker and then the balloon, if there is one, on top.
     */
    private void drawWithBalloon(Graphics g) {
        drawFooter(g);
        if (balloon != null) {
            MapScreen.paintWidget(g, balloon);
        }
    }

    /**
     * showBalloonWith resets balloonTruncated, so the value set by buildBalloonText is saved and
     * restored. With balloons off, the balloon is removed.
     */
    private void showSelectionText(String text) {
        if (overlayEnabled) {
            boolean saved = balloonTruncated;
            showBalloonWith(text, null, true);
            balloonTruncated = saved;
        } else {
            balloon = null;
        }
    }

    /**
     * Lays out text as the balloon, with layout style 5 for selection text and 4 for hints.
     * Clearing balloonNeedsRebuild marks the balloon as not being the hint.
     */
    private void showBalloonWith(String text, Object[] layers, boolean richLayout) {
        balloonNeedsRebuild = false;
        balloonTruncated = false;
        RichText richText;
        (richText = new RichText(text, layers, richLayout ? 5 : 4, -1, 1)).setPadding(ResourceConfig.localMapInfoIconMarginLeft, ResourceConfig.localMapInfoMargin, 0, 0);
        richText.verticalAlign = 3;
        mapView.layoutChild(richText);
        balloon = richText;
    }

    /**
     * In select mode with an earlier selection, passes the new value, the previous index and
     * whether the new value is larger to mapView.selectIndex.
     */
    public final void notifyZoom(int newZoom) {
        if (selectMode && lastSelected != -1) {
            mapView.selectIndex(newZoom, lastSelected, newZoom > lastSelected);
        }
    }

    /**
     * Selects overlay idx; a negative idx means none, and an index past the end is ignored. The
     * old selection is remembered. Clearing the selection resets bubbleState, and selecting clears
     * mapView's redraw flag. When doSelect is set or the overlay is off screen, the map moves to
     * it: by route index in select mode with a previous selection, otherwise through showPoint.
     */
    public final void selectOverlay(int idx, boolean doSelect) {
        synchronized (this) {
            if (idx < 0) {
                idx = -1;
            }
            if (idx > overlays.size() - 1) {
                return;
            }
            previousIndex = selectedIndex;
            lastSelected = selectedIndex;
            selectedIndex = idx;
            if (idx == -1) {
                bubbleState = 0;
            } else {
                mapView.redrawPending = false;
            }
            if (idx == -1 && bubbleStateSaved == 0) {
                bubbleState = bubbleStateSaved;
            }
            int px = 0;
            int py = 0;
            refreshOverlayPoints();
            if (idx != -1 && (doSelect || !isOnScreen(idx))) {
                px = overlayPoints[idx].x;
                py = overlayPoints[idx].y;
                if (selectMode && previousIndex != -1) {
                    mapView.setRouteIndex(idx);
                } else {
                    showPoint(px, py);
                }
                GameCanvas.getInstance().markMenuDirty();
            }
        }
    }

    /**
     * Moves to a screen point. More than one padded screen beyond any edge means an immediate
     * recentre; otherwise mapView animates toward the point through pendingGeo. Example: with
     * paddedWidth 240, x from -240 to 480 is animated.
     */
    private void showPoint(int deltaX, int deltaY) {
        if (deltaX + paddedWidth < 0 || deltaX > paddedWidth * 2 || deltaY > paddedHeight * 2 || deltaY + paddedHeight < 0) {
            mapView.clearPendingRoute();
            CursorPosition tilePos = pixelToTile(deltaX, deltaY);
            recenterTo(tilePos);
        } else {
            GeoPoint geo = pixelToGeo(deltaX, deltaY);
            mapView.setPendingGeo(geo);
        }
    }

    /**
     * Same rule as showPoint, for a geographic point. show uses it to follow the GPS position.
     */
    public final void centerOnGeo(GeoPoint geo) {
        CursorPosition tilePos = geoToTile(geo);
        PixelPoint pt = tileToScreen(tilePos);
        if (pt.x + paddedWidth < 0 || pt.x > paddedWidth * 2 || pt.y > paddedHeight * 2 || pt.y + paddedHeight < 0) {
            mapView.clearPendingRoute();
            recenterTo(tilePos);
        } else {
            mapView.setPendingGeo(geo);
        }
    }

    public final void selectFirst() {
        selectOverlay(0, true);
    }

    /**
     * Stops at the last overlay; selectPrevOverlay stops at the first.
     */
    public final void selectNextOverlay() {
        if (selectedIndex < overlays.size() - 1) {
            selectOverlay(selectedIndex + 1, true);
        }
    }

    public final void selectPrevOverlay() {
        if (selectedIndex > 0) {
            selectOverlay(selectedIndex - 1, true);
        }
    }

    public final void selectLast() {
        selectOverlay(overlays.size() - 1, true);
    }

    /**
     * Selects the previous selection again, or the first overlay when there was none.
     */
    public final void selectCurrent() {
        selectOverlay(previousIndex != -1 ? previousIndex : 0, true);
    }

    /**
     * Uses the last computed positions and the padded view size. An index without a position
     * counts as off screen.
     */
    private boolean isOnScreen(int idx) {
        if (overlayPoints == null || overlayPoints.length <= idx) {
            return false;
        }
        if (overlayPoints[idx] == null) {
            return false;
        }
        if (overlayPoints[idx].x < 0 || overlayPoints[idx].x > paddedWidth || overlayPoints[idx].y > paddedHeight || overlayPoints[idx].y < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike isOnScreen, it computes the position now and tests it against the exact view size.
     */
    public final boolean isVisible(GeoPoint geo) {
        PixelPoint pt = geoToScreen(geo);
        if (pt.x < 0 || pt.x > viewWidth || pt.y > viewHeight || pt.y < 0) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean hasOverlays() {
        if (overlays.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final Object[] getSelected() {
        if (selectedIndex >= 0) {
            return (Object[]) overlays.elementAt(selectedIndex);
        } else {
            return null;
        }
    }

    public final boolean detailsAvailable() {
        return overlayEnabled;
    }

    /**
     * Resets the per-overlay icon caches to the current overlay count, as setSelectMode does, and
     * drops the balloon.
     */
    public final void clearPendingOverlays() {
        lastIds = new Integer[overlays.size()];
        for (int i = 0; i < lastIds.length; i++) {
            lastIds[i] = new Integer(-1000);
        }
        itemIcons = new GridCell[overlays.size()];
        poiIcons = new Image[overlays.size()];
        balloon = null;
    }

    /**
     * The per-overlay arrays keep their old size until clearPendingOverlays or setSelectMode runs
     * again.
     */
    public final void clearOverlays() {
        overlays.removeAllElements();
        balloon = null;
    }

    /**
     * Lowest index whose last computed position is on screen, or -1.
     */
    public final int findVisibleIndex() {
        for (int i = 0; i < overlays.size(); i++) {
            if (isOnScreen(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tap test with a 10 px margin around the drawn icon. Types 0, 1 and 4 are tested around the
     * loaded POI icon above its bottom-left anchor, and types 5 to 7 around the bottom-centred
     * type icon. Other types, and overlays whose icon has not loaded, never hit.
     */
    private boolean hitTestOverlay(int idx, int tapX, int tapY, PixelPoint pt) {
        Object[] item;
        int type;
        switch (type = (Integer) (item = (Object[]) overlays.elementAt(idx))[1]) {
            case 0:
            case 1:
            case 4: {
                Image img;
                if ((img = poiIcons[idx]) != null) {
                    int w;
                    int h = img.getHeight();
                    w = img.getWidth();
                    int left = pt.x - 10;
                    int right = pt.x + w + 10;
                    int top = pt.y - h - 10;
                    int bottom = pt.y + 10;
                    return tapX >= left && tapX <= right && tapY >= top && tapY <= bottom;
                } else {
                    return false;
                }
            }
            case 5:
            case 6:
            case 7: {
                int xOff = type == 6 ? -5 : 0;
                Image img;
                if ((img = iconImages[type]) == null) {
                    return false;
                }
                int halfW;
                int h = img.getHeight();
                halfW = img.getWidth() >> 1;
                if (tapX >= pt.x + xOff - halfW - 10 && tapX <= pt.x + xOff + halfW + 10 && tapY >= pt.y - h - 10 && tapY <= pt.y + 10) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * The selected overlay is tested first, so it wins over its neighbours. The rest are tested
     * from the last index down, because later overlays are drawn on top. Returns -1 when nothing
     * is hit.
     */
    public final int hitTest(int x, int y) {
        PixelPoint pt;
        if (selectedIndex >= 0 && hitTestOverlay(selectedIndex, x, y, pt = overlayPoints[selectedIndex])) {
            return selectedIndex;
        }
        for (int i = overlayPoints.length - 1; i >= 0; i--) {
            if (isOnScreen(i) && hitTestOverlay(i, x, y, overlayPoints[i])) {
                return i;
            }
        }
        return -1;
    }

    public final void restartTracking() {
        needsInit = true;
        gpsStatus = null;
        updateTracking();
    }

    /**
     * Runs only with GPS supported, enabled and permitted. The first call after needsInit binds
     * gpsFix; if mapView uses GPS and this view is already a registered listener, it marks GPS
     * active and notifies the host. An exception there switches mapView's GPS off and reports "Out
     * of Service". Later calls register this view as a listener. Always returns false.
     */
    private boolean updateTracking() {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled() && AccountManager.isGpsPermitted()) {
            if (needsInit) {
                gpsFix = GpsData.getInstance();
                if (mapView.gpsEnabled) {
                    try {
                        boolean active;
                        if (active = (ListenerRegistry.containsListener(this))) {
                            MapScreen.setAutoGpsDisabled(false);
                            MapScreen.gpsActive = true;
                            host.onGpsStarted();
                        }
                    } catch (Exception ex) {
                        mapView.gpsEnabled = false;
                        showMessage("Out of Service");
                    }
                }
                needsInit = false;
            } else {
                ListenerRegistry.addListener(this);
            }
        }
        return false;
    }

    public final void onStop() {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled() && gpsFix != null) {
            gpsFix.status = "Temporarily unavailable";
        }
    }

    /**
     * Marks GPS as initializing and removes the balloon, so the next frame shows the new state.
     */
    public final void onStart() {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            gpsFix = GpsData.getInstance();
            gpsFix.status = "Initializing";
            gpsStatus = "Initializing";
            balloon = null;
            GameCanvas.getInstance().repaintNow();
        }
    }

    /**
     * Handles GPS status changes. msg is compared by reference with the literals, so callers must
     * pass those same literals. "Out of Service" ends GPS or route mode once per change.
     * "Temporarily unavailable" notifies the host, and when it follows "Initializing" it also
     * shows token 452 as an overlay message. Every status except "Available" is stored in
     * gpsStatus, so a repeated message is handled only once.
     */
    public final void showMessage(String msg) {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            if (msg == "Out of Service" && gpsStatus != msg) {
                if (!MapScreen.embeddedMode) {
                    mapView.onGpsOutOfService();
                } else {
                    mapView.endRouteMode();
                }
                balloon = null;
                mapView.rebuildCommands();
            } else if (msg == "Temporarily unavailable" && gpsStatus != msg) {
                if (gpsStatus == "Initializing") {
                    mapView.setOverlayMode(TokenTable.tokenTable[452], 1);
                }
                host.onGpsUnavailable();
            }
            if (msg != "Available") {
                gpsStatus = msg;
            }
            GameCanvas.getInstance().repaintNow();
        }
    }

    /**
     * Receives a GPS fix: marks GPS active, stores the fix and its time, and moves mapView's focus
     * point there when mapView uses GPS. On the first fix after another status, a pending route is
     * resumed or a hint is shown, and with a visible route the map follows the fix through
     * centerOnGeo. When mapView does not use GPS, the listener registry is reset instead.
     */
    public final void show(GpsData fix) {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            MapScreen.setAutoGpsDisabled(false);
            MapScreen.gpsActive = true;
            gpsFix = fix;
            gpsFix.status = "Available";
            GeoPoint g = new GeoPoint(gpsFix.latitude, gpsFix.longitude, gpsFix.course, gpsFix.speed);
            lastFixTime = System.currentTimeMillis();
            if (mapView.gpsEnabled) {
                mapView.setFocusPoint(g);
                if (gpsStatus != "Available") {
                    if (mapView.routePending) {
                        mapView.resumeRoute();
                        mapView.setRouteVisible(true);
                        mapView.routePending = false;
                    } else if (AppConfig.showHints && !mapView.routeVisible) {
                        mapView.setOverlayMode(TokenTable.tokenTable[444], 3);
                    }
                }
                gpsStatus = "Available";
                if (mapView.routeVisible) {
                    centerOnGeo(g);
                }
            } else {
                ListenerRegistry.reset();
            }
            GameCanvas.getInstance().repaintNow();
        }
    }

    /**
     * True while the status is not "Available" but a focus point exists and the last fix is less
     * than 60 s old. drawFooter then keeps showing the GPS dot, in grey.
     */
    public final boolean hasRecentFix() {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            if (gpsFix != null && gpsFix.status != "Available" && mapView.focusPoint != null && System.currentTimeMillis() - lastFixTime < 60000L) {
                return true;
            } else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Lets TileFetchTask call the private fetchTiles; the return values are the same.
     */
    public static int fetchFor(TileMapView mapView, Vector tiles, boolean loadOverlay) {
        return mapView.fetchTiles(tiles, loadOverlay);
    }

    public static TileFetchTask[] getWorkers() {
        return workers;
    }

    /**
     * These accessors give TileFetchTask's Storage flush the LRU ends, the stored marker and the
     * lock that guards keepWaiting.
     */
    public static Object[] getLruTail(TileMapView mapView) {
        return mapView.lruTail;
    }

    public static Object getCacheLock(TileMapView mapView) {
        return mapView.cacheLock;
    }

    public static Object[] getLruHead(TileMapView mapView) {
        return mapView.lruHead;
    }

    public static Object getRequestLock(TileMapView mapView) {
        return mapView.requestLock;
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setWaiting(TileMapView mapView, boolean val) {
        return mapView.keepWaiting = val;
    }

}

// Fetches a batch of tiles for a TileMapView, or writes cached tiles to storage while idle.
final class TileFetchTask implements Runnable {
 /**
  * A new task is free (readyTasks is null), not cancelled and set for a network fetch.
  * startWorkers binds its owner.
  */
 public TileFetchTask(){
        pendingTasks = new Vector<ImageHolder>(5);
        readyTasks = null;
        cancelled = false;
        cacheMode = false;
        owner = null;
        retryMode = true;
    }

    /**
     * List of tiles for the current job, reused from job to job. readyTasks points to it while a
     * job runs.
     */
    public Vector pendingTasks;
    /**
     * Non-null while the task is busy. acquireWorker treats a null value as free.
     */
    public Vector readyTasks;
    /**
     * Stops a running flush and skips the retry of a failed fetch. processTasks clears it at the
     * start of each job.
     */
    public boolean cancelled;
    /**
     * True when the current network job fetches traffic overlays rather than base tiles.
     */
    private boolean cacheMode;
    public TileMapView owner;
    /**
     * True for a network fetch job from fillPending, false for the idle Storage flush from
     * startTask.
     */
    private boolean retryMode;

    /**
     * Takes the visible, non-null tiles of tiles[start..end), at most max of them (-1 means no
     * limit). Each is marked pending, or animated for an overlay batch, so the next scan skips it,
     * and the job is handed to worker. Returns the index after the last slot examined: slots {A,
     * null, B, C} with start 0, end 4 and max 2 take A and B and return 3. The worker is released
     * when nothing is taken or the arguments are empty.
     */
    public final synchronized int fillPending(ImageHolder[] tiles, int start, int end, int max, boolean toAnimated, HttpWorker worker) {
        if (tiles == null || tiles.length == 0 || end == 0 || max == 0 || start > tiles.length) {
            HttpWorker.releaseWorker(worker, (InputStream) null);
            return start;
        }
        int filled = 0;
        int i = start;
        pendingTasks.removeAllElements();
        while (i < end && (max != -1 && filled < max || max == -1)) {
            if (tiles[i] != null && tiles[i].visible) {
                if (toAnimated) {
                    tiles[i].animated = true;
                } else {
                    tiles[i].pending = true;
                }
                pendingTasks.addElement(tiles[i]);
                filled++;
            }
            i++;
        }
        if (filled > 0) {
            readyTasks = pendingTasks;
            cacheMode = toAnimated;
            retryMode = true;
            worker.runCallback(this);
        } else {
            HttpWorker.releaseWorker(worker, (InputStream) null);
        }
        return i;
    }

    /**
     * Starts an idle Storage flush when the task is free and owner.canFetch allows it, and
     * releases the worker otherwise. loadingInProgress stops the render thread from starting
     * another flush until runTasks clears it.
     */
    public final synchronized void startTask(HttpWorker worker) {
        try {
            if (readyTasks != null || !owner.canFetch()) {
                HttpWorker.releaseWorker(worker, (InputStream) null);
                return;
            }
            readyTasks = pendingTasks;
            retryMode = false;
            TileMapView.loadingInProgress = true;
            worker.runCallback(this);
        } catch (Throwable t) {
        }
    }

    /**
     * processTasks clears the flag again when the next job starts.
     */
    public final  synchronized void cancel() {
        cancelled = true;
    }

    /**
     * Clears the pending or animated mark on visible tiles that still lack their data, so the next
     * scan collects them again. Tiles that loaded or left the grid are left as they are.
     */
    private void revertUnloaded(Vector tiles) {
        if (tiles == null) {
            return;
        }
        for (int i = tiles.size() - 1; i >= 0; i--) {
            ImageHolder tile = (ImageHolder) tiles.elementAt(i);
            if (cacheMode) {
                if (tile.visible && tile.imageData == null) {
                    tile.animated = false;
                }
            } else if (tile.visible && tile.image == null) {
                tile.pending = false;
            }
        }
    }

    /**
     * Runs the network job. On -1 it waits 300 ms, drops tiles that have loaded or left the grid
     * in the meantime, and tries once more unless cancelled. When fewer tiles arrive than were
     * requested, or anything throws, the unloaded ones are released for a later pass.
     */
    private void loadPending() {
        try {
            int result;
            if ((result = TileMapView.fetchFor(owner, readyTasks, cacheMode)) == -1) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException ex) {
                }
                if (!cancelled) {
                    for (int i = readyTasks.size() - 1; i >= 0; i--) {
                        ImageHolder tile = (ImageHolder) readyTasks.elementAt(i);
                        if (cacheMode) {
                            if (!tile.visible || tile.imageData != null) {
                                readyTasks.removeElementAt(i);
                            }
                        } else if (!tile.visible || tile.image != null) {
                            readyTasks.removeElementAt(i);
                        }
                    }
                    if ((result = TileMapView.fetchFor(owner, readyTasks, cacheMode)) < readyTasks.size()) {
                        revertUnloaded(readyTasks);
                    }
                }
            } else if (result < readyTasks.size()) {
                revertUnloaded(readyTasks);
            }
        } catch (Throwable t) {
            revertUnloaded(readyTasks);
        }
    }

    /**
     * Runs the current job and then frees the task. Network jobs are counted in activeRequests
     * under the workers monitor, which canFetch reads to hold back idle flushes. Freeing sets
     * readyTasks to null and calls notifyAll, so a thread blocked in acquireWorker can take this
     * task.
     */
    private void processTasks() {
        cancelled = false;
        synchronized (this) {
            if (readyTasks == null) {
                return;
            }
        }
        if (retryMode) {
            synchronized (TileMapView.getWorkers()) {
                if (readyTasks != null) {
                    TileMapView.activeRequests++;
                }
            }
            loadPending();
        } else {
            runTasks();
        }
        synchronized (this) {
            synchronized (TileMapView.getWorkers()) {
                if (readyTasks != null) {
                    pendingTasks.removeAllElements();
                    readyTasks = null;
                    if (retryMode) {
                        TileMapView.activeRequests--;
                    }
                    TileMapView.getWorkers().notifyAll();
                    return;
                }
            }
        }
    }

    /**
     * loadingInProgress is cleared even when the flush fails; otherwise the render thread would
     * never start another one.
     */
    private void runTasks() {
        try {
            drainQueue();
        } catch (Throwable t) {
        }
        TileMapView.loadingInProgress = false;
    }

    /**
     * Writes unsaved cache entries to Storage, walking from the least recent end toward the head
     * while not cancelled and while canFetch allows it. An entry with a null node[4] is stored and
     * then marked with the cache lock object. A node whose [3] is null is either the head, which
     * ends the flush and clears keepWaiting so the render thread waits until signalled, or was
     * evicted meanwhile, which restarts the walk from the current tail.
     */
    private void drainQueue() {
        Object[] node = TileMapView.getLruTail(owner);
        while (node != null && !cancelled && owner.canFetch()) {
            if (node[4] == null) {
                Storage.put((String) node[0], node[1], 1, (byte) 1);
                node[4] = TileMapView.getCacheLock(owner);
                Thread.yield();
            }
            synchronized (owner.tileCache) {
                if ((Object[]) node[3] == null) {
                    if (TileMapView.getLruHead(owner) == node) {
                        synchronized (TileMapView.getRequestLock(owner)) {
                            TileMapView.setWaiting(owner, false);
                        }
                        return;
                    }
                    node = TileMapView.getLruTail(owner);
                } else {
                    node = (Object[]) node[3];
                }
            }
        }
    }

    /**
     * Entry point when the worker runs this task.
     */
    public final void run() {
        processTasks();
        Thread.currentThread();
    }
};
