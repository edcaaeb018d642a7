package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.yahoo.go.app.YGo;

/**
 * The widget toolkit (ScrollContainer, UiComponent) as the screens use it, driven with keys on the weather
 * screen signed in as alice: its city rows take focus and open, and a list refilled in place forgets a focus
 * it no longer has. The tests run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetsTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof SessionState
                && index(SelectionItem.class, 0) != -1, 30000));
        ((TextInputField) page().getChild(index(TextInputField.class, 0))).setText("alice");
        ((TextInputField) page().getChild(index(TextInputField.class, 1))).setText("wonderland");
        ui(() -> BaseScreen.current().accepts(page(), page().getChild(index(SelectionItem.class, 0))));
        assertTrue("signed in", Phone.waitFor(() -> !(BaseScreen.current() instanceof SessionState), 20000));
    }

    @Test
    public void a_keysFocusACityRowAndOpenIt() throws Exception {
        openCities();
        // down onto the first city, then fire
        ui(() -> Phone.key(-2));
        assertTrue("a city row takes focus", page().getFocusedChild() != null && page().getFocusedChild().userObject instanceof String);
        String name = page().getFocusedChild().getText().split("\n")[0];
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
        // that city's page
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 50
                && name.equals(BaseScreen.current().getTitle()), 10000));
    }

    @Test
    public void b_aListRefilledInPlaceForgetsTheFocusItLost() throws Exception {
        openCities();
        ui(() -> BaseScreen.current().commandAction(page().getCommands2()[0], null)); // Add City
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 51 && index(TextInputField.class, 0) != -1, 5000));
        ((TextInputField) page().getChild(index(TextInputField.class, 0))).setText("spring");
        ui(() -> BaseScreen.current().accepts(page(), page().getChild(index(SelectionItem.class, 0))));
        assertTrue(Phone.waitFor(() -> index(RichText.class, 2) != -1, 10000));
        // down to the last city found and fire: the page is refilled in place with its loading line alone
        ui(() -> page().focusOn(page().getChild(index(RichText.class, 1))));
        ui(() -> Phone.key(-2));
        assertTrue(page().getFocusedChild().getText(), page().getFocusedChild() == page().getChild(index(RichText.class, 2)));
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
        // when the city is added, back on the cities, the one added first
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 0 && index(RichText.class, 0) != -1
                && page().getChild(index(RichText.class, 0)).getText().equals("Springfield has been added."), 10000));
        // and the keys move on that page
        ui(() -> Phone.key(-2));
        assertTrue("focus reached the cities page", UiComponent.focused == page() && page().getFocusedChild() instanceof RichText);
    }

    // ------------------------------------------------------------------ driving the phone

    /** Opens the saved cities of the weather screen and waits for their rows. */
    private static void openCities() throws Exception {
        ui(() -> {
            BaseScreen.popToRoot();
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-weather", 0, 0), -1);
        });
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof WeatherScreen && index(RichText.class, 3) != -1
                && page().getChild(index(RichText.class, 3)).userObject instanceof String, 10000));
    }

    private static ScrollContainer page() {
        return (ScrollContainer) YGo.navigationStack.getCurrentChild();
    }

    /** The index of the n-th item of a kind on the current page, or -1. */
    private static int index(Class<?> kind, int n) {
        UiComponent page = YGo.navigationStack.getCurrentChild();
        for (int i = 0; page != null && i < page.size(); i++) {
            if (kind.isInstance(page.getChild(i)) && n-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Runs on the UI thread, as key presses do, and waits for it. */
    private static void ui(Runnable r) throws Exception {
        final boolean[] done = {false};
        YGo.postToUi(() -> {
            try {
                r.run();
            } finally {
                done[0] = true;
            }
        });
        assertTrue(Phone.waitFor(() -> done[0], 5000));
    }
}
