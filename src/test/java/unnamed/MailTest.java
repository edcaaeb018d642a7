/*
 * Drives the running phone program's mail features end to end as alice, against the gateway's
 * mailbox. Each test pushes mail frames onto the navigation stack, or presses keys and calls
 * commands on the UI thread, then polls until the expected text, frame or dialog appears. Most
 * helpers read the page at child 0 of the navigation stack as a ScrollContainer of RichText rows,
 * so text(), select(), focus(), entry() and body() all look at the same page, while dialogs and
 * pickers are read through YGo.getCurrentScreen(). Tests that change the confirm-actions or
 * mail-disabled settings, or the signed-in account, restore them in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.yahoo.go.app.YGo;

/**
 * The mail jobs in the running program, signed in as alice, against the stand-in's mailbox:
 * MailScreen's pages and commands, MailStore's requests on the direct path.
 */
public class MailTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
        // The widget list arrives after sign-in, so the class waits up to 30 seconds for the mail
        // widget before any test builds a ygo-mail frame.
        assertTrue(Phone.waitFor(() -> WidgetManager.hasWidget("ygo-mail"), 30000));
    }

    /** A dialog that a page of the test before raised late, over the pages pushed since, is closed. */
    @Before
    public void noDialogLeftOpen() throws Exception {
        // At most five dialogs are removed, and removal stops as soon as the top screen is no
        // longer an AlertDialog. A dialog that keeps coming back therefore cannot hold the setup
        // in a loop.
        ui(() -> {
            for (int i = 0; i < 5 && YGo.getCurrentScreen() instanceof AlertDialog; i++) {
                YGo.removeScreen(((AlertDialog) YGo.getCurrentScreen()).screenId);
            }
        });
    }

    static void ui(Runnable r) throws Exception {
        // Every screen change goes through Phone.onUi, so it runs on the thread where key events
        // and request results are delivered and never races them.
        Phone.onUi(r);
    }

    static ScrollContainer page() {
        // Child 0 of the navigation stack is the page under any dialog or picker, so a dialog
        // shown on top does not hide the page's rows from the helpers.
        return (ScrollContainer) YGo.navigationStack.getChild(0);
    }

    /** The text of the page's items, one a line. */
    static String text() {
        StringBuffer sb = new StringBuffer();
        // The null check lets text() return "" while no page is on the stack, so waitText can
        // start polling before the page exists. Only RichText children add a line; fields and
        // images add nothing.
        UiComponent page = YGo.navigationStack.getChild(0);
        for (int i = 0; page != null && i < page.size(); i++) {
            if (page.getChild(i) instanceof RichText) {
                sb.append(((RichText) page.getChild(i)).text).append('\n');
            }
        }
        return sb.toString();
    }

    static void waitText(String s) throws Exception {
        // Java builds the failure message before waitFor runs, so on failure it shows the page as
        // it was when the wait began, not as it ended.
        assertTrue("no \"" + s + "\" in:\n" + text(), Phone.waitFor(() -> text().contains(s), 10000));
    }

    static void waitFrame(int frame, int mode) throws Exception {
        // A frame holds its widget key at index 0. frameIdOf gives the page and frameIndexOf the
        // mode, so waitFrame(4, 7) waits for ygo-mail page 4 in mode 7. The null check covers the
        // moment between popping one page and pushing the next.
        assertTrue(Phone.waitFor(() -> BaseScreen.getCurrentFrame() != null && "ygo-mail".equals(BaseScreen.getCurrentFrame()[0])
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == frame && BaseScreen.frameIndexOf(BaseScreen.getCurrentFrame()) == mode, 10000));
    }

    /**
     * Depth-first search. Each entry is compared by exact label, and a GlyphCommand's subCommands
     * are searched before moving on, so entries inside a submenu are found too. It returns null
     * instead of failing, which lets command() poll with it.
     */
    static Command find(Command[] commands, String label) {
        for (int i = 0; commands != null && i < commands.length; i++) {
            if (commands[i].getLabel().equals(label)) {
                return commands[i];
            }
            if (commands[i] instanceof GlyphCommand) {
                Command sub = find(((GlyphCommand) commands[i]).subCommands, label);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** Chooses a command of the page's menu, by its token. */
    static void command(int token) throws Exception {
        // The result of this wait is ignored on purpose. The menu is rebuilt after a page loads;
        // if the command never shows, the lookup below returns null and assertNotNull names the
        // missing label.
        Phone.waitFor(() -> find(page().commands, TokenTable.tokenTable[token]) != null, 5000);
        Command c = find(page().commands, TokenTable.tokenTable[token]);
        assertNotNull("no command " + TokenTable.tokenTable[token], c);
        // Calls the page's commandAction directly with the canvas as source, skipping the soft
        // menu and its key handling. page() is read again on the UI thread, when the command runs.
        ui(() -> page().commandAction(c, GameCanvas.getInstance()));
    }

    /** Focuses the item whose text has s and selects it. */
    static void select(String s) throws Exception {
        // Focus is set before the listener is called, so the listener sees the chosen row as the
        // focused one, as it would after a real fire press. The first row whose text contains s
        // wins.
        ui(() -> {
            ScrollContainer page = page();
            for (int i = 0; i < page.size(); i++) {
                UiComponent c = page.getChild(i);
                if (c instanceof RichText && ((RichText) c).text.contains(s)) {
                    page.setFocusIndex(i);
                    page.containerListener.accepts(page, c);
                    return;
                }
            }
            throw new AssertionError("no item " + s + " in\n" + text());
        });
    }

    /**
     * Moves focus only, so commands that act on the focused row (delete, mark read, spam) can be
     * chosen without opening the message.
     */
    static void focus(String s) throws Exception {
        ui(() -> {
            ScrollContainer page = page();
            for (int i = 0; i < page.size(); i++) {
                if (page.getChild(i) instanceof RichText && ((RichText) page.getChild(i)).text.contains(s)) {
                    page.setFocusIndex(i);
                    return;
                }
            }
            throw new AssertionError("no item " + s + " in\n" + text());
        });
    }

    static void openFolder(String folder) throws Exception {
        // The page is built from a clean stack with one argument array: the folder name first,
        // then three zeros.
        ui(() -> {
            BaseScreen.popToRoot();
            // The frame alone is the same for every folder, so openFolder also waits for a title
            // that starts with the folder name.
            BaseScreen.pushPageWith(BaseScreen.makeFrame("ygo-mail", 0, 0), -1, new Object[] {folder, new Integer(0), new Integer(0), new Integer(0)});
        });
        waitFrame(0, 0);
        // Example: after openFolder("Family") this passes only once MailScreen's title starts with
        // "Family", even if an Inbox page with the same frame was showing a moment before.
        assertTrue(Phone.waitFor(() -> MailScreen.getInstance().getTitle().startsWith(folder), 10000));
    }

    static void openInbox() throws Exception {
        openFolder("Inbox");
        // Waiting for a subject the Inbox holds proves the list has loaded, not only that the
        // frame was pushed.
        waitText("Tea party");
    }

    /** Fault: rows laid out before their icons arrived kept the icons over their text (nothing called searchItems). */
    @Test
    public void inboxRowsMakeRoomForIconsThatArriveLater() throws Exception {
        String[] icons = {"read", "unread", "unread_attachment"};
        for (int i = 0; i < icons.length; i++) {
            Storage.remove("icon.yicon://mail/" + icons[i] + "#" + ResourceConfig.iconWidth + "x" + ResourceConfig.iconHeight);
        }
        IconLoader.flushIcons();
        openInbox();
        // floatWidth is private to RichText, so it is read by reflection. The check below requires
        // it to be at least the icon width once the icon has arrived.
        java.lang.reflect.Field floatWidth = RichText.class.getDeclaredField("floatWidth");
        floatWidth.setAccessible(true);
        // Only the first row whose first extra is a mail GridCell decides each poll. A page
        // without such a row returns false until the 10 second timeout.
        assertTrue(Phone.waitFor(() -> {
            for (int i = 0; i < page().size(); i++) {
                Object[] extras = page().getChild(i).getExtras();
                if (extras != null && extras.length > 0 && extras[0] instanceof GridCell
                        && ((GridCell) extras[0]).sourceUrl.startsWith("yicon://mail/")) {
                    return floatWidth.getInt(page().getChild(i)) >= ResourceConfig.iconWidth;
                }
            }
            return false;
        }, 10000));
    }

    @Test
    public void inboxListsTheMailboxAndOtherFoldersOpen() throws Exception {
        ui(() -> {
            BaseScreen.popToRoot();
            // The mail frame is pushed without a folder argument. The waits below expect Inbox
            // subjects, so this page opens on the Inbox.
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-mail", 0, 0), -1);
        });
        waitText("Tea party on Sunday");
        waitText("Photo from the beach");
        command(768); // folders
        // The folder picker is a screen on top of the page, so it is read through
        // getCurrentScreen. Each row's data is a folder name, and "Family" is chosen by calling
        // the picker's listener as fire would.
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() != null, 5000));
        ScrollContainer picker = (ScrollContainer) YGo.getCurrentScreen();
        ui(() -> {
            for (int i = 0; i < picker.size(); i++) {
                if (picker.getChild(i).getData() != null && picker.getChild(i).getData().equals("Family")) {
                    picker.containerListener.accepts(picker, picker.getChild(i));
                }
            }
        });
        waitText("Christmas plans");
        // The title shows which folder is open, so it is checked in addition to a subject.
        assertTrue(MailScreen.getInstance().getTitle().startsWith("Family"));
    }

    @Test
    public void openingAMessageShowsItsText() throws Exception {
        openInbox();
        select("Tea party");
        // Selecting a row opens page 2 in mode 0. The sender line and the message text appear only
        // after that page has loaded.
        waitFrame(2, 0);
        waitText("you are invited to our tea party");
        waitText("Mad Hatter <hatter@example.com>");
    }

    @Test
    public void messagePagingFullHeadersAndMore() throws Exception {
        openInbox();
        select("Tea party");
        waitText("you are invited");
        // Brief headers are the default, so the second recipient is not shown until full headers
        // are asked for.
        assertTrue(!text().contains("March Hare"));
        command(785); // full headers
        waitText("March Hare <hare@example.com>");
        command(770); // brief headers
        assertTrue(Phone.waitFor(() -> !text().contains("March Hare"), 5000));
        command(777); // next
        waitText("here is the picture");
        // Key code 51 is the '3' key. The condition waits until the earlier message's text is gone
        // and the text of token 1332 is shown.
        key(51, () -> !text().contains("here is the picture") && text().contains(TokenTable.tokenTable[1332])); // next on key 3
        openInbox();
        select("Wonderland Gazette"); // the last one
        // This message's text arrives in parts. Only the first part shows until the token 1335 row
        // is selected, which loads the rest up to "THE END".
        waitText("Story 1.");
        assertTrue(!text().contains("THE END"));
        select(TokenTable.tokenTable[1335]); // more
        waitText("THE END");
        // Key code 49 is the '1' key. The wait ends once the long message's first story line is
        // gone from the page.
        key(49, () -> !text().contains("Story 1.") && text().contains(TokenTable.tokenTable[1332])); // previous on key 1
        assertTrue(!text().contains("Late again"));
    }

    /** Presses a key until the condition holds (the soft menu takes its hot keys once it is drawn). */
    static void key(int code, Phone.Condition condition) throws Exception {
        // At most five presses, each followed by up to one second of polling, and it stops as soon
        // as the condition holds. A press the soft menu swallowed before it was drawn is repeated,
        // but a press that already worked is not.
        for (int i = 0; i < 5 && !condition.holds(); i++) {
            ui(() -> Phone.key(code));
            Phone.waitFor(condition, 1000);
        }
        // Checked once more so that a condition never reached fails here, after about five seconds
        // of tries.
        assertTrue(condition.holds());
    }

    static void key(int code) throws Exception {
        // Presses once with no wait; callers poll for the effect themselves.
        ui(() -> Phone.key(code));
    }

    /** Answers the dialog on top with its left soft key (Yes) or its right one (No), as a user does. */
    static void press(boolean yes) throws Exception {
        // Waiting for the dialog first keeps the soft key from reaching the page underneath while
        // the dialog is still being raised.
        assertTrue("no dialog", Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog, 5000));
        key(yes ? MenuScreen.softKeyLeftCode : MenuScreen.softKeyRightCode);
    }

    static String focused() {
        UiComponent c = page().getFocusedChild();
        // Returns "" when nothing is focused or the item has no text, so callers can use contains
        // without null checks.
        return c == null || c.getText() == null ? "" : c.getText();
    }

    /** Moves the focus of the page with the down key, else the up key, to the item whose text has s. */
    static void moveTo(String s) throws Exception {
        // Up to 30 presses go down, then up to 60 go up, so an item above the starting focus is
        // still reached once the downward pass runs out. The loop stops at the first focused item
        // whose text contains s.
        for (int i = 0; i < 90 && !focused().contains(s); i++) {
            key(i < 30 ? -2 : -1);
        }
        assertTrue("no item " + s + " in\n" + text(), focused().contains(s));
    }

    /** Chooses the item of the soft menu with that token: the left soft key, down to it, fire. */
    static void menu(int token) throws Exception {
        // The soft menu is open when MenuScreen reports popup bounds. The left soft key is pressed
        // up to five times because an early press can be lost before the canvas is ready.
        Phone.Condition open = () -> MenuScreen.getPopupBounds() != null;
        for (int i = 0; i < 5 && !open.holds(); i++) {
            key(MenuScreen.softKeyLeftCode);
            Phone.waitFor(open, 1000);
        }
        // The open menu is the canvas's pendingScreen. Each of its rows holds its Command in
        // userObject, which is how labels are compared below.
        ScrollContainer menu = (ScrollContainer) GameCanvas.getInstance().pendingScreen;
        // Moves down at most twelve rows looking for the label, then fires.
        for (int i = 0; i < 12 && !TokenTable.tokenTable[token].equals(((Command) menu.getFocusedChild().userObject).getLabel()); i++) {
            key(-2);
        }
        key(MenuScreen.fireKeyCode);
    }

    /** Chooses a button of the dialog on top by its token. */
    static void choose(int token) throws Exception {
        // The dialog is captured before the UI runnable runs. Every SelectionItem whose text
        // equals the token's label is accepted, and the loop does not stop after a match.
        AlertDialog dialog = (AlertDialog) YGo.getCurrentScreen();
        ui(() -> {
            for (int i = 0; i < dialog.size(); i++) {
                if (dialog.getChild(i) instanceof SelectionItem && TokenTable.tokenTable[token].equals(((SelectionItem) dialog.getChild(i)).getText())) {
                    dialog.accepts(dialog, dialog.getChild(i));
                }
            }
        });
    }

    /** Answers the dialog on top as its button would. */
    static void answer(UiComponent item) throws Exception {
        assertTrue("no dialog", Phone.waitFor(() -> YGo.getCurrentScreen() instanceof AlertDialog, 5000));
        AlertDialog dialog = (AlertDialog) YGo.getCurrentScreen();
        // The item need not be a child of the dialog: callers pass AlertDialog.dismissItem, which
        // the dialog handles like its dismiss button.
        ui(() -> dialog.accepts(dialog, item));
    }

    static String dialogText() {
        // Joins the RichText items of the top screen with no separator and returns "" when no
        // screen is on top, so contains checks on a closed dialog simply fail.
        UiComponent top = YGo.getCurrentScreen();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; top != null && i < top.size(); i++) {
            if (top.getChild(i) instanceof RichText) {
                sb.append(((RichText) top.getChild(i)).text);
            }
        }
        return sb.toString();
    }

    /** The subjects of a folder on the stand-in, read through a fresh page of it. */
    static String folder(String name) throws Exception {
        // The MailStore is closed before the folder is reopened, so the returned text comes from a
        // new listing. Checks then see what the gateway holds, including moves sent in the
        // background.
        ui(() -> MailStore.getInstance().close());
        openFolder(name);
        // The wait ends on either a numbered message row or the text of token 139, whichever shows
        // first.
        assertTrue(Phone.waitFor(() -> listed() || text().contains(TokenTable.tokenTable[139]), 10000));
        return text();
    }

    /** The page lists messages (an ad banner above them has no number). */
    static boolean listed() {
        for (int i = 0; i < page().size(); i++) {
            // Message rows carry a number. Other rows, such as an ad banner, report -1.
            if (page().getChild(i).getNumber() != -1) {
                return true;
            }
        }
        return false;
    }

    /** Opens the contact picker of a composer field (the To, Cc or Bcc heading) and types the addresses in it. */
    static void openPicker(String field, String addresses) throws Exception {
        moveTo(field);
        // Fire on the field heading is repeated until the current BaseScreen is a SessionState,
        // which is the picker. Its first child is the text field the addresses are typed into.
        key(MenuScreen.fireKeyCode, () -> BaseScreen.current() instanceof SessionState);
        ui(() -> ((TextInputField) page().getChild(0)).setText(addresses));
    }

    /** Fills the contact picker of a composer field with typed addresses, then OK. */
    static void pick(String field, String addresses) throws Exception {
        openPicker(field, addresses);
        // Token 51 labels the picker's OK row. Firing it returns to the composer, page 4 in mode
        // 7, which waitFrame confirms.
        moveTo(TokenTable.tokenTable[51]);
        key(MenuScreen.fireKeyCode);
        waitFrame(4, 7);
    }

    static Vector recipients(int field) {
        // Reads the composer's argument array. Tests use index 0 for To, 1 for Cc, 2 for the From
        // contact, 3 for the subject, 4 for the body and 10 once a captcha page exists.
        return (Vector) ((Object[]) BaseScreen.currentArg())[field];
    }

    @Test
    public void pickerKeepsTheOrderGivenAndOffersTheContactsKept() throws Exception {
        compose("carol@example.com, alan@example.com, bea@example.com", "Order", "In this order.");
        // Example: after "carol, alan, bea" is typed, To holds three entries in exactly that
        // order, with no sorting.
        assertEquals("carol@example.com", Contacts.addressOf(recipients(0).elementAt(0)));
        assertEquals("alan@example.com", Contacts.addressOf(recipients(0).elementAt(1)));
        assertEquals("bea@example.com", Contacts.addressOf(recipients(0).elementAt(2)));
        menu(787); // Cc and Bcc fields
        waitText(TokenTable.tokenTable[982]);
        // Opened with empty text, the Cc picker lists kept contacts; alan is offered because he
        // was just picked for To.
        openPicker(TokenTable.tokenTable[982], "");
        moveTo("alan@example.com"); // offered: checked with fire
        key(MenuScreen.fireKeyCode);
        moveTo(TokenTable.tokenTable[51]);
        key(MenuScreen.fireKeyCode);
        waitFrame(4, 7);
        // Only the contact checked with fire is added, so Cc ends with exactly one entry.
        assertEquals(1, recipients(1).size());
        assertEquals("alan@example.com", Contacts.addressOf(recipients(1).elementAt(0)));
    }

    /** Fault: the composer's Search opened the feedback page; the picker's OK row had no Back. */
    @Test
    public void composerPickerGoesBackFromOkAndSearchShowsResults() throws Exception {
        // "compma" holds an unsent message that compose would otherwise offer first, with a dialog
        // the key presses below would hit.
        Storage.remove("compma"); // no unsent message of another test to offer
        carouselCompose();
        // Token 1337 labels the To heading, the same heading compose passes to pick.
        moveTo(TokenTable.tokenTable[1337]);
        key(MenuScreen.fireKeyCode, () -> BaseScreen.current() instanceof SessionState);
        moveTo(TokenTable.tokenTable[51]);
        // The right soft key on the picker's OK row must return to the composer, page 4 in mode 7.
        key(MenuScreen.softKeyRightCode); // Back
        waitFrame(4, 7);
        menu(59);
        assertTrue("the search box opens", Phone.waitFor(() -> YGo.getCurrentScreen() instanceof ScrollContainer
                && ((ScrollContainer) YGo.getCurrentScreen()).getChild(0) instanceof VoiceTextField, 5000));
        // Multi-tap letters: 8 once gives t, 3 twice gives e, 2 once gives a, so the query is
        // "tea".
        for (char c : "8332".toCharArray()) { // t, e, a
            key(c);
        }
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> Phone.find("Latte Art for Beginners") != null, 10000));
        // The query kept by the page parser must be the typed word, not a page of the feedback
        // flow.
        assertEquals("tea", PageTagParser.getInstance(true).getQuery());
    }

    @Test
    public void removingARecipientRemovesJustThatOne() throws Exception {
        compose("ann@example.com, ben@example.com", "Two", "Both?");
        moveTo("ann@example.com");
        // Fire on a recipient row asks, with the token 594 text, whether to remove it.
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> dialogText().contains(TokenTable.tokenTable[594]), 5000));
        press(false); // No keeps it
        assertTrue(Phone.waitFor(() -> !(YGo.getCurrentScreen() instanceof AlertDialog), 5000));
        // After No, both recipients must still be there.
        assertEquals(2, recipients(0).size());
        moveTo("ann@example.com");
        key(MenuScreen.fireKeyCode);
        press(true);
        // After Yes, only the chosen recipient goes: ann is removed and ben stays first.
        assertTrue(Phone.waitFor(() -> recipients(0) != null && recipients(0).size() == 1, 5000));
        assertEquals("ben@example.com", Contacts.addressOf(recipients(0).elementAt(0)));
        waitFrame(4, 7); // the composer stays
    }

    /** Types the text into the text fields of the page and selects the items that submit it. */
    static void typeAndAccept(String text, java.util.function.Predicate<UiComponent> submit) throws Exception {
        // Two passes over the page: every text field is filled first, then each item the predicate
        // picks is accepted, so the submit sees the typed text.
        ui(() -> {
            ScrollContainer page = page();
            for (int i = 0; i < page.size(); i++) {
                if (page.getChild(i) instanceof TextInputField) {
                    ((TextInputField) page.getChild(i)).setText(text);
                }
            }
            for (int i = 0; i < page.size(); i++) {
                if (submit.test(page.getChild(i))) {
                    page.containerListener.accepts(page, page.getChild(i));
                }
            }
        });
    }

    static void compose(String to, String subject, String body) throws Exception {
        Storage.remove("compma"); // no unsent message of another test to offer
        openInbox();
        // Token 767 is Compose on the folder page. It opens the composer, page 4 in mode 7.
        command(767);
        waitFrame(4, 7);
        pick(TokenTable.tokenTable[1337], to);
        // Subject and body go straight into the argument array on the UI thread rather than being
        // typed, so no text-field keys are involved.
        ui(() -> {
            Object[] state = (Object[]) BaseScreen.currentArg();
            state[3] = subject;
            state[4] = body;
        });
    }

    @Test
    public void attachmentShowsAndSavesWithOverwritePrompt() throws Exception {
        java.io.File root = java.nio.file.Files.createTempDirectory("mailfs").toFile();
        new java.io.File(root, "c").mkdir();
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        System.setProperty("fileconn.dir.photos", "file:///c/");
        openInbox();
        select("Photo from the beach");
        waitText("beach.png");
        select("beach.png");
        waitFrame(3, 0);
        // The attachment page, page 3, holds its picture in a CycleItem as its first child, and
        // the image must be loaded before it can be saved.
        assertTrue(Phone.waitFor(() -> page().size() > 0 && page().getChild(0) instanceof CycleItem, 10000));
        assertTrue(((CycleItem) page().getChild(0)).item.isLoaded());
        command(766); // save
        java.io.File saved = new java.io.File(root, "c/beach.png");
        assertTrue(Phone.waitFor(saved::exists, 5000));
        // The saved file must match the gateway's data file byte count, so a shortened or
        // placeholder image fails.
        assertEquals(java.nio.file.Files.size(new java.io.File("stubs/gateway/data/mail/files/beach.png").toPath()), saved.length());
        // Setting the time to 0 marks the file. Saving again must ask the token 142 question, and
        // Yes must write the file anew, so lastModified rises above 0.
        saved.setLastModified(0);
        ui(() -> MailScreen.getInstance().commandAction(BaseScreen.commandForCode(766), null));
        assertTrue(Phone.waitFor(() -> dialogText().contains(TokenTable.tokenTable[142]), 5000));
        press(true);
        assertTrue(Phone.waitFor(() -> saved.lastModified() > 0, 5000));
    }

    @Test
    public void replySentFromThePhoneAppearsInSent() throws Exception {
        openInbox();
        select("Late again");
        waitText("I'm late");
        command(782); // reply
        // Reply fills To from the sender, so the sender's address shows in the composer.
        waitFrame(4, 7);
        waitText("rabbit@example.com");
        ui(() -> ((Object[]) BaseScreen.currentArg())[4] = "On my way.");
        command(784); // send
        // Sending ends when the current frame is no longer ygo-mail page 4.
        assertTrue(Phone.waitFor(() -> !"ygo-mail".equals(BaseScreen.getCurrentFrame()[0]) || BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) != 4, 10000));
        String sent = folder("Sent");
        // A sent reply is listed with the token 987 prefix before the original subject.
        assertTrue(sent, sent.contains(TokenTable.tokenTable[987] + " Late again"));
        select(TokenTable.tokenTable[987] + " Late again");
        waitText("On my way.");
        // The sent reply holds both the new text and the quoted original.
        waitText("I'm late, I'm late");
    }

    @Test
    public void addressWithoutAtIsRefusedBeforeSending() throws Exception {
        compose("bob", "Lunch", "Noon?");
        command(784);
        // An address without "@" is refused with the token 327 text before any request. The
        // composer stays on page 4, and Sent never gets the message.
        assertTrue(Phone.waitFor(() -> dialogText().contains(TokenTable.tokenTable[327]), 5000));
        assertEquals(4, BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()));
        assertTrue(!folder("Sent").contains("Lunch"));
    }

    @Test
    public void deletedMessageLeavesTheFolder() throws Exception {
        openInbox();
        focus("Welcome to Yahoo");
        command(755); // delete
        // The row leaves the page at once; the reopened folders then show the message moved from
        // Inbox to Trash.
        assertTrue(Phone.waitFor(() -> !text().contains("Welcome to Yahoo"), 5000));
        assertTrue(!folder("Inbox").contains("Welcome to Yahoo"));
        assertTrue(folder("Trash").contains("Welcome to Yahoo"));
    }

    /** Fault: Previous (and Next) read the message at that place of the Inbox, whatever the folder. */
    @Test
    public void previousInAnotherFolderStaysInThatFolder() throws Exception {
        openFolder("Family");
        assertTrue(Phone.waitFor(MailTest::listed, 10000));
        String first = null;
        // Finds the first numbered row, skipping rows such as a banner that report -1.
        for (int i = 0; first == null; i++) {
            first = page().getChild(i).getNumber() != -1 ? page().getChild(i).getText() : null;
        }
        moveTo(first);
        key(MenuScreen.fireKeyCode, () -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 2);
        assertTrue(Phone.waitFor(() -> body() != null, 10000));
        String body = body();
        // The argument is compared by reference below, so any new message object, even for the
        // same message, ends the key loop.
        Object shown = ((Object[]) BaseScreen.currentArg())[0];
        // previous, on key 1: the folder's first message stays
        key(49, () -> BaseScreen.currentArg() instanceof Object[] && ((Object[]) BaseScreen.currentArg())[0] != shown);
        assertTrue(Phone.waitFor(() -> body() != null, 10000));
        // The body after Previous equals the first one: on the folder's first message, Previous
        // keeps to this folder rather than jumping to an Inbox message.
        assertEquals(body, body());
    }

    /** The text of the message shown, or null. */
    static String body() {
        for (int i = 0; i < page().size(); i++) {
            // Item number 26 is the text of the message shown, the same item openLink selects
            // links in.
            if (page().getChild(i).getNumber() == 26) {
                return page().getChild(i).getText();
            }
        }
        return null;
    }

    /** Fault: an anchor without a link in a message's text kept the phone looking for the next one, for ever. */
    @Test
    public void aTextWithAnAnchorWithoutALinkOpens() throws Exception {
        // Sent to the signed-in account's own address, so the message comes back to its Inbox.
        compose(DgwClient.login + "@yahoo.com", "Anchor", "<a>no link</a>");
        command(784);
        waitSent();
        assertTrue(Phone.waitFor(() -> dialogText().contains("Message sent."), 10000));
        // Fire closes the "Message sent." dialog. It is repeated until no screen is on top.
        key(MenuScreen.fireKeyCode, () -> YGo.getCurrentScreen() == null);
        openInbox();
        moveTo("Anchor");
        key(MenuScreen.fireKeyCode, () -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 2);
        // Opening this message must reach its text, showing the anchor's words.
        waitText("no link");
    }

    static void waitSent() throws Exception {
        // Sending is over once neither page 4, the composer, nor page 5, the captcha page, is
        // current.
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) != 4 && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) != 5, 10000));
    }

    @Test
    public void composeWithPickedRecipientsAndOtherIdentity() throws Exception {
        compose("bob@yahoo.com", "Ladder", "Can I keep it one more week?");
        command(787); // Cc and Bcc fields
        waitText(TokenTable.tokenTable[982]);
        pick(TokenTable.tokenTable[982], "hatter@example.com");
        pick(TokenTable.tokenTable[978], "hare@example.com");
        // Item number 25 is the From field. Choosing suggestion 1 and accepting the field sets
        // index 2 of the argument to the other identity's Contact.
        ui(() -> {
            VoiceTextField from = null;
            for (int i = 0; i < page().size(); i++) {
                if (page().getChild(i).getNumber() == 25) {
                    from = (VoiceTextField) page().getChild(i);
                }
            }
            from.selectSuggestion(1);
            page().containerListener.accepts(page(), from);
        });
        assertEquals("alice.liddell@yahoo.com", ((Contact) ((Object[]) BaseScreen.currentArg())[2]).address);
        command(784);
        waitSent();
        String sent = folder("Sent");
        assertTrue(sent, sent.contains("Ladder"));
        select("Ladder");
        // Token 785 is full headers, which show From and Cc; the To address is then checked in the
        // same text.
        command(785);
        waitText("alice.liddell@yahoo.com");
        waitText("hatter@example.com");
        assertTrue(text().contains("bob@yahoo.com"));
    }

    /** Types the captcha's answer and submits it. */
    static void typeCaptcha(String answer) throws Exception {
        // Item number 37 is the captcha page's submit item; every text field on the page gets the
        // answer first.
        typeAndAccept(answer, item -> item.getNumber() == 37); // its submit item
    }

    @Test
    public void manyRecipientsNeedTheCaptchaAnswered() throws Exception {
        Storage.remove("compma"); // no unsent message of another test to offer
        carouselCompose();
        // Six To recipients; with them, Send leads to the captcha page, page 5, instead of
        // sending.
        pick(TokenTable.tokenTable[1337], "a@example.com, b@example.com, c@example.com, d@example.com, e@example.com, f@example.com");
        ui(() -> ((Object[]) BaseScreen.currentArg())[3] = "Party");
        menu(784); // send
        waitFrame(5, 0);
        waitText(TokenTable.tokenTable[134]);
        // The gateway keeps its pending captcha codes in the account state, so the right answer is
        // read from there.
        java.util.Map<?, ?> captchas = (java.util.Map<?, ?>) Phone.gateway.account("alice").state.get("mail.captchas");
        assertEquals(1, captchas.size());
        String code = (String) captchas.values().iterator().next();
        // the picture is the mail provider's captcha (120x40, scaled), not a placeholder of the size asked
        assertTrue(Phone.waitFor(() -> {
            for (UiComponent c : Phone.items(CycleItem.class)) {
                GridCell image = ((CycleItem) c).item;
                if (image.isLoaded() && image.getImage() != null) {
                    // Accepts any image about three times wider than tall. Example: 120x40 gives
                    // |120 - 120| = 0, and 90x30 scaled gives 0 as well; a square placeholder
                    // fails.
                    return Math.abs(image.getImage().getWidth() - 3 * image.getImage().getHeight()) < 6;
                }
            }
            return false;
        }, 10000));
        // "1111" is used only when the code is "0000", so the answer is always wrong.
        typeCaptcha(code.equals("0000") ? "1111" : "0000"); // a wrong answer: asked again
        // A wrong answer replaces the captcha: the map still has one entry, but not the old code.
        assertTrue(Phone.waitFor(() -> captchas.size() == 1 && !captchas.containsValue(code), 10000));
        // Index 10 of the composer's argument is set once the new captcha's page is built.
        assertTrue(Phone.waitFor(() -> ((Object[]) BaseScreen.currentArg())[10] != null, 10000)); // the new captcha's page
        typeCaptcha((String) captchas.values().iterator().next());
        // A right answer empties the map, and the message goes out.
        assertTrue(Phone.waitFor(() -> captchas.isEmpty(), 10000));
        waitSent();
        assertTrue(Phone.waitFor(() -> dialogText().contains(TokenTable.tokenTable[598]), 5000)); // on the carousel
        carouselCompose(); // the next message starts empty
        // After a send, the composer opened next starts with an empty To list.
        assertEquals(0, recipients(0).size());
        assertTrue(folder("Sent").contains("Party"));
    }

    /** Home (#), then Compose of the carousel's Mail card: down to it, fire. */
    static void carouselCompose() throws Exception {
        // A dialog would take the '#' key, so none may be on top first.
        assertTrue(Phone.waitFor(() -> !(YGo.getCurrentScreen() instanceof AlertDialog), 10000));
        key('#', () -> "ygo-carousel".equals(BaseScreen.currentKey()));
        // The Mail card is chosen by its index among the visible widgets. Three downs reach its
        // Compose entry, and fire opens the composer.
        AppController.selectWidget(WidgetManager.getInstance().indexOfVisibleWidget("ygo-mail"));
        key(-2);
        key(-2);
        key(-2);
        key(MenuScreen.fireKeyCode);
        waitFrame(4, 7);
    }

    @Test
    public void unsentMessageIsKeptAsDraft() throws Exception {
        compose("queen@example.com", "Roses", "They are red now.");
        // The right soft key leaves the composer, which asks with the token 595 text whether to
        // keep it.
        key(MenuScreen.softKeyRightCode); // back: save as draft?
        assertTrue(Phone.waitFor(() -> dialogText().contains(TokenTable.tokenTable[595]), 5000));
        press(true);
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 0, 5000));
        command(767); // compose: the draft is offered
        // Compose from the folder now offers the kept message with the token 575 text, and token
        // 665 (Edit) reopens it.
        assertTrue(Phone.waitFor(() -> dialogText().contains(TokenTable.tokenTable[575]), 5000));
        choose(665); // Edit
        waitFrame(4, 7);
        waitText("queen@example.com");
        waitText("Roses");
        // The body comes back whole, read from index 4 of the restored argument.
        assertEquals("They are red now.", ((Object[]) BaseScreen.currentArg())[4]);
    }

    /** The entry of a message in the folder page, or null. */
    static RichText entry(String subject) {
        for (int i = 0; i < page().size(); i++) {
            // Returns the first RichText row whose text contains the subject.
            if (page().getChild(i) instanceof RichText && ((RichText) page().getChild(i)).text.contains(subject)) {
                return (RichText) page().getChild(i);
            }
        }
        return null;
    }

    static boolean unread(String subject) {
        // Rows are drawn from markup text, so "CT:2" in a row's text shows it bold. A missing
        // entry makes this throw, so callers first wait for the row.
        return entry(subject).text.contains("CT:2"); // unread rows are drawn bold
    }

    @Test
    public void markReadUnreadSpamAndMove() throws Exception {
        openInbox();
        waitText("Painting the roses");
        assertTrue(unread("Painting the roses"));
        focus("Painting the roses");
        // Mark read and mark unread change the row's markup in place, seen through unread().
        command(772); // mark read
        assertTrue(Phone.waitFor(() -> !unread("Painting the roses"), 5000));
        focus("Painting the roses");
        command(774); // mark unread
        assertTrue(Phone.waitFor(() -> unread("Painting the roses"), 5000));
        focus("Painting the roses");
        // Spam removes the row from the Inbox page at once; the reopened folders then show it only
        // in Bulk, still unread.
        command(773); // spam
        assertTrue(Phone.waitFor(() -> entry("Painting the roses") == null, 5000));
        assertTrue(folder("Inbox").contains("Tea party") && !text().contains("Painting the roses"));
        String bulk = folder("Bulk");
        assertTrue(bulk, bulk.contains("Painting the roses"));
        assertTrue(unread("Painting the roses"));
        select("Painting the roses");
        waitText("red paint");
        // Move opens the folder picker over the message, and choosing "Family" by its data moves
        // it there.
        command(699); // move: the folder list
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof ScrollContainer, 5000));
        ScrollContainer picker = (ScrollContainer) YGo.getCurrentScreen();
        ui(() -> {
            for (int i = 0; i < picker.size(); i++) {
                if ("Family".equals(picker.getChild(i).getData())) {
                    picker.containerListener.accepts(picker, picker.getChild(i));
                }
            }
        });
        assertTrue(Phone.waitFor(() -> !text().contains("red paint"), 5000));
        assertTrue(!folder("Bulk").contains("Painting the roses"));
        assertTrue(folder("Family").contains("Painting the roses"));
    }

    @Test
    public void multiSelectDeletesTheCheckedMessages() throws Exception {
        openInbox();
        waitText("Soup recipe");
        // Token 775 turns on multi-select, page 0 in mode 5, where accepting a row checks it.
        command(775); // select several
        waitFrame(0, 5);
        waitText("Soup recipe");
        // Both checks and the delete run in one UI runnable, with no redraw or key event in
        // between.
        ui(() -> { // check two and delete them, as quick fingers do
            ScrollContainer page = page();
            page.containerListener.accepts(page, entry("Croquet this afternoon"));
            page.containerListener.accepts(page, entry("Soup recipe"));
            page.commandAction(find(page.commands, TokenTable.tokenTable[755]), null);
        });
        assertTrue(Phone.waitFor(() -> entry("Soup recipe") == null && entry("Croquet") == null, 5000));
        String inbox = folder("Inbox");
        assertTrue(inbox, !inbox.contains("Soup recipe") && !inbox.contains("Croquet") && inbox.contains("Tea party"));
        // the moves go out in the background: Trash shows them once the stand-in has them
        assertTrue(Phone.waitFor(() -> folder("Trash").contains("Soup recipe") && text().contains("Croquet"), 20000));
    }

    @Test
    public void withConfirmActionsYesDeletesAndMovesAndNoKeeps() throws Exception {
        openMailSettings();
        moveTo(TokenTable.tokenTable[1286]);
        // The token 1286 row opens the confirm-actions page, page 24.
        key(MenuScreen.fireKeyCode, () -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 24);
        moveTo(TokenTable.tokenTable[55]); // Yes, a radio button: fire checks it
        key(MenuScreen.fireKeyCode);
        key(MenuScreen.softKeyLeftCode); // Save
        // Saving must switch the app's confirmActions flag on before the next steps rely on it.
        assertTrue(Phone.waitFor(() -> YGo.instance.confirmActions, 5000));
        assertTrue(Phone.waitFor(() -> !(YGo.getCurrentScreen() instanceof AlertDialog), 10000)); // "saving", which takes keys
        try {
            openFolder("Trash");
            waitText("Which way?");
            moveTo("Which way?");
            menu(755); // delete
            // With confirmation on, delete asks with the token 576 text. No keeps the message in
            // Trash, and Yes removes it for good.
            assertTrue(Phone.waitFor(() -> dialogText().contains(TokenTable.tokenTable[576]), 5000));
            press(false);
            assertTrue(Phone.waitFor(() -> !(YGo.getCurrentScreen() instanceof AlertDialog), 5000));
            assertTrue(folder("Trash").contains("Which way?"));
            moveTo("Which way?");
            menu(755);
            press(true);
            assertTrue(Phone.waitFor(() -> entry("Which way?") == null, 5000));
            assertTrue(!folder("Trash").contains("Which way?")); // deleting in Trash removes it
            openFolder("Bulk");
            moveTo("You have won");
            key(MenuScreen.fireKeyCode);
            waitText("You have won");
            menu(699); // move: the folder list
            assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof ScrollContainer, 5000));
            ScrollContainer picker = (ScrollContainer) YGo.getCurrentScreen();
            // Moves down at most eight rows to "Family", then fires; the move then asks with the
            // token 590 text, and Yes completes it.
            for (int i = 0; i < 8 && !"Family".equals(picker.getFocusedChild().getData()); i++) {
                key(-2);
            }
            key(MenuScreen.fireKeyCode);
            assertTrue(Phone.waitFor(() -> dialogText().contains(TokenTable.tokenTable[590]), 5000));
            press(true);
            assertTrue(Phone.waitFor(() -> folder("Family").contains("You have won"), 10000));
        } finally {
            // The flag is reset even when an assertion fails, so later tests get no extra dialogs.
            YGo.instance.setConfirmActions(false);
        }
    }

    @Test
    public void mailCanBeSwitchedOffAndOnAgain() throws Exception {
        openMailSettings();
        try {
            // Two passes: off = 1, then off = 0. The row label is token 1284 formatted with token
            // 724 on the first pass and 723 on the second.
            for (int off = 1; off >= 0; off--) {
                moveTo(CommonUtils.formatString(TokenTable.tokenTable[1284], new Object[] {TokenTable.tokenTable[off == 1 ? 724 : 723]}));
                // That row opens page 22, where the choice is a radio button checked with fire.
                key(MenuScreen.fireKeyCode, () -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 22);
                // The first pass checks No (token 50), the second Yes (token 55).
                moveTo(TokenTable.tokenTable[off == 1 ? 50 : 55]); // No, then Yes
                key(MenuScreen.fireKeyCode);
                key(MenuScreen.softKeyLeftCode); // Save
                waitFrame(251, 0);
                // Back on the settings page, the row label must show the other token. Example:
                // after the first pass it is token 1284 formatted with token 723.
                waitText(CommonUtils.formatString(TokenTable.tokenTable[1284], new Object[] {TokenTable.tokenTable[off == 1 ? 723 : 724]}));
                assertTrue(Phone.waitFor(() -> !(YGo.getCurrentScreen() instanceof AlertDialog), 10000)); // "updating"
            }
        } finally {
            // Mail is switched back on even when a pass fails, so later tests still have the mail
            // widget.
            YGo.instance.setMailDisabled(false);
        }
    }

    /** Opens the mail settings page (251). */
    static void openMailSettings() throws Exception {
        ui(() -> {
            BaseScreen.popToRoot();
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-mail", 251, 0), -1);
        });
        // Page 251 of the mail widget is its settings page.
        waitFrame(251, 0);
    }

    /** Signs out on the settings page with keys, and in again on the sign-in page. */
    static void signOutAndIn(String user, String password) throws Exception {
        ui(() -> {
            BaseScreen.popToRoot();
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-yahoo", 207, 0), -1);
        });
        assertTrue(Phone.waitFor(() -> Phone.find("Sign out") != null, 5000));
        // Down at most twelve rows to the focused "Sign out" row, then fire.
        for (int i = 0; i < 12 && !"Sign out".equals(((ScrollContainer) YGo.navigationStack.getCurrentChild()).getFocusedChild().getText()); i++) {
            key(-2);
        }
        key(MenuScreen.fireKeyCode);
        assertTrue(Phone.waitFor(() -> !YGo.isSignedIn(), 10000));
        // Sign-out must drop the last account's folders before the next account signs in.
        assertTrue(MailStore.getInstance().folders == null); // the last account's folders are gone
        // Page 112 is pushed before signing in; once signed in, the wait holds until MailStore
        // reports connected for the new account.
        ui(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-yahoo", 112, 0), -1));
        Phone.signIn(user, password);
        assertTrue(Phone.waitFor(() -> MailStore.getInstance().connected, 10000)); // the new account's folders
    }

    @Test
    public void afterASignOutTheNextAccountSeesOnlyItsOwnMail() throws Exception {
        // Composing to the hatter keeps him as one of alice's contacts, so the check at the end
        // has something to leak.
        compose("hatter@example.com", "Hats", "A contact kept."); // a contact of alice's
        try {
            signOutAndIn("bob", "builder");
            openFolder("Inbox");
            waitText("Your order has shipped");
            assertTrue(text(), !text().contains("Tea party"));
            // bob's account has no Family folder, so no name is found for it.
            assertEquals(null, MailStore.getInstance().folderName("Family"));
            // Key code 50 is the '2' key, which opens bob's folder list.
            key(50, () -> YGo.getCurrentScreen() instanceof ScrollContainer); // Folders (key 2): bob's
            ScrollContainer picker = (ScrollContainer) YGo.getCurrentScreen();
            for (int i = 0; i < 8 && !"Sent".equals(picker.getFocusedChild().getData()); i++) {
                key(-2);
            }
            key(MenuScreen.fireKeyCode);
            assertTrue(Phone.waitFor(() -> MailScreen.getInstance().getTitle().startsWith("Sent"), 10000));
            waitText("Photo from the beach");
            // Compose (key 4): its To picker offers none of alice's contacts
            key(52, () -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 4);
            waitFrame(4, 7);
            openPicker(TokenTable.tokenTable[1337], "");
            // bob's To picker must not offer the contact kept for alice.
            assertEquals(null, Phone.find("hatter@example.com"));
        } finally {
            // alice is always signed in again, since the other tests assume her account.
            signOutAndIn("alice", "wonderland");
        }
    }

    /**
     * Kept across calls, so bob signs in only once per run of the class.
     */
    static String bobCookie;

    /** Bob, on a phone of his own, sends alice a message through the stand-in's mail provider. */
    static void bobSends(String subject) throws Exception {
        if (bobCookie == null) {
            // The challenge is the second line of the reply. The password is sent as
            // md5Hex(md5Hex(password) + challenge).
            String challenge = http("http://mobile.login.yahoo.com/ws/get_challenge", null).split("\n")[1];
            // The token is the second line of the reply without its first six characters.
            String token = http("http://mobile.login.yahoo.com/config/pwtoken_get?login=bob&src=ygodgw&challenge=" + challenge + "&md5=1&passwd="
                    + gateway.Gateway.md5Hex(gateway.Gateway.md5Hex("builder") + challenge), null).split("\n")[1].substring(6);
            String[] lines = http("http://mobile.login.yahoo.com/config/pwtoken_login?src=ygodgw&token=" + token, null).split("\n");
            // The cookie joins the parts before ';' of the third and fourth reply lines, each
            // followed by ';'.
            bobCookie = lines[2].substring(0, lines[2].indexOf(';')) + ";" + lines[3].substring(0, lines[3].indexOf(';')) + ";";
        }
        Vector to = new Vector();
        to.addElement(Contacts.create(null, null, null, null, "alice@yahoo.com"));
        // A mode 3 node with eleven attributes: the subject at index 0, the To list at index 2 and
        // the text at index 5. MailStore builds the same payload the phone would send.
        TreeNode send = TreeNode.createNode(3);
        send.mode = 3;
        send.attributes = new Object[] {subject, null, to, null, null, "News from Bob", null, null, null, null, null};
        http("http://dgw.go.yahoo.com/dgw?apptype=mail", MailStore.getInstance().buildPayload(send));
    }

    static String http(String url, byte[] body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // With a body, setDoOutput makes HttpURLConnection send a POST with bob's cookie. Without
        // one it sends a GET with no cookie, as the login steps need.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("X-Cookie", bobCookie);
            c.getOutputStream().write(body);
        }
        // The whole reply is read and decoded as UTF-8.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void refreshAndTheNewMailCheckShowNewMail() throws Exception {
        openInbox();
        bobSends("Bricks delivered");
        ui(() -> YGo.updateContent());
        // (the phone's own new-mail check may already have brought it: refresh shows it in any case)
        command(781); // refresh
        waitText("Bricks delivered");
        bobSends("Ladder returned");
        // a check already running when the alert comes is not asked again
        assertTrue(Phone.waitFor(() -> !MailStore.getInstance().syncing, 10000));
        ui(() -> {
            MailScreen.requestUpdate(); // the server's "mail updated" alert
            YGo.updateContent();
        });
        waitText("Ladder returned");
    }

    @Test
    public void backOnTheMailErrorPageGoesHome() throws Exception {
        ui(() -> {
            BaseScreen.popToRoot();
            // Page 9 is not a mail page, so the widget shows its error page, marked "(SH)".
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-mail", 9, 0), -1); // no such page
        });
        waitText("(SH)");
        command(43);
        // Command 43 on the error page must lead to the carousel, and a displayable must still be
        // current.
        assertTrue(Phone.waitFor(() -> "ygo-carousel".equals(BaseScreen.getCurrentFrame()[0]), 5000));
        assertNotNull(YGo.display.getCurrent());
    }

    /** Selects a link of the message text, as fire on a highlighted link does. */
    static void openLink(int link) throws Exception {
        ui(() -> {
            for (int i = 0; i < page().size(); i++) {
                if (page().getChild(i).getNumber() == 26) {
                    ((RichText) page().getChild(i)).onSelect(link);
                    page().containerListener.accepts(page(), page().getChild(i));
                }
            }
        });
    }

    @Test
    public void telLinkAsksToCallAndMailtoComposes() throws Exception {
        Storage.remove("compma"); // no unsent message of another test to offer
        openInbox();
        select("Tea party");
        waitText("you are invited");
        openLink(0); // tel: asks, then dials through platformRequest
        // The tel: link asks with the token 123 text holding the number before any call. The
        // dismiss item answers that dialog.
        assertTrue(Phone.waitFor(() -> dialogText().contains(CommonUtils.formatString(TokenTable.tokenTable[123], new Object[] {"+14085551234"})), 5000));
        answer(AlertDialog.dismissItem);
        // The mailto: link opens the composer with its address in To.
        openLink(1); // mailto: composes to the address
        waitFrame(4, 7);
        waitText("dormouse@example.com");
    }

    @Test
    public void replyAllAndForward() throws Exception {
        Storage.remove("compma"); // no unsent message of another test to offer
        openInbox();
        select("Tea party");
        waitText("you are invited");
        command(783); // reply to all: the sender in To, the others in Cc
        waitFrame(4, 7);

        waitText("hare@example.com");
        Object[] state = (Object[]) BaseScreen.currentArg();
        // Reply to all puts the sender alone in To and the other two recipients in Cc.
        assertEquals("hatter@example.com", ((Contact) ((Vector) state[0]).elementAt(0)).address);
        assertEquals(2, ((Vector) state[1]).size());
        // The reply is left unsent, so its kept copy is removed before the next composer opens.
        Storage.remove("compma"); // left without sending: not to be offered to the next composer
        openInbox();
        select("Photo from the beach");
        waitText("beach.png");
        command(769); // forward, with its attachment
        waitFrame(4, 7);
        pick(TokenTable.tokenTable[1337], "bob@yahoo.com");
        command(784);
        waitSent();
        // A forwarded message is listed with the token 984 prefix before the original subject.
        String subject = TokenTable.tokenTable[984] + " Photo from the beach";
        assertTrue(folder("Sent").contains(subject));
        select(subject);
        waitText("beach.png");
        // The forward keeps the attachment and the original text.
        waitText("here is the picture");
    }
}
