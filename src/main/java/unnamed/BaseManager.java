/*
 * Common base for the per-service managers that build WBXML requests, send them through a
 * DgwClient, and turn responses and failures into request outcomes. A request TreeNode is tagged
 * with its manager, mode and arguments, then either batched in a shared static queue and submitted
 * in the foreground by dequeueAll, or handed straight to the background worker by post or
 * postDirect. The worker calls runTask, which runs the subclass's execute and maps each kind of
 * exception to a failTask code and message. Server error elements in a response become
 * ErrorCodeExceptions through processResponse and throwServerError, and runTask classifies them.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.RecordStoreException;

public abstract class BaseManager implements Pausable {
    public String appName;
    public String appId;
    public String version;
    public int state;
    /**
     * Guards queue. enqueue, initQueue and dequeueAll all read or replace the queue only while
     * holding it.
     */
    private static Object lock = new Object();
    /**
     * Null until initQueue runs. enqueue silently drops items while it is null.
     */
    private static Vector queue;
    public WeakValue handler;

    /**
     * New managers start with version "0" and state 1.
     */
    public BaseManager(String name, String appId) {
        this.version = "0";
        this.state = 1;
        this.appName = name;
        this.appId = appId;
        managerFlag(this.appName);
        managerName(this.appName);
    }

    /**
     * Each known name maps to a distinct power of two. Any other name maps to 1048576.
     */
    private static int managerFlag(String name) {
        if (name.equals("mail")) {
            return 32;
        } else if (name.equals("local")) {
            return 2;
        } else if (name.equals("flickr")) {
            return 64;
        } else if (name.equals("weather")) {
            return 256;
        } else if ("config".equals(name)) {
            return 2048;
        } else if (name.equals("news2")) {
            return 16;
        } else if (name.equals("search2")) {
            return 8;
        } else {
            return name.equals("yahoo") ? 4 : 1048576;
        }
    }

    private static String managerName(String name) {
        if (name.equals("mail")) {
            return "MailManager";
        } else if (name.equals("local")) {
            return "LocalManager";
        } else if (name.equals("flickr")) {
            return "FlickrManager";
        } else if (name.equals("weather")) {
            return "WeatherManager";
        } else if ("config".equals(name)) {
            return "AppCfgMgr";
        } else if (name.equals("news2")) {
            return "NewsManager2";
        } else if (name.equals("search2")) {
            return "SearchManager2";
        } else if (name.equals("yahoo")) {
            return "YahooManager";
        } else {
            return name.equals("util") ? "Util" : "AbstractManager";
        }
    }

    /**
     * Starts a UTF-8 WBXML document in a new buffer and opens tag 0 with the client attributes,
     * then leaves that tag open so the caller can add the body and close it. The returned buffer
     * is the one the writer was started on.
     */
    public final ByteArrayOutputStream buildRequest(WbxmlWriter s, String name) throws IOException {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        s.start(q, "UTF-8");
        s.startTagCode(0);
        s.attrNamed(10, System.getProperty("microedition.platform") != null ? System.getProperty("microedition.platform") : "generic");
        s.attrNamed(1, YGo.deployId == null ? "unknown" : YGo.deployId);
        s.attrNamed(2, "Go");
        s.attrNamed(3, YGo.appVersion == null ? "unknown" : YGo.appVersion);
        s.attrNamed(4, name);
        s.attrNamed(5, this.appId);
        // Packs the low 16 bits of lastSeq low byte first. For example, 0x1234 becomes the bytes
        // 0x34 and 0x12.
        byte[] seq = new byte[]{(byte) SequenceTracker.lastSeq, (byte) (SequenceTracker.lastSeq >>> 8)};
        s.attrNamed(8, SequenceTracker.toHexString(seq));
        return q;
    }

    public final ByteArrayOutputStream buildDefaultRequest(WbxmlWriter s) throws IOException {
        return this.buildRequest(s, this.appName);
    }

    public final InputStream fetch(DgwClient conn, ByteArrayOutputStream req) throws IOException, SourceParseException {
        return fetchPath(conn, req, this.appName);
    }

    /**
     * Resolves the path through DgwClient.buildDgwUrl and sends the buffer's current bytes, so the
     * request must already be complete.
     */
    public static InputStream fetchPath(DgwClient conn, ByteArrayOutputStream req, String path) throws IOException, SourceParseException {
        String url = DgwClient.buildDgwUrl(path);
        InputStream inputStream;

        inputStream = conn.openStream(url, req.toByteArray());

        return inputStream;
    }

    public final void initHandler(LoadListener callback) {
        this.handler = new WeakValue(callback);
    }

    /**
     * Replaces any existing vector, so pending items queued before the call are dropped.
     */
    public static final void initQueue() {
        synchronized (lock) {
            queue = new Vector(5, 5);
        }
    }

    /**
     * Null items and fixed items are ignored. Accepted items get bit 2 set and wait in order until
     * dequeueAll.
     */
    public static final void enqueue(TreeNode item, BaseManager mgr, int mode, Object[] args) {
        synchronized (lock) {
            if (queue != null && item != null && !item.isFixed()) {
                item.style = mgr;
                item.mode = mode;
                item.attributes = args;
                item.flags |= 2;
                queue.addElement(item);
            }

        }
    }

    /**
     * A single queued item is submitted as it is. Two or more are gathered as children of a new
     * parent node and submitted together. Submission happens while the lock is held, so no enqueue
     * can interleave with it.
     */
    public static final TreeNode dequeueAll() {
        synchronized (lock) {
            if (CommonUtils.isEmptyVector(queue)) {
                return null;
            } else {
                if (queue.size() == 1) {
                    TreeNode states = (TreeNode) queue.elementAt(0);
                    queue.removeAllElements();
                    RequestWorker.submitForeground(states);
                    return states;
                } else {
                    TreeNode states = TreeNode.createNode(0, 514);
                    states.children = new TreeNode[queue.size()];
                    // all queued requests must agree on flag 1024; mixing them is an error
                    int group = -1;

                    // group records whether the items seen so far lack bit 1024 (0) or carry it
                    // (1). For example, items with, without and with bit 1024 throw at the second
                    // item. Because the exception is thrown before removeAllElements, the queue
                    // keeps its contents.
                    for (int i = 0; i < queue.size(); i++) {
                        states.children[i] = (TreeNode) queue.elementAt(i);
                        if ((states.children[i].flags & 1024) == 0) {
                            if (group == 1) {
                                throw new IllegalStateException("a72");
                            }

                            group = 0;
                        } else {
                            if (group == 0) {
                                throw new IllegalStateException("a72");
                            }

                            group = 1;
                        }

                        // Calls addFlags(2048, false) on the parent only when both the child and
                        // the parent currently have bit 2048.
                        if ((states.children[i].flags & 2048) == 2048 && (states.flags & 2048) == 2048) {
                            states.addFlags(2048, false);
                        }
                    }

                    queue.removeAllElements();

                    // -1025 is every bit except 1024. A batch whose members all lack 1024
                    // therefore clears that bit on the parent, while an all-1024 batch leaves the
                    // parent's bits as createNode set them.
                    if (group == 0) {
                        states.flags &= -1025;
                    }

                    RequestWorker.submitForeground(states);
                    return states;
                }
            }
        }
    }

    /**
     * Unlike postDirect, this ORs in bits 2 and 64 before background submission. Fixed or null
     * states are ignored.
     */
    public static final void post(BaseManager target, TreeNode state, int operation, Object[] args) {
        if (state != null && !state.isFixed()) {
            state.flags |= 66;
            state.style = target;
            state.mode = operation;
            state.attributes = args;
            RequestWorker.submitBackground(state);
        }
    }

    public static void postDirect(BaseManager mgr, TreeNode item, int mode, Object[] args) {
        if (item != null && !item.isFixed()) {
            item.style = mgr;
            item.mode = mode;
            item.attributes = args;
            RequestWorker.submitBackground(item);
        }

    }

    /**
     * The mail block runs unless both MAIL_ON_STOP_HIDE and showMenuIcons are true. Because the
     * (32,1) branch clears (8,1), the later (8,1) check cannot fire in the same call. Bits (64,1)
     * and (128,1) are cleared with no other action.
     */
    public static void flushPending() {
        if (!AppConfig.MAIL_ON_STOP_HIDE || !YGo.instance.showMenuIcons) {
            if (SequenceTracker.hasFlag(32, 1)) {
                MailScreen.getInstance().openSupport();
                YGo.vibrateAndAlert(YGo.instance.vibrateEnabled, YGo.instance.soundEnabled);
                SequenceTracker.clearFlag(32, 1);
                SequenceTracker.clearFlag(8, 1);
                SequenceTracker.clearFlag(8, 1);
            }

            if (SequenceTracker.hasFlag(8, 0)) {
                MailScreen.getInstance().requestPoll();
                SequenceTracker.clearFlag(8, 0);
            }

            if (SequenceTracker.hasFlag(8, 1)) {
                MailScreen.requestUpdate();
                SequenceTracker.clearFlag(8, 1);
            }

            if (SequenceTracker.hasFlag(16, 1)) {
                MailScreen.getInstance().markFoldersDirty();
                SequenceTracker.clearFlag(16, 1);
            }
        }

        if (SequenceTracker.hasFlag(64, 1)) {
            SequenceTracker.clearFlag(64, 1);
        }

        if (SequenceTracker.hasFlag(128, 1)) {
            SequenceTracker.clearFlag(128, 1);
        }

    }

    /**
     * Consumes consecutive results of 2 whose tag is 1 or 6. Tag 6 always throws. Any other tag
     * returns 2 with the reader left on that element, and any result other than 2 is returned as
     * it is.
     */
    public static int processResponse(PayloadReader r) throws IOException, ErrorCodeException {
        int res;
        while ((res = r.next()) == 2) {
            switch (r.getTagCode()) {
                case 1:
                    showAlert(r.getAttribute(7));
                    break;
                case 6:
                    throwServerError(r);
                    break;
                default:
                    return res;
            }
        }

        return res;
    }

    public static void showAlert(String s) {
        SequenceTracker.applyUpdate(s, true);
    }

    public static void showAlertFlag(String s, boolean b) {
        SequenceTracker.applyUpdate(s, b);
    }

    public abstract void execute(TreeNode state, DgwClient conn, WbxmlWriter writer, PayloadReader reader, int index, Object[] argv) throws Exception;

    public void onReset() {
    }

    /**
     * Returns -2 only for a SourceParseException at position 1001, which leaves the request
     * without a failTask. Every other path, whether success or a handled failure, returns 0. The
     * catch order matters: the specific exception types must stay ahead of Exception, and Error is
     * caught last.
     */
    public final int runTask(TreeNode state, int mode, Object[] argv, DgwClient conn) {
        try {
            WbxmlWriter writer = new WbxmlWriter();
            PayloadReader reader = new PayloadReader();
            System.currentTimeMillis();
            this.execute(state, conn, writer, reader, mode, argv);
            System.currentTimeMillis();
        } catch (SecurityException e) {
            failTask(state, 7, "s32");
        } catch (SourceParseException e) {
            switch (e.position) {
                case 503:
                    failTask(state, 10, "y" + e.position);
                    break;
                case 1001:
                    return -2;
                case 1002:
                    failTask(state, 11, "y1002");
                    break;
                case 1003:
                    failTask(state, 2, "y1003");
                    break;
                case 1005:
                    failTask(state, 10, "y1005");
                    break;
                case 1006:
                    failTask(state, 8, "y1006");
                    break;
                case 1007:
                    failTask(state, 14, "y1007");
                    break;
                case 1009:
                    failTask(state, 16, "y1009");
                    break;
                case 1010:
                    failTask(state, 17, "y1010");
                    break;
                case 1011:
                    failTask(state, 18, "y1011");
                    break;
                default:
                    failTask(state, 11, "y" + e.position);
            }
        } catch (IOException e) {
            String mes = "i32";
            if (e instanceof ConnectionNotFoundException) {
                mes = "i33";
            } else if (e instanceof EOFException) {
                mes = "i34";
            } else if (e instanceof InterruptedIOException) {
                mes = "i35";
            } else if (e instanceof CertificateException) {
                mes = "i36";
            } else if (e instanceof UnsupportedEncodingException) {
                mes = "i37";
            } else if (e instanceof UTFDataFormatException) {
                mes = "i38";
            }

            failTask(state, 8, mes);
        } catch (ErrorCodeException e) {
            switch (e.errorCode) {
                case 0:
                    failTask(state, 11, "c0");
                    break;
                case 1:
                    failTask(state, 10, "c1");
                    break;
                case 2:
                    this.onReset();
                    failTask(state, 10, "c2");
                    break;
                case 3:
                    // The error's subCode is saved in state.weight before the request fails with
                    // code 13.
                    state.weight = e.subCode;
                    failTask(state, 13, "c3:" + e.subCode);
                    break;
                default:
                    failTask(state, 10, "c" + e.errorCode);
            }
        } catch (Exception e) {
            String mes = "e33";
            if (e instanceof NullPointerException) {
                mes = "e34";
            } else if (e instanceof IndexOutOfBoundsException) {
                mes = "e35";
            } else if (e instanceof ClassCastException) {
                mes = "e36";
            } else if (e instanceof IllegalArgumentException) {
                mes = "e37";
            }

            failTask(state, 12, mes);
        } catch (Error e) {
            failTask(state, 12, "e32");
        }

        return 0;
    }

    /**
     * A null request is ignored. Otherwise the request is completed through RequestWorker with the
     * given code and message.
     */
    public static void failTask(TreeNode request, int errorId, String message) {
        if (request != null) {
            RequestWorker.completeRequest(request, errorId, message, false);
        }

    }

    /**
     * Always throws. Attribute 11 selects the error kind, and attribute 9, when present, must
     * parse as an int or a NumberFormatException escapes. A following text token becomes the
     * message, and an IOException while reading it falls back to the default message. For example,
     * type 2 with no attribute 12 gives errorCode 1 with a retry value of 60, which runTask turns
     * into failTask code 10 "c1". Type 4 gives errorCode 2, which makes runTask call onReset
     * first.
     */
    public static void throwServerError(PayloadReader r) throws ErrorCodeException {
        int type = r.getIntAttribute(11);
        int rpidIndex;
        int rpid;
        if ((rpidIndex = r.findAttribute(9)) != -1) {
            rpid = Integer.parseInt(r.getStringAt(rpidIndex));
        } else {
            rpid = -1;
        }

        String s = "";

        try {
            if (r.next() == 4) {
                s = r.text;
            }
        } catch (IOException e) {
        }

        switch (type) {
            case 1:
                throw new ErrorCodeException(!s.equals("") ? s : "permanent error occured.", 0, rpid == -1 ? -1 : rpid, 0);
            case 2: {
                String retryText;
                int t1 = (retryText = r.getAttribute(12)) != null ? Integer.parseInt(retryText) : 60;

                throw new ErrorCodeException(!s.equals("") ? s : "temporary error occured.", 1, rpid == -1 ? -1 : rpid, t1);
            }
            case 3:
                throw new ErrorCodeException(!s.equals("") ? s : "usage error occured.", 3, rpid == -1 ? -1 : rpid, 0);
            case 4:
                throw new ErrorCodeException(!s.equals("") ? s : "refresh error occured.", 2, rpid == -1 ? -1 : rpid, 0);
            default:
                throw new ErrorCodeException(!s.equals("") ? s : "unknown error occured.", 4, rpid == -1 ? -1 : rpid, 0);
        }
    }

    /**
     * By default this returns appName and ignores the request. Subclasses may override it.
     */
    public String getName(TreeNode request) {
        return this.appName;
    }

    public String getLabel(TreeNode request) {
        return this.appId;
    }

    public abstract byte[] buildPayload(TreeNode request) throws IOException;

    public abstract void parseBody(TreeNode request, InputStream input) throws IOException, ErrorCodeException;

    public abstract void onTaskDone(TreeNode request, int result);

    /**
     * Each step runs even if an earlier one fails, because the UDP and storage failures are
     * swallowed.
     */
    public final void onShow() {
        try {
            UdpTransport.stopUdp();
        } catch (Exception e) {
        }

        YGo.stopWtAsync(false);

        try {
            Storage.flush();
        } catch (RecordStoreException e) {
        }
    }

    public final void onHide() {
        YGo.startWtThread();
    }

    /**
     * Both defaults return false until a subclass overrides them.
     */
    public boolean isEnabled() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }
}
