package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * WBXML binary XML writer.
 */
public final class WbxmlWriter {
    private static final int BUFFER_SIZE = 2048;

    // WBXML header values
    private static final int WBXML_VERSION = 0x01;
    private static final int CHARSET_UTF8 = 0x6A;            // UTF-8 (IANA MIBenum = 106 = 0x6A)
    private static final int USE_STRING_TABLE = 0;           // no string table

    // global tokens
    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int STR_I = 0x03;
    private static final int LITERAL = 0x04;
    private static final int STR_T = 0x83;
    private static final int OPAQUE = 0xC3;

    // flags ORed into a start tag token
    private static final int EMPTY_TAG = 0x00;
    /**
     * Bit 0x40 on a tag token marks content; 0x80 (TAG_OPEN) marks attributes and is written as
     * part of the same tag byte.
     */
    private static final int HAS_CONTENT = 0x40;
    // state: tag has pending attributes
    private static final int TAG_OPEN = 0x80;
    // state: no start tag is pending
    private static final int TAG_FINISHED = -1;

    // attribute without a page switch
    private static final int NO_TOKEN = -1;

    // markers on pending attribute names and values
    private static final int REF_TABLE = 0x40000000;
    /**
     * REF_TABLE is bit 30 and REF_IN_LINE bit 29 of a pending name or value, and each mask clears
     * exactly its bit: offset 5 is stored as 0x40000005 and written back as 5. Offsets and indexes
     * must stay below 2^29 so they never reach the marker bits.
     */
    private static final int REF_IN_LINE = 0x20000000;
    private static final int REF_TABLE_OFFSET_MASK = 0xbfffffff;
    private static final int REF_IN_LINE_INDEX_MASK = 0xdfffffff;

    private int bufferSize;
    private int byteCount;
    private byte[] buffer;
    private int bufferCount;
    /**
     * Number of pending attributes; each takes three entries of pendingAttrs:
     * page, attribute name and attribute value.
     */
    private int pendingCount;

    /** Current attribute page number. */
    private int lastAttrPage;
    /**
     * Code page of the pending coded tag; flushTag switches to it before the tag byte.
     */
    private int page;

    // pending start tag token, or TAG_FINISHED
    private int pendingStart;
    // attribute values that are not in the string table, written inline
    private String[] extraStrings;

    private int version;

    /** String -> Integer(offset) for strings present in the string table. Null if table is empty. */
    private Hashtable stringOffsets;

    /**
     * Must be set before start for tag and attribute names to be found; null or empty entries are
     * left out of the table.
     */
    public String[] strings;
    // scratch bytes used when encoding ints (5 x 7 bits)
    private byte[] intBytes;

    /**
     * A pendingAttrStart of -1 means no string-table tag name is waiting.
     */
    public WbxmlWriter() {
        bufferSize = BUFFER_SIZE;
        intBytes = new byte[5];
        version = WBXML_VERSION;
        pendingAttrStart = -1;
    }

    /**
     * Always writes the header and the string table.
     */
    public final void start(OutputStream out, String encoding) throws IOException {
        open(out, encoding, false);
    }

    /**
     * Prepares the writer and writes the document header with the string table.
     *
     * @param out
     * output stream, or null to release the buffers
     * @param encoding
     * ("UTF-8").
     * @param resending true to skip writing the header.
     */
    private void open(OutputStream out, String encoding, boolean resending) throws IOException {
        // A null stream only drops the buffers; out is then null, so nothing can be written until
        // open runs again.
        this.out = out;

        if (out == null) {
            // for garbage collection
            pendingAttrs = null;
            extraStrings = null;
            buffer = null;
            return;
        }

        // clear state variables
        lastPage = lastAttrPage = depth = 0;
        pendingStart = TAG_FINISHED;

        // allocate byte buffer to use for flushing
        buffer = new byte[bufferSize];

        // only UTF-8 is supported
        if (encoding != null && !encoding.equals("UTF-8")) {
            throw new UnsupportedEncodingException(encoding);
        }

        stringOffsets = null;
        // The buffer must already be allocated here, because the table strings go through
        // writeInlineString and the byte buffer.
        if (!resending) {
            // record string table offsets in stringOffsets
            // and create the string table contents in tableBytes
            byte[] tableBytes = null;
            int len;
            if (strings != null && (len = strings.length) > 0) {
                // start with a buffer based on an estimate of 16 bytes per string
                ByteArrayOutputStream os = new ByteArrayOutputStream(len * 16);

                // write the strings to the temporary stream
                this.out = os;

                stringOffsets = new Hashtable(len);

                for (int i = 0, offset = 0; i < len; i++) {
                    String s;
                    if ((s = strings[i]) != null && s.length() > 0) {
                        offset = os.size(); // note where this string will go
                        stringOffsets.put(s, new Integer(offset)); // remember this for output string references

                        writeInlineString(s);

                        // Flushing after each string keeps os.size() equal to the bytes written,
                        // so the next offset is right. Strings {"a", "bc"} get offsets 0 and 2 and
                        // a 5-byte table. A repeated string is written twice and maps to its later
                        // offset.
                        flush();
                    }
                }
                os.close();

                // restore the stream given to open()
                this.out = out;
                tableBytes = os.toByteArray();
            }

            // write WBXML document header
            byteCount = 0; // keep count from start of encoded document
            // Header order: a single byte 3, then version, charset and string table length as
            // multi-byte integers, then the table bytes.
            writeByte(3);
            writeInt(version);
            writeInt(CHARSET_UTF8);

            // write string table
            if (tableBytes == null) {
                writeInt(USE_STRING_TABLE); // no string table used
            } else {
                writeInt(tableBytes.length);
                writeBytes(tableBytes, 0, tableBytes.length);
            }
        }
    }

    /**
     * Flush pending unwritten output to the stream, without resetting depth.
     */
    public final WbxmlWriter flushOutput() throws IOException {
        flush();
        return this;
    }

    /**
     * The name must be in the string table, or this throws before any pending tag is written. The
     * tag goes out as LITERAL followed by the name's offset.
     */
    public final WbxmlWriter startTag(String tagName) throws IOException {
        Integer ref = null;

        // see if ref is in string table
        if (stringOffsets != null) {
            ref = (Integer) stringOffsets.get(tagName);
        }
        if (ref == null) {
            throw new IOException("TagName: " + tagName + " is not in StringTable");
        }
        // write previously pending start tag before doing anything else with the stream.

        flushTag(HAS_CONTENT);
        pendingStart = LITERAL;
        pendingAttrStart = ref.intValue(); // tag name reference into the string table
        depth += 1;

        return this;
    }

    public final WbxmlWriter startTagCode(int tokenTag) throws IOException {
        // tokenTag packs the page in bits 8 to 15 and the tag in the low byte: 0x0207 is page 2,
        // tag 7, written as token 12.
        return startTagPage(tokenTag >>> 8 & 0xff, tokenTag & 0xff);
    }

    public final WbxmlWriter startTagPage(int tokenPage, int tokenTag) throws IOException {
        // write previously pending start tag before doing anything else with the stream.
        flushTag(HAS_CONTENT);
        page = tokenPage;
        // Tags must be 0 to 0x3A, since 0x3B would become 0x40 and set the content bit.
        pendingStart = tokenTag + 5; // +5 skips the global tokens 0..4
        depth += 1;

        return this;
    }

    private final int attrNameRef(String attrName) throws IOException {
        Integer ref = null;

        // see if ref is in string table
        if (stringOffsets != null) {
            ref = (Integer) stringOffsets.get(attrName);
        }
        if (ref == null) {
            throw new IOException("AttrName: " + attrName + " is not in StringTable");
        }

        return ref.intValue() | REF_TABLE;
    }

    /**
     * A string in the table is referenced by its offset. Any other string is queued in
     * extraStrings (grown by 8) and referenced by index until the tag's attributes are written,
     * when extraCount restarts.
     */
    private final int stringRef(String notInTableString) {
        if (stringOffsets != null) {
            Integer ref = (Integer) stringOffsets.get(notInTableString);
            if (ref != null) {
                // string table reference
                return ref.intValue() | REF_TABLE;
            }
        }

        // create in-line extra string reference
        if (extraStrings == null) {
            extraStrings = new String[8];
        } else if (extraCount == extraStrings.length) {
            String[] newExtra = new String[extraCount + 8];
            System.arraycopy(extraStrings, 0, newExtra, 0, extraCount);
            extraStrings = newExtra;
        }
        int ref;
        extraStrings[extraCount] = notInTableString;
        ref = extraCount | REF_IN_LINE;
        extraCount += 1;
        return ref;
    }

    /**
     * Each attribute takes three ints (page, name, value), and the array grows by six attributes
     * (18 ints). An attribute given after text or a child is dropped silently.
     */
    private final void addPendingAttr(int tablePage, int refA, int refB) {
        // ignore attributes if no start tag is pending
        if (pendingStart < 0) {
            return;
        }

        // Marks the tag as having attributes; flushTag writes this bit with the tag byte.
        pendingStart |= TAG_OPEN;
        int startIndex = pendingCount * 3;
        if (pendingAttrs == null) {
            pendingAttrs = new int[6 * 3];
        } else if (startIndex >= pendingAttrs.length) {
            int[] newAttrs = new int[startIndex + 6 * 3];
            System.arraycopy(pendingAttrs, 0, newAttrs, 0, pendingAttrs.length);
            pendingAttrs = newAttrs;
        }
        pendingAttrs[startIndex + 0] = tablePage;
        pendingAttrs[startIndex + 1] = refA;
        pendingAttrs[startIndex + 2] = refB;
        pendingCount += 1;
    }

    public final WbxmlWriter attrWithCode(int tablePage, int attrToken, int valToken) throws IOException {
        if (attrToken > 0x3a) {
            // skip the global tokens 0x40..0x44
            attrToken += 5;
        }
        // Attribute names 0 to 0x3A map to 5 to 0x3F, and 0x3B becomes 0x45, past the global
        // tokens.
        attrToken += 5;

        if (valToken > 0x3a) {
            // skip the global tokens 0x40..0x44
            valToken += 5;
        }
        // Value 0 becomes 0x85 and 0x3B becomes 0xC5, which skips 0xC0 to 0xC4.
        valToken += 5 + 128; // attribute value tokens start at 128

        addPendingAttr(tablePage, attrToken, valToken);
        return this;
    }

    public final WbxmlWriter attrCodePair(int tokenPair, int valToken) throws IOException {
        // Same packing as startTagCode: page in bits 8 to 15 and attribute token in the low byte.
        // Only the value's low byte is used.
        int tablePage = tokenPair >>> 8 & 0xff;
        int attrToken = tokenPair & 0xff;
        if (attrToken > 0x3a) {
            // skip the global tokens 0x40..0x44
            attrToken += 5;
        }
        attrToken += 5;

        valToken &= 0xff;
        if (valToken > 0x3a) {
            // skip the global tokens 0x40..0x44
            valToken += 5;
        }
        valToken += 5 + 128; // attribute value tokens start at 128

        addPendingAttr(tablePage, attrToken, valToken);
        return this;
    }

    public final WbxmlWriter attrWithInlineString(int tablePage, int attrToken, String notInTableString)
            throws IOException {
        if (attrToken > 0x3a) {
            // skip the global tokens 0x40..0x44
            attrToken += 5;
        }
        attrToken += 5;

        addPendingAttr(tablePage, attrToken, stringRef(notInTableString));
        return this;
    }

    public final WbxmlWriter attrNamed(int tokenPair, String notInTableString) throws IOException {
        int tablePage = tokenPair >>> 8 & 0xff;
        int attrToken = tokenPair & 0xff;
        if (attrToken > 0x3a) {
            // skip the global tokens 0x40..0x44
            attrToken += 5;
        }
        attrToken += 5;

        addPendingAttr(tablePage, attrToken, stringRef(notInTableString));
        return this;
    }

    /**
     * NO_TOKEN as the page makes flushAttrs write no page switch for this attribute.
     */
    public final WbxmlWriter attrNamedString(String attrName, String notInTableString) throws IOException {
        addPendingAttr(NO_TOKEN, attrNameRef(attrName), // attr name reference into the string table
                stringRef(notInTableString));

        return this;
    }

    public final WbxmlWriter endTag() throws IOException {
        if (pendingStart >= 0) {
            // the element is empty (no children). do not write END token because that will
            // use up an extra byte. just write the tag without the content flag.
            flushTag(EMPTY_TAG);
        } else {
            // the start tag has already been written, so an END token is needed here.
            writeByte(END);
        }

        depth -= 1;
        return this;
    }

    public final WbxmlWriter text(String notInTableString) throws IOException {
        // An empty string writes nothing and leaves a pending tag open, so the element can still
        // close as empty. Null text throws.
        if (notInTableString.length() > 0) {
            // there might already be attrs, so flushTag() first.
            flushTag(HAS_CONTENT);
            writeByte(STR_I);
            writeInlineString(notInTableString);
        }
        return this;
    }

    public final WbxmlWriter textRef(String str) throws IOException {
        if (str.length() > 0) {
            // there might already be attrs, so flushTag() first.
            flushTag(HAS_CONTENT);

            Integer ref;
            // Table strings go out as STR_T with their offset; all others are written inline.
            if (stringOffsets != null && (ref = (Integer) stringOffsets.get((Object) str)) != null) {
                writeByte(STR_T);
                writeInt(ref.intValue());
            } else {
                writeByte(STR_I);
                writeInlineString(str);
            }
        }
        return this;
    }

    public final WbxmlWriter opaque(byte[] d) throws IOException {
        return opaqueRange(d, 0, d.length);
    }

    private WbxmlWriter opaqueRange(byte[] d, int offset, int length) throws IOException {
        // A zero length writes nothing, not even the pending tag.
        if (length > 0) {
            flushTag(HAS_CONTENT);
            writeByte(OPAQUE);
            writeInt(length);
            writeBytes(d, offset, length);
        }
        return this;
    }

    /**
     * Flush buffered output to OutputStream.
     *
     * @throws java.io.IOException
     */
    public final void flush() throws IOException {
        // Requires an open stream; after open(null), out is null.
        if (bufferCount > 0) {
            out.write(buffer, 0, bufferCount);
            bufferCount = 0;
        }
        out.flush();
    }

    /**
     * Write the pending start tag, if any, with its attributes.
     *
     * @param flags
     * HAS_CONTENT or EMPTY_TAG
     * @throws java.io.IOException
     */
    private final void flushTag(int flags) throws IOException {
        // Order matters: page switch, then the tag byte with its flags, then the name offset for a
        // string-table tag, then the attributes.
        if (pendingStart < 0) {
            return;
        }

        // open resets lastPage to 0, so page 0 needs no switch at the start of a document.
        if (page != lastPage) {
            writeByte(SWITCH_PAGE);
            writeByte(page);
            lastPage = page;
        }
        writeByte(pendingStart | flags);
        if (pendingAttrStart >= 0) {
            writeInt(pendingAttrStart);
            pendingAttrStart = -1;
        }
        if (pendingCount > 0) {
            flushAttrs();
        }
        pendingStart = TAG_FINISHED;
    }

    private final void flushAttrs() throws IOException {
        for (int i = 0, pendingCountMul3 = pendingCount * 3; i < pendingCountMul3;) {
            // get attribute entries from pendingAttrs into local variables
            int tableNum = pendingAttrs[i++];
            int attrToken = pendingAttrs[i++];
            int valToken = pendingAttrs[i++];

            // Attribute pages are tracked apart from tag pages, in lastAttrPage; a negative page
            // never switches.
            if (tableNum >= 0 && tableNum != lastAttrPage) {
                writeByte(SWITCH_PAGE);
                writeByte(tableNum);
                lastAttrPage = tableNum;
            }

            if ((attrToken & REF_TABLE) != 0) {
                // attr name is a string table reference
                writeByte(LITERAL);
                attrToken &= REF_TABLE_OFFSET_MASK;
                writeInt(attrToken);
            } else {
                writeByte(attrToken);
            }

            if ((valToken & REF_TABLE) != 0) {
                // attr value is a string table reference
                writeByte(STR_T);
                valToken &= REF_TABLE_OFFSET_MASK;
                writeInt(valToken);
            } else if ((valToken & REF_IN_LINE) != 0) {
                // attr value is an extra string reference
                String val = extraStrings[valToken & REF_IN_LINE_INDEX_MASK];
                writeByte(STR_I);
                writeInlineString(val);
            } else {
                // attr value is a token
                writeByte(valToken);
            }
        }
        // write the attr END token
        writeByte(END);

        // done writing attrs
        pendingCount = 0;
        // Inline string indexes are valid for one tag only, so the list restarts here.
        extraCount = 0;
    }

    /**
     * Write a single byte to the byte buffer, flushing buffer if needed.
     *
     * @throws java.io.IOException if stream can't be written.
     */
    private void writeByte(int b) throws IOException {
        // The buffer is written out only when full, so flush is needed to push out the last bytes.
        if (bufferCount >= buffer.length) {
            // flush buffer to make room
            out.write(buffer, 0, bufferCount);
            bufferCount = 0;
        }
        buffer[bufferCount++] = (byte) b; // buffer the byte
        byteCount += 1;
    }

    private void writeBytes(byte[] b, int startOffset, int length) throws IOException {
        // fill and write the buffer while the bytes don't fit into it
        while (bufferCount + length >= buffer.length) {
            int available = buffer.length - bufferCount;

            System.arraycopy(b, startOffset, buffer, bufferCount, available);
            bufferCount += available;
            out.write(buffer, 0, bufferCount);

            bufferCount = 0;
            startOffset += available;
            length -= available;
        }
        // buffer the remaining bytes
        System.arraycopy(b, startOffset, buffer, bufferCount, length);
        bufferCount += length;

        byteCount += length;
    }

    /**
     * Encode int into WBXML byte stream as a multi-byte integer: 7 bits per byte,
     * most significant first, high bit set on all but the last byte.
     *
     * @throws java.io.IOException if writing to underlying stream throws.
     */
    private final void writeInt(int value) throws IOException {
        // 300 yields the groups 0x2C and 0x02 and is written as 0x82 0x2C. Values must be
        // non-negative: a negative one shifts toward -1, never reaches 0, and overruns the 5
        // scratch bytes.
        int fsbCount = 0;
        int maskedInt;
        // collect 7 bits at a time, least significant first
        do {
            maskedInt = value & 0x7f;
            intBytes[fsbCount++] = (byte) maskedInt;
            value >>= 7;
        } while (value != 0);

        while (fsbCount > 1) {
            writeByte(intBytes[--fsbCount] | 128); // high bit set
        }
        // write the last byte, high bit not set.
        writeByte(intBytes[0]);
    }

    /**
     * Encode a string as UTF-8, terminated by a zero byte.
     *
     * @param notInTableString
     * string to write
     * @throws java.io.IOException if writing to underlying stream throws.
     */
    private void writeInlineString(String notInTableString) throws IOException {
        // Each char is encoded on its own, so a surrogate pair becomes two 3-byte sequences, and a
        // zero char gives a 0 byte, the same as the terminator.
        for (int i = 0, sLength = notInTableString.length(); i < sLength; i++) {
            int
                c = notInTableString.charAt(i);
            if (c < 128) {
                writeByte(c); // 1-byte UTF8
            } else if (c < 2048) {
                // 2-byte UTF-8
                writeByte(192 | c >> 6 & 0x1f);
                writeByte(128 | c & 0x3f);
            } else {
                // 3-byte UTF-8
                writeByte(224 | c >> 12 & 0x0f);
                writeByte(128 | c >> 6 & 0x3f);
                writeByte(128 | c & 0x3f);
            }
        }
        // terminate the string
        writeByte(0);
    }

    // ========== convenience methods ==========
    public final void textElement(int id, String s) throws IOException {
        // Null writes nothing; an empty string writes an empty element.
        if (s != null) {
            startTagCode(id);
            text(s);
            endTag();
        }
    }

    public final void emptyTag(int id) throws IOException {
        startTagCode(id);
        endTag();
    }

    /**
     * Write a list element holding one text element per string.
     *
     * @param listId
     * token of the list element
     * @param itemId
     * token of each item element
     * @param items
     * Vector of String; nothing is written if null
     * @throws IOException
     * when writing fails.
     */
    public final void listElements(int listId, int itemId, Vector items) throws IOException {
        // An empty Vector still writes the list element with no items; null items are skipped by
        // textElement.
        if (items == null) {
            return;
        }
        startTagCode(listId);
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            String s = (String) e.nextElement();
            textElement(itemId, s);
        }
        endTag();
    }

    /**
     * String table offset of the pending start tag name, or -1.
     */
    private int pendingAttrStart;
    /**
     * Pending tag attributes, three entries each.
     */
    private int[] pendingAttrs;
    private OutputStream out;
    private int extraCount;
    private int lastPage;
    /**
     * Raised by each start tag and lowered by each endTag; open resets it to 0.
     */
    public int depth;
}
