package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * WBXML pull parser, the reading side of WbxmlWriter, over a
 * MarkableInputStream. Tag and attribute codes are page << 8 | n, where n is
 * the token less the global tokens it skips (5 below 0x40, 10 above); an
 * attribute value token gives its code the same way. An element without
 * content gives START_TAG and then END_TAG.
 */
public final class PayloadReader {
    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;
    public static final int OPAQUE = 64;

    private MarkableInputStream in;
    private byte[] stringTable;

    private int tagPage;
    private int attrPage;
    private int[] tagStack = new int[16];
    private int depth;

    private int event;
    private int tag = -1;
    /** The current START_TAG has no content; its END_TAG comes next. */
    private boolean empty;
    private boolean endPending;

    private int attrCount;
    private int[] attrCodes = new int[8];
    /** Integer for a value token, String for a string value. */
    private Object[] attrValues = new Object[8];

    /** Text of the current TEXT event. */
    public String text;
    private byte[] opaque;

    public final void setInput(InputStream input, String encoding) throws IOException {
        in = input instanceof MarkableInputStream ? (MarkableInputStream) input
                : new MarkableInputStream(input, 2048);
        depth = 0;
        tagPage = 0;
        attrPage = 0;
        attrCount = 0;
        event = 0;
        tag = -1;
        empty = false;
        endPending = false;
        text = null;
        opaque = null;

        in.readByteStrict(); // version
        if (in.readInt() == 0) { // public id given as a string table index
            in.readInt();
        }
        in.readInt(); // charset: only UTF-8 is written
        int length = in.readInt();
        stringTable = new byte[length];
        in.readFully(stringTable, 0, length);
    }

    /**
     * Reads the next event: END_DOCUMENT, START_TAG, END_TAG, TEXT or OPAQUE.
     */
    public final int next() throws IOException {
        text = null;
        opaque = null;
        if (endPending) {
            endPending = false;
            empty = false;
            attrCount = 0;
            return event = END_TAG;
        }
        attrCount = 0;
        empty = false;
        while (true) {
            int b = in.read();
            switch (b) {
                case -1:
                    return event = END_DOCUMENT;
                case 0x00: // SWITCH_PAGE
                    tagPage = in.readByteStrict();
                    continue;
                case 0x01: // END
                    if (depth > 0) {
                        tag = tagStack[--depth];
                    }
                    return event = END_TAG;
                case 0x02: // ENTITY
                    text = String.valueOf((char) in.readInt());
                    return event = TEXT;
                case 0x03: // STR_I
                    text = in.readString(this);
                    return event = TEXT;
                case 0x83: // STR_T
                    text = tableString(in.readInt());
                    return event = TEXT;
                case 0xC3: // OPAQUE
                    opaque = new byte[in.readInt()];
                    in.readFully(opaque, 0, opaque.length);
                    return event = OPAQUE;
                case 0x40: // EXT_I_0..2
                case 0x41:
                case 0x42:
                    text = in.readString(this);
                    return event = TEXT;
                case 0x80: // EXT_T_0..2
                case 0x81:
                case 0x82:
                    in.readInt();
                    continue;
                case 0xC0: // EXT_0..2
                case 0xC1:
                case 0xC2:
                    continue;
                case 0x43: // PI
                    readAttributes();
                    attrCount = 0;
                    continue;
                default:
                    break;
            }
            int id = b & 0x3F;
            if (id == 0x04) { // LITERAL: a tag name from the string table has no code
                in.readInt();
                tag = -2;
            } else {
                tag = tagPage << 8 | (id - 5);
            }
            if ((b & 0x80) != 0) {
                readAttributes();
            }
            if ((b & 0x40) != 0) {
                if (depth == tagStack.length) {
                    int[] grown = new int[depth + 16];
                    System.arraycopy(tagStack, 0, grown, 0, depth);
                    tagStack = grown;
                }
                tagStack[depth++] = tag;
            } else {
                empty = true;
                endPending = true;
            }
            return event = START_TAG;
        }
    }

    private void readAttributes() throws IOException {
        attrCount = 0;
        int current = -1;
        while (true) {
            int b = in.readByteStrict();
            if (b == 0x01) { // END
                return;
            }
            if (b == 0x00) { // SWITCH_PAGE
                attrPage = in.readByteStrict();
                continue;
            }
            Object value;
            if (b == 0x04) { // LITERAL attribute name
                in.readInt();
                current = addAttribute(-2);
                continue;
            } else if (b == 0x03 || (b >= 0x40 && b <= 0x42)) { // STR_I, EXT_I
                value = in.readString(this);
            } else if (b == 0x83) { // STR_T
                value = tableString(in.readInt());
            } else if (b == 0xC3) { // OPAQUE
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes, 0, bytes.length);
                value = decode(bytes, 0, bytes.length);
            } else if (b == 0x02) { // ENTITY
                value = String.valueOf((char) in.readInt());
            } else if (b >= 0x80 && b <= 0x82) { // EXT_T
                value = String.valueOf(in.readInt());
            } else if ((b >= 0xC0 && b <= 0xC4) || b == 0x43 || b == 0x44 || b == 0x84) {
                continue;
            } else if (b < 0x80) { // attribute start
                current = addAttribute(attrPage << 8 | (b < 0x40 ? b - 5 : b - 10));
                continue;
            } else { // attribute value token
                int v = b - 0x80;
                value = new Integer(attrPage << 8 | (v < 0x40 ? v - 5 : v - 10));
            }
            if (current < 0) {
                continue;
            }
            Object old = attrValues[current];
            if (old instanceof String && value instanceof String) {
                value = (String) old + (String) value;
            } else if (old != null) {
                value = old.toString() + value.toString();
            }
            attrValues[current] = value;
        }
    }

    private int addAttribute(int code) {
        if (attrCount == attrCodes.length) {
            int[] codes = new int[attrCount + 8];
            Object[] values = new Object[attrCount + 8];
            System.arraycopy(attrCodes, 0, codes, 0, attrCount);
            System.arraycopy(attrValues, 0, values, 0, attrCount);
            attrCodes = codes;
            attrValues = values;
        }
        attrCodes[attrCount] = code;
        attrValues[attrCount] = null;
        return attrCount++;
    }

    private String tableString(int offset) throws IOException {
        int end = offset;
        if (offset < 0 || offset >= stringTable.length) {
            throwEof();
        }
        while (end < stringTable.length && stringTable[end] != 0) {
            end++;
        }
        return decode(stringTable, offset, end - offset);
    }

    /** Code of the current tag, -1 before the first one. */
    public final int getTagCode() {
        return tag;
    }

    /** True when the current START_TAG has no content. */
    public final boolean isEmptyElement() {
        return event == START_TAG && empty;
    }

    /** Index of an attribute of the current tag, or -1. */
    public final int findAttribute(int code) {
        for (int i = 0; i < attrCount; i++) {
            if (attrCodes[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /** String value of the attribute at an index; a value token gives its code in digits. */
    public final String getStringAt(int index) {
        if (index < 0 || index >= attrCount || attrValues[index] == null) {
            return null;
        }
        return attrValues[index].toString();
    }

    /** String value of an attribute, or null when absent. */
    public final String getAttribute(int code) {
        return getStringAt(findAttribute(code));
    }

    /**
     * Int value of an attribute: the code of a value token, the number of a
     * string of digits, -1 when absent; any other string gives a handle below
     * -1 for lookupString.
     */
    public final int getIntAttribute(int code) {
        int index = findAttribute(code);
        if (index < 0 || attrValues[index] == null) {
            return -1;
        }
        Object value = attrValues[index];
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        String s = (String) value;
        int n = s.length();
        if (n > 0 && n < 10) {
            int result = 0;
            int i = 0;
            for (; i < n; i++) {
                char c = s.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
                result = result * 10 + (c - '0');
            }
            if (i == n) {
                return result;
            }
        }
        return -(index + 2);
    }

    /** String of a handle from getIntAttribute, or null. */
    public final String lookupString(int handle) {
        int index = -handle - 2;
        if (index < 0 || index >= attrCount || !(attrValues[index] instanceof String)) {
            return null;
        }
        return (String) attrValues[index];
    }

    /**
     * Reads the text content of the current element, up to and including its
     * END_TAG; nested elements are skipped. Null when there is no text.
     */
    public final String readText() throws IOException {
        String result = null;
        if (event == TEXT) {
            result = text;
        } else if (event != START_TAG) {
            return null;
        }
        int level = 0;
        while (true) {
            int e = next();
            if (e == END_DOCUMENT) {
                throwEof();
            } else if (e == TEXT) {
                if (level == 0) {
                    result = result == null ? text : result + text;
                }
            } else if (e == START_TAG) {
                level++;
            } else if (e == END_TAG) {
                if (level-- == 0) {
                    text = result;
                    return result;
                }
            }
        }
    }

    /**
     * Skips the current element up to and including its END_TAG.
     */
    public final void skipElement() throws IOException {
        if (event != START_TAG) {
            return;
        }
        int level = 0;
        while (true) {
            int e = next();
            if (e == END_DOCUMENT) {
                throwEof();
            } else if (e == START_TAG) {
                level++;
            } else if (e == END_TAG) {
                if (level-- == 0) {
                    return;
                }
            }
        }
    }

    /** Bytes of the current OPAQUE event, or null. */
    public final byte[] getBytes() {
        return event == OPAQUE ? opaque : null;
    }

    /** Stream over the bytes of the current OPAQUE event; empty if there are none. */
    public final InputStream readOpaque() {
        byte[] bytes = getBytes();
        return new ByteArrayInputStream(bytes != null ? bytes : new byte[0]);
    }

    public final String decode(byte[] bytes, int offset, int length) throws IOException {
        return in.decodeUtf8(bytes, offset, length);
    }

    /**
     * Throws for a document that ends too early.
     */
    public static void throwEof() throws IOException {
        throw new IOException("unexpected end of document");
    }

    /**
     * Notes a decoding error; decoding goes on with a replacement character.
     */
    public static void reportError(String message) {
        DebugLog.addEntry(102, "PayloadReader: " + message);
    }
}
