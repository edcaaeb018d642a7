/*
 * Drives the running phone program through its local search and map pages, touching the UI only
 * through the event-thread runner and simulated key presses. Class setup writes a file of GPS
 * fixes and wraps each of the gateway's three tile-host routes, so every tile request is recorded
 * in the shared tiles vector before it is served. It then signs in. Before each test the focus is
 * restored and all frames are popped, so every test opens the map itself from the home state.
 * Helpers focus and fire on rows, walk menus by label, wait for map frames, and inspect the
 * recorded requests and the painted pixels.
 */
package unnamed;

import static unnamed.Phone.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.yahoo.go.app.YGo;

import gateway.Gateway;

/**
 * Local search and maps in the running program, signed in as alice, against the stand-in's
 * search2 places and map tile hosts: local search -> list -> map of the places; pan, zoom, map type and
 * traffic fetch the tiles they need; browsing places; directions drawn as a route; GPS through the
 * JSR-179 stand-in; the last view kept.
 */
public class MapsTest {
    /** The tile requests the stand-in received: host, z and xy of each. */
    static final Vector tiles = new Vector();
    /**
     * Temporary file of GPS fixes; its path goes into the ygo.gps.file property, and the GPS test
     * expects the map to reach the third fix's latitude.
     */
    static File gps;

    @BeforeClass
    public static void signIn() throws Exception {
        gps = File.createTempFile("fixes", ".txt");
        gps.deleteOnExit();
        // Each line holds one fix: latitude, longitude, then the speed and heading described
        // below.
        FileWriter w = new FileWriter(gps);
        // 10 m/s heading north-east, one fix a second
        w.write("37.3700,-122.0400,10,45\n37.3710,-122.0390,10,45\n37.3720,-122.0380,10,45\n37.3730,-122.0370,10,45\n");
        // Closing flushes the fixes to disk, so the whole file is there when the program reads it.
        w.close();
        // Set before signIn starts the program, so the program sees the path from its start.
        System.setProperty("ygo.gps.file", gps.getPath());
        // Starts the gateway once per JVM and points the http proxy properties at its loopback
        // port.
        Gateway gateway = Phone.gateway();
        for (final String host : new String[] {"road.geosrv.example", "sat.geosrv.example", "flow.geosrv.example"}) {
            // One-element holder that the lambda captures, so the wrapper can call the route it
            // replaces.
            final Gateway.Route[] inner = {null};
            // Looked up before addRoute overwrites the same key; looked up afterwards, it would
            // return the wrapper itself, and each request would recurse forever.
            inner[0] = route(gateway, "host:" + host);
            gateway.addRoute("host:" + host, (g, exchange, account, query) -> {
                // Records host, z, xy and t of every tile request; fetched and fetchedTile match
                // on the first three.
                tiles.addElement(new String[] {host, query.get("z"), query.get("xy"), query.get("t")});
                // Hands the request on, so the program still gets its tile.
                inner[0].handle(g, exchange, account, query);
            });
        }
        Phone.signIn("alice", "wonderland");
        // Every test opens the local widget, so sign-in is only useful if that widget is present.
        assertTrue(WidgetManager.hasWidget("ygo-local"));
    }

    /** The route the gateway has for a prefix (the stand-in's own tile host). */
    private static Gateway.Route route(Gateway gateway, String prefix) throws Exception {
        // Reads Gateway's private routes map by reflection; a prefix with no route gives null.
        java.lang.reflect.Field f = Gateway.class.getDeclaredField("routes");
        f.setAccessible(true);
        return (Gateway.Route) ((Map) f.get(gateway)).get(prefix);
    }

    @Before
    public void home() throws Exception {
        // Runs on the event thread and waits; the tests also call it mid-test to close the map,
        // which saves the last view and lets idle tiles be stored.
        ui(() -> {
            YGo.instance.restoreFocus();
            BaseScreen.popAllFrames(0);
        });
    }

    @Test
    public void localSearchListsPlacesAndOpensTheMapOnThem() throws Exception {
        MapScreen map = openMap();
        search("coffee");
        // Three rows must appear; the fourth check below then proves no extra kind of place
        // slipped in.
        assertTrue("the places found are listed", Phone.waitFor(() -> find("3. ") != null, 10000));
        assertNull("no place of another kind", find("4."));
        // The rows are joined because the order of the three places is not asserted.
        String listed = find("1. ").getText() + find("2. ").getText() + find("3. ").getText();
        assertTrue(listed, listed.indexOf("Java Joe's Coffee") >= 0 && listed.indexOf("Morning Brew Coffee House") >= 0
                && listed.indexOf("Bean Counter Cafe") >= 0);

        // Row text is kept before picking, since the list page is replaced by the map.
        String second = find("2. ").getText();
        pick("2. ");
        // Picking opens a new MapScreen in frame 17 rather than reusing the one opened first.
        MapScreen results = waitMap(17);
        assertTrue(results != map);
        assertEquals("all the places are on the map", 3, results.map.overlayCount());
        // selectedIndex counts from 0, so row "2. " is index 1.
        assertEquals("the chosen place is selected (argument [4])", 1, results.map.selectedIndex);
        // Row text is "2. " followed by the name, which is element 1 of the selected place's data.
        assertTrue(second.startsWith("2. " + results.getSelectedData()[1]));
        PixelPoint p = results.map.geoToScreen(results.getSelectedPoint());
        // Strict bounds: a point on the edge pixel counts as out of view.
        assertTrue("the chosen place is in view", p.x > 0 && p.x < results.width && p.y > 0 && p.y < results.height);
        assertTrue("the tiles of the view arrive", Phone.waitFor(() -> tilesLoaded(results), 10000));
    }

    @Test
    public void findNearbyListsCategoriesAndSearchesOne() throws Exception {
        ui(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-local", 3, 0), -1));
        assertTrue("the categories of the places", Phone.waitFor(() -> find("Coffee") != null && find("Parks") != null, 10000));
        pick("Pizza");
        assertTrue(Phone.waitFor(() -> find("1. ") != null && find("2. ") != null, 10000));
        assertTrue(find("1. ").getText().indexOf("Pizz") >= 0 && find("2. ").getText().indexOf("Pizz") >= 0);
        assertNull(find("3. "));
    }

    @Test
    public void panZoomMapTypeAndTrafficFetchTheirTiles() throws Exception {
        MapScreen map = openMap();
        assertTrue(Phone.waitFor(() -> tilesLoaded(map), 10000));
        // x0 is the tile column of the top-left grid cell; a larger x after panning means the grid
        // moved east.
        int x0 = map.map.tiles[0][0].owner.x;
        int zoom = TileMapView.getZoom();
        dismissHint(map);
        // Cleared so that only the requests caused by panning and zooming are matched below.
        tiles.removeAllElements();
        // right, held until the map has moved by more than a tile
        GameCanvas.getInstance().keyPressed(-4);
        boolean shifted = Phone.waitFor(() -> map.map.tiles[0][0].owner.x > x0, 8000);
        GameCanvas.getInstance().keyReleased(-4);
        assertTrue("panning east shifts the grid", shifted);
        // The new column is the last one of the grid; fetched matches its x within the request's
        // xy value.
        assertTrue("and fetches the column that comes into view", Phone.waitFor(() -> fetched("road", zoom, map.map.tiles[map.map.tileCols - 1][1].owner.x), 10000));
        assertTrue(Phone.waitFor(() -> tilesLoaded(map), 10000));

        key('4'); // the hidden zoom-in command
        // A lower zoom number is closer in: pressing '4' from zoom z must give z - 1.
        assertTrue("zoom in", Phone.waitFor(() -> TileMapView.getZoom() == zoom - 1, 5000));
        // x of -1 means any column at the new zoom.
        assertTrue("fetches the tiles of the new zoom", Phone.waitFor(() -> fetched("road", zoom - 1, -1) && tilesLoaded(map), 10000));

        // Commands are sent straight to commandAction, with null as the displayable.
        ui(() -> map.commandAction(BaseScreen.commandForCode(1088), null));
        // After command 1088 the map type is mode 1, and the same value must be saved in the
        // account settings.
        assertEquals("satellite", 1, MapScreen.transportMode);
        assertEquals("the map type is kept", 1, AccountManager.getTransportMode());
        assertTrue("aerial tiles from the satellite host", Phone.waitFor(() -> fetched("sat", zoom - 1, -1), 10000));
        ui(() -> map.commandAction(BaseScreen.commandForCode(1087), null));
        assertEquals(0, AccountManager.getTransportMode());

        ui(() -> map.commandAction(BaseScreen.commandForCode(1071), null));
        // The overlay flag is kept in storage as Boolean.TRUE under Map.traf.overlay.
        assertTrue("traffic on, and kept", MapScreen.isTrafficOverlayOn() && Boolean.TRUE.equals(Storage.get("Map.traf.overlay")));
        assertTrue("the traffic layer over the map", Phone.waitFor(() -> fetched("flow", zoom - 1, -1), 10000));
        ui(() -> map.commandAction(BaseScreen.commandForCode(1070), null));
        assertFalse(MapScreen.isTrafficOverlayOn());
    }

    @Test
    public void browsingPlacesSelectsNextPreviousAndShowsDetails() throws Exception {
        openMap();
        search("pizza");
        assertTrue(Phone.waitFor(() -> find("2. ") != null, 10000));
        // Skips the "1. " prefix (3 characters) and keeps the next nine characters of the name,
        // looked for in the details text.
        String first = find("1. ").getText().substring(3, 12);
        pick("1. ");
        MapScreen map = waitMap(17);
        assertEquals(0, map.map.selectedIndex);
        dismissHint(map);
        // '3' selects the next place and '1' the previous one.
        key('3');
        assertTrue("next place", Phone.waitFor(() -> map.map.selectedIndex == 1, 5000));
        key('1');
        assertTrue("previous place", Phone.waitFor(() -> map.map.selectedIndex == 0, 5000));
        key(-5); // fire on the selected place: its details
        assertTrue("details", Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog, 5000));
        AlertDialog details = (AlertDialog) YGo.getCurrentScreen();
        String text = "";
        // Joins the text of every child, so the name may sit in any row of the dialog.
        for (int i = 0; i < details.size(); i++) {
            text += details.getChild(i).getText();
        }
        // Matches the phone row by its number prefix.
        UiComponent phone = find(details, "408-555-01");
        assertTrue(text, text.indexOf(first) >= 0 && phone != null);
        // the phone number: a call, asked first ("Close Yahoo! Go when calling 408-555-01..?") as YGo.dialPhone does
        for (int i = 0; i < details.size() && details.getFocusedChild() != phone; i++) {
            key(-2);
        }
        key(-5);
        // A second AlertDialog, distinct from the details dialog, asks before dialling.
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog && YGo.getCurrentScreen() != details, 5000));
        assertNotNull(find(YGo.getCurrentScreen(), "Close Yahoo! Go when calling " + phone.getText() + "?"));
        // The right soft key answers the question; no screen should then be left over the map.
        key(MenuScreen.softKeyRightCode);
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() == null, 5000));
        choose(TokenTable.tokenTable[806]); // Close Map: the home carousel
        assertTrue(Phone.waitFor(() -> "ygo-carousel".equals(BaseScreen.currentKey()), 5000));
    }

    @Test
    public void directionsToAPlaceDrawTheRoute() throws Exception {
        openMap();
        search("taqueria");
        assertTrue(Phone.waitFor(() -> find("1. Taqueria del Sol") != null, 10000));
        pick("1. Taqueria del Sol");
        // The hint must go first, or the soft key press would only dismiss it.
        dismissHint(waitMap(17));
        // A submenu entry, then its entry; this opens the route view as frame 25.
        choose(TokenTable.tokenTable[622], TokenTable.tokenTable[1319]);
        MapScreen route = waitMap(25);
        assertTrue(MapScreen.embeddedMode);
        assertEquals("start, turn, arrival", 3, route.map.overlayCount());
        assertTrue("tiles", Phone.waitFor(() -> tilesLoaded(route), 10000));
        // More than 40 pixels in the route colour count as a drawn route.
        assertTrue("the route is drawn in its colour", Phone.waitFor(() -> routePixels(route) > 40, 5000));

        // maneuvers: 3 next, 1 previous, 9 last, 7 first; the page keeps the one shown (argument [4])
        dismissHint(route);
        // The first '3' lands on maneuver 0, so no maneuver is selected when the route opens.
        key('3');
        assertTrue("the first maneuver", Phone.waitFor(() -> route.map.selectedIndex == 0, 5000));
        key('3');
        assertTrue("next maneuver", Phone.waitFor(() -> route.map.selectedIndex == 1, 5000));
        // Element 4 of the page argument holds the shown maneuver as an Integer.
        assertEquals(new Integer(1), ((Object[]) BaseScreen.currentArg())[4]);
        key('1');
        assertTrue("previous maneuver", Phone.waitFor(() -> route.map.selectedIndex == 0, 5000));
        key('9');
        assertTrue("last maneuver", Phone.waitFor(() -> route.map.selectedIndex == 2, 5000));
        key('7');
        assertTrue("first maneuver", Phone.waitFor(() -> route.map.selectedIndex == 0, 5000));

        int zoom = TileMapView.getZoom();
        // Pixel count at the current zoom; zooming out must leave fewer, but still some.
        int before = routePixels(route);
        ui(() -> route.showZoomMenu());
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof ScrollContainer, 5000));
        ScrollContainer menu = (ScrollContainer) YGo.getCurrentScreen();
        UiComponent out = null;
        for (int i = 0; i < menu.size(); i++) {
            // The entry numbered 101 is taken as zoom out; the assertion after accepting confirms
            // the zoom grows by one.
            if (menu.getChild(i).getNumber() == 101) {
                out = menu.getChild(i);
            }
        }
        // Copied into a final local so the lambda can use it.
        UiComponent zoomOut = out;
        // The entry is accepted directly instead of through key presses.
        ui(() -> route.accepts(menu, zoomOut));
        assertEquals(zoom + 1, TileMapView.getZoom());
        assertTrue("zooming out cuts the route again for the new zoom",
                Phone.waitFor(() -> routePixels(route) > 0 && routePixels(route) < before, 5000));
    }

    @Test
    public void directionsFromOnePlaceToAnotherGoFromTheFirst() throws Exception {
        openMap();
        search("coffee");
        assertTrue(Phone.waitFor(() -> find("1. Java Joe's Coffee") != null, 10000));
        pick("1. Java Joe's Coffee");
        MapScreen map = waitMap(17);
        dismissHint(map);
        // This menu choice makes the selected place the start; '3' then moves the selection to the
        // destination.
        choose(TokenTable.tokenTable[622], TokenTable.tokenTable[239]);
        key('3');
        assertTrue(Phone.waitFor(() -> map.map.selectedIndex == 1, 5000));
        // Element 1 of the selected data is the destination's name, used in the last step's text.
        String to = (String) map.getSelectedData()[1];
        choose(TokenTable.tokenTable[622], TokenTable.tokenTable[1319]);
        MapScreen route = waitMap(25);
        // The route steps sit at element 6 of element 2 of the page argument; each step's text is
        // its element 2.
        Object[] steps = (Object[]) ((Object[]) ((Object[]) BaseScreen.currentArg())[2])[6];
        assertEquals("Start at 120 S Murphy Ave, head west", ((Object[]) steps[0])[2]);
        assertEquals("Arrive at " + to, ((Object[]) steps[steps.length - 1])[2]);
        assertTrue("the route is drawn", Phone.waitFor(() -> routePixels(route) > 40, 10000));
        // the right soft key leaves the route view for the places map, and that map for its list
        dismissHint(route);
        key(MenuScreen.softKeyRightCode);
        dismissHint(waitMap(17));
        key(MenuScreen.softKeyRightCode);
        // Frame 3 of the local widget is the results list.
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 3, 5000));
    }

    @Test
    public void aPlaceOfTheLocalCardOpensItsDirections() throws Exception {
        // Home (#), then the Local card's fourth entry, "Directions To Here": the places nearby (WidgetManager's entry)
        key('#');
        // '#' goes home; the wait is for the home controller to be the current child.
        assertTrue(Phone.waitFor(() -> YGo.navigationStack.getCurrentChild() instanceof AppController, 5000));
        ui(() -> AppController.selectWidget(WidgetManager.getInstance().indexOfVisibleWidget("ygo-local")));
        // Four downs move from the top to the card's fourth entry.
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> find("Sunnyvale City Hall") != null, 10000));
        // titled by the heading of its content; the nearest place, the first row below it
        assertEquals("Places Nearby", BaseScreen.current().getDisplayTitle());
        // Child 2 is the first place below the heading.
        String name = ((RichText) ((ScrollContainer) YGo.navigationStack.getCurrentChild()).getChild(2)).getText();
        pick(name);
        waitMap(25);
        assertTrue(MapScreen.embeddedMode);
        Object[] steps = (Object[]) ((Object[]) ((Object[]) BaseScreen.currentArg())[2])[6];
        // The last step reads "Arrive at " plus the name; substring(10) drops those ten
        // characters.
        assertTrue(name, name.startsWith(((String) ((Object[]) steps[steps.length - 1])[2]).substring(10)));
    }

    @Test
    public void aSearchRunsNearTheViewShown() throws Exception {
        MapScreen map = openMap();
        GeoPoint seen = panUp(map);
        search("coffee");
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 3, 10000));
        // The page argument's element 3 holds the search centre; its first String[] is latitude,
        // then longitude.
        Object[] near = (Object[]) ((Object[]) BaseScreen.currentArg())[3];
        // 1e-4 degrees is about 11 m of latitude.
        assertEquals(seen.latitude, Double.parseDouble(((String[]) near[0])[0]), 1e-4);
        assertEquals(seen.longitude, Double.parseDouble(((String[]) near[0])[1]), 1e-4);
    }

    /** Moves the loaded map up twice with the keys; the centre it shows then. */
    private static GeoPoint panUp(MapScreen map) throws Exception {
        assertTrue(Phone.waitFor(() -> tilesLoaded(map), 10000));
        dismissHint(map);
        key(-1); // up
        key(-1);
        // A redraw request shows the keys moved the map; the pause lets the move settle before the
        // centre is read.
        assertTrue(Phone.waitFor(() -> map.redrawPending, 5000));
        Thread.sleep(500);
        return map.map.centerGeo();
    }

    @Test
    public void aLongResultsPageScrollsToItsLastPlaceAndBackLeavesIt() throws Exception {
        openMap();
        // A single letter matches enough places to fill ten or more rows.
        search("e");
        assertTrue(Phone.waitFor(() -> find("10. ") != null, 10000));
        ScrollContainer page = (ScrollContainer) YGo.navigationStack.getCurrentChild();
        UiComponent last = page.getChild(page.size() - 1);
        // At most 50 presses, so a focus that never reaches the last row ends in the assertion,
        // not a hang.
        for (int i = 0; i < 50 && page.getFocusedChild() != last; i++) {
            key(-2);
        }
        assertEquals("the last place takes the focus", last, page.getFocusedChild());
        // Scrolled and bottom edge visible: posY + height must not pass scrollOffset + height of
        // the page.
        assertTrue("and is scrolled into view", page.scrollOffset > 0 && last.posY + last.height <= page.scrollOffset + page.height);
        key(MenuScreen.softKeyRightCode);
        // The right soft key returns to the map in frame 0.
        waitMap(0);
    }

    @Test
    public void gpsFixesMoveMyLocationAfterConsent() throws Exception {
        MapScreen map = openMap();
        // openMap already answered the first-use notice, which leaves this key stored.
        assertEquals("the first-use GPS notice was answered once, under its own key", Boolean.TRUE, Storage.get("Map.gps.ftu_dlg"));
        // Consent is reset so that the menu entry must ask again.
        AccountManager.setGpsConsent(false);
        choose(TokenTable.tokenTable[622], "Find My Location");
        assertTrue("the consent dialog", Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog, 5000));
        assertFalse("no fix before consent", ListenerRegistry.isRunning());
        AlertDialog dialog = (AlertDialog) YGo.getCurrentScreen();
        // retryItem is the dialog's accepting answer.
        ui(() -> dialog.accepts(dialog, AlertDialog.retryItem));
        assertTrue("the answer is stored", AccountManager.gpsAccepted());
        // 37.3720 is the third fix, reached only while fixes keep arriving.
        assertTrue("my location follows the fixes", Phone.waitFor(() -> map.focusPoint != null
                && Math.abs(map.focusPoint.latitude - 37.3720) < 1e-6, 10000));
        assertTrue(ListenerRegistry.isRunning());
        String title = map.getTitle();
        // 10 m/s × 3600 s ÷ 1609.344 m per mile ≈ 22.4 mph, shown as 22.
        assertTrue("the title shows the speed (10 m/s = 22 mph): " + title, title.indexOf("22") >= 0);

        // the map follows my location, then GPS goes off (the entries say so)
        dismissHint(map);
        choose(TokenTable.tokenTable[622], "Follow My Location");
        // Following my location sets routeVisible.
        assertTrue(map.routeVisible);
        choose(TokenTable.tokenTable[622], "Turn Off My Location");
        assertFalse("GPS off", ListenerRegistry.isRunning());
        assertTrue("and kept off for the next map", MapScreen.isAutoGpsDisabled());
    }

    @Test
    public void theLastViewIsKeptWhenTheMapCloses() throws Exception {
        MapScreen map = openMap();
        GeoPoint seen = panUp(map);
        int zoom = TileMapView.getZoom();
        // Closing the map saves its view: latitude as a String in element 0, zoom as an Integer in
        // element 2.
        home();
        Object[] view = AccountManager.getSavedLocation();
        assertNotNull(view);
        assertEquals(seen.latitude, Double.parseDouble((String) view[0]), 1e-4);
        assertEquals(new Integer(zoom), view[2]);
        MapScreen again = openMap();
        // The reopened centre may differ a little, hence the looser 1e-3 tolerance.
        assertEquals("the map opens where it was left", seen.latitude, again.map.centerGeo().latitude, 1e-3);
        assertEquals(zoom, TileMapView.getZoom());
    }

    @Test
    public void tilesAreKeptInRmsAndReadBackFromIt() throws Exception {
        MapScreen map = openMap();
        assertTrue(Phone.waitFor(() -> tilesLoaded(map), 10000));
        // A tile's name is also its storage key.
        ImageHolder tile = map.map.tiles[1][1];
        String name = tile.name;
        // Tiles are written only once the map is idle, hence the 15 s wait.
        assertTrue("written to RMS once the map is idle", Phone.waitFor(() -> Storage.get(name) instanceof byte[], 15000));
        home();
        // Cleared so that only requests made after reopening are checked.
        tiles.removeAllElements();
        MapScreen again = openMap();
        assertTrue(Phone.waitFor(() -> tilesLoaded(again), 10000));
        assertEquals(name, again.map.tiles[1][1].name);
        // The tile's owner x and y locate it at the current zoom.
        assertFalse("the kept tile is not asked for again", fetchedTile(TileMapView.getZoom(), tile.owner.x, tile.owner.y));
    }

    // ---------------------------------------------------------------- helpers

    private static MapScreen openMap() throws Exception {
        // Frame 0 of the local widget is the plain map.
        ui(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-local", 0, 0), -1));
        MapScreen map = waitMap(0);
        // the first-use GPS notice, or the offer to use GPS: not now
        for (int i = 0; i < 3 && YGo.getCurrentScreen() instanceof AlertDialog; i++) {
            AlertDialog dialog = (AlertDialog) YGo.getCurrentScreen();
            ui(() -> dialog.accepts(dialog, AlertDialog.backItem));
        }
        return map;
    }

    private static MapScreen waitMap(int frame) throws Exception {
        // The page, frame number and child must all agree, so a map from an earlier frame does not
        // match.
        assertTrue("ygo-local frame " + frame, Phone.waitFor(() -> BaseScreen.current() instanceof InputScreen
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == frame
                && YGo.navigationStack.getCurrentChild() instanceof MapScreen, 10000));
        return (MapScreen) YGo.navigationStack.getCurrentChild();
    }

    private static void dismissHint(MapScreen map) throws Exception {
        // the first-use hint (255) and the route hint (252) go with a key press
        for (int i = 0; i < 2 && (TileMapView.bubbleState == 255 || TileMapView.bubbleState == 252); i++) {
            int state = TileMapView.bubbleState;
            key(-5);
            // The wait's result is ignored; the loop condition checks again.
            Phone.waitFor(() -> TileMapView.bubbleState != state, 2000);
        }
    }

    /**
     * Only visible cells count; a grid with no visible cell counts as loaded.
     */
    private static boolean tilesLoaded(MapScreen map) {
        TileMapView v = map.map;
        for (int c = 0; c < v.tileCols; c++) {
            for (int r = 0; r < v.tileRows; r++) {
                ImageHolder t = v.tiles[c][r];
                if (t.visible && t.image == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A tile request to the host (road/sat/flow) at the zoom (and, if x >= 0, for a tile of column x). */
    private static boolean fetched(String host, int zoom, int x) {
        for (int i = 0; i < tiles.size(); i++) {
            String[] t = (String[]) tiles.elementAt(i);
            // xy is searched as underscore-separated "x,y" pairs: with xy "12,7_13,7" and x 13,
            // "_13," is found, while x 3 finds no "_3,".
            if (t[0].startsWith(host) && t[1].equals(Integer.toString(zoom))
                    && (x < 0 || ("_" + t[2]).indexOf("_" + x + ",") >= 0)) {
                return true;
            }
        }
        return false;
    }

    /** A road tile request for the tile x,y at the zoom. */
    private static boolean fetchedTile(int zoom, int x, int y) {
        for (int i = 0; i < tiles.size(); i++) {
            String[] t = (String[]) tiles.elementAt(i);
            // Both sides are padded with "_", so the pair x,y must match in full.
            if (t[0].startsWith("road") && t[1].equals(Integer.toString(zoom)) && ("_" + t[2] + "_").indexOf("_" + x + "," + y + "_") >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Paints the map and counts the pixels in the route's colour. */
    private static int routePixels(MapScreen map) throws Exception {
        // Array holder so the UI lambda can write the count.
        final int[] count = {0};
        ui(() -> {
            // Paints the screen into an offscreen image of the map's size.
            Image img = Image.createImage(map.width, map.height);
            Graphics g = img.getGraphics();
            map.paint(g);
            int[] rgb = new int[map.width * map.height];
            img.getRGB(rgb, 0, map.width, 0, 0, map.width, map.height);
            for (int i = 0; i < rgb.length; i++) {
                // Only the low 24 bits are compared, so alpha is ignored.
                if ((rgb[i] & 0xffffff) == 8650752) {
                    count[0]++;
                }
            }
        });
        return count[0];
    }

    private static void search(String query) throws Exception {
        // The search command opens a page whose first child is the query box.
        ui(() -> YGo.instance.handleCommand(YGo.searchCommand));
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof ScrollContainer, 5000));
        VoiceTextField box = (VoiceTextField) ((ScrollContainer) YGo.getCurrentScreen()).getChild(0);
        ui(() -> {
            box.setText(query);
            YGo.instance.submitInput();
        });
    }

    static void ui(Runnable r) throws Exception {
        // Waits up to 10 s and rethrows whatever the code threw as an AssertionError.
        Phone.onUi(r);
    }

    static void key(int code) throws Exception {
        ui(() -> Phone.key(code));
    }

    /** Opens the options menu with the left soft key and chooses its entries (a submenu, then its entry) with Down and fire. */
    static void choose(String... labels) throws Exception {
        key(MenuScreen.softKeyLeftCode);
        UiComponent before = null;
        for (String label : labels) {
            // The last menu left is remembered, so the wait is for a newly opened submenu.
            UiComponent shown = before;
            assertTrue(Phone.waitFor(() -> GameCanvas.getInstance().pendingScreen instanceof ScrollContainer
                    && GameCanvas.getInstance().pendingScreen != shown, 5000));
            ScrollContainer menu = (ScrollContainer) GameCanvas.getInstance().pendingScreen;
            // At most one press per entry; the 100 ms pause lets each focus move land.
            for (int i = 0; i < menu.size() && !label.equals(labelOf(menu.getFocusedChild())); i++) {
                key(-2);
                Thread.sleep(100);
            }
            assertEquals(label, labelOf(menu.getFocusedChild()));
            before = menu;
            key(-5);
        }
    }

    /** The label of a menu entry (an entry that opens a submenu holds its command). */
    private static String labelOf(UiComponent entry) {
        return entry.userObject instanceof Command ? ((Command) entry.userObject).getLabel() : entry.getText();
    }

    /** Moves the focus down to the item, as the user does with the keys, and fires on it. */
    static void pick(String text) throws Exception {
        UiComponent item = find(text);
        assertNotNull("no item " + text, item);
        ScrollContainer page = (ScrollContainer) YGo.navigationStack.getCurrentChild();
        // The row's index among the page's children is compared with focusIndex.
        int index = page.indexOf2(item);
        for (int i = 0; i < page.size() && page.focusIndex != index; i++) {
            key(-2);
        }
        assertEquals("the row takes the focus", index, page.focusIndex);
        key(-5);
    }
}
