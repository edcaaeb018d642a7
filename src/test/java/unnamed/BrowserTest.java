package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.yahoo.go.app.YGo;

/**
 * The inline browser (BrowserScreen, BrowserPanel) on the stand-in's /dgw/browser pages: a link in a mail opens in
 * it, a form is filled with the keys and sent with its send item and the next page shows what was sent; a locked
 * form is not sent while a required field is empty; ygoc://openurl hands the url to the phone's browser; a page the
 * server does not have shows the error; a sign-up page hands the credentials back (SIGNUP exit); pictures (fetched,
 * ygoc://cicon, ygoc://cimage) load, ygop://item_ moves the focus and ygoc://exit closes the browser; a mail
 * attachment opens in the browser; a box over a page that closes by itself does so after a box of the page before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    private static MailScreen mail;

    @BeforeClass
    public static void signInAndOpenMail() throws Exception {
        Phone.signIn("alice", "wonderland");
        Phone.onUi(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-mail", 0, 0), -1));
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof MailScreen, 10000));
        mail = (MailScreen) BaseScreen.current();
    }

    /** Presses and releases a key on the event thread, as the phone delivers it. */
    static void key(int code) throws Exception {
        Phone.onUi(() -> Phone.key(code));
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The page the browser shows once its title is the one given. */
    private static ScrollContainer page(String title) throws Exception {
        assertTrue("page " + title, Phone.waitFor(() -> mail.pageState != null && title.equals(mail.pageState.getTitle()), 10000));
        return (ScrollContainer) mail.pageState.getScreen();
    }

    private static int indexOf(ScrollContainer page, String text) {
        for (int i = 0; i < page.size(); i++) {
            String s = page.getChild(i).getText();
            if (s != null && s.indexOf(text) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the focus to a child of the page (onto its link, if it has one) with the down and up keys. */
    private static void moveTo(ScrollContainer page, int index) throws Exception {
        String text = page.getChild(index).getText();
        boolean link = text != null && text.indexOf("\u001bA:") >= 0;
        for (int i = 0; i < 20 && (page.focusIndex != index || link && selectedLink(page) == null); i++) {
            key(page.focusIndex > index ? -1 : -2);
            Thread.sleep(100);
        }
        assertEquals(index, page.focusIndex);
    }

    /** Moves the focus to the item with the text on the page shown (which may be rebuilt meanwhile), then presses fire. */
    private static void selectShown(String text) throws Exception {
        for (int i = 0; i < 30; i++) {
            ScrollContainer page = (ScrollContainer) YGo.navigationStack.getCurrentChild();
            int index = indexOf(page, text);
            if (index >= 0 && page.focusIndex == index) {
                key(-5);
                return;
            }
            key(page.focusIndex > index ? -1 : -2);
            Thread.sleep(50);
        }
        throw new AssertionError("no item " + text);
    }

    /** Moves the focus to a child of the page, then presses fire. */
    private static void select(ScrollContainer page, int index) throws Exception {
        moveTo(page, index);
        key(-5);
    }

    private static String selectedLink(ScrollContainer page) {
        UiComponent c = page.focusIndex >= 0 ? page.getChild(page.focusIndex) : null;
        return c instanceof RichText ? ((RichText) c).getSelectedLinkTarget() : null;
    }

    /** Opens the field with fire and types with the phone's keys: each group presses one key for a letter, right ends it. */
    private static void type(ScrollContainer page, int index, String taps) throws Exception {
        select(page, index);
        for (String letter : taps.split(" ")) {
            for (char c : letter.toCharArray()) {
                key(c);
            }
            key(-4);
        }
    }

    /** Moves onto the form's send item and presses fire. */
    private static void send(ScrollContainer page, String label) throws Exception {
        select(page, indexOf(page, label));
    }

    @Test
    public void a_mailLinkOpensInTheBrowserAndAFormIsSentAndEchoed() throws Exception {
        // the user opens the tea party mail, moves down onto its menu link and presses fire
        assertTrue(Phone.waitFor(() -> YGo.navigationStack.getCurrentChild() instanceof ScrollContainer
                && indexOf((ScrollContainer) YGo.navigationStack.getCurrentChild(), "Tea party") >= 0, 10000));
        selectShown("Tea party");
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 2
                && indexOf((ScrollContainer) YGo.navigationStack.getCurrentChild(), "www.example.com/menu.html") >= 0, 5000));
        ScrollContainer message = (ScrollContainer) YGo.navigationStack.getCurrentChild();
        for (int i = 0; i < 20 && !("http://www.example.com/menu.html".equals(selectedLink(message))); i++) {
            key(-2);
            Thread.sleep(100);
        }
        key(-5);
        ScrollContainer menu = page("Tea party menu");
        assertEquals(menu, BaseScreen.current().currentState());
        type(menu, 1, "2 555 444 222 33");
        type(menu, 2, "3");
        select(menu, 3);
        assertTrue(Phone.waitFor(() -> ((SelectionItem) menu.getChild(3)).checked, 2000));
        send(menu, "Send");
        ScrollContainer order = page("Order sent");
        String echo = order.getChild(0).getText();
        assertTrue(echo, echo.indexOf("name: alice") >= 0 && echo.indexOf("cakes: 3") >= 0 && echo.indexOf("cream: true") >= 0);
    }

    @Test
    public void b_aLockedFormIsNotSentWhileARequiredFieldIsEmpty() throws Exception {
        ScrollContainer order = page("Order sent");
        select(order, indexOf(order, "Back to the menu"));
        ScrollContainer menu = page("Tea party menu");
        assertEquals("", menu.getChild(1).getText());
        type(menu, 2, "2");
        send(menu, "Send");
        // the empty name gets the focus, showing its message, and nothing is sent
        assertTrue(Phone.waitFor(() -> menu.focusIndex == 1, 2000));
        assertEquals("Please give your name", ((TextInputField) menu.getChild(1)).placeholder);
        Thread.sleep(500);
        assertEquals("Tea party menu", mail.pageState.getTitle());
    }

    @Test
    public void c_openUrlHandsTheUrlToThePhonesBrowser() throws Exception {
        ScrollContainer menu = page("Tea party menu");
        select(menu, indexOf(menu, "phone's browser"));
        assertTrue(Phone.waitFor(() -> Phone.platformRequests.contains("http://www.example.com/menu.html"), 5000));
    }

    @Test
    public void d_aPageTheServerLacksShowsTheError() throws Exception {
        Phone.onUi(() -> mail.pageState.navigate("http://www.example.com/nowhere", false, false, null, true));
        assertTrue(Phone.waitFor(() -> field(mail.pageState, "errorScreen") != null, 10000));
        ScrollContainer error = (ScrollContainer) field(mail.pageState, "errorScreen");
        assertEquals(TokenTable.tokenTable[124], error.getChild(0).getText());
        assertEquals("Tea party menu", mail.pageState.getTitle());
        // Close, then OK to leave the browser: the mail page closes it
        BrowserScreen browser = mail.pageState;
        javax.microedition.lcdui.Command close = (javax.microedition.lcdui.Command) field(browser, "closeCommand");
        Phone.onUi(() -> browser.commandAction(close, null));
        // with a field focused before, it asks first
        if (Phone.waitFor(() -> field(browser, "okCommand") != null || mail.pageState == null, 2000) && mail.pageState != null) {
            javax.microedition.lcdui.Command ok = (javax.microedition.lcdui.Command) field(browser, "okCommand");
            Phone.onUi(() -> browser.commandAction(ok, null));
        }
        assertTrue(Phone.waitFor(() -> mail.pageState == null, 2000));
    }

    @Test
    public void e_aSignUpPageHandsTheCredentialsBack() throws Exception {
        Phone.onUi(() -> {
            mail.openDialogHost();
            mail.pageState.navigate("http://login.yahoo.com/signup", false, false, null, true);
        });
        ScrollContainer signup = page("Sign in to Yahoo! Go");
        type(signup, 0, "22 666 22");
        type(signup, 1, "22 88 444 555 3 33 777");
        send(signup, "Sign in");
        ScrollContainer welcome = page("Welcome");
        String token = DgwClient.token;
        select(welcome, 0);
        assertTrue(Phone.waitFor(() -> "bob".equals(DgwClient.login) && DgwClient.token != null && !DgwClient.token.equals(token), 10000));
        assertNotNull(Phone.gateway.cookieAccount(DgwClient.yCookie));
        assertEquals("bob", Phone.gateway.cookieAccount(DgwClient.yCookie).name);
    }

    @Test
    public void f_picturesAndIconsLoadAndItemAndExitLinksWork() throws Exception {
        Phone.onUi(() -> {
            mail.openDialogHost();
            mail.pageState.navigate("http://www.example.com/pictures", false, false, null, true);
        });
        ScrollContainer pictures = page("Party pictures");
        for (String caption : new String[] {"The lawn", "Write to the Hatter", "Ticked off"}) {
            GridCell picture = (GridCell) pictures.getChild(indexOf(pictures, caption)).getExtras()[0];
            assertTrue(caption, Phone.waitFor(() -> picture.getImage() != null, 5000));
        }
        select(pictures, indexOf(pictures, "Back to the top"));
        assertTrue(Phone.waitFor(() -> pictures.focusIndex == 0, 2000));
        // ygoc://exit: the mail page closes the browser
        select(pictures, indexOf(pictures, "Close"));
        assertTrue(Phone.waitFor(() -> mail.pageState == null, 2000));
    }

    @Test
    public void g_aMailAttachmentOpensInTheBrowser() throws Exception {
        // what MailScreen does with a (non-image) attachment of a message: openUrl(name, url, token, true, true)
        Method openUrl = MailScreen.class.getDeclaredMethod("openUrl", String.class, String.class, String.class, boolean.class, boolean.class);
        openUrl.setAccessible(true);
        Phone.onUi(() -> {
            try {
                openUrl.invoke(mail, "beach.png", "http://attachments.mail.yahoo.com/alice/m2/a1/beach.png", "T1", true, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ScrollContainer page = page("beach.png");
        GridCell picture = (GridCell) page.getChild(0).getExtras()[0];
        assertTrue(Phone.waitFor(() -> picture.getImage() != null, 5000));
        // the mail stand-in's file itself
        assertEquals(javax.imageio.ImageIO.read(new java.io.File("stubs/gateway/data/mail/files/beach.png")).getWidth(), picture.getWidth());
    }

    @Test
    public void h_aBoxThatClosesByItselfDoesSoAfterABoxOfThePageBefore() throws Exception {
        Phone.onUi(() -> {
            mail.openDialogHost();
            mail.pageState.navigate("http://www.example.com/garden", false, false, null, true);
        });
        page("The garden");
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() == field(mail.pageState, "overlayScreen"), 5000));
        ScrollContainer box = (ScrollContainer) field(mail.pageState, "overlayScreen");
        // the box's link opens the next page while the box is still shown
        moveTo(box, indexOf(box, "See the roses"));
        key(-5);
        page("The roses");
        assertTrue(Phone.waitFor(() -> field(mail.pageState, "overlayScreen") != null && field(mail.pageState, "overlayScreen") != box, 5000));
        assertTrue("the roses' box closes by itself", Phone.waitFor(() -> field(mail.pageState, "overlayScreen") == null, 5000));
    }
}
