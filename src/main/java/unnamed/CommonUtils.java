/*
 * Gathers static helpers for a Java ME (MIDP) application: placeholder text formatting, byte and
 * UTF-8 line reading from streams, an MD5 digest, date and time text, 17-slot address arrays,
 * locale lookup, series-based math and input checks. Date methods share one lazily created
 * Calendar and its time-zone offset, and fill localized patterns from TokenTable through
 * formatString. Hashing runs saltedMd5Hex to bytesToLatin1 to toUtf8Bytes, then md5Hex to
 * md5Digest to md5PadMessage, and the padding step needs every char below 256. Locale resolution
 * combines getSystemLocale, the releasedINTL parameter and rows from the /intl.dat resource, and
 * falls back to en_US. Other shared state is the lazily built month-name array, the cached account
 * status and token (cleared by resetAccountState), and the cached YGo class used to open
 * resources.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static and the static fields are shared mutable state, so code that reads the
 * shared calendar locks CommonUtils.class, as formatDate does.
 */
public class CommonUtils {
  /**
   * Cached account state from isAccountActive: 0 means not loaded yet, or the stored record did
   * not have the expected shape; 1 and 2 come from the stored settings; resetAccountState puts it
   * back to 0.
   */
  private static int accountStatus;
  /**
   * Token from slot 15 of the account record, handed out by getAccountToken only while
   * isAccountActive returns true.
   */
  private static String accountToken;
  /**
   * Lower-case hex digits indexed by a nibble value 0..15, used by intToHexLE.
   */
  public final static char hexDigits[] = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };
  /**
   * Filled once by getMonthName and indexed like Calendar.MONTH, from 0 to 11.
   */
  private static String[] monthNames = null;
  /**
   * One Calendar shared by every date method; getCalendar resets its time on each call, so a
   * Calendar returned earlier changes under whoever still holds it.
   */
  private static Calendar calendar = null;
  /**
   * Raw time-zone offset in seconds, taken once when the calendar is created and only if
   * AppConfig.TimeCorrection is 0; otherwise it stays 0.
   */
  private static int timeZoneOffset = 0;

  /**
   * Multiplier that turns degrees into radians (pi / 180): 180 times it gives pi.
   */
  public static double degToRad = 0.017453292519943295;

  /**
   * Replaces placeholders in format with args; a null format gives "" and null args return format
   * unchanged. Positional and sequential placeholders count separately, so "%s %1 %s" with
   * {"a","b"} gives "a a b". A null argument prints as <null>, a placeholder whose argument is
   * missing is dropped, and any other char after '%' stays in the text together with the '%'.
   */
  public static final String formatString(String format, Object[] args) {
    if (format == null) {
     return(""); //make it live with NULL
    }
    
    if (args == null) {
      return format;
    }
    
    // Capacity guess of the format length plus ten chars per argument; the buffer grows if more is
    // needed.
    StringBuffer output = new StringBuffer(format.length() + (10 * args.length));
    // last marks the start of text not yet copied to output; next is the argument the following %s
    // will use.
    int last = 0;
    int index = 0;
    int next = 0;
    
    /*
     * format placeholders:
     * %1..%9 - positional: uses the n-th provided value
     * %s     - sequential: uses the next provided value
     * %%     - the '%' character itself
     */
     
    while ((index = format.indexOf('%', index)) != -1) {
      // index now points at the char after the '%'.
      index++;
      
      // Breaking here leaves last unchanged, so the final append copies the lone trailing '%' as
      // plain text.
      if (index == format.length()) {
        // '%' is the last character of the string
        break;
      }
      
      char cElement = format.charAt(index);
      
      if (cElement >= '1' && cElement <= '9') { //%1..%9
        // Copy the text up to but not including the '%', then skip both placeholder chars. %1 maps
        // to args[0] and %9 to args[8].
        output.append(format.substring(last, index - 1));
        last = index + 1;
        int value = cElement - '1';
        
        // Too few arguments: the placeholder has already been skipped, so it drops out of the
        // output.
        if (value >= args.length) {
          index++;
          continue;
         }
        
        Object x = args[value];
         
        if (x == null) {
          output.append("<null>");
         } else {
         output.append(x);
         }
        index++;
      }
      else if (cElement == 's') { //%s
        // Same copying as the positional case. next advances even when no argument is left, so
        // each later %s also drops out.
        output.append(format.substring(last, index - 1));
        last = index + 1;
        
        if (next < args.length) {
          Object x = args[next];
          
          if (x == null) {
            output.append("<null>");
           } else {
            output.append(x);
          }
        }
        next++;
        index++;
      }
      else if (cElement == '%') { //literal '%'
        // Copy up to and including the first '%' and skip the second, so "100%%" becomes "100%".
        output.append(format.substring(last, index));
        last = index + 1;
        index++;
      }
    }
    // Append whatever follows the last handled placeholder, including unrecognized '%x' sequences.
    output.append(format.substring(last));
    return output.toString();
  }

  /**
   * Builds "name<TAB>start", adds "-index" when the two differ, and appends "/unit" when hideIndex
   * is set and index - start is below size. Example: name "Log", unit "kb", start 3, index 5, size
   * 10 and hideIndex true give "Log\t3-5/kb".
   */
  public static final String formatRecord(String name, String unit, long startIndexFormatRecord, long index, long size, boolean hideIndex) {
    StringBuffer sb = new StringBuffer();

    if (name != null)
      sb.append(name).append("\t");
    sb.append(startIndexFormatRecord);
    if (startIndexFormatRecord != index)
      sb.append("-").append(index);
    if (hideIndex && index - startIndexFormatRecord < size)
      sb.append('/').append(unit);

    return sb.toString();
  }

  /**
   * Converts dist from meters (0) or feet (1) into the target unit code and returns it as text cut
   * after one decimal. Any pair not listed in the switches, including a unit converted to itself,
   * leaves results at 0 and returns "0.0".
   */
  public static String convertDistance(int distFromUnit, int unit, int dist) { //units: 0..meters, 1..feet, 2..kilometers, 3..yards, 4..miles
    double results = 0;

    switch (distFromUnit) {
      case 0:
        switch (unit) { 
          case 1:
            // Yards and miles are reached through feet: the meter value is first multiplied by
            // 3.2808399 and then scaled.
            results = dist * 3.2808399;
            break;
          case 2:
            results = dist * 0.001; 
            break;
          case 3:
            results  = dist * 3.2808399 * 0.3333333333333333; 
            break;
          case 4:
            results = dist * 3.2808399 * 0.00019; 
            break;
        }
        break;
      case 1:
        switch (unit) { 
          case 0:
            // Feet to meters divides by the same factor; kilometers then take a further 0.001.
            results  = dist / 3.2808399;
            break;
          case 2:
            results = dist / 3.2808399 * 0.001; 
            break;
          case 3:
            results = dist * 0.3333333333333333; 
            break;
          case 4:
            results = dist * 0.00019; 
            break;
        }
        break;
    }

    // Example: 1000 meters to feet gives 3280.8399, which is cut, not rounded, to "3280.8".
    String number = Double.toString(results);
    if (number.indexOf('.') != -1) {
      return number.substring(0, number.indexOf('.') + 2); //one decimal
    }
    return number;
  }

  /**
   * Splits src at every sep into (separator count + 1) parts and keeps empty parts: "a,,b" gives
   * {"a", "", "b"} and "a," gives {"a", ""}. A null src returns null and an empty src returns
   * {""}.
   */
  public static final String[] splitString(String src, char sep) {
    if (src == null) {
     return(null);
    }
    
    int sepCount = 1;
    int length = src.length();
    
    // First pass counts separators so the result array has exactly the right size.
    for (int i = 0; i < length; i++) {
      if (src.charAt(i) == sep) sepCount++;
    }
    
    String[] res = new String[sepCount];
    
    if (sepCount > 1) {
      int index = 0;
      int pos = 0;
      
      for (int i = 0; i < length; i++) {
        char c = src.charAt(i);
        if (c == sep) {
          res[pos] = src.substring(index, i);
          index = i + 1;
          // Stop once all parts but the last are filled; the remainder after the last separator
          // becomes the final part below.
          if (++pos >= sepCount - 1) break;
        }
      }
      res[pos] = src.substring(index);
    }
    else {
      res[0] = src;
    }
    
    return res;
  }

  /**
   * Reads is to end of stream and returns exactly the bytes read, using up to eight blocks whose
   * sizes are twice the running total. A bufferSize below 16 is replaced by is.available(), or by
   * 128 if that is under 32. An empty stream returns a zero-length array.
   */
  public static final byte[] readAllBytes(InputStream is, int bufferSize) throws IOException {
    int cIndex = 0;

    if (bufferSize < 16) {
      bufferSize = is.available();
      if (bufferSize < 32) bufferSize = 128;
    }
    
    // Blocks 0..cIndex-1 are full; buf is block cIndex and holds i bytes.
    byte[][] buffers = new byte[8][];
    buffers[0] = new byte[bufferSize];
    byte[] buf = null;
    buf = buffers[cIndex];

    int bytesRead = 0, totalRead = 0, i = 0;

    // read may return fewer bytes than asked; i tracks the fill of the current block and totalRead
    // the whole stream.
    while ((bytesRead = is.read(buf, i, buf.length - i)) != -1) {
      i += bytesRead;
      totalRead += bytesRead;

      if (i == buf.length) {
        // One byte is probed only while the first block is the only one (totalRead equals
        // bufferSize); end of stream there returns that block with no copy. A probed byte stays in
        // bytesRead and is stored at the start of the next block.
        bytesRead = -1;
        
        //do we have more data ?
        if (totalRead == bufferSize && (bytesRead = is.read()) == -1) break;
        
        //current block is full - start the next one
        
        if (++cIndex >= buffers.length) {
          // buffer list is full - merge all blocks into one larger buffer
          byte[] old = buf;
          // All eight blocks used: copy them into one block twice the total, so reading goes on at
          // offset totalRead inside it and the list restarts with that block in slot 0.
          buf = new byte[totalRead * 2];
          i = 0;
          
          // copy
          for (int q = 0; q < buffers.length; q++) {
            System.arraycopy(old = buffers[q], 0, buf, i, old.length);
            i += old.length;
            buffers[q] = null;
          }
          
          buffers[0] = buf;
          cIndex = 0;
        }
        else {
          // The new block is twice the bytes read so far: after a full first block of 128 the next
          // holds 256.
          buf = new byte[totalRead * 2];
          buffers[cIndex] = buf;
          i = 0;
        }
        
        //add the probed byte to the next block
        if (bytesRead >= 0) {
          // Storing the probed byte first keeps the bytes in stream order.
          buf[i] = (byte) bytesRead;
          i++;
          totalRead++;
        }
      }
    }
    
    // Only the first block, filled exactly: it is returned without copying.
    if (cIndex == 0 && buf.length == totalRead) {
      //a single block, filled exactly
    }
    else {
      // multiple buffers merge
      byte[] current = buf;
      byte[] old;
      // Trim to the exact size: copy every full block, then the i bytes of the current one.
      // Example: bufferSize 128 and a 300-byte stream give a full 128-byte block plus 172 bytes in
      // a 256-byte block, merged into 300.
      buf = new byte[totalRead];
      
      int offset = 0;
      
      for (int q = 0; q < cIndex; q++) {
        System.arraycopy(old = buffers[q], 0, buf, offset, old.length);
        offset += old.length;
        buffers[q] = null;
      }
      System.arraycopy(current, 0, buf, offset, i);
    }
    
    return buf;
  }

  /**
   * Reads single bytes as chars until cUntil or end of stream, drops every carriage return (0x0d),
   * and consumes the terminator without returning it. Returns null only when the stream ends
   * before any char is collected, so an empty terminated line gives "". Bytes are not decoded, so
   * only chars 0..255 can match cUntil.
   */
  public static final String readUntil(InputStream is, char cUntil) throws IOException {
    //read char by char until the terminator or the end of the stream
    StringBuffer sb = new StringBuffer(0x80);
    int cValue = 0;
    
    while ((cValue = is.read()) != -1) {
      if (cValue == cUntil) break;
      if (cValue != 0x0d) sb.append((char) cValue);
    }
    
    if (cValue == -1 && sb.length() == 0) {
      return(null); //no more lines
    }
    else {
      return(sb.toString()); //return the line as String
    }
  }

  /**
   * One line ended by a line feed (0x0a), with carriage returns removed; null at end of stream.
   */
  public static final String readLine(InputStream is) throws IOException {
    return readUntil(is, (char) 0x0a);
  }

  /**
   * Reads one UTF-8 line byte by byte, ends it at a line feed or end of stream, drops carriage
   * returns, and returns null only at end of stream with nothing read. Malformed or cut-off
   * multi-byte sequences throw IOException. A leading byte-order mark (U+FEFF) is removed from the
   * returned line.
   */
  public static final String readUtf8Line(InputStream is) throws IOException {
    //read char by char, decoding UTF-8, until newline or the end of the stream
    
    StringBuffer sb = new StringBuffer(0x80);
    int cValue = 0;
    
    while (true) {
      cValue = is.read();

      // A byte of 0x80 or more starts a multi-byte sequence: a lead of the form 110xxxxx takes one
      // continuation byte, and any other such byte is taken as a three-byte lead.
      if (cValue >= 0x80) {
        if ((cValue & 0xE0) == 0xC0) {
          int value2 = 0; //read value 2
         
          // A continuation byte must have the form 10xxxxxx; end of stream at this point is also
          // an encoding error.
          if ((value2 = is.read()) == -1 || (value2 & 0xC0) != 0x80) throw new IOException("Encoding error");
          
          // 0x80 .. 0x7ff - 2 UTF8 bytes
          cValue = ((cValue & 0x1f) << 6) + ((value2) & 0x3f);
        }
        else {
          int value2 = 0; //read value 2
          int value3 = 0;
          
          // Example: E2 82 AC gives (0x2 << 12) + (0x02 << 6) + 0x2C = 0x20AC.
          if ((value2 = is.read()) == -1 || (value2 & 0xC0) != 0x80) throw new IOException("Encoding error");
          if ((value3 = is.read()) == -1 || (value3 & 0xC0) != 0x80) throw new IOException("Encoding error");
          
          // 0x800 .. 0xffff - 3 UTF8 bytes
          cValue = ((cValue & 0xf) << 12) + ((value2 & 0x3f) << 6) + ((value3) & 0x3f);
        }
        // Decoded chars are at least 0x80, so they can never end the line; the loop goes on to the
        // next byte.
        sb.append((char) cValue);
        continue;
      }
      
      // End of stream ends the current line, and means no more lines only if nothing was
      // collected.
      if (cValue == -1) {
        if (sb.length() == 0) {
          return(null); //no more lines
        }
        break;
      }

      if (cValue == 0x0a) break;

      if (cValue != 0x0d) {
        sb.append((char) cValue);
      }
    }
    
// check for UNICODE BOM
    if (sb.length() > 0 && sb.charAt(0) == 0xfeff) {
      // The check runs on the first char of every line returned, not only on the first line of a
      // stream.
      sb.deleteCharAt(0); //get rid of unwanted character
    }
    
    return(sb.toString()); //return the line as String
  }

  /**
  * Converts an integer to a Little-Endian 32-bit hex String.
  * 
  * @param a Number to convert
  * @return Little-Endian 32-bit hex String
  **/
  
  private final static String intToHexLE(int a) {
    // Emits the lowest byte first, each byte as two digits with the high nibble first, so
    // 0x01020304 becomes "04030201".
    char[] c = new char[8];

    for (int i = 0; i < 8; ) {
      c[i++] = hexDigits[(a >> 4) & 0xf];
      c[i++] = hexDigits[a & 0xf];
      a >>= 8;
    }
    
    return new String(c);
  }

  /**
  * Pads an input string with the required MD5-padding, and
  * converts it to an array in Little-Endian format.
  * 
  * @param str String to be padded and formatted
  * @return Formatted array
  **/
  
  private final static int[] md5PadMessage(String str) {
    // Chars are packed four per int, char i at bits (i % 4) * 8 of word i >> 2, so each char must
    // fit in 8 bits or it spills into the next byte.
    int length = str.length();
    // Rounds up to whole 16-word (64-byte) blocks with room for the 0x80 marker and the 8-byte
    // length: 3 chars give 16 words, 55 chars still 16, and 56 chars give 32.
    int wordCount = ((((length + 8) >> 6) + 1) << 4);
    int[] blks = new int[wordCount];
    int i;

    for (i = 0; i < length; i++) {
      blks[i >> 2] |= (str.charAt(i) << (((i % 4) << 3)));
    }

    // The 0x80 marker byte goes directly after the last message byte.
    blks[i >> 2] |= 0x80 << (((i % 4) << 3));
    // The bit length goes in the second-to-last word; the last word, for the high 32 bits of the
    // length, stays 0.
    blks[wordCount - 2] = length << 3;

    return blks;
  }

  /**
  * Addition with overflow.
  * 
  * @param x First addend
  * @param y Second addend
  * @return Result with overflow discarded
  **/
  
  private final static int add32(int x, int y) {
    // Adds the low 31 bits of each value, then flips bit 31 by each input's sign bit; the carry
    // out of the low bits lands in bit 31, so the result equals wrapping 32-bit addition. Example:
    // 0x7FFFFFFF and 1 give 0x80000000.
    return ((x & 0x7FFFFFFF) + (y & 0x7FFFFFFF)) ^ (x & 0x80000000) ^ (y & 0x80000000);
  }

  /**
  * Bitwise Rotate Left
  * 
  * @param n Integer to be rotated
  * @param s Bit offset
  * @return Rotated integer
  **/
  
  private static int bitRotateLeft(int n, int s) {
    // Meant for s in 1..31: >>> brings the bits shifted out on the left back in on the right, so
    // rotating 0x80000001 by 1 gives 0x00000003.
    return n << s | n >>> (32 - s);
  }

  /**
   * Step shared by all four rounds: b + rotateLeft(a + q + x + t, s), with every addition
   * wrapping.
   */
  private static int md5cmn(int q, int a, int b, int x, int s, int t) {
    return add32(bitRotateLeft(add32(add32(a, q), add32(x, t)), s), b);
  }

  /**
   * First-round function: takes bits of c where b is 1 and bits of d where b is 0.
   */
  private static int md5ff(int a, int b, int c, int d, int x, int s, int t) {
    return md5cmn((b & c) | ((~b) & (d)), a, b, x, s, t);
  }

  /**
   * Second-round function: takes bits of b where d is 1 and bits of c where d is 0.
   */
  private static int md5gg(int a, int b, int c, int d, int x, int s, int t) {
    return md5cmn((b & d) | (c & (~d)), a, b, x, s, t);
  }

  /**
   * Third-round function: bitwise parity of b, c and d.
   */
  private static int md5hh(int a, int b, int c, int d, int x, int s, int t) {
    return md5cmn(b ^ c ^ d, a, b, x, s, t);
  }

  /**
   * Fourth-round function: c XOR (b OR NOT d).
   */
  private static int md5ii(int a, int b, int c, int d, int x, int s, int t) {
    return md5cmn(c ^ (b | (~d)), a, b, x, s, t);
  }

  /**
  * Hex MD5 of the hex MD5 of the UTF-8 encoded <code>str</code>, followed by <code>salt</code>.
  * 
  * @param str String to be hashed
  * @param salt String appended to the inner hash
  * @return 32 character hex String
  **/
  
  public static String saltedMd5Hex(String str, String salt) {
    // The inner input is the UTF-8 encoding of str, one byte per char, so md5Digest only sees
    // values below 256; a null or empty str is hashed as "". The salt is appended to the 32-char
    // inner hex and hashed as it is, so its chars must stay below 256 too.
    String latin1 = bytesToLatin1(str);
    return md5Hex( (md5Hex(latin1 == null ? "" : latin1)) + salt);
  }

  /**
   * Gives 32 lower-case hex chars: the four digest words, each written least significant byte
   * first. str must hold only chars below 256, as md5PadMessage needs.
   */
  public static String md5Hex(String str) {
    int[] x = md5Digest(str);

    return (intToHexLE(x[0]) + intToHexLE(x[1]) + intToHexLE(x[2]) + intToHexLE(x[3]));
  }

  /**
   * Writes x as four bytes at bb[o..o+3], least significant first; bb needs four slots from o.
   */
  private static void writeIntLE(int x, byte []bb, int o) {
    bb[o++] = (byte) (x & 0xFF);
    bb[o++] = (byte) ((x >>= 8) & 0xFF);
    bb[o++] = (byte) ((x >>= 8) & 0xFF);
    bb[o++] = (byte) ((x >> 8) & 0xFF);
  }

  /**
   * Same digest as md5Hex, as 16 raw bytes in the same order, so md5Hex equals these bytes written
   * in hex.
   */
  public static byte[] md5Bytes(String str) {
    int[] x = md5Digest(str);
    byte[] bb = new byte[16];
    int o = 0;

    writeIntLE(x[o++], bb, 0);
    writeIntLE(x[o++], bb, 4);
    writeIntLE(x[o++], bb, 0x8);
    writeIntLE(x[o++], bb, 0xC);

    return(bb);
  }

  /**
  * Core MD5 hash algorithm.  The provided input String <code>str</code> cannot be in
  * Unicode - it must be in Latin1 format.
  * 
  * @param str String to be hashed
  * @return 128bit MD5 hash, as four Little-Endian words
  **/

  public static int[] md5Digest(String str) {
    // a, b, c and d start at the algorithm's fixed initial values, written as signed ints. Each
    // 16-word block runs four rounds of 16 steps, and the state before the block is then added
    // back; the four words left after the last block are the digest.
    int i, olda, oldb, oldc, oldd;
    int a =  0x67452301;
    int b = -0x10325477;
    int c = -0x67452302;
    int d =  0x10325476;

    int[] x = md5PadMessage(str);

    // md5PadMessage returns a multiple of 16 words, so x[i + 15] stays in range.
    for (i = 0; i < x.length; i += 16) {
      olda = a;
      oldb = b;
      oldc = c;
      oldd = d;

      a = md5ff(a, b, c, d, x[i + 0], 7, -0x28955B88);
      d = md5ff(d, a, b, c, x[i + 1], 12, -0x173848AA);
      c = md5ff(c, d, a, b, x[i + 2], 17, 0x242070DB);
      b = md5ff(b, c, d, a, x[i + 3], 22, -0x3E423112);
      a = md5ff(a, b, c, d, x[i + 4], 7, -0xA83F051);
      d = md5ff(d, a, b, c, x[i + 5], 12, 0x4787C62A);
      c = md5ff(c, d, a, b, x[i + 6], 17, -0x57CFB9ED);
      b = md5ff(b, c, d, a, x[i + 7], 22, -0x2B96AFF);
      a = md5ff(a, b, c, d, x[i + 8], 7, 0x698098D8);
      d = md5ff(d, a, b, c, x[i + 9], 12, -0x74BB0851);
      c = md5ff(c, d, a, b, x[i + 10], 17, -0xA44F);
      b = md5ff(b, c, d, a, x[i + 11], 22, -0x76A32842);
      a = md5ff(a, b, c, d, x[i + 12], 7, 0x6B901122);
      d = md5ff(d, a, b, c, x[i + 13], 12, -0x2678E6D);
      c = md5ff(c, d, a, b, x[i + 14], 17, -0x5986BC72);
      b = md5ff(b, c, d, a, x[i + 15], 22, 0x49B40821);

      a = md5gg(a, b, c, d, x[i + 1], 5, -0x9E1DA9E);
      d = md5gg(d, a, b, c, x[i + 6], 9, -0x3FBF4CC0);
      c = md5gg(c, d, a, b, x[i + 11], 14, 0x265E5A51);
      b = md5gg(b, c, d, a, x[i + 0], 20, -0x16493856);
      a = md5gg(a, b, c, d, x[i + 5], 5, -0x29D0EFA3);
      d = md5gg(d, a, b, c, x[i + 10], 9, 0x2441453);
      c = md5gg(c, d, a, b, x[i + 15], 14, -0x275E197F);
      b = md5gg(b, c, d, a, x[i + 4], 20, -0x182C0438);
      a = md5gg(a, b, c, d, x[i + 9], 5, 0x21E1CDE6);
      d = md5gg(d, a, b, c, x[i + 14], 9, -0x3CC8F82A);
      c = md5gg(c, d, a, b, x[i + 3], 14, -0xB2AF279);
      b = md5gg(b, c, d, a, x[i + 8], 20, 0x455A14ED);
      a = md5gg(a, b, c, d, x[i + 13], 5, -0x561C16FB);
      d = md5gg(d, a, b, c, x[i + 2], 9, -0x3105C08);
      c = md5gg(c, d, a, b, x[i + 7], 14, 0x676F02D9);
      b = md5gg(b, c, d, a, x[i + 12], 20, -0x72D5B376);

      a = md5hh(a, b, c, d, x[i + 5], 4, -0x5C6BE);
      d = md5hh(d, a, b, c, x[i + 8], 11, -0x788E097F);
      c = md5hh(c, d, a, b, x[i + 11], 16, 0x6D9D6122);
      b = md5hh(b, c, d, a, x[i + 14], 23, -0x21AC7F4);
      a = md5hh(a, b, c, d, x[i + 1], 4, -0x5B4115BC);
      d = md5hh(d, a, b, c, x[i + 4], 11, 0x4BDECFA9);
      c = md5hh(c, d, a, b, x[i + 7], 16, -0x944B4A0);
      b = md5hh(b, c, d, a, x[i + 10], 23, -0x41404390);
      a = md5hh(a, b, c, d, x[i + 13], 4, 0x289B7EC6);
      d = md5hh(d, a, b, c, x[i + 0], 11, -0x155ED806);
      c = md5hh(c, d, a, b, x[i + 3], 16, -0x2B10CF7B);
      b = md5hh(b, c, d, a, x[i + 6], 23, 0x4881D05);
      a = md5hh(a, b, c, d, x[i + 9], 4, -0x262B2FC7);
      d = md5hh(d, a, b, c, x[i + 12], 11, -0x1924661B);
      c = md5hh(c, d, a, b, x[i + 15], 16, 0x1FA27CF8);
      b = md5hh(b, c, d, a, x[i + 2], 23, -0x3B53A99B);

      a = md5ii(a, b, c, d, x[i + 0], 6, -0xBD6DDBC);
      d = md5ii(d, a, b, c, x[i + 7], 10, 0x432AFF97);
      c = md5ii(c, d, a, b, x[i + 14], 15, -0x546BDC59);
      b = md5ii(b, c, d, a, x[i + 5], 21, -0x36C5FC7);
      a = md5ii(a, b, c, d, x[i + 12], 6, 0x655B59C3);
      d = md5ii(d, a, b, c, x[i + 3], 10, -0x70F3336E);
      c = md5ii(c, d, a, b, x[i + 10], 15, -0x100B83);
      b = md5ii(b, c, d, a, x[i + 1], 21, -0x7A7BA22F);
      a = md5ii(a, b, c, d, x[i + 8], 6, 0x6FA87E4F);
      d = md5ii(d, a, b, c, x[i + 15], 10, -0x1D31920);
      c = md5ii(c, d, a, b, x[i + 6], 15, -0x5CFEBCEC);
      b = md5ii(b, c, d, a, x[i + 13], 21, 0x4E0811A1);
      a = md5ii(a, b, c, d, x[i + 4], 6, -0x8AC817E);
      d = md5ii(d, a, b, c, x[i + 11], 10, -0x42C50DCB);
      c = md5ii(c, d, a, b, x[i + 2], 15, 0x2AD7D2BB);
      b = md5ii(b, c, d, a, x[i + 9], 21, -0x14792C6F);
      // Add the block's starting state back in, with wrapping addition.
      a = add32(a, olda);
      b = add32(b, oldb);
      c = add32(c, oldc);
      d = add32(d, oldd);
    }

    return (new int[] { a, b, c, d });
  }

  /**
   * Creates the shared Calendar on first use, then sets it to d, or to getAdjustedNow() when d is
   * null, and returns that same shared instance. Its fields have to be read before another call
   * resets it; formatDate holds the CommonUtils.class lock for this.
   */
  public static Calendar getCalendar(Date d) {
    if (calendar == null)
      {
      calendar = Calendar.getInstance();

      // The offset is recorded only when no manual correction is configured; with a correction,
      // getTimeOffset returns 0.
      if (AppConfig.TimeCorrection == 0)
        timeZoneOffset = calendar.getTimeZone().getRawOffset() / 1000;
    }

    if (d == null) {
      calendar.setTime(CommonUtils.getAdjustedNow());
    }
    else {
      calendar.setTime(d);
    }

    return(calendar);
  }

  /**
   * Shifts time by getTimeOffset(), which first creates the shared calendar if needed.
   */
  public static Date toLocalTime(long time) {
    return(new Date(time + getTimeOffset()));
  }

  /**
   * On first use this creates the shared calendar, set to now, so that timeZoneOffset is filled
   * before it is read.
   */
  public static int getTimeOffset() {
    if (calendar == null) getCalendar(null);
    return(timeZoneOffset);
  }

  /**
   * Example: a correction of 2 moves now forward by 7,200,000 ms, and a negative value moves it
   * back.
   */
  public static Date getAdjustedNow() {
    Date now = new Date();

    // TimeCorrection is given in hours
    if (AppConfig.TimeCorrection != 0) now.setTime(now.getTime() + AppConfig.TimeCorrection * 60 * 60 * 1000L);
    return(now);
  }

  /**
   * Maps the text "1".."7" to a localized day name from TokenTable; null, empty, non-numeric or
   * out-of-range input gives "".
   */
  public static String getWeekdayName(String dayNumber) {
    int tokenID = -1;

    if (dayNumber != null && dayNumber.length() > 0) {
      try {
        int index = Integer.parseInt(dayNumber);
        
        switch (index) {
          case 1 : tokenID = 1367; break;
          case 2 : tokenID = 1364; break;
          case 3 : tokenID = 1372; break;
          case 4 : tokenID = 1374; break;
          case 5 : tokenID = 1369; break;
          case 6 : tokenID = 1361; break;
          case 7 : tokenID = 1366; break;
             }
      }
      catch (NumberFormatException nfe) {}
     }

    if (tokenID != -1) {
      return(TokenTable.tokenTable[tokenID]);
     }

    return("");
   }

  /**
   * Fills monthNames lazily under the class lock and checks again inside, so only one thread
   * builds it. monthIndex uses Calendar.MONTH numbering 0..11, and any other value throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getMonthName(int monthIndex) {
    if (monthNames == null) {
      synchronized (CommonUtils.class) {
        if (monthNames == null) {
          monthNames = new String[12];
          monthNames[0] = TokenTable.tokenTable[1257];
          monthNames[1] = TokenTable.tokenTable[1256];
          monthNames[2] = TokenTable.tokenTable[1260];
          monthNames[3] = TokenTable.tokenTable[1253];
          monthNames[4] = TokenTable.tokenTable[1261];
          monthNames[5] = TokenTable.tokenTable[1259];
          monthNames[6] = TokenTable.tokenTable[1258];
          monthNames[7] = TokenTable.tokenTable[1254];
          monthNames[8] = TokenTable.tokenTable[1264];
          monthNames[9] = TokenTable.tokenTable[1263];
          monthNames[10] = TokenTable.tokenTable[1262];
          monthNames[11] = TokenTable.tokenTable[1255];
         }
       }
     }
    
    return(monthNames[monthIndex]);
  }

  /**
   * Formats date, or the adjusted now when date is null, through a localized TokenTable pattern
   * that gets the day as %1, the 1-based month number as %2, the month name as %3 and the year as
   * %4. With addTime it adds a space and the time with seconds. The lock keeps other threads off
   * the shared calendar while its fields are read.
   */
  public static String formatDate(Date date, boolean addTime) {
    synchronized (CommonUtils.class) {
      Calendar cal = CommonUtils.getCalendar(date);
     
      int year  = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH);
      int day   = cal.get(Calendar.DATE);
      String result = CommonUtils.formatString(TokenTable.tokenTable[1380], new Object[] { Integer.toString(day), Integer.toString(month + 1), CommonUtils.getMonthName(month), Integer.toString(year) });

      if (!addTime) return(result);
      return(new StringBuffer(result).append(" ").append(formatTime(cal, true)).toString());
     }
  }

  /**
   * Fills the localized pattern chosen by addSeconds with %1 24-hour, %2 12-hour, %3 AM/PM text,
   * %4 minutes and %5 seconds. Minutes and seconds are padded to two digits but hours are not;
   * 14:05:09 gives "14", "2", the PM text, "05" and "09".
   */
  public static String formatTime(Calendar cal, boolean addSeconds) {
    int h24 = cal.get(Calendar.HOUR_OF_DAY);
    int hour = cal.get(Calendar.HOUR);
    // Calendar.HOUR is 0 at noon and at midnight, and the 12-hour form shows 12 for both.
    if (hour == 0) hour = 12;

    int min = cal.get(Calendar.MINUTE);
    int sec = cal.get(Calendar.SECOND);

    String sH24 = Integer.toString(h24);
    String sHour = Integer.toString(hour);
    String sMin  = Integer.toString(min);
    String sSec = Integer.toString(sec);
    String sAMPM = cal.get(Calendar.AM_PM) == 0 ? TokenTable.tokenTable[1389] : TokenTable.tokenTable[1392];

    if (min < 10)
      sMin = new StringBuffer("0").append(sMin).toString();

    if (sec < 10)
      sSec = new StringBuffer("0").append(sSec).toString();

    String results = CommonUtils.formatString(TokenTable.tokenTable[addSeconds ? 1391 : 1390], new Object[] {
      sH24  //0
    , sHour //1
    , sAMPM //2
    , sMin  //3
    , sSec  //4
      });

    return(results);
  }

  /**
   * Draws a light-gray shadow offset by 3 pixels, a white face over the rest and a black outline
   * around the face, so the face is about w - 3 by h - 3. Any failure, such as a size the platform
   * refuses, gives null instead of an exception.
   */
  public static Image createBorderedImage(int w, int h) {
    Image img = null;

    try {
      img = Image.createImage(w, h);
      Graphics g = img.getGraphics();

      //paint it
      g.setColor(0xC0, 0xC0, 0xC0);
      g.fillRect(3, 3, w - 3, h - 3);
      g.setColor(0xFF, 0xFF, 0xFF);
      g.fillRect(0, 0, w - 3, h - 3);
      g.setColor(0, 0, 0);
      g.drawRect(0, 0, w - 3, h - 3);
     }
    catch (Throwable anyError) {
      img = null;
     }

    return(img);
  }

  /**
   * Keeps digits and '+' in order and drops everything else: "+1 (22) 333-4" gives "+1223334". A
   * null number throws NullPointerException.
   */
  public static final String extractPhoneDigits(String phoneNumber) {
    //keep only digits and '+'
    StringBuffer sb = new StringBuffer();
    int len = phoneNumber.length();

    for (int i = 0; i < len; i++) {
      char c = phoneNumber.charAt(i);

      if (Character.isDigit(c)) {
        sb.append(c);
        continue;
      }

      if (c == '+') sb.append(c);
    }

    return(sb.toString());
  }

  /**
   * Divides bytes by 1,024,000, scales the result by 1.18, and cuts the text to two decimals
   * without rounding; results under 0.001 print as "0.0". Example: 2,048,000 bytes give 2.0 * 1.18
   * = 2.36, shown as "2.36".
   */
  public static String formatMegabytes(long bytes) {
    float mb = (bytes / 1.024E06F) * 1.18F;
    if (mb < 0.001) mb = 0;

    String result = Float.toString(mb);

    int dec = result.indexOf('.'); //2 decimals
    // dec + 3 keeps the point and two digits; the check below shortens this when fewer digits
    // exist, so "0.5" stays "0.5".
    int len = dec == -1 ? (result.length() - 1) : (dec + 3);
    
    if (len > result.length()) {
      len = result.length();
    }

    return(result.substring(0, len));
  }

  /**
   * Null-safe equality: two nulls are equal, a single null is not, and otherwise obj1.equals(obj2)
   * decides.
   */
  public static final boolean equalObjects(Object obj1, Object obj2) {
    if (obj1 != null) return obj1.equals(obj2);
    if (obj1 == obj2) return true;
    return false;
  }

  /**
   * Builds the 17-slot address array that formatAddress reads, from a Vector of String[] {key,
   * value} pairs; unknown keys are ignored and a repeated key keeps its last value. Returns null
   * for a null or empty Vector, or when lat and lon are both present but do not parse as numbers.
   * Each element must be a String[] with at least two entries.
   */
  public static final Object[] parseAddressFields(Vector addressFields) {
    if (addressFields == null || addressFields.size() == 0) {
      return(null);
    }

    String lat = null, lon = null, city = null, state = null, name = null
         , street = null, country = null;

    for (Enumeration en = addressFields.elements(); en.hasMoreElements(); ) {
      String[] parsedPair = (String[]) en.nextElement();
      String key = parsedPair[0];
      String value = parsedPair[1];

      if ("lat".equals(key)) {
        lat = value;
        continue;
      }

      if ("lon".equals(key)) {
        lon = value;
        continue;
      }

      if ("city".equals(key)) {
        city = value;
        continue;
      }

      if ("state".equals(key)) {
        state = value;
        continue;
      }

      if ("name".equals(key)) {
        name = value;
        continue;
      }

      if ("street".equals(key)) {
        street = value;
        continue;
      }

      if ("country".equals(key)) {
        country = value;
        continue;
      }
    }

    // Coordinates are checked only when both are non-empty; a lone lat or lon is simply left out
    // below.
    if (lat != null && lat.length() > 0 && lon != null && lon.length() > 0) {
      try {
        Double.parseDouble(lat);
        Double.parseDouble(lon);
      }
      catch (NumberFormatException invalid) {
        return(null);
      }
    }

 // create a blank address
    Object[] AddressData = new Object[17];
    // Slot 0 holds {lat, lon} only when both are non-empty; city, street and name default to "",
    // while state and country may stay null.
    AddressData[0] = (lat != null && lat.length() > 0) && (lon != null && lon.length() > 0) ? (new String[] { lat, lon }) : null;
    AddressData[1] = city != null ? city : "";
    AddressData[2] = state;
    AddressData[3] = street != null ? street : "";
    AddressData[4] = country;
    AddressData[5] = name != null ? name : "";
    AddressData[6] = null; //zip
    // Slot 9 is set to 1; formatAddress's coordinates-only branch tests this slot against 0x12,
    // and 1 & 0x12 is 0.
    AddressData[9] = new Integer(1);

    return(AddressData);
  }

 /**
 * Publicly accessible method which formats the provided address information -
 * address information consists of the following Object fields:
 * 0 : coordinates - String[] pair of lat/lon coordinates in double format
 * 1 : city - String city name
 * 2 : state - String state name
 * 3 : street - String name of street
 * 4 : country - String country name
 * 5 : name - String name of the location/business/POI
 * 6 : zip - String zip/postal code
 *
 * Format flags: 0x1 name only, 0x2 hide street, 0x4 hide state and zip, 0x8 skip state equal to city,
 * 0x10 require coordinates, 0x20 format even if invalid, 0x40 append coordinates, 0x80 include country,
 * 0x100 coordinates only.
 *
 * @param addr available address information
 * @param addressFormatFlags flags to use when formatting the address
 * @return textual representation of the address
 **/
  public static String formatAddress(Object[] addr, int addressFormatFlags) {
    // An address that fails isValidAddress gives "" unless flag 0x20 forces formatting;
    // coordinates are required only when 0x10 is set.
    if (!isValidAddress(addr, (addressFormatFlags & 0x10) != 0) && (addressFormatFlags & 0x20) == 0) {
      return("");
    }

    StringBuffer textData = new StringBuffer();

    // Coordinates-only output needs flag 0x100 and slot 9 with bit 0x02 or 0x10 set. Each
    // coordinate is parsed from slot 0 and cut toward zero to four decimals, so 12.345678 becomes
    // 12.3456.
    if ((addressFormatFlags & 0x100) != 0 && addr[9] != null && (((Integer) addr[9]).intValue() & 0x12) != 0) {
      String[] coords = (String[]) addr[0];

      textData.append((int) (Double.parseDouble(coords[0]) * 10000.0) / 10000.0);
      textData.append(" / ");
      textData.append((int) (Double.parseDouble(coords[1]) * 10000.0) / 10000.0);
      return(textData.toString());
    }
    
    // Flag 0x1 shows only the name when one is present; otherwise the full address below is built.
    if ((addressFormatFlags & 0x1) != 0 && !CommonUtils.isBlank((String) addr[5])) {
      textData.append(addr[5]);
    }
    else {
      String city = (String) addr[1], street = (String) addr[3], state = (String) addr[2];
      String zip = (String) addr[6], country = (String) addr[4];
      String[] coords = (String[]) addr[0];

      // Parts join as "street, city, state zip country", and each separator is added only after
      // earlier text. Example: street "1 High St", city "Townsville", state "TS" and zip "12345"
      // with flags 0 give "1 High St, Townsville, TS 12345".
      if ((addressFormatFlags & 0x2) == 0 && !CommonUtils.isBlank(street)) {
        textData.append(street);
      }

      if (!CommonUtils.isBlank(city)) {
        if (textData.length() > 0)
          textData.append(", ");
        textData.append(city);
      }
      
      if (!CommonUtils.isBlank(state) && (addressFormatFlags & 0x4) == 0) {
        // With 0x8, a state equal to the city (case-sensitive) is left out; city must be non-null
        // in that case.
        if ((addressFormatFlags & 0x8) == 0 || !city.equals(state)) {
          if (textData.length() > 0)
            textData.append(", ");
          textData.append(state);
        }
      }
      
      if (!CommonUtils.isBlank(zip) && (addressFormatFlags & 0x4) == 0) {
        if (textData.length() > 0)
          textData.append(" ");
        textData.append(zip);
      }
      
      if (!CommonUtils.isBlank(country) && (addressFormatFlags & 0x80) != 0) {
        if (textData.length() > 0)
          textData.append(" ");
        textData.append(country);
      }
      
      // Coordinates are appended only when both 0x10 and 0x40 are set and both strings are
      // non-blank.
      if ((addressFormatFlags & 0x10) != 0) {
        if ((addressFormatFlags & 0x40) != 0) {
          if (coords != null) {
            if (!CommonUtils.isBlank(coords[0]) && !CommonUtils.isBlank(coords[1])) {
              textData.append(coords[0]);
              textData.append(coords[1]);
                 }
              }
            }
      }
    }

    return(textData.toString());
  }

/**
 * Tests if the provided point, denoted by (px,py) lies within the box/area denoted by (x,y,w,h).
 *
 * @param px point x
 * @param py point y
 * @param x box x
 * @param y box y
 * @param w box width
 * @param h box height
 * @return returns if the point is within the area
 **/
  public static boolean containsPoint(int px, int py, int x, int y, int w, int h) {
    // Edges count as inside on all sides, so the box covers x..x+w and y..y+h: with x 10 and w 5,
    // px 15 is inside and 16 is not.
    if (px < x) return(false);
    if (px > x + w) return(false);

    if (py < y) return(false);
    if (py > y + h) return(false);

    return(true);
  }

  /**
   * Null and "" both count as blank; whitespace does not.
   */
  public static boolean isBlank(String str) {
    return(str == null || str.length() == 0);
  }

  public static boolean isEmptyVector(Vector x) {
    return(x == null || x.size() == 0);
  }

  public static boolean isEmptyArray(Object[] x) {
    return(x == null || x.length == 0);
  }

  /**
   * Compares two 17-slot address arrays: the name (slot 5) only with checkLocation, the street
   * (slot 3) only with checkStreet, then city, country and state, each ignoring case and treating
   * null and "" alike. The zip (slot 6) must match exactly through equalObjects, so null and ""
   * differ there. Two null arrays match; a single null does not.
   */
  public static boolean sameAddress(Object[] source, Object[] destination, boolean checkStreet, boolean checkLocation) {
    if (source == null && destination == null) {
      return(true);
    }

    if (source == null || destination == null) {
      return(false);
    }

    if (checkLocation) {
      // First rule out blank against non-blank; the text comparison runs only when both values are
      // non-null.
      if (isBlank((String) source[5]) != isBlank((String) destination[5])) return(false);
      if (source[5] != null && destination[5] != null && !((String) source[5]).equalsIgnoreCase((String) destination[5])) return(false);
    }

    if (checkStreet) {
      if (isBlank((String) source[3]) != isBlank((String) destination[3])) return(false);
      if (source[3] != null && destination[3] != null && !((String) source[3]).equalsIgnoreCase((String) destination[3])) return(false);
     }

    if (isBlank((String) source[1]) != isBlank((String) destination[1])) return(false);
    if (source[1] != null && destination[1] != null && !((String) source[1]).equalsIgnoreCase((String) destination[1])) return(false);

    if (isBlank((String) source[4]) != isBlank((String) destination[4])) return(false);
    if (source[4] != null && destination[4] != null && !((String) source[4]).equalsIgnoreCase((String) destination[4])) return(false);

    if (isBlank((String) source[2]) != isBlank((String) destination[2])) return(false);
    if (source[2] != null && destination[2] != null && !((String) source[2]).equalsIgnoreCase((String) destination[2])) return(false);
    if (!CommonUtils.equalObjects(source[6], destination[6])) return(false);

    return(true);
  }

  /**
   * Splits the comma-separated releasedINTL application parameter into a Vector of codes in their
   * given order, or returns null when the parameter is absent. An empty parameter gives a Vector
   * holding one empty string.
   */
  public static Vector getReleasedLocales() {
    String releasedINTL = YGo.getAppParam("releasedINTL");
    Vector releasedLocales = null;

    if (releasedINTL != null) {
      releasedLocales = new Vector();

      // handle all specified languages which are allowed to be shown to the user
      String[] locales = splitString(releasedINTL, ',');
      
      if (locales != null && locales.length > 0) {
        for (int i = 0; i < locales.length; i++) {
          releasedLocales.addElement(locales[i]);
        }
      }
    }

    return(releasedLocales);
  }

  /**
   * Reads the /intl.dat resource through the YGo class as UTF-8 lines, skips those starting with
   * '#', splits each at '=' and pads shorter rows to four fields with nulls; longer rows keep all
   * their fields. Returns the rows in file order, an empty table when there are none, and null
   * when the resource is missing or any exception occurs. The stream is closed in every case.
   */
  public static String[][] loadIntlTable() {
    InputStream is = null;

    try {
      Class cls;
      // yGoClass keeps the loaded class across calls.
      if ((cls = yGoClass) == null) {
          cls = yGoClass = loadClass("com.yahoo.go.app.YGo");
      }
      
      is = cls.getResourceAsStream("/intl.dat");

      if (is != null) {
        Vector dataIntl = new Vector(45);
        String line;

        while ((line = CommonUtils.readUtf8Line(is)) != null) {
          if (line.startsWith("#")) continue;

          // A line read here is never null, so splitString never returns null and every
          // non-comment line, even an empty one, becomes a row.
          String[] fields = splitString(line, '=');
          if (fields == null) continue;

          //pad entries to four fields
          if (fields.length < 4) {
            String[] temp = new String[4];
            System.arraycopy(fields, 0, temp, 0, fields.length);
            fields = temp;
          }

          dataIntl.addElement(fields);
        }

        if (dataIntl.size() > 0) {
          String temp[][] = new String[dataIntl.size()][];
          dataIntl.copyInto(temp);
          return(temp);
        }
        else {
          return(new String[0][]);
        }
       }
     }
    catch (Exception e) {
     }
    finally {
      try {
        if (is != null) is.close();
       }
      catch (Exception e) {}
     }

   return(null);
  }

/**
 * Tries to load the language preference table (from resource file named
 * intl_pre.dat), whose lines have the form KEY:VALUE1,VALUE2,...
 * Lines starting with '#' are ignored.
 *
 * @return table, as a HashTable, with NULL being returned if the table could not be parsed
 **/
  public static Hashtable loadPreTable() {
    // Values are split at ','; a key repeated later replaces the earlier entry and lines without
    // ':' are skipped. Only fields[0] and fields[1] are used, so text after a second ':' is
    // dropped. The stream is closed on every path.
    InputStream is = null;

    try {
      Class cls;
      if ((cls = yGoClass) == null) {
        cls = yGoClass = loadClass("com.yahoo.go.app.YGo");
      }

      is = cls.getResourceAsStream("/intl_pre.dat");

      if (is != null) {
        // This is only the initial Hashtable capacity; the table grows past it as needed.
        int max = 65;
        Hashtable preLocales = new Hashtable(max);
        String line;
        
        while ((line = CommonUtils.readUtf8Line(is)) != null) {
          //lines which start with '#' are considered "comments" - ignore them
          if (line.startsWith("#")) continue;

          //lines must be in format KEY:VALUE, which is then split by this command
          String[] fields = splitString(line, ':');
          if (fields == null || fields.length <= 1) continue;

          String[] values = splitString(fields[1], ',');
          preLocales.put(fields[0], values);
        }

        return(preLocales);
      }

      return(null); //no hashtable could be loaded
    }
    catch (Exception e) {}
    finally {
      try {
        if (is != null) is.close();
      }
      catch (Exception e) {
    }
    }

    return(null);
  }

  /**
   * Returns the first row whose field 0 equals localeCode ignoring case, or null. A null intlTable
   * reloads /intl.dat on each call, so a caller looping over codes passes in one loaded table, as
   * getLocaleName does.
   */
  public static String[] findLocaleEntry(String localeCode, String[][] intlTable) {
    if (localeCode != null) {
      if (intlTable == null) intlTable = CommonUtils.loadIntlTable();

      if (intlTable != null) {
        for (int i = 0; i < intlTable.length; i++) {
          if (localeCode.equalsIgnoreCase(intlTable[i][0])) return(intlTable[i]);
        }
      }
    }

    return(null);
  }

  /**
   * Uses the locale set on YGo, as language or language_country. Otherwise it matches the system
   * locale against each released code's intl row, where field 2 is the language and field 3 the
   * country. A row with a country must match both, and ends the search with "lang_COUNTRY". A
   * language-only row sets only the language and the search goes on, so a later full match can
   * replace it. With no match the result is "en_US".
   */
  public static String getLocaleName() {
    String locale = YGo.country == null ? YGo.locale : (new StringBuffer().append(YGo.locale).append('_').append(YGo.country).toString());
    String[] sysLocale;

    if (locale == null && (sysLocale = getSystemLocale()) != null) {
      Vector releasedLocales = getReleasedLocales();
      
      if (releasedLocales != null && releasedLocales.size() > 0) {
        String[][] intlTable = loadIntlTable();
        
        for (Enumeration en = releasedLocales.elements(); en.hasMoreElements(); ) {
          String code = (String) en.nextElement();
          String[] localeDesc = findLocaleEntry(code, intlTable);
          
          // Only rows with exactly four fields are considered.
          if (localeDesc != null && localeDesc.length == 4) {
            if (localeDesc[3] != null && sysLocale.length > 1) {
              if (equalObjects(localeDesc[2], sysLocale[0]) && equalObjects(localeDesc[3], sysLocale[1])) {
                locale = new StringBuffer().append(sysLocale[0]).append("_").append(sysLocale[1]).toString();
                break;
                 }
            }
            else if (equalObjects(localeDesc[2], sysLocale[0])) {
              locale = sysLocale[0];
            }
          }
        }
      }
    }
    
    if (locale == null) {
      locale = "en_US";
    }
    
    return(locale);
  }

/**
 * Produces a language/locale tag formatted as <i>language-region</i>, lower-cased
 * (<i>en-us</i> for example), or <i>en</i> if no locale is set.
 *
 * @return locale/language tag
 **/
  public static String getLanguageTag() {
    // Example: locale "en" and country "GB" give "en-gb".
    String tag = YGo.country == null ? YGo.locale : (YGo.locale + '-' + YGo.country);

    if (tag == null) tag = "en";
    return(tag.toLowerCase());
  }

/**
 * This method queries the system locale property and returns it as a string array:
 * the lower-cased language and, if present, the upper-cased country code.
 * Traditional Chinese locales are mapped to "zh-hant".
 **/
  public static String[] getSystemLocale() {
    // Splits at the first '-', or else at the first '_', so "en-us" gives {"en", "US"}. A code
    // without a separator needs at least two chars, else the result is null; a missing property
    // also gives null. "zh" alone, "zh-TW" and "zh-HK" put "zh-hant" in slot 0, while other
    // Chinese regions keep "zh".
    String[] localeDesc = null;
    String locale = System.getProperty("microedition.locale");
    
    if (locale != null) {
      int countryIndex = locale.indexOf('-');
      if (countryIndex == -1) countryIndex = locale.indexOf('_');
      
      if (countryIndex == -1) {
        if (locale.length() >= 2) {
          localeDesc = new String[1];
          localeDesc[0] = locale.toLowerCase();
        }
        //no regional info - simply return the locale itself
      }
      else {
        localeDesc = new String[] { locale.substring(0, countryIndex).toLowerCase(), locale.substring(countryIndex + 1).toUpperCase() };
       }

      if (localeDesc != null && localeDesc[0].equalsIgnoreCase("zh")) {
        if (localeDesc.length == 1 || (localeDesc[1].equalsIgnoreCase("tw") || localeDesc[1].equalsIgnoreCase("hk"))) {
          localeDesc[0] = "zh-hant";
        }
      }
}
    
    return(localeDesc);
  }

  /**
   * Requires a 17-slot array; with requireCoords, slot 0 must also be a two-element String[] whose
   * entries both parse as doubles. Without requireCoords the slot contents are not checked.
   */
  public static boolean isValidAddress(Object[] addr, boolean requireCoords) {
    if (addr == null) return(false);
    if (addr.length != 17) return(false);

    if (requireCoords) {
      if (!(addr[0] instanceof String[])) {
        return(false);
      }

      if (addr[0] == null || ((String[]) addr[0])[0] == null || ((String[]) addr[0])[1] == null) {
        return(false);
      }

      String[] coords = (String[]) addr[0];
      if (coords.length != 2) return(false);

      try {
        Double.parseDouble(coords[0]);
        Double.parseDouble(coords[1]);
      }
      catch (NumberFormatException invalidAddress) {
        return(false);
      }
    }

    return(true);
  }

  /**
   * Computes (e^x - e^-x) / 2 using the series exp below, so x = 0 gives 0.
   */
  public static double sinh(double x) {
    double e = exp(x);
    return ((e - 1 / e) / 2);
  }

  /**
   * Sums the Taylor series 1 + x + x^2/2! + ... through the x^48/48! term for |x|. A negative x
   * returns 1 / exp(|x|), which avoids terms of alternating sign.
   */
  private static double exp(double x) {
    if (x == 0) {
      return 1;
      }

    double sum = 1;
    boolean neg = x < 0;
    if (neg) x = -x;

    long n = 1;
    double term = x / n;

    for (n = 2; n < 50; n++) {
      // On entry term holds x^(n-1)/(n-1)!; adding it and then multiplying by x/n gives the next
      // term.
      sum += term;
      term = (term * x) / n;
      }

    if (neg) sum = 1 / sum;
    return sum;
  }

  private static final double PI_DIV_12 = 0.2617993877991494;
  private static final double SQRT_3 = Math.sqrt(3.0);

  /**
   * Computes arctan with three reductions: odd symmetry for negative input, arctan(a) = pi/2 -
   * arctan(1/a) for a above 1, and arctan(a) = pi/6 + arctan((a*sqrt3 - 1)/(a + sqrt3)) repeated
   * until a is at most pi/12. A rational approximation handles the small remainder, and the
   * removed pi/6 steps are then added back.
   */
  public static double arcTan(double a) {
    int invertFactor = 0;

    boolean flip = false;
    boolean invert = false;
    
    if (a < 0)  {
      flip = true;
      a = -a;
    }
    
    if (a > 1)  {
      invert = true;
      a = 1.0 / a;
    }

    //reduce the argument below PI/12, each step subtracting PI/6 from the angle
    while (a > PI_DIV_12) { 
      invertFactor++;
      double factor = 1.0 / (a + SQRT_3);
      a = (a * SQRT_3 - 1) * factor;
    }

    // The approximation is odd in a, so a slightly negative a left by the reduction works too.
    double sqr = a * a, result = ((0.55913709 / (sqr + 1.4087812)) + 0.60310579 - sqr * 0.05160454) * a;

    for (int i = 0; i < invertFactor; i++) {
      result += 0.5235987755982988;
    }

    if (invert) result = (Math.PI / 2) - result;
    if (flip)   result = -result;
    
    return result;
  }

    /**
     * Uses arcsin(x) = arctan(x / sqrt(1 - x^2)). x outside -1..1 gives NaN, and the endpoints
     * return -pi/2 and pi/2 directly because the division there would be by zero. Example: 0.5
     * gives arctan(0.577...), about 0.5236.
     */
    public static double arcSin(double x)
    {
		if (x < -1 || x > 1 )
				return  Double.NaN;
		if ( x == -1 )
				return (-1*(Math.PI/2));
		if ( x == 1)
				return (Math.PI/2);
		else
				return arcTan(x/Math.sqrt(1 - (x*x)));
    }

    /**
     * Natural log for x > 0: 1 gives 0, and values above 1 use ln(x) = -ln(1/x), so lnSeries only
     * gets values in (0, 1). Zero or negative input returns -1.0.
     */
    public static double ln(double x)
	{
			if ( x > 0)
			{
					if ( x == 1 )
							return 0;
					else if ( x>1 )
							return -lnSeries(1/x);
					else
							return lnSeries(x);
			}
			else
					return -1.0;
	}


    /**
     * Doubles x until it reaches 1 and then halves it once, so x lies in [0.5, 1) and the input
     * equals x / 2^scalePower. ln of that x comes from 2 * (y + y^3/3 + y^5/5 + ...) with y = (x -
     * 1)/(x + 1), and ln 2 is subtracted once per power. Example: 0.25 scales to 0.5 with
     * scalePower 1; the series gives about -0.6931, and one more ln 2 gives about -1.3863.
     */
    private static double lnSeries(double  x )
	{
			if (x > 0 )
			{
					double sum = 0.0;
					int scalePower = 0;
					while ( x > 0 && x < 1 )
					{
							x = x * 2.0;
							scalePower +=  1;
					}
					x = x / 2.0;
					scalePower -= 1;

					x = (x-1)/(x+1);

					double gCurrentExpansionTerm = x;

					double currentPower = x;

					double mulFactor = x * x;
					// Odd denominators 1, 3, ..., 49 make 25 terms; |y| is at most 1/3 here, so
					// the terms shrink quickly.
					for ( long i = 1; i < 50 ; i +=2 )
					{
							sum = sum + (currentPower/i);
							currentPower *= mulFactor;

					}

					sum  = sum * 2.0;

					for ( int i =0; i<scalePower; i++ )
					{
							sum += -0.6931471805599453;
					}
					return sum;

			}
			else
					return -1.0;
	}

  /**
   * Maps a key code through TextInputField.handleKeyChar to a zero-based index: key '1' gives 0
   * through '9' giving 8, while '0' and any other char give -1.
   */
  public static int decodeKeyIndex(int keyCode) {
    char result = TextInputField.handleKeyChar(keyCode, new int[] { -1, 16, 0, 0 }, false);

    if (result > '0' && result <= '9') {
      return(result - '1');
    }

    return(-1);
  }

  /**
   * Same mapping as decodeKeyIndex, but returns the digit value 0..9, or -1 for anything else.
   */
  public static int decodeKeyDigit(int keyCode) {
    char result = TextInputField.handleKeyChar(keyCode, new int[] { -1, 16, 0, 0 }, false);

    if (result >= '0' && result <= '9') {
      return(result - '0');
    }

    return(-1);
  }

  /**
   * Shortens str to at most maxLen chars. With truncSuffix and maxLen above 3 it keeps maxLen - 3
   * chars plus "...", so "abcdefgh" with 6 gives "abc...". Without truncSuffix it cuts at maxLen
   * when maxLen is positive. In every other case, and for null, str comes back unchanged.
   */
  public static String truncate(String str, int maxLen, boolean truncSuffix) {
    if (str != null) {
      int length = str.length();
      
      if (length > maxLen) {
        if (truncSuffix && maxLen > 3) {
          str = str.substring(0, maxLen - 3);
          str = new StringBuffer().append(str).append("...").toString();
        }
        else if (!truncSuffix && maxLen > 0) {
          str = str.substring(0, maxLen);
        }
      }
    }
    
    return(str);
  }

  /**
   * time is in seconds since the epoch. A missing or future time counts as expired, and so does a
   * time more than expiryPeriod seconds ago: with time 1000 and period 60, now 1060 is still valid
   * and 1061 is expired.
   */
  public static boolean isExpired(Long time, long expiryPeriod) {
    if (time == null) {
      return(true);
    }
    
    long currentTime = System.currentTimeMillis() / 1000;
    long timeValue = time.longValue();
    
    if (currentTime < timeValue) {
      return(true);
    }
    
    if (currentTime > (timeValue + expiryPeriod)) {
      return(true);
    }
    
    return(false);
  }

  /**
   * Says how long ago time (in seconds) was, through a localized TokenTable pattern that gets days
   * as %1, hours as %2 and minutes as %3. Returns "" for null and null for a future time. Under a
   * day, the pattern depends on whether hours or minutes are zero or one; from one day on it uses
   * days, weeks (days / 7 from 7 days) or months (days / 30 from 30 days).
   */
  public static String timeAgo(Long time) {
    if (time == null) {
      return("");
    }
    
    long currentTime = System.currentTimeMillis() / 1000;
    long timeValue = time.longValue();

    long diff = currentTime - timeValue;

    if (diff < 0) {
      return(null); //premature time indicator !
    }

    // Example: a diff of 3,720 gives 0 days, 1 hour and 2 minutes; 1,300,000 gives 15 days,
    // reported as 2 weeks.
    int days = (int) (diff / 86400);
    int hours = (int) ((diff % 86400) / 3600);
    int mins = (int) ((diff % 3600) / 60);

    int tokenID = -1;

    if (days == 0) {
      if (hours == 0) {
        if (mins == 1) {
          tokenID = 711;
        }
        else {
          tokenID = 719;
        }
      }
      else if (mins == 0) {
        if (hours == 1) {
          tokenID = 710;
        }
        else {
          tokenID = 718;
        }
      }
      else if (hours == 1) {
        if (mins == 1) {
          tokenID = 1382;
        }
        else {
          tokenID = 1383;
        }
      }
      else {
        if (mins == 1) {
          tokenID = 1384;
        }
        else {
          tokenID = 1385;
        }
      }
    } else if (days == 1) {
      tokenID = 709;
    } else if (days < 7) {
      tokenID = 717;
    } else if (days < 30) {
      // days is replaced by the week count so the pattern's %1 shows weeks.
      days /= 7;
      if (days == 1) {
      tokenID = 713;
      } else {
      tokenID = 722;
      }
    } else if (days >= 30) {
      days /= 30;
      if (days == 1) {
        tokenID = 712;
      } else {
        tokenID = 720;
      }
    }

    if (tokenID == -1) return(null);
    return(CommonUtils.formatString(TokenTable.tokenTable[tokenID], new Object[] { Integer.toString(days), Integer.toString(hours), Integer.toString(mins) }));
  }

  /**
   * timeStamp is in seconds. When its formatted date equals today's, only the time without seconds
   * is returned, otherwise only the date. The lock covers the time formatting because getCalendar
   * hands back the shared instance.
   */
  public static String formatTimestamp(long timeStamp) {
    Date timeReference = new Date(timeStamp * 1000);

    String timeReferenceDate = formatDate(timeReference, false);
    String currentDate = formatDate(new Date(System.currentTimeMillis()), false);

    if (currentDate != null && currentDate.equalsIgnoreCase(timeReferenceDate)) {
      synchronized (CommonUtils.class) {
        return(formatTime(getCalendar(timeReference), false));
      }
    }
    
    return(timeReferenceDate);
  }

  public static String validateEmail(String emailID) {
    if (emailID == null || emailID.length() == 0) {
      return(TokenTable.tokenTable[580]);
    }
    
    String badChars = "/'\\ \";:?!()[]{}^|";
    
    for (int i = 0; i < badChars.length(); i++) {
      if (emailID.indexOf(badChars.charAt(i), 0) > -1) return(TokenTable.tokenTable[581]);
    }

    for (int i = 0; i < emailID.length(); i++) {
      if (emailID.charAt(i) <= 31) return(TokenTable.tokenTable[581]);  // control characters
      if (emailID.charAt(i) > 127) return(TokenTable.tokenTable[581]);  // non-ASCII characters

    }

    int atIndex = emailID.indexOf('@', 0);

    if (atIndex == -1) {
      return(TokenTable.tokenTable[577]); // missing @
 }
    
    if (atIndex == 0) {
      return(TokenTable.tokenTable[579]); //@ can't be the first char
    }

    if (emailID.indexOf("@", atIndex + 1) > -1) {
      return(TokenTable.tokenTable[578]); // can't use two @
    }

    //do we have at least one dot after an @
    if (emailID.indexOf(".", atIndex) == -1) {
      return(TokenTable.tokenTable[585]);
    }

    //@.
    if (emailID.indexOf("@.", 0) != -1) {
      return(TokenTable.tokenTable[583]);
    }

    //.@
    if (emailID.indexOf(".@", 0) != -1) {
      return(TokenTable.tokenTable[584]);
    }

    //..
    if (emailID.indexOf("..", 0) != -1) {
      return(TokenTable.tokenTable[586]);
    }

    // The text after the last '.' is the top-level part; a '.' after the '@' is already required,
    // so it lies in the domain.
    String topDomain = emailID.substring(emailID.lastIndexOf('.') + 1).toLowerCase();
    int domainLength = topDomain.length();

    if (domainLength < 2) { //top level domain needs at least two letters
      return(TokenTable.tokenTable[582]);
    }

    return(null);
  }

  /**
   * Accepts digits, '%', '.' and ','. Checking starts at the second char, so the first char may be
   * anything; an empty string passes and null throws NullPointerException.
   */
  public static boolean isNumericInput(String txt) {
    String numericContent = "0123456789%.,";

    for (int i = 1; i < txt.length(); i++) {
        if (numericContent.indexOf(txt.charAt(i)) == -1) {
            return(false);
            }
        }
    
    return(true);
  }

  /**
   * month is 1-based; February follows the Gregorian leap-year rule, so 1900 gives 28 and 2000
   * gives 29.
   */
  private static final int daysInMonth(int month, int year) {
    if (month == 2) {
      if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
        return 29;
      }
        return(28);
        }
    if (month == 4 || month == 6 || month == 9 || month == 11) {
      return 30;
    }
    return 31;
  }

  /**
   * Takes an 8-char date and an 8-char pattern of 'd', 'm' and 'y': each pattern position adds
   * that date digit to the day, month or year, and other pattern chars are skipped. Example:
   * "25122023" with "ddmmyyyy" gives 25, 12 and 2023 and is valid. The month must be 1..12, the
   * day must fit the month and the year must be 1800..2500; any other length, or a null, returns
   * false.
   */
  public static boolean isValidDate(String date, String pattern) {
    if (date != null && date.length() == 8 && pattern != null && pattern.length() == 8) {
        try {
            int day = 0, month = 0, year = 0;
            
            int[] numBuffer = new int[8];
            for (int i = 0; i < 8; i++) {
                numBuffer[i] = date.charAt(i)-'0';
            }
            
            for (int i = 0; i < 8; i++) {
                if (pattern.charAt(i) == 'd') {
                    day=day*10+numBuffer[i];
                }
                else if (pattern.charAt(i) == 'm') {
                    month=month*10+numBuffer[i];
                }
                else if (pattern.charAt(i) == 'y') {
                    year=year*10+numBuffer[i];
                }
                }	

            if (month < 1 || month > 12 ) {
            return false;
            }

            if (day <1 || day > daysInMonth(month, year) ) {
            return false;
            }

            if (year <1800 || year > 2500 ) {
            return false;
            }
			}
        catch (NumberFormatException e) {
        return false;
        }
        }
    else {
        return false;
        }
    return true;
  }

  /**
   * Returns -1 for null or unparseable text, the same value that parsing "-1" gives.
   */
  public static int parseIntSafe(String str) {
    int value = -1;

    if (str != null) {
      try {
          value = Integer.parseInt(str);
      } catch (NumberFormatException e) {}
    }

    return(value);
  }

  /**
   * Parses base-16 text: "ff" gives 255, and null or invalid text gives -1.
   */
  public static int parseHexSafe(String str) {
    int value = -1;

    if (str != null) {
     try {
      value = Integer.parseInt(str, 16);
     }
    catch (NumberFormatException e) {}
   }

   return(value);
  }

 /**
 * Returns the application-specific main menu screen code.
 *
 * @return application-specific screen code
 **/
  public static int getScreenCode() {
    return(AppConfig.ShortenCSKString ? 77 : 54);
  }

/**
 * Converts the given string into UTF-8 byte array.
 * 
 * @param str String to be converted
 * @return byte array, or null for a blank string
 **/

  public static final byte[] toUtf8Bytes(String str) {
    // Blank means null or "", and both give null rather than an empty array.
    if (isBlank(str)) return(null);

    int blockIndex = 0;
    int length = str.length();
    byte[] bb = new byte[length * 3]; // a char takes at most 3 UTF-8 bytes

    for (int i = 0; i < length; i++) {
      char c = str.charAt(i);
      
      if (c < 0x80) { // 0000 .. 007F - 1 UTF8 byte
        bb[blockIndex++] = (byte) c; // write ASCII character
        }
      else if (c < 0x800) { // 0080 .. 07FF - 2 UTF8 bytes
        bb[blockIndex++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
        bb[blockIndex++] = (byte) (0x80 | (c & 0x3F));
        }
      else { // 0800 .. FFFF - 3 UTF8 bytes
        bb[blockIndex++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
        bb[blockIndex++] = (byte) (0x80 | ((c >> 6) & 0x3f));
        bb[blockIndex++] = (byte) (0x80 | (c & 0x3f));
        }
      }
    
    // is allocated size and result size matching -> accept
    if (blockIndex < bb.length) {
      // nope -> copy into an array of the right size
      byte[] nbb = new byte[blockIndex];
      // Trim when any char took fewer than three bytes: "aé€" uses 1 + 2 + 3 = 6 of 9 bytes, so a
      // 6-byte copy is returned.
      System.arraycopy(bb, 0, nbb, 0, blockIndex);
      return(nbb);
      }

     return(bb);
  }

/**
 * Encodes the given string as UTF-8 and returns a String holding
 * one char per encoded byte (Latin-1 style).
 *
 * @param str String to be converted
 * @return converted String, or null for a blank string
 **/
  
  public static final String bytesToLatin1(String str) {
    // Example: "é" encodes as C3 A9 and comes back as the two chars 0xC3 and 0xA9, the form
    // md5Digest needs.
    byte[] bb = toUtf8Bytes(str);
    
    if (bb == null) return(null);

    char[] cb = new char[bb.length];
    int cbIndex = bb.length;

    while (cbIndex > 0) {
      cbIndex--;
      // Masking with 0xFF keeps negative bytes from sign-extending into chars above 0xFF.
      cb[cbIndex] = (char) (bb[cbIndex] & 0xFF);
      }

    return(new String(cb));
  }

/**
 * Formats the time of the given date; when <code>withDate</code> is set, day and month
 * are formatted together with it.
 * 
 * @param dateTime Date to format
 * @param withDate flag which specifies if day and month are included
 * @return formatted text
 **/

  public static String formatDateRelative(Date dateTime, boolean withDate) {
    // The day-of-month and 1-based month fill the TokenTable entry 1393 pattern; that result and
    // the time without seconds then fill pattern 1265, or the time alone fills pattern 1266. This
    // uses the shared calendar returned by getCalendar.
    String fDate = null;
    Calendar cal = CommonUtils.getCalendar(dateTime);
    String time = formatTime(cal, false);

    if (withDate) {
      String dayMonth = formatString(TokenTable.tokenTable[1393], new Object[] { Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), Integer.toString(cal.get(Calendar.MONTH) + 1) });
      fDate = formatString(TokenTable.tokenTable[1265], new Object[] { dayMonth, time });
    }
    else {
      fDate = formatString(TokenTable.tokenTable[1266], new Object[] { time });
    }
    return(fDate);
  }

  /**
   * Loads config section 1 once and caches the result. The section must hold exactly one record of
   * 16 slots: slot 14 equal to "false" in any case sets status 2, anything else sets 1, and slot
   * 15 becomes the token. If the record is missing or shaped differently the status stays 0 and
   * the next call tries again. Returns true only for status 2 with AppConfig.EnableVoiceSearch
   * set; with no config it returns false and leaves the cache alone.
   */
  public static boolean isAccountActive() {
    if (YGo.instance.config == null) return(false);

    if (accountStatus == 0) {
      Vector accountRecords = new Vector();
      YGo.instance.config.loadSection(1, accountRecords);
      Object[] accountSettings;

      if (accountRecords.size() == 1 && (accountSettings = (Object[]) accountRecords.elementAt(0)) != null && accountSettings.length == 16) {
        String accountPSTN = (String) accountSettings[14];
        
        if (!isBlank(accountPSTN) && accountPSTN.equalsIgnoreCase("false")) {
          accountStatus = 2;
        }
        else {
          accountStatus = 1;
        }
        
        accountToken = (String) accountSettings[15];
      }
    }
    
    if (AppConfig.EnableVoiceSearch && accountStatus == 2) {
      return(true);
    }
    
    return(false);
  }

  /**
   * Null unless isAccountActive is true, and that call may load the account record first.
   */
  public static final String getAccountToken() {
    String token = null;

    if (isAccountActive()) {
      token = accountToken;
    }

    return(token);
  }

  /**
   * Clears the cache so the next isAccountActive call reloads the record.
   */
  public static void resetAccountState() {
    accountStatus = 0;
    accountToken = null;
  }

  /**
   * Looks a class up by name and turns ClassNotFoundException into NoClassDefFoundError with the
   * same message, so callers need no checked handling.
   */
  public static Class loadClass(String s)
  {
      try {
          return Class.forName(s);
      } catch(ClassNotFoundException classnotfoundexception) {
          throw new NoClassDefFoundError(classnotfoundexception.getMessage());
      }
  }

  public static Class ownClass;
  /**
   * Holds the class used to open resources, set on first use by loadIntlTable or loadPreTable.
   */
  public static Class yGoClass;

}
