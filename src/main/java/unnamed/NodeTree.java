/*
 * Keeps an optional root Record, a singly linked list of Records, and three attributes: title,
 * enabled and locked. The list is chained through each Record's parent field from head to tail.
 * read fills the tree from PayloadReader events, while fromStream and toStream read and write a
 * binary form with the same layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NodeTree {

    public Record root = null;
    public Record head = null;
    private Record tail = null;

    public java.lang.String title = null;
    public boolean enabled = false;
    public boolean locked = false;

    /**
     * Links records through their parent field; tail's parent is always reset to null, so walking
     * parent from head ends at the last record.
     */
    private void append(Record record) {
        if (this.head == null) {
            this.head = record;
        } else {
            this.tail.parent = record;
        }
        this.tail = record;
        this.tail.parent = null;
    }

    public final void enable() {
        enabled = true;
    }

    /**
     * Tags 15, 46 and 47 carry the attributes handled by applyTag; read counts them as nested
     * elements.
     */
    private static boolean isNodeTag(int tag) {
        return tag == 15 || tag == 46 || tag == 47;
    }

    private final void applyTag(int tag, java.lang.String val) {

        if (tag == 15) {
            enabled = FormItem.parseBoolean(val);
        } else if (tag == 46) {
            // Each text event for tag 46 is combined with the existing title through
            // FormItem.concat instead of replacing it.
            title = FormItem.concat(title, val);
        } else if (tag == 47) {
            locked = FormItem.parseBoolean(val);
        }
    }

    /**
     * In the events PayloadReader.next returns, 2 starts an element, 3 ends one and 1 is end of
     * input. Tag 16 children are parsed and appended, and other elements are skipped. The loop
     * returns at the first end event, which closes the container read already entered.
     */
    private final void readChildren(PayloadReader r) throws IOException {
        Record child;
        int et;

        while (true) {
            if ((et = r.next()) == 2) {
                if (r.getTagCode() == 16) {
                    (child = new Record()).parse(r);
                    append(child);
                    continue;
                }
                r.skipElement();
                continue;
            }
            if (et == 3) {
                return;
            }
            if (et == 1) {
                PayloadReader.throwEof();
            }
        }
    }

    /**
     * depth starts at 1 for the enclosing element and rises for each attribute tag; end events
     * lower it, and the method returns when it reaches 0. A tag 16 here becomes root, and a later
     * one replaces it. Tag 4 hands off to readChildren, which consumes its own end event, so depth
     * is unchanged.
     */
    public final void read(PayloadReader r) throws IOException {
        Record rec;
        int eventType;
        int event = 14;
        int depth = 1;

        while (true) {
            if ((eventType = r.next()) == 2) {
                if ((event = r.getTagCode()) == 16) {
                    rec = new Record();
                    rec.parse(r);
                    root = rec;
                    continue;
                }
                if (event == 4) {
                    readChildren(r);
                    continue;
                }
                if (isNodeTag(event)) {
                    depth += 1;
                    continue;
                }
                r.skipElement();
                continue;
            }
            if (eventType == 4) {
                // Text is applied to the last start tag's code; event is reset to -1 at each end
                // event, so stray text after a closing tag matches no attribute.
                applyTag(event, r.text);
                continue;
            }
            if (eventType == 3) {
                event = -1;
                if (--depth == 0) {
                    return;
                }
                continue;
            }
            if (eventType == 1) {
                PayloadReader.throwEof();
            }
        }
    }

    /**
     * Layout: a short greater than 0 followed by root, then pairs of a positive short and a record
     * until a non-positive short, then title and the two booleans. save writes the same order.
     */
    private void load(DataInputStream in) throws IOException {
        if (in.readShort() > 0) {
            Record root = new Record();
            root.readFrom(in);
            this.root = root;
        }
        while (in.readShort() > 0) {
            Record record = new Record();
            record.readFrom(in);
            append(record);
        }
        title = FormItem.readString(in);
        enabled = in.readBoolean();
        locked = in.readBoolean();
    }

    private void save(DataOutputStream out) throws IOException {
        if (root != null) {
            out.writeShort(1);
            root.writeTo(out);
        } else {
            out.writeShort(0);
        }
        for (Record record = head; record != null; record = record.parent) {
            out.writeShort(1);
            record.writeTo(out);
        }
        out.writeShort(0);
        FormItem.writeString(out, title);
        out.writeBoolean(enabled);
        out.writeBoolean(locked);
    }

    /**
     * A leading short greater than 0 means a tree follows; otherwise null is returned and nothing
     * more is read.
     */
    public static final NodeTree fromStream(DataInputStream in) throws IOException {
        NodeTree tree = null;

        if (in.readShort() > 0) {
            (tree = new NodeTree()).load(in);
        }

        return tree;
    }

    public static final void toStream(DataOutputStream out, NodeTree tree) throws IOException {
        if (tree != null) {
            out.writeShort(1);
            tree.save(out);
        } else {
            out.writeShort(0);
        }
    }
}
