/*
 * Wraps a response stream so that every read, skip and reset first checks a shared cancel flag on
 * the monitor, and every positive byte count is added to a global download counter. Reads and
 * skips are delegated to the HttpWorker rather than to the source directly. On close, the source
 * is handed back to that worker when there is one; otherwise the stream closes the source itself.
 * Close then detaches the monitor, so cancellation stops being checked afterwards.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class CancelableInputStream extends InputStream {
    private InputStream source;
    private DgwClient monitor;
    private HttpWorker streamReader;
    private byte[] singleByte;

    public CancelableInputStream(InputStream streamParam, DgwClient monitorParam,
                                  HttpWorker streamReaderParam) throws SourceParseException {
        this.source = streamParam;
        this.monitor = monitorParam;
        this.streamReader = streamReaderParam;
    }

    /**
     * Closes quietly before throwing code 1003, so a canceled read also releases the worker. Once
     * closed, the monitor is null and this check no longer throws.
     */
    private void checkCanceled() throws IOException, SourceParseException {
        if (this.monitor != null && this.monitor.canceled) {
            try {
                close();
            } catch (Throwable t) {
            }
            throw new SourceParseException(1003, "Read canceled");
        }
    }

    /**
     * Counts only positive results, then checks again for cancel. A read that got data after
     * cancel was set still adds its bytes to the counter, but throws instead of returning them.
     */
    private void reportProgress(int bytesRead) throws IOException, SourceParseException {
        if (this.monitor != null && bytesRead > 0) {
            DgwClient.addDownloadBytes(bytesRead);
            checkCanceled();
        }
    }

    public final int available() throws IOException {
        return this.source.available();
    }

    /**
     * Every reference is nulled, so a second close finds nothing to release. Clearing
     * monitor.worker unlinks this stream from the monitor that owned it.
     */
    public final synchronized void close() throws IOException {
        if (this.streamReader != null) {
            HttpWorker.releaseWorker(this.streamReader, this.source);
            this.streamReader = null;
        } else if (this.source != null) {
            try {
                this.source.close();
            } catch (Exception e) {
            }
        }
        this.source = null;
        if (this.monitor != null) {
            this.monitor.worker = null;
        }
        this.monitor = null;
    }

    /**
     * Marking is not supported, so mark does nothing and reset only checks for cancel.
     */
    public final void mark(int readLimit) {
    }

    public final boolean markSupported() {
        return false;
    }

    /**
     * Reuses one lazily allocated buffer. A result of 0 or -1 both map to -1. The mask turns a
     * signed byte such as -1 into 255.
     */
    public final int read() throws IOException {
        if (this.singleByte == null) {
            this.singleByte = new byte[1];
        }
        int bytesRead = read(this.singleByte, 0, 1);
        if (bytesRead > 0) {
            int value = this.singleByte[0];
            value &= 0xFF;
            return value;
        }
        return -1;
    }

    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (AppConfig.DoYieldInResponseProcessing) {
            Thread.yield();
        }
        checkCanceled();
        int bytesRead = this.streamReader.readStream(this.source, buffer, offset, length, false);
        reportProgress(bytesRead);
        return bytesRead;
    }

    public final void reset() throws IOException {
        checkCanceled();
    }

    /**
     * The long count is narrowed to int only so that it can be passed to progress reporting.
     */
    public final long skip(long bytes) throws IOException {
        if (AppConfig.DoYieldInResponseProcessing) {
            Thread.yield();
        }
        checkCanceled();
        long skipped = (long) this.streamReader.skipStream(this.source, bytes);
        reportProgress((int) skipped);
        return skipped;
    }

    /**
     * Returns -1 after close, or when no worker was given, because the length comes from the
     * worker.
     */
    public final long getLength() {
        if (this.streamReader != null) {
            return this.streamReader.getContentLength();
        }
        return -1L;
    }
}
