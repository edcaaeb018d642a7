/*
 * A horizontal option picker that shows one string from an array between arrow images, steps
 * through the array with the 1 and 3 digit keys or taps on the arrow zones, and reports each
 * change to its parent as commandOptionChanged. It can also host one child widget above the picker
 * row and one below it; focusRow picks which slot the picker row takes, and choosing a slot drops
 * the widget that was there. updateLayout recomputes the widths, the row height and
 * preferredHeight, and the constructor, setBounds, setItems, setFocusRow and both widget setters
 * call it after each change. Focus callbacks arrive here because the constructor makes this object
 * its own container listener.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListSelector extends ScrollContainer implements IntPairPredicate, Handler {
    /**
     * Shared by all instances; fireSelectionChanged passes it to the parent's commandAction.
     */
    public static final GlyphCommand commandOptionChanged = new GlyphCommand("COMMAND_OPTION_CHANGED", 8, 0, -1);
    /**
     * Loaded once by the first constructor; updateLayout reads widths from arrowLeft and
     * thumbStart, so they must be loaded before it first runs.
     */
    private static Image thumbStart;
    private static Image thumbEnd;
    private static Image arrowLeft;
    private static Image arrowRight;
    private static Image searchIcon;
    private String[] items;
    private int itemCount;
    public int selectedIndex;
    private int arrowWidth;
    private int thumbWidth;
    private int contentOffsetX;
    private int preferredHeight;
    /**
     * Set to 0 by updateLayout when the list is empty, so an empty picker takes no vertical space.
     */
    private int rowHeight = TextRenderer.getLineHeight(0) + 2;
    public boolean soundEnabled = true;
    /**
     * -1 means the picker row is not drawn, 1 draws it in the top slot, 2 draws it in the bottom
     * slot.
     */
    private int focusRow = -1;
    private UiComponent topWidget;
    public UiComponent bottomWidget;
    public Handler listener;
    public boolean returnToParent = false;

    public ListSelector() {
        if (thumbStart == null) {
            thumbStart = GameCanvas.loadImage("starkey_1.png");
            thumbEnd = GameCanvas.loadImage("starkey_2.png");
            arrowLeft = GameCanvas.loadImage("arrow_l.png");
            arrowRight = GameCanvas.loadImage("arrow_r.png");
            searchIcon = GameCanvas.loadImage("icon_search.png");
        }
        super.containerListener = this;
        this.updateLayout();
    }

    public final void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);
    }

    public final int getPreferredHeight() {
        return this.preferredHeight;
    }

    public final void onDeleteKey() {
    }

    /**
     * Wraps at both ends: with 3 items, up from 0 gives 2 and down from 2 gives 3 % 3 = 0. Both
     * callers check itemCount > 0 first, since the downward step divides by itemCount.
     */
    private void moveSelection(boolean up) {
        if (up) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.itemCount - 1;
            }
        } else {
            this.selectedIndex++;
            this.selectedIndex %= this.itemCount;
        }
        if(this.soundEnabled){
            YGo.updateContent();
        }
        this.fireSelectionChanged();
    }

    /**
     * 49 and 51 are the MIDP codes for the 1 and 3 digit keys; true is returned only when the key
     * was consumed, so other keys pass on.
     */
    public final boolean matchesPrimary(int keyCode, int flags) {
        if (this.itemCount == 0) {
            return false;
        }
        if (keyCode == 49) {
            this.moveSelection(true);
            return true;
        }
        if (keyCode == 51) {
            this.moveSelection(false);
            return true;
        }
        return false;
    }

    public final boolean matchesSecondary(int keyCode, int flags) {
        return false;
    }

    public final void paint(Graphics graphics) {
        // Each child is moved to its absolute position by subtracting the current translation, so
        // the graphics origin stays moved after paint returns.
        GameCanvas.drawSkinFrame(graphics, 0, 0, this.width, this.height, 1009);
        if (this.topWidget != null) {
            this.topWidget.posX = this.posX + this.contentOffsetX;
            this.topWidget.posY = this.posY + 3;
            graphics.translate(this.topWidget.posX - graphics.getTranslateX(), this.topWidget.posY - graphics.getTranslateY());
            this.topWidget.paint(graphics);
            // A text field gets a 35 px framed box to its right with the search icon centred in it
            // (anchor 3 is HCENTER|VCENTER); setBounds leaves room for it.
            if (this.topWidget instanceof TextInputField) {
                GameCanvas.drawSkinFrame(graphics, this.topWidget.width, 0, 35, ((UiComponent) this.topWidget).height, 1012);
                graphics.drawImage(searchIcon, this.topWidget.width + 17, ((UiComponent) this.topWidget).height / 2, 3);
            }
        } else if (this.focusRow == 1 && this.itemCount > 0) {
            drawSelector(graphics);
        }
        int offset;
        // offset is the y of the divider: the picker row height when the picker is on top, plus
        // the top widget height, plus a 3 px gap when nonzero. Example: rowHeight 18, no top
        // widget, focusRow 1 gives 21.
        if ((offset = (this.focusRow == 1 ? this.rowHeight : 0) + (this.topWidget != null ? ((UiComponent) this.topWidget).height : 0)) > 0) {
            offset += 3;
        }
        if (this.bottomWidget != null) {
            graphics.setColor(1073828);
            graphics.fillRect(0, offset, this.width, 1);
            graphics.setColor(5085653);
            graphics.fillRect(0, offset + 1, this.width, 1);
            this.bottomWidget.posX = this.posX + this.contentOffsetX;
            this.bottomWidget.posY = this.posY + offset + 3;
            graphics.translate(this.bottomWidget.posX - graphics.getTranslateX(), this.bottomWidget.posY - graphics.getTranslateY());
            this.bottomWidget.paint(graphics);
            if (this.bottomWidget instanceof TextInputField) {
                GameCanvas.drawSkinFrame(graphics, this.bottomWidget.width, 0, 35, ((UiComponent) this.bottomWidget).height, 1012);
                graphics.drawImage(searchIcon, this.bottomWidget.width + 17, ((UiComponent) this.bottomWidget).height / 2, 3);
            }
        } else if (this.focusRow == 2 && this.itemCount > 0) {
            // The x translation is reset to 0 because drawSelector lays out the arrows across the
            // full width.
            offset += 3;
            graphics.translate(-graphics.getTranslateX(), this.posY + offset - graphics.getTranslateY());
            drawSelector(graphics);
        }
    }

    /**
     * Anchor 6 is LEFT|VCENTER and 10 is RIGHT|VCENTER. The text is cut to fit between both side
     * decorations and centred: width 200, arrowWidth 10 and thumbWidth 12 give 3+10+2+12 = 27 per
     * side and 200 - 54 = 146 px for text. The arrows and thumbs appear only when there is more
     * than one choice.
     */
    private void drawSelector(Graphics graphics) {
        String text;
        int textWidth;
        if (this.itemCount > 1) {
            graphics.drawImage(arrowLeft, 3, this.rowHeight / 2, 6);
            graphics.drawImage(thumbStart, 3 + this.arrowWidth + 2, this.rowHeight / 2, 6);
            graphics.drawImage(thumbEnd, this.width - 2 - this.arrowWidth - 3, this.rowHeight / 2, 10);
            graphics.drawImage(arrowRight, this.width - 3, this.rowHeight / 2, 10);
        }
        textWidth = TextRenderer.measureText(text = TextRenderer.ellipsize(this.items[this.selectedIndex], this.width - 2 * (3 + this.arrowWidth + 2 + this.thumbWidth), 0), 0);
        TextRenderer.drawText(text, 0, 16777215, (this.width - textWidth) / 2, 1, graphics);
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        if (this.topWidget != null) {
            // The width gives up contentOffsetX plus 5 px of gap and the 35 px search box.
            this.topWidget.setBounds(x + this.contentOffsetX, y, w - this.contentOffsetX - 5 - 35, this.topWidget.getPreferredHeight());
        }
        if (this.bottomWidget != null) {
            this.bottomWidget.setBounds(x + this.contentOffsetX, y, w - this.contentOffsetX - 5 - 35, this.bottomWidget.getPreferredHeight());
        }
        this.updateLayout();
    }

    /**
     * An out-of-range index is ignored and the old selection stays.
     */
    public final void setSelectedIndex(int index) {
        if (index >= 0 && index < this.itemCount) {
            this.selectedIndex = index;
        }
    }

    /**
     * The selection is kept if it is still in range and otherwise reset to 0; a null array leaves
     * no selection (-1) and no items. Returns this so calls can be chained.
     */
    public final ListSelector setItems(String[] items) {
        if (items != null) {
            if (this.selectedIndex >= items.length) {
                this.selectedIndex = 0;
            }
            this.itemCount = items.length;
        } else {
            this.selectedIndex = -1;
            this.itemCount = 0;
        }
        this.items = items;
        this.updateLayout();
        return this;
    }

    public final String getText() {
        return super.getText();
    }

    public final void setText(String text) {
    }

    private void updateLayout() {
        this.arrowWidth = arrowLeft.getWidth();
        this.thumbWidth = thumbStart.getWidth();
        if (this.itemCount > 0) {
            this.rowHeight = TextRenderer.getLineHeight(0) + 2;
        } else {
            this.rowHeight = 0;
        }
        // Children start at the left margin plus the arrow plus its gap, lining up with the start
        // of the left thumb.
        this.contentOffsetX = 3 + this.arrowWidth + 2;
        // Each absent widget counts as 2 px, each present one as 3 px plus its height, plus 6 px
        // of frame. Example: rowHeight 18 and no widgets give 18+2+2+6 = 28.
        this.preferredHeight = this.rowHeight + (this.topWidget != null ? 3 + this.topWidget.getPreferredHeight() : 2) + (this.bottomWidget != null ? 3 + this.bottomWidget.getPreferredHeight() : 2) + 6;
    }

    /**
     * The null displayable marks the command as coming from this picker, not from a screen.
     */
    private void fireSelectionChanged() {
        UiComponent widget;
        if ((widget = this.getParent()) != null) {
            widget.commandAction(commandOptionChanged, null);
        }
    }

    public final void highlight() {
        super.highlight();
        this.requestFocus(UiComponent.focused);
    }

    public final void unhighlight() {
        super.unhighlight();
    }

    /**
     * Choosing slot 1 or 2 drops the widget held in that slot, so the picker row and a widget
     * never share one.
     */
    public final void setFocusRow(int row) {
        this.focusRow = row;
        if (this.focusRow == 1) {
            this.topWidget = null;
        }
        if (this.focusRow == 2) {
            this.bottomWidget = null;
        }
        this.updateLayout();
    }

    /**
     * Takes effect only while no top widget is set. The provisional height of 1000 holds until
     * setBounds sizes the widget to its preferred height.
     */
    public final void setTopWidget(UiComponent widget) {
        if (this.topWidget == null) {
            if (widget != null) {
                widget.setParent(this);
                widget.setBounds(0, 0, this.width, 1000);
            }
            this.topWidget = widget;
            this.addChild(widget);
            this.updateLayout();
        }
    }

    public final void setBottomWidget(UiComponent widget) {
        if (this.bottomWidget == null) {
            if (widget != null) {
                widget.setParent(this);
                widget.setBounds(0, 0, this.width, 1000);
            }
            this.bottomWidget = widget;
            this.addChild(widget);
            this.updateLayout();
        }
    }

    /**
     * Delegates to the listener; with none set, nothing is accepted.
     */
    public final boolean accepts(ScrollContainer screen, UiComponent widget) {
        if (this.listener != null) {
            return this.listener.accepts(screen, widget);
        }
        return false;
    }

    public final void onUpdate(ScrollContainer screen, UiComponent widget) {
    }

    /**
     * As a header, a false flag makes the parent container focus this picker again. Otherwise
     * savedFocus is kept across requestFocus and restored before releaseFocus.
     */
    public final void onFlagChanged(ScrollContainer screen, boolean flag) {
        this.unhighlight();
        if (this.returnToParent) {
            if (!flag) {
                ((ScrollContainer) this.getParent()).requestFocus(this);
                return;
            }
        } else {
            UiComponent saved = this.savedFocus;
            this.requestFocus(this);
            this.savedFocus = saved;
            this.releaseFocus();
        }
    }

    /**
     * returnToParent is true only when this picker is the parent container's header.
     */
    public final void setParent(UiComponent widget) {
        super.setParent(widget);
        if (widget != null && widget instanceof ScrollContainer) {
            this.returnToParent = ((ScrollContainer) widget).header == this;
        }
    }

    /**
     * Text fields lose their padding so they fill the slot beside the search box.
     */
    public final int addChild(UiComponent widget) {
        if (widget instanceof TextInputField) {
            ((TextInputField) widget).setPadding(0, 0, 0, 0);
        }
        return super.addChild(widget);
    }

    /**
     * The tests are strict, so a point on any edge is outside.
     */
    private static boolean containsPoint(UiComponent widget, int x, int y) {
        if (widget.posX < x && widget.posX + widget.width > x && widget.posY < y && widget.posY + widget.height > y) {
            return true;
        }
        return false;
    }

    public final boolean onLongPress(int x, int y) {
        return true;
    }

    public final boolean onHover(int x, int y) {
        return true;
    }

    /**
     * Acts only on pointer devices, and always reports the event as handled. The bottom widget is
     * checked only when no top widget exists. A tap on a text field's search box focuses the field
     * and then sends a press and release of the fire key.
     */
    public final boolean onDoubleTap(int x, int y) {
        if (AppConfig.HasPointerDevice) {
            if (this.topWidget != null) {
                if (containsPoint(this.topWidget, x, y)) {
                    this.topWidget.requestFocus(UiComponent.focused);
                    return true;
                } else if (this.topWidget instanceof TextInputField && CommonUtils.containsPoint(x, y, this.topWidget.posX + this.topWidget.width, this.topWidget.posY, 35, ((UiComponent) this.topWidget).height)) {
                    this.topWidget.requestFocus(UiComponent.focused);
                    GameCanvas.getInstance().keyPressed(MenuScreen.fireKeyCode);
                    GameCanvas.getInstance().keyReleased(MenuScreen.fireKeyCode);
                    return true;
                }
            } else if (this.bottomWidget != null) {
                if (containsPoint(this.bottomWidget, x, y)) {
                    this.bottomWidget.requestFocus(UiComponent.focused);
                    return true;
                } else if (this.bottomWidget instanceof TextInputField && CommonUtils.containsPoint(x, y, this.bottomWidget.posX + this.bottomWidget.width, this.bottomWidget.posY, 35, ((UiComponent) this.bottomWidget).height)) {
                    this.bottomWidget.requestFocus(UiComponent.focused);
                    GameCanvas.getInstance().keyPressed(MenuScreen.fireKeyCode);
                    GameCanvas.getInstance().keyReleased(MenuScreen.fireKeyCode);
                    return true;
                }
            }
            // The arrow zones run from 3 px inside each edge to the inner end of the thumb image,
            // within one thumb-image height below posY, and apply only when the picker is in the
            // top slot.
            if (this.focusRow == 1 && this.itemCount > 0 && this.posY < y && y < this.posY + thumbStart.getHeight()) {
                if (this.posX + 3 < x && this.posX + 3 + this.arrowWidth + 2 + this.thumbWidth > x) {
                    this.moveSelection(true);
                } else if (this.posX + this.width - 2 - this.arrowWidth - 3 - this.thumbWidth < x && this.posX + this.width - 3 > x) {
                    this.moveSelection(false);
                }
            }
        }
        return true;
    }
}
