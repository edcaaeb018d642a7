/*
 * Moves one typed entry between three forms: readFrom parses it from a WBXML reply, writeTo writes
 * it as tag 6 for a request, and load/save keep it in a DataOutputStream record that later loads
 * back into an entry built with the no-argument constructor. The type code picks both how value is
 * cast and which getter answers, so a getter for another type yields null or false rather than
 * failing. The static helpers give the browser classes null-tolerant reading, writing and parsing
 * of strings, numbers and kind codes, and open and close their WBXML documents.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One typed name/value entry of a Bundle chain (parent is the next entry).
 * The type is the WBXML tag of its value: 9 string, 11 Boolean, 12 bytes
 * (opaque), 13 nested Bundle, 14 resource (NodeTree). On the wire an entry is
 * tag 6 holding the name in tag 7 and the value element. Also the static
 * helpers of the browser protocol classes.
 */
public final class FormItem {
    private static final int NAME_TAG = 7;
    /** Element names of the AppNode kinds, by kind code. */
    private static final String[] KIND_NAMES = { null, "page", "dialog", "link", "choice", "label", "input",
            "list", "text", "checkbox", "radio", "action", "image" };

    public String name;
    public int type;
    public FormItem parent;
    /**
     * Its runtime class must match type (String for 9, Boolean for 11, byte[] for 12, Bundle for
     * 13, NodeTree for 14); writeTo and save cast by type and throw ClassCastException on a
     * mismatch.
     */
    private Object value;

    /**
     * Leaves type 0 and value null, so every getter returns null or false until readFrom or load
     * fills the entry.
     */
    public FormItem() {
    }

    public FormItem(String name, String value) {
        this.name = name;
        this.type = 9;
        this.value = value;
    }

    public FormItem(String name, Boolean value) {
        this.name = name;
        this.type = 11;
        this.value = value;
    }

    public FormItem(String name, Bundle value) {
        this.name = name;
        this.type = 13;
        this.value = value;
    }

    public FormItem(String name, NodeTree value) {
        this.name = name;
        this.type = 14;
        this.value = value;
    }

    /** Copy of an entry, outside of any chain. */
    public FormItem(FormItem src) {
        this.name = src.name;
        this.type = src.type;
        this.value = src.value;
    }

    public final String getString() {
        return type == 9 ? (String) value : null;
    }

    public final boolean getBoolean() {
        // False both for a false value and for an entry that holds no Boolean, so callers cannot
        // tell the two apart.
        return type == 11 && ((Boolean) value).booleanValue();
    }

    public final byte[] getBytes() {
        return type == 12 ? (byte[]) value : null;
    }

    public final Bundle getNested() {
        return type == 13 ? (Bundle) value : null;
    }

    public final NodeTree getResource() {
        return type == 14 ? (NodeTree) value : null;
    }

    /**
     * Reads the entry after its START_TAG, up to its END_TAG.
     */
    public final void readFrom(PayloadReader reader) throws IOException {
        int event;
        int tag;
        while (true) {
            // Event 2 opens a child element, 3 closes this entry and returns, and 1 ends the input
            // early and throws; any other event, such as text between children, is passed over.
            if ((event = reader.next()) == 2) {
                if ((tag = reader.getTagCode()) == NAME_TAG) {
                    // The name starts null and each name element is appended, so two name elements
                    // "a" and "b" give "ab".
                    name = concat(name, reader.readText());
                } else if (tag == 9) {
                    type = 9;
                    value = reader.readText();
                    // An empty string element becomes "", so a string entry read here never holds
                    // null.
                    if (value == null) {
                        value = "";
                    }
                } else if (tag == 11) {
                    type = 11;
                    // Only "true" (any case) or "1", after trimming, give TRUE; any other text, or
                    // none, gives FALSE.
                    value = parseBoolean(reader.readText()) ? Boolean.TRUE : Boolean.FALSE;
                } else if (tag == 12) {
                    type = 12;
                    value = readBytes(reader);
                } else if (tag == 13) {
                    type = 13;
                    value = Bundle.readBundle(reader, tag);
                } else if (tag == 14) {
                    NodeTree tree = new NodeTree();
                    tree.read(reader);
                    type = 14;
                    value = tree;
                } else {
                    // Unknown children are skipped whole so their content is not read as fields;
                    // when several value elements come, the last one sets type and value.
                    reader.skipElement();
                }
            } else {
                if (event == 3) {
                    return;
                }
                if (event == 1) {
                    PayloadReader.throwEof();
                }
            }
        }
    }

    private static byte[] readBytes(PayloadReader reader) throws IOException {
        byte[] bytes = null;
        // An empty element has no content, so next() just consumes its end and the loop below
        // never runs.
        if (reader.isEmptyElement()) {
            reader.next();
            return new byte[0];
        }
        while (true) {
            int event = reader.next();
            // Each opaque event replaces bytes rather than adding to them, so only the last chunk
            // is kept.
            if (event == 64) {
                bytes = reader.getBytes();
            } else if (event == 2) {
                reader.skipElement();
            } else if (event == 3) {
                return bytes != null ? bytes : new byte[0];
            } else if (event == 1) {
                PayloadReader.throwEof();
            }
        }
    }

    public final void writeTo(WbxmlWriter writer) throws IOException {
        writer.startTagCode(6);
        // A null name writes no name element, and readFrom then leaves the name null.
        writeField(writer, NAME_TAG, name);
        switch (type) {
            case 9:
                writer.startTagCode(9);
                writer.text((String) value);
                writer.endTag();
                break;
            case 11:
                // Written as "true"/"false", which parseBoolean reads back.
                writer.textElement(11, ((Boolean) value).booleanValue() ? "true" : "false");
                break;
            case 12:
                writer.startTagCode(12);
                writer.opaque((byte[]) value);
                writer.endTag();
                break;
            case 13:
                Bundle.writeBundle(writer, 13, (Bundle) value);
                break;
            default:
                // a resource is only received
                break;
        }
        writer.endTag();
    }

    public final void load(DataInputStream in) throws IOException {
        name = readString(in);
        // The type is a single byte, written by save with writeByte; the codes used here fit in it
        // unchanged.
        type = in.readByte();
        switch (type) {
            case 9:
                value = readString(in);
                break;
            case 11:
                value = in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
                break;
            case 12: {
                // The length comes from the stream; a negative value from damaged data throws
                // NegativeArraySizeException.
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                value = bytes;
                break;
            }
            case 13:
                value = Bundle.readBundleStream(in);
                break;
            case 14:
                value = NodeTree.fromStream(in);
                break;
            // An unknown type leaves value null, so every getter returns null or false.
            default:
                value = null;
                break;
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        writeString(out, name);
        // Order must match load: name, type byte, then the value in the type's format.
        out.writeByte(type);
        switch (type) {
            case 9:
                writeString(out, (String) value);
                break;
            case 11:
                out.writeBoolean(((Boolean) value).booleanValue());
                break;
            case 12: {
                byte[] bytes = (byte[]) value;
                out.writeInt(bytes.length);
                out.write(bytes);
                break;
            }
            case 13:
                Bundle.writeBundleStream(out, (Bundle) value);
                break;
            case 14:
                NodeTree.toStream(out, (NodeTree) value);
                break;
            default:
                break;
        }
    }

    // ---- static helpers ----

    /** Appends a piece of text; null pieces are dropped. */
    public static String concat(String text, String more) {
        // Either side may be null: concat(null, null) is null and concat("ab", null) is "ab".
        if (text == null) {
            return more;
        }
        if (more == null) {
            return text;
        }
        return text + more;
    }

    public static boolean parseBoolean(String s) {
        // Trims before comparing, so " TRUE " is true while "yes" is false.
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1"));
    }

    /** The number in s, or -1. */
    public static int parseInt(String s) {
        if (s != null) {
            try {
                // The text "-1" also returns -1, so callers cannot tell it from text that is not a
                // number.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /** Kind code of an AppNode kind, given by name or by number; 0 if unknown. */
    public static int typeCode(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        // Starts at 1 because entry 0 is null; names match ignoring case, so "Dialog" gives 2.
        for (int i = 1; i < KIND_NAMES.length; i++) {
            if (KIND_NAMES[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        // A number is taken as given, even past the end of KIND_NAMES: "7" gives 7, while "x" and
        // "-3" both give 0.
        int code = parseInt(s);
        return code < 0 ? 0 : code;
    }

    /** Reads a string written by writeString (null allowed). */
    public static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static void writeString(DataOutputStream out, String s) throws IOException {
        // A boolean flag in front of the text lets null round-trip through readString; writeUTF
        // fails on text above 65535 encoded bytes.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /** Writes a text element unless the text is null. */
    public static void writeField(WbxmlWriter writer, int tag, String s) throws IOException {
        if (s != null) {
            writer.textElement(tag, s);
        }
    }

    /** Adds a string attribute to the pending tag unless the value is null. */
    public static void writeAttribute(WbxmlWriter writer, int code, String value) throws IOException {
        if (value != null) {
            writer.attrNamed(code, value);
        }
    }

    public static void writeAttribute(WbxmlWriter writer, int code, int value) throws IOException {
        // Unlike the String overload this always writes, turning 5 into "5".
        writer.attrNamed(code, Integer.toString(value));
    }

    /** Starts a browser document: the WBXML header and the root tag 0. */
    public static void startDocument(WbxmlWriter writer, ByteArrayOutputStream out) throws IOException {
        writer.start(out, "UTF-8");
        // Root tag 0 stays open until endDocument closes it, so each startDocument needs one
        // matching endDocument after all content.
        writer.startTagCode(0);
    }

    public static void endDocument(WbxmlWriter writer) throws IOException {
        writer.endTag();
        writer.flushOutput();
    }

    /** Starts reading a browser reply; its root tag 0 comes as the first event. */
    public static void readHeader(PayloadReader reader, InputStream in) throws IOException {
        reader.setInput(in, "UTF-8");
    }
}
