/*
 * Runs the application's single MIDP canvas: it turns key and pointer events into calls on the
 * soft-key bar (hud), a key handler and the focused component, and paints the skin background,
 * status overlay, header, popup and timer-driven panels in layers. Paint requests are coalesced:
 * requestPaint and repaintNow only record while lockInput holds the input depth above zero, and
 * the matching unlockInput replays them as one component repaint or one full repaint. paint then
 * takes pendingPaintScreen to choose between a single-component path and a full layered pass.
 * Per-component timers live in a lock-guarded Hashtable that also decides which regions
 * paintRegionFor redraws, and pausing and resizing act on all of them. Skin frames come from a
 * comma-separated table and a sprite sheet loaded on first use, and static pixel helpers scale,
 * tint, tile and gradient-fill ARGB data, using drawRGB instead of drawRegion when
 * AppConfig.BBUseDrawRGBInsteadOfRegion is set.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only one instance exists: the constructor is private and the static instance field creates it at
 * class load, so every caller reaches the same canvas through getInstance. The canvas registers
 * itself as its own command listener, and it answers the ScreenListener focus and delete callbacks
 * without doing anything.
 */
public final class GameCanvas extends Canvas implements ScreenListener {
    /**
     * Gap in pixels kept around popups: placePanel uses it as the side margin, and paintPopup
     * draws the skin frame this far outside the popup's bounds.
     */
    public static int popupMargin = 8;
    /**
     * Lowest key code that getGameAction treats as a character key with no game action; the static
     * initializer raises it from 31 to 48 when the system property useHighAsciiCodes is "1".
     */
    public static int highCodeStart = 31;

    /**
     * Sprite sheet holding every skin frame piece; getFrameData treats a null value as the signal
     * to load the table and sheet.
     */
    private Image sheetImage = null;
    /**
     * Rows parsed from the frame definition file, indexed by frame id minus 1000; each row holds
     * the five parsed fields followed by one theme colour. It stays null until loadFrameTable
     * completes without an exception.
     */
    private int[][] frameTable = null;

    private static GameCanvas instance = new GameCanvas();

    public UiComponent header;
    public UiComponent overlay;
    /**
     * Horizontal range, in pixels, that the status overlay may occupy; -1 means not yet set, and
     * setFullScreen then sets it to the full display width. layoutPanels clamps the overlay's
     * bounds to this range.
     */
    private static int clipStart = -1;
    private static int clipEnd = -1;
    public MenuScreen hud;
    public static javax.microedition.lcdui.Image topBorder, bottomBorder;
    public IntPairPredicate keyHandler;
    private static String skinName;
    private static boolean skinLarge = false;
    private boolean fullScreen;

    /**
     * Every command currently offered for the current screen. The vector is kept in full-screen
     * mode too, where the commands are not on the native Canvas, and the hud receives it to draw
     * the soft keys.
     */
    private Vector commands;
    public ScreenListener currentScreen;
    /**
     * True while setDirtyRect holds a non-empty rectangle; paint then covers that rectangle with
     * fillTiles.
     */
    private boolean hasDirtyRect;
    private int dirtyX, dirtyY, dirtyWidth, dirtyHeight;
    private static UiComponent popup = null;
    private static int popupShadowColor;
    public static int lastKey;
    public static long lastKeyTime;
    public static long lastReleaseTime;
    public static int lastGameAction;
    private static Graphics paintGraphics = null;
    private int[] clipRect;
    private int[] debugRect;
    /**
     * Nesting count of lockInput calls, guarded by countLock; while it is above zero, paint
     * requests are only recorded.
     */
    private int inputDepth;
    private Object countLock = new Object();
    /**
     * Guards the timers table and the paused flag together, so a timer created while setPaused
     * runs starts with the new flag.
     */
    private Object mapLock = new Object();
    public UiComponent pendingScreen;
    /**
     * Count of keys recorded since the last '#', used by handleKeyCode; once it passes four,
     * further keys are not stored.
     */
    private static int keySequence = 0;
    /**
     * The last four key codes, oldest first, compared by matchesCode.
     */
    private static char[] keyBuffer = new char[4];
    /**
     * Software key-repeat task that keyPressed starts when native key repeat is off; cancelRepeat
     * stops it on release and when the canvas is hidden.
     */
    private TimerTask repeatTask = null;
    /**
     * Set when the current screen changes; rebuildMenu clears it before rebuilding, so each change
     * leads to at most one rebuild.
     */
    private boolean menuDirty;
    private TimerTask idleTask = null;
    /**
     * Timer started by hideNotify whose single task sets resumeNeeded once the canvas has stayed
     * hidden for 60 seconds; showNotify cancels it.
     */
    private Timer idleTimer = null;
    /**
     * Set by the idle task and consumed by showNotify, which then restarts the UDP transport when
     * push is enabled; both sides run under pauseLock.
     */
    public boolean resumeNeeded = false;
    public boolean visible = true;
    /**
     * Records a size change that arrived while the canvas was hidden, so showNotify can replay
     * sizeChanged.
     */
    private boolean pendingResize = false;
    /**
     * While true, paint requests do not reach Canvas.repaint, and every DelayedTask in timers
     * carries the same flag; the next paint outside a resize clears it.
     */
    public boolean paused = false;
    public Object pauseLock = new Object();
    /**
     * showAlt and showGrid are read by setOverlay, which calls onOpen or onClose on each new
     * overlay while they are set; handleKeyCode flips showGrid.
     */
    private static boolean showAlt = false;
    private static boolean showGrid = false;

    /**
     * True from the start of sizeChanged until the orientation switch finishes; paint then draws
     * only the splash background.
     */
    public static boolean resizing;
    private Image offscreenImage = null;
    /**
     * Created once and reused for later orientation changes; it is posted to the UI thread and
     * starts a separate thread that performs the switch.
     */
    private Runnable resizeRunnable;
    /**
     * Set by sizeChanged before the switch is posted, so the first paint during the resize draws
     * the splash background without an image and asks for another repaint.
     */
    private boolean offscreenPending;
    /**
     * Scratch list reused by paintRegionFor to hold a copy of the timer entries.
     */
    private Vector activeEntries = new Vector(5, 3);
    private boolean wasMuted;
    // timer entries keyed by (timer id << 32) | component uid
    private Hashtable timers = new Hashtable();
    /**
     * Guards pendingPaintScreen, and in setDirtyRect also the repaintPending flag.
     */
    private Object screenLock = new Object();
    /**
     * Component waiting to be redrawn; requestPaint sets it, and paint takes and clears it,
     * comparing it with the clip to detect a repaint of exactly one component.
     */
    private UiComponent pendingPaintScreen;
    /**
     * Records that a full repaint was asked for while input was locked; unlockInput acts on it
     * before anything else.
     */
    private boolean repaintPending;
    /**
     * Number of distinct component paint requests since the last flush; unlockInput redraws the
     * single component when it is 1 and the whole screen when it is more.
     */
    private int repaintCount;
    /**
     * Top and height of a horizontal band that paintSplit leaves unpainted and that paintRegionFor
     * cuts out of timer regions; a zero gap disables both.
     */
    private int splitTop = 0;
    private int splitGap = 0;
    private boolean everPainted = false;
    /**
     * Last value passed to dispatchSoftKey: true between the press and the release of the call
     * key.
     */
    public boolean softKeyPressed;

    static {
        String property;
        // Read once at class load; checking for null first keeps equals from running on a missing
        // property.
        if ((property = System.getProperty("useHighAsciiCodes")) != null && property.equals("1")) {
            highCodeStart = 48;
        }
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Wraps Image.createImage for a resource path and turns any failure, such as a missing
     * resource, into null, so callers can try another source.
     */
    private static Image loadImageFile(String path) {
        Image img;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            img = null;
        }
        return img;
    }

    /**
     * Looks up stored image bytes under AppConfig2.recordPrefix plus the resource name with its
     * last four characters removed, so "logo.png" is looked up as the prefix followed by "logo".
     * Returns null when nothing is stored; the name must be at least four characters long, or
     * substring throws.
     */
    public static byte[] loadRawBytes(String resName) {
        byte[] data = null;
        if ((data = (byte[]) Storage.get(AppConfig2.recordPrefix + resName.substring(0, resName.length() - 4))) != null) {
            return data;
        }
        return data;
    }

    /**
     * Prefers stored bytes when YGo reports no device parameters, then falls back to the resource
     * folder named by the current skin, or by YGo.uidKey when no skin has been set. Returns null
     * when neither source yields an image.
     */
    public static Image loadImage(String imgName) {
        Image img = null;

        if (!YGo.instance.hasDeviceParams()) {
            byte[] data = loadRawBytes(imgName);
            if (data != null) {
                img = Image.createImage(data, 0, data.length);
            }
        }

        if (img == null) {
            if (skinName != null) {
                img = loadImageFile("/" + skinName + "/" + imgName);
            } else {
                img = loadImageFile("/" + YGo.uidKey + "/" + imgName);
            }
        }
        return img;
    }

    /**
     * Only ids 1000 to 1999 map to the frame table; for example, 1004 gives row 4. The table and
     * sheet are loaded on the first lookup, detected by sheetImage still being null. Any other id
     * returns null.
     */
    private static int[] getFrameData(int id) {
        int group = id / 1000;

        if (group == 1) {
            if (getInstance().sheetImage == null) {
                getInstance().loadFrameTable(1000);
            }
            return getInstance().frameTable[id - 1000];
        }

        return null;
    }

    /**
     * Reads the frame definition for id from a stored record (prefix, id, suffix) or else from the
     * skin resource id.off. For ids 1000 to 1999 it also loads the sprite sheet, first from the
     * stored record under the prefix plus id, then from id.png in the skin folder. Each non-blank
     * line not starting with '#' must hold exactly five comma-separated integers. Any other line
     * or an unparsable number throws, the catch swallows it, and frameTable keeps its previous
     * value.
     */
    private void loadFrameTable(int id) {
        InputStream rs = null;
        byte[] data = null;
        if (!YGo.instance.hasDeviceParams()) {
            if ((data = (byte[]) Storage.get(AppConfig2.recordPrefix + id + AppConfig2.recordSuffix)) != null) {
                rs = new ByteArrayInputStream(data);
            }
        }
        if (rs == null)
            rs = this.getClass().getResourceAsStream("/" + skinName + "/" + id + ".off");

        if (id / 1000 == 1) {

            if (!YGo.instance.hasDeviceParams()) {
                if ((data = (byte[]) Storage.get(AppConfig2.recordPrefix + id)) != null) {
                    sheetImage = Image.createImage(data, 0, data.length);
                }
            }
            if (sheetImage == null) {
                sheetImage = loadImageFile("/" + skinName + "/" + id + ".png");
            }

        }
        Vector result = new Vector(7);
        try {
            String line;
            while ((line = CommonUtils.readLine(rs)) != null) {
                if (line == null || line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = CommonUtils.splitString(line, ',');
                int extra = 0;
                // Group-1 rows get one extra slot at the end for a theme colour, so a five-field
                // line becomes an array of six.
                if (id / 1000 == 1) {
                    extra = 1;
                }
                int[] row = new int[parts.length + extra];
                int i = 0;
                while (i < parts.length) {
                    row[i] = Integer.parseInt(parts[i]);
                    ++i;
                }
                if (id / 1000 == 1) {
                    // The first field is the frame id. Ids 1000 to 1012 store a ResourceConfig
                    // colour in the extra slot, and any other id leaves it 0. getFrameColor and
                    // drawSkinFrame read this slot as the fill colour for the frame's interior.
                    switch (row[0]) {
                        case 1000: {
                            row[row.length - 1] = ResourceConfig.dropdownActiveFillColor;
                        }
                        break;
                        case 1001: {
                            row[row.length - 1] = ResourceConfig.dropdownInactiveFillColor;
                        }
                        break;
                        case 1002: {
                            row[row.length - 1] = ResourceConfig.dropdownListLayoutUpColor;
                        }
                        break;
                        case 1003: {
                            row[row.length - 1] = ResourceConfig.dropdownListLayoutBackgroundColor;
                        }
                        break;
                        case 1004: {
                            row[row.length - 1] = ResourceConfig.popupBackgroundColor;
                        }
                        break;
                        case 1005: {
                            row[row.length - 1] = ResourceConfig.searchBackgroundColor;
                        }
                        break;
                        case 1006: {
                            row[row.length - 1] = ResourceConfig.lecActiveTextColor;
                        }
                        break;
                        case 1007: {
                            row[row.length - 1] = ResourceConfig.lecInactiveTextColor;
                        }
                        break;
                        case 1008: {
                            row[row.length - 1] = ResourceConfig.optionsFillColor;
                        }
                        break;
                        case 1009: {
                            row[row.length - 1] = ResourceConfig.switcherFillColor;
                        }
                        break;
                        case 1010: {
                            row[row.length - 1] = ResourceConfig.buttonActiveFillColor;
                        }
                        break;
                        case 1011: {
                            row[row.length - 1] = ResourceConfig.buttonInactiveFillColor;
                        }
                        break;
                        case 1012: {
                            row[row.length - 1] = ResourceConfig.switcherButtonColor;
                        }
                    }
                }
                // The field count is checked only after parsing, so one bad line ends the whole
                // load, and the rows read before it are dropped with the vector.
                if (parts.length != 5) {
                    throw new Exception();
                }
                result.addElement(row);
            }
            rs.close();
            int[][] table = new int[result.size()][];

            for (int i = 0; i < result.size(); ++i) {
                table[i] = (int[]) result.elementAt(i);
            }
            // The array is fully built before it is assigned, so frameTable changes in one step.
            if (id / 1000 == 1) {
                frameTable = table;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Like loadImage, except that the fallback resource folder is always /ygo_common, whatever
     * skin is set.
     */
    public static Image loadCommonImage(String imgName) {
        Image img = null;
        byte[] data = null;

        if (!YGo.instance.hasDeviceParams()) {
            data = loadRawBytes(imgName);
            if (data != null) {
                img = Image.createImage(data, 0, data.length);
                return img;
            }
        }

        if (img == null) {
            img = loadImageFile("/ygo_common/" + imgName);
        }
        return img;
    }

    /**
     * Keeps the command in the vector in every mode, but adds it to the native Canvas menu only
     * outside full-screen mode, where the hud draws soft keys instead.
     */
    private void addSoftCommand(final Command cmd) {
        this.commands.addElement(cmd);
        if (!this.fullScreen) {
            super.addCommand(cmd);
        }
    }

    /**
     * In full-screen mode no command is on the native Canvas, because setFullScreen removed them,
     * so only the vector is cleared. Otherwise each command, and any sub-commands of a
     * GlyphCommand, is removed from the Canvas before the vector is emptied.
     */
    public final void clearCommands() {
        if (this.fullScreen) {
            this.commands.removeAllElements();
            return;
        }
        for (int i = 0; i < this.commands.size(); ++i) {
            Command cmd = (Command) this.commands.elementAt(i);
            if (cmd instanceof GlyphCommand) {
                GlyphCommand glyph = (GlyphCommand) cmd;
                if (glyph.subCommands != null) {
                    for (int j = 0; j < glyph.subCommands.length; ++j) {
                        super.removeCommand(glyph.subCommands[j]);
                    }
                }
            }
            super.removeCommand(cmd);
        }
        this.commands.removeAllElements();
    }

    /**
     * True for screens that handle every command themselves: text input fields, rich text, and a
     * ScrollContainer in alert mode. commandAction forwards OK commands straight to these screens
     * instead of turning them into a centre soft-key press.
     */
    private boolean isCustomScreen() {
        boolean noReserveCmds = false;
        if (currentScreen instanceof TextInputField || currentScreen instanceof RichText ||
                currentScreen instanceof ScrollContainer && ((ScrollContainer) currentScreen).alertMode) {
            noReserveCmds = true;
        }
        return noReserveCmds;
    }

    /**
     * YGo.instance gets the first chance at every command. With AddAllCommandsToMenu, a command of
     * type 4 (Command.OK in MIDP) on a screen that is not custom is replayed as a press and
     * release of the centre soft key, so it follows the same path as the hardware key. Everything
     * else goes to currentScreen, which must be non-null here.
     */
    public final void commandAction(final Command cmd, final Displayable d) {
        if (YGo.instance.handleCommand(cmd)) {
            return;
        }
        if (AppConfig.AddAllCommandsToMenu) {
            if (cmd.getCommandType() == 4 && !isCustomScreen()) {
                keyPressed(AppConfig.Softkey_Center);
                keyReleased(AppConfig.Softkey_Center);

            } else {
                currentScreen.commandAction(cmd, d);
            }
        } else {
            currentScreen.commandAction(cmd, d);
        }
    }

    /**
     * Re-registers this canvas as its own command listener, since setFullScreen may have cleared
     * it, before storing the screen that receives forwarded commands.
     */
    private void setCurrentScreen(final ScreenListener s) {
        super.setCommandListener(this);
        this.currentScreen = s;
    }

    /**
     * Only in full-screen mode does the hud draw the command vector; outside it, the native menu
     * already shows the commands.
     */
    private void refreshSoftKeys() {
        if (this.fullScreen && this.hud != null) {
            this.hud.setCommands(this.commands, this.currentScreen);
        }
    }

    private GameCanvas() {
        this.commands = new Vector();
        this.hasDirtyRect = false;
        this.keyHandler = null;
        this.clipRect = null;
        this.debugRect = null;
        this.inputDepth = 0;
        this.pendingScreen = null;
    }

    /**
     * On a mode change, every command is taken off the native Canvas and the listener is detached,
     * then the hud receives the vector to draw; the vector itself is kept. The Canvas mode is set
     * and all panels are laid out again on every call, and the first call also sets the overlay's
     * horizontal range to the full display width.
     */
    public final void setFullScreen(final boolean b) {
        if (this.fullScreen != b) {
            this.fullScreen = b;
            int i = 0;
            while (i < this.commands.size()) {
                super.removeCommand((Command) this.commands.elementAt(i));
                ++i;
            }
            super.setCommandListener(null);
            if (this.hud != null) {
                this.hud.setCommands(this.commands, this.currentScreen);
            }
        }
        setFullScreenMode(b);
        if (clipStart == -1) {
            setClipRange(0, ResourceConfig.displayWidth);
        }
        layoutPanels(true, true, true);
    }

    /**
     * Calls nest: each lockInput must be matched by exactly one unlockInput, normally in a finally
     * block as keyPressed and keyReleased do. While the depth is above zero, requestPaint and
     * repaintNow only record what they were asked to do.
     */
    public final void lockInput() {
        synchronized (this.countLock) {
            ++this.inputDepth;
        }
    }

    /**
     * Only the call that brings the depth to zero replays the deferred paints, and the depth never
     * drops below zero. The finally block resets both records even when the early return inside it
     * fires, so a stale count cannot carry over into the next locked section.
     */
    public final void unlockInput() {
        synchronized (this.countLock) {
            if (this.inputDepth >= 1) {
                --this.inputDepth;
            }
            if (this.inputDepth != 0) {
                return;
            }
        }
        // A pending full repaint wins over component repaints. A single component request redraws
        // that component only if it is still pending, and two or more distinct components, such as
        // a list and the hud, become one full repaint.
        try {
            if (this.repaintPending) {
                this.repaintNow();
            } else if (this.repaintCount == 1) {
                synchronized (this.screenLock) {
                    if (this.pendingPaintScreen == null) {
                        return;
                    }
                }
                this.paintPending();
            } else if (this.repaintCount > 1) {
                this.repaintNow();
            }
        } finally {
            this.repaintCount = 0;
            this.repaintPending = false;
        }
    }

    /**
     * Skips the repaint when the rectangle {x, y, width, height} lies wholly inside the popup
     * bounds that MenuScreen reports while a popup is showing.
     */
    public final void repaintRegion(final int[] array) {
        if (this.hud != null && MenuScreen.isPopupShowing()) {
            int[] popupBounds = MenuScreen.getPopupBounds();
            if (popupBounds != null && containsRect(popupBounds, array)) {
                return;
            }
        }
        this.repaintArea(array[0], array[1], array[2], array[3]);
    }

    /**
     * Canvas.repaint from any thread. MicroEmulator's event dispatcher can throw a NullPointerException when a
     * repaint from another thread meets the paint it is taking on (a race in the emulator): ask again.
     */
    private void repaintArea(final int x, final int y, final int width, final int height) {
        try {
            this.repaint(x, y, width, height);
        } catch (NullPointerException e) {
            this.repaint(x, y, width, height);
        }
    }

    /**
     * A null component only marks a full repaint as pending, and nothing is drawn until the next
     * unlockInput. A component that is already pending is ignored, so repeated requests for it
     * count once. A different component replaces the pending one, increments repaintCount, and is
     * painted at once only when input is not locked.
     */
    public final void requestPaint(final UiComponent c) {
        synchronized (screenLock) {
            if (c == null) {
                this.repaintPending = true;
                return;
            }
            if (this.pendingPaintScreen == c) {
                return;
            }
            this.pendingPaintScreen = c;
        }
        synchronized (this.countLock) {
            ++this.repaintCount;
            if (this.inputDepth != 0) {
                return;
            }
        }
        this.paintPending();
    }

    /**
     * Asks the platform to repaint the pending component's bounds unless the canvas is paused.
     * pendingPaintScreen stays set, because paint compares it with the clip to take the
     * single-component path. When a rebuilt menu changes a soft-key label, the hud is also
     * requested, and so is the overlay when bit 1 of its kind is set; the overlay must be an
     * AlertPanel or null here for the cast to succeed.
     */
    private void paintPending() {
        UiComponent screen;
        synchronized (this.screenLock) {
            if (this.pendingPaintScreen == null) {
                return;
            }
            screen = this.pendingPaintScreen;
        }
        if (!paused) {
            this.repaintArea(screen.posX, screen.posY, screen.width, screen.height);
            if (this.menuDirty && flushMenu() && this.hud != null) {
                this.requestPaint(this.hud);
                AlertPanel alert = (AlertPanel) this.overlay;
                if (alert != null && (alert.kind & 1) != 0) {
                    this.requestPaint(this.overlay);
                }
            }
        }
        this.repaintCount = 0;
    }

    /**
     * Full-screen repaint, deferred as repaintPending while input is locked. A dirty menu is
     * rebuilt first so the soft keys are current when paint runs; when the canvas is paused the
     * rebuild still happens but nothing is drawn.
     */
    public final void repaintNow() {
        synchronized (this.countLock) {
            if (this.inputDepth != 0) {
                this.repaintPending = true;
                return;
            }
        }
        if (this.menuDirty) {
            flushMenu();
        }
        if (!paused) {
            this.repaintArea(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Lays out only the header, whose bounds fit between the overlay and the hud.
     */
    public final void setHeader(final UiComponent header) {
        this.header = header;
        this.layoutPanels(false, true, false);
    }

    /**
     * Timers of the old overlay are cancelled before it is dropped, so they cannot paint a panel
     * that is no longer shown. A new AlertPanel gets onAppear before layout. After layout, the
     * showGrid and showAlt toggles are applied through casts that require the overlay to be an
     * AlertPanel.
     */
    public final void setOverlay(UiComponent newOverlay) {
        if (this.overlay != newOverlay) {
            if (this.overlay != null) {
                cancelTimersFor(this.overlay);
            }
            this.overlay = newOverlay;
            if (this.overlay != null && this.overlay instanceof AlertPanel) {
                ((AlertPanel) this.overlay).onAppear();
            }
            this.layoutPanels(true, true, false);
            if (this.overlay != null) {
                if (showGrid) {
                    ((AlertPanel) getInstance().overlay).onClose();
                }
                if (showAlt) {
                    ((AlertPanel) getInstance().overlay).onOpen();
                }
            }
        }
    }

    /**
     * Lays out only the hud; the header keeps its bounds until another layout pass.
     */
    public final void setHud(final MenuScreen hud) {
        this.hud = hud;
        this.layoutPanels(false, false, true);
    }

    /**
     * Starts a timer unless one with the same id is already registered for that component; for
     * example, id 3 and uid 7 give the key 0x0000000300000007. The entry {component, id, task} is
     * stored under mapLock, and the paused flag is read under the same lock so it agrees with
     * setPaused. The scheduling itself runs after the lock is released.
     */
    public final void scheduleTimer(final int id, final UiComponent screen, final long delay) {
        long key = ((long) id << 32) | screen.getUid();
        DelayedTask task;
        synchronized (mapLock) {
            if (this.timers.containsKey(new Long(key))) {
                return;
            }
            Object[] taskParams = new Object[2];
            taskParams[0] = new Integer(id);
            taskParams[1] = screen;
            task = new DelayedTask(0, taskParams, paused);
            Object[] holder = new Object[3];
            holder[0] = screen;
            holder[1] = new Integer(id);
            holder[2] = task;
            this.timers.put(new Long(key), holder);
        }
        Scheduler.scheduleDelayed(task, 0, delay);
    }

    /**
     * Removes and cancels the timer for this id and component, and returns whether one was
     * registered.
     */
    public final boolean cancelTimer(final int id, final UiComponent screen) {
        long key = (long) id << 32 | screen.getUid();
        synchronized (this.mapLock) {
            Object[] holder = (Object[]) this.timers.remove(new Long(key));
            if (holder == null) {
                return false;
            }
            if ((DelayedTask) holder[2] != null) {
                ((DelayedTask) holder[2]).cancel();
            }
            return true;
        }
    }

    /**
     * Cancels every timer of one component, whatever its timer id, by matching the low 32 bits of
     * each key against the component's uid.
     */
    public final void cancelTimersFor(final UiComponent screen) {
        long sid = (long) screen.getUid();
        synchronized (this.mapLock) {
            Enumeration keys = this.timers.keys();
            while (keys.hasMoreElements()) {
                Long key = (Long) keys.nextElement();
                if ((key.longValue() & 0xFFFFFFFFL) == sid) {
                    Object[] abort = (Object[]) this.timers.remove(key);
                    if (abort != null && (DelayedTask) abort[2] != null) {
                        ((DelayedTask) abort[2]).cancel();
                    }
                }
            }
        }
    }

    /**
     * Cancels and drops every registered timer, as sizeChanged does when the current key is
     * ygo-carousel.
     */
    public final void cancelAllTimers() {
        synchronized (this.mapLock) {
            Enumeration keys = this.timers.keys();
            while (keys.hasMoreElements()) {
                Long keyObj = (Long) keys.nextElement();
                Object[] holder = (Object[]) this.timers.get(keyObj);
                if ((DelayedTask) holder[2] != null) {
                    ((DelayedTask) holder[2]).cancel();
                }
                this.timers.remove(keyObj);
            }
        }
    }

    /**
     * Stores the flag and copies it to every registered DelayedTask under the same lock, so all
     * timers share one state; paint calls this with false, which resumes the timers on the next
     * draw.
     */
    public final void setPaused(final boolean b) {
        synchronized (this.mapLock) {
            this.paused = b;
            Enumeration keys = this.timers.keys();
            while (keys.hasMoreElements()) {
                Object[] holder = (Object[]) this.timers.get(keys.nextElement());
                if ((DelayedTask) holder[2] != null) {
                    ((DelayedTask) holder[2]).paused = b;
                }
            }
        }
    }

    /**
     * True when the four characters equal the buffer in order, oldest key first.
     */
    private static boolean matchesCode(final char c, final char c2, final char c3, final char c4) {
        if (c != keyBuffer[0]) {
            return false;
        }
        if (c2 != keyBuffer[1]) {
            return false;
        }
        if (c3 != keyBuffer[2]) {
            return false;
        }
        if (c4 != keyBuffer[3]) {
            return false;
        }
        return true;
    }

    /*
     * Hidden debug codes: four digits followed by '*'; '#' resets the sequence.
     */
    private static void handleKeyCode(final int code) {
        // Key code 42 is '*' in ASCII. It acts only when exactly four keys have been recorded, so
        // '#', '7', '7', '8', '8', '*' shows the debug log. The match is checked before the key
        // would be stored, so on this path '*' never enters the buffer.
        if (code == 42 && keySequence == 4) {
            if (matchesCode('4', '1', '1', '6')) {
                // Moves the last activity time back by 24 hours.
                Scheduler.lastActivityTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
                return;
            }
            if (matchesCode('7', '7', '7', '7')) {
                return;
            }
            if (matchesCode('8', '8', '8', '8')) {
                return;
            }
            if (matchesCode('8', '5', '8', '4')) {
                if (getInstance().overlay != null) {
                    if (!showGrid) {
                        ((AlertPanel) getInstance().overlay).onClose();
                    } else {
                        ((AlertPanel) getInstance().overlay).onEnter();
                    }
                }
                showGrid = !showGrid;
                return;
            }
            if (matchesCode('7', '7', '8', '8')) {
                DebugLog.getInstance().showLog();
                return;
            }
            if (matchesCode('7', '7', '6', '6')) {
                return;
            }
            if (matchesCode('3', '5', '7', '9')) {
                DebugLog.getInstance().showMemory();
                return;
            }
            if (matchesCode('7', '1', '9', '3')) {
                if (YGo.navigationStack != null) {
                    YGo.navigationStack.toggleBlink();
                }
                return;
            }
            if (matchesCode('2', '3', '4', '5')) {
                HttpWorker.disabled = !HttpWorker.disabled;
                return;
            }
            // Flushes storage, printing any failure instead of propagating it, and then asks the
            // app to exit.
            if (matchesCode('1', '3', '3', '7')) {
                try {
                    Storage.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                YGo.instance.exitApp();
            }
            if (matchesCode('1', '3', '4', '0')) {
                return;
            }
            if (matchesCode('1', '3', '4', '4')) {
                return;
            }
            if (matchesCode('1', '3', '4', '5')) {
                return;
            }
            if (matchesCode('1', '3', '4', '7')) {
                YGo.instance.setPushEnabled(true);
                return;
            }
            if (matchesCode('1', '3', '4', '8')) {
                return;
            }
            if (matchesCode('1', '9', '7', '2')) {
                AdService.getInstance().preloadAds();
            }
        }
        // '#' (35) clears the count without storing itself, which starts a fresh sequence.
        if (code == 35) {
            keySequence = 0;
            return;
        }
        // After four keys, nothing more is stored until '#' resets the count, so a fifth digit
        // does not push out the first.
        if (++keySequence > 4) {
            return;
        }
        // Shifts the buffer left and appends the new code; after '1', '2', '3', '4' it holds
        // exactly those four.
        for (int i = 0; i < 3; ++i) {
            keyBuffer[i] = keyBuffer[i + 1];
        }
        keyBuffer[3] = (char) code;
        return;
    }

    /**
     * True when decodeKeyDigit maps the code to 0 through 9; any other result, including a
     * negative one, means the key is not a digit.
     */
    private static boolean isDigitKey(final int keyCode) {
        final int digit = CommonUtils.decodeKeyDigit(keyCode);
        if (digit < 0 || digit >= 10) {
            return false;
        }
        return true;
    }

    /**
     * A quick repeat of the left soft key is dropped, then the key's time, game action and code
     * are recorded. While the scheduler is suspended, only FIRE (game action 8) has an effect,
     * through handleSuspendedFire. Otherwise the hud (in full-screen mode) and then keyHandler may
     * consume the key. If neither does, the delete key, the call key and the focused component are
     * handled under lockInput. Finally a software repeat task is started.
     */
    public final void keyPressed(int keyCode) {
        // Drops a press of the left soft key that follows a release of the same key within 300 ms.
        // hideNotify sets lastKey to 0, so the check cannot match across a hide.
        if (keyCode == MenuScreen.leftKeyCode && lastKey == keyCode && System.currentTimeMillis() - lastReleaseTime <= 300L) {
            return;
        }
        lastKeyTime = System.currentTimeMillis();
        lastGameAction = this.getGameAction(keyCode);
        lastKey = keyCode;
        if (Scheduler.isSuspended()) {
            if (lastGameAction == 8) {
                Scheduler.handleSuspendedFire();
            }
        } else {
            Scheduler.lastActivityTime = System.currentTimeMillis();
            // With BBMenuStyle, flushMenu does not rebuild, so the rebuild happens here for
            // non-directional keys: the centre soft key, FIRE, or a digit. The range 1 to 6 holds
            // MIDP's UP (1), LEFT (2), RIGHT (5) and DOWN (6), which skip the rebuild.
            if (AppConfig.BBMenuStyle) {
                if (1 > lastGameAction || lastGameAction > 6) {
                    if (keyCode == AppConfig.Softkey_Center || lastGameAction == 8 || isDigitKey(keyCode)) {
                        this.rebuildMenu();
                    }
                }
            }
            // Uses the unmapped code, so the debug sequence sees the raw key.
            handleKeyCode(lastKey);
            boolean dirty = false;
            // With InvertSoftKeys, the negated forms of the two soft-key codes and the fire code
            // are mapped back to the codes MenuScreen compares against; lastKey keeps the original
            // value.
            if (AppConfig.InvertSoftKeys) {
                if (keyCode == -MenuScreen.softKeyLeftCode) {
                    keyCode = MenuScreen.softKeyLeftCode;
                }
                if (keyCode == -MenuScreen.softKeyRightCode) {
                    keyCode = MenuScreen.softKeyRightCode;
                }
                if (keyCode == -MenuScreen.fireKeyCode) {
                    keyCode = MenuScreen.fireKeyCode;
                }
            }
            if (this.hud != null && this.fullScreen) {
                dirty = this.hud.onPress(keyCode, lastGameAction);
            }
            if (!dirty && this.keyHandler != null) {
                dirty = this.keyHandler.matchesPrimary(lastKey, lastGameAction);
            }
            // Screens are dispatched under lockInput, so the paints they request while handling
            // the key are coalesced and replayed once by unlockInput.
            if (!dirty) {
                getInstance().lockInput();
                try {
                    if (AppConfig.UseDelKeySpecialFeatures && this.currentScreen != null
                            && keyCode == MenuScreen.keyCodeA) {
                        this.currentScreen.onDeleteKey();
                    }
                    if (AppConfig.UseCallKeySpecialFeatures && keyCode == MenuScreen.keyCodeB) {
                        dirty = dispatchSoftKey(true);
                    }
                    if (!dirty && UiComponent.focused != null) {
                        UiComponent.focused.pressAt(keyCode, lastGameAction);
                    }
                } finally {
                    getInstance().unlockInput();
                }
            }
            // Without native key repeat, a new repeat task replaces any running one and is
            // scheduled on the shared scheduler timer, first after 300 ms and then every 100 ms;
            // keyReleased and hideNotify cancel it. No task runs when Scheduler.getTimer returns
            // null.
            if (!AppConfig.NativeKeyRepeat) {
                if (this.repeatTask != null) {
                    this.repeatTask.cancel();
                }
                this.repeatTask = new AcClosure(true);
                Timer timer = Scheduler.getTimer();
                if (timer != null) {
                    timer.schedule(this.repeatTask, 300L, 100L);
                }
            }
        }
        return;
    }

    /**
     * Records whether the call key is down and offers the change first to YGo.instance, then to
     * the current screen; returns true once either of them handles it.
     */
    private boolean dispatchSoftKey(final boolean pressed) {
        this.softKeyPressed = pressed;
        boolean handled = YGo.instance.onFocusChanged(pressed);
        if (!handled && this.currentScreen != null) {
            handled = this.currentScreen.onFocusChanged(pressed);
        }
        return handled;
    }

    public final void keyRepeated(final int keyCode) {
        if (AppConfig.NativeKeyRepeat) {
            this.handleKeyRepeat(keyCode);
        }
    }

    /**
     * Repeats do not check full-screen mode: keyHandler goes first, then the hud's onDrag, then
     * the focused component's dragAt. keyHandler receives the recorded lastKey and lastGameAction
     * from the original press, not the repeated code.
     */
    public final void handleKeyRepeat(final int keyCode) {
        if (Scheduler.isSuspended()) {
            return;
        }
        Scheduler.lastActivityTime = System.currentTimeMillis();
        if (this.keyHandler != null && this.keyHandler.matchesPrimary(lastKey, lastGameAction)) {
            return;
        }
        if (this.hud != null && this.hud.onDrag(keyCode, lastGameAction)) {
            return;
        }
        if (UiComponent.focused != null) {
            UiComponent.focused.dragAt(keyCode, lastGameAction);
        }
    }

    /**
     * Does nothing when native key repeat is in use, since no task is started in that case.
     */
    private void cancelRepeat() {
        if (!AppConfig.NativeKeyRepeat && this.repeatTask != null) {
            this.repeatTask.cancel();
            this.repeatTask = null;
        }
    }

    /**
     * The release time is recorded and the repeat stopped even while the scheduler is suspended,
     * so the left-key check in keyPressed still works across suspension. The rest runs under
     * lockInput; if the hud consumes the release in full-screen mode the method returns early, and
     * the finally block still unlocks.
     */
    public final void keyReleased(int keyCode) {
        lastReleaseTime = System.currentTimeMillis();
        cancelRepeat();
        if (Scheduler.isSuspended()) {
            return;
        }
        lockInput();
        try {
            if (this.hud != null) {
                if (this.fullScreen) {
                    if (this.hud.onRelease(keyCode, lastGameAction)) {
                        return;
                    }
                }
            }
            if (UiComponent.focused != null) {
                UiComponent.focused.releaseAt(keyCode, lastGameAction);
            }
            if (AppConfig.UseCallKeySpecialFeatures && keyCode == MenuScreen.keyCodeB) {
                this.dispatchSoftKey(false);
            }
        } finally {
            unlockInput();
        }
    }

    /**
     * Codes from highCodeStart upward count as character keys; for example, 35 ('#') is one when
     * the start is 31 but not when it is 48.
     */
    public static boolean isHighCode(final int keyCode) {
        if (keyCode < highCodeStart) {
            return false;
        }
        return true;
    }

    /**
     * Digits, high codes, and the configured delete and call keys get no game action.
     * Canvas.getGameAction throws IllegalArgumentException for codes the device does not know, and
     * that case maps to 0. With BBMapCenterKeyToFire, the centre soft key becomes FIRE (8) when it
     * has no action of its own.
     */
    public final int getGameAction(final int code) {
        int action = 0;
        switch (code) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9': {
                action = 0;
                break;
            }
            default: {
                if (isHighCode(code)) {
                    action = 0;
                    break;
                }

                try {
                    action = (code == AppConfig.Delkey) || (code == AppConfig.Callkey)
                            ? 0
                            : super.getGameAction(code);
                } catch (IllegalArgumentException e) {
                    action = 0;
                }
                if (AppConfig.BBMapCenterKeyToFire && action == 0 &&
                        code == AppConfig.Softkey_Center) {
                    action = 8;
                }
                break;
            }
        }
        return action;
    }

    /**
     * Returns second unless it is 0: (5, 0) gives 5 and (5, 3) gives 3.
     */
    public static int firstNonZero(final int first, final int second) {
        return second != 0 ? second : first;
    }

    /**
     * Synchronized, so two callers cannot load themes at the same time. Nothing happens when both
     * the skin name and the orientation match the last load. Otherwise the theme is reloaded for
     * the current orientation, the borders are reloaded (the bottom one only when the command bar
     * is visible), and every panel is laid out again.
     */
    public final synchronized void setSkinName(final String s) {
        if (CommonUtils.equalObjects(s, skinName) && skinLarge == ResourceConfig.displayLandscape) {
            return;
        }
        skinLarge = ResourceConfig.displayLandscape;
        new Hashtable();
        topBorder = null;
        bottomBorder = null;
        skinName = s;
        ResourceConfig.getInstance().loadThemeData(ResourceConfig.displayLandscape);
        topBorder = loadSkinImage(ResourceConfig.backgroundTop);
        if (!ResourceConfig.invisibleCommandBar) {
            bottomBorder = loadSkinImage(ResourceConfig.backgroundBottom);
        }
        layoutPanels(true, true, true);
    }

    /**
     * Sets the horizontal range used for the overlay. layoutPanels does not run here, so the range
     * takes effect at the next layout.
     */
    public static void setClipRange(final int a, final int b) {
        clipEnd = b;
        clipStart = a;
    }

    /**
     * The three flags choose which panels get new bounds: b the overlay, b2 the header, b3 the
     * hud. The overlay and hud heights are computed in every case, because the header fills the
     * space between them. Nothing happens until ResourceConfig has its data.
     */
    public final void layoutPanels(final boolean b, final boolean b2, final boolean b3) {
        if (!ResourceConfig.isDataReady()) {
            return;
        }
        int topHeight = 0;
        if (this.overlay != null && this.fullScreen) {
            int d = ResourceConfig.statusbarHeight;
            if (topBorder != null) {
                d = topBorder.getHeight();
            }
            if (b) {
                // A non-negative GPRSIconOffset puts the overlay's left edge there, moved right to
                // the clip start if needed, and runs it to clipEnd. A negative offset makes the
                // width displayWidth plus the offset, but no less than clipEnd, minus
                // StatusBarIconOffset. With width 240 and clipEnd 200, offset -30 gives 210 minus
                // StatusBarIconOffset, and offset -50 gives 200 minus StatusBarIconOffset.
                int xPos = AppConfig.GPRSIconOffset;

                if (xPos >= 0) {
                    if (GameCanvas.clipStart > xPos) {
                        xPos = GameCanvas.clipStart;
                    }
                    this.overlay.setBounds(xPos, 0, GameCanvas.clipEnd - xPos, d);
                } else {
                    if (ResourceConfig.displayWidth - GameCanvas.clipEnd < -xPos) {
                        xPos = -ResourceConfig.displayWidth + GameCanvas.clipEnd;
                    }
                    this.overlay.setBounds(GameCanvas.clipStart + AppConfig.StatusBarIconOffset, 0,
                                           ResourceConfig.displayWidth + xPos -
                                           AppConfig.StatusBarIconOffset, d);
                }
            }
            topHeight = d;
        }
        // With BBMenuStyle, or with HideCMDBarOnWP in landscape, the hud takes no screen height
        // and the header reaches the bottom.
        int hidCMDBar = AppConfig.BBMenuStyle ||
                        (AppConfig.HideCMDBarOnWP && ResourceConfig.displayLandscape) ? 1 : 0;
        int d4 = 0;
        if (this.hud != null && this.fullScreen && hidCMDBar == 0) {
            d4 = this.hud.getPreferredHeight();
            if (bottomBorder != null) {
                d4 = bottomBorder.getHeight();
            }
            if (b3) {
                this.hud.setBounds(0, ResourceConfig.displayHeight - d4, ResourceConfig.displayWidth, d4);
            }
        }

        // The header starts below the overlay plus navContentVDisplacement and ends above the hud.
        // With a 320-pixel display, a 20-pixel top border, displacement 2 and a 30-pixel hud, it
        // gets y 22 and height 268. A clipRect overrides this when set.
        int d3 = 0;
        if (topHeight != 0) {
            d3 = topHeight + ResourceConfig.navContentVDisplacement;
        }
        if (b2 && this.header != null) {
            if (this.clipRect == null) {
                this.header.setBounds(0, d3, ResourceConfig.displayWidth,
                                      ResourceConfig.displayHeight - d3 - d4);
            } else {
                this.header.setBounds(this.clipRect[0], this.clipRect[1], this.clipRect[2],
                                      this.clipRect[3]);
            }
        }
    }

    /**
     * Uses the same sources as loadImage, but the fallback always uses the skin folder, and any
     * exception, including a missing resource, yields null.
     */
    public static Image loadSkinImage(String imgName) {
        Image img;

        try {
            img = null;

            if (!YGo.instance.hasDeviceParams()) {
                byte[] data = loadRawBytes(imgName);
                if (data != null) {
                    img = Image.createImage(data, 0, data.length);
                }
            }

            if (img == null) {
                img = Image.createImage("/" + skinName + "/" + imgName);
            }

            return img;
        } catch (Exception ex) {
            img = null;
        }
        return img;
    }

    /**
     * With a split gap, the background is drawn in two bands, one above splitTop - 1 and one from
     * splitTop + splitGap downwards, leaving the gap untouched. The translation is reset first
     * because setClip works in translated coordinates.
     */
    private void paintSplit(Graphics g) {
        if (splitGap != 0) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, ResourceConfig.displayWidth, splitTop - 1);
            paintBackground(g);
            g.setClip(0, splitTop + splitGap, ResourceConfig.displayWidth, ResourceConfig.displayHeight);
            paintBackground(g);
            g.setClip(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight);
        } else {
            paintBackground(g);
        }
    }

    private void paintBackground(final Graphics g) {
        // When a border image exists, the screen is filled with black if YGo.isFlickrScreen is
        // true and no page is active, and with the theme background otherwise. The top border is
        // then tiled across the width when an overlay is shown, and the bottom border when the hud
        // is visible. Without borders the fill uses the theme background, falling back to white
        // (0xFFFFFF) if setColor throws.
        if (topBorder != null || (ResourceConfig.displayLandscape && bottomBorder != null)) {
            boolean noFlickr = false;
            if ((YGo.isFlickrScreen() && !BaseScreen.hasActivePage())) {
                noFlickr = true;
            }
            if (noFlickr) {
                g.setColor(0);
            } else {
                g.setColor(ResourceConfig.graphicsBackground);
            }
            g.fillRect(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight);

            if (this.overlay != null && topBorder != null) {
                final int screenWidth = ResourceConfig.displayWidth;
                final int tileWidth = topBorder.getWidth();
                // Tiles from x 0 until the screen width is covered, using anchor 20 (TOP | LEFT in
                // MIDP); a 50-pixel tile on a 240-pixel display is drawn at 0, 50, 100, 150 and
                // 200, with the last copy cut by the screen edge.
                for (int i = 0; i < screenWidth; i += tileWidth) {
                    g.drawImage(topBorder, i, 0, 20);
                }
            }
            boolean hudStacked = false;
            if (AppConfig.BBMenuStyle || (AppConfig.HideCMDBarOnWP && ResourceConfig.displayLandscape)) {
                hudStacked = true;
            }
            if (!hudStacked && this.hud != null && bottomBorder != null) {
                final int x = ResourceConfig.displayWidth;
                final int tileWidth = bottomBorder.getWidth();
                for (int j = 0; j < x; j += tileWidth) {
                    g.drawImage(bottomBorder, j, ResourceConfig.displayHeight - bottomBorder.getHeight(), 0x14);
                }
            }
            g.setColor(16777215);
        } else {
            try {
                g.setColor(ResourceConfig.graphicsBackground);
            } catch (Exception e) {
                g.setColor(16777215);
            }
            g.fillRect(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight);
        }
    }

    /**
     * Moves the origin to the popup's top-left corner, draws the skin frame whose id is
     * popupShadowColor so that it extends popupMargin past each edge, and then paints the popup
     * itself; -1 means no frame.
     */
    private static void paintPopup(final Graphics g) {
        if (GameCanvas.popup != null) {
            g.translate(GameCanvas.popup.posX - g.getTranslateX(),
                        GameCanvas.popup.posY - g.getTranslateY());
            if (GameCanvas.popupShadowColor != -1) {
                drawSkinFrame(g, -GameCanvas.popupMargin, -GameCanvas.popupMargin,
                              GameCanvas.popup.width + 2 * GameCanvas.popupMargin,
                              GameCanvas.popup.height + 2 * GameCanvas.popupMargin,
                              GameCanvas.popupShadowColor);
            }
            GameCanvas.popup.paint(g);
        }
    }

    /**
     * Three paths: while resizing, only the splash background is drawn. A clip that exactly
     * matches the pending component or a timer region repaints just that and returns. Any other
     * clip runs the full layered pass: background, overlay, header, popup, timer regions, tiles,
     * navigation stack, hud. Any Error thrown while painting is caught and ends the paint
     * silently.
     */
    public final void paint(final Graphics graphics) {
        if (AppConfig.BB_RegisterTBAsynchron && !everPainted) {
            everPainted = true;
        }

        try {
            // offscreenPending makes the first paint of a resize draw the splash background
            // without an image and ask for another repaint; later paints until the switch ends
            // pass offscreenImage.
            if (resizing) {
                if (offscreenPending) {
                    offscreenPending = false;
                    SplashScreen.getInstance().paintBackground(graphics, this.getWidth(), this.getHeight(), null, true);
                    repaint();
                } else {
                    SplashScreen.getInstance().paintBackground(graphics, this.getWidth(), this.getHeight(), this.offscreenImage, false);
                }
                return;
            }
            // A paint outside a resize resumes paused timers.
            if (paused) setPaused(false);
            paintGraphics = graphics;

            final int[] clip = {
                    paintGraphics.getClipX(),
                    paintGraphics.getClipY(),
                    paintGraphics.getClipWidth(),
                    paintGraphics.getClipHeight()
            };

            // if the clip is not minimal, lets get going...
            if (clip[0] != 0 || clip[1] != 0 || clip[2] != 1 || clip[3] != 1) {
                paintGraphics.setClip(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight);
                boolean isScreenClip = false;

                UiComponent screenToPaint = null;
                // The pending component is taken and cleared under the lock, so a request made
                // during this paint is kept for the next one.
                synchronized (screenLock) {
                    screenToPaint = pendingPaintScreen;
                    pendingPaintScreen = null;
                }

                // if the clip covers the whole screen, update the whole canvas
                if (clip[0] == 0 && clip[1] == 0 && clip[2] == ResourceConfig.displayWidth && clip[3] == ResourceConfig.displayHeight) {
                    // This case falls through to the layered pass below with isScreenClip set,
                    // which makes the overlay, header and hud paint without intersection checks.
                    isScreenClip = true;
                    paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                    // With CallSeriallyWorkaround, runnables queued through YGo run during paint;
                    // each path that finishes a paint calls them.
                    if (AppConfig.CallSeriallyWorkaround) {
                        YGo.runPendingRunnables();
                    }
                } else {
                    // Single-component path: the clip must equal the component's bounds exactly,
                    // as produced when paintPending asks repaintArea for those bounds.
                    if (screenToPaint != null && clip[0] == screenToPaint.posX && clip[1] == screenToPaint.posY && clip[2] == screenToPaint.width && clip[3] == screenToPaint.height) {
                        // the clip matches the pending component exactly
                        paintGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                        // The top of the navigation stack gets a white (0xFFFFFF) base, a popup
                        // screen gets the theme background and does not paint itself, and any
                        // other component gets the skin background redrawn under it.
                        boolean isActiveScreen = (YGo.navigationStack.hasScreens() && screenToPaint == YGo.navigationStack.peekScreen());
                        boolean isPopupScreen = false;
                        boolean isActiveDialogScreen = false;
                        boolean popupIsActive = (this.hud != null && MenuScreen.isPopupShowing());
                        if (!isActiveScreen) {
                            if (this.hud != null) {
                                isPopupScreen = MenuScreen.isPopupScreen(screenToPaint);
                            }
                            if (this.overlay != null) {
                                isActiveDialogScreen = this.overlay.equals(screenToPaint);
                            }
                        }

                        if (isActiveScreen) {
                            paintGraphics.setColor(16777215);
                            paintGraphics.translate(clip[0] - paintGraphics.getTranslateX(), clip[1] - paintGraphics.getTranslateY());
                            paintGraphics.fillRect(0, 0, clip[2], clip[3]);
                        } else {
                            if (isPopupScreen) {
                                int col = ResourceConfig.graphicsBackground;
                                paintGraphics.setColor(col);
                                paintGraphics.translate(clip[0] - paintGraphics.getTranslateX(), clip[1] - paintGraphics.getTranslateY());
                                paintGraphics.fillRect(0, 0, clip[2], clip[3]);
                            } else {
                                // redraw the background under the component
                                paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                                paintSplit(paintGraphics);
                            }
                        }
                        paintGraphics.translate(clip[0] - paintGraphics.getTranslateX(), clip[1] - paintGraphics.getTranslateY());
                        if (!isPopupScreen) {
                            screenToPaint.paint(graphics);
                        }
                        paintGraphics.translate(clip[0] - paintGraphics.getTranslateX(), clip[1] - paintGraphics.getTranslateY());
                        // While a popup is showing, the component's area is covered by fillTiles,
                        // except for the overlay in landscape with CarouselAlignmentLandscape 1.
                        // Otherwise only the part of the dirty rectangle inside the clip is
                        // covered, sized by that intersection but drawn from the clip's origin.
                        if (!isActiveScreen && !isPopupScreen) {
                            if (popupIsActive) {
                                if (!isActiveDialogScreen || !ResourceConfig.displayLandscape || AppConfig.CarouselAlignmentLandscape != 1) {
                                    GameCanvas.fillTiles(paintGraphics, 0, 0, clip[2], clip[3]);
                                }
                            } else {
                                if (this.hasDirtyRect) {
                                    final int[] dirtyPart = intersectRect(clip, new int[]{this.dirtyX, this.dirtyY, this.dirtyWidth, this.dirtyHeight});
                                    if (dirtyPart != null) {
                                        GameCanvas.fillTiles(paintGraphics, 0, 0, dirtyPart[2], dirtyPart[3]);
                                    }
                                }
                            }
                        }
                        if (!isActiveScreen && YGo.navigationStack.hasScreens()) {
                            YGo.navigationStack.paintStack(paintGraphics, popupIsActive);
                        }
                        if (popupIsActive) {
                            this.paintHud(true, clip);
                        }
                        paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                        paintGraphics.setClip(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight);
                        paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                        if (AppConfig.CallSeriallyWorkaround) {
                            YGo.runPendingRunnables();
                        }
                        return;
                    }

                    // Second chance for a partial clip: a timer region whose offsets match the
                    // clip exactly is painted and returned, and null falls through to the full
                    // pass.
                    final int[] regionToPaint = this.paintRegionFor(false, clip, true);
                    if (regionToPaint != null) {
                        final boolean popupIsPainted = this.hud != null && MenuScreen.isPopupShowing();
                        boolean needsClipPaint = false;
                        // The clip is tiled when it lies inside the dirty rectangle, or when a
                        // popup is showing, unless in landscape with CarouselAlignmentLandscape 1
                        // the painted region contains the overlay.
                        if (this.hasDirtyRect && containsRect(new int[]{this.dirtyX, this.dirtyY, this.dirtyWidth, this.dirtyHeight}, clip)) {
                            needsClipPaint = true;
                        } else if (this.hud != null && MenuScreen.isPopupShowing() && (this.overlay == null || !ResourceConfig.displayLandscape || AppConfig.CarouselAlignmentLandscape != 1 || !containsRect(regionToPaint, new int[]{this.overlay.posX, this.overlay.posY, this.overlay.width, this.overlay.height}))) {
                            needsClipPaint = true;
                        }
                        if (needsClipPaint) {
                            GameCanvas.fillTiles(paintGraphics, 0, 0, clip[2], clip[3]);
                        }
                        if (YGo.navigationStack.hasScreens() && screenToPaint != YGo.navigationStack.peekScreen()) {
                            YGo.navigationStack.paintStack(paintGraphics, popupIsPainted);
                        }
                        if (popupIsPainted) {
                            this.paintHud(true, clip);
                        }
                        paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                        if (AppConfig.CallSeriallyWorkaround) {
                            YGo.runPendingRunnables();
                        }
                        return;
                    }
                }
                // A current frame named ygo-carousel with frame id 0 skips the background, leaving
                // those pixels as they are.
                Object[] activePage = BaseScreen.getCurrentFrame();
                boolean isFullWidth = false;
                if (activePage != null) {
                    final String pageName = BaseScreen.frameKey(activePage);
                    if (CommonUtils.equalObjects(pageName, "ygo-carousel")) {
                        final int alignment = BaseScreen.frameIdOf(activePage);
                        if (alignment == 0) {
                            isFullWidth = true;
                        }
                    }
                }
                if (!isFullWidth) {
                    this.paintClipped(paintGraphics, clip[0], clip[1], clip[2], clip[3]);
                }
                this.paintOverlay(!isScreenClip, clip);
                this.paintHeader(!isScreenClip, clip);
                GameCanvas.paintPopup(paintGraphics);
                // Repaints every timer region that intersects the clip, not just the first,
                // because the third argument is false.
                this.paintRegionFor(true, clip, false);

                paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                paintGraphics.setClip(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight);

                // debugRect is drawn as a red fill with a yellow outline, on top of everything
                // except the tiles, the navigation stack and the hud.
                if (this.debugRect != null) {
                    paintGraphics.setColor(0xFF0000);
                    paintGraphics.fillRect(this.debugRect[0], this.debugRect[1], this.debugRect[2],
                                           this.debugRect[3]);
                    paintGraphics.setColor(0xFFFF00);
                    paintGraphics.drawRect(this.debugRect[0], this.debugRect[1],
                                           this.debugRect[2] - 1, this.debugRect[3] - 1);
                }

                // Without a popup, only the dirty rectangle is tiled. With one, the whole screen
                // is tiled except the hud strip, or except the overlay strip at the top in
                // landscape with CarouselAlignmentLandscape 1; for example, a 320-pixel display
                // with a 30-pixel hud tiles rows 0 to 289. The navigation stack is drawn after the
                // tiles without a popup, but before them with one.
                final boolean popupIsShowing =
                        this.hud != null && MenuScreen.isPopupShowing();
                if (!popupIsShowing) {
                    if (this.hasDirtyRect) {
                        paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                        GameCanvas.fillTiles(paintGraphics, this.dirtyX, this.dirtyY, this.dirtyWidth, this.dirtyHeight);
                    }
                    if (YGo.navigationStack != null) {
                        YGo.navigationStack.paintStack(paintGraphics, false);
                    }
                } else {
                    if (YGo.navigationStack != null) {
                        YGo.navigationStack.paintStack(paintGraphics, false);
                    }
                    paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                    int fillHeight = ResourceConfig.displayHeight;
                    final int fillWidth = ResourceConfig.displayWidth;
                    int fillTop = 0;
                    if (ResourceConfig.displayLandscape) {
                        if (AppConfig.CarouselAlignmentLandscape == 1) {
                            fillHeight -= this.overlay.height;
                            fillTop = this.overlay.height;
                        } else {
                            fillHeight -= this.hud.height;
                        }
                    } else {
                        fillHeight -= this.hud.height;
                    }
                    GameCanvas.fillTiles(paintGraphics, 0, fillTop, fillWidth, fillHeight);
                }
                // The hud is drawn last so it sits above the tiles; the original clip is then
                // restored.
                this.paintHud(!isScreenClip, clip);
                paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                paintGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            }
            paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
            if (AppConfig.CallSeriallyWorkaround) {
                YGo.runPendingRunnables();
            }
        } catch (Error e) {
        }

    }

    /**
     * Paints timer-driven regions through each panel's processKey. An entry qualifies when its
     * offsets equal the clip exactly, or, with checked set, when offsets[0] is not -1 and the
     * offsets intersect the clip. With b3 set, the first qualifying region is returned; otherwise
     * all qualifying regions are painted and null is returned.
     */
    private int[] paintRegionFor(final boolean checked, final int[] clip, final boolean b3) {
        synchronized (this.mapLock) {
            // The loop walks a copy of the table's values, so entries that this thread puts or
            // removes inside processKey, which the re-entrant lock allows, cannot disturb it.
            this.activeEntries.removeAllElements();
            Enumeration entries = this.timers.elements();
            while (entries.hasMoreElements()) {
                this.activeEntries.addElement(entries.nextElement());
            }
            Enumeration screens = this.activeEntries.elements();
            while (screens.hasMoreElements()) {
                final Object[] timer = (Object[]) screens.nextElement();
                // Each entry is {component, Integer id, DelayedTask}, as stored by scheduleTimer.
                UiComponent panel = (UiComponent) timer[0];
                int id = (Integer) timer[1];
                int[] offsets = panel.getOffsets(id);
                if ((checked && offsets[0] != -1 && rectsIntersect(offsets, clip)) ||
                    (clip[0] == offsets[0] && clip[1] == offsets[1] &&
                     clip[2] == offsets[2] && clip[3] == offsets[3])) {
                    int[] region = offsets;

                    // With a split gap, the region loses the gap band; a region left with zero
                    // height ends the whole search with null, even if later entries would match.
                    if (this.splitGap != 0) {
                        int[] clipped = subtractRect(offsets,
                                                     new int[]{0, this.splitTop,
                                                               ResourceConfig.displayWidth,
                                                               this.splitGap});
                        if (clipped[3] == 0) {
                            // fully hidden by the split gap
                            return null;
                        }
                        region = clipped;
                    }
                    // The clip is set in screen coordinates, then the origin moves to the region's
                    // unclipped top-left corner, so the panel draws in its own coordinates.
                    paintGraphics.translate(-paintGraphics.getTranslateX(), -paintGraphics.getTranslateY());
                    paintGraphics.setClip(region[0], region[1], region[2], region[3]);
                    paintGraphics.translate(offsets[0] - paintGraphics.getTranslateX(), offsets[1] - paintGraphics.getTranslateY());
                    final boolean painted = panel.processKey(id, paintGraphics);
                    // A MessageStackScreen that paints nothing returns null, so paint falls
                    // through to the full pass.
                    if (!painted && panel instanceof MessageStackScreen) {
                        region = null;
                    }
                    if (b3) {
                        return region;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Uses the popup bounds while a popup is showing, so a clip that touches only the popup still
     * repaints the hud; with check false the hud always paints. The hud paints relative to its own
     * origin.
     */
    private void paintHud(final boolean check, final int[] array) {
        if (this.fullScreen && this.hud != null) {
            int[] dim;
            if (MenuScreen.isPopupShowing()) {
                dim = MenuScreen.getPopupBounds();
            } else {
                dim = new int[]{this.hud.posX, this.hud.posY, this.hud.width, this.hud.height};
            }
            if (check && !rectsIntersect(dim, array)) {
                return;
            }
            paintGraphics.translate(this.hud.posX - paintGraphics.getTranslateX(), this.hud.posY - paintGraphics.getTranslateY());
            this.hud.paint(paintGraphics);
        }
    }

    /**
     * Skips the header only when b is set and the header's bounds miss the clip.
     */
    private void paintHeader(final boolean b, final int[] array) {
        if (this.header == null) {
            return;
        }
        if (b && !this.widgetIntersects(this.header, array)) {
            return;
        }
        paintGraphics.translate(this.header.posX - paintGraphics.getTranslateX(), this.header.posY - paintGraphics.getTranslateY());
        this.header.paint(paintGraphics);
    }

    /**
     * The overlay is drawn only in full-screen mode; as with the header, b asks for an
     * intersection test first.
     */
    private void paintOverlay(final boolean b, final int[] array) {
        if (!this.fullScreen) {
            return;
        }
        if (this.overlay == null) {
            return;
        }
        if (b) {
            final boolean intersects = this.widgetIntersects(this.overlay, array);
            if (!b || !intersects) {
                return;
            }
        }
        paintGraphics.translate(this.overlay.posX - paintGraphics.getTranslateX(), this.overlay.posY - paintGraphics.getTranslateY());
        this.overlay.paint(paintGraphics);
    }

    private boolean widgetIntersects(final UiComponent c, final int[] b) {
        final int[] a = {c.posX, c.posY, c.width, c.height};
        return rectsIntersect(a, b);
    }

    /**
     * Rectangles are {x, y, width, height}. The horizontal test is inclusive and the vertical one
     * strict, so {0,0,10,10} and {10,0,5,5}, touching side by side, count as intersecting, while
     * {0,10,5,5}, touching below, does not.
     */
    private static boolean rectsIntersect(final int[] rectA, final int[] rectB) {
        final int[] lowerRight = {rectA[0] + rectA[2], rectA[1] + rectA[3]};
        final int[] lowerRight2 = {rectB[0] + rectB[2], rectB[1] + rectB[3]};
        if (rectA[0] <= lowerRight2[0] && rectB[0] <= lowerRight[0] && rectA[1] < lowerRight2[1] && rectB[1] < lowerRight[1]) {
            return true;
        }
        return false;
    }

    /**
     * Returns rectB unchanged when it misses rectA, and an all-zero rectangle when rectA lies
     * wholly inside rectB. When rectB starts at or below rectA's top, the result keeps rectB's x
     * and width and runs from rectA's bottom to rectB's bottom: {0,100,240,50} minus {0,90,240,20}
     * gives {0,110,240,40}.
     */
    private int[] subtractRect(final int[] rectB, final int[] rectA) {
        final boolean intersects = rectsIntersect(rectB, rectA);
        if (!intersects) {
            return rectB;
        }
        final boolean contains = containsRect(rectB, rectA);
        if (contains) {
            return new int[]{0, 0, 0, 0};
        }
        int yPos;
        int height;
        if (rectB[1] < rectA[1]) {
            yPos = rectB[1];
            height = rectB[1] + Math.abs(rectB[1] - rectA[1]);
        } else {
            yPos = rectA[1] + rectA[3];
            height = rectB[1] + rectB[3] - yPos;
        }
        return new int[]{rectB[0], yPos, rectB[2], height};
    }

    /**
     * Each coordinate uses max(a, b) - |a - b|, which equals min(a, b), or min(a, b) + |a - b|,
     * which equals max(a, b). The result therefore runs from the larger left and top to the
     * smaller right and bottom: {0,0,10,10} and {5,5,10,10} give {5,5,5,5}. Disjoint rectangles
     * give null.
     */
    private int[] intersectRect(final int[] r1, final int[] r2) {
        final boolean hitBox = rectsIntersect(r1, r2);
        if (!hitBox) {
            return null;
        }
        final int[] cornersA = toCorners(r1);
        final int[] cornersB = toCorners(r2);
        final int bottom = Math.max(cornersA[3], cornersB[3]) - Math.abs(cornersA[3] - cornersB[3]);
        final int right = Math.max(cornersA[2], cornersB[2]) - Math.abs(cornersA[2] - cornersB[2]);
        final int top = Math.min(cornersA[1], cornersB[1]) + Math.abs(cornersA[1] - cornersB[1]);
        final int left = Math.min(cornersA[0], cornersB[0]) + Math.abs(cornersA[0] - cornersB[0]);
        return new int[]{left, top, right - left, bottom - top};
    }

    /**
     * Converts {x, y, width, height} into {left, top, right, bottom}, with right and bottom
     * exclusive.
     */
    private static int[] toCorners(final int[] props) {
        return new int[]{props[0], props[1], props[0] + props[2], props[1] + props[3]};
    }

    /**
     * Inclusive on every edge, so a rectangle contains itself.
     */
    private static boolean containsRect(final int[] parent, final int[] child) {
        final int parentRight = parent[0] + parent[2];
        final int parentBottom = parent[1] + parent[3];
        final int childRight = child[0] + child[2];
        final int childBottom = child[1] + child[3];
        if (child[0] >= parent[0] && childRight <= parentRight && child[1] >= parent[1] && childBottom <= parentBottom) {
            return true;
        }
        return false;
    }

    /**
     * Redraws the background inside the rectangle only, then leaves the origin at the rectangle's
     * top-left corner for the next drawing step.
     */
    private void paintClipped(final Graphics g, final int x, final int y, final int width, final int height) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(x, y, width, height);
        this.paintSplit(g);
        g.setClip(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight);
        g.translate(x, y);
    }

    /**
     * Changing the soft-key screen only marks the menu dirty; the rebuild happens at the next
     * flushMenu or, with BBMenuStyle, at the next qualifying key press.
     */
    public final void setSoftScreen(final UiComponent currentScreen) {
        if (currentScreen == this.currentScreen) {
            return;
        }
        this.currentScreen = (ScreenListener) currentScreen;
        this.markMenuDirty();
    }

    public final void markMenuDirty() {
        this.menuDirty = true;
    }

    /**
     * With BBMenuStyle, the rebuild is left to keyPressed and false is returned, so paintPending
     * does not request a hud repaint.
     */
    private boolean flushMenu() {
        if (!AppConfig.BBMenuStyle) {
            return this.rebuildMenu();
        }
        return false;
    }

    /**
     * Rebuilds the current screen's command list once per dirty mark. MenuScreen soft keys 0, 2
     * and 1 are read before and after the rebuild, and the result is true only when the hud exists
     * and at least one of the three labels changed, for example a left key going from "Back" to
     * "Cancel". When there is no command list, the commands are cleared and false is returned.
     */
    public final boolean rebuildMenu() {
        if (!this.menuDirty) {
            return false;
        }
        this.menuDirty = false;
        if (this.currentScreen == null) {
            return false;
        }
        final Command[] cmds = ((UiComponent) this.currentScreen).getCommands2();
        final Command[] result = YGo.buildCommandList(cmds);
        boolean repainted = false;
        Command left = null;
        Command right = null;
        Command fire = null;
        if (this.hud != null) {
            left = MenuScreen.getSoftKey(0);
            right = MenuScreen.getSoftKey(2);
            fire = MenuScreen.getSoftKey(1);
        }
        this.clearCommands();
        if (result == null) {
            this.refreshSoftKeys();
            return false;
        }
        // The listener must be registered again because setFullScreen may have set it to null.
        this.setCurrentScreen(this.currentScreen);
        for (int i = 0; i < result.length; ++i) {
            if (result[i] != null) {
                this.addSoftCommand(result[i]);
            }
        }
        this.refreshSoftKeys();
        if (this.hud != null) {
            repainted = sameLabel(fire, MenuScreen.getSoftKey(1));
            repainted &= sameLabel(right, MenuScreen.getSoftKey(2));
            repainted &= sameLabel(left, MenuScreen.getSoftKey(0));
            repainted = !repainted;
        }
        return repainted;
    }

    /**
     * Two null commands, or two commands whose labels are both null, count as equal; a null on one
     * side only does not.
     */
    private static boolean sameLabel(final Command a, final Command b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        final String labA = a.getLabel();
        final String labB = b.getLabel();
        return (labA == null && labB == null) || (labA != null && labB != null && labA.equals(labB));
    }

    /**
     * Id 1111 stands for the selection colour. Any other id reads the colour slot of its row, so
     * the table must already be loaded (getFrameData and drawSkinFrame load it), and the id must
     * lie within the table.
     */
    public static int getFrameColor(final int id) {
        if (id == 1111) {
            return ResourceConfig.selectionFillColor;
        }
        final int col = getInstance().frameTable[id - 1000][(getInstance().frameTable[id - 1000]).length - 1];
        return col;
    }

    /**
     * Returns field 4 of the frame row, which drawSkinFrame uses as the border size in pixels.
     */
    public static int getFrameExtra(final int id) {
        int[] frameData = getFrameData(id);
        return frameData[4];
    }

    /**
     * The third argument becomes the frame id drawn around the popup, with -1 meaning none. Mode 2
     * anchors the panel above the hud: with a 320-pixel display, preferred height 100, margin 8
     * and a 30-pixel hud, it is placed at y 182. Other modes place it below the overlay, at the
     * overlay height plus the margin. A null component clears the popup.
     */
    public final void showPanel(final UiComponent c, final int cmd, final int y) {
        if (c == null) {
            GameCanvas.popup = null;
            return;
        }
        if (cmd == 2) {
            int hudHeight = 0;
            if (this.hud != null) {
                hudHeight = this.hud.height;
            }
            // Setting the real width with a provisional height of 1000 first lets
            // getPreferredHeight measure the content at that width.
            c.setBounds(GameCanvas.popupMargin, 0,
                        ResourceConfig.displayWidth - 2 * GameCanvas.popupMargin, 1000);
            GameCanvas.placePanel(c, GameCanvas.popupMargin,
                                  ResourceConfig.displayHeight - c.getPreferredHeight() -
                                  GameCanvas.popupMargin - hudHeight, -1, -1, y);
        } else {
            int overlayOffset = 0;
            if (this.overlay != null) {
                overlayOffset = this.overlay.height;
            }
            GameCanvas.placePanel(c, 0, overlayOffset + GameCanvas.popupMargin, -1, -1, y);
        }
    }

    /**
     * A width of -1 means the full display width less the margin on each side, with x forced to
     * the margin. A height of -1 means the preferred height, measured after a provisional
     * 1000-pixel layout. The placed component becomes the single popup that paintPopup draws.
     */
    private static void placePanel(final UiComponent c, int x, int y, int width, int height,
                                   final int shadowColor) {
        if (c == null) {
            GameCanvas.popup = null;
            return;
        }
        if (width == -1) {
            width = ResourceConfig.displayWidth - 2 * GameCanvas.popupMargin;
            x = GameCanvas.popupMargin;
        }
        if (height == -1) {
            c.setBounds(x, y, width, 1000);
            height = c.getPreferredHeight();
        }
        c.setBounds(x, y, width, height);
        GameCanvas.popup = c;
        GameCanvas.popupShadowColor = shadowColor;
    }

    /**
     * Width and height both 0 clear the rectangle. Clearing one that was set marks a full repaint
     * as pending, which the next unlockInput performs.
     */
    public final void setDirtyRect(final int x, final int y, final int width, final int height) {
        this.dirtyX = x;
        this.dirtyY = y;
        this.dirtyHeight = height;
        this.dirtyWidth = width;
        final boolean hadDirtyRect = this.hasDirtyRect;
        this.hasDirtyRect = (width != 0 || height != 0);
        if (!this.hasDirtyRect && hadDirtyRect) {
            synchronized (screenLock) {
                this.repaintPending = true;
            }
        }
    }

    /**
     * Ignored before the theme data is ready. During the splash, a change is accepted only when
     * the width is unchanged and a resize is already in progress, and the splash then stops. A
     * width change with SupportsPortraitAndLandscape switches orientation on a separate thread.
     * Without that support, splash state 1500 starts, or the change is kept for showNotify if the
     * canvas is hidden. An unchanged width only triggers a repaint.
     */
    public final void sizeChanged(final int width, final int height) {
        if (!ResourceConfig.isDataReady()) {
            return;
        }
        if (SplashScreen.busy) {
            if (ResourceConfig.displayWidth != width) {
                return;
            }
            if (!resizing) {
                return;
            }
            SplashScreen.stopSplash();
        }
        resizing = true;
        super.sizeChanged(width, height);
        if (ResourceConfig.displayWidth != width) {
            if (AppConfig.SupportsPortraitAndLandscape) {

                // Posted to the UI thread, the runnable starts a thread at priority 9. On the
                // ygo-carousel screen that thread cancels the timers, and elsewhere it pauses
                // them. It remembers the focus index, preferring the first focusable child when
                // that child is a text field. It then loads display data for the other
                // orientation, rebuilds the main layout and restores the focus under lockInput.
                if (this.resizeRunnable == null) {
                    this.resizeRunnable = new Runnable() {
                        public final void run() {
                            final Thread t = new Thread("ResSwitch") {
                                public final void run() {
                                    try {

                                        if (BaseScreen.currentKey().equals("ygo-carousel")) {
                                            GameCanvas.this.cancelAllTimers();
                                        } else {
                                            GameCanvas.this.setPaused(true);
                                        }
                                        int lastFocus = -1;

                                        final UiComponent currentScreen = YGo.navigationStack != null
                                                                          ? YGo.navigationStack.getCurrentChild()
                                                                          : null;
                                        if (currentScreen != null &&
                                            currentScreen instanceof ScrollContainer) {

                                            final ScrollContainer screen = (ScrollContainer) currentScreen;
                                            UiComponent field = screen.getChild(screen.nextFocusable(0));

                                            if (field != null && (field instanceof TextInputField ||
                                                                  field instanceof VoiceTextField &&
                                                                  ((VoiceTextField) field).body instanceof TextInputField)) {
                                                lastFocus = screen.nextFocusable(0);
                                            } else {
                                                lastFocus = screen.focusIndex;
                                            }
                                        }

                                        // The orientation flips: display data is loaded for the
                                        // opposite of the current landscape flag.
                                        ResourceConfig.getInstance().loadDisplayData(!ResourceConfig.displayLandscape);
                                        YGo.instance.relayoutMain(false);

                                        if (lastFocus > -1) {
                                            getInstance().lockInput();
                                            try {
                                                final UiComponent screenNow = YGo.navigationStack.getCurrentChild();
                                                if (screenNow != null &&
                                                    screenNow instanceof ScrollContainer) {
                                                    ((ScrollContainer) screenNow).setFocusIndex(
                                                            lastFocus);
                                                }
                                            } finally {
                                                getInstance().unlockInput();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A failure ends the switch early, but the finally block
                                        // still clears resizing, resumes timers outside the
                                        // carousel, and repaints the whole canvas.
                                        return;
                                    } finally {
                                        GameCanvas.resizing = false;
                                        if (!BaseScreen.currentKey().equals("ygo-carousel")) {
                                            GameCanvas.this.setPaused(false);
                                        }
                                        GameCanvas.this.repaintArea(0, 0, GameCanvas.this.getWidth(), GameCanvas.this.getHeight());
                                        Thread.currentThread();
                                    }
                                }
                            };
                            t.setPriority(9);
                            t.start();
                        }
                    };
                }
                // Set before posting, so the first paint during the switch draws the splash
                // background.
                this.offscreenPending = true;
                YGo.postToUi(this.resizeRunnable);
                return;
            }
            resizing = false;

            if (this.visible) {
                SplashScreen.getInstance().startState(1500);
            } else {
                this.pendingResize = true;
            }
            resizing = false;
            return;
        }
        resizing = false;
        this.repaint();
    }

    /**
     * Fills the rectangle with one fixed ARGB colour through fillColorTiled. Its tile image is
     * built with alpha processing, so the top byte of that colour acts as alpha.
     */
    public static void fillTiles(final Graphics g, final int x, final int y, final int width, final int height) {
        GameCanvas.fillColorTiled(g, 2145906418, x, y, width, height);
    }

    public final boolean onFocusChanged(final boolean b) {

        return false;
    }

    public final void onDeleteKey() {

    }

    /**
     * Replays a size change that arrived while the canvas was hidden, and repaints unless paused.
     * If the idle task set resumeNeeded, the UDP transport is restarted when push is enabled;
     * parse and IO failures are ignored, and the flag is cleared in either case. pauseLock keeps
     * this from interleaving with the idle task.
     */
    public final void showNotify() {
        this.visible = true;
        // Starts a stop task when an account is active, call-key features are on, voice input had
        // been asked to stop at hide time, the key is still held, and the microphone permission is
        // not granted.
        if (CommonUtils.isAccountActive() && AppConfig.UseCallKeySpecialFeatures && this.wasMuted && YGo.instance.keyHeld && !VoiceInputController.getInstance().micPermissionGranted) {
            AsyncTask.newStopTask();
        }
        if (this.pendingResize) {
            this.sizeChanged(this.getWidth(), this.getHeight());
            this.pendingResize = false;
        }
        if (!paused) repaint();
        if (this.idleTimer != null) {
            this.idleTimer.cancel();
        }
        synchronized (pauseLock) {
            if (this.resumeNeeded) {
                try {
                    if (YGo.instance.pushEnabled) {
                        UdpTransport.startUdp();
                    }
                } catch (SourceParseException e) {
                } catch (IOException e) {
                }
                this.resumeNeeded = false;
            }
        }
        super.showNotify();
    }

    /**
     * lastKey is cleared, so the left-key check in keyPressed cannot match a press from before the
     * hide. Voice input that had been asked to stop is shut down fully. A fresh 60-second timer
     * replaces any earlier one; if the canvas is still hidden when it fires, the UDP transport is
     * marked initialised and resumeNeeded is set for showNotify.
     */
    public final void hideNotify() {
        this.cancelRepeat();
        GameCanvas.lastKey = 0;
        this.visible = false;
        if (CommonUtils.isAccountActive() && AppConfig.UseCallKeySpecialFeatures) {
            this.wasMuted = VoiceInputController.getInstance().stopRequested;
            if (this.wasMuted) {
                VoiceInputController.getInstance().awaitingPermission = true;
                VoiceInputController.getInstance().endSpeechSession();
                VoiceInputController.getInstance().stopVoiceInput(true);
                VoiceInputController.getInstance().stopAndRelease();
            }
        }
        if (this.idleTimer != null) {
            this.idleTimer.cancel();
            this.idleTimer = null;
        }
        this.idleTimer = new Timer();
        this.idleTask = new TimerTask() {
            public final void run() {
                synchronized (pauseLock) {
                    if (GameCanvas.this.visible) {
                        return;
                    }
                    try {
                        UdpTransport.setInitialized();
                        GameCanvas.this.resumeNeeded = true;
                    } catch (IOException e) {
                    }
                }
            }
        };
        try {
            this.idleTimer.schedule(this.idleTask, 60000L);
        } catch (Exception e) {
        }
        super.hideNotify();
    }

    /**
     * Forces pending repaints to complete before returning, unless NoServiceRepaintsCall disables
     * this.
     */
    public final void serviceRepaintsIfAllowed() {
        if (!AppConfig.NoServiceRepaintsCall) {
            this.serviceRepaints();
        }
    }

    /**
     * A drag goes to the first receiver that applies: the hud while a popup is showing, the top
     * screen of the navigation stack, the focused component when the point lies inside its bounds,
     * and last the header, when y lies between baseY and baseY plus height.
     */
    public final void pointerDragged(int x, int y) {
        if (AppConfig.HasPointerDevice) {
            if( YGo.isEmulator )  y += 56;
            if (this.hud != null && MenuScreen.isPopupShowing()) {
                this.hud.longPressAt(x, y);
            } else if (YGo.navigationStack.peekScreen() != null)
                YGo.navigationStack.peekScreen().longPressAt(x, y);
            else if (UiComponent.focused != null && y >= UiComponent.focused.posY && y <= UiComponent.focused.posY + UiComponent.focused.height && x > UiComponent.focused.posX && x < UiComponent.focused.posX + UiComponent.focused.width) {
                UiComponent.focused.longPressAt(x, y);
            } else if (this.header != null && y >= this.header.baseY && y <= header.baseY + this.header.height) {
                this.header.longPressAt(x, y);
            }
        }
    }

    /**
     * A touch in the hud strip at the bottom is split into thirds: with a 240-pixel hud, x below
     * 80 presses the left soft key, 80 to 159 the fire key, and 160 or more the right soft key.
     * Elsewhere the popup, the top stack screen, keyHandler's secondary match, the focused
     * component (y inclusive, x exclusive at its edges) and the header are tried in that order.
     */
    public final void pointerPressed(int x, int y) {
        if (AppConfig.HasPointerDevice) {
            if( YGo.isEmulator )  y += 56;
            if (this.hud != null && y >= ResourceConfig.displayHeight - this.hud.height) {
                final int third = this.hud.width / 3;
                if(x < third) keyPressed(MenuScreen.softKeyLeftCode);
                else if(x < third*2) keyPressed(MenuScreen.fireKeyCode);
                else keyPressed(MenuScreen.softKeyRightCode);
            } else if (this.hud != null && MenuScreen.isPopupShowing()) {
                this.hud.hoverAt(x, y);
            } else if (YGo.navigationStack.peekScreen() != null)
                YGo.navigationStack.peekScreen().hoverAt(x, y);
            else if (this.keyHandler != null && this.keyHandler.matchesSecondary(x, y)) {

            } else if (UiComponent.focused != null && y >= UiComponent.focused.posY && y <= UiComponent.focused.posY + UiComponent.focused.height && x > UiComponent.focused.posX && x < UiComponent.focused.posX + UiComponent.focused.width) {
                UiComponent.focused.hoverAt(x, y);
            } else if (this.header != null && y >= this.header.baseY && y <= header.baseY + this.header.height) {
                this.header.hoverAt(x, y);
            }
        }
    }

    /**
     * Runs under lockInput, so paints caused by the release are merged. A showing popup takes
     * every release first. In the hud strip only the right third, x of 160 or more with a
     * 240-pixel hud, sends a release of the right soft key; the left two thirds return without
     * one. Otherwise the top stack screen, the focused component and the header get a double tap,
     * in that order.
     */
    public final void pointerReleased(int x, int y) {
        if (AppConfig.HasPointerDevice) {
            this.lockInput();
            try {
                if( YGo.isEmulator )  y += 56;
                if (this.hud != null && MenuScreen.isPopupShowing()) {
                    this.hud.doubleTapAt(x, y);
                    return;
                }
                if (this.hud != null && y >= ResourceConfig.displayHeight - this.hud.height) {
                    final int third = this.hud.width / 3;
                    if(x < third || x < third*2 ) return;
                    keyReleased(MenuScreen.softKeyRightCode);
                    return;
                }
                if (YGo.navigationStack.peekScreen() != null) {
                    YGo.navigationStack.peekScreen().doubleTapAt(x, y);
                    return;
                }
                if (this.hud != null && y >= ResourceConfig.displayHeight - this.hud.height &&
                    MenuScreen.isPopupShowing()) {
                    this.hud.doubleTapAt(x, y);
                    return;
                }
                if (UiComponent.focused != null && y >= UiComponent.focused.posY &&
                    y <= UiComponent.focused.posY + UiComponent.focused.height &&
                    x > UiComponent.focused.posX &&
                    x < UiComponent.focused.posX + UiComponent.focused.width) {
                    UiComponent.focused.doubleTapAt(x, y);
                } else {
                    if (this.header != null && y >= this.header.baseY &&
                        y <= this.header.baseY + this.header.height) {
                        this.header.doubleTapAt(x, y);
                        return;
                    }
                }
            } finally {
                unlockInput();
            }
        }
    }

    /**
     * Drops the custom header rectangle and the debug rectangle. When a header exists, it is laid
     * out to its default bounds, the menu is marked dirty and the whole screen is repainted.
     */
    public final void resetClip() {
        this.clipRect = null;
        this.debugRect = null;
        if (this.header != null) {
            this.layoutPanels(false, true, false);
            this.markMenuDirty();
            this.repaintNow();
        }
    }

    public final boolean hasClip() {
        if (this.clipRect != null) {
            return true;
        }
        return false;
    }

    /**
     * b selects the _l variant of the skin data path.
     */
    public static String skinFileFor(final boolean b) {
        String v = null;
        if (b) {
            v = "/ygo_uid/skin_l.dat";
        } else {
            v = "/ygo_uid/skin.dat";
        }
        return v;
    }

    // Nearest-neighbour scaling, filling from all four corners towards the centre.
    public static final int[] scaleArgb(final int[] argbSrc, final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight) {
        // Non-positive target sizes return an empty array; the source must be non-empty and at
        // least srcWidth * srcHeight long.
        if (dstWidth > 0 && dstHeight > 0) {
            int[] argbDst = new int[dstWidth * dstHeight];

            // 16.16 fixed point steps
            final int stepX = (srcWidth << 16) / dstWidth;
            final int stepY = (srcHeight << 16) / dstHeight;
            int topIndex = 0;
            final int lastColumn = dstWidth - 1;
            int bottomIndex = (dstHeight - 1) * dstWidth;
            final int rowSpacing = dstWidth;
            int topY = 0;
            // The right side starts at the last source column plus just under half a pixel and
            // steps left, mirroring the left side. Scaling a 4-pixel row to 8 pixels (step 0.5)
            // reads columns 0, 0, 1, 1 from the left and 3, 2, 2, 1 from the right, giving 0, 0,
            // 1, 1, 1, 2, 2, 3.
            final int rightStartX = (srcWidth - 1 << 16) + 32767;
            int bottomY = (srcHeight - 1 << 16) + 32767;

            // Each pass fills the top and bottom rows together and moves both inward, so rows
            // mirror around the centre just as columns do.
            for (; topIndex < bottomIndex; topIndex += rowSpacing, bottomIndex -= rowSpacing) {
                int left = 0;
                int right = lastColumn;
                int leftX = 0;
                int rightX = rightStartX;
                final int topRow = (topY >> 16) * srcWidth;
                final int bottomRow = (bottomY >> 16) * srcWidth;
                for (; left < right; left++, right--) {
                    final int srcLeft = leftX >> 16;
                    final int srcRight = rightX >> 16;
                    argbDst[topIndex + left] = argbSrc[topRow + srcLeft];
                    argbDst[topIndex + right] = argbSrc[topRow + srcRight];
                    argbDst[bottomIndex + left] = argbSrc[bottomRow + srcLeft];
                    argbDst[bottomIndex + right] = argbSrc[bottomRow + srcRight];
                    leftX += stepX;
                    rightX -= stepX;
                }
                // An odd width leaves one middle column, filled from the left-side position.
                if (left == right) {
                    final int srcLeft = leftX >> 16;
                    argbDst[topIndex + left] = argbSrc[topRow + srcLeft];
                    argbDst[bottomIndex + left] = argbSrc[bottomRow + srcLeft];
                }
                topY += stepY;
                bottomY -= stepY;
            }

            // middle row of an odd-height image
            if (topIndex == bottomIndex) {
                int left = 0;
                int right = lastColumn;
                int leftX = 0;
                int rightX = rightStartX;
                final int topRow = (topY >> 16) * srcWidth;
                for (; left < right; left++, right--) {
                    final int srcLeft = leftX >> 16;
                    final int srcRight = rightX >> 16;
                    argbDst[topIndex + left] = argbSrc[topRow + srcLeft];
                    argbDst[topIndex + right] = argbSrc[topRow + srcRight];
                    leftX += stepX;
                    rightX -= stepX;
                }
                if (left == right) {
                    argbDst[topIndex + left] = argbSrc[topRow + (leftX >> 16)];
                }
            }
            return argbDst;
        }
        return new int[0];
    }

    /**
     * Compares full 32-bit ARGB values as getRGB returns them, so for an opaque image the key
     * colour needs 0xFF in its top byte to match; matching pixels become fully transparent.
     */
    private static void makeTransparent(final int[] src, final int transpColor) {
        final int length = src.length;
        for (int i = 0; i < length; i++) {
            if (src[i] == transpColor) src[i] = 0;
        }
    }

    public static final javax.microedition.lcdui.Image makeTransparentImage(final Image src, final int transpColor) {
        final int width = src.getWidth();
        final int height = src.getHeight();
        final int[] rgb = new int[width * height];
        src.getRGB(rgb, 0, width, 0, 0, width, height);
        GameCanvas.makeTransparent(rgb, transpColor);
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Drops each pixel's alpha, then sets a new one: alpha 0 for the RGB equal to transpColor,
     * 0xFF for the RGB equal to halfColor, and mask for every other pixel; with mask 0x80,
     * 0x123456 becomes 0x80123456. mask should fit in 8 bits, since it is shifted into the top
     * byte.
     */
    private static final void tintPixels(final int[] rgb, final int mask, final int transpColor, final int halfColor) {
        final int colMask = (mask << 24);
        final int length = rgb.length;
        for (int i = 0; i < length; i++) {
            int dst = rgb[i] & 0xFFFFFF;
            if (transpColor != dst) {
                if (halfColor == dst) {
                    dst |= 0xff000000;
                } else {
                    dst |= colMask;
                }
            }
            rgb[i] = dst;
        }
    }

    /**
     * Reads the width-by-height area at (x1, y1) of the source, which must lie inside the image,
     * and returns a new image with the recomputed alpha.
     */
    public static final Image tintImage(final Image source, final int x1, final int y1, final int width, final int height, final int mask, final int transpColor, final int halfColor) {
        final int[] rgb = new int[width * height];
        source.getRGB(rgb, 0, width, x1, y1, width, height);
        GameCanvas.tintPixels(rgb, mask, transpColor, halfColor);
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * ANDs the alpha byte instead of replacing it: with alpha 0x80, an opaque 0xFF pixel gets
     * 0x80, but a pixel with alpha 0x40 gets 0x00. dst must be at least as long as src.
     */
    public static final void maskAlpha(final int[] src, final int[] dst, final int alpha) {
        final int colMask = (alpha << 24);
        final int mask = colMask | 0xffffff;
        final int length = src.length;
        for (int i = 0; i < length; i++) {
            dst[i] = src[i] & mask;
        }
    }

    /**
     * Falls back to one solid rectangle of colorTop when the largest channel difference is below 2
     * or the height is below 2.
     */
    public static final void fillGradientRect(final Graphics g, final int colorTop, final int colorBottom, final int offsetTop, final int offsetBottom, final int x, final int y, final int width, int height) {
        final int blueTop = colorTop & 0xff;
        final int greenTop = (colorTop >> 8) & 0xff;
        final int redTop = (colorTop >> 16) & 0xff;
        final int deltaBlue = (colorBottom & 0xff) - blueTop;
        final int deltaGreen = ((colorBottom >> 8) & 0xff) - greenTop;
        final int deltaRed = ((colorBottom >> 16) & 0xff) - redTop;

        // number of colour steps: the largest channel difference
        int steps = deltaGreen;
        if (deltaGreen < 0) steps = -steps;
        int redSteps = deltaRed;
        if (deltaRed < 0) redSteps = -redSteps;
        if (redSteps > steps) steps = redSteps;
        int blueSteps = deltaBlue;
        if (deltaBlue < 0) blueSteps = -blueSteps;
        if (blueSteps > steps) steps = blueSteps;

        if (steps >= 2 && height >= 2) {
            final int targetHeight = height;
            final int baseY = y;
            int topHeight = -1;

            // solid bands at top and bottom, given in percent of the height
            if (offsetTop > 0) {
                // Each band is at least one pixel tall and uses up one colour step; offsetTop 10
                // on a 50-pixel rectangle gives a 5-pixel band.
                topHeight = targetHeight * offsetTop / 100;
                if (topHeight < 1) topHeight = 1;
                height -= topHeight;
                steps--;
            }
            if (offsetBottom > 0) {
                int bottomHeight = targetHeight * offsetBottom / 100;
                if (bottomHeight < 1) bottomHeight = 1;
                height -= bottomHeight;
                steps--;
            }
            // Each step needs at least one pixel row, so the number of steps is capped at the
            // remaining height.
            if (steps > height) {
                steps = height;
            }

            // 16.16 fixed point height of one step
            final int stepHeight = steps > 0 ? (height << 16) / steps : 0;
            // Without an explicit top band, the first step's height is painted in colorTop.
            if (topHeight < 0) {
                topHeight = stepHeight >> 16;
            }
            g.setColor(colorTop);
            g.fillRect(x, y, width, topHeight);
            int currentY = y + topHeight;

            if (steps > 0) {
                int drawn = 0;
                // Channel values run in 16.16 fixed point with a half-unit rounding bias and start
                // one step past colorTop. For blue going from 0 to 4 over 4 steps, blueStep is
                // 65536, and the first band's blue is (0 + 32767 + 65536) >> 16 = 1. Band
                // boundaries use the same accumulation, so the height is spread evenly in whole
                // rows.
                final int redStep = (deltaRed << 16) / steps;
                final int greenStep = (deltaGreen << 16) / steps;
                final int blueStep = (deltaBlue << 16) / steps;
                int stepEnd = 32767 + stepHeight;
                int red = (redTop << 16) + 32767 + redStep;
                int green = (greenTop << 16) + 32767 + greenStep;
                int blue = (blueTop << 16) + 32767 + blueStep;
                do {
                    final int end = stepEnd >> 16;
                    // Red is masked in place because its integer part already sits in bits 16 to
                    // 23; green and blue are shifted down into bits 8 to 15 and 0 to 7.
                    g.setColor(red & 0xff0000 | green >> 16 << 8 | blue >> 16);
                    g.fillRect(x, currentY + drawn, width, end - drawn);
                    drawn = end;
                    stepEnd += stepHeight;
                    red += redStep;
                    green += greenStep;
                    blue += blueStep;
                } while (--steps > 0);
                currentY += drawn;
            }
            // The last fill, in colorBottom, covers what is left down to y plus the original
            // height.
            g.setColor(colorBottom);
            g.fillRect(x, currentY, width, targetHeight - (currentY - baseY));
            return;
        }
        g.setColor(colorTop);
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws a source area with its top-left corner at (dx, dy). In drawRGB mode the translation is
     * folded into the coordinates, parts above or left of the screen are cut by shifting the
     * source, the draw is skipped when the area misses the clip vertically, and the translation is
     * restored afterwards. Otherwise drawRegion is used with anchor 0x14, which is TOP | LEFT in
     * MIDP.
     */
    public static final void drawImageClipped(final Graphics g, final Image src, int sx, int sy, int width, int height, int dx, int dy) {
        if (AppConfig.BBUseDrawRGBInsteadOfRegion) {
            final int translateX = g.getTranslateX();
            final int translateY = g.getTranslateY();
            if (translateX != 0 || translateY != 0) {
                dx += translateX;
                dy += translateY;
                g.translate(-translateX, -translateY);
            }

            if (width > 0 && height > 0) {
                // Clip to top left
                if (dx < 0) {
                    sx -= dx;
                    width += dx;
                    dx = 0;
                }
                if (dy < 0) {
                    sy -= dy;
                    height += dy;
                    dy = 0;
                }

                if (width > 0 && height > 0) {
                    final int clipY = g.getClipY();
                    if (dy + height > clipY && dy < clipY + g.getClipHeight()) {
                        final int[] rgb = new int[width * height];
                        src.getRGB(rgb, 0, width, sx, sy, width, height);
                        g.drawRGB(rgb, 0, width, dx, dy, width, height, true);
                    }
                }
            }
            if (translateX != 0 || translateY != 0) {
                g.translate(translateX, translateY);
            }
        } else {
            g.drawRegion(src, sx, sy, width, height, Sprite.TRANS_NONE, dx, dy, 0x14);
        }
    }

    /**
     * Clips like drawImageClipped, but the pixel buffer is passed in and returned, and grown only
     * when too small, so drawSkinFrame's successive corner draws reuse one array.
     */
    private static final int[] drawRowStrip(final Graphics g, int[] buf, final Image src, int sx, int sy, int srcW, int srcH, int dx, int dy) {
        if (dx < 0) {
            sx -= dx;
            srcW += dx;
            dx = 0;
        }
        if (dy < 0) {
            sy -= dy;
            srcH += dy;
            dy = 0;
        }
        // Nothing is drawn when the area is cut away entirely or misses the clip vertically; the
        // buffer is still returned for reuse.
        if (srcW <= 0 || srcH <= 0) return buf;
        final int clipTop = g.getClipY();
        if (dy + srcH <= clipTop || dy >= clipTop + g.getClipHeight()) return buf;
        final int n = srcW * srcH;
        if (buf == null || n > buf.length) buf = new int[n];
        src.getRGB(buf, 0, srcW, sx, sy, srcW, srcH);
        g.drawRGB(buf, 0, srcW, dx, dy, srcW, srcH, true);
        return buf;
    }

    /**
     * Repeats a srcW-wide strip across dstW pixels and draws it; stretchRows copies pixels and
     * does not interpolate. Only the top edge is clipped, because drawSkinFrame clamps x
     * beforehand. srcBuf needs srcW * srcH entries and dstBuf dstW * srcH.
     */
    private static final void drawScaledRow(final Graphics g, final Image src, int[] srcBuf, final int[] dstBuf, final int sx, int sy, final int srcW, int srcH, int dx, int dy, final int dstW) {
        if (dy < 0) {
            sy -= dy;
            srcH += dy;
            dy = 0;
            if (srcH <= 0) return;
        }
        final int clipTop = g.getClipY();
        if (dy + srcH <= clipTop || dy >= clipTop + g.getClipHeight()) return;
        src.getRGB(srcBuf, 0, srcW, sx, sy, srcW, srcH);
        GameCanvas.stretchRows(srcBuf, srcW, srcH, dstBuf, dstW);
        g.drawRGB(dstBuf, 0, dstW, dx, dy, dstW, srcH, true);
    }

    /**
     * Repeats a block srcH rows high down to dstH rows and draws it, skipping the draw when the
     * column misses the clip in either direction; only a negative dx is clipped, because
     * drawSkinFrame clamps y beforehand.
     */
    private static final void drawScaledColumn(final Graphics g, final Image src, int[] srcBuf, final int[] dstBuf, int sx, final int sy, int srcW, final int srcH, int dx, final int dy, final int dstH) {
        if (dx < 0) {
            sx -= dx;
            srcW += dx;
            dx = 0;
            if (srcW <= 0) return;
        }
        final int clipTop = g.getClipY();
        if (dy + dstH <= clipTop || dy >= clipTop + g.getClipHeight()) return;
        final int clipLeft = g.getClipX();
        if (dx + srcW <= clipLeft || dx >= clipLeft + g.getClipWidth()) return;
        src.getRGB(srcBuf, 0, srcW, sx, sy, srcW, srcH);
        tileBlock(srcBuf, srcW, srcH, dstBuf, dstH);
        g.drawRGB(dstBuf, 0, srcW, dx, dy, srcW, dstH, true);
    }

    /**
     * Each source row becomes a destination row dstW wide. A narrower target keeps the first dstW
     * pixels of each row. A wider one copies the row and then doubles the filled part while it
     * fits: 16 pixels into 50 copies 16, then 16 more, then the last 18, repeating the pattern
     * every 16 pixels.
     */
    private static final void stretchRows(final int[] src, final int srcW, final int srcH, final int[] dst, final int dstW) {
        if (dstW <= srcW) {
            int dstPos = 0;
            int srcPos = 0;
            final int total = srcW * srcH;
            while (true) {
                System.arraycopy(src, srcPos, dst, dstPos, dstW);
                dstPos += dstW;
                if ((srcPos += srcW) >= total) break;
            }
            return;
        }
        int dstPos = 0;
        int srcPos = 0;
        final int total = srcW * srcH;
        while (true) {
            final int rowBase = dstPos;
            final int rowEnd = dstPos + dstW;
            int copied = srcW;
            System.arraycopy(src, srcPos, dst, dstPos, copied);
            dstPos += copied;
            while (dstPos + copied <= rowEnd) {
                System.arraycopy(dst, rowBase, dst, dstPos, copied);
                dstPos += copied;
                copied += copied;
            }
            final int rem = rowEnd - dstPos;
            if (rem > 0) {
                System.arraycopy(dst, rowBase, dst, dstPos, rem);
                dstPos += rem;
            }
            if ((srcPos += srcW) >= total) break;
        }
    }

    /**
     * Repeats the whole block downwards until dstH rows exist, doubling the copied span; 16 rows
     * into 40 copies 16, doubles to 32, then adds the last 8 rows. A target no taller than the
     * block copies just its first dstH rows.
     */
    private static final void tileBlock(final int[] src, final int srcW, final int srcH, final int[] dst, final int dstH) {
        if (dstH <= srcH) {
            System.arraycopy(src, 0, dst, 0, srcW * dstH);
            return;
        }
        final int dstPos = 0;
        final int srcLen = srcW * srcH;
        final int total = srcW * dstH;
        System.arraycopy(src, 0, dst, dstPos, srcLen);
        int filled = srcLen;
        while (filled + filled <= total) {
            System.arraycopy(dst, dstPos, dst, dstPos + filled, filled);
            filled += filled;
        }
        final int rem = total - filled;
        if (rem > 0) {
            System.arraycopy(dst, 0, dst, filled, rem);
        }
    }

    /**
     * Draws a frame of nine pieces from the sprite sheet: four corners, top and bottom edges
     * repeated across, left and right edges repeated down, and the interior filled with the row's
     * theme colour. Frame id 1111 is only a solid fill in the selection colour.
     */
    public static void drawSkinFrame(final Graphics g, int x, int y, final int width, final int height, final int frame) {
        if (frame == 1111) {
            g.setColor(ResourceConfig.selectionFillColor);
            g.fillRect(x, y, width, height);
            return;
        }
        final GameCanvas inst = getInstance();
        // the second half of the frame table holds the matching bottom/side pieces
        final int[] small_frame = getFrameData(frame);
        // getFrameData(frame) has already loaded the table, so its length is known here; with 26
        // rows, frame 1004 pairs with 1017.
        final int[] big_frame = getFrameData(frame + inst.frameTable.length / 2);
        final Image img = getInstance().sheetImage;
        // Sheet layout as read below: the first row's pieces are the top-left corner at (x, y),
        // the top-right corner one border to the right, then 16-pixel bottom and top edge pieces.
        // The paired row holds the bottom-left corner, the bottom-right corner one border lower,
        // then 16-pixel left and right edge pieces.
        final int border = small_frame[4];
        final int small_x = small_frame[1];
        final int small_y = small_frame[2];
        final int big_x = big_frame[1];
        final int big_y = big_frame[2];

        if (AppConfig.BBUseDrawRGBInsteadOfRegion) {
            final int translateX = g.getTranslateX();
            final int translateY = g.getTranslateY();
            // Folding the translation into x and y lets the helpers clip negative coordinates
            // against the screen edge.
            if (translateX != 0 || translateY != 0) {
                x += translateX;
                y += translateY;
                g.translate(-translateX, -translateY);
            }
            // corners
            int[] srcBuf = drawRowStrip(g, null, img, small_x, small_y, border, border, x, y);
            final int rightX = x + width - border;
            srcBuf = drawRowStrip(g, srcBuf, img, border + small_x, small_y, border, border, rightX, y);
            final int bottomY = y + height - border;
            // The inner call draws the bottom-left corner and the outer one the bottom-right, both
            // sharing one buffer.
            srcBuf = drawRowStrip(g, drawRowStrip(g, srcBuf, img, big_x, big_y, border, border, x, bottomY), img, big_x, border + big_y, border, border, rightX, bottomY);
            final int skip = border * 2;

            // top and bottom edges, stretched from 16 pixel wide pieces
            int edgeX = x + border;
            int edgeWidth = width - 2 * border;
            final int rowBufSize = 16 * border;
            final int rowDstSize = edgeWidth * border;
            int[] dstBuf = null;
            // The horizontal edges are clamped at x 0 here, because drawScaledRow clips only the
            // top.
            if (edgeX < 0) {
                edgeWidth += edgeX;
                edgeX = 0;
            }
            if (edgeWidth > 0) {
                final int bottomSrcX = small_x + skip;
                final int topSrcX = bottomSrcX + 16;
                // The source buffer is grown to hold one 16-pixel edge piece before the edges
                // reuse it.
                if (srcBuf == null || rowBufSize > srcBuf.length) srcBuf = new int[rowBufSize];
                dstBuf = new int[rowDstSize];
                drawScaledRow(g, img, srcBuf, dstBuf, topSrcX, small_y, 16, border, edgeX, y, edgeWidth);
                drawScaledRow(g, img, srcBuf, dstBuf, bottomSrcX, small_y, 16, border, edgeX, bottomY, edgeWidth);
            }

            // left and right edges, stretched from 16 pixel high pieces
            int edgeY = y + border;
            int edgeHeight = height - 2 * border;
            if (edgeY < 0) {
                edgeHeight += edgeY;
                edgeY = 0;
            }
            if (edgeHeight > 0) {
                final int leftSrcY = big_y + skip;
                final int rightSrcY = leftSrcY + 16;
                final int columnBufSize = 16 * border;
                final int columnDstSize = edgeHeight * border;
                if (srcBuf == null || columnBufSize > srcBuf.length) srcBuf = new int[columnBufSize];
                if (dstBuf == null || columnDstSize > dstBuf.length) dstBuf = new int[columnDstSize];
                drawScaledColumn(g, img, srcBuf, dstBuf, big_x, leftSrcY, border, 16, x, edgeY, edgeHeight);
                drawScaledColumn(g, img, srcBuf, dstBuf, big_x, rightSrcY, border, 16, rightX, edgeY, edgeHeight);
            }

            // The interior is filled only when both directions have room; a 20 by 20 frame with
            // border 10 has none.
            if (edgeWidth > 0 && edgeHeight > 0) {
                g.setColor(inst.frameTable[frame - 1000][(inst.frameTable[frame - 1000]).length - 1]);
                g.fillRect(x + border, y + border, edgeWidth, edgeHeight);
            }
            if (translateX != 0 || translateY != 0) {
                g.translate(translateX, translateY);
            }
        } else {
            // corners
            g.drawRegion(img, small_x, small_y, border, border, Sprite.TRANS_NONE, x, y, 0x14);
            final int rightX = x + width - border;
            g.drawRegion(img, border + small_x, small_y, border, border, Sprite.TRANS_NONE, rightX, y, 0x14);
            final int bottomY = y + height - border;
            g.drawRegion(img, big_x, big_y, border, border, Sprite.TRANS_NONE, x, bottomY, 0x14);
            g.drawRegion(img, big_x, border + big_y, border, border, Sprite.TRANS_NONE, rightX, bottomY, 0x14);
            final int skip = border * 2;

            // top and bottom border, tiled in 16 pixel pieces
            final int remainingWidth = width - 2 * border;
            // Whole 16-pixel pieces are drawn while they fit, then a narrower piece fills the
            // rest: a 40-pixel edge takes two full pieces and one of 8.
            if (remainingWidth > 0) {
                int xx = x + border;
                final int srcXL = small_x + skip;
                final int srcXR = srcXL + 16;
                final int topY = y;
                final int edgeBottomY = y + height - border;
                final int endX = xx + remainingWidth;
                final int lastFullX = endX - 16;
                for (; xx <= lastFullX; xx += 16) {
                    g.drawRegion(img, srcXR, small_y, 16, border, Sprite.TRANS_NONE, xx, topY, 0x14);
                    g.drawRegion(img, srcXL, small_y, 16, border, Sprite.TRANS_NONE, xx, edgeBottomY, 0x14);
                }
                if (xx < endX) {
                    final int rest = endX - xx;
                    g.drawRegion(img, srcXR, small_y, rest, border, Sprite.TRANS_NONE, xx, topY, 0x14);
                    g.drawRegion(img, srcXL, small_y, rest, border, Sprite.TRANS_NONE, xx, edgeBottomY, 0x14);
                }
            }

            // left and right border
            final int remainingHeight = height - 2 * border;
            if (remainingHeight > 0) {
                int yy = y + border;
                final int srcYL = big_y + skip;
                final int srcYR = srcYL + 16;
                final int leftX = x;
                final int edgeRightX = x + width - border;
                final int endY = yy + remainingHeight;
                final int lastFullY = endY - 16;
                for (; yy <= lastFullY; yy += 16) {
                    g.drawRegion(img, big_x, srcYL, border, 16, Sprite.TRANS_NONE, leftX, yy, 0x14);
                    g.drawRegion(img, big_x, srcYR, border, 16, Sprite.TRANS_NONE, edgeRightX, yy, 0x14);
                }
                if (yy < endY) {
                    final int rest = endY - yy;
                    g.drawRegion(img, big_x, srcYL, border, rest, Sprite.TRANS_NONE, leftX, yy, 0x14);
                    g.drawRegion(img, big_x, srcYR, border, rest, Sprite.TRANS_NONE, edgeRightX, yy, 0x14);
                }
            }

            if (remainingWidth > 0 && remainingHeight > 0) {
                g.setColor(inst.frameTable[frame - 1000][(inst.frameTable[frame - 1000]).length - 1]);
                g.fillRect(x + border, y + border, remainingWidth, remainingHeight);
            }
        }
    }

    /**
     * Repeats the image across width pixels at y. The drawRGB path reads only the rows below the
     * top screen edge and builds one wide strip with stretchRows. The drawImage path draws whole
     * copies and then a cut final piece: a 30-pixel image across 100 pixels gives three copies and
     * a 10-pixel piece.
     */
    public static final void tileHorizontally(final Graphics g, final Image src, int x, final int y, final int width) {
        if (width <= 0) return;
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        if (srcW <= 0 || srcH <= 0) return;
        if (AppConfig.BBUseDrawRGBInsteadOfRegion) {
            boolean overlap = true;
            int dstX = x;
            int dstW = width;
            int dstY = y;
            int dstH = srcH;
            int row = 0;
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            if (translateX != 0 || translateY != 0) {
                dstX += translateX;
                dstY += translateY;
                g.translate(-translateX, -translateY);
            }
            if (dstX < 0) {
                dstW += dstX;
                dstX = 0;
                if (dstW <= 0) overlap = false;
            }
            if (dstY < 0) {
                row -= dstY;
                dstH += dstY;
                dstY = 0;
                if (dstH <= 0) overlap = false;
            }
            if (overlap) {
                int[] strip = new int[srcW * dstH];
                src.getRGB(strip, 0, srcW, 0, row, srcW, dstH);
                int[] wide = new int[dstW * dstH];
                stretchRows(strip, srcW, dstH, wide, dstW);
                g.drawRGB(wide, 0, dstW, dstX, dstY, dstW, dstH, true);
            }
            if (translateX != 0 || translateY != 0) g.translate(translateX, translateY);
        } else {
            final int end = x + width;
            int right = end - srcW;
            while (x <= right) {
                g.drawImage(src, x, y, 20);
                x += srcW;
            }
            if (x < end) g.drawRegion(src, 0, 0, end - x, srcH, Sprite.TRANS_NONE, x, y, 20);
        }
    }

    /**
     * Builds a buffer one tile high (at most 8 rows) and fills it with the colour by seeding up to
     * 8 entries and doubling the filled part. The buffer becomes an alpha image, drawn down the
     * area in 8-row steps with a shorter final strip; 20 rows give two tiles and a 4-row tail.
     */
    private static void fillColorTiled(final Graphics g, final int color, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        boolean overlap = true;
        int baseX = 0;
        int baseY = 0;
        if (AppConfig.BBUseDrawRGBInsteadOfRegion) {
            baseX = g.getTranslateX();
            baseY = g.getTranslateY();
            if (baseX != 0 || baseY != 0) {
                x += baseX;
                y += baseY;
                g.translate(-baseX, -baseY);
            }
            if (x < 0) {
                width += x;
                x = 0;
                if (width <= 0) overlap = false;
            }
            if (y < 0) {
                height += y;
                y = 0;
                if (height <= 0) overlap = false;
            }
        }
        if (overlap) {
            final int tileHeight = (height < 8) ? height : 8;
            final int bufSize = width * tileHeight;
            int filled = 0;
            int[] buf = new int[bufSize];
            final int seed = (bufSize < 8) ? bufSize : 8;
            do {
                buf[filled] = color;
            } while (++filled < seed);
            // double the filled part until the buffer is full
            while (filled << 1 <= bufSize) {
                System.arraycopy(buf, 0, buf, filled, filled);
                filled <<= 1;
            }
            int rem = bufSize - filled;
            if (rem > 0) System.arraycopy(buf, 0, buf, filled, rem);
            final Image sample = Image.createRGBImage(buf, width, tileHeight, true);
            if (!AppConfig.BBUseDrawRGBInsteadOfRegion) {
                // In drawRegion mode the buffer is released early, since only the image is needed
                // from here on.
                buf = null;
            }
            final int end = y + height;
            final int last = end - tileHeight;
            while (y <= last) {
                g.drawImage(sample, x, y, 20);
                y += tileHeight;
            }
            if (y < end) {
                final int tail = end - y;
                if (AppConfig.BBUseDrawRGBInsteadOfRegion) {
                    // A scan length of 0 makes every row read the same first width entries, which
                    // is enough because every entry holds the same colour.
                    g.drawRGB(buf, 0, 0, x, y, width, tail, true);
                } else {
                    g.drawRegion(sample, 0, 0, width, tail, Sprite.TRANS_NONE, x, y, 20);
                }
            }
        }
        if (baseX != 0 || baseY != 0) g.translate(baseX, baseY);
    }

    /**
     * Pushes the component onto the navigation stack and returns the stack's result.
     */
    public static int pushToStack(final UiComponent c) {
        return YGo.navigationStack.pushScreen(c, null, 0, true);
    }
}
