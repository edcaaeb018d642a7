/*
 * Keeps the app's single navigation history and serves as the abstract base for every screen in
 * it. Each history entry is a five-slot array made by newFrameEntry: a three-slot frame ref from
 * makeFrame, the argument, the saved page state, an Integer flags value and a trace message. An
 * entry sits on the history Stack either alone or inside a nested Stack that groups entries. The
 * push, pop, replace and reset methods all follow the same order under historyLock. They notify
 * the outgoing screen, change history through enterFrame or popFrame, sync TraceLog through
 * applyFrame, enter the new screen through enterPage, and finally apply the display flags.
 * Instance methods give subclasses dialog handling, command lookup and timed pages built by
 * createPage.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Subclasses supply the key, path, state, titles and the create, enter and onEnter callbacks. The
 * static half of the class decides which subclass instance is current.
 */
public abstract class BaseScreen implements ScreenListener, Handler
{
    /**
     * Set by load to the last ScrollContainer it built. enterFrame later stores that container's
     * saveState2() into slot 2 of the entry being left, which is how a page's state survives a
     * round trip.
     */
    private static ScrollContainer lastPage;
    /**
     * commandAction recognises these four commands by their label, not by identity. Their key
     * codes 51, 49, 55 and 57 are the MIDP codes for the number keys 3, 1, 7 and 9.
     */
    public static final GlyphCommand nextCommand = new GlyphCommand("GO_TO_NEXT", 8, 0, -1).setKeyCode(51).setAnchor(1);
    public static final GlyphCommand previousCommand = new GlyphCommand("GO_TO_PREVIOUS", 8, 0, -1).setKeyCode(49).setAnchor(1);
    public static final GlyphCommand topCommand = new GlyphCommand("GO_TO_TOP", 8, 0, -1).setKeyCode(55).setAnchor(1);
    public static final GlyphCommand endCommand = new GlyphCommand("GO_TO_END", 8, 0, -1).setKeyCode(57).setAnchor(1);
    /**
     * The page that createPage most recently built and whose timer is still running. createPage
     * cancels the previous page's timer first, and closePage clears this field only when it is
     * handed this exact container.
     */
    private static ScrollContainer activePage = null;
    /**
     * The createPage container this screen owns, or null. closePage clears it only when the
     * container is the active page.
     */
    public ScrollContainer page = null;
    /**
     * The alert opened by showDialog. Its data is an int[] whose slot 0 is the key code for
     * positive commands and slot 1 the code for negative ones. It is read and written under
     * dialogLock.
     */
    public static AlertDialog dialog;
    private static Object dialogLock = new Object();
    /**
     * In MIDP type numbers, OK and close are ITEM (8), select is OK (4), and back and cancel are
     * CANCEL (3). accepts compares commands against these fields by identity.
     */
    public static Command okCommand = new Command(TokenTable.tokenTable[51], 8, 0);
    public static Command selectCommand = new Command(TokenTable.tokenTable[51], 4, 0);
    public static Command backCommand = new Command(TokenTable.tokenTable[43], 3, 0);
    public static Command closeCommand = new Command(TokenTable.tokenTable[55], 8, 0);
    public static Command cancelCommand = new Command(TokenTable.tokenTable[50], 3, 0);
    /**
     * The BrowserScreen opened by openDialogHost. While it is set, currentState and
     * getDisplayTitle take their result from it instead of from this screen.
     */
    public BrowserScreen pageState;
    /**
     * The frame ref that was current just before the most recent enterFrame or popFrame.
     */
    private static Object[] previousFrame = null;
    /**
     * The {String key, Integer id, Integer index} ref of the current entry. It is null when
     * history has been fully popped.
     */
    private static Object[] currentFrame = null;
    /**
     * A copy of history's top element, which is either a single entry or a nested Stack of
     * entries. popFrame branches on its type.
     */
    private static Object topFrame = null;
    /**
     * The current five-slot entry. Slot 1 is the argument, slot 2 the saved state, slot 3 the
     * flags and slot 4 the trace message. Several getters check length >= 5 before touching it.
     */
    private static Object[] frame = null;
    private static BaseScreen currentScreen = null;
    /**
     * Maps each frame key to a WeakValue holding its screen, so an unused screen can be collected.
     * resolvePage then builds a fresh one.
     */
    private static Hashtable screenCache = new Hashtable();
    /**
     * Guards history, the focus-key stack and the current-frame fields inside the navigation
     * methods. Some getters, such as getCurrentFrame and current, read these fields without taking
     * it.
     */
    private static Object historyLock = new Object();
    /**
     * Each element is either an entry array or a Stack of entries that was pushed with flag 0x2.
     * The bottom element is the root.
     */
    private static Stack history = new Stack();
    /**
     * Set by enterPage to the entering ref's id before enter() runs. reenterPage temporarily swaps
     * it to 250 and then restores it.
     */
    public int frameId = 0;
    public int frameIndex = 0;
    /**
     * Set by enterFrame to the ref being pushed whenever history held exactly one element before
     * the push.
     */
    public static Object[] lastFrame;
    /**
     * True only while a navigation method holds historyLock. load relies on it to attach saved
     * state to pages built during navigation and not to pages built at other times.
     */
    private static volatile boolean navigating = false;
    /**
     * Stack of focus keys. While focusKey is not -1, navigation calls that take a key argument
     * proceed only when that argument equals focusKey. popAllFrames, pushAllMatching and
     * popWhileSame are refused outright.
     */
    private static Stack keyStack = new Stack();
    private static int focusKey = -1;
    /**
     * Remember that an earlier flag set hid the HUD (0x10) or the overlay (0x20). The next
     * applyFlags call without that bit restores the hidden part exactly once.
     */
    private static boolean titleDirty = false;
    private static boolean tickerDirty = false;

    public abstract String getKey();

    public abstract String getPath();

    /**
     * Static and always null. applyFrame passes it as the trace params when recording a screen's
     * path.
     */
    public static String[] getDefaultArgs() {
        return null;
    }

    public abstract String getState();

    public String[] getArgs() {
        return null;
    }

    /**
     * Builds this screen's component through create. When the result is a ScrollContainer it
     * becomes lastPage. If the build happens during navigation and the current entry has saved
     * state, that state is put in extraData so the page can restore itself.
     */
    public final UiComponent load(final Object[] array, final Object o) {
        UiComponent create;
        if ((create = this.create(array, o)) instanceof ScrollContainer) {
            // The saved state is read from the current entry before anything else changes.
            // enterFrame has already switched frame to the new entry by the time enter() leads
            // here.
            final Object[] frameState = getFrameState();
            lastPage = (ScrollContainer)create;
            if (frameState != null && BaseScreen.navigating) {
                ((ScrollContainer)lastPage).extraData = frameState;
            }
        }
        return create;
    }

    public abstract UiComponent create(final Object[] p0, final Object p1);

    public abstract void enter(final Object[] p0, final Object p1, final Object[] p2, final int p3, final Object p4, final int p5, final int p6);

    public abstract void onEnter(final Object[] p0);

    /**
     * Returns true when the item was handled. Opaque ad CycleItems either open a page or defer to
     * CacheConfig. Reply and help items, while a dialog is showing, are turned into a key press
     * through the dialog's int[] data.
     */
    public boolean accepts(final ScrollContainer scrollContainer, final UiComponent uiComponent) {
        Command command = null;
        if (AppConfig.ShowDisplayAds && uiComponent != null && uiComponent instanceof CycleItem && ((CycleItem)uiComponent).isOpaque()) {
            // Any Throwable from the ad path is swallowed, and handling falls through to the
            // dialog checks below.
            try {
                final Object[] array = (Object[])uiComponent.userObject;
                AdService.getInstance().recordStatFor(array, 3593);
                AdService.getInstance();
                if (AdService.getClickUrl(array) != null) {
                    // Ads that have a click URL open a new page and pass the ad array as its
                    // argument. pushPageWith uses flags 1 and no focus key.
                    pushPageWith(makeFrame("ygo-yahoo", 250, 0), -1, array);
                    return true;
                }
                return CacheConfig.applyCache(array, false);
            }
            catch (Throwable t) {}
        }
        // replyItem carries its Command in its data, and helpItem stands for selectCommand. Any
        // other item leaves command null, so the dialog checks below cannot match.
        if (uiComponent == AlertDialog.replyItem) {
            command = (Command)uiComponent.getData();
        }
        else if (uiComponent == AlertDialog.helpItem) {
            command = BaseScreen.selectCommand;
        }
        int[] array2 = null;
        // The data is copied out under the lock so the key press can be delivered outside it.
        synchronized (BaseScreen.dialogLock) {
            if (BaseScreen.dialog != null) {
                array2 = (int[])BaseScreen.dialog.getData();
            }
        }
        // Example: if showDialog(2, s, {5, 6}) opened the dialog, the close command calls
        // onKeyPressed(5) and cancel calls onKeyPressed(6).
        if (array2 != null) {
            if (command == BaseScreen.okCommand || command == BaseScreen.selectCommand || command == BaseScreen.closeCommand) {
                this.onKeyPressed(array2[0]);
                return true;
            }
            if (command == BaseScreen.backCommand || command == BaseScreen.cancelCommand) {
                this.onKeyPressed(array2[1]);
                return true;
            }
        }
        return false;
    }

    public void onFlagChanged(final ScrollContainer scrollContainer, final boolean b) {
    }

    public void onUpdate(final ScrollContainer scrollContainer, final UiComponent uiComponent) {
    }

    public void onDeleteKey() {
    }

    /**
     * Replaces the five shared commands with new objects built from the current token table.
     * Anything that later compares commands by identity, like accepts and showDialog, sees the new
     * objects.
     */
    public static void resetCommands() {
        BaseScreen.okCommand = new Command(TokenTable.tokenTable[51], 8, 0);
        BaseScreen.selectCommand = new Command(TokenTable.tokenTable[51], 4, 0);
        BaseScreen.backCommand = new Command(TokenTable.tokenTable[43], 3, 0);
        BaseScreen.closeCommand = new Command(TokenTable.tokenTable[55], 8, 0);
        BaseScreen.cancelCommand = new Command(TokenTable.tokenTable[50], 3, 0);
    }

    public boolean isModal() {
        return false;
    }

    public abstract String getSubtitle();

    public abstract String getHeader();

    public String getLabel() {
        return this.getHeader();
    }

    public abstract String getTitle();

    public void onShow2() {
    }

    public void onHide2() {
    }

    /**
     * Uses the BrowserScreen's screen when a dialog host is open. Otherwise it builds a new
     * component for the current frame ref and argument through load, which may also set lastPage.
     */
    public final UiComponent currentState() {
        Object screen = null;
        final BrowserScreen pageState;
        if ((pageState = this.pageState) != null) {
            screen = pageState.getScreen();
        }
        else {
            screen = this.load(getCurrentFrame(), currentArg());
        }
        return (UiComponent)screen;
    }

    /**
     * A null or empty browser title falls back to this screen's getTitle.
     */
    public final String getDisplayTitle() {
        final String pageState;
        if (this.pageState != null && (pageState = this.pageState.getTitle()) != null && pageState.length() > 0) {
            return pageState;
        }
        return this.getTitle();
    }

    /**
     * Pausing is forwarded to onShow2.
     */
    public final void onPause() {
        this.onShow2();
    }

    public final String getTextKey() {
        return this.getSubtitle();
    }

    /**
     * Closes any existing host first, so a screen never holds more than one BrowserScreen.
     */
    public final void openDialogHost() {
        this.closeDialogHost();
        this.pageState = new BrowserScreen(this);
    }

    public final void closeDialogHost() {
        if (this.pageState != null) {
            this.pageState.close();
            this.pageState = null;
        }
    }

    public static boolean isBusy2() {
        return false;
    }

    public void onDialogResult(final BrowserScreen browserScreen, final String s, final String[] array) {
    }

    /**
     * A "SIGNUP" result with a non-null array starts login completion before the subclass hook
     * runs. Every other result goes only to onDialogResult.
     */
    public final void handleDialogResult(final BrowserScreen browserScreen, final String s, final String[] array) {
        if (s != null && s.equals("SIGNUP") && array != null) {
            String s2 = null;
            String s3 = null;
            String s4 = null;
            String s5 = null;
            String s6 = null;
            String s7 = null;
            // Positional fields are filled while the array is long enough and the rest stay null.
            // Example: a three-element array sets s2 to s4 and passes null for s5 to s7.
            if (array.length >= 1) {
                s2 = array[0];
                if (array.length >= 2) {
                    s3 = array[1];
                    if (array.length >= 3) {
                        s4 = array[2];
                        if (array.length >= 4) {
                            s5 = array[3];
                            if (array.length >= 5) {
                                s6 = array[4];
                                if (array.length >= 6) {
                                    s7 = array[5];
                                }
                            }
                        }
                    }
                }
            }
            SessionManager.setSiProgress(true);
            SessionManager.completeLogin(s2, s3, s4, s5, s6, s7);
        }
        this.onDialogResult(browserScreen, s, array);
    }

    public final boolean isCurrent() {
        return this == current();
    }

    /**
     * Wraps str in parentheses through "(%1)", or uses the fixed "(f762)" when str is null. The
     * result is then substituted as the single argument of s. Example: str "x" gives s formatted
     * with "(x)".
     */
    public final boolean showDialogWithArg(final int n, final String s, final String str, final int[] array) {
        String string;
        if (str != null) {
            string = CommonUtils.formatString("(%1)", new Object[] { str });
        }
        else {
            string = "(f762)";
        }
        return this.showDialog(n, CommonUtils.formatString(s, new Object[] { string }), array);
    }

    /**
     * Returns false without showing anything while a dialog is still on the navigation stack. The
     * type value picks the commands: 1 gives select only, 2 gives close and cancel, and any other
     * value gives ok and back.
     */
    public boolean showDialog(final int n, final String s, final int[] data) {
        if (hasDialog()) {
            return false;
        }
        final Vector<Object> vector = new Vector<Object>(3, 1);
        switch (n) {
            case 1: {
                vector.addElement(BaseScreen.selectCommand);
                break;
            }
            case 2: {
                vector.addElement(BaseScreen.closeCommand);
                vector.addElement(BaseScreen.cancelCommand);
                break;
            }
            default: {
                vector.addElement(BaseScreen.okCommand);
                vector.addElement(BaseScreen.backCommand);
                break;
            }
        }
        final Command[] array = new Command[vector.size()];
        vector.copyInto(array);
        // When the YGo screen check here is true, the top screen is treated as a PhotosScreen. Its
        // photos are cleared and history is reset to the root before the dialog appears.
        if (YGo.isFlickrScreen()) {
            ((PhotosScreen)YGo.getTopScreen()).clearPhotos();
            popToRoot();
        }
        // The data must be an int[] with at least two slots when the dialog can produce both
        // positive and negative commands, because accepts indexes slots 0 and 1.
        synchronized (BaseScreen.dialogLock) {
            BaseScreen.dialog = (AlertDialog)AlertDialog.showWithCommands(this, s, array, false);
            BaseScreen.dialog.setData(data);
        }
        return true;
    }

    /**
     * A dialog counts only while it is still on YGo's navigation stack. A stale reference to a
     * dialog that was closed elsewhere returns false.
     */
    protected static boolean hasDialog() {
        synchronized (BaseScreen.dialogLock) {
            if (BaseScreen.dialog == null) {
                return false;
            }
            if (YGo.navigationStack.containsScreen(BaseScreen.dialog)) {
                return true;
            }
            return false;
        }
    }

    /**
     * The field is cleared even when the dialog had already left the stack. The nested hasDialog
     * call takes the same monitor again, which Java allows.
     */
    public final void dismissDialog() {
        synchronized (BaseScreen.dialogLock) {
            if (hasDialog()) {
                YGo.navigationStack.popScreen(BaseScreen.dialog, null);
            }
            BaseScreen.dialog = null;
        }
    }

    public void onKeyPressed(final int n) {
    }

    public void notifyDestroyed() {
    }

    /**
     * Returns a {-1, next focusable index, null} array and stores it as the container's extraData,
     * or returns null. Null comes back for n == -1, for extraData that belongs to a different
     * index, or when nothing is focusable after n. Example: n = 3 with no extraData and
     * nextFocusable(4) = 6 stores {-1, 6, null}, so a later call with n = 6 passes the check.
     */
    public static Object[] getFrameForPage(final int n, final ScrollContainer scrollContainer) {
        if (n == -1) {
            return null;
        }
        final Object[] array;
        final int nextFocusable;
        // Existing extraData is accepted only when slot 1 is an Integer equal to n or to -1.
        if (((array = scrollContainer.extraData) != null && (array == null || !(array[1] instanceof Integer) || ((Integer)array[1]).intValue() != n && ((Integer)array[1]).intValue() != -1)) || (nextFocusable = scrollContainer.nextFocusable(n + 1)) == -1) {
            return null;
        }
        final Object[] frameArgs;
        (frameArgs = new Object[3])[0] = new Integer(-1);
        frameArgs[1] = new Integer(nextFocusable);
        scrollContainer.extraData = frameArgs;
        return frameArgs;
    }

    public static Command commandForCode(final int n) {
        Command command = null;
        final int n2;
        // The high byte selects a built-in command; otherwise the low 16 bits index the token table
        if ((n2 = (n & 0xFF000000)) != 0) {
            // Example: 0x08000000 maps to YGo.backCommand. Any other non-zero high byte leaves
            // command null.
            switch (n2) {
                case 67108864: {
                    command = YGo.appCommand;
                    break;
                }
                case 134217728: {
                    command = YGo.backCommand;
                    break;
                }
            }
        }
        else {
            // Bits 0xF0000 choose the command type and the low 16 bits choose the label. Example:
            // 0x20000 | 100 gives a GlyphCommand labelled tokenTable[100] with type 2. Indices 42,
            // 43 and 51 ignore the type bits and return shared YGo commands.
            final int n3 = n & 0xF0000;
            final int n4 = n & 0xFFFF;
            final String s = TokenTable.tokenTable[n4];
            switch (n4) {
                case 42: {
                    command = YGo.appCommand;
                    break;
                }
                case 43: {
                    command = YGo.homeCommand;
                    break;
                }
                case 51: {
                    command = YGo.okCommand;
                    break;
                }
                default: {
                    // MIDP type 8 (ITEM) is the default. The masks 0x10000, 0x20000, 0x40000 and
                    // 0x80000 select OK (4), BACK (2), CANCEL (3) and EXIT (7).
                    int n5 = 8;
                    switch (n3) {
                        case 65536: {
                            n5 = 4;
                            break;
                        }
                        case 131072: {
                            n5 = 2;
                            break;
                        }
                        case 262144: {
                            n5 = 3;
                            break;
                        }
                        case 524288: {
                            n5 = 7;
                            break;
                        }
                    }
                    command = new GlyphCommand(s, n5, 0, -1);
                    break;
                }
            }
        }
        return command;
    }

    /**
     * Rebuilds the resolved command as a GlyphCommand with the same label and type but priority
     * n2. The code must resolve to a command, because getLabel is called on the result.
     */
    public static Command commandWithPriority(final int n, final int n2) {
        final Command commandForCode;
        final GlyphCommand glyphCommand = new GlyphCommand((commandForCode = commandForCode(n)).getLabel(), commandForCode.getCommandType(), n2, -1);
        return glyphCommand;
    }

    /**
     * Each result slot matches its code's position. Codes that resolve to null leave a null slot
     * in place, so callers must allow gaps.
     */
    public static Command[] commandsForCodes(final int[] array) {
        if (array.length == 0) {
            return new Command[0];
        }
        final Command[] array2 = new Command[array.length];
        for (int i = array.length, n = 0; n < i; ++n) {
            final Command commandForCode;
            if ((commandForCode = commandForCode(array[n])) != null) {
                array2[n] = commandForCode;
            }
        }
        return array2;
    }

    /**
     * A null array yields a one-element array. Otherwise the commands are copied one place to the
     * right, with the new command at index 0.
     */
    public static Command[] prependCommand(final Command[] array, final Command command) {
        if (array == null) {
            return new Command[] { command };
        }
        final Command[] array2 = new Command[array.length + 1];
        System.arraycopy(array, 0, array2, 1, array.length);
        array2[0] = command;
        return array2;
    }

    /**
     * Tests the same code layout as commandForCode, accepting either the shared YGo object or, for
     * some codes, an equal label. Any other code is matched by label alone against its token, so
     * commands built by commandForCode match their own code.
     */
    public static boolean matchesCommand(final Command command, final int n) {
        final int n2;
        if ((n2 = (n & 0xFF000000)) != 0) {
            switch (n2) {
                case 67108864: {
                    if (command == YGo.appCommand || command.getLabel().equals(TokenTable.tokenTable[42])) {
                        return true;
                    }
                    break;
                }
                case 134217728: {
                    if (command == YGo.backCommand) {
                        return true;
                    }
                    break;
                }
            }
        }
        else {
            switch (n & 0xFFFF) {
                default: {
                    return command.getLabel().equals(TokenTable.tokenTable[n & 0xFFFF]);
                }
                case 42: {
                    if (command == YGo.appCommand) {
                        return true;
                    }
                    break;
                }
                case 43: {
                    if (command == YGo.homeCommand || command.getLabel().equals(TokenTable.tokenTable[43])) {
                        return true;
                    }
                    break;
                }
                case 51: {
                    if (command == YGo.okCommand) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Builds a fixed, non-scrollable page with a timed SelectionItem and makes it the single
     * active page. The page's data is the SelectionItem itself, so closePage can find and cancel
     * its timer later.
     */
    public static synchronized ScrollContainer createPage(final int n, final String[] array, final boolean b, final ScreenListener commandListener, final BaseScreen baseScreen) {
        final ScrollContainer container;
        (container = new ScrollContainer()).setPadding(ResourceConfig.horizontalMargin);
        container.setScrollable(false);
        final SeparatorWidget topGrid;
        (topGrid = new SeparatorWidget().setVisible(false)).setGrid(-1, 2);
        container.addChild(topGrid);
        // Stops the timer of the page being replaced before starting a new one, so only one
        // SelectionItem timer runs at a time.
        if (BaseScreen.activePage != null) {
            final Object data;
            if ((data = BaseScreen.activePage.getData()) != null && data instanceof SelectionItem) {
                GameCanvas.getInstance().cancelTimer(10000, (SelectionItem)data);
            }
        }
        String s;
        // Type 5 uses a different label token for the timed item than every other type.
        if (n == 5) {
            s = TokenTable.tokenTable[1376];
        }
        else {
            s = TokenTable.tokenTable[662];
        }
        final SelectionItem selectionItem = new SelectionItem(s, 1568, 2, TextRenderer.getColor(2));
        container.addChild(selectionItem);
        final SeparatorWidget gap;
        (gap = new SeparatorWidget(3)).setVisible(false);
        container.addChild(gap);
        container.addInfo(titleForPage(n, array));
        if (b) {
            // The optional extra line is added only when b is true.
            container.addChild(new RichText(TokenTable.tokenTable[332].trim(), null, -1, -1, 768));
        }
        final SeparatorWidget lineGap;
        (lineGap = new SeparatorWidget(TextRenderer.getLineHeight(0))).setVisible(false);
        container.addChild(lineGap);
        container.addChild(new SeparatorWidget());
        final SeparatorWidget bottomGrid;
        (bottomGrid = new SeparatorWidget().setVisible(false)).setGrid(-1, 2);
        container.addChild(bottomGrid);
        final SeparatorWidget lastGrid;
        (lastGrid = new SeparatorWidget().setVisible(false)).setGrid(-1, 2);
        container.addChild(lastGrid);
        // Code 262187 is 0x40000 | 43. Index 43 is special-cased in commandForCode to
        // YGo.homeCommand, so the type bits play no part.
        if (commandListener != null) {
            container.setCommands(commandsForCodes(new int[] { 262187 }));
            ((UiComponent)container).commandListener = commandListener;
        }
        YGo.setMainViewFlag(true);
        container.setData((Object)selectionItem);
        // The timer uses id 10000, the same id that createPage and closePage cancel.
        GameCanvas.getInstance().scheduleTimer(10000, selectionItem, 1000L);
        if (baseScreen != null) {
            baseScreen.page = container;
        }
        BaseScreen.activePage = container;
        return container;
    }

    /**
     * Builds a page title from a token picked by page type, formatting in the arguments and
     * wrapping each one in {M}...{m}. Type 20 returns array[0] unchanged. The args array is
     * changed in place, so callers see their elements wrapped.
     */
    public static String titleForPage(int n, String[] array) {
        String s = null;
        boolean b = false;
        int n2 = 60;
        // Type 20 skips formatting entirely, so its first argument is returned raw.
        if (n == 20 && array != null && array.length > 0) {
            return array[0];
        }
        switch (n) {
            // Unknown types, and types 4, 5, 9, 10 and 14, set array to null. The chosen string is
            // then returned unformatted.
            default: {
                s = TokenTable.tokenTable[201];
                array = null;
                break;
            }
            case 0: {
                s = TokenTable.tokenTable[196];
                b = true;
                break;
            }
            case 1: {
                s = TokenTable.tokenTable[204];
                break;
            }
            case 2: {
                s = TokenTable.tokenTable[200];
                b = true;
                break;
            }
            case 3: {
                s = TokenTable.tokenTable[199];
                break;
            }
            case 4:
            case 5: {
                if (array != null && array.length > 0 && array[0] != null) {
                    s = array[0];
                }
                else {
                    s = TokenTable.tokenTable[198];
                }
                array = null;
                break;
            }
            case 6: {
                s = TokenTable.tokenTable[197];
                break;
            }
            case 10: {
                if (array != null && array.length > 0 && array[0] != null) {
                    s = array[0];
                }
                else {
                    s = TokenTable.tokenTable[201];
                }
                array = null;
                break;
            }
            case 9: {
                if (array != null && array.length > 0 && array[0] != null) {
                    s = array[0];
                }
                else {
                    s = TokenTable.tokenTable[201];
                }
                array = null;
                break;
            }
            case 14: {
                if (array != null && array.length > 0 && array[0] != null) {
                    s = array[0];
                }
                else {
                    s = TokenTable.tokenTable[201];
                }
                array = null;
                break;
            }
            // Type 11 shortens only its first argument, and to 30 characters instead of 60.
            case 11: {
                s = TokenTable.tokenTable[203];
                b = true;
                n2 = 30;
                break;
            }
            case 12: {
                s = TokenTable.tokenTable[421];
                break;
            }
            case 13: {
                s = TokenTable.tokenTable[422];
                break;
            }
            case 15: {
                s = TokenTable.tokenTable[424];
                break;
            }
            case 16: {
                s = TokenTable.tokenTable[423];
                break;
            }
            // Type 17 picks a different token depending on whether arguments were given.
            case 17: {
                if (array == null) {
                    s = TokenTable.tokenTable[426];
                    break;
                }
                s = TokenTable.tokenTable[425];
                break;
            }
            case 18: {
                s = TokenTable.tokenTable[985];
                break;
            }
            case 19: {
                s = TokenTable.tokenTable[400];
                break;
            }
        }
        try {
            if (array != null) {
                for (int i = 0; i < array.length; ++i) {
                    if (array[i] != null) {
                        final StringBuffer sb = new StringBuffer("{M}");
                        // Example: type 0 with a 75-character argument keeps 57 characters and
                        // appends "...", which makes 60. The text is then wrapped as "{M}...{m}"
                        // before formatting.
                        if (b && array[i].length() > n2 && (n != 11 || (n == 11 && i == 0))) {
                            array[i] = array[i].substring(0, n2 - 3);
                            array[i] = new StringBuffer().append(array[i]).append("...").toString();
                        }
                        sb.append(array[i]);
                        sb.append("{m}");
                        array[i] = sb.toString();
                    }
                }
                s = CommonUtils.formatString(s, array);
            }
        }
        catch (Exception ex) {
            // Any exception while formatting falls back to the same token as the default case.
            s = TokenTable.tokenTable[201];
        }
        return s;
    }

    /**
     * The four glyph navigation commands are matched by label and act on the top navigation screen
     * only when that screen is a ScrollContainer. A highlighted glyph command is routed to accepts
     * with its payload. A command matching code 43 closes this screen's timed page.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (command instanceof GlyphCommand) {
            if ("GO_TO_TOP".equals(command.getLabel())) {
                final UiComponent peekTop;
                if ((peekTop = YGo.navigationStack.peekScreen()) instanceof ScrollContainer) {
                    ((ScrollContainer)peekTop).setFocusIndex(((ScrollContainer)peekTop).nextFocusable(0));
                }
                return;
            }
            if ("GO_TO_END".equals(command.getLabel())) {
                final UiComponent peekTop2;
                if ((peekTop2 = YGo.navigationStack.peekScreen()) instanceof ScrollContainer) {
                    ((ScrollContainer)peekTop2).scrollToEnd();
                }
                return;
            }
            if ("GO_TO_NEXT".equals(command.getLabel())) {
                final UiComponent peekTop3;
                if ((peekTop3 = YGo.navigationStack.peekScreen()) instanceof ScrollContainer) {
                    final int nextFocusable;
                    // Focus moves only when a focusable child exists past the current index. At
                    // the end of the page nothing changes.
                    if ((nextFocusable = ((ScrollContainer)peekTop3).nextFocusable(((ScrollContainer)peekTop3).focusIndex + 1)) > -1) {
                        ((ScrollContainer)peekTop3).setFocusIndex(nextFocusable);
                    }
                }
                return;
            }
            if ("GO_TO_PREVIOUS".equals(command.getLabel())) {
                final UiComponent peekTop4;
                if ((peekTop4 = YGo.navigationStack.peekScreen()) instanceof ScrollContainer) {
                    final int prevFocusable;
                    if ((prevFocusable = ((ScrollContainer)peekTop4).prevFocusable(((ScrollContainer)peekTop4).focusIndex - 1)) > -1) {
                        ((ScrollContainer)peekTop4).setFocusIndex(prevFocusable);
                    }
                }
                return;
            }
        }
        // The payload must be a UiComponent. This branch is reached only after the label checks
        // above have failed.
        if (command instanceof GlyphCommand && ((GlyphCommand)command).highlighted && YGo.navigationStack.peekScreen() instanceof ScrollContainer) {
            this.accepts((ScrollContainer)YGo.navigationStack.peekScreen(), (UiComponent)((GlyphCommand)command).payload);
            return;
        }
        if (matchesCommand(command, 43) && this.page != null) {
            closePage(this.page, this);
        }
    }

    /**
     * Code 43 resolves to YGo.homeCommand. Code 46 has no special case, so it creates a new
     * ITEM-type GlyphCommand labelled tokenTable[46].
     */
    public final TextBox createTextBox(final String s, final String s2, final int n, final int n2) {
        final TextBox textBox = new TextBox(s, s2, n, n2);
        textBox.setCommandListener(this);
        textBox.addCommand(commandForCode(43));
        textBox.addCommand(commandForCode(46));
        return textBox;
    }

    /**
     * Acts only when the container's data is a SelectionItem and the container is the active page.
     * Calling it for a page that was already replaced leaves the newer page and its timer
     * untouched.
     */
    public static void closePage(final ScrollContainer scrollContainer, final BaseScreen baseScreen) {
        if (scrollContainer != null) {
            final Object data;
            if ((data = scrollContainer.getData()) != null && data instanceof SelectionItem) {
                if (BaseScreen.activePage == scrollContainer) {
                    GameCanvas.getInstance().cancelTimer(10000, (SelectionItem)data);
                    YGo.setMainViewFlag(false);
                    BaseScreen.activePage = null;
                    if (baseScreen != null) {
                        baseScreen.page = null;
                    }
                }
            }
        }
    }

    public static boolean hasActivePage() {
        if (BaseScreen.activePage != null) {
            return true;
        }
        return false;
    }

    public void onClear() {
    }

    public void onFrameUpdate(final Object[] array) {
    }

    /**
     * Stores the message in slot 4 of the current entry so that applyFrame can replay it when
     * history returns here. It is also sent to TraceLog straight away.
     */
    public static void showMessage(final String s, final String[] array) {
        if (BaseScreen.frame != null) {
            storeMessage(BaseScreen.frame, s, array);
        }
        TraceLog.setAction(s, array);
    }

    /**
     * A message with parameters is stored as {name, params}. Without parameters it is stored as
     * the bare string, and applyFrame tells the two forms apart by type.
     */
    private static void storeMessage(final Object[] array, final String s, final String[] array2) {
        if (array2 != null && array2.length > 0) {
            array[4] = new Object[] { s, array2 };
        }
        else {
            array[4] = s;
        }
    }

    /**
     * When b is true, for a newly entered entry, the screen's path is recorded and the resulting
     * trace action is saved into the entry. When b is false, for a return to an existing entry,
     * the saved message is replayed. Either way the screen's state is then recorded with the frame
     * ref's id.
     */
    private static void applyFrame(final Object[] array, final BaseScreen baseScreen, final Object[] array2, final boolean b) {
        String[] array3 = null;
        String name = null;
        if (b) {
            final String path;
            if ((path = baseScreen.getPath()) != null) {
                TraceLog.setAction(path, getDefaultArgs());
            }
        }
        else {
            final Object message;
            if ((message = array[4]) != null) {
                if (message instanceof String) {
                    name = (String)message;
                }
                else {
                    final Object[] pair;
                    name = (String)(pair = (Object[])message)[0];
                    array3 = (String[])pair[1];
                }
            }
            if (name != null) {
                TraceLog.setAction(name, array3);
            }
        }
        if (b) {
            storeMessage(array, TraceLog.getActionName(), TraceLog.getActionParams());
        }
        final String state;
        if ((state = baseScreen.getState()) != null) {
            // The array2 argument is the current frame ref, so slot 1 is its Integer id.
            TraceLog.recordInt(state, ((Integer)array2[1]).intValue(), baseScreen.getArgs());
        }
    }

    /**
     * The outgoing screen is re-entered only when the screen actually changes. The incoming
     * screen's frameId and frameIndex are set before its enter() runs. The op code passed on tells
     * enter() which operation ran: 0 for push, 1 for pop, 2 for replace, 3 for pop-to-match and 4
     * for reset.
     */
    private static void enterPage(final BaseScreen baseScreen, final BaseScreen baseScreen2, final Object[] array, final Object o, final Object[] array2, final int n, final Object o2, final int n2, final int n3) {
        if (baseScreen != null && baseScreen != baseScreen2) {
            reenterPage(baseScreen, array, array2, n, o2, n2, n3);
        }
        baseScreen2.frameId = (int)array[1];
        // The frameIndex is taken from slot 1 of the previous ref, or 0 when there is none.
        baseScreen2.frameIndex = (array2 == null) ? 0 : ((Integer)array2[1]).intValue();
        baseScreen2.enter(array, o, array2, n, o2, n2, n3);
    }

    /**
     * Calls enter() on the outgoing screen with a synthetic ref that carries the incoming key and
     * id 250. Its dialog host is closed first. The screen's real frameId is restored afterwards,
     * so the swap is visible only during this call.
     */
    private static void reenterPage(final BaseScreen baseScreen, final Object[] array, final Object[] array2, final int n, final Object o, final int n2, final int n3) {
        final Object[] frame = makeFrame(frameKey(array), 250, 0);
        final int frameId = baseScreen.frameId;
        baseScreen.closeDialogHost();
        baseScreen.frameId = 250;
        baseScreen.enter(frame, null, array2, n, o, n2, n3);
        baseScreen.frameId = frameId;
    }

    /**
     * Removes the cache entry only when one exists for the screen's key. The screen itself is not
     * touched, and resolvePage builds a new one the next time that key is used.
     */
    public static final boolean evictCached(final BaseScreen baseScreen) {
        synchronized (BaseScreen.historyLock) {
            if (baseScreen == null || !BaseScreen.screenCache.containsKey(baseScreen.getKey())) {
                return false;
            }
            BaseScreen.screenCache.remove(baseScreen.getKey());
            return true;
        }
    }

    public static final BaseScreen currentPage() {
        synchronized (BaseScreen.historyLock) {
            return BaseScreen.currentScreen;
        }
    }

    /**
     * The int argument is ignored. This is a push with flags 1 and no focus key.
     */
    public static final void pushPage(final Object[] array, final int n) {
        pushPageFlags(array, n, null, 1);
    }

    public static final void pushPageWith(final Object[] array, final int n, final Object o) {
        pushPageIf(array, n, o, 1, -1);
    }

    public static final void pushPageFlags(final Object[] array, final int n, final Object o, final int n2) {
        pushPageIf(array, n, o, n2, -1);
    }

    /**
     * Pushes a new entry and makes it current. The call is refused while a focus key is held that
     * differs from n3. The id passed to enter() is -1000 with op code 0.
     */
    public static final void pushPageIf(final Object[] array, final int n, final Object o, final int n2, final int n3) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.focusKey != -1 && BaseScreen.focusKey != n3) {
                return;
            }
            BaseScreen.navigating = true;
            final BaseScreen currentScreen = BaseScreen.currentScreen;
            // The outgoing screen is told only when an entry is already current. On the very first
            // push nothing is notified.
            if (BaseScreen.frame != null) {
                notifyCurrent(BaseScreen.currentFrame, BaseScreen.frame[1], 0, n2);
            }
            enterFrame(array, o, n2);
            applyFrame(BaseScreen.frame, BaseScreen.currentScreen, BaseScreen.currentFrame, true);
            // Removes any pending message that MessageStackScreen holds for the ref being pushed.
            MessageStackScreen.removeMessage(array);
            enterPage(currentScreen, BaseScreen.currentScreen, BaseScreen.currentFrame, BaseScreen.frame[1], BaseScreen.previousFrame, -1000, null, 0, n2);
            applyFlags(n2);
            BaseScreen.navigating = false;
        }
    }

    /**
     * Despite the name, navigateAt pops exactly one frame, and so do replaceTop and
     * replaceTopFlags. They differ only in the argument and flags they pass on.
     */
    public static final void popAll() {
        navigateAt(-1000, null, 1, -1);
    }

    public static final void replaceTop(final Object o) {
        navigateAt(-1000, o, 1, -1);
    }

    public static final void replaceTopFlags(final Object o, final int n) {
        navigateAt(-1000, o, n, -1);
    }

    public static final void navigateOther(final int n, final Object o, final int n2) {
        navigateAt(n, o, n2, -1);
    }

    /**
     * Pops one entry and re-enters the entry below it with op code 1. The caller's id n and object
     * o reach the screen's enter() call. The pop needs a current entry, because frame[1] is read
     * before popping.
     */
    public static final void navigateAt(final int n, final Object o, final int n2, final int n3) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.focusKey != -1 && BaseScreen.focusKey != n3) {
                return;
            }
            BaseScreen.navigating = true;
            final Object[] currentFrame = BaseScreen.currentFrame;
            final BaseScreen currentScreen = BaseScreen.currentScreen;
            notifyCurrent(BaseScreen.currentFrame, BaseScreen.frame[1], 1, n2);
            popFrame();
            applyFrame(BaseScreen.frame, BaseScreen.currentScreen, BaseScreen.currentFrame, true);
            enterPage(currentScreen, BaseScreen.currentScreen, BaseScreen.currentFrame, BaseScreen.frame[1], currentFrame, n, o, 1, n2);
            applyFlags(n2);
            BaseScreen.navigating = false;
        }
    }

    public static final void popToRoot() {
        popAllFrames(1);
    }

    /**
     * Only the screen and the ref are used. The argument, op code and flags are accepted but
     * ignored.
     */
    private static final void notifyCurrent(final Object[] array, final Object o, final int n, final int n2) {
        if (BaseScreen.currentScreen != null) {
            BaseScreen.currentScreen.onEnter(array);
        }
    }

    /**
     * Empties history completely. A screen is re-entered each time a pop changes which screen is
     * current. Then a fresh carousel frame becomes the only entry. Refused while any focus key is
     * held.
     */
    public static final void popAllFrames(final int n) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.focusKey != -1) {
                return;
            }
            BaseScreen.navigating = true;
            final BaseScreen currentScreen = BaseScreen.currentScreen;
            final Object[] currentFrame = BaseScreen.currentFrame;
            while (BaseScreen.history.size() > 0) {
                final BaseScreen currentScreen2 = BaseScreen.currentScreen;
                notifyCurrent(BaseScreen.currentFrame, BaseScreen.frame[1], 4, n);
                popFrame();
                // Consecutive entries of the same screen are popped without re-entering it, so
                // each screen is told once per run.
                if (BaseScreen.currentScreen == null || currentScreen2 == BaseScreen.currentScreen) {
                    continue;
                }
                reenterPage(currentScreen2, BaseScreen.currentFrame, BaseScreen.previousFrame, -1000, null, 4, n);
            }
            if (BaseScreen.currentScreen != null) {
                reenterPage(BaseScreen.currentScreen, BaseScreen.currentFrame, currentFrame, -1000, null, 4, n);
            }
            // With autoOpen the carousel ref uses id 0. Otherwise it uses id 1 and the carousel's
            // layoutMode as its index.
            if (CarouselScreen.getInstance().autoOpen) {
                enterFrame(makeFrame("ygo-carousel", 0, 0), null, 0);
            }
            else {
                enterFrame(makeFrame("ygo-carousel", 1, CarouselScreen.getInstance().layoutMode), null, 0);
            }
            if (BaseScreen.currentFrame != BaseScreen.previousFrame) {
                applyFrame(BaseScreen.frame, BaseScreen.currentScreen, BaseScreen.currentFrame, true);
                enterPage(currentScreen, BaseScreen.currentScreen, BaseScreen.currentFrame, BaseScreen.frame[1], currentFrame, -1000, null, 4, n);
            }
            applyFlags(n);
            BaseScreen.navigating = false;
        }
    }

    public static final void forwardTo(final Object[] array, final int n) {
        forwardToFlags(array, n, null, 1);
    }

    public static final void forwardToWith(final Object[] array, final int n, final Object o) {
        forwardToFlags(array, n, o, 1);
    }

    public static final void forwardToFlags(final Object[] array, final int n, final Object o, final int n2) {
        forwardToIf(array, n, o, n2, -1);
    }

    /**
     * Replaces the top entry by popping it and pushing the new ref. Unlike the other methods,
     * enterPage gets the new ref and the caller's object as the entering frame and argument.
     */
    public static final void forwardToIf(final Object[] array, final int n, final Object o, final int n2, final int n3) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.focusKey != -1 && BaseScreen.focusKey != n3) {
                return;
            }
            BaseScreen.navigating = true;
            final Object[] currentFrame = BaseScreen.currentFrame;
            final BaseScreen currentScreen = BaseScreen.currentScreen;
            notifyCurrent(BaseScreen.currentFrame, BaseScreen.frame[1], 2, n2);
            popFrame();
            enterFrame(array, o, n2);
            applyFrame(BaseScreen.frame, BaseScreen.currentScreen, BaseScreen.currentFrame, true);
            enterPage(currentScreen, BaseScreen.currentScreen, array, o, currentFrame, -1000, null, 2, n2);
            applyFlags(n2);
            BaseScreen.navigating = false;
        }
    }

    public static final void pushSingle(final Object[] array, final int n) {
        pushAllMatching(new Object[][] { array }, null, 1);
    }

    public static final void pushAll(final Object[][] array, final int n, final Object o) {
        pushAllMatching(array, o, 1);
    }

    /**
     * Pops entries until the current ref equals one of the given refs or only one history element
     * is left. The entry it stops at is then entered with op code 3. Refused while any focus key
     * is held.
     */
    public static final void pushAllMatching(final Object[][] array, final Object o, final int n) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.focusKey != -1) {
                return;
            }
            BaseScreen.navigating = true;
            final Object[] currentFrame = BaseScreen.currentFrame;
            final BaseScreen currentScreen = BaseScreen.currentScreen;
            boolean b = false;
            // Example: with history [R, A, B, C] and targets {A}, it pops C and then B and stops
            // at A. With no match it stops at R and never pops the last element.
            while (!b && BaseScreen.history.size() > 1) {
                for (int i = 0; !b && i < array.length; ++i) {
                    if (matchesFrameRef(BaseScreen.currentFrame, array[i])) {
                        b = true;
                    }
                }
                if (!b) {
                    notifyCurrent(BaseScreen.currentFrame, BaseScreen.frame[1], 3, n);
                    popFrame();
                }
            }
            // The false argument replays the message already stored in the surviving entry instead
            // of recording a new one.
            applyFrame(BaseScreen.frame, BaseScreen.currentScreen, BaseScreen.currentFrame, false);
            enterPage(currentScreen, BaseScreen.currentScreen, BaseScreen.currentFrame, BaseScreen.frame[1], currentFrame, -1000, o, 3, n);
            applyFlags(n);
            BaseScreen.navigating = false;
        }
    }

    /**
     * A null-tolerant form of equalFrames for a frame ref compared with a target ref.
     */
    private static boolean matchesFrameRef(final Object[] array, final Object[] array2) {
        if (array == null || array2 == null || !((String)array[0]).equals(array2[0]) || !((Integer)array[1]).equals(array2[1]) || !((Integer)array[2]).equals(array2[2])) {
            return false;
        }
        return true;
    }

    public static final void insertBelowTop(final Object[] array, final int n, final Object o) {
        insertBelow(array, o, 0);
    }

    /**
     * Inserts a new entry directly below the top of history without changing what is current. It
     * needs at least two elements and is not gated by focus keys. insertBelowTop passes flags 0,
     * so applyFlags does nothing.
     */
    public static final void insertBelow(final Object[] array, final Object o, final int n) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.history.size() < 2) {
                return;
            }
            BaseScreen.navigating = true;
            BaseScreen.history.insertElementAt(newFrameEntry(array, o, n), BaseScreen.history.size() - 1);
            applyFlags(n);
            BaseScreen.navigating = false;
        }
    }

    public static final void popToBase() {
        popWhileSame(null);
    }

    /**
     * Pops entries while the current ref still carries the starting screen's getKey() value and a
     * non-zero id. Then it re-enters with op code 1 and flags 1. Refused while any focus key is
     * held.
     */
    public static final void popWhileSame(final Object o) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.focusKey != -1) {
                return;
            }
            BaseScreen.navigating = true;
            final Object[] currentFrame = BaseScreen.currentFrame;
            final BaseScreen currentScreen;
            final String key = (currentScreen = BaseScreen.currentScreen).getKey();
            // Example: with history [A(x,0), B(y,3), C(y,5)] and a current screen whose key is y,
            // it pops C and then B and stops at A. If B had id 0 it would stop at B instead.
            while (BaseScreen.currentFrame[0].equals(key) && (int)BaseScreen.currentFrame[1] != 0 && BaseScreen.history.size() > 1) {
                popFrame();
            }
            applyFrame(BaseScreen.frame, BaseScreen.currentScreen, BaseScreen.currentFrame, false);
            enterPage(currentScreen, BaseScreen.currentScreen, BaseScreen.currentFrame, BaseScreen.frame[1], currentFrame, -1000, o, 1, 1);
            applyFlags(1);
            BaseScreen.navigating = false;
        }
    }

    /**
     * A frame ref is always {key, Integer id, Integer index}. equalFrames and matchesFrameRef
     * compare all three slots.
     */
    public static final Object[] makeFrame(final String s, final int n, final int n2) {
        return new Object[] { s, new Integer(n), new Integer(n2) };
    }

    /**
     * Overwrites the ref's index slot in place and returns the same array.
     */
    public static final Object[] withFrameId(final Object[] array, final int n) {
        array[2] = new Integer(n);
        return array;
    }

    public static final Object[] getCurrentFrame() {
        return BaseScreen.currentFrame;
    }

    /**
     * Takes the ref from the history element second from the top, or from the top of that element
     * when it is a grouped Stack. Returns null with fewer than two elements.
     */
    public static final Object[] getPreviousFrame() {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.history.size() < 2) {
                return null;
            }
            return (Object[])((Object[])topEntry(BaseScreen.history.elementAt(BaseScreen.history.size() - 2)))[0];
        }
    }

    public static final String frameKey(final Object[] array) {
        if (array != null) {
            return (String)array[0];
        }
        return null;
    }

    public static final int frameIdOf(final Object[] array) {
        if (array != null) {
            return (int)array[1];
        }
        return -1;
    }

    public static final int frameIndexOf(final Object[] array) {
        if (array != null) {
            return (int)array[2];
        }
        return -1;
    }

    /**
     * Returns slot 1 of the current entry. The length check only guards against frame being
     * something other than a five-slot entry.
     */
    public static final Object currentArg() {
        if (BaseScreen.frame != null && BaseScreen.frame.length >= 5) {
            return BaseScreen.frame[1];
        }
        return null;
    }

    /**
     * Searches from the top of history down through the contents of grouped Stacks. It returns the
     * argument of the first entry whose ref equals the given one, or null.
     */
    public static final Object findStateFor(final Object[] array) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.history != null) {
                for (int i = BaseScreen.history.size() - 1; i >= 0; --i) {
                    if (BaseScreen.history.elementAt(i) instanceof Stack) {
                        final Stack stack = (Stack)BaseScreen.history.elementAt(i);
                        for (int j = stack.size() - 1; j >= 0; --j) {
                            final Object[] array2;
                            if (equalFrames((Object[])(array2 = (Object[])stack.elementAt(j))[0], array)) {
                                return array2[1];
                            }
                        }
                    }
                    else {
                        final Object[] array3;
                        if (equalFrames((Object[])(array3 = (Object[])BaseScreen.history.elementAt(i))[0], array)) {
                            return array3[1];
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Slot 2 of the current entry holds whatever saveState2 returned, or what setCurrentState
     * stored.
     */
    public static final Object[] getFrameState() {
        if (BaseScreen.frame != null && BaseScreen.frame.length >= 5) {
            return (Object[])BaseScreen.frame[2];
        }
        return null;
    }

    public static final void setCurrentArg(final Object state) {
        writeArg(state);
    }

    public static final void setCurrentState(final Object state) {
        writeState(state);
    }

    /**
     * Inside a grouped Stack, the parent is the entry just below the top within that group.
     * Otherwise it falls back to the history element below the top.
     */
    public static final Object[] getParentFrame() {
        Object[] array = null;
        if (BaseScreen.topFrame instanceof Stack) {
            final Stack stack;
            if ((stack = (Stack)BaseScreen.topFrame).size() > 1) {
                array = (Object[])stack.elementAt(stack.size() - 2);
            }
        }
        if (array == null && BaseScreen.history.size() > 1) {
            array = (Object[])topEntry(BaseScreen.history.elementAt(BaseScreen.history.size() - 2));
        }
        if (array == null) {
            return null;
        }
        return (Object[])array[0];
    }

    /**
     * Slot 3 holds the flags the entry was created with, and slots 2 and 4 start null until state
     * or a message is stored.
     */
    public static final Object[] newFrameEntry(final Object[] array, final Object o, final int n) {
        return new Object[] { array, o, null, new Integer(n), null };
    }

    /**
     * Neither argument may be null. Compare matchesFrameRef.
     */
    public static final boolean equalFrames(final Object[] array, final Object[] array2) {
        if (!array[0].equals(array2[0]) || !array[1].equals(array2[1]) || !array[2].equals(array2[2])) {
            return false;
        }
        return true;
    }

    /**
     * Returns the cached screen for the ref's key while it is still alive. Otherwise it asks
     * WidgetManager for a new one and caches it weakly. When creation fails it shows an alert and
     * returns null.
     */
    public static final BaseScreen resolvePage(final Object[] array) {
        final String s = (String)array[0];
        Object objectInstance = null;
        WeakValue weakValue;
        final BaseScreen baseScreen;
        if ((weakValue = (WeakValue)BaseScreen.screenCache.get(s)) != null && (baseScreen = (BaseScreen)weakValue.get()) != null) {
            return baseScreen;
        }
        if ((objectInstance = WidgetManager.getInstance().createWidget(s)) != null) {
            BaseScreen.screenCache.put(s, new WeakValue(objectInstance));
        }
        else {
            // The ygo-local key gets a different message when the user is signed in.
            String s2 = TokenTable.tokenTable[539];
            if (CommonUtils.equalObjects(s, "ygo-local") && AccountManager.isSignedIn()) {
                s2 = TokenTable.tokenTable[1488];
            }
            AlertDialog.showMessage(null, s2, 64);
        }
        return (BaseScreen)objectInstance;
    }

    /**
     * Makes the ref current and records it in history as its flags direct. Bit 0x8 skips saving
     * the old page's state. Bit 0x4 keeps the entry out of history. Bit 0x2 groups it with the
     * current top into a nested Stack. If the screen cannot be resolved, nothing changes at all.
     */
    private static final void enterFrame(final Object[] array, final Object o, final int n) {
        BaseScreen resolvePage;
        if ((resolvePage = resolvePage(array)) == null) {
            return;
        }
        if (BaseScreen.lastPage != null && (n & 0x8) == 0x0 && BaseScreen.frame != null) {
            // The state is saved into the entry being left, before frame points to the new one.
            BaseScreen.frame[2] = BaseScreen.lastPage.saveState2();
        }
        if (BaseScreen.history.size() == 1) {
            BaseScreen.lastFrame = array;
        }
        final Object[] frameEntry;
        final Object[] array2 = frameEntry = newFrameEntry(array, o, n);
        // Example: with history [A], pushing B with 0x2 gives [Stack[A, B]] and then C with 0x2
        // gives [Stack[A, B, C]]. Pushing D without 0x2 gives [Stack[A, B, C], D].
        if ((0x4 & n) == 0x0) {
            if ((n & 0x2) > 0) {
                final Object peek;
                if ((peek = BaseScreen.history.peek()) instanceof Stack) {
                    ((Stack)peek).push(frameEntry);
                }
                else {
                    BaseScreen.history.pop();
                    final Stack push;
                    (push = new Stack()).push(peek);
                    push.push(array2);
                    BaseScreen.history.push(push);
                }
            }
            else {
                BaseScreen.history.push(frameEntry);
            }
        }
        // These fields change even when 0x4 left history alone, so the current entry can be one
        // that history does not contain.
        BaseScreen.previousFrame = BaseScreen.currentFrame;
        BaseScreen.currentFrame = array;
        BaseScreen.frame = array2;
        BaseScreen.currentScreen = resolvePage;
        BaseScreen.topFrame = BaseScreen.history.peek();
    }

    /**
     * Removes the current entry and makes the next entry down current, resolving its screen again.
     * When the popped entry was the last one in a group, the whole group is removed. Does nothing
     * when there is no top.
     */
    private static final void popFrame() {
        if (BaseScreen.topFrame == null) {
            return;
        }
        Object frame;
        // Example: with top Stack[A, B, C], popping removes C and makes B current. Once the group
        // would be empty, the next history element becomes current instead.
        if (BaseScreen.topFrame instanceof Stack) {
            final Stack stack;
            (stack = (Stack)BaseScreen.topFrame).pop();
            if (stack.size() != 0) {
                frame = stack.peek();
            }
            else {
                BaseScreen.history.pop();
                frame = topEntry(BaseScreen.history.peek());
            }
        }
        else {
            BaseScreen.history.pop();
            if (BaseScreen.history.empty()) {
                frame = null;
            }
            else {
                frame = topEntry(BaseScreen.history.peek());
            }
        }
        BaseScreen.frame = (Object[])frame;
        BaseScreen.previousFrame = BaseScreen.currentFrame;
        if (!BaseScreen.history.empty()) {
            BaseScreen.currentFrame = (Object[])BaseScreen.frame[0];
            BaseScreen.topFrame = BaseScreen.history.peek();
            // The screen is looked up through the cache again, so a screen that was collected
            // since then is rebuilt here.
            BaseScreen.currentScreen = resolvePage(BaseScreen.currentFrame);
        }
        else {
            BaseScreen.currentFrame = null;
            BaseScreen.topFrame = null;
            BaseScreen.currentScreen = null;
        }
    }

    /**
     * Grouped Stacks count as their top entry.
     */
    private static Object topEntry(final Object o) {
        if (o instanceof Stack) {
            return ((Stack)o).peek();
        }
        return o;
    }

    private static final void writeArg(final Object o) {
        if (BaseScreen.frame != null && BaseScreen.frame.length >= 5) {
            BaseScreen.frame[1] = o;
        }
    }

    private static final void writeState(final Object o) {
        if (BaseScreen.frame != null && BaseScreen.frame.length >= 5) {
            BaseScreen.frame[2] = o;
        }
    }

    /**
     * Acts only when bit 0x1 is set. It points mainView at the current screen, hides the HUD for
     * 0x10 and the overlay for 0x20, restores whichever was hidden before when its bit is clear,
     * and then refreshes the content.
     */
    private static final void applyFlags(final int n) {
        final GameCanvas instance = GameCanvas.getInstance();
        if ((n & 0x1) > 0) {
            if (YGo.mainView != null) {
                YGo.mainView.setListener(BaseScreen.currentScreen);
            }
            if ((n & 0x10) == 0x10) {
                instance.setHud((MenuScreen)null);
                BaseScreen.titleDirty = true;
            }
            else if (BaseScreen.titleDirty) {
                GameCanvas.getInstance().setHud(YGo.displayManager);
                BaseScreen.titleDirty = false;
            }
            if ((n & 0x20) == 0x20) {
                instance.setOverlay(null);
                BaseScreen.tickerDirty = true;
            }
            else if (BaseScreen.tickerDirty) {
                GameCanvas.getInstance().setOverlay(YGo.getMainView());
                BaseScreen.tickerDirty = false;
            }
            YGo.updateContent();
        }
    }

    /**
     * Counts depth from the top of history, expanding grouped Stacks entry by entry, and returns
     * the first depth at least n whose ref matches. Example: with [X, Stack[Y, Z]], searching Y
     * with n = 0 gives 1, because Z is at depth 0.
     */
    public static int indexOfFrame(final Object[] array, final int n) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.history != null) {
                int n2 = 0;
                for (int i = BaseScreen.history.size() - 1; i >= 0; --i) {
                    if (BaseScreen.history.elementAt(i) instanceof Stack) {
                        final Stack stack = (Stack)BaseScreen.history.elementAt(i);
                        int j = stack.size() - 1;
                        while (j >= 0) {
                            if (equalFrames((Object[])((Object[])stack.elementAt(j))[0], array) && n2 >= n) {
                                return n2;
                            }
                            --j;
                            ++n2;
                        }
                    }
                    else {
                        if (equalFrames((Object[])((Object[])BaseScreen.history.elementAt(i))[0], array) && n2 >= n) {
                            return n2;
                        }
                        ++n2;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Pushing the key that is already active is ignored, so repeated calls do not stack the same
     * key twice in a row.
     */
    public static final void pushFocusKey(final int n) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.focusKey != n) {
                BaseScreen.keyStack.push(new Integer(n));
                BaseScreen.focusKey = n;
            }
        }
    }

    public static final boolean hasFocusKeys() {
        if (!BaseScreen.keyStack.empty()) {
            return true;
        }
        return false;
    }

    public static void clearKeys() {
        synchronized (BaseScreen.historyLock) {
            BaseScreen.keyStack.removeAllElements();
            BaseScreen.focusKey = -1;
        }
    }

    /**
     * Pops only when n is the active key. The key below becomes active, or -1 when none is left.
     * The returned value is read after the lock has been released.
     */
    public static final int popFocusKey(final int n) {
        synchronized (BaseScreen.historyLock) {
            if (BaseScreen.focusKey == n && !BaseScreen.keyStack.empty()) {
                BaseScreen.keyStack.pop();
                if (!BaseScreen.keyStack.empty()) {
                    final Object peek;
                    if ((peek = BaseScreen.keyStack.peek()) != null) {
                        BaseScreen.focusKey = (int)peek;
                    }
                }
                else {
                    BaseScreen.focusKey = -1;
                }
            }
        }
        return BaseScreen.focusKey;
    }

    public static String currentKey() {
        if (BaseScreen.currentScreen != null) {
            return BaseScreen.currentScreen.getKey();
        }
        return null;
    }

    public static BaseScreen current() {
        return BaseScreen.currentScreen;
    }

    /**
     * Only screens that are still alive are returned, in the Hashtable's enumeration order.
     */
    public static BaseScreen[] getCachedScreens() {
        final Enumeration elements = BaseScreen.screenCache.elements();
        final Vector<BaseScreen> vector = new Vector<BaseScreen>();
        while (elements.hasMoreElements()) {
            final WeakValue weakValue = (WeakValue)elements.nextElement();
            BaseScreen screen;
            if ((screen = (BaseScreen)weakValue.get()) != null) {
                vector.addElement(screen);
            }
        }
        final BaseScreen[] array = new BaseScreen[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Signed-in users get the front-page frame, pushed through pushPageWith with a null argument.
     * Everyone else gets a ygo-yahoo frame with id 207.
     */
    public static void showFrontPage() {
        if (YGo.isSignedIn()) {
            pushPageWith(makeFrame("ygo-frontpage", 12, 0), -1, null);
        }
        else {
            pushPage(makeFrame("ygo-yahoo", 207, 0), -1);
        }
    }

    /**
     * @return a page of the screen that scrolls, the screen its listener, as the first commit's screens build theirs
     */
    public static final ScrollContainer pageFor(final BaseScreen screen) {
        final ScrollContainer page = new ScrollContainer();
        page.containerListener = screen;
        ((UiComponent)page).commandListener = screen;
        return page;
    }

    /**
     * Unlike pageFor, the container is non-scrollable and has layoutFlags 1. The screen is both
     * its command listener and its container listener.
     */
    public static final ScrollContainer containerFor(final BaseScreen commandListener) {
        final ScrollContainer containerListener;
        (containerListener = new ScrollContainer()).setScrollable(false);
        ((ScrollContainer)containerListener).layoutFlags = 1;
        ((UiComponent)containerListener).commandListener = commandListener;
        containerListener.containerListener = commandListener;
        return containerListener;
    }

    public abstract boolean matchesPage(final Object[] p0, final Object p1, final boolean p2);

    public static final Object[] getLastFrame() {
        return BaseScreen.lastFrame;
    }

    /**
     * Returns slot 3 of the current entry. That slot holds the flags the entry was created with
     * until setFrameIndex overwrites it.
     */
    public static final int getFrameIndex() {
        if (BaseScreen.frame != null) {
            return (int)BaseScreen.frame[3];
        }
        return -1;
    }

    /**
     * Replaces slot 3 of the current entry, which newFrameEntry had filled with the entry's flags.
     */
    public static final void setFrameIndex(final int n) {
        if (BaseScreen.frame != null) {
            BaseScreen.frame[3] = new Integer(n);
        }
    }

    public void onDestroy() {
    }

    public void onRefresh2() {
    }

    public boolean handleNavCommand(final GlyphCommand glyphCommand) {
        return false;
    }
}
