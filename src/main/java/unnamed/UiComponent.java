/*
 * Base class for screen components. It holds bounds and padding, a growable child array, and a
 * parent kept through a WeakValue. Pointer presses, drags and releases go first to the component
 * and then, if unhandled, to its parent's handler only. Focus is a single static slot shared by
 * all components: requestFocus takes it and remembers a component to return it to, and
 * releaseFocus hands it back. Most hooks return neutral defaults for subclasses to override.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class UiComponent implements ScreenListener {

    public int posX;
    /**
     * setBounds and setPosition always copy posY into baseY.
     */
    public int baseY;
    public int posY;
    public int width;
    public int height;

    public int paddingRight;
    public int paddingLeft;
    public int paddingTop;
    public int paddingBottom;

    /**
     * Only the first childCount slots are valid; the array may have spare capacity or be null.
     */
    public UiComponent[] children;
    public int childCount;

    public WeakValue parentRef;

    /**
     * Shared by every component, so at most one component holds focus at a time.
     */
    public static UiComponent focused = null;

    /**
     * Component that releaseFocus hands focus back to; set by requestFocus.
     */
    public UiComponent savedFocus = null;

    public boolean hasFocus = false;

    public boolean highlighted = false;

    private int number = -1;

    private Object data;

    public Object userObject = null;

    public ScreenListener commandListener = null;

    public Command[] commands = null;

    /**
     * Guards nextId so that concurrent getUid calls do not hand out the same id.
     */
    private static Object idLock = new Object();

    private static int nextId = 0;

    private int uid = -1;

    public IntPairPredicate handler = null;

    public int gridX = 0;
    public int gridY = 1;

    public int mark = -1;

    public abstract void paint(Graphics g);

    public boolean processKey(int keyCode, Graphics g) {
        return false;
    }

    public void setBounds(int x, int y, int w, int h) {
        posX = x;
        posY = y;
        baseY = posY;
        width = w;
        height = h;
    }

    /**
     * Negative arguments leave that side unchanged; for example, setPadding(-1, 4, -1, -1) changes
     * only the top padding.
     */
    public void setPadding(int l, int t, int r, int b) {
        if (l >= 0) {
            paddingLeft = l;
        }
        if (t >= 0) {
            paddingTop = t;
        }
        if (r >= 0) {
            paddingRight = r;
        }
        if (b >= 0) {
            paddingBottom = b;
        }
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        baseY = posY;
    }

    /**
     * A handler whose matchesPrimary accepts the point consumes the press first. Otherwise onPress
     * runs here and then on the parent, one level only, because the parent's onPress is called
     * directly rather than its pressAt.
     */
    public final boolean pressAt(int x, int y) {
        if (handler != null && handler.matchesPrimary(x, y)) {
            return true;
        }
        if (!onPress(x, y)) {
            UiComponent p;
            if ((p = getParent()) != null) {
                return p.onPress(x, y);
            }
            return false;
        }
        return true;
    }

    /**
     * Same one-level fallback to the parent as pressAt, with no handler check.
     */
    public final boolean dragAt(int x, int y) {
        if (!onDrag(x, y)) {
            UiComponent p;
            if ((p = getParent()) != null) {
                return p.onDrag(x, y);
            }
            return false;
        }
        return true;
    }

    public final boolean releaseAt(int x, int y) {
        if (!onRelease(x, y)) {
            UiComponent p;
            if ((p = getParent()) != null) {
                return p.onRelease(x, y);
            }
            return false;
        }
        return true;
    }

    public boolean onPress(int x, int y) {
        return false;
    }

    public boolean onDrag(int x, int y) {
        return false;
    }

    public boolean onRelease(int x, int y) {
        return false;
    }

    /**
     * Hover, double tap and long press go only to this component; they are not passed to the
     * parent.
     */
    public final boolean hoverAt(int x, int y) {
        return onHover(x, y);
    }

    public final boolean doubleTapAt(int x, int y) {
        return onDoubleTap(x, y);
    }

    public final boolean longPressAt(int x, int y) {
        return onLongPress(x, y);
    }

    public boolean onHover(int x, int y) {
        return false;
    }

    public boolean onLongPress(int x, int y) {
        return false;
    }

    public boolean onDoubleTap(int x, int y) {
        return false;
    }

    public void setParent(UiComponent parent) {
        this.parentRef = new WeakValue(parent);
    }

    /**
     * The first array holds 32 slots for a ScrollContainer and 3 otherwise. A full array doubles
     * to twice childCount, or 8 if childCount is 0; for example, adding a fourth child to 3 slots
     * grows it to 6. Returns the new child's index.
     */
    public int addChild(UiComponent comp) {
        if (children == null) {
            if (this instanceof ScrollContainer) {
                children = new UiComponent[32];
            } else {
                children = new UiComponent[3];
            }
            childCount = 0;
        } else if (childCount >= children.length) {
            final int newLength = childCount == 0 ? 8 : childCount * 2;

            UiComponent[] oldItems = children;
            children = new UiComponent[newLength];
            System.arraycopy(oldItems, 0, children, 0, childCount);

        }
        children[childCount] = comp;
        return childCount++;
    }

    /**
     * Shrinks only when at least four slots are spare; for example, 10 slots with 5 used become 5,
     * while 8 slots with 5 used stay. An empty list drops the array.
     */
    public final void trimChildren() {
        if (children != null && childCount + 4 <= children.length) {
            if (childCount == 0) {
                children = null;
            } else {
                UiComponent[] old = children;
                children = new UiComponent[childCount];
                System.arraycopy(old, 0, children, 0, childCount);
            }
        }
    }

    public int getPreferredHeight() {
        return 0;
    }

    public int getPreferredWidth() {
        return 0;
    }

    public final int size() {
        return children == null ? 0 : childCount;
    }

    public final UiComponent getChild(int index) {
        return (children != null && index >= 0) && index < childCount ? children[index] : null;
    }

    public void setText(String text) {
    }

    public String getText() {
        return "";
    }

    /**
     * Compares by identity, so an equal but distinct component is not found.
     */
    public final int indexOf2(UiComponent comp) {
        if (children != null) {
            for (int i = 0; i < childCount; ++i) {
                if (children[i] == comp) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * children must be non-null here. The array always grows by exactly one slot and keeps any
     * spare capacity. index may equal childCount to append.
     */
    public final void insertChild(UiComponent newItem, int index) {
        if (index < 0 || index > this.childCount) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            UiComponent[] oldItems = this.children;
            this.children = new UiComponent[this.children.length + 1];
            System.arraycopy(oldItems, 0, this.children, 0, index);
            System.arraycopy(oldItems, index, this.children, index + 1, oldItems.length - index);
            this.children[index] = newItem;
            ++this.childCount;
        }
    }

    public boolean removeChild(UiComponent comp) {
        if (children == null) {
            return false;
        } else {
            int index;
            if ((index = indexOf2(comp)) == -1) {
                return false;
            } else {
                removeChildAt(index);
                return true;
            }
        }
    }

    /**
     * Shifts the later children one slot left and lowers childCount.
     */
    public final void removeChildAt(int index) {
        if (index < 0 || index > childCount) {
            throw new ArrayIndexOutOfBoundsException();
        }

        System.arraycopy(children, index + 1, children, index, --childCount - index);
    }

    /**
     * Also clears a ScrollContainer's focusIndex, since no child is left to select.
     */
    public final void removeAllElements() {
        if (children != null) {
            childCount = 0;
            children = null;
        }
        if (this instanceof ScrollContainer) {
            ((ScrollContainer) this).focusIndex = -1;
        }
    }

    public void onChildAdded(UiComponent comp) {
    }

    public void onChildRemoved(UiComponent comp) {
    }

    public void onChildFocus(UiComponent parent) {
    }

    /**
     * The previously focused component loses hasFocus and its highlight and gets
     * onChildRemoved(this). Then this component takes the shared slot, remembers newFocus,
     * registers with GameCanvas and calls onChildAdded(newFocus). The registration and hook are
     * skipped if it already held focus.
     */
    public final void requestFocus(UiComponent newFocus) {

        if (focused != null && focused != this) {
            focused.hasFocus = false;
            focused.onChildRemoved(this);
            if (focused != this) {
                focused.highlighted = false;

                UiComponent parent = getParent();
                UiComponent prevParent = null;
                if (focused.parentRef != null) {
                    prevParent = (UiComponent) focused.parentRef.get();
                }
                // focus moves out of the previous container: clear its selection
                if (parent != null && (prevParent != parent) && (prevParent != this)) {
                    if (prevParent instanceof ScrollContainer) {
                        ((ScrollContainer) prevParent).focusIndex = -1;
                    }
                }
            }
            focused = null;
        }

        hasFocus = true;
        savedFocus = newFocus;

        if (focused != this) {
            focused = this;
            GameCanvas.getInstance().setSoftScreen(this);
            onChildAdded(newFocus);
        }

    }

    /**
     * If savedFocus is null, focus is not handed on, and focused keeps pointing here even though
     * hasFocus is false.
     */
    public final void releaseFocus() {
        this.hasFocus = false;
        onChildRemoved(this.savedFocus);

        if (this.savedFocus != null) {
            this.savedFocus.hasFocus = true;
            focused = this.savedFocus;
            GameCanvas.getInstance().setSoftScreen(this.savedFocus);
            UiComponent parent = this.savedFocus;
            // Cleared before calling onChildFocus, so that hook sees this component with no saved
            // focus.
            this.savedFocus = null;
            parent.onChildFocus(this);
        }
    }

    public Command[] getCommands2() {
        return commands != null ? commands : null;
    }

    public void commandAction(Command c, Displayable d) {
        if (commandListener != null) {
            commandListener.commandAction(c, d);
        }
    }

    public void highlight() {
        highlighted = true;
    }

    public void unhighlight() {
        highlighted = false;
    }

    /**
     * True when the span range[1] - range[0] is at most limit. Otherwise it depends on the parent;
     * for example, range {10, 30} with limit 15 has span 20, so it is true only if a parent exists
     * whose height is 16 or less.
     */
    public final boolean fitsWithin(int limit, int[] range) {
        int span;
        if ((span = range[1] - range[0]) <= limit) {
            return true;
        } else {
            UiComponent parent;
            return (parent = getParent()) != null && parent.height - 1 <= limit;
        }
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isSelectable() {
        return false;
    }

    public final UiComponent getParent() {
        return parentRef != null ? (UiComponent) parentRef.get() : null;
    }

    /**
     * Draws the skin frame over the full bounds only while highlighted.
     */
    public final void paintHighlight(Graphics g) {
        if (this.highlighted) {
            GameCanvas.drawSkinFrame(g, 0, 0, this.width, this.height, 1111);
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public final UiComponent setNumber(int number) {
        this.number = number;
        return this;
    }

    public int getNumber() {
        return this.number;
    }

    public final UiComponent setData(Object o) {
        this.data = o;
        return this;
    }

    public Object getData() {
        return this.data;
    }

    public void setCommands(Command[] commands) {
        this.commands = commands;
    }

    public void onShow3() {
    }

    public int[] getOffsets(int index) {
        return new int[]{-1, -1, -1, -1};
    }

    public boolean acceptEvent(int code, long time) {
        return true;
    }

    public void restoreState(Object[] state) {
    }

    /**
     * Assigned lazily on first request; ids start at 0 and rise by one in order of first request.
     */
    public final int getUid() {
        if (this.uid == -1) {
            synchronized (idLock) {
                this.uid = nextId;
                ++nextId;
            }
        }

        return this.uid;
    }

    public Object[] getExtras() {
        return null;
    }

    /**
     * Climbs to the topmost ancestor and runs layout only there; for example, for a chain child,
     * panel, root, only root.layout runs.
     */
    public final void invalidate() {
        UiComponent parent;
        if ((parent = getParent()) != null) {
            parent.invalidate();
            return;
        }
        layout();
    }

    public void layout() {
    }

    /**
     * Sets both grid values together; the defaults are 0 and 1.
     */
    public final void setGrid(int x, int y) {
        this.gridX = x;
        this.gridY = y;
    }

    public Object[] saveState() {
        return null;
    }

    public void onSelect(int index) {
    }

    public int getSelection() {
        return -1;
    }

    public int getScrollPos() {
        return 0;
    }

    public int findIndexAt(int x, int y) {
        return -1;
    }

}
