/*
 * Singleton screen with three frame states. Frame 0 resets shared state and hands back the
 * AppController as the view. Frame 1 builds a scroll container headed by a two-option selector and
 * a filter text field, followed by one row per widget that passes the filter. Any other frame
 * builds an error page. Filter edits, events and disposal all rebuild the frame-1 list in place
 * through refreshCarousel. Commands pass through commandAction, which first settles any pending
 * dialog and only then dispatches by frame. Request results arrive in onLoaded, which reports them
 * for the nodes created by the dialog and refresh commands.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class CarouselScreen extends BaseScreen implements CommandHost, EventListener, LoadListener {
    /**
     * Created lazily by getInstance and reused afterwards, so every field below outlives a single
     * visit to the screen.
     */
    private static CarouselScreen instance;

    /**
     * populateItems derives a restore target from the last frame only while this is false. The
     * 67108864 command handler also reads it before reset clears it.
     */
    private boolean skipAutoOpen = false; // set when auto open is suppressed
    /**
     * Scroller state handed to container.extraData when the list is built. populateItems replaces
     * it with {-1, row index, null} when it adds the row matching the restore key. reset and
     * suppressAutoOpen clear it.
     */
    private Object[] savedState = null;
    private String searchText = null; // filter text
    /**
     * Static, so one loaded image is shared by every build. reset sets it to null, so the next
     * frame-1 create loads it again.
     */
    private static Image visibleIcon = null; // icon marking expanded widgets

    private AppController controller = AppController.getInstance();
    /**
     * Weak reference to the dialog shown last, paired with the screen id that addScreenWithTimeout
     * returned for it. commandAction and onLoaded both clear the pair once they resolve the
     * dialog.
     */
    private WeakValue pendingDialog;
    private int pendingDialogId;

    // carousel components
    public ListSelector carousel = null;
    /**
     * setLayoutMode only ever stores 0 or 1. Mode 1 lists widgets in reverse order, while mode 0
     * sorts them by title.
     */
    public int layoutMode = 0;
    /**
     * suppressAutoOpen sets this to false, and command 67108864 sets it back to true.
     */
    public boolean autoOpen = true;

    private CarouselScreen() {
    }

    /*
     * IMPLEMENTATION
     */

    private ScrollContainer buildCarouselScreen() {
        // set up container for items in this screen 
        ScrollContainer container = new ScrollContainer().setPadding(0).setItemSpacing(0);
        // Routes container callbacks and commands back to this screen, so accepts and
        // commandAction receive the row selections and soft-key commands.
        container.containerListener = this;
        ((UiComponent) container).commandListener = this;
        // Both codes are handled in the frame-1 branch of commandAction: 764 submits a background
        // request and 67108864 resets the screen and tries to auto open the last frame.
        container.setCommands(commandsForCodes(new int[]
                {764,
                 67108864}));
        // attach the mode selector and the filter field
        setupCarousel(container);
        container.layoutFlags = 2;
        // populateItems calls searchText.length(), so a null value must become empty before the
        // list is filled.
        if (searchText == null) { searchText = ""; }
        // populate widget/feed items in container
        populateItems(container);
        // restore saved state of scroller
        if (savedState != null) { container.extraData = savedState; }

        return container;
    }

    public String getHeader() { return "yicon://misc/local_coloured"; }

    public static boolean isEnabled() { return false; }

    public String getState() { return TraceLog.endCode(5); }

    public String getPath() { return TraceLog.startCode(5); }

    public String getKey() { return "ygo-carousel"; } // used to find widget object

    /**
     * The view that is returned depends on frameId. Frame 0 also hands the HUD and overlay back to
     * null and clears all session state.
     */
    public UiComponent create(Object[] args, Object param) {
        switch (frameId) {
        case 0:
            YGo.contentLoaded = true;
            GameCanvas.getInstance().setHud((MenuScreen) null);
            GameCanvas.getInstance().setOverlay(null);
            controller.resetState();
            reset();
            return controller;
        case 1:
            MessageStackScreen.addListener(this);
            // The icon is loaded at most once until reset clears it; a null result simply leaves
            // expanded rows without the marker.
            if (visibleIcon == null) { visibleIcon = GameCanvas.loadImage("widget_visible.png"); }
            return buildCarouselScreen();
        // Error page. Its single command is 43 once content has loaded and 47 before that;
        // commandAction's default branch leaves the app on 47 and clears the stack to home
        // otherwise.
        default: {
            // error page
            ScrollContainer container = new ScrollContainer();
            container.addChild(new RichText("Unknown error", null, 0, -1, 512));
            container.addChild(new SeparatorWidget(5));
            container.addChild(new RichText(CommonUtils.formatString(TokenTable.tokenTable[326],
                    new Object[]{"(SH)"}), null, 0, -1, 512));
            ((UiComponent) container).commandListener = this;
            if (YGo.contentLoaded) {
                container.setCommands(new Command[]{commandForCode(43)});
            } else {
                container.setCommands(new Command[]{commandForCode(47)});
            }
            return container;
        }
        }
    }

    /**
     * Frame 1 uses token 1174, and every other frame, including 0 and the error page, uses token
     * 972.
     */
    public String getTitle() {
        switch (frameId) {
        default: return TokenTable.tokenTable[972];
        case 1: return TokenTable.tokenTable[1174];
        }
    }

    public String getSubtitle() { return null; } // no subtitle

    /**
     * Values other than 0 or 1 are ignored, but the selector is still synced to whatever mode is
     * current.
     */
    public void setLayoutMode(int layoutMode) {
        // only modes 0 and 1 are accepted
        if (layoutMode == 0 || layoutMode == 1) {
            this.layoutMode = layoutMode;
        }
        // Keeps the visible selector option in step with the stored mode, because the selector
        // exists only after the first frame-1 build.
        if (carousel != null) {
            carousel.setSelectedIndex(this.layoutMode);
        }
    }

    private void populateItems(ScrollContainer c) {
        if (c == null) { return; }

        // key of the item whose scroll position is restored
        String lastTitle = "npw";
        // The default restore key is "npw". It is overwritten only when auto open is allowed and
        // no scroll state is saved yet.
        MenuItem[] availableWidgets = WidgetManager.getInstance().getWidgets();

        // sort the widgets using a vector
        Vector widgetsSorted = new Vector(availableWidgets.length);

        // If the last frame has no key or belongs to "ygo-yahoo", the key falls back to "npw". In
        // that case no listed row matches unless a widget actually uses that key.
        if (!skipAutoOpen && savedState == null) {
            lastTitle = frameKey(getLastFrame());
            if (lastTitle == null || CommonUtils.equalObjects(lastTitle, "ygo-yahoo")) {
                lastTitle = "npw";
            }
        }

        if (searchText == null) { searchText = ""; }
       

        // Entries that are null, untitled, keyless or keyed "ygo-yahoo" are never listed.
        for (int i = 0; i < availableWidgets.length; i++) {
            // skip missing entries, entries without title or key, and the yahoo entry
            if (availableWidgets[i] == null
                    || availableWidgets[i].title == null
                    || availableWidgets[i].title.length() == 0
                    || availableWidgets[i].itemKey == null
                    || "ygo-yahoo".equals(availableWidgets[i].itemKey)) {
                continue;
            }

            // check the filter text, then sort the matching items
            boolean showWidgetInCarousel = false; 

            // Mode 0 always filters, and mode 1 filters only when text is typed. With empty text
            // indexOf returns 0, so in mode 0 every entry passes.
            if (layoutMode == 0 || searchText.length() > 0) {
                // the filter text must match the title at the start of a word
                showWidgetInCarousel = false;
                String compareString = searchText.toLowerCase();
                String itemName = availableWidgets[i].title.toLowerCase();

                // A match must start the title or follow a space. For example, "ma" in "yahoo
                // mail" is found at 6, char 5 is a space, so it matches. In "gamma" it is found
                // only at 3 after an 'm', so it fails.
                for (int pos = itemName.indexOf(compareString);
                        pos != -1;
                        pos = itemName.indexOf(compareString, pos + 1)) {
                    if (pos == 0 || (pos > 0 && itemName.charAt(pos - 1) == ' ')) {
                        showWidgetInCarousel = true;
                        break;
                    }
                }

                // The comparison below is case-sensitive on the original titles, even though the
                // match above was lower-cased.
                if (showWidgetInCarousel) {
                    // find the insertion point:
                    for (int p = 0; p < availableWidgets.length; p++) {
                        // Reaching past the last sorted element means no larger title was found,
                        // so the item is appended; this also handles the first item into an empty
                        // vector.
                        if (p > widgetsSorted.size() - 1) {
                            widgetsSorted.addElement(availableWidgets[i]);
                            break;
                        }
                        // in layout mode 1, insert at beginning
                        if (layoutMode == 1) {
                            // In mode 1 each match goes to the front, so the final order is the
                            // reverse of the WidgetManager order.
                            widgetsSorted.insertElementAt(availableWidgets[i], 0);
                            break;
                        }

                        // Mode 0 insertion sort: the item goes before the first title that
                        // compares greater. For example, "Mail" then "Flickr" gives
                        // "Mail".compareTo("Flickr") > 0, so "Flickr" goes in at 0.
                        int compRes = ((MenuItem) widgetsSorted.elementAt(p)).title.compareTo(
                                availableWidgets[i].title);

                        if (compRes > 0) {
                            widgetsSorted.insertElementAt(availableWidgets[i], p);
                            break;
                        }
                    }
                }
            } else if (layoutMode == 1) {
                // Mode 1 with no filter text lists every valid entry in reverse order.
                widgetsSorted.insertElementAt(availableWidgets[i], 0);
            }
        }

        // add items to panel
        if (widgetsSorted.size() < 1) {
            // When nothing survives the filter, a single token-1171 message and a separator
            // replace the rows.
            c.addChild(new RichText(TokenTable.tokenTable[1171],
                    null, 3, -1, 6 << 7));
            c.addChild(new SeparatorWidget());
        } else {
            // Each row holds the title and up to three icons. columns counts the icons, so the
            // row's table gets columns + 1 cells.
            for (int i = 0; i < widgetsSorted.size(); i++) {
                MenuItem filtered = (MenuItem) widgetsSorted.elementAt(i);
                int columns = 0;
                // small image
                CycleItem icon = null;
                Image iconImg = null;
                // unviewed message badge
                CycleItem alertsIcon = null;
                // visible icon
                CycleItem visibleIconCycleItem = null;

                // do the item icon first
                if (filtered.iconName != null) {
                    // load image from cache or gfx bundle -- tiny
                    if (filtered.iconName.startsWith("yicon:/")
                            || filtered.iconName.startsWith("resource:/")
                            || filtered.iconName.startsWith("widgets:/")) {
                        // Prefixed names are loaded as bytes at the tiny widget size from the icon
                        // loader; other names go through the controller's image loader.
                        byte[] iconBuf = IconLoader
                                .loadSizedBytes(filtered.iconName,
                                        ResourceConfig.widgetIconSizeTny,
                                        ResourceConfig.widgetIconSizeTny);

                        // A null or empty buffer leaves iconImg null, so the row is built without
                        // an icon rather than failing.
                        if (iconBuf != null && iconBuf.length > 0) {
                            iconImg = Image.createImage(iconBuf, 0, iconBuf.length);
                        }
                    } else {
                        iconImg = controller.loadItemImage(filtered.iconName);
                    }

                    // if it succeeded, add an icon;
                    if (iconImg != null) {
                        // Only an image that actually loaded adds a column, so a missing file just
                        // shifts the text to the first cell.
                        icon = new CycleItem(new GridCell(iconImg), 0);
                        icon.setPadding(0, 0, 0, 0);
                        columns++;
                    }
                }

                // mark expanded widgets
                if (WidgetManager.isWidgetExpanded(filtered.itemKey)) {
                    // The marker is added only for expanded widgets, and only when its image
                    // loaded in create.
                    if (visibleIcon != null) {
                        visibleIconCycleItem = new CycleItem(new GridCell(visibleIcon), 0);
                        visibleIconCycleItem.setPadding(0, 0, 0, 0);
                        columns++;
                    }
                }

                // add the alerts icon
                if (MessageStackScreen.findMessage(filtered.itemKey, 0, true) != null
                        && MenuScreen.alertIcon != null) {
                    // The alert badge appears when the message stack holds a matching message for
                    // this widget's key and the shared alert icon is present.
                    alertsIcon = new CycleItem(new GridCell(MenuScreen.alertIcon), 0);
                    alertsIcon.setPadding(0, 0, 0, 0);
                    columns++;
                }

                // do the text
                RichText text = new RichText(filtered.title, null, 9,
                        -1, 9 << 8 | 1);
                // The text is built before the branch because it is used both on its own and as a
                // table cell.
                text.verticalAlign = 3;


                // Without icons the bare text carries the MenuItem and commands. In both cases
                // accepts and commandAction find the item through getData on the focused child.
                if (columns == 0) {
                    // a widget without icons still carries its commands
                    text.setData(filtered);
                    text.setCommands(buildWidgetCommands(filtered));
                    c.addChild(text);
                } else {
                    // widget row
                    TableLayout row = new TableLayout(columns + 1, -1,
                            ResourceConfig.ftiStandardMarginLr, 1);
                    // Cells fill left to right: icon, text, alert badge, then expanded marker.
                    // colPos skips any icon that is missing.
                    int colPos = 0;
                    text.setPadding(0, 0, -1, -1);

                    // The leading icon uses alignment 264 and width -2, like the badge and marker
                    // below it. The text cell uses width -1.
                    if (icon != null) {
                        row.setCell(0, icon, 264, -2);
                        colPos++;
                    }

                    row.setCell(colPos, text, 264,
                            -1);
                    colPos++;

                    // The badge comes before the expanded marker, so when both exist the marker
                    // takes the last cell.
                    if (alertsIcon != null) {
                        row.setCell(colPos, alertsIcon, 272, -2);
                        colPos++;
                    }

                    if (visibleIconCycleItem != null) {
                        row.setCell(colPos, visibleIconCycleItem, 272, -2);
                    }

                    // The data and commands go on the row, not on its cells, because the row is
                    // the child the container focuses.
                    row.setData(filtered);
                    row.setCommands(buildWidgetCommands(filtered)); 
                    row.setPadding(ResourceConfig.ftiStandardMarginLr, 0, 0, 0);

                    c.addChild(row);
                }

                // remember the position of the restored item
                if (lastTitle.equals(filtered.itemKey)) {
                    // The row was just added, so c.size() - 1 is its index. For example, the third
                    // row follows two rows and two separators, so its index is 4.
                    savedState = new Object[]{
                        // just use defaults for pixel state
                        new Integer(-1),
                        // item index for scroll
                        new Integer(c.size() - 1),
                        // we dont need to do a state2 for children
                        null
                    };  
                }
                // A separator follows every row, which makes row indices 0, 2, 4 and so on.
                c.addChild(new SeparatorWidget());
            }
        }
    }

    /**
     * Builds the context commands that commandAction's final branch matches for the focused row. A
     * null item yields null.
     */
    private static Command[] buildWidgetCommands(MenuItem itm) {
        if (itm == null) { return null; }

        String key = itm.itemKey;
        // some commands
        Vector commands;
        commands = new Vector(4);
        // Command 65588 is always first; the rest depend on the key.
        commands.addElement(commandForCode(65588));

        // For example, the front page gets 65588, 761 and 758, and "gallery" gets only 65588.
        if ("ygo-frontpage".equals(key)) {
            commands.addElement(commandForCode(761));
            commands.addElement(commandForCode(758));
        } else if (!"gallery".equals(key)) {
            // Other widgets get 760 when expanded or 762 when not, then 759. In commandAction 760
            // removes the widget, 762 adds it and 759 asks for confirmation first.
            if (WidgetManager.isWidgetExpanded(key)) {
                commands.addElement(commandForCode(760));
            } else {
                commands.addElement(commandForCode(762));
            }
            commands.addElement(commandForCode(759));
        }

        // Mail and Flickr get 761 when signed in and 60 otherwise. For example, a collapsed
        // "ygo-mail" while signed out gets 65588, 762, 759 and 60.
        if ("ygo-mail".equals(key) || "ygo-flickr".equals(key)) {
            if (YGo.isSignedIn()) {
                commands.addElement(commandForCode(761));
            } else {
                commands.addElement(commandForCode(60));
            }
        }

        // The Vector is copied into an exactly sized array, so the command count matches the
        // branches taken.
        Command[] rv = new Command[commands.size()];
        commands.copyInto(rv);
        return rv;
    }

    /**
     * The selector and its text field are built once and reused on every rebuild, so the typed
     * text and the chosen option survive refreshCarousel.
     */
    private void setupCarousel(ScrollContainer container) {
        // Only the first call creates the selector; reset does not discard it, so later builds
        // reuse the same options and field.
        if (carousel == null) {
            carousel = new ListSelector();
            carousel.setItems(new String[]{
                    TokenTable.tokenTable[1169],
                    TokenTable.tokenTable[1170]
                    });
            carousel.setFocusRow(1);
            // notifyOnEdit together with inputListener = this is how each edit can reach this
            // screen and set the filter text.
            TextInputField tf = new TextInputField(10, "", TextInputField.lettersFlag);
            // The field carries command 67108864, the same one the container offers, so the reset
            // works from either focus.
            tf.notifyOnEdit = true;
            tf.placeholder = TokenTable.tokenTable[1172];
            tf.setCommands(new Command[]{
                        commandForCode(67108864)
                        }, this);
            tf.inputListener = this;
            carousel.setBottomWidget(tf);
        }

        ((UiComponent) container).handler = carousel;
        // The header and handler are set again on every build, because the container may be new or
        // may just have been cleared.
        container.setHeader(carousel);
    }

    /**
     * Clears per-visit state. Because visibleIcon is static, the next frame-1 create reloads the
     * marker image.
     */
    private void reset() {
        visibleIcon = null;
        skipAutoOpen = false;
        savedState = null;
        searchText = null;
        // Returning to mode 0 also moves the selector back to option 0 if it already exists.
        setLayoutMode(0);
    }

    /*
     * PUBLIC INTERFACE
     */

    // do not autoopen, start off on widget page
    public void suppressAutoOpen() {
        // The flag makes populateItems keep "npw" as the restore key and tells the 67108864
        // handler not to auto open.
        skipAutoOpen = true;
        savedState = null;
        autoOpen = false;
        setLayoutMode(0);
    }

    // instance 
    public static CarouselScreen getInstance() {
        // Only the first call constructs the screen. Every later call returns the same object,
        // including its fields.
        if (instance == null) { instance = new CarouselScreen(); }

        return instance;
    }

    public void onRefresh2() {
        // Only frame 0 does any work here; other frames ignore the refresh.
        if (frameId == 0) {
            // clear image cache
            IconLoader.flushIcons();
            // reset the state of the AppController
            controller.resetState();
            // attach the AppController as MDS listener
            MessageStackScreen.removeListener(this);
            // The message stack listener moves from this screen to the controller, so stack events
            // reach the controller while frame 0 is shown.
            MessageStackScreen.addListener((EventListener) controller);

            // set active to true
            controller.active = true;

            // start the AppController
            controller.start();

            // check for data updates BEFORE showing the UI
            if (YGo.instance.config.checkUpdate(false)) {
                // Exactly one branch runs. The controller is marked loaded and resumed only when
                // there is neither an update nor pending work.
                YGo.instance.config.startUpdate();
            } else if (YGo.instance.config.hasPending()) {
                YGo.instance.config.runPending();
            } else {
                // cancel all timers
                GameCanvas.getInstance().cancelAllTimers();
                // This runs after cancelAllTimers, so earlier timers cannot fire on a resumed
                // controller.
                controller.loaded = true;
                controller.resume();
            }
        }
    }

    // override
    public void enter(Object[] toState, Object prevTitle,
            Object[] fromState, int msgCount,
            Object prevFocusItem, int showHints, int direction) {

        // Requires toState to hold an Integer frame id at index 1; a shorter array or a different
        // type throws here.
        int fromFrame = ((Integer) toState[1]).intValue();

        // clear search box text
        if (fromFrame == 1 && carousel != null) {
            // The selector's bottom widget is the text field set up in setupCarousel. Clearing it
            // and searchText together keeps the shown text and the filter in step.
            TextInputField tf = (TextInputField) carousel.bottomWidget;
            tf.setText("");
            searchText = "";
        }

        // hide/deactivate the Home page from using MVC
        if (fromFrame == 250 || fromFrame == 1) {
            // deactivate AppController
            if (controller != null) {
                // The shutdown order matters: deactivate, stop, cancel its timers, detach it from
                // the stack, then release it, so no callback reaches a released controller.
                controller.active = false;
                controller.stop();
                // cancel the controller's timers
                GameCanvas.getInstance().cancelTimersFor(controller);
                // detach app controller from the stack
                MessageStackScreen.removeListener((EventListener) controller);
                // reset state of app controller
                controller.release();
            }

            // give the game hud to the YGo controller
            GameCanvas.getInstance().setHud(YGo.displayManager);
            // With the controller shut down, the HUD and overlay go back to the YGo display
            // manager and main view.
            GameCanvas.getInstance().setOverlay(YGo.getMainView());
        } else if (fromFrame == 0) {	
            // go back to the front page and clean up other objects on the queue 
            Object[] lastFrame = getLastFrame();

            // A null last frame skips this lookup and lets the check below set the default.
            if (lastFrame != null) {
                controller.source = frameKey(getLastFrame());
            }

            // source is garbage or not set, set it to the default
            if (lastFrame == null
                    || CommonUtils.equalObjects(
                        controller.source, "ygo-yahoo")) {
                // For example, if the last frame was "ygo-yahoo", the source becomes "npw", the
                // same fallback populateItems uses.
                controller.source = "npw";
            }

            // delete the stack items
            BaseScreen[] cachedScreens = getCachedScreens();
            // Every cached screen except this one is told it is destroyed and then evicted,
            // leaving this screen alone in the cache.
            if (cachedScreens != null && cachedScreens.length > 0) {
                for (int i = 0; i < cachedScreens.length; i++) {
                    if (cachedScreens[i] != this) {
                        cachedScreens[i].notifyDestroyed();
                        evictCached(cachedScreens[i]);
                    }
                }
            }
        }
    }

    public void onEnter(Object[] toState) {
    }

    public boolean matchesPage(Object[] frame, Object label,
            boolean insert) {
        return false;
    }

    public boolean onCommand(Command c, Displayable d) {
        return false;
    }

    public Command[] getCommands() {
        return null;
    }

    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public void showMessage(String msg) {
        // filter text changed
        searchText = msg;
        // Whatever text arrives replaces the filter and rebuilds the list immediately; the rebuild
        // does nothing unless frame 1 of this screen is current.
        refreshCarousel();
    }

    public void onUpdate(ScrollContainer container, UiComponent view) {
    }

    public void onFlagChanged(ScrollContainer container, boolean becameVisible) {
        // move the highlight to the carousel selector
        if (frameId == 1 && becameVisible) {
            // When the selector asks to return to its parent, highlight moves from the focused
            // component back to the selector.
            if (carousel != null && carousel.returnToParent) {
                UiComponent.focused.unhighlight();
                UiComponent.focused.onChildRemoved(null);
                carousel.highlight();
            }
        }
    }

    public boolean onFocusChanged(boolean newFocus) {
        return false;
    }

    /**
     * This method returns true on every path, so the container never handles a selection itself.
     */
    public boolean accepts(ScrollContainer source, UiComponent view) {
        // The base class gets the first chance to handle the selection.
        if (super.accepts(source, view)) { return true; }
        switch (frameId) {
        case 1:
            // save the state
            savedState = source.saveState2();
            // The saved state above is taken before any action, so a later rebuild restores the
            // scroll position. The three dialog items are forwarded as their matching dialog
            // commands.
            if (view == AlertDialog.retryItem) {
                commandAction(AlertDialog.retryCommand, null);
            } else if (view == AlertDialog.dismissItem) {
                commandAction(AlertDialog.dismissCommand, null);
            } else if (view == AlertDialog.backItem) {
               commandAction(AlertDialog.backCommand, null);
            } else if (view.getData() instanceof MenuItem) {
                // get data
                MenuItem itm = (MenuItem) view.getData();
                // A null array means the item has no behaviours, so the selection is consumed and
                // nothing else happens.
                Object[] dataList = itm.toArray();
                // if no widget behaviors, then just start it
                if (dataList == null) { return true; }
                // if user is not signed in, and widget requires sign-in
                if ((!YGo.isSignedIn()) 
                    && ((itm.flags & 1) != 0)) {
                    // A signed-out user picking an item with flag bit 1 set toggles behaviour 0
                    // without scanning the list.
                    controller.toggleWidget(itm, 0);
                } else {
                    // Otherwise the first entry whose Integer at index 1 has bit 2 set is toggled,
                    // using its index; null or empty entries are skipped.
                    for (int i = 0; i < dataList.length; i++) {
                        Object[] data = (Object[]) dataList[i];
                        if (data == null || data.length <= 0) { continue; }
                        // If no entry has bit 2 set, the selection is consumed without any action.
                        Integer actionBitfield = (Integer) data[1];
                        if (actionBitfield != null
                            && (actionBitfield.intValue() & 2) 
                                == 2) {
                            controller.toggleWidget(itm, i);
                            return true;
                        }
                    }
                }
            }
            break;
        }
        return true;
    }

    // when a UI event comes here, change the contents
    public void handleEvent(Object[] payload) {
        // Every event triggers a full rebuild, whatever the payload.
        refreshCarousel();
    }

    public void dispose() {
        refreshCarousel();
    }

    public void onLoaded(TreeNode node, int resultCode, String info) {
        // Node ids follow the commands that created them: 1 for the confirmed dialog action and 2
        // for the 764 refresh request.
        int nodeId = TreeNode.getId(node);
        // close a pending dialog attached to this node
        if (pendingDialog != null) {
            // A pending dialog is closed only if its data is this node, and this happens even when
            // the screen is not current.
            ScrollContainer dialog = (ScrollContainer) pendingDialog.get();
            if (dialog != null && dialog.getData() == node) {
                YGo.removeScreen(pendingDialogId);
                pendingDialog = null;
                pendingDialogId = 0;
            }
        }
        // not visible, skip
        if (!isCurrent()) { return; }
        // Results are reported only while this screen is current and has no pageState.
        if (pageState != null) { return; }

        if (nodeId == 1) {
            // Result 2 produces no message. For example, a node-1 result of 0 formats token 515
            // with the item title, and any other code formats token 512.
            if (resultCode == 2) { 
                return;
            }
            MenuItem toggledItem = (MenuItem) node.payload;
            String message;
            // The payload is the MenuItem attached when the node was created in commandAction.
            if (resultCode == 0) {
                message = CommonUtils.formatString(TokenTable.tokenTable[515],         
                        new Object[]{toggledItem.title});
            } else {
                message = CommonUtils.formatString(TokenTable.tokenTable[512],         
                        new Object[]{toggledItem.title});
            }
            showDialog(1, message, new int[]{frameId});
            return;
        } else if (nodeId == 2) {
            if (resultCode == 2) { 
                return;
            }
            String message;
            // Node 2 uses fixed texts: token 518 on 0 and token 516 otherwise. Both results are
            // shown with dialog 1 for the current frame.
            if (resultCode == 0) {
                message = TokenTable.tokenTable[518];
            } else {
                message = TokenTable.tokenTable[516];
            }
            showDialog(1, message, new int[]{frameId});
            return;
        }
    }

    /**
     * User clicks away the message directly.
     */

    public void onKeyPressed(int keyCode) {
        // The dialog is dismissed before content is refreshed.
        dismissDialog();
        YGo.updateContent();
    }

    /*
     * POPUP DIALOG BOXES
     */

    private void showAddConfirm(MenuItem itm) {
        // An item without a key gets no confirmation dialog.
        String itemKey = itm.itemKey;
        if (itemKey == null) { return; }

        String confirmGridMessage
            = CommonUtils.formatString(TokenTable.tokenTable[514],
                    new Object[]{ itm.title });

        // Retry stands for confirming and dismiss for declining. Number 16711681 lets
        // commandAction tell this dialog apart from the failure dialog.
        AlertDialog dialog = new AlertDialog(this, 
                TokenTable.tokenTable[1168],
                confirmGridMessage,
                new Command[] { AlertDialog.retryCommand,
                    AlertDialog.dismissCommand },
                0);
        dialog.setNumber(16711681);
        dialog.setData(itm);

        // The pair is stored so that the next command, or a matching load result, closes this
        // dialog.
        pendingDialog = new WeakValue(dialog);
        pendingDialogId = YGo.addScreenWithTimeout((UiComponent) dialog, 1);
    }

    /**
     * Adds widget to carousel, or tells the user that there are too many.
     */

    private void addWidget(MenuItem itm) {
        // Adding is capped by a count of visible widgets: at 15 or more, the request is refused
        // with an alert instead of being queued.
        WidgetManager wm = WidgetManager.getInstance();

        if (wm.countVisibleWidgets() < 15) {
            // The new node is queued with the item's key and true, the widget is marked expanded
            // and the controller refreshed, then content updates.
            TreeNode node = TreeNode.createDefaultNode(-1);
            SessionManager.getInstance(true).queueAdd(node, itm.itemKey, true);

            WidgetManager.setWidgetExpanded(itm.itemKey, true);
            // refresh the controller
            AppController.getInstance().refresh();

            YGo.updateContent();
        } else {
            AlertDialog.showWithTitle(this,
                    TokenTable.tokenTable[1166], 
                    TokenTable.tokenTable[1167], 
                    new Command[] { commandForCode(65587) }, 
                    false);
        }
    }

    /**
     * Removes a widget from the carousel.
     */

    private static void removeWidget(MenuItem itm) {
        // Same path as addWidget but with false and no count limit, then the widget is marked
        // collapsed.
        TreeNode node = TreeNode.createDefaultNode(-1);
        SessionManager.getInstance(true).queueAdd(node, itm.itemKey, false);

        WidgetManager.setWidgetExpanded(itm.itemKey, false);
        // refresh the controller
        AppController.getInstance().refresh();

        YGo.updateContent();
    }

    private void refreshCarousel() {
        // Rebuilds only when the current frame is this screen's frame 1; otherwise it returns
        // without touching anything.
        Object[] carouselFrame = getCurrentFrame();
        String itemSource = frameKey(carouselFrame);
        if (!CommonUtils.equalObjects(itemSource, "ygo-carousel")
            || frameIdOf(carouselFrame) != 1) {
            return;
        }
        // Input stays locked for the whole rebuild; the finally unlocks it even when the rebuild
        // throws.
        try {
            // block input while the list is rebuilt
            GameCanvas.getInstance().lockInput();

            // Only a ScrollContainer child is rebuilt. For any other child the method just unlocks
            // input.
            if (YGo.navigationStack.getCurrentChild() instanceof ScrollContainer) {
                ScrollContainer container = (ScrollContainer) YGo.navigationStack.getCurrentChild();
                // Resetting the offset together with clearing the children puts the rebuilt list
                // at its top.
                container.removeAllElements();
                container.scrollOffset = 0;
                // rebuild the header and the items
                setupCarousel(container);
                // The header is set up again before the rows, because removeAllElements also
                // cleared it.
                populateItems(container);
                container.relayout();
                // inform the canvas to repaint the MenuScreen
                GameCanvas.getInstance().markMenuDirty();
                GameCanvas.getInstance().repaintNow();
            }
        } catch (Exception e) { 
            // leave the screen if the rebuild fails
            YGo.updateContent(); 
            // Any failure during the rebuild gives up on this screen and refreshes the content
            // instead.
            return;
        } finally { 
            GameCanvas.getInstance().unlockInput();
        }
    }

    /**
     * A pending dialog takes every command: the dialog is handled and the frame dispatch is
     * skipped.
     */
    public void commandAction(Command c, Displayable d) {
        // handle commands of a pending dialog
        if (pendingDialog != null) {
            // The weak reference may already be cleared. The screen is removed by id first, and
            // the finally clears the pair even on that early return.
            ScrollContainer dialog = (ScrollContainer) pendingDialog.get();
            try {
                YGo.removeScreen(pendingDialogId);
                if (dialog == null) { return; }
            } finally {
                pendingDialog = null;
                pendingDialogId = 0;
            }

            // now switch -- handle dialogs here
            int dialogId = dialog.getNumber();

            // A retry on the confirmation queues a removal through a node with id 1 and this
            // screen as its callback, so the result reaches onLoaded.
            if (dialogId == 16711681) {
                // user confirmed
                if (c == AlertDialog.retryCommand) {
                    // The item comes from the dialog's data, set in showAddConfirm.
                    MenuItem itm = (MenuItem) dialog.getData();
                    TreeNode node = TreeNode.createNodeWithCallback(1, this);
                    node.payload = itm;
                    SessionManager.getInstance(true).queueRemove(node, itm.itemKey);
                    // Bit 2 being set on the node right after queuing leads to a failure dialog,
                    // number 16711682, that carries the node.
                    if ((node.flags & 2) == 2) {
                        String message = CommonUtils.formatString(
                            TokenTable.tokenTable[513], new Object[] { itm.title });
                        AlertDialog failDialog = new AlertDialog(
                            this, 
                            TokenTable.tokenTable[1168],
                            message, 
                            new Command[]{ AlertDialog.backCommand },
                            0);
                        failDialog.setNumber(16711682);
                        failDialog.setData(node);
                        // show dialog on top
                        pendingDialog = new WeakValue(failDialog);
                        pendingDialogId = YGo.addScreenWithTimeout((UiComponent) failDialog, 1);
                        return;
                    }
                }
            } else if (dialogId == 16711682) {
                // Back on the failure dialog cancels the node's request, unless the node is
                // locked.
                if (c == AlertDialog.backCommand) {
                    TreeNode node = (TreeNode) dialog.getData();
                    if (node != null && !node.isLocked()) { RequestWorker.cancelRequest(node); }
                }
            }
            // Any other command on a dialog just closes it.
            return;
        }

        // execute the command based on the frame 
        switch (frameId) {
        // Error page: command 47 leaves the app, and any other command clears the stack and goes
        // home.
        default: {
                // unknown/not supported
                if (matchesCommand(c, 47)) { YGo.leaveAppAsync();
                } else { YGo.clearStackAndHome(); }
            }
            break;
        // Frame 0 ignores commands.
        case 0: return;
        case 1: {
            // The top command scrolls the list to its start and moves highlight to the selector.
            if (c == topCommand) {
                ScrollContainer current = (ScrollContainer) YGo.navigationStack.getCurrentChild();
                current.scrollOffset = 0;
                current.onChildRemoved((UiComponent) null);
                carousel.highlight();
                return;
            }

            ScrollContainer container = null;
            if (YGo.navigationStack.getCurrentChild() instanceof ScrollContainer) {
                container = (ScrollContainer) YGo.navigationStack.getCurrentChild();
                // Scroll state is saved before any action, so a later rebuild can restore the
                // position.
                savedState = container.saveState2();
            }

            // change carousel modes 
            if (c == ListSelector.commandOptionChanged) {
                // Each option sets its mode and pushes a new frame-1 frame carrying that mode; any
                // other index does nothing.
                if (carousel.selectedIndex == 0) {
                    setLayoutMode(0);
                    pushPage(makeFrame("ygo-carousel", 1, layoutMode), -1);
                } else if (carousel.selectedIndex == 1) {
                    setLayoutMode(1);
                    pushPage(makeFrame("ygo-carousel", 1, layoutMode), -1);
                }
                return;
            }
            else if (matchesCommand(c, 67108864)) {
                // Captured before reset, because reset clears skipAutoOpen.
                boolean wasOnReturn = skipAutoOpen;
                reset();
                // detach (reset) baseScreen (this)
                MessageStackScreen.removeListener(this);
                // do not suppress auto open
                this.autoOpen = true;

                // autoopen the frame
                Object[] lastFrame = getLastFrame();
                // Auto open is tried only when it was not suppressed, the key is not "ygo-yahoo"
                // and the widget activates. If any of these fails, the stack pops to the root.
                if (lastFrame != null) {
                    String key 
                        = frameKey(getLastFrame());
                    // not on return
                    // not yahoo front page
                    // then activate the widget and return here
                    if (!wasOnReturn
                        && !CommonUtils.equalObjects(key, "ygo-yahoo") 
                        && WidgetManager.getInstance().activateWidget(key)) {
                        return;
                    }
                }
                // nothing to autoopen, so reset to root
                BaseScreen.popToRoot();
            }
            else if (matchesCommand(c, 764)) {
                // A background request node with id 2 and this screen as its callback, so its
                // result reaches onLoaded.
                TreeNode node = TreeNode.createNode(2, 0, this);
                node.flags &= ~0x400;
                node.mode = 16;
                node.attributes = new Object[]{ Boolean.TRUE };
                node.style = SessionManager.getInstance(true);
                RequestWorker.submitBackground(node);
                // As with the removal, bit 2 set after submission leads to a failure dialog
                // holding the node, whose back command cancels the request.
                if ((node.flags & 2) == 2) {
                    AlertDialog failDialog = new AlertDialog(
                        this, 
                        TokenTable.tokenTable[1173],
                        TokenTable.tokenTable[517], 
                        new Command[]{ AlertDialog.backCommand },
                        0);
                    failDialog.setNumber(16711682);
                    failDialog.setData(node);

                    pendingDialog = new WeakValue(failDialog);
                    pendingDialogId = YGo.addScreenWithTimeout((UiComponent) failDialog, 1);
                    return;
                }
            }
            // for widget controls: add, remove, view
            else {
                // Widget commands act on the focused child. A missing child or one without a
                // MenuItem makes the command do nothing.
                UiComponent item = (container == null ? null : container.getFocusedChild());

                if (item == null || !(item.getData() instanceof MenuItem)) { return; }
                MenuItem itm = (MenuItem) item.getData();

                // context menu actions
                if (matchesCommand(c, 759)) {
                    // Command 759 only asks for confirmation here; the removal is queued later in
                    // the dialog branch above.
                    showAddConfirm(itm);
                } else if (matchesCommand(c, 760)) {
                    removeWidget(itm);
                } else if (matchesCommand(c, 762)) {
                    addWidget(itm);
                } else if (matchesCommand(c, 761)) {
                    // The front page opens frame 142 of "ygo-yahoo", and any other widget opens
                    // frame 251 under its own key.
                    if (CommonUtils.equalObjects(itm.itemKey, "ygo-frontpage")) { 
                        pushPage(makeFrame("ygo-yahoo", 142, 0), -1);
                    } else {
                        pushPage(makeFrame(itm.itemKey, 251, 0), -1);
                    }
                } else if (matchesCommand(c, 60)) {
                    // Commands 60 and 758 open fixed "ygo-yahoo" frames 221 and 42.
                    pushPage(makeFrame("ygo-yahoo", 221, 0), -1);
                } else if (matchesCommand(c, 758)) {
                    pushPage(makeFrame("ygo-yahoo", 42, 0), -1);
                }
            }
            break;
        }
        }
    }
}
