package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cell: an image given as a ready Image, as encoded bytes, or by a
 * source (a skin image name, or a URL that the listener or IconLoader fetches
 * and hands in with setData). Knows its display size, keeps or frees the
 * decoded image, and draws overlay cells over itself.
 */
public final class GridCell {

    /** Source key / URL of the image (a skin image name is loaded from the jar). */
    public String sourceUrl;
    /** 0 keeps the decoded image; otherwise releaseImage() frees it when it can be decoded again. */
    public int loadMode;
    /** Asked to fetch the data while the cell is not ready. */
    public ImageSink listener;
    /** Size box, -1 = unbounded. */
    public int maxWidth = -1;
    public int maxHeight = -1;
    /** 0 natural size (shrunk into the box), 1 fit into the box keeping the aspect, 2 stretch to the box. */
    public int sizeMode;
    /** Link opened when the cell (an ad) is clicked. */
    public String link;

    private byte[] data;
    private Image source;
    private Image image;
    private int width = -1;
    private int height = -1;
    private boolean ready = true;
    private boolean requested;
    private boolean placeholder;
    private boolean failed;
    private GridCell[] overlays;
    private int[] overlayPositions;
    /** The box (maxWidth, maxHeight, sizeMode) the decoded image was scaled for. */
    private int scaledBox;

    public GridCell(String url) {
        this.sourceUrl = url;
    }

    public GridCell(Image img) {
        this.source = img;
    }

    public GridCell(byte[] encoded, boolean isReady) {
        this.data = encoded;
        this.ready = isReady;
    }

    public GridCell(byte[] encoded, int w, int h) {
        this.data = encoded;
        this.width = w;
        this.height = h;
    }

    /** Sets the encoded image; isReady tells whether this is the final content. */
    public final synchronized void setData(byte[] encoded, boolean isReady) {
        this.data = encoded;
        this.ready = isReady;
        this.requested = false;
        this.failed = false;
        this.image = null;
        this.source = null;
    }

    public final synchronized void setReady(boolean isReady) {
        this.ready = isReady;
        if (!isReady) {
            this.requested = false;
        }
    }

    public final boolean isReady() {
        return ready;
    }

    /** A cell that stands for a missing image: final, with nothing to draw. */
    public final void markPlaceholder() {
        placeholder = true;
        ready = true;
    }

    /** Fixed display size (the image is stretched to it). */
    public final synchronized void setSize(int w, int h) {
        if (w != width || h != height) {
            width = w;
            height = h;
            image = null;
        }
    }

    public final void setLink(String url) {
        link = url;
    }

    /** True once the cell holds a drawable image. */
    public final boolean isLoaded() {
        return getImage() != null;
    }

    /** Decodes the image now, and asks for the data if it is not ready yet. */
    public final void ensureLoaded() {
        getImage();
    }

    /** The image at its display size, or null while there is none. */
    public final Image getImage() {
        ImageSink sink = null;
        synchronized (this) {
            if (!ready && !requested && listener != null) {
                requested = true;
                sink = listener;
            }
        }
        if (sink != null) {
            sink.accept(this);
        }
        return decode();
    }

    private synchronized Image decode() {
        int box = (maxWidth * 31 + maxHeight) * 31 + sizeMode;
        if (image != null && box != scaledBox) {
            image = null;
        }
        if (image == null && !placeholder && !failed) {
            try {
                Image raw = source;
                if (raw == null && data != null && data.length > 0) {
                    raw = Image.createImage(data, 0, data.length);
                } else if (raw == null && data == null && sourceUrl != null && sourceUrl.length() > 0
                        && sourceUrl.indexOf("://") < 0) {
                    raw = source = GameCanvas.loadImage(sourceUrl);
                    failed = raw == null;
                }
                if (raw != null) {
                    image = scaled(raw);
                    scaledBox = box;
                }
            } catch (Throwable t) {
                failed = true;
            }
        }
        return image;
    }

    /** Frees the decoded image when it can be rebuilt. */
    public final synchronized void releaseImage() {
        if (loadMode != 0 && (data != null || source != null)) {
            image = null;
        }
    }

    /** Drops the decoded image, so that new data or a new size is decoded again. */
    public final synchronized void invalidate() {
        image = null;
        failed = false;
    }

    /** Called when the cell is shown again: a cell still waiting for data asks for it again. */
    public final synchronized void reset() {
        requested = false;
        failed = false;
    }

    public final int getWidth() {
        if (width >= 0) {
            return width;
        }
        Image img = getImage();
        return img == null ? 0 : img.getWidth();
    }

    public final int getHeight() {
        if (height >= 0) {
            return height;
        }
        Image img = getImage();
        return img == null ? 0 : img.getHeight();
    }

    /** 1 when the cell's size is fixed, 2 when it follows the image (layout changes once it loads). */
    public final int getSpanCount() {
        if ((width >= 0 && height >= 0) || (sizeMode == 2 && maxWidth >= 0 && maxHeight >= 0)) {
            return 1;
        }
        return 2;
    }

    /** The only overlay (null removes all). */
    public final void setOverlay(GridCell cell, int position) {
        if (cell == null) {
            overlays = null;
            overlayPositions = null;
        } else {
            overlays = new GridCell[] {cell};
            overlayPositions = new int[] {position};
        }
    }

    public final void addOverlay(GridCell cell, int position) {
        int n = overlays == null ? 0 : overlays.length;
        GridCell[] cells = new GridCell[n + 1];
        int[] positions = new int[n + 1];
        if (n > 0) {
            System.arraycopy(overlays, 0, cells, 0, n);
            System.arraycopy(overlayPositions, 0, positions, 0, n);
        }
        cells[n] = cell;
        positions[n] = position;
        overlays = cells;
        overlayPositions = positions;
    }

    /** Replaces the overlay at position (an animation frame). */
    public final void setFrame(GridCell cell, int position) {
        if (overlays != null) {
            for (int i = 0; i < overlays.length; i++) {
                if (overlayPositions[i] == position) {
                    overlays[i] = cell;
                    return;
                }
            }
        }
        addOverlay(cell, position);
    }

    public final boolean isAnimating() {
        return overlays != null;
    }

    /** Draws the image with its top-left corner at x,y, then the overlays (position 0 top-left, else centred). */
    public final void draw(Graphics g, int x, int y, boolean highlighted) {
        Image img = getImage();
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
        GridCell[] cells = overlays;
        if (cells != null) {
            int w = getWidth();
            int h = getHeight();
            for (int i = 0; i < cells.length; i++) {
                GridCell c = cells[i];
                if (c == null) {
                    continue;
                }
                if (overlayPositions[i] == 0) {
                    c.draw(g, x, y, highlighted);
                } else {
                    c.draw(g, x + (w - c.getWidth()) / 2, y + (h - c.getHeight()) / 2, highlighted);
                }
            }
        }
    }

    private Image scaled(Image raw) {
        int w = raw.getWidth();
        int h = raw.getHeight();
        int tw = w;
        int th = h;
        if (width >= 0 && height >= 0) {
            tw = width;
            th = height;
        } else if (sizeMode == 2 && maxWidth >= 0 && maxHeight >= 0) {
            tw = maxWidth;
            th = maxHeight;
        } else if (sizeMode == 1 || (maxWidth >= 0 && w > maxWidth) || (maxHeight >= 0 && h > maxHeight)) {
            // keep the aspect ratio inside the box
            int bw = maxWidth >= 0 ? maxWidth : Integer.MAX_VALUE;
            int bh = maxHeight >= 0 ? maxHeight : Integer.MAX_VALUE;
            if (bw == Integer.MAX_VALUE && bh == Integer.MAX_VALUE) {
                return raw;
            }
            if ((long) w * bh > (long) h * bw) {
                tw = bw;
                th = Math.max(1, (int) ((long) h * bw / w));
            } else {
                th = bh;
                tw = Math.max(1, (int) ((long) w * bh / h));
            }
        }
        if ((tw == w && th == h) || tw <= 0 || th <= 0 || w <= 0 || h <= 0) {
            return raw;
        }
        int[] src = new int[w];
        int[] dst = new int[tw * th];
        for (int y = 0; y < th; y++) {
            raw.getRGB(src, 0, w, 0, y * h / th, w, 1);
            for (int x = 0; x < tw; x++) {
                dst[y * tw + x] = src[x * w / tw];
            }
        }
        return Image.createRGBImage(dst, tw, th, true);
    }
}
