/*
 * Shows a scrollable tile map in one of two modes: a list of points of interest, or, in embedded
 * mode, a route that can be stepped through stop by stop. It also builds the soft-key menus for
 * whichever state is current. Key and pointer handlers never move the map themselves; they post
 * pan directions, drag deltas, animation targets or route selections under stateLock, and the
 * background run() loop takes them, moves the map and repaints. A map must first be built by
 * openMapView or startRouteView before startMap or startWith start that loop, and stopThread ends
 * it and saves the view. The static TileMapView.bubbleState selects the hint popup, the key
 * handling and the menu variant, first-run dialog flags are cached in statics and persisted
 * through Storage, and route polylines are rebuilt only when the top-left tile or the requested
 * zoom changes.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable supplies the pan loop, and menu callbacks arrive through Handler and IntPairPredicate.
 * Many fields are static (embeddedMode, the route cache, the hint counters, the dialog flags), so
 * all instances share them. Whichever constructor ran last decides embeddedMode for every
 * instance.
 */
public final class MapScreen extends UiComponent implements Runnable, Handler, IntPairPredicate {
    /**
     * Current travel mode, kept in 0..2 by the masks and menu commands that set it. openMapView
     * reloads it from AccountManager and then takes the low two bits of its flag argument.
     */
    public static int transportMode = 0;
    /**
     * Minimum time in milliseconds between two key-driven pan ticks in run(); each tick sleeps for
     * whatever part of it the work did not use.
     */
    public static final int frameDelay = AppConfig.slowDevice ? 200 : 50;
    /**
     * Upper bound on the pan step that run() passes to onKeyPan. The step grows toward it while a
     * key is held and is reset to it whenever the loop goes idle.
     */
    public static final int maxFrameDelay = AppConfig.InitialScrollStepInMap;
    /**
     * Set by showTrafficDialog; updateMenuIfNeeded rebuilds the menu once, after the route has
     * been hidden again.
     */
    private boolean navDirty = false;
    /**
     * Set when the view is centred on the start point; updateMenuIfNeeded clears it and rebuilds
     * the menu once the view has moved away.
     */
    private boolean legalPending = false;
    /**
     * Dialogs this screen opened. onDialogDone finds the one that finished by comparing the
     * returned container with these references, then clears the matching field.
     */
    private UiComponent confirmDialog;
    private UiComponent infoDialog;
    private UiComponent gpsDialog;
    private UiComponent gpsAttachDialog;
    private UiComponent legalDialog;
    private UiComponent helpDialog;
    public Image scrollArrows = null;
    private static Image endImage;
    public boolean routeVisible = false;
    public boolean gpsEnabled = true;
    /**
     * requestAction writes pendingAction, pendingDelay and pendingHover together with the same
     * direction bits (2, 4, 32 or 64). run() uses pendingDelay, or pendingHover when hoverScroll
     * is set and pendingDelay is zero, as the direction passed to onKeyPan.
     */
    public int pendingAction = 0;
    public int pendingDelay = 0;
    public RichText popup = null;
    public Handler listener = null;
    public static Command closeCommand = null;
    public static Command mainCommand = new Command(TokenTable.tokenTable[CommonUtils.getScreenCode()], 4, 0);
    public GeoPoint startPoint = null;
    public Object[] startData = null;
    public GeoPoint viaPoint = null;
    public Object[] viaData = null;
    public GeoPoint endPoint = null;
    public Object[] endData = null;
    public GeoPoint focusPoint = null;
    /**
     * Monitor for every pending field that run() reads. Writers change those fields while holding
     * it and then notify, so the loop leaves its wait.
     */
    public Object stateLock = new Object();
    public static boolean screenLoaded = false;
    /**
     * Count how often the POI hint (failCount) and the embedded hint (successCount) were shown.
     * Both are static and never persisted, and each hint stops being offered after three showings
     * in one run of the program.
     */
    private static int failCount = 0;
    private static int successCount = 0;
    /**
     * Cached value of the "Auto.gps.disall" Storage entry; the loaded flag on the next field
     * ensures it is read only once.
     */
    private static boolean gpsDisallowed = false;
    private static boolean gpsDisallowedLoaded = false;
    public static boolean attachShown = false;
    public boolean redrawPending = false;
    public TileMapView map;
    public boolean running = false;
    public volatile int pendingHover;
    private Object[] routeData = null;
    /**
     * True while the zoom menu screen is open, so matchesPrimary turns digit keys into menu
     * choices. numpadId holds the handle that applyZoom and the back command pass to
     * YGo.removeScreen.
     */
    private boolean numpadActive;
    private int numpadId = -1;
    private Command backCommand = new Command(TokenTable.tokenTable[51], 4, 0);
    public GlyphCommand nextCommand = new GlyphCommand(TokenTable.tokenTable[816], 8, 0, -1).setKeyCode(51).setAnchor(1);
    public GlyphCommand prevCommand = new GlyphCommand(TokenTable.tokenTable[818], 8, 0, -1).setKeyCode(49).setAnchor(1);
    public Command rerouteCommand = new Command(TokenTable.tokenTable[55], 4, 0);
    public Command exitCommand = new Command(TokenTable.tokenTable[43], 2, 99);
    public String title = "";
    private static Vector spriteList;
    /**
     * paintRoute rebuilds the route geometry only when the top-left tile position or lastZoom
     * differs from cacheX, cacheY and cacheZoom. showRoutes and showRouteList set these keys to -1
     * to force a rebuild.
     */
    public static int lastZoom = -1;
    public static int cacheZoom = -1;
    public static int cacheX = -1;
    public static int cacheY = -1;
    private int lastSource = -1;
    /**
     * Route polyline coordinates relative to the top-left tile, filled by buildRouteGeometry. The
     * two arrays have equal length, and Integer.MAX_VALUE marks the start of a new polyline.
     */
    private static int[] routeXs;
    private static int[] routeYs;
    /**
     * Positions where paintRoute draws endImage, stored as short pairs relative to the top-left
     * tile.
     */
    public static Vector arrowPoints = new Vector();
    public static boolean routeHinted = false;
    public static boolean ftuShown = false;
    public boolean endOnRelease = false;
    /**
     * Commands saved by setOverlayMode and the hint paths while a popup replaces the menu;
     * finishRouteView puts them back.
     */
    public Command[] softKeys = null;
    /**
     * Read when bubble state 253 is left: accepts and commandAction restore bubbleState from
     * savedMode, and accepts reselects savedIndex when savedSelect is set.
     */
    public int savedMode = -1;
    public boolean savedSelect = false;
    public int savedIndex = -1;
    public static boolean embeddedMode;
    private boolean useMetric = false;
    private int tickMode = 1;
    private int lastX = 0;
    private int lastY = 0;
    private int pendingDx = 0;
    private int pendingDy = 0;
    private boolean routeMode = false;
    public static boolean gpsActive = false;
    public boolean routePending = false;
    /**
     * Zoom that refreshRoute asked the owner for and that has not been answered yet; -1 when no
     * request is outstanding.
     */
    private int queuedZoom = -1;
    /**
     * Zoom of the sprite geometry currently held. switchSegment animates along the route only when
     * this equals lastZoom.
     */
    private int storedZoom = -1;
    private InputScreen owner;
    private int overlayMode = 0;
    private String pendingText = null;
    /**
     * Zoom levels in ascending order. zoomIn and zoomOut step to the neighbouring entry, and the
     * zoom menu hides its in and out items at the two ends.
     */
    public int[] zoomLevels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Target for an animated pan. run() moves toward it by 40 per tick with panToward and clears
     * it when panToward reports no further movement.
     */
    public volatile GeoPoint pendingGeo = null;
    /**
     * Route segment that run() is currently following, or -1. segmentIndex and pointIndex give the
     * position inside that segment's sprite frames and are advanced through the one-element arrays
     * passed to followRoute.
     */
    public volatile int pendingIndex = -1;
    private int segmentIndex = -1;
    private int pointIndex = -1;
    /**
     * Direction flag passed to followRoute, copied from the forward argument of switchSegment.
     */
    private boolean reverse = true;
    /**
     * Squared pixel distance from the cursor to the target route stop. Set by updateRouteDistance
     * and passed to followRoute.
     */
    private long distSq = 0;
    private CursorPosition cursor;
    /**
     * Route index waiting out the 100 ms debounce in run(); -1 when none is waiting.
     */
    private int pendingSelect = -1;
    private static boolean trafficOn = false;
    private static boolean trafficLoaded = false;
    /**
     * Arrow triangles pointing along +x: (6,0), (-4,-6), (-4,6) for the normal style and the
     * narrower (5,0), (-4,-3), (-4,3) for the other. drawArrow rotates them to the segment
     * direction.
     */
    private static int[] arrowX = {6, -4, -4};
    private static int[] arrowY = {0, -6, 6};
    private static int[] arrowSelX = {5, -4, -4};
    private static int[] arrowSelY = {0, -3, 3};
    /**
     * Position of the last arrow drawn in the current paintRoute pass, which drawSegment uses to
     * space arrows; -1 means no arrow has been drawn yet.
     */
    private static int lastDotX = -1;
    private static int lastDotY = -1;
    /**
     * Each flag/loaded pair caches a persisted first-run dialog flag. The loaded half ensures
     * Storage is read at most once per process for that key.
     */
    private static boolean legalFlag = false;
    private static boolean legalLoaded = false;
    private static boolean ftuFlag = false;
    private static boolean ftuLoaded = false;
    private static boolean gpsLegalFlag = false;
    private static boolean gpsLegalLoaded = false;
    public boolean forcedAlt = false;
    /**
     * Zoom recorded by showRouteError; showRouteList rejects route data if the zoom has changed
     * since then.
     */
    private int routeZoom = 1;

    /**
     * Number of overlays on the map, or 0 before a map exists; used in the title's record counter.
     */
    private int getPoiCount() {
        if (this.map == null) {
            return 0;
        }
        return this.map.overlayCount();
    }

    /**
     * Returns 0 when there is no map, so callers cannot tell that case apart from a selection of
     * the first overlay; with a map, -1 means nothing is selected.
     */
    public final int getCurrentPoiIndex() {
        if (this.map != null) {
            return this.map.selectedIndex;
        }
        return 0;
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (this.popup != null) {
            layoutChild(this.popup);
        }
    }

    /**
     * GPS status strings are compared with ==, so this matches only when GpsData holds the
     * identical interned literal. On a match it forces an immediate repaint before returning true.
     */
    public static boolean checkTemporaryUnavailable() {
        if (AppConfig.SupportsGPS && AccountManager.hasGps() && GpsData.getInstance().status == "Temporarily unavailable") {
            GameCanvas.getInstance().repaintNow();
            return true;
        }
        return false;
    }

    /**
     * The map balloon is cleared only when the flag really changes, so repeated calls with the
     * same value leave it alone.
     */
    public final void setRouteVisible(boolean visible) {
        if (this.routeVisible != visible) {
            this.routeVisible = visible;
            if (this.map != null) {
                this.map.clearBalloon();
            }
        }
    }

    /**
     * map.getSelected() returns an array whose slot 0 is the overlay's GeoPoint and slot 2 its
     * data record. This getter and getSelectedPoint both need map to be non-null and return null
     * when nothing is selected.
     */
    public final Object[] getSelectedData() {
        Object[] selected;
        if ((selected = this.map.getSelected()) != null) {
            return (Object[]) selected[2];
        }
        return null;
    }

    public final GeoPoint getSelectedPoint() {
        Object[] selected;
        if ((selected = this.map.getSelected()) != null) {
            return (GeoPoint) selected[0];
        }
        return null;
    }

    /**
     * Drops the hint popup and its pending overlay text, allows the first-run hint to show again,
     * returns bubbleState to 0 and rebuilds the POI-map command set.
     */
    public final void resetMap() {
        this.popup = null;
        ftuShown = false;
        this.overlayMode = 0;
        this.pendingText = null;
        TileMapView.bubbleState = 0;
        rebuildCommands();
        GameCanvas.getInstance().repaintNow();
    }

    private void hideRoute() {
        setRouteVisible(false);
    }

    /**
     * Records a key-driven pan request. Any route animation is cancelled and the route hidden
     * first, so a key press always takes over from an animated move. An immediate request only
     * sets redrawPending and wakes the loop. A non-immediate one stores the direction bits in the
     * three pending fields and sets tickMode 0, which lets run() measure how long the key stays
     * down.
     */
    private void requestAction(int action, boolean immediate) {
        if (this.map != null) {
            this.map.lastInteraction = GameCanvas.lastKeyTime;
        }
        synchronized (this.stateLock) {
            clearPendingRoute();
            hideRoute();
            long t;
            // If the release came less than 350 ms after the press and the direction is the same,
            // tickMode 2 is chosen: one step of maxFrameDelay. For a non-immediate request the
            // block below overwrites it with 0, so this only takes effect for immediate calls such
            // as onRelease.
            if ((t = GameCanvas.lastReleaseTime - GameCanvas.lastKeyTime) >= 0 && t < 350 && this.pendingAction == action) {
                this.tickMode = 2;
            }
            this.redrawPending = true;
            if (!immediate) {
                this.pendingAction = action;
                this.pendingDelay = action;
                this.pendingHover = action;
                this.tickMode = 0;
            }
            this.stateLock.notifyAll();
        }
    }

    /**
     * Opens the zoom picker as a separate screen. Zoom in (100) and zoom out (101) appear only
     * when a further step exists in zoomLevels; a separator and items numbered 1..9 for those
     * levels follow. Choosing an item calls accepts, which reads the number back. numpadActive
     * sends digit keys down the same path until applyZoom or a back command closes the screen.
     */
    public final void showZoomMenu() {
        this.pendingDelay = 0;
        // A one-pixel-high image as wide as a symbol plus one space. It is added as the third icon
        // entry of every item, filled with a single constant colour and created with alpha
        // processing on.
        int[] pixels = new int[ResourceConfig.symbolSize + TextRenderer.measureText(" ", 0)];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 16777215;
        }
        Image spacer = Image.createRGBImage(pixels, pixels.length, 1, true);
        String[] checked = {"", ""};
        String[] unchecked = {"", ""};
        GridCell[] icons = {IconLoader.load("yicon://symbols/next", ResourceConfig.symbolSize, ResourceConfig.symbolSize), IconLoader.load("yicon://symbols/previous", ResourceConfig.symbolSize, ResourceConfig.symbolSize), new GridCell(spacer)};
        int zoom = TileMapView.getZoom();
        ScrollContainer menu = new ScrollContainer().setPadding(0).setItemSpacing(0);
        int color = GameCanvas.getFrameColor(1004);
        int style = 131073;
        if (zoom > this.zoomLevels[0]) {
            menu.addChild(new RichText(new StringBuffer().append(unchecked[0]).append(TokenTable.tokenTable[810]).toString(), icons, 4, color, style).setNumber(100));
        }
        if (zoom < this.zoomLevels[this.zoomLevels.length - 1]) {
            menu.addChild(new RichText(new StringBuffer().append(unchecked[0]).append(TokenTable.tokenTable[811]).toString(), icons, 4, color, style).setNumber(101));
        }
        menu.addChild(new SeparatorWidget(2));
        String[] c2 = zoom == 1 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c2[0]).append(TokenTable.tokenTable[1098]).append(" ").append(c2[1]).toString(), icons, 4, color, style).setNumber(1));
        String[] c3 = zoom == 2 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c3[0]).append(TokenTable.tokenTable[1099]).append(" ").append(c3[1]).toString(), icons, 4, color, style).setNumber(2));
        String[] c4 = zoom == 3 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c4[0]).append(TokenTable.tokenTable[1100]).append(" ").append(c4[1]).toString(), icons, 4, color, style).setNumber(3));
        String[] c5 = zoom == 4 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c5[0]).append(TokenTable.tokenTable[1101]).append(" ").append(c5[1]).toString(), icons, 4, color, style).setNumber(4));
        String[] c6 = zoom == 5 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c6[0]).append(TokenTable.tokenTable[1102]).append(" ").append(c6[1]).toString(), icons, 4, color, style).setNumber(5));
        String[] c7 = zoom == 6 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c7[0]).append(TokenTable.tokenTable[1103]).append(" ").append(c7[1]).toString(), icons, 4, color, style).setNumber(6));
        String[] c8 = zoom == 7 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c8[0]).append(TokenTable.tokenTable[1104]).append(" ").append(c8[1]).toString(), icons, 4, color, style).setNumber(7));
        String[] c9 = zoom == 8 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c9[0]).append(TokenTable.tokenTable[1105]).append(" ").append(c9[1]).toString(), icons, 4, color, style).setNumber(8));
        String[] c10 = zoom == 9 ? checked : unchecked;
        menu.addChild(new RichText(new StringBuffer().append(c10[0]).append(TokenTable.tokenTable[1106]).append(" ").append(c10[1]).toString(), icons, 4, color, style).setNumber(9));
        menu.containerListener = this;
        ((UiComponent) menu).commandListener = this;
        this.numpadActive = true;
        ((UiComponent) menu).handler = this;
        menu.setCommands(new Command[]{mainCommand, closeCommand});
        // The returned handle is needed later to remove this screen again.
        this.numpadId = YGo.addScreenWithTimeout((UiComponent) menu, 1);
    }

    /**
     * Treats its second argument as a direction code: 2, 1, 6 and 5 post immediate pan requests
     * with bits 4, 2, 64 and 32, but only in bubble states 0 and 254. The event is always reported
     * as consumed.
     */
    public final boolean onRelease(int x, int y) {
        switch (TileMapView.bubbleState) {
            case 0:
            case 254:
                if (y == 2) {
                    requestAction(4, true);
                } else if (y == 1) {
                    requestAction(2, true);
                } else if (y == 6) {
                    requestAction(64, true);
                } else if (y == 5) {
                    requestAction(32, true);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Builds the POI map. closeCommand and embeddedMode are static, so this changes them for every
     * instance as well. setState(0) clears bubbleState and the popup.
     */
    public MapScreen(InputScreen inputScreen) {
        new Command(TokenTable.tokenTable[50], 2, 0);
        this.owner = inputScreen;
        closeCommand = new Command(TokenTable.tokenTable[55], 2, 0);
        embeddedMode = false;
        setState(0);
        if (this.scrollArrows == null) {
            this.scrollArrows = GameCanvas.loadImage("scroll_arrows.png");
        }
    }

    /**
     * Builds the embedded route view over routeData. The first-run hint (bubbleState 255) is
     * offered only while successCount is below three; otherwise the view starts in state 254.
     * endImage is static and loaded once.
     */
    public MapScreen(InputScreen inputScreen, Object[] objArr, String str) {
        new Command(TokenTable.tokenTable[50], 2, 0);
        this.owner = inputScreen;
        closeCommand = new Command(TokenTable.tokenTable[55], 2, 0);
        embeddedMode = true;
        if (successCount < 3 && AppConfig.showHints) {
            TileMapView.bubbleState = 255;
        } else {
            TileMapView.bubbleState = 254;
        }
        this.routeData = objArr;
        this.title = str;
        if (endImage == null) {
            endImage = GameCanvas.loadImage("end_1.png");
        }
    }

    /**
     * Slot 0 of the record should be a two-element latitude/longitude String array. A malformed
     * array is replaced by two nulls, so startPoint is still created, from null coordinates,
     * rather than left null. A null record clears both fields.
     */
    public final void setStartData(Object[] objArr) {
        if (objArr == null) {
            this.startData = null;
            this.startPoint = null;
            return;
        }
        String[] strArr = (String[]) objArr[0];
        if (strArr == null || strArr.length != 2 || strArr[0] == null || strArr[1] == null) {
            strArr = new String[]{null, null};
        }
        this.startData = objArr;
        this.startPoint = new GeoPoint(strArr[0], strArr[1], -1);
    }

    /**
     * Unlike setStartData, this expects slot 0 to hold a valid coordinate pair and performs no
     * checks; setEndData works the same way.
     */
    public final void setViaData(Object[] objArr) {
        this.viaData = objArr;
        if (objArr == null) {
            this.viaPoint = null;
        } else {
            this.viaPoint = new GeoPoint(((String[]) objArr[0])[0], ((String[]) objArr[0])[1], -1);
        }
    }

    public final void setEndData(Object[] objArr) {
        this.endData = objArr;
        if (objArr == null) {
            this.endPoint = null;
        } else {
            this.endPoint = new GeoPoint(((String[]) objArr[0])[0], ((String[]) objArr[0])[1], -1);
        }
    }

    /**
     * Persists the point as a 17-slot record through storeRecord(..., false): slot 0 holds the
     * coordinates as strings and slot 14 the point's latitudeError. A null argument stores nothing
     * and leaves focusPoint unchanged.
     */
    public final void setFocusPoint(GeoPoint geoPoint) {
        if (geoPoint != null) {
            this.focusPoint = geoPoint;
            Object[] objArr = new Object[17];
            objArr[0] = new String[]{String.valueOf(this.focusPoint.latitude), String.valueOf(this.focusPoint.longitude)};
            objArr[1] = "";
            objArr[2] = "";
            objArr[3] = "";
            objArr[4] = "";
            objArr[5] = TokenTable.tokenTable[1060];
            objArr[6] = "";
            objArr[9] = new Integer(2);
            objArr[11] = new Integer(1823);
            objArr[14] = new Float(this.focusPoint.latitudeError);
            AccountManager.storeRecord(objArr, false);
        }
    }

    /**
     * Reads the four-slot record written by saveMapState: latitude and longitude strings, an
     * Integer zoom and an Integer transport mode. The zoom is carried in the GeoPoint's timestamp
     * field and also passed as the view's zoom, and transportMode is restored as a side effect. A
     * record without exactly four slots and a latitude yields null.
     */
    private TileMapView restoreMap() {
        Object[] savedLocation;
        if ((savedLocation = AccountManager.getSavedLocation()) != null && savedLocation.length == 4 && savedLocation[0] != null) {
            GeoPoint geoPoint = new GeoPoint();
            geoPoint.latitude = Double.parseDouble((String) savedLocation[0]);
            geoPoint.longitude = Double.parseDouble((String) savedLocation[1]);
            geoPoint.timestamp = ((Integer) savedLocation[2]).intValue();
            transportMode = ((Integer) savedLocation[3]).intValue();
            return new TileMapView(this.owner, this, geoPoint, geoPoint.timestamp, this.width, this.height, null);
        }
        return null;
    }

    /**
     * Writes the current centre, zoom and transport mode in the layout restoreMap expects; does
     * nothing until the map has tiles.
     */
    private void saveMapState() {
        if (this.map != null && this.map.tiles != null) {
            GeoPoint centerGeo = this.map.centerGeo();
            Object[] objArr = new Object[4];
            objArr[0] = Double.toString(centerGeo.latitude);
            objArr[1] = Double.toString(centerGeo.longitude);
            objArr[2] = new Integer(TileMapView.getZoom());
            objArr[3] = new Integer(transportMode);
            AccountManager.saveLocation(objArr);
        }
    }

    /**
     * Measures the hint popup by building it and throwing it away, so callers can reserve its
     * height. Any failure while building counts as height 0. The popup field is always left null,
     * so nothing appears on screen.
     */
    private int showPopupHeight() {
        int i = 0;
        try {
            showPopup(TokenTable.tokenTable[224], 0);
        } catch (Throwable th) {
        }
        if (this.popup != null) {
            i = this.popup.height;
        }
        this.popup = null;
        return i;
    }

    /**
     * Prepares the POI map. It returns false without doing anything when the component has no
     * size, true when the pan loop is already running, and otherwise false after building the map.
     * The flags integer num carries the transport mode in its low two bits and the traffic overlay
     * in bit 4: num = 6 gives mode 2 with traffic on. Entries are filtered, a zoom and centre that
     * fit them are computed, fits that are too wide are narrowed, and then overlays, selection and
     * the hint are set up.
     */
    public final boolean openMapView(GeoPoint geoPoint, Object[] objArr, String[] strArr, Integer num, Integer num2, double[] dArr) {
        transportMode = AccountManager.getTransportMode();
        if (this.width <= 0 || this.height <= 0) {
            return false;
        }
        if (this.running) {
            return true;
        }
        if (num != null) {
            int intValue = num.intValue();
            int i = intValue & 3;
            if (transportMode != i) {
                AccountManager.saveTransport(transportMode);
                transportMode = i;
            }
            setTrafficOverlay((intValue & 4) != 0);
        }
        loadStartPoint();
        Vector vector = new Vector();
        GeoPoint geoPoint2 = geoPoint;
        // An entry survives only if it has more than one slot and non-empty latitude and longitude
        // strings in slot 4. If none survive, objArr becomes null and the map is treated as having
        // no entries.
        if (objArr != null) {
            Vector vector2 = new Vector();
            for (int i3 = 0; i3 < objArr.length; i3++) {
                Object[] objArr2;
                if ((objArr2 = (Object[]) objArr[i3]) != null && objArr2.length > 1) {
                    String str = ((String[]) objArr2[4])[0];
                    String str2 = ((String[]) objArr2[4])[1];
                    if (str != null && str.length() > 0 && str2 != null && str2.length() > 0) {
                        vector2.addElement(objArr2);
                    }
                }
            }
            if (vector2.size() > 0) {
                objArr = new Object[vector2.size()];
                vector2.copyInto(objArr);
            } else {
                objArr = null;
            }
        }
        // A single entry becomes the centre as well as the only fitted point; with several entries
        // the caller's centre is kept. In both cases the entry points come first in the vector, so
        // geoPointArr[i] matches objArr[i] when overlays are added.
        if (objArr != null) {
            if (objArr.length == 1) {
                Object[] objArr3 = (Object[]) objArr[0];
                geoPoint2 = new GeoPoint(((String[]) objArr3[4])[0], ((String[]) objArr3[4])[1], -1);
                vector.addElement(geoPoint2);
            } else if (objArr.length > 1) {
                for (int i5 = 0; i5 < objArr.length; i5++) {
                    Object[] objArr4 = (Object[]) objArr[i5];
                    vector.addElement(new GeoPoint(((String[]) objArr4[4])[0], ((String[]) objArr4[4])[1], -1));
                }
            }
        }
        // With no entries and no centre, only the saved start point is fitted. With several
        // entries and no centre, the via point is appended after them, which keeps the index
        // alignment with objArr.
        if (objArr == null && geoPoint2 == null && this.startPoint != null) {
            vector.addElement(this.startPoint);
        }
        if (objArr != null && geoPoint2 == null && this.viaPoint != null) {
            vector.addElement(this.viaPoint);
        }
        GeoPoint[] geoPointArr = new GeoPoint[vector.size()];
        vector.copyInto(geoPointArr);
        // True when the start record's slot 3 holds non-empty text. It is passed to
        // computeZoomFor, and startWith uses the same test to choose zoom 4 instead of 6.
        boolean z = this.startData != null && this.startData.length > 0 && this.startData[3] != null && ((String) this.startData[3]).length() > 0;
        int i6 = 0;
        int i7 = 0;
        // With several entries on the POI map, the hint popup height and the flag icon height are
        // subtracted from the usable height so the fitted points are not covered.
        if (objArr != null && objArr.length > 1 && !embeddedMode) {
            i6 = showPopupHeight();
            i7 = GameCanvas.loadImage("local_flag_star.png").getHeight();
        }
        Object[] computeZoomFor = TileMapView.computeZoomFor(geoPointArr, this.width, this.height - i6 - i7, z);
        int intValue2 = ((Integer) computeZoomFor[0]).intValue();
        // computeZoomFor returns the zoom in slot 0 and a centre in slot 1. A larger zoom number
        // is farther out (zoomIn moves to smaller numbers), so this branch runs when fitting every
        // point needs a view wider than maxAutoZoom and wider than level 4.
        if (intValue2 > AccountManager.maxAutoZoom() && intValue2 > 4) {
            if (this.viaPoint != null) {
                // keep the via point and its nearest neighbours, dropping the farthest until the zoom fits
                vector.removeElement(this.viaPoint);
                // The bubble sort orders the remaining points by distance in miles from the via
                // point, nearest first.
                boolean z2 = true;
                for (int i8 = 0; i8 < vector.size(); i8++) {
                    for (int i9 = 0; i9 < vector.size() - 1; i9++) {
                        GeoPoint geoPoint3 = (GeoPoint) vector.elementAt(i9);
                        GeoPoint geoPoint4 = (GeoPoint) vector.elementAt(i9 + 1);
                        if (TileMapView.haversineMiles(geoPoint3, this.viaPoint) > TileMapView.haversineMiles(geoPoint4, this.viaPoint)) {
                            vector.setElementAt(geoPoint4, i9);
                            vector.setElementAt(geoPoint3, i9 + 1);
                            z2 = false;
                        }
                    }
                    if (z2) {
                        break;
                    }
                }
                // The via point plus at most its three nearest points are fitted, and the farthest
                // is dropped until the zoom is 4 or less. If only the via point and one neighbour
                // remain and the zoom is still above 4, the first fit is used instead. Example:
                // zooms 7, 6 and 5 for four, three and two points end with the zoom-7 fit.
                GeoPoint[] geoPointArr2 = new GeoPoint[1 + Math.min(vector.size(), 3)];
                geoPointArr2[0] = this.viaPoint;
                for (int i10 = 1; i10 < geoPointArr2.length; i10++) {
                    geoPointArr2[i10] = (GeoPoint) vector.elementAt(i10 - 1);
                }
                Object[] computeZoomFor2 = TileMapView.computeZoomFor(geoPointArr2, this.width, this.height - i6 - i7, z);
                int intValue3 = ((Integer) computeZoomFor2[0]).intValue();
                Object[] firstZoomFor = computeZoomFor2;
                while (true) {
                    if (intValue3 <= 4) {
                        computeZoomFor = computeZoomFor2;
                        break;
                    }
                    if (geoPointArr2.length <= 2) {
                        computeZoomFor = firstZoomFor;
                        break;
                    }
                    GeoPoint[] shorter = new GeoPoint[geoPointArr2.length - 1];
                    System.arraycopy(geoPointArr2, 0, shorter, 0, shorter.length);
                    geoPointArr2 = shorter;
                    computeZoomFor2 = TileMapView.computeZoomFor(shorter, this.width, this.height - i6 - i7, z);
                    intValue3 = ((Integer) computeZoomFor2[0]).intValue();
                }
            } else if (this.startPoint == null && vector.size() > 3) {
                // drop the point with the largest summed distance to the others until the zoom fits
                Vector vector4 = new Vector(geoPointArr.length);
                // Builds a full distance matrix in miles between all fitted points, one row Vector
                // per point, including each point's zero distance to itself.
                for (int i11 = 0; i11 < geoPointArr.length; i11++) {
                    Vector vector5 = new Vector(geoPointArr.length);
                    for (int i12 = 0; i12 < geoPointArr.length; i12++) {
                        GeoPoint geoPoint5 = geoPointArr[i11];
                        GeoPoint geoPoint6 = geoPointArr[i12];
                        vector5.addElement(new Double(TileMapView.haversineMiles(geoPoint5, geoPoint6)));
                    }
                    vector4.addElement(vector5);
                }
                // Each pass sums every row and drops the point with the largest sum; for example,
                // sums 10, 12, 40, 11, 9 drop the third point. The loop stops when the zoom fits
                // maxAutoZoom, is 4 or less, or fewer than four points remain. Otherwise the
                // dropped point's row and column are removed, so the matrix stays aligned with the
                // vector.
                while (true) {
                    double[] dArr2 = new double[vector.size()];
                    for (int i13 = 0; i13 < vector4.size(); i13++) {
                        Vector vector6 = (Vector) vector4.elementAt(i13);
                        for (int i14 = 0; i14 < vector6.size(); i14++) {
                            dArr2[i13] += ((Double) vector6.elementAt(i14)).doubleValue();
                        }
                    }
                    int i16 = 0;
                    double d = 0.0d;
                    for (int i17 = 0; i17 < vector.size(); i17++) {
                        if (dArr2[i17] > d) {
                            d = dArr2[i17];
                            i16 = i17;
                        }
                    }
                    vector.removeElementAt(i16);
                    GeoPoint[] geoPointArr3 = new GeoPoint[vector.size()];
                    vector.copyInto(geoPointArr3);
                    computeZoomFor = TileMapView.computeZoomFor(geoPointArr3, this.width, this.height - i6 - i7, z);
                    int zoom3 = ((Integer) computeZoomFor[0]).intValue();
                    if (zoom3 <= AccountManager.maxAutoZoom() || zoom3 <= 4 || vector.size() < 4) {
                        break;
                    }
                    vector4.removeElementAt(i16);
                    for (int i18 = 0; i18 < vector4.size(); i18++) {
                        Vector vector7 = (Vector) vector4.elementAt(i18);
                        vector7.removeElementAt(i16);
                    }
                }
            }
        }
        // A centre supplied by computeZoomFor replaces the chosen one. An explicit zoom num2 and
        // an explicit coordinate pair dArr then override the fit, and dArr's point also carries
        // the zoom in its timestamp.
        intValue2 = ((Integer) computeZoomFor[0]).intValue();
        if (computeZoomFor[1] != null) {
            geoPoint2 = (GeoPoint) computeZoomFor[1];
        }
        if (num2 != null) {
            intValue2 = num2.intValue();
        }
        if (dArr != null) {
            geoPoint2 = new GeoPoint();
            geoPoint2.latitude = dArr[0];
            geoPoint2.longitude = dArr[1];
            geoPoint2.timestamp = intValue2;
        }
        // Shifts the centre vertically by half the difference of the reserved heights, so the
        // fitted area sits between popup and icon. Example: popup 40 and icon 20 move it by -10
        // pixels.
        GeoPoint offsetGeo2 = TileMapView.offsetGeo(geoPoint2, 0, (i7 - i6) / 2);
        if (objArr != null) {
            this.map = new TileMapView(this.owner, this, offsetGeo2, intValue2, this.width, this.height, null);
            // Overlay type per entry. Ids starting with "traffic-alert" get type 4 and the id's
            // last two characters as extra text. Ids starting with "event" get 2, raised to 3 when
            // the number in slot 9 is at least 4.5. Any other entry gets 1 for a slot-9 value of
            // at least 4.5, else 0. An unparsable value keeps the type set before parsing, and
            // labels come from strArr when it is long enough.
            for (int i19 = 0; i19 < objArr.length; i19++) {
                Object[] objArr7 = (Object[]) objArr[i19];
                String str3 = null;
                int i20 = 0;
                try {
                    if (objArr7 != null && objArr7[0] != null && objArr7[0] instanceof String) {
                        if (((String) objArr7[0]).startsWith("traffic-alert")) {
                            String str4 = (String) objArr7[0];
                            str3 = str4.substring(str4.length() - 2);
                            i20 = 4;
                        } else if (((String) objArr7[0]).startsWith("event")) {
                            i20 = 2;
                            String str5 = (String) objArr7[9];
                            if (str5 != null && str5.length() > 0 && Double.parseDouble(str5) >= 4.5d) {
                                i20 = 3;
                            }
                        } else {
                            String str6 = (String) objArr7[9];
                            if (str6 != null && str6.length() > 0 && Double.parseDouble(str6) >= 4.5d) {
                                i20 = 1;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                }
                this.map.addOverlay(geoPointArr[i19], i20, objArr[i19], str3, (strArr != null && strArr.length > i19) ? strArr[i19] : null);
            }
            this.map.setSelectMode(false, null);
        } else {
            // Without entries, an explicit coordinate pair builds a fresh view. Otherwise the
            // saved view from restoreMap is preferred, with a fresh view at the computed centre as
            // the fallback.
            if (dArr != null) {
                this.map = new TileMapView(this.owner, this, offsetGeo2, intValue2, this.width, this.height, null);
            } else {
                this.map = restoreMap();
                if (this.map == null) {
                    this.map = new TileMapView(this.owner, this, offsetGeo2, intValue2, this.width, this.height, null);
                }
            }
            this.map.setSelectMode(false, null);
        }
        // On page type 17, the selection index stored in slot 4 of the page argument (where
        // selectPoi writes it) is restored; otherwise nothing is selected.
        Object[] objArr8 = (Object[]) BaseScreen.currentArg();
        int pageType = BaseScreen.currentPage().frameId;
        if (pageType == 17 && objArr8 != null && objArr8[4] != null) {
            this.map.selectOverlay(((Integer) objArr8[4]).intValue(), false);
        } else {
            this.map.selectOverlay(-1, false);
        }
        // With entries, the POI hint is offered while failCount is below three and hints are
        // enabled; with entries but no hint, bubbleState returns to 0. Without entries, a recent
        // GPS fix, or else a fully enabled cell location, shows an overlay message instead.
        if (failCount < 3 && objArr != null && objArr.length > 0 && AppConfig.showHints) {
            TileMapView.bubbleState = 255;
        } else if (objArr == null) {
            if (AppConfig.SupportsGPS && AccountManager.hasGps() && this.map.hasRecentFix() && AppConfig.showHints) {
                setOverlayMode(TokenTable.tokenTable[444], 3);
            } else if (AccountManager.cellEnabled && AccountManager.cellSupported && AccountManager.isCellLocated() && AccountManager.cellAllowed && AccountManager.cellLegalAccepted() && AccountManager.cellLocationOn()) {
                setOverlayMode(TokenTable.tokenTable[443], 6);
            }
        } else {
            TileMapView.bubbleState = 0;
        }
        showPendingDialogs();
        return false;
    }

    /**
     * Loads the route candidate's coordinates into focusPoint when its slot 0 is a coordinate pair
     * with both parts present; startPoint is left unchanged.
     */
    private void loadStartPoint() {
        Object[] routeCandidate;
        if ((routeCandidate = AccountManager.getRouteCandidate()) != null && (routeCandidate[0] instanceof String[]) && ((String[]) routeCandidate[0])[0] != null && ((String[]) routeCandidate[0])[1] != null) {
            this.focusPoint = new GeoPoint(((String[]) routeCandidate[0])[0], ((String[]) routeCandidate[0])[1], -1);
        }
    }

    /**
     * Builds the hint popup: type 1 uses the end popup image and every other type the numpad icon.
     * It is laid out immediately and bottom-aligned by layoutChild, but paint draws it only while
     * bubbleState is 252 or 255.
     */
    private void showPopup(String str, int type) {
        Object icon;
        switch (type) {
            case 1:
                icon = GameCanvas.loadImage("end_1_popup.png");
                break;
            default:
                icon = IconLoader.load("yicon://misc/numpad", ResourceConfig.widthRisq, ResourceConfig.heightRisq);
                break;
        }
        this.popup = new RichText(new StringBuffer().append("").append(str).toString(), new Object[]{icon}, 4, -1, 1025);
        this.popup.setPadding(ResourceConfig.localMapInfoIconMarginLeft, ResourceConfig.localMapInfoMargin, 0, 0);
        this.popup.verticalAlign = 3;
        layoutChild(this.popup);
    }

    /**
     * Keeps bubbleState in step with the selection. A selection turns state 0 or 254 into 254
     * (embedded) or 1; losing it turns 1 or 254 into 0. States 252, 253 and 255 are never changed
     * here. Only an actual change rebuilds the menu, so calling this on every paint is cheap.
     */
    private void updateNavigationState() {
        int selectedIndex = this.map.selectedIndex;
        int i = TileMapView.bubbleState;
        if (selectedIndex != -1) {
            if (TileMapView.bubbleState == 0 || TileMapView.bubbleState == 254) {
                if (embeddedMode) {
                    TileMapView.bubbleState = 254;
                } else {
                    TileMapView.bubbleState = 1;
                }
            }
        } else if (TileMapView.bubbleState == 1 || TileMapView.bubbleState == 254) {
            TileMapView.bubbleState = 0;
        }
        if (i != TileMapView.bubbleState) {
            if (embeddedMode) {
                buildMainMenu();
                return;
            }
            rebuildCommands();
        }
    }

    /**
     * Shows an overlay message popup and replaces the menu with back, plus exit when configured,
     * keeping the old commands in softKeys. Mode 3 is always rewritten to mode 4 with a fixed
     * message, so overlayMode never holds 3 after this call.
     */
    public final void setOverlayMode(String text, int mode) {
        if (mode == 3) {
            text = TokenTable.tokenTable[444];
            mode = 4;
        }
        this.overlayMode = mode;
        this.pendingText = text;
        TileMapView.bubbleState = 255;
        showPopup(text, 0);
        this.softKeys = getCommands2();
        setCommands(AppConfig.hasExitCommand ? new Command[]{this.backCommand, this.exitCommand} : new Command[]{this.backCommand});
        GameCanvas.getInstance().markMenuDirty();
        GameCanvas.getInstance().repaintNow();
    }

    /**
     * Paints while holding the map's monitor, the same lock selectIndex and pendingShift take, so
     * the map is not changed halfway through a frame. Clip and translation are reset to the full
     * display afterwards because the popup is painted in display coordinates.
     */
    public final void paint(Graphics graphics) {
        synchronized (this.map) {
            graphics.setClip(0, 0, this.width, this.height);
            this.map.needsRedraw = true;
            this.map.paint(graphics);
            updateNavigationState();
            // The scroll arrows sit 8 pixels inside the bottom-right corner; anchor 40 is
            // Graphics.BOTTOM | Graphics.RIGHT.
            if (TileMapView.bubbleState == 0 && this.scrollArrows != null) {
                graphics.drawImage(this.scrollArrows, graphics.getClipWidth() - 8, graphics.getClipHeight() - 8, 40);
            }
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight);
        }
        // buildRouteGeometry sets state 252 when a route marker comes into view; routeHinted
        // prevents that from happening again.
        if (embeddedMode && TileMapView.bubbleState == 252) {
            showPopup(TokenTable.tokenTable[220], 1);
            routeHinted = true;
            this.softKeys = getCommands2();
            setCommands(AppConfig.hasExitCommand ? new Command[]{this.backCommand, this.exitCommand} : new Command[]{this.backCommand});
            GameCanvas.getInstance().markMenuDirty();
        }
        // First-run hint for state 255 when no overlay message is pending. The embedded view shows
        // it once per ftuShown reset and counts it in successCount. The POI map shows it only if
        // overlays exist and counts it in failCount. The constructors and openMapView stop
        // offering it at three.
        if (TileMapView.bubbleState == 255 && (this.overlayMode == 0 || this.pendingText == null)) {
            if (embeddedMode && !ftuShown && AppConfig.showHints) {
                ftuShown = true;
                showPopup(AppConfig.HasPointerDevice ? TokenTable.tokenTable[603] : TokenTable.tokenTable[207], 2);
                this.softKeys = getCommands2();
                setCommands(AppConfig.hasExitCommand ? new Command[]{this.backCommand, this.exitCommand} : new Command[]{this.backCommand});
                successCount++;
                GameCanvas.getInstance().markMenuDirty();
                GameCanvas.getInstance().repaintNow();
            } else if (!embeddedMode && this.map.overlayCount() > 0 && !ftuShown) {
                ftuShown = true;
                failCount++;
                showPopup(TokenTable.tokenTable[224], 0);
            }
        }
        // In both hint states the popup's commands are rebuilt on every frame, with an item-type
        // back command and, when configured, exit.
        if (TileMapView.bubbleState == 255 || TileMapView.bubbleState == 252) {
            this.popup.setCommands(AppConfig.hasExitCommand ? new Command[]{this.exitCommand, new Command(TokenTable.tokenTable[51], 8, 0)} : new Command[]{new Command(TokenTable.tokenTable[51], 8, 0)});
            paintWidget(graphics, this.popup);
        }
    }

    /**
     * Draws a widget at its own display position inside a skin frame that extends frameExtra to
     * the left and right and half of it above and below. With frameExtra 6 the frame starts at
     * (-6, -3) and measures width+12 by height+6. The caller's translation is restored afterwards.
     */
    public static void paintWidget(Graphics graphics, UiComponent uiComponent) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(uiComponent.posX - graphics.getTranslateX(), uiComponent.posY - graphics.getTranslateY());
        int frameExtra = GameCanvas.getFrameExtra(1004);
        GameCanvas.drawSkinFrame(graphics, -frameExtra, -frameExtra / 2, uiComponent.width + (2 * frameExtra), uiComponent.height + frameExtra, 1004);
        uiComponent.paint(graphics);
        graphics.translate(-(uiComponent.posX - translateX), -(uiComponent.posY - translateY));
    }

    /**
     * Walks zoomLevels from the top and applies the first level below the current zoom, so zoom 5
     * becomes 4; at the smallest level nothing happens. zoomOut is the mirror image: 5 becomes 6,
     * and 15 stays.
     */
    private void zoomIn() {
        int zoom = TileMapView.getZoom();
        for (int i = this.zoomLevels.length - 1; i >= 0; i--) {
            if (zoom > this.zoomLevels[i]) {
                applyZoom(this.zoomLevels[i]);
                return;
            }
        }
    }

    private void zoomOut() {
        int zoom = TileMapView.getZoom();
        for (int i = 0; i < this.zoomLevels.length; i++) {
            if (zoom < this.zoomLevels[i]) {
                applyZoom(this.zoomLevels[i]);
                return;
            }
        }
    }

    /**
     * Closes the zoom menu screen, applies the zoom and rebuilds the menu for the current mode.
     * screenLoaded is true only during the rebuild and repaint triggered here.
     */
    private void applyZoom(int zoom) {
        YGo.removeScreen(this.numpadId);
        this.numpadActive = false;
        this.map.setZoom(zoom);
        screenLoaded = true;
        if (embeddedMode) {
            buildMainMenu();
        } else {
            rebuildCommands();
        }
        GameCanvas.getInstance().repaintNow();
        screenLoaded = false;
    }

    /**
     * Treats its integer argument as a zoom level and sets it directly, without closing the zoom
     * menu, then asks YGo to refresh the content.
     */
    public final boolean onKeyPressed(int i) {
        this.map.setZoom(i);
        YGo.updateContent();
        return true;
    }

    /**
     * Squared screen distance from the animation cursor to the stop stored in slot 1 of slot 6 of
     * route record index. It is computed in long so large offsets cannot overflow; offsets of 300
     * and 400 give 250000.
     */
    private void updateRouteDistance(int index) {
        String[] strArr = (String[]) ((Object[]) ((Object[]) this.routeData[index])[6])[1];
        GeoPoint geoPoint = new GeoPoint(strArr[0], strArr[1], -1);
        PixelPoint geoToScreen = this.map.geoToScreen(geoPoint);
        PixelPoint tileToScreen = this.map.tileToScreen(this.cursor);
        long j = geoToScreen.x - tileToScreen.x;
        long j2 = geoToScreen.y - tileToScreen.y;
        this.distSq = (j * j) + (j2 * j2);
    }

    /**
     * Queues a route index for run(). The loop waits 100 ms and calls notifyZoom only if no newer
     * index arrived in the meantime, so rapid repeated calls notify just once.
     */
    public final void setRouteIndex(int index) {
        synchronized (this.stateLock) {
            this.pendingSelect = index;
            this.stateLock.notify();
        }
    }

    /**
     * Prepares an animated move along the route toward stop index. When the sprite geometry
     * belongs to another zoom (storedZoom differs from lastZoom), it only centres on the previous
     * stop and returns. Forward moves follow segment index-1 from its first point; backward moves
     * follow segment index from its last coordinate pair. The cursor starts at the view centre,
     * and distSq is measured to the target stop.
     */
    private void switchSegment(int index, boolean forward, boolean center) {
        this.pendingGeo = null;
        this.pendingIndex = -1;
        this.segmentIndex = -1;
        this.pointIndex = -1;
        this.reverse = forward;
        if (this.storedZoom != lastZoom) {
            String[] strArr3 = (String[]) ((Object[]) ((Object[]) this.routeData[index > 0 ? index - 1 : index])[6])[1];
            GeoPoint geoPoint3 = new GeoPoint(strArr3[0], strArr3[1], -1);
            this.map.centerOn(geoPoint3);
            return;
        }
        if (forward) {
            if (center) {
                String[] strArr = (String[]) ((Object[]) ((Object[]) this.routeData[index > 0 ? index - 1 : index])[6])[1];
                GeoPoint geoPoint = new GeoPoint(strArr[0], strArr[1], -1);
                this.map.centerOn(geoPoint);
            }
            if (index > 0) {
                this.pendingIndex = index - 1;
                this.segmentIndex = 0;
                this.pointIndex = 0;
            }
        } else {
            if (center) {
                String[] strArr2 = (String[]) ((Object[]) ((Object[]) this.routeData[index < this.routeData.length - 1 ? index + 1 : index])[6])[1];
                GeoPoint geoPoint2 = new GeoPoint(strArr2[0], strArr2[1], -1);
                this.map.centerOn(geoPoint2);
            }
            if (index < this.routeData.length - 1 && index < spriteList.size()) {
                this.pendingIndex = index;
                SpriteFrames sp = (SpriteFrames) spriteList.elementAt(index);
                this.segmentIndex = sp.originX.length - 1;
                if (this.segmentIndex != -1) {
                    if (sp.frameData[this.segmentIndex] != null) {
                        // frameData holds interleaved x,y shorts, so length-2 is the last pair; a
                        // 10-value array starts at offset 8.
                        this.pointIndex = sp.frameData[this.segmentIndex].length - 2;
                    } else {
                        this.pointIndex = 0;
                    }
                }
            }
        }
        this.cursor = this.map.pixelToTile(this.map.paddedWidth / 2, this.map.paddedHeight / 2);
        updateRouteDistance(index);
    }

    /**
     * Locks the map before stateLock, the same order pendingShift uses, so the two monitors are
     * always taken in one order. With n == -1 and no pending target, it only reselects the current
     * overlay and returns without waking run(). An index equal to n starts no move; any other
     * index moves forward when larger than n. A request that arrives during an animation restarts
     * it from the new index.
     */
    public final void selectIndex(int selectedIndex, int n, boolean followRoads) {
        synchronized (this.map) {
            synchronized (this.stateLock) {
                // selectedIndex may equal spriteList.size() but must be a valid index into
                // routeData.
                if (spriteList != null && selectedIndex <= spriteList.size() && this.routeData != null && selectedIndex < this.routeData.length) {
                    if (this.pendingIndex == -1) {
                        int i = n;
                        if (n == -1) {
                            if (this.pendingGeo == null) {
                                this.map.selectCurrent();
                                return;
                            }
                            switchSegment(selectedIndex, followRoads, true);
                        } else if (i != selectedIndex) {
                            switchSegment(selectedIndex, selectedIndex > i, false);
                        }
                    } else {
                        switchSegment(selectedIndex, followRoads, true);
                    }
                    this.stateLock.notify();
                }
                return;
            }
        }
    }

    /**
     * Cancels any route-following or point animation; run() sees the cleared fields on its next
     * pass.
     */
    public final void clearPendingRoute() {
        synchronized (this.stateLock) {
            this.pendingGeo = null;
            this.pendingIndex = -1;
            this.segmentIndex = -1;
            this.pointIndex = -1;
        }
    }

    /**
     * Sets the target run() pans toward. A null argument lets the loop go idle once its current
     * work is done.
     */
    public final void setPendingGeo(GeoPoint geoPoint) {
        synchronized (this.stateLock) {
            this.pendingGeo = geoPoint;
            this.stateLock.notify();
        }
    }

    /**
     * Pan loop that runs on its own thread until running is cleared. Each pass takes and clears
     * the pending requests under stateLock, waiting there when there are none. Drag deltas are
     * applied first, then a debounced route selection. After that comes either an animation tick
     * (mode 3, roughly every 30 ms) or a key-driven pan whose step grows or shrinks with the time
     * between ticks. Any Throwable is swallowed so the loop keeps running.
     */
    public final void run() {
        long j = -1;
        int i = 1;
        GeoPoint geoPoint = null;
        while (this.running) {
            try {
                int delay;
                int select;
                int dx;
                int dy;
                synchronized (this.stateLock) {
                    // With hoverScroll, a pointer hover direction drives the pan when no key
                    // direction is pending; pendingHover is consumed on every pass either way.
                    delay = this.pendingDelay;
                    if (AppConfig.hoverScroll && delay == 0) {
                        delay = this.pendingHover;
                    }
                    this.pendingHover = 0;
                    // geoPoint still holds the target from the previous pass, so an unfinished
                    // animation keeps the loop awake. On going idle, the step is reset to
                    // maxFrameDelay and j to -1.
                    if (delay == 0 && this.running && geoPoint == null && this.pendingIndex == -1 && this.pendingSelect == -1) {
                        j = -1;
                        i = maxFrameDelay;
                        this.stateLock.wait();
                    }
                    geoPoint = this.pendingGeo;
                    select = this.pendingSelect;
                    this.pendingSelect = -1;
                    dx = this.pendingDx;
                    dy = this.pendingDy;
                    this.pendingDx = 0;
                    this.pendingDy = 0;
                }
                if (dx != 0 || dy != 0) {
                    this.map.setPan(dx, dy);
                    GameCanvas.getInstance().repaintNow();
                }
                if (delay != 0 || geoPoint != null || this.pendingIndex != -1 || select != -1) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Target step from the elapsed time: 1 + 30 × elapsed ms / 1000, so 100 ms
                    // since the last tick gives 4.
                    int i6 = 1 + 30 * (int) (currentTimeMillis - j) / 1000;
                    // Debounce: if setRouteIndex queued a newer index during the 100 ms sleep,
                    // this one is dropped and the newer one is handled on the next pass.
                    if (select != -1) {
                        Thread.sleep(100L);
                        if (this.pendingSelect == -1) {
                            this.map.notifyZoom(select);
                        }
                        continue;
                    }
                    int mode;
                    synchronized (this.stateLock) {
                        // Key modes. Mode 0 is a press held under 350 ms: step 0, so no pan yet.
                        // After 350 ms it becomes mode 1, a continuous pan starting from step 1. A
                        // release seen in mode 1 ends the pan; a release within 350 ms becomes
                        // mode 2, a single step of maxFrameDelay. Any animation target forces mode
                        // 3.
                        if (geoPoint == null && this.pendingIndex == -1) {
                            switch (mode = this.tickMode) {
                                case 0:
                                    if (System.currentTimeMillis() - GameCanvas.lastKeyTime > 350) {
                                        mode = 1;
                                        i = 1;
                                    } else {
                                        i = 0;
                                    }
                                    if (GameCanvas.lastReleaseTime - GameCanvas.lastKeyTime >= 0) {
                                        if (mode == 1) {
                                            this.pendingDelay = 0;
                                            break;
                                        }
                                        mode = 2;
                                        i = maxFrameDelay;
                                    }
                                    break;
                                case 2:
                                    i = maxFrameDelay;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            mode = 3;
                        }
                    }
                    // Outside mode 2 the step moves toward the time-based target. Below the target
                    // it doubles, capped by the target and by maxFrameDelay; at or above it, it
                    // halves down to 1. Example: step 2 with target 4 gives 4, and step 8 with
                    // target 4 gives 4.
                    if (mode != 2) {
                        if (i < i6) {
                            i = Math.min(maxFrameDelay, Math.min(i * 2, i6));
                        } else {
                            i = Math.max(1, i / 2);
                        }
                    }
                    j = currentTimeMillis;
                    if (this.map != null) {
                        if (mode == 3) {
                            // followRoute returns the new segment and point through the
                            // one-element arrays. A false result ends the animation and clears
                            // every follow field, including the cursor.
                            if (this.pendingIndex != -1) {
                                int[] iArr = {this.segmentIndex};
                                int[] iArr2 = {this.pointIndex};
                                if (this.pendingIndex < spriteList.size() && this.map.followRoute(this.cursor, this.distSq, (SpriteFrames) spriteList.elementAt(this.pendingIndex), iArr, iArr2, this.reverse, 40)) {
                                    this.segmentIndex = iArr[0];
                                    this.pointIndex = iArr2[0];
                                } else {
                                    this.pendingGeo = null;
                                    this.pendingIndex = -1;
                                    this.segmentIndex = -1;
                                    this.pointIndex = -1;
                                    this.distSq = 0L;
                                    this.cursor = null;
                                    geoPoint = null;
                                }
                            } else if (!this.map.panToward(geoPoint, 40)) {
                                // panToward reporting false means the target has been reached, so
                                // the step and the target are cleared.
                                i = 0;
                                geoPoint = null;
                                this.pendingGeo = null;
                            }
                            GameCanvas.getInstance().repaintNow();
                            // Keeps animation ticks about 30 ms apart but always sleeps at least
                            // 20 ms.
                            long remaining = 30L - (System.currentTimeMillis() - j);
                            Thread.sleep(remaining > 0L ? remaining : 20L);
                            continue;
                        }
                        // Mode 0 skips panning, so a short tap does not move the map by a held-key
                        // step.
                        if (mode != 0) {
                            this.map.onKeyPan(delay, i);
                            if (this.map.needsRedraw) {
                                GameCanvas.getInstance().repaintNow();
                            }
                        }
                    }
                    // Mode 2 is a single step, so the direction is cleared once it has been taken.
                    if (mode == 2) {
                        this.pendingDelay = 0;
                    }
                    // Key-driven ticks are paced to frameDelay.
                    long remaining2 = frameDelay - (System.currentTimeMillis() - j);
                    if (remaining2 > 0L) {
                        Thread.sleep(remaining2);
                    }
                }
            } catch (Throwable th) {
            }
            Thread.currentThread();
        }
    }

    /**
     * Starts the loop at the current or saved map position, or at the start point when useViaPoint
     * is set.
     */
    public final synchronized void startMap(boolean useViaPoint) {
        startWith(null, -1, useViaPoint);
    }

    /**
     * Synchronized, and does nothing while the loop is running; the map must already exist. With z
     * set, the start point becomes the centre, at zoom 4 when the start record's slot 3 has text
     * and 6 otherwise. The thread starts before the map is positioned and waits on stateLock until
     * a request arrives. The final notifyAll wakes whatever waits on the map's renderLock.
     */
    public final synchronized void startWith(GeoPoint geoPoint, int i, boolean z) {
        if (!this.running) {
            this.running = true;
            if (z) {
                geoPoint = this.startPoint;
                if (this.startData != null && this.startData.length > 0 && this.startData[3] != null && ((String) this.startData[3]).length() > 0) {
                    i = 4;
                } else {
                    i = 6;
                }
            }
            new Thread(this, "MapCompStart").start();
            this.map.requestRedraw();
            // A centre is applied only together with a positive zoom; otherwise the map
            // initialises itself.
            if (geoPoint != null && i > 0) {
                this.map.setZoom(i);
                this.map.setCenter(geoPoint);
            } else {
                this.map.init();
            }
            this.map.startRender();
            GameCanvas.getInstance().repaintNow();
            synchronized (this.map.renderLock) {
                this.map.renderLock.notifyAll();
            }
        }
    }

    /**
     * Stops the loop, then removes all overlays from the map.
     */
    public final void onDestroy() {
        stopThread();
        if (this.map != null) {
            this.map.clearOverlays();
        }
    }

    /**
     * Stores focusPoint through storeRecord(..., true), using the same 17-slot layout as
     * setFocusPoint but without slots 11 and 14.
     */
    private void saveDestination() {
        GeoPoint geoPoint;
        if ((geoPoint = this.focusPoint) != null) {
            Object[] objArr = new Object[17];
            objArr[0] = new String[]{String.valueOf(geoPoint.latitude), String.valueOf(geoPoint.longitude)};
            objArr[1] = "";
            objArr[2] = "";
            objArr[3] = "";
            objArr[4] = "";
            objArr[5] = TokenTable.tokenTable[1060];
            objArr[6] = "";
            objArr[9] = new Integer(2);
            AccountManager.storeRecord(objArr, true);
        }
    }

    /**
     * Clearing running under stateLock with notifyAll lets run() leave its wait and end its loop.
     * The view and destination are saved even when the loop was not running: the view only on the
     * POI map, the destination only on GPS devices.
     */
    public final void stopThread() {
        try {
            if (this.running) {
                synchronized (this.stateLock) {
                    this.running = false;
                    this.stateLock.notifyAll();
                }
                if (this.map != null) {
                    this.map.stopRender();
                }
            }
        } catch (Exception e) {
        }
        if (!embeddedMode) {
            saveMapState();
        }
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            saveDestination();
        }
    }

    /**
     * State 0 also drops the popup; any other state keeps it.
     */
    public final void setState(int state) {
        TileMapView.bubbleState = state;
        if (state == 0) {
            this.popup = null;
        }
    }

    /**
     * Sizes a child inside this component's frame inset and bottom-aligns it on the display above
     * the HUD menu. The widget first gets the full height so its preferred height can be read, is
     * clamped to that height, and is then placed. Example: display 320, preferred 60, HUD 30,
     * frameExtra 6 gives y = 320 - 60 - 30 - 3 = 227.
     */
    public final void layoutChild(UiComponent widget) {
        int frameExtra = GameCanvas.getFrameExtra(1004);
        widget.mark = GameCanvas.getFrameColor(1004);
        int i = this.posX + frameExtra;
        int i2 = this.posY + frameExtra;
        int i3 = this.width - (2 * frameExtra) + 4;
        if (widget instanceof ScrollContainer) {
            ((ScrollContainer) widget).scrollStyle = 1;
        }
        int i4 = 0;
        if (GameCanvas.getInstance().hud != null) {
            i4 = ((MenuScreen) GameCanvas.getInstance().hud).height;
        }
        int i5 = this.height - (2 * frameExtra);
        widget.setBounds(i, i2, i3, i5);
        if (widget.getPreferredHeight() < i5) {
            i5 = widget.getPreferredHeight();
        }
        widget.setBounds(i, ResourceConfig.displayHeight - i5 - i4 - frameExtra / 2, i3, i5);
    }

    public static int getCurrentMode() {
        return TileMapView.bubbleState;
    }

    /**
     * Handles the end of one of this screen's dialogs, identified by reference;
     * AlertDialog.retryItem takes the accepting path. Returns true when a known dialog was
     * handled, so accepts stops there. The help dialog is cleared but reported as not handled.
     */
    private boolean onDialogDone(ScrollContainer dialog, UiComponent item) {
        if (dialog != null && this.confirmDialog == dialog) {
            // Attach prompt. Accepting closes the dialog and rebuilds the menu. Declining shows a
            // message, turns off automatic GPS and persists that the prompt has been shown.
            attachShown = true;
            if (item == AlertDialog.retryItem) {
                this.owner.popDialog();
                if (embeddedMode) {
                    buildMainMenu();
                } else {
                    rebuildCommands();
                }
            } else {
                this.infoDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[437], 64);
                setAutoGpsDisabled(true);
                setAttachShown(true);
            }
            this.confirmDialog = null;
            return true;
        }
        if (this.infoDialog != null && this.infoDialog == dialog) {
            this.infoDialog = null;
            return true;
        }
        if (this.gpsDialog == dialog) {
            this.gpsDialog = null;
            setFtuShown(true);
            return true;
        }
        if (dialog != null && this.gpsAttachDialog == dialog) {
            this.gpsAttachDialog = null;
            if (item == AlertDialog.retryItem) {
                AccountManager.setGpsConsent(true);
                AccountManager.setCellConsent(true);
                AccountManager.setLocationEnabled(true);
                showSearchDialog();
            }
            return true;
        }
        // The legal dialog serves both GPS and cell devices. With GPS, accepting grants GPS and
        // cell consent and continues to showSearchDialog; without GPS, it grants cell consent and,
        // if a cell location is known, shows the location message. Both accepting paths reset the
        // account. Declining shows a message and persists the matching flag.
        if (this.legalDialog == dialog) {
            this.legalDialog = null;
            if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
                if (item == AlertDialog.retryItem) {
                    AccountManager.setGpsConsent(true);
                    AccountManager.setCellConsent(true);
                    AccountManager.setLocationEnabled(true);
                    showSearchDialog();
                    AccountManager.resetAccount(true, null, false);
                } else {
                    this.infoDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[437], 64);
                    setAutoGpsDisabled(true);
                    setGpsFtuShown(true);
                }
                return true;
            }
            if (item == AlertDialog.retryItem) {
                AccountManager.setCellConsent(true);
                AccountManager.setLocationEnabled(true);
                buildMainMenu();
                rebuildCommands();
                if (AccountManager.isCellLocated()) {
                    setOverlayMode(TokenTable.tokenTable[444], 3);
                }
                AccountManager.resetAccount(true, null, false);
            } else {
                this.infoDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[430], 64);
                setLegalShown(true);
            }
            return true;
        }
        if (dialog != null && this.helpDialog == dialog) {
            this.helpDialog = null;
        }
        return false;
    }

    /**
     * Menu selection callback. Dialog results are handled first. Leaving state 253 restores
     * savedMode and, when the chosen item carries rerouteCommand, reselects the saved or nearest
     * overlay. Otherwise the item is a zoom-menu entry: 100 and 101 step the zoom, and any other
     * number is applied as the zoom unless it is already current. matchesPrimary also calls this
     * with a widget numbered by a digit key.
     */
    public final boolean accepts(ScrollContainer scrollContainer, UiComponent uiComponent) {
        if (onDialogDone(scrollContainer, uiComponent)) {
            return true;
        }
        if (embeddedMode && TileMapView.bubbleState == 253) {
            YGo.clearNavigation();
            TileMapView.bubbleState = this.savedMode;
            Command command;
            if (uiComponent != null && (command = (Command) uiComponent.getData()) == this.rerouteCommand && this.map != null) {
                this.map.selectOverlay(this.savedSelect ? this.savedIndex : getCurrentPoiIndexOrDefault(), true);
            }
            return true;
        }
        int zoom = TileMapView.getZoom();
        YGo.clearNavigation();
        int number = uiComponent.getNumber();
        if (number == 100) {
            zoomIn();
        } else if (number == 101) {
            zoomOut();
        } else if (number != TileMapView.getZoom()) {
            screenLoaded = true;
            this.redrawPending = true;
            if (!embeddedMode) {
                GameCanvas.getInstance().repaintNow();
            }
            applyZoom(number);
            screenLoaded = false;
        } else {
            GameCanvas.getInstance().repaintNow();
        }
        // In the embedded view a new zoom needs new route geometry, so the zoom is recorded in
        // lastZoom and requested from the owner.
        if (embeddedMode && zoom != TileMapView.getZoom()) {
            lastZoom = TileMapView.getZoom();
            refreshRoute();
        }
        return true;
    }

    /**
     * Ends a route animation by jumping straight to its target stop. In reverse mode this is the
     * stop after the followed segment when one exists; otherwise it is the segment's own stop. The
     * map's monitor is held so no frame is painted between clearing and jumping.
     */
    private void pendingShift() {
        if (this.map == null) {
            return;
        }
        synchronized (this.map) {
            int pendingIdx = this.pendingIndex;
            if (pendingIdx == -1) {
                return;
            }
            clearPendingRoute();
            String[] pointArr = (String[]) ((Object[]) ((Object[]) this.routeData[this.reverse && pendingIdx + 1 < this.routeData.length ? pendingIdx + 1 : pendingIdx])[6])[1];
            this.map.centerOn(new GeoPoint(pointArr[0], pointArr[1], -1));
        }
    }

    /**
     * Finishes any animation, then requests route geometry for lastZoom. queuedZoom remembers the
     * request so showRoutes can tell geometry for an older zoom. In routeMode the route screen is
     * shown again instead.
     */
    private void refreshRoute() {
        pendingShift();
        if (!this.routeMode) {
            this.queuedZoom = lastZoom;
            this.owner.navigateTo(lastZoom);
            return;
        }
        showRouteError();
    }

    private boolean hasNearbyRoute() {
        return this.map.hasOverlays();
    }

    public final void onFlagChanged(ScrollContainer scrollContainer, boolean z) {
    }

    public final void onUpdate(ScrollContainer scrollContainer, UiComponent uiComponent) {
    }

    /**
     * Saves the mode, re-centres on the current centre so the view reloads, and rebuilds the menu
     * so the transport choices exclude the new mode.
     */
    private void setTransportMode(int mode) {
        transportMode = mode;
        AccountManager.saveTransport(mode);
        this.map.centerOn(this.map.centerGeo());
        if (embeddedMode) {
            buildMainMenu();
            return;
        }
        rebuildCommands();
    }

    /**
     * Sets the traffic overlay flag (commands 1071 and 1070 pass true and false), re-centres so
     * the view reloads, and rebuilds the menu so the toggle label flips.
     */
    private void toggleUnits(boolean traffic) {
        setTrafficOverlay(traffic);
        this.map.centerOn(this.map.centerGeo());
        if (embeddedMode) {
            buildMainMenu();
            return;
        }
        rebuildCommands();
    }

    /**
     * If GPS consent has already been given, closes the dialog, clears the attach flag and
     * rebuilds the menu. Otherwise it asks for consent, and onDialogDone handles the answer.
     */
    private void showSearchDialog() {
        if (AccountManager.gpsAccepted()) {
            this.owner.popDialog();
            setAttachShown(false);
            if (embeddedMode) {
                buildMainMenu();
                return;
            }
            rebuildCommands();
            return;
        }
        this.gpsAttachDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[432], 12);
    }

    /**
     * Same pattern for cell-location legal acceptance; the answer arrives through legalDialog.
     */
    private void showAddressDialog() {
        if (AccountManager.cellLegalAccepted()) {
            AccountManager.setLocationEnabled(true);
            buildMainMenu();
            rebuildCommands();
            return;
        }
        this.legalDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[432], 12);
    }

    /**
     * Dispatch order matters. Hidden key commands are handled first without returning, so the zoom
     * check that follows still sees their change; 806 and 664 also fall through. Later checks
     * return on a match. In the embedded view the remaining commands drive route stepping and hint
     * handling; on the POI map, state 255 is reset and handling continues. While YGo reports a
     * current screen, a back-type command closes the zoom menu and nothing else runs. Otherwise
     * 812 moves to the start point and the base class receives the command.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int zoom = TileMapView.getZoom();
        if (command.getLabel().equals("CMD_HIDDEN_LOCAL_ZOOM_IN")) {
            zoomIn();
        } else if (command.getLabel().equals("CMD_HIDDEN_LOCAL_ZOOM_OUT")) {
            zoomOut();
        } else if (command.getLabel().equals("CMD_HIDDEN_PREV_POI")) {
            // Previous stays at 0 for the first overlay. Next passes selectedIndex + 1 without an
            // upper check and relies on selectOverlay for the range.
            if (this.map.selectedIndex > 0) {
                navigateToPoi(this.map.selectedIndex - 1);
            } else {
                navigateToPoi(0);
            }
        } else if (command.getLabel().equals("CMD_HIDDEN_NEXT_POI")) {
            navigateToPoi(this.map.selectedIndex + 1);
        }
        if (embeddedMode && zoom != TileMapView.getZoom()) {
            lastZoom = TileMapView.getZoom();
            refreshRoute();
        }
        if (BaseScreen.matchesCommand(command, 806)) {
            BaseScreen.popToRoot();
        }
        if (BaseScreen.matchesCommand(command, 67108864)) {
            BaseScreen.popAll();
            return;
        }
        if (BaseScreen.matchesCommand(command, 664)) {
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-local", 19, 6), -1);
        }
        if (BaseScreen.matchesCommand(command, 1087)) {
            setTransportMode(0);
            return;
        }
        if (BaseScreen.matchesCommand(command, 801)) {
            BaseScreen.pushPage(BaseScreen.makeFrame("", 42, 0), -1);
            return;
        }
        if (BaseScreen.matchesCommand(command, 1088)) {
            setTransportMode(1);
            return;
        }
        if (BaseScreen.matchesCommand(command, 669)) {
            showZoomMenu();
            return;
        }
        if (BaseScreen.matchesCommand(command, 1086)) {
            setTransportMode(2);
            return;
        }
        if (BaseScreen.matchesCommand(command, 1057)) {
            showRouteError();
            return;
        }
        if (AppConfig.SupportsGPS && AccountManager.hasGps() && BaseScreen.matchesCommand(command, 1069)) {
            showTrafficDialog();
            return;
        }
        // Commands 813 and 814 are acted on only when a GPS or cell location source exists.
        if ((AppConfig.SupportsGPS && AccountManager.hasGps()) || (AccountManager.cellEnabled && AccountManager.cellSupported)) {
            if (BaseScreen.matchesCommand(command, 813)) {
                startGpsNavigation();
                return;
            }
            if (BaseScreen.matchesCommand(command, 814)) {
                showNavigationMenu();
                return;
            }
        }
        if (AccountManager.cellEnabled && AccountManager.cellSupported && BaseScreen.matchesCommand(command, 815)) {
            AccountManager.setCellConsent(true);
            AccountManager.setLocationEnabled(true);
            showRouteOptions();
            return;
        }
        if (BaseScreen.matchesCommand(command, 1071)) {
            toggleUnits(true);
            return;
        }
        if (BaseScreen.matchesCommand(command, 1070)) {
            toggleUnits(false);
            return;
        }
        if (embeddedMode) {
            UiComponent activeMenu;
            // When the current screen is the map's pending overlay, any command simply closes it.
            if ((activeMenu = YGo.getCurrentScreen()) != null && activeMenu == this.map.pendingOverlay) {
                this.map.setMapMode(false);
                return;
            }
            if (command == this.nextCommand) {
                selectPoi(3);
                return;
            }
            if (command == this.prevCommand) {
                selectPoi(1);
                return;
            }
            if (command.getLabel().equals("CMD_HIDDEN_LOCAL_DD_ORIG")) {
                selectPoi(7);
                return;
            }
            if (command.getLabel().equals("CMD_HIDDEN_LOCAL_DD_DEST")) {
                selectPoi(9);
                return;
            }
            if (BaseScreen.matchesCommand(command, 809)) {
                navigateToSelected();
                return;
            }
            // endOnRelease makes the exit command reselect the current overlay once instead of
            // leaving.
            if (this.endOnRelease && command == this.exitCommand) {
                this.endOnRelease = false;
                this.map.selectCurrent();
                buildMainMenu();
                GameCanvas.getInstance().repaintNow();
                return;
            }
            if (TileMapView.bubbleState == 253) {
                YGo.clearNavigation();
                TileMapView.bubbleState = this.savedMode;
                buildMainMenu();
                GameCanvas.getInstance().markMenuDirty();
                GameCanvas.getInstance().repaintNow();
                return;
            }
            // Exit in hint states: state 255 restores the saved menu, and state 252 marks the
            // route hint as seen.
            if (command == this.exitCommand) {
                if (TileMapView.bubbleState == 255) {
                    finishRouteView();
                    return;
                }
                if (TileMapView.bubbleState == 252) {
                    showRouteMessage();
                }
                return;
            }
        } else if (TileMapView.bubbleState == 255) {
            resetMap();
        }
        if (YGo.getCurrentScreen() != null) {
            // Command type 2 is Command.BACK.
            if (command.getCommandType() == 2) {
                YGo.removeScreen(this.numpadId);
                this.numpadActive = false;
                GameCanvas.getInstance().repaintNow();
            }
            return;
        }
        if (BaseScreen.matchesCommand(command, 812)) {
            setStartPoint();
        }
        super.commandAction(command, displayable);
    }

    /**
     * Both location sources may be handled. GPS goes through the consent check. Cell location is
     * enabled before its legal check, and the account is refreshed only when there is no GPS.
     */
    private void showNavigationMenu() {
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            showSearchDialog();
        }
        if (AccountManager.cellEnabled && AccountManager.cellSupported) {
            AccountManager.setLocationEnabled(true);
            showAddressDialog();
            if (!AppConfig.SupportsGPS || !AccountManager.hasGps()) {
                AccountManager.refreshAccount(null, true, null, false);
            }
        }
    }

    /**
     * Turns location off. With GPS it also disables automatic GPS and clears the session and
     * listener registry, then both menus are rebuilt.
     */
    private void startGpsNavigation() {
        AccountManager.setLocationEnabled(false);
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            setAutoGpsDisabled(true);
            ListenerRegistry.isRunning();
            AccountManager.clearSession();
            ListenerRegistry.reset();
        }
        rebuildCommands();
        buildMainMenu();
    }

    /**
     * Centres on the stored location record: slot 0 holds the coordinates, and slot 10 an integer
     * string that defaults to 0 when absent.
     */
    private void showPoiDetails() {
        if (AccountManager.getLocation() != null) {
            Object[] evntData = AccountManager.getLocation();
            GeoPoint geoPoint = new GeoPoint(Double.parseDouble(((String[]) evntData[0])[0]), Double.parseDouble(((String[]) evntData[0])[1]), 0.0f, evntData[10] != null ? Integer.parseInt((String) evntData[10]) : 0);
            this.map.centerOnGeo(geoPoint);
        }
        if (embeddedMode) {
            buildMainMenu();
            return;
        }
        rebuildCommands();
    }

    /**
     * Shows the route layer only when the map has a GPS fix and gpsEnabled is set, then centres on
     * focusPoint. navDirty asks updateMenuIfNeeded for a later rebuild once the route is hidden
     * again.
     */
    private void showTrafficDialog() {
        if (this.map != null) {
            GpsData gpsFix;
            if ((gpsFix = this.map.gpsFix) != null && this.gpsEnabled) {
                setRouteVisible(true);
            }
            if (this.focusPoint != null) {
                this.map.centerOnGeo(this.focusPoint);
            }
        }
        if (embeddedMode) {
            buildMainMenu();
        } else {
            rebuildCommands();
        }
        this.navDirty = true;
    }

    /**
     * Acts only when a map exists. It shows the route, and for route data other than defaultData
     * it saves that data and centres on its coordinates, parsing slot 10 as an integer string. The
     * GPS status test compares references, as in checkTemporaryUnavailable.
     */
    private void showRouteOptions() {
        if (this.map != null) {
            setRouteVisible(true);
            Object[] routeData;
            if ((routeData = AccountManager.getRouteData()) != null && routeData != AccountManager.defaultData) {
                AccountManager.saveRoute(routeData);
                GeoPoint geoPoint = new GeoPoint(Double.parseDouble(((String[]) routeData[0])[0]), Double.parseDouble(((String[]) routeData[0])[1]), 0.0f, Integer.parseInt((String) routeData[10]));
                this.map.centerOnGeo(geoPoint);
                if (AppConfig.SupportsGPS && AccountManager.hasGps() && GpsData.getInstance().status != "Out of Service" && this.gpsEnabled) {
                    setRouteVisible(true);
                }
            }
            if (embeddedMode) {
                buildMainMenu();
                return;
            }
            rebuildCommands();
        }
    }

    /**
     * Centres on the start point with the route hidden. legalPending makes updateMenuIfNeeded
     * rebuild the menu once the view leaves the start point.
     */
    public final void setStartPoint() {
        if (this.map != null && this.startPoint != null) {
            setRouteVisible(false);
            this.map.centerOnGeo(this.startPoint);
        }
        rebuildCommands();
        this.legalPending = true;
    }

    public final void onChildAdded(UiComponent uiComponent) {
    }

    public final boolean onFocusChanged(boolean z) {
        return false;
    }

    public final void onDeleteKey() {
    }

    /**
     * Loads "Map.traf.overlay" from Storage on first use and caches it; a missing entry leaves the
     * default false.
     */
    public static boolean isTrafficOverlayOn() {
        if (!trafficLoaded) {
            Boolean bool;
            if ((bool = (Boolean) Storage.get("Map.traf.overlay")) != null) {
                trafficOn = bool.booleanValue();
            }
            trafficLoaded = true;
        }
        return trafficOn;
    }

    /**
     * Writes the flag to memory and to Storage together. trafficLoaded is not set here, so a first
     * isTrafficOverlayOn call afterwards reads the value back from Storage.
     */
    private static void setTrafficOverlay(boolean on) {
        trafficOn = on;
        Storage.put("Map.traf.overlay", on ? Boolean.TRUE : Boolean.FALSE, 0);
    }

    /**
     * Builds the POI-map menu. In state 255 it offers only exit (when configured) and one close
     * command. Other states get a full menu only when the owner is in mode 3, 17 or 25, with a
     * separate variant when an overlay is selected; any other owner mode leaves the menu empty.
     * Hidden commands bind keys 4 and 6 (key codes 52 and 54) to zoom, and 3 and 1 to next and
     * previous overlay.
     */
    public final void rebuildCommands() {
        Vector vector = new Vector();
        if (getCurrentMode() == 255) {
            if (AppConfig.hasExitCommand) {
                vector.addElement(BaseScreen.commandForCode(67108864));
            }
            vector.addElement(BaseScreen.commandForCode(65587));
        } else if (this.owner.getMode() == 3 || this.owner.getMode() == 17 || this.owner.getMode() == 25) {
            if (this.map != null && this.map.selectedIndex >= 0) {
                vector.addElement(BaseScreen.commandForCode(65750));
                if (AppConfig.showExtraCommands && ResourceConfig.extraCommandEnabled) {
                    vector.addElement(BaseScreen.commandForCode(214));
                }
                vector.addElement(BaseScreen.commandForCode(67108864));
                boolean z = false;
                if (this.map != null && hasNearbyRoute()) {
                    if (this.owner.getMode() == 17) {
                        vector.addElement(BaseScreen.commandForCode(806));
                    }
                    z = true;
                }
                vector.addElement(BaseScreen.commandForCode(669));
                vector.addElement(new GlyphCommand(TokenTable.tokenTable[621], buildNavCommands(z), 8, 0, -1));
                vector.addElement(BaseScreen.commandForCode(664));
                vector.addElement(new GlyphCommand("CMD_HIDDEN_LOCAL_ZOOM_IN", 8, 0, -1).setKeyCode(52).setAnchor(1));
                vector.addElement(new GlyphCommand("CMD_HIDDEN_LOCAL_ZOOM_OUT", 8, 0, -1).setKeyCode(54).setAnchor(1));
                vector.addElement(new GlyphCommand("CMD_HIDDEN_NEXT_POI", 8, 0, -1).setKeyCode(51).setAnchor(1));
                vector.addElement(new GlyphCommand("CMD_HIDDEN_PREV_POI", 8, 0, -1).setKeyCode(49).setAnchor(1));
                vector.addElement(new GlyphCommand(TokenTable.tokenTable[622], buildRouteCommands(), 8, 0, -1));
            } else {
                vector.addElement(BaseScreen.commandForCode(67108864));
                vector.addElement(BaseScreen.commandForCode(66205));
                boolean z2 = false;
                if (this.map != null && hasNearbyRoute()) {
                    if (this.owner.getMode() == 17) {
                        vector.addElement(BaseScreen.commandForCode(806));
                    }
                    z2 = true;
                }
                vector.addElement(new GlyphCommand(TokenTable.tokenTable[621], buildNavCommands(z2), 8, 0, -1));
                vector.addElement(BaseScreen.commandForCode(664));
                vector.addElement(BaseScreen.commandForCode(804));
                vector.addElement(new GlyphCommand("CMD_HIDDEN_LOCAL_ZOOM_IN", 8, 0, -1).setKeyCode(52).setAnchor(1));
                vector.addElement(new GlyphCommand("CMD_HIDDEN_LOCAL_ZOOM_OUT", 8, 0, -1).setKeyCode(54).setAnchor(1));
                vector.addElement(new GlyphCommand("CMD_HIDDEN_NEXT_POI", 8, 0, -1).setKeyCode(51).setAnchor(1));
                vector.addElement(new GlyphCommand("CMD_HIDDEN_PREV_POI", 8, 0, -1).setKeyCode(49).setAnchor(1));
                vector.addElement(new GlyphCommand(TokenTable.tokenTable[622], buildRouteCommands(), 8, 0, -1));
            }
        }
        setCommands(InputScreen.toCommandArray(vector));
        YGo.setCurrentMessage(null);
        GameCanvas.getInstance().markMenuDirty();
        GameCanvas.getInstance().repaintNow();
    }

    /**
     * Transport entries exclude the current mode, so mode 1 lists 1087 and 1086. The traffic
     * toggle carries the label for the opposite of the current state and is bound to key 8.
     */
    private Command[] buildNavCommands(boolean hasRoute) {
        Vector vector = new Vector();
        if (hasRoute) {
            vector.addElement(BaseScreen.commandForCode(803));
        }
        if (transportMode != 0) {
            vector.addElement(BaseScreen.commandForCode(1087));
        }
        if (transportMode != 1) {
            vector.addElement(BaseScreen.commandForCode(1088));
        }
        if (transportMode != 2) {
            vector.addElement(BaseScreen.commandForCode(1086));
        }
        GlyphCommand glyphCommand;
        if (!isTrafficOverlayOn()) {
            glyphCommand = new GlyphCommand(TokenTable.tokenTable[1071], 8, 0, -1).setKeyCode(56);
        } else {
            glyphCommand = new GlyphCommand(TokenTable.tokenTable[1070], 8, 0, -1).setKeyCode(56);
        }
        vector.addElement(glyphCommand);
        return InputScreen.toCommandArray(vector);
    }

    /**
     * Two fixed entries carry payloads 25 and 26. GPS devices get a start or stop entry depending
     * on whether the listener runs, plus 1069 when a route candidate exists, the route is hidden
     * and the listener runs. Cell-only devices get entries depending on legal acceptance and
     * whether cell location is on.
     */
    private Command[] buildRouteCommands() {
        Vector vector = new Vector();
        GlyphCommand glyphCommand = new GlyphCommand(TokenTable.tokenTable[1319], 8, 0, -1);
        glyphCommand.payload = new Integer(25);
        vector.addElement(glyphCommand);
        GlyphCommand glyphCommand2 = new GlyphCommand(TokenTable.tokenTable[239], 8, 0, -1);
        glyphCommand2.payload = new Integer(26);
        vector.addElement(glyphCommand2);
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            if (AccountManager.getRouteCandidate() != null && !this.routeVisible && ListenerRegistry.isRunning()) {
                vector.addElement(new GlyphCommand(TokenTable.tokenTable[1069], 8, 0, -1).setKeyCode(50));
            }
        } else if (AccountManager.cellEnabled && AccountManager.cellSupported && AccountManager.cellAllowed) {
            if (AccountManager.cellLegalAccepted() && AccountManager.cellLocationOn()) {
                vector.addElement(new GlyphCommand(TokenTable.tokenTable[815], 8, 0, -1).setKeyCode(50));
                vector.addElement(new GlyphCommand(TokenTable.tokenTable[813], 8, 0, -1));
            } else {
                vector.addElement(new GlyphCommand(TokenTable.tokenTable[814], 8, 0, -1));
            }
        }
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            if (!ListenerRegistry.isRunning()) {
                vector.addElement(BaseScreen.commandForCode(814));
            } else {
                vector.addElement(BaseScreen.commandForCode(813));
            }
        }
        return InputScreen.toCommandArray(vector);
    }

    /**
     * True when the view is centred on the start point or an animation is heading there; a true
     * result also sets legalPending.
     */
    private boolean checkPendingLegal() {
        boolean isCentered;
        boolean z;
        if (this.map != null && this.startPoint != null) {
            isCentered = this.map.isCentered(this.startPoint);
        } else {
            isCentered = false;
        }
        if (!isCentered && this.pendingGeo != null && this.startPoint != null) {
            z = this.pendingGeo.isSameAs(this.startPoint);
        } else {
            z = isCentered;
        }
        if (z) {
            this.legalPending = true;
        }
        return z;
    }

    private boolean isNearPoint(GeoPoint geoPoint) {
        if (this.map != null && geoPoint != null) {
            return this.map.isVisible(geoPoint);
        }
        return false;
    }

    /**
     * Meant to be called repeatedly, and each flag triggers at most one rebuild. Embedded views
     * are skipped because buildMainMenu manages their menu.
     */
    public final void updateMenuIfNeeded() {
        if (!embeddedMode && this.navDirty && !this.routeVisible) {
            this.navDirty = false;
            rebuildCommands();
        }
        if (!embeddedMode && this.legalPending && !checkPendingLegal()) {
            this.legalPending = false;
            rebuildCommands();
        }
    }

    /**
     * Converts the sprites that overlap the tile range into pixel polylines relative to the
     * top-left tile, at 64 pixels per tile. Tile y grows upward, so top is the largest row and
     * bottom the smallest. Example: a point in tile left+2 with x offset 10 lands at 138. Frames
     * with one coordinate pair or fewer are skipped. Extras become arrowPoints, and one lying at
     * least a tile inside the range switches bubbleState to 252 until the route hint is seen.
     */
    private static void buildRouteGeometry(int left, int top, int right, int bottom) {
        Vector coords = new Vector();
        Vector amounts = new Vector();
        arrowPoints = new Vector();
        if (spriteList != null) {
            for (int i = 0; i < spriteList.size(); i++) {
                SpriteFrames sp = (SpriteFrames) spriteList.elementAt(i);
                if (sp.boundsLeft <= right && sp.boundsWidth >= left && sp.boundsTop <= top && sp.boundsHeight >= bottom) {
                    for (int j = 0; j < sp.originX.length; j++) {
                        short[] boundsData;
                        if (sp.originX[j] >= left && sp.originX[j] <= right && sp.originY[j] <= top && sp.originY[j] >= bottom
                                && (boundsData = sp.frameData[j]).length > 2) {
                            // Integer.MAX_VALUE separates polylines
                            coords.addElement(new Integer(Integer.MAX_VALUE));
                            amounts.addElement(new Integer(Integer.MAX_VALUE));
                            int normX = (sp.originX[j] - left) << 6;
                            // Rows are measured down from the top edge of tile top, so tile top
                            // covers 0..63; the stored y offset is subtracted from that.
                            int normY = (top + 1 - sp.originY[j]) << 6;
                            for (int k = 0; k < boundsData.length; k += 2) {
                                coords.addElement(new Integer(normX + boundsData[k]));
                                amounts.addElement(new Integer(normY - boundsData[k + 1]));
                            }
                        }
                    }
                    if (sp.extras != null) {
                        for (int i2 = 0; i2 < sp.extras.length; i2++) {
                            int[] e = (int[]) sp.extras[i2];
                            if (e[0] - 1 >= left && e[0] + 1 <= right && e[1] + 1 <= top && e[1] - 1 >= bottom && !routeHinted) {
                                TileMapView.bubbleState = 252;
                            }
                            arrowPoints.addElement(new short[]{(short) (((e[0] - left) << 6) + e[2]), (short) (((top - e[1] + 1) << 6) - e[3])});
                        }
                    }
                }
            }
        }
        routeXs = new int[coords.size()];
        routeYs = new int[amounts.size()];
        for (int i3 = 0; i3 < routeXs.length; i3++) {
            routeXs[i3] = ((Integer) coords.elementAt(i3)).intValue();
            routeYs[i3] = ((Integer) amounts.elementAt(i3)).intValue();
        }
    }

    /**
     * Synchronized per instance, although the cache it refreshes is static. Geometry is rebuilt
     * when the top-left tile or lastZoom changes; drawing then only adds the top-left tile's pixel
     * offset (origin.cachedWidth, cachedHeight). Consecutive points are joined unless either is
     * the sentinel. lastDotX is reset at the end so the next pass places arrows afresh.
     */
    public final synchronized void paintRoute(Graphics graphics) {
        ImageHolder origin = this.map.tiles[0][0];
        int cachedWidth = origin.owner.x;
        int cachedHeight = origin.owner.y;
        if (cacheX != cachedWidth || cacheY != cachedHeight || lastZoom != cacheZoom) {
            ImageHolder last = this.map.tiles[this.map.tileCols - 1][this.map.tileRows - 1];
            buildRouteGeometry(cachedWidth, cachedHeight, last.owner.x, last.owner.y);
            cacheX = cachedWidth;
            cacheY = cachedHeight;
            cacheZoom = lastZoom;
        }
        if (routeXs != null) {
            for (int i = 1; i < routeXs.length; i++) {
                if (Integer.MAX_VALUE != routeXs[i - 1] && Integer.MAX_VALUE != routeXs[i]) {
                    drawSegment(routeXs[i - 1] + origin.cachedWidth, routeYs[i - 1] + origin.cachedHeight, routeXs[i] + origin.cachedWidth, routeYs[i] + origin.cachedHeight, graphics);
                }
            }
        }
        for (int i2 = 0; i2 < arrowPoints.size(); i2++) {
            short[] sArr = (short[]) arrowPoints.elementAt(i2);
            if (endImage != null) {
                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image stands on the
                // point.
                graphics.drawImage(endImage, sArr[0] + origin.cachedWidth, sArr[1] + origin.cachedHeight, 33);
            }
        }
        lastDotX = -1;
    }

    /**
     * Draws a three-pixel line: the centre line plus copies offset by one pixel across the main
     * direction, vertically for mostly horizontal segments. An arrow is added when the segment is
     * longer than 10 pixels and its start lies at least 100 pixels from the last arrow, or when no
     * arrow has been drawn yet. The caller's colour is restored even if drawing fails.
     */
    private static void drawSegment(int x1, int y1, int x2, int y2, Graphics graphics) {
        int color = graphics.getColor();
        try {
            graphics.setColor(8650752);
            graphics.drawLine(x1, y1, x2, y2);
            int abs = Math.abs(x1 - x2);
            int abs2 = Math.abs(y1 - y2);
            if (abs > abs2) {
                graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
            } else {
                graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
                graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
            }
            int dotDistance = 100;
            if (lastDotX >= 0) {
                int i2 = x1 - lastDotX;
                int i3 = y1 - lastDotY;
                dotDistance = (int) Math.sqrt(i2 * i2 + i3 * i3);
            }
            // arrows at least 100px apart, only on segments longer than 10px
            if ((lastDotX == -1 || dotDistance >= 100) && Math.sqrt(abs * abs + abs2 * abs2) > 10.0d) {
                drawArrow(x1, y1, x2, y2, graphics, false);
                lastDotX = x1;
                lastDotY = y1;
            }
        } finally {
            graphics.setColor(color);
        }
    }

    /**
     * Rotates the template triangle by the segment direction (f = dy/len, f2 = dx/len) and places
     * it at the segment midpoint. Example: (0,0) to (20,0) gives f = 0, f2 = 1 and vertices
     * (16,0), (6,-6), (6,6). The segment needs non-zero length; drawSegment only calls this for
     * segments over 10 pixels. z selects the narrow template.
     */
    public static void drawArrow(int x1, int y1, int x2, int y2, Graphics graphics, boolean z) {
        int[] iArr = z ? arrowSelX : arrowX;
        int[] iArr2 = z ? arrowSelY : arrowY;
        int i = y2 - y1;
        int i2 = x2 - x1;
        float sqrt = (float) Math.sqrt((i * i) + (i2 * i2));
        float f = i / sqrt;
        float f2 = i2 / sqrt;
        int[] iArr3 = new int[iArr.length];
        int[] iArr4 = new int[iArr2.length];
        for (int i3 = 0; i3 < iArr3.length; i3++) {
            iArr3[i3] = ((int) Math.ceil((iArr[i3] * f2) - (iArr2[i3] * f))) + x1 + (i2 / 2);
            iArr4[i3] = ((int) Math.ceil((iArr[i3] * f) + (iArr2[i3] * f2))) + y1 + (i / 2);
        }
        graphics.fillTriangle(iArr3[0], iArr4[0], iArr3[1], iArr4[1], iArr3[2], iArr4[2]);
    }

    /**
     * Returns true when GPS is missing or always on. Otherwise it returns true when the attach
     * prompt was shown this session or the stored flag says so. showGpsAttachDialog opens the
     * prompt only when this returns false.
     */
    private static boolean shouldShowAttach() {
        if (AppConfig.SupportsGPS && AccountManager.hasGps() && !AppConfig.EnableGPSAlwaysOnMap) {
            if (attachShown) {
                return true;
            }
            Boolean bool;
            if ((bool = (Boolean) Storage.get("Map.gps.attach.dlg.shn")) != null) {
                return bool.booleanValue();
            }
            return false;
        }
        return true;
    }

    /**
     * Opens at most one first-run dialog per call, in priority order. With GPS consent, the attach
     * prompt. With always-on GPS, the legal dialog until its flag is set. Otherwise, the GPS intro
     * dialog until its flag is set. Without GPS, cell devices get the legal dialog until the cell
     * legal terms are accepted or its flag is set.
     */
    private void showPendingDialogs() {
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            if (AccountManager.gpsAccepted()) {
                showGpsAttachDialog();
                return;
            }
            if (AppConfig.EnableGPSAlwaysOnMap) {
                if (!isGpsFtuShown()) {
                    this.legalDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[432], 12);
                    return;
                }
            } else if (!isFtuDialogShown()) {
                this.gpsDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[437], 64);
                return;
            }
        } else if (AccountManager.cellEnabled && AccountManager.cellAllowed && AccountManager.cellSupported && !AccountManager.cellLegalAccepted() && !isLegalDialogShown()) {
            this.legalDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[432], 12);
        }
    }

    /**
     * Stored only on GPS devices; the in-memory attachShown is set separately.
     */
    private static void setAttachShown(boolean shown) {
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            Storage.put("Map.gps.attach.dlg.shn", shown ? Boolean.TRUE : Boolean.FALSE, 0);
        }
    }

    /**
     * Also skipped while the location listener is running.
     */
    private void showGpsAttachDialog() {
        if (AppConfig.SupportsGPS && AccountManager.hasGps() && !shouldShowAttach() && !ListenerRegistry.isRunning()) {
            this.confirmDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[451], 12);
        }
    }

    /**
     * Lazily loads and caches "Auto.gps.disall". It is synchronized with the setter, so the loaded
     * flag and the value always change together.
     */
    public static synchronized boolean isAutoGpsDisabled() {
        if (!gpsDisallowedLoaded) {
            Boolean bool;
            if ((bool = (Boolean) Storage.get("Auto.gps.disall")) != null) {
                gpsDisallowed = bool.booleanValue();
            }
            gpsDisallowedLoaded = true;
        }
        return gpsDisallowed;
    }

    /**
     * Writes Storage only when the value changes or has never been loaded, so repeated calls cause
     * no extra writes.
     */
    public static synchronized void setAutoGpsDisabled(boolean flag) {
        if (gpsDisallowed != flag || !gpsDisallowedLoaded) {
            Storage.put("Auto.gps.disall", flag ? Boolean.TRUE : Boolean.FALSE, 0);
            gpsDisallowed = flag;
            gpsDisallowedLoaded = true;
        }
    }

    /**
     * Cached per process and read from Storage only on first use. Without cell support it returns
     * the cached flag, which is false unless set earlier. The GPS flag helpers below follow the
     * same pattern with their own keys.
     */
    private static boolean isLegalDialogShown() {
        if (AccountManager.cellEnabled && AccountManager.cellSupported) {
            if (legalLoaded) {
                return legalFlag;
            }
            Boolean bool = (Boolean) Storage.get("Map.cell.ftu_Legal_dlg");
            legalLoaded = true;
            if (bool != null) {
                legalFlag = bool.booleanValue();
            } else {
                legalFlag = false;
            }
        }
        return legalFlag;
    }

    /**
     * Has no effect without cell support.
     */
    public static void setLegalShown(boolean flag) {
        if (AccountManager.cellEnabled && AccountManager.cellSupported) {
            legalLoaded = true;
            legalFlag = flag;
            Storage.put("Map.cell.ftu_Legal_dlg", flag ? Boolean.TRUE : Boolean.FALSE, 0);
        }
    }

    private static boolean isFtuDialogShown() {
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            if (ftuLoaded) {
                return ftuFlag;
            }
            Boolean bool = (Boolean) Storage.get("Map.gps.ftu_dlg");
            ftuLoaded = true;
            if (bool != null) {
                ftuFlag = bool.booleanValue();
            } else {
                ftuFlag = false;
            }
        }
        return ftuFlag;
    }

    private static void setFtuShown(boolean flag) {
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            ftuLoaded = true;
            ftuFlag = flag;
            Storage.put("Map.gps.ftu_dlg", flag ? Boolean.TRUE : Boolean.FALSE, 0);
        }
    }

    private static boolean isGpsFtuShown() {
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            if (gpsLegalLoaded) {
                return gpsLegalFlag;
            }
            Boolean bool = (Boolean) Storage.get("Map.gps.ftu_Legal_dlg");
            gpsLegalLoaded = true;
            if (bool != null) {
                gpsLegalFlag = bool.booleanValue();
            } else {
                gpsLegalFlag = false;
            }
        }
        return gpsLegalFlag;
    }

    private static void setGpsFtuShown(boolean flag) {
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            gpsLegalLoaded = true;
            gpsLegalFlag = flag;
            Storage.put("Map.gps.ftu_Legal_dlg", flag ? Boolean.TRUE : Boolean.FALSE, 0);
        }
    }

    /**
     * Builds the embedded route view, returning early without a size or while the loop is running.
     * On GPS devices, flag bit 2 with selected 0 shows the route, bit 4 sets forcedAlt, and either
     * bit skips the first-run hint. A single point becomes the centre when fitAll is set;
     * otherwise the existing map's centre is kept, so that path needs a map. Several points are
     * fitted when fitAll is set, but the zoom argument is always used. The three route icons are
     * registered under the kinds addRouteMarkers assigns.
     */
    public final void startRouteView(Object[] points, int zoom, Vector sprites, boolean fitAll, int source, int flags, int selected) {
        transportMode = AccountManager.getTransportMode();
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        if (this.running) {
            return;
        }
        if (AppConfig.SupportsGPS && AccountManager.hasGps()) {
            if ((flags & 2) != 0 && selected == 0) {
                setRouteVisible(true);
            }
            this.forcedAlt = (flags & 4) != 0;
            if ((flags & 2) != 0 || (flags & 4) != 0) {
                ftuShown = true;
                TileMapView.bubbleState = 0;
            }
        }
        loadStartPoint();
        this.lastSource = source;
        GeoPoint[] geoPointArr = new GeoPoint[points.length];
        GeoPoint centerGeo;
        if (points.length == 1) {
            String[] strArr = (String[]) points[0];
            if (fitAll) {
                centerGeo = new GeoPoint(strArr[0], strArr[1], -1);
                geoPointArr[0] = centerGeo;
            } else {
                centerGeo = this.map.centerGeo();
                geoPointArr[0] = new GeoPoint(strArr[0], strArr[1], -1);
            }
        } else {
            for (int i5 = 0; i5 < points.length; i5++) {
                String[] strArr2 = (String[]) points[i5];
                geoPointArr[i5] = new GeoPoint(strArr2[0], strArr2[1], -1);
            }
            if (fitAll) {
                int i6 = 0;
                int i7 = 0;
                if (points != null && points.length > 1) {
                    i6 = showPopupHeight();
                    i7 = GameCanvas.loadImage("local_flag_star.png").getHeight();
                }
                Object[] computeZoomFor = TileMapView.computeZoomFor(geoPointArr, this.width, this.height - i6 - i7, false);
                centerGeo = TileMapView.offsetGeo((GeoPoint) computeZoomFor[1], 0, (i7 - i6) / 2);
            } else {
                centerGeo = this.map.centerGeo();
            }
        }
        // lastZoom and queuedZoom are set before showRoutes so it accepts the sprites instead of
        // requesting new ones.
        lastZoom = zoom;
        this.map = new TileMapView(this.owner, this, centerGeo, zoom, this.width, this.height, null);
        this.queuedZoom = -1;
        showRoutes(sprites);
        this.storedZoom = zoom;
        this.map.setIcon(GameCanvas.loadImage("turning_point.png"), 5);
        this.map.setIcon(GameCanvas.loadImage("start.png"), 6);
        this.map.setIcon(GameCanvas.loadImage("end.png"), 7);
        addRouteMarkers();
        this.map.setSelectMode(true, this.title);
        showPendingDialogs();
        try {
            if (selected != -1) {
                this.map.selectedIndex = selected;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the GPS part of the title. When status is "Available", it formats the
     * ListenerRegistry.getVolume reading with a unit chosen by tabsEnabled. For "Temporarily
     * unavailable" or "Unknown", it reports the age of the last fix: minutes under one hour,
     * seconds when under a minute, and a fixed text beyond an hour. Example: 125 s gives 2 minutes
     * and 45 s gives 45 seconds. A zero timestamp and every other status each get their own text.
     */
    private String buildStatusText() {
        GpsData gps = GpsData.getInstance();
        if (gps.status == "Available") {
            float speed = ListenerRegistry.getVolume();
            String stringBuffer = String.valueOf((int) speed);
            this.useMetric = YGo.instance.tabsEnabled;
            String text = new StringBuffer().append(stringBuffer).append(" ").append(this.useMetric ? TokenTable.tokenTable[1097] : TokenTable.tokenTable[1072]).toString();
            return CommonUtils.formatString(TokenTable.tokenTable[1320], new Object[]{text});
        }
        if (gps.status != "Temporarily unavailable" && gps.status != "Unknown") {
            return TokenTable.tokenTable[1096];
        }
        long j = gps.timestamp;
        long currentTimeMillis = System.currentTimeMillis();
        if (j == 0) {
            return TokenTable.tokenTable[1090];
        }
        long j2 = (currentTimeMillis - j) / 1000L;
        long j3 = j2 / 3600;
        int i = (int) ((j2 - (3600 * j3)) / 60);
        int i2 = (int) (j2 % 60);
        String str;
        if (j3 == 0) {
            str = CommonUtils.formatString(TokenTable.tokenTable[1061], new Object[]{i == 0 ? new Integer(i2) : new Integer(i), i == 0 ? TokenTable.tokenTable[1081] : TokenTable.tokenTable[1073]});
        } else {
            str = TokenTable.tokenTable[1062];
        }
        return str;
    }

    /**
     * Opens the help message once; further calls while it is open do nothing.
     */
    public final void showLoadingAlert() {
        if (this.helpDialog == null) {
            YGo.displayManager.closePopupMenu();
            this.helpDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[439], 1);
        }
    }

    /**
     * True when the via point is in view and its record has a label in slot 1. hasDestLabel and
     * hasRouteLabel apply the same test to the end and start records.
     */
    private boolean hasStartLabel() {
        if (isNearPoint(this.viaPoint) && this.viaData != null && this.viaData[1] != null) {
            return true;
        }
        return false;
    }

    private boolean hasDestLabel() {
        if (isNearPoint(this.endPoint) && this.endData != null && this.endData[1] != null) {
            return true;
        }
        return false;
    }

    private boolean hasRouteLabel() {
        if (isNearPoint(this.startPoint) && this.startData != null && this.startData[1] != null) {
            return true;
        }
        return false;
    }

    /**
     * Title priority. A fixed text while routeMode is set. With GPS running, the GPS status when
     * no labelled point is in view and the view is not on the start point; that check also sets
     * legalPending. With cell location fully enabled, the distance. Otherwise the label of a
     * visible end, via or start point, in that order, wrapped with the overlay counter while state
     * 1 holds.
     */
    public final String getTitle() {
        if (this.routeMode) {
            return TokenTable.tokenTable[1064];
        }
        boolean hasStartLabel = hasStartLabel();
        boolean hasDestLabel = hasDestLabel();
        if (AppConfig.SupportsGPS && AccountManager.hasGps() && AccountManager.gpsAccepted()) {
            if (ListenerRegistry.isRunning() || (AppConfig.EnableGPSAlwaysOnMap && !isAutoGpsDisabled())) {
                if (isInitializing()) {
                    return TokenTable.tokenTable[1090];
                }
                if (!checkPendingLegal() && !hasStartLabel && !hasDestLabel) {
                    return buildStatusText();
                }
            }
        } else if (AccountManager.cellEnabled && AccountManager.cellSupported && AccountManager.cellLegalAccepted() && AccountManager.cellAllowed && AccountManager.cellLocationOn()) {
            Object[] routeData = AccountManager.getRouteData();
            if (!AccountManager.isCellLocated()) {
                return TokenTable.tokenTable[1404];
            }
            // Slot 10 of the route data is parsed as the distance; tabsEnabled chooses conversion
            // kind 4 or 2 and the matching text.
            int parseInt = Integer.parseInt((String) routeData[10]);
            String distance;
            if (YGo.instance.tabsEnabled) {
                distance = CommonUtils.convertDistance(0, 4, parseInt);
            } else {
                distance = CommonUtils.convertDistance(0, 2, parseInt);
            }
            return CommonUtils.formatString(!YGo.instance.tabsEnabled ? TokenTable.tokenTable[1403] : TokenTable.tokenTable[1402], new Object[]{distance});
        }
        String str = null;
        if (hasDestLabel) {
            str = (String) this.endData[1];
        }
        if (str == null && hasStartLabel) {
            str = (String) this.viaData[1];
        }
        if (str == null && hasRouteLabel()) {
            str = CommonUtils.formatAddress(this.startData, 5);
        }
        if (this.map != null && TileMapView.bubbleState == 1) {
            return CommonUtils.formatRecord(str != null ? str : "", String.valueOf(getPoiCount()), getCurrentPoiIndex() + 1, getCurrentPoiIndex() + 1, getPoiCount(), true);
        }
        return str;
    }

    /**
     * Replaces the overlays with one marker per route stop: kind 6 for the first, 7 for the last
     * and 5 in between. A one-stop route gets 7 because the last-stop check runs second.
     */
    private void addRouteMarkers() {
        this.map.clearOverlays();
        for (int i = 0; i < this.routeData.length; i++) {
            String[] strArr = (String[]) ((Object[]) ((Object[]) this.routeData[i])[6])[1];
            GeoPoint geoPoint = new GeoPoint(strArr[0], strArr[1], -1);
            int i2 = 5;
            if (i == 0) {
                i2 = 6;
            }
            if (i == this.routeData.length - 1) {
                i2 = 7;
            }
            this.map.addOverlay(geoPoint, i2, this.routeData[i], null, null);
        }
    }

    /**
     * Compares the status by reference, like the other GPS status checks.
     */
    private boolean isInitializing() {
        if (this.map != null && this.gpsEnabled && this.map.gpsFix != null && this.map.gpsFix.status == "Initializing") {
            return true;
        }
        return false;
    }

    /**
     * Accepts the sprite geometry unless a requested zoom is still outstanding and differs from
     * lastZoom, in which case it asks again. Resetting the cache keys forces paintRoute to
     * rebuild.
     */
    public final void showRoutes(Vector sprites) {
        if (this.queuedZoom != -1 && lastZoom != this.queuedZoom) {
            refreshRoute();
            return;
        }
        this.queuedZoom = -1;
        this.storedZoom = lastZoom;
        spriteList = sprites;
        cacheY = -1;
        cacheX = -1;
        cacheZoom = -1;
        YGo.setCurrentMessage(null);
        buildMainMenu();
    }

    /**
     * Route data is dropped and requested again when the zoom changed after showRouteError
     * recorded it. Otherwise the stops, title and geometry replace the old ones and routeMode
     * ends.
     */
    public final void showRouteList(Vector sprites, Object[] data, String title) {
        if (TileMapView.getZoom() != this.routeZoom) {
            showRouteError();
            return;
        }
        this.routeMode = false;
        spriteList = sprites;
        this.storedZoom = lastZoom;
        this.queuedZoom = -1;
        this.routeData = data;
        this.title = title;
        cacheY = -1;
        cacheX = -1;
        cacheZoom = -1;
        addRouteMarkers();
        this.map.clearPendingOverlays();
        buildMainMenu();
    }

    /**
     * Enters routeMode, remembers the zoom and asks the owner for the route screen of the current
     * candidate.
     */
    public final void showRouteError() {
        this.routeMode = true;
        this.routeZoom = TileMapView.getZoom();
        this.owner.showScreen(AccountManager.getRouteCandidate());
    }

    public final void onGpsOutOfService() {
        gpsActive = false;
        setRouteVisible(false);
    }

    public final void endRouteMode() {
        gpsActive = false;
        routeMode = false;
        this.routePending = true;
    }

    public final void resumeRoute() {
        showRouteError();
    }

    /**
     * Leaves a hint state: returns to 254, restores the saved menu and forgets the overlay text.
     * ftuShown is cleared so a later state 255 shows the hint again.
     */
    private void finishRouteView() {
        TileMapView.bubbleState = 254;
        ftuShown = false;
        setCommands(this.softKeys);
        this.softKeys = null;
        this.overlayMode = 0;
        this.pendingText = null;
        GameCanvas.getInstance().markMenuDirty();
        GameCanvas.getInstance().repaintNow();
    }

    private void showRouteMessage() {
        TileMapView.bubbleState = 254;
        routeHinted = true;
        buildMainMenu();
    }

    /**
     * Key hook. While the zoom menu is open, digits 1..9 act as choosing the item with that number
     * and other keys are left unhandled. Otherwise the key goes to onPress and false is returned
     * so normal processing continues.
     */
    public final boolean matchesPrimary(int key, int type) {
        if (this.numpadActive) {
            int decodeKeyDigit;
            if ((decodeKeyDigit = CommonUtils.decodeKeyDigit(key)) >= 1 && decodeKeyDigit <= 9) {
                SeparatorWidget separatorWidget = new SeparatorWidget();
                separatorWidget.setNumber(CommonUtils.decodeKeyDigit(key));
                accepts(new ScrollContainer(), separatorWidget);
                return true;
            }
            return false;
        }
        onPress(key, type);
        return false;
    }

    /**
     * Overlay modes 3 to 6 offer an action on key 1 while the popup is shown.
     */
    private boolean isPoiActionActive() {
        if (this.overlayMode != 3 && this.overlayMode != 4 && this.overlayMode != 5 && this.overlayMode != 6) {
            return false;
        }
        return true;
    }

    /**
     * Keys 1, 3, 7 and 9 select the previous, next, first and last overlay; with no selection, any
     * key selects the current one. The result is written into slot 4 of the page argument, where
     * openMapView reads it back, so that argument must be an array of at least five slots.
     */
    private void selectPoi(int i) {
        hideRoute();
        if (this.map.selectedIndex == -1) {
            this.map.selectCurrent();
        } else {
            switch (i) {
                case 1:
                    this.map.selectPrevOverlay();
                    break;
                case 3:
                    this.map.selectNextOverlay();
                    break;
                case 7:
                    this.map.selectFirst();
                    break;
                case 9:
                    this.map.selectLast();
                    break;
                default:
                    break;
            }
        }
        Object[] objArr = (Object[]) BaseScreen.currentArg();
        objArr[4] = this.map.selectedIndex == -1 ? null : new Integer(this.map.selectedIndex);
        BaseScreen.setCurrentArg((Object) objArr);
        buildMainMenu();
    }

    /**
     * Key handling by bubble state. States 0, 1 and 254 turn direction types into held-key pans,
     * and type 8 opens the zoom menu except in state 1. Hint states 252 and 255 act on key 1 or 3
     * (embedded) or key 1 with an overlay action (POI map) and then dismiss the hint. Other keys:
     * in the embedded view digits step, show details or open screens; on the POI map type 8 opens
     * the selection or the zoom menu. Any Error is swallowed and the key reported as handled.
     */
    public final boolean onPress(int key, int type) {
        try {
            switch (TileMapView.bubbleState) {
                case 0:
                case 1:
                case 254:
                    if (type == 2) {
                        requestAction(4, false);
                        return true;
                    }
                    if (type == 1) {
                        requestAction(2, false);
                        return true;
                    }
                    if (type == 6) {
                        requestAction(64, false);
                        return true;
                    }
                    if (type == 5) {
                        requestAction(32, false);
                        return true;
                    }
                    if (type == 8 && TileMapView.bubbleState != 1) {
                        showZoomMenu();
                        return true;
                    }
                    break;
                case 252:
                case 255: {
                    int decodeKeyIndex = CommonUtils.decodeKeyIndex(key);
                    if (embeddedMode) {
                        if (decodeKeyIndex == 1) {
                            showTrafficDialog();
                        } else if (decodeKeyIndex == 3) {
                            showRouteError();
                        }
                        finishRouteView();
                        buildMainMenu();
                        return true;
                    }
                    if (isPoiActionActive() && decodeKeyIndex == 1) {
                        if (this.overlayMode == 3) {
                            showTrafficDialog();
                        } else if (this.overlayMode == 6) {
                            Object[] objArr = AccountManager.getRouteData();
                            // The route action runs only when slot 9 is absent or lacks bit 4.
                            if (objArr != null && (objArr[9] == null || (((Integer) objArr[9]).intValue() & 4) == 0)) {
                                showRouteOptions();
                            }
                        } else if (this.overlayMode == 5) {
                            showPoiDetails();
                        }
                    }
                    resetMap();
                    return true;
                }
                default:
                    break;
            }
            if (embeddedMode) {
                if (TileMapView.bubbleState == 252) {
                    if (type == 8) {
                        showRouteMessage();
                    }
                    return true;
                }
                if (TileMapView.bubbleState == 255) {
                    finishRouteView();
                    return true;
                }
                int decodeKeyDigit = CommonUtils.decodeKeyDigit(key);
                // Digits 1, 3, 7 and 9 step the selection. Toggling map mode off and on refreshes
                // an open detail overlay.
                if (decodeKeyDigit != 7 && decodeKeyDigit != 9 && decodeKeyDigit != 3 && decodeKeyDigit != 1) {
                    if (decodeKeyDigit == 0) {
                        if (this.map.selectedIndex >= 0 && this.map.detailsAvailable()) {
                            this.map.setMapMode(true);
                        }
                        return true;
                    }
                    if (decodeKeyDigit == 4) {
                        showRouteError();
                        return true;
                    }
                    if (decodeKeyDigit == 2) {
                        showTrafficDialog();
                        return true;
                    }
                    return true;
                }
                selectPoi(decodeKeyDigit);
                if (this.map.pendingOverlay != null) {
                    this.map.setMapMode(false);
                    this.map.setMapMode(true);
                }
                return true;
            }
            if (TileMapView.bubbleState == 255) {
                resetMap();
            }
            if (type != 8) {
                return true;
            }
            // With a selection, listener must be set; it receives this screen as the chosen item.
            if (this.map.selectedIndex >= 0) {
                rebuildCommands();
                this.listener.accepts(null, this);
            } else {
                showZoomMenu();
            }
            return true;
        } catch (Error e) {
            return true;
        }
    }

    /**
     * Keeps the previous state in bubbleStateSaved and forces state 1 so the menu gets the
     * selection variant.
     */
    private void navigateToPoi(int index) {
        hideRoute();
        this.redrawPending = false;
        TileMapView.bubbleStateSaved = TileMapView.bubbleState;
        TileMapView.bubbleState = 1;
        this.map.selectOverlay(index, true);
        rebuildCommands();
    }

    /**
     * Selects the overlay found by findVisibleIndex, falling back to the nearest overlay when that
     * index is negative.
     */
    private void navigateToSelected() {
        int selectedIndex;
        if ((selectedIndex = getSelectedPoiIndex()) < 0) {
            selectedIndex = getCurrentPoiIndexOrDefault();
        }
        this.map.selectOverlay(selectedIndex, true);
    }

    private int getSelectedPoiIndex() {
        return this.map.findVisibleIndex();
    }

    private int getCurrentPoiIndexOrDefault() {
        if (this.map != null) {
            return this.map.nearestOverlay();
        }
        return -1;
    }

    /**
     * Builds the embedded route menu, but only while the owner's screenState is 5 or 6. Next is
     * offered unless the last stop is selected, and previous only after the first stop; with no
     * selection, next appears and previous does not. Hidden commands bind keys 4 and 6 to zoom,
     * and 7 and 9 to the first and last stop.
     */
    public final void buildMainMenu() {
        if (this.owner.screenState != 5 && this.owner.screenState != 6) {
            return;
        }
        Vector vector = new Vector();
        if (this.map.selectedIndex != this.routeData.length - 1) {
            vector.addElement(this.nextCommand);
        }
        if (this.map.selectedIndex > 0) {
            vector.addElement(this.prevCommand);
        }
        vector.addElement(new GlyphCommand(TokenTable.tokenTable[807], 8, 0, -1));
        if (AppConfig.SupportsGPS && AccountManager.hasGps() && AccountManager.getRouteCandidate() != null) {
            vector.addElement(BaseScreen.commandForCode(1057));
        }
        vector.addElement(BaseScreen.commandForCode(806));
        vector.addElement(new GlyphCommand(TokenTable.tokenTable[621], buildNavCommands(true), 8, 0, -1));
        vector.addElement(new GlyphCommand(TokenTable.tokenTable[622], buildRouteCommands(), 8, 0, -1));
        vector.addElement(BaseScreen.commandForCode(66205));
        vector.addElement(new GlyphCommand("CMD_HIDDEN_LOCAL_ZOOM_IN", 8, 0, -1).setKeyCode(52).setAnchor(1));
        vector.addElement(new GlyphCommand("CMD_HIDDEN_LOCAL_ZOOM_OUT", 8, 0, -1).setKeyCode(54).setAnchor(1));
        vector.addElement(new GlyphCommand("CMD_HIDDEN_LOCAL_DD_ORIG", 8, 0, -1).setKeyCode(55).setAnchor(1));
        vector.addElement(new GlyphCommand("CMD_HIDDEN_LOCAL_DD_DEST", 8, 0, -1).setKeyCode(57).setAnchor(1));
        if (AppConfig.showExtraCommands) {
            vector.addElement(BaseScreen.commandForCode(670));
        }
        vector.addElement(BaseScreen.commandForCode(67108864));
        Command[] commandArr = new Command[vector.size()];
        vector.copyInto(commandArr);
        setCommands(commandArr);
        GameCanvas.getInstance().markMenuDirty();
    }

    public final int getSize() {
        return this.routeData.length;
    }

    /**
     * Pointer drag. Adds the movement since the last reported point, in component coordinates, to
     * the pending pan and wakes run(), which applies it with setPan. Example: a press at (100,100)
     * then a drag to (110,95) adds 10 and -5. pendingDelay is cleared so a held key does not keep
     * panning.
     */
    public final boolean onLongPress(int x, int y) {
        if (AppConfig.HasPointerDevice) {
            this.map.lastInteraction = System.currentTimeMillis();
            int i = y - this.posY;
            int i2 = x - this.posX;
            hideRoute();
            synchronized (this.stateLock) {
                this.pendingDx += i2 - this.lastX;
                this.pendingDy += i - this.lastY;
                this.lastY = i;
                this.lastX = i2;
                this.redrawPending = true;
                this.pendingDelay = 0;
                this.stateLock.notify();
            }
            return true;
        }
        return false;
    }

    /**
     * Pointer press. Records the start point for onLongPress, then selects the overlay under the
     * pointer, if there is one, switching to state 254 or 1 and rebuilding the menu.
     */
    public final boolean onHover(int x, int y) {
        if (AppConfig.HasPointerDevice) {
            this.map.lastInteraction = System.currentTimeMillis();
            int posY = y - this.posY;
            int posX = x - this.posX;
            this.lastX = posX;
            this.lastY = posY;
            int hitTest;
            if ((hitTest = this.map.hitTest(posX, posY)) == -1) {
                return true;
            }
            TileMapView.bubbleStateSaved = TileMapView.bubbleState;
            if (embeddedMode) {
                TileMapView.bubbleState = 254;
            } else {
                TileMapView.bubbleState = 1;
            }
            this.map.selectOverlay(hitTest, true);
            if (embeddedMode) {
                buildMainMenu();
            } else {
                rebuildCommands();
            }
            return true;
        }
        return false;
    }

    /**
     * Wraps every OK-type command (type 4) in a GlyphCommand that points back at this screen,
     * replacing entries in the caller's array in place; a null array is ignored.
     */
    public final void setCommands(Command[] commands) {
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i].getCommandType() == 4) {
                    commands[i] = new GlyphCommand(commands[i], -1);
                    ((GlyphCommand) commands[i]).tileInfo = this;
                }
            }
            super.setCommands(commands);
        }
    }

    public final boolean matchesSecondary(int key, int type) {
        return false;
    }

    /**
     * Returns the display width from ResourceConfig; getDeviceType below returns the display
     * height.
     */
    public static int getScreenWidth() {
        return ResourceConfig.displayWidth;
    }

    public static int getDeviceType() {
        return ResourceConfig.displayHeight;
    }
}
