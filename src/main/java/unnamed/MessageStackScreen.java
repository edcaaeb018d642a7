/*
 * Hosts one main page screen as its only child and keeps a stack of overlay screens drawn above
 * it, each pushed with placement flags and given a rising sequence number that later pops it by
 * id. pushScreen lays out an overlay against this component or an anchor component and records it,
 * popScreen and popScreenById remove entries and move focus to whatever is then on top, and
 * paintStack draws the overlays bottom to top inside skin frames. A static message queue, trimmed
 * to 20 when shown messages arrive, feeds a single alert overlay that shows the entry at
 * queueIndex with a position counter; commands and navigation keys mark, remove or step through
 * entries. displayStack is guarded by stackLock, and listeners held through WeakValue wrappers
 * hear about kept entries as they are added and about removals.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps the page screen in children[0]; every child accessor here reads or writes that one slot,
 * which the constructor allocates.
 */
public final class MessageStackScreen extends UiComponent implements Pausable, IntPairPredicate {

    /**
     * Page whose state fills children[0]; static, so it is shared by all instances, and
     * setActivePage closes the previous page before replacing it.
     */
    private static BaseScreen activePage = null;
    // Entries are either topScreen or {screen, anchor, flags, focus, id}.
    private Stack displayStack = new Stack();
    /**
     * Placement of the most recently laid-out overlay: 0 with no anchor, 1 with an anchor, 2 when
     * flag 1 places it above the anchor. paintStack reads it for every flag-4 entry, so it
     * reflects the last layout rather than each entry's own.
     */
    private int placementMode = 0;
    /**
     * Dialog opened by onShow; while it is non-null onShow opens no second one, until onHide pops
     * it and clears the field.
     */
    private UiComponent pendingDialog = null;
    /**
     * Drawing positions for the non-compact body, computed in setBounds from the loading-animation
     * diameter and the line height so the text sits just below the vertical centre.
     */
    private int titleX;
    private int titleY;
    private int textY;
    /**
     * When true, paint draws nothing and processKey only clears an inset area and translates by
     * offsetX and offsetY.
     */
    public boolean compact;
    private int offsetY;
    private int offsetX;
    /**
     * Number of lines drawn by the last processKey mode 2 pass; a change triggers one extra
     * repaint so the band follows the new line count.
     */
    private static int lastItemCount = 0;
    /**
     * Tracks whether timer 2 is running; toggleBlink flips it after scheduling or cancelling.
     */
    private boolean blinkState = false;
    /**
     * Guards displayStack and the bounds work in layoutScreen; peeking, searching, popping and
     * painting the stack all take it.
     */
    private Object stackLock = new Object();
    /**
     * Guards subScreens and the topScreen swap done in removeSubScreen.
     */
    private Object subScreensLock = new Object();
    private Vector subScreens = new Vector();
    /**
     * Screen kept above every pushed entry: pushScreen slides new entries beneath it, and
     * popScreen with no component removes the entry under it and pushes it back. It is stored raw
     * in displayStack, not wrapped in an Object[].
     */
    private UiComponent topScreen;
    /**
     * Shared counter behind the ids returned by pushScreen; each push increments it first, so the
     * first id handed out is 1001.
     */
    private static int sequence = 1000;
    /**
     * Screen leaving during a slide; processKey mode 3 keeps it one width beside the incoming
     * child and clears it when the slide ends. setActivePage stores the outgoing child here.
     */
    private static UiComponent slideScreen = null;
    private static int slideX = 0;
    private static int slideStep = 0;
    /**
     * Indexes into the six-slot arrays built by toSlotArray and returned by getMessage and
     * findMessage; SLOT_COUNT is that array's length.
     */
    public static int SLOT_KEY = 0;
    public static int SLOT_TITLE = 1;
    public static int SLOT_TEXT = 2;
    public static int SLOT_ICON = 3;
    public static int SLOT_NO_ICON = 4;
    public static int SLOT_HAS_ICON = 5;
    public static int SLOT_COUNT = 6;
    public static int DEFAULT_FLAG = 1;
    /**
     * Listeners are wrapped in WeakValue; notifyListeners skips wrappers whose listener has been
     * cleared.
     */
    private static Vector listeners = new Vector(4);
    // Entries are Object[13]; index 9 marks shown entries, 11 handled ones, 12 kept ones.
    private static Vector messageQueue = new Vector(0, 5);
    /**
     * Index in messageQueue of the entry the alert shows; removals before it shift it down so the
     * same entry stays selected.
     */
    private static int queueIndex = 0;
    /**
     * Alert overlay showing queue entries, or null when none is shown; its number is the id
     * pushScreen returned for it.
     */
    private static ScrollContainer activeAlert = null;
    /**
     * Counter line reused across alert rebuilds; updateCounter creates it once and afterwards only
     * changes its text.
     */
    private static RichText counterLabel = null;
    /**
     * Set when a message could not be shown at once; popScreen, popScreenById and updateContent
     * then call showPendingIfIdle.
     */
    private static boolean pendingRefresh = false;
    private static boolean suppressRefresh = false;
    /**
     * Guards the queue in enqueueMessage, removeById, clearActiveAlert and the counting and search
     * helpers; the synchronized static methods lock the class instead.
     */
    private static final Object messageLock = new Object();

    /**
     * Allocates the single child slot used for the page screen before registering with the
     * Scheduler.
     */
    public MessageStackScreen() {
        children = new UiComponent[1];
        childCount = 1;
        Scheduler.register(this, 28);
    }

    /**
     * Ignores args; resumes the Scheduler when it is suspended or when any RequestWorker still has
     * pending work.
     */
    public final void restoreState(Object[] args) {
        if ( Scheduler.isSuspended()
            || RequestWorker.anyHasPending() ) {
            Scheduler.resume();
        }
    }

    /**
     * Returns the new entry's id for later popScreenById or topScreenId checks. Input stays locked
     * through layout and push, and the push sits in a finally block, so the entry is recorded even
     * when layoutScreen throws. Flags: 1 places above the anchor or docks at the bottom, 2 below
     * the anchor, 4 and 8 choose frame kinds, 0x100 centres vertically.
     */
    public final int pushScreen(UiComponent screen, UiComponent anchor, int flags,
            boolean pageWidth) {
        GameCanvas.getInstance().lockInput();
        try {
            ++sequence;
            try {
                // Icon deferral is turned off before the overlay is laid out; updateContent turns
                // it back on for page screens.
                IconLoader.setDeferred(false);
                layoutScreen(screen, anchor, flags, pageWidth);
            }
            finally {
                // Entry layout {screen, anchor, flags, pageWidth, id}; relayoutStack replays the
                // first four, paintStack reads the flags and popScreenById matches the id.
                Object[] entry = {screen, anchor, new Integer(flags),
                        new Boolean(pageWidth), new Integer(sequence)};
                // When topScreen is on top the entry goes underneath it so topScreen stays
                // uppermost: stack [A, top] becomes [A, entry, top].
                if ((topScreen != null) && (peekScreen() == topScreen)) {
                    displayStack.pop();
                    displayStack.push(entry);
                    displayStack.push(topScreen);
                }
                else {
                    displayStack.push(entry);
                }
            }
        }
        finally {
            GameCanvas.getInstance().unlockInput();
        }
        return sequence;
    }

    /**
     * Sizes and places screen inside this component or next to component3, then moves focus and
     * repaints. n holds the push flags and b5 says whether the new screen takes focus; n3 is the
     * frame inset applied on every side, n4 to n6 the x, y and width, and n10 the height.
     */
    private void layoutScreen(UiComponent screen, UiComponent component3, int n,
            boolean b5) {
        int n2 = 0;
        synchronized (stackLock) {
            // Frame kind 1004 is the default; flag 8 switches to 1009 and flag 4 to 1003, and
            // since flag 4 is tested last it wins when both are set. The frame colour becomes the
            // screen mark, with 0x00FFFFFF stored as -1.
            int n3 = GameCanvas.getFrameExtra(1004);
            screen.mark = GameCanvas.getFrameColor(1004);
            if ((n & 8) != 0) {
                n3 = GameCanvas.getFrameExtra(1009);
                screen.mark = GameCanvas.getFrameColor(1009);
            }
            if ((n & 4) != 0) {
                n3 = GameCanvas.getFrameExtra(1003);
                screen.mark = GameCanvas.getFrameColor(1003);
            }
            if (screen.mark == 0x00FFFFFF) {
                screen.mark = -1;
            }
            // Without an anchor the screen starts inset by n3 from this component's origin; the
            // width loses the inset on both sides plus 5 more pixels.
            int n4 = posX + 0 + n3;
            int n5 = posY + 0 + n3;
            int n6 = width - 0 - 5 - 2 * n3;
            placementMode = 0;
            // With an anchor, flag 2 starts the screen below the anchor and flag 1 at its top;
            // flag 1 wins when both are set because it is tested second.
            if (component3 != null) {
                placementMode = 1;
                if ((n & 0x2) == 2) {
                    n5 = component3.posY + component3.height + n3;
                }
                if ((n & 0x1) == 1) {
                    n5 = component3.posY - n3;
                    placementMode = 2;
                }
                int x;
                int n7;
                // SelectionItem anchors also subtract the frame-1001 inset on both sides and lift
                // the screen by 2; a TextInputField with style bit 0x800 lends its text width
                // instead of its full width.
                if (component3 instanceof SelectionItem) {
                    int frameExtra3 = GameCanvas.getFrameExtra(1001);
                    x = component3.posX + n3 + frameExtra3;
                    n7 = component3.width - 2 * n3 - 2 * frameExtra3 ;
                    n5 -= 2;
                }
                else {
                    x = component3.posX + n3;
                    if (component3 instanceof TextInputField
                        && (((TextInputField) component3).styleFlags & 0x800) == 2048) {
                        n7 = ((TextInputField) component3).textWidth - 2 * n3;
                    }
                    else {
                        n7 = component3.width - 2 * n3;
                    }
                }
                // Anchor padding then shifts x right by paddingLeft and y up by paddingBottom, and
                // narrows the width by paddingLeft plus paddingTop.
                n4 = x + component3.paddingLeft;
                n5 = n5 - component3.paddingBottom;
                n6 = n7 - component3.paddingLeft - component3.paddingTop;
            }
            if (screen instanceof ScrollContainer) {
                ((ScrollContainer) screen).scrollStyle = 1;
            }
            int n9, height;
            // n2 is the HUD menu height, used for bottom docking and for the dirty area above the
            // HUD.
            if (GameCanvas.getInstance().hud != null) {
                n2 = ((MenuScreen) GameCanvas.getInstance().hud).height;
            }
            height = this.height;
            // Default height runs from y to this component's bottom, less the frame-1004 inset:
            // with height 300, posY 20, y 50 and inset 3 that is 300 - 30 - 3 = 267.
            int n10 = height- (n5 - posY)- GameCanvas.getFrameExtra(1004);
            // Above an anchor, the height available is the anchor's top less the overlay height
            // and three frame-1002 insets.
            if ((n & 0x1) == 1 && component3 != null) {
                int overlayHeight = (GameCanvas.getInstance().overlay != null) ? ((UiComponent) GameCanvas.getInstance().overlay).height
                        : 0;
                n9 = GameCanvas.getFrameExtra(1002);
                n10 = component3.posY - overlayHeight - 3 * n9;
                n5 = component3.posY- n9;
            }
            else if ((n & 0x100) == 256) {
                if (component3 == null) {
                    n9 = ((GameCanvas.getInstance().hud != null) ? ((MenuScreen) GameCanvas.getInstance().hud).height
                            : 0);
                    n5 = ((GameCanvas.getInstance().overlay != null) ? ((UiComponent) GameCanvas.getInstance().overlay).height
                            : 0)
                            + (ResourceConfig.displayHeight - n10 - n9- ((GameCanvas.getInstance().overlay != null) ? ((UiComponent) GameCanvas.getInstance().overlay).height
                                    : 0)) / 2;
                }
                else {
                    n5 = component3.posY + (component3.height- n10) / 2;
                }
            }
            // Flag 1 with no anchor spans the full width less the inset on each side, dropping the
            // 5-pixel trim set above.
            if ((n & 0x1) == 1 && component3 == null) {
                n4 = posX + n3;
                n6 = width - 2 * n3;
            }
            // Bounds are set once with the largest available height before getPreferredHeight is
            // read; the height then shrinks to the preferred value when that is smaller, y is
            // recomputed for the flag-1 cases and bounds are set again.
            screen.setBounds(n4, n5, n6, n10);
            if (screen.getPreferredHeight() < n10) {
                n10 = screen.getPreferredHeight();
            }
            // Bottom docking: with display height 320, HUD 40, inset 2 and height 100, y = 320 -
            // 100 - 40 - 6 = 174, so the frame drawn around the screen ends 4 pixels above the
            // HUD.
            if ((n & 0x1) == 1 && component3 == null) {
                n5 = ResourceConfig.displayHeight - n10- n2
                        - (n3 + 4);
            }
            // Above an anchor the bottom edge sits one pixel plus the frame-1001 inset above the
            // anchor's top.
            if ((n & 0x1) == 1 && component3 != null) {
                n5 = component3.posY - n10- GameCanvas.getFrameExtra(1001);
                --n5;
            }
            screen.setBounds(n4, n5, n6, n10);
            // A ScrollContainer with saved extraData has that state restored once its final bounds
            // are set.
            if (screen instanceof ScrollContainer) {
                final ScrollContainer list = (ScrollContainer) screen;
                if (list.extraData != null) {
                    list.restoreState2(list.extraData);
                }
            }
        }
        // Input is locked again for the focus and paint steps, which run outside stackLock.
        GameCanvas.getInstance().lockInput();
        try {
            if (screen instanceof ScrollContainer) {
                // With layout bit 1 and DimBackgroundForStackedComponents, the whole display above
                // the HUD is marked dirty.
                if ((((ScrollContainer) screen).layoutFlags & 0x1) == 1) {
                    if (AppConfig.DimBackgroundForStackedComponents) {
                        GameCanvas.getInstance().setDirtyRect(0, 0,
                                ResourceConfig.displayWidth,
                                ResourceConfig.displayHeight - n2);
                    }
                }
            }
            // While topScreen exists it keeps focus; otherwise the new screen takes focus only
            // when b5 is true.
            if (topScreen != null) {
                topScreen.requestFocus(null);
            }
            else {
                if (b5) {
                    screen.requestFocus(null);
                }
            }
            GameCanvas.getInstance().repaintNow();
        }
        finally {
            GameCanvas.getInstance().unlockInput();
        }
    }

    /**
     * Returns the screen of the top entry, which is topScreen itself when its raw entry is on top,
     * or null on an empty stack.
     */
    public final UiComponent peekScreen() {
        synchronized (stackLock) {
            if (displayStack.size() > 0) {
                return screenOf(displayStack.peek());
            }
            return null;
        }
    }

    /**
     * Compares by identity across all entries; an exception while reading an entry counts as no
     * match.
     */
    public final boolean containsScreen(final UiComponent value) {
        synchronized (stackLock) {
            for (int i = 0; i < displayStack.size(); ++i) {
                try {
                    if (value == screenOf(displayStack.elementAt(i))) {
                        return true;
                    }
                }
                catch (Throwable t) {
                }
            }
            return false;
        }
    }

    /**
     * Lays out every entry again from its recorded arguments, bottom to top; the raw topScreen
     * entry is laid out with no anchor, flags 0 and focus on.
     */
    public final void relayoutStack() {
        synchronized (stackLock) {
            int n6 = 0;
            for (int i = 0; i < displayStack.size(); ++i) {
                Object element;
                Object[] array;
                if ((element = displayStack.elementAt(i)) == topScreen) {
                    layoutScreen(topScreen, null, 0, true);
                }
                else if ((array = (Object[]) element).length == 5) {
                    layoutScreen((UiComponent) array[0], (UiComponent) array[1],
                        (Integer) array[2],
                        (Boolean) array[3]);
                }
            }
        }
    }

    /**
     * Removes subScreen from the sub-screen list. When it is topScreen, the last list entry is
     * dropped, topScreen is cleared before popScreen so the top entry is popped plainly, and the
     * next remaining sub-screen becomes topScreen and is pushed bottom-docked after the lock is
     * released. Any other sub-screen is only dropped from the list.
     */
    public final void removeSubScreen(final UiComponent subScreen) {
        boolean layout = false;
        synchronized (subScreensLock) {
            if (topScreen == subScreen) {
                subScreens.removeElementAt(subScreens.size() - 1);
                topScreen = null;
                popScreen((UiComponent) null, (UiComponent) null);
                if (subScreens.size() >= 1) {
                    layout = true;
                    topScreen = (UiComponent) subScreens
                        .elementAt(subScreens.size() - 1);
                }
                GameCanvas.getInstance().requestPaint(this);
            }
            else {
                subScreens.removeElement(subScreen);
            }
        }
        if (layout) {
            pushScreen(topScreen, null, 1, true);
        }
    }

    /**
     * Id of the top entry, or -1 when the raw topScreen is on top. Stack.peek throws
     * EmptyStackException on an empty stack, so callers need at least one entry.
     */
    public final int topScreenId() {
        synchronized (stackLock) {
            Object peek;
            if ((peek = displayStack.peek()) instanceof Object[]) {
                final Object[] array;
                return (Integer) (array = (Object[]) peek)[4];
            }
            return -1;
        }
    }

    /**
     * Removes the first array entry with id n, skipping the raw topScreen; an unknown id removes
     * nothing but still refocuses and repaints.
     */
    public final void popScreenById(final int n) {
        synchronized (stackLock) {
            for (int size = displayStack.size(), i = 0; i < size; ++i) {
                Object element;
                if ((element = displayStack.elementAt(i)) instanceof Object[]) {
                    final Object[] array;
                    if ((int) (array = (Object[]) element)[4] == n) {
                        displayStack.removeElementAt(i);
                        break;
                    }
                }
            }
            UiComponent screen = null;
            if (!displayStack.empty()) {
                screen = screenOf(displayStack.peek());
            }
            // Focus moves to the new top: a ScrollContainer gets onChildFocus(null), other screens
            // requestFocus. With no overlay left, the dirty rectangle is reset to empty and the
            // page child takes focus.
            if (screen != null) {
                if (screen instanceof ScrollContainer) {
                    ((ScrollContainer) screen).onChildFocus(null);
                }
                else {
                    screen.requestFocus(null);
                }
                GameCanvas.getInstance().markMenuDirty();
            }
            else {
                GameCanvas.getInstance().setDirtyRect(0, 0, 0, 0);
                screen = getCurrentChild();
                if (screen != null) {
                    screen.requestFocus(this);
                }
            }
            // A message held back while an overlay was up gets its chance once the stack shrinks.
            if (pendingRefresh) {
                showPendingIfIdle();
            }
        }
        GameCanvas.getInstance().requestPaint(this);
    }

    /**
     * With component null the top entry is popped; with another component its first entry is
     * removed; with component equal to topScreen nothing is removed. A non-null component2 stops
     * the page child from taking focus when the stack empties.
     */
    public final void popScreen(final UiComponent component, final UiComponent component2) {
        UiComponent screen = null;
        synchronized (stackLock) {
            if (displayStack.size() <= 0) {
                return;
            }
            if (displayStack.peek() == null) {
                return;
            }
            if (component == null) {
                // A scrollable AlertDialog on top is not popped this way, and the call returns
                // without refocusing or repainting.
                if (topScreen == null) {
                    UiComponent screen2;
                    if ((screen2 = screenOf(displayStack.peek())) instanceof AlertDialog
                            && ((AlertDialog) screen2).scrollable) {
                        return;
                    }
                    displayStack.pop();
                }
                else {
                    // topScreen is lifted off, the entry below it is removed unless it is a
                    // scrollable AlertDialog, and topScreen goes back on: [A, B, top] becomes [A,
                    // top].
                    displayStack.pop();
                    if (!displayStack.isEmpty()) {
                        UiComponent screen3;
                        if ((screen3 = screenOf(displayStack.peek()))
                            instanceof AlertDialog) {
                            if (!((AlertDialog) screen3).scrollable) {
                                displayStack.pop();
                            }
                        }
                        else {
                            displayStack.pop();
                        }
                    }
                    displayStack.push(topScreen);
                }
            }
            else if (topScreen != component) {
                // Only the first matching entry goes, so a screen pushed twice needs two calls.
                for (int size = displayStack.size(), i = 0; i < size; ++i) {
                    if (component == screenOf(displayStack.elementAt(i))) {
                        displayStack.removeElementAt(i);
                        break;
                    }
                }
            }
            if (!displayStack.empty()) {
                screen = screenOf(displayStack.peek());
            }
        }
        // Refocusing happens only with no topScreen, since topScreen keeps focus while present.
        if (topScreen == null) {
            if (screen != null) {
                if (screen instanceof ScrollContainer) {
                    ((ScrollContainer) screen).onChildFocus(null);
                }
                else {
                    screen.requestFocus(null);
                }
                GameCanvas.getInstance().markMenuDirty();
            }
            else {
                GameCanvas.getInstance().setDirtyRect(0, 0, 0, 0);
                if (component2 == null) {
                    screen = getCurrentChild();
                    if (screen != null) {
                        screen.requestFocus(this);
                    }
                }
            }
        }
        if (pendingRefresh) {
            showPendingIfIdle();
        }
        GameCanvas.getInstance().requestPaint(this);
    }

    /**
     * True while any overlay entry or a topScreen exists; reads without stackLock.
     */
    public final boolean hasScreens() {
        if (displayStack.size() == 0 && topScreen == null) {
            return false;
        }
        return true;
    }

    /**
     * Draws every entry bottom to top at its own origin. Translations are set absolutely by
     * subtracting the current translation, first to this component and then to the screen. With l2
     * each screen's rectangle is also covered with canvas tiles after it is painted.
     */
    public final void paintStack(Graphics graphics, boolean l2) {
        synchronized (stackLock) {
            for(int i = 0; i < displayStack.size(); ++i) {
                graphics.translate(this.posX-graphics.getTranslateX(), this.posY-graphics.getTranslateY());
                UiComponent screen = null;
                int key = 0;
                try {
                    screen = screenOf(displayStack.elementAt(i));
                    // idOf reads slot 2, the push flags. For the raw topScreen entry slotOf
                    // returns the screen itself, the Integer cast throws, and the catch leaves key
                    // at 0, so that screen gets frame kind 1004.
                    key = idOf(displayStack.elementAt(i));
                }
                catch (Throwable t) {}
                if (screen != null) {
                    graphics.translate(screen.posX-graphics.getTranslateX(), screen.posY-graphics.getTranslateY());

                    // Flag 4 picks frame 1002 when the last layout placed its overlay above an
                    // anchor and 1003 otherwise; flag 8 overrides both with 1009. The frame is
                    // drawn the inset width outside the screen on all sides.
                    int n = 1004;
                    if ((key & 0x4) != 0) {
                        n = (placementMode > 1) ? 1002 : 1003;
                    }
                    if ((key & 0x8) != 0) {
                        n = 1009;
                    }
                    int n2 = GameCanvas.getFrameExtra(n);
                    GameCanvas.drawSkinFrame(graphics, -n2, -n2, screen.width + 2 * n2,
                        screen.height + 2 * n2, n);
                    screen.paint(graphics);
                    if (l2) {
                        GameCanvas.fillTiles(graphics, screen.posX, screen.posY,
                            screen.width, screen.height);
                    }
                }

            }
        }
    }

    /**
     * Draws according to mode n and returns true. Mode 3 advances a horizontal slide, mode 2
     * prints the RequestWorker state, compact mode clears an inset area, and any other mode draws
     * the centred loading text with the build id.
     */
    public final boolean processKey(int n, final Graphics graphics) {
        if (3 == n) {
            graphics.setColor(ResourceConfig.graphicsBackground);
            graphics.fillRect(0, 0, getBodyWidth(), getBodyHeight());
            // Each step adds slideStep to slideX; once slideX reaches posX in the direction of
            // travel the child snaps to posX, posY and timer 3 is cancelled. Example: posX 0,
            // slideX -40 and step 20 snap on the second step.
            slideX += slideStep;
            if ((slideX >= posX && slideStep > 0)
                    || (slideX <= posX && slideStep < 0)) {
                getCurrentChild().setPosition(posX, posY);
                slideScreen = null;
                GameCanvas.getInstance().cancelTimer(3, this);
            }
            else {
                getCurrentChild().setPosition(slideX, getCurrentChild().posY);
                // The outgoing screen trails one component width away: to the left when sliding
                // left, to the right otherwise.
                if (slideScreen != null) {
                    if (slideStep < 0) {
                        slideScreen.setPosition(slideX - width, slideScreen.posY);
                    }
                    else {
                        slideScreen.setPosition(slideX + width, slideScreen.posY);
                    }
                }
            }
            // The outgoing screen is painted first so the incoming child is drawn over any
            // overlap.
            if (slideScreen != null) {
                graphics.translate(slideScreen.posX-graphics.getTranslateX(), slideScreen.posY-graphics.getTranslateY());
                slideScreen.paint(graphics);
            }
            UiComponent screen;
            if ((screen = getCurrentChild()) != null) {
                graphics.translate(screen.posX-graphics.getTranslateX(), screen.posY-graphics.getTranslateY());
                screen.paint(graphics);
            }
            return true;
        }
        else if (2 == n) {
            Vector vector;
            // The band is one line per entry plus 6 pixels, text starting 3 pixels down with
            // anchor 20 (top-left): with 4 entries and 12-pixel lines the band is 54 pixels tall.
            int length = (vector = RequestWorker.dumpState()).size();
            graphics.setColor(0x00FFFFFF);
            int n2 = TextRenderer.getLineHeight(0) * length + 6;
            graphics.fillRect(0, 0, ResourceConfig.displayWidth, n2);
            graphics.setColor(0);
            for (int i = 0; i < length; ++i) {
                graphics.drawString((String) vector.elementAt(i), 0, TextRenderer
                    .getLineHeight(0)
                    * i + 3, 20);
            }
            // The stored count is static, so one repaint follows each change in the number of
            // lines.
            if (vector.size() != lastItemCount) {
                lastItemCount = vector.size();
                GameCanvas.getInstance().repaint();
            }
        }
        else if (compact) {
            graphics.setColor(ResourceConfig.graphicsBackground);
            graphics.fillRect(3, 0, width - 6, height);
            graphics.translate(offsetX, offsetY);
        }
        else {
            graphics.setColor(ResourceConfig.graphicsBackground);
            graphics.fillRect(0, -1, ResourceConfig.displayWidth,height + 1);
            String s;
            // TokenTable entry 334 is drawn with YGo.buildId, centred horizontally by halving the
            // free width, at the textY set in setBounds.
            TextRenderer.drawText(s = TokenTable.tokenTable[334],2, YGo.buildId,(ResourceConfig.displayWidth-TextRenderer.measureText(s,2)) >> 1,
                textY, graphics);
            graphics.translate(titleX, titleY);
            graphics.translate(-titleX, -titleY);

        }
        return true;
    }

    /**
     * Paints only the page child at its own origin; the overlays are drawn by paintStack.
     * Exceptions during painting are swallowed.
     */
    public final void paint(final Graphics graphics) {
        try {
            if (compact) {
                return;
            }
            if (children == null) {
                return;
            }
            final UiComponent screen = children[0];
            try {
                if (null != screen) {
                    graphics.translate(screen.posX-graphics.getTranslateX(), screen.posY-graphics.getTranslateY());
                    screen.paint(graphics);
                }
            }
            catch (Exception ex) {
                return;
            }
        }
        catch (Exception ex2) {}
    }

    /**
     * Swaps the page shown in children[0]. The previous page is closed only once content has
     * loaded, and the new page is refreshed; its current state becomes the child only when b is
     * true, otherwise the slot becomes null. The outgoing child is kept in slideScreen for the
     * slide drawn by processKey mode 3.
     */
    public final void setActivePage(final BaseScreen page, boolean b) {
        UiComponent user = null;
        if (activePage == page) {
            return;
        }
        if (activePage != null) {
            if (YGo.contentLoaded) {
                BaseScreen.closePage(activePage.page, activePage);
            }
            activePage = null;
        }
        if (page != null) {
            page.onRefresh2();
            activePage = page;
            if (b) {
                user = activePage.currentState();
            }
        }
        if (user != null) {
            user.setParent(this);
        }
        slideScreen = getCurrentChild();
        children[0] = user;
        fitChild(user);
    }

    /**
     * Gives screen this component's bounds; when its size already matches only its position is
     * updated. Null is ignored.
     */
    public final void fitChild(UiComponent screen) {
        if (screen != null) {
            if (screen.width != width || screen.height != height) {
                screen.setBounds(posX, posY, width, height);
            }
            else {
                screen.setPosition(posX, posY);
            }
        }
    }

    public final int getContentHeight() {
        return height;
    }

    private int getBodyHeight() {
        return height;
    }

    private int getBodyWidth() {
        return width;
    }

    /**
     * Invalidates the page child, if there is one, and requests a repaint of this component.
     */
    public final void refreshTop() {
        UiComponent screen;
        if ((screen = getCurrentChild()) != null) {
            screen.invalidate();
        }
        GameCanvas.getInstance().requestPaint(this);
    }

    /**
     * Applies the layout only once ResourceConfig reports data ready; in landscape with
     * HideCMDBarOnWP the panels are laid out a second time with other arguments.
     */
    public final void updateLayout(boolean animate) {
        if (ResourceConfig.isDataReady()) {
            applyLayout(animate);
            if (ResourceConfig.displayLandscape && AppConfig.HideCMDBarOnWP) {
                GameCanvas.getInstance().layoutPanels(false, true, true);
            }
        }
    }

    /**
     * Landscape with carousel alignment 1 narrows the clip range by one pixel on each side;
     * otherwise it spans the full display width.
     */
    public static void applyLayout(final boolean b) {
        if (ResourceConfig.displayLandscape && AppConfig.CarouselAlignmentLandscape == 1) {
            GameCanvas.setClipRange(1, ResourceConfig.displayWidth - 1);
        }
        else {
            GameCanvas.setClipRange(0, ResourceConfig.displayWidth);
        }
        GameCanvas.getInstance().layoutPanels(true, b, false);
    }

    /**
     * Loads or reuses the current page's screen and installs it as the child, synchronized on the
     * instance and with input locked; the finally block always repaints and unlocks.
     */
    public synchronized final void updateContent() {
        BaseScreen pageComponent;
        if ((pageComponent = BaseScreen.currentPage()) == null) {
            return;
        }
        pageComponent.onRefresh2();
        activePage = pageComponent;
        GameCanvas.getInstance().lockInput();
        try {
            UiComponent screen = null;
            BrowserScreen pageState;
            // A page with saved state reuses its screen; otherwise the screen is loaded for the
            // current frame and argument.
            if ((pageState = ((BaseScreen) activePage).pageState) != null) {
                screen = pageState.getScreen();
            }
            else {
                screen = activePage.load(BaseScreen.getCurrentFrame(), BaseScreen.currentArg());
            }
            IconLoader.setDeferred(true);
            // Once data is ready the child loses navContentBottomContentMargin from its height,
            // matching setBounds; before that it gets the full height.
            if (ResourceConfig.isDataReady()) {
                int width = this.width;
                if (screen.width != width
                        || screen.height != height 
                        - ResourceConfig.navContentBottomContentMargin) {
                    screen.setBounds(posX, posY, width,
                        height 
                        - ResourceConfig.navContentBottomContentMargin);
                }
                else {
                    screen.setPosition(posX, posY);
                }
            }
            else {
                screen.setBounds(posX, posY, this.width, height);
            }
            if (screen instanceof ScrollContainer) {
                final ScrollContainer list = (ScrollContainer) screen;
                if (list.extraData != null) {
                    list.restoreState2(list.extraData);
                }
            }
            // A new screen first closes an open popup menu by sending the right key code to the
            // HUD menu, then becomes the child.
            if (screen != getCurrentChild()) {
                final MenuScreen menuScreen;
                if ((menuScreen = (MenuScreen) GameCanvas.getInstance().hud) != null
                        && MenuScreen.isPopupShowing()) {
                    menuScreen.onPress(MenuScreen.rightKeyCode, 0);
                }
                screen.setParent(this);
                children[0] = screen;
                UiComponent focusTarget = screen;
                UiComponent currentScreen;
                // Focus for a new page: a ScrollContainer overlay whose listener is a
                // VoiceTextField is popped and the page takes focus, any other ScrollContainer
                // leaves focus on the page, and a non-ScrollContainer overlay takes focus itself.
                if ( displayStack != null &&
                  (displayStack.size() > 0) &&
                  ((currentScreen = screenOf(displayStack.peek())) != null ) &&
                  (currentScreen instanceof UiComponent) ) {
                    if (currentScreen instanceof ScrollContainer) {
                        if (((ScrollContainer) currentScreen).containerListener
                                instanceof VoiceTextField) {
                            displayStack.pop();
                        }
                    }
                    else {
                        focusTarget = currentScreen;
                    }
                }
                focusTarget.requestFocus(this);
            }
            else {
                GameCanvas.getInstance().markMenuDirty();
            }
            // Whatever overlay remains on top ends up focused after the choice above.
            if (peekScreen() != null) {
                peekScreen().requestFocus(this);
                GameCanvas.getInstance().markMenuDirty();
            }
            if (AppConfig.BBMenuStyle) {
                GameCanvas.getInstance().rebuildMenu();
            }
        }
        catch (Exception ex) {
            // On failure the error is logged, the widget state for the current frame is cleared
            // and TokenTable message 559 is shown, numbered 255.
            ex.printStackTrace();
            DebugLog
                .addEntry(
                    108,
                    new StringBuffer().append("Exception during UpdateContent()! ")
                        .append(ex.getMessage()).toString());
            WidgetManager.getInstance().clearWidgetState(
                BaseScreen.frameKey(BaseScreen.getCurrentFrame()));
            AlertDialog.showMessage(
                AppController.getInstance(), TokenTable.tokenTable[559],
                64).setNumber(255);
        }
        finally {
            GameCanvas.getInstance().repaintNow();
            GameCanvas.getInstance().unlockInput();
        }
        // Pending messages are checked only after input is unlocked.
        if (pendingRefresh) {
            showPendingIfIdle();
        }
    }

    /**
     * Places the loading text and animation around the centre: with height 200, diameter 40 and
     * line height 14, titleY = 100 - 40 = 60 and textY = 100 + 14 = 114. The child gets the full
     * width and the height less navContentBottomContentMargin.
     */
    public final void setBounds(final int n, final int n2, final int n3,
            final int n4) {
        super.setBounds(n, n2, n3, n4);
        titleX = (width >> 1)
                - (ResourceConfig.diameterLoadingAnimation >> 1);
        titleY = (height >> 1)
                - ResourceConfig.diameterLoadingAnimation;
        textY = (height >> 1) + TextRenderer.getLineHeight(2);
        UiComponent screen;
        if ((screen = children[0]) != null) {
            screen.setBounds(posX, posY, this.width,
                this.height 
                - ResourceConfig.navContentBottomContentMargin);
        }
    }

    /**
     * Moves the child by the same delta as this component so their offset is kept: moving from (0,
     * 20) to (0, 50) shifts a child at (0, 30) to (0, 60).
     */
    public final void setPosition(final int n, final int n2) {
        final int n3 = n - posX;
        final int n4 = n2 - posY;
        super.setPosition(n, n2);
        UiComponent screen;
        if ((screen = children[0]) != null) {
            screen.setPosition(screen.posX + n3, screen.posY + n4);
        }
    }

    /**
     * A null argument with a child present hands focus to the child.
     */
    public final void onChildAdded(final UiComponent component) {
        if (component == null && getCurrentChild() != null) {
            getCurrentChild().requestFocus(this);
        }
    }

    public final UiComponent getCurrentChild() {
        return children[0];
    }

    /**
     * Passes focus on to the page child.
     */
    public final void onChildFocus(final UiComponent component) {
        getCurrentChild().requestFocus(this);
    }

    /**
     * Opens one dialog with TokenTable text 602 and a single command of type 4 (Command.OK),
     * unless one is already open, then updates the main view.
     */
    public final void onShow() {
        if (pendingDialog == null) {
            pendingDialog = AlertDialog
                .showWithCommands(
                    null, TokenTable.tokenTable[602],
                    new Command[] { new Command(TokenTable.tokenTable[76], 4, 0) },
                    false);
        }
        YGo.updateMainView();
    }

    public final boolean isEnabled() {
        return false;
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Pops the dialog opened by onShow, if any, and forgets it.
     */
    public final void onHide() {
        if (pendingDialog != null) {
            popScreen(pendingDialog, null);
        }
        pendingDialog = null;
    }

    /**
     * For n 1, 2 or 3 returns this component's x, y, width and height; any other n gives four -1
     * values.
     */
    public final int[] getOffsets(int n) {
        int[] array = { -1, -1, -1, -1 };
        if (n == 1 || n == 3 || n == 2) {
            array = new int[] { posX, posY, width, height };
        }
        return array;
    }

    public final boolean onFocusChanged(final boolean b) {
        return false;
    }

    public final void onDeleteKey() {
    }

    public final boolean matchesSecondary(final int n, final int n2) {
        return false;
    }

    // Finds the shown, unhandled entry before (b2 false) or after (b2 true) the current one, wrapping around.
    private static int nextIndex(final boolean b, final boolean b2) {
        // With b false the queue is scanned once; eligible entries are shown (slot 9) and not
        // handled (slot 11). Example with eligible indexes 1, 3, 4: from 3, previous gives 1 and
        // next gives 4; from 4, next wraps to 1; from 1, previous wraps to 4.
        int n = -1;
        int n3;
        if (!b) {
            int n4 = 0;
            int n5 = 0;
            int n7 = -1;
            boolean passed = false;
            Enumeration elements = messageQueue.elements();
            while (elements.hasMoreElements()) {
                Object[] array = (Object[]) elements.nextElement();
                if (!((Boolean) array[9]).booleanValue()
                        || ((Boolean) array[11]).booleanValue()) {
                    n4++;
                    continue;
                }
                if (n7 == -1) {
                    n7 = n4;
                }
                // Once the current index is passed, n5 keeps the last eligible index, the wrap
                // target when going back.
                if (passed) {
                    n5 = n4;
                    n4++;
                    continue;
                }
                // Going back, n ends as the last eligible index before queueIndex; going forward,
                // as the first one after it.
                if (!b2) {
                    if (n4 == queueIndex) {
                        passed = true;
                    }
                    else {
                        n = n4;
                    }
                    n4++;
                    continue;
                }
                if (n4 <= queueIndex) {
                    n4++;
                    continue;
                }
                n = n4;
                break;
            }
            if (n != -1) {
                return n;
            }
            // Without a hit, forward wraps to the first eligible entry and backward to the last;
            // when no entry is eligible forward gives -1 and backward 0.
            n3 = (b2 ? n7 : n5);
        }
        else {
            // With b true the step ignores eligibility and uses plain positions; the forward step
            // also increments queueIndex itself, and the queue must be non-empty for the modulo.
            int size = messageQueue.size();
            if (b2) {
                n3 = (queueIndex + size - 1) % size;
            }
            else {
                n3 = ++queueIndex % size;
            }
        }
        n = n3;
        return n;
    }

    /**
     * Handles keys for the alert only while it is the top overlay: n2 8 triggers the second soft
     * key's command unless DialogButtonsToTI is set, and n2 2 or 5 steps to the previous or next
     * entry. High key codes instead report whether the current page is modal.
     */
    public final boolean matchesPrimary(final int n, final int n2) {
        if (GameCanvas.isHighCode(n)) {
            return BaseScreen.current().isModal();
        }
        if (activeAlert != null && topScreenId() == activeAlert.getNumber()) {
            if (!AppConfig.DialogButtonsToTI && n2 == 8) {
                if (MenuScreen.softKeys[1] == null) {
                    return false;
                }
                commandAction(MenuScreen.softKeys[1], GameCanvas
                    .getInstance());
                return true;
            }
            else if (n2 == 2 || n2 == 5) {
                // The pending count is taken before stepping; with one eligible entry the index
                // moves but the alert is not rebuilt.
                int countPending2 = countPending(false);
                if (n2 == 2) {
                    queueIndex = nextIndex(false, false);
                }
                else {
                    queueIndex = nextIndex(false, true);
                }
                if (countPending2 > 1) {
                    refreshAlert();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards a pointer hover to the page child when the point lies within its bounds, tested
     * vertically from its baseY; returns false without a pointer device or child.
     */
    public final boolean onHover(final int n, final int n2) {
        if (AppConfig.HasPointerDevice) {
            UiComponent currentChild;
            if ((currentChild = getCurrentChild()) == null) {
                return false;
            }
            if (n2 >= currentChild.baseY
                    && n2 <= currentChild.baseY+ currentChild.height
                    && n >= currentChild.posX
                    && n <= currentChild.posX + currentChild.width) {
                return currentChild.hoverAt(n, n2);
            }
        }
        return false;
    }

    /**
     * Same bounds test as onHover but measured from posY, forwarding to longPressAt.
     */
    public final boolean onLongPress(final int n, final int n2) {
        if (AppConfig.HasPointerDevice) {
            UiComponent currentChild;
            if ((currentChild = getCurrentChild()) == null) {
                return false;
            }
            if (n2 >= currentChild.posY
                    && n2 <= currentChild.posY + currentChild.height
                    && n >= currentChild.posX
                    && n <= currentChild.posX + currentChild.width) {
                return currentChild.longPressAt(n, n2);
            }
        }
        return false;
    }

    /**
     * Same bounds test from posY, forwarding to doubleTapAt.
     */
    public final boolean onDoubleTap(final int n, final int n2) {
        if (AppConfig.HasPointerDevice) {
            UiComponent currentChild;
            if ((currentChild = getCurrentChild()) == null) {
                return false;
            }
            if (n2 >= currentChild.posY
                    && n2 <= currentChild.posY + currentChild.height
                    && n >= currentChild.posX
                    && n <= currentChild.posX + currentChild.width) {
                return currentChild.doubleTapAt(n, n2);
            }
        }
        return false;
    }

    public final void layout() {
        UiComponent screen;
        if ((screen = getCurrentChild()) != null) {
            screen.layout();
        }
    }

    /**
     * Each call starts or stops timer 2 with a 200 ms delay, alternating with blinkState.
     */
    public final void toggleBlink() {
        if (blinkState) {
            GameCanvas.getInstance().cancelTimer(2, this);
        }
        else {
            GameCanvas.getInstance().scheduleTimer(2, this, 200L);
        }
        blinkState = !blinkState;
    }

    /**
     * Screen slot of a stack entry, or topScreen for its raw entry.
     */
    private UiComponent screenOf(Object o) {
        return (UiComponent) slotOf(o, 0);
    }

    /**
     * Slot 2 holds the push flags, not the sequence id at slot 4.
     */
    private Integer idOf(Object o) {
        return (Integer) slotOf(o, 2);
    }

    /**
     * Reads slot n of an entry: null for null, topScreen itself for the raw topScreen entry
     * whatever n is, and null when an array is too short or the object is some other type.
     */
    private Object slotOf(final Object screen, final int n) {
        Object elem = null;
        if (screen == null) {
            elem = null;
        }
        else if (screen == topScreen) {
            elem = topScreen;
        }
        else {
            Object[] array;
            if (screen instanceof Object[] && (array = (Object[]) screen).length > n) {
                elem = array[n];
            }
        }
        return elem;
    }

    /**
     * Queues a message. str must name an existing widget, text must be non-null, and n is a type
     * code; with b set, a message whose type is already queued is dropped. Entry slots: 0 str, 1
     * text, 2 n, 3 str2, 4 richText, 5 command codes, 6 per-command targets, 7 icons, 8 b, 9 shown
     * (b2), 10 o, 11 handled, 12 kept (b3).
     */
    public final void enqueueMessage(final String str, final String str2,
            final RichText richText, final String text, final int n,
            Object o, int[] array, Object[] array2, final Object[] array3,
            final boolean b, final boolean b2, final boolean b3) {
        synchronized (messageLock) {
            if (text == null) {
                return;
            }
            if (!WidgetManager.hasWidget(str)) {
                return;
            }
            if (b) {
                for (int n2 = messageQueue.size(); n2-- > 0;) {
                    if (((Integer) ((Object[]) messageQueue.elementAt(n2))[2]).intValue() == n) {
                        return;
                    }
                }
            }
            richText.setCommands(BaseScreen.commandsForCodes(array));
            final Object[] array4 = new Object[] { str, text, new Integer(n),str2, richText, array,array2, array3,new Boolean(b),new Boolean(b2),o, Boolean.FALSE,new Boolean(b3)};
            messageQueue.addElement(array4);
            // Kept entries are announced to listeners even when they are not shown.
            if (b3) {
                notifyListeners(array4, true);
            }
            // Hidden entries are never eligible for the alert and skip the trimming and display
            // steps below.
            if (!b2) {
                return;
            }
            boolean b4 = false;
            // The queue is trimmed to 20 after a shown add: the 21st entry drops index 0 and
            // shifts queueIndex down, so 5 becomes 4 while 0 stays 0.
            if (messageQueue.size() > 20) {
                messageQueue.removeElementAt(0);
                queueIndex = Math.max(0, --queueIndex);
                b4 = true;
            }
            // An open alert is rebuilt when trimming may have shifted its entry, otherwise only
            // its counter changes. With no alert, an allowed alert jumps to the newest entry;
            // otherwise the message waits on pendingRefresh.
            if (activeAlert != null) {
                if (b4) {
                    refreshAlert();
                }
                else {
                    updateCounter();
                    YGo.clearStack();
                }
            }
            else if (canShowAlert()) {
                if (messageQueue.size() > 1) {
                    queueIndex = messageQueue.size() - 1;
                }
                showActiveAlert();
            }
            else {
                pendingRefresh = true;
            }
        }
    }

    /**
     * Pops the alert overlay by id and flags the queue for showing again later.
     */
    public static void clearActiveAlert() {
        synchronized (messageLock) {
            if (activeAlert == null) {
                return;
            }
            YGo.navigationStack.popScreenById(activeAlert.getNumber());
            activeAlert = null;
            pendingRefresh = true;
            return;
        }
    }

    /**
     * Removes every entry whose slot 1 equals str, walking backwards so removals skip no entries;
     * each removal is reported to listeners, and an open alert is rebuilt or closed.
     */
    public static void removeById(final String str) {
        if (str == null) {
            return;
        }
        synchronized (messageLock) {
            for (int n = messageQueue.size(); n-- > 0;) {
                Object[] array;
                if (str.equals((array = (Object[]) messageQueue.elementAt(n))[1])) {
                    removeQueued(n);
                    notifyListeners(array, false);
                }
            }
            if (activeAlert != null) {
                refreshAlert();
            }
        }
    }

    /**
     * Same as removeById but matches the key in slot 0 and locks the class rather than
     * messageLock.
     */
    public synchronized static void removeByKey(final String str) {
        Object[] array;
        for (int n = messageQueue.size(); n-- > 0;) {
            if (CommonUtils.equalObjects((array = (Object[]) messageQueue
                .elementAt(n))[0], str)) {
                removeQueued(n);
                notifyListeners(array, false);
            }
        }
        if (activeAlert != null) {
            refreshAlert();
        }
    }

    /** Removes entry n of the queue; the shown entry keeps its place. */
    private static void removeQueued(final int n) {
        messageQueue.removeElementAt(n);
        // Removing at or before the shown entry moves queueIndex back one: with queueIndex 3,
        // removing 1 gives 2, the same entry, while removing 3 selects the entry before it.
        // queueIndex never drops below 0.
        if (n <= queueIndex && queueIndex > 0) {
            --queueIndex;
        }
    }

    /**
     * Builds a fresh alert for the entry at queueIndex and pushes it bottom-docked with focus; the
     * returned id becomes its number. In background mode without DialogButtonsToTI the overlay is
     * cleared and YGo.displayManager becomes the HUD first. This instance receives the alert's
     * commands.
     */
    private void showActiveAlert() {
        activeAlert = new ScrollContainer();
        if (AppConfig.DialogButtonsToTI) {
            activeAlert.alertMode = true;
        }
        else if (AppController.getInstance().backgroundMode) {
            GameCanvas.getInstance().setOverlay(null);
            GameCanvas.getInstance().setHud(YGo.displayManager);
        }
        final Object[] array;
        bindAlert(activeAlert, array = (Object[]) messageQueue
            .elementAt(queueIndex));
        activeAlert.setCommands((Command[]) ((RichText) array[4]).getCommands2());
        ((UiComponent) activeAlert).commandListener = this;
        ((UiComponent) activeAlert).handler = this;
        activeAlert.setNumber(pushScreen(
            (UiComponent) activeAlert, null, 1, true));
        pendingRefresh = false;
    }

    /**
     * Returns the first entry that is shown and unhandled, or null.
     */
    private static Object[] findPending() {
        synchronized (messageLock) {
            Object[] array = null;
            if (messageQueue.size() > 0) {
                // The loop body nulls array for each skipped entry, so array is non-null only when
                // the loop stopped on an eligible entry.
                for (Enumeration elements = messageQueue.elements(); elements
                        .hasMoreElements()
                        && (!((Boolean) (array = (Object[]) elements.nextElement())[9])
                                || ((Boolean) array[11]).booleanValue());) {
                    array = null;
                }
            }
            return array;
        }
    }

    /**
     * Index of the eligible entry nearest n, looking backward from n - 1 first and then forward
     * from n; n past the end is clamped to the last index. Example: size 5 and n 7 clamp to 4,
     * check 3 down to 0 and then 4. Returns 0 when the queue is empty or nothing is eligible.
     */
    private static int findNearestPending(final int n) {
        synchronized (messageLock) {
            final int size;
            if ((size = messageQueue.size()) == 0) {
                return 0;
            }
            int min = n;
            if (min >= size) {
                min = size - 1;
            }
            int i = min;
            while (i-- > 0) {
                final Object[] array;
                if ((Boolean) (array = (Object[]) messageQueue
                    .elementAt(i))[9]
                        && !((Boolean) array[11]).booleanValue()) {
                    return i;
                }
            }
            while (min < size) {
                final Object[] array2;
                if ((Boolean) (array2 = (Object[]) messageQueue
                    .elementAt(min))[9]
                        && !((Boolean) array2[11]).booleanValue()) {
                    return min;
                }
                ++min;
            }
            return 0;
        }
    }

    /**
     * With nothing eligible left, removes the alert and, in background mode, clears the HUD and
     * overlay and returns to the background. Otherwise rebuilds the same container for the entry
     * at queueIndex and pushes it again under a new id.
     */
    private static void refreshAlert() {
        if (findPending() == null) {
            YGo.removeScreen(activeAlert.getNumber());
            activeAlert = null;
            if (AppController.getInstance().backgroundMode) {
                GameCanvas.getInstance().setHud((MenuScreen) null);
                GameCanvas.getInstance().setOverlay(null);
                GameCanvas.getInstance().repaintNow();
                AppController.getInstance().returnToBackground();
            }
            return;
        }
        if (!AppConfig.DialogButtonsToTI && AppController.getInstance().backgroundMode) {
            GameCanvas.getInstance().setOverlay(null);
            GameCanvas.getInstance().setHud(YGo.displayManager);
        }
        GameCanvas.getInstance().lockInput();
        try {
            // The old overlay is removed before its contents are cleared and rebound, and the new
            // id replaces the old number so later id checks match.
            YGo.removeScreen(activeAlert.getNumber());
            activeAlert.removeAllElements();
            final Object[] array;
            bindAlert(activeAlert, array = (Object[]) messageQueue
                .elementAt(queueIndex));
            activeAlert.setCommands((Command[]) ((RichText) array[4]).getCommands2());
            activeAlert.setNumber(YGo.navigationStack.pushScreen(
                (UiComponent) activeAlert, null, 1, true));
        }
        finally {
            GameCanvas.getInstance().unlockInput();
        }
        YGo.clearStack();
    }

    /**
     * Alert content order: info text from slot 3, a separator, the message body from slot 4, then
     * the shared counter line.
     */
    private static void bindAlert(
            final ScrollContainer scrollContainer, final Object[] array) {
        scrollContainer.addInfo((String) array[3]);
        scrollContainer.addChild(new SeparatorWidget().setVisible(true));
        scrollContainer.addChild((RichText) array[4]);
        updateCounter();
        scrollContainer.addChild(counterLabel);
    }

    private static void updateCounter() {
        if (activeAlert == null) {
            return;
        }
        // The text shows the position among eligible entries and their total: with two eligible
        // entries before queueIndex and five in all it reads 3/5.
        final StringBuffer sb = new StringBuffer(
            "{I:0}").append(countPendingBefore(queueIndex) + 1).append("/").append(countPending(false)).append("{I:1} ");
        if (counterLabel == null) {
            // Created once, with two symbol icons sized by ResourceConfig.symbolSize.
            counterLabel = new RichText(sb.toString(),new Object[] {
                            IconLoader
                                .load(
                                    "yicon://symbols/left_triangle",
                                    ResourceConfig.symbolSize,
                                    ResourceConfig.symbolSize),
                            IconLoader
                                .load(
                                    "yicon://symbols/right_triangle",
                                    ResourceConfig.symbolSize,
                                    ResourceConfig.symbolSize) },
                0, -1, 768);
        }
        else {
            counterLabel.setText(sb.toString());
        }
        counterLabel.setHorizontalAlign(2);
        counterLabel.setPadding(0, -1, -1, 0);
        counterLabel.invalidate();
    }

    /**
     * True only when the current screen is the alert itself (with no alert, when there is no
     * current screen) and no page is busy or active.
     */
    public static boolean canShowAlert() {
        if (YGo.getCurrentScreen() == activeAlert
                && !BaseScreen.isBusy2()
                && !BaseScreen.hasActivePage()) {
            return true;
        }
        return false;
    }

    /**
     * Shows the alert when some entry is eligible, showing is allowed and refreshing is not
     * suppressed; pendingRefresh is then cleared.
     */
    private static void showPendingIfIdle() {
        synchronized (messageLock) {
            if (countPending(false) == 0) {
                return;
            }
            if (!canShowAlert()) {
                return;
            }
            if (suppressRefresh) {
                return;
            }
            YGo.navigationStack.showActiveAlert();
            pendingRefresh = false;
        }
    }

    /**
     * Applies a command from the alert to the shown entry. The command is matched against the
     * entry's codes from the end, and no match ignores it. Kept entries are marked handled and
     * stay queued, others are removed, and queueIndex moves to the nearest eligible entry.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        super.commandAction(command, displayable);
        if (activeAlert != null) {
            Object[] array;
            int[] array2 = (int[]) (array = (Object[]) messageQueue.elementAt(queueIndex))[5];
            Object[] array3 = (Object[]) array[6];
            boolean b2 = false;
            int n3 = array2.length;
            while (n3-- > 0) {
                if (BaseScreen.matchesCommand(command, array2[n3])) {
                    b2 = true;
                    break;
                }
            }
            if (!b2) {
                return;
            }
            if ((boolean) array[12]) {
                array[11] = Boolean.TRUE;
                messageQueue.setElementAt(array, queueIndex);
            }
            else {
                messageQueue.removeElementAt(queueIndex);
            }
            queueIndex = findNearestPending(queueIndex);
            // A command with a target closes the alert, restores the HUD and main view and opens
            // the target page with the entry's context from slot 10; any queued entries are
            // flagged for a later showing.
            if (array3[n3] != null) {
                popScreenById(activeAlert.getNumber());
                activeAlert = null;
                queueIndex = 0;
                if (messageQueue.size() > 0) {
                    pendingRefresh = true;
                }
                GameCanvas.getInstance().setHud(
                    YGo.displayManager);
                GameCanvas.getInstance().setOverlay(
                    YGo.getMainView());
                BaseScreen
                    .pushPageWith(
                        (Object[]) array3[n3],
                        -1, array[10]);
                return;
            }
            // Without a target the alert moves on to an eligible entry or closes.
            refreshAlert();
            return;
        }
    }

    /**
     * b true counts kept entries; b false counts eligible ones, shown and not handled.
     */
    public static int countPending(final boolean b) {
        synchronized (messageLock) {
            int n = 0;
            for (final Enumeration elements = messageQueue.elements(); elements
                    .hasMoreElements();) {
                final Object[] array;
                if (b) {
                    if (!((Boolean) (array = (Object[]) elements
                        .nextElement())[12]).booleanValue()) {
                        continue;
                    }
                    ++n;
                }
                else {
                    if (!((Boolean) (array = (Object[]) elements
                        .nextElement())[9]).booleanValue()
                            || ((Boolean) array[11]).booleanValue()) {
                        continue;
                    }
                    ++n;
                }
            }
            return n;
        }
    }

    /**
     * Counts eligible entries strictly before index n; this gives the counter's position.
     */
    private static int countPendingBefore(final int n) {
        synchronized (messageLock) {
            int n2 = 0;
            for (int i = 0; i < n; ++i) {
                final Object[] array;
                if ((Boolean) (array = (Object[]) messageQueue
                    .elementAt(i))[9]
                        && !((Boolean) array[11]).booleanValue()) {
                    ++n2;
                }
            }
            return n2;
        }
    }

    /**
     * Counts entries sharing type code n; toSlotArray uses it to pick an icon. Runs without a
     * lock.
     */
    private static int countWithId(final int n) {
        int n2 = 0;
        for (final Enumeration elements = messageQueue.elements(); elements
                .hasMoreElements();) {
            if (((Integer) ((Object[]) elements.nextElement())[2])
                .intValue() == n) {
                ++n2;
            }
        }
        return n2;
    }

    /**
     * b true returns the n-th kept entry, counting from 0; b false the n-th entry that is both
     * shown and kept. Out of range gives null. Example: kept entries at 0, 2 and 5 with the one at
     * 2 hidden; n 1 with b false gives the entry at 5.
     */
    public synchronized static Object[] getMessage(int n,
            final boolean b) {
        Object[] slotArray = null;
        if (b) {
            for (int size = messageQueue.size(), i = 0; i < size; ++i) {
                final Object[] array;
                if (((Boolean) (array = (Object[]) messageQueue
                    .elementAt(i))[12]).booleanValue()) {
                    if (n == 0) {
                        slotArray = array;
                        break;
                    }
                    n--;
                }
            }
        }
        else {
            final Vector<Object[]> vector = new Vector<Object[]>();
            Enumeration elements;
            for (elements = messageQueue.elements(); elements
                    .hasMoreElements();) {
                final Object[] array;
                if (((Boolean) (array = (Object[]) elements
                    .nextElement())[9]).booleanValue()
                        && ((Boolean) array[12]).booleanValue()) {
                    vector.addElement(array);
                }
            }
            if (n < vector.size()) {
                slotArray = vector.elementAt(n);
            }
            else {
                slotArray = null;
            }
        }
        return toSlotArray(slotArray);
    }

    /**
     * Removes the first kept entry whose chosen icon equals source and tells listeners.
     */
    public synchronized static void removeMessage(final Object[] source) {
        for (int n = messageQueue.size(), i = 0; i < n; ++i) {
            final Object[] array = (Object[]) messageQueue.elementAt(i);
            Object[] message;
            if (!((Boolean) array[12]).booleanValue()
                    || (message = toSlotArray(array)) == null
                    || message[SLOT_ICON] == null
                    || !CommonUtils.equalObjects(message[SLOT_ICON],
                source)) {
                continue;
            }
            messageQueue.removeElementAt(i);
            if (array != null) {
                notifyListeners(array, false);
                break;
            }
            break;
        }
    }

    /**
     * Builds the six-slot view: key, slot 1 as title, slot 3 as text, and an icon. When more than
     * one queued entry shares the type code the second icon is used, else the first: two entries
     * of type 7 with icons {a, b} both show b. Without that icon SLOT_NO_ICON is TRUE and
     * SLOT_HAS_ICON stays null.
     */
    private static Object[] toSlotArray(final Object[] array) {
        Object[] array2 = null;
        if (array != null) {
            (array2 = new Object[SLOT_COUNT])[SLOT_KEY] = array[0];
            array2[SLOT_TITLE] = array[1];
            array2[SLOT_TEXT] = array[3];
            array2[SLOT_NO_ICON] = Boolean.FALSE;
            int n = 0;
            if (countWithId((int) array[2]) > 1) {
                n = 1;
            }
            Object[] array5;
            if ((array5 = (Object[]) array[7]) == null
                    || array5.length <= n || array5[n] == null) {
                array2[SLOT_NO_ICON] = Boolean.TRUE;
            }
            else {
                array2[SLOT_ICON] = array5[n];
                array2[SLOT_HAS_ICON] = Boolean.TRUE;
            }
        }
        return array2;
    }

    /**
     * Skips the first n counted entries whatever their key, then returns the first later counted
     * entry whose key equals value and which is kept. Counted entries are the shown ones, or all
     * of them when b is true. Example: n 2 skips entries 0 and 1 and searches from 2.
     */
    public synchronized static Object[] findMessage(
            final String value, int n, final boolean b) {
        Object[] slotArray = null;
        Enumeration elements = messageQueue.elements();
        while (elements.hasMoreElements()) {
            Object[] array = (Object[]) elements.nextElement();
            if (n == 0) {
                if (!b && !((Boolean) array[9]).booleanValue()) {
                    continue;
                }
                if (!CommonUtils.equalObjects(value, array[0])) {
                    continue;
                }
                if (!((Boolean) array[12]).booleanValue()) {
                    continue;
                }
                slotArray = array;
                break;
            }
            else {
                if (!b && !((Boolean) array[9]).booleanValue()) {
                    continue;
                }
                --n;
            }
        }

        return toSlotArray(slotArray);
    }

    /**
     * Stores the listener wrapped in WeakValue; the contains check compares the listener against
     * those wrappers.
     */
    public static void addListener(final EventListener o) {
        if (!listeners.contains(o)) {
            listeners.addElement(new WeakValue(o));
        }
    }

    /**
     * Collects wrappers whose listener equals o or has been cleared and removes them after the
     * walk, so the enumeration is not disturbed and dead wrappers are pruned too.
     */
    public static void removeListener(final EventListener o) {
        Vector<WeakValue> vector = new Vector<WeakValue>(listeners.size());
        Enumeration elements = listeners.elements();
        while (elements.hasMoreElements()) {
            WeakValue obj;
            if ((obj = (WeakValue) elements.nextElement()) != null
                    && (obj.get() == null || CommonUtils
                        .equalObjects(obj.get(), o))) {
                vector.addElement(obj);
            }
        }
        Enumeration elements2 = vector.elements();
        while (elements2.hasMoreElements()) {
            listeners.removeElement(elements2.nextElement());
        }
    }

    /**
     * b true sends each live listener the entry's slot array through handleEvent; b false calls
     * dispose, and the slot array built first is discarded.
     */
    private static void notifyListeners(final Object[] array,
            final boolean b) {
        EventListener eventListener = null;
        final Enumeration elements = listeners.elements();
        while (elements.hasMoreElements()) {
            WeakValue weakValue;
            if ((weakValue = (WeakValue) elements.nextElement()) != null
                    && (eventListener = (EventListener) weakValue.get()) != null) {
                if (b) {
                    eventListener.handleEvent(toSlotArray(array));
                }
                else {
                    toSlotArray(array);
                    eventListener.dispose();
                }
            }
        }
    }
}
