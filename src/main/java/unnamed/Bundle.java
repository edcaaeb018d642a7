package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Bundle {
    private FormItem head = null;
    private FormItem tail = null;

    public final void append(FormItem entry) {
        if (this.head == null) {
            this.head = entry;
        } else {
            this.tail.parent = entry;
        }
        this.tail = entry;
        this.tail.parent = null;
    }

    public final FormItem find(String name) {
        for (FormItem cur = this.head; cur != null; cur = cur.parent) {
            if (name.equals(cur.name)) {
                return cur;
            }
        }
        return null;
    }

    private void addOrReplace(FormItem entry) {
        FormItem prev = null;
        FormItem cur = this.head;
        String name = entry.name;
        for (; cur != null; cur = cur.parent) {
            if (name.equals(cur.name)) {
                if (cur != entry) {
                    if (prev == null) {
                        this.head = entry;
                    } else {
                        prev.parent = entry;
                    }
                    if (this.tail == cur) {
                        this.tail = entry;
                    }
                    entry.parent = cur.parent;
                    cur.parent = null;
                }
                return;
            }
            prev = cur;
        }
        this.append(entry);
    }

    private boolean remove(String name) {
        FormItem prev = null;
        for (FormItem cur = this.head; cur != null; cur = cur.parent) {
            if (name.equals(cur.name)) {
                if (prev == null) {
                    this.head = cur.parent;
                } else {
                    prev.parent = cur.parent;
                }
                if (this.tail == cur) {
                    this.tail = prev;
                }
                cur.parent = null;
                return true;
            }
            prev = cur;
        }
        return false;
    }

    private static Bundle removeKey(Bundle bundle, String name) {
        if (bundle != null) {
            bundle.remove(name);
            if (bundle.head == null) {
                bundle = null;
            }
        }
        return bundle;
    }

    private static Bundle putEntry(Bundle bundle, FormItem entry) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.addOrReplace(entry);
        return bundle;
    }

    public static final Bundle putString(Bundle bundle, String name, String value) {
        Bundle result;
        if (value == null) {
            result = removeKey(bundle, name);
        } else {
            result = putEntry(bundle, new FormItem(name, value));
        }
        return result;
    }

    public static final Bundle putNonEmptyString(Bundle bundle, String name, String value) {
        Bundle result;
        if (value != null && value.length() != 0) {
            result = putEntry(bundle, new FormItem(name, value));
        } else {
            result = removeKey(bundle, name);
        }
        return result;
    }

    public static final Bundle putBoolean(Bundle bundle, String name, Boolean value) {
        Bundle result;
        if (value == null) {
            result = removeKey(bundle, name);
        } else {
            result = putEntry(bundle, new FormItem(name, value));
        }
        return result;
    }

    public static final Bundle putBundle(Bundle bundle, String name, Bundle value) {
        Bundle result;
        if (value == null) {
            result = removeKey(bundle, name);
        } else {
            result = putEntry(bundle, new FormItem(name, value));
        }
        return result;
    }

    public static final String getString(Bundle bundle, String name) {
        FormItem entry;
        if (bundle != null && (entry = bundle.find(name)) != null && entry.type == 9) {
            return entry.getString();
        }
        return null;
    }

    public static final Boolean getBoolean(Bundle bundle, String name) {
        FormItem entry;
        if (bundle != null && (entry = bundle.find(name)) != null && entry.type == 11) {
            return new Boolean(entry.getBoolean());
        }
        return null;
    }

    public static final FormItem getBundle(Bundle bundle, String name) {
        FormItem entry;
        Bundle nested;
        if (bundle != null && (entry = bundle.find(name)) != null && entry.type == 13 && (nested = entry.getNested()) != null) {
            entry = nested.head;
        } else {
            entry = null;
        }
        return entry;
    }

    public final void readFrom(PayloadReader reader) throws IOException {
        int event;
        FormItem entry;
        int tag;
        while (true) {
            if ((event = reader.next()) == 2) {
                if ((tag = reader.getTagCode()) == 6) {
                    (entry = new FormItem()).readFrom(reader);
                    this.append(entry);
                } else {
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

    public static final Bundle readBundle(PayloadReader reader, int i) throws IOException {
        Bundle bundle;
        int event;
        int tag;
        bundle = null;
        while (true) {
            if ((event = reader.next()) == 2) {
                if ((tag = reader.getTagCode()) == '\u0005') {
                    (bundle = new Bundle()).readFrom(reader);
                } else {
                    reader.skipElement();
                }
            } else {
                if (event == 3) {
                    return bundle;
                }
                if (event == 1) {
                    PayloadReader.throwEof();
                }
            }
        }
    }

    public final void writeTo(WbxmlWriter writer) throws IOException {
        for (FormItem cur = this.head; cur != null; cur = cur.parent) {
            cur.writeTo(writer);
        }
    }

    public static final void writeBundle(WbxmlWriter writer, int i, Bundle bundle) throws IOException {
        if (bundle != null) {
            writer.startTagCode(i);
            writer.startTagCode('\u0005');
            bundle.writeTo(writer);
            writer.endTag();
            writer.endTag();
        }
    }

    private void readEntries(DataInputStream stream) throws IOException {
        short count;
        FormItem entry;
        do {
            if ((count = stream.readShort()) > 0) {
                (entry = new FormItem()).load(stream);
                this.append(entry);
            }
        } while (count > 0);
    }

    private void writeEntries(DataOutputStream stream) throws IOException {
        for (FormItem cur = this.head; cur != null; cur = cur.parent) {
            stream.writeShort(1);
            cur.save(stream);
        }
        stream.writeShort(0);
    }

    public static final Bundle readBundleStream(DataInputStream stream) throws IOException {
        short count;
        Bundle bundle;
        if ((count = stream.readShort()) > 0) {
            (bundle = new Bundle()).readEntries(stream);
            return bundle;
        }
        return null;
    }

    public static final void writeBundleStream(DataOutputStream stream, Bundle bundle) throws IOException {
        if (bundle != null) {
            stream.writeShort(1);
            bundle.writeEntries(stream);
        } else {
            stream.writeShort(0);
        }
    }
}
