/*
 * Reads a source stream through one reusable buffer and lets a parser confine reads to nested byte
 * windows. mark pushes a window, and reset skips what is left of it and restores the enclosing
 * one. updateLimit sets limit to the nearer of the buffer end and the window end, and every read
 * path refills or reports the end when pos reaches limit; markLimit carries the window bytes not
 * yet loaded across fills. On top of this, readInt reads base-128 varints, readString collects
 * zero-terminated bytes for a PayloadReader, and decodeUtf8 turns 1- to 3-byte UTF-8 into a
 * String.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream whose reads can be confined to nested byte limits,
 * with helpers for reading varints, zero-terminated strings and UTF-8 text.
 */
public final class MarkableInputStream extends InputStream {
    private InputStream source;
    /** Recycled char buffer for UTF-8 decoding. */
    private char[] charBuf;
    /**
     * Single buffer reused by every fill; fill always reloads it from index 0, discarding what was
     * there.
     */
    private byte[] buffer;
    /** Current read position within {@link #buffer}. */
    private int pos;
    /** Total bytes loaded into {@link #buffer}. */
    private int fillEnd;
    /** Effective read limit within {@link #buffer}. */
    private int limit;
    /** Saved outer limits of nested marks. */
    private int[] marks;
    private int markCount;
    /** Bytes still allowed beyond the buffered limit; -1 when unlimited. */
    private int markLimit;

    public MarkableInputStream(InputStream source, int bufferSize) {
        this.source = source;
        charBuf = new char[1024];
        buffer = new byte[bufferSize];
        // -1 means no window is open, so limit is simply the end of the buffered data.
        markLimit = -1;
    }

    /**
     * Opens a nested window of readLimit bytes counted from the current position. Unlike
     * InputStream marks this never rewinds: reset later moves forward past whatever is left of the
     * window. The value pushed on marks is what the outer window has left after this one ends, or
     * -1 when there was no outer window.
     */
    public final void mark(int readLimit) {
        if (marks == null) {
            marks = new int[4];
        } else if (markCount == marks.length) {
            int[] expanded = new int[marks.length + 4];
            System.arraycopy(marks, 0, expanded, 0, marks.length);
            marks = expanded;
        }
        int previousLimit;
        int remaining;
        // limit - pos + markLimit is the outer window's unread byte count; an inner window larger
        // than that is clamped to it and leaves 0 for the outer. E.g. with 30 bytes left, mark(10)
        // saves 20, while mark(50) is cut to 30 and saves 0.
        if ((previousLimit = markLimit) >= 0
                && (previousLimit = (remaining = limit - pos + previousLimit)
                        - readLimit) < 0) {
            readLimit = remaining;
            previousLimit = 0;
        }
        marks[markCount] = previousLimit;
        markCount++;
        markLimit = readLimit;
        updateLimit();
    }

    /**
     * Skips the rest of the current window, refilling as needed, then restores the outer window's
     * remaining count from marks. E.g. after mark(10) with 30 outer bytes left, reading 4 and
     * resetting skips 6 and gives back the 20 saved bytes. Does nothing when no window is open.
     */
    public final void reset() throws IOException {
        if (markCount > 0) {
            skipBuffered(limit - pos + markLimit);
            markCount--;
            markLimit = marks[markCount];
            updateLimit();
        }
    }

    /**
     * Recomputes the effective read limit from the fill state and the
     * current mark limit.
     */
    private void updateLimit() {
        // When the window ends inside the buffer, limit stops there and markLimit drops to 0,
        // meaning nothing of the window is left to load; otherwise limit is the buffer end and
        // markLimit keeps the count still to come. E.g. pos 10, fillEnd 100, markLimit 30 gives
        // limit 40 and markLimit 0.
        if (markLimit >= 0) {
            int available;
            if ((available = fillEnd - pos) >= markLimit) {
                limit = pos + markLimit;
                markLimit = 0;
                return;
            } else {
                markLimit -= available;
            }
        }
        limit = fillEnd;
    }

    /** Reads all bytes left up to the current mark limit. */
    public final byte[] readRemaining() throws IOException {
        int length;
        // Inside a window this equals the window bytes not yet read, so the result ends exactly at
        // the window end; readFully throws if the source ends sooner.
        byte[] bytes = new byte[length = limit - pos + markLimit];
        readFully(bytes, 0, length);
        return bytes;
    }

    public final int read() throws IOException {
        // limit becomes -1 when fill finds the window fully consumed or the source at its end,
        // which is reported as -1.
        if (pos >= limit) {
            fill();
            if (limit < 0) {
                return -1;
            }
        }
        int currentByte = buffer[pos] & 0xFF;
        pos++;
        return currentByte;
    }

    public final int read(byte[] dest) throws IOException {
        return read(dest, 0, dest.length);
    }

    /**
     * Returns at most what is buffered below limit, refilling at most once, so the count can be
     * below len even well before the end.
     */
    public final int read(byte[] dest, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        int available;
        if ((available = limit - pos) <= 0) {
            fill();
            if (limit < 0) {
                return -1;
            } else {
                available = limit - pos;
            }
        }
        if (available < len) {
            len = available;
        }
        System.arraycopy(buffer, pos, dest, off, len);
        pos += len;
        return len;
    }

    public final void readFully(byte[] dest, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        int available;
        do {
            available = limit - pos;
            if (len <= available) {
                System.arraycopy(buffer, pos, dest, off, len);
                pos += len;
                return;
            }
            if (available > 0) {
                System.arraycopy(buffer, pos, dest, off, available);
                off += available;
                len -= available;
            }
            // pos is not advanced past the copied bytes because fill restarts the buffer at index
            // 0 anyway. The loop ends only when fill sets limit to -1, at the window or source
            // end, and then throws.
            fill();
        } while (limit > 0);
        PayloadReader.throwEof();
    }

    /**
     * Counts only buffered bytes inside the window; the source is never asked.
     */
    public final int available() {
        int available;
        if ((available = limit - pos) > 0) {
            return available;
        } else {
            return 0;
        }
    }

    /**
     * Works like skipBuffered but stops quietly at the window or source end and returns the count
     * actually skipped.
     */
    public final long skip(long n) throws IOException {
        long skipped = 0L;
        if (n <= 0L) {
            return skipped;
        } else {
            int available;
            do {
                available = limit - pos;
                if (n <= available) {
                    pos = (int) (pos + n);
                    return skipped + n;
                } else {
                    if (available > 0) {
                        skipped += available;
                        n -= available;
                    }
                    fill();
                }
            } while (limit > 0);
            return skipped;
        }
    }

    private void skipBuffered(int n) throws IOException {
        if (n <= 0) {
            return;
        }
        int available;
        do {
            available = limit - pos;
            if (n <= available) {
                pos += n;
                return;
            }
            if (available > 0) {
                n -= available;
            }
            fill();
        } while (limit > 0);
        PayloadReader.throwEof();
    }

    /**
     * The source stream is left open; whoever supplied it must close it.
     */
    public final void close() {
        return;
    }

    public final boolean markSupported() {
        return false;
    }

    /**
     * May only run once the bytes up to limit are consumed, since the buffer is overwritten. A
     * markLimit of 0 means the window is fully loaded, so it sets limit to -1 to signal its end
     * instead of reading. Zero-byte reads are retried; a source end leaves fillEnd and limit at
     * -1.
     */
    private final void fill() throws IOException {
        if (markLimit == 0) {
            limit = -1;
            return;
        }
        pos = 0;
        do {
            fillEnd = source.read(buffer, pos, buffer.length);
        } while (fillEnd == 0);
        updateLimit();
    }

    // ------------------------------------------------------------------
    // Decoding helpers
    // ------------------------------------------------------------------

    public final int readByteStrict() throws IOException {
        int result;
        if ((result = read()) < 0) {
            PayloadReader.throwEof();
        }
        return result;
    }

    /**
     * Big-endian base-128: each byte appends its low 7 bits below the earlier ones, and a set high
     * bit means another byte follows. E.g. 0x81 0x01 gives (1 << 7) | 1 = 129. Bits beyond 32 are
     * shifted out.
     */
    public final int readInt() throws IOException {
        int value = 0;
        int b;
        do {
            if ((b = read()) < 0) {
                PayloadReader.throwEof();
            }
            value = value << 7 | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
     * Copies the first {@code offset} elements from {@code source} into a new
     * array of size {@code newSize}. Used to grow buffers when collecting
     * string bytes that span multiple buffer fills.
     */
    private static byte[] growArray(byte[] source, int newSize, int offset) {
        byte[] result = new byte[newSize];
        System.arraycopy(source, 0, result, 0, offset);
        return result;
    }

    /**
     * Reads up to the next zero byte, which is consumed but not passed on; the bytes before it go
     * to reader.decode. Reaching the end before a zero byte throws.
     */
    public final String readString(PayloadReader reader) throws IOException {
        byte[] accumulator = null;
        int accOffset = 0;
        int totalBytes = 0;
        while (true) {
            if (this.pos >= this.limit) {
                fill();
                if (this.limit < 0) {
                    PayloadReader.throwEof();
                }
            }
            int stringStart = this.pos;
            int available = this.limit - this.pos;
            // Scan for null terminator or buffer end
            while (this.pos < this.limit) {
                int currentByte = this.buffer[this.pos] & 0xFF;
                this.pos++;
                if (currentByte <= 32 && currentByte == 0) {
                    // Found null terminator
                    int terminatorIndex = this.pos - stringStart - 1;
                    int duplicateStart,
                    totalBytes_next;
                    // The whole string lies in the current buffer, so the buffer itself is passed
                    // to decode without copying.
                    if (accumulator == null) {
                        // Fast path: no accumulation needed, decode in-place
                        accumulator = this.buffer;
                        duplicateStart = stringStart;
                        totalBytes_next = terminatorIndex;
                    } else {
                        // Append final segment to accumulator
                        if (terminatorIndex + totalBytes > accumulator.length) {
                            accumulator = growArray(accumulator,
                                    terminatorIndex + totalBytes, totalBytes);
                        }
                        System.arraycopy(this.buffer, stringStart, accumulator,
                                totalBytes, terminatorIndex);
                        duplicateStart = accOffset;
                        totalBytes_next = totalBytes + terminatorIndex;
                    }
                    return reader.decode(accumulator, duplicateStart, totalBytes_next);
                }
            }
            // No terminator found — accumulate available bytes
            if (available > 0) {
                // Grow accumulator if needed
                if (accumulator == null) {
                    // First unterminated segment gets room for twice its size plus 256. E.g. a
                    // 100-byte segment allocates 456 bytes; a 20-byte final segment is then
                    // appended at offset 100 and 120 bytes are decoded.
                    accumulator = new byte[(available * 2) + 256];
                } else if (available + totalBytes > accumulator.length) {
                    accumulator = growArray(accumulator,
                            ((available + totalBytes) * 2) + 256, totalBytes);
                }
                // The whole buffered segment is saved because the scan moved pos to limit; the
                // next pass of the outer loop refills.
                System.arraycopy(this.buffer, stringStart, accumulator, totalBytes,
                        available);
                totalBytes += available;
            }
        }
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences; any lead byte that is neither ASCII nor a 2-byte
     * lead is read as a 3-byte lead. Malformed or cut-off sequences are reported through
     * PayloadReader.reportError and become '?'. Each input byte yields at most one char, so length
     * chars always suffice.
     */
    public final String decodeUtf8(byte[] dest, int offset, int length)
            throws IOException {
        String result;
        if (length > 0) {
            int charIndex = 0;
            int end = offset + length;
            char[] chars;
            // Inputs shorter than charBuf reuse it; new String copies the chars, so the shared
            // buffer is free again once the call returns.
            if (length < this.charBuf.length) {
                chars = this.charBuf;
            } else {
                chars = new char[length];
            }
            while (offset < end) {
                int firstByte = dest[offset] & 0xFF;
                int codepoint;
                if (firstByte < 0x80) {
                    // 1-byte: ASCII
                    codepoint = firstByte;
                    offset++;
                } else if ((firstByte & 0xE0) == 0xC0) {
                    // 2-byte sequence
                    if (offset + 1 < end) {
                        int secondByte = dest[offset + 1] & 0xFF;
                        if ((secondByte & 0xC0) == 0x80) {
                            // E.g. 0xC3 0xA9 gives (0x03 << 6) + 0x29 = 233, U+00E9.
                            codepoint = ((firstByte & 0x1F) << 6) + (secondByte & 0x3F);
                        } else {
                            PayloadReader.reportError("Encoding error");
                            codepoint = '?';
                        }
                        offset += 2;
                    } else {
                        PayloadReader.reportError("Encoding error");
                        codepoint = '?';
                        // Stepping past end ends the loop after this '?'.
                        offset += 2;
                    }
                } else if (offset + 2 < end) {
                    // 3-byte sequence
                    int secondByte = dest[offset + 1] & 0xFF;
                    int thirdByte = dest[offset + 2] & 0xFF;
                    if ((secondByte & 0xC0) == 0x80 && (thirdByte & 0xC0) == 0x80) {
                        codepoint = (((((firstByte & 0xF) << 6) + (secondByte & 0x3F)) << 6))
                                + (thirdByte & 0x3F);
                    } else {
                        PayloadReader.reportError("Encoding error");
                        codepoint = '?';
                    }
                    offset += 3;
                } else {
                    PayloadReader.reportError("Encoding error");
                    codepoint = '?';
                    offset += 3;
                }
                chars[charIndex] = (char) codepoint;
                charIndex++;
            }
            result = new String(chars, 0, charIndex);
        } else {
            result = "";
        }
        return result;
    }
}
