package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The "ygo-local" screen (also called HostScreen): hosts the map (MapScreen over TileMapView)
 * and takes the text of the search box as a local search. Frame 0 shows the map: on the places
 * of its argument (an array of place records, [4] = {lat,lon}), on one address record
 * ([0] = {lat,lon}), or on the last view. Plain for now: the local result lists, place details
 * and directions belong to the local search and maps job (issue 12).
 */
public final class InputScreen extends BaseScreen {
    /** Title of the local search shown now; YGo passes it along with a new query. */
    public static String searchTitle = null;

    /** 5 and 6 while the route view (list, map) is shown. */
    public int screenState = 0;

    private MapScreen map;
    private int routeZoom = -1;

    public String getKey() {
        return "ygo-local";
    }

    public String getPath() {
        return TraceLog.startCode(12);
    }

    public String getState() {
        return TraceLog.endCode(12);
    }

    public String getHeader() {
        return null;
    }

    public String getTitle() {
        return this.map != null ? this.map.getTitle() : TokenTable.tokenTable[429];
    }

    public String getSubtitle() {
        return null;
    }

    public boolean matchesPage(Object[] frame, Object arg, boolean insert) {
        return false;
    }

    public boolean onFocusChanged(boolean gained) {
        return false;
    }

    public void enter(Object[] toFrame, Object arg, Object[] fromFrame, int msgCount,
            Object focus, int showHints, int direction) {
        if (arg instanceof Object[] && ((Object[]) arg).length == 5 && ((Object[]) arg)[1] instanceof String) {
            searchTitle = (String) ((Object[]) arg)[1];
        }
    }

    /**
     * Leaving the screen stops the map threads and keeps the last view and destination.
     */
    public void onEnter(Object[] frame) {
        if (this.map != null) {
            this.map.onDestroy();
            this.map = null;
        }
    }

    public UiComponent create(Object[] frame, Object arg) {
        if (this.map != null) {
            this.map.onDestroy();
        }
        this.map = new MapScreen(this);
        this.map.setBounds(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight - ResourceConfig.statusbarHeight - 20);
        Object[] places = null;
        double[] center = null;
        if (arg instanceof Object[]) {
            Object[] a = (Object[]) arg;
            if (CommonUtils.isValidAddress(a, true)) {
                String[] coords = (String[]) a[0];
                center = new double[] {Double.parseDouble(coords[0]), Double.parseDouble(coords[1])};
            } else if (a.length > 0 && a[0] instanceof Object[]) {
                places = a;
            }
        }
        String[] here = (String[]) AccountManager.getDefaultLocation()[0];
        this.map.listener = this;
        this.map.openMapView(new GeoPoint(here[0], here[1], -1), places, null, null, null, center);
        this.map.startMap(false);
        this.map.rebuildCommands();
        return this.map;
    }

    /**
     * Runs a local search: the query context ([0] text, [1] title, [2] "local") goes to the
     * search2 manager, near the user's location, and its results page opens.
     */
    public final void search(Object[] context) {
        if (context == null) {
            return;
        }
        if (context[3] == null && AccountManager.hasLocation()) {
            context[3] = AccountManager.copyLocation();
        }
        PageTagParser.getInstance(true).replaceParams(context);
        pushPageWith(makeFrame("ygo-frontpage", 1, 0), -1, context);
    }

    /**
     * The hidden ".ctl." query: unlocks the control commands once and rebuilds the map menu.
     */
    public final void unlockControls() {
        AccountManager.controlUnlocked = false;
        if (this.map != null) {
            this.map.rebuildCommands();
        }
    }

    /**
     * The user agreed to use GPS (attach dialog, "my location"): the map starts tracking.
     */
    public final void popDialog() {
        if (this.map != null && this.map.map != null) {
            this.map.map.restartTracking();
        }
    }

    /**
     * @return the frame the screen shows (3 results map, 17 place, 25 directions)
     */
    public final int getMode() {
        return this.frameId;
    }

    /**
     * Asks for the route again at the given zoom (the directions request is part of issue 12).
     */
    public final void navigateTo(int zoom) {
        this.routeZoom = zoom;
    }

    /**
     * Opens the map on the given place record.
     */
    public final void showScreen(Object[] place) {
        if (place != null) {
            pushPageWith(makeFrame("ygo-local", 0, 0), -1, place);
        }
    }

    public final void onMapReady() {
        GameCanvas.getInstance().repaintNow();
    }

    public final void onGpsStarted() {
        if (this.map != null) {
            this.map.rebuildCommands();
        }
    }

    public final void onGpsUnavailable() {
        if (this.map != null) {
            this.map.rebuildCommands();
        }
    }

    public static Command[] toCommandArray(Vector commands) {
        Command[] array = new Command[commands.size()];
        commands.copyInto(array);
        return array;
    }
}
