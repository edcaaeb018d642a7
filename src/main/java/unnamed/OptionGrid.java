/*
 * Displays a grid of image cells, rows by columns, optionally headed by a title, followed by a row
 * of next and previous text links and a description area for the focused cell's label. Cells take
 * indices 0 to getScrollPos()-1 and the links take the indices right after them. Painting, hit
 * rectangles, selection, key navigation, values and commands all branch on where selectedIndex
 * falls in that index space. Bits of flags switch parts on and off, and getPreferredHeight and
 * setBounds size the same parts that paint draws. setBounds must run before the description is
 * painted, since it measures the labels to fix descriptionHeight; layout only marks that
 * measurement to be redone.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class OptionGrid extends UiComponent {

    /**
     * Index of the next link; keeps this negative default when init assigns none, so it never
     * equals a cell index.
     */
    public int nextIndex = -10;
    /**
     * Index of the previous link; keeps this negative default when init assigns none.
     */
    public int prevIndex = -12;
    /**
     * Padding unit in pixels: 1 when ResourceConfig.reduceImageWidgetSize is set, otherwise 2. It
     * is static, so each constructor call resets it for every grid.
     */
    private static int POS = 2;
    /**
     * Type 4 is Command.OK; commandAction routes this type to the parent container's listener.
     */
    private static final Command okCommand = new Command(TokenTable.tokenTable[52], 4, 0);
    /**
     * Overlay icons shared by all grids and loaded once, on the first init.
     */
    private static GridCell checkIcon;
    private static GridCell arrowUpIcon;
    private static GridCell rightTriangleIcon;
    private static GridCell leftTriangleIcon;
    private int columns;
    private int rows;
    /**
     * Bits as used here: 1 hides the link row, 2 drops the description, 8 shows the focused cell's
     * label in the link row, 16 keeps a fixed description, 64 paints a highlight and uses
     * menuCommand, 128 adds a title, 256 marks no links, 512 shows the next label as plain text,
     * 1024 centres the cells.
     */
    private int flags;
    /**
     * Outer cell size; the imageWidth by imageHeight image is centred inside it with equal insets.
     */
    public int cellWidth = ResourceConfig.widthCellLisq;
    public int cellHeight = ResourceConfig.heightCellLisq;
    public int imageWidth = ResourceConfig.widthLisq;
    public int imageHeight = ResourceConfig.heightLisq;
    private GridCell[] cells;
    /**
     * One state byte per cell: bit 1 marks a checked cell and draws checkIcon, while the exact
     * value 2 draws arrowUpIcon instead.
     */
    public byte[] cellStates;
    /**
     * Shown in the description area or, with flag 8, in the link row; a null entry leaves the
     * previous description text in place.
     */
    private String[] cellLabels;
    private String nextLabel;
    private String prevLabel;
    private RichText description;
    /**
     * Height reserved for the description, the tallest measured label, computed in setBounds.
     */
    private int descriptionHeight;
    /**
     * -1 for no selection, a cell index, or nextIndex or prevIndex for a link.
     */
    public int selectedIndex = -1;
    private int nextValue;
    private int prevValue;
    /**
     * Values returned by getNumber for the selected cell, indexed like cells; itemObjects serves
     * getData the same way.
     */
    private int[] itemValues;
    private Object nextData;
    private Object[] itemObjects;
    /**
     * Per cell, an int[] of command codes, or null to keep the default OK command.
     */
    private Object[] itemCommands;
    private int linkCommandCode;
    /**
     * When not -1, the next onSelect call takes this index instead of its argument and then clears
     * it.
     */
    public int pendingSelection = -1;
    public Command menuCommand = null;
    private String title;
    /**
     * Width at the last full layout in setBounds, compared to skip repeat work.
     */
    private int lastWidth = 0;
    /**
     * Number of non-empty link labels counted in init, 0 to 2; buildItemRects adds this many
     * entries after the cells.
     */
    private int linkCount;
    private boolean relayoutPending = false;

    public OptionGrid(int columns, int rows, GridCell[] cells, String[] cellLabels, int[] itemValues,
            Object[] itemObjects, String nextLabel, int nextValue, Object nextData, String prevLabel, int prevValue,
            int reserved, Object[] itemCommands, int linkCommandCode, int reservedFlags, int flags) {
        // POS is set before init so that init and every later layout use the padding for the
        // current configuration; the reserved arguments are not passed on.
        POS = ResourceConfig.reduceImageWidgetSize ? 1 : 2;
        this.init(columns, rows, cells, cellLabels, itemValues, itemObjects, nextLabel, nextValue, nextData, prevLabel,
                prevValue, itemCommands, linkCommandCode, flags);
    }

    /**
     * Shared by the constructor and setContent: stores the content, recreates the description
     * unless flag 2 is set, assigns link indices and allocates a fresh cellStates array, so
     * checked states are lost on each call.
     */
    private void init(int columns, int rows, GridCell[] cells, String[] cellLabels, int[] itemValues,
            Object[] itemObjects, String nextLabel, int nextValue, Object nextData, String prevLabel, int prevValue,
            Object[] itemCommands, int linkCommandCode, int flags) {
        // Only arrowUpIcon is tested, since all four icons are loaded together.
        if (arrowUpIcon == null) {
            arrowUpIcon = IconLoader.load("yicon://symbols/arrow_up", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            checkIcon = IconLoader.load("yicon://symbols/check", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            rightTriangleIcon = IconLoader.load("yicon://symbols/right_triangle", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            leftTriangleIcon = IconLoader.load("yicon://symbols/left_triangle", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
        }

        this.columns = columns;
        this.rows = rows;
        this.flags = flags;
        this.linkCount = 0;
        // With flag 2 set description stays null, and every later use of it is guarded by the same
        // bit.
        if ((this.flags & 2) == 0) {
            int textFlags = 1;
            if ((this.flags & 2048) != 0) {
                textFlags |= 65792;
            }

            this.description = new RichText("", null, 2, -1, textFlags);
            if (ResourceConfig.reduceImageWidgetSize) {
                this.description.setMargins(-1, -1, 0, 0);
            }
        }

        this.cells = cells;
        this.cellLabels = cellLabels;
        this.itemValues = itemValues;
        this.itemObjects = itemObjects;
        this.nextLabel = nextLabel;
        this.nextValue = nextValue;
        this.nextData = nextData;
        this.prevLabel = prevLabel;
        this.prevValue = prevValue;
        this.itemCommands = itemCommands;
        this.linkCommandCode = linkCommandCode;
        // With both labels null flag 256 is set, so every check against mask 257 treats the grid
        // as having no links.
        if (this.nextLabel == null && this.prevLabel == null) {
            this.flags |= 256;
        }

        // The next/previous links take the indices right after the grid cells
        if ((this.flags & 257) == 0) {
            if (this.nextLabel != null && this.nextLabel.length() > 0) {
                ++this.linkCount;
                // Example: with 6 cells shown, nextIndex becomes 6.
                this.nextIndex = this.getScrollPos();
            }

            if (this.prevLabel != null && this.prevLabel.length() > 0) {
                ++this.linkCount;
                // With both links prevIndex is getScrollPos()+1, e.g. 7 for 6 cells; with only a
                // previous link linkCount is 1, so prevIndex takes getScrollPos() itself.
                this.prevIndex = this.getScrollPos() - 1 + this.linkCount;
            }
        }

        // Sized to the full cells array rather than the shown count, so getCellState and
        // toggleCell accept any cell index.
        this.cellStates = new byte[this.cells.length];
    }

    /**
     * Calls setBounds with the unchanged bounds after init so the new cells get their maximum
     * sizes; the description is measured again only if setBounds sees a size change or a pending
     * layout.
     */
    public final void setContent(int columns, int rows, GridCell[] cells, String[] cellLabels, int[] itemValues,
            Object[] itemObjects, String nextLabel, int nextValue, Object nextData, String prevLabel, int prevValue,
            int reserved, Object[] itemCommands, int linkCommandCode, int reservedFlags, int flags) {
        this.init(columns, rows, cells, cellLabels, itemValues, itemObjects, nextLabel, nextValue, nextData, prevLabel,
                prevValue, itemCommands, linkCommandCode, flags);
        this.invalidate();
        this.setBounds(this.posX, this.posY, this.width, this.height);
    }

    public final void paint(Graphics graphics) {
        // With flag 64 the selection is cleared on every paint, so no cell or link is drawn as
        // selected.
        if ((this.flags & 64) == 64) {
            this.paintHighlight(graphics);
            this.selectedIndex = -1;
        }

        // y tracks the top of each section in the component's own coordinates as paint moves down.
        int y = POS;
        if ((this.flags & 128) == 128) {
            String titleText = TextRenderer.ellipsize(this.title, this.width + POS * 2, 2);
            TextRenderer.drawText(titleText, 2, TextRenderer.getColor(2), POS, y, graphics);
            y += TextRenderer.getLineHeight(2) + POS;
        }

        // All rows*columns slots get rectangles, so slots past the last cell still get the
        // placeholder fill.
        Object[] rects = this.buildItemRects(true);
        // Example: a 60 pixel cell with a 50 pixel image gives an inset of 5 on each side.
        int inset = (this.cellWidth - this.imageWidth) / 2;

        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                int index = col + row * this.columns;
                int[] rect = (int[]) rects[index];
                // buildItemRects adds baseY to the tops, so subtracting it gives a position inside
                // the component.
                int cellY = rect[0] - this.baseY;
                int cellX = rect[2];
                // The frame marks a focused cell only; link focus is framed in the link row.
                if (this.highlighted && index < this.getScrollPos() && this.selectedIndex == index) {
                    GameCanvas.drawSkinFrame(graphics, cellX, cellY, this.cellWidth, this.cellHeight, 1111);
                }

                graphics.setColor(ResourceConfig.loadingTilesColor);
                // Placeholder fill drawn under every slot, including slots with no cell.
                graphics.fillRect(cellX + inset, cellY + inset, this.imageWidth, this.imageHeight);
                if (this.cells != null && this.cells.length > index) {
                    GridCell cell = this.cells[index];
                    // The exact value 2 wins over bit 1, so state 2 shows the arrow and state 3
                    // shows the check.
                    if (this.cellStates[index] != 0) {
                        if (this.cellStates[index] == 2) {
                            cell.setOverlay(arrowUpIcon, 0);
                        } else if ((this.cellStates[index] & 1) != 0) {
                            cell.setOverlay(checkIcon, 0);
                        }
                    }

                    cell.draw(graphics, cellX + inset, cellY + inset, this.highlighted && this.selectedIndex == index);
                    // Clearing the overlay right after drawing keeps a cell whose state was reset
                    // from showing its old icon next time.
                    cell.setOverlay(null, 0);
                }
            }

            y += this.cellHeight;
        }

        if (!ResourceConfig.reduceImageWidgetSize) {
            y += POS;
        }

        if ((this.flags & 1) == 0) {
            // The link row is one text line plus POS high, plus a glyph gap when the special
            // locale is active.
            int linkHeight = POS + TextRenderer.getLineHeight(0);
            if (TextRenderer.isSpecialLocaleActive()) {
                linkHeight += TextRenderer.getGlyphGap(0);
            }

            // The next link's frame takes the right half when a previous link shares the row,
            // otherwise the full width; the previous link's frame takes the left half.
            if (this.highlighted && this.selectedIndex == this.nextIndex) {
                if (this.prevLabel != null && this.prevLabel.length() != 0) {
                    int halfWidth = this.width / 2;
                    GameCanvas.drawSkinFrame(graphics, halfWidth, y, halfWidth, linkHeight, 1111);
                } else {
                    GameCanvas.drawSkinFrame(graphics, 0, y, this.width, linkHeight, 1111);
                }
            } else if (this.highlighted && this.selectedIndex == this.prevIndex) {
                if (this.nextLabel != null && this.nextLabel.length() != 0) {
                    GameCanvas.drawSkinFrame(graphics, 0, y, this.width / 2, linkHeight, 1111);
                } else {
                    GameCanvas.drawSkinFrame(graphics, 0, y, this.width, linkHeight, 1111);
                }
            }

            // With flag 8 and a focused cell, that cell's label replaces both links in this row.
            if (this.highlighted && this.selectedIndex >= 0 && this.selectedIndex < this.getScrollPos() && (this.flags & 8) != 0) {
                if (this.cellLabels[this.selectedIndex] != null) {
                    String labelText = TextRenderer.ellipsize(this.cellLabels[this.selectedIndex], this.width - 2 * POS, 0);
                    TextRenderer.drawText(labelText, 0, TextRenderer.getColor(0), POS, y, graphics);
                }
            } else {
                String prevText = this.prevLabel != null && this.prevLabel.length() != 0 ? this.prevLabel : null;
                String nextText = this.nextLabel != null && this.nextLabel.length() != 0 ? this.nextLabel : null;
                // Flag 512 shows only the next label, as plain style 2 text without arrows.
                if ((this.flags & 512) != 0) {
                    if (nextText != null) {
                        String shownText = TextRenderer.ellipsize(nextText, this.width - 2 * POS, 2);
                        TextRenderer.drawText(shownText, 2, TextRenderer.getColor(2), POS, y, graphics);
                    }
                } else {
                    // Rounds the vertical centring of the triangle icons: a 20 pixel row and an 11
                    // pixel icon give 9 / 2.0 + 0.5 = 5.
                    int iconOffset = (int) ((linkHeight - leftTriangleIcon.getHeight()) / 2.0 + 0.5);
                    if (prevText != null) {
                        // Each label may use half the width when both links are shown, less
                        // padding and its icon.
                        prevText = TextRenderer.ellipsize(prevText, (nextText == null ? this.width : this.width / 2)
                                - 2 * POS - leftTriangleIcon.getWidth(), 0);
                        leftTriangleIcon.draw(graphics, 0, y + iconOffset, false);
                        TextRenderer.drawText(prevText, 0, TextRenderer.getColor(0), 2 * POS
                                + leftTriangleIcon.getWidth(), y + iconOffset, graphics);
                    }

                    if (nextText != null) {
                        String shownText = TextRenderer.ellipsize(nextText, (prevText == null ? this.width : this.width / 2)
                                - 2 * POS - rightTriangleIcon.getWidth(), 0);
                        rightTriangleIcon.draw(graphics, this.width - POS - rightTriangleIcon.getWidth(),
                                y + iconOffset, false);
                        // The next label is right-aligned against its arrow by subtracting its
                        // measured width from the right edge.
                        TextRenderer.drawText(shownText, 0, TextRenderer.getColor(0), this.width
                                - 2 * POS - TextRenderer.measureText(shownText, 0) - rightTriangleIcon.getWidth(),
                                y + iconOffset, graphics);
                    }
                }
            }

            y += linkHeight;
        }

        // The separator is drawn whenever the description is enabled, even when a link has the
        // focus and the text is hidden.
        if ((this.flags & 2) == 0) {
            graphics.setColor(ResourceConfig.separatorColor);
            graphics.fillRect(0, y, this.width, 1);
            int descriptionY = y + POS;
            boolean showDescription = false;
            // Flag 16 always shows the description with its fixed text; otherwise it shows only
            // while the focus is on something other than a link.
            if ((this.flags & 16) == 16) {
                showDescription = true;
            } else if (this.highlighted && this.selectedIndex != this.nextIndex
                    && this.selectedIndex != this.prevIndex) {
                showDescription = true;
            }

            if (showDescription) {
                // Loads the focused cell's label; a null label keeps whatever text the description
                // last held.
                if ((this.flags & 16) == 0 && this.selectedIndex >= 0 && (this.flags & 8) == 0) {
                    this.description.posY = this.description.baseY;
                    if (this.cellLabels[this.selectedIndex] != null) {
                        this.description.setContent(this.cellLabels[this.selectedIndex], null);
                    }

                    // Reapplies descriptionHeight so the new text is laid out in the space
                    // setBounds reserved.
                    this.description.setBounds(this.description.posX, this.description.posY, this.description.width, this.descriptionHeight);
                }

                // Places the description below the separator, converting from this grid's base
                // offset to the description's.
                this.description.posY = this.posY + descriptionY + POS + this.description.baseY - this.baseY;
                // Graphics.translate is relative, so subtracting the current translation moves the
                // origin to the description's absolute position.
                graphics.translate(this.description.posX - graphics.getTranslateX(), this.description.posY - graphics.getTranslateY());
                this.description.paint(graphics);
            }
        }

    }

    /**
     * Always returns false and keeps no focus state.
     */
    public final boolean onFocusChanged(boolean focused) {
        return false;
    }

    public final void onDeleteKey() {
    }

    /**
     * Sums the sections paint draws. Example with POS 2, two rows of 60, no title, a 16 pixel line
     * and a 40 pixel description without halfSpaceAfterCluster: 2+120+2+18+6+40 = 188.
     */
    public final int getPreferredHeight() {
        int height = POS + this.rows * this.cellHeight;
        if (!ResourceConfig.reduceImageWidgetSize) {
            height += POS;
        }

        if ((this.flags & 128) == 128) {
            height += TextRenderer.getLineHeight(2) + POS;
        }

        if ((this.flags & 1) == 0) {
            height += TextRenderer.getLineHeight(0) + POS;
        }

        if ((this.flags & 2) == 0) {
            if (ResourceConfig.halfSpaceAfterCluster) {
                height += POS * 2 + this.descriptionHeight;
            } else {
                height += POS * 3 + this.descriptionHeight;
            }
        }

        return height;
    }

    /**
     * Only marks the layout stale; the description is measured in the next setBounds call.
     */
    public final void layout() {
        if (this.description != null) {
            this.description.layout();
        }

        this.relayoutPending = true;
    }

    public final void setBounds(int x, int y, int newWidth, int newHeight) {
        // getNoSpacing is added before any comparison, so the stored height includes it.
        newHeight += TextRenderer.getNoSpacing();

        // Caps every cell at the image size so it fits the inset area paint gives it.
        if (this.cells != null && this.cells.length != 0) {
            for (int i = 0; i < this.cells.length; ++i) {
                this.cells[i].maxHeight = this.imageHeight;
                this.cells[i].maxWidth = this.imageWidth;
            }
        }

        // Zero width or height skips all measurement, as does a call where only the position
        // changed and no layout is pending.
        if (newWidth != 0 && newHeight != 0) {
            if (this.lastWidth != newWidth || this.height != newHeight || this.relayoutPending) {
                super.setBounds(x, y, newWidth, newHeight);
                if ((this.flags & 2) == 0) {
                    // Reserve room for the tallest cell description
                    int maxHeight = 0;
                    if ((this.flags & 16) == 0) {
                        // With flag 8 labels go to the link row, so no description height is
                        // reserved and maxHeight stays 0.
                        if ((this.flags & 8) == 0 && this.cellLabels != null) {
                            // Measures each label, last to first, in a description given a 10000
                            // pixel height, keeping the tallest; the update takes the maximum
                            // after every pass, and a null label re-measures the previous text.
                            for (int i = this.cellLabels.length; i-- > 0; maxHeight = Math.max(maxHeight, this.description.getPreferredHeight())) {
                                if (this.cellLabels[i] != null) {
                                    this.description.setContent(this.cellLabels[i], null);
                                }

                                this.description.setBounds(x, y, newWidth, 10000);
                            }
                        }
                    } else {
                        // Flag 16 reserves exactly the height of the fixed description text.
                        this.description.setBounds(x, y, newWidth, 10000);
                        maxHeight = Math.max(0, this.description.getPreferredHeight());
                    }

                    this.descriptionHeight = maxHeight;
                    // After the loop the description holds the first label's text, unless that
                    // label is null.
                    this.description.setBounds(x, y, newWidth, this.descriptionHeight);
                }

                this.lastWidth = newWidth;
                this.relayoutPending = false;
            }
        }
    }

    /**
     * Lists own commands first, then the superclass's. A selected cell with codes in itemCommands
     * gets one command per code in place of OK, flag 64 uses menuCommand, and no selection gives
     * no own command. Example: two codes and one inherited command give three entries, the
     * inherited one last.
     */
    public final Command[] getCommands2() {
        Command command = this.selectedIndex == -1 ? null : okCommand;
        Command[] cellCommands = null;
        if ((this.flags & 64) == 64) {
            command = this.menuCommand;
        } else if (this.selectedIndex >= 0) {
            if (this.itemCommands != null && this.itemCommands.length > this.selectedIndex && this.itemCommands[this.selectedIndex] != null) {
                int[] codes = (int[]) this.itemCommands[this.selectedIndex];
                cellCommands = new Command[codes.length];
                int i = codes.length;

                while (i-- > 0) {
                    // Codes whose bits 16 to 19 equal 1 (mask 0xF0000, value 0x10000) are built
                    // with priority 0 as GlyphCommand; others come from a plain code lookup.
                    if ((codes[i] & 983040) == 65536) {
                        cellCommands[i] = (GlyphCommand) BaseScreen.commandWithPriority(codes[i], 0);
                    } else {
                        cellCommands[i] = BaseScreen.commandForCode(codes[i]);
                    }
                }
            }
        } else if ((this.selectedIndex == this.nextIndex || this.selectedIndex == this.prevIndex) && this.linkCommandCode != -1) {
            // When this branch matches a link index, bit 0x10000 is set on linkCommandCode before
            // lookup.
            command = BaseScreen.commandForCode(this.linkCommandCode | 65536);
        }

        Command[] inherited = super.getCommands2();
        int inheritedCount = inherited == null ? 0 : inherited.length;
        // One per cell command, otherwise 1 or 0 for the single command.
        int ownCount;
        if (cellCommands == null) {
            ownCount = command != null ? 1 : 0;
        } else {
            ownCount = cellCommands.length;
        }

        Command[] result = new Command[ownCount + inheritedCount];
        if (cellCommands == null && command != null) {
            result[0] = command;
        } else if (ownCount != 0) {
            System.arraycopy(cellCommands, 0, result, 0, ownCount);
        }

        if (inheritedCount != 0) {
            System.arraycopy(inherited, 0, result, ownCount, inheritedCount);
        }

        return result;
    }

    /**
     * Without its own listener, OK commands go to a ScrollContainer parent's containerListener
     * with this grid, and other commands go to the parent's commandListener; without a parent
     * nothing happens.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.commandListener != null) {
            super.commandAction(command, displayable);
        } else {
            UiComponent parent = this.getParent();
            if (parent != null) {
                if (command.getCommandType() == 4) {
                    ScrollContainer container;
                    Handler handler;
                    if (parent instanceof ScrollContainer && (handler = (container = (ScrollContainer) parent).containerListener) != null) {
                        handler.accepts(container, this);
                    }
                } else {
                    parent.commandListener.commandAction(command, displayable);
                }
            }

        }
    }

    /**
     * Value of the selection: itemValues for a cell, nextValue or prevValue for a link, otherwise
     * the superclass value.
     */
    public final int getNumber() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.getScrollPos()) {
            return this.itemValues[this.selectedIndex];
        } else if (this.selectedIndex == this.nextIndex) {
            return this.nextValue;
        } else {
            return this.selectedIndex == this.prevIndex ? this.prevValue : super.getNumber();
        }
    }

    /**
     * Like getNumber, but a selected previous link has no data of its own and falls to the
     * superclass.
     */
    public final Object getData() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.getScrollPos()) {
            return this.itemObjects[this.selectedIndex];
        } else {
            return this.selectedIndex == this.nextIndex ? this.nextData : super.getData();
        }
    }

    /**
     * Returns null for an out-of-range index or when no itemObjects were given.
     */
    public final Object getItem(int index) {
        return this.itemObjects != null && index >= 0 && index < this.itemObjects.length ? this.itemObjects[index] : null;
    }

    /**
     * Out-of-range indices read as state 0, unchecked.
     */
    public final byte getCellState(int index) {
        return index >= 0 && index < this.cellStates.length ? this.cellStates[index] : 0;
    }

    /**
     * Allocates itemCommands on first use with one slot per cell; indices outside the cells are
     * ignored.
     */
    public final void setItemCommands(int index, int[] codes) {
        if (index >= 0 && index < this.cellStates.length) {
            if (this.itemCommands == null) {
                this.itemCommands = new Object[this.cellStates.length];
            }

            this.itemCommands[index] = codes;
        }

    }

    public final GridCell getCell(int index) {
        return index >= 0 && index < this.cells.length ? this.cells[index] : null;
    }

    /**
     * Flips only bit 1, so state 2 becomes 3 and back, keeping the arrow value.
     */
    public final void toggleCell(int index) {
        if (index >= 0 && index < this.cellStates.length) {
            if ((this.cellStates[index] & 1) == 0) {
                this.cellStates[index] |= 1;
            } else {
                this.cellStates[index] &= ~1;
            }
        }

    }

    /**
     * Counts cells with bit 1 set, including cells past the shown rows*columns.
     */
    public final int countSelected() {
        int count = 0;
        if (this.cellStates != null) {
            for (int i = 0; i < this.cellStates.length; ++i) {
                if ((this.cellStates[i] & 1) != 0) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Resets every cell, including cells beyond the shown slots.
     */
    public final void onShow3() {
        if (this.cells != null) {
            for (int i = 0; i < this.cells.length; ++i) {
                this.cells[i].reset();
            }
        }

    }

    /**
     * Returns the cells array itself, so changes by the caller show in the grid.
     */
    public final Object[] getExtras() {
        return this.cells;
    }

    /**
     * Rectangles for existing cells plus the link areas, without padding slots.
     */
    public final Object[] saveState() {
        return this.buildItemRects(false);
    }

    // Each entry is {top, bottom, left, right, -1, index, -1}, cells first, then the link areas
    private Object[] buildItemRects(boolean allSlots) {
        // allSlots counts every grid slot, otherwise only existing cells up to rows*columns; a 3
        // by 2 grid with 4 cells gives 6 or 4.
        int cellCount = allSlots ? this.rows * this.columns : Math.min(this.cells == null ? 0 : this.cells.length, this.rows * this.columns);
        if (cellCount <= 0) {
            return new Object[0];
        } else {
            Object[] rects = new Object[cellCount + this.linkCount];
            // Tops are absolute, offset by baseY, and start below the title when flag 128 is set.
            int cellY = this.baseY + POS;
            if ((this.flags & 128) == 128) {
                cellY += TextRenderer.getLineHeight(2) + POS;
            }

            int cellX = 0;
            // Spreads leftover width as equal gaps between columns: width 240 with three 60 pixel
            // cells gives floor(60 / 2) = 30.
            int spaceX = (int) Math.floor((double) (this.width - this.columns * this.cellWidth) / (this.columns - 1));
            // Flag 1024 removes the gaps and centres the block; the same numbers give a left
            // offset of 30.
            if ((this.flags & 1024) == 1024 && spaceX > 0) {
                spaceX = 0;
                cellX = (int) Math.floor((this.width - this.columns * this.cellWidth) / 2.0);
            }

            for (int row = 0; row < this.rows; ++row) {
                int x = cellX;
                for (int col = 0; col < this.columns; ++col) {
                    int idx = col + row * this.columns;
                    // Stops a row once the slot count is reached, leaving later entries null.
                    if (idx >= cellCount) {
                        break;
                    }

                    if (col > 0 && spaceX != 0) {
                        x += spaceX;
                    }

                    int h = this.cellHeight;
                    // With flag 8 each cell rectangle extends one text line plus padding downward,
                    // while rows still advance by cellHeight only.
                    if ((this.flags & 8) == 8) {
                        h += TextRenderer.getLineHeight(0) + 2 * POS;
                    }

                    rects[idx] = new int[]{cellY, cellY + h, x, x + this.cellWidth, -1, idx, -1};
                    x += this.cellWidth;
                }
                cellY += this.cellHeight;
            }

            if (!ResourceConfig.reduceImageWidgetSize) {
                cellY += POS;
            }

            // Link rectangles follow the cells at cellCount and cellCount+1, the same order as
            // nextIndex and prevIndex when both exist: next on the right half, previous on the
            // left.
            if (this.linkCount > 0 && (this.flags & 257) == 0) {
                int h = TextRenderer.getLineHeight(0) + POS;
                boolean hasNext = this.nextLabel != null && this.nextLabel.length() != 0;
                boolean hasPrev = this.prevLabel != null && this.prevLabel.length() != 0;
                if (hasNext && hasPrev) {
                    rects[cellCount] = new int[]{cellY, cellY + h, this.width / 2, this.width - POS, -1, cellCount, -1};
                    rects[cellCount + 1] = new int[]{cellY, cellY + h, POS, this.width / 2, -1,
                        cellCount + 1, -1};
                } else {
                    // A single link spans the width between the POS margins.
                    rects[cellCount] = new int[]{cellY, cellY + h, POS, this.width - POS, -1, cellCount, -1};
                }
            }

            return rects;
        }
    }

    /**
     * Number of cells shown, which is also the first link index.
     */
    public final int getScrollPos() {
        return Math.min(this.cells == null ? 0 : this.cells.length, this.rows * this.columns);
    }

    /**
     * Either applies a pending selection once, checked against cells and links, or moves to the
     * given index; an index that is neither a cell nor an enabled link leaves the selection as it
     * was.
     */
    public final void onSelect(int index) {
        int lastCell;
        if (this.pendingSelection != -1) {
            lastCell = Math.min(this.cells == null ? 0 : this.cells.length, this.rows * this.columns) - 1;
            // A pending index that is neither a cell nor an enabled link clears the selection;
            // this path requests no repaint.
            if (this.pendingSelection >= 0 && this.pendingSelection <= lastCell) {
                this.selectedIndex = this.pendingSelection;
            } else if (this.pendingSelection == this.nextIndex && (this.flags & 257) == 0) {
                this.selectedIndex = this.nextIndex;
            } else if (this.pendingSelection == this.prevIndex && (this.flags & 257) == 0 && this.prevLabel != null) {
                this.selectedIndex = this.prevIndex;
            } else {
                this.selectedIndex = -1;
            }

            this.pendingSelection = -1;
        } else {
            if ((this.flags & 257) == 0) {
                // Maps the first slot after the cells to the next link or, with only a previous
                // link, to prevIndex; with 6 cells and only a previous link, index 6 becomes
                // prevIndex 6.
                if (this.nextLabel != null && this.nextLabel.length() > 0) {
                    if (index == this.getScrollPos()) {
                        index = this.nextIndex;
                    }
                } else if (this.prevLabel != null && this.prevLabel.length() > 0) {
                    lastCell = this.getScrollPos() - 1 + this.linkCount;
                    if (index == lastCell) {
                        index = this.prevIndex;
                    }
                }
            }

            if (index >= 0 && index < this.getScrollPos()) {
                this.selectedIndex = index;
                // The menu is marked dirty because getCommands2 depends on the selection.
                GameCanvas.getInstance().markMenuDirty();
                GameCanvas.getInstance().requestPaint(this);
            } else if ((index == this.nextIndex || index == this.prevIndex) && (this.flags & 257) == 0) {
                this.selectedIndex = index;
                GameCanvas.getInstance().markMenuDirty();
                GameCanvas.getInstance().requestPaint(this);
            }
        }

    }

    public final int getSelection() {
        return this.selectedIndex;
    }

    /**
     * Returns the index reached from index by a move, or -1 when there is no target. Directions 1,
     * 6, 2 and 5 match the MIDP Canvas game actions UP, DOWN, LEFT and RIGHT.
     */
    public final int findIndexAt(int index, int direction) {
        // With two-way navigation up acts as left and down as right, so vertical keys step through
        // the cells one by one.
        if (AppConfig.TwoWayNavigation) {
            if (direction == 1) {
                direction = 2;
            } else if (direction == 6) {
                direction = 5;
            }
        }

        int cellCount;
        int row;
        if (index < (cellCount = this.getScrollPos())) {
            if (direction == 6) {
                row = index / this.columns;
                if (row < this.rows - 1) {
                    // Down moves one row but not past the last cell: with 3 columns and 5 cells,
                    // index 2 goes to min(5, 4) = 4.
                    return Math.min(index + this.columns, cellCount - 1);
                }

                // From the bottom row, down selects the last cell and returns -1.
                this.selectedIndex = cellCount - 1;
                return -1;
            }

            if (direction == 1) {
                row = index / this.columns;
                if (row > 0) {
                    return index - this.columns;
                }

                row = index / this.columns;
                if (row == 0) {
                    // From the top row, up selects the first cell and returns -1.
                    this.selectedIndex = 0;
                    return -1;
                }
            }

            if (direction == 2 && index > 0) {
                return index - 1;
            }

            // Right from the last cell returns getScrollPos(), the slot taken by the first link.
            if (direction == 5 && index < this.getScrollPos()) {
                return index + 1;
            }
        }

        if (direction == 2) {
            // Left from the next link goes to the previous link when it exists, otherwise back to
            // the last cell.
            if (index == this.nextIndex) {
                return this.prevLabel != null && this.prevLabel.length() > 0 && (this.flags & 257) == 0 ? this.prevIndex
                        : cellCount - 1;
            }

            if (index == this.prevIndex && this.prevLabel != null && this.prevLabel.length() > 0) {
                return cellCount - 1;
            }
        } else {
            // Up from the previous link goes to the first cell of the bottom row, e.g. 3 for two
            // rows of 3.
            if (index == this.prevIndex && direction == 1) {
                return (this.rows - 1) * this.columns;
            }

            if (direction == 6 && index == this.nextIndex && this.prevLabel != null && this.prevLabel.length() > 0 && (this.flags & 257) == 0) {
                return -1;
            }

            // Right from the previous link goes to the next link.
            if (direction == 5 && index == this.prevIndex && this.nextLabel != null && this.nextLabel.length() > 0 && (this.flags & 257) == 0) {
                return this.nextIndex;
            }
        }

        return -1;
    }
}
