/*
 * Part of the gateway stand-in: the alert flags of an account, polled by the "alerts" item of every batch
 * (the client's SequenceTracker) and pushed over UDP. The request document is the phone's sequence number
 * (2 bytes, little-endian); the reply is 8 flag bytes and the account's sequence number (little-endian),
 * sent only when the phone is behind. A message delivered into the account's Inbox (MailProvider.inboxArrivals
 * counts them) is an event: byte 0 &8 (mail refresh due) and byte 1 &32 (new-mail alert, which implies &8 mail
 * updated), under a new sequence number. A reply carries the flags of the events the phone has not seen; the highest sequence number a
 * phone of the account has reported is taken as seen, so a phone that restarts (sequence 0) is not alerted
 * again for old mail. The phone keeps one number for the run, whoever signs in, and takes only a higher one: the
 * events of all accounts share one numbering, which never falls behind a number a phone reports (after a sign-out,
 * or when the stand-in restarts while the phone runs).
 * UDP push: provisioning names the loopback UDP port of this provider (Gateway, /dgw/provision) and notes the
 * phone's IMEI with the signed-in account. A phone with push on sends keep-alives (its IMEI, a 0 byte, its
 * sequence number) from its datagram connection; that registers its address, and whenever its account gets
 * a new event the same 10 bytes as the alerts reply are sent to it. Not the real service.
 */
package gateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class AlertsProvider implements Gateway.Provider {
    /** The flags of one account: its events (sequence number, 8 flag bytes) and what its phones have seen. */
    private static final class Flags {
        final List<Object[]> events = new ArrayList<>();
        int seq;
        int seen;
        int arrivals;
    }

    /** A phone registered for push: its account and the address of its last keep-alive. */
    private static final class Phone {
        Gateway.Account account;
        SocketAddress address;
        int seq;
    }

    private final Map<String, Flags> flags = new ConcurrentHashMap<>();
    /** The last sequence number given to an event of any account, or reported by a phone. */
    private final AtomicInteger seq = new AtomicInteger();
    private final Map<String, Phone> phones = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    AlertsProvider(Gateway gateway) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread receiver = new Thread(this::receive, "gateway-udp");
        receiver.setDaemon(true);
        receiver.start();
        Thread watcher = new Thread(this::watch, "gateway-alerts");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Provisioning: notes the phone of an IMEI with its account and names the UDP port. */
    int register(String imei, Gateway.Account account) {
        if (imei != null && account != null) {
            phone(imei).account = account;
        }
        return socket.getLocalPort();
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        if (call.account == null) {
            return null;
        }
        int phoneSeq = call.body.length >= 2 ? (call.body[0] & 0xff) | (call.body[1] & 0xff) << 8 : 0;
        seq.accumulateAndGet(phoneSeq, Math::max);
        check(call.account);
        return reply(call.account, phoneSeq);
    }

    /** The 10 bytes for a phone at a sequence number, or null when it is up to date. */
    private byte[] reply(Gateway.Account account, int phoneSeq) {
        Flags f = flags(account);
        synchronized (f) {
            f.seen = Math.max(f.seen, phoneSeq);
            if (f.seq <= phoneSeq) {
                return null;
            }
            byte[] out = new byte[10];
            for (Object[] event : f.events) {
                if ((Integer) event[0] > f.seen) {
                    byte[] b = (byte[]) event[1];
                    for (int i = 0; i < 8; i++) {
                        out[i] |= b[i];
                    }
                }
            }
            out[8] = (byte) f.seq;
            out[9] = (byte) (f.seq >> 8);
            Gateway.log("  alerts: " + account.name + " seq " + f.seq + " flags " + hex(out, 8) + " for a phone at " + phoneSeq);
            return out;
        }
    }

    /** Turns new Inbox arrivals into an event; true if there was one. */
    private boolean check(Gateway.Account account) {
        int arrivals = MailProvider.inboxArrivals(account);
        Flags f = flags(account);
        synchronized (f) {
            if (arrivals <= f.arrivals) {
                return false;
            }
            Gateway.log("  alerts: new mail in " + account.name + "'s Inbox");
            f.arrivals = arrivals;
            byte[] b = new byte[8];
            b[0] = 8;
            b[1] = 8 | 32;
            f.events.add(new Object[] {f.seq = seq.incrementAndGet(), b});
            return true;
        }
    }

    private Flags flags(Gateway.Account account) {
        return flags.computeIfAbsent(account.name, k -> new Flags());
    }

    private Phone phone(String imei) {
        return phones.computeIfAbsent(imei, k -> new Phone());
    }

    /** Keep-alives: registers the sender and brings it up to date. */
    private void receive() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                int end = 0;
                while (end < p.getLength() && buf[end] != 0) {
                    end++;
                }
                String imei = new String(buf, 0, end, StandardCharsets.UTF_8);
                Phone phone = phone(imei);
                phone.address = p.getSocketAddress();
                phone.seq = end + 2 < p.getLength() ? (buf[end + 1] & 0xff) | (buf[end + 2] & 0xff) << 8 : 0;
                seq.accumulateAndGet(phone.seq, Math::max);
                Gateway.log("udp keep-alive from " + imei + (phone.account != null ? " (" + phone.account.name + ")" : "")
                        + " at " + phone.address + ", seq " + phone.seq);
                if (phone.account != null) {
                    check(phone.account);
                    push(phone);
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    Gateway.log("udp: " + e);
                }
            }
        }
    }

    /** Watches the mailboxes of the registered phones' accounts and pushes each new event. */
    private void watch() {
        while (!socket.isClosed()) {
            try {
                Thread.sleep(200);
                for (Phone phone : phones.values()) {
                    if (phone.account != null && phone.address != null && check(phone.account)) {
                        for (Phone other : phones.values()) {
                            if (other.account == phone.account) {
                                push(other);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                Gateway.log("alerts: " + e);
            }
        }
    }

    private void push(Phone phone) {
        if (phone.address == null) {
            return;
        }
        byte[] data = reply(phone.account, phone.seq);
        if (data != null) {
            try {
                socket.send(new DatagramPacket(data, data.length, phone.address));
                phone.seq = (data[8] & 0xff) | (data[9] & 0xff) << 8;
                Gateway.log("udp push to " + phone.address);
            } catch (IOException e) {
                Gateway.log("udp push: " + e);
            }
        }
    }

    private static String hex(byte[] b, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }
}
