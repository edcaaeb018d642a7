/*
 * Represents one node of a tree. flags is a bitfield, and packedId holds the caller's id in the
 * high 16 bits and a rolling counter in the low 16. The static factories are synchronized on the
 * class because they share that counter. The load listener is held through a WeakValue, so a node
 * does not keep its listener reachable.
 */
package unnamed;

public final class TreeNode {

    public int mode;
    public BaseManager style;
    public Object payload;
    public int weight;
    public String hint;
    public String label;
    public int slot = -1;
    public TreeNode[] children;
    public WeakValue callbackRef;
    public Object[] attributes;
    public int packedId;
    public volatile int flags;
    private static int idCounter = 0;

    private TreeNode(int packedId, int flags, LoadListener listener) {
        this.packedId = packedId;
        // Flag 1024 is always set on construction.
        this.flags = flags | 1024;
        this.callbackRef = listener == null ? null : new WeakValue(listener);
    }

    /**
     * Checks this node's 2048 flag and its direct children only; grandchildren are not examined.
     */
    public final boolean hasDeletedChild() {
        boolean deleted = (this.flags & 2048) == 2048;
        if (!deleted && this.children != null) {
            for (int index = this.children.length; index-- > 0; ) {
                if ((this.children[index].flags & 2048) == 2048) {
                    deleted = true;
                    break;
                }
            }
        }

        return deleted;
    }

    public final boolean isFixed() {
        return (this.flags & 4) == 4;
    }

    /**
     * Makes a shallow copy: the children and attributes arrays are shared with the original. hint,
     * label, slot and weight are not copied. If the listener has already been cleared from the
     * weak reference, the copy gets none.
     */
    public final TreeNode copy() {
        LoadListener listener = null;
        if (this.callbackRef != null) {
            listener = (LoadListener) this.callbackRef.get();
        }

        TreeNode node = new TreeNode(this.packedId, 0, (LoadListener) null);
        node.flags = this.flags;
        node.attributes = this.attributes;
        node.mode = this.mode;
        node.style = this.style;
        node.payload = this.payload;
        node.children = this.children;
        if (listener != null) {
            node.setCallback(listener);
        }

        return node;
    }

    public final boolean isLocked() {
        return (this.flags & 16) == 16;
    }

    public final void setCallback(LoadListener listener) {
        this.callbackRef = new WeakValue(listener);
    }

    public final String toString() {
        return super.toString();
    }

    /**
     * The arithmetic shift returns ids up to 32767 unchanged. Larger ids come back negative.
     */
    public static int getId(TreeNode node) {
        return node.packedId >> 16;
    }

    public static synchronized TreeNode createNode(int id) {
        return createNode(id, 0, (LoadListener) null);
    }

    public static synchronized TreeNode createNode(int id, int flags) {
        return createNode(id, flags, (LoadListener) null);
    }

    /**
     * The counter runs from 1 up to 65535, then resets to 0. For example, the first node with id 3
     * gets packedId (3 << 16) | 1 = 196609.
     */
    public static synchronized TreeNode createNode(int id, int flags, LoadListener listener) {
        if (idCounter < 65535) {
            ++idCounter;
        } else {
            idCounter = 0;
        }

        return new TreeNode(id << 16 | idCounter, flags, listener);
    }

    public static synchronized TreeNode createDefaultNode(int id) {
        return createNodeWithCallback(id, (LoadListener) null);
    }

    public static synchronized TreeNode createNodeWithCallback(int id, LoadListener listener) {
        return createNode(id, 0, listener);
    }

    /**
     * A root has packedId 0 and flag 4, so isFixed returns true. Creating one does not advance the
     * counter.
     */
    public static synchronized TreeNode createRootNode() {
        return new TreeNode(0, 4, (LoadListener) null);
    }

    /**
     * With recursive set, the flags are added to every descendant, depth first, from the last
     * child to the first.
     */
    public final void addFlags(int addedFlags, boolean recursive) {
        this.flags |= addedFlags;
        if (recursive && this.children != null) {
            for (int index = this.children.length; index-- > 0; this.children[index].addFlags(addedFlags, recursive)) {
                ;
            }
        }

    }

    /**
     * Scans children from last to first. A direct match is removed by copying the others into an
     * array one shorter. Otherwise the search recurses into that child, and the method returns
     * true as soon as any descendant removes the node. Only the first match found is removed.
     */
    public final boolean removeChild(TreeNode child) {
        if (this.children != null) {
            int index = this.children.length;

            do {
                if (index-- <= 0) {
                    return false;
                }

                if (this.children[index] == child) {
                    TreeNode[] remaining = new TreeNode[this.children.length - 1];
                    System.arraycopy(this.children, 0, remaining, 0, index);
                    System.arraycopy(this.children, index + 1, remaining, index, this.children.length - index - 1);
                    this.children = remaining;
                    return true;
                }
            } while (!this.children[index].removeChild(child));

            return true;
        } else {
            return false;
        }
    }
}
