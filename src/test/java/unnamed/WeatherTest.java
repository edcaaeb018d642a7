package unnamed;

import static unnamed.Phone.texts;
import static unnamed.Phone.items;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.yahoo.go.app.YGo;

/**
 * Weather (WeatherProvider, WeatherScreen) against the stand-in's weather provider, signed in as alice: one
 * city's days, the saved cities' forecasts, the account's cities and unit, city search and add (at most 10),
 * remove, the unit switch, and keys and Back over a long city list and a city's days. The tests run in name order
 * on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeatherTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
    }

    @Test
    public void a_cityPageShowsNowAndTheDaysBeforeTheWidgetRefresh() throws Exception {
        // as before the widget refresh (WeatherProvider.onTaskDone) loaded the manager
        WeatherProvider.getInstance(true).loaded = false;
        // Frame 50 is a city's page. The city id is passed along with it.
        ui(() -> BaseScreen.pushPageWith(BaseScreen.makeFrame("ygo-weather", 50, 0), -1, "USCA0987"));
        // a direct request made before the manager was loaded used to be dropped: the page waited forever
        assertTrue(Phone.waitFor(() -> texts().contains("Fair 58°F"), 10000));
        assertEquals("San Francisco", BaseScreen.current().getTitle());
        List<String> t = texts();
        assertTrue(t.toString(), t.containsAll(Arrays.asList("Today", "Fair 61°F 49°F", "Partly Cloudy 60°F 48°F",
                "Humidity 77% Pressure 30.05 in", "Sunrise 07:12 Sunset 16:51")));
        // Empties the page stack, so the next step starts from its own open().
        ui(() -> BaseScreen.popAll());
    }

    @Test
    public void b_savedCitiesShowTheirForecasts() throws Exception {
        open();
        assertTrue(Phone.waitFor(() -> texts().contains("Miami\nSunny 79°F"), 10000));
        assertTrue(texts().containsAll(Arrays.asList("New York\nMostly Cloudy 45°F", "Chicago\nCloudy 34°F",
                "San Francisco\nFair 58°F", "Miami\nSunny 79°F")));
        // Four saved cities, which later steps count on.
        assertEquals(4, WeatherProvider.getInstance(true).getCities().length);
    }

    @Test
    public void c_accountCitiesAndUnitComeFirstAndSetTheUnits() throws Exception {
        // metric here, the account (alice: °F, San Francisco) says otherwise when the manager loads it
        YGo.instance.setTabsEnabled(true, false);
        TreeNode node = request(n -> WeatherProvider.getInstance(true).loadUnit(n, true));
        // Slot 0 is what a successful request leaves. A failed add leaves 11 (see
        // f_addThatFailsLeavesTheCities).
        assertEquals(0, node.slot);
        assertFalse("°F, as the account's unit", YGo.instance.tabsEnabled);
        // The account's cities in the account's order, with San Francisco first.
        assertArrayEquals(new String[] {"USCA0987", "USNY0996", "USIL0225", "USFL0316"},
                WeatherProvider.getInstance(true).getCities());
    }

    @Test
    public void d_searchFindsCitiesAndAddingOneShowsItsForecast() throws Exception {
        open();
        searchFor("spring");
        assertTrue(Phone.waitFor(() -> texts().contains("Springfield, MO, US"), 10000));
        // Exactly three matches, in this order, and nothing else on the page.
        assertEquals(Arrays.asList("Springfield, IL, US", "Springfield, MA, US", "Springfield, MO, US"), texts());
        select(link("USMA0407"));
        // back on the cities, the one added first
        assertTrue(Phone.waitFor(() -> texts().contains("Springfield\nPartly Cloudy 38°F"), 10000));
        assertEquals(0, BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()));
        // The confirmation is the first text on the cities page.
        assertEquals("Springfield has been added.", texts().get(0));
        // A new city goes to the front of the list.
        assertEquals("USMA0407", WeatherProvider.getInstance(true).getCities()[0]);
        // the weather card of the carousel lists it
        Object[] card = WidgetManager.getInstance().getWidget("ygo-weather").subItems;
        // The card's third entry is an array holding a frame at index 2 and the city id at index
        // 3. Its frame opens the city page (frame 50).
        assertEquals("USMA0407", ((Object[]) card[2])[3]);
        assertEquals(50, BaseScreen.frameIdOf((Object[]) ((Object[]) card[2])[2]));
    }

    @Test
    public void e_searchWithoutMatchShowsTheMessage() throws Exception {
        open();
        searchFor("atlantis");
        assertTrue(Phone.waitFor(() -> texts().contains(TokenTable.tokenTable[539]), 10000));
    }

    @Test
    public void f_addThatFailsLeavesTheCities() throws Exception {
        String[] before = WeatherProvider.getInstance(true).getCities();
        // a city the stand-in does not know: the forecasts come back without it
        TreeNode node = request(n -> WeatherProvider.getInstance(true).addCity(n, "XXXX0000"));
        // The cities stay as they were: the unknown id is not added.
        assertEquals(11, node.slot);
        assertArrayEquals(before, WeatherProvider.getInstance(true).getCities());
    }

    @Test
    public void g_noMoreThanTenCities() throws Exception {
        // 4 saved cities + Springfield from d_ + these 5 = 10, which is the limit.
        String[] more = {"USMA0046", "USWA0395", "USCA0638", "USTX0617", "UKXX0085"};
        for (String id : more) {
            assertEquals(0, request(n -> WeatherProvider.getInstance(true).addCity(n, id)).slot);
        }
        assertEquals(10, WeatherProvider.getInstance(true).getCities().length);
        open();
        searchFor("tokyo");
        assertTrue(Phone.waitFor(() -> link("JAXX0085") != null, 10000));
        select(link("JAXX0085"));
        // An eleventh city is refused with a message, and the count stays at 10.
        assertTrue(Phone.waitFor(() -> texts().get(0).startsWith("You can have up to 10 cities"), 5000));
        assertEquals(10, WeatherProvider.getInstance(true).getCities().length);
    }

    @Test
    public void h_removeDropsTheCity() throws Exception {
        open();
        assertTrue(Phone.waitFor(() -> link("UKXX0085") != null, 10000));
        select(link("UKXX0085"));
        assertTrue(Phone.waitFor(() -> "London".equals(BaseScreen.current().getTitle()), 10000));
        // On a city's page, command 0 removes the city and returns to the cities (frame 0).
        command(0);
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 0 && link("USMA0046") != null, 10000));
        assertTrue(link("UKXX0085") == null);
        assertFalse(Arrays.asList(WeatherProvider.getInstance(true).getCities()).contains("UKXX0085"));
    }

    @Test
    public void i_unitSwitchConvertsTheFigures() throws Exception {
        open();
        assertTrue(Phone.waitFor(() -> texts().contains("Miami\nSunny 79°F"), 10000));
        command(1);
        assertTrue(YGo.instance.tabsEnabled);
        // 79°F is 26.1°C and 45°F is 7.2°C, rounded to 26 and 7.
        assertTrue(Phone.waitFor(() -> texts().contains("Miami\nSunny 26°C"), 10000));
        assertTrue(texts().contains("New York\nMostly Cloudy 7°C"));
        command(1);
        assertFalse(YGo.instance.tabsEnabled);
        assertTrue(Phone.waitFor(() -> texts().contains("Miami\nSunny 79°F"), 10000));
    }

    @Test
    public void j_keysReachTheLastCityAndTheEndOfItsPageAndBackLeavesThem() throws Exception {
        open();
        // After h_removeDropsTheCity there are nine cities, so the last one lies below the first
        // screen.
        String[] cities = WeatherProvider.getInstance(true).getCities();
        String lastCity = cities[cities.length - 1];
        assertTrue(Phone.waitFor(() -> link(lastCity) != null, 10000));
        // Down to the last of the nine cities, below the first screen, and fire: its page
        for (int i = 0; i < 40 && ((ScrollContainer) page()).getFocusedChild() != link(lastCity); i++) {
            ui(() -> Phone.key(-2));
        }
        assertTrue("Down reaches the last city", ((ScrollContainer) page()).getFocusedChild() == link(lastCity));
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 50 && texts().contains("Today"), 10000));
        // Down scrolls the city's days to their end
        ScrollContainer days = (ScrollContainer) page();
        // Scrolls until the bottom of the view reaches the end of the content, with at most 40
        // presses.
        for (int i = 0; i < 40 && days.scrollOffset + days.viewportHeight < days.contentHeight; i++) {
            ui(() -> Phone.key(-2));
        }
        // Content taller than the view proves there was something to scroll.
        assertTrue("Down reaches the last day", days.contentHeight > days.viewportHeight
                && days.scrollOffset + days.viewportHeight >= days.contentHeight);
        // Back (the right soft key) returns to the cities, then to the carousel
        ui(() -> Phone.key(MenuScreen.rightKeyCode));
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 0 && link(lastCity) != null, 10000));
        ui(() -> Phone.key(MenuScreen.rightKeyCode));
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof CarouselScreen, 10000));
    }

    // ------------------------------------------------------------------ driving the phone

    /** Opens the cities page of the weather screen (from the home carousel). */
    private static void open() throws Exception {
        ui(() -> {
            // Goes back to the root first, so every open() starts from the carousel whatever page
            // the last step left.
            BaseScreen.popToRoot();
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-weather", 0, 0), -1);
        });
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof WeatherScreen, 5000));
    }

    /** Menu "Add City", then the text and Search. */
    private static void searchFor(String text) throws Exception {
        command(0);
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 51, 5000));
        ((TextInputField) items(TextInputField.class).get(0)).setText(text);
        select(items(SelectionItem.class).get(0));
    }

    /** Runs a request of WeatherProvider on a node of its own and waits for its end. */
    private static TreeNode request(java.util.function.Consumer<TreeNode> call) throws Exception {
        // An array, so the lambda can set the flag.
        final boolean[] done = {false};
        // the node holds its listener weakly: keep it here
        LoadListener listener = (n, status, url) -> done[0] = true;
        TreeNode node = TreeNode.createNodeWithCallback(0, listener);
        ui(() -> call.accept(node));
        assertTrue(Phone.waitFor(() -> done[0], 10000));
        // Keeps the listener reachable until the end, so the node's weak reference is not cleared
        // while the request runs.
        assertTrue(listener != null);
        return node;
    }

    private static UiComponent page() {
        return YGo.navigationStack.getCurrentChild();
    }

    /** The page's command chosen in the options menu with the keys. */
    private static void command(int index) throws Exception {
        // Chooses the command by its label, through the options menu as a user would.
        MapsTest.choose(page().getCommands2()[index].getLabel());
    }

    /** The link of a city id on the cities page or the search page, or null. */
    private static UiComponent link(String id) {
        for (UiComponent c : items(RichText.class)) {
            Object o = c.userObject;
            // A link's userObject is either the city id itself or an array whose first element is
            // the id.
            if (id.equals(o) || (o instanceof Object[] && id.equals(((Object[]) o)[0]))) {
                return c;
            }
        }
        return null;
    }

    /** Moves the focus down to the item with the keys and fires on it. */
    private static void select(UiComponent item) throws Exception {
        ScrollContainer list = (ScrollContainer) page();
        // Down is pressed at most as many times as the list has items. The assert below catches an
        // item that was never reached.
        for (int i = 0; i < list.size() && list.getFocusedChild() != item; i++) {
            ui(() -> Phone.key(-2));
        }
        assertEquals(item, list.getFocusedChild());
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
    }

    /** Runs on the UI thread, as key presses do, and waits for it. */
    private static void ui(Runnable r) throws Exception {
        Phone.onUi(r);
    }
}
