package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The home carousel view (frame 0 of ygo-carousel): shows one widget card
 * at a time (title, sub-items) from WidgetManager's visible widgets.
 * Left/right (keys 1/3) move between widgets, up/down between sub-items,
 * fire opens the widget or the focused sub-item.
 */
public final class AppController extends UiComponent implements EventListener, Handler {
    /**
     * Created on the first getInstance call; selectWidget and save do nothing before then.
     */
    private static AppController instance;

    // leaves the sub-item selection (YGo.handleCommand calls reset(null))
    public static final Command cancelCommand = new Command(TokenTable.tokenTable[50], Command.BACK, 0);

    // index of the shown widget among the visible widgets
    private static int selectedIndex = 0;

    // the page we came from (set by CarouselScreen when returning home)
    public String source = null;
    // true while the carousel is the home screen behind the alerts
    public boolean backgroundMode = false;
    /**
     * Only while this is set does returnToBackground hand the key focus back to the carousel.
     */
    public boolean active = false;
    public boolean loaded = false;

    /**
     * Null until loadWidgets runs and again after releasePages; currentWidget then returns null,
     * so nothing is drawn and no key is consumed.
     */
    private MenuItem[] widgets = null;
    // focused sub-item of the shown widget, -1 = the card itself
    private int subIndex = -1;
    /**
     * Holds only images that loaded; a name whose load failed is tried again on the next call.
     */
    private Hashtable imageCache = new Hashtable();

    // layout: header, body and footer rows
    private int headerHeight;
    private int footerHeight;
    private int bodyTop;
    private int bodyHeight;
    private int lineHeight;

    /**
     * The header must come first because relayoutBody reads headerHeight; footerHeight is still 0
     * there, so relayoutFooter recomputes bodyHeight afterwards.
     */
    private AppController() {
        relayoutHeader();
        relayoutBody();
        relayoutFooter();
    }

    public static AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    /** Shows the widget at the given index of the visible widgets. */
    public static void selectWidget(int index) {
        // A negative index becomes 0; an index past the end is clamped by the loadWidgets call
        // inside sync.
        selectedIndex = index < 0 ? 0 : index;
        if (instance != null) {
            instance.subIndex = -1;
            instance.sync();
        }
    }

    /** Remembers the shown widget and repaints after a widget's data changed. */
    public static void save() {
        if (instance != null) {
            MenuItem item = instance.currentWidget();
            if (item != null) {
                Storage.put("ac.selectedWidget", item.itemKey, 0);
            }
            instance.repaint();
        }
    }

    public void relayoutHeader() {
        headerHeight = TextRenderer.getLineHeight(2) + 6;
    }

    public void relayoutBody() {
        lineHeight = TextRenderer.getLineHeight(0) + 4;
        bodyTop = headerHeight;
        // Needs both headerHeight and footerHeight already set, so a change to either must be
        // followed by this.
        bodyHeight = height - headerHeight - footerHeight;
    }

    public void relayoutFooter() {
        footerHeight = TextRenderer.getLineHeight(0) + 4;
        bodyHeight = height - headerHeight - footerHeight;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // A new height changes the body, so its rows are recomputed.
        relayoutBody();
    }

    /** Drops the widget list and the cached images. */
    public void releasePages() {
        widgets = null;
        imageCache.clear();
    }

    /** Leaves the sub-items; with a key, shows that widget. */
    public void reset(String key) {
        subIndex = -1;
        if (key != null && WidgetManager.getInstance() != null) {
            // An unknown key gives -1 and keeps the current selection.
            int index = WidgetManager.getInstance().indexOfVisibleWidget(key);
            if (index >= 0) {
                selectedIndex = index;
            }
        }
        repaint();
    }

    /** Reloads the widget list and clamps the selection. */
    public void resetState() {
        subIndex = -1;
        loadWidgets();
    }

    /** The widget set changed (added/removed): rebuild the carousel. */
    public void refresh() {
        resetState();
        repaint();
    }

    /** Widget data changed: reload the list, keep the shown widget. */
    public void sync() {
        // Read before the reload so the selection can follow this widget if its position in the
        // new list differs.
        MenuItem current = currentWidget();
        loadWidgets();
        if (current != null && widgets != null) {
            for (int i = 0; i < widgets.length; i++) {
                // Matches by identity or by equal itemKey, so a new MenuItem for the same widget
                // still counts; with no match the index stays as loadWidgets clamped it.
                if (widgets[i] == current || CommonUtils.equalObjects(widgets[i].itemKey, current.itemKey)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        repaint();
    }

    /** The alerts shown over the carousel are gone: the carousel takes the keys again. */
    public void returnToBackground() {
        if (active) {
            requestFocus(YGo.navigationStack);
        }
        repaint();
    }

    public void start() {
        backgroundMode = true;
        loadWidgets();
    }

    public void resume() {
        if (widgets == null) {
            loadWidgets();
        }
        repaint();
    }

    public void stop() {
        backgroundMode = false;
        loaded = false;
    }

    public void release() {
        subIndex = -1;
        releasePages();
    }

    /** Opens entry i of the widget's sub-items. */
    public void toggleWidget(MenuItem itm, int i) {
        Object[] dataList = itm.toArray();
        Object[] data = null;
        // A null list or an index out of range leaves data null, and the widget itself is opened
        // instead.
        if (dataList != null && i >= 0 && i < dataList.length) {
            data = (Object[]) dataList[i];
        }
        // An entry whose [2] is a frame opens that page, with [3] as its argument when present.
        if (data != null && data.length > 2 && data[2] instanceof Object[]) {
            showPages();
            BaseScreen.pushPageWith((Object[]) data[2], -1, data.length > 3 ? data[3] : null);
        } else {
            openWidget(itm);
        }
    }

    /** Loads a bundled image for a widget item, cached until releasePages(). */
    public Image loadItemImage(String name) {
        if (name == null) {
            return null;
        }
        Image img = (Image) imageCache.get(name);
        // Failed loads are not cached, so a missing image is looked up on every paint.
        if (img == null) {
            img = GameCanvas.loadImage(name);
            if (img != null) {
                imageCache.put(name, img);
            }
        }
        return img;
    }

    private void openWidget(MenuItem itm) {
        // a widget that needs the user signed in opens its Sign In entry (as CarouselScreen.accepts does)
        if (!YGo.isSignedIn() && (itm.flags & 1) != 0) {
            toggleWidget(itm, 0);
            return;
        }
        // A widget that activateWidget does not take opens as frame 0 of a page under its own key.
        if (!WidgetManager.getInstance().activateWidget(itm.itemKey)) {
            showPages();
            BaseScreen.pushPage(BaseScreen.makeFrame(itm.itemKey, 0, 0), -1);
        }
    }

    // the widget screens have the soft-key bar and the status bar
    private static void showPages() {
        GameCanvas.getInstance().setHud(YGo.displayManager);
        GameCanvas.getInstance().setOverlay(YGo.getMainView());
    }

    private void loadWidgets() {
        WidgetManager wm = WidgetManager.getInstance();
        // the widget set is read from storage once, when the carousel first shows
        if (wm != null && wm.getWidgetCount() == 0) {
            wm.loadWidgets(true);
        }
        widgets = wm != null ? wm.getVisibleWidgets() : null;
        // Clamps to the last widget, or to 0 for an empty list.
        if (widgets != null && selectedIndex >= widgets.length) {
            selectedIndex = widgets.length > 0 ? widgets.length - 1 : 0;
        }
    }

    private MenuItem currentWidget() {
        if (widgets == null || widgets.length == 0 || selectedIndex >= widgets.length) {
            return null;
        }
        return widgets[selectedIndex];
    }

    private Vector currentItems() {
        MenuItem item = currentWidget();
        if (item == null || item.subItems == null) {
            // Callers call size() on the result, so an empty Vector stands in for null.
            return new Vector();
        }
        return item.visibleItems();
    }

    private void repaint() {
        GameCanvas.getInstance().requestPaint(this);
    }

    public boolean isFocusable() {
        return true;
    }

    // UiComponent key hooks get (keyCode, gameAction)
    public boolean onPress(int keyCode, int gameAction) {
        MenuItem item = currentWidget();
        if (item == null) {
            return false;
        }
        // At least 1 here because currentWidget returned non-null, so the modulo below is defined.
        int count = widgets.length;
        if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM1) {
            // Wraps around: with 4 widgets, left from 0 gives (0 + 4 - 1) % 4 = 3, and right from
            // 3 gives 0.
            selectedIndex = (selectedIndex + count - 1) % count;
            subIndex = -1;
        } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM3) {
            selectedIndex = (selectedIndex + 1) % count;
            subIndex = -1;
        } else if (gameAction == Canvas.DOWN) {
            // subIndex stays within -1 (the card) and size - 1.
            if (subIndex < currentItems().size() - 1) {
                subIndex++;
            }
        } else if (gameAction == Canvas.UP) {
            if (subIndex >= 0) {
                subIndex--;
            }
        } else if (gameAction == Canvas.FIRE || keyCode == MenuScreen.softKeyLeftCode) {
            if (subIndex >= 0) {
                toggleWidget(item, subIndex);
            } else {
                openWidget(item);
            }
            return true;
        } else if (keyCode == MenuScreen.softKeyRightCode && subIndex >= 0) {
            YGo.instance.handleCommand(cancelCommand);
            return true;
        } else {
            return false;
        }
        // Only the navigation branches get here; fire and cancel return before repainting.
        repaint();
        return true;
    }

    // the graphics is translated to the view origin
    public void paint(Graphics g) {
        g.setColor(ResourceConfig.popupBackgroundColor);
        g.fillRect(0, 0, width, height);
        MenuItem item = currentWidget();
        // header: widget title with arrows and position
        g.setColor(ResourceConfig.allHeaderBackgroundColor);
        g.fillRect(0, 0, width, headerHeight);
        // With no widget, only the background and the empty header bar are drawn, without a
        // footer.
        if (item == null) {
            return;
        }
        // 1-based position, e.g. the second of 5 widgets shows "2/5".
        String pos = (selectedIndex + 1) + "/" + widgets.length;
        int posWidth = TextRenderer.measureText(pos, 0);
        String title = item.title != null ? item.title : item.itemKey;
        // The title gets the width left after the position text and 8 px of margins.
        title = TextRenderer.ellipsize("< " + title + " >", width - posWidth - 8, 2);
        TextRenderer.drawText(title, 2, 0, 3, 3, g);
        TextRenderer.drawText(pos, 0, 0, width - posWidth - 3, 3, g);
        // body: the card with the sub-items
        int y = bodyTop + 2;
        // A name containing ':' is not loaded as a bundled image.
        Image icon = item.iconName != null && item.iconName.indexOf(':') < 0 ? loadItemImage(item.iconName) : null;
        if (icon != null) {
            g.drawImage(icon, 3, y, Graphics.TOP | Graphics.LEFT);
        }
        // (item.subtitle is the widget's tracking code, not shown)
        y += Math.max(lineHeight, icon != null ? icon.getHeight() + 2 : 0);
        Vector items = currentItems();
        int bottom = bodyTop + bodyHeight;
        // Rows that would not fit above the body's bottom edge are not drawn.
        for (int i = 0; i < items.size() && y + lineHeight <= bottom; i++) {
            Object[] entry = (Object[]) items.elementAt(i);
            String text = entry[0] != null ? entry[0].toString() : "";
            if (i == subIndex) {
                g.setColor(ResourceConfig.selectionFillColor);
                g.fillRect(1, y, width - 2, lineHeight);
            }
            TextRenderer.drawText(TextRenderer.ellipsize(text, width - 12, 0), 0, 0, 6, y + 2, g);
            y += lineHeight;
        }
        // footer: soft-key labels
        int footerY = height - footerHeight;
        g.setColor(ResourceConfig.allHeaderBackgroundColor);
        g.fillRect(0, footerY, width, footerHeight);
        TextRenderer.drawText(BaseScreen.selectCommand.getLabel(), 0, 0, 3, footerY + 2, g);
        // The cancel label appears exactly when onPress takes the right soft key.
        if (subIndex >= 0) {
            String back = cancelCommand.getLabel();
            TextRenderer.drawText(back, 0, 0, width - TextRenderer.measureText(back, 0) - 3, footerY + 2, g);
        }
    }

    public void commandAction(Command c, Displayable d) {
        YGo.instance.handleCommand(c);
    }

    public void onDeleteKey() {
        refresh();
    }

    public boolean onFocusChanged(boolean gained) {
        return false;
    }

    // MessageStackScreen listener: the notifications changed
    public void handleEvent(Object[] state) {
        repaint();
    }

    public void dispose() {
        release();
    }

    public void onFlagChanged(ScrollContainer container, boolean flag) {
    }

    public void onUpdate(ScrollContainer container, UiComponent component) {
    }

    // dialogs shown over the carousel (AlertDialog.showMessage(this, ...))
    public boolean accepts(ScrollContainer container, UiComponent component) {
        // Dialogs are always accepted; the carousel behind them is repainted.
        repaint();
        return true;
    }
}
