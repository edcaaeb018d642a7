/*
 * Holds a title, an enabled flag and a description, filled either from PayloadReader events or
 * from a data stream, and written back in the fixed order title, enabled, description that
 * readFrom expects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A generic data record that can be serialized and parsed.
 */
public final class Record {
    public String title;
    public boolean enabled;
    public String description;
    public Record parent;

    public Record() {
        title = null;
        enabled = false;
        description = null;
        parent = null;
    }

    public Record(String title, boolean enabled) {
        this.title = title;
        this.enabled = enabled;
        description = null;
        parent = null;
    }

    private final void applyField(int tag, String value) {
        switch (tag) {
            case 19:
                this.title = FormItem.concat(this.title, value);
                break;
            case 20:
                this.enabled = FormItem.parseBoolean(value);
                break;
            case 27:
                this.description = FormItem.concat(this.description, value);
        }

    }

    /**
     * depth starts at 1 for the record's own element. Event 2 with tag 19, 20 or 27 raises it, and
     * other tags go to skipElement; event 3 lowers it and the call returns at 0. Event 4 text goes
     * to applyField under the latest tag, and resetting tag to -1 after event 3 keeps later text
     * out of the field just closed. Event 1 throws.
     */
    public final void parse(PayloadReader reader) throws IOException {
        int depth = 1;

        int tag = 16;
        while (true) {
            int event = reader.next();
            if (event == 2) {
                tag = reader.getTagCode();
                if (tag == 19 || tag == 20 || tag == 27) {
                    depth++;
                } else {
                    reader.skipElement();
                }
            } else if (event == 4) {
                applyField(tag, reader.text);
            } else if (event == 3) {
                tag = -1;
                if (--depth == 0) {
                    return;
                }
            } else if (event == 1) {
                PayloadReader.throwEof();
            }
        }
    }

    public final void readFrom(DataInputStream reader) throws IOException {
        this.title = FormItem.readString(reader);
        this.enabled = reader.readBoolean();
        this.description = FormItem.readString(reader);
    }

    public final void writeTo(DataOutputStream writer) throws IOException {
        FormItem.writeString(writer, this.title);
        writer.writeBoolean(this.enabled);
        FormItem.writeString(writer, this.description);
    }
}
