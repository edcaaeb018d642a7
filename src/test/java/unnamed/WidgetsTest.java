package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.yahoo.go.app.YGo;

/**
 * The widget toolkit (ScrollContainer, UiComponent) as a screen uses it, driven with keys on the weather screen
 * signed in as alice: its city rows take focus and open, and a list refilled in place forgets the focus it had.
 * The tests run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetsTest {
    /**
     * All tests share this one sign-in and the state each test leaves behind, which is why they
     * run in name order.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
    }

    @Test
    public void a_keysFocusACityRowAndOpenIt() throws Exception {
        openCities();
        // down onto the first city (past the banner above it, if one is shown), then fire: that city's page
        for (int i = 0; i < 3 && page().getFocusedChild() != row(0); i++) {
            Phone.onUi(() -> Phone.key(-2));
        }
        assertTrue("a city row takes focus", page().getFocusedChild() == row(0));
        // Read before firing, because the city page opened next is matched by its title against
        // this first line.
        String name = row(0).getText().split("\n")[0];
        Phone.onUi(() -> Phone.key(MenuScreen.fireKeyCode));
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 50
                && name.equals(BaseScreen.current().getTitle()), 10000));
    }

    @Test
    public void b_aListRefilledInPlaceForgetsTheFocusItHad() throws Exception {
        // Test a leaves a city page open, so the stack is reset before the cities are pushed
        // again.
        Phone.onUi(() -> BaseScreen.popToRoot());
        openCities();
        Phone.onUi(() -> BaseScreen.current().commandAction(page().getCommands2()[0], null)); // Add City
        // More than one child means the page has been filled, so the scan below can find its input
        // field.
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 51 && page().size() > 1, 5000));
        int field = 0;
        while (!(page().getChild(field) instanceof TextInputField)) {
            field++;
        }
        ((TextInputField) page().getChild(field)).setText("spring");
        // This assumes the search control is the child right after the field.
        UiComponent search = page().getChild(field + 1);
        Phone.onUi(() -> BaseScreen.current().accepts(page(), search));
        assertTrue(Phone.waitFor(() -> row(2) != null, 10000));
        // down to the last city found and fire: the page is refilled in place with its loading line alone
        Phone.onUi(() -> page().focusOn(row(1)));
        Phone.onUi(() -> Phone.key(-2));
        assertTrue(page().getFocusedChild() == row(2));
        Phone.onUi(() -> Phone.key(MenuScreen.fireKeyCode));
        // added: back on the cities, where the keys move (the stale focus of the search page used to throw there)
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 0 && row(0) != null
                && "Springfield has been added.".equals(row(0).getText()), 10000));
        Phone.onUi(() -> Phone.key(-2));
        // Focus must now sit on the refilled cities page itself. A component left over from the
        // search page would fail this.
        assertTrue("focus reached the cities page", UiComponent.focused == page() && page().getFocusedChild() == row(1));
    }

    @Test
    public void c_updateNeverLeavesStaleWeatherData() throws Exception {
        // This is the settings page that interval() works on.
        Phone.onUi(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-yahoo", 142, 0), -1));
        interval(-1);
        // the stored forecasts are old: opening the weather screen leaves them
        Object[] data = (Object[]) Storage.get("weather.data8");
        // The array is changed in place, so the checks below can tell by identity whether the
        // store was rewritten.
        data[0] = new Long(1);
        Storage.put("weather.data8", data, 17);
        openCities();
        // Three seconds give a fetch time to happen, since there is nothing to wait for when none
        // should.
        Thread.sleep(3000);
        assertTrue(Storage.get("weather.data8") == data && ((Long) data[0]).longValue() == 1);
        // every 30 minutes: the next open fetches them anew
        Phone.onUi(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-yahoo", 142, 0), -1));
        interval(30);
        openCities();
        // Any fetch stores a new array, so identity alone shows a refresh.
        assertTrue(Phone.waitFor(() -> Storage.get("weather.data8") != data, 10000));
    }

    @Test
    public void d_aRemovedPromoWidgetStaysRemovedAndRestoreDefaultsBringsItBack() throws Exception {
        Phone.onUi(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-frontpage", 0, 0), -1));
        Phone.onUi(() -> Phone.key('*'));
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 1, 10000));
        // This is the list command whose confirmation, below, removes the weather widget.
        SignInTest.listCommand("ygo-weather", TokenTable.tokenTable[759]);
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog, 5000));
        Phone.onUi(() -> Phone.key(MenuScreen.fireKeyCode));
        // This is the gateway's live account state. It is read while the client changes it.
        Map<String, Object> alice = Phone.gateway.account("alice").state;
        // Removal must show both on the phone and in the set the gateway keeps for the account.
        assertTrue(Phone.waitFor(() -> !WidgetManager.hasWidget("ygo-weather") && !set(alice).containsKey("ygo-weather"), 10000));
        // OK on the message that says so
        assertTrue(Phone.waitFor(() -> BaseScreen.dialog != null && BaseScreen.dialog.getData() instanceof int[], 5000));
        Phone.onUi(() -> Phone.key(MenuScreen.fireKeyCode));
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() == null, 5000));
        // a start asks for the set after its session info, with the account's promo widgets: weather stays removed
        Object session = alice.get("fr.lastSession");
        Phone.onUi(() -> YGo.dispatchStatus(true, null, false));
        assertTrue(Phone.waitFor(() -> alice.get("galleryservice.session") != null
                && !alice.get("galleryservice.session").equals(session), 10000));
        // One second lets the set answer reach the phone before the negative check, which has
        // nothing to wait for.
        Thread.sleep(1000);
        assertFalse(WidgetManager.hasWidget("ygo-weather") || set(alice).containsKey("ygo-weather"));
        // Restore Defaults: the account's default set, on the stand-in and the phone
        SignInTest.listCommand("ygo-frontpage", TokenTable.tokenTable[764]);
        assertTrue(Phone.waitFor(() -> WidgetManager.hasWidget("ygo-weather") && Boolean.TRUE.equals(set(alice).get("ygo-weather")), 10000));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> set(Map<String, Object> state) {
        return (Map<String, Boolean>) state.get("galleryservice.set");
    }

    /** Fires the interval item of the settings page until it shows the given interval. */
    private static void interval(int minutes) throws Exception {
        // Each select steps the setting once. Six tries bound the loop, and the assert after it
        // reports a value that was never reached.
        for (int i = 0; i < 6 && YGo.instance.refreshInterval != minutes; i++) {
            assertTrue(Phone.waitFor(() -> Phone.find("Update") != null, 5000));
            SettingsExitTest.select(Phone.find("Update").getText());
        }
        assertEquals(minutes, YGo.instance.refreshInterval);
    }

    /** Opens the saved cities of the weather screen and waits for their rows. */
    private static void openCities() throws Exception {
        Phone.onUi(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-weather", 0, 0), -1));
        // A fourth text item holding a String user object means the saved city rows have arrived.
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof WeatherScreen && row(3) != null
                && row(3).userObject instanceof String, 10000));
    }

    private static ScrollContainer page() {
        return (ScrollContainer) YGo.navigationStack.getCurrentChild();
    }

    /** The n-th text item of the current page, or null. */
    private static UiComponent row(int n) {
        UiComponent page = YGo.navigationStack.getCurrentChild();
        for (int i = 0; page != null && i < page.size(); i++) {
            // The post-decrement counts only RichText children. For example, row(1) skips the
            // first RichText and returns the second.
            if (page.getChild(i) instanceof RichText && n-- == 0) {
                return page.getChild(i);
            }
        }
        return null;
    }
}
