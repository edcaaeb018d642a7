package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Serves as the container and command listener of every container it builds, as the Runnable
 * posted to the UI thread, and as the image sink that remote image cells call back; one instance
 * lives from construction until close.
 */
public final class BrowserScreen
implements ScreenListener, Handler, Runnable, ImageSink, InlineBrowser {
    /**
     * Single monitor for all mutable fields; public entry points and load callbacks synchronize on
     * it, and run holds it for its whole body.
     */
    private Object lock = new Object();
    /**
     * Shared panel obtained at construction; it supplies nodes by URL or action, counts references
     * through retain and release, and sends the load callbacks. close sets it to null, so no
     * method may be called afterwards.
     */
    private BrowserPanel manager = BrowserPanel.getInstance();
    /**
     * Receives handleDialogResult when the dialog ends, either with a type and numbered results or
     * with nulls.
     */
    private BaseScreen listener = null;
    /**
     * Node shown as the page; the field holds one manager reference, released before it is
     * overwritten.
     */
    private AppNode currentItem = null;
    /**
     * Level 3 node shown as the overlay; like currentItem it holds one manager reference.
     */
    private AppNode overlayItem = null;
    /**
     * Request still loading (hiddenFlag set) while the loading screen is up; retry repeats it,
     * through activeOwner and activeAction when an action produced it, else by key.
     */
    private AppNode activeItem = null;
    private AppNode activeOwner = null;
    private NodeTree activeAction = null;
    /**
     * Image nodes queued by fetchImage that have not arrived. Each entry holds one manager
     * reference, given back by removePending, clearPending or the end of applyPending, and no node
     * is queued twice.
     */
    private Vector pendingLoads = null;
    /**
     * Node handed over by onItemLoaded; run retains it and moves it into currentItem or
     * overlayItem by its level.
     */
    private AppNode nextItem = null;
    /**
     * Queued image nodes that have arrived; run applies each to its cell and then drops its
     * request.
     */
    private Vector deferredItems = null;
    /**
     * Error recorded by onItemError for run to show; the critical flag makes the dialog retryable.
     */
    private String pendingMessage = null;
    private String pendingDetail = null;
    private boolean pendingCritical = false;
    /**
     * Set to the active node when its load ends; run drops the active request only if activeItem
     * is still that same node.
     */
    private AppNode staleItem = null;
    /**
     * Set by requestRedraw; run then flushes the manager and repaints if image updates are
     * waiting.
     */
    private boolean refreshRequested = false;
    /**
     * Empty placeholder used as the page while nothing has been built; showLoading treats it the
     * same as having no page.
     */
    private ScrollContainer emptyScreen = null;
    /**
     * Container of the current page, handed out by getScreen; it is never pushed with a handle, so
     * it is released with -1.
     */
    private ScrollContainer pageScreen = null;
    private ScrollContainer overlayScreen = null;
    /**
     * Stack handle of the pushed overlay; -1 means not pushed, so releaseScreen skips removal.
     */
    private int overlayHandle = -1;
    private ScrollContainer loadingScreen = null;
    private int loadingHandle = -1;
    /**
     * Title for the next loading screen, set by showItem from the navigation title or action
     * title.
     */
    private String loadingTitle = null;
    /**
     * True when the loading screen is a full page from BaseScreen.createPage, which must be closed
     * through BaseScreen.closePage and also changes getTitle.
     */
    private boolean loadingOwned = false;
    /**
     * Widget that most recently gained focus; updateItemState with a null argument saves its
     * value, and a closed error dialog opens the confirmation menu only when it is set.
     */
    private UiComponent lastFocus = null;
    /**
     * {key, Boolean enabled} of the page shown when the last navigation began, or null; back
     * commands and retries use it.
     */
    private Object[] currentArgs = null;
    /**
     * Back flag passed along with navigations and dispatched links; showPage may override it from
     * the page hint.
     */
    private boolean backNavigation = false;
    /**
     * True while a run is posted but has not started, so scheduleRun posts at most once.
     */
    private boolean runScheduled = false;
    /**
     * Flags set by createScreen for the overlay: persistent overlays are pushed with
     * addScreenWithTimeout, timed ones close themselves, and only closable ones react to
     * handleClosed.
     */
    private boolean overlayPersistent = false;
    private boolean overlayTimed = false;
    private boolean overlayClosable = false;
    /**
     * First command of a timed overlay; run fires it when the overlay times out.
     */
    private GlyphCommand timedTarget = null;
    /**
     * Countdown length in milliseconds, positive only while a timed overlay waits; timeoutStart
     * holds the moment it began.
     */
    private int timeoutMillis = -1;
    private long timeoutStart = -1L;
    /**
     * Whether the shown error came in as critical; retry then calls the manager's pause before
     * repeating the request.
     */
    private boolean retryable = false;
    private String pageTitle = null;
    private ScrollContainer errorScreen = null;
    private int errorHandle = -1;
    /**
     * Retry and close commands of the error dialog, matched by identity in commandAction and
     * cleared with the dialog.
     */
    private GlyphCommand retryCommand = null;
    private GlyphCommand closeCommand = null;
    private ScrollContainer commandScreen = null;
    private int commandHandle = -1;
    /**
     * Ok and cancel commands of the confirmation menu, matched by identity in commandAction.
     */
    private GlyphCommand okCommand = null;
    private GlyphCommand cancelCommand = null;
    /**
     * Cancel command carried by the loading screen; commandAction treats it as a request to cancel
     * the active load.
     */
    private GlyphCommand exitCommand = null;
    /**
     * Image cells created for keyed image nodes of the current build; invalidated and dropped when
     * the screens are rebuilt or closed.
     */
    private Vector loadedImages = null;
    /**
     * Counts deferred images applied since the last applyPending; run forces a repaint when it
     * reaches 3, 8 and 15, and other updates wait for a redraw request.
     */
    private int loadFailures = 0;
    /**
     * Set when an image was applied without repainting; the next redraw request repaints and
     * clears it.
     */
    private boolean pendingRedraw = false;
    /**
     * Set when fetchImage queues a request; flushDisplay then commits the pending requests once
     * and clears it.
     */
    private boolean pendingDisplay = false;

    /**
     * Returns null instead of an empty array for null or empty input, so callers test the result
     * for null before reading parts; the splitting itself is done by CommonUtils.splitString.
     */
    private static final String[] splitList(String value, char sep) {
        if (value != null && value.length() > 0) {
            return CommonUtils.splitString(value, sep);
        }
        return null;
    }

    private static final String[] splitSemicolon(String value) {
        return BrowserScreen.splitList(value, ';');
    }

    private static final String[] splitComma(String value) {
        return BrowserScreen.splitList(value, ',');
    }

    /**
     * Every failure collapses to -1, so callers read negative results as absent: "12" gives 12,
     * while null, "" and "x" give -1. A written negative number such as "-5" comes back as -5 and
     * is treated as absent by callers that test for >= 0.
     */
    private static final int parseIntOrDefault(String value) {
        try {
            if (value == null || value.length() <= 0) {
                return -1;
            }
            return Integer.parseInt(value);
        }
        catch (Throwable t) {
            return -1;
        }
    }

    private static final int parseCodeHex(String value) {
        int result = -1;
        try {
            if (value != null && value.length() > 0) {
                // A leading 'C' always takes the palette branch: "C3" gives
                // TextRenderer.getColor(3); the rest must be decimal, otherwise the catch leaves
                // -1.
                if (value.charAt(0) == 'C') {
                    int code;
                    if ((code = Integer.parseInt(value.substring(1), 10)) >= 0) {
                        result = TextRenderer.getColor(code);
                    }
                } else {
                    // Any other value is read as hexadecimal, so "FF0000" gives 16711680; a bad
                    // digit ends in -1 through the catch.
                    result = Integer.parseInt(value, 16);
                }
            }
        }
        catch (Throwable t) {
        }
        return result;
    }

    private static final int parseCodeDecimal(String value) {
        int result = -1;
        try {
            if (value != null && value.length() > 0) {
                // Same 'C' rule as parseCodeHex but resolved through TextRenderer.getColorStyle,
                // so "C2" gives getColorStyle(2).
                if (value.charAt(0) == 'C') {
                    int code;
                    if ((code = Integer.parseInt(value.substring(1), 10)) >= 0) {
                        result = TextRenderer.getColorStyle(code);
                    }
                } else {
                    // Other values are plain decimal here, so "2" gives 2 and "FF" gives -1.
                    result = Integer.parseInt(value);
                }
            }
        }
        catch (Throwable t) {
        }
        return result;
    }

    /**
     * Writes bits 4 to 7, then bits 0 to 3 of value as two uppercase digits: 0x2F gives "2F" and
     * 32 gives "20". Higher bits are ignored, so only values 0 to 255 round-trip.
     */
    public static final void appendHexByte(StringBuffer buffer, int value) {
        buffer.append(HEX_DIGITS[value >> 4 & 0xF]);
        buffer.append(HEX_DIGITS[value & 0xF]);
    }

    /**
     * Converts two hex digit characters of either case into one char, throwing
     * NumberFormatException for any other character; urlDecode relies on that exception to keep
     * invalid escapes as text.
     */
    private static final char decodeHexPair(char high, char low) throws NumberFormatException {
        int hi;
        if (high >= '0' && high <= '9') {
            hi = high - '0';
        } else if (high >= 'A' && high <= 'F') {
            // 65 is 'A', so 'C' gives 10 + 2 = 12; the lowercase branch uses 97 ('a') the same
            // way.
            hi = 10 + (high - 65);
        } else {
            if (high < 'a' || high > 'f') {
                throw new NumberFormatException();
            }
            hi = 10 + (high - 97);
        }
        int lo;
        if (low >= '0' && low <= '9') {
            lo = low - '0';
        } else if (low >= 'A' && low <= 'F') {
            lo = 10 + (low - 65);
        } else {
            if (low < 'a' || low > 'f') {
                throw new NumberFormatException();
            }
            lo = 10 + (low - 97);
        }
        // Joins the high and low nibble, so '4' and '1' give 0x41 ('A'); the mask keeps the result
        // within 0 to 255.
        return (char)(short)((hi << 4 | lo) & 255);
    }

    private static final String getQuery(String url) {
        int queryStart;
        // 63 is '?'. The query is everything after the first '?', so "x?a=1" gives "a=1"; a
        // trailing '?' gives an empty string, not null.
        if ((queryStart = url.indexOf(63)) >= 0) {
            return url.substring(queryStart + 1);
        }
        return null;
    }

    /**
     * Splits on '&' (38) and '=' (61) and returns the still-encoded value of the first pair whose
     * name matches key exactly. Pairs without '=' are skipped, and a null query gives null. Trace
     * for "URL=x&TYPE=2" and key TYPE: "URL=x" is read, start moves past the '&', then "TYPE=2" is
     * read and "2" returned.
     */
    private static final String getQueryParam(String query, String key) {
        if (query != null) {
            int start = 0;
            do {
                int from = start;
                String part;
                // With no further '&', the rest of the query is the last part and start turns
                // negative, which ends the loop after this pass; each continue also jumps to that
                // test.
                if ((start = query.indexOf(38, from)) < 0) {
                    part = query.substring(from);
                } else {
                    part = query.substring(from, start);
                    start = start + 1;
                }
                int eq;
                if ((eq = part.indexOf(61)) < 0) continue;
                String name = part.substring(0, eq);
                if (!name.equals(key)) continue;
                return part.substring(eq + 1);
            } while (start >= 0);
        }
        return null;
    }

    /**
     * Letters, digits, '_', '.' and every char from U+0080 up pass through; anything else, such as
     * a space or '-', is escaped by urlEncode.
     */
    private static final boolean needsEncoding(char c) {
        if (c >= '\u0080') {
            return false;
        }
        if (c >= 'a' && c <= 'z') {
            return false;
        }
        if (c >= 'A' && c <= 'Z') {
            return false;
        }
        if (c >= '0' && c <= '9') {
            return false;
        }
        if (c == '_') {
            return false;
        }
        if (c == '.') {
            return false;
        }
        return true;
    }

    /**
     * Escapes each flagged char with appendHexByte, so "a b" becomes "a%20b"; chars from U+0080 up
     * are copied as they are, not turned into bytes first.
     */
    public static final String urlEncode(String value) {
        StringBuffer buffer = new StringBuffer(value.length());
        int length = value.length();
        for (int i = 0; i < length; ++i) {
            char c;
            if (BrowserScreen.needsEncoding(c = value.charAt(i))) {
                buffer.append('%');
                BrowserScreen.appendHexByte(buffer, c);
                continue;
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Returns the same String when it has no '%'; a buffer is built only from the first '%' on,
     * seeded with the text before it. Valid pairs decode in either case, so "a%41b" gives "aAb".
     * An invalid pair such as "%zz" is kept as written, and a '%' among the last two chars is
     * copied as is.
     */
    private static String urlDecode(String value) {
        StringBuffer decoded = null;
        int length = value.length();
        for (int i = 0; i < length; ++i) {
            char c;
            if ((c = value.charAt(i)) != '%') {
                if (decoded == null) continue;
                decoded.append(c);
                continue;
            }
            if (decoded == null) {
                decoded = new StringBuffer(length - 2);
                if (i > 0) {
                    decoded.append(value.substring(0, i));
                }
            }
            if (i + 2 >= length) {
                decoded.append(c);
                continue;
            }
            char high;
            // A doubled '%' with at least one char after it collapses to one: "%%a" gives "%a",
            // because only one extra position is skipped here.
            if ((high = value.charAt(i + 1)) == '%') {
                decoded.append('%');
                i += 1;
                continue;
            }
            char low = value.charAt(i + 2);
            try {
                decoded.append(BrowserScreen.decodeHexPair(high, low));
            }
            catch (Throwable t) {
                decoded.append('%');
                decoded.append(high);
                decoded.append(low);
            }
            // Skips the two chars consumed after the '%', whether they decoded or were copied
            // back.
            i += 2;
        }
        if (decoded != null) {
            return decoded.toString();
        }
        return value;
    }

    /**
     * Text longer than 60 chars is cut to its first 60 plus "...", so a 75-char title shows 63
     * chars. The result then fills the placeholder of token-table format 202.
     */
    public static final String truncateForDisplay(String text) {
        String format = TokenTable.tokenTable[202];
        if (text.length() > 60) {
            text = new StringBuffer().append(text.substring(0, 60)).append("...").toString();
        }
        return CommonUtils.formatString(format, new String[]{text});
    }

    /**
     * Registers with the shared panel so its load callbacks reach this screen; close unregisters
     * it again.
     */
    public BrowserScreen(BaseScreen listener) {
        this.manager.addListener(this);
        this.listener = listener;
    }

    /**
     * Tears the session down under the lock. Queued image requests and the active, overlay and
     * current nodes are released, cached image cells are invalidated and every screen is removed.
     * manager and listener are nulled last, so the object cannot be used afterwards.
     */
    public final void close() {
        Object object = this.lock;
        synchronized (object) {
            this.clearPending();
            this.manager.release(this.activeItem);
            this.activeItem = null;
            this.activeOwner = null;
            this.activeAction = null;
            this.manager.release(this.overlayItem);
            this.overlayItem = null;
            this.manager.release(this.currentItem);
            this.currentItem = null;
            this.manager.removeListener(this);
            if (this.loadedImages != null) {
                int size = this.loadedImages.size();
                for (int i = 0; i < size; ++i) {
                    GridCell image;
                    (image = (GridCell)this.loadedImages.elementAt(i)).invalidate();
                }
                this.loadedImages = null;
            }
            this.resetScreens();
            this.manager = null;
            this.listener = null;
        }
    }

    /**
     * While this screen owns a full-page loading screen the title is token 969; otherwise it is
     * the title set by showPage, which stays null until a page has been built.
     */
    @Override
    public final String getTitle() {
        if (this.loadingOwned && this.loadingScreen != null) {
            return TokenTable.tokenTable[969];
        }
        return this.pageTitle;
    }

    /**
     * A loading screen of either kind takes precedence over the page. Without any page, the empty
     * placeholder is created, kept as pageScreen and returned.
     */
    @Override
    public final UiComponent getScreen() {
        if (this.loadingScreen != null) {
            return this.loadingScreen;
        }
        if (this.pageScreen == null) {
            this.pageScreen = this.getEmptyScreen();
        }
        return this.pageScreen;
    }

    /**
     * Captures the shown page's key and flag before requesting the new node, so back commands
     * built for the next page can return here. The manager's node may still be loading, and
     * showItem decides between loading screen and display. backNav is stored for showPage, which
     * may override it from the page hint.
     */
    @Override
    public final void navigate(String url, boolean backNav, boolean cached, String title, boolean replace) {
        this.currentArgs = this.currentItemArgs();
        AppNode item = this.manager.getOrCreateEntry(this.currentArgs, url, cached);
        this.backNavigation = backNav;
        this.showItem(item, replace, title, null, null);
    }

    /**
     * Requests the result of running action against item instead of a plain URL. The action's
     * title becomes the loading title, and item and action are kept so a retry can repeat the same
     * request.
     */
    private void navigateItem(AppNode item, NodeTree action) {
        this.currentArgs = this.currentItemArgs();
        this.showItem(this.manager.getOrCreateEntryFor(this.currentArgs, item, action), true, action.title, item, action);
    }

    /**
     * Switches to item. A node still marked hidden becomes the active request, with a loading
     * screen, while an available node is installed as page or overlay and the screens are rebuilt.
     * Requesting the node already shown only gives back the extra reference the manager returned.
     * Any exception turns into an error dialog.
     */
    private final void showItem(AppNode item, boolean replace, String title, AppNode owner, NodeTree action) {
        Object object = this.lock;
        synchronized (object) {
            if (item != this.currentItem) {
                this.clearPending();
                String message = null;
                String detail = null;
                try {
                    // Hidden node: the previous active request is released, and the loading screen
                    // appears only when replace is true. The manager's commitPending is called
                    // last.
                    if (item.hiddenFlag) {
                        this.manager.release(this.activeItem);
                        this.activeItem = item;
                        this.activeAction = action;
                        this.activeOwner = owner;
                        if (replace) {
                            this.loadingTitle = title;
                            this.showLoading();
                        }
                        this.manager.commitPending();
                    } else {
                        // Level 3 nodes fill the overlay slot and any other level replaces the
                        // page; the node already in the slot is released before it is overwritten.
                        if (item.level == 3) {
                            this.manager.release(this.overlayItem);
                            this.overlayItem = item;
                        } else {
                            this.manager.release(this.currentItem);
                            this.currentItem = item;
                        }
                        this.applyPending();
                        BrowserScreen.refreshDisplay();
                    }
                }
                catch (OutOfMemoryError e) {
                    message = TokenTable.tokenTable[126];
                }
                catch (Throwable e) {
                    message = TokenTable.tokenTable[125];
                    detail = e.getMessage();
                }
                // Also reached on success; with a null message it only makes sure a page container
                // exists.
                this.showError(message, detail, false);
            } else {
                // Same node as shown: the extra reference handed out by the manager is returned.
                this.manager.release(this.currentItem);
            }
        }
    }

    /**
     * Cancels the active request when the manager's endUpdate accepts it, removing the loading
     * screen. It returns false when nothing is loading or the manager refused, and queued image
     * requests are dropped in either case.
     */
    @Override
    public final boolean dismissActive() {
        Object object = this.lock;
        synchronized (object) {
            this.clearPending();
            if (this.activeItem != null && this.manager.endUpdate(this.activeItem)) {
                this.dismissLoading();
                this.activeItem = null;
                this.activeAction = null;
                this.activeOwner = null;
                return true;
            }
            return false;
        }
    }

    /**
     * Gives back each queued image request: the reference is released, its update ended with the
     * manager, and the list is dropped.
     */
    private final void clearPending() {
        if (this.pendingLoads != null) {
            int size = this.pendingLoads.size();
            for (int i = 0; i < size; ++i) {
                AppNode item = (AppNode)this.pendingLoads.elementAt(i);
                this.manager.release(item);
                this.manager.endUpdate(item);
            }
            this.pendingLoads = null;
        }
    }

    /**
     * Returns {key, Boolean enabled} of the shown page, or null when there is no page or its key
     * is an empty string; a null key still yields an array. addCommand builds default back targets
     * from it, and retries pass it back to the manager.
     */
    private final Object[] currentItemArgs() {
        String key;
        if (this.currentItem != null && ((key = this.currentItem.key) == null || key.length() > 0)) {
            Object[] args;
            (args = new Object[2])[0] = key;
            args[1] = new Boolean(this.currentItem.enabled);
            return args;
        }
        return null;
    }

    /**
     * Copies a widget's value into its node; a null argument means lastFocus. Text fields of level
     * 6 pass their text to removeString under "Text", list fields of level 7 store the chosen
     * entry, and check boxes of levels 9 and 10 store "Checked".
     */
    private final void updateItemState(UiComponent component) {
        if (component == null) {
            component = this.lastFocus;
        }
        if (component != null) {
            AppNode item = null;
            Object userObject;
            if ((userObject = component.userObject) != null && userObject instanceof AppNode) {
                item = (AppNode)userObject;
            }
            if (item != null) {
                if (component instanceof VoiceTextField) {
                    if (item.level == 6) {
                        item.removeString("Text", component.getText());
                        return;
                    }
                    if (item.level == 7) {
                        int target;
                        // A negative selectedIndex clears the selection. Otherwise the index
                        // counts along the entry chain linked through parent: index 2 picks the
                        // third entry, and an index past the end leaves the selection unchanged.
                        if ((target = ((VoiceTextField)component).selectedIndex) < 0) {
                            item.setSelected((FormItem)null);
                            return;
                        }
                        for (FormItem option = item.getList(); option != null; option = option.parent) {
                            if (target == 0) {
                                item.setSelected(new FormItem(option));
                                return;
                            }
                            --target;
                        }
                    }
                } else if (component instanceof TextInputField) {
                    if (item.level == 6) {
                        item.removeString("Text", component.getText());
                        return;
                    }
                } else if (component instanceof SelectionItem && (item.level == 9 || item.level == 10)) {
                    SelectionItem checkItem = (SelectionItem)component;
                    item.putBoolean("Checked", new Boolean(checkItem.checked));
                }
            }
        }
    }

    /**
     * Saves the page's scroll state and focused item into the node's "Selected" string, so
     * buildScreen can restore them when the page is rebuilt. Only the current page is saved;
     * overlays are skipped.
     */
    private final void publishSelection(ScrollContainer scrollContainer) {
        AppNode item = null;
        Object userObject;
        if ((userObject = scrollContainer.userObject) != null && userObject instanceof AppNode) {
            item = (AppNode)userObject;
        }
        if (item != null && item == this.currentItem) {
            String selection = new String();
            String focusKey = null;
            int focusIndex = scrollContainer.focusIndex;
            Object[] saved;
            if ((saved = scrollContainer.saveState()) != null) {
                // Slots 0 to 2 of the saved state always get one ';' each, even when empty, so the
                // positions buildScreen parses stay fixed; later slots follow the same pattern.
                int[] indices = new int[]{0, 1, 2};
                for (int i = 0; i < indices.length; ++i) {
                    selection = new StringBuffer().append(selection).append(';').toString();
                    int index;
                    Object value;
                    if ((index = indices[i]) < saved.length && (value = saved[index]) != null) {
                        selection = new StringBuffer().append(selection).append(value.toString()).toString();
                    }
                }
                for (int i = indices.length; i < saved.length; ++i) {
                    Object value = saved[i];
                    selection = new StringBuffer().append(selection).append(';').toString();
                    if (value != null) {
                        selection = new StringBuffer().append(selection).append(value.toString()).toString();
                    }
                }
            }
            UiComponent focused;
            if (focusIndex >= 0 && (focused = scrollContainer.getChild(focusIndex)) != null) {
                AppNode focusedItem = null;
                Object focusedObject;
                if ((focusedObject = focused.userObject) != null && focusedObject instanceof AppNode) {
                    focusedItem = (AppNode)focusedObject;
                }
                if (focusedItem != null) {
                    focusKey = focusedItem.key;
                }
                if (focusKey == null || focusKey.length() == 0) {
                    focusKey = new StringBuffer().append("ygop://item_#").append(String.valueOf(focusIndex)).toString();
                }
            }
            // Without a focused item the string begins with ';', so buildScreen reads an empty
            // key.
            if (focusKey != null && focusKey.length() > 0) {
                selection = new StringBuffer().append(focusKey).append(selection).toString();
            }
            item.putString("Selected", selection);
        }
    }

    private final void selectItemByName(String name) {
        if (this.pageScreen != null && ((ScrollContainer)this.pageScreen).userObject == this.currentItem) {
            ScrollContainer scrollContainer = this.pageScreen;
            if (name.equals(this.currentItem.key)) {
                scrollContainer.scrollToStart();
                return;
            }
            int size = scrollContainer.size();
            for (int i = 0; i < size; ++i) {
                UiComponent component;
                if ((component = scrollContainer.getChild(i)) == null) continue;
                AppNode item = null;
                Object userObject;
                if ((userObject = component.userObject) != null && userObject instanceof AppNode) {
                    item = (AppNode)userObject;
                }
                if (item == null) continue;
                String itemKey;
                if ((itemKey = item.key) == null) {
                    itemKey = new StringBuffer().append("ygop://item_#").append(String.valueOf(i)).toString();
                }
                if (!name.equals(itemKey)) continue;
                scrollContainer.setFocusIndex(i);
                return;
            }
        }
    }

    // action format: "<opcode><scope>:<tag>;...;<comma separated fields>"
    private static final void runAction(String action) {
        // Passes trace records to TraceLog: 'P' goes to recordPut and 'F' to recordField, and any
        // other opcode is ignored. Example "Pshop:open;x;a,b" gives scope "shop", tag "open" and
        // fields {a, b}.
        String[] parts;
        String head;
        if (action != null && (parts = BrowserScreen.splitSemicolon(action)) != null && parts.length >= 1 && (head = parts[0]) != null && head.length() > 0) {
            char opcode = head.charAt(0);
            String tag;
            int sepIndex = (tag = head.substring(1)).indexOf(58);
            String scope = null;
            String[] fields = null;

            // Without a ':' (58) the whole remainder is the tag, the scope stays null and no
            // fields are parsed.
            if (sepIndex >= 0) {
                scope = tag.substring(0, sepIndex);
                tag = tag.substring(sepIndex + 1);
            }

            String fieldList;
            // Fields come from the third ';' part only; the second part is not read.
            if (scope != null && parts.length >= 2 && parts.length >= 3 && (fieldList = parts[2]) != null) {
                fields = BrowserScreen.splitComma(fieldList);
            }

            if (opcode == 'P') {
                TraceLog.recordPut(scope, tag, fields);
                return;
            }
            if (opcode == 'F') {
                TraceLog.recordField(scope, tag, fields);
            }
        }
    }

    // Focuses the first required field that is still empty, preferring one at or after the current focus.
    private static boolean focusFirstEnabled(ScrollContainer scrollContainer) {
        // beforeFocused turns false at the focused index. The first missing required field at or
        // after the focus wins at once; otherwise the earliest one before the focus is kept. With
        // focus 3 and empty required fields at 1 and 5, index 5 gets focus; with only 1 missing,
        // index 1 does.
        boolean beforeFocused = true;
        int focusIndex = scrollContainer.focusIndex;
        int target = -1;
        int size = scrollContainer.size();
        for (int i = 0; i < size; ++i) {
            UiComponent component;
            if ((component = scrollContainer.getChild(i)) == null) continue;
            AppNode item = null;
            Object userObject;
            if ((userObject = component.userObject) != null && userObject instanceof AppNode) {
                item = (AppNode)userObject;
            }
            if (item == null) continue;
            if (i == focusIndex) {
                beforeFocused = false;
            }
            boolean enabledCandidate = true;
            if (item.level == 6) {
                String text;
                // An empty text field counts as missing unless the first hint part contains 'O'
                // (79); a list with no selection follows the same rule.
                if ((text = item.getString("Text")) == null || text.length() <= 0) {
                    boolean optional = false;
                    String[] parts;
                    String flags;
                    if ((parts = BrowserScreen.splitSemicolon(item.hint)) != null && parts.length >= 1 && (flags = parts[0]) != null && flags.length() > 0 && flags.indexOf(79) >= 0) {
                        optional = true;
                    }
                    if (!optional) {
                        enabledCandidate = false;
                    }
                }
            } else if (item.level == 7 && item.getSelected() == null) {
                boolean optional = false;
                String[] parts;
                String flags;
                if ((parts = BrowserScreen.splitSemicolon(item.hint)) != null && parts.length >= 1 && (flags = parts[0]) != null && flags.length() > 0 && flags.indexOf(79) >= 0) {
                    optional = true;
                }
                if (!optional) {
                    enabledCandidate = false;
                }
            }
            if (!enabledCandidate) {
                if (!beforeFocused) {
                    target = i;
                    break;
                }
                if (target < 0) {
                    target = i;
                }
            }
        }
        // Returns true only when focus moved, which dispatchAction treats as consuming the action.
        if (target >= 0) {
            scrollContainer.setFocusIndex(target);
            return true;
        }
        return false;
    }

    /**
     * Routes a link target after recording its trace string. The exit scheme ends the dialog, the
     * openurl scheme opens its decoded URL parameter outside this screen, and any other URL
     * focuses an item, runs an action or navigates.
     */
    private final void handleUrl(String url, boolean backFlag, boolean secureFlag, AppNode item, String traceAction, NodeTree action) {
        BrowserScreen.runAction(traceAction);
        if (url.startsWith("ygoc://exit")) {
            if (this.listener != null) {
                String query;
                String type = BrowserScreen.getQueryParam(query = BrowserScreen.getQuery(url), "TYPE");
                // Collects numbered parameters "1" to "9", decoded, and trims the array to the
                // highest one present; gaps stay null. Example "?TYPE=x&1=a&3=b" gives type "x"
                // and {"a", null, "b"}; with no numbers the results are null.
                String[] params = new String[9];
                String[] results = null;
                int count = 0;
                for (int i = 0; i < params.length; ++i) {
                    String value;
                    if ((value = BrowserScreen.getQueryParam(query, String.valueOf(i + 1))) != null) {
                        params[i] = BrowserScreen.urlDecode(value);
                        count = i + 1;
                    }
                }
                if (count > 0) {
                    results = new String[count];
                    System.arraycopy(params, 0, results, 0, count);
                }
                this.listener.handleDialogResult(this, type, results);
                return;
            }
        } else if (url.startsWith("ygoc://openurl")) {
            String target;
            if ((target = BrowserScreen.getQueryParam(BrowserScreen.getQuery(url), "URL")) != null) {
                YGo.instance.openUrl(BrowserScreen.urlDecode(target), false, null);
                return;
            }
        } else {
            // With an action, an enabled one only focuses the item named by url on this page,
            // while any other is requested through navigateItem.
            if (action != null) {
                if (action.enabled) {
                    this.selectItemByName(url);
                    return;
                }
                this.navigateItem(item, action);
                return;
            }
            boolean navigate = true;
            if (url != null) {
                // Internal item links move focus instead of loading a page.
                if (url.startsWith("ygop://item_")) {
                    this.selectItemByName(url);
                    navigate = false;
                } else {
                    String target;
                    if (!secureFlag && url.startsWith("ygo://b") && (target = BrowserScreen.getQueryParam(BrowserScreen.getQuery(url), "URL")) != null && target.startsWith("https")) {
                        secureFlag = true;
                    }
                }
            }
            if (navigate) {
                this.navigate(url, backFlag, secureFlag, null, true);
            }
        }
    }

    /**
     * Closes the overlay shown in scrollContainer, but only when it was built as closable. Its
     * node is released if it fills the overlay slot, and a level 3 node is marked "Closed" so
     * buildScreen skips it when the parent page is rebuilt.
     */
    private final void handleClosed(ScrollContainer scrollContainer) {
        AppNode item = null;
        Object userObject;
        if ((userObject = scrollContainer.userObject) != null && userObject instanceof AppNode) {
            item = (AppNode)userObject;
        }
        if (item != null && this.overlayClosable) {
            if (this.overlayItem == item) {
                this.manager.release(this.overlayItem);
                this.overlayItem = null;
            }
            this.dismissOverlay();
            if (item.level == 3) {
                item.putBoolean("Closed", Boolean.TRUE);
            }
        }
    }

    /**
     * Runs one entry of a node's action bundle. The selection is saved first so the page can be
     * restored later, and only entries of type 14 with a resource act.
     */
    private final void dispatchAction(ScrollContainer scrollContainer, AppNode owner, FormItem formItem) {
        if (formItem != null) {
            this.publishSelection(scrollContainer);
            NodeTree action;
            if (formItem.type == 14 && (action = formItem.getResource()) != null) {
                Record target = action.root;
                String url = null;
                String description = null;
                if (target != null) {
                    url = target.title;
                    description = target.description;
                }
                boolean handled = false;
                // A locked action first looks for an empty required field; if one receives focus,
                // the action stops there.
                if (action.locked && BrowserScreen.focusFirstEnabled(scrollContainer)) {
                    handled = true;
                }
                if (!handled) {
                    // Following a link from the overlay closes the overlay first.
                    if (this.overlayScreen != null && scrollContainer == this.overlayScreen) {
                        this.handleClosed(scrollContainer);
                    }
                    if (url != null) {
                        this.handleUrl(url, this.backNavigation, target.enabled, owner, description, action);
                        return;
                    }
                    // An enabled action without a URL ends the dialog with no result when no page
                    // is shown behind this screen.
                    if (action.enabled && this.currentItem == null && this.listener != null) {
                        this.listener.handleDialogResult(this, null, null);
                    }
                }
            }
        }
    }

    /**
     * Looks action up in the node's bundle, falling back to the "Default" entry; nothing happens
     * without a bundle or a match.
     */
    private final void dispatchNamed(ScrollContainer scrollContainer, AppNode owner, String action) {
        Bundle bundle;
        if (owner != null && (bundle = owner.dataD) != null) {
            FormItem entry = null;
            if (action != null) {
                entry = bundle.find(action);
            }
            if (entry == null) {
                entry = bundle.find("Default");
            }
            if (entry != null) {
                this.dispatchAction(scrollContainer, owner, entry);
            }
        }
    }

    /**
     * Unlike dispatchNamed there is no "Default" fallback: a name the bundle lacks is taken as a
     * URL and passed to handleUrl with the node's enabled flag.
     */
    private final void dispatchNamedOrDefault(ScrollContainer scrollContainer, AppNode owner, String action) {
        Bundle bundle;
        if (owner != null && (bundle = owner.dataD) != null) {
            FormItem entry = null;
            if (action != null) {
                entry = bundle.find(action);
            }
            if (entry != null) {
                this.dispatchAction(scrollContainer, owner, entry);
                return;
            }
        }
        this.handleUrl(action, this.backNavigation, owner.enabled, owner, null, null);
    }

    /**
     * Selection handler for containers. Events from the error, command-menu and loading screens
     * are ignored, since those act only through their commands. The widget's value is saved first;
     * a selected link in rich text goes to dispatchNamedOrDefault, and any other node widget runs
     * its "Default" entry. Input stays locked throughout, exceptions are swallowed and the result
     * is always true.
     */
    public final boolean accepts(ScrollContainer scrollContainer, UiComponent component) {
        Object object = this.lock;
        synchronized (object) {
            try {
                GameCanvas.getInstance().lockInput();
                if ((this.errorScreen == null || scrollContainer != this.errorScreen) && (this.commandScreen == null || scrollContainer != this.commandScreen) && (this.loadingScreen == null || scrollContainer != this.loadingScreen)) {
                    AppNode item = null;
                    Object userObject;
                    if (component != null && (userObject = component.userObject) != null && userObject instanceof AppNode) {
                        item = (AppNode)userObject;
                    }
                    this.updateItemState(component);
                    boolean handleNamed = true;
                    if (component instanceof RichText) {
                        String url;
                        RichText richTextComponent;
                        if ((url = (richTextComponent = (RichText)component).getSelectedLinkTarget()) != null) {
                            handleNamed = false;
                            this.publishSelection(scrollContainer);
                            this.dispatchNamedOrDefault(scrollContainer, item, url);
                        }
                    } else if (item == null) {
                        // A non-rich widget with no node has nothing to dispatch.
                        handleNamed = false;
                    }
                    if (handleNamed) {
                        this.dispatchNamed(scrollContainer, item, (String) null);
                    }
                }
            } catch (Throwable throwable) {
            }
            finally {
                GameCanvas.getInstance().unlockInput();
            }
        }
        return true;
    }

    /**
     * Only commands made by addCommand carry the {node, container} payload, and anything else is
     * ignored. The focused widget's value is saved, then the node's "LongHold" entry runs on a
     * long press, falling back to "Default" as every other press does.
     */
    private final void handleCommand(Command command, boolean longHold) {
        Object userObject;
        Object[] pair;
        if (command instanceof GlyphCommand && (userObject = ((GlyphCommand)command).payload) != null && userObject instanceof Object[] && (pair = (Object[])userObject).length == 2) {
            Object node = pair[0];
            Object container = pair[1];
            if (node != null && container != null && node instanceof AppNode && container instanceof ScrollContainer) {
                this.updateItemState((UiComponent) null);
                String action = null;
                if (longHold) {
                    action = "LongHold";
                }
                this.dispatchNamed((ScrollContainer) container, (AppNode) node, action);
            }
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        Object lock = this.lock;
        synchronized (lock) {
            try {
                try {
                    GameCanvas.getInstance().lockInput();
                    if (this.retryCommand == null || command != this.retryCommand) {
                        if (this.closeCommand == null || command != this.closeCommand) {
                            if (this.okCommand == null || command != this.okCommand) {
                                if (this.cancelCommand == null || command != this.cancelCommand) {
                                    if (this.exitCommand == null || command != this.exitCommand) {
                                        this.handleCommand(command, MenuScreen.wasLongPressFired());
                                    } else if (this.manager.endUpdate(this.activeItem)) {
                                        this.dismissLoading();
                                        this.activeItem = null;
                                        this.activeAction = null;
                                        if (this.currentItem == null && this.listener != null) {
                                            this.listener.handleDialogResult(this, null, null);
                                        }
                                    }
                                } else {
                                    // Cancel in the confirmation menu just removes the menu.
                                    this.dismissCommandMenu();
                                }
                            } else {
                                // Ok in the confirmation menu removes it and ends the dialog with
                                // no result.
                                this.dismissCommandMenu();
                                if (this.listener != null) {
                                    this.listener.handleDialogResult(this, null, null);
                                }
                            }
                        } else {
                            // Close on the error dialog: with no widget ever focused the dialog
                            // ends at once; otherwise the confirmation menu opens.
                            this.dismissError();
                            if (this.lastFocus == null) {
                                if (this.listener != null) {
                                    this.listener.handleDialogResult(this, null, null);
                                }
                            } else {
                                this.showCommandMenu();
                            }
                        }
                    } else {
                        // Retry: pause is called on the manager when the error allowed retrying,
                        // the dialog is removed, and an active request is made again, by action or
                        // by key, under a fresh loading screen.
                        if (this.retryable) {
                            this.manager.pause();
                        }
                        this.dismissError();
                        if (this.activeItem != null) {
                            this.showLoading();
                            if (this.activeAction != null) {
                                this.manager.getOrCreateEntryFor(this.currentArgs, this.activeOwner, this.activeAction);
                            } else {
                                this.manager.getOrCreateEntry(this.currentArgs, this.activeItem.key, this.activeItem.enabled);
                            }
                            this.manager.commitPending();
                        }
                    }
                }
                catch (Throwable t) {
                }
            }
            finally {
                GameCanvas.getInstance().unlockInput();
            }
        }
    }

    /**
     * Focus-change handler. Visible rows are refreshed and queued image requests committed; then
     * the old focus's value is saved before lastFocus switches to the new widget, whose value is
     * saved too.
     */
    public final void onUpdate(ScrollContainer scrollContainer, UiComponent component) {
        if (component != null) {
            Object lock = this.lock;
            synchronized (lock) {
                scrollContainer.refreshVisible();
                this.flushDisplay();
                AppNode item = null;
                Object userObject = component.userObject;
                if (userObject != null && userObject instanceof AppNode) {
                    item = (AppNode) userObject;
                }
                if (item != null) {
                    // Must run before lastFocus changes, because a null argument means the
                    // previous focus.
                    this.updateItemState((UiComponent)null);
                    this.lastFocus = component;
                    this.updateItemState(component);
                }
            }
        }
    }

    /**
     * Saves the focused widget's value when the container's flag changes; flagValue itself is not
     * read.
     */
    public final void onFlagChanged(ScrollContainer scrollContainer, boolean flagValue) {
        Object lock = this.lock;
        synchronized (lock) {
            this.updateItemState((UiComponent)null);
        }
    }

    /**
     * Builds the separator for a level 4 node from hint "<style>;<visible>;<options>". A second
     * part of 0 hides it, 'G' sets grid mode, and the first of 'S', 'T', 'L', 'B' checked in that
     * order picks format 2, 4, 1 or 8, with 2 as default. Example "3;0;GT" gives style 3, hidden,
     * grid, format 4.
     */
    private static UiComponent createChoice(AppNode item) {
        int styleCode = -1;
        boolean hidden = false;
        boolean grid = false;
        int format = 0;
        String[] parts;
        if ((parts = BrowserScreen.splitSemicolon(item.hint)) != null && parts.length >= 1) {
            styleCode = BrowserScreen.parseIntOrDefault(parts[0]);
            if (parts.length >= 2) {
                hidden = BrowserScreen.parseIntOrDefault(parts[1]) == 0;
                String options;
                if (parts.length >= 3 && (options = parts[2]) != null && options.length() > 0) {
                    if (options.indexOf(71) >= 0) {
                        grid = true;
                    }
                    if (options.indexOf(83) >= 0) {
                        format = 2;
                    } else if (options.indexOf(84) >= 0) {
                        format = 4;
                    } else if (options.indexOf(76) >= 0) {
                        format = 1;
                    } else if (options.indexOf(66) >= 0) {
                        format = 8;
                    }
                }
            }
        }
        if (format == 0) {
            format = 2;
        }
        SeparatorWidget separator = new SeparatorWidget(format, styleCode);
        if (hidden) {
            separator.setVisible(false);
        }
        if (grid) {
            separator.setGrid(-1, 2);
        }
        return separator;
    }

    // hint: "<flags>;<input modes>;<initial mode>;<max length>"
    private final UiComponent createItemWidget(AppNode node, ScrollContainer parent) {
        // Flags: 'S' gives 1, 'O' adds 128, 'D' adds 512. Modes: 'F' 2, 'U' 8, 'L' 4, 'N' 16. The
        // initial mode applies only if its mode is allowed, and the max length defaults to 1024.
        // Example "O;FN;N;20" gives flags 128, modes 18, initial mode 16, length 20 and
        // constraints 146.
        String iconUrl = node.iconUrl;
        String hint = node.description;
        String text = node.getString("Text");
        String placeholder = node.getEmptyText();
        GlyphCommand[] commands = null;
        FormItem list = node.getList();
        Vector children = null;
        int flagsCode = 0;
        int customInput = 0;
        int inputMode = -1;
        int maxLength = 1024;
        String[] cached;
        if ((cached = BrowserScreen.splitSemicolon(node.hint)) != null && cached.length >= 1) {
            String flags;
            if ((flags = cached[0]) != null && flags.length() > 0) {
                if (flags.indexOf(83) >= 0) {
                    flagsCode = 1;
                }
                if (flags.indexOf(79) >= 0) {
                    flagsCode |= 128;
                }
                if (flags.indexOf(68) >= 0) {
                    flagsCode |= 512;
                }
            }
            if (cached.length >= 2) {
                String modes;
                if ((modes = cached[1]) != null && modes.length() > 0) {
                    if (modes.indexOf(70) >= 0) {
                        customInput = 2;
                    }
                    if (modes.indexOf(85) >= 0) {
                        customInput |= 8;
                    }
                    if (modes.indexOf(76) >= 0) {
                        customInput |= 4;
                    }
                    if (modes.indexOf(78) >= 0) {
                        customInput |= 16;
                    }
                }
                // With no recognised mode letter the modes fall back to 14, that is 2 | 4 | 8.
                if (customInput == 0) {
                    customInput |= 14;
                }
                if (cached.length >= 3) {
                    String initial;
                    if ((initial = cached[2]) != null && initial.length() > 0) {
                        if (initial.equals("F")) {
                            if ((customInput & 2) != 0) {
                                inputMode = 2;
                            }
                        } else if (initial.equals("U")) {
                            if ((customInput & 8) != 0) {
                                inputMode = 8;
                            }
                        } else if (initial.equals("L")) {
                            if ((customInput & 4) != 0) {
                                inputMode = 4;
                            }
                        } else if (initial.equals("N") && (customInput & 0x10) != 0) {
                            inputMode = 16;
                        }
                    }
                    int maxLength2;
                    if (cached.length >= 4 && (maxLength2 = BrowserScreen.parseIntOrDefault(cached[3])) > 0) {
                        maxLength = maxLength2;
                    }
                }
            }
        }
        // Repeats the fallback for hints too short to reach the modes part.
        if (customInput == 0) {
            customInput |= 14;
        }
        int constraints = flagsCode | customInput;
        // Missing text becomes empty, and text longer than the limit is cut: 30 chars with a limit
        // of 20 keep the first 20.
        if (text == null) {
            text = "";
        } else if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        // List entries of type 9 are collected as options; when any exist a VoiceTextField is
        // built instead of a TextInputField.
        if (list != null) {
            do {
                String option;
                if (list.type == 9 && (option = list.getString()) != null) {
                    if (children == null) {
                        children = new Vector<>(8);
                    }
                    children.addElement(option);
                }
            } while ((list = list.parent) != null);
        }
        // Level 11 children become commands attached to the field.
        for (AppNode child = node.firstChild; child != null; child = child.nextSibling) {
            if (child.level == 11) {
                commands = this.addCommand(commands, child, parent);
            }
        }
        if (children != null) {
            UiComponent[] options = new UiComponent[children.size()];
            children.copyInto(options);
            VoiceTextField tf = new VoiceTextField(text, options, 4, new RichText(iconUrl, null, VoiceTextField.textType, -1, 256), customInput);
            if (commands != null) {
                tf.setCommandListener(commands, this);
            }
            return tf;
        }
        // Plain input gets the combined constraints, the initial mode, the node's empty text as
        // placeholder and its description as hint text.
        TextInputField inputItem = new TextInputField(maxLength, iconUrl, text, constraints);
        if (commands != null) {
            inputItem.setCommands(commands, this);
        }
        if (inputMode >= 0) {
            inputItem.setInputMode(inputMode);
        }
        if (placeholder != null) {
            inputItem.placeholder = placeholder;
        }
        if (hint != null) {
            inputItem.setHintText(hint);
        }
        return inputItem;
    }

    /**
     * Picks the widget by node level: 9 and 10 give check boxes of type 2 and 4, 4 a separator, 6
     * a text input, 5 and 8 rich text, 7 a choice list; other levels give null, so buildScreen
     * adds nothing. Each widget keeps its node in userObject, which is how the callbacks find the
     * node again.
     */
    private final UiComponent createWidget(AppNode node, ScrollContainer parent) {
        UiComponent component = null;

        switch (node.level) {
            case 9: {
                component = BrowserScreen.createCheckBox(node, 2);
                break;
            }
            case 4: {
                component = BrowserScreen.createChoice(node);
                break;
            }
            case 6: {
                component = this.createItemWidget(node, parent);
                break;
            }
            case 10: {
                component = BrowserScreen.createCheckBox(node, 4);
                break;
            }
            case 8:
            case 5: {
                component = this.createRichText(node);
                break;
            }
            case 7: {
                component = BrowserScreen.createGroup(node);
                break;
            }
            default: {
                break;
            }
        }

        if (component != null) {
            component.userObject = node;
            BrowserScreen.runAction(node.url);
        }

        return component;
    }

    /**
     * Builds a choice widget listing every entry text of a level 7 node. The preselected entry is
     * matched by name when the selection has a non-empty name, otherwise by equal text, and the
     * first match wins. With entries "a" and "b" and a selection named "b", index 1 is selected.
     * The caption falls back to the matched text, then the empty text, then "".
     */
    private static UiComponent createGroup(AppNode owner) {
        String caption = owner.iconUrl;
        String title = null;
        String emptyText = owner.getEmptyText();
        FormItem selected = owner.getSelected();
        String selectedLabel = null;
        boolean matchByName = false;
        FormItem itemsHead = owner.getList();
        int selectionIndex = -1;
        UiComponent[] suggestions = null;
        if (itemsHead != null) {
            if (selected != null) {
                if ((selectedLabel = selected.name) != null && selectedLabel.length() != 0) {
                    matchByName = true;
                } else {
                    selectedLabel = selected.getString();
                }
            }
            Vector richTexts = new Vector<>();

            do {
                String item;
                // Null entry texts show as empty strings, so indexes stay aligned with the entry
                // chain.
                if ((item = itemsHead.getString()) == null) {
                    item = "";
                }

                if (selectedLabel != null && selectionIndex < 0) {
                    if (matchByName) {
                        if (selectedLabel.equals(itemsHead.name)) {
                            selectionIndex = richTexts.size();
                            title = item;
                        }
                    } else if (selectedLabel.equals(item)) {
                        selectionIndex = richTexts.size();
                        title = item;
                    }
                }
                richTexts.addElement(new RichText(item, null, VoiceTextField.wordType, -1, 1));
            } while ((itemsHead = itemsHead.parent) != null);

            suggestions = new UiComponent[richTexts.size()];
            richTexts.copyInto(suggestions);
        }

        if (title == null) {
            title = emptyText;
        }
        if (title == null) {
            title = "";
        }
        if (suggestions == null) {
            suggestions = new UiComponent[0];
        }
        if (caption == null) {
            caption = title;
        }

        VoiceTextField widget = new VoiceTextField(new RichText(caption, null, VoiceTextField.textType, -1, 256), suggestions);
        if (selectionIndex >= 0) {
            widget.selectSuggestion(selectionIndex);
        }

        return widget;
    }

    /**
     * Check box labelled with the node's text; a missing or false "Checked" value leaves it
     * unchecked.
     */
    private static UiComponent createCheckBox(AppNode node, int type) {
        String iconUrl = node.iconUrl;
        Boolean checked = node.getBoolean("Checked");

        if (iconUrl == null) {
            iconUrl = "";
        }

        SelectionItem checkBox = new SelectionItem(iconUrl, type);
        checkBox.setChecked(checked != null && checked.booleanValue());
        checkBox.setNumber(1);
        return checkBox;
    }

    // hint: "<command type>;<priority>;<placement>"
    private final GlyphCommand[] addCommand(GlyphCommand[] commands, AppNode node, ScrollContainer parent) {
        // Creates one command for a level 11 node and returns a copy of commands grown by one, so
        // call order is command order. Types equal the lcdui Command constants of the same names,
        // with 8 (ITEM) as default; a negative priority keeps 0, and placement 'N', 'P', 'C' gives
        // 1, 0, 2, otherwise -1.
        String label = node.iconUrl;
        String[] parts = BrowserScreen.splitSemicolon(node.hint);
        int type = 8;
        int placement = -1;
        int priority = 0;
        if (parts != null && parts.length >= 1) {
            String kind;
            if ((kind = parts[0]) != null) {
                if (kind.equals("BACK")) {
                    type = 2;
                } else if (kind.equals("CANCEL")) {
                    type = 3;
                } else if (kind.equals("EXIT")) {
                    type = 7;
                } else if (kind.equals("HELP")) {
                    type = 5;
                } else if (kind.equals("OK")) {
                    type = 4;
                } else if (kind.equals("SCREEN")) {
                    type = 1;
                } else if (kind.equals("STOP")) {
                    type = 6;
                }
            }
            if (parts.length >= 2) {
                int value;
                if ((value = BrowserScreen.parseIntOrDefault(parts[1])) >= 0) {
                    priority = value;
                }
                String position;
                if (parts.length >= 3 && (position = parts[2]) != null) {
                    if (position.equals("N")) {
                        placement = 1;
                    } else if (position.equals("P")) {
                        placement = 0;
                    } else if (position.equals("C")) {
                        placement = 2;
                    }
                }
            }
        }
        // An empty label comes from the default back command for BACK, or from the token table for
        // CANCEL, EXIT, OK and HELP; other types stay blank.
        if (label == null || label.length() == 0) {
            if (type == 2) {
                label = BaseScreen.backCommand.getLabel();
            } else if (type == 3) {
                label = TokenTable.tokenTable[43];
            } else if (type == 7) {
                label = TokenTable.tokenTable[47];
            } else if (type == 4) {
                label = TokenTable.tokenTable[51];
            } else if (type == 5) {
                label = TokenTable.tokenTable[61];
            } else {
                label = "";
            }
        }
        // Only nodes without an action bundle get a default: BACK returns to the page recorded in
        // currentArgs, or exits when there is none, and EXIT always exits.
        if (node.dataD == null) {
            boolean exit = false;
            if (type == 2) {
                if (this.currentArgs == null) {
                    exit = true;
                } else {
                    Bundle bundle = new Bundle();
                    NodeTree action;
                    (action = new NodeTree()).root = new Record((String) this.currentArgs[0], ((Boolean) this.currentArgs[1]).booleanValue());
                    bundle.append(new FormItem("Default", action));
                    node.setDataD(bundle);
                }
            } else if (type == 7) {
                exit = true;
            }
            if (exit) {
                Bundle bundle = new Bundle();
                NodeTree action;
                (action = new NodeTree()).root = new Record("ygoc://exit", false);
                bundle.append(new FormItem("Default", action));
                node.setDataD(bundle);
            }
        }
        GlyphCommand[] result;
        if (commands != null && commands.length != 0) {
            GlyphCommand[] grown = new GlyphCommand[commands.length + 1];
            System.arraycopy(commands, 0, grown, 0, commands.length);
            result = grown;
        } else {
            result = new GlyphCommand[1];
        }
        GlyphCommand command;
        (command = new GlyphCommand(label, type, priority, placement)).payload = new Object[]{node, parent};
        result[result.length - 1] = command;
        return result;
    }

    /**
     * Fills scrollContainer from node's children and wires it to this object. Level 11 children
     * become commands, the first level 3 child not marked "Closed" is built as an overlay and
     * returned, and every other child that yields a widget is added. State saved by
     * publishSelection is restored into extraData.
     */
    private final ScrollContainer buildScreen(ScrollContainer scrollContainer, AppNode node, String backUrl, boolean addBack, boolean trackTimed, String options) {
        int index = 0;
        int targetIndex = -1;
        AppNode child = node.firstChild;
        ScrollContainer overlay = null;
        GlyphCommand[] commands = null;
        GlyphCommand firstCommand = null;
        String selectedKey = node.getString("Selected");
        Object[] saved = null;
        if (selectedKey != null) {
            String[] parts = BrowserScreen.splitList(selectedKey, ';');
            selectedKey = null;
            if (parts != null) {
                if (parts.length >= 1) {
                    selectedKey = parts[0];
                }
                if (parts.length >= 3) {
                    String first = parts[1];
                    String second = parts[2];
                    if (first != null && first.length() > 0 && second != null && second.length() > 0) {
                        int value1 = BrowserScreen.parseIntOrDefault(first);
                        int value2 = BrowserScreen.parseIntOrDefault(second);
                        if (value1 >= 0 && value2 >= 0) {
                            (saved = new Object[3])[0] = new Integer(value1);
                            saved[1] = new Integer(value2);
                            int value3;
                            if (parts.length >= 4 && (value3 = BrowserScreen.parseIntOrDefault(parts[3])) >= 0) {
                                saved[2] = new Integer(value3);
                            }
                        }
                    }
                }
            }
        }
        // Children are taken in order; index counts only added widgets, matching the positions
        // used in generated item names.
        for (; child != null; child = child.nextSibling) {
            if (child.level == 11) {
                commands = this.addCommand(commands, child, scrollContainer);
                if (firstCommand == null) {
                    firstCommand = commands[0];
                }
            } else if (child.level == 3) {
                Boolean closed;
                // Only the first open overlay is built; later level 3 children are skipped.
                if (overlay == null && ((closed = child.getBoolean("Closed")) == null || !closed.booleanValue())) {
                    overlay = this.createScreen(child, node.key);
                }
            } else {
                UiComponent bodyWidget;
                if ((bodyWidget = this.createWidget(child, scrollContainer)) != null) {
                    scrollContainer.addChild(bodyWidget);
                    if (selectedKey != null) {
                        String key;
                        if ((key = child.key) == null) {
                            key = new StringBuffer().append("ygop://item_#").append(String.valueOf(index)).toString();
                        }
                        if (selectedKey.equals(key)) {
                            targetIndex = index;
                            selectedKey = null;
                        }
                    }
                    index += 1;
                }
            }
        }
        // A screen without commands gets a synthetic BACK node, added to node so a rebuild meets
        // it as an ordinary level 11 child. With backUrl its action is enabled, so choosing it
        // focuses backUrl instead of loading; without backUrl addCommand supplies the default back
        // target.
        if (commands == null && addBack) {
            AppNode back;
            (back = new AppNode(11)).setHint("BACK");
            if (backUrl != null) {
                NodeTree action;
                (action = new NodeTree()).root = new Record(backUrl, false);
                action.enable();
                FormItem entry = new FormItem("Default", action);
                Bundle bundle;
                (bundle = new Bundle()).append(entry);
                back.setDataD(bundle);
            }
            node.addChild(back);
            commands = this.addCommand(commands, back, scrollContainer);
        }
        // A key match overrides slot 1 of the restored state; with no saved numbers, slot 0
        // becomes -1 and slot 2 null.
        if (targetIndex >= 0) {
            if (saved == null) {
                (saved = new Object[3])[0] = new Integer(-1);
                saved[2] = null;
            }
            saved[1] = new Integer(targetIndex);
        }
        if (saved != null) {
            scrollContainer.extraData = saved;
        }
        BrowserScreen.runAction(node.url);
        scrollContainer.containerListener = this;
        ((UiComponent)scrollContainer).commandListener = this;
        // With DialogButtonsToTI set and 'T' (84) in the options, the container defers its
        // commands.
        if (AppConfig.DialogButtonsToTI && options != null && options.indexOf(84) >= 0) {
            scrollContainer.deferCommands = true;
        }
        scrollContainer.setCommands(commands);
        scrollContainer.userObject = node;
        // Only overlay builds record their first command, which a timed close later fires.
        if (trackTimed) {
            this.timedTarget = firstCommand;
        }
        return overlay;
    }

    // hint: "<spacing>;<B = persistent>;<A = closable, T = timed>;<D>;<options>"
    private final ScrollContainer createScreen(AppNode node, String backUrl) {
        // Builds an overlay container and sets the shared overlay flags, which the next
        // createScreen overwrites. Example "4;B;T;D;T" gives spacing 4, persistent, timed and
        // closable, layout flags 1 and options "T". Timed overlays get no synthetic back command.
        ScrollContainer scrollContainer = new ScrollContainer();
        boolean persistent = false;
        boolean timed = false;
        boolean closable = false;
        String options = null;
        int layoutMode = 0;
        int spacing = -1;
        String[] parts;
        if ((parts = BrowserScreen.splitSemicolon(node.hint)) != null && parts.length >= 1) {
            spacing = BrowserScreen.parseIntOrDefault(parts[0]);
            if (parts.length >= 2) {
                String part1;
                if ((part1 = parts[1]) != null && part1.length() > 0 && part1.equals("B")) {
                    persistent = true;
                }
                if (parts.length >= 3) {
                    String part2;
                    if ((part2 = parts[2]) != null && part2.length() > 0) {
                        if (part2.equals("A")) {
                            closable = true;
                        } else if (part2.equals("T")) {
                            timed = true;
                            closable = true;
                        }
                    }
                    if (parts.length >= 4) {
                        String part3;
                        if ((part3 = parts[3]) != null && part3.length() > 0 && part3.indexOf("D") >= 0) {
                            layoutMode = 1;
                        }
                        if (parts.length >= 5) {
                            options = parts[4];
                        }
                    }
                }
            }
        }
        if (spacing >= 0) {
            scrollContainer.setItemSpacing(spacing);
        }
        this.buildScreen(scrollContainer, node, backUrl, !timed, true, options);

        if (layoutMode != 0) {
            scrollContainer.layoutFlags = layoutMode;
        }
        // applyPending reads these flags when pushing and timing the overlay, and handleClosed
        // reads closable.
        this.overlayPersistent = persistent;
        this.overlayTimed = timed;
        this.overlayClosable = closable;

        return scrollContainer;
    }

    /**
     * Rebuilds the page for node from hint "<spacing>;<P|F>;<unused>;<options>". 'P' forces
     * backNavigation on and 'F' off, anything else keeps it. A heading, when given, replaces the
     * node's text as title.
     */
    private final void showPage(AppNode node, String emptyText, String heading) {
        ScrollContainer container = new ScrollContainer();
        String title = node.iconUrl;
        boolean backNav = this.backNavigation;
        String options = null;
        int spacing = -1;
        String[] parts = BrowserScreen.splitSemicolon(node.hint);
        if (heading != null) {
            title = heading;
        }
        if (parts != null && parts.length >= 1) {
            spacing = BrowserScreen.parseIntOrDefault(parts[0]);
            if (parts.length >= 2) {
                String mode;
                if ((mode = parts[1]) != null && mode.length() > 0) {
                    if (mode.equals("P")) {
                        backNav = true;
                    } else if (mode.equals("F")) {
                        backNav = false;
                    }
                }
                if (parts.length >= 3 && parts.length >= 4) {
                    options = parts[3];
                }
            }
        }

        if (spacing >= 0) {
            container.setItemSpacing(spacing);
        }

        // All previous screens, overlay included, are removed before building, so applyPending
        // must push the overlay again.
        this.resetScreens();
        ScrollContainer overlay = this.buildScreen(container, node, null, true, false, options);
        // emptyText is shown only when no child produced a widget.
        if (emptyText != null && container.getChild(0) == null) {
            container.addChild(new RichText(emptyText, null, -1, -1, 512));
        }

        container.setText(title);
        this.pageTitle = title;
        this.pageScreen = container;
        this.backNavigation = backNav;
        if (overlay != null) {
            this.overlayScreen = overlay;
        }
    }

    /**
     * Level 1 pages: the title is token 970, and the node's own text only appears when the page
     * has no widgets.
     */
    private final void showPageDefault(AppNode node) {
        this.showPage(node, node.iconUrl, TokenTable.tokenTable[970]);
    }

    /**
     * Shows a loading screen carrying a cancel command. Without a real page it is a full page from
     * BaseScreen.createPage, marked as owned and shown through refreshDisplay. Over an existing
     * page it is a small container pushed on the screen stack, titled with loadingTitle or token
     * 969.
     */
    private final void showLoading() {
        // Removes any earlier loading screen, so at most one exists.
        this.dismissLoading();
        if (this.loadingScreen == null) {
            String title = this.loadingTitle;
            this.exitCommand = new GlyphCommand(TokenTable.tokenTable[43], 3, 0, -1);
            if (this.pageScreen == null || this.pageScreen == this.emptyScreen) {
                String[] args = null;
                if (title != null) {
                    args = new String[]{title};
                }
                this.loadingOwned = true;
                GameCanvas.getInstance().lockInput();
                try {
                    this.loadingScreen = BaseScreen.createPage(9, args, false, null, null);
                    ((UiComponent)this.loadingScreen).commandListener = this;
                    this.loadingScreen.setCommands(new GlyphCommand[]{this.exitCommand});
                    BrowserScreen.refreshDisplay();
                }
                catch (Throwable t) {
                    return;
                }
                finally {
                    GameCanvas.getInstance().unlockInput();
                }
                return;
            }
            this.loadingOwned = false;
            this.loadingScreen = new ScrollContainer();
            this.loadingScreen.containerListener = this;
            ((UiComponent)this.loadingScreen).commandListener = this;
            if (title == null || title.length() <= 0) {
                title = TokenTable.tokenTable[969];
            }
            RichText text = new RichText(title, null, 4, -1, 512);
            this.loadingScreen.addChild(text);
            if (AppConfig.DialogButtonsToTI) {
                this.loadingScreen.deferCommands = true;
            }
            this.loadingScreen.setCommands(new GlyphCommand[]{this.exitCommand});
            this.loadingHandle = YGo.addScreenWithTimeout((UiComponent)this.loadingScreen, 1);
        }
    }

    private final ScrollContainer getEmptyScreen() {
        if (this.emptyScreen == null) {
            this.emptyScreen = new ScrollContainer();
        }
        return this.emptyScreen;
    }

    /**
     * Makes sure a page container exists, then shows the dialog only for a non-null message;
     * failures, even out of memory, are swallowed because callers use this inside their own error
     * handling.
     */
    private final void showError(String message, String detail, boolean retryable) {
        try {
            if (this.pageScreen == null) {
                this.pageScreen = this.getEmptyScreen();
            }
            if (message != null) {
                this.showErrorDialog(message, detail, retryable);
            }
        }
        catch (OutOfMemoryError e) {
        }
        catch (Throwable t) {
        }
    }

    /**
     * Rebuilds all screens for the current and overlay nodes. The old image requests are detached
     * first and released only at the end, after the new build has queued its own; old image cells
     * are invalidated and the update counter reset.
     */
    private final void applyPending() {
        Vector oldPending = this.pendingLoads;
        this.pendingLoads = null;
        if (this.loadedImages != null) {
            int size = this.loadedImages.size();
            for (int i = 0; i < size; ++i) {
                GridCell image = (GridCell)this.loadedImages.elementAt(i);
                image.invalidate();
            }
            this.loadedImages = null;
            this.loadFailures = 0;
        }
        if (this.currentItem != null) {
            int pageKind = this.currentItem.level;
            // Level 2 builds a page from the node's hint, level 1 a page with the default heading;
            // other levels leave the page screens as they were.
            if (pageKind == 2) {
                this.showPage(this.currentItem, null, null);
            } else if (pageKind == 1) {
                this.showPageDefault(this.currentItem);
            }
        }

        // If the page had no overlay child, the separate overlay node is built instead.
        if (this.overlayScreen == null && this.overlayItem != null) {
            this.overlayScreen = this.createScreen(this.overlayItem, (String) null);
        }
        if (this.pageScreen == null) {
            this.pageScreen = new ScrollContainer();
        }
        // Persistent overlays go through addScreenWithTimeout, others through addScreen. Timed
        // overlays close after 2500 ms, or 5000 ms when they have a command to fire on close.
        if (this.overlayScreen != null) {
            if (this.overlayPersistent) {
                this.overlayHandle = YGo.addScreenWithTimeout((UiComponent)this.overlayScreen, 1);
            } else {
                this.overlayHandle = YGo.addScreen(this.overlayScreen);
            }

            if (this.overlayTimed) {
                int timeout = 2500;
                if (this.timedTarget != null) {
                    timeout = 5000;
                }
                this.scheduleTimeout(timeout);
            }
        }
        // showPage removed the loading screen along with the other screens, so it is shown again
        // while a request is active.
        if (this.activeItem != null) {
            this.showLoading();
        }
        if (oldPending != null) {
            int size = oldPending.size();
            for (int i = 0; i < size; ++i) {
                this.manager.release((AppNode)oldPending.elementAt(i));
            }
        }
        // Commits the image requests queued during the build.
        this.flushDisplay();
    }

    /**
     * Builds the error dialog, dropping a detail that contains "Exception". While a request is
     * active the dialog adds a prompt, token 128 when retryable or 129 otherwise, with retry and
     * close commands; otherwise it has a single close command labelled by token 51.
     */
    private final void showErrorDialog(String message, String detail, boolean retryable) {
        this.dismissError();
        if (this.errorScreen == null) {
            this.errorScreen = new ScrollContainer();
            this.errorScreen.layoutFlags = 1;
            this.errorScreen.containerListener = this;
            ((UiComponent)this.errorScreen).commandListener = this;
            this.retryable = retryable;
            RichText text = new RichText(message, null, 4, -1, 512);
            this.errorScreen.addChild(text);
            if (detail != null && detail.indexOf("Exception") >= 0) {
                detail = null;
            }
            if (detail != null && detail.length() > 0) {
                RichText detailText = new RichText(detail, null, 4, -1, 512);
                this.errorScreen.addChild(detailText);
            }

            if (this.activeItem != null) {
                int itemIndex = 129;
                if (retryable) {
                    itemIndex = 128;
                }
                SeparatorWidget separator = new SeparatorWidget(2, -1);
                this.errorScreen.addChild(separator);
                RichText prompt = new RichText(TokenTable.tokenTable[itemIndex], null, 4, -1, 512);
                this.errorScreen.addChild(prompt);
                this.retryCommand = new GlyphCommand(TokenTable.tokenTable[55], 8, 0, -1);
                this.closeCommand = new GlyphCommand(TokenTable.tokenTable[50], 3, 0, -1);
                if (AppConfig.DialogButtonsToTI) {
                    this.errorScreen.deferCommands = true;
                }
                this.errorScreen.setCommands(new GlyphCommand[]{this.retryCommand, this.closeCommand});
            } else {
                this.closeCommand = new GlyphCommand(TokenTable.tokenTable[51], 3, 0, -1);
                if (AppConfig.DialogButtonsToTI) {
                    this.errorScreen.deferCommands = true;
                }
                this.errorScreen.setCommands(new GlyphCommand[]{this.closeCommand});
            }
            this.errorHandle = YGo.addScreenWithTimeout((UiComponent)this.errorScreen, 1);
        }
    }

    /**
     * Removes the dialog and clears its commands and retry flag; nothing changes when no dialog
     * exists.
     */
    private final void dismissError() {
        if (BrowserScreen.releaseScreen(this.errorScreen, this.errorHandle)) {
            this.errorHandle = -1;
            this.errorScreen = null;
            this.retryCommand = null;
            this.closeCommand = null;
            this.retryable = false;
        }
    }

    /**
     * Confirmation menu shown when an error is closed after a widget had focus; ok ends the dialog
     * and cancel returns to the page.
     */
    private final void showCommandMenu() {
        this.dismissCommandMenu();
        if (this.commandScreen == null) {
            this.commandScreen = new ScrollContainer();
            RichText text = new RichText(TokenTable.tokenTable[130], null, 4, -1, 512);
            this.commandScreen.addChild(text);
            this.okCommand = new GlyphCommand(TokenTable.tokenTable[55], 8, 0, -1);
            this.cancelCommand = new GlyphCommand(TokenTable.tokenTable[50], 3, 0, -1);
            this.commandScreen.containerListener = this;
            ((UiComponent)this.commandScreen).commandListener = this;
            this.commandScreen.setCommands(new GlyphCommand[]{this.okCommand, this.cancelCommand});
            this.commandHandle = YGo.addScreenWithTimeout((UiComponent)this.commandScreen, 1);
        }
    }

    private final void dismissCommandMenu() {
        if (BrowserScreen.releaseScreen(this.commandScreen, this.commandHandle)) {
            this.commandHandle = -1;
            this.commandScreen = null;
            this.okCommand = null;
            this.cancelCommand = null;
        }
    }

    /**
     * An owned full-page loading screen is closed through BaseScreen.closePage, a pushed one
     * removed by its handle; errors are swallowed.
     */
    private final void dismissLoading() {
        try {
            if (BrowserScreen.releaseScreen(this.loadingScreen, this.loadingHandle)) {
                if (this.loadingOwned) {
                    BaseScreen.closePage(this.loadingScreen, (BaseScreen)null);
                }
                this.loadingHandle = -1;
                this.loadingOwned = false;
                this.loadingScreen = null;
                this.exitCommand = null;
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Resets the overlay flags and timed target; the timeout fields remain, but run only acts on
     * them while an overlay is pushed.
     */
    private final void dismissOverlay() {
        if (BrowserScreen.releaseScreen(this.overlayScreen, this.overlayHandle)) {
            this.overlayHandle = -1;
            this.overlayScreen = null;
            this.overlayPersistent = false;
            this.overlayTimed = false;
            this.overlayClosable = false;
            this.timedTarget = null;
        }
    }

    /**
     * Removes all screens; the page is released with -1 because it is handed out through
     * getScreen, not pushed with a handle.
     */
    private final void resetScreens() {
        this.dismissCommandMenu();
        this.dismissError();
        this.dismissLoading();
        this.dismissOverlay();
        BrowserScreen.releaseScreen(this.pageScreen, -1);
        this.pageScreen = null;
    }

    /**
     * Removes a pushed container and detaches its listeners, commands and node, so late events
     * from it no longer reach this object; returns false only for null.
     */
    private static boolean releaseScreen(ScrollContainer scrollContainer, int handle) {
        if (scrollContainer != null) {
            if (handle >= 0) {
                YGo.removeScreen(handle);
            }
            scrollContainer.containerListener = null;
            ((UiComponent)scrollContainer).commandListener = null;
            scrollContainer.setCommands((Command[]) null);
            scrollContainer.userObject = null;
            return true;
        }
        return false;
    }

    /**
     * Load callback. For the active request, the loaded node or its replacement is queued for run
     * and the active node marked stale. A queued image node is added to deferredItems once. For
     * the shown page or overlay only a replacement is queued, and other nodes are ignored.
     */
    public final void onItemLoaded(AppNode item, AppNode replacement) {
        Object lock = this.lock;
        synchronized (lock) {
            if (this.activeItem == item) {
                if (replacement != null) {
                    this.nextItem = replacement;
                } else {
                    this.nextItem = item;
                }
                this.staleItem = this.activeItem;
                this.scheduleRun();
            } else if (this.currentItem != item && this.overlayItem != item) {
                int index;
                if (this.pendingLoads != null && (index = this.pendingLoads.indexOf(item)) >= 0) {
                    if (this.deferredItems == null) {
                        this.deferredItems = new Vector<>(8);
                    }
                    if (!this.deferredItems.contains(item)) {
                        this.deferredItems.addElement(item);
                        this.scheduleRun();
                    }
                }
            } else if (replacement != null) {
                this.nextItem = replacement;
                this.scheduleRun();
            }
        }
    }

    /**
     * Error callback. For the active request, an empty message becomes token 127 when critical or
     * 124 otherwise; immediate errors go to commandAction with the loading screen's cancel
     * command, others are stored for run. Errors of other nodes only drop a matching image
     * request.
     */
    public final void onItemError(AppNode node, String message, String detail, boolean critical, boolean immediate) {
        Object lock = this.lock;
        synchronized (lock) {
            if (this.activeItem == node) {
                if (message == null || message.length() == 0) {
                    if (critical) {
                        message = TokenTable.tokenTable[127];
                    } else {
                        message = TokenTable.tokenTable[124];
                    }
                }
                if (immediate) {
                    this.commandAction(this.exitCommand, null);
                } else {
                    this.pendingMessage = message;
                    this.pendingDetail = detail;
                    this.pendingCritical = critical;
                    this.scheduleRun();
                }
            } else {
                this.removePending(node);
            }
        }
    }

    /**
     * The active request ended without a new node, so run drops it and its loading screen; for
     * other nodes a matching image request is dropped.
     */
    public final void onItemReady(AppNode node) {
        Object lock = this.lock;
        synchronized (lock) {
            if (this.activeItem == node) {
                this.staleItem = this.activeItem;
                this.scheduleRun();
            } else {
                this.removePending(node);
            }
        }
    }

    /**
     * Makes the next run flush the manager and repaint if image updates are waiting.
     */
    public final void requestRedraw() {
        Object lock = this.lock;
        synchronized (lock) {
            this.refreshRequested = true;
            this.scheduleRun();
        }
    }

    /**
     * Commits image requests only when fetchImage queued new ones and some still wait, clearing
     * the flag so the commit happens once.
     */
    private final void flushDisplay() {
        if (this.pendingDisplay && this.pendingLoads != null && this.pendingLoads.size() > 0) {
            this.pendingDisplay = false;
            this.manager.commitPending();
        }
    }

    /**
     * Releases the node's request reference and drops it from the list; nodes not in the list are
     * ignored.
     */
    private final void removePending(AppNode item) {
        int index;
        if (this.pendingLoads != null && (index = this.pendingLoads.indexOf(item)) >= 0) {
            this.manager.release(item);
            this.pendingLoads.removeElementAt(index);
        }
    }

    /**
     * Starts a countdown that run checks, reposting itself until millis have passed.
     */
    private final void scheduleTimeout(int millis) {
        this.timeoutStart = System.currentTimeMillis();
        this.timeoutMillis = millis;
        this.scheduleRun();
    }

    /**
     * Posts this object to the UI thread at most once until run clears runScheduled at its start.
     * The monitor is reentrant, so callers already holding the lock are fine, and the post itself
     * happens outside the block.
     */
    private final void scheduleRun() {
        Object lock = this.lock;
        synchronized (lock) {
            if (this.runScheduled) {
                return;
            }
            this.runScheduled = true;
        }
        YGo.postToUi(this);
    }

    /**
     * Clears the current message and refreshes the displayed content.
     */
    private static void refreshDisplay() {
        YGo.setCurrentMessage(null);
        YGo.updateContent();
    }

    /**
     * Applies on the UI thread everything the callbacks recorded, in order: timed overlay close,
     * dropping a finished request, arrived images, a loaded node, a pending error and a redraw
     * request. Input is locked only once something visible changes. The finally block shows any
     * error, unlocks, flushes the manager when needed and reposts while a timeout still runs.
     */
    public final void run() {
        String message = null;
        String detail = null;
        boolean critical = false;
        boolean inputLocked = false;
        boolean navigated = false;
        boolean repaint = false;
        boolean refresh = false;
        boolean flush = false;
        boolean reschedule = false;
        Object lock = this.lock;
        synchronized (lock) {
            try {
                // Cleared first, so callbacks arriving during this run schedule another one.
                this.runScheduled = false;
                if (this.timeoutMillis > 0) {
                    // Once the time has passed, the overlay closes and its first command fires as
                    // if chosen; before that, run only reposts itself.
                    if (System.currentTimeMillis() - this.timeoutStart >= (long)this.timeoutMillis) {
                        if (this.overlayScreen != null && this.overlayHandle >= 0) {
                            inputLocked = true;
                            GameCanvas.getInstance().lockInput();
                            GlyphCommand target = this.timedTarget;
                            this.timeoutStart = 1L;
                            this.timeoutMillis = -1;
                            this.handleClosed(this.overlayScreen);
                            if (target != null) {
                                this.handleCommand(target, false);
                            }
                        }
                    } else {
                        reschedule = true;
                    }
                }
                // A reference is taken before the node is stored in a slot below, matching the
                // release done when that slot is later replaced.
                if (this.nextItem != null) {
                    this.manager.retain(this.nextItem);
                }
                // staleItem equals activeItem only after the loader finished the active request;
                // the loading screen goes and the reference is given back.
                if (this.staleItem != null && this.staleItem == this.activeItem) {
                    if (!inputLocked) {
                        inputLocked = true;
                        GameCanvas.getInstance().lockInput();
                    }
                    this.staleItem = null;
                    this.manager.release(this.activeItem);
                    this.dismissLoading();
                    this.activeItem = null;
                }
                if (this.deferredItems != null) {
                    int size = this.deferredItems.size();
                    for (int i = 0; i < size; ++i) {
                        AppNode item = (AppNode)this.deferredItems.elementAt(i);
                        GridCell image;
                        // Only images applied to a cell are counted, while every deferred node's
                        // request is removed either way.
                        if ((image = this.findImage(item.key)) != null && BrowserScreen.updateImage(image, item)) {
                            image.invalidate();
                            ++this.loadFailures;
                            this.pendingRedraw = true;
                            // Repaints at the 3rd, 8th and 15th update; other updates only set
                            // pendingRedraw for the next redraw request.
                            if (this.loadFailures == 3 || this.loadFailures == 8 || this.loadFailures == 15) {
                                if (!inputLocked) {
                                    inputLocked = true;
                                    GameCanvas.getInstance().lockInput();
                                }
                                repaint = true;
                                this.pendingRedraw = false;
                            }
                        }
                        this.removePending(item);
                    }
                    this.deferredItems = null;
                }
                if (this.nextItem != null) {
                    if (!inputLocked) {
                        inputLocked = true;
                        GameCanvas.getInstance().lockInput();
                    }
                    // Level 3 nodes become the overlay and others the page; applyPending then
                    // rebuilds the screens.
                    if (this.nextItem.level == 3) {
                        this.manager.release(this.overlayItem);
                        this.overlayItem = this.nextItem;
                    } else {
                        this.manager.release(this.currentItem);
                        this.currentItem = this.nextItem;
                    }
                    this.nextItem = null;
                    this.applyPending();
                    navigated = true;
                    flush = true;
                }
                // The error is shown by the finally block; the loading screen is removed first.
                if (this.pendingMessage != null) {
                    if (!inputLocked) {
                        inputLocked = true;
                        GameCanvas.getInstance().lockInput();
                    }
                    this.dismissLoading();
                    message = this.pendingMessage;
                    this.pendingMessage = null;
                    detail = this.pendingDetail;
                    this.pendingDetail = null;
                    critical = this.pendingCritical;
                    this.pendingCritical = false;
                }
                // A redraw request always flushes the manager, and repaints only when images
                // changed since the last repaint.
                if (this.refreshRequested) {
                    this.refreshRequested = false;
                    flush = true;
                    if (this.pendingRedraw) {
                        repaint = true;
                        this.pendingRedraw = false;
                    }
                }
                // A navigation refreshes the whole display; an image repaint refreshes only the
                // top screen.
                if (navigated) {
                    if (!inputLocked) {
                        inputLocked = true;
                        GameCanvas.getInstance().lockInput();
                    }
                    BrowserScreen.refreshDisplay();
                    refresh = true;
                } else if (repaint) {
                    if (!inputLocked) {
                        inputLocked = true;
                        GameCanvas.getInstance().lockInput();
                    }
                    YGo.navigationStack.refreshTop();
                    refresh = true;
                }
                if (refresh && this.pageScreen != null) {
                    this.pageScreen.refreshVisible();
                }
            }
            catch (OutOfMemoryError e) {
                message = TokenTable.tokenTable[126];
            }
            catch (Throwable t) {
                message = TokenTable.tokenTable[125];
                detail = t.getMessage();
            }
            finally {
                // Runs on every path and also makes sure a page exists; a critical error makes the
                // dialog retryable.
                this.showError(message, detail, critical);
                if (inputLocked) {
                    GameCanvas.getInstance().unlockInput();
                }
                if (flush) {
                    this.manager.flush();
                }
                if (reschedule) {
                    YGo.postToUi(this);
                }
            }
        }
    }

    @Override
    public final void onDeleteKey() {
    }

    @Override
    public final boolean onFocusChanged(boolean bl) {
        return false;
    }

    /**
     * Finds a tracked image cell by its source URL; null or empty urls never match.
     */
    private final GridCell findImage(String url) {
        if (this.loadedImages != null && url != null && url.length() > 0) {
            int size = this.loadedImages.size();
            for (int i = 0; i < size; ++i) {
                GridCell image = (GridCell)this.loadedImages.elementAt(i);
                if (url.equals(image.sourceUrl)) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * Applies a loaded image node to a cell and reports whether anything changed. Bytes come from
     * the "Image" entry of type 12 when the node is level 12. With bytes and a "<w>;<h>" hint the
     * size is set; otherwise the measured size replaces the whole hint, such as "40;30". Without
     * bytes but with a size, the cell becomes an empty sized box.
     */
    private static boolean updateImage(GridCell image, AppNode node) {
        boolean updated = false;
        Bundle imageBundle = node.dataB;
        byte[] rawImage = null;
        String[] meta = BrowserScreen.splitSemicolon(node.hint);
        int width = -1;
        int height = -1;

        if (meta != null && meta.length >= 2) {
            width = BrowserScreen.parseIntOrDefault(meta[0]);
            height = BrowserScreen.parseIntOrDefault(meta[1]);
        }
        FormItem imageData;
        if (node.level == 12 && imageBundle != null && (imageData = imageBundle.find("Image")) != null && imageData.type == 12) {
            rawImage = imageData.getBytes();
        }
        if (rawImage != null) {
            BrowserScreen.runAction(node.url);
            image.setData(rawImage, true);
            if (width >= 0 && height >= 0) {
                image.setSize(width, height);
            } else {
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                if (image.isLoaded()) {
                    // remember the measured size in the node's hint
                    String size = new StringBuffer().append(String.valueOf(imageWidth)).append(";")
                            .append(String.valueOf(imageHeight)).toString();
                    String hint;
                    if ((hint = node.hint) == null || !size.equals(hint)) {
                        node.setHint(size);
                    }
                }
            }
            updated = true;
        } else if (width >= 0 && height >= 0) {
            BrowserScreen.runAction(node.url);
            // Clearing sourceUrl stops fetchImage from requesting this cell again.
            image.sourceUrl = null;
            image.setData(rawImage, false);
            image.loadMode = 0;
            image.setSize(width, height);
            updated = true;
        }

        return updated;
    }

    /**
     * Asks the manager for the node behind the cell's source URL. An available node is applied at
     * once and released. One still loading is queued in pendingLoads with its reference, a
     * duplicate releases its own so each node is held once, and pendingDisplay makes flushDisplay
     * commit the request. With keepPending the cell is not invalidated here.
     */
    private final void fetchImage(GridCell image, boolean keepPending) {
        try {
            AppNode item;
            String url;
            if ((url = image.sourceUrl) == null) {
                return;
            }
            if (!(item = this.manager.getOrCreateEntry(null, url, false)).hiddenFlag) {
                BrowserScreen.updateImage(image, item);
                if (!keepPending) {
                    image.invalidate();
                }
                this.manager.release(item);
                return;
            }
            if (this.pendingLoads == null) {
                this.pendingLoads = new Vector<>(8);
                this.pendingLoads.addElement(item);
            } else if (!this.pendingLoads.contains(item)) {
                this.pendingLoads.addElement(item);
            } else {
                this.manager.release(item);
            }
            this.pendingDisplay = true;
        }
        catch (Exception e) {
            return;
        }
        catch (OutOfMemoryError e) {
            return;
        }
        catch (Throwable t) {
        }
    }

    @Override
    public final void accept(GridCell image) {
        // Reached through a remote cell whose listener loadImage set to this object.
        this.fetchImage(image, true);
    }

    // hint: "<width>;<height>;...;...;<N = mode 0, B = mode 2, else mode 1>"
    private final GridCell loadImage(AppNode node) {
        GridCell image = null;
        int loadMode = -1;
        try {
            String key = node.key;
            Bundle dataB = node.dataB;
            String trace = node.url;
            String[] attributes = BrowserScreen.splitSemicolon(node.hint);
            boolean needFetch = false;
            byte[] encoded = null;
            int width = -1;
            int height = -1;
            if (attributes != null && attributes.length >= 2) {
                width = BrowserScreen.parseIntOrDefault(attributes[0]);
                height = BrowserScreen.parseIntOrDefault(attributes[1]);
                String mode;
                // The fifth part picks the load mode: 'N' gives 0, 'B' 2, anything else 1; without
                // it each branch sets its own default. "16;16;;;N" gives a 16 by 16 cell with mode
                // 0.
                if (attributes.length >= 5 && (mode = attributes[4]) != null) {
                    if (mode.indexOf(78) >= 0) {
                        loadMode = 0;
                    } else if (mode.indexOf(66) >= 0) {
                        loadMode = 2;
                    } else {
                        loadMode = 1;
                    }
                }
            }
            FormItem imgDesc;
            if (dataB != null && (imgDesc = dataB.find("Image")) != null && imgDesc.type == 12) {
                encoded = imgDesc.getBytes();
            }
            if (encoded != null) {
                image = new GridCell(encoded, true);
                if (loadMode < 0) {
                    loadMode = 2;
                }
                image.loadMode = loadMode;
            } else if (key != null && key.length() > 0) {
                if ((image = this.findImage(key)) == null) {
                    if (key.startsWith("ygoc://cimage")) {
                        try {
                            String query;
                            String resource;
                            Image bitmap;
                            if ((query = BrowserScreen.getQuery(key)) != null && (resource = BrowserScreen.getQueryParam(query, "RES")) != null
                                    && (bitmap = GameCanvas.loadImage(BrowserScreen.urlDecode(resource))) != null) {
                                image = new GridCell(bitmap);
                                if (loadMode < 0) {
                                    loadMode = 0;
                                }
                                image.loadMode = loadMode;
                            }
                        } catch (Throwable t) {}
                        if (image == null) {
                            if (encoded == null) {
                                (image = new GridCell(encoded, 0, 0)).markPlaceholder();
                            } else {
                                (image = new GridCell(encoded, true)).loadMode = 1;
                            }
                        }
                    } else if (key.startsWith("ygoc://cicon")) {
                        try {
                            String query;
                            String resource;
                            if ((query = BrowserScreen.getQuery(key)) != null && (resource = BrowserScreen.getQueryParam(query, "RES")) != null) {
                                String name = BrowserScreen.urlDecode(resource);
                                String widthCode;
                                // W=IW and H=IH or H1 pick configured icon sizes, but only when
                                // the hint gave no size.
                                if (width < 0 && (widthCode = BrowserScreen.getQueryParam(query, "W")) != null && widthCode.equals("IW")) {
                                    width = ResourceConfig.iconWidth;
                                }
                                String heightCode;
                                if (height < 0 && (heightCode = BrowserScreen.getQueryParam(query, "H")) != null) {
                                    if (heightCode.equals("IH")) {
                                        height = ResourceConfig.iconHeight;
                                    } else if (heightCode.equals("H1")) {
                                        height = ResourceConfig.iconHeight1Line;
                                    }
                                }
                                image = IconLoader.load(name, width, height);
                                if (loadMode < 0) {
                                    loadMode = 0;
                                }
                                image.loadMode = loadMode;
                            }
                        } catch (Throwable t) {}
                    }
                    // Remote cell: not ready until fetched, with this object as its listener.
                    if (image == null) {
                        image = new GridCell(key);
                        if (loadMode < 0) {
                            loadMode = 2;
                        }
                        image.loadMode = loadMode;
                        image.listener = this;
                        image.setReady(false);
                        needFetch = true;
                    }
                    if (this.loadedImages == null) {
                        this.loadedImages = new Vector<>(8);
                    }
                    this.loadedImages.addElement(image);
                }
            } else if (width >= 0 && height >= 0) {
                image = new GridCell(encoded, width, height);
                if (loadMode < 0) {
                    loadMode = 0;
                }
                image.loadMode = loadMode;
            }
            // A size from the hint overrides whatever size the cell got above.
            if (image != null) {
                if (width >= 0 && height >= 0) {
                    image.setSize(width, height);
                }
                if (needFetch) {
                    this.fetchImage(image, false);
                }
                BrowserScreen.runAction(trace);
            }
        }
        catch (OutOfMemoryError e) {
        }
        catch (Throwable t) {
        }
        if (image == null) {
            image = new GridCell((String) null);
            if (loadMode < 0) {
                loadMode = 2;
            }
            image.loadMode = loadMode;
        }
        return image;
    }

    /**
     * Builds rich text for a level 5 or 8 node.
     */
    private final UiComponent createRichText(AppNode node) {
        String text = node.iconUrl;
        String description = node.description;
        int flags = 0;
        int style = -1;
        int color = -1;
        int baseColor = -1;
        int padding0 = -1;
        int padding1 = -1;
        int padding2 = -1;
        int padding3 = -1;
        int margin0 = -1;
        int margin1 = -1;
        int margin2 = -1;
        int margin3 = -1;
        int descriptionLimit = -1;
        int horizontalAlign = -1;
        int verticalAlign = -1;
        int linkColor = -1;
        int linkBackground = -1;
        int linkUnderline = -1;
        int focusColor = -1;
        int focusBackground = -1;
        int focusUnderline = -1;
        boolean extendedFocus = false;
        boolean grid = false;
        String[] s = BrowserScreen.splitSemicolon(node.hint);
        AppNode res = node.firstChild;
        Vector images = null;

        // Hint parts: options, style, text colour, base colour, four paddings, header limit,
        // horizontal align, link colour, background and underline, focus colour, background and
        // underline, then four margins. Colours take "C<n>" palette codes or hex. Example
        // "FG;C2;FF0000" gives wide focus, grid mode, style getColorStyle(2) and colour 0xFF0000.
        if (s != null && s.length >= 1) {
            String options;
            if ((options = s[0]) != null && options.length() > 0) {
                // 'F' widens the focus flags of actionable text, 'G' sets grid mode, 'I' sets flag
                // 1024, and the first of 'T', 'B', 'C' gives vertical align 1, 2 or 3.
                if (options.indexOf("F") >= 0) {
                    extendedFocus = true;
                }
                if (options.indexOf("G") >= 0) {
                    grid = true;
                }
                if (options.indexOf("I") >= 0) {
                    flags = 1024;
                }
                if (options.indexOf("T") >= 0) {
                    verticalAlign = 1;
                } else if (options.indexOf("B") >= 0) {
                    verticalAlign = 2;
                } else if (options.indexOf("C") >= 0) {
                    verticalAlign = 3;
                }
            }
            if (s.length >= 2) {
                style = BrowserScreen.parseCodeDecimal(s[1]);
            }
            if (s.length >= 3) {
                color = BrowserScreen.parseCodeHex(s[2]);
            }
            if (s.length >= 4) {
                baseColor = BrowserScreen.parseCodeHex(s[3]);
            }
            if (s.length >= 5) {
                padding0 = BrowserScreen.parseIntOrDefault(s[4]);
            }
            if (s.length >= 6) {
                padding1 = BrowserScreen.parseIntOrDefault(s[5]);
            }
            if (s.length >= 7) {
                padding2 = BrowserScreen.parseIntOrDefault(s[6]);
            }
            if (s.length >= 8) {
                padding3 = BrowserScreen.parseIntOrDefault(s[7]);
            }
            if (s.length >= 9) {
                descriptionLimit = BrowserScreen.parseIntOrDefault(s[8]);
            }
            if (s.length >= 10) {
                String align;
                if ((align = s[9]) != null && align.length() > 0) {
                    // 'N', 'F', 'C' give horizontal align 1, 2, 3; anything else keeps the widget
                    // default.
                    if (align.equals("N")) {
                        horizontalAlign = 1;
                    } else if (align.equals("F")) {
                        horizontalAlign = 2;
                    } else if (align.equals("C")) {
                        horizontalAlign = 3;
                    }
                }
            }
            if (s.length >= 11) {
                linkColor = BrowserScreen.parseCodeHex(s[10]);
            }
            if (s.length >= 12) {
                linkBackground = BrowserScreen.parseCodeHex(s[11]);
            }
            if (s.length >= 13) {
                String underline;
                if ((underline = s[12]) != null && underline.length() > 0) {
                    // "U0" turns the underline off (0) and "U1" on (1); other values leave -1.
                    if (underline.indexOf("U0") >= 0) {
                        linkUnderline = 0;
                    } else if (underline.indexOf("U1") >= 0) {
                        linkUnderline = 1;
                    }
                }
            }
            if (s.length >= 14) {
                focusColor = BrowserScreen.parseCodeHex(s[13]);
            }
            if (s.length >= 15) {
                focusBackground = BrowserScreen.parseCodeHex(s[14]);
            }
            if (s.length >= 16) {
                String underline;
                if ((underline = s[15]) != null && underline.length() > 0) {
                    if (underline.indexOf("U0") >= 0) {
                        focusUnderline = 0;
                    } else if (underline.indexOf("U1") >= 0) {
                        focusUnderline = 1;
                    }
                }
            }
            // margins: "R" selects the configured automatic margin
            if (s.length >= 17) {
                String margin;
                if ((margin = s[16]) != null && margin.length() > 0) {
                    if (margin.equals("R")) {
                        margin0 = ResourceConfig.layoutStandardMargin;
                    } else {
                        margin0 = BrowserScreen.parseIntOrDefault(margin);
                    }
                }
            }
            if (s.length >= 18) {
                String margin;
                if ((margin = s[17]) != null && margin.length() > 0) {
                    if (margin.equals("R")) {
                        margin1 = ResourceConfig.layoutStandardMargin;
                    } else {
                        margin1 = BrowserScreen.parseIntOrDefault(margin);
                    }
                }
            }
            if (s.length >= 19) {
                String margin;
                if ((margin = s[18]) != null && margin.length() > 0) {
                    if (margin.equals("R")) {
                        margin2 = ResourceConfig.layoutStandardMargin;
                    } else {
                        margin2 = BrowserScreen.parseIntOrDefault(margin);
                    }
                }
            }
            if (s.length >= 20) {
                String margin;
                if ((margin = s[19]) != null && margin.length() > 0) {
                    if (margin.equals("R")) {
                        margin3 = ResourceConfig.layoutStandardMargin;
                    } else {
                        margin3 = BrowserScreen.parseIntOrDefault(margin);
                    }
                }
            }
        }
        // Level 12 children become inline images, in child order, through loadImage.
        for (; res != null; res = res.nextSibling) {
            if (res.level == 12) {
                if (images == null) {
                    images = new Vector<>(4);
                }
                images.addElement(this.loadImage(res));
            }
        }
        GridCell[] imageArray = null;
        if (images != null) {
            imageArray = new GridCell[images.size()];
            images.copyInto(imageArray);
        }
        if (text == null) {
            text = "";
        }
        if (node.dataD != null) {
            if (extendedFocus) {
                flags |= 3;
            } else {
                flags |= 1;
            }
        } else if (text.indexOf("\u001bA:") < 0) {
            flags |= 0x200;
        }
        // A missing style or colour takes palette entry 0 through TextRenderer.
        if (style < 0) {
            style = TextRenderer.getColorStyle(0);
        }
        if (color == -1) {
            color = TextRenderer.getColor(0);
        }
        RichText richText;
        (richText = new RichText(text, imageArray, 0, baseColor, flags)).setTextColor(color);
        richText.setFont(style);
        richText.setStyleColors(linkColor, linkBackground, focusColor, focusBackground, linkUnderline, focusUnderline);
        richText.setPadding(padding0, padding1, padding2, padding3);
        richText.setMargins(margin0, margin1, margin2, margin3);
        if (horizontalAlign >= 0) {
            richText.setHorizontalAlign(horizontalAlign);
        }
        if (verticalAlign >= 0) {
            richText.verticalAlign = verticalAlign;
        }
        if (description != null && description.length() > 0) {
            richText.setHeader(description, descriptionLimit);
        }
        if (grid) {
            richText.setGrid(-1, 1);
        }
        return richText;
    }

    /**
     * Uppercase digits used by appendHexByte, so escapes read like %2F.
     */
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

}
