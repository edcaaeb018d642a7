/*
 * Lists JPEG files from the photo folders on a background thread, shows them as a paged grid of
 * thumbnails or as one photo at a time, and lets the user check photos and hand them to an upload.
 * create and update both rebuild the page through fill, which reads the shared fields photos,
 * page, fullIndex, fullImage, checked and the upload state. When something fill needs is absent it
 * calls load, whose thread fills photos, fullImage and the thumbnail cache and then posts update
 * back to the UI thread. An upload runs outside this class: upload hands CacheFlusher a node, the
 * URL list and two arrays that it fills, a timer task repaints the progress every half second, and
 * onLoaded ends the run and shows the result. loader and pending each keep a second load thread or
 * a second upload from starting.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The photos screen (ygo-flickr): the phone's photos, one shown full screen at a time.
 * Frames: 0 (My Photos) and 31 (Upload Photos, where selecting a photo checks it) the photos of the photo folders (YGo.getPhotoFolders, else the storage roots of FileConnPaths) as
 * an OptionGrid of thumbnails (JpegThumbnail), a page at a time, checked ones and those on Flickr marked;
 * 1 one photo full screen (arg = its index), without title and ticker. The menu checks photos and uploads
 * the checked ones (or the one selected or shown) to Flickr through the flickr manager (CacheFlusher), with
 * the progress, and the client's message when it fails. Files are read on a thread of the screen.
 */
public final class PhotosScreen extends BaseScreen implements LoadListener, Runnable {
    /**
     * Set from the frame on each enter except frame 250, and cleared by restoreFullScreen and
     * clearPhotos; isFullScreen reports it.
     */
    private boolean fullScreen;

    /**
     * The page returned by create; fill empties and refills it, and update and refresh do nothing
     * while it is null.
     */
    private ScrollContainer container;
    /**
     * Grid of the current page, or null when the page shows a message or a single photo; fill
     * clears it first and fillGrid builds a new one. The loader thread also reads it to know which
     * thumbnails to fetch.
     */
    private OptionGrid grid;
    /**
     * Holds the upload progress or the last notice; the ticker changes its content in place
     * instead of rebuilding the page.
     */
    private RichText statusLine;
    /** the photos found (file URLs, by name), null until listed */
    private String[] photos;
    /** the page of the grid */
    private int page;
    /** the photo shown full screen, and its image once read */
    private int fullIndex = -1;
    /**
     * A 1x1 image stands in for a photo that could not be read, so fillPhoto does not start the
     * loader for it again.
     */
    private Image fullImage;
    /** the checked photos (URL -> URL) */
    private Hashtable checked = new Hashtable();
    /**
     * The running loader thread, or null; load and run's finally block change it under the
     * screen's lock, so a load call while a thread runs starts nothing.
     */
    private Thread loader;
    /**
     * Set by enter so the next load lists the folders again even though photos is filled; run
     * clears it before listing.
     */
    private boolean relist;

    /** the upload running: its node, storeFileWithStatus' details, and the file sent (index, size) */
    private TreeNode pending;
    /**
     * URLs handed to the upload; progressText takes its size for the "of n" count and onLoaded for
     * the result message.
     */
    private Vector uploading;
    /**
     * Five slots filled by the upload: slot 1 is read as the amount sent of the current file, and
     * the cancel command writes 1 into slot 4.
     */
    private int[] progress;
    /**
     * file[0] is the zero-based index of the file being sent and file[1] its size, both filled by
     * the upload.
     */
    private int[] file;
    /**
     * Repaints the progress while an upload runs; onLoaded cancels it.
     */
    private TimerTask ticker;
    /**
     * Message shown in the status line once no upload runs; warning picks style 2 instead of 0 for
     * it.
     */
    private String notice;
    private boolean warning;

    private Command checkCommand;
    private Command uploadCommand;
    private Command nextCommand;
    private Command previousCommand;
    private Command cancelUploadCommand;

    public String getKey() { return "ygo-flickr"; }

    public String getPath() { return TraceLog.startCode(4); }

    public String getState() { return TraceLog.endCode(4); }

    public String getHeader() { return null; }

    public String getTitle() { return TokenTable.tokenTable[1028]; }

    public String getSubtitle() { return null; }

    /**
     * For frame 1 the Integer arg is the photo index; the image already read is kept only when the
     * same index comes back, so reopening the shown photo does not read its file again.
     */
    public UiComponent create(Object[] frame, Object arg) {
        container = pageFor(this);
        if (frameIdOf(frame) == 1 && arg instanceof Integer) {
            if (fullIndex != ((Integer) arg).intValue()) {
                fullImage = null;
            }
            fullIndex = ((Integer) arg).intValue();
        }
        fill(frameIdOf(frame));
        return container;
    }

    /**
     * Rebuilds the container for a frame id. The old grid is kept in shown before grid is cleared,
     * so the new grid can take over its selection and focus. Other frames show a warning and stop
     * when file access is denied; otherwise they show the status line, then a loading message, an
     * empty message or the grid.
     */
    private void fill(int id) {
        container.removeAllElements();
        OptionGrid shown = grid;
        grid = null;
        statusLine = null;
        if (id == 1) {
            fillPhoto();
            container.relayout();
            return;
        }
        if (AppConfig.ShowDisplayAds) {
            container.addChild(AdService.getInstance().getAd(getKey()));
        }
        if (!YGo.instance.isFileAccessAllowed()) {
            container.addWarning(TokenTable.tokenTable[602]);
            container.relayout();
            return;
        }
        // An upload wins over the notice: while pending is set the line shows the progress.
        if (pending != null || notice != null) {
            statusLine = new RichText(pending != null ? progressText() : notice, null, warning ? 2 : 0, -1, 768);
            container.addChild(statusLine);
        }
        // Listing runs off the UI thread; when it ends, the loader posts update, which calls fill
        // again.
        if (photos == null || relist) {
            container.addInfo(TokenTable.tokenTable[426]);
            load();
        } else if (photos.length == 0) {
            container.addInfo(TokenTable.tokenTable[539]);
        } else {
            fillGrid(shown);
        }
        // While an upload runs, only the cancel command and command 43 are offered.
        container.setCommands(pending != null ? new Command[] {cancelUploadCommand(), commandForCode(43)}
                : new Command[] {uploadCommand(), checkCommand(), commandForCode(43)});
        container.relayout();
        if (grid != null && shown != null && shown.highlighted) {
            // the grid built again keeps the focus
            container.setFocusIndex(container.size() - 1);
        }
        Object[] state = getFrameState();
        if (grid != null && state != null && state[2] != null) {
            // the page shown again gets its focus back by position: the grid's, with a status line now before it
            state[1] = new Integer(container.size() - 1);
        }
    }

    /** Builds the grid of the page; the cell chosen in the grid shown before (else the first) stays chosen. */
    private void fillGrid(OptionGrid shown) {
        // Example: a display 240 wide with cells 60 wide gives 4 columns; thumbCount 10 gives 10 /
        // 4 = 2 rows, so 8 per page. With 19 photos the last page is (19 - 1) / 8 = 2, so a page
        // past it is clamped back to 2, which shows first = 16 and count = 3 in (3 + 3) / 4 = 1
        // row.
        int columns = Math.max(1, ResourceConfig.displayWidth / ResourceConfig.widthCellLisq);
        int perPage = Math.max(1, CacheConfig.thumbCount / columns) * columns;
        page = Math.max(0, Math.min(page, (photos.length - 1) / perPage));
        int first = page * perPage;
        int count = Math.min(perPage, photos.length - first);
        GridCell[] cells = new GridCell[count];
        String[] labels = new String[count];
        int[] values = new int[count];
        Object[] urls = new Object[count];
        boolean missing = false;
        for (int i = 0; i < count; i++) {
            String url = photos[first + i];
            Image thumb = CacheFlusher.get().getThumb(url);
            // A photo with no thumbnail in the cache gets a placeholder cell and sets missing,
            // which starts the loader at the end.
            cells[i] = thumb != null ? new GridCell(thumb) : new GridCell((String) null);
            if (thumb == null) {
                cells[i].markPlaceholder();
                missing = true;
            }
            labels[i] = nameOf(url);
            values[i] = first + i;
            urls[i] = url;
        }
        // A next entry appears only when photos remain after this page, and a previous entry only
        // after page 0; with either present the flags drop from 1|2|8 to 2|8.
        boolean more = first + count < photos.length;
        grid = new OptionGrid(columns, (count + columns - 1) / columns, cells, labels, values, urls,
                more ? TokenTable.tokenTable[776] : null, 0, null, page > 0 ? TokenTable.tokenTable[778] : null, 0,
                0, null, 775, 0, more || page > 0 ? 2 | 8 : 1 | 2 | 8);
        for (int i = 0; i < count; i++) {
            // Bit 2 marks a photo the upload manager reports uploaded, looked up by file name, and
            // bit 1 a checked one.
            grid.cellStates[i] = (byte) ((CacheFlusher.get().isUploaded(labels[i]) ? 2 : 0) | (checked.containsKey(urls[i]) ? 1 : 0));
        }
        int chosen = shown != null ? shown.getSelection() : -1;
        // A selection index beyond this page's cells falls back to cell 0.
        grid.onSelect(chosen >= 0 && chosen < count ? chosen : 0);
        container.addChild(grid);
        // The loader caches a 1x1 image for each file it cannot read, so the next fill finds no
        // missing cell and this read does not repeat without end.
        if (missing) {
            load();
        }
    }

    /**
     * Until the image is read, a loading message shows and the loader starts; then the photo is
     * scaled in size mode 1 to the display inside a CycleItem.
     */
    private void fillPhoto() {
        if (fullImage == null) {
            container.addInfo(TokenTable.tokenTable[1410]);
            load();
        } else {
            GridCell cell = new GridCell(fullImage);
            cell.maxWidth = ResourceConfig.displayWidth;
            cell.maxHeight = ResourceConfig.displayHeight;
            cell.sizeMode = 1;
            container.addChild(new CycleItem(cell, 1));
        }
        if (pending != null || notice != null) {
            statusLine = new RichText(pending != null ? progressText() : notice, null, warning ? 2 : 0, -1, 768);
            container.addChild(statusLine);
        }
        container.setCommands(pending != null ? new Command[] {cancelUploadCommand(), commandForCode(43)}
                : new Command[] {uploadCommand(), nextCommand(), previousCommand(), commandForCode(43)});
    }

    /**
     * Coming from another screen rather than this screen's own frames marks the folders to be
     * listed again, and drops an old notice unless an upload still runs, so its progress stays.
     */
    public void enter(Object[] toState, Object prevTitle, Object[] fromState, int msgCount,
            Object prevFocusItem, int showHints, int direction) {
        if (this.frameId == 250) {
            return;
        }
        fullScreen = this.frameId == 1;
        if (!fullScreen && (fromState == null || !getKey().equals(frameKey(fromState)))) {
            // opened from elsewhere: the folders are read again
            relist = true;
            if (pending == null) {
                notice = null;
            }
            update();
        }
    }

    public void onEnter(Object[] toState) {
    }

    public boolean matchesPage(Object[] frame, Object label, boolean insert) {
        return false;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /** Leaves the full-screen view for the thumbnails. */
    public void restoreFullScreen() {
        // Repaints at once so the change in isFullScreen shows without waiting.
        fullScreen = false;
        GameCanvas.getInstance().repaintNow();
    }

    /** Drops the photos held for this screen. */
    public void clearPhotos() {
        // With fullImage null and fullIndex -1, the next single-photo page reads its file again.
        fullScreen = false;
        fullImage = null;
        fullIndex = -1;
    }

    // ------------------------------------------------------------------ reading the files

    /** Starts the thread that lists the photos and reads what the page shows, unless it runs. */
    private synchronized void load() {
        // Synchronized with run's finally block; the thread's closing update calls fill, which
        // calls load again only if something is still missing.
        if (loader == null) {
            loader = new Thread(this);
            loader.start();
        }
    }

    /**
     * Runs on the loader thread: lists the folders when needed, reads the photo for frame 1, then
     * the grid's thumbnails that the cache lacks.
     */
    public void run() {
        try {
            if (photos == null || relist) {
                relist = false;
                photos = listPhotos();
            }
            // The bounds check also covers an empty list or an index left from an older list.
            if (this.frameId == 1 && fullImage == null && fullIndex >= 0 && fullIndex < photos.length) {
                try {
                    fullImage = readImage(photos[fullIndex]);
                } catch (Throwable t) {
                    // an unreadable photo is shown blank, not read again
                    fullImage = Image.createImage(1, 1);
                }
            }
            OptionGrid shown = grid;
            // Items below getScrollPos() are read as photo URLs, the same bound accepts and check
            // use for photo cells.
            for (int i = 0; shown != null && i < shown.getScrollPos(); i++) {
                String url = (String) shown.getItem(i);
                if (CacheFlusher.get().getThumb(url) == null) {
                    Image thumb = null;
                    try {
                        thumb = readThumb(url, shown.imageWidth, shown.imageHeight);
                    } catch (Throwable t) {
                        // an unreadable photo gets the placeholder below
                    }
                    CacheFlusher.get().putThumb(url, thumb != null ? thumb : Image.createImage(1, 1));
                }
            }
        } catch (Throwable t) {
            // A failure while listing leaves an empty list, so fill shows the no-photos message
            // instead of starting the loader again and again.
            if (photos == null) {
                photos = new String[0];
            }
        } finally {
            // Cleared before update is posted, so a load that fill starts from it can begin a new
            // thread.
            synchronized (this) {
                loader = null;
            }
        }
        // fill changes UI components, so it runs on the UI thread.
        YGo.postToUi(new Runnable() {
            public void run() {
                update();
            }
        });
    }

    /** The JPEG files of the photo folders, by name. */
    private static String[] listPhotos() {
        // The platform's photo folders come first; the storage roots are used only when it gives
        // none.
        String[] folders = YGo.getPhotoFolders();
        if (folders == null) {
            folders = FileConnPaths.roots;
        }
        Vector found = new Vector();
        // Each folder is opened on its own; a folder that fails is skipped and the rest are still
        // read.
        for (int i = 0; folders != null && i < folders.length; i++) {
            FileConnection dir = null;
            try {
                dir = (FileConnection) Connector.open(folders[i], Connector.READ);
                if (dir.exists() && dir.isDirectory()) {
                    for (Enumeration e = dir.list(); e.hasMoreElements();) {
                        String name = (String) e.nextElement();
                        String lower = name.toLowerCase();
                        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                            int at = found.size();
                            // Insertion sort by file name across all folders: with a.jpg and c.jpg
                            // listed, b.jpg lands at index 1; an equal name goes after the
                            // existing one, so folder order is kept.
                            while (at > 0 && nameOf((String) found.elementAt(at - 1)).compareTo(name) > 0) {
                                at--;
                            }
                            // The URL is the folder URL plus the name; nameOf later takes the part
                            // after the last slash.
                            found.insertElementAt(folders[i] + name, at);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (dir != null) {
                        dir.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        String[] list = new String[found.size()];
        found.copyInto(list);
        return list;
    }

    /** The EXIF thumbnail of a photo, scaled to the cell; else the photo itself, scaled. */
    private static Image readThumb(String url, int width, int height) throws Exception {
        // The open sits outside try, so a failed open throws straight to the caller, where run
        // caches a placeholder.
        FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
        InputStream in = null;
        Image thumb;
        try {
            in = connection.openInputStream();
            JpegThumbnail exif = new JpegThumbnail();
            // A false decode or a null thumbnail both fall through to reading the whole photo and
            // scaling it in GridCell size mode 1 to fit width by height.
            thumb = exif.decode(in) ? exif.createThumbnail(width, height, true) : null;
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
        if (thumb == null) {
            GridCell cell = new GridCell(readImage(url));
            cell.maxWidth = width;
            cell.maxHeight = height;
            cell.sizeMode = 1;
            thumb = cell.getImage();
        }
        return thumb;
    }

    private static Image readImage(String url) throws Exception {
        FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
        InputStream in = null;
        try {
            in = connection.openInputStream();
            // Reads the whole file, sized by fileSize cast to int, into one array before decoding.
            byte[] bytes = CommonUtils.readAllBytes(in, (int) connection.fileSize());
            return Image.createImage(bytes, 0, bytes.length);
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }

    /**
     * When the URL has no slash, lastIndexOf gives -1 and the whole string is returned.
     */
    private static String nameOf(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    // ------------------------------------------------------------------ commands

    public boolean accepts(ScrollContainer list, UiComponent item) {
        // The next or previous entry changes page and rebuilds, with fillGrid clamping the page; a
        // photo cell is checked on frame 31 and otherwise opens frame 1 with grid.getNumber() as
        // the photo index.
        if (item != null && item == grid) {
            int selected = grid.getSelection();
            if (selected == grid.nextIndex) {
                page++;
                update();
            } else if (selected == grid.prevIndex) {
                page--;
                update();
            } else if (selected >= 0 && selected < grid.getScrollPos() && this.frameId == 31) {
                // the upload page: a photo is checked for the upload
                check();
            } else if (selected >= 0 && selected < grid.getScrollPos()) {
                pushPageFlags(makeFrame("ygo-flickr", 1, 0), -1, new Integer(grid.getNumber()), 1 | 0x20);
            }
            return true;
        }
        return super.accepts(list, item);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == checkCommand) {
            check();
        } else if (c == uploadCommand) {
            upload();
        } else if (c == nextCommand || c == previousCommand) {
            if (photos != null && photos.length > 0) {
                // Adding length - 1 steps back without going negative: with 5 photos, previous
                // from 0 gives (0 + 4) % 5 = 4, and next from 4 gives 0.
                fullIndex = (fullIndex + (c == nextCommand ? 1 : photos.length - 1)) % photos.length;
                fullImage = null;
                update();
            }
        } else if (c == cancelUploadCommand) {
            // Cancelling only writes 1 into progress[4]; the page leaves the progress state only
            // when onLoaded runs.
            if (progress != null) {
                progress[4] = 1;
            }
        } else if (matchesCommand(c, 43)) {
            popAll();
        } else if (!YGo.instance.handleCommand(c)) {
            super.commandAction(c, d);
        }
    }

    /** Checks or unchecks the photo selected in the grid. */
    private void check() {
        if (grid != null && grid.getSelection() >= 0 && grid.getSelection() < grid.getScrollPos()) {
            String url = (String) grid.getData();
            // Hashtable.remove returns null when the URL was not checked, so one call both tests
            // and unchecks; toggleCell then flips the cell's mark without rebuilding the grid.
            if (checked.remove(url) == null) {
                checked.put(url, url);
            }
            grid.toggleCell(grid.getSelection());
            refresh();
        }
    }

    /** Uploads the checked photos, else the one selected or shown. */
    private void upload() {
        // Only one upload at a time, and none before the list exists.
        if (pending != null || photos == null) {
            return;
        }
        if (!YGo.isSignedIn()) {
            show(TokenTable.tokenTable[247], true);
            return;
        }
        Vector urls = new Vector();
        // Frame 1 sends the shown photo; the grid frames send the checked photos in list order,
        // else the selected cell.
        if (this.frameId == 1) {
            urls.addElement(photos[fullIndex]);
        } else {
            for (int i = 0; i < photos.length; i++) {
                if (checked.containsKey(photos[i])) {
                    urls.addElement(photos[i]);
                }
            }
            if (urls.isEmpty() && grid != null && grid.getSelection() >= 0 && grid.getSelection() < grid.getScrollPos()) {
                urls.addElement(grid.getData());
            }
        }
        if (urls.isEmpty()) {
            return;
        }
        uploading = urls;
        progress = new int[5];
        file = new int[2];
        notice = null;
        // onLoaded ignores any node but this one, so a report for an earlier upload cannot end the
        // current one.
        pending = TreeNode.createNodeWithCallback(0, this);
        CacheFlusher.get().upload(pending, urls, progress, file);
        ticker = new TimerTask() {
            public void run() {
                YGo.postToUi(new Runnable() {
                    public void run() {
                        if (statusLine != null && pending != null) {
                            statusLine.setContent(progressText(), null);
                            refresh();
                        }
                    }
                });
            }
        };
        // First tick after 500 ms, then every 500 ms; each tick posts to the UI thread and changes
        // nothing once pending is cleared.
        Scheduler.scheduleDelayed(ticker, 500, 500);
        update();
    }

    /** "Uploading 1 of 2: 45%" */
    private String progressText() {
        // Example: file[0] = 0, two URLs and progress[1] = 45000 of file[1] = 100000 give 45 after
        // "Uploading 1 of 2: ". The long product keeps sizes over about 21 MB from overflowing,
        // and the shown value is capped at 100.
        int percent = file[1] > 0 ? (int) ((long) progress[1] * 100 / file[1]) : 0;
        return "Uploading " + (file[0] + 1) + " of " + uploading.size() + ": "
                + CommonUtils.formatString(TokenTable.tokenTable[1362], new Object[] {String.valueOf(Math.min(percent, 100))});
    }

    /**
     * Status 0 clears the checks and names the one photo or counts them, 2 clears the notice, and
     * any other status shows a warning with the message or the status number.
     */
    public void onLoaded(TreeNode node, int status, String message) {
        if (node != pending) {
            return;
        }
        pending = null;
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (status == 0) {
            checked.clear();
            show(uploading.size() == 1 ? nameOf((String) uploading.elementAt(0)) + " uploaded to Flickr."
                    : uploading.size() + " photos uploaded to Flickr.", false);
        } else if (status == 2) {
            show(null, false);
        } else {
            show(CommonUtils.formatString(TokenTable.tokenTable[326], new Object[] {"(" + (message != null ? message : String.valueOf(status)) + ")"}), true);
        }
    }

    private void show(String text, boolean isWarning) {
        notice = text;
        warning = isWarning;
        update();
    }

    /** Fills the page shown again (after a read, a page change or an upload). */
    private void update() {
        // Rebuilds only while this screen is current; otherwise create builds the page the next
        // time.
        if (container != null && isCurrent()) {
            fill(this.frameId);
            refresh();
        }
    }

    /**
     * Marks the container changed and asks the canvas to paint it; used after changes made in
     * place that skip fill.
     */
    private void refresh() {
        if (container != null) {
            container.invalidate();
            GameCanvas.getInstance().requestPaint(container);
        }
    }

    /**
     * Each command is created once and kept, since commandAction tells them apart by reference.
     */
    private Command checkCommand() {
        if (checkCommand == null) {
            checkCommand = new GlyphCommand(TokenTable.tokenTable[775], Command.SCREEN, 2, -1);
        }
        return checkCommand;
    }

    private Command uploadCommand() {
        if (uploadCommand == null) {
            uploadCommand = new GlyphCommand(TokenTable.tokenTable[1190], Command.SCREEN, 1, -1);
        }
        return uploadCommand;
    }

    private Command nextCommand() {
        if (nextCommand == null) {
            nextCommand = new GlyphCommand(TokenTable.tokenTable[816], Command.SCREEN, 2, -1);
        }
        return nextCommand;
    }

    private Command previousCommand() {
        if (previousCommand == null) {
            previousCommand = new GlyphCommand(TokenTable.tokenTable[818], Command.SCREEN, 3, -1);
        }
        return previousCommand;
    }

    private Command cancelUploadCommand() {
        if (cancelUploadCommand == null) {
            cancelUploadCommand = new GlyphCommand(TokenTable.tokenTable[729], Command.SCREEN, 1, -1);
        }
        return cancelUploadCommand;
    }

    /**
     * The remaining callbacks need no action on this screen.
     */
    public void onDeleteKey() {
    }

    public boolean onFocusChanged(boolean gained) {
        return false;
    }

    public void onFlagChanged(ScrollContainer container, boolean flag) {
    }

    public void onUpdate(ScrollContainer container, UiComponent component) {
    }
}
