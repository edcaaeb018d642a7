package unnamed;

import static unnamed.Phone.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.yahoo.go.app.YGo;

/**
 * Search and the front page in the running program, signed in as alice, against the stand-in's
 * search2/frontpage provider: the search box, results, paging, the word history, links into other widgets,
 * the front page and its preferences, keys and Back on the results, the content of a server widget's item.
 */
public class SearchTest {

    /**
     * All tests share alice's session. Preferences changed by a test are put back before it ends.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
    }

    @Before
    public void frontPage() throws Exception {
        // Before each test the front page is opened afresh from a known focus and an empty frame
        // stack.
        ui(() -> {
            YGo.instance.restoreFocus();
            BaseScreen.popAllFrames(0);
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-frontpage", 0, 0), -1);
        });
        assertTrue("the front page shows its sections", Phone.waitFor(() -> find("Top Searches") != null, 10000));
    }

    @Test
    public void typedQueryShowsResultsPagesOnAndJoinsTheHistory() throws Exception {
        search("coffee");
        assertTrue(Phone.waitFor(() -> find("Web (12)") != null, 10000));
        assertNotNull(find("Coffee - Wikipedia"));
        assertTrue("news stories that match", Phone.waitFor(() -> find("Coffee Prices Reach a Ten-Year High") != null, 10000));
        assertTrue("places that match", Phone.waitFor(() -> find("Java Joe's Coffee") != null, 10000));
        // The results page shows only the first entries of each section.
        assertNull("the results page shows the first entries of a section", find("Home Coffee Roasting Basics"));

        // a section's own page: the first chunk of 9, then the next one, asked with fetchPage (mode 1)
        pick(TokenTable.tokenTable[104] + ": Web");
        // Web has 12 results, so the section's pages run 1 to 9 and 10 to 12.
        assertTrue(Phone.waitFor(() -> find("Web 1-9 / 12") != null && find("How Decaf Coffee Is Made") != null,
                10000));
        pick("10-12 >");
        assertTrue(Phone.waitFor(() -> find("Web 10-12 / 12") != null, 10000));
        assertNotNull(find("French Press Coffee Guide"));
        assertNull(find("Coffee - Wikipedia"));
        pick("< 1-9");
        // There is no wait here on purpose: a refetch would leave the title missing at this
        // moment.
        assertNotNull("a page seen before comes from the cache, at once", find("Web 1-9 / 12"));

        // a second query, then both in the drop-down of the search box
        search("pizza");
        assertTrue(Phone.waitFor(() -> find("Pizza Dough Recipe") != null, 10000));
        VoiceTextField box = openBox();
        // the empty box's Options hold the history entry, under its label
        assertEquals("Search History", box.getCommands()[0].getLabel());
        // The left key opens Options, and Fire runs its first command, Search History.
        ui(() -> Phone.key(MenuScreen.leftKeyCode));
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
        assertTrue(Phone.waitFor(() -> box.popupShown, 5000));
        // The newest query comes first.
        assertEquals("pizza", box.suggestionList.getChild(0).getText());
        assertEquals("coffee", box.suggestionList.getChild(1).getText());
    }

    @Test
    public void emptyQueryIsSentAndFindsNothing() throws Exception {
        VoiceTextField box = openBox();
        ui(() -> {
            box.setText("");
            YGo.instance.submitInput(); // the fire key on an empty box starts voice search instead
        });
        assertTrue(Phone.waitFor(() -> BaseScreen.current().frameId == 1
                && find(TokenTable.tokenTable[539]) != null, 10000));
        // An empty query is kept as the empty string.
        assertEquals("", PageTagParser.getInstance(true).getQuery());
    }

    @Test
    public void resultLinksOpenTheNewsStoryAndANewSearch() throws Exception {
        search("coffee prices");
        assertTrue(Phone.waitFor(() -> find("Coffee Prices Reach a Ten-Year High") != null, 10000));
        pick("Coffee Prices Reach a Ten-Year High");
        assertTrue("view_news opens the story in the news widget", Phone.waitFor(() ->
                "ygo-news".equals(BaseScreen.currentKey()) && find("Arabica coffee futures rose to their highest level in ten years.") != null,
                10000));

        // a top search of the front page runs that search (search_content)
        ui(() -> BaseScreen.popAll());
        frontPage();
        pick("sunnyvale");
        assertTrue(Phone.waitFor(() -> find("City of Sunnyvale") != null, 10000));
        assertEquals("sunnyvale", PageTagParser.getInstance(true).getQuery());
    }

    @Test
    public void frontPagePreferenceHidesASectionAndClearsTheStoredFrontPage() throws Exception {
        assertNotNull(find("Sports"));
        assertNotNull("the front page is kept (sfp)", Storage.get("sfp"));
        pick("Edit front page");
        assertTrue("getpreferences (mode 6)", Phone.waitFor(() -> find("[x] Sports") != null, 10000));
        pick("[x] Sports");
        assertTrue("setpreference (mode 7), then the preferences again", Phone.waitFor(() -> find("[ ] Sports") != null,
                10000));
        // Storage.get returns null once the preference action has cleared sfp.
        assertNull("an action clears the stored front page", Storage.get("sfp"));
        frontPage();
        assertNull(find("Sports"));
        assertNotNull(find("Markets"));
        pick("Edit front page");
        assertTrue(Phone.waitFor(() -> find("[ ] Sports") != null, 10000));
        // Sports is switched back on, so the other tests still find it.
        pick("[ ] Sports");
        assertTrue(Phone.waitFor(() -> find("[x] Sports") != null, 10000));
    }

    @Test
    public void keysReachTheLastEntryOfTheResultsAndBackLeaves() throws Exception {
        search("coffee");
        assertTrue(Phone.waitFor(() -> find("Bean Counter Cafe") != null, 10000));
        // Down until the last entry of the page, far below its first screen (the page is rebuilt as answers come)
        for (int i = 0; i < 80 && !lastFocused(); i++) {
            ui(() -> Phone.key(-2));
        }
        assertTrue("Down reaches the last entry", lastFocused());
        // Back (the right soft key) returns to the front page
        ui(() -> Phone.key(MenuScreen.rightKeyCode));
        assertTrue(Phone.waitFor(() -> BaseScreen.current().frameId == 0 && find("Top Searches") != null, 10000));
        // A second Back leaves the front page itself.
        ui(() -> Phone.key(MenuScreen.rightKeyCode));
        assertTrue("and the front page to the carousel", Phone.waitFor(() -> BaseScreen.current() instanceof CarouselScreen, 10000));
    }

    @Test
    public void serverWidgetItemShowsItsOwnContent() throws Exception {
        // the Daily item of Horoscopes, as the carousel opens it: its frame with its data (the item's key and path)
        Object[] daily = (Object[]) WidgetManager.getInstance().getWidget("ygo-horoscopes").subItems[0];
        assertEquals("Daily", daily[0]);
        ui(() -> BaseScreen.pushPageWith((Object[]) daily[2], -1, daily[3]));
        assertTrue(Phone.waitFor(() -> find("Daily Horoscopes") != null, 10000));
        assertNull("not the front page", find("Top Stories"));
        pick("Pisces");
        assertTrue(Phone.waitFor(() -> find("Trust the quiet feeling you had this morning.") != null, 10000));
        ui(() -> Phone.key(MenuScreen.rightKeyCode));
        assertTrue(Phone.waitFor(() -> BaseScreen.current().frameId == 0 && find("Aries") != null, 10000));
    }

    @Test
    public void aServerWidgetOpensItsFirstItemFromTheWidgetListAndFromItsCard() throws Exception {
        // Add Widgets (*), down to Horoscopes, Show on Home, then Open: the item the stand-in's data indents
        ui(() -> Phone.key('*'));
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof CarouselScreen && BaseScreen.current().frameId == 1, 10000));
        for (int i = 0; i < 30 && !focusedWidget("ygo-horoscopes"); i++) {
            // Down for the first 15 presses, then Up, so the widget is found above or below the
            // starting focus.
            int code = i < 15 ? -2 : -1;
            ui(() -> Phone.key(code));
        }
        MapsTest.choose(TokenTable.tokenTable[762]);
        assertTrue(Phone.waitFor(() -> WidgetManager.getInstance().indexOfVisibleWidget("ygo-horoscopes") >= 0, 10000));
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
        assertTrue(Phone.waitFor(() -> "ygo-horoscopes".equals(BaseScreen.currentKey()) && find("Daily Horoscopes") != null, 10000));
        // Home (#), Left to its card; OK there with no item chosen opens the same item, not the front page
        ui(() -> Phone.key('#'));
        assertTrue(Phone.waitFor(() -> YGo.navigationStack.getCurrentChild() instanceof AppController, 5000));
        // selectedIndex is a private static field, so it is read through reflection with a null
        // target.
        java.lang.reflect.Field shown = AppController.class.getDeclaredField("selectedIndex");
        shown.setAccessible(true);
        for (int i = 0; i < 20 && shown.getInt(null) != WidgetManager.getInstance().indexOfVisibleWidget("ygo-horoscopes"); i++) {
            // Left, up to 20 times, until the Horoscopes card is selected.
            ui(() -> Phone.key(-3));
        }
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
        assertTrue(Phone.waitFor(() -> "ygo-horoscopes".equals(BaseScreen.currentKey()) && find("Daily Horoscopes") != null, 10000));
        assertNull("not the front page", find("Top Stories"));
    }

    // ------------------------------------------------------------------ helpers

    private static boolean focusedWidget(String key) {
        UiComponent row = ((ScrollContainer) YGo.navigationStack.getCurrentChild()).getFocusedChild();
        // True only for a row whose data is a MenuItem with that key.
        return row != null && row.getData() instanceof MenuItem && key.equals(((MenuItem) row.getData()).itemKey);
    }

    /** Runs on the UI thread and waits for it. */
    static void ui(Runnable r) throws Exception {
        Phone.onUi(r);
    }

    /** Selects an item of the current page as a user does: Down until it has the focus, then the fire key. */
    static void pick(String text) throws Exception {
        // Fails at once with the item's name if it is missing, instead of after 80 presses.
        assertNotNull("no item " + text, find(text));
        // Only Down is pressed, so the item must lie below the current focus.
        for (int i = 0; i < 80 && !focused(text); i++) {
            ui(() -> Phone.key(-2));
        }
        assertTrue("Down reaches " + text, focused(text));
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
    }

    private static boolean focused(String text) {
        UiComponent item = find(text);
        return item != null && ((ScrollContainer) YGo.navigationStack.getCurrentChild()).getFocusedChild() == item;
    }

    private static boolean lastFocused() {
        ScrollContainer page = (ScrollContainer) YGo.navigationStack.getCurrentChild();
        // Compares the focus with the last focusable child, counting back from the end of the
        // page.
        return page.getFocusedChild() != null && page.focusIndex == page.prevFocusable(page.size() - 1);
    }

    /** Opens the search box with the hot key of the Search entry of the Options menu (0) and returns its field. */
    static VoiceTextField openBox() throws Exception {
        // '0' is pressed again, up to 5 times, until the box's screen shows.
        for (int i = 0; i < 5 && !(YGo.getCurrentScreen() instanceof ScrollContainer); i++) {
            ui(() -> Phone.key('0'));
            Phone.waitFor(() -> YGo.getCurrentScreen() instanceof ScrollContainer, 1000);
        }
        assertTrue("the search box opens", YGo.getCurrentScreen() instanceof ScrollContainer);
        // The text field is the first child of the box's screen.
        return (VoiceTextField) ((ScrollContainer) YGo.getCurrentScreen()).getChild(0);
    }

    /** Types a query in the search box and submits it (Search, the fire key). */
    static void search(String query) throws Exception {
        VoiceTextField box = openBox();
        ui(() -> box.setText(query));
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
    }
}
