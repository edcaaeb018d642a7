package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.yahoo.go.app.YGo;

import gateway.Gateway;

/**
 * Test helper: the gateway stand-in on a loopback port, and YGo started in MicroEmulator's headless mode
 * with the JAD of the program, pointed at the stand-in through the http proxy settings, as the README's
 * start command does. Each test class runs in a JVM of its own, so each gets a fresh phone (RMS in memory).
 */
public final class Phone {
    public static Gateway gateway;

    /** Starts the gateway stand-in alone. */
    public static synchronized Gateway gateway() throws Exception {
        // Only the first call starts the gateway; later calls return the same one and keep its
        // port.
        if (gateway == null) {
            gateway = new Gateway(new File("stubs/gateway/data"));
            // Port 0 lets the system choose a free port, so the proxy settings below can only be
            // set after the start.
            gateway.start(0);
            // The MIDlet's HTTP goes through this proxy, which is why start runs gateway before
            // startMidlet.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(gateway.port()));
        }
        return gateway;
    }

    /** Starts the gateway stand-in and the MIDlet. */
    public static synchronized void start() throws Exception {
        gateway();
        startMidlet();
    }

    /** The URLs the MIDlet handed to the device by platformRequest (MicroEmulator reports each as a message). */
    public static final List<String> platformRequests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Starts the MIDlet alone, pointed at whatever the http proxy settings name. */
    public static synchronized void startMidlet() {
        // A non-null instance means the MIDlet is already up, and a second emulator is not
        // started.
        if (YGo.instance == null) {
            // The listener is added before the emulator starts, so no request made during start-up
            // is missed.
            org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) {
                    platformRequests.add(text.substring(prefix.length()));
                }
            });
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                    "src/main/jad/YGo.jad", "com.yahoo.go.app.YGo"});
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; false if it did not within the time. */
    public static boolean waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even for 0 ms; the result can come up to one 50
        // ms poll after the deadline.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Runs the code on the phone's event thread, as key presses and request results run, and waits for it; what the
     * code throws fails the test.
     */
    public static void onUi(final Runnable code) throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final Throwable[] failure = {null};
        YGo.postToUi(new Runnable() {
            public void run() {
                try {
                    code.run();
                } catch (Throwable t) {
                    // Catching here keeps a failure from stopping the event thread; it is rethrown
                    // on the test thread below.
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        // The limit keeps a blocked event thread from hanging the test forever.
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("the phone's event thread did not run the code");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Signs in on the sign-in page as a user does (the two fields, then Sign In) and waits for the home carousel. */
    public static void signIn(String user, String password) throws Exception {
        start();
        // A signed-in phone shows no sign-in page, so the wait below would fail; return at once
        // instead.
        if (YGo.isSignedIn()) {
            return; // a test run again on the same phone
        }
        // Needing more than two children waits until the page holds at least the two fields and
        // the submit item.
        if (!waitFor(() -> BaseScreen.current() instanceof SessionState
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 112
                && YGo.navigationStack.getCurrentChild() instanceof ScrollContainer
                && YGo.navigationStack.getCurrentChild().size() > 2, 30000)) {
            throw new AssertionError("no sign-in page");
        }
        final ScrollContainer page = (ScrollContainer) YGo.navigationStack.getCurrentChild();
        java.util.Vector fields = new java.util.Vector();
        UiComponent submit = null;
        // Text fields are taken in page order, the first as user and the second as password; the
        // last selection item found is used as the submit.
        for (int i = 0; i < page.size(); i++) {
            if (page.getChild(i) instanceof TextInputField) {
                fields.addElement(page.getChild(i));
            } else if (page.getChild(i) instanceof SelectionItem) {
                submit = page.getChild(i);
            }
        }
        ((TextInputField) fields.elementAt(0)).setText(user);
        ((TextInputField) fields.elementAt(1)).setText(password);
        final UiComponent item = submit;
        onUi(() -> BaseScreen.current().accepts(page, item));
        if (!waitFor(() -> BaseScreen.current() instanceof CarouselScreen
                && WidgetManager.getInstance().getVisibleWidgets().length > 0, 30000)) {
            throw new AssertionError("not signed in");
        }
        // and the widget refresh that follows a sign-in has run through its managers
        waitFor(() -> {
            Object done = Storage.get("wm.ini.data");
            return done instanceof int[] && ((int[]) done)[1] == 6;
        }, 20000);
    }

    /** Presses and releases a key on the main canvas (call it on the phone's event thread: see onUi in the tests). */
    public static void key(int keyCode) {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** The item of the current page whose text starts with the given one, or null. */
    public static UiComponent find(String text) {
        return find(YGo.navigationStack.getCurrentChild(), text);
    }

    /** The item of a page (or dialog) whose text starts with the given one, or null. */
    public static UiComponent find(UiComponent page, String text) {
        if (!(page instanceof ScrollContainer)) {
            return null;
        }
        for (int i = 0; i < page.size(); i++) {
            UiComponent child = page.getChild(i);
            // A prefix match: the first item starting with the text wins, even when a later item
            // matches it exactly.
            if (child != null && child.getText() != null && child.getText().startsWith(text)) {
                return child;
            }
        }
        return null;
    }

    /** The items of a kind on the current page. */
    public static List<UiComponent> items(Class<?> kind) {
        List<UiComponent> out = new ArrayList<>();
        UiComponent page = YGo.navigationStack.getCurrentChild();
        // A null page yields an empty list.
        for (int i = 0; page != null && i < page.size(); i++) {
            UiComponent child = page.getChild(i); // once: the event thread may build the page again meanwhile
            if (kind.isInstance(child)) {
                out.add(child);
            }
        }
        return out;
    }

    /** The texts of the current page. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (UiComponent c : items(RichText.class)) {
            out.add(((RichText) c).getText());
        }
        return out;
    }
}
