/*
 * Runs blocking HTTP and stream work on a fixed pool of background threads, so that a caller can
 * give up after a timeout or a cancel. A caller claims a free worker, either through acquireWorker
 * or through acquireWorkerWait, which lets callers search one at a time. It then posts one
 * operation by setting pendingOp and the request fields under the worker's monitor. The worker
 * thread copies and clears those fields, runs the operation, and publishes the result fields on
 * its next pass, where connect or awaitResult picks them up. releaseWorker ends the claim and
 * queues a close of any connection or stream still attached. Where locks nest, a worker's monitor
 * or acquireLock is always taken before workers.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpWorker extends Thread {

    private Object monitor;
    /**
     * True while the thread runs an operation and false while it is parked in the monitor wait.
     */
    private boolean idle;
    /**
     * Set when a caller claims the worker and cleared by releaseWorker; a claimed worker is not
     * handed out again.
     */
    private boolean busy;
    private int lastOp;
    /**
     * Operation code queued for the thread, or 0 when none is queued; the switch in run lists the
     * codes.
     */
    private int pendingOp;
    private HttpConnection connection;
    private int responseCode;
    private String responseMessage;
    private Hashtable headers;
    private byte buffer[];
    private InputStream input;
    private OutputStream output;
    private int bufferOffset;
    private long requested;
    /**
     * Count from the last stream operation, or -2 while no result has been published yet.
     */
    private int streamResult;
    private Throwable error;
    private boolean cancelled;
    /**
     * Set by cancelThread to end the search loop in findWorker; each search clears it at its start
     * and its end.
     */
    public static boolean interruptRequested = false;
    private ResourceCache streamTask;
    private Runnable callback;
    private Object context;
    private String requestUrl;
    private InputStream requestBody;
    private long bodyLength;
    private Hashtable requestHeaders;
    public static boolean disabled;
    private static Object acquireLock;
    /**
     * acquired and owner form a one-holder slot guarded by acquireLock, so only one thread at a
     * time can search in findWorker.
     */
    private static boolean acquired;
    private static Thread owner;
    private static boolean shutdown;
    /**
     * There are at least three workers: NumOfMapThreads 4 gives 5, and NumOfMapThreads 1 gives 3.
     */
    private static final int poolSize = Math.max(AppConfig.NumOfMapThreads + 1, 3);
    private static HttpWorker workers[];
    private static boolean skipWait;

    /**
     * Starts a thread for each empty slot and for each slot whose thread has ended, so calling it
     * before each claim replaces workers that have stopped.
     */
    public static void init() {
        synchronized (workers) {
            for (int i = 0; i < workers.length; i++)
                if (workers[i] == null || !workers[i].isAlive()) {
                    workers[i] = new HttpWorker((new StringBuffer()).append("Worker-HTTP-").append(i).toString());
                    workers[i].start();
                }
        }
    }

    /**
     * A worker interrupted while parked leaves its run loop and ends; the next init replaces it.
     */
    public static void interruptAll() {
        synchronized (workers) {
            for (int i = 0; i < workers.length; i++)
                if (workers[i] != null)
                    workers[i].interrupt();
        }
    }

    /**
     * Builds one character per slot between '>' and '<': the last op code while the worker is
     * running, 'a' if it is claimed, 'j' if an op is queued, '_' if it is free, and '~' if the
     * slot has never been started.
     */
    public static String poolStatus() {
        StringBuffer buf = new StringBuffer();
        buf.append(">");
        for (int i = 0; i < workers.length; i++) {
            if (workers[i] == null) {
                buf.append('~');
                continue;
            }
            HttpWorker worker = workers[i];
            synchronized (worker.monitor) {
                if (worker.idle)
                    buf.append(worker.lastOp);
                else
                if (worker.busy)
                    buf.append('a');
                else
                if (worker.pendingOp != 0)
                    buf.append('j');
                else
                    buf.append('_');
            }
        }
        buf.append("<");
        return buf.toString();
    }

    /**
     * Claims without blocking: returns null at once when no worker is free, and otherwise marks
     * the first free worker busy and attaches conn to it.
     */
    public static HttpWorker acquireWorker (HttpConnection conn) {
        HttpWorker worker = null;
        synchronized (workers) {
            init();
            for (int i = 0; worker == null && i < workers.length; i++)
                if (workers[i] != null && workers[i].isIdle()) {
                    worker = workers[i];
                    worker.busy = true;
                }
        }
        if (worker != null)
            worker.connection = conn;
        return worker;
    }

    /**
     * Raises the caller's abort flag. If the target thread holds the search slot, it ends that
     * search through interruptRequested; otherwise it interrupts the thread, which makes a wait in
     * acquireSlot give up.
     */
    public static void cancelThread (Thread t, boolean abort[]) {
        if (abort != null)
            abort[0] = true;
        synchronized (acquireLock) {
            synchronized (workers) {
                if (owner == t) {
                    interruptRequested = true;
                    workers.notifyAll();
                } else {
                    t.interrupt();
                }
            }
        }
    }

    /**
     * Waits until the slot is free and then takes it. Returns false without taking it on shutdown,
     * when the abort flag is set, or when interrupted while waiting.
     */
    private static boolean acquireSlot (boolean abort[]) {
        synchronized (acquireLock) {
            while (!shutdown)
                if (abort == null || !abort[0]) {
                    if (acquired) {
                        try {
                            acquireLock.wait();
                        } catch (InterruptedException ex) {
                            break;
                        }
                    } else {
                        acquired = true;
                        owner = Thread.currentThread();
                        return true;
                    }
                } else {
                    break;
                }
        }
        return false;
    }

    private static void releaseSlot() {
        synchronized (acquireLock) {
            acquired = false;
            owner = null;
            // Wakes one queued caller, which rechecks acquired in its loop.
            acquireLock.notify();
        }
    }

    /**
     * Returns null if the slot could not be taken or no worker was found; the slot is released
     * even if the search throws.
     */
    public static HttpWorker acquireWorkerWait (DgwClient dgwclient, boolean disableCancel, boolean abort[]) {
        if (!acquireSlot(abort))
            return null;
        HttpWorker httpworker;
        try {
            httpworker = findWorker(dgwclient, disableCancel);
        } finally {
            releaseSlot();
        }
        return httpworker;
    }

    /**
     * Scans once, then waits on workers and rescans until a worker is found, the client is
     * canceled, interruptRequested is set, or 30 seconds pass. With disableCancel the time limit
     * is off and each wait has no timeout, so the search depends on a notify.
     */
    private static HttpWorker findWorker (DgwClient dgwclient, boolean disableCancel) {
        long l = System.currentTimeMillis();
        HttpWorker worker = null;
        synchronized (workers) {
            init();
            interruptRequested = false;
            try {
                for (int i = 0; worker == null && i < workers.length && !interruptRequested; i++)
                    if (!disabled && workers[i] != null && workers[i].isIdle()) {
                        worker = workers[i];
                        worker.busy = true;
                    }
                while (!(dgwclient != null && dgwclient.canceled) && worker == null && (disableCancel || System.currentTimeMillis() - l < 30000L) && !interruptRequested) {
                    // Once the search has lasted more than 500 ms, the client is queued for
                    // notification on every later pass; expireNotification runs after the search
                    // whatever its outcome.
                    if (dgwclient != null && (System.currentTimeMillis() - l) > 500L) {
                        YGo.instance.queueNotification(dgwclient);
                    }
                    try {
                        // Without disableCancel, 500 ms waits let the loop recheck cancellation
                        // and the 30-second limit, giving about 60 passes if nothing signals.
                        if (disableCancel)
                            workers.wait();
                        else
                            workers.wait(500L);
                    } catch (InterruptedException e) {
                    }
                    for (int i = 0; worker == null && i < workers.length && !interruptRequested; i++)
                        if (!disabled && workers[i] != null && workers[i].isIdle()) {
                            worker = workers[i];
                            worker.busy = true;
                        }
                }
            } finally {
                interruptRequested = false;
            }
        }
        YGo.instance.expireNotification();
        return worker;
    }

    /**
     * Clears the claim. If a connection or stream is still attached, it queues op 7 so the worker
     * thread closes them; a given input stream is attached first so that it is closed too.
     */
    public static void releaseWorker (HttpWorker worker, InputStream input) {
        synchronized (worker.monitor) {
            synchronized (workers) {
                if (worker == null || !worker.busy)
                    return;
                worker.busy = false;
                if (input != null)
                    worker.input = input;
                if (worker.connection != null || worker.input != null || worker.output != null) {
                    worker.pendingOp = 7;
                    worker.cancelled = false;
                    worker.monitor.notify();
                }
                // Signals one searcher only if the worker is already parked with nothing queued;
                // otherwise run signals when it parks after the close.
                if (worker.isIdle())
                    workers.notify();
            }
        }
    }

    public static void wakeWaiters() {
        synchronized (workers) {
            workers.notifyAll();
        }
    }

    /**
     * idle starts true, so the worker cannot be claimed until its thread reaches the wait in run.
     * bodyLength -2 is the reset value and differs from -1, which openRequest treats as "read
     * until end of stream".
     */
    private HttpWorker (String name) {
        super(name);
        monitor = new Object();
        idle = true;
        busy = false;
        lastOp = 0;
        pendingOp = 0;
        callback = null;
        context = null;
        requestUrl = null;
        requestBody = null;
        bodyLength = -2L;
        requestHeaders = null;
    }

    /**
     * Only a claimed worker that is running an operation is marked cancelled. Callers waiting in
     * connect or awaitResult then throw SourceParseException 1003, openRequest stops after its
     * current chunk, and a callback not yet started is skipped.
     */
    public final void cancel() {
        synchronized (monitor) {
            synchronized (workers) {
                if (busy && idle) {
                    cancelled = true;
                    monitor.notifyAll();
                }
            }
        }
    }

    public final void run() {
        boolean running = true;
        int offset = -2;
        int count = -1;
        String message = null;
        Hashtable responseHeaders = null;
        InputStream stream = null;
        Throwable thrown = null;
        while (running)
            try {
                int op;
                HttpConnection conn;
                byte data[];
                int off;
                long len;
                ResourceCache task;
                String url;
                InputStream body;
                long length;
                Hashtable extraHeaders;
                Runnable action;
                // publish the previous result, then take over the next queued operation
                synchronized (monitor) {
                    // The previous pass's results become visible to the waiting caller here; the
                    // stream, message and header locals are reset so they are not published twice.
                    streamResult = offset;
                    responseCode = count;
                    responseMessage = message;
                    headers = responseHeaders;
                    input = stream;
                    error = thrown;
                    stream = null;
                    message = null;
                    responseHeaders = null;
                    offset = -2;
                    monitor.notify();
                    synchronized (workers) {
                        // Marks the thread as parked and, if no caller holds the worker, wakes one
                        // caller searching in findWorker.
                        idle = false;
                        if (isIdle())
                            workers.notify();
                    }
                    // An operation queued while the last one ran is taken without waiting; an
                    // interrupt during the wait ends the loop after this pass.
                    if (pendingOp == 0)
                        try {
                            monitor.wait();
                        } catch (InterruptedException e) {
                            running = false;
                        }
                    // Copies every request field into locals and clears it, so each posted request
                    // is consumed once and the monitor is free during the I/O.
                    idle = true;
                    op = pendingOp;
                    conn = connection;
                    data = buffer;
                    stream = input;
                    off = bufferOffset;
                    len = requested;
                    task = streamTask;
                    thrown = null;
                    responseHeaders = headers;
                    message = responseMessage;
                    url = requestUrl;
                    body = requestBody;
                    length = bodyLength;
                    extraHeaders = requestHeaders;
                    action = callback;
                    lastOp = pendingOp;
                    pendingOp = 0;
                    streamTask = null;
                    input = null;
                    requested = 0L;
                    bufferOffset = 0;
                    responseMessage = null;
                    headers = null;
                    requestUrl = null;
                    requestBody = null;
                    bodyLength = -2L;
                    requestHeaders = null;
                    callback = null;
                }
                // The op codes are: -1 stop, 1 read response, 2 single read, 3 full read, 4 skip,
                // 5 write, 6 finish upload, 7 close all, 8 ResourceCache.loadPending, 9 open
                // request and 10 callback.
                switch (op) {
                case -1:
                    running = false;
                    break;

                case 1:
                    count = conn.getResponseCode();
                    message = conn.getResponseMessage();
                    // Headers are collected only when connect passed a table. Keys are lowercased,
                    // and each pair adds its two lengths plus two to DgwClient.addDownloadBytes.
                    if (responseHeaders != null) {
                        String key;
                        // getHeaderFieldKey returns null past the last header, which ends the
                        // loop.
                        for (int i = 0; (key = conn.getHeaderFieldKey(i)) != null; i++) {
                            String value = conn.getHeaderField(i);
                            if (value != null) {
                                responseHeaders.put(key.toLowerCase(), value);
                                DgwClient.addDownloadBytes(key.length() + value.length() + 2);
                            }
                        }

                    }
                    stream = conn.openInputStream();
                    break;

                case 2:
                    offset = stream.read(data, off, (int)len);
                    break;

                case 3:
                    // Keeps reading until len bytes arrive or the stream ends. With len 100, reads
                    // of 60 then 40 give 100; an end after 60 gives 60, and an immediate end gives
                    // 0 rather than -1.
                    for (offset = 0; offset < len;) {
                        int r = stream.read(data, off + offset, (int)len - offset);
                        if (r == -1)
                            break;
                        offset += r;
                    }

                    break;

                case 4:
                    offset = (int)stream.skip(len);
                    break;

                case 5:
                    // The upload stream is opened on the first write and kept open until op 6 or
                    // op 7.
                    if (output == null)
                        output = connection.openOutputStream();
                    output.write(data, off, (int)len);
                    offset = (int)len;
                    break;

                case 6:
                    if (output != null) {
                        output.flush();
                        output.close();
                        output = null;
                    }
                    offset = 0;
                    break;

                case 7:
                    // Each close swallows its own exception, so one failing stream does not leave
                    // the connection open.
                    if (output != null)
                        try {
                            output.close();
                            output = null;
                        } catch (Exception e) { }
                    if (stream != null)
                        try {
                            stream.close();
                        } catch (Exception e) { }
                    if (conn != null)
                        try {
                            conn.close();
                        } catch (Exception e) { }
                    break;

                case 8:
                    task.loadPending();
                    break;

                case 9:
                    openRequest(url, body, length, extraHeaders);
                    offset = 0;
                    break;

                case 10:
                    try {
                        if (action != null && !cancelled)
                            action.run();
                    } finally {
                        // Runs in finally, so the claim ends even if the callback throws.
                        releaseWorker(this, (InputStream)null);
                    }
                    break;
                }
            } catch (IOException e) {
                thrown = e;
            } catch (Throwable e) {
                thrown = e;
            }
    }

    /**
     * Returns -1 when no connection is attached or the length query throws.
     */
    public final long getContentLength() {
        try {
            if (connection == null)
                return -1L;
            else
                return connection.getLength();
        } catch (Throwable e) {
            return -1L;
        }
    }

    /**
     * Posts op 1 and waits once, for up to 120 seconds. Returns {Integer code, message, the given
     * header table as filled by run, input stream}. A timeout throws IOException and a cancel
     * throws SourceParseException 1003. The shared fields are cleared so the next operation starts
     * without stale values.
     */
    public final Object[] connect (Hashtable hdrs) throws IOException {
        Object result[] = new Object[4];
        synchronized (monitor) {
            pendingOp = 1;
            error = null;
            cancelled = false;
            responseCode = -1;
            responseMessage = null;
            headers = hdrs;
            input = null;
            monitor.notify();
            try {
                if (responseCode == -1 && error == null && !cancelled)
                    monitor.wait(!skipWait ? (long)120000L : 120000L);
                if (cancelled)
                    throw new SourceParseException(1003, "canceled connect");
                if (error != null) {
                    if (error instanceof RuntimeException)
                        throw (RuntimeException)error;
                    if (error instanceof IOException)
                        throw (IOException)error;
                } else
                if (responseCode == -1)
                    throw new IOException("timeout or cancelled while waiting for connect");
                result[0] = new Integer(responseCode);
                result[1] = responseMessage;
                result[2] = headers;
                result[3] = input;
                responseCode = -1;
                responseMessage = null;
                headers = null;
                input = null;
                skipWait = true;
            } catch (InterruptedException e) {
                throw new IOException(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Posts op 9 and blocks until openRequest has sent everything; an exception thrown there is
     * rethrown here.
     */
    public final void startRequest (String url, InputStream body, long length, Hashtable headers) throws IOException {
        synchronized (monitor) {
            pendingOp = 9;
            error = null;
            cancelled = false;
            requestUrl = url;
            bodyLength = length;
            requestBody = body;
            requestHeaders = headers;
            streamResult = -2;
            monitor.notify();
            awaitResult();
        }
    }
    /**
     * Sets a request header and counts the name and value lengths plus two as uploaded bytes.
     */
    private static void setHeader(HttpConnection conn, String name, String value) throws IOException {
        conn.setRequestProperty(name, value);
        DgwClient.addUploadBytes(name.length() + value.length() + 2);
    }

    /**
     * Runs on the worker thread. Opens the connection read-write with timeouts and rejects any
     * host outside the two accepted domain suffixes with error 1004. Uses POST only when a body is
     * given, then sends the fixed headers, the caller's headers and the body.
     */
    private void openRequest (String url, InputStream body, long length, Hashtable headers) throws IOException {
        connection = (HttpConnection)Connector.open(url, 3, true);
        String serverHost = connection.getHost();
        String dummyHeader = "dummy";
        String encodingHeader = "X-Accept-Encoding";
        if (!serverHost.endsWith(".yahoo.com") && !serverHost.endsWith(".yimg.com"))
            throw new SourceParseException(1004, (new StringBuffer()).append("The host: ").append(serverHost).append(" seems not be in the .yahoo.com domain").toString());
        boolean hasBody = body != null;
        connection.setRequestMethod(!hasBody ? "GET" : "POST");
        if (AppConfig.AppendDummyHeader)
            setHeader(connection, dummyHeader, "dummy");
        setHeader(connection, encodingHeader, "gzip");
        if (null != headers && !headers.isEmpty()) {
            Enumeration keySet = headers.keys();
            while (keySet.hasMoreElements()) {
                String key = (String)keySet.nextElement();
                String value = (String)headers.get(key);
                if (key != null && value != null)
                    setHeader(connection, key, value);
            }
        }
        // The body goes out in 10000-byte chunks. Length -1 means read until the stream ends;
        // otherwise at most length bytes are sent, so 25000 goes as 10000, 10000 and 5000.
        if (hasBody) {
            byte data[] = new byte[0x2710];
            int r = 0;
            boolean loadDone = false;
            while (!loadDone)
            {
                if (length == -1L)
                {
                    if ((r = body.read(data, 0, 0x2710)) == -1)
                        loadDone = true;
                } else
                {
                    if (length >= 0x2710L)
                        r = body.read(data, 0, 0x2710);
                    else
                    if (length > 0L)
                        r = body.read(data, 0, (int)length);
                    if (r == -1 || length <= 0L)
                        loadDone = true;
                    else
                        length -= r;
                }
                if (!loadDone)
                {
                    if (output == null)
                        output = connection.openOutputStream();
                    output.write(data, 0, r);
                    DgwClient.addUploadBytes(r);
                    // Cancel is checked after each chunk is written, so at most the chunk in
                    // progress is still sent.
                    if (cancelled)
                        throw new SourceParseException(1003, "transfer canceled");
                }
            }

            try {
                if (output != null)
                    output.close();
            } finally {
                // Cleared in finally, so a failed close does not leave a stale stream for later
                // writes.
                output = null;
            }
        }
    }

    /**
     * Queues op 8 and returns at once; the caller does not wait for the task.
     */
    public final void runTask (ResourceCache newTask) {
        synchronized (monitor) {
            pendingOp = 8;
            error = null;
            cancelled = false;
            streamTask = newTask;
            monitor.notify();
        }
    }

    /**
     * Queues op 10 and returns at once; run releases the worker after the callback.
     */
    public final void runCallback (Runnable newCallback) {
        synchronized (monitor) {
            callback = newCallback;
            pendingOp = 10;
            error = null;
            cancelled = false;
            monitor.notify();
        }
    }

    /**
     * Returns the count from a single read (-1 at end of stream) or, with readFully, the total
     * read before length is reached or the stream ends.
     */
    public final int readStream (InputStream inputStream, byte buffer[], int offset, int length, boolean readFully) throws IOException {
        synchronized (monitor) {
            pendingOp = !readFully ? 2 : 3;
            error = null;
            cancelled = false;
            this.input = inputStream;
            this.buffer = buffer;
            bufferOffset = offset;
            requested = length;
            streamResult = -2;
            monitor.notify();
            return awaitResult();
        }
    }

    /**
     * Returns the count that InputStream.skip reports on the worker thread.
     */
    public final int skipStream (InputStream inputStream, long n) throws IOException {
        synchronized (monitor) {
            pendingOp = 4;
            this.input = inputStream;
            requested = n;
            streamResult = -2;
            error = null;
            monitor.notify();
            return awaitResult();
        }
    }

    /**
     * Must be called while holding monitor, and waits once for up to 120 seconds. A cancel throws
     * SourceParseException 1003, and a stored RuntimeException or IOException is rethrown. A
     * missing result throws IOException; a delivered result is returned and streamResult is reset
     * to -1.
     */
    private int awaitResult() throws IOException {
        try {
            if (streamResult == -2 && error == null && !cancelled)
                monitor.wait(!skipWait ? (long)120000L : 120000L);
            if (cancelled)
                throw new SourceParseException(1003, "canceled stream operation");
            if (error != null) {
                if (error instanceof RuntimeException)
                    throw (RuntimeException)error;
                if (error instanceof IOException)
                    throw (IOException)error;
            }
            if (streamResult == -2)
                throw new IOException("timeout while waiting for stream IO");
            int result = streamResult;
            streamResult = -1;
            return result;
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * A worker can be claimed only while its thread is parked, no caller holds it, and no
     * operation is queued.
     */
    private boolean isIdle() {
        return !idle && !busy && pendingOp == 0;
    }

    static {
        // The pool array starts empty; init creates the threads on first use.
        acquireLock = new Object();
        acquired = false;
        owner = null;
        shutdown = false;
        workers = new HttpWorker[poolSize];
        skipWait = false;
    }
}
