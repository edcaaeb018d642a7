package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The "util" provider (Util): loads icons and remote images into image cells ({@link GridCell}).
 *
 * An image is looked up by url and size: first in the storage (images fetched before), then, for
 * {@code yicon://path}, in the jar as {@code /yicon/path.png}. Cells whose image is not at hand wait
 * until the server delivers it: they ask for it when first drawn ({@link #accept(GridCell)}), and
 * the requests go out in one background batch (while deferred, {@link #setDeferred(boolean)}, after the
 * page being built).
 * Widget icons are fetched ahead of use with {@link #createTask(int, Vector, Vector)}.
 *
 * The wire format of the util documents is this client's own (tags on page 31 = 7936+n,
 * attributes on page 7 = 1792+n):
 * <pre>
 * request:  &lt;7936 a1793=state a1797=version a1792=#0&gt;
 *             {&lt;7937 a1798=width a1799=height [a1800=token] [a1801=backup url]&gt;url&lt;/7937&gt;}
 * reply:    &lt;7938 a1796=url a1798=width a1799=height&gt;OPAQUE(image)&lt;/7938&gt; ...
 * </pre>
 * The server may also push util items without a request (opcode "util"); they are stored the same way.
 */
public final class IconLoader extends BaseManager implements ImageSink {
    private static final String KEY_PREFIX = "icon.";

    private static IconLoader instance;
    private static final Object lock = new Object();
    /** Memory cache: key -> GridCell. */
    private static final Hashtable cells = new Hashtable();
    /** Images asked for and not yet requested: key -> Object[] {url, token, backup url, width, height}. */
    private static final Hashtable waiting = new Hashtable();
    /** Cells waiting for an image: key -> Vector of GridCell. */
    private static final Hashtable receivers = new Hashtable();
    private static boolean deferred;
    private static boolean repaintOnLoad = true;

    private IconLoader() {
        super("util", "1.0.0");
    }

    public static IconLoader getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new IconLoader();
            }
            return instance;
        }
    }

    private static String keyFor(String url, int w, int h) {
        return url + "#" + w + "x" + h;
    }

    /**
     * @return the stored image of the url at the size, or the bundled yicon, or null
     */
    private static byte[] findLocal(String url, int w, int h) {
        if (url == null || url.length() == 0) {
            return null;
        }
        byte[] data = null;
        try {
            data = (byte[]) Storage.get(KEY_PREFIX + keyFor(url, w, h));
        } catch (Throwable t) {
        }
        if (data == null && url.startsWith("yicon://")) {
            InputStream in = IconLoader.class.getResourceAsStream("/yicon/" + url.substring(8) + ".png");
            if (in != null) {
                try {
                    data = CommonUtils.readAllBytes(in, 0);
                } catch (IOException e) {
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return data;
    }

    // ----------------------------------------------------------------- image cells

    /**
     * @return a cell for the image at url, fitted into w x h
     */
    public static GridCell load(String url, int w, int h) {
        return load(url, null, null, w, h, true, true);
    }

    /**
     * @param url    image url (yicon://, http://, or a skin image name)
     * @param cached keep the cell in the memory cache
     * @param owner  unused (kept for the callers' signature)
     * @param fit    true: scale into w x h keeping the aspect; false: natural size, shrunk into w x h
     */
    public static GridCell load(String url, boolean cached, Object owner, int w, int h, boolean fit) {
        return load(url, null, owner, w, h, cached, fit);
    }

    /**
     * @param url    image url (yicon://, http://, or a skin image name)
     * @param token  sent with the request (session or size token of the image), may be null
     * @param owner  unused (kept for the callers' signature)
     * @param cached keep the cell in the memory cache
     * @param fit    true: scale into w x h keeping the aspect; false: natural size, shrunk into w x h
     */
    public static GridCell load(String url, String token, Object owner, int w, int h, boolean cached, boolean fit) {
        GridCell cell;
        if (url == null || url.length() == 0) {
            cell = new GridCell(url);
            cell.markPlaceholder();
            return cell;
        }
        String key = keyFor(url, w, h);
        if (cached && (cell = (GridCell) cells.get(key)) != null) {
            return cell;
        }
        cell = new GridCell(url);
        cell.maxWidth = w;
        cell.maxHeight = h;
        cell.sizeMode = fit ? 1 : 0;
        byte[] data = findLocal(url, w, h);
        if (data != null) {
            cell.setData(data, true);
        } else if (url.indexOf("://") != -1) {
            synchronized (lock) {
                Vector v = (Vector) receivers.get(key);
                if (v == null) {
                    receivers.put(key, v = new Vector(2));
                }
                v.addElement(cell);
                waiting.put(key, new Object[] {url, token, null, new Integer(w), new Integer(h)});
            }
            cell.listener = getInstance();
            cell.setReady(false);
        }
        if (cached) {
            cells.put(key, cell);
        }
        return cell;
    }

    /**
     * A cell without its image is drawn: request the waiting images (while deferred, once the UI thread has
     * done with the page being built).
     */
    public final void accept(GridCell cell) {
        if (!deferred) {
            submitPending();
        } else {
            com.yahoo.go.app.YGo.postToUi(new Runnable() {
                public void run() {
                    submitPending();
                }
            });
        }
    }

    /**
     * @param defer true: hold image requests back while a page is being built; false: send the held ones
     */
    public static void setDeferred(boolean defer) {
        deferred = defer;
        if (!defer) {
            submitPending();
        }
    }

    /**
     * @param repaint false: delivered images fill their cells without repainting the canvas
     */
    public static void setRepaintOnLoad(boolean repaint) {
        repaintOnLoad = repaint;
    }

    private static void submitPending() {
        Vector entries;
        synchronized (lock) {
            if (waiting.isEmpty()) {
                return;
            }
            entries = new Vector(waiting.size());
            Enumeration e = waiting.elements();
            while (e.hasMoreElements()) {
                entries.addElement(e.nextElement());
            }
            waiting.clear();
        }
        TreeNode node = TreeNode.createNode(67, 0);
        node.flags &= ~0x400;
        BaseManager.postDirect(getInstance(), node, 0, new Object[] {entries});
    }

    /**
     * Empties the memory cache.
     */
    public static void flushIcons() {
        cells.clear();
    }

    /**
     * @return true if the cell shows one of the urls
     */
    public static boolean matchesAny(GridCell cell, String[] urls) {
        if (cell == null || urls == null || cell.sourceUrl == null) {
            return false;
        }
        for (int i = 0; i < urls.length; i++) {
            if (cell.sourceUrl.equals(urls[i])) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------- image bytes

    /**
     * @return the image bytes of the url at the size, or null (then they are requested)
     */
    public static byte[] loadBytes(String url, String token, boolean cached, Object owner, int w, int h, boolean fit) {
        byte[] data = findLocal(url, w, h);
        if (data == null && url != null && url.indexOf("://") != -1) {
            synchronized (lock) {
                waiting.put(keyFor(url, w, h), new Object[] {url, token, null, new Integer(w), new Integer(h)});
            }
            if (!deferred) {
                submitPending();
            }
        }
        return data;
    }

    /**
     * @return the image bytes of the url at the size, or null (then they are requested)
     */
    public static byte[] loadBytes(String url, boolean cached, Object owner, int w, int h, boolean fit) {
        return loadBytes(url, null, cached, owner, w, h, fit);
    }

    /**
     * @return the stored image bytes of the url at the size, or null
     */
    public static byte[] loadSizedBytes(String url, int w, int h) {
        return findLocal(url, w, h);
    }

    // ----------------------------------------------------------------- widget icons

    private static int[][] iconSizes() {
        return new int[][] {
            {ResourceConfig.widgetIconSizeBig, ResourceConfig.widgetIconSizeBig},
            {ResourceConfig.widgetIconSizeSml, ResourceConfig.widgetIconSizeSml},
            {ResourceConfig.widgetIconSizeTny, ResourceConfig.widgetIconSizeTny}
        };
    }

    private static int[][] bubbleSizes() {
        return new int[][] {
            {ResourceConfig.displayWidth - ResourceConfig.wpImgMarginLtb - ResourceConfig.wpImgMarginR,
             ResourceConfig.displayHeight - ResourceConfig.wpImgMarginLtb - ResourceConfig.wpImgMarginLtb}
        };
    }

    /**
     * Builds a request for the widget icons not stored yet.
     *
     * @param id      request id (67)
     * @param icons   icon urls (String, or String[] {url, backup url}) at the widget icon sizes
     * @param bubbles image urls (same forms) at the fixed display size
     * @return the request, or null if all images are stored
     */
    public static TreeNode createTask(int id, Vector icons, Vector bubbles) {
        Vector entries = new Vector();
        addMissing(icons, iconSizes(), entries);
        addMissing(bubbles, bubbleSizes(), entries);
        if (entries.isEmpty()) {
            return null;
        }
        TreeNode node = TreeNode.createNode(id, 0);
        node.flags &= ~0x400;
        node.style = getInstance();
        node.mode = 0;
        node.attributes = new Object[] {entries};
        return node;
    }

    private static void addMissing(Vector urls, int[][] sizes, Vector entries) {
        if (urls == null) {
            return;
        }
        for (int i = 0; i < urls.size(); i++) {
            Object o = urls.elementAt(i);
            String url;
            String backup = null;
            if (o instanceof String[]) {
                url = ((String[]) o)[0];
                backup = ((String[]) o)[1];
            } else {
                url = (String) o;
            }
            if (url == null) {
                continue;
            }
            for (int s = 0; s < sizes.length; s++) {
                if (findLocal(url, sizes[s][0], sizes[s][1]) == null) {
                    entries.addElement(new Object[] {url, null, backup, new Integer(sizes[s][0]), new Integer(sizes[s][1])});
                }
            }
        }
    }

    /**
     * Removes the stored widget icons of the urls.
     */
    public static void removeIcons(Vector urls) {
        remove(urls, iconSizes());
    }

    /**
     * Removes the stored fixed-size images of the urls.
     */
    public static void removeBubbles(Vector urls) {
        remove(urls, bubbleSizes());
    }

    private static void remove(Vector urls, int[][] sizes) {
        if (urls == null) {
            return;
        }
        for (int i = 0; i < urls.size(); i++) {
            Object o = urls.elementAt(i);
            String url = o instanceof String[] ? ((String[]) o)[0] : (String) o;
            for (int s = 0; s < sizes.length; s++) {
                String key = keyFor(url, sizes[s][0], sizes[s][1]);
                Storage.remove(KEY_PREFIX + key);
                cells.remove(key);
            }
        }
    }

    // ----------------------------------------------------------------- BaseManager

    public final void execute(TreeNode state, DgwClient conn, WbxmlWriter writer, PayloadReader reader, int index, Object[] argv) throws Exception {
        ByteArrayOutputStream req = buildRequest(writer, appName);
        writeRequest(writer, argv);
        writer.endTag();
        writer.flushOutput();
        InputStream in = fetch(conn, req);
        try {
            parseBody(state, in);
        } finally {
            in.close();
        }
    }

    public final byte[] buildPayload(TreeNode request) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        WbxmlWriter writer = new WbxmlWriter();
        writer.start(baos, "UTF-8");
        writeRequest(writer, request.attributes);
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    private void writeRequest(WbxmlWriter writer, Object[] args) throws IOException {
        writer.startTagCode(7936);
        writer.attrNamed(1793, Integer.toString(state++));
        writer.attrNamed(1797, version);
        writer.attrCodePair(1792, 1792);
        Vector entries = (Vector) args[0];
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            writer.startTagCode(7937);
            writer.attrNamed(1798, entry[3].toString());
            writer.attrNamed(1799, entry[4].toString());
            if (entry[1] != null) {
                writer.attrNamed(1800, (String) entry[1]);
            }
            if (entry[2] != null) {
                writer.attrNamed(1801, (String) entry[2]);
            }
            writer.text((String) entry[0]);
            writer.endTag();
        }
        writer.endTag();
    }

    /**
     * Stores each delivered image and hands it to the cells waiting for it.
     */
    public final void parseBody(TreeNode request, InputStream input) throws IOException, ErrorCodeException {
        if (input == null) {
            failTask(request, 3, null);
            return;
        }
        PayloadReader reader = new PayloadReader();
        reader.setInput(input, "UTF-8");
        int event;
        boolean delivered = false;
        final Vector urls = new Vector();
        while ((event = reader.next()) != 1) {
            if (event != 2) {
                continue;
            }
            switch (reader.getTagCode()) {
                case 1:
                    showAlert(reader.getAttribute(7));
                    break;
                case 6:
                    throwServerError(reader);
                    break;
                case 7938: {
                    String url = reader.getAttribute(1796);
                    int w = reader.getIntAttribute(1798);
                    int h = reader.getIntAttribute(1799);
                    reader.next();
                    byte[] data = reader.getBytes();
                    if (url != null && data != null && data.length > 0) {
                        String key = keyFor(url, w, h);
                        Storage.put(KEY_PREFIX + key, data, 0);
                        Vector v;
                        synchronized (lock) {
                            v = (Vector) receivers.remove(key);
                        }
                        if (v != null) {
                            for (int i = 0; i < v.size(); i++) {
                                ((GridCell) v.elementAt(i)).setData(data, true);
                            }
                        }
                        delivered = true;
                        urls.addElement(url);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (delivered && repaintOnLoad) {
            GameCanvas.getInstance().repaintNow();
        }
        if (delivered) {
            // the shown page lays out again where a loaded image sets the size of its cell
            com.yahoo.go.app.YGo.postToUi(new Runnable() {
                public void run() {
                    UiComponent page = com.yahoo.go.app.YGo.navigationStack != null ? com.yahoo.go.app.YGo.navigationStack.getCurrentChild() : null;
                    if (page instanceof ScrollContainer) {
                        String[] keys = new String[urls.size()];
                        urls.copyInto(keys);
                        ((ScrollContainer) page).searchItems(keys);
                    }
                }
            });
        }
        failTask(request, 0, null);
    }

    public final void onTaskDone(TreeNode request, int result) {
        failTask(request, result, null);
    }
}
