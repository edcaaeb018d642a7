/*
 * Packs fixed-width values into bytes, most significant bit first, for the wrapped stream. Each
 * write call adds chunkBits bits and sends every complete byte. close pads the last partial byte
 * with zero bits and then closes the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BitOutputStream {

    public OutputStream out;
    public final int chunkBits;
    public final int mask;
    public int bitBuffer;
    public int bitCount;

    public BitOutputStream(OutputStream out, int chunkBits) {
        this.out = out;
        this.chunkBits = chunkBits;
        // Clears the low chunkBits bits. For chunkBits 5, (2 << 4) - 1 is 31, so the mask is ~31.
        this.mask = ~((2 << this.chunkBits - 1) - 1);
    }

    public final void write(int value) throws IOException {
        this.bitCount += this.chunkBits;
        this.bitBuffer <<= this.chunkBits;
        this.bitBuffer &= this.mask;
        // The value is ORed in without masking, so it must fit in chunkBits bits or it overwrites
        // pending bits.
        this.bitBuffer |= value;

        while (this.bitCount >= 8) {
            // OutputStream.write keeps only the low 8 bits of its argument. With chunkBits 5, the
            // second write reaches bitCount 10, sends buffer bits 9..2 and leaves 2 bits pending.
            int nextByte = this.bitBuffer >> this.bitCount - 8;
            this.out.write(nextByte);
            int remaining = this.bitCount - 8;
            this.bitCount = remaining;
        }

    }

    public final void close() throws IOException {
        int lastByte;
        if (this.bitCount > 0) {
            // Moves the pending bits to the top of the byte. For example, 2 pending bits shift
            // left by 6.
            lastByte = this.bitBuffer << 8 - this.bitCount;
            this.out.write(lastByte);
        }

        this.out.close();
    }
}
