package unnamed;

import java.io.File;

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
        if (gateway == null) {
            gateway = new Gateway(new File("stubs/gateway/data"));
            gateway.start(0);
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

    /** Starts the MIDlet alone, pointed at whatever the http proxy settings name. */
    public static synchronized void startMidlet() {
        if (YGo.instance == null) {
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
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Presses and releases a key on the main canvas (call it on the phone's event thread: see onUi in the tests). */
    public static void key(int keyCode) {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }
}
