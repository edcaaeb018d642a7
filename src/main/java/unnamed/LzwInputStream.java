/*
 * Decodes LZW codes into bytes, one byte per read call. All dictionary strings live back to back
 * in code order in one growable byte window, so a code's bytes run from codeEnd(code) up to
 * prefixes[code]. decodeNext reads one code, appends a new entry (the previous string plus one
 * byte) and points readPos and readEnd at the output. read then drains that slice, followed by any
 * pendingByte.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Streaming LZW decoder over a code stream read from a BitReader.
public final class LzwInputStream extends InputStream {

    public BitReader  source;
    public int        dictSize;
    public int[]      prefixes;
    public byte[]     window;
    public int        writePos;
    public int        prevCode    = -1;
    public int        readPos;
    public int        readEnd;
    public int        nextCode;
    public int        pendingByte = -1;

    public LzwInputStream(InputStream in) {
        // 10-bit codes give a 1024-entry dictionary.
        this(in, 10);
    }

    private LzwInputStream(InputStream in, int maxBits) {
        source = new BitReader(in, maxBits);
        initTable(maxBits);
    }

    private void initTable(int maxBits) {
        // 2 << (maxBits - 1) equals 1 << maxBits; the window starts at 5 bytes per entry and grows
        // when needed.
        dictSize  = 2 << (maxBits - 1);
        prefixes  = new int[dictSize];
        window    = new byte[5 * dictSize];
        int idx;
        for (idx = 0; idx < 256; idx++) {
            window[idx]   = (byte)idx;
            // Literal i occupies window[i] up to i + 1; for example, code 65 spans 65 to 66.
            prefixes[idx] = idx + 1;
        }
        nextCode = 256;
        writePos = 256;
    }

    public final int read() throws IOException {
        // The first code is emitted directly as a literal and must therefore be below 256.
        if (prevCode == -1) {
            prevCode = source.read();
            if (prevCode >= 256)
                throw new IOException("Invalid LZW code");
            return prevCode;
        }
        // readEnd of -1 marks the end of input and stays set.
        if (readEnd == -1)
            return -1;
        if (readPos == readEnd) {
            if (pendingByte != -1) {
                int b = pendingByte;
                pendingByte = -1;
                return b;
            }
            decodeNext();
            if (readEnd == -1)
                return -1;
        }
        return window[readPos++] & 0xFF;
    }

    private void decodeNext() throws IOException {
        int code;
        if ((code = source.read()) == -1) {
            readEnd = -1;
            return;
        }
        if (code < 0 || code > nextCode || code >= dictSize)
            throw new IOException("Invalid LZW code");
        // Length of the previous string, for example 1 when it is a literal.
        int len = prefixes[prevCode] - codeEnd(prevCode);
        if (code < nextCode) {
            // Once the table holds dictSize entries, no more are added, but codes still decode.
            if (nextCode < dictSize) {
                ensureWindowSpace(len + 1);
                System.arraycopy(window, codeEnd(prevCode), window, writePos, len);
                writePos += len;
                // Example: prev 65, code 66, first new entry 256 → copies byte 65 to window[256],
                // writes 66 at window[257], and prefixes[256] becomes 258.
                window[writePos++] = window[codeEnd(code)];
                prefixes[nextCode++] = writePos;
            }
            readEnd = prefixes[code];
            readPos = codeEnd(code);
        } else {
            // Code not yet in the table: previous string plus its own first byte.
            if (nextCode < dictSize) {
                ensureWindowSpace(len + 1);
                System.arraycopy(window, codeEnd(prevCode), window, writePos, len);
                writePos += len;
                window[writePos++] = window[codeEnd(prevCode)];
                prefixes[nextCode++] = writePos;
            }
            readEnd = prefixes[prevCode];
            readPos = codeEnd(prevCode);
            // The extra first byte is returned by read after the copied string.
            pendingByte = window[codeEnd(prevCode)] & 0xFF;
        }
        prevCode = code;
    }

    private void ensureWindowSpace(int needed) throws IOException {
        // A negative size is reported as a window overflow.
        if (needed < 0)
            throw new IOException("LZW window overflow");
        if (writePos + needed > window.length) {
            byte[] grown = new byte[Math.max(window.length * 2, writePos + needed)];
            System.arraycopy(window, 0, grown, 0, writePos);
            window = grown;
        }
    }

    private int codeEnd(int code) {
        // Entries are contiguous in code order, so each string starts where the previous code's
        // string ends.
        if (code == 0) return 0;
        return prefixes[code - 1];
    }

    public void close() throws IOException {
        super.close();
    }
}
