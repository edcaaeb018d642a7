package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * UDP push listener ("ProfileStore").
 *
 * Opens {@code datagram://<DgwClient.udpServer>} (host:port from provisioning), sends a keep-alive
 * every {@code YGo.udpInterval} ms and hands each 10-byte packet (8 flag bytes, then the sequence
 * number little-endian) to {@link SequenceTracker#readUpdate}. The keep-alive format is not known
 * from the client; this one sends the IMEI, a 0 byte and the current sequence number (little-endian),
 * so the server can tell which client is behind the address and what it has seen.
 */
public final class UdpTransport implements Runnable {
    private static final Object lock = new Object();
    private static UdpTransport instance;

    private DatagramConnection connection;
    private Thread thread;
    private Timer keepAlive;
    private volatile boolean running;

    private UdpTransport() {
    }

    /**
     * Starts listening, unless already running or no UDP server is known.
     */
    public static void startUdp() throws IOException {
        synchronized (lock) {
            if (instance != null) {
                return;
            }
            if (!DgwClient.udpAvailable || !DgwClient.isUdpEnabled()) {
                return;
            }
            UdpTransport t = new UdpTransport();
            t.connection = (DatagramConnection) Connector.open("datagram://" + DgwClient.udpServer);
            t.running = true;
            t.thread = new Thread(t, "UDP");
            instance = t;
            t.thread.start();
            t.keepAlive = new Timer();
            t.keepAlive.schedule(new TimerTask() {
                public final void run() {
                    UdpTransport current = instance;
                    if (current != null) {
                        try {
                            current.sendKeepAlive();
                        } catch (IOException e) {
                        }
                    }
                }
            }, 0, YGo.udpInterval);
        }
    }

    /**
     * Stops listening and closes the socket.
     */
    public static void stopUdp() throws IOException {
        UdpTransport t;
        synchronized (lock) {
            t = instance;
            instance = null;
        }
        if (t != null) {
            t.close();
        }
    }

    /**
     * Returns the transport to its initial (closed) state while the application is hidden; the
     * next {@link #startUdp()} opens a new socket.
     */
    public static void setInitialized() throws IOException {
        stopUdp();
    }

    private void close() throws IOException {
        running = false;
        if (keepAlive != null) {
            keepAlive.cancel();
            keepAlive = null;
        }
        DatagramConnection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    private void sendKeepAlive() throws IOException {
        byte[] imei = DgwClient.getImei().getBytes("UTF-8");
        byte[] seq = SequenceTracker.getSeqBytes();
        byte[] data = new byte[imei.length + 1 + seq.length];
        System.arraycopy(imei, 0, data, 0, imei.length);
        System.arraycopy(seq, 0, data, imei.length + 1, seq.length);
        DatagramConnection c = connection;
        if (c != null) {
            c.send(c.newDatagram(data, data.length));
        }
    }

    public final void run() {
        Datagram packet = null;
        while (running) {
            try {
                DatagramConnection c = connection;
                if (c == null) {
                    break;
                }
                if (packet == null) {
                    packet = c.newDatagram(c.getMaximumLength());
                }
                packet.reset();
                packet.setLength(packet.getData().length);
                c.receive(packet);
                if (packet.getLength() == 10) {
                    SequenceTracker.readUpdate(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
                }
            } catch (IOException e) {
                if (!running) {
                    break;
                }
                try {
                    Thread.sleep(YGo.udpInterval);
                } catch (InterruptedException ie) {
                }
            } catch (Throwable t) {
                break;
            }
        }
        synchronized (lock) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
