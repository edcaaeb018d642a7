/*
 * Stacks child components vertically in a scrolling viewport, with an optional header above them
 * and a scroll bar drawn either as a thumb track or as up/down arrows. setBounds drives layout: it
 * measures the header, runs layoutItems to give every child a baseY and to compute contentHeight
 * and the thumb size, then rebuildFocusList turns the focusable children into region arrays. Key
 * handling (onPress into moveFocus, pageScroll and the marker seeks) and pointer handling
 * (onHover, onLongPress, onDoubleTap) walk those regions and move the highlight with
 * activateRegion and releaseRegion. Painting turns each child's baseY into posY by subtracting
 * scrollOffset, so a change to scrollOffset only needs a repaint, not a relayout. The constructor
 * loads the shared static images, and commands can be deferred until the next setBounds turns them
 * into list items.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses inherited state: children with childCount as the number of slots in use, posX/posY as the
 * screen position, and each child's baseY as its laid-out y before scrolling, from which posY is
 * derived.
 */
public class ScrollContainer extends UiComponent {
   /**
    * Horizontal space kept free for the bar; starts at 4 and is replaced by loadImages with a
    * value that depends on whether the device has a pointer.
    */
   private static int scrollBarWidth;
   /**
    * Sentinel argument for the one-shot scroll check; restoreState compares by identity to tell it
    * apart from the repeat timer, which passes null.
    */
   public static final Object[] EMPTY;
   /**
    * Multi-tap state shared by registerKey and handleTextKey: last key code, how many times it was
    * pressed in a row, and when.
    */
   private int lastKeyCode;
   private int keyRepeatCount;
   private long lastKeyTime;
   /**
    * Rows of {key code, TokenTable index} searched by handleDigitKey; filled in the static
    * initializer.
    */
   private static int[][] keyMap;
   /**
    * Gap added before each child (except the first when skipFirstSpacing is set) and once more
    * after the last child.
    */
   private int itemSpacing;
   public int padding;
   /**
    * Index into children of the focused child, or -1; removeChild resets it when it falls out of
    * range.
    */
   public int focusIndex;
   /**
    * Height of the header plus extraHeight, or 0 with no header; children are placed and clipped
    * below this line.
    */
   public int contentTop;
   /**
    * Added to contentTop only when a header is present.
    */
   public int extraHeight;
   /**
    * Total laid-out child height including the trailing spacing; scrolling is needed when this
    * exceeds viewportHeight.
    */
   public int contentHeight;
   /**
    * Container height minus contentTop, i.e. the height available to children.
    */
   public int viewportHeight;
   /**
    * Pixels the content is scrolled up; most setters keep it within
    * 0..contentHeight-viewportHeight.
    */
   public int scrollOffset;
   public int thumbHeight;
   /**
    * Thumb top computed by updateThumb and read by hitZone and onHover.
    */
   private int thumbY;
   /**
    * Pointer distance from the thumb top at press time, so a thumb drag keeps the grab point under
    * the pointer.
    */
   private int dragOffset;
   /**
    * Scroll bar zone under the last press as returned by hitZone, or -1 when the press was on
    * content.
    */
   private int dragMode;
   /**
    * Region array under the last content press, or null.
    */
   private int[] dragTarget;
   /**
    * Counts addMarker calls; with two or more, LEFT/RIGHT key presses jump between marker
    * sections.
    */
   public int pressCount;
   public boolean scrollDisabled;
   public UiComponent header;
   public boolean needsScrollBar;
   /**
    * 0 draws a thumb track, 1 draws only up/down arrows.
    */
   public int scrollStyle;
   /**
    * Bit 2 makes moveFocus scroll just enough to reveal a region instead of one line at a time.
    */
   public int layoutFlags;
   public Handler containerListener;
   public boolean keyEventActive;
   public boolean forceFocus;
   public Object[] extraData;
   /**
    * Set on every paint and cleared by searchItems only when a search found nothing, so searches
    * repeat after repaints.
    */
   private boolean dirty;
   /**
    * Vector of int[7] focus regions rebuilt by rebuildFocusList; positions in it equal each
    * region's index slot.
    */
   public Vector layoutRegions;
   public boolean wrapAround;
   private boolean bottomAligned;
   private static Image scrollTopImage;
   private static Image scrollMiddleImage;
   private static Image scrollBottomImage;
   public static Image arrowDownDisabled;
   private static Image arrowDownEnabled;
   private static Image arrowUpDisabled;
   private static Image arrowUpEnabled;
   /**
    * Stays 0 on keypad devices, so the thumb arithmetic leaves no room for arrows there.
    */
   private static int arrowHeight;
   /**
    * Turned on by markScrolled; enables the next-page icon and the delayed indicator updates after
    * scrolling.
    */
   public boolean indicatorVisible;
   /**
    * Content-space y at which the next-page icon is centred.
    */
   private int indicatorY;
   public long lastScrollTime;
   /**
    * Id of the repeating scroll-bar timer started by onHover, -1 when none runs.
    */
   private int scrollTimerId;
   /**
    * Press position replayed by each repeat-timer tick.
    */
   private int pressX;
   private int pressY;
   private int lastDragY;
   /**
    * Set once a content drag exceeds the threshold; after that every pointer move scrolls and
    * release does not activate.
    */
   private boolean dragMoved;
   public boolean multiTapEnabled;
   public boolean alertMode;
   /**
    * Commands held back while deferCommands is set, turned into items by applyCommands.
    */
   private Command[] pendingCommands;
   private boolean commandsPending;
   public static boolean penStyle;
   public boolean deferCommands;
   public boolean skipFirstSpacing;
   private static boolean iconsLoaded;
   private static Image nextIcon;

   /**
    * Shared static setup: the next icon is retried on each call until IconLoader reports it ready,
    * while the image files load only once because iconsLoaded is set first.
    */
   private static void loadImages() {
      if(nextIcon == null) {
         GridCell icon;
         (icon = IconLoader.load("yicon://symbols/next", ResourceConfig.symbolSize, ResourceConfig.symbolSize)).ensureLoaded();
         Image image = icon.getImage();
         if(icon.isReady()) {
            nextIcon = image;
         }
      }

      if(!iconsLoaded) {
         iconsLoaded = true;
         // Pen images hold two frames side by side (normal and pressed), so one frame is half the
         // image width and the bar takes one frame plus 2 pixels.
         if(AppConfig.HasPointerDevice) {
            penStyle = true;
            scrollTopImage = GameCanvas.loadImage("pen_scth_top.png");
            scrollMiddleImage = GameCanvas.loadImage("pen_scth_middle.png");
            scrollBottomImage = GameCanvas.loadImage("pen_scth_bottom.png");
            arrowDownDisabled = GameCanvas.loadImage("pen_sc_bottom.png");
            arrowUpDisabled = GameCanvas.loadImage("pen_sc_top.png");
            arrowHeight = arrowDownDisabled.getHeight();
            scrollBarWidth = arrowDownDisabled.getWidth() / 2 + 2;
         } else {
            // Keypad devices take the configured bar width and leave arrowHeight at 0.
            scrollBarWidth = ResourceConfig.scrollBarWidth;
            scrollTopImage = GameCanvas.loadImage("scroll_top.png");
            scrollMiddleImage = GameCanvas.loadImage("scroll_middle.png");
            scrollBottomImage = GameCanvas.loadImage("scroll_bottom.png");
            arrowDownDisabled = GameCanvas.loadImage("frm_dropdown_arrow_down_disabled.png");
            arrowUpDisabled = GameCanvas.loadImage("frm_dropdown_arrow_up_disabled.png");
         }

         // The enabled arrows are used only by scroll style 1 and are loaded for both device
         // kinds.
         arrowDownEnabled = GameCanvas.loadImage("frm_dropdown_arrow_down_enabled.png");
         arrowUpEnabled = GameCanvas.loadImage("frm_dropdown_arrow_up_enabled.png");
      }

   }

   /**
    * Sets every field to its start value; dirty starts true so the first searchItems call runs.
    */
   public ScrollContainer() {
      this.lastKeyCode = -1;
      this.keyRepeatCount = 0;
      this.lastKeyTime = 0L;
      this.itemSpacing = 2;
      this.padding = 3;
      this.focusIndex = -1;
      this.contentTop = 0;
      this.contentHeight = 0;
      this.viewportHeight = 0;
      this.scrollOffset = 0;
      this.thumbHeight = 0;
      this.thumbY = 0;
      this.dragOffset = 0;
      this.dragMode = -1;
      this.dragTarget = null;
      this.pressCount = 0;
      this.scrollDisabled = false;
      this.header = null;
      this.scrollStyle = 0;
      this.layoutFlags = 0;
      this.containerListener = null;
      this.keyEventActive = false;
      this.forceFocus = false;
      this.extraData = null;
      this.dirty = true;
      this.layoutRegions = null;
      this.wrapAround = false;
      this.bottomAligned = false;
      this.indicatorVisible = false;
      this.indicatorY = 0;
      this.lastScrollTime = 0L;
      this.scrollTimerId = -1;
      this.pressX = 0;
      this.pressY = 0;
      this.lastDragY = 0;
      this.dragMoved = false;
      this.multiTapEnabled = false;
      this.alertMode = false;
      this.pendingCommands = null;
      this.commandsPending = false;
      this.deferCommands = false;
      this.skipFirstSpacing = false;
      // Overrides the 3 set above, so a new container starts with zero padding until setPadding is
      // called.
      this.padding = 0;
      // Called per instance, but file images load only on the first call.
      loadImages();
   }

   /**
    * Returns this so setters can be chained; takes effect at the next setBounds.
    */
   public final ScrollContainer setItemSpacing(int spacing) {
      this.itemSpacing = spacing;
      return this;
   }

   public final ScrollContainer setPadding(int padding) {
      this.padding = padding;
      return this;
   }

   /**
    * With deferCommands set, the commands are stashed and the base list cleared; the next
    * setBounds calls applyCommands to add them as items.
    */
   public final void setCommands(Command[] commands) {
      if(!this.deferCommands) {
         super.setCommands(commands);
      } else {
         this.pendingCommands = commands;
         this.commandsPending = true;
         super.setCommands((Command[])null);
      }
   }

   /**
    * Adds one SelectionItem per non-null pending command, carrying the command as data and a
    * marker number, then installs a merged list one slot longer than the inherited commands whose
    * last slot holds the last pending command of MIDP type BACK (2), CANCEL (3) or EXIT (7), or
    * null if none. Example: two inherited commands and pending [OK, BACK] add two items and
    * install [inh0, inh1, BACK].
    */
   private void applyCommands() {
      if(this.commandsPending) {
         if(this.pendingCommands != null) {
            Command[] inherited = super.getCommands2();
            int count = inherited != null?inherited.length + 1:1;
            Command[] merged = new Command[count];

            for(int i = 0; i < this.pendingCommands.length; ++i) {
               if(this.pendingCommands[i] != null) {
                  SelectionItem item;
                  (item = new SelectionItem(this.pendingCommands[i].getLabel(), 200)).setData(this.pendingCommands[i]);
                  // marks list items that stand for a command
                  item.setNumber(-2097186718);
                  this.addChild(item);
                  // Later matching commands overwrite earlier ones in the last slot, so only one
                  // is kept.
                  switch(this.pendingCommands[i].getCommandType()) {
                  case 2:
                  case 3:
                  case 7:
                     merged[merged.length - 1] = this.pendingCommands[i];
                     break;
                  default:
                     break;
                  }
               }
            }

            // The merged list is installed unless dialog buttons are routed elsewhere while a HUD
            // exists; the items are added either way.
            if(!AppConfig.DialogButtonsToTI || AppConfig.BBMenuStyle || GameCanvas.getInstance().hud == null) {
               if(inherited != null) {
                  System.arraycopy(inherited, 0, merged, 0, inherited.length);
               }

               super.setCommands(merged);
            }
         }

         // Cleared even when the pending array is null, so a stash is consumed by exactly one
         // layout.
         this.commandsPending = false;
      }
   }

   public final void markScrolled() {
      this.indicatorVisible = true;
      if(this.height != 0) {
         this.indicatorY = this.scrollOffset + this.viewportHeight - TextRenderer.getLineHeight(0);
      }

   }

   public final ScrollContainer setScrollable(boolean scrollable) {
      this.scrollDisabled = !scrollable;
      return this;
   }

   /**
    * Draws background, then the header at its own origin, then the children clipped to the
    * viewport below contentTop, then restores the caller's clip before the bar so the bar can use
    * the full height.
    */
   public void paint(Graphics g) {
      // Marks the container dirty so the next searchItems with keys runs again.
      this.dirty = true;
      if(this.highlighted) {
         GameCanvas.drawSkinFrame(g, 0, 0, this.width, this.height, 1111);
      } else if(this.mark != -1) {
         g.setColor(this.mark);
         g.fillRect(0, 0, this.width, this.height);
      }

      if(this.header != null) {
         // Subtracting the current translation makes the absolute translation equal the header's
         // position whatever the caller left behind.
         g.translate(this.header.posX - g.getTranslateX(), this.header.posY - g.getTranslateY());
         this.header.paint(g);
      }

      g.translate(this.posX - g.getTranslateX(), this.posY - g.getTranslateY());
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int clipBottom;
      // The child clip height is the smaller of the caller's clip bottom and viewportHeight;
      // example clip 0..300 and viewport 250 gives 250.
      int visibleHeight = (clipBottom = clipHeight + clipY) < this.viewportHeight?clipBottom:this.viewportHeight;
      g.setClip(0, this.contentTop, this.width, visibleHeight);
      this.paintChildren(g);
      // Child painting moves the translation, so it is reset to the container before the bar is
      // drawn.
      g.translate(this.posX - g.getTranslateX(), this.posY - g.getTranslateY());
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      if(this.needsScrollBar && !this.scrollDisabled) {
         if(penStyle) {
            this.paintPenBar(g);
         } else {
            this.paintScrollBar(g);
         }
      }

   }

   /**
    * Classifies a child for the binary search in absolute y: 1 when it ends above the content top,
    * 2 when it starts below the container bottom or is missing or out of range, 0 otherwise.
    */
   private int itemState(int index) {
      if(this.children == null) {
         return 2;
      } else if(index >= this.childCount) {
         return 2;
      } else {
         UiComponent child;
         if((child = this.children[index]) == null) {
            return 2;
         } else if(child.baseY + child.height - this.scrollOffset < this.posY + this.contentTop) {
            return 1;
         } else {
            return child.baseY - this.scrollOffset > this.posY + this.height?2:0;
         }
      }
   }

   // range holds {result, low, high}
   private void binarySearchItem(int[] range) {
      // Narrows [low, high]: state 1 moves low past mid, states 2 and 0 move high below mid, and
      // the last probed index is stored. Example with children 4 onward visible and low 0, high
      // 10: mid 5 gives high 4, mid 2 gives low 3, mid 3 gives low 4, mid 4 gives high 3, result
      // 4.
      int mid = 0;

      while(range[1] <= range[2]) {
         mid = (range[1] + range[2]) / 2;
         if(this.itemState(mid) == 1) {
            ++mid;
            range[1] = mid;
         } else if(this.itemState(mid) == 2) {
            --mid;
            range[2] = mid;
         } else {
            range[2] = mid - 1;
         }
      }

      range[0] = mid;
   }

   /**
    * Child 0 short-cuts the search; otherwise high starts at childCount, which itemState reports
    * as below the view.
    */
   private int findFirstVisible() {
      if(this.isItemVisible(0)) {
         return 0;
      } else {
         int[] range = new int[]{0, 0, this.childCount};
         this.binarySearchItem(range);
         return range[0];
      }
   }

   /**
    * Draws the next icon at the left edge, vertically centred on indicatorY shifted into screen
    * space (anchor 6 is LEFT|VCENTER).
    */
   public final void paintIndicator(Graphics g) {
      if(nextIcon != null) {
         g.translate(this.posX - g.getTranslateX(), this.posY - g.getTranslateY());
         g.drawImage(nextIcon, 0, this.indicatorY - this.scrollOffset, 6);
      }
   }

   /**
    * Paints from the first visible child until the first child that is not visible, which relies
    * on children being ordered by baseY.
    */
   public final void paintChildren(Graphics g) {
      if(this.children != null) {
         int first = this.findFirstVisible();

         for(int i = first; i < this.childCount && this.isItemVisible(i); ++i) {
            UiComponent child;
            // A nested container's children are shifted by this container's scroll for the paint
            // and shifted back afterwards, so the two calls must stay paired.
            if((child = this.children[i]) instanceof ScrollContainer) {
               ((ScrollContainer)child).shiftChildren(-this.scrollOffset);
            }

            // posY is recomputed from baseY on every paint, so scrollOffset changes need no
            // relayout.
            child.posY = child.baseY - this.scrollOffset;
            g.translate(child.posX - g.getTranslateX(), child.posY - g.getTranslateY());
            child.paint(g);
            if(child instanceof ScrollContainer) {
               ((ScrollContainer)child).shiftChildren(this.scrollOffset);
            }
         }

         if(this.needsScrollBar && this.indicatorVisible) {
            this.paintIndicator(g);
         }
      }

   }

   /**
    * Adds delta to every non-null child's baseY; callers undo it with the opposite delta.
    */
   private void shiftChildren(int delta) {
      for(int i = 0; i < this.childCount; ++i) {
         UiComponent child;
         if((child = this.children[i]) != null) {
            child.baseY += delta;
         }
      }

   }

   /**
    * The header must be non-null; the relayout makes contentTop include its height.
    */
   public final void setHeader(UiComponent header) {
      this.header = header;
      this.header.setParent(this);
      this.setBounds(this.posX, this.posY, this.width, this.height);
   }

   public final void addInfo(String text) {
      // Children added this way get no relayout, so the caller must run relayout before they are
      // placed or focusable.
      this.addChild(new RichText(text, (Object[])null, 0, -1, 768));
   }

   public final void addWarning(String text) {
      // Same as addInfo except the third RichText argument is 2 instead of 0.
      this.addChild(new RichText(text, (Object[])null, 2, -1, 768));
   }

   public final RichText addLabel(String text) {
      // Passing the header background colour selects the first branch of addLink.
      return this.addLink(text, ResourceConfig.allHeaderBackgroundColor);
   }

   public final RichText addLink(String text, int color) {
      RichText label;
      // That colour is replaced by -1 with a different flag value; any other colour is passed
      // through.
      if(color == ResourceConfig.allHeaderBackgroundColor) {
         label = new RichText(text, (Object[])null, 2, -1, 4864);
      } else {
         label = new RichText(text, (Object[])null, 2, color, 768);
      }

      // Sets the heading margin above and below while passing -1 for the two other sides.
      label.setPadding(-1, -1, ResourceConfig.headingMarginTopBottom, ResourceConfig.headingMarginTopBottom);
      this.addChild(label);
      return label;
   }

   /**
    * Null is ignored and gives -1; no relayout runs, so regions and positions stay stale until
    * setBounds.
    */
   public int addChild(UiComponent child) {
      int index = -1;
      if(child != null) {
         index = super.addChild(child);
         child.setParent(this);
      }

      return index;
   }

   /**
    * Relayout runs before the parent is set, then the parent link is added.
    */
   public final void insertChild2(UiComponent child, int index) {
      super.insertChild(child, index);
      this.setBounds(this.posX, this.posY, this.width, this.height);
      child.setParent(this);
   }

   /**
    * Removes by index, drops focus if it now points past the end, then relays out.
    */
   public final void removeChild(int index) {
      super.removeChildAt(index);
      if(this.focusIndex >= this.childCount) {
         this.focusIndex = -1;
      }

      this.setBounds(this.posX, this.posY, this.width, this.height);
   }

   /**
    * Replaces in place; an index at or beyond childCount throws IllegalArgumentException, a
    * negative one fails on the array access.
    */
   public final void setChild(UiComponent child, int index) {
      if(this.childCount <= index) {
         throw new IllegalArgumentException();
      } else {
         this.children[index] = child;
         child.setParent(this);
         this.setBounds(this.posX, this.posY, this.width, this.height);
      }
   }

   /**
    * First focusable non-null child at or after start, or -1.
    */
   public final int nextFocusable(int start) {
      if(this.children != null) {
         for(int i = start; i < this.childCount; ++i) {
            UiComponent child;
            if((child = this.children[i]) != null && child.isFocusable()) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Walks down from start, which must be below childCount and needs a non-null children array.
    */
   public final int prevFocusable(int start) {
      for(int i = start; i >= 0; --i) {
         UiComponent child;
         if((child = this.children[i]) != null && child.isFocusable()) {
            return i;
         }
      }

      return -1;
   }

   public final void scrollBy(boolean down, boolean page) {
      if(!this.scrollDisabled) {
         int step;
         if(page) {
            step = this.viewportHeight - TextRenderer.getLineHeight(0);
         } else {
            step = TextRenderer.getLineHeight(0) + TextRenderer.getGlyphGap(0);
         }

         if(down) {
            // Already at the bottom: returns without repainting or rescheduling.
            if(this.scrollOffset + this.viewportHeight >= this.contentHeight) {
               return;
            }

            this.scrollOffset += step;
            if(this.scrollOffset > this.contentHeight - this.viewportHeight) {
               this.scrollOffset = this.contentHeight - this.viewportHeight;
            }
         } else {
            this.scrollOffset -= step;
            if(this.scrollOffset < 0) {
               this.scrollOffset = 0;
            }
         }

         GameCanvas.getInstance().markMenuDirty();
         // Each scroll restarts the delay before the next icon is moved.
         if(this.indicatorVisible) {
            this.scheduleScrollCheck();
         }

         GameCanvas.getInstance().requestPaint(this);
      }

   }

   /**
    * A negative index clears focus; an off-screen index is refused unless forceFocus is set; for
    * RichText the first visible link (forward) or last one (backward) is selected.
    */
   private boolean focusAt(int index, boolean forward) {
      if(index < 0) {
         this.setFocusIndex(-1);
         return false;
      }
      if(!this.forceFocus && !this.isItemVisible(index)) {
         return false;
      }
      this.setFocusIndex(index);
      if(this.getFocusedChild() instanceof RichText) {
         RichText text = (RichText)this.getFocusedChild();
         int link;
         if((link = forward ? text.findFirstVisibleLink() : text.findLastVisibleLink()) != -1) {
            text.onSelect(link);
         }
      }
      return true;
   }

   /**
    * Removes by reference, relays out whether or not it was found, and returns the base class
    * result.
    */
   public final boolean detachChild(UiComponent child) {
      boolean removed = super.removeChild(child);
      this.relayout();
      return removed;
   }

   public final void relayout() {
      this.setBounds(this.posX, this.posY, this.width, this.height);
   }

   /**
    * Applies deferred commands so their items get laid out, sizes the header, lays the children
    * out below it, decides whether a bar is needed, rebuilds the focus regions and refreshes every
    * child's posY.
    */
   public void setBounds(int x, int y, int newWidth, int newHeight) {
      boolean resized = newWidth != this.width || newHeight != this.height;
      super.setBounds(x, y, newWidth, newHeight);
      this.needsScrollBar = false;
      this.contentTop = 0;
      if(this.commandsPending) {
         this.applyCommands();
      }

      if(this.header != null) {
         // The header is first given the full height so its preferred height can be read at the
         // final width, then set to exactly that height.
         this.header.setBounds(this.posX + this.padding, this.posY, this.width - 2 * this.padding, this.height);
         this.contentTop = this.header.getPreferredHeight();
         this.header.setBounds(this.posX + this.padding, y, this.width - 2 * this.padding, this.contentTop);
         this.contentTop += this.extraHeight;
      }

      this.viewportHeight = newHeight - this.contentTop;
      // Bar space is 0 when scrolling is disabled, the bar width for the thumb style, and one
      // arrow image width for the arrow style.
      int barSpace = this.scrollDisabled?0:(this.scrollStyle == 0?scrollBarWidth:arrowDownDisabled.getWidth());
      // With no width the children are not laid out and contentHeight keeps its old value.
      if(newWidth > 0) {
         this.layoutItems(x, y + this.contentTop, this.width, this.viewportHeight, barSpace);
      }

      if(this.contentHeight > this.viewportHeight) {
         this.needsScrollBar = true;
      }

      // Only a size change resets the next icon to the viewport bottom.
      if(resized) {
         this.indicatorY = this.scrollOffset + this.viewportHeight - TextRenderer.getLineHeight(0);
      }

      this.rebuildFocusList();
      if(this.children != null) {
         this.trimChildren();

         for(int i = 0; i < this.childCount; ++i) {
            UiComponent child = this.children[i];
            // After layout each child's screen y is its baseY minus the current scroll.
            child.posY = child.baseY - this.scrollOffset;
         }
      }

   }

   /**
    * Moves every child by the same delta; nothing happens when the position is unchanged.
    */
   public final void setPosition(int x, int y) {
      if(x != this.posX || y != this.posY) {
         int dx = x - this.posX;
         int dy = y - this.posY;
         super.setPosition(x, y);
         if(this.children != null) {
            int count = this.childCount;

            for(int i = 0; i < count; ++i) {
               UiComponent child;
               (child = this.children[i]).setPosition(child.posX + dx, child.posY + dy);
            }
         }

      }
   }

   /**
    * Two passes. The first measures children at full inner width to see whether the content
    * overflows and how many children stretch (gridX non-zero). The second places them with the
    * bar's width removed when needed and shares any spare height among stretching children.
    */
   public final void layoutItems(int x, int y, int areaWidth, int areaHeight, int scrollBarSpace) {
      int offset = 0;
      int stretchCount = 0;
      int extraSpace = 0;
      if(this.children != null) {
         int barSpace = 0;
         int count = this.childCount;

         // first pass: measure children at full width
         for(int i = 0; i < count; ++i) {
            UiComponent child;
            (child = this.children[i]).setBounds(x + this.padding, y + offset, areaWidth - 2 * this.padding, 5000);
            if(!this.skipFirstSpacing || i != 0) {
               offset += this.itemSpacing;
            }

            // Overflow means a bar is needed and nothing stretches; the break leaves offset
            // partial, which the check below still treats as overflowing.
            if((offset += child.getPreferredHeight()) > areaHeight) {
               stretchCount = 0;
               barSpace = scrollBarSpace;
               break;
            }

            if(child.gridX != 0) {
               ++stretchCount;
            }
         }

         int total;
         // The total includes the trailing spacing. Example area 100, spacing 2, children 30 and
         // 40: offset 74, total 76, spare 24; a total equal to the area neither stretches nor adds
         // a bar.
         if((total = offset + this.itemSpacing) >= areaHeight) {
            stretchCount = 0;
            if(total > areaHeight) {
               barSpace = scrollBarSpace;
            }
         }

         if(stretchCount > 0) {
            extraSpace = areaHeight - total;
         }

         // Without a bar the width loses padding on both sides; with one it loses padding on the
         // left plus the bar space.
         int margin = barSpace == 0?2 * this.padding:this.padding + barSpace;
         offset = 0;

         // second pass: place children, sharing spare height among stretchable ones
         for(int i = 0; i < count; ++i) {
            if(!this.skipFirstSpacing || i != 0) {
               offset += this.itemSpacing;
            }

            UiComponent child;
            (child = this.children[i]).setBounds(x + this.padding, y + offset, areaWidth - margin, 5000);
            int preferredHeight = child.getPreferredHeight();
            // With bottomAligned, a last child that would end above the container bottom is pinned
            // to it; offset is relative while the placement uses posY.
            if(this.bottomAligned && i == count - 1 && offset + preferredHeight < this.height) {
               child.setBounds(x + this.padding, this.posY + this.height - preferredHeight, areaWidth - margin, preferredHeight);
            } else if(stretchCount > 0 && child.gridX != 0) {
               // gridX -1 splits the spare height evenly among stretchers, a positive gridX
               // divides it by that value; spare 24 with two stretchers gives 12 each, gridX 3
               // gives 8. The spare amount is not reduced as shares are handed out.
               int share = extraSpace / (child.gridX == -1?stretchCount:child.gridX);
               // gridY 2 centres the child in its share: share 12 becomes 6 above and 6 below;
               // share 1 gives 1 above and none below; share 3 gives 1 and 1, losing a pixel to
               // integer division.
               if(child.gridY == 2) {
                  int after;
                  if(share == 1) {
                     after = 0;
                  } else {
                     after = share /= 2;
                  }

                  child.setBounds(x + this.padding, y + offset + share, areaWidth - margin, preferredHeight);
                  offset += share + after;
               } else {
                  // Otherwise the child itself grows by its share.
                  child.setBounds(x + this.padding, y + offset, areaWidth - margin, preferredHeight + share);
                  offset += share;
               }
            } else {
               child.setBounds(x + this.padding, y + offset, areaWidth - margin, preferredHeight);
            }

            offset += preferredHeight;
         }
      }

      // With no children this leaves contentHeight equal to one spacing.
      this.contentHeight = offset + this.itemSpacing;
      // The thumb is the track (viewport minus two arrow image heights) scaled by
      // viewport/content, with +1 keeping the divisor non-zero. Example viewport 200, arrow 10,
      // content 400: 180*200/401 = 89.
      this.thumbHeight = (this.viewportHeight - 2 * arrowDownDisabled.getHeight()) * this.viewportHeight / (this.contentHeight + 1);
      if(this.thumbHeight < ResourceConfig.scrollBarMinHeight) {
         this.thumbHeight = ResourceConfig.scrollBarMinHeight;
      }

   }

   /**
    * 3 means missing or out of range; otherwise the child's own visibility.
    */
   public final int itemVisibility(int index) {
      if(this.children == null) {
         return 3;
      } else {
         return index >= this.childCount?3:this.childVisibility(this.children[index]);
      }
   }

   /**
    * 3 when wholly above or below the viewport, 1 when its top is cut off, 2 when its bottom is
    * cut off, 0 when fully shown; all in absolute y after subtracting scrollOffset.
    */
   public final int childVisibility(UiComponent child) {
      if(child == null) {
         return 3;
      } else if(child.baseY + child.height - this.scrollOffset < this.posY + this.contentTop) {
         return 3;
      } else if(child.baseY - this.scrollOffset >= this.posY + this.height) {
         return 3;
      } else if(child.baseY - this.scrollOffset < this.posY + this.contentTop) {
         return 1;
      } else {
         return child.baseY + child.height - this.scrollOffset > this.posY + this.height?2:0;
      }
   }

   /**
    * Any overlap with the viewport counts, including partly clipped children.
    */
   public final boolean isItemVisible(int index) {
      switch(this.itemVisibility(index)) {
      case 3:
         return false;
      default:
         return true;
      }
   }

   /**
    * Takes local x and content y; y minus scrollOffset must fall between contentTop and the
    * container height.
    */
   public final boolean hitTestViewport(int x, int y) {
      if(x >= 0 && x <= this.width) {
         if(y - this.scrollOffset < this.contentTop) {
            return false;
         } else if(y - this.scrollOffset > this.height) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Matches by reference; a target that is not a child clears focus.
    */
   public final void focusOn(UiComponent target) {
      if(this.children == null) {
         return;
      }

      for(int i = 0; i < this.childCount; ++i) {
         if(target == this.children[i]) {
            this.setFocusIndex(i);
            return;
         }
      }

      this.setFocusIndex(-1);
   }

   /**
    * Indexes at or beyond childCount are ignored. Unhighlights the previous child, scrolls by the
    * least amount that shows the new child when it is no taller than the viewport, then highlights
    * it, moves input focus, reselects its region's sub-item and notifies the listener. Before the
    * first layout only focusIndex changes.
    */
   public final void setFocusIndex(int index) {
      if(this.children == null) {
         return;
      }

      if(index >= this.childCount) {
         return;
      }

      if(this.focusIndex >= 0) {
         UiComponent previous;
         if((previous = this.children[this.focusIndex]) != null) {
            previous.unhighlight();
         }
      }

      this.focusIndex = index;
      if(this.height != 0 && this.width != 0) {
         UiComponent focusedChild;
         if(this.focusIndex >= 0 && (focusedChild = this.children[this.focusIndex]) != null) {
            int top;
            // Top and bottom relative to the viewport; example baseY 300, posY 20, contentTop 30,
            // scrollOffset 200 gives top 50 and, for height 40, bottom 90.
            int bottom = (top = focusedChild.baseY - this.scrollOffset - this.posY - this.contentTop) + focusedChild.height;
            if(focusedChild.height <= this.viewportHeight) {
               if(top < 0) {
                  // Scrolls up by the amount the child sticks out above; no clamp is applied here.
                  this.scrollOffset -= 0 - top;
                  if(this.indicatorVisible && this.needsScrollBar) {
                     this.scheduleScrollCheck();
                  }
               }

               // Example bottom 230 with viewport 200 scrolls down by 30.
               if(bottom > this.viewportHeight) {
                  this.scrollOffset += bottom - this.viewportHeight;
                  if(this.indicatorVisible && this.needsScrollBar) {
                     this.scheduleScrollCheck();
                  }
               }
            }
         }

         if(index >= 0) {
            if(this.header != null && this.header.highlighted) {
               this.header.unhighlight();
            }

            UiComponent child;
            if((child = this.children[index]) != null && child.isFocusable()) {
               child.highlight();
               // A selectable child takes input focus; otherwise the container takes it when
               // nothing is focused or when another of its own children holds it.
               if(child.isSelectable()) {
                  child.requestFocus(this);
               } else if(UiComponent.focused == null) {
                  this.requestFocus(this);
               } else if(UiComponent.focused != this && UiComponent.focused.getParent() == this) {
                  this.requestFocus(this);
               }

               int[] region;
               // currentRegion uses the new focusIndex, so a multi-region child has its current
               // sub-item reselected.
               if((region = this.currentRegion()) != null && region[5] >= 0) {
                  child.onSelect(region[5]);
               }

               VoiceTextField field;
               if(child instanceof VoiceTextField && !(field = (VoiceTextField)child).voiceMode && field.commands5 != null) {
                  field.onFocusGained(this);
               }

               if(child instanceof CycleItem) {
                  if(((CycleItem)child).isOpaque()) {
                     GameCanvas.getInstance().repaintNow();
                  }
               } else {
                  UiComponent overlay;
                  if((overlay = GameCanvas.getInstance().overlay) instanceof ClockBar && ((ClockBar)overlay).isBusy()) {
                     GameCanvas.getInstance().repaintNow();
                  }
               }
            }
         }

         // The listener is told about the new child, or null when the index is negative or the
         // child cannot take focus.
         if(this.containerListener != null) {
            if(index >= 0) {
               UiComponent child;
               if((child = this.children[index]) != null && child.isFocusable()) {
                  this.containerListener.onUpdate(this, child);
               } else {
                  this.containerListener.onUpdate(this, null);
               }
            } else {
               this.containerListener.onUpdate(this, null);
            }
         }

         GameCanvas.getInstance().markMenuDirty();
         GameCanvas.getInstance().requestPaint(this);
      }
   }

   public final void onChildAdded(UiComponent source) {
      // Keeps the current region if it still fits the viewport, otherwise moves focus to the first
      // region fully below the viewport top; events from the container itself are ignored.
      if(this.children == null || source == this) {
         return;
      }
      int[] current = this.currentRegion();
      if(current != null && this.fitsRegion(current)) {
         this.activateRegion(current);
         return;
      }
      int[] first;
      if((first = this.findFirstRegion()) != null && this.fitsRegion(first)) {
         if(current != null) {
            this.releaseRegion(current);
         }

         this.activateRegion(first);
      }
   }

   public final void onChildRemoved(UiComponent source) {
      // Only when the source is not one of this container's children is the focused child
      // unhighlighted; focusIndex is left as is.
      if(source == null || source.getParent() == null || source.getParent() != this) {
         int index;
         UiComponent focusedChild;
         if((index = this.focusIndex) != -1 && (focusedChild = this.children[index]) != null) {
            focusedChild.unhighlight();
         }

      }
   }

   /**
    * Scrolls to the bottom when content overflows, then focuses the last region that ends inside
    * the viewport.
    */
   public final void scrollToEnd() {
      if(this.children == null) {
         return;
      }
      if(this.contentHeight > this.viewportHeight) {
         this.scrollOffset = this.contentHeight - this.viewportHeight;
      }

      int[] last;
      if((last = this.findLastRegion()) != null) {
         this.focusAt(last[4], true);
      }

   }

   /**
    * Focuses the first focusable child only if it is already visible, since focusAt refuses
    * off-screen children without forceFocus.
    */
   public final void scrollToStart() {
      if(this.children == null) {
         return;
      }
      this.focusAt(this.nextFocusable(0), true);
   }

   /**
    * Null when there are no children or focusIndex is out of range.
    */
   public final UiComponent getFocusedChild() {
      if(this.children == null) {
         return null;
      }
      if(this.focusIndex < 0) {
         return null;
      }
      if(this.focusIndex >= this.childCount) {
         return null;
      }
      return this.children[this.focusIndex];
   }

   /**
    * Compares against the prefix fully upper- and fully lower-cased, so "Ab" matches "AB" or "ab"
    * only; focuses the first RichText that matches.
    */
   private boolean findByPrefix(String prefix) {
      String lower = prefix.toLowerCase();
      String upper = prefix.toUpperCase();

      for(int i = 0; i < this.childCount; ++i) {
         UiComponent child;
         String text;
         if((child = this.children[i]) instanceof RichText && ((text = ((RichText)child).getPlainText()).startsWith(upper) || text.startsWith(lower))) {
            this.focusOn(child);
            return true;
         }
      }

      return false;
   }

   /**
    * Looks up the key's TokenTable string and picks the letter at keyRepeatCount modulo its
    * length, so the third press in a row (count 2) picks index 2; unknown keys and empty strings
    * do nothing.
    */
   private void handleDigitKey(int keyCode) {
      int row = -1;

      for(int i = 0; i < keyMap.length; ++i) {
         if(keyCode == keyMap[i][0]) {
            row = i;
            break;
         }
      }

      if(row != -1) {
         String letters;
         if((letters = TokenTable.tokenTable[keyMap[row][1]]).length() != 0) {
            int pos = this.keyRepeatCount % letters.length();
            this.findByPrefix(letters.substring(pos, pos + 1));
         }
      }
   }

   /**
    * A fresh press of the same key within 500 ms advances the letter, any other press restarts at
    * 0; repeated events always advance.
    */
   private void registerKey(int keyCode, boolean repeated) {
      long now = System.currentTimeMillis();
      if(!repeated) {
         if(this.lastKeyTime > now - 500L && this.lastKeyCode == keyCode) {
            ++this.keyRepeatCount;
         } else {
            this.keyRepeatCount = 0;
         }

         this.lastKeyCode = keyCode;
         this.lastKeyTime = now;
         this.handleDigitKey(keyCode);
      } else {
         ++this.keyRepeatCount;
         this.lastKeyTime = now;
         this.handleDigitKey(keyCode);
      }
   }

   /**
    * Runs onPress with keyEventActive set, which registerKey treats as a repeat.
    */
   public final boolean onDrag(int keyCode, int gameAction) {
      this.keyEventActive = true;
      boolean handled = this.onPress(keyCode, gameAction);
      this.keyEventActive = false;
      return handled;
   }

   private void handleTextKey(int keyCode) {
      // State is passed as {repeat count, 4, last time, last code}; all slots but the second are
      // read back afterwards.
      int[] state = new int[]{this.keyRepeatCount, 4, (int)this.lastKeyTime, this.lastKeyCode};
      char typed = TextInputField.handleKeyChar(keyCode, state, false);
      this.keyRepeatCount = state[0];
      this.lastKeyTime = state[2];
      this.lastKeyCode = state[3];
      if(typed != 0) {
         this.findByPrefix(String.valueOf(typed));
      }
   }

   /**
    * Asks the focused child for its next sub-item in the direction of gameAction and moves to that
    * region when it exists and fits; false lets onPress handle the key.
    */
   public final boolean tryFocusedKey(int keyCode, int gameAction) {
      int[] current;
      if((current = this.currentRegion()) == null) {
         return false;
      } else {
         UiComponent child;
         int subIndex;
         if((subIndex = (child = this.children[current[4]]).findIndexAt(current[5], gameAction)) == -1) {
            return false;
         } else {
            // findRegionOf may give null, which fitsRegion rejects.
            int[] target = this.findRegionOf(current[4], subIndex);
            if(this.fitsRegion(target)) {
               if(current != null) {
                  this.releaseRegion(current);
               }

               this.activateRegion(target);
               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Multi-tap type-ahead runs first, then digits 1 to 9 are returned unconsumed. Other keys run
    * with input locked: sub-item navigation first, then the MIDP game action (1 UP, 6 DOWN, 2
    * LEFT, 5 RIGHT, 8 FIRE).
    */
   public boolean onPress(int keyCode, int gameAction) {
      if(this.children == null) {
         return false;
      }
      if(this.multiTapEnabled) {
         if(AppConfig.DeviceHasAsciiKeyboard) {
            this.handleTextKey(keyCode);
         } else {
            this.registerKey(keyCode, this.keyEventActive);
         }
      }

      if(keyCode != '2' && keyCode != '8' && keyCode != '1' && keyCode != '3' && keyCode != '5' && keyCode != '7' && keyCode != '4' && keyCode != '6' && keyCode != '9') {
         GameCanvas.getInstance().lockInput();

         try {
            if(this.tryFocusedKey(keyCode, gameAction)) {
               return true;
            }

            switch(gameAction) {
            // UP and DOWN step through regions in order.
            case 1:
               this.moveFocus(false);
               return true;
            // LEFT stays on the same row when it can, then with two or more markers jumps to the
            // previous section, else pages up or, without a bar, goes to the start.
            case 2: {
               if(this.canMoveFocus(false)) {
                  this.moveFocus(false);
                  return true;
               }

               boolean moved = false;
               if(this.pressCount >= 2) {
                  moved = this.seekPrevSeparator();
               }

               if(!moved) {
                  if(this.needsScrollBar) {
                     this.pageScroll(false);
                     return true;
                  }

                  this.scrollToStart();
               }
               return true;
            }
            // RIGHT mirrors LEFT; the breaks fall through to the return after the finally block.
            case 5: {
               if(this.canMoveFocus(true)) {
                  this.moveFocus(true);
                  return true;
               }

               boolean moved = false;
               if(this.pressCount >= 2) {
                  moved = this.seekNextSeparator();
               }

               if(!moved) {
                  if(this.needsScrollBar) {
                     this.pageScroll(true);
                     break;
                  }

                  this.scrollToEnd();
               }
               break;
            }
            case 6:
               this.moveFocus(true);
               return true;
            case 8: {
               // With the header highlighted, FIRE clears child focus and reports the header to
               // the listener.
               if(this.header != null && this.header.highlighted) {
                  this.focusIndex = -1;
                  if(this.containerListener != null) {
                     this.containerListener.accepts(this, this.header);
                  }

                  return true;
               }

               UiComponent focusedChild;
               if(this.focusIndex >= 0 && this.isItemVisible(this.focusIndex) && (focusedChild = this.children[this.focusIndex]) != null) {
                  if(focusedChild instanceof TextInputField) {
                     focusedChild.requestFocus(this);
                     return true;
                  }

                  if(focusedChild instanceof VoiceTextField) {
                     if(MenuScreen.isSingleSoftKeyMode() && YGo.displayManager != null && !((VoiceTextField)focusedChild).voiceMode) {
                        YGo.displayManager.onPress(AppConfig.Softkey_Center, 8);
                        return true;
                     }

                     ((VoiceTextField)focusedChild).onFocusGained(this);
                     return true;
                  }

                  // FIRE toggles a checkbox but only ever checks a radio item.
                  if(focusedChild instanceof SelectionItem && (((SelectionItem)focusedChild).isCheckbox() || ((SelectionItem)focusedChild).isRadio())) {
                     SelectionItem item = (SelectionItem)focusedChild;
                     if(item.isRadio()) {
                        if(!item.checked) {
                           item.setChecked(true);
                        }
                     } else {
                        item.setChecked(!item.checked);
                     }

                     GameCanvas.getInstance().requestPaint(this);
                     if(this.containerListener != null) {
                        this.containerListener.accepts(this, focusedChild);
                     }

                     return true;
                  }

                  // Items made by applyCommands dispatch their command to the current screen.
                  if(focusedChild instanceof SelectionItem && ((SelectionItem)focusedChild).getData() instanceof Command && ((SelectionItem)focusedChild).getNumber() == -2097186718) {
                     GameCanvas canvas;
                     (canvas = GameCanvas.getInstance()).currentScreen.commandAction((Command)((SelectionItem)focusedChild).getData(), canvas);
                     return true;
                  }

                  if(this.containerListener != null) {
                     this.containerListener.accepts(this, focusedChild);
                  }
               }

               // FIRE is consumed even when nothing usable is focused.
               return true;
            }
            default:
               return false;
            }
         } finally {
            // Runs on every return path inside the try, so the lock taken above is always
            // released.
            GameCanvas.getInstance().requestPaint(this);
            GameCanvas.getInstance().unlockInput();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Pen-style bar: for style 0 draws the track, a 1-pixel divider and a line under the header;
    * then arrows if there is room for two, and a thumb from cap and middle pieces if there is room
    * for four. Anchors 24 and 40 are TOP|RIGHT and BOTTOM|RIGHT at x = width, so pieces hang from
    * the right edge.
    */
   public final void paintPenBar(Graphics g) {
      int barWidth = scrollBarWidth;
      int top = this.contentTop;
      if(this.scrollStyle == 0) {
         g.setColor(6518150);
         g.fillRect(this.width - barWidth + 2, top, barWidth - 2, this.height - top + 1);
         g.setColor(ResourceConfig.graphicsBackgroundDark);
         g.fillRect(this.width - barWidth + 1, top, 1, this.height - top + 1);
         if(this.contentTop != 0) {
            g.fillRect(this.width - barWidth, top - 1, barWidth, 1);
         }
      }

      int frameWidth = arrowDownDisabled.getWidth() / 2;
      int arrowSize = arrowHeight;
      if(this.height < 2 * arrowSize) {
         return;
      }

      int upFrame = 0;
      int downFrame = 0;
      int thumbFrame = 0;
      // the pressed part is drawn from the second half of its image strip
      switch(this.dragMode) {
      case 0:
         upFrame += frameWidth;
         break;
      case 1:
         downFrame += frameWidth;
         break;
      case 4:
         thumbFrame += frameWidth;
         break;
      default:
         break;
      }

      g.drawRegion(arrowUpDisabled, upFrame, 0, frameWidth, arrowSize, 0, this.width, top, 24);
      g.drawRegion(arrowDownDisabled, downFrame, 0, frameWidth, arrowSize, 0, this.width, this.height + 1, 40);
      if(this.height < 4 * arrowSize) {
         return;
      }

      this.updateThumb();
      // The thumb is drawn one pixel below the up arrow.
      int thumbTop = this.thumbY + arrowHeight + 1;
      int thumbBottom = thumbTop + this.thumbHeight;
      int capHeight = scrollTopImage.getHeight();
      g.drawRegion(scrollTopImage, thumbFrame, 0, frameWidth, capHeight, 0, this.width, thumbTop, 24);
      int pos = thumbTop + capHeight;
      int middleHeight = scrollMiddleImage.getHeight();
      // Middle pieces are tiled from below the top cap, then one more is drawn flush against the
      // bottom cap to cover any remainder smaller than a piece.
      if(this.height > this.thumbHeight - 4 * capHeight && pos < thumbBottom - capHeight) {
         while(pos + middleHeight < thumbBottom - capHeight) {
            g.drawRegion(scrollMiddleImage, thumbFrame, 0, frameWidth, middleHeight, 0, this.width, pos, 24);
            pos += middleHeight;
         }

         g.drawRegion(scrollMiddleImage, thumbFrame, 0, frameWidth, middleHeight, 0, this.width, thumbBottom - capHeight - middleHeight, 24);
      }

      g.drawRegion(scrollBottomImage, thumbFrame, 0, frameWidth, capHeight, 0, this.width, thumbBottom - capHeight, 24);
   }

   /**
    * Keypad bar: style 0 fills the track below the header and tiles the thumb between its caps;
    * style 1 draws only arrows, each enabled when scrolling that way is possible. Anchor 17 is
    * TOP|HCENTER.
    */
   public final void paintScrollBar(Graphics g) {
      if(this.scrollStyle == 0) {
         int top = 0;
         int barWidth = ResourceConfig.scrollBarWidth;
         if(this.contentTop != 0) {
            top = this.contentTop;
         }

         g.setColor(ResourceConfig.scrollBarBackground);
         g.fillRect(this.width - barWidth, top, barWidth, this.height - top);
         this.updateThumb();
         int thumbTop = this.thumbY + arrowHeight;
         int thumbBottom = thumbTop + this.thumbHeight;
         g.drawImage(scrollTopImage, this.width, thumbTop, 24);
         int pos = thumbTop + scrollTopImage.getHeight();
         int bottomHeight = scrollBottomImage.getHeight();
         if(pos < thumbBottom - bottomHeight) {
            int middleHeight = scrollMiddleImage.getHeight();

            while(pos + middleHeight < thumbBottom) {
               g.drawImage(scrollMiddleImage, this.width, pos, 24);
               pos += middleHeight;
            }

            g.drawImage(scrollMiddleImage, this.width, thumbBottom - bottomHeight - middleHeight, 24);
         }

         g.drawImage(scrollBottomImage, this.width, thumbBottom - bottomHeight, 24);
      }

      if(this.scrollStyle == 1) {
         int bottomGap = arrowUpDisabled.getHeight() + 2;
         Image upArrow = this.scrollOffset > 0?arrowUpEnabled:arrowUpDisabled;
         // The down arrow counts as enabled while the view ends more than a pixel before the
         // content.
         Image downArrow = this.scrollOffset + this.viewportHeight < this.contentHeight - 1?arrowDownEnabled:arrowDownDisabled;
         int halfWidth = Math.max(downArrow.getWidth(), upArrow.getWidth()) >> 1;
         int arrowSize = Math.max(downArrow.getHeight(), upArrow.getHeight());
         g.drawImage(upArrow, this.width - 2 - halfWidth, this.height - bottomGap - arrowSize - 2, 17);
         g.drawImage(downArrow, this.width - 2 - halfWidth, this.height - bottomGap, 17);
      }

   }

   /**
    * Maps scrollOffset to the thumb top: scaled to viewport-2, then by (track -
    * thumbHeight)/viewport, each rounded, then offset by contentTop+1 and capped above the bottom
    * arrows. Example keypad, viewport 200, content 400, offset 100, thumb 89: 99, then 54, then
    * 55. Painting calls it only when content overflows, so the first divisor is positive.
    */
   private void updateThumb() {
      int track;
      if(penStyle) {
         track = this.viewportHeight - 2 * arrowHeight - 1 - 2;
      } else {
         track = this.viewportHeight - 2;
      }

      this.thumbY = (int)((double)this.scrollOffset * (double)(this.viewportHeight - 2) / (double)(this.contentHeight - this.viewportHeight) + 0.5D);
      this.thumbY = (int)((double)this.thumbY * ((double)(track - this.thumbHeight) / (double)this.viewportHeight) + 0.5D);
      this.thumbY += this.contentTop + 1;
      if(this.thumbY + this.thumbHeight > this.height - 2 * arrowHeight) {
         this.thumbY = this.height - this.thumbHeight - 2 * arrowHeight;
      }

   }

   /**
    * Integer inverse of updateThumb, without contentTop or rounding; example thumbPos 54, viewport
    * 200, content 400, track 198, thumb 89: 54, then 10800, then 99.
    */
   private int scrollOffsetFor(int thumbPos) {
      int track;
      if(penStyle) {
         track = this.viewportHeight - 2 * arrowHeight - 1 - 2;
      } else {
         track = this.viewportHeight - 2;
      }

      int offset = thumbPos * (this.contentHeight - this.viewportHeight) / (this.viewportHeight - 2);
      offset *= this.viewportHeight;
      offset /= track - this.thumbHeight;
      return offset;
   }

   public int getPreferredHeight() {
      // Children's laid-out height plus the header area.
      return this.contentHeight + this.contentTop;
   }

   public final int getPreferredWidth() {
      // Widest child plus padding on both sides plus the bar width, even when no bar is shown.
      int preferredWidth = 2 * this.padding;
      if(this.children != null) {
         int widest = 0;

         for(int i = 0; i < this.childCount; ++i) {
            UiComponent child;
            int childWidth;
            if((childWidth = (child = this.children[i]).getPreferredWidth()) > widest) {
               widest = childWidth;
            }
         }

         preferredWidth += widest;
      }

      preferredWidth += scrollBarWidth;
      return preferredWidth;
   }

   /**
    * Records the child's index; null drops focus. Plain children go through setFocusIndex; text
    * fields, voice fields, grids and list selectors react only after UP or DOWN by running
    * navigation and, if it lands back on the same child, handing it input focus.
    */
   public final void onChildFocus(UiComponent child) {
      int index = this.indexOf2(child);
      this.focusIndex = index;
      if(child == null) {
         this.requestFocus((UiComponent)null);
         return;
      }

      if(index >= 0) {
         if(!(child instanceof TextInputField) && !(child instanceof VoiceTextField) && !(child instanceof OptionGrid) && !(child instanceof ListSelector)) {
            this.setFocusIndex(index);
         } else if(GameCanvas.lastGameAction == 6 || GameCanvas.lastGameAction == 1) {
            // -1 is not a digit key, so onPress goes straight to region navigation.
            this.onPress(-1, GameCanvas.lastGameAction);
            if(this.getFocusedChild() == child) {
               if(child instanceof VoiceTextField) {
                  ((VoiceTextField)child).onFocusGained(this);
               } else {
                  child.requestFocus(this);
               }
            }
         }
      }

      // A voice field not dismissed is reported to the listener, and refocused first when the last
      // action was FIRE.
      if(child instanceof VoiceTextField) {
         VoiceTextField field = (VoiceTextField)child;
         if(this.containerListener != null && !field.dismissed) {
            if(GameCanvas.lastGameAction == 8) {
               this.focusOn(field);
            }
            this.containerListener.accepts(this, child);
         } else if(this.getFocusedChild() == child) {
            this.focusOn(field);
         }
      }

      // Finally asks the top screen on the navigation stack to take focus.
      if(YGo.navigationStack.hasScreens()) {
         YGo.navigationStack.peekScreen().requestFocus(this);
      }
   }

   /**
    * Builds the soft-key list. For a visible, highlighted child of the listed kinds it keeps
    * inherited commands other than type 4, merges the child's own commands for some kinds, and
    * appends a type-4 GlyphCommand unless a type-4 command was already seen.
    */
   public Command[] getCommands2() {
      UiComponent child;
      if((child = this.getFocusedChild()) != null && this.isItemVisible(this.focusIndex) && child.highlighted) {
         if(child instanceof VoiceTextField && ((VoiceTextField)child).voiceMode || child instanceof RichText || child instanceof TableLayout || child instanceof SelectionItem && (((SelectionItem)child).isWrapping() || ((SelectionItem)child).isCheckbox() || ((SelectionItem)child).isRadio() || ((SelectionItem)child).getNumber() == -2097186718) || child instanceof ScrollContainer || child instanceof OptionGrid || child instanceof CycleItem || child instanceof ListSelector) {
            boolean hasBack = false;
            Vector commands = new Vector(15, 10);
            Command[] inherited;
            if((inherited = super.getCommands2()) != null) {
               for(int i = 0; i < inherited.length; ++i) {
                  if(inherited[i] != null && inherited[i].getCommandType() != 4) {
                     commands.addElement(inherited[i]);
                  } else {
                     hasBack = true;
                  }
               }
            }

            boolean mergeChild = child instanceof RichText || child instanceof TableLayout || child instanceof SelectionItem || child instanceof CycleItem || child instanceof OptionGrid;
            Command[] childCommands;
            if(mergeChild && (childCommands = child.getCommands2()) != null) {
               for(int i = 0; i < childCommands.length; ++i) {
                  if(childCommands[i] != null) {
                     if(childCommands[i].getCommandType() == 4) {
                        hasBack = true;
                     }

                     commands.addElement(childCommands[i]);
                  }
               }
            }

            if(!mergeChild || commands.isEmpty() || !hasBack) {
               GlyphCommand back;
               (back = new GlyphCommand(TokenTable.tokenTable[CommonUtils.getScreenCode()], 4, 0, -1)).tileInfo = this;
               commands.addElement(back);
            }

            Command[] result = new Command[commands.size()];
            commands.copyInto(result);
            return result;
         }

         // Other focused children supply their commands unchanged.
         return child.getCommands2();
      }

      RichText headerText;
      // A highlighted RichText header with its own commands puts those first, in their original
      // order by inserting in reverse at the front, followed by the inherited commands other than
      // type 4.
      if(child == null && this.header != null && this.header.highlighted && this.header instanceof RichText && (headerText = (RichText)this.header).commands4 != null) {
         Vector commands = new Vector(5, 5);
         Command[] inherited;
         if((inherited = super.getCommands2()) != null) {
            for(int i = 0; i < inherited.length; ++i) {
               if(inherited[i] != null && inherited[i].getCommandType() != 4) {
                  commands.addElement(inherited[i]);
               }
            }
         }

         if(headerText.commands4 != null) {
            for(int i = headerText.commands4.length - 1; i >= 0; --i) {
               if(headerText.commands4[i] != null) {
                  commands.insertElementAt(headerText.commands4[i], 0);
               }
            }
         } else if((headerText.flags & 16384) == 0) {
            commands.addElement(new Command(TokenTable.tokenTable[CommonUtils.getScreenCode()], 4, 0));
         }

         Command[] result = new Command[commands.size()];
         commands.copyInto(result);
         return result;
      }

      return super.getCommands2();
   }

   public final void onShow3() {
      // Forwards onShow3 to every non-null child.
      if(this.children != null) {
         int count = this.childCount;

         for(int i = 0; i < count; ++i) {
            UiComponent child;
            if((child = this.children[i]) != null) {
               child.onShow3();
            }
         }
      }

   }

   /**
    * When the config enables it, calls onShow3 on children before the first visible one and on all
    * children from the first invisible one after it, leaving the visible run alone.
    */
   public final void refreshVisible() {
      if(AppConfig.FreeNonVisibleImagesOnPage && this.children != null) {
         int first = this.findFirstVisible();
         int count = this.childCount;

         int i;
         for(i = 0; i < first; ++i) {
            UiComponent child;
            if((child = this.children[i]) != null) {
               child.onShow3();
            }
         }

         for(i = first; i < count; ++i) {
            if(!this.isItemVisible(i)) {
               for(; i < count; ++i) {
                  UiComponent child;
                  if((child = this.children[i]) != null) {
                     child.onShow3();
                  }
               }
               break;
            }
         }
      }

   }

   /**
    * Saves {scroll offset, focus index, selected link or grid index or null}, read back by
    * restoreState2.
    */
   public final Object[] saveState2() {
      Object[] state;
      (state = new Object[3])[0] = new Integer(this.scrollOffset);
      state[1] = new Integer(this.focusIndex);
      if(this.getFocusedChild() instanceof RichText) {
         state[2] = new Integer(((RichText)this.getFocusedChild()).selectedLink);
      } else if(this.getFocusedChild() instanceof OptionGrid) {
         state[2] = new Integer(((OptionGrid)this.getFocusedChild()).selectedIndex);
      }

      return state;
   }

   /**
    * Restores focus first (which may scroll), then overwrites the scroll with the saved offset
    * clamped to the bottom, used only when content overflows; a saved focus at or beyond size()
    * scrolls to the end instead.
    */
   public final void restoreState2(Object[] state) {
      int savedFocus = ((Integer)state[1]).intValue();
      int savedOffset = ((Integer)state[0]).intValue();
      int savedSelection = -1;
      if(state[2] != null) {
         savedSelection = ((Integer)state[2]).intValue();
      }

      if(savedFocus >= this.size()) {
         this.scrollToEnd();
      } else {
         this.setFocusIndex(savedFocus);
      }

      if(savedOffset > -1 && this.contentHeight > this.viewportHeight) {
         if(savedOffset > this.contentHeight - this.viewportHeight) {
            this.scrollOffset = this.contentHeight - this.viewportHeight;
         } else {
            this.scrollOffset = savedOffset;
         }
      }

      UiComponent child;
      RichText text;
      if((child = this.getFocusedChild()) != null && child instanceof RichText && savedSelection >= 0) {
         // A RichText selection is reapplied only when its scroll position is greater than the
         // saved index.
         if((text = (RichText)child).getScrollPos() > savedSelection) {
            text.onSelect(savedSelection);
         }
      } else {
         OptionGrid grid;
         if(child != null && child instanceof OptionGrid && savedSelection >= 0) {
            (grid = (OptionGrid)child).onSelect(savedSelection);
         }
      }

   }

   public final boolean onFocusChanged(boolean gained) {
      // Delegates to the command listener, false without one.
      return this.commandListener != null?this.commandListener.onFocusChanged(gained):false;
   }

   public void onDeleteKey() {
      if(this.commandListener != null) {
         this.commandListener.onDeleteKey();
      }

   }

   /**
    * One-shot check a second later; restoreState acts on it only if no newer scroll happened.
    */
   public final void scheduleScrollCheck() {
      this.lastScrollTime = System.currentTimeMillis();
      Scheduler.schedule(this, 1000, EMPTY);
   }

   /**
    * Scheduler callback. With EMPTY and at least 900 ms since the last scroll, the next icon moves
    * to the viewport bottom; scrolls at 0 and 500 ms give checks at 1000 ms (500 elapsed, skipped)
    * and 1500 ms (1000 elapsed, applied). While a repeat timer exists, each tick replays the
    * stored press.
    */
   public void restoreState(Object[] args) {
      if(this.lastScrollTime + 900L <= System.currentTimeMillis() && args == EMPTY) {
         this.indicatorY = this.scrollOffset + this.viewportHeight - TextRenderer.getLineHeight(0);
         GameCanvas.getInstance().repaintNow();
      }

      if(this.scrollTimerId != -1) {
         this.onHover(this.pressX, this.pressY);
      }

   }

   /**
    * Children lay themselves out before this container measures them.
    */
   public final void layout() {
      if(this.children != null) {
         for(int i = 0; i < this.childCount; ++i) {
            UiComponent child;
            if((child = this.children[i]) != null) {
               child.layout();
            }
         }
      }

      this.setBounds(this.posX, this.posY, this.width, this.height);
   }

   /**
    * Adds an invisible zero-height SeparatorWidget as a section marker and counts it for
    * LEFT/RIGHT jumps.
    */
   public final void addMarker() {
      ++this.pressCount;
      this.addChild(new SeparatorWidget(0).setVisible(false).setHeight(0));
   }

   /**
    * From focus, or the first visible child, finds the next zero-height separator and targets the
    * child after it: scrolls it to the top (capped at the bottom) and focuses the next focusable
    * child from there. False when no separator follows or it is the last child.
    */
   private boolean seekNextSeparator() {
      int target = -1;
      int count = this.childCount;
      int start = this.focusIndex;
      if(this.focusIndex == -1) {
         start = this.findFirstVisible();
      }

      int i;
      for(i = start; i < count; ++i) {
         UiComponent child;
         if((child = this.children[i]).height == 0 && child instanceof SeparatorWidget) {
            target = i + 1;
            break;
         }
      }

      if(i >= count) {
         return false;
      } else if(target > -1 && target < count) {
         UiComponent targetChild = this.children[target];
         if(this.needsScrollBar) {
            this.scrollOffset = targetChild.baseY - this.posY - this.contentTop;
            if(this.scrollOffset + this.viewportHeight > this.contentHeight) {
               this.scrollOffset = this.contentHeight - this.viewportHeight;
            }
         }

         if(!targetChild.isFocusable()) {
            // When the target itself cannot take focus, the current region is released if it no
            // longer fits.
            this.restoreRegion(this.currentRegion());
         }

         int focusable;
         if((focusable = this.nextFocusable(target)) != -1) {
            this.focusAt(focusable, true);
         }

         return true;
      } else {
         return false;
      }
   }

   private boolean seekPrevSeparator() {
      // Needs two zero-height separators at or before the start; each found one sets the target to
      // the child after it, so the second one found gives the start of the previous section.
      int target = -1;
      int start = this.focusIndex;
      if(this.focusIndex == -1) {
         start = this.findFirstVisible();
      }

      // the separator in front of the current section is skipped
      int remaining = 2;
      int i;
      UiComponent child;
      for(i = start; i >= 0; --i) {
         if((child = this.children[i]).height == 0 && child instanceof SeparatorWidget) {
            target = i + 1;
            if(--remaining == 0) {
               break;
            }
         }
      }

      // Fewer than two separators: the loop runs past 0 and nothing moves.
      if(i < 0) {
         return false;
      } else if(target > -1) {
         UiComponent targetChild = this.children[target];
         if(this.needsScrollBar) {
            this.scrollOffset = targetChild.baseY - this.posY - this.contentTop;
            if(this.scrollOffset + this.viewportHeight > this.contentHeight) {
               this.scrollOffset = this.contentHeight - this.viewportHeight;
            }
         }

         int focusable;
         if((focusable = this.nextFocusable(target)) != -1) {
            this.focusAt(focusable, true);
         }

         return true;
      } else {
         return false;
      }
   }

   // 0 up arrow, 1 down arrow, 2 above thumb, 3 below thumb, 4 thumb, -1 outside the bar
   private int hitZone(int x, int y) {
      // The bar's hit strip starts one and a half bar widths from the right edge; example posX 0,
      // width 240, bar 10 accepts x from 225. Vertical zones follow the drawing: arrows at the top
      // and bottom, thumb between thumbY+arrowHeight and its end.
      if(x < this.posX + this.width - scrollBarWidth - scrollBarWidth / 2) {
         return -1;
      } else {
         int localY;
         if((localY = y - this.posY) < this.contentTop) {
            return -1;
         } else if(localY < this.contentTop + arrowHeight) {
            return 0;
         } else if(localY >= this.height - arrowHeight) {
            return 1;
         } else if(localY < this.thumbY + arrowHeight) {
            return 2;
         } else {
            return localY > this.thumbY + this.thumbHeight + arrowHeight?3:4;
         }
      }
   }

   /**
    * Pointer move after a press: the header takes it when no content target was pressed; a thumb
    * drag maps the pointer to scrollOffset; other bar zones are consumed; content drags scroll
    * once the pointer moves more than 10 pixels, and leaving the pressed region unhighlights it.
    */
   public boolean onLongPress(int x, int y) {
      if(AppConfig.HasPointerDevice) {
         if(this.dragTarget == null && this.header != null && y > this.header.posY && y < this.header.posY + this.header.height) {
            this.header.onLongPress(x, y);
            return true;
         }

         // Marks this container as the pending screen; onDoubleTap clears it.
         GameCanvas.getInstance().pendingScreen = this;
         if(this.dragMode != -1) {
            if(this.dragMode == 4) {
               if(this.scrollTimerId != -1) {
                  Scheduler.cancel(this.scrollTimerId);
                  this.scrollTimerId = -1;
               }

               // Subtracting the grab offset keeps the same point of the thumb under the pointer;
               // the result is clamped to the scroll range.
               this.scrollOffset = this.scrollOffsetFor(y - this.posY - arrowHeight - this.dragOffset);
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               if(this.scrollOffset > this.contentHeight - this.viewportHeight) {
                  this.scrollOffset = this.contentHeight - this.viewportHeight;
               }

               GameCanvas.getInstance().requestPaint(this);
            }

            return true;
         }

         int delta;
         // After the first move past 10 pixels, every move scrolls; dragging down by 15 lowers
         // scrollOffset by 15 so the content follows the pointer.
         if(this.needsScrollBar && ((delta = y - this.lastDragY) > 10 || delta < -10 || this.dragMoved)) {
            this.dragMoved = true;
            this.lastDragY = y;
            this.scrollOffset -= delta;
            if(this.scrollOffset < 0) {
               this.scrollOffset = 0;
            }

            if(this.scrollOffset + this.viewportHeight > this.contentHeight) {
               this.scrollOffset = this.contentHeight - this.viewportHeight;
            }

            GameCanvas.getInstance().requestPaint(this);
         }

         if(this.dragTarget == null) {
            return true;
         }

         int contentY = y + this.scrollOffset - this.posY;
         UiComponent target;
         // Region bounds are absolute, so they are compared with the pointer converted to content
         // space.
         if((this.dragTarget[0] - this.posY > contentY || this.dragTarget[1] - this.posY < contentY) && this.children != null && (target = this.children[this.dragTarget[4]]).highlighted) {
            if(UiComponent.focused != this) {
               UiComponent.focused.hasFocus = false;
               UiComponent.focused.onChildRemoved(this);
               UiComponent.focused = this;
            }

            target.unhighlight();
            GameCanvas.getInstance().requestPaint(target);
         }
      }
      return true;
   }

   /**
    * Pointer release: ends any bar interaction and cancels the repeat timer. After a thumb drag,
    * focus moves to the first region that fits or the one after it, else a focus that no longer
    * fits is released. A content tap without movement re-activates the pressed region or, for a
    * non-selectable child, fires a simulated FIRE key.
    */
   public boolean onDoubleTap(int x, int y) {
      if(AppConfig.HasPointerDevice) {
         if(GameCanvas.getInstance().pendingScreen == this) {
            GameCanvas.getInstance().pendingScreen = null;
         }

         if(this.dragMode != -1) {
            if(this.scrollTimerId != -1) {
               Scheduler.cancel(this.scrollTimerId);
               this.scrollTimerId = -1;
            }

            if(this.dragMode == 4) {
               this.dragMode = -1;
               GameCanvas.getInstance().requestPaint(this);
               int[] current = this.currentRegion();
               int[] first;
               if((first = this.findFirstRegion()) == null) {
                  this.restoreRegion(current);
                  return true;
               } else if(this.fitsRegion(first)) {
                  if(current != null) {
                     this.releaseRegion(current);
                  }

                  this.activateRegion(first);
                  return true;
               } else {
                  int[] next;
                  if((next = this.nextRegion(first)) == null) {
                     this.restoreRegion(current);
                     return true;
                  } else if(this.fitsRegion(next)) {
                     if(current != null) {
                        this.releaseRegion(current);
                     }

                     this.activateRegion(next);
                     return true;
                  } else {
                     this.restoreRegion(current);
                     return true;
                  }
               }
            } else {
               this.dragMode = -1;
               GameCanvas.getInstance().requestPaint(this);
               return true;
            }
         } else if(this.header != null && y > this.header.posY && y < this.header.posY + this.header.height) {
            this.header.onDoubleTap(x, y);
            return true;
         } else if(this.dragTarget == null) {
            return true;
         } else {
            int contentY = y + this.scrollOffset - this.posY;
            if(!this.dragMoved) {
               // A release outside the pressed region re-activates it, since onLongPress
               // unhighlighted it when the pointer left.
               if(this.dragTarget[0] - this.posY > contentY || this.dragTarget[1] - this.posY < contentY) {
                  this.activateRegion(this.dragTarget);
               } else {
                  UiComponent target;
                  if(this.children != null && !(target = this.children[this.dragTarget[4]]).isSelectable()) {
                     GameCanvas.getInstance().keyPressed(MenuScreen.fireKeyCode);
                  }
               }
            }

            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Pointer press: resets drag state, then a press on the bar runs one arrow or page step and
    * starts a repeat timer whose ticks replay this press; a thumb press only records the grab
    * point. Otherwise the header or the content region under the pointer gets it.
    */
   public boolean onHover(int x, int y) {
      if(AppConfig.HasPointerDevice) {
         this.dragMoved = false;
         this.lastDragY = y;
         this.dragMode = -1;
         if(this.needsScrollBar) {
            // Offset from the thumb top in the same terms onLongPress uses to place the thumb.
            this.dragOffset = y - this.thumbY - this.posY - arrowHeight + this.contentTop;
            this.dragMode = this.hitZone(x, y);
         }

         if(this.needsScrollBar && this.dragMode != -1) {
            switch(this.dragMode) {
            case 0:
               this.moveFocus(false);
               break;
            case 1:
               this.moveFocus(true);
               break;
            case 2:
               this.pageScroll(false);
               break;
            case 3:
               this.pageScroll(true);
               break;
            default:
               break;
            }

            GameCanvas.getInstance().requestPaint(this);
            // Only one repeat timer runs at a time, and none for thumb drags.
            if(this.scrollTimerId == -1 && this.dragMode != 4) {
               this.pressX = x;
               this.pressY = y;
               this.scrollTimerId = Scheduler.scheduleRepeat(this, 800, 100, null);
            }

            return true;
         }

         if(this.header != null && y > this.header.posY && y < this.header.posY + this.header.height) {
            this.header.onHover(x, y);
            return true;
         }

         // Converts the pointer to the region coordinate space before hit-testing.
         int[] region = this.regionAt(x - this.posX, y + this.scrollOffset - this.baseY - this.contentTop);
         this.dragTarget = region;
         if(region == null) {
            // A press on empty content closes the popup of a voice field acting as command
            // listener.
            if(this.commandListener instanceof VoiceTextField && ((VoiceTextField)this.commandListener).popupShown) {
               ((VoiceTextField)this.commandListener).closePopup();
            }
            return true;
         }

         this.focusRegion(x, y, region);
      }

      return true;
   }

   /**
    * For a focusable child: takes global focus and the soft keys from another component when a HUD
    * exists and this is not a popup, moves the region highlight, and gives a selectable child
    * input focus plus the pointer position.
    */
   public final void focusRegion(int x, int y, int[] region) {
      UiComponent child;
      if((child = this.children[region[4]]).isFocusable()) {
         if(GameCanvas.getInstance().hud != null && !MenuScreen.isPopupScreen(this) && UiComponent.focused != this) {
            UiComponent.focused.hasFocus = false;
            UiComponent.focused.onChildRemoved(this);
            UiComponent.focused.unhighlight();
            GameCanvas.getInstance().requestPaint(UiComponent.focused);
            UiComponent.focused = this;
            GameCanvas.getInstance().setSoftScreen(this);
         }

         int[] current;
         if((current = this.currentRegion()) != null) {
            this.releaseRegion(current);
         }

         this.activateRegion(region);
         if(child.isSelectable()) {
            child.requestFocus(this);
            child.hoverAt(x, y);
         }

      }
   }

   // bit 1: one matching cell, bit 4: layout must be redone, bit 8: has cells
   private static int countMatches(UiComponent component, String[] keys) {
      // Recursive. Without keys any GridCell in the extras gives 4. With keys every GridCell adds
      // 8, a cell for which IconLoader.matchesAny is true adds 1, or 4 and stops when it spans
      // more than one slot. Children are searched only while 4 is unset, their flags OR'ed in.
      int flags = 0;
      Object[] extras;
      GridCell cell;
      if((extras = component.getExtras()) != null) {
         int i;
         if(keys == null) {
            for(i = 0; i < extras.length; ++i) {
               if(extras[i] instanceof GridCell) {
                  flags = 4;
                  break;
               }
            }
         } else {
            for(i = 0; i < extras.length; ++i) {
               Object extra = extras[i];
               if(extra instanceof GridCell) {
                  flags |= 8;
                  if(IconLoader.matchesAny(cell = (GridCell)extra, keys)) {
                     if(cell.getSpanCount() > 1) {
                        flags |= 4;
                        break;
                     }

                     flags |= 1;
                  }
               }
            }
         }
      }

      if((flags & 4) == 0 && component.children != null) {
         int count = component.childCount;

         for(int i = 0; i < count; ++i) {
            UiComponent child;
            if((child = component.children[i]) != null && ((flags |= countMatches(child, keys)) & 4) != 0) {
               break;
            }
         }
      }

      return flags;
   }

   /**
    * Runs only when dirty or with null keys. Bit 4 relays out and repaints all, bit 2 (a match in
    * a clipped child or in more than one child) repaints all, a single fully visible match
    * repaints only that child. dirty is cleared only when nothing at all was found; exceptions are
    * swallowed and input is always unlocked.
    */
   public final void searchItems(String[] keys) {
      if(this.dirty || keys == null) {
         if(this.children != null && this.childCount != 0) {
            int result = 0;
            GameCanvas.getInstance().lockInput();

            try {
               int count = this.childCount;
               UiComponent match = null;

               for(int i = 0; i < count; ++i) {
                  UiComponent child;
                  if((child = this.children[i]) != null) {
                     int flags;
                     if(keys == null) {
                        flags = countMatches(child, keys);
                     } else {
                        int visibility;
                        // With keys, children outside the viewport are skipped.
                        if((visibility = this.childVisibility(child)) == 3) {
                           continue;
                        }

                        flags = countMatches(child, keys);
                        // A match in a partly clipped child needs a full repaint.
                        if((flags & 1) != 0 && visibility != 0) {
                           result |= 2;
                        }
                     }

                     if((flags & 1) != 0) {
                        if(match != null) {
                           result |= 2;
                        } else {
                           match = child;
                        }
                     }

                     result |= flags;
                     // 6 covers bits 2 and 4, after which further children cannot change the
                     // outcome.
                     if((result & 6) != 0) {
                        break;
                     }
                  }
               }

               if((result & 4) != 0) {
                  this.invalidate();
                  GameCanvas.getInstance().requestPaint(this);
                  this.refreshVisible();
                  return;
               }

               if((result & 2) != 0) {
                  GameCanvas.getInstance().requestPaint(this);
                  return;
               }

               if((result & 1) != 0 && match != null) {
                  GameCanvas.getInstance().requestPaint(match);
               }
            } catch (Exception e) {
            } finally {
               if(result == 0) {
                  this.dirty = false;
               }

               GameCanvas.getInstance().unlockInput();
            }

         }
      }
   }

   // each region: top, bottom, left, right, child index, sub-item index, region index
   public final void rebuildFocusList() {
      // Every focusable child adds regions: one with sub-index -1 taken from its bounds, or, when
      // getScrollPos() is above 0, the arrays from its saveState stamped with the child index.
      // Slot 6 is the running count, so it equals the region's position in the vector, which
      // nextRegion and prevRegion rely on. Children must be non-null.
      if(this.children == null) {
         return;
      }
      if(this.layoutRegions == null) {
         this.layoutRegions = new Vector();
      }

      int count = this.childCount;
      this.layoutRegions.removeAllElements();
      this.layoutRegions.ensureCapacity(count);

      for(int i = 0; i < count; ++i) {
         UiComponent child;
         if((child = this.children[i]).isFocusable()) {
            if(child.getScrollPos() > 0) {
               Object[] subRegions = child.saveState();

               for(int j = 0; j < subRegions.length; ++j) {
                  int[] region;
                  (region = (int[])subRegions[j])[4] = i;
                  region[6] = this.regionCount();
                  this.layoutRegions.addElement(region);
               }
            } else {
               this.layoutRegions.addElement(new int[]{child.baseY, child.baseY + child.height, child.posX, child.posX + child.width, i, -1, this.regionCount()});
            }
         }
      }

   }

   /**
    * First region whose top is at or below the viewport top; its bottom is not checked against the
    * viewport end.
    */
   private int[] findFirstRegion() {
      int count = this.regionCount();

      for(int i = 0; i < count; ++i) {
         int[] region;
         if((region = (int[])this.getRegion(i))[1] - this.posY - this.contentTop - this.scrollOffset >= 0 && region[0] - this.posY - this.contentTop - this.scrollOffset >= 0) {
            return region;
         }
      }

      return null;
   }

   /**
    * Last region whose bottom ends at or above the viewport bottom.
    */
   private int[] findLastRegion() {
      for(int i = this.regionCount() - 1; i >= 0; --i) {
         int[] region;
         if((region = (int[])this.getRegion(i))[0] - this.posY - this.contentTop - this.scrollOffset <= this.viewportHeight && region[1] - this.posY - this.contentTop - this.scrollOffset <= this.viewportHeight) {
            return region;
         }
      }

      return null;
   }

   /**
    * Neighbours are found through slot 6, null past either end or for a null region.
    */
   private int[] nextRegion(int[] region) {
      if(region == null) {
         return null;
      } else {
         int next;
         return (next = region[6] + 1) >= this.regionCount()?null:(int[])this.getRegion(next);
      }
   }

   private int[] prevRegion(int[] region) {
      if(region == null) {
         return null;
      } else {
         int prev;
         return (prev = region[6] - 1) < 0?null:(int[])this.getRegion(prev);
      }
   }

   /**
    * Linear search for the child/sub-item pair, null when absent.
    */
   private int[] findRegionOf(int childIndex, int subIndex) {
      int count = this.regionCount();

      for(int i = 0; i < count; ++i) {
         int[] region;
         if((region = (int[])this.getRegion(i))[4] == childIndex && region[5] == subIndex) {
            return region;
         }
      }

      return null;
   }

   public final int regionCount() {
      return this.layoutRegions.size();
   }

   public final Object getRegion(int index) {
      return this.layoutRegions.elementAt(index);
   }

   /**
    * Multi-region children give their current selection as sub-index, others -1.
    */
   public final int[] currentRegion() {
      if(this.focusIndex == -1) {
         return null;
      } else {
         UiComponent child;
         if((child = this.getFocusedChild()) == null) {
            return null;
         } else {
            int subIndex = -1;
            if(child.getScrollPos() > 0) {
               subIndex = child.getSelection();
            }

            return this.findRegionOf(this.focusIndex, subIndex);
         }
      }
   }

   /**
    * The region must overlap the viewport, then the child decides through fitsWithin with the
    * overlap; with no children any overlap fits.
    */
   public final boolean fitsRegion(int[] region) {
      int overlap;
      if((overlap = this.regionOverlap(region)) == -1) {
         return false;
      } else {
         UiComponent child;
         return this.children != null && !(child = this.children[region[4]]).fitsWithin(overlap, region)?false:true;
      }
   }

   /**
    * If the region's child holds input focus, the container takes it while keeping savedFocus
    * unchanged; the child is then unhighlighted and focusIndex cleared.
    */
   public final void releaseRegion(int[] region) {
      if(region == null) {
         return;
      } else {
         UiComponent child;
         if((child = this.children[region[4]]).hasFocus) {
            UiComponent saved = this.savedFocus;
            this.requestFocus(this);
            this.savedFocus = saved;
         }

         child.unhighlight();
         this.focusIndex = -1;
      }
   }

   /**
    * Keeps focus while the region still fits, releases it otherwise; null does nothing.
    */
   private void restoreRegion(int[] region) {
      if(region == null) {
         return;
      }
      if(!this.fitsRegion(region)) {
         this.releaseRegion(region);
      }

   }

   /**
    * Pixels of the region inside the viewport in content space, -1 when disjoint; touching edges
    * give 0. Example region 100..160, view 120..320: 40.
    */
   public final int regionOverlap(int[] region) {
      if(region == null) {
         return -1;
      } else {
         int viewTop = this.scrollOffset;
         int viewBottom = this.scrollOffset + this.viewportHeight;
         if(region[1] - this.posY - this.contentTop < viewTop) {
            return -1;
         } else if(region[0] - this.posY - this.contentTop > viewBottom) {
            return -1;
         } else {
            int top = region[0] - this.posY - this.contentTop > viewTop?region[0] - this.posY - this.contentTop:viewTop;
            int bottom = region[1] - this.posY - this.contentTop < viewBottom?region[1] - this.posY - this.contentTop:viewBottom;
            return bottom - top;
         }
      }
   }

   /**
    * Regions are assumed ordered top to bottom: the first one ending at or below y decides, and
    * null is returned if it starts below y.
    */
   private int[] regionAt(int x, int y) {
      int count = this.regionCount();

      for(int i = 0; i < count; ++i) {
         int[] region;
         if((region = (int[])this.getRegion(i))[1] - this.posY - this.contentTop >= y) {
            if(region[0] - this.posY - this.contentTop > y) {
               return null;
            }

            if(region[5] >= 0 && this.children[region[4]] instanceof RichText) {
               int top = region[0] - this.posY - this.contentTop;
               int bottom = region[1] - this.posY - this.contentTop;
               int left = region[2] - this.posX;
               int right = region[3] - this.posX;
               int lineHeight = TextRenderer.getLineHeight(TextRenderer.getColorStyle(0));
               // A link no taller than one line plus gap and 2 pixels must contain x.
               if(bottom - top <= lineHeight + TextRenderer.getGlyphGap(0) + 2) {
                  if(x >= left && x <= right) {
                     return region;
                  }
               } else if((y >= top + lineHeight || x >= left) && (y <= bottom - lineHeight || x <= right)) {
                  // a wrapped link: first line starts at left, last line ends at right
                  return region;
               }
            } else if(region[3] - this.posX >= x && region[2] - this.posX <= x) {
               // Other regions need x between their left and right edges.
               return region;
            }
         }
      }

      return null;
   }

   /**
    * Sets focus to the region's child without scrolling or touching the previous child, so callers
    * release the old region first; then highlights, selects the sub-item, handles voice fields and
    * repaint needs, and notifies the listener.
    */
   public final void activateRegion(int[] region) {
      this.focusIndex = region[4];
      UiComponent child;
      (child = this.children[region[4]]).highlight();
      if(child.isSelectable()) {
         child.requestFocus(this);
      }

      if(region[5] >= 0) {
         child.onSelect(region[5]);
      }

      VoiceTextField field;
      if(child instanceof VoiceTextField && !(field = (VoiceTextField)child).voiceMode && field.commands5 != null) {
         field.onFocusGained(this);
      }

      if(child instanceof CycleItem) {
         if(((CycleItem)child).isOpaque()) {
            GameCanvas.getInstance().repaintNow();
         }
      } else {
         UiComponent overlay;
         if((overlay = GameCanvas.getInstance().overlay) instanceof ClockBar && ((ClockBar)overlay).isBusy()) {
            GameCanvas.getInstance().repaintNow();
         }
      }

      if(this.containerListener != null) {
         UiComponent focusedChild;
         if(this.focusIndex >= 0) {
            if((focusedChild = this.children[this.focusIndex]) != null && focusedChild.isFocusable()) {
               this.containerListener.onUpdate(this, focusedChild);
            } else {
               this.containerListener.onUpdate(this, null);
            }
         } else {
            this.containerListener.onUpdate(this, null);
         }
      }

      GameCanvas.getInstance().markMenuDirty();
      GameCanvas.getInstance().requestPaint(this);
   }

   /**
    * True when the neighbouring region shares the current one's top or bottom, i.e. lies on the
    * same row; LEFT and RIGHT use it before paging.
    */
   private boolean canMoveFocus(boolean forward) {
      int[] current;
      if((current = this.currentRegion()) == null) {
         return false;
      } else {
         int[] target = forward?this.nextRegion(current):this.prevRegion(current);
         return target == null?false:target[0] == current[0] || target[1] == current[1];
      }
   }

   /**
    * At the top or bottom edge only focus jumps to the first or last region. Otherwise scrolls a
    * page, picks the first region (going down, not yet at the end, or up to the top) or the last
    * one, falls back to its neighbour in the scroll direction, and drops a focus that no longer
    * fits when neither fits.
    */
   public final void pageScroll(boolean down) {
      int[] target = null;
      int[] current = this.currentRegion();
      boolean atEdge = false;
      if(down && this.scrollOffset + this.viewportHeight >= this.contentHeight) {
         target = this.findLastRegion();
         atEdge = true;
      }

      if(!down && this.scrollOffset == 0) {
         target = this.findFirstRegion();
         atEdge = true;
      }

      if(atEdge) {
         if(target != null && this.fitsRegion(target)) {
            if(current != null) {
               this.releaseRegion(current);
            }

            this.activateRegion(target);
         }

      } else {
         // Computed before scrolling; example offset 150, viewport 200 means this page reaches 0,
         // so the first region is chosen.
         boolean reachesTop = !down && this.scrollOffset - this.viewportHeight <= 0;
         this.scrollBy(down, true);
         if(down) {
            if(this.scrollOffset + this.viewportHeight < this.contentHeight) {
               target = this.findFirstRegion();
            } else {
               target = this.findLastRegion();
            }
         } else if(reachesTop) {
            target = this.findFirstRegion();
         } else {
            target = this.findLastRegion();
         }

         if(target == null) {
            this.restoreRegion(current);
         } else {
            if(this.fitsRegion(target)) {
               if(current != null) {
                  this.releaseRegion(current);
               }

               this.activateRegion(target);
               return;
            }

            int[] adjacent = down?this.nextRegion(target):this.prevRegion(target);
            if(adjacent == null) {
               this.restoreRegion(current);
            } else {
               if(this.fitsRegion(adjacent)) {
                  if(current != null) {
                     this.releaseRegion(current);
                  }

                  this.activateRegion(adjacent);
                  return;
               }

               this.restoreRegion(current);
            }
         }

      }
   }

   /**
    * Steps to the next or previous region, starting from the first or last when nothing is
    * focused. With no neighbour it scrolls a line and reports the end to the listener; an
    * unfitting target is scrolled toward and retried once.
    */
   public final void moveFocus(boolean forward) {
      int[] current = this.currentRegion();
      int[] target;
      if(forward) {
         if(current == null) {
            target = this.findFirstRegion();
         } else {
            target = this.nextRegion(current);
         }
      } else if(current == null) {
         target = this.findLastRegion();
      } else {
         target = this.prevRegion(current);
      }

      if(target == null) {
         this.scrollBy(forward, false);
         this.restoreRegion(current);
         if(this.containerListener != null) {
            this.containerListener.onFlagChanged(this, !forward);
         }

      } else if(this.fitsRegion(target)) {
         if(current != null) {
            this.releaseRegion(current);
         }

         this.activateRegion(target);
      } else {
         if((this.layoutFlags & 2) == 2) {
            // Margin of two lines; forward, a target starting more than that below the view
            // scrolls one line (top 260, viewport 200, margin 36 gives 224 > 200), otherwise its
            // bottom is aligned with the viewport bottom.
            int margin = 2 * (TextRenderer.getLineHeight(0) + TextRenderer.getGlyphGap(0));
            if(forward) {
               if(target[0] - this.posY - this.contentTop - this.scrollOffset - margin > this.viewportHeight) {
                  this.scrollBy(true, false);
               } else {
                  this.scrollOffset = target[1] - this.posY - this.contentTop - this.viewportHeight;
                  if(this.scrollOffset > this.contentHeight - this.viewportHeight) {
                     this.scrollOffset = this.contentHeight - this.viewportHeight;
                  }
               }
            } else if(target[1] - this.posY - this.contentTop - this.scrollOffset + margin < 0) {
               this.scrollBy(false, false);
            } else {
               // Backward, the target's top is aligned with the viewport top, clamped at 0.
               this.scrollOffset = target[0] - this.posY - this.contentTop;
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }
            }
         } else {
            this.scrollBy(forward, false);
         }

         if(this.fitsRegion(target)) {
            if(current != null) {
               this.releaseRegion(current);
            }

            this.activateRegion(target);
            return;
         }

         this.restoreRegion(current);
      }

   }

   /**
    * Concatenates the children's extras in child order, null when there are none; each child's
    * getExtras is called once to count and once to copy.
    */
   public final Object[] getExtras() {
      int count = this.childCount;
      int total = 0;

      for(int i = 0; i < count; ++i) {
         Object[] extras;
         if((extras = this.children[i].getExtras()) != null) {
            total += extras.length;
         }
      }

      if(total == 0) {
         return null;
      } else {
         Object[] result = new Object[total];
         int pos = 0;

         for(int i = 0; i < count; ++i) {
            Object[] extras;
            if((extras = this.children[i].getExtras()) != null) {
               System.arraycopy(extras, 0, result, pos, extras.length);
               pos += extras.length;
            }
         }

         return result;
      }
   }

   public final boolean acceptEvent(int type, long time) {
      return super.acceptEvent(type, time);
   }

   public final boolean processKey(int keyCode, Graphics g) {
      return super.processKey(keyCode, g);
   }

   public final int[] getOffsets(int index) {
      return super.getOffsets(index);
   }

   static {
      // keyMap pairs the Canvas key codes for 0 to 9, star and pound (48 to 57, 42, 35) with
      // TokenTable indexes 0 to 11.
      scrollBarWidth = 4;
      EMPTY = new Object[0];
      keyMap = new int[][]{{48, 0}, {49, 1}, {50, 2}, {51, 3}, {52, 4}, {53, 5}, {54, 6}, {55, 7}, {56, 8}, {57, 9}, {42, 10}, {35, 11}};
      arrowHeight = 0;
      iconsLoaded = false;
      nextIcon = null;
   }
}
