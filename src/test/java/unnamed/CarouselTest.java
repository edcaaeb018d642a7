package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.yahoo.go.app.YGo;

/**
 * The home carousel, the app menu and managing widgets (CarouselScreen frame 1), on the running program
 * signed in as alice against the stand-in's galleryservice.
 */
public class CarouselTest {

    /**
     * Signs in once for the whole class; each test then starts from the carousel's first frame.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
        assertTrue(atCarousel(0));
    }

    @Before
    public void home() throws Exception {
        // The stack is cleared first, so a screen left open by an earlier test cannot take the
        // first key.
        YGo.clearStackAndHome();
        assertTrue(Phone.waitFor(() -> atCarousel(0), 5000));
    }

    @Test
    public void carouselMovesBetweenWidgetsOpensOneAndTheAppMenuLeadsHome() throws Exception {
        // Taken before any key is pressed, so the card that opens can be checked against the list
        // as it was shown.
        MenuItem[] visible = WidgetManager.getInstance().getVisibleWidgets();
        AppController.selectWidget(0);
        // Key 3 moves one card on and key 1 one card back: from card 0, the presses 3, 3, 1 end on
        // card 1.
        key(Canvas.KEY_NUM3);
        key(Canvas.KEY_NUM3);
        key(Canvas.KEY_NUM1);
        // the second card is shown: fire opens its screen
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> visible[1].itemKey.equals(BaseScreen.currentKey()), 5000));

        // the options menu of a widget screen: More {Front Page, Add Widgets, Feedback, Exit}, Search, Home
        Command[] menu = menu();
        // A ClassCastException here means the More entry is no longer a GlyphCommand with
        // sub-commands.
        GlyphCommand more = (GlyphCommand) find(menu, TokenTable.tokenTable[104]);
        assertNotNull(find(menu, TokenTable.tokenTable[59]));
        assertNotNull(find(menu, TokenTable.tokenTable[102]));
        assertEquals(4, more.subCommands.length);
        assertEquals(TokenTable.tokenTable[105], more.subCommands[0].getLabel());

        // Add Widgets (*) is the widget list, Home (#) the carousel again
        key('*');
        // Frame 1 of the carousel screen is the widget list, reached with '*' from a widget
        // screen.
        assertTrue(Phone.waitFor(() -> atCarousel(1), 5000));
        key('#');
        assertTrue(Phone.waitFor(() -> atCarousel(0), 5000));
        // the start widget is chosen by its place among the shown widgets (hidden ones before it don't count);
        // down to its third sub-item (Compose), fire opens that page, Widget Home (5) the widget's first page
        AppController.selectWidget(WidgetManager.getInstance().indexOfVisibleWidget("ygo-mail"));
        key(-2);
        key(-2);
        key(-2);
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> atFrame("ygo-mail", 4), 5000));
        key('5');
        assertTrue(Phone.waitFor(() -> atFrame("ygo-mail", 0), 5000));
        // Front Page opens the front page
        command(more.subCommands[0]);
        assertTrue(Phone.waitFor(() -> "ygo-frontpage".equals(BaseScreen.currentKey()), 5000));
    }

    @Test
    public void showingAndRemovingAWidgetChangesTheCarouselTheStoredSetAndTheAccountsSet() throws Exception {
        openWidgetList();
        // The test expects sports hidden and horoscopes present at the start. Both changes persist
        // in the account's state, so a second run against the same state finds them already made.
        assertFalse(isVisible("ygo-sports"));
        focus("ygo-sports");
        command(find(menu(), TokenTable.tokenTable[762]));
        // The account's set is written on the gateway, so it is awaited before the carousel and
        // storage are checked.
        assertTrue(Phone.waitFor(() -> Boolean.TRUE.equals(serverSet().get("ygo-sports")), 5000));
        assertTrue(isVisible("ygo-sports"));
        // Element 5 of the widget's stored entry turns TRUE once the widget is shown.
        assertEquals(Boolean.TRUE, ((Object[]) storedSet().get("ygo-sports"))[5]);

        focus("ygo-horoscopes");
        command(find(menu(), TokenTable.tokenTable[759]));
        assertTrue("confirm dialog", Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog, 5000));
        // Remembered by identity, so the answer dialog that follows can be told apart from this
        // confirmation.
        AlertDialog before = BaseScreen.dialog;
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> answered(before), 5000));
        assertFalse(WidgetManager.hasWidget("ygo-horoscopes"));
        assertFalse(serverSet().containsKey("ygo-horoscopes"));
        assertFalse(storedSet().containsKey("ygo-horoscopes"));
        assertEquals(null, WidgetManager.getInstance().getWidget("ygo-horoscopes"));
    }

    @Test
    public void aRemoveTheGatewayRefusesKeepsTheWidget() throws Exception {
        openWidgetList();
        // With the key already gone from the account's set, the gateway refuses the later remove.
        serverSet().remove("ygo-entertainment");
        focus("ygo-entertainment");
        command(find(menu(), TokenTable.tokenTable[759]));
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog, 5000));
        AlertDialog before = BaseScreen.dialog;
        key(MenuScreen.fireKeyCode);
        // the answer is told, and the widget stays
        assertTrue(Phone.waitFor(() -> answered(before), 5000));
        // After the refusal the widget is still in WidgetManager and in the stored set.
        assertTrue(WidgetManager.hasWidget("ygo-entertainment"));
        assertTrue(storedSet().containsKey("ygo-entertainment"));
    }

    @Test
    public void aWidgetUpdateCheckFetchesTheListAndKeepsItForTheNextLoad() throws Exception {
        // Cleared, so the value awaited below can only come from this check.
        Storage.remove("wm.widgets.update");
        Vector received = new Vector();
        received.addElement(new Object[] {"ygo-weather"});
        WidgetManager.getInstance().checkWidgetUpdate(received);
        assertTrue(Phone.waitFor(() -> Storage.get("wm.widgets.update") != null, 5000));
        Hashtable update = (Hashtable) Storage.get("wm.widgets.update");
        // The kept update lists the same widget keys as the account's set, not just the one widget
        // passed in.
        assertEquals(serverSet().keySet(), new java.util.HashSet(java.util.Collections.list(update.keys())));
    }

    /** Presses a key on the UI thread, where the phone delivers key events and request results. */
    private static void key(int code) throws Exception {
        onUi(() -> Phone.key(code));
    }

    /** Chooses an entry of the options menu, as MenuScreen does. */
    private static void command(Command c) throws Exception {
        onUi(() -> GameCanvas.getInstance().commandAction(c, GameCanvas.getInstance()));
    }

    private static void onUi(Runnable r) throws Exception {
        Phone.onUi(r);
    }

    /** The answer to an add or remove has been shown: a new dialog of the carousel, its data the frame id. */
    private static boolean answered(AlertDialog before) {
        // An int[] as data marks the answer dialog; the confirmation captured earlier is excluded
        // by identity.
        AlertDialog d = BaseScreen.dialog;
        return d != null && d != before && d.getData() instanceof int[];
    }

    private static boolean atCarousel(int frame) {
        return atFrame("ygo-carousel", frame);
    }

    private static boolean atFrame(String key, int frame) {
        Object[] f = BaseScreen.getCurrentFrame();
        return key.equals(BaseScreen.frameKey(f)) && BaseScreen.frameIdOf(f) == frame;
    }

    private static void openWidgetList() throws Exception {
        // Fire first opens a widget screen, because Add Widgets ('*') is an entry of a widget
        // screen's menu.
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> !atCarousel(0), 5000));
        key('*');
        assertTrue(Phone.waitFor(() -> atCarousel(1), 5000));
    }

    /** The entries of the options menu, as GameCanvas.rebuildMenu makes them. */
    private static Command[] menu() {
        return YGo.buildCommandList(((UiComponent) GameCanvas.getInstance().currentScreen).getCommands2());
    }

    /**
     * Unlike find in MailTest, this does not search sub-commands, and a missing label fails at
     * once.
     */
    private static Command find(Command[] commands, String label) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] != null && label.equals(commands[i].getLabel())) {
                return commands[i];
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Moves the focus of the widget list down to the row of a widget. */
    private static void focus(String key) throws Exception {
        // At most 30 presses: the first 15 go down (-2), the rest up (-1).
        for (int i = 0; i < 30; i++) {
            UiComponent row = ((ScrollContainer) YGo.navigationStack.getCurrentChild()).getFocusedChild();
            if (row != null && row.getData() instanceof MenuItem && key.equals(((MenuItem) row.getData()).itemKey)) {
                return;
            }
            key(i < 15 ? -2 : -1);
        }
        throw new AssertionError("no row for " + key);
    }

    private static boolean isVisible(String key) {
        MenuItem[] visible = WidgetManager.getInstance().getVisibleWidgets();
        for (int i = 0; i < visible.length; i++) {
            if (key.equals(visible[i].itemKey)) {
                return true;
            }
        }
        return false;
    }

    private static Hashtable storedSet() {
        return (Hashtable) Storage.get("wm.widgets");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> serverSet() {
        // The unchecked cast assumes the gateway keeps this state as a Map from widget key to
        // Boolean.
        return (Map<String, Boolean>) Phone.gateway.account("alice").state.get("galleryservice.set");
    }
}

