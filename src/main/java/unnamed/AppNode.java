/*
 * A node in an ordered tree of application items. Each node carries display strings, timing values
 * and four Bundle slots, and links to its children through a first-child, last-child and
 * next-sibling chain. Nodes are filled field by field through applyField, sent as a WBXML element
 * by writeTo, and saved or restored as a whole subtree by write and read. The dirty flag is set on
 * creation and by the setters and Bundle helpers, and it is cleared only after a node has been
 * written or read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AppNode {
    public int level;
    public String title;
    public String key;
    public boolean enabled;
    private String subtitle;
    public String iconUrl;
    public String description;
    public String hint;
    /**
     * Lifetime in minutes, counted from timestamp. -1 means it was never set, and isExpired treats
     * any value of zero or less as never expiring.
     */
    private int ttl;
    /**
     * Minute count in the scale of currentMinutes. It is never set here except by read, and a
     * negative value disables expiry.
     */
    public int timestamp;
    /**
     * A negative value, including the default -1, is reported as 0 by getDelay.
     */
    private int delay;
    private Bundle dataA;
    public Bundle dataB;
    private Bundle dataC;
    public Bundle dataD;
    public String url;
    private AppNode parent;
    /**
     * firstChild and lastChild must be set together. addChild dereferences lastChild whenever
     * firstChild is non-null.
     */
    public AppNode firstChild;
    private AppNode lastChild;
    public AppNode nextSibling;
    public int sortOrder;
    public boolean selectedFlag;
    public boolean loadedFlag;
    public boolean hiddenFlag;
    /**
     * Starts true so that a freshly built node counts as unsaved. Assigning the public fields
     * directly does not set it.
     */
    public boolean dirty;

    /**
     * Every int timing field starts at -1 rather than 0. That keeps a new node out of isExpired
     * and makes getDelay report 0.
     */
    public AppNode() {
        this.level = 0;
        this.title = null;
        this.key = null;
        this.enabled = false;
        this.subtitle = null;
        this.iconUrl = null;
        this.description = null;
        this.hint = null;
        this.ttl = -1;
        this.timestamp = -1;
        this.delay = -1;
        this.dataA = null;
        this.dataB = null;
        this.dataC = null;
        this.dataD = null;
        this.url = null;
        this.parent = null;
        this.firstChild = null;
        this.lastChild = null;
        this.nextSibling = null;
        this.sortOrder = 0;
        this.selectedFlag = false;
        this.loadedFlag = false;
        this.hiddenFlag = false;
        this.dirty = true;
    }

    public AppNode(int i) {
        this();
        this.level = i;
    }

    public AppNode(String key, boolean enabled) {
        this();
        this.key = key;
        this.enabled = enabled;
    }

    /**
     * Appends at the tail through lastChild, so no walk of the chain is needed. The appended
     * node's nextSibling is reset to null, which detaches any siblings it had from this chain.
     */
    public final void addChild(AppNode appNode) {
        if (this.firstChild == null) {
            this.firstChild = appNode;
        } else {
            this.lastChild.nextSibling = appNode;
        }

        this.lastChild = appNode;
        this.lastChild.nextSibling = null;
        appNode.parent = this;
    }

    /**
     * Recurses up the parent links. A node added with addChild and never given a parent of its own
     * returns itself.
     */
    public final AppNode getRoot() {
        return this.parent == null ? this : this.parent.getRoot();
    }

    /**
     * Depth-first, pre-order search that returns the first match. A node whose key is null or
     * empty is never matched itself, but its children are still searched.
     */
    public final AppNode findByKey(String key) {
        AppNode node = this;

        AppNode res;
        if (node.key != null && node.key.length() > 0 && node.key.equals(key)) {
            return node;
        } else {
            for (node = node.firstChild; node != null; node = node.nextSibling) {
                if ((res = node.findByKey(key)) != null) {
                    return res;
                }
            }

            return null;
        }
    }

    /**
     * A null key never matches, even when the argument is also null.
     */
    public final boolean keyEquals(String key) {
        return this.key != null && this.key.equals(key);
    }

    /**
     * Minutes elapsed since a fixed offset subtracted from the system clock, using integer
     * division. For example, a clock reading 120000 ms past the offset gives 2.
     */
    public static final int currentMinutes() {
        long t = System.currentTimeMillis();
        return (int) ((t - 788400000000L) / 60000L);
    }

    /**
     * The sum is taken in long so that large timestamp and ttl values cannot overflow. For
     * example, timestamp 100 and ttl 30 give 130: minutes 131 returns true, while 130 returns
     * false because the test is strict.
     */
    public final boolean isExpired(int minutes) {
        if (this.ttl > 0 && this.timestamp >= 0) {
            long expiry = (long) this.timestamp + (long) this.ttl;

            if (expiry < minutes) {
                return true;
            }
        }

        return false;
    }

    public final int getDelay() {
        return this.delay < 0 ? 0 : this.delay;
    }

    public final void clearTitle() {
        this.title = null;
    }

    public final void setHint(String hint) {
        this.hint = hint;
        this.dirty = true;
    }

    public final void setDataA(Bundle dataA) {
        this.dataA = dataA;
        this.dirty = true;
    }

    public final void setDataC(Bundle dataC) {
        this.dataC = dataC;
        this.dirty = true;
    }

    public final void setDataD(Bundle dataD) {
        this.dataD = dataD;
        this.dirty = true;
    }

    /**
     * Copies references only. The child links are shared with src rather than re-parented, and
     * parent, nextSibling, timestamp, dataD, sortOrder, the state flags and dirty are left as they
     * were.
     */
    public final void copyFrom(AppNode src) {
        this.level = src.level;
        this.title = src.title;
        this.key = src.key;
        this.enabled = src.enabled;
        this.subtitle = src.subtitle;
        this.ttl = src.ttl;
        this.delay = src.delay;
        this.iconUrl = src.iconUrl;
        this.description = src.description;
        this.hint = src.hint;
        this.dataA = src.dataA;
        this.dataB = src.dataB;
        this.dataC = src.dataC;
        this.url = src.url;
        this.firstChild = src.firstChild;
        this.lastChild = src.lastChild;
    }

    /**
     * Accepts exactly the kinds 17 through 27, which are the kinds applyField handles.
     */
    public static boolean isValidKind(int kind) {
        if (kind == 17 || kind == 18 || kind == 19
                || kind == 20 || kind == 21 || kind == 22 || kind == 23 || kind == 24
                || kind == 25 || kind == 26 || kind == 27) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Text kinds are merged with the current value through FormItem.concat. The level, boolean and
     * int kinds replace the current value. Any other kind is ignored, and dirty is not touched.
     */
    public final void applyField(int kind, String value) {
        switch (kind) {
            case 17:
                this.level = FormItem.typeCode(value);
                break;
            case 18:
                this.title = FormItem.concat(this.title, value);
                break;
            case 19:
                this.key = FormItem.concat(this.key, value);
                break;
            case 20:
                this.enabled = FormItem.parseBoolean(value);
                break;
            case 21:
                this.subtitle = FormItem.concat(this.subtitle, value);
                break;
            case 22:
                this.ttl = FormItem.parseInt(value);
                break;
            case 23:
                this.delay = FormItem.parseInt(value);
                break;
            case 24:
                this.iconUrl = FormItem.concat(this.iconUrl, value);
                break;
            case 25:
                this.description = FormItem.concat(this.description, value);
                break;
            case 26:
                this.hint = FormItem.concat(this.hint, value);
                break;
            case 27:
                this.url = FormItem.concat(this.url, value);
                break;
        }

    }

    /**
     * Emits only title, key, subtitle, dataA and dataC inside one element. The timing fields, the
     * other strings and the children are not written.
     */
    public final void writeTo(WbxmlWriter forw) throws IOException {
        forw.startTagCode(16);
        FormItem.writeField(forw, 18, this.title);
        FormItem.writeField(forw, 19, this.key);
        FormItem.writeField(forw, 21, this.subtitle);
        Bundle.writeBundle(forw, 28, this.dataA);
        Bundle.writeBundle(forw, 2, this.dataC);
        forw.endTag();
    }

    /**
     * The record is the marker byte 3, then the fields in a fixed order, then each child as a
     * short 1 followed by its own recursive record, and finally a short 0. read must consume the
     * fields in this same order. level is written as a short, so values outside the short range
     * are truncated.
     */
    public static final void write(DataOutputStream dataOutputStream, AppNode appNode) throws IOException {
        dataOutputStream.writeByte((byte) 3);
        dataOutputStream.writeShort((short) appNode.level);
        FormItem.writeString(dataOutputStream, appNode.title);
        FormItem.writeString(dataOutputStream, appNode.key);
        FormItem.writeString(dataOutputStream, appNode.subtitle);
        dataOutputStream.writeBoolean(appNode.enabled);
        dataOutputStream.writeInt(appNode.timestamp);
        dataOutputStream.writeInt(appNode.ttl);
        dataOutputStream.writeInt(appNode.delay);
        FormItem.writeString(dataOutputStream, appNode.iconUrl);
        FormItem.writeString(dataOutputStream, appNode.description);
        FormItem.writeString(dataOutputStream, appNode.hint);
        FormItem.writeString(dataOutputStream, appNode.url);
        Bundle.writeBundleStream(dataOutputStream, appNode.dataA);
        Bundle.writeBundleStream(dataOutputStream, appNode.dataB);
        Bundle.writeBundleStream(dataOutputStream, appNode.dataC);
        Bundle.writeBundleStream(dataOutputStream, appNode.dataD);

        for (AppNode child = appNode.firstChild; child != null; child = child.nextSibling) {
            dataOutputStream.writeShort((short) 1);
            write(dataOutputStream, child);
        }

        dataOutputStream.writeShort((short) 0);
        // Reached only after every child has been written, so each node in the subtree is marked
        // clean.
        appNode.dirty = false;
    }

    /**
     * Returns null without reading further when the leading byte is not 3. Otherwise it mirrors
     * write field by field and rebuilds the children in order through addChild, which also sets
     * their parent links.
     */
    public static final AppNode read(DataInputStream dataInputStream) throws IOException {
        int t = 0;
        t = dataInputStream.readByte();
        if (t != 3) {
            return null;
        } else {
            AppNode appNode = new AppNode();
            appNode.level = dataInputStream.readShort();
            appNode.title = FormItem.readString(dataInputStream);
            appNode.key = FormItem.readString(dataInputStream);
            appNode.subtitle = FormItem.readString(dataInputStream);
            appNode.enabled = dataInputStream.readBoolean();
            appNode.timestamp = dataInputStream.readInt();
            appNode.ttl = dataInputStream.readInt();
            appNode.delay = dataInputStream.readInt();
            appNode.iconUrl = FormItem.readString(dataInputStream);
            appNode.description = FormItem.readString(dataInputStream);
            appNode.hint = FormItem.readString(dataInputStream);
            appNode.url = FormItem.readString(dataInputStream);
            appNode.dataA = Bundle.readBundleStream(dataInputStream);
            appNode.dataB = Bundle.readBundleStream(dataInputStream);
            appNode.dataC = Bundle.readBundleStream(dataInputStream);
            appNode.dataD = Bundle.readBundleStream(dataInputStream);

            // Any positive short continues the child list. The 0 that write emits ends it.
            for (int r = dataInputStream.readShort(); r > 0; r = dataInputStream.readShort()) {
                appNode.addChild(read(dataInputStream));
            }

            appNode.dirty = false;
            return appNode;
        }
    }

    public final void putString(String name, String string) {
        this.dirty = true;
        this.dataA = Bundle.putString(this.dataA, name, string);
    }

    /**
     * Delegates to Bundle.putNonEmptyString on dataA and marks the node dirty.
     */
    public final void removeString(String name, String string) {
        this.dirty = true;
        this.dataA = Bundle.putNonEmptyString(this.dataA, name, string);
    }

    public final String getString(String name) {
        return Bundle.getString(this.dataA, name);
    }

    public final void putBoolean(String string, Boolean value) {
        this.dirty = true;
        this.dataA = Bundle.putBoolean(this.dataA, string, value);
    }

    public final Boolean getBoolean(String string) {
        return Bundle.getBoolean(this.dataA, string);
    }

    /**
     * Wraps the item in a one-element Bundle stored under "Selected" in dataA. A null item passes
     * a null Bundle to putBundle.
     */
    public final void setSelected(FormItem selected) {
        this.dirty = true;
        Bundle bundle = null;
        if (selected != null) {
            bundle = new Bundle();
            bundle.append(selected);
        }

        this.dataA = Bundle.putBundle(this.dataA, "Selected", bundle);
    }

    public final FormItem getSelected() {
        return Bundle.getBundle(this.dataA, "Selected");
    }

    /**
     * Reads from dataB, which unlike dataA has no setter here and is filled only by read or by
     * direct assignment.
     */
    public final String getEmptyText() {
        return Bundle.getString(this.dataB, "EmptyText");
    }

    public final FormItem getList() {
        return Bundle.getBundle(this.dataB, "List");
    }
}
