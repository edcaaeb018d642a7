/*
 * Stand-in for MMAPI's Manager, compiled ahead of MicroEmulator's: audio capture for a phone without a
 * microphone API. createPlayer("capture://audio...") "records" the bytes of the sound file named by the
 * system property ygo.audio.file; without that setting capture is not supported. With the system property
 * ygo.audio.permission=denied the phone's own permission prompt is taken as answered "No": startRecord
 * throws SecurityException, as MIDP does for a denied protected API. Any other locator gets what
 * MicroEmulator's Manager gives for it: no player.
 */
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://audio")) {
            return null;
        }
        String file = System.getProperty("ygo.audio.file");
        if (file == null) {
            throw new MediaException("Capture not supported: " + locator);
        }
        return new CapturePlayer(file);
    }

    /** A capture player whose recording is the content of a file. */
    private static final class CapturePlayer implements Player, RecordControl {
        private final String file;
        private int state = UNREALIZED;
        private OutputStream stream;
        private boolean recording;

        CapturePlayer(String file) {
            this.file = file;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return "RecordControl".equals(type) || RecordControl.class.getName().equals(type) ? this : null;
        }

        public void setRecordStream(OutputStream stream) {
            this.stream = stream;
        }

        public void startRecord() {
            if ("denied".equals(System.getProperty("ygo.audio.permission"))) {
                throw new SecurityException("Recording not allowed");
            }
            recording = true;
        }

        /** Ends the recording: the file's bytes go to the record stream. */
        public void commit() throws IOException {
            if (!recording || stream == null) {
                return;
            }
            recording = false;
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    stream.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
        }

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "audio/amr";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }
    }
}
