package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.yahoo.go.app.YGo;

/**
 * New-mail alerts on the running program signed in as alice: the stand-in's alerts item polled with each batch,
 * UDP push, and the flags the client keeps (SequenceTracker). New mail is a message alice sends to herself.
 */
public class AlertsTest {
    /**
     * Written by the proxy on whatever thread vibrates and read by the test thread.
     */
    static volatile int vibrations;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
        // the device's vibrator, counted
        final Device device = DeviceFactory.getDevice();
        // Proxy works here only because Device is an interface. Every call is forwarded to the
        // real device; vibrate is counted first.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations++;
                    }
                    return method.invoke(device, args);
                }));
    }

    /** A message into the signed-in user's own Inbox, sent by the phone. */
    static void mailToSelf(String subject) throws Exception {
        // An array so the lambda can write it; -1 until the send reports back, 0 when it
        // succeeded.
        final int[] status = {-1};
        Vector to = new Vector();
        to.addElement(Contacts.create(null, null, null, null, DgwClient.login + "@yahoo.com"));
        LoadListener listener = (node, s, message) -> status[0] = s; // the node holds its listener weakly: keep it here
        MailStore.getInstance().send(TreeNode.createNode(3, 0, listener), subject, null, to, null, null, "to myself", null,
                null, null, null, null);
        assertTrue(Phone.waitFor(() -> status[0] == 0, 10000));
        // Uses listener after the wait so it stays reachable until the send has finished.
        assertTrue(listener != null);
    }

    @Before
    public void noAlertShown() {
        // Runs before each test, so countPending sees only the alert that test raises.
        MessageStackScreen.removeById(MailScreen.MAIL_TITLE);
    }

    @Test
    public void newMailRaisesTheAlertWithTheNextBatch() throws Exception {
        // The counter accumulates over all tests; only the increase is checked.
        int vibrated = vibrations;
        mailToSelf("Poll");
        // push is off: the alert comes with a batch the phone sends, e.g. for the front page
        YGo.postToUi(() -> YGo.instance.handleCommand(YGo.frontpageCommand));
        assertTrue("new-mail alert", Phone.waitFor(() -> MessageStackScreen.countPending(true) == 1, 15000));
        Object[] alert = MessageStackScreen.getMessage(0, true);
        assertEquals("ygo-mail", alert[MessageStackScreen.SLOT_KEY]);
        assertEquals(MailScreen.MAIL_TITLE, alert[MessageStackScreen.SLOT_TITLE]);
        assertNotEquals("status bar alert icon", 0, YGo.mainView.state);
        assertEquals("vibrates (setting on by default)", vibrated + 1, vibrations);
    }

    /** Fault: the stand-in numbered each account's events apart: bob's first came at or below the number kept from alice's. */
    @Test
    public void afterASignOutTheNextAccountsFirstNewMailAlerts() throws Exception {
        // Called directly, so @Before does not run for it. Alice's alert goes first so the phone
        // holds a sequence number; bob's first alert must exceed it.
        withPushOnTheAlertArrivesWithoutARequest(); // alice's: the phone keeps its number
        MailTest.signOutAndIn("bob", "builder");
        try {
            // Clears alice's alert by hand, as @Before does not run for this inner call.
            noAlertShown();
            withPushOnTheAlertArrivesWithoutARequest();
        } finally {
            // Later tests expect alice signed in, even after a failure.
            MailTest.signOutAndIn("alice", "wonderland");
        }
    }

    @Test
    public void withPushOnTheAlertArrivesWithoutARequest() throws Exception {
        YGo.instance.setPushEnabled(true);
        // A push must raise the sequence number above this.
        int seq = SequenceTracker.lastSeq;
        mailToSelf("Push");
        // no batch: the stand-in pushes the flags to the phone's UDP keep-alive address
        assertTrue("pushed", Phone.waitFor(() -> SequenceTracker.lastSeq > seq && MessageStackScreen.countPending(true) == 1, 10000));
        // The other tests expect push off.
        YGo.instance.setPushEnabled(false);
    }

    /** Fault: a flag byte of 0x80 or more was merged sign-extended, leaving bits 8-31 set in the stored flags. */
    @Test
    public void flagBytesFromEightBitsUpAreMergedAsBytes() throws Exception {
        short phoneSeq = SequenceTracker.lastSeq;
        try {
            int seq = 30000;
            // Eight flag bytes, then the sequence number low byte first: 30000 = 0x7530 gives
            // 0x30, 0x75. Byte 1 is 0x80.
            SequenceTracker.readUpdate(new ByteArrayInputStream(new byte[] {0, (byte) 0x80, 0, 0, 0, 0, 0, 0, (byte) seq, (byte) (seq >> 8)}));
            assertEquals(seq, SequenceTracker.lastSeq);
            // flushPending handled and cleared byte 1's 0x80: nothing is left of it
            assertEquals(0, ((int[]) Storage.get("ntfn"))[1]);
        } finally {
            // Restored so later tests compare against the phone's real number.
            SequenceTracker.lastSeq = phoneSeq;
        }
    }

    /** An update with a sequence number the phone has seen already is stale: no alert. */
    @Test
    public void anUpdateWithASeenSequenceNumberIsIgnored() throws Exception {
        short phoneSeq = SequenceTracker.lastSeq;
        try {
            // An update carrying the same number as the one seen last counts as seen.
            SequenceTracker.lastSeq = 30000;
            SequenceTracker.readUpdate(new ByteArrayInputStream(new byte[] {8, 40, 0, 0, 0, 0, 0, 0, (byte) 30000, (byte) (30000 >> 8)}));
            assertEquals(0, MessageStackScreen.countPending(true));
            // The stale update's flags are not stored either.
            assertTrue(!SequenceTracker.hasFlag(32, 1));
        } finally {
            SequenceTracker.lastSeq = phoneSeq;
        }
    }
}
