/*
 * Reads fixed-width unsigned values from a byte stream, most significant bit first, keeping
 * leftover bits in bits and bitCount between calls so one value may span two bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BitReader {
   public InputStream input;
   public int bits;
   public int bitCount;
   public final int width;
   public final int mask;

   public BitReader(InputStream input, int width) {
      this.input = input;
      this.width = width;
      // (2 << width-1) - 1 equals 2^width - 1; width 5 gives 32 - 1 = 31, five one bits.
      this.mask = (2 << this.width - 1) - 1;
   }

   public final int read() throws IOException {
      for(; this.bitCount < this.width; this.bitCount += 8) {
         this.bits <<= 8;
         int value;
         if ((value = this.input.read()) == -1) {
            return -1;
         }

         this.bits |= value;
      }

      int result = this.bits >> this.bitCount - this.width;
      this.bitCount -= this.width;
      return result & this.mask;
   }
}
