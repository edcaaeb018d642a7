/*
 * Keeps eight saved int words of notification flags and the last accepted update sequence number.
 * Updates arrive as 20 hex characters (applyUpdate) or as 10 raw bytes (readUpdate): eight flag
 * bytes, then a little-endian 16-bit sequence. Both paths accept an update only when no sequence
 * has been seen yet or the new one is higher. They then OR the flags in through merge, which saves
 * them under "ntfn". Callers test and clear bits with hasFlag and clearFlag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Persistence for notification flags.
public final class SequenceTracker {

    private static int[] flags;
    public static short lastSeq = 0;

    static {
        try {
            // A failed or absent load leaves flags null, so the eight-zero default below applies.
            flags = (int[]) Storage.get("ntfn");
        } catch (Exception e) {
        }
        if (null == flags) {
            flags = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
        }
    }

    public static synchronized boolean hasFlag(int mask, int index) {
        // True only when every bit of mask is set, so a zero mask always passes.
        return ((mask & flags[index]) == mask);
    }

    public static synchronized void merge(byte[] rhs, boolean connect) {
        // Merge the flags.
        for (int i = 0; i < flags.length; ++i) {
            // rhs must hold at least flags.length bytes; the & 0xFF keeps a negative byte from
            // setting the upper 24 bits.
            flags[i] |= rhs[i] & 0xFF;
        }
        try {
            if (connect) {
                BaseManager.flushPending();
            }
        } catch (Throwable t) {
        }
        // The flags are saved after every merge, even when the flush throws, because its errors
        // are swallowed.
        Storage.put("ntfn", flags, 0);
    }

    public static synchronized void clearFlag(int mask, int index) {
        flags[index] &= ~mask;
        Storage.put("ntfn", flags, 0);
    }

    // Parse flags and call merge().
    public static void applyUpdate(String hexData, boolean connect) {
        String flagHex;
        if (null != hexData && hexData.length() == 20) {
            // Drop the sequence number.
            flagHex = hexData.substring(0, hexData.length() - 4);
            // An all-zero flag part is ignored and does not advance lastSeq.
            if (flagHex.compareTo("0000000000000000") != 0) {
                byte[] seqBytes = toByteArray(hexData.substring(hexData.length() - 4));
                // The sequence is little-endian: "0200" decodes to bytes {2, 0}, giving seq 2.
                short seq = (short) (seqBytes[1] << 8 | seqBytes[0] & 0xFF);
                if (lastSeq == 0 || seq > lastSeq) {
                    lastSeq = seq;
                    merge(toByteArray(flagHex), connect);
                }
            }
        }
    }

    private static byte[] toByteArray(String hex) {
        String s = hex.toLowerCase();
        byte[] byteArray = new byte[s.length() / 2];
        int j = 0;
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) (Character.digit(s.charAt(j++), 16) << 4 | Character.digit(s.charAt(j++), 16));
        }
        return byteArray;
    }

    private static String toHex(byte[] b, int offset, int len) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < len; ++i) {
            out.append("0123456789abcdef".charAt((b[i + offset] >>> 4) & 0xF));
            out.append("0123456789abcdef".charAt(b[i + offset] & 0xF));
        }
        return out.toString();
    }

    public static String toHexString(byte[] b) {
        return toHex(b, 0, b.length);
    }

    public static byte[] getSeqBytes() {
        // The low byte comes first, matching the order both update paths decode.
        return new byte[] {(byte) lastSeq, (byte) (lastSeq >>> 8)};
    }

    public static void readUpdate(InputStream s) throws IOException {
        if (s != null) {
            byte[] data;
            if ((data = CommonUtils.readAllBytes(s, 10)) != null && data.length == 10) {
                byte[] rflags = new byte[8];
                System.arraycopy(data, 0, rflags, 0, 8);
                short seq;
                seq = (short) (data[9] << 8 | data[8] & 0xFF);
                if (lastSeq == 0 || seq > lastSeq) {
                    lastSeq = seq;
                    merge(rflags, true);
                }
            }
        }
    }
}
