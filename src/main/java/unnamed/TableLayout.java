/*
 * Lays out child components side by side as the columns of one row. setBounds resolves each column
 * width, sets the row height from the tallest child, and aligns each child inside its cell. In
 * interactive modes it also builds the list of selectable cells and their hit rectangles. paint
 * draws the background, the frame and the focus highlight, then each child at its own position.
 * findIndexAt and onSelect move focus through the selectable cells. Commands, number and data come
 * from the focused cell when one is selected.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class TableLayout extends UiComponent {
	public int[] cellFlags;
	public UiComponent[] cells;
	public int[] cellWidths;
	public int[] resolvedWidths;
	public int[][] scrollRegions;
	private int[] cellOffsets;
	public int columnCount;
	public int columnGap;
	public int backgroundColor;
	public int contentHeight;
	public int layoutFlags;
	public int focusIndex = -1;
	public int[] visibleIndexMap;
	public int visibleCount;
	public int[][] cellBounds;
	public Hashtable subCellMap = null;
	private int frameColor = ResourceConfig.gradientLineTopColor;
	private int frameShadowColor = ResourceConfig.gradientLineBottomColor;
	public int focusColor;
	private Command[] commands2;
	
	public TableLayout(int columns, int bg, int gap, int flags) {
		this.layoutFlags = flags;
		this.columnCount = columns;
		this.backgroundColor = bg;
		this.focusColor = 0;
		this.cellFlags = new int[columns];
		this.cellWidths = new int[columns];
		this.resolvedWidths = new int[columns];
		this.cellOffsets = new int[columns];
		this.cellBounds = new int[columns][];
		this.columnGap = gap;
		// Every column slot must be filled through setCell before setBounds or paint run, because
		// both call methods on each child without null checks.
		this.children = new UiComponent[columns];
		this.childCount = columns;
	}


 	/**
 	 * Vertical alignment bits are 448 and default to 64 (top). Horizontal bits are 56 and default
 	 * to 8 (left). A width of -1 stretches the column and -2 uses the child's preferred width.
 	 */
 	public final void setCell(int col, UiComponent comp, int alignment, int width) {
		comp.setParent(this);
		this.children[col] = comp;
		
		if ((alignment & 448) == 0) {
			alignment |= 64;
		}
		
		if ((alignment & 56) == 0) {
			alignment |= 8;
		}
		
		this.cellFlags[col] = alignment;
		this.cellWidths[col] = width;
	}

	
	public final void paint(Graphics g) {
		if(backgroundColor != -1){
		g.setColor(backgroundColor);
		g.fillRect(0, 0, this.width, this.height);
		}
		UiComponent parent = this.getParent();
		
		// The gradient frame shows only when neither this table nor its parent is highlighted.
		if(!this.highlighted && (layoutFlags & 32) != 0 && (parent == null || !parent.highlighted))
		{
			GameCanvas.fillGradientRect(g, frameColor, frameShadowColor, -1, -1, 0, 0, width, height);
		}
		
		if (super.highlighted) {
			if(isInteractiveMode())
			{
				// In vertical-scroll mode the highlight covers the focused cell's rectangle. It
				// also covers every column listed in subCellMap under that cell's column index.
				if(isVerticalScroll() && focusIndex != -1)
				{
					int cell = this.visibleIndexMap[focusIndex];
					
					GameCanvas.drawSkinFrame(g,cellBounds[cell][0],cellBounds[cell][1],cellBounds[cell][2],cellBounds[cell][3],(short) 0x457);
					
					if (this.subCellMap != null) {
						int[] subCells;
						if ((subCells = (int[]) this.subCellMap.get(new Integer(cell))) != null) {
							for (int k = 0; k < subCells.length; k++) {
								cell = subCells[k];
								
								GameCanvas.drawSkinFrame(g,cellBounds[cell][0],cellBounds[cell][1],cellBounds[cell][2],cellBounds[cell][3], (short) 0x457);
							}
						}
					}
				}
			}
			else if ((layoutFlags & 16) == 16) {
				// Flag 16 fills the whole table with the selection colour. Without it, a skin
				// frame is drawn around the table.
				g.setColor(ResourceConfig.optionsSelectionColor);
				g.fillRect(0, 0, this.width, this.height);
			}
			else
			{
				GameCanvas.drawSkinFrame(g, 0, 0, width, height, (short) 0x457);
			}
		}
		
		
		boolean drawGrid = (this.layoutFlags & 128) == 128;
		
		for ( int i = 0; i < columnCount; i++ )
		{
			if ( drawGrid )
			{
				// Grid lines are drawn from the table's origin. Translating by the difference sets
				// the origin to an absolute position whatever the current translation is.
				g.translate(this.posX - g.getTranslateX(),this.posY - g.getTranslateY());
				g.setColor(focusColor);
				
				g.drawRect(cellBounds[i][0], cellBounds[i][1], cellBounds[i][2] - 1, cellBounds[i][3] - 1);
			}
			
			UiComponent child;
			if ((child = getChild(i)) != null)
			{
				// Child y positions are rebuilt from the stored vertical offsets, so a moved table
				// repositions its children when it paints.
				child.posY = this.posY + this.cellOffsets[i];
				g.translate(child.posX - g.getTranslateX(), child.posY - g.getTranslateY());
				child.paint(g);
			}
		}
		
	}
	
	public final boolean onFocusChanged(boolean focused) {
		return false;
	}

	public final void onDeleteKey() {
	}

	
	/**
	 * Flag 128 aligns to the bottom and 256 centres between the insets. Any other value keeps the
	 * child at the top inset.
	 */
	private int alignY(int childHeight, int rowHeight, int flags) {
		if ((flags & 128) != 0)
		return rowHeight - this.paddingBottom - childHeight;
		else if ((flags & 256) != 0)
		return  paddingRight + (rowHeight - this.paddingBottom - this.paddingRight - childHeight) / 2; 
		else return this.paddingRight; 
	
		
	}
	
	/**
	 * Flag 16 aligns right, 32 centres, and anything else aligns left.
	 */
	private static int alignX(int startX, int innerWidth, int cellWidth, int flags) {
		if ((flags & 16) != 0)
		return startX + cellWidth - innerWidth;
		else if ((flags & 32) != 0)
		 return  startX + (cellWidth - innerWidth) / 2;
		else
		return startX;
		
	}

	
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		
		int maxHeight = 0;
		// Fixed and preferred-width columns are subtracted first, each with one gap. For example,
		// a width of 200 with gap 4 and widths {50, -1, -1} leaves 146. That gives each stretch
		// column (146 - 8) / 2 = 69.
		int remainingWidth = width - paddingLeft - paddingTop;
		int stretchCols = 0;

		visibleCount = 0;
		
		for (int i = 0; i < columnCount; i++) {
			if (cellWidths[i] == -1) {
				stretchCols++;
			} else {
				UiComponent child = getChild(i);
				int w;
				if ((w = cellWidths[i]) == -2) {
					w = child.getPreferredWidth();
				}

				resolvedWidths[i] = w;
				remainingWidth -= (w + columnGap);
				// Children are given a 5000-pixel height before their preferred heights are read.
				child.setBounds(0, 0, w, 5000);
			}
		}
		if (stretchCols > 0) {
			int colWidth = (remainingWidth - stretchCols * columnGap)
					/ stretchCols;
			for (int i = 0; i < columnCount; i++) {

				if (cellWidths[i] == -1) {
					resolvedWidths[i] = colWidth;
					getChild(i).setBounds(0, 0, colWidth, 5000);
				}
			}
		}
		for (int j = 0; j < columnCount; j++) {
			if (isCellVisible(j)) {
				visibleCount++;
			}
			int h;
			if ((h = getChild(j).getPreferredHeight()) > maxHeight) {
				maxHeight = h;
			}
		}
		
		contentHeight = paddingRight + paddingBottom + maxHeight;
		
		// Outside interactive modes no cell is selectable. The selection arrays are then not
		// rebuilt.
		if(!isInteractiveMode()) 
		{
			visibleCount = 0;
		}
		
		
		if(visibleCount > 0)
		{
			scrollRegions = new int[visibleCount][];
			cells = new UiComponent[visibleCount];
			visibleIndexMap = new int[visibleCount];
		}
		
		int visibleIndex = 0;
		int cellX = paddingLeft;
		boolean visible;
		
		for(int col = 0 ; col < columnCount ; col++)
		{
			UiComponent child;
			int childHeight = (child = getChild(col)).getPreferredHeight();
			int offsetY = alignY(childHeight, contentHeight, cellFlags[col]);
			int cellWidth = resolvedWidths[col];
			
			// Both width arguments are the resolved column width, so the horizontal offset works
			// out to cellX here.
			int offsetX = alignX(cellX, cellWidth, this.resolvedWidths[col], cellFlags[col]);
			
			cellOffsets[col] = offsetY;
			child.setBounds(posX + offsetX, posY + offsetY, cellWidth, childHeight);
			cellBounds[col] = new int[]{cellX,paddingRight,resolvedWidths[col],maxHeight};
			
			visible = visibleCount > 0 && isCellVisible(col);
			
			if(visible)
			{
				if(isVerticalScroll())
				{
					cells[visibleIndex] = child;
					// Each region holds top, bottom, left and right, then -1, the visible index
					// and -1. Vertical-scroll regions span the full row height at the cell's
					// column. Other regions use the child's own rectangle.
					scrollRegions[visibleIndex] = new int[]{this.posY + this.paddingRight, this.posY + this.paddingRight + maxHeight, this.posX + cellX, this.posX + cellX + resolvedWidths[col], -1, visibleIndex, -1};
				}
				else
				{
					cells[visibleIndex] = child;
					scrollRegions[visibleIndex] = new int[]{child.baseY,child.baseY + childHeight, child.posX, child.posX + child.width, -1, visibleIndex , -1};
				}
				visibleIndexMap[visibleIndex] = col;
				visibleIndex++;
			}
			
			cellX += this.columnGap + resolvedWidths[col];
		}

	}

	
	
	public final int getPreferredHeight() {
		return this.contentHeight;
	}

	public final boolean isFocusable() {
		return (this.layoutFlags & 7) != 0;
	}

	public final int getScrollPos() {
		return this.visibleCount;
	}
		
	
	/**
	 * Key 2 moves back and key 5 moves forward through the visible cells. Other keys, and moves
	 * past either end, return -1. For example, with three cells, index 2 and key 5 give -1.
	 */
	public final int findIndexAt(int index, int keyCode) {
		if (visibleCount == 0) {
			return -1;
		} else {
			if (keyCode == 2) {
				if (index == 0) {
					return -1;
				}

				return index - 1;
			} else if (keyCode == 5) {
				if (index >= this.visibleCount - 1) {
					return -1;
				}

				return index + 1;
			} else {
				return -1;
			}
		}
	}

	public final int getSelection() {
		return this.focusIndex;
	}
	
	
	public final void setFrameColors(int topColor, int bottomColor) {
		this.frameShadowColor = bottomColor;
		this.frameColor = topColor;
	}
	
	public final boolean hasFrame() {
		return (this.layoutFlags & 32) != 0;
	}
	
	/**
	 * Highlighting moves between cells only in focus mode (flag 2). The index must be within the
	 * cells built by setBounds.
	 */
	public final void onSelect(int index) {
		if (this.focusIndex != -1 && isFocusMode()) {
			this.cells[this.focusIndex].unhighlight();
		}

		this.focusIndex = index;
		if (isFocusMode()) {
			this.cells[index].highlighted = true;
		}

	}

	
	public final void unhighlight() {
		super.unhighlight();
		if (this.visibleCount > 0)
			for (int i = 0; i < this.visibleCount; i++) {
				this.cells[i].unhighlight();
			}

	}
	
	private boolean isVerticalScroll() {
		return (this.layoutFlags & 4) != 0;
	}

	private boolean isFocusMode() {
		return (this.layoutFlags & 2) != 0;
	}

	private boolean isInteractiveMode() {
		return (this.layoutFlags & 6) != 0;
	}

	/**
	 * Vertical-scroll tables select cells flagged 512. Focus-mode tables select focusable
	 * children. Other tables select none.
	 */
	private boolean isCellVisible(int index) {
		if (this.isVerticalScroll())
			return (this.cellFlags[index] & 512) != 0;
		else
			return (this.layoutFlags & 2) != 0 ? this.getChild(index).isFocusable(): false;
	}

		
	public final Object[] saveState() {
		return this.scrollRegions;
	}
	
	public final Command[] getCommands2() {
		Command[] focusedCommands;
		// With flag 64, interactive mode and a focused cell, the cell's commands are used if it
		// has any. Otherwise the command from setCommand is used, then the inherited commands.
		return  (this.layoutFlags & 64) != 0 && this.isInteractiveMode() && this.focusIndex != -1 && (focusedCommands = this.cells[focusIndex].getCommands2()) != null ? this.cells[focusIndex].getCommands2() : (this.commands2 != null ? this.commands2 : super.getCommands2());
	}
	
	public final void setCommand(Command command) {
		if (command == null) {
			this.commands2 = null;
		} else {
			this.commands2 = new Command[] { command };
		}
	}
	
	public final int getNumber() {
		return  this.isInteractiveMode() && this.focusIndex != -1 ? this.cells[this.focusIndex].getNumber() : super.getNumber();
	}
	
	public final Object getData() {
		return  this.isInteractiveMode() && this.focusIndex != -1 ? this.cells[this.focusIndex].getData() : super.getData();
	}
}
