/*
 * Decompresses a gzip stream on demand. The first read skips the header. After that, inflateSome
 * decodes deflate blocks into a 32 KiB circular window, which serves both as back-reference
 * history and as the output buffer that read copies from. startBlock, decode and inflateSome all
 * share one LSB-first bit buffer through bits(). The fields blockType, storedLeft, copyLeft and
 * copyDist let decoding stop when the window is full and pick up again on the next call. The
 * trailer bytes are never read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip (RFC 1952) stream: the header, then the deflate (RFC 1951)
 * blocks, inflated on the fly. The CRC of the trailer is not checked.
 */
public final class GzipStream extends InputStream {
    /**
     * Indexed by length symbol minus 257; e.g. symbol 265 gives index 8, base 11 plus 1 extra bit,
     * so a length of 11 or 12.
     */
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43,
            51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4,
            4, 4, 5, 5, 5, 5, 0 };
    /**
     * Indexed by distance code; e.g. code 4 gives base 5 plus 1 extra bit, so a distance of 5 or
     * 6.
     */
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385,
            513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9,
            10, 10, 11, 11, 12, 12, 13, 13 };
    /**
     * The order in which a dynamic block sends the 3-bit lengths of the code-length alphabet.
     */
    private static final int[] CLEN_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private InputStream in;
    /**
     * Bits fetched but not consumed yet, oldest in the low bit; bitCount says how many are valid.
     */
    private int bitBuf;
    private int bitCount;

    /** Sliding window of the last 32k output bytes. */
    private final byte[] window = new byte[32768];
    /**
     * Next write index; the pending unread bytes are the ones ending just before it.
     */
    private int windowPos;
    /** Bytes of the window not read yet. */
    private int pending;

    private boolean headerRead;
    private boolean lastBlock;
    private boolean finished;
    /** 0 between blocks, 1 stored block, 2 Huffman block. */
    private int blockType;
    private int storedLeft;
    /**
     * A back-reference still being copied; it survives when inflateSome stops because the window
     * is full.
     */
    private int copyLeft;
    private int copyDist;

    // Huffman tables: counts per length and symbols sorted by code
    private short[] litCount = new short[16];
    private short[] litSymbol = new short[288];
    private short[] distCount = new short[16];
    private short[] distSymbol = new short[32];

    public GzipStream(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        // With len 1 the inner read returns 1 or -1, so this loop ends on its first pass.
        while ((n = read(b, 0, 1)) == 0) {
        }
        // Masking maps the signed byte to 0..255, which keeps -1 free to mean end of stream.
        return n < 0 ? -1 : b[0] & 0xFF;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        if (!headerRead) {
            readHeader();
            headerRead = true;
        }
        while (pending == 0) {
            if (finished) {
                return -1;
            }
            inflateSome();
        }
        int n = len < pending ? len : pending;
        // Unread bytes start pending places behind windowPos, wrapping; e.g. windowPos 5 and
        // pending 10 give start 32763.
        int start = (windowPos - pending) & 32767;
        for (int i = 0; i < n; i++) {
            b[off + i] = window[(start + i) & 32767];
        }
        pending -= n;
        return n;
    }

    public final int available() {
        return pending;
    }

    public final void close() throws IOException {
        in.close();
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("gzip: unexpected end of stream");
        }
        return b;
    }

    private void readHeader() throws IOException {
        // Checks the two magic bytes and compression method 8; the short-circuit stops reading at
        // the first mismatch.
        if (readByte() != 0x1F || readByte() != 0x8B || readByte() != 8) {
            throw new IOException("gzip: bad header");
        }
        int flags = readByte();
        // Skips the 4-byte modification time, the extra flags byte and the OS byte.
        for (int i = 0; i < 6; i++) {
            readByte(); // time, extra flags, os
        }
        if ((flags & 4) != 0) { // FEXTRA
            // The XLEN field is little-endian: low byte first.
            int n = readByte() | readByte() << 8;
            while (n-- > 0) {
                readByte();
            }
        }
        if ((flags & 8) != 0) { // FNAME
            while (readByte() != 0) {
            }
        }
        if ((flags & 16) != 0) { // FCOMMENT
            while (readByte() != 0) {
            }
        }
        if ((flags & 2) != 0) { // FHCRC
            readByte();
            readByte();
        }
    }

    /**
     * Refills a whole byte at a time, least significant bit first; e.g. bitBuf 0b1011 with
     * bitCount 4: bits(2) returns 0b11 and leaves 0b10 with bitCount 2.
     */
    private int bits(int n) throws IOException {
        while (bitCount < n) {
            bitBuf |= readByte() << bitCount;
            bitCount += 8;
        }
        int v = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCount -= n;
        return v;
    }

    private void put(int b) {
        window[windowPos] = (byte) b;
        windowPos = (windowPos + 1) & 32767;
        // Callers keep pending within the window size, so no unread byte is overwritten.
        pending++;
    }

    /** Produces some output (at most what the window holds unread). */
    private void inflateSome() throws IOException {
        // Stops output 258 bytes (the longest match) short of a full window of unread bytes;
        // copies also check room per byte and resume on the next call.
        int room = 32768 - 258 - pending;
        while (room > 0 && !finished) {
            // When the distance is shorter than the length, the copy reads bytes it has just
            // written; e.g. distance 1 with length 5 repeats the last byte five times.
            if (copyLeft > 0) {
                while (copyLeft > 0 && room > 0) {
                    put(window[(windowPos - copyDist) & 32767]);
                    copyLeft--;
                    room--;
                }
                continue;
            }
            // Between blocks: end the stream after the final block, otherwise read the next block
            // header.
            if (blockType == 0) {
                if (lastBlock) {
                    finished = true;
                    return;
                }
                startBlock();
                continue;
            }
            if (blockType == 1) {
                if (storedLeft == 0) {
                    blockType = 0;
                    continue;
                }
                put(readByte());
                storedLeft--;
                room--;
                continue;
            }
            // Huffman block: 0-255 are literals, 256 ends the block, 257 and up are lengths
            // followed by a distance code.
            int sym = decode(litCount, litSymbol);
            if (sym < 256) {
                put(sym);
                room--;
            } else if (sym == 256) {
                blockType = 0;
            } else {
                sym -= 257;
                if (sym >= 29) {
                    throw new IOException("gzip: bad length");
                }
                // Only records the copy; the copyLeft branch performs it on the next pass of the
                // loop.
                copyLeft = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int d = decode(distCount, distSymbol);
                if (d >= 30) {
                    throw new IOException("gzip: bad distance");
                }
                copyDist = DIST_BASE[d] + bits(DIST_EXTRA[d]);
            }
        }
    }

    private void startBlock() throws IOException {
        // BFINAL comes first, then the 2-bit BTYPE.
        lastBlock = bits(1) == 1;
        int type = bits(2);
        if (type == 0) {
            // Stored data starts on a byte boundary, so the fewer than 8 leftover bits are padding
            // and are dropped.
            bitBuf = 0;
            bitCount = 0;
            int len = readByte() | readByte() << 8;
            int nlen = readByte() | readByte() << 8;
            // NLEN must be the one's complement of LEN.
            if ((len ^ 0xFFFF) != nlen) {
                throw new IOException("gzip: bad stored block");
            }
            storedLeft = len;
            blockType = 1;
        } else if (type == 1) {
            short[] lengths = new short[288];
            for (int i = 0; i < 288; i++) {
                // Fixed literal lengths: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7, 280-287
                // use 8.
                lengths[i] = (short) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
            }
            build(lengths, 0, 288, litCount, litSymbol);
            for (int i = 0; i < 30; i++) {
                // Every fixed distance code is 5 bits long.
                lengths[i] = 5;
            }
            build(lengths, 0, 30, distCount, distSymbol);
            blockType = 2;
        } else if (type == 2) {
            int nlen = bits(5) + 257;
            int ndist = bits(5) + 1;
            int ncode = bits(4) + 4;
            // Sized for the largest header: 288 literal lengths plus 32 distance lengths.
            short[] lengths = new short[320];
            for (int i = 0; i < ncode; i++) {
                lengths[CLEN_ORDER[i]] = (short) bits(3);
            }
            short[] codeCount = new short[16];
            short[] codeSymbol = new short[19];
            build(lengths, 0, 19, codeCount, codeSymbol);
            for (int i = 0; i < 19; i++) {
                lengths[i] = 0;
            }
            int i = 0;
            while (i < nlen + ndist) {
                int sym = decode(codeCount, codeSymbol);
                if (sym < 16) {
                    lengths[i++] = (short) sym;
                    continue;
                }
                int len = 0;
                int repeat;
                // Code 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, 18 writes
                // 11-138 zeros; e.g. 18 with extra bits 127 writes 138 zeros.
                if (sym == 16) {
                    if (i == 0) {
                        throw new IOException("gzip: bad code lengths");
                    }
                    len = lengths[i - 1];
                    repeat = 3 + bits(2);
                } else if (sym == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                // A run may cross from the literal lengths into the distance lengths but must not
                // go past their end.
                if (i + repeat > nlen + ndist) {
                    throw new IOException("gzip: bad code lengths");
                }
                while (repeat-- > 0) {
                    lengths[i++] = (short) len;
                }
            }
            build(lengths, 0, nlen, litCount, litSymbol);
            build(lengths, nlen, ndist, distCount, distSymbol);
            blockType = 2;
        } else {
            throw new IOException("gzip: bad block type");
        }
    }

    /**
     * Builds a canonical table: count[n] is the number of codes of length n, and symbol lists the
     * symbols by length, then by value. For example, lengths A=2, B=1, C=3, D=3 give counts 1,1,2
     * and symbol order B, A, C, D.
     */
    private static void build(short[] lengths, int offset, int n, short[] count, short[] symbol) {
        short[] offs = new short[16];
        for (int i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            count[lengths[offset + i]]++;
        }
        // Zero-length symbols were counted but get no code, so their count is cleared.
        count[0] = 0;
        for (int i = 1; i < 16; i++) {
            offs[i] = (short) (offs[i - 1] + count[i - 1]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[offset + i] != 0) {
                symbol[offs[lengths[offset + i]]++] = (short) i;
            }
        }
    }

    /**
     * Reads the code one bit at a time, most significant bit first. first is the lowest code of
     * the current length and index is where that length's symbols begin. In the example above, bit
     * 0 at length 1 gives 0 - 1 < 0, so the result is symbol[0] = B.
     */
    private int decode(short[] count, short[] symbol) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - c < first) {
                return symbol[index + (code - first)];
            }
            index += c;
            first += c;
            first <<= 1;
            code <<= 1;
        }
        // No code of 15 bits or fewer matched the bits read.
        throw new IOException("gzip: bad code");
    }
}
