package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.yahoo.go.app.YGo;

/**
 * Voice search in the running program, signed in as alice, against the stand-in's
 * speechrecognition provider: the device stand-in "records" the file named by ygo.audio.file, and the
 * stand-in recognises the words the clip's file holds (stubs/device/voice.amr holds "coffee").
 */
public class VoiceTest {
    private static final String CLIP = "stubs/device/voice.amr";

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
        assertTrue(Phone.waitFor(() -> WidgetManager.hasWidget("ygo-frontpage"), 30000));
        assertTrue("voice search is enabled (config section 1)", CommonUtils.isAccountActive());
    }

    @Before
    public void frontPage() throws Exception {
        // Set again before every test, because some tests point it at a temporary clip.
        System.setProperty("ygo.audio.file", CLIP);
        AppConfig.UseCallKeySpecialFeatures = true; // a phone with a green key (Callkey -10)
        ui(() -> {
            VoiceInputController.getInstance().stopVoiceInput(true); // a recording a test left running ends here
            YGo.instance.restoreFocus();
            // Each test starts with the front page as the only page.
            BaseScreen.popAllFrames(0);
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-frontpage", 0, 0), -1);
        });
        assertTrue(Phone.waitFor(() -> Phone.find("Top Searches") != null, 10000));
    }

    @After
    public void deviceAsConfigured() {
        AppConfig.UseCallKeySpecialFeatures = false;
        // ygo.audio.file needs no reset here, since the next @Before sets it again.
        System.clearProperty("ygo.audio.permission");
    }

    @Test
    public void holdingTheCallKeyRecognisesTheClipAndSearchesIt() throws Exception {
        holdCallKey();
        assertTrue("the search results of the recognised phrase", Phone.waitFor(() ->
                Phone.find("Web (12)") != null, 10000));
        // trim, since the stored query may carry surrounding spaces.
        assertEquals("coffee", PageTagParser.getInstance(true).getQuery().trim());
        assertTrue("the phrase joins the history", ((Vector) Storage.get("DIC1")).contains("coffee"));

        // the search box now holds the phrase, and its N-best list the alternatives of a word
        VoiceTextField box = openBox();
        assertTrue(box.voiceActive);
        assertEquals("coffee", box.getText().trim());
        // The field is read directly after the choice, because the suggestion popup sits in front
        // of the box's text.
        TextInputField field = (TextInputField) box.body;
        // Two presses of -3 open the popup with the two suggestions for the word.
        ui(() -> Phone.key(-3));
        ui(() -> Phone.key(-3));
        assertTrue(Phone.waitFor(() -> box.popupShown && box.suggestionList.size() == 2, 5000));
        assertEquals("toffee", box.suggestionList.getChild(0).getText());

        // the chosen word replaces it and is searched, and the stand-in hears of it (mode 111)
        ui(() -> Phone.key(-2));
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
        assertEquals("toffee", field.getText().trim());
        ui(() -> Phone.key(MenuScreen.fireKeyCode)); // Search
        assertTrue(Phone.waitFor(() -> "toffee".equals(PageTagParser.getInstance(true).getQuery().trim()), 10000));
        assertTrue(Phone.waitFor(() -> {
            // The gateway records each accepted word in the account's "speech.accepted" list.
            List accepted = (List) Phone.gateway().account("alice").state.get("speech.accepted");
            return accepted != null && accepted.contains("toffee");
        }, 10000));
    }

    @Test
    public void withoutACallKeySearchInTheEmptyBoxStartsAndDoneStops() throws Exception {
        AppConfig.UseCallKeySpecialFeatures = false; // the device as configured: no green key
        VoiceTextField box = openBox();
        // With the box empty, Search offers voice input instead of searching.
        ui(() -> box.setText(""));
        ui(() -> Phone.key(MenuScreen.fireKeyCode)); // Search, with the box empty
        assertTrue(Phone.waitFor(() -> dialogShows(TokenTable.tokenTable[1489]), 5000));
        pickInDialog(TokenTable.tokenTable[1502]);
        assertTrue(Phone.waitFor(() -> Phone.find("Web (12)") != null, 10000));
        assertEquals("coffee", PageTagParser.getInstance(true).getQuery().trim());
    }

    @Test
    public void anEmptyClipShowsTheAmplitudeErrorAndTheNextClipIsSearched() throws Exception {
        // A zero-byte clip holds no words, which the gateway answers with the too-low-amplitude
        // error.
        File empty = File.createTempFile("silence", ".amr");
        empty.deleteOnExit();
        System.setProperty("ygo.audio.file", empty.getPath());
        holdCallKey();
        assertTrue("AmplitudeTooLow", Phone.waitFor(() -> dialogShows(TokenTable.tokenTable[1494]), 10000));

        // the error of one reply is not carried to the next one
        System.setProperty("ygo.audio.file", clip("pizza"));
        holdCallKey();
        assertTrue(Phone.waitFor(() -> Phone.find("Pizza Dough Recipe") != null,
                10000));
    }

    @Test
    public void aShoutedClipWarnsAndOkSearchesThePhraseAnyway() throws Exception {
        // Upper-case words in the clip stand for a shouted recording. The dialog quotes the phrase
        // in lower case.
        System.setProperty("ygo.audio.file", clip("SUNNYVALE"));
        holdCallKey();
        assertTrue("AmplitudeTooHigh, with the phrase", Phone.waitFor(() ->
                dialogShows(TokenTable.tokenTable[1495]) && dialogShows("'sunnyvale"), 10000));
        pickInDialog(TokenTable.tokenTable[51]);
        assertTrue(Phone.waitFor(() -> Phone.find("City of Sunnyvale") != null,
                10000));
    }

    @Test
    public void aDeniedMicrophoneAsksForAccessOnce() throws Exception {
        System.setProperty("ygo.audio.permission", "denied");
        holdCallKey();
        assertTrue(Phone.waitFor(() -> dialogShows(TokenTable.tokenTable[1503]), 5000));
        pickInDialog(TokenTable.tokenTable[1505]);
        // The stored flag is what lets the access dialog appear only once.
        assertTrue(Phone.waitFor(() -> Boolean.TRUE.equals(Storage.get("voiceRecPermDialog")), 5000));
        assertTrue("back in the search box", Phone.waitFor(() -> YGo.getCurrentScreen() instanceof ScrollContainer
                && ((ScrollContainer) YGo.getCurrentScreen()).getChild(0) instanceof VoiceTextField, 5000));

        // With access allowed again, the next hold records and searches normally.
        System.clearProperty("ygo.audio.permission");
        holdCallKey();
        assertTrue(Phone.waitFor(() -> Phone.find("Web (12)") != null, 10000));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the empty search box, holds the call key for 0.6 s in it, and releases it. */
    private static void holdCallKey() throws Exception {
        VoiceTextField box = openBox();
        ui(() -> box.setText(""));
        // Press and release go straight to the canvas, so the hold lasts exactly as long as the
        // test sleeps.
        ui(() -> GameCanvas.getInstance().keyPressed(MenuScreen.keyCodeB));
        // Waits for the recording dialog before timing the hold, so the 0.6 s count starts from
        // the recording.
        assertTrue(Phone.waitFor(() -> VoiceInputController.getInstance().activeDialog != null, 5000));
        Thread.sleep(600);
        ui(() -> GameCanvas.getInstance().keyReleased(MenuScreen.keyCodeB));
    }

    /** Opens the search box (the Search command) and returns it. */
    private static VoiceTextField openBox() throws Exception {
        ui(() -> {
            // Closes any dialog left by an earlier step, so the new search box is not hidden
            // behind it.
            VoiceInputController.getInstance().dismissDialog();
            YGo.instance.restoreFocus();
            YGo.instance.handleCommand(YGo.searchCommand);
        });
        assertTrue(Phone.waitFor(() -> YGo.getCurrentScreen() instanceof ScrollContainer
                && ((ScrollContainer) YGo.getCurrentScreen()).getChild(0) instanceof VoiceTextField, 5000));
        return (VoiceTextField) ((ScrollContainer) YGo.getCurrentScreen()).getChild(0);
    }

    /** A clip file holding the given words. */
    private static String clip(String words) throws Exception {
        File f = File.createTempFile("clip", ".amr");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        // The gateway recognises the clip's bytes as UTF-8 text, so the file's content is the
        // phrase it hears.
        out.write(words.getBytes("UTF-8"));
        out.close();
        return f.getPath();
    }

    private static boolean dialogShows(String text) {
        return Phone.find(VoiceInputController.getInstance().activeDialog, text) != null;
    }

    /** Selects a button of the voice dialog: focuses it, then presses the fire key. */
    private static void pickInDialog(String text) throws Exception {
        ScrollContainer dialog = VoiceInputController.getInstance().activeDialog;
        UiComponent item = null;
        // If several buttons carry the text, the last one wins.
        for (int i = 0; i < dialog.size(); i++) {
            if (dialog.getChild(i) instanceof SelectionItem && text.equals(dialog.getChild(i).getText())) {
                item = dialog.getChild(i);
            }
        }
        assertNotNull("no button " + text, item);
        UiComponent button = item;
        ui(() -> dialog.focusOn(button));
        ui(() -> Phone.key(MenuScreen.fireKeyCode));
    }

    private static void ui(Runnable r) throws Exception {
        Phone.onUi(r);
    }
}
