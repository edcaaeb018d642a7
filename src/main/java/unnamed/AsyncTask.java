/*
 * Wraps four kinds of deferred work behind static factories: each factory returns null unless the
 * account is active, and otherwise builds a task that starts at once, either on a new thread (type
 * 1) or posted to YGo's UI queue (type 2). run() branches on the code the factory chose, rechecks
 * the account for the voice cases, and swallows any Throwable. The permission-request task reads
 * its prompt code and an acknowledged flag from an Object[] payload that markAcknowledged can
 * change before the task runs.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import javax.microedition.lcdui.Image;

/**
 * Runs a task either on its own thread (type 1) or through YGo (type 2).
 */
public final class AsyncTask implements Runnable {

    private Object payload;

    private int type; // 1: own thread, 2: posted to YGo
    private int code;

    /**
     * The task is started inside the constructor, so on another thread run() may begin before the
     * factory has returned the reference.
     */
    private AsyncTask(int type, String name, int code, Object arg, Object payload, boolean run) {
        this.type = type;
        this.code = code;
        this.payload = payload;
        if (run) {
            // Any type other than 1 goes to YGo.postToUi.
            if (this.type == 1) {
                (name != null ? new Thread(this, name) : new Thread(this)).start();
            } else {
                YGo.postToUi(this);
            }
        }
    }

    public static AsyncTask newVoiceRecording() {
        if (CommonUtils.isAccountActive()) {
            return new AsyncTask(1, "VoiceRecording", CODE_VOICE_RECORDING, null, null,
                true);
        }
        return null;
    }

    public static AsyncTask newRequest(UiComponent audioScreen, Object[] payload) {
        if (CommonUtils.isAccountActive()) {
            return new AsyncTask(2, null, CODE_REQUEST_PERMISSION, audioScreen,
                payload, true);
        }
        return null;
    }

    /**
     * Sets payload[1] so that a request still waiting in the UI queue skips its prompt when it
     * runs; the payload must be an Object[] of at least two entries.
     */
    public final void markAcknowledged() {
        ((Object[]) payload)[1] = Boolean.TRUE;
    }

    public static AsyncTask newStopTask() {
        if (CommonUtils.isAccountActive()) {
            return new AsyncTask(2, null, CODE_STOP_VOICE_RECORDING, null, null,
                true);
        }
        return null;
    }

    public static AsyncTask newImageLoad(UiComponent item, Object paths) {
        if (CommonUtils.isAccountActive()) {
            return new AsyncTask(1, null, CODE_IMAGE_LOADER, item, paths,
                true);
        }
        return null;
    }

    public final void run() {
        try {
            switch (code) {
                default:
                    return;
                case CODE_VOICE_RECORDING: {
                    if (CommonUtils.isAccountActive()) {
                        VoiceInputController.getInstance().startRecognition();
                    }
                    break;
                }
                case CODE_REQUEST_PERMISSION: {
                    if (CommonUtils.isAccountActive()) {
                        // payload[0] must hold an Integer and payload[1] a Boolean; a wrong type
                        // throws ClassCastException, which the outer catch absorbs.
                        int promptCode = ((Integer) ((Object[]) ((Object[]) payload))[0]);
                        boolean acknowledged = ((Boolean) ((Object[]) ((Object[]) payload))[1]);

                        if (!acknowledged) {
                            VoiceInputController.getInstance().showVoicePrompt(promptCode, null, null,
                                0);
                        }
                    }
                    break;
                }
                case CODE_STOP_VOICE_RECORDING: {
                    if (CommonUtils.isAccountActive()) {
                        VoiceInputController.getInstance().showListeningDialog();
                    }
                    break;
                }
                case CODE_IMAGE_LOADER: {
                    Object voiceRecording = payload;
                    if (voiceRecording instanceof Object[]) {
                        Object[] items = (Object[]) (Object[]) voiceRecording;
                        if (items.length == 3) {
                            // payload: target item, image path prefix, first frame
                            CycleItem item = (CycleItem) items[0];
                            String loc = (String) items[1];
                            GridCell defaultImage = (GridCell) items[2];
                            // Index 0 is the caller's first frame and indexes 1 to 3 are loaded
                            // from files.
                            GridCell[] images = new GridCell[4];
                            images[0] = defaultImage;
                            for (int j = 1; j <= 3; ++j) {
                                // frames are named <loc>1.png to <loc>3.png
                                Image img = GameCanvas.loadImage(loc + (char) (0x30 + j) + ".png");
                                images[j] = new GridCell(img);
                            }
                            item.setFrames(images, 500);
                        }
                    }
                    break;
                }
            }
        } catch (Throwable t) {
            // errors are ignored
        }
    }

    /**
     * These values only matter as the keys of run's switch; a code not listed there makes run
     * return at once.
     */
    private static final int CODE_VOICE_RECORDING = 17;
    private static final int CODE_REQUEST_PERMISSION = 18;
    private static final int CODE_STOP_VOICE_RECORDING = 19;
    private static final int CODE_IMAGE_LOADER = 20;

}
