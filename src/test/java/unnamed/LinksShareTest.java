package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.yahoo.go.app.YGo;

/**
 * Sharing a link to a phone number (SessionManager mode 8, the stand-in's share provider), opening a web link or
 * calling a number (platformRequest, which MicroEmulator reports as a message), feedback (ygo-yahoo 208), the
 * debug key codes and turning the phone, on the running program signed in as alice.
 */
public class LinksShareTest {

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
    }

    /** Shares a news item to numbers; the task's attributes: {type, targets, invitees, priority, returned}. */
    private static Object[] share(String... numbers) throws Exception {
        // Each target is {link, title} and each invitee is {kind, null, number}.
        Vector targets = new Vector();
        targets.addElement(new String[] {"http://news.yahoo.com/s/b101", "Stocks Close Higher on Tech Gains"});
        Vector invitees = new Vector();
        for (String n : numbers) {
            invitees.addElement(new String[] {"msisdn", null, n});
        }
        // The status is -1 until the listener reports, so any final status, 0 or not, ends the
        // wait.
        final int[] status = {-1};
        LoadListener listener = (node, s, message) -> status[0] = s; // the node holds its listener weakly: keep it here
        TreeNode task = TreeNode.createNode(8, 0, listener);
        SessionManager.getInstance(true).share(task, "news", targets, invitees);
        assertTrue(Phone.waitFor(() -> status[0] >= 0, 10000));
        // Reading the listener after the wait keeps it reachable until the task has answered.
        assertTrue(listener != null);
        assertEquals(0, status[0]);
        return (Object[]) task.attributes;
    }

    @Test
    public void aSharedNewsLinkReachesTheStandIn() throws Exception {
        Object[] result = share("4085551234");
        // On success the priority is 1 and the invitee is returned as it was sent.
        assertEquals(1, ((Integer) result[3]).intValue());
        assertEquals("4085551234", ((String[]) ((Vector) result[4]).elementAt(0))[2]);
        List<?> shares = (List<?>) Phone.gateway.account("alice").state.get("share");
        // The last record is read, because shares from earlier tests stay in the account's list.
        String[] share = (String[]) shares.get(shares.size() - 1);
        assertEquals("news", share[0]);
        // Only the start is compared, so text appended after the link does not fail the test.
        assertTrue(share[1].startsWith("http://news.yahoo.com/s/b101"));
        assertEquals("4085551234", share[2]);
    }

    /** The server's error element 6 becomes the task's priority (1 and 3 -> 3), nothing is returned. */
    @Test
    public void aShareTheServerRefusesCarriesItsErrorPriority() throws Exception {
        Object[] result = share("not a number");
        assertEquals(3, ((Integer) result[3]).intValue());
        assertEquals(null, result[4]);
    }

    @Test
    public void aWebLinkAndACallGoToTheDevice() throws Exception {
        YGo.postToUi(() -> YGo.instance.openUrl("http://www.example.com/menu.html", false, null));
        assertTrue(Phone.waitFor(() -> Phone.platformRequests.contains("http://www.example.com/menu.html"), 5000));
        // a call is confirmed first ("Close Yahoo! Go when calling (408) 555-1234?"); the number is dialled as digits
        YGo.postToUi(() -> YGo.instance.dialPhone("(408) 555-1234"));
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog, 5000));
        AlertDialog dialog = (AlertDialog) YGo.getCurrentScreen();
        // The dialog shows the number with its punctuation. Only the request made after acceptance
        // is digits only.
        assertTrue(text(dialog).contains("(408) 555-1234"));
        // Accepting the dismiss item is the confirmation that leads to the call.
        YGo.postToUi(() -> dialog.accepts(dialog, AlertDialog.dismissItem));
        assertTrue(Phone.waitFor(() -> Phone.platformRequests.contains("tel:4085551234"), 5000));
    }

    @Test
    public void feedbackOpensThePageOfTheCurrentScreen() throws Exception {
        YGo.postToUi(() -> YGo.clearStackAndHome());
        YGo.postToUi(() -> YGo.instance.handleCommand(YGo.feedbackCommand));
        assertTrue(Phone.waitFor(() -> "ygo-yahoo".equals(BaseScreen.currentKey())
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 208, 5000));
        BaseScreen page = BaseScreen.current();
        // the stand-in's feedback form, asked for with the context of the carousel
        assertTrue(Phone.waitFor(() -> page.pageState != null && page.pageState.getScreen() != null, 10000));
        // Returns home, so the feedback page is not left on top for later tests.
        YGo.postToUi(() -> YGo.clearStackAndHome());
    }

    @Test
    public void debugKeyCodesShowTheLogAndTheMemory() throws Exception {
        // In the log an entry shows as the code, a space and the text: 105 and "test entry" give
        // "105 test entry".
        DebugLog.addEntry(105, "test entry");
        keys("#7788*");
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog
                && text((AlertDialog) YGo.getCurrentScreen()).contains("105 test entry"), 5000));
        YGo.postToUi(() -> AlertDialog.closeCurrent());
        assertTrue(Phone.waitFor(() -> !(YGo.getCurrentScreen() instanceof AlertDialog), 5000));
        keys("#3579*");
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog
                && text((AlertDialog) YGo.getCurrentScreen()).startsWith("RMS:"), 5000));
        YGo.postToUi(() -> AlertDialog.closeCurrent());
    }

    /** The stand-in's device configuration has no landscape layout: turned, the phone shows the splash until turned back. */
    @Test
    public void turningThePhoneWithoutALandscapeLayoutWaitsForItToTurnBack() throws Exception {
        Field state = SplashScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        // Swapping width and height is what turns the phone.
        YGo.postToUi(() -> GameCanvas.getInstance().sizeChanged(ResourceConfig.displayHeight, ResourceConfig.displayWidth));
        // The private field state is read by reflection; 1500 is its value while the splash waits
        // to be turned back.
        assertTrue(Phone.waitFor(() -> YGo.display.getCurrent() instanceof SplashScreen
                && state.getInt(YGo.display.getCurrent()) == 1500, 5000));
        YGo.postToUi(() -> SplashScreen.getInstance().sizeChanged(ResourceConfig.displayWidth, ResourceConfig.displayHeight));
        assertTrue(Phone.waitFor(() -> YGo.display.getCurrent() == GameCanvas.getInstance(), 5000));
    }

    private static void keys(String s) {
        for (char c : s.toCharArray()) {
            Phone.key(c);
        }
    }

    private static String text(AlertDialog dialog) throws Exception {
        Field body = AlertDialog.class.getDeclaredField("body");
        body.setAccessible(true);
        RichText text = (RichText) body.get(dialog);
        // A dialog without a body reads as empty text.
        return text == null ? "" : text.text;
    }
}
