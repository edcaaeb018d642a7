/*
 * Compresses a byte stream with LZW into codes passed to a BitOutputStream created with width 10.
 * write extends the pending code one byte at a time, looking up each (code, byte) pair in a
 * 1031-slot open-addressed table. On a miss it adds a new code while room remains, emits the
 * pending code and restarts from the new byte. close emits the last pending code before closing
 * the bit stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class LzwOutputStream extends OutputStream {
    public BitOutputStream out;

    public int nextCode;

    public int currentCode = -1;

    private short[] codeTable = new short[1031];

    private short[] prefixTable = new short[1031];

    private short[] suffixTable = new short[1031];
    public int index;

    private void clearTable() {
        int slot;

        // Codes 0 to 255 stand for single bytes, so new entries start at 256.
        nextCode = 256;

        for (slot = 0; slot < 1031; slot++) {
            codeTable[slot] = -1;
        }
    }

    public LzwOutputStream(OutputStream stream) {
        out = new BitOutputStream(stream, 10);
        clearTable();
    }

    public final void write(int value) throws IOException {
        int byteValue = value & 0xff;

        // -1 means no pending code, so the first byte only starts a string.
        if (currentCode == -1) {
            currentCode = byteValue;
            return;
        }

        index = findSlot(currentCode, byteValue);

        if (codeTable[index] != -1) {
            currentCode = codeTable[index];
            return;
        }

        // Assigned codes stop at 1022; after that the table no longer grows, but existing entries
        // still match.
        if (nextCode <= 1022) {
            codeTable[index] = (short) nextCode++;
            prefixTable[index] = (short) currentCode;
            suffixTable[index] = (short) byteValue;
        }

        out.write(currentCode);
        currentCode = byteValue;
    }

    // Open-addressing lookup of the (prefix, suffix) pair; returns its slot or the first free one
    private int findSlot(int prefix, int suffix) {
        int step = 0;
        int slot = 0;
        int skip = 0;

        // For example, suffix 0x41 with prefix 0x100 gives slot 4 and step 1027, so the next probe
        // is slot 8; the prime table size lets the step reach every slot.
        if ((slot = suffix << 2 ^ prefix) == 0) {
            skip = 1;
        } else {
            skip = 1031 - slot;
        }

        while (codeTable[slot] != -1) {
            if (prefixTable[slot] == prefix && suffixTable[slot] == suffix) {
                return slot;
            }

            if ((slot -= skip) < 0) {
                slot += 1031;
            }
        }

        return slot;
    }

    public final void close() throws IOException {
        if (currentCode != -1) {
            out.write(currentCode);
        }
        out.close();
        super.close();
    }
}
