package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.yahoo.go.app.YGo;

import gateway.Gateway;

/**
 * Sign in, session and account in the running program against the stand-in: the sign-in page of a
 * fresh start (SessionState), SessionManager mode 2, DgwClient.login, the /dgw/fr/* replies, a 401 bringing the
 * sign-in page back, sign-out, a start while signed out and the welcome page. The steps build on each other, in name
 * order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    @Test
    public void a_signInPageRefusesEmptyFieldAndWrongPasswordThenSignsIn() throws Exception {
        // Starts a fresh phone, so this step must run first. Every later step relies on the
        // session and pages it leaves behind.
        Phone.start();
        assertTrue("sign-in page", Phone.waitFor(() -> page(112) != null, 30000));

        // An empty password is refused before any sign-in, so no session starts.
        submit(page(112), "alice", "");
        assertEquals("Please enter your Yahoo! ID and password.", waitMessage());
        // Fire closes the message. page() returns null while a dialog is over the page, so the
        // next submit needs this.
        Phone.key(MenuScreen.fireKeyCode);
        assertFalse(SessionManager.isActive());

        submit(page(112), "alice", "nope");
        assertEquals("Sign in failed. Please check your Yahoo! ID and password.", waitMessage());
        Phone.key(MenuScreen.fireKeyCode);
        assertFalse(SessionManager.isActive());
        // A refused password leaves no token behind.
        assertNull(DgwClient.token);

        // the password field's Input Options opens the phone's own text box, masked as the field is
        MailTest.moveTo("nope");
        MailTest.key(MenuScreen.fireKeyCode);
        MailTest.menu(756);
        assertTrue(Phone.waitFor(() -> YGo.display.getCurrent() instanceof TextBox, 5000));
        assertTrue("masked", (((TextBox) YGo.display.getCurrent()).getConstraints() & TextField.PASSWORD) != 0);
        // Puts the program's canvas back on the display directly, leaving the phone's text box
        // without using any of its commands.
        Phone.onUi(() -> YGo.display.setCurrent(GameCanvas.getInstance()));

        submit(page(112), "alice", "wonderland");
        assertTrue("home carousel", Phone.waitFor(() -> "ygo-carousel".equals(BaseScreen.currentKey()), 20000));
        assertTrue(SessionManager.isActive());
        assertNotNull(DgwClient.crumb);
        // Setting 3 holds the same token as DgwClient.token. d_signOutDropsTheToken checks that
        // both are cleared.
        assertEquals(DgwClient.token, Storage.getSetting(3));
        // the session info named the user; the first-run page is done, a restart routes past it
        assertEquals("alice", DgwClient.login);
        assertTrue(YGo.isNotificationEnabled());
        assertNotNull(YGo.language);
    }

    @Test
    public void b_phoneVerificationIsAnsweredForThisDevice() throws Exception {
        assertFalse(SessionManager.isMsisdnAssocHidden());
        int[] verified = {-1};
        LoadListener listener = (n, status, k) -> verified[0] = status; // the node holds its listener weakly: keep it here
        SessionManager.getInstance(true).verifyMsisdn(TreeNode.createNode(10, 0, listener), "+15551234567");
        assertTrue(Phone.waitFor(() -> verified[0] == 0, 10000));
        // Keeps the listener reachable until the answer has arrived, so the weak reference in the
        // node is not cleared during the wait.
        assertTrue(listener != null);
        YGo.dispatchWtTask();
        // The check is made only after the pending task has been dispatched.
        assertTrue("hasVerifiedMSISDN says verified", Phone.waitFor(SessionManager::isMsisdnAssocHidden, 10000));
    }

    @Test
    public void c_aSessionTheGatewayNoLongerKnowsBringsTheSignInPageBack() throws Exception {
        // The same port, so the program still reaches the gateway at the address it already uses.
        int port = Phone.gateway.port();
        Phone.gateway.stop();
        // A new gateway holds no sessions, so the token stored by a_ is refused and the next
        // request gets a 401.
        Phone.gateway = new Gateway(new File("stubs/gateway/data"));
        Phone.gateway.start(port);
        // the user opens the front page: 401, the token is refused too: "Your session has expired. Sign in again?"
        MenuItem[] widgets = WidgetManager.getInstance().getVisibleWidgets();
        for (int i = 0; i < widgets.length; i++) {
            if ("ygo-frontpage".equals(widgets[i].itemKey)) {
                AppController.selectWidget(i);
            }
        }
        Phone.key(MenuScreen.fireKeyCode);
        // endsWith, since the message may carry text in front of the expected string.
        assertTrue(waitMessage().endsWith(TokenTable.tokenTable[248]));
        AlertDialog dialog = (AlertDialog) YGo.getCurrentScreen();
        YGo.postToUi(() -> dialog.commandAction(AlertDialog.retryCommand, null)); // Yes
        // After the 401 the sign-in page comes back as page 220, not 112 as on a fresh start.
        assertTrue("sign-in page again", Phone.waitFor(() -> page(220) != null, 10000));
        submit(page(220), "alice", "wonderland");
        assertTrue("home carousel", Phone.waitFor(() -> "ygo-carousel".equals(BaseScreen.currentKey())
                && !SessionState.loginScreenActive, 20000));
        assertTrue(SessionManager.isActive());
    }

    @Test
    public void d_signOutDropsTheToken() throws Exception {
        signOut();
        assertNull(DgwClient.token);
        assertNull(Storage.getSetting(3));
        assertFalse(SessionManager.hasValidTokens());
    }

    @Test
    public void e_theMailCardSignedOutOpensTheSignInPage() throws Exception {
        assertTrue(Phone.waitFor(() -> "ygo-carousel".equals(BaseScreen.currentKey()), 10000));
        AppController.selectWidget(WidgetManager.getInstance().indexOfVisibleWidget("ygo-mail"));
        BrowserTest.key(MenuScreen.fireKeyCode);
        assertTrue("sign-in page", Phone.waitFor(() -> page(220) != null, 10000));
        // Focus goes on that row first, because the right soft key acts on the focused row.
        MailTest.moveTo(TokenTable.tokenTable[60]); // the Sign In row, whose right soft key is the page's Back
        BrowserTest.key(MenuScreen.softKeyRightCode);
        assertTrue(Phone.waitFor(() -> "ygo-carousel".equals(BaseScreen.currentKey()), 10000));
    }

    @Test
    public void f_signInAndHelpOfTheWidgetListOpenWorkingPages() throws Exception {
        // a widget page, then Add Widgets (*): the widget list
        AppController.selectWidget(WidgetManager.getInstance().indexOfVisibleWidget("ygo-frontpage"));
        BrowserTest.key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> "ygo-frontpage".equals(BaseScreen.currentKey()), 10000));
        // The wait needs frame 1 as well as the carousel key, since both views share the
        // "ygo-carousel" key.
        BrowserTest.key('*');
        assertTrue(Phone.waitFor(() -> "ygo-carousel".equals(BaseScreen.currentKey())
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 1, 10000));
        // Sign In on the Mail row: a sign-in page that signs in
        listCommand("ygo-mail", TokenTable.tokenTable[60]);
        // Sign In from the widget list opens page 221.
        assertTrue("sign-in page", Phone.waitFor(() -> page(221) != null, 10000));
        submit(page(221), "alice", "wonderland");
        assertTrue(Phone.waitFor(() -> SessionManager.isActive() && "ygo-carousel".equals(BaseScreen.currentKey()), 20000));
        // Help on the Search row: a help page, left with Back
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 1, 10000));
        listCommand("ygo-frontpage", TokenTable.tokenTable[758]);
        // Frame 42 with exactly one text, the help text, shows that a working page opened and not
        // an empty one.
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 42
                && "Help".equals(BaseScreen.current().getTitle()) && Phone.texts().size() == 1
                && Phone.texts().get(0).startsWith("Left and Right"), 10000));
        BrowserTest.key(MenuScreen.softKeyRightCode);
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 1, 10000));
    }

    @Test
    public void g_aStartAfterSignOutShowsTheCarouselWhoseMailCardSignsIn() throws Exception {
        BrowserTest.key('#');
        // Back on frame 0 before signing out, so the carousel check after signOut sees the same
        // frame.
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 0, 10000));
        signOut();
        assertTrue(Phone.waitFor(() -> "ygo-carousel".equals(BaseScreen.currentKey()), 10000));
        exitAndStartAgain();
        // the start-up's front page (TreeNode 1915) opens the carousel at the front page's card; Right: the Mail card
        assertTrue("home carousel", Phone.waitFor(() -> YGo.instance.screenReady && "ygo-carousel".equals(BaseScreen.currentKey())
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 0, 20000));
        BrowserTest.key(-4);
        BrowserTest.key(MenuScreen.fireKeyCode);
        assertTrue("sign-in page", Phone.waitFor(() -> page(220) != null, 10000));
        submit(page(220), "alice", "wonderland");
        assertTrue(Phone.waitFor(() -> SessionManager.isActive() && "ygo-carousel".equals(BaseScreen.currentKey()), 20000));
        // the Mail card opens her Inbox
        BrowserTest.key(MenuScreen.fireKeyCode);
        assertTrue("inbox", Phone.waitFor(() -> "ygo-mail".equals(BaseScreen.currentKey()), 10000));
    }

    @Test
    public void h_backOnTheWelcomePagesSignInRowLeavesTheApp() throws Exception {
        // The flag is stored before the restart, so the next start shows the welcome page (frame
        // 144) instead of the carousel.
        Storage.put("AppCfg.welcome", Boolean.TRUE, 0); // as a configuration reply with item 7702 "1" stores it
        exitAndStartAgain();
        assertTrue("welcome page", Phone.waitFor(() -> BaseScreen.current() instanceof SessionState
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 144 && Phone.find(TokenTable.tokenTable[60]) != null, 20000));
        // Taken before the key press. A different current MIDlet afterwards means the app has
        // ended.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        BrowserTest.key(MenuScreen.softKeyRightCode);
        assertTrue("ended", Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 15000));
    }

    /** Signs out on the settings page and waits until the session has ended. */
    private static void signOut() throws Exception {
        // Opens settings page 142 directly rather than through the menus.
        Phone.onUi(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-yahoo", 142, 0), -1));
        assertTrue(Phone.waitFor(() -> page(142) != null, 10000));
        SettingsExitTest.select("Sign out");
        // Returns only once the session has ended, so callers can assert on the token straight
        // away.
        assertTrue(Phone.waitFor(() -> !SessionManager.isActive(), 10000));
    }

    /** Exits as the app menu does and starts the MIDlet again on the same record stores. */
    private static void exitAndStartAgain() throws Exception {
        // Taken before exiting. A different current MIDlet means the exit has completed and a
        // restart is safe.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        YGo.postToUi(() -> YGo.instance.handleCommand(YGo.exitCommand));
        assertTrue("ended", Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 15000));
        SettingsExitTest.restart();
    }

    /**
     * Moves the focus of the widget list down to a widget's row and chooses an entry of its options menu (again
     * while a refresh that ended a sign-in rebuilds the list).
     */
    static void listCommand(String key, String label) throws Exception {
        // The sleep sits in the update clause, so it runs only after a failed attempt. Ten
        // attempts take about 5 s at most.
        for (int attempt = 0; attempt < 10; attempt++, Thread.sleep(500)) {
            ScrollContainer list = (ScrollContainer) YGo.navigationStack.getCurrentChild();
            // At most 30 key presses per attempt. It stops as soon as the focused row's MenuItem
            // has the wanted key.
            for (int i = 0; i < 30 && !(list.getFocusedChild() != null && list.getFocusedChild().getData() instanceof MenuItem
                    && key.equals(((MenuItem) list.getFocusedChild().getData()).itemKey)); i++) {
                // After 15 presses of -2 (Down) it switches to key -1, so a row the first pass
                // missed can still be reached.
                BrowserTest.key(i < 15 ? -2 : -1);
            }
            // The menu is rebuilt from the screen's current commands on every attempt, because the
            // list may have been rebuilt in between. Null entries are skipped.
            Command[] menu = YGo.buildCommandList(((UiComponent) GameCanvas.getInstance().currentScreen).getCommands2());
            for (int i = 0; i < menu.length; i++) {
                if (menu[i] != null && label.equals(menu[i].getLabel())) {
                    Command c = menu[i];
                    // Runs the command on the UI thread, as choosing it in the options menu would.
                    Phone.onUi(() -> GameCanvas.getInstance().commandAction(c, GameCanvas.getInstance()));
                    return;
                }
            }
        }
        throw new AssertionError("no menu entry " + label + " for " + key);
    }

    /** The shown ygo-yahoo page of that id, once built, or null. */
    private static ScrollContainer page(int id) {
        Object[] frame = BaseScreen.getCurrentFrame();
        // navigationStack is null until the UI has been built.
        UiComponent page = YGo.navigationStack != null ? YGo.navigationStack.getCurrentChild() : null;
        // More than two children means the fields and the sign-in item are built. No current
        // screen means no dialog covers the page.
        if (BaseScreen.current() instanceof SessionState && BaseScreen.frameIdOf(frame) == id
                && page instanceof ScrollContainer && page.size() > 2 && YGo.getCurrentScreen() == null) {
            return (ScrollContainer) page;
        }
        return null;
    }

    /** Types the user name and password into the page and selects its sign-in item. */
    private static void submit(ScrollContainer page, String user, String password) {
        // The first text field gets the user name and every later one the password. Focus ends on
        // the last SelectionItem, which fire then selects.
        int field = 0;
        for (int i = 0; i < page.size(); i++) {
            if (page.getChild(i) instanceof TextInputField) {
                ((TextInputField) page.getChild(i)).setText(field++ == 0 ? user : password);
            } else if (page.getChild(i) instanceof SelectionItem) {
                page.setFocusIndex(i);
            }
        }
        Phone.key(MenuScreen.fireKeyCode);
    }

    /** Waits for a message dialog (not the progress one) and returns its text. */
    private static String waitMessage() throws Exception {
        // The check for non-null text waits until the dialog has its message, not just until the
        // dialog exists.
        assertTrue("message shown", Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog
                && text(YGo.getCurrentScreen()) != null
                && !text(YGo.getCurrentScreen()).equals(TokenTable.tokenTable[197]), 20000));
        return text(YGo.getCurrentScreen());
    }

    private static String text(UiComponent dialog) {
        // Returns the first RichText child that has text. A null dialog or a dialog with no such
        // child gives null.
        for (int i = 0; dialog != null && i < dialog.size(); i++) {
            if (dialog.getChild(i) instanceof RichText && ((RichText) dialog.getChild(i)).getText() != null) {
                return ((RichText) dialog.getChild(i)).getText();
            }
        }
        return null;
    }
}
