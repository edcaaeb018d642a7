package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.yahoo.go.app.YGo;

/**
 * The settings page (ygo-yahoo 142), Exit through the traffic screen, and a restart of the MIDlet on the same
 * record stores: the settings are read back and do what they name.
 */
public class SettingsExitTest {

    @Test
    public void settingsSurviveExitAndRestart() throws Exception {
        Phone.signIn("alice", "wonderland");
        YGo.postToUi(() -> YGo.instance.handleCommand(YGo.accountCommand));
        // The wait is for a known option as well, because the page builds its items after it
        // appears.
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof SessionState && option("Vibrate") != null, 10000));
        // Each toggle flips a default: push off, vibrate on, sound on and updates off become on,
        // off, off and on, as checked below.
        toggle("Push notifications");
        toggle("Vibrate");
        toggle("Sound");
        toggle("Automatic updates");
        // metric units switch on and off, and are stored so
        toggle("Metric units");
        assertTrue(YGo.instance.tabsEnabled && Boolean.TRUE.equals(Storage.getSetting(32)));
        // The painted pixels are kept to prove the box repaints after the next toggle.
        int[] checked = shown(option("Metric units"));
        toggle("Metric units");
        assertTrue(!YGo.instance.tabsEnabled && Boolean.FALSE.equals(Storage.getSetting(32)));
        assertFalse("the box shows the change", Arrays.equals(checked, shown(option("Metric units"))));
        // The entry steps from 30 to 60 minutes, and its label changes to match.
        select("Update every 30 min");
        assertTrue(Phone.waitFor(() -> option("Update every 60 min") != null, 5000));
        // Back leaves the page from a button row too
        Phone.onUi(() -> Phone.key(MenuScreen.softKeyRightCode));
        assertTrue(Phone.waitFor(() -> !(BaseScreen.current() instanceof SessionState), 5000));
        assertTrue(YGo.instance.pushEnabled && !YGo.instance.vibrateEnabled && !YGo.instance.soundEnabled && YGo.instance.autoSync);
        // UdpTransport's instance exists only while push is listening.
        assertTrue("push on: UDP listening", Phone.waitFor(() -> udp() != null, 5000));

        // Exit: the traffic counter screen, then the MIDlet ends: UDP stopped, storage closed
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        YGo.postToUi(() -> YGo.instance.handleCommand(YGo.exitCommand));
        Field state = SplashScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        assertTrue("traffic screen", Phone.waitFor(() -> YGo.display.getCurrent() instanceof SplashScreen
                && state.getInt(YGo.display.getCurrent()) == 1072, 5000));
        assertTrue("ended", Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 15000));
        // Exit stops UDP.
        assertNull(udp());

        restart();
        assertTrue("signed in again", Phone.waitFor(() -> YGo.isSignedIn(), 10000));
        assertTrue(YGo.instance.pushEnabled && !YGo.instance.vibrateEnabled && !YGo.instance.soundEnabled && YGo.instance.autoSync);
        assertEquals(60, YGo.instance.refreshInterval);
        assertTrue("push on at start: UDP listening", Phone.waitFor(() -> udp() != null, 10000));
        // the exit (TraceLog event I3) was stored at shutdown and reported with the next batch
        Map<String, Object> alice = Phone.gateway.account("alice").state;
        assertTrue(Phone.waitFor(() -> String.valueOf(alice.get("data_tracking")).contains("T;I3;"), 10000));

        // vibrate off: new mail (pushed) raises the alert without vibrating
        final int[] vibrations = {0};
        // Counts vibrate calls and forwards every call to the real device.
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations[0]++;
                    }
                    return method.invoke(device, args);
                }));
        // Clearing the mail entry first means a pending count of 1 is the new mail.
        MessageStackScreen.removeById(MailScreen.MAIL_TITLE);
        AlertsTest.mailToSelf("After restart");
        assertTrue("alert", Phone.waitFor(() -> MessageStackScreen.countPending(true) == 1, 10000));
        assertEquals(0, vibrations[0]);

        // clear state: the settings go back to their defaults; the next start is a first start (sign-in page)
        MIDlet again = MIDletBridge.getCurrentMIDlet();
        YGo.postToUi(() -> YGo.instance.handleCommand(YGo.accountCommand));
        assertTrue(Phone.waitFor(() -> option("Clear all data") != null, 10000));
        // Clear all data ends the MIDlet as well.
        select("Clear all data");
        assertTrue("ended", Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != again, 15000));
        restart();
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof SessionState
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 112, 30000));
        // The defaults: push off, vibrate on, sound on, updates off.
        assertTrue(!YGo.instance.pushEnabled && YGo.instance.vibrateEnabled && YGo.instance.soundEnabled && !YGo.instance.autoSync);
        assertEquals(30, YGo.instance.refreshInterval);
        assertNull(udp());
    }

    /** Starts the MIDlet again on the same record stores (in the same JVM: the statics a phone drops at exit go here). */
    static void restart() throws Exception {
        // Kept to tell the restarted instance apart from the old one.
        YGo old = YGo.instance;
        // Statics a phone loses on exit. Left set, the restart would reuse the old objects.
        YGo.instance = null;
        SplashScreen.instance = null;
        Field widgets = WidgetManager.class.getDeclaredField("instance");
        widgets.setAccessible(true);
        widgets.set(null, null);
        // Resetting the flag lets the scheduler run again in the new instance.
        Field timerStopped = Scheduler.class.getDeclaredField("stopped");
        timerStopped.setAccessible(true);
        timerStopped.setBoolean(null, false);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The restart is done once a new YGo exists and the game canvas is on the display.
        assertTrue("restarted", Phone.waitFor(() -> YGo.instance != null && YGo.instance != old
                && YGo.display.getCurrent() == GameCanvas.getInstance(), 30000));
    }

    /**
     * Returns null when the page is not a ScrollContainer or has no item with that text.
     */
    private static SelectionItem option(String text) {
        UiComponent page = YGo.navigationStack.getCurrentChild();
        if (page instanceof ScrollContainer) {
            for (int i = 0; i < ((ScrollContainer) page).size(); i++) {
                UiComponent c = ((ScrollContainer) page).getChild(i);
                if (c instanceof SelectionItem && text.equals(((SelectionItem) c).getText())) {
                    return (SelectionItem) c;
                }
            }
        }
        return null;
    }

    /** Fires a check box with the keys and waits until the page shows it switched. */
    private static void toggle(String text) throws Exception {
        SelectionItem item = option(text);
        assertNotNull(text, item);
        // The state is recorded before firing so the wait sees the flip. This holds only if the
        // page updates this same object.
        boolean checked = item.checked;
        select(text);
        assertTrue(text, Phone.waitFor(() -> item.checked != checked, 5000));
    }

    /** Moves the focus onto the item with Up and Down, then fires it. */
    static void select(String text) throws Exception {
        ScrollContainer page = (ScrollContainer) YGo.navigationStack.getCurrentChild();
        SelectionItem item = option(text);
        assertNotNull(text, item);
        int index = 0;
        // option found the item on this page, so the loop ends.
        while (page.getChild(index) != item) {
            index++;
        }
        for (int i = 0; i < 20 && page.getFocusedChild() != item; i++) {
            // The direction is chosen again on each press, from where the focus now is.
            int key = page.focusIndex < index ? -2 : -1;
            Phone.onUi(() -> Phone.key(key));
        }
        assertTrue(text, page.getFocusedChild() == item);
        Phone.onUi(() -> Phone.key(MenuScreen.fireKeyCode));
    }

    /** The pixels of an item as it paints itself. */
    private static int[] shown(UiComponent item) throws Exception {
        // The item is painted off screen on the UI thread, giving width * height pixels.
        Image image = Image.createImage(item.width, item.height);
        int[] rgb = new int[item.width * item.height];
        Phone.onUi(() -> {
            item.paint(image.getGraphics());
            image.getRGB(rgb, 0, item.width, 0, 0, item.width, item.height);
        });
        return rgb;
    }

    private static Object udp() throws Exception {
        // The private static instance, null while UDP is not listening.
        Field f = UdpTransport.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null);
    }
}
